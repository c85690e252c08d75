/*
 * Keeps key/value lines in memory and writes them all at once on save. add can be called any
 * number of times first. The lines stay after save, so a second save writes them again.
 */
package app.text;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Collects key/value lines and writes them to a file that KeyedList.load reads back. */
public class IndexWriter {
    private final List<String> lines = new ArrayList<>();

    public void add(String key, String value) {
        lines.add(clean(key) + KeyedList.SEPARATOR + clean(value));
    }

    private static String clean(String text) {
        // Newlines and the separator become spaces, so each pair stays on one line and the first
        // separator splits key from value when KeyedList.load reads it. Null becomes "".
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').replace(KeyedList.SEPARATOR, ' ');
    }

    public boolean save(Context context, String path) {
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            // If mkdirs fails, opening the file throws instead, and save returns false.
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
