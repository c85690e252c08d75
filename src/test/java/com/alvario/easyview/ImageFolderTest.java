package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alvario.easyview.ezview.TEzViewImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.files.FileRecord;
import app.reader.settings.PageType;
import app.viewer.KeyBindings;
import app.viewer.option.ActionCommand;

/**
 * An image handed to the launcher opens in the image viewer and shows its pixels; the page
 * keys go through the images of its folder (PNG, WebP, JPEG, BMP); a bound key rotates; a pinch zooms. PAUSED looper:
 * the LEGACY one loses messages other threads post to the main thread (Glide's finished loads) when
 * they come together; the program quits its handlers' looper, the main one, which a device refuses
 * (and the code catches), while the paused looper shuts down: reopened before it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageFolderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    static File png(File dir, String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs what the main thread (and in LEGACY mode the background scheduler) has queued, several times over. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            reopen();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    /** The PAUSED main looper reopened after the program quit it; in LEGACY mode the background scheduler run instead. */
    private static void reopen() {
        if (ShadowLooper.looperMode() == LooperMode.Mode.LEGACY) Robolectric.flushBackgroundThreadScheduler();
        else MainLooperRestore.reopen();
    }

    /** Settles until done holds (the viewer loads on its own threads, slower on a busy machine), at most 40 s. */
    static boolean await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) settle();
        return done.getAsBoolean();
    }

    /** The image handed to the launcher, open in the viewer, with the first-start guide closed. */
    static actViewImage open(File image) {
        return open(image, null);
    }

    /** As open(image), with the user's settings made in the running app before the viewer starts. */
    static actViewImage open(File image, Runnable settings) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        open.putExtra(actMain.EXTRA_OPEN_PATH, image.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, open).setup().get();
        reopen();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        if (settings != null) settings.run();
        // saved as the settings screens save them: the viewer reads the settings file as it starts
        MyApp.settings.save(main);
        return show(started);
    }

    /** The viewer the intent starts, with the first-start guide closed. */
    static actViewImage show(Intent started) {
        actViewImage viewer = Robolectric.buildActivity(actViewImage.class, started).setup().get();
        settle();
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing()) guide.dismiss();
        settle();
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        if (view != null) await(() -> !view.isWorking() && !view.isLoading() && view.getDrawable() != null);
        return viewer;
    }

    /** The colour the view draws at its centre. */
    static int centre(TEzViewImage view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Whether each channel of the colour is within 2 of the expected one's (JPEG rounds a little). */
    static boolean near(int expected, int colour) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((expected >>> shift & 0xFF) - (colour >>> shift & 0xFF)) > 2) return false;
        }
        return true;
    }

    /** The file the view shows; null while a load has cleared the name. */
    static String shownFile(TEzViewImage view) {
        FileRecord shown = FileRecord.parse(view.getFileName());
        return shown == null ? null : shown.getFirstSegment();
    }

    static void press(actViewImage viewer, int keyCode) {
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** Two fingers down at the centre, spread apart, lifted. */
    static void pinchOut(TEzViewImage view) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
        view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 40));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(event(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, 40 + 20 * i));
        }
        view.dispatchTouchEvent(event(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 140));
        view.dispatchTouchEvent(event(t, t + 140, MotionEvent.ACTION_UP, 1, cx, cy, 0));
        settle();
    }

    private static MotionEvent event(long down, long time, int action, int fingers, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx;
            coords[i].y = cy + (i == 0 ? -half : half);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void folderImagesShowPageRotateAndZoom() throws Exception {
        File first = png(tmp.getRoot(), "a1.png", 20, 90, Color.RED);
        File second = png(tmp.getRoot(), "a2.png", 20, 50, Color.BLUE);
        Bitmap green = Bitmap.createBitmap(20, 50, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        File third = new File(tmp.getRoot(), "a3.webp");
        try (FileOutputStream out = new FileOutputStream(third)) {
            green.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }

        // The user bound a key to "rotate right".
        actViewImage viewer = open(first, () -> {
            List<KeyBindings.KeyBinding> keys = new ArrayList<>();
            KeyBindings.addBindingToList(keys, KeyEvent.KEYCODE_R, ActionCommand.ROTATE_RIGHT, "rotate");
            assertTrue(KeyBindings.saveBindings(PageType.IMAGE, keys));
        });
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertFalse(viewer.isFinishing());
        assertEquals(3, view.getPageMax());
        assertEquals(first.getPath(), shownFile(view));
        assertEquals(Color.RED, centre(view));

        press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        assertTrue(await(() -> second.getPath().equals(shownFile(view)) && centre(view) == Color.BLUE));
        assertEquals(1, view.getPage());

        press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        await(() -> third.getPath().equals(shownFile(view)) && centre(view) == Color.GREEN);
        assertEquals(third.getPath(), shownFile(view));
        assertEquals(Color.GREEN, centre(view));

        press(viewer, KeyEvent.KEYCODE_PAGE_UP);
        press(viewer, KeyEvent.KEYCODE_PAGE_UP);
        await(() -> first.getPath().equals(shownFile(view)) && centre(view) == Color.RED);
        assertEquals(first.getPath(), shownFile(view));
        assertEquals(Color.RED, centre(view));

        // The bound key turns the page a quarter: the tall page lies on its side (AUTO then shows its first half).
        Drawable page = view.getDrawable();
        assertTrue(page.getIntrinsicHeight() > page.getIntrinsicWidth());
        // A rotation asked for while the page still loads is refused (the reopen it needs is): asked again then.
        for (int i = 0; i < 3 && view.getDrawable().getIntrinsicWidth() < view.getDrawable().getIntrinsicHeight(); i++) {
            await(() -> !view.isWorking() && !view.isLoading());
            press(viewer, KeyEvent.KEYCODE_R);
            await(() -> view.getDrawable().getIntrinsicWidth() > view.getDrawable().getIntrinsicHeight());
        }
        page = view.getDrawable();

        assertTrue(page.getIntrinsicWidth() > page.getIntrinsicHeight());
        assertEquals(Color.RED, centre(view));

        float before = view.getCurrentZoom();
        pinchOut(view);
        assertTrue(view.getCurrentZoom() > before);
    }

    /** Opaque pages (JPEG, BMP) show in full colour: an olive that 16-bit decoding would change stays. */
    @Test
    public void jpegAndBmpPagesShowTheirOwnColour() throws Exception {
        int olive = 0xFF476B2D;
        Bitmap fill = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        fill.eraseColor(olive);
        File jpeg = new File(tmp.getRoot(), "p1.JPG");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            fill.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        java.awt.image.BufferedImage pixels = new java.awt.image.BufferedImage(20, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 20 * 40; i++) pixels.setRGB(i % 20, i / 20, olive);
        File bmp = new File(tmp.getRoot(), "p2.bmp");
        assertTrue(javax.imageio.ImageIO.write(pixels, "bmp", bmp));

        actViewImage viewer = open(jpeg);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertEquals(jpeg.getPath(), shownFile(view));
        assertTrue(near(olive, centre(view)));
        press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        assertTrue(await(() -> bmp.getPath().equals(shownFile(view)) && centre(view) == olive));
    }

    /** A key bound to the slideshow starts it; it turns the pages on its own, and the same key stops it. */
    @Test
    public void slideshowTurnsPages() throws Exception {
        File first = png(tmp.getRoot(), "s1.png", 20, 40, Color.RED);
        File second = png(tmp.getRoot(), "s2.png", 20, 40, Color.BLUE);
        File third = png(tmp.getRoot(), "s3.png", 20, 40, Color.GREEN);
        actViewImage viewer = open(first, () -> {
            List<KeyBindings.KeyBinding> keys = new ArrayList<>();
            KeyBindings.addBindingToList(keys, KeyEvent.KEYCODE_S, ActionCommand.AUTO_SCROLL, "slideshow");
            assertTrue(KeyBindings.saveBindings(PageType.IMAGE, keys));
            MyApp.prefs.setAutoScrollTime(2000);
        });
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        await(() -> !view.isWorking() && !view.isLoading());
        int threads = Thread.activeCount();

        press(viewer, KeyEvent.KEYCODE_S);
        assertTrue(viewer.isAutoPlaying());
        assertTrue(await(() -> second.getPath().equals(shownFile(view)) && centre(view) == Color.BLUE));
        assertTrue(await(() -> third.getPath().equals(shownFile(view))));
        assertTrue(Thread.activeCount() < threads + 10);

        press(viewer, KeyEvent.KEYCODE_S);
        assertFalse(viewer.isAutoPlaying());
    }

    /** With the viewer's read-aloud control button setting on, the running slideshow shows no floating button. */
    @Test
    public void slideshowWithTheControlButtonShowsNoFloatingButton() throws Exception {
        File first = png(tmp.getRoot(), "c1.png", 20, 40, Color.RED);
        png(tmp.getRoot(), "c2.png", 20, 40, Color.BLUE);
        actViewImage viewer = open(first, () -> {
            List<KeyBindings.KeyBinding> keys = new ArrayList<>();
            KeyBindings.addBindingToList(keys, KeyEvent.KEYCODE_S, ActionCommand.AUTO_SCROLL, "slideshow");
            assertTrue(KeyBindings.saveBindings(PageType.IMAGE, keys));
            MyApp.prefs.setAutoScrollTime(2000);
            MyApp.prefs.setImageTtsControlButton(true);
        });
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        await(() -> !view.isWorking() && !view.isLoading());

        press(viewer, KeyEvent.KEYCODE_S);
        assertTrue(viewer.isAutoPlaying());
        assertEquals(android.view.View.GONE, viewer.findViewById(R.id.btnCal).getVisibility());
        press(viewer, KeyEvent.KEYCODE_S);
    }

    /** The user's own background colour (USER mode) goes to the viewer's background. */
    @Test
    public void userBackgroundColourGoesBehindThePage() throws Exception {
        File image = png(tmp.getRoot(), "t1.png", 20, 90, Color.RED);
        actViewImage viewer = open(image, () -> {
            MyApp.settings.setBackMode(app.viewer.option.ColorOption.USER);
            MyApp.settings.setImageBackColor("#FF00FF00");
        });
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        // The viewer's background view (behind the page) takes the colour.
        android.view.View back = viewer.findViewById(R.id.act_view_image_find_view_by_id_0542);
        assertTrue(back.getBackground() instanceof android.graphics.drawable.ColorDrawable);
        assertEquals(Color.GREEN, ((android.graphics.drawable.ColorDrawable) back.getBackground()).getColor());
        assertEquals(Color.RED, centre(view));
    }

    /** A viewer that closes on a PDF it cannot read while the first-start guide is open leaves no dialog open: the next viewer's page key turns. */
    @Test
    public void pageKeyTurnsAfterAViewerClosedWithItsGuideOpen() throws Exception {
        File broken = tmp.newFile("broken.pdf");
        Files.write(broken.toPath(), "%PDF-1.4 no pages".getBytes(StandardCharsets.US_ASCII));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        open.putExtra(actMain.EXTRA_OPEN_PATH, broken.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, open).setup().get();
        reopen();
        ShadowLooper.idleMainLooper();
        actViewImage closed = Robolectric.buildActivity(actViewImage.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(await(closed::isFinishing));
        // the guide the viewer showed on opening is closed as it goes
        ShadowDialog.getLatestDialog().findViewById(R.id.file_manager_close).performClick();

        File folder = tmp.newFolder("good");
        File first = png(folder, "b1.png", 20, 40, Color.RED);
        File second = png(folder, "b2.png", 20, 40, Color.BLUE);
        actViewImage viewer = open(first);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        assertTrue(await(() -> second.getPath().equals(shownFile(view))));
    }

    /** The plain AUTO background leaves out the brightest and darkest stretch of the page's edge. */
    @Test
    public void edgeColourLeavesOutTheBrightestStretch() {
        Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        for (int x = 0; x < 24; x++) for (int y = 0; y < 64; y++) bitmap.setPixel(x, y, Color.WHITE);
        app.image.BitmapUtils.ColorInfo info = app.image.BitmapUtils.extractColorsFromBitmap(
                RuntimeEnvironment.getApplication(), bitmap, app.viewer.option.ColorOption.AUTO, false);
        assertEquals(Color.GRAY, info.topColor);
        assertEquals(Color.GRAY, info.bottomColor);
    }
}
