/*
 * Robolectric tests for the bottom-sheet base, which check the show and dismiss state held in
 * BaseDialog's static top-dialog tracking. Each test builds a sheet with setupSheet, shows it with
 * showDialog, and idles the looper before the asserts. Closing happens either through dismissAll
 * or through a direct dismiss while the activity is finishing. In both cases
 * BaseDialog.getTopDialog() must return to null.
 */
package com.alvario.easyview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The bottom-sheet base (BaseDialog on material's BottomSheetDialog): a built sheet shows on
 * showDialog, stands on top of the open-sheet stack while shown, reports onShown and onDismissed
 * to its listener, and dismissAll closes every open sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetDialogTest {

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @Test
    public void sheetShowsOnTopOfTheStackAndDismissAllClosesIt() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        final int[] shown = {0};
        final int[] dismissed = {0};
        // The empty braces create an anonymous subclass of BottomSheetDialog with nothing
        // overridden.
        BottomSheetDialog sheet = new BottomSheetDialog(act, R.layout.dialog_input_name, true) {
        };
        sheet.setupSheet(act);
        sheet.setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onShown() {
                shown[0]++;
            }

            @Override
            public void onDismissed() {
                dismissed[0]++;
            }
        });
        // After setup the dialog exists but is not showing, and nothing is on the stack yet.
        assertFalse(sheet.getDialog().isShowing());
        assertNull(BaseDialog.getTopDialog());

        sheet.showDialog();
        ShadowLooper.idleMainLooper();
        assertTrue(sheet.getDialog().isShowing());
        assertSame(sheet.getDialog(), BaseDialog.getTopDialog());
        assertEquals(1, shown[0]);

        // dismissAll is static, so it closes this sheet without a reference to it and fires
        // onDismissed once.
        BaseDialog.dismissAll();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.getDialog().isShowing());
        assertNull(BaseDialog.getTopDialog());
        assertEquals(1, dismissed[0]);
    }

    /** A sheet closed while its screen is finishing leaves the open-sheet stack. */
    @Test
    public void sheetClosedWhileItsScreenFinishesLeavesTheStack() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        BottomSheetDialog sheet = new BottomSheetDialog(act, R.layout.dialog_input_name, true) {
        };
        sheet.setupSheet(act);
        sheet.showDialog();
        ShadowLooper.idleMainLooper();
        assertSame(sheet.getDialog(), BaseDialog.getTopDialog());

        // finish() comes before dismiss, so the dismissal runs while the activity is finishing;
        // the stack must still drop the sheet.
        act.finish();
        sheet.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertNull(BaseDialog.getTopDialog());
    }
}
