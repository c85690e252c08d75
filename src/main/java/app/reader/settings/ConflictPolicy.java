package app.reader.settings;

/** A setting value; SKIP is what an unknown name or index gives. */
public enum ConflictPolicy {
    SKIP,
    OVERWRITE;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** An index out of range gives SKIP. */
    public static ConflictPolicy fromCode(int index) {
        return index >= 0 && index < values().length ? values()[index] : SKIP;
    }

    /** Matches a constant's name ignoring case; anything else gives SKIP. */
    public static ConflictPolicy fromName(String name) {
        if (name != null) {
            for (ConflictPolicy v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return SKIP;
    }
}
