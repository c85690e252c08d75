/*
 * Lists eight media-key actions. This enum defines no code or parsing helpers of its own.
 */
package app.reader.settings;

public enum MediaKeyAction {
    NONE,            // なし
    PLAY,            // 再生
    PAUSE,
    PREV,
    NEXT,
    VOLUME_UP,
    VOLUME_DOWN,
    PLAY_TOGGLE;     // 再生/停止
}
