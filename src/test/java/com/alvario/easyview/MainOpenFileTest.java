package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * A file handed to the launcher opens the way a tap does: a text file goes to the text
 * reader, an image to the image viewer, and a file that cannot be read gives the program's own
 * message. LEGACY looper: the viewers quit their handlers' looper, the main one (see ImageFolderTest).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class MainOpenFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private actMain open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, path);
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private void assertOpensIn(String viewer, File file) throws Exception {
        actMain main = open(file.getPath());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(viewer, started.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), started.getData());
        // the viewer starts on its file without asking the main screen to open a file of no name
        Robolectric.buildActivity(Class.forName(viewer).asSubclass(Activity.class), started).setup();
        TextReaderScreen.idle();
        assertFalse(ShadowToast.showedToast(main.getString(R.string.message_file_not_found)));
    }

    @Test
    public void textAndImageGoToTheirViewers() throws Exception {
        File text = tmp.newFile("note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertOpensIn("com.alvario.easyview.actViewText", text);
        File image = tmp.newFile("page.PNG");
        Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        assertOpensIn("com.alvario.easyview.actViewImage", image);
    }

    /** A MOBI, a book the text reader lays out (FileType's document kinds), goes to the text reader, not the image viewer. */
    @Test
    public void mobiGoesToTheTextReader() throws Exception {
        File book = tmp.newFile("novel.mobi");
        Intent started = shadowOf(open(book.getPath())).getNextStartedActivity();
        assertEquals("com.alvario.easyview.actViewText", started.getComponent().getClassName());
    }

    /** A missing path, or a folder named like a text, starts no viewer and gives the program's file-not-found message. */
    @Test
    public void missingFileGivesMessage() throws Exception {
        for (String path : new String[] { new File(tmp.getRoot(), "gone.txt").getPath(), tmp.newFolder("folder.txt").getPath() }) {
            ShadowToast.reset();
            actMain main = open(path);
            TextReaderScreen.idle();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertTrue(ShadowToast.showedToast(main.getString(R.string.message_file_not_found)));
        }
    }
}
