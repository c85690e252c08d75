package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.actMainFind;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.reader.settings.MenuTab;

/** The find tab's screen lists the files whose name holds the word, and a tapped match opens. */
public class FindScreenTest extends BrowserScreen.Case {
    private final String host = Thread.currentThread().getName();

    @After
    public void restoreThreadName() {
        Thread.currentThread().setName(host);
        // The shared controller outlives the test: the find settings go back to their defaults.
        if (com.alvario.easyview.MyApp.settings == null) return;
        com.alvario.easyview.MyApp.settings.setSearchType(app.files.TitleMode.FILENAME);
        com.alvario.easyview.MyApp.settings.setFindListMode(true);
    }

    /** The find screen, started from the find tab, once its search for word lists just match. */
    private static actMainFind search(BrowserScreen files, String word, String match) throws InterruptedException {
        return search(open(files), word, match);
    }

    /** The find screen the find tab starts. */
    private static actMainFind open(BrowserScreen files) {
        files.main.getTabLayout().getTabAt(MenuTab.MENU_TAB_FIND.getIndex()).select();
        BrowserScreen.idle();
        Intent started = shadowOf(files.main).getNextStartedActivity();
        assertEquals(actMainFind.class.getName(), started.getComponent().getClassName());
        actMainFind find = Robolectric.buildActivity(actMainFind.class, started).setup().get();
        BrowserScreen.idle();
        // The program tells the UI thread by its name, which is "main" on a device.
        Thread.currentThread().setName("main");
        return find;
    }

    /** Types word into the find screen's box and taps search; the list then holds just match. */
    private static actMainFind search(actMainFind find, String word, String match) throws InterruptedException {
        EditText field = ((com.alvario.ezlib.component.TEzEditText) find.findViewById(R.id.find_edit)).getEditText();
        field.setText(word);
        android.view.View button = find.findViewById(R.id.cmdSearch);
        button.performClick();
        RecyclerView list = find.findViewById(R.id.book_recyclerview);
        // The match stays listed once the search is done (the button offers a new search again).
        String done = find.getString(R.string.title_find);
        assertTrue(BrowserScreen.await(() -> {
            BrowserScreen.layout(list);
            return done.equals(String.valueOf(button.getTooltipText())) && list.getChildCount() == 1
                    && BrowserScreen.texts(list.getChildAt(0)).contains("|" + match + "|");
        }));
        return find;
    }

    @Test
    public void searchListsMatchesAndOpensOne() throws Exception {
        tmp.newFile("apple.txt");
        tmp.newFile("pear.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        actMainFind find = search(files, "apple", "apple.txt");

        ((RecyclerView) find.findViewById(R.id.book_recyclerview)).getChildAt(0).performClick();
        BrowserScreen.idle();
        Intent viewer = shadowOf(find).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(com.alvario.easyview.actViewText.class.getName(), viewer.getComponent().getClassName());
    }

    /** A second search lists only its own matches, not the first's too. */
    @Test
    public void secondSearchListsOnlyItsOwnMatches() throws Exception {
        tmp.newFile("apple.txt");
        tmp.newFile("pear.txt");
        search(search(new BrowserScreen(tmp.getRoot()), "apple", "apple.txt"), "pear", "pear.txt");
    }

    /** Whole phrase picked from the match menu: the search takes the words as one piece. */
    @Test
    public void pickedMatchModeIsSearched() throws Exception {
        tmp.newFile("red apple.txt");
        tmp.newFile("apple red.txt");
        actMainFind find = open(new BrowserScreen(tmp.getRoot()));
        find.findViewById(R.id.cmdViewMode).performClick();
        BrowserScreen.idle();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(find.getString(R.string.msg_view_mode1), ((TextView) find.findViewById(R.id.cmdViewMode)).getText().toString());
        search(find, "red apple", "red apple.txt");
    }

    /** The third condition picked in its dialog shows as the condition and lists folders only. */
    @Test
    public void pickedConditionIsShownAndSearched() throws Exception {
        tmp.newFile("plan.txt");
        tmp.newFolder("plans");
        actMainFind find = open(new BrowserScreen(tmp.getRoot()));
        TextView condition = find.findViewById(R.id.cmdSubCondition);
        condition.performClick();
        BrowserScreen.idle();
        android.app.Dialog dialog = BrowserScreen.latestDialog();
        ((android.widget.RadioGroup) dialog.findViewById(R.id.rg_order)).getChildAt(2).performClick();
        BrowserScreen.press(dialog, android.R.string.ok);
        assertEquals("Find: folders only", condition.getText().toString());
        search(find, "plan", "plans");
    }

    /** A tapped folder match closes the find screen and shows the file tab on that folder. */
    @Test
    public void tappedFolderShowsFileTabOnIt() throws Exception {
        assertTrue(new java.io.File(tmp.newFolder("plums"), "in.txt").createNewFile());
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        actMainFind find = search(files, "plums", "plums");

        ((RecyclerView) find.findViewById(R.id.book_recyclerview)).getChildAt(0).performClick();
        BrowserScreen.idle();
        assertTrue(find.isFinishing());
        assertTrue(BrowserScreen.await(() -> files.main.getTabLayout().getSelectedTabPosition() == MenuTab.MENU_TAB_FILE.getIndex()));
        assertTrue(BrowserScreen.await(() -> files.names().equals("in.txt|")));
    }
}
