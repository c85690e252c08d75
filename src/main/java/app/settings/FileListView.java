/*
 * Shows a horizontal strip of page thumbnails inside a settings panel, fed by a Callback that
 * supplies the page count, reading direction, page names and rendered text pages. The show path
 * runs showItem, refreshVisibility, reloadAt and scrollTo, while each bound row in
 * ThumbnailAdapter either loads an existing thumbnail file through Glide or queues loadInto on the
 * row's task queue. loadInto renders, fetches or decodes a thumbnail, saves it and posts an index
 * message to the main-thread handler. The handler rebinds that row only when it lies near the
 * visible range. Adapter positions run backwards when reversed is set, so mapIndex converts them
 * to page indexes.
 */
package app.settings;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import app.files.FileRecord;

import app.files.FileType;

import app.files.FileUtils;

import app.image.AutoCrop;

import app.image.Clock;

import app.image.CropMode;

import app.image.BitmapDecoder;

import app.image.BitmapUtils;

import app.image.MemoryCheck;

import app.config.AppUtils;

import app.reader.settings.MessageCode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewSimpleImage;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.Preloader;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import download.PausableTaskQueue;

import download.ThreadUtil;

import ui.filelist.ListBinder;

import loader.GlideLoader;

import app.viewer.BookPreloader;

import app.viewer.ThemeUtils;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;

public class FileListView extends SettingsPanelBase {

    /**
     * The text-view pool and its locks are indexed by position % 2, so neighbouring rows use
     * different slots.
     */
    private final int poolSize = 2;
    /**
     * Lazily created text views used to render text-mode thumbnails, one per pool slot; entries
     * start as null.
     */
    private final List<TEzViewText> textViews = new ArrayList<>();
    /**
     * Monitors paired with textViews by index, so rendering into one pooled text view is
     * serialized across loader tasks.
     */
    private final List<Object> locks = new ArrayList<>();

    /**
     * TEXT makes every row render through the callback's renderTextPage; any other value loads
     * thumbnails from page file names.
     */
    public FileType displayMode = FileType.IMAGE;

    private RecyclerView recyclerView = null;
    private Preloader preloader = null;
    private final Callback callback;
    /**
     * Last positive count reported by the callback; it stands in whenever the callback returns
     * zero or less.
     */
    private int itemCount = 0;
    /**
     * When true, adapter position p shows page count - p - 1, so the last page appears first.
     */
    private boolean reversed = false;
    private TEzViewText cachedText = null;
    private Handler uiHandler = null;
    /**
     * Tracks whether the panel is currently shown; set by refreshVisibility, hideContent and
     * setVisibility.
     */
    private boolean visible = true;

    /**
     * Implemented by the host to drive the thumbnail strip; the list never stores page data itself
     * and asks this callback on every bind.
     */
    public static abstract class Callback extends SettingsPanelBase.Callback {
        public abstract boolean isEnabled();

        public abstract boolean isReversed();

        public abstract Bitmap getPlaceholder();

        public abstract int getCount();

        public abstract void onPageSelected(int pageIndex);

        /**
         * Returning null makes loadInto fall back to getPlaceholder for that text page.
         */
        public Bitmap renderTextPage(TEzViewText tEzViewText, int tag) {
            return null;
        }

        public void onTap() {
        }

        /**
         * With the default empty name, a non-text row stops binding and keeps no image.
         * startDownload is false on the fast bind path and true only when loadInto has found no
         * thumbnail yet.
         */
        public String getPageName(int tag, boolean startDownload) {
            return "";
        }

        /**
         * Returning false makes the row show its 1-based page number in the label instead.
         */
        public abstract boolean bindExtra(ThumbnailAdapter.ThumbnailHolder thumbnailHolder, int i);
    }

    public FileListView(AppCompatActivity activity, boolean holderShared, ViewGroup holderView, Callback callback) {
        super(activity, holderShared, holderView, callback);

        this.callback = callback;
        // Fills both lists with poolSize + 1 entries, so indexes from position % 2 are always in
        // range; the views themselves are created on first use.
        for (int i = 0; i <= poolSize; i++) {
            textViews.add(null);
            locks.add(new Object());
        }
        // A tap on the panel background, outside any thumbnail, is forwarded to the callback.
        if (this.rootView != null) {
            this.rootView.setOnClickListener(v -> {
                if (this.callback != null) {
                    this.callback.onTap();
                }
            });
        }
        // Handler on the main looper receives the row-refresh messages that background thumbnail
        // loads post through sendItemUpdate.
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper(), msg -> {
                // Works on a copy, so the message can be read after the handler returns it to the
                // pool.
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                try {
                    try {
                        // Only the item-index code is handled; any other code, or one that
                        // MessageCode cannot map, returns false so the message is left unhandled.
                        MessageCode msgCode = MessageCode.fromCode(msgCopy.what);
                        switch (msgCode) {
                            case CODE_FILELIST_UPDATE_ITEM_INDEX:
                                break;
                            default:
                                return false;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                    try {
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            // The "file" entry carries the adapter position as a decimal string; a
                            // non-numeric value throws and is swallowed.
                            String fileName = msgCopy.getData().getString("file");
                            int position = Integer.parseInt(fileName);
                            if (position >= 0 && position < recyclerView.getAdapter().getItemCount()) {
                                // Only rows within five of the fully visible range are refreshed.
                                // With first 10 and last 14 the window is 5..19, so an update for
                                // position 20 is dropped and that row reloads when it is next
                                // bound.
                                int first = getFirstVisible() - 5;
                                int last = getLastVisible() + 5;
                                if (position >= first && position <= last)
                                    recyclerView.getAdapter().notifyItemChanged(position);
                            }
                        }
                    } catch (Exception e) {

                    }
                } catch (Exception e) {

                }
                return true;
            });
        }
        // rebind sets up the recycler, adapter and layout manager before anything is shown.
        rebind(activity);
        onAttach(activity);
    }

    /**
     * The direction is applied before the recycler is checked and scrolled, so scrollTo maps the
     * position with the new direction.
     */
    public void reloadAt(int position, boolean reverse) {
        try {
            hideOverlay();
            setReversed(reverse);
            if (recyclerView != null) {
                ensureRecycler();
                scrollTo(position);
            }
        } catch (Exception e) {

        }
    }

    /**
     * A change of direction rebuilds the list through reset; an unchanged value leaves the list
     * alone.
     */
    public void setReversed(boolean newValue) {
        if (reversed == newValue) {
            return;
        }
        reversed = newValue;
        reset(getActivity());
    }

    private String resolvePath(String path) {
        return path;
    }

    private void setImageBitmap(TEzViewSimpleImage imageView, Bitmap bitmap) {
        showBitmap(imageView, bitmap);
    }

    /**
     * Takes a page index and scrolls so that page's row is in view.
     */
    private void scrollTo(int position) {
        try {
            // Converts a page index to an adapter position. With 20 pages, page 3 is position 16;
            // the result is clamped at 0 when the count is smaller than the index.
            if (reversed) {
                position = fetchCount() - position - 1;
                if (position < 0) {
                    position = 0;
                }
            }

            // Goes through the LinearLayoutManager when present and falls back to the
            // RecyclerView's own scroll otherwise.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            } else {
                recyclerView.scrollToPosition(position);
            }
        } catch (Exception e) {

        }
    }

    private void hideOverlay() {
    }

    /**
     * Finds the list view on first use and syncs the adapter with the current count; it does
     * nothing while the list is disabled.
     */
    public void ensureRecycler() {
        if (!isAvailable()) {
            return;
        }
        if (recyclerView == null) {
            recyclerView = rootView.findViewById(R.id.vrc_list);
        }
        if (recyclerView == null) {
            return;
        }
        applyCount();
    }

    /**
     * Recreating the adapter forces every row to rebind, which is why an unchanged count with an
     * adapter already attached returns early.
     */
    public void setCount(int count) {
        try {
            if (count == this.itemCount && recyclerView != null && recyclerView.getAdapter() != null) {
                return;//itemCount is same
            }
            // A count of zero or less keeps the previous itemCount but still replaces the adapter.
            if (count > 0) {
                this.itemCount = count;
            }
            resetAdapter();
        } catch (Exception e) {

        }
    }

    /**
     * Returns 0 when there is no list or layout manager.
     */
    public int getFirstVisible() {
        if (recyclerView == null) {
            return 0;
        }
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return 0;
            }
            // Counts only fully visible rows, so this is -1 when no row fits completely, for
            // example during a partial scroll.
            return layoutManager.findFirstCompletelyVisibleItemPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getLastVisible() {
        if (recyclerView == null) {
            return 0;
        }
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return 0;
            }
            int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
            return lastVisible;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Turns an adapter position into a page index and back again, since the formula is its own
     * inverse. With 20 pages, position 0 is page 19.
     */
    private int mapIndex(int index) {
        if (!reversed) {
            return index;
        }
        return fetchCount() - index - 1;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Applies the theme background, syncs the count and shows or hides the panel depending on
     * isAvailable. It returns the resulting visibility, or false if anything throws.
     */
    private boolean refreshVisibility() {
        boolean ret = false;
        try {
            // A light reader theme gets the night background colour resource, and any other theme
            // gets the normal one.
            if (ThemeUtils.isLightReader(getAppContext()) == true) {
                AppUtils.setBackgroundResTagged(this.rootView, R.color.theme_background_official_image_layout_night);
            } else {
                AppUtils.setBackgroundResTagged(this.rootView, R.color.theme_background_official_image_layout);
            }
            // The count is synced before the panel is shown, so the adapter already has the right
            // size when it first lays out.
            applyCount();
            ViewGroup container = this.rootView;
            boolean layoutVisible = isAvailable();
            if (layoutVisible) {
                visible = true;
                AppUtils.showView(container);
            } else {
                visible = false;
                AppUtils.hideView(container);
            }
            stopScrolling();
            ret = visible;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Uses the callback's count when it is positive and the cached count otherwise.
     */
    private void applyCount() {
        int count = this.callback.getCount();
        setCount(count > 0 ? count : this.itemCount);
    }

    /**
     * Refreshes the cache from the callback when the callback reports pages, so the adapter's size
     * follows the callback and falls back to the last known value.
     */
    private int fetchCount() {
        int count = 0;
        count = this.callback.getCount();
        if (count > 0) {
            this.itemCount = count;
        }
        return this.itemCount;
    }

    /**
     * Hands out the pooled text view for a row, creating it on first request; outside TEXT mode it
     * returns null, so loadInto skips text rendering.
     */
    public TEzViewText getTextView(int position) {
        if (displayMode != FileType.TEXT) {
            return null;
        }
        try {
            // Rows of the same parity share one view. Rendering into it is guarded by the lock at
            // the same index.
            int poll = position % 2;
            TEzViewText textView = (TEzViewText) textViews.get(poll);
            if (textView == null) {
                textView = new TEzViewText(getActivity(), true);
                textViews.set(poll, textView);
            }
            return textView;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stops any fling before hiding. The return value reports whether a root view existed.
     */
    public boolean hideContent() {
        stopScrolling();
        visible = false;
        AppUtils.hideView(this.rootView); return this.rootView != null;
    }

    /**
     * Rebuilds the list while keeping the reader on the same page across the reset.
     */
    public void rebind(AppCompatActivity activity) {
        try {
            stopScrolling();
            // Visibility and the first page are captured before reset, because reset can replace
            // the adapter and change the direction that mapIndex uses.
            boolean visible = isVisible();
            int position = mapIndex(getFirstVisible());
            reset(activity);
            if (visible) {
                showItem(position);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The user preference disabling the file list overrides the callback's isEnabled. Without a
     * callback the list counts as enabled.
     */
    public boolean isAvailable() {
        if (MyApp.prefs.isFileListDisabled(getActivity()) == true) {
            return false;
        }
        if (callback != null) {
            return callback.isEnabled();
        }
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Forces every bound row to rebind with current data.
     */
    public void notifyChanged() {
        try {
            if (this.getRecyclerView().getAdapter() != null) {
                this.getRecyclerView().getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as notifyChanged, but it also checks that the recycler exists.
     */
    public void notifyChangedSafe() {
        try {
            if (this.getRecyclerView() != null && this.getRecyclerView().getAdapter() != null) {

                this.getRecyclerView().getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Installs a fresh adapter, which makes every row bind again; any failure, such as no recycler
     * yet, is ignored.
     */
    public void resetAdapter() {
        try {
            ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter();
            recyclerView.setAdapter(thumbnailAdapter);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the one-time setup of adapter, fixed size and horizontal layout only when the recycler
     * is first found. Later calls only make sure the preloader exists.
     */
    private void setupRecycler(AppCompatActivity activity) {
        try {
            if (recyclerView == null) {
                recyclerView = rootView.findViewById(R.id.vrc_list);
                if (recyclerView == null) {
                    return;
                }
                ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter();
                recyclerView.setAdapter(thumbnailAdapter);
                recyclerView.setHasFixedSize(true);
                configureLayout(recyclerView, LinearLayoutManager.HORIZONTAL);
            }
            if (this.preloader == null) {
                this.preloader = new Preloader(recyclerView.getContext());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the callback's direction, falling back to normal order without a callback. It hides the
     * panel and returns false when the list is disabled.
     */
    public boolean showItem(int position) {
        if (!isAvailable()) {
            hideContent();
            return false;
        }
        boolean reversed = false;
        if (callback != null) {
            reversed = callback.isReversed();
        }
        return showItemWith(position, reversed);
    }

    /**
     * Returns false without scrolling when refreshVisibility leaves the panel hidden.
     */
    public boolean showItemWith(int position, boolean reversed) {
        if (refreshVisibility() == false) {
            return false;
        }
        reloadAt(position, reversed);
        return true;
    }

    /**
     * Reloads the count and the direction from the callback, so a value passed to setReversed is
     * replaced by the callback's current answer.
     */
    public void reset(AppCompatActivity activity) {
        try {
            stopScrolling();
            if (callback != null) {
                this.itemCount = callback.getCount();
                this.reversed = callback.isReversed();
            }
            setupRecycler(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the recycler in the project's LinearLayoutManager subclass without reversed layout.
     * Reversal is done by index mapping, not by the layout manager.
     */
    private void configureLayout(ViewGroup container, int orientation) {
        try {
            LinearLayoutManager layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), orientation, false);
            layoutManager.setOrientation(orientation);
            recyclerView.setLayoutManager(layoutManager);
        } catch (Exception e) {
        }
    }

    private void onAttach(AppCompatActivity activity) {

    }

    /**
     * Binds each row to a thumbnail. Cheap cases are finished on the calling thread, and slower
     * ones are deferred to the row's own task queue.
     */
    public class ThumbnailAdapter extends RecyclerView.Adapter {

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = R.layout.view_simple_image3;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            ThumbnailHolder holder = new ThumbnailHolder(view);
            return holder;
        }

        /**
         * One row holding the thumbnail image, the number label and the row's own task queue.
         */
        public class ThumbnailHolder extends RecyclerView.ViewHolder {

            private final TEzViewSimpleImage thumbnail;
            private final TextView label;
            /**
             * Per-row queue for deferred thumbnail work. touch and getRunStart are read before
             * each load and passed along with it.
             */
            private final PausableTaskQueue loader;
            /**
             * Adapter position this holder was last bound to. Asynchronous loads compare against
             * it and drop results once the row has been recycled for another position.
             */
            public int position = 0;

            public ThumbnailHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.simple_image);
                label = itemView.findViewById(R.id.label);
                loader = new PausableTaskQueue();
                position = 0;
            }

            public TEzViewSimpleImage getThumbnail() {
                return thumbnail;
            }

            public TextView getLabel() {
                return label;
            }

            public PausableTaskQueue getLoader() {
                return loader;
            }

            /**
             * Labels are 1-based, so page index 0 shows "1".
             */
            public void showNumber(int index) {
                try {
                    AppUtils.setText(getLabel(), index + 1 + "");
                } catch (Exception e) {

                }
            }
        }

        /**
         * The click reports the page index, which already accounts for reversal, not the adapter
         * position.
         */
        private void onItemClick(int mappedIndex, View view) {
            try {
                Callback callback = getCallback(FileListView.this);
                callback.onPageSelected(mappedIndex);
            } catch (Exception e) {

            }
        }

        /**
         * The adapter's size follows fetchCount, so it tracks the callback even between adapter
         * resets.
         */
        @Override
        public int getItemCount() {
            return FileListView.getItemCount(FileListView.this);
        }

        /**
         * Prepares the row, then either loads an existing thumbnail file at once or posts loadInto
         * to the holder's queue. Text mode always takes the queued path.
         */
        public void bindItem(ThumbnailHolder holder, int itemIndex) {
            try {

                if (isAvailable() == false) {
                    return;
                }
                // The live adapter position is used rather than the argument; a stale or
                // out-of-range position leaves the row untouched.
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= FileListView.getItemCount(FileListView.this)) {
                    return;
                }
                // Recorded before any load starts, so callbacks from earlier loads on this holder
                // see the mismatch and are discarded.
                holder.position = position;

                // Page index for this row. Clicks, labels, page names and PDF thumbnail names all
                // use it, while position is still used for the row-level checks.
                int tag = getMappedIndex(FileListView.this, position);
                String fileName = "";
                TEzViewText tEzViewText = null;
                Callback callback = getCallback(FileListView.this);
                if (callback == null) {
                    return;
                }
                try {
                    AppUtils.showView(holder.itemView);
                    AppUtils.showView(holder.getThumbnail());
                    AppUtils.showView(holder.getLabel());
                } catch (Exception e) {
                }

                // Row, image and label share one listener, so a tap anywhere on the row selects
                // the page.
                View.OnClickListener listener = view -> onItemClick(tag, view);
                try {
                    holder.itemView.setOnClickListener(listener);
                    holder.getThumbnail().setOnClickListener(listener);
                    holder.getLabel().setOnClickListener(listener);
                    // -1 is opaque white as an ARGB int, used as the label text colour for the
                    // normal theme.
                    int textBackgroundColor = -1;
                    if (ThemeUtils.isLightReader(FileListView.this.getAppContext()) == true) {
                        textBackgroundColor = -16777216;//0xFF000000 (night mode)

                        AppUtils.setTextColorCompat(holder.getLabel(), textBackgroundColor);
                    } else {
                        textBackgroundColor = -1;//(normal mode)
                        AppUtils.setTextColorCompat(holder.getLabel(), textBackgroundColor);
                    }

                    // If the callback decorates the row itself, the number label is left to it. If
                    // binding throws, the number is still shown.
                    if (callback.bindExtra(holder, tag) == false) {
                        holder.showNumber(tag);
                    }
                } catch (Exception e) {
                    holder.showNumber(tag);
                }
                // Clears the file name kept by a recycled row before a new one is set.
                if (holder instanceof ThumbnailHolder) {
                    ((ThumbnailHolder) holder).getThumbnail().fileName2 = "";
                }
                // Pool slot for this row, the same parity rule as getTextView, passed along so
                // loadInto locks the matching text view.
                int poll = position % 2;
                if (displayMode != FileType.TEXT) {
                    // Asks for the name without starting a download. An empty or unparseable name
                    // leaves the row without an image.
                    fileName = callback.getPageName(tag, false);
                    if (fileName.isEmpty()) {
                        return;
                    }
                    FileRecord fileRecord = FileRecord.parse(fileName);
                    if (fileRecord == null) {
                        return;
                    }
                    // Only the first segment of the record names the file whose type and thumbnail
                    // are used.
                    fileName = fileRecord.getFirstSegment();
                    FileType fileType = FileType.fromPath(fileName);

                    String fileNameThumbnail = fileName;
                    if (fileType == FileType.IMAGE || fileType == FileType.PDF) {
                        if (holder instanceof ThumbnailHolder) {
                            ((ThumbnailHolder) holder).getThumbnail().fileName2 = fileName;
                        }
                        // A PDF page gets its own thumbnail file per page. Page 4 of "book.pdf" is
                        // looked up as "book.pdf._page_4.jpg".
                        if (fileType == FileType.PDF) {
                            fileNameThumbnail = fileName + "._page_" + tag + ".jpg";
                        }
                    }
                    // When the thumbnail file is already valid it is loaded here and no deferred
                    // task is queued.
                    if (FileUtils.isValidFile(FileListView.this.getAppContext(), fileNameThumbnail)) {
                        holder.getLoader().touch();
                        long runStart = holder.getLoader().getRunStart();

                        loadThumbnailFor(FileListView.this,
                            holder.getThumbnail().getContext(),
                            holder,
                            position,
                            holder.getThumbnail(),
                            fileNameThumbnail,
                            null,
                            false,
                            runStart
                        );
                        return;
                    }
                }

                // Still null outside TEXT mode, in which case loadInto takes the file-name path.
                tEzViewText = getTextView(position);

                String finalFileName = fileName;
                TEzViewText finalTEzViewText = tEzViewText;
                // Values are copied into effectively final locals for the lambda. The task runs
                // later on the holder's PausableTaskQueue.
                Runnable task = () -> loadInto(holder, finalFileName, finalTEzViewText, poll, tag, position);
                holder.getLoader().post(task);
            } catch (Exception e) {
            }
        }

        /**
         * Produces a thumbnail in order: render a text page, load an existing thumbnail file,
         * request the page, then decode the original and save it. When even decoding fails it
         * shows a type icon. Success that creates a file posts an index update, so the row rebinds
         * and picks the file up.
         */
        private void loadInto(ThumbnailHolder holder, String fileName, TEzViewText tEzViewText, int poll, int tag, int position) {
            try {
                holder.getLoader().touch();
                long runStart = holder.getLoader().getRunStart();
                Bitmap bitmap = null;
                // Text mode renders the page into the pooled view under its lock, falling back to
                // the callback's placeholder bitmap.
                if (displayMode == FileType.TEXT) {
                    if (tEzViewText != null) {
                        synchronized (getLocks(FileListView.this).get(poll)) {
                            bitmap = getCallback(FileListView.this).renderTextPage(tEzViewText, tag);
                        }
                    }
                    if (bitmap == null) {
                        bitmap = getCallback(FileListView.this).getPlaceholder();
                    }
                } else if (fileName.isEmpty()) {
                    // A row queued with no file name asks for it again here, under a lock on the
                    // class object.
                    synchronized (FileListView.class) {
                        fileName = getCallback(FileListView.this).getPageName(tag, false);
                    }
                }

                // A rendered or placeholder bitmap is shown directly. Without one, an empty name
                // ends the task.
                if (bitmap != null) {
                    loadThumbnailFor(FileListView.this,
                        holder.getThumbnail().getContext(),
                        holder,
                        position,
                        holder.getThumbnail(),
                        "",
                        bitmap,
                        false,
                        runStart
                    );
                    return;
                } else if (fileName.isEmpty()) {
                    return;
                }
                FileRecord fileRecord = FileRecord.parse(fileName);
                if (fileRecord == null) {
                    return;
                }
                String fileNameOriginal = fileRecord.getFirstSegment();
                FileType fileType = FileType.fromPath(fileNameOriginal);
                String fileNameThumbnail = fileNameOriginal;
                // Images and PDFs not yet cached by the book preloader are looked up under a
                // per-page thumbnail name instead of the original file.
                if (fileType == FileType.IMAGE || fileType == FileType.PDF) {
                    holder.getThumbnail().fileName2 = fileNameOriginal;
                    // pages that are not cached get a separate rendered thumbnail file
                    if (BookPreloader.isAlreadyCached(FileListView.this.getAppContext(), fileRecord) == false) {
                        fileNameThumbnail = fileNameOriginal + "._page_" + tag + ".jpg";
                    }
                }
                // An existing thumbnail file is loaded at once and nothing more is fetched.
                if (FileUtils.isValidFile(FileListView.this.getAppContext(), fileNameThumbnail)) {
                    loadThumbnailFor(FileListView.this,
                        holder.getThumbnail().getContext(),
                        holder,
                        position,
                        holder.getThumbnail(),
                        fileNameThumbnail,
                        null,
                        false,
                        runStart
                    );
                    return;
                }
                // A cached page with no valid thumbnail file stops here without fetching or
                // decoding.
                if (BookPreloader.isAlreadyCached(FileListView.this.getAppContext(), fileRecord) == true) {
                    return;
                }
                // Calling with startDownload true asks the callback to fetch the page. The file is
                // then checked again straight away.
                getCallback(FileListView.this).getPageName(tag, true);
                // If the file now exists, a message to the UI handler rebinds this row, and the
                // next bind loads it on the fast path.
                if (FileUtils.isValidFile(FileListView.this.getAppContext(), fileNameThumbnail)) {
                    sendItemUpdateFor(FileListView.this, position);
                    return;
                }
                if (fileType == FileType.IMAGE || fileType == FileType.PDF) {
                    // Decodes the original into a bitmap, then saves it under the thumbnail name
                    // so later binds find it as a valid file.
                    Bitmap thumbBitmap = BitmapDecoder.decode(holder.getThumbnail().getContext(), fileNameOriginal, true, 0);
                    if (thumbBitmap != null) {
                        BitmapUtils.saveBitmap(FileListView.this.getAppContext(), fileNameThumbnail, thumbBitmap, true);
                        sendItemUpdateFor(FileListView.this, position);
                    } else {
                        // When decoding fails, a type icon resource for the path is turned into a
                        // bitmap and shown instead. A resource id of zero or less shows nothing.
                        int res = ListBinder.iconForPath(holder.getThumbnail().getContext(), fileNameOriginal, true);
                        if (res > 0) {
                            Drawable drawable = BitmapUtils.getResourceDrawable(holder.getThumbnail().getContext(), res);
                            if (drawable != null) {
                                thumbBitmap = BitmapUtils.drawableToBitmap(drawable);
                                loadThumbnailFor(FileListView.this,
                                    holder.getThumbnail().getContext(),
                                    holder,
                                    position,
                                    holder.getThumbnail(),
                                    "",
                                    thumbBitmap,
                                    false,
                                    runStart
                                );
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ThumbnailHolder) holder, position);
        }
    }

    /**
     * Static bridges used by the inner adapter to reach the outer instance's private members and
     * methods.
     */
    static List getLocks(FileListView fileListView) {
        return fileListView.locks;
    }

    static Callback getCallback(FileListView fileListView) {
        return fileListView.callback;
    }

    static int getItemCount(FileListView fileListView) {
        return fileListView.fetchCount();
    }

    static int getMappedIndex(FileListView fileListView, int position) {
        return fileListView.mapIndex(position);
    }

    static void loadThumbnailFor(FileListView fileListView, Context context, ThumbnailAdapter.ThumbnailHolder holder, int holderPosition, TEzViewSimpleImage thumbnail, String fileName2, Bitmap bitmap, boolean isLocal, long runStart) {
        fileListView.loadThumbnail(context, holder, holderPosition, thumbnail, fileName2, bitmap, isLocal, runStart);
    }

    static void showBitmapFor(FileListView fileListView, TEzViewSimpleImage imageView, Bitmap bitmap) {
        fileListView.showBitmap(imageView, bitmap);
    }

    static void showDrawableFor(FileListView fileListView, TEzViewSimpleImage imageView, Drawable drawable) {
        fileListView.showDrawable(imageView, drawable);
    }

    /**
     * Displays either a ready bitmap or the file at fileName2 in the row's image. Every path first
     * checks that the holder still belongs to holderPosition, and the Glide targets check again
     * when the result arrives.
     */
    private void loadThumbnail(Context context, ThumbnailAdapter.ThumbnailHolder holder, int holderPosition, TEzViewSimpleImage thumbnail, String fileName2, Bitmap bitmap, boolean isLocal, long runStart) {
        if (thumbnail == null) {
            return;
        }

        try {
            // The row was rebound to another position while this load was pending, so the result
            // is dropped.
            if (holder.position != holderPosition) {
                return;
            }
            try {
                AppUtils.showView(holder.itemView);
                AppUtils.showView(holder.getThumbnail());
                AppUtils.showView(holder.getLabel());
            } catch (Exception e) {
            }
            com.bumptech.glide.request.BaseRequestOptions options;
            boolean isValid = false;
            // Only a file load is checked for being an image path that memory allows decoding. A
            // bitmap needs no such check.
            boolean hasBitmap = (bitmap != null);
            if (hasBitmap == false) {
                fileName2 = resolvePath(fileName2);
                isValid = FileType.isImagePath(fileName2) && MemoryCheck.canDecode(context, fileName2);
            }
            // isValid stays true only for local loads, so with isLocal false the drawable request
            // below is never chosen.
            if (isLocal == false) {
                isValid = false;
            }
            // isValid is passed through to GlideLoader.buildOptions along with the thumbnail mode.
            options = GlideLoader.buildOptions(Clock.THUMB_MODE, isValid);
            // Local loads add the transformations built for the screen size, taken from the
            // window's decor view, with no auto-crop.
            if (isLocal == true) {
                AutoCrop autoCrop = AutoCrop.NONE;
                CropMode cropMode = CropMode.ALL;
                View decorView = this.getActivity().getWindow().getDecorView();
                int width = decorView.getWidth();
                int height = decorView.getHeight();
                List transforms = TEzViewText.buildTransformations(context, fileName2, width, height, autoCrop, cropMode);
                if (transforms.isEmpty() == false) {
                    options = (RequestOptions) options.transform(new MultiTransformation(transforms));
                }
            }

            // A ready bitmap is set on the UI thread and the method returns. The Glide bitmap
            // request below runs only if posting to the UI thread throws.
            if (hasBitmap) {
                try {
                    ThreadUtil.runOnUi(
                        this.getActivity(),
                        () -> {
                            setImageBitmap(thumbnail, bitmap);
                        });
                    return;
                } catch (Exception e) {
                }
                ((RequestBuilder) Glide.with(thumbnail)
                    .asBitmap()
                    .load(bitmap)
                    .apply(options)
                    .dontAnimate())
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(@androidx.annotation.NonNull Object resource, Transition transition) {
                            applyBitmap((Bitmap) resource, transition);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        public void applyBitmap(Bitmap resource, Transition transition) {
                            try {
                                if (holder.position != holderPosition) {
                                    return;
                                }
                                if (isLocal == true) {
                                    thumbnail.setZoom(1.0F);
                                }
                                FileListView.showBitmapFor(FileListView.this, thumbnail, resource);
                            } catch (Exception e) {

                            }
                        }
                    });
                return;
            }

            // The drawable request is used for local image files and keeps animated GIF or WebP
            // drawables. Every other file goes through the plain bitmap request in the else
            // branch.
            if (isValid) {
                ((RequestBuilder) Glide.with(thumbnail)
                    .asDrawable()
                    .placeholder(R.drawable.background_normal_theme))
                    .load(fileName2)
                    .apply(options)
                    .listener(new RequestListener() {
                        // Returning true marks the failure as handled by the listener, so Glide
                        // does not call the target's onLoadFailed.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onResource((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean onResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                            // Returning false lets Glide go on and deliver the drawable to the
                            // target below.
                            return false;
                        }
                    })
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(@androidx.annotation.NonNull Object resource, Transition transition) {
                            applyDrawable((Drawable) resource, transition);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        public void applyDrawable(Drawable resource, Transition transition) {
                            try {
                                if (holder.position != holderPosition) {
                                    return;
                                }
                                if (isLocal == true) {
                                    thumbnail.setZoom(1.0F);
                                }
                                FileListView.showDrawableFor(FileListView.this, thumbnail, resource);
                            } catch (Exception e) {

                            }
                        }
                    });
            } else {
                ((RequestBuilder) Glide.with(thumbnail)
                    .asBitmap()
                    .load(fileName2)
                    .apply(options)
                    .dontAnimate())
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(@androidx.annotation.NonNull Object resource, Transition transition) {
                            applyBitmap((Bitmap) resource, transition);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        public void applyBitmap(Bitmap resource, Transition transition) {
                            try {
                                if (holder.position != holderPosition) {
                                    return;
                                }
                                if (isLocal == true) {
                                    thumbnail.setZoom(1.0F);
                                }
                                FileListView.showBitmapFor(FileListView.this, thumbnail, resource);
                            } catch (Exception e) {

                            }
                        }
                    });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any failure while setting the image is ignored, so the row keeps its previous image.
     */
    private void showBitmap(TEzViewSimpleImage thumbnail, Bitmap bitmap) {
        try {
            thumbnail.setImageBitmap(bitmap);
        } catch (Exception e) {

        }
    }

    /**
     * An animated GIF or WebP keeps its drawable, so it stays animated. A single-frame drawable is
     * reduced to its bitmap and shown through showBitmap.
     */
    private void showDrawable(TEzViewSimpleImage thumbnail, Drawable drawable) {
        Bitmap bitmap = null;
        int sampling = 0;
        try {
            // For GIF and WebP, sampling holds the frame count, used below to tell animated images
            // from still ones.
            if (drawable instanceof GifDrawable) {
                bitmap = ((GifDrawable) drawable).getFirstFrame();
                sampling = ((GifDrawable) drawable).getFrameCount();
            }
        } catch (Exception e1) {
        }
        try {
            if (bitmap == null) {
                if (drawable instanceof WebpDrawable) {
                    bitmap = ((WebpDrawable) drawable).getFirstFrame();
                    sampling = ((WebpDrawable) drawable).getFrameCount();
                }
            }
        } catch (Exception e2) {
        }
        try {
            if (bitmap == null) {
                // Plain bitmap drawables supply their bitmap directly, and sampling stays 0.
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }
        } catch (Exception e2) {
        }
        try {
            // Only a bitmap with at most one frame is shown as a bitmap. Any other drawable,
            // including one whose frame could not be taken, is set as is.
            if ((bitmap != null) && (sampling <= 1)) {
                showBitmap(thumbnail, bitmap);
                return;
            }
            thumbnail.setImageDrawable(drawable);
        } catch (Exception e2) {
        }
    }

    /**
     * Used before hiding or rebuilding, so a running fling does not keep scrolling the list being
     * changed.
     */
    private void stopScrolling() {
        try {
            if (recyclerView != null) {
                recyclerView.stopScroll();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts the item-index message with the position as a decimal string. The handler built in the
     * constructor reads it back and rebinds that row when it is near the visible range.
     */
    private void sendItemUpdate(int position) {
        try {
            AppUtils.sendFileMessageNow(
                uiHandler,
                MessageCode.CODE_FILELIST_UPDATE_ITEM_INDEX.getCode(),
                position + ""
            );
        } catch (Exception e) {

        }
    }

    /**
     * Static bridge that lets the adapter's background tasks post row updates through the outer
     * instance.
     */
    static void sendItemUpdateFor(FileListView fileListView, int position) {
        fileListView.sendItemUpdate(position);
    }

    /**
     * Dismissing only hides the panel; the list and its adapter stay as they are.
     */
    public void dismiss(AppCompatActivity activity) { hide(); }

    /** The list drops its items (a new book opens). */
    public void clear() {
        // itemCount is zeroed first. If the callback still reports a positive count, fetchCount
        // restores it when the rows are counted again.
        this.itemCount = 0;
        // Because itemCount is already 0, this call returns early whenever an adapter is attached.
        // In that case notifyChanged does the rebinding.
        setCount(0);
        notifyChanged();
    }

    public void hide() {
        hideContent();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both clear the flag.
     */
    public void setVisibility(int visibility) {
        if (rootView != null) rootView.setVisibility(visibility);
        visible = visibility == View.VISIBLE;
    }

    /** While the list is shown, the seek bar's page is also shown in the view. */
    public boolean isSeekLinked() {
        return visible;
    }

    /** The application context of the panel's activity. */
    Context getAppContext() {
        return getActivity().getApplicationContext();
    }
}
