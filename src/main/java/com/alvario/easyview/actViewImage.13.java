package com.alvario.easyview;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ContextUtils;
import app.config.FileListCache;
import app.config.GestureConfig;
import app.config.IntentLauncher;
import app.config.Protocol;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.ftp.CacheManager;
import app.ftp.OneDriveService;
import app.image.BitmapUtils;
import app.reader.settings.ContentType;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.SkipState;
import app.viewer.option.ActionCommand;
import app.viewer.option.ExitPageMode;
import app.viewer.option.TouchAction2;
import app.viewer.option.ViewMode;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.LineSettingDialog;
import com.alvario.easyview.dialog.ToggleDialog;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import config2.ImageSettings;
import app.viewer.AppController;
import app.viewer.BannerAdManager;
import app.viewer.BluetoothMediaKeys;
import app.viewer.BookPreloader;
import app.viewer.BookmarkManager;
import app.viewer.FileBrowser;
import app.viewer.FontInit;
import app.viewer.KeyBindings;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.viewer.OneShotFlags;
import app.viewer.PagePrefetcher;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;
import app.viewer.TtsController;
import download.PausableTaskQueue;
import download.ThreadUtil;
import pen.gesture.PenRemoteController;
import speech.TtsManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.Timer;

/**
 * Image viewer activity. The static fields are shared by every instance, so a second viewer opened
 * on top of this one sees and changes the same page index, action time and instance count.
 */
public class actViewImage extends BaseActivity {

    public static int currentPageIndex = -1;
    public static long lastActionTime2 = 0;
    /**
     * Incremented in onCreate and decremented in onDestroy, where it is clamped so it never goes
     * below zero.
     */
    public static int activeCount = 0;

    // ===== 필드 =====
    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0, 0);
    protected final PointF lastPoint = new PointF(-1, -1);
    private final boolean flagE;
    private final ViewMode settings;
    private final boolean flagJ;
    private final IntentLauncher leftFilter;
    private final IntentLauncher backupTask;
    private final OneShotFlags bookmarkStore;
    private final PausableTaskQueue cropOptionsS;
    private final NavigationHistory linkMenu;

    // ===== final 객체 =====
    private final PageType bitmapLoader;
    private final BannerAdManager pageLoader;
    private final PowerManager.WakeLock screenWakeLock;
    private final AutoScroller pageState;
    private final BookmarkManager fileFilter;

    // ===== 핵심 View / Controller =====
    private final boolean canTwoPage;
    private PowerManager.WakeLock wakeLock;
    private ViewGroup overlayLayout;
    private ViewGroup bottomBar;
    private TEzViewImage imageView;
    private WebtoonViewController webtoonAdapter;
    private ImageView coverImage;
    private PenRemoteController adHolder;
    private KeyBindings bookManager;
    private Timer autoScrollTimer;
    // ===== 상태 =====
    private boolean busy;
    private boolean created;
    private boolean isMenuShown;
    private boolean isMenuShown2;
    private boolean forceReload;
    private SkipState skipState;
    private TouchAction2 backAction;
    private long lastKeyTime;
    private boolean hoverActive;
    private int lastSplitPage;

    protected int pageIndex;
    protected volatile int loadState;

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
            MyApp.app.initApp2(this);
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
        ImageSettings.apply(this);
        BitmapUtils.clearCache();

        MyApp.app.getOrCreateViewer(this);
        setupViews();
        releaseRecentList();
        ensureHandler();
        onUiReset();
        setupWebtoonView();
        setupWebtoonView2();
        initButtonListener();

        updateMenuButtons();
        onViewOptionCloseClick(null);
        setupLinkMenu();
        bookManager.loadBindings();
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
            sendMessageDelayed(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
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
                    sendStatusMessage(actViewImage.this, MessageCode.WM_VIEW_CLOSE_ERROR, new String[0]);
                }

                @Override
                public void onOpened(final String fileName, boolean flag) {
                    try {
                        FileRecord fileRecord = FileRecord.parse(fileName);
                        if (fileRecord != null) {



                            // The static file type is set even when no viewer exists yet, so a
                            // viewer created later can read it.
                            BaseEzView.fileType = FileType.fromString(fileRecord.toString());
                            if (getEzViewer(actViewImage.this) != null) getEzViewer(actViewImage.this).setFileType(BaseEzView.fileType);

                            MyApp.app.stopNotice(actViewImage.this.getBaseContext());
                            MyApp.app.clearViewerCache();
                            MyApp.app.sendMessageAlt(MessageCode.WM_VIEW_CLOSE_ERROR.getCode());
                            if (MyApp.app.isTouchAreaShow()) {

                                new LineSettingDialog(actViewImage.this, () -> {
                                }).dismiss2();


                            }
                            forwardMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{fileName});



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
                FileBrowser.openPath(this, getHandler(), openListener);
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
                MyApp.app.ensureHandler(bitmapLoader);
                // isFinishing is false when the activity is destroyed only to be recreated, so the
                // main thread flag is reset only on a real exit.
                if (isFinishing()) ThreadUtil.resetMainThreadFlag();
                releaseWakeLock();
                releaseAudio();
                registerTimeReceiver();
                TtsController.releaseHandler();
                TtsController.pause(TtsController.resolveActivity(this));
                pageState.stopSpeech();
                TtsManager.shutdown();
                MyApp.app.hasTtsTemp(getBaseContext());
                MyApp.app.clearTtsOldPos(getBaseContext());
                BluetoothMediaKeys.releaseIfIdle(settings);
                rebuildHelper();
                cancelUpdateTimer();
                pageState.clearListener();
                FileListCache.clear();
                FileBrowser.getCache().close();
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
            MyApp.app.showDeleteConfirm(this, getHandler(), getCurrentView().getFileName());
        } catch (Exception ex) {
        }
    }

    public void onFileMenu_ReadDone(final View view) {
        if (busy) return;
        if (getCurrentView() == null) return;
        try {
            MyApp.app.addToHistory(this, getHandler(), getCurrentView().getFileName());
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
        linkMenu.goBack(this);
    }

    public void onGoLinkPrev(final View view) {
        setupLinkMenu();
        linkMenu.goForward(this);
    }

    public void onHideLinkMenu(final View view) {
        setupLinkMenu();
        linkMenu.dismissHistory(this);
    }

    public void onHistory_ListClick(final View view) {
        try {
            new HistoryDialog(this, new BaseListDialog.SelectionListener() {
                @Override
                public boolean onItemSelected(String fileName) {
                    try {
                        if (fileName.isEmpty()) return false;
                        FileBrowser.getCache().openHistoryItem(actViewImage.this, viewerState, new CacheManager.CancelSignal() {}, fileName, ContentType.AUTO, true);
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
            isMenuShown2 = true;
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
            isMenuShown2 = false;
            return true;
        }
        // A key up with no matching key down here goes straight to the default handling.
        if (!isMenuShown2) return super.onKeyUp(keyCode, keyEvent);
        isMenuShown2 = false;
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
                        case PAGE_PREV: sendMessage(MessageCode.WM_VIEW_PAGE_PREV); break;
                        case PAGE_NEXT: sendMessage(MessageCode.WM_VIEW_PAGE_NEXT); break;
                        case VIEW_OPTION: sendMessage(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO); break;
                        case AUTO_SCROLL: sendMessage(MessageCode.WM_TOUCH_AUTO_SCROLL); break;
                        case VIEW_CLOSE: sendMessage(MessageCode.WM_VIEW_CLOSE); break;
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
                ExitPageMode mode = MyApp.app.getBackKey();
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
        stopAutoPlay();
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
            if (getFindHelper().getMatchCount() == 0) sendMessageDelayed(MessageCode.WM_SHOW_KEYBOARD, 10);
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
            FileBrowser.openPath(this, getHandler(), new FileBrowser.OpenCallback() {
                @Override
                public void onFailed() {
                }

                @Override
                public void onOpened(final String fileName, boolean flag) {
                    try {
                        FileRecord fileRecord = FileRecord.parse(fileName);
                        if (fileRecord != null) {
                            getEzViewer(actViewImage.this).setFileType(FileType.fromString(fileRecord.toString()));

                            getEzViewer(actViewImage.this).refresh();
                            forwardMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{fileName});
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
            dialog.dismiss2();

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
                setPageSafely(getCurrentPage());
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
            if (!bookmarkStore.isReady()) return;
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
                resetViewer();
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
                if (CacheManager.protocol == Protocol.GDRIVE) {
                    FileBrowser.initCache(this);
                    FileBrowser.getCache().initEntries(this);
                    FileBrowser.getCache().getRemoteCache().isConnected(this);
                    ConnectionProfile connInfo = new ConnectionProfile();
                    connInfo.setProtocol(Protocol.GDRIVE);
                    FileBrowser.getCache().openProfile(this, connInfo);
                    try {
                        FileBrowser.getCache().initEntries(this);
                        FileBrowser.getCache().getRemoteCache().isConnected(this);
                    } catch (Exception ex) {
                    }
                    FileBrowser.getCache().openProfile(this, connInfo);
                } else if (CacheManager.protocol == Protocol.ONEDRIVE) {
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
            MyApp.app.applyBrightness(this, bitmapLoader);
            MyApp.app.initDefaults(getApplicationContext());
            MyApp.app.applyScreenPolicy(this, overlayLayout, screenWakeLock, bitmapLoader, true, true);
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
            if (!bookmarkStore.consumeFlagA()) return;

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
            bookManager.loadBindings();
        } catch (Exception ex) {
        } finally {
            // isMenuShown is one-shot. When set, it is cleared and a theme change is always sent;
            // otherwise one is sent only if the theme actually changed. Both use a 200 ms delay.
            if (!isMenuShown) {
                if (ThemeUtils.isThemeChanged(actViewImage.this, MyApp.app.dataHolder)) sendMessageDelayed(MessageCode.WM_OPTION_CHANGE_THEME_ALL, 200);
            }
            else {
                isMenuShown = false;
                sendMessageDelayed(MessageCode.WM_OPTION_CHANGE_THEME, 200);
            }
        }
    }
}
