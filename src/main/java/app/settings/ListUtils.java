/*
 * Wraps one value in a one-element array for ArrayUtils.asList.
 */
package app.settings;

import app.settings2.ArrayUtils;

import java.util.List;

public abstract class ListUtils {
    public static List asList(Object values) {
        return ArrayUtils.asList(new Object[]{values});
    }
}
