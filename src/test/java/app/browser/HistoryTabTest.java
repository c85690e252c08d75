package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actViewText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.files.FileRecord;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;

/** The history tab lists the files opened, newest first; its sort menu sorts by name; its delete's OK deletes the entry, its No clears the history. */
public class HistoryTabTest extends BrowserScreen.Case {
    @Test
    public void historyListsSortsAndClears() throws Exception {
        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        // What a viewer records when it opens a file (FindPanel's open does the same).
        MyApp.settings.addHistory(files.main, FileRecord.fromFile(a));
        Thread.sleep(20);
        MyApp.settings.addHistory(files.main, FileRecord.fromFile(b));

        BrowserScreen history = new BrowserScreen(files, MenuTab.MENU_TAB_HISTORY);
        history.row("a.txt");
        assertEquals("b.txt|a.txt|", history.names());

        history.page.findViewById(R.id.btn_favorite_read_now).findViewById(R.id.option_sort_button).performClick();
        BrowserScreen.idle();
        AlertDialog sort = (AlertDialog) BrowserScreen.latestDialog();
        sort.getListView().performItemClick(null, 1, 1);
        BrowserScreen.idle();
        assertTrue(BrowserScreen.await(() -> history.names().equals("a.txt|b.txt|")));

        // The history dialog's OK deletes the entry (the list drops its row on the thread named "main", as on a device).
        BrowserScreen.choose(history.itemMenu("a.txt"), MenuId.MENU_ID_HISTORY_DEL);
        String thread = Thread.currentThread().getName();
        Thread.currentThread().setName("main");
        BrowserScreen.ok(BrowserScreen.latestDialog());
        Thread.currentThread().setName(thread);
        assertTrue(BrowserScreen.await(() -> history.names().equals("b.txt|")));
        assertEquals(1, MyApp.settings.getHistoryList().getItems().size());

        BrowserScreen.choose(history.itemMenu("b.txt"), MenuId.MENU_ID_HISTORY_DEL);
        // The history dialog's No (onDeclined) clears the whole history.
        BrowserScreen.press(BrowserScreen.latestDialog(), R.string.caption_no);
        assertTrue(MyApp.settings.getHistoryList().getItems().isEmpty());
        assertTrue(BrowserScreen.await(() -> history.names().isEmpty()));
    }

    /**
     * With read-aloud starting as it comes (auto start on), three texts opened in turn from the file
     * tab and each left with Back are listed newest first; OK in an entry's delete dialog deletes it
     * and Clear (the dialog's No) empties the history, both for good (the launcher started again
     * lists the same).
     */
    @Test
    public void readAloudHistoryListsLastOpenedFirst() throws Exception {
        String[] names = {"zeta.txt", "alpha.txt", "mid.txt"};
        for (String name : names) Files.write(tmp.newFile(name).toPath(), ("The text of " + name + ".").getBytes());
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        for (String name : names) {
            files.row(name).performClick();
            Intent[] started = {null};
            assertTrue(BrowserScreen.await(() -> (started[0] = shadowOf(files.main).getNextStartedActivity()) != null));
            ActivityController<actViewText> reader = Robolectric.buildActivity(actViewText.class, started[0]).setup();
            assertTrue(BrowserScreen.await(() -> String.valueOf(MyApp.settings.getHistoryList().getItems()).contains(name)));
            reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            BrowserScreen.idle();
            assertTrue(reader.get().isFinishing());
            reader.pause().stop().destroy();
            // a moment passes before the next tap
            MainLooperRestore.idle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
        }
        BrowserScreen history = new BrowserScreen(files, MenuTab.MENU_TAB_HISTORY);
        assertTrue(BrowserScreen.await(() -> history.names().equals("mid.txt|alpha.txt|zeta.txt|")));

        String thread = Thread.currentThread().getName();
        BrowserScreen.choose(history.itemMenu("mid.txt"), MenuId.MENU_ID_HISTORY_DEL);
        Thread.currentThread().setName("main");
        BrowserScreen.ok(BrowserScreen.latestDialog());
        Thread.currentThread().setName(thread);
        assertTrue(BrowserScreen.await(() -> history.names().equals("alpha.txt|zeta.txt|")));
        BrowserScreen again = new BrowserScreen(new BrowserScreen(tmp.getRoot()), MenuTab.MENU_TAB_HISTORY);
        assertTrue(BrowserScreen.await(() -> again.names().equals("alpha.txt|zeta.txt|")));

        BrowserScreen.choose(again.itemMenu("alpha.txt"), MenuId.MENU_ID_HISTORY_DEL);
        BrowserScreen.press(BrowserScreen.latestDialog(), R.string.caption_no);
        assertTrue(BrowserScreen.await(() -> again.names().isEmpty()));
        BrowserScreen last = new BrowserScreen(new BrowserScreen(tmp.getRoot()), MenuTab.MENU_TAB_HISTORY);
        assertTrue(BrowserScreen.await(() -> last.names().isEmpty()));
    }

    /** The history menu's go-to-folder shows the file tab on the file's folder. */
    @Test
    public void goToFolderShowsFileTabOnFolder() throws Exception {
        File in = new File(tmp.newFolder("sub"), "in.txt");
        assertTrue(in.createNewFile());
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        MyApp.settings.addHistory(files.main, FileRecord.fromFile(in));
        BrowserScreen history = new BrowserScreen(files, MenuTab.MENU_TAB_HISTORY);
        BrowserScreen.choose(history.itemMenu("in.txt"), MenuId.MENU_ID_GOTO_FOLDER);
        assertTrue(BrowserScreen.await(() -> files.main.getTabLayout().getSelectedTabPosition() == MenuTab.MENU_TAB_FILE.getIndex()));
        assertTrue(BrowserScreen.await(() -> files.names().equals("in.txt|")));
        MyApp.settings.getHistory().clearItems();
        MyApp.settings.getHistory().saveList(files.main, MyApp.settings.getHistory().getItems());
    }
}
