package app.theme;

import com.alvario.easyview.MyApp;

/** The colour scheme the user chose, kept in the app settings ("App.Theme"). */
public class ThemeSetting {
    public void set(CacheSize theme) {
        if (theme != null) MyApp.app.setThemeName(theme.getName());
    }
}
