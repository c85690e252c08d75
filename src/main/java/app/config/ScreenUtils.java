package app.config;

import android.app.Activity;

import com.alvario.easyview.MyApp;

/** Screen helpers the viewers call on their windows. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Full screen as the settings' notch mode says. */
    public static void applyFullScreen(Activity activity) {
        if (activity == null) return;
        MyApp.prefs.applyFullScreen(activity, MyApp.prefs.getNotchMode(), false);
    }
}
