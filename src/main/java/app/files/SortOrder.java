package app.files;

/** The sort keys of the file lists. */
public enum SortOrder {
    NAME,
    NAME_FILE,
    FOLDER_NAME,
    EXT,
    SIZE,
    DATE,
    MODIFY_DATE,
    ADD_DATE,
    READ_PER,
    RANDOM;

    public int getIndex() {
        return ordinal();
    }

    /** An index out of range gives NAME. */
    public static SortOrder fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : NAME;
    }

    /** Matches ignoring case; anything else gives NAME. */
    public static SortOrder fromName(String name) {
        if (name != null) {
            for (SortOrder t : values()) if (t.name().equalsIgnoreCase(name.trim())) return t;
        }
        return NAME;
    }
}
