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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * E3: from the main screen, the catalogue browser of a loopback HTTP server: a tap on a book's
 * download icon fetches it with Basic authentication, another with Digest authentication, and
 * the fetched book is handed to the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
    private static final String USER = "reader";
    private static final String PASSWORD = "secret";
    private static final String BOOK = "Chapter one. It was a bright cold day.\n".repeat(120);

    private HttpServer server;
    private String base;
    private ActivityController<actMain> main;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/opds", exchange -> { send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>root</id><title>Loopback</title>"
                + "<entry><id>b1</id><title>Basic Book</title>"
                + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/basic/one.txt\" type=\"text/plain\"/></entry>"
                + "<entry><id>b2</id><title>Digest Book</title>"
                + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/digest/two.txt\" type=\"text/plain\"/></entry>"
                + "</feed>"); });
        server.createContext("/basic", exchange -> {
            String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"books\"");
                send(exchange, 401, "");
            } else {
                send(exchange, 200, BOOK);
            }
        });
        server.createContext("/digest", exchange -> {
            if (!digestOk(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"books\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
                send(exchange, 401, "");
            } else {
                send(exchange, 200, BOOK);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        com.alvario.easyview.dialog.BaseDialog2.closeAll();
        if (main != null) main.destroy();
        server.stop(0);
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
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2).equals(p.get("response"));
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
