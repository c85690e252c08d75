package app.ftp;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import org.robolectric.RuntimeEnvironment;

import app.config.ConnectionProfile;
import app.config.ErrorCodeHolder;
import app.config.Protocol;
import app.viewer.FileBrowser;

/**
 * Test support, not a test: a saved connection opened the way a tap in the connection list opens
 * it (InputDialog2.onItemClick), and the process state such a test leaves put back afterwards.
 */
public final class ConnectionList {
    private ConnectionList() { }

    /** The profile becomes the open remote folder of the file hub. */
    public static CacheManager open(AppCompatActivity activity, ConnectionProfile profile) {
        FileBrowser.initCache(activity);
        FileBrowser.getCache().openProfile(activity, profile);
        return FileBrowser.getCache();
    }

    /**
     * The hub is a static of the process: later tests get a fresh one, with no remote folder open,
     * and no saved connection (in the connection file or in memory).
     */
    public static void reset() throws Exception {
        java.lang.reflect.Field hub = FileBrowser.class.getDeclaredField("cache");
        hub.setAccessible(true);
        hub.set(null, null);
        CacheManager.activeProtocol = Protocol.NONE;
        ErrorCodeHolder.setCode(0);
        com.alvario.easyview.dialog.BaseDialog2.closeAll();
        MyApp.controller.exportEntries(RuntimeEnvironment.getApplication(), new java.util.ArrayList());
        MyApp.controller.clearCache();
    }
}
