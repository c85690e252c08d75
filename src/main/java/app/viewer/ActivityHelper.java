package app.viewer;

import android.app.Activity;
import android.provider.Settings;

import app.config.ToastHelper;

/**
 * What the activity tracker does for an activity that starts or comes to the front.
 */
public class ActivityHelper {

    /** Whether the device's developer options were on when an activity last came to the front. */
    public static boolean devMode = false;

    /** A screen that starts drops the message the previous screen left showing. */
    public static void clearActivityState(Activity activity) {
        ToastHelper.cancel();
    }

    /** Reads (and keeps) whether the device's developer options are on. */
    public static boolean isDevMode(Activity activity) {
        try {
            devMode = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        } catch (Exception e) {
            devMode = false;
        }
        return devMode;
    }
}
