/*
 * Abstract callback with two hooks: one receives a selected path string, the other a selected
 * ContentType item.
 */
package app.reader.settings;

public abstract class SelectionHandler {
    public abstract void onPathSelected(String path);
    public abstract void onItemSelected(ContentType item);
}
