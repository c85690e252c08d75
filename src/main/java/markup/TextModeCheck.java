package markup;

import app.text.TextBuffer;

/** Whether a decoded buffer reads as text rather than binary data. */
public final class TextModeCheck {
    private TextModeCheck() {
    }

    /** Text when under one in ten of its first 4096 characters are control characters. */
    public static boolean check(TextBuffer text) {
        if (text == null || text.isZeroLength()) {
            return false;
        }
        int n = Math.min(4096, text.size());
        int control = 0;
        for (int i = 0; i < n; i++) {
            char c = text.chars[i];
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' && c != '\u000e' && c != '\u000f') {
                control++;
            }
        }
        return control * 10 < n;
    }
}
