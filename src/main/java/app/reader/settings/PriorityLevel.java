/*
 * Priority level converted from an ordinal or an exact constant name; out-of-range indexes and
 * unmatched names give NORMAL.
 */
package app.reader.settings;

public enum PriorityLevel {
    NORMAL, // 0
    HIGH, // 1
    LOW, // 2
    ;

    public static PriorityLevel fromIndex(int index) {
        for (PriorityLevel item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NORMAL;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static PriorityLevel fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NORMAL;

        for (PriorityLevel item : values()) {
            // Matching is exact and case-sensitive only; digit strings such as "1" are not
            // recognised and give NORMAL.
            if (keyValue.equals(item.name())) return item;
        }

        return NORMAL;
    }
}
