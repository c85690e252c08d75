/*
 * Three TTS actions converted from ordinal indexes; an out-of-range index gives EDIT, not the
 * first constant TTS_PLAY_CUR.
 */
package app.viewer.option;

public enum TtsAction {
    TTS_PLAY_CUR,
    EDIT,
    REPLACE;

    public int index() {
        return ordinal();
    }

    public static TtsAction fromIndex(int index) {
        TtsAction[] values = TtsAction.values();

        for (TtsAction value : values) {
            if (index == value.index()) return value;
        }

        return EDIT;
    }
}
