/*
 * Keeps one shared DeviceInfo. fetch fills its package fields on an executor thread, then reaches
 * DEVICE_INFO_FETCHED in StateContainer so that readers can wait for them. serialize reads OS,
 * maker, model and language from Build and Locale on every call instead of storing them.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.Param;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.util.Locale;

public class DeviceInfo {

    private static final DeviceInfo instance = new DeviceInfo();

    /**
     * Written on the fetch thread. A reader whose StateContainer.waitFor returned by the latch
     * opening sees these values, because countDown happens-before a returning await. After a
     * timeout, they may still be null or 0.
     */
    public String appVersion;
    public int appVersionCode;
    public String packageName;

    public static DeviceInfo getInstance() {
        return instance;
    }

    /** Reads the package's data off the caller's thread, then marks DEVICE_INFO_FETCHED. */
    public static void fetch(final Context context) {
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                // Set before the try, so the package name is there even if the lookup fails.
                instance.packageName = context.getPackageName();
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(instance.packageName, 0);
                    instance.appVersion = info.versionName;
                    instance.appVersionCode = info.versionCode;
                } catch (Exception e) {
                    Logger.e("Failed to read package info.", e);
                }
                // Reached on both paths, so waiters never sit out their full timeout.
                StateContainer.reach(StateContainer.State.DEVICE_INFO_FETCHED);
            }
        });
    }

    public Param serialize() {
        return new Param()
                .put("osVersion", Build.VERSION.RELEASE)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("language", Locale.getDefault().getLanguage());
    }

}
