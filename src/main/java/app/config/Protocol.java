package app.config;

/**
 * Where a file lives: local kinds (and the cache folders that hold their copies) and the remote
 * services. getCode is the number stored in a connection profile.
 */
public enum Protocol {
    NONE(-1),
    FILE(-2),
    FILE_OLD(-3),
    FILE_TEMP(-4),
    CACHE(-5),
    ICON(-6),
    BOOK(-7),
    APP(-8),
    FTP(0),
    SFTP(1),
    SMB(2),
    WEBDAV(3),
    OPDS(4),
    ONEDRIVE(5),
    GDRIVE(6),
    DROPBOX(7);

    private final int code;

    Protocol(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** An unknown code gives FTP, the profile's default. */
    public static Protocol fromCode(int code) {
        for (Protocol p : values()) {
            if (p.code == code) return p;
        }
        return FTP;
    }
}
