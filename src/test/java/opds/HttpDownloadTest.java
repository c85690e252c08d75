package opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.actMain;
import com.alvario.easyview.dialog.FileBrowserDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * E3: from the main screen, the catalogue browser of a loopback HTTP server: a tap on a book's
 * download icon fetches it with Basic authentication, another with Digest authentication, and
 * the fetched book is handed to the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
    private static final String USER = FeedServer.USER;
    private static final String PASSWORD = FeedServer.PASSWORD;
    private static final String BOOK = "Chapter one. It was a bright cold day.\n".repeat(120);

    private FeedServer server;
    private String base;
    private ActivityController<actMain> main;

    @Before
    public void start() throws Exception {
        server = new FeedServer()
                .serve("/opds", FeedServer.Auth.NONE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>root</id><title>Loopback</title>"
                    + "<entry><id>b1</id><title>Basic Book</title>"
                    + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/basic/one.txt\" type=\"text/plain\"/></entry>"
                    + "<entry><id>b2</id><title>Digest Book</title>"
                    + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/digest/two.txt\" type=\"text/plain\"/></entry>"
                    + "</feed>")
                .serve("/basic", FeedServer.Auth.BASIC, BOOK)
                .serve("/digest", FeedServer.Auth.DIGEST, BOOK);
        base = server.start();
    }

    @After
    public void stop() {
        com.alvario.easyview.dialog.BaseDialog2.closeAll();
        if (main != null) main.destroy();
        server.stop();
    }

    private static void pump() throws InterruptedException {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        Thread.sleep(50);
    }

    private static View rowOf(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private String download(actMain activity, RecyclerView list, String title) throws Exception {
        View row = null;
        for (int i = 0; i < 200 && row == null; i++) { pump(); row = rowOf(list, title); }
        assertNotNull(title, row);
        row.findViewById(R.id.action_icon).performClick();
        Intent open = null;
        for (int i = 0; i < 200 && open == null; i++) { pump(); open = shadowOf(activity).getNextStartedActivity(); }
        assertNotNull(title, open);
        assertEquals(com.alvario.easyview.actViewText.class.getName(), open.getComponent().getClassName());
        return open.getData().getPath();
    }

    @Test
    public void booksComeDownWithBasicAndDigestAuthAndOpen() throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        DictionaryItem catalogue = new DictionaryItem();
        catalogue.setUrl(base + "/opds");
        catalogue.setUsername(USER);
        catalogue.setPassword(PASSWORD);
        // the catalogue list's tap (ItemListDialog2): the catalogue's browser opens on its feed
        FileBrowserDialog browser = new FileBrowserDialog(activity, catalogue, new FileBrowserDialog.DismissCallback() { });
        browser.show();
        RecyclerView list = browser.getRootView2().findViewById(R.id.recycler_main);

        String basic = download(activity, list, "Basic Book");
        assertEquals(BOOK, new String(Files.readAllBytes(new File(basic).toPath()), StandardCharsets.UTF_8));
        String digest = download(activity, list, "Digest Book");
        assertTrue(!digest.equals(basic));
        assertEquals(BOOK, new String(Files.readAllBytes(new File(digest).toPath()), StandardCharsets.UTF_8));
    }
}
