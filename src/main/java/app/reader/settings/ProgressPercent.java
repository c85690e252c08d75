/*
 * Represents a progress percentage in steps of ten. PER_n has ordinal n/10, so PER_30 has code 3.
 * The fallback is PER_50 (code 5), not DEFAULT.
 */
package app.reader.settings;

public enum ProgressPercent {
    DEFAULT,
    PER_10,
    PER_20,
    PER_30,
    PER_40,
    PER_50,
    PER_60,
    PER_70,
    PER_80,
    PER_90,
    PER_100;

    public int getCode() {
        return ordinal();
    }

    public static ProgressPercent fromCode(int code) {
        for (ProgressPercent m : ProgressPercent.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return ProgressPercent.PER_50;
    }

    /**
     * Accepts only exact constant names such as "PER_70". Digits and lowercase text give PER_50.
     */
    public static ProgressPercent parse(String str) {
        if (str == null || str.isEmpty())
            return ProgressPercent.PER_50;

        for (ProgressPercent m : ProgressPercent.values()) {
            if (str.equals(m.name())) {
                return m;
            }
        }
        return ProgressPercent.PER_50;
    }
}
