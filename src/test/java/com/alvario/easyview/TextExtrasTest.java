package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.alvario.easyview.ezview.TEzViewText;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The text reader's extra jobs from the program's start: auto-scroll (B6). Opened as in TextReaderJobsTest (LEGACY looper, the touch guide closed).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextExtrasTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<actViewText> reader;

    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private TEzViewText open(File file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, file.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        ShadowLooper.pauseMainLooper();
        reader = Robolectric.buildActivity(actViewText.class, started).setup();
        ShadowLooper.unPauseMainLooper();
        idle();
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing()) {
            guide.findViewById(R.id.file_manager_close).performClick();
            idle();
        }
        return actViewText.textViewOf(reader.get());
    }

    @After
    public void tearDown() throws Exception {
        if (reader != null) {
            reader.pause().stop().destroy();
            reader = null;
            idle();
        }
    }

    private File book(String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 400; i++) sb.append("line number ").append(i).append('\n');
        File file = tmp.newFile(name);
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * B6: with the user's auto-scroll settings (by page, every 2 s, the shortest time it takes), the quick menu's auto-scroll
     * button starts the scroll and the page advances as time passes; the button again stops it.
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
        } finally {
            MyApp.config.setAutoScrollType(type);
            MyApp.config.setAutoScrollTime(time);
        }
    }
}

