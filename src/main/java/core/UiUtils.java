package core;

import android.app.Activity;

import app.config.ScreenUtils;

/** Window helpers of the viewers. */
public final class UiUtils {
    private UiUtils() {
    }

    /** The system bars shown or hidden as the full screen setting says. */
    public static void applySystemBars(Activity activity) {
        ScreenUtils.applyFullScreen(activity);
    }
}
