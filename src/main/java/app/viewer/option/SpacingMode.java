/*
 * Sentence spacing setting, restored from an ordinal or from a case-insensitive name or "0" to
 * "2"; other input becomes NONE.
 */
package app.viewer.option;

/**
 * 문장간 여백 사용 모드
 */
public enum SpacingMode {
    NONE,           //   문장간격 없음
    NORMAL,         //   일반 문장간격 적용
    ADD_SPACE,
    ;


    public static SpacingMode fromValue(int val) {
        for (SpacingMode mode : SpacingMode.values()) {
            if (val == mode.getIndex()) return mode;
        }
        return NONE;
    }

    public static SpacingMode fromName(String name) {
        if (name == null || name.isEmpty()) return NONE;
        for (SpacingMode mode : SpacingMode.values()) {
            if (name.equalsIgnoreCase(mode.name())) return mode;
        }
        // The numeric strings equal the ordinals, so "2" and fromValue(2) both give ADD_SPACE.
        switch (name) {
            case "0": return NONE;
            case "1": return NORMAL;
            case "2": return ADD_SPACE;
            default: break;
        }
        return NONE;
    }

    public int getIndex () {
        return this.ordinal();
    }
}
