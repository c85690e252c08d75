/*
 * Checks the file tab's item menu on archives: unpacking a ZIP and a truncated RAR into a picked
 * folder, and packing a folder into a ZIP. Each test opens a BrowserScreen on a temporary root,
 * chooses a menu entry and, when asked, takes the first folder in the folder dialog. It then waits
 * for the output file or the toast, since the work is not done when the menu call returns.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.browser.BrowserScreen;
import app.reader.settings.MenuId;
import archive.ArchiveExtractorTest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

/**
 * The file tab's item menu unpacks an archive into a folder the user picks, and says so; a
 * broken archive gives the program's error message.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveMenuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @After
    public void clearStartPath() {
        // Resets the startup path stored in MyApp.prefs, since the screens opened here work in a
        // temporary folder that JUnit deletes.
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
    }

    @Test
    public void itemMenuUnpacksZipIntoPickedFolder() throws Exception {
        byte[] text = "page one".getBytes(StandardCharsets.UTF_8);
        File zip = new File(tmp.getRoot(), "book.zip");
        try (ZipFile z = new ZipFile(zip)) {
            ZipParameters p = new ZipParameters();
            p.setFileNameInZip("ch1/a.txt");
            z.addStream(new ByteArrayInputStream(text), p);
        }
        // storedRar builds a RAR holding a 300-byte p01.png. The next line drops its last 150
        // bytes, so the archive ends within the page's stored data.
        byte[] whole = ArchiveExtractorTest.storedRar("p01.png", new byte[300]);
        Files.write(new File(tmp.getRoot(), "broken.rar").toPath(), Arrays.copyOf(whole, whole.length - 150));
        // dst is the only subfolder of the temporary root, which is what lets chooseFirstFolder
        // pick it.
        File dst = tmp.newFolder("dst");
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        // Sets the settings' last folder to the temporary root, written with a trailing separator.
        MyApp.settings.lastFolder = tmp.getRoot().getPath() + "/";

        BrowserScreen.choose(screen.itemMenu("book.zip"), MenuId.MENU_ID_FILE_UNZIP_FOLDER);
        BrowserScreen.chooseFirstFolder(BrowserScreen.latestDialog());
        // The ZIP is unpacked into a folder named after the archive without its extension, with
        // its inner path kept: book.zip gives book/ch1/a.txt.
        File out = new File(dst, "book/ch1/a.txt");
        // Polls for the file because unpacking is still going on when the dialog choice returns.
        assertTrue(BrowserScreen.await(out::isFile));
        assertArrayEquals(text, Files.readAllBytes(out.toPath()));
        // The success message is compared by resource id; the same id is checked again after
        // compressing.
        assertEquals(screen.main.getString(2131821777), awaitToast());

        // a RAR cut short in its page gives the program's error message and no page
        ShadowToast.reset();
        BrowserScreen.choose(screen.itemMenu("broken.rar"), MenuId.MENU_ID_FILE_UNZIP_FOLDER);
        BrowserScreen.chooseFirstFolder(BrowserScreen.latestDialog());
        // The truncated RAR gives a different message, and the next line checks that no partial
        // page was written.
        assertEquals(screen.main.getString(2131821705), awaitToast());
        assertFalse(new File(dst, "broken/p01.png").exists());
    }

    /** The item menu of a folder compresses it into a ZIP of its name beside it, holding its files. */
    @Test
    public void itemMenuCompressesFolderToZip() throws Exception {
        File folder = tmp.newFolder("pages");
        byte[] one = "page one".getBytes(StandardCharsets.UTF_8);
        byte[] two = "page two".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "a.txt").toPath(), one);
        new File(folder, "ch2").mkdir();
        // A nested file checks that compressing keeps subfolders.
        Files.write(new File(folder, "ch2/b.txt").toPath(), two);
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        MyApp.settings.lastFolder = tmp.getRoot().getPath() + "/";

        // Compressing asks for no folder: the ZIP is written beside the folder as pages.zip.
        BrowserScreen.choose(screen.itemMenu("pages"), MenuId.MENU_ID_FILE_ZIP);
        assertEquals(screen.main.getString(2131821777), awaitToast());
        File zip = new File(tmp.getRoot(), "pages.zip");
        try (ZipFile z = new ZipFile(zip)) {
            // Entry names start with the folder's own name, so a.txt is stored as pages/a.txt and
            // b.txt as pages/ch2/b.txt.
            assertArrayEquals(one, z.getInputStream(z.getFileHeader("pages/a.txt")).readAllBytes());
            assertArrayEquals(two, z.getInputStream(z.getFileHeader("pages/ch2/b.txt")).readAllBytes());
        }
    }

    /** Messages reach the screen through ToastHelper's own thread, then the main looper. */
    private static String awaitToast() throws InterruptedException {
        // This is the same polling as AdsGateTest.awaitToast, up to 200 rounds of idle and 10 ms,
        // except that an interruption is passed up to the test.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            MainLooperRestore.idleMainLooper();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
