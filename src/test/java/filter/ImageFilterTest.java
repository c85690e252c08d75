/*
 * Draws a known page, white with a grey block, and checks the filter pipeline against it.
 * Auto-crop trims margins of the corner colour. No crop, and a page of one colour, give null,
 * meaning the bitmap is left as it is. A 90 degree rotation swaps width and height. Each effect
 * added by EffectFilters gives a known pixel inside the block. NATIVE graphics mode makes drawing
 * and getPixel work on real pixels.
 */
package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.image.AutoCrop;
import effect.EffectFilters;
import render.FilterScope;

/** The page pipeline's auto-crop, rotate and colour effects on pages the test draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** 100x80 white page with a grey block at (20,10)-(70,60). */
    private Bitmap page() {
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(100, 100, 100));
        // Right and bottom edges are exclusive, so the block covers x 20 to 69 and y 10 to 59,
        // which is 50 by 50.
        canvas.drawRect(20, 10, 70, 60, paint);
        return bitmap;
    }

    @Test
    public void autoCropCutsMarginsOfTheCornerColour() {
        // The margins of 20 left, 30 right, 10 top and 20 bottom are all cut, leaving the 50 by 50
        // block.
        Bitmap cropped = new ImageFilter(AutoCrop.LEVEL_1, FilterScope.ALL).apply(context, null, page());
        assertEquals(50, cropped.getWidth());
        assertEquals(50, cropped.getHeight());
        assertNull(new ImageFilter(AutoCrop.NONE, FilterScope.ALL).apply(context, page()));
        // A page of one colour has nothing to keep: the bitmap is left as it was.
        Bitmap blank = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(new ImageFilter(AutoCrop.LEVEL_5, FilterScope.ALL).apply(context, blank));

        // A 100 wide, 80 high page comes back 80 wide and 100 high.
        Bitmap turned = new RotateFilter(90).apply(context, page());
        assertEquals(80, turned.getWidth());
        assertEquals(100, turned.getHeight());
    }

    /**
     * Filters run in list order; a null result keeps the previous bitmap. The pixel at (30,30)
     * lies inside the block, which starts as grey 100.
     */
    private int run(List<ImageFilter> ops, Bitmap bitmap) {
        for (ImageFilter op : ops) {
            Bitmap out = op.apply(context, bitmap);
            if (out != null) bitmap = out;
        }
        return bitmap.getPixel(30, 30);
    }

    @Test
    public void colourEffectsFollowTheirSettings() {
        List<ImageFilter> ops = new ArrayList<>();
        EffectFilters.filterBrightness(ops, 0.2f);
        // The expected 151 equals 100 + 0.2 × 255.
        assertEquals(Color.rgb(151, 151, 151), run(ops, page()));

        ops.clear();
        EffectFilters.filterColorContrast(ops, -1f);
        // A contrast of -1 flattens the block to middle grey 128.
        assertEquals(Color.rgb(128, 128, 128), run(ops, page()));

        ops.clear();
        EffectFilters.filterInvert(ops);
        // The expected 155 equals 255 - 100.
        assertEquals(Color.rgb(155, 155, 155), run(ops, page()));

        ops.clear();
        EffectFilters.filterThreshold(ops);
        // The grey of 100 falls to black under the threshold.
        assertEquals(Color.BLACK, run(ops, page()));
    }
}
