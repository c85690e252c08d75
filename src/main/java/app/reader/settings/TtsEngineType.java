package app.reader.settings;

/** A setting value; DEFAULT is what an unknown name or index gives. */
public enum TtsEngineType {
    DEFAULT;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** An index out of range gives DEFAULT. */
    public static TtsEngineType fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : DEFAULT;
    }
}
