/*
 * Three exit choices, converted to and from their ordinal or exact name; any unmatched index or
 * name, null or empty included, yields NONE.
 */
package app.reader.settings;

public enum ExitAction {
    NONE,
    CLOSE_FILE,
    CLOSE_APP
    ; // END

    public int getIndex() { return ordinal(); }

    public String getLabel() { return name(); }

    public static ExitAction fromIndex(int index) {
        for (ExitAction action : values()) {
            if (index == action.getIndex()) return action;
        }
        return NONE;
    }

    /**
     * Matching is case-sensitive, so "close_file" gives NONE, not CLOSE_FILE.
     */
    public static ExitAction fromName(String name) {
        if (name == null || name.isEmpty()) return NONE;
        for (ExitAction action : values()) {
            if (name.equals(action.getLabel())) return action;
        }
        return NONE;
    }

}
