package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;

import com.alvario.easyview.ezview.TEzViewImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import app.viewer.option.ViewLayout;

/** A two-page scan (a landscape image) is shown half by half, the page key going to its second half, then to the next image; two images side by side in the spread layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PageSplitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @Test
    public void landscapeScanShowsHalfByHalf() throws Exception {
        Bitmap scan = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        scan.eraseColor(Color.RED);
        for (int x = 30; x < 60; x++) for (int y = 0; y < 40; y++) scan.setPixel(x, y, Color.BLUE);
        File spread = new File(tmp.getRoot(), "b1.png");
        try (FileOutputStream out = new FileOutputStream(spread)) {
            scan.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File next = ImageFolderTest.png(tmp.getRoot(), "b2.png", 20, 40, Color.GREEN);

        actViewImage viewer = ImageFolderTest.open(spread);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        // Only the first half is shown: the landscape scan gives an upright page.
        assertTrue(view.getDrawable().getIntrinsicHeight() > view.getDrawable().getIntrinsicWidth());
        assertEquals(Color.RED, ImageFolderTest.centre(view));

        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(spread.getPath(), ImageFolderTest.shownFile(view));
        assertEquals(Color.BLUE, ImageFolderTest.centre(view));

        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(next.getPath(), ImageFolderTest.shownFile(view));
        assertEquals(Color.GREEN, ImageFolderTest.centre(view));
    }

    /** With the two-page layout chosen, the first two images of the folder are drawn side by side, the page key turning to the next two. */
    @Test
    public void twoPageLayoutDrawsImagesInPairs() throws Exception {
        File first = ImageFolderTest.png(tmp.getRoot(), "c1.png", 20, 40, Color.RED);
        ImageFolderTest.png(tmp.getRoot(), "c2.png", 20, 40, Color.BLUE);
        ImageFolderTest.png(tmp.getRoot(), "c3.png", 20, 40, Color.GREEN);
        ImageFolderTest.png(tmp.getRoot(), "c4.png", 20, 40, Color.YELLOW);

        actViewImage viewer = ImageFolderTest.open(first, () -> MyApp.settings.setSplitType(ViewLayout.TWO_PAGE));
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        ImageFolderTest.await(() -> pixel(view, 5) == Color.BLUE);
        assertEquals(Color.RED, pixel(view, 3));
        assertEquals(Color.BLUE, pixel(view, 5));
        // The page key turns the whole spread: the next two images.
        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        ImageFolderTest.await(() -> pixel(view, 5) == Color.YELLOW);
        assertEquals(Color.GREEN, pixel(view, 3));
        assertEquals(Color.YELLOW, pixel(view, 5));
    }

    /** The colour the view draws at its middle height, the given eighths of its width from the left (the pages meet at the centre). */
    private static int pixel(TEzViewImage view, int eighths) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() * eighths / 8, view.getHeight() / 2);
    }
}
