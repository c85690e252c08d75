package app.browser;

import static org.junit.Assert.assertNotNull;

import com.alvario.easyview.MyApp;

import org.junit.Test;

import java.io.File;

import app.files.FileRecord;
import app.reader.settings.MenuTab;

/** A7: the bookmarks tab lists the bookmarks a reader stored, under their book. */
public class BookmarkTabTest extends BrowserScreen.Case {
    @Test
    public void bookmarksTabListsStoredBookmarks() throws Exception {
        File a = tmp.newFile("a.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        // What a reader stores when the user bookmarks a page of the open file.
        MyApp.settings.addBookmark(files.main, FileRecord.fromFile(a).toString(), "chapter one", false);
        MyApp.settings.saveBookmarks(files.main, true);

        BrowserScreen bookmarks = new BrowserScreen(files, MenuTab.MENU_TAB_BOOKMARK);
        // The row of the book shows the bookmark's title.
        assertNotNull(bookmarks.row("chapter one"));
    }
}
