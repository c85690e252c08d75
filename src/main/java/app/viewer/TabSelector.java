package app.viewer;

import android.app.Activity;
import android.view.ViewGroup;

import app.config.AppUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import download.ThreadUtil;

/**
 * Shows one of several tab panels and follows the selection of a TabLayout.
 */
public class TabSelector
{
    private final List<ViewGroup> tabViews = new ArrayList<>();
    public TabListener listener = null;

    private TabLayout tabLayout = null;
    private int selectedIndex = 0;

    // -------------------------------------------------------------------------
    // TabLayout binding
    // -------------------------------------------------------------------------

    /**
     * Attaches this selector to a TabLayout so that tab selections switch panels.
     */
    public void attachTabLayout(TabLayout tabLayout)
    {
        try {
            this.tabLayout = tabLayout;
            // A selected and a reselected tab both pass its position to selectTab; leaving a tab
            // does nothing. A null tabLayout is stored before the exception is swallowed.
            this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                        selectTab(tab.getPosition());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    try {
                        selectTab(tab.getPosition());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Selects the tab at {@code pos} in the TabLayout on the UI thread.
     */
    public void selectTabDeferred(Activity activity, int pos)
    {
        try {
            // The index is stored on the calling thread; only the TabLayout change runs on the UI
            // thread. A negative pos reapplies the current index.
            if (pos >= 0)
                selectedIndex = pos;
            ThreadUtil.runOnUi(activity, () -> TabSelector.this.selectCurrentTab());
        }
        catch (Exception ignored){
        }
    }

    private void selectCurrentTab() {
        try {
            // Fails silently until attachTabLayout has set tabLayout.
            TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
            if (tab != null)
                tabLayout.selectTab(tab, true);
        } catch (Exception ignored) {
        }
    }

    // -------------------------------------------------------------------------
    // Tab Control
    // -------------------------------------------------------------------------

    /**
     * Select the tab at {@code pos} (0-based).
     *
     * <p>All other tabs are hidden, and the listener is notified of the current
     * selection.  A negative {@code pos} keeps the current selection.</p>
     *
     * @param pos The 0-based index of the tab to show.
     */
    public void selectTab(int pos)
    {
        try {
            // A pos past the end is stored as is. Every panel then gets false, and the listener
            // still receives that index.
            if (pos >= 0) {
                selectedIndex = pos;
            }

            for (int i = 0; i < tabViews.size(); i++) {
                ViewGroup vg = tabViews.get(i);
                // Only the panel at selectedIndex gets true.
                AppUtils.toggleGone(vg, i == selectedIndex);
            }

            // selectedIndex never goes negative, so the listener hears every call, even with no
            // panels registered.
            if (listener != null && selectedIndex >= 0) {
                listener.onTabSelected(selectedIndex);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Register a view and select the last tab.
     *
     * @param view Container to add.
     * @param refresh Not used.
     */
    public void addAndSelect(ViewGroup view, boolean refresh)
    {
        try {
            // addView also returns true for a view already registered, so this selects the last
            // registered panel, which may not be view.
            if (addView(view)) {
                selectTab(tabViews.size() - 1);
            }
        } catch (Exception ignored) {
        }
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    /**
     * Register a container as a tab panel and hide it.
     *
     * @param  view The sub-view  to register as a tab.
     * @return {@code true} if the view is registered.
     */
    public boolean addView(ViewGroup view)
    {
        try {
            // A repeated view is neither added again nor hidden, yet still counts as registered.
            if (!tabViews.contains(view)) {
                tabViews.add(view);
                AppUtils.hideView(view);
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns the live list of tab views.
     *
     * @return the list of registered views, never null.
     */
    public List<ViewGroup> getTabViews()
    {
        // Changes made through this list take effect on the next selectTab.
        return tabViews;
    }

    /**
     * Returns true if no tab views have been registered yet.
     *
     * @return true when the selector has no views.
     */
    public boolean hasNoTabs()
    {
        return tabViews.isEmpty();
    }

    /**
     * Callback invoked whenever a tab is selected.
     */
    public abstract static class TabListener
    {
        /**
         * Called when a tab is selected.
         *
         * @param idx The 0-based index of the selected tab.
         */
        public abstract void onTabSelected(int idx);
    }
}
