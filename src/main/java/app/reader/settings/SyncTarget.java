package app.reader.settings;

/** A setting value; NONE is what an unknown name or index gives. */
public enum SyncTarget {
    NONE;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }
}
