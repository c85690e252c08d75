package app.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import app.reader.settings.MenuId;

/**
 * Test support, not a test: the launcher started on a folder, with the file tab's list and the
 * taps a user makes on it (a row, its menu area, a popup entry, a dialog button).
 */
public class BrowserScreen {
    public final actMain main;
    /** The launcher's lifecycle (null for a screen of another tab of it): {@link #close()} ends it. */
    private final org.robolectric.android.controller.ActivityController<actMain> launcher;
    public final View page;
    public final RecyclerView list;
    public final RecyclerView pages;

    /** The screen showing the page of the tab (file, favorites, history, bookmarks). */
    public BrowserScreen(BrowserScreen screen, app.reader.settings.MenuTab tab) {
        main = screen.main;
        launcher = null;
        pages = screen.pages;
        main.getTabLayout().getTabAt(tab.getIndex()).select();
        idle();
        layout(pages);
        page = pages.getLayoutManager().findViewByPosition(tab.getIndex());
        list = page.findViewById(R.id.file_browser_base_find_view_by_id_05af);
    }

    public BrowserScreen(File folder) {
        // the start folder as the storage settings' picker sets it: stored, and the settings file saved
        // (an app started again has no controller until its screen starts: it reads the file saved before)
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), folder.getPath());
        if (MyApp.controller != null) MyApp.prefs.save(RuntimeEnvironment.getApplication());
        launcher = Robolectric.buildActivity(actMain.class).setup();
        main = launcher.get();
        idle();
        pages = (RecyclerView) ((ViewPager2) main.findViewById(R.id.main_pager)).getChildAt(0);
        layout(pages);
        page = pages.getLayoutManager().findViewByPosition(0);
        list = page.findViewById(R.id.file_browser_base_find_view_by_id_05af);
    }

    /** The launcher ended as the system ends a finished screen: finishing, paused, stopped and destroyed. */
    public void close() {
        if (launcher == null) return;
        main.finish();
        com.alvario.easyview.MainLooperRestore.reopen();
        launcher.pause().stop().destroy();
        idle();
    }

    public static void layout(View view) {
        layoutNow(view);
        idle();
    }

    /**
     * Lays the view out at 720 x 1280 after what the looper holds ran, so the window's own layout
     * pass (its small default screen, where the page's header lines can leave the list no height)
     * does not follow it.
     */
    static void layoutNow(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** Lays the list out 6000 high, as if scrolled through: every row of a test folder is bound. */
    static void layoutTall(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 6000);
    }

        /** How many 100 ms steps a wait takes at most: 20 s, for a loaded machine. */
    static final int WAITS = 200;

    /** Waits up to 20 s, idling the main looper, until the condition holds. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int k = 0; k < WAITS; k++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** The row that shows name, waiting for the folder (re)load; null when it never shows. */
    public View row(String name) throws InterruptedException {
        for (int k = 0; k < WAITS; k++) {
            idle();
            layoutTall(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains("|" + name + "|")) return list.getChildAt(i);
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Waits for a row that shows both name and text; false when none shows within 20 s. */
    public boolean rowShows(String name, String text) throws InterruptedException {
        for (int k = 0; k < WAITS; k++) {
            idle();
            layoutTall(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                String shown = texts(list.getChildAt(i));
                if (shown.contains("|" + name + "|") && shown.contains(text)) return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The names the list shows now, in order, each followed by '|'. */
    public String names() {
        layoutTall(list);
        idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameText);
            sb.append(name.getText()).append('|');
        }
        return sb.toString();
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder("|");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Taps the row's menu area and returns the item menu it opens. */
    public PopupMenu itemMenu(String name) throws InterruptedException {
        row(name).findViewById(R.id.moreArea).performClick();
        idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Chooses the entry of the popup the way a tap on it does. */
    public static void choose(PopupMenu menu, MenuId id) {
        MenuItem item = menu.getMenu().findItem(id.getId());
        if (item == null || !item.isVisible()) throw new AssertionError("no entry " + id);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the OK button of an alert dialog (the button a user sees as OK). */
    public static void ok(Dialog dialog) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the shown button of an alert dialog whose label is the string labelRes, whichever slot holds it. */
    public static void press(Dialog dialog, int labelRes) {
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) dialog;
        String label = alert.getContext().getString(labelRes);
        for (int which : new int[]{android.content.DialogInterface.BUTTON_POSITIVE,
                android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL}) {
            android.widget.Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The item of the list's first row: another one once the tab has listed its folder again. */
    public Object firstRow() {
        java.util.List<?> items = ((tree.TreeAdapter) list.getAdapter()).getItems();
        return items.isEmpty() ? null : items.get(0);
    }

    /** Long-presses the row, which turns on the selection bar. */
    public void select(String name) throws InterruptedException {
        row(name).performLongClick();
        idle();
        row(name).findViewById(R.id.checkBox).performClick();
        idle();
    }

    /** Taps a view of the page by its id. */
    public void tap(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** In the folder chooser that is showing: taps the first folder it lists, then OK. */
    public static void chooseFirstFolder(Dialog chooser) throws InterruptedException {
        RecyclerView folders = chooser.findViewById(R.id.output_list_view);
        for (int k = 0; k < WAITS && folders.getChildCount() == 0; k++) {
            Thread.sleep(100);
            layout(chooser.getWindow().getDecorView());
        }
        folders.getChildAt(0).performClick();
        await(() -> folders.getAdapter().getItemCount() == 0 || folders.getChildCount() == 0);
        ok(chooser);
    }

    /** The first text field in the view tree. */
    public static android.widget.EditText firstEditText(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a button of the main menu bar (the file tab's header row of icon cells). */
    public void tapMenuBar(app.reader.settings.ButtonId button) {
        View header = page.findViewById(R.id.item_view).findViewById(R.id.btn_sort_name);
        RecyclerView bar = header.findViewById(R.id.second_list);
        layout(header);
        com.alvario.easyview.recyclerview.HorizontalListView.ItemAdapter cells =
                (com.alvario.easyview.recyclerview.HorizontalListView.ItemAdapter) bar.getAdapter();
        for (int i = 0; i < bar.getChildCount(); i++) {
            int position = bar.getChildAdapterPosition(bar.getChildAt(i));
            if (((com.alvario.easyview.recyclerview.CellInfo) cells.getItem(position)).getType() == button) {
                bar.getChildAt(i).findViewById(R.id.cell_icon).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + button + " in the menu bar");
    }

    /** Runs what the main looper holds (in PAUSED mode after reopening it, see MainLooperRestore). */
    public static void idle() {
        if (ShadowLooper.looperMode() == org.robolectric.annotation.LooperMode.Mode.PAUSED) {
            com.alvario.easyview.MainLooperRestore.idleMainLooper();
        } else {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    /**
     * What every browser test shares: its own folder, the main looper reopened after it, no start path
     * left behind, and no file task of its own still running (a late one reloads its file tab, whose
     * folder then becomes the next test's).
     */
    @RunWith(RobolectricTestRunner.class)
    public abstract static class Case {
        @Rule
        public TemporaryFolder tmp = new TemporaryFolder();
        @Rule
        public com.alvario.easyview.MainLooperRestore looper = new com.alvario.easyview.MainLooperRestore();

        @After
        public void clearStartPath() throws InterruptedException {
            java.util.Set<String> tasks = java.util.Set.of("copyFiles", "createFile", "createFolder", "deleteFiles", "loadPath", "moveFiles", "rename");
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> tasks.contains(t.getName())));
            MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
        }
    }
}
