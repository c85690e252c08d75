package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ErrorCodeHolder;
import app.config.Protocol;
import app.files.FileRecord;
import app.reader.settings.ContentType;
import app.viewer.FileBrowser;

/**
 * E4: a OneDrive folder of the connection list, signed in through the MSAL stand-in, with the
 * Graph stand-in serving a local folder as the drive: listed, and a file downloaded from it.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<actMain> main;

    @Before
    public void drive() throws Exception {
        File root = tmp.newFolder("drive");
        System.setProperty("stubs.onedrive.root", root.getPath());
        Files.write(new File(root, "cloud.txt").toPath(), "cloud text".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void reset() throws Exception {
        ConnectionList.reset();
        System.clearProperty("stubs.onedrive.root");
        if (main != null) main.destroy();
    }

    @Test
    public void signInListAndDownload() throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { }
        };
        ConnectionProfile profile = ConnectionProfile.parse(ConnectionProfile.serialize("od1", "cloud", Protocol.ONEDRIVE.getCode(), 0,
                "", 0, "", "", false, "", true, true, "/", false, true, "cloud"));
        // the connection list's tap (InputDialog2.onItemClick)
        CacheManager cache = ConnectionList.open(activity, profile);
        cache.connectSession(activity);
        for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        cache.loadPath(activity, handler, new CacheManager.CancelSignal() { }, "od1/", true);
        assertTrue(cache.getRemoteFile() instanceof OneDriveService);
        List<String> list = null;
        for (int i = 0; i < 200 && list == null; i++) {
            ShadowLooper.idleMainLooper();
            list = cache.getLastListData().getStringArrayList("file_list");
            Thread.sleep(50);
        }
        assertNotNull(list);
        assertEquals(list.toString(), 1, list.size());
        assertEquals("cloud.txt", AppUtils.getFileName(FileRecord.parse(list.get(0)).getFirstSegment()));

        String[] ready = new String[1];
        cache.openEntry(activity, handler, new CacheManager.CancelSignal() {
            @Override public void onFileReady(AppCompatActivity a, String url, SelectionState items) { ready[0] = url; }
        }, list.get(0), ContentType.AUTO, false);
        for (int i = 0; i < 200 && ready[0] == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertNotNull(ready[0]);
        assertEquals("cloud text", new String(Files.readAllBytes(new File(ready[0]).toPath()), StandardCharsets.UTF_8));
    }
}
