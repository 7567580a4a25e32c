/*
 * Hands tasks to one shared cached thread pool, so they may run concurrently and in no fixed
 * order.
 */
package io.jalvato.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JalvaToExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void run(Runnable task) {
        executor.execute(task);
    }

}
