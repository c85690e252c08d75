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
import app.browser.BrowserScreen;
import app.reader.settings.MenuId;
import com.alvario.easyview.MainLooperRestore;
import org.robolectric.RuntimeEnvironment;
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
 * opened the way the connection list does, listed and a file downloaded and opened; upload, new
 * folder, rename and delete from the file tab, checked on the server's folder; a wrong password
 * and a refused connection.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MainLooperRestore looper = new MainLooperRestore();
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
        ConnectionList.reset();
        app.config.StorageHelper.getInternalVolumes().clear();
        MyApp.settings.lastFolder = "";
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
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
    public void listAndDownloadOpens() throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        List<Message> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { got.add(Message.obtain(msg)); }
        };
        CacheManager.CancelSignal go = new CacheManager.CancelSignal() { };
        // the connection list's tap: the profile opens and its folder is listed
        CacheManager cache = ConnectionList.open(activity, profile("secret"));
        cache.loadPath(activity, handler, go, "ftp1/", true);
        assertTrue(cache.getRemoteFile() instanceof FtpBackend);
        List<String> list = await(handler, got, MessageCode.MSG_FILE_LIST_OK.getCode(), MessageCode.MSG_FILE_LIST_ERROR.getCode())
                .getData().getStringArrayList("file_list");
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

    }

    /**
     * The file tab's own operations on a saved connection's folder: the tab started on it lists it
     * (the connection opens), the selection bar's new-folder dialog makes a folder on the server
     * and the item menu renames and deletes a file there; from a local folder, a file copied into that folder,
     * picked in the chooser after a tap on the saved connection there, is uploaded.
     */
    @Test
    public void fileTabRenamesDeletesMakesFolderAndUploads() throws Exception {
        Files.write(new File(home, "keep.txt").toPath(), "k".getBytes(StandardCharsets.UTF_8));
        // the connection form's save (ConnectionEditDialog's listener), then the file tab started on its folder
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), profile("secret"), true));
        BrowserScreen remote = new BrowserScreen(new File("ftp1"));

        remote.select("keep.txt");
        remote.tap(R.id.buttonMore);
        android.widget.PopupMenu more = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(1));
        BrowserScreen.idle();
        android.app.Dialog newFolder = BrowserScreen.latestDialog();
        BrowserScreen.firstEditText(newFolder.getWindow().getDecorView()).setText("shelf");
        BrowserScreen.ok(newFolder);
        assertTrue(BrowserScreen.await(() -> new File(home, "shelf").isDirectory()));
        // the more menu's close: the selection bar goes, taps open the item menu again
        remote.tap(R.id.buttonMore);
        more = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(0));
        BrowserScreen.idle();

        BrowserScreen.choose(remote.itemMenu("book.txt"), MenuId.MENU_ID_FILE_RENAME);
        android.app.Dialog rename = BrowserScreen.latestDialog();
        android.widget.EditText name = rename.findViewById(R.id.editor);
        name.setText("novel");
        BrowserScreen.ok(rename);
        assertTrue(BrowserScreen.await(() -> new File(home, "novel.txt").isFile()));
        assertFalse(new File(home, "book.txt").exists());

        BrowserScreen.choose(remote.itemMenu("novel.txt"), MenuId.MENU_ID_FILE_DEL);
        BrowserScreen.ok(BrowserScreen.latestDialog());
        assertTrue(BrowserScreen.await(() -> !new File(home, "novel.txt").exists()));

        remote.main.finish();

        // upload: the copy's chooser, the saved connection tapped in its connection list, its folder picked
        File local = tmp.newFolder("local");
        Files.write(new File(local, "notes.txt").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        BrowserScreen screen = new BrowserScreen(local);
        screen.select("notes.txt");
        screen.tap(R.id.buttonCopy);
        android.app.Dialog chooser = BrowserScreen.latestDialog();
        RecyclerView side = chooser.getWindow().getDecorView().findViewById(R.id.side_list);
        BrowserScreen.layout(side);
        assertTrue(side.getChildAt(0).findViewById(R.id.txtContainer).performClick());
        BrowserScreen.chooseFirstFolder(chooser);
        assertTrue(BrowserScreen.await(() -> new File(home, "shelf/notes.txt").length() == 4));
        assertEquals("mine", new String(Files.readAllBytes(new File(home, "shelf/notes.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(local, "notes.txt").isFile());
    }

    @Test
    public void wrongPasswordAndRefusedConnectionFail() throws Exception {
        actMain activity = (main = Robolectric.buildActivity(actMain.class).setup()).get();
        CacheManager cache = ConnectionList.open(activity, profile("wrong"));
        assertFalse(cache.getRemoteFile().connect(activity, null, new CacheManager.CancelSignal() { }));
        assertEquals(-1001, ErrorCodeHolder.getCode());
        server.stop();
        cache.openProfile(activity, profile("secret"));
        assertFalse(cache.getRemoteFile().connect(activity, null, new CacheManager.CancelSignal() { }));
        assertEquals(-1000, ErrorCodeHolder.getCode());
    }
}
