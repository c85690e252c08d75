/*
 * Lists page layout modes, converts them from ordinal indexes and stored strings, and groups the
 * webtoon layouts by name prefix.
 */
package app.viewer.option;

public enum ViewLayout {
    NONE,

    AUTO,
    SPLIT,
    FIT_WIDTH,
    FIT_HEIGHT,
    TWO_PAGE,
    AUTO_ROTATE_LEFT,
    AUTO_ROTATE_RIGHT,
    AUTO_TWO_PAGE,
    WEBTOON,

    WEBTOON_AUTO,
    WEBTOON_SPLIT,
    WEBTOON_HORZ,
    WEBTOON_HORZ_FIT,
    SPLIT_VERT,
    SPLIT_SCROLL,
    ;

    public int index() {
        return ordinal();
    }

    public static ViewLayout fromIndex(int index) {
        ViewLayout[] values = ViewLayout.values();

        for (ViewLayout value : values) {
            if (index == value.index()) return value;
        }

        return NONE;
    }
    
    public static ViewLayout parse(String string) {
        // Empty input gives AUTO while a bad index gives NONE; no digit codes are parsed, and
        // unmatched names go to the underscore spellings below or else AUTO.
        if (string == null || string.isEmpty()) return AUTO;

        for (ViewLayout value : values()) {
            if (string.equalsIgnoreCase(value.name())) return value;
        }

        switch (string) {
        case "WEB_TOON_AUTO": return WEBTOON_AUTO;
        case "WEB_TOON_SPLIT": return WEBTOON_SPLIT;
        case "WEB_TOON": return WEBTOON;
        default: return AUTO;
        }
    }

    /**
     * True for WEBTOON and each constant whose name starts with it, such as WEBTOON_HORZ_FIT.
     */
    public boolean isWebtoon() {
        return name().startsWith(WEBTOON.name());
    }
}
