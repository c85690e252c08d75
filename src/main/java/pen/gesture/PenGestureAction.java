/*
 * Gesture actions identified by ordinal, looked up by id, name or digit string, with NONE as the
 * fallback.
 */
package pen.gesture;

public enum PenGestureAction {
    NONE,
    PAGE_MOVE,
    TTS,
    AUTO_SCROLL,
    PAGE_PREV,
    PAGE_NEXT;

    public static PenGestureAction fromId(int actionId) {
        for (PenGestureAction action : values()) {
            // Linear scan over ordinals; an id outside 0 to 5 returns NONE.
            if (actionId == action.getId()) {
                return action;
            }
        }
        return NONE;
    }

    public static PenGestureAction fromName(String actionName) {
        if (actionName == null || actionName.isEmpty()) {
            return NONE;
        }

        for (PenGestureAction action : values()) {
            // Names match case-insensitively, so "tts" or "Page_Next" resolve before the digit
            // check.
            if (actionName.equalsIgnoreCase(action.name())) {
                return action;
            }
        }

        String normalizedValue = actionName;
        // Digit strings mirror the current ordinals, so "3" gives AUTO_SCROLL; reordering the
        // constants changes getId and fromId but not this switch.
        switch (normalizedValue) {
            case "0":
                return NONE;
            case "1":
                return PAGE_MOVE;
            case "2":
                return TTS;
            case "3":
                return AUTO_SCROLL;
            case "4":
                return PAGE_PREV;
            case "5":
                return PAGE_NEXT;
            default:
                return NONE;
        }
    }

    public int getId() {
        return this.ordinal();
    }
}
