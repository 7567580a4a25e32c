/*
 * Registers lifecycle callbacks on the Application and uses only resume and pause. These track the
 * resumed activity and the app's previous state in volatile fields, written by the callbacks and
 * read from other threads. getCurrentPageData also asks the Tracker whether page tracking is on.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

/**
 * Follows the resumed activity (the current page); the app is "active" while there is one.
 */
public class PageTracker {

    private final Tracker tracker;
    /**
     * Volatile because the lifecycle callbacks write it on the main thread while event building
     * reads it elsewhere.
     */
    private volatile Activity currentActivity;
    private volatile String previousState;

    public PageTracker(Context context, Tracker tracker) {
        this.tracker = tracker;
        // Requires a context whose application context is an Application, or the cast throws.
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Any resume that follows a pause finds null here. So after A pauses and B
                // resumes, the previous state reads "inactive", the same as on returning from the
                // background.
                if (currentActivity == null) {
                    previousState = "inactive";
                }
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A pause with no current activity leaves previousState as it was.
                if (currentActivity != null) {
                    previousState = "active";
                }
                currentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Null while page tracking is off or no activity is on screen. */
    public Param getCurrentPageData() {
        // Read once into a local so the null check and the use see the same activity.
        Activity activity = currentActivity;
        if (!tracker.isPageTrackingEnabled() || activity == null) {
            return null;
        }
        // A null title leaves the "title" key out. name is the full class name, e.g.
        // "android.app.Activity".
        return new Param().put("name", activity.getClass().getName()).put("title", activity.getTitle());
    }

    /** The app's state before its latest change, or null before any change. */
    public String getPreviousState() {
        // Holds only "inactive", "active" or null.
        return previousState;
    }

}
