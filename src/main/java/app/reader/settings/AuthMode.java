/*
 * Two authentication modes that convert to and from an ordinal index or an exact constant name,
 * with NONE as the fallback for anything unmatched.
 */
package app.reader.settings;

public enum AuthMode {
    NONE,
    INNOKEY,
    ;

    public static AuthMode fromIndex(int index) {
        for (AuthMode item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NONE;
    }

    public int getIndex() {
        return this.ordinal();
    }

    /**
     * Matching is case-sensitive and has no numeric form, so "innokey" or "1" gives NONE.
     */
    public static AuthMode fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NONE;

        for (AuthMode item : values()) {
            if (keyValue.equals(item.name())) return item;
        }

        return NONE;
    }
}
