package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;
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

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import app.config.ConnectionProfile;
import app.config.ErrorCodeHolder;
import app.config.Protocol;

/**
 * A remote folder on an FTP server run here (Apache FtpServer on loopback): from the main
 * screen's network menu a server is added in the connection form, listed and its file downloaded
 * and opened; upload, new folder, rename and delete from the file tab, checked on the server's
 * folder; a wrong password and a refused connection show the program's message.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MainLooperRestore looper = new MainLooperRestore();
    private FtpServer server;
    private int port;
    private File home;
    private actMain shown;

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
        // a refused login is answered after 2 s: the connection message has time to show on a loaded machine
        org.apache.ftpserver.ConnectionConfigFactory connection = new org.apache.ftpserver.ConnectionConfigFactory();
        connection.setLoginFailureDelay(2000);
        factory.setConnectionConfig(connection.createConnectionConfig());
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
        app.config.StorageHelper.defaultSdPath = "";
        MyApp.settings.lastFolder = "";
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
        if (shown != null) shown.finish();
        if (server != null) server.stop();
    }

    private ConnectionProfile profile(String password) {
        return ConnectionProfile.parse(ConnectionProfile.serialize("ftp1", "here", Protocol.FTP.getCode(), 0,
                "127.0.0.1", port, "reader", password, false, "", true, true, "/", false, true, "here"));
    }

    /** The main screen's network button, then the one entry of its menu with that title. */
    private static void network(actMain activity, String title) {
        activity.findViewById(R.id.main_button_network).performClick();
        BrowserScreen.idle();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem entry = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                assertNull("two entries " + title + " in the network menu", entry);
                entry = menu.getMenu().getItem(i);
            }
        }
        assertNotNull("no " + title + " in the network menu", entry);
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(entry);
        BrowserScreen.idle();
    }

    /**
     * From the main screen: the network menu's add opens the connection form, the saved server is
     * listed in the menu, its tap lists its folder in the file tab, and a tap on its file downloads
     * it and opens it in the text viewer.
     */
    @Test
    public void serverAddedInTheFormIsListedAndItsFileOpens() throws Exception {
        BrowserScreen screen = new BrowserScreen(tmp.newFolder("local"));
        shown = screen.main;
        addInTheForm(screen.main);

        network(screen.main, "here");
        View row = screen.row("book.txt");
        assertNotNull(screen.names(), row);
        row.performClick();
        Intent open = started(screen.main);
        assertEquals(actViewText.class.getName(), open.getComponent().getClassName());
        assertEquals("remote text", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    /** A file over 2 GiB on the server (sparse: no disk is used) is listed with its size. */
    @Test
    public void fileOverTwoGibIsListedWithItsSize() throws Exception {
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(home, "big.txt"), "rw")) {
            big.setLength(3L << 30);
        }
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), profile("secret"), true));
        BrowserScreen screen = new BrowserScreen(tmp.newFolder("local"));
        shown = screen.main;
        network(screen.main, "here");
        assertNotNull(screen.row("big.txt"));
        assertTrue(screen.rowShows("big.txt", "3.0 GB"));
    }

    /** The network menu's add: the connection form filled in for the server here and saved. */
    private void addInTheForm(actMain main) {
        network(main, main.getString(R.string.menu_device_add_ftp));
        android.app.Dialog form = BrowserScreen.latestDialog();
        ((android.widget.EditText) form.findViewById(R.id.ftp_name)).setText("here");
        ((android.widget.EditText) form.findViewById(R.id.ftp_host)).setText("127.0.0.1");
        ((android.widget.EditText) form.findViewById(R.id.ftp_port)).setText(String.valueOf(port));
        ((android.widget.EditText) form.findViewById(R.id.ftp_cloud_account)).setText("reader");
        ((android.widget.EditText) form.findViewById(R.id.ftp_cloud_user)).setText("secret");
        form.findViewById(R.id.ftp_passive_mode).performClick();
        form.findViewById(R.id.btn_add).performClick();
        BrowserScreen.idle();
    }

    /** The activity the screen started (a tapped file's viewer), waited for. */
    private static Intent started(actMain main) throws InterruptedException {
        Intent open = null;
        for (int i = 0; i < 100 && open == null; i++) {
            BrowserScreen.idle();
            open = Shadows.shadowOf(main).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(open);
        return open;
    }

    /**
     * A server saved in the connection form stays saved: its entry is still in the network menu
     * after a book was read (the reader started and closed) and after the app starts again, and
     * lists the server's folder.
     */
    @Test
    public void serverSavedInTheFormOutlivesAReaderAndARestart() throws Exception {
        File local = tmp.newFolder("local");
        Files.write(new File(local, "mine.txt").toPath(), "local text".getBytes(StandardCharsets.UTF_8));
        BrowserScreen screen = new BrowserScreen(local);
        shown = screen.main;
        addInTheForm(screen.main);
        screen.row("mine.txt").performClick();
        Robolectric.buildActivity(actViewText.class, started(screen.main)).setup().pause().stop().destroy();
        BrowserScreen.idle();
        network(screen.main, "here");
        assertNotNull(screen.names(), screen.row("book.txt"));
        screen.main.finish();

        // the app starts again: nothing kept in memory, a new controller reads what was stored
        app.config.StorageHelper.getInternalVolumes().clear();
        MyApp.controller = null;
        BrowserScreen again = new BrowserScreen(local);
        shown = again.main;
        network(again.main, "here");
        assertNotNull(again.names(), again.row("book.txt"));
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
        android.app.Dialog chooser = copyToSavedConnection(screen, "notes.txt");
        BrowserScreen.chooseFirstFolder(chooser);
        assertTrue(BrowserScreen.await(() -> new File(home, "shelf/notes.txt").length() == 4));
        assertEquals("mine", new String(Files.readAllBytes(new File(home, "shelf/notes.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(local, "notes.txt").isFile());
    }

    /** The copy's chooser for the item, with the saved connection tapped in its connection list. */
    private static android.app.Dialog copyToSavedConnection(BrowserScreen screen, String name) throws Exception {
        screen.select(name);
        screen.tap(R.id.buttonCopy);
        android.app.Dialog chooser = BrowserScreen.latestDialog();
        RecyclerView side = chooser.getWindow().getDecorView().findViewById(R.id.side_list);
        BrowserScreen.layout(side);
        assertTrue(side.getChildAt(0).findViewById(R.id.txtContainer).performClick());
        return chooser;
    }

    /** A local folder copied into a saved connection's folder is uploaded there with its file. */
    @Test
    public void folderCopiedIntoTheServersFolderIsUploadedWithItsFile() throws Exception {
        assertTrue(new File(home, "shelf").mkdir());
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), profile("secret"), true));
        File local = tmp.newFolder("local");
        File pack = new File(local, "pack");
        assertTrue(pack.mkdir());
        Files.write(new File(pack, "notes.txt").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        BrowserScreen screen = new BrowserScreen(local);
        shown = screen.main;
        android.app.Dialog chooser = copyToSavedConnection(screen, "pack");
        // the chooser lists the server's folder (its one folder) before the first folder is taken
        RecyclerView folders = chooser.findViewById(R.id.output_list_view);
        assertTrue(BrowserScreen.await(() -> {
            BrowserScreen.layout(chooser.getWindow().getDecorView());
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            folders.findViewsWithText(found, "shelf", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }));
        BrowserScreen.chooseFirstFolder(chooser);
        assertTrue(BrowserScreen.await(() -> new File(home, "shelf/pack/notes.txt").length() == 4));
        assertEquals("mine", new String(Files.readAllBytes(new File(home, "shelf/pack/notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A saved server tapped in the network menu: a wrong password shows the program's connection
     * message while the listing tries again (the server answers a refused login after 2 s), then
     * the listing's error; with no server the listing's error shows (its connection message is
     * replaced at once, as the attempts fail at once).
     */
    @Test
    public void wrongPasswordAndRefusedConnectionShowTheProgramsMessage() throws Exception {
        BrowserScreen screen = new BrowserScreen(tmp.newFolder("local"));
        shown = screen.main;
        // on a device the folder shown lies in the internal storage, which the list's error falls back to
        app.config.StorageHelper.defaultSdPath = tmp.getRoot().getPath() + "/local";
        String connect = screen.main.getString(R.string.msg_connect_error);
        String listError = screen.main.getString(R.string.msg_file_list_error);
        java.util.function.BooleanSupplier listFailed = () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith(listError);
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), profile("wrong"), true));
        network(screen.main, "here");
        // the refused login (-1001) is tried again; its message comes through the program's toast thread, late on a loaded machine
        assertTrue(BrowserScreen.await(() -> ErrorCodeHolder.getCode() == -1001));
        assertTrue(BrowserScreen.await(() -> org.robolectric.shadows.ShadowToast.showedToast(connect)));
        assertTrue(BrowserScreen.await(listFailed));

        org.robolectric.shadows.ShadowToast.reset();
        server.stop();
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), profile("secret"), true));
        network(screen.main, "here");
        assertTrue(BrowserScreen.await(listFailed));
    }

    /**
     * A bookmark on a text of the open server's folder, tapped in the bookmarks tab: the text is
     * downloaded and the reader opens it at the bookmark's place.
     */
    @Test
    public void bookmarkOnServersTextOpensAtItsPlace() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) text.append("line number ").append(i).append('\n');
        Files.write(new File(home, "long.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), profile("secret"), true));
        BrowserScreen screen = new BrowserScreen(tmp.newFolder("local"));
        shown = screen.main;
        // reading aloud does not start with the book (it moves the page as it reads)
        MyApp.settings.setTtsAutoStart(false);
        network(screen.main, "here");
        assertNotNull(screen.names(), screen.row("long.txt"));
        String mark = app.files.FileRecord.parse("ftp1/long.txt").setMinPage(text.indexOf("line number 200")).setIsFile(true).toString();
        MyApp.controller.addBookmark(screen.main, mark, "", true);
        BrowserScreen bookmarks = new BrowserScreen(screen, app.reader.settings.MenuTab.MENU_TAB_BOOKMARK);
        bookmarks.list.getChildAt(1).performClick();
        org.robolectric.android.controller.ActivityController<actViewText> reader = Robolectric.buildActivity(actViewText.class, started(screen.main)).setup();
        com.alvario.easyview.ezview.TEzViewText view = reader.get().findViewById(R.id.iv_view);
        assertTrue(BrowserScreen.await(() -> view.getCount() > 0 && !view.isLoading()));
        assertEquals("line number 200", view.getPageTextAt(view.getRow(), false, true).trim());
        reader.get().finish();
        reader.pause().stop().destroy();
        BrowserScreen.idle();
        MyApp.settings.setTtsAutoStart(true);
        MyApp.settings.clearBookmarks(screen.main, false);
        MyApp.settings.getHistory().clearItems();
        MyApp.settings.getHistory().saveList(screen.main, MyApp.settings.getHistory().getItems());
    }
}
