package app.theme;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The app's colour schemes as stored in the settings ("dark", "light", ...). SYSTEM follows the
 * device's night mode.
 */
public enum CacheSize {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
    BLACK("black"),
    BLUE("blue"),
    SKYBLUE("skyblue"),
    CYAN("cyan"),
    BROWN("brown"),
    KHAKI("khaki"),
    OLIVE("olive");

    private final String name;

    CacheSize(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return ordinal();
    }

    /** Matches the stored name ignoring case; anything else gives DARK. */
    public static CacheSize fromName(String name) {
        if (name != null) {
            String n = name.trim();
            for (CacheSize t : values()) {
                if (t.name.equalsIgnoreCase(n) || t.name().equalsIgnoreCase(n)) return t;
            }
        }
        return DARK;
    }

    public static CacheSize fromKey(String key) {
        return fromName(key);
    }

    /** An index out of range gives SYSTEM. */
    public static CacheSize fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : SYSTEM;
    }

    public static CacheSize fromValue(int value) {
        return fromIndex(value);
    }

    /** SYSTEM becomes LIGHT or DARK after the device's night mode; every other scheme stays. */
    public static CacheSize resolve(Context context, CacheSize theme) {
        if (theme == null) return DARK;
        if (theme != SYSTEM) return theme;
        try {
            int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return night == Configuration.UI_MODE_NIGHT_YES ? DARK : LIGHT;
        } catch (Exception e) {
            return DARK;
        }
    }

    public static CacheSize validate(Context context, CacheSize theme) {
        return resolve(context, theme);
    }

    public static CacheSize fromTheme(Context context, CacheSize theme) {
        return resolve(context, theme);
    }

    /** Whether the scheme turns dark by itself with the device's night mode (SYSTEM). */
    public boolean isAutoDark() {
        return this == SYSTEM;
    }
}
