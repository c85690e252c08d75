package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import app.options.OptionEntry;

import com.alvario.easyview.R;

/**
 * Gives a screen the app language chosen in the settings: attachBaseContext wraps the base context
 * in one whose configuration has that language. Without a choice the base context is used as it is.
 */
public abstract class ContextHolder {

    /** The chosen app language, null when none was chosen. */
    public static Locale chosenLocale(Context context) {
        OptionEntry entry = new OptionEntry(context, R.array.app_languages);
        return entry.isSet() ? Locale.forLanguageTag(entry.getValue()) : null;
    }

    public static Context wrap(Context base) {
        try {
            Locale locale = chosenLocale(base);
            if (locale == null) return base;
            Locale.setDefault(locale);
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(locale);
            return base.createConfigurationContext(config);
        } catch (Exception e) {
            return base;
        }
    }
}
