/*
 * Changes options on three settings pages, then clears the app controller to stand for a restart
 * and reopens the settings. It checks that the stored values and the page's widgets show the
 * changes. Its static helpers openSettingsPage and pick are shared with other tests, such as the
 * cache test. The helpers assume a fixed order: a page is opened from the settings screen's page
 * list, a list dialog is opened before pick, and back returns to the list before another page is
 * opened.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.reader.settings.ConflictPolicy;
import app.reader.settings.MenuTab;
import app.reader.settings.SleepTimer;

/** Options changed on the pages of the settings screen opened from the launcher are in force after the app restarts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRestartTest {
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    /** The launcher's config tab, then the settings screen it starts, on its application page. */
    static actOption openSettingsPage(int pageRow) {
        // The settings screen is reached as a user would: launcher, config tab, then the activity
        // the tab started.
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_CONFIG.getIndex()).select();
        Intent started = shadowOf(main).getNextStartedActivity();
        actOption option = Robolectric.buildActivity(actOption.class, started).setup().get();
        // The 100 ms idle also runs tasks posted with a delay during setup, before the page row is
        // clicked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        option.findViewById(pageRow).performClick();
        ShadowLooper.idleMainLooper();
        return option;
    }

    static void pick(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Only a list-style AlertDialog works here; another dialog type fails the cast.
        ListView list = ((AlertDialog) dialog).getListView();
        // getChildAt counts laid-out rows, so the index must fall among the rows the list has
        // built.
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        ShadowLooper.idleMainLooper();
    }

    private static void back(actOption option) {
        // Back on a page returns to the page list, which open() needs before it clicks another
        // page row.
        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private static void open(actOption option, int pageRow) {
        option.findViewById(pageRow).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void optionsChangedOnThePagesAreKeptAcrossARestart() {
        actOption option = openSettingsPage(R.id.settings_page_app);
        option.findViewById(R.id.value).performClick();
        // The fifth row of the close-mode list is the one checked later as SleepTimer.MIN_30 and
        // shown as "Min 30".
        pick(4);
        SwitchCompat contrast = option.findViewById(R.id.switch_high_contrast);
        // The switch is compared to its inverted start state, so the test holds whatever the
        // default is.
        boolean wasOn = contrast.isChecked();
        contrast.performClick();
        back(option);
        open(option, R.id.settings_page_text);
        option.findViewById(R.id.text_text_font).performClick();
        pick(1);
        back(option);
        open(option, R.id.settings_page_network);
        option.findViewById(R.id.txt_property_item_twelve).performClick();
        // The policy's code is used as the row index of the list.
        pick(ConflictPolicy.OVERWRITE.getCode());

        // the app starts again: a new controller reads what was stored
        MyApp.controller = null;
        // With the controller cleared, opening the launcher again reads the options from storage
        // instead of memory.
        option = openSettingsPage(R.id.settings_page_app);
        assertEquals(SleepTimer.MIN_30, MyApp.settings.getAppCloseMode());
        assertEquals(!wasOn, MyApp.settings.isHighContrast());
        assertEquals(1, MyApp.settings.getTextScaleIndex());
        assertEquals(ConflictPolicy.OVERWRITE, MyApp.settings.getConflictPolicy());
        assertEquals("Min 30", ((TextView) option.findViewById(R.id.value)).getText().toString());
        assertEquals(!wasOn, ((SwitchCompat) option.findViewById(R.id.switch_high_contrast)).isChecked());
        back(option);
        open(option, R.id.settings_page_network);
        // The label must be the second entry of the conflict_policies array.
        assertEquals(option.getResources().getStringArray(R.array.conflict_policies)[1],
                ((TextView) option.findViewById(R.id.txt_property_item_twelve)).getText().toString());
    }
}
