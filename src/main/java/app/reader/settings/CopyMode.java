package app.reader.settings;

/** A setting value; MOVE is what an unknown name or index gives. */
public enum CopyMode {
    MOVE,
    COPY;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }
}
