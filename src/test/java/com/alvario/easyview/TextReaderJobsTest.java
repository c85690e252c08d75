package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.alvario.easyview.ezview.TEzViewText;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The text reader's jobs from the program's start: a .txt handed to the launcher opens in the
 * reader, where the user turns pages, finds text, keeps bookmarks and changes the
 * display. LEGACY looper as in TextOpenTest; the touch-area guide that shows over the first
 * open is closed as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextReaderJobsTest {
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

    private void close() throws Exception {
        TextReaderScreen.close(reader);
        reader = null;
    }

    @After
    public void tearDown() throws Exception {
        close();
    }

    private File book(String name) throws Exception {
        return TextReaderScreen.book(tmp, name);
    }

    private void key(int code) throws Exception {
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private static void tap(View view, float fx, float fy) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() * fx, y = view.getHeight() * fy;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private SeekBar pageSlider() {
        SeekBar one = reader.get().findViewById(R.id.seek_bar_1);
        return one.getVisibility() == View.VISIBLE ? one : reader.get().findViewById(R.id.seek_bar_2);
    }

    /** The page shows its text; pages turn by key and by a tap on the lower part, and the slider jumps to a page. */
    @Test
    public void pagesTurnByKeyTapAndSlider() throws Exception {
        File file = book("book.txt");
        TEzViewText view = open(file);
        assertTrue(TextReaderScreen.ink(view, new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight())) > 0);
        assertTrue(view.getPageMax() > 5);
        assertEquals(0, view.getPage());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, view.getPage());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, view.getPage());
        tap(view, 0.5f, 0.9f);
        assertEquals(1, view.getPage());

        SeekBar slider = pageSlider();
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 4, true);
        idle();
        assertEquals(4, view.getPage());
        // the page is drawn from its first row, not scrolled part of a row up
        assertEquals(view.getStartOffset(view.getRow()), view.getPageStartPos(-1));
    }

    /** A finger tap in the middle of the page opens the reader's toolbar (the default touch type). */
    @Test
    public void centreTapOpensTheToolbar() throws Exception {
        TEzViewText view = open(book("centre.txt"));
        View toolbar = reader.get().findViewById(R.id.ll_navi_layout);
        assertTrue(!toolbar.isShown());
        tap(view, 0.5f, 0.5f);
        assertTrue(toolbar.isShown());
        assertEquals(0, view.getPage());
    }

    /** The reader closed by the back key on a later page opens the file again on that page. */
    @Test
    public void reopenLandsWhereLeft() throws Exception {
        File file = book("again.txt");
        TEzViewText view = open(file);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        int page = view.getPage();
        assertTrue(page > 0);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue("back closes the reader", reader.get().isFinishing());
        close();
        assertEquals(page, open(file).getPage());
    }

    /** Alt+B: the bookmark list of the open file, its rows laid out. */
    private androidx.recyclerview.widget.RecyclerView bookmarkList() throws Exception {
        long t = SystemClock.uptimeMillis();
        reader.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        reader.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        androidx.recyclerview.widget.RecyclerView list = sheet.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 8000);
        return list;
    }

    /**
     * The bookmark button with its title dialog confirmed (a memo typed) keeps the page's position among the file's
     * bookmarks; the list shows the file's row and the bookmark's row with its memo and its place's text; a long press on
     * the bookmark's row, pages later, shows its page again; its row menu deletes it.
     */
    @Test
    public void bookmarkAddedAtThePage() throws Exception {
        File file = book("marks.txt");
        TEzViewText view = open(file);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        int at = view.getBookmarkPosition(-1), page = view.getPage();
        assertTrue(at > 0);
        reader.get().findViewById(R.id.addBookmark).performClick();
        idle();
        // the suggested title: the book's title as a header over the page's first line
        android.widget.TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.pageLabelEdit);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("<marks.txt>\nline number"));
        ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bmEdLabel)).setText("second page");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        java.util.List<app.files.FileRecord> marks = MyApp.app.getBookmarkStore().listEntries(reader.get(), file.getPath(), null);
        assertEquals(1, marks.size());
        assertEquals(at, marks.get(0).getMinPage());

        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(page + 2, view.getPage());
        androidx.recyclerview.widget.RecyclerView list = bookmarkList();
        assertEquals(2, list.getAdapter().getItemCount());
        android.widget.TextView memo = list.getChildAt(1).findViewById(R.id.tagText);
        android.widget.TextView place = list.getChildAt(1).findViewById(R.id.infoText);
        assertEquals("second page", memo.getText().toString());
        assertTrue(place.getText().toString(), place.getText().toString().contains("line number"));
        list.getChildAt(1).performLongClick();
        idle();
        assertEquals(page, view.getPage());

        // a tap on the row opens its menu; "delete" with its confirmation removes the bookmark
        list = bookmarkList();
        Dialog sheet = ShadowDialog.getLatestDialog();
        list.getChildAt(1).performClick();
        idle();
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) shown.get(shown.size() - 1);
        menu.getListView().performItemClick(null, 0, 0);
        idle();
        shown.get(shown.size() - 1).findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(MyApp.app.getBookmarkStore().listEntries(reader.get(), file.getPath(), null).isEmpty());
        sheet.dismiss();
        idle();
    }

    /** A bookmark added with the bookmark button shows the bookmark marker over its page. */
    @Test
    public void bookmarkAddedShowsTheMarker() throws Exception {
        open(book("marker.txt"));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        View marker = reader.get().findViewById(R.id.textViewBookmark);
        assertFalse(marker.getVisibility() == View.VISIBLE);
        reader.get().findViewById(R.id.addBookmark).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(View.VISIBLE, marker.getVisibility());
    }

    /**
     * A key bound to the history (the key settings) opens the history list: the files just read, newest first; a long
     * press on one opens it in the reader where it was left.
     */
    @Test
    public void historyKeyListsAndOpensTheFilesRead() throws Exception {
        File first = book("first.txt");
        TEzViewText view = open(first);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        int page = view.getPage();
        close();
        open(book("second.txt"));
        close();
        app.viewer.KeyBindings keys = new app.viewer.KeyBindings(app.reader.settings.PageType.TEXT);
        keys.loadBindings();
        keys.addBinding(false, KeyEvent.KEYCODE_CAMERA, app.viewer.option.ActionCommand.HISTORY, "camera");
        app.viewer.KeyBindings.saveBindings(app.reader.settings.PageType.TEXT, keys.getBindings());
        try {
            open(book("third.txt"));
            key(KeyEvent.KEYCODE_CAMERA);
            androidx.recyclerview.widget.RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
            list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 600, 8000);
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                names.append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.nameText)).getText()).append('|');
            }
            assertTrue(names.toString(), names.toString().startsWith("third.txt|second.txt|first.txt|"));
            list.getChildAt(2).performLongClick();
            idle();
            Intent started = shadowOf(reader.get()).getNextStartedActivity();
            close();
            ShadowLooper.pauseMainLooper();
            reader = Robolectric.buildActivity(actViewText.class, started).setup();
            ShadowLooper.unPauseMainLooper();
            TEzViewText again = actViewText.textViewOf(reader.get());
            for (int i = 0; i < 100 && (again.getCount() <= 0 || again.isLoading()); i++) idle();
            assertTrue(again.getFileName().contains("first.txt"));
            assertEquals(page, again.getPage());
        } finally {
            keys.loadBindings();
            app.viewer.KeyBindings.removeBinding(keys.getBindings(), app.viewer.KeyBindings.indexOfKey(keys.getBindings(), KeyEvent.KEYCODE_CAMERA));
            app.viewer.KeyBindings.saveBindings(app.reader.settings.PageType.TEXT, keys.getBindings());
        }
    }

    /** A key bound to "copy page" (the key settings), two pages on, puts that page's lines on the clipboard. */
    @Test
    public void copyPageKeyCopiesTheShownPage() throws Exception {
        MyApp.app.prepareOpen(Robolectric.buildActivity(actMain.class).setup().get());
        app.viewer.KeyBindings keys = new app.viewer.KeyBindings(app.reader.settings.PageType.TEXT);
        keys.loadBindings();
        keys.addBinding(false, KeyEvent.KEYCODE_CAMERA, app.viewer.option.ActionCommand.COPY_PAGE, "camera");
        app.viewer.KeyBindings.saveBindings(app.reader.settings.PageType.TEXT, keys.getBindings());
        try {
            TEzViewText view = open(book("copy.txt"));
            key(KeyEvent.KEYCODE_VOLUME_DOWN);
            key(KeyEvent.KEYCODE_VOLUME_DOWN);
            int top = view.getRow();
            assertTrue(top > 0);
            key(KeyEvent.KEYCODE_CAMERA);
            android.content.ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager.class);
            assertTrue(clip.hasPrimaryClip());
            String text = clip.getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(text, text.startsWith(view.getPageTextAt(top, false, true).trim() + "\n"));
            for (int row = top; row < top + view.getPageLine(); row++) {
                assertTrue(text, text.contains(view.getPageTextAt(row, false, true).trim() + "\n"));
            }
        } finally {
            keys.loadBindings();
            app.viewer.KeyBindings.removeBinding(keys.getBindings(), app.viewer.KeyBindings.indexOfKey(keys.getBindings(), KeyEvent.KEYCODE_CAMERA));
            app.viewer.KeyBindings.saveBindings(app.reader.settings.PageType.TEXT, keys.getBindings());
        }
    }

    /** A larger font (the ']' key) lays the text out again: fewer lines a page, more pages. */
    @Test
    public void fontSizeRelaysPages() throws Exception {
        TEzViewText view = open(book("display.txt"));
        int pages = view.getPageMax(), perPage = view.getPageLine();
        float size = MyApp.config.getFontSize();
        try {
            for (int i = 0; i < 8; i++) key(KeyEvent.KEYCODE_RIGHT_BRACKET);
            assertEquals(size + 4.0f, MyApp.config.getFontSize(), 0.01f);
            assertTrue(view.getPageLine() < perPage);
            assertTrue(view.getPageMax() > pages);
        } finally {
            MyApp.config.setFontSize(size);
            MyApp.config.save(reader.get());
        }
    }

    /** A word typed in the find field (Enter) is found from the shown page on (next: after it, previous: before it); the hits are listed, a tap on one shows its page. */
    @Test
    public void findListsHitsAndMovesToThem() throws Exception {
        TEzViewText view = open(book("find.txt"));
        // the toolbar's find button, then the word typed and Enter in the find field
        reader.get().findViewById(R.id.menuFind).performClick();
        idle();
        android.widget.EditText field = reader.get().findViewById(R.id.findText);
        field.setText("number 250");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        androidx.recyclerview.widget.RecyclerView list = reader.get().findViewById(R.id.recycler_back_sub);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, view.getPage());
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        list.getChildAt(0).findViewById(R.id.item_snippet).performClick();
        idle();
        int page = view.getPage();
        assertTrue(page > 0);
        assertEquals(view.getRowOfIndex(view.textBuffer.toString().indexOf("number 250")) / view.getPageLine(), page);

        // previous: from that page back to the start, "number 3" is on lines 3 and 30-39 only
        field.setText("number 3");
        ((android.view.ViewGroup) field.getParent()).findViewById(R.id.btnTextFindPrev).performClick();
        idle();
        assertEquals(11, list.getAdapter().getItemCount());
    }

    /** A tap on the toolbar's page number opens the page entry; a number typed there and Enter show that page. */
    @Test
    public void pageNumberGoesToPage() throws Exception {
        TEzViewText view = open(book("goto.txt"));
        assertTrue(view.getPageMax() > 5);
        View bar = reader.get().findViewById(R.id.seek_bar_group_1);
        bar.findViewById(R.id.act_view_text_find_view_by_id_0923).performClick();
        idle();
        View entry = reader.get().findViewById(R.id.groupZoomInput);
        assertEquals(View.VISIBLE, entry.getVisibility());
        android.widget.EditText number = entry.findViewById(R.id.editValue);
        assertEquals("1", number.getText().toString());
        number.setText("5");
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(4, view.getPage());
    }

    /** Shift+']' widens the side margins: the setting is kept and the reader's view takes it. */
    @Test
    public void marginKeyWidensTheMargins() throws Exception {
        TEzViewText view = open(book("margins.txt"));
        int width = MyApp.config.getMarginWidth(), right = MyApp.config.getMarginRight(), left = view.getMarginLeft();
        try {
            long t = SystemClock.uptimeMillis();
            int meta = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
            reader.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_RIGHT_BRACKET, 0, meta));
            reader.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_RIGHT_BRACKET, 0, meta));
            idle();
            assertEquals(width + 5, MyApp.config.getMarginWidth());
            assertEquals(right + 5, MyApp.config.getMarginRight());
            assertTrue(view.getMarginLeft() > left);
        } finally {
            MyApp.config.setMarginWidth(width);
            MyApp.config.setMarginRight(right);
            MyApp.config.save(reader.get());
        }
    }

    /**
     * In the reader's view options, the colour dialog's text colour set in the picker (hex typed, OK)
     * becomes the colour the page's text is drawn in.
     */
    @Test
    public void textColourPickedInTheViewOptions() throws Exception {
        TEzViewText view = open(book("colour.txt"));
        String colour = MyApp.config.getTextColor();
        try {
            reader.get().findViewById(R.id.readerMode).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.reader_settings_panel_find_view_by_id_09d2).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.txtTextColor).performClick();
            idle();
            Dialog picker = ShadowDialog.getLatestDialog();
            ((android.widget.EditText) picker.findViewById(R.id.text_hex_edit)).setText("FFFF0000");
            picker.findViewById(android.R.id.button1).performClick();
            idle();
            assertEquals("#FF0000", view.getFontColor().toUpperCase());
        } finally {
            MyApp.config.setTextColor(colour);
            MyApp.config.save(reader.get());
        }
    }

    /**
     * In the view options' colour dialog, "theme for text view" on and a style picked: the page (the layout that holds
     * it, as drawn) shows the style's back colour behind the text, in the style's text colour; Light, Dark and Blue each
     * their own.
     */
    @Test
    public void themeStylePaintsThePage() throws Exception {
        TEzViewText view = open(book("theme.txt"));
        app.theme.ThemeStyle style = MyApp.config.getThemeStyle();
        try {
            reader.get().findViewById(R.id.readerMode).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.reader_settings_panel_find_view_by_id_09d2).performClick();
            idle();
            Dialog colours = ShadowDialog.getLatestDialog();
            colours.findViewById(R.id.sw1).performClick();
            idle();
            int[][] expected = {{app.theme.ThemeStyle.LIGHT.getIndex(), R.color.theme_light_back_color, R.color.theme_light_base_text_color},
                    {app.theme.ThemeStyle.DARK.getIndex(), R.color.theme_dark_back_color, R.color.theme_dark_base_text_color},
                    {app.theme.ThemeStyle.BLUE.getIndex(), R.color.theme_blue_back_color, R.color.theme_blue_base_text_color}};
            java.util.Set<Integer> shown = new java.util.HashSet<>();
            for (int[] pick : expected) {
                colours.findViewById(R.id.txt_style).performClick();
                idle();
                ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, pick[0], 0);
                idle();
                int back = reader.get().getColor(pick[1]), text = reader.get().getColor(pick[2]);
                assertEquals(back, pageColour());
                assertEquals(text, android.graphics.Color.parseColor(view.getFontColor()));
                assertTrue(Math.abs(android.graphics.Color.luminance(back) - android.graphics.Color.luminance(text)) > 0.5f);
                shown.add(back);
            }
            assertEquals(3, shown.size());
        } finally {
            MyApp.config.setThemeTextView(false);
            MyApp.config.setThemeStyle(style);
            MyApp.config.save(reader.get());
        }
    }

    /** The colour the page shows at its right edge, half way down (margin, no text): the layout that holds it, drawn. */
    private int pageColour() {
        View page = reader.get().findViewById(R.id.act_view_text_find_view_by_id_0544);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(shot));
        return shot.getPixel(page.getWidth() - 3, page.getHeight() / 2);
    }

    /**
     * The toolbar's colour cell opens the background panel; a picture picked there with the image chooser (which
     * opens above the start folder) paints the page behind the text.
     */
    @Test
    public void colourCellPicturePaintsThePage() throws Exception {
        File pics = tmp.newFolder("pics");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(pics, "red.png"))) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        TEzViewText view = open(book("picture.txt"));
        MyApp.prefs.setStartupPath(reader.get(), pics.getPath());
        try {
            assertTrue(pageColour() != android.graphics.Color.RED);
            TextReaderScreen.toolbarCell(reader.get(), app.reader.settings.ButtonId.BUTTON_COLOR).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.selectButton).performClick();
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            Dialog chooser = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) chooser = d;
            androidx.recyclerview.widget.RecyclerView list = chooser.findViewById(R.id.zip_list_view);
            chooserRow(list, "pics").performClick();
            chooserRow(list, "red.png").performClick();
            for (int k = 0; k < 100 && pageColour() != android.graphics.Color.RED; k++) idle();
            assertEquals(android.graphics.Color.RED, pageColour());
            assertTrue(view.getBackImageFile().endsWith("red.png"));
        } finally {
            MyApp.prefs.setStartupPath(reader.get(), "");
        }
    }

    /** The chooser's row that shows name, once its folder is listed (bounded wait). */
    private static View chooserRow(androidx.recyclerview.widget.RecyclerView list, String name) throws Exception {
        for (int k = 0; k < 200; k++) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (TextReaderScreen.texts(list.getChildAt(i)).contains("|" + name + "|")) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name + " in the chooser");
    }

    /**
     * An empty .txt opens to the program's own message for a file it cannot read as text, with no pages; binary
     * data (a word, then control bytes) is laid out as text (its layout ends).
     */
    @Test
    public void emptyFileGivesTheMessage() throws Exception {
        org.robolectric.shadows.ShadowToast.reset();
        TEzViewText view = open(tmp.newFile("empty.txt"));
        assertEquals(reader.get().getString(R.string.error_resource_data), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, view.getCount());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("a file that fails to open closes its reader", reader.get().isFinishing());
        close();

        byte[] data = new byte[3000];
        java.util.Arrays.fill(data, (byte) 0x10);
        System.arraycopy("word ".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 5);
        File binary = tmp.newFile("binary.txt");
        Files.write(binary.toPath(), data);
        view = open(binary);
        assertTrue(view.getCount() > 0 && !view.isLoading());
    }

    /** An opened text stays open as the main looper's clock moves on (a second), and the history holds it. */
    @Test
    public void openedTextStaysOpenInTheHistory() throws Exception {
        File file = book("kept.txt");
        open(file);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        assertFalse(reader.get().isFinishing());
        boolean listed = false;
        for (Object item : MyApp.controller.getEntryStore().getItems()) {
            listed |= item != null && file.getPath().equals(((app.files.FileRecord) item).getFirstSegment());
        }
        assertTrue(listed);
    }

    /** A paragraph of short English words wraps between words: every row holds whole words. */
    @Test
    public void englishTextWrapsBetweenWords() throws Exception {
        File file = tmp.newFile("words.txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) text.append("word").append(i).append(' ');
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        TEzViewText view = open(file);
        assertTrue(view.getCount() > 5);
        for (int i = 0; i < view.getCount(); i++) {
            String row = view.getPageTextAt(i, false, true).trim();
            assertTrue(row, row.matches("(word\\d+ )*word\\d+"));
        }
    }

    /**
     * The '2' key lays the text out in two columns (narrower lines, so more of them), and a page turn moves past
     * both; '1' (auto, portrait) back in one.
     */
    @Test
    public void twoColumnsKeyRelaysTheText() throws Exception {
        TEzViewText view = open(book("columns.txt"));
        app.viewer.option.SplitMode mode = MyApp.config.getSplitType();
        int rows = view.getCount();
        try {
            key(KeyEvent.KEYCODE_2);
            assertTrue(view.getCount() > rows);
            key(KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(2 * view.getPageLine(), view.getRow());
            key(KeyEvent.KEYCODE_1);
            assertEquals(rows, view.getCount());
        } finally {
            MyApp.config.setSplitMode(mode);
            MyApp.config.save(reader.get());
        }
    }

    /** In the view options' text tab, the encoding row's list (the current one marked), then the encoding picked; the file read again (until read holds, bounded). */
    private void chooseEncoding(Dialog options, app.text2.TextEncoding encoding, app.text2.TextEncoding marked, java.util.function.BooleanSupplier read) throws Exception {
        options.findViewById(R.id.text_encoding_row).performClick();
        idle();
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.text2.TextEncoding.values().length, list.getCount());
        assertEquals(marked.ordinal(), list.getCheckedItemPosition());
        list.performItemClick(null, encoding.ordinal(), 0);
        for (int i = 0; i < 100 && !read.getAsBoolean(); i++) idle();
    }

    /**
     * The view options' text tab: a EUC-KR text read as Big5 (picked in the encoding row) shows other characters;
     * EUC-KR picked there reads it again and its Korean words show.
     */
    @Test
    public void encodingPickedInTheTextTab() throws Exception {
        File file = tmp.newFile("korean.txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) text.append("\uc548\ub155\ud558\uc138\uc694 ").append(i).append('\n');
        Files.write(file.toPath(), text.toString().getBytes("EUC-KR"));
        TEzViewText view = open(file);
        reader.get().findViewById(R.id.readerMode).performClick();
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        String korean = "\uc548\ub155\ud558\uc138\uc694 0";
        chooseEncoding(options, app.text2.TextEncoding.ttBIG5, view.getEncodeType(), () -> !view.isLoading() && view.getCount() > 0 && !view.getPageTextAt(0, false, true).startsWith(korean));
        assertEquals(app.text2.TextEncoding.ttBIG5, view.getEncodeType());
        assertFalse(view.getPageTextAt(0, false, true).contains("\uc548\ub155"));
        chooseEncoding(options, app.text2.TextEncoding.ttKS, app.text2.TextEncoding.ttBIG5, () -> !view.isLoading() && view.getPageTextAt(0, false, true).startsWith(korean));
        assertTrue(view.getPageTextAt(0, false, true).startsWith(korean));
    }

    /**
     * Vertical text chosen in the reader's view options (writing direction, right to left) is the view's layout:
     * a page holds the columns that fit across the view, and the pages are counted in them; the first line (longer
     * than a column) is drawn down the right edge, its column's last character whole inside the drawn area.
     */
    @Test
    public void verticalTextFromTheViewOptions() throws Exception {
        File file = book("vertical.txt");
        Files.write(file.toPath(), ("\u3042".repeat(60) + "\n" + Files.readString(file.toPath())).getBytes(StandardCharsets.UTF_8));
        TEzViewText view = open(file);
        layout.LayoutMode mode = MyApp.config.getVerticalMode();
        try {
            reader.get().findViewById(R.id.readerMode).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.reader_settings_panel_find_view_by_id_09ff).performClick();
            idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                    .performItemClick(null, layout.LayoutMode.VERT_RTL.getIndex(), 0);
            idle();
            assertTrue(view.vertical);
            assertEquals(layout.LayoutMode.VERT_RTL, view.writingMode);
            int across = view.getWidth() - view.getMarginLeft() - view.getMarginRight(), column = view.getTextWidth();
            assertTrue(view.getPageLine() * column <= across + column / 2 && (view.getPageLine() + 1) * column > across);
            assertEquals((view.getCount() + view.getPageLine() - 1) / view.getPageLine(), view.getPageMax());
            int right = view.getWidth() - view.getMarginRight();
            assertTrue(TextReaderScreen.ink(view, new android.graphics.Rect(right - column, 0, right, view.getHeight() / 2)) > 0);
            int bottom = view.getHeight() - view.getPaddingBottom() - view.getMarginBottom();
            assertTrue(TextReaderScreen.ink(view, new android.graphics.Rect(right - column, bottom - column, right, bottom)) > 0);
            assertEquals(0, TextReaderScreen.ink(view, new android.graphics.Rect(right - column, bottom - 2, right, bottom)));
        } finally {
            MyApp.config.setVerticalView(mode);
            MyApp.config.save(reader.get());
        }
    }

    /** In vertical writing an EPUB's image is loaded as its page is drawn: its (red) pixels are on the next page. */
    @Test
    public void verticalEpubDrawsItsImage() throws Exception {
        layout.LayoutMode mode = MyApp.config.getVerticalMode();
        MyApp.config.setVerticalView(layout.LayoutMode.VERT_RTL);
        MyApp.config.save(RuntimeEnvironment.getApplication());
        try {
            TEzViewText view = open(app.doc.BookFormatsTest.epub(tmp.newFile("pictured.epub"), true, BookOpenTest.redPng()));
            view.goPage(true, false);
            int red = 0;
            for (int i = 0; i < 10 && red == 0; i++) {
                idle();
                android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                view.draw(new android.graphics.Canvas(page));
                for (int x = 0; x < page.getWidth(); x++) for (int y = 0; y < page.getHeight(); y++) if (page.getPixel(x, y) == android.graphics.Color.RED) red++;
            }
            assertTrue(red > 0);
        } finally {
            MyApp.config.setVerticalView(mode);
            MyApp.config.save(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * On the view options' Options tab a pick is what its row then shows and what is stored: "70%" for the
     * control transparency (the picker stored the code one below), "Fast" for text processing (read back as "Exact").
     */
    @Test
    public void optionsTabPicksAreWhatTheRowsShow() throws Exception {
        open(book("options.txt"));
        app.reader.settings.ProgressPercent alpha = MyApp.config.getControlAlpha();
        app.viewer.option.SearchMode processing = MyApp.config.getTextProcessingType();
        try {
            reader.get().findViewById(R.id.readerMode).performClick();
            idle();
            Dialog options = ShadowDialog.getLatestDialog();
            android.widget.TextView opacity = options.findViewById(R.id.reader_settings_panel_find_view_by_id_0a14);
            android.widget.TextView mode = options.findViewById(R.id.reader_settings_panel_find_view_by_id_09a2);
            opacity.performClick();
            idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 0);
            idle();
            assertEquals("70%", opacity.getText().toString());
            assertEquals(app.reader.settings.ProgressPercent.PER_70, MyApp.config.getControlAlpha());
            mode.performClick();
            idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
            idle();
            assertEquals("Fast", mode.getText().toString());
        } finally {
            MyApp.config.setAlphaMode(alpha);
            MyApp.config.setTextProcessing(processing);
            MyApp.config.save(reader.get());
        }
    }

    /** Auto-scroll started by its key stops when the user comes back to the reader after the screen went off. */
    @Test
    public void autoScrollStopsAfterTheScreenWasOff() throws Exception {
        MyApp.app.prepareOpen(Robolectric.buildActivity(actMain.class).setup().get());
        app.viewer.KeyBindings keys = new app.viewer.KeyBindings(app.reader.settings.PageType.TEXT);
        keys.loadBindings();
        keys.addBinding(false, KeyEvent.KEYCODE_CAMERA, app.viewer.option.ActionCommand.AUTO_SCROLL, "camera");
        app.viewer.KeyBindings.saveBindings(app.reader.settings.PageType.TEXT, keys.getBindings());
        try {
            TEzViewText view = open(book("auto.txt"));
            key(KeyEvent.KEYCODE_CAMERA);
            assertTrue(view.isAutoScrolling());
            android.os.PowerManager power = RuntimeEnvironment.getApplication().getSystemService(android.os.PowerManager.class);
            shadowOf(power).turnScreenOn(false);
            reader.pause().stop();
            shadowOf(power).turnScreenOn(true);
            reader.restart().start().resume();
            idle();
            assertFalse(view.isAutoScrolling());
        } finally {
            keys.loadBindings();
            app.viewer.KeyBindings.removeBinding(keys.getBindings(), app.viewer.KeyBindings.indexOfKey(keys.getBindings(), KeyEvent.KEYCODE_CAMERA));
            app.viewer.KeyBindings.saveBindings(app.reader.settings.PageType.TEXT, keys.getBindings());
        }
    }
}
