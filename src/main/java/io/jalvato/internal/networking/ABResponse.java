/*
 * Holds an immutable status and body, built only inside this package. isFailed counts anything
 * outside 2xx, including 0 and 3xx, as failed.
 */
package io.jalvato.internal.networking;

/**
 * The back end's answer; status 0 when none came.
 */
public class ABResponse {

    public final int status;
    public final String body;

    ABResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public boolean isFailed() {
        return status < 200 || status > 299;
    }

}
