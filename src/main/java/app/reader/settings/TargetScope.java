/*
 * Three scopes a setting can target, read back from an ordinal or a stored string, with NONE for
 * anything unmatched.
 */
package app.reader.settings;

public enum TargetScope {
    NONE,
    FILE,
    ALL
    ; // END

    public int getIndex() { return ordinal(); }

    public static TargetScope fromIndex(int index) {
        for (TargetScope scope : values()) {
            if (index == scope.getIndex()) return scope;
        }
        return NONE;
    }

    /**
     * Names match ignoring case first, so "file" gives FILE.
     */
    public static TargetScope fromString(String name) {
        if (name == null || name.isEmpty()) return NONE;
        for (TargetScope scope : values()) {
            if (name.equalsIgnoreCase(scope.name())) return scope;
        }
        // fall back to a numeric string
        int index = -1;
        // Only the exact strings "0", "1" and "2" set an index; other text such as "02" or "-1"
        // leaves -1, and the default returns NONE.
        switch (name) {
        case "0" : index = 0; break; // none
        case "1" : index = 1; break; // file
        case "2" : index = 2; break; // all
        }
        switch (index) {
        case 0 : return NONE;
        case 1 : return FILE;
        case 2 : return ALL;
        default: return NONE;
        }
    }
}
