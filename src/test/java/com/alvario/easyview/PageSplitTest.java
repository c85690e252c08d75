package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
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

/** C4: a two-page scan (a landscape image) is shown half by half, the page key going to its second half, then to the next image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.LEGACY)
public class PageSplitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
}
