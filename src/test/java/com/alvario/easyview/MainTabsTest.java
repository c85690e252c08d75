/*
 * Builds the launcher under Robolectric and checks, through the tab manager TabRefreshHelper
 * returns, which browser page class sits at each MenuTab index. It also checks that selecting the
 * find and config tabs starts actMainFind and actOption. The start-page test changes the startup
 * type on the shared static controller, so it puts the file tab back for later tests in the same
 * JVM.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.browser.BookmarkPage;
import app.browser.FavorFragment;
import app.browser.FileTab;
import app.browser.HistoryTab;
import app.browser.TabPagerAdapter;
import app.reader.settings.MenuTab;
import app.viewer.TabRefreshHelper;

/** The launcher hosts the browser pages at their tabs' indexes; find and config open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    @Test
    public void pagesAndScreenTabs() {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        // Runs what setup left queued on the main looper before the pages are inspected.
        ShadowLooper.idleMainLooper();
        TabPagerAdapter pages = TabRefreshHelper.getTabManager();
        assertEquals(4, pages.getItemCount());
        assertSame(FileTab.class, pages.getTab(MenuTab.MENU_TAB_FILE.getIndex()).getClass());
        assertSame(FavorFragment.class, pages.getTab(MenuTab.MENU_TAB_FAVOR.getIndex()).getClass());
        assertSame(HistoryTab.class, pages.getTab(MenuTab.MENU_TAB_HISTORY.getIndex()).getClass());
        assertSame(BookmarkPage.class, pages.getTab(MenuTab.MENU_TAB_BOOKMARK.getIndex()).getClass());
        // The accessor must hand back the very object held in the public field, checked by
        // identity.
        assertSame(MyApp.app.getPermissionLauncher(), MyApp.app.permissionLauncher);

        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_HISTORY.getIndex()).select();
        assertEquals(MenuTab.MENU_TAB_HISTORY.getIndex(), pages.getSelectedIndex());
        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_FIND.getIndex()).select();
        // These two tabs open a screen each; the class name in the started intent tells which one.
        assertEquals(actMainFind.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.getTabLayout().getTabAt(MenuTab.MENU_TAB_CONFIG.getIndex()).select();
        assertEquals(actOption.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The start page chosen in the storage settings is the page the launcher opens on. */
    @Test
    public void opensOnTheStartPageChosen() {
        MyApp.controller.setStartupType(MenuTab.MENU_TAB_HISTORY);
        try {
            Robolectric.buildActivity(actMain.class).setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals(MenuTab.MENU_TAB_HISTORY.getIndex(), TabRefreshHelper.getTabManager().getSelectedIndex());
        } finally {
            // Restored in finally so a failed assertion still leaves the file tab as the startup
            // page for later tests.
            MyApp.controller.setStartupType(MenuTab.MENU_TAB_FILE);
        }
    }
}
