package ruby;

import app.text.AttributeMap;
import app.text.TextBuffer;
import app.text2.TextDecoder;

/** Finds hanja words in the text and keeps their readings by text position. */
public final class RubyHelper {
    private RubyHelper() {
    }

    /**
     * The length of the hanja word at pos (up to end) whose reading the source knows, 0 when
     * there is none; the reading is kept in readings under the position.
     */
    public static int findWord(RubySource source, AttributeMap readings, TextBuffer text, int pos, int end, boolean tags) {
        if (source == null || readings == null || text == null || pos < 0) {
            return 0;
        }
        int limit = Math.min(end, text.size());
        int i = pos;
        while (i < limit && TextDecoder.isHanjaChar(text.chars[i])) {
            i++;
        }
        int count = i - pos;
        if (count == 0) {
            return 0;
        }
        String reading = source.readingOf(text.chars, pos, count);
        if (reading.isEmpty()) {
            return 0;
        }
        readings.put(String.valueOf(pos), reading);
        return count;
    }

    public static String getReading(AttributeMap readings, int pos) {
        return readings == null ? "" : readings.get(String.valueOf(pos));
    }

    private static int shownPos = -1;
    private static int shownLength = 0;

    /** A tag's reading was drawn from pos over count characters. */
    public static synchronized void markShown(int pos, int count) {
        shownPos = pos;
        shownLength = count;
    }
}
