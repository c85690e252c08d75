package app.viewer;

import com.alvario.easyview.ezview.EzViewOptions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.browser.FavoriteFilter;
import app.browser.FileBrowserBase;
import app.cachesize.CacheSizer;
import app.cachesize.SizeCacheFlag;
import app.cachesize.StorageType;
import app.cachesize.ThumbCache;
import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ConfigStore;
import app.config.ConnectionProfile;
import app.config.ContextUtils;
import app.config.LockHelper;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.TouchEdges;
import app.db.SqliteCache;
import app.files.CachePolicy;
import app.files.FileCache;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.ItemType;
import app.files.SortOrder;
import app.files.StorageEntry;
import app.files.TitleMode;
import app.ftp.RemoteFileCache;
import app.html.HtmlParser;
import app.html.TextAlign;
import app.image.AutoCrop;
import app.image.Clock;
import app.list.ListCache;
import app.reader.settings.AppEdition;
import app.reader.settings.AuthMode;
import app.reader.settings.BackKeyAction;
import app.reader.settings.BackgroundTheme;
import app.reader.settings.BookFile;
import app.reader.settings.CapitalMode;
import app.reader.settings.ConfirmMode;
import app.reader.settings.ConflictPolicy;
import app.reader.settings.CornerPosition;
import app.reader.settings.DetailLevel;
import app.reader.settings.DownScrollStep;
import app.reader.settings.EpubImageSize;
import app.reader.settings.ExitAction;
import app.reader.settings.FileAction;
import app.reader.settings.FinishAction;
import app.reader.settings.MarkerStyle;
import app.reader.settings.HistoryRetention;
import app.reader.settings.HistoryScope;
import app.reader.settings.HomeListType;
import app.reader.settings.IconSize;
import app.reader.settings.InfoDisplayMode;
import app.reader.settings.InputGesture;
import app.reader.settings.ListMode;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.NotchMode;
import app.reader.settings.PageDirection;
import app.reader.settings.PageTurnEffect;
import app.reader.settings.PageType;
import app.reader.settings.PagingSpeed;
import app.reader.settings.PriorityLevel;
import app.reader.settings.ProgressPercent;
import app.reader.settings.ReadFilter;
import app.reader.settings.ReadState;
import app.reader.settings.RefreshMode;
import app.reader.settings.RenderSpeed;
import app.reader.settings.ResetMode;
import app.reader.settings.ResumeMode;
import app.reader.settings.SaveMode;
import app.reader.settings.ScanScope;
import app.reader.settings.SelectMode;
import app.reader.settings.ShortcutAction;
import app.reader.settings.SleepTimer;
import app.reader.settings.SoundEffect;
import app.reader.settings.SpeedLevel;
import app.reader.settings.StartupView;
import app.reader.settings.TabCloseMode;
import app.reader.settings.TargetScope;
import app.reader.settings.TestBuildType;
import app.reader.settings.TextSize;
import app.reader.settings.TimerInterval;
import app.reader.settings.UploadMode;
import app.reader.settings.VerticalAlign;
import app.reader.settings.ViewMode;
import app.reader.settings.ViewerSetting;
import app.stats.PageStats;
import app.stats.ProgressStats;
import app.stats.ReadStats;
import app.stats.SessionStats;
import app.stats.TimeStats;
import app.text.AttributeMap;
import app.text.FileStore;
import app.text.KeyedList;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.text2.TextEncoding;
import app.theme.CacheSize;
import app.theme.ThemeStyle;
import app.viewer.option.ActionCommand;
import app.viewer.option.AlphaLevel;
import app.viewer.option.ArrangeMode;
import app.viewer.option.BackgroundLayout;
import app.viewer.option.ColorOption;
import app.viewer.option.ExitPageMode;
import app.viewer.option.FontFamily;
import app.viewer.option.HanjaMode;
import app.viewer.option.NameSource;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.PauseMark;
import app.viewer.option.ReadingDirection;
import app.viewer.option.ScrollMode;
import app.viewer.option.ScrollUnit;
import app.viewer.option.SearchMode;
import app.viewer.option.SelectionUnit;
import app.viewer.option.SplitMode;
import app.viewer.option.TapZone;
import app.viewer.option.TextParseMode;
import app.viewer.option.TouchAction2;
import app.viewer.option.TouchGesture;
import app.viewer.option.TtsMode;
import app.viewer.option.ViewLayout;
import app.viewer.option.Visibility;
import app.reader.settings.AutoCropLevel;
import app.build.AppMode;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.PageAnimation;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.ListSplit;
import download.ThreadUtil;
import speech.SpeechState;
import speech.TtsManager;
import effects.EffectMapper;
import image.AutoCropColor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import layout.LayoutMode;
import opds.DictionaryItem;
import app.reader.settings.ButtonAction;
import app.reader.settings.ButtonPosition;
import app.reader.settings.DownloadMode;
import app.reader.settings.NextFileMode;
import app.reader.settings.ReplacePreset;
import pen.gesture.PenGestureAction;
import app.reader.settings.ArrangePreset;
import app.reader.settings.FileNextMode;
import app.reader.settings.HistoryDbMode;
import app.reader.settings.IconScale;
import app.reader.settings.PageTransition;
import app.reader.settings.StartupMode;
import app.viewer.option.SpacingMode;
import textutil.TextUtils2;
import tts.text.DictionaryData;
import tts.text.Replacement;
import ui.filelist.ListBinder;
import viewer.PageViewer;
import app.reader.settings.PageMoveMode;

/**
 * The app's settings, state, handler registry and the points/licence logic; AppController is
 * its one concrete class.
 */
abstract class BaseViewer implements ViewerDefaults {


    /**
     * Pairs a page type with the Handler serving it, so releaseHandlers can quit the looper once
     * that page type is no longer being viewed.
     */
    public static class HandlerEntry {
        public PageType callback;
        public Handler handler;

        public HandlerEntry(PageType callbackView, Handler handler) {
            this.callback = callbackView;
            this.handler = handler;
        }
    }


    /**
     * HIDE sets the header, active2, autoSave and closed flags all to true. SHOW sets them all to
     * false.
     */
    protected enum ShowMode {
        SHOW, HIDE;

        public boolean isHidden() {
            return this == HIDE;
        }
    }


    // Set while the application controller is being created.
    public static boolean initializing;


    public final String temp = "com.alvario.easyview";

    public final String filePath = "LAST_FILE";

    public final String fileName = "LAST_SPLIT_PAGE";


    protected final RecentFiles recentFiles = new RecentFiles();

    protected final LockHelper lockHelper = new LockHelper();

    private final DictionaryStore dictionary = new DictionaryStore();

    private final BookmarkStore2 bookList = new BookmarkStore2();

    private final ViewerOptions appSettings = new ViewerOptions();

    private final ViewerSettings textSettings = new ViewerSettings();

    private final LayoutOptions imageSettings = new LayoutOptions();


    private final boolean autoSaveOld = false;

    private final ConfigStore config = new ConfigStore();

    private final List bookItems = new ArrayList();

    private final List dictionaries = new ArrayList();

    private final PageAnimation textPage = new PageAnimation();

    private final PageAnimation imagePage = new PageAnimation();

    private final AttributeMap coverCache = new AttributeMap();

    private final AttributeMap folderFilter = new AttributeMap();

    private final DisplayOptions backupOptions = new DisplayOptions();


    public long loadedFileSize = 0L;

    public MenuTab menuTab = MenuTab.MENU_TAB_FILE;


    protected int pageWidth = 200;

    protected int delay = 1000;

    protected int historySize = 200;


    protected boolean onScreen = false;

    private final List bindings = new ArrayList();

    public CacheSize cacheSize = CacheSize.SYSTEM;

    protected int adjPoint = 0;

    protected long lastMilli = 0L;

    protected boolean bWindow = true;

    protected long start_at = 0L;

    private FileCache currentFile = null;

    private String FcEvt = "";

    private long Fs3_cur_offset = 0L;

    private long Fs3_end_offset = 0L;

    private long last_render = 0L;

    private long last_gather = 0L;

    private long lastSaved = 0L;

    public long elapsedTime = 0L;

    protected long fileSize = 0L;

    private boolean rightClick = false;

    private boolean leftClick = false;

    private boolean xEraseAll = true;

    private boolean verticalEvt = false;

    private boolean wfGr = false;

    private boolean xZoom = false;

    private boolean bPassingMutex = false;

    private boolean bGathering = true;

    private boolean MultiTouch = false;

    private boolean bScrollbar = false;

    private long pgRecordWriteTime = 0L;

    public final ReadStats readStats = new ReadStats();

    public final PageStats pageStats = new PageStats();

    public final TimeStats timeStats = new TimeStats();

    public final SessionStats sessionStats = new SessionStats();

    public final ProgressStats progressStats = new ProgressStats();

    private boolean defaultEnabled;

    private final List bookmarkSources = new ArrayList();

    private final List sourceList = new ArrayList();

    private final PageAnimation colorSettings = new PageAnimation();

    public long timestamp;

    protected boolean initialized;

    private final List entryList = new ArrayList();

    protected long lastTime;

    private boolean changed;


	protected final CacheManager host = ViewerDefaults.defaultInstance;

	private final SessionState session = new SessionState();


	protected int delayMs;


	protected boolean active;


	protected boolean scrolling;


	protected long lastModified;

	private long expiry;


	private boolean hudPinned;


	private boolean dirty;


	private boolean hudEnabled;


	private boolean active2;


	private boolean autoSave2;


	private boolean autoSave;


	private boolean closed;


	private long lastAccess;

	public final EffectMapper brightnessMapper = new EffectMapper(-100, 100, -1f, 1f);

	public final EffectMapper contrastMapper = new EffectMapper(-100, 100, -1f, 1f);

	public final EffectMapper saturationMapper = new EffectMapper(0, 200, 0f, 2f);


    private final List storageRoots = new ArrayList();

    private final AttributeMap counter = new AttributeMap();

    private final List entries = new ArrayList();

    protected int fontSize;

    private boolean paused;

    private long pendingId;


    // Boolean settings
    private boolean hideHeader;

    private boolean flagT;

    private long bannerDate;


    private boolean autoScrollFlag;

    private String currentPath = "";


    protected long startAt;

    private PageViewer pageViewer;

    private long lastBack;


    private long viewDelay;

    private long viewTime;

    private long viewLater;

    private long cutTime;


    public long cacheLimit;


    private boolean loading;

    private boolean settingsChanged;

    private boolean autoSaveFlag;

    private boolean fetchFlag;

    public final EffectMapper effectMapper = new EffectMapper();

    private boolean proBuild;


    public String title;

    protected long lastCheckTime;

    public final EffectMapper hueMapper = new EffectMapper(-180, 180, -180f, 180f);


    private static final String L = "App";

    private static final String KEY_FILE_VERSION = "Cache.Ver.OPDS";

    private static final String VER_2024_0902 = "20240902";


    private static final int MAX_ENTRY_COUNT = 1000;


    public String tag;

    private boolean preloaded;

    private final ListCache primaryCache = new ListCache();

    private final ListCache secondaryCache = new ListCache();

    public long startTime;

    private long lastSaveTime;

    private long lastSyncTime;

    protected long expireAt;

    private boolean busy;

    private boolean waiting;

    private boolean loaded;

    public final EffectMapper sharpMapper = new EffectMapper(0, 100, 0f, 1f);

	protected AppController appConfig;

	
	private boolean ready;

	private long endTime;

	private boolean idle;


    private boolean initialFlag;

    protected int titleHeight;

    protected long lastUpdateTime;

    protected long lastIdleCheckTime;

    private long lastKeepScreenCheck;

    private final PageAnimation leftView = new PageAnimation();


    public String label;

    private long elapsed;

    private boolean flagged;


    BaseViewer() {
    }



    /** A message text with its "@string/name" reference made the string (localizeText). */
    public String expandPlaceholders(Context context, String text) {
        return localizeText(context, text);
    }

    /** The connection profile a site name (a path's first segment) stands for. */
    public ConnectionProfile findSite(Context context, String name) {
        return resolveEntry(context, name);
    }


    // Names the system bars, the preloader, the pass screen, the cache store and the lists call.

    /** A white navigation bar chosen (the bars then stay white whatever the theme). */
    public boolean isWhiteBarForced(Context context) {
        return getNaviBarColor() == BackgroundTheme.WHITE;
    }

    public int getFloatingButtonAlpha() {
        return getOptionButtonAlpha();
    }

    /** Whether a tap zone in a corner has an action (the floating button then keeps clear of it). */
    public boolean isTapZoneShown(PageType type) {
        return hasAnyCorner(type);
    }

    public CornerPosition getFloatingButtonCorner() {
        return getOptionButtonPosition();
    }

    public VerticalAlign getFloatingViewAlign() {
        return getTtsMenuPos();
    }

    /** Lists shown as the app's own popup rather than a system dialog. */
    public boolean useCustomListDialog() {
        return loadPopupMode();
    }

    /** Book details are read for the file list when it shows file information. */
    public boolean isMetadataParsingEnabled() {
        return isFileListInfoEnabled();
    }

    public ScanScope getScanScope() {
        return getIconFolderMode();
    }

    public void prepareActivity(Activity activity) {
        prepareContext(activity);
    }

    /** The keep-screen policy for a screen without a page view of its own. */
    public void applyWakeLockPolicy(Activity activity, View anchor, PowerManager.WakeLock wakeLock, PageType type) {
        startDisplay(activity, anchor, wakeLock);
    }

    /** Reading positions are not stored (the same switch as isFilePosNoSave). */
    public boolean isFileReadDisabled() {
        return isFilePosNoSave();
    }

    /** The file the viewer shows, as stored. */
    public String getViewerPath(Context context) {
        return getEntryStore().loadLastFile(context);
    }

    public boolean refreshFileInfo(Context context, FileRecord record) {
        return updateFileSize(context, record);
    }

    /** The newest bookmark went: the page shown is drawn again (its mark). */
    public void onLastBookmarkRemoved(Context context) {
        refreshView();
    }

    public ConnectionProfile getProfile(String tag) {
        return findEntry(tag);
    }

    public AppMode getAppMode(Context context) {
        return getInstallType(context);
    }

    /** One bought ad-free period at a time: while it runs, another is refused. */
    public boolean isTrialEnded(Context context) {
        return checkBannerDate(context);
    }

    /** Saves the position as a bookmark with its title. */
    public void openFileWithPath(Context context, String path, String title, boolean flag) {
        addBookmark(context, path, title, flag);
    }


    private void flushCache() {
        getEntryStore().flush();
    }

    /** Reloads the history when it is stale; true when it was read. */
    public boolean isReadable(Context context) {
        return reloadCachedList(context, false);
    }

    /** The connection profiles just added are saved. */
    private void refreshDevices(Context context) {
        saveBookmarks(context, true);
    }

    private void notifyLoaded(Context context) {
        onSettingsLoaded();
    }

    /** The stored date the version checks compare with (the first-run date, yyyyMMdd...). */
    private String getLastVersion() {
        return getAppFirstDate();
    }

    /** The favourites' per-path category file, rewritten when a favourite's path changes. */
    public String getReplaceFilePath() {
        return getFavCateSuffix();
    }

    private PageViewer getMainView() {
        return getPageViewer();
    }

    private boolean isZoomable(PageType type) {
        return isContrastEnabled(type);
    }

    private boolean isHighEffect(PageType type) {
        return isColorHigh(type);
    }

    /** The wake lock is held only while a viewer is busy. */
    private boolean markV0Enabled() {
        return isBusy();
    }

    private boolean isMarginEnabled() {
        return isTitleMargin();
    }

    private ReadState findFileStatusOrRemote(Context context, String path, boolean all) {
        return resolveReadState(context, path, all);
    }

    private String convertPath(String name) {
        return getInternalPath(name);
    }

    private void setPageFlagC(PageType type, boolean on) {
        setSharp(type, on);
    }

    private void setPageOption(PageType type, boolean on) {
        setSharp(type, on);
    }

    private void setDisplayFlag(PageType type, boolean on) {
        setHueEffect(type, on);
    }

    private void setDisplayMode(PageType type, boolean on) {
        setSaturationEffect(type, on);
    }

    public void loadRecentFiles(Context context, boolean force) {
        reloadCachedList(context, force);
    }

    /** The file opened last, as stored. */
    public String getRecentFile(Context context) {
        return getEntryStore().loadLastFile(context);
    }

    private void setupTopBar(Activity activity, View topView, View topBar) {
        updateTopPadding(activity, topView, topBar, false);
    }


    /** After settings were loaded: the two-second guard of init is lifted, so the next check reads them again. */
    public void resetState() {
        resetLastTime();
    }


    /** Names the file lists call settings by. */
    public boolean isConfirmDelete() {
        return isDeleteConfirm();
    }

    public String getLastVisited() {
        return getLastPath();
    }

    public String getDefaultStartPath() {
        return getStartPath(MyApp.controller.context);
    }

    /** The stored entry of the file (made when it has none), or null for a name that is no record. */
    public FileRecord findOrCreateItem(Activity activity, String fileName, boolean flag) {
        FileRecord record = FileRecord.parse(fileName);
        return record == null ? null : findOrCreateEntry(activity, record, flag);
    }


    /** The theme the screens were built with last (ThemeUtils.applyTheme sets it); a screen whose display theme differs rebuilds. */
    public CacheSize appliedTheme = null;


    /** A screen that shows pages and can redraw them becomes the one refreshView redraws. */
    public void setPageViewer(Activity activity) {
        if (activity instanceof PageViewer) pageViewer = (PageViewer) activity;
    }


    /** A viewer coming to the front is the screen the app's helpers act on. */
    public void onHostStart(Activity activity) {
        registerActivity(activity);
        ActivityTracker.markTimestamp();
    }


    /**
     * Asks before deleting the open file; a deleted file is reported to the handler as
     * MSG_FILE_DELETE_OK with the file source's result ("file_list", "file_count"), a failure as
     * MSG_FILE_DELETE_ERROR.
     */
    public void showDeleteConfirm(final AppCompatActivity activity, final Handler handler, final String fileName) {
        if (activity == null || fileName == null || fileName.isEmpty()) return;
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.msg_file_delete)
                .setMessage(AppUtils.getFileName(fileName))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    FileRecord record = FileRecord.parse(fileName);
                    String path = StorageHelper.resolvePath(activity, record == null ? fileName : record.getFirstSegment());
                    boolean deleted = new java.io.File(path).delete();
                    Bundle result = FileBrowser.getCache().getResultBundle();
                    ArrayList<String> list = new ArrayList<>();
                    if (deleted) list.add(fileName);
                    result.putStringArrayList("file_list", list);
                    result.putInt("file_count", list.size());
                    if (handler != null) handler.sendEmptyMessage((deleted ? MessageCode.MSG_FILE_DELETE_OK : MessageCode.MSG_FILE_DELETE_ERROR).getCode());
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> d.dismiss())
                .show();
    }


    /** The info bars shown again with the current values. */
    public void updateHeaderLabels(Activity activity, long lastSpeakTime) {
        if (activity instanceof AppCompatActivity) updateTitleBar((AppCompatActivity) activity);
    }


    /** The info bars and the system bars take the page's colours (#RRGGBB text). */
    public void applyColorScheme(Activity activity, String textColor, String backColor) {
        try {
            int text = android.graphics.Color.parseColor(textColor);
            int back = android.graphics.Color.parseColor(backColor);
            for (ViewGroup bar : new ViewGroup[] { findTopView(activity), findNaviBar(activity) }) {
                if (bar == null) continue;
                bar.setBackgroundColor(back);
                List<View> views = new ArrayList<>();
                AppUtils.collectViews(views, bar);
                for (View v : views) {
                    if (v instanceof TextView) ((TextView) v).setTextColor(text);
                }
            }
            SystemBarUtils.applyBarColor(activity, back, false);
        } catch (Exception ignored) {
        }
    }


    /** A debuggable build says so when a screen opens. */
    public void showDebugNotice(Context context) {
        if (AppUtils.getDebuggable()) MessageDispatcher.showSystemResource(context, R.string.msg_debug_build);
    }


    /** A screen coming back: the activity time is stamped and settings read again when incomplete. */
    public void onResumeHook(Activity activity) {
        ActivityTracker.markTimestamp();
        refreshIfNeeded();
    }


    /** The page shown again; with an activity its brightness is applied anew. */
    public void refreshScreen(Activity activity, boolean force) {
        applyBrightness(activity, false);
        refreshView();
    }

    public void refreshScreen(Context context) {
        refreshView();
    }


    /** How a file opened from a viewer is shown. */
    public app.reader.settings.ViewType getViewType() {
        return app.reader.settings.ViewType.fromIndex(getNavigator().getInt("App", "View.Type", 0));
    }


    /** Drops the messages of this code still queued for the main and the viewer handler. */
    public void cancelMessage(int what, String[] args) {
        try {
            Handler main = getMainHandler();
            if (main != null) main.removeMessages(what);
            Handler viewer = getHandler(PageType.TEXT);
            if (viewer != null) viewer.removeMessages(what);
        } catch (Exception ignored) {
        }
    }


    public void setCutUse(boolean used) {
        setAutoCropUsed(used);
    }


    /** A viewer starting anew: the settings are read again on the next init. */
    public void onSettingsReset() {
        resetLoading();
    }


    public void stopNotice(Context context) {
        clearNotice();
    }


    /** The sync server's sign-in, as the sync settings store it. */
    public String getSyncUser() {
        return getNavigator().getString("App", "Sync.User", "");
    }

    public int getSyncPort() {
        return getNavigator().getInt("App", "Sync.Port", 0);
    }

    public String getSyncPassword() {
        return getNavigator().getString("App", "Sync.Password", "");
    }

    /** Whether synced files are kept in the cache folder rather than the files folder. */
    public boolean getSyncCacheMode() {
        return getNavigator().getBoolean("App", "Sync.Cache", false);
    }


    /** The history rows a sync replaced are written out. */
    public void refreshSyncState(Context context) {
        getEntryStore().flush();
    }

    /** The sync date just set is saved with the settings. */
    public void resetSyncFlags(Context context) {
        saveSettings(context);
    }

    public ConnectionProfile getConnectionProfile(Context context, String host) {
        return resolveEntry(context, host);
    }

    /** The file opened last (resolved to its full path when resolve is set), "" for none. */
    public String getLastFilePath(Context context, boolean resolve) {
        String last = getEntryStore().loadLastFile(context);
        return resolve ? StorageHelper.resolvePath(context, last) : last;
    }


    /** Forgets the folder sort the file list applied, so the file tab reads it again. */
    public void resetSortState() {
        TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FILE, app.browser.RefreshMode.RELOAD);
    }


    public void refresh() {
        refreshIfNeeded();
    }

    public void release() {
        releaseHandlers();
    }


    /**
     * The file of folder that follows the one named after (by name, in name order; case ignored
     * with ignoreCase) among those whose extension is in extensions (";.txt;.epub;" ...); with
     * wrap the first one when none follows. The listener gets its path, "" when there is none.
     */
    public void openFiltered(AppCompatActivity activity, String folder, String extensions, String after,
                             boolean wrap, boolean ignoreCase, FileBrowser.ListingListener listener) {
        String found = "";
        try {
            java.io.File[] files = new java.io.File(StorageHelper.resolvePath(activity, folder)).listFiles();
            List<String> names = new ArrayList<>();
            if (files != null) {
                for (java.io.File f : files) {
                    if (f.isFile() && AppUtils.matchesExtension(f.getName(), extensions)) names.add(f.getName());
                }
            }
            java.util.Collections.sort(names, ignoreCase ? String.CASE_INSENSITIVE_ORDER : java.util.Comparator.<String>naturalOrder());
            String afterName = after == null ? "" : AppUtils.getFileName(after);
            for (String name : names) {
                int c = ignoreCase ? name.compareToIgnoreCase(afterName) : name.compareTo(afterName);
                if (afterName.isEmpty() || c > 0) {
                    found = AppUtils.joinPath(folder, name);
                    break;
                }
            }
            if (found.isEmpty() && wrap && !names.isEmpty()) found = AppUtils.joinPath(folder, names.get(0));
        } catch (Exception ignored) {
        }
        if (listener != null) listener.onResult(found);
    }


    /**
     * The battery level from the broadcast (or, with none, the last one the system keeps) goes to
     * the viewer's info bars, on the UI thread.
     */
    public void onBatteryChanged(Activity activity, Intent intent) {
        try {
            if (intent == null) {
                intent = activity.registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            if (intent == null) return;
            int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
            if (level < 0 || scale <= 0) return;
            activity.runOnUiThread(new DelayedOpenTask((AppController) this, activity, level * 100 / scale));
        } catch (Exception ignored) {
        }
    }


    /** Shows the battery level (percent) in the top and bottom info bars. */
    public void updateBatteryLabel(Activity activity, int level) {
        String text = level + "%";
        ViewGroup top = findTopView(activity);
        ViewGroup navi = findNaviBar(activity);
        if (top != null) AppUtils.setText(top.findViewById(2131298119), text);
        if (navi != null) AppUtils.setText(navi.findViewById(2131298119), text);
    }


    /** How the app was installed: AAB from the store (or as split packages), DEBUG for a debuggable build, else APK. */
    public AppMode getInstallType(Context context) {
        try {
            android.content.pm.ApplicationInfo info = context.getApplicationInfo();
            if ((info.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) return AppMode.DEBUG;
            if (info.splitSourceDirs != null && info.splitSourceDirs.length > 0) return AppMode.AAB;
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if ("com.android.vending".equals(installer)) return AppMode.AAB;
        } catch (Exception ignored) {
        }
        return AppMode.APK;
    }


    /** A message the user closes with OK; onClose (may be null) runs then. */
    public void showNotice(AppCompatActivity activity, int messageResId, Runnable onClose) {
        try {
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setMessage(messageResId)
                    .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                    .setOnDismissListener(d -> { if (onClose != null) onClose.run(); })
                    .show();
        } catch (Exception e) {
            if (onClose != null) onClose.run();
        }
    }


    /** The app's store page; the rating counts as done once it is opened. */
    public void showReviewFlow(AppCompatActivity activity, Runnable onDone) {
        try {
            getNavigator().putBoolean("App", "App.Rating.Done", true);
            saveSettings(activity);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception ignored) {
        }
        if (onDone != null) onDone.run();
    }


    /**
     * Asks for a rating: rate now opens the store page, never stops asking, later asks again once
     * RatingPrompt's put-off time has passed.
     */
    public void showRatingDialog(AppCompatActivity activity, Runnable onDone) {
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_now, (d, w) -> showReviewFlow(activity, null))
                .setNeutralButton(R.string.rating_later, (d, w) -> RatingPrompt.scheduleCancel(activity))
                .setNegativeButton(R.string.rating_never, (d, w) -> { getNavigator().putBoolean("App", "App.Rating.Hide", true); saveSettings(activity); })
                .setOnDismissListener(d -> { if (onDone != null) onDone.run(); })
                .show();
    }


    /** Gives the record its ezfs key (AppUtils.computeFileHash of its file); true when one was set. */
    public boolean updateEzfsKey(Context context, FileRecord record) {
        if (record == null || !record.getEzfsKeyOrEmpty().isEmpty()) return false;
        String key = AppUtils.computeFileHash(context, StorageHelper.resolvePath(context, record.getFirstSegment()));
        if (key == null) return false;
        record.setFileKey(key);
        return true;
    }


    /** The settings read in, once the screen starts (init's two-second guard keeps repeats cheap). */
    public void initDefaults(Context context) {
        init(context);
    }


    /** A screen that stops ends the font search it started (FontUtils.fetchFontList) and its wait notice. */
    public void initFonts(Context context) {
        app.files.FileScanner.cancel();
        clearNotice();
    }


    /** The theme's own colour, for the system bars of the screens that follow it. */
    public int getAccentColor(Context context) {
        return android.graphics.Color.parseColor(ThemeUtils.themeColors.themeColor);
    }


    /** Where backups go: the external SD card's root when chosen and present, else the app's own root. */
    public String getBackupDir(Activity activity) {
        String root = isBackupToSd() ? StorageHelper.getExtSdRoot() : StorageHelper.getInternalRootPath(activity);
        if (root == null || root.isEmpty()) root = StorageHelper.getInternalRootOrDefault();
        return root;
    }


    /** The last file opened and the one the file list shows selected (set when a tab opens a file). */
    public String currentFilePath = "";
    public String focusPath = "";


    /** How far the record was read, 0 to 1: its position over its length (characters or pages). */
    public float getReadRatio(FileRecord record) {
        if (record == null || record.getFileSize() <= 0L) return 0f;
        return Math.max(0f, Math.min(1f, record.getMinPage() / (float) record.getFileSize()));
    }


    /** The file the per-book search options (hasSearchOption, saveOptionNoImage) are kept in. */
    public String getOptionFileName() {
        return getEasyviewFile(".option");
    }


    /** The temporary files the viewers made (initTts creates the cache); null before that. */
    public FileCache getFileCache() {
        return currentFile;
    }


    /** Deletes every temporary file the cache tracks. */
    public void resetFileCache() {
        if (currentFile != null) currentFile.purge(0L);
    }


    /** Writes each viewer's key codes from the settings to its key file, as the import does. */
    private void reloadKeyCodes(Context context) {
        for (PageType type : new PageType[] { PageType.TEXT, PageType.IMAGE }) {
            writeKeyImage(context, type, getNavigator().getString("App", "App.KeyCode." + type.name().toLowerCase(), ""));
        }
    }


    /** The published version when one has been learnt; "" counts as current. */
    private String serverVersion = "";

    public String getServerVersion() {
        return serverVersion;
    }


    public void setViewEnabled(PageType type, boolean enabled) {
        getNavigator().putBoolean(getViewName(type), "View.Shown", enabled);
    }


    public boolean isImageShown() {
        return getNavigator().getBoolean(getViewName(PageType.IMAGE), "View.Shown", true);
    }

    /** The theme's background colour, which the system bars take when no colour is chosen. */
    public int getBackUseColor(Context context) {
        return android.graphics.Color.parseColor(ThemeUtils.themeColors.backColor);
    }

    /** The wait notice a slow job shows once its delay has passed, until the job clears it. */
    private final Handler noticeHandler = new Handler(android.os.Looper.getMainLooper());
    private Runnable pendingNotice;

    /** Shows the message after delayMs unless the job clears it before. */
    public synchronized void updateProgressWithResId(Context context, final int resId, long delayMs) {
        stopIndexing();
        final Context appContext = context.getApplicationContext();
        pendingNotice = () -> MessageDispatcher.showSystemResourceFlag(appContext, resId, false);
        noticeHandler.postDelayed(pendingNotice, Math.max(0L, delayMs));
    }

    public void startIndexingDefault(Context context, long delayMs) {
        updateProgressWithResId(context, R.string.msg_wait_work, delayMs);
    }

    public void startLongIndexing(Context context) {
        startIndexingDefault(context, 1500L);
    }

    public void startIndexingShort(Context context) {
        startIndexingDefault(context, 300L);
    }

    /** Drops the wait notice not shown yet. */
    public synchronized void stopIndexing() {
        if (pendingNotice != null) noticeHandler.removeCallbacks(pendingNotice);
        pendingNotice = null;
    }

    /** Ends the wait notice: the pending one is dropped, a shown one hidden. */
    public void clearNotice() {
        stopIndexing();
        MessageDispatcher.hideMessage();
    }

    /** After a failed connection the wait notice still pending is not shown any more. */
    public void checkWindow(Context context) {
        stopIndexing();
    }

    /** Tells the user at once what the message code reports. */
    public void showMessageNow(Context context, MessageCode code) {
        switch (code) {
            case MSG_CONNECT_ERROR:
                MessageDispatcher.showErrorResource(context, R.string.msg_connect_error);
                break;
            case MSG_ERROR:
            case MSG_ERROR_MSG:
                MessageDispatcher.showErrorResource(context, R.string.error_text);
                break;
            case MSG_ERROR_FILE_INVALID:
                MessageDispatcher.showErrorResource(context, R.string.error_resource_data);
                break;
            case MSG_WAIT_WORK:
                MessageDispatcher.showSystemResource(context, R.string.msg_wait_work);
                break;
            default:
                MessageDispatcher.dispatchMessageCode(context, new android.os.Message(), code);
        }
    }

    /** Whether a sync waits a minute before it starts: while the reading position saves on a timer. */
    public boolean isSyncWaitEnabled() {
        return getSyncAutoSave() != TimerInterval.NONE;
    }


    /**
     * Creates the shared controller at most once, so repeated calls are no-ops. If the constructor
     * throws, the exception is swallowed and the controller stays null, so a later call tries
     * again.
     */
    public static void initApp(Context context) {
        try {
            if (MyApp.controller == null) {
                initializing = true;
                // The controller is stored statically, so it gets the application context rather
                // than the caller's, which may be a short-lived Activity.
                MyApp.controller = new AppController(context.getApplicationContext());
                initializing = false;
            }
        } catch (Exception e) { }
    }

    /** The second stage of start-up, once an activity exists: the saved settings are read. */
    public static void initSettings(Context context) {
        try {
            if (MyApp.controller != null) MyApp.controller.initSafely(context);
        } catch (Exception e) { }
    }

    /** Stops the background work the lists started (book preloading, folder scans) before a new listing. */
    public static void shutdown() {
        BookPreloader.shutdown();
        app.files.FileScanner.cancel();
    }

    /** Flags for starting one of the app's screens from outside an activity task. */
    public static int getIntentFlagNewTask() {
        return Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    public static int getIntentFlags() {
        return getIntentFlagNewTask();
    }

    public static int getActivityFlags() {
        return getIntentFlagNewTask();
    }


    private void saveDictionaryForBook(Context context, String str, BookFile viewer, DictionaryData dictData) {
        // With no dictionary object there is nothing to call, so the key is never built.
        if (dictData == null) return;

        // The built key is tried before the raw string. Any exception is swallowed, and if the
        // first call throws, the second one is skipped.
        try {
            saveDictionary(context, dictData, buildEasyviewKey(str, viewer));
            saveDictionary(context, dictData, str);
        } catch (Exception e) { }
    }


    // Same as dispatch, with the key prefixed by "easyview".
    private void saveEasyviewDictionaryForBook(Context context, String str, BookFile viewer, DictionaryData dictData) {
        // The prefixed string reaches both lookups, including the one passed to buildEasyviewKey.
        saveDictionaryForBook(context, "easyview" + str, viewer, dictData);
    }


    // Applies a saved configuration: copies the allowed entries, migrates dictionaries and
    // restores devices, favorites, history and bookmarks.
    private void applyNavigator(final Context context, final ConfigStore navigator, final boolean isInitialized, DisplayOptions displayOptions) {
        // bl is true only when importing with getShowType() set; it is passed as the last flag to
        // every addSimple call for history. If getShowType() throws here, the whole method returns
        // before anything is applied.
        boolean bl = false;
        if (isInitialized && displayOptions != null) {
            try {
                if (displayOptions.getShowType()) {
                    bl = true;
                }
            }
            catch (Exception ex) {
                return;
            }
        }
        if (isInitialized) {
            try {
                final ConfigStore config = new ConfigStore();
                config.copyFrom(navigator);
                final int count = config.getCount();
                final boolean showTitle = displayOptions.getShowTitle();
                final boolean showDate = displayOptions.getShowDate();
                final boolean showSize = displayOptions.getShowSize();
                // Walks backwards because removeAt shifts the later entries down; going forwards
                // would skip the entry after each removal.
                for (int n = count - 1; n >= 0; --n) {
                    // An entry starting with "App" is dropped unless showTitle is set, but the
                    // full names App.App.History, App.App.Favorites, App.App.Bookmark,
                    // App.App.Device and App.App.Dic.* survive when their own flag is on. Entries
                    // starting with "TextView" need showDate and "ImageView" need showSize; all
                    // other entries are kept.
                    if (!showTitle && config.getEntryAt(n).startsWith("App")) {
                        if (displayOptions.getShowType() && config.getEntryAt(n).equalsIgnoreCase("App.App.History")) {
                            continue;
                        }
                        if (displayOptions.getShowPath() && config.getEntryAt(n).equalsIgnoreCase("App.App.Favorites")) {
                            continue;
                        }
                        if (displayOptions.getShowPages() && config.getEntryAt(n).equalsIgnoreCase("App.App.Bookmark")) {
                            continue;
                        }
                        if (displayOptions.getShowTags() && config.getEntryAt(n).equalsIgnoreCase("App.App.Device")) {
                            continue;
                        }
                        if (displayOptions.getShowIcon() && config.getEntryAt(n).startsWith("App.App.Dic.")) {
                            continue;
                        }
                        config.removeAt(n);
                    }
                    else if (!showDate && config.getEntryAt(n).startsWith("TextView")) {
                        config.removeAt(n);
                    }
                    else {
                        if (showSize || !config.getEntryAt(n).startsWith("ImageView")) {
                            continue;
                        }
                        config.removeAt(n);
                    }
                }
                // Blanks each category the options did not select, so the copy below overwrites
                // any existing value in getNavigator() with an empty one. Unselected data is then
                // not imported again by the steps further down.
                if (!displayOptions.getShowType()) {
                    config.putBlock("@History", "");
                    config.putString("App", "App.History", "");
                }
                if (!displayOptions.getShowPath()) {
                    config.putBlock("@Favorites", "");
                    config.putString("App", "App.Favorites", "");
                }
                if (!displayOptions.getShowPages()) {
                    config.putBlock("@Bookmark", "");
                    config.putString("App", "App.Bookmark", "");
                }
                if (!displayOptions.getShowIcon()) {
                    config.putString("App", "App.Dic.Galmuri", "");
                    config.putString("App", "App.Dic.TTS", "");
                    config.putString("App", "App.Dic.TextReplace", "");
                    config.putString("App", "App.Dic.TitleList", "");
                    try {
                        for (final BookFile bookFile : BookFile.values()) {
                            config.putString("App", joinKey("App.Dic.Galmuri", bookFile.name().toLowerCase()), "");
                            config.putString("App", joinKey("App.Dic.TTS", bookFile.name().toLowerCase()), "");
                            config.putString("App", joinKey("App.Dic.TextReplace", bookFile.name().toLowerCase()), "");
                            config.putString("App", joinKey("App.Dic.TitleList", bookFile.name().toLowerCase()), "");
                        }
                    }
                    catch (Exception ex2) {}
                }
                if (!displayOptions.getShowTags()) {
                    config.putString("App", "App.Device", "");
                }
                final int count2 = config.getCount();
                for (int i = 0; i < count2; ++i) {
                    final String entryAt = config.getEntryAt(i);
                    final String keyAt = config.getValueAt(i);
                    // Entries whose name is empty are not copied; values are copied even when
                    // empty, which is how the blanking above takes effect.
                    if (!entryAt.isEmpty()) {
                        getNavigator().putRaw(entryAt, keyAt);
                    }
                }
            }
            catch (Exception ex) {
                return;
            }
        }
        try {
            this.setScreenOrientation(this.getOrientation());
            this.setFullScreenMode(context, this.getFullScreen());
            this.setKeepScreen(context, this.getKeepScreen());
            this.setShowHiddenFiles(getNavigator().getBoolean("App", "File.Sys", isShowHiddenFiles()));
            this.getFileNameType();
            this.historySize = this.getHistorySize();
            // Each key code value is written through writeKeyImage and then set to "" so it is
            // migrated only once. For example, PageType.TEXT reads and clears "App.KeyCode.text".
            if (isInitialized) {
                final String string = PageType.TEXT.name().toLowerCase();
                final String string2 = "App.KeyCode." + string;
                this.writeKeyImage(context, PageType.TEXT, getNavigator().getString("App", string2, ""));
                getNavigator().putString("App", string2, "");
                final String string3 = PageType.IMAGE.name().toLowerCase();
                final String string4 = "App.KeyCode." + string3;
                this.writeKeyImage(context, PageType.IMAGE, getNavigator().getString("App", string4, ""));
                getNavigator().putString("App", string4, "");
                if (displayOptions.getShowIcon()) {
                    // One try covers every book file, so a failure stops the remaining books while
                    // those already written stay cleared. The key is joinKey(base, lowercase enum
                    // name), and each value is blanked right after it is written.
                    try {
                        for (final BookFile bookFile2 : BookFile.values()) {
                            final String joinKey = joinKey("App.Dic.Galmuri", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".text_galmuri", bookFile2, getNavigator().getString("App", joinKey, ""));
                            getNavigator().putString("App", joinKey, "");
                            final String joinKey2 = joinKey("App.Dic.TTS", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".tts_dic_ver2", bookFile2, getNavigator().getString("App", joinKey2, ""));
                            getNavigator().putString("App", joinKey2, "");
                            final String joinKey3 = joinKey("App.Dic.TextReplace", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".text_replace", bookFile2, getNavigator().getString("App", joinKey3, ""));
                            getNavigator().putString("App", joinKey3, "");
                            final String joinKey4 = joinKey("App.Dic.TitleList", bookFile2.name().toLowerCase());
                            this.writeEasyviewValue(context, ".text_title_list", bookFile2, getNavigator().getString("App", joinKey4, ""));
                            getNavigator().putString("App", joinKey4, "");
                        }
                    }
                    catch (Exception ex30) {}
                    try {
                        // Migrates the single TTS dictionary into BookFile.DEFAULT. Imported items
                        // come first and the current items are appended after them. The key is
                        // cleared even when it was empty or loaded nothing, but an exception
                        // before the clear leaves it in place for the next run.
                        final String trim = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.TTS", "")).trim();
                        if (!trim.isEmpty()) {
                            final DictionaryData loadNew = this.loadNew(context, trim);
                            if (loadNew != null && !loadNew.isEmpty()) {
                                final DictionaryData ttsDictionary = this.getTtsDictionary(context);
                                if (ttsDictionary != null && !ttsDictionary.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) ttsDictionary.getItems()) {
                                        loadNew.add(item);
                                    }
                                }
                                this.saveTtsDictionary(context, BookFile.DEFAULT, loadNew);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.TTS", "");
                    }
                    catch (Exception ex3) {}
                    try {
                        // Same merge order as TTS: decoded imported items first, current plain
                        // items appended, then saved for BookFile.DEFAULT.
                        final String trim2 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.Galmuri", "")).trim();
                        if (!trim2.isEmpty()) {
                            final DictionaryData loadDictionary = this.loadDictionary(context, BookFile.DEFAULT, trim2);
                            if (loadDictionary != null && !loadDictionary.isEmpty()) {
                                final DictionaryData loadDictionaryPlain = this.loadDictionaryPlain(context, BookFile.DEFAULT);
                                if (loadDictionaryPlain != null && !loadDictionaryPlain.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) loadDictionaryPlain.getItems()) {
                                        loadDictionary.add(item);
                                    }
                                }
                                this.saveGalmuriText(context, BookFile.DEFAULT, loadDictionary);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.Galmuri", "");
                    }
                    catch (Exception ex4) {}
                    try {
                        // Same pattern for the title list: imported entries first, the current
                        // default entries appended.
                        final String trim3 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.TitleList", "")).trim();
                        if (!trim3.isEmpty()) {
                            final DictionaryData loadEntry = this.loadEntry(context, BookFile.DEFAULT, trim3);
                            if (loadEntry != null && !loadEntry.isEmpty()) {
                                final DictionaryData loadDefaultEntry = this.loadDefaultEntry(context, BookFile.DEFAULT);
                                if (loadDefaultEntry != null && !loadDefaultEntry.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) loadDefaultEntry.getItems()) {
                                        loadEntry.add(item);
                                    }
                                }
                                this.saveTitleList(context, BookFile.DEFAULT, loadEntry);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.TitleList", "");
                    }
                    catch (Exception ex5) {}
                    try {
                        // Same pattern for text replacements, loaded through the flagged loader.
                        final String trim4 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Dic.TextReplace", "")).trim();
                        if (!trim4.isEmpty()) {
                            final DictionaryData loadEntryWithFlag = this.loadEntryWithFlag(context, BookFile.DEFAULT, trim4);
                            if (loadEntryWithFlag != null && !loadEntryWithFlag.isEmpty()) {
                                final DictionaryData loadEntryDefault = this.loadEntryDefault(context, BookFile.DEFAULT);
                                if (loadEntryDefault != null && !loadEntryDefault.isEmpty()) {
                                    for (final Replacement item : (List<Replacement>) loadEntryDefault.getItems()) {
                                        loadEntryWithFlag.add(item);
                                    }
                                }
                                this.saveTextReplace(context, BookFile.DEFAULT, loadEntryWithFlag);
                            }
                        }
                        getNavigator().putString("App", "App.Dic.TextReplace", "");
                    }
                    catch (Exception ex6) {}
                }
            }
        }
        catch (Exception ex7) {
            return;
        }
        // b records whether any device profile was added; only then is refreshDevices called at
        // the end.
        boolean b = false;
        try {
            String readFtpConfig = this.readFtpConfig(context);
            // While importing without getShowTags(), neither stored device source is read.
            if (isInitialized && !displayOptions.getShowTags()) {
                readFtpConfig = "";
            }
            if (!readFtpConfig.isEmpty()) {
                // Input is one profile per line. Blank lines and lines that
                // ConnectionProfile.parse rejects with null are skipped.
                for (final String s : readFtpConfig.split("\\n")) {
                    final String trim5 = s.trim();
                    if (!trim5.isEmpty()) {
                        final ConnectionProfile parse = ConnectionProfile.parse(trim5);
                        if (parse == null) {
                            continue;
                        }
                        this.addBookmark(context, parse, false);
                        b = true;
                    }
                }
            }
        }
        catch (Exception ex8) {}
        try {
            String trim6 = TextUtils2.decodeEz(getNavigator().getString("App", "App.Device", "")).trim();
            if (isInitialized && !displayOptions.getShowTags()) {
                trim6 = "";
            }
            if (!trim6.isEmpty()) {
                for (final String s2 : trim6.split("\\n")) {
                    final String trim7 = s2.trim();
                    if (!trim7.isEmpty()) {
                        final ConnectionProfile parse2 = ConnectionProfile.parse(trim7);
                        if (parse2 == null) {
                            continue;
                        }
                        this.addBookmark(context, parse2, false);
                        b = true;
                    }
                }
            }
            // Cleared after reading so the same devices are not added on the next load; an
            // exception before this line leaves the value in place.
            getNavigator().putString("App", "App.Device", "");
        }
        catch (Exception ex9) {}
        boolean b2 = false;
        try {
            final String[] lines = getNavigator().getLines("@Favorites");
            if (lines != null && lines.length > 0) {
                final List entryStore = this.getDictionaryStore().loadList();
                for (final String trim8 : lines) {
                    final String trim9 = trim8.trim();
                    if (!trim9.isEmpty()) {
                        final String trimPath = StorageHelper.trimPath(context, trim9);
                        // A path not starting with "/" is kept only if resolveEntry or findEntry
                        // knows it. Absolute paths skip that check, and every path still has to
                        // pass FileRecord.parse.
                        if (!trimPath.startsWith("/")) {
                            final ConnectionProfile resolveEntry = this.resolveEntry(context, trimPath);
                            if (resolveEntry == null) {
                                if (this.findEntry(context, trimPath) == null) {
                                    continue;
                                }
                            }
                        }
                        final FileRecord parse3 = FileRecord.parse(trimPath);
                        if (parse3 == null) {
                            continue;
                        }
                        this.getDictionaryStore().addEntry(context, entryStore, trimPath, parse3.isFile(), false);
                        b2 = true;
                    }
                }
                // Saved once after the loop; an exception inside the loop skips this save, so
                // nothing from this block is kept.
                this.getDictionaryStore().saveList(entryStore);
            }
        }
        catch (Exception ex10) {}
        boolean b3 = false;
        try {
            final String[] lines2 = getNavigator().getLines("@History");
            if (lines2 != null && lines2.length > 0) {
                try {
                    // refreshDisplay runs before the list is loaded, and flushCache in the finally
                    // runs even if the import fails partway.
                    this.refreshDisplay();
                    final List entryStore2 = this.getEntryStore().loadList();
                    for (final String trim10 : lines2) {
                        final String trim11 = trim10.trim();
                        if (!trim11.isEmpty()) {
                            final String trimPath2 = StorageHelper.trimPath(context, trim11);
                            if (!trimPath2.startsWith("/")) {
                                final ConnectionProfile resolveEntry2 = this.resolveEntry(context, trimPath2);
                                if (resolveEntry2 == null) {
                                    if (this.findEntry(context, trimPath2) == null) {
                                        continue;
                                    }
                                }
                            }
                            this.getEntryStore().addSimple(context, entryStore2, trimPath2, bl);
                            b3 = true;
                        }
                    }
                    // The list is trimmed with getTimeout() before saving, so old entries may be
                    // dropped once the new ones are added.
                    this.getEntryStore().trimToLimit(entryStore2, this.getTimeout());
                    this.getEntryStore().saveList(context, entryStore2);
                }
                finally {
                    try {
                        this.flushCache();
                    }
                    catch (Exception ex11) {}
                }
            }
        }
        catch (Exception ex12) {}
        boolean b4 = false;
        try {
            final String[] lines3 = getNavigator().getLines("@Bookmark");
            if (lines3 != null && lines3.length > 0) {
                final List cache = this.getCacheManager().loadList();
                for (final String trim12 : lines3) {
                    final String trim13 = trim12.trim();
                    if (!trim13.isEmpty()) {
                        final String trimPath3 = StorageHelper.trimPath(context, trim13);
                        if (!trimPath3.startsWith("/")) {
                            final ConnectionProfile resolveEntry3 = this.resolveEntry(context, trimPath3);
                            if (resolveEntry3 == null) {
                                if (this.findEntry(context, trimPath3) == null) {
                                    continue;
                                }
                            }
                        }
                        final FileRecord parse4 = FileRecord.parse(trimPath3);
                        if (parse4 == null) {
                            continue;
                        }
                        try {
                            // A failing addToList is ignored for that line only. b4 is still set
                            // for it, so the source follow-up runs even if every add failed.
                            this.getCacheManager().addToList(context, cache, parse4.toString(), parse4.getTitle(), false);
                        }
                        catch (Exception ex13) {}
                        b4 = true;
                    }
                }
                this.getCacheManager().save(context, cache);
            }
        }
        catch (Exception ex14) {}
        try {
            // The App.* keys hold decodeEz-encoded text, one path per line, unlike the @ blocks,
            // which are read as raw lines. Both sources feed the same favorites list, block first.
            final String trim14 = this.getNavigator().getString("App", "App.Favorites", "").trim();
            if (!trim14.isEmpty()) {
                final String[] split2 = TextUtils2.decodeEz(trim14).split("\\n");
                if (split2.length > 0) {
                    final List entryStore3 = this.getDictionaryStore().loadList();
                    final String[] array2 = split2;
                    for (int length3 = split2.length, j = 0; j < length3; ++j) {
                        final String trim15 = array2[j].trim();
                        if (!trim15.isEmpty()) {
                            final String trimPath4 = StorageHelper.trimPath(context, trim15);
                            if (!trimPath4.startsWith("/")) {
                                final ConnectionProfile resolveEntry4 = this.resolveEntry(context, trimPath4);
                                if (resolveEntry4 == null) {
                                    if (this.findEntry(context, trimPath4) == null) {
                                        continue;
                                    }
                                }
                            }
                            final FileRecord parse5 = FileRecord.parse(trimPath4);
                            if (parse5 == null) {
                                continue;
                            }
                            this.getDictionaryStore().addEntry(context, entryStore3, trimPath4, parse5.isFile(), false);
                            b2 = true;
                        }
                    }
                    this.getDictionaryStore().saveList(entryStore3);
                }
            }
        }
        catch (Exception ex15) {}
        try {
            final String trim16 = this.getNavigator().getString("App", "App.History", "").trim();
            if (!trim16.isEmpty()) {
                final String[] split3 = TextUtils2.decodeEz(trim16).split("\\n");
                if (split3.length > 0) {
                    try {
                        final List entryStore4 = this.getEntryStore().loadList();
                        this.refreshDisplay();
                        final String[] array4 = split3;
                        for (int length5 = split3.length, k = 0; k < length5; ++k) {
                            final String trim17 = array4[k].trim();
                            if (!trim17.isEmpty()) {
                                final String trimPath5 = StorageHelper.trimPath(context, trim17);
                                if (!trimPath5.startsWith("/")) {
                                    final ConnectionProfile resolveEntry5 = this.resolveEntry(context, trimPath5);
                                    if (resolveEntry5 == null) {
                                        if (this.findEntry(context, trimPath5) == null) {
                                            continue;
                                        }
                                    }
                                }
                                this.getEntryStore().addSimple(context, entryStore4, trimPath5, bl);
                                b3 = true;
                            }
                        }
                        // Only on import is the merged history re-sorted by modification date
                        // before trimming.
                        if (isInitialized) {
                            new app.config.FileSorter(ItemType.FILE, SortOrder.MODIFY_DATE, false).sortItems(entryStore4, false);
                        }
                        this.getEntryStore().trimToLimit(entryStore4, this.getTimeout());
                        this.getEntryStore().saveList(context, entryStore4);
                    }
                    finally {
                        try {
                            this.flushCache();
                        }
                        catch (Exception ex16) {}
                    }
                }
            }
        }
        catch (Exception ex17) {}
        try {
            final String trim18 = this.getNavigator().getString("App", "App.Bookmark", "").trim();
            if (!trim18.isEmpty()) {
                final String[] split4 = TextUtils2.decodeEz(trim18).split("\\n");
                if (split4.length > 0) {
                    final List cache2 = this.getCacheManager().loadList();
                    for (int length6 = split4.length, l = 0; l < length6; ++l) {
                        final String trim19 = split4[l].trim();
                        if (!trim19.isEmpty()) {
                            final String trimPath6 = StorageHelper.trimPath(context, trim19);
                            if (!trimPath6.startsWith("/")) {
                                final ConnectionProfile resolveEntry6 = this.resolveEntry(context, trimPath6);
                                if (resolveEntry6 == null) {
                                    if (this.findEntry(context, trimPath6) == null) {
                                        continue;
                                    }
                                }
                            }
                            final FileRecord parse6 = FileRecord.parse(trimPath6);
                            if (parse6 == null) {
                                continue;
                            }
                            try {
                                // Unlike the @Bookmark block above, b4 is set here only when
                                // addToList succeeds.
                                this.getCacheManager().addToList(context, cache2, parse6.toString(), parse6.getTitle(), false);
                                b4 = true;
                            }
                            catch (Exception ex18) {}
                        }
                    }
                    this.getCacheManager().save(context, cache2);
                }
            }
        }
        catch (Exception ex19) {}
        // Without an import, the legacy history, favorites, bookmark and dictionary values are
        // cleared on the navigator argument so they are processed only once. A failure clearing
        // the lists returns before the remaining setup.
        if (!isInitialized) {
            try {
                navigator.putBlock("@History", "");
                navigator.putString("App", "App.History", "");
                navigator.putBlock("@Favorites", "");
                navigator.putString("App", "App.Favorites", "");
                navigator.putBlock("@Bookmark", "");
                navigator.putString("App", "App.Bookmark", "");
            }
            catch (Exception ex20) {
                return;
            }
            try {
                navigator.putString("App", "App.Dic.Galmuri", "");
                navigator.putString("App", "App.Dic.TTS", "");
                navigator.putString("App", "App.Dic.TextReplace", "");
                navigator.putString("App", "App.Dic.TitleList", "");
                for (final BookFile bookFile3 : BookFile.values()) {
                    navigator.putString("App", joinKey("App.Dic.Galmuri", bookFile3.name().toLowerCase()), "");
                    navigator.putString("App", joinKey("App.Dic.TTS", bookFile3.name().toLowerCase()), "");
                    navigator.putString("App", joinKey("App.Dic.TextReplace", bookFile3.name().toLowerCase()), "");
                    navigator.putString("App", joinKey("App.Dic.TitleList", bookFile3.name().toLowerCase()), "");
                }
            }
            catch (Exception ex29) {}
            try {
                this.importFavorites(context);
                // The static initializing flag skips reloading, saving and cache clearing;
                // reloadState and the option copies below still run.
                if (!BaseViewer.initializing) {
                    this.reloadList(context);
                    // A readable result counts as a history change, so the entry store is
                    // refreshed below.
                    if (this.isReadable(context)) {
                        b3 = true;
                    }
                    this.saveSettings(context);
                    this.clearCache(context);
                }
                this.reloadState(context);
                SyncManager.markPending();
                this.getOptions().enableSwipe = this.isTextThumbEnabled();
                this.getOptions().enableZoom = this.isThumbImageEnabled();
                this.getOptions().enableDoubleTap = this.isZipThumbEnabled();
                this.getOptions().enableLongPress = this.isEpubThumbnailEnabled();
                this.getOptions().enableVolumeKey = this.isPdfThumbEnabled();
                this.getOptions().keepScreenOn = this.isFileIconDark();
            }
            catch (Exception ex21) {
                return;
            }
            try {
                FileExtensions.addCustomExtensions(this.getTextExtensions(context));
            }
            catch (Exception ex22) {}
            try {
                this.isShowUnsupported();
            }
            catch (Exception ex23) {
                return;
            }
        }
        // Each follow-up runs only when its category actually gained entries. An exception returns
        // at once, skipping the later follow-ups and notifyLoaded.
        if (b3) {
            try {
                this.getEntryStore().refresh(context);
                this.isTtsAvailable(context);
            }
            catch (Exception ex24) {
                return;
            }
        }
        if (b2) {
            try {
                this.isTtsReady(context);
            }
            catch (Exception ex25) {
                return;
            }
        }
        if (b4) {
            try {
                this.isSourceReady(context);
            }
            catch (Exception ex26) {
                return;
            }
        }
        if (b) {
            try {
                this.refreshDevices(context);
            }
            catch (Exception ex27) {
                return;
            }
        }
        try {
            this.notifyLoaded(context);
            // resetState runs only on a normal load, never on import and never while initializing
            // is set.
            if (!isInitialized && !BaseViewer.initializing) {
                this.resetState();
            }
        }
        catch (Exception ex28) {}
    }

    private String readConfigFile(final Context context, final String s, final BookFile bookFile) {
        // The name passed on is "easyview" plus the suffix, combined with the book file by
        // buildEasyviewKey. For example, ".tts_dic_ver2" becomes "easyview.tts_dic_ver2".
        return FileUtils.readFileAsText(context, MyApp.instance.getFileLabel(context, this.buildEasyviewKey("easyview" + s, bookFile)));
    }

    private String getBackupSuffix() {
        return "easyview.ezvcfg";
    }


	/**
	 * An empty key2 returns key1 alone. For example, ("a", "") gives "a" and ("a", "b") gives
	 * "a.b".
	 */
	public static String joinKey(String key1, String key2) {
		return key2.isEmpty() ? key1 : key1 + "." + key2;
	}


	/**
	 * The checks run in order, so getDecorView is reached only after the window is known to be
	 * non-null.
	 */
	private boolean isActivityAlive(Activity activity) {
		if (activity == null) {
			return false;
		} else if (activity.isFinishing()) {
			return false;
		} else if (activity.getWindow() == null) {
			return false;
		} else if (activity.getWindow().getDecorView() == null) {
			return false;
		} else {
			return AppUtils.isScreenInteractive(activity);
		}
	}


	/**
	 * This runs only when isUnavailable is true. folderFilter gets the reverse mapping, value to
	 * key. An exception returns false, and pairs already put stay in folderFilter.
	 */
	private boolean copyPrefs(Context context) {
		if (!this.isUnavailable()) {
			return false;
		} else {
			try {
				this.coverCache.load(context, this.getSyncPath());

				for (int i = 0; i < this.coverCache.size(); i++) {
					this.folderFilter.put(this.coverCache.valueAt(i), this.coverCache.keyAt(i));
				}

				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}


	private DictionaryData loadGalmuri(Context context, BookFile position, DictionaryData galmuriData) {
		return this.getEasyviewSetting(context, ".text_galmuri", position, galmuriData);
	}


	private ListLayoutType getListType(String bookPath) {
		String key = "File.List.Type" + bookPath;
		ListLayoutType listType = this.getOptions().listOrientation;
		return ListLayoutType.fromName(
			this.getNavigator().getString("App", key, listType.name())
		);
	}


	/**
	 * The reset happens before the load, so a failed load returns the same object reset or partly
	 * filled, never null.
	 */
	private DictionaryData loadInto(Context context, DictionaryData data, String configKey) {
		try {
			data.clear();
			data.load(context, configKey);
		} catch (Exception e) {
		}


		return data;
	}


	private DictionaryData loadNew(Context context, String configKey) {
		DictionaryData data = new DictionaryData();
		return this.loadInto(context, data, configKey);
	}


	private DictionaryData loadTextReplace(Context context, BookFile position, DictionaryData data) {
		return this.getEasyviewSetting(context, ".text_replace", position, data);
	}


	private DictionaryData loadTitleList(Context context, BookFile position, DictionaryData data) {
		return this.getEasyviewSetting(context, ".text_title_list", position, data);
	}


	private String loadKeyImage(Context context, PageType mode) {
		String keyCodePath = MyApp.app.getKeyCodePath(mode);
		return FileUtils.readFileAsText(context, keyCodePath);
	}


	private String getFtpFile() {
		return this.getEasyviewFile(".ftp");
	}


	/**
	 * The file is decoded only in non-debuggable builds, matching writeFtpFile, which encodes only
	 * then. A file written by one kind of build is read back unchanged only by the same kind.
	 * Null, empty or unreadable content gives "".
	 */
	private String readFtpConfig(Context context) {
		try {
			String content = FileUtils.readTextWithCharset(context, this.getFtpFile(), TextEncoding.ttUTF8);
			if (content != null && !content.isEmpty()) {
				boolean debuggable = AppUtils.checkDebuggable(context);
				return !debuggable ? TextUtils2.decodeEz(content) : content;
			}
		} catch (Exception e) {
		}


		return "";
	}


	private boolean writeFtpFile(Context context, String content) {
		String encoded = content;
		if (!AppUtils.checkDebuggable(context)) {
			encoded = TextUtils2.encodeEz(content);
		}

		return FileUtils.writeTextFileOverwrite(context, this.getFtpFile(), encoded);
	}


	/**
	 * When not busy, the stored flag is not read and the result is always true.
	 */
	private boolean readFlag(String bookPath) {
		if (this.isBusy()) {
			return this.getNavigator().getBoolean("App", bookPath, true);
		} else {
			return true;
		}
	}


	private boolean saveSource(Context context) {
		if (!this.isUnavailable()) {
			return false;
		} else {
			try {
				this.coverCache.save(context, this.getSyncPath());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}


	private void saveListType(String bookPath, ListLayoutType listType) {
		String key = "File.List.Type" + bookPath;
		this.getNavigator().putString("App", key, listType.name());
	}


	/**
	 * Any exception ends the method silently, which can leave store partly written.
	 */
	private void writeBackup(Context context, ConfigStore store, boolean backup) {
		try {
			if (backup) {
				StringBuilder items = new StringBuilder();
				List favorites = this.getDictionaryStore().getItems();

				for (int i = 0; i < favorites.size(); i++) {
					items.append(StorageHelper.trimPath(context, ((FileRecord) favorites.get(i)).toString()));
					items.append('\n');
				}

				store.putBlock("@Favorites", "");
				store.putString("App", "App.Favorites", TextUtils2.encodeEz(items.toString()));
				StringBuilder historyPaths = new StringBuilder();
				List historyItems = this.getEntryStore().getItems();

				for (int i = 0; i < historyItems.size(); i++) {
					historyPaths.append(StorageHelper.trimPath(context, ((FileRecord) historyItems.get(i)).toString()));
					historyPaths.append('\n');
				}

				store.putBlock("@History", "");
				store.putString("App", "App.History", TextUtils2.encodeEz(historyPaths.toString()));
				StringBuilder bookmarkPaths = new StringBuilder();
				List bookmarkItems = this.getBookmarks().getItems();

				for (int i = 0; i < bookmarkItems.size(); i++) {
					bookmarkPaths.append(StorageHelper.trimPath(context, ((FileRecord) bookmarkItems.get(i)).toString()));
					bookmarkPaths.append('\n');
				}

				store.putBlock("@Bookmark", "");
				store.putString("App", "App.Bookmark", TextUtils2.encodeEz(bookmarkPaths.toString()));
				StringBuilder deviceData = new StringBuilder();

				ConnectionProfile profile;
				// Each profile is copied before the account user is blanked, so the objects in
				// bookItems keep their values.
				for (int i = 0; i < this.bookItems.size(); i++) {
					profile = new ConnectionProfile();
					profile.copyFrom((ConnectionProfile) this.bookItems.get(i), true);
					if (backup && !this.isBackupSavePw()) {
						profile.setAccountUser("");
					}

					deviceData.append(profile.toString());
					deviceData.append('\n');
				}

				store.putString("App", "App.Device", TextUtils2.encodeEz(deviceData.toString()));
				int count = store.getCount();
				boolean backupApp = this.isBackupAppEnabled();
				boolean backupText = this.isBackupText();
				boolean backupImage = this.isBackupImage();

				// Walk from the last entry down because removeAt shifts later entries; counting
				// upward would skip the entry that moves into the removed slot. Entries are
				// matched by section plus key, so the key "App.History" written under "App" is
				// tested as "App.App.History".
				for (int i = count - 1; i >= 0; i--) {
					if (!backupApp && store.getEntryAt(i).startsWith("App")) {
						if (this.isBackupHistory() && store.getEntryAt(i).equalsIgnoreCase("App.App.History")) {
							continue;
						}

						if (this.isBackupFavorites() && store.getEntryAt(i).equalsIgnoreCase("App.App.Favorites")) {
							continue;
						}

						if (this.isBackupBookmarkEnabled() && store.getEntryAt(i).equalsIgnoreCase("App.App.Bookmark")) {
							continue;
						}

						if (this.isBackupToDevice() && store.getEntryAt(i).equalsIgnoreCase("App.App.Device")) {
							continue;
						}

						if (this.isBackupDic() && store.getEntryAt(i).startsWith("App.App.Dic.")) {
							continue;
						}

						store.removeAt(i);
						continue;
					}

					if (!backupText && store.getEntryAt(i).startsWith("TextView")) {
						store.removeAt(i);
						continue;
					}

					if (!backupImage && store.getEntryAt(i).startsWith("ImageView")) {
						store.removeAt(i);
					}
				}

				// A list left out of the backup is written back with an empty value rather than
				// dropped, so the saved file still has the key but no content. This runs after the
				// filter loop, so these blanks survive it.
				if (!this.isBackupHistory()) {
					store.putBlock("@History", "");
					store.putString("App", "App.History", "");
				}

				if (!this.isBackupFavorites()) {
					store.putBlock("@Favorites", "");
					store.putString("App", "App.Favorites", "");
				}

				if (!this.isBackupBookmarkEnabled()) {
					store.putBlock("@Bookmark", "");
					store.putString("App", "App.Bookmark", "");
				}

				if (this.isBackupDic()) {
					store.putString("App", "App.Dic.Galmuri", TextUtils2.encodeEz(this.readEasyviewText(context, ".text_galmuri")));
					store.putString("App", "App.Dic.TTS", TextUtils2.encodeEz(this.readEasyviewText(context, ".tts_dic_ver2")));
					store.putString("App", "App.Dic.TextReplace", TextUtils2.encodeEz(this.readEasyviewText(context, ".text_replace")));
					store.putString("App", "App.Dic.TitleList", TextUtils2.encodeEz(this.readEasyviewText(context, ".text_title_list")));
					BookFile[] values = BookFile.values();
					int i = 0;

					// Each BookFile value adds four keys through joinKey. A value named "ABC"
					// gives keys such as "App.Dic.Galmuri.abc", and its content comes from
					// readConfigFile.
					for (int length = values.length; i < length; i++) {
						BookFile item = values[i];
						store.putString(
							"App", joinKey("App.Dic.Galmuri", item.name().toLowerCase()), this.readConfigFile(context, ".text_galmuri", item)
						);
						store.putString(
							"App", joinKey("App.Dic.TTS", item.name().toLowerCase()), this.readConfigFile(context, ".tts_dic_ver2", item)
						);
						store.putString(
							"App", joinKey("App.Dic.TextReplace", item.name().toLowerCase()), this.readConfigFile(context, ".text_replace", item)
						);
						store.putString(
							"App", joinKey("App.Dic.TitleList", item.name().toLowerCase()), this.readConfigFile(context, ".text_title_list", item)
						);
					}
				} else {
					store.putString("App", "App.Dic.Galmuri", "");
					store.putString("App", "App.Dic.TTS", "");
					store.putString("App", "App.Dic.TextReplace", "");
					store.putString("App", "App.Dic.TitleList", "");
					BookFile[] values = BookFile.values();
					int i = 0;

					for (int length = values.length; i < length; i++) {
						BookFile type = values[i];
						store.putString("App", joinKey("App.Dic.Galmuri", type.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TTS", type.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TextReplace", type.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TitleList", type.name().toLowerCase()), "");
					}
				}

				String textKeyCode = "App.KeyCode." + PageType.TEXT.name().toLowerCase();
				String textImageKeyCode = this.loadKeyImage(context, PageType.TEXT);
				store.putString("App", textKeyCode, textImageKeyCode);
				String iKeyCode = "App.KeyCode." + PageType.IMAGE.name().toLowerCase();
				String iImageKeyCode = this.loadKeyImage(context, PageType.IMAGE);
				store.putString("App", iKeyCode, iImageKeyCode);
				if (!this.isBackupToDevice()) {
					store.putString("App", "App.Device", "");
				}
			} else {
				store.putBlock("@History", "");
				store.putString("App", "App.History", "");
				store.putBlock("@Favorites", "");
				store.putString("App", "App.Favorites", "");
				store.putBlock("@Bookmark", "");
				store.putString("App", "App.Bookmark", "");
				String textKeyCode = "App.KeyCode." + PageType.TEXT.name().toLowerCase();
				String iKeyCode = "App.KeyCode." + PageType.IMAGE.name().toLowerCase();
				this.getNavigator().putString("App", textKeyCode, "");
				this.getNavigator().putString("App", iKeyCode, "");

				// A failure while blanking the dictionary keys is swallowed here so that the
				// reload calls below still run.
				try {
					store.putString("App", "App.Dic.Galmuri", "");
					store.putString("App", "App.Dic.TTS", "");
					store.putString("App", "App.Dic.TextReplace", "");
					store.putString("App", "App.Dic.TitleList", "");
					BookFile[] values = BookFile.values();
					int i = 0;

					for (int length = values.length; i < length; i++) {
						BookFile item = values[i];
						store.putString("App", joinKey("App.Dic.Galmuri", item.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TTS", item.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TextReplace", item.name().toLowerCase()), "");
						store.putString("App", joinKey("App.Dic.TitleList", item.name().toLowerCase()), "");
					}
				} catch (Exception e) {
				}

				this.reloadHistory(context);
				this.reloadFavorites(context);
				this.reloadBookmarks(context);
				this.reloadList(context);
				this.reloadKeyCodes(context);
			}
		} catch (Exception e) {
		}
	}


	/**
	 * For example, "easyview.text_galmuri" with a value named "ABC" gives
	 * "easyview.text_galmuri.abc_v2". The replace collapses the doubled dot when name ends with
	 * '.'.
	 */
	private String buildEasyviewKey(String name, BookFile type) {
		return (name + "." + type.name().toLowerCase() + "_v2").replace("..", ".");
	}


	private void writeEasyviewValue(Context context, String suffix, BookFile position, String value) {
		String key = this.buildEasyviewKey("easyview" + suffix, position);
		String settingFile = MyApp.app.getFileLabel(context, key);
		FileUtils.writeTextFile(context, settingFile, value);
	}


	private void writeKeyImage(Context context, PageType mode, String keyCode) {
		String keyCodePath = MyApp.app.getKeyCodePath(mode);
		FileUtils.writeTextFile(context, keyCodePath, keyCode);
	}


	private void setTextArtEffect(PageType type, String group, String level, boolean enabled) {
		String viewName = this.getViewName(type);
		if (enabled) {
			// Only one text-art effect can be active: reset all others first.
			String prefix = viewName + ".View.Effect.TextArt.";
			for (int i = 0; i < this.getNavigator().getCount(); i++) {
				if (this.getNavigator().getEntryAt(i).startsWith(prefix)) {
					this.getNavigator().putRaw(this.getNavigator().getEntryAt(i), "0");
				}
			}
		}
		String key = "View.Effect.TextArt." + group + "." + level;
		this.getNavigator().putBoolean(viewName, key, enabled);
	}


	private boolean getTextArtEnabled(PageType type, String group, String level, boolean defaultValue) {
		String key = "View.Effect.TextArt." + group + "." + level;
		String viewName = this.getViewName(type);
		return this.getNavigator().getBoolean(viewName, key, defaultValue);
	}


	/**
	 * Any size of 10 or less, including the default, is stored and returned as 0. For example, 10
	 * becomes 0 and 11 stays 11.
	 */
	private int getGridSize(String bookPath) {
		int gridSize = this.getOptions().displayIndex;
		String key = "File.Grid.Size" + bookPath;
		gridSize = this.getNavigator().getInt("App", key, gridSize);
		if (gridSize <= 10) {
			gridSize = 0;
		}

		return gridSize;
	}


	private TextSize getIconSize(String bookPath) {
		String key = "File.Icon.Size" + bookPath;
		TextSize itemSize = ViewerDefaults.defaultViewMode;
		return TextSize.parse(this.getNavigator().getString("App", key, itemSize.name()));
	}


	private boolean isTitleItemShown(VerticalAlign position, String item) {
		String key = this.getTitleItemKey(position, item);
		return this.getNavigator().getBoolean("App", key, true);
	}


	private String getTitleItemKey(VerticalAlign position, String item) {
		return "View.Title.Item." + position.name() + "." + item;
	}


	/**
	 * Any gesture not listed maps to the plain "Touch" key.
	 */
	private String getTouchKey(TouchGesture gesture) {
		return gesture == TouchGesture.DOUBLE_TAP ? "Touch.Double"
			: gesture == TouchGesture.LONG_PRESS ? "Touch.Long"
			: gesture == TouchGesture.FINGER_2 ? "Touch.Finger2" : gesture == TouchGesture.FINGER_3 ? "Touch.Finger3" : "Touch";
	}


	/**
	 * This is strictly above 34, so API level 34 itself returns false.
	 */
	private boolean isSdkAbove34() {
		return Build.VERSION.SDK_INT > 34;
	}


	/**
	 * Versions are compared as strings, not numbers. "10.0" compares below "9.0" because '1' sorts
	 * before '9'. An empty last version counts as new enough, and any exception gives false.
	 */
	private boolean isFirstRunDateAtLeast(String version) {
		try {
			String lastVersion = this.getLastVersion();
			if (lastVersion.isEmpty()) {
				return true;
			}

			if (lastVersion.compareTo(version) >= 0) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}


	/**
	 * releaseHandlers runs before the search. Searching from the end means the most recently added
	 * entry for a type wins. Returns -1 when none match.
	 */
	private int findHandlerIndex(PageType type) {
		this.releaseHandlers();
		for (int i = this.bindings.size() - 1; i >= 0; i--) {
			HandlerEntry entry = (HandlerEntry) this.bindings.get(i);
			try {
				if (entry.callback == type) {
					return i;
				}
			} catch (Exception e) {
			}

			try {
				if (entry.callback == type) {
					return i;
				}
			} catch (Exception e) {
			}
		}

		return -1;
	}


	private void showHud() {
		this.hudPinned = false;
		this.dirty = false;
		this.hudEnabled = true;
		this.applyShowMode(ShowMode.SHOW);
	}


	private void hideHud() {
		this.hudPinned = false;
		this.dirty = false;
		this.hudEnabled = false;
		this.applyShowMode(ShowMode.HIDE);
	}


	/**
	 * Unlike showHud and hideHud, this leaves hudPinned and dirty set while hiding.
	 */
	private void initHud() {
		this.delayMs = 500;
		this.historySize = 2000;
		this.hudPinned = true;
		this.dirty = true;
		this.hudEnabled = true;
		this.applyShowMode(ShowMode.HIDE);
	}


	/**
	 * forceShow shows the group and its divider. A positive flag shows the group without the
	 * divider. Zero or below hides the group.
	 */
	private void updateGroupVisibility(ViewGroup viewGroup, int visibilityFlag, boolean forceShow) {
		try {
			if (forceShow) {
				AppUtils.showView(viewGroup.findViewById(R.id.divider));
				AppUtils.showView(viewGroup);
			} else if (visibilityFlag > 0) {
				AppUtils.hideView(viewGroup.findViewById(R.id.divider));
				AppUtils.showView(viewGroup);
			} else {
				AppUtils.hideView(viewGroup);
			}
		} catch (Exception e) {
		}
	}


	private boolean importSettings(Context context, String bookPath, boolean flag) {
		try {
			String configName = this.getNavigator().getConfigName();
			// An empty path falls back to the config name. If that is empty too, nothing is saved.
			if (bookPath.isEmpty()) {
				bookPath = configName;
			}

			if (bookPath.isEmpty()) {
				return false;
			}

			// The export works on a copy of config, so the filtering in writeBackup never removes
			// entries from the live settings.
			if (flag) {
				ConfigStore copy = new ConfigStore();
				copy.copyFrom(this.config);
				this.writeBackup(context, copy, flag);
				return copy.save(context, bookPath);
			}

			// The import rewrites the live config, so it runs under the read lock. The finally
			// block releases that lock on every path, including an early return.
			this.elapsedTime = 0L;
			Lock lock = this.lockHelper.readLock();
			try {
				this.writeBackup(context, this.config, flag);
				this.reloadHistory(context);
				this.reloadFavorites(context);
				this.reloadBookmarks(context);
				return this.getNavigator().save(context, bookPath);
			} finally {
				this.lockHelper.release(lock);
			}
		} catch (OutOfMemoryError | Exception e) {
			return false;
		}
	}


	private void saveIconSize(String bookPath, TextSize itemSize) {
		String key = "File.Icon.Size" + bookPath;
		this.getNavigator().putString("App", key, itemSize.name());
	}


	private void saveGridSize(String bookPath, int gridSize) {
		String key = "File.Grid.Size" + bookPath;
		if (gridSize <= 10) {
			gridSize = 0;
		}

		this.getNavigator().putInt("App", key, gridSize);
	}


	private void saveBoolean(String bookPath, boolean value) {
		this.getNavigator().putBoolean("App", bookPath, value);
	}


	private boolean reloadCachedList(Context context, boolean flag) {
		// Skip reloading if the list was refreshed less than 5 seconds ago and already has entries.
		if (this.lastAccess <= 0L || System.currentTimeMillis() - this.lastAccess >= 5000L || this.getEntryStore().size() <= 5) {
			boolean refreshed = this.getEntryStore().refreshWith(context, flag);
			this.lastAccess = System.currentTimeMillis();
			return refreshed;
		} else {
			return true;
		}
	}


	/**
	 * Returns ".Album" only for the file tab with the LIST filter. Any exception leaves "".
	 */
	private String albumSuffix() {
		String alpha = "";
		try {
			FileBrowserBase browser = TabRefreshHelper.getCurrentTab();
			if (browser != null
				&& browser.getCurrentTab() == MenuTab.MENU_TAB_FILE
				&& browser.getDefaultFilter() == ViewMode.LIST) {
				alpha = ".Album";
			}

		} catch (Exception e) {
		}
		return alpha;
	}


	public boolean isSyncPending() {
		long pending = this.timestamp;
		boolean result = false;
		// A pending timestamp is dropped when settings are not loaded or fewer than five entries
		// exist. Later calls then return false until timestamp is set again.
		if (pending > 0L && this.getNavigator().isLoaded()) {
			if (this.getEntryStore().size() < 5) {
				this.timestamp = 0L;
				return false;
			}

			return this.timestamp > 0L ? true : result;
		}

		this.timestamp = 0L;
		return false;
	}


	public ViewerOptions getOptions() {
		return this.appSettings;
	}


	public int getGridSizeDefault() {
		return this.getGridSize("");
	}


	/**
	 * Writes only when the mode changes.
	 */
	public void setSyncType(SaveMode type) {
		SaveMode mode = SyncManager.settings.saveMode;
		if (mode == type) {
			return;
		} else {
			SyncManager.settings.saveMode = type;
			this.getNavigator().putString("App", "Sync.Type", SyncManager.settings.saveMode.name());
		}
	}


	public void setTtsSplit(PauseMark type) {
		this.getNavigator().putString("TextView", "TTS.text.split", type.name());
	}


	public void setFolderIcon(ScanScope scope) {
		this.getOptions().folderMode = scope;
		this.getNavigator().putString("App", "File.Icon.Folder", scope.name());
	}


	/**
	 * The value is clamped to -50..200, so 250 becomes 200 and -80 becomes -50. An unchanged value
	 * is not written.
	 */
	public void setLineSpacing(int value) {
		if (value > 200) {
			value = 200;
		}

		if (value < -50) {
			value = -50;
		}

		if (this.getTextSettings().lineSpace == value) {
			return;
		} else {
			this.getTextSettings().lineSpace = value;
			this.getNavigator().putInt("TextView", "LineSpace", this.getTextSettings().lineSpace);
		}
	}


	public void setHexMode(boolean value) {
		this.getNavigator().putBoolean("App", "Color.HexMode", value);
	}


	public void setRightMargin(int value) {
		if (value < 0) {
			value = 0;
		}

		this.getNavigator().putInt("ImageView", "Margin.Right", value);
	}


	public void setEpubFilter(boolean enabled) {
		this.getNavigator().putBoolean("App", "View.File.Filter.Ext.Epub", enabled);
	}


	/**
	 * The stored value is clamped on read, but the clamped value is not written back.
	 */
	public int getLineSpacing() {
		this.getTextSettings().lineSpace = this.getNavigator().getInt("TextView", "LineSpace", this.getTextSettings().lineSpace);
		if (this.getTextSettings().lineSpace > 200) {
			this.getTextSettings().lineSpace = 200;
		}

		if (this.getTextSettings().lineSpace < -50) {
			this.getTextSettings().lineSpace = -50;
		}

		return this.getTextSettings().lineSpace;
	}


	public int getTtsTextSize() {
		this.getTextSettings().popupOffset = this.getNavigator().getInt("TextView", "TTS.Text.Size", this.getTextSettings().popupOffset);
		return this.getTextSettings().popupOffset;
	}


	public boolean isAutoDelete() {
		this.getOptions().historyAutoDelete = this.getNavigator().getBoolean("App", "History.Del.Auto", this.getOptions().historyAutoDelete);
		return this.getOptions().historyAutoDelete;
	}


	public boolean isPageScrollEnabled() {
		this.getImageSettings().pageMoveScroll = this.getNavigator().getBoolean("ImageView", "Page.Move.Scroll", this.getImageSettings().pageMoveScroll);
		return this.getImageSettings().pageMoveScroll;
	}


	public boolean isAlbumMode() {
		return this.getNavigator().getBoolean("App", "File.List.AlbumMode", false);
	}


	public boolean showFileExtension() {
		return this.getNavigator().getBoolean("App", "File.Icon.FileExt", true);
	}


	public ReadingDirection getScrollMode() {
		String string = this.getNavigator().getString("ImageView", "Page.Move.Scroll.Horz", this.getImageSettings().viewDirection.name());
		this.getImageSettings().viewDirection = ReadingDirection.parse(string);
		return this.getImageSettings().viewDirection;
	}


	/**
	 * A path that is empty after trimming gives null. A record is created only when create is true
	 * and none is found.
	 */
	public FileRecord resolveRecord(Context context, String path, boolean create) {
		String trimmed = path.trim();
		if (trimmed.isEmpty()) {
			return null;
		}

		FileRecord record = this.findEntry(context, FileRecord.parse(trimmed));
		return create && record == null ? this.loadEntryInfo(context, FileRecord.parse(trimmed)) : record;
	}


	/**
	 * A null or empty name, no match, or an exception all give null.
	 */
	public DictionaryItem getDictionary(Context context, String name) {
		try {
			if (name != null && !name.isEmpty()) {
				int index = this.indexOfItemByName(this.dictionaries, name);
				if (index >= 0) {
					return (DictionaryItem) this.dictionaries.get(index);
				}
			}
		} catch (Exception e) {
		}

		return null;
	}


	public PageAnimation getTextPage() {
		return this.textPage;
	}


	public void refreshDisplay() {
		try {
			if (this.getHost() == null) {
				return;
			}

			this.getHost().getTimer().cancel();
		} catch (Exception e) {
		}
	}


	public boolean matchesAny(MessageCode code, String... args) {
		return this.postMessage(code, 0L, args);
	}


	/**
	 * A new list is returned, so callers can add or remove entries without changing dictionaries.
	 * The items themselves are shared.
	 */
	public List copyPages(Context context) {
		return new ArrayList(this.dictionaries);
	}


	public boolean isTitleShown(VerticalAlign position) {
		// Only the TOP title is shown by default.
		boolean defaultShow = position == VerticalAlign.TOP;
		String key = "View.Title.Show." + position.name();
		return this.getNavigator().getBoolean("App", key, defaultShow);
	}


	public boolean isBold(PageType type) {
		this.getStyleFor(type).bold = this.getEffectEnabled(PageType.TEXT, "Bold", this.getStyleFor(type).bold, true);
		return this.getStyleFor(type).bold;
	}


	public void setGrayHigh(PageType type, boolean value) {
		this.setTextArtEffect(type, "Gray", "High", value);
		this.getStyleFor(type).grayHigh = value;
	}


	/**
	 * Entries are copied in their order. Only the key matching bookName is replaced by bookPath,
	 * and its value is kept.
	 */
	public void replaceBookmarkPath(Context context, String bookName, String bookPath) {
		AttributeMap replaced = new AttributeMap();
		AttributeMap current = new AttributeMap();
		String filePath = MyApp.app.getReplaceFilePath();
		current.load(context, filePath);

		for (int i = 0; i < current.size(); i++) {
			String key = current.keyAt(i);
			String value = current.valueAt(i);
			if (TextUtils2.equalsNullable(key, bookName, true)) {
				replaced.put(bookPath, value);
			} else {
				replaced.put(key, value);
			}
		}

		replaced.save(context, filePath);
		MyApp.app.getDictionaryStore().updateEntry(context, bookName, bookPath);
	}


	public boolean moveHistoryItem(Context context, FileRecord source, FileRecord target) {
		return this.getEntryStore().isSameFile(context, source, target);
	}


	public boolean refreshIfStale(Context context, boolean forceRefresh) {
		try {
			// Returns true when the caller forced it or when this call had to start the library.
			// initLibrary runs only if the caller had not already forced a refresh.
			if (this.lastAccess == 0L || this.getEntryStore().size() <= 5) {
				if (!forceRefresh) {
					PendingMessageHolder.initLibrary(context);
					forceRefresh = true;
				}

				// Clearing lastAccess makes the next reloadCachedList refresh regardless of the 5
				// second window.
				this.lastAccess = 0L;
				this.isAvailable(context);
			}
		} catch (Exception e) {
			return false;
		}

		return forceRefresh;
	}


	public boolean flushIfPending(Context context, boolean x) {
		try {
			// Same pattern as refreshIfStale, but it triggers on an empty dictionary store and
			// saves settings instead.
			if (this.getDictionaryStore().isEmpty()) {
				if (!x) {
					PendingMessageHolder.initLibrary(context);
					x = true;
				}

				this.saveSettings(context);
			}
		} catch (Exception e) {
			return false;
		}

		return x;
	}


	public void applyStatusBar(Activity activity, boolean keepOn) {
		if (activity == null) {
			return;
		}

		try {
			AppUtils.setKeepScreenOn(activity, null, keepOn, this.isKeepScreenOnLocked());
		} catch (Exception e) {
		}
	}


	/** The cache databases; getHost under the name its callers use. */
	public CacheManager getConfigStore() {
		return getHost();
	}

	public CacheManager getHost() {
		return this.host;
	}


	public void saveHistory(Context context) {
		this.getEntryStore().clearLastFile(context);
	}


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


    public void resetSettings(Context context) {
        getNavigator().clear(context);
        getNavigator().loadFrom(getConfigPath());
    }


    /** Reads the saved image split modes, keeping at most the last 100. */
    public List loadImageSplitModes(Context context) {
        try {
            // A null read or any exception yields an empty list rather than null.
            List list = FileUtils.readLinesWithEncoding(context, getEasyviewPath(context, ".image_split_mode"), TextEncoding.ttUTF8);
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


    public boolean isSyncEnabled() {
        SyncManager.settings.enabled = getNavigator().getBoolean("App", "Sync.Use", SyncManager.settings.enabled);
        return SyncManager.settings.enabled;
    }

    public void setSyncEnabled(boolean enabled) {
        // When sync is unavailable, only the in-memory option is cleared. The stored "Sync.Use"
        // value is left as it was.
        if (!isUnavailable()) {
            SyncManager.settings.enabled = false;
            return;
        }
        SyncManager.SyncSettings options = SyncManager.settings;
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


    public LayoutOptions getImageSettings() {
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
        return getImageSettings().ttsControlButton;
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


    public AutoCrop getAutoCropMode() {
        return AutoCrop.fromName(getNavigator().getString("TextView", "Cut.AutoCrop.Type", AutoCrop.NONE.name()));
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
        getOptions().btDetect = getNavigator().getBoolean("App", "BT.connection.detect", getOptions().btDetect);
        return getOptions().btDetect;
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
                loadConfig(context);
                StorageHelper.initialize(context, true);
                reloadList(context);
                return;
            }
            if (loaded && isSyncPending()) return;
            // The config is reloaded only for a small history (5 entries or fewer) or when nothing
            // is loaded yet. Otherwise only the lists and storage are refreshed. The timestamp is
            // zeroed first.
            if (getHistoryList().size() <= 5 || !loaded) {
                timestamp = 0L;
                loadConfig(context);
                // On first run with no stored date, a default date is stored and the config saved,
                // so this branch does not fire again once that save succeeds.
                if (!loaded && getConfigDate() <= 0) {
                    setConfigDate(0);
                    saveSettings(context);
                }
            }
            reloadList(context);
            StorageHelper.initialize(context, true);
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
        SyncManager.SyncSettings options = SyncManager.settings;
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


    public boolean isImageTouchReverse() {
        return getNavigator().getBoolean("ImageView", "Touch.Reverse", false);
    }


    public DictionaryItem findItemByPath(List list, String path) {
        if (list == null) return null;
        try {
            if (path != null && !path.isEmpty()) {
                return DictionaryItem.fromRecord(StorageHelper.getInternalVolumes().get(path));
            }
        } catch (Exception e) {
        }
        return null;
    }


    public boolean isAutoCropUsed() {
        // Auto-crop reads as off until isReady reports true, whatever the stored flag says.
        if (!isReady()) return false;
        return getNavigator().getBoolean("ImageView", "Cut.AutoCrop.Use", false);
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
        return getIconSize("");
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
            data.load(context, path);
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


    public void setArrangeForceType(SpacingMode type) {
        getTextSettings().arrangeForceType = type;
        getNavigator().setString("TextView", "Change.Arrange.Force.Type", getTextSettings().arrangeForceType.name());
    }


    public void saveDefaultState(TextSize s) {
        saveIconSize("", s);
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
        return getEntryStore().indexOfEntry(context, fileName) >= 0;
    }


    public boolean removeStorageRoot(Context context, StorageEntry root) {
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


    public SpacingMode getArrangeForceType() {
        getTextSettings().arrangeForceType = SpacingMode.fromName(getNavigator().getString("TextView", "Change.Arrange.Force.Type", getTextSettings().arrangeForceType.name()));
        return getTextSettings().arrangeForceType;
    }


    public TextSize loadTabState(MenuTab type) {
        if (type == MenuTab.MENU_TAB_HISTORY) return loadHistoryState();
        if (type == MenuTab.MENU_TAB_FAVOR) return loadFavoritesState();
        if (type == MenuTab.MENU_TAB_BOOKMARK) return loadBookmarkState();
        return loadDefaultState();
    }


    public boolean isBtKeep() {
        if (!isBluetoothEnabled()) return false;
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
            String appVersion = AppUtils.getVersionName(MyApp.instance.context);
            String serverVersion = getServerVersion();
            if (serverVersion.isEmpty()) return true;
            if (appVersion.compareTo(serverVersion) <= 0) current = true;
        } catch (Exception e) {
        }
        return current;
    }


    public DictionaryData loadTtsDictionaryFor(Context context, BookFile preset) {
        return getEasyviewSetting(context, ".tts_dic_ver2", preset, null);
    }


    /** postToMain and postToMainDelayed under the names their callers use. */
    public boolean postNowAt(int code, String... param) {
        return postToMain(code, param);
    }

    public boolean postAt(int code, long timeout, String... param) {
        return postToMainDelayed(code, timeout, param);
    }

    /** The colour scheme the screens are drawn in. */
    public CacheSize getDisplayThemeNamed(Context context) {
        return loadTheme(context);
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
        getNavigator().setBoolean("ImageView", "Cut.AutoCrop.Use", used);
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
        saveIconSize(".Bookmark", s);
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
            String path = getEasyviewPath(context, ".ftp_opds");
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
                FileUtils.writeLinesFile(path, lines);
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
                StorageEntry root = (StorageEntry) storageRoots.get(i);
                if (root == null) {
                    storageRoots.remove(i);
                } else if (root.getPath().equals(path)) {
                    storageRoots.remove(i);
                    break;
                }
            }
            StorageHelper.getInternalVolumes().remove(path);
            // The trailing slash keeps a root such as "/sd1" from matching entries under "/sd10/".
            // An entry whose trimmed path equals the root itself is not removed either.
            String prefix = path + "/";
            for (int i = getFavorites().size() - 1; i >= 0; i--) {
                FileRecord file = getFavorites().get(i);
                if (file != null && StorageHelper.trimPath(context, file.getPath()).startsWith(prefix)) {
                    getFavorites().remove(i);
                    removed = true;
                }
            }
            for (int i = getHistoryList().size() - 1; i >= 0; i--) {
                FileRecord file = getHistoryList().get(i);
                if (file != null && StorageHelper.trimPath(context, file.getPath()).startsWith(prefix)) {
                    getHistoryList().remove(i);
                    removed = true;
                }
            }
            for (int i = bookList.size() - 1; i >= 0; i--) {
                FileRecord file = bookList.get(i);
                if (file != null && StorageHelper.trimPath(context, file.getPath()).startsWith(prefix)) {
                    bookList.remove(i);
                    removed = true;
                }
            }
            // The cache directory mirrors the storage path under the cache root. It is emptied
            // first and then the directory itself is deleted if it still exists.
            String cacheDir = AppUtils.trimTrailingSlash(ThumbCache.getCacheRoot(context)) + path + "/";
            getCacheSize(context, cacheDir, true);
            StorageEntry dir = new StorageEntry(context, cacheDir);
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


    /** The icon sizes setHistoryEntry and saveFavoritesState store. */
    public TextSize loadHistoryState() {
        return getIconSize(".History");
    }

    public TextSize loadFavoritesState() {
        return getIconSize(".Favorites");
    }

    /** Whether the config file or the preferences have been read. */
    public boolean isConfigLoaded() {
        return getNavigator().isLoaded();
    }

    public TextSize loadBookmarkState() {
        return getIconSize(".Bookmark");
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
            // 5 pending changes and the history list is loaded.
            if (getNavigator().getChangeCount() > 5) {
                saveHistory(context);
                return false;
            }
            if (getHistoryList().lastLoadTime == 0L) {
                saveHistory(context);
                return false;
            }
            saveHistory(context);
            return true;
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
            List lines = FileUtils.readLinesAuto(context, path, true);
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


    public void setPageMoveMarginType(EzViewOptions.SizeUnit type) {
        getImageSettings().pageMoveMarginType = type;
        // This setting is stored as the enum's integer value, not its name like the other enum
        // settings, so any reader must convert from an int.
        getNavigator().setInt("ImageView", "Page.Move.Margin.Type", getImageSettings().pageMoveMarginType.toCode());
    }


    public void saveHistoryList() {
        Lock lock = getHistoryList().lock();
        saveHistoryItems(getHistoryList().getItems(), historySize);
        // The unlock happens only when a lock was actually returned.
        if (lock != null) {
            getHistoryList().unlock(lock);
        }
    }


    /** Trims items to limit (trimToLimit) and writes the history file when it has changes. */
    private void saveHistoryItems(List items, int limit) {
        getHistoryList().trimToLimit(items, limit);
        getHistoryList().saveList(MyApp.instance.context, items);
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
        saveIconSize(".Favorites", s);
    }


    /**
     * Sets hue effect.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setHueEffect(PageType type, boolean enable) {
        getStyleFor(type).hue = enable;
        getNavigator().putBoolean(getViewName(type), "View.Effect.Color.Hue", enable);
    }


    /**
     * Sets ultra color.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setUltraColor(PageType type, boolean enable) {
        setTextArtEffect(type, "Color", "Ultra", enable);
        getStyleFor(type).ultra = enable;
    }


    public boolean isAvailable(Context ctx) {
        return reloadCachedList(ctx, false);
    }



    protected void applyShowMode(ShowMode mode) {
        // All four flags take the same value from the mode.
        this.hideHeader = mode.isHidden();
        this.active2 = mode.isHidden();
        this.autoSave = mode.isHidden();
        this.closed = mode.isHidden();
    }


    public int layoutMode() {
        return 0;
    }


    public ConnectionProfile resolveEntry(Context ctx, String fileId) {
        try {
            String mapped = StorageHelper.trimPath(ctx, fileId);
            // Only relative paths are looked up. A path starting with "/" falls through to null.
            if (!mapped.startsWith("/")) {
                int idx = mapped.indexOf("/");
                // idx is -1 when there is no slash, and then the whole string is the tag. It
                // cannot be 0 here, because a leading "/" was excluded above.
                if (idx <= 0) {
                    return findEntry(mapped);
                } else {
                    // The tag is the first path segment. For example, "nas/books/a.zip" gives
                    // "nas".
                    return findEntry(TextUtils2.substringSafe(mapped, 0, idx));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }


     /**
     * Is split two page skip boolean.
     *
     * @return the boolean
     */
    public boolean isSplitTwoPageSkip() {
        // The stored value wins. The in-memory field is only the fallback, and it is overwritten
        // with whatever is read.
        getImageSettings().twoPageSkip = getNavigator().getBoolean("ImageView", "Split.TwoPage.Skip", getImageSettings().twoPageSkip);
        return getImageSettings().twoPageSkip;
    }


    /**
     * Read theme name string.
     *
     * @param ctx the ctx
     * @return the string
     */
    public String getThemeName(Context ctx) {
        return readThemeName(ctx);
    }

    public String readThemeName(Context ctx) {
        String theme = "system";
        try {
            theme = CacheSize.fromName(getNavigator().getString("App", "App.Theme", "system"))
                    .getName().toLowerCase();
        } catch (Exception ignored) {
        }
        return theme;
    }


    /**
     * Gets auto scroll type.
     *
     * @return the auto scroll type
     */
    public ScrollUnit getAutoScrollType() {
        getTextSettings().autoScrollType = ScrollUnit.fromName(getNavigator().getString("TextView", "AutoScroll.Type", getTextSettings().autoScrollType.name()));
        return getTextSettings().autoScrollType;
    }


    /**
     * Is margin width same boolean.
     *
     * @return the boolean
     */
    public boolean isMarginWidthSame() {
        getTextSettings().marginWidthSame = getNavigator().getBoolean("TextView", "Margin.Width.Same", getTextSettings().marginWidthSame);
        return getTextSettings().marginWidthSame;
    }


    /**
     * Is galmuri arrange boolean.
     *
     * @return the boolean
     */
    public boolean isGalmuriArrange() {
        boolean b = false;
        // Returns false unless the viewer is busy, whatever is stored.
        if (this.isBusy()) {
            b = getNavigator().getBoolean("App", "Change.Arrange.Galmuri", false);
        }
        return b;
    }


    /**
     * Favorites icon size.
     *
     * @return the icon size
     */
    public TextSize favoritesFolder() {
        return getIconSize(".Favorites");
    }


    /**
     * Is resume button disable boolean.
     *
     * @return the boolean
     */
    public boolean isResumeButtonDisabled() {
        getOptions().resumeButtonDisabled = getNavigator().getBoolean("App", "BT.button.resume.disable", getOptions().resumeButtonDisabled);
        return getOptions().resumeButtonDisabled;
    }


    /**
     * Is gray boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isGrayEnabled(PageType type) {
        getStyleFor(type).gray = getEffectEnabled(type, "Gray", getStyleFor(type).gray, false);
        return getStyleFor(type).gray;
    }


    /**
     * Is the stored version date at least 20240501.
     *
     * @return the boolean
     */
    public boolean isFirstRunSince20240501() {
        return isFirstRunDateAtLeast("20240501");
    }


    /**
     * Loads an entry list.
     *
     * @param ctx  the ctx
     * @param vfs  the vfs
     * @param path the path
     * @return the entry list
     */
    public DictionaryData loadEntry(Context ctx, BookFile vfs, String path) {
        return loadTitleList(ctx, vfs, loadNew(ctx, path));
    }


    /**
     * Post data message.
     *
     * @param what  the what
     * @param extra the extra
     * @param delay the delay
     * @param datas the datas
     * @return the boolean
     */
    public boolean sendDataMessage(int what, Bundle extra, long delay, String... datas) {
        // Returns false without sending when there is no image handler.
        if (getImageHandler() == null) {
            return false;
        }
        // OutOfMemoryError is caught alongside exceptions, so a failed send only returns false.
        try {
            return AppUtils.sendFileMessageDelayed(getImageHandler(), what, delay, datas);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }



    /**
     * Sets backup host.
     *
     * @param ip the ip
     */
    public void setBackupHost(String ip) {
        getNavigator().putString("App", "Config.Backup.Host", ip);
    }


    /**
     * Sets show hidden files.
     *
     * @param show the show
     */
    public void setShowHiddenFiles(boolean show) {
        getNavigator().putBoolean("App", "View.File.Show.Hidden", show);
    }


    /**
     * Sets page move mode.
     *
     * @param mode the mode
     */
    public void setPageMoveMode(PageTurnMethod mode) {
        getImageSettings().pageMove = mode;
        getNavigator().putString("ImageView", "Page.Move", getImageSettings().pageMove.name());
    }


    /**
     * Set menu tab enabled.
     *
     * @param en the en
     */
    public void setMenuTabEnabled(boolean en) {
        getNavigator().putBoolean("App", "MenuTab.OnOff", en);
    }


    /**
     * Sets auto scroll time.
     *
     * @param time the time
     */
    public void setAutoScrollTime(int time) {
        // Clamps to 2000..3600000 ms, that is, 2 seconds to 1 hour. For example, 500 becomes 2000.
        if (time < 2000) {
            time = 2000;
        }
        if (time > 3600000) {
            time = 3600000;
        }
        // An unchanged value is not written back to storage.
        if (getTextSettings().autoScrollTime == time) {
            return;
        }
        getTextSettings().autoScrollTime = time;
        getNavigator().putInt("TextView", "AutoScroll.Time", getTextSettings().autoScrollTime);
    }


    /**
     * Sets margin width same.
     *
     * @param en the en
     */
    public void setMarginWidthSame(boolean en) {
        getTextSettings().marginWidthSame = en;
        getNavigator().putBoolean("TextView", "Margin.Width.Same", getTextSettings().marginWidthSame);
    }


    /**
     * Sets html tag arrange.
     *
     * @param en the en
     */
    public void setHtmlTagArrange(boolean en) {
        getNavigator().putBoolean("App", "Change.Arrange.HtmlTag", en);
    }


    /**
     * Sets history entry.
     *
     * @param iconSize the icon size
     */
    public void setHistoryEntry(TextSize iconSize) {
        saveIconSize(".History", iconSize);
    }


    /**
     * Sets hue level.
     *
     * @param type  the type
     * @param level the level
     */
    public void setHueLevel(PageType type, int level) {
        getNavigator().putInt(getViewName(type), "View.Effect.Color.Hue.Level", level);
    }


    /**
     * Sets toon enabled.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setToonEnabled(PageType type, boolean enable) {
        setViewEffect(PageType.TEXT, "Toon", enable);
        getStyleFor(type).toon = enable;
    }



    /**
     * Gets album list version.
     *
     * @return the album list version
     */
    public String getAlbumListVersion() {
        return getDataPath(".album_list_ver20250301");
    }


    /**
     * Is page navigation enabled boolean.
     *
     * @return the boolean
     */
    public boolean isPageNavigationEnabled() {
        return getNavigator().getBoolean("App", "File.List.Page.Navigation", false);
    }


    /**
     * Find entry keep connection profile.
     *
     * @param tag the tag
     * @return the connection profile
     */
    public ConnectionProfile findEntry(String tag) {
        try {
            // A null or empty tag returns null without reading the store. Parse failures also
            // return null.
            if (tag != null && !tag.isEmpty()) {
                return ConnectionProfile.parse(StorageHelper.getInternalVolumes().getValue(tag));
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    /**
     * Gets view right.
     *
     * @return the view right
     */
    public app.viewer.option.PageDirection getViewRight() {
        getImageSettings().scrollDirection = app.viewer.option.PageDirection.fromName(getNavigator().getString("ImageView", "View.Right",
                getImageSettings().scrollDirection.name()));
        return getImageSettings().scrollDirection;
    }

    /** The image viewer's page order (left to right or right to left). */
    public app.viewer.option.PageDirection getPageDirection() {
        return getViewRight();
    }


    /**
     * Gets theme label.
     *
     * @param ctx the ctx
     * @return the theme label
     */
    public String getThemeLabel(Context ctx) {
        return loadTheme(ctx).getName();
    }


    /**
     * Is auto scroll button on boolean.
     *
     * @return the boolean
     */
    public boolean isAutoScrollButtonOn() {
        boolean en = this.getTextSettings().autoScrollButton;
        // Before the notice date is reached, the fallback is false, whatever the in-memory value
        // is.
        if (!isFirstRunSince20240501()) {
            en = false;
        }
        getTextSettings().autoScrollButton = getNavigator().getBoolean("TextView", "AutoScroll.control.button", en);
        return getTextSettings().autoScrollButton;
    }


    /**
     * Gets margin split.
     *
     * @return the margin split
     */
    public int getMarginSplit() {
        getTextSettings().marginSplit = getNavigator().getInt("TextView", "Margin.Split", getTextSettings().marginSplit);
        return getTextSettings().marginSplit;
    }


    /**
     * Is html tag arranged boolean.
     *
     * @return the boolean
     */
    public boolean isHtmlTagArranged() {
        boolean b = false;
        // Returns false unless the viewer is busy, whatever is stored.
        if (this.isBusy()) {
            b = getNavigator().getBoolean("App", "Change.Arrange.HtmlTag", false);
        }
        return b;
    }


    /**
     * History icon size.
     *
     * @return the icon size
     */
    public TextSize historyFolder() {
        return getIconSize(".History");
    }


    /**
     * Gets remote control type.
     *
     * @return the remote control type
     */
    public AuthMode getRemoteControlType() {
        return AuthMode.fromName(getNavigator().getString("App", "BT.RemoteControl.Type", AuthMode.NONE.name()));
    }


    public boolean isInverted(PageType type) {
        getStyleFor(type).invert = getEffectEnabled(type, "Invert", getStyleFor(type).invert, true);
        return getStyleFor(type).invert;
    }



    /**
     * Has timer boolean.
     *
     * @return the boolean
     */
    public boolean hasPendingDelay() {
        // A timestamp of 0 or less means no delay is pending.
        return timestamp > 0;
    }


    /**
     * Loads the default entry list.
     *
     * @param ctx the ctx
     * @param vfs the vfs
     * @return the entry list
     */
    public DictionaryData loadDefaultEntry(Context ctx, BookFile vfs) {
        return loadTitleList(ctx, vfs, null);
    }


    /**
     * Post message.
     *
     * @param what  the what
     * @param datas the datas
     * @return the boolean
     */
    public boolean sendMessage(int what, String... datas) {
        // with no image viewer open, the main screen takes the message (the viewers' sync uploads)
        if (getImageHandler() == null) return AppUtils.sendFileMessageNow(getMainHandler(), what, datas);
        return AppUtils.sendFileMessageNow(getImageHandler(), what, datas);
    }


    /**
     * Sets backup upload auto.
     *
     * @param step the step
     */
    public void setBackupUploadAuto(UploadMode step) {
        getNavigator().putString("App", "Config.Backup.Upload.Auto", step.name());
    }


    /**
     * Sets volume key enabled.
     *
     * @param en the en
     */
    public void setVolumeKeyEnabled(boolean en) {
        getOptions().volumeKeyEnabled = en;
        getNavigator().putBoolean("App", "File.List.Key.Volume", getOptions().volumeKeyEnabled);
    }


    /**
     * Sets zoom ignored on move.
     *
     * @param en the en
     */
    public void setZoomIgnoredOnMove(boolean en) {
        getImageSettings().pageMoveZoomIgnore = en;
        getNavigator().putBoolean("ImageView", "Page.Move.Zoom.Ignore", getImageSettings().pageMoveZoomIgnore);
    }


    /**
     * Sets menu tab swipe.
     *
     * @param en the en
     */
    public void setMenuTabSwipe(boolean en) {
        getNavigator().putBoolean("App", "MenuTab.Swipe", en);
        // Turning swipe on or off also clears the "Swipe.MenuTab" value to an empty string.
        getNavigator().putString("App", "Swipe.MenuTab", "");
    }


    /**
     * Sets auto scroll type.
     *
     * @param type the type
     */
    public void setAutoScrollType(ScrollUnit type) {
        if (getTextSettings().autoScrollType == type) {
            return;
        }
        getTextSettings().autoScrollType = type;
        getNavigator().putString("TextView", "AutoScroll.Type", getTextSettings().autoScrollType.name());
    }


    /**
     * Sets margin split.
     *
     * @param size the size
     */
    public void setMarginSplit(int size) {
        // Clamps to 0..300. For example, -5 becomes 0 and 450 becomes 300.
        if (size < 0) {
            size = 0;
        }
        if (size > 300) {
            size = 300;
        }
        if (getTextSettings().marginSplit == size) {
            return;
        }
        getTextSettings().marginSplit = size;
        getNavigator().putInt("TextView", "Margin.Split", getTextSettings().marginSplit);
    }


    /**
     * Sets delete lang.
     *
     * @param lang the lang
     */
    public void setDeleteLang(String lang) {
        getNavigator().putString("TextView", "Change.Delete.Lang", lang);
    }


    /**
     * Sets icon sort.
     *
     * @param order the order
     */
    public void setIconSort(app.reader.settings.SortOrder order) {
        getNavigator().putString("App", "File.Icon.Sort", order.name());
    }



    /**
     * Sets saturation effect.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setSaturationEffect(PageType type, boolean enable) {
        getStyleFor(type).saturation = enable;
        getNavigator().putBoolean(getViewName(type), "View.Effect.Color.Saturation", enable);
    }


    /**
     * Sets zip open mode.
     *
     * @param startType the start type
     */
    public void setZipOpenMode(StartupView startType) {
        getOptions().zipOpenMode = startType;
        getNavigator().putString("App", "File.Open.Zip", getOptions().zipOpenMode.name());
    }


    /**
     * Gets handler.
     *
     * @return the handler
     */
    public Handler getActiveHandler() {
        // Runs before any handler is looked up.
        releaseHandlers();
        Handler handler = getMainHandler();
        // When both are active, the text viewer takes precedence over the image viewer. The main
        // handler is used when neither is active.
        if (ActivityTracker.isViewingText()) {
            handler = getTextHandler();
        } else if (ActivityTracker.isViewingImage()) {
            handler = getImageHandler();
        }
        // If the chosen viewer's handler is null, this falls back to the main handler.
        return handler == null ? getMainHandler() : handler;
    }


    /**
     * Gets album list path.
     *
     * @return the album list path
     */
    public String getAlbumListPath() {
        return getDataPath(".album_list");
    }


    /**
     * Is folder info shown boolean.
     *
     * @return the boolean
     */
    public boolean isFolderInfoShown() {
        return getNavigator().getBoolean("App", "File.List.Folder.Info", true);
    }


    /**
     * Finds a stored entry by protocol, host and port.
     *
     * @param ctx      the ctx
     * @param protocol the protocol enum type
     * @param host     the host domain ip
     * @param port     the port
     * @return the matching entry
     */
    public ConnectionProfile findEntryByName(Context ctx, Protocol protocol, String host, int port) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            FileStore list = StorageHelper.getInternalVolumes();
            for (int k = 0; k < list.size(); k++) {
                ConnectionProfile item = ConnectionProfile.parse(list.getAt(k));
                // Entries that do not parse are skipped instead of ending the search.
                if (item == null) {
                    continue;
                }
                if (item.getProtocol() != protocol) {
                    continue;
                }
                if (!TextUtils2.equalsNullable(item.getHost(), host, true)) {
                    continue;
                }
                // A port of 0 or less acts as a wildcard. Entries are scanned in store order, so
                // the first one with the same protocol and host wins.
                if (port <= 0 || item.getPort() == port) {
                    return item;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Has blur boolean.
     *
     * @return the boolean
     */
    public boolean isImageBlur() {
        return isBlur(PageType.IMAGE);
    }


    public CornerPosition getOptionButtonPosition() {
        getOptions().optionButtonPosition = CornerPosition.parse(getNavigator().getString("App", "Option.Button.Position", getOptions().optionButtonPosition.name()));
        return getOptions().optionButtonPosition;
    }


    /**
     * Is tts auto start boolean.
     *
     * @return the boolean
     */
    public boolean isTtsAutoStart() {
        return getNavigator().getBoolean("TextView", "TTS.AutoStart.timer", true);
    }


    /**
     * Gets margin top.
     *
     * @return the margin top
     */
    public int getMarginTop() {
        getTextSettings().marginRight = getNavigator().getInt("TextView", "Margin.Top", getTextSettings().marginRight);
        return getTextSettings().marginRight;
    }


    /**
     * Gets delete lang.
     *
     * @return the delete lang
     */
    public String getDeleteLang() {
        return getNavigator().getString("TextView", "Change.Delete.Lang", "");
    }


    /**
     * Gets icon sort.
     *
     * @return the icon sort
     */
    public app.reader.settings.SortOrder getIconSort() {
        return app.reader.settings.SortOrder.parse(getNavigator().getString("App", "File.Icon.Sort", app.reader.settings.SortOrder.NAME_ASC.name()));
    }



    /**
     * Is play toggle enable boolean.
     *
     * @return the boolean
     */
    public boolean isPlayToggleEnabled() {
        getOptions().playToggleEnabled = getNavigator().getBoolean("App", "BT.button.play.toggle", getOptions().playToggleEnabled);
        return getOptions().playToggleEnabled;
    }


    /**
     * Is sepia boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isSepiaEnabled(PageType type) {
        getStyleFor(type).sepia = getEffectEnabled(type, "Sepia", getStyleFor(type).sepia, false);
        return getStyleFor(type).sepia;
    }


    /**
     * Is initialized boolean.
     *
     * @return the boolean
     */
    public boolean isInitialized() {
        return initialized;
    }


    /**
     * Loads an entry list with text replacement.
     *
     * @param ctx the ctx
     * @param vfs the vfs
     * @param raw the raw
     * @return the entry list
     */
    public DictionaryData loadEntryWithFlag(Context ctx, BookFile vfs, String raw) {
        return loadTextReplace(ctx, vfs, loadNew(ctx, raw));
    }


    /**
     * Post data message.
     *
     * @param what  the what
     * @param delay the delay
     * @param datas the datas
     * @return the boolean
     */
    public boolean postDataMessage(int what, long delay, String... datas) {
        // Returns false without sending when there is no text handler.
        if (getTextHandler() == null) {
            return false;
        }
        try {
            return AppUtils.sendFileMessageDelayed(getTextHandler(), what, delay, datas);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }


    /**
     * Sets backup to sd.
     *
     * @param en the en
     */
    public void setBackupToSd(boolean en) {
        getNavigator().putBoolean("App", "Config.Backup.SD", en);
    }


    /**
     * Sets search path.
     *
     * @param en the en
     */
    public void setSearchPath(boolean en) {
        if (getOptions().searchPath == en) {
            return;
        }
        getOptions().searchPath = en;
        getNavigator().putBoolean("App", "Search.Path", getOptions().searchPath);
    }


    /**
     * Sets page preview.
     *
     * @param en the en
     */
    public void setPagePreview(boolean en) {
        getNavigator().putBoolean("ImageView", "Page.Move.Preview", en);
    }


    /**
     * Sets download on wifi.
     *
     * @param en the en
     */
    public void setDownloadOnWifi(boolean en) {
        getOptions().downloadOnWifi = en;
        getNavigator().putBoolean("App", "Network.Down.Wifi", getOptions().downloadOnWifi);
    }


    /**
     * Sets auto scroll button.
     *
     * @param en the en
     */
    public void setAutoScrollButton(boolean en) {
        getTextSettings().autoScrollButton = en;
        getNavigator().putBoolean("TextView", "AutoScroll.control.button", getTextSettings().autoScrollButton);
    }


    /**
     * Sets margin top.
     *
     * @param top the top
     */
    public void setMarginTop(int top) {
        // Clamps to 0..500. The value is kept in marginRight and stored under "Margin.Top".
        if (top < 0) {
            top = 0;
        }
        if (top > 500) {
            top = 500;
        }
        if (getTextSettings().marginRight == top) {
            return;
        }
        getTextSettings().marginRight = top;
        getNavigator().putInt("TextView", "Margin.Top", getTextSettings().marginRight);
    }


    /**
     * Sets arrange type.
     *
     * @param type the type
     */
    public void setArrangeType(ArrangeMode type) {
        getTextSettings().textArrangement = type;
        getNavigator().putString("TextView", "Change.Arrange.Type", getTextSettings().textArrangement.name());
    }


    /**
     * Sets icon type.
     *
     * @param type the type
     */
    public void setIconType(InfoDisplayMode type) {
        getOptions().filterType = type;
        getNavigator().putString("App", "File.Icon.Type", getOptions().filterType.name());
    }



    /**
     * Sets saturation level.
     *
     * @param type  the type
     * @param level the level
     */
    public void setSaturationLevel(PageType type, int level) {
        getNavigator().putInt(getViewName(type), "View.Effect.Color.Saturation.Level", level);
    }



    /**
     * Updates the visibility of a view group.
     *
     * @param vg      the vg
     * @param visible the visible
     */
    public void layoutGroup(ViewGroup vg, int visible) {
        updateGroupVisibility(vg, visible, true);
    }


    /**
     * Stores the given entries and writes them out.
     *
     * @param context the context
     * @param list    the list
     * @return the boolean
     */
    public boolean exportEntries(Context context, List list) {
        try {
            StringBuilder txt = new StringBuilder();
            // Every element must be a ConnectionProfile. Any other type throws, and the method
            // returns false.
            for (int k = 0; k < list.size(); k++) {
                ConnectionProfile item = (ConnectionProfile) list.get(k);
                String str = item.toString();
                // Writes each entry into the profile store before the file is written. The store
                // is therefore updated even when writeFtpFile later fails.
                StorageHelper.getInternalVolumes().put(item.getProfileId(), item.toString());
                // One entry per line, with a trailing newline. An empty list writes an empty
                // string.
                txt.append(str).append('\n');
            }
            StorageHelper.registerAllVolumes(context);
            return writeFtpFile(context, txt.toString());
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Sets theme name.
     *
     * @param theme the theme
     */
    public void setThemeName(String theme) {
        getNavigator().putString("App", "App.Theme", theme);
    }


    /**
     * Gets build type.
     *
     * @param context the context
     * @return the build type
     */
    public AppMode getBuildType(Context context) {
        AppMode buildType = AppMode.AAB;
        try {
            if (AppUtils.checkDebuggable(context)) {
                buildType = AppMode.DEBUG;
            } else {
                // A debuggable build is always reported as DEBUG, and the resource checks below
                // are skipped.
                if (!Boolean.parseBoolean(AppUtils.getStringRes(context, R.string.config_isApk))) {
                    buildType = AppMode.APK;
                }
                TestBuildType apkType = TestBuildType.parse(AppUtils.getStringRes(context, R.string.config_appTestApk));
                if (apkType == TestBuildType.APP_TEST_GKO || apkType == TestBuildType.APP_TEST_GKO_N) {
                    buildType = AppMode.APK;
                }
            }
        } catch (Exception e) {
        }
        return buildType;
    }


    /**
     * Gets album folder deny.
     *
     * @return the album folder deny
     */
    public String getAlbumFolderDeny() {
        return getDataPath(".album_folder_deny");
    }


    /**
     * Is pinch zoom enable boolean.
     *
     * @return the boolean
     */
    public boolean isPinchZoomEnabled() {
        return getNavigator().getBoolean("App", "File.List.PinchZoom", true);
    }



    /**
     * Gets color settings.
     *
     * @return the color settings
     */
    public PageAnimation getColorSettings() {
        return colorSettings;
    }



    /**
     * Is image zoom enabled boolean.
     *
     * @return the boolean
     */
    public boolean isImageContrast() {
        return isZoomable(PageType.IMAGE);
    }


    /**
     * Gets icon button alpha.
     *
     * @return the icon button alpha
     */
    public int getOptionButtonAlpha() {
        getOptions().optionButtonAlpha = getNavigator().getInt("App", "Option.Button.Alpha", getOptions().optionButtonAlpha);
        // Clamps to 0..90 on every read. The clamped value is kept in memory but is not written
        // back to storage.
        if (getOptions().optionButtonAlpha > 90) {
            getOptions().optionButtonAlpha = 90;
        }
        if (getOptions().optionButtonAlpha < 0) {
            getOptions().optionButtonAlpha = 0;
        }
        return getOptions().optionButtonAlpha;
    }


    /**
     * Gets next button mode.
     *
     * @return the next button mode
     */
    public ShortcutAction getNextButtonMode() {
        getTextSettings().nextButton = ShortcutAction.parse(
                getNavigator().getString("TextView", "BT.button.next", getTextSettings().nextButton.name()));
        return getTextSettings().nextButton;
    }


    /**
     * Gets page animation 2.
     *
     * @return the page animation 2
     */
    public PageTurnEffect getPageAnimation() {
        getTextSettings().pageAnimation = PageTurnEffect.parse(getNavigator().getString("TextView", "Page.Ani", getTextSettings().pageAnimation.name()));
        return getTextSettings().pageAnimation;
    }


    /**
     * Gets arrange type.
     *
     * @return the arrange type
     */
    public ArrangeMode getArrangeType() {
        getTextSettings().textArrangement = ArrangeMode.fromName(getNavigator().getString("TextView", "Change.Arrange.Type", getTextSettings().textArrangement.name()));
        return getTextSettings().textArrangement;
    }


    /**
     * Gets icon type.
     *
     * @return the icon type
     */
    public InfoDisplayMode getIconType() {
        getOptions().filterType = InfoDisplayMode.parse(getNavigator().getString("App", "File.Icon.Type", getOptions().filterType.name()));
        return getOptions().filterType;
    }


    /**
     * Is button enable boolean.
     *
     * @return the boolean
     */
    public boolean isBluetoothEnabled() {
        getOptions().bluetoothEnabled = getNavigator().getBoolean("App", "BT.use", getOptions().bluetoothEnabled);
        return getOptions().bluetoothEnabled;
    }


    /**
     * Is sharp boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isSharpEnabled(PageType type) {
        getStyleFor(type).sharp = getEffectEnabled(PageType.TEXT, "Sharp", getStyleFor(type).sharp, true);
        return getStyleFor(type).sharp;
    }


    /**
     * Is backup auto boolean.
     *
     * @return the boolean
     */
    public boolean isBackupAuto() {
        return getNavigator().getBoolean("App", "Config.Backup.Auto", true);
    }



    /**
     * Loads the default entry list with text replacement.
     *
     * @param ctx the ctx
     * @param vfs the vfs
     * @return the entry list
     */
    public DictionaryData loadEntryDefault(Context ctx, BookFile vfs) {
        return loadTextReplace(ctx, vfs, null);
    }


    /**
     * Post message alt.
     *
     * @param what  the what
     * @param datas the datas
     * @return the boolean
     */
    public boolean sendMessageAlt(int what, String... datas) {
        return AppUtils.sendFileMessageNow(getTextHandler(), what, datas);
    }



    /**
     * Sets default path.
     *
     * @param ctx  the ctx
     * @param path the path
     */
    public void setDefaultPath(Context ctx, String path) {
        // null is treated as an empty path. An empty path clears the stored default.
        if (path == null) {
            path = "";
        }
        String str = "";
        if (!path.isEmpty()) {
            FileRecord u = FileRecord.parse(StorageHelper.trimPath(ctx, path));
            // When the path cannot be parsed, the method returns without changing either
            // currentPath or the stored value.
            if (u == null) {
                return;
            }
            String idx = u.getFirstSegment();
            // The root part is converted only when the record asks for it. The record's path is
            // then trimmed again and stored (the home path, not the record's text).
            if (u.isDirectory()) {
                idx = AppUtils.withTrailingSlash(idx);
            }
            u.setSegment(0, idx);
            str = StorageHelper.trimPath(ctx, u.getFirstSegment());
            currentPath = str;
        } else {
            currentPath = "";
        }
        // The stored value is normalized, but currentPath keeps the unnormalized form.
        getNavigator().putString("App", "Path.Def", TextUtils2.encodeEz(str));
    }


    /**
     * Sets search type.
     *
     * @param type the type
     */
    public void setSearchType(TitleMode type) {
        if (getOptions().searchType == type) {
            return;
        }
        getOptions().searchType = type;
        getNavigator().putString("App", "Search.Type", getOptions().searchType.name());
    }



    /**
     * Sets image quality.
     *
     * @param quality the quality
     */
    public void setImageQuality(Clock quality) {
        getImageSettings().imageQuality = quality;
        getNavigator().putString("ImageView", "Image.Quality", getImageSettings().imageQuality.name());
    }


    /**
     * Sets list on wifi.
     *
     * @param en the en
     */
    public void setListOnWifi(boolean en) {
        getOptions().listOnWifi = en;
        getNavigator().putBoolean("App", "Network.List.Wifi", getOptions().listOnWifi);
    }


    /**
     * Sets tts auto start.
     *
     * @param autoStart the auto start
     */
    public void setTtsAutoStart(boolean autoStart) {
        getNavigator().putBoolean("TextView", "TTS.AutoStart.timer", autoStart);
    }


    /**
     * Sets page animation 2.
     *
     * @param type the type
     */
    public void setPageAnimation(PageTurnEffect type) {
        getTextSettings().pageAnimation = type;
        getNavigator().putString("TextView", "Page.Ani", getTextSettings().pageAnimation.name());
    }


    /**
     * Sets arrange space.
     *
     * @param en the en
     */
    public void setArrangeSpace(boolean en) {
        getNavigator().putBoolean("App", "Change.Arrange.Space", en);
    }


    /**
     * Sets epub thumbnail enable.
     *
     * @param en the en
     */
    public void setEpubThumbnail(boolean en) {
        saveBoolean("File.Icon.Thumb.epub", en);
    }


    /**
     * Sets sharp effect.
     *
     * @param type   the type
     * @param enable the enable
     */
    public void setSharpEffect(PageType type, boolean enable) {
        getStyleFor(type).sharpEffect = enable;
        getNavigator().putBoolean(getViewName(type), "View.Effect.Color.Sharp", enable);
    }



    /**
     * Refresh.
     */
    public void refreshState() {
        // Resets lastModified and the activity and sync state on every call, including calls that
        // the one-second guard below then cuts short. The catch lets a failure in either static
        // helper leave the rest of the refresh running.
        try {
            lastModified = 0L;

            try {
                ActivityTracker.reset();
                SyncManager.markSyncTime();
            } catch (Exception e) {
            }

            // ignore repeated refreshes within one second
            if (expiry > 0 && System.currentTimeMillis() - expiry < 1000L) {
                return;
            }
            expiry = System.currentTimeMillis();
            // Opens a ten-second window measured from now. A refresh at time T sets refreshUntil
            // to T + 10000 ms.
            getOptions().refreshUntil = System.currentTimeMillis() + 10000L;
            int autoOff = getKeepScreenMode();
            // The return value is discarded and only the call itself happens here. Keep the order:
            // it runs after getKeepScreenMode and before setBusy.
            getKeepScreenMillis();
            // Busy is cleared only when the effective timeout level is 0. Any other level leaves
            // the busy state as it was.
            if (autoOff == 0) {
                setBusy(false);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Apply brightness.
     *
     * @param ctx the ctx
     * @param app the app
     */
    public void applyBrightness(Activity ctx, boolean app) {
        if (ctx == null) {
            return;
        }
        try {
            // Runs before the window check, so the capture happens even for an activity without a
            // window.
            captureScreenBrightness(ctx);
            if (ctx.getWindow() == null) {
                return;
            }
            int brightness = getScreenBright(ctx);
            WindowManager.LayoutParams params = ctx.getWindow().getAttributes();
            if (!app) {
                // Maps the 0..100 brightness setting onto the window's 0.0..1.0 scale. For
                // example, 40 gives 0.4f.
                params.screenBrightness = brightness / 100.0f;
                ctx.getWindow().setAttributes(params);
            } else if (getOptions().hasSavedBrightness) {
                params.screenBrightness = getOptions().savedBrightness;
                ctx.getWindow().setAttributes(params);
                // -1 is the window setting that hands brightness back to the system. It is written
                // as a second setAttributes call, right after the saved value.
                params.screenBrightness = -1; // reset
                ctx.getWindow().setAttributes(params);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Gets app close mode.
     *
     * @return the app close mode
     */
    public SleepTimer getAppCloseMode() {
        return SleepTimer.parse(getNavigator().getString("App", "App.Close.Auto", SleepTimer.NONE.name()));
    }



    /**
     * Gets album folder.
     *
     * @return the album folder
     */
    public String getAlbumFolder() {
        return getDataPath(".album_folder");
    }


    /**
     * Is net button on boolean.
     *
     * @return the boolean
     */
    public boolean isNetworkButtonShown() {
        return getNavigator().getBoolean("App", "File.List.Button.Network", true);
    }



    /**
     * Is view animated boolean.
     *
     * @return the boolean
     */
    public boolean isViewAnimated() {
        return getNavigator().getBoolean("ImageView", "View.Ani", false);
    }


    /**
     * Is image enable boolean.
     *
     * @return the boolean
     */
    public boolean isImageBold() {
        return isBold(PageType.IMAGE);
    }


    /**
     * Gets run type.
     *
     * @return the run type
     */
    public InputGesture getRunType() {
        InputGesture old_runType = getOptions().runType;
        // The current in-memory value is the fallback when nothing is stored.
        getOptions().runType = InputGesture.parse(getNavigator().getString("App", "Option.View.RunType", old_runType.name()));

        // A stored value that differs from the in-memory one is passed through setRunType, so
        // anything that reacts to a run-type change also runs when the change comes from storage.
        if (getOptions().runType != old_runType) {
            setRunType(getOptions().runType);
        }

        return getOptions().runType;
    }


    /**
     * Gets page line count.
     *
     * @return the page line count
     */
    public int getPageLineCount() {
        getTextSettings().pageLineCount = getNavigator().getInt("TextView", "BT.button.page.line", getTextSettings().pageLineCount);
        return getTextSettings().pageLineCount;
    }


    /**
     * Is clip split en boolean.
     *
     * @return the boolean
     */
    public boolean isClipTextEnabled() {
        return getNavigator().getBoolean("TextView", "Page.ClipText", false);
    }


    /**
     * Is arrange space on boolean.
     *
     * @return the boolean
     */
    public boolean isArrangeSpaceOn() {
        boolean b = false;
        // Returns false unless the viewer is busy, whatever is stored.
        if (this.isBusy()) {
            b = getNavigator().getBoolean("App", "Change.Arrange.Space", false);
        }
        return b;
    }



    /**
     * Is epub thumbnail en enable boolean.
     *
     * @return the boolean
     */
    public boolean isEpubThumbnailEnabled() {
        return readFlag("File.Icon.Thumb.epub");
    }


    /**
     * Is hex color boolean.
     *
     * @return the boolean
     */
    public boolean isHexColorMode() {
        return getNavigator().getBoolean("App", "Color.HexMode", true);
    }



    /**
     * Is gray low boolean.
     *
     * @param type the type
     * @return the boolean
     */
    public boolean isGrayLow(PageType type) {
        getStyleFor(type).grayLow = getTextArtEnabled(type, "Gray", "Low", getStyleFor(type).grayLow);
        return getStyleFor(type).grayLow;
    }


    /**
     * Is backup to sd boolean.
     *
     * @return the boolean
     */
    public boolean isBackupToSd() {
        return getNavigator().getBoolean("App", "Config.Backup.SD", false);
    }


    /**
     * Runs the runnable on the ui thread.
     *
     * @param r the r
     */
    public void runOnUi(Runnable r) {
        // With no image handler the runnable is dropped, even when the call comes from the main
        // thread.
        if (getImageHandler() == null || r == null) {
            return;
        }
        try {
            // On the main thread the runnable runs inline, and any exception it throws is
            // swallowed. From other threads it is posted to the image handler.
            if (ThreadUtil.checkMainThread(false)) {
                r.run();
            } else {
                getImageHandler().post(r);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Sets close auto mode.
     *
     * @param mode the mode
     */
    public void setAppCloseMode(SleepTimer mode) {
        getNavigator().putString("App", "App.Close.Auto", mode.name());
    }



    /**
     * Sets device show.
     *
     * @param en the en
     */
    public void setDeviceShown(boolean en) {
        getOptions().deviceShown = en;
        getNavigator().putBoolean("App", "Device.Show", getOptions().deviceShown);
    }


    /**
     * Sets search zip.
     *
     * @param en the enable
     */
    public void setSearchZip(boolean en) {
        getOptions().searchZip = en;
        getNavigator().putBoolean("App", "Search.Zip", getOptions().searchZip);
    }



    /**
     * Sets image view enabled.
     *
     * @param en the en
     */
    public void setImageShown(boolean en) {
        setViewEnabled(PageType.IMAGE, en);
    }



    /**
     * Stores the banner date, 16 hours from now.
     *
     * @param ctx the ctx
     * @return the stored banner date, or 0
     */
    public long saveBannerDate(Context ctx) {
        try {
            // When refreshIfNeeded reports true, nothing is stored and 0 is returned. The callers
            // treat 0 as "no date stored".
            if (refreshIfNeeded()) {
                return 0L;
            }
            if (ctx == null) {
                return 0L;
            }
            SharedPreferences pref = ctx.getSharedPreferences("ezview.banner.user.date", 0);
            if (pref == null) {
                return 0L;
            }
            SharedPreferences.Editor en = pref.edit();
            if (en == null) {
                return 0L;
            }
            // 16 h × 60 × 60 × 1000 = 57,600,000 ms from now. The long factor makes the whole
            // product a long.
            this.bannerDate = System.currentTimeMillis() + 16 * 60 * 60 * 1000L;
            en.putLong("banner.date", this.bannerDate);
            // apply() writes asynchronously, but the in-memory bannerDate is already updated when
            // this returns.
            en.apply();
            return this.bannerDate;
        } catch (Exception ignored) {
        }
        return 0L;
    }



    /**
     * Sets next button mode.
     *
     * @param mode the mode enable
     */
    public void setNextButtonMode(ShortcutAction mode) {
        getTextSettings().nextButton = mode;
        getNavigator().putString("TextView", "BT.button.next", getTextSettings().nextButton.name());
    }


    /**
     * Sets clip split en.
     *
     * @param en the en
     */
    public void setClipText(boolean en) {
        getNavigator().putBoolean("TextView", "Page.ClipText", en);
    }


    /**
     * Sets text processing.
     *
     * @param type the type
     */
    public void setTextProcessing(SearchMode type) {
        getTextSettings().textProcessingType = type;
        // Sets a static flag, so the choice affects every TextDecoder and not just this viewer. It
        // is true only for FAST.
        TextDecoder.preferSingleByte = getTextSettings().textProcessingType == SearchMode.FAST;
        getNavigator().putString("TextView", "Text.Processing.Type", getTextSettings().textProcessingType.name());
    }


    /**
     * Sets image thumbnail enable.
     *
     * @param on the on
     */
    public void setImageThumbnail(boolean on) {
        saveBoolean("File.Icon.Thumb.image", on);
    }



    /**
     * Sets sharp level.
     *
     * @param type  the type
     * @param level the level
     */
    public void setSharpLevel(PageType type, int level) {
        getNavigator().putInt(getViewName(type), "View.Effect.Color.Sharp.Level", level);
    }



    public void startDisplay(Activity activity, View anchor, PowerManager.WakeLock wakeLock) {
        try {
            ActivityTracker.markTimestamp();
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            // 중지
            if (lastBack > 0 && System.currentTimeMillis() - lastBack < 1000) {
                return;
            }

            if (!isActivityAlive(activity)) {
                return;
            }

            startAt = 0L;
            try {
                // If the activity started finishing during the sync, the saved time is reset to 0,
                // so the +10 s stamp below is never written for a closing screen.
                SyncManager.markSyncTime();

                if (activity.isFinishing()) {
                    ViewerOptions options = getOptions();
                    options.lastSavedTime = 0L;
                    return;
                }
            } catch (Exception e) {
            }

            lastBack = System.currentTimeMillis();
            ViewerOptions options = getOptions();
            // Puts the saved time 10 seconds ahead of now.
            options.lastSavedTime = System.currentTimeMillis() + 10000L;

            int level = getKeepScreenMode();
            long autoSleep = getKeepScreenMillis();

            // A timeout level of 0 releases the wake lock and applies the window settings without
            // keep-awake; any other level holds the lock.
            if (level == 0) {
                releaseWakeLock(wakeLock);
                applyWindowSettings(activity, anchor, false);
            } else {
                // Uses the auto-sleep time when it is over one minute; otherwise the lock is held
                // for one hour. For example, a 30 s auto-sleep gives a 3,600,000 ms lock.
                long wakeTime = autoSleep > 1000 * 60 ? autoSleep : 1000 * 60 * 60;
                acquireWakeLock(wakeLock, wakeTime);
                applyWindowSettings(activity, anchor, true);
            }

        } catch (Exception e) {
        }
    }


    public void checkAppTest(Context context) {
        if (isEnabledCheck()) {
            return;
        }

        try {
            String value = AppUtils.getStringRes(context, R.string.app_test);
            TestBuildType test = TestBuildType.fromName(value);

            if (test == TestBuildType.APP_TEST_GKO ||
                    test == TestBuildType.APP_TEST_GKO_N) {

                // The file check runs only once. Later calls only re-run initHud, and only if the
                // first check found the file.
                if (fetchFlag) {
                    if (autoScrollFlag) {
                        initHud();
                    }
                    return;
                }

                fetchFlag = true;
                autoScrollFlag = false;

                String rootPath = StorageHelper.getInternalRootPath(context);
                rootPath = AppUtils.joinPath(rootPath, AppUtils.getStringRes(context, R.string.id_aapb));
                rootPath = StorageHelper.resolvePath(context, rootPath);

                if (FileUtils.isValidFile(context, rootPath)) {
                    autoScrollFlag = true;
                    initHud();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Sizes the bottom inset bar and returns the height applied, in pixels. It returns 0, with the
     * bar hidden, whenever the activity is null, the window fits system windows, the OS is below
     * P, or an exception occurs.
     */
    public int updateBottomBarHeight(
            Activity activity,
            View layout,
            View barView,
            boolean fullscreen,
            boolean applyRoundInset) {

        if (activity == null) {
            return 0;
        }

        try {
            if (AppUtils.contentFitsSystemWindows(activity)) {
                AppUtils.hideView(barView);
                return 0;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                AppUtils.hideView(barView);
                return 0;
            }

            if (Build.VERSION.SDK_INT >= 99999) {
                AppUtils.hideView(barView);
                return 0;
            }

            int bottomPadding = AppUtils.getNavigationBarHeight(activity);
            NotchMode mode = getEffectiveFullScreen(activity, fullscreen);

            // In NORMAL mode the navigation-bar padding is kept only on API 35 or later.
            if (mode == NotchMode.NORMAL) {
                if (!isApi35OrLater()) {
                    bottomPadding = 0;
                }

            } else {

                if (!AppUtils.isPortraitWindowTall(activity)) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // R 미만에서는 ShortEdges Cutout이 있을 때만 패딩 적용
                        if (!AppUtils.usesShortEdgesCutout(activity)) {
                            bottomPadding = 0;
                        }
                    }

                    if (fullscreen && mode.isHidden()) {
                        bottomPadding = 0;
                    }
                }

                // When not in fullscreen, a hidden mode always drops the padding, whatever the
                // window shape.
                if (!fullscreen && mode.isHidden()) {
                    bottomPadding = 0;
                }
            }

            // Below API 35, the padding is cleared for a visible or enabled mode unless a rounded
            // inset was asked for, the title is shown at the bottom, and the mode is notched.
            if ((!mode.isHidden() || mode.isEnabled())) {
                if (!applyRoundInset || !isTitleShow() || !isTitleShown(VerticalAlign.BOTTOM) ||
                        (!isApi35OrLater() && !mode.isNotched())) {
                    if (!isApi35OrLater()) {
                        bottomPadding = 0;
                    }
                }
            }

            if (layout != null) {
                // -2 is WRAP_CONTENT, so the container resizes around the new bar height.
                layout.getLayoutParams().height = -2;
            }

            if (barView != null) {
                barView.getLayoutParams().height = bottomPadding;
            }

            // The bar is shown only when the final padding is positive.
            AppUtils.toggleGone(barView, bottomPadding > 0);
            return bottomPadding;
        } catch (Exception e) {
        }

        return 0;
    }



    public PageViewer getPageViewer() {
        return pageViewer;
    }



    public String getBookmarkFileName() {
        return getEasyviewFile(".bmk");
    }



    public boolean isOpdsButtonEnabled() {
        return getNavigator().getBoolean(
                "App",
                "File.List.Button.OPDS",
                true
        );
    }



    public AutoCropLevel getImageAutoCropLevel() {
        // Re-reads the stored level on every call. The cached value is used as the default, so a
        // missing key keeps the current level.
        getImageSettings().autoCropLevel = AutoCropLevel.fromName(
                getNavigator().getString(
                        "ImageView",
                        "Cut.AutoCrop.Type",
                        getImageSettings().autoCropLevel.name()
                )
        );

        // When auto crop is off, the level is always NONE. When it is on, a stored NONE is raised
        // to LEVEL_1, so an enabled crop never reports NONE.
        if (!isAutoCropEnabled()) {
            getImageSettings().autoCropLevel = AutoCropLevel.NONE;
        } else if (getImageSettings().autoCropLevel == AutoCropLevel.NONE) {
            getImageSettings().autoCropLevel = AutoCropLevel.LEVEL_1;
        }

        return getImageSettings().autoCropLevel;
    }



    public boolean isImageBoldMore() {
        return isBoldMore(PageType.IMAGE);
    }



    public boolean isPageLinkMove() {
        return getNavigator().getBoolean(
                "App",
                "Page.Move.Link",
                true
        );
    }



    public ButtonAction getPlayPauseButton() {
        getTextSettings().playPauseButton = ButtonAction.fromName(
                getNavigator().getString(
                        "TextView",
                        "BT.button.play_pause",
                        getTextSettings().playPauseButton.name()
                )
        );
        return getTextSettings().playPauseButton;
    }



    public boolean isPageLastFill() {
        return getNavigator().getBoolean(
                "TextView",
                "Page.Last.Fill",
                false
        );
    }



    public SearchMode getTextProcessingType() {
        getTextSettings().textProcessingType = SearchMode.fromName(
                getNavigator().getString(
                        "TextView",
                        "Text.Processing.Type",
                        getTextSettings().textProcessingType.name()
                )
        );

        // Side effect: the FAST mode switches the shared TextDecoder to prefer single-byte
        // decoding, for every caller.
        TextDecoder.preferSingleByte =
                (getTextSettings().textProcessingType == SearchMode.FAST);

        return getTextSettings().textProcessingType;
    }



    public boolean isThumbImageEnabled() {
        return readFlag("File.Icon.Thumb.image");
    }



    public boolean isColorBright(PageType target) {
        // When not busy, it returns false without reading or updating the cached style flag.
        if (!isBusy()) {
            return false;
        }

        // This is an assignment: the stored value is cached into the style and also returned.
        return getStyleFor(target).brightEffect = getNavigator().getBoolean(
                getViewName(target),
                "View.Effect.Color.Bright",
                false
        );
    }



    public boolean isColorLow(PageType target) {
        getStyleFor(target).colorLow = getTextArtEnabled(
                target,
                "Color",
                "Low",
                getStyleFor(target).colorLow
        );

        return getStyleFor(target).colorLow;
    }



    public boolean isCapitalMode() {
        boolean capital = (getOptions().fileNameType == CapitalMode.CAPITAL);
        // Side effect: sets the shared ListBinder.decodeNames flag to match the shortcut type.
        ListBinder.decodeNames = capital;
        return capital;
    }


    public void postToMainThread(Runnable task) {
        if (getTextHandler() == null || task == null) {
            return;
        }

        try {
            // On the main thread the task runs at once and in line; otherwise it is queued on the
            // text handler. A null handler or task does nothing.
            if (ThreadUtil.checkMainThread(false)) {
                task.run();
                return;
            }
            getTextHandler().post(task);
        } catch (Exception e) {
        }
    }



    public void setTopMenuFile(boolean enabled) {
        getNavigator().putBoolean(
                "App",
                "Menu.File.Top",
                enabled
        );
    }


    public void setAppCacheDownPath(StorageType loadType) {
        getNavigator().putString(
                "App",
                "App.Cache.Down.Path",
                loadType.name()
        );
    }


    public void setFolderIconType(MarkerStyle text) {
        getOptions().folderIconType = text;
        getNavigator().putString(
                "App",
                "Folder.Icon.Type",
                getOptions().folderIconType.name()
        );
    }


    public void setImageScreenOrientation(int orientation) {
        getImageSettings().orientation = orientation;
        getNavigator().putInt(
                "ImageView",
                "Screen.Orientation",
                getImageSettings().orientation
        );
    }


    public void setNextFile(NextFileMode openMode) {
        getOptions().nextFile = openMode;
        getNavigator().putString(
                "App",
                "File.Next",
                getOptions().nextFile.name()
        );
    }


    /**
     * Clamps the count to 0..20, for example 25 becomes 20 and -3 becomes 0. Nothing is written
     * when the value is unchanged.
     */
    public void setPageLineCount(int arrange) {
        if (arrange < 0) {
            arrange = 0;
        }
        if (arrange > 20) {
            arrange = 20;
        }

        if (getTextSettings().pageLineCount == arrange) {
            return;
        }

        getTextSettings().pageLineCount = arrange;

        getNavigator().putInt(
                "TextView",
                "BT.button.page.line",
                getTextSettings().pageLineCount
        );
    }


    public void setPageLastFill(boolean type) {
        getNavigator().putBoolean(
                "TextView",
                "Page.Last.Fill",
                type
        );
    }


    public void setArrangeReplacePreset(ReplacePreset type) {
        getNavigator().putString(
                "App",
                "Change.Arrange.Replace.preset",
                type.name()
        );
    }


    public void setPdfThumb(boolean value) {
        saveBoolean("File.Icon.Thumb.pdf", value);
    }


    public void setAlphaMode(ProgressPercent value) {
        getOptions().controlAlpha = value;
        getNavigator().putString(
                "App",
                "View.Control.Alpha",
                getOptions().controlAlpha.name()
        );
    }


    public void initDelegate(Context context) {
        cacheSize = loadTheme(context);
    }


    // Removes the stored entries of the named preferences file.
    public boolean clearPreferences(Context context, String name) {
        if (context == null) {
            return false;
        }

        try {
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            SharedPreferences.Editor editor = preferences.edit();

            if (editor == null) {
                return false;
            }

            editor.remove("file");
            editor.remove("pos");
            editor.remove("date");
            editor.clear();
            editor.apply();

            return true;
        } catch (Exception e) {
            // 에러 발생
        }

        return false;
    }


    /**
     * Sets the status-bar spacer height. A null header is allowed only when shortcut is true.
     */
    public void updateTopPadding(
            Activity activity,
            View header,
            View appbar,
            boolean shortcut) {
        if (activity == null) {
            return;
        }

        if (!shortcut && header == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                AppUtils.hideView(appbar);
                return;
            }

            int android = Build.VERSION.SDK_INT;
            // Only API 35 and later get a top spacer; on earlier versions the appbar is hidden.
            if (android <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                AppUtils.hideView(appbar);
                return;
            }

            int applyTop = AppUtils.getStatusBarHeight(activity);
            NotchMode fullscreen = getEffectiveFullScreen(activity, false);

            // Notched fullscreen and wide windows get no top spacer.
            if (fullscreen.isNotched()) {
                applyTop = 0;
            }

            if (AppUtils.isWideWindow(activity)) {
                applyTop = 0;
            }

            if (header != null) {
                ViewGroup.LayoutParams params = header.getLayoutParams();
                // -2 is WRAP_CONTENT.
                params.height = -2;
            }

            if (appbar != null) {
                ViewGroup.LayoutParams params = appbar.getLayoutParams();
                params.height = applyTop;
            }

            AppUtils.toggleGone(appbar, applyTop > 0);
        } catch (Exception e) {
        }
    }


    public boolean isCompatMode() {
        return getNavigator().getBoolean(
                "App",
                "App.Compat.Mode",
                true
        );
    }



    public String getFavoriteSuffix() {
        return getEasyviewFile(".fav");
    }


    public boolean isShowUnsupported() {
        // The static flag in FileExtensions is overwritten with the stored value. Its current
        // value only serves as the default when the key is missing.
        FileExtensions.restricted = getNavigator().getBoolean(
                "App",
                "File.List.Show.Unsupport",
                FileExtensions.restricted
        );

        return FileExtensions.restricted;
    }



    /**
     * Reads the same key as getImageAutoCropLevel but parses it as AutoCropColor, defaulting to ALL.
     */
    public AutoCropColor getAutoCropTypeValue() {
        return AutoCropColor.fromName(
                getNavigator().getString(
                        "ImageView",
                        "Cut.AutoCrop.Type",
                        AutoCropColor.ALL.name()
                )
        );
    }



    public boolean isImageGray() {
        return isGrayEnabled(PageType.IMAGE);
    }



    public DownloadMode getNetworkDownLimit() {
        return DownloadMode.fromName(
                getNavigator().getString(
                        "App",
                        "Network.Down.Limit",
                        getOptions().downloadMode.name()
                )
        );
    }



    public ButtonAction getPrevButton() {
        getTextSettings().prevButton = ButtonAction.fromName(
                getNavigator().getString(
                        "TextView",
                        "BT.button.prev",
                        getTextSettings().prevButton.name()
                )
        );
        return getTextSettings().prevButton;
    }



    public PageMoveMode getPageMove() {
        getTextSettings().pageMove = PageMoveMode.fromName(
                getNavigator().getString(
                        "TextView",
                        "Page.Move",
                        getTextSettings().pageMove.name()
                )
        );
        return getTextSettings().pageMove;
    }



    public ReplacePreset getReplacePreset() {
        return ReplacePreset.fromName(
                getNavigator().getString(
                        "App",
                        "Change.Arrange.Replace.preset",
                        ReplacePreset.DEFAULT.name()
                )
        );
    }



    public boolean isPdfThumbEnabled() {
        return readFlag("File.Icon.Thumb.pdf");
    }



    public int getBrightLevel(PageType target) {
        int level = getNavigator().getInt(
                getViewName(target),
                "View.Effect.Color.Bright.Level",
                0
        );

        // Stored levels outside the mapper's range are clamped before use.
        return brightnessMapper.clampLevel(level);
    }



    public boolean isGrayHigh(PageType target) {
        getStyleFor(target).grayHigh = getTextArtEnabled(
                target,
                "Gray",
                "High",
                getStyleFor(target).grayHigh
        );

        return getStyleFor(target).grayHigh;
    }



    public boolean isFullScreenNotch(Activity activity) {

        NotchMode mode = getDisplayCutout(activity);

        // True only for the two hidden fullscreen modes.
        if (mode == NotchMode.FULL_HIDE || mode == NotchMode.FULL_NOTCH_HIDE) {
            return true;
        }

        return false;
    }



    public void setMenuUi(HistoryScope alarmMode) {
        getNavigator().putString(
                "App",
                "App.Menu.UI",
                alarmMode.name()
        );
    }


    public void setCacheDownTime(HistoryRetention loadExpiry) {
        getOptions().cacheDownTime = loadExpiry;
        getNavigator().putString(
                "App",
                "App.Cache.Down.Time",
                getOptions().cacheDownTime.name()
        );

        // The new expiry is pushed to CachePolicy at once, in milliseconds, not only persisted.
        CachePolicy.applyExpiry(getCacheDownMillis());
    }


    public void setFolderSort(ItemType sort) {
        getNavigator().putString(
                "App",
                "File.Sort.Folder",
                sort.name()
        );
    }


    public void setShuffle(boolean value) {
        getNavigator().putBoolean(
                "ImageView",
                "View.Shuffle",
                value
        );
    }


    public void setStartup(ConfirmMode startup) {
        getOptions().startup = startup;
        getNavigator().putString(
                "App",
                "File.Startup",
                getOptions().startup.name()
        );
    }


    public void setPlayPauseButton(ButtonAction page) {
        getTextSettings().playPauseButton = page;
        getNavigator().putString(
                "TextView",
                "BT.button.play_pause",
                getTextSettings().playPauseButton.name()
        );
    }


    public void setPageMove(PageMoveMode pageMove) {
        getTextSettings().pageMove = pageMove;

        getNavigator().putString(
                "TextView",
                "Page.Move",
                getTextSettings().pageMove.name()
        );
    }


    public void setArrangeReplaceRegex(boolean enabled) {
        getNavigator().putBoolean(
                "App",
                "Change.Arrange.Replace.regex",
                enabled
        );
    }


    public void setTextThumb(boolean value) {
        saveBoolean("File.Icon.Thumb.text", value);
    }


    public void setAniEffect(PageTurnEffect type) {
        getOptions().fileAnimation = type;
        getNavigator().putString(
                "App",
                "File.Ani",
                getOptions().fileAnimation.name()
        );
    }


    // 포인트 사용
    public long consumePoint(Context context, long num) {

        // Any amount under 1000 is charged as 1500. For example, num = 500 deducts 1500 points.
        if (num < 1000) {
            num = 1500;
        }

        try {
            if (isEnabledCheck()) {
                return -1;
            }

            if (num == 0) {
                return -1;
            }

            if (context == null) {
                return -1;
            }

            SharedPreferences preferences = context.getSharedPreferences(
                    "ezview.banner.user.reward",
                    Context.MODE_PRIVATE);
            if (preferences == null) {
                return -1;
            }

            // The balance is kept under "point" in its own preferences file. If the balance is
            // short, an error message is shown and nothing is deducted.
            long userPoint = preferences.getLong("point", 0);
            if (userPoint < num) {
                // 잔여 포인트 부족
                MessageDispatcher.showResource(context, LogFilter.ERROR, R.string.point_remain_lack);
                return -1;
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return 0;
            }

            userPoint -= num;

            editor.putLong("point", userPoint);
            editor.apply();

            // Returns the remaining balance. -1 means the charge was refused or failed, and 0
            // means no editor was available.
            return userPoint;
        } catch (Exception e) {
        }

        return -1;
    }


    // 리스트 시트거꾸로
    public List reverseList(Context context, List src, boolean alarm) {
        PendingMessageHolder.initLibrary(context);

        if (!alarm) {
            return new ArrayList(src);
        }

        List dst = new ArrayList();

        for (int i = src.size() - 1; i >= 0; --i) {
            dst.add(src.get(i));
        }

        return dst;
    }


    public boolean isMenuFileTop() {
        return getNavigator().getBoolean(
                "App",
                "Menu.File.Top",
                true
        );
    }



    public String getFavCateSuffix() {
        return getEasyviewFile(".fav_cate");
    }



    public ListSplit getSplitMode() {

        getOptions().listSplit = ListSplit.fromName(
                getNavigator().getString(
                        "App",
                        "File.List.Split",
                        getOptions().listSplit.name()
                )
        );

        return getOptions().listSplit;
    }



    public boolean isAutoCropEnabled() {
        if (!isReady()) {
            return false;
        }

        return getNavigator().getBoolean(
                "ImageView",
                "Cut.AutoCrop.Use",
                false
        );
    }



    public boolean isImageColorHigh() {
        return isHighEffect(PageType.IMAGE);
    }



    public boolean isNetworkProgressBar() {
        return getNavigator().getBoolean(
                "App",
                "Network.Down.ProgressBar",
                false
        );
    }



    public String getBackColor() {
        // For a user of a version before the notice (white text, see getTextColor) the default
        // becomes opaque black. A stored "Color.Back" value still overrides it.
        if (!isFirstRunSince20240501()) {
            getTextSettings().backgroundColor = "#FF000000";
        }

        getTextSettings().backgroundColor = getNavigator().getString(
                "TextView",
                "Color.Back",
                getTextSettings().backgroundColor
        );

        return getTextSettings().backgroundColor;
    }



    public boolean isPagePrevLine() {
        getTextSettings().prevLine = getNavigator().getBoolean(
                "TextView",
                "Page.PrevLine",
                getTextSettings().prevLine
        );

        return getTextSettings().prevLine;
    }



    public boolean isArrangeRegex() {
        return getNavigator().getBoolean(
                "App",
                "Change.Arrange.Replace.regex",
                false
        );
    }



    public boolean isTextThumbEnabled() {
        return readFlag("File.Icon.Thumb.text");
    }



    public float getBrightValue(PageType target) {
        return brightnessMapper.toValue(getBrightLevel(target));
    }



    public boolean isColorHigh(PageType target) {
        getStyleFor(target).colorHigh = getTextArtEnabled(
                target,
                "Color",
                "High",
                getStyleFor(target).colorHigh
        );

        return getStyleFor(target).colorHigh;
    }



    public void setAppMode(RefreshMode type) {
        try {
            getOptions().appMode = type;

            getNavigator().putString(
                    "App",
                    "App.Mode",
                    getOptions().appMode.name()
            );

            // Stores a yyyyMMddHHmmss stamp next to the mode on every change. Failures are
            // ignored, so the mode may be written without the stamp.
            getNavigator().putString(
                    "App",
                    "App.Mode.Date",
                    AppUtils.formatDate(0, "yyyyMMddHHmmss")
            );
        } catch (Exception e) {
        }
    }


    public void setFinishOpenNext(ResumeMode openNextFile) {
        getNavigator().putString(
                "App",
                "File.Finish.OpenNext",
                openNextFile.name());
    }


    // 전체화면 및 네비게이션 표시/숨김 적용
    public void applyFullScreen(Activity activity, NotchMode screenType, boolean devicePadding) {
        screenType = adjustNotchMode(activity, screenType);

        boolean navigationBar = true;
        boolean statusBar = false;

        // FULL and FULL_HIDE always drop the device padding, and the two HIDE modes also set the
        // status-bar flag. FULL_NOTCH and FULL_NOTCH_HIDE keep the requested padding. Every other
        // mode clears the navigation-bar flag and the padding.
        if (screenType == NotchMode.FULL) {
            devicePadding = false;
        } else if (screenType == NotchMode.FULL_HIDE) {
            devicePadding = false;
            statusBar = true;
        } else if (screenType == NotchMode.FULL_NOTCH) {
            // keeps the requested padding
        } else if (screenType == NotchMode.FULL_NOTCH_HIDE) {
            statusBar = true;
        } else {
            navigationBar = false;
            devicePadding = false;
        }

        AppUtils.applyWindowMode(activity, navigationBar, statusBar, devicePadding);
    }


    public void setSplitType(ViewLayout pdfSplit) {
        getImageSettings().splitType = pdfSplit;

        getNavigator().putString(
                "ImageView",
                "Split.Type",
                getImageSettings().splitType.name()
        );
    }


    public void setTheme(String theme) {
        // A null or empty name falls back to "system".
        if (theme == null || theme.isEmpty()) {
            theme = "system";
        }

        ThemeUtils.setThemeName(theme);

        try {
            // Any theme other than light switches the app mode to HIGH before the name is stored.
            if (!ThemeUtils.getThemeName().equalsIgnoreCase("light")) {
                setAppMode(RefreshMode.HIGH);
            }
        } catch (Exception e) {
        }

        setThemeName(theme);
    }



    public void setPrevButton(ButtonAction page) {
        getTextSettings().prevButton = page;

        getNavigator().putString(
                "TextView",
                "BT.button.prev",
                getTextSettings().prevButton.name()
        );
    }



    public void setPrevLine(boolean isPrevLine) {
        getTextSettings().prevLine = isPrevLine;

        getNavigator().putBoolean(
                "TextView",
                "Page.PrevLine",
                getTextSettings().prevLine
        );
    }



    public void setArrangeReplace(boolean alarm) {
        getNavigator().putBoolean(
                "App",
                "Change.Arrange.Replace",
                alarm
        );
    }


    public void setZipThumb(boolean enabled) {
        saveBoolean("File.Icon.Thumb.zip", enabled);
    }


    public void setFileInfoType(int mode) {
        getOptions().fileInfoType = mode;
        getNavigator().putInt(
                "App",
                "View.File.Info.Type",
                getOptions().fileInfoType
        );
    }



    /**
     * Keeps the records whose remark equals the text, in the original order, or in reverse order
     * when alarm is set. Every element must be a FileRecord, or the cast throws. The result is
     * always a new list.
     */
    public List filterList(Context context, List src, String text, boolean alarm) {
        PendingMessageHolder.initLibrary(context);

        List dst = new ArrayList<>();

        if (!alarm) {
            int size = src.size();
            for (int i = 0; i < size; i++) {
                FileRecord vo = (FileRecord) src.get(i);

                if (!TextUtils2.equalsNullable(vo.getRemark(), text, false)) {
                    continue;
                }

                dst.add(vo);
            }
        } else {
            for (int i = src.size() - 1; i >= 0; --i) {
                FileRecord vo = (FileRecord) src.get(i);

                if (!TextUtils2.equalsNullable(vo.getRemark(), text, false)) {
                    continue;
                }

                dst.add(vo);
            }
        }

        return dst;
    }



    public HistoryScope getAppMenuUi() {
        return HistoryScope.parse(
                getNavigator().getString(
                        "App",
                        "App.Menu.UI",
                        HistoryScope.ALL.name()
                )
        );
    }


    public String getFavCateConfigSuffix() {
        return getEasyviewFile(".fav_cate.config");
    }



    public DetailLevel getRecyclerLayout(ListLayoutType type) {
        // Only GRID uses the grid count mode; every other layout, including null, uses the list
        // mode.
        if (type == ListLayoutType.GRID) {
            return getFileCountGridMode();
        }

        return getFileCountListMode();
    }



    public PriorityLevel getImageRotate() {
        return PriorityLevel.fromName(
                getNavigator().getString(
                        "ImageView",
                        "Image.Rotate.Level",
                        PriorityLevel.NORMAL.name()
                )
        );
    }



    public boolean isImageSharp() {
        return isSharpEnabled(PageType.IMAGE);
    }



    public DownloadMode getNetworkDownAll() {
        getOptions().downloadMode = DownloadMode.fromName(
                getNavigator().getString(
                        "App",
                        "Network.Down.All",
                        getOptions().downloadMode.name()
                )
        );

        return getOptions().downloadMode;
    }



    public AlphaLevel getBackImageAlpha() {
        getTextSettings().backImageAlpha = AlphaLevel.parse(
                getNavigator().getString(
                        "TextView",
                        "Color.Back.Image.Alpha",
                        getTextSettings().backImageAlpha.name()
                )
        );

        return getTextSettings().backImageAlpha;
    }



    public boolean isPageMovePreview() {
        return getNavigator().getBoolean(
                "TextView",
                "Page.Move.Preview",
                false
        );
    }



    public boolean isArrangeReplace() {
        // Reports false whenever not busy, whatever is stored.
        if (!isBusy()) {
            return false;
        }

        return getNavigator().getBoolean(
                "App",
                "Change.Arrange.Replace",
                false
        );
    }



    public boolean isZipThumbEnabled() {
        return readFlag("File.Icon.Thumb.zip");
    }



    public boolean isColorContrast(PageType target) {
        // When not busy, it returns false, and the style flag keeps its previous value.
        if (!isBusy()) {
            return false;
        }

        return getStyleFor(target).colorContrast = getNavigator().getBoolean(
                getViewName(target),
                "View.Effect.Color.Contrast",
                false
        );
    }



    public boolean isGrayNormal(PageType target) {
        getStyleFor(target).grayNormal = getTextArtEnabled(
                target,
                "Gray",
                "Normal",
                getStyleFor(target).grayNormal
        );

        return getStyleFor(target).grayNormal;
    }



    public boolean isLoading() {
        // Reports busy while either a load or an auto-save is in progress.
        return loading || autoSaveFlag;
    }



    public String getDictionaryName(Context context) {
        return getEntryStore().loadLastFile(context);
    }


    /** Stores entry as the last viewed file; markAlive stamps it as read now. */
    public boolean saveEntryFlag(Context context, String entry, boolean markAlive) {
        FileRecord record = FileRecord.parse(entry);
        if (record == null) return false;
        return getEntryStore().saveLastFile(context, record, markAlive, false, false);
    }



    public void setMsgLevel(LogFilter priority) {
        getNavigator().putString(
                "App",
                "App.Msg.Level",
                priority.name()
        );
    }


    public void setFinishReadDone(ResumeMode file) {
        getNavigator().putString(
                "App",
                "File.Finish.ReadDone",
                file.name());
    }


    public void setFullScreenMode(Context context, NotchMode value) {
        getOptions().fullScreen = value;
        getNavigator().putString(
                "App",
                "FullScreen",
                getOptions().fullScreen.name()
        );
    }


    public void setSplitScroll(boolean splitMode) {
        getNavigator().putBoolean(
                "ImageView",
                "Split.Scroll",
                splitMode
        );
    }


    public void setOptionButtonPosition(ButtonPosition position) {
        getOptions().buttonPosition = position;

        getNavigator().putString(
                "App",
                "Option.Button.Position",
                getOptions().buttonPosition.name()
        );
    }


    public void setBackColor(String color) {
        // An empty color is ignored and keeps the current value.
        if (color.isEmpty()) {
            return;
        }

        getTextSettings().backgroundColor = color;

        getNavigator().putString(
                "TextView",
                "Color.Back",
                getTextSettings().backgroundColor
        );
    }


    public void setPageMovePreview(boolean ignoreLastChar) {
        getNavigator().putBoolean(
                "TextView",
                "Page.Move.Preview",
                ignoreLastChar
        );
    }


    public void setTitleListPreset(ReplacePreset type) {
        getNavigator().putString(
                "App",
                "View.TitleList.preset",
                type.name()
        );
    }


    public void setImageTitleColor(String color) {
        // A null or empty color is stored as the "@TEXT_COLOR" token.
        if (color == null || color.isEmpty()) {
            color = "@TEXT_COLOR";
        }

        getNavigator().putString(
                "ImageView",
                "View.Title.Color",
                color
        );
    }



    public boolean openText(TEzViewText view, int jumpTime) {
        if (view == null) {
            return false;
        }

        try {
            // Returns false when the view is null, the file name does not parse, or saving throws.
            FileRecord path = FileRecord.parse(view.getFileName());

            if (path == null) {
                return false;
            }

            return saveReadPosition(view, path, jumpTime);
        } catch (Exception e) {
        }

        return false;
    }


    public void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        AppUtils.releaseWakeLock(wakeLock);
    }


    public long getCacheDuration(HistoryRetention expiry) {
        if (expiry == HistoryRetention.KEEP) {
            // -1 means the entries are kept with no expiry.
            return -1;
        }

        if (expiry == HistoryRetention.AUTO) {
            return 1000 * 60 * 60 * 8;
        }

        if (expiry == HistoryRetention.DAY) {
            return 1000 * 60 * 60 * 24;
        }

        if (expiry == HistoryRetention.DAY_3) {
            return 1000 * 60 * 60 * 24 * 3;
        }

        if (expiry == HistoryRetention.WEEK) {
            return 1000 * 60 * 60 * 24 * 7;
        }

        if (expiry == HistoryRetention.WEEK_2) {
            return 1000 * 60 * 60 * 24 * 14;
        }

        if (expiry == HistoryRetention.MONTH) {
            // From here on the cast to long is needed: 1000 * 60 * 60 * 24 * 30 is 2,592,000,000,
            // which is past the int maximum of 2,147,483,647. The shorter spans above still fit in
            // int; for example, 14 days is 1,209,600,000.
            return (long) 1000 * 60 * 60 * 24 * 30;
        }

        if (expiry == HistoryRetention.MONTH_2) {
            return (long) 1000 * 60 * 60 * 24 * 60;
        }

        if (expiry == HistoryRetention.MONTH_3) {
            return (long) 1000 * 60 * 60 * 24 * 90;
        }

        if (expiry == HistoryRetention.MONTH_6) {
            return (long) 1000 * 60 * 60 * 24 * 180;
        }

        // Any other value, including null, falls back to 2 days, which is 172,800,000 ms.
        return 1000 * 60 * 60 * 24 * 2;
    }


    public void saveUserDate(final Context context, String title, final boolean proBuild) {
        try {
            if (context == null) {
                return;
            }
            final String prefName = "ezview.data.user.config";
            final SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (pref == null) {
                return;
            }
            final SharedPreferences.Editor editor = pref.edit();
            if (editor == null) {
                return;
            }

            // Both prefixes are applied, so title "A" yields key "user.User.A".
            title = "User." + title;
            String userKey = "user." + title;
            // Non-pro builds remove the key and its ".date" companion. Pro builds write only the
            // main key, as a 14-digit yyyyMMddHHmmss string.
            if (!proBuild) {
                editor.remove(userKey);
                editor.remove(userKey + ".date");
            } else {
                final String currentTime = AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                editor.putString(userKey, currentTime);
            }
            // apply() writes asynchronously, and exceptions anywhere above are swallowed, so the
            // caller gets no failure signal.
            editor.apply();
        } catch (Exception ignore) {
        }
    }


    public RefreshMode getAppMode() {
        // Getters of this form use the cached option as the default, then write the parsed result
        // back into it. A missing key therefore keeps the cached value.
        final String raw = getNavigator().getString("App", "App.Mode", getOptions().quality.name());
        getOptions().quality = RefreshMode.parse(raw);
        return getOptions().quality;
    }


    public String getFontFolder() {
        return getEasyviewFile(".font_folder");
    }


    public DetailLevel getFileCountGridMode() {
        final String prefKey = "File.List.Folder.FileCount.Grid";
        final String raw = getNavigator().getString("App", prefKey, DetailLevel.SIMPLE.name());
        return DetailLevel.fromName(raw);
    }


    public int getImageAutoScrollRepeat() {
        // Same pattern for ints: the stored value replaces the cached one, and a missing key keeps
        // it.
        getImageSettings().autoScrollRepeat = getNavigator().getInt("ImageView", "AutoScroll.Repeat", getImageSettings().autoScrollRepeat);
        return getImageSettings().autoScrollRepeat;
    }


    public boolean isImageGamma() {
        return isGamma(PageType.IMAGE);
    }


    public boolean isImageBackBw() {
        return getNavigator().getBoolean("TextView", "Color.Back.Image.BW", false);
    }


    public boolean isSkipBlankLine() {
        return getNavigator().getBoolean("TextView", "Page.Skip.BlankLine", false);
    }


    public BookFile getTitleListPreset() {
        final String raw = getNavigator().getString("App", "View.TitleList.preset", BookFile.DEFAULT.name());
        return BookFile.fromName(raw);
    }


    public String getImageTitleColor() {
        return getNavigator().getString("ImageView", "View.Title.Color", "@TEXT_COLOR");
    }


    public int getContrastLevel(final PageType type) {
        final String viewName = getViewName(type);
        final int v = getNavigator().getInt(viewName, "View.Effect.Color.Contrast.Level", 0);
        return contrastMapper.clampLevel(v);
    }


    public boolean isColorNormal(final PageType type) {
        getStyleFor(type).colorNormal = getTextArtEnabled(type, "Color", "Normal", getStyleFor(type).colorNormal);
        return getStyleFor(type).colorNormal;
    }


    public boolean isFlagged() {
        return (proBuild || hideHeader);
    }


    public String getFilePath(final Context context) {
        return getDefaultPath(context, false);
    }


    public void setNaviBarColor(final BackgroundTheme themeMode) {
        getOptions().naviBarColor = themeMode;
        getNavigator().putString("App", "App.NaviBar.Color", getOptions().naviBarColor.name());
    }


    public void setOpenCheckChanged(final boolean flag) {
        getOptions().checkChangedOnOpen = flag;
        getNavigator().putBoolean("App", "File.Open.Check.Changed", getOptions().checkChangedOnOpen);
    }


    public void setFullScreenNormal(final boolean flag) {
        getOptions().keepHistory = flag;
        getNavigator().putBoolean("App", "FullScreen.main.normal", getOptions().keepHistory);
    }


    public void setScrollHorz(final ReadingDirection type) {
        getImageSettings().viewDirection = type;
        getNavigator().putString("ImageView", "Page.Move.Scroll.Horz", getImageSettings().viewDirection.name());
    }


    public void setOptionButtonAlpha(final int alpha) {
        getOptions().timeoutSec = alpha;
        getNavigator().putInt("App", "Option.Button.Alpha", getOptions().timeoutSec);
    }


    public void setBackImageAlpha(final AlphaLevel value) {
        getTextSettings().backgroundAlpha = value;
        getNavigator().putString("TextView", "Color.Back.Image.Alpha", getTextSettings().backgroundAlpha.name());
    }


    public void setSkipBlankLine(final boolean flag) {
        getNavigator().putBoolean("TextView", "Page.Skip.BlankLine", flag);
    }


    public void setTextTouchReverse(final boolean flag) {
        getNavigator().putBoolean("TextView", "Touch.Reverse", flag);
    }


    public void setTitleColorText(final String colorName) {
        // null or empty is stored as "@TEXT_COLOR", the same default the getters use.
        final String value = (colorName == null || colorName.isEmpty()) ? "@TEXT_COLOR" : colorName;
        getNavigator().putString("TextView", "View.Title.Color", value);
    }


    public synchronized boolean saveReadPosition(final TEzViewText view, final FileRecord entry, int pos) {
        if (view == null) {
            return false;
        }
        try {
            // A negative pos means "use the current row's position".
            if (pos < 0) {
                pos = view.getPageStartPos(view.getRow());
            }

            // A null entry throws here and is reported as false through the catch.
            entry.setFileSize(view.getFileBufLen())
                    .setMinPage(pos)
                    .setCurrentPage(view.getLastPos())
                    .setModifiedAt(System.currentTimeMillis())
                    .setTextType(view.getEncodeType());

            // Shared state is copied from entry after it is updated, so both hold the same minPage
            // and fileSize.
            PageRepository.getState().minPage = entry.getMinPage();
            PageRepository.getState().fileSize = entry.getFileSize();
            view.setFileName(entry.toString());
            return true;
        } catch (final Exception e) {
            return false;
        }

    }


    public void acquireWakeLock(final android.os.PowerManager.WakeLock wakeLock, final long timeoutMs) {
        // When markV0Enabled() is false, the wake lock is released rather than left held.
        if (markV0Enabled()) {
            AppUtils.acquireWakeLock(wakeLock, timeoutMs);
        } else {
            releaseWakeLock(wakeLock);
        }
    }


    public String getFontPath(final Context context, final String fontName) {
        return AppUtils.joinPath(StorageHelper.getAppFilesDir(context), AppUtils.getFileName(fontName));
    }


    public void setKeyFlag(final VerticalAlign align, final String average, final boolean flag) {
        final String key = getTitleItemKey(align, average);
        getNavigator().putBoolean("App", key, flag);
    }


    public LogFilter getMsgLevel() {
        final String raw = getNavigator().getString("App", "App.Msg.Level", LogFilter.ALL.name());
        return LogFilter.parse(raw);
    }


    public String getFontListPath() {
        return getEasyviewFile(".font_list");
    }


    public DetailLevel getFileCountListMode() {
        final String prefKey = "File.List.Folder.FileCount.List";
        final String raw = getNavigator().getString("App", prefKey, DetailLevel.DETAIL.name());
        return DetailLevel.fromName(raw);
    }


    public int getImageAutoScrollTime() {
        getImageSettings().autoScrollTime = getNavigator().getInt("ImageView", "AutoScroll.Time", getImageSettings().autoScrollTime);
        return getImageSettings().autoScrollTime;
    }


    public boolean hasImageGlobal() {
        return isGrayEnabled(PageType.IMAGE);
    }



    public ListMode getQuickPath() {
        final String prefKey = "Option.QuickPath";
        final String raw = getNavigator().getString("App", prefKey, getOptions().quickPathMode.name());
        getOptions().quickPathMode = ListMode.fromName(raw);
        return getOptions().quickPathMode;
    }


    public String getBackImagePath() {
        // The stored value is ignored while isBusy() is false.
        if (!isBusy()) {
            return "";
        }
        return getNavigator().getString("TextView", "Color.Back.Image", "");
    }


    public boolean isTextMoire() {
        return isImageMoire(PageType.TEXT);
    }


    public boolean isTextTouchReverse() {
        return getNavigator().getBoolean("TextView", "Touch.Reverse", false);
    }


    public String getTitleColorText() {
        return getNavigator().getString("TextView", "View.Title.Color", "@TEXT_COLOR");
    }


    public float getContrastFloat(final PageType type) {
        return contrastMapper.toValue(getContrastLevel(type));
    }


    public boolean isGrayUltra(final PageType type) {
        getStyleFor(type).grayUltra = getTextArtEnabled(type, "Gray", "Ultra", getStyleFor(type).grayUltra);
        return getStyleFor(type).grayUltra;
    }


    public boolean isReadLocked() {
        return (proBuild || closed);
    }


    public String getDefaultPath(final Context context, final boolean allowParentTraverse) {
        return getEntryStore().syncCurrent(context, allowParentTraverse);
    }


    public void setPassProtect(final boolean flag) {
        getNavigator().putBoolean("App", "App.Pass.Protect", flag);
    }


    public void setKeyBackFile(final TabCloseMode type) {
        getOptions().exitAction = type;
        getNavigator().putString("App", "Key.Back.File", getOptions().exitAction.name());
    }


    public void setGestureAutoScroll(final boolean flag) {
        getNavigator().putBoolean("App", "Gesture.AutoScroll", flag);
    }


    public void setPageMoveScroll(final boolean flag) {
        getImageSettings().pageMoveScroll = flag;
        getNavigator().putBoolean("ImageView", "Page.Move.Scroll", getImageSettings().pageMoveScroll);
    }


    public void setRunType(final InputGesture type) {
        getOptions().runType = type;
        getNavigator().putString("App", "Option.View.RunType", getOptions().runType.name());
    }


    public void setBackImageBw(final boolean flag) {
        getNavigator().putBoolean("TextView", "Color.Back.Image.BW", flag);
    }


    public void setTextMoire(final boolean flag) {
        setMoireQuality(PageType.TEXT, flag);
    }


    public void setTrimLeft(final boolean flag) {
        getNavigator().putBoolean("TextView", "Trim.Left", flag);
    }


    public void applyMarginsToViews(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            final ViewGroup topView = findTopView(activity);
            final ViewGroup naviView = findNaviBar(activity);
            if (topView != null && naviView != null) {
                // When margins are disabled, padding is set to 0 so a previous margin is cleared.
                // Nothing changes unless both views exist.
                final int margin = isMarginEnabled() ? AppUtils.getDimensionPixel(activity, R.dimen.rd_margin_x) : 0;
                AppUtils.applyPadding(topView.findViewById(R.id.id_view_margin), margin, 0, margin, 0);
                AppUtils.applyPadding(naviView.findViewById(R.id.id_view_margin), margin, 0, margin, 0);
            }
        } catch (final Exception ignore) {
        }
    }


    public void applyTextScale(final TextView title, final TextView file) {
        try {
            // Narrow title font shrinks both title and file name to 90%.
            final float targetSize = isTitleFontNarrow() ? 0.90f : 1.0f;
            AppUtils.setTextScale(title, targetSize);
            AppUtils.setTextScale(file, targetSize);
        } catch (final Exception ignore) {
        }
    }


    public String getInternalPath(final String fileName) {
        return AppUtils.joinPath(StorageHelper.getInternalRootOrDefault(), AppUtils.getFileName(fileName));
    }


    public BackgroundTheme getNaviBarColor() {
        final String raw = getNavigator().getString("App", "App.NaviBar.Color", getOptions().naviBarColor.name());
        getOptions().naviBarColor = BackgroundTheme.parse(raw);
        return getOptions().naviBarColor;
    }


    public String getHistoryPath() {
        return getEasyviewFile(".his");
    }


    public ConflictPolicy getConflictPolicy() {
        final String key = "File.Overwrite";
        final String raw = getNavigator().getString("App", key, getOptions().saveMode.name());
        getOptions().saveMode = ConflictPolicy.fromName(raw);
        return getOptions().saveMode;
    }


    public ScrollUnit getImageAutoScrollType() {
        final String prefKey = "AutoScroll.Type";
        final String raw = getNavigator().getString("ImageView", prefKey, getImageSettings().scrollUnit.name());
        getImageSettings().scrollUnit = ScrollUnit.fromName(raw);
        return getImageSettings().scrollUnit;
    }


    public boolean isImageInvert() {
        return isInverted(PageType.IMAGE);
    }


    public ResetMode getFinishAction() {
        final String key = "File.Finish";
        final String raw = getNavigator().getString("App", key, getOptions().duplicateAction.name());
        getOptions().duplicateAction = ResetMode.fromName(raw);
        return getOptions().duplicateAction;
    }


    /**
     * 取得背景图的备份路径：备份为空则回传目前路径。
     */
    public String getBackImageBackup() {
        if (!isBusy()) {
            return "";
        }
        final String current = getNavigator().getString("TextView", "Color.Back.Image.bkup", "");
        // An empty backup falls back to the current path. When isBusy() is false both paths return
        // "".
        return current.isEmpty() ? getBackImagePath() : current;
    }


    public boolean canShowTitle() {
        return true;
    }


    public boolean isTrimLeft() {
        return getNavigator().getBoolean("TextView", "Trim.Left", true);
    }


    public ViewGroup findNaviBar(final Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.findViewById(R.id.id_navi_bar_view);
        } catch (final Exception ignore) {
            return null;
        }
    }


    public boolean isHueEffect(final PageType type) {
        if (!isBusy()) {
            return false;
        }
        // The cached hue flag is updated only when isBusy() is true; otherwise false is returned
        // and the cache is left unchanged.
        return getStyleFor(type).hue = getNavigator().getBoolean(getViewName(type), "View.Effect.Color.Hue", false);
    }



    public boolean isColorUltra(final PageType type) {
        getStyleFor(type).colorUltra = getTextArtEnabled(type, "Color", "Ultra", getStyleFor(type).colorUltra);
        return getStyleFor(type).colorUltra;
    }


    public boolean isFlaggedV() {
        return (proBuild || active2);
    }


    public int getTempTtsPath(final Context context, final String fileName, final long lastModified) {
        final String prefName = "ezview.temp.tts";
        return loadTtsPosition(context, prefName, fileName, lastModified);
    }


    public void setPassFingerPrint(final boolean flag) {
        getNavigator().putBoolean("App", "App.Pass.FingerPrint", flag);
    }


    public void setDeleteConfirm(final boolean flag) {
        getNavigator().putBoolean("App", "File.Delete.Confirm", flag);
    }


    public void setBrightSwipe(final boolean flag) {
        getOptions().brightSwipe = flag;
        getNavigator().putBoolean("App", "Gesture.Bright.Swipe", getOptions().brightSwipe);
    }


    public void setImageTtsControlButton(final boolean flag) {
        getImageSettings().hapticFeedback = flag;
        getNavigator().putBoolean("ImageView", "TTS.control.button", getImageSettings().hapticFeedback);
    }


    public void setPageMoveLink(final boolean flag) {
        getNavigator().putBoolean("App", "Page.Move.Link", flag);
    }


    /**
     * 设定/清除背景图路径。
     * - 空字串：清除 Color.Back.Image，但保留 backup
     * - 非空：同时写入 backup 与 image，并把资源 id 归零（使用档案）
     */
    public void setBackImagePath(final String fileName) {
        // null is treated the same as an empty string.
        final String newName = (fileName == null) ? "" : fileName;

        // 备份：每次写入非空路径都更新 backup（空字串不清 backup）
        if (!newName.isEmpty()) {
            getNavigator().putString("TextView", "Color.Back.Image.bkup", newName);
        }

        getNavigator().putString("TextView", "Color.Back.Image", newName);
        // Only a non-empty path zeroes the resource id. Clearing the path leaves the resource id
        // as it was.
        if (!newName.isEmpty()) {
            setBackImageRes(0);
        }
    }


    public void noOp(final boolean flag) {
    }


    public void setTrimRight(final boolean flag) {
        getNavigator().putBoolean("TextView", "Trim.Right", flag);
    }


    public void setTouchAreaShow(final boolean flag) {
        getNavigator().putBoolean("App", "Touch.Area.Show", flag);
    }


    public void setMouseBackButton(final TouchAction2 type) {
        getOptions().mouseBackAction = type;
        getNavigator().putString("App", "Mouse.Button.Back", getOptions().mouseBackAction.name());
    }


    /** getEasyviewPath in the app's own files folder. */
    public String getDataPath(final String ext) {
        return getEasyviewPath(MyApp.controller.context, ext);
    }

    /** The path a file operation or a picker last chose; "" when none. */
    public String selectedPath = "";

    /** The folder the file browser starts in; "" for the default. */
    public String startPath = "";

    // Where the screens are: paths and names one screen leaves for another ("" when unset).

    /** The path the file browser last opened an item from. */
    public String lastOpenPath = "";

    /** The path of the file a viewer last showed. */
    public String lastOpenedPath = "";

    /** The file browser's current folder. */
    public String currentDir = "";

    /** The storage or alias the file browser shows at its top. */
    public String primaryPath = "";

    /** The folder the tabs refresh against. */
    public String currentFolderPath = "";

    /** The path the settings dialog works on. */
    public String activePath = "";

    /** The path the file tab is asked to show and focus. */
    public String requestedPath = "";

    /** The name of the file a viewer last opened. */
    public String lastFileName = "";

    /** The list entry the file list scrolls back to. */
    private String lastPath = "";

    public String getLastPath() {
        return lastPath;
    }

    public void setLastPath(String path) {
        lastPath = path == null ? "" : path;
    }

    /** getString, getTtsSpeed and getTtsLang under the names their callers use. */
    public String getStringRes(Context context, int resId) {
        return getString(context, resId);
    }

    public String getText(Context context, int resId) {
        return getString(context, resId);
    }

    public int getTtsRate() {
        return getTtsSpeed();
    }

    public String getTtsLanguage() {
        return getTtsLang();
    }

    /** saveSettings under the names its callers use. */
    public boolean save(Context context) {
        return saveSettings(context);
    }

    public boolean persistSettings(Context context) {
        return saveSettings(context);
    }

    public boolean applySettings(Context context) {
        return saveSettings(context);
    }

    public boolean refreshSettings(Context context) {
        return saveSettings(context);
    }

    public boolean saveConfig(Context context) {
        return saveSettings(context);
    }

    /** The string resource, or "" when it cannot be read. */
    public String getStringSafe(Context context, int resId) {
        try {
            return context.getString(resId);
        } catch (Exception e) {
            return "";
        }
    }

    public String getString(Context context, int resId) {
        return getStringSafe(context, resId);
    }

    /** Android 15 (API 35) and later draw apps edge to edge. */
    public boolean isApi35OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /** The bookmark list. */
    public BookmarkStore2 getCacheManager() {
        return bookList;
    }

    /** The reading history; getEntryStore under the name its callers use. */
    public RecentFiles getHistoryList() {
        return getEntryStore();
    }

    public String getEasyviewPath(final Context context, final String ext) {
        return AppUtils.joinPath(StorageHelper.getAppFilesDir(context), "easyview" + ext);
    }


    public void loadBookmarks(final Context context, final List out, final SortOrder order) {
        bookList.sortEntries(context, out, order);
    }


    public boolean isPassProtect() {
        return getNavigator().getBoolean("App", "App.Pass.Protect", false);
    }


    public String getKeyCodePath(final PageType type) {
        // PageType.TEXT gives file name "easyview.key_code.text".
        final String ext = ".key_code." + type.name().toLowerCase();
        return getEasyviewFile(ext);
    }


    public CapitalMode getFileNameType() {
        final String key = "File.Name.Type";
        final String raw = getNavigator().getString("App", key, getOptions().fileNameType.name());
        getOptions().fileNameType = CapitalMode.fromName(raw);
        // Each read also updates the static ListBinder.decodeNames, so reading this setting has a
        // global effect.
        ListBinder.decodeNames = isCapitalMode();
        return getOptions().fileNameType;
    }


    public boolean isImageAutoScrollButton() {
        final String prefKey = "AutoScroll.control.button";
        // With no stored value, the default is on only if the notice was seen and the cached flag
        // was already on.
        final boolean defValue = (isFirstRunSince20240501() && getImageSettings().autoScrollButton);
        getImageSettings().autoScrollButton = getNavigator().getBoolean("ImageView", prefKey, defValue);
        return getImageSettings().autoScrollButton;
    }


    public boolean isImageSepia() {
        return isSepiaEnabled(PageType.IMAGE);
    }


    public ReadState getReadState(final Context context, final FileRecord entry, final FileRecord latest, boolean readable) {
        if (entry == null) {
            return ReadState.NONE;
        }
        try {
            if (readable) {
                // 最新のものか調べる
                return (latest != null) ? getReadStatus(context, latest) : ReadState.NONE;
            }
            // 読み込み済みのファイルか詳しく調べる
            return resolveReadState(context, entry, latest, false);
        } catch (final Exception ignore) {
            return ReadState.NONE;
        }
    }


    public BackgroundLayout getBackImageMode() {
        final String raw = getNavigator().getString("TextView", "Color.Back.Image.Mode", getTextSettings().alignment.name());
        getTextSettings().alignment = BackgroundLayout.parse(raw);
        return getTextSettings().alignment;
    }


    public boolean isSupported() {
        return true;
    }


    public boolean isTrimRight() {
        return getNavigator().getBoolean("TextView", "Trim.Right", true);
    }


    public ViewGroup findTopView(final Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return activity.findViewById(R.id.id_top_view);
        } catch (final Exception ignore) {
            return null;
        }
    }


    public int getHueLevel(final PageType type) {
        final String viewName = getViewName(type);
        final int v = getNavigator().getInt(viewName, "View.Effect.Color.Hue.Level", 0);
        return hueMapper.clampLevel(v);
    }



    public boolean isToon(final PageType type) {
        getStyleFor(type).toon = getEffectEnabled(PageType.TEXT, "Toon", getStyleFor(type).toon, false);
        return getStyleFor(type).toon;
    }


    public boolean checkBannerDate(final Context context) {
        // 读取使用者的广告结束日期；未到期则记住日期并回传 true
        try {
            bannerDate = 0L;
            if (refreshIfNeeded() == true) {
                return false;
            }

            if (context == null) {
                return false;
            }

            final String prefName = "ezview.banner.user.date";
            final SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (pref == null) {
                return false;
            }

            final long dueDate = pref.getLong("banner.date", 0L);
            // A stored 0 means no banner date. The date must be strictly later than the current
            // time in epoch ms to count.
            if (dueDate > 0 && System.currentTimeMillis() < dueDate) {
                bannerDate = dueDate;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    public int getTempTtsOldPos(final Context context, final String fileName, final long lastModified) {
        final String prefName = "ezview.temp.tts.old_pos";
        return loadTtsPosition(context, prefName, fileName, lastModified);
    }


    public void setPassCheckAlways(final boolean flag) {
        getNavigator().putBoolean("App", "App.Pass.Check.Always", flag);
    }


    public void setDeleteHide(final boolean flag) {
        getNavigator().putBoolean("App", "File.Delete.Hide", flag);
    }


    public void setGestureList(final boolean flag) {
        getOptions().listGesture = flag;
        getNavigator().putBoolean("App", "Gesture.List", getOptions().listGesture);
    }


    public void setImageTouchReverse(final boolean flag) {
        getNavigator().putBoolean("ImageView", "Touch.Reverse", flag);
    }


    public void setNetworkDownLimit(final DownScrollStep type) {
        getNavigator().putString("App", "Network.Down.Limit", type.name());
    }


    public void setBackImageMode(final BackgroundLayout type) {
        getTextSettings().alignment = type;
        getNavigator().putString("TextView", "Color.Back.Image.Mode", getTextSettings().alignment.name());
    }


    public void noOpSl(final boolean flag) {
    }


    public void setVerticalView(final LayoutMode type) {
        getTextSettings().verticalMode = type;
        getNavigator().putString("TextView", "View.Vertical", getTextSettings().verticalMode.name());
    }


    public void setTouchSizeCenter(final int size) {
        final int min = 10;
        final int max = 80;

        // Clamped to 10..80 before storing: 5 becomes 10, 95 becomes 80, 40 is stored as is.
        int size2 = size;
        if (size2 < min) {
            size2 = min;
        }
        if (size2 > max) {
            size2 = max;
        }

        final String key = "Touch.Size.Horz.Center";
        getNavigator().putInt("App", key, size2);
    }


    public void setMouseForwardButton(final TouchAction2 type) {
        getOptions().mouseForwardAction = type;
        getNavigator().putString("App", "Mouse.Button.Forward", getOptions().mouseForwardAction.name());
    }


    /**
     * 取得内部根目录下 easyview{ext} 的路径
     */
    public String getEasyviewFile(final String ext) {
        // ext is appended directly, so ".his" gives "easyview.his" under the internal root.
        return AppUtils.joinPath(StorageHelper.getInternalRootOrDefault(), "easyview" + ext);
    }


    public boolean addBookmark(final Context context, final ConnectionProfile p, final boolean canSet) {
        if (p == null) {
            return false;
        }
        try {
            // Any stored volume that parses and reports isDifferentFrom(p) rejects the whole add
            // before the list is touched.
            for (int i = 0; i < StorageHelper.getInternalVolumes().size(); i++) {
                final ConnectionProfile p2 = ConnectionProfile.parse(StorageHelper.getInternalVolumes().getValue(i));
                if (p2 != null && p2.isDifferentFrom(p)) {
                    return false;
                }
            }

            int index = -1;
            // The scan runs backwards so remove(i) cannot shift entries not yet visited. Null
            // entries are pruned only up to the first id match.
            for (int i = bookItems.size() - 1; i >= 0; i--) {
                ConnectionProfile p2 = (ConnectionProfile) bookItems.get(i);
                if (p2 == null) {
                    bookItems.remove(i);
                    continue;
                }
                if (p2.getProfileId().equals(p.getProfileId())) {
                    index = i;
                    break;
                }
            }

            // A matching id is replaced in place, keeping its position; otherwise p is appended at
            // the end.
            if (index >= 0) {
                bookItems.set(index, p);
            } else {
                bookItems.add(p);
            }
            // The volume map is updated whatever canSet is. canSet only decides whether
            // the connection file is written now.
            StorageHelper.getInternalVolumes().put(p.getProfileId(), p.toString());

            if (canSet) {
                exportBookItems(context);
            }
            return true;
        } catch (final Exception ignore) {
        }
        return false;
    }


    public boolean isPassFingerPrint() {
        return getNavigator().getBoolean("App", "App.Pass.FingerPrint", false);
    }


    public boolean isOpenFolder() {
        return getNavigator().getBoolean("App", "File.Open.Folder", true);
    }


    public ShortcutAction getButtonNext() {
        final String raw = getNavigator().getString("ImageView", "BT.button.next", ShortcutAction.PAGE_NEXT.name());
        return ShortcutAction.parse(raw);
    }


    public boolean hasImageJc() {
        return isSharpEnabled(PageType.IMAGE);
    }


    public ReadState getReadStatus(final Context context, final FileRecord entry) {
        if (entry == null) {
            return ReadState.NONE;
        }

        // 有前一次阅读的档案
        final String lastName = getEntryStore().store.getSegmentCount() == 0 ? "" : StorageHelper.trimPath(context, getEntryStore().store.getFirstSegment()).toLowerCase();

        // 上一次阅读的档案
        final String current = StorageHelper.trimPath(context, entry.getFirstSegment()).toLowerCase();
        // Priority is last-read file, then starred, then read within 7 days, then READ_OLD; the
        // first match wins.
        if (current.equalsIgnoreCase(lastName)) {
            return ReadState.READ_LAST;
        }

        if (entry.isStarred()) {
            return ReadState.READ_DONE;
        }

        // 一个星期内阅读过的档案
        final long dayCheck = 1000 * 60 * 60 * 24 * 7;  // 7 days
        // A modifiedAt later than now gives a negative difference, so it also counts as READ.
        if (System.currentTimeMillis() - entry.getModifiedAt() < dayCheck) {
            return ReadState.READ;
        }

        // 较早阅读的档案
        return ReadState.READ_OLD;
    }


    public int getBackImageRes() {
        return getNavigator().getInt("TextView", "Color.Back.Image.Res", 0);
    }


    public boolean isRubyGenerate() {
        if (!isBusy()) {
            return false;
        }

        return getNavigator().getBoolean("TextView", "Change.Ruby.Generate", false);
    }


    public LayoutMode getVerticalMode() {
        final String raw = getNavigator().getString("TextView", "View.Vertical", getTextSettings().verticalMode.name());
        getTextSettings().verticalMode = LayoutMode.fromName(raw);
        return getTextSettings().verticalMode;
    }


    public ActionCommand getTouchTarget(PageType pageType, TouchGesture group, int rows, int columns, MotionEvent event) {
        // 將事件座標換算成區塊的 col / row
        final int col = TouchEdges.horizontalZoneAt(event, rows);
        final int row = TouchEdges.verticalZoneAt(event, columns);
        return resolveClickAction(pageType, group, col, row);
    }


    public float getHueLevelFloat(final PageType type) {
        return hueMapper.toValue(getHueLevel(type));
    }


    public boolean hasAnyCorner(final PageType type) {
        // 四角任一有動作就回 true
        if (getTapActionFor(type, TapZone.TOP_LEFT) != ActionCommand.NONE) return true;
        if (getTapActionFor(type, TapZone.TOP_RIGHT) != ActionCommand.NONE) return true;
        if (getTapActionFor(type, TapZone.BOTTOM_LEFT) != ActionCommand.NONE) return true;
        if (getTapActionFor(type, TapZone.BOTTOM_RIGHT) != ActionCommand.NONE) return true;
        return false;
    }


    public boolean isNotchFullScreen(final Activity activity, final boolean forceFullscreen) {
        // The cutout mode and fullscreen flag are read before the result is decided, so the
        // fullscreen adjustment runs in every mode.
        final NotchMode notchMode = getDisplayCutout(activity);

        boolean fullscreen = AppUtils.adjustFullscreenFlag(activity, forceFullscreen);

        // Android 9 (API 28) 以前不视为全萤幕
        if (fullscreen && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) fullscreen = false;

        // 只有缺口全萤幕模式才回传 fullscreen
        return (notchMode != NotchMode.FULL && notchMode != NotchMode.FULL_HIDE)
                && (notchMode == NotchMode.FULL_NOTCH
                || notchMode == NotchMode.FULL_NOTCH_HIDE) && fullscreen;
    }


    /**
     * Order matters: once any step reports true, every later step receives stale=true, even if its
     * own check would have passed.
     */
    public void refreshFlags(final Context context) {
        try {
            boolean stale = refreshIfStale(context, false);
            if (flushIfPending(context, stale)) {
                stale = true;
            }
            if (ensureSyncReady(context, stale)) {
                stale = true;
            }
            if (ensureMenuCached(context, stale)) {
                stale = true;
            }
            ensureLoaded(context, stale);
        } catch (Exception ignore) {

        }
    }


    public void init(final Context context) {
        if (context == null) {
            return;
        }
        // Calls within 2000 ms of the last run return at once. For example, a run at t=1000 ms
        // means a call at 2500 is skipped and one at 3100 runs. lastCheckTime starts at 0, so the
        // first call always runs.
        if (lastCheckTime > 0L && System.currentTimeMillis() - lastCheckTime < 2000) {
            return;
        }
        try {
            // The time is stamped before any resource read, so a run that throws still blocks
            // repeat calls for 2000 ms.
            lastCheckTime = System.currentTimeMillis();
            // Pro is set when the resource flag is on or the package name ends with ".pro".
            proBuild = context.getResources().getBoolean(R.bool.isPro);
            if (!proBuild) {
                final String packageName = context.getPackageName();
                proBuild = packageName.endsWith(".pro");
            } // true = Pro

            dirty = context.getResources().getBoolean(R.bool.isLicense);
            flagT = context.getResources().getBoolean(R.bool.isNoAd);
            boolean debugMode = context.getResources().getBoolean(R.bool.isDebug);

            // Pro 版都放行
            if (proBuild) {
                dirty = true;
                flagT = true;
                debugMode = false;
            }
            applyShowMode((debugMode == true) ? ShowMode.SHOW : ShowMode.HIDE);
        } catch (final Exception ignore) {
        }

       {
        try {
            // The test editions set proBuild only here. By then dirty and flagT were already
            // decided from the resources, but isFlagged, isReadLocked and isFlaggedV see the new
            // value.
            final AppEdition edition = AppEdition.fromCode(AppUtils.getStringRes(context, R.string.cls_edition));
            switch (edition) {
                case APP_PRO:
                    showHud();
                    break;
                case APP_TEST_GKO:
                    SizeCacheFlag.markDirty();
                    showHud();
                    proBuild = true;
                    break;
                case APP_TEST_GKO_N:
                    showHud();
                    proBuild = true;
                    break;
                case APP_NO_ADS:
                    hideHud();
                    break;
                default:
                    initHud();
                    // For the default edition, initHud runs first and APK builds then hide the HUD
                    // again.
                    if (getBuildType(context) == AppMode.APK) {
                        hideHud();
                    }
                    break;
            }

            // scrolling is true only when isBusy() is false and the build is not APK.
            scrolling = false;
            if (!isBusy()) {
                scrolling = true;
                if (getBuildType(context) == AppMode.APK) {
                    scrolling = false;
                }
            }
            // Disabled ads hide the header even when the debug flag asked to show it.
            if (!BannerAdManager.isAdsEnabled()) {
                applyShowMode(ShowMode.HIDE);
            }

            // Called last for its side effect on bannerDate; the result is not used.
            checkBannerDate(context);
        } catch (final Exception e) {
        }
      }
    }


	/**
	 * Updates the cached option before persisting, so later reads see the new value without
	 * reloading.
	 */
	public void setFileHighlight(boolean enabled) {
		this.getOptions().showPageNumber = enabled;
		this.getNavigator().putBoolean("App", "File.HighLight", this.getOptions().showPageNumber);
	}


	public void setGestureListAppClose(boolean enabled) {
		this.getNavigator().putBoolean("App", "Gesture.List.AppClose", enabled);
	}


	public void setSplitTwoPageMode(boolean enabled) {
		this.getImageSettings().fixedLayout = enabled;
		this.getNavigator().putBoolean("ImageView", "Split.TwoPage.Mode", this.getImageSettings().fixedLayout);
	}


	public void setNetworkDownProgressBar(boolean enabled) {
		this.getNavigator().putBoolean("App", "Network.Down.ProgressBar", enabled);
	}


	/**
	 * A positive resource id clears the background image path. Zero or a negative id leaves the
	 * path as it is.
	 */
	public void setBackImageRes(int resId) {
		this.getNavigator().putInt("TextView", "Color.Back.Image.Res", resId);
		if(resId > 0) {
			this.setBackImagePath("");
		}
	}


	public void setChangeRubyGenerate(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Ruby.Generate", enabled);
	}


	public void setTextViewRight(app.viewer.option.PageDirection direction) {
		this.getTextSettings().pageDirection = direction;
		this.getNavigator().putString("TextView", "View.Right", this.getTextSettings().pageDirection.name());
	}


	/**
	 * Kept in 10..90; for example 5 is stored as 10 and 95 as 90.
	 */
	public void setTouchSizeHorzRatio(int ratio) {
		if(ratio < 10) {
			ratio = 10;
		}

		if(ratio > 90) {
			ratio = 90;
		}

		this.getNavigator().putInt("App", "Touch.Size.Horz.Ratio", ratio);
	}


	public void setMouseButtonLeft(TouchAction2 action) {
		this.getOptions().mouseLeftAction = action;
		this.getNavigator().putString("App", "Mouse.Button.Left", this.getOptions().mouseLeftAction.name());
	}


	/**
	 * The current path is the default, and the stored value is decoded before it replaces it.
	 */
	public String getDefaultPath() {
		this.currentPath = TextUtils2.decodeEz(this.getNavigator().getString("App", "Path.Def", this.currentPath));
		return this.currentPath;
	}


	/**
	 * Load, change, save. Any failure is ignored, so the change may be lost without notice.
	 */
	public void putFtpSearchEntry(Context context, String key, String value) {
		try {
			AttributeMap map = FileUtils.loadProperties(context, "easyview.ftp_opds_search");
			map.put(key, value);
			this.saveOpdsSearch(context, map);
		} catch(Exception ignored) {}
	}


	public boolean isAppPassCheckAlways() {
		return this.getNavigator().getBoolean("App", "App.Pass.Check.Always", false);
	}


	public String getConfigBackupHost() {
		return this.getNavigator().getString("App", "Config.Backup.Host", "");
	}


	public boolean isFilePosNoSave() {
		return this.getNavigator().getBoolean("App", "File.Pos.NoSave", false);
	}


	public ShortcutAction getButtonPlayPause() {
		return ShortcutAction.parse(this.getNavigator().getString("ImageView", "BT.button.play_pause", ShortcutAction.TTS.name()));
	}


	public boolean isImageGrayLow() {
		return this.isGrayLow(PageType.IMAGE);
	}


	/**
	 * Never throws. A null current record or any failure gives NONE. Without a second record, the
	 * status comes from the current record's first path segment.
	 */
	public ReadState resolveReadState(Context context, FileRecord currentRecord, FileRecord record, boolean all) {
		try {
			if(currentRecord == null) {
				return ReadState.NONE;
			} else {
				return record != null?this.resolveReadStatus(context, currentRecord, record):this.findFileStatusOrRemote(context, currentRecord.getFirstSegment(), all);
			}
		} catch(Exception ex) {
			return ReadState.NONE;
		}
	}


	public ExitPageMode getTextBackKey() {
		this.getTextSettings().onBackAction = ExitPageMode.parse(this.getNavigator().getString("TextView", "Key.Back", this.getTextSettings().onBackAction.name()));
		return this.getTextSettings().onBackAction;
	}


	public String getRubyColorText() {
		return this.getNavigator().getString("TextView", "Ruby.color.text", "@TEXT_COLOR");
	}


	public app.viewer.option.PageDirection getTextViewRight() {
		this.getTextSettings().pageDirection = app.viewer.option.PageDirection.fromName(this.getNavigator().getString("TextView", "View.Right", this.getTextSettings().pageDirection.name()));
		return this.getTextSettings().pageDirection;
	}


	/**
	 * The default depends on isVersionOk and applies only until a value is stored.
	 */
	public boolean isTouchAreaShow() {
		boolean versionOk = this.isVersionCurrent();
		return this.getNavigator().getBoolean("App", "Touch.Area.Show", versionOk);
	}


	/**
	 * Returns false without reading the preference when not busy; otherwise the stored flag is
	 * cached on the style for that page type.
	 */
	public boolean isSaturationEffect(PageType type) {
		if(!this.isBusy()) {
			return false;
		} else {
			PageAnimation style = this.getStyleFor(type);
			style.saturation = this.getNavigator().getBoolean(this.getViewName(type), "View.Effect.Color.Saturation", false);
			return style.saturation;
		}
	}


	/**
	 * A pending delay changes only the default to OPEN. A stored value still overrides it.
	 */
	public StartupView getFileOpenZip() {
		StartupView current = this.getOptions().fileOpenMode;
		if(this.hasPendingDelay()) {
			current = StartupView.OPEN;
		}

		this.getOptions().fileOpenMode = StartupView.parse(this.getNavigator().getString("App", "File.Open.Zip", current.name()));
		return this.getOptions().fileOpenMode;
	}


	public boolean isFullScreenActive(Activity activity, boolean horizonCheck) {
		boolean fullscreen = false;
		NotchMode mode = this.getDisplayCutout(activity);
		// Reduced, this sets fullscreen only for FULL_HIDE and FULL_NOTCH_HIDE. FULL and
		// FULL_NOTCH leave it false.
		if(mode != NotchMode.FULL && (mode == NotchMode.FULL_HIDE || mode != NotchMode.FULL_NOTCH && mode == NotchMode.FULL_NOTCH_HIDE)) {
			fullscreen = true;
		}

		// Landscape always gives false. In portrait the result is true unless the cutout mode
		// hides the bar.
		return AppUtils.isPortraitMode(activity)?!fullscreen:false;
	}


	/**
	 * Same load-change-save pattern as putFtpSearchEntry; failures are ignored.
	 */
	public void addFtpOpdsSearchItem(Context context, String key) {
		try {
			AttributeMap map = FileUtils.loadProperties(context, "easyview.ftp_opds_search");
			map.put(key, "");
			this.saveOpdsSearch(context, map);
		} catch(Exception ignored) {
			;
		}

	}


	public void setFileHighlightDone(boolean enabled) {
		this.getOptions().highlightDone = enabled;
		this.getNavigator().putBoolean("App", "File.HighLight.Done", this.getOptions().highlightDone);
	}


	public void setGestureTts(TtsMode mode) {
		this.getNavigator().putString("App", "Gesture.TTS", mode.name());
	}


	public void setSplitTwoPageSizeCheck(boolean enabled) {
		this.getImageSettings().useSystemBar = enabled;
		this.getNavigator().putBoolean("ImageView", "Split.TwoPage.SizeCheck", this.getImageSettings().useSystemBar);
	}


	public void setNetworkDownAll(FileAction action) {
		this.getOptions().tapAction = action;
		this.getNavigator().putString("App", "Network.Down.All", this.getOptions().tapAction.name());
	}


	public void setKeyBackValue(ExitPageMode mode) {
		this.getTextSettings().onBackAction = mode;
		this.getNavigator().putString("TextView", "Key.Back", this.getTextSettings().onBackAction.name());
	}


	public void setRubyColorText(String value) {
		if(value == null || value.isEmpty()) {
			value = "@TEXT_COLOR";
		}

		this.getNavigator().putString("TextView", "Ruby.color.text", value);
	}


	public void setTextBlur(boolean enabled) {
		this.setBlur(PageType.TEXT, enabled);
	}


	/**
	 * Kept in 10..80, a narrower upper bound than the ratio setters.
	 */
	public void setTouchSizeVertCenter(int ratio) {
		if(ratio < 10) {
			ratio = 10;
		}

		if(ratio > 80) {
			ratio = 80;
		}

		this.getNavigator().putInt("App", "Touch.Size.Vert.Center", ratio);
	}


	public void setMouseButtonMiddle(TouchAction2 action) {
		this.getOptions().mouseMiddleAction = action;
		this.getNavigator().putString("App", "Mouse.Button.Middle", this.getOptions().mouseMiddleAction.name());
	}


	/**
	 * Entries are matched by key. A match is updated in place, otherwise a copy of the record is
	 * appended. The list is saved in both cases. Returns true only when an entry was replaced and
	 * the save did not throw. A failed save still leaves the in-memory list changed.
	 */
	public boolean addFavorite(Context context, DictionaryItem record) {
		boolean replaced = false;

		try {
			int index = indexOfItemByName(dictionaries, record.getKey());
			if(index >= 0) {
				DictionaryItem existing = (DictionaryItem) dictionaries.get(index);
				existing.update(record);
				dictionaries.set(index, existing);
			} else {
				dictionaries.add(new DictionaryItem(record));
			}

			saveOpdsList(context, dictionaries);
			if(index >= 0) {
				replaced = true;
			}
		} catch(Exception ignored) {}

		return replaced;
	}


	public boolean loadPopupMode() {
		this.getOptions().popupMode = this.getNavigator().getBoolean("App", "Popup.Mode", this.getOptions().popupMode);
		return this.getOptions().popupMode;
	}


	public UploadMode getConfigBackupUpload() {
		return UploadMode.fromName(this.getNavigator().getString("App", "Config.Backup.Upload.Auto", UploadMode.UPLOAD.name()));
	}


	public boolean isFileSortFirst() {
		return this.getNavigator().getBoolean("App", "File.Sort.First", false);
	}


	public ShortcutAction getButtonPrev() {
		return ShortcutAction.parse(this.getNavigator().getString("ImageView", "BT.button.prev", ShortcutAction.PAGE_PREV.name()));
	}


	public boolean isImageColorLow() {
		return this.isColorLow(PageType.IMAGE);
	}


	/**
	 * Checks run in a fixed order, and the first match wins: starred gives READ_DONE, then the
	 * last-opened folder gives READ_LAST, then the same folder touched within seven days gives
	 * READ. currentRecord must not be null here; resolveReadState guards that case.
	 */
	public ReadState resolveReadStatus(Context context, FileRecord currentRecord, FileRecord record) {
		ReadState status = ReadState.NONE;
		if(record == null) {
			status = ReadState.NONE;
		} else if(record.isStarred()) {
			status = ReadState.READ_DONE;
		} else {
			String currentPath = StorageHelper.trimPath(context, currentRecord.getFirstSegment());
			// Reduces a file to its parent folder, ending in a slash, so files and folders compare
			// alike. For example "/books/a.zip" becomes "/books/". The comparison ignores case.
			currentPath = AppUtils.withTrailingSlash(currentRecord.isFile()?AppUtils.getParentPath(AppUtils.trimTrailingSlash(currentPath)):currentPath);
			String lastPath = MyApp.app.getLastPageText();
			if(!lastPath.isEmpty() && currentPath.equalsIgnoreCase(AppUtils.withTrailingSlash(StorageHelper.trimPath(context, lastPath)))) {
				status = ReadState.READ_LAST;
			} else {
				String compareDate = StorageHelper.trimPath(context, record.getFirstSegment());
				compareDate = AppUtils.withTrailingSlash(record.isFile()?AppUtils.getParentPath(AppUtils.trimTrailingSlash(compareDate)):compareDate);
				if(currentPath.equalsIgnoreCase(compareDate)) {
					long date1 = System.currentTimeMillis();
					long date2 = record.getModifiedAt();
					// read within the last seven days
					if(date1 - date2 < 604800000L) {
						status = ReadState.READ;
					}
				}
			}
		}

		return status;
	}


	public boolean isChangeHanja() {
		return this.getNavigator().getBoolean("TextView", "Change.Hanja", false);
	}


	public TextParseMode getRubyType() {
		this.getTextSettings().rubyType = TextParseMode.parse(this.getNavigator().getString("TextView", "Ruby.Type", this.getTextSettings().rubyType.name()));
		return this.getTextSettings().rubyType;
	}


	public boolean isTextBlur() {
		return this.isBlur(PageType.TEXT);
	}


	/**
	 * Any zone other than the four corners maps to the default key.
	 */
	public String getViewKey(TapZone zone) {
		return zone == TapZone.TOP_LEFT ? "Touch.Corner.top_left" : (zone == TapZone.TOP_RIGHT ? "Touch.Corner.top_right" : (zone == TapZone.BOTTOM_LEFT ? "Touch.Corner.bottom_left" : (zone == TapZone.BOTTOM_RIGHT ? "Touch.Corner.bottom_right" : "Touch.Corner.default")));
	}


	/**
	 * The default level is 100, and the stored value is normalised before use.
	 */
	public int getEffectSaturationLevel(PageType type) {
		int level = this.getNavigator().getInt(this.getViewName(type), "View.Effect.Color.Saturation.Level", 100);
		level = this.saturationMapper.clampLevel(level);
		return level;
	}


	public void addGroupView(ViewGroup target, int count) {
		this.updateGroupVisibility(target, count, false);
	}


	public boolean isReady() {
		return this.isBusy();
	}


	/**
	 * The trailing slash is trimmed so the lookup matches stored keys. A path that becomes empty
	 * skips the save. A path that is not found still rewrites the saved list.
	 */
	public void removeFavorite(Context context, String path) {
		if (path == null) return;
		try {
			String purePath = AppUtils.trimTrailingSlash(path);
			if(!purePath.isEmpty()) {
				int index = indexOfItemByName(dictionaries, purePath);
				if(index >= 0) {
					dictionaries.remove(index);
				}

				saveOpdsList(context, dictionaries);
			}
		} catch(Exception e) {}
	}


	public void setFileHighlightOld(boolean enabled) {
		this.getOptions().showFileName = enabled;
		this.getNavigator().putBoolean("App", "File.HighLight.Old", this.getOptions().showFileName);
	}

	/**
	 * Existing handlers are released before every registration. A null handler is not stored;
	 * ensureHandler is called for the type instead. A known type has its entry overwritten in
	 * place rather than duplicated. Failures are swallowed.
	 */
	public void registerCallback(PageType type, Handler handler) {
		try {
			this.releaseHandlers();
			if(handler == null) {
				this.ensureHandler(type);
			} else {
				int index = findHandlerIndex(type);
				if(index < 0) {
					HandlerEntry entry = new HandlerEntry(type, handler);
					bindings.add(entry);
				} else {
					HandlerEntry entry = (HandlerEntry) bindings.get(index);
					entry.callback = type;
					entry.handler = handler;
					bindings.set(index, entry);
				}
			}
		} catch(Exception e) {}
	}


	public void setSplitTwoPageSkip(boolean enabled) {
		this.getImageSettings().twoPageSkip = enabled;
		this.getNavigator().putBoolean("ImageView", "Split.TwoPage.Skip", this.getImageSettings().twoPageSkip);
	}


	public void setOptionQuickPath(ListMode mode) {
		this.getOptions().quickPathMode = mode;
		this.getNavigator().putString("App", "Option.QuickPath", this.getOptions().quickPathMode.name());
	}


	public void setChangeHanja(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Hanja", enabled);
	}


	public void setRubyTypeValue(TextParseMode mode) {
		this.getTextSettings().rubyType = mode;
		this.getNavigator().putString("TextView", "Ruby.Type", this.getTextSettings().rubyType.name());
	}


	public void setTextBlurMore(boolean enabled) {
		this.setBlurMore(PageType.TEXT, enabled);
	}


	/**
	 * Kept in 10..90.
	 */
	public void setTouchSizeVertRatio(int ratio) {
		if(ratio < 10) {
			ratio = 10;
		}

		if(ratio > 90) {
			ratio = 90;
		}

		this.getNavigator().putInt("App", "Touch.Size.Vert.Ratio", ratio);
	}


	public void setMouseButtonRight(TouchAction2 action) {
		this.getOptions().mouseRightAction = action;
		this.getNavigator().putString("App", "Mouse.Button.Right", this.getOptions().mouseRightAction.name());
	}


	public void addEntryWithView(Context context, String entry, ViewLayout viewMode, app.viewer.option.PageDirection textMode) {
		try {
			ViewerSetting setting = new ViewerSetting(viewMode, textMode);
			this.addEntryData(context, entry, setting);
		} catch(Exception ignored) {
			;
		}

	}


	public String getAppFirstDate() {
		String value = "";

		try {
			value = this.getNavigator().getString("App", "App.First.Date", "");
		} catch(Exception ignored) {
			;
		}

		return value;
	}


	public boolean isFileSortReverse() {
		return this.getNavigator().getBoolean("App", "File.Sort.Reverse", false);
	}


	/**
	 * An empty stored value also falls back to opaque black.
	 */
	public String getColorBack() {
		String res = this.getNavigator().getString("ImageView", "Color.Back", "#FF000000");
		if(res == null || res.isEmpty()) {
			res = "#FF000000";
		}

		return res;
	}


	public boolean isImageGrayHigh() {
		return this.isGrayHigh(PageType.IMAGE);
	}


	public Handler getMainHandler() {
		return this.getHandler(PageType.MAIN);
	}


	public boolean isChangeJapan() {
		return this.getNavigator().getBoolean("TextView", "Change.Japan", false);
	}


	public boolean isChangeRuby() {
		return this.getNavigator().getBoolean("TextView", "Change.Ruby", true);
	}


	public boolean isTextBlurMore() {
		return this.isBlurMore(PageType.TEXT);
	}


	/**
	 * Column 0 is left and row 0 is top; any other value counts as right or bottom.
	 */
	public TapZone cornerOf(int column, int row) {
		TapZone zone;
		if(column == 0) {
			if(row == 0) {
				zone = TapZone.TOP_LEFT;
			} else {
				zone = TapZone.BOTTOM_LEFT;
			}
		} else if(row == 0) {
			zone = TapZone.TOP_RIGHT;
		} else {
			zone = TapZone.BOTTOM_RIGHT;
		}

		return zone;
	}


	public float getEffectSaturation(PageType type) {
		return this.saturationMapper.toValue(this.getEffectSaturationLevel(type));
	}


	public List listBooks(Context context, SortOrder order) {
		return this.listFilteredBooks(context, (String)null, order);
	}


	public boolean canOpen(Context context) {
		return this.isBusy() || this.checkBannerDate(context);
	}


	public void removeFavoriteFile(Context context, String pathName) {
		try {
			FileRecord record = FileRecord.parse(pathName);
			if(record == null) {
				return;
			}

			// Must normalise the path exactly as addEntryData does, or the stored line is not
			// found.
			pathName = StorageHelper.trimPath(context, record.getFirstSegment());
			pathName = pathName.toLowerCase();

			List<String> savedList = this.loadImageSplitModes(context);
			int index = indexOfItemByPrefix(savedList, pathName);
			if(index >= 0) {
				savedList.remove(index);
			}

			this.saveSplitList(context, savedList);
		} catch(Exception ignored) {
			;
		}

	}


	public void openDefaultMenu(ListLayoutType layoutType) {
		this.saveListType("", layoutType);
	}


	public void setHistoryDelAuto(boolean enabled) {
		this.getOptions().historyAutoDelete = enabled;
		this.getNavigator().putBoolean("App", "History.Del.Auto", this.getOptions().historyAutoDelete);
	}


	public void setImageViewRight(app.viewer.option.PageDirection direction) {
		this.getImageSettings().scrollDirection = direction;
		this.getNavigator().putString("ImageView", "View.Right", this.getImageSettings().scrollDirection.name());
	}


	/**
	 * Looks the path up, changes it and saves it while holding the entry-store lock; the finally
	 * block unlocks even when a lookup throws. Returns the store index, a negative index when the
	 * path is not stored, or -1 when the path cannot be parsed or anything throws.
	 */
	public int updateBookmark(Context context, String path, boolean starred) {
		try {
			FileRecord record = null;
			Lock lock = this.getEntryStore().lock();

			int index;
			try {
				index = this.getEntryStore().indexOfEntry(context, path);
				if(index >= 0) {
					record = this.getEntryStore().getItem(index);
					record.setStarred(starred);
					this.getEntryStore().replaceItem(index, record);
					// Saves the entry flag only when the changed record is the last item in the
					// store.
					if(index >= this.getEntryStore().size() - 1) {
						this.saveEntryFlag(context, record.toString(), true);
					}

					this.isTtsAvailable(context);
					this.refreshState();
				}

				// The path is not in the store, so starring falls back to the parsed record, or to
				// the matching entry found by findEntry.
				if(record == null) {
					record = FileRecord.parse(path);
					if(record == null) {
						return -1;
					}

					FileRecord existing = this.findEntry(context, record);
					if(existing != null) {
						record = existing;
					}
				}

				record.setStarred(starred);
			} finally {
				if(lock != null) {
					this.getEntryStore().unlock(lock);
				}

			}

			// Runs after the lock is released, so the cache queue is never fed while the store is
			// locked.
			CacheManager.enqueue(context, record);
			return index;
		} catch(Exception e) {
			return -1;
		}
	}


	public void setChangeJapanFlag(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Japan", enabled);
	}


	public void setChangeRubyFlag(boolean enabled) {
		this.getNavigator().putBoolean("TextView", "Change.Ruby", enabled);
	}


	public void setTextBold(boolean enabled) {
		this.setBoldText(PageType.TEXT, enabled);
	}


	/**
	 * Null or empty data deletes the file rather than writing an empty one. Otherwise FileWriter
	 * replaces the whole file. The file name embeds the caller's name unchanged, and I/O errors
	 * are ignored.
	 */
	public void writeUserData(Context context, String name, String data) {
		if(context == null) {
			return;
		}

		try {
			String fileName = "ezview.temp.user.data_" + name + ".ucfg";
			fileName = this.translatePath(fileName);
			if(data != null && !data.isEmpty()) {
				try(BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
					writer.write(data);
				}
			} else {
				StorageEntry storage = new StorageEntry(context, fileName);
				if(storage.exists()) {
					storage.delete();
				}
			}
		} catch(Exception ignored) {
			;
		}

	}


	public void setMouseWheelScroll(TouchAction2 action) {
		this.getOptions().mouseWheelScroll = action;
		this.getNavigator().putString("App", "Mouse.Wheel.Scroll", this.getOptions().mouseWheelScroll.name());
	}


	/**
	 * entry must not be null; it is trimmed before use. The parent folder is mapped through the
	 * cache database. When no key comes back the result is null; otherwise the parsed record is
	 * cleared and reloaded from that key.
	 */
	public FileRecord findEntry2(Context context, String entry) {
		entry = entry.trim();
		if(entry.isEmpty()) {
			return null;
		} else {
			try {
				FileRecord record = FileRecord.parse(entry);
				if(record == null) {
					return null;
				}

				entry = AppUtils.getParentPath(record.getFirstSegment());
				entry = AppUtils.withTrailingSlash(RemoteFileCache.resolvePathWithEncoding(context, entry, false));
				entry = CacheManager.getCacheStore().readFileRead(context, CacheManager.getManager(), entry);
				if(entry != null && !entry.isEmpty()) {
					entry = StorageHelper.trimPath(context, entry);
					record.clearAll();
					record.reload(entry);
					return record;
				}
			} catch(Exception ignored) {
				;
			}

			return null;
		}
	}


	/**
	 * Each saved line is "<lower-cased trimmed path>=<setting>". The first entry matching the path
	 * prefix is removed before appending, so re-adding a path moves it to the end. Lower-casing
	 * makes the match ignore case.
	 */
	public void addEntryData(Context context, String pathName, ViewerSetting setting) {
		if (setting == null) return;
		try {
			FileRecord record = FileRecord.parse(pathName);
			if(record == null) {
				return;
			}
			pathName = StorageHelper.trimPath(context, record.getFirstSegment());
			pathName = pathName.toLowerCase();

			List<String> newList = loadImageSplitModes(context);
			int index = indexOfItemByPrefix(newList, pathName);
			if(index >= 0) {
				newList.remove(index);
			}

			newList.add(pathName + "=" + setting.toString());
			this.saveSplitList(context, newList);
		} catch(Exception e) {}
	}


	/**
	 * Only a non-empty path is trimmed; an empty one is returned as is.
	 */
	public String getStartupPath(Context context) {
		this.getOptions().lastPath = this.getNavigator().getString("App", "App.Startup.Path", this.getOptions().lastPath);
		if(!this.getOptions().lastPath.isEmpty()) {
			this.getOptions().lastPath = StorageHelper.trimPath(context, this.getOptions().lastPath);
		}

		return this.getOptions().lastPath;
	}


	public String getTodayDate() {
		String value = AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd");
		return value;
	}


	public SortOrder getFileSortType() {
		this.getOptions().sortBy = SortOrder.fromName(this.getNavigator().getString("App", "File.Sort.Type", this.getOptions().sortBy.name()));
		return this.getOptions().sortBy;
	}


	public ColorOption getColorBackMode() {
		this.getImageSettings().backColorMode = ColorOption.parse(this.getNavigator().getString("ImageView", "Color.Back.Mode", this.getImageSettings().backColorMode.name()));
		return this.getImageSettings().backColorMode;
	}


	public boolean isImageNcEnabled() {
		return this.isColorHigh(PageType.IMAGE);
	}


	/** The system screen brightness (0..255), -1 when it cannot be read. */
	public int readBrightness(Context context) {
		return android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
	}


	/**
	 * A stored negative value means "not set", and the current brightness is then read from the
	 * context. Without a context the negative value is returned.
	 */
	public int getScreenBright(Context context) {
		this.getOptions().screenBright = this.getNavigator().getInt("App", "Screen.Bright", this.getOptions().screenBright);
		if(this.getOptions().screenBright < 0 && context != null) {
			try {
				this.getOptions().screenBright = this.readBrightness(context);
			} catch(Exception ignored) {
				;
			}
		}

		return this.getOptions().screenBright;
	}


	/**
	 * Clamped to -10..10 on read as well as write, so an out-of-range stored value is never
	 * returned.
	 */
	public int getCharSpace() {
		this.getTextSettings().charSpace = this.getNavigator().getInt("TextView", "CharSpace", this.getTextSettings().charSpace);
		if(this.getTextSettings().charSpace > 10) {
			this.getTextSettings().charSpace = 10;
		}

		if(this.getTextSettings().charSpace < -10) {
			this.getTextSettings().charSpace = -10;
		}

		return this.getTextSettings().charSpace;
	}


	public int getScreenOrientation() {
		this.getTextSettings().screenOrientation = this.getNavigator().getInt("TextView", "Screen.Orientation", this.getTextSettings().screenOrientation);
		return this.getTextSettings().screenOrientation;
	}


	public boolean isTextBold() {
		return this.isBold(PageType.TEXT);
	}


	/**
	 * Same busy gate as isSaturationEffect.
	 */
	public boolean isSharpEffect(PageType type) {
		if(!this.isBusy()) {
			return false;
		} else {
			PageAnimation style = this.getStyleFor(type);
			style.sharp = this.getNavigator().getBoolean(this.getViewName(type), "View.Effect.Color.Sharp", false);
			return style.sharp;
		}
	}


	/**
	 * Never returns null. A list still stale after clearCache, or any failure, gives an empty
	 * list. Each backing list is loaded only while it is empty.
	 */
	public List listFilteredBooks(Context context, String keyword, SortOrder order) {
		try {
			PendingMessageHolder.initLibrary(context);
			if(this.bookList.isStale()) {
				this.clearCache(context);
			}

			if(this.bookItems.isEmpty()) {
				this.importFavorites(context);
			}

			if(this.dictionaries.isEmpty()) {
				this.reloadList(context);
			}

			return this.bookList.isStale()?new ArrayList():this.bookList.listEntries(context, keyword, order);
		} catch(Exception ignored) {
			return new ArrayList();
		}
	}


	public boolean isAppInitialized() {
		return MyApp.app.isBluetoothEnabled();
	}


	public void resetLoading() {
		this.initialized = false;
	}


	public void setPopupMode(boolean enabled) {
		this.getOptions().popupMode = enabled;
		this.getNavigator().putBoolean("App", "Popup.Mode", this.getOptions().popupMode);
	}


	/**
	 * A null or unknown tab falls back to the default menu.
	 */
	public void openMenuTab(MenuTab menuTab, ListLayoutType layoutType) {
		if(menuTab == MenuTab.MENU_TAB_FAVOR) {
			this.saveFavoritesListType(layoutType);
		} else if(menuTab == MenuTab.MENU_TAB_HISTORY) {
			this.detachRecycler(layoutType);
		} else if(menuTab == MenuTab.MENU_TAB_BOOKMARK) {
			this.attachRecycler(layoutType);
		} else {
			this.openDefaultMenu(layoutType);
		}

	}


	public void setHistoryHide(boolean enabled) {
		this.getNavigator().putBoolean("App", "History.Hide", enabled);
	}


	public void setImageBlur(boolean enabled) {
		this.setBlur(PageType.IMAGE, enabled);
	}


	public void setFileFinish(ResetMode mode) {
		this.getOptions().duplicateAction = mode;
		this.getNavigator().putString("App", "File.Finish", this.getOptions().duplicateAction.name());
	}


	public void setCharSpace(int value) {
		if(value > 10) {
			value = 10;
		}

		if(value < -10) {
			value = -10;
		}

		// Writes only when the clamped value differs from the cached one.
		if(this.getTextSettings().charSpace != value) {
			this.getTextSettings().charSpace = value;
			this.getNavigator().putInt("TextView", "CharSpace", this.getTextSettings().charSpace);
		}
	}


	public void setScreenOrientation(int value) {
		this.getTextSettings().screenOrientation = value;
		this.getNavigator().putInt("TextView", "Screen.Orientation", this.getTextSettings().screenOrientation);
	}


	public void setTextBoldMore(boolean enabled) {
		this.setBoldMore(PageType.TEXT, enabled);
	}


	public void writeUserDataTime(Context context, String key, long time) {
		try {
			this.writeUserData(context, key, String.valueOf(time));
		} catch(Exception ignored) {
			;
		}

	}


	public void setMouseUse(boolean enabled) {
		this.getOptions().mouseEnabled = enabled;
		this.getNavigator().putBoolean("App", "Mouse.Use", this.getOptions().mouseEnabled);
	}


    public void resetLastTime(){
        lastCheckTime = 0L;
    }


    // 목록이 거의 비어 있으면 2분 간격으로 다시 읽는다
    public RecentFiles getEntryStore() {
        try {
            if (recentFiles.size() <= 2) {
                // The timestamp is set before reload() runs, so a reload that throws still waits
                // the full 2 minutes (2 × 60 × 1000 = 120000 ms) before the next try. Any
                // exception is swallowed and the store is returned as it is.
                if (recentFiles.lastLoadTime == 0L || System.currentTimeMillis() - recentFiles.lastLoadTime > 2 * 60 * 1000) {
                    recentFiles.lastLoadTime = System.currentTimeMillis();
                    recentFiles.reload(ContextUtils.getCurrentActivity());
                }
            }
        } catch (Exception e) {
        }
        return recentFiles;
    }


    public boolean isEnabledFlag(){
        return true;
    }


    // 목록이 거의 비어 있으면 2분 간격으로 다시 읽는다
    public DictionaryStore getDictionaryStore() {
        try {
            if (dictionary.size() <= 2) {
                // As with the entry store, the time is recorded before reload(), so a failed
                // reload is not retried on every call.
                if (dictionary.lastLoadTime == 0L || System.currentTimeMillis() - dictionary.lastLoadTime > 2 * 60 * 1000) {
                    dictionary.lastLoadTime = System.currentTimeMillis();
                    dictionary.reload(ContextUtils.getCurrentActivity());
                }
            }
        } catch (Exception e) {
        }
        return dictionary;
    }


    // 목록이 거의 비어 있으면 2분 간격으로 다시 읽는다
    public BookmarkStore2 getBookmarkStore() {
        try {
            if (bookList.size() <= 2) {
                // As with the entry store, the time is recorded before reload(), so a failed
                // reload is not retried on every call.
                if (bookList.lastLoadTime == 0L || System.currentTimeMillis() - bookList.lastLoadTime > 2 * 60 * 1000) {
                    bookList.lastLoadTime = System.currentTimeMillis();
                    bookList.reloadFromFile(ContextUtils.getCurrentActivity());
                }
            }
        } catch (Exception e) {
        }
        return bookList;
    }


    public SqliteCache getReader() {
        try {
            return host.getConfigDatabase();
        } catch (Exception e) {
        }
        return null;
    }


    public void setHandler(Handler handler){
        registerCallback(PageType.IMAGE, handler);
    }


    public void setTextHandler(Handler handler){
        registerCallback(PageType.TEXT, handler);
    }


    public void setMainHandler(Handler handler){
        registerCallback(PageType.MAIN, handler);
    }


    public MenuTab getStartupType() {
        // The stored name is read with the current value as its default and cached back into the
        // options, so an unset key keeps the in-memory choice.
        String val = getNavigator().getString(L, "App.Startup.Type", getOptions().startMenu.name());
        getOptions().startMenu = MenuTab.fromName(val);
        return getOptions().startMenu;
    }


    public void setAlbumMode(boolean use) {
        getNavigator().putBoolean(L, "File.List.AlbumMode", use);
    }


    public PageDirection getOrientation() {
        String val = getNavigator().getString(L, "Screen.Orientation", getOptions().screenOrientation.name());
        getOptions().screenOrientation = PageDirection.fromName(val);
        return getOptions().screenOrientation;
    }


    /** 8시간 이전 시각 기준 날짜 */
    public String getTodayKey() {
        long ms = System.currentTimeMillis();
        // The date rolls over at 08:00 rather than at midnight. A call at 07:30 yields the
        // previous day's key, and a call at 08:00 yields the current day's.
        long shifted = ms - 8 * 60 * 60 * 1000;
        return AppUtils.formatDate(shifted, "yyyyMMdd");
    }


    /** 파일 필터 제외 */
    public boolean isFileFilterExcluded() {
        return getNavigator().getBoolean(L, "View.File.Filter.Exclude", false);
    }


    public boolean isThemeTextOn() {
        return getNavigator().getBoolean(L, "App.Theme.TextView", false);
    }


    public boolean isThemeImageOn() {
        return getNavigator().getBoolean(L, "App.Theme.ImageView", false);
    }


    public CacheSize getLightTheme() {
        return CacheSize.LIGHT;
    }


    public CacheSize getDisplayTheme() {
        return CacheSize.DARK;
    }


    public void setTheme(CacheSize theme) {}


    public CacheSize loadTheme(Context context) {
        String themeName = readThemeName(context);
        if (themeName == null || themeName.isEmpty()) {
            themeName = CacheSize.DARK.getName();
        }
        ThemeUtils.setThemeName(themeName);
        CacheSize theme = CacheSize.resolve(context, CacheSize.fromName(themeName));
        // Reader mode always yields LIGHT, but the resolved theme name has already been passed to
        // ThemeUtils. A missing or empty name falls back to DARK.
        return isReaderMode(context) ? CacheSize.LIGHT : theme;
    }


    /** 압축 파일 필터 */
    public boolean isEpubFilterOn() {
        return getNavigator().getBoolean(L, "View.File.Filter.Ext.Epub", true);
    }


    public boolean isPdfFilterOn() {
        return getNavigator().getBoolean(L, "View.File.Filter.Ext.Pdf", true);
    }


    public boolean isImageFilterOn() {
        return getNavigator().getBoolean(L,
                "View.File.Filter.Ext.Image",
                true);
    }


    /** 파일 리스트 필터 */
    public String buildFilterString(Context context) {
        int filterCount = 0;
        String filter = "";

        boolean textFilter = isTextExtFilterEnabled();
        if (textFilter) {
            filterCount++;
        }

        boolean imageFilter = isImageFilterOn();
        if (imageFilter) {
            filterCount++;
        }

        boolean zipFilter = isZipFilterEnabled();
        if (zipFilter) {
            filterCount++;
        }

        boolean epubFilter = isEpubFilterOn();
        if (epubFilter) {
            filterCount++;
        }

        boolean pdfFilter = isPdfFilterOn();
        if (pdfFilter) {
            filterCount++;
        }

        // 모든 필터 켜짐(=5) 또는 모두 꺼짐(=0) → 빈 문자열
        if (filterCount == 0 || filterCount == 5) {
            filter = "";
        } else {
            if (textFilter) {
                // The custom extensions are registered before the text extension string is read,
                // and this order is kept.
                getExtensionList(context);
                FileExtensions.addCustomExtensions(getTextExtensions(context));
                String exts = FileExtensions.getTextAndHtmlExtensions();
                // Each enabled group adds ";" plus its list, so the result always starts with ";".
                // With text and PDF on, it is ";<text exts>;<pdf exts>".
                filter += ";" + exts;
            }
            if(imageFilter){
                String exts = FileExtensions.getExtensionsFor(false,false,true);
                filter += ";" + exts;
            }
            if (zipFilter) {
                String exts = FileExtensions.getArchiveExtensions();
                filter += ";" + exts;
            }
            if (epubFilter) {
                String exts = FileExtensions.getEbookAndChmExtensions();
                filter += ";" + exts;
            }
            if (pdfFilter) {
                String exts = FileExtensions.getPdfExtensions();
                filter += ";" + exts;
            }
        }
        return filter;
    }


    /** 이미지뷰어 */
    public int getCutLeft() {
        getImageSettings().marginLeft = getNavigator().getInt("ImageView", "Cut.Left", getImageSettings().marginLeft);
        return getImageSettings().marginLeft;
    }


    /** 이미지뷰어 */
    public int getCutRight() {
        getImageSettings().marginRight = getNavigator().getInt("ImageView", "Cut.Right", getImageSettings().marginRight);
        return getImageSettings().marginRight;
    }


    /** 이미지뷰어 */
    public int getCutCenter() {
        getImageSettings().cutCenter = getNavigator().getInt("ImageView", "Cut.Center", getImageSettings().cutCenter);
        return getImageSettings().cutCenter;
    }


    /** 이미지뷰어 */
    public int getCutBottom() {
        getImageSettings().marginBottom = getNavigator().getInt("ImageView", "Cut.Bottom", getImageSettings().marginBottom);
        return getImageSettings().marginBottom;
    }


    public void setImageAutoCropType(AutoCrop type) {
        getImageSettings().autoCropType = type;
        getNavigator().putString("ImageView", "Cut.AutoCrop.Type", getImageSettings().autoCropType.name());
    }


    public int getSpaceSize() {
        getTextSettings().spaceSize = getNavigator().getInt("TextView", "SpaceSize", getTextSettings().spaceSize);
        // 범위 가드
        if (getTextSettings().spaceSize > 150) getTextSettings().spaceSize = 150;
        if (getTextSettings().spaceSize < 80)  getTextSettings().spaceSize = 80;
        return getTextSettings().spaceSize;
    }


    public void setSpaceSize(int size) {
        // 범위 가드
        if (size > 150) size = 150;
        if (size < 80)  size = 80;
        // The comparison uses the clamped value, so asking for 200 when 150 is already set writes
        // nothing.
        if (getTextSettings().spaceSize == size) return;
        getTextSettings().spaceSize = size;
        getNavigator().putInt("TextView", "SpaceSize", getTextSettings().spaceSize);
    }


    public int getTouchHorzCenter() {
        return getNavigator().getInt(L, "Touch.Size.Horz.Center", 30);
    }


    public int getTouchHorzRatio() {
        return getNavigator().getInt(L, "Touch.Size.Horz.Ratio", 50);
    }


    public int getTouchVertCenter() {
        return getNavigator().getInt(L, "Touch.Size.Vert.Center", 30);
    }


    public int getTouchVertRatio() {
        return getNavigator().getInt(L, "Touch.Size.Vert.Ratio", 50);
    }


    public int getHistorySize() {
        // The result is kept within 0..delayMs. Reading also repairs delayMs: a non-positive
        // delayMs becomes 1000, so a stored 5000 then returns 1000.
        historySize = getNavigator().getInt(L, "History.Size", MAX_ENTRY_COUNT);
        if (historySize < 0) historySize = 0;
        if (delayMs <= 0) delayMs = 1000;
        if (historySize > delayMs) historySize = delayMs;
        return historySize;
    }


    public void setHistorySize(int value) {
        // Any negative request becomes -1. The clamps below keep historySize at 0 or above, so a
        // negative request passes the equality check and stores 0.
        if (value < 0) value = -1;
        if (historySize == value) return;
        historySize = value;
        if (historySize < 0) historySize = 0;
        if (delayMs <= 0) delayMs = 1000;
        if (historySize > delayMs) historySize = delayMs;
        getNavigator().putInt(L, "History.Size", historySize);
    }


    public void attachRecycler(ListLayoutType type){

    }



    public void detachRecycler(ListLayoutType type){

    }


    public void saveFavoritesListType(ListLayoutType type){
        saveListType(".Favorites", type);
    }


    /**최초실행 */
    public boolean checkFirstRun(Context context) {
        try {
            String firstDate = getAppFirstDate();
            // An empty first date marks the first run. Storing today's date here makes later calls
            // return false.
            if (firstDate.isEmpty()) {
                String today = getTodayDate();
                getNavigator().putString("App", "App.First.Date", today);

                saveIfNeeded(context, false);

                // 최초 실행은 true 반환
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /** 시작경로 */
    public void setStartupPath(Context context, String path) {
        String stored = "";
        // path must not be null, because isEmpty() is called outside any try. An empty path clears
        // the startup path, both in memory and in storage.
        if (!path.isEmpty()) {
            // The path is trimmed both before parsing and after toString(). The stored form is
            // therefore trimmed whether or not the record parsed, and a parsed path is marked as a
            // directory.
            String trimmed = StorageHelper.trimPath(context, path);
            FileRecord rec = FileRecord.parse(trimmed);
            if (rec != null) {
                rec.setDirectory(true);
                trimmed = rec.toString();
            }
            stored = StorageHelper.trimPath(context, trimmed);
            getOptions().lastPath = stored;
        } else {
            getOptions().lastPath = stored; // ""
        }
        getNavigator().putString("App", "App.Startup.Path", stored);
    }


    public void setStartupType(MenuTab menu) {
        getOptions().startMenu = menu;
        getNavigator().putString("App", "App.Startup.Type", getOptions().startMenu.name());
    }


    public void setHistoryDb(ReadFilter mode) {
        getOptions().pageTurnMode = mode;
        getNavigator().putString("App", "History.DB.Use", getOptions().pageTurnMode.name());
    }


    public void setPageSound(SoundEffect se) {
        getNavigator().putString(L, "Page.Sound", se.name());
    }


    public void setAniOn(boolean f) {
        getNavigator().putBoolean("ImageView", "View.Ani", f);
    }


    public ExitPageMode getImageBackKey() {
        String val = getNavigator().getString("ImageView", "Key.Back", getImageSettings().backAction.name());
        getImageSettings().backAction = ExitPageMode.parse(val);
        return getImageSettings().backAction;
    }


    /** 파일 정렬 방식 */
    public void setFileSort(NameSource mode) {
        if (getOptions().viewSortBy == mode) return;
        getOptions().viewSortBy = mode;
        getNavigator().putString("App", "View.File.Sort", getOptions().viewSortBy.name());
    }


    public PageTurnEffect getFileAnimation() {
        getOptions().fileAnimation = PageTurnEffect.fromName(getNavigator().getString(L, "File.Ani", getOptions().fileAnimation.name()));
        return getOptions().fileAnimation;
    }


    public ProgressPercent getControlAlpha() {
        ProgressPercent current = getOptions().controlAlpha;
        getOptions().controlAlpha = ProgressPercent.parse(getNavigator().getString(L, "View.Control.Alpha", current.name()));
        return getOptions().controlAlpha;
    }


    /** EPUB 이미지 자르기 */
    public boolean isEpubImageCutOn() {
        return getNavigator().getBoolean("TextView", "View.Epub.Image.Page.Cut", false);
    }


    public boolean isEpubFontOn() {
        return getNavigator().getBoolean("TextView", "View.Epub.Font", true);
    }


    public boolean isEpubFontStyleOn() {
        return getNavigator().getBoolean("TextView", "View.Epub.Font.Style", true);
    }


    public boolean isEpubFontColorOn() {
        return getNavigator().getBoolean("TextView", "View.Epub.Font.Color", true);
    }


    public void setPageVibrate(boolean f) {
        getNavigator().putBoolean(L, "Page.Vibrate", f);
    }


    /** EPUB 이미지 자르기 */
    public void setEpubImageCut(boolean f) {
        getNavigator().putBoolean("TextView", "View.Epub.Image.Page.Cut", f);
    }


    public void setEpubFontOn(boolean f) {
        getNavigator().putBoolean("TextView", "View.Epub.Font", f);
    }


    public void setEpubFontStyle(boolean f) {
        getNavigator().putBoolean("TextView", "View.Epub.Font.Style", f);
    }


    public void setEpubFontColor(boolean f) {
        getNavigator().putBoolean("TextView", "View.Epub.Font.Color", f);
    }


    public boolean isSplitLine() {
        getTextSettings().splitLine = getNavigator().getBoolean("TextView", "Split.Line", getTextSettings().splitLine);
        return getTextSettings().splitLine;
    }


    public void setSplitLine(boolean f) {
        getTextSettings().splitLine = f;
        getNavigator().putBoolean("TextView", "Split.Line", getTextSettings().splitLine);
    }


    public SplitMode getSplitType() {
        getTextSettings().splitType = SplitMode.parse(getNavigator().getString("TextView", "Split.Type", getTextSettings().splitType.name()));
        return getTextSettings().splitType;
    }


    public void setSplitType(SplitMode mode) {
        getTextSettings().splitType = mode;
        getNavigator().putString("TextView", "Split.Type", getTextSettings().splitType.name());
    }


    public ReadingDirection getReadingDirection() {
        getTextSettings().horizontalScroll = ReadingDirection.parse(getNavigator().getString("TextView", "Page.Move.Scroll.Horz", getTextSettings().horizontalScroll.name()));
        return getTextSettings().horizontalScroll;
    }


    public boolean isImageGrayNormal() {
        return isGrayNormal(PageType.IMAGE);
    }


    public boolean isImageColorNormal() {
        return isColorNormal(PageType.IMAGE);
    }


    public boolean isImageGrayUltra() {
        return isGrayUltra(PageType.IMAGE);
    }


    public boolean isImageColorUltra() {
        return isColorUltra(PageType.IMAGE);
    }


    public boolean isImageToon() {
        return isToon(PageType.IMAGE);
    }


    public boolean isTextBoldMore() {
        return isBoldMore(PageType.TEXT);
    }


    public boolean isTextContrast() {
        return isContrastEnabled(PageType.TEXT);
    }


    public boolean isTextDarkMode() {
        return isDark(PageType.TEXT);
    }


    public boolean isTextDarkMore() {
        return isDarkMore(PageType.TEXT);
    }


    public boolean isTextGamma() {
        return isGamma(PageType.TEXT);
    }


    public void setImageBlurMore(boolean f) {
        setBlurMore(PageType.IMAGE, f);
    }


    public void setImageBoldText(boolean f) {
        setBoldText(PageType.IMAGE, f);
    }


    public void setImageBoldMore(boolean f) {
        setBoldMore(PageType.IMAGE, f);
    }


    public void setImageContrast(boolean f) {
        setContrast(PageType.IMAGE, f);
    }


    public void setTextContrast(boolean f) {
        setContrast(PageType.TEXT, f);
    }


    public void setTextDarkMode(boolean f) {
        setDarkMode(PageType.TEXT, f);
    }


    public void setTextDarkMore(boolean f) {
        setDarkMoreFlag(PageType.TEXT, f);
    }


    public void setTextToon(boolean f) {
        setToonEnabled(PageType.TEXT, f);
    }


    /**  오픈 확인창 */
    public void setOpenConfirm(boolean f) {
        getNavigator().putBoolean(L, "File.Open.Confirm", f);
    }


    public void setPageMovePercent(boolean f) {
        getOptions().keepHistory = f;
        getNavigator().putBoolean(L, "Page.Move.Percent", getOptions().keepHistory);
    }


    public boolean isLongTouchSelect() {
        getTextSettings().longPressSelectText = getNavigator().getBoolean("TextView", "Touch.Long.SelectText", getTextSettings().longPressSelectText);
        return getTextSettings().longPressSelectText;
    }


    public void setLongTouchSelect(boolean f) {
        getTextSettings().longPressSelectText = f;
        getNavigator().putBoolean("TextView", "Touch.Long.SelectText", getTextSettings().longPressSelectText);
    }


    /** 모아레 효과 완화 */
    public void setMoireQuality(PageType pt, boolean use) {
        getNavigator().putBoolean(getViewName(pt), "Image.Quality.Moire", use);
    }


    // 자동 밝기가 켜지면 함께 켠다
    public boolean isBrightnessAuto() {
        getOptions().autoBrightness = getNavigator().getBoolean(L, "Screen.Bright.Control.Auto", getOptions().autoBrightness);
        // Turning auto brightness on also forces showPreview on. A false value never clears
        // showPreview.
        if(getOptions().autoBrightness)getOptions().showPreview = true;
        return getOptions().autoBrightness;
    }


    /** 전체 밝기 조절 */
    public boolean isBrightAllApplied() {
        return getNavigator().getBoolean(L, "Screen.Bright.Control.ApplyAll", true);
    }


    public boolean isEmojiEncoded() {
        TextDecoder.lookAhead = getNavigator().getBoolean("TextView", "Text.Encode.Emoji", TextDecoder.lookAhead);
        return TextDecoder.lookAhead;
    }


    public int getFileInfoType() {
        getOptions().columnCount = getNavigator().getInt(L, "View.File.Info.Type", getOptions().columnCount);
        return getOptions().columnCount;
    }


    public String translatePath(String data){
        return convertPath(data);
    }


    public FileRecord findFile(Context context,String path){
        // path must not be null, because trim() runs outside the try. The query is lowercased with
        // a trailing slash so that the comparisons below are case-insensitive directory matches.
        path = path.trim();
        if (path.isEmpty()) return null;
        try {
            path = AppUtils.withTrailingSlash(path).toLowerCase();
            FileRecord lastFile = getLastPage();
            if(lastFile != null){
                String parentPath = AppUtils.getParentPath(lastFile.getFirstSegment());
                parentPath = AppUtils.withTrailingSlash(StorageHelper.trimPath(context,parentPath).toLowerCase()).toLowerCase();
                // The last opened file wins when its parent folder equals the query. An empty
                // parent never matches.
                if(!parentPath.isEmpty() && path.equalsIgnoreCase(parentPath)){
                    return lastFile;
                }
            }
            // The scan starts at the second-to-last element, so the final list entry is never
            // tested. With fewer than two entries, the loop does not run. The first record whose
            // trimmed path starts with the query is returned.
            for(int i = getEntryStore().getList().size()-2;i>=0;i--){
                FileRecord record = (FileRecord) getEntryStore().getList().get(i);
                if(record != null){
                    String tempPath = StorageHelper.trimPath(context,record.getFirstSegment());
                    if(tempPath.toLowerCase().startsWith(path)){
                        return record;
                    }
                }
            }
        }catch (Exception e){
        }
        return null;
    }


    // 1분 이내에는 다시 초기화하지 않는다
    public void checkReload(Context context) {
        // expireAt is stamped before init(), so an init() that fails is not repeated within 60000
        // ms.
        if (expireAt == 0L || System.currentTimeMillis() - expireAt > 60 * 1000) {
            expireAt = System.currentTimeMillis();
            init(context);
        }
    }


    public void setBrightness(Activity h, PageType isMain, int value) {
        // A negative value means "use the current screen brightness". The second check below
        // catches a negative result from that read, so the saved value always ends up in 0..100.
        if (value < 0) {
            value = getScreenBright(h);
        }
        if (value > 100) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }
        getOptions().screenBright = value;
        getNavigator().putInt(L, "Screen.Bright", getOptions().screenBright);
        applyScreenBrightness(h,isMain);
    }


    public void applyScreenBrightness(Activity activity, PageType pageType) {
        if (activity == null) return;
        try {
            boolean auto = isBrightnessAuto();
            // On the main page, when apply-all is off, auto brightness is forced on regardless of
            // the auto setting. isBrightnessAuto() is still called first, and it may turn
            // showPreview on.
            applyBrightness(activity, pageType == PageType.MAIN && !MyApp.settings.isBrightAllApplied() ? true : auto);
        } catch (Exception e) {
        }
    }


    public void enableBrightnessAuto(Activity activity, PageType pageType) {
        if (activity == null) return;
        try {
            setBrightnessAuto(activity, pageType, true);
            applySettings(activity);
            AppUtils.sendFileMessageNow(getHandler(pageType), MessageCode.WM_VIEW_CHANGE_BRIGHT.getCode());
        } catch (Exception e) {
        }
    }


    // 시스템 밝기를 아직 저장하지 않았으면 현재 창의 밝기를 저장한다
    public void captureScreenBrightness(Context context) {
        if (context == null) return;
        // Only a positive value counts as captured. A window left at the default screenBrightness
        // of -1.0 gives -100, so the capture is tried again on a later call.
        if (getOptions().systemBrightness > 0) return;
        try {
            // context must be an Activity. Any other Context throws ClassCastException, which is
            // caught, and nothing is stored.
            if (((Activity) context).getWindow() == null) return;
            WindowManager.LayoutParams attributes = ((Activity) context).getWindow().getAttributes();
            // The window brightness 0.0..1.0 is scaled to percent, so 0.5 becomes 50.
            getOptions().systemBrightness = (int) (attributes.screenBrightness * 100.0F);
        } catch (Exception e) {
        }
    }


    public int getWindowBrightness(Context context) {
        try {
            if (context != null && ((Activity) context).getWindow() != null) {
                // The default window brightness of -1.0 returns -100 here, not 50. 50 comes back
                // only when there is no window or the cast fails.
                return (int) (((Activity) context).getWindow().getAttributes().screenBrightness * 100.0F);
            }
        } catch (Exception e) {
        }
        return 50;
    }


    public long addRewardPoints(Context context, long typeCount) {
        try {
            // A true result from refreshIfNeeded() returns 0 and stores nothing.
            if (refreshIfNeeded()) return 0L;
            if (context == null) return 1000L;
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences pref2 = context.getSharedPreferences("ezview.banner.user.reward", 0);
            if (pref2 == null) return 1000L;
            long reward = pref2.getLong("point", 0L);
            SharedPreferences.Editor edit = pref2.edit();
            if (edit == null) return 1000L;
            // Each successful call adds 1000 to the stored point total and returns the new total,
            // so a stored 2000 becomes 3000. Any failure path returns 1000 without writing.
            reward += 1000L;
            edit.putLong("point", reward);
            edit.apply();
            return reward;
        } catch (Exception e) {
        }
        return 1000L;
    }


    public boolean isBusy() {
        // The viewer counts as busy if any of the three conditions holds.
        return busy || waiting || isSuspended();
    }

    /**
     * The purchase state behind isBusy and isUnavailable. This build has no billing service, so
     * hasPurchase never holds and the free edition stays locked.
     */
    public boolean isSuspended() {
        return hasPurchase(ContextUtils.getCurrentAppContext());
    }

    /** A paying user is charged no points and skips the test-build check. */
    public boolean isEnabledCheck() {
        return isSuspended();
    }

    public abstract boolean hasPurchase(Context ctx);


    public boolean isBusyOrBannerDue(Context context) {
        return isBusy() || checkBannerDate(context);
    }


    public void updateOpdsCacheVersion(Context context) {
        // Writes a fixed marker value under the OPDS cache version key, then applies settings so
        // that the write takes effect.
        getNavigator().putString(L, KEY_FILE_VERSION, VER_2024_0902);
        applySettings(context);
    }


    /**
     * 현재 '색상보정' 선명도(sharp) 레벨을 읽어온다.
     */
    public int getSharpLevel(PageType what) {
        // A missing level reads as 0. sharpMapper.clampLevel() decides the accepted range, and
        // getEffectAlpha() turns that level into a factor.
        int lever = getNavigator().getInt(getViewName(what), "View.Effect.Color.Sharp.Level", 0);
        return sharpMapper.clampLevel(lever);
    }


    public float getEffectAlpha(PageType view){
        return sharpMapper.toValue(getSharpLevel(view));
    }


    public void loadFiles(Context context,String fullPath,boolean addFavor,boolean addAuto){
        try {
            PendingMessageHolder.initLibrary(context);

            // Each backing collection is filled only when it is empty before registering. This
            // lets the first call after start-up load everything, and later calls skip the work.
            if (getDictionaryStore().isEmpty()) {
                saveSettings(context);
            }

            if (bookItems.isEmpty()) {
                importFavorites(context);
            }

            if (dictionaries.isEmpty()) {
                reloadList(context);
            }

            getDictionaryStore().register(context, fullPath, addFavor, addAuto);

        } catch (Exception ignored) {
        }
    }


    public void addBookmark(Context context, String data, String title, boolean flag) {
        try {
            // Data that does not parse as a FileRecord is rejected before any library init or
            // loading.
            if (FileRecord.parse(data) == null) return;
            PendingMessageHolder.initLibrary(context);
            if (bookList.isEmpty()) {
                clearCache(context);
            }
            if (bookItems.isEmpty()) {
                importFavorites(context);
            }
            if (dictionaries.isEmpty()) {
                reloadList(context);
            }
            getBookmarkStore().addEntry(context, data, title, flag);
        } catch (Exception e) {
        }
    }


    public void saveBookmarks(Context context, boolean flag) {
        getBookmarkStore().saveCurrent(context);
    }


    public boolean hasBookmark(Context context, String data, boolean flag) {
        try {
            // The field is checked directly so that an empty store returns false without
            // triggering getBookmarkStore()'s throttled reload.
            if (bookList.isEmpty()) return false;
            return getBookmarkStore().findIndex(data, flag) >= 0;
        } catch (Exception e) {
            return false;
        }
    }


    public boolean addFavorite(Context context,String data,boolean limit,boolean refresh){
        try {
            int res = getDictionaryStore().insert(context,data);
            // A negative insert result means nothing was added. Only a non-negative result marks
            // the favorites tab for reload.
            if(res >= 0){
                TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, app.browser.RefreshMode.RELOAD);
                if(refresh){
                    isTtsReady(context);
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    public List listFiles(Context context,String selection, boolean reverse) {
        PendingMessageHolder.initLibrary(context);
        if (getDictionaryStore().isEmpty()) {
            saveSettings(context);
        }
        if (bookItems.isEmpty()) {
            importFavorites(context);
        }
        if (dictionaries.isEmpty()) {
            reloadList(context);
        }
        if(selection == null){
            return reverseList(context,getDictionaryStore().getItems(), reverse);
        }
        return filterList(context,getDictionaryStore().getItems(),selection, reverse);
    }


    public void reloadFavorites(Context context){
        try {
           // The store is cleared first, and the favorites tab is then flagged to reload.
           getDictionaryStore().clear();
           isTtsReady(context);
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, app.browser.RefreshMode.RELOAD);
        }catch (Exception e){
        }
    }


    /** As reloadFavorites, for the reading history. */
    public void reloadHistory(Context context) {
        try {
            getEntryStore().clearItems();
            getEntryStore().refresh(context);
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_HISTORY, app.browser.RefreshMode.RELOAD);
        } catch (Exception e) {
        }
    }


    /** As reloadFavorites, for the bookmarks. */
    public void reloadBookmarks(Context context) {
        try {
            bookList.clearItems();
            bookList.reloadFromFile(context);
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, app.browser.RefreshMode.RELOAD);
        } catch (Exception e) {
        }
    }


    // 저장된 제목이 있으면 항목의 첫 경로를 그 제목으로 바꾼다
    public boolean refreshFileTitles(Context context) {
        try {
            // The loop runs backwards so that removing a null entry does not shift the indexes
            // still to be visited.
            for (int i = (bookList.size() - 1); i >= 0; i--) {
                FileRecord f = bookList.get(i);
                if (f == null) {
                    bookList.remove(i);
                    continue;
                }
                String fullName = StorageHelper.trimPath(context,AppUtils.trimTrailingSlash(f.getFirstSegment()));
                String name = FileBrowser.getCache().getTitleCache().findNewPath(fullName);
                // Only a non-empty cached title replaces the first segment. Unlike the image and
                // text variants, a directory title keeps its trailing slash here.
                if (name != null && !name.isEmpty()) {
                    f.setSegment(0,name);
                    bookList.replaceItem(i, f);
                }
            }
        } catch (Exception e) {
        }
        return true;
    }


    public boolean refreshImageTitles(Context context) {
        try {
            for (int i = (getDictionaryStore().size() - 1); i >= 0; i--) {
                FileRecord f = getDictionaryStore().get(i);
                if (f == null) {
                    getDictionaryStore().remove(i);
                    continue;
                }
                String fullName = StorageHelper.trimPath(context,AppUtils.trimTrailingSlash(f.getFirstSegment()));
                String name = FileBrowser.getCache().getTitleCache().findNewPath(fullName);
                if (name != null && !name.isEmpty()) {
                    // Directory entries drop the trailing slash from the cached title before
                    // storing it.
                    if(f.isDirectory()){
                        name = AppUtils.trimTrailingSlash(name);
                    }
                    f.setSegment(0,name);
                    getDictionaryStore().set(i, f);
                }
            }
        } catch (Exception e) {
        }
        return true;
    }


    public boolean refreshTextTitles(Context context) {
        try {
            for (int i = (getEntryStore().size() - 1); i >= 0; i--) {
                FileRecord f = getEntryStore().get(i);
                if (f == null) {
                    getEntryStore().remove(i);
                    continue;
                }
                String fullName = StorageHelper.trimPath(context,AppUtils.trimTrailingSlash(f.getFirstSegment()));
                String name = FileBrowser.getCache().getTitleCache().findNewPath(fullName);
                if (name != null && !name.isEmpty()) {
                    // Directory entries drop the trailing slash from the cached title before
                    // storing it.
                    if(f.isDirectory()){
                        name = AppUtils.trimTrailingSlash(name);
                    }
                    f.setSegment(0,name);
                    getEntryStore().replaceItem(i, f);
                }
            }
        } catch (Exception e) {
        }
        return true;
    }



    public void resetFileItem(Context context, FileRecord f) {
        if (f == null) return;
        try {

            // The first segment is read before clear() and written back afterwards. The record
            // then holds only its trimmed path, with page 0 and no star.
            String origin = StorageHelper.trimPath(context,f.getFirstSegment());
            f.clearAll();
            f.setSegment(0,origin);
            f.setMinPage(0);
            f.setStarred(false);
        } catch (Exception e) {
        }
    }

	
	public boolean refreshIfNeeded() {
		// Re-reads the state at most every two seconds while it is still incomplete
		if( !ready || (delayMs == 0) || (pageWidth == 0) ) {
			// A zero lastCheckTime means no check has happened yet, so the first call retries at
			// once. For example, a check at 10000 blocks retries until the clock passes 12000.
			if( (lastCheckTime == 0) || ((System.currentTimeMillis() - lastCheckTime) > 2000) ) {
				if( ContextUtils.getCurrentAppContext() != null ) {
					// The stamp is set before init, so an init that throws still waits the full
					// two seconds before the next attempt. With no app context the stamp is never
					// set and every call tries again.
					lastCheckTime = System.currentTimeMillis();
					init(ContextUtils.getCurrentAppContext());
				}
			}
		}	
		return ready;
	}


	public void openFile(final Context context, final String path, boolean b0, boolean b1, boolean b2, boolean b3) {
		// Rejects an empty path or one FileRecord cannot parse before anything is opened or
		// recorded.
		if( (path == null) || path.isEmpty() ) {
			return;
		} else if( FileRecord.parse(path) == null ) {
			return;
		}

		openFileWithOptions(context, path, b0, b2, false); 
		// With b3 set, the store is flushed before addPath as well as after it.
		if( b3 ) {
			getEntryStore().flush();
		}
		// Tabs are reloaded only when addPath reports a change.
		if( getEntryStore().addPath(context, path, true, b1, b2, b3, b3) ) {
			getEntryStore().flush();
			TabRefreshHelper.requestReloadForPath(context, path);
		}
	}

	
	public void saveDictionary(Context context, DictionaryData dictionaryData, String path) {
		if( dictionaryData == null ) {
			return;
		}		
		// Failures inside execute are swallowed so callers never see them.
		try {
			dictionaryData.execute(context, path);
		} catch( Exception e ) {
		}		
	}

	
	public void saveEasyviewDictionary(Context context, DictionaryData dictionaryData, String path) {
		// The prefix is joined with no separator. For example, "/a" becomes "easyview/a".
		saveDictionary(context, dictionaryData, "easyview" + path);
	}

	
	public void setCallback(CacheSize callback) {}

	
	public void setDefaultTab(int value) {
		saveGridSize("", value);
	}

	
	public void routeTabSetting(MenuTab tab, int value) {
		// Bookmark values go to setFavoritesEmpty, which does nothing in this class. Tabs not
		// listed fall through to setDefaultTab.
		if( tab == MenuTab.MENU_TAB_FAVOR ) {
			setFavoritesSetting(value);
		} else if( tab == MenuTab.MENU_TAB_BOOKMARK ) {
			setFavoritesEmpty(value);
		} else if( tab == MenuTab.MENU_TAB_HISTORY ) {
			onLayoutChanged(value);
		} else {
			setDefaultTab(value);
		}
	}

	
	public void setAutoCropEnabled(boolean useAutoCrop) {
		getNavigator().setBoolean("ImageView", "Cut.AutoCrop.Use", useAutoCrop);
	}

	
	public void setImageDarkMode(boolean isDarkMode) {
		setDarkMode(PageType.IMAGE, isDarkMode);
	}

	
	public void setImageSharp(boolean isDarkMore) {
		setPageFlagC(PageType.IMAGE, isDarkMore);
	}

	
	public void setImageFlagD(boolean isDarkMore) {
		setPageOption(PageType.IMAGE, isDarkMore);
	}

	
	public void setImageInvert(boolean inverted) {
		setInvert(PageType.IMAGE, inverted);
	}

	
	public void setImageGrayLow(boolean gray) {
		setGrayLow(PageType.IMAGE, gray);
	}

	
	public void setImageRotateLevel(PriorityLevel rotationLevel) {
		getNavigator().setString("ImageView", "Image.Rotate.Level", rotationLevel.name());
	}


	public void applyOrientation(Activity activity, PageType pageType) {
		try {
			// The per-type value is stored as index plus one, so 0 means "use the shared
			// orientation". For example, a stored 3 selects index 2.
			int orientation = getOrientation().getIndex(); 
			if( pageType == PageType.TEXT ) {
				if( getScreenOrientation() > 0 ) {
					orientation = getScreenOrientation() - 1;
				}
			} else if( pageType == PageType.IMAGE ) {
				if( getImageScreenOrientation() > 0 ) {
					orientation = getImageScreenOrientation() - 1;
				}
			}		
			// Clamps stored values outside the PageDirection range to its nearest end before the
			// enum lookup.
			if( orientation < PageDirection.getMinIndex() ) {
				orientation = PageDirection.getMinIndex();
			} else if( orientation > PageDirection.getMaxIndex() ){
				orientation = PageDirection.getMaxIndex();
			}			
			switch( PageDirection.fromIndex(orientation) ) {
			case AUTO:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case HORZ:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case HORZ_REVERSE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case VERT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case VERT_REVERSE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case AUTO_APP:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			default:
				break;
			}			
		} catch( Exception e ) {
		}		
	}

	

	public boolean addItemSafely(Context context, String path, boolean removeSource) {
		// Returns false without touching the cache manager when it is empty, and on any exception.
		if( getCacheManager().isEmpty() ) {
			return false;
		}		
		try {
			return getCacheManager().removeEntry(context, path, removeSource);
		} catch(Exception e) {
			return false;
		}
	}


	public boolean isBannerDue(Context context) {
		try {
			// Once refreshIfNeeded reports ready, no banner is ever due.
			if( refreshIfNeeded() ) {
				return false;
			} else if( context == null ) {
				return false;
			}			
			SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.view.date", 0);
			if( sharedPreferences == null ) {
				return false;
			}			
			long date = sharedPreferences.getLong("date", 0);
			// Due when the saved time is more than 60000 ms in the past. A missing key reads as 0,
			// so it is always due.
			if( (date + 60000) < System.currentTimeMillis() ) {
				return true;
			}		
		} catch( Exception e ) {
		}		
		return false;
	}

	
	public void setImageAutoScrollRepeat(int value) {
		// Negative values become 1 and values over 99 become 99. The preference is written only
		// when the value changes.
		if( value < 0 ) {
			value = 1;
		}
		if( value > 99 ) {
			value = 99;
		}		
		if( getImageSettings().autoScrollRepeat != value ) {
			getImageSettings().autoScrollRepeat = value;
		} else {
			return;
		}
		getNavigator().setInt("ImageView", "AutoScroll.Repeat", getImageSettings().autoScrollRepeat);
	}

	
	public void setImageAutoScrollTime(int value) {
		// Clamped to 100..600000 before the comparison, so out-of-range input that clamps to the
		// current value writes nothing.
		if( value < 100 ) {
			value = 100;
		}
		if( value > 600000 ) {
			value = 600000;
		}			
		if( getImageSettings().autoScrollTime != value ) {
			getImageSettings().autoScrollTime = value;
		} else {
			return;
		}
		getNavigator().setInt("ImageView", "AutoScroll.Time", getImageSettings().autoScrollTime);
	}


	public void setImageAutoScrollType(ScrollUnit scrollUnit) {
		if( getImageSettings().scrollUnit != scrollUnit ) {
			getImageSettings().scrollUnit = scrollUnit;
		} else {
			return;
		}
		getNavigator().setString("ImageView", "AutoScroll.Type", getImageSettings().scrollUnit.name());
	}


	public void setBrightnessAuto(Activity activity, PageType pageType, boolean useAutoBrightness) {
		getOptions().autoBrightness = useAutoBrightness;
		getNavigator().setBoolean("App", "Screen.Bright.Control.Auto", getOptions().autoBrightness);
		applyScreenBrightness(activity, pageType);
	}


	public void setBrightnessApplyAll(Activity activity, PageType pageType, boolean applyAll) {
		getNavigator().setBoolean("App", "Screen.Bright.Control.ApplyAll", applyAll);
		applyScreenBrightness(activity, pageType);
	}


	public void adjustBrightness(Activity activity, PageType pageType, boolean darker) {
		if( activity == null ) {
			return;
		}			
		// Each call moves brightness by 3 in either direction.
		int step = 3;
		if( darker ) {
			step *= -1;
		}			
		try {
			// Auto brightness is switched off first so the manual level set below is the one
			// applied.
			if( MyApp.settings.isBrightnessAuto() ) {
				MyApp.settings.setBrightnessAuto(activity, pageType, false);
			}				
			int brightness = MyApp.settings.getScreenBright(activity) + step;
			// Keeps the result within 0..100. For example, 98 + 3 gives 100 and 2 - 3 gives 0.
			if( brightness > 100 ) {
				brightness = 100;
			}			
			if( brightness < 0 ) {
				brightness = 0;
			}			
			MyApp.settings.setBrightness(activity, pageType, brightness);
			MyApp.settings.applyScreenBrightness(activity, pageType);
			// Notifies the view for this page type only after the new level has been applied.
			AppUtils.sendFileMessageNow(getHandler(pageType), MessageCode.WM_VIEW_CHANGE_BRIGHT.getCode());
		} catch( Exception e ) {
		}	
	}


	public BackKeyAction getAppBackKey() {
		getOptions().exitConfirmType = BackKeyAction.parse(getNavigator().getString("App", "Key.Back", getOptions().exitConfirmType.name()));
		return getOptions().exitConfirmType;
	}

	
	public void setBackKey(BackKeyAction backKeyAction) {
		getOptions().exitConfirmType = backKeyAction;
		getNavigator().setString("App", "Key.Back", getOptions().exitConfirmType.name());
	}

	
	public String getCurrentDir() {
		return currentPath;
	}

	
	public LockHelper getLockHelper() {
		return lockHelper;
	}

	
	public boolean isTextExtFilterEnabled() {
		return getNavigator().getBoolean("App", "View.File.Filter.Ext.Text", true);
	}

	
	public void setEpubImageSize(EpubImageSize value) {
		getNavigator().setString("TextView", "View.Epub.Image.Size", value.name());
	}

	
	public EpubImageSize getEpubImageSize() {
		return EpubImageSize.parse(getNavigator().getString("TextView", "View.Epub.Image.Size", EpubImageSize.LARGE.name()));
	}

	
	public boolean isCutSpaceEnabled() {
		return getNavigator().getBoolean("ImageView", "Cut.Space", false);
	}

	
	public boolean isMirrorHorzEnabled() {
		return getNavigator().getBoolean("ImageView", "View.Mirror.Horz", false);
	}


	public boolean isFileListInfoEnabled() {
		boolean info = getOptions().showClock;
		// With the small style the default is false; otherwise the default is the last value read.
		if( getOptions().backgroundStyle == TextSize.SMALL ) {
			info = false;
		}
		getOptions().showClock = getNavigator().getBoolean("App", "File.List.Info.Epub", info);
		return getOptions().showClock;
	}

	
	public void setScrollDirection(ReadingDirection scrollDirection) {
		getTextSettings().animation = scrollDirection;
		getNavigator().setString("TextView", "Page.Move.Scroll.Horz", getTextSettings().animation.name());
	}

	
	public void setNarrowTitleFont(boolean narrowTitleFont) {
		getNavigator().setBoolean("App", "View.Title.FontNarrow", narrowTitleFont);
	}

	
	public void setTitleFontSize(IconSize titleFontSize) {
		getOptions().titleFontSize = titleFontSize;
		getNavigator().setString("App", "View.Title.FontSize", getOptions().titleFontSize.name());
	}

	
	public ScrollMode getPageMoveScroll() {
		getTextSettings().pageTurnMode = ScrollMode.parse(getNavigator().getString("TextView", "Page.Move.Scroll", getTextSettings().pageTurnMode.name()));
		return getTextSettings().pageTurnMode;
	}
	
	
	public boolean isTextGray() {
		return isGrayEnabled(PageType.TEXT);
	}

	
	public long getBannerPoint(Context context) {
		long point = 0;
		try {
			// Reports 0 once ready, with no context, or on any read failure.
			if( refreshIfNeeded() ) {
				return 0;
			} else if( context == null ) {
				return 0;
			}			
			SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.user.reward", 0);
			if( sharedPreferences == null ) {
				return 0;
			}			
			point = sharedPreferences.getLong("point", 0);
		} catch( Exception e ) {
		}
		return point;
	}

	
	public void setAirHorizontal(PenGestureAction penGestureAction) {
		getOptions().spenAirHorz = penGestureAction;
		getNavigator().setString("App", "SPen.Air.Horz", getOptions().spenAirHorz.name());
	}

	
	public TouchAction2 getMouseBackButton() {
		getOptions().mouseBackAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Back", getOptions().mouseBackAction.name()));
		return getOptions().mouseBackAction;
	}

	
	public TouchAction2 getMouseForwardButton() {
		getOptions().mouseForwardAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Forward", getOptions().mouseForwardAction.name()));
		return getOptions().mouseForwardAction;
	}

	
	public void setTextSepia(boolean gray) {
		setSepia(PageType.TEXT, gray);
	}

	
	public TouchAction2 getMouseMiddleButton() {
		getOptions().mouseMiddleAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Middle", getOptions().mouseMiddleAction.name()));
		return getOptions().mouseMiddleAction;
	}

	
	public TouchAction2 getMouseLeftButton() {
		getOptions().mouseLeftAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Left", getOptions().mouseLeftAction.name()));
		return getOptions().mouseLeftAction;
	}

	
	public boolean isReaderMode(Context context) {
		// The context is not used; only the app mode decides.
		if( getAppMode() != RefreshMode.READER ) {
			return false;
		}
		return true;
	}

	
	public void setThemeImageView(boolean theme) {
		getNavigator().setBoolean("App", "App.Theme.ImageView", theme);
	}

	
	public void setThemeTextView(boolean theme) {
		getNavigator().setBoolean("App", "App.Theme.TextView", theme);
	}

	
	public int getCutTop() {
		getImageSettings().marginTop = getNavigator().getInt("ImageView", "Cut.Top", getImageSettings().marginTop);
		return getImageSettings().marginTop;
	}

	
	public boolean isMirrorVertEnabled() {
		return getNavigator().getBoolean("ImageView", "View.Mirror.Vert", false);
	}

	
	public SelectMode getFileListToolbar() {
		getOptions().listToolbar = SelectMode.fromName(getNavigator().getString("App","File.List.Toolbar", getOptions().listToolbar.name()));
		return getOptions().listToolbar;
	}

	
	public boolean isEpubTableImageEnabled() {
		HtmlParser.convertTables = getNavigator().getBoolean("TextView", "View.Epub.Table.Image", HtmlParser.convertTables);
		return HtmlParser.convertTables;
	}

	
	public boolean isTtsAppCloseEnabled() {
		return getNavigator().getBoolean("TextView", "TTS.AppClose", false);
	}

	
	public void setAirVertical(PenGestureAction penGestureAction) {
		getOptions().spenAirVert = penGestureAction;
		getNavigator().setString("App", "SPen.Air.Vert", getOptions().spenAirVert.name());
	}

	
	public boolean isTextInvert() {
		return isInverted(PageType.TEXT);
	}

	
	public boolean isOpdsCacheCurrent() {
		return getNavigator().getString("App", "Cache.Ver.OPDS", "").equals("20240902");
	}

	
	public boolean openAndRecord(Context context, String path) {
		return openFileInternal(context, path, true, false);
	}

	
	public void setFileExtDeny(Context context, List items) {
		if( items == null ) {
			return;
		}		
		try {
			FileUtils.writeLinesFile(getEasyviewPath(context, ".file_ext_deny"), items);
		} catch( Exception e ) {
		}		
	}

	
	public boolean openFileWithFlag(Context context, String path, boolean not) {
		return openFileInternal(context, path, not, false);
	}

	
	public boolean isReaderLayout() {
		return getOptions().quality == RefreshMode.READER;
	}

	
	public void setFileExtText(Context context, List items) {
		if( items == null ) {
			return;
		}		
		try {
			FileUtils.writeLinesFile(getEasyviewPath(context, ".file_ext_text"), items);
		} catch( Exception e ) {
		}		
	}

	
	public void trimToLimit(List list, int limit) {
		if( list == null ) {
			return;
		}
		// Keeps between 10 and 3000 entries; a limit of 0 means 3000. For example, a limit of 5
		// keeps 10 and a limit of 5000 keeps 3000. Negative limits become 10.
		int maxSize = 3000;
		if( limit == 0 ) {
			limit = 3000;
		}
		if( limit <= 10 ) {
			limit = 10;
		}
		if( limit <= 3000 ) {
			maxSize = limit;
		}
		try {
			// Drops the oldest entries first
			while( list.size() > maxSize ) {
				// Index 0 is treated as the oldest entry.
				list.remove(0);
			}
		} catch( Exception e ) {
		}
	}

	
	public void setAlbumSetting(int value) {
		saveGridSize(".Album", value);
	}

	
	public void setFavoritesSetting(int value) {
		saveGridSize(".Favorites", value);
	}

	
	public void setEpubContentsAll(boolean contentsAll) {
		getNavigator().setBoolean("TextView", "View.Epub.Contents.All", contentsAll);
	}
		
	
	public void setTtsAutoStop(int value) {
		// The preference is written only when the value changes.
		if( getTextSettings().ttsAutoStop == value ) {
			return;
		} else {
			getTextSettings().ttsAutoStop = value;
		}		
		getNavigator().setInt("TextView", "TTS.AutoStop", getTextSettings().ttsAutoStop);
	}
	
	
	public void setTextFlagC(boolean isDarkMore) {
		setSharp(PageType.TEXT, isDarkMore);
	}

	
	public void setTextSharp(boolean gray) {
		setSharp(PageType.TEXT, gray);
	}

	
	public void setTextGrayLow(boolean inverted) {
		setGrayLow(PageType.TEXT, inverted);
	}
		
	
	public void setTextInvert(boolean inverted) {
		setInvert(PageType.TEXT, inverted);
	}

	
	public void setFavoritesEmpty(int value) {}

	
	public void setTtsControlButton(boolean button) {
		getTextSettings().ttsControlButtonShown = button;
		getNavigator().setBoolean("TextView", "TTS.control.button", getTextSettings().ttsControlButtonShown);
	}

	
	public void setSpenUse(boolean use) {
		getNavigator().setBoolean("App", "SPen.Use", use);
	}

	
	public void setSpenButton(PenGestureAction penGestureAction) {
		getOptions().spenButton = penGestureAction;
		getNavigator().setString("App", "SPen.Button", getOptions().spenButton.name());
	}

	
	public void setSpenDoubleButton(PenGestureAction penGestureAction) {
		getOptions().spenButtonDouble = penGestureAction;
		getNavigator().setString("App", "SPen.Button.double", getOptions().spenButtonDouble.name());
	}

	
	public void setFileOption(VerticalAlign readDirection, boolean value) {
		setKeyFlag(readDirection, "File", value);
	}

	
	public void setBatteryOption(VerticalAlign readDirection, boolean value) {
		setKeyFlag(readDirection, "Battery", value);
	}
	
	
	public void setScreenOrientation(PageDirection pageDirection) {
		try {
			getOptions().screenOrientation = pageDirection;
			getNavigator().setString("App", "Screen.Orientation", getOptions().screenOrientation.name());
		} catch( Exception e ) {
		}
	}

	
	public void setEpubAutoScrollAll(boolean epubAutoScrollAll) {
		getNavigator().setBoolean("TextView", "View.Epub.AutoScroll.All", epubAutoScrollAll);
	}

	
	public void setEpubTextAlign(boolean epubTextAlign) {
		getNavigator().setBoolean("TextView", "View.Epub.Text.Align", epubTextAlign);
	}

	
	public void setEpubTableImage(boolean epubTableImage) {
		getNavigator().setBoolean("TextView", "View.Epub.Table.Image", epubTableImage);
	}

	
	public void setTtsAppClose(boolean ttsAppClose) {
		getNavigator().setBoolean("TextView", "TTS.AppClose", ttsAppClose);
	}

	
	public void setPageMoveScrollMode(ScrollMode scrollMode) {
		getTextSettings().pageTurnMode = scrollMode;
		getNavigator().setString("TextView", "Page.Move.Scroll", getTextSettings().pageTurnMode.name());
	}

	
	public int getPageSpacing() {
		return getOptions().columnCount;
	}

	
	public void resetAllViews(Context context) {
		try {	
			// Pending entries are flushed before the list is cleared, and history is saved after.
			// The file tab is only invalidated while the other tabs are fully reloaded.
			getEntryStore().flush();
			getEntryStore().clearItems();
			saveHistory(context);
			isTtsAvailable(context);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FILE, app.browser.RefreshMode.INVALIDATE);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_HISTORY, app.browser.RefreshMode.RELOAD);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, app.browser.RefreshMode.RELOAD);
			TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, app.browser.RefreshMode.RELOAD);
		} catch( Exception e ) {
		}
	}

	
	public boolean isCacheBusy() {
		// Busy only when more than 8000 ms have passed since timestamp and the store holds more
		// than five entries.
		if( (System.currentTimeMillis() - timestamp) > 8000 ) {
			if( getEntryStore().size() > 5 ) {
				return true;
			}
		}		
		return false;
	}

	
	public boolean isUnavailable() {
		// A ready state counts as unavailable here and as busy in isNotBusy. Only an unready state
		// falls through to the flags.
		if( refreshIfNeeded() ) {
			return true ;
		}	
		if( isSuspended() ) {
			return true;
		}
		return dirty;
	}

	
	public boolean isNotBusy() {
		if( refreshIfNeeded() ) {
			return false;
		}
		if( isBusy() ) {
			return false;
		}
		return idle;
	}

	
	public boolean openFileInternal(Context context, String path, boolean reload, boolean scan) {
		String trimmed;
		try {
			// A path that trims to nothing is rejected. The path's entry leaves the history, and the
			// last viewed file with it (the save adds that file back); a negative result from
			// removeFile means the history did not hold it.
			trimmed = StorageHelper.trimPath(context, path).trim();
			if( trimmed.isEmpty() ) {
				return false;
			}
			if( getEntryStore().removeFile(context, trimmed) < 0 ) {
				return false;
			}
			saveHistory(context);
			getEntryStore().flush();
			TabRefreshHelper.requestReloadForPath(context, trimmed);
			// A failing change listener is ignored so that it cannot undo an open that was already
			// recorded.
			try {
				SyncManager.addRecent(context, trimmed);
			} catch( Exception e ) {
			}
			if( reload ) {
				isTtsAvailable(context);
			}
			if( !scan ) {
				return true;
			}
			// Virtual paths are never scanned. Scanning runs outside the main try, so a scan
			// failure still returns true.
			if( StorageHelper.isRemotePath(context, trimmed) ) {
				return true;
			}
		} catch( Exception e ) {
			return false;
		}
		try {
			FileRecord record = FileRecord.parse(trimmed);
			if( record != null ) {
				// Only the folder named by the record's first segment is scanned, not the whole
				// storage.
				String folder = StorageHelper.resolvePath(context, record.getFirstSegment());
				new StorageEntry(context, folder).scan();
			}
		} catch( Exception e ) {
		}
		return true;
	}

		
	public boolean openWithDefaults(Context context, String path) {
		return loadFile(context, path, false);
	}

	
	public void initSafely(Context context) {
		// Each step runs in order, and an exception in one skips the rest.
		try {
			openWithDefaults(context, getConfigPath());
			host.initDatabases(context);
			checkAppTest(context);
			isReaderMode(context);
		} catch( Exception e ) {
		}		
	}

	
	public boolean isBackupAppEnabled() {
		backupOptions.backupApp = getNavigator().getBoolean("App", "Config.Backup.App", backupOptions.backupApp);
		return backupOptions.backupApp;
	}

	
	public boolean isBackupBookmarkEnabled() {
		backupOptions.backupBookmarks = getNavigator().getBoolean("App", "Config.Backup.Bookmark", backupOptions.backupBookmarks);
		return backupOptions.backupBookmarks;
	}

		
	public boolean isDeviceShown() {		
		try {
			getOptions().showDevice = getNavigator().getBoolean("App", "Device.Show", getOptions().showDevice);
		} catch(Exception e) {
		}		
		return (getOptions().showDevice);
	}

	
	public boolean isZipFilterEnabled() {
		return getNavigator().getBoolean("App", "View.File.Filter.Ext.Zip",true);
	}

	
	public String getExtensionList(Context context) {
		try {
			// The list is built only while the cached string is empty. Each extension is trimmed
			// and blanks are skipped. For example, ["epub", " txt ", ""] gives ";epub;txt;".
			if( FileExtensions.customExtensions.isEmpty() ) {
				List list = getTextExtensions(context);
				if( list != null ) {
					if( !list.isEmpty() ) {
						StringBuilder builder = new StringBuilder();
						builder.append(';');
						for( Object o1 : list ) {
							String ext = ((String)o1).trim();
							if( !ext.isEmpty() ) {
								builder.append(ext);
								builder.append(';');
							}
						}		
						// A list holding only blanks still stores ";", which is non-empty, so it
						// is never rebuilt.
						FileExtensions.customExtensions = builder.toString();
					}
				}
			}
		} catch( Exception e ) {
		}		
		return FileExtensions.customExtensions;
	}

	
	public boolean isFileConvertSaveHD() {
		return getNavigator().getBoolean("ImageView", "FileConvert.SaveHD",  false);
	}

	
	public boolean isFileConvertPageCur() {
		return getNavigator().getBoolean("ImageView", "FileConvert.Page.Cur",  false);
	}

	
	public boolean isWebtoonScroll() {
		return getNavigator().getBoolean("ImageView", "Page.WebToon.Scroll",  true);
	}

	
	public boolean isOpenRecentButton() {
		return getNavigator().getBoolean("App", "File.List.Button_OpenRecent",  true);
	}

	
	public int getRotation() {
		getImageSettings().viewRotate = getNavigator().getInt("ImageView", "View.Rotate", getImageSettings().viewRotate);
		// Keeps the angle below one turn. For example, 450 becomes 90. Java's remainder keeps the
		// sign, so -90 stays -90.
		getImageSettings().viewRotate %= 360;
		return getImageSettings().viewRotate;
	}

	
	public boolean isFileListDateFile() {
		getOptions().showBattery = getNavigator().getBoolean("App", "File.List.Date.File", getOptions().showBattery);
		return (getOptions().showBattery);
	}

	
	public boolean isEpubTextAlign() {
		return getNavigator().getBoolean("TextView", "View.Epub.Text.Align", true);
	}

	
	public boolean isEpubContentsAll() {
		return getNavigator().getBoolean("TextView", "View.Epub.Contents.All", false);
	}

	
	public int getTtsAutoStop() {
		getTextSettings().ttsAutoStop = getNavigator().getInt("TextView", "TTS.AutoStop", getTextSettings().ttsAutoStop);
		// Values read back are capped at 120; setTtsAutoStop itself stores any value.
		if( getTextSettings().ttsAutoStop >= 120 ) {
			getTextSettings().ttsAutoStop = 120;
		}
		return getTextSettings().ttsAutoStop;
	}

	
	public boolean isTtsControlButton() {
		getTextSettings().ttsControlButtonShown = getNavigator().getBoolean("TextView", "TTS.control.button", getTextSettings().ttsControlButtonShown);
		return getTextSettings().ttsControlButtonShown;
	}

	
	public boolean isTextSharp() {
		return (isSharpEnabled(PageType.TEXT));
	}

	
	public boolean isTextSepia() {
		return (isSepiaEnabled(PageType.TEXT));	
	}

	
	public boolean isOpenConfirm() {
		return getNavigator().getBoolean("App", "File.Open.Confirm",  true);
	}
		
	
	public void replaceBookmark(Context err, String existItem, boolean start) {
		if( getCacheManager().isEmpty() ) {
			return;
		}
		FileRecord item = FileRecord.parse(existItem);
		if( item == null ) {
			return;
		}
		try {
			List items = getCacheManager().getItems();
			// The match comes from indexOfPath, and the slot is replaced by a freshly parsed
			// record of the same path. An index outside the list changes nothing.
			int size = getCacheManager().indexOfPath(items, existItem, true);
			if( (size >= 0) && (size < items.size()) ) {
				items.set(size, item); 
				getCacheManager().setItems(items);
				// Saves, then marks the bookmark tab for reload, only after a replacement has been
				// made.
				getCacheManager().saveCurrent(err);	
				TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_BOOKMARK, app.browser.RefreshMode.RELOAD);
			}			
		} catch( Exception e ) {
		}		
	}

	
	public boolean saveFileOption(Context context, String title, boolean flag) {
		try {
			if( getCacheManager().isEmpty() ) {
				return false;
			}	
			return getCacheManager().removeByTitle(context, title, flag);
		} catch(Exception e) {
			return false;
		}
	}

	
	public boolean isDuplicateBookmark(Context context, FileRecord item) {
		if( item == null ) {
			return false;
		}		
		try {
			// An empty first segment, or one containing "//", is never reported as a duplicate.
			String title = item.getFirstSegment().trim();
			if( title.isEmpty() ) {
				return false;
			}			
			if( title.contains("//") ) {
				return false;
			}			
			// The comparison ignores case and a trailing slash. For example, "/Books/A/" matches
			// "/books/a". Null entries in the snapshot are skipped.
			title = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, title));
			List snapshot = getDictionaryStore().getItems();
			for( Object o1 : snapshot ) {
				FileRecord i2 = (FileRecord)o1;
				if( i2 == null ) {
					continue; 
				}				
				String t2 = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, i2.getFirstSegment()));
				if( t2.equalsIgnoreCase(title) ) {
					return true;
				}
			}			
		} catch( Exception e ) {
		}	
		return false;
	}

	
	public void setFindWordFile(Context context, AttributeMap findWordStore) {
		try {
			findWordStore.save(context, AppUtils.joinPath(StorageHelper.getAppFilesDirCached(context), "easyview.find_word"));
		} catch( Exception e ) {
		}
	}

	
	/**
	 * Returns the trimmed first line of the file. A missing file, a read error or an empty file
	 * all give null.
	 */
	public String readUserDataFile(Context context, String fileNo) {
		if( context == null ) {
			return null;
		}		
		String uid = null;
		try {
			String path = translatePath("ezview.temp.user.data_" + fileNo + ".ucfg");			
			try( BufferedReader reader = new BufferedReader(new FileReader(path)) ) {
				uid = reader.readLine().trim();
			}		
		} catch( Exception e ) {
		}		
		return uid;
	}

	
	/**
	 * Gives 0 when the file is missing, blank or not a valid long.
	 */
	public long readUserDataLong(Context context, String fileNo) {
		long result = 0;
		String value = readUserDataFile(context, fileNo);
		if( (value != null) && !value.isEmpty() ) {
			try {				
				result = Long.parseLong(value); 
			} catch(Exception e1) {
			}	
		}		
		return result;
	}

	
	public String getFileLabel(Context context, String path) {
		return getFontPath(context, path);
	}

	
	public boolean isFolderFilterEnabled() {
		return getNavigator().getBoolean("App", "View.File.Filter.Folder", false);
	}




    /**
     * Replaces the stored record matching key/value with the record parsed from value. The old
     * record's first segment is kept. Returns false on empty input, no match, a parse failure or
     * any exception.
     */
    public boolean replaceEntry(Context context, String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty())
            return false;
        Lock locked = getEntryStore().readLock();
        try {
            List cacheList = getEntryStore().getItems();
            int index = RecentFiles.indexOfById(context, cacheList, key, value);
            if (index < 0) {
                return false;
            }

            FileRecord entry = FileRecord.parse(value);
            if (entry == null) {
                return false;
            }

            FileRecord bookmark = (FileRecord) cacheList.get(index);
            if (bookmark == null) {
                return false;
            }

            // Keeps the stored first segment, so the replacement stays at the path the list
            // already knew.
            entry.setSegment(0, bookmark.getFirstSegment());
            try {
                cacheList.set(index, entry);
            } catch (Exception ignored) {}

            String title = StorageHelper.trimPath(context, entry.getFirstSegment());
            String name = getDictionaryName(context);
            if (name != null && !name.isEmpty()) {
                FileRecord config2 = FileRecord.parse(name);
                // The entry flag is cleared only when the replaced record points at the same
                // trimmed path as the current dictionary name.
                if (config2 != null && title.equals(StorageHelper.trimPath(context, config2.getFirstSegment()))) {
                    saveEntryFlag(context, entry.toString(), false);
                }
            }

            CacheManager.enqueue(context, entry);

            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (locked != null) {
                getEntryStore().unlock(locked);
            }
        }
    }


    public boolean isBackupToDevice() {
        // The stored value wins. The cached field only serves as the default and is refreshed from
        // the store on every call.
        backupOptions.backupDevices = getNavigator().getBoolean("App", "Config.Backup.Device", backupOptions.backupDevices);
        return backupOptions.backupDevices;
    }


    public StorageType getCacheDownPath() {
        return StorageType.fromName(getNavigator().getString("App", "App.Cache.Down.Path", StorageType.SYSTEM.name()));
    }


    public boolean isShowHiddenFiles() {
        return getNavigator().getBoolean("App", "View.File.Show.Hidden", true);
    }


    public boolean isFileConvertSaveZip() {
        return getNavigator().getBoolean("ImageView", "FileConvert.SaveZip", false);
    }


    public boolean isZoomDoubleTap() {
        return getNavigator().getBoolean("ImageView", "Zoom.DoubleTap", true);
    }


    public boolean isShowFilePath() {
        // When nothing is stored, the default follows the file-date flag (showBattery), not a
        // separate default.
        return getNavigator().getBoolean("App", "File.List.FilePath", getOptions().showBattery);
    }


    /**
     * Any doubt counts as excluded: blank titles, titles containing "//", unparsable paths and
     * exceptions all return true.
     */
    public boolean isDictionaryExcluded(Context context, String title) {
        try {
            String title2 = title.trim();
            if (title2.isEmpty())
                return true;

            if (title2.contains("//"))
                return true;

            FileRecord config = FileRecord.parse(StorageHelper.trimPath(context, title2));
            if (config == null)
                return true;

            // Both sides drop the trailing slash and compare ignoring case, so "Dic/" and "dic"
            // match.
            String name = AppUtils.trimTrailingSlash(config.getFirstSegment()).toLowerCase();

            List dList = getDictionaryStore().getEntries();
            for (Iterator iter = dList.iterator(); iter.hasNext(); ) {
                FileRecord entry = (FileRecord) iter.next();
                if (entry == null)
                    continue;

                if (AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, entry.getFirstSegment())).equalsIgnoreCase(name))
                    return true;
            }

            return false;
        } catch (Exception ignored) {
            return true;
        }
    }


    public boolean isEpubAutoScroll() {
        return getNavigator().getBoolean("TextView", "View.Epub.AutoScroll.All", false);
    }


    public boolean isTtsPrevNext() {
        return getNavigator().getBoolean("TextView", "TTS.control.button.PrevNext", true);
    }


    public boolean isTextGrayLow() {
        return isGrayLow(PageType.TEXT);
    }


    public NameSource getSortOrder() {
        getOptions().viewSortBy = NameSource.parse(getNavigator().getString("App", "View.File.Sort", getOptions().viewSortBy.name()));
        return getOptions().viewSortBy;
    }


    public TouchAction2 getRightButtonAction() {
        getOptions().mouseRightAction = TouchAction2.parse(getNavigator().getString("App", "Mouse.Button.Right", getOptions().mouseRightAction.name()));
        return getOptions().mouseRightAction;
    }


    public FileRecord findEntry(Context context, FileRecord entry) {
        return findOrCreateEntry(context, entry, false);
    }


    // True when the entry's path has a non-empty value in the "path=value" list.
    public boolean hasKeyValue(Context context, String value) {
        try {
            FileRecord entry = FileRecord.parse(value);
            if (entry == null) {
                return false;
            }
            String key = StorageHelper.trimPath(context, entry.getFirstSegment()).toLowerCase();
            List lines = loadImageSplitModes(context);
            int index = indexOfItemByPrefix(lines, key);
            if (index >= 0) {
                String prefix = key + "=";
                String line = (String) lines.get(index);
                // A line of exactly "key=" or "key=   " counts as having no value.
                return !(line.length() > prefix.length() ? TextUtils2.substringFrom(line, prefix.length()).trim() : "").isEmpty();
            }
        } catch (Exception ignored) {}
        return false;
    }


    public void saveRubyName(Context context, DictionaryData data2) {
        saveEasyviewDictionary(context, data2, ".ruby_dic_name");
    }


    public boolean loadFile(Context context, String configName, boolean sources) {
        try {
            // Reads into a fresh DisplayOptions, so the live history settings are not used as
            // input.
            return loadSettingsFile(context, configName, sources, new DisplayOptions(true));
        } catch (Exception e) {
            return false;
        }
    }


    public boolean removeEntry(Context context, String title) {
        // Takes the store's lock rather than its read lock, because removeMatching changes the
        // list.
        Lock lock = getEntryStore().lock();
        try {
            return removeMatching(context, getEntryStore().getItems(), title);
        } finally {
            if (lock != null) {
                getEntryStore().unlock(lock);
            }
        }
    }


    /**
     * Returns false only when the resolved path is known not to exist. Null records, relative
     * aliases and exceptions all count as readable.
     */
    public boolean isReadable(Context context, FileRecord config) {
        if (config == null) {
            return true;
        }

        try {
            if (StorageHelper.isRelativeAlias(context, config.getFirstSegment()))
                return true;

            String title = StorageHelper.resolvePath(context, config.getFirstSegment());
            StorageEntry aFile = new StorageEntry(context, title);
            if (!aFile.exists()) {
                return false;
            }
        } catch (Exception ignored) {}

        return true;
    }


    public boolean isBackupSavePw() {
        backupOptions.backupDevicePasswords = getNavigator().getBoolean("App", "Config.Backup.Device.SavePW", backupOptions.backupDevicePasswords);
        return backupOptions.backupDevicePasswords;
    }


    public long getCacheDownMillis() {
        return getCacheDuration(getCacheDownTime());
    }


    public boolean isFileListKeyVolume() {
        getOptions().allowExit = getNavigator().getBoolean("App", "File.List.Key.Volume", getOptions().allowExit);
        return getOptions().allowExit;
    }


    public boolean isStretchView() {
        return getNavigator().getBoolean("ImageView", "View.Stretch", false);
    }


    public boolean isKeepZoom() {
        getImageSettings().keepZoom = getNavigator().getBoolean("ImageView", "Zoom.Keep", getImageSettings().keepZoom);
        return getImageSettings().keepZoom;
    }


    public boolean isShowProgress() {
        getOptions().listProgressShown = getNavigator().getBoolean("App", "File.List.Progress", getOptions().listProgressShown);
        return getOptions().listProgressShown;
    }


    public boolean isEpubTtsAll() {
        return getNavigator().getBoolean("TextView", "View.Epub.TTS.All", true);
    }


    public boolean isTtsTimerButton() {
        return getNavigator().getBoolean("TextView", "TTS.control.button.timer", false);
    }


    public boolean isTextColorLow() {
        return isColorLow(PageType.TEXT);
    }


    public Handler getImageHandler() {
        // Stale handlers are dropped first, so a handler is only created when no live image
        // handler remains.
        releaseHandlers();
        if (!ActivityTracker.isViewingImage()) {
            ensureHandler(PageType.IMAGE);
            setHandler(null);
        }
        return getHandler(PageType.IMAGE);
    }


    public void onLayoutChanged(int configChange) {}


    public TouchAction2 getWheelScrollMode() {
        getOptions().mouseWheelScroll = TouchAction2.parse(getNavigator().getString("App", "Mouse.Wheel.Scroll", getOptions().mouseWheelScroll.name()));
        return getOptions().mouseWheelScroll;
    }


    public FileRecord findOrCreateEntry(Context context, FileRecord rec, boolean flagL) {
        return findEntryInternal(context, rec, flagL, true);
    }


    public boolean isLightTheme(Context context, ThemeStyle theme) {
        // The name is lowercased first, so the startsWith checks only need lowercase prefixes. A
        // "system" theme is resolved to a concrete name before the check.
        String themeName = theme.name().toLowerCase();
        if (themeName.equalsIgnoreCase("system")) {
            themeName = ThemeUtils.resolveThemeName(context, themeName);
        }
        return themeName.startsWith("light") || themeName.startsWith("pink");
    }


    public void saveRubyExclude(Context context, DictionaryData data2) {
        saveEasyviewDictionary(context, data2, ".ruby_dic_exclude");
    }


    public void applyConfig(DisplayOptions settings) {
        // Each setter below writes its flag back to the navigator, so applying a config also
        // persists it.
        backupOptions.copyFrom(settings);
        setBackupApp(backupOptions.backupApp);
        setBackupText(backupOptions.backupText);
        setBackupImage(backupOptions.backupImage);
        setBackupDir(backupOptions.backupHistory);
        setBackupConfig(backupOptions.backupFavorites);
        setBackupBookmark(backupOptions.backupBookmarks);
        setBackupDic(backupOptions.backupDictionaries);
        setBackupDevice(backupOptions.backupDevices);
        setBackupDeviceSavePw(backupOptions.backupDevicePasswords);
    }


    public void setBackupApp(boolean flag) {
        backupOptions.backupApp = flag;
        getNavigator().putBoolean("App", "Config.Backup.App", backupOptions.backupApp);
    }


    public void setImageAutoScrollButton(boolean flag) {
        getImageSettings().autoScrollButton = flag;
        getNavigator().putBoolean("ImageView", "AutoScroll.control.button", getImageSettings().autoScrollButton);
    }


    public void setImageHue(boolean flag) {
        setDisplayFlag(PageType.IMAGE, flag);
    }


    public void setShowEpubInfo(boolean flag) {
        getOptions().showClock = flag;
        getNavigator().putBoolean("App", "File.List.Info.Epub", getOptions().showClock);
    }


    public void setEpubTtsAll(boolean flag) {
        getNavigator().putBoolean("TextView", "View.Epub.TTS.All", flag);
    }


    public void setTtsPrevNextButton(boolean flag) {
        getNavigator().putBoolean("TextView", "TTS.control.button.PrevNext", flag);
    }


    public void setTextColorLow(boolean flag) {
        setColorLow(PageType.TEXT, flag);
    }


    public void setPageBehavior(VerticalAlign actioncom, boolean flag) {
        setKeyFlag(actioncom, "Page", flag);
    }


    public void setTtsMenubarPos(VerticalAlign edgepos) {
        getOptions().barPosition = edgepos;
        getNavigator().putString("App", "TTS.menubar.pos", edgepos.name());
    }


    /**
     * Removes every record whose trimmed path equals the target, ignoring case, along with records
     * with a null or blank path. Returns whether anything was removed.
     */
    public boolean removeMatching(Context context, List cacheList, String rawPath) {
        if (context == null || cacheList == null)
            return false;

        boolean removed = false;
        FileRecord targetConfig;
        try {
            String target = StorageHelper.trimPath(context, rawPath).trim();
            if (target.isEmpty())
                return false;

            boolean all = false;
            targetConfig = FileRecord.parse(target);
            if (targetConfig != null) {
                String key = targetConfig.getFirstSegment();
                int last = cacheList.size() - 1;
                // Walks backwards so removing index i does not shift items not yet visited.
                for (int i = cacheList.size() - 1; i >= 0; i--) {
                    FileRecord item = (FileRecord) cacheList.get(i);
                    String title = "";
                    if (item != null) {
                        title = StorageHelper.trimPath(context, item.getFirstSegment()).trim();
                    }
                    if ((title == null || title.isEmpty()) || title.equalsIgnoreCase(key)) {
                        // reflects the lowest-index match, so it is set only when the last item alone matched
                        all = i == last;
                        cacheList.remove(i);
                        removed = true;
                    }
                }
            }

            if (removed) {
                getEntryStore().markDirty();
            }

            // When "all" is set, history is saved and moveHistoryItem is skipped.
            if (all) {
                saveHistory(context);
                return removed;
            }
        } catch (Exception ignored) {
            return false;
        }

        try {
            String targetBook = getDictionaryName(context);
            FileRecord targetBook2 = FileRecord.parse(targetBook);
            moveHistoryItem(context, targetBook2, targetConfig);
        } catch (Exception ignored) {}
        return removed;
    }


    public void setShowFileDate(boolean flag) {
        getOptions().showBattery = flag;
        getNavigator().putBoolean("App", "File.List.Date.File", getOptions().showBattery);
    }


    public void setFileConvertAsOption(boolean flag) {
        getNavigator().putBoolean("TextView", "FileConvert.AsOption", flag);
    }


    /**
     * Clamps to 0..2000, so -5 is stored as 0 and 2500 as 2000. An unchanged value is not written
     * again.
     */
    public void setTtsDelayTime(int value) {
        if (value < 0)
            value = 0;
        if (value > 2000)
            value = 2000;
        if (getTextSettings().ttsDelayTime == value)
            return;
        getTextSettings().ttsDelayTime = value;
        getNavigator().putInt("TextView", "TTS.Delay.Time", getTextSettings().ttsDelayTime);
    }


    public void setTextColorHigh(boolean flag) {
        setHighColor(PageType.TEXT, flag);
    }


    public void setTimeBehavior(VerticalAlign actioncom, boolean flag) {
        setKeyFlag(actioncom, "Time", flag);
    }


    public void releaseHandlers() {
        try {
            // Iterates from the end because matching entries are removed in place. Entries for
            // other page types are left untouched.
            for (int i = bindings.size() - 1; i >= 0; i--) {
                HandlerEntry info = (HandlerEntry) bindings.get(i);
                try {
                    if (info.callback == PageType.TEXT) {
                        if (!ActivityTracker.isViewingText()) {
                            try {
                                info.handler.getLooper().quit();
                            } catch (Exception ignored) {}
                            info.handler = null;
                            bindings.remove(i);
                        }
                    } else if (info.callback == PageType.IMAGE) {
                        if (!ActivityTracker.isViewingImage()) {
                            try {
                                info.handler.getLooper().quit();
                            } catch (Exception ignored) {}
                            info.handler = null;
                            bindings.remove(i);
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }


    public boolean isBackupDic() {
        backupOptions.backupDictionaries = getNavigator().getBoolean("App", "Config.Backup.Dic", backupOptions.backupDictionaries);
        return backupOptions.backupDictionaries;
    }


    public HistoryRetention getCacheDownTime() {
        getOptions().historyKeep = HistoryRetention.parse(getNavigator().getString("App", "App.Cache.Down.Time", getOptions().historyKeep.name()));
        return getOptions().historyKeep;
    }


    public AttributeMap createFindWordDict(Context context) {
        AttributeMap list = new AttributeMap();
        try {
            // A missing or unreadable file yields an empty map rather than an exception.
            list.load(context, AppUtils.joinPath(StorageHelper.getAppFilesDir(context), "easyview.find_word"));
        } catch (Exception ignored) {}
        return list;
    }


    public int getMarginBottom2() {
        return getNavigator().getInt("ImageView", "Margin.Bottom", 0);
    }


    public int getKeepScreen() {
        getOptions().pageOffset = getNavigator().getInt("App", "KeepScreen", getOptions().pageOffset);
        return getOptions().pageOffset;
    }


    public boolean isShowReadDate() {
        getOptions().showReadDate = getNavigator().getBoolean("App", "File.List.Date.Read", getOptions().showReadDate);
        return getOptions().showReadDate;
    }


    public boolean isEpubTtsAutoPlay() {
        return getNavigator().getBoolean("TextView", "View.Epub.TTS.AutoPlay", false);
    }


    public int getTtsDelayTime() {
        getTextSettings().ttsDelayTime = getNavigator().getInt("TextView", "TTS.Delay.Time", getTextSettings().ttsDelayTime);
        return getTextSettings().ttsDelayTime;
    }


    public boolean isTextGrayHigh() {
        return isGrayHigh(PageType.TEXT);
    }


    protected String getViewName(PageType view) {
        // Every page type other than TEXT maps to the image section.
        return view == PageType.TEXT ? "TextView" : "ImageView";
    }


    public boolean isMouseUse() {
        getOptions().mouseEnabled = getNavigator().getBoolean("App", "Mouse.Use", getOptions().mouseEnabled);
        return getOptions().mouseEnabled;
    }


    /**
     * Returns null for a null entry or when file positions are not saved. The entry's first
     * segment is normalized in place, which changes the caller's record.
     */
    public FileRecord findEntryInternal(Context context, FileRecord entry, boolean flagL, boolean flagR) {
        FileRecord book = null;
        if (entry == null) {
            return null;
        }

        if (isFilePosNoSave()) {
            return null;
        }

        String current = StorageHelper.trimPath(context, entry.getFirstSegment());
        entry.setSegment(0, current);

        String title = entry.getInnerPath(false);
        // With flagL the whole encoded path is checked instead of only the inner path.
        if (flagL)
            title = entry.getPathEncoded(true);
        Lock locked = getEntryStore().readLock();
        try {
            if (title == null || title.isEmpty() || FileType.fromPath(title) != FileType.IMAGE) {
                if (AppUtils.matchesExtension(entry.getPathEncoded(true), FileExtensions.getEbookAndChmExtensions())) {
                    // An ebook or CHM container whose inner path is not itself an ebook has no
                    // stored position here.
                    if (title != null && !title.isEmpty() && !AppUtils.matchesExtension(title, FileExtensions.getEbookAndChmExtensions())) {
                        return null;
                    }
                }
                String first = entry.getFirstSegment();
                int index = getEntryStore().indexOfEntry(context, entry.getFirstSegment());
                if (index >= 0) {
                    FileRecord item = getEntryAt(index);
                    if (item != null) {
                        // -310000 + 1 = -309999. Only records with modifiedAt above that value are
                        // returned.
                        if (item.modifiedAt > (-310000 + 1))
                            book = item;
                    }
                }
            } else {
                // Image paths are only looked up with flagL, where the stored record must share
                // the entry's path prefix.
                if (flagL) {
                    int index = getEntryStore().indexOfEntry(context, entry.getFirstSegment());
                    if (index >= 0) {
                        FileRecord item = getEntryAt(index);
                        if (item != null) {
                            item.setSegment(0, current);
                            return matchEntryPrefix(context, entry, item, flagL);
                        }
                    }
                }
                return null;
            }
        } finally {
            if (locked != null) {
                getEntryStore().unlock(locked);
            }
        }
        // The fallbacks run only for flagR, and only after the lock is released: first the config
        // file, then CacheManager.loadEntry.
        if (flagR && book == null) {
            book = FileRecord.parse(CacheManager.readConfigFile(context, entry.getFirstSegment()));
        }
        if (flagR && book == null) {
            book = CacheManager.loadEntry(context, entry);
        }
        if (book != null) {
            // Whatever is returned carries the normalized first segment, not the one stored.
            book.setSegment(0, current);
            return book;
        }
        return null;
    }


    public boolean loadSettingsFile(Context context, String path, boolean sources, DisplayOptions settings) {
        try {
            // A non-source load while the cache is busy returns true without loading anything.
            if (!sources && isCacheBusy())
                return true;

            ConfigStore config1 = config;
            // A source load reads into a separate store. The live navigator only takes it over
            // through copyFrom after applyNavigator succeeds.
            if (sources) {
                config1 = new ConfigStore();
            }
            config1.setEnabled(AppUtils.checkDebuggable(context));

            if (path.isEmpty())
                path = config1.getConfigName();
            boolean ok = config1.loadFile(context, path);
            if (!ok) {
                if (path.isEmpty())
                    path = config1.getConfigName();
                if (path.isEmpty())
                    return false;
                // Falls back to the backup file in the same directory. For example, "/a/b/conf"
                // becomes "/a/b/" plus the backup suffix.
                String path2 = AppUtils.withTrailingSlash(AppUtils.getParentPath(path)) + getBackupSuffix();
                ok = config1.loadFile(context, path2);
            }

            if (settings == null)
                settings = new DisplayOptions(true);

            applyNavigator(context, config1, sources, settings);

            if (sources) {
                getNavigator().copyFrom(config1);
            } else {
                resetState();

                checkAppTest(context);

                getExtensionList(context);

                FileExtensions.addCustomExtensions(null);
            }

            // Reports only whether a file was loaded. Settings are applied even when both loads
            // failed.
            return ok;
        } catch (Exception ignored) {}
        return false;
    }


    public boolean isLightReader(Context context) {
        CacheSize theme = CacheSize.fromName(getThemeLabel(context));
        if (theme == CacheSize.LIGHT)
            return true;
        if (getAppMode() == RefreshMode.READER)
            return true;
        return false;
    }


    public void saveGalmuriText(Context context, BookFile file, DictionaryData data2) {
        saveEasyviewDictionaryForBook(context, ".text_galmuri", file, data2);
    }


    public void setBackupBookmark(boolean flag) {
        backupOptions.backupBookmarks = flag;
        getNavigator().putBoolean("App", "Config.Backup.Bookmark", backupOptions.backupBookmarks);
    }


    public void setShowFolderInfo(boolean flag) {
        getNavigator().putBoolean("App", "File.List.Folder.Info", flag);
    }


    public void setPageNavigation(boolean flag) {
        getNavigator().putBoolean("App", "File.List.Page.Navigation", flag);
    }


    public void setImagePlayPauseButton(ShortcutAction actioncom) {
        getNavigator().putString("ImageView", "BT.button.play_pause", actioncom.name());
    }


    public void setNextButtonAction(ShortcutAction actioncom) {
        getNavigator().putString("ImageView", "BT.button.next", actioncom.name());
    }


    public void setImageSaturation(boolean flag) {
        setDisplayMode(PageType.IMAGE, flag);
    }


    public void setListToolbar(SelectMode selecttype) {
        getOptions().listToolbar = selecttype;
        getNavigator().putString("App", "File.List.Toolbar", getOptions().listToolbar.name());
    }


    public void setEpubTtsAutoPlay(boolean flag) {
        getNavigator().putBoolean("TextView", "View.Epub.TTS.AutoPlay", flag);
    }


    public void setTtsTimerButtonFlag(boolean flag) {
        getNavigator().putBoolean("TextView", "TTS.control.button.timer", flag);
    }


    public void setTextGrayHigh(boolean flag) {
        setGrayHigh(PageType.TEXT, flag);
    }


    public void setShowPagePercent(boolean flag) {
        getOptions().titlePagePercent = flag;
        getNavigator().putBoolean("App", "View.Title.PagePer", getOptions().titlePagePercent);
    }


    public void setBoundAction(PageType callbackView, TouchGesture gesture, int dimx, int dimy, ActionCommand actioncom) {
        String key = getTouchKey(gesture);
        String name = callbackView == PageType.IMAGE ? "ImageView" : "TextView";
        // For example, dimx 3 and dimy 2 give the key "<gesture key>.3_2".
        String prefix = String.format(Locale.getDefault(), "%s.%d_%d", key, dimx, dimy);
        getNavigator().putString(name, prefix, actioncom.name());
    }


    public void setTapAction(PageType callbackView, TapZone zone, ActionCommand actioncom) {
        String name = getViewName(callbackView);
        String key = getViewKey(zone);
        getNavigator().putString(name, key, actioncom.name());
    }


    public void clearCache(Context context) {
        getCacheManager().reloadFromFile(context);
    }


    /**
     * Matches when the bookmark's path begins with the entry's path segments, ignoring case.
     * Returns the original aBookmark, not the working copy.
     */
    public FileRecord matchEntryPrefix(Context context, FileRecord cacheEntry, FileRecord aBookmark, boolean removed) {
        if (cacheEntry == null)
            return null;
        if (aBookmark == null)
            return null;

        // Works on a copy, so trimming the bookmark's segments leaves aBookmark intact.
        FileRecord bookmark = new FileRecord(aBookmark);

        List segments = cacheEntry.getSegments();
        List segments2 = bookmark.getSegments();

        if (segments.size() >= 2) {
            FileType e1 = FileType.fromExtension((String) segments.get(segments.size() - 2));
            FileType i1 = FileType.fromExtension((String) segments.get(segments.size() - 1));
            // Drops a trailing image segment inside a ZIP or EPUB container. After a PDF or TIFF,
            // the last segment is always dropped. A page inside an archive thus matches the
            // archive itself.
            if ((e1 == FileType.ZIP || e1 == FileType.EPUB || e1 == FileType.PDF || e1 == FileType.TIFF) && (i1 == FileType.IMAGE || e1 == FileType.PDF || e1 == FileType.TIFF)) {
                segments.remove(segments.size() - 1);
            }
        }

        if (segments2.size() >= 2) {
            FileType e2 = FileType.fromExtension((String) segments2.get(segments2.size() - 2));
            FileType i2 = FileType.fromExtension((String) segments2.get(segments2.size() - 1));
            if ((e2 == FileType.ZIP || e2 == FileType.EPUB || e2 == FileType.PDF || e2 == FileType.TIFF) && (i2 == FileType.IMAGE || e2 == FileType.PDF || e2 == FileType.TIFF)) {
                segments2.remove(segments2.size() - 1);
            }
        }

        // An entry with more segments than the bookmark can never be its prefix.
        if (segments.size() <= segments2.size()) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            for (int i = 0; i < segments.size(); i++) {
                sb.append((String) segments.get(i));
                sb.append('\t');
            }
            for (int i = 0; i < segments2.size(); i++) {
                sb2.append((String) segments2.get(i));
                sb2.append('\t');
            }

            if (sb.length() <= sb2.length()) {
                // The count is the tab-joined length of the entry's segments, capped by both list
                // strings. For ["a.zip"], the count is 6, so "[a.zip" is compared with the first 6
                // characters of the bookmark's list string.
                int count = sb.length();
                try {
                    String str1 = segments.toString();
                    String str2 = segments2.toString();

                    if (count > str1.length())
                        count = str1.length();
                    if (count > str2.length())
                        count = str2.length();
                    sb = new StringBuilder(TextUtils2.substringSafe(str1, 0, count));
                    sb2 = new StringBuilder(TextUtils2.substringSafe(str2, 0, count));

                    if (sb.toString().equalsIgnoreCase(sb2.toString()))
                        return aBookmark;
                } catch (Exception ignored) {}
            }
        }
        return null;
    }


    /**
     * Returns a new FileRecord built from the stored one, or null when absent or on error.
     */
    public FileRecord getCachedEntry(Context context, FileRecord entry) {
        if (entry == null)
            return null;
        Lock locked = getEntryStore().readLock();
        try {
            int index;
            try {
                index = getEntryStore().indexOfEntry(context, entry.getFirstSegment());
            } catch (Exception ignored) {
                return null;
            }
            if (index >= 0) {
                try {
                    return new FileRecord(getEntryStore().getItem(index));
                } catch (Exception ignored) {}
            }
            return null;
        } finally {
            if (locked != null) {
                getEntryStore().unlock(locked);
            }
        }
    }


    public boolean isBackupHistory() {
        this.backupOptions.backupHistory = this.getNavigator().getBoolean("App", "Config.Backup.History", this.backupOptions.backupHistory);
        return this.backupOptions.backupHistory;
    }


    public boolean isBackupImage(){
        this.backupOptions.backupImage = this.getNavigator().getBoolean("App", "Config.Backup.ImageView", this.backupOptions.backupImage);
        return this.backupOptions.backupImage;
    }


    public boolean isBackupText(){
        this.backupOptions.backupText = this.getNavigator().getBoolean("App", "Config.Backup.TextView", this.backupOptions.backupText);
        return this.backupOptions.backupText;
    }



    public boolean isBackupFavorites() {
        this.backupOptions.backupFavorites = this.getNavigator().getBoolean("App", "Config.Backup.Favorites", this.backupOptions.backupFavorites);
        return this.backupOptions.backupFavorites;
    }


    /**
     * When the notice has not been seen, the fallback is forced to opaque white before the read. A
     * stored "Color.Text" value still wins over it.
     */
    public String getTextColor() {
        if (!this.isFirstRunSince20240501()) {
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
    public boolean isTextFlickerFree()         { getTextSettings().flickerFree = getNavigator().getBoolean("TextView", "Text.Flicker.Free", getTextSettings().flickerFree); return getTextSettings().flickerFree; }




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
        return this.isTitleShow() && (this.isTitleShown(VerticalAlign.TOP) || this.isTitleShown(VerticalAlign.BOTTOM));
    }


    public int getTitleHeight() {
        return this.titleHeight;
    }


    public int getMarginTop2() {
        return this.getNavigator().getInt("ImageView", "Margin.Top", 0);
    }


    public int getImageMarginRight() {
        return this.getNavigator().getInt("ImageView", "Margin.Right", 0);
    }



    public boolean isVibrate() { return this.getNavigator().getBoolean("App", "Page.Vibrate", false); }


    public boolean isPageMovePercent() { this.getOptions().pageMovePercent = this.getNavigator().getBoolean("App", "Page.Move.Percent", this.getOptions().pageMovePercent); return this.getOptions().pageMovePercent; }


    public boolean isZipInfo(){
        return this.getNavigator().getBoolean("App", "File.List.Info.Zip", true);
    }



    public boolean isImageMoire(PageType pageType) {
        String viewName = this.getViewName(pageType);
        return this.getNavigator().getBoolean(viewName, "Image.Quality.Moire", false);
    }



    public SoundEffect getSoundEffect() {
        return SoundEffect.fromName(this.getNavigator().getString("App", "Page.Sound", SoundEffect.NONE.name()));
    }



    public boolean isOpenCheckChanged() { this.getOptions().checkChangedOnOpen = this.getNavigator().getBoolean("App", "File.Open.Check.Changed", this.getOptions().checkChangedOnOpen); return this.getOptions().checkChangedOnOpen; }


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
        return TtsManager.getState() == SpeechState.PLAY && this.isTtsKeepScreen() ? 1 : keepScreen;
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
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? millis + 300000L : millis;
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


    public TitleMode getSearchType() {
        this.getOptions().searchType = TitleMode.fromName(this.getNavigator().getString("App", "Search.Type", this.getOptions().searchType.name()));
        return this.getOptions().searchType;
    }


    public boolean isSearchZip()         { this.getOptions().showThumbnail = this.getNavigator().getBoolean("App", "Search.Zip", this.getOptions().showThumbnail); return this.getOptions().showThumbnail; }


    public MarkerStyle getFolderIconType() {
        this.getOptions().folderIconType = MarkerStyle.fromName(this.getNavigator().getString("App", "Folder.Icon.Type", this.getOptions().folderIconType.name()));
        return this.getOptions().folderIconType;
    }


    public TargetScope getFileTileMode() {
        this.getOptions().tileThumbOnly = TargetScope.fromString(this.getNavigator().getString("App", "File.List.TileMode.ThumbOnly", this.getOptions().tileThumbOnly.name()));
        return this.getOptions().tileThumbOnly;
    }


    public TimerInterval getSyncAutoSave() {
        SyncManager.SyncSettings settings = SyncManager.settings;
        // Writes into the shared static SyncManager.settings, so every holder of that object sees
        // the reloaded value.
        return settings.autoSave = TimerInterval.fromName(this.getNavigator().getString("App", "Sync.AutoSave", settings.autoSave.name()));
    }


    public void saveFavorites(Context context) {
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
        CachePolicy.applyExpiry(this.getCacheDownMillis());
        this.getNavigator().getInt("App", "Config.Access.File", 0);
        return loaded;
    }


    /**
     * Each non-blank line of the saved config is parsed as a connection profile. Lines that do not
     * parse are skipped. Volumes are refreshed whether or not any lines exist, but not if an
     * exception is thrown first.
     */
    public void importFavorites(Context context) {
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
                StorageHelper.initialize(context, true);
                return;
            }
            StorageHelper.initialize(context, true);
        } catch (Exception exception) {
            // empty catch block
        }
    }


    public void saveOpdsSearch(Context context, AttributeMap searchServer) {
        if (searchServer == null) {
            return;
        }
        try {
            FileUtils.saveProperties(context, "easyview.ftp_opds_search", searchServer);
        } catch (Exception exception) {
            // empty catch block
        }
    }


    public boolean isTextGrayNormal() {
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
            List<String> list = this.loadImageSplitModes(context);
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
        return pageType == PageType.TEXT ? this.getTextPage() : this.imagePage;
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
            if (this.getEntryStore().isEmpty() || this.getEntryStore().size() < 5) {
                MyApp.config.loadRecentFiles(context, false);
            }
            this.getFilePath(context);
            if (this.getEntryStore().isEmpty()) {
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
            if (innerPath != null && !innerPath.isEmpty() && FileType.fromPath(innerPath) == FileType.IMAGE) {
                if (imageOnly) {
                    int index = this.getEntryStore().indexOfEntry(context, fileRecord.getFirstSegment());
                    if (index >= 0) {
                        FileRecord entry = this.getEntryAt(index);
                        if (entry != null) {
                            return this.matchEntryPrefix(context, fileRecord, entry, imageOnly);
                        }
                    }
                }
                return null;
            }
            // A record in the cache folder whose inner path lies outside it is not matched.
            if (ThumbCache.isTempFile(context, fileRecord.getFirstSegment()) && innerPath != null && !innerPath.isEmpty() && !ThumbCache.isTempFile(context, innerPath)) {
                return null;
            }
            // This rewrites the caller's record: its first segment becomes the trimmed path.
            fileRecord.setSegment(0, StorageHelper.trimPath(context, fileRecord.getFirstSegment()));
            String firstSegment = fileRecord.getFirstSegment();
            int index = this.getEntryStore().indexOfEntry(context, fileRecord.getFirstSegment());
            if (index >= 0) {
                FileRecord entry = this.getEntryAt(index);
                // Entries with position at or below -309999 are not returned here and fall through
                // to the hash search.
                if (entry != null && entry.modifiedAt > -309999L) {
                    return entry;
                }
            }
            if (!searchByHash) {
                return null;
            }
            String hash = fileRecord.getEzfsKeyOrEmpty();
            if (hash.isEmpty()) {
                // A computed hash is stored back on the record so later lookups reuse it; a null
                // result is kept as "".
                String computed = AppUtils.computeFileHash(context, StorageHelper.toFullPath(context, firstSegment));
                hash = computed == null ? "" : computed;
                fileRecord.setFileKey(hash);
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
        FileRecord entry = FileRecord.parse(CacheManager.readConfigFile(context, fileRecord.getFirstSegment()));
        if (entry == null) {
            if (fileRecord.getEzfsKeyOrEmpty().isEmpty()) {
                fileRecord.setFileKey(AppUtils.computeFileHash(context, StorageHelper.toFullPath(context, fileRecord.getFirstSegment())));
            }
            entry = CacheManager.loadEntry(context, fileRecord);
        }
        return entry;
    }


    public FileRecord loadEntryInfo(Context context, FileRecord fileRecord) {
        if (fileRecord == null) {
            return null;
        }
        try {
            FileRecord entry = FileRecord.parse(CacheManager.readConfigFile(context, fileRecord.getFirstSegment()));
            if (entry != null) {
                return entry;
            }
            return CacheManager.loadEntry(context, fileRecord);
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
            long currentTimeMillis = System.currentTimeMillis();
            String saved = CacheManager.readConfigFile(context, StorageHelper.trimPath(context, fileRecord.getFirstSegment()));
            if (saved != null && !saved.isEmpty()) {
                String trimmed = StorageHelper.trimPath(context, saved);
                // The parsed record is reset and reloaded from the stored entry, so the timestamp
                // compared below is the saved one.
                fileRecord.clearAll();
                fileRecord.reload(trimmed);
                // read within the last seven days
                if (currentTimeMillis - fileRecord.getAccessedAt() < 604800000L) {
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
                    AppUtils.setVisibleOrGone(topInfoText, this.isTitleItemShown(top, "Time"));
                    AppUtils.setVisibleOrGone(bottomInfoText, this.isTitleItemShown(bottom, "Time"));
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
        this.getImageSettings().backColorMode = colorOption;
        this.getNavigator().putString("ImageView", "Color.Back.Mode", this.getImageSettings().backColorMode.name());
    }


    public void setImageBackColor(String string) {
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


    public void setTextGrayNormal(boolean bl) {this.setGrayNormal(PageType.TEXT, bl);}

    public void setImageColorLow(boolean bl) {
        this.setColorLow(PageType.IMAGE, bl);
    }


    public void setImageGrayHigh(boolean bl) {
        this.setGrayHigh(PageType.IMAGE, bl);
    }


    public void setImageColorHigh(boolean bl) {
        this.setHighColor(PageType.IMAGE, bl);
    }


    public void setTextGrayUltra(boolean bl) {
        this.setGrayUltra(PageType.TEXT, bl);
    }


    public void setTextColorNormal(boolean bl) {
        this.setColorNormal(PageType.TEXT, bl);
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
        this.getStyleFor(pageType).blur = bl;
    }


    public void setProgress(boolean bl) { this.getOptions().listProgressShown = bl; this.getNavigator().putBoolean("App", "File.List.Progress", this.getOptions().listProgressShown); }

    public void setFilePathVisible(boolean bl) {
        this.getNavigator().putBoolean("App", "File.List.FilePath", bl);
    }


    public void setTextFlickerFree(boolean bl) { this.getTextSettings().flickerFree = bl; this.getNavigator().putBoolean("TextView", "Text.Flicker.Free", this.getTextSettings().flickerFree); }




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
        this.backupOptions.backupDictionaries = bl;
        this.getNavigator().putBoolean("App", "Config.Backup.Dic", this.backupOptions.backupDictionaries);
    }


    /** 백업 - 저장장치 */
    public void setBackupDevice(boolean bl) {
        this.backupOptions.backupDevices = bl;
        this.getNavigator().putBoolean("App", "Config.Backup.Device", this.backupOptions.backupDevices);
    }


    public void setBackupDeviceSavePw(boolean bl) {
        this.backupOptions.backupDevicePasswords = bl;
        this.getNavigator().putBoolean("App", "Config.Backup.Device.SavePW", this.backupOptions.backupDevicePasswords);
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


    public boolean isTextColorNormal() {
        return this.isColorNormal(PageType.TEXT);
    }


    public boolean isTextGrayUltra() {
        return this.isGrayUltra(PageType.TEXT);
    }


    public boolean isTextColorHigh() {
        return this.isColorHigh(PageType.TEXT);
    }


    public List filterList(Context context, FavoriteFilter filter, boolean checkReadable, boolean reverse) {
        PendingMessageHolder.initLibrary(context);
        getFilePath(context);
        List list = reverseList(context, getEntryStore().copyItems(), reverse);
        try {
            AttributeMap seen = new AttributeMap();
            for (int index = list.size() - 1; index >= 0; index--) {
                FileRecord record = (FileRecord) list.get(index);
                if (record == null) {
                    list.remove(index);
                } else {
                    String key = StorageHelper.trimPath(context, record.getFirstSegment()).toLowerCase();
                    if (seen.contains(key)) {
                        list.remove(index);
                    } else if (checkReadable && !isReadable(context, record)) {
                        list.remove(index);
                        getEntryStore().markDirty();
                    } else {
                        if (filter == FavoriteFilter.favReadNow) {
                            if (record.isStarred()) {
                                list.remove(index);
                                continue;
                            }
                        } else if (filter == FavoriteFilter.favReadDone && !record.isStarred()) {
                            list.remove(index);
                            continue;
                        }
                        seen.putBoolean(key, true);
                    }
                }
            }
        } catch (Exception e) {
        }
        return list;
    }


    public DictionaryData reloadFrom(Context context, DictionaryData dictionaryData, String sourcePath) {
        try {
            dictionaryData.clear();
            dictionaryData.load(context, sourcePath);
        } catch (Exception unused) {
        }
        return dictionaryData;
    }


    public void setFileList(Context context, List list) {
        this.dictionaries.clear();
        this.dictionaries.addAll(new ArrayList(list));
        saveOpdsList(context, this.dictionaries);
    }


    public void setBackupConfig(boolean backupConfig) {
        backupOptions.backupFavorites = backupConfig;
        getNavigator().putBoolean("App", "Config.Backup.Favorites", backupOptions.backupFavorites);
    }


    public void setShowUnsupportedFiles(boolean show) {
        FileExtensions.restricted = show;
        getNavigator().putBoolean("App", "File.List.Show.Unsupport", show);
    }


    public void setBackKey(ExitPageMode mode) {
        getImageSettings().backAction = mode;
        getNavigator().putString("ImageView", "Key.Back", getImageSettings().backAction.name());
    }


    public void setImageColorNormal(boolean enabled) {
        setColorNormal(PageType.IMAGE, enabled);
    }


    public void setReadDateShown(boolean toRecently) {
        getOptions().readDateShown = toRecently;
        getNavigator().putBoolean("App", "File.List.Date.Read", getOptions().readDateShown);
    }


    public void setTextColor(String textColor) {
        if (textColor.isEmpty()) {
            return;
        }
        getTextSettings().textColor = textColor;
        getNavigator().putString("TextView", "Color.Text", getTextSettings().textColor);
    }


    public void setTtsDicUse(boolean use) {
        getNavigator().putBoolean("App", "TTS.dic.use", use);
    }


    public void setTextColorUltra(boolean hidden) {
        setUltraColor(PageType.TEXT, hidden);
    }


    public void setTitleShown(boolean shown) {
        getNavigator().putBoolean("App", "View.Title.Show", shown);
    }


    public void setBlurMore(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Blur.More", enabled);
        getStyleFor(mode).blurMore = enabled;
    }


    public boolean reloadCache(Context context) {
        return reloadCachedList(context, true);
    }


    public ReadState getHistoryReadState(Context context, String path, boolean includeOther) {
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return ReadState.NONE;
        }
        try {
            String target = AppUtils.normalizePath(trimmed).toLowerCase();
            String lastPath = AppUtils.normalizePath(StorageHelper.trimPath(context, getLastPageText())).toLowerCase();
            if (!lastPath.isEmpty() && target.equalsIgnoreCase(lastPath)) {
                return ReadState.READ_LAST;
            }
            long now = System.currentTimeMillis();
            // the newest history entry is skipped; it is the last page checked above
            for (int index = getEntryStore().getItems().size() - 2; index >= 0; index--) {
                FileRecord record = (FileRecord) getEntryStore().getItems().get(index);
                if (record == null || !StorageHelper.trimPath(context, record.getFirstSegment()).toLowerCase().startsWith(target)) {
                    continue;
                }
                if (now - record.getModifiedAt() < 604800000L) {
                    return ReadState.READ;
                }
                return ReadState.READ_OLD;
            }
        } catch (Exception e) {
        }
        return ReadState.NONE;
    }


    // Text of the form "header\u0003body" becomes "<header>\nbody".
    public String formatWithHeader(String text) {
        String header = "";
        if (text != null) {
            try {
                if (text.isEmpty()) {
                    return "";
                }
                TextBuffer buffer = new TextBuffer(text);
                int separator = buffer.indexOfChar(0, '\u0003', false);
                String body;
                if (separator >= 0) {
                    if (separator > 0) {
                        header = buffer.substring(0, separator).trim();
                    }
                    body = buffer.substring(separator + 1, buffer.getLength() - separator - 1).trim();
                } else {
                    body = text;
                }
                if (!header.isEmpty()) {
                    text = "<" + header + ">\n" + body;
                }
            } catch (Exception e) {
            }
            return text;
        }
        return "";
    }


    public TabCloseMode getBackKeyFile() {
        getOptions().exitAction = TabCloseMode.parse(getNavigator().getString("App", "Key.Back.File", getOptions().exitAction.name()));
        return getOptions().exitAction;
    }


    public ItemType getFolderSort() {
        return ItemType.fromName(getNavigator().getString("App", "File.Sort.Folder", ItemType.FILE.name()));
    }


    public PageTurnEffect getImagePageAnimation() {
        getImageSettings().overlayType = PageTurnEffect.parse(getNavigator().getString("ImageView", "Page.Ani", getImageSettings().overlayType.name()));
        return getImageSettings().overlayType;
    }


    public boolean markNeedsRestart() {
        getOptions().needsRestart = true;
        return getOptions().needsRestart;
    }


    public long updateSyncTime() {
        return SyncManager.settings.syncInterval = getSyncAutoSave().toMillis();
    }


    public boolean isFontItalic() {
        return getNavigator().getBoolean("TextView", "Font.Italic", false);
    }


    public boolean isTtsIgnoreBracketHanja() {
        return getNavigator().getBoolean("TextView", "TTS.spec.ignore.bracket.hanja", false);
    }


    public boolean isTextColorUltra() {
        return isColorUltra(PageType.TEXT);
    }


    public int getActionBarHeight(Activity activity) {
        try {
            if (isTitleOverlay()) {
                return 0;
            }
            View statusSize = activity.findViewById(2131297606);
            if (statusSize == null) {
                return 0;
            }
            if (AppUtils.isVisible(statusSize)) {
                return statusSize.getHeight();
            }
        } catch (Exception e) {
        }
        return 0;
    }


    public PenGestureAction getSPenAirHorz() {
        getOptions().spenAirHorz = PenGestureAction.fromName(getNavigator().getString("App", "SPen.Air.Horz", getOptions().spenAirHorz.name()));
        return getOptions().spenAirHorz;
    }


    public List getAllFavorites(Context context, boolean reverse) {
        return filterList(context, FavoriteFilter.favAll, false, reverse);
    }


    public DictionaryData loadDictionary(Context context, String indexPath) {
        return reloadFrom(context, new DictionaryData(), indexPath);
    }


    public void saveSplitList(Context context, List list) {
        try {
            String tempPath = getEasyviewPath(context, ".image_split_mode");
            if (list == null || list.isEmpty()) {
                FileUtils.deleteFile(context, tempPath);
                return;
            }
            while (list.size() > 100) {
                list.remove(0);
            }
            FileUtils.writeLinesFile(tempPath, list);
        } catch (Exception unused) {
        }
    }


    public void setBackupDir(boolean backupDir) {
        backupOptions.backupHistory = backupDir;
        getNavigator().putBoolean("App", "Config.Backup.History", backupOptions.backupHistory);
    }


    public void setFileListSplit(com.alvario.easyview.recyclerview.SplitMode mode) {
        getOptions().gridOrientation = mode;
        getNavigator().putString("App", "File.List.Split", getOptions().gridOrientation.name());
    }


    public void setCutBottom(int cutPx) {
        if (cutPx >= 0 && getImageSettings().marginLeft + cutPx <= 90) {
            getImageSettings().marginBottom = cutPx;
            getNavigator().putInt("ImageView", "Cut.Bottom", getImageSettings().marginBottom);
        }
    }


    public void setImageGrayNormal(boolean grayed) {
        setGrayNormal(PageType.IMAGE, grayed);
    }


    public void setTileMode(TargetScope value) {
        getOptions().tileThumbOnly = value;
        getNavigator().putString("App", "File.List.TileMode.ThumbOnly", getOptions().tileThumbOnly.name());
    }


    public void setFontItalic(boolean fontItalic) {
        getNavigator().putBoolean("TextView", "Font.Italic", fontItalic);
    }


    public void setTtsHanjaIgnore(boolean enabled) {
        getNavigator().putBoolean("TextView", "TTS.spec.ignore.bracket.hanja", enabled);
    }


    public void setTextOption3(boolean enabled) {
        setToonEnabled(PageType.TEXT, enabled);
    }


    public void setTitleTime24(boolean enabled) {
        getNavigator().putBoolean("App", "View.Title.Time24", enabled);
    }


    public void setBoldText(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Bold", enabled);
        getStyleFor(mode).bold = enabled;
    }


    public void reloadList(Context context) {
        try {
            List temp = loadFtpList(context);
            if (temp == null) {
                return;
            }
            this.dictionaries.clear();
            this.dictionaries.addAll(temp);
        } catch (Exception unused) {
        }
    }


    public FileRecord pickNewerVersion(Context context, String refPath) {
        try {
            FileRecord refRecord = FileRecord.parse(refPath);
            FileRecord baseRecord = FileRecord.parse(getDictionaryName(context));
            if (refRecord == null) {
                refRecord = baseRecord;
            }
            if (baseRecord == null) {
                return refRecord;
            }
            if (!refRecord.getFirstSegment().equalsIgnoreCase(baseRecord.getFirstSegment())) {
                return null;
            }
            if (refRecord.getModifiedAt() < baseRecord.getModifiedAt() && refRecord.getMinPage() < baseRecord.getMinPage()) {
                return baseRecord;
            }
            return refRecord;
        } catch (Exception e) {
            return null;
        }
    }


    public boolean isBookmarkAddDirect() {
        return getNavigator().getBoolean("App", "App.Bookmark.Add.Direct", false);
    }


    public boolean isDeleteConfirm() {
        return getNavigator().getBoolean("App", "File.Delete.Confirm", false);
    }


    public NotchMode getFullScreen() {
        getOptions().displayMode = NotchMode.fromName(getNavigator().getString("App", "FullScreen", getOptions().displayMode.name()));
        return getOptions().displayMode;
    }


    public int getPageMoveMargin() {
        getImageSettings().pageMoveMargin = getNavigator().getInt("ImageView", "Page.Move.Margin", getImageSettings().pageMoveMargin);
        if (getImageSettings().pageMoveMargin < 0) {
            getImageSettings().pageMoveMargin = 0;
        }
        if (getPageMoveMarginType() == EzViewOptions.SizeUnit.PERCENT && getImageSettings().pageMoveMargin > 50) {
            getImageSettings().pageMoveMargin = 50;
        }
        return getImageSettings().pageMoveMargin;
    }


    public String getCurrentPath(Context context) {
        try {
            FileRecord lastPage = getLastPage(context);
            String firstSegment;
            if (lastPage != null) {
                FileRecord record = new FileRecord(lastPage);
                firstSegment = record.getFirstSegment();
                if (record.isFile()) {
                    firstSegment = AppUtils.getParentPath(firstSegment);
                }
            } else {
                firstSegment = "";
            }
            if (firstSegment.isEmpty()) {
                firstSegment = getCurrentDir();
            }
            return firstSegment.isEmpty() ? AppUtils.trimTrailingSlash(StorageHelper.getVolumeRootPath(context, "#SD")) : firstSegment;
        } catch (Exception e) {
            return "";
        }
    }


    public ExitAction getAutoSaveAfter() {
        SyncManager.SyncSettings syncState = SyncManager.settings;
        return syncState.autoSaveAfter = ExitAction.fromName(getNavigator().getString("App", "Sync.AutoSave.After", syncState.autoSaveAfter.name()));
    }


    public FontFamily getFontName() {
        getTextSettings().fontSource = FontFamily.parse(getNavigator().getString("TextView", "Font.Name", getTextSettings().fontSource.name()));
        if (!isBusy() && getTextSettings().fontSource == FontFamily.FONT_USER) {
            getTextSettings().fontSource = FontFamily.SYSTEM;
        }
        return getTextSettings().fontSource;
    }


    // Older settings stored the language as an index into this list.
    public String getTtsLang() {
        String lang = "";
        String value = getNavigator().getString("TextView", "TTS.Lang", getTextSettings().ttsLang);
        boolean numeric;
        try {
            numeric = !value.isEmpty() && TextUtils2.isDigitsOnly(value);
        } catch (Exception e) {
            getTextSettings().ttsLang = value;
            return getTextSettings().ttsLang;
        }
        if (!numeric) {
            lang = value;
        } else {
            try {
                String[] langs = {"", "ko", "en", "ja", "zh", "fr", "it", "es", "ru", "ar", "hi", "vi"};
                int index = Integer.parseInt(value);
                if (index >= 0 && index < langs.length) {
                    lang = langs[index];
                }
            } catch (Exception e) {
            }
        }
        getTextSettings().ttsLang = lang;
        return getTextSettings().ttsLang;
    }


    public boolean isWordWrapNatural() {
        return getNavigator().getBoolean("TextView", "WordWrap.Natural", true);
    }


    public boolean isBatteryFlagged(VerticalAlign align) {
        return isTitleItemShown(align, "Battery");
    }


    public PenGestureAction getSPenAirVert() {
        getOptions().spenAirVert = PenGestureAction.fromName(getNavigator().getString("App", "SPen.Air.Vert", getOptions().spenAirVert.name()));
        return getOptions().spenAirVert;
    }


    public ReadState resolveReadState(Context context, String path, boolean checkOther) {
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return ReadState.NONE;
        }
        ReadState state = getHistoryReadState(context, trimmed, false);
        return checkOther && state == ReadState.NONE ? getReadState(context, trimmed) : state;
    }


    public DictionaryData loadEasyview(Context context, DictionaryData dictionaryData, String indexPath) {
        return reloadFrom(context, dictionaryData, "easyview" + indexPath);
    }


    public void setBackupImage(boolean backupSorted) {
        backupOptions.backupImage = backupSorted;
        getNavigator().putBoolean("App", "Config.Backup.ImageView", backupOptions.backupImage);
    }


    public void setViewMode(ListLayoutType listLayoutType, DetailLevel detailLevel) {
        if (listLayoutType == ListLayoutType.GRID) {
            setFolderGridFileCount(detailLevel);
        } else {
            setFileCountList(detailLevel);
        }
    }


    public void setCutCenter(int cutPx) {
        if (cutPx >= 0 && cutPx <= 90) {
            getImageSettings().cutCenter = cutPx;
            getNavigator().putInt("ImageView", "Cut.Center", getImageSettings().cutCenter);
        }
    }


    public void setImageGrayUltra(boolean enabled) {
        setGrayUltra(PageType.IMAGE, enabled);
    }


    public void setZipInfo(boolean isInfo) {
        getNavigator().putBoolean("App", "File.List.Info.Zip", isInfo);
    }


    public void setFontName(FontFamily fontName) {
        getTextSettings().fontSource = fontName;
        getNavigator().putString("TextView", "Font.Name", getTextSettings().fontSource.name());
    }


    public void setTtsLang(String lang) {
        if (getTextSettings().ttsLang.equals(lang)) {
            return;
        }
        getTextSettings().ttsLang = lang;
        getNavigator().putString("TextView", "TTS.Lang", getTextSettings().ttsLang);
    }


    public void setWordWrapNatural(boolean natural) {
        getNavigator().putBoolean("TextView", "WordWrap.Natural", natural);
    }


    public void setTitleTimeUsed(boolean timeUsed) {
        getOptions().titleTimeShown = timeUsed;
        getNavigator().putBoolean("App", "View.Title.TimeUsed", getOptions().titleTimeShown);
    }


    public void setBoldMore(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Bold.More", enabled);
        getStyleFor(mode).boldMore = enabled;
    }


    public void reloadState(final Context context) {
        copyPrefs(context);
    }


    public boolean isBeforeExpiry() {
        return expireAt > 0L && System.currentTimeMillis() < expireAt;
    }


    public boolean tryAutoResume(Context context, FileRecord entry) {
        if (entry == null) {
            return false;
        }
        if (getFinishAction() != ResetMode.RESET) {
            return false;
        }
        try {
            boolean finished = entry.isStarred();
            FileType fileType = FileType.detect(entry.joinWithTab(false, true, true));
            if (!finished && fileType == FileType.PDF && entry.getMinPage() >= entry.getFileSize() - 1L) {
                finished = true;
            }
            if (!finished && fileType == FileType.IMAGE && entry.getMinPage() >= entry.getFileSize() - 1L) {
                finished = true;
            }
            if (!finished && fileType == FileType.ZIP && entry.getMinPage() >= entry.getFileSize() - 1L) {
                finished = true;
            }
            if (finished) {
                resetFileItem(context, entry);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    public boolean isBookmarkShown() {
        return getNavigator().getBoolean("App", "App.Bookmark.Show", true);
    }


    public boolean isDeleteHidden() {
        return getNavigator().getBoolean("App", "File.Delete.Hide", false);
    }


    public boolean isFullScreenNormal() {
        getOptions().keepHistory = getNavigator().getBoolean("App", "FullScreen.main.normal", getOptions().keepHistory);
        return getOptions().keepHistory;
    }


    public EzViewOptions.SizeUnit getPageMoveMarginType() {
        getImageSettings().pageMoveMarginType = EzViewOptions.SizeUnit.fromCode(getNavigator().getInt("ImageView", "Page.Move.Margin.Type", getImageSettings().pageMoveMarginType.toCode()));
        return getImageSettings().pageMoveMarginType;
    }


    // Folder of the newest history entry that is not a relative alias.
    public String findFirstFileName(Context context) {
        Lock lock = getEntryStore().readLock();
        try {
            String firstSegment = "";
            for (int size = getEntryStore().getItems().size() - 1; size >= 0; size--) {
                FileRecord fileRecord = (FileRecord) getEntryStore().getItems().get(size);
                if (fileRecord == null) {
                    continue;
                }
                FileRecord record = new FileRecord(fileRecord);
                String candidate = record.getFirstSegment();
                if (record.isFile()) {
                    candidate = AppUtils.getParentPath(candidate);
                }
                if (!StorageHelper.isRelativeAlias(context, candidate)) {
                    firstSegment = candidate;
                    break;
                }
            }
            if (firstSegment.isEmpty()) {
                firstSegment = getCurrentDir();
            }
            if (firstSegment.isEmpty()) {
                firstSegment = AppUtils.trimTrailingSlash(StorageHelper.getVolumeRootPath(context, "#SD"));
            }
            return firstSegment;
        } catch (Exception unused) {
            return "";
        } finally {
            if (lock != null) {
                getEntryStore().unlock(lock);
            }
        }
    }


    public long getSyncDate() {
        if (!isUnavailable()) {
            return 0L;
        }
        SyncManager.SyncSettings syncState = SyncManager.settings;
        if ((syncState.lastSyncTime = getNavigator().getLong("App", "Sync.Date", syncState.lastSyncTime)) == 0L) {
            syncState.lastSyncTime = System.currentTimeMillis() - 604800000L;
        }
        return syncState.lastSyncTime;
    }


    public int getFontScale() {
        getTextSettings().fontScale = getNavigator().getInt("TextView", "Font.Scale", getTextSettings().fontScale);
        return getTextSettings().fontScale;
    }


    public String getTtsLangRead() {
        getTextSettings().ttsLangRead = getNavigator().getString("TextView", "TTS.lang.read", getTextSettings().ttsLangRead);
        return getTextSettings().ttsLangRead;
    }


    public SelectionUnit getWordWrapType() {
        return SelectionUnit.fromName(getNavigator().getString("TextView", "WordWrap.Type", SelectionUnit.CHAR.name()));
    }


    public boolean isFileFlagged(VerticalAlign align) {
        return isTitleItemShown(align, "File");
    }


    public PenGestureAction getSPenButton() {
        getOptions().spenButton = PenGestureAction.fromName(getNavigator().getString("App", "SPen.Button", getOptions().spenButton.name()));
        return getOptions().spenButton;
    }


    public void onSettingsLoaded() {
    }


    public DictionaryData loadEasyviewDefault(Context context, String indexPath) {
        return reloadFrom(context, new DictionaryData(), "easyview" + indexPath);
    }


    public void saveTtsDictionary(Context context, BookFile file, DictionaryData result) {
        saveEasyviewDictionaryForBook(context, ".tts_dic_ver2", file, result);
    }


    public void setBackupText(boolean backupSorted) {
        backupOptions.backupText = backupSorted;
        getNavigator().putBoolean("App", "Config.Backup.TextView", backupOptions.backupText);
    }


    public void setFolderGridFileCount(DetailLevel detailLevel) {
        getNavigator().putString("App", "File.List.Folder.FileCount.Grid", detailLevel.name());
    }


    public void setCutLeft(int cutPx) {
        if (cutPx >= 0 && getImageSettings().marginRight + cutPx <= 90) {
            getImageSettings().marginLeft = cutPx;
            getNavigator().putInt("ImageView", "Cut.Left", getImageSettings().marginLeft);
        }
    }


    public void setImageColorUltra(boolean enabled) {
        setUltraColor(PageType.IMAGE, enabled);
    }


    public int refreshBottomBarHeight(Activity activity, View navView, View texts, boolean keepIcon) {
        return updateBottomBarHeight(activity, navView, texts, false, true);
    }


    public void setFontScale(int fontScale) {
        if (fontScale < 50) {
            fontScale = 50;
        }
        if (fontScale > 200) {
            fontScale = 200;
        }
        if (getTextSettings().fontScale == fontScale) {
            return;
        }
        getTextSettings().fontScale = fontScale;
        getNavigator().putInt("TextView", "Font.Scale", getTextSettings().fontScale);
    }


    public void setTtsLangRead(String ttsLangRead) {
        getTextSettings().ttsLangRead = ttsLangRead;
        getNavigator().putString("TextView", "TTS.lang.read", getTextSettings().ttsLangRead);
    }


    public void setWordWrapType(SelectionUnit type) {
        getNavigator().putString("TextView", "WordWrap.Type", type.name());
    }


    public void setTitleShowFor(VerticalAlign align, boolean enabled) {
        String key = "View.Title.Show." + align.name();
        getNavigator().putBoolean("App", key, enabled);
    }


    public void setContrast(PageType mode, boolean enabled) {
        setViewEffect(PageType.TEXT, "Contrast", enabled);
        getStyleFor(mode).contrast = enabled;
    }


    public boolean isUnsupported(Context context, String path) {
        return importSettings(context, path, true);
    }


    // Loads the book's own dictionary, adds the given entries and, when still empty,
    // falls back to the shared and default dictionaries with their entries disabled.
    public DictionaryData loadMergedDictionary(Context context, String path, BookFile file, DictionaryData extra) {
        DictionaryData result = new DictionaryData();
        try {
            reloadFrom(context, result, buildEasyviewKey(path, file));
            if (extra != null && !extra.isEmpty()) {
                for (Replacement item : (List<Replacement>) extra.getItems()) {
                    try {
                        result.add(item);
                    } catch (Exception e) {
                    }
                }
            }
            if (result.isEmpty()) {
                reloadFrom(context, result, path);
                if (result.isEmpty()) {
                    reloadFrom(context, result, buildEasyviewKey(path, BookFile.DEFAULT));
                }
                for (Object item : result.getItems()) {
                    ((Replacement) item).enabled = false;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }


    public long getCacheSize(Context context, String path, boolean flag) {
        return CacheSizer.purgeFolder(context, path, cacheDurationMs(), getCacheDownMillis(), getCacheThumbDuration(), flag, -1L);
    }


    public SortOrder getBookmarkSort() {
        return SortOrder.fromName(getNavigator().getString("App", "App.Bookmark.Sort", SortOrder.NAME.name()));
    }


    public String buildExtensionFilter(Context context) {
        try {
            List extensions = getDenyExtensions(context);
            if (extensions.isEmpty()) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (String extension : (List<String>) extensions) {
                String key = extension.toLowerCase().trim();
                if (key.isEmpty()) {
                    continue;
                }
                builder.append(";.");
                builder.append(key);
            }
            return builder.append(";").toString();
        } catch (Exception e) {
            return "";
        }
    }


    public NotchMode getEffectiveFullScreen(Activity activity, boolean fullNormal) {
        NotchMode mode = getDisplayCutout(activity);
        NotchMode normal = NotchMode.NORMAL;
        if (mode != normal) {
            if (fullNormal) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE || isFullScreenNormal()) {
                    mode = normal;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (mode == NotchMode.FULL_NOTCH) {
                    mode = NotchMode.FULL;
                } else if (mode == NotchMode.FULL_NOTCH_HIDE) {
                    mode = NotchMode.FULL_HIDE;
                }
            }
        }
        return mode;
    }


    public PageTurnMethod getPageTurnMethod() {
        getImageSettings().pageMove = PageTurnMethod.parse(getNavigator().getString("ImageView", "Page.Move", getImageSettings().pageMove.name()));
        return getImageSettings().pageMove;
    }


    public boolean isTtsLockScreenAlpha() {
        return getNavigator().getBoolean("App", "TTS.LockScreen.Alpha", true);
    }


    public String getSyncFolder() {
        if (!isUnavailable()) {
            return "";
        }
        SyncManager.SyncSettings syncState = SyncManager.settings;
        return syncState.folder = getNavigator().getString("App", "Sync.Folder", syncState.folder);
    }


    public boolean isFontShadow() {
        return getNavigator().getBoolean("TextView", "Font.Shadow", false);
    }


    public boolean isTtsLangSelect() {
        getTextSettings().ttsLangSelect = getNavigator().getBoolean("TextView", "TTS.lang.select", getTextSettings().ttsLangSelect);
        return getTextSettings().ttsLangSelect;
    }


    /* =================================================================================================
     *   Get config
     * ================================================================================================= */

    public boolean isWordWrapHyphen() {
        return getNavigator().getBoolean("TextView", "WordWrap.Hyphen", true);
    }


    public boolean hasPageOption(VerticalAlign dir) {
        return isTitleItemShown(dir, "Page");
    }


    /**
     * Like most getters here, it reads with the in-memory field as the default and stores the
     * result back. An absent key therefore keeps the current value.
     */
    public PenGestureAction getSpenButton() {
        String a = getNavigator().getString("App", "SPen.Button.double", getOptions().spenButtonDouble.name());
        getOptions().spenButtonDouble = PenGestureAction.fromName(a);

        return getOptions().spenButtonDouble;
    }


    /**
     * This returns "" on an empty store, a null last item, or any exception. Otherwise it returns
     * the parent path of the last item's first segment.
     */
    public String getLastPageText() {
        try {
            if(getEntryStore().isEmpty()) return "";
            FileRecord lastItem = getEntryStore().getItem(getEntryStore().size()-1);
            if(lastItem == null) return "";
            return AppUtils.getParentPath(lastItem.getFirstSegment());
        } catch (Exception e) {
            return "";
        }
    }


    /*
     * 	Load info
     */
    public String readTextFile(Context context, String fileName) {
        try {
            return FileUtils.readUtf8Text(context, getFileLabel(context, fileName));
        } catch (Exception e) {
            return "";
        }
    }


    public void saveTitleList(Context context, BookFile bookFile, DictionaryData dict) {
        saveEasyviewDictionaryForBook(context, ".text_title_list", bookFile, dict);
    }


    /**
     * This returns without writing when refreshIfNeeded() is true or any object is null. Failures
     * are ignored.
     */
    public void saveBannerDate2(Context context) {
        try {
            if(refreshIfNeeded() == true) return;
            if(context == null) return;
            SharedPreferences preferences = context.getSharedPreferences("ezview.banner.view.date", Context.MODE_PRIVATE);
            if(preferences == null) return;
            SharedPreferences.Editor editor = preferences.edit();
            if(editor == null) return;

            editor.putLong("date", System.currentTimeMillis());
            editor.apply();
        } catch (Exception e) {}
    }


    public void setFileCountList(DetailLevel b) {
        getNavigator().setString("App", "File.List.Folder.FileCount.List", b.name());
    }


    /**
     * Negative values are ignored. The write is refused when marginLeft plus the new value exceeds
     * 90: with marginLeft 50, a right of 45 gives 95 and is refused. In that case neither memory
     * nor the store changes.
     */
    public void setCutRight(int right) {
        if(right < 0) return;
        if(getImageSettings().marginLeft+right > 90) return;
        getImageSettings().marginRight = right;
        getNavigator().setInt("ImageView", "Cut.Right", getImageSettings().marginRight);
    }


    public void setMirrorHorz(boolean b) {
        getNavigator().setBoolean("ImageView", "View.Mirror.Horz", b);
    }


    /**
     * On API 34 and later, this returns 0 without updating the bottom bar. applyOrientationNow
     * covers those versions instead.
     */
    public int applyWindowOptions(Activity a, View blockLayout, View progressBar) {
        AppUtils.applySystemBarState(a, progressBar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return 0;
        return updateBottomBarHeight(a, blockLayout, progressBar, true, false);
    }


    public void setFontShadow(boolean b) {
        getNavigator().setBoolean("TextView", "Font.Shadow", b);
    }


    public void setTtsNotiBar(boolean b) {
        getNavigator().setBoolean("TextView", "TTS.notibar.show", b);
    }


    public void setWordWrapHyphen(boolean b) {
        getNavigator().setBoolean("TextView", "WordWrap.Hyphen", b);
    }


    public void setSplitLevel(SpeedLevel type) {
        getNavigator().setString("App", "Split.Level", type.name());
    }


    public void setDarkMode(PageType type, boolean b) {
        setViewEffect(PageType.TEXT, "Dark", b);
        getStyleFor(type).dark = b;
    }


    public boolean isSourceReady(Context context) {
        return getCacheManager().isSourceReady(context);
    }


    public DictionaryData getEasyviewSetting(Context context, String fileName, BookFile parent, DictionaryData re) {
        return loadMergedDictionary(context, "easyview" + fileName, parent, re);
    }


    public long getCacheSize(Context context, boolean partial) {
        return measureCache(context, partial, -1L);
    }


    public SortOrder getViewerBookmarkSort() {
        String name = getNavigator().getString("App", "App.Bookmark.Sort.Viewer", SortOrder.NAME.name());
        return SortOrder.fromName(name);
    }


    public boolean isHighlightFile() {
        getOptions().showFileName = getNavigator().getBoolean("App", "File.HighLight", getOptions().showFileName);
        return getOptions().showFileName;
    }


    /*
     * 	Image setting
     */
    public NotchMode getDisplayCutout(Activity a){
        NotchMode notchMode = getFullScreen();
        return adjustNotchMode(a, notchMode);
    }


    public boolean isZoomIgnored() {
        getImageSettings().pageMoveZoomIgnore = getNavigator().getBoolean("ImageView", "Page.Move.Zoom.Ignore", getImageSettings().pageMoveZoomIgnore);
        return getImageSettings().pageMoveZoomIgnore;
    }


    /*
     * 	UI setting
     */
    public boolean isTtsLockScreen(){
        return getNavigator().getBoolean("App", "TTS.LockScreen", true);
    }


    public String getSyncHost() {
        // When isUnavailable() is false, this returns "" and leaves the shared state untouched.
        if(isUnavailable() == false) return "";
        SyncManager.SyncSettings st = SyncManager.settings;
        st.server = getNavigator().getString("App","Sync.Host", st.server);
        return st.server;
    }


    /*
     * 	Text setting
     */
    public float getFontSize() {
        // Reading enforces only the lower bound of -2. A stored value above 48 is returned as it
        // is.
        getTextSettings().fontSize = getNavigator().getFloat("TextView", "Font.Size", getTextSettings().fontSize);
        if(getTextSettings().fontSize < -2){ getTextSettings().fontSize = -2;}
        return getTextSettings().fontSize;
    }


    public boolean isTtsNotiBarShown() {
        // When isBusy() is false, this returns false without reading the stored flag.
        if(isBusy() == false) return false;
        return getNavigator().getBoolean("TextView", "TTS.notibar.show", true);
    }



    /* =====================================================================
   Theme setting
   ===================================================================== */
    public String getDarkColorBack() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Dark.Color.Back", "").trim();
        return value;
    }


    public boolean isPagePerTitle(){
        getOptions().titlePagePercent = getNavigator().getBoolean("App", "View.Title.PagePer", getOptions().titlePagePercent);
        return getOptions().titlePagePercent;
    }


    public boolean isSpenUsed() {
        return getNavigator().getBoolean("App", "SPen.Use", false);
    }


    /**
     * This returns null when the store is empty or reading fails.
     */
    public FileRecord getLastPage() {
        try {
            if(getEntryStore().isEmpty()) return null;
            return getEntryStore().getItem(getEntryStore().size()-1);
        } catch (Exception e) {
            return null;
        }
    }


    /*
     * 	Load info
     */
    public String readEasyviewText(Context context, String fileName) {
        return readTextFile(context, "easyview" + fileName);
    }


    public boolean openBook(Context context, FileRecord record, boolean openFolder, boolean useLocation, boolean saveHistory) {
        return getEntryStore().saveLastFile(context, record, openFolder, useLocation, saveHistory);
    }


    public void setDirectBookmark(boolean b){
        getNavigator().setBoolean("App", "App.Bookmark.Add.Direct", b);
    }


    public void setOverwriteMode(ConflictPolicy type) {
        getOptions().saveMode = type;
        getNavigator().setString("App", "File.Overwrite", getOptions().saveMode.name());
    }


    public void setCutSpace(boolean b) {
        getNavigator().setBoolean("ImageView", "Cut.Space", b);
    }


    public void setMirrorVert(boolean b) {
        getNavigator().setBoolean("ImageView", "View.Mirror.Vert", b);
    }


    public void applyOrientation(Activity a, View blockLayout, View progressBar) {
        applyOrientationNow(a, blockLayout,progressBar, false);
    }


    /**
     * The size is clamped to [-2, 48], so 60 becomes 48 and -5 becomes -2. An unchanged value is
     * not written to the store.
     */
    public void setFontSize(float size) {
        if(size < -2){ size = -2;}
        if(size > 48){ size = 48;}
        if(getTextSettings().fontSize == size) return;
        getTextSettings().fontSize = size;
        getNavigator().setFloat("TextView", "Font.Size", getTextSettings().fontSize);
    }


    /**
     * Turning scroll on also turns on the control button. Turning it off leaves the button as it
     * is.
     */
    public void setTtsScroll(boolean b) {
        if(b) setTtsControlButton(true);
        getNavigator().setBoolean("TextView", "TTS.page.scroll", b);
    }


    public void setDarkColorBack(String color) {
        getNavigator().setString("App", "App.Theme.TextView.Dark.Color.Back", color.trim());
    }



    public void setBtDetect(boolean b) {
        getOptions().btDetect = b;
        getNavigator().setBoolean("App", "BT.connection.detect", getOptions().btDetect);
    }


    public void setDarkMoreFlag(PageType type, boolean b) {
        setViewEffect(PageType.TEXT, "Dark.More", b);
        getStyleFor(type).darkMore = b;
    }


    public boolean saveSettings(Context context) {
        return saveIfNeeded(context, true);
    }


    /**
     * The returned size comes only from CacheSizer.purgeAll. The Glide photo cache folder is
     * then emptied through getCacheSize, and its result is not added to the returned size. Any
     * failure in that step is ignored.
     */
    public long measureCache(Context activity, boolean isImageFile, long id) {

        long cacheSize = CacheSizer.purgeAll(activity, cacheDurationMs(), getCacheDownMillis(), getCacheThumbDuration(),
                isImageFile, id);

        try {
            java.io.File cacheDir = com.bumptech.glide.Glide.getPhotoCacheDir(activity);
            if(cacheDir != null) {
                String cacheThumbDir = cacheDir.getAbsolutePath();
                // Both sides get a trailing slash, so "a/b" and "a/b/" compare equal. The
                // comparison also ignores case.
                cacheThumbDir = AppUtils.withTrailingSlash(cacheThumbDir);
                String defaultThumDir = AppUtils.withTrailingSlash(ThumbCache.getDirFor(activity, Protocol.CACHE));
                String footnoteThumbDir = AppUtils.withTrailingSlash(ThumbCache.getDirFor(activity, Protocol.FTP));
                // If the Glide folder is one of the two thumbnail folders, it is skipped here.
                if(cacheThumbDir.equalsIgnoreCase(defaultThumDir) ||
                        cacheThumbDir.equalsIgnoreCase(footnoteThumbDir))
                    ;
                else
                    getCacheSize(activity, cacheThumbDir, true);

            }
        } catch (Exception ignore) {
        }

        return cacheSize;
    }




    /**
     * AUTO maps to a fixed 2 * 60 * 60 * 1000 = 7,200,000 ms. Other retention values are converted
     * by getCacheDuration.
     */
    public long cacheDurationMs(){
        if (getHistoryRetention() == HistoryRetention.AUTO) {
            return 2L * 60 * 60 * 1000;  // 2시간
        }
        return getCacheDuration(getHistoryRetention());
    }


    public boolean isHighlightDone() {
        getOptions().highlightDone = getNavigator().getBoolean("App", "File.HighLight.Done", getOptions().highlightDone);
        return getOptions().highlightDone;
    }


    /**
     * On a notched display, a saved FULL_NOTCH becomes FULL_HIDE. Without a notch, multi-window
     * mode forces NORMAL. Otherwise the saved mode is returned unchanged.
     */
    public NotchMode adjustNotchMode(Activity a, NotchMode saved) {
        if (AppUtils.hasNotch(a)) {
            if (saved == NotchMode.FULL_NOTCH) {
                return NotchMode.FULL_HIDE;
            }
        } else if (AppUtils.isInMultiWindow(a)) {
            return NotchMode.NORMAL;
        }
        return saved;
    }


    public boolean isPagePreview() {
            return getNavigator().getBoolean("ImageView", "Page.Move.Preview", false);
    }


    public boolean isMenuTabEnabled() { return getNavigator().getBoolean("App", "MenuTab.OnOff", false); }


    public boolean isSyncMsgHidden() {
        SyncManager.SyncSettings st = SyncManager.settings;
        st.silent = getNavigator().getBoolean("App","Sync.Msg.Hide", st.silent);
        return st.silent;
    }


    public boolean isFontUnitType() {
        getTextSettings().fontUnitType = getNavigator().getBoolean("TextView", "Font.Size.UnitType", getTextSettings().fontUnitType);
        return getTextSettings().fontUnitType;
    }


    public boolean isTtsPageScroll() {
        return getNavigator().getBoolean("TextView", "TTS.page.scroll", false);
    }


    public String getDarkColorText() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Dark.Color.Text", "").trim();
        return value;
    }


    public boolean isTimeItemEnabled(VerticalAlign dir) {
        return isTitleItemShown(dir, "Time");
    }


    public VerticalAlign getTtsMenuPos() {
        getOptions().barPosition = VerticalAlign.fromName(getNavigator().getString("App", "TTS.menubar.pos", getOptions().barPosition.name()));
        return getOptions().barPosition;
    }



    public void prepareContext(Context context) {
    }


    /**
     * The result is never null. A missing file or a failure both give an empty list.
     */
    public List getDenyExtensions(Context context) {
        try {
            List items = FileUtils.readLinesTrimmed(context, getEasyviewPath(context,".file_ext_deny"), TextEncoding.ttUTF8, true);
            return items == null ? new ArrayList<>() : items;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }


    public boolean openFileFlag(Context context, String name, boolean saveHistory) {
        return openFileWithOptions(context, name, saveHistory, true, false);
    }


    /**
     * This fills in page indices for cached items of the same EPUB. It returns early on an empty
     * name, an empty map, an empty cache, a record that fails to parse, or a non-EPUB container.
     * Exceptions are swallowed.
     */
    public void updateEpubBookmarks( Context context, String easyview_book_name, KeyedList map) {
        if(easyview_book_name == null || easyview_book_name.isEmpty()) return;
        if(map == null || map.isEmpty()) return;
        if(getCacheManager().isEmpty()) return;
        try{
            String fileName = StorageHelper.trimPath(context, easyview_book_name);

            FileRecord findItem = FileRecord.parse(fileName);
            if(findItem == null) return;

            boolean same = false;
            String zipName = findItem.joinWithTab(false, true, false);
            if(FileType.fromName(zipName) != FileType.EPUB) return;

            List items = getCacheManager().getItems();
            for (Object webdav2Entity : items) {
                FileRecord item = (FileRecord) webdav2Entity;
                String name = item.joinWithTab(false, true, false);
                if(name.equals(zipName) == false) continue;
                // A positive rating already holds a page index, so those items are left unchanged.
                // findSpinePage only runs for items whose rating is 0 or less.
                if(item.getRating() > 0) continue;
                same = true;
                String compName = item.getName();
                int pageIndex = com.alvario.easyview.ezview.BaseEzView.findSpinePage(map, fileName, compName);
                item.setRating(pageIndex);
            }

            // Nothing is written unless at least one item matched. On a match, the list is saved
            // to storage first and then set back as the in-memory list.
            if(same == false) return;
            getCacheManager().save(context, items);
            getCacheManager().setItems(items);
        } catch (Exception ignore) {}

    }


    /**
     * ListBinder.decodeNames is static, so this setting affects every binder. fileNameType is
     * assigned before isCapitalMode() is consulted.
     */
    public void setCapitalMode(CapitalMode type) {
        getOptions().fileNameType = type;
        if(isCapitalMode()) ListBinder.decodeNames = true;
        else ListBinder.decodeNames = false;
        getNavigator().setString("App", "File.Name.Type", getOptions().fileNameType.name());
    }


    public void setCutTop(int top) {
        // Negative values are ignored. The write is refused when marginLeft plus top exceeds 90.
        if(top < 0) return;
        if(getImageSettings().marginLeft+top > 90) return;
        getImageSettings().marginTop = top;
        getNavigator().setInt("ImageView", "Cut.Top", getImageSettings().marginTop);
    }


    public void setRotation(int a) {
        // Java's % keeps the sign of the dividend. So 450 becomes 90, 720 becomes 0, and -90 stays
        // -90.
        getImageSettings().viewRotate = (a % 360);
        getNavigator().setInt("ImageView", "View.Rotate", getImageSettings().viewRotate);
    }


    public void applyOrientationNow(Activity a, View blockLayout, View progressBar, boolean forceRecalc) {
        // This only acts on API 34 and later, which is the range that applyWindowOptions skips.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        updateTopPadding(a,blockLayout, progressBar, forceRecalc);
    }


    public void setFontUnitType(boolean b) {
        getTextSettings().fontUnitType = b;
        getNavigator().setBoolean("TextView", "Font.Size.UnitType", getTextSettings().fontUnitType);
    }


    /**
     * The pitch is clamped to [50, 200], so 30 becomes 50 and 250 becomes 200. It is kept in
     * getTextSettings().thumbnailHeight. An unchanged value is not written.
     */
    public void setTtsPitch(int pitch) {
        if(pitch < 50) pitch = 50;
        if(pitch > 200) pitch = 200;
        if(getTextSettings().thumbnailHeight == pitch) return;
        getTextSettings().thumbnailHeight = pitch;
        getNavigator().setInt("TextView", "TTS.Pitch", getTextSettings().thumbnailHeight);
    }


    public void setDarkColorText(String color) {
        getNavigator().setString("App", "App.Theme.TextView.Dark.Color.Text", color.trim());
    }


    public void setBtWait(boolean b) {
        getOptions().allowPrint = b;
        getNavigator().setBoolean("App", "BT.connection.wait", getOptions().allowPrint);
    }


    public void setGammaMode(PageType type, boolean b) {
        setViewEffect(PageType.TEXT, "Gamma", b);
        getStyleFor(type).gamma = b;
    }


    /**
     * elapsedTime is reset to 0 even when the store is not ready and nothing is saved. With force,
     * markInitialized() runs before the save.
     */
    public boolean saveIfNeeded(Context context, boolean force) {
        elapsedTime = 0;
        if (!getNavigator().isReady()) return false;
        if (force) markInitialized();
        return getNavigator().save(context, getConfigPath());
    }



    /**
     * Each line of ".ftp_opds" is parsed into a profile. Lines that fail to parse and hosts
     * already seen are skipped. The list is capped at 200, and any read failure returns an empty
     * list, never null.
     */
    public List loadFtpList(Context context) {
        List out = new ArrayList<>();
        try {
            List results = FileUtils.readLinesWithEncoding(context, getEasyviewPath(context,".ftp_opds"), TextEncoding.ttUTF8);
            if (results == null || results.isEmpty()) return out;

            for (Object n1 : results) {
                String encoded = (String) n1;
                ConnectionProfile api = DictionaryItem.fromLine(encoded);
                if (api == null) continue;

                // Duplicates are matched by host, and the first occurrence wins.
                if (indexOfItemByName(out, api.getHost()) >= 0) continue;
                out.add(api);
            }

            // Excess entries are dropped from the front, so the last 200 accepted entries remain.
            // For example, 230 entries lose the first 30.
            int maximum = 200;
            while (out.size() > maximum) {
                out.remove(0);
            }
        } catch (Exception ignore) {
        }
        return out;
    }


    /**
     * This returns true only when the saved source parses and resolves to a non-empty path. The
     * file cache is reset before the entry is flushed. Any exception returns false.
     */
    public boolean restoreSavedPath(Context context, String savedSource, boolean isParent) {
        try {
            FileRecord saveItem= FileRecord.parse(savedSource);
            if(saveItem == null) return false;

            String srcPath = AppUtils.trimTrailingSlash(saveItem.getFirstSegment());
            String finalPath = isParent ? AppUtils.getParentPath(srcPath) : srcPath;
            String trimmed = AppUtils.trimTrailingSlash(StorageHelper.trimPath(context, finalPath));
            if(trimmed == null || trimmed.isEmpty()) return false;

            MyApp.instance.resetFileCache();
            String fileName = StorageHelper.trimPath(context, trimmed);
            getEntryStore().updatePath(context, fileName);
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }


    public HistoryRetention getHistoryRetention() {
        getOptions().cacheTime = HistoryRetention.parse(getNavigator().getString("App", "App.Cache.Time", getOptions().cacheTime.name()));
        return getOptions().cacheTime;
    }


    public boolean isHighlightOld() {
        getOptions().highlightOld = getNavigator().getBoolean("App", "File.HighLight.Old", getOptions().highlightOld);
        return getOptions().highlightOld;
    }


    public boolean isAutoScrollGesture() {
        return getNavigator().getBoolean("App", "Gesture.AutoScroll", true);
    }


    public Clock getImageQuality() {
        getImageSettings().imageQuality = Clock.fromName(getNavigator().getString("ImageView", "Image.Quality", getImageSettings().imageQuality.name()));

        return getImageSettings().imageQuality;
    }


    /**
     * The value of the old "Swipe.MenuTab" key never affects the result; it is only read so it can
     * be blanked.
     */
    public boolean isSwipeMenuTab() {
        boolean a = getNavigator().getBoolean("App", "Swipe.MenuTab", true);
        if(a == false) { // clear the old key once it has been turned off
            getNavigator().setString("App", "Swipe.MenuTab", "");
        }

        // The returned setting comes only from "MenuTab.Swipe".
        return getNavigator().getBoolean("App", "MenuTab.Swipe", true);
    }


    public boolean isSyncOptionDate() {
        SyncManager.SyncSettings st = SyncManager.settings;
        st.autoPrompt = getNavigator().getBoolean("App","Sync.Option.Date", st.autoPrompt);
        return st.autoPrompt;
    }


    public String getUserFontName() {
        // When isBusy() is false, this returns "" without reading the store. The stored name goes
        // through decodeEz, matching encodeEz in setFontName.
        if(isBusy() == false) return "";
        getTextSettings().fontName = TextUtils2.decodeEz(getNavigator().getString("TextView", "Font.User", getTextSettings().fontName)).trim();
        return getTextSettings().fontName;
    }


    public int getTtsPitch() {
        getTextSettings().thumbnailHeight = getNavigator().getInt("TextView", "TTS.Pitch", getTextSettings().thumbnailHeight);
        return getTextSettings().thumbnailHeight;
    }


    public String getLightColorBack() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Light.Color.Back", "").trim();
        return value;
    }



    /**
     * Both views must be found, or the result is null. The R.id.block_layer view is checked first,
     * and the first visible one is returned; null means neither is visible.
     */
    public ViewGroup findContainerView(Activity a){
        if(a == null) return null;
        try {
            ViewGroup progressBar = (ViewGroup)a.findViewById(R.id.block_layer);
            ViewGroup blockLayout = (ViewGroup) a.findViewById(R.id.progress_bar);
            if(progressBar == null) return null;
            if(blockLayout == null) return null;

            if(AppUtils.isVisible(progressBar)) return progressBar;
            if(AppUtils.isVisible(blockLayout)) return blockLayout;
        } catch (Exception ignore) {
        }
        return null;
    }


    /**
     * The tap area is a 3x3 grid with x and y from 0 to 2. Each cell has a built-in default
     * action, and a value saved under the section and cell key replaces it. If nothing is saved,
     * the default name is passed to ActionCommand.fromName.
     */
    public ActionCommand resolveClickAction(PageType type, TouchGesture gesture, int x, int y) {

        String keyPrefix = getTouchKey(gesture);


        ActionCommand fixedAction = ActionCommand.NONE;

        // Rows are checked first. The top row defaults to previous page and the bottom row to next
        // page. Columns only matter in the middle row: left gives view option and right gives
        // option. For text, the centre cell (1,1) keeps NONE.
        if (y == 0) {
            fixedAction = ActionCommand.PAGE_PREV;
        } else if (y == 2) {
            fixedAction = ActionCommand.PAGE_NEXT;
        } else if (y == 1) {

            if (x == 0) {
                fixedAction = ActionCommand.VIEW_OPTION;
            } else if (x == 2) {
                fixedAction = ActionCommand.OPTION;
            }
        }

        String section = "TextView";

        // Image pages read from the "ImageView" section, so a cell saved for text never applies to
        // images. The centre cell defaults to zoom only here.
        if (type == PageType.IMAGE) {
            section = "ImageView";
            if (x == 1 && y == 1) {
                fixedAction = ActionCommand.ZOOM;
            }
        }

        // Only a single tap keeps the built-in defaults. Every other gesture starts from NONE and
        // gets an action only from a saved entry.
        if(gesture == TouchGesture.SINGLE_TAP) {
        } else {
            fixedAction  = ActionCommand.NONE;
        }

        // The key is built from the gesture prefix and the cell. For example, x=0, y=2 gives
        // "<prefix>.0_2".
        String key = String.format(Locale.getDefault(), "%s.%d_%d", keyPrefix, x, y);

        String fixedName = fixedAction.name();

        String saved = getNavigator().getString(section, key, fixedName);

        return ActionCommand.fromName(saved);
    }


    /**
     * A readable but empty list falls back to ["txt"]. A failure returns an empty list instead.
     */
    public List getTextExtensions(Context context) {
        try {
            List items = FileUtils.readLinesTrimmed(context, getEasyviewPath(context,".file_ext_text"), TextEncoding.ttUTF8, true);
            if (items == null) items = new ArrayList<>();
            if (items.isEmpty()) items.add("txt");
            return items;
        } catch (Exception ignore) {
            return new ArrayList<>();
        }
    }


    public boolean openFileWithOptions(Context context, String name, boolean saveHistory, boolean openFolder, boolean useLocation) {
        if(context == null) return false;
        try {
            if(name == null || name.isEmpty()) return false;
            FileRecord record = FileRecord.parse(name);
            return openBook(context, record, saveHistory, openFolder, useLocation);
        } catch (Exception ignore) {
        }
        return false;
    }


    public void setBookmarkShow(boolean b){
        getNavigator().setBoolean("App", "App.Bookmark.Show", b);
    }


    public void setOpenFolder(boolean b){
        getNavigator().setBoolean("App", "File.Open.Folder", b);
    }


    public void setFileConvertCur(boolean b){
        getNavigator().setBoolean("ImageView", "FileConvert.Page.Cur", b);
    }


    public void setWebToonScroll(boolean b) {
        getNavigator().setBoolean("ImageView", "Page.WebToon.Scroll", b);
    }


    /**
     * SyncManager.settings is shared through a static field. An unchanged interval is not written.
     */
    public void setSyncAutoSave(TimerInterval type){
        SyncManager.SyncSettings st = SyncManager.settings;
        if(st.autoSave == type) return;
        st.autoSave = type;
        getNavigator().setString("App", "Sync.AutoSave", st.autoSave.name());
    }


    public void setUserFontName(String name) {
        getTextSettings().fontName = name;
        getNavigator().setString("TextView", "Font.User", TextUtils2.encodeEz(getTextSettings().fontName));
    }


    public void setTtsScrollType(app.viewer.option.VerticalAlign type) {
        if(getTextSettings().ttsScrollType == type) return;
        getTextSettings().ttsScrollType = type;
        getNavigator().setString("TextView", "TTS.Scroll.Type", getTextSettings().ttsScrollType.name());
    }


    public void setLightColorBack(String color) {
        getNavigator().setString("App", "App.Theme.TextView.Light.Color.Back", color.trim());
    }


    public void setBtKeep(boolean b) {
        getOptions().allowRotate = b;
        getNavigator().setBoolean("App", "BT.connection.keep", getOptions().allowRotate);
    }


    public void setGrayMode(PageType type, boolean b) {
        setViewEffect(type, "Gray", b);
        getStyleFor(type).gray = b;
    }


    public boolean exportBookItems(Context context) {
        try {
            return exportEntries(context, bookItems);
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Only paths accepted by StorageHelper.isRelativeAlias are processed. CacheSizer.skipPath is
     * set for the duration of the call, and the finally block resets it to "" on every exit,
     * including early returns. Exceptions are not caught here and propagate after that reset.
     */
    public void deleteCacheFiles(AppCompatActivity appCompatActivity, String setItem, String cacheDir) {
        try {
            if (StorageHelper.isRelativeAlias(appCompatActivity, setItem) == false) return;

            CacheSizer.skipPath = cacheDir;
            FileRecord saveItem = FileRecord.parse(setItem);
            if (saveItem == null) return;
            String fileName = StorageHelper.resolvePath(appCompatActivity, setItem);
            long size = getCacheSize(appCompatActivity, fileName, true);

            String sizeStr = AppUtils.formatFileSize(size) + " of cache files deleted.";
            MessageDispatcher.showText(ContextUtils.getAppContextViaActivity(appCompatActivity), LogFilter.SYSTEM, sizeStr);

        } finally {
            CacheSizer.skipPath = "";
        }
    }


    /**
     * 	App setting
     */
    public HomeListType getHomeListType() {
        return HomeListType.parse(getNavigator().getString("App", "App.Favorites.Cate.Open.Type", HomeListType.FAVOR_LIST.name()));
    }


    public ListLayoutType getListLayoutType() {
        return getListType("");
    }


    public boolean isBrightSwipe() {
        getOptions().brightSwipe = getNavigator().getBoolean("App", "Gesture.Bright.Swipe", getOptions().brightSwipe);
        return getOptions().brightSwipe;
    }


    public boolean isImageMoireOn() {
        return isImageMoire(PageType.IMAGE);
    }


    public boolean isTouchSoundMuted() {
        getOptions().touchSoundMute = getNavigator().getBoolean("App", "Touch.Sound.Mute", getOptions().touchSoundMute);
        return getOptions().touchSoundMute;
    }


    public boolean isSyncReadPos() {
        SyncManager.SyncSettings st = SyncManager.settings;
        st.paused = getNavigator().getBoolean("App","Sync.Option.ReadPos", st.paused);
        return st.paused;
    }


    public boolean isZoomHorz() {
        getTextSettings().zoomHorz = getNavigator().getBoolean("TextView", "Zoom.Horz", getTextSettings().zoomHorz);
        return getTextSettings().zoomHorz;
    }


    public app.viewer.option.VerticalAlign getTtsScrollType() {
        getTextSettings().ttsScrollType = app.viewer.option.VerticalAlign.parse(getNavigator().getString("TextView", "TTS.Scroll.Type", getTextSettings().ttsScrollType.name()));
        return getTextSettings().ttsScrollType;
    }


    public String getLightColorText() {
        String value = getNavigator().getString("App", "App.Theme.TextView.Light.Color.Text", "").trim();
        return value;
    }


    public boolean isTitleMargin(){
        getOptions().ttsAutoPlay = getNavigator().getBoolean("App", "View.Title.Margin", getOptions().ttsAutoPlay);
        return getOptions().ttsAutoPlay;
    }


    public ActionCommand getTapActionFor(PageType type, TapZone zone) {
        if (zone == TapZone.NONE) {
            return ActionCommand.NONE;
        }
        String section = getViewName(type);
        String key = getViewKey(zone);

        String value = getNavigator().getString(section, key, ActionCommand.NONE.name());
        ActionCommand action = ActionCommand.fromName(value);
        return action;
    }


    /**
     * This returns -1 for a null or empty name, when no profile matches, or on any failure such as
     * a null list or a non-profile element. Matching is exact and case-sensitive.
     */
    public int indexOfProfileId(List list, String searchName) {
        try {

            if (searchName == null || searchName.isEmpty()) return -1;
            for (int i = 0; i < list.size(); i++) {
                ConnectionProfile e = (ConnectionProfile) list.get(i);
                if (e.getProfileId().equals(searchName)) return i;
            }
        } catch (Exception ignore) {
        }
        return -1;
    }


    public DictionaryData getRubyExcludeDict(Context context) {
        return loadEasyviewDefault(context, ".ruby_dic_exclude");
    }


    public boolean restoreFile(Context context, String easyviewBookName) {
        return getEntryStore().restoreLastFile(context, easyviewBookName);
    }


    public void setBookmarkSort(SortOrder type){
        getNavigator().setString("App", "App.Bookmark.Sort", type.name());
    }


    public void setNoSavePos(boolean b){
        getNavigator().setBoolean("App", "File.Pos.NoSave", b);
    }


    public void setFileConvertSaveHd(boolean enabled) {
        getNavigator().putBoolean("ImageView", "FileConvert.SaveHD", enabled);
    }


    public void setZoomDoubleTap(boolean enabled) {
        getNavigator().putBoolean("ImageView", "Zoom.DoubleTap", enabled);
    }


    public void setSyncAutoSaveMode(ExitAction action) {
        SyncManager.SyncSettings syncSettings = SyncManager.settings;
        syncSettings.autoSaveAfter = action;
        getNavigator().putString("App", "Sync.AutoSave.After", syncSettings.autoSaveAfter.name());
    }


    public void setTextZoomHorz(boolean enabled) {
        getTextSettings().zoomHorz = enabled;
        getNavigator().putBoolean("TextView", "Zoom.Horz", getTextSettings().zoomHorz);
    }


    public void setTtsSpecIgnore(HanjaMode mode) {
        getTextSettings().ttsSpecIgnore = mode;
        getNavigator().putString("TextView", "TTS.spec.ignore", getTextSettings().ttsSpecIgnore.name());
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
        setViewEffect(type, "Invert", enabled);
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
        StorageHelper.getInternalVolumes().clear();
    }


    /**
     * Loads the option file on every call, and the result is not kept.
     */
    public boolean hasSearchOption(Context context, String name) {
        AttributeMap attributes = new AttributeMap();
        attributes.load(context, MyApp.instance.getOptionFileName());
        return attributes.getBoolean(optionKey(name), false);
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
            return getListLayoutType();
        }
    }


    public boolean isGestureListEnabled() {
        getOptions().listGesture = getNavigator().getBoolean("App", "Gesture.List", getOptions().listGesture);
        return getOptions().listGesture;
    }


    public int getImageScreenOrientation() {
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
        getTextSettings().zoomVert = getNavigator().getBoolean("TextView", "Zoom.Vert", getTextSettings().zoomVert);
        return getTextSettings().zoomVert;
    }


    public HanjaMode getTtsSpecIgnore() {
        getTextSettings().ttsSpecIgnore = HanjaMode.parse(getNavigator().getString("TextView", "TTS.spec.ignore", getTextSettings().ttsSpecIgnore.name()));
        return getTextSettings().ttsSpecIgnore;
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
                clearTtsTemp(context);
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
                clearTtsTemp(context);
                return false;
            }
            FileRecord record = FileRecord.parse(textView.getFileName());
            if (record == null) {
                clearTtsTemp(context);
                return false;
            }
            // The path is taken before the view's file name may change below. It is lowercased so
            // the case-insensitive compare in loadTtsPosition matches.
            String path = record.getPathString().toLowerCase();
            if (position >= 0) {
                // Failures in this block are ignored, so the position is still written.
                try {
                    if (position > textView.getPageStartPos(-1) && openText(textView, position)) {
                        saveEntryFlag(context, record.toString(), true);
                        textView.setFileName(record.toString());
                        textView.setFileNameOld(textView.getFileName());
                    }
                } catch (Exception exception) {
                }
            }
            // apply() writes to disk asynchronously but updates
            // the in-memory values at once, so an immediate read sees them.
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.temp.tts", Context.MODE_PRIVATE);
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
        getImageSettings().keepZoom = keep;
        getNavigator().putBoolean("ImageView", "Zoom.Keep", getImageSettings().keepZoom);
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
        syncSettings.lastSyncTime = date;
        getNavigator().putLong("App", "Sync.Date", syncSettings.lastSyncTime);
    }


    public void setZoomVert(boolean enabled) {
        getTextSettings().zoomVert = enabled;
        getNavigator().putBoolean("TextView", "Zoom.Vert", getTextSettings().zoomVert);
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
        if (getTextSettings().ttsSpeed == speed) {
            return;
        }
        getTextSettings().ttsSpeed = speed;
        getNavigator().putInt("TextView", "TTS.Speed", getTextSettings().ttsSpeed);
    }


    public void setFileIconBw(boolean enabled) {
        getNavigator().putBoolean("App", "File.Icon.BW", enabled);
    }


    public void setResumeButtonDisable(boolean disabled) {
        getOptions().allowSearch = disabled;
        getNavigator().putBoolean("App", "BT.button.resume.disable", getOptions().allowSearch);
    }


    public void setSepia(PageType type, boolean enabled) {
        setViewEffect(type, "Sepia", enabled);
        getStyleFor(type).sepia = enabled;
    }


    public boolean isTtsAvailable(Context context) {
        return TtsManager.isAvailable();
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
                clearTtsTemp(context);
                return -1;
            }
            String recordPath = record.getPathString().toLowerCase();
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (sharedPreferences == null) {
                return -1;
            }
            // Running the stored string through the same record means both sides of the comparison
            // come from getPathString().
            record.reload(sharedPreferences.getString("file", ""));
            String savedPath = record.getPathString().toLowerCase();
            if (savedPath == null || savedPath.isEmpty() || !savedPath.equalsIgnoreCase(recordPath) || FileRecord.parse(savedPath) == null) {
                clearTtsTemp(context);
                return -1;
            }
            if (maxAgeMs > 0L) {
                // A missing date reads as 0, so with any positive maxAgeMs the entry counts as
                // expired. For example, a maxAgeMs of 60000 and a save made 90000 ms ago also give
                // -1.
                long savedDate = sharedPreferences.getLong("date", 0L);
                if (System.currentTimeMillis() - savedDate > maxAgeMs) {
                    clearTtsTemp(context);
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
        int index = findHandlerIndex(type);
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
        syncSettings.saveMode = SaveMode.fromString(getNavigator().getString("App", "Sync.Type", syncSettings.saveMode.name()));
        return syncSettings.saveMode;
    }


    public Visibility getEpubImageShow() {
        getTextSettings().epubImageVisibility = Visibility.parse(getNavigator().getString("TextView", "View.Epub.Image.Show", getTextSettings().epubImageVisibility.name()));
        return getTextSettings().epubImageVisibility;
    }


    public int getTtsSpeed() {
        getTextSettings().ttsSpeed = getNavigator().getInt("TextView", "TTS.Speed", getTextSettings().ttsSpeed);
        return getTextSettings().ttsSpeed;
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
                clearTtsOldPos(context);
                return false;
            }
            FileRecord record = FileRecord.parse(path);
            if (record == null) {
                clearTtsOldPos(context);
                return false;
            }
            String recordPath = record.getPathString().toLowerCase();
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.temp.tts.old_pos", Context.MODE_PRIVATE);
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
        getOptions().cacheTime = retention;
        getNavigator().putString("App", "App.Cache.Time", getOptions().cacheTime.name());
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
        getTextSettings().epubImageVisibility = visibility;
        getNavigator().putString("TextView", "View.Epub.Image.Show", getTextSettings().epubImageVisibility.name());
    }


    public void setTtsStopTel(boolean enabled) {
        getTextSettings().ttsStopOnCall = enabled;
        getNavigator().putBoolean("TextView", "TTS.stop.tel", getTextSettings().ttsStopOnCall);
    }


    public void setCacheThumbTime(HistoryRetention retention) {
        getOptions().cacheKeep = retention;
        getNavigator().putString("App", "App.Cache.Thumb.Time", getOptions().cacheKeep.name());
    }


    public void setRemoteControlType(AuthMode mode) {
        getNavigator().putString("App", "BT.RemoteControl.Type", mode.name());
    }


    public void setSharp(PageType type, boolean value) {
        setViewEffect(PageType.TEXT, "Sharp", value);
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
        return getListType(".Favorites");
    }


    public TtsMode getGestureTts() {
        return TtsMode.fromName(getNavigator().getString("App", "Gesture.TTS", TtsMode.NONE.name()));
    }


    /** The image viewer's page layout (single, two-page, webtoon ...): the stored split type. */
    public ViewLayout getViewLayout() {
        getImageSettings().textAlign = ViewLayout.parse(getNavigator().getString("ImageView", "Split.Type", getImageSettings().textAlign.name()));
        return getImageSettings().textAlign;
    }



    public List getItemList() {
        return dictionaries;
    }

    /** The connection profiles importFavorites reads from the saved config. */
    public List getProfiles() {
        return bookItems;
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
        getTextSettings().ttsStopOnCall = getNavigator().getBoolean("TextView", "TTS.stop.tel", getTextSettings().ttsStopOnCall);
        return getTextSettings().ttsStopOnCall;
    }


    public HistoryRetention getCacheThumbTime() {
        getOptions().cacheKeep = HistoryRetention.parse(getNavigator().getString("App", "App.Cache.Thumb.Time", getOptions().cacheKeep.name()));
        return getOptions().cacheKeep;
    }


    public boolean isTitleTime24() {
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
        saveEasyviewDictionaryForBook(context, ".text_replace", bookFile, data);
    }


    public void setHomeListType(HomeListType type) {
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
        syncSettings.server = host;
        getNavigator().putString("App", "Sync.Host", syncSettings.server);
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


    public void setGrayLow(PageType type, boolean gray) {
        setTextArtEffect(type, "Gray", "Low", gray);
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
        int index = findHandlerIndex(type);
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
        syncSettings.wifiOnly = getNavigator().getBoolean("App", "Sync.Wifi", syncSettings.wifiOnly);
        return syncSettings.wifiOnly;
    }


    /**
     * Values outside 0..8 are clamped on read, so a stored 12 reads as 8. The store keeps 12 until
     * setIndentSize writes again.
     */
    public int getIndentSize() {
        getTextSettings().indentSize = getNavigator().getInt("TextView", "Indent.size", getTextSettings().indentSize);
        if (getTextSettings().indentSize < 0) {
            getTextSettings().indentSize = 0;
        }
        if (getTextSettings().indentSize > 8) {
            getTextSettings().indentSize = 8;
        }
        return getTextSettings().indentSize;
    }


    public String getTtsTextColor() {
        return getNavigator().getString("TextView", "TTS.color.text", "#F9A825");
    }


    public boolean isFileIconDark() {
        getOptions().keepScreenOn = getNavigator().getBoolean("App", "File.Icon.Dark", getOptions().keepScreenOn);
        return getOptions().keepScreenOn;
    }


    public boolean isTitleTimeUsed() {
        getOptions().titleTimeShown = getNavigator().getBoolean("App", "View.Title.TimeUsed", getOptions().titleTimeShown);
        return getOptions().titleTimeShown;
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
            currentFile = new FileCache();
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
    public void setImageMarginWidth(int margin) {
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
        syncSettings.silent = hide;
        getNavigator().putBoolean("App", "Sync.Msg.Hide", syncSettings.silent);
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
        getTextSettings().indentSize = value;
        getNavigator().putInt("TextView", "Indent.size", getTextSettings().indentSize);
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
        getOptions().bluetoothEnabled = use;
        getNavigator().putBoolean("App", "BT.use", getOptions().bluetoothEnabled);
    }


    public void setColorLow(PageType type, boolean value) {
        setTextArtEffect(type, "Color", "Low", value);
        getStyleFor(type).color = value;
    }


    /** Whether the screens use a dark colour scheme (set when a theme is applied). */
    public boolean isDarkTheme() {
        return ThemeUtils.isDarkTheme;
    }

    public boolean isDarkTheme(Context context) {
        return isDarkTheme();
    }

    /** The device's language code ("ko", "en" ...). */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The text viewer's page-turn animation. */
    public PageTurnEffect getPageTurnEffect() {
        return getPageAnimation();
    }

    /** The text viewer's automatic margin cropping, kept consistent with its on/off flag. */
    public AutoCrop getAutoCrop() {
        return getAutoCropType();
    }

    /** The stored full-screen (notch) mode; with an activity, as that window can show it. */
    public NotchMode getNotchMode() {
        return getFullScreen();
    }

    public NotchMode getNotchMode(Activity activity) {
        return getDisplayCutout(activity);
    }

    public RefreshMode getRefreshMode() {
        return getAppMode();
    }

    public InfoDisplayMode getInfoDisplayMode() {
        return getIconType();
    }

    public ResetMode getResetMode() {
        return getFinishAction();
    }

    public InputGesture getInputGesture() {
        return getRunType();
    }

    public ActionCommand getTapAction(PageType type, TapZone zone) {
        return getTapActionFor(type, zone);
    }

    /** The favourites, the reading history and the bookmarks under the names their callers use. */
    public DictionaryStore getFavorites() {
        return getDictionaryStore();
    }

    public RecentFiles getHistory() {
        return getHistoryList();
    }

    public BookmarkStore2 getBookmarks() {
        return getBookmarkStore();
    }

    /** getColorBackMode and isMarginWidthSame under the names the viewers also call. */
    public ColorOption getBackColorMode() {
        return getColorBackMode();
    }

    public boolean isMarginRightSame() {
        return isMarginWidthSame();
    }

    /** A view type's dark (inverted) effect; with a screen, whether the colour scheme is dark. */
    public boolean isDarkMode(PageType pageType) {
        return isDark(pageType);
    }

    public boolean isDarkMode(Context context) {
        return isDarkTheme();
    }

    /** Whether the path is among the favourites. */
    public boolean isFavorite(Context context, String path) {
        return getDictionaryStore().indexOfPath(context, path) >= 0;
    }

    /** Removes the path from the reading history; with save set, the history is stored at once. */
    public boolean removeHistory(Context context, String path, boolean save) {
        boolean removed = getHistoryList().removeFile(context, path) >= 0;
        if (removed && save) {
            getHistoryList().saveList(context, getHistoryList().getItems());
        }
        return removed;
    }

    public boolean removeBookmark(Context context, String path, boolean pageSensitive) {
        return getBookmarkStore().removeEntry(context, path, pageSensitive);
    }


    private final OpenLoader openLoader = new OpenLoader();

    /** The hold on the file the viewer opens. */
    public OpenLoader getLoader() {
        return openLoader;
    }

    /** The font chosen for EPUB books; "" keeps the book's own. */
    public String getEpubFont() {
        return getNavigator().getString("TextView", "Epub.Font", "");
    }

    /** The stored forced line type, read as the spacing mode the text view takes. */
    public app.viewer.option.SpacingMode getArrangeForceTypeValue() {
        return app.viewer.option.SpacingMode.fromName(getNavigator().getString("TextView", "Change.Arrange.Force.Type", getArrangeForceType().name()));
    }

    /** The encoding a file decodes with, kept per file name. */
    public void saveFileEncoding(Context context, String fileName, TextEncoding encoding) {
        if (fileName == null || fileName.isEmpty() || encoding == null) return;
        getNavigator().setString("File.Encoding", fileName, encoding.name());
    }

    /** On the clock tick the screen-off idle check runs again for the viewer. */
    public void checkIdleTimeout(Activity activity) {
        if (activity == null) return;
        checkKeepScreen(activity, activity.getWindow().getDecorView(), null, false);
    }

    /** A full-screen ad is due only while such ads are allowed. */
    public boolean canShowAd() {
        return !MyApp.settings.isFullScreenAdOff();
    }

    /** Shows the full-screen (reward) ad; the ad service may not fill it. */
    public void showAd(Activity activity) {
        if (activity instanceof AppCompatActivity) BannerAdManager.showRewardedAd((AppCompatActivity) activity, null);
    }

    /** The read-aloud text rules the viewer speaks with, in the device's language. */
    public tts.text.TextSpeechBuilder getTtsSetting() {
        return tts.text.TextSpeechBuilder.builder().setLocale(java.util.Locale.getDefault());
    }

    /** The activity whose events the app follows now, with its listener (null: none). */
    public android.app.Activity listenedActivity;
    public Object activityListener;

    public void setActivityListener(android.app.Activity activity, Object listener) {
        listenedActivity = activity;
        activityListener = listener;
    }

    /** A source key with the view layout it opens in (the image viewer's layout setting). */
    public reader.SourceInfo getSourceInfo(android.app.Activity activity, String sourceKey) {
        return new reader.SourceInfo(sourceKey, getViewLayout());
    }

    /** When the sleep timer ends (ms since the epoch, 0: off), kept with the app options. */
    private long sleepTimerEnd = 0L;

    public void setSleepTimerEnd(android.app.Activity activity, long endTime) {
        sleepTimerEnd = endTime;
        getNavigator().putString("App", "SleepTimer.End", String.valueOf(endTime));
    }

    /** Shows the minutes left before the sleep timer ends in the title (nothing when it is off). */
    public void updateSleepTimer(android.app.Activity activity, long endTime) {
        sleepTimerEnd = endTime;
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) updateTitleBar((androidx.appcompat.app.AppCompatActivity) activity);
    }

    /** Shows the side panels again with the current settings. */
    public void refreshPanels(android.app.Activity activity) {
        if (activity != null) activity.findViewById(android.R.id.content).invalidate();
    }

    private final EasyView easyView = new EasyView();

    public EasyView getEasyView() {
        return easyView;
    }

    /** Paints the viewer's root with the background colour; redraws it when asked. */
    public void applyBackground(android.app.Activity activity, android.view.View root, boolean redraw) {
        if (root == null) return;
        try {
            root.setBackgroundColor(android.graphics.Color.parseColor(getBackColor()));
        } catch (Exception ignored) {
        }
        if (redraw) root.invalidate();
    }

    /** The chosen app language, else the device's. */
    public String getDefaultLanguage(Context context) {
        String code = MyApp.controller.getAppLanguageEntry(context).getValue();
        return code == null || code.isEmpty() ? getLanguage() : code;
    }

    public void setLanguage(String code) {
        if (code != null && !code.isEmpty()) java.util.Locale.setDefault(java.util.Locale.forLanguageTag(code));
    }

    /** Applies the screen options (keep-screen-on) to the viewer's window. */
    public void applyOptions(android.app.Activity activity) {
        applyKeepScreenOn(activity);
    }

    /** Makes the activity the one files open in before an open request runs. */
    public void prepareOpen(android.app.Activity activity) {
        registerActivity(activity);
        clearPending();
    }

    /** Posts the open of the previous or next file to the viewer's handler. */
    public void openPreviousFileAsync(android.app.Activity activity, android.os.Handler handler) {
        postFileStep(activity, handler, false);
    }

    public void openNextFileAsync(android.app.Activity activity, android.os.Handler handler) {
        postFileStep(activity, handler, true);
    }

    /** A file step asked for and not yet done (null: none). */
    public Boolean pendingFileStep;

    private void postFileStep(android.app.Activity activity, android.os.Handler handler, boolean next) {
        pendingFileStep = next;
        Runnable step = () -> {
            if (pendingFileStep == null) return;
            pendingFileStep = null;
            com.alvario.easyview.ezview.BaseEzView view = findViewer(activity.getWindow().getDecorView());
            if (view != null) view.navigateFile(next);
        };
        if (handler != null) handler.post(step); else step.run();
    }

    /** The first viewer in the view tree, or null. */
    private static com.alvario.easyview.ezview.BaseEzView findViewer(android.view.View v) {
        if (v instanceof com.alvario.easyview.ezview.BaseEzView) return (com.alvario.easyview.ezview.BaseEzView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                com.alvario.easyview.ezview.BaseEzView found = findViewer(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public void clearPending() {
        pendingFileStep = null;
    }

    /** Marks the book read (or unread) in the reading history; its index there, -1 when it is not listed. */
    public int setReadDone(Context context, String path, boolean done) {
        FileRecord record = FileRecord.parse(path);
        if (record == null) return -1;
        int index = getHistoryList().indexOfEntry(context, StorageHelper.trimPath(context, record.getFirstSegment()));
        if (index >= 0) {
            FileRecord item = (FileRecord) getHistoryList().getItems().get(index);
            item.setReadDone(done);
            getHistoryList().updateFile(context, item);
            getHistoryList().flush();
        }
        return index;
    }

    /** The sync service while syncing is in use, else null. */
    public SyncManager getSyncService() {
        return isSyncUse() ? SyncManager.getInstance() : null;
    }

    public void clearBookmarks(Context context, boolean pageSensitive) {
        getBookmarks().clearAll(context, pageSensitive);
    }

    /** Removes the bookmarks of the selected path; true when one was removed. */
    public boolean clearBookmarkSelection(Context context, String path, boolean pageSensitive) {
        return removeBookmark(context, path, pageSensitive);
    }

    public boolean removeBookmarksOf(Context context, String path, boolean pageSensitive) {
        return removeBookmark(context, path, pageSensitive);
    }

    public boolean removeMarks(Context context, String path) {
        return removeBookmark(context, path, false);
    }

    public boolean removeRecent(Context context, String path) {
        return removeHistory(context, path, true);
    }

    /** Asks for the number of history entries kept; the new value is saved and then onChanged runs. */
    public void showHistoryMaxOption(Activity activity, View anchor, Runnable onChanged) {
        final android.widget.EditText input = new android.widget.EditText(activity);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(getHistorySize()));
        ThemeUtils.showDialog(activity, ThemeUtils.createDialogBuilder(activity)
                .setTitle(com.alvario.easyview.R.string.title_history)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        setHistorySize(Integer.parseInt(input.getText().toString().trim()));
                        if (onChanged != null) onChanged.run();
                    } catch (NumberFormatException ignored) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    /** Drops the cached thumbnails and sort state kept for path. */
    public void clearCache(Context context, String path, String key) {
        ThumbCache.clearThumbs(context, path);
    }

    public boolean addShortcut(Context context, String path) {
        return createShortcut(context, path);
    }

    /** Every list tab shows its items again; with reload the history and file tabs read them anew. */
    public void refreshFileViews(Context context, String path, String focus, boolean reload) {
        if (reload) TabRefreshHelper.requestHistoryAndFileReload();
        TabRefreshHelper.refreshLists();
    }

    /** Stops what the remote session was doing and forgets its listing. */
    public void closeConnection(Context context) {
        FileBrowser.getCache().cancelTasks();
        FileBrowser.getCache().clearCache();
    }

    /** The saved remote connections (see getConnectionProfiles). */
    public List<ConnectionProfile> getOpenedFiles() {
        return getConnectionProfiles();
    }

    /** The internal storage's root folder. */
    public String getStorageRoot(Activity activity) {
        return StorageHelper.getInternalRootPath(activity);
    }

    /** The storage root used when none is known yet. */
    public String getDefaultStorage() {
        return StorageHelper.getInternalRootOrDefault();
    }

    /** Turns a path the user gave into the form the file lists use. */
    public interface PathResolver {
        String normalizePath(Context context, String path);
    }

    public PathResolver getPathResolver() {
        return StorageHelper::normalizePath;
    }

    /** A list of records to walk (the favourites: the folders and files kept at hand). */
    public interface RecordSource {
        List<FileRecord> getItems();
    }

    @SuppressWarnings("unchecked")
    public RecordSource getRecords() {
        return () -> (List<FileRecord>) getFavorites().getItems();
    }

    /** The root of the storage volume path lies on. */
    public String resolveAlias(Activity activity, String path) {
        return StorageHelper.getVolumeRootOf(activity, path);
    }

    /** Whether a kept folder-tree grant with write access covers path. */
    public boolean hasAccess(Activity activity, String path, String uri) {
        String target = AppUtils.withTrailingSlash(path);
        for (android.content.UriPermission grant : activity.getContentResolver().getPersistedUriPermissions()) {
            if (!grant.isWritePermission()) continue;
            String granted = StorageHelper.getPathFromUri(activity, grant.getUri());
            if (granted != null && !granted.isEmpty() && target.startsWith(AppUtils.withTrailingSlash(granted))) return true;
        }
        return false;
    }

    /**
     * Saves the settings and copies their file into the backup folder: with overwrite over the one
     * copy (easyview.ezvcfg), else as a new dated copy, which also becomes lastBackupPath. The copy's
     * path is lastExportPath. False when there is nothing to copy or the copy fails.
     */
    public boolean exportSettings(Activity activity, boolean overwrite, boolean notify) {
        try {
            saveConfig(activity);
            java.io.File source = new java.io.File(getConfigPath());
            if (!source.isFile()) return false;
            String name = overwrite ? getBackupSuffix()
                    : new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.ROOT).format(new java.util.Date()) + "." + getBackupSuffix();
            java.io.File target = new java.io.File(getBackupDir(activity), name);
            java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            MyApp.app.lastExportPath = target.getPath();
            MyApp.app.lastBackupPath = overwrite ? "" : target.getPath();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The roots of the volumes a storage choice may mean: for a path on a removable volume every
     * mounted removable volume (SD cards and USB drives), else just the path.
     */
    public List<String> listVolumeAliases(Activity activity, String path) {
        List<String> roots = new ArrayList<>();
        if (!StorageHelper.isInternalRoot(activity, path)) {
            android.os.storage.StorageManager manager = activity.getSystemService(android.os.storage.StorageManager.class);
            if (manager != null) {
                for (android.os.storage.StorageVolume volume : manager.getStorageVolumes()) {
                    if (!volume.isRemovable() || volume.getUuid() == null
                            || !android.os.Environment.MEDIA_MOUNTED.equals(volume.getState())) continue;
                    roots.add("/storage/" + volume.getUuid());
                }
            }
        }
        if (roots.isEmpty()) roots.add(path);
        return roots;
    }

    /** Sizes the bottom bar of a tall screen to the navigation bar below it (see updateBottomBarHeight). */
    public int adjustTallLayout(Activity activity, View barView, boolean fullscreen) {
        return updateBottomBarHeight(activity, null, barView, fullscreen, false);
    }

    /** The settings backups (.ezvcfg files) in the backup folder, newest first. */
    public List<java.io.File> listBackupFiles(Activity activity) {
        List<java.io.File> files = new ArrayList<>();
        java.io.File[] found = new java.io.File(getBackupDir(activity)).listFiles();
        if (found == null) return files;
        for (java.io.File f : found) {
            if (f.isFile() && f.getName().endsWith(".ezvcfg")) files.add(f);
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }

    /** The colours the viewers draw their own bars and marks with (the current colour scheme). */
    public app.config.StyleHolder getStyleSettings() {
        return ThemeUtils.themeColors;
    }

    /** The stored record of the file lends the opened one what the record string leaves out (its file key and title). */
    public void applyFileSettings(Context context, FileRecord record) {
        if (record == null) return;
        FileRecord stored = getReadRecord(context, record);
        if (stored == null) return;
        record.setEzfsKey(stored.getEzfsKeyOrEmpty());
        if (record.getTitle().isEmpty()) record.setTitle(stored.getTitle());
    }

    /**
     * The file before (prev) or after the one named by initialPath in its folder, in name order:
     * only pictures with imageFilter, every file with showAll, else the files the list filter lets
     * through. The listener gets its record string, "" when there is none.
     */
    public void showFileSelector(AppCompatActivity activity, boolean prev, String initialPath, boolean imageFilter, boolean showAll, FileBrowser.ListingListener listener) {
        String found = "";
        try {
            FileRecord current = FileRecord.parse(initialPath);
            java.io.File file = new java.io.File(StorageHelper.resolvePath(activity, current == null ? initialPath : current.getFirstSegment()));
            java.io.File[] files = file.getParentFile() == null ? null : file.getParentFile().listFiles();
            String filter = showAll || imageFilter ? "" : buildFilterString(activity);
            List<String> names = new ArrayList<>();
            if (files != null) {
                for (java.io.File f : files) {
                    if (!f.isFile()) continue;
                    if (imageFilter && FileType.fromName(f.getName()) != FileType.IMAGE) continue;
                    if (!filter.isEmpty() && !AppUtils.matchesExtension(f.getName(), filter)) continue;
                    names.add(f.getName());
                }
            }
            java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            int i = names.indexOf(file.getName());
            int j = i < 0 ? -1 : (prev ? i - 1 : i + 1);
            if (j >= 0 && j < names.size()) {
                FileRecord record = FileRecord.fromFile(new java.io.File(file.getParentFile(), names.get(j)));
                if (record != null) found = record.toString();
            }
        } catch (Exception ignored) {
        }
        if (listener != null) listener.onSelected(found);
    }

    /** How a file in a remote folder is opened. */
    public app.reader.settings.FileOpenMode getOpenMode() {
        return getFileOpenMode();
    }

    public void loadSettings() {
        loadViewSettings();
    }

    /** Whether the pictures a text names are shown in name order. */
    public boolean getGalleryOption() {
        return getNavigator().getBoolean("TextView", "Gallery.Sort", true);
    }

    /** Starts the viewer the request names. */
    public void openViewer(Activity activity, Intent request) {
        if (activity != null && request != null) activity.startActivity(request);
    }

    /** An auto scroll starts: its step count begins again. */
    public void prepareAutoScroll() {
        autoScrollTicks = 0;
    }

    public void applyAutoScroll() {
        advanceAutoScroll();
    }

    /** How the text viewer shows its file. */
    public app.viewer.option.ViewMode getTextViewMode() {
        try {
            return app.viewer.option.ViewMode.valueOf(getNavigator().getString("TextView", "View.Mode", app.viewer.option.ViewMode.TEXT.name()));
        } catch (Exception e) {
            return app.viewer.option.ViewMode.TEXT;
        }
    }

    /** The viewer lets go of the file: it is no longer the open one. */
    public void releaseFile(Context context, String path) {
        if (path != null && path.equals(currentFilePath)) currentFilePath = "";
    }

    /** The text view hands over to the image viewer: its auto scroll count ends. */
    public void prepareViewerSwitch() {
        autoScrollTicks = 0;
    }

    /** The page info the viewer showed is dropped. */
    public void clearViewState() {
        pageInfoText = "";
    }

    /** The app-wide flag the text view asks for (off by default). */
    public boolean isAppFlag() {
        return getNavigator().getBoolean("App", "App.Flag", false);
    }

    /** Shows the picture (an entry of it when given) in the image viewer. */
    public void openImage(Activity activity, String path, String entry) {
        if (activity == null || path == null || path.isEmpty()) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "com.alvario.easyview.actViewImage");
        intent.putExtra(com.alvario.easyview.actMain.EXTRA_OPEN_PATH, entry == null || entry.isEmpty() ? path : path + "\t" + entry);
        activity.startActivity(intent);
    }

    /** Opens the text (an entry of it when given) in the viewer of handler, else in a new text viewer. */
    public void openText(Activity activity, Handler handler, String path, String entry) {
        if (activity == null || path == null || path.isEmpty()) return;
        if (handler != null) { AppUtils.sendFileMessageDelayed(handler, MessageCode.WM_FILE_OPEN_REQ.getCode(), 0, entry == null || entry.isEmpty() ? path : path + "\t" + entry); return; }
        Intent intent = new Intent(activity, com.alvario.easyview.actViewText.class);
        intent.putExtra(com.alvario.easyview.actMain.EXTRA_OPEN_PATH, entry == null || entry.isEmpty() ? path : path + "\t" + entry);
        activity.startActivity(intent);
    }

    /**
     * Checks the file on the queue and tells the callback, on the main thread, what it opens as:
     * the asked type, or for AUTO an image or a text by its name (another kind stays AUTO). A
     * missing or unreadable file gives onError.
     */
    public void openFile(final Activity activity, final String path, final app.reader.settings.ContentType type,
                         download.PausableTaskQueue queue, final types.OpenCallback callback) {
        Runnable task = () -> {
            String error = null;
            app.reader.settings.ContentType result = type;
            try {
                FileRecord record = FileRecord.parse(path);
                String file = record != null ? record.getFileName() : path;
                java.io.File f = new java.io.File(file == null ? "" : file);
                if (!f.isFile() || !f.canRead()) {
                    error = f.getPath();
                } else if (type == app.reader.settings.ContentType.AUTO) {
                    FileType kind = FileType.fromName(file);
                    if (kind == FileType.IMAGE) result = app.reader.settings.ContentType.IMAGE;
                    else if (FileType.isDocument(file)) result = app.reader.settings.ContentType.TEXT;
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            final String message = error;
            final app.reader.settings.ContentType opened = result;
            activity.runOnUiThread(() -> {
                if (callback == null) return;
                if (message != null) callback.onError(message);
                else callback.onOpen(opened);
            });
        };
        if (queue != null) queue.post(task);
        else new Thread(task).start();
    }

    /** The reader's window follows the full-screen and keep-screen-on settings. */
    public void applyLayout(Activity activity) {
        if (activity == null) return;
        applyKeepScreenOn(activity);
    }

    /** "12/340" for the position pair, " (3/10)" added for the index pair, suffix after them. */
    public String formatPageStatus(int currentPos, int totalPos, int currentIdx, int totalIdx, String suffix, boolean showPos, boolean showIdx) {
        StringBuilder sb = new StringBuilder();
        if (showPos) sb.append(currentPos).append('/').append(totalPos);
        if (showIdx && totalIdx > 1) {
            if (sb.length() > 0) sb.append(' ');
            sb.append('(').append(currentIdx + 1).append('/').append(totalIdx).append(')');
        }
        if (suffix != null) sb.append(suffix);
        return sb.toString();
    }

    /** The status line of the reader: the page pair, or the percentage read when percent is shown; the file index of a book. */
    public String formatStatusText(int page, int pageCount, int bufPos, int bufLen, int fileIndex) {
        String text;
        if (MyApp.app.isShowPercent() && bufLen > 0) {
            text = String.format(java.util.Locale.US, "%.1f%%", bufPos * 100.0f / bufLen);
        } else {
            text = (page + 1) + "/" + Math.max(pageCount, 1);
        }
        if (fileIndex > 0) text = "[" + fileIndex + "] " + text;
        return text;
    }

    /** The height the reader's status line has now is the one it is laid out for. */
    public void updateStatusBar(Activity activity) {
        if (activity == null) return;
        View status = activity.findViewById(com.alvario.easyview.R.id.statusView);
        if (status != null) setStatusBarHeight(status.getHeight());
    }

    /** Only the file given at start is shown (no lists, no next file). */
    private boolean singleFileMode = false;

    public boolean isSingleFileMode(Context context) {
        return singleFileMode;
    }

    public void setSingleFileMode(boolean single) {
        singleFileMode = single;
    }

    /** Picks a file with the file chooser, starting at fileName; the listener gets its path. */
    public void showFileList(AppCompatActivity activity, boolean second, String fileName, boolean foldersOnly, final FileBrowser.ListingListener listener) {
        new com.alvario.easyview.dialog.FileBrowserDialog3(activity, foldersOnly ? chooser.DialogHost.ffFolder : chooser.DialogHost.ffAll,
                fileName, true, new chooser.FileChooserListener() {
                    @Override
                    public boolean onFileSelected(android.content.DialogInterface dialog, String path) {
                        if (listener != null) listener.onSelected(path == null ? "" : path);
                        return true;
                    }
                }).show();
    }

    /** A wait dialog while the work runs (the speech engine changes); closed when it is done. */
    public void showLoadingDialog(final Activity activity, final Runnable work) {
        final android.app.ProgressDialog dialog = new android.app.ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.show();
        new Thread(() -> {
            try {
                work.run();
            } finally {
                activity.runOnUiThread(() -> {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                });
            }
        }).start();
    }

    /** A home screen shortcut that opens path in the reader. */
    public boolean createShortcut(Context context, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || path == null || path.isEmpty()) return false;
        android.content.pm.ShortcutManager sm = context.getSystemService(android.content.pm.ShortcutManager.class);
        if (sm == null || !sm.isRequestPinShortcutSupported()) return false;
        Intent intent = new Intent(context, com.alvario.easyview.actViewText.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(com.alvario.easyview.actMain.EXTRA_OPEN_PATH, path);
        String label = new java.io.File(path).getName();
        android.content.pm.ShortcutInfo info = app.settings2.ShortcutHelper.createBuilder(context, path)
                .setShortLabel(label.isEmpty() ? path : label)
                .setIntent(intent)
                .build();
        return sm.requestPinShortcut(info, null);
    }

    private int lastDensityDpi = 0;

    /** The screen density changed since the last look (the reader is then built again). */
    public boolean checkDensityChange(Activity activity) {
        int dpi = activity.getResources().getConfiguration().densityDpi;
        boolean changed = lastDensityDpi != 0 && lastDensityDpi != dpi;
        lastDensityDpi = dpi;
        return changed;
    }

    /** The reader's layout was made anew (force: even when the configuration is the same). */
    public void onLayoutChanged(Activity activity, boolean force) {
        if (activity == null) return;
        onLayoutChanged(force ? -1 : activity.getResources().getConfiguration().orientation);
    }

    /** The reader left the screen: the settings are written. */
    public void onHostStop(Context context) {
        saveSettings();
    }

    /** The read-aloud notification shows the reader's state again. */
    public void refreshPlayback() {
        Context ctx = MyApp.controller == null ? null : MyApp.controller.context;
        if (ctx == null) return;
        new com.alvario.easyview.service.ttsService().restart(ctx, com.alvario.easyview.actViewText.getTtsCallback());
    }

    /** The storage the read-aloud positions and dictionaries are kept in is ready. */
    public void prepareTtsFiles(Context context) {
        if (!StorageHelper.isReady()) StorageHelper.ensureInitialized(context);
    }


    /** The image viewer's page-turn animation (the key getImagePageAnimation reads). */
    public void setImagePageAnimation(PageTurnEffect type) {
        getImageSettings().overlayType = type;
        getNavigator().setString("ImageView", "Page.Ani", type.name());
    }

    /** Opens the touch-area settings of one view type and gesture; each choice is saved as it is made. */
    public void openGestureSettings(AppCompatActivity activity, boolean dialogMode, PageType pageType, TouchGesture gesture) {
        new com.alvario.easyview.dialog.GestureActionDialog(activity, dialogMode, pageType, gesture, null).show();
    }

    /** The image page settings' seven switches (swt1 ... swt7), each kept under its own key. */
    public boolean getFirstOption() { return getNavigator().getBoolean("ImageView", "Page.Option1", false); }
    public void setFirstOption(boolean on) { getNavigator().putBoolean("ImageView", "Page.Option1", on); }
    public boolean getSecondOption() { return getNavigator().getBoolean("ImageView", "Page.Option2", false); }
    public void setSecondOption(boolean on) { getNavigator().putBoolean("ImageView", "Page.Option2", on); }
    public boolean getThirdOption() { return getNavigator().getBoolean("ImageView", "Page.Option3", false); }
    public void setThirdOption(boolean on) { getNavigator().putBoolean("ImageView", "Page.Option3", on); }
    public boolean getFourthOption() { return getNavigator().getBoolean("ImageView", "Page.Option4", false); }
    public void setFourthOption(boolean on) { getNavigator().putBoolean("ImageView", "Page.Option4", on); }
    public boolean getFifthOption() { return getNavigator().getBoolean("ImageView", "Page.Option5", false); }
    public void setFifthOption(boolean on) { getNavigator().putBoolean("ImageView", "Page.Option5", on); }
    public boolean getSixthOption() { return getNavigator().getBoolean("ImageView", "Page.Option6", false); }
    public void setSixthOption(boolean on) { getNavigator().putBoolean("ImageView", "Page.Option6", on); }
    public boolean getSeventhOption() { return getNavigator().getBoolean("ImageView", "Page.Option7", false); }
    public void setSeventhOption(boolean on) { getNavigator().putBoolean("ImageView", "Page.Option7", on); }

    /** The text viewer's hanging indent (the reflowed lines' offset), in percent. */
    public int getTextOffset() {
        return getNavigator().getInt("TextView", "Indent.Hang", 0);
    }

    public void setTextOffset(int offset) {
        getNavigator().putInt("TextView", "Indent.Hang", offset);
    }

    /** Whether the embedded-font question is asked before a book's own fonts are applied. */
    public void setEpubFontConfirm(boolean ask) {
        getNavigator().putBoolean("TextView", "Epub.Font.Confirm", ask);
    }

    /** The image display page's switches that have no other store (each under its own key). */
    public boolean isSingleTapFunction() { return getNavigator().getBoolean("ImageView", "Touch.Single.Function", false); }
    public void setSingleTapFunction(boolean on) { getNavigator().putBoolean("ImageView", "Touch.Single.Function", on); }
    public boolean isThemeAutoExposure() { return getNavigator().getBoolean("ImageView", "Toolbar.Auto.Theme", false); }
    public void setThemeAutoExposure(boolean on) { getNavigator().putBoolean("ImageView", "Toolbar.Auto.Theme", on); }
    public boolean isDisplayAlignLength() { return getNavigator().getBoolean("ImageView", "AutoScroll.Align.Length", false); }
    public void setDisplayAlignLength(boolean on) { getNavigator().putBoolean("ImageView", "AutoScroll.Align.Length", on); }
    public boolean isAutoThemeColor() { return getColorBackMode() != ColorOption.USER; }

    /** Where the image sits on the screen and the corner it is anchored to. */
    public CornerPosition getAlign() { return CornerPosition.fromCode(getNavigator().getInt("ImageView", "View.Align", 0)); }
    public CornerPosition getAnchor() { return CornerPosition.fromCode(getNavigator().getInt("ImageView", "View.Anchor", 0)); }

    /** Stores the settings just changed, so the viewers read them when they redraw. */
    public void applyChanges() {
        saveSettings(com.alvario.easyview.MyApp.controller.context);
    }

    public void applyChanges(AppCompatActivity activity) {
        saveSettings(activity);
    }

    /** The text page settings' switches that have no other store (each under its own key). */
    public boolean isCompassEnabled() { return getNavigator().getBoolean("TextView", "Page.Switch1", false); }
    public void setCompassEnabled(boolean on) { getNavigator().putBoolean("TextView", "Page.Switch1", on); }
    public boolean isGpsEnabled() { return getNavigator().getBoolean("TextView", "Page.Switch2", false); }
    public void setGpsEnabled(boolean on) { getNavigator().putBoolean("TextView", "Page.Switch2", on); }
    public boolean isAltitudeEnabled() { return getNavigator().getBoolean("TextView", "Page.Switch3", false); }
    public void setAltitudeEnabled(boolean on) { getNavigator().putBoolean("TextView", "Page.Switch3", on); }
    public boolean isSpeedEnabled() { return getNavigator().getBoolean("TextView", "Page.Switch4", false); }
    public void setSpeedEnabled(boolean on) { getNavigator().putBoolean("TextView", "Page.Switch4", on); }
    public boolean isNightEnabled() { return getNavigator().getBoolean("TextView", "Page.Switch5", false); }
    public void setNightEnabled(boolean on) { getNavigator().putBoolean("TextView", "Page.Switch5", on); }
    public boolean isUnitsEnabled() { return getNavigator().getBoolean("TextView", "Page.Switch6", false); }
    public void setUnitsEnabled(boolean on) { getNavigator().putBoolean("TextView", "Page.Switch6", on); }
    public boolean isSoundEnabled() { return getNavigator().getBoolean("TextView", "Page.Switch7", false); }
    public void setSoundEnabled(boolean on) { getNavigator().putBoolean("TextView", "Page.Switch7", on); }

    /** The file list appearance dialog's values that have no other store. */
    public app.reader.settings.ImageFitMode getImageFitMode() { return app.reader.settings.ImageFitMode.fromIndex(getNavigator().getInt("App", "File.List.Image.Fit", 0)); }
    public void setImageFitMode(app.reader.settings.ImageFitMode mode) { getNavigator().putInt("App", "File.List.Image.Fit", mode.getIndex()); }
    public app.reader.settings.SortOrder getListSortOrder() { return app.reader.settings.SortOrder.fromCode(getNavigator().getInt("App", "File.List.Sort.Order", 0)); }
    public void setListSortOrder(app.reader.settings.SortOrder order) { getNavigator().putInt("App", "File.List.Sort.Order", order.getCode()); }
    public boolean isFirstFeatureEnabled() { return getNavigator().getBoolean("App", "File.List.Feature1", false); }
    public void setFirstFeatureEnabled(boolean on) { getNavigator().putBoolean("App", "File.List.Feature1", on); }
    public boolean isSecondFeatureEnabled() { return getNavigator().getBoolean("App", "File.List.Feature2", false); }
    public void setSecondFeatureEnabled(boolean on) { getNavigator().putBoolean("App", "File.List.Feature2", on); }
    public boolean isThirdFeatureEnabled() { return getNavigator().getBoolean("App", "File.List.Feature3", false); }
    public void setThirdFeatureEnabled(boolean on) { getNavigator().putBoolean("App", "File.List.Feature3", on); }
    public boolean isFourthFeatureEnabled() { return getNavigator().getBoolean("App", "File.List.Feature4", false); }
    public void setFourthFeatureEnabled(boolean on) { getNavigator().putBoolean("App", "File.List.Feature4", on); }
    public boolean isFifthFeatureEnabled() { return getNavigator().getBoolean("App", "File.List.Feature5", false); }
    public void setFifthFeatureEnabled(boolean on) { getNavigator().putBoolean("App", "File.List.Feature5", on); }
    public boolean isFirstSwitchOn() { return getNavigator().getBoolean("App", "File.List.Switch1", false); }
    public void setFirstSwitchOn(boolean on) { getNavigator().putBoolean("App", "File.List.Switch1", on); }
    public boolean isSecondSwitchOn() { return getNavigator().getBoolean("App", "File.List.Switch2", false); }
    public void setSecondSwitchOn(boolean on) { getNavigator().putBoolean("App", "File.List.Switch2", on); }
    public boolean isThirdSwitchOn() { return getNavigator().getBoolean("App", "File.List.Switch3", false); }
    public void setThirdSwitchOn(boolean on) { getNavigator().putBoolean("App", "File.List.Switch3", on); }

    /** The app screen settings' switches that have no other store. */
    public boolean isHighContrast() { return getNavigator().getBoolean("App", "App.HighContrast", false); }
    public void setHighContrast(boolean on) { getNavigator().putBoolean("App", "App.HighContrast", on); }
    public boolean isTransparentNavigationBar() { return getNavigator().getBoolean("App", "App.NaviBar.Transparent", false); }
    public void setTransparentNavigationBar(boolean on) { getNavigator().putBoolean("App", "App.NaviBar.Transparent", on); }

    /** Redraws the page after a display setting changed: the view of the type (NONE: the one shown) is told. */
    public void refreshPage(AppCompatActivity activity, PageType type) {
        Handler handler = type == PageType.NONE ? getActiveHandler() : getHandler(type);
        AppUtils.sendFileMessageNow(handler, MessageCode.CODE_CHANGE_VIEW_DIRECT.getCode());
    }

    /** The text viewer's remote-control previous and play/pause buttons (next is getNextButtonMode). */
    public ShortcutAction getTextPrevButton() { return ShortcutAction.parse(getNavigator().getString("TextView", "BT.button.prev", ShortcutAction.PAGE_PREV.name())); }
    public void setTextPrevButton(ShortcutAction action) { getNavigator().putString("TextView", "BT.button.prev", action.name()); }
    public ShortcutAction getTextPlayPauseButton() { return ShortcutAction.parse(getNavigator().getString("TextView", "BT.button.play_pause", ShortcutAction.TTS.name())); }
    public void setTextPlayPauseButton(ShortcutAction action) { getNavigator().putString("TextView", "BT.button.play_pause", action.name()); }

    /** The labels of the scale choices the text and image settings pages pick an index from. */
    public String[] getScaleNames(AppCompatActivity activity) {
        return activity.getResources().getStringArray(com.alvario.easyview.R.array.sizes);
    }

    /** The text and image settings pages' values that have no other store. */
    public int getTextScaleIndex() { return getNavigator().getInt("TextView", "Settings.Scale", 0); }
    public void setTextScaleIndex(int index) { getNavigator().putInt("TextView", "Settings.Scale", index); }
    public int getImageScaleIndex() { return getNavigator().getInt("ImageView", "Settings.Scale", 0); }
    public void setImageScaleIndex(int index) { getNavigator().putInt("ImageView", "Settings.Scale", index); }
    public boolean isTalkLink() { return getNavigator().getBoolean("TextView", "TTS.Link", false); }
    public void setTalkLink(boolean on) { getNavigator().putBoolean("TextView", "TTS.Link", on); }
    public boolean isSentenceDelimiter() { return getNavigator().getBoolean("TextView", "TTS.Delimiter.Sentence", false); }
    public void setSentenceDelimiter(boolean on) { getNavigator().putBoolean("TextView", "TTS.Delimiter.Sentence", on); }
    public boolean isNewlineDelimiter() { return getNavigator().getBoolean("TextView", "TTS.Delimiter.Newline", false); }
    public void setNewlineDelimiter(boolean on) { getNavigator().putBoolean("TextView", "TTS.Delimiter.Newline", on); }
    public boolean isTextHeaderShown() { return getNavigator().getBoolean("TextView", "View.Header", false); }
    public void setTextHeaderShown(boolean on) { getNavigator().putBoolean("TextView", "View.Header", on); }
    public boolean isTextPageNote() { return getNavigator().getBoolean("TextView", "View.Page.Note", false); }
    public void setTextPageNote(boolean on) { getNavigator().putBoolean("TextView", "View.Page.Note", on); }
    public boolean isImageIndicatorShown() { return getNavigator().getBoolean("ImageView", "View.Indicator", false); }
    public void setImageIndicatorShown(boolean on) { getNavigator().putBoolean("ImageView", "View.Indicator", on); }
    public boolean isUnzipCache() { return getNavigator().getBoolean("ImageView", "Cache.Unzip", false); }
    public void setUnzipCache(boolean on) { getNavigator().putBoolean("ImageView", "Cache.Unzip", on); }
    public boolean isImageHeaderShown() { return getNavigator().getBoolean("ImageView", "View.Header", false); }
    public void setImageHeaderShown(boolean on) { getNavigator().putBoolean("ImageView", "View.Header", on); }

    /** A plain string kept under the key (null when none was stored). */
    public String getPrefString(Context context, String key) {
        return getNavigator().getString("App", key, null);
    }

    public void putPrefString(Context context, String key, String value) {
        getNavigator().putString("App", key, value);
    }

    /** After a settings sheet closed over the screen: its screen mode is applied again. */
    public void onDialogDismissed(AppCompatActivity activity) {
        applyFullScreen(activity, getFullScreen(), true);
    }

    /** Whether the text viewer's background image is drawn with its transparency level. */
    public boolean isAlphaEnabled() { return getNavigator().getBoolean("TextView", "Color.Back.Image.Alpha.Use", false); }
    public void setAlphaEnabled(boolean on) { getNavigator().putBoolean("TextView", "Color.Back.Image.Alpha.Use", on); }

    /** The download limit and the whole-folder download choice as the network settings page sets them. */
    public DownScrollStep getNetworkDownStep() {
        return DownScrollStep.fromName(getNavigator().getString("App", "Network.Down.Limit", ""));
    }

    public FileAction getNetworkDownAction() {
        return FileAction.fromName(getNavigator().getString("App", "Network.Down.All", ""));
    }

    /** Whether the preview panel shows its focus and deselect buttons. */
    public boolean isToolEnabled() { return getNavigator().getBoolean("App", "View.Preview.Tool", false); }

    /** The start screen choice as the settings page shows it (the key setStartup writes). */
    public ConfirmMode getStartupAction() {
        return ConfirmMode.fromName(getNavigator().getString("App", "File.Startup", ""));
    }

    /** What opens after the last page, as the settings page picks it (the key setNextFile writes). */
    public app.reader.settings.FileOpenMode getNextAction() {
        return app.reader.settings.FileOpenMode.fromName(getNavigator().getString("App", "File.Next", ""));
    }

    public void setNextFile(app.reader.settings.FileOpenMode mode) {
        getNavigator().putString("App", "File.Next", mode.name());
    }

    /** The corner of the option button (the key getOptionButtonPosition reads). */
    public void setOptionButtonPosition(CornerPosition position) {
        getNavigator().putString("App", "Option.Button.Position", position.name());
    }

    /** Where the auto-scroll bar sits, and the auto-scroll dialog's second switch. */
    public VerticalAlign getAutoScrollPosition() { return VerticalAlign.fromIndex(getNavigator().getInt("App", "AutoScroll.Position", 0)); }
    public void setAutoScrollPosition(VerticalAlign position) { getNavigator().putInt("App", "AutoScroll.Position", position.getIndex()); }
    public boolean isAltOption() { return getNavigator().getBoolean("App", "AutoScroll.Alt", false); }
    public void setAltOption(boolean on) { getNavigator().putBoolean("App", "AutoScroll.Alt", on); }

    /** Where a book opens after the last one was finished, and where a finished book opens again. */
    public ResumeMode getFinishOpenNext() { return ResumeMode.parse(getNavigator().getString("App", "File.Finish.OpenNext", "")); }
    public ResumeMode getFinishReadDone() { return ResumeMode.parse(getNavigator().getString("App", "File.Finish.ReadDone", "")); }

    /** The reader's colour style as the theme settings pick it. */
    public ThemeStyle getThemeStyle() {
        ThemeStyle[] all = ThemeStyle.values();
        int i = getNavigator().getInt("TextView", "Theme.Style", 0);
        return i >= 0 && i < all.length ? all[i] : ThemeStyle.AUTO;
    }

    public void setThemeStyle(ThemeStyle style) {
        getNavigator().putInt("TextView", "Theme.Style", style.getIndex());
    }

    /** The text colour the current light or dark theme gives. */
    public String getDefaultTextColor() {
        return isDarkTheme() ? getDarkColorText() : getLightColorText();
    }

    /** The corner the font size dialog places its sample in. */
    public CornerPosition getCornerPosition() { return CornerPosition.fromCode(getNavigator().getInt("TextView", "FontSize.Corner", 0)); }
    public void setCornerPosition(CornerPosition position) { getNavigator().putInt("TextView", "FontSize.Corner", position.getCode()); }

    /** Shows where the settings file is kept. */
    public void showConfigPath(Context context, View view) {
        if (view instanceof android.widget.TextView) ((android.widget.TextView) view).setText(getConfigPath());
    }

    /** The settings file's place is fixed under the app's data folder: the picker shows it again. */
    public void pickConfigPath(Context context, View view, Runnable onPicked) {
        showConfigPath(context, view);
        if (onPicked != null) onPicked.run();
    }

    /** The options dialog's switches that have no other store. */
    public boolean isMenuItemsEnabled() { return getNavigator().getBoolean("App", "Options.Menu.Compact", false); }
    public void setMenuItemsEnabled(boolean on) { getNavigator().putBoolean("App", "Options.Menu.Compact", on); }
    public boolean isSortAscending() { return getNavigator().getBoolean("App", "Options.Sort.Ascending", true); }
    public void setSortAscending(boolean on) { getNavigator().putBoolean("App", "Options.Sort.Ascending", on); }
    public boolean isPreferRecent() { return getNavigator().getBoolean("App", "Options.Recent.First", false); }
    public void setPreferRecent(boolean on) { getNavigator().putBoolean("App", "Options.Recent.First", on); }

    /** Records a use of the app now, so the screen-off idle time counts from here. */
    public void touchLastActivity() {
        getOptions().lastTouchTime = System.currentTimeMillis();
    }

    /** The themes the app switches between for a light and a dark system setting. */
    public CacheSize getPrimaryTheme() { return CacheSize.fromName(getNavigator().getString("App", "App.Theme.Primary", CacheSize.LIGHT.getName())); }
    public void setPrimaryTheme(CacheSize theme) { getNavigator().putString("App", "App.Theme.Primary", theme.getName()); }
    public CacheSize getSecondaryTheme() { return CacheSize.fromName(getNavigator().getString("App", "App.Theme.Secondary", CacheSize.DARK.getName())); }
    public void setSecondaryTheme(CacheSize theme) { getNavigator().putString("App", "App.Theme.Secondary", theme.getName()); }

    /** Puts the stored theme on the screen at once. */
    public void applyTheme(AppCompatActivity activity) {
        ThemeUtils.applyTheme(activity, loadTheme(activity));
    }

    /** The save-images dialog's switches: only the page shown, one file, keep the original extension. */
    public boolean isOptionOneEnabled() { return getNavigator().getBoolean("ImageView", "Save.Visible", false); }
    public void setOptionOneEnabled(boolean on) { getNavigator().putBoolean("ImageView", "Save.Visible", on); }
    public boolean isOptionTwoEnabled() { return getNavigator().getBoolean("ImageView", "Save.Single", false); }
    public void setOptionTwoEnabled(boolean on) { getNavigator().putBoolean("ImageView", "Save.Single", on); }
    public boolean isOptionThreeEnabled() { return getNavigator().getBoolean("ImageView", "Save.Ext", false); }
    public void setOptionThreeEnabled(boolean on) { getNavigator().putBoolean("ImageView", "Save.Ext", on); }

    /** The dialog's summary with the folder the images are saved to in place of its %s. */
    public String formatText(AppCompatActivity activity, String template) {
        return template.replace("%s", app.config.StorageHelper.getDownloadPath(activity));
    }

    /** Whether the word-wrap unit also applies to e-books. */
    public boolean isApplyToEbook() { return getNavigator().getBoolean("TextView", "WordWrap.Epub", false); }
    public void setApplyToEbook(boolean on) { getNavigator().putBoolean("TextView", "WordWrap.Epub", on); }

    /** The parts of the settings a backup holds, read fresh from the store. */
    public DisplayOptions getDisplayOptions() {
        isBackupAppEnabled();
        isBackupText();
        isBackupImage();
        isBackupHistory();
        isBackupFavorites();
        isBackupBookmarkEnabled();
        isBackupDic();
        isBackupToDevice();
        isBackupSavePw();
        return backupOptions;
    }

    /** The text and image viewers' settings are always part of what a backup may hold. */
    public boolean canBackupText() { return true; }
    public boolean canBackupImage() { return true; }

    /** Stores the settings a pass-screen switch just changed, so the next start's check reads them. */
    public void notifyChanged(AppCompatActivity activity) {
        saveSettings(activity);
    }

    /** Writes the clock into the time labels of the title and navigation bars. */
    public void updateTimeLabel(Activity activity) {
        try {
            boolean is24 = getNavigator().getBoolean("App", "View.Title.Time24", android.text.format.DateFormat.is24HourFormat(activity));
            String time = android.text.format.DateFormat.format(is24 ? "HH:mm" : "h:mm", System.currentTimeMillis()).toString();
            ViewGroup top = findTopView(activity);
            ViewGroup navi = findNaviBar(activity);
            if (top != null) AppUtils.setText(top.findViewById(R.id.base_viewer_find_view_by_id_078d), time);
            if (navi != null) AppUtils.setText(navi.findViewById(R.id.base_viewer_find_view_by_id_078d), time);
        } catch (Exception ignored) {
        }
    }

    /** Applies a viewer's brightness and keep-screen policy to its window. */
    public void applyScreenPolicy(Activity activity, View root, PowerManager.WakeLock lock, PageType type, boolean keepScreen, boolean brightness) {
        if (brightness) applyScreenBrightness(activity, type);
        if (keepScreen) checkKeepScreen(activity, root, lock, false);
    }

    public void applyScreenOptions(Activity activity, View root, PowerManager.WakeLock lock, PageType type, boolean keepScreen, boolean brightness) {
        applyScreenPolicy(activity, root, lock, type, keepScreen, brightness);
    }

    /** Re-applies the keep-screen timeout after activity; force holds the screen again. */
    public void handleAutoSleep(Activity activity, View root, PowerManager.WakeLock lock, boolean force) {
        checkKeepScreen(activity, root, lock, force);
    }

    public void updateScreenState(Activity activity, View root, PowerManager.WakeLock lock) {
        checkKeepScreen(activity, root, lock, false);
    }

    public void keepScreenOn(Activity activity, View root, PowerManager.WakeLock lock) {
        startDisplay(activity, root, lock);
    }

    public void useSystemBrightness(Activity activity, PageType type) {
        enableBrightnessAuto(activity, type);
    }

    public void changeBrightness(Activity activity, PageType type, boolean auto) {
        setBrightnessAuto(activity, type, auto);
    }

    /** Busy loading, or a sync or a delayed message still pending. */
    public boolean isBusyOrPending(Context context) {
        return isBusy() || isSyncPending() || hasPendingDelay();
    }

    /** Re-reads the file library when it is stale (or when forced). */
    public boolean refreshAndStart(Context context, boolean force) {
        return refreshIfStale(context, force);
    }

    /** Counts the viewer as in use from now on, for the keep-screen timeout. */
    public void keepAwake() {
        markTimestamp();
    }

    /** Writes the level of a battery-changed intent into the bars' battery labels. */
    public void updateBattery(Activity activity, Intent intent) {
        try {
            int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
            if (level < 0 || scale <= 0) return;
            String text = (level * 100 / scale) + "%";
            ViewGroup top = findTopView(activity);
            ViewGroup navi = findNaviBar(activity);
            if (top != null) AppUtils.setText(top.findViewById(R.id.base_viewer_find_view_by_id_0747), text);
            if (navi != null) AppUtils.setText(navi.findViewById(R.id.base_viewer_find_view_by_id_0747), text);
        } catch (Exception ignored) {
        }
    }

    /** Sets the window's keep-screen-on flag by the stored keep-screen mode. */
    public void applyKeepScreenOn(Activity activity) {
        try {
            applyWindowSettings(activity, activity.getWindow().getDecorView(), getKeepScreenMode() != 0);
        } catch (Exception ignored) {
        }
    }

    /** Leaves the viewer screen. */
    public void exitApp(Activity activity) {
        if (activity != null && !activity.isFinishing()) activity.finish();
    }

    /** Brings the launcher to the front; the viewer stays where it is. */
    public void goHomeScreen(Activity activity) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(home);
        } catch (Exception ignored) {
        }
    }

    /** Makes the viewer the activity the app's helpers act on. */
    public void registerActivity(Activity activity) {
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) ContextUtils.setPrimaryActivity((androidx.appcompat.app.AppCompatActivity) activity);
    }

    public void applyScreenSettings(Activity activity) {
        applyScreenBrightness(activity, PageType.IMAGE);
    }

    /** Applies the keep-screen policy again; a playing viewer holds the screen. */
    public void updateScreenLock(Activity activity, boolean keepScreenOn, PowerManager.WakeLock lock, boolean playing) {
        if (activity == null) return;
        checkKeepScreen(activity, activity.getWindow().getDecorView(), lock, keepScreenOn && playing);
    }

    /** Shows a message's text unless the error code says nothing went wrong. */
    public void showMessageIfNeeded(Context context, MessageCode code, int errorCode) {
        if (errorCode != 0) showMessageNow(context, code);
    }

    public boolean isPendingActive() {
        return hasPendingDelay();
    }

    public void applyBrightness(Activity activity, PageType type) {
        applyScreenBrightness(activity, type);
    }

    public PowerManager.WakeLock acquireWakeLock(Activity activity) {
        return createWakeLock(activity);
    }

    public ThemeStyle getThemeStyle(Context context) {
        return getThemeStyle();
    }

    /** Offers the given files to the apps that take shared files. */
    public void sendTo(Activity activity, String[] paths) {
        shareFiles(activity, new java.util.ArrayList<>(java.util.Arrays.asList(paths)));
    }

    /** Shares the text, or without one the app's store page address. */
    public void shareApp(Activity activity, String text) {
        AppUtils.shareText(activity, text != null ? text : "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
    }

    /**
     * A viewer's close: the settings are saved, the file it showed (its resolved path, empty while
     * a sync takes it over) is kept as its last file, and the viewer finishes.
     */
    public void saveState(Context context, String path) {
        saveSettings(context);
        if (context instanceof Activity) {
            rememberLastFile((Activity) context, path);
            exitApp((Activity) context);
        }
    }

    /** Saves the settings through the app's own context. */
    public boolean saveSettings() {
        return saveSettings(MyApp.controller.context);
    }

    public boolean isWhiteTheme(Context context) {
        return !isDarkTheme(context);
    }

    public String resolvePath(Context context, String path) {
        return StorageHelper.resolvePath(context, path);
    }

    /** The activity is being torn down only to be created again (a configuration change). */
    public boolean isRecreating(Activity activity) {
        return activity != null && activity.isChangingConfigurations();
    }

    /** Adds an opened file to the top of the reading history. */
    public void addToHistory(Context context, android.os.Handler handler, String path) {
        addHistory(context, path, true, true, false);
    }

    /** Shows the message of an error code the text reader met. */
    public void reportError(Context context, MessageCode code) {
        showMessageNow(context, code);
    }

    /** Records the file the reader shows now as the last one read. */
    public void setCurrentFile(Activity activity, String path) {
        rememberLastFile(activity, path);
    }

    /** A read-aloud position of a file is kept in the temporary store. */
    public boolean hasTtsTemp(Context context) {
        try {
            return !context.getSharedPreferences("ezview.temp.tts", Context.MODE_PRIVATE).getAll().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Adds a file to the reading history. */
    public boolean addRecentFile(Context context, String path, boolean addFirst, boolean checkDup, boolean checkExists) {
        return getEntryStore().addPath(context, path, addFirst, checkDup, checkExists, true, true);
    }

    public boolean addHistory(Context context, String path, boolean addFirst, boolean checkDup, boolean checkExists) {
        return addRecentFile(context, path, addFirst, checkDup, checkExists);
    }

    /** Moves an opened file to the top of the reading history; the list is written when save is set. */
    public void updateRecentList(Context context, String path, boolean save) {
        getEntryStore().updatePath(context, path);
        if (save) getEntryStore().flush();
    }

    public void saveRecentFile(Context context, String path, boolean save) {
        updateRecentList(context, path, save);
    }

    public RecentFiles getRecentList() {
        return getEntryStore();
    }

    /**
     * Applies the viewer's screen settings to its window: brightness and orientation of the page
     * type (each when asked), full screen and the keep-screen-on hold.
     */
    public void applyScreenSettings(Activity activity, View rootView, PowerManager.WakeLock wakeLock, PageType pageType, boolean brightness, boolean orientation) {
        if (activity == null) return;
        try {
            if (brightness) applyScreenBrightness(activity, pageType);
            if (orientation) applyOrientation(activity, pageType);
            applyFullScreen(activity, getFullScreen(), true);
            checkKeepScreen(activity, rootView, wakeLock, false);
        } catch (Exception ignored) {
        }
    }

    public void applyViewSettings(Activity activity, View rootView, PowerManager.WakeLock wakeLock, PageType pageType, boolean brightness, boolean orientation) {
        applyScreenSettings(activity, rootView, wakeLock, pageType, brightness, orientation);
    }

    /** Stops the read-aloud service (and its notification). */
    public void stopTtsService(Activity activity) {
        new com.alvario.easyview.service.ttsService().stop(activity);
    }

    public void cancelTtsNotification(Context context) {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(com.alvario.easyview.service.ttsService.NOTIFICATION_ID);
        } catch (Exception ignored) {
        }
    }

    /** A viewer of the given page type gives up the screen. */
    public void removeViewer(PageType type) {
        FileBrowser.release(type == PageType.TEXT ? app.viewer.option.ViewMode.TEXT
                : type == PageType.IMAGE ? app.viewer.option.ViewMode.IMAGE : app.viewer.option.ViewMode.MAIN);
    }

    /** A changed app theme is applied to the viewer. */
    public void reloadTheme(Activity activity) {
        ThemeUtils.applyTheme(activity, getDisplayThemeNamed(activity));
    }

    /** After the window size changed: full screen and notch handling are applied again. */
    public void refreshSystemBars(Activity activity) {
        applyFullScreen(activity, getFullScreen(), true);
    }

    /** Shares the given files. */
    public void shareFilesVarargs(Activity activity, String[] paths) {
        shareFiles(activity, new java.util.ArrayList<>(java.util.Arrays.asList(paths)));
    }

    /** The text reader's sleep check: the keep-screen hold follows the reader's activity. */
    public void handleSleep(Activity activity, View root, PowerManager.WakeLock lock, boolean force) {
        handleAutoSleep(activity, root, lock, force);
    }


    /** Hands the file to another app: the item menu's "send to", labelled as the selection bar's share is. */
    public void openPath(AppCompatActivity activity, String path) {
        shareFiles(activity, new java.util.ArrayList<>(java.util.Collections.singletonList(path)));
    }

    /** Fills the list entry's reading progress from its history record: the record read, the time and the page. */
    public void computeReadProgress(app.reader.settings.CallbackInfo prg) {
        if (prg == null || prg.record == null) return;
        FileRecord history = findHistoryEntry(ContextUtils.getCurrentAppContext(), prg.record, false, false);
        prg.lastRecord = history;
        if (prg.readRecord == null) prg.readRecord = history != null ? history : prg.record;
        if (history != null) {
            prg.readTime = history.getAccessedAt();
            prg.pageInfo = "#" + (history.getCurrentPage() + 1);
        }
    }

    /** The reading progress of a list entry (see computeReadProgress). */
    public app.reader.settings.CallbackInfo loadProgress(Activity activity, FileRecord record, boolean withCount, boolean bookmark, boolean refresh, boolean hasKey) {
        app.reader.settings.CallbackInfo prg = new app.reader.settings.CallbackInfo();
        prg.record = record;
        computeReadProgress(prg);
        return prg;
    }

    /** The stored record of the entry, or null. */
    public FileRecord findCachedRecord(Activity activity, FileRecord record, boolean any) {
        return findEntry(activity, record);
    }

    /** The entry's book details as stored (see loadEntryInfo). */
    public FileRecord loadBookInfo(Activity activity, FileRecord record, boolean refresh, boolean style) {
        return loadEntryInfo(activity, record);
    }

    /** How file icons fit their cell. */
    public app.reader.settings.ImageFitMode getFileIconScale() {
        return app.reader.settings.ImageFitMode.fromIndex(getIconScale().getIndex());
    }

    /** Opens the file in its viewer through the file source. */
    public void openFile(AppCompatActivity activity, String path, app.reader.settings.ContentType type) {
        FileBrowser.getCache().openEntry(activity, null, null, path, type, false);
    }

    public void setPrimaryPath(Context context, String path) {
        primaryPath = path == null ? "" : path;
    }

    /** Closes the popups and dialogs the screen shows. */
    public void hidePopups(Activity activity, Object menu, Object panel, boolean dialogs) {
        if (dialogs) com.alvario.easyview.dialog.BaseDialog.dismissAll();
    }

    /** Offers the files to the apps that take shared files. */
    public void shareFiles(Activity activity, java.util.ArrayList<String> paths) {
        try {
            java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
            for (String p : paths) {
                FileRecord record = FileRecord.parse(p);
                String file = record != null ? record.getFileName() : p;
                uris.add(androidx.core.content.FileProvider.getUriForFile(activity, AppUtils.getFileProviderAuthority(), new java.io.File(file)));
            }
            android.content.Intent intent = new android.content.Intent(uris.size() == 1 ? android.content.Intent.ACTION_SEND : android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            if (uris.size() == 1) intent.putExtra(android.content.Intent.EXTRA_STREAM, uris.get(0));
            else intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(android.content.Intent.createChooser(intent, null));
        } catch (Exception ignored) {
        }
    }

    // The find screen's settings: what names are matched, whether subfolders and archives are searched.
    public TitleMode getFindCondition() {
        return getSearchType();
    }

    public boolean isFindSubfolder() {
        return isSearchPathEnabled();
    }

    public boolean isFindExtraOption() {
        return isSearchZip();
    }

    /** The find screen's saved search words. */
    public AttributeMap loadFindWords(Context context) {
        return createFindWordDict(context);
    }

    public void saveFindWords(Context context, AttributeMap words) {
        setFindWordFile(context, words);
    }

    /** The history record of a file, or null. */
    public FileRecord getHistoryRecord(Context context, FileRecord record) {
        return findHistoryEntry(context, record, false, false);
    }

    /** The stored record of a file with its reading position, or null. */
    public FileRecord getReadRecord(Context context, FileRecord record) {
        return findEntry(context, record);
    }

    public SelectMode getSelectMode() {
        return getFileListToolbar();
    }

    public boolean deleteHistoryEntry(Context context, String path) {
        return removeHistory(context, path, true);
    }

    public boolean deleteBookmarkEntry(Context context, String path) {
        return removeBookmark(context, path, false);
    }

    public boolean removeBookmarkFile(Context context, String path, boolean pageSensitive) {
        return removeBookmark(context, path, pageSensitive);
    }

    public ConnectionProfile getConnection(Context context, String path) {
        return getConnectionProfile(context, path);
    }

    public void setLastFile(String name) {
        lastFileName = name == null ? "" : name;
    }

    /** Empties the favourites and stores them. */
    public void clearFavorites(Context context) {
        getFavorites().clear();
        saveFavorites(context);
    }

    /** Takes the path off the favourites; with save they are stored. True when it was there. */
    public boolean removeFavorite(Context context, String path, boolean isFile, boolean save) {
        boolean removed = getFavorites().removeByPath(context, path) >= 0;
        if (removed && save) saveFavorites(context);
        return removed;
    }

    /** Puts the record's file at the top of the reading history and returns its history record. */
    public FileRecord addHistory(Context context, FileRecord record) {
        if (record == null) return null;
        addHistory(context, record.toString(), true, true, false);
        FileRecord stored = findHistoryEntry(context, record, false, false);
        return stored != null ? stored : record;
    }

    public void saveBookmarks(Context context) {
        saveBookmarks(context, true);
    }

    /** The folders (FOLDER), files (FILE) or both of a local folder as records. */
    public List<FileRecord> listFolderFiles(Context context, String folder, FileBrowser.EntryType type) {
        List<FileRecord> out = new ArrayList<>();
        java.io.File[] children = folder == null ? null : new java.io.File(folder).listFiles();
        if (children == null) return out;
        for (java.io.File child : children) {
            if (type == FileBrowser.EntryType.FOLDER && !child.isDirectory()) continue;
            if (type == FileBrowser.EntryType.FILE && !child.isFile()) continue;
            FileRecord record = FileRecord.fromFile(child);
            if (record != null) out.add(record);
        }
        return out;
    }

    /** The store of the browser's remembered places: the viewer's settings. */
    public AppController getSettingsStore() {
        return MyApp.controller;
    }

    /** Remembers the folder the file tab shows, to open it at the next start. */
    public void saveLastPath(Context context, String path) {
        setLastPath(path);
        setStartupPath(context, path);
    }

    public boolean postMessage(int what, String[] datas) {
        return sendMessage(what, datas);
    }

    /** How the file lists sort names (see getSortOrder). */
    public NameSource getSortType() {
        return getSortOrder();
    }

    /** The path of a settings file: a bare name lies in the app's files folder, a path stays. */
    public String getSettingsPath(Context context, String name) {
        if (name == null || name.isEmpty() || name.startsWith("/")) return name;
        return new java.io.File(context.getFilesDir(), name).getPath();
    }

    /** The remote connection profile a path of a remote folder belongs to, or null. */
    public ConnectionProfile findConnection(Context context, String path) {
        return getConnectionProfile(context, path);
    }

    public boolean isFileSyncEnabled() {
        return isSyncEnabled();
    }

    /** What a tapped archive opens to (the startup view setting of ZIP files). */
    public StartupView getStartupView() {
        return getFileOpenZip();
    }

    /** The folder of the thumbnails the lists keep while the app runs. */
    public String getMemoryCacheDir() {
        return new java.io.File(ContextUtils.getCurrentAppContext().getCacheDir(), "thumbs").getPath();
    }

    /** Glide's disk cache of the list images. */
    public String getDiskCacheDir() {
        return new java.io.File(ContextUtils.getCurrentAppContext().getCacheDir(), "image_manager_disk_cache").getPath();
    }

    /** Remembers the path last opened from the browser. */
    public void saveLastOpenPath(String path) {
        lastOpenPath = path == null ? "" : path;
    }

    /** The folder the browser lists a path under (the last read file's folder, else the current folder). */
    public String getBrowseFolder(Context context) {
        return getCurrentPath(context);
    }

    public String getRootFolder(Context context) {
        return getStartupPath(context);
    }

    /** The favourites the filter lets through. */
    public List queryEntries(Context context, FavoriteFilter filter, boolean checkReadable, boolean reverse) {
        return filterList(context, filter, checkReadable, reverse);
    }

    public SortOrder getBookmarkSortOrder() {
        return getBookmarkSort();
    }

    public void setBookmarkSortOrder(SortOrder order) {
        setBookmarkSort(order);
    }

    /** A touch or key of the user: the idle time counts again from now. */
    public void onUserAction() {
        lastTime = System.currentTimeMillis();
    }

    /** Reads the reading history again; with save it is stored as it stands first. */
    public void refreshHistory(Context context, boolean save) {
        if (save) saveHistorySafely(context);
        getHistoryList().reload(context);
    }

    public boolean sendMessageDelayed(int what, long delayMs) {
        return postToMainDelayed(what, delayMs);
    }

    public boolean isPageSwipeEnabled() {
        return isSwipeEnabled();
    }

    public void clearFileCache() {
        resetFileCache();
    }

    /** Stores the settings the browser's option dialogs changed. */
    public void applyPreferences(Context context) {
        save(context);
    }

    /** Files listed before folders (the opposite of the folders-first setting). */
    public boolean isFilesFirst() {
        return !isFileSortFirst();
    }

    public boolean isPathBarVisible() {
        return isShowFilePath();
    }

    /** The tab the main screen shows. */
    public MenuTab getCurrentTab() {
        return menuTab;
    }

    public String getStartPath(Context context) {
        return getStartupPath(context);
    }

    /** Whether a swipe moves between the main screen's tabs (set by setMenuTabSwipe). */
    public boolean isSwipeEnabled() {
        return getNavigator().getBoolean("App", "MenuTab.Swipe", true);
    }

    /** Whether taps with several fingers act on the lists (the list gesture setting). */
    public boolean isTapEnabled() {
        return isGestureListEnabled();
    }

    public boolean sendAppMessage(int what, String[] datas) {
        return sendMessage(what, datas);
    }

    /** The bookmarks in the given order. */
    /** The stored bookmarks in the order the bookmark tab sorts them by. */
    public List loadBookmarks(Context context, SortOrder order) {
        List out = new ArrayList(getBookmarkStore().getItems());
        loadBookmarks(context, out, order);
        return out;
    }

    /** Reads the bookmarks again before the bookmark tab shows them. */
    public void prepareBookmarks(Context context) {
        reloadBookmarks(context);
    }

    /** The file operations the browser's dialogs run (renaming); the viewer itself holds them. */
    public AppController getFileManager() {
        return MyApp.controller;
    }

    /**
     * Renames the record's file or folder to name, in its own folder; with
     * updateFavorites a favourite of it follows to the new path. False when the rename fails.
     */
    public boolean renameFile(Context context, FileRecord record, String name, boolean updateFavorites) {
        if (record == null || name == null || name.trim().isEmpty()) return false;
        String from = AppUtils.trimTrailingSlash(record.getFileName());
        String to = AppUtils.joinPath(AppUtils.getParentPath(from), name.trim());
        if (!FileUtils.renameFile(context, from, to)) return false;
        if (updateFavorites) getFavorites().updateEntry(context, from, to);
        return true;
    }

    /** The width in pixels of a grid cell of the file tab's own grid (0: the default). */
    public int getFileTabColumnWidth() {
        return getNavigator().getInt("App", "File.List.Column.Width", 0);
    }

    public void setFileTabColumnWidth(int width) {
        getNavigator().putInt("App", "File.List.Column.Width", width);
    }

    /** The width in pixels of a grid cell of the tab's list (0: the default). */
    public int getColumnWidth(MenuTab tab) {
        return getNavigator().getInt("App", "File.List.Column.Width." + tab.name(), 0);
    }

    public void setColumnWidth(MenuTab tab, int width) {
        getNavigator().putInt("App", "File.List.Column.Width." + tab.name(), width);
    }

    /** Which records the history keeps (set by setHistoryDb). */
    public ReadFilter getHistoryDb() {
        try {
            getOptions().pageTurnMode = ReadFilter.valueOf(getNavigator().getString("App", "History.DB.Use", getOptions().pageTurnMode.name()));
        } catch (Exception ignored) {
        }
        return getOptions().pageTurnMode;
    }

    /** Whether three fingers on a list do the list gesture's action (set by setGestureListAppClose). */
    public boolean isThreeFingerActionEnabled() {
        return getNavigator().getBoolean("App", "Gesture.List.AppClose", false);
    }

    /** The font dictionary set the replace-by-font editor shows (the galmuri preset as a BookFile). */
    public BookFile getGalmuriPreset() {
        return BookFile.fromName(getNavigator().getString("App", "Change.Arrange.Galmuri.preset", BookFile.DEFAULT.name()));
    }

    public void setGalmuriPreset(BookFile preset) {
        getNavigator().setString("App", "Change.Arrange.Galmuri.preset", preset.name());
    }

    public void setTitleListPreset(BookFile preset) {
        getNavigator().putString("App", "View.TitleList.preset", preset.name());
    }

    /** The replace dictionary set the text-replace editor shows. */
    public BookFile getTextReplaceType() {
        return BookFile.fromName(getNavigator().getString("App", "Change.Arrange.Replace.preset", BookFile.DEFAULT.name()));
    }

    public void setTextReplaceType(BookFile type) {
        getNavigator().putString("App", "Change.Arrange.Replace.preset", type.name());
    }

    /** Whether the screens use a light colour scheme. */
    public boolean isLightTheme(Context context) {
        return !isDarkTheme(context);
    }

    /** Dialogs drawn over the whole screen instead of their own style's size. */
    public boolean isDialogFullTheme(Context context) {
        return getNavigator().getBoolean("App", "App.Dialog.FullTheme", false);
    }

    /** Dialogs drawn in the light style over a see-through background. */
    public boolean isTransparentTheme(Context context) {
        return getNavigator().getBoolean("App", "App.Dialog.Transparent", false);
    }

    /** Dialogs drawn white whatever their style. */
    public boolean isWhiteMode(Context context) {
        return getNavigator().getBoolean("App", "App.Dialog.White", false);
    }

    /** Dialog rows drawn on a grey background. */
    public boolean isGrayDialogStyle(Context context) {
        return getNavigator().getBoolean("App", "App.Dialog.Gray", false);
    }

    /** A _FULL style takes the whole screen. */
    public boolean isFullTheme(Context context, ThemeStyle style) {
        return style != null && style.name().endsWith("_FULL");
    }

    /** Dark status bar icons: a light style, or the automatic style under a light app theme. */
    public boolean isLightStatusBar(Activity activity, ThemeStyle style) {
        if (style == null) return isLightTheme(activity);
        if (style.name().startsWith("AUTO")) return isLightTheme(activity);
        return style.light || isWhiteMode(activity);
    }

    /** The colour of the system bars under a dialog, by the navigation bar choice; 0 follows the theme. */
    public int getBarColor(Context context) {
        switch (getNaviBarColor()) {
            case BLACK: return android.graphics.Color.BLACK;
            case WHITE: return android.graphics.Color.WHITE;
            default: return 0;
        }
    }

    public void setLongPagingSpeed(RenderSpeed speed) {
        getNavigator().putString("App", "Touch.Long.Paging.Speed", speed.name());
    }

    /** The order the book list dialog sorts by, and whether it leaves out repeated titles. */
    public TitleMode getTitleMode() {
        return TitleMode.fromName(getNavigator().getString("App", "Book.List.Order", TitleMode.FILENAME.name()));
    }

    public void setTitleMode(TitleMode mode) {
        getNavigator().putString("App", "Book.List.Order", mode.name());
    }

    public boolean isNoDuplicates() {
        return getNavigator().getBoolean("App", "Book.List.NoDuplicates", false);
    }

    public void setNoDuplicates(boolean value) {
        getNavigator().putBoolean("App", "Book.List.NoDuplicates", value);
    }

    /** Whether the screen also draws under the notch. */
    public boolean isNotchSwitchOn() {
        return getNavigator().getBoolean("App", "View.Notch.Use", false);
    }

    public void setNotchSwitchOn(boolean value) {
        getNavigator().putBoolean("App", "View.Notch.Use", value);
    }

    /** Export choices: images only, fonts embedded, metadata added. */
    public boolean isExtractImageOnly() {
        return getNavigator().getBoolean("TextView", "FileConvert.ImageOnly", false);
    }

    public void setExtractImageOnly(boolean value) {
        getNavigator().putBoolean("TextView", "FileConvert.ImageOnly", value);
    }

    public boolean isEmbedFonts() {
        return getNavigator().getBoolean("TextView", "FileConvert.EmbedFonts", false);
    }

    public void setEmbedFonts(boolean value) {
        getNavigator().putBoolean("TextView", "FileConvert.EmbedFonts", value);
    }

    public boolean isAddMetadata() {
        return getNavigator().getBoolean("TextView", "FileConvert.Metadata", true);
    }

    public void setAddMetadata(boolean value) {
        getNavigator().putBoolean("TextView", "FileConvert.Metadata", value);
    }

    /** A text whose whole value is a "@string/name" reference becomes that string; others stay. */
    public String localizeText(Context context, String text) {
        if (text == null || context == null || !text.startsWith("@string/")) return text;
        int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : text;
    }

    /** Whether the user has rated the app, or chose never to be asked. */
    public boolean isRatingDone() {
        return getNavigator().getBoolean("App", "App.Rating.Done", false);
    }

    public boolean isRatingSuppressed() {
        return getNavigator().getBoolean("App", "App.Rating.Hide", false);
    }

    /** Reading history, newest first; with reload it is read from storage again first. */
    public List loadHistory(Context context, boolean reload) {
        if (reload) getHistory().reload(context);
        // the store keeps the newest last (as the history tab reads it, filterList)
        return reverseList(context, getHistory().getItems(), true);
    }

    public void clearHistory(Context context) {
        getHistory().clearStoredList(context);
    }

    /** The corner of a 2 x 2 grid: column then row. */
    public TapZone getTapZone(int column, int row) {
        if (row == 0) return column == 0 ? TapZone.TOP_LEFT : TapZone.TOP_RIGHT;
        return column == 0 ? TapZone.BOTTOM_LEFT : TapZone.BOTTOM_RIGHT;
    }

    /** The page-move size: its unit and value. */
    public EzViewOptions.SizeUnit getSizeUnit() {
        return getPageMoveMarginType();
    }

    public int getSizeValue() {
        return getPageMoveMargin();
    }

    /** The one switch of the toggle dialog (the close button shown over the viewer). */
    public boolean getSwitchOption() {
        return getNavigator().getBoolean("App", "View.Close.Button", false);
    }

    public void setSwitchOption(boolean value) {
        getNavigator().putBoolean("App", "View.Close.Button", value);
    }

    /** The saved remote connections (FTP, WebDAV, clouds ...), in stored order. */
    public List<ConnectionProfile> getConnectionProfiles() {
        List<ConnectionProfile> list = new ArrayList<>();
        for (int i = 0; i < StorageHelper.getInternalVolumes().size(); i++) {
            ConnectionProfile p = ConnectionProfile.parse(StorageHelper.getInternalVolumes().getValue(i));
            if (p != null) list.add(p);
        }
        return list;
    }

    /** The index of the connection with the given profile id, -1 when none has it. */
    public int findItemIndex(List<ConnectionProfile> items, String profileId) {
        if (items == null || profileId == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            ConnectionProfile p = items.get(i);
            if (p != null && profileId.equals(p.getProfileId())) return i;
        }
        return -1;
    }

    /** Adds the path to the favourites or takes it out. */
    public void setNoteSwitchOn(Context context, String path, boolean on) {
        if (on) {
            if (!isFavorite(context, path)) addFavorite(context, path, true, false);
        } else {
            removeFavorite(context, path);
        }
    }

    /** The text stored for one of the two reserved favourite notes (key null or ""). */
    public String getNoteText(String key) {
        return getNavigator().getString("App", "Favorites.Note." + (key == null ? "null" : "empty"), "");
    }

    /** Stores the app mode just changed, so the screens opened next read it. */
    public void applyRefreshMode(Activity activity) {
        save(activity);
    }

    /** The favourite groups (the remarks the favourites carry), each once, in list order. */
    /**
     * The favourites' groups by label, as the add-to-favourites choice lists them: the unfiled
     * group first (value ""), then the folders made, then the remarks the favourites carry.
     */
    public AttributeMap loadFavoriteGroups(Context context, boolean reload) {
        if (reload) getFavorites().reload(context);
        AttributeMap groups = new AttributeMap();
        groups.put(AppUtils.getStringRes(context, com.alvario.easyview.R.string.lbl_favor_default), "");
        for (String folder : getFavoriteManager().getFolders()) groups.put(folder, folder);
        for (Object item : getFavorites().getEntries()) {
            String remark = ((FileRecord) item).getRemark();
            if (remark != null && !remark.trim().isEmpty() && !groups.containsKey(remark.trim())) {
                groups.put(remark.trim(), remark.trim());
            }
        }
        return groups;
    }

    /** The black (instead of grey) background of the screen-off theme. */
    public void setBlackScreenTheme(boolean black) {
        getNavigator().putBoolean("App", "View.Black.Screen", black);
    }

    /** Whether confirm dialogs leave out their "don't show again" box. */
    public boolean isNoShowCheckHidden() {
        return getNavigator().getBoolean("App", "App.Dialog.NoShow.Hide", false);
    }

    /** Stores the favourites' open type and has the favourites tab reload for it. */
    public void notifyHomeListChanged(Context context) {
        save(context);
        TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, app.browser.RefreshMode.RELOAD);
    }

    /** The SD card and USB volumes at or under rootPath, USB ones first. */
    public List<String> getVolumePaths(Context context, String rootPath) {
        List<String> paths = new ArrayList<>();
        String root = AppUtils.withTrailingSlash(rootPath);
        List<String> volumes = new ArrayList<>((List<String>) StorageHelper.getUsbPathsList(context));
        volumes.addAll(StorageHelper.getExtSdPaths().toList());
        for (String volume : volumes) {
            if (volume == null || volume.isEmpty() || paths.contains(volume)) continue;
            if (AppUtils.withTrailingSlash(volume).startsWith(root)) paths.add(volume);
        }
        return paths;
    }

    /** Whether dialogs and their pages take the colour theme's dialog background. */
    public boolean isDialogTheme(Context context) {
        return getNavigator().getBoolean("App", "App.Dialog.Theme", false);
    }

    public boolean getDialogOption(AppCompatActivity activity) {
        return isDialogTheme(activity);
    }

    /** The text colour on dialog rows: black on white or light dialogs, else white. */
    public int getDialogFontColor(Context context) {
        return isWhiteMode(context) || isLightTheme(context) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
    }

    /** Where dialogs sit on the screen. */
    public VerticalAlign getDialogAlign() {
        return VerticalAlign.fromName(getNavigator().getString("App", "App.Dialog.Align", VerticalAlign.TOP.name()));
    }

    /** The text page's effect flags; isEnabled tells whether a colour channel effect is on. */
    public PageAnimation getTextStyle() {
        return getStyleFor(PageType.TEXT);
    }

    public void setTextGamma(boolean enabled) {
        setGammaMode(PageType.TEXT, enabled);
    }

    /** Stores the effect settings just changed, so the viewer redrawn after it reads them. */
    public void applyEffects(Activity activity) {
        save(activity);
    }

    /** The persisted tree permission the document address lies under, "" when none covers it. */
    public String resolveTreeUri(Context context, String uriString) {
        try {
            for (android.content.UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                String tree = permission.getUri().toString();
                if (uriString != null && uriString.startsWith(tree)) return tree;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Whether the zoom panel fits the page instead of taking a typed zoom. */
    public boolean isZoomFit() {
        return getNavigator().getBoolean("ImageView", "Zoom.Fit", false);
    }

    public void setZoomFit(boolean fit) {
        getNavigator().putBoolean("ImageView", "Zoom.Fit", fit);
    }

    /** Shows or hides the viewer's vertical tool panel. */
    public void updateVerticalPanel(Activity activity, View anchor, View panel, boolean shown) {
        if (panel != null) panel.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the viewer's two-page tool panel. */
    public void updateTwoPanePanel(Activity activity, View anchor, View panel, boolean shown) {
        if (panel != null) panel.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** The image page's effects (the image viewer reads them by these names). */
    public boolean isViewEffectBlur() { return isBlur(PageType.IMAGE); }
    public boolean isViewEffectBlurMore() { return isBlurMore(PageType.IMAGE); }
    public boolean isViewEffectBold() { return isBold(PageType.IMAGE); }
    public boolean isViewEffectBoldMore() { return isBoldMore(PageType.IMAGE); }
    public boolean isViewEffectContrast() { return isContrastEnabled(PageType.IMAGE); }
    public boolean isViewEffectDark() { return isDark(PageType.IMAGE); }
    public boolean isViewEffectDarkMore() { return isDarkMore(PageType.IMAGE); }
    public boolean isViewEffectGamma() { return isGamma(PageType.IMAGE); }
    public boolean isViewEffectGray() { return isGrayEnabled(PageType.IMAGE); }
    public boolean isViewEffectInvert() { return isInverted(PageType.IMAGE); }
    public boolean isViewEffectSepia() { return isSepiaEnabled(PageType.IMAGE); }
    public boolean isViewEffectSharp() { return isSharpEnabled(PageType.IMAGE); }
    public boolean isViewEffectTextArtLow() { return isGrayLow(PageType.IMAGE); }
    public boolean isViewEffectTextArtLowColor() { return isColorLow(PageType.IMAGE); }
    public boolean isViewEffectTextArtMore() { return isGrayHigh(PageType.IMAGE); }
    public boolean isViewEffectTextArtMoreColor() { return isColorHigh(PageType.IMAGE); }
    public boolean isViewEffectTextArtNormal() { return isGrayNormal(PageType.IMAGE); }
    public boolean isViewEffectTextArtNormalColor() { return isColorNormal(PageType.IMAGE); }
    public boolean isViewEffectTextArtUltra() { return isGrayUltra(PageType.IMAGE); }
    public boolean isViewEffectTextArtUltraColor() { return isColorUltra(PageType.IMAGE); }
    public boolean isViewEffectToon() { return isToon(PageType.IMAGE); }

    /** The same effects as the webtoon list reads them. */
    public boolean getViewEffectInvert() { return isViewEffectInvert(); }
    public boolean getViewEffectGray() { return isViewEffectGray(); }
    public boolean getViewEffectSepia() { return isViewEffectSepia(); }
    public boolean getViewEffectSharp() { return isViewEffectSharp(); }
    public boolean getViewEffectBold() { return isViewEffectBold(); }
    public boolean getViewEffectBoldMore() { return isViewEffectBoldMore(); }
    public boolean getViewEffectDark() { return isViewEffectDark(); }
    public boolean getViewEffectDarkMore() { return isViewEffectDarkMore(); }
    public boolean getViewEffectGamma() { return isViewEffectGamma(); }

    // Image viewer settings the viewer reads under these names (stored under "ImageView").
    public boolean isWhiteBackgroundForced(Context context) { return getNavigator().getBoolean("ImageView", "Back.White.Force", false); }
    public boolean useWhiteBack(Context context) { return isWhiteBackgroundForced(context); }
    public boolean isEinkMode(Context context) { return getNavigator().getBoolean("App", "Eink.Mode", false); }
    public boolean isSequentialLoad() { return getNavigator().getBoolean("ImageView", "Load.Sequential", false); }
    public boolean isAutoOpenNext() { return getNavigator().getBoolean("ImageView", "File.Open.Next.Auto", false); }
    public boolean isCustomPageStep() { return getNavigator().getBoolean("ImageView", "Page.Step.Custom", false); }
    public app.reader.settings.FileOpenMode getFileOpenMode() { return app.reader.settings.FileOpenMode.fromIndex(getNavigator().getInt("ImageView", "File.Open.Mode", 0)); }
    public boolean isProgressShowing() { return getNavigator().getBoolean("ImageView", "Progress.Show", true); }
    public boolean useLoadingProgress() { return getNavigator().getBoolean("ImageView", "Progress.Loading", true); }
    public boolean isSmartSpread() { return getNavigator().getBoolean("ImageView", "Spread.Smart", false); }
    public PriorityLevel getSpreadLevel() { return PriorityLevel.fromName(getNavigator().getString("ImageView", "Spread.Level", PriorityLevel.NORMAL.name())); }
    public int getSplitCount() { return getNavigator().getInt("ImageView", "Split.Count", 2); }
    public int getVerticalSplit() { return getNavigator().getInt("ImageView", "Split.Vertical", 0); }
    public boolean isOpenFolderFirst() { return getNavigator().getBoolean("ImageView", "Open.Folder.First", false); }
    public boolean isPageTurnWhenZoomed() { return getNavigator().getBoolean("ImageView", "Page.Turn.Zoomed", false); }
    public ReadingDirection getHorzPageTurn() { return ReadingDirection.fromIndex(getNavigator().getInt("ImageView", "Page.Turn.Horz", ReadingDirection.VIEW_DIRECTION.index())); }
    public boolean isVertPageTurn() { return getNavigator().getBoolean("ImageView", "Page.Turn.Vert", true); }
    public boolean isGammaEnabled(PageType type) { return isGamma(type); }
    public String getUserBackColor() { return getColorBack(); }
    public boolean useSpi() { return getNavigator().getBoolean("ImageView", "Image.Spi", false); }
    public boolean skipPageAnimation() { return getPageAnimation() == PageTurnEffect.NONE; }
    public boolean isPageAnimationEnabled() { return !skipPageAnimation(); }
    public boolean isFitToWidth() { return getNavigator().getBoolean("ImageView", "Fit.Width", false); }
    public boolean isOddPageStart() { return getNavigator().getBoolean("ImageView", "Page.Odd.Start", false); }
    public boolean isImagePrefEnabled() { return getNavigator().getBoolean("ImageView", "Image.Pref", false); }
    public boolean isReverseOnRightLeft() { return getNavigator().getBoolean("ImageView", "Reverse.RightLeft", true); }
    public boolean isZoomTouchEnabled() { return getNavigator().getBoolean("ImageView", "Zoom.Touch", true); }
    public TouchAction2 getWheelAction() { return getWheelScrollMode(); }
    public boolean isViewTwoPage() { return isTwoPageMode(); }
    public boolean canOpenAsText() { return getNavigator().getBoolean("ImageView", "Open.As.Text", true); }
    public List listFolder(AppCompatActivity activity, String folder, boolean reverse) { return listFiles(activity, folder, reverse); }
    /** The image files of a folder, the pages the image viewer turns through (last first when reverse). */
    public List listFolderFiles(AppCompatActivity activity, String folder, boolean reverse) {
        List<FileRecord> images = new ArrayList<>();
        for (FileRecord record : listFolderFiles(activity, folder, FileBrowser.EntryType.FILE)) {
            if (AppUtils.matchesExtension(record.getFirstSegment(), FileExtensions.getImageNoPdfNoTiff())) images.add(record);
        }
        if (reverse) java.util.Collections.reverse(images);
        return images;
    }

    /** The screen's size in pixels. */
    public int getScreenWidth() { return android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels; }
    public int getScreenHeight() { return android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels; }

    // Viewer state the image viewer shares through the settings object.
    public String progressMessage = "";
    public String resumeFileName = "";
    public String workPath = "";
    public int statusBarHeight = 0;
    public int decodeMode = 0;
    /** Times a page was fitted to the view since the viewer started. */
    public int fittedCount = 0;

    public void setStatusBarHeight(int height) { statusBarHeight = height; }
    public void setDecodeMode(int mode) { decodeMode = mode; }
    public void onImageFitted() { fittedCount++; }
    /** Stops the loading shown for the open file. */
    public void cancelLoading() { progressMessage = ""; }
    /** Deletes the temporary files the viewers made (see getFileCache). */
    public void clearViewerCache() { resetFileCache(); }
    /** Forgets the file the viewer closes, so it is not resumed. */
    public void closeFile(AppCompatActivity activity, String path) { if (path != null && path.equals(resumeFileName)) resumeFileName = ""; }
    /** Stores the opened file's record (its size and key) for the history; false when it has none. */
    public boolean needsPassword(AppCompatActivity activity, FileRecord record) { return updateFileSize(activity, record); }

    /** Posts a message given by its code. */

    /** The key of the page variant the image viewer shows now (its layout step). */
    public String imageCacheState = "";
    public void setImageCacheState(String state) { imageCacheState = state == null ? "" : state; }

    /** Shows the open file's name as the viewer's title. */
    public void updateFileNameLabel(Activity activity, String title) { if (activity != null) activity.setTitle(title); }

    // Settings and state the webtoon list reads.
    public app.viewer.option.PageDirection getViewDirect() { return getViewRight(); }
    public int getViewRotateAngle() { return getNavigator().getInt("ImageView", "View.Rotate.Angle", 0); }
    public int getMarginLeft() { return getCutLeft(); }
    public boolean isMarginSame() { return getNavigator().getBoolean("ImageView", "Cut.Margin.Same", false); }
    public app.image.AutoCrop getCutOption() { return getAutoCropType(); }
    public app.reader.settings.ImageFitMode getDisplayOption() { return app.reader.settings.ImageFitMode.fromIndex(getNavigator().getInt("App", "File.List.Image.Fit", 0)); }
    /** The last info line a page reported. */
    public String lastInfo = "";
    /** The handler the webtoon list takes its messages on. */
    public android.os.Handler messageHandler = null;
    public void setMessageHandler(android.os.Handler handler) { messageHandler = handler; }
    /** The edges the automatic crop of image pages works on. */
    public app.image.CropMode getTransformOption() { return app.image.CropMode.fromName(getNavigator().getString("ImageView", "Crop.Mode", app.image.CropMode.ALL.name())); }

    /** Hides the title and navigation bars shown over the page; true when one was shown. */
    public boolean dismissOverlay(Activity activity) {
        boolean shown = false;
        ViewGroup top = findTopView(activity);
        ViewGroup navi = findNaviBar(activity);
        if (AppUtils.isVisible(top)) { AppUtils.setVisible(top, false); shown = true; }
        if (AppUtils.isVisible(navi)) { AppUtils.setVisible(navi, false); shown = true; }
        return shown;
    }

    /** Reads the stored settings again, then runs the task. */
    public void reloadConfig(Activity activity, Runnable task) {
        reloadState(activity);
        if (task != null) task.run();
    }

    /** Opens a file in the viewer its type takes. */
    public void openInViewer(Activity activity, String path, app.reader.settings.ContentType type) {
        openFile(activity, path, false, false, false, false);
    }

    /** How finely image pages are drawn (0 fast .. 2 best). */
    public int getQualityLevel() {
        return getNavigator().getInt("ImageView", "Render.Quality", 1);
    }

    /** How many decoded pages are kept around the current one. */
    public int getCacheLevel() {
        return getNavigator().getInt("ImageView", "Render.Cache", 1);
    }

    /** The view settings are read again from the stored preferences. */
    public void loadViewSettings() {
        reloadState(ContextUtils.getCurrentAppContext());
    }

    /** Image pages in dark mode. */
    public boolean isImageDarkMode() {
        return isDarkMode(PageType.IMAGE);
    }

    /** The image viewer's auto scroll interval (ms). */
    public int getAutoScrollSpeed() {
        return getImageAutoScrollTime();
    }

    public ThemeStyle getThemeInfo(Context context) {
        return getThemeStyle();
    }

    /** "4/10", or "4-5/10" when two pages show, with the sign after it when one is given. */
    public String formatPageInfo(int page, int total, int nextPage, int nextTotal, String sign) {
        String text = nextPage > page && nextPage <= nextTotal ? page + "-" + nextPage + "/" + total : page + "/" + total;
        return sign == null ? text : text + sign;
    }

    /** The page info text the viewer shows last. */
    public String pageInfoText = "";

    public void setPageInfoText(Activity activity, String text) {
        pageInfoText = text == null ? "" : text;
    }

    /** Auto scroll steps run since the app started. */
    public int autoScrollTicks = 0;

    public void advanceAutoScroll() {
        autoScrollTicks++;
    }

    /** A bookmark added from the button goes in directly when the settings say so. */
    public boolean getBookmarkDefault() {
        return isBookmarkAddDirect();
    }

    public PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "easyview:viewer");
        lock.setReferenceCounted(false);
        acquireWakeLock(lock, 600000L);
        return lock;
    }

    /** Whether the shared controller has finished starting, so a viewer can open its file. */
    public boolean isAvailable() {
        return !initializing;
    }

    /** The recent list takes the file's current state. */
    public void notifyFileChanged(String path) {
        getEntryStore().notifyChanged();
    }

    public SortOrder getFileSortMode() {
        return getFileSortType();
    }

    /** Stored where getViewRight reads it. */
    public void setViewRight(app.viewer.option.PageDirection direction) {
        getImageSettings().scrollDirection = direction;
        getNavigator().putString("ImageView", "View.Right", direction.name());
    }

    public void setReverseOnRightLeft(boolean on) {
        getNavigator().putBoolean("ImageView", "Reverse.RightLeft", on);
    }

    /** Posts a file message with a number (arg1) and texts to the image handler. */
    public boolean postMessage(int what, int arg1, String[] datas) {
        return AppUtils.sendMessage(getImageHandler(), what, arg1, datas);
    }

    /** The window shows its system bars (show) or goes full screen as the notch setting says. */
    public void applyWindowMode(Activity activity, boolean show) {
        applyFullScreen(activity, show ? NotchMode.NORMAL : getFullScreen(), false);
    }

    /** The page preview setting is stored as the viewer changed it. */
    public void applyPreviewMode(Activity activity) {
        save(activity);
    }

    /** A new engine is wanted: the running one is shut down, then the task starts the new one. */
    public void restartTtsEngine(Activity activity, Runnable task) {
        speech.TtsManager.shutdown();
        if (task != null) task.run();
    }

    /** The file downloads and folder scans running now are stopped. */
    public void cancelDownload(Activity activity, boolean notify) {
        FileBrowser.getCache().cancelTasks();
    }

    /** The screen orientation choices, in the order setScreenOrientation takes them. */
    public String[] getLanguageNames(Context context) {
        return context.getResources().getStringArray(R.array.screen_orientation);
    }

    /** The file before or after basePath in its folder, by name (reversed when the sort is), or "" for none. */
    public void findNeighborFile(Activity activity, boolean forward, String basePath, SortOrder sort, boolean folders, FileBrowser.Callback callback) {
        callback.onFileFound(findNeighbor(basePath, forward, folders));
    }

    /** The next image file or image archive in the folder for the webtoon strip, or "" for none. */
    public void findToonModeFile(Activity activity, boolean forward, String fileName, SortOrder sort, FileBrowser.Callback callback) {
        callback.onFileFound(findNeighbor(fileName, forward, false));
    }

    private String findNeighbor(String basePath, boolean forward, boolean folders) {
        FileRecord record = FileRecord.parse(basePath);
        java.io.File file = new java.io.File(record != null ? record.getPath() : basePath == null ? "" : basePath);
        java.io.File[] list = file.getParentFile() == null ? null : file.getParentFile().listFiles();
        if (list == null) return "";
        List<java.io.File> files = new ArrayList<>();
        for (java.io.File f : list) {
            if (f.isDirectory() ? folders : (app.files.FileType.isImage(f.getName()) || app.files.FileType.isArchive(f.getName()) || f.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")))
                files.add(f);
        }
        java.util.Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        if (isFileSortReverse()) java.util.Collections.reverse(files);
        int index = -1;
        for (int i = 0; i < files.size(); i++) if (files.get(i).getName().equals(file.getName())) index = i;
        int target = index < 0 ? -1 : forward ? index + 1 : index - 1;
        return target >= 0 && target < files.size() ? files.get(target).getPath() : "";
    }

    /** Asks the launcher to pin the shortcut; false where pinning is not supported. */
    public boolean requestPinShortcut(Activity activity, android.content.pm.ShortcutInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || info == null) return false;
        android.content.pm.ShortcutManager sm = activity.getSystemService(android.content.pm.ShortcutManager.class);
        return sm != null && sm.isRequestPinShortcutSupported() && sm.requestPinShortcut(info, null);
    }
    /** Resets what the five switches of the reset dialog pick: settings, history, folder sort, temporary files, sync state. */
    public void startResetFlow(androidx.appcompat.app.AppCompatActivity activity, boolean settings, boolean history, boolean sort, boolean cache, boolean sync) {
        if (settings) resetSettings(activity);
        if (history) resetAllViews(activity);
        if (sort) resetSortState();
        if (cache) resetFileCache();
        if (sync) resetSyncFlags(activity);
    }

    /** The favourites' folder path for a folder label: the label itself; null (no folder) gives "", the root list. */
    public String getFavoritePath(String label) {
        return label == null ? "" : label;
    }

    /** The favourites filed under the folder path; "" or null gives all of them. */
    public List loadFavoriteList(AppCompatActivity activity, String path, boolean reverse) {
        return listFiles(activity, path == null || path.isEmpty() ? null : path, reverse);
    }

    /** Before the favourites tab lists them: the stored favourites are read in. */
    public void prepareRefresh(AppCompatActivity activity) {
        getFavorites().reload(activity);
    }

    private FavoriteManager favoriteManager = null;

    public FavoriteManager getFavoriteManager() {
        if (favoriteManager == null) favoriteManager = new FavoriteManager();
        return favoriteManager;
    }

    /**
     * The favourites' folders: a folder is the remark its favourites carry; folders made before
     * any favourite is filed in them are kept in the settings ("Favorites.Folders", one a line).
     */
    public class FavoriteManager {

        public boolean reload(Context context) {
            return getFavorites().reload(context);
        }

        public List<FileRecord> getItems() {
            return getFavorites().getEntries();
        }

        public String resolvePath(String path) {
            return path == null ? "" : path;
        }

        private List<String> getFolders() {
            List<String> folders = new ArrayList<>();
            for (String line : getNavigator().getString("App", "Favorites.Folders", "").split("\n")) {
                if (!line.trim().isEmpty() && !folders.contains(line.trim())) folders.add(line.trim());
            }
            return folders;
        }

        private void setFolders(Context context, List<String> folders, boolean save) {
            getNavigator().putString("App", "Favorites.Folders", String.join("\n", folders));
            if (save) save(context);
        }

        /** Label to folder name: the kept folders, then the remarks of the favourites. */
        public AttributeMap getFolderMap(Context context, boolean reload) {
            AttributeMap map = new AttributeMap();
            for (String folder : getFolders()) map.put(folder, folder);
            AttributeMap groups = loadFavoriteGroups(context, reload);
            for (int i = 0; i < groups.size(); i++) {
                if (groups.valueAt(i).isEmpty()) continue;
                if (!map.containsKey(groups.keyAt(i))) map.put(groups.keyAt(i), groups.valueAt(i));
            }
            return map;
        }

        public void addFolder(Context context, String name, boolean save) {
            if (name == null || name.trim().isEmpty()) return;
            List<String> folders = getFolders();
            if (folders.contains(name.trim())) return;
            folders.add(name.trim());
            setFolders(context, folders, save);
        }

        /** Renames the folder: its favourites move to the new name. */
        public void updateFolder(Context context, String oldName, String newName, boolean save) {
            if (oldName == null || newName == null || newName.trim().isEmpty()) return;
            for (FileRecord item : getItems()) {
                if (oldName.trim().equals(item.getRemark().trim())) item.setRemark(newName.trim());
            }
            List<String> folders = getFolders();
            int index = folders.indexOf(oldName.trim());
            if (index >= 0) folders.set(index, newName.trim());
            else if (!folders.contains(newName.trim())) folders.add(newName.trim());
            setFolders(context, folders, false);
            if (save) {
                getFavorites().save(context);
                save(context);
            }
        }

        /** The note dialog's remove button: the folder goes, its favourites become unfiled. */
        public void applyFolder(Context context, String name, boolean save) {
            if (name == null) return;
            for (FileRecord item : getItems()) {
                if (name.trim().equals(item.getRemark().trim())) item.setRemark("");
            }
            List<String> folders = getFolders();
            folders.remove(name.trim());
            setFolders(context, folders, false);
            if (save) {
                getFavorites().save(context);
                save(context);
            }
        }

        /** Adds the favourites filed under the folder path to list. */
        public void loadItems(Context context, String path, List<FileRecord> list) {
            list.addAll(filterList(context, getItems(), resolvePath(path), false));
        }
    }

    /** The finish action under the name the file browser reads it: RESET asks before a finished file is read again. */
    public ResetMode getReadDoneMode() {
        return getFinishAction();
    }

    /** loadFiles under the name the file browser calls. */
    public void registerPath(Context context, String path, boolean addFavor, boolean addAuto) {
        loadFiles(context, path, addFavor, addAuto);
    }

    public void resolveTitle(AppCompatActivity activity) {
        updateTitleBar(activity);
    }

    /** The newer record of the same file when there is one, else null. */
    public FileRecord resolveAlternate(Context context, FileRecord item) {
        return pickNewerVersion(context, item.toString());
    }

    /** Whether both paths can be reached (written) as they are; a saved connection's path needs no grant of the device. */
    public boolean canOpenPair(Context context, String path1, String path2) {
        return (resolveEntry(context, path1) != null || FileUtils.isPathAccessible(context, path1))
                && (resolveEntry(context, path2) != null || FileUtils.isPathAccessible(context, path2));
    }

    /** A file taken out of the list loses its reading history. */
    public boolean purgeItem(Context context, String path) {
        return deleteHistoryEntry(context, path);
    }

    public settings.AutoOpenMode getAutoOpenMode() {
        return isAutoOpenNext() ? settings.AutoOpenMode.NEXT : settings.AutoOpenMode.NONE;
    }

    /** The stored reading position of the item, null when there is none. */
    public settings.OpenTarget resolveOpenTarget(Context context, FileRecord item, boolean create, boolean imageOnly, boolean autoOpen, boolean searchByHash) {
        FileRecord record = findHistoryEntry(context, item, imageOnly, searchByHash);
        return record == null ? null : new settings.OpenTarget(record);
    }

    /** Asks for access to the path's folder tree through the screen's launcher. */
    public void requestPathAccess(AppCompatActivity activity, String path) {
        MyApp.controller.requestPathAccess(activity, path, FileBrowser.getSession(activity), null);
    }

    /** The split the file list was last set to (setFileListSplit). */
    public com.alvario.easyview.recyclerview.SplitMode getListSortMode() {
        return com.alvario.easyview.recyclerview.SplitMode.parse(getNavigator().getString("App", "File.List.Split", ""));
    }

    /** Adds the record to the bookmarks; false when it is no record. */
    public boolean openFileSafely(Context context, String data, boolean flag) {
        if (FileRecord.parse(data) == null) return false;
        addBookmark(context, data, "", flag);
        return true;
    }

    /** Opens the path with the app the system picks. */
    public boolean openExternal(Context context, String path, String type) {
        return openWithDefaults(context, path);
    }

    /** The view options sheet over the screen, with no listeners of its own. */
    public void openViewOptions(Context context) {
        if (context instanceof AppCompatActivity) {
            new com.alvario.easyview.dialog.ViewOptionDialog((AppCompatActivity) context, isDarkMode(context), null, null, null, null, null, null, null).show();
        }
    }

    /** Steps the list title font size to the next one, stores it and runs onChanged. */
    public void showFontSizePicker(AppCompatActivity activity, View anchor, Runnable onChanged) {
        app.reader.settings.IconSize[] sizes = app.reader.settings.IconSize.values();
        setTitleFontSize(sizes[(getTitleFontSize().ordinal() + 1) % sizes.length]);
        save(activity);
        if (onChanged != null) onChanged.run();
    }
}
