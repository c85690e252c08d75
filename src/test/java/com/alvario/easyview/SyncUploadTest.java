package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.files.FileRecord;
import app.viewer.AppController;
import app.viewer.option.ActionCommand;

/**
 * E4 from the reader: with sync on (a paid state only this test makes), the reader's sync upload
 * (a touch zone bound to it) reaches the main screen, which hands the file's record to SyncManager:
 * the record stands in the pending sync list.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    @After
    public void freshController() {
        MyApp.controller = null;
        AppController.initApp(RuntimeEnvironment.getApplication());
    }

    private static void pump(int times) {
        for (int i = 0; i < times; i++) MainLooperRestore.idleMainLooper();
    }

    @Test
    public void readerUploadReachesTheSyncList() throws Exception {
        new AppController(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasPurchase(Context ctx) {
                return true;
            }
        };
        File file = tmp.newFile("story.txt");
        Files.write(file.toPath(), "A line to read.\n".getBytes(StandardCharsets.UTF_8));
        MyApp.settings.setTtsAutoStart(false);
        MyApp.settings.setSyncEnabled(true);
        MyApp.settings.setSyncHost("od1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, file.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        pump(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        actViewText reader = Robolectric.buildActivity(actViewText.class, started).setup().get();
        pump(10);
        new File(MyApp.controller.getSyncPath()).delete();

        Method touch = actViewText.class.getDeclaredMethod("handleTouchAction", MotionEvent.class, ActionCommand.class, boolean.class);
        touch.setAccessible(true);
        touch.invoke(reader, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0), ActionCommand.SYNC_UPLOAD, false);
        pump(5);

        File pending = new File(MyApp.controller.getSyncPath());
        assertTrue(pending.getPath(), pending.isFile());
        List<String> lines = Files.readAllLines(pending.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> file.getPath().equals(FileRecord.parse(l).getFirstSegment())));
    }
}
