package app.files;

/** A setting value; ALL is what an unknown name or index gives. */
public enum TitleMode {
    ALL,
    FILENAME,
    FOLDER;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** An index out of range gives ALL. */
    public static TitleMode fromCode(int index) {
        return index >= 0 && index < values().length ? values()[index] : ALL;
    }

    /** Matches a constant's name ignoring case; anything else gives ALL. */
    public static TitleMode fromName(String name) {
        if (name != null) {
            for (TitleMode v : values()) if (v.name().equalsIgnoreCase(name.trim())) return v;
        }
        return ALL;
    }

    /** The condition's number as the find screen's lists count it (from 1). */
    public int getValue() {
        return ordinal() + 1;
    }
}
