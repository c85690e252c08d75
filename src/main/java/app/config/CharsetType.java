package app.config;

/** The character set of a remote connection's file names; its code is what a profile stores. */
public enum CharsetType {
    UTF8;

    public int getCode() {
        return ordinal();
    }

    /** A code out of range gives UTF8. */
    public static CharsetType fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : UTF8;
    }
}
