package app.theme;

import android.content.Context;

import com.alvario.easyview.MyApp;

/** Reads and keeps the app's colour scheme. */
public class ThemeManager {
    private final ThemeSetting setting = new ThemeSetting();

    public ThemeManager(Context context) {
    }

    public ThemeSetting getSetting() {
        return setting;
    }

    /** The scheme in force: the saved one, SYSTEM resolved, LIGHT in reader mode. */
    public CacheSize load(Context context) {
        return MyApp.app.loadTheme(context);
    }
}
