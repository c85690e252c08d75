package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actViewText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.browser.BrowserScreen;
import app.reader.settings.MenuId;

/**
 * A OneDrive drive added from the main screen's network menu, with the Graph stand-in
 * serving a local folder as the drive.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MainLooperRestore looper = new MainLooperRestore();
    private BrowserScreen remote;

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
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
        if (remote != null) remote.main.finish();
    }

    /**
     * From the main screen: the network menu's "Add OneDrive" signs in through the MSAL stand-in
     * and lists the drive in the file tab; the network menu then holds the drive once (the entry
     * the sign-in saved), and a tap on its file downloads it and opens it in the reader; the app
     * started again opens on the drive's listing (the tab kept the drive under that entry).
     */
    @Test
    public void networkMenuAddsSignsInListsAndOpens() throws Exception {
        // the account permission the sign-in asks for, granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        remote = new BrowserScreen(tmp.newFolder("local"));
        PopupMenu menu = networkMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(MenuId.MENU_ID_DEVICE_ADD_ONEDRIVE.getId()));
        View row = remote.row("cloud.txt");
        assertNotNull(remote.names(), row);
        row.performClick();
        Intent open = null;
        for (int i = 0; i < 200 && open == null; i++) {
            BrowserScreen.idle();
            Thread.sleep(50);
            open = shadowOf(remote.main).getNextStartedActivity();
        }
        assertNotNull(open);
        assertEquals(actViewText.class.getName(), open.getComponent().getClassName());
        // the downloaded copy in the drive's cache folder
        assertEquals("cloud text", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), StandardCharsets.UTF_8));
        // the saved connections above the menu's own three entries: the drive, once
        menu = networkMenu();
        assertEquals(4, menu.getMenu().size());
        assertEquals("user", menu.getMenu().getItem(0).getTitle().toString());

        // quit (the settings file holds the tab's last folder, as a closing screen saves it) and start again: nothing kept in memory, the file tab lists the drive
        MyApp.prefs.save(RuntimeEnvironment.getApplication());
        remote.close();
        java.lang.reflect.Field hub = app.viewer.FileBrowser.class.getDeclaredField("cache");
        hub.setAccessible(true);
        hub.set(null, null);
        app.config.StorageHelper.getInternalVolumes().clear();
        MyApp.controller = null;
        remote = new BrowserScreen(tmp.getRoot());
        assertNotNull(remote.names(), remote.row("cloud.txt"));
    }

    private PopupMenu networkMenu() {
        remote.main.findViewById(R.id.main_button_network).performClick();
        BrowserScreen.idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }
}
