package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import org.junit.After;
import org.junit.Test;

import app.reader.settings.ButtonId;

/** A3: the file tab's sort/filter dialog (menu bar) turns the order and shows hidden files. */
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
    }

    @Test
    public void sortDialogTurnsOrderAndShowsHidden() throws Exception {
        tmp.newFile("a.txt");
        tmp.newFile("b.txt");
        tmp.newFile(".h.txt");
        tmp.newFolder("sub");
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        screen.row("b.txt");
        String hidden = MyApp.settings.isShowHiddenFiles() ? ".h.txt|" : "";
        assertEquals("sub|" + hidden + "a.txt|b.txt|", screen.names());

        // Folders stay first; the files turn to the other order.
        screen.tapMenuBar(ButtonId.MAIN_FILTER);
        Dialog sort = BrowserScreen.latestDialog();
        sort.findViewById(R.id.btn_confirm).performClick();
        assertTrue(BrowserScreen.await(() -> screen.names().equals("sub|b.txt|a.txt|" + hidden)));

        // The hidden-files box flips whether .h.txt is listed; the other button turns the order back.
        screen.tapMenuBar(ButtonId.MAIN_FILTER);
        sort = BrowserScreen.latestDialog();
        sort.findViewById(R.id.cb_hidden).performClick();
        sort.findViewById(R.id.btn_reset).performClick();
        String flipped = hidden.isEmpty() ? ".h.txt|" : "";
        assertTrue(BrowserScreen.await(() -> screen.names().equals("sub|" + flipped + "a.txt|b.txt|")));
    }
}
