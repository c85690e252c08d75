/*
 * Holds one fixed integer id, viewId, as a shared constant.
 */
package resources.ids;

public abstract class ViewIds {
    public static final int viewId = 2130968986;
}
