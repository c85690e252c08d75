package app.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;

import androidx.recyclerview.widget.GridLayoutManager;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ListLayoutType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.reader.settings.ButtonId;
import app.reader.settings.MenuTab;
import app.reader.settings.TextSize;

/**
 * The file tab's view mode and icon size. A class of its own: run before SortFilterTest in one JVM,
 * what the pinch leaves behind lost that test's dialog dismissals (the main screen itself still works).
 */
public class ViewModeTest extends BrowserScreen.Case {
    private ListLayoutType layoutBefore;
    private TextSize iconSizeBefore;

    @Before
    public void keep() {
        layoutBefore = MyApp.settings.getRecyclerViewForTab(MenuTab.MENU_TAB_FILE);
        iconSizeBefore = MyApp.settings.loadTabState(MenuTab.MENU_TAB_FILE);
    }

    @After
    public void restore() {
        MyApp.settings.openMenuTab(MenuTab.MENU_TAB_FILE, layoutBefore);
        MyApp.settings.saveTabState(MenuTab.MENU_TAB_FILE, iconSizeBefore);
    }

    /** The menu bar's list options switch the file tab to a grid and back; spreading two fingers on the list enlarges its rows. */
    @Test
    public void listOptionsSwitchGridAndPinchSizesIcons() throws Exception {
        MyApp.settings.saveTabState(MenuTab.MENU_TAB_FILE, TextSize.NORMAL);
        tmp.newFile("a.txt");
        BrowserScreen screen = new BrowserScreen(tmp.getRoot());
        screen.row("a.txt");
        assertFalse(screen.list.getLayoutManager() instanceof GridLayoutManager);
        chooseLayout(screen, R.id.gridButton);
        assertTrue(BrowserScreen.await(() -> screen.list.getLayoutManager() instanceof GridLayoutManager));
        assertNotNull(screen.row("a.txt"));
        chooseLayout(screen, R.id.listButton);
        assertTrue(BrowserScreen.await(() -> !(screen.list.getLayoutManager() instanceof GridLayoutManager)));

        int normalRow = screen.list.getAdapter().getItemViewType(0);
        long down = android.os.SystemClock.uptimeMillis(), now = down;
        // two fingers 400 px apart, then 800 px apart, then lifted: {action, fingers, half the distance}
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 1, 200}, {MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, 200},
                {MotionEvent.ACTION_MOVE, 2, 200}, {MotionEvent.ACTION_MOVE, 2, 400},
                {MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, 400}, {MotionEvent.ACTION_UP, 1, 400}}) {
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[step[1]];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[step[1]];
            for (int p = 0; p < step[1]; p++) {
                ids[p] = new MotionEvent.PointerProperties();
                ids[p].id = p;
                at[p] = new MotionEvent.PointerCoords();
                at[p].x = 360;
                at[p].y = 500 + (p == 0 ? -step[2] : step[2]);
            }
            screen.list.dispatchTouchEvent(MotionEvent.obtain(down, now += 20, step[0], step[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(BrowserScreen.await(() -> screen.list.getAdapter().getItemViewType(0) != normalRow));
        assertNotNull(screen.row("a.txt"));
    }

    private static void chooseLayout(BrowserScreen screen, int button) {
        screen.tapMenuBar(ButtonId.MAIN_LIST_OPTION);
        Dialog options = BrowserScreen.latestDialog();
        options.findViewById(button).performClick();
        options.findViewById(R.id.closeButton).performClick();
    }
}
