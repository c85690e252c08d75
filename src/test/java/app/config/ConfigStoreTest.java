/*
 * Checks ConfigStore's save and load under Robolectric, each test in its own TemporaryFolder. A
 * store that finds no file at the path becomes ready once a value is put, saves it, and a fresh
 * store loads the same values back. An empty file makes loading fail and keeps the store unready
 * even after a put. A path with capitals is loaded from the same path it was saved under. Every
 * store gets the application context and a full file path.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The settings file the settings rest on: its first save, its read-back, a damaged file. */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    /**
     * A new folder for each test, so no settings file is left over from another test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFirstStartSavesTheFileAndAnotherStoreReadsItBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String path = new File(tmp.getRoot(), "easyview.ezvcfg").getPath();
        ConfigStore first = new ConfigStore();
        // A missing file makes loadFile return false, yet the store still takes puts.
        assertFalse("no file yet", first.loadFile(ctx, path));
        assertFalse("nothing to save while empty", first.isReady());
        first.putString("App", "App.Close.Auto", "MIN_30");
        first.putBoolean("App", "App.HighContrast", true);
        assertTrue(first.isReady());
        assertTrue(first.save(ctx, path));
        // A successful save sets the count of unsaved changes back to zero.
        assertEquals(0, first.getChangeCount());

        ConfigStore next = new ConfigStore();
        assertTrue(next.loadFile(ctx, path));
        assertEquals("MIN_30", next.getString("App", "App.Close.Auto", ""));
        assertTrue(next.getBoolean("App", "App.HighContrast", false));
    }

    @Test
    public void aDamagedFileIsNotTakenAsLoadedSoItIsNotSavedOver() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = new File(tmp.getRoot(), "easyview.ezvcfg");
        // A zero-length file stands for a damaged settings file.
        Files.write(file.toPath(), new byte[0]);
        ConfigStore store = new ConfigStore();
        assertFalse(store.loadFile(ctx, file.getPath()));
        store.putString("App", "App.Close.Auto", "MIN_5");
        // Unlike the first test, a put here does not make the store ready, because the file exists
        // but failed to load.
        assertFalse(store.isReady());
    }

    /** A settings file whose name has capitals is read back from the very name it was saved under. */
    @Test
    public void aNameWithCapitalsIsReadBackAfterItsSave() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String path = new File(tmp.getRoot(), "EasyView.ezvcfg").getPath();
        // This store never calls loadFile: it only puts a value and saves, then a second store
        // reads the file from the same mixed-case path.
        ConfigStore first = new ConfigStore();
        first.putString("App", "App.Close.Auto", "MIN_30");
        assertTrue(first.save(ctx, path));

        ConfigStore next = new ConfigStore();
        assertTrue(next.loadFile(ctx, path));
        assertEquals("MIN_30", next.getString("App", "App.Close.Auto", ""));
    }
}
