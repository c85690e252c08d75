package com.alvario.easyview;

import app.config.AppUtils;
import app.config.GestureConfig;
import app.config.IntentLauncher;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.reader.settings.ConfigChangeType;
import app.reader.settings.FileOpenMode;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.screen.ScreenLock;
import app.settings.FileListView;
import app.settings.ScreenOptionsPanel;
import app.settings.SettingsPage;
import app.settings.SettingsPanel2;
import app.settings.ToggleSettingsPanel;
import app.settings.ViewerMenuPanel;
import app.text.TextBuffer;
import app.viewer.BannerAdManager;
import app.viewer.BookmarkManager;
import app.viewer.BusyCounter;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.OneShotFlags;
import app.viewer.SystemBarUtils;
import app.viewer.TtsController;
import app.viewer.option.HanjaMode;
import app.viewer.option.TestDeviceLookup;
import app.viewer.option.ViewMode;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.BottomSheetDialog;
import com.alvario.easyview.dialog.DictionaryDialog;
import com.alvario.easyview.dialog.DisplaySettingsDialog2;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.alvario.easyview.service.ttsService;
import download.PausableTaskQueue;
import speech.SpeechListener;
import speech.TtsManager;
import tts.text.TextSpeechBuilder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class actViewImage extends BaseActivity {

    public static boolean autoAdvance = true;

    private ViewGroup rootLayout;

    protected final GestureConfig viewHelper = new GestureConfig(this);

    protected final PointF downPoint = new PointF(0.0f, 0.0f);
    protected final PointF lastPoint = new PointF(-1.0f, -1.0f);

    private final boolean keepScreenOn;
    private final int viewMode;
    private final ViewMode settings;
    private final PageType bitmapLoader;
    private final boolean allowPageTurn;
    private final boolean autoResume;
    private final List pageList;
    private final BannerAdManager pageLoader;
    private final IntentLauncher leftFilter;
    private final IntentLauncher backupTask;
    private final PageNavigator bookState;
    private final OneShotFlags bookmarkStore;
    private final List bookmarkList;
    private final PausableTaskQueue cropOptionsOdd;
    private final PausableTaskQueue cropOptionsEven;
    private final PausableTaskQueue cacheHolder;
    private final BookmarkManager fileFilter;
    protected WebtoonRecyclerView webtoonView;
    protected int pageIndex, pageCount, currentPage;

    protected volatile boolean isLoading;
    protected volatile int loadState;
    protected volatile int currentPage2;
    ViewerMenuPanel buttonMenu;
    private final PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock wakeLock;
    private ViewGroup overlayLayout;
    private ViewGroup quickMenuPanel;
    private boolean busy;
    private int bgColorTop;
    private TEzViewImage imageView;
    private WebtoonViewController webtoonAdapter;
    private long lastSavedTime;
    private int zoomLevel;
    private String currentPath;
    private int lastSplitPage;
    private boolean created;
    private final BroadcastReceiver screenReceiver;
    private ScreenOptionsPanel.Listener keyMapper;
    private ToggleSettingsPanel.SettingsCallbackBase effectCallback;
    private SettingsPanel2.Listener pageListener;
    private FileListView.Callback fileSaveListener;
    private ViewGroup menuContainer;
    private boolean isQuickMenuShown;
    private int pendingPage;
    private final AutoScroller pageState;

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
                        MyApp.controller.setScreenOrientation(which);
                        MyApp.controller.refreshScreen(getApplicationContext());
                        MyApp.controller.applyOrientation(actViewImage.this, getEzViewer(actViewImage.this).getViewType());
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
                sendMessage(MessageCode.WM_AUTH_FINGER_REQ);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onStop() {
        try {
            // This pairs with beginBusy in onStart, so every stop undoes exactly one start.
            BusyCounter.endBusy();
            MyApp.controller.setBusy(false);

            releaseWakeLock();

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
                    webtoonAdapter.loader.cancelPending();
                    webtoonAdapter.loader.clearCache();
                    webtoonAdapter.loader.stopLoading();
                }
            } catch (Exception e) {}

            // autoAdvance is static, so its value is shared by every instance of this activity.
            // When it is set, each stop resets dialogs and playback and closes the viewer.
            if(autoAdvance) {
                BaseDialog2.initialize();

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
                public androidx.appcompat.app.d_2 getActivity() {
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
            MyApp.controller.touchLastActivity();

            // 5초 간격으로만 화면 유지 설정을 다시 적용
            if (MyApp.controller.lastInteraction == 0 || System.currentTimeMillis() - MyApp.controller.lastInteraction > 5000) {
                MyApp.controller.startDisplay(this, overlayLayout, screenWakeLock);
                MyApp.controller.lastInteraction = System.currentTimeMillis();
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
            }, getOptionListener(), getRotateListener(), getEffectListener(), getMenuListener(), getPageListener(), getToolbarListener());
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
            if (!bookmarkStore.consumeFlagC()) {
                return;
            }

            // Screen policy and layout are applied on both focus gain and focus loss. Bookmark
            // state is refreshed only on gain.
            MyApp.controller.applyScreenPolicy(this, overlayLayout, screenWakeLock, bitmapLoader, true, true);
            MyApp.controller.applyLayout(this);

            try {
                if(getCurrentView() != null) {
                    getCurrentView().getTextInfo();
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
                        sendMessage(MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, target);
                    } else {
                        sendMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO, target);
                    }
                } else {
                    // The webtoon loader is stopped before the asynchronous search so no more
                    // pages of the current file load while it runs.
                    try {
                        webtoonAdapter.loader.stopLoading();
                        webtoonAdapter.loader.cancelPending();
                    } catch (Exception e) {}
                    MyApp.controller.findNeighborFile(this, forward, basePath, MyApp.controller.getFileSortMode(), false, new FileBrowser.Callback() {
                        @Override
                        public void onFileFound(String path) {
                            try {
                                // An empty path means there is no neighbour. The message shown
                                // depends on the direction.
                                if (!path.isEmpty()) {
                                    if (selectMode) {
                                        sendStatusMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, new String[]{path});
                                    } else {
                                        sendStatusMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_AUTO, new String[]{path});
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
                getCurrentView().moveToFile(forward);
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
                sendMessage(MessageCode.WM_TITLE_BAR_UPDATE_DATE);
            } catch (Exception e) {}
        }
    }

    public void openToonModeFile(boolean forward) {
        try {
            // A null adapter throws here and is caught, so the toon-mode search below still runs.
            webtoonAdapter.loader.stopLoading();
            webtoonAdapter.loader.cancelPending();
        } catch (Exception e) {}
        try {
            String fileName = currentFileName();
            MyApp.controller.findToonModeFile(this, forward, fileName, MyApp.controller.getFileSortMode(), new FileBrowser.Callback() {
                @Override
                public void onFileFound(String path) {
                    try {
                        // An empty path is ignored without any message.
                        if (!path.isEmpty()) {
                            sendStatusMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_START, new String[]{path});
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
            resetViewer();
        }
    }

    public void btnTextFindType_AllClick(View view) {}

    public void onTitleListClick(View view) {}

    public class AutoScroller {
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

        /**
         * The index starts at -1 and availability at false, so nothing counts as read until a page
         * is prepared.
         */
        public AutoScroller(PageType fragment, TestDeviceLookup thumbListener) {
            owner = fragment;
            deviceLookup = thumbListener;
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
                jumpToPageOf(actViewImage.this, getRealPageFor(actViewImage.this) + 1);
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
                        if (player != null) locale = player.getLocale2();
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
            if(!FileType.isSupported(getSourcePath(actViewImage.this))) flag = false;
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
                MyApp.controller.saveTtsOldPosition(getBaseContext(), getSourcePath(actViewImage.this), lastIndex);
                ensureEngine(getBaseContext());

                if (!StorageHelper.isReady()) StorageHelper.ensureInitialized(getBaseContext());
                MyApp.controller.handleAutoSleep(actViewImage.this, getOverlayLayout(actViewImage.this), getScreenLock(actViewImage.this), true);
                MyApp.controller.touchLastActivity();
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
                    player.pause(TtsController.getStopOption(getBaseContext()));

                    releaseWakeLock();
                }
                refreshPage(actViewImage.this);
            } catch (Exception e) {
            }
        }
    }
}
