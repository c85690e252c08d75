package app.settings2;

import java.util.Arrays;
import java.util.List;

/** Array helpers of the settings lists. */
public abstract class ArrayUtils {
    /** A fixed-size list backed by the array. */
    public static List asList(Object... values) {
        return Arrays.asList(values);
    }
}
