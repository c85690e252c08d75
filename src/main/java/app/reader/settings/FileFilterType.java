package app.reader.settings;

/** A setting value; ALL is what an unknown name or index gives. */
public enum FileFilterType {
    ALL,
    ffTTSFilter;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }
}
