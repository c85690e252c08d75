/*
 * Shows a tabbed dialog with four content pages in a ViewPager2, kept in step with a TabLayout.
 * The pages are a grouped list from "app/update", then pages from "app/app", "app/privacy" and
 * "app/license". Tab taps, pager swipes and pager settle events all go through selectPage or
 * highlightPage. Together these keep the adapter's selected index, the highlighted tab and the
 * page content in agreement, and showPage loads each page's content through loadOnce. The
 * constructor wires the views, applies light or tinted colours, builds the dialog, and opens the
 * requested start page once the dialog is shown.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.browser.BasePage;
import app.browser.GroupedListPage;
import app.browser.PageAdapter;
import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.viewer.ViewerUtils;
import app.viewer.ThemeUtils;

public class AboutDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    /**
     * Ordinals double as page positions and must match the order pages are added below: UPDATE=0,
     * ABOUT=1, TERM=2, LIC=3.
     */
    public enum AboutPage {UPDATE, ABOUT, TERM, LIC};

    private TabLayout tabLayout = null;
    private ViewPager2 pager = null;
    private PageAdapter pagerAdapter = null;

    /**
     * Start page position taken from the AboutPage ordinal in the constructor; for example, TERM
     * gives 2.
     */
    private int currentPage = -1;

    /**
     * Updates the adapter's selected index, then loads that page's content. Each step has its own
     * try, so a failure in the first still lets the page load.
     */
    public void selectPage(AppCompatActivity activity, int position, boolean setCurretItem) {
        try {
            // The index is written only when it differs, so repeated calls for the same page leave
            // the adapter untouched.
            if (pagerAdapter != null && pagerAdapter.getSelectedIndex() != position) pagerAdapter.setSelectedIndex( position);
        }catch (Exception ignore) {}
        try {
            showPage(activity, position);
        }catch (Exception ignore) {}
    }


    // =========================
// Constructor / Lifecycle
// =========================
    public AboutDialog(AppCompatActivity activity) {
        // With no page given, the dialog opens on the update page.
        this(activity, AboutPage.UPDATE);
    }
    public AboutDialog(AppCompatActivity activity, AboutPage Page) {
        super(activity, R.layout.about, 0, THEME, true, true);
        try {
            this.currentPage = Page.ordinal();
            // tabLayout/pager はダイアログルートViewから直接取得
            this.tabLayout = getRootView().findViewById(R.id.tabLayout);
            if (this.tabLayout != null) {
                try {
                    // Removes at most one tab, at index 3. The pager still holds four pages, so
                    // when this runs, highlightPage's range check skips tab selection for position
                    // 3.
                    if (this.tabLayout.getTabCount() > 3) {
                        this.tabLayout.removeTabAt(3);
                    }
                    if (this.tabLayout.getTabCount() > 1) {
                        // The tab at index 1 is relabelled with the license string read through
                        // prefs.
                        TabLayout.Tab termTab = this.tabLayout.getTabAt(1);
                        if (termTab != null) {
                            termTab.setText(MyApp.prefs.getString(activity, R.string.about_license));
                        }
                    }
                } catch (Exception ignore) {}
                this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        // Tapping the already selected tab runs selectPage again for its position.
                        if (getPagerAdapter(AboutDialog.this) != null) {
                            getPagerAdapter(AboutDialog.this).setSelectedIndex(tab.getPosition());
                        }
                        AboutDialog.this.selectPage(activity, tab.getPosition(), true);
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        if (getPagerAdapter(AboutDialog.this) != null) {
                            getPagerAdapter(AboutDialog.this).setSelectedIndex(tab.getPosition());
                        }
                        if (getPager(AboutDialog.this) != null && getPager(AboutDialog.this).getAdapter() != null) {
                            // When the pager is on another page, moving it fires onPageSelected,
                            // which calls selectPage. When it is already there, no page callback
                            // fires, so selectPage is called directly. The false argument jumps
                            // without animation.
                            if (getPager(AboutDialog.this).getCurrentItem() != tab.getPosition()) {
                                getPager(AboutDialog.this).setCurrentItem(tab.getPosition(), false);
                            } else {
                                AboutDialog.this.selectPage(activity, tab.getPosition(), false);
                            }
                        } else {
                            // With no pager or no adapter, the page content is loaded directly.
                            AboutDialog.this.selectPage(activity, tab.getPosition(), false);
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }
                });
            }
            this.pager = getRootView().findViewById(R.id.viewPager);
            if (this.pager != null) {
                // The order of insertion fixes each page's position and must match the tab order
                // and the AboutPage ordinals.
                ArrayList<BasePage> pages = new ArrayList<BasePage>();
                BasePage page;
                page = new GroupedListPage(activity, "app/update");
                pages.add(page);
                page = new BasePage(activity, "app/app");
                pages.add(page);
                page = new BasePage(activity, "app/privacy");
                pages.add(page);
                page = new BasePage(activity, "app/license");
                pages.add(page);
                // Each page is told its own index; for example, the privacy page gets 2.
                for(int i=0; i<pages.size(); i++) pages.get(i).setPosition(i);
                pagerAdapter = new PageAdapter(activity, pages, null);
                pagerAdapter.setPager(this.pager);
                this.pager.setAdapter(this.pagerAdapter);
                this.pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
                // The limit is 4 + 5 = 9, which exceeds the page count, so once created, no page
                // is released for being offscreen.
                this.pager.setOffscreenPageLimit(pages.size() + 5);
                this.pager.setUserInputEnabled(true);
                ViewerUtils.resetPagerScroll(this.pager);

                this.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrolled(int position, float offset, int offsetPx) {
                        super.onPageScrolled(position, offset, offsetPx);
                        // This runs only when the scroll has fully settled on a page (no
                        // fractional offset). It then highlights the matching tab without forcing
                        // a reselect.
                        if (offset == 0.0f && offsetPx == 0) {
                            try {
                                if (getPagerAdapter(AboutDialog.this) != null) {
                                    getPagerAdapter(AboutDialog.this).setSelectedIndex(position);
                                }
                                AboutDialog.this.highlightPage(activity, position, false);
                            } catch (Exception ignore) {
                            }
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // A page reached by swipe or by setCurrentItem gets its content loaded
                        // here.
                        AboutDialog.this.selectPage(activity, position, false);
                    }
                });
            }
            ImageView btnClose = getRootView().findViewById(R.id.btnClose);
            if (btnClose != null) {
                btnClose.setOnClickListener(view -> onCloseClick(view));
            }
            TextView btnOpenSettings = getRootView().findViewById(R.id.btnOpenSettings);
            if (btnOpenSettings != null) {
                btnOpenSettings.setOnClickListener(view -> onHelpClicked(view));
            }
            TextView lblLinkAbout = getRootView().findViewById(R.id.lblLinkAbout);
            if (lblLinkAbout != null) {
                lblLinkAbout.setOnClickListener(view -> onLinkClicked(activity, view));
            }
        }catch (Exception ignore) {}

        // The light theme paints the menu area a fixed grey and the pager white. Other themes
        // instead tint the dialog's text views.
        if (MyApp.prefs.isLightTheme(activity)) {
            AppUtils.setBackgroundColorValue((ViewGroup)getRootView().findViewById(R.id.intro_menu), Color.parseColor("#EFEFEF"));
            AppUtils.setBackgroundColorValue(pager, Color.WHITE);
        } else {
            ThemeUtils.tintTextViews(activity, getRootView( ));
        }

        // The dialog is built and its content set only after all listeners and colours are in
        // place.
        buildDialog();
        setContentView();

        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                super.onShown();
                // Runs when the dialog appears. Start page 0 is left to the pager's initial
                // position, and any other start page goes through selectPage with its ordinal.
                if (currentPage!=0) selectPage(activity, currentPage, false);
            }
        });
    }


    private void onHelpClicked(View view) {
        try {
            Context context = getRootView().getContext();
            openSupport(context);
        } catch (Exception ignore) {}
    }
    private static void onLinkClicked(AppCompatActivity activity, View v) {
        try {
            MyApp.prefs.openLink(activity);
        } catch (Exception ignore) {}
    }
    private void onCloseClick(View view) {
        close();
    }

    /**
     * Reads the mail subject string resource and passes it to AppUtils.sendEmail.
     */
    public void openSupport(Context context) {
        String msg = AppUtils.getStringRes(context, R.string.msg_mail_subject);
        AppUtils.sendEmail(context, msg);
    }

    /**
     * Reapplies the background to the root view, then loads the page at position through loadOnce.
     * A null adapter or an out-of-range position ends in the catch.
     */
    public void showPage(AppCompatActivity activity, int position) {
        try {
            applyBackgroundTo(activity, getRootView());
            pagerAdapter.getPageAt(position).loadOnce(activity);
        } catch (Exception ignore) {}
    }

    /**
     * Sets the adapter index, then selects the matching tab. Selecting a tab that is already
     * selected makes TabLayout call onTabReselected, which loads the page again.
     */
    public void highlightPage(AppCompatActivity activity, int position, boolean setCurrentItem) {
        try {
            if (pagerAdapter != null) pagerAdapter.setSelectedIndex( position );
            if (tabLayout != null && position >= 0 && position < tabLayout.getTabCount()) {
                // The early return prevents a loop between the tab listener and the pager
                // callback. For example, with position 1, tab 1 selected and the pager on 1,
                // nothing happens unless setCurrentItem is true.
                if (!setCurrentItem && tabLayout.getSelectedTabPosition()==position && tabLayout.getSelectedTabPosition() == pager.getCurrentItem()) return;
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                Objects.requireNonNull(tab).select();
            }
        } catch (Exception ignore) {
        }
    }




    /**
     * Static accessors let the anonymous listeners above read the current pager, adapter and start
     * page through the dialog instance.
     */
    static ViewPager2 getPager(AboutDialog d) {
        return d.pager;
    }

    static PageAdapter getPagerAdapter(AboutDialog d) {
        return d.pagerAdapter;
    }

    static int getCurrentPage(AboutDialog d) {
        return d.currentPage;
    }
}
