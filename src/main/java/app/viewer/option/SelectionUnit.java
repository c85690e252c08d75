/*
 * Selection granularity setting, converted from an ordinal or from a case-insensitive name or "0"
 * to "2".
 */
package app.viewer.option;

/**
 * String unit (char or word)
 * null|0: CHAR,
 * 1: ENG_WORD,
 * 2: ALL_WORD
 */
public enum SelectionUnit {
    CHAR,
    ENG_WORD,
    ALL_WORD,
    ;

    public static SelectionUnit fromValue(int val) {
        for (SelectionUnit item : SelectionUnit.values()) {
            if (val == item.getIndex()) {
                return item;
            }
        }
        // An unmatched int falls back to ENG_WORD, while fromName falls back to CHAR. So
        // fromValue(5) gives ENG_WORD but fromName("5") gives CHAR.
        return ENG_WORD;
    }

    public static SelectionUnit fromName(String name) {
        if (name == null || name.isEmpty()) return CHAR;
        for (SelectionUnit item : SelectionUnit.values()) {
            if (name.equalsIgnoreCase(item.name())) return item;
        }
        switch (name) {
            case "0": return CHAR;
            case "1": return ENG_WORD;
            case "2": return ALL_WORD;
            default: break;
        }
        return CHAR;
    }

    public int getIndex () {
        return this.ordinal();
    }
}
