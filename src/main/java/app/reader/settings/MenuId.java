/*
 * Menu entry ids, each being the constant's ordinal, so declaration order fixes the numbers:
 * MENU_ID_NONE is 0, MENU_ID_READ_DONE 1 and MENU_ID_SELECT_ALL 2. getId and fromId convert both
 * ways, and inserting or reordering a constant shifts every later id, so an int saved before such
 * a change would resolve to a different entry.
 */
package app.reader.settings;

public enum MenuId {
    MENU_ID_NONE,
    MENU_ID_READ_DONE,

    MENU_ID_SELECT_ALL,
    MENU_ID_SELECT_NONE,
    MENU_ID_SELECT_REVERSAL,
    MENU_ID_DEF_PATH_ADD,
    MENU_ID_FAVOR_CATE_EDIT,
    MENU_ID_FAVOR_ADD,
    MENU_ID_FAVOR_ADD_FOLDER,

    MENU_ID_FAVOR_DEL,
    MENU_ID_FAVOR_CLEAR,
    MENU_ID_HISTORY_DEL,
    MENU_ID_HISTORY_CLEAR,
    MENU_ID_HISTORY_MAX_OPTION,
    MENU_ID_BOOKMARK_DEL,
    MENU_ID_BOOKMARK_FILE_DEL,
    MENU_ID_BOOKMARK_CLEAR_SEL,
    MENU_ID_BOOKMARK_CLEAR,
    MENU_ID_BOOKMARK_MEMO,

    MENU_ID_GOTO_FOLDER,
    MENU_ID_FILE_DEL,
    MENU_ID_FILE_DEL_ALL,
    MENU_ID_FILE_COPY,
    MENU_ID_FILE_MOVE,
    MENU_ID_FILE_RENAME,
    MENU_ID_FILE_NEW_FOLDER,
    MENU_ID_FILE_SYNC_UPLOAD,
    MENU_ID_FILE_UNZIP_HERE,
    MENU_ID_FILE_UNZIP_FOLDER,
    MENU_ID_THUMB_CREATE_FOLDER,
    MENU_ID_THUMB_CREATE,
    MENU_ID_THUMB_DELETE,
    MENU_ID_FTP_ADD,
    MENU_ID_FTP_DEL,
    MENU_ID_FTP_COPY,
    MENU_ID_FTP_MOVE,
    MENU_ID_SHORTCUT_ADD,
    MENU_ID_SHORTCUT_DEL,

    MENU_ID_CACHE_CLEAR,
    MENU_ID_CACHE_CLEAR_ALL,

    MENU_ID_DEVICE_LIST_SETTING,
    MENU_ID_DEVICE_ADD_FTP,
    MENU_ID_DEVICE_ADD_SFTP,
    MENU_ID_DEVICE_ADD_SMB,
    MENU_ID_DEVICE_ADD_GDRIVE,
    MENU_ID_DEVICE_ADD_DROPBOX,
    MENU_ID_DEVICE_ADD_WEBDAV,
    MENU_ID_DEVICE_ADD_ONEDRIVE,
    MENU_ID_DEVICE_ADD_APP,
    MENU_ID_DEVICE_FIND_NETWORK,

    MENU_ID_MORE_CLOSE,
    MENU_ID_MORE_RESET_FILE,
    MENU_ID_MORE_ADD_FAVOR,
    MENU_ID_MORE_SYNC_FILE_SELECT,
    MENU_ID_SYNC_DOWN,
    MENU_ID_SYNC_UPLOAD,
    MENU_ID_SPLIT_DATA_ADD,
    MENU_ID_SPLIT_DATA_DEL,
    MENU_ID_SEND_TO,
    MENU_ID_FILE_ZIP,
    ;

    /**
     * Ordinal based, running from 0 up to the number of constants minus one.
     */
    public int getId() { return ordinal(); }

    /**
     * Scans every constant. Ids below 0 or beyond MENU_ID_FILE_ZIP give MENU_ID_NONE.
     */
    public static MenuId fromId(int id) {
        // values() returns a fresh array on each call, so every lookup allocates and scans
        // linearly; fromId(MENU_ID_FILE_ZIP.getId()) returns MENU_ID_FILE_ZIP.
        for (MenuId menuId : MenuId.values()) {
            if (id == menuId.getId()) return menuId;
        }
        return MENU_ID_NONE;
    }
}
