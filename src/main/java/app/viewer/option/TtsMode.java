/*
 * Speech control mode, restored from an ordinal or a case-insensitive name, with NONE as the
 * fallback.
 */
package app.viewer.option;

/**
 * TTS 음성
 * NONE : 일반 음성
 * TTS_PREV_NEXT    : 이전/다음
 * TTS_SPEED        : 속도조정 +/-
 */
public enum TtsMode {
    NONE,
    TTS_PREV_NEXT,
    TTS_SPEED,
    ;

    public static TtsMode fromValue(int val) {
        for (TtsMode mode : TtsMode.values()) {
            if (val == mode.getIndex()) {
                return mode;
            }
        }
        return TtsMode.NONE;
    }

    /**
     * There is no numeric-string table here, so "1" yields NONE, not TTS_PREV_NEXT; only
     * fromValue(1) reaches TTS_PREV_NEXT.
     */
    public static TtsMode fromName(String name) {
        if (name == null || name.isEmpty()) return TtsMode.NONE;
        for (TtsMode mode : TtsMode.values()) {
            if (name.equalsIgnoreCase(mode.name())) {
                return mode;
            }
        }
        return TtsMode.NONE;
    }
    public int getIndex () {
        return this.ordinal();
    }
}
