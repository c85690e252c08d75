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

/** A9: an image's row shows the image as its thumbnail; the item menu's cover entry opens the cover screen for the file, which stays up without a network. */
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
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp.newFile("red.png"))) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        android.widget.ImageView icon = files.row("red.png").findViewById(com.alvario.easyview.R.id.iconImage);
        // The row's icon turns into the picture itself (red), in place of the type icon.
        assertTrue(BrowserScreen.await(() -> {
            if (!(icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return false;
            android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap();
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == android.graphics.Color.RED;
        }));
    }
}
