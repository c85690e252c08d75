package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.TEzViewText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.reader.settings.MenuTab;
import app.viewer.option.ActionCommand;

/**
 * Options changed on the image page of the settings screen the launcher opens are in force
 * in the image viewer the launcher opens next (the back key's exit mode, a hardware key mapped on
 * the page's key screen), and the text page's exit mode in the text reader; a back on the last page
 * closes each viewer. LEGACY looper as in ImageFolderTest (the viewer quits its looper).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.LEGACY)
public class SettingsInViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeAll() {
        BaseDialog2.closeAll();
    }

    private static Dialog latest() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    private static void pickRow(int index) {
        android.widget.ListView list = ((AlertDialog) latest()).getListView();
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        ShadowLooper.idleMainLooper();
    }

    /** The launcher's config tab, the settings screen it starts, one of its pages. */
    private static actOption settingsPage(int row) {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_CONFIG.getIndex()).select();
        Intent started = shadowOf(main).getNextStartedActivity();
        actOption option = Robolectric.buildActivity(actOption.class, started).setup().get();
        ImageFolderTest.settle();
        option.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        return option;
    }

    @Test
    public void imagePageOptionsAreInForceInTheViewer() throws Exception {
        File first = ImageFolderTest.png(tmp.getRoot(), "p1.png", 20, 40, Color.RED);
        File second = ImageFolderTest.png(tmp.getRoot(), "p2.png", 20, 40, Color.BLUE);
        ImageFolderTest.png(tmp.getRoot(), "p3.png", 20, 40, Color.GREEN);

        actOption option = settingsPage(R.id.settings_page_image);

        // back key: to the last page first
        option.findViewById(R.id.text_exit_option_image).performClick();
        ShadowLooper.idleMainLooper();
        pickRow(1);
        // the header switch keeps the header option, not the unzip cache's
        option.findViewById(R.id.switch_image_header).performClick();
        assertTrue(MyApp.app.isImageHeaderShown());
        assertFalse(MyApp.app.isUnzipCache());

        // the key screen: a new key, the camera key pressed into its field, "page next" as its action
        option.findViewById(R.id.text_page_type_image).performClick();
        ShadowLooper.idleMainLooper();
        latest().findViewById(R.id.item_add).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog edit = (AlertDialog) latest();
        View key = edit.findViewById(R.id.viewer37_inp_key);
        key.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        edit.findViewById(R.id.viewer37_txv_type).performClick();
        ShadowLooper.idleMainLooper();
        pickRow(ActionCommand.PAGE_NEXT.getIndex());
        for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            if (option.getString(android.R.string.ok).contentEquals(edit.getButton(b).getText())) edit.getButton(b).performClick();
        }
        ShadowLooper.idleMainLooper();
        BaseDialog2.closeAll();
        ShadowLooper.idleMainLooper();
        actViewImage viewer = ImageFolderTest.open(first);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        assertEquals(3, view.getPageMax());
        assertEquals(0, view.getPage());

        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_CAMERA);
        ImageFolderTest.await(() -> second.getPath().equals(ImageFolderTest.shownFile(view)));
        assertEquals("the mapped key turns the page", 1, view.getPage());

        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_BACK);
        ImageFolderTest.await(() -> view.getPage() == 2);
        assertEquals("back goes to the last page first", 2, view.getPage());
        assertFalse(viewer.isFinishing());

        // the back key's mode the general page keeps: close
        MyApp.controller.setBackKey(app.reader.settings.BackKeyAction.CLOSE);
        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_BACK);
        assertFalse("the first back hides the viewer's bars", viewer.isFinishing());
        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_BACK);
        assertTrue("on the last page back closes the viewer", viewer.isFinishing());
    }

    @Test
    public void textPageBackKeyModeIsInForceInTheReader() throws Exception {
        actOption option = settingsPage(R.id.settings_page_text);
        option.findViewById(R.id.text_text_color).performClick();
        ShadowLooper.idleMainLooper();
        pickRow(1);

        File book = TextReaderScreen.book(tmp, "book.txt");
        ActivityController<actViewText> reader = TextReaderScreen.open(book);
        TEzViewText view = actViewText.textViewOf(reader.get());
        assertTrue(view.getPageMax() > 2);
        assertEquals(0, view.getPage());
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TextReaderScreen.idle();
        assertEquals("back goes to the last page first", view.getPageMax() - 1, view.getPage());
        assertFalse(reader.get().isFinishing());

        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TextReaderScreen.idle();
        assertTrue("on the last page back closes the reader", reader.get().isFinishing());
        TextReaderScreen.close(reader);

        // the page back went to is the reading position: the file opens again at its last line
        reader = TextReaderScreen.open(book);
        view = actViewText.textViewOf(reader.get());
        assertEquals("line number 399", view.getPageTextAt(view.getRow(), false, true).trim());
        TextReaderScreen.close(reader);
    }
}
