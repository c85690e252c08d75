package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.files.FileRecord;
import app.reader.settings.ButtonId;
import app.viewer.AppController;
import app.viewer.SyncManager;

/**
 * From the reader: with sync on to the OneDrive drive whose entry the sign-in saved in the
 * connection list (a paid state only this test makes), the sync upload of the reader's sync menu reaches the main screen,
 * which hands the file's record to SyncManager: the sync database holding its reading position
 * goes up to the drive (the Graph stand-in's folder), signed in through the MSAL stand-in; the
 * reader's sync download brings that position down on a device that read the book elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<actViewText> reader;
    private File drive;

    /** A run's state as a fresh start has it: no sync session, no transfer flags, nothing queued or synced, no saved connection read yet. */
    @After
    public void freshController() throws Exception {
        // the reader closed with sync off: its close sends no upload into the next start
        if (reader != null) MyApp.settings.setSyncEnabled(false);
        TextReaderScreen.close(reader);
        reader = null;
        SyncManager.clearCache(null);
        SyncManager.downloadQueue.clear();
        SyncManager.clearRecent();
        app.ftp.RemoteFileCache.resetFlags();
        for (String session : new String[]{"cloudCache", "cache"}) {
            java.lang.reflect.Field cloud = app.viewer.FileBrowser.class.getDeclaredField(session);
            cloud.setAccessible(true);
            cloud.set(null, null);
        }
        app.ftp.CacheManager.activeProtocol = app.config.Protocol.NONE;
        System.clearProperty("stubs.onedrive.root");
        app.config.StorageHelper.getInternalVolumes().clear();
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    /**
     * From a fresh start: sync on to the drive, which is signed in from the main screen (network
     * menu, "Add OneDrive"): the sync host is the entry the sign-in saved in the connection list.
     */
    @Before
    public void setUp() throws Exception {
        drive = tmp.newFolder("drive");
        syncToDrive("");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        app.browser.BrowserScreen main = new app.browser.BrowserScreen(tmp.newFolder("local"));
        main.main.findViewById(R.id.main_button_network).performClick();
        app.browser.BrowserScreen.idle();
        app.browser.BrowserScreen.choose(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu(), app.reader.settings.MenuId.MENU_ID_DEVICE_ADD_ONEDRIVE);
        assertTrue(app.browser.BrowserScreen.await(() -> !MyApp.controller.getConnectionProfiles().isEmpty()));
        MyApp.settings.setSyncHost(MyApp.controller.getConnectionProfiles().get(0).getProfileId());
        main.main.finish();
        TextReaderScreen.idle();
    }

    /** From a fresh start: sync on to the saved connection host (null: the one the settings file holds), on Wi-Fi, in a paid state. */
    private void syncToDrive(String host) throws Exception {
        freshController();
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context ctx) {
                return true;
            }
        };
        MyApp.settings.setTtsAutoStart(false);
        MyApp.settings.setSyncEnabled(true);
        if (host != null) MyApp.settings.setSyncHost(host);
        // the device is on Wi-Fi with internet (the sync's network check)
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        System.setProperty("stubs.onedrive.root", drive.getPath());
    }

    /** The file handed to the launcher, opened in the reader. */
    private TEzViewText open(File file) throws Exception {
        reader = TextReaderScreen.open(file);
        return actViewText.textViewOf(reader.get());
    }

    /** A finger tap in the middle of the page. */
    private void tapCentre() throws Exception {
        TEzViewText view = actViewText.textViewOf(reader.get());
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static File localDb() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ezview_sync.db");
    }

    /** The reader's menu (a tap in the middle of the page), its toolbar's sync button, then the item of the sync list: 0 sync down, 1 sync upload. */
    private void syncMenu(int item) throws Exception {
        tapCentre();
        TextReaderScreen.idle();
        View toolbar = reader.get().findViewById(R.id.ll_navi_layout);
        assertTrue(toolbar.isShown());
        RecyclerView bar = toolbar.findViewById(R.id.second_list);
        bar.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 3000, 200);
        View sync = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            CellInfo cell = ((HorizontalListView.ItemAdapter) bar.getAdapter()).getItem(bar.getChildAdapterPosition(bar.getChildAt(i)));
            if (cell.getType() == ButtonId.BUTTON_SYNC_MENU) sync = bar.getChildAt(i).findViewById(R.id.cell_icon);
        }
        assertNotNull(sync);
        sync.performClick();
        TextReaderScreen.idle();
        SettingsRestartTest.pick(item);
        TextReaderScreen.idle();
    }

    /** The sync menu's upload; its worker runs on its own thread: wait (up to 90 s on a loaded machine) until the whole file is on the drive. */
    private byte[] upload() throws Exception {
        new File(MyApp.controller.getSyncPath()).delete();
        // the copy an earlier upload left on the drive is not taken for this one's
        new File(drive, "ezview_sync.db").delete();
        syncMenu(1);
        File uploaded = new File(drive, "ezview_sync.db");
        for (long end = System.currentTimeMillis() + 90000; !(uploaded.isFile() && uploaded.length() == localDb().length()) && System.currentTimeMillis() < end; ) {
            TextReaderScreen.idle();
        }
        assertTrue(java.util.Arrays.toString(drive.list()) + " local " + localDb().exists(), uploaded.isFile());
        return Files.readAllBytes(uploaded.toPath());
    }

    /** Sync off; then the settings screen's sync row: its switch on, the drive the sign-in saved picked among the saved connections, the dialog closed (auto-save left at NONE). */
    private static void syncOnInSettings() throws Exception {
        MyApp.settings.setSyncEnabled(false);
        MyApp.settings.setSyncHost("");
        // as the settings file holds it: the screens read the file as they start
        MyApp.settings.save(RuntimeEnvironment.getApplication());
        SettingsRestartTest.openSettingsPage(R.id.settings_sync);
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.sw1).performClick();
        settings.findViewById(R.id.tvAccountDisp).performClick();
        TextReaderScreen.idle();
        RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.itemRecyclerView);
        accounts.measure(0, 0);
        accounts.layout(0, 0, 720, 2000);
        accounts.findViewHolderForAdapterPosition(1).itemView.performClick();
        TextReaderScreen.idle();
        settings.findViewById(R.id.btnBack).performClick();
        TextReaderScreen.idle();
    }

    /**
     * A sync session ends (the manager shut down, as sync turned off does) and the main screen's
     * thread goes on: the session's handler runs on the main looper, which is not quit with it.
     */
    @Test
    @LooperMode(LooperMode.Mode.PAUSED)
    public void syncSessionEndLeavesTheMainLooperRunning() throws Exception {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        SyncManager.init(main);
        assertNotNull(SyncManager.getInstance());
        SyncManager.clearCache(main);
        boolean[] ran = {false};
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> ran[0] = true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(ran[0]);
    }

    /** The reading position the history keeps for the file (what its history row opens at), -1 for none. */
    private static int historyPosition(File file) {
        for (Object item : MyApp.controller.getEntryStore().getItems()) {
            FileRecord record = (FileRecord) item;
            if (record != null && file.getPath().equals(record.getFirstSegment())) return record.getMinPage();
        }
        return -1;
    }

    /** The reader's page slider moved to the page. */
    private void page(int page) throws Exception {
        SeekBar one = reader.get().findViewById(R.id.seek_bar_1);
        SeekBar slider = one.getVisibility() == View.VISIBLE ? one : reader.get().findViewById(R.id.seek_bar_2);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, page, true);
        TextReaderScreen.idle();
    }

    /**
     * With sync turned on in the settings screen to the drive the sign-in saved, the reader's sync
     * menu uploads the sync database with the book's position to the drive, also as the session's
     * second upload; in another run that read the book
     * elsewhere (its own sync database, no pending upload) the menu's sync download fetches it:
     * the book's history takes the position from it, and the open reader goes there.
     */
    @Test
    public void positionSyncedUpComesDownInAnotherRun() throws Exception {
        syncOnInSettings();
        assertEquals("onedrive_user@localhost", MyApp.controller.getSyncHost());
        assertTrue(SyncManager.isSyncConfigured());
        // a book read before: its upload is the session's first (it closed the sync stores)
        File first = tmp.newFile("first.txt");
        Files.write(first.toPath(), "another book\n".getBytes(StandardCharsets.UTF_8));
        open(first);
        upload();
        TextReaderScreen.close(reader);
        File book = TextReaderScreen.book(tmp, "novel.txt");
        TEzViewText view = open(book);
        page(4);
        int position = view.getPageStartPos(view.getRow());
        assertTrue(position > 0);
        byte[] up = upload();
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(localDb().toPath()), up));
        // the book's record (its name, lower-cased, beside its position) is in the database that went up
        assertTrue(new String(up, StandardCharsets.ISO_8859_1).contains("novel"));

        // another run: the reader closed, a fresh start with the sync settings the first run saved
        syncToDrive(null);
        localDb().delete();
        new File(MyApp.controller.getSyncPath()).delete();
        open(book);
        page(1);
        assertEquals("onedrive_user@localhost", MyApp.controller.getSyncHost());
        assertTrue(historyPosition(book) < position);
        syncMenu(0);
        for (long end = System.currentTimeMillis() + 90000; historyPosition(book) != position && System.currentTimeMillis() < end; ) {
            TextReaderScreen.idle();
        }
        assertEquals(position, historyPosition(book));
        // the open reader goes to the synced position
        for (long end = System.currentTimeMillis() + 20000; shownPosition() != position && System.currentTimeMillis() < end; ) {
            TextReaderScreen.idle();
        }
        assertEquals(position, shownPosition());
    }

    /** Where the page the reader shows starts. */
    private int shownPosition() {
        TEzViewText view = actViewText.textViewOf(reader.get());
        return view.getPageStartPos(view.getRow());
    }
}
