/*
 * Maps page-turn methods to integer codes kept apart from ordinals: NONE is -1 and the rest run 0
 * to 7, so each code equals its ordinal minus one.
 */
package app.viewer.option;

public enum PageTurnMethod {
    NONE(-1),
    
    TOP_BOTTOM(0),
    TOP_BOTTOM_REVERSE(1),
    LEFT_RIGHT(2),
    LEFT_RIGHT_REVERSE(3),
    NEXT_PAGE(4),
    USER_TOUCH(5),        // every code of 5 or more maps here in fromCode
    DRAG_VERT(6),
    DRAG_HORZ(7),
    ;

    private int code;

    private PageTurnMethod(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * fromCode never returns DRAG_VERT or DRAG_HORZ, since codes 6 and 7 return USER_TOUCH before
     * the search; -1 gives NONE and any code below -1 finds no match and gives TOP_BOTTOM.
     */
    public static PageTurnMethod fromCode(int code) {
        if (code >= 5) return USER_TOUCH;
        
        PageTurnMethod[] values = PageTurnMethod.values();
        
        for (PageTurnMethod value : values) {
            if (value.code == code) return value;
        }
        
        return TOP_BOTTOM;
    }

    public static PageTurnMethod parse(String string) {
        // Empty input gives TOP_BOTTOM, not NONE; NONE needs the name or "-1".
        if (string == null || string.isEmpty()) return TOP_BOTTOM;

        for (PageTurnMethod value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        switch (string) {
        case "0": return TOP_BOTTOM;
        case "1": return TOP_BOTTOM_REVERSE;
        case "2": return LEFT_RIGHT;
        case "3": return LEFT_RIGHT_REVERSE;
        case "4": return NEXT_PAGE;
        case "5": return USER_TOUCH;
        case "6": return DRAG_VERT;
        case "7": return DRAG_HORZ;
        case "-1": return NONE;
        default: return TOP_BOTTOM;
        }
    }
}
