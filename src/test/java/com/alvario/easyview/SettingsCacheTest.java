/*
 * Checks that the network settings page shows the thumbnail cache's size and empties it after a
 * confirm, and that deleting all files from the cache file list removes each file once and reports
 * success. Each test resets the app controller, writes files of known size into a cache folder,
 * and opens the page through SettingsRestartTest's helpers. The page fills its labels and lists
 * off the main looper, so both tests poll: they idle the looper, sleep, and check again until the
 * expected text or row count appears.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.cachesize.ThumbCache;
import app.config.Protocol;

/** The cache page shows the size of the thumbnail cache and clears it after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCacheTest {
    /**
     * Idling goes through this rule's static helper.
     */
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    /** Lets the page's worker queues run and hands their results to the screen, up to 10 s. */
    private static String waitForLabel(actOption option, int id, boolean withSize) throws Exception {
        // The label is looked up once and read again on each pass.
        TextView label = option.findViewById(id);
        // The loop runs at most 200 passes with a 50 ms sleep each, which is the 10 s limit.
        for (int i = 0; i < 200; i++) {
            MainLooperRestore.idleMainLooper();
            // A "(" in the label marks a shown size, so the loop stops once that matches what the
            // caller waits for.
            if (label.getText().toString().contains("(") == withSize) break;
            Thread.sleep(50);
        }
        // On timeout the last text is still returned, so the caller's assertEquals shows what the
        // label held.
        return label.getText().toString();
    }

    @Test
    public void thumbnailCacheSizeIsShownAndClearedAfterTheConfirm() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Clearing the controller before initApp starts from the app state it sets up, not one
        // left by an earlier test.
        MyApp.controller = null;
        app.viewer.AppController.initApp(ctx);
        File icons = new File(ThumbCache.getDirFor(ctx, Protocol.ICON));
        File thumb = new File(icons, "a.jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            // 3000 zero bytes give a known size: 3000 / 1024 ≈ 2.93, which the label must round to
            // "2.9 KB".
            out.write(new byte[3000]);
        }

        actOption option = SettingsRestartTest.openSettingsPage(R.id.settings_page_network);
        // The test waits for the form with a size in parentheses.
        String shown = waitForLabel(option, R.id.txt_property_item_nine_label, true);
        assertEquals(option.getString(R.string.cache_icon) + " (2.9 KB)", shown);

        // This row's click must raise the confirm dialog checked below, not clear the cache at
        // once.
        option.findViewById(R.id.text_property_item_twenty_label).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button the label loses its "(size)" part, so the test waits for the
        // form without it.
        assertEquals(option.getString(R.string.cache_icon), waitForLabel(option, R.id.txt_property_item_nine_label, false));
        assertFalse(thumb.exists());
    }
    /** Delete all from a row's menu of the cache file list lists each file once, deletes them and reports success. */
    @Test
    public void deleteAllFromARowDeletesEachFileOnceAndReportsSuccess() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        MyApp.controller = null;
        app.viewer.AppController.initApp(ctx);
        File dir = new File(ThumbCache.getDirForType(ctx, Protocol.CACHE, true));
        // The cache folder may not exist yet in a fresh test environment.
        dir.mkdirs();
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.txt");
        try (FileOutputStream out = new FileOutputStream(a)) {
            out.write(new byte[10]);
        }
        try (FileOutputStream out = new FileOutputStream(b)) {
            out.write(new byte[10]);
        }

        actOption option = SettingsRestartTest.openSettingsPage(R.id.settings_page_network);
        option.findViewById(R.id.text_property_item_eight_label).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog files = ShadowDialog.getLatestDialog();
        RecyclerView rows = files.findViewById(R.id.vw_file_list);
        // The file list is filled after the dialog opens, so the loop waits up to 10 s for an
        // adapter with both rows.
        for (int i = 0; i < 200 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(50);
            MainLooperRestore.idleMainLooper();
        }
        // With no measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition below would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 2000);
        assertEquals(2, rows.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        MainLooperRestore.idleMainLooper();
        // The third entry of the row's menu is the delete-all action this test covers.
        SettingsRestartTest.pick(2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        // The message opens with a bracketed list, e.g. "[…/a.txt, …/b.txt] …". Text from the
        // second character up to the first ']' is split on ", ".
        String[] names = message.substring(1, message.indexOf(']')).split(", ");
        assertEquals(message, 2, names.length);
        // Exactly one of the two names ends in a.txt, so a.txt is not listed twice and the other
        // entry is b.txt.
        assertTrue(message, names[0].endsWith("a.txt") != names[1].endsWith("a.txt"));
        // Clearing earlier toasts means the last toast checked below comes from the deletion.
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(option.getString(R.string.file_browser_base_success_res_049b), ShadowToast.getTextOfLatestToast());
    }
}
