package opds;

/**
 * Kind of a catalogue listing: the feed's own head (ROOT), a search, or a book entry.
 */
public enum EntryType {
    ROOT,
    SEARCH,
    ENTRY;

    /** An unknown or empty name gives ENTRY. */
    public static EntryType fromString(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return ENTRY;
        }
    }
}
