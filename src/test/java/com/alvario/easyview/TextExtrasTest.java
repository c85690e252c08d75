package com.alvario.easyview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvario.easyview.ezview.TEzViewText;

import app.viewer.AppController;
import app.viewer.option.ScrollUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The text reader's extra jobs from the program's start: auto-scroll and replace/save (gated in the
 * free edition, written to the file in a paid state the test makes). Opened as in TextReaderJobsTest (LEGACY looper, the touch guide closed).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextExtrasTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<actViewText> reader;

    private static void idle() throws Exception {
        TextReaderScreen.idle();
    }

    private TEzViewText open(File file) throws Exception {
        reader = TextReaderScreen.open(file);
        return actViewText.textViewOf(reader.get());
    }

    @After
    public void tearDown() throws Exception {
        TextReaderScreen.close(reader);
        reader = null;
    }

    private File book(String name) throws Exception {
        return TextReaderScreen.book(tmp, name);
    }

    /** The latest dialog's list (an AlertDialog's choices or a custom list) gets the user's pick. */
    private static void choose(int index) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : null;
        if (list == null) list = findList(dialog.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getItemIdAtPosition(index));
        idle();
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * With the user's auto-scroll settings (by page, every 2 s, the shortest time it takes), the quick menu's auto-scroll
     * button starts the scroll and the page advances as time passes; the button again stops it. By pixel, the text moves on.
     */
    @Test(timeout = 120000)
    public void autoScrollAdvancesFromTheQuickMenu() throws Exception {
        ScrollUnit type = MyApp.config.getAutoScrollType();
        int time = MyApp.config.getAutoScrollTime();
        MyApp.config.setAutoScrollType(ScrollUnit.PAGE);
        MyApp.config.setAutoScrollTime(2000);
        try {
            TEzViewText view = open(book("auto.txt"));
            assertEquals(0, view.getPage());
            reader.get().findViewById(R.id.title_back_image).performClick();
            idle();
            Dialog menu = ShadowDialog.getLatestDialog();
            menu.findViewById(R.id.quick_menu_autoscroll).performClick();
            idle();
            assertTrue(view.isAutoScrolling());
            long end = System.currentTimeMillis() + 30000;
            while (view.getPage() < 1 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            assertTrue(view.getPage() >= 1);

            reader.get().findViewById(R.id.title_back_image).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.quick_menu_autoscroll).performClick();
            idle();
            assertFalse(view.isAutoScrolling());

            // by pixel: the text moves on as time passes
            MyApp.config.setAutoScrollType(ScrollUnit.PIXEL);
            int row = view.getRow();
            reader.get().findViewById(R.id.title_back_image).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.quick_menu_autoscroll).performClick();
            idle();
            assertTrue(view.isAutoScrolling());
            end = System.currentTimeMillis() + 30000;
            while (view.getRow() <= row + 1 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            assertTrue(view.getRow() > row + 1);
        } finally {
            MyApp.config.setAutoScrollType(type);
            MyApp.config.setAutoScrollTime(time);
        }
    }

    /** The toolbar's more button, then "replace": the find and replace words submitted (all of the text). */
    private void replace(String find, String with) throws Exception {
        reader.get().findViewById(R.id.imageButton2).performClick();
        idle();
        choose(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.viewer_inp_newdirname)).setText(find);
        ((EditText) dialog.findViewById(R.id.viewer_inp_newdirname2)).setText(with);
        ((CheckBox) dialog.findViewById(R.id.viewer_chk_newdirname)).setChecked(true);
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** The toolbar's save button with "overwrite" ticked. */
    private void save() throws Exception {
        reader.get().findViewById(R.id.imageButton3).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox overwrite = dialog.findViewById(R.id.checkBox);
        if (!overwrite.isChecked()) overwrite.performClick();
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** In the free edition: replace shows the gate's message and the text and the file stay. */
    @Test(timeout = 120000)
    public void replaceIsGatedInTheFreeEdition() throws Exception {
        File file = book("free.txt");
        byte[] before = Files.readAllBytes(file.toPath());
        open(file);
        ShadowToast.reset();
        replace("number", "NUMBER");
        assertEquals(reader.get().getString(R.string.NOTE_12STR), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        save();
        assertEquals(reader.get().getString(R.string.NOTE_12STR), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    /** In a paid state made by the test: replace-all changes the text, and save writes it over the file. */
    @Test(timeout = 120000)
    public void replaceAndSaveChangeTheFile() throws Exception {
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context ctx) {
                return true;
            }
        };
        try {
            File file = book("paid.txt");
            open(file);
            replace("number", "NUMBER");
            TEzViewText v = actViewText.textViewOf(reader.get());
            save();
            // The program writes the text back as UTF-16 with its byte-order mark.
            for (int i = 0; i < 40 && !new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16).contains("NUMBER"); i++) idle();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16);
            assertTrue(text.startsWith("line NUMBER 0\nline NUMBER 1\n"));
            assertFalse(text.contains("number"));
        } finally {
            MyApp.controller = null;
            AppController.initApp(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * In the free edition: the furigana menu's "generate" entry leaves ruby generation off (the
     * purchase state behind isRubyGenerate is locked), and its "exclude" entry opens the exclude dictionary.
     */
    @Test(timeout = 120000)
    public void furiganaMenuInTheFreeEdition() throws Exception {
        TEzViewText view = open(book("ruby.txt"));
        boolean generate = MyApp.controller.isRubyGenerate();
        try {
            reader.get().onMenu_TextFurigana(view);
            idle();
            choose(2);
            assertFalse(MyApp.controller.isRubyGenerate());
            Dialog before = ShadowDialog.getLatestDialog();
            reader.get().onMenu_TextFurigana(view);
            idle();
            choose(0);
            assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            MyApp.controller.setChangeRubyGenerate(generate);
        }
    }

    /** The view drawn as on screen. */
    private static android.graphics.Bitmap drawn(View view) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /**
     * In a paid state made by the test: two words put in the furigana menu's name dictionary (東京 -> とうきょう,
     * 大阪 -> おおさか) with the menu's "generate" on: each reading is drawn in the room above its own word of the line
     * 東京から大阪へ (centred over it), none elsewhere.
     */
    @Test(timeout = 120000)
    public void furiganaShowsTheDictionaryReading() throws Exception {
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context context) {
                return true;
            }
        };
        try {
            File file = tmp.newFile("kanji.txt");
            Files.write(file.toPath(), "first line\n\u6771\u4eac\u304b\u3089\u5927\u962a\u3078\n".getBytes(StandardCharsets.UTF_8));
            TEzViewText view = open(file);
            // generation on: the rows keep room over their text; nothing in the dictionary yet
            reader.get().onMenu_TextFurigana(view);
            idle();
            choose(2);
            assertTrue(MyApp.controller.isRubyGenerate());
            android.graphics.Bitmap before = drawn(view);
            String[][] words = {{"\u6771\u4eac", "\u3068\u3046\u304d\u3087\u3046"}, {"\u5927\u962a", "\u304a\u304a\u3055\u304b"}};
            for (String[] word : words) {
                reader.get().onMenu_TextFurigana(view);
                idle();
                choose(1);
                Dialog names = ShadowDialog.getLatestDialog();
                ((EditText) names.findViewById(R.id.edit_1)).setText(word[0]);
                ((EditText) names.findViewById(R.id.edit_2)).setText(word[1]);
                names.findViewById(R.id.button_5).performClick();
                names.findViewById(R.id.button_22).performClick();
                idle();
            }
            android.graphics.Bitmap after = drawn(view);
            // the line's characters start in its row (drawn before); what changed lies above them, in the row's room
            int row = view.getRowOfIndex(view.textBuffer.toString().indexOf("\u6771\u4eac"));
            int lineTop = view.getPaddingTop() + view.getMarginTop() + row * view.getTextHeight(), wordTop = -1, left = -1, right = -1;
            for (int y = lineTop; y < lineTop + view.getTextHeight(); y++) {
                for (int x = 0; x < view.getWidth(); x++) {
                    if (android.graphics.Color.alpha(before.getPixel(x, y)) > 128) {
                        if (wordTop < 0) wordTop = y;
                        left = left < 0 ? x : Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            boolean[] column = new boolean[view.getWidth()];
            for (int y = 0; y < view.getHeight(); y++) {
                for (int x = 0; x < view.getWidth(); x++) {
                    if (before.getPixel(x, y) != after.getPixel(x, y)) {
                        column[x] = true;
                        assertTrue("drawn at " + y + ", the word from " + wordTop, y < wordTop && y >= lineTop);
                    }
                }
            }
            // the changed columns in runs (a reading each); each run centred over its word's two of the line's seven characters
            float cell = (right - left + 1) / 7.0f;
            java.util.List<Float> centres = new java.util.ArrayList<>();
            for (int x = 0, start = -1, gap = 0; x <= view.getWidth(); x++) {
                boolean on = x < view.getWidth() && column[x];
                if (on) {
                    if (start < 0) start = x;
                    gap = 0;
                } else if (start >= 0 && (++gap > cell / 2 || x == view.getWidth())) {
                    centres.add((start + x - gap) / 2.0f);
                    start = -1;
                }
            }
            assertEquals(centres.toString(), 2, centres.size());
            assertEquals(left + cell, centres.get(0), cell / 2);
            assertEquals(left + 5 * cell, centres.get(1), cell / 2);
        } finally {
            MyApp.controller.setChangeRubyGenerate(false);
            MyApp.controller = null;
            AppController.initApp(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * Convert in the free edition: the reader's option menu, "convert" and the options dialog's OK show the
     * gate's message, and no converted copy is written.
     */
    @Test(timeout = 120000)
    public void convertIsGatedInTheFreeEdition() throws Exception {
        File downloads = convert("convert.txt");
        assertEquals(reader.get().getString(R.string.NOTE_12STR), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads, "Download_convert.txt.txt").exists());
    }

    /** The reader's option menu, "convert" and the options dialog's OK; the folder the copy goes to. */
    private File convert(String name) throws Exception {
        open(book(name));
        File downloads = new File(app.config.StorageHelper.getDownloadPath(reader.get()));
        ShadowToast.reset();
        reader.get().findViewById(R.id.readerMode_Image).performClick();
        idle();
        choose(app.reader.settings.ContextMenuAction.FILE_CONVERT.getCode());
        // the options dialog's OK (its builder places OK on the positive button)
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        return downloads;
    }

    /** Convert in a paid state made by the test: the converted copy of the text is written to the download folder. */
    @Test(timeout = 120000)
    public void convertWritesTheCopy() throws Exception {
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context ctx) {
                return true;
            }
        };
        try {
            File copy = new File(convert("paidconvert.txt"), "Download_paidconvert.txt.txt");
            for (int i = 0; i < 40 && !copy.exists(); i++) idle();
            assertTrue(copy.exists());
        } finally {
            MyApp.controller = null;
            AppController.initApp(RuntimeEnvironment.getApplication());
        }
    }
}
