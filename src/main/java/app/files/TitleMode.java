package app.files;

/** A setting value; ALL is what an unknown name or index gives. */
public enum TitleMode {
    ALL,
    FILENAME,
    FOLDER;

    public int getIndex() {
        return ordinal();
    }

    /** The code counts from 1, as the search-condition dialog's choices do: the condition's number. */
    public int getCode() {
        return getValue();
    }

    /** A code out of range gives ALL. */
    public static TitleMode fromCode(int code) {
        return code >= 1 && code <= values().length ? values()[code - 1] : ALL;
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
