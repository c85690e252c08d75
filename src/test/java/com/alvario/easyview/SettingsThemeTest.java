package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.reader.settings.MenuTab;
import app.theme.CacheSize;

/**
 * A colour scheme picked on the settings screen colours the main screen; the settings screen,
 * drawn again in it, stays open with its pages. LEGACY looper: both
 * screens are recreated from posted tasks, which the paused looper cannot run nested.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class SettingsThemeTest {
    private static int tabColour(actMain main) {
        return ((MaterialShapeDrawable) main.getTabLayout().getBackground()).getFillColor().getDefaultColor();
    }

    /** The app page's colour-scheme row, then the scheme's row in its picker. */
    private static void pickScheme(actOption option, CacheSize scheme) {
        option.findViewById(R.id.settings_page_app).performClick();
        ShadowLooper.idleMainLooper();
        option.findViewById(R.id.cache_value).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(picker);
        RecyclerView rows = picker.findViewById(R.id.icon_recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 2000);
        rows.findViewHolderForAdapterPosition(scheme.getIndex()).itemView.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void schemesPickedInTheSettingsColourTheLauncherAndTheSettingsStayOpen() {
        ActivityController<actMain> mainController = Robolectric.buildActivity(actMain.class).setup();
        actMain main = mainController.get();
        ShadowLooper.idleMainLooper();
        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_CONFIG.getIndex()).select();
        Intent started = shadowOf(main).getNextStartedActivity();
        mainController.pause();
        ActivityController<actOption> optionController = Robolectric.buildActivity(actOption.class, started).setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        actOption option = optionController.get();

        pickScheme(option, CacheSize.DARK);
        assertEquals("dark", MyApp.settings.getThemeName(option));
        // the launcher, told by the pick, was drawn again in the new scheme
        assertNotSame(main, mainController.get());
        assertEquals(0xFF303030, tabColour(mainController.get()));
        // the settings screen, drawn again too, is open with its pages
        assertNotSame(option, optionController.get());
        option = optionController.get();
        assertFalse(option.isFinishing());

        pickScheme(option, CacheSize.BROWN);
        assertEquals("brown", MyApp.settings.getThemeName(option));
        assertEquals(0xFF6D4C41, tabColour(mainController.get()));
        assertFalse(optionController.get().isFinishing());
        assertNotNull(optionController.get().findViewById(R.id.settings_page_about));
    }
}
