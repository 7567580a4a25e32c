/*
 * Builds analytics event requests and sends them to the backend, adding user, location, app,
 * device and page context to each one. Setters store user and location data in fields that
 * makeEventRequest reads later. send and call both run on JalvaToExecutor and wait up to 4.5 s for
 * device info before the request is built. send passes requests to the RequestQueue, while call
 * posts the request directly and gives the response's "resource" object to a callback.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import io.jalvato.JalvaTo;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.networking.Param;
import io.jalvato.internal.networking.RequestQueue;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.Event;
import io.jalvato.statistics.page.PageTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {

    public interface EventCallback {
        void done(JSONObject resource) throws Exception;
    }

    /**
     * Accumulates across setUserEmail and setUserId, and is added to the payload as "user" once
     * either has been called.
     */
    private Param userInfo;
    /**
     * Replaced as a whole on each setLocationData call, and added to the device block as
     * "location".
     */
    private Param locationInfo;

    private RequestQueue queue;

    /**
     * Sent inverted as device.limitAppTracking, so the default of false reports tracking as
     * limited.
     */
    private boolean pageTrackingEnabled = false;

    public PageTracker pageTracker;

    public Tracker(Context context) {
        queue = new RequestQueue(context);
        pageTracker = new PageTracker(context, this);
    }

    public void setPageTrackingEnabled(boolean pageTrackingEnabled) {
        this.pageTrackingEnabled = pageTrackingEnabled;
    }

    public boolean isPageTrackingEnabled() {
        return pageTrackingEnabled;
    }

    public void setUserEmail(String email) {
        if (userInfo == null) {
            userInfo = new Param();
        }
        userInfo.put("externalUserEmail", email);
    }

    public void setUserId(String userId) {
        if (userInfo == null) {
            userInfo = new Param();
        }
        userInfo.put("externalUserID", userId);
    }

    public void setLocationData(Location location) {
        locationInfo = new Param()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed());
    }

    /**
     * Events that report they can't be sent are dropped on the calling thread, before any work is
     * queued.
     */
    public void send(final Event event) {
        if (!event.canBeSent()) {
            return;
        }
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                // Continues after 4500 ms even if device info hasn't arrived yet, so the request
                // may be built with whatever DeviceInfo holds at that point.
                StateContainer.waitFor(StateContainer.State.DEVICE_INFO_FETCHED, 4500L);
                event.onBeforeSendingEvent();
                ABRequest request = makeEventRequest(event);
                // Important events skip the queue and go out at once; all others wait in the
                // RequestQueue.
                if (event.isImportant()) {
                    queue.sendNow(request);
                } else {
                    queue.enqueue(request);
                }
            }
        });
    }

    public void onNewIntent(Intent intent) {
        // Only VIEW intents that carry a data URI produce a deep-link launch event; all other
        // intents are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                send(new DeepLinkLaunchEvent(intent.getDataString()));
            }
        }
    }

    /**
     * Unlike send, this bypasses the RequestQueue and posts the request directly, so the callback
     * can receive the parsed response.
     */
    public void call(final Event event, final EventCallback callback) {
        if (!event.canBeSent()) {
            return;
        }
        JalvaToExecutor.run(new Runnable() {

            @Override
            public void run() {
                StateContainer.waitFor(StateContainer.State.DEVICE_INFO_FETCHED, 4500L);
                event.onBeforeSendingEvent();
                makeEventRequest(event).callAsync(new ABRequest.Callback() {
                    @Override
                    public void done(ABRequest request, ABResponse response) {
                        // When the request fails, the callback is never invoked and the failure is
                        // only logged.
                        if (response.isFailed()) {
                            Logger.e("Failed to send event.");
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(response.body);
                            // Runs on whatever thread callAsync delivers its result on. Any
                            // exception the callback throws is caught and logged, not rethrown.
                            callback.done(json.getJSONObject("resource"));
                        } catch (JSONException e) {
                            Logger.e("Failed to parse JSON.", e);
                        } catch (Throwable e) {
                            Logger.wtf("An error occurred while processing event result.", e);
                        }
                    }
                });
            }
        });

    }

    /**
     * Reads the current userInfo, locationInfo and pageTracker state at the moment the request is
     * built, not when send or call was invoked.
     */
    private ABRequest makeEventRequest(Event event) {
        Logger.v("Event occurred : %s (%d)", event.getClass().getSimpleName(), event.getCategory());

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        Param root = new Param()
                .put("eventTimestamp", System.currentTimeMillis())
                .put("sdkVersion", "M_A_v1.0.0-beta5")
                .put("app", getApplicationData(deviceInfo));
        Param device = deviceInfo.serialize();

        device.put("limitAppTracking", !pageTrackingEnabled);

        if (locationInfo != null) {
            device.put("location", locationInfo);
        }
        root.put("device", device);
        if (userInfo != null) {
            root.put("user", userInfo);
        }
        Param eventData = event.getEventData(this);
        // Adds the page tracker's previous state and current page to every event's own data,
        // whatever type the event is.
        eventData.put("exActiveStatus", pageTracker.getPreviousState());
        eventData.put("page", pageTracker.getCurrentPageData());
        root.put("eventData", eventData);

        // For example, appId "abc" and category 3 give "/api/v2/apps/abc/events/mobile-app/3".
        String apiPath = "/api/v2/apps/" + JalvaTo.appId + "/events/mobile-app/" + event.getCategory();
        return new ABRequest("POST", apiPath).setParameter(root);
    }

    private Param getApplicationData(DeviceInfo deviceInfo) {
        return new Param()
                .put("version", deviceInfo.appVersion)
                .put("versionCode", deviceInfo.appVersionCode)
                .put("packageName", deviceInfo.packageName);
    }

}
