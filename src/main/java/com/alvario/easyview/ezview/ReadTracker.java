package com.alvario.easyview.ezview;

/**
 * Counts the characters on the pages the text view draws: all of them since the last reset, and
 * those of the current screen since the last clear. The reading speed is the time per character.
 */
public class ReadTracker {
    public int totalChars;
    public int readChars;

    public void add(int chars) {
        if (chars > 0) {
            totalChars += chars;
            readChars += chars;
        }
    }

    /** A new screen: its own count starts again. */
    public void clear() {
        readChars = 0;
    }

    public void reset() {
        totalChars = 0;
        readChars = 0;
    }

    public void copyFrom(ReadTracker other) {
        totalChars = other.totalChars;
        readChars = other.readChars;
    }
}
