/*
 * Drains the queue on executor threads, scheduling one flush per enqueue.
 */
package io.jalvato.internal.networking;

import android.content.Context;

import io.jalvato.internal.tasks.JalvaToExecutor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends requests in order in the background; a failed one stays first until the next enqueue.
 */
public class RequestQueue {

    private final Queue<ABRequest> requests = new ConcurrentLinkedQueue<>();

    public RequestQueue(Context context) {
    }

    public void enqueue(ABRequest request) {
        requests.add(request);
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    public void sendNow(ABRequest request) {
        // Sends on the calling thread, outside the queue; the result is dropped, so a failure is
        // not retried.
        request.call();
    }

    /**
     * Synchronized so concurrent flushes run one at a time and each head goes out in order.
     */
    private synchronized void flush() {
        ABRequest request;
        // Removal comes only after success. If A fails while B waits, both stay, and the next
        // enqueue's flush sends A, then B, then the new request.
        while ((request = requests.peek()) != null && !request.call().isFailed()) {
            requests.remove();
        }
    }

}
