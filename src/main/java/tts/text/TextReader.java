package tts.text;

import app.html.CharUtil;
import app.text.TextBuffer;

/** Tells a page that carries text from one that only holds markers (an image page). */
public final class TextReader {
    private TextReader() {
    }

    /** Lines with visible text, counted up to max; markers count as nothing when tags are on. */
    public static int countLines(TextBuffer buffer, int max, boolean tags) {
        if (buffer == null) {
            return 0;
        }
        int lines = 0;
        boolean visible = false;
        for (int i = 0; i < buffer.size() && lines < max; i++) {
            if (tags && CharUtil.isMarkerStart(buffer.chars, i, buffer.size())) {
                i += CharUtil.LENGTH - 1;
                continue;
            }
            char c = buffer.chars[i];
            if (c == '\n') {
                if (visible) lines++;
                visible = false;
            } else if (!Character.isWhitespace(c) && c != '\u3000') {
                visible = true;
            }
        }
        return visible && lines < max ? lines + 1 : lines;
    }

    /** A text page: some lines with text and at least minLength visible characters. */
    public static boolean isTextPage(TextBuffer buffer, int minLength, boolean tags, int lineCount) {
        if (buffer == null || lineCount <= 0) {
            return false;
        }
        int visible = 0;
        for (int i = 0; i < buffer.size() && visible < minLength; i++) {
            if (tags && CharUtil.isMarkerStart(buffer.chars, i, buffer.size())) {
                i += CharUtil.LENGTH - 1;
                continue;
            }
            char c = buffer.chars[i];
            if (!Character.isWhitespace(c) && c != '\u3000') {
                visible++;
            }
        }
        return visible >= minLength;
    }

    /** How many lines of the page are read: its lines with text, at most max. */
    public static int computeLineLimit(TextBuffer buffer, int max, boolean tags) {
        return countLines(buffer, max, tags);
    }

    /** Keeps the first lines of the buffer and drops the rest. */
    public static void applyLineLimit(TextBuffer buffer, int lines) {
        if (buffer == null || lines <= 0) return;
        int count = 0;
        boolean visible = false;
        for (int i = 0; i < buffer.size(); i++) {
            if (CharUtil.isMarkerStart(buffer.chars, i, buffer.size())) {
                i += CharUtil.LENGTH - 1;
                continue;
            }
            char c = buffer.chars[i];
            if (c == '\n') {
                if (visible && ++count >= lines) {
                    buffer.truncate(i);
                    return;
                }
                visible = false;
            } else if (!Character.isWhitespace(c) && c != '\u3000') {
                visible = true;
            }
        }
    }
}
