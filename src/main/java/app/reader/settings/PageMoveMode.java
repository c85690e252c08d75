package app.reader.settings;

/** A setting value; DEFAULT is what an unknown name or index gives. */
public enum PageMoveMode {
    DEFAULT;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** Matches a constant's name ignoring case; anything else gives DEFAULT. */
    public static PageMoveMode fromName(String name) {
        if (name != null) {
            for (PageMoveMode v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return DEFAULT;
    }
}
