/*
 * Wraps one object in a single-element list through ArrayUtils.asList.
 */
package app.browser;

import java.util.List;

import app.settings2.ArrayUtils;

public abstract class ListUtil {
    public static List listOf(Object result) {
        return ArrayUtils.asList(new Object[]{result});
    }
}
