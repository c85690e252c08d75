/*
 * Each test changes settings on the settings screen, writes a backup, changes them again, then
 * restores from the backup's row in the backup dialog and checks the values. The helpers below do
 * the setting changes: they open a settings page, act on it, then press Back so the next helper
 * starts from the page list. All checks read the shared static MyApp.settings. The main looper is
 * idled after each click so the work a click posts runs before the next step or assertion.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import app.reader.settings.SleepTimer;

/**
 * The settings are backed up to a .ezvcfg file from the settings screen and restored from it;
 * after a restart the launcher and the settings screen show the restored values.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    /**
     * Opens the app page, taps its value cell and picks list entry index. Index 4 gives
     * SleepTimer.MIN_30 and index 5 gives MIN_60, as the tests' assertions show. The Back key
     * closes the page again.
     */
    private static void setSleepTimer(actOption option, int index) {
        option.findViewById(R.id.settings_page_app).performClick();
        MainLooperRestore.idleMainLooper();
        option.findViewById(R.id.value).performClick();
        MainLooperRestore.idleMainLooper();
        SettingsRestartTest.pick(index);
        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainLooperRestore.idleMainLooper();
    }

    /** The app action page's file list options, their OPDS button switch. */
    private static void toggleOpdsButton(actOption option) {
        option.findViewById(R.id.settings_page_app_action).performClick();
        MainLooperRestore.idleMainLooper();
        option.findViewById(R.id.cell_for_4_level).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog options = ShadowDialog.getLatestDialog();
        // Each call flips the OPDS button setting. The first call in a test turns it off and the
        // second turns it back on.
        options.findViewById(R.id.largeIconsSwitch).performClick();
        options.dismiss();
        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainLooperRestore.idleMainLooper();
    }

    /** The backup list of the dialog, once its background load has reached the screen. */
    private static RecyclerView backupRows(Dialog dialog, int count) throws Exception {
        RecyclerView rows = dialog.findViewById(R.id.recycler_view);
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the looper so the background
        // load can post its rows. It stops early once the adapter holds count rows.
        for (int i = 0; i < 200 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < count); i++) {
            Thread.sleep(50);
            MainLooperRestore.idleMainLooper();
        }
        // Without measure and layout the RecyclerView creates no child views, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 2000);
        return rows;
    }

    @Test
    public void aBackupMadeOnTheSettingsScreenBringsTheSettingsBack() throws Exception {
        // a device whose shared storage is mounted: the backups go to its root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        actOption option = SettingsRestartTest.openSettingsPage(R.id.settings_page_app);
        // Leaves the page that openSettingsPage opened, so setSleepTimer can enter it through its
        // page entry.
        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainLooperRestore.idleMainLooper();
        setSleepTimer(option, 4);
        toggleOpdsButton(option);
        assertFalse(MyApp.settings.isOpdsButtonEnabled());

        option.findViewById(R.id.settings_backup).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog backups = ShadowDialog.getLatestDialog();
        backups.findViewById(R.id.btn_sync).performClick();
        MainLooperRestore.idleMainLooper();
        // the backup options' Apply
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        // Exactly one file: this is the only backup made in the test.
        List<File> files = MyApp.settings.listBackupFiles(option);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().endsWith(".ezvcfg"));

        // The values now differ from the backup (MIN_60 instead of MIN_30, OPDS button on instead
        // of off), so a restore has something to undo.
        setSleepTimer(option, 5);
        toggleOpdsButton(option);
        assertEquals(SleepTimer.MIN_60, MyApp.settings.getAppCloseMode());
        assertTrue(MyApp.settings.isOpdsButtonEnabled());

        RecyclerView rows = backupRows(backups, 1);
        assertTrue(rows.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        MainLooperRestore.idleMainLooper();
        // the row's menu: its Download item hands the backup to the settings screen, which restores it
        SettingsRestartTest.pick(2);
        // Back to MIN_30, the index 4 value that the backup held.
        assertEquals(SleepTimer.MIN_30, MyApp.settings.getAppCloseMode());

        // the app starts again: the launcher and the settings screen show the restored values
        MyApp.controller = null;
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        // GONE because the restored backup had the OPDS button switched off.
        assertEquals(View.GONE, main.findViewById(R.id.main_button_opds).getVisibility());
        option = SettingsRestartTest.openSettingsPage(R.id.settings_page_app);
        // "Min 30" is the label the page shows for SleepTimer.MIN_30.
        assertEquals("Min 30", ((TextView) option.findViewById(R.id.value)).getText().toString());
    }

    /** The row menu's Import, confirmed with Yes, brings the backup's settings back and keeps the backup. */
    @Test
    public void importOnABackupRowRestoresItsSettingsAndKeepsTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        actOption option = SettingsRestartTest.openSettingsPage(R.id.settings_page_app);
        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainLooperRestore.idleMainLooper();
        setSleepTimer(option, 4);
        option.findViewById(R.id.settings_backup).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog backups = ShadowDialog.getLatestDialog();
        backups.findViewById(R.id.btn_sync).performClick();
        MainLooperRestore.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        setSleepTimer(option, 5);
        assertEquals(SleepTimer.MIN_60, MyApp.settings.getAppCloseMode());

        RecyclerView rows = backupRows(backups, 1);
        assertTrue(rows.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        MainLooperRestore.idleMainLooper();
        // Menu entry 1 is Import. Its confirmation's positive button below performs the restore.
        SettingsRestartTest.pick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertEquals(SleepTimer.MIN_30, MyApp.settings.getAppCloseMode());
        // Still one file: Import leaves the backup in place.
        assertEquals(1, MyApp.settings.listBackupFiles(option).size());
    }
}
