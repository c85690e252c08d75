package ruby;

import android.content.Context;

import app.text2.TextDecoder;

/**
 * Where the readings shown over hanja come from: the hanja-to-hangul table TextDecoder loads.
 * A character the table does not map has no reading.
 */
public class RubySource {
    private final Context context;
    /** Readings already looked up, by word. */
    private final java.util.Map<String, String> readings = new java.util.concurrent.ConcurrentHashMap<>();

    public RubySource(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /** The readings of count characters from pos, "" when one of them has none (kept for the next time). */
    public String readingOf(char[] chars, int pos, int count) {
        String key = new String(chars, pos, count);
        String known = readings.get(key);
        if (known != null) {
            return known;
        }
        String reading = lookUp(chars, pos, count);
        readings.put(key, reading);
        return reading;
    }

    /** The readings looked up so far are dropped. */
    public void clear() {
        readings.clear();
    }

    private String lookUp(char[] chars, int pos, int count) {
        StringBuilder b = new StringBuilder(count);
        for (int i = pos; i < pos + count; i++) {
            char mapped = TextDecoder.mapIdeographChar(context, chars[i]);
            if (mapped == chars[i]) {
                return "";
            }
            b.append(mapped);
        }
        return b.toString();
    }
}
