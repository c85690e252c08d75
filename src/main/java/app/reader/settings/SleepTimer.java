/*
 * Represents a sleep-timer choice, from off up to 120 minutes. It converts by ordinal code or by
 * exact name and reports the duration in minutes. NONE is the fallback and stands for 0 minutes.
 */
package app.reader.settings;

public enum SleepTimer {
    NONE,               // オフ
    MIN_5,              // 5分
    MIN_10,             // 10分
    MIN_20,             // 20分
    MIN_30,             // 30分
    MIN_60,             // 60分
    MIN_120;            // 120分

    public int getCode() {
        return ordinal();
    }

    public String getName() {
        return name();
    }

    public static SleepTimer fromCode(int code) {
        for (SleepTimer m : SleepTimer.values()) {
            if (code == m.getCode()) {
                return m;
            }
        }
        return SleepTimer.NONE;
    }

    /**
     * The switch keys on the ordinal, not the constant, so the duration depends on declaration
     * order. MIN_20 has ordinal 3 and returns 20. A new constant inserted before MIN_120 would
     * shift every later mapping. Any ordinal without a case leaves min at 0.
     */
    public int getMinutes() {
        int min = 0;
        switch (this.ordinal()) {
            case 0:
                min = 0;
                break;
            case 1:
                min = 5;
                break;
            case 2:
                min = 10;
                break;
            case 3:
                min = 20;
                break;
            case 4:
                min = 30;
                break;
            case 5:
                min = 60;
                break;
            case 6:
                min = 120;
                break;
        }
        return min;
    }

    /**
     * Only exact, case-sensitive names such as "MIN_30" are accepted. Digits like "4" are not
     * mapped and give NONE.
     */
    public static SleepTimer parse(String str) {
        if (str == null || str.isEmpty())
            return SleepTimer.NONE;

        for (SleepTimer m : SleepTimer.values()) {
            if (str.equals(m.getName())) {
                return m;
            }
        }
        return SleepTimer.NONE;
    }
}
