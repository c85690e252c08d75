/*
 * Converts a stored page-turn effect into one of four animations. The code is the ordinal. Unknown
 * input gives NONE, and fromIndex and fromName are aliases of fromCode and parse.
 */
package app.reader.settings;

public enum PageTurnEffect {
    NONE,               // エフェクトなし
    ROTATE,             // 回転
    SLIDE_FADE,         // スライドフェード
    PAGE_CURL;          // ページめくり

    public int getCode() {
        return ordinal();
    }

    public static PageTurnEffect fromCode(int code) {
        for (PageTurnEffect m : PageTurnEffect.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return PageTurnEffect.NONE;
    }

    /**
     * Names match ignoring case, so "page_curl" gives PAGE_CURL. Then digits "0" to "3" are
     * matched in ordinal order, and anything else gives NONE.
     */
    public static PageTurnEffect parse(String str) {
        if (str == null || str.isEmpty())
            return PageTurnEffect.NONE;

        for (PageTurnEffect m : PageTurnEffect.values()) {
            if (str.equalsIgnoreCase(m.name())) {
                return m;
            }
        }
        switch (str) {
            case "0":
                return PageTurnEffect.NONE;
            case "1":
                return PageTurnEffect.ROTATE;
            case "2":
                return PageTurnEffect.SLIDE_FADE;
            case "3":
                return PageTurnEffect.PAGE_CURL;
        }
        return PageTurnEffect.NONE;
    }
    /**
     * Delegates to fromCode, so an index is the same as an ordinal code. An out-of-range index
     * gives NONE.
     */
    public static PageTurnEffect fromIndex(int index) { return fromCode(index); }

    /**
     * Delegates to parse, so names, digits and the NONE fallback behave the same way.
     */
    public static PageTurnEffect fromName(String name) { return parse(name); }
}
