package app.reader.settings;

/** A setting value; FAST is what an unknown name or index gives. */
public enum TextProcessing {
    FAST;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** Matches a constant's name ignoring case; anything else gives FAST. */
    public static TextProcessing fromName(String name) {
        if (name != null) {
            for (TextProcessing v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return FAST;
    }
}
