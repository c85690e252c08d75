/*
 * Shared static record of the last path, page and row, which reset returns to their initial
 * values.
 */
package app.viewer.option;

public abstract class ViewState {
    public static String lastPath = "";
    public static int lastPage = -1;
    public static int lastRow = 0;

    public static void reset() {
        lastPath = "";
        lastPage = -1;
        lastRow = 0;
    }
}
