/*
 * Speed level converted from an ordinal or an exact constant name, falling back to NORMAL for
 * anything unmatched.
 */
package app.reader.settings;

public enum SpeedLevel {
    NORMAL, // 0
    HIGH, // 1
    LOW, // 2
    ;

    public static SpeedLevel fromIndex(int index) {
        for (SpeedLevel item : values()) {
            if (index == item.getIndex()) return item;
        }
        return NORMAL;
    }

    public int getIndex() {
        return this.ordinal();
    }

    public static SpeedLevel fromName(String keyValue) {
        if(keyValue == null || keyValue.isEmpty()) return NORMAL;

        for (SpeedLevel item : values()) {
            // The comparison is case-sensitive, so "high" gives NORMAL rather than HIGH.
            if (keyValue.equals(item.name())) return item;
        }

        return NORMAL;
    }
}
