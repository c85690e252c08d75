package app.ftp;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AppCompatActivity;

import app.config.Protocol;

/**
 * Looks for servers of a protocol on a local network: every address of the /24 network that the
 * setting names which accepts a connection on the protocol's port. The addresses found go to the
 * listener, for the connection form's host field.
 */
public abstract class FtpBrowser {

    public interface PathListener {
        void onPathsFound(List<String> list);
    }

    private static final int TIMEOUT_MS = 300;

    public static int portOf(Protocol protocol) {
        if (protocol == Protocol.SFTP) return 22;
        if (protocol == Protocol.SMB) return 445;
        if (protocol == Protocol.WEBDAV) return 80;
        return 21;
    }

    /** Scans in the background; the listener is called once, from that thread. */
    public static void browse(AppCompatActivity activity, Protocol protocol, PathListener listener) {
        final int port = portOf(protocol);
        Thread worker = new Thread(() -> {
            List<String> found = Collections.synchronizedList(new ArrayList<>());
            ExecutorService pool = Executors.newFixedThreadPool(32);
            try {
                for (String prefix : localPrefixes()) {
                    for (int i = 1; i < 255; i++) {
                        final String host = prefix + i;
                        pool.execute(() -> {
                            if (accepts(host, port)) found.add(host);
                        });
                    }
                }
                pool.shutdown();
                pool.awaitTermination(60, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                pool.shutdownNow();
            }
            List<String> sorted = new ArrayList<>(found);
            Collections.sort(sorted);
            if (listener != null) listener.onPathsFound(sorted);
        }, "FtpBrowser");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The network scanned, "a.b.c.", from the setting ftp.browse.network (a system property); by
     * default this machine's own loopback network, so a run here reaches no other host.
     */
    static List<String> localPrefixes() {
        List<String> prefixes = new ArrayList<>();
        String network = System.getProperty("ftp.browse.network", "127.0.0.");
        if (!network.endsWith(".")) network += ".";
        prefixes.add(network);
        return prefixes;
    }

    static boolean accepts(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
