/*
 * Drives the free edition's settings screen and checks that no ad is shown and no points are
 * given. openSettings builds the main activity, selects the settings tab and starts the settings
 * activity from the intent the main activity sent. AboutRatingTest uses it as well. The gate and
 * reward messages are posted from another thread, so awaitToast polls for them. Each check resets
 * ShadowToast first so that only the new message ends the wait.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.dialog.BaseDialog2;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.reader.settings.MenuTab;

/**
 * In the free edition the settings screen's banner place shows no ad, a gated setting shows the
 * gate's message and stays off, and asking for a reward ad ends as a failed load does: no points.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsGateTest {

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @After
    public void closeAll() {
        // Closing all dialogs keeps the dialogs opened here from being returned by getLatestDialog
        // in a later test.
        BaseDialog2.closeAll();
    }

    /**
     * Selecting the tab at MENU_TAB_CONFIG's index only records an intent in the shadow. The
     * settings activity is then built from that same intent, so it receives whatever extras the
     * main screen added.
     */
    static actOption openSettings() {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        MainLooperRestore.idleMainLooper();
        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_CONFIG.getIndex()).select();
        Intent started = shadowOf(main).getNextStartedActivity();
        actOption option = Robolectric.buildActivity(actOption.class, started).setup().get();
        MainLooperRestore.idleMainLooper();
        return option;
    }

    /** Messages reach the screen through ToastHelper's own thread, then the main looper. */
    static String awaitToast() {
        // The loop makes up to 200 rounds of idling plus a 10 ms sleep, so it gives up after
        // roughly two seconds. It stops as soon as any toast exists, which is why callers reset
        // ShadowToast first; if nothing appears, it returns null and the caller's assertEquals
        // fails.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            MainLooperRestore.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The method declares no checked exception, so an interrupted sleep is turned into
                // a test failure.
                throw new AssertionError(e);
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void bannerStaysEmptyAndGatedSettingShowsTheGate() {
        actOption option = openSettings();
        ViewGroup banner = option.findViewById(R.id.admob_option_layout);
        View ad = null;
        // Scans only the banner's direct children; if several are AdViews, the last one is kept.
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof AdView) ad = banner.getChildAt(i);
        }
        assertNotNull("the banner place asked for an ad", ad);
        assertEquals("no ad shows", View.GONE, ad.getVisibility());

        option.findViewById(R.id.settings_page_image).performClick();
        MainLooperRestore.idleMainLooper();
        option.findViewById(R.id.text_image_display).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        SwitchCompat gated = d.findViewById(R.id.bButton);
        // Without this reset, a toast left from opening the screen would end awaitToast before the
        // gate's message appears.
        ShadowToast.reset();
        gated.performClick();
        assertEquals(option.getString(R.string.NOTE_12STR), awaitToast());
        assertFalse("the gate turns it back off", gated.isChecked());
        // Checks the stored setting as well, not just the switch, so the gate must also leave the
        // preference off.
        assertFalse(MyApp.settings.isPlayToggleEnabled());
    }

    @Test
    public void rewardAdNeverFillsAndGivesNoPoints() {
        actOption option = openSettings();
        option.findViewById(R.id.settings_page_app_info).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog app = ShadowDialog.getLatestDialog();
        assertEquals(option.getString(R.string.app_name), ((TextView) app.findViewById(R.id.txt_name)).getText().toString());
        app.findViewById(R.id.txt_rating).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.info_body)).getText().toString().startsWith("Watching a reward ad"));
        // The elapsed counter is formatted with 0 to show that nothing has been counted yet.
        assertEquals(option.getString(R.string.info_elapsed, 0), ((TextView) info.findViewById(R.id.info_count)).getText().toString());

        // The screen's banner already asked for the reward ad; its failed load starts the wait.
        ShadowToast.reset();
        info.findViewById(R.id.info_link_btn).performClick();
        assertEquals(option.getString(R.string.banner_ad_manager_show_resource_message_07bf), awaitToast());
        // The failed load must leave the banner points at zero.
        assertEquals(0L, MyApp.settings.getBannerPoint(option));
        // The counter must stay at its starting value after the failed load.
        assertEquals(option.getString(R.string.info_elapsed, 0), ((TextView) info.findViewById(R.id.info_count)).getText().toString());

        // Without points nothing can be bought.
        ShadowToast.reset();
        // With zero points the rate button answers with the wait message and must not change the
        // balance.
        info.findViewById(R.id.info_rate_btn).performClick();
        assertEquals(option.getString(R.string.info_wait_for_age), awaitToast());
        assertEquals(0L, MyApp.settings.getBannerPoint(option));
    }

    /**
     * Returns true when any direct child is an AdView; ads nested deeper are not found.
     */
    private static boolean holdsAd(ViewGroup place) {
        for (int i = 0; i < place.getChildCount(); i++) {
            if (place.getChildAt(i) instanceof AdView) return true;
        }
        return false;
    }

    /** A dialog's banner goes into the dialog's own place, not the generic one the dialog hides. */
    @Test
    public void dialogBannerGoesIntoTheDialogsOwnPlace() {
        actOption option = openSettings();
        option.findViewById(R.id.settings_backup).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog backups = ShadowDialog.getLatestDialog();
        assertTrue(backups.isShowing());
        // The dialog's generic ad place is hidden, and the next two lines check that the AdView
        // went into layout_dialog_root instead.
        assertEquals(View.GONE, backups.findViewById(R.id.admobView).getVisibility());
        assertTrue("the backup dialog's own place asked for an ad", holdsAd(backups.findViewById(R.id.layout_dialog_root)));
        assertFalse(holdsAd(backups.findViewById(R.id.admobView)));
    }
}
