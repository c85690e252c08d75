package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start as its host runs it: MyApp as the Application, actMain launched. Run alone
 * with -Dstart.file=PATH it opens that file the way a tap does and builds the viewer actMain
 * started; it writes target/start/screen.png and target/start/views.txt of the screen in front once
 * it loaded (the viewer, else the main screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

    @Test
    public void launcherShowsTabs() throws Exception {
        assertSame(MyApp.class, RuntimeEnvironment.getApplication().getClass());
        // a device's internal storage is mounted (Robolectric reports it removed): the file tab starts on it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        String path = System.getProperty("start.file");
        if (path != null && !path.isEmpty()) intent.putExtra(actMain.EXTRA_OPEN_PATH, path);
        ActivityController<actMain> controller = Robolectric.buildActivity(actMain.class, intent).setup();
        ShadowLooper.idleMainLooper();
        actMain main = controller.get();
        assertNotNull(MyApp.controller);
        assertSame(MyApp.controller, MyApp.settings);

        TabLayout tabs = main.getTabLayout();
        assertEquals(6, tabs.getTabCount());
        assertEquals("Files", tabs.getTabAt(0).getText().toString());
        // the viewer actMain started for the file (Robolectric records the start): built with its intent, as the host does
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null) {
            View root = main.getWindow().getDecorView().getRootView();
            settle(root, () -> listed() && (path == null || path.isEmpty()
                    || ShadowToast.showedToast(main.getString(R.string.message_file_not_found))));
            capture(root);
            return;
        }
        Activity viewer = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        View root = viewer.getWindow().getDecorView().getRootView();
        settle(root, () -> loaded(viewer));
        capture(root);
    }

    /** A .txt opened from the launcher shows its first line in the screen's first row, as the host lays it out. */
    @Test
    public void readerShowsFirstLineOnTop() throws Exception {
        File file = File.createTempFile("lines", ".txt");
        file.deleteOnExit();
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            for (int i = 0; i < 60; i++) out.println("line number " + i);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, file.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        MainLooperRestore.idleMainLooper();
        actViewText viewer = Robolectric.buildActivity(actViewText.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View root = viewer.getWindow().getDecorView().getRootView();
        settle(root, () -> loaded(viewer));
        com.alvario.easyview.ezview.TEzViewText view = actViewText.textViewOf(viewer);
        assertEquals("line number 0", view.getPageTextAt(0, false, true).trim());
        // and the screen shows it: the content is not left shifted above the window (by an action bar the first-open guide hides)
        assertTrue(TextReaderScreen.ink(root, new android.graphics.Rect(0, 0, 720, view.getTextHeight())) > 0);
    }

    /** The file tab listed its folder, or the list's error came. */
    private static boolean listed() {
        android.os.Bundle last = app.viewer.FileBrowser.getCache().getLastListData();
        String error = RuntimeEnvironment.getApplication().getString(R.string.msg_file_list_error);
        return last != null && MyApp.app.currentPath.equals(last.getString("file_list_path"))
                || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error);
    }

    /** The viewer shows its file: the reader its laid-out lines, the image viewer its page. */
    private static boolean loaded(Activity viewer) {
        if (viewer instanceof actViewText) {
            com.alvario.easyview.ezview.TEzViewText view = actViewText.textViewOf((actViewText) viewer);
            return view != null && view.getCount() > 0 && !view.isLoading();
        }
        com.alvario.easyview.ezview.TEzViewImage view = viewer instanceof actViewImage ? actViewImage.accessCurrentView((actViewImage) viewer) : null;
        return view == null || !view.isWorking() && !view.isLoading() && view.getDrawable() != null;
    }

    /** Lays the screen out and runs the loopers (the main one reopened after the program quit it) until done holds, at most 30 s. */
    private static void settle(View root, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            layout(root);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            MainLooperRestore.idleMainLooper();
            Thread.sleep(100);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        MainLooperRestore.idleMainLooper();
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Writes the screen's pixels and the texts of its visible views under target/start. */
    static void capture(View root) throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        layout(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"), "UTF-8")) {
            writeTexts(root, out);
            if (ShadowToast.getTextOfLatestToast() != null) out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) writeTexts(group.getChildAt(i), out);
        }
    }
}
