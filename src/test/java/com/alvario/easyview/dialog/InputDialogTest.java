/*
 * Robolectric tests that drive the file browser's name dialogs and the BaseDialog2 and
 * ThemedDialog bases through real button clicks, then check the listener calls and the static
 * open-dialog bookkeeping. Each test builds an actMain activity, opens a dialog, and idles the
 * main looper after every show and click so the queued work runs before the asserts. The confirmed
 * and cancels fields are written by the listener that open installs, so their values build up
 * across the three steps of the first test. The @After hook clears the static open-dialog state so
 * dialogs from one test cannot reach the next.
 */
package com.alvario.easyview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.MainLooperRestore;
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
 * The file browser's name dialog (InputDialog): OK hands on the trimmed name, an empty name is not
 * confirmed, Cancel reports cancel. The BaseDialog2 rules through ConfirmDialog2: built with its
 * content but not shown (setContentView), shown by show/open, the button the dialog calls OK is the
 * AlertDialog's positive one, and the open-dialog list and counter follow shows and dismissals.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    /**
     * JUnit applies a rule only through a public field, so this field must stay public.
     */
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    /**
     * Holds the last name passed to onConfirm; null means nothing was confirmed, which is why the
     * test resets it before the empty-name step.
     */
    private final String[] confirmed = {null};
    /**
     * Counts onCancel calls across the first test: 0 after a valid OK, 1 after the empty OK, and 2
     * after Cancel.
     */
    private final int[] cancels = {0};

    /**
     * Returns the dialog already shown, so the caller can type into its input before it presses a
     * button on the AlertDialog fetched by latest().
     */
    private InputDialog open(actMain act) {
        InputDialog dialog = new InputDialog(act, "/sdcard/Books", new InputDialog.InputListener() {
            @Override
            public void onConfirm(InputDialog dialog, String name) {
                confirmed[0] = name;
            }

            @Override
            public void onCancel(InputDialog dialog) {
                cancels[0]++;
            }
        });
        dialog.show();
        // Without this idle, the show may still be pending and latest() could return an older
        // dialog.
        MainLooperRestore.idleMainLooper();
        return dialog;
    }

    private static AlertDialog latest() {
        // The cast assumes that the newest dialog is an androidx AlertDialog; any other dialog
        // type throws ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void closeAll() {
        BaseDialog2.closeAll();
    }

    @Test
    public void okHandsOnTheTrimmedNameEmptyIsNotConfirmedAndCancelReportsCancel() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();

        open(act).getInput().setText("  New Folder ");
        AlertDialog alert = latest();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertEquals("New Folder", confirmed[0]);
        assertFalse(alert.isShowing());
        assertEquals(0, cancels[0]);

        confirmed[0] = null;
        // Whitespace only trims to an empty name, so OK must not confirm; instead it counts as a
        // cancel, which takes cancels from 0 to 1.
        open(act).getInput().setText("   ");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertNull(confirmed[0]);
        assertEquals(1, cancels[0]);

        open(act);
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertEquals(2, cancels[0]);
        assertNull(confirmed[0]);
    }

    @Test
    public void baseDialogShowsOnOpenConfirmsOnOkAndTheOpenListFollowsDismissals() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        // Clears the static list and counter first, because earlier dialogs in this JVM may have
        // left them non-zero.
        BaseDialog2.closeAll();
        BaseDialog2.setOpenCount(0);
        assertFalse(BaseDialog2.hasOpenDialogs());
        // Local counters are one-element arrays because the anonymous listener can only capture
        // effectively final locals.
        final int[] ok = {0};
        final int[] dismissed = {0};
        ConfirmDialog2.ConfirmListener listener = new ConfirmDialog2.ConfirmListener() {
            @Override
            public void onConfirmed() {
                ok[0]++;
            }

            @Override
            public void onDismissed() {
                dismissed[0]++;
            }
        };

        ConfirmDialog2 first = new ConfirmDialog2(act, listener);
        ConfirmDialog2 second = new ConfirmDialog2(act, listener);
        // Construction alone counts a dialog as open: two constructors give 2 before either one is
        // shown.
        assertEquals("each construction counts", 2, BaseDialog2.getOpenCount());
        assertFalse("setContentView only sets the content", first.getAlertDialog() != null && first.getAlertDialog().isShowing());
        first.show();
        // Opened last, second becomes ThemedDialog.current(); after it closes, current falls back
        // to first, and the count drops from 2 to 1.
        second.open();
        MainLooperRestore.idleMainLooper();
        assertTrue(first.getAlertDialog().isShowing());
        assertTrue(BaseDialog2.hasOpenDialogs());
        assertSame(second.getAlertDialog(), ThemedDialog.current());

        second.getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertFalse(second.getAlertDialog().isShowing());
        assertEquals(1, ok[0]);
        assertEquals("a confirm skips onDismissed", 0, dismissed[0]);
        assertSame(first.getAlertDialog(), ThemedDialog.current());
        assertEquals(1, BaseDialog2.getOpenCount());

        // closeAll dismisses first without a confirm, so onDismissed fires once, and the counter
        // ends at 0, not -1.
        BaseDialog2.closeAll();
        MainLooperRestore.idleMainLooper();
        assertFalse(first.getAlertDialog().isShowing());
        assertEquals(1, dismissed[0]);
        assertFalse(BaseDialog2.hasOpenDialogs());
        assertEquals("the counter never goes below 0", 0, BaseDialog2.getOpenCount());
    }

    /** A ThemedDialog created, built and shown without setContent shows its layout all the same. */
    @Test
    public void themedDialogShownWithoutSetContentShowsItsLayout() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        ThemedDialog dialog = ThemedDialog.create(act, com.alvario.easyview.R.layout.dialog_confirm, false).build();
        dialog.show();
        MainLooperRestore.idleMainLooper();
        assertTrue(dialog.getDialog().isShowing());
        // Being attached to a window shows that the layout was put into the dialog even though
        // setContent was never called.
        assertTrue(dialog.getRootView().isAttachedToWindow());
    }

    /** The rename dialog: OK with the name left as shown closes it and renames nothing. */
    @Test
    public void renameOkWithTheNameUnchangedReportsClosedNotRenamed() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        final String[] renamed = {null};
        final int[] closed = {0};
        new NameInputDialog(act, "/sdcard/Books/story.txt", new NameInputDialog.RenameListener() {
            @Override
            public void onRenamed(NameInputDialog dialog, String from, String to) {
                renamed[0] = to;
            }

            @Override
            public void onClosed(NameInputDialog dialog) {
                closed[0]++;
            }
        }).show();
        MainLooperRestore.idleMainLooper();
        // OK is pressed without editing the field, so the name is unchanged: this must give
        // exactly one onClosed and no onRenamed.
        BrowserScreen.press(latest(), android.R.string.ok);
        assertNull(renamed[0]);
        assertEquals(1, closed[0]);
    }
}
