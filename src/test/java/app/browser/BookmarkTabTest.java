package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.ezview.TEzViewText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import app.reader.settings.MenuTab;

/**
 * A bookmark the text reader stores for the file the file tab opened shows in the bookmarks tab under the file's
 * row; a tap on it, after the reader was left pages later, opens the reader on the bookmark's page.
 */
public class BookmarkTabTest extends BrowserScreen.Case {
    /** The reader the main screen started last, set up, its text laid out. */
    private static ActivityController<actViewText> reader(BrowserScreen screen) throws Exception {
        Intent[] started = {null};
        assertTrue(BrowserScreen.await(() -> (started[0] = Shadows.shadowOf(screen.main).getNextStartedActivity()) != null));
        ActivityController<actViewText> reader = Robolectric.buildActivity(actViewText.class, started[0]).setup();
        TEzViewText view = reader.get().findViewById(R.id.iv_view);
        assertTrue(BrowserScreen.await(() -> view.getCount() > 0 && !view.isLoading()));
        return reader;
    }

    /** The reader's page slider moved to the page. */
    private static void slide(actViewText reader, int page) {
        SeekBar one = reader.findViewById(R.id.seek_bar_1);
        SeekBar slider = one.getVisibility() == View.VISIBLE ? one : reader.findViewById(R.id.seek_bar_2);
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, page, true);
        BrowserScreen.idle();
    }

    @Test
    public void readerBookmarkShowsInTab() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) text.append("line number ").append(i).append('\n');
        Files.write(tmp.newFile("book.txt").toPath(), text.toString().getBytes());
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        // reading aloud does not start with the book (it moves the page as it reads)
        MyApp.settings.setTtsAutoStart(false);
        files.row("book.txt").performClick();
        ActivityController<actViewText> reader = reader(files);
        // The reader has the file open once it recorded it in the history.
        assertTrue(BrowserScreen.await(() -> !MyApp.settings.getHistoryList().getItems().isEmpty()));
        android.app.Dialog guide = BrowserScreen.latestDialog();
        if (guide != null && guide.isShowing()) guide.findViewById(R.id.file_manager_close).performClick();

        // The reader's bookmark button on page 4 asks for the item's title; OK stores it. Reading goes on to page 8.
        slide(reader.get(), 4);
        reader.get().onBookmark_AddClick(null);
        BrowserScreen.idle();
        BrowserScreen.ok(BrowserScreen.latestDialog());
        assertTrue(BrowserScreen.await(() -> !MyApp.settings.getBookmarks().getItems().isEmpty()));
        slide(reader.get(), 8);
        reader.pause().stop().destroy();
        BrowserScreen.idle();

        BrowserScreen bookmarks = new BrowserScreen(files, MenuTab.MENU_TAB_BOOKMARK);
        assertNotNull(bookmarks.row("book.txt"));
        bookmarks.list.getChildAt(1).performClick();
        ActivityController<actViewText> again = reader(files);
        TEzViewText view = again.get().findViewById(R.id.iv_view);
        assertEquals(4, view.getPage());
        // the reader left as the system ends a finished screen, so none of its messages outlives the test
        again.get().finish();
        again.pause().stop().destroy();
        BrowserScreen.idle();
        MyApp.settings.setTtsAutoStart(true);
        MyApp.settings.clearBookmarks(files.main, false);
        MyApp.settings.getHistory().clearItems();
        MyApp.settings.getHistory().saveList(files.main, MyApp.settings.getHistory().getItems());
    }
}
