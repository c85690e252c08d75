package tts.text;

/**
 * One laid-out row of the text view: where it starts in the text and how it stands in its
 * paragraph.
 */
public class LineInfo {
    public int start;
    /** The row begins a paragraph (so it is not justified against the next one). */
    public boolean paragraphStart;
    public boolean shifted;
    public boolean kept;
    /** The row ends inside a word split with a hyphen. */
    public boolean hyphenate;

    public LineInfo(int start, boolean paragraphStart) {
        this(start, paragraphStart, false, false);
    }

    public LineInfo(int start, boolean paragraphStart, boolean shifted, boolean kept) {
        this.start = start;
        this.paragraphStart = paragraphStart;
        this.shifted = shifted;
        this.kept = kept;
    }
}
