/*
 * Upload mode converted from an ordinal, an exact name or a digit string, with NONE as the
 * fallback.
 */
package app.reader.settings;

public enum UploadMode {
    NONE,
    UPLOAD,
    UPLOAD_ONLY,
    ;

    public static UploadMode fromIndex(int index) {
        for (UploadMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static UploadMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        String key = keyValue;

        for (UploadMode item : values()) {
            if (key.equals(item.name())) return item;
        }

        // "1" is the only digit code and gives UPLOAD; UPLOAD_ONLY can be reached here by name
        // alone, and other text gives NONE.
        switch (key) {
            default:
            case "0":
                return NONE;
            case "1":
                return UPLOAD;
        }
    }
}
