package chars;

/** What the line breaker asks of a single character. */
public final class CharMeta {
    private CharMeta() {
    }

    /** Blanks of any width, the no-break and ideographic spaces included. */
    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || c == '\u00a0' || c == '\u3000';
    }

    /** A letter of a Latin-script word, which may be split with a hyphen. */
    public static boolean isHyphenatable(char c) {
        return c < '\u0250' && Character.isLetter(c);
    }
}
