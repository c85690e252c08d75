/*
 * Lists four kinds of view-configuration change, coded by ordinal. fromCode returns
 * CHANGE_TWO_PAGE_CUR for any code outside 0 to 3.
 */
package app.reader.settings;

public enum ConfigChangeType {
    CHANGE_TWO_PAGE_CUR,
    CHANGE_SPLIT_MODE,
    CHANGE_VIEW_DIRECT,
    CHANGE_PAGE_ORDER;

    public int getCode() {
        return ordinal();
    }

    public static ConfigChangeType fromCode(int code) {
        for (ConfigChangeType m : ConfigChangeType.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return ConfigChangeType.CHANGE_TWO_PAGE_CUR;
    }
}
