package com.alvario.easyview;

import app.viewer.option.ViewLayout;
import app.viewer.option.ViewMode;

import settings.ScreenRotation;

import app.files.FileRecord;
import app.files.FileType;
import app.files.StorageEntry;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Message;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.TextEntryDialog;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;

import java.util.List;
import java.util.Random;
import java.util.Timer;

import app.config.StorageHelper;
import app.config.GestureConfig;
import app.viewer.NavigationHistory;
import app.viewer.BluetoothMediaKeys;
import app.viewer.MessageDispatcher;
import app.viewer.PassCodeManager;
import app.viewer.BannerAdManager;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;
import app.viewer.FileBrowser;
import app.reader.settings.ReaderState;
import app.reader.settings.MessageCode;
import app.reader.settings.LogFilter;
import app.reader.settings.ContentType;
import app.reader.settings.PageType;
import app.ftp.CacheManager;
import ftp.FtpUtils;
import app.config.AppUtils;
import app.config.ActivityTracker;
import app.config.IntentLauncher;
import download.PausableTaskQueue;
import speech.TtsManager;
import com.alvario.easyview.ezview.PageNavigator;

/**
 * Viewer activity whose message handler routes every MessageCode to viewer actions. The public
 * static fields are shared with other screens: isActivityVisible is cleared while the ZIP password
 * dialog is open, and lastTimestamp is stamped on exit.
 */
public class actViewImage extends BaseActivity {
    public static boolean isActivityVisible = true;
    public static long lastTimestamp = 0;
    public static int currentPageIndex = -1;
    private final PowerManager.WakeLock screenWakeLock;
    private final BannerAdManager pageLoader;
    private final IntentLauncher leftFilter;
    private final boolean initialFlag;
    private final int viewMode;
    private final ViewMode settings;
    private final IntentLauncher backupTask;
    private final PageNavigator bookState;
    private final AutoScroller pageState;
    private final PausableTaskQueue cacheHolder;
    private final PageType bitmapLoader;
    private final List pageList;
    private final NavigationHistory linkMenu;
    private final List bookmarkList;
    private final PausableTaskQueue cropOptionsS;
    private final PausableTaskQueue cropOptionsR;
    private final boolean isRemote;
    protected int pageIndex;
    protected int pageCount;
    protected int scrollCount;
    /**
     * Receives this during field initialization, before onCreate has run.
     */
    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0f, 0f);
    protected final PointF lastPoint = new PointF(-1f, -1f);
    protected WebtoonRecyclerView webtoonView;
    /**
     * Volatile so that a write from one thread is visible to readers on another.
     */
    protected volatile int loadState;
    private ViewGroup overlayLayout;
    private WebtoonViewController webtoonAdapter;
    private ViewGroup rootLayout;
    private boolean busy;
    private String filePath;
    private boolean isMenuShown;
    private boolean isMenuShown2;
    private ReaderState pendingAction;
    private boolean created;
    private int lastOpenedPage;
    private int lastSeekValue;
    private int pageOffset;
    private long lastKeyTime;
    private int lastSplitPage;
    private Timer autoScrollTimer;
    private boolean forceReload;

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
                    MyApp.app.changeBrightness(this, bitmapLoader, false);
                    return true;
                case WM_BRIGHT_DOWN:
                    MyApp.app.changeBrightness(this, bitmapLoader, true);
                    return true;
                case WM_BRIGHT_SYSTEM:
                    MyApp.app.useSystemBrightness(this, bitmapLoader);
                    return true;
                case WM_AUTH_FINGER_REQ:
                    PassCodeManager.requestFingerprint(this, handler, backupTask, overlayLayout);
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
                    MyApp.app.applyScreenPolicy(this, overlayLayout, screenWakeLock, bitmapLoader, true, true);
                    MyApp.app.applyLayout(this);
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
                                getCurrentView().getOnListener().onBackColorChange(nBegin, nEnd, bGradient, bHorizontal);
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
                        MyApp.app.applyScreenPolicy(this, overlayLayout, screenWakeLock, bitmapLoader, true, true);
                        TtsManager.setAvailable(MyApp.app.isBtPlayDisabled());
                        TtsManager.setPaused(MyApp.app.isResumeButtonDisabled());
                        initToolbarButtons(true);

                        postMessage(MessageCode.WM_VIEW_CHANGE);
                        postMessage(MessageCode.WM_VIEW_CHANGE_TITLE_BAR);
                        MyApp.app.applyLayout(this);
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
                                resetViewer();
                            else if (getCachedView().shouldRepeat(MyApp.app.getAutoScrollRepeat2(), false))
                                resetViewer();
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
                            resetViewer();
                        else if (getCachedView().shouldRepeat(MyApp.app.getAutoScrollRepeat2(), false))
                            resetViewer();
                        else
                            goToPage(0);
                    } else {
                        if (webtoonView != null) {
                            // lastOpenedPage serves as the vertical step in pixels for each tick.
                            webtoonView.scrollBy(0, lastOpenedPage);
                        }
                    }
                    return true;

                case CODE_UPDATE_SEEK_BAR:
                    try {
                        ProgressBar p = getControlBinder().getProgressBar();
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

                        postMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
                    } catch (Exception ignored) {
                    }

                    // Runs even when showing the result message failed.
                    resetTextSize();
                    return true;

                case WM_VIEW_CHANGE_TITLE_BAR:
                    applyBackColor(true);
                    return true;

                case WM_TITLE_BAR_UPDATE:
                    MyApp.app.applyLayout(this);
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
                    MyApp.app.clearNotice2();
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
                    setAutoScroll(true);
                    updateAutoScrollButton();
                    return true;
                case WM_AUTO_SCROLL_STOP:
                    setAutoScroll(false);
                    updateAutoScrollButton();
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
                        MyApp.app.applyLayout(this);
                        // lastSplitPage is passed as the split-page argument of the open.
                        getCurrentView().openRecord(rcd.toString(), rcd.getMinPage(), lastSplitPage);
                        clearPending();
                    } catch (Exception ignored) {
                    }
                    return true;

                case WM_FILE_OPEN_PREV:
                    MyApp.app.openPreviousFileAsync(this, getHandler());
                    // Unlike WM_FILE_OPEN_NEXT this case breaks, so the message also reaches
                    // dispatchMessageCode and handleMessage.
                    break;
                case WM_FILE_OPEN_NEXT:
                    MyApp.app.openNextFileAsync(this, getHandler());
                    return true;

                case WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT:
                    // While the main screen is active, the viewer is closed there first. The file
                    // open is posted 200 ms later, after the close has been queued.
                    if( ActivityTracker.isMainActive() ) {
                        MyApp.app.postAtMain(MessageCode.WM_VIEW_CLOSE.getCode(), 0L, new String[]{});
                        MyApp.app.postAt(MessageCode.MSG_FILE_OPEN_DOWN_OK.getCode(), 200L, new String[]{sFile});
                    }
                    else {
                        MyApp.app.applyLayout(this);
                        openWebtoon(sFile, getSourceSettings(sFile), false);
                    }
                    return true;
                case WM_FILE_OPEN_REQ_TOON_MODE_START:
                    MyApp.app.applyLayout(this);
                    openWebtoon(sFile, getSourceSettings(sFile), true);
                    return true;
                case WM_FILE_OPEN_REQ_TOON_MODE:
                    MyApp.app.applyLayout(this);
                    openWebtoon(sFile, getSourceSettings(sFile), false);
                    return true;
                case WM_FILE_TOON_PAGE:
                    int nToonPos = bookState.currentIndex;
                    // A negative index means no webtoon position. The page is set without
                    // smoothing first, then set again with smoothing 200 ms later, followed by a
                    // view reload.
                    if (nToonPos >= 0) {
                        setCurrentPage(nToonPos, false, false);
                        postDelayed(MessageCode.WM_FILE_TOON_PAGE_SMOOTH, 200);
                    }
                    break;
                case WM_FILE_TOON_PAGE_SMOOTH:
                    nToonPos = bookState.currentIndex;
                    if (nToonPos >= 0) {
                        setCurrentPage(nToonPos, true, false);
                        postMessage(MessageCode.WM_VIEW_CHANGE);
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

                    MyApp.app.applyLayout(this);

                    FileType type = FileType.fromPath(rcd2.getPathString());
                    // Only plain text and documents open in this activity. Every other type is
                    // reposted unchanged to the app-level handler under the same code.
                    if (FileType.isPlainText(type) || FileType.isDocument(type)) {
                        getCurrentView().openWithPosition(rcd2.toString(), rcd2.getMinPage(), lastSplitPage);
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

                    MyApp.app.applyLayout(this);
                    openFileWithCallback(sFile, ContentType.IMAGE);
                    return true;

                case WM_FILE_OPEN_REQ_IMAGE:
                case WM_FILE_OPEN_REQ_AUTO_THREAD:
                    FileRecord rcd3 = FileRecord.parse(sFile);
                    if (rcd3 == null)
                        return false;

                    // Same cache detour as WM_FILE_OPEN_REQ_AUTO, except that FTP paths are
                    // excluded and still open directly.
                    if (!new StorageEntry(this, rcd3.getFirstSegment()).exists() && StorageHelper.isRelativeAlias(this, sFile) && !FtpUtils.isFtpPath(getApplicationContext(), rcd3.getFirstSegment())) {
                        FileBrowser.getCache().openFileAsync(this, handler, new CacheManager.CancelSignal() {
                        }, sFile, ContentType.IMAGE, false);
                        return true;
                    }

                    MyApp.app.applyLayout(this);
                    openFileByType(rcd3.toString(), ContentType.IMAGE);
                    return true;

                case CODE_CHANGE_VIEW_DIRECT:
                    toggleReadDirection(null);
                    return true;

                case CODE_CHANGE_PAGE_ORDER:
                    toggleAutoScrollOption(null);
                    return true;

                case CODE_AUTO_CROP_ON_OFF:
                    toggleNightMode(null);
                    return true;

                case CODE_CHANGE_THEME_LIGHT:
                    ThemeUtils.setLightTheme(this, bitmapLoader);
                    return true;
                case CODE_CHANGE_THEME_DARK:
                    ThemeUtils.setDarkTheme(this, bitmapLoader);
                    return true;
                case CODE_CHANGE_THEME_ON_OFF:
                    ThemeUtils.toggleTheme(this, bitmapLoader);
                    return true;

                case TTS_SPEAK_START:
                    // The speak time is read before skipTtsForward and written back afterwards
                    // when it was positive, and only then does the update timer start. After that
                    // the case falls through to a plain return true.
                    long nPos = pageState.lastSpeakTime;

                    skipTtsForward();

                    if (nPos > 0) {
                        pageState.lastSpeakTime = nPos;
                        startUpdateTimer();
                    }
                case WM_FILE_OPEN_TTS_SPEAK_START:
                    return true;
                case TTS_SPEAK_STOP:
                    refreshTitleBar();
                    MyApp.app.hasTtsTemp(this);
                    MyApp.app.clearTtsOldPos(getBaseContext());
                    return true;
                case TTS_SPEAK_CLOSE:
                    refreshTtsState2();
                    return true;
                case TTS_SPEAK_RESUME:
                    stopTts2();
                    return true;
                case TTS_SPEAK_PAUSE:
                    skipTtsBack();
                    return true;
                case TTS_SPEAK_DONE:
                    pauseTts();
                    return true;
                case TTS_SPEAK_ERROR:
                    resumeTts();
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
                    ScreenRotation.rotateCounterClockwise(this, getRotateListener());
                    return true;
                case WM_TOUCH_ROTATE_RIGHT:
                    ScreenRotation.rotateClockwise(this, getRotateListener());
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
                case MSG_DEVICE_LOGIN_REQ:
                    FileBrowser.getCache().login(this);
                    return true;
                case WM_FILE_OPEN_PREV_NEXT_SELECT:
                    FileRecord rcd7 = FileRecord.parse(sFile);
                    if (rcd7 == null)
                        return false;
                    showDialog(ReaderState.OPEN_NEXT, rcd7.toString());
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

                            // Retries the same file through the static retryOpenFile, passing the
                            // outer activity as its argument.
                            actViewImage.retryOpenFile(actViewImage.this, zipFile);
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
}
