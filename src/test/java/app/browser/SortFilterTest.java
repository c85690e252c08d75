package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import org.junit.After;
import org.junit.Test;

import app.reader.settings.ButtonId;

/** The file tab's sort/filter dialog (menu bar) turns the order, shows hidden files and sorts by size and by date. */
public class SortFilterTest extends BrowserScreen.Case {
    private boolean hiddenBefore;

    @org.junit.Before
    public void keep() {
        hiddenBefore = MyApp.settings.isShowHiddenFiles();
    }

    @After
    public void restore() {
        MyApp.settings.setFileSortReverse(false);
        MyApp.settings.setShowHiddenFiles(hiddenBefore);
        MyApp.settings.setFileSortType(app.files.SortOrder.NAME);
        MyApp.settings.setFolderSort(app.files.ItemType.FILE);
    }

    @Test
    public void sortDialogTurnsOrderAndShowsHidden() throws Exception {
        // name order a, b, c; size order (.h) b, c, a; date order (.h) c, a, b
        long now = System.currentTimeMillis();
        String[][] files = {{"a.txt", "aaa", "2"}, {"b.txt", "b", "1"}, {"c.txt", "cc", "3"}, {".h.txt", "", "4"}};
        for (String[] f : files) {
            java.io.File file = tmp.newFile(f[0]);
            java.nio.file.Files.write(file.toPath(), f[1].getBytes());
            assertTrue(file.setLastModified(now - Integer.parseInt(f[2]) * 100_000L));
        }
        tmp.newFolder("sub");
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        screen.row("b.txt");
        String hidden = MyApp.settings.isShowHiddenFiles() ? ".h.txt|" : "";
        assertEquals("sub|" + hidden + "a.txt|b.txt|c.txt|", screen.names());

        // Folders stay first; the files turn to the other order.
        screen.tapMenuBar(ButtonId.MAIN_FILTER);
        Dialog sort = BrowserScreen.latestDialog();
        sort.findViewById(R.id.btn_confirm).performClick();
        assertTrue(BrowserScreen.await(() -> screen.names().equals("sub|c.txt|b.txt|a.txt|" + hidden)));

        // The hidden-files box flips whether .h.txt is listed; the other button turns the order back.
        screen.tapMenuBar(ButtonId.MAIN_FILTER);
        sort = BrowserScreen.latestDialog();
        sort.findViewById(R.id.cb_hidden).performClick();
        sort.findViewById(R.id.btn_reset).performClick();
        String flipped = hidden.isEmpty() ? ".h.txt|" : "";
        assertTrue(BrowserScreen.await(() -> screen.names().equals("sub|" + flipped + "a.txt|b.txt|c.txt|")));

        // The Size choice sorts the files by size (the empty .h.txt first).
        screen.tapMenuBar(ButtonId.MAIN_FILTER);
        sort = BrowserScreen.latestDialog();
        sort.findViewById(R.id.sort_mode_option_4).performClick();
        sort.findViewById(R.id.btn_reset).performClick();
        assertTrue(BrowserScreen.await(() -> screen.names().equals("sub|" + flipped + "b.txt|c.txt|a.txt|")));

        // The order picker's Date sorts them by date, oldest first.
        screen.tapMenuBar(ButtonId.MAIN_FILTER);
        sort = BrowserScreen.latestDialog();
        sort.findViewById(R.id.file_types_field).performClick();
        BrowserScreen.idle();
        ((androidx.appcompat.app.AlertDialog) BrowserScreen.latestDialog()).getListView().performItemClick(null, 3, 3);
        BrowserScreen.idle();
        sort.findViewById(R.id.btn_reset).performClick();
        assertTrue(BrowserScreen.await(() -> screen.names().equals("sub|" + flipped + "c.txt|a.txt|b.txt|")));
    }
}
