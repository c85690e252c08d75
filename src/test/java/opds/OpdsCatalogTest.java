package opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.config.Protocol;
import download.DownloadCallback;
import download.FolderDownloader;

/**
 * E2/E3: an OPDS catalogue served on loopback behind Digest authentication is checked by the
 * catalogue form's loader, browsed page by page through the repository, and its book downloaded
 * with Basic authentication; a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogTest {
    private static final String USER = FeedServer.USER;
    private static final String PASSWORD = FeedServer.PASSWORD;
    private static final String BOOK = "Chapter one.\n";

    private FeedServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = new FeedServer()
                .serve("/opds", FeedServer.Auth.DIGEST, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>root</id><title>Loopback Library</title>"
                    + "<link rel=\"self\" href=\"/opds\" type=\"application/atom+xml\"/>"
                    + "<entry><id>b1</id><title>First Book</title><author><name>An Author</name></author>"
                    + "<summary>A short book.</summary>"
                    + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/first.txt\" type=\"text/plain\"/></entry>"
                    + "</feed>")
                .serve("/books/first.txt", FeedServer.Auth.BASIC, BOOK);
        base = server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void catalogueIsCheckedBrowsedAndItsBookDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DictionaryItem catalogue = new DictionaryItem();
        catalogue.setUrl(base + "/opds");
        catalogue.setUsername(USER);
        catalogue.setPassword(PASSWORD);

        // The form's Load: the feed's ROOT entry comes back with the catalogue's title.
        AtomicReference<FeedEntry> root = new AtomicReference<>();
        CountDownLatch loaded = new CountDownLatch(1);
        FeedLoader loader = new FeedLoader();
        loader.setItem(catalogue);
        assertTrue(loader.load(context, Protocol.OPDS, catalogue.getUrl(), new FeedLoader.LoadListener() {
            @Override public void onLoaded(FeedEntry entry) { root.set(entry); loaded.countDown(); }
            @Override public void onError(String message) { loaded.countDown(); }
        }));
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        assertNotNull(root.get());
        assertEquals("Loopback Library", root.get().title);

        // The browser's page: ROOT first, then the book with its author and absolute file link.
        List<FeedEntry> page = new ArrayList<>();
        CountDownLatch listed = new CountDownLatch(1);
        FileRepository repository = new FileRepository();
        repository.setSession(catalogue);
        repository.load(context, catalogue.getKey(), catalogue.getUrl(), false, new FileRepository.LoadCallback() {
            @Override public void onResult(List list) { page.addAll(list); listed.countDown(); }
            @Override public void onError(String message) { listed.countDown(); }
        });
        assertTrue(listed.await(20, TimeUnit.SECONDS));
        assertEquals(2, page.size());
        assertEquals(EntryType.ROOT, page.get(0).type);
        FeedEntry book = page.get(1);
        assertEquals("First Book", book.title);
        assertEquals("An Author", book.subtitle);
        assertEquals(base + "/books/first.txt", book.fileUrl);

        // The book lands where the browser opens it from.
        String target = FileRepository.getFilePath(context, catalogue.getKey(), book);
        CountDownLatch done = new CountDownLatch(1);
        repository.getDownloader().downloadFile(book.fileUrl, target, new DownloadCallback() {
            @Override public void onComplete() { done.countDown(); }
            @Override public void onError(String message) { done.countDown(); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(BOOK, new String(Files.readAllBytes(new File(target).toPath()), StandardCharsets.UTF_8));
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
        FeedLoader loader = new FeedLoader();
        loader.setItem(catalogue);
        loader.load(context, Protocol.OPDS, catalogue.getUrl(), new FeedLoader.LoadListener() {
            @Override public void onLoaded(FeedEntry entry) { answered.countDown(); }
            @Override public void onError(String message) { error.set(message); answered.countDown(); }
        });
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        assertNotNull(error.get());

        File target = new File(context.getCacheDir(), "refused.txt");
        CountDownLatch done = new CountDownLatch(1);
        new FolderDownloader(USER, "wrong", false).downloadFile(base + "/books/first.txt", target.getPath(), new DownloadCallback() {
            @Override public void onComplete() { done.countDown(); }
            @Override public void onError(String message) { done.countDown(); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertFalse(BOOK.equals(new String(readOrEmpty(target), StandardCharsets.UTF_8)));
    }

    private static byte[] readOrEmpty(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
