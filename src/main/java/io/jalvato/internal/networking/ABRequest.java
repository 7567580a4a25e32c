/*
 * Sends a request over HttpURLConnection, either on the caller's thread through call or on a
 * JalvaToExecutor thread through callAsync. Each call writes the Param as the body, reads the
 * whole answer as one string and wraps it with the status in an ABResponse. No failure reaches the
 * caller as an exception.
 */
package io.jalvato.internal.networking;

import io.jalvato.JalvaTo;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * A request to the back end at {@link JalvaTo#serverUrl}, with its Param as a JSON body.
 */
public class ABRequest {

    /**
     * Runs on the executor thread that made the call, not on the caller's thread.
     */
    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }

    private final String method;
    private final String path;
    /**
     * Optional; when null, no body is written and no Content-Type is set.
     */
    private Param parameter;

    public ABRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public ABRequest setParameter(Param parameter) {
        this.parameter = parameter;
        return this;
    }

    /** Sends the request and waits for the answer; an I/O error gives a failed response. */
    public ABResponse call() {
        try {
            // The URL is built at call time, so path must carry its leading slash, e.g.
            // "/api/v2/apps/demo/events/mobile-app/9161". A malformed URL is an IOException too
            // and ends up with status 0.
            HttpURLConnection connection = (HttpURLConnection) new URL(JalvaTo.serverUrl + path).openConnection();
            connection.setRequestMethod(method);
            if (parameter != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(parameter.toString().getBytes("UTF-8"));
            }
            // This is where the request goes out and the status line is read; a refused connection
            // throws here.
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which can be null when there
            // is no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The "\A" delimiter makes next() return the whole stream as one token.
            Scanner body = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
            // An empty or missing body gives "" rather than null. For example, a bare 404 yields
            // status 404 with body "".
            return new ABResponse(status, body != null && body.hasNext() ? body.next() : "");
        } catch (IOException e) {
            Logger.e("Request failed.", e);
            // Null body and status 0 mark "no answer", which isFailed reports as failed.
            return new ABResponse(0, null);
        }
    }

    public void callAsync(final Callback callback) {
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                // Blocks this pool thread for the whole exchange, then hands over the result.
                callback.done(ABRequest.this, call());
            }
        });
    }

}
