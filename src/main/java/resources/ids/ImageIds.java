/*
 * Holds one fixed integer id, imageId, as a shared constant.
 */
package resources.ids;

public abstract class ImageIds {
    public static final int imageId = 2131165310;
}
