package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.GridLayoutManager;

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
        MyApp.app.openMenuTab(app.reader.settings.MenuTab.MENU_TAB_FILE, com.alvario.easyview.recyclerview.ListLayoutType.VERT);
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

    /** The menu bar's list options switch the file tab to a grid of icons and back to the list. */
    @Test
    public void listOptionsSwitchGridAndList() throws Exception {
        tmp.newFile("a.txt");
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        screen.row("a.txt");
        assertFalse(screen.list.getLayoutManager() instanceof GridLayoutManager);

        screen.tapMenuBar(ButtonId.MAIN_LIST_OPTION);
        Dialog options = BrowserScreen.latestDialog();
        options.findViewById(R.id.gridButton).performClick();
        options.findViewById(R.id.closeButton).performClick();
        assertTrue(BrowserScreen.await(() -> screen.list.getLayoutManager() instanceof GridLayoutManager));
        assertNotNull(screen.row("a.txt"));

        screen.tapMenuBar(ButtonId.MAIN_LIST_OPTION);
        options = BrowserScreen.latestDialog();
        options.findViewById(R.id.listButton).performClick();
        options.findViewById(R.id.closeButton).performClick();
        assertTrue(BrowserScreen.await(() -> !(screen.list.getLayoutManager() instanceof GridLayoutManager)));
        assertNotNull(screen.row("a.txt"));
    }
}
