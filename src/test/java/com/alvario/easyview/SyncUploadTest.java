package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.files.FileRecord;
import app.viewer.AppController;
import app.viewer.option.ActionCommand;

/**
 * E4 from the reader: with sync on to a OneDrive folder of the connection list (a paid state only
 * this test makes), the reader's sync upload (a touch zone bound to it) reaches the main screen,
 * which hands the file's record to SyncManager: the sync database holding its reading position
 * goes up to the drive (the Graph stand-in's folder), signed in through the MSAL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    @org.junit.Before
    @After
    public void freshController() throws Exception {
        app.viewer.SyncManager.clearCache(null);
        app.ftp.RemoteFileCache.resetFlags();
        java.lang.reflect.Field cloud = app.viewer.FileBrowser.class.getDeclaredField("cloudCache");
        cloud.setAccessible(true);
        cloud.set(null, null);
        System.clearProperty("stubs.onedrive.root");
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    private static void pump(int times) {
        for (int i = 0; i < times; i++) MainLooperRestore.idleMainLooper();
    }

    @Test
    public void readerUploadReachesTheDrive() throws Exception {
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context ctx) {
                return true;
            }
        };
        File file = tmp.newFile("story.txt");
        Files.write(file.toPath(), "A line to read.\n".getBytes(StandardCharsets.UTF_8));
        MyApp.settings.setTtsAutoStart(false);
        MyApp.settings.setSyncEnabled(true);
        MyApp.settings.setSyncHost("od1");
        // the device is on Wi-Fi with internet (the sync's network check)
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        File drive = tmp.newFolder("drive");
        System.setProperty("stubs.onedrive.root", drive.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, file.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        pump(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        actViewText reader = Robolectric.buildActivity(actViewText.class, started).setup().get();
        pump(10);
        new File(MyApp.controller.getSyncPath()).delete();
        // the OneDrive folder saved in the connection list, named by the sync host
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), app.config.ConnectionProfile.parse(app.config.ConnectionProfile.serialize("od1", "cloud", app.config.Protocol.ONEDRIVE.getCode(), 0,
                "", 0, "", "", false, "", true, true, "/", false, true, "cloud")), true));

        Method touch = actViewText.class.getDeclaredMethod("handleTouchAction", MotionEvent.class, ActionCommand.class, boolean.class);
        touch.setAccessible(true);
        touch.invoke(reader, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0), ActionCommand.SYNC_UPLOAD, false);
        File uploaded = new File(drive, "ezview_sync.db");
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ezview_sync.db");
        // the sync's worker runs on its own thread: wait (up to 90 s on a loaded machine) until the whole file is there
        for (int i = 0; i < 1800 && !(uploaded.isFile() && uploaded.length() == local.length()); i++) { pump(1); Thread.sleep(50); }
        assertTrue(java.util.Arrays.toString(drive.list()) + " local " + local.exists() + " pending " + new File(MyApp.controller.getSyncPath()).exists(), uploaded.isFile());
        byte[] up = Files.readAllBytes(uploaded.toPath());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(local.toPath()), up));
        // the file's record (its name, lower-cased, beside its position) is in the database that went up
        assertTrue(new String(up, StandardCharsets.ISO_8859_1).contains("story"));
    }
}
