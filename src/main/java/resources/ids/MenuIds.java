/*
 * Holds a one-entry id array; none indexes its only entry.
 */
package resources.ids;

public abstract class MenuIds {
    public static final int[] menuIds = { 2130968995 };

    /**
     * Index into menuIds.
     */
    public static final int none = 0;
}
