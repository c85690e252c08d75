/*
 * Keeps the bookmarks of the open book in a list sorted by page, tells whether a page range holds
 * one, and drives the bookmark indicator view and a removal dialog. load parses the book path,
 * gets the matching bookmark records from the app config through a static cache keyed by the
 * record's first segment, and inserts each one with add. A range check stores the text of the
 * bookmark it finds in pendingPath, and showRemoveDialog later acts on that value, so a check has
 * to run before the dialog. Nearly every step is gated by MyApp.config.isBookmarkShown().
 */
package app.viewer;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.SortOrder;
import androidx.appcompat.app.AlertDialog;
import textutil.TextUtils2;

public class BookmarkManager {
    /**
     * Bookmark entries in ascending page order; add is the only way in and it keeps that order.
     */
    private final List bookmarks = new ArrayList<>();
    /**
     * Path given to the last load that parsed; onRemoveConfirmed reloads from it.
     */
    private String bookPath = "";
    private View anchorView = null;
    /**
     * Text of the bookmark that findMatch last matched; while it is empty, showRemoveDialog does
     * nothing.
     */
    private String pendingPath = "";
    /**
     * Static, so every instance shares it: a load within the same first path segment reuses this
     * list instead of asking the config again.
     */
    private static List cachedBookmarks = null;
    private static String cachedPath = "";

    private Bookmark findBookmark(int start, int end) {
        return this.findMatch(start, end, -1, -1);
    }

    /**
     * Returns the first bookmark in page order whose page lies in [start, end], bounds included,
     * and keeps its text as pendingPath. With bookmarks hidden it returns null and leaves
     * pendingPath unchanged.
     */
    private Bookmark findMatch(int start, int end, int extraStart, int extraEnd) {
        if(!MyApp.config.isBookmarkShown()) {
            return null;
        }

        // An empty or inverted range becomes a 1024-page window: contains(300, 300) searches pages
        // 300 through 1324.
        if(end <= start) {
            end = start + 1024;
        }

        Iterator iterator = this.bookmarks.iterator();
        while(iterator.hasNext()) {
            Bookmark bookmark = (Bookmark) iterator.next();
            if(bookmark.page <= end && bookmark.page >= start) {
                this.pendingPath = bookmark.text;
                return bookmark;
            }
        }

        return null;
    }

    private int indexFor(int page) {
        return this.binarySearch(this.bookmarks, page);
    }

    /**
     * A page that already has a bookmark gets a second entry at that bookmark's position; nothing
     * is replaced.
     */
    public void add(int page, String path) {
        int index = this.indexFor(page);
        // binarySearch returns -1 only when the page is past the last entry, so appending keeps
        // the order.
        if(index < 0) {
            this.bookmarks.add(new Bookmark(page, path));
        }
        else {
            this.bookmarks.add(index, new Bookmark(page, path));
        }
    }

    // Returns the index at which a bookmark for the page keeps the list sorted, or -1 to append it.
    private int binarySearch(List bookmarks, int page) {
        int size = bookmarks.size();
        int low = 0;
        // An empty list gives 0, which add treats as an insert at the front.
        if(size == 0) {
            return 0;
        }

        int last = size - 1;
        int high = last;
        while(high >= low) {
            int mid = (low + high) / 2;
            int diff = ((Bookmark) bookmarks.get(mid)).page - page;
            if(diff == 0) {
                return mid;
            }

            // Once the range is down to one or two entries, the neighbour of mid picks the slot:
            // for pages [10, 20, 30] and page 25, mid moves from 1 to 2, diff is 5 and the entry
            // before it is 20, so 2 is returned and 25 goes between 20 and 30.
            if(high - low <= 1) {
                if(diff < 0) {
                    // A page above the last one gives -1, which makes add append it, e.g. page 35
                    // with [10, 20, 30].
                    if(mid == last) {
                        return -1;
                    }

                    int next = mid + 1;
                    if(page - ((Bookmark) bookmarks.get(next)).page < 0) {
                        return next;
                    }
                }
                else {
                    if(mid == 0) {
                        return mid;
                    }

                    if(((Bookmark) bookmarks.get(mid - 1)).page - page < 0) {
                        return mid;
                    }
                }
            }

            if(diff < 0) {
                low = mid + 1;
                continue;
            }

            high = mid - 1;
        }

        return -1;
    }

    /**
     * Makes the next load ask the config again.
     */
    public static void clearCache() {
        BookmarkManager.cachedBookmarks = null;
        BookmarkManager.cachedPath = "";
    }

    public void clear() {
        this.bookmarks.clear();
    }

    public boolean contains(int start, int end) {
        boolean found = this.findBookmark(start, end) != null;
        return found;
    }

    public View getAnchorView(Activity activity) {
        try {
            // The view is looked up once and kept; if the lookup throws, null is returned and a
            // later call tries again.
            if(this.anchorView == null) {
                this.anchorView = activity.findViewById(R.id.textViewBookmark);
            }
        }
        catch(Exception ignored) {
        }

        return this.anchorView;
    }

    /**
     * bookPath is read as the argument before load resets it, so the same book is reloaded after
     * the config removes the entry, and refresh then hides the indicator.
     */
    private void onRemoveConfirmed(Activity activity, DialogInterface dialog, int which) {
        try {
            MyApp.config.removeBookmark(activity, this.pendingPath, true);
            this.pendingPath = "";
            this.load(activity, bookPath);
            this.refresh(activity);
        }
        catch(Exception ignored) {
        }
    }

    /**
     * The listener's return value is ignored and the bookmark list stays as it is.
     */
    private void onRemoveCancelled(ActionListener listener, DialogInterface dialog, int which) {
        if(listener != null) {
            try {
                listener.onRemove(this.pendingPath);
            }
            catch(Exception ignored) {
            }
        }
    }

    /**
     * Only hides the indicator view; bookmarks are not reloaded.
     */
    public void refresh(Activity activity) {
        try {
            this.setAnchorVisible(activity, false);
        }
        catch(Exception ignored) {
        }
    }

    public void load(Activity activity, String path) {
        try {
            // State is cleared first, so a hidden setting, an unparsable path or an exception
            // leaves an empty list.
            this.bookPath = "";
            this.pendingPath = "";
            this.clear();
            if(!MyApp.config.isBookmarkShown()) {
                BookmarkManager.clearCache();
                return;
            }

            FileRecord record = FileRecord.parse(path);
            if(record == null) {
                return;
            }

            this.bookPath = path;
            String recordPath = record.getPathEncoded(true);
            boolean useEncoded;
            // For EPUB books, unless all contents are set, both sides of the path comparison below
            // use getPathEncoded(false) instead of true.
            if(FileType.fromPath(recordPath) == FileType.EPUB && !MyApp.config.isEpubContentsAll()) {
                recordPath = record.getPathEncoded(false);
                useEncoded = false;
            }
            else {
                useEncoded = true;
            }

            String trimmedPath = StorageHelper.trimPath(activity, recordPath);
            List records = BookmarkManager.cachedBookmarks;
            // The cached list is reused only when a cached path is set and matches this record's
            // first segment; otherwise the config is queried and the cache replaced.
            if(records == null || BookmarkManager.cachedPath.isEmpty() || !TextUtils2.equalsNullable(BookmarkManager.cachedPath, record.getFirstSegment(), true)) {
                records = MyApp.config.listFilteredBooks(activity, path, SortOrder.NAME);
                BookmarkManager.cachedPath = record.getFirstSegment();
                BookmarkManager.cachedBookmarks = records;
            }

            // Entries whose trimmed path matches ignoring case are added at their minimum page;
            // add sorts them, so the order of this list does not matter.
            for(int i = records.size() - 1; i >= 0; i--) {
                FileRecord entry = (FileRecord) records.get(i);
                if(StorageHelper.trimPath(activity, entry.getPathEncoded(useEncoded)).equalsIgnoreCase(trimmedPath)) {
                    this.add(entry.getMinPage(), entry.toString());
                }
            }
        }
        catch(Exception ignored) {
        }
    }

    public void setAnchorVisible(Activity activity, boolean visible) {
        try {
            // The setting overrides the caller, so the indicator stays hidden while bookmarks are
            // not shown.
            if(!MyApp.config.isBookmarkShown()) {
                visible = false;
            }

            AppUtils.toggleGone(this.getAnchorView(activity), visible);
        }
        catch(Exception ignored) {
        }
    }

    public void showRemoveDialog(Activity activity, ActionListener listener) {
        try {
            // Needs an earlier contains or findMatch hit and a visible indicator.
            if(this.pendingPath.isEmpty()) {
                return;
            }

            if(!AppUtils.isVisible(this.getAnchorView(activity))) {
                return;
            }

            String message = AppUtils.getStringRes(activity, R.string.bookmark_release);
            try {
                FileRecord record = FileRecord.parse(this.pendingPath);
                if(record != null) {
                    // A non-empty record title follows the message after a blank line.
                    if(record.getTitle().isEmpty()) {
                    }
                    else {
                        message = message + "\n\n" + record.getTitle().trim();
                    }
                }
            }
            catch(Exception ignored) {
            }

            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
            // Positive removes the pending bookmark and negative passes it to the listener; the
            // neutral button has no handler, so it only closes the dialog.
            builder.setMessage(message).setPositiveButton(AppUtils.getStringRes(activity, 2131820796), (dialog, which) -> {
                this.onRemoveConfirmed(activity, dialog, which);
            }).setNegativeButton(AppUtils.getStringRes(activity, R.string.no), (dialog, which) -> {
                this.onRemoveCancelled(listener, dialog, which);
            }).setNeutralButton(AppUtils.getStringRes(activity, 2131820715), null);
            ThemeUtils.showDialog(activity, builder);
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Fixed pair of a page and the record text that load took from FileRecord.toString.
     */
    private static class Bookmark {
        public final int page;
        public final String text;

        private Bookmark(int page, String text) {
            super();
            this.page = page;
            this.text = text;
        }
    }

    /**
     * Callback for the negative dialog button; the default onRemove accepts and returns true.
     */
    public abstract static class ActionListener {
        public boolean onRemove(String path) {
            return true;
        }
    }

}
