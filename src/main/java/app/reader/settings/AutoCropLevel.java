package app.reader.settings;

/** A setting value; NONE is what an unknown name or index gives. */
public enum AutoCropLevel {
    NONE,
    LEVEL_1;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** Matches a constant's name ignoring case; anything else gives NONE. */
    public static AutoCropLevel fromName(String name) {
        if (name != null) {
            for (AutoCropLevel v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return NONE;
    }
}
