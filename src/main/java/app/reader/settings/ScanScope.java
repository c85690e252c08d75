/*
 * Three scan scopes read back from an ordinal or a case-insensitive name, with DEFAULT for
 * anything unmatched.
 */
package app.reader.settings;

public enum ScanScope {
    DEFAULT,
    SUBFOLDER,
    ALL
    ; // END

    public int getIndex() { return ordinal(); }

    public static ScanScope fromIndex(int index) {
        for (ScanScope scope : values()) {
            if (index == scope.getIndex()) return scope;
        }
        return DEFAULT;
    }

    /**
     * There is no digit fallback here, so "1" gives DEFAULT, not SUBFOLDER.
     */
    public static ScanScope fromString(String name) {
        if (name == null || name.isEmpty()) return DEFAULT;
        for (ScanScope scope : values()) {
            if (name.equalsIgnoreCase(scope.name())) return scope;
        }
        return DEFAULT;
    }
}
