package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.ezview.TEzViewImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.reader.settings.MenuAction;
import app.reader.settings.PageType;
import app.viewer.AppController;
import app.viewer.KeyBindings;
import app.viewer.option.ActionCommand;

/**
 * The image viewer's menu jobs from the program's start: the menu opens on a bound key or a tap in the middle, and its
 * buttons reach the margins, the effects (the effect button opened a sheet whose listener took only auto-crop) and the share list. PAUSED looper as in ImageFolderTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageMenuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    /** The settings store (the controller) outlives a test: the next one starts unpaid, with the stored defaults. */
    @After
    public void freshController() {
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    /** The image open in the viewer, with a key bound to the viewer's menu. */
    private static actViewImage openWithMenuKey(File image) {
        return ImageFolderTest.open(image, () -> {
            List<KeyBindings.KeyBinding> keys = new ArrayList<>();
            KeyBindings.addBindingToList(keys, KeyEvent.KEYCODE_M, ActionCommand.VIEW_OPTION, "menu");
            assertTrue(KeyBindings.saveBindings(PageType.IMAGE, keys));
        });
    }

    /** Clicks the shown view whose text or description is the string res. */
    static void click(View root, int res) {
        String label = root.getContext().getString(res);
        View found = find(root, label);
        assertNotNull("no " + label, found);
        View target = found;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        ImageFolderTest.settle();
    }

    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (label.contentEquals(String.valueOf(view.getTooltipText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** In a paid state the test makes: the menu's effect button, the colour channels, the brightness bar: the page brightens. */
    @Test
    public void brightnessBrightensThePage() throws Exception {
        paid();
        File image = ImageFolderTest.png(tmp.getRoot(), "e1.png", 20, 40, Color.rgb(100, 100, 100));
        actViewImage viewer = ImageFolderTest.open(image);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        int before = ImageFolderTest.centre(view);

        raiseChannel(effectSheet(viewer), R.id.seekBar1);
        ImageFolderTest.await(() -> Color.red(ImageFolderTest.centre(view)) > Color.red(before));
        assertTrue(Color.red(ImageFolderTest.centre(view)) > Color.red(before));
    }

    /** The menu button, its display settings button, then the sheet's rotate-right row: the page turns a quarter. */
    @Test
    public void displaySettingsRotateRight() throws Exception {
        File image = ImageFolderTest.png(tmp.getRoot(), "r1.png", 20, 40, Color.rgb(100, 100, 100));
        actViewImage viewer = ImageFolderTest.open(image);
        int before = MyApp.controller.getRotation();
        click(viewer.getWindow().getDecorView(), R.string.menu);
        click(viewer.getWindow().getDecorView(), R.string.dlg_app_settings_title);
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet.getWindow().getDecorView(), R.string.rotate_right);
        assertEquals(before + 90, MyApp.controller.getRotation());
    }

    /** A finger tap in the middle of the page (the menu, by the default touch type), then the menu's effect button: its sheet. */
    private static Dialog effectSheet(actViewImage viewer) {
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ImageFolderTest.settle();
        click(viewer.getWindow().getDecorView(), R.string.ez_effect);
        return ShadowDialog.getLatestDialog();
    }

    /** The sheet's colour-channel link (brightness, saturation, contrast, hue ...), then the given bar moved up with the arrow key. */
    private static void raiseChannel(Dialog sheet, int bar) {
        sheet.findViewById(R.id.text_channel_preview).performClick();
        ImageFolderTest.settle();
        SeekBar channel = ShadowDialog.getLatestDialog().findViewById(bar);
        for (int i = 0; i < 5; i++) {
            channel.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        ImageFolderTest.settle();
    }

    /** In the free edition: the sheet's contrast switch (no gate) changes the page's grey; the contrast channel is for the paid edition: its gate's message, the page as it was. */
    @Test
    public void contrastSwitchIsFreeContrastChannelIsGated() throws Exception {
        File image = ImageFolderTest.png(tmp.getRoot(), "grey.png", 20, 40, Color.rgb(90, 90, 90));
        actViewImage viewer = ImageFolderTest.open(image);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        int before = ImageFolderTest.centre(view);

        Dialog sheet = effectSheet(viewer);
        sheet.findViewById(R.id.setting_m).performClick();
        ImageFolderTest.await(() -> ImageFolderTest.centre(view) != before);
        int contrasted = ImageFolderTest.centre(view);
        assertTrue(contrasted != before);

        ShadowToast.reset();
        raiseChannel(sheet, R.id.seekBar3);
        assertEquals(viewer.getString(R.string.NOTE_12STR), awaitToast());
        assertEquals(contrasted, ImageFolderTest.centre(view));
    }

    /** The menu's Auto scroll button opens the quick menu, whose auto-scroll item starts the slideshow (it turns the pages by itself); the same two taps stop it. */
    @Test
    public void menuAutoScrollStartsAndStopsTheSlideshow() throws Exception {
        File first = ImageFolderTest.png(tmp.getRoot(), "m1.png", 20, 40, Color.RED);
        File second = ImageFolderTest.png(tmp.getRoot(), "m2.png", 20, 40, Color.BLUE);
        actViewImage viewer = ImageFolderTest.open(first, () -> {
            List<KeyBindings.KeyBinding> keys = new ArrayList<>();
            KeyBindings.addBindingToList(keys, KeyEvent.KEYCODE_M, ActionCommand.VIEW_OPTION, "menu");
            assertTrue(KeyBindings.saveBindings(PageType.IMAGE, keys));
            MyApp.prefs.setAutoScrollTime(2000);
        });
        TEzViewImage view = actViewImage.accessCurrentView(viewer);

        autoScrollFromMenu(viewer);
        assertTrue(viewer.isAutoPlaying());
        assertTrue(ImageFolderTest.await(() -> second.getPath().equals(ImageFolderTest.shownFile(view))));

        autoScrollFromMenu(viewer);
        assertFalse(viewer.isAutoPlaying());
    }

    /** The menu key, the menu's Auto scroll button, the quick menu's auto-scroll item. */
    private static void autoScrollFromMenu(actViewImage viewer) {
        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_M);
        click(viewer.getWindow().getDecorView(), R.string.ez_auto_scroll);
        Dialog quick = ShadowDialog.getLatestDialog();
        assertTrue(quick.isShowing());
        quick.findViewById(R.id.quick_menu_autoscroll).performClick();
        ImageFolderTest.settle();
    }

    /** The page the test drew, as a PNG file of the given name. */
    private File save(Bitmap page, String name) throws Exception {
        File image = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(image)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    /** The menu's margin button, the left-cut + button: the page loses its left part. */
    @Test
    public void leftMarginCutsThePage() throws Exception {
        Bitmap page = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 40; y++) page.setPixel(x, y, Color.RED);
        File image = save(page, "halves.png");
        actViewImage viewer = openWithMenuKey(image);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        int wide = view.getDrawable().getIntrinsicWidth();

        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_M);
        click(viewer.getWindow().getDecorView(), R.string.ez_margin);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A reload asked for while the page still loads is refused, as for a rotation.
        ImageFolderTest.await(() -> !view.isWorking() && !view.isLoading());
        for (int i = 0; i < 10; i++) sheet.findViewById(R.id.third_right_btn).performClick();
        ImageFolderTest.settle();
        ImageFolderTest.await(() -> view.getDrawable().getIntrinsicWidth() < wide);
        assertTrue(view.getDrawable().getIntrinsicWidth() < wide);
    }

    /** In a paid state: the menu's crop button turns auto-crop on and the page loses its white border (the button wrote one flag and read another). */
    @Test
    public void cropButtonCutsTheWhiteBorder() throws Exception {
        paid();
        Bitmap page = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // White bands left and right: the cropped page is narrower for its height.
        for (int x = 10; x < 30; x++) for (int y = 0; y < 40; y++) page.setPixel(x, y, Color.BLUE);
        File image = save(page, "framed.png");
        actViewImage viewer = openWithMenuKey(image);
        TEzViewImage view = actViewImage.accessCurrentView(viewer);
        int wide = view.getDrawable().getIntrinsicWidth();

        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_M);
        ImageFolderTest.await(() -> !view.isWorking() && !view.isLoading());
        click(viewer.getWindow().getDecorView(), R.string.ez_image_crop);
        try {
            ImageFolderTest.await(() -> view.getDrawable().getIntrinsicWidth() < wide);
            assertTrue(view.getDrawable().getIntrinsicWidth() < wide);
        } finally {
            // the settings store outlives the test in this sandbox: crop off again for the other tests
            MyApp.controller.setAutoCropEnabled(false);
        }
    }

    /** The menu's share button: its QR item decodes the page's own QR code and opens its link, its send item starts the system chooser with the image. */
    @Test
    public void shareMenuScansQrAndSendsTheImage() throws Exception {
        String link = "https://example.org/own-code";
        BitMatrix code = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 120, 120);
        Bitmap page = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) page.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        actViewImage viewer = openWithMenuKey(save(page, "code.png"));

        Intent opened = shareItem(viewer, MenuAction.SCAN_QR);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());

        Intent chooser = shareItem(viewer, MenuAction.SEND_TO);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** The menu key, the menu's share button, the item of the share list; the activity it started. */
    private static Intent shareItem(actViewImage viewer, MenuAction item) {
        ImageFolderTest.press(viewer, KeyEvent.KEYCODE_M);
        viewer.findViewById(R.id.menu_icon_view_gallery).performClick();
        ImageFolderTest.settle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item.getCode(), item.getCode());
        ImageFolderTest.settle();
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /**
     * From the image viewer, with sync on to a OneDrive folder in a paid state the test makes: a key bound to the sync
     * upload sends the sync database to the drive (the viewer's handler passes the upload on to the main screen, which sends it).
     */
    @Test
    public void syncUploadKeySendsToTheDrive() throws Exception {
        paid();
        File drive = tmp.newFolder("drive");
        System.setProperty("stubs.onedrive.root", drive.getPath());
        try {
            MyApp.settings.setSyncEnabled(true);
            MyApp.settings.setSyncHost("od1");
            android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            // a WebP page (the sync leaves out JPEG, PNG, GIF and BMP images outside the device's storage)
            Bitmap page = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.RED);
            File image = new File(tmp.getRoot(), "u1.webp");
            try (FileOutputStream out = new FileOutputStream(image)) {
                page.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
            }
            actViewImage viewer = ImageFolderTest.open(image, () -> {
                List<KeyBindings.KeyBinding> keys = new ArrayList<>();
                KeyBindings.addBindingToList(keys, KeyEvent.KEYCODE_U, ActionCommand.SYNC_UPLOAD, "upload");
                assertTrue(KeyBindings.saveBindings(PageType.IMAGE, keys));
            });
            // the drive's folder saved in the connection list, named by the sync host
            assertTrue(MyApp.controller.addBookmark(RuntimeEnvironment.getApplication(), app.config.ConnectionProfile.parse(app.config.ConnectionProfile.serialize("od1", "cloud",
                    app.config.Protocol.ONEDRIVE.getCode(), 0, "", 0, "", "", false, "", true, true, "/", false, true, "cloud")), true));
            ImageFolderTest.press(viewer, KeyEvent.KEYCODE_U);
            File uploaded = new File(drive, "ezview_sync.db");
            assertTrue(java.util.Arrays.toString(drive.list()), ImageFolderTest.await(uploaded::isFile));
        } finally {
            System.clearProperty("stubs.onedrive.root");
        }
    }

    /** The latest message (ToastHelper makes it on its own looper thread, then shows it on the main one). */
    private static String awaitToast() {
        ImageFolderTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void paid() {
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context ctx) {
                return true;
            }
        };
    }
}
