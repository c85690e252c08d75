package com.alvario.easyview;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test support, not a test: the text reader reached from the program's start (LEGACY looper): a file
 * handed to the launcher opens in actViewText, and the touch-area guide shown over the first open is
 * closed as a user does.
 */
final class TextReaderScreen {
    private TextReaderScreen() {
    }

    /** The main looper and the program's own worker loopers run what they hold, a few times over. */
    static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            MainLooperRestore.idleMainLooper();
            Thread.sleep(50);
        }
        MainLooperRestore.idleMainLooper();
    }

    /** The launcher started with the file to open; the reader it starts, set up, its text laid out, with the guide closed. */
    static ActivityController<actViewText> open(File file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, file.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        ShadowLooper.pauseMainLooper();
        ActivityController<actViewText> reader = Robolectric.buildActivity(actViewText.class, started).setup();
        ShadowLooper.unPauseMainLooper();
        idle();
        // a file with content is read and laid out by the program's loader: wait for its lines (bounded)
        com.alvario.easyview.ezview.TEzViewText view = actViewText.textViewOf(reader.get());
        long end = System.currentTimeMillis() + 30000;
        while (file.length() > 0 && (view.getCount() <= 0 || view.isLoading()) && System.currentTimeMillis() < end) {
            idle();
        }
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing()) {
            guide.findViewById(R.id.file_manager_close).performClick();
            idle();
        }
        return reader;
    }

    /**
     * The reader closed as the user leaves it, ended as the system ends a finished screen: finishing,
     * paused, stopped and destroyed (its speech, timers and the messages it posted to itself end with it).
     */
    static void close(ActivityController<actViewText> reader) throws Exception {
        if (reader != null) {
            reader.get().finish();
            MainLooperRestore.reopen();
            reader.pause().stop().destroy();
            idle();
        }
    }

    /** How many pixels of the view, drawn as on screen, are ink (opaque, darker than mid grey) inside the area. */
    static int ink(View view, Rect area) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = Math.max(0, area.left); x < Math.min(area.right, bitmap.getWidth()); x++) {
            for (int y = Math.max(0, area.top); y < Math.min(area.bottom, bitmap.getHeight()); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 128 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) count++;
            }
        }
        return count;
    }

    /** The reader's toolbar opened by a tap in the middle of the page: the icon of its second row's cell of that button. */
    static View toolbarCell(actViewText reader, app.reader.settings.ButtonId button) throws Exception {
        View page = actViewText.textViewOf(reader);
        long t = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        idle();
        androidx.recyclerview.widget.RecyclerView bar = reader.findViewById(R.id.ll_navi_layout).findViewById(R.id.second_list);
        bar.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 3000, 200);
        for (int i = 0; i < bar.getChildCount(); i++) {
            com.alvario.easyview.recyclerview.CellInfo cell = ((com.alvario.easyview.recyclerview.HorizontalListView.ItemAdapter) bar.getAdapter()).getItem(bar.getChildAdapterPosition(bar.getChildAt(i)));
            if (cell.getType() == button) return bar.getChildAt(i).findViewById(R.id.cell_icon);
        }
        throw new AssertionError("no " + button + " in the toolbar");
    }

    /** The texts of the view and its children, each followed by '|' ("|name|" for a row that shows name). */
    static String texts(View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder("|");
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** A UTF-8 text of 400 numbered lines ("line number 0" ...). */
    static File book(TemporaryFolder tmp, String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 400; i++) sb.append("line number ").append(i).append('\n');
        File file = tmp.newFile(name);
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
