package app.viewer;
import app.files.FileExtensions;
import app.files.FileRecord;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.WindowManager;

import com.alvario.easyview.MyApp;
import java.util.List;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.StorageHelper;
import app.reader.settings.PageType;
import app.reader.settings.SoundEffect;
import app.reader.settings.ReadFilter;
import app.reader.settings.PageDirection;
import app.reader.settings.ProgressPercent;
import app.reader.settings.MessageCode;
import app.reader.settings.AnimationType;
import app.reader.settings.MenuTab;
import app.browser.RefreshMode;
import app.text2.TextDecoder;
import app.viewer.option.ExitPageMode;
import app.viewer.option.NameSource;
import app.viewer.option.SplitMode;
import app.viewer.option.ReadingDirection;
import app.image.AutoCrop;
import app.db.SqliteCache;
import app.theme.CacheSize;
import app.effect.ColorLevel;
import app.list.ListCache;
import com.alvario.easyview.recyclerview.ListLayoutType;

// 뷰어 설정과 파일 목록 저장소를 관리하는 기본 클래스
abstract class BaseViewer implements SettingsProvider {

    private static final String L = "App";
    private static final String KEY_FILE_VERSION = "Cache.Ver.OPDS";
    private static final String VER_2024_0902 = "20240902";

    private static final int MAX_ENTRY_COUNT = 1000;

    public final String tag;
    protected final SettingsHost host;
    private final RecentFiles recentFiles;
    private final DictionaryStore dictionary;
    private final BookmarkStore bookmarks;
    private final ViewerOptions options;
    private final LayoutOptions imageOptions;
    private final boolean preloaded;
    private final List bookItems;
    private final List dictionaries;
    private final ListCache primaryCache;
    private final ListCache secondaryCache;
    public long startTime;
    protected int delayMs;
    protected int historySize;
    private long lastCheckTime;
    private long lastSaveTime;
    private long lastSyncTime;
    protected long expireAt;
    private boolean busy;
    private boolean waiting;
    private boolean loaded;
    private boolean dirty;
    private boolean initialized;
    public final ColorLevel colorFilter;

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

    public boolean isSupported() {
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
    public BookmarkStore getBookmarkStore() {
        try {
            if (bookmarks.size() <= 2) {
                // As with the entry store, the time is recorded before reload(), so a failed
                // reload is not retried on every call.
                if (bookmarks.lastLoadTime == 0L || System.currentTimeMillis() - bookmarks.lastLoadTime > 2 * 60 * 1000) {
                    bookmarks.lastLoadTime = System.currentTimeMillis();
                    bookmarks.reload(ContextUtils.getCurrentActivity());
                }
            }
        } catch (Exception e) {
        }
        return bookmarks;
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
        String val = getNavigator().getString(L, "Screen.Orientation", getOptions().layoutMode.name());
        getOptions().layoutMode = PageDirection.fromName(val);
        return getOptions().layoutMode;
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
                FileExtensions.addCustomExtensions(getCustomExtensions(context));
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
        getImageSettings().brightness = getNavigator().getInt("ImageView", "Cut.Center", getImageSettings().brightness);
        return getImageSettings().brightness;
    }

    /** 이미지뷰어 */
    public int getCutBottom() {
        getImageSettings().marginBottom = getNavigator().getInt("ImageView", "Cut.Bottom", getImageSettings().marginBottom);
        return getImageSettings().marginBottom;
    }

    public void setAutoCropType(AutoCrop type) {
        getImageSettings().autoCropType = type;
        getNavigator().putString("ImageView", "Cut.AutoCrop.Type", getImageSettings().autoCropType.name());
    }

    public int getSpaceSize() {
        getTextSettings().maxCacheSize = getNavigator().getInt("TextView", "SpaceSize", getTextSettings().maxCacheSize);
        // 범위 가드
        if (getTextSettings().maxCacheSize > 150) getTextSettings().maxCacheSize = 150;
        if (getTextSettings().maxCacheSize < 80)  getTextSettings().maxCacheSize = 80;
        return getTextSettings().maxCacheSize;
    }

    public void setSpaceSize(int size) {
        // 범위 가드
        if (size > 150) size = 150;
        if (size < 80)  size = 80;
        // The comparison uses the clamped value, so asking for 200 when 150 is already set writes
        // nothing.
        if (getTextSettings().maxCacheSize == size) return;
        getTextSettings().maxCacheSize = size;
        getNavigator().putInt("TextView", "SpaceSize", getTextSettings().maxCacheSize);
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

    public void loadFavorites(ListLayoutType type){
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

                syncSettings(context, false);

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

    public ExitPageMode getBackKey() {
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

    public AnimationType getFileAnimation() {
        getOptions().fileAnimation = AnimationType.fromName(getNavigator().getString(L, "File.Ani", getOptions().fileAnimation.name()));
        return getOptions().fileAnimation;
    }

    public ProgressPercent getControlAlpha() {
        ProgressPercent current = getOptions().controlAlpha;
        getOptions().controlAlpha = ProgressPercent.fromName(getNavigator().getString(L, "View.Control.Alpha", current.name()));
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
        getTextSettings().smoothScroll = getNavigator().getBoolean("TextView", "Split.Line", getTextSettings().smoothScroll);
        return getTextSettings().smoothScroll;
    }

    public void setSplitLine(boolean f) {
        getTextSettings().smoothScroll = f;
        getNavigator().putBoolean("TextView", "Split.Line", getTextSettings().smoothScroll);
    }

    public SplitMode getSplitType() {
        getTextSettings().splitType = SplitMode.fromName(getNavigator().getString("TextView", "Split.Type", getTextSettings().splitType.name()));
        return getTextSettings().splitType;
    }

    public void setSplitType(SplitMode mode) {
        getTextSettings().splitType = mode;
        getNavigator().putString("TextView", "Split.Type", getTextSettings().splitType.name());
    }

    public ReadingDirection getHorzScroll() {
        getTextSettings().horizontalScroll = ReadingDirection.fromName(getNavigator().getString("TextView", "Page.Move.Scroll.Horz", getTextSettings().horizontalScroll.name()));
        return getTextSettings().horizontalScroll;
    }

    public boolean isImageEnabled3() {
        return isGrayNormal(PageType.IMAGE);
    }

    public boolean isImageColorNormal() {
        return updateColorNormal(PageType.IMAGE);
    }

    public boolean isImageGrayUltra() {
        return updateGrayUltra(PageType.IMAGE);
    }

    public boolean isImageColorUltra() {
        return updateColorUltra(PageType.IMAGE);
    }

    public boolean isImageToon() {
        return updateToon(PageType.IMAGE);
    }

    public boolean isTextBoldMore() {
        return isBoldMore(PageType.TEXT);
    }

    public boolean isTextContrast() {
        return isContrastEnabled(PageType.TEXT);
    }

    public boolean isTextDarkMode() {
        return isDarkMode(PageType.TEXT);
    }

    public boolean isTextDarkMore() {
        return isDarkMore(PageType.TEXT);
    }

    public boolean isTextGamma() {
        return isGammaEnabled(PageType.TEXT);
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

    public void setTextMode(boolean f) {
        setDarkMode(PageType.TEXT, f);
    }

    public void setTextDarkMoreFlag(boolean f) {
        setDarkMoreFlag(PageType.TEXT, f);
    }

    public void setTextToon(boolean f) {
        setToon(PageType.TEXT, f);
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
        getTextSettings().autoHideToolbar = getNavigator().getBoolean("TextView", "Touch.Long.SelectText", getTextSettings().autoHideToolbar);
        return getTextSettings().autoHideToolbar;
    }

    public void setLongTouchSelect(boolean f) {
        getTextSettings().autoHideToolbar = f;
        getNavigator().putBoolean("TextView", "Touch.Long.SelectText", getTextSettings().autoHideToolbar);
    }

    /** 모아레 효과 완화 */
    public void setMoireQuality(PageType pt, boolean use) {
        getNavigator().putBoolean(getViewName(pt), "Image.Quality.Moire", use);
    }

    // 자동 밝기가 켜지면 함께 켠다
    public boolean isBrightnessAuto() {
        getOptions().autoBookmark = getNavigator().getBoolean(L, "Screen.Bright.Control.Auto", getOptions().autoBookmark);
        // Turning auto brightness on also forces showPreview on. A false value never clears
        // showPreview.
        if(getOptions().autoBookmark)getOptions().showPreview = true;
        return getOptions().autoBookmark;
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
        getOptions().savedPage = value;
        getNavigator().putInt(L, "Screen.Bright", getOptions().savedPage);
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
        // A missing level reads as 0. colorFilter.normalize() decides the accepted range, and
        // getEffectAlpha() turns that level into a factor.
        int lever = getNavigator().getInt(getViewName(what), "View.Effect.Color.Sharp.Level", 0);
        return colorFilter.normalize(lever);
    }

    public float getEffectAlpha(PageType view){
        return colorFilter.toFactor(getSharpLevel(view));
    }

    public void loadFiles(Context context,String fullPath,boolean addFavor,boolean addAuto){
        try {
            AppInit.initLibrary(context);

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
            AppInit.initLibrary(context);
            if (bookmarks.isEmpty()) {
                clearCache(context);
            }
            if (bookItems.isEmpty()) {
                importFavorites(context);
            }
            if (dictionaries.isEmpty()) {
                reloadList(context);
            }
            getBookmarkStore().add(context, data, title, flag);
        } catch (Exception e) {
        }
    }

    public void saveBookmarks(Context context, boolean flag) {
        getBookmarkStore().save(context, flag);
    }

    public boolean hasBookmark(Context context, String data, boolean flag) {
        try {
            // The field is checked directly so that an empty store returns false without
            // triggering getBookmarkStore()'s throttled reload.
            if (bookmarks.isEmpty()) return false;
            return getBookmarkStore().contains(context, data, flag);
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
                TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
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
        AppInit.initLibrary(context);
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
            TabRefreshHelper.setReloadState(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
        }catch (Exception e){
        }
    }

    // 저장된 제목이 있으면 항목의 첫 경로를 그 제목으로 바꾼다
    public boolean refreshFileTitles(Context context) {
        try {
            // The loop runs backwards so that removing a null entry does not shift the indexes
            // still to be visited.
            for (int i = (bookmarks.size() - 1); i >= 0; i--) {
                FileRecord f = bookmarks.get(i);
                if (f == null) {
                    bookmarks.remove(i);
                    continue;
                }
                String fullName = StorageHelper.trimPath(context,AppUtils.trimTrailingSlash(f.getFirstSegment()));
                String name = FileBrowser.getCache().getTitleCache().findTitle(fullName);
                // Only a non-empty cached title replaces the first segment. Unlike the image and
                // text variants, a directory title keeps its trailing slash here.
                if (name != null && !name.isEmpty()) {
                    f.setSegment(0,name);
                    bookmarks.set(i, f);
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
                String name = FileBrowser.getCache().getTitleCache().findTitle(fullName);
                if (name != null && !name.isEmpty()) {
                    // Directory entries drop the trailing slash from the cached title before
                    // storing it.
                    if(f.isDirectory2()){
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
                String name = FileBrowser.getCache().getTitleCache().findTitle(fullName);
                if (name != null && !name.isEmpty()) {
                    // Directory entries drop the trailing slash from the cached title before
                    // storing it.
                    if(f.isDirectory2()){
                        name = AppUtils.trimTrailingSlash(name);
                    }
                    f.setSegment(0,name);
                    getEntryStore().set(i, f);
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
            f.clear();
            f.setSegment(0,origin);
            f.setMinPage(0);
            f.setStarred(false);
        } catch (Exception e) {
        }
    }
}
