package app.image;

import android.content.Context;

/**
 * The group a file is listed in: the part of its name before the first digit (a series name),
 * lower-cased and trimmed of separators; "-" when nothing is left.
 */
public class FileGroupResolver {

    public static String resolveGroup(Context context, String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase();
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        int end = 0;
        while (end < name.length() && !Character.isDigit(name.charAt(end))) end++;
        name = name.substring(0, end).replaceAll("[\\s_\\-.(\\[]+$", "").trim();
        return name.isEmpty() ? "-" : name;
    }
}
