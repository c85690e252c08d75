/*
 * Lists the commands a viewer action can trigger and turns stored settings back into them.
 * fromValue matches an int against each constant's ordinal. fromName accepts either a constant's
 * exact name or one of the numeric strings "1" to "22". Both fall back to NONE, so unknown input
 * never yields null.
 */
package app.viewer.option;

public enum ActionCommand {
    // Navigation
    NONE,
    PAGE_PREV,
    PAGE_NEXT,
    PAGE_PREV_10,
    PAGE_NEXT_10,
    SCROLL_UP,
    SCROLL_DOWN,

    // TTS
    TTS_PLAY_PAUSE, // 시작 및 멈춤
    TTS_PLAY_STOP,  // 시작 및 멈춤
    TTS_GOTO_POS,
    TTS_PLAY_CUR,   // 현재위치로 시작
    TTS_PLAY_PREV,
    TTS_PLAY_NEXT,

    // View
    AUTO_SCROLL,
    VIEW_OPTION,
    OPTION,
    ZOOM,
    ROTATE_LEFT,
    ROTATE_RIGHT,

    // Navigation2
    FILE_PREV,
    FILE_NEXT,
    FOLDER_PREV,
    FOLDER_NEXT,
    FIND,
    SHUFFLE_ON_OFF,
    SHUFFLE,

    TOC_LIST,
    FOLDER_LIST,
    TITLE_LIST,
    BOOKMARK,
    HISTORY,
    BOOKMARK_ADD,
    BOOKMARK_ADD_DIRECT,

    // App
    SYNC_DOWNLOAD,
    SYNC_UPLOAD,
    VIEW_CLOSE,
    FILE_DELETE,
    APP_EXIT,
    GOTO_HOMESCREEN,
    TOUCH_REVERSE,
    COPY_PAGE,
    COPY_PAGE_WORDWRAP,
    FILE_CONVERT,

    // 2-page
    TWO_PAGE_NOW,
    CHANGE_VIEW_DIRECT,
    CHANGE_PAGE_ORDER,

    // Crop
    AUTO_CROP_ON_OFF,

    // Theme
    CHANGE_THEME_LIGHT,
    CHANGE_THEME_DARK,
    CHANGE_THEME_ON_OFF,

    // Bright
    BRIGHT_UP,
    BRIGHT_DOWN,
    BRIGHT_SYSTEM,   // 시스템 연동
    ;


    /**
     * Scans values() linearly, and getIndex is the ordinal, so inserting or reordering constants
     * changes which command a stored int maps to. Example: 1 gives PAGE_PREV, while -1 or 100
     * gives NONE.
     */
    public static ActionCommand fromValue(int val) {
        for (ActionCommand item : ActionCommand.values()) {
            if (val == item.getIndex()) {
                return item;
            }
        }
        return NONE;
    }

    public static ActionCommand fromName(String name) {
        if (name == null || name.isEmpty()) return NONE;
        // The name match is case-sensitive, so "page_next" misses here and, not being numeric,
        // ends as NONE.
        for (ActionCommand item : ActionCommand.values()) {
            if (name.equals(item.name())) return item;
        }
        // The numeric strings form their own table, apart from the ordinals: "3" gives VIEW_OPTION
        // here, while fromValue(3) gives PAGE_PREV_10.
        switch (name) {
            case "1": return PAGE_PREV;
            case "2": return PAGE_NEXT;
            case "3": return VIEW_OPTION;
            case "4": return OPTION;
            case "5": return ZOOM;
            case "6": return ROTATE_LEFT;
            case "7": return ROTATE_RIGHT;
            case "8": return TTS_PLAY_PAUSE;
            case "9": return FILE_DELETE;

            case "10": return APP_EXIT;
            case "11": return FILE_PREV;
            case "12": return FILE_NEXT;
            case "13": return AUTO_SCROLL;
            case "14": return SHUFFLE_ON_OFF;
            case "15": return TOC_LIST;
            case "16": return FOLDER_LIST;
            case "17": return BOOKMARK;
            case "18": return HISTORY;
            case "19": return VIEW_CLOSE;

            case "20": return SHUFFLE;
            case "21": return BOOKMARK_ADD;
            case "22": return TOUCH_REVERSE;
            default: break;
        }
        return NONE;
    }

    public int getIndex () {
        return this.ordinal();
    }


}
