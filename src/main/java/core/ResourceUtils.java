package core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.text.TextBuffer;

/** Reads the text files the app ships in its assets, in the user's language where one exists. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * Fills sb with the asset name ("help.txt"): first "help_ko.txt" for the device language, then
     * the name itself. False when neither can be read; sb is then left empty.
     */
    public static boolean readLocalizedFile(Context context, TextBuffer sb, String name) {
        if (context == null || sb == null || name == null || name.isEmpty()) return false;
        sb.clear();
        String lang = Locale.getDefault().getLanguage();
        int dot = name.lastIndexOf('.');
        String localized = dot > 0 ? name.substring(0, dot) + "_" + lang + name.substring(dot) : name + "_" + lang;
        for (String candidate : new String[] {localized, name}) {
            try (InputStream in = context.getAssets().open(candidate)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                sb.appendString(new String(out.toByteArray(), StandardCharsets.UTF_8));
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
