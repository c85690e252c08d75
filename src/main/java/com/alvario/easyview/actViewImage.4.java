package com.alvario.easyview;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.dialog.FontSizeDialog;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.ThemeDialog4;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.ResultListView;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;

import app.viewer.BluetoothMediaKeys;
import app.viewer.CallStateMonitor;
import app.viewer.ConnectCounter;
import app.viewer.FeatureGate;
import app.viewer.KeyBindings;
import app.viewer.NavigationHistory;
import app.viewer.PagePrefetcher;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import download.PausableTaskQueue;
import app.image.BitmapUtils;
import pen.gesture.PenGestureAction;
import reader.BackKeyMode;
import app.reader.settings.ButtonId;
import reader.ConfirmType;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.ShortcutAction;
import reader.SourceInfo;
import app.settings.DisplaySettingsPage;
import app.settings.FileListView;
import app.settings.ViewAlphaHelper;
import speech.SpeechState;
import speech.TtsManager;
import app.config.AppUtils;
import app.config.ClickDirection;
import app.config.GestureConfig;
import app.config.InputSource;
import app.config.IntentLauncher;
import app.viewer.option.ActionCommand;
import app.viewer.option.PageDirection;
import app.viewer.option.TouchGesture;
import app.viewer.option.ViewLayout;
import viewer.ViewOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 이미지 보기 화면 액티비티입니다.
 */
public class actViewImage extends BaseActivity {

    public static int sharedIndex;

    /** 동기화 메시지가 보류된 시각 */
    public static long syncPendingTime;

    /** 다음에 목록을 열 때 사용할 페이지 번호 (-1 이면 없음) */
    public static int pendingPageIndex = -1;

    private ViewGroup rootLayout;

    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0.0f, 0.0f);
    protected final PointF lastPoint = new PointF(-1.0f, -1.0f);
    private final boolean launchFlag;
    private final int launchMode;
    private final ViewLayout layoutSettings;
    private final PageType pageType;
    private final boolean allowPageTurn;
    private final boolean optionFlag;
    private final List pageList;
    private final IntentLauncher leftFilter;
    private final PageNavigator bookState;
    private final PausableTaskQueue cacheHolder;
    private final NavigationHistory linkMenu;

    /** 긴 이미지(웹툰)를 스크롤로 보여주기 위한 RecyclerView 객체 */
    protected WebtoonRecyclerView webtoonView;

    protected volatile int currentPage2;

    /** 웹툰 목록 보기 상태 여부 */
    private boolean busy;

    private WebtoonViewController webtoonAdapter;

    /** 뒤로 가기 두 번 누름 판정을 위한 마지막 입력 시각 */
    private long lastActionTime;

    private final boolean isRightToLeft;
    private final int maxPageWidth;
    private final ResultListView resultView;
    private int currentPage3;
    private String filePath;
    private boolean isPaused;
    private boolean isFirstOpen;
    private String fileTitle;
    private int currentFolderIndex;
    private int lastOpenedIndex;
    private final BroadcastReceiver screenReceiver;
    private DisplaySettingsPage.Listener settingsHolder;
    private FileListView fileSaver;
    private PdfViewDialog dialog;
    private String fileName;
    private ImageView coverImage;
    private final AutoScroller pageState;
    private CallStateMonitor helper;
    private KeyBindings memoryCache;
    private int pageOffset;
    private int lastSeekValue;
    private boolean isDeferred;
    private boolean isBookmarkMode;

    /** 슬립 타이머 확인용 타이머 */
    private Timer pageTimer;

    private boolean hasStarted;
    private int savedPage;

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
            if (getControlBinder() != null) {
                getControlBinder().setButtonImage(ButtonId.BUTTON_AUTO_SCROLL, iconRes);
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
                getTouchHandler().setBackColor(this, backColor);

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
            ConnectCounter.register(getApplicationContext(), screenReceiver);
            MyApp.config.registerActivity(this);
            MyApp.config.setActivityListener(this, null);
            BluetoothMediaKeys.startMediaSession(this, layoutSettings, MyApp.config.getMediaButtonOption(), getPageListener2());
        } catch (Exception e) {
        }
    }

    private void releaseResources() {
        try {
            bookState.release();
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
            public AppCompatActivity createDialog() {
                return actViewImage.this;
            }

            @Override
            public void showMessage(String str) {
                actViewImage.getController(actViewImage.this).showToast(actViewImage.this.getBaseContext(), str);
            }

            @Override
            public boolean onScrollEnd(WebtoonViewController webtoonViewController, boolean z) {
                actViewImage.this.openAdjacentFileIfEnabled(z);
                return true;
            }

            @Override
            public boolean onLongPressEvent(WebtoonViewController webtoonViewController, MotionEvent motionEvent) {
                try {
                    if (actViewImage.getTouchController(actViewImage.this) != null) {
                        ActionCommand command = actViewImage.dispatchTouch(actViewImage.this, TouchGesture.LONG_PRESS, motionEvent);
                        return actViewImage.getTouchController(actViewImage.this).onCommandLongPress(motionEvent, command);
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public boolean shouldIntercept(WebtoonViewController webtoonViewController) {
                actViewImage.sendStatusMessage(actViewImage.this, MessageCode.WM_VIEW_CHANGE, new String[0]);
                return true;
            }

            @Override
            public boolean onPageSelected(WebtoonViewController webtoonViewController, int i) {
                actViewImage.setCurrentPage(actViewImage.this, i);
                return true;
            }

            @Override
            public boolean onTap(MotionEvent motionEvent, InputSource source, ClickDirection direction, TouchGesture gesture, boolean z) {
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
                    actViewImage.forwardMessage(actViewImage.this, MessageCode.WM_LIST_TYPE_WEBTOON, 100, new String[0]);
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
            } else if (!pageState.isTtsRunning()) {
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
                startAutoPlay();
            } else if (keyAction == MediaKeyAction.PAUSE) {
                stopAutoPlay();
            } else {
                btnQuickMenu_AutoScrollClick(null);
            }
            return true;
        }
        if (action == ShortcutAction.PAGE_PREV) {
            // Outside webtoon list mode, a running page animation is finished before scrolling
            // starts.
            if (!busy && getCurrentView() != null) {
                getCurrentView().finishAnimation();
            }
            scrollPage(false);
            return true;
        }
        if (action == ShortcutAction.PAGE_NEXT) {
            if (!busy && getCurrentView() != null) {
                getCurrentView().finishAnimation();
            }
            scrollPage(true);
            return true;
        }
        if (action == ShortcutAction.FILE_PREV) {
            openAdjacentFile(false);
            return true;
        }
        if (action == ShortcutAction.FILE_NEXT) {
            openAdjacentFile(true);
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
            if (MyApp.config.isTouchOptionLocked()) {
                return;
            }
        } catch (Exception e) {
        }
        postStatusMessage(MessageCode.WM_TOUCH_VIEW_OPTION);
    }

    private void updateTtsState(SpeechState state) {
        try {
            boolean isSpeaking = state.isSpeaking();
            boolean isPaused = state.isPaused();

            // When the page state says TTS is not running, the speaking and paused flags from
            // TtsManager are ignored and treated as false.
            if (!pageState.isTtsRunning()) {
                isSpeaking = false;
                isPaused = false;
            }

            int iconRes = isSpeaking ? 2131231500 : 2131231501;

            if (getControlBinder() != null) {
                getControlBinder().setButtonImage(ButtonId.BUTTON_TTS, iconRes);
            }

            if (dialog != null && dialog.getIconOne() != null) {
                dialog.getIconOne().setImageResource(iconRes);
            }

            ImageView fullControl = (ImageView) findSecondaryLayout().findViewById(R.id.btnTTS);
            if (fullControl != null) {
                fullControl.setImageResource(iconRes);
            }

            if (MyApp.config.isTtsControlBarEnabled() && pageState.isTtsRunning() && TtsManager.getState().isSpeaking()) {
                refreshDisplay();
            } else {
                hideBottomBar();
            }

            updateLockIcon(isPaused, !isSpeaking);
            MyApp.config.setTtsPlaying(this, isSpeaking && isPaused);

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
                    // sends messages and calls refreshPage. The pageTimer null check lets a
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
                                if (getPageState(actViewImage.this).sleepEndTime > 0L) {
                                    if (getPageState(actViewImage.this).sleepEndTime > System.currentTimeMillis()) {
                                        expired = false;
                                    }
                                    sendStatusMessage(actViewImage.this, MessageCode.WM_TITLE_BAR_UPDATE_DATE, new String[0]);
                                }
                                if (expired) {
                                    refreshPage(actViewImage.this);
                                }
                            } catch (Exception e) {
                                refreshPage(actViewImage.this);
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

    static boolean isLoading(actViewImage actviewimage) {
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
        BackKeyMode mode = MyApp.config.getBackKeyMode();
        long currentTime = System.currentTimeMillis();

        switch (mode) {
            case CLOSE:
                closeViewer();
                break;
            case CONFIRM:
                confirmAction(ConfirmType.VIEW_EXIT);
                break;
            case DOUBLE_TAB:
                // 300ms 이내에 다시 누르면 종료합니다.
                if ((currentTime - lastActionTime) < 300L) {
                    lastActionTime = 0L;
                    closeViewer();
                    break;
                }
                lastActionTime = currentTime;
                break;
            default:
                break;
        }
    }

    private String buildTitle(int n) {
        return pageCaption(getSourceTitle());
    }

    private boolean showOptionsDialog(View view) {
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

    static void onPageReady(actViewImage actviewimage) {
        actviewimage.uploadSyncAfterClose();
    }

    static void setFullScreen(actViewImage actviewimage, boolean z) {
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
            helper = CallStateMonitor.stop(this, helper);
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
                    actViewImage.sendStatusMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ, new String[]{str});
                }
            };
            SyncManager.startSyncTask(this, true, nm, callback);
        } catch (Exception e) {
        }
    }

    static KeyBindings getReaderState(actViewImage actviewimage) {
        return actviewimage.memoryCache;
    }

    static void rebuildHelperStatic(actViewImage actviewimage) {
        actviewimage.rebuildHelper();
    }

    static void setAutoPlay(actViewImage actviewimage, boolean z) {
        actviewimage.setNavigationEnabled(z);
    }

    private void setSleepTimer() {
        try {
            // 분 단위 설정
            long ms = MyApp.config.getSleepTimerMinutes() * 60000L;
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

            // The start page falls back from bookState.pageIndex to pendingPageIndex and then to
            // 0. pendingPageIndex is reset to -1 right after, so a stored value is used only once.
            int index = bookState.pageIndex;
            if (index < 0) {
                index = pendingPageIndex;
            }
            if (index < 0) {
                index = 0;
            }
            int ix = -1;
            pendingPageIndex = -1;
            bookState.pageIndex = index;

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
                            bookState.pageIndex = i;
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
            scheduleSync(MessageCode.WM_FILE_TOON_PAGE, 200);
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

    static NavigationHistory getLinkMenu(actViewImage actviewimage) {
        return actviewimage.linkMenu;
    }

    static void closeReader(actViewImage actviewimage) {
        actviewimage.closeViewer();
    }

    static void handleExitRequest(actViewImage actviewimage, ConfirmType type, String value) {
        actviewimage.confirmActionWith(type, value);
    }

    private void checkSleepTimer() {
        try {
            long endTime = pageState.sleepEndTime;
            // On expiry, the end time is reset to 0 first, so the checks below cancel the timer.
            // Then speech stops, and the app exits if exit on sleep timer is set.
            if (endTime > 0L && endTime <= System.currentTimeMillis()) {
                pageState.sleepEndTime = 0L;
                cancelUpdateTimer();
                sendTtsCommand(MessageCode.TTS_SPEAK_STOP);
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
            cancelAutoPlaying();
            return true;
        }
        return false;
    }

    private ViewOption getSourceSettings(String sourceKey) {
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

    static FileListView getFileSaver(actViewImage actviewimage) {
        return actviewimage.fileSaver;
    }

    static void applyPageSetting(actViewImage actviewimage, PenGestureAction action, boolean z, boolean z2) {
        actviewimage.handleAction(action, z, z2);
    }

    static void refreshView2(actViewImage actviewimage) {
        actviewimage.refreshViewState();
    }

    /**
     * TTS is started first and the end time is set next. checkSleepTimer then stores that time and
     * starts the checking timer.
     */
    private void startTtsWithTimer() {
        if (!pageState.isTtsRunning()) {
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

    static void handleViewClick(actViewImage actviewimage, View view) {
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
}
