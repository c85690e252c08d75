/*
 * Three Robolectric tests drive the launcher's file tab and favorites tab through BrowserScreen.
 * Each test makes files in its own temporary folder, opens the launcher on that folder, then taps
 * item menus, dialog buttons and rows, and checks favorite state through the static
 * MyApp.settings. The favorites screen reuses the file screen's launcher and only switches its
 * tab. Because that settings object outlives a test, the last two tests remove their favorite in a
 * finally block.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvario.easyview.MyApp;

import org.junit.Test;

import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;

/** A file marked from the file tab's item menu shows in the favorites tab and is unmarked there. */
public class FavoritesTest extends BrowserScreen.Case {
    @Test
    public void markAndUnmarkFavorite() throws Exception {
        tmp.newFile("a.txt");
        tmp.newFile("b.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());

        // The choice of group opens with the unfiled group chosen.
        BrowserScreen.choose(files.itemMenu("a.txt"), MenuId.MENU_ID_FAVOR_ADD);
        BrowserScreen.ok(BrowserScreen.latestDialog());
        String path = new java.io.File(tmp.getRoot(), "a.txt").getPath();
        assertTrue(MyApp.settings.isFavorite(files.main, path));

        BrowserScreen favorites = new BrowserScreen(files, MenuTab.MENU_TAB_FAVOR);
        assertNotNull(favorites.row("a.txt"));
        // names() lists every bound row, so this also shows that b.txt, which was never marked, is
        // absent.
        assertEquals("a.txt|", favorites.names());

        BrowserScreen.choose(favorites.itemMenu("a.txt"), MenuId.MENU_ID_FAVOR_DEL);
        assertFalse(MyApp.settings.isFavorite(files.main, path));
        // The row may still be listed right after the removal, so the list is polled until it is
        // empty.
        assertTrue(BrowserScreen.await(() -> favorites.names().isEmpty()));
    }

    /** A favorite folder tapped in the favorites tab shows the file tab on that folder. */
    @Test
    public void favoriteFolderOpensInFileTab() throws Exception {
        java.io.File sub = tmp.newFolder("sub");
        assertTrue(new java.io.File(sub, "in.txt").createNewFile());
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        BrowserScreen.choose(files.itemMenu("sub"), MenuId.MENU_ID_FAVOR_ADD);
        BrowserScreen.ok(BrowserScreen.latestDialog());
        BrowserScreen favorites = new BrowserScreen(files, MenuTab.MENU_TAB_FAVOR);
        try {
            favorites.row("sub").performClick();
            // The tap first switches the selected tab and then lists the folder, so each step gets
            // its own wait.
            assertTrue(BrowserScreen.await(() -> files.main.getTabLayout().getSelectedTabPosition() == MenuTab.MENU_TAB_FILE.getIndex()));
            assertTrue(BrowserScreen.await(() -> files.names().equals("in.txt|")));
        } finally {
            // This runs even after a failed assertion, so a later test does not start with this
            // folder still marked.
            MyApp.settings.removeFavorite(files.main, sub.getPath(), false, true);
        }
    }

    /** The selection bar's more menu adds the checked file to the favorites and leaves the file in place. */
    @Test
    public void moreMenuAddsSelectedFileToFavorites() throws Exception {
        java.io.File a = tmp.newFile("a.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        files.select("a.txt");
        files.tap(com.alvario.easyview.R.id.buttonMore);
        android.widget.PopupMenu more = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        String label = files.main.getString(2131820933);
        android.view.MenuItem add = null;
        // The entry is found by its label text rather than by its position in the menu.
        for (int i = 0; i < more.getMenu().size(); i++) {
            if (label.contentEquals(more.getMenu().getItem(i).getTitle())) add = more.getMenu().getItem(i);
        }
        assertNotNull(add);
        org.robolectric.Shadows.shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(add);
        BrowserScreen.idle();
        try {
            // Adding the file to favorites must leave it where it was.
            assertTrue(a.isFile());
            assertTrue(MyApp.settings.isFavorite(files.main, a.getPath()));
        } finally {
            MyApp.settings.removeFavorite(files.main, a.getPath(), true, true);
        }
    }
}
