package app.viewer;

import app.cachesize.ThumbCache;

import app.files.DownloadCache;
import app.files.FileExtensions;
import app.files.FileKind;
import app.files.FileRecord;
import app.files.ObjectStore;
import app.files.SearchType;
import app.files.StorageEntry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.PageAnimation;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.config.ActivityTracker;
import app.config.ConfigStore;
import app.config.ConnectionProfile;
import app.config.StorageHelper;
import app.config.AppUtils;
import app.reader.settings.AutoSaveMode;
import app.reader.settings.BookFile;
import app.reader.settings.FinishAction;
import app.reader.settings.FolderIconType;
import app.reader.settings.IconSize;
import app.reader.settings.PageType;
import app.reader.settings.PagingSpeed;
import app.reader.settings.ReadState;
import app.reader.settings.ShortcutAction;
import app.reader.settings.SoundEffect;
import app.reader.settings.TargetScope;
import app.reader.settings.VerticalAlign;
import app.reader.settings.ViewerSetting;
import app.remote.SearchServer;
import app.storage.PathResolver;
import textutil.TextUtils2;
import app.tts.TtsService;
import app.tts.TtsState;
import app.viewer.option.ColorOption;

// One part of the BaseViewer class; its other members are declared in the other parts of the class.
abstract class BaseViewer implements ItemDecoration {
    /**
     * Backup switches are cached in these fields. Each isBackup* getter passes the cached value as
     * the default to the store and writes the result back, so the field follows the store.
     */
    private final DisplayOptions historyStore;
    private final ConfigStore config;

    private final ViewerSettings textSettings;
    private final LayoutOptions imageSettings;

    private final boolean initialFlag;
    protected int titleHeight;
    protected long lastUpdateTime;
    protected long lastIdleCheckTime;
    private long lastKeepScreenCheck;

    public boolean isBackupHistory() {
        this.historyStore.showType = this.getNavigator().getBoolean("App", "Config.Backup.History", this.historyStore.showType);
        return this.historyStore.showType;
    }

    public boolean isBackupImage(){
        this.historyStore.showSize = this.getNavigator().getBoolean("App", "Config.Backup.ImageView", this.historyStore.showSize);
        return this.historyStore.showSize;
    }

    public boolean isBackupText(){
        this.historyStore.showDate = this.getNavigator().getBoolean("App", "Config.Backup.TextView", this.historyStore.showDate);
        return this.historyStore.showDate;
    }


    public boolean isBackupFavorites() {
        this.historyStore.showPath = this.getNavigator().getBoolean("App", "Config.Backup.Favorites", this.historyStore.showPath);
        return this.historyStore.showPath;
    }

    /**
     * When the notice has not been seen, the fallback is forced to opaque white before the read. A
     * stored "Color.Text" value still wins over it.
     */
    public String getTextColor() {
        if (!this.hasSeenNotice()) {
            this.getTextSettings().textColor = "#FFFFFFFF";
        }
        this.getTextSettings().textColor = this.getNavigator().getString("TextView", "Color.Text", this.getTextSettings().textColor);
        return this.getTextSettings().textColor;
    }

    public boolean isFontBold() {
        return this.getNavigator().getBoolean("TextView", "Font.Bold", false);
    }

    public void setFontBold(boolean bl) {
        this.getNavigator().putBoolean("TextView", "Font.Bold", bl);
    }

    public boolean isSaveZipEnabled()        { return getNavigator().getBoolean("TextView", "FileConvert.SaveZip", false); }

    /**
     * Uses the same read-through pattern as the backup getters: the cached field is the default
     * and is overwritten with the stored value on each call.
     */
    public boolean isTextFlickerFree()         { getTextSettings().autoRotate = getNavigator().getBoolean("TextView", "Text.Flicker.Free", getTextSettings().autoRotate); return getTextSettings().autoRotate; }



    public boolean isTitleFontNarrow() {
        return this.getNavigator().getBoolean("App", "View.Title.FontNarrow", true);
    }

    public IconSize getTitleFontSize() {
        // The current enum name is the default, so a missing key keeps the cached size. What
        // happens to an unknown stored name depends on IconSize.parse.
        this.getOptions().iconSize = IconSize.parse(this.getNavigator().getString("App", "View.Title.FontSize", this.getOptions().iconSize.name()));
        return this.getOptions().iconSize;
    }

    public void setTitleMargin(boolean bl) {
        this.getOptions().titleMargin = bl;
        this.getNavigator().putBoolean("App", "View.Title.Margin", this.getOptions().titleMargin);
    }

    public void setTitleOverlay(boolean bl) {
        this.getOptions().titleOverlay = bl;
        this.getNavigator().putBoolean("App", "View.Title.Overlay", this.getOptions().titleOverlay);
    }

    /**
     * Requires the title to be enabled and shown at least at one edge. Shown at top only, bottom
     * only or both all count as visible.
     */
    public boolean isTitleBarVisible() {
        return this.isTitleEnabled() && (this.isTitleShown(VerticalAlign.TOP) || this.isTitleShown(VerticalAlign.BOTTOM));
    }

    public int getTitleHeight() {
        return this.titleHeight;
    }

    public int getMarginTop2() {
        return this.getNavigator().getInt("ImageView", "Margin.Top", 0);
    }

    public int getMarginRight() {
        return this.getNavigator().getInt("ImageView", "Margin.Right", 0);
    }


    public boolean isVibrate() { return this.getNavigator().getBoolean("App", "Page.Vibrate", false); }

    public boolean isPageMovePercent() { this.getOptions().confirmDelete = this.getNavigator().getBoolean("App", "Page.Move.Percent", this.getOptions().confirmDelete); return this.getOptions().confirmDelete; }

    public boolean isZipInfo(){
        return this.getNavigator().getBoolean("App", "File.List.Info.Zip", true);
    }


    public boolean isImageMoire(PageType pageType) {
        String viewName = this.getViewName(pageType);
        return this.getNavigator().getBoolean(viewName, "Image.Quality.Moire", false);
    }


    public SoundEffect getPageSound() {
        return SoundEffect.fromName(this.getNavigator().getString("App", "Page.Sound", SoundEffect.NONE.name()));
    }


    public boolean isOpenCheckChanged() { this.getOptions().showStatusBar = this.getNavigator().getBoolean("App", "File.Open.Check.Changed", this.getOptions().showStatusBar); return this.getOptions().showStatusBar; }

    public FinishAction getOpenNextAction() {
        return FinishAction.fromName(this.getNavigator().getString("App", "File.Finish.OpenNext", FinishAction.NONE.name()));
    }

    public FinishAction getReadDoneAction() {
        return FinishAction.fromName(this.getNavigator().getString("App", "File.Finish.ReadDone", FinishAction.NONE.name()));
    }

    public boolean isKeepScreenOnLocked() {
        return this.getNavigator().getBoolean("App", "KeepScreen.ShowLocked", false);
    }

    /**
     * While TTS is playing with TTS.KeepScreen on, mode 1 (the longest timeout) replaces the
     * configured mode.
     */
    public int getKeepScreenMode() {
        int keepScreen = this.getKeepScreen();
        // while TTS is playing and should keep the screen on, mode 1 is used
        return TtsService.getState() == TtsState.PLAY && this.isTtsKeepScreen() ? 1 : keepScreen;
    }

    /**
     * Maps the mode to minutes: 0→1, 1→480, 2→5, 3→10, 4→20, 5→30, 6→60, and any other value→15.
     * For example, mode 3 gives 10 × 60000 = 600000 ms, or 900000 ms on API 30 and later.
     */
    public long getKeepScreenMillis() {
        long minutes;
        switch (this.getKeepScreenMode()) {
            case 0:
                minutes = 1L;
                break;
            case 1:
                minutes = 480L;
                break;
            case 2:
                minutes = 5L;
                break;
            case 3:
                minutes = 10L;
                break;
            case 4:
                minutes = 20L;
                break;
            case 5:
                minutes = 30L;
                break;
            case 6:
                minutes = 60L;
                break;
            default:
                minutes = 15L;
                break;
        }
        long millis = minutes * 60000L;
        // Android 11 and later get five more minutes
        return Build.VERSION.SDK_INT >= 30 ? millis + 300000L : millis;
    }

    /**
     * Applies the keep-screen policy to the window and wake lock. Any exception is swallowed, so a
     * failure leaves the current screen state unchanged.
     */
    public void checkKeepScreen(Activity activity, View view, PowerManager.WakeLock lock, boolean force) {
        if (activity == null) {
            return;
        }
        try {
            if (!this.isActivityAlive(activity)) {
                return;
            }
            int mode = this.getKeepScreenMode();
            long millis = this.getKeepScreenMillis();
            // Keeps the timeout positive by falling back to ten minutes (600000 ms).
            if (millis <= 0L) {
                millis = 600000L;
            }
            // Mode 0 never holds the screen: the lock is released and the window flag is cleared,
            // even when force is set.
            if (mode == 0) {
                this.releaseWakeLock(lock);
                this.applyWindowSettings(activity, view, false);
                return;
            }
            // A forced call skips both the five-second throttle and the idle check below.
            if (force) {
                this.startDisplay(activity, view, lock);
                return;
            }
            // checked at most every five seconds
            if (this.lastKeepScreenCheck > 0L && System.currentTimeMillis() - this.lastKeepScreenCheck < 5000L) {
                return;
            }
            this.lastKeepScreenCheck = System.currentTimeMillis();
            // The idle check runs only for modes above 1 with a nonzero screen-off delay. With no
            // touch recorded yet (lastTouchTime <= 0), nothing changes.
            if (mode > 1 && this.getOptions().screenOffMinutes != 0L) {
                if (this.getOptions().lastTouchTime <= 0L) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Idle is checked at most once per two seconds. For example, screenOffMinutes = 3
                // means 180000 ms must pass since the last touch.
                if (currentTimeMillis - this.lastIdleCheckTime > 2000L) {
                    this.lastIdleCheckTime = currentTimeMillis;
                    if (currentTimeMillis - this.getOptions().lastTouchTime >= this.getOptions().screenOffMinutes * 60000L) {
                        // Pushing the check time five seconds into the future delays the next idle
                        // check to about seven seconds from now.
                        this.lastIdleCheckTime = currentTimeMillis + 5000L;
                        // A timeout of one minute or less is raised to one hour (3600000 ms) for
                        // the lock; longer timeouts are used as given.
                        this.acquireWakeLock(lock, millis <= 60000L ? 3600000L : millis);
                        this.applyWindowSettings(activity, view, true);
                    }
                }
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }



    public int getImageMarginWidth() {
        return this.getNavigator().getInt("ImageView", "Margin.Width", 0);
    }

    public boolean isMarginWidthSame2() {
        return this.getNavigator().getBoolean("ImageView", "Margin.Width.Same", true);
    }

    public Handler getTextHandler() {
        // Handlers are released first. Outside text viewing, the text handler is recreated and the
        // stored text handler is cleared before it is returned.
        this.releaseHandlers();
        if (!ActivityTracker.isViewingText()) {
            this.ensureHandler(PageType.TEXT);
            this.setTextHandler(null);
        }
        return this.getHandler(PageType.TEXT);
    }

    public boolean isSearchPathEnabled()  { getOptions().useCache = getNavigator().getBoolean("App", "Search.Path", getOptions().useCache); return getOptions().useCache; }

    public SearchType getSearchType() {
        this.getOptions().titleMode = SearchType.fromName(this.getNavigator().getString("App", "Search.Type", this.getOptions().titleMode.name()));
        return this.getOptions().titleMode;
    }

    public boolean isSearchZip()         { this.getOptions().showThumbnail = this.getNavigator().getBoolean("App", "Search.Zip", this.getOptions().showThumbnail); return this.getOptions().showThumbnail; }

    public FolderIconType getFolderIconType() {
        this.getOptions().folderIconType = FolderIconType.fromName(this.getNavigator().getString("App", "Folder.Icon.Type", this.getOptions().folderIconType.name()));
        return this.getOptions().folderIconType;
    }

    public TargetScope getFileTileMode() {
        this.getOptions().doubleTapAction = TargetScope.fromString(this.getNavigator().getString("App", "File.List.TileMode.ThumbOnly", this.getOptions().doubleTapAction.name()));
        return this.getOptions().doubleTapAction;
    }

    public AutoSaveMode getSyncAutoSave() {
        SyncManager.Settings settings = SyncManager.settings;
        // Writes into the shared static SyncManager.settings, so every holder of that object sees
        // the reloaded value.
        return settings.autoSave = AutoSaveMode.fromName(this.getNavigator().getString("App", "Sync.AutoSave", settings.autoSave.name()));
    }

    public void saveSettings(Context context) {
        this.getDictionaryStore().save(context);
    }

    /**
     * Returns true without loading while the cache is busy. Otherwise it returns whether the
     * navigator load succeeded; the steps after the load run either way.
     */
    public boolean loadConfig(Context context) {
        if (this.isCacheBusy()) {
            return true;
        }
        String path = this.getConfigPath();
        // An empty config path falls back to the navigator's default path.
        String configPath = path.isEmpty() ? this.getNavigator().getDefaultPath() : path;
        boolean loaded = this.getNavigator().load(context, configPath);
        // Runs after load so that the applied options come from the freshly read values. The
        // download cache expiry is likewise set only after the config is loaded.
        this.applyNavigator(context, this.config, false, new DisplayOptions(true));
        this.checkFirstRun(context);
        this.resetState();
        DownloadCache.setExpireMillis(this.getCacheDownMillis());
        this.getNavigator().getInt("App", "Config.Access.File", 0);
        return loaded;
    }

    /**
     * Each non-blank line of the saved config is parsed as a connection profile. Lines that do not
     * parse are skipped. Volumes are refreshed whether or not any lines exist, but not if an
     * exception is thrown first.
     */
    public void restoreBookmarks(Context context) {
        try {
            String string = this.readFtpConfig(context);
            if (!string.isEmpty()) {
                String[] lines = string.split("\\n");
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) {
                        ConnectionProfile profile = ConnectionProfile.parse(trimmed);
                        if (profile != null) {
                            this.addBookmark(context, profile, false);
                        }
                    }
                }
                StorageHelper.refreshVolumes(context);
                return;
            }
            StorageHelper.refreshVolumes(context);
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public void saveSearchServer(Context context, SearchServer searchServer) {
        if (searchServer == null) {
            return;
        }
        try {
            ObjectStore.save(context, "easyview.ftp_opds_search", searchServer);
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public boolean isTextHidden() {
        return this.isGrayNormal(PageType.TEXT);
    }

    /**
     * Always returns a ViewerSetting and never null; an empty, unparsable or unknown path gives a
     * fresh default.
     */
    public ViewerSetting findBookmark(Context context, String string) {
        try {
            if (string == null || string.isEmpty()) {
                return new ViewerSetting();
            }
            FileRecord fileRecord = FileRecord.parse(string);
            if (fileRecord == null) {
                return new ViewerSetting();
            }
            // Saved entries have the form "<lowercase trimmed path>=<setting>". For example,
            // "/books/a.zip=xyz" gives "xyz" to ViewerSetting.parse.
            String string2 = StorageHelper.trimPath(context, fileRecord.getFirstSegment()).toLowerCase();
            List<String> list = this.getSavedList(context);
            int n = this.indexOfItemByPrefix(list, string2);
            if (n >= 0) {
                String string3 = string2 + "=";
                String string4 = list.get(n);
                // An entry no longer than "path=" has no setting text, so an empty string is
                // parsed.
                if (string4.length() > string3.length()) {
                    string4 = TextUtils2.substringFrom(string4, string3.length()).trim();
                } else {
                    string4 = "";
                }
                return ViewerSetting.parse(string4);
            }
        } catch (Exception exception) {
            // empty catch block
        }
        return new ViewerSetting();
    }

    public PageAnimation getStyleFor(PageType pageType) {
        return pageType == PageType.TEXT ? this.getView() : this.getEasyView();
    }

    /**
     * Returns "" when there is no last page, and null only when an exception is thrown.
     */
    public String getCurrentPageName(Context context) {
        FileRecord fileRecord;
        String string;
        try {
            fileRecord = this.getLastPage(context);
            string = "";
            if (fileRecord != null) {
                string = fileRecord.toString();
            }
            if (string == null) {
                string = "";
            }
        } catch (Exception exception) {
            return null;
        }
        return string;
    }
    public FileRecord getLastPage(Context context) {
        try {
            // The recent list is reloaded when it holds fewer than five entries. The last item in
            // the store is taken as the last page, with the stored recent file as the fallback
            // when that item is null.
            if (this.getEntryStore().isEmpty2() || this.getEntryStore().size() < 5) {
                MyApp.config.loadRecentFiles(context, false);
            }
            this.getFilePath(context);
            if (this.getEntryStore().isEmpty2()) {
                return null;
            }
            FileRecord fileRecord = this.getEntryStore().getItem(this.getEntryStore().size() - 1);
            return fileRecord == null ? FileRecord.parse(MyApp.config.getRecentFile(context)) : fileRecord;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns a copy of the entry, or null when the index is out of range. With file positions not
     * saved, the copy's minimum page is reset to 0.
     */
    public FileRecord getEntryAt(int n) {
        if (n < 0 || n >= this.getEntryStore().size()) {
            return null;
        }
        if (!this.isFilePosNoSave()) {
            return new FileRecord(this.getEntryStore().getItem(n));
        }
        FileRecord fileRecord = new FileRecord(this.getEntryStore().getItem(n));
        fileRecord.setMinPage(0);
        return fileRecord;
    }

    /**
     * The entry store lock is held for the whole lookup and released in finally, including on
     * early returns. Returns null when positions are not saved.
     */
    public FileRecord findHistoryEntry(Context context, FileRecord fileRecord, boolean imageOnly, boolean searchByHash) {
        if (fileRecord == null) {
            return null;
        }
        if (this.isFilePosNoSave()) {
            return null;
        }
        String innerPath = fileRecord.getInnerPath(false);
        if (imageOnly) {
            innerPath = fileRecord.getPath(true);
        }
        Lock lock = this.getEntryStore().lock();
        try {
            // Image inner paths are looked up only when imageOnly is set. Otherwise an image gives
            // null and never reaches the hash search.
            if (innerPath != null && !innerPath.isEmpty() && FileKind.fromPath(innerPath) == FileKind.IMAGE) {
                if (imageOnly) {
                    int index = this.getEntryStore().indexOf(context, fileRecord.getFirstSegment());
                    if (index >= 0) {
                        FileRecord entry = this.getEntryAt(index);
                        if (entry != null) {
                            return this.resolveImageEntry(context, fileRecord, entry, imageOnly);
                        }
                    }
                }
                return null;
            }
            // A record in the cache folder whose inner path lies outside it is not matched.
            if (AppUtils.containsPath(fileRecord.getPath(true), FileExtensions.getCachePrefix()) && innerPath != null && !innerPath.isEmpty() && !AppUtils.containsPath(innerPath, FileExtensions.getCachePrefix())) {
                return null;
            }
            // This rewrites the caller's record: its first segment becomes the trimmed path.
            fileRecord.setSegment(0, StorageHelper.trimPath(context, fileRecord.getFirstSegment()));
            String firstSegment = fileRecord.getFirstSegment();
            int index = this.getEntryStore().indexOf(context, fileRecord.getFirstSegment());
            if (index >= 0) {
                FileRecord entry = this.getEntryAt(index);
                // Entries with position at or below -309999 are not returned here and fall through
                // to the hash search.
                if (entry != null && entry.position > -309999L) {
                    return entry;
                }
            }
            if (!searchByHash) {
                return null;
            }
            String hash = fileRecord.getFileHash();
            if (hash.isEmpty()) {
                // A computed hash is stored back on the record so later lookups reuse it; a null
                // result is kept as "".
                String computed = AppUtils.computeFileHash(context, StorageHelper.toFullPath(context, firstSegment));
                hash = computed == null ? "" : computed;
                fileRecord.setFileHash(hash);
            }
            if (hash.isEmpty()) {
                return null;
            }
            return this.getEntryStore().findByHash(context, hash);
        } finally {
            if (lock != null) {
                this.getEntryStore().unlock(lock);
            }
        }
    }

    /**
     * Returns the stored history entry for the trimmed path. If none exists, the hash is computed
     * when it is missing and a new entry is created. This mutates the caller's record.
     */
    public FileRecord getHistoryEntry(Context context, FileRecord fileRecord, boolean flag) {
        if (fileRecord == null) {
            return null;
        }
        if (this.isFilePosNoSave()) {
            return null;
        }
        fileRecord.setSegment(0, StorageHelper.trimPath(context, fileRecord.getFirstSegment()));
        FileRecord entry = FileRecord.parse(HistoryStore.find(context, fileRecord.getFirstSegment()));
        if (entry == null) {
            if (fileRecord.getStoredHash().isEmpty()) {
                fileRecord.setFileHash(AppUtils.computeFileHash(context, StorageHelper.toFullPath(context, fileRecord.getFirstSegment())));
            }
            entry = HistoryStore.create(context, fileRecord);
        }
        return entry;
    }

    public FileRecord loadEntryInfo(Context context, FileRecord fileRecord) {
        if (fileRecord == null) {
            return null;
        }
        try {
            FileRecord entry = FileRecord.parse(HistoryStore.find(context, fileRecord.getFirstSegment()));
            if (entry != null) {
                return entry;
            }
            return HistoryStore.create(context, fileRecord);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns READ for a matching history entry read within seven days, READ_OLD for an older one,
     * and NONE when there is no match or an error. For example, an entry from three days ago gives
     * READ and one from eight days ago gives READ_OLD.
     */
    public ReadState getReadState(Context context, String string) {
        String string2 = string.trim();
        if (string2.isEmpty()) {
            return ReadState.NONE;
        }
        try {
            FileRecord fileRecord = FileRecord.parse(string2);
            if (fileRecord == null) {
                return ReadState.NONE;
            }
            String key = AppUtils.normalizeKey(PathResolver.resolve(context, AppUtils.toBasePath(fileRecord.getFirstSegment()), false));
            long currentTimeMillis = System.currentTimeMillis();
            String saved = HistoryStore.getInstance().getIndex().findPath(context, key);
            if (saved != null && !saved.isEmpty()) {
                String trimmed = StorageHelper.trimPath(context, saved);
                // The parsed record is reset and reloaded from the stored entry, so the timestamp
                // compared below is the saved one.
                fileRecord.reset();
                fileRecord.load(trimmed);
                // read within the last seven days
                if (currentTimeMillis - fileRecord.getTimestamp() < 604800000L) {
                    return ReadState.READ;
                }
                return ReadState.READ_OLD;
            }
            return ReadState.NONE;
        } catch (Exception exception) {
            return ReadState.NONE;
        }
    }

    /**
     * Fills the size only while it is unknown (<= 0). Returns true only when a non-negative length
     * of a non-directory was stored.
     */
    public boolean updateFileSize(Context context, FileRecord fileRecord) {
        if (fileRecord == null) {
            return false;
        }
        try {
            if (fileRecord.getFileSize() > 0L) {
                return false;
            }
            String path = StorageHelper.toFullPath(context, fileRecord.getFirstSegment());
            StorageEntry entry = new StorageEntry(context, path);
            long length = entry.length();
            if (length >= 0L && !entry.isDirectory()) {
                fileRecord.setFileSize(length);
                return true;
            }
        } catch (Exception exception) {
            // empty catch block
        }
        return false;
    }

    /**
     * Temporary files are not recorded. The values go into the current intent's extras and are
     * skipped when the intent has no extras. A negative n stores no split page.
     */
    public void storeLastFile(Activity activity, String string, int n) {
        String string2;
        if (activity == null) {
            return;
        }
        if (string == null) {
            return;
        }
        try {
            string2 = StorageHelper.trimPath(activity, string);
            if (ThumbCache.isTempFile(activity, string2)) {
                return;
            }
            Intent intent = activity.getIntent();
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.putString("LAST_FILE", string2);
                if (n >= 0) {
                    bundle.putInt("LAST_SPLIT_PAGE", n);
                }
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public void rememberLastFile(Activity activity, String string) {
        if (activity == null) {
            return;
        }
        if (string == null) {
            return;
        }
        try {
            // -1 stores the file without a split page.
            this.storeLastFile(activity, string, -1);
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * titleHeight is reset to 0 first, so every early return leaves it at 0.
     */
    public void updateTitleBar(AppCompatActivity activity) {
        try {
            this.titleHeight = 0;
            View topView = this.findTopView(activity);
            ViewGroup naviBar = this.findNaviBar(activity);
            if (topView != null && naviBar != null) {
                List list = new ArrayList<>();
                AppUtils.collectViews(list, topView);
                AppUtils.collectViews(list, naviBar);
                IconSize iconSize = this.getTitleFontSize();
                float textSize = AppUtils.getDimensionPixel(activity, 2131165402);
                int size;
                // Sizes other than NORMAL and LARGE keep the first dimension. Unit 0 in
                // setTextSize is pixels, which matches the pixel dimensions read here.
                if (iconSize == IconSize.NORMAL) {
                    size = AppUtils.getDimensionPixel(activity, 2131165404);
                    textSize = size;
                } else if (iconSize == IconSize.LARGE) {
                    size = AppUtils.getDimensionPixel(activity, 2131165405);
                    textSize = size;
                }
                for (View child : (List<View>) list) {
                    try {
                        if (child instanceof TextView) {
                            ((TextView) child).setTextSize(0, textSize);
                        }
                    } catch (Exception exception) {
                        // empty catch block
                    }
                }
                this.applyMarginsToViews(activity);
                View topBar = activity.findViewById(2131297611);
                View bottomBar = activity.findViewById(2131297610);
                if (topBar == null) {
                    return;
                }
                if (bottomBar == null) {
                    return;
                }
                this.setupTopBar(activity, topView, topBar);
                int barHeight = this.updateBottomBarHeight(activity, naviBar, bottomBar, false, true);
                TextView topPageText = (TextView) topView.findViewById(2131298594);
                TextView bottomPageText = (TextView) naviBar.findViewById(2131298594);
                if (topPageText == null) {
                    return;
                }
                if (bottomPageText == null) {
                    return;
                }
                if (!this.isTitleBarVisible()) {
                    AppUtils.hide(topView);
                    this.addGroupView(naviBar, barHeight);
                } else {
                    VerticalAlign top = VerticalAlign.TOP;
                    boolean topShown = this.isTitleShown(top);
                    VerticalAlign bottom = VerticalAlign.BOTTOM;
                    boolean bottomShown = this.isTitleShown(bottom);
                    if (topShown) {
                        AppUtils.show(topView);
                    } else {
                        AppUtils.hide(topView);
                    }
                    if (bottomShown) {
                        this.layoutGroup(naviBar, barHeight);
                    } else {
                        this.addGroupView(naviBar, barHeight);
                    }
                    TextView topBatteryText = (TextView) topView.findViewById(2131298119);
                    TextView topInfoText = (TextView) topView.findViewById(2131298189);
                    TextView topTitleText = (TextView) topView.findViewById(2131298797);
                    TextView topFileText = (TextView) topView.findViewById(2131298298);
                    TextView bottomBatteryText = (TextView) naviBar.findViewById(2131298119);
                    TextView bottomInfoText = (TextView) naviBar.findViewById(2131298189);
                    TextView bottomTitleText = (TextView) naviBar.findViewById(2131298797);
                    TextView bottomFileText = (TextView) naviBar.findViewById(2131298298);
                    // Battery, info and page texts use GONE and free their space. File texts below
                    // use INVISIBLE and keep their space.
                    AppUtils.setVisibleOrGone(topBatteryText, this.isBatteryFlagged(top));
                    AppUtils.setVisibleOrGone(bottomBatteryText, this.isBatteryFlagged(bottom));
                    AppUtils.setVisibleOrGone(topInfoText, this.isInfoFlagged(top));
                    AppUtils.setVisibleOrGone(bottomInfoText, this.isInfoFlagged(bottom));
                    AppUtils.setVisibleOrInvisible(topFileText, this.isFileFlagged(top));
                    AppUtils.setVisibleOrInvisible(bottomFileText, this.isFileFlagged(bottom));
                    AppUtils.setVisibleOrGone(topPageText, this.hasPageOption(top));
                    AppUtils.setVisibleOrGone(bottomPageText, this.hasPageOption(bottom));
                    this.applyTextScale(topFileText, bottomFileText);
                }
                // The height comes from the visible bar, top first. View.getHeight is 0 before the
                // first layout.
                if (AppUtils.isVisible(topView)) {
                    this.titleHeight = topView.getHeight();
                } else if (AppUtils.isVisible(naviBar)) {
                    this.titleHeight = naviBar.getHeight();
                } else {
                    this.titleHeight = 0;
                }
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public void setBackMode(ColorOption colorOption) {
        this.getImageSettings().backgroundColor = colorOption;
        this.getNavigator().putString("ImageView", "Color.Back.Mode", this.getImageSettings().backgroundColor.name());
    }

    public void setBackColor2(String string) {
        if (string == null || string.isEmpty()) {
            // A null or empty color is stored as opaque black.
            string = "#FF000000";
        }
        this.getNavigator().putString("ImageView", "Color.Back", string);
    }

    public void setPrevButtonAction(ShortcutAction shortcutAction) {
        this.getNavigator().putString("ImageView", "BT.button.prev", shortcutAction.name());
    }

    public void setLongTouchPagingSpeed(PagingSpeed pagingSpeed) {
        this.getNavigator().putString("App", "Touch.Long.Paging.Speed", pagingSpeed.name());
    }

    public void setTextEnabled(boolean bl) {this.setGrayNormal(PageType.TEXT, bl);}
    public void setImageEnabled(boolean bl) {
        this.setColor(PageType.IMAGE, bl);
    }

    public void setImageOpenMode(boolean bl) {
        this.setGrayHigh(PageType.IMAGE, bl);
    }

    public void setImageMode3(boolean bl) {
        this.setHighColor(PageType.IMAGE, bl);
    }

    public void setTextOverlay(boolean bl) {
        this.setGrayUltra(PageType.TEXT, bl);
    }

    public void setTextProgress(boolean bl) {
        this.setNormalColor(PageType.TEXT, bl);
    }

    public boolean isTtsKeepScreen() {
        return this.getNavigator().getBoolean("TextView", "TTS.KeepScreen", true);
    }

    public void setViewEffect(PageType pageType, String effect, boolean bl) {
        String key = "View.Effect." + effect;
        String viewName = this.getViewName(pageType);
        this.getNavigator().putBoolean(viewName, key, bl);
    }

    public void setBlur(PageType pageType, boolean bl) {
        this.setViewEffect(PageType.TEXT, "Blur", bl);
        this.getStyleFor(pageType).blurEnabled = bl;
    }

    public void setProgress(boolean bl) { this.getOptions().showTitle = bl; this.getNavigator().putBoolean("App", "File.List.Progress", this.getOptions().showTitle); }
    public void setFilePathVisible(boolean bl) {
        this.getNavigator().putBoolean("App", "File.List.FilePath", bl);
    }

    public void setTextFlickerFree(boolean bl) { this.getTextSettings().autoRotate = bl; this.getNavigator().putBoolean("TextView", "Text.Flicker.Free", this.getTextSettings().autoRotate); }



    public void setOpenRecentButton(boolean bl) {
        this.getNavigator().putBoolean("App", "File.List.Button_OpenRecent", bl);
    }

    public void setNetworkButton(boolean bl) {
        this.getNavigator().putBoolean("App", "File.List.Button.Network", bl);
    }

    public void setOpdsButton(boolean bl) {
        this.getNavigator().putBoolean("App", "File.List.Button.OPDS", bl);
    }

    public void setPinchZoom(boolean bl) {
        this.getNavigator().putBoolean("App", "File.List.PinchZoom", bl);
    }

    public void setSaveZip(boolean bl) {
        this.getNavigator().putBoolean("TextView", "FileConvert.SaveZip", bl);
    }

    public void setBackupDic(boolean bl) {
        this.historyStore.showIcon = bl;
        this.getNavigator().putBoolean("App", "Config.Backup.Dic", this.historyStore.showIcon);
    }

    /** 백업 - 저장장치 */
    public void setBackupDevice(boolean bl) {
        this.historyStore.showTags = bl;
        this.getNavigator().putBoolean("App", "Config.Backup.Device", this.historyStore.showTags);
    }

    public void setBackupDeviceSavePw(boolean bl) {
        this.historyStore.showHidden = bl;
        this.getNavigator().putBoolean("App", "Config.Backup.Device.SavePW", this.historyStore.showHidden);
    }

    public void setTtsPreRun(boolean b){
        this.getNavigator().putBoolean("App", "TTS.dic.run.pre", b);
    }

    public boolean isTtsPreRun(){
        return this.getNavigator().getBoolean("App", "TTS.dic.run.pre", false);
    }

    public void setTtsRegex(boolean bl){
        this.getNavigator().putBoolean("App", "TTS.dic.regex", bl);
    }

    public boolean isTtsRegex(){
        return this.getNavigator().getBoolean("App", "TTS.dic.regex", false);
    }

    public BookFile getTtsPreset(){
        return BookFile.fromName(this.getNavigator().getString("App", "TTS.dic.preset", BookFile.DEFAULT.name()));
    }

    public void setTtsPreset(BookFile dicPreset){
        this.getNavigator().putString("App", "TTS.dic.preset", dicPreset.name());
    }

    /**
     * Reports the stored TTS dictionary switch only while busy; otherwise it is always false.
     */
    public boolean isTtsUsed() {
        if (this.isBusy()) {
            return this.getNavigator().getBoolean("App", "TTS.dic.use", false);
        }
        return false;
    }

    public boolean isTextVisible() {
        return this.updateColorNormal(PageType.TEXT);
    }

    public boolean isTextVertical() {
        return this.updateGrayUltra(PageType.TEXT);
    }

    public boolean isTextTouchable() {
        return this.isColorHigh(PageType.TEXT);
    }



}
