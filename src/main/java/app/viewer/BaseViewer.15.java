package app.viewer;

import app.reader.settings.AuthMode;
import app.reader.settings.BookFile;
import app.reader.settings.HistoryRetention;
import app.reader.settings.HomeListType;
import app.reader.settings.MenuTab;
import app.reader.settings.PageType;
import app.reader.settings.RenderSpeed;
import app.reader.settings.SaveMode;
import app.reader.settings.ExitAction;
import app.reader.settings.MessageCode;
import app.viewer.option.HanjaMode;
import app.viewer.option.TtsMode;
import app.viewer.option.ViewLayout;
import app.viewer.option.Visibility;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.SortOrder;
import app.config.AppUtils;
import app.config.ConfigStore;
import app.config.ContextUtils;
import app.config.StorageHelper;
import app.text.AttributeMap;
import tts.text.DictionaryData;
import opds.DictionaryItem;
import app.cache.FileCache;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.ListLayoutType;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import java.util.List;

/**
 * Settings accessors that read and write through getNavigator(). Most getters refresh a field on
 * an options object from the store, using the field's current value as the default. The field
 * therefore holds the last value read or written.
 */
abstract class BaseViewer implements ItemDecoration {
    public final String title;
    private final ViewerOptions appSettings;
    private final LayoutOptions imageSettings;
    private final ConfigStore config;
    private final List bookItems;
    private final List dictionaries;
    public long timestamp;
    public MenuTab menuTab;
    protected int pageWidth;
    protected int delayMs;
    private final List bindings;
    private FileCache currentFile;
    private long elapsed;
    public long cacheLimit;
    private boolean flagged;
    private boolean active;

    public void setFileConvertSaveHd(boolean enabled) {
        getNavigator().putBoolean("ImageView", "FileConvert.SaveHD", enabled);
    }

    public void setZoomDoubleTap(boolean enabled) {
        getNavigator().putBoolean("ImageView", "Zoom.DoubleTap", enabled);
    }

    public void setSyncAutoSaveMode(ExitAction action) {
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.retryMode = action;
        getNavigator().putString("App", "Sync.AutoSave.After", syncSettings.retryMode.name());
    }

    public void setTextZoomHorz(boolean enabled) {
        getTextSettings().doubleTapZoom = enabled;
        getNavigator().putBoolean("TextView", "Zoom.Horz", getTextSettings().doubleTapZoom);
    }

    public void setTtsSpecIgnore(HanjaMode mode) {
        getTextSettings().sortOrder = mode;
        getNavigator().putString("TextView", "TTS.spec.ignore", getTextSettings().sortOrder.name());
    }

    /**
     * The text is trimmed before storing. A null text throws.
     */
    public void setTextLightColorText(String text) {
        getNavigator().putString("App", "App.Theme.TextView.Light.Color.Text", text.trim());
    }

    public void setPlayButtonDisable(boolean disabled) {
        getOptions().pendingSave = disabled;
        getNavigator().putBoolean("App", "BT.button.play.disable", getOptions().pendingSave);
    }

    public void setInvert(PageType type, boolean enabled) {
        setEffect(type, "Invert", enabled);
        getStyleFor(type).invert = enabled;
    }

    public boolean isTtsReady(Context context) {
        return getDictionaryStore().isReady(context);
    }

    /**
     * Emptying bookItems makes the next ensureMenuCached call import favorites again.
     */
    public void clearCache() {
        bookItems.clear();
        StorageHelper.getInstance().clear();
    }

    /**
     * Loads the option file on every call, and the result is not kept.
     */
    public boolean hasSearchOption(Context context, String name) {
        AttributeMap attributes = new AttributeMap();
        attributes.load(context, MyApp.instance.getOptionFileName());
        return attributes.getBoolean(optionKey(name));
    }

    /**
     * Any other tab, including null, gets the default view type.
     */
    public ListLayoutType getRecyclerViewForTab(MenuTab tab) {
        if (tab == MenuTab.MENU_TAB_FAVOR) {
            return getFavoritesViewType();
        } else if (tab == MenuTab.MENU_TAB_HISTORY) {
            return getHistoryViewType();
        } else if (tab == MenuTab.MENU_TAB_BOOKMARK) {
            return getBookmarkViewType();
        } else {
            return getDefaultViewType();
        }
    }

    public boolean isGestureListEnabled() {
        getOptions().vibrateOnTurn = getNavigator().getBoolean("App", "Gesture.List", getOptions().vibrateOnTurn);
        return getOptions().vibrateOnTurn;
    }

    public int getScreenOrientation2() {
        getImageSettings().scrollOffset = getNavigator().getInt("ImageView", "Screen.Orientation", getImageSettings().scrollOffset);
        return getImageSettings().scrollOffset;
    }

    public boolean isWifiDownload() {
        getOptions().showToolbar = getNavigator().getBoolean("App", "Network.Down.Wifi", getOptions().showToolbar);
        return getOptions().showToolbar;
    }

    public String getSyncPath() {
        return getEasyviewFile(".sync");
    }

    public boolean isZoomVert() {
        getTextSettings().showProgress = getNavigator().getBoolean("TextView", "Zoom.Vert", getTextSettings().showProgress);
        return getTextSettings().showProgress;
    }

    public HanjaMode getTtsSpecIgnore() {
        getTextSettings().sortOrder = HanjaMode.parse(getNavigator().getString("TextView", "TTS.spec.ignore", getTextSettings().sortOrder.name()));
        return getTextSettings().sortOrder;
    }

    public boolean isFileIconBw() {
        return getNavigator().getBoolean("App", "File.Icon.BW", false);
    }

    public boolean isTitleOverlay() {
        getOptions().useTts = getNavigator().getBoolean("App", "View.Title.Overlay", getOptions().useTts);
        return getOptions().useTts;
    }

    public RenderSpeed getLongPagingSpeed() {
        return RenderSpeed.parse(getNavigator().getString("App", "Touch.Long.Paging.Speed", RenderSpeed.NORMAL.name()));
    }

    /**
     * Matches case-insensitively after removing a trailing slash. Any exception, such as from a
     * null list or an element that is not a DictionaryItem, gives -1.
     */
    public int indexOfItemByName(List list, String name) {
        try {
            String trimmed = AppUtils.trimTrailingSlash(name);
            for (int i = 0; i < list.size(); i++) {
                if (((DictionaryItem) list.get(i)).getName().equalsIgnoreCase(trimmed)) {
                    return i;
                }
            }
            return -1;
        } catch (Exception exception) {
            return -1;
        }
    }

    public DictionaryData getRubyDictionary(Context context) {
        return loadEasyviewDefault(context, ".ruby_dic_name");
    }

    /**
     * Stores the file path, position and save time in the "ezview.temp.tts" preferences for
     * loadTtsPosition. A null context returns false without calling hasTtsTemp. The other failure
     * paths call hasTtsTemp first.
     */
    public boolean saveTtsPosition(Context context, TEzViewText textView, int position) {
        if (context == null) {
            return false;
        }
        try {
            if (position < 0 || textView == null) {
                hasTtsTemp(context);
                return false;
            }
            String fileName = textView.getFileName();
            // A view with no file name borrows the dictionary name, so the record below can be
            // parsed.
            if (fileName == null || fileName.isEmpty()) {
                String dictionaryName = getDictionaryName(context);
                if (dictionaryName != null && !dictionaryName.isEmpty()) {
                    textView.setFileName(dictionaryName);
                }
            }
            if (!openText(textView, position)) {
                hasTtsTemp(context);
                return false;
            }
            FileRecord record = FileRecord.parse(textView.getFileName());
            if (record == null) {
                hasTtsTemp(context);
                return false;
            }
            // The path is taken before the view's file name may change below. It is lowercased so
            // the case-insensitive compare in loadTtsPosition matches.
            String path = record.getPathString().toLowerCase();
            if (position >= 0) {
                // Failures in this block are ignored, so the position is still written.
                try {
                    if (position > textView.getLastPosition(-1) && openText(textView, position)) {
                        saveEntryFlag(context, record.toString(), true);
                        textView.setFileName(record.toString());
                        textView.setFileNameOld(textView.getFileName());
                    }
                } catch (Exception exception) {
                }
            }
            // Mode 0 is Context.MODE_PRIVATE. apply() writes to disk asynchronously but updates
            // the in-memory values at once, so an immediate read sees them.
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.temp.tts", 0);
            if (sharedPreferences == null) {
                return false;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor == null) {
                return false;
            }
            editor.putString("file", path);
            editor.putInt("pos", position);
            editor.putLong("date", System.currentTimeMillis());
            editor.apply();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public void setBookmarkSortViewer(SortOrder order) {
        getNavigator().putString("App", "App.Bookmark.Sort.Viewer", order.name());
    }

    public void setFileSortFirst(boolean enabled) {
        getNavigator().putBoolean("App", "File.Sort.First", enabled);
    }

    public void setFileConvertSaveZip(boolean enabled) {
        getNavigator().putBoolean("ImageView", "FileConvert.SaveZip", enabled);
    }

    public void setZoomKeep(boolean keep) {
        getImageSettings().hasShadow = keep;
        getNavigator().putBoolean("ImageView", "Zoom.Keep", getImageSettings().hasShadow);
    }

    /**
     * Writes only when isUnavailable() returns true. setSyncFolder, setSyncHost and isSyncUse use
     * the same gate.
     */
    public void setSyncDate(long date) {
        if (!isUnavailable()) {
            return;
        }
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.lastRun = date;
        getNavigator().putLong("App", "Sync.Date", syncSettings.lastRun);
    }

    public void setZoomVert(boolean enabled) {
        getTextSettings().showProgress = enabled;
        getNavigator().putBoolean("TextView", "Zoom.Vert", getTextSettings().showProgress);
    }

    /**
     * Clamps to 50..500, so 20 becomes 50 and 900 becomes 500. The skip compares against the
     * cached field, not the store, so the field must already reflect the stored value.
     */
    public void setTtsSpeed(int speed) {
        if (speed < 50) {
            speed = 50;
        }
        if (speed > 500) {
            speed = 500;
        }
        if (getTextSettings().thumbnailWidth == speed) {
            return;
        }
        getTextSettings().thumbnailWidth = speed;
        getNavigator().putInt("TextView", "TTS.Speed", getTextSettings().thumbnailWidth);
    }

    public void setFileIconBw(boolean enabled) {
        getNavigator().putBoolean("App", "File.Icon.BW", enabled);
    }

    public void setResumeButtonDisable(boolean disabled) {
        getOptions().allowSearch = disabled;
        getNavigator().putBoolean("App", "BT.button.resume.disable", getOptions().allowSearch);
    }

    public void setSepia(PageType type, boolean enabled) {
        setEffect(type, "Sepia", enabled);
        getStyleFor(type).sepia = enabled;
    }

    public boolean isTtsAvailable(Context context) {
        return getSpeechManager().isAvailable(context);
    }

    /**
     * Returns the saved position only when the stored path matches path, ignoring case, and the
     * entry is no older than maxAgeMs. Otherwise it returns -1. A maxAgeMs of zero or less skips
     * the age check.
     */
    public int loadTtsPosition(Context context, String prefsName, String path, long maxAgeMs) {
        if (context == null) {
            return -1;
        }
        try {
            FileRecord record = FileRecord.parse(path);
            if (record == null) {
                hasTtsTemp(context);
                return -1;
            }
            String recordPath = record.getPathString().toLowerCase();
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, 0);
            if (sharedPreferences == null) {
                return -1;
            }
            // Running the stored string through the same record means both sides of the comparison
            // come from getPathString().
            record.reload(sharedPreferences.getString("file", ""));
            String savedPath = record.getPathString().toLowerCase();
            if (savedPath == null || savedPath.isEmpty() || !savedPath.equalsIgnoreCase(recordPath) || FileRecord.parse(savedPath) == null) {
                hasTtsTemp(context);
                return -1;
            }
            if (maxAgeMs > 0L) {
                // A missing date reads as 0, so with any positive maxAgeMs the entry counts as
                // expired. For example, a maxAgeMs of 60000 and a save made 90000 ms ago also give
                // -1.
                long savedDate = sharedPreferences.getLong("date", 0L);
                if (System.currentTimeMillis() - savedDate > maxAgeMs) {
                    hasTtsTemp(context);
                    return -1;
                }
            }
            return sharedPreferences.getInt("pos", -1);
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Drops the binding for type. releaseHandlers runs first, then the entry's looper is quit and
     * the entry is removed. Each step has its own catch, so removal still happens when quitting
     * fails. Looper.quit discards messages still queued.
     */
    public void ensureHandler(PageType type) {
        releaseHandlers();
        int index = indexOfTarget(type);
        if (index < 0) {
            return;
        }
        try {
            HandlerEntry entry = (HandlerEntry) bindings.get(index);
            try {
                entry.handler.getLooper().quit();
            } catch (Exception exception) {
            }
            entry.handler = null;
        } catch (Exception exception) {
        }
        try {
            bindings.remove(index);
        } catch (Exception exception) {
        }
    }

    /**
     * Null and blank keys map to two different sentinels, so they never share an entry. Other keys
     * are only trimmed, so "  a " becomes "a".
     */
    public String normalizeKey(String key) {
        String trimmed = (key == null ? "_$_@all@_$_" : key).trim();
        return trimmed.isEmpty() ? "_$_@def@_$_" : trimmed;
    }

    public ListLayoutType getBookmarkViewType() {
        return ListLayoutType.VERT;
    }

    public boolean isGestureAppClose() {
        return getNavigator().getBoolean("App", "Gesture.List.AppClose", false);
    }

    public boolean isShuffle() {
        return getNavigator().getBoolean("ImageView", "View.Shuffle", false);
    }

    public boolean isWifiList() {
        getOptions().autoRotate = getNavigator().getBoolean("App", "Network.List.Wifi", getOptions().autoRotate);
        return getOptions().autoRotate;
    }

    public SaveMode getSyncType() {
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.cacheMode = SaveMode.parse(getNavigator().getString("App", "Sync.Type", syncSettings.cacheMode.name()));
        return syncSettings.cacheMode;
    }

    public Visibility getEpubImageShow() {
        getTextSettings().pageNumberVisibility = Visibility.parse(getNavigator().getString("TextView", "View.Epub.Image.Show", getTextSettings().pageNumberVisibility.name()));
        return getTextSettings().pageNumberVisibility;
    }

    public int getTtsSpeed() {
        getTextSettings().thumbnailWidth = getNavigator().getInt("TextView", "TTS.Speed", getTextSettings().thumbnailWidth);
        return getTextSettings().thumbnailWidth;
    }

    public long getCacheThumbDuration() {
        return getCacheDuration(getCacheThumbTime());
    }

    public boolean isTitleShow() {
        return getNavigator().getBoolean("App", "View.Title.Show", true);
    }

    /**
     * With checkBusy true and isBusy() false, this returns false without reading the store,
     * whatever the default. The key is "View.Effect." plus effect, under the section from
     * getViewName. For example, "Blur.More" gives "View.Effect.Blur.More".
     */
    public boolean getEffectEnabled(PageType type, String effect, boolean enabled, boolean checkBusy) {
        if (checkBusy) {
            if (!isBusy()) {
                return false;
            }
        }
        String viewName = getViewName(type);
        String key = "View.Effect." + effect;
        return getNavigator().getBoolean(viewName, key, enabled);
    }

    /**
     * Requires an exact, case-sensitive tag match. A null or empty name gives -1 without scanning.
     */
    public int indexOfItemByTag(List list, String name) {
        try {
            if (name == null || name.isEmpty()) {
                return -1;
            }
            for (int i = 0; i < list.size(); i++) {
                if (((DictionaryItem) list.get(i)).getTag().equals(name)) {
                    return i;
                }
            }
            return -1;
        } catch (Exception exception) {
            return -1;
        }
    }

    public DictionaryData loadDictionary(Context context, BookFile bookFile, String id) {
        return loadGalmuri(context, bookFile, loadNew(context, id));
    }

    /**
     * Uses the same keys as saveTtsPosition but in the separate "ezview.temp.tts.old_pos" file, so
     * loadTtsPosition can read it back when given that name. A negative position, an empty path or
     * an unparseable path calls clearTtsOldPosition and returns false.
     */
    public boolean saveTtsOldPosition(Context context, String path, int position) {
        if (context == null) {
            return false;
        }
        try {
            if (position < 0 || path == null || path.isEmpty()) {
                clearTtsOldPosition(context);
                return false;
            }
            FileRecord record = FileRecord.parse(path);
            if (record == null) {
                clearTtsOldPosition(context);
                return false;
            }
            String recordPath = record.getPathString().toLowerCase();
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.temp.tts.old_pos", 0);
            if (sharedPreferences == null) {
                return false;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor == null) {
                return false;
            }
            editor.putString("file", recordPath);
            editor.putInt("pos", position);
            editor.putLong("date", System.currentTimeMillis());
            editor.apply();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public void setCacheTime(HistoryRetention retention) {
        getOptions().scrollMode = retention;
        getNavigator().putString("App", "App.Cache.Time", getOptions().scrollMode.name());
    }

    public void setFileSortReverse(boolean enabled) {
        getNavigator().putBoolean("App", "File.Sort.Reverse", enabled);
    }

    public void setImageViewStretch(boolean enabled) {
        getNavigator().putBoolean("ImageView", "View.Stretch", enabled);
    }

    /**
     * mode is stored as given. lastOpenedTime follows it: 1 gives 0, 2 gives 5, 3 gives 10, 4
     * gives 20, 5 gives 30 and 6 gives 60. A mode of 0 or any other value leaves it at 0.
     */
    public void setKeepScreen(Context context, int mode) {
        getOptions().pageOffset = mode;
        getOptions().lastOpenedTime = 0L;
        if (getOptions().pageOffset != 0) {
            switch (getOptions().pageOffset) {
                case 1:
                    getOptions().lastOpenedTime = 0L;
                    break;
                case 2:
                    getOptions().lastOpenedTime = 5L;
                    break;
                case 3:
                    getOptions().lastOpenedTime = 10L;
                    break;
                case 4:
                    getOptions().lastOpenedTime = 20L;
                    break;
                case 5:
                    getOptions().lastOpenedTime = 30L;
                    break;
                case 6:
                    getOptions().lastOpenedTime = 60L;
                    break;
                default:
                    break;
            }
        }
        getNavigator().putInt("App", "KeepScreen", getOptions().pageOffset);
    }

    public void setSyncFolder(String folder) {
        if (!isUnavailable()) {
            return;
        }
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.server = folder;
        getNavigator().putString("App", "Sync.Folder", syncSettings.server);
    }

    public void setEpubImageShow(Visibility visibility) {
        getTextSettings().pageNumberVisibility = visibility;
        getNavigator().putString("TextView", "View.Epub.Image.Show", getTextSettings().pageNumberVisibility.name());
    }

    public void setTtsStopTel(boolean enabled) {
        getTextSettings().wrapText = enabled;
        getNavigator().putBoolean("TextView", "TTS.stop.tel", getTextSettings().wrapText);
    }

    public void setCacheThumbTime(HistoryRetention retention) {
        getOptions().cacheKeep = retention;
        getNavigator().putString("App", "App.Cache.Thumb.Time", getOptions().cacheKeep.name());
    }

    public void setRemoteControlType(AuthMode mode) {
        getNavigator().putString("App", "BT.RemoteControl.Type", mode.name());
    }

    public void setSharp(PageType type, boolean value) {
        setEffect(PageType.TEXT, "Sharp", value);
        getStyleFor(type).sharp = value;
    }

    public void loadCurrent(Context context) {
        importSettings(context, getConfigPath(), false);
    }

    /**
     * started is threaded through repeated calls, so PendingMessageHolder.initLibrary runs at most
     * once per chain. reloadCache runs only while the cache manager is empty. An exception returns
     * false even if started was true.
     */
    public boolean ensureSyncReady(Context context, boolean started) {
        try {
            if (!getCacheManager().isEmpty()) {
                return started;
            } else {
                if (!started) {
                    started = true;
                    PendingMessageHolder.initLibrary(context);
                }
                reloadCache(context);
                return started;
            }
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * For example, "book" gives "book.@option#noimage". hasSearchOption and saveOptionNoImage both
     * go through this, so they read and write the same key.
     */
    public String optionKey(String name) {
        return normalizeKey(name) + ".@option#noimage";
    }

    public ListLayoutType getFavoritesViewType() {
        return getViewType(".Favorites");
    }

    public TtsMode getGestureTts() {
        return TtsMode.fromName(getNavigator().getString("App", "Gesture.TTS", TtsMode.NONE.name()));
    }

    public ViewLayout getSplitType2() {
        getImageSettings().textAlign = ViewLayout.parse(getNavigator().getString("ImageView", "Split.Type", getImageSettings().textAlign.name()));
        return getImageSettings().textAlign;
    }

    public List getItemList() {
        return dictionaries;
    }

    /**
     * When isUnavailable() is false, the in-memory flag is forced to false but the stored value is
     * left untouched.
     */
    public boolean isSyncUse() {
        if (!isUnavailable()) {
            SyncManager.settings.enabled = false;
            return false;
        }
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.enabled = getNavigator().getBoolean("App", "Sync.Use", syncSettings.enabled);
        return syncSettings.enabled;
    }

    public boolean isViewStretch() {
        return getNavigator().getBoolean("TextView", "View.Stretch", false);
    }

    public boolean isTtsStopTel() {
        getTextSettings().wrapText = getNavigator().getBoolean("TextView", "TTS.stop.tel", getTextSettings().wrapText);
        return getTextSettings().wrapText;
    }

    public HistoryRetention getCacheThumbTime() {
        getOptions().cacheKeep = HistoryRetention.parse(getNavigator().getString("App", "App.Cache.Thumb.Time", getOptions().cacheKeep.name()));
        return getOptions().cacheKeep;
    }

    public boolean isTitle24() {
        return getNavigator().getBoolean("App", "View.Title.Time24", false);
    }

    public boolean isBlur(PageType type) {
        getStyleFor(type).blur = getEffectEnabled(PageType.TEXT, "Blur", getStyleFor(type).blur, true);
        return getStyleFor(type).blur;
    }

    /**
     * Entries are "key=value" strings, and the "=" keeps "ab" from matching "abc=1". A null or
     * empty list gives -1. Nothing is caught here, so an element that is not a String throws.
     */
    public int indexOfItemByPrefix(List list, String prefix) {
        if (list != null) {
            if (!list.isEmpty()) {
                prefix = prefix + "=";
                for (int i = 0; i < list.size(); i++) {
                    if (((String) list.get(i)).startsWith(prefix)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public DictionaryData loadDictionaryPlain(Context context, BookFile bookFile) {
        return loadGalmuri(context, bookFile, null);
    }

    public void saveTextReplace(Context context, BookFile bookFile, DictionaryData data) {
        dispatchPrefixed(context, ".text_replace", bookFile, data);
    }

    public void setFavoritesOpenType(HomeListType type) {
        getNavigator().putString("App", "App.Favorites.Cate.Open.Type", type.name());
    }

    public void setFileSortType(SortOrder order) {
        getOptions().sortBy = order;
        getNavigator().putString("App", "File.Sort.Type", getOptions().sortBy.name());
    }

    public void setMarginBottom2(int margin) {
        getNavigator().putInt("ImageView", "Margin.Bottom", margin);
    }

    /**
     * The battery-optimization request is sent at most once every 5000 ms. An elapsed value of 0
     * means it was never sent. Any exception skips the remaining steps, including startDisplay.
     */
    public void resumeDisplay(Activity activity, View rootView, PowerManager.WakeLock wakeLock) {
        try {
            applyStatusBar(activity, true);
            setBusy(true);
            if (elapsed == 0L || System.currentTimeMillis() - elapsed > 5000L) {
                elapsed = System.currentTimeMillis();
                AppUtils.requestIgnoreBatteryOptimization(activity, true);
            }
            startDisplay(activity, rootView, wakeLock);
        } catch (Exception exception) {
        }
    }

    public void setSyncHost(String host) {
        if (!isUnavailable()) {
            return;
        }
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.account = host;
        getNavigator().putString("App", "Sync.Host", syncSettings.account);
    }

    public void setTextViewStretch(boolean enabled) {
        getNavigator().putBoolean("TextView", "View.Stretch", enabled);
    }

    /**
     * A null or empty color stores the same default that the getter returns.
     */
    public void setTtsTextColor(String color) {
        String value = color == null || color.isEmpty() ? "#F9A825" : color;
        getNavigator().putString("TextView", "TTS.color.text", value);
    }

    public void setFileIconDark(boolean dark) {
        getOptions().keepScreenOn = dark;
        getNavigator().putBoolean("App", "File.Icon.Dark", getOptions().keepScreenOn);
    }

    public void setPlayButtonToggle(boolean toggle) {
        getOptions().allowShare = toggle;
        getNavigator().putBoolean("App", "BT.button.play.toggle", getOptions().allowShare);
    }

    public void setGray(PageType type, boolean gray) {
        setEffectWithLevel(type, "Gray", "Low", gray);
        getStyleFor(type).gray = gray;
    }

    public void refreshPreferences(Context context) {
        saveSource(context);
    }

    /**
     * Favorites are imported only while bookItems is empty. An exception returns false even if
     * started was true.
     */
    public boolean ensureMenuCached(Context context, boolean started) {
        try {
            if (bookItems.isEmpty()) {
                if (!started) {
                    started = true;
                    PendingMessageHolder.initLibrary(context);
                }
                importFavorites(context);
            }
            return started;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns the shared store after an optional reload. Any failure while reloading is swallowed,
     * so callers always get the same instance, which may still be nearly empty.
     */
    public ConfigStore getNavigator() {
        try {
            // Reload a nearly empty store, at most once every two minutes.
            if (config.getCount() <= 5) {
                if (config.lastUpdated == 0L || System.currentTimeMillis() - config.lastUpdated > 120000L) {
                    // The timestamp is set before loading, so a load that throws is not retried
                    // until 120000 ms (two minutes) have passed.
                    config.lastUpdated = System.currentTimeMillis();
                    config.load(ContextUtils.getCurrentActivity());
                }
            }
        } catch (Exception exception) {
        }
        return config;
    }

    public ListLayoutType getHistoryViewType() {
        return ListLayoutType.VERT;
    }

    /**
     * Returns null when no binding exists for type or when the lookup throws.
     */
    public Handler getHandler(PageType type) {
        releaseHandlers();
        int index = indexOfTarget(type);
        if (index < 0) {
            return null;
        }
        try {
            return ((HandlerEntry) bindings.get(index)).handler;
        } catch (Exception exception) {
            return null;
        }
    }

    public boolean isSplitScroll() {
        return getNavigator().getBoolean("ImageView", "Split.Scroll", false);
    }

    /**
     * Returns null for a null name, a name that is empty after trimming the slash, no match, or
     * any exception.
     */
    public DictionaryItem findDictionaryItem(Context context, String name) {
        if (name == null) {
            return null;
        }
        try {
            String trimmed = AppUtils.trimTrailingSlash(name);
            if (trimmed.isEmpty()) {
                return null;
            }
            int position = indexOfItemByName(dictionaries, trimmed);
            if (position >= 0) {
                return (DictionaryItem) dictionaries.get(position);
            }
            return null;
        } catch (Exception exception) {
            return null;
        }
    }

    public boolean isSyncWifi() {
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.locked = getNavigator().getBoolean("App", "Sync.Wifi", syncSettings.locked);
        return syncSettings.locked;
    }

    /**
     * Values outside 0..8 are clamped on read, so a stored 12 reads as 8. The store keeps 12 until
     * setIndentSize writes again.
     */
    public int getIndentSize() {
        getTextSettings().columnCount = getNavigator().getInt("TextView", "Indent.size", getTextSettings().columnCount);
        if (getTextSettings().columnCount < 0) {
            getTextSettings().columnCount = 0;
        }
        if (getTextSettings().columnCount > 8) {
            getTextSettings().columnCount = 8;
        }
        return getTextSettings().columnCount;
    }

    public String getTtsTextColor() {
        return getNavigator().getString("TextView", "TTS.color.text", "#F9A825");
    }

    public boolean isFileIconDark() {
        getOptions().keepScreenOn = getNavigator().getBoolean("App", "File.Icon.Dark", getOptions().keepScreenOn);
        return getOptions().keepScreenOn;
    }

    public boolean isTitleTimeUsed() {
        getOptions().useVolumeScroll = getNavigator().getBoolean("App", "View.Title.TimeUsed", getOptions().useVolumeScroll);
        return getOptions().useVolumeScroll;
    }

    public boolean isBlurMore(PageType type) {
        getStyleFor(type).blurMore = getEffectEnabled(PageType.TEXT, "Blur.More", getStyleFor(type).blurMore, true);
        return getStyleFor(type).blurMore;
    }

    /**
     * Creates the cache once. Later calls keep the existing instance.
     */
    public void initTts(Context context) {
        if (currentFile == null) {
            currentFile = new FileCache(context);
        }
    }

    /**
     * A load that throws yields a new, empty map.
     */
    public AttributeMap getFtpOpdsSearch(Context context) {
        try {
            return FileUtils.loadProperties(context, "easyview.ftp_opds_search");
        } catch (Exception exception) {
        }
        return new AttributeMap();
    }

    /**
     * Tries the text, image and main handlers in that order. Returns false only when all three are
     * null.
     */
    public boolean postMessage(MessageCode code, long delay, String... args) {
        Handler handler = getTextHandler();
        if (handler == null) {
            handler = getImageHandler();
        }
        if (handler == null) {
            handler = getMainHandler();
        }
        if (handler == null) {
            return false;
        }
        return AppUtils.sendFileMessageDelayed(handler, code.getCode(), delay, args);
    }

    /**
     * Loads the option file, sets one key and saves it under the same file name that
     * hasSearchOption reads.
     */
    public void saveOptionNoImage(Context context, String key, boolean enabled) {
        AttributeMap attributes = new AttributeMap();
        String value = MyApp.instance.getOptionFileName();
        attributes.load(context, value);
        attributes.putBoolean(optionKey(key), enabled);
        attributes.save(context, value);
    }

    public void setFileFilterExclude(boolean enabled) {
        getNavigator().putBoolean("App", "View.File.Filter.Exclude", enabled);
    }

    /**
     * Negative margins are stored as 0. There is no upper bound.
     */
    public void setMarginWidth(int margin) {
        int value = margin;
        if (value < 0) {
            value = 0;
        }
        getNavigator().putInt("ImageView", "Margin.Width", value);
    }

    public void applyWindowSettings(Activity activity, View rootView, boolean keepScreenOn) {
        AppUtils.setKeepScreenOn(activity, rootView, keepScreenOn, isKeepScreenOnLocked());
        applyStatusBar(activity, keepScreenOn);
    }

    public void setSyncMsgHide(boolean hide) {
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.verbose = hide;
        getNavigator().putBoolean("App", "Sync.Msg.Hide", syncSettings.verbose);
    }

    /**
     * Uses the same 0..8 range that getIndentSize enforces on read.
     */
    public void setIndentSize(int indent) {
        int value = indent;
        if (value < 0) {
            value = 0;
        }
        if (value > 8) {
            value = 8;
        }
        getTextSettings().columnCount = value;
        getNavigator().putInt("TextView", "Indent.size", getTextSettings().columnCount);
    }

    /**
     * Unlike the speed, the size is not clamped. An unchanged value skips the write.
     */
    public void setTtsTextSize(int size) {
        if (getTextSettings().thumbnailHeight == size) {
            return;
        }
        getTextSettings().thumbnailHeight = size;
        getNavigator().putInt("TextView", "TTS.Text.Size", getTextSettings().thumbnailHeight);
    }

    public void setFileIconFileExt(boolean enabled) {
        getNavigator().putBoolean("App", "File.Icon.FileExt", enabled);
    }

    public void setBtUse(boolean use) {
        getOptions().saveMode = use;
        getNavigator().putBoolean("App", "BT.use", getOptions().saveMode);
    }

    public void setColor(PageType type, boolean value) {
        setEffectWithLevel(type, "Color", "Low", value);
        getStyleFor(type).color = value;
    }

    protected enum ShowMode {
        SHOW,
        HIDE;

        public boolean isHidden() {
            return this == HIDE;
        }
    }

    /**
     * Pairs a PageType with its Handler. ensureHandler quits the handler's looper before dropping
     * the entry.
     */
    public static class HandlerEntry {
        public PageType callback;
        public Handler handler;

        public HandlerEntry(PageType callbackRef, Handler handlerRef) {
            callback = callbackRef;
            handler = handlerRef;
        }
    }
}
