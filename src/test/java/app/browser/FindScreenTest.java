package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.actMainFind;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.reader.settings.MenuTab;

/** A8: the find tab's screen lists the files whose name holds the word, and a tapped match opens. */
public class FindScreenTest extends BrowserScreen.Case {
    @Test
    public void searchListsMatchesAndOpensOne() throws Exception {
        tmp.newFile("apple.txt");
        tmp.newFile("pear.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        files.main.getTabLayout().getTabAt(MenuTab.MENU_TAB_FIND.getIndex()).select();
        BrowserScreen.idle();
        Intent started = shadowOf(files.main).getNextStartedActivity();
        assertEquals(actMainFind.class.getName(), started.getComponent().getClassName());
        actMainFind find = Robolectric.buildActivity(actMainFind.class, started).setup().get();
        BrowserScreen.idle();
        // The program tells the UI thread by its name, which is "main" on a device.
        String host = Thread.currentThread().getName();
        Thread.currentThread().setName("main");
        try {
            EditText word = ((com.alvario.ezlib.component.TEzEditText) find.findViewById(R.id.find_edit)).getEditText();
            word.setText("apple");
            android.view.View search = find.findViewById(R.id.cmdSearch);
            search.performClick();
            RecyclerView list = find.findViewById(R.id.book_recyclerview);
            // The match stays listed once the search is done (the button offers a new search again).
            String done = find.getString(R.string.title_find);
            assertTrue(BrowserScreen.await(() -> {
                BrowserScreen.layout(list);
                return done.equals(String.valueOf(search.getTooltipText())) && list.getChildCount() == 1
                        && BrowserScreen.texts(list.getChildAt(0)).contains("|apple.txt|");
            }));

            list.getChildAt(0).performClick();
            BrowserScreen.idle();
            Intent viewer = shadowOf(find).getNextStartedActivity();
            assertNotNull(viewer);
            assertEquals(com.alvario.easyview.actViewText.class.getName(), viewer.getComponent().getClassName());
        } finally {
            Thread.currentThread().setName(host);
        }
    }
}
