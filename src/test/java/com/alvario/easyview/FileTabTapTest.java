package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The file tab lists the start folder, and a tapped .txt row opens the text reader (once). */
@RunWith(RobolectricTestRunner.class)
public class FileTabTapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    /** The main screens a test opened, ended after it, so none of them lists or opens into the next test. */
    private final java.util.List<app.browser.BrowserScreen> screens = new java.util.ArrayList<>();

    private app.browser.BrowserScreen screen(File folder) {
        app.browser.BrowserScreen screen = new app.browser.BrowserScreen(folder);
        screens.add(screen);
        return screen;
    }

    @After
    public void clearStartPath() {
        for (app.browser.BrowserScreen screen : screens) screen.close();
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        MainLooperRestore.idleMainLooper();
    }

    /** The row of the list that shows name, waiting for the folder load. */
    private static View rowOf(RecyclerView list, String name) throws InterruptedException {
        for (int k = 0; k < 100; k++) {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains("|" + name + "|")) return list.getChildAt(i);
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The texts a row shows, each followed by '|'. */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder("|");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void tappedTextRowOpensTextReader() throws Exception {
        File text = tmp.newFile("note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        app.browser.BrowserScreen screen = screen(tmp.getRoot());
        actMain main = screen.main;
        View row = rowOf(screen.list, "note.txt");
        assertNotNull(row);

        row.performClick();
        Intent started = null;
        for (int k = 0; k < 50 && started == null; k++) {
            Thread.sleep(100);
            MainLooperRestore.idleMainLooper();
            started = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(actViewText.class.getName(), started.getComponent().getClassName());
        // The list hands the file on either as the intent's data or as the open-path extra.
        assertTrue(Uri.fromFile(text).equals(started.getData())
                || text.getPath().equals(started.getStringExtra(actMain.EXTRA_OPEN_PATH)));
        // one tap starts one viewer
        MainLooperRestore.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A tapped folder row lists that folder; back there lists its parent folder and keeps the main screen. */
    @Test
    public void backKeyGoesToParentFolder() throws Exception {
        tmp.newFile("top.txt");
        File sub = tmp.newFolder("sub");
        new File(sub, "in.txt").createNewFile();
        app.browser.BrowserScreen screen = screen(tmp.getRoot());
        screen.row("sub").performClick();
        assertNotNull(screen.row("in.txt"));

        screen.main.onBackPressed();
        assertNotNull(screen.row("top.txt"));
        assertNotNull(screen.row("sub"));
        assertTrue(!screen.main.isFinishing());
    }

    /** A tapped image row opens the image viewer once; a tapped row whose file went away gives the program's message. */
    @Test
    public void tappedImageOpensViewerAndGoneFileGivesMessage() throws Exception {
        Files.write(tmp.newFile("page.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        File gone = tmp.newFile("gone.txt");
        app.browser.BrowserScreen screen = screen(tmp.getRoot());
        screen.row("page.png").performClick();
        Intent[] started = {null};
        assertTrue(app.browser.BrowserScreen.await(() -> (started[0] = shadowOf(screen.main).getNextStartedActivity()) != null));
        assertEquals(actViewImage.class.getName(), started[0].getComponent().getClassName());
        app.browser.BrowserScreen.idle();
        assertNull(shadowOf(screen.main).getNextStartedActivity());

        View row = screen.row("gone.txt");
        assertTrue(gone.delete());
        row.performClick();
        String message = screen.main.getString(R.string.message_file_not_found);
        assertTrue(app.browser.BrowserScreen.await(() -> message.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    /**
     * The file tab on a path it cannot list (a file; a folder gone with its parent) gives the list's
     * error once and lists the next folder of its fallback chain (here the default SD path) instead
     * of trying the path again.
     */
    @Test
    public void unlistablePathFallsBackOnce() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "in.txt").createNewFile();
        String error = RuntimeEnvironment.getApplication().getString(R.string.msg_file_list_error);
        try {
            for (File start : new File[] { tmp.newFile("note.txt"), new File(tmp.getRoot(), "gone/sub") }) {
                org.robolectric.shadows.ShadowToast.reset();
                // on a device the folder shown last lies in the internal storage
                app.config.StorageHelper.defaultSdPath = home.getPath();
                app.browser.BrowserScreen screen = screen(start);
                assertNotNull(start.getName(), screen.row("in.txt"));
                assertTrue(app.browser.BrowserScreen.await(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith(error)));
                for (int k = 0; k < 10; k++) {
                    Thread.sleep(100);
                    app.browser.BrowserScreen.idle();
                }
                assertEquals(start.getName(), 1, org.robolectric.shadows.ShadowToast.shownToastCount());
            }
        } finally {
            app.config.StorageHelper.defaultSdPath = "";
        }
    }

    /** The file-info mode stored as its code (0 for HIDE ...) reads back as that mode. */
    @Test
    public void fileInfoModeStoredAsItsCodeReadsBack() {
        for (app.reader.settings.InfoDisplayMode mode : app.reader.settings.InfoDisplayMode.values()) {
            MyApp.settings.getNavigator().putString("App", "File.Icon.Type", String.valueOf(mode.getCode()));
            assertEquals(mode, MyApp.settings.getIconType());
        }
        MyApp.settings.setIconType(app.reader.settings.InfoDisplayMode.ALL);
    }
}
