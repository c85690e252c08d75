package opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    private static final String USER = "reader";
    private static final String PASSWORD = "secret";
    private static final String BOOK = "Chapter one.\n";

    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/opds", exchange -> {
            if (!digestOk(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"books\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
                send(exchange, 401, "");
                return;
            }
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>root</id><title>Loopback Library</title>"
                    + "<link rel=\"self\" href=\"/opds\" type=\"application/atom+xml\"/>"
                    + "<entry><id>b1</id><title>First Book</title><author><name>An Author</name></author>"
                    + "<summary>A short book.</summary>"
                    + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/first.txt\" type=\"text/plain\"/></entry>"
                    + "</feed>");
        });
        server.createContext("/books/first.txt", exchange -> {
            String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"books\"");
                send(exchange, 401, "");
                return;
            }
            send(exchange, 200, BOOK);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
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

    private static void send(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** RFC 2617 Digest with qop=auth, checked against the one user. */
    private static boolean digestOk(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        for (String part : header.substring(7).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) p.put(kv[0], kv[1].replaceAll("^\"|\"$", ""));
        }
        if (!USER.equals(p.get("username"))) return false;
        String ha1 = md5(USER + ":books:" + PASSWORD);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        String expected = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
