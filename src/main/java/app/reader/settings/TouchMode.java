package app.reader.settings;

/** A setting value; DEFAULT is what an unknown name or index gives. */
public enum TouchMode {
    DEFAULT;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }
}
