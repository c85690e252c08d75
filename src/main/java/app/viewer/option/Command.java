/*
 * Enumerates viewer commands, from opening files and moving pages to redraws, auto-scroll and
 * image display, with conversion only from ordinal indexes.
 */
package app.viewer.option;

public enum Command {
    NONE,

    CMD_FILE_OPEN,

    CMD_SET_PAGE,
    CMD_SET_PAGE_TIFF,
    CMD_PAGE_PREV,
    CMD_PAGE_NEXT,
    CMD_SET_ROW,

    CMD_REDRAW,
    CMD_REDRAW_OPEN,
    CMD_REDRAW_IMAGE,
    CMD_REDRAW_THREAD,
    CMD_REDRAW_THREAD_CALC_POS,
    CMD_REDRAW_CACHE_CLEAR,
    CMD_DRAW_AND_SHOW_PAGE_INFO,

    CMD_AUTO_SCROLL_START,
    CMD_AUTO_SCROLL_STOP,
    CMD_AUTO_SCROLL_PAGE,
    CMD_AUTO_SCROLL_LINE,
    CMD_AUTO_SCROLL_PIXEL,
    CMD_AUTO_SCROLL_BLIND,

    CMD_SHOW_IMAGE,
    CMD_SHOW_IMAGE_OK,
    CMD_SHOW_IMAGE_TOON,

    CMD_FILE_SEED_UPDATE,
    ;

    public int index() {
        return ordinal();
    }
    
    /**
     * Indexes equal declaration order, so inserting a constant shifts every later index;
     * out-of-range indexes give NONE.
     */
    public static Command fromIndex(int index) {
        Command[] values = Command.values();

        for (Command value : values) {
            if (index == value.index()) return value;
        }

        return NONE;
    }
}
