package app.config;

/** The character set of a remote connection's file names; its code is what a profile stores. */
public enum CharsetType {
    UTF8("UTF-8"),
    EUC_KR("EUC-KR"),
    UNICODE("UTF-16LE"),
    UNICODE_BE("UTF-16BE"),
    ISO_8859_1("ISO-8859-1");

    private final String charsetName;

    CharsetType(String charsetName) {
        this.charsetName = charsetName;
    }

    public int getCode() {
        return ordinal();
    }

    /** The Java charset name of this type (the FTP control encoding). */
    public String getCharsetName() {
        return charsetName;
    }

    /** A code out of range gives UTF8. */
    public static CharsetType fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : UTF8;
    }
}
