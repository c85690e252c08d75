package opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * From the main screen, a saved catalogue of a loopback HTTP server tapped in the catalogue
 * list: a tap on a book's download icon fetches it with Basic authentication, another with Digest
 * authentication, and the fetched book is handed to the reader; with a wrong password the
 * server's refusal is not opened as a book: the program's message shows. A saved catalogue
 * whose server is gone gives the program's connection message.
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
        CatalogScreen.removeCatalogues(org.robolectric.RuntimeEnvironment.getApplication());
        server.stop();
    }

    /** The main screen, with the catalogue saved (the catalogue form's save) and its browser opened from the catalogue list. */
    private RecyclerView browse(String password) throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        DictionaryItem catalogue = new DictionaryItem();
        catalogue.setUrl(base + "/opds");
        catalogue.setUsername(USER);
        catalogue.setPassword(password);
        catalogue.setTitle("Loopback");
        com.alvario.easyview.MyApp.config.addFavorite(activity, catalogue);
        return CatalogScreen.browse(CatalogScreen.openList(activity), "Loopback");
    }

    @Test
    public void booksComeDownWithBasicAndDigestAuthAndOpen() throws Exception {
        RecyclerView list = browse(PASSWORD);
        String basic = CatalogScreen.download(main.get(), list, "Basic Book");
        assertEquals(BOOK, new String(Files.readAllBytes(new File(basic).toPath()), StandardCharsets.UTF_8));
        String digest = CatalogScreen.download(main.get(), list, "Digest Book");
        assertTrue(!digest.equals(basic));
        assertEquals(BOOK, new String(Files.readAllBytes(new File(digest).toPath()), StandardCharsets.UTF_8));
        // the user's password goes only to a server that asks for it
        assertFalse(server.authorized.contains("/opds"));
    }

    @Test
    public void unreachableCatalogueShowsTheConnectionMessage() throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        DictionaryItem catalogue = new DictionaryItem();
        catalogue.setUrl("http://localhost:" + closed + "/opds");
        catalogue.setTitle("Gone");
        com.alvario.easyview.MyApp.config.addFavorite(activity, catalogue);
        ShadowToast.reset();
        CatalogScreen.browse(CatalogScreen.openList(activity), "Gone");
        String message = activity.getString(R.string.msg_connect_error);
        for (int i = 0; i < 200 && !message.equals(ShadowToast.getTextOfLatestToast()); i++) CatalogScreen.pump();
        for (int i = 0; i < 10; i++) CatalogScreen.pump();
        // shown, and still showing after the browser's load ended
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void refusedDownloadShowsTheProgramsMessage() throws Exception {
        RecyclerView list = browse("wrong");
        ShadowToast.reset();
        CatalogScreen.row(list, "Basic Book").findViewById(R.id.action_icon).performClick();
        String message = main.get().getString(R.string.download_view_failed);
        for (int i = 0; i < 200 && !ShadowToast.showedToast(message); i++) CatalogScreen.pump();
        assertTrue(ShadowToast.showedToast(message));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
