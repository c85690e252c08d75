package format;

/**
 * The kind of a search word the text reader checks before it searches: 0 for none, 1 for a word
 * with nothing to find (only blanks), 2 for one with text.
 */
public final class FileTypes {
    private FileTypes() {
    }

    public static int typeOf(String text) {
        if (text == null || text.isEmpty()) return 0;
        return text.trim().isEmpty() ? 1 : 2;
    }
}
