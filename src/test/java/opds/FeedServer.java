/*
 * A loopback HTTP server that answers each registered path with a fixed body, either openly or
 * after Basic or Digest authentication of the one fixed user. Callers chain serve calls, then call
 * start to get the base URL, and call stop at the end. A failed check sends 401 with a challenge
 * and an empty body, so a client can retry with credentials. Every request carrying an
 * Authorization header is logged by path, which lets a test see whether a client sent credentials
 * without being asked.
 */
package opds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support, not a test: an HTTP server on loopback for the catalogue tests, answering each
 * path with its text, openly or behind Basic or Digest authentication (RFC 2617, qop=auth) of
 * the one user.
 */
final class FeedServer {
    /**
     * These credentials are shared with the tests, which use them to build catalogues that should
     * pass.
     */
    static final String USER = "reader";
    static final String PASSWORD = "secret";

    enum Auth { NONE, BASIC, DIGEST }

    private final HttpServer server;
    /** The paths asked for with an Authorization header. */
    final java.util.List<String> authorized = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Port 0 lets the system pick a free port, which start reads back.
     */
    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    /** The path answers body, after the authentication asked for. */
    FeedServer serve(String path, Auth auth, String body) {
        // The JDK server matches contexts by path prefix, so "/basic" also handles
        // "/basic/one.txt".
        server.createContext(path, exchange -> {
            // Logged before the check, so refused attempts count as well as accepted ones.
            if (exchange.getRequestHeaders().containsKey("Authorization")) authorized.add(path);
            if (auth == Auth.BASIC && !basicOk(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"books\"");
                send(exchange, 401, "");
            } else if (auth == Auth.DIGEST && !digestOk(exchange)) {
                // The realm "books" must match the realm hashed into HA1 in digestOk.
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"books\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
                send(exchange, 401, "");
            } else {
                send(exchange, 200, body);
            }
        });
        return this;
    }

    /** Starts the server; the answer is its base address. */
    String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells the JDK server there is no body; 0 would mean a chunked body of any
        // length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        // Closing ends the exchange even when no body stream was opened.
        exchange.close();
    }

    private static boolean basicOk(HttpExchange exchange) {
        // Only this exact header passes: "Basic " followed by the Base64 of "reader:secret".
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static boolean digestOk(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        // Skips the 7 characters of "Digest ". Each part splits at its first "=", and one quote at
        // each end of the value is dropped.
        for (String part : header.substring(7).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) p.put(kv[0], kv[1].replaceAll("^\"|\"$", ""));
        }
        if (!USER.equals(p.get("username"))) return false;
        // HA1 is md5 of user:realm:password and HA2 is md5 of method:uri. The response must equal
        // md5 of HA1:nonce:nc:cnonce:qop:HA2, all values as the client sent them.
        String ha1 = md5(USER + ":books:" + PASSWORD);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2).equals(p.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, so a hash is 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
