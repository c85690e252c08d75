/*
 * Runs catalogue handling against FeedServer, with the feed at /opds behind Digest, the book
 * behind Basic, and an /untitled feed whose first entry has no title. The first test goes through
 * the screens: the catalogue list, the add form, Load to check the address, Save, then browsing
 * and downloading. The downloaded file must match the served book, and the main-screen button is
 * then hidden through the list options' message. The other tests call FeedLoader directly: fetch
 * lists the entries of the untitled feed, and load with a wrong password must end in onError.
 */
package opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.config.Protocol;
import app.reader.settings.MessageCode;

/**
 * From the main screen's catalogue button, a catalogue served on loopback behind Digest
 * authentication is added in the catalogue form (checked by its Load), browsed from the catalogue
 * list, and its book, behind Basic authentication, downloaded and opened; the form's loader
 * refuses a wrong password; the file list options hide the button.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogTest {
    private static final String USER = FeedServer.USER;
    private static final String PASSWORD = FeedServer.PASSWORD;
    private static final String BOOK = "Chapter one. A long way from home.\n".repeat(150);

    private FeedServer server;
    private String base;
    private ActivityController<actMain> main;

    @Before
    public void start() throws Exception {
        // A fresh server with its own free port is built before each test, so no test sees
        // another's paths or log.
        server = new FeedServer()
                .serve("/opds", FeedServer.Auth.DIGEST, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>root</id><title>Loopback Library</title>"
                    + "<link rel=\"self\" href=\"/opds\" type=\"application/atom+xml\"/>"
                    + "<entry><id>b1</id><title>First Book</title><author><name>An Author</name></author>"
                    + "<summary>A short book.</summary>"
                    + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/first.txt\" type=\"text/plain\"/></entry>"
                    + "</feed>")
                .serve("/books/first.txt", FeedServer.Auth.BASIC, BOOK)
                .serve("/untitled", FeedServer.Auth.NONE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>root</id><title>Loopback Library</title>"
                    + "<entry><id>b0</id></entry><entry><id>b2</id><title>Second Book</title></entry></feed>");
        // The base address carries the port the system chose at start.
        base = server.start();
    }

    @After
    public void stop() {
        // Dialogs are closed before the activity is destroyed. Saved catalogues belong to the
        // process and are removed, and the button setting changed by the first test is restored.
        com.alvario.easyview.dialog.BaseDialog2.closeAll();
        if (main != null) main.destroy();
        CatalogScreen.removeCatalogues(RuntimeEnvironment.getApplication());
        MyApp.app.setOpdsButton(true);
        server.stop();
    }

    @Test
    public void catalogueAddedInTheFormIsBrowsedAndItsBookOpens() throws Exception {
        // setup takes the activity through its whole lifecycle, so its buttons exist and respond
        // to clicks.
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        Dialog list = CatalogScreen.openList(activity);
        // The add button opens the form, which then becomes the latest dialog.
        list.findViewById(R.id.button_add).performClick();
        CatalogScreen.pump();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.catalog_view_url_edit)).setText(base + "/opds");
        ((EditText) form.findViewById(R.id.catalog_view_username_edit)).setText(USER);
        ((EditText) form.findViewById(R.id.catalog_view_password_edit)).setText(PASSWORD);
        ((EditText) form.findViewById(R.id.catalog_view_title_edit)).setText("Home shelf");
        // Load checks the address: the feed's title shows and Save turns on
        form.findViewById(R.id.catalog_view_btn_load).performClick();
        View save = form.findViewById(R.id.catalog_view_btn_save);
        // Save turning on is the sign that Load has finished. Each pump sleeps at least 50 ms of
        // real time, so this waits up to about ten seconds.
        for (int i = 0; i < 200 && !save.isEnabled(); i++) CatalogScreen.pump();
        // The status shows the title from the served feed, not the title typed into the form.
        assertEquals("Loopback Library", ((TextView) form.findViewById(R.id.catalog_view_status)).getText().toString());
        save.performClick();

        // The catalogue is found in the list under the form's title "Home shelf". The download's
        // result is the path of the file handed to the viewer.
        String book = CatalogScreen.download(activity, CatalogScreen.browse(list, "Home shelf"), "First Book");
        assertEquals(BOOK, new String(Files.readAllBytes(new File(book).toPath()), StandardCharsets.UTF_8));

        // the list options' switch hides the button once they close
        MyApp.app.setOpdsButton(false);
        // The message is sent as the closing list options would send it, after the setting is
        // changed.
        actMain.sendMessage(activity, MessageCode.WM_FILELIST_OPTION_OK);
        CatalogScreen.pump();
        // One pump is enough for the activity to handle the message and hide the button.
        assertEquals(View.GONE, activity.findViewById(R.id.main_button_opds).getVisibility());
    }

    /** A feed read as the catalogue browser reads it: an entry without a title is left out, and those after it are listed. */
    @Test
    public void entriesAfterAnUntitledOneAreListed() throws Exception {
        List<String> titles = new ArrayList<>();
        CountDownLatch answered = new CountDownLatch(1);
        // /untitled needs no authentication, so the empty strings stand in for no credentials.
        FeedLoader.fetch(RuntimeEnvironment.getApplication(), base + "/untitled", "", "", true, "catalog", new FeedLoader.FeedHandler() {
            @Override public void onFeed(List<FeedEntry> entries) { for (FeedEntry entry : entries) titles.add(entry.title); answered.countDown(); }
            @Override public void onError(String message) { answered.countDown(); }
        });
        // Either callback counts down, so a timeout means no answer came within 20 seconds.
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        // The feed's own title comes first; entry b0, with no title, is dropped, and Second Book
        // after it is still listed.
        assertEquals(Arrays.asList("Loopback Library", "Second Book"), titles);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DictionaryItem catalogue = new DictionaryItem();
        catalogue.setUrl(base + "/opds");
        catalogue.setUsername(USER);
        catalogue.setPassword("wrong");
        AtomicReference<String> error = new AtomicReference<>();
        CountDownLatch answered = new CountDownLatch(1);
        // The catalogue with the wrong password reaches the loader through setItem; load itself
        // gets only the protocol and the URL.
        FeedLoader loader = new FeedLoader();
        loader.setItem(catalogue);
        loader.load(context, Protocol.OPDS, catalogue.getUrl(), new FeedLoader.LoadListener() {
            @Override public void onLoaded(FeedEntry entry) { answered.countDown(); }
            @Override public void onError(String message) { error.set(message); answered.countDown(); }
        });
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        // The wait ends on either callback, so this is what requires the error path and not
        // onLoaded.
        assertNotNull(error.get());
    }
}
