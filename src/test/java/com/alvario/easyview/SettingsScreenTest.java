/*
 * Drives the settings activity under Robolectric and checks its page navigation. A row click shows
 * a page fragment, the header text shows that page's title, and back returns to the first page
 * without closing the screen. Back on the first page finishes the activity.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import app.settings2.CacheSettingsFragment;
import app.settings2.ImageSettingsFragment;
import app.settings2.MainSettingsFragment;
import app.settings2.SettingsFragment;
import app.settings2.SettingsFragment2;
import app.settings2.TextSettingsFragment;

/** The settings screen opens on its first page, each row opens its page, back returns. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Returns the last fragment in the manager's list that is added and not hidden, or null when
     * there is none; callers expect the visible page to come last.
     */
    private static Fragment shown(actOption option) {
        Fragment last = null;
        for (Fragment f : option.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) last = f;
        }
        return last;
    }

    private static void open(actOption option, int row, Class<?> page) {
        option.findViewById(row).performClick();
        // Runs the tasks the click posted to the main looper; until they run, the page is not yet
        // shown.
        ShadowLooper.idleMainLooper();
        Fragment f = shown(option);
        assertNotNull(f);
        assertEquals(page, f.getClass());
        TextView title = option.findViewById(R.id.setting_name);
        // Every page class must extend app.settings2.BaseFragment, or this cast throws.
        assertEquals(option.getString(((app.settings2.BaseFragment) f).getTitleRes()), title.getText().toString());
        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(MainSettingsFragment.class, shown(option).getClass());
        // Back must only pop the page here; a finishing activity would mean it left the settings.
        assertFalse("back from a page stays in the settings", option.isFinishing());
    }

    @Test
    public void everyPageOpensFromTheFirstOneAndBackLeaves() {
        ActivityController<actOption> c = Robolectric.buildActivity(actOption.class).setup();
        // Also runs tasks posted with up to 100 ms delay before the first page is checked.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        actOption option = c.get();
        assertEquals(MainSettingsFragment.class, shown(option).getClass());

        open(option, R.id.settings_page_app, SettingsFragment2.class);
        open(option, R.id.settings_page_app_action, SettingsFragment.class);
        open(option, R.id.settings_page_text, TextSettingsFragment.class);
        open(option, R.id.settings_page_image, ImageSettingsFragment.class);
        open(option, R.id.settings_page_network, CacheSettingsFragment.class);

        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Checked with no looper idle, so finishing must start within onKeyDown itself.
        assertTrue("back on the first page closes the settings", option.isFinishing());
    }
}
