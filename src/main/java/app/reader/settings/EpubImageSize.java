package app.reader.settings;

/** A setting value; LARGE is what an unknown name or index gives. */
public enum EpubImageSize {
    LARGE,
    SMALL;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** Matches a constant's name ignoring case; anything else gives LARGE. */
    public static EpubImageSize parse(String name) {
        if (name != null) {
            for (EpubImageSize v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return LARGE;
    }
}
