package app.viewer.option;

/**
 * 줄정렬
 */
public enum ArrangeMode {
    NONE,           // 원본
    ARRANGE_LINE,   // 줄정렬
    DELETE_LINE,    // 줄삭제
    ARRANGE_PARAGRAPH,      // 문단별 줄정렬
    ALL,            // 모두 합침
    ;

    /**
     * Looks up by ordinal; out-of-range values give NONE.
     */
    public static ArrangeMode fromValue(int val) {
        for (ArrangeMode mode : ArrangeMode.values()) {
            if (val == mode.getIndex()) return mode;
        }
        return NONE;
    }

    public static ArrangeMode fromName(String name) {
        if (name == null || name.isEmpty()) return NONE;
        for (ArrangeMode mode : ArrangeMode.values()) {
            if (name.equalsIgnoreCase(mode.name())) return mode;
        }
        // The digit strings follow ordinal order, matching getIndex, not getValue.
        switch (name) {
            case "0": return NONE;
            case "1": return ARRANGE_LINE;
            case "2": return DELETE_LINE;
            case "3": return ARRANGE_PARAGRAPH;
            case "4": return ALL;
            default: break;
        }
        return NONE;
    }

    /**
     * This numbering differs from the ordinal. ARRANGE_LINE is index 1 but value 3, DELETE_LINE is
     * index 2 but value 1, and ALL shares 0 with NONE.
     */
    public int getValue() {
        if (this == NONE) return 0;
        else if (this == ARRANGE_LINE) return 3;
        else if (this == ArrangeMode.ARRANGE_PARAGRAPH) return 2;
        else if (this == ArrangeMode.DELETE_LINE) return 1;
        else return 0;
    }

    public int getIndex () {
        return this.ordinal();
    }




    /**
     * How an exported text keeps its lines: 0 every line as it is (NONE), 1 no blank lines
     * (DELETE_LINE, ALL), 2 blank lines counted into paragraph breaks (the arranging modes).
     */
    public int getLineCount() {
        switch (this) {
            case NONE: return 0;
            case DELETE_LINE:
            case ALL: return 1;
            default: return 2;
        }
    }
}
