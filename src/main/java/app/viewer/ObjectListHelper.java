/*
 * Hands any object to ArrayUtils.asList and returns the resulting List.
 */
package app.viewer;

import java.util.List;

import app.settings2.ArrayUtils;

public abstract class ObjectListHelper {

    public static List toList(Object obj) {
        return ArrayUtils.asList(obj);
    }

}
