package opds;

/**
 * The OPDS browser's list filter: a text and the entry fields it is matched against, in include
 * mode or (invert) exclude mode.
 */
public class FileFilter {
    public String text = "";
    public boolean matchTitle = true;
    public boolean matchSubtitle = false;
    public boolean matchExtra = false;
    public boolean matchSummary = false;
    public boolean invert = false;

    /** The filter applies when it has text and at least one field to match. */
    public boolean isEnabled() {
        return text != null && !text.isEmpty() && (matchTitle || matchSubtitle || matchExtra || matchSummary);
    }

    public void copyFrom(FileFilter src) {
        if (src == null) return;
        text = src.text == null ? "" : src.text;
        matchTitle = src.matchTitle;
        matchSubtitle = src.matchSubtitle;
        matchExtra = src.matchExtra;
        matchSummary = src.matchSummary;
        invert = src.invert;
    }
}
