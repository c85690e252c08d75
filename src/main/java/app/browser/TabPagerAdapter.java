/*
 * Feeds FileBrowserBase tabs to a ViewPager2, one per list index, with selectedIndex deciding
 * which tab counts as current. Messages go to the current tab first and then to the others.
 * Binding a tab connects it to its row view and opens its content only when it is the tab chosen
 * in the preferences. Further methods reach a tab's file list or breadcrumb controller by index,
 * and others apply refresh, scroll and visibility changes across tabs.
 */
package app.browser;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.RecyclerController;

import java.util.ArrayList;

import app.reader.settings.MenuTab;

/**
 * Adapter class for setup ViewPager for ViewPager2
 */

@SuppressWarnings({"unchecked"})
public class TabPagerAdapter extends RecyclerView.Adapter {

    // Each element is expected to be a FileBrowserBase, at the index MenuTab.getIndex gives for
    // its tab.
    private final ArrayList pages;
    // Supplies the activity returned by getHostActivity and getActivity.
    private final FileBrowserBase.HostCallbacks host;
    // Defines the current tab for getCurrentContent, getCurrentSettings and dispatchMessage; only
    // setSelectedIndex changes it.
    private int selectedIndex = 0;
    // Passed to each tab's bindView; null until setPager is called.
    private ViewPager2 pager = null;

    public TabPagerAdapter(@NonNull AppCompatActivity activity, ArrayList pages, FileBrowserBase.HostCallbacks host) {
        this.host = host;
        this.pages = pages;
    }

    // An index outside the list gives no page, so nothing is restored.
    private void reloadAt(int pos) {
        try {
            FileBrowserBase obj = findPage(pos);
            obj.restoreViewState();
        } catch (Exception ex) {
        }
    }

    // The first tab that reports the message handled ends the search, and the result is true. If
    // the current index has no page, the lookup throws and false is returned without asking the
    // other tabs.
    public boolean dispatchMessage(Message msg) {
        try {
            FileBrowserBase current = findPage(getCurrentIndex());
            if (current.handleMessage(msg)) {
                return true;
            }

            // The remaining tabs are asked in index order, skipping the current one. For example,
            // with 4 tabs and current 2, the order is 2, 0, 1, 3.
            for (int i = 0; i < getPages().size(); i++) {
                if (i != getCurrentIndex()) {
                    FileBrowserBase obj = findPage(i);
                    if (obj.handleMessage(msg)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    public AppCompatActivity getActivity() {
        return getHostActivity();
    }

    public int getCurrentIndex() {
        try {
            return selectedIndex;
        } catch (Exception ex) {
            return 0;
        }
    }

    // Returns null for a position outside the list or an element of the wrong type.
    public FileBrowserBase getPageAt(int position) {
        if (position >= 0 && position < getPages().size()) {
            try {
                return (FileBrowserBase) getPages().get(position);
            } catch (Exception ex) {
            }
        }

        return null;
    }

    public ArrayList getPages() {
        return pages;
    }


    // Gives the same results as getPageAt.
    public FileBrowserBase findPage(int position) {
        try {
            if (position < 0 || position >= getPages().size()) {
                return null;
            }

            FileBrowserBase result = (FileBrowserBase) getPages().get(position);
            return result;
        } catch (Exception ex) {
        }
        return null;
    }

    // Returns the tab's top group view; null for a missing tab or when the position is out of
    // range.
    public View getPageView(int position) {
        try {
            FileBrowserBase obj = (FileBrowserBase) getPages().get(position);
            if (obj == null) {
                return null;
            }

            return obj.getTopGroup();

        } catch (Exception ex) {
            return null;
        }
    }

    public FileListView getCurrentContent() {
        return getContentAt(getCurrentIndex());
    }

    // Unlike getPageAt, this indexes the list directly, so an out-of-range position throws.
    public FileListView getContentAt(int position) {
        FileBrowserBase obj = (FileBrowserBase) getPages().get(position);
        return obj.getListAdapter();
    }

    // Returns the list's target position, or -1 when there is no tab or no list adapter;
    // setPageOffset stores the same value.
    public int getContentId(int position) {
        FileBrowserBase obj = getPageAt(position);
        if (obj == null) {
            return -1;
        }

        if (obj.getListAdapter() == null) {
            return -1;
        }
        int top = obj.getListAdapter().getTargetPosition();
        return top;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public RecyclerController getCurrentSettings() {
        return getSettingsAt(getCurrentIndex());
    }

    // The settings of a tab are its breadcrumb bar controller.
    public RecyclerController getSettingsAt(int position) {
        FileBrowserBase obj = (FileBrowserBase) getPages().get(position);
        RecyclerController result = obj.getBreadcrumbBar();
        return result;
    }

    public AppCompatActivity getHostActivity() {
        return host.getActivity();
    }

    // Returns false for an out-of-range position or when the lookup throws.
    public boolean hasTabCommandAt(int position) {
        try {
            if (position < 0 || position >= getPages().size()) {
                return false;
            }

            FileBrowserBase tf = (FileBrowserBase) getPages().get(position);
            return tf.hasTabCommand();
        } catch (Exception ex) {
        }
        return false;
    }

    // Binds the holder and the tab's view first, so the tab's content can be opened afterwards.
    public void bindPage(@NonNull RowViewHolder holder, int position) {
        holder.bind(position, (FileBrowserBase) getPages().get(position));
        try {
            ((FileBrowserBase) getPages().get(position)).bindView(holder.itemView, position, pager, this);
            FileListView fl = ((FileBrowserBase) getPages().get(position)).getListAdapter();
            if (fl != null) {
                // Touch on the tab's list is on when either swiping or tapping is enabled.
                fl.setTouchEnabled(MyApp.prefs.isSwipeEnabled() || MyApp.prefs.isTapEnabled());
            }

            // Content is opened only when this position is the tab currently chosen in the
            // preferences; tabs bound at other positions stay unopened here.
            MenuTab tab = MyApp.prefs.getCurrentTab();
            if (tab == MenuTab.MENU_TAB_FILE && position == MenuTab.MENU_TAB_FILE.getIndex()) {
                String s = MyApp.prefs.getStartPath(getActivity());
                // A non-empty start path replaces prefs.currentPath before the file tab opens it;
                // an empty one leaves the current path in use.
                if (!s.isEmpty()) {
                    MyApp.prefs.currentPath = s;
                }

                ((FileBrowserBase) getPages().get(position)).openPath(MyApp.prefs.currentPath, false);
            } else
            if (tab == MenuTab.MENU_TAB_HISTORY && position == MenuTab.MENU_TAB_HISTORY.getIndex()) {
                ((FileBrowserBase) getPages().get(position)).openRootPath(false);
            } else
            if (tab == MenuTab.MENU_TAB_FAVOR && position == MenuTab.MENU_TAB_FAVOR.getIndex()) {
                ((FileBrowserBase) getPages().get(position)).openRootPath(false);
            } else
            if (tab == MenuTab.MENU_TAB_BOOKMARK && position == MenuTab.MENU_TAB_BOOKMARK.getIndex()) {
                ((FileBrowserBase) getPages().get(position)).openRootPath(false);
            }
        } catch (Exception ex) {
        }
    }


    // Every tab uses the same row layout; viewType is ignored.
    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(2131493231, parent, false);
        RowViewHolder rh = new RowViewHolder(view);

        return rh;
    }

    @Override
    public int getItemCount() {
        try {
            return getPages().size();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPage((RowViewHolder) holder, position);
    }

    // The result comes from scrollToPrev(false) on the current tab's list, and is false when there
    // is no list.
    public boolean canMoveBack() {
        if (getCurrentContent() == null) {
            return false;
        }

        return getCurrentContent().scrollToPrev(false);
    }

    public boolean canMoveForward() {
        if (getCurrentContent() == null) {
            return false;
        }

        return getCurrentContent().scrollToNext(false);
    }

    // Each tab refreshes its selection views, and canSwipe runs only when initAdapter returns
    // true. A failure in one tab does not stop the others.
    public void refreshAll() {
        try {
            for (FileBrowserBase item : (ArrayList<FileBrowserBase>) getPages()) {
                try {
                    item.refreshSelectionViews();

                    if (item.initAdapter()) {
                        item.canSwipe();
                    }
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {
        }
    }

    // Out-of-range positions are ignored. The mode goes to the tab's notifyTabUpdate;
    // BookmarkPage.openRootPath, for one, calls notifyTabUpdate(NONE) after handling an
    // invalidate.
    public void setRefreshMode(int position, RefreshMode refresh) {
        try {
            if (position < 0 || position >= getPages().size()) {
                return;
            }

            FileBrowserBase fb = (FileBrowserBase) getPages().get(position);
            fb.notifyTabUpdate(refresh);
        } catch (Exception ex) {
        }
    }

    // Passes the flag to the tab's updateTabVisibility; an invalid position is ignored.
    public void setPageFlag(int pos, boolean set) {

        try {
            FileBrowserBase tf = (FileBrowserBase) getPages().get(pos);
            tf.updateTabVisibility(set);
        } catch (Exception ex) {
        }
    }

    // Restores the view state of every tab in index order.
    public void reloadAll() {
        try {
            for (int i = 0; i < getItemCount(); i++) {
                reloadAt(i);
            }
        } catch (Exception ex) {
        }
    }

    // Does nothing when there is no tab or no list adapter at the position.
    public void setPageOffset(int position, int top) {
        FileBrowserBase obj = getPageAt(position);
        if (obj == null) {
            return;
        }

        if (obj.getListAdapter() == null) {
            return;
        }

        obj.getListAdapter().setTargetPosition(top);
    }

    public void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }

    public void setPager(ViewPager2 pager) {
        this.pager = pager;
    }

    // Stops any scroll in progress on every tab's list, skipping tabs without one.
    public void notifyPages() {
        try {
            for (FileBrowserBase pg : (ArrayList<FileBrowserBase>) getPages()) {
                try {
                    if (pg.getListAdapter() == null) {
                        continue;
                    }

                    pg.getListAdapter().stopScroll();
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {
        }
    }


    // getBrowser and getTab are aliases of getPageAt, and getCount of getItemCount.
    public FileBrowserBase getBrowser(int position) {
        return getPageAt(position);
    }

    public FileBrowserBase getTab(int position) {
        return getPageAt(position);
    }

    public int getCount() {
        return getItemCount();
    }
}
