package app.files;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.text.TextBuffer;

/**
 * Reads the app's assets: character tables (runs of big-endian 16-bit code and char pairs) and
 * UTF-8 text.
 */
public class AssetLoader {

    /** Sets table[code] for each pair in the asset. False when it can't be read. */
    public static boolean loadCharTable(Context context, String name, char[] table) {
        try (DataInputStream in = new DataInputStream(context.getAssets().open(name))) {
            while (true) {
                int code;
                try {
                    code = in.readChar();
                } catch (EOFException end) {
                    return true;
                }
                char mapped = in.readChar();
                if (code < table.length) table[code] = mapped;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Replaces out with the asset's text. False when it can't be read. */
    public static boolean loadInto(Context context, String name, TextBuffer out) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) bytes.write(chunk, 0, n);
            out.clear();
            out.appendString(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The asset's lines, or null when it can't be read. */
    public static List<String> loadLines(Context context, String name) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(name), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
            return lines;
        } catch (Exception e) {
            return null;
        }
    }
}
