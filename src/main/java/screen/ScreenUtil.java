/*
 * Width greater than height counts as landscape; a square does not.
 */
package screen;

/** Screen shape tests. */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    public static boolean isLandscape(float width, float height) {
        return width > height;
    }
}
