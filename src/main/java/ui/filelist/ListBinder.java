/*
 * Binds file-browser rows and grid tiles to ZipItemHolder views for the file, history, favorite,
 * bookmark, find and config tabs, and fills and sorts the path list behind them. bindListItem, or
 * bindGridItem for grid layouts, finds the tab from the list's mode and sets texts and visibility.
 * It then builds an ItemState that decides whether a thumbnail is shown and from which path, and
 * colors the row from the theme and the read state. Slow work (progress, book info, archive entry
 * counts, folder summaries, bitmap decoding) is queued on the holder, and its results come back as
 * messages or Glide callbacks that check the holder still shows the same item. reloadFileList and
 * refreshListWithFilter fill the list and store the first path and count in the controller, so an
 * unchanged list can keep its scroll position. The static fields thumbSize, needsReload,
 * fitCenterAll, decodeNames and the recent-folder list are shared by every call.
 */
package ui.filelist;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.Glide;

import com.bumptech.glide.request.transition.Transition;

import app.browser.FileBrowserBase;
import app.browser.RefreshMode;

import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.ColorUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.StyleHolder;

import app.doc.BaseEpubLoader;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.ItemType;
import app.files.SortOrder;
import app.files.StorageEntry;

import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import app.image.Clock;
import app.image.ThumbnailCache;

import app.imageload.BrightnessTransformation;
import loader.GlideLoader;
import app.imageload.TextThumbTransformation;

import app.reader.settings.CallbackInfo;
import app.reader.settings.DetailLevel;
import app.reader.settings.ImageFitMode;
import app.reader.settings.InfoDisplayMode;
import app.reader.settings.MarkerStyle;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.ReadFilter;
import app.reader.settings.ReadState;
import app.reader.settings.SelectMode;
import app.reader.settings.SortMode;
import app.reader.settings.StartupView;
import app.reader.settings.TargetScope;
import app.reader.settings.TextSize;

import app.viewer.AppController;
import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import app.viewer.PendingMessageHolder;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import archive.ArchiveExtractor;

import textutil.TextUtils2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.ZipListAdapter.ZipItemHolder;
import com.alvario.ezlib.text.EzSimpleTextView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import static app.config.AppUtils.getFileName;
import static app.config.AppUtils.getParentPath;
import static app.config.AppUtils.hideView;
import static app.config.AppUtils.setBackgroundColorValue;
import static app.config.AppUtils.setBackgroundResTagged;
import static app.config.AppUtils.setText;
import static app.config.AppUtils.setTextColorCompat;
import static app.config.AppUtils.showView;
import static app.config.AppUtils.toggleGone;
import static app.config.AppUtils.toggleInvisible;
import static app.config.AppUtils.trimTrailingSlash;
import static app.config.AppUtils.withTrailingSlash;
import static app.reader.settings.MenuTab.MENU_TAB_BOOKMARK;
import static app.reader.settings.MenuTab.MENU_TAB_CONFIG;
import static app.reader.settings.MenuTab.MENU_TAB_FAVOR;
import static app.reader.settings.MenuTab.MENU_TAB_FILE;
import static app.reader.settings.MenuTab.MENU_TAB_FIND;
import static app.reader.settings.MenuTab.MENU_TAB_HISTORY;

/**
 * Has only static members and nested helper classes; being abstract, it is never created directly.
 */
public abstract class ListBinder {
    /**
     * Folders remembered by saveScrollPosition, oldest at index 0; it holds at most five entries
     * because the oldest is removed before a sixth is added.
     */
    private static final List<RecentFolder> recentFolders = new ArrayList<>();
    /**
     * Set by reloadFileList when the file tab's folder changed or no last path is stored; it
     * forces the list state to be cleared, and reloadFileList puts it back to false in its finally
     * block on every call.
     */
    public static boolean needsReload = false;
    /**
     * When true, computeImageScale uses FIT_CENTER for every bitmap, whatever scale the
     * controller's icon-scale setting asks for.
     */
    public static boolean fitCenterAll = false;
    /**
     * When true, displayName reduces a path to its trimmed file name and passes it through
     * AppUtils.buildSafeName; when false the given string is returned unchanged.
     */
    public static boolean decodeNames = false;
    /**
     * Padding in pixels that setIconSafe puts around type icons; updateThumbSize recomputes it on
     * every bind, so it follows the layout of whichever list was bound last.
     */
    private static int thumbSize = 30;

    /** Thumbnail loading state for one item */
    private static class ItemState {
        /**
         * Becomes true only once create has a path and an icon view to work on; a default state,
         * as returned on failure, stays false.
         */
        public boolean resolved = false;
        /**
         * True while only a type icon is shown; createForActivity stops before any image load when
         * it is still true.
         */
        public boolean noThumb = true;
        /**
         * Resource id of the icon currently meant for the item; reset to defaultIconRes whenever
         * the thumbnail is dropped.
         */
        public int iconRes = 0;
        public int defaultIconRes = 0;
        /**
         * Set from the caller's isFileTab flag, which bindListItem derives from whether the row is
         * a file; it decides between the file rules and the menu rules in needsThumbnail.
         */
        public boolean fileTab = true;
        public boolean extended = false;
        public boolean forceAll = false;
        /**
         * Mirrors the showIcon argument; a false value makes create show the fixed icon and return
         * at once.
         */
        public boolean withThumb = true;
        public int depth = 0;
        public InfoDisplayMode initialMode;
        /**
         * The chained assignment starts both fields at NONE. displayMode is the mode after
         * settings and per-type filters; initialMode records whether createForActivity found a
         * usable image path and gates loadThumbnailForItem.
         */
        public InfoDisplayMode displayMode = initialMode = InfoDisplayMode.NONE;
        public FileType fileType = FileType.NONE;
        /**
         * Caption used for favorite connections; keeps the default text unless create finds a
         * matching connection profile.
         */
        public String label = "FOLDER";
        /**
         * Path of the image to show (cover, cached thumbnail or the file itself) chosen by
         * createForActivity; cleared again for virtual entries.
         */
        public String name = "";

        public ItemState() {
        }

        /**
         * File-tab items need FILE or ALL mode to load a picture; items of other tabs need ALL.
         */
        public static boolean needsThumbnail(ItemState s) {
            return s.fileTab ? needsFileAction(s) : needsMenu(s);
        }

        public static boolean needsFileAction(ItemState s) {
            return s.isFileOrAll(s.displayMode);
        }

        public static boolean needsMenu(ItemState s) {
            return isAll(s.displayMode);
        }

        public static boolean isAll(InfoDisplayMode mode) {
            return mode == InfoDisplayMode.ALL;
        }

        public boolean isFileOrAll(InfoDisplayMode mode) {
            return mode == InfoDisplayMode.ALL || mode == InfoDisplayMode.FILE;
        }

        /**
         * Builds the display state from settings without touching storage: takes the controller's
         * icon type, downgrades it for forced, pending, non-file-tab and virtual cases, sets the
         * type icon, then applies the per-type thumbnail options. A null path or a holder without
         * an icon view returns a default state whose resolved flag is false.
         */
        public static ItemState create(Context context, ZipItemHolder holder,
                                       FileListView manager, FileRecord path,
                                       boolean isFileTab, boolean extended, boolean showIcon,
                                       int depth, boolean forceAll) {
            ItemState state = new ItemState();
            // A default state keeps displayMode NONE and noThumb true, so callers fall back to the
            // type icon.
            if (path == null) return state;
            try {
                ImageView iconView = holder.getIconImage();
                if (iconView == null) return state;
                state.resolved = true;
                state.fileTab = isFileTab;
                state.extended = extended;
                state.withThumb = showIcon;
                state.depth = depth;

                // With icons turned off the same fixed resource is shown for every item, and
                // displayMode stays NONE so no thumbnail is ever requested.
                if (!showIcon) {
                    state.iconRes = 2131231184;
                    state.noThumb = true;
                    ListBinder.setThumbIcon(iconView, 2131231184);
                    return state;
                }

                // The icon type is read twice: displayMode is changed by the steps below, while
                // iconType keeps the raw setting for the menu-item rule further down.
                state.displayMode = MyApp.controller.getIconType();
                InfoDisplayMode iconType = MyApp.controller.getIconType();
                // forceAll, passed by bindGridItem, turns a HIDE setting into NONE so grid tiles
                // keep their icon; without it a HIDE setting returns at once and the caller hides
                // the thumbnail frame.
                if (forceAll && state.displayMode == InfoDisplayMode.HIDE)
                    state.displayMode = InfoDisplayMode.NONE;
                if (state.displayMode == InfoDisplayMode.HIDE) return state;

                // While the list is waiting for a refresh, items show only their type icon.
                if (manager.pendingRefresh)
                    state.displayMode = InfoDisplayMode.NONE;

                if (!ListBinder.isPreviewEnabled()) state.displayMode = InfoDisplayMode.NONE;

                // FILE mode applies only to file-tab items, so on other tabs it becomes NONE; in
                // the file tab virtual names never get a picture.
                if (!isFileTab && state.displayMode == InfoDisplayMode.FILE)
                    state.displayMode = InfoDisplayMode.NONE;
                if (isFileTab && (state.displayMode == InfoDisplayMode.FILE
                        || state.displayMode == InfoDisplayMode.ALL)
                        && FileType.isVirtual(path.getFileName()))
                    state.displayMode = InfoDisplayMode.NONE;
                // Snapshot taken before the per-type filter below; createForActivity later
                // overwrites initialMode when it finds an image path.
                state.initialMode = state.displayMode;

                // icon
                String fileName = path.getFileName();
                // Both fields get the extension-based icon first; in the favorite tab a matching
                // connection replaces it with its protocol's icon.
                state.iconRes = state.defaultIconRes = ListBinder.iconForPath(context, fileName, isFileTab);
                // A favorite that matches a stored connection gets a label: for local FILE
                // connections it depends on whether the trimmed path starts with the external SD
                // root or the USB root, else the profile's display name is used.
                if (ListBinder.currentTabAlt(manager) == MENU_TAB_FAVOR) {
                    ConnectionProfile cp = MyApp.controller.findConnection(context, fileName);
                    if (cp != null) {
                        Protocol p = cp.getProtocol();
                        state.iconRes = state.defaultIconRes = MyApp.controller.getCloudIcon(p);

                        if (p == Protocol.FILE) {
                            String short2 = trimTrailingSlash(StorageHelper.trimPath(context, fileName));
                            if (short2.startsWith(StorageHelper.extSdRoot)) {
                                state.label = AppUtils.getStringRes(context, 2131820815);
                            } else if (short2.startsWith(StorageHelper.usbRoot)) {
                                state.label = AppUtils.getStringRes(context, 2131820816);
                            } else {
                                state.label = AppUtils.getStringRes(context, 2131820813);
                            }
                        } else {
                            state.label = FileBrowser
                                    .getCache().findProfile(context, fileName).displayName;
                        }
                    }
                }
                // From here the type icon is shown and noThumb stays false unless the filters
                // below end with NONE.
                state.noThumb = false;
                ListBinder.setThumbIcon(iconView, state.defaultIconRes);

                // allow display mode per file type
                if (isFileTab && !extended && state.displayMode != InfoDisplayMode.NONE) {
                    state.fileType = FileType.fromExtension(path.getFileName());
                    switch (state.fileType) {
                        case ZIP:
                            if (!MyApp.controller.getOptions().thumbZip)
                                state.displayMode = InfoDisplayMode.NONE;
                            break;
                        case EPUB:
                            if (!MyApp.controller.getOptions().thumbEpub)
                                state.displayMode = InfoDisplayMode.NONE;
                            break;
                        case PDF:
                            if (!MyApp.controller.getOptions().thumbPdf)
                                state.displayMode = InfoDisplayMode.NONE;
                            break;
                        case IMAGE:
                            if (!MyApp.controller.getOptions().thumbImage)
                                state.displayMode = InfoDisplayMode.NONE;
                            break;
                        default:
                            if (!MyApp.controller.getOptions().thumbOther)
                                state.displayMode = InfoDisplayMode.NONE;
                            break;
                    }
                }
                // menu item
                if (!isFileTab
                        && (iconType == InfoDisplayMode.ALL)
                        && !state.name.isEmpty())
                    state.displayMode = InfoDisplayMode.ALL;

                // display mode none after check allow mode
                if (state.displayMode == InfoDisplayMode.NONE) {
                    state.noThumb = true;
                    state.iconRes = state.defaultIconRes;
                    state.initialMode = state.displayMode;
                    return state;
                }
                state.fileTab = isFileTab;
                state.extended = extended;
                state.withThumb = showIcon;
                state.depth = depth;
            } catch (Exception e) {
            }
            return state;
        }

        /**
         * Extends create with storage lookups: it chooses state.name (EPUB cover, cached
         * thumbnail, or the file itself) and then either starts a Glide load through
         * loadThumbnailAlt or preloads book details through bindItemDetailsAlt. The finally block
         * clears name for virtual paths, and any failure returns a fresh default state.
         */
        public static ItemState createForActivity(Activity activity, ZipItemHolder holder,
                                                  FileListView manager, FileRecord path,
                                                  boolean isFileTab, boolean extended, boolean showIcon,
                                                  int depth, boolean forceAll) {
            try {
                ItemState state = create(activity, holder, manager, path, isFileTab,
                        extended, showIcon, depth, forceAll);
                try {
                    // HIDE makes bindListItem hide the whole thumbnail frame, so no path is looked
                    // up.
                    if (state.displayMode == InfoDisplayMode.HIDE) {
                        state.initialMode = InfoDisplayMode.HIDE;
                        return state;
                    }

                    // thumb
                    String thumbPath = StorageHelper.resolvePath(activity, path.getFileName());
                    MenuTab mode = ListBinder.currentTabAlt(manager);
                    String thumbName;
                    // File-tab items try sources in order: forced original, EPUB cover, cached
                    // thumbnail, then the file itself if it is a plain image.
                    if (state.fileTab) {
                        if (state.forceAll) {
                            state.initialMode = InfoDisplayMode.ALL;
                            thumbName = thumbPath;
                        } else {
                            String cachedThumb;
                            // The EPUB cover lookup runs only for title-mode rows in the file tab;
                            // an exception is treated like no cover.
                            boolean useEpubThumb = extended && mode == MENU_TAB_FILE;
                            if (useEpubThumb) {
                                try {
                                    cachedThumb = BaseEpubLoader.getCoverPath(activity,
                                            path.getFileName(), path.getSegment(1), path.getFileSize());
                                } catch (Exception e) {
                                    cachedThumb = "";
                                }
                            } else {
                                cachedThumb = "";
                            }
                            // A cover path whose file is missing falls back to the item's own path
                            // without raising initialMode.
                            if (!cachedThumb.isEmpty()) {
                                // EPUB thumbnail path
                                if (holder.isFileExists(activity, cachedThumb)) {
                                    thumbName = cachedThumb;
                                    state.initialMode = InfoDisplayMode.ALL;
                                } else {
                                    thumbName = thumbPath;
                                }
                            } else {
                                // Inside this file-tab branch setTemporary receives false; a
                                // non-empty cached path raises initialMode to ALL.
                                thumbName = ThumbnailCache.create(activity).forFile(thumbPath)
                                        .setTemporary(!state.fileTab).getCachedPath();
                                if (!thumbName.isEmpty()) {
                                    // thumbnail path
                                    state.initialMode = InfoDisplayMode.ALL;
                                } else {
                                    // Image types other than PDF and TIFF can be drawn from the
                                    // file itself, so they get ALL even without a cached
                                    // thumbnail.
                                    if (!thumbPath.isEmpty()
                                            && AppUtils.matchesExtension(thumbPath, FileExtensions.getImageNoPdfNoTiff())) {
                                        state.initialMode = InfoDisplayMode.ALL;
                                    }
                                    // original path
                                    thumbName = thumbPath;
                                }
                            }
                        }
                    } else if (state.displayMode == InfoDisplayMode.ALL) {
                        // Items of other tabs in ALL mode use the thumbnail path from getThumbPath
                        // with the temporary flag set.
                        thumbName = ThumbnailCache.create(activity).forFile(thumbPath)
                                .setTemporary(!state.fileTab).getThumbPath();
                        if (!thumbName.isEmpty()) {
                            state.initialMode = InfoDisplayMode.ALL;
                        }
                    } else {
                        // original path
                        thumbName = thumbPath;
                    }
                    // With NONE the default icon is kept and name stays empty; otherwise name
                    // carries the chosen path for the steps below.
                    if (state.initialMode == InfoDisplayMode.NONE) {
                        state.iconRes = state.defaultIconRes;
                    } else {
                        state.name = thumbName;
                    }
                    // Stops for NONE in the file tab or when a type icon is already set; only
                    // non-file items still flagged noThumb go on, and they stop at the noThumb
                    // check.
                    if (state.initialMode == InfoDisplayMode.NONE
                            && (state.fileTab || !state.noThumb)) {
                        return state;
                    }
                    // When the chosen path does not exist, or it is the item itself and the item
                    // is not an image (a PDF with no cached thumbnail, for example), details are
                    // preloaded instead of loading a bitmap.
                    if (state.fileTab && needsFileAction(state)
                            && (!holder.isFileExists(activity, state.name)
                            || StorageHelper.resolvePath(activity, path.getFileName())
                            .equalsIgnoreCase(StorageHelper.resolvePath(activity, state.name))
                            && FileType.fromFile(path.getFileName()) != FileType.IMAGE)) {
                        ListBinder.bindItemDetailsAlt(activity, holder, manager, state, path);
                        return state;
                    }
                    if (state.noThumb) {
                        return state;
                    }
                    String type = path.getFileName();
                    // TIFF and PDF files in public storage switch to their thumbnail path; if that
                    // file is missing and the type cannot be rendered, the item keeps its type
                    // icon.
                    if (state.fileTab && AppUtils.matchesExtension(type, FileExtensions.getTiffPdfExtensions())) {
                        if (StorageHelper.isPublicPath(activity, state.name)) {
                            String thumb2 = ThumbnailCache.create(activity).forFile(state.name)
                                    .setTemporary(!state.fileTab).getThumbPath();
                            if (!thumb2.equalsIgnoreCase(state.name))
                                state.name = thumb2;
                        }
                        if (!holder.isFileExists(activity, state.name) && !FileType.isRenderable(type, true)) {
                            // tiff-fail, pdf-fail
                            state.noThumb = true;
                            return state;
                        }
                    }
                    // Menu items need an existing thumbnail file; without one they fall back to a
                    // details preload.
                    if (!state.fileTab && needsMenu(state)) {
                        // menu item
                        if (!ListBinder.isPreviewEnabled()) {
                            return state;
                        }
                        String thumb2 = ThumbnailCache.create(activity).forFile(thumbPath)
                                .setTemporary(!state.fileTab).getThumbPath();
                        if (!holder.isFileExists(activity, thumb2)) {
                            // fail, use original
                            ListBinder.bindItemDetailsAlt(activity, holder, manager, state, path);
                            return state;
                        }
                        if (!thumb2.equalsIgnoreCase(state.name))
                            state.name = thumb2;
                    }
                    // tiffPdfFile marks a TIFF or PDF in public storage that cannot be rendered
                    // directly; it is cleared when the thumbnail file exists, and a marked item
                    // gets a details preload instead of a Glide load.
                    boolean tiffPdfFile;
                    if (state.fileTab
                            && AppUtils.matchesExtension(path.getFileName(), FileExtensions.getTiffPdfExtensions())
                            && StorageHelper.isPublicPath(activity, state.name)) {
                        String thumb2 = ThumbnailCache.create(activity).forFile(state.name)
                                .setTemporary(!state.fileTab).getThumbPath();
                        if (!thumb2.equalsIgnoreCase(state.name))
                            state.name = thumb2;
                        tiffPdfFile = !FileType.isRenderable(path.getFileName(), true);
                    } else {
                        tiffPdfFile = false;
                    }
                    if (tiffPdfFile && holder.isFileExists(activity, state.name)) {
                        tiffPdfFile = false;
                    }
                    // isItemCurrent delegates to isPositionVisible, which returns true for every
                    // holder and position, so this check never ends the method.
                    if (!ListBinder.isItemCurrent(holder, depth)) return state;
                    if (needsThumbnail(state)) {
                        // Ternary condition: for non-file-tab items whose name is not an image or
                        // archive, name is replaced by the thumbnail path and the load goes on
                        // only if that file exists; for all other items it goes on only for image
                        // or archive names. The assignment changes name even when the file is
                        // missing.
                        boolean imageFile = AppUtils.matchesExtension(state.name, FileExtensions.getImageAndArchive(false));
                        if (!imageFile && !state.fileTab
                                ? holder.isFileExists(activity,
                                state.name = ThumbnailCache.create(activity).forFile(thumbPath)
                                        .setTemporary(!state.fileTab).getThumbPath())
                                : imageFile) {
                            if (!tiffPdfFile) {
                                ListBinder.loadThumbnailAlt(activity, holder, depth, path, state,
                                        forceAll, ListBinder.currentTabAlt(manager));
                            } else {
                                ListBinder.bindItemDetailsAlt(activity, holder, manager, state, path);
                            }
                        } else if (state.fileTab) {
                            ListBinder.bindItemDetailsAlt(activity, holder, manager, state, path);
                        }
                    }
                } finally {
                    // Virtual entries never keep an image path, whichever branch returned.
                    if (path != null && FileType.isVirtual(path.getFileName()))
                        state.name = "";
                }
                return state;
            } catch (Exception e) {
                // Any failure, including one from create, yields a default state with displayMode
                // NONE.
                return new ItemState();
            }
        }
    }

    /** Stores last visited folder and scroll position */
    protected static class RecentFolder {
        /**
         * Path stored with a trailing slash after StorageHelper.trimPath, so saveScrollPosition's
         * case-insensitive comparison matches the same folder however it was written.
         */
        String path = "";
        /**
         * -1 means no position saved yet; saveScrollPosition removes such entries before adding a
         * new one.
         */
        int position = -1;

        public RecentFolder(FileListView manager, String pathStr) {
            // The context for trimming comes from the list's RecyclerView.
            this.path = withTrailingSlash(StorageHelper.trimPath(manager.getRecyclerView().getContext(), pathStr));
        }
    }

    /** Bitmap with the scale type to show it with */
    private static class ScaledImage {
        public Bitmap bitmap = null;
        public ImageView.ScaleType scaleType;

        public ScaledImage(Bitmap bitmap, ImageView.ScaleType scaleType) {
            ImageView.ScaleType defaultType = ImageView.ScaleType.FIT_CENTER;
            this.bitmap = bitmap;
            this.scaleType = scaleType;
        }
    }

    /** Holds resolved colors for each UI element */
    private static class ItemColors {
        /**
         * Every color is a packed ARGB int parsed from the theme's color strings by
         * computeItemColors.
         */
        public int accentColor;
        public int highlightColor;
        public int backgroundColor;
        public int textColor;
        public int dimColor;
        /**
         * Set only for grid items in light mode; bindGridColors uses it to tint the folder marker,
         * icon frame and menu icon.
         */
        public int overlayColor;
        public boolean lightMode;
        public boolean lightReader;
        public boolean bwIcons;
        /**
         * Result of the highlight check; stays NONE when highlighting is off or the row is not a
         * refreshed list row.
         */
        ReadState readState;
    }

    /** Adds path to list, files at the front */
    public static void addIfValid(List<String> list, String pathStr) {
        if (list == null) return;
        if (pathStr != null && !pathStr.isEmpty()) {
            FileRecord path = FileRecord.parse(pathStr);
            if (path == null) return;
            if (path.isFile()) {
                list.add(0, pathStr);
            } else {
                list.add(pathStr);
            }
        }
    }

    /**
     * Sorts the list in place by mode and field through FileSorter. Entries may be path strings or
     * FileRecords and keep their kind. foldersFirst puts the folders before the files, keeping the
     * sorted order within each group; descending turns the sort over.
     */
    public static void sortEntries(List list, ItemType mode, boolean foldersFirst, SortOrder field,
                                   boolean ignoreCase, boolean descending) {
        // Empty and one-element lists are already sorted.
        if (list == null || list.size() < 2) return;
        try {
            // The identity map links each record object to the entry it came from, so equal
            // records still return their own entries and strings come back as strings. Entries
            // that fail to parse sort as empty records.
            java.util.IdentityHashMap<FileRecord, Object> originals = new java.util.IdentityHashMap<>();
            List<FileRecord> records = new ArrayList<>();
            for (Object item : list) {
                FileRecord record = item instanceof FileRecord ? (FileRecord) item : FileRecord.parse(String.valueOf(item));
                if (record == null) record = new FileRecord();
                originals.put(record, item);
                records.add(record);
            }
            // A date or random mode sorts by its own key; a name mode takes the field chosen (size,
            // type ...), which FileSorter's mode constructor would turn into the name.
            app.config.FileSorter sorter = new app.config.FileSorter(mode, field, ignoreCase);
            // If the mode resolves to a name key, a second sorter is built from the chosen field
            // alone so the size or type ordering asked for is kept.
            SortOrder key = sorter.getSortField();
            if (key == SortOrder.NAME || key == SortOrder.FOLDER_NAME) sorter = new app.config.FileSorter(field, ignoreCase);
            sorter.sortItems(records, descending);
            List<Object> sorted = new ArrayList<>();
            // Splitting after the sort keeps the sorted order inside each group. Example: sorted
            // [b.txt, a/, c/] with foldersFirst gives [a/, c/, b.txt].
            if (foldersFirst) {
                for (FileRecord r : records) if (!r.isFile()) sorted.add(originals.get(r));
                for (FileRecord r : records) if (r.isFile()) sorted.add(originals.get(r));
            } else {
                for (FileRecord r : records) sorted.add(originals.get(r));
            }
            // The list is replaced only after sorting succeeded; an exception before this point
            // leaves it as it was.
            list.clear();
            list.addAll(sorted);
        } catch (Exception ignored) {
        }
    }

    /**
     * byName gives an ascending, case-insensitive name sort with folders first; otherwise the
     * controller's folder-sort mode, field and reverse flag are used, and folders go first unless
     * files are set to come first.
     */
    public static void sortListByModeAlt(List list, boolean byName) {
        if (list == null) return;
        if (byName) {
            sortEntries(list, ItemType.FILE, true, SortOrder.NAME, true, false);
        } else {
            sortEntries(list, MyApp.controller.getFolderSort(), !MyApp.controller.isFileSortFirst(),
                    MyApp.controller.getFileSortType(), true, MyApp.controller.isFileSortReverse());
        }
    }

    /**
     * Takes the same arguments as sortListByModeAlt: a name sort when byName, otherwise the
     * controller's file-sort settings.
     */
    public static void sortListByMode(List list, boolean byName) {
        if (list == null) return;
        if (byName) {
            sortEntries(list, ItemType.FILE, true, SortOrder.NAME, true, false);
        } else {
            sortEntries(list, MyApp.controller.getFolderSort(), !MyApp.controller.isFileSortFirst(),
                    MyApp.controller.getFileSortType(), true, MyApp.controller.isFileSortReverse());
        }
    }

    /** Remembers the scroll position of the current folder in the file tab */
    public static void saveScrollPosition(FileListView manager, String pathStr) {
        // Only the file tab records positions; a negative first-visible position is not stored.
        try {
            if (manager.getMode() != MENU_TAB_FILE.getIndex()) return;
            String path = withTrailingSlash(StorageHelper.trimPath(manager.getRecyclerView().getContext(), pathStr));
            int position = manager.getFirstVisiblePosition();
            if (position < 0) return;
            // A folder already in the list just gets its new position, so it keeps its place in
            // the age order.
            for (RecentFolder folder : recentFolders) {
                if (path.equalsIgnoreCase(folder.path)) {
                    folder.position = position;
                    return;
                }
            }
            // Entries still at -1 are removed before the size check, counting backward so removals
            // do not shift the indexes still to visit.
            for (int i = recentFolders.size() - 1; i >= 0; i--) {
                RecentFolder folder = recentFolders.get(i);
                if (folder.position < 0) {
                    recentFolders.remove(i);
                }
            }
            // With five entries stored the oldest is dropped. Example: five folders saved, a sixth
            // new folder removes the first and is appended at the end.
            if (recentFolders.size() >= 5) {
                recentFolders.remove(0);
            }
            RecentFolder folder = new RecentFolder(manager, path);
            folder.position = position;
            recentFolders.add(folder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts at 0 and stays 0 for the favorite, bookmark and find tabs or on any failure. Grid:
     * column width / 3 / 2, so a 300-pixel column gives 50. List: text pixel size / 8, so 48 gives
     * 6.
     */
    private static void updateThumbSize(FileListView manager, MenuTab tab) {
        try {
            thumbSize = 0;
            if (tab != MENU_TAB_FAVOR && tab != MENU_TAB_BOOKMARK && tab != MENU_TAB_FIND) {
                TextSize textSize = MyApp.controller.loadDefaultState();
                int width = manager.getColumnWidth();
                if (manager.getLayoutType() == ListLayoutType.GRID) {
                    thumbSize = width / 3 / 2;
                } else {
                    thumbSize = textSize.getPixelSize() / 8;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a drawable resource id chosen by file type: one id for every non-file-tab item,
     * another for unsupported types, and per-type ids for PDF, EPUB, ZIP, image/TIFF, text and
     * fonts. Fonts are told apart by a ttf or otf extension. A null path returns 0.
     */
    public static int iconForFile(Context context, FileRecord path, boolean isFileTab) {
        if (path == null) return 0;
        int icon;
        if (isFileTab) {
            FileType type = FileType.fromExtension(path.getFileName());
            if (!FileType.isSupported(type)) {
                return 2131231186;
            }
            if (type == FileType.PDF) {
                icon = 2131231183;
            } else if (type == FileType.EPUB) {
                return 2131231176;
            } else if (type == FileType.ZIP) {
                return 2131231187;
            } else if (type == FileType.TIFF || type == FileType.IMAGE) {
                icon = 2131231182;
            } else if (type == FileType.TEXT) {
                return 2131231185;
            } else if (type == FileType.FONT) {
                String ext = AppUtils.getExtension(path.getFileName()).toLowerCase();
                return ext.equalsIgnoreCase("ttf") ? 2131231181
                        : ext.equalsIgnoreCase("otf") ? 2131231180 : 2131231179;
            } else {
                return 2131231177;
            }
        } else {
            icon = 2131231178;
        }
        return icon;
    }

    /**
     * An unparsable path reaches iconForFile as null and yields 0; setPathIcon replaces 0 with a
     * fallback id.
     */
    public static int iconForPath(Context context, String path, boolean isFileTab) {
        return iconForFile(context, FileRecord.parse(path), isFileTab);
    }

    /** Sets icon by view ID */
    public static void setIconById(Activity activity, int viewId, boolean isFolder) {
        if (activity == null || viewId <= 0) return;

        try {
            ImageView iconView = (ImageView) activity.findViewById(viewId);
            if (iconView == null) return;
            setFolderIcon(iconView, isFolder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Package-visible wrapper used by ItemState to read the tab of the list.
     */
    static MenuTab currentTabAlt(FileListView listManager) {
        return currentTab(listManager);
    }

    /**
     * Shows one of two fixed resources depending on isFolder; a null view does nothing.
     */
    public static void setFolderIcon(ImageView iconView, boolean isFolder) {
        if (iconView == null) return;
        int icon;
        if (isFolder) {
            icon = 2131231223;
        } else {
            icon = 2131231225;
        }
        try {
            iconView.setImageResource(icon);
        } catch (Exception ignored) {
        }
    }

    /**
     * Example with decodeNames on: "/a/b/c.txt/" is trimmed to "/a/b/c.txt", reduced to "c.txt"
     * and then passed to buildSafeName. With it off the whole argument is returned unchanged.
     */
    public static String displayName(String path) {
        return decodeNames ? AppUtils.buildSafeName(getFileName(trimTrailingSlash(path))) : path;
    }

    /** Returns the stored size of a file, reading it once when missing; 0 for folders */
    private static long resolveFileSize(Context context, FileRecord path) {
        if (path != null && path.isFile()) {
            long size = path.getOriginalSize();
            if (size <= 0L) {
                String fileName = path.getFileName();
                size = new StorageEntry(context,
                        StorageHelper.resolvePath(context, fileName)).getTotalSize();
                path.setOriginalSize(size);
            }
            return size;
        }
        return 0L;
    }

    /** Builds a "[count]" or a detailed per-type count summary of a folder */
    private static String folderSummary(Context context, String dirPath, boolean verbose) {
        try {
            StorageEntry[] files = new StorageEntry(context, dirPath).listFiles();
            if (files == null) return "";
            String minType = FileExtensions.getExtensions();
            int count = 0;
            int otherCount = 0;
            int zipCount = 0;
            int imageCount = 0;
            int epubCount = 0;
            int pdfCount = 0;
            for (StorageEntry fi : files) {
                String name = fi.getName();
                if (!fi.isFile()) {
                    if (!name.equals(".")) {
                        name.equals("..");
                    }
                } else if (AppUtils.matchesExtension(name, minType)) {
                    count++;
                    if (verbose) {
                        FileType ft = FileType.fromExtension(name);
                        if (ft == FileType.ZIP)
                            zipCount++;
                        else if (ft == FileType.IMAGE)
                            imageCount++;
                        else if (ft == FileType.EPUB)
                            epubCount++;
                        else if (ft == FileType.PDF)
                            pdfCount++;
                        else
                            otherCount++;
                    }
                }
            }
            // A verbose call with no matching files falls through to the empty result.
            if (verbose) {
                if (count > 0) {
                    String msg = AppUtils.getStringRes(context, 2131821064);
                    // Each string resource is used as a format pattern with the count as its one
                    // argument, formatted in the default locale.
                    msg = String.format(Locale.getDefault(), msg, count);
                    String detail;
                    if (otherCount > 0) {
                        String msg2 = AppUtils.getStringRes(context, 2131821068);
                        detail = "" + String.format(Locale.getDefault(), msg2, otherCount);
                    } else {
                        detail = "";
                    }
                    if (imageCount > 0) {
                        if (!detail.isEmpty()) detail += ", ";
                        String msg2 = AppUtils.getStringRes(context, 2131821066);
                        detail += String.format(Locale.getDefault(), msg2, imageCount);
                    }
                    if (epubCount > 0) {
                        if (!detail.isEmpty()) detail += ", ";
                        String msg2 = AppUtils.getStringRes(context, 2131821063);
                        detail += String.format(Locale.getDefault(), msg2, epubCount);
                    }
                    if (pdfCount > 0) {
                        if (!detail.isEmpty()) detail += ", ";
                        String msg2 = AppUtils.getStringRes(context, 2131821067);
                        detail += String.format(Locale.getDefault(), msg2, pdfCount);
                    }
                    if (zipCount > 0) {
                        if (!detail.isEmpty()) detail += ", ";
                        String msg2 = AppUtils.getStringRes(context, 2131821070);
                        detail += String.format(Locale.getDefault(), msg2, zipCount);
                    }
                    return msg + " (" + detail + ")";
                }
            } else if (count > 0) {
                return "[" + count + "]";
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * An unparsable path reaches resolveOpenMode as null and so gives OPEN.
     */
    public static StartupView resolveOpenModePath(Context context, String path) {
        return resolveOpenMode(context, FileRecord.parse(path));
    }

    /** Returns the configured ZIP open mode for an existing ZIP file, OPEN otherwise */
    public static StartupView resolveOpenMode(Context context, FileRecord path) {
        // The configured ZIP mode is returned only when it is not OPEN, the name is a ZIP, and the
        // resolved entry exists as a file; every other case, including any exception, gives OPEN.
        StartupView mode = MyApp.controller.getFileOpenZip();
        if (mode == StartupView.OPEN) return StartupView.OPEN;
        if (context != null && path != null) {
            try {
                if (FileType.of(path.getFileName()) != FileType.ZIP) return StartupView.OPEN;
                StorageEntry fi = new StorageEntry(context,
                        StorageHelper.resolvePath(context, path.getFileName()));
                if (fi.exists() && fi.isFile()) {
                    return mode;
                }
            } catch (Exception ignored) {
            }
            return StartupView.OPEN;
        }
        return StartupView.OPEN;
    }

    /** Clears list items and resets last-position state */
    public static void clearListState(Context context, FileListView manager, boolean reset) {
        // Resetting the controller's last path and count makes reloadFileList's next same-list
        // check fail, so the list is rebuilt.
        try {
            manager.clearItems(reset);
            MyApp.controller.setLastPath("");
            MyApp.controller.setLastScroll(0);
            // Only a reset asks the list to refresh at once; other callers go on to fill it
            // themselves.
            if (reset)
                manager.requestRefresh();
        } catch (Exception e) {
        }
    }

    /**
     * Package-visible wrapper used by ItemState; padding follows the current thumbSize.
     */
    static void setThumbIcon(ImageView view, int resId) {
        setIconSafe(view, resId);
    }

    /** Reloads the file list with sorting and position preservation */
    public static boolean reloadFileList(Context context, FileListView listView,
                                         List<String> paths, SortMode sortMode) {
        MenuTab tab = currentTab(listView);
        boolean sameList = false;
        try {
            List<String> sorted;
            // The caller's list is copied, so sorting never changes it; null becomes an empty
            // list.
            if (paths != null) {
                sorted = new ArrayList<>(paths);
            } else {
                sorted = new ArrayList<>();
            }
            if (sortMode != SortMode.NONE && tab != MENU_TAB_FILE && tab != MENU_TAB_BOOKMARK)
                sortListByModeAlt(sorted, sortMode == SortMode.SORT_NAME);

            // The extra title flag and the tab's reload state are reset before each fill.
            listView.setHasExtra(false);
            TabRefreshHelper.setReloadState(tab, RefreshMode.NONE);

            // In the file tab the folder of the last shown path is compared with the last query.
            // Example: last path "/books/a.zip" is a file, so its folder "/books" is compared; a
            // different or empty query sets needsReload and the query becomes "/books".
            if (tab == MENU_TAB_FILE) {
                if (!MyApp.controller.getLastPath().isEmpty()) {
                    FileRecord path = FileRecord.parse(MyApp.controller.getLastPath());
                    if (path != null) {
                        String lastPath = path.getFileName();
                        if (path.isFile()) {
                            lastPath = getParentPath(lastPath);
                        }
                        lastPath = trimTrailingSlash(StorageHelper.trimPath(context, lastPath));
                        String last2 = MyApp.controller.getLastQuery();
                        if (last2 == null || last2.isEmpty() || !last2.equalsIgnoreCase(lastPath)) {
                            needsReload = true;
                        }
                        MyApp.controller.setLastQuery(lastPath);
                    }
                } else {
                    needsReload = true;
                }
            }

            if (needsReload)
                clearListState(context, listView, false);

            // Unchanged-list test: no reload, a non-empty list whose size equals the stored count,
            // a view showing that many rows, and a stored first path. Example: stored count 12,
            // twelve new paths, twelve rows, same first path ignoring case → keep.
            if (!needsReload
                    && !sorted.isEmpty()
                    && sorted.size() == MyApp.controller.getLastScroll()
                    && listView.getCount() == MyApp.controller.getLastScroll()
                    && MyApp.controller.getLastPath() != null
                    && !MyApp.controller.getLastPath().isEmpty()) {
                FileRecord last1 = FileRecord.parse(MyApp.controller.getLastPath());
                FileRecord last2 = FileRecord.parse(listView.getPathAt(0));
                if (last1 != null && last2 != null
                        && last1.getPathString().toLowerCase()
                        .equalsIgnoreCase(last2.getPathString().toLowerCase())) {
                    // same list, keep scroll position
                    if (tab != MENU_TAB_FILE && tab != MENU_TAB_HISTORY) {
                        sameList = true;
                        listView.setPendingItems(false, buildPathList(context, listView));
                        listView.requestScrollPosition(true);
                    }
                    return true;
                }
            }

            // Clearing first also resets the stored path and count, which refreshListWithFilter
            // writes again after filling.
            clearListState(context, listView, false);
            return refreshListWithFilter(context, listView, sorted, true);
        } catch (Exception e) {
            return false;
        } finally {
            // sameList stops the pending items from being set twice; needsReload is read here
            // before it is reset, so a reload does not restore the old scroll position.
            if (!sameList && tab != MENU_TAB_FILE && tab != MENU_TAB_HISTORY) {
                listView.setPendingItems(false, buildPathList(context, listView));
                if (!needsReload)
                    listView.requestScrollPosition(true);
            }
            needsReload = false;
        }
    }

    /**
     * Fills the list and stores its first path and count for reloadFileList. selectAllFlag is set
     * on entry and cleared in finally; when updateUi is true and something during the fill cleared
     * the flag, the method returns false without reloading items. A null list returns false, an
     * exception returns true.
     */
    public static boolean refreshListWithFilter(Context context, FileListView manager,
                                                List<String> paths, boolean updateUi) {
        if (paths == null) return false;
        manager.selectAllFlag = true;
        MenuTab tab = currentTab(manager);
        boolean loaded = false;
        try {
            MyApp.controller.onSettingsLoaded();

            manager.setHasExtra(false);

            if (tab == MENU_TAB_FILE) {
                // The file tab shows an extra title only while tabTitle finds an opened ZIP.
                manager.setHasExtra(hasTabTitle(tab));
            }
            if (tab == MENU_TAB_BOOKMARK) {
                // Bookmarks are sorted by the list itself; other tabs keep the order they were
                // given.
                manager.sortFiles(paths);
            }
            manager.setFiles(paths, false, false);
            manager.refresh();
            // Reset first so an empty list leaves "" and 0 stored, which fails reloadFileList's
            // same-list test.
            MyApp.controller.setLastPath("");
            MyApp.controller.setLastScroll(0);
            if (manager.getCount() > 0) {
                MyApp.controller.setLastPath(manager.getPathAt(0));
                MyApp.controller.setLastScroll(manager.getCount());
            }
            if (!updateUi || manager.selectAllFlag) {
                if (updateUi) {
                    if (tab != MENU_TAB_FILE && tab != MENU_TAB_HISTORY) {
                        manager.setPendingItems(false, buildPathList(context, manager));
                    }
                    // A dirty list is cleared and refreshed as a whole; otherwise only its items
                    // are reloaded.
                    if (manager.dirty) {
                        manager.dirty = false;
                        manager.requestRefresh();
                    } else {
                        manager.reloadItems();
                    }
                }
                loaded = true;
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            manager.selectAllFlag = false;
            // Runs on every exit: an unfinished fill or a list still marked dirty gets a refresh
            // request.
            if (!loaded || manager.dirty)
                manager.requestRefresh();
        }
    }

    /** Binds data to a single list item view holder */
    public static void bindListItem(String mode, Activity context,
                                    boolean isList, ZipItemHolder holder,
                                    FileListView manager, int resId,
                                    boolean refresh, FileRecord path1, String content) {
        // Nothing is bound while holder.getAdapterPosition() is negative.
        if (holder.getAdapterPosition() < 0) {
            // Bound later, when the holder has a position in the adapter.
            return;
        }
        int pos;
        MenuTab tab;
        View itemView;
        FileRecord pathInfo;
        boolean isFile;
        boolean showTitle;
        StyleHolder colors;
        View infoArea;
        AppCompatCheckedTextView miniIcon;
        EzSimpleTextView sizeView;
        EzSimpleTextView dateView;
        TextView extView;
        TextView extraView;
        TextView titleView;
        TextView buttonView;
        EzSimpleTextView pathView;
        EzSimpleTextView progressView;
        ImageView folderIcon;
        TextView sortView;
        ImageView overlayView;
        List<String> searchFilter;
        try {
            // holder.mode keeps the adapter position; clearTasks and the ZIP reader reset drop
            // work queued by an earlier bind of this recycled holder.
            pos = holder.getAdapterPosition();
            holder.mode = pos;
            holder.clearTasks();
            holder.getZipReader().reset();
            tab = currentTab(manager);
            // Grid layouts have their own binder; the rest of this method is for list rows.
            if (manager.getLayoutType() == ListLayoutType.GRID) {
                bindGridItem(mode, context, isList, holder, manager, pos, refresh, path1, content);
                return;
            }
            itemView = holder.getItemView();

            updateThumbSize(manager, tab);

            // A record with an empty file name binds nothing; otherwise it is parsed again after
            // trimming its storage prefix, keeping the original record if parsing fails.
            if (path1 != null) {
                if (path1.getFileName().isEmpty())
                    return;
                FileRecord parsed = FileRecord.parse(StorageHelper.trimPath(itemView.getContext(), path1.toString()));
                pathInfo = parsed != null ? parsed : path1;
            } else {
                pathInfo = new FileRecord();
            }
            isFile = pathInfo.isFile();
            // History, bookmark and config rows are bound as files whatever the record says;
            // setDirectory records that choice in the record.
            if (tab == MENU_TAB_HISTORY
                    || tab == MENU_TAB_BOOKMARK
                    || tab == MENU_TAB_CONFIG) {
                isFile = true;
            }
            pathInfo.setDirectory(!isFile);
            showTitle = manager.isHasExtra();
            colors = ThemeUtils.themeColors;

            infoArea = holder.getInfoArea();

            // Any missing child view ends the bind; the hide calls after the checks reset views a
            // recycled holder may still show, and the tab branch shows the ones it needs.
            miniIcon = holder.getCheckBox();
            if (miniIcon == null) return;
            if (holder.getIconImage() == null) return;
            sizeView = holder.getNameText();
            if (sizeView == null) return;
            dateView = holder.getPathText();
            if (dateView == null) return;
            extView = holder.getSizeText();
            if (extView == null) return;
            extraView = holder.getDateText();
            if (extraView == null) return;
            titleView = holder.getReadDateText();
            if (titleView == null) return;
            buttonView = holder.getFileDateText();
            if (buttonView == null) return;
            pathView = holder.getInfoText();
            if (pathView == null) return;
            progressView = holder.getTagText();
            if (progressView == null) return;
            folderIcon = holder.getMenuIcon();
            if (folderIcon == null) return;
            sortView = holder.getExtText();
            if (sortView == null) return;
            overlayView = holder.getFolderMarker();
            if (overlayView == null) return;
            ThemeUtils.applyColorsToViewIds(itemView, 2131230966, true, 2131298308);
            hideView(miniIcon);
            hideView(sizeView);
            hideView(dateView);
            hideView(pathView);
            hideView(progressView);
            hideView(folderIcon);
            hideView(holder.getSizeUnitText());
            hideView(holder.getReadDateText());
            hideView(holder.getSizeText());
            boolean showCheck, showIndex;
            // Find rows show the index space, refreshed rows in single-select show the check,
            // other refreshed rows show the check in multi-column layouts and the index otherwise,
            // and non-refreshed rows show neither.
            if (tab == MENU_TAB_FIND) {
                showCheck = false;
                showIndex = true;
            } else if (refresh) {
                if (manager.isSingleSelect()) {
                    showCheck = true;
                    showIndex = false;
                } else {
                    showCheck = manager.isMultiColumn();
                    showIndex = !manager.isMultiColumn();
                }
            } else {
                showCheck = false;
                showIndex = false;
            }
            toggleGone(holder.getCheckSpace(), showCheck);
            // In single-column lists the last row passes true to toggleGone whatever showIndex is.
            if (!manager.isMultiColumn() && pos >= manager.getItemCount() - 1) {
                // last item
                toggleGone(holder.getDivider(), true);
            } else {
                toggleGone(holder.getDivider(), showIndex);
            }
            searchFilter = null;
        } catch (Exception e) {
            return;
        }

        try {
            // With no query text, the list's type filters are highlighted in the name and info
            // texts instead.
            if (content == null || content.isEmpty())
                searchFilter = manager.getTypeFilters();
        } catch (Exception ignored) {
        }
        try {
            content = content == null ? "" : content;
            if (searchFilter != null)
                sizeView.setAccelStringList(searchFilter);
            else
                sizeView.setAccelStringList(content);
            sizeView.setAccelBold(true);
            sizeView.setMultiLine(true);
            if (searchFilter != null)
                pathView.setAccelStringList(searchFilter);
            else
                pathView.setAccelStringList(content);
            pathView.setAccelBold(true);
            try {
                sizeView.setAccelColor(Color.parseColor(colors.accentColor));
                pathView.setAccelColor(Color.parseColor(colors.accentColor));
            } catch (Exception ignored) {
            }
            try {
                // The badge reads FOLDER for folders, otherwise the upper-cased extension; for
                // files its visibility follows the show-extension setting.
                String extUpper = pathInfo.isFolder() ? "FOLDER" : AppUtils.getExtension(pathInfo.getFileName()).toUpperCase();
                setText(holder.getExtText(), extUpper);
                if (pathInfo.isFile()) {
                    toggleGone(holder.getExtText(), MyApp.controller.showFileExtension());
                }
            } catch (Exception ignored) {
            }

            String parentPath = getParentPath(pathInfo.getFileName());
            String currentDisplay = StorageHelper.toAliasPath(itemView.getContext(), parentPath);

            // missing-item marker
            boolean isInfoType;
            // Outside the file and find tabs, non-alias files are checked for existence and
            // folders for their parent ZIP entry; a missing one gets the circled-i prefix and
            // makes bindItemColors draw the marker.
            if (tab != MENU_TAB_FILE
                    && tab != MENU_TAB_FIND
                    && !StorageHelper.isRelativeAlias(context, pathInfo.getFileName())) {
                if (isFile) {
                    if (StorageHelper.isRelativeAlias(context, pathInfo.getFileName()))
                        isInfoType = false;
                    else
                        isInfoType = !holder.isFileExists(context, pathInfo.getFileName());
                } else {
                    isInfoType = !FileUtils.isZipEntryExists(itemView.getContext(), parentPath);
                }
            } else {
                isInfoType = false;
            }
            if (isInfoType) {
                currentDisplay = "\u24D8 " + currentDisplay;
                isInfoType = true;
            } else {
                // Paths containing the fixed string shown are replaced by a string resource with
                // the same prefix and also count as marked.
                Objects.requireNonNull(MyApp.controller);
                if (currentDisplay.contains("com.alvario.easyview")) {
                    currentDisplay = "\u24D8 " + AppUtils.getStringRes(context, 2131821767);
                    isInfoType = true;
                }
            }
            String currentTitle = displayName(getFileName(trimTrailingSlash(pathInfo.getFileName())));

            // extra name
            if (showTitle) {
                FileRecord path2 = new FileRecord(pathInfo);
                List<String> segments = path2.getSegments();
                if (segments.size() > 1) {
                    segments.remove(0);
                }
                String title2 = path2.getPathString();
                currentTitle = displayName(trimTrailingSlash(getFileName(title2)));
                currentDisplay = displayName(trimTrailingSlash(getParentPath(title2)));
                if (!currentDisplay.isEmpty()) {
                    currentDisplay = AppUtils.joinPath("/", currentDisplay);
                }
            }

            if (tab == MENU_TAB_BOOKMARK) {
                showView(folderIcon);
            }

            // folder marker
            MarkerStyle iconType = MyApp.controller.getFolderIconType();
            // Folder names get brackets under the BRACKET style; refreshed folder rows get the
            // overlay resource under the ICON style; info area and thumbnail button are hidden for
            // folders.
            if (!isFile) {
                if (iconType == MarkerStyle.BRACKET) {
                    currentTitle = "[" + currentTitle + "]";
                }
                hideView(infoArea);
                hideView(holder.getThumbButton());
                if (refresh && !isFile && iconType == MarkerStyle.ICON) {
                    setIconSafe(overlayView, 2131231188);
                    showView(overlayView);
                } else {
                    hideView(overlayView);
                }
            } else {
                showView(infoArea);
                hideView(overlayView);
            }

            // The thumbnail decision uses showTitle as the extended flag, refresh as showIcon and
            // the adapter position as depth; forceAll is false for list rows.
            ItemState state = ItemState.createForActivity(context, holder, manager,
                    pathInfo, isFile, showTitle, refresh, pos, false);
            boolean thumbToggle = state.displayMode != InfoDisplayMode.HIDE;
            toggleGone(holder.getThumbFrame(), thumbToggle);
            if (thumbToggle) {
                // Non-refreshed bookmark and find rows get one frame background and lose the
                // extension view; file rows and rows with an image path get the other background.
                if (!refresh && (tab == MENU_TAB_BOOKMARK || tab == MENU_TAB_FIND)) {
                    setBackgroundResTagged(holder.getThumbFrame(), 2131230965);
                    hideView(sortView);
                } else if (state.fileTab) {
                    setBackgroundResTagged(holder.getThumbFrame(), 2131230929);
                } else if (!state.name.isEmpty()) {
                    setBackgroundResTagged(holder.getThumbFrame(), 2131230929);
                } else {
                    setBackgroundResTagged(holder.getThumbFrame(), 2131230965);
                }
            }
            // detail info
            String displayDetail;
            // Extra detail text is built only for image and PDF files in the file, history and
            // favorite tabs while list info is enabled; an empty resolved path falls back to the
            // stored name.
            if ((tab == MENU_TAB_FILE || tab == MENU_TAB_HISTORY || tab == MENU_TAB_FAVOR)
                    && MyApp.controller.isFileListInfoEnabled()) {
                String path2 = StorageHelper.resolvePath(itemView.getContext(), pathInfo.getFileName());
                if (path2.isEmpty()) {
                    path2 = pathInfo.getFileName();
                }
                if (AppUtils.matchesExtension(path2,
                        FileExtensions.getImageExtensions() + ";" + FileExtensions.getPdfExtensions())) {
                    String key = pathInfo.getEzfsKeyOrEmpty();
                    displayDetail = BookPreloader.buildDescription(itemView.getContext(), path2, key, false);
                } else {
                    displayDetail = "";
                }
            } else {
                displayDetail = "";
            }
            // The show-path setting decides whether the path line is visible in the history,
            // favorite and bookmark branches.
            boolean hasEnding = MyApp.controller.isShowFilePath();
            FileType fileType = FileType.of(pathInfo.getFileName());
            // Each tab shows its own set of texts; the views hidden above stay hidden unless a
            // branch shows them.
            if (tab == MENU_TAB_FILE) {
                showView(sizeView);
                hideView(dateView);
                hideView(pathView);
                hideView(progressView);
                if (isFile) {
                    showView(extView);
                    showView(extraView);
                } else {
                    hideView(extView);
                    hideView(extraView);
                }
                if (showTitle && !currentDisplay.isEmpty()) {
                    showView(dateView);
                    setText(dateView, currentDisplay);
                }
                setText(sizeView, currentTitle);
                if (!displayDetail.isEmpty()) {
                    setText(pathView, displayDetail);
                    showView(pathView);
                }
            } else if (tab == MENU_TAB_HISTORY) {
                showView(sizeView);
                toggleGone(dateView, hasEnding);
                hideView(pathView);
                hideView(progressView);
                showView(extView);
                showView(extraView);
                setText(sizeView, currentTitle);
                setText(dateView, currentDisplay);
                if (!displayDetail.isEmpty()) {
                    setText(pathView, displayDetail);
                    showView(pathView);
                }
            } else if (tab == MENU_TAB_FAVOR) {
                showView(sizeView);
                toggleGone(dateView, hasEnding);
                hideView(pathView);
                hideView(progressView);
                // Favorite files show the parent path; favorite folders show their alias path,
                // using the whole path as title when it has no last name.
                if (pathInfo.isFile()) {
                    showView(extView);
                    showView(extraView);
                    setText(dateView, currentDisplay);
                    if (!displayDetail.isEmpty()) {
                        setText(pathView, displayDetail);
                        showView(pathView);
                    }
                } else {
                    hideView(extView);
                    hideView(extraView);
                    String path2 = StorageHelper.toAliasPath(itemView.getContext(), pathInfo.getPathString());
                    currentTitle = getFileName(path2);
                    if (currentTitle.isEmpty()) {
                        currentTitle = path2;
                    }
                    setText(dateView, path2);
                }
                // A record without a remark takes it from the matching favorite record; a lookup
                // failure leaves it empty. Example: remark "work" and title "a.pdf" give "[work]
                // a.pdf".
                String opt = pathInfo.getRemark();
                if (opt.isEmpty()) {
                    try {
                        int index = MyApp.controller.getFavorites().indexOfRecord(context, pathInfo.toString());
                        if (index >= 0) {
                            FileRecord option = MyApp.controller.getFavorites().getRecordAt(index);
                            if (option != null) {
                                opt = option.getRemark();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                setText(sizeView, !opt.isEmpty() ? "[" + opt + "] " + currentTitle : currentTitle);
            } else if (tab == MENU_TAB_BOOKMARK) {
                showView(titleView);
                boolean bindDate;
                boolean bindPath;
                // Refreshed bookmark rows that have children show the folder icon and skip the
                // title and memo lines.
                if (refresh) {
                    showView(sizeView);
                    toggleGone(dateView, hasEnding);
                    showView(infoArea);
                    showView(extView);
                    showView(extraView);
                    if (manager.hasChildren(pos)) {
                        toggleInvisible(folderIcon, false);
                        bindDate = false;
                        bindPath = false;
                    } else {
                        if (fileType != FileType.IMAGE) {
                            showView(pathView);
                        } else {
                            hideView(pathView);
                        }
                        bindDate = true;
                        bindPath = true;
                    }
                    setText(sizeView, currentTitle);
                    setText(dateView, currentDisplay);
                } else {
                    showView(infoArea);
                    hideView(extView);
                    showView(extraView);
                    bindDate = true;
                    bindPath = true;
                }
                // bookmark title and page
                if (bindDate) {
                    FileType fileType2 = FileType.of(pathInfo.getFileName());
                    String min2 = MyApp.controller.getTitleText(pathInfo.getTitle());
                    if (min2.isEmpty()) {
                        min2 = displayName(getFileName(pathInfo.getName(false)));
                        if (min2.equals(currentTitle))
                            min2 = "";
                        if (fileType2 == FileType.EPUB) {
                            int extPos = min2.lastIndexOf('.');
                            if (extPos >= 1) {
                                min2 = TextUtils2.substringSafe(min2, 0, extPos);
                            }
                            if (pathInfo.getCurrentPage() == pathInfo.getMinPage()) {
                                min2 += " #" + (pathInfo.getCurrentPage() + 1);
                            }
                        } else if (fileType2 == FileType.PDF) {
                            min2 += "\n" + (pathInfo.getCurrentPage() + 1) + " / " + pathInfo.getFileSize();
                        } else if (fileType2 == FileType.TIFF) {
                            min2 += "\n#" + (pathInfo.getCurrentPage() + 1);
                        } else {
                            min2 = StorageHelper.toDisplayPath(itemView.getContext(), pathInfo.getParentPath());
                        }
                    } else if (fileType == FileType.ZIP) {
                        min2 = StorageHelper.toDisplayPath(itemView.getContext(), pathInfo.getParentPath())
                                + "\n" + min2;
                    }
                    // After trimming, an empty result hides the line instead of leaving a blank
                    // row.
                    min2 = min2.trim();
                    if (!min2.isEmpty()) {
                        showView(pathView);
                        setText(pathView, min2);
                    } else {
                        hideView(pathView);
                    }
                } else {
                    hideView(pathView);
                }
                // memo (the text typed for the bookmark)
                if (bindPath) {
                    // The record's author field carries the memo; empty hides the line.
                    String min2 = pathInfo.getAuthor();
                    if (!min2.isEmpty()) {
                        showView(progressView);
                        setText(progressView, min2);
                    } else {
                        hideView(progressView);
                    }
                } else {
                    hideView(progressView);
                }
            } else if (tab == MENU_TAB_FIND) {
                setText(sizeView, currentTitle);
                if (refresh) {
                    showView(sizeView);
                    showView(dateView);
                    setText(dateView, currentDisplay);
                    showView(extView);
                    showView(extraView);
                } else {
                    hideView(sizeView);
                    showView(extraView);

                    String min2 = MyApp.controller.getTitleText(pathInfo.getTitle());
                    if (min2.isEmpty()) {
                        showView(sizeView);
                    } else {
                        hideView(sizeView);
                        showView(pathView);
                        setTextColorCompat(pathView, Color.parseColor(ColorUtils.mix(colors.textColor, colors.backColor, 0.7F)));
                        setText(pathView, min2);
                        if (manager.isDeepSearch() && FileType.isArchiveName(currentTitle)) {
                            String entry = pathInfo.getSegment(1).trim();
                            if (!entry.isEmpty()) {
                                setText(dateView, "#zip: " + entry);
                                showView(dateView);
                            }
                        }
                    }
                }
            } else if (tab == MENU_TAB_CONFIG) {
                showView(sizeView);
                hideView(dateView);
                hideView(folderIcon);
                // Config rows show the file's modification time in the default date-time format
                // plus a storage label: internal by default, the external-SD resource when the
                // path lies there.
                StorageEntry file = new StorageEntry(context, pathInfo.getFileName());
                String configPath = StorageHelper.trimPath(itemView.getContext(), file.getPath());
                String itemPath2 = AppUtils.getStringRes(itemView.getContext(), 2131820814);
                if (StorageHelper.isInternalPath(itemView.getContext(), configPath)) {
                    itemPath2 = AppUtils.getStringRes(itemView.getContext(), 2131820814);
                } else if (StorageHelper.isExternalSdPath(itemView.getContext(), configPath)) {
                    itemPath2 = AppUtils.getStringRes(itemView.getContext(), 2131820815);
                }
                long item = file.lastModified();
                Date ts = new Date();
                ts.setTime(item);
                setText(sizeView, DateFormat.getDateTimeInstance().format(ts) + " / #" + itemPath2);
            }
            // The action bar is decided per tab browser; the find tab and tabs without a browser
            // never show it.
            FileBrowserBase mt = TabRefreshHelper.getTabManager().getBrowser(tab.getIndex());
            // style asks LoadTask for book details too; it starts from the ALL history filter and
            // is turned off when progress already has a record or the type has no counts.
            boolean style = MyApp.controller.getHistoryDb() == ReadFilter.ALL;
            boolean needsLoad;
            if (tab != MENU_TAB_FIND && mt != null) {
                needsLoad = shouldShowActionBar(mt, refresh, isFile);
            } else {
                needsLoad = false;
            }
            CallbackInfo prg = null;
            if (isFile) {
                try {
                    // History rows and non-refreshed find rows compute progress inline; other rows
                    // use the list cache, or load progress here and queue a LoadTask for what is
                    // still missing.
                    boolean showCount = shouldLoadPreview(tab, refresh, showTitle);
                    if (tab == MENU_TAB_HISTORY) {
                        prg = new CallbackInfo();
                        prg.record = pathInfo;
                        MyApp.controller.computeReadProgress(prg);
                        bindItemDates(context, holder, manager, pos, refresh, pathInfo, prg, isFile, needsLoad);
                    } else if (!refresh && tab == MENU_TAB_FIND) {
                        prg = new CallbackInfo();
                        prg.record = pathInfo;
                        MyApp.controller.computeReadProgress(prg);
                        bindItemDates(context, holder, manager, pos, refresh, pathInfo, prg, isFile, needsLoad);
                    } else {
                        FileListView.CachedEntry cached = manager.getCache(mode);
                        if (cached != null) {
                            prg = cached.progress;
                            bindItemDates(context, holder, manager, pos, refresh, pathInfo, prg, isFile, needsLoad);
                        } else {
                            boolean flag = tab == MENU_TAB_BOOKMARK;
                            // A missing key is taken from the list's name cache and stored on the
                            // record; hasKey then tells loadProgress a key is available.
                            String eKey = pathInfo.getEzfsKey();
                            if (eKey.isEmpty()) {
                                eKey = manager.getCachedTag(pathInfo);
                                if (!eKey.isEmpty()) {
                                    pathInfo.setEzfsKey(eKey);
                                }
                            }
                            boolean hasKey = !eKey.isEmpty();
                            prg = MyApp.controller.loadProgress(context, pathInfo, showCount, flag, false, hasKey);
                            bindItemDates(context, holder, manager, pos, refresh, pathInfo, prg, isFile, needsLoad);
                            // countInfo asks LoadTask to count pages; it is needed only when no
                            // key exists, and is dropped when progress already has a record or the
                            // extension is on the no-count list.
                            boolean countInfo = !hasKey;
                            if (prg != null && prg.record != null) {
                                countInfo = false;
                                style = false;
                            }
                            if (AppUtils.matchesExtension(pathInfo.getFileName(), FileExtensions.getNoCountExtensions())) {
                                countInfo = false;
                                style = false;
                            }
                            if (style || countInfo) {
                                try {
                                    holder.queueLoad(new LoadTask(holder, countInfo, context,
                                            pathInfo, manager, showTitle, style, mode));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // Archive entry counts are queued for refreshed file rows in every tab branch.
                loadZipInfoAsync(context, holder, manager, refresh, pathInfo, isFile);
            } else {
                // Folder rows hide file-only texts and go straight to the long-click and summary
                // setup.
                hideView(extraView);
                hideView(titleView);
                hideView(buttonView);
                hideView(holder.getProgressBar());
                bindDetailLongClick(context, holder, manager, refresh, pathInfo, isFile, needsLoad);
                if (needsLoad) {
                    bindActionButtons(true, context, mt, holder, pos,
                            pathInfo, null, pathInfo.isFile());
                }
            }
            // The action bar stays visible only when shouldShowActionBar allowed it.
            if (!needsLoad) {
                hideView(holder.getActionBar());
            }

            // Colors come last so they override any color set while binding texts.
            bindItemColors(context, isList, holder, refresh, pathInfo,
                    prg, isFile, showTitle, isInfoType, state);
            // In selection mode the row shows its check state from the list; otherwise it is shown
            // unselected and config rows keep the menu icon hidden.
            if (manager.isInitialized()) {
                hideView(folderIcon);
                showView(miniIcon);
                boolean selected = manager.isChecked(pos);
                itemView.setSelected(selected);
                holder.updateCheckState(selected);
            } else {
                if (tab != MENU_TAB_CONFIG)
                    showView(folderIcon);
                itemView.setSelected(false);
                holder.updateCheckState(false);
            }
        } catch (Exception ignored) {
        }
    }

    /** Loads the thumbnail through Glide and saves it to the thumbnail cache when needed */
    private static void loadThumbnail(Activity activity, RequestOptions options,
                                      String cachePath, Bitmap cachedThumb, String fileName,
                                      ZipItemHolder holder, int position,
                                      FileRecord pathInfo, ItemState state,
                                      boolean isFullMode, MenuTab mode) {
        try {
            ImageView imageView = holder.getIconImage();

            String path = pathInfo.getFileName();
            // cachedThumb may be null, in which case Glide loads from cachePath; the custom target
            // receives the loaded resource as a Bitmap.
            GlideLoader.load(activity, imageView, cachePath, cachedThumb)
                    .apply(options).into(new CustomTarget() {
                        // Writes the padded bitmap into the thumbnail cache under the item's own
                        // path, not the path it was loaded from.
                        private void saveThumbnail(Activity activity1, String file, ItemState state1, Bitmap bitmap) {
                            try {
                                ThumbnailCache.create(activity1)
                                        .forFile(file)
                                        .setTemporary(!state1.fileTab)
                                        .setNoCache(false)
                                        .save(bitmap, true);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            onBitmapReady((Bitmap) resource, transition);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorIcon) {
                            super.onLoadFailed(errorIcon);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        public void onBitmapReady(Bitmap bitmap, Transition transition) {
                            try {
                                // The result is dropped when the holder's title no longer equals
                                // the key recorded at load start, since the holder was recycled
                                // for another item.
                                if (!ListBinder.isItemCurrent(holder, position)) {
                                    return;
                                }
                                if (!ListBinder.isItemPathMatch(holder, fileName)) {
                                    return;
                                }
                                // The bitmap is padded to at most 2:1 before scaling, and that
                                // same bitmap is later saved.
                                Bitmap updatedBitmap = ListBinder.padBitmapForView(activity, bitmap);
                                ListBinder.setScaledBitmap(imageView.getContext(), imageView, updatedBitmap);
                                boolean saveCache = false;
                                // In the file tab with full mode, the tile mode names the tiles that
                                // show the thumbnail only (File.List.TileMode.ThumbOnly): files
                                // under FILE, everything under ALL. Those hide their caption.
                                if (isFullMode && mode == MENU_TAB_FILE) {
                                    TargetScope val = MyApp.controller.getFileTileMode();
                                    boolean visible = pathInfo.isFile();
                                    boolean show = (val == TargetScope.FILE && visible) || val == TargetScope.ALL;
                                    toggleGone(holder.getCaptionArea(), !show);
                                    toggleGone(holder.getCaptionShade(), !show);

                                    if (show) {
                                        try {
                                            StyleHolder colors = ThemeUtils.themeColors;
                                            setBackgroundColorValue(holder.getContentLayout(), Color.parseColor(colors.backColor));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                // Saving happens only when the loaded path is in public storage:
                                // non-file-tab thumbnails and TIFF/PDF files are written, other
                                // file-tab images are not. The write is queued as a UI task on the
                                // holder.
                                if (StorageHelper.isPublicPath(activity, cachePath)) {
                                    saveCache = !state.fileTab;
                                    if (AppUtils.matchesExtension(path, FileExtensions.getTiffPdfExtensions())) {
                                        saveCache = true;
                                    }
                                }
                                if (saveCache) {
                                    Runnable saveCacheTask = () -> saveThumbnail(activity, path, state, updatedBitmap);
                                    holder.queueUiTask(saveCacheTask);
                                }
                            } catch (Exception ignoredEx) {
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /** Decodes the cached bitmap and starts loading the thumbnail */
    private static void loadThumbnailDeferred(Activity activity, String name,
                                              ZipItemHolder holder,
                                              RequestOptions options,
                                              String fileName, FileRecord pathInfo,
                                              ItemState state, boolean fullMode,
                                              MenuTab mode) {
        // The cached bitmap is decoded inside the queued task, and the holder's position at that
        // time is passed on.
        try {
            loadThumbnail(activity, options, name, BitmapDecoder.loadCachedBitmap(activity, name, false, 0), fileName, holder,
                    holder.getAdapterPosition(), pathInfo, state, fullMode, mode);
        } catch (Exception ignored) {
        }
    }

    private static void setIconSafe(ImageView icon, int resId) {
        try {
            // Padding comes from the shared thumbSize, so it follows the last updateThumbSize
            // call.
            applyThumbnail(icon, resId, thumbSize);
        } catch (Exception ignored) {
        }
    }

    /** Sets icon, padding and tint on an image view */
    private static void applyThumbnail(ImageView icon, int resId, int size) {
        // Padding, FIT_CENTER scale, resource and tint are set in that order; applyScaledBitmap
        // later resets padding and clears the filter for real bitmaps.
        try {
            AppUtils.setUniformPadding(icon, size);
            AppUtils.setImageScaleType(icon, ImageView.ScaleType.FIT_CENTER);
            icon.setImageResource(resId);
            AppUtils.applyIconTint(icon, ThemeUtils.isLightReaderView(icon));
        } catch (Exception ex) {
        }
    }

    /** Returns true if the action buttons are shown for this item */
    private static boolean shouldShowActionBar(FileBrowserBase browser, boolean refresh, boolean isFile) {
        // The toolbar setting ALL shows buttons on every refreshed row, FILE only on refreshed
        // file rows, NONE never; grid browsers never show them, and any exception gives false.
        boolean allowed = false;
        if (browser == null) return false;
        try {
            SelectMode selectAllMode = MyApp.controller.getFileListToolbar();
            boolean show;
            if (selectAllMode != SelectMode.NONE && refresh) {
                show = true;
                if (selectAllMode != SelectMode.ALL && (selectAllMode != SelectMode.FILE || !isFile)) {
                    show = false;
                }
            } else {
                show = false;
            }
            if (browser.getViewMode() != ListLayoutType.GRID)
                allowed = show;
        } catch (Exception ignored) {
        }
        return allowed;
    }

    /** Decides if reading progress should be computed for this tab */
    public static boolean shouldLoadPreview(MenuTab mode, boolean select, boolean withTitle) {
        // History never computes it; bookmark and find need a refreshed row; title mode turns it
        // off for every tab.
        boolean result = mode != MENU_TAB_HISTORY;
        if (mode == MENU_TAB_BOOKMARK && !select) {
            result = false;
        }
        if (mode == MENU_TAB_FIND && !select)
            result = false;
        if (withTitle)
            result = false;
        return result;
    }

    public static boolean isPreviewEnabled() {
        // Returns true in every case; the preview-disabled branches elsewhere depend on this
        // value.
        return true;
    }

    public static void bindItem(ZipItemHolder holder, boolean isList, Activity activity,
                                FileRecord pathInfo, FileListView listManager,
                                boolean refresh, boolean extInfo, String mode) {
        // Forwards all arguments to bindItemCover.
        bindItemCover(holder, isList, activity, pathInfo, listManager, refresh, extInfo, mode);
    }

    static void bindItemDetailsAlt(Context context, ZipItemHolder holder,
                                   FileListView manager, ItemState state, FileRecord path) {
        bindItemDetails(context, holder, manager, state, path);
    }

    /**
     * For list rows a cache key is computed from the resolved path; a non-empty key is stored on
     * the record and in the name cache, and a non-refreshed row posts an update request.
     * Otherwise, with extInfo, a cached record gives progress stored under mode. Each step checks
     * the bind id so a recycled holder is not updated.
     */
    private static void bindItemCover(ZipItemHolder holder, boolean isList,
                                      Activity activity, FileRecord pathInfo,
                                      FileListView listManager, boolean refresh,
                                      boolean extInfo, String mode) {
        long id = holder.getBindId();
        if (isList) {
            String ezfsKey = AppUtils.computeCacheKey(activity, StorageHelper.resolvePath(activity, pathInfo.getFileName()));
            if (ezfsKey == null) ezfsKey = "";
            if (!ezfsKey.isEmpty()) {
                pathInfo.setEzfsKey(ezfsKey);
                listManager.putNameCache(pathInfo, ezfsKey);
                if (id != holder.getBindId()) return;
                if (!refresh)
                    listManager.postMessage(
                            MessageCode.CODE_LIST_REQ_UPDATE_ITEM_ADD, pathInfo.toString());
                return;
            }
        }
        if (id != holder.getBindId()) return;
        FileRecord newPath;
        if (extInfo) {
            newPath = MyApp.controller.findCachedRecord(activity, pathInfo, true);
        } else {
            newPath = null;
        }
        if (newPath != null) {
            CallbackInfo newProgress = new CallbackInfo();
            newProgress.record = newPath;
            newProgress.readRecord = newPath;
            MyApp.controller.computeReadProgress(newProgress);
            listManager.putPathCache(mode, newProgress, newPath);
            if (id != holder.getBindId()) return;
            listManager.notifyItemUpdate(mode);
        }
    }

    private static void bindItemDetails(Context context, ZipItemHolder holder,
                                        FileListView listManager, ItemState state, FileRecord pathInfo) {
        updateHistoryTag(context, holder, listManager, state, pathInfo);
    }

    /** Loads cached book info and the ZIP entry count for a list item */
    private static void loadZipInfoDetail(FileRecord path, Activity activity, FileListView listManager,
                                          String mode, ZipItemHolder holder, boolean refresh, long addr) {
        // Cached book info is posted only when cacheCallback reports a change. The ZIP count is
        // sent with addr, the holder.getAdapterPosition() value captured when the load was queued.
        try {
            // style asks loadBookInfo for details only when the record already has a key.
            boolean style = !path.getEzfsKey().isEmpty();
            FileRecord path2 = MyApp.controller.loadBookInfo(activity, path, true, style);
            if (path2 != null) {
                CallbackInfo prg = new CallbackInfo();
                prg.record = path2;
                prg.readRecord = path2;
                // The row is redrawn only when putPathCache reports that the cache changed.
                if (listManager.putPathCache(mode, prg, path2))
                    listManager.notifyItemUpdate(mode);
            }
        } catch (Exception ignored) {
        }
        try {
            String zipInfo = zipInfoText(activity, holder, listManager, refresh, path, true);
            if (!zipInfo.isEmpty())
                holder.sendUpdate(MessageCode.CODE_LIST_UPDATE_ZIP_INFO, addr, zipInfo);
        } catch (Exception ignored) {
        }
    }

    /** Caches progress info for a folder item */
    private static void loadFolderInfo(Activity activity, FileRecord pathInfo,
                                       FileListView listManager, String mode) {
        // A record found or created by the controller replaces the given one and allows a redraw;
        // a record kept as given is cached without one.
        try {
            AppController app = MyApp.controller;
            String fileName = pathInfo.getFileName();
            boolean update = false;
            FileRecord pathInfo2 = app.findOrCreateItem(activity, fileName, false);
            if (pathInfo2 != null) {
                update = true;
                pathInfo = pathInfo2;
            }
            CallbackInfo prg = new CallbackInfo();
            prg.record = pathInfo;
            prg.readRecord = pathInfo;
            if (listManager.putPathCache(mode, prg, pathInfo) && update)
                listManager.notifyItemUpdate(mode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds or removes the history entry, then clears the path cache so the row's redraw reloads
     * its state.
     */
    private static void onHistoryButtonClick(boolean inHistory, FileBrowserBase browser, FileRecord pathInfo,
                                             FileListView listManager, View view) {
        if (inHistory) {
            browser.removeHistory(pathInfo.toString());
        } else {
            browser.addHistory(pathInfo.toString());
        }
        listManager.clearPathCache();
        listManager.notifyItemUpdate(pathInfo.toString());
    }

    /**
     * Favorites are added with an empty remark; the cache is cleared so every row reloads its
     * favorite state.
     */
    private static void onFavorButtonClick(boolean isFavorite, FileBrowserBase browser, FileRecord pathInfo,
                                           boolean isFile, FileListView listManager, View view) {
        if (isFavorite) {
            browser.removeFavorite(pathInfo.toString(), isFile);
        } else {
            browser.addFavorite(pathInfo.toString(), "", isFile);
        }
        listManager.clearPathCache();
        listManager.notifyItemUpdate(pathInfo.toString());
    }

    private static void refreshItem(FileListView listManager, FileRecord pathInfo) {
        try {
            listManager.clearPathCache();
            listManager.notifyItemUpdate(pathInfo.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Folders are ignored; the new thumbnail flag is the inverse of the shown one, and the row is
     * refreshed in the browser's callback.
     */
    private static void onThumbButtonClick(FileRecord pathInfo, FileBrowserBase browser, boolean thumbEnabled,
                                           FileListView listManager, View view) {
        try {
            if (pathInfo.isFolder()) {
                return;
            }
            browser.setThumbnailEnabled(pathInfo.toString(), !thumbEnabled, () -> refreshItem(listManager, pathInfo));
        } catch (Exception ignored) {
        }
    }

    /** Sets up long-click on the folder info view and loads the folder summary */
    private static void bindDetailLongClick(Context context, ZipItemHolder holder,
                                            FileListView listManager, boolean refresh,
                                            FileRecord pathInfo, boolean isFile,
                                            boolean needsLoad) {
        // Only refreshed folder rows get a summary; a NONE detail level adds nothing.
        if (isFile) return;
        if (!refresh) return;
        MenuTab mode = currentTab(listManager);
        ListLayoutType layoutType = listManager.getLayoutType();
        DetailLevel rt = MyApp.controller.getRecyclerLayout(layoutType);
        if (rt == DetailLevel.NONE) return;
        // DETAIL is kept only for list rows that show the action bar; otherwise it becomes SIMPLE,
        // which also selects the short "[n]" summary and message code.
        boolean useDetail = layoutType == ListLayoutType.GRID ? false : needsLoad;
        if (rt == DetailLevel.DETAIL && !useDetail)
            rt = DetailLevel.SIMPLE;
        View textCheck = pickItemView(context, holder, layoutType, rt);
        if (textCheck != null) {
            textCheck.setOnLongClickListener(v -> onItemLongClick(textCheck, listManager, context, mode, v));
            boolean simpleMode = rt == DetailLevel.DETAIL;
            MessageCode code = simpleMode
                    ? MessageCode.CODE_LIST_UPDATE_FOLDER_INFO_DETAIL
                    : MessageCode.CODE_LIST_UPDATE_FOLDER_INFO_SIMPLE;
            // The adapter position at queue time goes with the message so loadFolderInfoAsync can
            // drop results for a holder that moved.
            long id = holder.getAdapterPosition();
            holder.queueLoad(() -> loadFolderInfoAsync(context, pathInfo, simpleMode, id, holder, code));
        }
    }

    private static boolean onItemLongClick(View textCheck, FileListView listManager,
                                           Context context, MenuTab mode, View v) {
        // Opens the check-column menu handled by ItemMenuListener; returning false leaves the long
        // click unconsumed.
        AppUtils.showListDialog(textCheck, 2130903074,
                new ItemMenuListener(listManager, context, mode));
        return false;
    }

    private static void loadFolderInfoAsync(Context context, FileRecord pathInfo,
                                            boolean fullMode, long id, ZipItemHolder holder,
                                            MessageCode code) {
        try {
            // fullMode true gives the per-type summary, false the "[n]" form; an empty result
            // sends nothing.
            String zipInfo = folderSummary(context, pathInfo.getFileName(), fullMode);
            // The result is dropped when holder.getAdapterPosition() changed while the folder was being scanned.
            if (id != holder.getAdapterPosition()) return;
            if (!zipInfo.isEmpty())
                holder.sendUpdate(code, id, zipInfo);
        } catch (Exception ignored) {
        }
    }

    /** Queues loading of the ZIP entry count for an existing archive */
    private static void loadZipInfoAsync(Context context, ZipItemHolder holder,
                                         FileListView listManager, boolean refresh,
                                         FileRecord path, boolean isFile) {
        // Queued only for refreshed file rows when ZIP info is on, the name has an archive
        // extension and the resolved file is valid.
        if (isFile && refresh) {
            currentTab(listManager);
            if (!MyApp.controller.isZipInfo()) return;
            if (!AppUtils.matchesExtension(path.getFileName(), FileExtensions.getArchiveExtensions())) {
                return;
            }
            if (!FileUtils.isValidFile(context, StorageHelper.resolvePath(context, path.getFileName())))
                return;
            long id = holder.getAdapterPosition();
            holder.queueLoad(() -> loadZipInfo(context, holder, listManager, refresh, path, isFile, id));
        }
    }

    private static void loadZipInfo(Context context, ZipItemHolder holder,
                                          FileListView listManager, boolean refresh, FileRecord path,
                                          boolean isFile, long id) {
        try {
            // The same checks are repeated inside zipInfoText, so a file removed after queueing
            // gives an empty result.
            String zipInfo = zipInfoText(context, holder, listManager, refresh, path, isFile);
            if (!zipInfo.isEmpty())
                holder.sendUpdate(MessageCode.CODE_LIST_UPDATE_ZIP_INFO, id, zipInfo);
        } catch (Exception ignored) {
        }
    }

    private static String zipInfoText(Context context, ZipItemHolder holder, FileListView listManager,
                                      boolean refresh, FileRecord path, boolean isFile) {
        // Example: a valid archive with 27 entries gives "[27]"; a failed count or any failed
        // check gives "".
        if (isFile && refresh) {
            currentTab(listManager);
            if (!MyApp.controller.isZipInfo()) {
                return "";
            }
            if (!AppUtils.matchesExtension(path.getFileName(), FileExtensions.getArchiveExtensions())) {
                return "";
            }
            String filePath = StorageHelper.resolvePath(context, path.getFileName());
            if (!FileUtils.isValidFile(context, filePath)) {
                return "";
            }
            try {
                return "[" + ArchiveExtractor.countEntries(context, filePath) + "]";
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Package-visible wrapper used by ItemState and the Glide target.
     */
    static boolean isItemCurrent(ZipItemHolder holder, int position) {
        return isPositionVisible(holder, position);
    }

    /**
     * Package-visible wrapper comparing the holder's title with a load key.
     */
    static boolean isItemPathMatch(ZipItemHolder holder, String path) {
        return isSameItemPath(holder, path);
    }

    /**
     * Package-visible wrapper used by the Glide target before showing a bitmap.
     */
    static Bitmap padBitmapForView(Context context, Bitmap inputBitmap) {
        return padBitmapToRatio(context, inputBitmap);
    }

    /**
     * resId carries the row's adapter position, which ItemState passes as depth.
     */
    static void loadThumbnailAlt(Activity context, ZipItemHolder holder, int resId,
                                 FileRecord path, ItemState state, boolean isFullMode,
                                 MenuTab mode) {
        loadThumbnailForItem(context, holder, resId, path, state, isFullMode, mode);
    }

    /**
     * The key is the path itself; it is stored in holder.title and compared when the bitmap
     * arrives.
     */
    private static String thumbKey(String path) {
        return path;
    }

    /** Builds Glide options and starts thumbnail loading for a list/grid item */
    private static void loadThumbnailForItem(Activity activity, ZipItemHolder holder, int position,
                                             FileRecord pathInfo, ItemState state,
                                             boolean isFullMode, MenuTab mode) {
        if (holder == null) return;
        if (pathInfo == null) return;
        if (state == null) return;
        try {
            // Earlier tasks are cleared first, so a recycled holder does not run a load queued for
            // its previous item.
            holder.clearTasks();
            if (state.initialMode == InfoDisplayMode.NONE) return;
            if (AppUtils.matchesExtension(state.name, FileExtensions.getNoThumbExtensions(true))) return;
            if (holder.getIconImage() == null) return;
            RequestOptions options = (RequestOptions) GlideLoader.buildOptions(Clock.THUMB_MODE, false).dontAnimate();
            // With dimming on and a light theme, text files get the text-thumb transformation and
            // other files a -0.3 brightness change.
            if (MyApp.controller.getOptions().dimThumbs && !ThemeUtils.isDarkTheme(activity)) {
                List transforms = new ArrayList<>();
                if (state.fileType == FileType.TEXT) {
                    transforms.add(new TextThumbTransformation());
                } else {
                    transforms.add(new BrightnessTransformation(-0.3F));
                }
                options = (RequestOptions) options.transform(new MultiTransformation(transforms));
            }
            RequestOptions finalOptions = options;
            String fileName = pathInfo.getFileName();
            // The image path is used only when the holder finds the file; otherwise the item's own
            // file name is loaded.
            String thumbPath = holder.hasThumbFile(activity, state.name, 0L) ? state.name : fileName;
            String key = thumbKey(thumbPath);
            // The key is recorded before the load so the target can spot a holder rebound
            // meanwhile.
            holder.title = key;
            // Renderable files are decoded from the cache inside a queued task; others go to Glide
            // at once without a decoded bitmap.
            if (FileType.isRenderable(thumbPath, true)) {
                holder.queueLoad(() -> loadThumbnailDeferred(activity, thumbPath, holder, finalOptions, key,
                        pathInfo, state, isFullMode, mode));
            } else {
                loadThumbnail(activity, finalOptions, thumbPath, null, key,
                        holder, holder.getAdapterPosition(), pathInfo, state, isFullMode, mode);
            }
        } catch (Exception ignored) {
        }
    }

    /** Preloads book info for items of the current tab */
    private static void updateHistoryTag(Context context, ZipItemHolder holder, FileListView listManager,
                                         ItemState state, FileRecord pathInfo) {
        if (pathInfo == null) return;
        try {
            if (isPreviewEnabled()) {
                MenuTab tab = currentTab(listManager);
                // Book info is preloaded only for the visible tab or for find results; with
                // previews disabled the state is set to NONE instead.
                if (TabRefreshHelper.getCurrentTabType() == tab || tab == MENU_TAB_FIND) {
                    BookPreloader.preload(context, pathInfo);
                }
            } else {
                state.displayMode = InfoDisplayMode.NONE;
            }
        } catch (Exception ignored) {
        }
    }

    /** Sets the file type icon; optionally dims it */
    public static void setPathIcon(Context context, ImageView iconView, String path, boolean isFileTab,
                                   boolean dimmed) {
        try {
            int icon = iconForPath(context, path, isFileTab);
            // A non-positive icon id is replaced by the fixed fallback resource; dimming adds a
            // semi-transparent black tint.
            AppUtils.setImageRes(iconView, icon <= 0 ? 2131231179 : icon);
            if (dimmed) {
                AppUtils.setImageTint(iconView, Color.parseColor("#55000000"));
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isPositionVisible(ZipItemHolder holder, int resId) {
        // Returns true for every holder and position.
        return true;
    }

    private static boolean isSameItemPath(ZipItemHolder holder, String path) {
        // holder.title holds the key set by loadThumbnailForItem; a holder rebound to another item
        // has a different title.
        return holder.title.equals(path);
    }

    public static void setScaledBitmap(Context context, ImageView imageView, Bitmap bitmap) {
        if (imageView == null) return;
        if (bitmap == null) return;
        // The file-tab flag is passed as false, so the configured scale decides unless
        // fitCenterAll is set.
        applyScaledBitmap(context, imageView, bitmap, false);
    }

    /**
     * Bitmaps are shown with zero padding and without the type icon's tint. File-tab items are
     * forced to FIT_CENTER after the scale decision.
     */
    public static void applyScaledBitmap(Context context, ImageView imageView, Bitmap bitmap, boolean isFileTab) {
        if (imageView == null) return;
        if (bitmap == null) return;
        try {
            // A null result from computeImageScale leaves the view as it was.
            ScaledImage data = computeImageScale(context, imageView, bitmap, isFileTab);
            if (data == null) return;
            AppUtils.setUniformPadding(imageView, 0);
            imageView.clearColorFilter();
            if (isFileTab) {
                data.scaleType = ImageView.ScaleType.FIT_CENTER;
            }
            AppUtils.setImageScaleType(imageView, data.scaleType);
            imageView.setImageBitmap(data.bitmap);
        } catch (Exception ignored) {
        }
    }

    private static ScaledImage computeImageScale(Context context, ImageView imageView, Bitmap bitmap,
                                                 boolean isFileTab) {
        if (imageView == null) return null;
        if (bitmap == null) {
            return null;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int viewHeightMin = 1;
            float bitmapHeight = height <= 0 ? 1 : height;
            float bitmapWidth = width <= 0 ? 1 : width;
            float ratio = bitmapHeight / bitmapWidth;

            // The configured icon scale applies unless fitCenterAll or a file-tab call forces
            // FIT_CENTER.
            ImageFitMode val = MyApp.controller.getFileIconScale();
            if (fitCenterAll || isFileTab) {
                val = ImageFitMode.FIT_CENTER;
            }

            int viewWidth = imageView.getWidth();
            int viewHeight = imageView.getHeight();
            // Before layout the view reports zero, so the layout params are used; a missing
            // dimension takes the other one, and width falls to 1 and height to the minimum of 1
            // when both stay non-positive.
            if (viewWidth == 0 || viewHeight == 0) {
                try {
                    if (viewWidth <= 0)
                        viewWidth = imageView.getLayoutParams().width;
                    if (viewHeight <= 0)
                        viewHeight = imageView.getLayoutParams().height;
                    if (viewWidth <= 0)
                        viewWidth = viewHeight;
                    if (viewHeight <= 0)
                        viewHeight = viewWidth;
                } catch (Exception ignored) {
                }
            }
            if (viewWidth <= 0) {
                viewWidth = 1;
            }
            if (viewHeight > 0) {
                viewHeightMin = viewHeight;
            }
            ImageView.ScaleType scale;
            Bitmap result = bitmap;
            if (val == ImageFitMode.AUTO_CROP) {
                scale = ImageView.ScaleType.CENTER_CROP;
                // Near-square bitmaps (ratio from 0.9 to 1.1) keep CENTER_CROP. Others get a new
                // bitmap with the view's aspect, drawn from the top-left. Example: 200x400 bitmap
                // in a 100x100 view: scaleWidth 0.5, scaleHeight 0.25, factor 1/0.5 = 2, so a
                // 200x200 bitmap holds the top 200 rows, shown FIT_CENTER.
                if (ratio < 0.9f || ratio > 1.1f) {
                    // crop the bitmap to the view's aspect ratio
                    float scaleWidth = (float) viewWidth / bitmapWidth;
                    float scaleHeight = (float) viewHeightMin / bitmapHeight;
                    float factor = 1.0f / (scaleWidth < scaleHeight ? scaleHeight : scaleWidth);
                    int cropWidth = (int) ((float) viewWidth * factor);
                    int cropHeight = (int) ((float) viewHeightMin * factor);
                    boolean created = false;
                    try {
                        result = Bitmap.createBitmap(cropWidth, cropHeight, bitmap.getConfig());
                        created = true;
                    } catch (Exception ignored) {
                    }
                    if (created) {
                        try {
                            Canvas canvas = new Canvas(result);
                            canvas.drawBitmap(bitmap, 0, 0, null);
                            scale = ImageView.ScaleType.FIT_CENTER;
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                // Tall bitmaps (ratio 2 or more) fit, wide ones (below 0.5) crop, others fit; a
                // CENTER_CROP setting always crops.
                ImageView.ScaleType scale2 = ratio >= 2.0f ?
                        ImageView.ScaleType.FIT_CENTER
                        : ratio < 0.5f ?
                        ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER;
                if (val == ImageFitMode.CENTER_CROP) {
                    scale = ImageView.ScaleType.CENTER_CROP;
                } else if (val == ImageFitMode.AUTO_CROP) {
                    scale = ImageView.ScaleType.CENTER_CROP;
                } else {
                    scale = scale2;
                }
            }

            // Black-and-white icon mode turns whichever bitmap was chosen to grayscale.
            if (MyApp.controller.isFileIconBw()) {
                result = BitmapUtils.toGrayscale(result);
            }
            Bitmap shown = result != null ? result : bitmap;
            return new ScaledImage(shown, scale);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Pads a very tall or very wide bitmap to at most 2:1 */
    private static Bitmap padBitmapToRatio(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            int width = bitmap.getWidth();
            // Zero sizes count as 1 so the ratio never divides by zero.
            int height = bitmap.getHeight();
            if (width <= 0)
                width = 1;
            if (height <= 0)
                height = 1;
            float ratio = (float) height / width;
            Bitmap temp;
            // Example: 100x300 (ratio 3) becomes 100x200 with the original drawn at the top-left,
            // so its top 200 rows remain; 400x100 (ratio 0.25) becomes 200x100 with its left 200
            // columns. A failed allocation keeps the original.
            if (ratio > 2.0f) {
                temp = Bitmap.createBitmap(width, width * 2, bitmap.getConfig());
                new Canvas(temp).drawBitmap(bitmap, 0, 0, null);
            } else if (ratio < 0.5f) {
                temp = Bitmap.createBitmap(height * 2, height, bitmap.getConfig());
                new Canvas(temp).drawBitmap(bitmap, 0, 0, null);
            } else {
                temp = bitmap;
            }
            if (temp != null)
                bitmap = temp;
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /** Resolves item colors based on theme and read state */
    private static ItemColors computeItemColors(Context context, boolean isList, StyleHolder colors,
                                                boolean isGrid, boolean refresh, FileRecord path,
                                                CallbackInfo prg, boolean isFileTab, boolean isFullMode) {
        // Returns colors for one row: text and highlight from the read state, background mixed 8%
        // toward the text color for highlighted rows, then the black-and-white and light-theme
        // rules. Grid rows start with white text; any parse failure leaves zero colors.
        ItemColors result = new ItemColors();
        String textColorStr = isGrid ? "#FFFFFF" : colors.textColor;
        String backColorStr = colors.backColor;

        result.readState = ReadState.NONE;
        result.lightMode = !MyApp.controller.isDarkTheme();
        result.lightReader = MyApp.controller.isLightReader(context);

        String highlightStr;
        // Only refreshed list rows with file highlighting on get a read state; others keep NONE
        // and use the text color as highlight.
        if (refresh && isList && MyApp.controller.isHighlightFile()) {
            // In title mode the item is compared with the current history path; for folders the
            // history path is reduced to its parent, and a folder prefixing it is an older read.
            if (isFullMode) {
                FileRecord last3 = FileRecord.parse(MyApp.controller.getHistoryList().getCurrentPath());
                if (last3 != null) {
                    String itemPath = StorageHelper.trimPath(context, last3.joinSegmentsBy("/", true, false));
                    String itemPath2 = StorageHelper.trimPath(context, path.joinSegmentsBy("/", true, false));
                    if (!isFileTab) {
                        itemPath = withTrailingSlash(getParentPath(trimTrailingSlash(itemPath)));
                    }
                    if (itemPath2.equals(itemPath)) {
                        result.readState = ReadState.READ_LAST;
                    } else if (!isFileTab && itemPath.startsWith(itemPath2)) {
                        result.readState = ReadState.READ_OLD;
                    }
                }
            } else {
                FileRecord last2 = null;
                // Otherwise the reference record is the last record, then the read record, then
                // the record itself.
                if (prg != null) {
                    FileRecord lastRecord = prg.lastRecord;
                    last2 = lastRecord == null ? prg.readRecord : lastRecord;
                    if (last2 == null)
                        last2 = prg.record;
                }
                result.readState = MyApp.controller.getReadState(context, path, last2, isFileTab);
            }
            ReadState readState = result.readState;
            if (readState != ReadState.NONE) {
                highlightStr = "#FF00FFFF";
                if (isFileTab) {
                    // Files: the last read gets its own text color and highlight; old and done
                    // reads get theirs only when their highlight setting is on, else the plain
                    // text color; other states use the file text color.
                    switch (readState) {
                        case READ_LAST:
                            textColorStr = colors.readLastColor;
                            highlightStr = "#FFFF00FF";
                            break;
                        case READ_OLD:
                            if (MyApp.controller.isHighlightOld()) {
                                textColorStr = colors.readOldColor;
                                highlightStr = "#FF00FF00";
                                break;
                            }
                            highlightStr = textColorStr;
                            break;
                        case READ_DONE:
                            if (MyApp.controller.isHighlightDone()) {
                                textColorStr = colors.accentColor;
                                highlightStr = "#FFFFFF00";
                                break;
                            }
                            highlightStr = textColorStr;
                            break;
                        default:
                            textColorStr = colors.fileTextColor;
                            break;
                    }
                } else {
                    // Folders: last and old reads get folder colors, other states the folder text
                    // color; only the last read changes the highlight.
                    switch (readState) {
                        case READ_LAST:
                            textColorStr = colors.folderLastColor;
                            highlightStr = "#FFFF00FF";
                            break;
                        case READ_OLD:
                            textColorStr = colors.folderOldColor;
                            break;
                        default:
                            textColorStr = colors.folderTextColor;
                            break;
                    }
                }
                try {
                    backColorStr = ColorUtils.mix(textColorStr, backColorStr, 0.08F);
                } catch (Exception ignored) {
                }
            } else {
                highlightStr = textColorStr;
            }
        } else {
            highlightStr = textColorStr;
        }

        String accentColorStr;
        String dimColorStr;
        try {
            result.bwIcons = MyApp.controller.isFileIconBw();
            // Normal mode mixes the accent 70% toward the background; black-and-white mode grays
            // both colors and mixes the accent 60% toward the gray background.
            if (!result.bwIcons) {
                accentColorStr = ColorUtils.mix(textColorStr, backColorStr, 0.7F);
                dimColorStr = accentColorStr;
            } else {
                backColorStr = ColorUtils.toGray(backColorStr);
                accentColorStr = ColorUtils.toGray(textColorStr);
                try {
                    String mixed = ColorUtils.mix(accentColorStr, backColorStr, 0.6F);
                    textColorStr = accentColorStr;
                    accentColorStr = mixed;
                    dimColorStr = accentColorStr;
                } catch (Exception e) {
                    dimColorStr = textColorStr;
                    textColorStr = accentColorStr;
                }
            }
        } catch (Exception e) {
            accentColorStr = textColorStr;
            dimColorStr = textColorStr;
        }

        try {
            int backgroundColor = Color.parseColor(backColorStr);
            int textColor = Color.parseColor(textColorStr);
            int highlightColor = Color.parseColor(highlightStr);
            int accentColor = Color.parseColor(accentColorStr);
            int dimColor = Color.parseColor(dimColorStr);

            // Light theme always uses a white background; grid rows there use black text and a 40%
            // black overlay. In dark themes, highlighted list rows on an auto-dark theme are
            // lightened or darkened for contrast.
            if (result.lightMode) {
                if (isGrid) {
                    result.overlayColor = Color.parseColor("#66000000");
                    textColor = Color.BLACK;
                    highlightColor = Color.BLACK;
                }
                backgroundColor = Color.WHITE;
            } else if (isList && colors.highlightRead && result.readState != ReadState.NONE) {
                boolean bright = ColorUtils.isBright(textColorStr);
                if (isGrid) {
                    if (!bright && MyApp.controller.getDisplayThemeNamed(context).isAutoDark()) {
                        String lighter = ColorUtils.mix(textColorStr, "#FFFFFF", 0.8F);
                        textColor = Color.parseColor(lighter);
                        String dim = ColorUtils.mix(lighter, backColorStr, 0.7F);
                        accentColor = Color.parseColor(dim);
                        dimColor = Color.parseColor(dim);
                    }
                } else if (bright && MyApp.controller.getDisplayThemeNamed(context).isAutoDark()) {
                    String darker = ColorUtils.mix(textColorStr, "#000000", 0.5F);
                    textColor = Color.parseColor(darker);
                    String dim = ColorUtils.mix(darker, backColorStr, 0.6F);
                    accentColor = Color.parseColor(dim);
                    dimColor = Color.parseColor(dim);
                }
            }

            result.highlightColor = highlightColor;
            result.textColor = textColor;
            result.backgroundColor = backgroundColor;
            result.accentColor = accentColor;
            result.dimColor = dimColor;
        } catch (Exception ignored) {
        }
        return result;
    }

    /** Applies text, background and extension badge colors to a list item */
    private static void bindItemColors(Activity activity, boolean isList, ZipItemHolder holder,
                                       boolean refresh, FileRecord pathInfo,
                                       CallbackInfo prg, boolean isFile, boolean showTitle, boolean infoMarker,
                                       ItemState state) {
        // Colors are computed as a list row (grid flag false), with isFile as the file flag and
        // showTitle as the title-mode flag.
        try {
            ViewGroup itemView = holder.getContentLayout();
            EzSimpleTextView titleView = holder.getNameText();
            EzSimpleTextView dateView = holder.getPathText();
            TextView extView = holder.getSizeText();
            TextView extraView = holder.getDateText();
            TextView miniIcon = holder.getReadDateText();
            TextView nameView = holder.getFileDateText();
            EzSimpleTextView pathView = holder.getInfoText();
            EzSimpleTextView progressView = holder.getTagText();
            TextView dotView = holder.getExtText();
            ImageView iconView = holder.getIconImage();

            ItemColors colors2 = computeItemColors(activity, isList, ThemeUtils.themeColors, false,
                    refresh, pathInfo, prg, isFile, showTitle);

            dateView.setAccelString("");
            dateView.setAccelBold(false);
            // Marked missing items get a red circled-i accent before the path, except in
            // black-and-white mode.
            if (!colors2.bwIcons && infoMarker) {
                dateView.setAccelBold(true);
                dateView.setAccelColor(Color.parseColor("#FF3333"));
                dateView.setAccelString("\u24D8 ");
            }

            // The background is set only when it differs from the color the holder last used.
            if (holder.backgroundColor != colors2.backgroundColor) {
                holder.backgroundColor = colors2.backgroundColor;
                setBackgroundColorValue(itemView, colors2.backgroundColor);
            }
            setTextColorCompat(extView, colors2.textColor);
            setTextColorCompat(holder.getSizeUnitText(), colors2.textColor);
            setTextColorCompat(titleView, colors2.textColor);
            setTextColorCompat(dateView, colors2.accentColor);
            setTextColorCompat(extraView, colors2.dimColor);
            setTextColorCompat(miniIcon, colors2.dimColor);
            setTextColorCompat(nameView, colors2.dimColor);
            setTextColorCompat(pathView, colors2.dimColor);
            setTextColorCompat(progressView, colors2.dimColor);
            ArgbColor overlayInfo = new ArgbColor();
            overlayInfo.setAlpha(0);
            overlayInfo.normalize();
            // In ALL mode the extension badge gets the background shifted 20 steps darker on light
            // backgrounds or lighter on dark ones at 85% alpha, with black or white text;
            // otherwise it is hidden.
            if (state.displayMode == InfoDisplayMode.ALL) {
                String colorStr;
                int textColor;
                if (ColorUtils.isLight(colors2.backgroundColor)) {
                    colorStr = ArgbColor.shiftColor(colors2.backgroundColor, 1.0f, -20);
                    textColor = Color.BLACK;
                } else {
                    colorStr = ArgbColor.shiftColor(colors2.backgroundColor, 1.0f, 20);
                    textColor = Color.WHITE;
                }
                showView(iconView);
                setBackgroundColorValue(dotView, Color.parseColor(ArgbColor.applyAlpha(colorStr, 0.85f)));
                setTextColorCompat(dotView, textColor);
            } else {
                showView(iconView);
                hideView(dotView);
            }
        } catch (Exception ignored) {
        }
    }

    /** Binds data to a single grid item view holder */
    private static void bindGridItem(String mode, Activity context,
                                     boolean isList, ZipItemHolder holder,
                                     FileListView manager, int resId,
                                     boolean refresh, FileRecord path1, String content) {
        // Grid counterpart of bindListItem: tiles show only the icon, name and optional marker.
        // Check views follow selection mode. With full tile info off, progress or folder info is
        // read from the cache or queued, then grid colors are applied; the name text is bound last
        // in its own try block.
        FileRecord pathInfo;
        boolean isFile;
        boolean showTitle;
        StyleHolder colors;
        EzSimpleTextView sizeView;
        ImageView overlayView;
        try {
            int pos = holder.getAdapterPosition();
            holder.mode = pos;
            View itemView = holder.getItemView();
            MenuTab tab = currentTab(manager);
            updateThumbSize(manager, tab);

            if (path1 != null) {
                if (path1.getFileName().isEmpty())
                    return;
                FileRecord parsed = FileRecord.parse(StorageHelper.trimPath(itemView.getContext(), path1.toString()));
                pathInfo = parsed != null ? parsed : path1;
            } else {
                pathInfo = new FileRecord();
            }
            isFile = pathInfo.isFile();
            // History, bookmark and config tiles are treated as files, as in bindListItem.
            if (tab == MENU_TAB_HISTORY) {
                isFile = true;
            }
            if (tab == MENU_TAB_BOOKMARK) {
                isFile = true;
            }
            if (tab == MENU_TAB_CONFIG) {
                isFile = true;
            }
            pathInfo.setDirectory(!isFile);
            showTitle = manager.isHasExtra();
            colors = ThemeUtils.themeColors;
            if (holder.getIconImage() == null) return;
            sizeView = holder.getNameText();
            if (sizeView == null) return;
            overlayView = holder.getFolderMarker();
            if (overlayView == null) return;

            ViewGroup checkGroup = holder.getCheckGroup();
            AppCompatCheckedTextView miniIcon = holder.getCheckBox();
            ImageView folderIcon = holder.getMenuIcon();
            hideView(holder.getSizeUnitText());
            hideView(holder.getReadDateText());
            hideView(holder.getSizeText());
            if (miniIcon != null) {
                if (manager.isInitialized()) {
                    showView(checkGroup);
                    showView(miniIcon);
                    showView(folderIcon);
                    boolean selected = manager.isChecked(pos);
                    itemView.setSelected(selected);
                    holder.updateCheckState(selected);
                } else {
                    hideView(checkGroup);
                    itemView.setSelected(false);
                    holder.updateCheckState(false);
                }
            } else {
                hideView(checkGroup);
            }
            // Captions are shown first; the Glide target may hide them later in full tile mode.
            toggleGone(holder.getCaptionArea(), true);
            toggleGone(holder.getCaptionShade(), true);
            // forceAll is true so a HIDE icon setting still leaves the icon visible on tiles.
            ItemState.createForActivity(context, holder, manager, pathInfo, isFile, showTitle, refresh, pos, true);
            showView(holder.getIconImage());
            toggleGone(holder.getThumbFrame(), true);
            setBackgroundResTagged(holder.getThumbFrame(), 2131230965);

            TargetScope scope = MyApp.controller.getFileTileMode();
            boolean fullInfo;
            if (tab != MENU_TAB_FILE) {
                fullInfo = false;
            } else {
                // Full tile info applies only in the file tab: file tiles under FILE, every tile
                // under ALL.
                fullInfo = (scope == TargetScope.FILE && isFile) || scope == TargetScope.ALL;
            }
            if (!fullInfo) {
                CallbackInfo prg;
                if (tab == MENU_TAB_FILE) {
                    if (isFile) {
                        boolean queued = false;
                        // Files on the no-info list skip the cache and the queued book-info load;
                        // queued tiles leave the archive count to loadZipInfoDetail, others queue
                        // it separately.
                        if (!AppUtils.matchesExtension(pathInfo.getFileName(), FileExtensions.getNoInfoExtensions())) {
                            FileListView.CachedEntry cached = manager.getCache(mode);
                            if (cached == null) {
                                long id = holder.getAdapterPosition();
                                holder.queueLoad(() -> loadZipInfoDetail(pathInfo, context, manager, mode, holder, refresh, id));
                                prg = null;
                                queued = true;
                            } else {
                                prg = cached.progress;
                            }
                        } else {
                            prg = null;
                        }
                        if (!queued) {
                            loadZipInfoAsync(context, holder, manager, refresh, pathInfo, isFile);
                        }
                    } else {
                        FileListView.CachedEntry cached = manager.getCache(mode);
                        if (cached != null) {
                            prg = cached.progress;
                        } else {
                            holder.queueLoad(() -> loadFolderInfo(context, pathInfo, manager, mode));
                            prg = null;
                        }
                        // Folders without cached progress get a progress object pointing at
                        // themselves, so their colors use the folder read state.
                        if (prg == null) {
                            prg = new CallbackInfo();
                            prg.record = pathInfo;
                            prg.readRecord = pathInfo;
                        }
                    }
                } else {
                    prg = null;
                }
                if (isFile && tab == MENU_TAB_HISTORY) {
                    prg = new CallbackInfo();
                    prg.record = pathInfo;
                    prg.readRecord = pathInfo;
                }
                bindGridColors(context, isList, holder, refresh, pathInfo, prg, isFile, showTitle);
                if (!isFile) {
                    bindDetailLongClick(context, holder, manager, refresh, pathInfo, isFile, false);
                }
            }
        } catch (Exception e) {
            return;
        }

        List<String> searchFilter;
        try {
            // With no query text, the list's type filters are highlighted instead.
            if (content == null || content.isEmpty()) {
                searchFilter = manager.getTypeFilters();
            } else {
                searchFilter = null;
            }
        } catch (Exception e) {
            searchFilter = null;
        }
        String accel = content == null ? "" : content;
        try {
            setText(sizeView, "");
            if (searchFilter != null)
                sizeView.setAccelStringList(searchFilter);
            else
                sizeView.setAccelStringList(accel);
            sizeView.setAccelBold(true);
            sizeView.setMultiLine(true);
            // Tile names wrap to at most two lines.
            sizeView.setMaxLine(2);
            sizeView.setFileType(isFile);
            try {
                sizeView.setAccelColor(Color.parseColor(colors.accentColor));
            } catch (Exception ignored) {
            }
            String itemTitle = displayName(getFileName(trimTrailingSlash(pathInfo.getFileName())));
            // In title mode the first segment is removed from path2's segment list when any exist,
            // and the name is taken from path2's path string.
            if (showTitle) {
                FileRecord path2 = new FileRecord(pathInfo);
                List<String> segments = path2.getSegments();
                if (!segments.isEmpty()) {
                    segments.remove(0);
                }
                itemTitle = displayName(trimTrailingSlash(getFileName(path2.getPathString())));
            }
            MarkerStyle iconType = MyApp.controller.getFolderIconType();
            if (!isFile) {
                if (iconType == MarkerStyle.BRACKET) {
                    itemTitle = "[" + itemTitle + "]";
                }
                if (refresh && iconType == MarkerStyle.ICON) {
                    overlayView.setImageResource(2131231188);
                    AppUtils.applyIconTint(overlayView, false);
                    showView(overlayView);
                } else {
                    hideView(overlayView);
                }
            } else {
                hideView(overlayView);
            }
            setText(sizeView, itemTitle);
        } catch (Exception ignored) {
        }
    }

    /** Applies text, background and shadow colors to a grid item */
    private static void bindGridColors(Activity activity, boolean isList, ZipItemHolder holder, boolean refresh,
                                       FileRecord pathInfo, CallbackInfo prg, boolean isFile, boolean showTitle) {
        try {
            EzSimpleTextView titleView = holder.getNameText();
            StyleHolder colors = ThemeUtils.themeColors;
            ItemColors colors2 = computeItemColors(activity, isList, colors, true, refresh, pathInfo, prg,
                    isFile, showTitle);
            // Light theme: white background, hidden caption shade, no text shadow, and the overlay
            // tint applied only when it changed.
            if (colors2.lightMode) {
                colors2.backgroundColor = Color.WHITE;
                holder.backgroundColor = Color.WHITE;
                setBackgroundColorValue(holder.getContentLayout(), colors2.backgroundColor);
                setBackgroundColorValue(holder.getCaptionArea(), colors2.backgroundColor);
                hideView(holder.getCaptionShade());
                AppUtils.setShadowLayer(titleView, 0.0F, 0.0F, 0.0F, colors2.backgroundColor);
                try {
                    if (holder.iconTint != colors2.overlayColor) {
                        holder.iconTint = colors2.overlayColor;
                        AppUtils.setImageTint(holder.getFolderMarker(), colors2.overlayColor);
                        AppUtils.setImageTint(holder.getIconFrame(), colors2.overlayColor);
                        AppUtils.setImageTint(holder.getMenuIcon(), colors2.overlayColor);
                    }
                } catch (Exception ignored) {
                }
            } else {
                if (colors2.lightReader) {
                    // In the dark theme a light reader uses the highlight as text color over the
                    // computed background; otherwise the theme background is used.
                    colors2.textColor = colors2.highlightColor;
                    setBackgroundColorValue(holder.getContentLayout(), colors2.backgroundColor);
                } else {
                    setBackgroundColorValue(holder.getContentLayout(), Color.parseColor(colors.backColor));
                }
                // Shadow: black unless the text luminance is within 3 of #303030's, then a mix of
                // the two by 0.65 - diff/14; example: diff 0 gives 0.65, diff 2.8 gives 0.45.
                int shadowBase = Color.parseColor("#303030");
                float diff = Math.abs(ColorUtils.getLuminance(colors2.textColor) - ColorUtils.getLuminance(shadowBase));
                AppUtils.setShadowColor(titleView, diff < 3.0F
                        ? ColorUtils.mixColors(shadowBase, colors2.textColor, 0.65F - diff / 14.0F)
                        : Color.BLACK);
            }
            if (holder.backgroundColor != colors2.backgroundColor) {
                holder.backgroundColor = colors2.backgroundColor;
            }
            setTextColorCompat(titleView, colors2.textColor);
            setTextColorCompat(holder.getSizeUnitText(), colors2.textColor);
            setTextColorCompat(holder.getSizeText(), colors2.textColor);
        } catch (Exception ignored) {
        }
    }

    /** Shows history, favorite and thumbnail buttons for an item */
    private static void bindActionButtons(boolean show, Context context, FileBrowserBase browser, ZipItemHolder holder,
                                       int position, FileRecord pathInfo, CallbackInfo prg, boolean isFile) {
        // Each button's alpha shows its state (1.0 on, 0.35 off), and its listener captures that
        // state so a click toggles from what was shown.
        if (browser == null) return;
        try {
            MenuTab tab = browser.getCurrentTab();
            FileListView listManager = browser.getListAdapter();
            View actionBar = holder.getActionBar();
            if (show) {
                showView(actionBar);
                boolean lightReader = MyApp.controller.isLightReader(context);
                ImageButton historyButton = holder.getHistoryButton();
                hideView(holder.getActionSpace());
                FileRecord lastRecord;
                if (prg != null) {
                    lastRecord = prg.lastRecord;
                    if (lastRecord == null) {
                        lastRecord = prg.record;
                    }
                } else {
                    lastRecord = null;
                }
                // History state is on for file rows in the history tab or rows whose progress has
                // a last record.
                boolean inHistory = isFile && (tab == MENU_TAB_HISTORY || prg != null && prg.lastRecord != null);
                if (historyButton != null) {
                    showView(historyButton);
                    AppUtils.applyIconTint(historyButton, lightReader);
                    AppUtils.setTooltip(historyButton, 2131821119);
                    AppUtils.setEnabledState(historyButton, isFile);
                    if (inHistory) {
                        AppUtils.setViewAlpha(historyButton, 1.0F);
                    } else {
                        AppUtils.setViewAlpha(historyButton, 0.35F);
                    }
                    boolean historyState = inHistory;
                    historyButton.setOnClickListener(v -> onHistoryButtonClick(historyState, browser, pathInfo, listManager, v));
                }
                boolean isFavorite = tab == MENU_TAB_FAVOR || MyApp.controller.isFavorite(context, pathInfo.getFileName());
                ImageButton favorButton = holder.getFavorButton();
                if (favorButton != null) {
                    showView(favorButton);
                    AppUtils.applyIconTint(favorButton, lightReader);
                    AppUtils.setTooltip(favorButton, 2131820933);
                    if (isFavorite) {
                        AppUtils.setViewAlpha(favorButton, 1.0F);
                    } else {
                        AppUtils.setViewAlpha(favorButton, 0.35F);
                    }
                    boolean favorState = isFavorite;
                    favorButton.setOnClickListener(v -> onFavorButtonClick(favorState, browser, pathInfo, isFile, listManager, v));
                }
                ImageButton thumbButton = holder.getThumbButton();
                if (thumbButton != null) {
                    // The thumbnail flag comes from the last read record when one exists, else
                    // from the item's record; the button is gone for folders.
                    boolean thumbEnabled = pathInfo.isEnabled();
                    if (lastRecord != null) {
                        thumbEnabled = lastRecord.isEnabled();
                    }
                    toggleGone(thumbButton, pathInfo.isFile());
                    AppUtils.applyIconTint(thumbButton, lightReader);
                    AppUtils.setTooltip(thumbButton, 2131820976);
                    if (thumbEnabled) {
                        AppUtils.setViewAlpha(thumbButton, 1.0F);
                    } else {
                        AppUtils.setViewAlpha(thumbButton, 0.35F);
                    }
                    boolean thumbState = thumbEnabled;
                    thumbButton.setOnClickListener(v -> onThumbButtonClick(pathInfo, browser, thumbState, listManager, v));
                }
            } else {
                hideView(actionBar);
            }
        } catch (Exception ignored) {
        }
    }

    /** Shows the last read date and page info */
    private static void bindReadInfo(ZipItemHolder holder, MenuTab tab, CallbackInfo prg) {
        if (holder == null) return;
        TextView readDateView = holder.getReadDateText();
        TextView dateView = holder.getDateText();
        // Progress with page info shows the read time as "MM/dd HH:mm" and the page text; find
        // rows hide the read date, file date and size. Without page info the read views and
        // progress bar are hidden.
        if (prg != null && !prg.pageInfo.isEmpty()) {
            String date = AppUtils.formatDate(prg.readTime, "MM/dd HH:mm");
            AppUtils.setTextScale(holder.getReadDateText(), 1.0F);
            setText(readDateView, date);
            setText(dateView, prg.pageInfo);
            showView(readDateView);
            showView(dateView);
            if (tab == MENU_TAB_FIND) {
                hideView(readDateView);
                hideView(holder.getFileDateText());
                hideView(holder.getSizeText());
            }
            return;
        }
        hideView(readDateView);
        hideView(dateView);
        hideView(holder.getProgressBar());
    }

    /** Binds size, dates, read info and progress of a file item */
    private static void bindItemDates(Context context, ZipItemHolder holder, FileListView listManager, int position,
                                      boolean refresh, FileRecord pathInfo, CallbackInfo prg, boolean isFile,
                                      boolean needsLoad) {
        // File rows get size, read info, file date, progress bar and action buttons; folder rows
        // hide those and get the folder summary setup instead.
        if (context == null) return;
        try {
            MenuTab tab = currentTab(listManager);
            TextView dateView = holder.getDateText();
            TextView readDateView = holder.getReadDateText();
            TextView fileDateView = holder.getFileDateText();
            TextView sizeView = holder.getSizeText();
            if (!isFile) {
                hideView(dateView);
                hideView(readDateView);
                hideView(fileDateView);
                hideView(sizeView);
                hideView(holder.getProgressBar());
                bindDetailLongClick(context, holder, listManager, refresh, pathInfo, isFile, needsLoad);
                return;
            }
            long size = pathInfo.getFileSize();
            // Record sizes are read from storage for history and favorites, and for bookmark and
            // find rows when refreshed; other tabs use the stored size.
            if (tab == MENU_TAB_HISTORY) {
                size = resolveFileSize(context, pathInfo);
            } else if (tab == MENU_TAB_FAVOR) {
                size = resolveFileSize(context, pathInfo);
            } else if (tab == MENU_TAB_BOOKMARK && refresh) {
                size = resolveFileSize(context, pathInfo);
            } else if (tab == MENU_TAB_FIND && refresh) {
                size = resolveFileSize(context, pathInfo);
            }
            String sizeText = AppUtils.formatSize(size);
            boolean showReadDate = MyApp.controller.isShowReadDate();
            boolean showFileDate = refresh ? MyApp.controller.isFileListDateFile() : false;
            // Read info needs progress; in tabs other than the file tab it is shown unless the row
            // is a refreshed find row, and in tabs outside this list it is off.
            if (prg != null) {
                if (tab == MENU_TAB_FILE || tab == MENU_TAB_HISTORY || tab == MENU_TAB_FAVOR
                        || tab == MENU_TAB_BOOKMARK || tab == MENU_TAB_FIND) {
                    if (tab != MENU_TAB_FILE) {
                        showReadDate = tab != MENU_TAB_FIND || !refresh;
                    }
                } else {
                    showReadDate = false;
                }
            } else {
                showReadDate = false;
            }
            if (showReadDate) {
                if (tab == MENU_TAB_BOOKMARK) {
                    // Bookmarks show when they were last accessed rather than the progress's read
                    // time.
                    prg.readTime = pathInfo.getAccessedAt();
                }
                bindReadInfo(holder, tab, prg);
            } else {
                hideView(readDateView);
                hideView(dateView);
            }
            if (showFileDate) {
                setText(fileDateView, AppUtils.formatDate(pathInfo.getModifiedAt(), "yyyy/MM/dd"));
                showView(fileDateView);
            } else {
                hideView(fileDateView);
            }
            // Bookmarks always show their creation time in the file-date view, after the file-date
            // choice above.
            if (tab == MENU_TAB_BOOKMARK) {
                setText(fileDateView, AppUtils.formatDate(pathInfo.getCreatedAt(), "MM/dd HH:mm"));
                showView(fileDateView);
            }
            setText(sizeView, sizeText);
            bindProgressBar(holder, tab, prg);
            if (needsLoad) {
                bindActionButtons(true, context, TabRefreshHelper.getTabManager().getBrowser(tab.getIndex()), holder,
                        position, pathInfo, prg, isFile);
            }
        } catch (Exception ignored) {
        }
    }

    /** Shows the reading progress bar from the stored percentage */
    private static void bindProgressBar(ZipItemHolder holder, MenuTab tab, CallbackInfo prg) {
        if (holder != null && holder.getProgressBar() != null) {
            // Example: percent "45.5" gives 455 on a 0-1000 scale; values above 1000 are capped
            // and negatives become 0. Find rows and unparsable values hide the bar.
            if (prg != null && !prg.percent.isEmpty() && MyApp.controller.isShowProgress()) {
                String percent = prg.percent;
                if (!percent.isEmpty() && holder.getProgressBar() != null && tab != MENU_TAB_FIND) {
                    try {
                        int progress = (int) (Float.parseFloat(percent) * 10.0F);
                        if (progress > 1000) {
                            progress = 1000;
                        }
                        int value = progress < 0 ? 0 : progress;
                        holder.getProgressBar().setProgress(value);
                        showView(holder.getProgressBar());
                    } catch (Exception e) {
                        hideView(holder.getProgressBar());
                    }
                } else {
                    hideView(holder.getProgressBar());
                }
                return;
            }
            hideView(holder.getProgressBar());
        }
    }

    private static View pickItemView(Context context, ZipItemHolder holder,
                                     ListLayoutType layoutType, DetailLevel detailMode) {
        // Grid tiles always use the size text; list rows use the read-date text for DETAIL and the
        // size text otherwise.
        if (layoutType == ListLayoutType.GRID) {
            if (detailMode == DetailLevel.DETAIL)
                return holder.getSizeText();
            else
                return holder.getSizeText();
        }
        if (detailMode == DetailLevel.DETAIL)
            return holder.getReadDateText();
        else
            return holder.getSizeText();
    }

    private static MenuTab currentTab(FileListView listManager) {
        int tabIndex = listManager.getMode();
        // A negative list mode falls back to the controller's current tab.
        return MenuTab.fromIndex(tabIndex < 0 ? MyApp.controller.menuTab.getIndex() : tabIndex);
    }

    private static boolean hasTabTitle(MenuTab tab) {
        String title = tabTitle(tab);
        return title != null && !title.isEmpty();
    }

    /** Returns the opened ZIP path shown as title in the file tab */
    private static String tabTitle(MenuTab tab) {
        // Returns the opened ZIP path only in the file tab, when the ZIP open mode is not OPEN and
        // the main path is a ZIP; every other case gives "".
        try {
            if (tab != MENU_TAB_FILE) return "";
            if (MyApp.controller.getFileOpenZip() == StartupView.OPEN) return "";
            FileRecord path = FileRecord.parse(AppUtils.normalizePath(MyApp.controller.mainFilePath));
            if (path == null) return "";
            if (FileType.fromExtension(path.getFileName()) != FileType.ZIP)
                return "";
            return path.getFileName();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static List<String> buildPathList(Context context, FileListView manager) {
        return buildPathListWith(context, manager, null);
    }

    /**
     * Gathers the controller's, list's and pending paths; addIfValid puts files before folders
     * with later files first. Example: if only mainFilePath and getCurrentPath give files, the
     * current path comes first. Taking the pending message removes it from PendingMessageHolder.
     */
    public static List<String> buildPathListWith(Context context, FileListView manager, String title) {
        List<String> paths = new ArrayList<>();
        try {
            addIfValid(paths, MyApp.controller.lastHistoryPath);
            addIfValid(paths, title);
            // The history store is added only in the history tab.
            if (!MyApp.controller.getHistoryList().store.toString().isEmpty() && currentTab(manager) == MENU_TAB_HISTORY) {
                addIfValid(paths, MyApp.controller.getHistoryList().store.toString());
            }
            addIfValid(paths, PendingMessageHolder.takePendingMessage());
            addIfValid(paths, manager.getPrimaryPath());
            addIfValid(paths, manager.getSecondaryPath());
            addIfValid(paths, MyApp.controller.lastOpenedPath);
            addIfValid(paths, MyApp.controller.mainFilePath);
            addIfValid(paths, MyApp.controller.savedFilePath);
            addIfValid(paths, MyApp.controller.getCurrentPath(context));
            addIfValid(paths, MyApp.controller.getCurrentPageName(context));
        } catch (Exception ignored) {
        }
        return paths;
    }


    /** Fills the list with the paths as reloadFileList does. */
    public static boolean applyFiles(Context context, FileListView listView, List list, SortMode sortMode) {
        // Paths are copied and sorted by reloadFileList, so the given list is left as it is.
        return reloadFileList(context, listView, list, sortMode);
    }

    /** Shows a toggle button as on (selected, opaque) or off (dimmed). */
    public static void setToggleState(ImageButton button, boolean on) {
        if (button == null) return;
        button.setSelected(on);
        // The off alpha matches the 0.35 used for the action buttons.
        button.setAlpha(on ? 1.0F : 0.35F);
    }

    /** Binds one row (the form the find results use): the same as bindListItem. */
    public static void bindItem(String mode, Activity context, boolean isList, ZipItemHolder holder,
                                FileListView manager, int resId, boolean refresh, FileRecord path1, String content) {
        // resId is passed on, but bindListItem takes the row position from the holder.
        bindListItem(mode, context, isList, holder, manager, resId, refresh, path1, content);
    }

    /** Binds a row of a tree list; a row below the top level (depth above 0) is bound as a refresh. */
    public static void bindListItem(String mode, Activity context, boolean isList, ZipItemHolder holder,
                                    FileListView manager, int resId, int depth, FileRecord path1, String content) {
        // Example: depth 0 binds a top-level row without refresh; depth 2 binds as refreshed.
        bindListItem(mode, context, isList, holder, manager, resId, depth > 0, path1, content);
    }

    /**
     * Loads a list entry's reading progress (and with style its book details) off the UI thread,
     * keeps them in the list's path cache under the row's key and asks for the row to be drawn
     * again, unless the holder was bound to another row meanwhile.
     */
    static class LoadTask implements Runnable {
        private final ZipItemHolder holder;
        private final boolean countInfo;
        private final Activity activity;
        private final FileRecord record;
        private final FileListView manager;
        private final boolean showTitle;
        private final boolean style;
        private final String key;
        private final long bindId;

        LoadTask(ZipItemHolder holder, boolean countInfo, Activity activity, FileRecord record,
                 FileListView manager, boolean showTitle, boolean style, String key) {
            this.holder = holder;
            this.countInfo = countInfo;
            this.activity = activity;
            this.record = record;
            this.manager = manager;
            this.showTitle = showTitle;
            this.style = style;
            this.key = key;
            // The bind id is captured when the task is created, so a holder rebound before the
            // task runs is recognised.
            this.bindId = holder.getBindId();
        }

        @Override
        public void run() {
            try {
                // countInfo asks for page counts; the has-key flag is its inverse, matching how
                // bindListItem chose countInfo.
                CallbackInfo prg = MyApp.controller.loadProgress(activity, record, countInfo, false, false, !countInfo);
                FileRecord info = style ? MyApp.controller.loadBookInfo(activity, record, true, true) : null;
                // The result is cached even when the holder moved, so the next bind of that row
                // reads it from the cache.
                manager.putPathCache(key, prg, info != null ? info : record);
                if (bindId != holder.getBindId()) return;
                // The update request is posted only while the holder still shows the same bind.
                manager.postMessage(MessageCode.CODE_LIST_REQ_UPDATE_ITEM_ADD, record.toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The long-press menu of a list's check column: select all, none or the reverse in the list.
     */
    static class ItemMenuListener extends AppUtils.ItemSelectListener {
        private final FileListView manager;
        private final Context context;
        private final MenuTab tab;

        ItemMenuListener(FileListView manager, Context context, MenuTab tab) {
            this.manager = manager;
            this.context = context;
            this.tab = tab;
        }

        @Override
        public boolean onItemSelected(int index) {
            try {
                // Menu index 0 selects all, 1 deselects all, any other index inverts the
                // selection; returning false reports the menu event as not consumed.
                if (index == 0) manager.selectAll(true, true);
                else if (index == 1) manager.deselectAll();
                else manager.invertSelection();
            } catch (Exception ignored) {
            }
            return false;
        }
    }
}
