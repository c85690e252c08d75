/*
 * Converts a stored shortcut action into one of nine actions, from NONE to SPEED_SLOW. The code is
 * the ordinal, and every unknown input gives NONE.
 */
package app.reader.settings;

public enum ShortcutAction {
    NONE,
    TTS,
    AUTO_SCROLL,
    PAGE_PREV,
    PAGE_NEXT,
    FILE_PREV,
    FILE_NEXT,
    SPEED_FAST,
    SPEED_SLOW;

    public int getCode() {
        return ordinal();
    }

    /**
     * Scans values() for a matching ordinal. A code outside 0 to 8 returns NONE.
     */
    public static ShortcutAction fromCode(int code) {
        for (ShortcutAction m : ShortcutAction.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return ShortcutAction.NONE;
    }

    /**
     * Names match ignoring case, so "auto_scroll" gives AUTO_SCROLL. Only after no name matched
     * are digits "0" to "8" tried in ordinal order. For example, "5" gives FILE_PREV and "9" gives
     * NONE.
     */
    public static ShortcutAction parse(String str) {
        if (str == null || str.isEmpty())
            return ShortcutAction.NONE;

        for (ShortcutAction m : ShortcutAction.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return ShortcutAction.NONE;
            case "1":
                return ShortcutAction.TTS;
            case "2":
                return ShortcutAction.AUTO_SCROLL;
            case "3":
                return ShortcutAction.PAGE_PREV;
            case "4":
                return ShortcutAction.PAGE_NEXT;
            case "5":
                return ShortcutAction.FILE_PREV;
            case "6":
                return ShortcutAction.FILE_NEXT;
            case "7":
                return ShortcutAction.SPEED_FAST;
            case "8":
                return ShortcutAction.SPEED_SLOW;
        }
        return ShortcutAction.NONE;
    }
}
