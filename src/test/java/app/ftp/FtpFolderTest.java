package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;
import com.alvario.easyview.dialog.InputDialog2;

import chooser.DialogHost;
import chooser.FileChooserListener;
import com.alvario.easyview.actViewText;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.shadows.ShadowLooper;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ErrorCodeHolder;
import app.files.FileRecord;
import app.reader.settings.ContentType;
import app.reader.settings.MessageCode;
import app.config.Protocol;
import app.viewer.FileBrowser;

/**
 * A remote folder on an FTP server run here (Apache FtpServer on loopback): the connection profile
 * opened the way the connection list does, then listing, download, upload, new folder, rename and
 * delete through the program's FTP backend, checked on the server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private int port;
    private File home;
    private ActivityController<actMain> main;

    @Before
    public void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        home = tmp.newFolder("home");
        Files.write(new File(home, "book.txt").toPath(), "remote text".getBytes(StandardCharsets.UTF_8));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("reader");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // the hub is a static of the process: later tests get a fresh one, with no remote folder open
        java.lang.reflect.Field hub = FileBrowser.class.getDeclaredField("cache");
        hub.setAccessible(true);
        hub.set(null, null);
        CacheManager.activeProtocol = Protocol.NONE;
        ErrorCodeHolder.setCode(0);
        app.config.StorageHelper.getInternalVolumes().clear();
        com.alvario.easyview.dialog.BaseDialog2.closeAll();
        if (main != null) main.destroy();
        if (server != null) server.stop();
    }

    private ConnectionProfile profile(String password) {
        return ConnectionProfile.parse(ConnectionProfile.serialize("ftp1", "here", Protocol.FTP.getCode(), 0,
                "127.0.0.1", port, "reader", password, false, "", true, true, "/", false, true, "here"));
    }

    /** The handler's messages, pumped on the main looper until one of the codes arrives. */
    private static Message await(Handler handler, List<Message> got, int... codes) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (Message m : got) for (int c : codes) if (m.what == c) return m;
            Thread.sleep(50);
        }
        throw new AssertionError("no message " + java.util.Arrays.toString(codes) + " in " + got);
    }

    @Test
    public void listDownloadUploadMkdirRenameDelete() throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        List<Message> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { got.add(Message.obtain(msg)); }
        };
        CacheManager.CancelSignal go = new CacheManager.CancelSignal() { };
        // the connection list's tap: the profile opens and its folder is listed (InputDialog2.onItemClick)
        FileBrowser.getCache().openProfile(activity, profile("secret"));
        FileBrowser.getCache().loadPath(activity, handler, go, "ftp1/", true);
        CacheManager cache = FileBrowser.getCache();
        assertTrue(cache.getRemoteFile() instanceof FtpBackend);
        List<String> list = null;
        for (int i = 0; i < 200 && list == null; i++) {
            ShadowLooper.idleMainLooper();
            list = cache.getLastListData().getStringArrayList("file_list");
            Thread.sleep(50);
        }
        assertNotNull(list);
        assertEquals(list.toString(), 1, list.size());
        assertEquals("book.txt", AppUtils.getFileName(FileRecord.parse(list.get(0)).getFirstSegment()));

        // a tap on the listed file: it comes down into the cache and opens in the text viewer
        String[] ready = new String[1];
        cache.openEntry(activity, handler, new CacheManager.CancelSignal() {
            @Override public void onFileReady(AppCompatActivity a, String url, SelectionState items) { ready[0] = url; }
        }, list.get(0), ContentType.AUTO, false);
        for (int i = 0; i < 200 && ready[0] == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertNotNull(ready[0]);
        assertEquals("remote text", new String(Files.readAllBytes(new File(ready[0]).toPath()), StandardCharsets.UTF_8));
        Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(actViewText.class.getName(), open.getComponent().getClassName());
        assertEquals(ready[0], open.getStringExtra(actMain.EXTRA_OPEN_PATH));

        RemoteFileCache ftp = cache.getRemoteFile();

        File up = tmp.newFile("notes.txt");
        Files.write(up.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        assertTrue(ftp.uploadFile(activity, null, go, "ftp1/", up.getPath(), up.length()));
        assertEquals("mine", new String(Files.readAllBytes(new File(home, "notes.txt").toPath()), StandardCharsets.UTF_8));

        cache.createFolder(activity, handler, go, "ftp1/", "shelf");
        assertEquals(MessageCode.MSG_FILE_NEW_FOLDER_OK.getCode(), await(handler, got,
                MessageCode.MSG_FILE_NEW_FOLDER_OK.getCode(), MessageCode.MSG_FILE_NEW_FOLDER_ERROR.getCode()).what);
        assertTrue(new File(home, "shelf").isDirectory());

        assertTrue(ftp.rename(activity, null, go, "ftp1/", "ftp1/notes.txt", "ftp1/shelf/notes2.txt"));
        assertTrue(new File(home, "shelf/notes2.txt").isFile());
        assertFalse(new File(home, "notes.txt").exists());

        // the cloud file list's delete
        assertTrue(ftp.deleteFiles(activity, null, null, "ftp1/book.txt"));
        assertFalse(new File(home, "book.txt").exists());
    }

    @Test
    public void wrongPasswordAndRefusedConnectionFail() throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        FileBrowser.initCache(activity);
        CacheManager cache = FileBrowser.getCache();
        cache.openProfile(activity, profile("wrong"));
        assertFalse(cache.getRemoteFile().connect(activity, null, new CacheManager.CancelSignal() { }));
        assertEquals(-1001, ErrorCodeHolder.getCode());
        server.stop();
        cache.openProfile(activity, profile("secret"));
        assertFalse(cache.getRemoteFile().connect(activity, null, new CacheManager.CancelSignal() { }));
        assertEquals(-1000, ErrorCodeHolder.getCode());
    }
}
