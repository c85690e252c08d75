package app.viewer;
import tts.text.EucKrScorer;
import android.content.Context;
import android.os.Handler;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.PageAnimation;
import java.util.ArrayList;
import java.util.List;

import app.cache.FileCache;
import app.config.ConfigStore;
import app.config.LockHelper;
import app.theme.CacheSize;
import app.reader.settings.PageType;
import app.reader.settings.BookFile;
import app.reader.settings.MenuTab;
import app.stats.PageStats;
import app.stats.ProgressStats;
import app.stats.ReadStats;
import app.stats.SessionStats;
import app.stats.TimeStats;
import app.text.AttributeMap;

abstract class BaseViewer implements ItemDecoration {

    /**
     * Pairs a PageType with the Handler that goes with it. Both fields are public and can be
     * reassigned.
     */
    public static class HandlerEntry {
        public PageType callback;
        public Handler handler;

        public HandlerEntry(PageType callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }
    // Set while the application controller is being created.
    public static boolean initializing;

    public final String temp = "com.alvario.easyview";
    public final String filePath = "LAST_FILE";
    public final String fileName = "LAST_SPLIT_PAGE";

    protected final RecentFiles recentFiles = new RecentFiles();
    protected final LockHelper lockHelper = new LockHelper();
    private final DictionaryStore dictionaryStore = new DictionaryStore();
    private final BookmarkStore2 bookmarkStore2 = new BookmarkStore2();
    private final ViewerOptions viewerOptions = new ViewerOptions();
    private final ViewerSettings viewerSettings = new ViewerSettings();
    private final LayoutOptions layoutOptions = new LayoutOptions();
    private final Bookmarks2 bookmarks = new Bookmarks2();
    private final boolean autoSaveOld = false;
    private final ConfigStore configStore = new ConfigStore();
    private final List bookItems = new ArrayList();
    private final List dictMsgList = new ArrayList();
    private final PageAnimation pageAnimation = new PageAnimation();
    private final PageAnimation pageAnimation2 = new PageAnimation();
    private final AttributeMap attributeMap = new AttributeMap();
    private final AttributeMap attributeMap2 = new AttributeMap();
    private final DisplayOptions displayOptions = new DisplayOptions();

    public long loadedFileSize = 0L;
    public MenuTab menuTab = MenuTab.MENU_TAB_FILE;

    protected int pageWidth = 200;
    protected int delay = 1000;
    protected int historySize = 200;

    protected boolean onScreen = false;
    private final List bookItemBinds = new ArrayList();
    public CacheSize cacheSize = CacheSize.SYSTEM;
    protected int adjPoint = 0;
    protected long lastMilli = 0L;
    protected boolean bWindow = true;
    protected long start_at = 0L;
    private FileCache FcD1 = null;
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

    BaseViewer() {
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

    private void dispatch(Context context, String str, BookFile viewer, EucKrScorer dictData) {
        // With no dictionary object there is nothing to call, so the key is never built.
        if (dictData == null) return;

        // The built key is tried before the raw string. Any exception is swallowed, and if the
        // first call throws, the second one is skipped.
        try {
            invokeSafely(context, dictData, buildEasyviewKey(str, viewer));
            invokeSafely(context, dictData, str);
        } catch (Exception e) { }
    }

    // Same as dispatch, with the key prefixed by "easyview".
    private void dispatchPrefixed(Context context, String str, BookFile viewer, EucKrScorer dictData) {
        // The prefixed string reaches both lookups, including the one passed to buildEasyviewKey.
        dispatch(context, "easyview" + str, viewer, dictData);
    }
}
