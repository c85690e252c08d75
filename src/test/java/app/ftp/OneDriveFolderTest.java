package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import app.config.ConnectionProfile;
import app.config.Protocol;

/**
 * E4: a OneDrive folder saved in the connection list, with the Graph stand-in serving a local
 * folder as the drive, opened from the main screen's network menu.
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
     * From the main screen: the saved OneDrive connection's entry in the network menu lists the
     * drive in the file tab (signed in through the MSAL stand-in), and a tap on its file downloads
     * it and opens it in the reader.
     */
    @Test
    public void networkMenuSignsInListsAndOpens() throws Exception {
        // the account permission the sign-in asks for, granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // the connection form's save
        assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), ConnectionProfile.parse(ConnectionProfile.serialize("od1", "cloud", Protocol.ONEDRIVE.getCode(), 0,
                "", 0, "", "", false, "", true, true, "/", false, true, "cloud")), true));
        remote = new BrowserScreen(tmp.newFolder("local"));
        remote.main.findViewById(R.id.main_button_network).performClick();
        BrowserScreen.idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("cloud", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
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
    }
}
