package selection;

import tts.text.HighlightType;

/** A span of the text, [start, end), and how it is highlighted. */
public class TextRange {
    public int start, end;
    public HighlightType kind = HighlightType.NONE;

    public TextRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
