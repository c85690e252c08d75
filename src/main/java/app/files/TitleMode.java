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
}
