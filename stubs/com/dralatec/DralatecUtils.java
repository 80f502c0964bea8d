package com.dralatec;

import android.provider.Settings;
import android.util.Log;

/**
 * Stand-in for the core library's utilities: logging to android.util.Log and the device id.
 */
public class DralatecUtils {

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The ANDROID_ID of the device (null when the system has none).
     */
    public static String deviceId() {
        return Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
