/*
 * Lists eleven context-menu actions, coded by ordinal. There is no string parser, and fromCode
 * returns APP_SHARE for any code outside 0 to 10. Inserting a constant shifts the codes of every
 * constant after it.
 */
package app.reader.settings;

public enum ContextMenuAction {
    APP_SHARE,          // アプリを共有
    BOOK_INFO,          // 書籍情報
    SEND_TO,
    ADD_SHORTCUT,       // ショートカットを追加
    FILE_CONVERT,       // ファイル変換
    FILE_EDIT,          // ファイル編集
    FILE_SAVE,          // ファイル保存
    FOLDER_PREV,        // 一つ前のフォルダ
    FOLDER_NEXT,        // 一つ後のフォルダ
    REVIEW,
    SYNC_NOW;           // 今すぐ同期

    public int getCode() {
        return ordinal();
    }

    public static ContextMenuAction fromCode(int code) {
        for (ContextMenuAction m : ContextMenuAction.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return ContextMenuAction.APP_SHARE;
    }
}
