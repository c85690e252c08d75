/*
 * Builds a viewer's context menu by appending named entries to a list the caller owns. Each add
 * method call appends one entry, so the menu's order is the order of the calls. Each entry is also
 * a bitmap filter. Only an entry named "invert" produces a new image, with its colours inverted;
 * every other entry, and a null bitmap, gives null. The five tap-zone entries carry the command
 * their zone runs, and the rest carry none.
 */
package menu;

import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import imaging.BitmapFilter;

import app.viewer.option.ActionCommand;

/**
 * Adds the entries of a viewer's context menu to a list, one named entry each, in the order the
 * caller asks for them. The list also serves as a page image's filter chain: the invert entry
 * inverts the image's colours, the others leave it as it is.
 */
public final class MenuBuilder {

    /** One menu entry: its name and, for the tap-zone entries, the command the zone runs. */
    public static final class Entry implements BitmapFilter {
        /**
         * The key that identifies the entry; apply and toString both read it, and only "invert"
         * changes an image.
         */
        public final String name;
        /**
         * Null for every entry except the five tap-zone ones.
         */
        public final ActionCommand action;

        public Entry(String name, ActionCommand action) {
            this.name = name;
            this.action = action;
        }

        @Override
        public Bitmap apply(Context context, Bitmap bitmap) {
            // Null means no new bitmap: a caller gets one only from the invert entry when it has a
            // bitmap to read.
            if (bitmap == null || !"invert".equals(name)) {
                return null;
            }
            // The copy has the source's size and always uses ARGB_8888, whatever format the source
            // has.
            Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            // Each of red, green and blue becomes 255 minus itself while alpha is kept, so a pixel
            // of red 200, green 30, blue 0 comes out as 55, 225, 255.
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0})));
            new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
            return out;
        }

        @Override
        public String toString() {
            // Tap-zone entries show their command after a colon, e.g. "centerAction:X" for a
            // command named X; the others show the name alone.
            return action == null ? name : name + ":" + action.name();
        }
    }

    private MenuBuilder() {
    }

    @SuppressWarnings("unchecked")
    private static void add(List items, String name, ActionCommand action) {
        // Always appends, so calling the same add method twice puts a duplicate entry in the list.
        items.add(new Entry(name, action));
    }

    public static void addTheme(List items) { add(items, "theme", null); }
    public static void addBrightness(List items) { add(items, "brightness", null); }
    public static void addInvert(List items) { add(items, "invert", null); }
    public static void addColor(List items) { add(items, "color", null); }
    public static void addAutoScroll(List items) { add(items, "autoScroll", null); }
    public static void addSlideShow(List items) { add(items, "slideShow", null); }
    public static void addRefresh(List items) { add(items, "refresh", null); }
    public static void addFont(List items) { add(items, "font", null); }
    public static void addLineSpacing(List items) { add(items, "lineSpacing", null); }
    public static void addInfo(List items) { add(items, "info", null); }
    public static void addBookmark(List items) { add(items, "bookmark", null); }
    public static void addFontSize(List items) { add(items, "fontSize", null); }
    public static void addScaleDown(List items) { add(items, "scaleDown", null); }
    public static void addScaleUp(List items) { add(items, "scaleUp", null); }
    public static void addScaleFit(List items) { add(items, "scaleFit", null); }
    public static void addScreenDown(List items) { add(items, "screenDown", null); }
    public static void addScreenUp(List items) { add(items, "screenUp", null); }
    public static void addFitVertical(List items) { add(items, "fitVertical", null); }
    public static void addFitHorizontal(List items) { add(items, "fitHorizontal", null); }
    public static void addFitBoth(List items) { add(items, "fitBoth", null); }
    public static void addTopAction(List items, ActionCommand action) { add(items, "topAction", action); }
    public static void addBottomAction(List items, ActionCommand action) { add(items, "bottomAction", action); }
    public static void addLeftAction(List items, ActionCommand action) { add(items, "leftAction", action); }
    public static void addRightAction(List items, ActionCommand action) { add(items, "rightAction", action); }
    public static void addCenterAction(List items, ActionCommand action) { add(items, "centerAction", action); }
}
