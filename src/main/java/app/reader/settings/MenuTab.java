package app.reader.settings;

/**
 * The tabs of the main screen, in their order; the index is the tab's position.
 */
public enum MenuTab {
    MENU_TAB_FILE,
    MENU_TAB_FAVOR,
    MENU_TAB_HISTORY,
    MENU_TAB_BOOKMARK,
    MENU_TAB_FIND,
    MENU_TAB_CONFIG;

    public int getIndex() { return ordinal(); }
    public int getId() { return ordinal(); }
    public int getTabId() { return ordinal(); }
    public int getCode() { return ordinal(); }
    public int getValue() { return ordinal(); }
    public int getMode() { return ordinal(); }

    public static MenuTab fromId(int id) { return fromIndex(id); }

    /** An index out of range gives MENU_TAB_FILE. */
    public static MenuTab fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : MENU_TAB_FILE;
    }

    /** Matches a constant's name ignoring case; anything else gives MENU_TAB_FILE. */
    public static MenuTab fromName(String name) {
        if (name != null) {
            for (MenuTab t : values()) if (t.name().equalsIgnoreCase(name.trim())) return t;
        }
        return MENU_TAB_FILE;
    }
}
