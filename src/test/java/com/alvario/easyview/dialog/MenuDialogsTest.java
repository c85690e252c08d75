package com.alvario.easyview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.alvario.easyview.MainLooperRestore;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

import app.browser.BrowserScreen;
import app.files.FileRecord;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.VerticalAlign;

/**
 * The viewers' quick menu hands each item to its callbacks and closes; the title-items dialog of
 * one edge starts from the stored flags, stores them on OK and leaves them on cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest {

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeAll() {
        BaseDialog2.closeAll();
        MyApp.prefs.setStartupPath(RuntimeEnvironment.getApplication(), "");
    }

    @Test
    public void quickMenuItemsReachTheirCallbacksAndCloseTheMenu() {
        // A phone is in touch mode, where the menu's clickable panel takes no focus (a focus
        // change on it closes the menu).
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        final List<String> calls = new ArrayList<>();
        PdfViewDialog menu = new PdfViewDialog(act, "book.zip", new QuickMenu.Listener() {
            @Override
            public void onTtsClick(View view) {
                calls.add("tts");
            }

            @Override
            public void onAutoScrollOptionClick(View view) {
                calls.add("autoscroll-option");
            }

            @Override
            public void onOpened() {
                calls.add("opened");
            }

            @Override
            public void onClosed() {
                calls.add("closed");
            }
        });
        menu.showMenu();
        MainLooperRestore.idleMainLooper();
        assertTrue(menu.getAlertDialog().isShowing());
        assertTrue(calls.contains("opened"));

        menu.getIconOne().performClick();
        MainLooperRestore.idleMainLooper();
        assertFalse(menu.getAlertDialog().isShowing());
        assertEquals("tts", calls.get(calls.indexOf("opened") + 1));
        assertTrue(calls.contains("closed"));

        PdfViewDialog again = new PdfViewDialog(act, "book.zip", new QuickMenu.Listener() {
            @Override
            public void onAutoScrollOptionClick(View view) {
                calls.add("autoscroll-option");
            }
        });
        again.show();
        MainLooperRestore.idleMainLooper();
        again.getRootView().findViewById(R.id.quick_menu_autoscroll_option).performClick();
        assertTrue(calls.contains("autoscroll-option"));
    }

    @Test
    public void titleItemsAreStoredOnOkAndLeftOnCancel() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        MyApp.prefs.setBatteryOption(VerticalAlign.TOP, true);
        MyApp.prefs.setFileOption(VerticalAlign.TOP, false);
        MyApp.prefs.setFileOption(VerticalAlign.BOTTOM, false);

        OptionsDialog2 top = new OptionsDialog2(act, VerticalAlign.TOP, null);
        top.open();
        MainLooperRestore.idleMainLooper();
        CheckBox battery = top.getRootView().findViewById(R.id.title_item_battery);
        CheckBox file = top.getRootView().findViewById(R.id.title_item_file);
        assertTrue("starts from the stored flag", battery.isChecked());
        battery.setChecked(false);
        file.setChecked(true);
        top.getAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertTrue("cancel leaves the flags", MyApp.prefs.isBatteryFlagged(VerticalAlign.TOP));
        assertFalse(MyApp.prefs.isFileFlagged(VerticalAlign.TOP));

        OptionsDialog2 again = new OptionsDialog2(act, VerticalAlign.TOP, null);
        again.open();
        MainLooperRestore.idleMainLooper();
        ((CheckBox) again.getRootView().findViewById(R.id.title_item_battery)).setChecked(false);
        ((CheckBox) again.getRootView().findViewById(R.id.title_item_file)).setChecked(true);
        again.getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperRestore.idleMainLooper();
        assertFalse(MyApp.prefs.isBatteryFlagged(VerticalAlign.TOP));
        assertTrue(MyApp.prefs.isFileFlagged(VerticalAlign.TOP));
        assertFalse("the other edge keeps its own flags", MyApp.prefs.isFileFlagged(VerticalAlign.BOTTOM));
    }

    /** The home list picker reports a picked type as onSelected and a cancel as onCancelled. */
    @Test
    public void itemPickerReportsAPickAsSelectedAndACancelAsCancelled() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        final List<String> calls = new ArrayList<>();
        ItemPickerDialog.ItemPickerListener listener = new ItemPickerDialog.ItemPickerListener() {
            @Override
            public void onSelected(ItemPickerDialog dialog) {
                calls.add("selected");
            }

            @Override
            public void onCancelled(ItemPickerDialog dialog) {
                calls.add("cancelled");
            }
        };
        ItemPickerDialog picker = new ItemPickerDialog(act, listener);
        picker.show();
        MainLooperRestore.idleMainLooper();
        picker.getRootView().findViewById(R.id.zz_dialog_item_picker_row).performClick();
        MainLooperRestore.idleMainLooper();
        android.widget.ListView types = ((androidx.appcompat.app.AlertDialog) BrowserScreen.latestDialog()).getListView();
        int current = MyApp.instance.getHomeListType().getCode();
        types.performItemClick(types.getChildAt(current), current, types.getItemIdAtPosition(current));
        MainLooperRestore.idleMainLooper();
        assertEquals("selected", calls.get(0));

        calls.clear();
        ItemPickerDialog again = new ItemPickerDialog(act, listener);
        again.show();
        MainLooperRestore.idleMainLooper();
        again.getAlertDialog().cancel();
        MainLooperRestore.idleMainLooper();
        assertEquals("[cancelled]", calls.toString());
    }

    /**
     * The history dialog sets its OK through BaseDialog2 and its No and Cancel on the ThemedDialog it
     * returns: all three show, each in its own slot; Cancel closes it and keeps the history, OK
     * deletes the entry.
     */
    @Test
    public void historyDialogShowsOkNoAndCancelEachDoingItsJob() throws Exception {
        java.io.File a = tmp.newFile("a.txt");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        MyApp.settings.addHistory(files.main, FileRecord.fromFile(a));
        BrowserScreen history = new BrowserScreen(files, MenuTab.MENU_TAB_HISTORY);

        BrowserScreen.choose(history.itemMenu("a.txt"), MenuId.MENU_ID_HISTORY_DEL);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) BrowserScreen.latestDialog();
        assertEquals(files.main.getString(R.string.caption_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(files.main.getString(R.string.caption_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(files.main.getString(R.string.caption_cancel), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        MyApp.settings.lastOpenedPath = "";
        BrowserScreen.press(dialog, R.string.caption_cancel);
        assertFalse(dialog.isShowing());
        assertEquals("cancel opens nothing", "", MyApp.settings.lastOpenedPath);
        assertEquals(1, MyApp.settings.getHistoryList().getItems().size());

        BrowserScreen.choose(history.itemMenu("a.txt"), MenuId.MENU_ID_HISTORY_DEL);
        Dialog again = BrowserScreen.latestDialog();
        BrowserScreen.press(again, R.string.caption_ok);
        assertFalse(again.isShowing());
        // OK goes through openPathFromHistory (which records it as last opened) and deletes the entry.
        assertTrue(MyApp.settings.lastOpenedPath.startsWith(a.getPath()));
        assertEquals(0, MyApp.settings.getHistoryList().getItems().size());
    }

    /**
     * The tab header from actMain: the view options button opens the view-option sheet and the
     * sheet's close button closes it; the files-only filter, tapped on the file tab after an item
     * menu chose a file, keeps the tab on its folder (the file is not listed as a folder, which
     * failed and was retried without end) and on the favorites tab lists only the files; the file
     * tab's next tap still opens the file.
     */
    @Test
    public void headerViewOptionsAndFileFilterLeaveTheTabWorking() throws Exception {
        tmp.newFile("a.txt");
        tmp.newFolder("sub");
        BrowserScreen files = new BrowserScreen(tmp.getRoot());
        BrowserScreen.choose(files.itemMenu("sub"), MenuId.MENU_ID_FAVOR_ADD);
        BrowserScreen.ok(BrowserScreen.latestDialog());
        BrowserScreen.choose(files.itemMenu("a.txt"), MenuId.MENU_ID_FAVOR_ADD);
        BrowserScreen.ok(BrowserScreen.latestDialog());

        shown(files.page, R.id.file_browser_base_find_view_by_id_0187).performClick();
        BrowserScreen.idle();
        Dialog sheet = BrowserScreen.latestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.btn_close).performClick();
        BrowserScreen.idle();
        assertFalse(sheet.isShowing());

        View filesOnly = shown(files.page, R.id.file_browser_base_find_view_by_id_00e1);
        filesOnly.performClick();
        assertEquals(tmp.getRoot().getPath(), MyApp.app.currentFolderPath);
        BrowserScreen.idle();
        assertTrue(filesOnly.isSelected());
        assertTrue(BrowserScreen.await(() -> files.names().equals("sub|a.txt|")));

        BrowserScreen favorites = new BrowserScreen(files, MenuTab.MENU_TAB_FAVOR);
        assertTrue(BrowserScreen.await(() -> favorites.names().equals("sub|a.txt|") || favorites.names().equals("a.txt|sub|")));
        shown(favorites.page, R.id.file_browser_base_find_view_by_id_00e1).performClick();
        assertTrue(BrowserScreen.await(() -> favorites.names().equals("a.txt|")));

        BrowserScreen back = new BrowserScreen(files, MenuTab.MENU_TAB_FILE);
        back.row("a.txt").performClick();
        android.content.Intent started = null;
        for (int k = 0; k < 50 && started == null; k++) {
            BrowserScreen.idle();
            started = org.robolectric.Shadows.shadowOf(files.main).getNextStartedActivity();
            if (started == null) Thread.sleep(100);
        }
        assertEquals(com.alvario.easyview.actViewText.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Under the dark app theme the colour picker is drawn dark, as its white labels need; the
     * auto-scroll dialog opened from the image viewer (imageMode false) shows and stores the image
     * viewer's button setting and leaves the text reader's.
     */
    @Test
    public void colourPickerIsDarkUnderTheDarkThemeAndImageAutoScrollSwitchKeepsToItsSetting() {
        MyApp.settings.setThemeName("dark");
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        ColorPickerDialog picker = new ColorPickerDialog(act, "#FF0000", "", new ColorPickerDialog.ColorDialogListener() {
            @Override
            public void onColorPicked(ColorPickerDialog dialog, String colorHex) {
            }
        });
        picker.showDialog();
        android.util.TypedValue light = new android.util.TypedValue();
        picker.getDialog().getContext().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        MyApp.settings.setThemeName("system");
        app.viewer.ThemeUtils.isDarkTheme = false;
        assertEquals("dark dialog theme", 0, light.data);

        MyApp.prefs.setImageAutoScrollButton(false);
        MyApp.prefs.setAutoScrollButton(true);
        FontSettingsDialog options = new FontSettingsDialog(act, R.string.app_name, false, null);
        options.show();
        MainLooperRestore.idleMainLooper();
        android.widget.CompoundButton button = options.getRootView().findViewById(R.id.option_button1);
        assertFalse("shows the image setting", button.isChecked());
        button.performClick();
        assertTrue(MyApp.prefs.isImageAutoScrollButton());
        assertTrue("the text reader's setting is left", MyApp.prefs.isAutoScrollButtonOn());
    }

    /** A digit typed into a channel field of the colour picker moves that channel's bar and leaves the field in focus for the next digit. */
    @Test
    public void colourPickerChannelFieldKeepsFocusWhileTyping() {
        actMain act = Robolectric.buildActivity(actMain.class).setup().get();
        ColorPickerDialog picker = new ColorPickerDialog(act, "#FF0000", "", new ColorPickerDialog.ColorDialogListener() {
            @Override
            public void onColorPicked(ColorPickerDialog dialog, String colorHex) {
            }
        });
        picker.showDialog();
        android.widget.EditText red = picker.getDialog().findViewById(R.id.red_edit);
        assertTrue(red.requestFocus());
        red.setText("1");
        assertEquals(1, ((android.widget.SeekBar) picker.getDialog().findViewById(R.id.red_seekbar)).getProgress());
        assertTrue(red.isFocused());
    }

    /** The first view with the id that is on screen and takes clicks. */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown() && view.hasOnClickListeners()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = shown(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
