package app.files;

/** How the items of a list are sorted. */
public enum ItemType {
    FILE,
    NAME,
    NAME_DESC,
    DATE,
    DATE_DESC,
    FOLDER_NAME,
    FOLDER_NAME_DESC,
    RANDOM;

    public int getIndex() {
        return ordinal();
    }

    /** An index out of range gives FILE. */
    public static ItemType fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : FILE;
    }

    /** Matches ignoring case; anything else gives FILE. */
    public static ItemType fromName(String name) {
        if (name != null) {
            for (ItemType t : values()) if (t.name().equalsIgnoreCase(name.trim())) return t;
        }
        return FILE;
    }
}
