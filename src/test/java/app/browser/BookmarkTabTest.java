package app.browser;

import static org.junit.Assert.assertNotNull;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.MyApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.files.FileRecord;
import app.reader.settings.MenuTab;

/** A7: the bookmarks tab lists the bookmarks a reader stored, under their book. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @After
    public void clearStartPath() {
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
    }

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
