/*
 * File opening mode read from an ordinal, an exact constant name, or the extra string codes that
 * fromName maps onto the current constants.
 */
package app.reader.settings;

public enum FileOpenMode {
    NONE,//0
    OPEN_FILE,//1
    OPEN_FILE_CURRENT_FOLDER,//2
    ;

    public static FileOpenMode fromIndex(int index) {
        for (FileOpenMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static FileOpenMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        String key = keyValue;

        for (FileOpenMode item : values()) {
            if (key.equals(item.name())) return item;
        }

        // "OPEN_NOW", "CONFIRM" and "1" all collapse to OPEN_FILE, "2" gives
        // OPEN_FILE_CURRENT_FOLDER, and anything else gives NONE.
        switch (key) {
            default:
            case "0":
                return NONE;

            case "OPEN_NOW":
            case "CONFIRM":
            case "1":
                return OPEN_FILE;

            case "2":
                return OPEN_FILE_CURRENT_FOLDER;
        }
    }
}
