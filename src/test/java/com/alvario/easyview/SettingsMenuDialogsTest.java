/*
 * Opens each of five settings pages and clicks every visible view that has a click listener. It
 * compares the newest dialog before and after the click to see whether a new, showing dialog
 * appeared. Switches and the names in NO_DIALOG must open none, and every other view must open
 * one. Dialogs are closed after each click so the next check starts clean. Finally it opens the
 * text page's gesture dialog and checks that each of its nine grid buttons is enabled and
 * labelled.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.alvario.easyview.dialog.BaseDialog2;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * From the settings screen: on every settings page each row that opens a dialog opens it
 * (switches store at once; group headers, the +/- steps and the help link open none), and the
 * gesture page's grid shows an action on each of its nine buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuDialogsTest {

    /**
     * These resource entry names are expected to open no dialog when clicked.
     */
    private static final List<String> NO_DIALOG = Arrays.asList("btn_add_14j3", "btn_sub_14j4",
            "detail_button_always_cancel", "layout_text_settings", "layout_display_settings", "text_settings_help");

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @After
    public void closeAll() {
        BaseDialog2.closeAll();
    }

    /**
     * A depth-first walk adds a parent before its children. A clickable group and its clickable
     * children are each added and clicked.
     */
    private static void clickables(View v, List<View> out) {
        if (v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickables(((ViewGroup) v).getChildAt(i), out);
    }

    private static void closeDialogs() {
        // BaseDialog2 dialogs are closed through their own registry, and the loop dismisses any
        // other shown dialog.
        BaseDialog2.closeAll();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        MainLooperRestore.idleMainLooper();
    }

    @Test
    public void everyDialogRowOfTheSettingsPagesOpensItsDialog() {
        actOption option = AdsGateTest.openSettings();
        int[] pages = { R.id.settings_page_app, R.id.settings_page_app_action, R.id.settings_page_text,
                R.id.settings_page_image, R.id.settings_page_network };
        int opened = 0;
        for (int row : pages) {
            option.findViewById(row).performClick();
            MainLooperRestore.idleMainLooper();
            Fragment page = null;
            // The last added fragment in the list is taken as the page now shown.
            for (Fragment f : option.getSupportFragmentManager().getFragments()) if (f.isAdded()) page = f;
            List<View> views = new ArrayList<>();
            clickables(page.getView(), views);
            for (View v : views) {
                // getResourceEntryName throws for a view without a resource id, so each collected
                // view needs one.
                String name = option.getResources().getResourceEntryName(v.getId());
                Dialog before = ShadowDialog.getLatestDialog();
                v.performClick();
                MainLooperRestore.idleMainLooper();
                Dialog after = ShadowDialog.getLatestDialog();
                // Identity against the dialog seen before the click keeps an earlier dialog from
                // counting as a new one.
                boolean shows = after != null && after != before && after.isShowing();
                if (v instanceof CompoundButton || NO_DIALOG.contains(name)) {
                    assertFalse(name, shows);
                } else {
                    assertTrue(page.getClass().getSimpleName() + " " + name + " opens its dialog", shows);
                    opened++;
                }
                closeDialogs();
            }
        }
        // Over 90 dialog rows across the five pages must have opened.
        assertTrue(opened > 90);

        option.findViewById(R.id.settings_page_text).performClick();
        MainLooperRestore.idleMainLooper();
        option.findViewById(R.id.button_text_finger2).performClick();
        MainLooperRestore.idleMainLooper();
        Dialog gestures = ShadowDialog.getLatestDialog();
        // The nine ids run row by row through a 3×3 grid, from top left to bottom right.
        int[] grid = { R.id.button_arrow_up_left, R.id.button_arrow_up, R.id.button_arrow_up_right, R.id.button_arrow_left,
                R.id.button_center, R.id.button_arrow_right, R.id.button_arrow_down_left, R.id.button_arrow_down, R.id.button_arrow_down_right };
        for (int id : grid) {
            Button b = gestures.findViewById(id);
            assertTrue(b.isEnabled());
            assertFalse("each cell names its action", b.getText().toString().isEmpty());
        }
    }
}
