/*
 * Stand-in for the analytics back end, which can't be had here: it keeps the events POSTed to it,
 * in order, and answers with what it stored. Run: java stubs/BackEnd.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackEnd {

    public final List<String[]> events = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public BackEnd(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                byte[] answer = new byte[0];
                int status = 404;
                if ("POST".equals(exchange.getRequestMethod())
                        && path.matches("/api/v2/apps/[\\w.-]+/events/mobile-app/\\d+")) {
                    synchronized (events) {
                        events.add(new String[] {path, body});
                        answer = ("{\"resource\": {\"number\": " + events.size() + ", \"path\": \""
                                + path + "\", \"event\": " + body + "}}").getBytes("UTF-8");
                    }
                    System.out.println(path + " " + body);
                    status = 200;
                }
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackEnd(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

}
