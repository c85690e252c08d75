package com.alvario.easyview;

import app.viewer.option.PointerButton;

import android.content.BroadcastReceiver;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import archive.ArchiveReader;
import detect.ToonDetector;
import download.PausableTaskQueue;
import download.ToonSession;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.FileType;
import app.viewer.option.PageDirection;
import app.viewer.option.ReaderCallback;
import app.viewer.option.ScrollUnit;
import app.viewer.option.TouchAction2;
import app.viewer.option.ViewLayout;
import app.viewer.option.ViewMode;
import app.settings.DisplaySettingsPage;
import app.settings.FileListView;
import app.settings.PreviewPanel;
import app.settings.ScreenOptionsPanel;
import app.settings.SettingsPage2;
import app.settings.SettingsPanel2;
import app.settings.ToggleSettingsPanel;
import app.settings.ViewerMenuPanel;
import app.settings.ViewerSettingsPanel;
import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuAction;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.ReaderState;
import app.reader.settings.SkipState;
import app.config.AppUtils;
import app.config.GestureConfig;
import com.alvario.easyview.ezview.ResultListView;
import app.config.StorageHelper;
import viewer.ArchiveManager;
import app.viewer.BannerAdManager;
import app.viewer.CallStateMonitor;
import app.viewer.KeyBindings;
import app.viewer.MessageDispatcher;
import app.viewer.PagePrefetcher;
import viewer.ToonPageCache;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.ImageViewerDialog;
import com.alvario.easyview.dialog.QuickMenu;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.GravityDialog;
import com.alvario.easyview.dialog.SwitchSettingsDialog;
import app.reader.settings.SaveMode;
import app.reader.settings.ExitAction;
import app.config.PermissionHelper;
import app.config.IntentLauncher;
import app.viewer.NavigationHistory;
import app.viewer.FeatureGate;
import app.viewer.BookmarkManager;
import app.viewer.SyncManager;
import app.viewer.OneShotFlags;
import app.text.TextBuffer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.viewer.BluetoothMediaKeys;
import app.viewer.FileBrowser;
import core.PageLoader;
import core.ReceiverUtils;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;
import app.image.BitmapConfigs;
import java.util.Locale;
import app.viewer.option.ColorOption;
import speech.SpeechState;
import speech.TtsManager;
import android.view.KeyEvent;
import com.alvario.easyview.dialog.FontSizeDialog;
import com.alvario.easyview.dialog.ThemeDialog4;
import app.viewer.ConnectCounter;
import app.image.BitmapUtils;
import pen.gesture.PenGestureAction;
import app.reader.settings.BackKeyAction;
import app.reader.settings.ButtonId;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.ShortcutAction;
import reader.SourceInfo;
import app.settings.ViewAlphaHelper;
import app.config.InputSource;
import app.viewer.option.ActionCommand;
import app.viewer.option.TouchGesture;
import java.util.TimerTask;
import android.os.Looper;
import android.os.Message;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;
import com.alvario.ezlib.text.EzSimpleTextView;
import app.config.ToastHelper;
import app.image.AutoCrop;
import app.settings.SettingsPanelBase;
import download.ThreadUtil;
import app.doc.Book;
import app.doc.FolderUtil;
import app.settings.ListPanel;
import app.viewer.option.PageTurnMethod;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.recyclerview.ImagePageAdapter;
import app.config.ErrorCodeHolder;
import helper.LayoutHelper;
import app.reader.settings.ProgressPercent;
import app.files.StorageEntry;
import android.widget.ProgressBar;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.TextEntryDialog;
import java.util.Random;
import app.viewer.PassCodeManager;
import app.reader.settings.ContentType;
import app.ftp.CacheManager;
import app.config.ActivityTracker;
import com.alvario.easyview.dialog.ImportDialog;
import com.alvario.easyview.dialog.ConfirmActionDialog;
import com.alvario.easyview.dialog.ImagePickerDialog;
import com.alvario.easyview.dialog.PlaybackDialog;
import com.alvario.easyview.dialog.TaskDialog;
import com.alvario.easyview.ezview.ZoomPanel;
import config.AppState;
import control.ListItem;
import app.reader.settings.ViewType;
import core.HistoryManager;
import history.ReadPosition;
import panel.MarginPanel;
import panel.ViewModePanel;
import app.reader.settings.MenuId;
import app.doc.PageInfo;
import setting.ShowMode;
import app.text2.TextDecoder;
import util.Device;
import util.NumberText;
import app.reader.settings.ScreenState;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import app.config.ArgbColor;
import app.config.ColorUtils;
import app.config.ScreenUtils;
import app.image.ImageDecoder;
import app.viewer.option.TapZone;
import browser.OpenTask;
import render.RenderOptions;
import app.reader.settings.NotchMode;
import app.reader.settings.VerticalAlign;
import textutil.TextUtils2;
import com.alvario.easyview.dialog.ActionDialog;
import com.alvario.easyview.ezview.ViewStateStore;
import java.util.Objects;
import app.cachesize.ThumbCache;
import app.config.StyleHolder;
import app.settings.DisplayStatus;
import com.alvario.easyview.dialog.AboutDialog2;
import com.alvario.easyview.dialog.BaseDialog2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.widget.ImageButton;
import locale.ContextHolder;
import app.reader.settings.NoticeType;
import app.reader.settings.TouchMode;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.dialog.ContentListDialog;
import com.alvario.easyview.dialog.SwitchOptionDialog;
import app.viewer.TabRefreshHelper;
import app.viewer.option.PauseMark;
import types.KeyAction;
import types.PendingOpen;
import app.viewer.option.Command;
import android.content.res.Configuration;
import android.os.Build;
import com.alvario.easyview.dialog.FontSettingsDialog;
import com.alvario.easyview.dialog.BookmarkTab;
import com.alvario.easyview.dialog.SpeechSettingsDialog;
import app.viewer.option.ViewState;
import cache.ImageCache;
import loader.FileLoader;
import work.TaskRunner;
import util.ShortcutUtils;
import app.config.TouchEdges;
import app.viewer.AppController;
import core.BookmarkPicker;
import core.LoaderRegistry;
import core.OpenHelper;
import core.PlaybackState;
import core.ReceiverHelper;
import core.UiUtils;
import defs.OpenMode;
import defs.ViewOptionTrigger;
import app.config.ConnectionProfile;
import app.config.ContextUtils;
import app.viewer.FileListCache;
import app.config.Protocol;
import app.ftp.OneDriveService;
import app.viewer.option.ExitPageMode;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.LineSettingDialog;
import com.alvario.easyview.dialog.ToggleDialog;
import config2.ImageSettings;
import app.viewer.BookPreloader;
import app.viewer.FontInit;
import app.viewer.PendingMessageHolder;
import app.viewer.TtsController;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import app.reader.settings.ConfigChangeType;
import app.reader.settings.FileOpenMode;
import app.screen.ScreenLock;
import app.settings.SettingsPage;
import app.viewer.BusyCounter;
import app.viewer.option.HanjaMode;
import app.viewer.option.TestDeviceLookup;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.BottomSheetDialog;
import com.alvario.easyview.dialog.DictionaryDialog;
import com.alvario.easyview.dialog.DisplaySettingsDialog2;
import com.alvario.easyview.service.ttsService;
import speech.SpeechListener;
import tts.text.TextSpeechBuilder;
import option.ViewOption;
import tts.text.TextReader;

public class actViewImage extends BaseActivity {
    public static int lastStaticIndex;
    public static long lastFolderTime;
    public static boolean firstOpen = true;
    private ViewGroup bottomBar;
    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    private final boolean traceEnabled = false;
    private final int viewMode = 200;
    private final ViewMode viewType = ViewMode.IMAGE;
    private final PageType pageType = PageType.IMAGE;
    private final boolean allowPageTurn = true;
    private final boolean optionEnabled = true;
    private final List pageList = new ArrayList<>();
    private final BannerAdManager pageLoader = new BannerAdManager(this);
    private final ResultListView resultList = new ResultListView(this);
    private final ResultListView resultList2 = new ResultListView(this);
    private final PageNavigator toonNavigator = new PageNavigator();
    private final List toonPages = new ArrayList<>();
    private final PausableTaskQueue cacheHolder = new PausableTaskQueue();
    private final PausableTaskQueue fileOpenQueue = new PausableTaskQueue();
    private final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
    protected WebtoonRecyclerView webtoonView = null;
    /**
     * setupAutoScroll overwrites this with the auto-scroll time.
     */
    protected int autoScrollTime = 60000;
    protected int pageCount = 0;
    protected int autoScrollStep = 0;
    /**
     * setupAutoScroll resets this to 40 and uses it as the divisor for line-based scrolling.
     */
    protected int lineTimeDivisor = 40;
    /**
     * Volatile, so a write from one thread is visible to others without locking.
     */
    protected volatile boolean isLoading = false;
    protected volatile int autoScrollPeriod = 0;
    protected volatile int currentPage2 = 0;
    ViewerMenuPanel buttonMenu = null;
    private final PowerManager.WakeLock screenWakeLock = null;
    private PowerManager.WakeLock wakeLock = null;
    private ViewGroup overlayLayout = null;
    private ViewGroup rootLayout = null;
    private boolean busy = false;
    private int lastSplitPage = -1;
    private TEzViewImage imageView = null;
    private WebtoonViewController webtoonAdapter = null;
    private long lastActionTime = 0L;
    private final boolean isRightToLeft = true;
    private final int maxPageWidth = 0;
    private final PageNavigator pageNavigator = new PageNavigator();
    private int findStartPage = 0;
    private String filePath = "";
    private boolean isLoading2 = false;
    private boolean isDirty = true;
    private ReaderState pendingAction = ReaderState.VIEW_EXIT;
    private String currentPath = "";
    private int bgColorTop = 0;
    private int bgColorBottom = 0;
    private int lastIndex = -1;
    private boolean keyDownSeen = false;
    private boolean created = true;
    private ReaderCallback touchListener = null;
    private Timer autoScrollTimer = null;
    private final BroadcastReceiver screenReceiver = createTimeReceiver();
    private PenRemoteController adHolder = null;
    private PenGestureListener bookmarkMenu = null;
    private SettingsPage2.SettingsListener optionListener = null;
    private ScreenOptionsPanel.Listener screenOptionsListener = null;
    private ToggleSettingsPanel.SettingsCallbackBase toggleSettingsCallback = null;
    private ViewerSettingsPanel.SettingsListener menuListener = null;
    private SettingsPanel2.Listener settingsPanelListener = null;
    private DisplaySettingsPage.Listener displaySettingsListener = null;
    private FileListView fileListView = null;
    private FileListView.Callback fileInfo = null;
    private ViewGroup leftPane = null;
    private ViewGroup rightPane = null;
    private boolean hoverActive = false;
    private TouchAction2 backAction = TouchAction2.NONE;
    private int pageSplit = 1;
    private TEzViewImage cachedView = null;
    private int pixelScrollStep = 1;
    private PdfViewDialog dialog = null;
    private String fileName = "";
    private ImageView coverImage = null;
    private boolean coverShown = false;
    private final AutoScroller pageState = new AutoScroller(pageType, createDefaultSetting(this));
    private CallStateMonitor callStateMonitor = null;
    private boolean autoScrollActive = false;
    private boolean reloadPending = false;
    private boolean refreshPending = false;
    private PreviewPanel previewPanel = null;
    private KeyBindings keyBindings = new KeyBindings(pageType);
    private final boolean isRemote = false;
    private SkipState bookmarkState = SkipState.NONE;
    private long lastKeyTime = 0L;
    private int pageOffset = 0;
    private int lastSeekValue = 0;
    private boolean isDeferred = false;
    private boolean pendingSeek = false;
    private Timer hideTimer = null;
    private boolean timerActive = false;
    private int savedPage = -1;
	private boolean isMenuShown;
	private final OneShotFlags oneShotFlags = new OneShotFlags();
	/** The webtoon pages the background open found (shown by WM_FILE_TOON_PAGE_SETDATA). */
	private final List bookmarkList = toonPages;
	private final NavigationHistory navigationHistory = new NavigationHistory();
	private final BookmarkManager bookmarkManager = new BookmarkManager();
	protected int scrollOffset;
	/**
	 * volatile so a change made on one thread is seen by others without locking.
	 */
	protected volatile boolean loading;
	private boolean webtoonMode;
	private int findStartIndex;
	private boolean findStopped;
	private ViewerSettingsPanel.SettingsListener cutCallback;
	private boolean displayFirst;
	private boolean restarted;
    /**
     * Static, so every instance shares one value. onChoiceChanged sets it back to -1 before it
     * rebuilds the viewer.
     */
    public static int activeImageId = -1;
    private final PageLoader pageLoader3;
    private final IntentLauncher leftFilter = new IntentLauncher(this);
    private final IntentLauncher fingerprintLauncher = new IntentLauncher(this);
    private ViewGroup bottomBar2;
    private BluetoothMediaKeys.MediaKeyCallback mediaKeyCallback;
    private int pendingPage;
    private boolean paused;

    public static int sharedIndex;

    /** 동기화 메시지가 보류된 시각 */
    public static long syncPendingTime;

    /** 다음에 목록을 열 때 사용할 페이지 번호 (-1 이면 없음) */
    public static int pendingPageIndex = -1;
    private boolean isPaused;
    private boolean isFirstOpen;
    private String fileTitle;
    private int currentFolderIndex;
    private int lastOpenedIndex;
    private DisplaySettingsPage.Listener settingsHolder;
    private boolean isBookmarkMode;

    /** 슬립 타이머 확인용 타이머 */
    private Timer pageTimer;

    private boolean hasStarted;
    public static int currentPageIndex = -1;
    public static long lastGlobalActionTime;
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static boolean autoAdvance = true;
    protected int folderCount;
    private boolean viewerReady;
    private boolean layoutChanged;
    private FileListView.Callback fileSaveListener;
    private ViewGroup toolbar;
    private int fileInfoType;
    private PdfViewDialog dialog5;
    private String lastFileName;
    private boolean bookmarkDirty;
    private boolean pendingReload;

    public static long lastSaveTime;




    private final PausableTaskQueue searchQueue = new PausableTaskQueue();


    protected volatile int requestedPage;

    private boolean searchRunning;

    private int savedPosition;

    private boolean menuShown;


    private int viewWidth;

    private int viewHeight;

    private boolean stateSaved;
    public static boolean isActivityVisible = true;
    public static long lastTimestamp = 0;
    private boolean forceReload;
    private ViewGroup bannerContainer;
    private final HistoryManager historyManager;
    protected int offsetX;
    protected int offsetY;
    private boolean isClosing;
    private int textIndex;
    private String textSource;
    private PageInfo pageInfo;
    private int savedOffset;
    private boolean bookmarkState8;
    private Timer timer;
    private boolean pendingAction8;
    private boolean initialized;
    private boolean resumed;
    private SkipState hasStarted8;
    private long lastTime;
    private boolean isActive;
    private int selectedIndex;
    private boolean pendingRefresh;
	public static long timestamp;
	protected volatile int autoScrollDelay;
	

	private int speakIndex;
	private String speakText;
	private ScreenOptionsPanel.Callback keyMapper11;
	private boolean fileOpening;
	public static boolean mediaKeysEnabled = true;
	private final IntentLauncher ttsSettingsLauncher = new IntentLauncher(this);
	private final TaskRunner imageTasks;
	private final BookmarkPicker bookmarkPicker;
	private int pageId;
	private int pageId2;
	private int lastOrientation;
	private boolean isNightMode;
	private KeyAction backAction12;
	private int touchCount;
    public static long lastActionTime2 = 0;
    /**
     * Incremented in onCreate and decremented in onDestroy, where it is clamped so it never goes
     * below zero.
     */
    public static int activeCount = 0;
    private SkipState skipState;

    private final boolean keepScreenOn;
    private ViewGroup quickMenuPanel;
    private long lastSavedTime;
    private int zoomLevel;
    private SettingsPanel2.Listener pageListener;
    private ViewGroup menuContainer;
    private boolean isQuickMenuShown;
	protected volatile int loadProgress;
	private FileListView.Callback fileListCallback;
	private boolean isAlive;
	private boolean isReading;

    static boolean accessIsFileOpen(actViewImage image) {
        return image.isFileOpen();
    }

    static void accessOnMenuViewClick(actViewImage image, View view) {
        image.onMenuViewClick(view);
    }

    /**
     * Pushes the view onto pageList as the newest entry and shows it. A null view only clears
     * focus. When allowDupl is set, handleBackNavigation(false, false) runs first. Exceptions are
     * swallowed.
     */
    private void addOverlayView(final View view, boolean allowDupl) {
        try {
            AppUtils.clearCurrentFocus(this);
            if (view == null) return;
            if (allowDupl) handleBackNavigation(false, false);
            // Move the view to the front of the history, dropping an older entry of it
            for (int i = pageList.size() - 1; i >= 0; i--) {
                // Matches by identity, so only this exact instance is removed.
                if ((View) pageList.get(i) == view) {
                    pageList.remove(i);
                    break;
                }
            }
            // Either branch leaves the view at index 0, the newest position.
            if (pageList.isEmpty())
                pageList.add(view);
            else pageList.add(0, view);

            initToolbarButtons(false);
            AppUtils.showView(view);
            updateBookmarkState();
        } catch (final Exception e) {
        }
    }

    private boolean isThumbnailVisible() {
        return AppUtils.isVisible(getThumbContainer());
    }

    private void releaseOverlay() {
    }

    static void accessRefreshLayout(actViewImage image)
    {
        image.refreshLayout();
    }

    static void accessOpenWithMode(actViewImage image, String path, OpenMode mode) {
        image.openWithMode(path, mode);
    }

    /**
     * Applies layout2 to the current view, then compares layout1 with the layout stored for the
     * file to decide whether to reopen.
     */
    private void switchSplitMode(final ViewLayout layout1, final ViewLayout layout2) {
        try {
            if (getCurrentView() != null)
                getCurrentView().setSplitMode(layout2);
            // The status text is shown in its own try, so a missing or failing string does not
            // stop the switch.
            try {
                final String stateText = AppUtils.getStringAt(this, 2130903083, layout2.index());
                if (stateText != null && !stateText.isEmpty())
                    MessageDispatcher.showTextWithFlag(getApplicationContext(), LogFilter.SYSTEM, stateText, false);
            } catch (final Exception e) {
            }
            final ViewLayout layoutDef1 = getSourceSettings(currentFileName());
            imageView = null;
            String bookPath = currentFileName();
            // In webtoon layout the adapter's header text is used as the path to reopen.
            if (layout1.isWebtoon() && webtoonAdapter != null)
                bookPath = webtoonAdapter.getHeaderText();
            if (!layoutDef1.isWebtoon())
                busy = false;
            // If both are webtoon, rebuild only while busy and then refresh all webtoon images
            // after 500 ms. If both are non-webtoon, reopen only when the view's isBusy and
            // isFitToWidth flags disagree. Mixed layouts always reopen.
            if (layout1.isWebtoon() && layoutDef1.isWebtoon()) {
                if (busy) {
                    rebuildViewer();
                    sendDelayedMessage(MessageCode.WM_UPDATE_ALL_IMAGE_WEBTOON, 500);
                }

            } else if (!layout1.isWebtoon() && !layoutDef1.isWebtoon()) {
                if (getCurrentView() != null && getCurrentView().isBusy() != getCurrentView().isFitToWidth()) {
                    openNextImage(bookPath, true);
                }

            } else {
                openNextImage(bookPath, true);
            }

        } catch (final Exception e) {
        }
    }

    private void openLink(String url) {
        setupLinkMenu();
        AppUtils.openUrl(this, url);
    }

    /**
     * Installs the link history's listener once: its current item is the open file, and going to
     * an item opens that path.
     */
    private void setupLinkMenu() {
        try {
            if (navigationHistory.getListener() != null) return;
            navigationHistory.setListener(new NavigationHistory.NavigationListener() {
                @Override
                public String currentItem() {
                    return currentFileName();
                }

                @Override
                public void navigateTo(String target) {
                    openPath(target);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries archive, folder, image, then the current file name, and the first non-empty one wins.
     * A path that does not parse to a record is resolved as is. No view, or any exception, gives
     * "".
     */
    private String getBookPath() {
        if (getCurrentView() == null) return "";
        try {
            String path = getCurrentView().archivePath;
            if (path.isEmpty()) path = getCurrentView().folderPath;
            if (path.isEmpty()) path = getCurrentView().imagePath;
            if (path.isEmpty()) path = currentFileName();
            FileRecord record = FileRecord.parse(path);
            return StorageHelper.resolvePath(this, record != null ? record.getPath() : path);
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * Right-to-left needs both direction support enabled and the RIGHT_LEFT direction.
     */
    private boolean isRightToLeftMode() {
        return MyApp.appController.isPageDirectionEnabled()
                && MyApp.appController.getPageDirection() == PageDirection.RIGHT_LEFT;
    }

    private void clearOverlay() {
    }

    private void refreshAllControls() {
        try {
            refreshControls(true);
        } catch (final Exception e) {
        }
    }

    static void accessRefreshStatus(actViewImage image) {
        image.refreshStatus();
    }

    static void accessReloadView(actViewImage image) {
        image.reloadView();
    }

    /**
     * busy is set from the layout before the current view is checked, so it holds even when this
     * returns early. A null or empty path does nothing, and any exception ends the call silently.
     */
    private void openFile(String path, ViewLayout layout, boolean inThread) {
        try {
            if (path == null || path.isEmpty()) return;
            busy = layout.isWebtoon();
            imageView = null;
            if (getCurrentView() == null) return;
            String realPath = StorageHelper.resolvePath(this, path);
            created = false;
            getCurrentView().setRootHandler(handler);
            MyApp.appController.registerActivity(this);
            MyApp.appController.clearPending();
            // Drops any queued WM_VIEW_CLOSE_ERROR before the new open begins.
            MyApp.appController.cancelMessage(MessageCode.WM_VIEW_CLOSE_ERROR.value(), new String[0]);
            cancelAutoScrollTimer(true);
            releaseResources();
            // The webtoon controller is stopped and emptied before the new file is parsed,
            // whatever its type.
            WebtoonViewController controller = webtoonAdapter;
            if (controller != null) {
                controller.stop();
                webtoonAdapter.clearItems();
                webtoonAdapter.resetScroll();
            }
            FileRecord record = FileRecord.parse(realPath);
            if (record != null) {
                FileType type = FileType.fromPath(record.getPath());
                // Text and EPUB go to the text opener. Other types open in the background only
                // when a webtoon controller exists; without one this returns having opened
                // nothing.
                if (type != FileType.TEXT && type != FileType.EPUB) {
                    WebtoonViewController current = webtoonAdapter;
                    if (current != null) {
                        try {
                            current.setTitle("");
                        } catch (final Exception e) {
                        }
                        sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY);
                        // Queued open tasks are cancelled before posting. Both the original and
                        // the resolved path are passed, because the AUTO check resolves its folder
                        // from the original.
                        fileOpenQueue.clearTasks();
                        fileOpenQueue.post(() -> openInBackground(layout, path, record, realPath, type, inThread));
                    }
                    return;
                }
                MyApp.appController.postMessage(MessageCode.WM_FILE_OPEN_REQ_TEXT.value(), new String[]{path});
                return;
            }
        } catch (final Exception e) {
            return;
        }
        // Reached only when the path did not parse to a record. Shows the single-image view in
        // place of the webtoon view.
        try {
            AppUtils.hideView(webtoonView);
            AppUtils.showView(getCurrentView());
        } catch (final Exception e) {
        }
    }

    private PageNavigator getPageNavigator() {
        return pageNavigator;
    }

    /**
     * A missing container counts as hidden, and errors also give false.
     */
    private boolean checkThumbnailVisible() {
        boolean visible = false;
        try {
            ViewGroup group = getThumbContainer();
            if (group == null) return false;
            visible = AppUtils.isVisible(group);
        } catch (final Exception e) {
        }
        return visible;
    }

    private void sendDelayedMessage(MessageCode code, int delay, String... args) {
        AppUtils.sendFileMessageDelayed(getMessageHandler(), code.value(), delay, args);
    }

    private void showShareMenu(final View view) {
        try {
            AppUtils.showListDialog(view, 2130903093, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int index) {
                    MenuAction action = MenuAction.fromCode(index);
                    switch (action) {
                        case SEND_TO:
                            MyApp.appController.sendTo(actViewImage.this,
                                    new String[]{actViewImage.getSendPath(actViewImage.this)});
                            break;
                        case APP_SHARE:
                            MyApp.appController.shareApp(actViewImage.this, null);
                            break;
                        case SET_WALLPAPER:
                            actViewImage.this.setWallpaper(view);
                            break;
                        case ADD_SHORTCUT:
                            actViewImage.this.btnShortcutClick(view);
                            break;
                        case FILE_CONVERT:
                            actViewImage.this.onFileConvert(view);
                            break;
                        case SCAN_QR:
                            ImageViewerDialog.openQrLink(actViewImage.this, actViewImage.getScanPath(actViewImage.this));
                            break;
                        case SYNC_NOW:
                            // Only SYNC_NOW passes its own result back; every other item reports
                            // the selection as handled.
                            return actViewImage.syncNow(actViewImage.this);
                        case FOLDER_PREV:
                            actViewImage.this.openToonModeFile(false);
                            break;
                        case FOLDER_NEXT:
                            actViewImage.this.openToonModeFile(true);
                            break;
                        case BOOK_INFO:
                            actViewImage.showFileInfoDialogOf(actViewImage.this, view);
                            break;
                        default:
                            actViewImage.handleOtherMenu(actViewImage.this);
                            break;
                    }
                    return true;
                }
            });
        } catch (final Exception e) {
        }
    }

    static void accessRefreshTitle(actViewImage image) {
        image.refreshTitle();
    }

    static void accessMoveToPage(actViewImage image, int page) {
        image.moveToPage(page);
    }

    /**
     * In webtoon mode the name goes to the webtoon controller when one exists. Otherwise it goes
     * to the current view, and a missing view is ignored.
     */
    private void setViewerFileName(String name) {
        try {
            if (busy) {
                WebtoonViewController controller = webtoonAdapter;
                if (controller != null) {
                    controller.setFileName(name);
                    return;
                }
            }
            getCurrentView().setFileName(name);
        } catch (final Exception e) {
        }
    }

    /**
     * Derives auto-scroll timing from the configured scroll time. pageIndex is reused to hold that
     * time, and currentPage is reset to 40 as the divisor for line modes. Nothing changes when the
     * screen size is unknown or its height is 10 or less, which also keeps the divisions below
     * away from zero.
     */
    private void setupAutoScroll(ScrollUnit unit, boolean restart) {
        Point size = AppUtils.getScreenSize(this);
        if (size != null && size.y > 10) {
            int time = autoScrollTime = MyApp.appController.getAutoScrollTime();
            lineTimeDivisor = 40;
            if (unit == ScrollUnit.PIXEL) {
                int tries = 0;
                currentPage2 = 0;
                pixelScrollStep = 1;
                // Start from time divided by screen height, then raise the multiplier held in
                // pixelScrollStep. With time 3000 and height 2000 the first value is 1, and
                // multiplier 14 gives 3000 * 14 / 2000 = 21, so the loop stops there.
                autoScrollPeriod = autoScrollTime / size.y;
                // Raise the multiplier until the step reaches 20, giving up after 50 rounds
                while (autoScrollPeriod < 20) {
                    int step = ++pixelScrollStep;
                    autoScrollPeriod = autoScrollTime * step / size.y;
                    // The cap ends the loop for a tiny scroll time. With time 50 and height 2000
                    // the multiplier stops at 52 and the value is still 1.
                    if (++tries > 50) {
                        break;
                    }
                }
                // The pixel step is never below 10, so the time-50 example above ends at 10.
                if (autoScrollPeriod < 10) {
                    autoScrollPeriod = 10;
                }
                return;
            }
            // Both line modes set currentPage2 to 1000 and loadState to time / 40, so a time of
            // 3000 gives 75. Any other unit leaves loadState and currentPage2 unchanged.
            if (unit == ScrollUnit.LINE) {
                currentPage2 = 1000;
                autoScrollPeriod = autoScrollTime / lineTimeDivisor;
            } else if (unit == ScrollUnit.PAGE) {
                // In page mode both values are the raw scroll time.
                currentPage2 = time;
                autoScrollPeriod = autoScrollTime;
            } else if (unit == ScrollUnit.BLIND_LINE) {
                currentPage2 = 1000;
                autoScrollPeriod = autoScrollTime / lineTimeDivisor;
            }
        }
    }

    /**
     * ensureHandler runs before handler is read.
     */
    private Handler getMessageHandler() {
        ensureHandler();
        return handler;
    }

    /**
     * Runs on fileOpenQueue. AUTO becomes WEBTOON only when the resolved folder is detected as a
     * toon folder. If detection fails, the requested layout is kept.
     */
    private void openInBackground(ViewLayout layout, String path, FileRecord record, String realPath, FileType type, boolean inThread) {
        ViewLayout target = layout;
        if (layout == ViewLayout.AUTO) {
            try {
                String folder = PageNavigator.findStartPath(this, path);
                if (ToonDetector.isToonFolder(getApplicationContext(), folder)) {
                    target = ViewLayout.WEBTOON;
                }
            } catch (final Exception e) {
            }
        }
        // selectedIndex and the shared page cache are reset before loading, so no page from the
        // previous book survives.
        if (target.isWebtoon()) {
            toonNavigator.selectedIndex = -1;
            ToonPageCache.clear();
            try {
                try {
                    List list = new ArrayList<>();
                    toonNavigator.openAndLoad(this, list, record, realPath, -1, 0);
                    if (list.isEmpty()) {
                        // No pages found directly: read them through the archive reader
                        try {
                            // Only a non-null reader with a non-null entry list refills the list.
                            // Any failure here leaves it empty.
                            ArchiveReader reader = ArchiveManager.getInstance().openReader(getBaseContext(), realPath);
                            if (reader != null) {
                                String entryPath = StorageHelper.normalizePath(getBaseContext(), AppUtils.getFileName(record.getPath()));
                                List entries = reader.listEntries(getBaseContext(), entryPath);
                                if (entries != null) {
                                    list.clear();
                                    toonNavigator.setPageList(entries);
                                    toonNavigator.loadPages(false, this, list, record, realPath, -1, 0);
                                }
                            }
                        } catch (final Exception e) {
                        }
                    }
                    // The title is copied even when no page was found. A missing adapter is
                    // ignored.
                    try {
                        webtoonAdapter.setTitle(toonNavigator.getTitle());
                    } catch (final Exception e) {
                    }
                    // On success the pages are copied into toonPages and WM_FILE_TOON_PAGE_SETDATA
                    // carries the record text. The finally block still sends
                    // WM_MSG_PROGRESS_DELAY_CLOSE after this return.
                    if (!list.isEmpty()) {
                        busy = true;
                        ToonSession.active = false;
                        toonPages.clear();
                        toonPages.addAll(new ArrayList(list));
                        sendMessageNow(MessageCode.WM_FILE_TOON_PAGE_SETDATA, record.toString());
                        return;
                    }
                    // No pages were found, so switch back to the single-image view. Non-image
                    // types are reopened as text. For an image type, execution leaves this block
                    // and continues into the standard open below, with WM_VIEW_CLOSE_ERROR queued
                    // 100 ms later.
                    try {
                        busy = false;
                        ToonSession.reset();
                        AppUtils.hideView(webtoonView);
                        AppUtils.showView(getCurrentView());
                        getCurrentView().setRootHandler(handler);
                        if (!FileType.isImageType(type)) {
                            MyApp.appController.postMessage(MessageCode.WM_FILE_OPEN_REQ_TEXT.value(), new String[]{path});
                            return;
                        }
                        sendDelayedMessage(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
                    } catch (final Exception e) {
                    }
                } catch (final Exception e) {
                    // A failure closes the progress here and again in the finally block, then also
                    // continues into the standard open below.
                    sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                }
            } finally {
                try {
                    sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                } catch (final Exception e) {
                }
            }
        }
        // Reached for non-webtoon layouts and for webtoon attempts that did not return above.
        // inThread only selects which open message is sent; both carry the resolved path.
        busy = false;
        AppUtils.hideView(webtoonView);
        AppUtils.showView(getCurrentView());
        getCurrentView().setRootHandler(handler);
        if (inThread) {
            sendDelayedMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, realPath);
        } else {
            sendDelayedMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO, 0, realPath);
        }
    }

    private void postMessageWithArg(MessageCode code, int value, String[] args) {
        Handler h = getMessageHandler();
        if (h == null) return;
        Message msg = AppUtils.buildFileMessage(h, code.value(), args);
        msg.arg1 = value;
        h.sendMessage(msg);
    }

    private void sendMessageNow(MessageCode code, String... args) {
        AppUtils.sendFileMessageNow(getMessageHandler(), code.value(), args);
    }

    private void showQuickMenu() {
        try {
            hidePopups();
            // The dialog is built once and reused. onClosed clears the reference, so the next call
            // builds a fresh one.
            if (dialog == null) {
                dialog = new PdfViewDialog(this, currentFileName(), new QuickMenu.Listener() {
                    @Override
                    public void onAutoScrollClick(View view) {
                        super.onAutoScrollClick(view);
                        actViewImage.this.btnQuickMenu_AutoScrollClick(view);
                    }

                    @Override
                    public void onAutoScrollOptionClick(View view) {
                        super.onAutoScrollOptionClick(view);
                        actViewImage.this.btnQuickMenu_AutoScroll_OptionClick(view);
                    }

                    @Override
                    public void onClosed() {
                        super.onClosed();
                        actViewImage.setQuickMenuDialog(actViewImage.this, null);
                        actViewImage.setQuickMenuClosed(actViewImage.this, true);
                    }

                    @Override
                    public void onOptionClick(View view) {
                        super.onOptionClick(view);
                        actViewImage.this.btnOptionClick(view);
                    }

                    @Override
                    public void onOpened() {
                        super.onOpened();
                        actViewImage.setQuickMenuClosed(actViewImage.this, false);
                        actViewImage.updateAutoPlayButton(actViewImage.this, actViewImage.this.isAutoPlaying());
                        actViewImage.updateQuickMenuButtons(actViewImage.this);
                    }

                    @Override
                    public void onTtsClick(View view) {
                        super.onTtsClick(view);
                        // lastSpeakTime is reset before speech is prepared.
                        actViewImage.this.pageState.lastSpeakTime = 0L;
                        actViewImage.prepareSpeech(actViewImage.this);
                        actViewImage.this.btnQuickMenu_TTSClick(view);
                    }

                    @Override
                    public void onTtsOptionClick(View view) {
                        super.onTtsOptionClick(view);
                        actViewImage.this.btnQuickMenu_TTS_OptionClick(view);
                    }

                    @Override
                    public void onTtsPauseClick(View view) {
                        super.onTtsPauseClick(view);
                        try {
                            // When nothing is being spoken, this starts speech (or opens the TTS
                            // controls in panel mode) and returns. The pause handler runs only
                            // while speaking or after an exception.
                            if (!actViewImage.this.pageState.isSpeaking()) {
                                if (MyApp.appController.isTtsPanelMode()) {
                                    actViewImage.openTtsControls(actViewImage.this, view);
                                    return;
                                }
                                actViewImage.prepareTtsStart(actViewImage.this);
                                // Auto play is stopped before speaking starts.
                                if (actViewImage.this.isAutoPlaying()) {
                                    actViewImage.accessCurrentView(actViewImage.this).stopAutoScroll();
                                }
                                actViewImage.hideToolbarOf(actViewImage.this);
                                actViewImage.this.pageState.startSpeaking(
                                        actViewImage.this.getBaseContext(), MyApp.appController.getTtsSetting());
                                return;
                            }
                        } catch (final Exception e) {
                        }
                        actViewImage.this.btnQuickMenu_TTS_PauseClick(view);
                    }

                    @Override
                    public void onTtsNextClick(View view) {
                        actViewImage.this.btnControl_TTS_PlayNextClick(view);
                    }

                    @Override
                    public void onTtsPrevClick(View view) {
                        actViewImage.this.btnControl_TTS_PlayPrevClick(view);
                    }

                    @Override
                    public void onTtsPosRestoreClick(View view) {
                        actViewImage.this.btnControl_TTS_PosRestoreClick(view);
                    }

                    @Override
                    public void onTtsControlClick(View view) {
                        actViewImage.openTtsControls(actViewImage.this, view);
                    }
                });
            }
            dialog.show();
        } catch (final Exception e) {
        }
    }

    static void accessRefreshPageInfo(actViewImage image) {
        image.refreshPageInfo();
    }

	/**
	 * Static bridges like this one let code outside this class call its private methods.
	 */
	static void callPostMessageWithArg(actViewImage image, MessageCode code, int value, String[] args) {
		image.postMessageWithArg(code, value, args);
	}

	/**
	 * Moves without animation in either mode.
	 */
	private void showPage(int page) {
		this.setCurrentPage(page, false, false);
	}

	/**
	 * The return value is read before the finally block runs, so it reports whether the scroller
	 * was still running before its busy and stopped flags are cleared. The finally block always
	 * clears both flags and stops the session again, even when stopping auto play throws. Buttons
	 * are refreshed only when the keep-buttons setting is off, and any error in that cleanup is
	 * ignored.
	 */
	private boolean stopAutoScroll() {
		try {
			this.getCurrentView().stopAutoScroll();
			this.stopSession();
			return this.pageState.isEngineReady();
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			AutoScroller.setBusy(this.pageState, false);
			AutoScroller.setStopped(this.pageState, false);
			try {
				this.stopSession();
				if (!MyApp.settings.isKeepButtons()) {
					this.updateButtons();
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Only the two horizontal webtoon layouts scroll sideways, and they are reversed for
	 * right-to-left reading. Every other layout scrolls vertically.
	 */
	private WebtoonViewController.ScrollDirection getWebtoonDirection() {
		final WebtoonViewController.ScrollDirection vert = WebtoonViewController.ScrollDirection.VERT;
 
		final ViewLayout webtoon = MyApp.settings.getViewLayout();

		if (webtoon == ViewLayout.WEBTOON_HORZ || webtoon == ViewLayout.WEBTOON_HORZ_FIT) return (MyApp.settings.getPageDirection() == PageDirection.RIGHT_LEFT) 
					? WebtoonViewController.ScrollDirection.HORZ_REVERSE 
					: WebtoonViewController.ScrollDirection.HORZ;
		return vert; 
	}

	/**
	 * Does nothing when there is no current view, or when it is released or busy. If prepareLoad
	 * refuses, the view is only refreshed. The load itself is posted to the handler, so it runs
	 * after this method returns. If posting fails, the loading flag is cleared and the delayed
	 * progress is closed here, because loadImageNow will never run to do it.
	 */
	private void loadImageAsync(final String s, final int n, final int n2) {
		if (this.getCurrentView() == null) return;
		
		if (this.getCurrentView().isReleased()) return;
		
		if (this.getCurrentView().isBusy()) return;
		
		try {
			if (!this.getCurrentView().prepareLoad(s, n, n2)) {
				if (this.getCurrentView() != null) {
					this.getCurrentView().refreshView();
				}
				return;
			}
		}
		catch (Exception ex) {
			return;
		}
		try {
			this.getMessageHandler().post(() -> this.loadImageNow(s, n, n2));
		} catch (Exception ex2) {
			try {
				if (this.getCurrentView() != null) {
					this.getCurrentView().setLoading(false);
				}
				this.sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
			}
			catch (Exception ex3) {
				try {
					if (this.getCurrentView() != null) {
						this.getCurrentView().refreshView();
					}
				}
				catch (Exception ex4) {
				}
			}
		}
	}

	/**
	 * Playback is reset before the dialog opens. Any error while showing the dialog is ignored.
	 */
	private void showSwitchSettings() {
		try {
			this.resetPlayback();
			new SwitchSettingsDialog(this, new GravityDialog.DialogCallbacks()).show();
		}
		catch (Exception ex) {
		}
	}

	static void callRestoreBrightness(actViewImage image) {
		image.restoreBrightness();
	}

	static void callPostMessage(actViewImage image, MessageCode code, String[] args) {
		image.sendMessageNow(code, args);
	}

	// The page of the open file and the page count: the webtoon list's in webtoon mode, else
	// the view's; 0 with neither.
	private int getCurrentPage() {
		if (this.webtoonMode) return this.webtoonAdapter == null ? 0 : this.webtoonAdapter.getFirstVisibleIndex();
		return this.getCurrentView() == null ? 0 : this.getCurrentView().getPage();
	}

	private int getPageCount() {
		if (this.webtoonMode) return this.webtoonAdapter == null ? 0 : this.webtoonAdapter.getItemCount();
		return this.getCurrentView() == null ? 0 : this.getCurrentView().getPageMax();
	}

	private int getRealPage() {
		if (this.webtoonMode) return this.getCurrentPage();
		return this.getCurrentView() == null ? 0 : this.getCurrentView().getPage_Real();
	}

	private int getRealPageCount() {
		if (this.webtoonMode) return this.getPageCount();
		return this.getCurrentView() == null ? 0 : this.getCurrentView().getPageMax_Real();
	}

	private void goToPage(int n) {
		this.setCurrentPage(n, false, true);
	}

	private void goToPage(int n, boolean animate) {
		this.setCurrentPage(n, animate, animate);
	}

	private void moveToPage(int n) {
		this.setCurrentPage(n, false, true);
	}

	/**
	 * The progress is updated first, even if nothing can be moved afterwards. In webtoon mode only
	 * b is used and is passed to the scroll. In page mode only b2 is used, as the animate flag,
	 * and the disable-animation setting overrides it. Errors are ignored.
	 */
	private void setCurrentPage(int n, final boolean b, final boolean b2) {
		try {
			this.updateProgress(n);
			if (this.webtoonMode) {
				final WebtoonViewController adapter = this.webtoonAdapter;
				if (adapter == null) {
					return;
				}
				adapter.scrollToItemOf(n, b);
			}
			else {
				if (this.getCurrentView() == null) {
					return;
				}
				final boolean animate = MyApp.settings.disablePageAnimation ? false : b2;
				this.getCurrentView().moveToPage(n, false, animate);
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Always returns true. When call state monitoring is off, the helper is rebuilt instead of
	 * starting the monitor.
	 */
	private boolean startCallStateMonitor() {
		if (!MyApp.settings.isTtsStopOnCall()) {
			this.rebuildHelper();
			return true;
		}
		CallStateMonitor.requestPermission(this, new PermissionHelper.Request());
		return true;
	}

	// Reacts to the crop margin options: applies each value to the viewer and saves the settings
	private ViewerSettingsPanel.SettingsListener getCutCallback() {
		if (this.cutCallback == null) {
			this.cutCallback = new ViewerSettingsPanel.SettingsListener() {
				@Override
				public AppCompatActivity getActivity() {
					return actViewImage.this;
				}

				@Override
				public void onFirstChanged() {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).setCutBottom(MyApp.settings.getCutBottom());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.this.saveViewerState();
				}

				@Override
				public void onSecondChanged() {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).setCutCenter(MyApp.settings.getCutCenter());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.this.saveViewerState();
				}

				@Override
				public void onThirdChanged() {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).setCutLeft(MyApp.settings.getCutLeft());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.this.saveViewerState();
				}

				@Override
				public void onReset() {
					if (actViewImage.accessCurrentView(actViewImage.this) != null) {
						// beginUpdate and endUpdate bracket the reset, and endUpdate is in finally
						// so the viewer leaves update mode even if the reset throws. The image is
						// then reloaded so the new margins are applied.
						try {
							actViewImage.accessCurrentView(actViewImage.this).beginUpdate();
							actViewImage.accessCurrentView(actViewImage.this).getOption().margins.reset();
						} catch (Exception ex) {} finally {
							actViewImage.accessCurrentView(actViewImage.this).endBatch();
							actViewImage.reloadImage(actViewImage.this);
							actViewImage.this.saveViewerState();
							MyApp.settings.saveSettings();
						}
					}
					actViewImage.this.saveViewerState();
				}

				@Override
				public void onFourthChanged() {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).setCutRight(MyApp.settings.getCutRight());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.this.saveViewerState();
				}

				@Override
				public void onFifthChanged() {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).setCutTop(MyApp.settings.getCutTop());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.this.saveViewerState();
				}
			};
		}
		return this.cutCallback;
	}

	/**
	 * The view is looked up again because this runs later from the handler and the view may be
	 * gone by then. The finally block always clears the loading flag and refreshes, whether the
	 * load succeeded or threw.
	 */
	private void loadImageNow(final String s, final int n, final int n2) {
		try {
			if (this.getCurrentView() == null) {
				return;
			}
			// The delayed progress message goes out before the load starts. On failure it is
			// closed below; on success closing it is left to whoever handles the load.
			this.sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY);
			this.getCurrentView().loadFile(s, n, n2);
		}
		catch (Exception ex) {
			this.sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
		}
		finally {
			if (this.getCurrentView() != null) {
				this.getCurrentView().setLoading(false);
				this.getCurrentView().refreshView();
			}
		}
	}

	/**
	 * The banner argument is true only while auto play runs and no PDF dialog is open. The
	 * auto-scroll icon is updated only in that auto-playing branch.
	 */
	private void updateOrientationState() {
		if (this.isAutoPlaying()) {
			this.updateBanner(this.dialog == null);
			this.updateAutoScrollIcon(this.isAutoPlaying());
		}
		else {
			this.updateBanner(false);
		}
	}

	static void callStartTtsOrSpeak(actViewImage image, boolean speak) {
		image.startTtsOrSpeak(speak);
	}

	static void callUpdateAutoScrollIcon(actViewImage image, boolean enabled) {
		image.updateAutoScrollIcon(enabled);
	}

	/**
	 * Uploads here only in AUTO upload mode; other modes do nothing.
	 */
	private void checkAutoUpload() {
		if (!MyApp.settings.isSyncEnabled()) {
			return;
		}
		if (MyApp.settings.getSyncMode() == SaveMode.AUTO) {
			this.uploadIfNeeded();
		}
	}

	// Reacts to the view effect options: applies each value to the viewer
	private ToggleSettingsPanel.SettingsCallbackBase getEffectCallback() {
		if (this.toggleSettingsCallback == null) {
			this.toggleSettingsCallback = new ToggleSettingsPanel.SettingsCallbackBase() {
				@Override
				public void onTextArtUltraChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtUltra(MyApp.settings.isGrayUltra(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtUltraColorChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtUltra_Color(MyApp.settings.isColorUltra(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public AppCompatActivity getActivity() {
					return actViewImage.this;
				}

				@Override
				public void onAutoCropChanged(AutoCrop preset) {
					try {
						// onNoActionClick runs first, even when FeatureGate then refuses and
						// nothing else happens.
						actViewImage.this.onNoActionClick(null);
						if (!FeatureGate.isAllowed(actViewImage.this)) {
							return;
						}
						actViewImage.this.saveViewerState();
						// While a load is in progress the adapter's items are reloaded instead.
						// The file is reloaded only when the viewer reports that the preset
						// changed something and no load is running.
						if (actViewImage.isBusyOf(actViewImage.this) && actViewImage.getPageAdapter(actViewImage.this) != null) {
							actViewImage.getPageAdapter(actViewImage.this).reloadItems();
							return;
						}
						if (actViewImage.accessCurrentView(actViewImage.this) != null
								&& actViewImage.accessCurrentView(actViewImage.this).setAutoCrop(MyApp.settings.getAutoCrop())
								&& !actViewImage.isBusyOf(actViewImage.this)) {
							actViewImage.accessCurrentView(actViewImage.this).reloadFile(false);
						}
					} catch (Exception ex) {}
				}

				@Override
				public void onBlurChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Blur(MyApp.settings.isBlur(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onBlurMoreChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_BlurMore(MyApp.settings.isBlurMore(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onBoldChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Bold(MyApp.settings.isBold(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onBoldMoreChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_BoldMore(MyApp.settings.isBoldMore(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				// All four color values are read again from settings for the viewer's current view
				// type and applied inside one beginUpdate/endUpdate pair. The value argument is
				// not used, so the four slider callbacks below can all route here.
				@Override
				public void onLevelChanged(int value) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).beginUpdate();
							actViewImage.accessCurrentView(actViewImage.this)
									.setViewEffect_Color_Bright(MyApp.settings.isColorBright(actViewImage.accessCurrentView(actViewImage.this)
									.getViewType()));
							actViewImage.accessCurrentView(actViewImage.this)
									.setViewEffect_Color_Saturation(MyApp.settings.isSaturationEffect(actViewImage.accessCurrentView(actViewImage.this)
									.getViewType()));
							actViewImage.accessCurrentView(actViewImage.this)
									.setViewEffect_Color_Contrast(MyApp.settings.isColorContrast(actViewImage.accessCurrentView(actViewImage.this)
									.getViewType()));
							actViewImage.accessCurrentView(actViewImage.this)
									.setViewEffect_Color_Hue(MyApp.settings.isHueEffect(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
							actViewImage.accessCurrentView(actViewImage.this).endBatch();
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onColorBrightChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onColorSaturationChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onColorContrastChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onColorHueChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onContrastChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Contrast(MyApp.settings.isContrastEnabled(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onDarkChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Dark(MyApp.settings.isDark(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onDarkMoreChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_DarkMore(MyApp.settings.isDarkMore(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onGammaChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Gamma(MyApp.settings.isGamma(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onGrayChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Gray(MyApp.settings.isGrayEnabled(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onInvertChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Invert(MyApp.settings.isInverted(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onSepiaChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Sepia(MyApp.settings.isSepiaEnabled(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onSharpChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_Sharp(MyApp.settings.isSharpEnabled(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtLowChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtLow(MyApp.settings.isGrayLow(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtLowColorChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtLow_Color(MyApp.settings.isColorLow(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtMoreChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtMore(MyApp.settings.isGrayHigh(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtMoreColorChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtMore_Color(MyApp.settings.isColorHigh(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtNormalChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtNormal(MyApp.settings.isGrayNormal(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtNormalColorChanged(boolean enabled) {
					try {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							actViewImage.accessCurrentView(actViewImage.this).cancelEffectTask();
							actViewImage.accessCurrentView(actViewImage.this).setViewEffect_TextArtNormal_Color(MyApp.settings.isColorNormal(actViewImage.accessCurrentView(actViewImage.this).getViewType()));
						}
						actViewImage.this.saveViewerState();
					} catch (Exception ex) {}
				}
			};
		}
		return this.toggleSettingsCallback;
	}

	// Searches the page captions from the start index on; stops early when the search is cancelled
	private void searchText(final char[] array) {
		int i = this.findStartIndex;
		final int pageCount = this.getPageCount();
		boolean b = false;

		for (; i < pageCount; ++i) {
			// The stop flag is checked before and after fetching the caption, so a cancel that
			// arrives while a caption is being built is honoured without parsing it. A cancelled
			// search returns without posting WM_VIEW_FIND_RESULT.
			if (this.findStopped) return;
			
			final String caption = this.pageCaption(i);
			
			if (this.findStopped) return;
			
			final TextBuffer buffer = new TextBuffer(caption);
			buffer.parse();
			final int indexOfCharsFrom = buffer.indexOfCharsFrom(0, array, true);
			if (indexOfCharsFrom >= 0) {
				// The result list is changed under the TEzViewImage class lock, so any other code
				// that adds to it must take the same lock.
				synchronized (TEzViewImage.class) {
					this.getResultListView().addItem("", null, i, pageCount, buffer, indexOfCharsFrom, false);
				}
				this.sendMessageNow(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
				b = true;
			}
		}
		
		// Text size is reset only if at least one page matched.
		if (b) {
			this.resetTextSize();
		}
		
		this.sendMessageNow(MessageCode.WM_VIEW_FIND_RESULT);
	}

	static void callResumeReading(actViewImage image) {
		image.resumeReading();
	}

	static void callRefreshTtsState(actViewImage image) {
		image.refreshTtsState();
	}

	/**
	 * Sync times are cleared whenever an upload is pending, even when the close mode is NONE and
	 * nothing is sent. The message carries only the current file name.
	 */
	private void uploadAfterClose() {
		if (!MyApp.settings.isSyncEnabled()) {
			return;
		}
		if (SyncManager.hasPendingUpload()) {
			SyncManager.clearSyncTimes();
			if (MyApp.settings.getAutoSaveAfter() == ExitAction.NONE) {
				return;
			}
			MyApp.settings.sendMessage(MessageCode.WM_SYNC_UPLOAD_AFTER_CLOSE.getCode(), new String[] { this.currentFileName() });
		}
	}

    private DisplaySettingsPage.Listener getToolbarListener() {
        // Built lazily once and cached. Every call returns the same listener instance.
        if (displaySettingsListener == null) {
            displaySettingsListener = new DisplaySettingsPage.Listener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onReset() {
                    actViewImage.keyBindingsOf(actViewImage.this).loadBindings();
                }

                @Override
                public void onRefresh() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        // The mode is set before the colour. A user colour is copied only in USER
                        // mode, and the colour is applied last.
                        actViewImage.accessCurrentView(actViewImage.this).setBackColorMode(MyApp.prefs.getColorBackMode());
                        if (actViewImage.accessCurrentView(actViewImage.this).getBackColorMode() == ColorOption.USER) {
                            actViewImage.accessCurrentView(actViewImage.this).setBackColor(MyApp.prefs.getColorBack());
                        }
                        actViewImage.accessCurrentView(actViewImage.this).applyBackColor();
                    } catch (Exception ignored) {
                    }
                    // This runs outside the try, so full screen is restored even if the colour
                    // update throws.
                    actViewImage.updateTitleColorsOf(actViewImage.this, true);
                }

                @Override
                public void onAlignChanged() {
                    actViewImage.refreshAutoScroll(actViewImage.this);
                }

                @Override
                public void onPercentChanged() {
                    try {
                        actViewImage.previewPanelOf(actViewImage.this).setTintRes(actViewImage.this.getBaseContext(), actViewImage.accessCurrentView(actViewImage.this).getBackColorInt());
                        actViewImage image = actViewImage.this;
                        // The menu banner is shown only while no dialog is open.
                        actViewImage.setMenuVisible(image, actViewImage.getDialog(image) == null);
                        View v = actViewImage.this.findViewById(R.id.imgb_d_auto);
                        if (v != null) {
                            SystemBarUtils.applyIconStyle(actViewImage.accessCurrentView(actViewImage.this), (ImageView) v);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onColorChanged() {
                    try {
                        // With the auto-scroll button preference off, bookmark mode is always off.
                        // Otherwise it is on only when a viewer exists and can auto-scroll.
                        if (!MyApp.prefs.isImageAutoScrollButton()) {
                            actViewImage.setBookmarkMode(actViewImage.this, false);
                        } else {
                            actViewImage.setBookmarkMode(actViewImage.this, actViewImage.accessCurrentView(actViewImage.this) != null && actViewImage.accessCurrentView(actViewImage.this).canAutoScroll());
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAutoThemeChanged() {
                    actViewImage.updateToolbar(actViewImage.this);
                }

                @Override
                public void onSizeChanged() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFontChanged() {
                    try {
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.accessCurrentView(actViewImage.this).setStretch(MyApp.prefs.isStretchView());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onImageChanged() {
                    try {
                        MyApp.prefs.updateTitleBar(actViewImage.this);
                        MyApp.prefs.updateTimeLabel(actViewImage.this);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onImagePathChanged(String path) {
                    try {
                        actViewImage.updateTitleColorsOf(actViewImage.this, true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSwitchChanged() {
                    try {
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.accessCurrentView(actViewImage.this).setZoomDoubleTap(MyApp.prefs.isZoomDoubleTap());
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return displaySettingsListener;
    }

    private void onPageInfoClick(View v) {
        // Sets the current page again, so the viewer re-applies its own position.
        goToPage(getCurrentPage());
    }

    private void applyViewerState(boolean show) {
        try {
            clearNotchState();
            AppUtils.showView(getRightPanel());
            ViewGroup container = getThumbContainer();
            // A missing container returns before the banner and the bookmark state are updated.
            if (container == null) {
                return;
            }
            updateBanner(show);
            com.alvario.easyview.ezview.ZoomPanel.hidePanel(actViewImage.this, container);
            if (show) {
                View v = (TextView) findViewById(R.id.txtv_page_number);
                if (v != null) {
                    actViewImage image = this;
                    v.setOnClickListener((view) -> image.cycleDisplayMode(view));
                }
                clearSplit();
                clearPending();
                AppUtils.showView(container);
                View txt_1 = container.findViewById(R.id.txt_2);
                View txt_2 = container.findViewById(R.id.txt_3);
                // The two text entries are shown only for supported file types.
                boolean supported = FileType.isSupported(currentFileName());
                AppUtils.toggleGone(txt_1, supported);
                AppUtils.toggleGone(txt_2, supported);
                if (txt_1 != null) {
                    txt_1.setOnClickListener(this::onMenu_TextFind);
                }
                try {
                    // Progress is updated only when a current view exists. A failure here still
                    // lets the scroll button update.
                    if (getCurrentView() != null) {
                        updateProgress(getRealPage());
                    }
                } catch (Exception ignored) {
                }
                updateScrollButton();
            } else {
                AppUtils.hideView(container);
                refreshPageState();
            }

            updateBookmarkState();
        } catch (Exception ignored) {
        }
    }

    /**
     * This static entry point only forwards to the instance method.
     */
    static boolean onViewerTouch(actViewImage image, MotionEvent event) {
        return image.handleTouch(event);
    }

    static void applyControlsVisible(actViewImage image, boolean visible) {
        image.setControlsVisible(visible);
    }

    private SettingsPanel2.Listener getPageListener() {
        // Created on first use and reused afterwards.
        if (settingsPanelListener == null) {
            settingsPanelListener = new SettingsPanel2.Listener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onFirstChanged() {
                    // The order is: apply settings, reload the image, clear the notice. The file
                    // is reloaded only when a viewer exists, animation is on and nothing is
                    // loading.
                    try {
                        actViewImage.this.applyViewSettings();
                        actViewImage.reloadImage(actViewImage.this);
                        MyApp.prefs.clearNotice();
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            return;
                        }
                        if (actViewImage.isBusyOf(actViewImage.this)) {
                            return;
                        }
                        actViewImage.accessCurrentView(actViewImage.this).loadFile(actViewImage.accessCurrentView(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onReset() {
                    try {
                        actViewImage.this.applyViewSettings();
                        actViewImage.reloadImage(actViewImage.this);
                        MyApp.prefs.clearNotice();
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            return;
                        }
                        if (actViewImage.isBusyOf(actViewImage.this)) {
                            return;
                        }
                        actViewImage.accessCurrentView(actViewImage.this).loadFile(actViewImage.accessCurrentView(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onToggled() {
                    // A missing viewer skips everything, including the reload in finally.
                    if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                        return;
                    }
                    try {
                        actViewImage.this.applyViewSettings();
                    } catch (Exception ignored) {
                    } finally {
                        // The finally block runs even when applyViewSettings throws, so the image,
                        // the session and the notice are still refreshed.
                        actViewImage.reloadImage(actViewImage.this);
                        actViewImage.this.saveViewerState();
                        MyApp.prefs.clearNotice();
                    }
                }

                @Override
                public void onSecondChanged() {
                    // Retry and sync share onRefresh's behaviour.
                    onRefresh();
                }

                @Override
                public void onThirdChanged() {
                    onRefresh();
                }

                @Override
                public void onFourthChanged() {
                    try {
                        actViewImage.this.applyViewSettings();
                        actViewImage.reloadImage(actViewImage.this);
                        MyApp.prefs.clearNotice();
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            return;
                        }
                        if (actViewImage.isBusyOf(actViewImage.this)) {
                            return;
                        }
                        actViewImage.accessCurrentView(actViewImage.this).loadFile(actViewImage.accessCurrentView(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return settingsPanelListener;
    }

    private void showPageInfo(View view) {
        try {
            refreshPageState();
            if (getCurrentView() == null) {
                return;
            }
            // The panel is given a one-based page number, so the last page of 7 shows as 7 of 7
            // and 100 percent.
            int page = getCurrentPage() + 1;
            int total = getPageCount();
            float percent;
            // A count below 1 gives 0 percent, so the division never runs with a zero total.
            // Example: index 2 of 7 pages gives page 3, and 300 / 7 = 42.857, which is shown as
            // 42.86.
            if (total >= 1) {
                float t = page * 100.0F / total;
                // Clamped so that a page number above the count never reports more than 100
                // percent.
                float capped = !(t >= 100.0F) ? t : 100.0F;
                // Rounded to two decimals; a fixed locale keeps '.' so parseFloat can read it back
                String progress = String.format(Locale.US, "%.2f", Float.valueOf(capped));
                try {
                    // If the formatted text cannot be parsed back, the panel still opens and shows
                    // 0 percent.
                    percent = Float.parseFloat(progress);
                } catch (Exception ignored) {
                    percent = 0.0F;
                }
            } else {
                percent = 0.0F;
            }

            com.alvario.easyview.ezview.ZoomPanel.showPanel(actViewImage.this, getThumbContainer(), percent, page, total, true, new ImageZoomListener(this));
        } catch (Exception ignored) {
        }
    }

    private void showMessage(int code, String reason) {

    }

    static void stopPending(actViewImage image) {
        image.cancelPendingTasks();
    }

    static void setMenuVisible(actViewImage image, boolean visible) {
        image.updateBanner(visible);
    }

    private FileListView.Callback getThumbnailListener() {
        // Created on first use and reused afterwards.
        if (fileInfo == null) {
            fileInfo = new FileListView.Callback() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public boolean isEnabled() {
                    if (!MyApp.prefs.isThumbnailListEnabled()) {
                        return false;
                    }
                    if (actViewImage.isBusyOf(actViewImage.this)) {
                        return false;
                    }
                    // isEnabled and getCount read the same value. The bar is enabled only when it
                    // would list at least two entries, and never while loading.
                    if (actViewImage.this.getCurrentPage() <= 1) {
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean isReversed() {
                    try {
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return false;
                        }
                        // The order is reported reversed when the viewer is not in forward order.
                        // A missing viewer or any failure reports false.
                        return !actViewImage.accessCurrentView(actViewImage.this).isForwardOrder(true);
                    } catch (Exception ignored) {
                    }
                    return false;
                }

                @Override
                public Bitmap getPlaceholder() {
                    try {
                        // This is a 100x150 blank filled with the viewer's background colour. Any
                        // failure, including a missing viewer, returns null.
                        Bitmap bmp = Bitmap.createBitmap(100, 150, BitmapConfigs.getDefaultConfig());
                        new Canvas(bmp).drawColor(actViewImage.accessCurrentView(actViewImage.this).getBackColorInt());
                        return bmp;
                    } catch (Exception ignored) {
                    }
                    return null;
                }

                @Override
                public String getPageName(int index, boolean reversed) {
                    // Page names are empty strings until the file helper reports it is available.
                    if (!actViewImage.getFileOpenHelper(actViewImage.this).isAvailable()) {
                        return "";
                    }
                    return actViewImage.this.getPageText(index, reversed);
                }

                @Override
                public int getCount() {
                    return actViewImage.this.getCurrentPage();
                }

                @Override
                public void onPageSelected(int targetPage) {
                    try {
                        // The file name is shown and the scroll state is reset before jumping, so
                        // the jump starts from a cleared scroll position.
                        actViewImage.showFileName(actViewImage.this, actViewImage.this.getBookPath());
                        actViewImage.resetScrollState(actViewImage.this);
                        actViewImage.accessMoveToPage(actViewImage.this, targetPage);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public boolean bindExtra(FileListView.ThumbnailAdapter.ThumbnailHolder holder, int pos) {
                    try {
                        // This returns true only when it wrote a percent label. Otherwise it
                        // returns false and leaves the holder as it is.
                        if (MyApp.prefs.isShowPagePercent()) {
                            String text = MyApp.prefs.formatPageLabel(pos, actViewImage.this.getRealPage(), "%");
                            AppUtils.setText(holder.getLabel(), text);
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            };
        }

        return fileInfo;
    }

    private void onToonModeClick(View view) {
        try {
            // While busy, a click only goes back to page 0 and opens nothing.
            if (busy) {
                goToPage(0);
                return;
            }
            if (getCurrentView() == null) {
                return;
            }

            // A file name that does not parse ends the click silently.
            FileRecord record = FileRecord.parse(getCurrentView().getFileName());
            if (record == null) {
                return;
            }
            // The first segment is read before clearAll, because the record is reloaded from it
            // afterwards.
            String fileName = record.getFirstSegment();
            record.clearAll();
            record.reload(fileName);
            record.setStarred(true);
            // Min page and current page are both reset to 0, so the toon-mode request always opens
            // from the start.
            record.setMinPage(0);
            record.setCurrentPage(0);
            String[] texts = { record.toString() };
            // The request carries the record's string form as its only text.
            sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, texts);
        } catch (Exception ignored) {
        }
    }

    private void updateButtons() {
        // When controls cannot be shown, the page state is cleared and orientation is updated.
        // Neither layout's visibility is touched.
        if (!canShowControls()) {
            clearPageState();
            updateOrientationState();
            return;
        }
        boolean autoScrollEnabled = MyApp.prefs.isAutoScrollEnabled();
        boolean showPageView = true;
        boolean showSecondary = false;
        boolean autoScroll = autoScrollEnabled && (pageState.isScrolling() || pageState.isPlaying());
        // At most one of the two layouts is shown. The page view stays visible only when the
        // auto-scroll button preference is on and playback is running. In every other case the
        // secondary layout is shown only while auto-scroll is enabled and the viewer is scrolling
        // or playing.
        if (!MyApp.prefs.isImageAutoScrollButton() || !isAutoPlaying()) {
            showSecondary = autoScroll;
            showPageView = false;
        }

        AppUtils.toggleGone(findSecondaryLayout(), showSecondary);
        AppUtils.toggleGone(findPageView(), showPageView);
        updateBookmarkIcon();
    }

    static void refreshBookmarkIcon(actViewImage image) {
        image.updateBookmarkIcon();
    }

    static void refreshLayout(actViewImage image) {
        image.relayoutViews();
    }

    private void unregisterReceivers() {
        try {
            unregisterTimeReceiver();
            // The media key listener stays registered when the keep-media-keys preference is on.
            if (!MyApp.prefs.keepMediaKeys()) {
                BluetoothMediaKeys.releaseIfIdle(viewType);
            }
        } catch (Exception ignored) {
        }
    }

    // The image picker's listener: a new auto-crop level goes to the open view, which reloads
    // the image with it.
    private ScreenOptionsPanel.Listener getRotateListener() {
        // Created on first use and reused afterwards.
        if (screenOptionsListener == null) {
            screenOptionsListener = new ScreenOptionsPanel.Listener() {
                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onLockOneChanged() {
                    // Base handling runs first. Both lock changes then reapply the rotation
                    // through onRotationChanged.
                    super.onLockOneChanged();
                    onRotationChanged();
                }

                @Override
                public void onLockTwoChanged() {
                    super.onLockTwoChanged();
                    onRotationChanged();
                }

                @Override
                public void onRotationChanged() {
                    // Without a viewer the rotation is not applied and the session is not updated.
                    if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                        return;
                    }
                    try {
                        actViewImage.accessCurrentView(actViewImage.this).setViewRotateAngle(MyApp.prefs.getRotation());
                        actViewImage.this.saveViewerState();
                        MyApp.prefs.clearNotice();
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return screenOptionsListener;
    }

    private void confirmAction(String path, DialogInterface dialog, int which) {
        // Only the path is used. The dialog and the button index are ignored.
        FileBrowser.getCache().openContent(actViewImage.this, getMessageHandler(), new ImageViewCallback(actViewImage.this), path, ContentType.AUTO, false);
    }

    private void updateBackground(boolean visible) {
        try {
            AppUtils.toggleGone(findPageView(), visible);
            // If the current view is missing, the exception is swallowed after the page view
            // visibility has already changed.
            getTouchHandler().setTintRes(actViewImage.this.getBaseContext(), getCurrentView().getBackColorInt());
        } catch (Exception ignored) {
        }
    }

    static void restoreViewState(actViewImage image) {
        image.restoreState();
    }

    static void rebuildViewer(actViewImage image) {
        image.rebuildViews();
    }

    private BroadcastReceiver createTimeReceiver() {
        try {
            return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent or null action ends handling before anything is forwarded.
                    if (intent == null) {
                        return;
                    }
                    try {
                        String action = intent.getAction();
                        if (action == null) {
                            return;
                        }
                        // Every broadcast with an action is forwarded first, before the time and
                        // battery branches below.
                        ReceiverUtils.onBroadcast(actViewImage.this.getApplicationContext(), intent);
                        boolean playing;
                        // Playback counts as active when auto-play is running or speech is in
                        // PLAY. In that case the screen is kept awake on every broadcast, not just
                        // on time ticks.
                        if (!actViewImage.this.isAutoPlaying() && TtsManager.getState() != SpeechState.PLAY) {
                            playing = false;
                        } else {
                            playing = true;
                        }
                        if (playing) {
                            MyApp.prefs.keepAwake();
                        }
                        // The action is matched with contains, not equals. A time tick refreshes
                        // the clock label, the screen lock, the status info and the per-tick
                        // preference hook, in that order.
                        if (action.contains("android.intent.action.TIME_TICK")) {
                            MyApp.prefs.updateTimeLabel(actViewImage.this);
                            AppController prefs = MyApp.prefs;
                            actViewImage image = actViewImage.this;
                            prefs.updateScreenLock(image, actViewImage.getKeepScreenOn(image), actViewImage.accessScreenWakeLock(actViewImage.this), playing);
                            actViewImage.updateStatusInfo(actViewImage.this);
                            MyApp.prefs.updateTimeLabel(actViewImage.this);
                        } else if (action.contains("android.intent.action.BATTERY_CHANGED")) {
                            MyApp.prefs.updateBattery(actViewImage.this, intent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
        } catch (Exception ignored) {
            // If the receiver cannot be built, null is returned, so callers must accept a null
            // receiver.
            return null;
        }
    }

    private SettingsPage2.SettingsListener getOptionListener() {
        // Created on first use and reused afterwards.
        if (optionListener == null) {
            optionListener = new SettingsPage2.SettingsListener() {
                private void saveLayoutChoice(ViewLayout layout, DialogInterface dialog, int which) {
                    MyApp.prefs.addEntryWithView(actViewImage.this.getApplicationContext(), actViewImage.this.getBookPath(), layout, MyApp.prefs.getViewRight());
                }

                private static void ignoreChoice(DialogInterface dialog, int which) {
                }

                private void applyLayoutChange(ViewLayout layout, ViewLayout newLayout, DialogInterface dialog) {
                    actViewImage.accessChangeLayout(actViewImage.this, layout, newLayout);
                }

                @Override
                public AppCompatActivity getActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onFirstPicked() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSecondPicked() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionTwoChanged() {
                    try {
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        // The local settings are reapplied only when setCutSpace reports true.
                        if (!actViewImage.accessCurrentView(actViewImage.this).setCutSpace(MyApp.prefs.isCutSpaceEnabled())) {
                            return;
                        }
                        actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public String getCurrentKey() {
                    return actViewImage.this.getBookPath();
                }

                @Override
                public void onOptionOneChanged() {
                    try {
                        if (actViewImage.isBusyOf(actViewImage.this)) {
                            return;
                        }
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            actViewImage.accessCurrentView(actViewImage.this).stopAnimation();
                        } else {
                            actViewImage.accessCurrentView(actViewImage.this).startAnimation();
                        }
                        // The cache is cleared before the animated-GIF flag changes, and the local
                        // settings are reapplied after the message is shown.
                        actViewImage.accessCurrentView(actViewImage.this).clearCache();
                        actViewImage.accessCurrentView(actViewImage.this).setAniGif(MyApp.prefs.isViewAnimated());
                        if (MyApp.prefs.isViewAnimated()) {
                            MessageDispatcher.showResource(actViewImage.this.getApplicationContext(), LogFilter.ERROR, 2131821714);
                        } else {
                            MessageDispatcher.showTextWithFlag(actViewImage.this.getApplicationContext(), LogFilter.SYSTEM, "Animation is off", false);
                        }
                        actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionFourChanged() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        // While loading, only the session is updated. Otherwise the full local
                        // settings for the source path are reapplied.
                        if (actViewImage.isBusyOf(actViewImage.this)) {
                            actViewImage.this.saveViewerState();
                        } else {
                            actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onClosed() {
                    actViewImage.getPageController(actViewImage.this).onSettingsClosed(actViewImage.this);
                }

                @Override
                public void onOptionFiveChanged() {
                    try {
                        if (actViewImage.isBusyOf(actViewImage.this)) {
                            return;
                        }
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        // This option only takes effect in the two-page layout.
                        if (actViewImage.accessCurrentView(actViewImage.this).getOption().splitMode != ViewLayout.TWO_PAGE) {
                            return;
                        }
                        actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onChoiceChanged(ViewLayout layout, ViewLayout newLayout, boolean flag) {
                    try {
                        actViewImage.activeImageId = -1;
                        actViewImage.this.cancelAutoScrollTimer(true);
                        // The current layout is read before any dialog opens. The deferred handler
                        // therefore dispatches from the layout in effect at that moment, not the
                        // one at dismissal.
                        ViewLayout currentLayout = actViewImage.getSplitModeFor(actViewImage.this);
                        // The dialog appears only when the flag is set and a value is already
                        // saved for this file. Otherwise the change is dispatched at once.
                        if (flag && MyApp.prefs.hasKeyValue(actViewImage.this.getApplicationContext(), actViewImage.this.getBookPath())) {
                            // Ask whether the new layout is kept for this file before applying it
                            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(actViewImage.this);
                            builder.setMessage(2131820862).setPositiveButton(2131822281, (dialog, which) -> saveLayoutChoice(newLayout, dialog, which)).setNegativeButton(2131820715, (dialog, which) -> ignoreChoice(dialog, which)).setOnDismissListener((dialog) -> applyLayoutChange(currentLayout, newLayout, dialog));
                            ThemeUtils.showDialog(actViewImage.this.getApplicationContext(), builder);
                        } else {
                            actViewImage.accessChangeLayout(actViewImage.this, currentLayout, newLayout);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionThreeChanged() {
                    try {
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.openNextImageOf(actViewImage.this, actViewImage.this.getBookPath(), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onToggleChanged() {
                    try {
                        if (actViewImage.accessCurrentView(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.accessCurrentView(actViewImage.this).clearCache();
                        actViewImage.accessCurrentView(actViewImage.this).setTwoPageMode(MyApp.prefs.isTwoPageMode());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onValueApplied() {
                    try {
                        actViewImage.accessCurrentView(actViewImage.this).setViewDirect(MyApp.prefs.getViewRight());
                        actViewImage.refreshViewer(actViewImage.this);
                        // While loading, the viewer is rebuilt and a webtoon refresh message is
                        // forwarded. A finished load only gets the direction change and a refresh.
                        if (actViewImage.isBusyOf(actViewImage.this)) {
                            actViewImage.rebuildViewer(actViewImage.this);
                            actViewImage.callPostMessageWithArg(actViewImage.this, MessageCode.WM_UPDATE_ALL_IMAGE_WEBTOON, 500, new String[0]);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return optionListener;
    }

    private static void onDialogDismiss(DialogInterface dialogInterface) {
    }

    private void updateAutoScrollIcon(boolean isScrolling) {
        int iconRes;
        if (isScrolling) {
            iconRes = 2131231476;
        } else {
            iconRes = 2131231475;
        }

        // The same icon is applied to the quick menu, the bottom dialog and the page view. An
        // exception stops the remaining updates without reaching the caller.
        try {
            // 빠른 메뉴 아이콘 변경
            if (buttonMenu != null) {
                buttonMenu.updateState(ButtonId.BUTTON_AUTO_SCROLL, iconRes);
            }

            // 하단 메뉴 아이콘 변경
            if (dialog != null && dialog.getIconSeven() != null) {
                dialog.getIconSeven().setImageResource(iconRes);
            }

            ImageView navIcon = (ImageView) findPageView().findViewById(R.id.btnAutoScroll);
            if (navIcon != null) {
                navIcon.setImageResource(iconRes);
            }

            // The keep-screen background follows the scrolling state only when that option is on.
            // Otherwise it is always turned off.
            if (MyApp.config.isAutoScrollKeepScreen()) {
                updateBackground(isScrolling);
            } else {
                updateBackground(false);
            }
        } catch (Exception e) {
        }
    }

    private void refreshDisplay() {
        try {
            // When controls cannot be shown, only the page state is cleared and the orientation
            // state updated. Nothing else is refreshed.
            if (!canShowControls()) {
                clearPageState();
                updateOrientationState();
                return;
            }

            if (MyApp.config.isTtsControlBarEnabled()) {
                updateButtons();
                reloadPage();

                String backColor = getCurrentView().getBackColor_Real();
                getTouchHandler().setTintHex(this, backColor);

                updateBookmarkIcon();
                stopSession();
            } else {
                hideBottomBar();
            }
        } catch (Exception e) {
        }
    }

    static void showFileName(actViewImage actviewimage, String fileName) {
        actviewimage.displayFileName(fileName);
    }

    static void updateLayoutOf(actViewImage actviewimage) {
        actviewimage.updateLayout();
    }

    private void registerAppListeners() {
        try {
            // Bluetooth permissions are requested only once per activity instance. The other
            // registrations run on every call.
            if (!isDeferred) {
                isDeferred = true;
                BluetoothMediaKeys.requestBluetoothPermissions();
            }
            registerTimeReceiver();
            ConnectCounter.attach(getApplicationContext(), screenReceiver);
            MyApp.config.registerActivity(this);
            MyApp.config.setActivityListener(this, null);
            BluetoothMediaKeys.startMediaSession(this, viewType, MyApp.config.isBluetoothEnabled(), createPageListener());
        } catch (Exception e) {
        }
    }

    private void releaseResources() {
        try {
            pageNavigator.onRelease();
            if (getCurrentView() != null) {
                getCurrentView().getAppFile().close();
            }
        } catch (Exception e) {
        }
    }

    private WebtoonViewController.ViewerEventListener createWebtoonListener() {
        return new WebtoonViewController.ViewerEventListener() {
            @Override
            public int computeOffset(int i, int i2) {
                // With horizontal reversal, the position is mirrored within the count. With i2 =
                // 10 items, index 2 maps to 7 and index 9 maps to 0.
                if (actViewImage.getPageAdapter(actViewImage.this) != null && actViewImage.getPageAdapter(actViewImage.this).isHorzReverse()) {
                    return (i2 - 1) - i;
                }
                return i;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return actViewImage.this;
            }

            @Override
            public void showMessage(String str) {
                actViewImage.getController(actViewImage.this).showToast(actViewImage.this.getBaseContext(), str);
            }

            @Override
            public boolean onScrollEnd(WebtoonViewController webtoonViewController, boolean z) {
                actViewImage.this.openNeighborFileChecked(z);
                return true;
            }

            @Override
            public boolean onLongPressEvent(WebtoonViewController webtoonViewController, MotionEvent motionEvent) {
                try {
                    if (actViewImage.getTouchListener(actViewImage.this) != null) {
                        ActionCommand command = actViewImage.this.dispatchTouchResult(TouchGesture.LONG_PRESS, motionEvent);
                        return actViewImage.getTouchListener(actViewImage.this).onCommandLongPress(motionEvent, command);
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public boolean shouldIntercept(WebtoonViewController webtoonViewController) {
                actViewImage.callPostMessage(actViewImage.this, MessageCode.WM_VIEW_CHANGE, new String[0]);
                return true;
            }

            @Override
            public boolean onPageSelected(WebtoonViewController webtoonViewController, int i) {
                actViewImage.setCurrentPage(actViewImage.this, i);
                return true;
            }

            @Override
            public boolean onTap(MotionEvent motionEvent, InputSource source, PointerButton direction, TouchGesture gesture, boolean z) {
                actViewImage image = actViewImage.this;
                return image.handleTouchZone(image.webtoonView, motionEvent, source, direction, gesture, z);
            }

            @Override
            public boolean onSingleTap(WebtoonViewController webtoonViewController, MotionEvent motionEvent) {
                return actViewImage.handleSingleTap(actViewImage.this, motionEvent);
            }

            @Override
            public void onScrolled(int i, int i2) {
                // Scroll updates are kept only when both values exceed 100. Smaller values leave
                // pageOffset and lastSeekValue unchanged and send no WM_LIST_TYPE_WEBTOON message.
                if (i > 100 && i2 > 100) {
                    actViewImage.setPageOffset(actViewImage.this, i);
                    actViewImage.setLastSeekValue(actViewImage.this, i2);
                    actViewImage.callPostMessageWithArg(actViewImage.this, MessageCode.WM_LIST_TYPE_WEBTOON, 100, new String[0]);
                }
            }
        };
    }

    private boolean onFindKey(View view, int code, KeyEvent keyEvent) {
        // Reacts only to the release (ACTION_UP, 1) of the Enter key (KEYCODE_ENTER, 66). One
        // press therefore runs one search, and the key-down event is left unconsumed.
        if (keyEvent == null || keyEvent.getAction() != 1 || code != 66) {
            return false;
        }
        btnTextFindNextClick(view);
        return true;
    }

    private void refreshTtsState() {
        updateTtsState(TtsManager.getState());
    }

    private void setToolbarVisible(boolean visible) {
        AppUtils.toggleGone(findViewById(R.id.hodumBanner), visible);
    }

    private boolean handleControlCommand(ShortcutAction action, MediaKeyAction keyAction, boolean hasKeyAction) {
        if (action == ShortcutAction.TTS) {
            // With toggle-only media keys, PLAY and PAUSE both become a toggle. The action taken
            // then depends on whether TTS is already running.
            if (MyApp.config.isMediaKeyToggleOnly()) {
                keyAction = MediaKeyAction.PLAY_TOGGLE;
            }
            if (keyAction == MediaKeyAction.PLAY) {
                reloadImages(false);
            } else if (keyAction == MediaKeyAction.PAUSE) {
                resumeSession();
            } else if (!pageState.isPlaying()) {
                startTtsOrSpeak(false);
            } else {
                toggleTtsPause();
            }
            return true;
        }
        if (action == ShortcutAction.AUTO_SCROLL) {
            if (MyApp.config.isMediaKeyToggleOnly()) {
                keyAction = MediaKeyAction.PLAY_TOGGLE;
            }
            if (keyAction == MediaKeyAction.PLAY) {
                startAutoScroll();
            } else if (keyAction == MediaKeyAction.PAUSE) {
                cancelAutoScrollTimer(true);
            } else {
                btnQuickMenu_AutoScrollClick(null);
            }
            return true;
        }
        if (action == ShortcutAction.PAGE_PREV) {
            // Outside webtoon list mode, a running page animation is finished before scrolling
            // starts.
            if (!busy && getCurrentView() != null) {
                getCurrentView().cancelTransition();
            }
            scrollPage(false);
            return true;
        }
        if (action == ShortcutAction.PAGE_NEXT) {
            if (!busy && getCurrentView() != null) {
                getCurrentView().cancelTransition();
            }
            scrollPage(true);
            return true;
        }
        if (action == ShortcutAction.FILE_PREV) {
            openNeighborFile(false);
            return true;
        }
        if (action == ShortcutAction.FILE_NEXT) {
            openNeighborFile(true);
            return true;
        }
        if (action == ShortcutAction.SPEED_FAST) {
            previousPageView();
            return true;
        }
        if (action == ShortcutAction.SPEED_SLOW) {
            nextPageView();
            return true;
        }
        // Returns false for any action not listed, so the caller can tell that nothing handled it.
        return false;
    }

    private ViewAlphaHelper.ViewActions createQuickMenuListener() {
        return new ViewAlphaHelper.ViewActions() {
            @Override
            public void onAttach(View view) {
                actViewImage.this.btnQuickMenu_AutoScrollClick(view);
            }

            @Override
            public void onDetach(View view) {
                actViewImage.this.btnQuickMenu_AutoScroll_OptionClick(view);
            }

            @Override
            public boolean isEnabledFor(View view) {
                actViewImage.onQuickMenuLongClick(actViewImage.this, view);
                return true;
            }

            @Override
            public void onShowView(View view) {
                actViewImage.this.btnQuickMenu_TTSClick(view);
            }

            @Override
            public void onHideView(View view) {
                actViewImage.this.btnQuickMenu_TTS_OptionClick(view);
            }

            @Override
            public void onUpdateView(View view) {
                actViewImage.this.btnQuickMenu_TTS_PauseClick(view);
            }

            @Override
            public void onSelectView(View view) {
                actViewImage.this.btnControl_TTS_PlayCurClick(view);
            }

            @Override
            public void onDeselectView(View view) {
                actViewImage.this.btnControl_TTS_PlayNextClick(view);
            }

            @Override
            public void onFocusView(View view) {
                actViewImage.this.btnControl_TTS_PlayPrevClick(view);
            }

            @Override
            public void onBlurView(View view) {
                actViewImage.this.btnControl_TTS_PosRestoreClick(view);
            }

            @Override
            public void onResetView(View view) {
                actViewImage.this.btnControl_TTS_TimerClick(view);
            }
        };
    }

    private void onTouchOptionClick(View view) {
        try {
            // If reading the lock setting throws, the option message is still posted.
            if (MyApp.config.isTouchLocked()) {
                return;
            }
        } catch (Exception e) {
        }
        sendMessageNow(MessageCode.WM_TOUCH_VIEW_OPTION);
    }

    private void updateTtsState(SpeechState state) {
        try {
            boolean isSpeaking = state.isSpeaking();
            boolean isPaused = state.isPaused();

            // When the page state says TTS is not running, the speaking and paused flags from
            // TtsManager are ignored and treated as false.
            if (!pageState.isPlaying()) {
                isSpeaking = false;
                isPaused = false;
            }

            int iconRes = isSpeaking ? 2131231500 : 2131231501;

            if (buttonMenu != null) {
                buttonMenu.updateState(ButtonId.BUTTON_TTS, iconRes);
            }

            if (dialog != null && dialog.getIconOne() != null) {
                dialog.getIconOne().setImageResource(iconRes);
            }

            ImageView fullControl = (ImageView) findSecondaryLayout().findViewById(R.id.btnTTS);
            if (fullControl != null) {
                fullControl.setImageResource(iconRes);
            }

            if (MyApp.config.isTtsControlBarEnabled() && pageState.isPlaying() && TtsManager.getState().isSpeaking()) {
                refreshDisplay();
            } else {
                hideBottomBar();
            }

            updateLockIcon(isPaused, !isSpeaking);
            MyApp.config.setTtsState(this, isSpeaking && isPaused);

            if (!canShowControls()) {
                clearPageState();
            }

            setupNextButton(isSpeaking);
        } catch (Exception e) {
        }
    }

    private void startUpdateTimer() {
        if (pageState.sleepEndTime > 0L) {
            // 슬립 타이머가 설정된 경우 주기적으로 만료 여부를 확인합니다.
            try {
                // Only one timer is created, so calling this again while it runs changes nothing.
                if (pageTimer == null) {
                    pageTimer = new Timer();
                    // Runs on the Timer thread, first after 500 ms and then every 1500 ms. It only
                    // sends messages and has refreshPage run on the UI thread. The null check lets a
                    // cancelled timer stop acting on its next run.
                    pageTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (getPageTimer(actViewImage.this) == null) {
                                    return;
                                }
                                // The timer counts as expired when no end time is set or the end
                                // time has passed. While an end time is set, the title bar date
                                // message is sent on every tick. Any exception is treated like
                                // expiry.
                                boolean expired = true;
                                if (actViewImage.this.pageState.sleepEndTime > 0L) {
                                    if (actViewImage.this.pageState.sleepEndTime > System.currentTimeMillis()) {
                                        expired = false;
                                    }
                                    callPostMessage(actViewImage.this, MessageCode.WM_TITLE_BAR_UPDATE_DATE, new String[0]);
                                }
                                if (expired) {
                                    runOnUiThread(() -> refreshViewer(actViewImage.this));
                                }
                            } catch (Exception e) {
                                runOnUiThread(() -> refreshViewer(actViewImage.this));
                            }
                        }
                    }, 500L, 1500L);
                }
            } catch (Exception e) {
            }
        } else {
            cancelUpdateTimer();
        }
    }

    static boolean isBusyOf(actViewImage actviewimage) {
        return actviewimage.busy;
    }

    static boolean checkViewReady(actViewImage actviewimage) {
        return actviewimage.isViewReady();
    }

    static void scrollToPageOf(actViewImage actviewimage, int i, boolean z) {
        actviewimage.scrollToPage(i, z);
    }

    static boolean checkAutoScrollState(actViewImage actviewimage) {
        return actviewimage.isAutoPlayingFlagCheck();
    }

    static void updateView(actViewImage actviewimage, int i, boolean z) {
        actviewimage.goToPage(i, z);
    }

    private void onBackPressedAction() {
        BackKeyAction mode = MyApp.config.getAppBackKey();
        long currentTime = System.currentTimeMillis();

        switch (mode) {
            case CLOSE:
                exitViewer();
                break;
            case CLOSE_CONFIRM:
                confirmAction(ReaderState.VIEW_EXIT);
                break;
            case CLOSE_DOUBLE_TAB:
                // 300ms 이내에 다시 누르면 종료합니다.
                if ((currentTime - lastActionTime) < 300L) {
                    lastActionTime = 0L;
                    exitViewer();
                    break;
                }
                lastActionTime = currentTime;
                break;
            default:
                break;
        }
    }

    private String buildTitle(int n) {
        return pageCaption(n);
    }

    private boolean showFontSizeDialog(View view) {
        try {
            FontSizeDialog dialog = new FontSizeDialog(this, new ImageDialogCallback(this));
            dialog.show();
        } catch (Exception e) {
        }
        // Always returns false, whether or not the dialog could be shown.
        return false;
    }

    private void updateLockIcon(boolean isPaused, boolean hasSpeech) {
        int iconRes = isPaused ? 2131231232 : 2131231233;
        try {
            if (dialog != null && dialog.getIconTwo() != null) {
                dialog.getIconTwo().setImageResource(iconRes);
            }
            ImageView secondary = (ImageView) this.findSecondaryLayout().findViewById(R.id.action_lock);
            secondary.setImageResource(iconRes);

            updateBookmarkState();
        } catch (Exception e) {
        }
    }

    private void cancelUpdateTimer() {
        Timer tm = pageTimer;
        if (tm != null) {
            try {
                // The field is cleared before cancel so a running task sees null and returns. The
                // finally block keeps it null even if cancel throws.
                pageTimer = null;
                tm.cancel();
            } catch (Exception e) {
            } finally {
                pageTimer = null;
            }
        }
    }

    static ViewGroup getContainer(actViewImage actviewimage) {
        return actviewimage.rootLayout;
    }

    static void uploadSyncAfterCloseOf(actViewImage actviewimage) {
        actviewimage.uploadSyncAfterClose();
    }

    static void updateTitleColorsOf(actViewImage actviewimage, boolean z) {
        actviewimage.applyBackColor(z);
    }

    private boolean tryStartTts() {
        if (!MyApp.config.isExitOnSleepTimer()) {
            return false;
        }
        MyApp.config.exitApp(this);
        return true;
    }

    private void rebuildHelper() {
        try {
            callStateMonitor = CallStateMonitor.stop(this, callStateMonitor);
        } catch (Exception e) {
        }
    }

    private boolean isReversedDirection(boolean z) {
        // In RIGHT_LEFT page direction the flag is inverted. In every other direction it is
        // returned as given.
        return MyApp.config.getPageDirection()
                == PageDirection.RIGHT_LEFT ? !z : z;
    }

    private void onLinkMenuDismissed(View view, DialogInterface dialogInterface) {
        // A pinned link menu stays open when the dialog is dismissed.
        if (!MyApp.config.isLinkMenuPinned()) {
            onHideLinkMenu(view);
        }
    }

    private void setupLongClick(View view) {
        if (view == null) {
            return;
        }
        try {
            view.setOnLongClickListener(v -> onLongPress(v));
        } catch (Exception e) {
        }
    }

    private void openFilePicker() {
        // A sync task starts only with both pro access and feature access and a non-empty current
        // file name.
        if (!FeatureGate.ensureProAccess(this)) {
            return;
        }
        try {
            if (!FeatureGate.ensureFeatureAccess(this, false)) {
                return;
            }
            String nm = currentFileName();
            if (nm.isEmpty()) {
                return;
            }
            SyncManager.SyncCallback callback = new SyncManager.SyncCallback() {
                @Override
                public void onSuccess(String str) {
                    super.onSuccess(str);
                }

                @Override
                public void onFailure(String str) {
                    // On failure, the error text is passed on with WM_FILE_OPEN_REQ.
                    super.onFailure(str);
                    actViewImage.callPostMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ, new String[]{str});
                }
            };
            SyncManager.startSyncTask(this, true, nm, callback);
        } catch (Exception e) {
        }
    }

    static KeyBindings keyBindingsOf(actViewImage actviewimage) {
        return actviewimage.keyBindings;
    }

    static void rebuildHelperStatic(actViewImage actviewimage) {
        actviewimage.rebuildHelper();
    }

    static void setAutoScrollActiveOf(actViewImage actviewimage, boolean z) {
        actviewimage.setAutoScrollActive(z);
    }

    private void setSleepTimer() {
        try {
            // 분 단위 설정
            long ms = MyApp.config.getSleepMinutes() * 60000L;
            if (ms <= 0L) {
                pageState.sleepEndTime = 0L;
            } else {
                pageState.sleepEndTime = System.currentTimeMillis() + ms;
            }
            // Without access, the timer is always turned off, even after a valid end time was
            // computed.
            if (!FeatureGate.ensureAccess(this)) {
                pageState.sleepEndTime = 0L;
            }
        } catch (Exception e) {
        }
    }

    private boolean handleBack(boolean z) {
        return handleBackNavigation(z, true);
    }

    private SourceInfo resolveSource(String sourceKey) {
        return MyApp.config.getSourceInfo(this, sourceKey);
    }

    private boolean onLongPress(View view) {
        onPageInfoClickOrLongPress(view);
        // Returning false leaves the long click unconsumed.
        return false;
    }

    private void loadFileList(List files, String title) {
        try {
            // busy is set here and is not cleared in this method. While it is true,
            // handleControlCommand does not call finishAnimation on the hidden page view.
            busy = true;

            AppUtils.showView(webtoonView);
            AppUtils.hideView(getCurrentView());

            releaseResources();
            applyViewSettings();

            // The adapter receives its own copy of the list, so later changes to files do not
            // change the items shown.
            List list = new ArrayList<>(files);

            webtoonView.setZoomEnabled(MyApp.config.isWebtoonZoomEnabled());
            // The adapter is marked not ready before its items are cleared and replaced. The
            // viewer is rebuilt before setItems is called.
            webtoonAdapter.setReady(false);
            webtoonAdapter.clear();
            webtoonAdapter.reset();
            rebuildViewer();
            webtoonAdapter.setItems(list, true);
            webtoonAdapter.setTitle(title);

            // The start page falls back from readerSettingsListener.pageIndex to pendingPageIndex and then to
            // 0. pendingPageIndex is reset to -1 right after, so a stored value is used only once.
            int index = pageNavigator.getPageIndex();
            if (index < 0) {
                index = pendingPageIndex;
            }
            if (index < 0) {
                index = 0;
            }
            int ix = -1;
            pendingPageIndex = -1;
            pageNavigator.setPageIndex(index);

            // 묶음(그룹) 순번을 실제 목록 위치로 바꿉니다.
            if (index > 0) {
                // Walks the list and counts groups. Every item whose text differs, ignoring case,
                // from the current group text opens the next group, and ix numbers the groups from
                // 0. When the group number reaches index, index becomes that item's list position.
                // Example: texts A, A, B, B, B, C with index 2 give groups at positions 0, 2 and
                // 5, so pageIndex becomes 5. If index is larger than the number of groups,
                // pageIndex keeps the group number unchanged.
                String idx = "";
                for (int i = 0; i < list.size(); i++) {
                    BitmapUtils.TaggedText tt = (BitmapUtils.TaggedText) list.get(i);
                    if (!idx.equalsIgnoreCase(tt.text)) {
                        idx = tt.text;
                        if (++ix == index) {
                            pageNavigator.setPageIndex(i);
                            index = i;
                            break;
                        }
                    }
                }
            }

            // Prefetch starts from the resolved list position. If it fails, the failure is ignored
            // so the page message is still scheduled 200 ms later.
            try {
                PagePrefetcher.startPrefetch(this, index);
            } catch (Exception e) {
            }

            onHideLinkMenu(null);
            sendDelayedMessage(MessageCode.WM_FILE_TOON_PAGE, 200);
        } catch (Exception e) {
        }
    }

    private void uploadCurrentFile() {
        if (!FeatureGate.ensureProAccess(this)) {
            return;
        }
        try {
            if (!FeatureGate.ensureFeatureAccess(this, false)) {
                return;
            }
            MyApp.config.postMessage(MessageCode.WM_SYNC_UPLOAD_ONE_FILE.getCode(), new String[]{currentFileName()});
        } catch (Exception e) {
        }
    }

    static NavigationHistory navigationHistoryOf(actViewImage actviewimage) {
        return actviewimage.navigationHistory;
    }

    static void closeReader(actViewImage actviewimage) {
        actviewimage.exitViewer();
    }

    static void showCloseDialogOf(actViewImage actviewimage, ReaderState type, String value) {
        actviewimage.showCloseDialog(type, value);
    }

    private void checkSleepTimer() {
        try {
            long endTime = pageState.sleepEndTime;
            // On expiry, the end time is reset to 0 first, so the checks below cancel the timer.
            // Then speech stops, and the app exits if exit on sleep timer is set.
            if (endTime > 0L && endTime <= System.currentTimeMillis()) {
                pageState.sleepEndTime = 0L;
                cancelUpdateTimer();
                dispatchMessage(MessageCode.TTS_SPEAK_STOP);
                tryStartTts();
            }
            if (pageState.sleepEndTime <= 0L) {
                cancelUpdateTimer();
            }
            updateBookmarkIcon();
            // The end time is stored on every check, as 0 when the timer is off. The checking
            // timer is restarted only while an end time remains.
            MyApp.config.setSleepTimerEnd(this, pageState.sleepEndTime);
            if (pageState.sleepEndTime > 0L) {
                startUpdateTimer();
            }
        } catch (Exception e) {
        }
    }

    private boolean handleBackNavigation(boolean z, boolean z2) {
        AppUtils.clearCurrentFocus(this);
        // Closing pending views takes priority. Auto play is cancelled only when nothing was
        // closed and z is set. Returns false when neither happens.
        if (clearPendingViews(false, z2)) {
            return true;
        }
        if (z && isAutoPlaying()) {
            cancelAutoScroll();
            return true;
        }
        return false;
    }

    private ViewLayout getSourceSettings(String sourceKey) {
        return resolveSource(sourceKey).getOption();
    }

    private void onToggleButtonClick(View view) {
        tryFinish();
    }

    private void initToolbarButtons(boolean showBanner) {
        try {
            // In full screen the banner is always hidden, whatever the argument says.
            if (isFullScreen()) {
                showBanner = false;
            }
            try {
                coverImage = (ImageView) findViewById(R.id.btnCal);
                if (coverImage != null) {
                    coverImage.setOnClickListener(v -> onToggleButtonClick(v));
                    setupLongClick(coverImage);
                }
                updateBanner(showBanner);
            } catch (Exception e) {
            }
            updateToolbarIcons(showBanner);
            updateAdState(true);
        } catch (Exception e) {
        }
    }

    private boolean tryUploadFile() {
        if (!FeatureGate.ensureProAccess(this)) {
            return false;
        }
        uploadIfNeeded();
        return true;
    }

    static FileListView fileListViewOf(actViewImage actviewimage) {
        return actviewimage.fileListView;
    }

    static void handlePenActionOf(actViewImage actviewimage, PenGestureAction action, boolean z, boolean z2) {
        actviewimage.handlePenAction(action, z, z2);
    }

    static void refreshViewStateOf(actViewImage actviewimage) {
        actviewimage.refreshViewState();
    }

    /**
     * TTS is started first and the end time is set next. checkSleepTimer then stores that time and
     * starts the checking timer.
     */
    private void startTtsWithTimer() {
        if (!pageState.isPlaying()) {
            startTtsOrSpeak(false);
        }
        setSleepTimer();
        checkSleepTimer();
    }

    private void resetPlayback() {
        restartPlayback(false);
    }

    private String getSyncMessage() {
        String outMessage = "";

        try {
            // The pending message is cleared first. While a sync is running, the resolved message
            // is stored as pending along with its time, and an empty string is returned. Otherwise
            // the message is returned directly.
            SyncManager.pendingMessage = "";
            String message = SyncManager.resolveLocal(this, currentFileName());
            if (SyncManager.isBusy) {
                syncPendingTime = System.currentTimeMillis();
                SyncManager.pendingMessage = message;
            } else {
                outMessage = message;
            }
        } catch (Exception e) {
        }

        return outMessage;
    }

    private void showBackColorDialog(View view, View view2) {
        try {
            if (!FeatureGate.ensureAccess(this)) {
                return;
            }
            ThemeDialog4.showWithColor(this, getCurrentView().getBackColorInt_Real(), new ImageSheetCallback(this, view));
        } catch (Exception e) {
        }
    }

    private void updateToolbarIcons(boolean showBanner) {
        try {
            ImageView imageView = (ImageView) findViewById(R.id.btnFullScreen);
            SystemBarUtils.layoutFloatingButton(getCurrentView(), pageType, imageView, coverImage, showBanner);
        } catch (Exception e) {
        }
    }

    private void uploadIfNeeded() {
        try {
            if (!MyApp.config.isSyncEnabled()) {
                return;
            }
            SyncManager.pendingMessage = "";
            // A pending sync message takes precedence: it is resolved again instead of posting an
            // upload. No upload is posted while the options screen is open.
            if (syncPendingTime > 0L) {
                getSyncMessage();
                return;
            }
            if (actOption.isOpen) {
                return;
            }
            int code = MessageCode.WM_SYNC_UPLOAD.getCode();
            MyApp.config.postMessage(code, new String[]{currentFileName()});
        } catch (Exception e) {
        }
    }

    static IntentLauncher getDocument(actViewImage actviewimage) {
        return actviewimage.leftFilter;
    }

    static void showFileDialogOf(actViewImage actviewimage, View view) {
        actviewimage.showFileDialog(view);
    }

    static void setPageLock(actViewImage actviewimage, boolean z) {
        actviewimage.loadFile(z);
    }

    /**
     * Because the end time is cleared before checkSleepTimer runs, that call cancels the timer and
     * stores 0.
     */
    private void cancelSleepTimer() {
        pageState.sleepEndTime = 0L;
        checkSleepTimer();
    }

    private void restartPlayback(boolean mask) {
        clearPendingViews(true, mask);
    }

    private ReaderCallback createReaderCallback(Context context) {
        return new ReaderCallback() {};
    }

    private void cycleDisplayMode(View view) {
        this.updateTitleText(true);
    }

    /**
     * The floating view is shown only when checkAutoPlay is set, auto scroll or auto play is
     * running, and toggleTtsControlButton returns false. Without a cover image nothing is
     * positioned, and any failure is ignored.
     */
    private void updateBanner(boolean checkAutoPlay) {
        try {
            if (this.coverImage == null) return;
            boolean autoScrolling = this.pageState.isEngineReady() || this.isAutoPlaying();
            boolean show = checkAutoPlay ? autoScrolling : false;
            show = !this.toggleTtsControlButton() ? show : false;
            ImageView miniBar = (ImageView) this.findViewById(R.id.miniProgress);
            SystemBarUtils.positionFloatingView(this.getCurrentView(), this.pageType, this.coverImage, miniBar, show);
        } catch (Exception ignored) {
        }
    }

    /**
     * Off the main thread the count is read under the class-wide monitor. On the main thread it is
     * read without locking, so the UI thread never waits on this lock.
     */
    private int getStateLocked() {
        if (!ThreadUtil.checkMainThread(false)) {
            synchronized (actViewImage.class) {
                return this.getRealPageCount();
            }
        }
        return this.getRealPageCount();
    }

    static WebtoonViewController getPageAdapter(actViewImage image) {
        return image.webtoonAdapter;
    }

    static void openImageOf(actViewImage image, String s) {
        image.openImage(s);
    }

    static void resetScrollState(actViewImage image) {
        image.closeViewer2();
    }

    /**
     * The close message is sent only for a running session. stopReading is still called on the
     * current view, and auto play is reset if active. Failures are swallowed, including when no
     * current view exists.
     */
    private void stopTts() {
        try {
            if (this.pageState.isEngineReady()) {
                this.dispatchMessage(MessageCode.TTS_SPEAK_CLOSE);
            }
            this.getCurrentView().stopReading();
            if (this.isAutoPlaying()) this.cancelAutoScrollTimer(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Without a current view there is nothing to resolve, so NONE is returned.
     */
    private ActionCommand dispatchTouchResult(TouchGesture gesture, MotionEvent motionEvent) {
        if (this.getCurrentView() == null) return ActionCommand.NONE;
        PageType viewMode = this.getCurrentView().getViewType();
        return MyApp.app.getTouchTarget(viewMode, gesture, this.getCurrentView().getWidth(), this.getCurrentView().getHeight(), motionEvent);
    }

    /**
     * Every handled code returns true, including the two cases that break out of the switch. False
     * comes back only when something throws. Because a switch on a null enum throws
     * NullPointerException, a code that fromCode maps to null also ends here as false.
     */
    private boolean handleMessage(Message msg) {
        try {
            MessageCode messageCode = MessageCode.fromCode(msg.what);
            try {
                if (msg.getData() != null) {
                    msg.getData().getString("file");
                }
            } catch (Exception ignored) {
            }

            switch (messageCode) {
                case MSG_HIDE: {
                    ToastHelper.dismiss();
                    return true;
                }
                case MSG_WAIT_WORK: {
                    MessageDispatcher.showResource(this.getApplicationContext(), LogFilter.SYSTEM, 2131821666);
                    return true;
                }
                case MSG_WAIT_CONNECT: {
                    MessageDispatcher.showResource(this.getApplicationContext(), LogFilter.SYSTEM, R.string.dlg_connect_progress);
                    return true;
                }
                case MSG_CONNECT_OK: {
                    return true;
                }
                case MSG_CONNECT_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }

                // Playback is reset before any progress feedback is shown. The progress message is
                // used only when the network progress bar option is on; otherwise the controller
                // status is refreshed instead.
                case MSG_FILE_OPEN_DOWN_START:
                case MSG_FILE_DOWN_START: {
                    this.resetPlayback();
                    if (!MyApp.appController.isNetworkProgressBar()) {
                        MyApp.appController.updateStatusBar(this);
                        break;
                    }
                    MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.dlg_file_progress);
                    break;
                }
                case MSG_FILE_OPEN_DOWN:
                case MSG_FILE_DOWN: {
                    if (!MyApp.appController.isNetworkProgressBar()) {
                        MyApp.appController.updateTitleBar(this);
                    }
                    else {
                        MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.dlg_file_progress);
                    }
                    return true;
                }
                case MSG_FILE_DOWN_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }
                case MSG_FILE_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }
                case MSG_FILE_OPEN_STREAM_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    return true;
                }
                // The download is finished, so the progress message is cleared and the controller
                // refreshed before the next open request is posted. The file name and the two_page
                // flag are both read from the shared FileBrowser result bundle.
                case MSG_FILE_OPEN_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    String file2 = AppUtils.getBundleString(FileBrowser.getCache().getResultBundle(), "file_name");
                    if (AppUtils.getBundleBoolean(FileBrowser.getCache().getResultBundle(), "two_page")) {
                        this.sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_TWOPAGE, file2);
                    }
                    else {
                        // Success and failure both post the toon-mode open request with the string
                        // they receive, so the file is opened whether or not the sync worked.
                        SyncManager.startSyncTask(this, false, file2, new SyncManager.SyncCallback() {
                            @Override
                            public void onSuccess(String s) {
                                super.onSuccess(s);
                                actViewImage.callPostMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, new String[] { s });
                            }

                            @Override
                            public void onFailure(String s) {
                                super.onFailure(s);
                                actViewImage.callPostMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, new String[] { s });
                            }
                        });
                    }
                    return true;
                }
                // A blank two-page open is requested only when the failed download was flagged
                // two_page. Otherwise the error just clears the message and refreshes.
                case MSG_FILE_OPEN_DOWN_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    if (AppUtils.getBundleBoolean(FileBrowser.getCache().getResultBundle(), "two_page")) {
                        this.sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_TWOPAGE_BLANK);
                    }
                    return true;
                }

                case MSG_FILE_RENAME_ERROR:
                case MSG_FILE_OPEN_DOWN_STOP:
                case MSG_FILE_DOWN_STOP:
                case MSG_FILE_PREV_NEXT_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR_FIRST:
                case MSG_FILE_PREV_NEXT_ERROR_LAST:
                {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }

                // With open confirmation on, the user picks the neighbouring file. Otherwise it is
                // opened automatically.
                case MSG_FILE_PREV_NEXT_OK: {
                    String file2 = AppUtils.getBundleString(FileBrowser.getCache().getResultBundle(), "file_name");
                    if (MyApp.appController.isOpenConfirm()) {
                        this.sendMessageNow(MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, file2);
                    }
                    else {
                        this.sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_AUTO, file2);
                    }
                    return true;
                }
                // Work happens only when the reported count is positive. Paths that FileRecord
                // cannot parse are skipped, and each remaining path is passed to openFileWithFlag
                // and addFavorite with false, using its directory flag.
                case MSG_FILE_DELETE_OK: {
                    List pathList = AppUtils.getBundleStringList(FileBrowser.getCache().getResultBundle(), "file_list");
                    int deletedCount = AppUtils.getBundleInt(FileBrowser.getCache().getResultBundle(), "file_count");
                    if (deletedCount > 0) {
                        for (String file2 : (List<String>) pathList) {
                            FileRecord record = FileRecord.parse(file2);
                            if (record == null) continue;
                            MyApp.appController.openFileWithFlag(this, file2, false);
                            MyApp.appController.addFavorite(this, file2, record.isDirectory(), false);
                        }
                        MessageDispatcher.showResource(this.getApplicationContext(), LogFilter.SYSTEM, R.string.msg_file_delete);
                        this.setResult(Activity.RESULT_CANCELED);
                    }
                    return true;
                }
                case MSG_FILE_LIST_ERROR: {
                    return true;
                }

                // All three sync outcomes end the same way. Viewer state is saved only when
                // SyncManager reports that a reload is required.
                case MSG_FILE_SYNC_COPY_OK:
                case MSG_FILE_SYNC_COPY_STOP:
                case MSG_FILE_SYNC_COPY_ERROR:
                {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.checkWindow(this);
                    if (SyncManager.reloadRequired) {
                        this.saveViewerState();
                    }
                    return true;
                }

                default:
                {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Preview and empty panels are toggled in opposite directions, so exactly one of them is
     * visible.
     */
    private void toggleToolbar(boolean hidden) {
        try {
            this.showLoadError();
            AppUtils.toggleGone(this.findViewById(R.id.previewPanel), !hidden);
            AppUtils.toggleGone(this.findViewById(R.id.emptyPanel), hidden);
        } catch (Exception ignored) {
        }
    }

    /**
     * op cycles between 0 and 1. For example, a stored type of 1 becomes 2, which is over 1 and
     * wraps to 0. A stored 3 would become 4 and also wrap to 0. The new value is stored back only
     * when toggling.
     */
    private void updateTitleText(boolean toggle) {
        int n2;
        this.fileInfoType = n2 = MyApp.appController.getFileInfoType();
        if (toggle) {
            // only two display types: wrap back to the first one
            if ((this.fileInfoType = n2 + 1) > 1) {
                this.fileInfoType = 0;
            }
            MyApp.appController.setFileInfoType(this.fileInfoType);
        }

        try {
            TEzViewImage updateCtrlView = this.getCurrentView();
            String fileName2 = updateCtrlView.getDisplayName();
            MyApp.appController.updateFileNameLabel(this, fileName2);
            View thumbContainer = this.getThumbContainer();
            if (thumbContainer != null) {
                EzSimpleTextView thumbNailHelper = (EzSimpleTextView) thumbContainer.findViewById(R.id.txtName);
                thumbNailHelper.setMaxLine(2);
                AppUtils.setText(thumbNailHelper, fileName2);
                AppUtils.setTooltipText(thumbNailHelper, fileName2);
                AppUtils.hideView(thumbContainer.findViewById(R.id.btnInfo));
            }
        }
        catch (Exception ignored) {
        }
    }

    static Timer getPageTimer(actViewImage image) {
        return image.pageTimer;
    }

    static void openImageFileOf(actViewImage image, String s, boolean flag) {
        image.openImageFile(s, flag);
    }

    static void refreshPageLayout(actViewImage image) {
        image.getView();
    }

    /**
     * Only acts on a running session and never while busy. The handler is created first so the
     * pause or resume message has a target.
     */
    private void toggleTtsPause() {
        if (this.busy) return;
        try {
            if (!this.pageState.isEngineReady()) return;
            if (this.handler == null) this.ensureHandler();
            if (this.pageState.isPlaying()) {
                this.dispatchMessage(MessageCode.TTS_SPEAK_PAUSE);
            } else {
                this.dispatchMessage(MessageCode.TTS_SPEAK_RESUME);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Panels refresh only while the second side layout is visible. Focus and system bars are
     * restored and the page loader's container is detached before back navigation runs.
     */
    private void closeViewer() {
        if (AppUtils.isVisible(this.findViewById(R.id.sideLayout2))) {
            MyApp.appController.refreshPanels(this);
        }
        AppUtils.clearCurrentFocus(this);
        this.updateBars(true);
        this.pageLoader.setContainer(null);
        this.handleBackNavigation(false, false);
    }

    private void showFileInfoDialog(View view) {
        try {
            new FileInfoDialog(this, currentFileName(), new FileInfoDialog.DismissCallback()).open();
        } catch (Exception e) {
        }
    }

    private void showLoadError() {
        try {
            MyApp.appController.getStringSafe(this.getBaseContext(), 2131821021);
            AppUtils.setTextFromResource(this.findViewById(R.id.diffW), R.string.dlg_file_error_mark);
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string when no folder matches the current folder path.
     */
    private String getCurrentFolderPath() {
        String result = "";
        Book info = FolderUtil.findFolder(this.getBaseContext(), FileBrowser.getProgressDialog().getFolderPath(this.getBaseContext()));
        if (info != null) result = FolderUtil.getDisplayPath(this.getBaseContext(), info);
        return result;
    }

    static BannerAdManager getPageLoader(actViewImage image) {
        return image.pageLoader;
    }

    static void openNextImageOf(actViewImage image, String s, boolean flag) {
        image.openNextImage(s, flag);
    }

    static void reloadImage(actViewImage image) {
        image.getAutoCropType();
    }

    private void restoreBrightness() {
        this.startTtsOrSpeak(MyApp.appController.isTtsLangSelect());
    }

    /**
     * While busy, the cached view is dropped on every call so the webtoon adapter's current image
     * takes priority. If the adapter is missing, empty, returns null or throws, the lookup falls
     * back to the pdfView layout view. A failed cast or lookup leaves null.
     */
    private TEzViewImage getCurrentView() {
        if (this.busy) {
            imageView = null;
            try {
                WebtoonViewController adapter = this.webtoonAdapter;
                if (adapter != null && adapter.getImageCount() > 0) {
                    TEzViewImage current = this.webtoonAdapter.getCurrentImage();
                    imageView = current;
                    if (current != null) {
                        return current;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (imageView == null) {
            try {
                imageView = (TEzViewImage) findViewById(R.id.pdfView);
            } catch (Exception e2) {
                imageView = null;
            }
        }
        return imageView;
    }

    private void clearPending() {
    }

    static PageNavigator getController(actViewImage image) {
        return image.pageNavigator;
    }

    static FileListView getFileOpenHelper(actViewImage image) {
        return image.getFileListView();
    }

    static void showQuickMenuOf(actViewImage image) {
        image.showQuickMenu();
    }

    /**
     * Nothing starts while busy or when TTS is unsupported or not ready. Auto play is reset first,
     * so auto play and TTS never run together. A running session is stopped and its dialog closed;
     * otherwise the split is cleared before speaking starts.
     */
    private void startTtsOrSpeak(boolean b) {
        try {
            if (this.busy) return;
            if (!FeatureGate.isTtsSupported(this)) return;
            if (!FeatureGate.isTtsReady(this)) return;

            this.ensureHandler();
            if (this.isAutoPlaying()) this.cancelAutoScrollTimer(true);
            if (this.pageState.isEngineReady()) {
                this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
                if (this.dialog5 != null) this.dialog5.close();
            } else {
                this.clearSplit();
                this.pageState.start(this.getBaseContext(), b);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The menu panel is built once and reused. setupMenus runs on every call so the menus are
     * rebuilt against this activity.
     */
    private void initButtonListener() {
        try {
            if (this.buttonMenu == null) {
                this.buttonMenu = new ViewerMenuPanel(this.pageType, this.getThumbContainer(), new HorizontalListView.ItemActionListener() {
                    @Override
                    public boolean onItemClick(View view, HorizontalListView.ItemAdapter.ItemViewHolder itemViewHolder, int position, CellInfo cellInfo) {
                        try {
                            ButtonId id = cellInfo.getType();

                            switch (id) {
                                case BUTTON_FILE_LIST: {
                                    actViewImage.this.showFileOpenDialog(true);
                                    return true;
                                }
                                case BUTTON_FOLDER_LIST: {
                                    actViewImage.this.onFolderListClick(view);
                                    return true;
                                }
                                case BUTTON_BOOKMARK_LIST: {
                                    actViewImage.this.onBookmark_ListClick(view);
                                    return true;
                                }
                                case BUTTON_BOOKMARK_ADD: {
                                    actViewImage.this.onBookmark_AddClick(view);
                                    return true;
                                }
                                case BUTTON_SPLIT: {
                                    actViewImage.onTwoPageCurClickOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_ROTATE: {
                                    actViewImage.onScreenRotateClickOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_CROP: {
                                    actViewImage.toggleAutoCropOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_MARGIN: {
                                    actViewImage.showMarginDialogOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_EFFECT: {
                                    actViewImage.showOptionDialogOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_ANI_GIF: {
                                    actViewImage.bindFileMenuOf(actViewImage.this, view);
                                    return true;
                                }
                                // With TTS auto start on and nothing running, the click goes to
                                // handleViewClick. In every other case it goes to refreshView.
                                case BUTTON_TTS: {
                                    if (MyApp.appController.isTtsAutoStart() && !actViewImage.getAutoScroller(actViewImage.this).isRunning()) {
                                        actViewImage.showFileDialogOf(actViewImage.this, view);
                                    } else {
                                        actViewImage.refreshViewStateOf(actViewImage.this);
                                    }
                                    return true;
                                }
                                case BUTTON_TTS_START: {
                                    actViewImage.updateLayoutOf(actViewImage.this);
                                    return true;
                                }
                                case BUTTON_AUTO_SCROLL: {
                                    actViewImage.showQuickMenuOf(actViewImage.this);
                                    return true;
                                }
                                case BUTTON_FIND: {
                                    actViewImage.this.onMenu_TextFind(view);
                                    return true;
                                }
                                case BUTTON_SYNC_MENU: {
                                    actViewImage.showSyncMenuOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_SCREEN_BRIGHT: {
                                    actViewImage.showFontSizeDialogOf(actViewImage.this);
                                    return true;
                                }
                                case BUTTON_SCREEN_ROTATE: {
                                    actViewImage.this.onScreenRotateClick(view);
                                    return true;
                                }
                                case BUTTON_TOUCH_SETTING: {
                                    actViewImage.this.onTouchSettingClick(view);
                                    return true;
                                }
                                default:
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                        // Unmatched button types, and clicks whose handler throws, fall through to
                        // the default listener behaviour.
                        return super.onItemClick(view, itemViewHolder, position, cellInfo);
                    }

                    @Override
                    public boolean onItemBound(HorizontalListView.ItemAdapter.ItemViewHolder itemViewHolder, int position, CellInfo cellInfo) {
                        try {
                            ListPanel.ItemState state = ListPanel.ItemState.ENABLED;
                            // Image list is disabled when the current folder has no images.
                            if (cellInfo.getType() == ButtonId.BUTTON_IMAGE_LIST) {
                                if (FileBrowser.getProgressDialog().getImageList(actViewImage.this.getApplicationContext()).isEmpty()) {
                                    state = ListPanel.ItemState.DISABLED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_FILE_LIST) {
                                // the file list is only offered inside a non-empty zip, an epub or a pdf
                                if ((actViewImage.accessCurrentView(actViewImage.this).getRootFileType() != FileType.ZIP
                                        || actViewImage.accessCurrentView(actViewImage.this).getFolderListLast().isEmpty())
                                        && actViewImage.accessCurrentView(actViewImage.this).getFileType() != FileType.EPUB
                                        && actViewImage.accessCurrentView(actViewImage.this).getFileType() != FileType.PDF) {
                                    state = ListPanel.ItemState.DISABLED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_EFFECT) {
                                // Effect shows as selected while the EasyView effect is on or any
                                // auto crop type is set.
                                if (MyApp.appController.getEasyView().isEnabled() || MyApp.appController.getAutoCrop() != AutoCrop.NONE) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_CROP_AUTO) {
                                if (MyApp.appController.getAutoCrop() != AutoCrop.NONE) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_ANI_GIF) {
                                if (MyApp.appController.isViewAnimated()) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_TTS) {
                                if (!FileType.isTextFile(actViewImage.this.getBookPath())) {
                                    state = ListPanel.ItemState.HIDE;
                                } else if (actViewImage.getAutoScroller(actViewImage.this).isRunning()
                                        && actViewImage.getAutoScroller(actViewImage.this).isSpeaking()) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_FIND) {
                                if (!FileType.isTextFile(actViewImage.this.getBookPath())) {
                                    state = ListPanel.ItemState.HIDE;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_AUTO_SCROLL && actViewImage.this.isAutoPlaying()) {
                                state = ListPanel.ItemState.SELECTED;
                            }
                            ListPanel.applyState(itemViewHolder.getIconView(), state, false);
                        } catch (Exception ignored) {
                        }
                        return super.onItemBound(itemViewHolder, position, cellInfo);
                    }
                });
            }
            this.buttonMenu.setupMenus(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * This cache is separate from imageView and is never cleared by the busy state, so it always
     * resolves to the pdfView layout view once found.
     */
    private TEzViewImage getCachedView() {
        if (this.cachedView == null) {
            try {
                this.cachedView = (TEzViewImage) this.findViewById(R.id.pdfView);
            } catch (Exception e) {
                this.cachedView = null;
            }
        }
        return this.cachedView;
    }

    /**
     * The handler is created once on the main looper. It is handed to the controller on every
     * call, so the controller always holds this activity's handler.
     */
    private void ensureHandler() {
        if (this.handler == null) {
            actViewImage image = this;
            this.handler = new Handler(Looper.getMainLooper(), msg -> image.onHandlerMessage(msg));
        }
        // The view reports to the activity's handler.
        this.rootHandler = this.handler;
        MyApp.appController.setHandler(this.handler);
    }

    static PdfViewDialog getDialog(actViewImage image) {
        return image.dialog;
    }

    static void refreshViewer(actViewImage image) {
        image.resetOptions();
    }

    static void showFontSizeDialogOf(actViewImage image) {
        image.showSettingsDialog();
    }

    /**
     * lastSpeakTime is zeroed before the auto scroll timer check. A running session toggles
     * between pause and resume, and an idle one starts without language selection.
     */
    private void resumeReading() {
        if (this.busy) return;
        try {
            if (!FeatureGate.isTtsReady(this)) return;
            this.pageState.lastSpeakTime = 0L;
            this.checkAutoScrollTimer();
            if (this.pageState.isEngineReady()) {
                this.toggleTtsPause();
            } else {
                this.startTtsOrSpeak(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nothing is shown when the current file name does not parse. The first segment is captured
     * before the dialog opens, so confirmation acts on that name even if the current file changes
     * later.
     */
    private void showDeleteConfirm() {
        try {
            FileRecord record = FileRecord.parse(this.currentFileName());
            if (record == null) {
                return;
            }
            String file_name = record.getFirstSegment();
            String msg_delete = MyApp.appController.getStringSafe(this, R.string.msg_file_delete_one);
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(this);
            builder.setTitle(MyApp.appController.getStringSafe(this, R.string.title_file_delete))
                    .setMessage(msg_delete)
                    .setPositiveButton(MyApp.appController.getStringSafe(this, R.string.btn_yes), (dialog5, which) -> confirmAction(file_name, dialog5, which))
                    .setNegativeButton(MyApp.appController.getStringSafe(this, R.string.btn_no), null);
            builder.setOnDismissListener(actViewImage::onDialogDismiss);
            ThemeUtils.showDialog(this, builder);
        } catch (Exception e) {
        }
    }

    /**
     * The pane is looked up once and reused afterwards.
     */
    private ViewGroup getThumbContainer() {
        if (this.leftPane == null) {
            this.leftPane = (ViewGroup) this.findViewById(R.id.mainLayout2);
        }
        return this.leftPane;
    }

    /**
     * Flips the auto crop setting, then pushes the resulting crop type to the effect panel. The ON
     * or OFF notice, for example "<label> ⇒ ON", is shown only if the setting actually changed
     * after the flip.
     */
    private void toggleAutoCrop(View view) {
        try {
            boolean prevAutoScroll = MyApp.appController.isAutoCropEnabled();
            MyApp.appController.setCutUse(!MyApp.appController.isAutoCropEnabled());
            MyApp.appController.refreshPanels(this);
            this.getEffectCallback().onAutoCropChanged(MyApp.appController.getAutoCrop());
            if (MyApp.appController.isAutoCropEnabled() == prevAutoScroll) {
                return;
            }
            String systemStr = AppUtils.getStringRes(this, R.string.btn_auto_cut);
            if (MyApp.appController.isAutoCropEnabled()) {
                systemStr = systemStr + " \u21d2 ON";
            } else {
                systemStr = systemStr + " \u21d2 OFF";
            }
            MessageDispatcher.showTextWithFlag(this, LogFilter.SYSTEM, systemStr, false);
        } catch (Exception e) {
        }
    }

    // 보기 방식이나 스크롤 방향이 바뀌면 웹툰 뷰 컨트롤러를 새로 만든다.
    private void rebuildViewer() {
        // Rebuild only when the scroll direction changed, or when isAtEnd no longer matches
        // whether the layout is WEBTOON_HORZ_FIT. Otherwise keep the current controller and its
        // scroll position.
        try {
            if (webtoonAdapter == null) return;
            boolean isAtEnd = webtoonAdapter.isAtEnd();
            boolean fitViewerSize = MyApp.settings.getViewLayout() == ViewLayout.WEBTOON_HORZ_FIT;
            WebtoonViewController.ScrollDirection scrollDirection = webtoonAdapter.getScrollDirection();
            WebtoonViewController.ScrollDirection scrollDir2 = getWebtoonDirection();
            if (scrollDirection == scrollDir2 && isAtEnd == fitViewerSize) return;
            // The old controller is released before its first visible position and items are read.
            // The new controller reuses those values.
            webtoonAdapter.release();
            int position = webtoonAdapter.getFirstVisiblePosition();
            List oldItems = null;
            // If copying the items fails, oldItems stays null. The new controller then starts
            // empty and no scroll position is restored.
            try {
                oldItems = webtoonAdapter.getAdapter().getItemsCopy();
            } catch (Exception ignored) {
            }

            WebtoonViewController.ViewerEventListener listener = createWebtoonListener();
            ImagePageAdapter innerAdapter = new ImagePageAdapter(listener);

            webtoonAdapter = new WebtoonViewController(this, webtoonView, innerAdapter, listener);
            webtoonAdapter.setLoadingVisible(fitViewerSize);
            webtoonAdapter.setScrollDirection(scrollDir2);
            // 알려진 뷰 크기가 있으면 그 크기를 사용
            Point size = null;
            // The view size is tried from several sources in order: the cached
            // viewWidth/viewHeight, the display size, the laid-out size, the measured size, and
            // finally AppUtils.getDisplaySize. The first one that works is used.
            if (viewWidth > 0 && viewHeight > 0) {
                size = new Point(viewWidth, viewHeight);
            }

            if (size == null) {
                try {
                    size = new Point();
                    // A missing display throws here and is caught, so the next source is tried.
                    webtoonView.getDisplay().getSize(size);
                } catch (Exception ignore) {
                    size = null;
                }
            }
            if (size == null) {
                try {
                    size = new Point();
                    size.x = webtoonView.getWidth();
                    size.y = webtoonView.getHeight();
                    // A layout size of 100 px or less in either axis is rejected as not laid out
                    // yet. For example, 1080x0 before the first layout pass falls through to the
                    // measured size.
                    if (size.x <= 100 || size.y <= 100) {
                        size = null;
                    }
                } catch (Exception ignore) {
                    size = null;
                }
            }
            if (size == null) {
                try {
                    size = new Point();
                    size.x = webtoonView.getMeasuredWidth();
                    size.y = webtoonView.getMeasuredHeight();
                    if (size.x <= 100 || size.y <= 100) {
                        size = null;
                    }
                } catch (Exception ignore) {
                    size = null;
                }
            }

            if (size == null) {
                // Fallback to window size if view size is not available.
                try {
                    size = AppUtils.getDisplaySize(this);
                } catch (Exception ignore) {
                }
            }
            // If every source failed, setViewSize is never called and the adapter keeps whatever
            // size it defaults to.
            if (size != null) {
                innerAdapter.setViewSize(size);
            }

            if (oldItems != null) {
                // Items must be set before scrolling, or the saved position would not exist in the
                // new adapter.
                webtoonAdapter.setItems(oldItems, true);
                webtoonAdapter.scrollToItem(position);
            }
        } catch (Exception ignored) {
        }
    }

    private void changeSpeed(int delta) {
        try {
            // Does nothing when there is no controller or no engine.
            if (pageState == null || AutoScroller.getPlayer(pageState) == null) return;
            pageState.setSpeechRate(MyApp.settings.getTtsRate() + delta);
            // The rate is read back from the engine instead of using setting + delta. This way the
            // stored value is whatever the engine accepted.
            int rate = AutoScroller.getPlayer(pageState).getSpeechRate();
            MyApp.settings.setTtsSpeed(rate);
            MyApp.settings.save(this);
            // Rates are stored in hundredths. For example, 150 is shown as "1.5", and the ±10
            // deltas from speedUp/slowDown move it by 0.1.
            String value = String.format(Locale.getDefault(), "%.1f", rate / 100.0f);
            String unit = AppUtils.getStringRes(this, R.string.unit_speed);
            MessageDispatcher.showText(getApplicationContext(), LogFilter.SYSTEM, "speed: " + value + unit);
        } catch (Exception ignored) {
        }
    }

    /**
     * Package-level static accessors like this one let other classes reach private members of an
     * actViewImage instance.
     */
    static AutoScroller getTtsController(actViewImage image) {
        return image.pageState;
    }

    static void reloadPageOf(actViewImage image) {
        image.reloadPage();
    }

    static void refreshLayoutOf(actViewImage image) {
        image.refreshLayout();
    }

    private void stopTtsAndHide() {
        try {
            // The stop message is sent only while speaking. The viewer is reset only while
            // auto-playing.
            if (pageState.isEngineSpeaking()) {
                dispatchMessage(MessageCode.TTS_SPEAK_STOP);
            }
            getCurrentView().clearOverlay();
            if (isAutoPlaying()) {
                cancelAutoScrollTimer(true);
            }
        } catch (Exception ignored) {
        }
    }

    private void saveAndExit() {
        if (isFinishing()) return;
        // Saves at most once per activity. The flag is set before saving, so a save that throws is
        // not retried.
        if (stateSaved) return;
        try {
            stateSaved = true;
            // lastSaveTime is updated only while SyncManager.running is set.
            if (SyncManager.running) {
                lastSaveTime = System.currentTimeMillis();
            }
            String message = getSyncMessage();
            MyApp.settings.saveState(this, message);
        } catch (Exception ignored) {
        }
    }

    private ViewGroup getViewGroupSafe() {
        try {
            return getRightPanel();
        } catch (Exception ignored) {
        }
        return null;
    }

    // 자동 연속 스크롤 설정 전환
    private void toggleAutoScrollOption(final View v) {
        try {
            // Ignored while busy or when no view is shown. The same guards apply in
            // toggleReadDirection.
            if (busy) return;
            if (getCurrentView() == null) return;
            boolean isAutoScroll = !MyApp.settings.isAutoScrollLoop();
            MyApp.settings.setAutoScrollLoop(isAutoScroll);
            MyApp.settings.save(this);

            getOptionListener().onAutoScrollChanged();
            String message = AppUtils.getStringRes(this, R.string.menu_slideshow);
            MessageDispatcher.showTextWithFlag(this, LogFilter.SYSTEM, message, false);
        } catch (Exception ignored) {
        }
    }

    private void updateBookmarkState() {
        try {
            applyPageSize(!pageList.isEmpty());
        } catch (Exception ignored) {
        }
    }

    private void slowDown() {
        changeSpeed(-10);
    }

    static ReaderCallback getTouchListener(actViewImage image) {
        return image.touchListener;
    }

    static LayoutHelper.Config getLayoutConfigOf(actViewImage image) {
        return image.getLayoutConfig();
    }

    static void showPageMessageOf(actViewImage image, int value, String text) {
        image.showPageMessage(value, text);
    }

    /**
     * Returns true for every non-NONE action, even ones that fall to the default branch and do
     * nothing. Returns false only for null, NONE, or an exception.
     */
    private boolean handleMenuAction(TouchAction2 action) {
        try {
            if (action == null || action == TouchAction2.NONE) {
                return false;
            }
            switch (action) {
                case PAGE_PREV:
                    scrollPage(false);
                    break;

                case PAGE_NEXT:
                    scrollPage(true);
                    break;

                case VIEW_OPTION:
                    sendMessageNow(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO);
                    break;

                case AUTO_SCROLL:
                    sendMessageNow(MessageCode.WM_TOUCH_AUTO_SCROLL);
                    break;

                case VIEW_CLOSE:
                    sendMessageNow(MessageCode.WM_VIEW_CLOSE);
                    break;

                default:
                    break;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private void saveViewerState() {
        try {
            ViewStateStore.save(getViewerKey());
        } catch (Exception e) {}
    }

    private void releaseHelper() {
        try {
            bookmarkManager.refresh(this);
        } catch (Exception ignored) {
        }
    }

    // 보기 방식 선택 목록
    private void showDisplayOptions(View v) {
        try {
            SystemBarUtils.showListDialog(v, R.array.viewmode_display, MyApp.settings.getViewLayout().ordinal(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // The list position is used directly as the ViewLayout index and passed on
                        // to updatePageCounter.
                        ViewLayout topValue = ViewLayout.fromIndex(position);
                        MyApp.settings.setSplitType(topValue);
                        MyApp.settings.save(actViewImage.this.getBaseContext());

                        updatePageCounter(actViewImage.this, position, true);
                        return true;
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void applyPageSize(boolean hasPages) {
        // Zero means "not loaded yet". A bar color whose value really is 0 is fetched again on
        // every call.
        if (bgColorTop == 0) {
            bgColorTop = MyApp.settings.getBarColor(this);
        }
        if (bgColorBottom == 0) {
            bgColorBottom = MyApp.settings.getBarColor(this);
        }
        SystemBarUtils.applyBarColors(this, bgColorTop, bgColorBottom, hasPages);
    }

    private void speedUp() {
        changeSpeed(10);
    }

    static ViewMode getViewMode(actViewImage image) {
        return image.viewType;
    }

    static ViewerMenuPanel getMenuPanelOf(actViewImage image) {
        return image.getMenuPanel();
    }

    static void setMenuVisibleOf(actViewImage image, boolean visible) {
        image.setMenuVisible(visible);
    }

    private boolean handleTouch(MotionEvent event) {
        try {
            // The error code is reset on every touch, before any early return.
            ErrorCodeHolder.setCode(0);
            // Multi-touch events are never consumed here.
            if (event.getPointerCount() != 1) {
                return false;
            }

            try {
                if (webtoonAdapter != null) {
                    // A command mapped from the tool type or pressed button takes priority over
                    // every page-turn method and consumes the event.
                    ActionCommand keyCommand = BaseEzView.keyToTapAction(webtoonAdapter.toolType, webtoonAdapter.pressedButton);
                    if (keyCommand != ActionCommand.NONE) {
                        switch (keyCommand) {
                            case PAGE_PREV:
                                scrollPage(false);
                                break;
                            case PAGE_NEXT:
                                scrollPage(true);
                                break;
                            case VIEW_OPTION:
                                sendMessageNow(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO);
                                break;
                            case AUTO_SCROLL:
                                sendMessageNow(MessageCode.WM_TOUCH_AUTO_SCROLL);
                                break;
                            case VIEW_CLOSE:
                                sendMessageNow(MessageCode.WM_VIEW_CLOSE);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }

            PageTurnMethod option = MyApp.settings.getPageTurnMethod();
            // In RTL mode each directional method is swapped with its reverse. NEXT_PAGE and
            // USER_TOUCH are left unchanged.
            if (isRtlMode()) {
                switch (option) {
                    case TOP_BOTTOM:
                        option = PageTurnMethod.TOP_BOTTOM_REVERSE;
                        break;
                    case LEFT_RIGHT:
                        option = PageTurnMethod.LEFT_RIGHT_REVERSE;
                        break;
                    case TOP_BOTTOM_REVERSE:
                        option = PageTurnMethod.TOP_BOTTOM;
                        break;
                    case LEFT_RIGHT_REVERSE:
                        option = PageTurnMethod.LEFT_RIGHT;
                        break;
                }
            }
            if (option == PageTurnMethod.TOP_BOTTOM) {
                // Once the gesture count reaches GestureConfig.LIMIT, zone taps are passed on
                // unconsumed. The same check guards each zone mode below.
                if (viewHelper.getCount() >= GestureConfig.LIMIT) return false;
                if (isInTopZone(event)) {
                    scrollPage(false);
                } else if (isInBottomZone(event)) {
                    scrollPage(true);
                } else {
                    // A tap outside both zones is not consumed, so other handlers can react to it.
                    return false;
                }
            } else if (option == PageTurnMethod.TOP_BOTTOM_REVERSE) {
                if (viewHelper.getCount() >= GestureConfig.LIMIT) return false;
                if (isInTopZone(event)) {
                    scrollPage(true);
                } else if (isInBottomZone(event)) {
                    scrollPage(false);
                } else {
                    return false;
                }
            } else if (option == PageTurnMethod.LEFT_RIGHT) {
                if (viewHelper.getCount() >= GestureConfig.LIMIT) return false;
                if (isInLeftZone(event)) {
                    scrollPage(false);
                } else if (isInRightZone(event)) {
                    scrollPage(true);
                } else {
                    return false;
                }
            } else if (option == PageTurnMethod.LEFT_RIGHT_REVERSE) {
                if (viewHelper.getCount() >= GestureConfig.LIMIT) return false;
                if (isInLeftZone(event)) {
                    scrollPage(true);
                } else if (isInRightZone(event)) {
                    scrollPage(false);
                } else {
                    return false;
                }
            } else if (option == PageTurnMethod.NEXT_PAGE) {
                // In NEXT_PAGE mode any single-finger tap advances, with no zone check.
                scrollPage(true);
            } else if (option == PageTurnMethod.USER_TOUCH) {
                ActionCommand action = dispatchTouchResult(TouchGesture.SINGLE_TAP, event);
                // The result of dispatchTouchResult is swapped for RTL here, because the method
                // swap above does not apply to USER_TOUCH.
                if (isRtlMode()) {
                    if (action == ActionCommand.PAGE_PREV) {
                        action = ActionCommand.PAGE_NEXT;
                    } else if (action == ActionCommand.PAGE_NEXT) {
                        action = ActionCommand.PAGE_PREV;
                    }
                }

                if (touchListener != null) {
                    return touchListener.onCommandTouch(event, action);
                }
                return false;
            }
        } catch (Exception ignored) {
        }
        // Methods not listed, and any exception, end up reporting the event as consumed.
        return true;
    }

    // 검색 결과 목록을 비우고 검색 작업을 중지한다.
    private void resetTextSize() {
        try {
            // searchRunning is set true only while the toolbar is refreshed here. startTextSearch
            // sets it back to false right after calling this.
            searchRunning = true;
            getSearchView().refreshAdapter();
            AppUtils.setText(findViewById(R.id.tvInformation), String.valueOf(getSearchView().getItemCount()));
            toggleToolbar(searchRunning);
            // Pending search tasks are dropped, so results from a previous query cannot be added
            // after the list is cleared.
            searchQueue.clearTasks();
        } catch (Exception ignored) {
        }
    }

    private void releaseToolbar() {
        navigationHistory.hideToolbar(this);
    }

    private void toggleReadDirection(final View v) {
        try {
            if (busy) return;
            if (getCurrentView() == null) return;

            PageDirection pageDirection = MyApp.settings.getReadDirection();
            // Any direction other than LEFT_RIGHT, including RIGHT_LEFT, becomes LEFT_RIGHT.
            if (pageDirection == PageDirection.LEFT_RIGHT) {
                pageDirection = PageDirection.RIGHT_LEFT;
            } else {
                pageDirection = PageDirection.LEFT_RIGHT;
            }

            MyApp.settings.setReadDirection(pageDirection);
            MyApp.settings.save(this);

            getOptionListener().onReadDirectionChanged();
            String message = AppUtils.getStringRes(this, R.string.menu_easy_reverse);
            MessageDispatcher.showTextWithFlag(this, LogFilter.SYSTEM, message, false);
        } catch (Exception ignored) {
        }
    }

    private void restoreUi() {
        try {
            MyApp.settings.applyBackground(this, findViewById(R.id.root_layout), true);
            clearPending();
            AppUtils.clearCurrentFocus(this);
        } catch (Exception ignored) {
        }

        // This is a separate try block, so a failure while restoring the background or focus does
        // not skip attaching the container or reapplying the menu.
        try {
            pageLoader.onContainerAttached(rootLayout);
            reapplyMenu();
            applyViewVisibility(findViewById(R.id.menuView), false);
        } catch (Exception ignored) {
        }
    }

    private void pauseViewer() {
        try {
            applyViewSettings();
            // The adapter is told its data changed only while busy is set.
            if (busy && webtoonAdapter != null) {
                webtoonAdapter.notifyDataChanged();
            }

            if (buttonMenu != null) {
                buttonMenu.refreshLists();
            }
        } catch (Exception ignored) {
        }
    }

    static boolean isAutoScrollActive(actViewImage image) {
        return image.autoScrollActive;
    }

    static String getTitleTextOf(actViewImage image) {
        return image.getTitleText();
    }

    static void updateProgressOf(actViewImage image) {
        image.updateProgress();
    }

    private void checkAutoScrollTimer() {
        try {
            // A stopTime of 0 means no timer. It is cleared when access is denied or when the
            // deadline has passed.
            if (!FeatureGate.ensureAccess(this)) {
                pageState.sleepEndTime = 0;
            }

            if (pageState.sleepEndTime > 0 && pageState.sleepEndTime <= System.currentTimeMillis()) {
                pageState.sleepEndTime = 0;
            }
            // The update timer is cancelled only once no stop time remains. The sleep timer below
            // then receives 0.
            if (pageState.sleepEndTime <= 0) {
                cancelUpdateTimer();
            }

            updateBookmarkIcon();
            MyApp.settings.updateSleepTimer(this, pageState.sleepEndTime);
        } catch (Exception ignored) {
        }
    }

    private void startTextSearch(final boolean searchAll) {
        try {
            // A null or empty filePath ends the search silently. A display width of 1 or less
            // reports an error instead.
            if (filePath == null || filePath.length() < 1) return;
            if (TextUtils2.displayWidth(filePath) <= 1) {
                MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.error_text);
                return;
            }
            // The search is skipped entirely when stringToChars returns null.
            if (TextBuffer.stringToChars(filePath) != null) {
                AppUtils.hideKeyboardForView(getCurrentFocus());
                resetTextSize();

                searchRunning = false;
                toggleToolbar(false);
                getSearchView().setListener(new ResultListView.ResultListener() {
                    @Override
                    public void onItemSelected(String key, int page, int position) {
                        super.onItemSelected(key, page, position);
                        accessMoveToPage(actViewImage.this, page);
                    }

                    @Override
                    public void onSearchDone(String key) {
                        super.onSearchDone(key);
                        try {
                            resetScrollState(actViewImage.this);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onQueryChanged(String key) {
                        super.onQueryChanged(key);
                        try {
                            showFileName(actViewImage.this, actViewImage.this.getBookPath());
                        } catch (Exception ignored) {
                        }
                    }
                });

                // If no task can be created, the list has already been reset and the listener
                // replaced, but nothing is posted.
                Runnable task = createTextLoader(searchAll);
                if (task == null) return;
                searchQueue.post(task);
            }
        } catch (Exception ignored) {
        }
    }

    private void clearPageState() {
        hideBottomBar();
        hideTopBar();
    }

    private void showReadModeMenu(View v) {
        try {
            AppUtils.showDialogList(v, AppUtils.getStringList(this, R.array.menuReadMode), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        ProgressPercent browserMode = ViewAlphaHelper.defaultPercent;
                        // Position 0 selects the default percent. Every other position maps to the
                        // code one lower, so position 3 gives fromCode(2).
                        if (position > 0) {
                            browserMode = ProgressPercent.fromCode(position - 1);
                        }

                        MyApp.settings.setAlphaMode(browserMode);
                        MyApp.settings.save(actViewImage.this);
                        if (accessPageInfo(actViewImage.this) != null) {
                            accessPageInfo(actViewImage.this).refresh();
                        }
                    } catch (Exception e) {
                    }

                    // Returns true even when applying the choice threw.
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    private void changeLanguage() {
        try {
            String language = MyApp.settings.getDefaultLanguage(getApplicationContext());
            MyApp.settings.setLanguage(language);
            AppUtils.clearCurrentFocus(this);

            refreshViewer();
        } catch (Exception e) {
        }
    }

    /**
     * 메시지를 받았을 때
     */
    private boolean receiveMessage(Message msg) {
        // Works on a copy of the incoming message; every later read and the final handleMessage
        // call use the copy. Message.copyFrom does not copy the target or callback, and the data
        // Bundle it copies is shallow.
        Message templo = new Message();
        templo.copyFrom(msg);

        try {
            // Points the app-wide handler back at this activity on every message, before any case
            // runs, so MyApp posts made by the cases below arrive here.
            MyApp.app.setHandler(handler);

            // A switch on a null enum throws NullPointerException. The outer catch then skips
            // straight to handleMessage.
            MessageCode messageCode = MessageCode.fromCode(templo.what);
            String sFile = "";
            try {
                // Message.getData creates an empty Bundle on demand, so this test always passes.
                // sFile is null when the "file" key is absent.
                if (templo.getData() != null) {
                    sFile = templo.getData().getString("file");

                    templo.getData().getStringArrayList("list");
                    templo.getData().getBoolean("stream");
                }
            } catch (Exception ignored) {
            }

            // Most cases return true and stop here. Cases that break go on to dispatchMessageCode
            // and then handleMessage. A parse failure that returns false skips both. Any uncaught
            // exception also lands in handleMessage.
            switch (messageCode) {
                case WM_BRIGHT_UP:
                    MyApp.app.changeBrightness(this, pageType, false);
                    return true;
                case WM_BRIGHT_DOWN:
                    MyApp.app.changeBrightness(this, pageType, true);
                    return true;
                case WM_BRIGHT_SYSTEM:
                    MyApp.app.useSystemBrightness(this, pageType);
                    return true;
                case WM_AUTH_FINGER_REQ:
                    PassCodeManager.requestFingerprint(this, handler, fingerprintLauncher, overlayLayout);
                    return true;
                case WM_PASS_CHECK_ERROR:
                    saveViewerState();
                    return true;
                case WM_PASS_CHECK_OK:
                    AppUtils.showView(overlayLayout);
                    return true;

                case WM_INVALIDATE:
                    return true;

                case WM_TITLE_BAR_UPDATE_DATE:
                    // The title-bar timer keeps running only while a TTS speak time is recorded;
                    // with none it is cancelled.
                    if (pageState.lastSpeakTime > 0) {
                        checkSleepTimer();
                    } else {
                        cancelUpdateTimer();
                    }
                    return true;

                case WM_PAGE_ANI_PREV:
                    try {
                        AppUtils.startViewAnimation(getCurrentView(), 2130772032);
                    } catch (Exception ignored) {
                    }
                    return true;

                case WM_PAGE_ANI_NEXT:
                    try {
                        AppUtils.startViewAnimation(getCurrentView(), 2130772032);
                    } catch (Exception ignored) {
                    }
                    return true;

                case WM_PAGE_ANI:
                    return true;

                case WM_VIEW_PAGE_PREV:
                    scrollPage(false);
                    return true;
                case WM_VIEW_PAGE_NEXT:
                    scrollPage(true);
                    return true;
                case WM_VIEW_PAGE_PREV_TTS:
                    scrollPage(false);
                    return true;
                case WM_VIEW_PAGE_NEXT_TTS:
                    scrollPage(true);
                    return true;
                case WM_VIEW_PAGE_PREV_10:
                    scrollPageSimple(false, true);
                    return true;
                case WM_VIEW_PAGE_NEXT_10:
                    scrollPageSimple(true, true);
                    return true;
                case WM_VIEW_SCROLL_UP:
                    scrollPage(false);
                    return true;
                case WM_VIEW_SCROLL_DOWN:
                    scrollPage(true);
                    return true;
                case WM_VIEW_PAGE_PREV_LONG:
                    scrollPage(false);
                    return true;
                case WM_VIEW_PAGE_NEXT_LONG:
                    scrollPage(true);
                    return true;
                // Passes nothing from the message; the target page is worked out elsewhere.
                case WM_VIEW_GO_PAGE:
                    checkReadingState();
                    return true;
                case WM_VIEW_PAGE_PREVIEW_ON:
                    try {
                        // sFile carries the page number as a decimal string. A null or non-numeric
                        // value throws, and the preview is left unchanged.
                        setOverlayIndex(Integer.parseInt(sFile));
                    } catch (Exception ignored) {
                    }
                    return true;
                case WM_VIEW_PAGE_PREVIEW_OFF:
                    hideOverlay();
                    return true;
                case CODE_APP_SIZE_CHANGE:
                    MyApp.app.applyScreenPolicy(this, overlayLayout, screenWakeLock, pageType, true, true);
                    MyApp.app.updateTitleBar(actViewImage.this);
                    return true;
                case WM_OPTION_CHANGE_LANG:
                    // No return here. Execution falls through into the headset cases and shares
                    // their return true.
                    MyApp.app.loadLocale(this);
                case MSG_HEADSET_CONNECT:
                case MSG_HEADSET_DISCONNECT:
                    return true;
                case CODE_BT_CONFIG_CHANGE:
                    BluetoothMediaKeys.refreshSession();
                    return true;
                case WM_RECREATE_REQ:
                // Only raises the flag. The THEME cases below clear it again before recreating.
                case WM_OPTION_CHANGE_THEME_REQ:
                    isMenuShown = true;
                    return true;

                // Differs from WM_OPTION_CHANGE_THEME only in applying pending options, which runs
                // even when recreate throws.
                case WM_OPTION_CHANGE_THEME_ALL:
                    try {
                        isMenuShown = false;
                        MyApp.app.initDelegate(this);
                        BaseDialog.dismissAll();
                        recreate();
                    } catch (Exception e1) {
                    }
                    ThemeUtils.applyPendingOptions();
                    return true;
                case WM_OPTION_CHANGE_THEME:
                    try {
                        isMenuShown = false;
                        MyApp.app.initDelegate(this);
                        BaseDialog.dismissAll();
                        recreate();
                    } catch (Exception e) {
                    }
                    return true;
                case WM_VIEW_CHANGE_BACK_COLOR:
                    try {
                        if (templo.getData() != null) {
                            // All four values arrive as strings under "beg", "end", "grad" and
                            // "garo". A missing or non-numeric colour throws, and the whole change
                            // is skipped. Boolean.parseBoolean yields false for null or anything
                            // other than "true".
                            int nBegin = Integer.parseInt(templo.getData().getString("beg"));
                            int nEnd = Integer.parseInt(templo.getData().getString("end"));
                            boolean bGradient = Boolean.parseBoolean(templo.getData().getString("grad"));
                            boolean bHorizontal = Boolean.parseBoolean(templo.getData().getString("garo"));
                            if (getCurrentView() != null && getCurrentView().getOnListener() != null) {
                                getCurrentView().getOnListener().onPageLayout(nBegin, nEnd, bGradient, bHorizontal);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                case WM_OPTION_RESULT_OK:
                    try {
                        // Order matters: options and screen policy are applied before the toolbar
                        // and title bar are rebuilt. WM_VIEW_CHANGE is only posted, so the file
                        // reload runs after this case finishes.
                        getCurrentView().setBackColorMode(MyApp.app.getColorBackMode());
                        MyApp.app.applyOptions(this);
                        MyApp.app.applyKeepScreenOn(this);
                        MyApp.app.resetLastTime();
                        MyApp.app.applyScreenPolicy(this, overlayLayout, screenWakeLock, pageType, true, true);
                        TtsManager.setAvailable(MyApp.app.isBtPlayDisabled());
                        TtsManager.setPaused(MyApp.app.isResumeButtonDisabled());
                        initToolbarButtons(true);

                        sendMessageNow(MessageCode.WM_VIEW_CHANGE);
                        sendMessageNow(MessageCode.WM_VIEW_CHANGE_TITLE_BAR);
                        MyApp.app.updateTitleBar(actViewImage.this);
                        MyApp.app.updateTimeLabel(this);

                        if (getCurrentView() != null) {
                            // In automatic two-page layout the current file is reopened so pages
                            // are paired again. Every other layout drops the audio and volume
                            // hooks and reloads the layout in place.
                            if (getCurrentView().getSplitMode() == ViewLayout.AUTO_TWO_PAGE)
                                openNextImage(currentFileName(), false);
                            else {
                                releaseAudio();
                                setupVolumeListener();

                                getCurrentView().reloadLayout();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                case AUTO_SCROLL_PAGE:
                    try {
                        MyApp.app.refreshState();

                        // Normal order moves one page forward. With current page 9 of 10, nPage
                        // becomes 10 and the end-of-book branch runs.
                        int nPage = getCurrentPage() + 1;

                        // in shuffle mode a random page index is compared against the page count instead
                        if (MyApp.app.isShuffle()) {
                            Random rand = new Random();
                            // Random.nextInt returns 0 to pageCount-1, so in shuffle mode the
                            // end-of-book branch is never taken and the viewer always scrolls
                            // forward. A page count of 0 makes nextInt throw, and the case is
                            // abandoned.
                            nPage = rand.nextInt(getPageCount());
                        }

                        if (nPage >= getPageCount()) {
                            // At the end the viewer resets when no cached view exists or the
                            // cached view asks to repeat; otherwise it jumps back to page 0.
                            if (getCachedView() == null)
                                cancelAutoScrollTimer(true);
                            else if (getCachedView().shouldRepeat(MyApp.app.getImageAutoScrollRepeat(), false))
                                cancelAutoScrollTimer(true);
                            else
                                goToPage(0);
                        } else {
                            // Set before scrolling. WM_FILE_OPEN_REQ reads it to restart the
                            // auto-scroll timer for text and documents, then clears it.
                            forceReload = true;
                            scrollPage(true);
                        }
                    } catch (Exception ignored) {
                    }
                    return true;

                case AUTO_SCROLL_LINE:
                    MyApp.app.refreshState();

                    // canScrollVertically(1) returning false means the webtoon list is at its
                    // bottom, which gets the same end handling as page auto-scroll.
                    if (webtoonView != null &&
                            !webtoonView.canScrollVertically(1)) {
                        if (getCachedView() == null)
                            cancelAutoScrollTimer(true);
                        else if (getCachedView().shouldRepeat(MyApp.app.getImageAutoScrollRepeat(), false))
                            cancelAutoScrollTimer(true);
                        else
                            goToPage(0);
                    } else {
                        if (webtoonView != null) {
                            // pixelScrollStep serves as the vertical step in pixels for each tick.
                            webtoonView.scrollBy(0, pixelScrollStep);
                        }
                    }
                    return true;

                case CODE_UPDATE_SEEK_BAR:
                    try {
                        ProgressBar p = buttonMenu.getSeekBar();
                        if (p != null)
                            updateProgress(p.getProgress());
                    } catch (Exception ignored) {
                    }
                    return true;
                case WM_VIEW_CHANGE:
                    loadFile(true);
                    return true;

                case WM_LIST_TYPE_WEBTOON:
                    if (webtoonAdapter != null && webtoonAdapter.getAdapter() != null) {
                        // The saved scroll position is restored only when both coordinates are
                        // positive. If the adapter is missing, the viewer is rebuilt instead.
                        if (pageOffset > 0 && lastSeekValue > 0) {
                            Point pos = new Point(pageOffset, lastSeekValue);

                            webtoonAdapter.getAdapter().setScrollOffset(pos);
                            webtoonAdapter.refresh();
                        }
                    } else
                        rebuildViewer();
                    break;
                case WM_UPDATE_ALL_IMAGE_WEBTOON:
                    webtoonAdapter.adapter.updateAllImages();
                    break;
                case WM_FILE_OPEN_REQ_THREAD_MAIN:
                    startViewing();
                    return true;

                case WM_VIEW_CHANGE_BRIGHT:
                    initReader();
                    return true;

                case WM_VIEW_CLOSE_HIDE:
                    try {
                        this.setVisible(false);
                    } catch (Exception ignored) {
                    }
                    return true;

                case WM_VIEW_CLOSE_DIRECT:
                    try {
                        finish();
                    } catch (Exception ignored) {
                    }
                    return true;

                case WM_VIEW_SET_PAGE:
                    try {
                        goToPage(Integer.parseInt(sFile));
                    } catch (Exception ignored) {
                    }
                    return true;

                case WM_VIEW_CLOSE:
                case WM_VIEW_CLOSE_ERROR:
                    saveAndExit();
                    return true;

                case WM_VIEW_FIND_LIST_UPDATE:
                    getFindList().refresh();
                    int nCnt = getFindList().size();
                    // The count label shows the list size after the refresh.
                    AppUtils.setText(findViewById(R.id.tvCountFind), String.valueOf(nCnt));
                    return true;

                case WM_VIEW_FIND_RESULT:
                    try {
                        int nTotal = getFindList().size();

                        if (nTotal > 0)
                            MessageDispatcher.showResourceMessage(getBaseContext(), LogFilter.SYSTEM, R.string.find_str, false);
                        else
                            MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.find_error_empty);

                        sendMessageNow(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
                    } catch (Exception ignored) {
                    }

                    // Runs even when showing the result message failed.
                    resetTextSize();
                    return true;

                case WM_VIEW_CHANGE_TITLE_BAR:
                    applyBackColor(true);
                    return true;

                case WM_TITLE_BAR_UPDATE:
                    MyApp.app.updateTitleBar(actViewImage.this);
                    MyApp.app.updateTimeLabel(this);
                    updateBookmarkState();
                    return true;

                case WM_MSG_PROGRESS_SHOW:
                    MyApp.app.setNotice(this, MyApp.app.noticeText);
                    return true;

                case WM_MSG_CONVERT_OK:
                    MessageDispatcher.showTextWithFlag(getApplicationContext(), LogFilter.SYSTEM, MyApp.app.getStringSafe(this, R.string.file_convert_finish), true);
                    return true;
                case WM_MSG_CONVERT_ERROR:
                    MessageDispatcher.showTextWithFlag(getApplicationContext(), LogFilter.ERROR, MyApp.app.getStringSafe(this, R.string.file_convert_error), true);
                    return true;
                case WM_MSG_CONVERT_TYPE_ERROR:
                    MessageDispatcher.showTextWithFlag(getApplicationContext(), LogFilter.ERROR, MyApp.app.getStringSafe(this, R.string.str_file_not_convertable), true);
                    return true;
                case WM_MSG_PROGRESS_DELAY_CLOSE:
                    if (getCurrentView() != null) {
                        getCurrentView().setLoading(false);
                    }
                    MyApp.app.clearNotice();
                    return true;
                case WM_MSG_FILE_FIRST:
                    MessageDispatcher.showResourceMessage(getApplicationContext(), LogFilter.SYSTEM, 2131821735, false);
                    return true;
                case WM_MSG_FILE_LAST:
                    MessageDispatcher.showResourceMessage(getApplicationContext(), LogFilter.SYSTEM, 2131821736, false);
                    return true;
                case WM_AUTO_SCROLL_START_CLICK:
                    startAutoScrollTimer(true);
                    return true;
                case WM_AUTO_SCROLL_START:
                    setAutoScrollActiveOf(actViewImage.this, true);
                    updateAutoScrollIcon(isAutoPlaying());
                    return true;
                case WM_AUTO_SCROLL_STOP:
                    setAutoScrollActiveOf(actViewImage.this, false);
                    updateAutoScrollIcon(isAutoPlaying());
                    return true;
                case MSG_SHOW:
                    int nCode = FileBrowser.getCache().getErrorCode();
                    // An error code of 0 means no pending error.
                    if (nCode != 0) {
                        MyApp.app.showMessageIfNeeded(this, MessageCode.MSG_ERROR, nCode);
                    }
                    return true;
                case WM_FILE_OPEN_REQ_TWOPAGE:
                    FileRecord rcd8 = FileRecord.parse(sFile);
                    if (rcd8 == null)
                        return false;
                    // clearPending runs after the two-page open is handed off, here and in the
                    // blank variant.
                    getCurrentView().openTwoPageFile(rcd8.toString());
                    clearPending();
                    return true;
                case WM_FILE_OPEN_REQ_TWOPAGE_BLANK:
                    getCurrentView().openTwoPageBlank();
                    clearPending();
                    return true;
                case CODE_TWO_PAGE_NOW:
                    onChange_TwoPageCur(getCurrentView());
                    return true;

                case WM_FILE_OPEN_REQ_THREAD:
                    MyApp.app.prepareOpen(this);

                    FileRecord rcd = FileRecord.parse(sFile);
                    if (rcd == null)
                        return false;
                    try {
                        MyApp.app.updateTitleBar(actViewImage.this);
                        // lastSplitPage is passed as the split-page argument of the open.
                        // The file is loaded first: openPageAt shows the page of the file loaded, and
                        // finishOpen ends the open (a failed one with the error message), as openPath does.
                        if (!getCurrentView().loadFile(rcd.toString(), ViewState.lastPage, lastSplitPage)) {
                            getCurrentView().finishOpen();
                            return true;
                        }
                        getCurrentView().openPageAt(rcd.toString(), rcd.getMinPage(), lastSplitPage);
                        getCurrentView().finishOpen();
                        clearPending();
                    } catch (Exception ignored) {
                    }
                    return true;

                case WM_FILE_OPEN_PREV:
                    MyApp.app.openPreviousFileAsync(this, getMessageHandler());
                    // Unlike WM_FILE_OPEN_NEXT this case breaks, so the message also reaches
                    // dispatchMessageCode and handleMessage.
                    break;
                case WM_FILE_OPEN_NEXT:
                    MyApp.app.openNextFileAsync(this, getMessageHandler());
                    return true;

                case WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT:
                    // While the main screen is active, the viewer is closed there first. The file
                    // open is posted 200 ms later, after the close has been queued.
                    if( ActivityTracker.isMainActive() ) {
                        MyApp.app.postToMainDelayed(MessageCode.WM_VIEW_CLOSE.getCode(), 0L, new String[]{});
                        MyApp.app.postAt(MessageCode.MSG_FILE_OPEN_DOWN_OK.getCode(), 200L, new String[]{sFile});
                    }
                    else {
                        MyApp.app.updateTitleBar(actViewImage.this);
                        openWebtoon(sFile, getSourceSettings(sFile), false);
                    }
                    return true;
                case WM_FILE_OPEN_REQ_TOON_MODE_START:
                    MyApp.app.updateTitleBar(actViewImage.this);
                    openWebtoon(sFile, getSourceSettings(sFile), true);
                    return true;
                case WM_FILE_OPEN_REQ_TOON_MODE:
                    MyApp.app.updateTitleBar(actViewImage.this);
                    openWebtoon(sFile, getSourceSettings(sFile), false);
                    return true;
                case WM_FILE_TOON_PAGE:
                    int nToonPos = pageNavigator.getPageIndex();
                    // A negative index means no webtoon position. The page is set without
                    // smoothing first, then set again with smoothing 200 ms later, followed by a
                    // view reload.
                    if (nToonPos >= 0) {
                        setCurrentPage(nToonPos, false, false);
                        sendDelayedMessage(MessageCode.WM_FILE_TOON_PAGE_SMOOTH, 200);
                    }
                    break;
                case WM_FILE_TOON_PAGE_SMOOTH:
                    nToonPos = pageNavigator.getPageIndex();
                    if (nToonPos >= 0) {
                        setCurrentPage(nToonPos, true, false);
                        sendMessageNow(MessageCode.WM_VIEW_CHANGE);
                    }
                    break;
                case WM_FILE_TOON_PAGE_SETDATA:
                    loadFileList(bookmarkList, sFile);
                    return true;
                case WM_FILE_OPEN_REQ:
                    MyApp.app.prepareOpen(this);

                    FileRecord rcd2 = FileRecord.parse(sFile);
                    if (rcd2 == null)
                        return false;

                    MyApp.app.updateTitleBar(actViewImage.this);

                    FileType type = FileType.fromPath(rcd2.getPathString());
                    // Only plain text and documents open in this activity. Every other type is
                    // reposted unchanged to the app-level handler under the same code.
                    if (FileType.isPlainText(type) || FileType.isDocument(type)) {
                        getCurrentView().openPageAt(rcd2.toString(), rcd2.getMinPage(), lastSplitPage);
                        clearPending();

                        if (forceReload)
                            startAutoScrollTimer(true);
                    } else {
                        MyApp.app.postNowAt(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{sFile});
                    }

                    // Cleared on both paths, so one auto-scroll restart is never carried into a
                    // later open.
                    forceReload = false;
                    return true;

                case CODE_FILE_OPEN_REQ_AUTO:
                    // Each open passes a fresh, empty CancelSignal; only the ContentType differs
                    // between these three cases.
                    FileBrowser.getCache().openFileAsync(this, handler, new CacheManager.CancelSignal() {
                    }, sFile, ContentType.AUTO, false);
                    return true;
                case CODE_FILE_OPEN_REQ_IMAGE:
                    FileBrowser.getCache().openFileAsync(this, handler, new CacheManager.CancelSignal() {
                    }, sFile, ContentType.IMAGE, false);
                    return true;
                case CODE_FILE_OPEN_REQ_TEXT:
                    FileBrowser.getCache().openFileAsync(this, handler, new CacheManager.CancelSignal() {
                    }, sFile, ContentType.TEXT, false);
                    return true;
                case WM_FILE_OPEN_REQ_AUTO:
                    FileRecord rcd4 = FileRecord.parse(sFile);
                    if (rcd4 == null)
                        return false;

                    // A first segment missing from local storage that is a relative alias is
                    // opened through the cache as an image instead of directly.
                    if (!new StorageEntry(this, rcd4.getFirstSegment()).exists() && StorageHelper.isRelativeAlias(this, sFile)) {
                        FileBrowser.getCache().openFileAsync(this, handler, new CacheManager.CancelSignal() {
                        }, sFile, ContentType.IMAGE, false);
                        return true;
                    }

                    MyApp.app.updateTitleBar(actViewImage.this);
                    openFileWithCallback(sFile, ContentType.IMAGE);
                    return true;

                case WM_FILE_OPEN_REQ_IMAGE:
                case WM_FILE_OPEN_REQ_AUTO_THREAD:
                    FileRecord rcd3 = FileRecord.parse(sFile);
                    if (rcd3 == null)
                        return false;

                    // Same cache detour as WM_FILE_OPEN_REQ_AUTO, except that FTP paths are
                    // excluded and still open directly.
                    if (!new StorageEntry(this, rcd3.getFirstSegment()).exists() && StorageHelper.isRelativeAlias(this, sFile) && !StorageHelper.isFtpPath(getApplicationContext(), rcd3.getFirstSegment())) {
                        FileBrowser.getCache().openFileAsync(this, handler, new CacheManager.CancelSignal() {
                        }, sFile, ContentType.IMAGE, false);
                        return true;
                    }

                    MyApp.app.updateTitleBar(actViewImage.this);
                    openFileByType(rcd3.toString(), ContentType.IMAGE);
                    return true;

                case CODE_CHANGE_VIEW_DIRECT:
                    toggleReadDirection(null);
                    return true;

                case CODE_CHANGE_PAGE_ORDER:
                    toggleAutoScrollOption(null);
                    return true;

                case CODE_AUTO_CROP_ON_OFF:
                    toggleAutoCrop(null);
                    return true;

                case CODE_CHANGE_THEME_LIGHT:
                    ThemeUtils.setLightTheme(this, pageType);
                    return true;
                case CODE_CHANGE_THEME_DARK:
                    ThemeUtils.setDarkTheme(this, pageType);
                    return true;
                case CODE_CHANGE_THEME_ON_OFF:
                    ThemeUtils.toggleTheme(this, pageType);
                    return true;

                case TTS_SPEAK_START:
                    // The speak time is read before skipTtsForward and written back afterwards
                    // when it was positive, and only then does the update timer start. After that
                    // the case falls through to a plain return true.
                    long nPos = pageState.lastSpeakTime;

                    onTtsNext();

                    if (nPos > 0) {
                        pageState.lastSpeakTime = nPos;
                        startUpdateTimer();
                    }
                case WM_FILE_OPEN_TTS_SPEAK_START:
                    return true;
                case TTS_SPEAK_STOP:
                    MyApp.app.updateTitleBar(actViewImage.this);
                    MyApp.app.hasTtsTemp(this);
                    MyApp.app.clearTtsOldPos(getBaseContext());
                    return true;
                case TTS_SPEAK_CLOSE:
                    refreshTtsState2();
                    return true;
                case TTS_SPEAK_RESUME:
                    stopTts();
                    return true;
                case TTS_SPEAK_PAUSE:
                    onTtsPrevious();
                    return true;
                case TTS_SPEAK_DONE:
                    onTtsPause();
                    return true;
                case TTS_SPEAK_ERROR:
                    onTtsResume(0);
                    return true;
                case WM_NOTI_TTS_STOP:
                    stopTtsAndHide();
                    return true;
                case WM_NOTI_TTS_PAUSE:
                    // Pauses only while something is playing, so a stopped player does not receive
                    // a pause.
                    if (pageState.isPlaying())
                        dispatchMessage(MessageCode.TTS_SPEAK_PAUSE);
                    return true;
                case WM_NOTI_TTS_START:
                    resumeReading();
                    return true;
                case WM_NOTI_TTS_OPTION:
                    btnQuickMenu_TTS_OptionClick(null);
                    return true;
                case WM_TOUCH_VIEW_OPTION_AUTO:
                    handleTouchOption();
                    return true;
                case WM_TOUCH_VIEW_OPTION:
                    onViewMenuClick(getCurrentView());
                    return true;
                case WM_TOUCH_OPTION:
                    btnOptionClick(null);
                    return true;
                case WM_TOUCH_ROTATE_LEFT:
                    ScreenOptionsPanel.rotateCounterClockwise(this, getRotateListener());
                    return true;
                case WM_TOUCH_ROTATE_RIGHT:
                    ScreenOptionsPanel.rotateClockwise(this, getRotateListener());
                    return true;
                case WM_TOUCH_TTS_PLAY_PREV:
                    btnControl_TTS_PlayPrevClick(null);
                    return true;
                case WM_TOUCH_TTS_PLAY_NEXT:
                    btnControl_TTS_PlayNextClick(null);
                    return true;
                case WM_TOUCH_TTS_SPEED_UP:
                    speedUp();
                    return true;
                case WM_TOUCH_TTS_SPEED_DOWN:
                    slowDown();
                    return true;
                case WM_TOUCH_AUTO_SCROLL:
                    btnQuickMenu_AutoScrollClick(getCurrentView());
                    break;
                case WM_TOUCH_FILE_DELETE:
                    showDeleteConfirm();
                    return true;
                case WM_TOUCH_APP_EXIT:
                    if( ActivityTracker.isMainActive() ) {
                        // The sync flag and timestamp are set before startExitSync starts. In both
                        // branches the exit code is then posted to the app-level handler.
                        SyncManager.running = true;
                        actViewImage.lastTimestamp = System.currentTimeMillis();
                        startExitSync();
                    }
                    else {
                        onBackPressedAction();
                    }

                    MyApp.app.postNowAt(MessageCode.WM_TOUCH_APP_EXIT.getCode(), new String[0]);
                    return true;
                case WM_TOUCH_GOTO_HOMESCREEN:
                    MyApp.app.goHomeScreen(this);
                    return true;
                // The viewer's sync uploads (the controller sends them to this viewer's handler while
                // it is open) go on to the app-level handler, which sends them, as the text reader's reach it.
                case WM_SYNC_UPLOAD:
                case WM_SYNC_UPLOAD_ONE_FILE:
                case WM_SYNC_UPLOAD_AFTER_CLOSE:
                    MyApp.app.postNowAt(templo.what, sFile);
                    return true;
                case MSG_DEVICE_LOGIN_REQ:
                    FileBrowser.getCache().login(this);
                    return true;
                case WM_FILE_OPEN_PREV_NEXT_SELECT:
                    FileRecord rcd7 = FileRecord.parse(sFile);
                    if (rcd7 == null)
                        return false;
                    showCloseDialog(ReaderState.OPEN_NEXT, rcd7.toString());
                    return true;
                case CODE_FILE_CONVERT:
                    onFileConvert(null);
                    return true;
                case WM_FILE_OPEN_ZIP_PASS_REQ:
                    final String zipFile = sFile;
                    // Both static flags stay cleared while the password dialog is open. They are
                    // restored on accept and on close, so no dialog outcome leaves them cleared.
                    actViewText.autoStartEnabled = false;
                    isActivityVisible = false;

                    new TextEntryDialog(this, zipFile, "", new TextEntryDialog.InputCallback() {
                        @Override
                        public void onAccept(String zipPass) {
                            actViewText.autoStartEnabled = true;
                            actViewImage.isActivityVisible = true;

                            // Retries the same file through the static openPathOf, passing the
                            // outer activity as its argument.
                            actViewImage.openPathOf(actViewImage.this, zipFile);
                        }

                        @Override
                        public void onClosed() {
                            actViewText.autoStartEnabled = true;
                            actViewImage.isActivityVisible = true;

                            super.onClosed();
                        }
                    }).show();
                    return true;
                default:
                    break;
            }

            // Any code that breaks out of the switch is offered to the shared dispatcher before
            // the local fallback.
            if (MessageDispatcher.dispatchMessageCode(this, templo, messageCode))
                return true;
        } catch (Exception ignored) {
        }

        // Reached for codes neither branch consumed and for any exception thrown above. It
        // receives the copied message, not the original.
        return handleMessage(templo);
    }

    /**
     * Static accessors give the anonymous callbacks in this class, such as the playback dialog and
     * the banner timer task, a way to reach private members and methods.
     */
    static ViewGroup accessOverlayLayout(actViewImage image)
    {
        return image.overlayLayout;
    }

    static ToggleSettingsPanel.SettingsCallbackBase accessImagePanelListener(actViewImage image)
    {
        return image.getEffectCallback();
    }

    // resumes the auto scroller when it is running but suspended
    private void resumeSession()
    {
        if( isClosing ) return;
        try
        {
            if( !pageState.isEngineReady() ) return;
            // The auto timer is recreated if it is null, so a resumed scroller always has a timer
            // running.
            if( autoScrollTimer == null ) resetAutoTimer();
            if( pageState.isSuspended() )
            {
                pageState.resume(getBaseContext());
            }
        }catch(Exception e)
        {
        }
    }

    /**
     * Returns true when the key maps to an action, even when the action is throttled. This stops
     * the key from reaching default handling while it is being repeated.
     */
    private boolean handleKeyEvent(int keyCode, KeyEvent event)
    {
        try
        {
            ActionCommand action = keyBindings.actionForKey(keyCode, event);
            // repeated key presses within 64 ms are swallowed
            if( System.currentTimeMillis() - lastTime >= 64L )
            {
                // The window restarts on any key outside it, including keys with no action. For
                // example, an unmapped key at 0 ms followed by a mapped key at 30 ms leaves the
                // mapped key swallowed.
                lastTime = System.currentTimeMillis();
                if( action != ActionCommand.NONE )
                {
                    skipState = SkipState.OK;
                    performKeyAction(action);
                    return true;
                }
            }
            if( action != ActionCommand.NONE )
            {
                // TIME_SKIP marks a mapped key that was consumed without running its action.
                skipState = SkipState.TIME_SKIP;
                return true;
            }
        }catch(Exception e)
        {
        }
        return false;
    }

    private void performKeyAction(ActionCommand action)
    {
        performAction(null, action, false);
    }

    private void hideTopBar()
    {
        AppUtils.setVisible(findPageView(), false);
    }

    private void toggleToolbar(View view)
    {
        try
        {
            // The toggled value is saved before the refresh, so the option listener reads the new
            // state.
            boolean hidden = !MyApp.config.isToolbarHidden();
            MyApp.config.setToolbarHidden(hidden);
            MyApp.config.save(this);
            getOptionListener().refresh();
        } catch(Exception ex) { }
    }

    private void updateProgress(int page)
    {
        try
        {
            ProgressBar progress = buttonMenu.getSeekBar();
            if( progress != null )
            {
                // The bar runs from 0 to the last page index, with a floor of 1. Ten pages gives
                // max 9, and a requested page of 12 becomes 9. One page or none gives max 1.
                int maxPage = getRealPageCount() - 1;
                if( maxPage < 1 ) maxPage = 1;
                if( page > maxPage ) page = maxPage;
                // Max and progress are written only when they differ from the current values.
                if( progress.getMax() != maxPage ) progress.setMax(maxPage);
                if( progress.getProgress() != page ) progress.setProgress(page);
            }
            // When seeking is linked, the clamped page is also applied to the view.
            if( getFileListView().isSeekLinked() ) goToPage(page);
        } catch(Exception ex)
        {
        }
    }

    private void releaseScreenLock()
    {
        MyApp.config.releaseWakeLock(wakeLock);
    }

    static PageInfo accessPageInfo(actViewImage image)
    {
        return image.pageInfo;
    }

    static SettingsPage2.SettingsListener accessOptionListener(actViewImage image)
    {
        return image.getOptionListener();
    }

    static void accessSyncDown(actViewImage image)
    {
        image.syncDown();
    }

    private void startSession(boolean restart)
    {
        // Nothing starts while the viewer is closing.
        if( isClosing ) return;
        try
        {
            if( !MyApp.app.isTtsAvailable(this) ) return;
            resetAutoTimer();
            // Auto play and the scroller do not run together, so a running auto play is paused
            // first.
            if( isAutoPlaying() ) pauseAutoPlay();
            if( !pageState.isEngineReady() )
            {
                cancelAutoScrollTimer(true);
                resetControls();
                // A fresh start stops auto play and resets the controls. A scroller that is
                // running but inactive is only reactivated.
                pageState.start(getBaseContext(), restart);
            }
            else if( !pageState.isActive() )
            {
                pageState.activate(getBaseContext());
            }
        }catch(Exception e)
        {
        }
    }

    // keyboard shortcuts with Alt, Shift or Ctrl, and plain navigation keys
    private boolean handleMetaKey(int keyCode, KeyEvent event)
    {
        // Keys are left to the system while a dialog or the toolbar is open, and for key code 0.
        if( BaseDialog2.hasOpenDialogs() || isToolbarShown() || keyCode == KeyEvent.KEYCODE_UNKNOWN ) return (false);

        try
        {
            int metaState = event.getMetaState();
            // When Num Lock is on, modifiers are ignored and the key is handled as a plain key,
            // even with Alt held.
            if( metaState != 0 && (metaState & KeyEvent.META_NUM_LOCK_ON) == 0 )
            {
                // Alt is checked before Shift, and Shift before Ctrl. A key pressed with several
                // modifiers is decided by the first one matched, and a miss there returns false
                // without trying the others.
                if( (metaState & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON)) != 0 )
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_B          : onBookmark_ListClick(null); return (true);
                        case KeyEvent.KEYCODE_E          : onFolderListClick(null); return (true);
                        case KeyEvent.KEYCODE_T          : onFileListClick(null); return (true);
                        case KeyEvent.KEYCODE_DPAD_UP    : MarginPanel.moveUp(this, getCutCallback()); return (true);
                        case KeyEvent.KEYCODE_DPAD_DOWN  : MarginPanel.moveDown(this, getCutCallback()); return (true);
                        case KeyEvent.KEYCODE_DPAD_LEFT  : MarginPanel.moveLeft(this, getCutCallback()); return (true);
                        case KeyEvent.KEYCODE_DPAD_RIGHT : MarginPanel.moveRight(this, getCutCallback()); return (true);
                        default                          : return (false);
                    }
                }
                if( (metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON)) != 0 )
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_B          : onBookmark_ListClick(null); return (true);
                        case KeyEvent.KEYCODE_T          : onFileListClick(null); return (true);
                        case KeyEvent.KEYCODE_V          :
                        {
                            PageDirection direction = MyApp.config.getPageDirection();
                            ViewModePanel.setPageDirection(this, direction == PageDirection.LEFT_RIGHT ? PageDirection.RIGHT_LEFT : PageDirection.LEFT_RIGHT, getOptionListener());
                            return (true);
                        }
                        case KeyEvent.KEYCODE_E          :
                        case KeyEvent.KEYCODE_F          : onFolderListClick(null); return (true);
                        case KeyEvent.KEYCODE_DPAD_UP    : goToPage(0); return (true);
                        case KeyEvent.KEYCODE_DPAD_DOWN  :
                        {
                            // The last page index is clamped to 0, so an empty book goes to page 0
                            // instead of -1.
                            int count = getPageCount() - 1;
                            goToPage(count < 0 ? 0 : count);
                            return (true);
                        }
                        // Shift with left or right steps the second setting by 5 in either
                        // direction.
                        case KeyEvent.KEYCODE_DPAD_LEFT  : SettingsPanel2.adjustCutTopTo(this, -5, getPageListener()); return (true);
                        case KeyEvent.KEYCODE_DPAD_RIGHT : SettingsPanel2.adjustCutTopTo(this, 5, getPageListener()); return (true);
                        default                          : return (false);
                    }
                }
                if( (metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0 )
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_UP    :
                        case KeyEvent.KEYCODE_PAGE_UP    : goToPage(0); return (true);
                        case KeyEvent.KEYCODE_DPAD_DOWN  :
                        case KeyEvent.KEYCODE_PAGE_DOWN  :
                        {
                            int count = getPageCount() - 1;
                            goToPage(count < 0 ? 0 : count);
                            return (true);
                        }
                        default                          : return (false);
                    }
                }
                return (false);
            }

            // Every non-Tab key returns from this switch, so only Tab reaches the view-type
            // cycling below.
            if( keyCode != KeyEvent.KEYCODE_TAB )
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_SETTINGS   :
                        // With media keys disabled, the settings key is passed on unhandled.
                        if( MyApp.config.isMediaKeyDisabled() ) return (false);
                        if( isAutoPlaying() ) cancelAutoScrollTimer(true);
                        else                  restoreUi();
                        return (true);
                    case KeyEvent.KEYCODE_PAGE_UP    :
                    // Up and down always go back and forward. Left and right go through
                    // resolveDirection instead.
                    case KeyEvent.KEYCODE_DPAD_UP    : turnPage(false); return (true);
                    case KeyEvent.KEYCODE_DPAD_LEFT  : turnPage(resolveDirection(false)); return (true);
                    case KeyEvent.KEYCODE_DPAD_RIGHT : turnPage(resolveDirection(true)); return (true);
                    case KeyEvent.KEYCODE_SPACE      :
                    case KeyEvent.KEYCODE_ENTER      :
                    case KeyEvent.KEYCODE_PAGE_DOWN  :
                    case KeyEvent.KEYCODE_DPAD_DOWN  : turnPage(true); return (true);
                    default                          : return (false);
                }
            }
        } catch(Exception e)
        {
            // A failure while handling a key reports it as unhandled.
            return (false);
        }

        // tab cycles through the view types
        try
        {
            int next = getViewType(currentFileName()).getIndex() + 1;
            // The next view type wraps to 0 past the end of the list. For a list of 4, index 3
            // goes to 4, which wraps to 0. Tab is reported handled even if this fails.
            changeViewType(next < AppUtils.getStringList(this, 2130903083).size() ? next : 0, true);
        } catch(Exception e)
        {
        }
        return (true);
    }


    /** The final helpers are made with the activity. */
    public actViewImage() {
        pageLoader3 = new PageLoader();
        historyManager = new HistoryManager();
        imageTasks = new TaskRunner();
        bookmarkPicker = new BookmarkPicker();
        keepScreenOn = false;
    }

    /** The share menu's remaining item (review) asks for a rating. */
    static void handleOtherMenu(actViewImage image) {
        MyApp.appController.showReviewFlow(image, null);
    }

    /** The read-aloud controller's settings. */
    private static TestDeviceLookup createDefaultSetting(actViewImage image) {
        return new TestDeviceLookup();
    }

    /** The menu view opens the quick menu. */
    private void onMenuViewClick(View view) {
        showQuickMenu();
    }

    /** Opens the path through the app's file loader in the given mode. */
    private void openWithMode(String path, OpenMode mode) {
        FileLoader fileLoader = LoaderRegistry.get();
        fileLoader.open(this, this.rootHandler, new FileLoader.Callback() {
        }, path, mode, true);
    }

    /** Whether the quick menu is closed now. */
    private boolean quickMenuClosed = true;

    static void setQuickMenuClosed(actViewImage image, boolean closed) {
        image.quickMenuClosed = closed;
    }

    static PageNavigator getPageController(actViewImage image) {
        return image.pageNavigator;
    }

    /** A long press on a quick-menu button opens the options. */
    static void onQuickMenuLongClick(actViewImage image, View view) {
        image.btnOptionClick(view);
    }

    /** The animated-image button applies the animation setting to the shown file. */
    static void bindFileMenuOf(actViewImage image, View view) {
        image.getOptionListener().onOptionOneChanged();
    }

    /** The size of the viewer's window. */
    private LayoutHelper.Config getLayoutConfig() {
        View root = getWindow().getDecorView();
        return new LayoutHelper.Config(root.getWidth(), root.getHeight());
    }

    /** Shows a message about a page (its number counted from 1) as a notice. */
    private void showPageMessage(int page, String text) {
        MessageDispatcher.showTextWithFlag(getApplicationContext(), LogFilter.SYSTEM, (page + 1) + ": " + text, false);
    }

    private ViewerMenuPanel getMenuPanel() {
        return buttonMenu;
    }

    /** The key the viewer's state is kept under: the book's path. */
    private String getViewerKey() {
        return getBookPath();
    }

    /** Hides the notch spacer; the layout shows it again where the notch mode asks for it. */
    private void clearNotchState() {
        AppUtils.hide(findViewById(2131297975));
    }

    /** Opens the requested file on the main thread, as the threaded request does. */
    private void startViewing() {
        sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_THREAD, ViewState.lastPath);
    }

    /** Downloads the reading position kept by sync and goes to it. */
    private void syncDown() {
        syncNow(this);
    }

    /** A webtoon opens the way any file opens, in the layout given. */
    private void openWebtoon(String path, ViewLayout layout, boolean inThread) {
        openFile(path, layout, inThread);
    }

    private void hideBottomBar()
    {
        AppUtils.setVisible(findSecondaryLayout(), false);
    }

    private void showDisplayDialog(View view)
    {
        try { new ImportDialog(this, true, getRotateListener()).show(); } catch(Exception e) { }
    }

    private void updateBars(boolean show)
    {
        try
        {
            // Closing or a false argument hides all info bars, whatever the header and footer
            // modes say.
            if( isClosing )
            {
                showInfoBars(false);
                return;
            }
            if( !show )
            {
                showInfoBars(false);
                return;
            }
            ShowMode headerMode = MyApp.config.getHeaderMode();
            String fileName;
            // The header is shown only for a named, non-hidden file. Its mode must be ALWAYS, or
            // the file must be on its first open. The footer follows the same rule with its own
            // mode.
            boolean showHeader = !isClosing && getCurrentView() != null && headerMode != ShowMode.NONE
                    && (fileName = getCurrentView().getFileName()) != null && !fileName.isEmpty()
                    && !FileUtils.isHidden(this, fileName) && (headerMode == ShowMode.ALWAYS || isFirstOpen());

            ShowMode footerMode = MyApp.config.getFooterMode();
            String footerFileName;
            boolean showFooter = !isClosing && getCurrentView() != null && footerMode != ShowMode.NONE
                    && (footerFileName = getCurrentView().getFileName()) != null && !footerFileName.isEmpty()
                    && !FileUtils.isHidden(this, footerFileName) && (footerMode == ShowMode.ALWAYS || isFirstOpen());

            setHeaderVisible(showHeader);
            setFooterVisible(showFooter);
            // The info bar container stays visible if either bar is shown.
            showInfoBars(showFooter || showHeader);
        } catch(Exception e) { }
    }

    private void acquireScreenLock()
    {
        // The wake lock is taken with a 600000 ms (10 minute) timeout.
        AppUtils.acquireWakeLock(wakeLock, 600000L);
    }

    static PowerManager.WakeLock accessScreenWakeLock(actViewImage image)
    {
        return image.screenWakeLock;
    }

    static String accessPageLabel(actViewImage image, int pos)
    {
        return image.getPageLabel(pos);
    }

    static void accessSyncUpload(actViewImage image)
    {
        image.syncUpload();
    }

    private void handlePenAction(PenGestureAction action, boolean longPress, boolean doubleTap)
    {
        try
        {
            // The screen is kept on for every pen gesture event, before the checks that may ignore
            // the gesture.
            MyApp.config.keepScreenOn(this, overlayLayout, screenWakeLock);
            if( !MyApp.config.isSpenUsed() ) return;
            if( action == PenGestureAction.NONE ) return;
            // Only long presses act. For PAGE_MOVE, doubleTap picks the direction, where true
            // turns forward.
            if( !longPress ) return;

            if      ( action == PenGestureAction.PAGE_MOVE  ) turnPage(doubleTap);
            else if ( action == PenGestureAction.PAGE_PREV  ) turnPage(false);
            else if ( action == PenGestureAction.PAGE_NEXT  ) turnPage(true);
            else if ( action == PenGestureAction.TTS        ) handleControlCommand(ShortcutAction.AUTO_SCROLL, MediaKeyAction.NONE, false);
            else if ( action == PenGestureAction.AUTO_SCROLL) handleControlCommand(ShortcutAction.AUTO_SCROLL, MediaKeyAction.NONE, false);
        } catch(Exception ex) { }
    }

    private void hideToolbar()
    {
        setToolbarVisible(false);
    }

    private void showOptionDialog(View view)
    {
        try { new ImagePickerDialog(this, true, getEffectCallback()).show(); } catch(Exception e) { }
    }

    private void changeViewType(int index, boolean apply)
    {
        try
        {
            ViewType current = MyApp.config.getViewType();
            ViewType next = ViewType.fromIndex(index);
            getOptionListener().changeViewType(current, next, apply);
        } catch(Exception e) { }
    }

    static boolean accessIsActive(actViewImage image)
    {
        return image.isActive;
    }

    static ViewType accessViewTypeFor(actViewImage image, String path)
    {
        return image.getViewType(path);
    }

    static boolean accessHasPendingSync(actViewImage image)
    {
        return image.hasPendingSync();
    }

    private boolean clearPendingViews(boolean removeAll, boolean clearCurrentView)
    {
        boolean hasViews = false;
        try
        {
            AppUtils.hideKeyboard(this);
            pageLoader.close(this);
            // && binds tighter than ||. When the overlay is dismissed, the zoom panel is not
            // closed in the same call. The zoom panel is never closed once the activity is
            // finishing.
            hasViews = clearCurrentView && MyApp.config.dismissOverlay(this)
                    || !isFinishing() && ZoomPanel.closePanel(this, getThumbContainer());
            // When nothing else closed, or removeAll is set, stacked views are removed from index
            // 0. Without removeAll, only one is removed.
            if( !hasViews || removeAll )
            {
                while( !pageList.isEmpty() )
                {
                    AppUtils.removeView( (View) pageList.get(0) );
                    pageList.remove(0);
                    hasViews = true;
                    if( !removeAll ) break;
                }
            }

            // Gallery view mode follows whether any stacked view remains.
            toGalleryView(pageList.isEmpty());
            clearVideoList();
        } catch(Exception ex) { }
        // True when anything was dismissed, closed or removed.
        return( hasViews );
    }

    private void showPlaybackDialog(View view)
    {
        try
        {
            // The selected key is captured before the dialog opens, so onClose can detect a change
            // made while the dialog was open.
            String previousKey = AppState.selectedKey;
            new PlaybackDialog(this, new PlaybackDialog.Callback()
            {
                private void restartIfNeeded(boolean restart)
                {
                    if( restart ) actViewImage.accessRestartPlayback(actViewImage.this, false);
                }

                @Override
                public ScreenState getScreenState()
                {
                    return actViewImage.accessScreenState(actViewImage.this);
                }

                @Override
                public boolean isRunning()
                {
                    try
                    {
                        return actViewImage.accessScrollController(actViewImage.this).isRunning();
                    } catch(Exception e)
                    {
                        return false;
                    }
                }

                @Override
                public boolean onSelect(int index)
                {
                    return super.onSelect(index);
                }

                @Override
                public void onCreated(PlaybackDialog playbackDialog)
                {
                    try
                    {
                        if( playbackDialog.getSelection() != null )
                            actViewImage.accessRefreshControls(actViewImage.this);
                    } catch(Exception e) { }
                }

                @Override
                public void onChanged(boolean changed)
                {
                    actViewImage.accessRefreshControls(actViewImage.this);
                }

                @Override
                public void onClose(PlaybackDialog playbackDialog, boolean restart)
                {
                    try
                    {
                        actViewImage.accessApplySettings(actViewImage.this);
                        Runnable runnable = () -> restartIfNeeded(restart);
                        // the selection changed while the dialog was open: reload first
                        if( !previousKey.isEmpty() && !AppState.selectedKey.isEmpty() && !previousKey.equalsIgnoreCase(AppState.selectedKey) )
                            MyApp.config.reloadConfig(actViewImage.this, runnable);
                        else
                            runnable.run();
                    } catch(Exception e) { }
                }

                @Override
                public void onItem(ListItem item)
                {
                    super.onItem(item);
                }

                @Override
                public boolean onPlay(PlaybackDialog playbackDialog)
                {
                    try
                    {
                        // Any current playback is stopped first, and startTime is cleared before
                        // the new start.
                        onStop(playbackDialog);
                        actViewImage.accessScrollController(actViewImage.this).startTime = 0L;
                        // A start index above 0 plays from the selection. Otherwise playback
                        // starts at the beginning.
                        if( playbackDialog.getStartIndex() > 0 )
                            actViewImage.accessStartFromSelection(actViewImage.this);
                        else
                            actViewImage.accessStartFromBeginning(actViewImage.this);
                        return true;
                    } catch(Exception e)
                    {
                        return false;
                    }
                }

                @Override
                public boolean onStop(PlaybackDialog playbackDialog)
                {
                    try
                    {
                        actViewImage.accessScrollController(actViewImage.this).startTime = 0L;
                        actViewImage.accessStopPlayback(actViewImage.this);
                        actViewImage.accessRefreshControls(actViewImage.this);
                    } catch(Exception e) { }
                    return true;
                }
            }).show();
        } catch(Exception e) { }
    }

    private void initLayout()
    {
        try
        {
            bannerContainer = (ViewGroup) findViewById(2131297458);
            // The banner is hidden for ad-free use or when the config hides it.
            boolean hideBanner = MyApp.config.isAdFree() || MyApp.config.isBannerHidden(this);

            if( !pageLoader.isLoaded() && MyApp.config.isBannerHidden(this) ) pageLoader.load();

            AppUtils.setVisible(bannerContainer, !hideBanner);
            // Setup stops here when the loader is disabled, after the container visibility has
            // been set.
            if( !pageLoader.isEnabled() ) return;

            TimerTask ad = new TimerTask()
            {
                private void applyBanner(boolean adsHidden)
                {
                    try
                    {
                        actViewImage.getPageLoader(actViewImage.this).setAdsHidden(adsHidden);
                        actViewImage.getPageLoader(actViewImage.this).addContainer(actViewImage.accessBannerContainer(actViewImage.this));
                        actViewImage.getPageLoader(actViewImage.this).init(actViewImage.this);
                    } catch(Exception e) { }
                }

                @Override
                public void run()
                {
                    try
                    {
                        // TimerTask runs on the timer's own thread, so the banner views are set up
                        // on the UI thread. The hide flag is captured as it was when the layout
                        // was built.
                        ThreadUtil.runOnUi(actViewImage.this, () -> applyBanner(hideBanner));
                    } catch(Exception ignore) { }
                }
            };
            // Banner setup is delayed by 100 ms.
            new Timer().schedule(ad, 100L);
        } catch(Exception ex) { }
    }

    private void showZoomDialog(View view)
    {
        try { new TaskDialog(this, true, getPageListener()).show(); } catch(Exception e) { }
    }

    private void reloadImage()
    {
        try
        {
            if( getCurrentView() != null ) getCurrentView().refreshView();
            resetAutoTimer();
        } catch(Exception e) { }
    }

    static int accessSelectedIndex(actViewImage image)
    {
        return image.selectedIndex;
    }

    static ActionCommand accessTouchAction(actViewImage image, TapZone area, MotionEvent event)
    {
        return image.getTouchAction(area, event);
    }

    static int accessSyncState(actViewImage image)
    {
        return image.getSyncState();
    }

    private Runnable createTextLoader(boolean reload)
    {
        try
        {
            char[] chars = TextDecoder.readChars(textSource);
            // Returns null when the source yields no characters or reading fails. Callers must
            // check for null.
            if( chars == null ) return null;
            // The read position is reset before the loader is handed out, so each loader starts
            // from the first character.
            textIndex = 0;
            return () -> loadText(chars);
        } catch(Exception e)
        {
            return null;
        }
    }

    private void handleTouchOption()
    {
        try
        {
            // The current view gets the first chance to consume the touch. After that, stopping
            // auto play comes before closing thumbnails, and both come before opening the option
            // view.
            if( getCurrentView() != null && getCurrentView().consumeTouchOption() ) return;

            if( isAutoPlaying() )                              cancelAutoScrollTimer(true);
            else if( AppUtils.isVisible(getThumbContainer()) ) handleBackNavigation(false, false);
            else                                               sendMessageNow(MessageCode.WM_TOUCH_VIEW_OPTION);
        } catch(Exception e)
        {
        }
    }

    private void restoreState()
    {
        try
        {
            // History is loaded before the move to the next page.
            loadHistory(currentFileName());
            goNextPage();
        } catch(Exception ex) { }
    }

    private void showMarginDialog(View view)
    {
        try { new ConfirmActionDialog(this, true, getCutCallback()).show(); } catch(Exception e) { }
    }

    private void updateDataPath()
    {
        try
        {
            String dataPath = MyApp.config.getThemePath(getBaseContext());
            MyApp.config.setThemePath(dataPath);
            // Compact devices keep the data path but skip reapplying the theme.
            if( !Device.isCompact() )
            {
                ThemeUtils.applySavedTheme(this);
                ThemeUtils.onThemeChanged(this);
            }
        } catch(Exception ex) { }
    }

    static void accessSetDialog(actViewImage image, PdfViewDialog dialog)
    {
        image.dialog = dialog;
    }

    static TEzViewImage accessCurrentView(actViewImage image)
    {
        return image.getCurrentView();
    }

    static AutoScroller getAutoScroller(actViewImage image) {
        return image.pageState;
    }

    static ViewGroup accessBannerContainer(actViewImage image) {
        return image.bannerContainer;
    }

    static String accessSyncPath(actViewImage image)
    {
        return image.getSyncPath();
    }

    private void openImageFile(String path, boolean post, boolean close, int index)
    {
        try
        {
            // The open file is closed before the open request is posted.
            if( getCurrentView() != null ) getCurrentView().closeFile();
            String normalized = StorageHelper.normalizePath(this, path);
            // With post set, the request goes through the config with the path in an array.
            // Otherwise it is posted on this activity at the given index.
            if( post )
                MyApp.config.postMessage(MessageCode.WM_FILE_OPEN_REQ_IMAGE.getValue(), index, new String[]{normalized});
            else
                postMessageWithArg(MessageCode.WM_FILE_OPEN_REQ_IMAGE, index, new String[]{normalized});
            // The viewer is closed only after the request has been posted.
            if( close ) closeViewer();
        } catch(Exception ex) { }
    }

    private void openPath(String path)
    {
        openFile(path, false);
    }

    private void loadHistory(String path)
    {
        try
        {
            historyManager.load(this, path);
            ReadPosition position = ReadPosition.parse(path);
            // A missing position or a negative page leaves the current page unchanged.
            if( position != null && position.getPage() >= 0 ) moveToPage(position.getPage());
        } catch(Exception ex) { }
    }

    private void showSyncMenu(View view)
    {
        try
        {
            List titles = new ArrayList<>();
            // menuIds and titles are parallel lists. Each id must be added with its title so a
            // clicked position maps to the right action.
            List menuIds = new ArrayList<>();
            menuIds.add(MenuId.MENU_ID_SYNC_DOWN);
            titles.add(AppUtils.getString(this, 2131822638));
            menuIds.add(MenuId.MENU_ID_SYNC_UPLOAD);
            titles.add(AppUtils.getString(this, 2131822642));
            AppUtils.showDialogList(view, titles, new AppUtils.ItemSelectListener()
            {
                @Override
                public boolean onItemSelected(int position)
                {
                    try
                    {
                        MenuId menuId = (MenuId) menuIds.get(position);
                        switch (menuId)
                        {
                            case MENU_ID_SYNC_DOWN:
                                actViewImage.accessSyncDown(actViewImage.this);
                                break;
                            case MENU_ID_SYNC_UPLOAD:
                                actViewImage.accessSyncUpload(actViewImage.this);
                                break;
                            default:
                                break;
                        }
                    } catch(Exception e) { }
                    // The click is reported handled even for unknown ids or failures.
                    return true;
                }
            });
        } catch(Exception e) { }
    }

    private void applyScale(int value, boolean apply)
    {
        try
        {
            applyScaleText(NumberText.format(value, 1.0F), apply);
        } catch(Exception e) { }
    }

    static void accessSetPendingAction(actViewImage image, boolean pending)
    {
        image.pendingAction8 = pending;
    }

    static void accessHideMenus(actViewImage image)
    {
        image.hideMenus();
    }

    static void accessClearSync(actViewImage image)
    {
        image.clearSync();
    }

    /**
     * Playback is reset before any check, so even a null, empty or unparseable path stops it. A
     * path counts as an image if its container is an image, an archive or a PDF, or if its entry
     * name is an image. Non-image files go to the text viewer.
     */
    private void openFile(String path, boolean prevNext) {
        resetPlayback();
        if (path != null && !path.isEmpty()) {
            FileRecord record = FileRecord.parse(path);
            if (record == null) {
                return;
            }
            record.setOpenMode(-6);
            FileType containerType = FileType.fromName(record.getContainerPath());
            // busy marks the webtoon view as active.
            boolean toonMode = busy;
            boolean isImage;
            if (!FileType.isImage(containerType) && !FileType.isImageArchive(containerType)
                    && !FileType.isImage(FileType.fromName(record.getEntryName()))) {
                isImage = false;
            } else {
                isImage = true;
            }
            if (isImage && toonMode) {
                // Images are opened in the webtoon view while it is active.
                if (prevNext) {
                    sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT, path);
                } else {
                    sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, path);
                }
            } else {
                // A missing file never falls through to opening. A remote path is handed to the
                // file browser, a local one only shows a toast.
                if (!new StorageEntry(this, record.getPath()).exists()) {
                    if (StorageHelper.isRemotePath(this, path)) {
                        FileBrowser.get().open(this, rootHandler, new OpenTask.Callback() {}, path, ContentType.AUTO, false);
                    } else {
                        MessageDispatcher.toast(getApplicationContext(), LogFilter.ERROR, 2131821733);
                    }
                    return;
                }
                if (isImage) {
                    openFileWithCallback(path, ContentType.IMAGE);
                } else {
                    MyApp.settings.openInViewer(this, path, ContentType.TEXT);
                }
            }
        }
    }

    private void applyWindowMode(boolean show) {
        MyApp.settings.applyWindowMode(this, show);
    }

    /**
     * Any failure to show the dialog is ignored.
     */
    private void showOptionsDialog2(View menuItem) {
        try {
            new ActionDialog(this, true, getOptionListener()).show();
        } catch (Exception e) {}
    }

    private void applyPageTitle(String backColor, boolean force) {
        try {
            if (force || currentPath.isEmpty() || !currentPath.equals(backColor)) {
                currentPath = backColor;
                String titleColor = MyApp.settings.getImageTitleColor();
                String textColor = titleColor == null || titleColor.isEmpty() || titleColor.equalsIgnoreCase("@TEXT_COLOR")
                        ? ColorUtils.textColorFor(currentPath, true) : titleColor;
                updateBookmarkState();
                MyApp.settings.applyColorScheme(this, textColor, currentPath);
            }
        } catch (Exception e) {}
    }

    /**
     * Static accessor used by the viewer listener to store the bottom colour.
     */
    static void setBgColorBottom(actViewImage image, int color) {
        image.bgColorBottom = color;
    }

    static void refreshPageInfoOf(actViewImage image) {
        image.refreshPageInfo();
    }

    /**
     * Does nothing when no view is current.
     */
    private void previousPageView() {
        if (getCurrentView() != null) {
            getCurrentView().turnPage(false, false);
        }
    }

    private void hideOverlay() {
        try {
            getFileListView().hide();
        } catch (Exception e) {}
    }

    /**
     * Fails fast if settings are not loaded. true selects the next file; openPreviousImage passes
     * false.
     */
    private void openNextImage(String realPath, boolean isZippedFile) {
        Objects.requireNonNull(MyApp.settings);
        openImageFile(realPath, true, isZippedFile, 100);
    }

    /**
     * Any exception skips the remaining steps, so the banner views stay visible if release fails.
     */
    private void releaseBanner() {
        try {
            pageLoader.release(this);
            pageLoader.removeFrom(rootLayout);
            AppUtils.setShown(findViewById(2131297316), false);
            AppUtils.setShown(findViewById(2131297296), false);
        } catch (Exception e) {}
    }

    /**
     * Does nothing when no view is current. The view's background colour drives the title colours.
     */
    private void updateTitleColors(boolean force) {
        try {
            if (getCurrentView() == null) {
                return;
            }
            applyPageTitle(getCurrentView().getBackColor(), force);
        } catch (Exception e) {}
    }

    /**
     * Static accessor used by the viewer listener to store the top colour.
     */
    static void setBgColorTop(actViewImage image, int color) {
        image.bgColorTop = color;
    }

    static void refreshToolbarOf(actViewImage image) {
        image.refreshToolbar();
    }

    /**
     * Does nothing when no view is current.
     */
    private void turnPage(boolean next) {
        if (next) nextPageView();
        else previousPageView();
    }

    private void nextPageView() {
        if (getCurrentView() != null) {
            getCurrentView().turnPage(true, false);
        }
    }

    private void setOverlayIndex(int visibility) {
        try {
            getFileListView().setVisibility(visibility);
        } catch (Exception e) {}
    }

    private void openPreviousImage(String realPath, boolean isZippedFile) {
        Objects.requireNonNull(MyApp.settings);
        openImageFile(realPath, false, isZippedFile, 100);
    }

    /**
     * Quality and cache levels are set before the views are created.
     */
    private void initImageView() {
        RenderOptions.setQualityLevel(MyApp.settings.getQualityLevel());
        RenderOptions.setCacheLevel(MyApp.settings.getCacheLevel());
        initViews();
        releaseHelper();
        if (getCurrentView() != null) {
            try {
                getCurrentView().setRootHandler(rootHandler);
                getCurrentView().setRootActivity(this);
                getCurrentView().setOnListener(new ReaderCallback() {
                    String lastPath = "";
                    private View backgroundView = null;

                    // Both bar colours are stored twice: first the incoming colours, then the
                    // final ones after edge blending. With the theme background on, both colours
                    // become opaque white (-1) on a light theme or opaque black on a dark one, so
                    // any gradient collapses to a single colour.
                    private void applyBackColors(int topColor, int bottomColor, boolean blendEdges, boolean horizontal) {
                        try {
                            boolean useTheme = MyApp.settings.isImageThemeBackground();
                            if (useTheme) {
                                topColor = Color.parseColor(MyApp.settings.isLightTheme(actViewImage.this.getBaseContext())
                                        ? ArgbColor.toHex(Color.WHITE, false) : ArgbColor.toHex(Color.BLACK, false));
                                bottomColor = topColor;
                            }
                            actViewImage.setBgColorTop(actViewImage.this, topColor);
                            actViewImage.setBgColorBottom(actViewImage.this, bottomColor);
                            if (topColor != bottomColor) {
                                // Ten stops, five per colour, so each colour holds for half the
                                // view and the change happens in the middle. For example, top red
                                // and bottom blue give five red stops and then five blue stops.
                                int[] colors = new int[10];
                                for (int n = 0; n < 5; n++) {
                                    colors[n] = topColor;
                                    colors[5 + n] = bottomColor;
                                }
                                // This applies only to vertical gradients. The outermost stops
                                // move halfway towards white for a dark colour or towards black
                                // for a light one. The blended edges then replace topColor and
                                // bottomColor, so the bars match the very top and bottom of the
                                // screen.
                                if (blendEdges && !horizontal) {
                                    try {
                                        // Soften the outer edges towards white or black.
                                        int topBlend = ColorUtils.isDark(topColor) ? Color.WHITE : Color.BLACK;
                                        int bottomBlend = ColorUtils.isDark(bottomColor) ? Color.WHITE : Color.BLACK;
                                        int topEdge = ColorUtils.blend(topColor, topBlend, 0.5F);
                                        int bottomEdge = ColorUtils.blend(bottomColor, bottomBlend, 0.5F);
                                        colors[0] = topEdge;
                                        colors[9] = bottomEdge;
                                        topColor = topEdge;
                                        bottomColor = bottomEdge;
                                    } catch (Exception e) {}
                                }
                                if (getBackgroundView() != null) {
                                    GradientDrawable.Orientation orientation = horizontal
                                            ? GradientDrawable.Orientation.LEFT_RIGHT
                                            : GradientDrawable.Orientation.TOP_BOTTOM;
                                    GradientDrawable drawable = new GradientDrawable(orientation, colors);
                                    getBackgroundView().setBackground(drawable);
                                }
                            } else if (getBackgroundView() != null) {
                                getBackgroundView().setBackgroundColor(bottomColor);
                            }
                            actViewImage.setBgColorTop(actViewImage.this, topColor);
                            actViewImage.setBgColorBottom(actViewImage.this, bottomColor);
                            actViewImage.updateBarColors(actViewImage.this);
                            // The info bar takes the colour of the edge it sits on.
                            int barColor = MyApp.settings.isTitleShown(VerticalAlign.BOTTOM) ? bottomColor : topColor;
                            actViewImage.updateView(actViewImage.this, barColor, true);
                            actViewImage.getThemePanel(actViewImage.this).setBackColor(actViewImage.this.getBaseContext(), bottomColor);
                        } catch (Exception e) {}
                    }

                    // The view lookup is cached once found. A null result is looked up again next
                    // time.
                    private View getBackgroundView() {
                        if (backgroundView == null) {
                            backgroundView = actViewImage.this.findViewById(2131297602);
                        }
                        return backgroundView;
                    }

                    private void refreshPageViews() {
                        try {
                            actViewImage.refreshPageInfoOf(actViewImage.this);
                            actViewImage.updateScreenLock(actViewImage.this);
                        } catch (Exception e) {}
                    }

                    // NONE is not handled, so the event passes on. The action depends on both the
                    // viewer type and the zone.
                    @Override
                    public boolean onZoneTouch(MotionEvent event, TapZone zone) {
                        try {
                            if (zone == TapZone.NONE) {
                                return false;
                            }
                            ActionCommand command = MyApp.settings.getTapAction(actViewImage.accessCurrentView(actViewImage.this).getViewType(), zone);
                            return actViewImage.this.handleTouchAction(event, command, true);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void onResumeView() {
                        super.onResumeView();
                        ScreenUtils.applyFullScreen(getActivity());
                    }

                    @Override
                    public void onPauseView() {}

                    @Override
                    public boolean onCommandTouch(MotionEvent event, ActionCommand command) {
                        return actViewImage.this.handleTouchAction(event, command, false);
                    }

                    @Override
                    public void onUserInteraction() {
                        actViewImage.setPageLock(actViewImage.this, true);
                    }

                    // If the view is absent, the lookup throws and the default limit is used.
                    @Override
                    public int getContentTop() {
                        try {
                            return actViewImage.this.findViewById(2131297658).getTop();
                        } catch (Exception e) {
                            return super.getContentTop();
                        }
                    }

                    // The same fallback to the default applies as for the top limit.
                    @Override
                    public int getContentBottom() {
                        try {
                            return actViewImage.this.findViewById(2131297659).getBottom();
                        } catch (Exception e) {
                            return super.getContentBottom();
                        }
                    }

                    @Override
                    public void onPageLayout(int topColor, int bottomColor, boolean blendEdges, boolean horizontal) {
                        try {
                            applyBackColors(topColor, bottomColor, blendEdges, horizontal);
                        } catch (Exception e) {}
                    }

                    // Passing a drawable forces a left-to-right gradient. The drawable is skipped
                    // when the theme background is on, so theme colours win. Otherwise it replaces
                    // the gradient that applyBackColors just set.
                    @Override
                    public void onDrawPage(int topColor, int bottomColor, boolean blendEdges, boolean horizontal, Drawable drawable) {
                        boolean gradientHorizontal = drawable != null || horizontal;
                        try {
                            applyBackColors(topColor, bottomColor, blendEdges, gradientHorizontal);
                            if (MyApp.settings.isImageThemeBackground()) {
                                return;
                            }
                            if (drawable == null) {
                                return;
                            }
                            if (getBackgroundView() != null) {
                                getBackgroundView().setBackground(drawable);
                            }
                        } catch (Exception e) {}
                    }

                    @Override
                    public AppCompatActivity getActivity() {
                        return actViewImage.this;
                    }

                    // The parsed record is passed on even if parsing yields null. The request is
                    // always reported as handled.
                    @Override
                    public boolean onOpenFile(String path, int page) {
                        actViewImage.openPageOf(actViewImage.this, FileRecord.parse(path), page);
                        return true;
                    }

                    // Only single-pointer touches are handled. Multi-touch is left to the view.
                    @Override
                    public boolean onCommandGesture(MotionEvent event, ActionCommand command) {
                        if (event.getPointerCount() != 1) {
                            return false;
                        }
                        boolean handled = actViewImage.this.handleTouchAction(event, command, false);
                        ActionCommand none = ActionCommand.NONE;
                        return handled;
                    }

                    // The current file is persisted and the history refreshed on every change. The
                    // seek-bar update below runs only when the containing file differs. lastPath
                    // is reassigned only inside that branch, so it holds the path from the last
                    // container change, not from the last call.
                    @Override
                    public void onFolderChange(String path) {
                        MyApp.settings.rememberLastFile(actViewImage.this, path);
                        MyApp.settings.currentFilePath = path;
                        actViewImage.getHistory(actViewImage.this).update(actViewImage.this.getBaseContext());
                        // On the first call lastPath is empty, so this block always runs.
                        if (lastPath.isEmpty() || !TextUtils2.equalsPath(lastPath, path, true)) {
                            FileRecord lastRecord = FileRecord.parse(lastPath);
                            FileRecord record = FileRecord.parse(path);
                            // The seek bar only needs an update when the containing file changes.
                            if (lastRecord == null || record == null
                                    || !TextUtils2.equalsPath(lastRecord.getContainerPath(), record.getContainerPath(), true)) {
                                try {
                                    lastPath = path;
                                    try {
                                        if (actViewImage.this.getPageNavigator() != null) {
                                            actViewImage.this.getPageNavigator().setPosition(actViewImage.this.getCurrentPage());
                                        }
                                    } catch (Exception e) {}
                                    actViewImage.callPostMessage(actViewImage.this, MessageCode.CODE_UPDATE_SEEK_BAR, new String[0]);
                                } catch (Exception e) {}
                            }
                        }
                        actViewImage.setFileTitleOf(actViewImage.this, path);
                        actViewImage.refreshViewStateOf(actViewImage.this);
                        actViewImage.resetScrollState(actViewImage.this);
                        actViewImage.this.onPauseHook();
                        actViewImage image = actViewImage.this;
                        actViewImage.updatePageInfo(image, image.getRealPage(), path);
                    }

                    @Override
                    public void onFileOpened(String path) {
                        MyApp.settings.rememberLastFile(actViewImage.this, path);
                        // The page info and screen lock refresh is posted to the UI thread.
                        ThreadUtil.runOnUi(actViewImage.this, () -> refreshPageViews());
                    }

                    // A bitmap is decoded only when the page path resolves to a real path of an
                    // image type. Every other case returns null.
                    @Override
                    public Bitmap getPageBitmap(BaseEzView page, int index) {
                        String path = actViewImage.accessCurrentView(actViewImage.this).getPageFileName(index);
                        if (path != null && !path.isEmpty()) {
                            FileRecord record = FileRecord.parse(path);
                            if (record == null) {
                                return null;
                            }
                            String realPath = record.getPath();
                            if (realPath != null && !realPath.isEmpty() && FileType.isImage(FileType.fromFile(realPath))) {
                                return BitmapFactory.decodeFile(realPath);
                            }
                        }
                        return null;
                    }

                    @Override
                    public boolean onTouchAction(MotionEvent event, InputSource source, PointerButton direction, TouchGesture gesture, boolean allowed) {
                        actViewImage image = actViewImage.this;
                        return image.handleTouchZone(actViewImage.accessCurrentView(image), event, source, direction, gesture, allowed);
                    }
                });
                getToolbarHelper().attach(this);
                // beginUpdate and endUpdate bracket the setters below so they are applied as one
                // batch. The finally block closes the batch and redraws even if a setter throws,
                // and the exception still leaves this method.
                getCurrentView().beginUpdate();
                MyApp.settings.loadViewSettings();
                getCurrentView().resetEffects();
                getCurrentView().setRootHandler(rootHandler);
                getCurrentView().setPageGapType(MyApp.settings.getPageGapType());
                getCurrentView().setPageGap(MyApp.settings.getPageGap());
                getCurrentView().setBackColor("");
                getCurrentView().setBackColorMode(MyApp.settings.getBackColorMode());
                getCurrentView().setAniGif(MyApp.settings.isAniGif());
                getCurrentView().setViewRotateAngle(MyApp.settings.getRotation());
                applyViewSettings();
                getCurrentView().setViewEffect_Invert(MyApp.settings.isInverted(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Gray(MyApp.settings.isGrayEnabled(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Sepia(MyApp.settings.isSepiaEnabled(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Sharp(MyApp.settings.isSharpEnabled(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Bold(MyApp.settings.isBold(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_BoldMore(MyApp.settings.isBoldMore(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Dark(MyApp.settings.isDark(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_DarkMore(MyApp.settings.isDarkMore(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Gamma(MyApp.settings.isGamma(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Blur(MyApp.settings.isBlur(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_BlurMore(MyApp.settings.isBlurMore(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Toon(MyApp.settings.isToon(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtNormal(MyApp.settings.isGrayNormal(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtMore(MyApp.settings.isGrayHigh(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtUltra(MyApp.settings.isGrayUltra(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtLow(MyApp.settings.isGrayLow(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtNormal_Color(MyApp.settings.isColorNormal(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtMore_Color(MyApp.settings.isColorHigh(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtUltra_Color(MyApp.settings.isColorUltra(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_TextArtLow_Color(MyApp.settings.isColorLow(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Color_Bright(MyApp.settings.isColorBright(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Color_Saturation(MyApp.settings.isSaturationEffect(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Color_Contrast(MyApp.settings.isColorContrast(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Color_Hue(MyApp.settings.isHueEffect(getCurrentView().getViewType()));
                getCurrentView().setCutCenter(MyApp.settings.getCutCenter());
                getCurrentView().setCutLeft(MyApp.settings.getCutLeft());
                getCurrentView().setCutRight(MyApp.settings.getCutRight());
                getCurrentView().setCutTop(MyApp.settings.getCutTop());
                getCurrentView().setCutBottom(MyApp.settings.getCutBottom());
                getCurrentView().setCutOption(MyApp.settings.getCutOption());
                getCurrentView().setImageOption(MyApp.settings.isImageDarkMode());
                getCurrentView().setViewDirect(MyApp.settings.getPageDirection());
                getCurrentView().setTwoPageMode(MyApp.settings.isTwoPageMode());
                getCurrentView().setSplitMode(MyApp.settings.getViewLayout());
                getCurrentView().setAutoScrollType(MyApp.settings.getAutoScrollType());
                getCurrentView().setAutoScrollSpeed(MyApp.settings.getAutoScrollSpeed());
                getCurrentView().setZoomDoubleTap(MyApp.settings.isZoomDoubleTap());
            } finally {
                getCurrentView().endBatch();
                getCurrentView().redrawCurrent();
            }
        }
        // Forced, so title colours are applied even when the background colour is unchanged.
        updateTitleColors(true);
        // Fall back to the display size when no screen size has been stored yet.
        if (MyApp.settings.getSavedScreenSize(this) <= 10) {
            if (MyApp.settings.screenSize.y <= 10) {
                try {
                    if (getCurrentView().getDisplay() != null) {
                        Point point = new Point();
                        getCurrentView().getDisplay().getSize(point);
                        Point screenSize = MyApp.settings.screenSize;
                        screenSize.x = point.x;
                        screenSize.y = point.y;
                    }
                } catch (NoSuchMethodError | Exception e) {}
            }
            AppController settings = MyApp.settings;
            settings.setSavedWidth(settings.screenSize.x);
            AppController heightSettings = MyApp.settings;
            heightSettings.setSavedHeight(heightSettings.screenSize.y);
            if (MyApp.settings.isBottomBarShown()) {
                View view = MyApp.settings.getBottomBar(this);
                if (view != null) {
                    AppController barSettings = MyApp.settings;
                    barSettings.setSavedHeight(barSettings.screenSize.y - view.getHeight());
                }
            }
        }
    }

    /**
     * The toggle is saved at once and confirmed with a message.
     */
    private void toggleSystemUi(View menuItem) {
        try {
            AppController settings = MyApp.settings;
            settings.setImageTouchReverse(!settings.isImageTouchReverse());
            MyApp.settings.save(this);
            MessageDispatcher.showResourceMessage(getApplicationContext(), LogFilter.SYSTEM, 2131821830, false);
        } catch (Exception e) {}
    }

    /**
     * Static accessor for the pending-refresh flag.
     */
    static void setPendingRefresh(actViewImage image, boolean pending) {
        image.pendingRefresh = pending;
    }

    /**
     * In webtoon mode the controller's header text stands in for the file name. When the name is
     * empty, the file path is used. Any failure yields an empty string.
     */
    private String currentFileName() {
        try {
            if (busy) {
                WebtoonViewController controller = webtoonAdapter;
                if (controller != null) {
                    return controller.getHeaderText();
                }
            }
            String fileName = getCurrentView().getFileName();
            return fileName == null || fileName.isEmpty() ? getCurrentView().getAppFile().getCurrentPath() : fileName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The caption is always empty in webtoon mode or for a page at or past the real page count. An
     * empty name becomes "." so the caption is never blank for a valid page.
     */
    private String pageCaption(int page) {
        if (busy) {
            return "";
        }
        try {
            int count = getRealPageCount();
            if (page >= count) {
                return "";
            }
            String path = getCurrentFolderPath();
            String caption = ImageDecoder.pageName(getBaseContext(), path, page, count);
            return (caption == null || caption.isEmpty() ? "." : caption).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The notch spacer shows only in portrait with full-notch mode. A light theme gets a white
     * panel with black text and dark icons. A coloured theme gets the themed panel. Other themes
     * keep the layout's own look.
     */
    private void setupFindPanel() {
        try {
            ViewGroup group = getRightPanel();
            if (group == null) {
                return;
            }
            View notchSpace = group.findViewById(2131297975);
            if (AppUtils.isLandscape(getBaseContext())) {
                AppUtils.hide(notchSpace);
            } else if (MyApp.settings.getNotchMode(this) == NotchMode.FULL_NOTCH) {
                AppUtils.show(notchSpace);
            } else {
                AppUtils.hide(notchSpace);
            }
            ViewGroup panel = (ViewGroup) group.findViewById(2131297414);
            if (panel == null) {
                return;
            }
            if (MyApp.settings.isLightTheme(getBaseContext())) {
                AppUtils.setAlpha(group, 1.0F);
                BaseDialog2.applyBackground(this, group, true, true);
                AppUtils.setBackgroundColor(panel, Color.WHITE);
                AppUtils.setBackgroundResource(panel.findViewById(2131298715), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296710), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296708), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296709), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296711), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296712), 2131230963);
                List<View> views = new ArrayList<>();
                AppUtils.collectViews(views, panel);
                for (View child : views) {
                    AppUtils.setTextColor(child, Color.BLACK);
                    if (child instanceof ImageView) {
                        AppUtils.setDarkIcon((ImageView) child, true);
                    }
                }
            } else if (MyApp.settings.getThemeStyle(this).isColored()) {
                AppUtils.setAlpha(group, 1.0F);
                BaseDialog2.applyBackground(this, group, true, true);
                ThemeUtils.applyPanelTheme(this, panel);
                AppUtils.setBackgroundResource(panel.findViewById(2131298715), 2131230957);
                AppUtils.setBackgroundResource(panel.findViewById(2131296710), 2131230957);
                AppUtils.setBackgroundResource(panel.findViewById(2131296708), 2131230957);
                AppUtils.setBackgroundResource(panel.findViewById(2131296709), 2131230957);
                AppUtils.setBackgroundResource(panel.findViewById(2131296711), 2131230957);
                AppUtils.setBackgroundResource(panel.findViewById(2131296712), 2131230957);
            }
            EditText findEdit = findViewById(2131297084);
            if (findEdit != null) {
                // A failed focus request must not stop the key listener from being attached.
                try {
                    findEdit.requestFocus();
                } catch (Exception e) {}
                actViewImage image = this;
                findEdit.setOnKeyListener((view, keyCode, event) -> image.onFindKey(view, keyCode, event));
            }
        } catch (Exception e) {}
    }

	/**
	 * Each group sits in its own try, so a missing view in one group does not stop the rest.
	 * Screen, theme and brightness settings are applied before the views are wired.
	 */
	private void setupViews() {
		try {
			MyApp.prefs.applyScreenSettings(this);
			ThemeUtils.onThemeChanged(this);
			MyApp.prefs.applyScreenOptions(this, overlayLayout, screenWakeLock, pageType, true, true);
			MyApp.prefs.applyBrightness(this, false);

			try {
				if(getCurrentView() != null) {
					getCurrentView().updateTextInfo();
				}
			}catch(Exception ignore){}

			try {
				View panelRoot = findViewById(R.id.menu_panel_root);

				panelRoot.setOnClickListener(this::onTouchOptionClick);
				panelRoot.setOnLongClickListener(this::showFontSizeDialog);

				initToolbarButtons(true);

			}catch(Exception ignore){}

			try {
				FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fileOpenButton);
				if(fab != null) {
					AppUtils.hideView((View)fab);
					fab.setOnClickListener(this::onFileMenu_DeleteOpenNext);
					AppUtils.setTooltipFromResource((View)fab, R.string.file_menu_open_button);
				}
			}catch(Exception ignore){}

			// Back list, Read done, Open Close.
			try {
				View backPanel = findViewById(R.id.back_list_panel);
				if(backPanel != null) AppUtils.hideView(backPanel);

				FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.file_read_done_button);
				if(fab != null) {
					AppUtils.hideView((View)fab);
					fab.setOnClickListener(this::onFileMenu_ReadDone);
					AppUtils.setTooltipFromResource((View)fab, R.string.file_read_done_button);
				}

				fab = (FloatingActionButton) findViewById(R.id.file_open_button);
				if(fab != null) {
					fab.setOnClickListener(this::onFileMenu_Close);
					AppUtils.setTooltipFromResource((View)fab, R.string.file_close_button);
				}

			}catch(Exception ignore){}

			MyApp.prefs.applyFullScreen(this, MyApp.prefs.getNotchMode(), false);

			StyleHolder st = ThemeUtils.themeColors;
			String sColor = AppUtils.getColorHex(this, st.primaryColorRes);
			// Color.parseColor throws on a malformed string. The outer catch would then also skip
			// the secondary colour below.
			if(sColor != null && !sColor.isEmpty()) {
				int bgColor = Color.parseColor(sColor);
				ThemeUtils.applyColorsToIds(this, false, bgColor
						, R.id.pdf_view_container);
			}

			sColor = AppUtils.getColorHex(this, st.themeColorRes);
			if(sColor != null && !sColor.isEmpty()) {
				int tintColor = Color.parseColor(sColor);
				ThemeUtils.applyColorsToIds(
						this, false,
						tintColor,
						R.id.view_sub_options);
			}

		}catch(Exception ignore){}
	}

	private void confirmAction(ReaderState acState) {
		showCloseDialog(acState, "");
	}

	static void accessScrollPage(actViewImage image, boolean next) {
		image.scrollPage(next);
	}

	static void accessTopMenuClick(actViewImage image, View view) {
		image.onTopMenuClick(view);
	}

	private void reloadPage() {
		updateButtons();
	}

	/**
	 * Created once and reused, so every registration gets the same callback instance.
	 */
	private BluetoothMediaKeys.MediaKeyCallback createPageListener() {
		if(mediaKeyCallback == null)
			mediaKeyCallback =  new BluetoothMediaKeys.MediaKeyCallback() {
				@Override
				public void onKeyUp(boolean longKey) {
					super.onKeyUp(longKey);
					// After the base handling, any turbo speed on the viewer is reset when a key
					// is released.
					if(actViewImage.accessCurrentView(actViewImage.this) != null) actViewImage.accessCurrentView(actViewImage.this).resetTurboSpeed();
				}
				@Override
				public boolean onNext(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getButtonNext();
					handleControlCommand(fa1, MediaKeyAction.NEXT, longKey);
					return true;
				}

				@Override
				public boolean onPrevious(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getButtonPrev();
					handleControlCommand(fa1, MediaKeyAction.PREV, longKey);
					return true;
				}

				// Play and pause both read the play-key action but pass different key actions.
				@Override
				public boolean onPlay(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getButtonPlayPause();
					handleControlCommand(fa1, MediaKeyAction.PLAY, longKey);
					return true;
				}

				@Override
				public boolean onPause(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getButtonPlayPause();
					handleControlCommand(fa1, MediaKeyAction.PAUSE, longKey);
					return true;
				}

				// Returning false reports the volume keys as not handled.
				@Override
				public boolean onVolumeUp(boolean longKey) {
					return false;
				}

				@Override
				public boolean onVolumeDown(boolean longKey) {
					return false;
				}
			};
		return mediaKeyCallback;
	}

	private void updateMenuButtons() {
		setupMenu(false);
	}

	/**
	 * pendingAction is stored before the dialog is built. States not listed here give an empty
	 * message, and only OPEN_NEXT sets openNext.
	 */
	private void showCloseDialog(final ReaderState acState, String status) {
		try {
			pendingAction = acState;
			boolean openNext = false;
			String message = "";
			if(acState == ReaderState.APP_EXIT) {
				message = getString(R.string.dlg_open_close_msg1);
			}else if(acState == ReaderState.VIEW_EXIT) {
				message = getString(R.string.dlg_open_close_msg2);
			}else if(acState == ReaderState.OPEN_LAST) {
				message = getString(R.string.dlg_open_last_msg);
			}else if(acState == ReaderState.OPEN_NEXT) {
				message = getString(R.string.dlg_open_next_msg);
				openNext = true;
			}else if(acState == ReaderState.OPEN_TEXT_SELECT) {
				message = getString(R.string.dlg_open_select_msg);
			}else if(acState == ReaderState.DELETE_OPEN_NEXT) {
				message = getString(R.string.dlg_confirm_delete_open_next);
			}

			// The shared dialog state is reset before a new dialog is constructed.
			BaseDialog2.closeAll();
			new AboutDialog2(this, "", message, status, openNext,
					new AboutDialog2.ActionListener() {
					@Override
					public void onUrlAction(AboutDialog2 u_, String url) {
						// Exit states close the reader. All other states apply the URL, passing
						// true only for OPEN_NEXT.
						if(actViewImage.this.pendingAction != ReaderState.APP_EXIT && actViewImage.this.pendingAction != ReaderState.VIEW_EXIT) actViewImage.openImageFileOf(actViewImage.this, url, actViewImage.this.pendingAction == ReaderState.OPEN_NEXT);
						else actViewImage.closeReader(actViewImage.this);
					}

					@Override
					public void onSecondaryAction(AboutDialog2 u_) {
						actViewImage.callPostMessage(actViewImage.this, MessageCode.WM_VIEW_CLOSE, new String[0]);
					}
			}).show();
		}catch(Exception ignore){}
	}

	static boolean accessOpenFile(actViewImage image, FileRecord fileInfo, int index) {
		return image.openFile(fileInfo, index);
	}

	static void accessBottomMenuClick(actViewImage image, View view) {
		image.onBottomMenuClick(view);
	}

	/**
	 * Both page buttons are toggled together, and only when controls may show and page buttons are
	 * enabled.
	 */
	private void setMenuVisible(boolean show) {
		try {
			if(!canShowControls() || !MyApp.prefs.isPageButtonEnabled()) return;
			View pageBtn = findSecondaryLayout().findViewById(R.id.view_image_next);
			if(pageBtn != null) AppUtils.toggleInvisible(pageBtn, show);
			pageBtn = findSecondaryLayout().findViewById(R.id.view_image_prev);
			if(pageBtn != null) AppUtils.toggleInvisible(pageBtn, show);
		}catch(Exception ignore){}
	}

	private ViewGroup findToolbar() {
		ViewGroup mainView = null;
		try {
			mainView = (ViewGroup) findViewById(R.id.view_toolbar_panel);
		}catch(Exception ignore){}
		return mainView;
	}

	/**
	 * A null thumb container skips all menu setup.
	 */
	private void setupMenu(boolean showAll) {
		try {
			ViewGroup dstView = getThumbContainer();
			if(dstView == null) return;

			ImageButton imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_bookmark_add);
			if(imgBtn != null) {
				imgBtn.setOnClickListener(this::onBookmark_AddClick);
				imgBtn.setLongClickable(true);
				imgBtn.setOnLongClickListener(this::onMenuClick);
			}
			AppUtils.setTooltipFromResource((View)imgBtn, R.string.add_bookmark_title);

			View mView = dstView.findViewById(R.id.menu_icon_text_find);
			View menuBtn = dstView.findViewById(R.id.menu_icon_thumb_out);
			// Text find and thumb-out share one visibility, driven by whether the current file
			// type supports text find.
			boolean visible = FileType.supportsTextFind(currentFileName());
			AppUtils.toggleGone(mView, visible);
			AppUtils.toggleGone(menuBtn, visible);

			if(mView != null) mView.setOnClickListener(this::onMenu_TextFind);
			AppUtils.setTooltipFromResource((View)mView, R.string.pdf_find_button);

		imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_two_page);
		if(imgBtn != null) {
			imgBtn.setOnClickListener(this::onTwoPage_CurClick);
			AppUtils.applyToggleStyle((View)imgBtn);
		}
		AppUtils.setTooltipFromResource((View)imgBtn, R.string.dlg_two_page_msg);

			imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_view_option);
			if(imgBtn != null) {
				imgBtn.setOnClickListener(this::onViewOptionClick);
			}
			AppUtils.setTooltipFromResource((View)imgBtn, R.string.dlg_app_settings_title);

			// This button is looked up in the whole activity, not in the thumb container.
			TextView open_option_Btn = (TextView)findViewById(R.id.menu_icon_open_option);
			if(open_option_Btn != null) {
				open_option_Btn.setOnClickListener(this::btnOptionClick);
			}

		imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_view_gallery);
		if(imgBtn != null) imgBtn.setOnClickListener(this::showShareMenu);

			ImageButton closeBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_bookmark_close);
			AppUtils.hideView((View)closeBtn);
			
		ImageView goBtn = (ImageView)dstView.findViewById(R.id.menu_icon_thumb_prev);
		AppUtils.hideView((View)goBtn);
		
			ImageView nextBtn = (ImageView)dstView.findViewById(R.id.menu_icon_thumb_view);
			AppUtils.hideView((View)nextBtn);

			ViewGroup mainView = (ViewGroup)dstView.findViewById(R.id.popup_menu_tab);
			ThemeUtils.tintImageButtons(this, (ViewGroup)mainView);
			ThemeUtils.tintImageButtons(this, getRightPanel());

			bindGroupControls(getRightPanel());
			
			// Theming has its own try, so a failure here still lets applyViewerState run.
			try {
				if(MyApp.prefs.isWhiteTheme(this)) {
					AppUtils.setViewAlpha((View)dstView, 1f);
					BaseDialog2.applyBackground(this, dstView, true, true);
					BaseDialog2.applyBackground(this, mainView, true, true);

					int normalColor = R.color.menu_item_background;
					AppUtils.setBackgroundResTagged(mainView, normalColor);
					mainView = (ViewGroup)dstView.findViewById(R.id.page_top_view);
					AppUtils.setBackgroundResTagged(mainView, normalColor);
					mainView = (ViewGroup)dstView.findViewById(R.id.page_info_view);
					AppUtils.setBackgroundResTagged(mainView, normalColor);

					AppUtils.setBackgroundColorValue(
							findViewById(R.id.page_scroll_bar),
							Color.parseColor("#DFDFDF"));

					hideGroupViews(getRightPanel());
					
				}else {
				// Colored text tinting applies only to themes that are not white.
				if(MyApp.prefs.getThemeInfo(this).isColored()) {
					AppUtils.setViewAlpha((View)dstView, 1f);
					ThemeUtils.tintTextViews(this, (ViewGroup)mainView);
					ThemeUtils.tintTextViews(this, 
						(ViewGroup)dstView.findViewById(R.id.thumb_top_view));
					ThemeUtils.tintTextViews(this, 
						(ViewGroup)dstView.findViewById(R.id.thumb_bottom_view));

					ThemeUtils.tintTextViews(this, (ViewGroup)dstView.findViewById(R.id.page_top_view));
					ThemeUtils.tintTextViews(this, (ViewGroup)dstView.findViewById(R.id.page_info_view));

					ThemeUtils.tintTextViews(this, buttonMenu.getRootView());
				}
				}
			}catch(Exception ignore){}

			// Runs last so the viewer state sees the wired and themed menu.
			applyViewerState(showAll);

		}catch(Exception ignore){}
	}

	private void refreshLayout() {
		releaseScreenLock();
	}

	private void clearSplit() {
		updateTitleText(false);
	}

	static void accessChangeLayout(actViewImage image, ViewLayout oldLayout, ViewLayout newLayout) {
		image.changeLayout(oldLayout, newLayout);
	}

	static void accessLeftMenuClick(actViewImage image, View view) {
		image.onLeftMenuClick(view);
	}

	private void scrollPage(boolean dir) {
		scrollPageChecked(dir, false);
	}

	private void updateBookmarkIcon() {
		try {
			// A speak time above zero selects the bookmark icon; zero or less selects the plain
			// page icon.
			int iconRes = (pageState.lastSpeakTime > 0L) ? R.drawable.icon_current_bookmark
				: R.drawable.icon_page_current;
			AppUtils.setImageRes(findPageIcon(), iconRes);
			AppUtils.toggleGone(findPageIcon(), MyApp.prefs.isBookmarkShown());
		}catch(Exception ignore){}
	}

	private ViewGroup findPageView() {
		return (ViewGroup)findViewById(R.id.view_layout);
	}

	private void onSettingsChanged() {}

	private void setPageNumber(int pageNo) {
		// Uses a fixed vertical offset of 50.
		setPage(pageNo, 50);
	}

	/**
	 * The current position is written into the view's file name first, then the file is reopened.
	 * The page info is built afterwards, so it reflects the reopened state.
	 */
	private void loadFile(boolean isPrev) {
		if(getCurrentView() == null) return;
		try {
			FileRecord v1 = FileRecord.parse(currentFileName());
			if(v1 != null) {
				if(busy && getCurrentView() != null) {
					// 현재 view의 fileName(ezBox naming)에 스크롤바 위치 저장.
					v1.setPage(getCurrentPage());
					v1.setPageCount(getPageCount());
					getCurrentView().setFileName(v1.toString());
				}
				openFile(v1, getCurrentPage());
				clearSplit();
			}
			updateAdState(true);

			int curPage = getRealPage();
			// Example: curPage 4 of 10 gives the info values 4, 10, 5, 10, and then goToPage(5).
			int nextPage = curPage + 1;
			int totalPage = getRealPageCount();
			
			String info = MyApp.prefs.formatPageInfo(
				curPage, 
				totalPage, 
				nextPage, 
				totalPage, 
				null
			);
			MyApp.prefs.setPageInfoText(this, info);
			updatePageInfo(isPrev, getViewGroupSafe(), curPage, totalPage, nextPage, totalPage);
			// Once the activity is finishing, the screen state is left alone and no page jump or
			// reading check is started.
			if(!isFinishing()) {
				MyApp.prefs.updateScreenState(this, overlayLayout, screenWakeLock);
				goToPage(nextPage);
				checkReadingState();
			}
		}catch(Exception ignore){}
	}

	static void accessPageSelected(actViewImage image, int page) {
		image.onPageSelected(page);
	}

	static void accessRightMenuClick(actViewImage image, View view) {
		image.onRightMenuClick(view);
	}

	/**
	 * While busy, paging goes only through the webtoon adapter. When it cannot move further in
	 * that direction, the adjacent file is tried, and the branch returns either way, so movePage
	 * below never runs.
	 */
	private void scrollPageChecked(boolean next, boolean force) {
		try {

		if(busy) {
			if(webtoonAdapter == null) return;
			if(!webtoonAdapter.scrollPage(next))
				openNeighborFileChecked(next);
				return;
		}

			if(getCurrentView() == null) return;
			if (force) getCurrentView().turnPage(next, true);
			else getCurrentView().turnPage(next, false);
		}catch(Exception ignore){}
	}

	private ViewGroup findSecondaryLayout() {
		return (ViewGroup)findViewById(R.id.view_layout2);
	}

	/**
	 * Pages are zero-based. With 10 pages, the last page is index 9, so 9 >= 9. With auto-next
	 * off, or on any exception, the result is false.
	 */
	private boolean isLastPage() {
		boolean b1 = false;
		try {
			if(!FileBrowser.getInstance().isAutoNextEnabled(this)) return false;
			if(getCurrentPage() >= getPageCount() - 1) b1 = true;
		}catch(Exception ignore){}
		return b1;
	}

	private void setPage(int pageNo, int offsetY) {
		// The page number travels as a string and the offset as the int argument.
		postMessageWithArg(MessageCode.WM_VIEW_SET_PAGE, offsetY, new String[] { "" + pageNo });
	}

	private void initReader() {
		try {
			DisplayStatus.refreshControls(this, null, null, null);
		}catch(Exception ignore){}
    }

	static void accessMoveToPage(actViewImage image, int page, boolean first, boolean second) {
		image.moveToPage(page, first, second);
	}

	static void accessCenterMenuClick(actViewImage image, View view) {
		image.onCenterMenuClick(view);
	}

	/**
	 * Same busy handling as scrollPageChecked, but the normal view always navigates with true.
	 */
	private void scrollPageSimple(boolean next, boolean force) {
		try {
			if(busy) {
				if(webtoonAdapter == null) return;
				if(!webtoonAdapter.scrollPage(next))
					openNeighborFileChecked(next);
				return;
			}

			if(getCurrentView() == null) return;
			getCurrentView().navigatePage(next, true);
		}catch(Exception ignore){}
	}

	private ImageView findPageIcon() {
		ImageView view = null;
		try {
			view = (ImageView)findSecondaryLayout().findViewById(R.id.view_bookmark_icon);
		}catch(Exception ignore){}
		return view;
	}

	/**
	 * While auto play is running and enabled, controls are shown. Otherwise they follow the
	 * page-button setting and pageState being active. With both settings off, controls are never
	 * shown.
	 */
	private boolean canShowControls() {
		if(!MyApp.prefs.isPageButtonEnabled() && !MyApp.prefs.isAutoPlayEnabled()) return false;
		if(MyApp.prefs.isAutoPlayEnabled() && isAutoPlaying()) return true;
		if(MyApp.prefs.isPageButtonEnabled()) return pageState.isPlaying();
		return false;
	}

	private void reapplyMenu() {
		try {
			MyApp.prefs.applyScreenOptions(this, overlayLayout, screenWakeLock, pageType, true, true);
			setupMenu(isMenuAllowed());
		}catch(Exception ignore){}
	}

	private void closeViewer2() {
		setupLinkMenu();
		oneShotFlags.clear(this);
	}

	static boolean accessHandleControlCommand(actViewImage image, ShortcutAction action, MediaKeyAction keyAction, boolean longKey) {
		return image.handleControlCommand(action, keyAction, longKey);
	}

	static void accessExtraMenuClick(actViewImage image, View view) {
		image.onExtraMenuClick(view);
	}

	/**
	 * fileName is replaced before any check. A missing file or a repeated name still leaves the
	 * new encoded name in place, even though false is returned.
	 */
	private boolean openFile(FileRecord fileInfo, int index) {
		if(fileInfo == null) return false;
		try {
			String oldName = fileName;
			fileName = fileInfo.encodeWithIndex(index);

			String filePath = StorageHelper.resolvePath(this, fileInfo.toString());
			boolean isMissed = ThumbCache.isMissing(this, filePath);
			// For a missing path, the recent list is reloaded and its dirty flag is cleared.
			// Nothing is saved or opened in that case.
			if(isMissed) {
				MyApp.prefs.getRecentList()
						.reload(this);
				MyApp.prefs.getRecentList()
					.setDirty(false);
				return false;
			}

			MyApp.prefs.storeLastFile(this, filePath, getCurrentView().getSplitPage());

			// The same name, compared ignoring case, is not reopened unless the recent list is
			// dirty. The last file and split page have still been saved just above.
			if(!MyApp.prefs.getRecentList().isDirty() && !oldName.isEmpty() && fileName.equalsIgnoreCase(oldName)) {
				return false;
			}

			MyApp.prefs.openFile(this, filePath, true
					, true, false, false);
			// True is returned only when openDocument was reached; every other path, including
			// exceptions, returns false.
			return true;

		}catch(Exception ignore){}
		return false;
	}

	private void refreshViews() {		
		acquireScreenLock();
	}

	/**
	 * Built once from the layouts present at the first call and reused afterwards.
	 */
	private PreviewPanel getPreviewPanel() {
		if(previewPanel == null) {
			previewPanel = new PreviewPanel(this, findSecondaryLayout(), findPageView(), getPanelOptions());
		}
		return previewPanel;
	}

	private boolean isToolbarShown() {
		return AppUtils.isVisible(findViewById(R.id.main_layout));
	}

	private boolean handleCloseIntent(Intent intent) {
		try {
			// The error code is reset even when the intent is null or not a close request.
			ErrorCodeHolder.set(0);
			if(intent == null) return false;
			String action = intent.getAction();
			// The action match ignores case.
			if(action != null && !action.isEmpty() && action.equalsIgnoreCase("APP_CLOSE")) {
				sendMessageNow(MessageCode.WM_TOUCH_APP_EXIT);
				return true;
			}
		}catch(Exception ignore){}
		return false;
	}

	private void setupNextButton(boolean isLong) {
		try {
			boolean slideShow = pageState.isPlaying();
			View nextBt = findViewById(R.id.next_button);
			if(nextBt == null) return;
			// The next button shows only when pageState is active, the setting is on, and auto
			// play is not running.
			if(!MyApp.prefs.isNextButtonEnabled() || isAutoPlaying()) slideShow = false;
			AppUtils.toggleGone(nextBt, slideShow);
			if(slideShow) {
				AppUtils.setTooltipFromResource(nextBt, R.string.dlg_view_next_button);
				SystemBarUtils.applyIconStyle(getCurrentView(), (ImageView)nextBt);
				nextBt.setOnClickListener(clicked -> showBackColorDialog(nextBt, clicked));
			}
		}catch(Exception ignore){}		
	}

	/**
	 * A timer that exists while loading is not counted as playing.
	 */
	public boolean isAutoPlaying() {
        if(isLoading) return false;
		return autoScrollTimer != null;
	}

	public String getPageText(int curPage, boolean isPrev) {
        // Non-PDF files and a missing view both give an empty string.
        if(!getFileInfo().isPdf()) return "";
		if(getCurrentView() == null) return "";
		return getCurrentView().getPageText(curPage, isPrev);
	}
	
	public void applyViewSettings() {
		try {
			
			int padT = MyApp.instance.getInsetTop();
			int padB = MyApp.instance.getInsetTop();
			int padL = MyApp.instance.getInsetLeft();
			int padR = MyApp.instance.getInsetRight();
			
			if (MyApp.instance.isLayoutTheme()) padB = padT;
			
			AppUtils.applyPadding(overlayLayout, padT, padL, padB, padR);
			
			if (busy) {
				webtoonAdapter.notifyDataChanged();
			}
		} catch (Exception err) {
			//ignore
		}
	}

	/**
	 * Returns false only for NONE, a missing view or adapter, or an exception. Every other command
	 * returns true, including ones that map to no message.
	 */
	public boolean handleTouchAction(MotionEvent event, ActionCommand actionCommand, boolean down) {
		
		try {
			// The error code is reset before any early return, so a rejected touch still clears
			// it.
			ErrorCodeHolder.setCode(0);
			
			// In busy mode only the adapter is required; otherwise a current view must exist.
			if (!busy) {
				if (getCurrentView()==null) return false;
			} else {
				if (webtoonAdapter==null) return false;
			}
			
			// The flag is set before the NONE check, so even a touch with no action sets it.
			oneShotFlags.setFlagA();
			
			if (actionCommand==ActionCommand.NONE) return false;
	        
			MessageCode cmd = null;
			
				switch (actionCommand)
				{
					case PAGE_PREV: { cmd = MessageCode.WM_VIEW_PAGE_PREV; break; }
					case PAGE_NEXT: { cmd = MessageCode.WM_VIEW_PAGE_NEXT; break; }
					case VIEW_OPTION: { cmd = MessageCode.WM_TOUCH_VIEW_OPTION; break; }
					case AUTO_SCROLL: { cmd = MessageCode.WM_TOUCH_AUTO_SCROLL; break; }
					// Cases that act directly leave cmd null, so no message follows them.
					case VIEW_CLOSE: { saveAndExit(); break; }
					case PAGE_PREV_10: { cmd = MessageCode.WM_VIEW_PAGE_PREV_10; break; }
					case PAGE_NEXT_10: { cmd = MessageCode.WM_VIEW_PAGE_NEXT_10; break; }
					case SCROLL_UP: { cmd = MessageCode.WM_VIEW_SCROLL_UP; break; }
					case SCROLL_DOWN: { cmd = MessageCode.WM_VIEW_SCROLL_DOWN; break; }
					case BRIGHT_UP: { cmd = MessageCode.WM_BRIGHT_UP; break; }
					case BRIGHT_DOWN: { cmd = MessageCode.WM_BRIGHT_DOWN; break; }
					case BRIGHT_SYSTEM: { cmd = MessageCode.WM_BRIGHT_SYSTEM; break; }
					case OPTION: { cmd = MessageCode.WM_TOUCH_OPTION; break; }
					case ROTATE_LEFT: { cmd = MessageCode.WM_TOUCH_ROTATE_LEFT; break; }
					case ROTATE_RIGHT: { cmd = MessageCode.WM_TOUCH_ROTATE_RIGHT; break; }
					case TTS_PLAY_PREV: { cmd = MessageCode.WM_TOUCH_TTS_PLAY_PREV; break; }
					case TTS_PLAY_NEXT: { cmd = MessageCode.WM_TOUCH_TTS_PLAY_NEXT; break; }
					case FILE_DELETE: { cmd = MessageCode.WM_TOUCH_FILE_DELETE; break; }
					case APP_EXIT: { cmd = MessageCode.WM_TOUCH_APP_EXIT; break; }
					case GOTO_HOMESCREEN: { cmd = MessageCode.WM_TOUCH_GOTO_HOMESCREEN; break; }
					case FILE_PREV: { openNeighborFile(false); break; }
					case FILE_NEXT: { openNeighborFile(true); break; }
					case FOLDER_PREV: { openToonModeFile(false); break; }
					case FOLDER_NEXT: { openToonModeFile(true); break; }
					case FIND: { onMenu_TextFind(null); break; }
					case SHUFFLE_ON_OFF: { setShuffleEnabled(!MyApp.instance.isShuffle()); break; }
					case SHUFFLE: { scrollPageChecked(true,true); break; }
						
					case TOC_LIST: { onFileListClick(getCurrentView()); break; }
					case FOLDER_LIST: { onFolderListClick(getCurrentView()); break; }
					case TITLE_LIST: { onTitleListClick(getCurrentView()); break; }
					case BOOKMARK: { onBookmark_ListClick(getCurrentView()); break; }
					case HISTORY: { onHistory_ListClick(getCurrentView()); break; }
					case BOOKMARK_ADD: { addBookmark(MyApp.instance.isBookmarkAddDirect()); break; }
					case BOOKMARK_ADD_DIRECT: { addBookmark(true); break; }
					// Both sync actions return here and never reach sendMessage.
					case SYNC_DOWNLOAD: { openFilePicker(); return true; }
					case SYNC_UPLOAD: { uploadCurrentFile(); return true; }
					
					case TOUCH_REVERSE: { 
						toggleSystemUi(getCurrentView());
						break; 
					}
					
					case TWO_PAGE_NOW: { cmd = MessageCode.CODE_TWO_PAGE_NOW; break; }
					case CHANGE_VIEW_DIRECT: { cmd = MessageCode.CODE_CHANGE_VIEW_DIRECT; break; }
					case CHANGE_PAGE_ORDER: { cmd = MessageCode.CODE_CHANGE_PAGE_ORDER; break; }
					case AUTO_CROP_ON_OFF: { cmd = MessageCode.CODE_AUTO_CROP_ON_OFF; break; }
					case CHANGE_THEME_LIGHT: { cmd = MessageCode.CODE_CHANGE_THEME_LIGHT; break; }
					case CHANGE_THEME_DARK: { cmd = MessageCode.CODE_CHANGE_THEME_DARK; break; }
					case CHANGE_THEME_ON_OFF: { cmd = MessageCode.CODE_CHANGE_THEME_ON_OFF; break; }
						
					case FILE_CONVERT: {
						cmd = MessageCode.CODE_FILE_CONVERT;
						break;
					}
					default: break;
				}
			
			if (cmd!=null) {
				sendMessageNow(cmd);
			}
			
			return true;
			
		} catch (Exception err) {
		}
		
		return false;
	}
		
	public void onResumeHook() {
		
	}
		
	protected boolean isInBottomZone(MotionEvent e) {
		if (webtoonView==null) return false;
		float y = e.getY();
		// The screen is split into fifths. Bottom means below 3/5 of the height: at a height of
		// 1000, y > 600. The middle band from 400 to 600 is in neither the top nor the bottom
		// zone.
		float yMin = (float) webtoonView.getHeight() * 3f / 5f;
		return (y>yMin)? true : false;
	}
	
	protected boolean isInTopZone(MotionEvent e) {
		if (webtoonView==null) return false;
		float y = e.getY();
		// Top means above 2/5 of the height: at a height of 1000, y < 400. The comparison is
		// strict, so y = 400 is outside.
		float yMax = (float) webtoonView.getHeight() * 2f / 5f;
		return (y<yMax)? true : false;
	}
	
	protected boolean isInLeftZone(MotionEvent e) {
		if (webtoonView==null) return false;
		float x = e.getX();
		// Left and right use the same 2/5 and 3/5 split on the width. At a width of 1000, x from
		// 400 to 600 is in neither zone.
		float xMax = (float) webtoonView.getWidth() * 2f / 5f;
		return (x<xMax)? true : false;
	}
	
	protected boolean isInRightZone(MotionEvent e) {
		if (webtoonView==null) return false;
		float x = e.getX();
		float xMax = (float) webtoonView.getWidth() * 3f / 5f;
		return (x>xMax)? true : false;
	}
	
	protected ActionCommand findTouchAction(TouchMode touchMode, TouchGesture gesture, MotionEvent event) {
		View view = webtoonView;
		if (view==null) return ActionCommand.NONE;
		return MyApp.instance.getTouchTarget(getCurrentView().getViewType(), gesture, view.getWidth(), webtoonView.getHeight(), event);
	}
	
	public void dispatchMessage(final MessageCode code) {
		dispatchMessageWithDelay(code, 0);
	}
	
	/**
	 * When checkMainThread(false) is true, the code is queued through postMessage. Otherwise only
	 * the TTS codes run, calling their handler directly, and all other codes are dropped.
	 */
	public void dispatchMessageWithDelay(MessageCode code, int delay) {
		try {
			if (ThreadUtil.checkMainThread(false)) {
				if (code==MessageCode.TTS_SPEAK_DONE) {
					// A done message loses 50 ms of delay, and anything under 10 becomes 0. For
					// example, 200 becomes 150, and 55 becomes 5 and then 0.
					delay -= 50;
					if (delay<10) delay = 0;
				}
				sendDelayedMessage(code, delay);
			} else {
				switch (code) {
					case TTS_SPEAK_START: { onTtsStart(delay); break; }
					case TTS_SPEAK_STOP: { onTtsStop(delay); break; }
					case TTS_SPEAK_CLOSE: { onTtsClose(delay); break; }
					case TTS_SPEAK_RESUME: { onTtsResume(delay); break; }
					case TTS_SPEAK_PAUSE: { onTtsPause(delay); break; }
					case TTS_SPEAK_DONE: { onTtsDone(delay); break; }
					case TTS_SPEAK_ERROR: { onTtsError(delay); break; }
					default: break;
				}
			}
		} catch (Exception err) {
		}
	}
	
	public void onTtsClose(int delay) {
		try {
			onTtsClose(0);
		} catch (Exception err) {
		}
	}
	
	public void onTtsDone(int delay) {
		try {
			pageState.prepare(getBaseContext());
			// A delay of 10 or less finishes at once. A longer delay re-posts the done message
			// with the full delay.
			if (delay<=10) {
				onTtsDone(0);
			} else {
				sendDelayedMessage(MessageCode.TTS_SPEAK_DONE, delay);
			}
		} catch (Exception err) {
		}
	}
	
	public void onTtsError(int delay) {
		try {
			onTtsStop(delay);
		} catch (Exception err) {
		}
	}
	
	public void onTtsPause(int delay) {
		try {
			onTtsPause();
		} catch (Exception err) {
		}
	}
	
	public void onTtsResume(int delay) {
		try {
			pageState.prepare(getBaseContext());
			onTtsResume(0);
		} catch (Exception err) {
		}
	}
	
	public void onTtsStart(int delay) {
		try {
			pageState.prepare(getBaseContext());
			onTtsNext();
		} catch (Exception err) {
		}
	}
	
	public void onTtsStop(int delay) {
		try {
			MyApp.app.updateTitleBar(actViewImage.this);
		} catch (Exception err) {
		}
	}
		
	public boolean onMenuClick(View v)
	{
		try {
			new SwitchOptionDialog(this).show();
		} catch (Exception err) {
			
		}
		
		// Returns true even when the dialog fails to open.
		return true;
	}
	
	public void setShuffleEnabled(boolean enabled) {
		if (getCurrentView()==null) return;
		try {
			getCurrentView().setShuffle(enabled);
			// The toast reads the stored shuffle state after the change, not the argument.
			if (MyApp.instance.isShuffle()) {
				MessageDispatcher.showToast(getApplicationContext(), NoticeType.SYSTEM, 2131821814, false);
			} else {
				MessageDispatcher.showToast(getApplicationContext(), NoticeType.SYSTEM, 2131821813, false);
			}
		} catch (Exception err) {
		}
	}
	
	public void addBookmark(boolean direct) {
		try {
			TabRefreshHelper.addBookmark(this, currentFileName(), getPagePosition(), getPageOffset(), "", new TextInputDialog.TextInputListener()
			{
				@Override
				public void onTextEntered(TextInputDialog dialog, String text) {
					// Bookmarks are marked changed before the lists refresh, so the refresh sees
					// the new state.
					setBookmarkChanged(actViewImage.this, true);
					TabRefreshHelper.refreshLists();
				}
			}, direct);
		} catch (Exception err) {
		}
	}
	
	@Override
	protected void attachBaseContext(Context context) {
		// Every later getBaseContext() call in this class returns this wrapped context.
		super.attachBaseContext(ContextHolder.wrap(context));
	}
	
	public void startAutoScroll() {
		startAutoScrollTimer(false);
	}
	
	public void cancelAutoScroll() {
		cancelAutoScrollTimer(true);
	}
	
	public void showFileOpenDialog(boolean folder) {
		try {
			final actViewImage ctx = this;

			// Playback is reset before the path check, so it is reset even when the dialog does
			// not open.
			resetPlayback();
			
			final String currentPath = currentFileName();
			if (currentPath==null || currentPath.isEmpty()) return;
						
			final FileRecord rootRecord = FileRecord.parse(currentPath);
			if (rootRecord == null) return;
						
			new ContentListDialog(this, folder, getCurrentView(), new ContentListDialog.ContentListListener()
			{
				@Override
				public void onReady() {
					actViewImage.this.sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
				}
				@Override
				public boolean onItemClick(ContentListDialog dlg, String message)
				{
					try {
						
						FileRecord record = FileRecord.parse(currentPath);
						if (record == null) return false;
						
						// Only PDF sources react to a click. Any other type still returns true.
						FileType type = FileType.fromValue(record.joinWithTab(true,false,false));
						if (type==FileType.PDF) {
							record = FileRecord.parse(message);
							if (record == null) return false;
							
							// The item name must parse as an integer page. Anything else becomes
							// -1 and is ignored.
							int val;
							try {
							val = Integer.parseInt(record.getNameWithOptions(false,false));
							} catch (Exception ex) { val = -1; }
							
							if (val>=0) {
								String path = ctx.getBookPath();
								showFileName(ctx,path);
								
								ctx.goToPage(val);
								resetScrollState(ctx);	
							}
						}
						
						return true;
						
					} catch (Exception err) {
						return false;
					} finally {
						// The picker panel is hidden on every outcome, including failure.
						app.config.AppUtils.hideView(findViewById(R.id.filePickerPanel));
					}
				}

				@Override
				public boolean onItemLongClick(ContentListDialog dlg, String message)
				{
					try {
						
						FileRecord record = FileRecord.parse(message);
						if (record == null) return false;
							
						record.setMinPage(-6);
						FileType type = FileType.fromPath(record.getPathString());
						
						// Archives and images count as image files. Any other type never jumps to
						// a page.
						boolean imageFile = false;
						if (FileType.isArchive(type)) imageFile = true;
						else if (FileType.isImage(type)) imageFile = true;
						
						boolean loading = isContentOpen(ctx);
						if (imageFile==false) loading = false;
						
						// Only a non-archive image with content already open can jump to a page in
						// place.
						boolean subFileLoaded = FileType.isArchive(type)==false ? loading : false;
						int subFileIndex = -1;
						
						if (subFileLoaded) {
							// The path comparison ignores case. A path that is not the root, or is
							// not found in the page list, falls through to showMessage.
							if (record.getPathString().equalsIgnoreCase(rootRecord.getPathString())) {
								subFileIndex = getPageAdapter(ctx).adapter.indexOfFile(record.toString());
								if (subFileIndex < 0) loading = false;
							} else {
								loading = false;
							}
						}
						
						if (loading && subFileIndex>=0) {
							ctx.goToPage(subFileIndex);
							return true;
						}
						
						openImageOf(ctx, record.toString());
						return true;
						
					} catch (Exception err) {
						return false;
					}
				}
				@Override
				public void onBeforeLoad () {
					actViewImage.this.sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY);
				}
				
			}).show();
		} catch (Exception err) {

		}
	}

	/**
	 * The cancel comes first, so a running timer is stopped and WM_AUTO_SCROLL_STOP is sent before
	 * the start. It also sets defaultEnabled to true, which is turned back to false further down.
	 */
	public void startAutoScrollTimer(final boolean byControl) {
		
		try {
			cancelAutoScroll();
			
			BluetoothMediaKeys.startMediaSession(this, viewType, MyApp.instance.isBluetoothEnabled(), createPageListener());
			CallStateMonitor.enabled = false;
			
			// A cancelled Timer cannot schedule again. The cancel above nulls the field, so this
			// always builds a fresh Timer.
			if (autoScrollTimer==null) autoScrollTimer = new Timer();
			
			ScrollUnit scrollUnit = MyApp.instance.getAutoScrollType();
			
			// sources that are not webtoons only scroll page by page
			if (!getSourceSettings(currentFileName()).isWebtoon()) {
				ScrollUnit pageUnit = ScrollUnit.PAGE;
				if (scrollUnit != pageUnit) scrollUnit = pageUnit;
			}
			
			// A NONE unit schedules nothing. The media session and CallStateMonitor changes above
			// still take effect.
			if (scrollUnit == ScrollUnit.NONE) return;
			
			setScrollUnitFor(scrollUnit,byControl);
			
			// loadState is the repeat period in milliseconds. Timer.schedule rejects a period of
			// zero or less, so it is raised to at least 10.
			if (autoScrollPeriod<10) autoScrollPeriod=10;
			
			isLoading = false;
			
			autoScrollStep = MyApp.instance.getAutoScrollStep();
			autoScrollTime = 0;
			
			BaseEzView.defaultEnabled = false;
			autoScrollActive = false;
			
			final ScrollUnit unitForTask = scrollUnit;
			
			// run() executes on the Timer's background thread. It only sends messages and does not
			// touch views.
			final TimerTask timerTask = new TimerTask() {
				@Override
				public void run() { 
					// A tick is skipped while a file is opening. The timer keeps running and tries
					// again on the next period.
					if (actViewImage.this.fileOpening) {
						return;
					}
					try {
						setSyncPending(actViewImage.this, true);
						
						MyApp.instance.advanceAutoScroll();
						
						switch (unitForTask) {
							case PAGE: {
								actViewImage.this.sendMessageNow(MessageCode.AUTO_SCROLL_PAGE);
								break;
							}
							
							case BLIND_LINE:
							case LINE:
							case PIXEL: {
								actViewImage.this.sendMessageNow(MessageCode.AUTO_SCROLL_LINE);
								break;
							}
							
							default: break;
						}
						
					} finally {
						// Cleared in finally, so the pending flag does not stay set if sending
						// throws.
						setSyncPending(actViewImage.this, false);
					}
				}
			};

			if (getCurrentView()!=null) {
				getCurrentView().autoScrollState = MyApp.instance.getAutoScrollType();
			}
				
			sendMessageNow(MessageCode.WM_AUTO_SCROLL_START);
			updateOrientationState();
			
			// autoScrollDelay is the first delay in milliseconds. A negative value throws here,
			// the catch swallows it, and nothing is scheduled.
			autoScrollTimer.schedule(timerTask, autoScrollDelay, autoScrollPeriod);
		} catch (Exception ex) { }
		
	}

	/**
	 * The stop message is sent even when no timer was running.
	 */
	public void cancelAutoScrollTimer(boolean isStop) {
		try {
			BaseEzView.defaultEnabled = true;
			if (autoScrollTimer!=null) {
				try {
					autoScrollTimer.cancel();
				} catch (Exception ex) { }
				
				autoScrollTimer = null;
			}
			
			if (getCurrentView()!=null) {
				getCurrentView().autoScrollState = 
					ScrollUnit.NONE;
			}
			
			sendMessageNow(MessageCode.WM_AUTO_SCROLL_STOP);
		} catch (Exception err) {
			
		}
	}

	public void pauseFileOpening() {}

	/**
	 * All steps share one try. If getCurrentView() is null, the speech helper is not reset.
	 */
	public void resetTtsState() {
		try {
			resetTextSize();
			speakIndex = -1;
			speakText = "";
			
			getCurrentView().resetPageBuffer();
			
			// The text is cleared before stop and clear.
			getSpeechHelper().setText("");
			getSpeechHelper().stop();
			getSpeechHelper().clear();
		} catch (Exception err) {
		}
	}
	
	public void btnControl_TTS_PlayCurClick(View view) {
		try {
			getCurrentView().stopPlayback();
			stopSession();
			
			if (!pageState.isPlayable()) {
				return;
			}
			
			MyApp.app.updateTitleBar(actViewImage.this);
			onTtsNext();
			
		} catch (Exception err) {
			
		} finally {
			// The finally always clears the busy and stopped flags and ends the session, even
			// after an early return. Buttons update only while speech is inactive.
			AutoScroller.setBusy(pageState,false);
			AutoScroller.setStopped(pageState, false);
			
			try {
				stopSession();
				if (!MyApp.instance.isTtsActive()) updateButtons();
			} catch (Exception ex) { }
		}
	}

	public void btnControl_TTS_PlayCur_TextSelect(View view) {
		try {
			// currentIndex is restored from savedPage. A negative index skips the progress report.
			pageState.currentIndex = savedPage;
			
			if (pageState.currentIndex >=0) {
				pageState.onSpeakProgress(getBaseContext(), pageState.currentIndex);
			}
			
			hasStarted = true;
			
			reloadImages(false);
			
		} catch (Exception err) {
			
		} finally {
			AutoScroller.setBusy(pageState,false);
			AutoScroller.setStopped(pageState, false);
			
			try {
				stopSession();
				if (!MyApp.instance.isTtsActive()) updateButtons();
			} catch (Exception ex) { }
		}
	}

	public void btnControl_TTS_PlayNextClick(View view) {
		try {
			
			getCurrentView().stopPlayback();
			
			stopSession();
			
			if (!pageState.isPlayable()) {
				return;
				
			} else {
			
				final int index = pageState.currentIndex;
				
				getCurrentView().resetPageBuffer();
				
				MyApp.app.updateTitleBar(actViewImage.this);
				
				hasStarted = true;
				
				// The current index is copied to savedPage and lastIndex before progress is
				// reported, so both match the page being spoken.
				savedPage = index;
				
				pageState.lastIndex = index;
				pageState.onSpeakProgress(getBaseContext(), savedPage);
				
				onTtsNext();
			}
			
		} catch (Exception err) {
			
		} finally {
			AutoScroller.setBusy(pageState,false);
			AutoScroller.setStopped(pageState, false);
			
			try {
				stopSession();
				if (!MyApp.instance.isTtsActive()) updateButtons();
			} catch (Exception ex) { }
		}
	}

	public void btnControl_TTS_PlayPrevClick(View view) {
		try {
			getCurrentView().stopScrolling();
			stopSession();

			if (AutoScroller.isReading(pageState)) {
				int index = pageState.currentIndex;
				getCurrentView().resetPlayer();

				pauseAutoScroll();

				hasStarted = true;
				// The index is copied into savedPage and lastIndex before speakFrom, so speech
				// restarts from the position read before resetPlayer.
				savedPage = index;

				pageState.lastIndex = index;
				pageState.speakFrom(getBaseContext(), savedPage);

				onTtsNext();

				return;
			}
		} catch (Exception e) {

		} finally {
			// This finally block also runs after the early return in the reading branch, so the
			// busy and stopped flags are cleared on every path.
			AutoScroller.setBusy(pageState, false);
			AutoScroller.setStopped(pageState, false);

			try {
				stopSession();
				if (!MyApp.controller.isTtsControlButton()) {
					updateButtons();
				}
			} catch (Exception e) {

			}
		}
	}

	public void btnControl_TTS_PosRestoreClick(View view) {
		try {
			// The position is restored only when tryFinish reports true.
			if (tryFinish()) {
				pageState.restorePosition();
			}
		} catch (Exception e) {

		}
	}

	public void btnControl_TTS_TimerClick(View view) {
		try {
			// A positive sleepEndTime means a sleep timer is running. The tap cancels it and
			// zeroes the end time; with no timer running, the dialog is shown instead.
			if (pageState.sleepEndTime > 0L) {
				try {
					cancelSleepTimer();
					pageState.sleepEndTime = 0L;
				} catch (Exception e) {

				}
			} else {
				showFileDialog(view);
			}
			updateBookmarkIcon();
		} catch (Exception e) {

		}
	}

	public void btnFileDown_CancelClick(View view) {
		MyApp.controller.cancelDownload(this, false);
	}

	public void btnOptionClick(View view) {
		try {
			initToolbarButtons(true);
			// The page loader target is cleared before the options screen opens.
			pageLoader3.setTarget(null);

			AppUtils.setVisible((ViewGroup) findViewById(2131297360), false);

			Intent intent = new Intent(this, actOption.class);
			intent.addFlags(AppController.getActivityFlags());
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	public void btnOptionViewClick(View view) {
		handleBackNavigation(false, false);
		restoreUi();
	}

	public void btnQuickMenu_AutoScrollClick(View view) {
		if (getCurrentView() == null) return;

		// Speech is stopped first so that speech and auto scroll never run together.
		if (AutoScroller.isReading(pageState)) {
			dispatchMessage(MessageCode.TTS_SPEAK_STOP);
		}

		if (isAutoPlaying()) {
			cancelAutoScrollTimer(true);
		} else {
			startAutoScroll();
		}
	}

	public void btnQuickMenu_AutoScroll_OptionClick(View view) {
		try {
			new FontSettingsDialog(this, 2131821939, false, new FontSettingsDialog.SettingsListener() {
				@Override
				public boolean onItemSelected(int offset) {
					try {
						if (isAutoPlaying()) {
							startAutoScroll();
						}
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public boolean onOffsetChanged(int offset) {
					try {
						getCurrentView().isAutoScrollAllowed(offset);
						if (isAutoPlaying()) {
							startAutoScroll();
						}
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public boolean onColorChanged(ScrollUnit type) {
					// The playing state is read before resetViewer, so the earlier state decides
					// whether scrolling restarts with the new type.
					boolean resume = isAutoPlaying();
					try {
						cancelAutoScrollTimer(true);
						getCurrentView().setAutoScrollType(type);
					} catch (Exception e) {

					}

					if (resume) {
						startAutoScroll();
					}

					try {
						// page-type scrolling is the only kind outside webtoon mode
						if (!getViewType(currentFileName()).isWebtoon() && type != ScrollUnit.PAGE) {
							MessageDispatcher.showMessage(
									actViewImage.this.getApplicationContext(),
									LogFilter.ERROR,
									2131821838,
									false
							);
						}
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public void onDismissed() {
					try {
						TtsManager.setAvailable(MyApp.controller.isBtPlayDisabled());
						TtsManager.setPaused(MyApp.controller.isResumeButtonDisabled());
					} catch (Exception e) {
					}
				}

				@Override
				public boolean onToggled(boolean checked) {
					if (!checked) {
						actViewImage.setAutoScrollActiveOf(actViewImage.this, false);
					} else {
						// Enabled only when a view exists and is already auto playing. Turning it
						// off needs neither.
						actViewImage.setAutoScrollActiveOf(actViewImage.this, getCurrentView() != null && isAutoPlaying());
					}
					return true;
				}

				@Override
				public void onClose() {
					BluetoothMediaKeys.startMediaSession(actViewImage.this, viewType, MyApp.controller.isBluetoothEnabled(), actViewImage.this.createPageListener());
				}
			}).show();
		} catch (Exception e) {

		}
	}

	public void btnQuickMenu_TTSClick(View view) {
		if (MyApp.controller.useSleepTimer() && !AutoScroller.isReading(pageState)) {
			showFileDialog(view);
		} else {
			executePendingAction();
		}
	}

	public void btnQuickMenu_TTS_OptionClick(View view) {
		try {
			// The engine name at the moment the dialog opens, compared later to detect an engine
			// change.
			final String speakName = TtsManager.engineName;

			new SpeechSettingsDialog(this, false, new SpeechSettingsDialog.SettingsListener() {
				private void applyScreenOption(boolean dismissed) {
					if (dismissed) {
						actViewImage.refreshScreen(actViewImage.this, false);
					}
				}

				@Override
				public IntentLauncher getTtsChecker() {
					return ttsSettingsLauncher;
				}

				@Override
				public boolean canOpenTtsSettings() {
					try {
						return AutoScroller.isReading(pageState);
					} catch (Exception e) {
						return false;
					}
				}

				@Override
				public void applyDefaults() {
					try {
						TtsManager.setAvailable(MyApp.controller.isBtPlayDisabled());
						TtsManager.setPaused(MyApp.controller.isResumeButtonDisabled());
					} catch (Exception e) {

					}
				}

				@Override
				public void onDialogShown() {
					// mediaKeysEnabled is a static flag, so showing and hiding this dialog
					// switches media key handling for every instance.
					mediaKeysEnabled = true;
					BluetoothMediaKeys.startMediaSession(actViewImage.this, viewType, MyApp.controller.isBluetoothEnabled(), actViewImage.this.createPageListener());
					PlaybackState.resumePending = false;
				}

				@Override
				public boolean onSpeakNameChanged(SpeechSettingsDialog dialog, boolean dismissed) {
					try {
						actViewImage.refreshPageSettings(actViewImage.this);
					} catch (Exception e) {

					}
					return super.onSpeakNameChanged(dialog, dismissed);
				}

				@Override
				public void onVoiceNameChanged(String name) {
					try {
						// fall back to the default voice when none is set
						if (MyApp.controller.getTtsVoiceName().isEmpty()) {
							AppController controller = MyApp.controller;
							controller.setTtsVoiceName(controller.getDefaultTtsVoiceName());
							MyApp.controller.saveSettings(actViewImage.this.getBaseContext());
						}

						// Locale, voice, rate and pitch are pushed only to an existing, ready
						// engine. Speech resumes 200 ms later.
						if (AutoScroller.getPlayer(pageState) != null && pageState.isEngineReady()) {
							AutoScroller.getPlayer(pageState).setLocale(ContextHolder.chosenLocale(actViewImage.this.getBaseContext()));
							try {
								AutoScroller.getPlayer(pageState)
										.setVoice(ContextHolder.chosenLocale(actViewImage.this.getBaseContext()), MyApp.controller.getTtsVoiceName(), false);
							} catch (Exception e) {

							}
							try {
								AutoScroller.getPlayer(pageState).setSpeechRate(MyApp.controller.getTtsRate());
								AutoScroller.getPlayer(pageState).setSpeechPitch(MyApp.controller.getTtsPitch());
							} catch (Exception e) {

							}
							pageState.applyVoice();
							sendDelayedMessage(MessageCode.TTS_SPEAK_START, 200);
						}
					} catch (Exception e) {

					}
				}

				@Override
				public boolean onPlaybackOptionChanged(SpeechSettingsDialog dialog, boolean dismissed) {
					try {
						actViewImage.refreshPageSettings(actViewImage.this);
					} catch (Exception e) {

					}
					return super.onPlaybackOptionChanged(dialog, dismissed);
				}

				@Override
				public boolean onReadAloudChanged(SpeechSettingsDialog dialog, boolean dismissed) {
					try {
						if (dismissed) {
							actViewImage.showQuickMenuOf(actViewImage.this);
							actViewImage.refreshPageLoadMsg(actViewImage.this);
						} else {
							refreshTtsControls();
						}
					} catch (Exception e) {

					}
					return super.onReadAloudChanged(dialog, dismissed);
				}

				@Override
				public boolean onVolumeChanged(int value) {
					try {
						TtsManager.setVolume(value);
					} catch (Exception e) {

					}
					return false;
				}

				// the pitch list reports its pitch here (see PitchPickListener); pageState's setSpeechRate sets the engine's pitch
				@Override
				public boolean onRateChanged(SpeechSettingsDialog dlg, TextView v, int rate) {
					try {
						pageState.setSpeechRate(rate);
					} catch (Exception e) {
					}
					return false;
				}

				@Override
				public void onDialogHidden() {
					mediaKeysEnabled = false;
				}

				@Override
				public boolean onSpeedValueChanged(int value) {
					try {
						pageState.setSpeechPitch(value);
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public void onAutoOptionChanged(SpeechSettingsDialog dialog, boolean dismissed) {
					try {
						actViewImage.applyTtsOptions(actViewImage.this);
						Runnable task = () -> applyScreenOption(dismissed);
						// a changed engine has to be restarted before the option is applied
						if (!speakName.isEmpty() && !TtsManager.engineName.isEmpty()
								&& !speakName.equalsIgnoreCase(TtsManager.engineName)) {
							MyApp.controller.restartTtsEngine(actViewImage.this, task);
						} else {
							task.run();
						}
					} catch (Exception e) {

					}
				}

				@Override
				public boolean onColorChanged(String color) {
					try {
						getCurrentView().setTTS_TextColor(color);
						getCurrentView().redrawCurrent();
					} catch (Exception e) {

					}
					return super.onColorChanged(color);
				}

				@Override
				public void onModeChanged(PauseMark mode) {
					super.onModeChanged(mode);
				}
			}).show();
		} catch (Exception e) {

		}
	}

	public void btnQuickMenu_TTS_PauseClick(View view) {
		toggleTtsPause();
	}

	public void btnShortcutClick(View view) {
		try {
			if (getCurrentView() != null) {
				// Pinned shortcuts need API 26 (O). Older devices get an error toast instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					FileRecord doc = FileRecord.parse(currentFileName());
					// A name that does not parse gives no shortcut and no message.
					if (doc == null) return;

					MyApp.controller.requestPinShortcut(this, ShortcutUtils.createShortcut(this, doc.getPath()));
				} else {
					MessageDispatcher.showMessage(
							getBaseContext(),
							LogFilter.ERROR,
							2131821775
					);
				}
			}
		} catch (Exception e) {

		}
	}

	public void btnTextFindNextClick(View view) {
		try {
			if (!findTextFromField(true)) return;

			getTextFinder().reset();
			getTextFinder().refresh();
			startTextSearch(true);
		} catch (Exception e) {

		}
	}

	public void btnTextFindPrevClick(View view) {
		try {
			if (!findTextFromField(false)) return;
			startTextSearch(false);
		} catch (Exception e) {

		}
	}

	public void btnTextFindResetClick(View view) {
		try {
			clearTextFind();
			AppUtils.setText(findViewById(2131297084), "");
		} catch (Exception e) {

		}
	}

	public void btnTextFindStopClick(View view) {
		try {
			resetTextSize();
			getTextFinder().refresh();
		} catch (Exception e) {

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Every key-down clears backAction. hoverActive ends up true only when that key is
				// BACK, and the event always goes on to super.
				backAction12 = KeyAction.NONE;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				hoverActive = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
				backAction12 = KeyAction.NONE;
			}
		} catch (Exception e) {
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The pending request is consumed at once. PendingOpen is cleared before any check, so an
	 * early false return drops the request rather than leaving it for a later call.
	 */
	public boolean openPendingImage() {
		try {
			String path = PendingOpen.path;
			int page = PendingOpen.page;
			int offset = PendingOpen.offset;
			PendingOpen.clear();

			if (getCurrentView() == null) return false;

			if (path != null && !path.isEmpty()) {
				getCurrentView().setRootHandler(rootHandler);
				ImageCache.prepare(getApplicationContext());
				getCurrentView().refreshOptions();
				getCurrentView().refreshOptions();
				imageTasks.cancel();

				// Nothing is posted while the view is loading or closing. The request was already
				// cleared above, so it is not retried from here.
				if (getCurrentView().isLoading()) return false;
				if (getCurrentView().isClosing()) return false;

				try {
					// Returns true only when the show task was posted. If posting throws, the view
					// is sent CMD_SHOW_IMAGE instead and false is returned.
					imageTasks.post(() -> showImageAt(path, page, offset));
					return true;
				} catch (Exception e) {
					getCurrentView().postCommandNow(Command.CMD_SHOW_IMAGE);
					return false;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Search state: isDirty holds the last direction, filePath the last keyword and findStartPage
	 * the start page, where -1 means a restart is due. Searching "abc" forward and then "abc"
	 * backward resets it. A null or empty text returns false and leaves the state alone.
	 */
	public boolean findText(String text, boolean forward) {
		if (text == null || text.isEmpty()) return false;
		try {
			// a new keyword or direction restarts the search
			if (isDirty != forward || filePath.isEmpty() || !filePath.equals(text)) {
				isDirty = forward;
				filePath = text;
				findStartPage = -1;
			}

			// The finder is reset only on a restart. Repeated calls with the same keyword and
			// direction continue from where the finder stands.
			if (findStartPage < 0) {
				resetTextSize();
				findStartPage = getCurrentPage();

				getTextFinder().setKeyword(filePath);
				getTextFinder().reset();
				getTextFinder().refresh();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A return of true means the touch is consumed. Only the LEFT zone is handled. A trigger mode
	 * other than BUTTON, LONG_PRESS or TOUCH accepts any gesture.
	 */
	public boolean handleTouchZone(View view, MotionEvent event, InputSource touch, PointerButton zone, TouchGesture gesture, boolean active) {
		if (view == null) return false;

		try {
			if (zone != PointerButton.LEFT) return false;

			ViewOptionTrigger mode = MyApp.controller.getViewOptionTrigger();
			if (mode == ViewOptionTrigger.BUTTON) {
				return false;
			} else if (mode == ViewOptionTrigger.LONG_PRESS) {
				if (gesture != TouchGesture.LONG_PRESS) {
					return false;
				}
			} else if (mode == ViewOptionTrigger.TOUCH) {
				if (gesture != TouchGesture.SINGLE_TAP) {
					return false;
				}
			}

			// touches near the screen edges are left to the other handlers
			if (TouchEdges.inLeftEdge(event, view.getWidth())) {
				return false;
			}
			if (TouchEdges.inRightEdge(event, view.getWidth())) {
				return false;
			}
			if (TouchEdges.inTopEdge(event, view.getHeight())) {
				return false;
			}
			if (TouchEdges.inBottomEdge(event, view.getHeight())) {
				return false;
			}

			// While active, the touch is still consumed, but the view option message is not sent
			// again.
			if (active) return true;

			sendMessageNow(MessageCode.WM_TOUCH_VIEW_OPTION);
			return true;
		} catch (Exception e) {

			return false;
		}

	}

	public boolean findTextFromField(boolean forward) {
		try {
			EditText edit = (EditText) findViewById(2131297084);
			if (edit == null) return false;

			return findText(edit.getText().toString(), forward);
		} catch (Exception e) {

			return false;
		}
	}

	public void onStopHook() {
		try {
			pageState.stop(getBaseContext());
		} catch (Exception e) {

		}

		// A stopped activity drops any running sleep timer, so the icon and the title bar date are
		// refreshed to match.
		if (MyApp.controller.useSleepTimer()) {
			try {
				pageState.sleepEndTime = 0L;
				cancelSleepTimer();
				updateBookmarkIcon();
				sendMessageNow(MessageCode.WM_TITLE_BAR_UPDATE_DATE);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The loader registry gets the result first, then OpenHelper. Only a result neither of
			// them handles re-registers the screen receiver and reaches super.
			if (LoaderRegistry.get().handleActivityResult(this, requestCode, resultCode, data)) return;

			try {
				if (OpenHelper.handleActivityResult(this, requestCode, resultCode, data)) return;
			} catch (Exception e) {

			}

			ReceiverHelper.register(getApplicationContext(), this.screenReceiver);
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {

		}
	}

	public void onBookmarkDel(View view) {
		this.bookmarkPicker.show(this, new BookmarkPicker.Callback() {
			@Override
			public boolean onSelected(String path) {
				try {
					FileRecord info = FileRecord.parse(path);
					// A path that does not parse is ignored. The picker's own handling still runs.
					if (info != null) {
						actViewImage.removeBookmarkAt(actViewImage.this, info.getPage());
					}
				} catch (Exception e) {

				}
				return super.onSelected(path);
			}
		});
	}

	public void onBookmark_AddClick(View view) {
		addBookmark(MyApp.controller.getBookmarkDefault());
	}

	public void onBookmark_ListClick(View view) {
		try {
			new BookmarkTab(this, currentFileName(), new BaseListDialog.SelectionListener() {
				@Override
				public void onClosed() {
					actViewImage.updateBookmarkIconOf(actViewImage.this, currentFileName());
				}

				@Override
				public boolean onItemSelected(String path) {
					try {
						// skipPrompt is cleared first and set again only just before opening, so
						// an empty or failing path leaves it false.
						OpenHelper.skipPrompt = false;
						actViewImage.updateBookmarkIconOf(actViewImage.this, currentFileName());

						// An empty path is rejected before any resolving. The bookmark list has
						// already been refreshed.
						if (path.isEmpty()) return false;

						String resolvedPath = MyApp.controller.resolvePath(actViewImage.this.getBaseContext(), path);

						String currentPath = currentFileName();
						// The current file is remembered before the new one is opened, while
						// getCurrentFileName still returns it.
						actViewImage.rememberLastFile(actViewImage.this, currentPath);

						OpenHelper.skipPrompt = true;
						FileLoader fileLoader = LoaderRegistry.get();
						BaseActivity activity = actViewImage.this;
						fileLoader.open(activity, activity.rootHandler, new FileLoader.Callback() {

						}, resolvedPath, OpenMode.AUTO, true);
						return true;
					} catch (Exception e) {
						return false;
					}
				}

			}).show();
		} catch (Exception e) {

		}
	}

	public void onChange_TwoPageCur(View view) {
		try {
			// Split mode is not toggled while busy.
			if (busy) return;

			if (getCurrentView() == null) return;

			getCurrentView().setUserSplitMode(!getCurrentView().isUserSplitMode());

			String label = AppUtils.getString(this, 2131821561);
			// The toast shows the label followed by ⇒ ON or ⇒ OFF, read after the toggle so it
			// reflects the new state.
			String text = getCurrentView().isUserSplitMode() ? label + " \u21d2 ON" : label + " \u21d2 OFF";

			MessageDispatcher.showTextWithFlag(
					this,
					LogFilter.SYSTEM,
					text,
					false
			);

			getCurrentView().redrawCurrent();
		} catch (Exception e) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// super has already run, so a finishing activity skips only the reapplying below.
		if (isFinishing()) return;

		try {
			// During recreation nothing is reapplied, because the new instance does its own setup.
			if (MyApp.controller.isRecreating(this)) return;

			resetPlayback();

			MyApp.controller.applyScreenSettings(this);
			UiUtils.applySystemBars(this);
			MyApp.controller.applyTheme(this);
			setupLinkMenu();
			reapplyMenu();

			try {
				WebtoonViewController adapter = webtoonAdapter;
				if (adapter != null) {
					adapter.refreshLayout();
				}
			} catch (Exception e) {

			}

			if (getCurrentView() == null) return;

			onCreateHook();

			// the page layout only has to be rebuilt when the orientation really changed
			if (lastOrientation != newConfig.orientation) {
				lastOrientation = newConfig.orientation;
				resetOptions();

				getCurrentView().onScreenSizeChanged(newConfig.screenWidthDp, newConfig.screenHeightDp);
				boolean rebuilt;
				String name = currentFileName();
				FileRecord doc = FileRecord.parse(name);
				ViewType viewType = getViewType(name);
				// rebuilt is true only for an image file shown in split view. Other files rely on
				// the view type name check below.
				if (doc == null || !FileType.isImage(doc.getPath()) || !getCurrentView().isSplitView()) {
					rebuilt = false;
				} else {
					rebuilt = true;
				}
				try {
					if (!name.isEmpty()) {
						if (viewType.isWebtoon()) {
							// While busy with an adapter present, the update is retried 500 ms
							// later instead of being run now.
							if (busy && webtoonAdapter != null) {
								sendDelayedMessage(MessageCode.WM_UPDATE_ALL_IMAGE_WEBTOON, 500);
							} else {
								getCurrentView().updateAllImages(true);
								getCurrentView().updateAllImages(false);
							}
						} else if ((rebuilt || viewType.name().contains("AUTO") || viewType.name().contains("TWO_PAGE"))
								&& (!created || rebuilt)) {
							openPreviousImage(name, false);
						}
					}
				} finally {
					// In finally, so created is cleared even if reopening the image throws. Later
					// orientation changes are then judged only by the conditions above.
					created = false;
				}
			}
		} catch (Exception e) {

		}
	}

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        MyApp.attach(this);
        // Paired with the decrement in onDestroy.
        activeCount++;
        ActivityTracker.onCreatedHook(this);
        lastActionTime2 = 0;
        TtsManager.ready = false;
        try {
            MyApp.app.appOpened = true;
        } catch (Exception ex) {
        }


        try {
            AppController.initApp(this);
            MyApp.app.initSettings(this);
            MyApp.app.loadLocale(this);
            FileBrowser.setMode(ViewMode.IMAGE, this);
        } catch (Exception ex) {
        }
        // The wake lock setting depends on whether the main activity is also alive.
        applyWakeLockSetting(!ActivityTracker.isMainActive());
        MyApp.app.applyKeepScreenOn(this);


        setContentView(R.layout.activity_image);
        // Acquired only when not already held, so repeated creation does not stack a second lock.
        if (wakeLock == null) wakeLock = MyApp.app.acquireWakeLock(this);

        overlayLayout = (ViewGroup) findViewById(R.id.image_root_layout);
        bottomBar = (ViewGroup) findViewById(R.id.overlay_view_option);

        try {
            overlayLayout.setKeepScreenOn(true);
            overlayLayout.setSystemUiVisibility(128);
        } catch (Exception ex) {
        }


        MyApp.app.applyWindowSettings(this, overlayLayout, true);



        ContextUtils.setPrimaryActivity(this);
        MyApp.app.onResumeHook(this);
        // Marked before the layout and battery hooks below run.
        created = true;


        MyApp.app.onLayoutChanged(this, false);
        MyApp.app.onBatteryChanged(this, null);


        initLayout();
        FontInit.init(this);
        ImageSettings.init(this);
        BitmapUtils.clearCache();

        MyApp.app.setPageViewer(this);
        setupViews();
        releaseRecentList();
        ensureHandler();
        // The image view takes its activity, handler, listener and settings.
        initImageView();
        onUiReset();
        createWebtoonView();
        createWebtoonController();
        initButtonListener();

        updateMenuButtons();
        onViewOptionCloseClick(null);
        setupLinkMenu();
        keyBindings.loadBindings();
        SyncManager.clearSyncTimes();
        registerAppListeners();
        MyApp.app.clearViewerCache();
        MyApp.app.onSettingsReset();
        BookPreloader.prepare();
        PagePrefetcher.reset();
        pageState.lastIndex = -1;
        onPauseHook2();
        onResumeHook();
        setupVolumeListener();
        // Cancelled stays the result unless something later in the activity replaces it.
        setResult(Activity.RESULT_CANCELED);


        // The close is posted with a short delay rather than run inline, so onCreate still
        // finishes before the error close is handled.
        if (!MyApp.app.isAvailable()) {
            sendDelayedMessage(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
        } else {
            // Minus one means no split page was saved.
            lastSplitPage = -1;

            String lastFile = "";
            if (bundle != null) {
                try {
                    lastFile = bundle.getString("LAST_FILE", "");
                    lastSplitPage = bundle.getInt("LAST_SPLIT_PAGE", -1);

                    // Only when the saved name is empty: a newer record makes getDictionaryName
                    // supply the file, and that record's rotation becomes the split page.
                    if (lastFile != null && lastFile.isEmpty()) {
                        FileRecord fileRecord = MyApp.app.pickNewerVersion(getBaseContext(), lastFile);
                        if (fileRecord != null) {
                            String fileName = MyApp.app.getDictionaryName(this);
                            if (!fileName.isEmpty()) {
                                lastFile = fileName;
                                try {
                                    FileRecord tempRec = FileRecord.parse(fileName);
                                    if (tempRec != null) lastSplitPage = tempRec.getRotation();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            } else {
                // This branch runs only on a fresh start with no saved state.
                MyApp.app.hasTtsTemp(this);
            }

            // Shared by the restore path and the path lookup. Any exception while opening goes to
            // onFailed, so a bad name closes the viewer with an error instead of leaving it empty.
            final FileBrowser.OpenCallback openListener = new FileBrowser.OpenCallback() {
                @Override
                public void onFailed() {
                    callPostMessage(actViewImage.this, MessageCode.WM_VIEW_CLOSE_ERROR, new String[0]);
                }

                @Override
                public void onOpened(final String fileName, boolean flag) {
                    try {
                        FileRecord fileRecord = FileRecord.parse(fileName);
                        if (fileRecord != null) {



                            // The static file type is set even when no viewer exists yet, so a
                            // viewer created later can read it.
                            BaseEzView.fileType = FileType.fromString(fileRecord.toString());
                            if (accessCurrentView(actViewImage.this) != null) accessCurrentView(actViewImage.this).setFileType(BaseEzView.fileType);

                            MyApp.app.stopNotice(actViewImage.this.getBaseContext());
                            MyApp.app.clearViewerCache();
                            MyApp.app.sendMessageAlt(MessageCode.WM_VIEW_CLOSE_ERROR.getCode());
                            if (MyApp.app.isTouchAreaShow()) {

                                new LineSettingDialog(actViewImage.this, () -> {
                                }).show();


                            }
                            callPostMessageWithArg(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{fileName});



                        }
                    } catch (Exception ex) {
                        onFailed();
                    }
                }
            };


            // A restored file is opened directly. Otherwise FileBrowser.openPath resolves the file
            // and reports back through the same callback.
            if (lastFile != null && !lastFile.isEmpty()) {
                openListener.onOpened(lastFile, false);
            } else {
                FileBrowser.openPath(this, getMessageHandler(), openListener);
            }
        }
    }

    /**
     * Each cleanup group has its own try, so a failure in one does not skip the next. The finally
     * always releases the image mode and calls super.onDestroy, which Android requires.
     */
    @Override
    public void onDestroy() {
        try {
            activeCount--;
            if (activeCount < 0) activeCount = 0;
            ActivityTracker.onCreatedHook(this);

            try {
                FileRecord rec = FileRecord.parse(currentFileName());
                if (rec != null) {
                    if (MyApp.app.tryAutoResume(getApplicationContext(), rec)) {
                        rememberFile(rec.toString());
                        MyApp.app.getEntryStore().flush();
                    }
                    openFile(rec, rec.getMinPage());
                }
                MyApp.app.getEntryStore().save(this);
                MyApp.app.releaseHandlers();
                MyApp.app.ensureHandler(pageType);
                // isFinishing is false when the activity is destroyed only to be recreated, so the
                // main thread flag is reset only on a real exit.
                if (isFinishing()) ThreadUtil.resetMainThreadFlag();
                releaseScreenLock();
                releaseAudio();
                registerTimeReceiver();
                TtsController.releaseHandler();
                TtsController.pause(TtsController.resolveActivity(this));
                pageState.stopSpeech();
                TtsManager.shutdown();
                MyApp.app.hasTtsTemp(getBaseContext());
                MyApp.app.clearTtsOldPos(getBaseContext());
                BluetoothMediaKeys.releaseIfIdle(viewType);
                rebuildHelper();
                cancelUpdateTimer();
                pageState.clearListener();
                FileListCache.clearAllLists();
                FileBrowser.getCache().cancelTasks();
                PagePrefetcher.reset();
                if (leftFilter != null) leftFilter.unregister();

                MyApp.app.notifyFileChanged(currentFileName());
                if (getCurrentView() != null) getCurrentView().release();
            } catch (Exception ex) {
            }

            try {
                pageLoader.destroy();
            } catch (Exception ex) {
            }

            try {
                // Loading is stopped before the cache is cleared and the adapter detached, so no
                // load in flight refills the cache.
                if (webtoonAdapter != null) {
                    webtoonAdapter.adapter.stopLoading();
                    webtoonAdapter.adapter.clearCache();
                    webtoonAdapter.adapter.detach();
                }
                releaseResources();
            } catch (Exception ex) {
            }
            MyApp.app.postNowAt(MessageCode.CODE_UPDATE_NAVI_BAR.getCode());
        } catch (Exception ex) {
        } finally {
            FileBrowser.release(ViewMode.IMAGE);
            super.onDestroy();
        }
    }

    public void onFileConvert(final View view) {
        try {
            if (getCurrentView() == null) return;
            getCurrentView().openArchiveFile(currentFileName());
        } catch (Exception ex) {
        }
    }

    public void onFileListClick(final View view) {
        showFileOpenDialog(false);
    }

    public void onFileMenu_Close(final View view) {
        setToolbarVisible(false);
    }

    public void onFileMenu_DeleteOpenNext(final View view) {
        // Ignored while busy.
        if (busy) return;
        if (getCurrentView() == null) return;
        try {
            MyApp.app.showDeleteConfirm(this, getMessageHandler(), getCurrentView().getFileName());
        } catch (Exception ex) {
        }
    }

    public void onFileMenu_ReadDone(final View view) {
        if (busy) return;
        if (getCurrentView() == null) return;
        try {
            MyApp.app.addToHistory(this, getMessageHandler(), getCurrentView().getFileName());
        } catch (Exception ex) {
        }
    }

    public void onFolderListClick(final View view) {
        showFileOpenDialog(true);
    }

    @Override
    public boolean onGenericMotionEvent(final MotionEvent motionEvent) {
        try {
            // Hover enter and exit both clear hoverActive once and re-read the right button
            // action. Both values steer the back key handling in onKeyUp.
            if ((motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) || (motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER)) {
                if (hoverActive) {
                    hoverActive = false;
                    backAction = MyApp.app.getRightButtonAction();
                }
            }
        } catch (Exception ex) {
        }
        return super.onGenericMotionEvent(motionEvent);
    }

    public void onGoLinkNext(final View view) {
        setupLinkMenu();
        navigationHistory.goBack(this);
    }

    public void onGoLinkPrev(final View view) {
        setupLinkMenu();
        navigationHistory.goForward(this);
    }

    public void onHideLinkMenu(final View view) {
        setupLinkMenu();
        navigationHistory.dismissHistory(this);
    }

    public void onHistory_ListClick(final View view) {
        try {
            new HistoryDialog(this, new BaseListDialog.SelectionListener() {
                @Override
                public boolean onItemSelected(String fileName) {
                    try {
                        if (fileName.isEmpty()) return false;
                        FileBrowser.getCache().openEntry(actViewImage.this, rootHandler, new CacheManager.CancelSignal() {}, fileName, ContentType.AUTO, true);
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }
            }).showDialog();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        try {
            // Marks that this activity saw the key down. onKeyUp uses the mark to handle only keys
            // whose down arrived here.
            keyDownSeen = true;
            // Reset on every press. The handlers below may set it to OK (consumed) or TIME_SKIP
            // (retry on key up).
            skipState = SkipState.NONE;
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (getCurrentView() != null)) getCurrentView().keyToAction(keyCode, keyEvent);
            if (handleKeyEvent(keyCode, keyEvent)) return true;
            if (skipState == SkipState.OK) return true;
            if (BluetoothMediaKeys.dispatchKeyEvent(keyCode, keyEvent)) return true;
        } catch (Exception ex) {
        }
        // Keys nobody consumed, including any that threw, fall through to the default handling.
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        // Releasing any key ends key repeat and turbo speed on the view.
        lastKeyTime = 0L;
        BluetoothMediaKeys.enabled = false;
        if (getCurrentView() != null) {
            getCurrentView().animating = false;
            getCurrentView().resetTurboSpeed();
        }
        // A key consumed on down is consumed on up too, so the system never sees half a press.
        if (skipState == SkipState.OK) {
            keyDownSeen = false;
            return true;
        }
        // A key up with no matching key down here goes straight to the default handling.
        if (!keyDownSeen) return super.onKeyUp(keyCode, keyEvent);
        keyDownSeen = false;
        if (skipState == SkipState.TIME_SKIP) {
            // TIME_SKIP gives handleKeyEvent a second chance on key up.
            if (handleKeyEvent(keyCode, keyEvent)) return true;
        }
        try {
            if ((keyEvent.getAction() == KeyEvent.ACTION_UP) && (getCurrentView() != null)) {
                ActionCommand action = getCurrentView().keyToAction(keyCode, keyEvent);
                // Any mapped action consumes the key, even one with no case below.
                if (action != ActionCommand.NONE) {
                    switch (action) {
                        case PAGE_PREV: sendMessageNow(MessageCode.WM_VIEW_PAGE_PREV); break;
                        case PAGE_NEXT: sendMessageNow(MessageCode.WM_VIEW_PAGE_NEXT); break;
                        case VIEW_OPTION: sendMessageNow(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO); break;
                        case AUTO_SCROLL: sendMessageNow(MessageCode.WM_TOUCH_AUTO_SCROLL); break;
                        case VIEW_CLOSE: sendMessageNow(MessageCode.WM_VIEW_CLOSE); break;
                        default: break;
                    }
                    return true;
                }
            }

            // While hoverActive is false, a configured back action replaces the normal back
            // behaviour.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && (!hoverActive && backAction != TouchAction2.NONE)) {
                handleMenuAction(backAction);
                return true;
            }

            // Back key: depending on the setting, jump to the last page first or close the viewer
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && hoverActive && backAction == TouchAction2.NONE) {
                ExitPageMode mode = MyApp.app.getImageBackKey();
                if (mode == ExitPageMode.PAGE_LAST) {
                    // Already on the last page falls back to closing. With 10 pages, index 9 gives
                    // 9 + 1 >= 10, so the viewer closes.
                    if (getCurrentPage() + 1 >= getPageCount()) mode = ExitPageMode.CLOSE;
                } else if (mode == ExitPageMode.PAGE_LAST_FIRST) {
                    int current = getCurrentPage() + 1;
                    int max = getPageCount();
                    // Only from the first page of a book with more than one page does the key jump
                    // to the end. Index 0 of 5 gives current 1, which jumps; index 0 of 1 or index
                    // 2 of 5 closes.
                    if (current > 1 || current >= max) mode = ExitPageMode.CLOSE;
                }
                if (mode == ExitPageMode.PAGE_LAST || mode == ExitPageMode.PAGE_LAST_FIRST) {
                    // The target uses getRealPageCount, not the getPageCount used in the checks
                    // above.
                    goToPage(getRealPageCount() - 1);
                } else {
                    // handleBack may consume the key itself. onBackPressedAction runs only when it
                    // does not.
                    if (handleBack(true)) return true;
                    onBackPressedAction();
                }
                return true;
            }

            // Meta keys are tried only for keys not already consumed.
            if (skipState != SkipState.OK && handleMetaKey(keyCode, keyEvent)) return true;


        } catch (Exception ex) {
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    public void onMenu_ImageAutoScroll(final View view) {
        cancelAutoScrollTimer(true);
        if (!isAutoPlaying()) startAutoScroll();
    }

    public void onMenu_TextFind(final View view) {
        onViewOptionCloseClick(null);
        try {
            ViewGroup findBarLayout = findToolbar();
            if (findBarLayout == null) return;
            prepareTextFind();
            showFindBar(findBarLayout, true);
            // The keyboard is requested only while there are no matches yet, after a short delay.
            if (getFindHelper().getMatchCount() == 0) sendDelayedMessage(MessageCode.WM_SHOW_KEYBOARD, 10);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMultiWindowModeChanged(final boolean inMultiWindowMode) {
        super.onMultiWindowModeChanged(inMultiWindowMode);
        try {
            // Entering or leaving multi-window mode reruns the creation hook so the layout matches
            // the new size.
            onCreateHook();
        } catch (Exception ex) {
        }
    }

    public void onMyBannerClick(final View view) {
        refreshPageState();
        MyApp.app.showDebugNotice(this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        try {
            // Stored so later calls to getIntent see the new intent, not the one that created the
            // activity.
            setIntent(intent);
            MyApp.app.sendMessageAlt(MessageCode.WM_VIEW_CLOSE_ERROR.getCode());
            // A close request is handled before any file is opened.
            if (handleCloseIntent(intent)) return;
            // Unlike onCreate, a failed open here is ignored and the current file stays shown.
            FileBrowser.openPath(this, getMessageHandler(), new FileBrowser.OpenCallback() {
                @Override
                public void onFailed() {
                }

                @Override
                public void onOpened(final String fileName, boolean flag) {
                    try {
                        FileRecord fileRecord = FileRecord.parse(fileName);
                        if (fileRecord != null) {
                            accessCurrentView(actViewImage.this).setFileType(FileType.fromString(fileRecord.toString()));

                            accessCurrentView(actViewImage.this).refreshView();
                            callPostMessageWithArg(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{fileName});
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    public void onNoActionClick(final View view) {
        AppUtils.clearCurrentFocus(this);
        refreshPageState();
    }

    public void onOptionLinkMenu(final View view) {
        try {
            final BaseDialog2 dialog = new ToggleDialog(this);
            dialog.setDismissListener(di -> onLinkMenuDismissed(view, di));
            dialog.show();

        } catch (Exception ex) {
        }

    }

    public void onPagePreviewClick(final View view) {
        try {
            if (getCurrentView() == null) return;
            // Preview is refused in reader mode and while a busy webtoon view is present. The
            // setting and icon are then forced off and an error is shown.
            if (MyApp.app.isReaderMode(this) || (busy && webtoonAdapter != null)) {
                MyApp.app.setPageMovePreview(false);
                MyApp.app.applyPreviewMode(this);
                applyIconState((ImageView) findViewById(R.id.btn_view_page_preview), false);
                MessageDispatcher.showResource(getApplicationContext(), LogFilter.ERROR, R.string.webtoon_error);
                refreshPageState();
                return;
            }
            MyApp.app.setPagePreview(!MyApp.app.isPagePreview());
            MyApp.app.applyPreviewMode(this);
            applyIconState((ImageView) findViewById(R.id.btn_view_page_preview), MyApp.app.isPagePreview());
            String toastMsg = MyApp.app.getStringSafe(this, R.string.page_preview_msg) + " ";
            if (MyApp.app.isPagePreview()) toastMsg += "ON"; else toastMsg += "OFF";
            MessageDispatcher.showTextWithFlag(getApplicationContext(), LogFilter.NORMAL, toastMsg, false);
            if (MyApp.app.isPagePreview()) {
                // Turning preview on repositions to the current page before the view starts
                // moving.
                goToPage(getCurrentPage());
                getCurrentView().onAutoScrollStart();
            } else {
                refreshPageState();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        try {
            MyApp.app.checkBannerDate(this);
            // Returning here still runs the finally, so super.onPause is always called as Android
            // requires.
            if (!oneShotFlags.isReady()) return;
            pauseTimers();
            try {
                // Loaders are paused only when the activity is not finishing. A finishing activity
                // tears them down in onDestroy.
                if (!isFinishing()) pageLoader.pauseAll(this);
            } catch (Exception ex) {
            }
            // The session resumes unless the app is busy and the Bluetooth keep setting is on.
            if (!MyApp.app.isBusy() || !MyApp.app.isBtKeep()) resumeSession();
            try {
                if (!busy && getCurrentView() != null) getCurrentView().redrawDrawable();
                cancelAutoScrollTimer(true);
            } catch (Exception ex) {
            }
            if (MyApp.app.isPendingActive()) MyApp.app.isTtsAvailable(this);
            autoApplyScale();
        } catch (Exception ex) {
        } finally {
            super.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 30003) {
                // An empty result array means the permission request was interrupted, so nothing
                // is done.
                if (grantResults.length == 0) return;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
                // Google Drive initialises, connects and opens the profile, then repeats the entry
                // setup and open. A failure in the repeated setup still lets the second open run.
                if (CacheManager.activeProtocol == Protocol.GDRIVE) {
                    FileBrowser.initCache(this);
                    FileBrowser.getCache().loadAccounts(this);
                    FileBrowser.getCache().getRemoteCache().isConnected(this);
                    ConnectionProfile connInfo = new ConnectionProfile();
                    connInfo.setProtocol(Protocol.GDRIVE);
                    FileBrowser.getCache().openProfile(this, connInfo);
                    try {
                        FileBrowser.getCache().loadAccounts(this);
                        FileBrowser.getCache().getRemoteCache().isConnected(this);
                    } catch (Exception ex) {
                    }
                    FileBrowser.getCache().openProfile(this, connInfo);
                } else if (CacheManager.activeProtocol == Protocol.ONEDRIVE) {
                    // OneDrive is refused with an error below the version that isOreoOrLater
                    // checks.
                    if (!OneDriveService.isOreoOrLater()) {
                        MessageDispatcher.showResource(getApplicationContext(), LogFilter.ERROR, R.string.od_error);
                        return;
                    }
                    FileBrowser.initCache(this);
                    ConnectionProfile connInfo = new ConnectionProfile();
                    connInfo.setProtocol(Protocol.ONEDRIVE);
                    FileBrowser.getCache().openProfile(this, connInfo);
                    FileBrowser.getCache().getRemoteCache().isConnected(this);
                    FileBrowser.getCache().getRemoteCache().dirty = true;
                    FileBrowser.getCache().getSession().start();
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            StorageHelper.ensureInitialized(this);
            // The app is marked busy before the window, brightness and screen policy are
            // re-applied.
            MyApp.app.setBusy(true);
            MyApp.app.applyWindowSettings(this, overlayLayout, false);
            SyncManager.clearSyncTimes();
            registerAppListeners();
            MyApp.app.applyBrightness(this, pageType);
            MyApp.app.initDefaults(getApplicationContext());
            MyApp.app.applyScreenPolicy(this, overlayLayout, screenWakeLock, pageType, true, true);
            if (getCurrentView() != null) getCurrentView().redrawCurrent();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onCreatedHook(this);
        ContextUtils.setPrimaryActivity(this);
        PendingMessageHolder.initLibrary(actViewImage.this);

        try {
            MyApp.app.checkBannerDate(this);
            // When the flag is not consumed, the rest of the setup is skipped, but the finally
            // still runs the theme check.
            if (!oneShotFlags.consumeFlagA()) return;

            MyApp.app.init(this);
            BookPreloader.prepare();
            MyApp.app.startDisplay(this, overlayLayout, screenWakeLock);
            try {
                applyWakeLockSetting(false);

                MyApp.app.onHostStart(this);
                FileBrowser.getCache().attachActivity(this);
                SyncManager.clearSyncTimes();
                SyncManager.canShowDialog(this);
            } catch (Exception ex) {
            }
            try {
                pageLoader.resumeAll(this, false);

                // Layout is rebuilt after the loaders resume, inside the same try, so a loader
                // failure skips it.
                initLayout();

            } catch (Exception ex) {
            }
            updateDataPath();
            registerAppListeners();
            setupLinkMenu();
            keyBindings.loadBindings();
        } catch (Exception ex) {
        } finally {
            // isMenuShown is one-shot. When set, it is cleared and a theme change is always sent;
            // otherwise one is sent only if the theme actually changed. Both use a 200 ms delay.
            if (!isMenuShown) {
                if (ThemeUtils.isThemeChanged(actViewImage.this, MyApp.app.appliedTheme)) sendDelayedMessage(MessageCode.WM_OPTION_CHANGE_THEME_ALL, 200);
            }
            else {
                isMenuShown = false;
                sendDelayedMessage(MessageCode.WM_OPTION_CHANGE_THEME, 200);
            }
        }
    }

    // 마지막으로 보던 파일과 분할 페이지를 저장
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // The two keys are removed first so a value from an earlier save cannot survive when this
        // method returns early without writing new ones.
        try {
            try {
                bundle.remove("LAST_FILE");
                bundle.remove("LAST_SPLIT_PAGE");
            } catch (Exception ignored) {}

            String fileName;
            try {
                // The page name comes first, then the current file name. If neither parses as a
                // FileRecord, the dictionary name is used. If that is also empty, nothing is
                // saved.
                fileName = MyApp.controller.getCurrentPageName(this);
                if (fileName == null || fileName.isEmpty())
                    fileName = currentFileName();

                if ((fileName == null) || fileName.isEmpty()) { return; }
                FileRecord record;
                try {
                    record = FileRecord.parse(fileName);
                    if (record == null) {
                        String dictName = MyApp.controller.getDictionaryName(this);
                        fileName = (dictName != null && !dictName.isEmpty()) ? dictName : "";
                    }
                } catch (Exception e) {
                }
                if (fileName.isEmpty()) return;

                record = FileRecord.parse(fileName);
                if (record != null) {
                    // A record with a zero minimum page or zero original size is not saved, so a
                    // restore never reopens such a file.
                    if (record.getMinPage() == 0) return;
                    if (record.getOriginalSize() == 0) return;
                    bundle.putString("LAST_FILE", fileName);
                    if (getCurrentView() != null) {
                        bundle.putInt("LAST_SPLIT_PAGE", getCurrentView().getSplitPage());
                    }
                }
            } catch (ClassCastException e) {
            } catch (Exception e) {
            }
        } finally {
            // This runs in finally, so the base state is always saved even when the steps above
            // return early or throw.
            super.onSaveInstanceState(bundle);
        }
    }

    public void onScreenRotateClick(View view) {
        try {
            if (getCurrentView() == null) return;
            AppUtils.showStringDialog(view, MyApp.controller.getLanguageNames(this), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {
                    try {
                        MyApp.controller.setImageScreenOrientation(which);
                        MyApp.controller.refreshScreen(getApplicationContext());
                        MyApp.controller.applyOrientation(actViewImage.this, accessCurrentView(actViewImage.this).getViewType());
                    } catch (Exception e) {}
                    return true;
                }
            });
        } catch (Exception e) {}
    }

    @Override
    protected void onStart() {
        try {
            // Idle is sampled before super.onStart and beginBusy. The check below therefore fires
            // only when this start takes the counter out of idle, not when another screen of the
            // app was already counted as busy.
            boolean wasIdle = BusyCounter.isIdle();
            super.onStart();
            BusyCounter.beginBusy();
            boolean isIdle = BusyCounter.isIdle();
            registerAppListeners();
            ScreenLock.refresh(getApplicationContext());

            // Authentication is requested only on that idle-to-busy transition, and only when the
            // pass check is set to always. The pending flag is cleared first so the new request is
            // not treated as already answered.
            if(wasIdle && !isIdle && MyApp.controller.isAppPassCheckAlways()) {
                MyApp.controller.authPending = false;
                sendMessageNow(MessageCode.WM_AUTH_FINGER_REQ);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onStop() {
        try {
            // This pairs with beginBusy in onStart, so every stop undoes exactly one start.
            BusyCounter.endBusy();
            MyApp.controller.setBusy(false);

            releaseScreenLock();

            // On API 30 and above the window settings are re-applied when stopping, but not while
            // finishing, so a closing window is not touched.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(MyApp.controller.isKeepScreenOnLocked()) {
                    if(!isFinishing())
                        MyApp.controller.applyWindowSettings(this, overlayLayout, false);
                }
            }

            if(busy && webtoonView != null) {
                try {
                    // The scroll offset is kept in a static field, so it outlives this adapter and
                    // view.
                    WebtoonViewController.scrollOffset = webtoonView.computeVerticalScrollOffset();
                } catch (Exception e) {}
            }

            try {
                if(webtoonAdapter != null) {
                    // Pending loads are cancelled before the cache is cleared. Otherwise a queued
                    // load could refill the cache after the clear.
                    webtoonAdapter.getAdapter().clearPending();
                    webtoonAdapter.getAdapter().clearCache();
                    webtoonAdapter.getAdapter().stopDownload();
                }
            } catch (Exception e) {}

            // autoAdvance is static, so its value is shared by every instance of this activity.
            // When it is set, each stop resets dialogs and playback and closes the viewer.
            if(autoAdvance) {
                BaseDialog2.closeAll();

                resetPlayback();
                onViewOptionCloseClick(null);
            }

            MyApp.controller.initFonts(this);
        } catch (Exception e) {
        } finally {
            // This runs in finally, so the base onStop is always called even if a step above
            // throws.
            super.onStop();
        }
    }

    public void onTouchSettingClick(View view) {
        try {
            BaseBottomSheet.sFullscreen = true;

            new DictionaryDialog(this, false, new SettingsPage.SettingsListener() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getActivity() {
                    return getPageMover(actViewImage.this).getActivity();
                }

                @Override
                public void onFirstChanged() {
                    try {
                        if (getPageMover(actViewImage.this) != null) {
                            getPageMover(actViewImage.this).refresh();
                        }
                    } catch (Exception e) {}
                }
            }).showDialog();
        } catch (Exception e) {}
    }

    public void onTwoPage_CurClick(View view) {
        try {
            // With a null view the current view anchors the list. Any code that is not one of the
            // three listed changes goes to onChange_TwoPageCur.
            SystemBarUtils.showListDialog(view == null ? getCurrentView(): view, 2130903146, -1, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {
                    try {
                        switch (ConfigChangeType.fromCode(which)) {
                            case CHANGE_VIEW_DIRECT:
                                onEndTap(actViewImage.this, view);
                                break;
                            case CHANGE_SPLIT_MODE:
                                onOptionTap(actViewImage.this, view);
                                break;
                            case CHANGE_PAGE_ORDER:
                                onSideView(actViewImage.this, view);
                                break;
                            default:
                                onChange_TwoPageCur(view);
                                break;
                        }
                    } catch (Exception e) {}
                    return true;
                }
            });
        } catch (Exception e) {}
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        try {
            MyApp.controller.lastTouchTime = System.currentTimeMillis();

            // 5초 간격으로만 화면 유지 설정을 다시 적용
            if (MyApp.controller.lastTouchTime == 0 || System.currentTimeMillis() - MyApp.controller.lastTouchTime > 5000) {
                MyApp.controller.startDisplay(this, overlayLayout, screenWakeLock);
                MyApp.controller.lastTouchTime = System.currentTimeMillis();
            }
        }
        catch (Exception e) {
        }
    }

    public void onViewMenuClick(View view) {
        try {
            // A locked split view ignores the menu entirely, before playback is reset.
            if(getCurrentView() != null && getCurrentView().isSplitLocked()) return;

            resetPlayback();
            if (getCurrentView() == null) return;
            ViewGroup thumbContainer = getThumbContainer();
            // The container is hidden first and then shown again through showMenuView. On any
            // failure it is left hidden.
            AppUtils.hideView(thumbContainer);
            if(thumbContainer != null) {
                showMenuView(thumbContainer, true);
                applyViewerState(true);
            }
        } catch(Exception e) {
           AppUtils.hideView(getThumbContainer());
        }
    }

    public void onViewMenuCloseClick(View view) {
        handleBackNavigation(false, false);
    }

    public void onViewOptionClick(View buttonView) {
        if(getCurrentView() != null) {
            DisplaySettingsDialog2 displaySettings = new DisplaySettingsDialog2(this,true, new BottomSheetDialog.ActionCallback() {
                @Override
                public void onAction() {
                    btnOptionClick(null);
                }
            }, getOptionListener(), getRotateListener(), getEffectCallback(), getCutCallback(), getPageListener(), getToolbarListener());
            displaySettings.showDialog();
        }
    }

    public void onViewOptionCloseClick(View view) {
        closeViewer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFinishing()) return;

        try {
            // Everything below runs only when consumeFlagC returns true.
            if (!oneShotFlags.consumeFlagC()) {
                return;
            }

            // Screen policy and layout are applied on both focus gain and focus loss. Bookmark
            // state is refreshed only on gain.
            MyApp.controller.applyScreenPolicy(this, overlayLayout, screenWakeLock, pageType, true, true);
            MyApp.controller.updateTitleBar(this);

            try {
                if(getCurrentView() != null) {
                    getCurrentView().updateTextInfo();
                }
            } catch(Exception e) {}

            if (hasFocus) {
                updateBookmarkState();
            }
        } catch (Exception e) {
        }
    }

    public void onTtsStart() {
        try {
            pageState.startReading(getBaseContext());
        } catch (Exception e) {}
    }

    public void requestTtsStop() {
        try {
            onTtsStop();
        } catch (Exception e) {}
    }

    public void onTtsPrevious() {
        try {
            pageState.readPrevious(getBaseContext());
        } catch (Exception e) {}
    }

    public void onTtsNext() {
        try {
            pageState.readNext(getBaseContext());
        } catch (Exception e) {}
    }

    public void setWallpaper(View view) {
        try {
            if (getCurrentView() != null) {
                // Setting the wallpaper needs API 26 or higher. Older devices only get an error
                // message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppUtils.applyWallpaper(this, getWallpaperPath());
                } else {
                    MessageDispatcher.showMessage(getBaseContext(), LogFilter.ERROR, 2131821775);
                }
            }
        } catch (Exception e) {}
    }

    public void openNeighborFile(boolean forward) {
        try {
            // When busy is set, neighbours are found from the webtoon adapter's file range.
            // Forward starts from its last file and backward from its first. Otherwise the current
            // view moves by itself.
            if (busy) {
                if (webtoonAdapter == null) return;
                // Read once here, so the callback uses the value from the moment of the request
                // even if the setting changes before the search finishes.
                boolean selectMode = MyApp.controller.isPrevNextFileSelect();
                String firstPath = webtoonAdapter.getFirstFilePath();
                String basePath = forward ? webtoonAdapter.getLastFilePath() : firstPath;
                String target = "";
                FileRecord record = loadPreviewPage(basePath, forward);
                if (record != null) {
                    target = record.toString();
                }
                if (!target.isEmpty()) {
                    if (selectMode) {
                        sendMessageNow(MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, target);
                    } else {
                        sendMessageNow(MessageCode.WM_FILE_OPEN_REQ_AUTO, target);
                    }
                } else {
                    // The webtoon loader is stopped before the asynchronous search so no more
                    // pages of the current file load while it runs.
                    try {
                        webtoonAdapter.getAdapter().stopDownload();
                        webtoonAdapter.getAdapter().clearPending();
                    } catch (Exception e) {}
                    MyApp.controller.findNeighborFile(this, forward, basePath, MyApp.controller.getFileSortMode(), false, new FileBrowser.Callback() {
                        @Override
                        public void onFileFound(String path) {
                            try {
                                // An empty path means there is no neighbour. The message shown
                                // depends on the direction.
                                if (!path.isEmpty()) {
                                    if (selectMode) {
                                        callPostMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, new String[]{path});
                                    } else {
                                        callPostMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_AUTO, new String[]{path});
                                    }
                                } else if (!forward) {
                                    MessageDispatcher.showResourceMessage(getApplicationContext(), LogFilter.SYSTEM, 2131821735, false);
                                } else {
                                    MessageDispatcher.showResourceMessage(getApplicationContext(), LogFilter.SYSTEM, 2131821736, false);
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            } else {
                if (getCurrentView() == null) return;
                getCurrentView().navigateFile(forward);
            }
        } catch (Exception e) {}
    }

    public void onTtsPause() {
        try {
            pageState.pauseReading(getBaseContext());
        } catch (Exception e) {}
    }

    public void openNeighborFileChecked(boolean forward) {
        try {
            // Mode NONE turns off neighbour-file opening completely.
            if (MyApp.controller.getFileOpenMode() == FileOpenMode.NONE) return;
            openNeighborFile(forward);
        } catch (Exception e) {}
    }

    public void onTtsStop() {
        try {
            // Stopping has its own try, so the timer reset below still runs if stopping throws.
            pageState.stopReading(getBaseContext());
        } catch (Exception e) {}
        if (MyApp.controller.isTtsTimerReset()) {
            try {
                // Zero clears the last speaking time before the sleep timer is cancelled and the
                // title bar redrawn.
                pageState.lastSpeakTime = 0L;
                cancelSleepTimer();
                updateBookmarkIcon();
                sendMessageNow(MessageCode.WM_TITLE_BAR_UPDATE_DATE);
            } catch (Exception e) {}
        }
    }

    public void openToonModeFile(boolean forward) {
        try {
            // A null adapter throws here and is caught, so the toon-mode search below still runs.
            webtoonAdapter.getAdapter().stopDownload();
            webtoonAdapter.getAdapter().clearPending();
        } catch (Exception e) {}
        try {
            String fileName = currentFileName();
            MyApp.controller.findToonModeFile(this, forward, fileName, MyApp.controller.getFileSortMode(), new FileBrowser.Callback() {
                @Override
                public void onFileFound(String path) {
                    try {
                        // An empty path is ignored without any message.
                        if (!path.isEmpty()) {
                            callPostMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_START, new String[]{path});
                        }
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    public void beginAutoScroll() {
        if (getCurrentView() == null) return;
        // Starting twice does nothing: setup and start run only when auto play is off.
        // endAutoScroll likewise resets only while playing.
        if (!isAutoPlaying()) {
            prepareAutoScroll();
            startAutoScroll();
        }
    }

    public void endAutoScroll() {
        if (getCurrentView() == null) return;
        if (isAutoPlaying()) {
            cancelAutoScrollTimer(true);
        }
    }

    public void btnTextFindType_AllClick(View view) {}

    public void onTitleListClick(View view) {}

    /** The list of text-search results. */
    private ResultListView getFindList() {
        return resultList;
    }

    static void updateStatusInfo(actViewImage image) {
        image.refreshPageInfo();
    }

    static void showFileInfoDialogOf(actViewImage image, View view) {
        image.showFileInfoDialog(view);
    }

    static boolean syncNow(actViewImage image) {
        image.syncUpload();
        return true;
    }

    private TEzViewImage getView() {
        return getCurrentView();
    }

    private AutoCrop getAutoCropType() {
        return MyApp.app.getAutoCrop();
    }

    private void openImageFile(String path, boolean post) {
        openImageFile(path, post, false, 0);
    }

    /** The page-preview panel, whose tint follows the page's back colour. */
    private ViewAlphaHelper getTouchHandler() {
        return getPreviewPanel();
    }

    static ViewAlphaHelper previewPanelOf(actViewImage image) {
        return image.getPreviewPanel();
    }

    private boolean timeReceiverRegistered = false;

    /** Unregisters the clock and battery receiver if registerTimeReceiver registered it. */
    private void unregisterTimeReceiver() {
        if (!timeReceiverRegistered) return;
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        timeReceiverRegistered = false;
    }

    /** Registers the clock and battery receiver once. */
    private void registerTimeReceiver() {
        if (timeReceiverRegistered) return;
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(screenReceiver, filter);
            timeReceiverRegistered = true;
        } catch (Exception ignored) {
        }
    }

    static void setCurrentPage(actViewImage image, int page) {
        image.goToPage(page);
    }

    private void updateProgress() {
        updateProgress(getCurrentPage());
    }

    private void refreshViewer() {
        refreshViewer(this);
    }

    private void moveToPage(int page, boolean first, boolean second) {
        setCurrentPage(page, first, second);
    }

    // toolbar buttons: each opens what its button names
    static void onTwoPageCurClickOf(actViewImage image, View view) {
        image.onTwoPage_CurClick(view);
    }

    static void onScreenRotateClickOf(actViewImage image, View view) {
        image.onScreenRotateClick(view);
    }

    static void toggleAutoCropOf(actViewImage image, View view) {
        image.toggleAutoCrop(view);
    }

    static void showMarginDialogOf(actViewImage image, View view) {
        image.showMarginDialog(view);
    }

    static void showOptionDialogOf(actViewImage image, View view) {
        image.showOptionDialog(view);
    }

    static void showSyncMenuOf(actViewImage image, View view) {
        image.showSyncMenu(view);
    }

    private boolean toggleTtsControlButton() {
        return MyApp.app.toggleTtsControlButton();
    }

    static void updatePageCounter(actViewImage image, int position, boolean animate) {
        image.updateProgress(position);
    }

    static boolean isContentOpen(actViewImage image) {
        return image.isFileOpen();
    }

    private void refreshStatus() {
        updateButtons();
    }

    private void refreshTitle() {
        MyApp.app.updateTitleBar(this);
    }

    /** Drops the file opens and background work still queued. */
    private void cancelPendingTasks() {
        fileOpenQueue.clearTasks();
        backgroundQueue.clearTasks();
    }

    private void rebuildViews() {
        setupViews();
    }

    private void refreshViewState() {
        if (getCurrentView() != null) getCurrentView().refreshView();
    }

    private boolean hasPendingSync() {
        return SyncManager.hasPendingUpload();
    }

    private void clearSync() {
        SyncManager.clearPending();
    }

    private void syncUpload() {
        uploadIfNeeded();
    }

    private void refreshToolbar() {
        updateMenuButtons();
    }

    /** "3/120": the page number counted from 1 and the page count. */
    private String getPageLabel(int pos) {
        return (pos + 1) + "/" + getRealPageCount();
    }

    private String getTitleText() {
        return AppUtils.getFileName(currentFileName());
    }

    private void showSettingsDialog() {
        showFontSizeDialog(null);
    }

    /** Shows the page info again once the thumbnail strip is hidden. */
    private void refreshPageState() {
        refreshPageInfo();
    }

    /** Hides both info bars; showing leaves each bar as setHeaderVisible/setFooterVisible set it. */
    private void showInfoBars(boolean show) {
        if (!show) {
            setHeaderVisible(false);
            setFooterVisible(false);
        }
    }

    private void setHeaderVisible(boolean visible) {
        AppUtils.setVisibleOrGone(MyApp.app.findTopView(this), visible);
    }

    private void setFooterVisible(boolean visible) {
        AppUtils.setVisibleOrGone(MyApp.app.findNaviBar(this), visible);
    }

    /** Closes the viewer; true once the close has been asked for. */
    private boolean tryFinish() {
        closeViewer();
        return true;
    }

    private void updateAdState(boolean checkAutoPlay) {
        updateBanner(checkAutoPlay);
    }

    private boolean isRtlMode() {
        return isRightToLeftMode();
    }

    /** Right-to-left reading swaps the direction a key turns the page. */
    private boolean resolveDirection(boolean forward) {
        return isRightToLeftMode() ? !forward : forward;
    }

    static void updateBookmarkIconOf(actViewImage image, String path) {
        image.updateBookmarkIcon();
    }

    private void applyIconState(ImageView icon, boolean on) {
        if (icon != null) icon.setSelected(on);
    }

    private void applyViewVisibility(View view, boolean visible) {
        AppUtils.toggleGone(view, visible);
    }

    private void applyBackColor(boolean force) {
        updateTitleColors(force);
    }

    private void openFileByType(String path, ContentType type) {
        openPath(path);
    }

    private void openFileWithCallback(String path, ContentType type) {
        if (getCurrentView() != null) getCurrentView().openFile(path);
    }

    private void performAction(MotionEvent event, ActionCommand action, boolean down) {
        handleTouchAction(event, action, down);
    }

    private void resetControls() {
        updateButtons();
    }

    private void initViews() {
        setupViews();
    }

    static void updateBarColors(actViewImage image) {
        image.updateTitleColors(true);
    }

    static void updateScreenLock(actViewImage image) {
        MyApp.app.updateScreenState(image, accessOverlayLayout(image), accessScreenWakeLock(image));
    }

    /** The view opened record at page: it joins the history as the core records an opened file, and the page info shows it. */
    static void openPageOf(actViewImage image, FileRecord record, int page) {
        if (record == null) return;
        MyApp.app.openFile(image, record.toString(), false, true, true, true);
        image.refreshPageInfo();
    }

    static void updatePageInfo(actViewImage image, int page, String path) {
        image.refreshPageInfo();
    }

    private boolean isMenuAllowed() {
        return canShowControls();
    }

    private void clearTextFind() {
        resultList.clearItems();
    }

    /** A new orientation lays the views out again. */
    private void resetOptions() {
        refreshLayout();
    }

    private void prepareAutoScroll() {
        setupAutoScroll(MyApp.app.getAutoScrollType(), false);
    }

    private void setScrollUnitFor(ScrollUnit unit, boolean byControl) {
        setupAutoScroll(unit, byControl);
    }

    static void onSpeechFailed(actViewImage image) {
        image.refreshTtsState();
    }

    static void onSpeechReset(actViewImage image) {
        image.refreshTtsState();
    }

    static void refreshMenuState(actViewImage image) {
        image.updateMenuButtons();
    }

    static void applyTtsOptions(actViewImage image) {
        image.pageState.applyVoice();
    }

    static void refreshScreen(actViewImage image, boolean force) {
        MyApp.app.applyScreenPolicy(image, accessOverlayLayout(image), accessScreenWakeLock(image), image.pageType, true, true);
    }

    static boolean handleSingleTap(actViewImage image, MotionEvent event) {
        return image.handleTouchAction(event, image.dispatchTouchResult(TouchGesture.SINGLE_TAP, event), false);
    }

    private void hidePopups() {
        hideOverlay();
    }

    static void updateToolbar(actViewImage image) {
        image.updateMenuButtons();
    }


    private void startExitSync() {
        uploadIfNeeded();
    }

    static void openPathOf(actViewImage image, String path) {
        image.openPath(path);
    }

    private void loadText(char[] chars) {
        searchText(chars);
    }

    static void prepareTtsStart(actViewImage image) {
        image.tryStartTts();
    }

    static void prepareSpeech(actViewImage image) {
        image.pageState.ensureEngine(image);
    }

    static void openTtsControls(actViewImage image, View view) {
        image.showPlaybackDialog(view);
    }

    private void reloadImages(boolean all) {
        reloadImage();
    }

    static boolean isLastPageOf(actViewImage image) {
        return image.isLastPage();
    }

    /** A refresh put off while the viewer was busy is carried out now. */
    static void applyPending(actViewImage image) {
        if (image.pendingRefresh) {
            image.pendingRefresh = false;
            image.updateButtons();
        }
    }

    private void showMenuView(ViewGroup group, boolean show) {
        AppUtils.toggleGone(group, show);
    }

    /** The current page's image file. */
    private String getWallpaperPath() {
        return getCurrentView() == null ? "" : getCurrentView().getPageFileName(getCurrentPage());
    }

    /** Shows the current page on the page bar. */
    private void refreshPageInfo() {
        try {
            updateProgress(getCurrentPage());
        } catch (Exception ignored) {
        }
    }

    private boolean isFileOpen() {
        return getCurrentView() != null && !currentFileName().isEmpty();
    }

    private void reloadView() {
        reloadImage();
    }

    private void setControlsVisible(boolean visible) {
        setToolbarVisible(visible);
    }

    private void relayoutViews() {
        refreshLayout();
    }

    private void updateLayout() {
        refreshLayout();
    }

    private void displayFileName(String fileName) {
        setViewerFileName(fileName);
    }

    private boolean isViewReady() {
        return viewerReady;
    }

    private void scrollToPage(int page, boolean animate) {
        goToPage(page, animate);
    }

    private boolean isAutoPlayingFlagCheck() {
        return isAutoPlaying();
    }

    private void uploadSyncAfterClose() {
        uploadAfterClose();
    }

    /**
     * Records that auto play runs (read back by isAutoScrollActive). The timer's start and stop
     * messages report here after the fact, so this starts and stops nothing itself.
     */
    private void setAutoScrollActive(boolean enabled) {
        autoScrollActive = enabled;
    }

    private void showFileDialog(View view) {
        showFileOpenDialog(false);
    }

    private void openImage(String path) {
        openPath(path);
    }

    private FileListView getFileListView() {
        return fileListView;
    }

    private boolean onHandlerMessage(Message msg) {
        return receiveMessage(msg);
    }

    private void hideMenus() {
        setMenuVisible(false);
    }

    private void changeLayout(ViewLayout oldLayout, ViewLayout newLayout) {
        switchSplitMode(oldLayout, newLayout);
    }

    private void onPageSelected(int page) {
        goToPage(page);
    }

    /** Ends the session's hold on the screen once neither auto play nor read-aloud runs. */
    private void stopSession() {
        try {
            if (!isAutoPlaying() && !AutoScroller.isReading(pageState)) releaseScreenLock();
        } catch (Exception ignored) {
        }
    }

    /** The panel beside the page. */
    private ViewGroup getRightPanel() {
        return findSecondaryLayout();
    }

    /** The list the text search fills. */
    private ResultListView getSearchView() {
        return resultList;
    }

    private ResultListView getResultListView() {
        return resultList;
    }

    static void accessRefreshControls(actViewImage image) {
        image.refreshAllControls();
    }

    /** Redraws the buttons, and with all set the menu rows too. */
    private void refreshControls(boolean all) {
        updateButtons();
        if (all) updateMenuButtons();
    }

    static void setQuickMenuDialog(actViewImage image, PdfViewDialog quickMenu) {
        image.dialog = quickMenu;
    }

    static void updateAutoPlayButton(actViewImage image, boolean playing) {
        image.updateAutoScrollIcon(playing);
    }

    static void updateQuickMenuButtons(actViewImage image) {
        image.updateMenuButtons();
    }

    static void hideToolbarOf(actViewImage image) {
        image.hideToolbar();
    }

    static void refreshAutoScroll(actViewImage image) {
        image.updateAutoScrollIcon(image.isAutoPlaying());
    }

    static void setBookmarkMode(actViewImage image, boolean on) {
        image.isBookmarkMode = on;
    }

    private void updateScrollButton() {
        updateAutoScrollIcon(isAutoPlaying());
    }

    static boolean getKeepScreenOn(actViewImage image) {
        return image.keepScreenOn;
    }

    static void setPageOffset(actViewImage image, int offset) {
        image.pageOffset = offset;
    }

    static void setLastSeekValue(actViewImage image, int value) {
        image.lastSeekValue = value;
    }

    private boolean isFirstOpen() {
        return isFirstOpen;
    }

    private void onPageInfoClickOrLongPress(View view) {
        onPageInfoClick(view);
    }

    private boolean isFullScreen() {
        return MyApp.app.isFullScreenActive(this, false);
    }

    static ViewLayout getSplitModeFor(actViewImage image) {
        return image.getCurrentView() == null ? ViewLayout.AUTO : image.getCurrentView().getSplitMode();
    }

    static void accessRestartPlayback(actViewImage image, boolean mask) {
        image.restartPlayback(mask);
    }

    static void accessApplySettings(actViewImage image) {
        image.applyViewSettings();
    }

    static void accessStopPlayback(actViewImage image) {
        image.stopTts();
    }

    private void goNextPage() {
        nextPageView();
    }

    static String getPageName(actViewImage image, int index) {
        return image.getCurrentView() == null ? "" : image.getCurrentView().getPageName(index);
    }

    static boolean isSpeaking(actViewImage image) {
        return AutoScroller.isReading(image.pageState);
    }

    static void setReadyFlag(actViewImage image, boolean ready) {
        image.viewerReady = ready;
    }

    static int getTtsIndex(actViewImage image) {
        return image.pageState.currentIndex;
    }

    private int getPagePosition() {
        return getCurrentPage();
    }

    private int getPageOffset() {
        return pageOffset;
    }

    /** Stops the auto-play timer without ending auto play's state. */
    private void pauseAutoPlay() {
        cancelAutoScrollTimer(false);
    }

    private void pauseAutoScroll() {
        cancelAutoScrollTimer(false);
    }

    private void refreshTtsState2() {
        refreshTtsState();
    }

    static void rememberLastFile(actViewImage image, String path) {
        image.lastFileName = path;
    }

    private void rememberFile(String path) {
        lastFileName = path;
    }

    static String getSendPath(actViewImage image) {
        return image.currentFileName();
    }

    /** The image file the page shows (an archive's entry as extracted): the QR scan decodes it. */
    static String getScanPath(actViewImage image) {
        return image.getCurrentView() == null ? "" : image.getCurrentView().getFileData().getText();
    }


    public class AutoScroller {
        /** When the sleep timer ends reading (ms since the epoch); 0 with no timer. */
        public long sleepEndTime = 0L;
        private final int chunkSize = 200;
        public boolean available = false;
        public int currentIndex = -1;
        public int lastIndex = -1;
        public long lastSpeakTime = 0;

        private SpeechListener engine = null;
        private TtsManager player = null;
        private boolean isSpeaking = false;
        private boolean isBusy = false;
        private boolean isStopped = false;
        private PowerManager.WakeLock wakeLock = null;
        private boolean reachedEnd = false;
        private String currentText = "";
        private int lastIndex2 = -1;
        protected final List sentences = new ArrayList<>();
        private final int defaultCount = 10;
        private int remainingCount = 10;
        private final PageType owner;
        private final TestDeviceLookup deviceLookup;
		private final int flags;
		private int lineLimit;
		private final PageType bitmapLoader;
		private final ViewOption viewOption;

        /**
         * The index starts at -1 and availability at false, so nothing counts as read until a page
         * is prepared.
         */
        public AutoScroller(PageType fragment, TestDeviceLookup thumbListener) {
            owner = fragment;
            deviceLookup = thumbListener;
            // the page type it reads for, no flags and no source option until one is set
            bitmapLoader = fragment;
            flags = 0;
            viewOption = null;
            lastIndex = -1;
            available = false;
        }

        private void configureSpeech(TextBuffer textBuffer, boolean skipSymbols, boolean skipNumbers, Locale locale) {
            TextSpeechBuilder.builder()
                .setSkipSymbols(skipSymbols)
                .setSkipNumbers(skipNumbers)
                .setLocale(locale)
                .setSpeakAll(false)
                .build(textBuffer);
        }

        private boolean nextPage(Context context) {
            // Pages are compared against count minus one. Example: with 10 pages, page 8 moves to
            // 9 and returns true, while page 9 returns false.
            if (getRealPageFor(actViewImage.this) < getRealPageNumber(actViewImage.this) - 1) {
                accessMoveToPage(actViewImage.this, getRealPageFor(actViewImage.this) + 1);
                return true;
            }
            return false;
        }

        static TtsManager getPlayer(AutoScroller s) {
            return s.player;
        }

        static boolean isReading(AutoScroller s) {
            return s.isSpeaking;
        }

        static void setStopped(AutoScroller s, boolean value) {
            s.isStopped = value;
        }

        static void setBusy(AutoScroller s, boolean value) {
            s.isBusy = value;
        }

        static void releaseLockOf(AutoScroller s) {
            s.releaseWakeLock();
        }

        private void refreshWakeLock(Context context) {
            try {
                // The first call creates and acquires the lock with no timeout. Later calls
                // release it and acquire it again with a timeout.
                if (wakeLock == null) {
                    createWakeLock(context);
                } else {
                    releaseHeldLock();
                    // 2 * 60 * 60 * 1000 = 7,200,000 ms.
                    wakeLock.acquire(2 * 60 * 60 * 1000L);  // 최대 2시간 유지
                }
            } catch (Exception ignored) {}
        }

        private void releaseWakeLock() {
            if (wakeLock == null) return;
            // The field is cleared even when releasing throws, so the next createWakeLock builds a
            // new lock instead of reusing a broken one.
            try {
                releaseHeldLock();
                wakeLock = null;
            } catch (Exception e) {
                wakeLock = null;
            }
        }

        private boolean createWakeLock(Context context) {
            // An existing lock is reported as success without being acquired again.
            if (wakeLock != null) return true;
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The tag is the ttsService class name.
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    ttsService.class.getName()
                );
                if (wakeLock == null) return false;
                wakeLock.acquire();
                return true;
            } catch (Exception e) {
                wakeLock = null;
                return false;
            }
        }

        private void releaseHeldLock() {
            if (wakeLock == null) return;
            try {
                // Releasing a reference-counted wake lock that is not held throws. The isHeld
                // check keeps repeated releases harmless.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ignored) {}
        }

        private String getPageText(int index) {
            // 읽을 수 없는 상태면 종료로 표시
            if (isReadingBlocked(actViewImage.this)) {
                reachedEnd = true;
                return "";
            }
            try {
                int pageNo = getRealPageFor(actViewImage.this);
                getPageName(actViewImage.this, pageNo + 1);

                // When the sentence list is rebuilt for the page, the requested index is dropped
                // and reading restarts at sentence 0.
                boolean sentencesChanged = prepareText(pageNo);

                // 문장 목록이 새로 만들어지면 처음 문장부터 읽음
                if (sentencesChanged) {
                    index = 0;
                }
                // The index is stored before the bounds check, so currentIndex can hold an
                // out-of-range value when the end is reached.
                setCurrentIndex(index);

                // An empty list returns empty text without marking the end. An out-of-range index
                // on a non-empty list does mark it.
                if (sentences.isEmpty()) return "";
                if (index >= 0 && index < sentences.size()) {
                    TextBuffer textBuffer = new TextBuffer((String) sentences.get(index));
                    // English is used when there is no player or its locale cannot be read.
                    Locale locale = Locale.ENGLISH;
                    try {
                        if (player != null) locale = player.getLocale();
                    } catch (Exception ignored) {}

                    // SPEC skips symbols only. HANJA skips numbers only. SPEC_HANJA skips both.
                    // Any other mode skips neither.
                    HanjaMode v = MyApp.controller.getTtsSpecIgnore();
                    boolean parsedSpecial = true;
                    boolean parsedNum = false;
                    if (v != HanjaMode.SPEC) {
                        if (v == HanjaMode.HANJA) {
                            parsedSpecial = false;
                            parsedNum = true;
                        } else if (v != HanjaMode.SPEC_HANJA) {
                            parsedSpecial = false;
                        } else {
                            parsedNum = true;
                        }
                    }

                    configureSpeech(textBuffer, parsedSpecial, parsedNum, locale);

                    return textBuffer.asString();
                }
                reachedEnd = true;
            } catch (Exception e) {
            }
            return "";
        }

        public boolean isAvailable() { return false; }

        public void onSpeakPage(Context activity, String bookPath, boolean finished) {}
        public void onSpeakProgress(Context activity, int percent) { }

        public boolean startSpeechEngine(Activity activity) {
            try {
                if (player != null && isEngineReady()) {
                    // Focus taking is switched off before the speech engine is created.
                    player.takeFocus = false;
                    return player.createTextToSpeech(activity);
                }
            } catch (Exception ignored) {}
            return false;
        }

        public void setEnabled(boolean flag) {
            // Enabling is forced off unless the controller reports busy or pending for this
            // activity and the source file type is supported.
            if(!MyApp.controller.isBusyOrPending(actViewImage.this)) flag = false;
            if(!FileType.isSupported(actViewImage.this.getBookPath())) flag = false;
            available = flag;
            if(!flag) {
                // Disabling also clears the global ready flag. Enabling leaves that flag
                // unchanged.
                TtsManager.ready = false;
            }
        }

        public void setSpeechRate(int rate) {
            try {
                if (player != null && isEngineReady()) {
                    player.setPitch(rate);
                }
            } catch (Exception ignored) {
            }
        }

        public void setSpeechPitch(int pitch) {
            try {
                if (player != null&& isEngineReady()) {
                    player.setSpeechRate(pitch);
                }
            } catch (Exception ignored) {
            }
        }

        public void setCurrentIndex(int idx) {
            currentIndex = idx;
        }

        public void applyVoice() {
            try {
                if (player != null) player.onDuckChanged(MyApp.controller.isTtsStopTel());
            } catch (Exception ignored) {}
        }

        public void startSpeech(String str) {
            try {
                MyApp.controller.checkReload(getBaseContext());
                // If the engine is not ready, nothing is saved or spoken and the previous resume
                // position stays.
                if (!isEngineReady()) return;

                // The current index is stored as the resume position before the engine is
                // prepared. A failure after this point still keeps where reading began.
                lastIndex = currentIndex;
                MyApp.controller.saveTtsOldPosition(getBaseContext(), actViewImage.this.getBookPath(), lastIndex);
                ensureEngine(getBaseContext());

                if (!StorageHelper.isReady()) StorageHelper.ensureInitialized(getBaseContext());
                MyApp.controller.handleAutoSleep(actViewImage.this, accessOverlayLayout(actViewImage.this), accessScreenWakeLock(actViewImage.this), true);
                MyApp.controller.lastTouchTime = System.currentTimeMillis();
                if (player != null && isEngineReady()) {
                    releaseHeldLock();
                    refreshWakeLock(getBaseContext());
                    // The listener is installed only once per player. Later calls keep the
                    // existing one.
                    if (player.getCallback() == null) {
                        player.setCallback(createListener(getBaseContext()));
                    }
                    try {
                        setSpeechRate(MyApp.controller.getTtsPitch());
                        setSpeechPitch(MyApp.controller.getTtsSpeed());
                    } catch (Exception ignored) {}
                    try { TtsManager.setMaxLength(MyApp.controller.getTtsDelayTime()); } catch (Exception ignored) {}
                    try { TtsManager.setVolume(MyApp.controller.getTtsTextSize()); } catch (Exception ignored) {}

                    // The player is marked ready just before speaking. The settings above are
                    // applied first, so speech starts with them.
                    player.setReady(true);
                    player.speak(str);
                }
            } catch (Exception e) {}
        }

        public void stopSpeech() {
            try {
                if (!StorageHelper.isReady()) StorageHelper.ensureInitialized(getBaseContext());
                if (player != null && isEngineReady()) {
                    // The wake lock is released only when a ready player was paused. The page is
                    // refreshed in every case.
                    player.pause(TtsController.resolveAppContext(getBaseContext()));

                    releaseWakeLock();
                }
                refreshViewer(actViewImage.this);
            } catch (Exception e) {
            }
        }

		/**
		 * Reports hasEngine() of a ready player. Returns false on any exception.
		 */
		public boolean isEngineSpeaking() {
			boolean r_ = false;

			try {
				if ((player != null) && isEngineReady()) {
					r_ = player.hasEngine();
				}
			} catch (Exception ignored) {}

			return r_;
		}

		/**
		 * Storage is initialised first, and the TTS language falls back to the app language when
		 * empty. TTS_SPEAK_START is posted, 200 ms later, only when the engine is ready.
		 */
		public void startPlayback(Context context, boolean isSpeaking) {
			try {
				if (!StorageHelper.isReady()) {
					StorageHelper.ensureInitialized(actViewImage.this.getBaseContext());
				}

				resetIndex(false);

				if (MyApp.controller.getTtsLang().isEmpty()) {
					AppController controller = MyApp.controller;
					controller.setTtsLang(controller.getLanguage());
				}
				MyApp.controller.initTts(actViewImage.this.getBaseContext());

				if ((player != null) && isEngineReady()) {
					player.pause(ContextUtils.toApplicationContext(actViewImage.this.getBaseContext()));
					try {
						player.setLanguage(ContextUtils.toApplicationContext(actViewImage.this.getBaseContext()), MyApp.controller.getTtsLang(), false);
					} catch (Exception ignored) {}

					try {
						player.setPitch(MyApp.controller.getTtsPitch());
						player.setSpeechRate(MyApp.controller.getTtsSpeed());
					} catch (Exception ignored) {}
					applyVoice();

					actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_START, 200);
				}

				actViewImage.runDeferredUpdate(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void onReady() {
		}

		public void resetState() {
			// 10 matches the default passed to computeLineLimit() in prepareText().
			lineLimit = 10;
			reachedEnd = false;
			currentText = "";
			lastIndex2 = -1;
			currentIndex = -1;
			lastIndex = -1;
			sentences.clear();
		}

		public void applyReady(boolean isReady) {
			try {
				if ((player != null) && isEngineReady()) {
					player.setReady(isReady);
				}
			} catch (Exception ignored) {}
		}

		public boolean prepareText(int index) {
			String lastName = currentText;
			String fileName = actViewImage.this.currentFileName();
			// Skips the rebuild only when both the file and the page index match the last call. An
			// empty currentText, as left by resetState(), always forces a rebuild.
			if ((!lastName.isEmpty()) &&
					fileName.equals(lastName) && (index == lastIndex2)) {
				return false;
			}
			sentences.clear();

			resetState();
			// Must come after resetState(), which blanks currentText and lastIndex2; set earlier,
			// the file and index used to skip repeat calls would be wiped.
			currentText = fileName;

			lastIndex2 = index;
			// -----------------
			String pageText = actViewImage.getPageName(actViewImage.this, index);

			TextBuffer buffer = new TextBuffer(pageText);
			// split on '\n' when the first 4096 chars contain one, otherwise on '\r'
			int separator = buffer.indexOfCharIn(0, 4096, '\n', false) < 0 ? 13 : 10;
			// The separator is picked from the raw text before normalize() rewrites the buffer, so
			// the check sees the original line endings.
			buffer.normalize();
			lineLimit = TextReader.computeLineLimit(buffer, 10, false);

			TextReader.applyLineLimit(buffer, lineLimit);
			// -----------------
			List lines = AppUtils.splitToList(buffer.asString(), separator);
			sentences.addAll(lines);

			return true;
		}

		/**
		 * Same as stop(), but also destroys the player and builds a new one. Speech is stopped
		 * before the engine is destroyed.
		 */
		public void reinitialize(Context context) {
			try {
				isStopped = false;
				if (checkAvailable()) {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821835, false);
				}

				stopSpeech();

				releasePlayer();

				ensureEngine(context);

				resetIndex(true);

				setEnabled(false);
				currentIndex = -1;
				lastSpeakTime = 0L;
				TtsManager.setState(SpeechState.ENABLED);
				actViewImage.applyPending(actViewImage.this);
				actViewImage.callRefreshTtsState(actViewImage.this);
				// Set again after the UI refresh calls, so any value they left is discarded.
				currentIndex = -1;

				resetEngineState(context);

				resetPlayer();

				if (!actViewImage.this.isAutoPlaying()) {
					actViewImage.accessRefreshPageInfo(actViewImage.this);

					actViewImage.setMenuVisible(actViewImage.this, false);
				}
				actViewImage.callRefreshTtsState(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void advancePage(Context context) {
			try {
				MyApp.controller.checkReload(context);

				if (!checkAvailable()) {
					actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
				} else if (!isEngineReady()) {
					actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
				} else {
					boolean isTTSKorean;

					try {
						TtsManager current = player;
						if (current != null) {
							isTTSKorean = current.isKorean();
						} else {
							isTTSKorean = false;
						}
					} catch (Exception ignored) {
						isTTSKorean = false;
					}

					// While speaking, resumes from the activity's stored TTS index rather than
					// this one.
					if (actViewImage.isSpeaking(actViewImage.this)) {
						actViewImage.setReadyFlag(actViewImage.this, false);
						currentIndex = actViewImage.getTtsIndex(actViewImage.this);
					}
					if (currentIndex < 0) {
						currentIndex = 0;
					}

					// getPageIndex() returns currentIndex, so this keeps the clamped value of at
					// least 0. If getPageIndex() is overridden, it decides which page is read.
					currentIndex = getPageIndex();
					String textToRead = textForPage(currentIndex, isTTSKorean);
					// Runs once after the end was reached. resetState() then sets currentIndex to
					// -1, the clamp below turns it into 0, and reading starts again at page 0.
					if (consumeRepeat()) {
						long finishTime = actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime;
						boolean canProceed = canProceedSpeech(context);
						// lastSpeakTime is cleared before the check, so a refused proceed leaves
						// it 0. The saved finishTime is restored below only while it is still in
						// the future.
						actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime = 0L;
						if (!canProceed) {
							actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
							actViewImage.onSpeechFailed(actViewImage.this);
							return;
						}
						if ((finishTime > 0L) &&
								(finishTime > System.currentTimeMillis())) {
							actViewImage.refreshMenuState(actViewImage.this);
							MyApp.controller.updateHeaderLabels(actViewImage.this, actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime);
							actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime = finishTime;
						}

						resetState();

						if (currentIndex < 0) {
							currentIndex = 0;
						}
						currentIndex = getPageIndex();

						textToRead = textForPage(currentIndex, isTTSKorean);
					}

					onSpeakProgress(context, currentIndex);
					startSpeech(textToRead);

					try {
						// Moves the index past the page just handed to the engine. After reading
						// page 3 it becomes 4, so the next call reads page 4.
						currentIndex = getNextPageIndex();

						onSpeakProgress(context, currentIndex);
					} catch (Exception ignored) {}

					actViewImage.callRefreshTtsState(actViewImage.this);
				}
			} catch (Exception ignored) {
			} finally {
				// Runs on every exit, including the early return and swallowed exceptions, so page
				// info and the auto-sleep state are always refreshed.
				actViewImage.callPostMessage(actViewImage.this, MessageCode.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
				MyApp.controller.handleAutoSleep(actViewImage.this, actViewImage.accessOverlayLayout(actViewImage.this), actViewImage.accessScreenWakeLock(actViewImage.this), true);

				MyApp.controller.refreshState();
			}
		}

		public void pause(Context context) {
			try {
				if (isEngineSpeaking()) {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821832, false);
				}

				try {
					if (!StorageHelper.isReady()) {
						StorageHelper.ensureInitialized(context);
					}
					TtsManager current = player;
					if (current != null) {
						current.pause(ContextUtils.toApplicationContext(context));
					}
				} catch (Exception ignored) {}

				applyReady(false);
				TtsManager.setState(SpeechState.PAUSE);
				actViewImage.applyPending(actViewImage.this);

				actViewImage.callRefreshTtsState(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void togglePlay(Context context) {
			try {
				MyApp.controller.checkReload(context);

				if (!checkAvailable()) {
					stopSpeech();

					TtsManager.setState(SpeechState.ENABLED);
					actViewImage.applyPending(actViewImage.this);
				} else {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821833, false);
					TtsManager.setState(SpeechState.PLAY);
					actViewImage.applyPending(actViewImage.this);

					try {
						if (actViewImage.isLastPageOf(actViewImage.this)) {
							onReady();
						}
					} catch (Exception ignored) {}

					// A lastIndex of 0 or less counts as no position, so the saved one is loaded.
					// It defaults to -1 when none is stored.
					if (lastIndex <= 0) {
						lastIndex = MyApp.controller.getTempTtsOldPos(actViewImage.this.getBaseContext(), actViewImage.this.getBookPath(), -1L);
					}
					// currentIndex takes lastIndex. A negative value means no saved position, so
					// the page is set up from the source path instead.
					if ((currentIndex = lastIndex) < 0) {
						onSpeakPage(context, actViewImage.this.getBookPath(), false);
					}

					applyReady(true);

					startSpeechEngine(actViewImage.this);

					actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, 200);
				}
			} catch (Exception ignored) {}
		}

		/**
		 * Starts at once, with no delay before TTS_SPEAK_DONE.
		 */
		public void play(Context context) {
			speakAt(context, 0);
		}

		public void stop(Context context) {
			try {
				isStopped = false;

				if (checkAvailable()) {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821835, false);
				}

				stopSpeech();

				resetIndex(true);

				setEnabled(false);
				currentIndex = -1;
				lastSpeakTime = 0L;
				TtsManager.setState(SpeechState.ENABLED);
				actViewImage.applyPending(actViewImage.this);

				actViewImage.callRefreshTtsState(actViewImage.this);
				// Set again after the UI refresh, so any value it left is discarded.
				currentIndex = -1;
				resetEngineState(context);

				if (!actViewImage.this.isAutoPlaying()) {
					actViewImage.accessRefreshPageInfo(actViewImage.this);

					actViewImage.setMenuVisible(actViewImage.this, false);
				}

				actViewImage.callRefreshTtsState(actViewImage.this);
			} catch (Exception ignored) {}
		}

		/**
		 * delay is how long to wait before TTS_SPEAK_DONE is posted. The finally block runs the
		 * auto-sleep handling even on the early return.
		 */
		public void speakAt(Context context, int delay) {
			try {
				// create the engine, or reattach the listener if it was dropped
				try {
					TtsManager current = player;
					if (current == null) {
						ensureEngine(context);
					} else if (current.getCallback() == null) {
						player.setCallback(createSpeechListener(context));
					}
				} catch (Exception ignored) {}

				MyApp.controller.checkReload(context);

				// Without a playing engine nothing is started and the state is left unchanged.
				if (!isEngineReady()) {
					return;
				}

				if (!checkAvailable()) {
					MessageDispatcher.showResourceMessage(actViewImage.this.getBaseContext(), LogFilter.NORMAL, 2131821834, false);
				}
				// State is set to PLAY before the page is prepared, so the UI refresh below
				// already shows playback.
				TtsManager.setState(SpeechState.PLAY);
				setEnabled(true);
				actViewImage.applyPending(actViewImage.this);
				actViewImage.callRefreshTtsState(actViewImage.this);
				resetIndex(false);

				onSpeakPage(context, actViewImage.this.getBookPath(), false);
				startSpeechEngine(actViewImage.this);

				actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, delay);
			} catch (Exception ignored) {
			} finally {
				MyApp.controller.handleAutoSleep(actViewImage.this, actViewImage.accessOverlayLayout(actViewImage.this), actViewImage.accessScreenWakeLock(actViewImage.this), true);
			}
		}

		/**
		 * Can only clear available, never set it. Once false it stays false here until other code
		 * sets it again.
		 */
		public boolean checkAvailable() {
			if (!MyApp.controller.isBusyOrPending(actViewImage.this)) {
				available = false;
			}

			if (!FileType.isSupported(actViewImage.this.getBookPath())) {
				available = false;
			}

			return available;
		}

		/**
		 * Destroys the engine and drops the reference; resetPlayer() only releases it and keeps
		 * it. The wake lock is released only when a player existed.
		 */
		public void releasePlayer() {
			try {
				resetEngineState(actViewImage.this.getBaseContext());

				TtsManager current = player;
				if (current != null) {
					current.destroy(ContextUtils.toApplicationContext(actViewImage.this.getBaseContext()));
					releaseWakeLock();
				}

				player = null;
				actViewImage.refreshViewer(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void clearCallback() {
			engine = null;
		}

		/**
		 * Unlike releasePlayer(), player is kept, so a later call can reuse it.
		 */
		public void resetPlayer() {
			ActivityTracker.isViewingImage();

			try {
				resetEngineState(actViewImage.this.getBaseContext());
				TtsManager current = player;
				if (current != null) {
					current.release(ContextUtils.toApplicationContext(actViewImage.this.getBaseContext()));
					releaseWakeLock();
				}
				actViewImage.refreshViewer(actViewImage.this);
			} catch (Exception ignored) {}
		}

		/**
		 * Clears the index on the activity's AutoScroller and discards the stored temporary
		 * reading position.
		 */
		public void resetEngineState(Context context) {
			try {
				actViewImage.getAutoScroller(actViewImage.this).currentIndex = -1;
				if (!StorageHelper.isReady()) {
					StorageHelper.ensureInitialized(actViewImage.this.getBaseContext());
				}
				MyApp.controller.hasTtsTemp(context);
				MyApp.controller.clearTtsOldPos(actViewImage.this.getBaseContext());
			} catch (Exception ignored) {}
		}

		public String textForPage(int position, boolean isTTSKorean) {
			return getPageText(position);
		}

		public SpeechListener createSpeechListener(Context context) {
			if (!ActivityTracker.isViewingImage()) {
				return null;
			}

			// One listener is built and reused for every player. clearCallback() drops it so the
			// next call builds a fresh one. Returns null when no image view is active, and callers
			// pass that null on to the player.
			if (engine == null) {
				engine = new SpeechListener() {
					private void refreshViewer() {
						if (actViewImage.accessCurrentView(actViewImage.this) != null) {
							try {
								actViewImage.accessCurrentView(actViewImage.this).setTtsMode(false);
								actViewImage.accessCurrentView(actViewImage.this).onAutoScrollStart();
							} catch (Exception ignored) {}
						}
					}

					@Override
					public void onSpeakDone(String utteranceId, int delay) {
						try {
							super.onSpeakDone(utteranceId, delay);

							if (ActivityTracker.isViewingImage()) {
								AutoScroller.this.ensureEngine(context);

								// Delays under 10 ms are sent as 0. For example, 5 becomes 0 and
								// 250 stays 250.
								int nextDelay = delay < 10 ? 0 : delay;

								actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, nextDelay);
							}
						} catch (Exception ignored) {
							// Even on failure the next step is still posted, after 100 ms, so the
							// reading chain keeps going.
							actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, 100);
						} finally {
							MyApp.controller.startDisplay(actViewImage.this, actViewImage.accessOverlayLayout(actViewImage.this), actViewImage.accessScreenWakeLock(actViewImage.this));
						}
					}

					@Override
					public void onSpeakError() {
						super.onSpeakError();

						// Flags and engine state are reset before the view check, so cleanup
						// happens even when no image view is active any more.
						AutoScroller.setStopped(AutoScroller.this, false);
						AutoScroller.setBusy(AutoScroller.this, false);
						actViewImage.onSpeechReset(actViewImage.this);
						AutoScroller.releaseLockOf(AutoScroller.this);
						AutoScroller.this.resetEngineState(actViewImage.this.getBaseContext());

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						if (ErrorCodeHolder.getLastError() == -90) {
							actViewImage.this.dispatchMessageWithDelay(MessageCode.MSG_ERROR_MSG, 100);
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_ERROR);
					}

					@Override
					public void onSpeakFinished(boolean isReplay) {
						try {
							super.onSpeakFinished(isReplay);

							// Cleanup happens before the view check, so it is done even after the
							// viewer has closed.
							AutoScroller.setStopped(AutoScroller.this, false);
							AutoScroller.setBusy(AutoScroller.this, false);
							AutoScroller.this.resetEngineState(actViewImage.this.getBaseContext());

							if (!ActivityTracker.isViewingImage()) {
								return;
							}

							actViewImage.clearPending(actViewImage.this);

							if (actViewImage.accessCurrentView(actViewImage.this) != null) {
								// Viewer calls are posted to the UI thread.
								ThreadUtil.runOnUi(actViewImage.this, () -> refreshViewer());
							}
						} catch (Exception ignored) {}
					}

					@Override
					public void onPause() {
						super.onPause();

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_PAUSE);
					}

					@Override
					public void onResume() {
						super.onResume();

						AutoScroller.this.ensureEngine(context);

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_RESUME);
					}

					@Override
					public void onStarted() {
						try {
							super.onStarted();

							if (ActivityTracker.isViewingImage()) {
								AutoScroller.this.ensureEngine(context);

								if (MyApp.controller.getTtsLang().isEmpty()) {
									AppController controller = MyApp.controller;
									controller.setTtsLang(controller.getLanguage());
								}
								MyApp.controller.initTts(actViewImage.this.getBaseContext());

								// A refused language ends the start with an error and no
								// TTS_SPEAK_START. An exception, by contrast, still posts START
								// from the catch.
								if (AutoScroller.this.isEngineReady() && !AutoScroller.getPlayer(AutoScroller.this)
										.setLanguage(ContextUtils.toApplicationContext(actViewImage.this.getBaseContext()), MyApp.controller.getTtsLang(), AutoScroller.isReading(AutoScroller.this))) {
									MyApp.controller.showMessage(actViewImage.this, MessageCode.MSG_ERROR);

									actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_ERROR);
									return;
								}

								actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_START);
							}
						} catch (Exception ignored) {
							actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_START);
						} finally {
							MyApp.controller.startDisplay(actViewImage.this, actViewImage.accessOverlayLayout(actViewImage.this), actViewImage.accessScreenWakeLock(actViewImage.this));
						}
					}

					@Override
					public void onStop() {
						super.onStop();

						AutoScroller.setStopped(AutoScroller.this, false);
						AutoScroller.setBusy(AutoScroller.this, false);
						actViewImage.onSpeechReset(actViewImage.this);
						AutoScroller.releaseLockOf(AutoScroller.this);
						AutoScroller.this.resetEngineState(actViewImage.this.getBaseContext());

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
					}
				};
			}
			return engine;
		}

		public int getPageIndex() {
			return currentIndex;
		}

		public int getNextPageIndex() {
			return currentIndex + 1;
		}

		/**
		 * One-shot: returns true once after the end is reached, then clears the flag.
		 */
		public boolean consumeRepeat() {
			if (reachedEnd) {
				reachedEnd = false;

				return true;
			}

			return false;
		}

		/**
		 * Needs an active image view, an existing viewer and a busy or pending controller.
		 * isSpeaking is stored even when there is no player.
		 */
		public void restart(Context context, boolean isSpeaking) {
			if (!ActivityTracker.isViewingImage()) {
				return;
			}

			if (actViewImage.accessCurrentView(actViewImage.this) == null) {
				return;
			}

			if (!MyApp.controller.isBusyOrPending(actViewImage.this)) {
				return;
			}

			try {
				this.isSpeaking = isSpeaking;

				if (player == null) {
					return;
				}

				// The old media session is released before a new one is started for the current
				// view mode.
				BluetoothMediaKeys.releaseIfIdle(actViewImage.getViewMode(actViewImage.this));
				BluetoothMediaKeys.startMediaSession(actViewImage.this, actViewImage.getViewMode(actViewImage.this), MyApp.controller.isBluetoothEnabled(), actViewImage.this.createPageListener());

				try {
					CallStateMonitor.enabled = false;
					actViewImage.rebuildHelperStatic(actViewImage.this);
				} catch (Exception ignored) {}

				actViewImage.checkAutoScrollState(actViewImage.this);

				player.setupListener(ContextUtils.toApplicationContext(context));
				applyVoice();
				startPlayback(context, isSpeaking);
			} catch (Exception ignored) {}
		}

		/**
		 * Builds the player on first use, or reattaches the listener if it was dropped. Does
		 * nothing unless the controller is busy or pending and an image view is active.
		 */
		public void ensureEngine(Context context) {
			if (!MyApp.controller.isBusyOrPending(actViewImage.this)) {
				return;
			}

			if (!ActivityTracker.isViewingImage()) {
				return;
			}

			try {
				TtsManager current = player;
				if (current == null) {
					player = new TtsManager(actViewImage.this.getApplicationContext(), true, createSpeechListener(context));
				} else if (current.getCallback() == null) {
					player.setCallback(createSpeechListener(context));
				}

				applyVoice();
			} catch (Exception ignored) {
				// Any failure leaves player null. isEngineReady() is then false and speakAt()
				// returns early.
				player = null;
			}
		}

		public void resetIndex(boolean isPlayChanged) {
			currentIndex = -1;
			reachedEnd = false;
		}

		/**
		 * True only for a non-null player whose isPlaying() is true. Most actions in this class
		 * are skipped otherwise.
		 */
		public boolean isEngineReady() {
			TtsManager current = player;
			return (current != null) && current.isPlaying();
		}

		public boolean isPlaying() {
			boolean r_ = false;

			try {
				if ((player != null) && checkAvailable() &&
						isEngineReady() && isEngineSpeaking()) {
					r_ = player.isSpeaking();
				}
			} catch (Exception ignored) {}

			return r_;
		}


        /** When the playback dialog last started reading (ms); 0 before a start. */
        public long startTime = 0L;

        /** The text read last; "" clears it. */
        public void setText(String text) {
            currentText = text == null ? "" : text;
        }

        public void stop() {
            stopSpeech();
        }

        /** The sentences still to read are dropped. */
        public void clear() {
            sentences.clear();
        }

        /** The viewer goes back to the page being read. */
        public void restorePosition() {
            if (currentIndex >= 0) accessMoveToPage(actViewImage.this, currentIndex);
        }

        public boolean isSpeaking() {
            return isSpeaking;
        }

        public boolean isRunning() {
            return isPlaying();
        }

        public boolean isActive() {
            return isPlaying();
        }

        public boolean isScrolling() {
            return isPlaying();
        }

        public boolean isSuspended() {
            return isStopped;
        }

        public boolean isPlayable() {
            return checkAvailable();
        }

        public void prepare(Context context) {
            ensureEngine(context);
        }

        public void start(Context context, boolean speaking) {
            restart(context, speaking);
        }

        public void resume(Context context) {
            play(context);
        }

        public void activate(Context context) {
            play(context);
        }

        public void startReading(Context context) {
            play(context);
        }

        public void pauseReading(Context context) {
            pause(context);
        }

        public void stopReading(Context context) {
            stop(context);
        }

        public void readNext(Context context) {
            advancePage(context);
        }

        /** Reads aloud from the page before the current one. */
        public void readPrevious(Context context) {
            setCurrentIndex(Math.max(0, getPageIndex() - 1));
            speakAt(context, 0);
        }

        /** Reads aloud from the given page. */
        public void speakFrom(Context context, int page) {
            setCurrentIndex(page);
            speakAt(context, 0);
        }

        public void clearListener() {
            clearCallback();
        }

        private SpeechListener createListener(Context context) {
            return createSpeechListener(context);
        }

        private boolean canProceedSpeech(Context context) {
            return checkAvailable();
        }

        private int getRealPageFor(actViewImage image) {
            return image.getRealPage();
        }

        private int getRealPageNumber(actViewImage image) {
            return image.getRealPageCount();
        }
        /** Reads the current page aloud, its text prepared by the given rules. */
        public void startSpeaking(Context context, TextSpeechBuilder rules) {
            startSpeech(rules.build(new TextBuffer(getPageText(currentIndex))).asString());
        }
    }


    private ScreenState screenState = ScreenState.NONE;

    /** The open file's record; an empty one before a file opens. */
    private FileRecord getFileInfo() {
        FileRecord record = FileRecord.parse(currentFileName());
        return record != null ? record : new FileRecord();
    }

    private ViewType getViewType(String path) {
        return MyApp.config.getViewType();
    }

    /** No stacked view left: the page layout shows again. */
    private void toGalleryView(boolean show) {
        if (show) AppUtils.setVisible(findPageView(), true);
    }

    /** Video views stacked over the page stop and go with the other stacked views. */
    private void clearVideoList() {
        ViewGroup page = findPageView();
        if (page == null) return;
        for (int i = page.getChildCount() - 1; i >= 0; i--) {
            View child = page.getChildAt(i);
            if (child instanceof android.widget.VideoView) {
                ((android.widget.VideoView) child).stopPlayback();
                page.removeViewAt(i);
            }
        }
    }

    /** A running auto scroll starts its interval again from now. */
    private void resetAutoTimer() {
        if (isAutoPlaying()) {
            cancelAutoScrollTimer(false);
            startAutoScrollTimer(false);
        }
    }

    static ScreenState accessScreenState(actViewImage image) {
        return image.screenState;
    }

    static AutoScroller accessScrollController(actViewImage image) {
        return image.pageState;
    }

    static void accessStartFromSelection(actViewImage image) {
        image.pageState.speakFrom(image.getBaseContext(), image.getRealPage());
    }

    static void accessStartFromBeginning(actViewImage image) {
        image.pageState.speakFrom(image.getBaseContext(), 0);
    }

    /** 1 while a sync runs, 2 while a sync message waits, else 0. */
    private int getSyncState() {
        if (SyncManager.isBusy) return 1;
        return syncPendingTime > 0L ? 2 : 0;
    }

    private String getSyncPath() {
        return MyApp.controller.getSyncPath();
    }

    /** Set while an auto scroll tick sends its message. */
    private volatile boolean tickPending = false;

    static void setSyncPending(actViewImage image, boolean pending) {
        image.tickPending = pending;
    }

    static void setBookmarkChanged(actViewImage image, boolean changed) {
        image.bookmarkDirty = changed;
    }

    static HistoryManager getHistory(actViewImage image) {
        return image.historyManager;
    }

    /** The file's name shows as the page text until the page info replaces it. */
    static void setFileTitleOf(actViewImage image, String path) {
        image.fileTitle = AppUtils.getFileName(path);
        image.updateTitleText(false);
    }

    private ResultListView getTextFinder() {
        return getSearchView();
    }

    private ResultListView getFindHelper() {
        return getSearchView();
    }

    /** The search list is set up on the activity and emptied before a new search. */
    private void prepareTextFind() {
        getSearchView().setupView(this);
        clearTextFind();
    }

    private void showFindBar(ViewGroup findBar, boolean show) {
        AppUtils.setVisible(findBar, show);
    }

    static void refreshPageSettings(actViewImage image) {
        image.applyViewSettings();
    }

    static void refreshPageLoadMsg(actViewImage image) {
        image.refreshPageInfo();
    }

    private void refreshTtsControls() {
        refreshTtsState();
    }

    static void runDeferredUpdate(actViewImage image) {
        if (image.pendingRefresh) {
            image.pendingRefresh = false;
            image.refreshPageInfo();
        }
    }

    /** Reading aloud stops while the viewer closes, loads or has no view. */
    static boolean isReadingBlocked(actViewImage image) {
        return image.isClosing || image.isFinishing() || image.getCurrentView() == null || image.isLoading;
    }

    private void checkReadingState() {
        if (isReadingBlocked(this) && pageState.isSpeaking()) pageState.stopReading(getBaseContext());
    }

    private void updatePageInfo(boolean isPrev, ViewGroup group, int curPage, int totalPage, int nextPage, int totalPage2) {
        refreshPageInfo();
    }

    private void applyWakeLockSetting(boolean keepOn) {
        if (keepOn) acquireScreenLock();
        else releaseScreenLock();
    }

    private void pauseTimers() {
        if (hideTimer != null) { hideTimer.cancel(); hideTimer = null; }
        if (pageTimer != null) { pageTimer.cancel(); pageTimer = null; }
    }

    /** The stored scale is applied again once the view is back. */
    private void autoApplyScale() {
        if (getCurrentView() != null) getCurrentView().refreshOptions();
    }

    private void executePendingAction() {
        startTtsOrSpeak(true);
    }

    private void onTopMenuClick(View view) {
        showFontSizeDialog(view);
    }

    private void onBottomMenuClick(View view) {
        showPageInfo(view);
    }

    private void onLeftMenuClick(View view) {
        scrollPage(false);
    }

    private void onRightMenuClick(View view) {
        scrollPage(true);
    }

    private void onCenterMenuClick(View view) {
        onMenuClick(view);
    }

    private void onExtraMenuClick(View view) {
        showFileDialog(view);
    }

    /** A long press on a button of the group opens the options, as the bookmark button's does. */
    private void bindGroupControls(ViewGroup group) {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageButton) {
                child.setLongClickable(true);
                child.setOnLongClickListener(this::onMenuClick);
            }
        }
    }

    /** The white theme drops the group's plain separator views; its buttons and texts stay. */
    private void hideGroupViews(ViewGroup group) {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getClass() == View.class) child.setVisibility(View.GONE);
        }
    }

    /** The viewer's bars as one panel: their colour follows the page's edge. */
    static final class BarPanel {
        private final actViewImage image;

        BarPanel(actViewImage image) {
            this.image = image;
        }

        /** The bottom bar takes the colour. */
        void setBackColor(Context context, int color) {
            View bar = image.findSecondaryLayout();
            if (bar != null) bar.setBackgroundColor(color);
        }

        /** The bars take the viewer's title colours. */
        void attach(Activity activity) {
            image.updateTitleColors(true);
        }
    }

    static BarPanel getThemePanel(actViewImage image) {
        return new BarPanel(image);
    }

    private BarPanel getToolbarHelper() {
        return new BarPanel(this);
    }

    /** What the dictionary settings act on: the viewer, whose page is drawn again after a change. */
    static final class PageMover {
        private final actViewImage image;

        PageMover(actViewImage image) {
            this.image = image;
        }

        AppCompatActivity getActivity() {
            return image;
        }

        void refresh() {
            if (image.getCurrentView() != null) image.getCurrentView().refreshView();
        }
    }

    static PageMover getPageMover(actViewImage image) {
        return new PageMover(image);
    }

    /** How the preview panel shows, hides and marks its views. */
    private ViewAlphaHelper.ViewActions getPanelOptions() {
        return new ViewAlphaHelper.ViewActions() {
            @Override
            public void onAttach(View v) {
                v.setAlpha(1f);
            }

            @Override
            public void onDetach(View v) {
                v.clearAnimation();
            }

            @Override
            public boolean isEnabledFor(View v) {
                return v != null && v.isEnabled();
            }

            @Override
            public void onShowView(View v) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideView(View v) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onUpdateView(View v) {
                v.invalidate();
            }

            @Override
            public void onSelectView(View v) {
                v.setSelected(true);
            }

            @Override
            public void onDeselectView(View v) {
                v.setSelected(false);
            }

            @Override
            public void onFocusView(View v) {
                v.requestFocus();
            }

            @Override
            public void onBlurView(View v) {
                v.clearFocus();
            }

            @Override
            public void onResetView(View v) {
                v.setAlpha(1f);
                v.setSelected(false);
            }
        };
    }

    /** The action the settings give a tap in this zone of the page. */
    private ActionCommand getTouchAction(TapZone zone, MotionEvent event) {
        if (getCurrentView() == null) return ActionCommand.NONE;
        return MyApp.settings.getTapAction(getCurrentView().getViewType(), zone);
    }

    /** The bookmark at that page of the open file is removed and the bookmark lists reload. */
    static void removeBookmarkAt(actViewImage image, int page) {
        FileRecord record = FileRecord.parse(image.currentFileName());
        if (record == null) return;
        record.setCurrentPage(page);
        if (MyApp.controller.removeBookmark(image, record.toString(), true)) {
            TabRefreshHelper.requestBookmarkReload();
            image.updateBookmarkIcon();
        }
    }

    /** The font size or colour dialog changed the look: the page is drawn again (force re-reads the options first). */
    static void applyRedraw(actViewImage image, boolean force) {
        if (image.getCurrentView() == null) return;
        if (force) image.getCurrentView().refreshOptions();
        image.getCurrentView().redrawCurrent();
    }

    /** The theme sheet closed: the viewer takes the settings and title colours again. */
    static void refreshState(actViewImage image) {
        image.applyViewSettings();
        image.updateTitleColors(true);
    }

    private AutoScroller getSpeechHelper() {
        return pageState;
    }

    /** A pending open: the file at its page, scrolled to the offset within it. */
    private void showImageAt(String path, int page, int offset) {
        pageOffset = offset;
        openImageFile(path, false, false, page);
    }

    /** The file next to basePath among the pages the webtoon list already holds; null when it is not there. */
    private FileRecord loadPreviewPage(String basePath, boolean forward) {
        if (webtoonAdapter == null) return null;
        ImagePageAdapter pages = webtoonAdapter.getAdapter();
        int index = pages.indexOfFile(basePath);
        if (index < 0) return null;
        List items = pages.getItems();
        int target = forward ? index + 1 : index - 1;
        if (target < 0 || target >= items.size()) return null;
        return FileRecord.parse(((BitmapUtils.TaggedText) items.get(target)).text);
    }

    /** The scale chosen shows as a notice once it is applied. */
    private void applyScaleText(String text, boolean apply) {
        if (apply && text != null && !text.isEmpty())
            MessageDispatcher.showTextWithFlag(getApplicationContext(), LogFilter.SYSTEM, text + "%", false);
    }

    /** Leaving a folder stops the timers of the pages shown before. */
    private void onPauseHook() {
        pauseTimers();
    }

    private void onPauseHook2() {
        pauseTimers();
    }

    /** The page layout is laid out again for the new configuration. */
    private void onCreateHook() {
        refreshLayout(this);
    }

    /** The recent list is written out before the viewer builds its own. */
    private void releaseRecentList() {
        MyApp.app.getEntryStore().flush();
    }

    private void onUiReset() {
        hideMenus();
    }

    /** The webtoon list stands beside the image view and takes its place while a webtoon is open (hidden until then). */
    private void createWebtoonView() {
        if (webtoonView != null || getCurrentView() == null) return;
        ViewGroup page = (ViewGroup) getCurrentView().getParent();
        webtoonView = new WebtoonRecyclerView(this);
        webtoonView.setVisibility(View.GONE);
        page.addView(webtoonView, page.indexOfChild(getCurrentView()) + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Its controller scrolls the way the settings say. */
    private void createWebtoonController() {
        if (webtoonView == null || webtoonAdapter != null) return;
        WebtoonViewController.ViewerEventListener listener = createWebtoonListener();
        webtoonAdapter = new WebtoonViewController(this, webtoonView, new ImagePageAdapter(listener), listener);
        webtoonAdapter.setScrollDirection(getWebtoonDirection());
        webtoonAdapter.setLoadingVisible(MyApp.settings.getViewLayout() == ViewLayout.WEBTOON_HORZ_FIT);
    }

    /** The volume keys change the media volume while the viewer is in front. */
    private void setupVolumeListener() {
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    }

    private void releaseAudio() {
        setVolumeControlStream(android.media.AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    static void clearPending(actViewImage image) {
        image.clearPending();
    }

    /** CHANGE_VIEW_DIRECT: the page order turns (left to right, right to left). */
    static void onEndTap(actViewImage image, View view) {
        PageDirection next = MyApp.settings.getViewRight() == PageDirection.RIGHT_LEFT ? PageDirection.LEFT_RIGHT : PageDirection.RIGHT_LEFT;
        MyApp.settings.setViewRight(next);
        if (image.getCurrentView() != null) {
            image.getCurrentView().setViewDirect(next);
            image.getCurrentView().redrawCurrent();
        }
    }

    /** CHANGE_SPLIT_MODE: a wide page is split in two, or shown whole again. */
    static void onOptionTap(actViewImage image, View view) {
        ViewLayout current = getSplitModeFor(image);
        image.switchSplitMode(current, current == ViewLayout.SPLIT ? ViewLayout.AUTO : ViewLayout.SPLIT);
    }

    /** CHANGE_PAGE_ORDER: the two halves of a right-to-left spread swap sides. */
    static void onSideView(actViewImage image, View view) {
        MyApp.settings.setReverseOnRightLeft(!MyApp.settings.isReverseOnRightLeft());
        if (image.getCurrentView() != null) image.getCurrentView().redrawCurrent();
    }

    /** Leaves the viewer: its panels close as closeViewer closes them, then it saves and finishes. */
    private void exitViewer() {
        closeViewer();
        saveAndExit();
    }
}
