package app.viewer;

import app.config.AppUtils;
import app.config.LockHelper;
import app.config.StorageHelper;
import util.StorageRoot;

import app.reader.settings.BookFile;
import app.files.FileUtils;
import files.LocalFile;

import app.html.TextAlign;

import app.image.AutoCrop;
import autocrop.AutoCropMode;

import app.text.AttributeMap;
import app.text2.TextEncoding;
import textopt.ArrangeForceType;
import app.viewer.option.PauseMark;

import settings.ArrangePreset;
import settings.FileNextMode;
import settings.HistoryDbMode;
import settings.IconScale;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import settings.PageTransition;
import app.reader.settings.PageType;
import app.reader.settings.ScanScope;
import app.reader.settings.SpeedLevel;
import settings.StartupMode;
import app.reader.settings.TextSize;

import app.theme.CacheSize;
import opds.DictionaryItem;
import tts.text.DictionaryData;
import textutil.TextUtils2;

import com.alvario.easyview.ezview.ImageOptions;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

abstract class BaseViewer implements ViewerDefaults {
    protected final LockHelper cacheStore;
    private final RecentList recentList;
    private final ViewerSettings textSettings;
    private final LayoutOptions imageSettings;
    private final List storageRoots;
    private final List dictionaries;
    private final AttributeMap counter;
    public long timestamp;
    protected int delayMs;
    protected int historySize;
    protected boolean initialized;
    private final List entries;
    public CacheSize dataHolder;
    protected int fontSize;
    protected boolean active;
    private long lastAccess;
    private boolean dirty;
    private boolean autoSave;
    private boolean paused;
    private long pendingId;

    public DictionaryItem findEntry(Context context, String path) {
        return findItemInList(context, dictionaries, path);
    }

    public AutoCrop getAutoCropType() {
        // The stored type is read with the current field as the default. It is then made
        // consistent with the on/off flag: NONE when auto-crop is off, LEVEL_1 when it is on but
        // no level is stored. The corrected value is cached in the settings but not written back
        // to the store.
        getTextSettings().autoCropType = AutoCrop.fromName(getNavigator().getString("TextView", "Cut.AutoCrop.Type", getTextSettings().autoCropType.name()));
        if (!isAutoCropUsed()) getTextSettings().autoCropType = AutoCrop.NONE;
        else if (getTextSettings().autoCropType == AutoCrop.NONE) getTextSettings().autoCropType = AutoCrop.LEVEL_1;
        return getTextSettings().autoCropType;
    }

    public boolean getLineSpaceUnitType() {
        // Like the other getters here, this re-reads the store with the cached field as the
        // default. A stored value always overwrites the field, and the field survives only when
        // the key is absent.
        getTextSettings().lineSpaceUnitType = getNavigator().getBoolean("TextView", "LineSpace.UnitType", getTextSettings().lineSpaceUnitType);
        return getTextSettings().lineSpaceUnitType;
    }

    public PauseMark getTtsSplitMode() {
        return PauseMark.fromName(getNavigator().getString("TextView", "TTS.text.split", PauseMark.PERIOD.name()));
    }

    public ScanScope getIconFolderMode() {
        getOptions().folderMode = ScanScope.fromString(getNavigator().getString("App", "File.Icon.Folder", getOptions().folderMode.name()));
        // The returned mode is whatever the preloader reports after being given the stored mode,
        // not the stored value itself.
        BookPreloader.setMode(getOptions().folderMode);
        return BookPreloader.getPreloadMode();
    }

    public SpeedLevel getSplitLevel() {
        return SpeedLevel.fromName(getNavigator().getString("App", "Split.Level", SpeedLevel.NORMAL.name()));
    }

    public boolean isBoldMore(PageType pageType) {
        getStyleFor(pageType).boldMore = getEffectEnabled(PageType.TEXT, "Bold.More", getStyleFor(pageType).boldMore, true);
        return getStyleFor(pageType).boldMore;
    }

    protected void resetSettings(Context context) {
        getNavigator().clear(context);
        getNavigator().loadFrom(getConfigPath());
    }

    /** Reads the saved image split modes, keeping at most the last 100. */
    public List loadImageSplitModes(Context context) {
        try {
            // A null read or any exception yields an empty list rather than null.
            List list = FileUtils.readLinesEncoded(context, getDataFilePath(context, ".image_split_mode"), TextEncoding.ttUTF8);
            if (list == null) return new ArrayList<>();
            // The oldest lines, at the front, are dropped until 100 remain. For example, 130 lines
            // become the last 100.
            while (list.size() > 100) {
                list.remove(0);
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Enqueue a message on the first available handler.
     * @param uniCode type of the message
     * @param timeout delay in milliseconds
     */
    public boolean postWithDelay(MessageCode uniCode, long timeout, String... param) {
        // Handlers are tried in a fixed order: main, then text, then image. false is returned only
        // when all three are null.
        Handler h = getMainHandler();
        if (h == null) h = getTextHandler();
        if (h == null) h = getImageHandler();
        if (h == null) return false;
        return AppUtils.sendFileMessageDelayed(h, uniCode.getCode(), timeout, param);
    }

    public void setBusy(boolean busy) {
        active = busy;
    }

    /** Set whether to filter image file types. */
    public void setFilterImageExt(boolean filter) {
        getNavigator().setBoolean("App", "View.File.Filter.Ext.Image", filter);
    }

    public void setSameMarginWidth(boolean same) {
        getNavigator().setBoolean("ImageView", "Margin.Width.Same", same);
    }

    public void setKeepScreenOnLocked(boolean lock) {
        getNavigator().setBoolean("App", "KeepScreen.ShowLocked", lock);
    }

    public void setSyncEnabled(boolean enabled) {
        // When sync is unavailable, only the in-memory option is cleared. The stored "Sync.Use"
        // value is left as it was.
        if (!isSyncAvailable()) {
            SyncManager.options.enabled = false;
            return;
        }
        SyncManager.SyncOptions options = SyncManager.options;
        options.enabled = enabled;
        getNavigator().setBoolean("App", "Sync.Use", options.enabled);
    }

    public void setLineSpaceUnitType(boolean unitType) {
        getTextSettings().lineSpaceUnitType = unitType;
        getNavigator().setBoolean("TextView", "LineSpace.UnitType", getTextSettings().lineSpaceUnitType);
    }

    public void setTtsSplitQuot(boolean quot) {
        getNavigator().setBoolean("TextView", "TTS.text.split.Quot", quot);
    }

    public void setIconScale(IconScale scale) {
        getOptions().iconScale = scale;
        getNavigator().setString("App", "File.Icon.Scale", getOptions().iconScale.name());
    }

    public void setColorBright(PageType pageType, boolean value) {
        getStyleFor(pageType).colorBright = value;
        getNavigator().setBoolean(getViewName(pageType), "View.Effect.Color.Bright", value);
    }

    public void setHighColor(PageType pageType, boolean value) {
        // The effect is written to the store first and the cached style flag updated after. The
        // same order is used for the other Gray and Color effects.
        setTextArtEffect(pageType, "Color", "High", value);
        getStyleFor(pageType).colorHigh = value;
    }

    public void refreshView() {
        try {
            // A missing main view is a no-op, and refresh failures are ignored.
            if (getMainView() == null) return;
            getMainView().getPageView().refresh();
        } catch (Exception e) {
        }
    }

    public boolean ensureLoaded(Context context, boolean flagInitLib) {
        try {
            // Library init and the list reload run only while the dictionary list is empty. The
            // returned flag should be passed back on the next call so the library is initialized
            // at most once per caller.
            if (dictionaries.isEmpty()) {
                if (!flagInitLib) {
                    PendingMessageHolder.initLibrary(context);
                    flagInitLib = true;
                }
                reloadList(context);
            }
            return flagInitLib;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean clearTtsTemp(Context context) {
        return clearPreferences(context, "ezview.temp.tts");
    }

    protected LayoutOptions getImageSettings() {
        return imageSettings;
    }

    public int getTabItemCount(MenuTab type) {
        if (type == MenuTab.MENU_TAB_FAVOR) return getFavoritesCount();
        if (type == MenuTab.MENU_TAB_HISTORY) return layoutMode();
        if (type == MenuTab.MENU_TAB_BOOKMARK) return getBookmarkCount();
        return getGridSizeDefault();
    }

    public boolean isHistoryHidden() {
        return getNavigator().getBoolean("App", "History.Hide", false);
    }

    public boolean toggleTtsControlButton() {
        boolean current = getImageSettings().ttsControlButton;
        getImageSettings().ttsControlButton = getNavigator().getBoolean("ImageView", "TTS.control.button", current);
        return getTextSettings().ttsControlButton;
    }

    public DictionaryItem findItemInList(Context context, List list, String path) {
        if (list == null) return null;
        try {
            // Only non-empty paths that do not start with "/" after trimming are looked up.
            // Absolute paths, null, empty input and any exception all give null.
            if (path != null && !path.isEmpty()) {
                String trimmed = StorageHelper.trimPath(context, path);
                if (!trimmed.startsWith("/")) {
                    // The lookup uses the first path segment. For example, "sd1/books/a.txt" looks
                    // up "sd1", and "sd1" with no slash is used whole.
                    int pos = trimmed.indexOf("/");
                    if (pos <= 0) return findItemByPath(list, trimmed);
                    return findItemByPath(list, TextUtils2.substringSafe(trimmed, 0, pos));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public AutoCropMode getAutoCropMode() {
        return AutoCropMode.fromName(getNavigator().getString("TextView", "Cut.AutoCrop.Type", AutoCropMode.ALL.name()));
    }

    public boolean isEpubLink() {
        return getNavigator().getBoolean("TextView", "View.Epub.Link", true);
    }

    public boolean isTtsQuot() {
        return getNavigator().getBoolean("TextView", "TTS.text.split.Quot", true);
    }

    public IconScale getIconScale() {
        IconScale scale = getOptions().iconScale;
        getOptions().iconScale = IconScale.fromName(getNavigator().getString("App", "File.Icon.Scale", scale.name()));
        return getOptions().iconScale;
    }

    public boolean isBtDetect() {
        getOptions().allowZoom = getNavigator().getBoolean("App", "BT.connection.detect", getOptions().allowZoom);
        return getOptions().allowZoom;
    }

    public boolean isContrastEnabled(PageType pageType) {
        getStyleFor(pageType).contrast = getEffectEnabled(PageType.TEXT, "Contrast", getStyleFor(pageType).contrast, false);
        return getStyleFor(pageType).contrast;
    }

    public void checkConfig(Context context, boolean force) {
        try {
            // The loaded state is captured before any reload, so the first-run check below sees
            // the state from before this call.
            boolean loaded = isConfigLoaded();
            // A forced check reloads config, storage and lists unconditionally, in that order,
            // skipping every staleness test.
            if (force) {
                reloadConfig(context);
                reloadStorage(context);
                reloadLists(context);
                return;
            }
            if (loaded && isUpToDate()) return;
            // The config is reloaded only for a small history (5 entries or fewer) or when nothing
            // is loaded yet. Otherwise only the lists and storage are refreshed. The timestamp is
            // zeroed first.
            if (getHistoryList().size() <= 5 || !loaded) {
                timestamp = 0L;
                reloadConfig(context);
                // On first run with no stored date, a default date is stored and the config saved,
                // so this branch does not fire again once that save succeeds.
                if (!loaded && getConfigDate() <= 0) {
                    setConfigDate(0);
                    saveConfig(context);
                }
            }
            reloadLists(context);
            reloadStorage(context);
        } catch (Exception e) {
        }
    }

    public DictionaryData getTtsDictionary(Context context) {
        return loadTtsDictionaryFor(context, getTtsPreset());
    }

    public boolean postNow(MessageCode uniCode, String... param) {
        return postWithDelay(uniCode, 0L, param);
    }

    /** Stores the config date; a non-positive value stores the default date. */
    public void setConfigDate(int date) {
        // Any call stores a positive date, which keeps getConfigDate above zero after saving.
        int value = date <= 0 ? 20210101 : date;
        getNavigator().setInt("App", "Config.Date", value);
    }

    public void setFilterPdfExt(boolean filter) {
        getNavigator().setBoolean("App", "View.File.Filter.Ext.Pdf", filter);
    }

    public void setImageMarginTop(int margin) {
        getNavigator().setInt("ImageView", "Margin.Top", margin);
    }

    public void setTtsKeepScreen(boolean keep) {
        getNavigator().setBoolean("TextView", "TTS.KeepScreen", keep);
    }

    public void setSyncWifiOnly(boolean wifiOnly) {
        SyncManager.SyncOptions options = SyncManager.options;
        options.wifiOnly = wifiOnly;
        getNavigator().setBoolean("App", "Sync.Wifi", options.wifiOnly);
    }

    public void setEpubLink(boolean enable) {
        getNavigator().setBoolean("TextView", "View.Epub.Link", enable);
    }

    public void setTextAlign(TextAlign align) {
        getTextSettings().textAlign = align;
        getNavigator().setString("TextView", "Text.Align", getTextSettings().textAlign.name());
    }

    public void saveTabState(MenuTab type, TextSize s) {
        if (type == MenuTab.MENU_TAB_HISTORY) setHistoryEntry(s);
        else if (type == MenuTab.MENU_TAB_FAVOR) saveFavoritesState(s);
        else if (type == MenuTab.MENU_TAB_BOOKMARK) saveBookmarkState(s);
        else saveDefaultState(s);
    }

    public void setColorBrightLevel(PageType pageType, int level) {
        getNavigator().setInt(getViewName(pageType), "View.Effect.Color.Bright.Level", level);
    }

    public void setGrayNormal(PageType pageType, boolean value) {
        setTextArtEffect(pageType, "Gray", "Normal", value);
        getStyleFor(pageType).grayNormal = value;
    }

    public boolean hasFile(Context context, String fileName) {
        return checkFile(context, fileName, false);
    }

    public void clearTtsOldPos(Context context) {
        clearPreferences(context, "ezview.temp.tts.old_pos");
    }

    protected ViewerSettings getTextSettings() {
        return textSettings;
    }

    public int getAlbumCount() {
        return getGridSize(".Album");
    }

    /** Returns the history size, resetting the delay to its default when unset. */
    public int getTimeout() {
        if (delayMs <= 0) delayMs = 1000;
        return historySize;
    }

    public boolean isTouchReverse() {
        return getNavigator().getBoolean("ImageView", "Touch.Reverse", false);
    }

    public DictionaryItem findItemByPath(List list, String path) {
        if (list == null) return null;
        try {
            if (path != null && !path.isEmpty()) {
                return DictionaryItem.fromRecord(StorageHelper.getInternalVolumes().toAlias(path));
            }
        } catch (Exception e) {
        }
        return null;
    }

    public boolean isAutoCropUsed() {
        // Auto-crop reads as off until isReady reports true, whatever the stored flag says.
        if (!isReady()) return false;
        return getNavigator().getBoolean("TextView", "Cut.AutoCrop.Use", false);
    }

    public int getMarginBottom() {
        getTextSettings().marginBottom = getNavigator().getInt("TextView", "Margin.Bottom", getTextSettings().marginBottom);
        return getTextSettings().marginBottom;
    }

    public TextAlign getTextAlign() {
        getTextSettings().textAlign = TextAlign.fromName(getNavigator().getString("TextView", "Text.Align", getTextSettings().textAlign.name()));
        return getTextSettings().textAlign;
    }

    public TextSize loadDefaultState() {
        return readTabState(getDefaultTabKey());
    }

    public boolean isBtWait() {
        getOptions().btWait = getNavigator().getBoolean("App", "BT.connection.wait", getOptions().btWait);
        return getOptions().btWait;
    }

    public boolean isDark(PageType pageType) {
        getStyleFor(pageType).dark = getEffectEnabled(PageType.TEXT, "Dark", getStyleFor(pageType).dark, false);
        return getStyleFor(pageType).dark;
    }

    public PowerManager.WakeLock createWakeLock(Activity activity) {
        return AppUtils.createWakeLock(activity);
    }

    public DictionaryData loadDictionaryFile(Context context, String path) {
        DictionaryData data = new DictionaryData();
        try {
            // Read failures are swallowed, so the caller always gets a non-null object, possibly
            // empty or partly filled.
            data.clear();
            readDictionary(context, data, path);
        } catch (Exception e) {
        }
        return data;
    }

    public boolean postToMainDelayed(int code, long timeout, String... param) {
        return AppUtils.sendFileMessageDelayed(getMainHandler(), code, timeout, param);
    }

    public void markTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    public void setFilterTextExt(boolean filter) {
        getNavigator().setBoolean("App", "View.File.Filter.Ext.Text", filter);
    }

    public void setPageTransition(PageTransition transition) {
        getImageSettings().pageTransition = transition;
        getNavigator().setString("ImageView", "Page.Ani", getImageSettings().pageTransition.name());
    }

    public void setTtsLockScreenAlpha(boolean alpha) {
        getNavigator().setBoolean("App", "TTS.LockScreen.Alpha", alpha);
    }

    public void setAutoCropType(AutoCrop type) {
        getTextSettings().autoCropType = type;
        getNavigator().setString("TextView", "Cut.AutoCrop.Type", getTextSettings().autoCropType.name());
    }

    public void setMarginBottom(int margin) {
        // The margin is clamped to 0..500, so -3 becomes 0 and 720 becomes 500. An unchanged value
        // skips the store write.
        if (margin < 0) margin = 0;
        if (margin > 500) margin = 500;
        if (getTextSettings().marginBottom == margin) return;
        getTextSettings().marginBottom = margin;
        getNavigator().setInt("TextView", "Margin.Bottom", getTextSettings().marginBottom);
    }

    public void setArrangeForceType(ArrangeForceType type) {
        getTextSettings().arrangeForceType = type;
        getNavigator().setString("TextView", "Change.Arrange.Force.Type", getTextSettings().arrangeForceType.name());
    }

    public void saveDefaultState(TextSize s) {
        writeTabState(getDefaultTabKey(), s);
    }

    public void setColorContrast(PageType pageType, boolean value) {
        getStyleFor(pageType).colorContrast = value;
        getNavigator().setBoolean(getViewName(pageType), "View.Effect.Color.Contrast", value);
    }

    public void setColorNormal(PageType pageType, boolean value) {
        setTextArtEffect(pageType, "Color", "Normal", value);
        getStyleFor(pageType).colorNormal = value;
    }

    public boolean checkFile(Context context, String fileName, boolean flag) {
        return getRecentList().hasFile(context, fileName, flag);
    }

    public boolean removeStorageRoot(Context context, StorageRoot root) {
        if (root == null) return false;
        // A null root returns false. Exceptions from the removal also give false.
        try {
            return removeStoragePath(context, root.getPath());
        } catch (Exception e) {
            return false;
        }
    }

    public int getConfigDate() {
        return getNavigator().getInt("App", "Config.Date", 0);
    }

    public int getBookmarkCount() {
        return 0;
    }

    public HistoryDbMode getHistoryDbMode() {
        getOptions().historyDbMode = HistoryDbMode.fromName(getNavigator().getString("App", "History.DB.Use", getOptions().historyDbMode.name()));
        return getOptions().historyDbMode;
    }

    public boolean isTwoPageMode() {
        getImageSettings().twoPageMode = getNavigator().getBoolean("ImageView", "Split.TwoPage.Mode", getImageSettings().twoPageMode);
        return getImageSettings().twoPageMode;
    }

    public FileNextMode getFileNextMode() {
        getOptions().fileNextMode = FileNextMode.fromName(getNavigator().getString("App", "File.Next", getOptions().fileNextMode.name()));
        return getOptions().fileNextMode;
    }

    public int getAutoScrollRepeat() {
        getTextSettings().autoScrollRepeat = getNavigator().getInt("TextView", "AutoScroll.Repeat", getTextSettings().autoScrollRepeat);
        return getTextSettings().autoScrollRepeat;
    }

    public int getMarginWidth() {
        getTextSettings().marginWidth = getNavigator().getInt("TextView", "Margin.Width", getTextSettings().marginWidth);
        return getTextSettings().marginWidth;
    }

    public ArrangeForceType getArrangeForceType() {
        getTextSettings().arrangeForceType = ArrangeForceType.fromName(getNavigator().getString("TextView", "Change.Arrange.Force.Type", getTextSettings().arrangeForceType.name()));
        return getTextSettings().arrangeForceType;
    }

    public TextSize loadTabState(MenuTab type) {
        if (type == MenuTab.MENU_TAB_HISTORY) return loadHistoryState();
        if (type == MenuTab.MENU_TAB_FAVOR) return loadFavoritesState();
        if (type == MenuTab.MENU_TAB_BOOKMARK) return loadBookmarkState();
        return loadDefaultState();
    }

    public boolean isBtKeep() {
        if (!isBluetoothAvailable()) return false;
        getOptions().btKeep = getNavigator().getBoolean("App", "BT.connection.keep", getOptions().btKeep);
        return getOptions().btKeep;
    }

    public boolean isDarkMore(PageType pageType) {
        getStyleFor(pageType).darkMore = getEffectEnabled(PageType.TEXT, "Dark.More", getStyleFor(pageType).darkMore, false);
        return getStyleFor(pageType).darkMore;
    }

    /** Returns true when the installed version is not older than the published one. */
    public boolean isVersionCurrent() {
        boolean current = false;
        // Any exception, such as a null version string, leaves the result false. An empty server
        // version counts as current.
        try {
            String appVersion = getAppVersion();
            String serverVersion = getServerVersion();
            if (serverVersion.isEmpty()) return true;
            if (appVersion.compareTo(serverVersion) <= 0) current = true;
        } catch (Exception e) {
        }
        return current;
    }

    public DictionaryData loadTtsDictionaryFor(Context context, ArrangePreset preset) {
        return loadPresetDictionary(context, ".tts_dic_ver2", preset, null);
    }

    public boolean postToMain(int code, String... param) {
        return postToMainDelayed(code, 0L, param);
    }

    public void markInitialized() {
        initialized = true;
    }

    public void setFilterZipExt(boolean filter) {
        getNavigator().setBoolean("App", "View.File.Filter.Ext.Zip", filter);
    }

    public void setPageMoveMargin(int margin) {
        getImageSettings().pageMoveMargin = margin;
        getNavigator().setInt("ImageView", "Page.Move.Margin", getImageSettings().pageMoveMargin);
    }

    public void setTtsLockScreen(boolean lock) {
        getNavigator().setBoolean("App", "TTS.LockScreen", lock);
    }

    public void setAutoCropUsed(boolean used) {
        getNavigator().setBoolean("TextView", "Cut.AutoCrop.Use", used);
    }

    public void setMarginWidth(int margin) {
        // The same 0..500 clamp applies here, but there is no unchanged-value check, so the store
        // is written on every call.
        if (margin < 0) margin = 0;
        int value = margin > 500 ? 500 : margin;
        getTextSettings().marginWidth = value;
        getNavigator().setInt("TextView", "Margin.Width", getTextSettings().marginWidth);
    }

    public void setArrangePreset(ArrangePreset preset) {
        getNavigator().setString("App", "Change.Arrange.Galmuri.preset", preset.name());
    }

    public void saveBookmarkState(TextSize s) {
        writeTabState(".Bookmark", s);
    }

    public void setColorContrastLevel(PageType pageType, int level) {
        getNavigator().setInt(getViewName(pageType), "View.Effect.Color.Contrast.Level", level);
    }

    public void setGrayUltra(PageType pageType, boolean value) {
        setTextArtEffect(pageType, "Gray", "Ultra", value);
        getStyleFor(pageType).grayUltra = value;
    }

    /** Saves the OPDS list, keeping at most the last 200 entries; an empty list deletes the file. */
    public void saveOpdsList(Context context, List list) {
        try {
            String path = getDataFilePath(context, ".ftp_opds");
            if (list != null && !list.isEmpty()) {
                // Trimming happens in place on the caller's list, removing from the front until
                // 200 remain. A null or empty list deletes the stored file instead of writing an
                // empty one.
                while (list.size() > 200) {
                    list.remove(0);
                }
                List lines = new ArrayList<>();
                for (DictionaryItem item : (List<DictionaryItem>) list) {
                    lines.add(item.toString());
                }
                FileUtils.writeLines(path, lines);
            } else {
                FileUtils.deleteFile(context, path);
            }
        } catch (Exception e) {
        }
    }

    /** Removes a storage root and every list entry below it; returns whether any entry was removed. */
    public boolean removeStoragePath(Context context, String path) {
        // An empty path returns false before anything is touched. A null path throws here, outside
        // the try, so callers must pass a non-null path.
        boolean empty = path.isEmpty();
        boolean removed = false;
        if (empty) return false;
        try {
            // Walking from the end lets removals happen without skipping the next index. Null
            // roots met on the way are dropped too, but the loop stops at the first match, so
            // nulls before it in the list stay.
            for (int i = storageRoots.size() - 1; i >= 0; i--) {
                StorageRoot root = (StorageRoot) storageRoots.get(i);
                if (root == null) {
                    storageRoots.remove(i);
                } else if (root.getPath().equals(path)) {
                    storageRoots.remove(i);
                    break;
                }
            }
            StorageHelper.getInternalVolumes().removeAlias(path);
            // The trailing slash keeps a root such as "/sd1" from matching entries under "/sd10/".
            // An entry whose trimmed path equals the root itself is not removed either.
            String prefix = path + "/";
            for (int i = getFavoriteList().size() - 1; i >= 0; i--) {
                BookFile file = getFavoriteList().get(i);
                if (file != null && StorageHelper.trimPath(context, file.getPath()).startsWith(prefix)) {
                    getFavoriteList().remove(i);
                    removed = true;
                }
            }
            for (int i = getHistoryList().size() - 1; i >= 0; i--) {
                BookFile file = getHistoryList().get(i);
                if (file != null && StorageHelper.trimPath(context, file.getPath()).startsWith(prefix)) {
                    getHistoryList().remove(i);
                    removed = true;
                }
            }
            for (int i = recentList.size() - 1; i >= 0; i--) {
                BookFile file = recentList.get(i);
                if (file != null && StorageHelper.trimPath(context, file.getPath()).startsWith(prefix)) {
                    recentList.remove(i);
                    removed = true;
                }
            }
            // The cache directory mirrors the storage path under the cache root. It is emptied
            // first and then the directory itself is deleted if it still exists.
            String cacheDir = StorageHelper.cacheRoot + path + "/";
            clearCache(context, cacheDir, true);
            LocalFile dir = new LocalFile(context, cacheDir);
            if (dir.exists()) {
                dir.delete();
            }
            // Only removals from the favorite, history and recent lists set the result. Removing
            // the root or the alias alone still returns false.
            return removed;
        } catch (Exception e) {
        }
        return removed;
    }

    public String getConfigPath() {
        return getDataPath(".ezvcfg");
    }

    public int getFavoritesCount() {
        return getGridSize(".Favorites");
    }

    public List getStorageRoots() {
        return storageRoots;
    }

    public boolean isTwoPageSizeCheck() {
        getImageSettings().twoPageSizeCheck = getNavigator().getBoolean("ImageView", "Split.TwoPage.SizeCheck", getImageSettings().twoPageSizeCheck);
        return getImageSettings().twoPageSizeCheck;
    }

    public StartupMode getStartupMode() {
        getOptions().startupMode = StartupMode.fromName(getNavigator().getString("App", "File.Startup", getOptions().startupMode.name()));
        return getOptions().startupMode;
    }

    public int getAutoScrollTime() {
        getTextSettings().autoScrollTime = getNavigator().getInt("TextView", "AutoScroll.Time", getTextSettings().autoScrollTime);
        return getTextSettings().autoScrollTime;
    }

    public int getMarginRight() {
        getTextSettings().marginRight = getNavigator().getInt("TextView", "Margin.Right", getTextSettings().marginRight);
        return getTextSettings().marginRight;
    }

    public ArrangePreset getArrangePreset() {
        return ArrangePreset.fromName(getNavigator().getString("App", "Change.Arrange.Galmuri.preset", ArrangePreset.DEFAULT.name()));
    }

    public TextSize loadBookmarkState() {
        return readTabState(".Bookmark");
    }

    public boolean isBtPlayDisabled() {
        getOptions().btPlayDisabled = getNavigator().getBoolean("App", "BT.button.play.disable", getOptions().btPlayDisabled);
        return getOptions().btPlayDisabled;
    }

    public boolean isGamma(PageType pageType) {
        getStyleFor(pageType).gamma = getEffectEnabled(PageType.TEXT, "Gamma", getStyleFor(pageType).gamma, false);
        return getStyleFor(pageType).gamma;
    }

    /** Always saves the history; only reports success when the config and history are in a usable state. */
    public boolean saveHistorySafely(Context context) {
        try {
            // Every branch calls saveHistory. Success is reported only when the config has at most
            // 5 pending changes, the history list is loaded, and saveHistory itself returns true.
            if (getNavigator().getChangeCount() > 5) {
                saveHistory(context);
                return false;
            }
            if (!getHistoryList().isLoaded()) {
                saveHistory(context);
                return false;
            }
            return saveHistory(context);
        } catch (Exception e) {
            // saveHistory runs again here, outside any try, so an exception it throws on this
            // second call reaches the caller.
            saveHistory(context);
            return false;
        }
    }

    /** Reads "key#->#value" lines into a replacement dictionary. */
    public DictionaryData loadReplaceDictionary(Context context, String path) {
        DictionaryData data = new DictionaryData();
        try {
            data.clear();
            List lines = FileUtils.readLines(context, path, true);
            if (lines != null && !lines.isEmpty()) {
                AttributeMap map = new AttributeMap();
                for (String line : (List<String>) lines) {
                    // Lines without the separator, or with an empty key (separator at index 0),
                    // are skipped. The 4 added to the position is the separator's length.
                    int pos = line.indexOf("#->#");
                    if (pos <= 0) {
                        continue;
                    }
                    String key = TextUtils2.substringSafe(line, 0, pos);
                    pos += 4;
                    // For example, "abc#-># xyz " maps "abc" to "00xyz": the value is trimmed and
                    // then prefixed with "00".
                    map.put(key, "00" + TextUtils2.substringFrom(line, pos).trim());
                }
                data.addMap(map);
            }
        } catch (Exception e) {
        }
        return data;
    }

    public boolean postToImageDelayed(int code, long timeout, String... param) {
        return AppUtils.sendFileMessageDelayed(getImageHandler(), code, timeout, param);
    }

    public void setAutoBackup(boolean backup) {
        getNavigator().setBoolean("App", "Config.Backup.Auto", backup);
    }

    public void setFilterFolder(boolean filter) {
        getNavigator().setBoolean("App", "View.File.Filter.Folder", filter);
    }

    public void setPageMoveMarginType(ImageOptions.MoveMarginType type) {
        getImageSettings().pageMoveMarginType = type;
        // This setting is stored as the enum's integer value, not its name like the other enum
        // settings, so any reader must convert from an int.
        getNavigator().setInt("ImageView", "Page.Move.Margin.Type", getImageSettings().pageMoveMarginType.getValue());
    }

    public void saveHistoryList() {
        Lock lock = getHistoryList().lock();
        saveHistoryItems(getHistoryList().getItems(), historySize);
        // The unlock happens only when a lock was actually returned.
        if (lock != null) {
            getHistoryList().unlock(lock);
        }
    }

    public void setAutoScrollRepeat(int repeat) {
        // A negative repeat becomes 1, not 0, while 0 itself is kept. Values above 99 become 99,
        // so -5 becomes 1 and 150 becomes 99.
        if (repeat < 0) repeat = 1;
        if (repeat > 99) repeat = 99;
        if (getTextSettings().autoScrollRepeat == repeat) return;
        getTextSettings().autoScrollRepeat = repeat;
        getNavigator().setInt("TextView", "AutoScroll.Repeat", getTextSettings().autoScrollRepeat);
    }

    public void setMarginRight(int margin) {
        if (margin < 0) margin = 0;
        int value = margin > 500 ? 500 : margin;
        getTextSettings().marginRight = value;
        getNavigator().setInt("TextView", "Margin.Right", getTextSettings().marginRight);
    }

    public void setArrangeGalmuri(boolean enable) {
        getNavigator().setBoolean("App", "Change.Arrange.Galmuri", enable);
    }

    public void saveFavoritesState(TextSize s) {
        writeTabState(".Favorites", s);
    }
}
