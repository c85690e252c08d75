package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.cachesize.ThumbCache;
import app.config.Protocol;

/** D4: the cache page shows the size of the thumbnail cache and clears it after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCacheTest {
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    /** Lets the page's worker queues run and hands their results to the screen, up to 10 s. */
    private static String waitForLabel(actOption option, int id, boolean withSize) throws Exception {
        TextView label = option.findViewById(id);
        for (int i = 0; i < 200; i++) {
            MainLooperRestore.idleMainLooper();
            if (label.getText().toString().contains("(") == withSize) break;
            Thread.sleep(50);
        }
        return label.getText().toString();
    }

    @Test
    public void thumbnailCacheSizeIsShownAndClearedAfterTheConfirm() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        MyApp.controller = null;
        app.viewer.AppController.initApp(ctx);
        File icons = new File(ThumbCache.getDirFor(ctx, Protocol.ICON));
        File thumb = new File(icons, "a.jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[3000]);
        }

        actOption option = SettingsRestartTest.openSettingsPage(R.id.settings_page_network);
        String shown = waitForLabel(option, R.id.txt_property_item_nine_label, true);
        assertEquals(option.getString(R.string.cache_icon) + " (2.9 KB)", shown);

        option.findViewById(R.id.text_property_item_twenty_label).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(option.getString(R.string.cache_icon), waitForLabel(option, R.id.txt_property_item_nine_label, false));
        assertFalse(thumb.exists());
    }
}
