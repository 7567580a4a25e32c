/*
 * Stores the app id and server URL in statics, then prepares Session, starts the background read
 * of device info and builds the shared Tracker.
 */
package io.jalvato;

import android.content.Context;

import io.jalvato.statistics.DeviceInfo;
import io.jalvato.statistics.Tracker;

/**
 * The SDK's start: an app calls init once, then sends events through {@link #tracker}.
 */
public class JalvaTo {

    public static String appId;
    /**
     * Read afresh by every ABRequest.call, so changing it redirects requests not yet sent.
     */
    public static String serverUrl;
    public static Tracker tracker;

    public static void init(Context context, String appId, String serverUrl) {
        JalvaTo.appId = appId;
        JalvaTo.serverUrl = serverUrl;
        Session.init(context);
        DeviceInfo.fetch(context);
        tracker = new Tracker(context);
    }

}
