package app.reader.settings;

/** A setting value; DEFAULT is what an unknown name or index gives. */
public enum ButtonAction {
    DEFAULT;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** Matches a constant's name ignoring case; anything else gives DEFAULT. */
    public static ButtonAction fromName(String name) {
        if (name != null) {
            for (ButtonAction v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return DEFAULT;
    }
}
