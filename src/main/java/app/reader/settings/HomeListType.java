/*
 * Chooses between the favourites list and the file list for the home screen. Codes are ordinals 0
 * and 1, and FAVOR_LIST is the fallback everywhere.
 */
package app.reader.settings;

public enum HomeListType {
    FAVOR_LIST,
    FILE_LIST;

    public int getCode() {
        return ordinal();
    }

    public String getName() {
        return name();
    }

    public static HomeListType fromCode(int code) {
        for (HomeListType m : HomeListType.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return HomeListType.FAVOR_LIST;
    }

    /**
     * Only exact, case-sensitive constant names are accepted here. Digit strings such as "1" are
     * not recognised and give FAVOR_LIST.
     */
    public static HomeListType parse(String str) {
        if (str == null || str.isEmpty())
            return HomeListType.FAVOR_LIST;

        for (HomeListType m : HomeListType.values()) {
            if (str.equals(m.getName())) {
                return m;
            }
        }
        return HomeListType.FAVOR_LIST;
    }
}
