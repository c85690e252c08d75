package app.reader.settings;

/** A setting value; NONE is what an unknown name or index gives. */
public enum SelectMode {
    NONE,
    ALL,
    FILE;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** An index out of range gives NONE. */
    public static SelectMode fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : NONE;
    }

    /** Matches a constant's name ignoring case; anything else gives NONE. */
    public static SelectMode fromName(String name) {
        if (name != null) {
            for (SelectMode v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return NONE;
    }
}
