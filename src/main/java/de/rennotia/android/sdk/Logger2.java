package de.rennotia.android.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Logging of the SDK and the device's push token.
 */
public final class Logger2 {

    private Logger2() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The push registration id kept under NOTIFICATION_ID, "" when there is none.
     */
    public static String getDeviceToken(Context ctx) {
        return ctx.getSharedPreferences("de.rennotia.android.sdk.shared_preferences", Context.MODE_PRIVATE)
                .getString("NOTIFICATION_ID", "");
    }
}
