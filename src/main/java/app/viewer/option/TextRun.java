/*
 * Groups consecutive characters of the same CharType into runs, each run holding its characters in
 * a TextBuffer.
 */
package app.viewer.option;

import app.text.TextBuffer;

import java.util.List;

public class TextRun {
    public CharType type;
    public final TextBuffer text; // characters of this run

    public TextRun(final CharType type, char c) {
        this.text = new TextBuffer();
        this.type = type;
        this.text.append(c);
    }

    /**
     * Extends the last run when its type matches, else starts a new run. Example: appending 'a'
     * (CHAR), '1' (NUM) and '2' (NUM) gives two runs, "a" and "12".
     */
    public static void append(final List<TextRun> runs, final CharType type, char c) {
        try {
            if (runs.isEmpty()) {
                runs.add(new TextRun(type, c));
            } else {
                final TextRun lastRun = runs.get(runs.size() - 1);
                if (lastRun.type != type)
                    runs.add(new TextRun(type, c));
                else
                    lastRun.text.append(c);
            }
        } catch (Exception e) {
            runs.add(new TextRun(type, c));
        }
    }
}
