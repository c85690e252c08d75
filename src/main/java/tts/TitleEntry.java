package tts;

/** One entry of a book's table of contents: where it starts in the text and its heading. */
public class TitleEntry {
    /** The character position of the heading in the text. */
    public final int threshold;
    public final String label;

    public TitleEntry(int threshold, String label) {
        this.threshold = threshold;
        this.label = label == null ? "" : label;
    }
}
