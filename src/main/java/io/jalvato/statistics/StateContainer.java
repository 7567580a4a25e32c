/*
 * Gives each State its own one-shot CountDownLatch. reach counts it down, and waitFor blocks on it
 * for a bounded time.
 */
package io.jalvato.statistics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * States that the SDK reaches once, and the wait for them.
 */
public class StateContainer {

    public enum State {
        DEVICE_INFO_FETCHED;

        /**
         * With a count of 1, the first reach opens the latch for good; later reach calls change
         * nothing.
         */
        private final CountDownLatch reached = new CountDownLatch(1);
    }

    /** Returns as soon as the state is reached, or when the time is up. */
    public static void waitFor(State state, long timeoutMs) {
        try {
            // The result is not checked, so callers can't tell a timeout from the state being
            // reached.
            state.reached.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
        }
    }

    public static void reach(State state) {
        state.reached.countDown();
    }

}
