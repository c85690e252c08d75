/*
 * Checks that the settings screen's about entry opens a dialog with three tabs and shows each
 * page's text. The test opens settings through AdsGateTest.openSettings, taps the entry, then
 * reads the pager's pages and selects the second and third tabs. The main looper is idled after
 * each click or tab selection, so the work they post has run before any view is read.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.dialog.BaseDialog2;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The about pages open from the settings' first page with their texts. */
@RunWith(RobolectricTestRunner.class)
public class AboutRatingTest {

    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @After
    public void closeAll() {
        // Closes every dialog after the test so the about dialog opened here is not still showing
        // in the next test.
        BaseDialog2.closeAll();
    }

    @Test
    public void aboutPagesShowTheirTexts() {
        actOption option = AdsGateTest.openSettings();
        option.findViewById(R.id.settings_page_about).performClick();
        // The click posts its work, so the dialog only exists and shows once the looper has run.
        MainLooperRestore.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        TabLayout tabs = d.findViewById(R.id.tabLayout);
        ViewPager2 pager = d.findViewById(R.id.viewPager);
        assertEquals(3, tabs.getTabCount());
        // ViewPager2 keeps its pages in a RecyclerView as its first child, so the page views are
        // reached through it.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        TextView section = pages.getChildAt(0).findViewById(R.id.rvTitle2);
        assertEquals("Build", section.getText().toString());
        TextView sectionText = pages.getChildAt(0).findViewById(R.id.rvSubTitle2);
        assertTrue(sectionText.getText().toString().contains("file tabs"));

        tabs.getTabAt(1).select();
        MainLooperRestore.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        // Child 1 is the second page only while the pages stay laid out in order; the assertion
        // above has already confirmed the pager moved to item 1.
        TextView about = pages.getChildAt(1).findViewById(R.id.txtReadme);
        // The text is passed as the failure message so a mismatch prints what was actually shown.
        assertTrue(about.getText().toString(), about.getText().toString().startsWith("\nA reader for books"));
        tabs.getTabAt(2).select();
        MainLooperRestore.idleMainLooper();
        TextView privacy = pages.getChildAt(2).findViewById(R.id.txtReadme);
        assertTrue(privacy.getText().toString().contains("kept on this device"));
    }
}
