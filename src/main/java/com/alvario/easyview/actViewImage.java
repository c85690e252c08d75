package com.alvario.easyview;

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
import reader.OpenMode;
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
import viewer.LinkHandler;
import viewer.MediaKeys;
import app.viewer.MessageDispatcher;
import app.viewer.PagePrefetcher;
import viewer.ToonPageCache;
import viewer.ViewState;

import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.QrScanDialog;
import com.alvario.easyview.dialog.QuickMenu;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ToonPageLoader;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class actViewImage extends BaseActivity {
    public static int lastStaticIndex;
    public static long lastFolderTime;
    public static boolean firstOpen = true;
    public static int pendingFolderIndex = -1;
    private ViewGroup bottomBar;
    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    private final boolean traceEnabled = false;
    private final int viewMode = 200;
    private final ViewMode settings = ViewMode.IMAGE;
    private final PageType bitmapLoader = PageType.IMAGE;
    private final boolean allowPageTurn = true;
    private final boolean optionEnabled = true;
    private final List pageList = new ArrayList<>();
    private final BannerAdManager pageLoader = new BannerAdManager(this);
    private final ResultListView resultList = new ResultListView(this);
    private final ResultListView resultList2 = new ResultListView(this);
    private final ToonPageLoader toonLoader = new ToonPageLoader();
    private final PagePrefetcher pagePrefetcher = new PagePrefetcher();
    private final List toonPages = new ArrayList<>();
    private final PausableTaskQueue cacheHolder = new PausableTaskQueue();
    private final PausableTaskQueue fileOpenQueue = new PausableTaskQueue();
    private final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
    private final LinkHandler linkHandler = new LinkHandler();
    private final ViewState viewState = new ViewState();
    protected WebtoonRecyclerView webtoonView = null;
    /**
     * setupAutoScroll overwrites this with the auto-scroll time.
     */
    protected int pageIndex = 60000;
    protected int pageCount = 0;
    protected int scrollCount = 0;
    /**
     * setupAutoScroll resets this to 40 and uses it as the divisor for line-based scrolling.
     */
    protected int currentPage = 40;
    /**
     * Volatile, so a write from one thread is visible to others without locking.
     */
    protected volatile boolean isLoading = false;
    protected volatile int loadState = 0;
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
    private final PageNavigator pageNavigator = new PageNavigator(this);
    private int currentPage3 = 0;
    private String filePath = "";
    private boolean isLoading2 = false;
    private boolean isDirty = true;
    private ReaderState pendingAction = ReaderState.VIEW_EXIT;
    private String currentPath = "";
    private int bgColorTop = 0;
    private int bgColorBottom = 0;
    private int lastIndex = -1;
    private boolean isMenuShown2 = false;
    private boolean created = true;
    private ReaderCallback touchListener = null;
    private Timer autoScrollTimer = null;
    private final BroadcastReceiver screenReceiver = createTimeReceiver();
    private PenRemoteController adHolder = null;
    private PenGestureListener bookmarkMenu = null;
    private SettingsPage2.SettingsListener optionListener = null;
    private ScreenOptionsPanel.Listener keyMapper = null;
    private ToggleSettingsPanel.SettingsCallbackBase bookmarkPanel = null;
    private ViewerSettingsPanel.SettingsListener menuListener = null;
    private SettingsPanel2.Listener menuTask = null;
    private DisplaySettingsPage.Listener pageCallback = null;
    private FileListView imageWindow = null;
    private FileListView.Callback fileInfo = null;
    private ViewGroup leftPane = null;
    private ViewGroup rightPane = null;
    private boolean hoverActive = false;
    private TouchAction2 backAction = TouchAction2.NONE;
    private int pageSplit = 1;
    private TEzViewImage cachedView = null;
    private MediaKeys.Callback keyListener = null;
    private int lastOpenedPage = 1;
    private PdfViewDialog dialog = null;
    private String fileName = "";
    private ImageView coverImage = null;
    private boolean coverShown = false;
    private final AutoScroller pageState = new AutoScroller(bitmapLoader, createDefaultSetting(this));
    private CallStateMonitor helper = null;
    private final boolean autoScrollActive = false;
    private boolean reloadPending = false;
    private boolean refreshPending = false;
    private PreviewPanel menuState = null;
    private KeyBindings bookManager = new KeyBindings(bitmapLoader);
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

    static void accessRefreshLayout(actViewImage image) {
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
        prepareLink();
        linkHandler.open(this, url);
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
            resetViewer();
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
                            current.getPageInfo().title = "";
                        } catch (final Exception e) {
                        }
                        sendMessageNow(MessageCode.WM_MSG_PROGRESS_DELAY);
                        // Queued open tasks are cancelled before posting. Both the original and
                        // the resolved path are passed, because the AUTO check resolves its folder
                        // from the original.
                        fileOpenQueue.cancelAll();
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
        AppUtils.sendMessage(getMessageHandler(), code.value(), delay, args);
    }

    private void showShareMenu(final View view) {
        try {
            AppUtils.showPopupMenu(view, 2130903093, new AppUtils.MenuCallback() {
                @Override
                public boolean onItemSelected(int index) {
                    MenuAction action = MenuAction.fromInt(index);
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
                            QrScanDialog.show(actViewImage.this, actViewImage.getScanPath(actViewImage.this));
                            break;
                        case SYNC_NOW:
                            // Only SYNC_NOW passes its own result back; every other item reports
                            // the selection as handled.
                            return actViewImage.syncNow(actViewImage.this);
                        case FOLDER_PREV:
                            actViewImage.this.openAdjacentFolder(false);
                            break;
                        case FOLDER_NEXT:
                            actViewImage.this.openAdjacentFolder(true);
                            break;
                        case BOOK_INFO:
                            actViewImage.showBookInfo(actViewImage.this, view);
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
            int time = pageIndex = MyApp.appController.getAutoScrollTime();
            currentPage = 40;
            if (unit == ScrollUnit.PIXEL) {
                int tries = 0;
                currentPage2 = 0;
                lastOpenedPage = 1;
                // Start from time divided by screen height, then raise the multiplier held in
                // lastOpenedPage. With time 3000 and height 2000 the first value is 1, and
                // multiplier 14 gives 3000 * 14 / 2000 = 21, so the loop stops there.
                loadState = pageIndex / size.y;
                // Raise the multiplier until the step reaches 20, giving up after 50 rounds
                while (loadState < 20) {
                    int step = ++lastOpenedPage;
                    loadState = pageIndex * step / size.y;
                    // The cap ends the loop for a tiny scroll time. With time 50 and height 2000
                    // the multiplier stops at 52 and the value is still 1.
                    if (++tries > 50) {
                        break;
                    }
                }
                // The pixel step is never below 10, so the time-50 example above ends at 10.
                if (loadState < 10) {
                    loadState = 10;
                }
                return;
            }
            // Both line modes set currentPage2 to 1000 and loadState to time / 40, so a time of
            // 3000 gives 75. Any other unit leaves loadState and currentPage2 unchanged.
            if (unit == ScrollUnit.LINE) {
                currentPage2 = 1000;
                loadState = pageIndex / currentPage;
            } else if (unit == ScrollUnit.PAGE) {
                // In page mode both values are the raw scroll time.
                currentPage2 = time;
                loadState = pageIndex;
            } else if (unit == ScrollUnit.BLIND_LINE) {
                currentPage2 = 1000;
                loadState = pageIndex / currentPage;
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
                String folder = ToonPageLoader.resolveFolder(this, path);
                if (ToonDetector.isToonFolder(getApplicationContext(), folder)) {
                    target = ViewLayout.WEBTOON;
                }
            } catch (final Exception e) {
            }
        }
        // selectedIndex and the shared page cache are reset before loading, so no page from the
        // previous book survives.
        if (target.isWebtoon()) {
            toonLoader.selectedIndex = -1;
            ToonPageCache.clear();
            try {
                try {
                    List list = new ArrayList<>();
                    toonLoader.loadPages(this, list, record, realPath, -1, 0);
                    if (list.isEmpty()) {
                        // No pages found directly: read them through the archive reader
                        try {
                            // Only a non-null reader with a non-null entry list refills the list.
                            // Any failure here leaves it empty.
                            ArchiveReader reader = ArchiveManager.getInstance().openReader(getBaseContext(), realPath);
                            if (reader != null) {
                                String entryPath = StorageHelper.normalizePath(getBaseContext(), AppUtils.extractName(record.getPath()));
                                List entries = reader.listEntries(getBaseContext(), entryPath);
                                if (entries != null) {
                                    list.clear();
                                    toonLoader.setEntries(entries);
                                    toonLoader.loadPagesFrom(false, this, list, record, realPath, -1, 0);
                                }
                            }
                        } catch (final Exception e) {
                        }
                    }
                    // The title is copied even when no page was found. A missing adapter is
                    // ignored.
                    try {
                        webtoonAdapter.getPageInfo().title = toonLoader.getTitle();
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

    private void sendMessageNow(MessageCode code, String... args) {
        AppUtils.sendMessage(getMessageHandler(), code.value(), 0L, args);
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
                        actViewImage.getPageState(actViewImage.this).lastSpeakTime = 0L;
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
                            if (!actViewImage.getPageState(actViewImage.this).isSpeaking()) {
                                if (MyApp.appController.isTtsPanelMode()) {
                                    actViewImage.openTtsControls(actViewImage.this, view);
                                    return;
                                }
                                actViewImage.prepareTtsStart(actViewImage.this);
                                // Auto play is stopped before speaking starts.
                                if (actViewImage.this.isAutoPlaying()) {
                                    actViewImage.getEzViewer(actViewImage.this).stopAutoPlay();
                                }
                                actViewImage.hideControls(actViewImage.this);
                                actViewImage.getPageState(actViewImage.this).startSpeaking(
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
}
