package opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test support, not a test: the catalogue screens a user goes through from the main screen (the
 * list button, the catalogue list, a catalogue's browser and its download icons), and the saved
 * catalogues a test leaves removed afterwards.
 */
final class CatalogScreen {
    private CatalogScreen() { }

    static void pump() throws InterruptedException {
        com.alvario.easyview.MainLooperRestore.idle(() -> shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)));
        Thread.sleep(50);
    }

    /** The main screen's catalogue button: the catalogue list that opens. */
    static Dialog openList(actMain activity) throws InterruptedException {
        activity.findViewById(R.id.main_button_opds).performClick();
        pump();
        return ShadowDialog.getLatestDialog();
    }

    /** The row of the list showing title, waiting for the list to show it; null when it never does. */
    static View row(RecyclerView list, String title) throws InterruptedException {
        for (int k = 0; k < 200; k++) {
            pump();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.item_title);
                if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A tap on the catalogue in the list: its browser opens on its feed. */
    static RecyclerView browse(Dialog list, String title) throws InterruptedException {
        View row = row(list.findViewById(R.id.list_recycler_view), title);
        assertNotNull(title, row);
        row.performClick();
        pump();
        return ShadowDialog.getLatestDialog().findViewById(R.id.recycler_main);
    }

    /** A tap on the book's download icon in the browser: the path of the file handed to the reader. */
    static String download(actMain activity, RecyclerView browser, String title) throws InterruptedException {
        View row = row(browser, title);
        assertNotNull(title, row);
        row.findViewById(R.id.action_icon).performClick();
        Intent open = null;
        for (int i = 0; i < 200 && open == null; i++) { pump(); open = shadowOf(activity).getNextStartedActivity(); }
        assertNotNull(title, open);
        assertEquals(com.alvario.easyview.actViewText.class.getName(), open.getComponent().getClassName());
        return open.getData().getPath();
    }

    /** The saved catalogues are the process's: later tests start with none. */
    static void removeCatalogues(android.content.Context context) {
        for (Object item : MyApp.app.copyPages(context)) MyApp.app.removeFavorite(context, ((DictionaryItem) item).getKey());
    }
}
