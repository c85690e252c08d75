/*
 * Bookmarks tab of the file browser, where openRootPath picks how much work a visit needs. The
 * choice is nothing, a UI-thread refresh of the existing list, or a full reload posted to
 * loadQueue. A full reload reads the bookmarks in the list adapter's sort order behind a progress
 * message and clears BookmarkStore2.modified. The records then pass through updateFileList, which
 * drops entries whose first segment repeats ignoring case, before the scan results are processed.
 */
package app.browser;

import android.content.Context;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.ListLayoutType;

import java.util.ArrayList;
import java.util.List;

import app.viewer.BookmarkStore2;
import download.ThreadUtil;
import app.files.FileRecord;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.SortMode;
import app.reader.settings.TextSize;
import app.text.AttributeMap;

public class BookmarkPage extends FileBrowserBase {
    public BookmarkPage(HostCallbacks host,
                        boolean transposed,
                        TextSize navTextSize,
                        ListLayoutType listLayout) {

        super(host, MenuTab.MENU_TAB_BOOKMARK.getIndex(), transposed, navTextSize, listLayout);
    }

    /**
     * Used for INVALIDATE: asks the list adapter to refresh only if it considers itself dirty.
     */
    private void reloadPageContent() {
        getListAdapter().refreshIfDirty();
    }

    /**
     * Used for FORCE_INVALIDATE and PATH_INVALIDATE: preloads the visible rows of the existing
     * list.
     */
    private void refreshPageContent() {
        getListAdapter().preloadVisible(true);
    }

    /**
     * The closing progress message is sent in finally, so the progress opened first is closed even
     * when loading throws.
     */
    private void loadBookmarkList() {
        try {
            MyApp.prefs.sendAppMessage(MessageCode.WM_MSG_PROGRESS_DELAY.getCode(), new String[0]);

            List dirList = MyApp.prefs.loadBookmarks(
                getActivityContext(), getListAdapter().sortOrder
            );

            // The flag is cleared before the list is rebuilt, so a bookmark change made afterwards
            // forces RELOAD on the next openRootPath.
            BookmarkStore2.modified = false;
            updateFileList(getActivityContext(), dirList);
            processScanResults(dirList, SortMode.NONE, initiallyLocked);

        } catch (Exception ex) {
        } finally {
            MyApp.prefs.sendAppMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode(), new String[0]);
        }
    }

    @Override
    public boolean openRootPath(boolean rescanOnly) {
        // clearListState always runs, even when the call then returns early.
        clearListState();

        try {
            // Debounce: with more than two rows, a call within 100 ms of the last refresh does
            // nothing. For example, 5 rows and 40 ms since lastRefreshTime returns true at once.
            if (getListAdapter().getItemCount() > 2) {
                long now = System.currentTimeMillis();
                if (now - lastRefreshTime < 100) {
                    return true;
                }
            }

            MyApp.prefs.prepareBookmarks(getActivityContext());
            lastRefreshTime = System.currentTimeMillis();
            super.openRootPath(rescanOnly);
            RefreshMode mode = getTabMode();
            // A changed bookmark store, or a list of two or fewer rows, forces RELOAD whatever the
            // tab mode was.
            if (BookmarkStore2.modified) {
                mode = RefreshMode.RELOAD;
            }

            int sz = getListAdapter().getItemCount();
            if (sz <= 2) {
                mode = RefreshMode.RELOAD;
            }

            // NONE keeps the list as it is. INVALIDATE and the two forced invalidates reset the
            // tab mode to NONE and refresh on the UI thread. RELOAD, and any other mode, falls
            // through to a full reload.
            if (mode == RefreshMode.NONE) {
                return true;
            } else if (mode == RefreshMode.INVALIDATE) {
                notifyTabUpdate(RefreshMode.NONE);
                ThreadUtil.runOnUi(
                    getActivityContext(),
                    () -> {
                        reloadPageContent();
                    }
                );
                return true;
            } else if (mode == RefreshMode.FORCE_INVALIDATE || mode == RefreshMode.PATH_INVALIDATE) {
                notifyTabUpdate(RefreshMode.NONE);
                ThreadUtil.runOnUi(
                    getActivityContext(),
                    () -> {
                        refreshPageContent();
                    }
                );

                return true;
            }

            // The full reload runs on loadQueue, so openRootPath returns true before the bookmarks
            // are read.
            loadQueue.post(
                () -> {
                    loadBookmarkList();
                }
            );

            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    @Override
    public void updateFileList(Context ctx, List orig) {
        try {
            List dirList = new ArrayList();
            AttributeMap h = new AttributeMap();

            for (FileRecord r : (List<FileRecord>) orig) {
                String name = r.getFirstSegment().toLowerCase();
                if (h.contains(name)) {
                    continue;
                }

                h.put(name, true);
                dirList.add(r);
            }

            super.updateFileList(ctx, dirList);
        } catch (Exception ex) {
        }
    }

    @Override
    public void bindView(View view, int position, ViewPager2 pager, TabPagerAdapter adapter) {
        // After the base binding, the lock icon is set from initiallyLocked.
        super.bindView(view, position, pager, adapter);
        updateLockIcon(initiallyLocked);
    }
}
