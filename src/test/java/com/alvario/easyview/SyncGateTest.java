package com.alvario.easyview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.viewer.option.ActionCommand;

/**
 * In the free edition, the reader's sync upload (a touch zone bound to it) and the sync
 * settings are refused with the purchase gate's own message.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncGateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MainLooperRestore looper = new MainLooperRestore();

    private static void pump(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            MainLooperRestore.idle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
            Thread.sleep(20);
        }
    }

    @Test
    public void freeEditionGetsTheGateMessage() throws Exception {
        File file = tmp.newFile("story.txt");
        Files.write(file.toPath(), "A line to read.\n".getBytes(StandardCharsets.UTF_8));
        MyApp.settings.setTtsAutoStart(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), actMain.class);
        intent.putExtra(actMain.EXTRA_OPEN_PATH, file.getPath());
        actMain main = Robolectric.buildActivity(actMain.class, intent).setup().get();
        pump(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        actViewText reader = Robolectric.buildActivity(actViewText.class, started).setup().get();
        // the text is read and laid out first (bounded): the reader's own load messages would replace the gate's
        com.alvario.easyview.ezview.TEzViewText view = actViewText.textViewOf(reader);
        for (int i = 0; i < 300 && (view.getCount() <= 0 || view.isLoading()); i++) pump(1);
        pump(10);
        ShadowToast.reset();

        Method touch = actViewText.class.getDeclaredMethod("handleTouchAction", MotionEvent.class, ActionCommand.class, boolean.class);
        touch.setAccessible(true);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        // the gate's message comes through the program's toast thread, which shows the latest message only:
        // waited for, bounded, the tap given again when a late message of the reader took its place (a loaded machine)
        for (int i = 0; i < 150 && !ShadowToast.showedToast(reader.getString(R.string.NOTE_13STR)); i++) {
            if (i % 50 == 0) touch.invoke(reader, tap, ActionCommand.SYNC_UPLOAD, false);
            pump(1);
        }
        assertTrue(ShadowToast.showedToast(reader.getString(R.string.NOTE_13STR)));
    }

    /** In the free edition, the sync settings' switch (the settings screen's sync row) gives the gate's message; sync stays off. */
    @Test
    public void freeEditionSyncSettingsGetTheGateMessage() throws Exception {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        pump(1);
        main.getTabLayout().getTabAt(app.reader.settings.MenuTab.MENU_TAB_CONFIG.getIndex()).select();
        actOption option = Robolectric.buildActivity(actOption.class, shadowOf(main).getNextStartedActivity()).setup().get();
        pump(2);
        option.findViewById(R.id.settings_sync).performClick();
        pump(1);
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        settings.findViewById(R.id.sw1).performClick();
        pump(2);
        assertTrue(ShadowToast.showedToast(option.getString(R.string.NOTE_13STR)));
        assertFalse(((androidx.appcompat.widget.SwitchCompat) settings.findViewById(R.id.sw1)).isChecked());
        assertFalse(app.viewer.SyncManager.isSyncConfigured());
    }
}
