/*
 * Wraps a JSONObject filled by chained put calls. A nested Param is unwrapped so it serializes as
 * a nested object.
 */
package io.jalvato.internal.networking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of request parameters; a null value leaves the key out.
 */
public class Param {

    private final JSONObject json = new JSONObject();

    public Param put(String key, Object value) {
        try {
            // putOpt skips a null key or value, so putting null never removes an earlier value for
            // that key.
            json.putOpt(key, value instanceof Param ? ((Param) value).json : value);
        } catch (JSONException e) {
            // Covers values JSON rejects, such as NaN or infinite doubles.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }

}
