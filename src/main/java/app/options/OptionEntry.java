package app.options;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The option a string-array of codes offers and the code chosen from it, kept under the array's
 * resource name. Until one is chosen the value is the entry naming the device's language when the
 * array has it, else the first entry.
 */
public class OptionEntry {
    private static final String PREFS = "ezview.options";

    private final SharedPreferences prefs;
    private final String key;
    private final List<String> entries;

    public OptionEntry(Context context, int arrayRes) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        key = context.getResources().getResourceEntryName(arrayRes);
        entries = Arrays.asList(context.getResources().getStringArray(arrayRes));
    }

    public boolean isSet() {
        return prefs.contains(key);
    }

    public String getValue() {
        String v = prefs.getString(key, null);
        if (v != null) return v;
        String device = Locale.getDefault().getLanguage();
        for (String e : entries) {
            if (e.equalsIgnoreCase(device)) return e;
        }
        return entries.isEmpty() ? "" : entries.get(0);
    }

    public void setValue(String value) {
        prefs.edit().putString(key, value).apply();
    }
}
