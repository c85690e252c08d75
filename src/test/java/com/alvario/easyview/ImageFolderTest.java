package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * C1: an image handed to the launcher opens in the image viewer. LEGACY looper: the program quits
 * its handlers' looper, the main one, which a device refuses (and the code catches), while the
 * paused looper of the test runner shuts down instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.LEGACY)
public class ImageFolderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File png(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            Robolectric.flushBackgroundThreadScheduler();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    @Test
    public void imageOpensInTheViewer() throws Exception {
        File first = png("a1.png", 40, 30, Color.RED);
        png("a2.png", 20, 50, Color.BLUE);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        open.putExtra(actMain.EXTRA_OPEN_PATH, first.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);

        actViewImage viewer = Robolectric.buildActivity(actViewImage.class, started).setup().get();
        settle();
        com.alvario.easyview.ezview.TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertFalse(viewer.isFinishing());
        assertNotNull(view);
        assertEquals(1, view.getPageMax());
    }
}
