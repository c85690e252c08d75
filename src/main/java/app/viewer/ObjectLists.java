/*
 * Passes an object to ArrayUtils.asList and returns the List it builds.
 */
package app.viewer;

import java.util.List;

import app.settings2.ArrayUtils;

public abstract class ObjectLists {

    public static List toList(Object obj) {
        return ArrayUtils.asList(obj);
    }

}
