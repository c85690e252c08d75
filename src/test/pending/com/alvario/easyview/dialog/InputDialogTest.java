package com.alvario.easyview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The dialog bases as the program drives them: a BaseDialog2 is built with its content set but
 * not shown (show4), dismiss2 and its other names show it, the button the dialog calls OK is the
 * AlertDialog's positive one, and the open-dialog list and counter follow shows and dismissals.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    private final String[] confirmed = {null};
    private final int[] cancels = {0};

    private InputDialog open(actMain act) {
        return new InputDialog(act, "/sdcard/Books", new InputDialog.InputListener() {
            @Override
            public void onConfirm(InputDialog dialog, String name) {
                confirmed[0] = name;
            }

            @Override
            public void onCancel(InputDialog dialog) {
                cancels[0]++;
            }
        });
    }

    @After
    public void closeAll() {
        BaseDialog2.closeAll();
    }

    @Test
    public void submitHandsOnTheTrimmedNameAndCancelReportsCancel() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();

        InputDialog dialog = open(act);
        AlertDialog alert = dialog.getAlertDialog();
        assertFalse("show4 only sets the content", alert.isShowing());
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertTrue(alert.isShowing());

        ((EditText) dialog.getRootView2().findViewById(R.id.input_name_edit)).setText("  New Folder ");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("New Folder", confirmed[0]);
        assertFalse(alert.isShowing());
        assertEquals(0, cancels[0]);

        InputDialog second = open(act);
        second.dismiss2();
        ShadowLooper.idleMainLooper();
        second.getAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, cancels[0]);
        assertEquals("New Folder", confirmed[0]);
    }

    @Test
    public void emptyNameIsNotConfirmed() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        InputDialog dialog = open(act);
        dialog.open();
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.getRootView2().findViewById(R.id.input_name_edit)).setText("   ");
        dialog.getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(confirmed[0]);
        assertFalse(dialog.getAlertDialog().isShowing());
    }

    @Test
    public void openDialogsAreListedNewestFirstAndCloseAllEmptiesTheList() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        BaseDialog2.closeAll();
        BaseDialog2.setLimit(0);
        assertFalse(BaseDialog2.isDarkMode());

        InputDialog first = open(act);
        InputDialog second = open(act);
        assertEquals("each construction counts", 2, BaseDialog2.getLimit());
        first.show();
        second.show();
        ShadowLooper.idleMainLooper();
        assertTrue(BaseDialog2.isDarkMode());
        assertSame(second.getAlertDialog(), ThemedDialog.current());

        second.getAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertSame(first.getAlertDialog(), ThemedDialog.current());
        assertEquals(1, BaseDialog2.getLimit());

        BaseDialog2.closeAll();
        ShadowLooper.idleMainLooper();
        assertFalse(first.getAlertDialog().isShowing());
        assertFalse(BaseDialog2.isDarkMode());
        assertEquals("the counter never goes below 0", 0, BaseDialog2.getLimit());
    }
}
