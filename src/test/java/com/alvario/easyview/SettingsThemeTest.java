package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
 * D2: a colour scheme picked on the settings screen colours the main screen. LEGACY looper: both
 * screens are recreated from posted tasks, which the paused looper cannot run nested.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class SettingsThemeTest {
    private static int tabColour(actMain main) {
        return ((MaterialShapeDrawable) main.getTabLayout().getBackground()).getFillColor().getDefaultColor();
    }

    @Test
    public void olivePickedInTheSettingsColoursTheLauncherTabs() {
        ActivityController<actMain> mainController = Robolectric.buildActivity(actMain.class).setup();
        actMain main = mainController.get();
        ShadowLooper.idleMainLooper();
        int before = tabColour(main);
        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_CONFIG.getIndex()).select();
        Intent started = shadowOf(main).getNextStartedActivity();
        mainController.pause();
        ActivityController<actOption> optionController = Robolectric.buildActivity(actOption.class, started).setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        actOption option = optionController.get();
        option.findViewById(R.id.settings_page_app).performClick();
        ShadowLooper.idleMainLooper();

        option.findViewById(R.id.cache_value).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(picker);
        RecyclerView rows = picker.findViewById(R.id.icon_recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 2000);
        rows.findViewHolderForAdapterPosition(CacheSize.OLIVE.getIndex()).itemView.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("olive", MyApp.settings.getThemeName(option));
        // the launcher, told by the pick, was drawn again in the new scheme
        assertNotSame(main, mainController.get());
        assertNotEquals(before, 0xFF6B7A2A);
        assertEquals(0xFF6B7A2A, tabColour(mainController.get()));
    }
}
