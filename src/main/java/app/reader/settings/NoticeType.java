package app.reader.settings;

/** A setting value; SYSTEM is what an unknown name or index gives. */
public enum NoticeType {
    SYSTEM;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }
}
