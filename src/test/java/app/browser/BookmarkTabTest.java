package app.browser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actViewText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.nio.file.Files;

import app.reader.settings.MenuTab;

/** A7: a bookmark the text reader stores for the file the file tab opened shows in the bookmarks tab. */
public class BookmarkTabTest extends BrowserScreen.Case {
    @Test
    public void readerBookmarkShowsInTab() throws Exception {
        Files.write(tmp.newFile("book.txt").toPath(), "first line of the book\nsecond line".getBytes());
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        files.row("book.txt").performClick();
        Intent[] started = {null};
        assertTrue(BrowserScreen.await(() -> (started[0] = Shadows.shadowOf(files.main).getNextStartedActivity()) != null));
        actViewText reader = Robolectric.buildActivity(actViewText.class, started[0]).setup().get();
        // The reader has the file open once it recorded it in the history.
        assertTrue(BrowserScreen.await(() -> !MyApp.settings.getHistoryList().getItems().isEmpty()));

        // The reader's bookmark button asks for the item's title; OK stores it.
        reader.onBookmark_AddClick(null);
        BrowserScreen.idle();
        BrowserScreen.ok(BrowserScreen.latestDialog());
        assertTrue(BrowserScreen.await(() -> !MyApp.settings.getBookmarks().getItems().isEmpty()));

        BrowserScreen bookmarks = new BrowserScreen(files, MenuTab.MENU_TAB_BOOKMARK);
        assertNotNull(bookmarks.row("book.txt"));
        MyApp.settings.clearBookmarks(files.main, false);
        MyApp.settings.getHistory().clearItems();
        MyApp.settings.getHistory().saveList(files.main, MyApp.settings.getHistory().getItems());
    }
}
