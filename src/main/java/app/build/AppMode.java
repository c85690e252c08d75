package app.build;

/** A setting value; DEBUG is what an unknown name or index gives. */
public enum AppMode {
    DEBUG,
    APK,
    AAB;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }
}
