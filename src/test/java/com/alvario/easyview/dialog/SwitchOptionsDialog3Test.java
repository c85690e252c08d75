/*
 * Robolectric tests for SwitchOptionsDialog3 and SettingsDialog4, which press the dialogs' buttons
 * and count the callbacks that follow. openAndPress builds a SwitchOptionsDialog3 with a listener
 * that writes the confirms and cancels fields, shows it, and presses the button labelled with the
 * given string. The counters persist across the two presses in one test, so the asserts after the
 * second press include the first. The @After hook closes every BaseDialog2 left open.
 */
package com.alvario.easyview.dialog;

import static org.junit.Assert.assertEquals;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.browser.BrowserScreen;

/**
 * The five-switch options dialog: OK hands the options on once, Exit reports one cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchOptionsDialog3Test {

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    /**
     * confirms and cancels start at 0 in each test, because JUnit makes a new instance of the
     * class for every test method.
     */
    private final int[] confirms = {0};
    private final int[] cancels = {0};

    @After
    public void closeAll() {
        BaseDialog2.closeAll();
    }

    private void openAndPress(actMain act, int labelRes) {
        new SwitchOptionsDialog3(act, new SwitchOptionsDialog3.ResultCallback() {
            @Override
            public boolean onConfirm(SwitchOptionsDialog3 dialog, boolean isOn1, boolean isOn2, boolean isOn3, boolean isOn4, boolean isOn5) {
                confirms[0]++;
                // The listener closes the dialog itself and returns true, so the confirm path is
                // tested with the dialog closed from inside onConfirm.
                dialog.close();
                return true;
            }

            @Override
            public void onCancelled(SwitchOptionsDialog3 dialog) {
                cancels[0]++;
            }
        }).show();
        MainLooperRestore.idleMainLooper();
        // The button is found by its label resource rather than by its position, so the label text
        // decides which button is pressed.
        BrowserScreen.press(ShadowDialog.getLatestDialog(), labelRes);
    }

    /** The save-images dialog's third switch takes a tap and stores its setting, as the other two do. */
    @Test
    public void settingsDialog4ThirdSwitchTakesATapAndStoresIt() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        // Starting from false means a single tap must flip the stored setting to true.
        com.alvario.easyview.MyApp.settings.setOptionThreeEnabled(false);
        SettingsDialog4 dialog = new SettingsDialog4(act, new SettingsDialog4.SettingsListener() {
            @Override
            public void onConfirmed(SettingsDialog4 dialog, boolean optionOne, boolean optionThree, boolean optionTwo) {
            }
        });
        dialog.open();
        MainLooperRestore.idleMainLooper();
        org.robolectric.shadows.ShadowView.clickOn(dialog.getRootView().findViewById(R.id.settings_dialog4_find_view_by_id_028f));
        org.junit.Assert.assertTrue(com.alvario.easyview.MyApp.settings.isOptionThreeEnabled());
    }

    @Test
    public void okConfirmsOnceAndExitCancelsOnce() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();

        openAndPress(act, R.string.okBtnLabel);
        assertEquals(1, confirms[0]);
        assertEquals(0, cancels[0]);

        // After both presses the totals are 1 and 1: Exit adds a cancel and leaves the confirm
        // count from OK untouched.
        openAndPress(act, R.string.mnuFileExit);
        assertEquals(1, confirms[0]);
        assertEquals(1, cancels[0]);
    }

    /** OK is the dialog's positive button and confirms; Exit is its negative button. */
    @Test
    public void okIsThePositiveButtonAndExitTheNegative() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        // Only onConfirm is overridden, so onCancelled must already have a body in ResultCallback
        // for this class to compile.
        new SwitchOptionsDialog3(act, new SwitchOptionsDialog3.ResultCallback() {
            @Override
            public boolean onConfirm(SwitchOptionsDialog3 dialog, boolean isOn1, boolean isOn2, boolean isOn3, boolean isOn4, boolean isOn5) {
                confirms[0]++;
                return true;
            }
        }).show();
        MainLooperRestore.idleMainLooper();
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.mnuFileExit), alert.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertEquals(1, confirms[0]);
    }
}
