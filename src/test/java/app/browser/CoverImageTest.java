package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alvario.easyview.actCoverImage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import app.files.FileRecord;
import app.reader.settings.MenuId;

/**
 * An image's row shows the image as its thumbnail; the item menu's cover entry opens the cover
 * screen for the file, which stays up without a network; a local image picked there becomes the
 * file's cover, and an image's folder thumbnail shows on the folder's row.
 */
public class CoverImageTest extends BrowserScreen.Case {
    @Test
    public void coverEntryOpensCoverScreen() throws Exception {
        File book = tmp.newFile("book.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        BrowserScreen.choose(files.itemMenu("book.txt"), MenuId.MENU_ID_THUMB_CREATE);
        Intent started = shadowOf(files.main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(actCoverImage.class.getName(), started.getComponent().getClassName());
        assertEquals(book.getPath(), FileRecord.parse(started.getStringExtra("file")).getFirstSegment());

        actCoverImage cover = Robolectric.buildActivity(actCoverImage.class, started).setup().get();
        BrowserScreen.idle();
        assertFalse(cover.isFinishing());
        // A web search engine's tab with no network leaves the screen up.
        cover.findViewById(com.alvario.easyview.R.id.btnEngineBing).performClick();
        BrowserScreen.idle();
        assertFalse(cover.isFinishing());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageRowShowsThumbnail() throws Exception {
        writeRed(tmp.newFile("red.png"));
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        // The row's icon turns into the picture itself (red), in place of the type icon.
        assertTrue(showsRed(files.row("red.png")));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickedImageAndFolderThumbnailShowInList() throws Exception {
        File pics = tmp.newFolder("pics");
        writeRed(new File(pics, "red.png"));
        assertTrue(new File(pics, "book.txt").createNewFile());
        BrowserScreen files = new BrowserScreen(pics);
        BrowserScreen.choose(files.itemMenu("book.txt"), MenuId.MENU_ID_THUMB_CREATE);
        actCoverImage cover = Robolectric.buildActivity(actCoverImage.class, shadowOf(files.main).getNextStartedActivity()).setup().get();
        BrowserScreen.idle();
        // The cover screen's file button: its chooser opens above the start folder; into pics, red.png tapped twice.
        cover.findViewById(com.alvario.easyview.R.id.btnSave).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.app.Dialog chooser = BrowserScreen.latestDialog();
        androidx.recyclerview.widget.RecyclerView list = chooser.findViewById(com.alvario.easyview.R.id.zip_list_view);
        chooserRow(chooser, list, "pics").performClick();
        chooserRow(chooser, list, "red.png").performClick();
        chooserRow(chooser, list, "red.png").performClick();

        // The item menu's folder thumbnail of red.png: the pics row shows it.
        BrowserScreen.choose(files.itemMenu("red.png"), MenuId.MENU_ID_THUMB_CREATE_FOLDER);
        assertTrue(showsRed(new BrowserScreen(pics).row("book.txt")));
        assertTrue(showsRed(new BrowserScreen(tmp.getRoot()).row("pics")));
    }

    private static void writeRed(File file) throws java.io.IOException {
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Whether the row's icon turns red (the picture) within the wait. */
    private static boolean showsRed(android.view.View row) throws InterruptedException {
        android.widget.ImageView icon = row.findViewById(com.alvario.easyview.R.id.iconImage);
        return BrowserScreen.await(() -> {
            if (!(icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return false;
            android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap();
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == android.graphics.Color.RED;
        });
    }

    /** The chooser's row that shows name, once its folder is listed. */
    private static android.view.View chooserRow(android.app.Dialog chooser, androidx.recyclerview.widget.RecyclerView list, String name) throws InterruptedException {
        android.view.View[] found = {null};
        BrowserScreen.await(() -> {
            BrowserScreen.layout(chooser.getWindow().getDecorView());
            for (int i = 0; i < list.getChildCount(); i++) {
                if (BrowserScreen.texts(list.getChildAt(i)).contains("|" + name + "|")) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        if (found[0] == null) throw new AssertionError("no " + name + " in the chooser");
        return found[0];
    }
}
