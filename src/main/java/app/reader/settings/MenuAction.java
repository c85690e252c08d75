/*
 * Lists eleven menu actions, coded by ordinal. fromCode returns APP_SHARE for any code outside 0
 * to 10. Inserting or reordering constants changes the meaning of saved codes.
 */
package app.reader.settings;

public enum MenuAction {
    APP_SHARE,          // アプリを共有
    BOOK_INFO,          // 書籍情報
    SEND_TO,
    SET_WALLPAPER,
    ADD_SHORTCUT,       // ショートカットを追加
    FILE_CONVERT,       // ファイル変換
    SCAN_QR,            // QRコード読込
    FOLDER_PREV,        // 一つ前のフォルダ
    FOLDER_NEXT,        // 一つ後のフォルダ
    REVIEW,
    SYNC_NOW;           // 今すぐ同期

    public int getCode() {
        return ordinal();
    }

    public static MenuAction fromCode(int code) {
        for (MenuAction m : MenuAction.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return MenuAction.APP_SHARE;
    }
}
