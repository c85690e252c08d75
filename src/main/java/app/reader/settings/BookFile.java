package app.reader.settings;

/** The dictionary sets (read-aloud, replacements, title list) a user can keep; DEFAULT is the first. */
public enum BookFile {
    DEFAULT;

    public int getIndex() {
        return ordinal();
    }

    /** An index out of range gives DEFAULT. */
    public static BookFile fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : DEFAULT;
    }

    public static BookFile fromValue(int value) {
        return fromIndex(value);
    }

    /** Matches ignoring case; anything else gives DEFAULT. */
    public static BookFile fromName(String name) {
        if (name != null) {
            for (BookFile b : values()) if (b.name().equalsIgnoreCase(name.trim())) return b;
        }
        return DEFAULT;
    }
}
