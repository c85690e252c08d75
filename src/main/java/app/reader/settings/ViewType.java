package app.reader.settings;

/** A setting value; IMAGE is what an unknown name or index gives. */
public enum ViewType {
    IMAGE,
    WEBTOON;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** An index out of range gives IMAGE. */
    public static ViewType fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : IMAGE;
    }

    public boolean isWebtoon() {
        return this == WEBTOON;
    }
}
