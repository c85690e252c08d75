/*
 * File action setting converted from an ordinal or a name matched without regard to case; an index
 * outside 0 to 3 or an unknown name gives NONE.
 */
package app.reader.settings;

public enum FileAction {
    NONE,
    FILE_OPEN,
    NEXT_FILE,
    FOLDER_OPEN,
    ;

    public static FileAction fromIndex(int index) {
        for (FileAction item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static FileAction fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        for (FileAction item : values()) {
            // "next_file" matches NEXT_FILE because the comparison ignores case.
            if (keyValue.equalsIgnoreCase(item.name())) return item;
        }

        return NONE;
    }
}
