/*
 * Lists timer intervals; toMinutes turns an ordinal into minutes, so 4 (MIN_60) gives 60, and 0 or
 * any out-of-range value gives 0.
 */
package app.viewer.option;

public enum TimerInterval {
    NONE,
    MIN_10,
    MIN_20,
    MIN_30,
    MIN_60,
    MIN_90,
    HOUR_2,
    ;

    public static int toMinutes(int index) {
        switch (index) {
        case 1: return 10;
        case 2: return 20;
        case 3: return 30;
        case 4: return 60;
        case 5: return 90;
        case 6: return 120;
        default: return 0;
        }
    }
}
