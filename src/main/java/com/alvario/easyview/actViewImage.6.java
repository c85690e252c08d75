package com.alvario.easyview;
import app.viewer.option.ActionCommand;
import app.viewer.option.PageDirection;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReaderCallback;
import options.TouchAction;
import app.viewer.option.TouchGesture;
import app.viewer.option.ViewLayout;
import app.viewer.option.ViewMode;

import panels.InfoPanel;
import panels.MenuPanel;
import app.settings.ViewAlphaHelper;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.ResultListView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.ImagePageAdapter;

import java.util.List;
import java.util.Locale;

import download.PausableTaskQueue;
import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.GestureConfig;
import util.UiTimer;
import app.viewer.BannerAdManager;
import app.viewer.BookmarkManager;
import app.viewer.FeatureGate;
import helper.LayoutHelper;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.ProgressPercent;
import text.TextMeasure;
import app.text.TextBuffer;

public class actViewImage extends ActivityBase {

    public static long lastSaveTime;

    private ViewGroup rootLayout;

    protected final GestureConfig viewHelper = new GestureConfig(this);

    protected final PointF downPoint = new PointF(0, 0);

    protected final PointF lastPoint = new PointF(-1, -1);

    private final boolean featureFlag;

    private final ViewMode settings;

    private final List pageList;

    private final BannerAdManager pageLoader;

    private final UiTimer primaryTimer;

    private final UiTimer secondaryTimer;

    private final PageNavigator bookState;

    private final List bookmarkList;

    private final PausableTaskQueue searchQueue;

    private final PausableTaskQueue loadQueue;

    private final NavigationHistory linkMenu;

    private final BookmarkManager bookmarkManager;

    protected WebtoonRecyclerView webtoonView;

    protected int currentPage;

    protected volatile int requestedPage;

    private PowerManager.WakeLock wakeLock;

    private boolean busy;

    private WebtoonViewController webtoonAdapter;

    private int lastIndex;

    private String filePath;

    private boolean searchRunning;

    private int bgColorTop;

    private int bgColorBottom;

    private int savedPosition;

    private boolean created;

    private boolean menuShown;

    private ReaderCallback touchListener;

    private InfoPanel.Callback fileInfo;

    private int lastSeekValue;

    private boolean autoScrollActive;

    private final TtsController ttsController;

    private int viewWidth;

    private int viewHeight;

    private boolean stateSaved;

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
            if (ttsController == null || TtsController.getEngine(ttsController) == null) return;
            ttsController.setSpeechRate(MyApp.settings.getSpeechRate() + delta);
            // The rate is read back from the engine instead of using setting + delta. This way the
            // stored value is whatever the engine accepted.
            int rate = TtsController.getEngine(ttsController).getSpeechRate();
            MyApp.settings.setSpeechRate(rate);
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
    static TtsController getTtsController(actViewImage image) {
        return image.ttsController;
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
            if (ttsController.isSpeaking()) {
                dispatchMessage(MessageCode.TTS_SPEAK_STOP);
            }
            getCurrentView().clearOverlay();
            if (isAutoPlaying()) {
                resetViewer();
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
    private boolean handleMenuAction(TouchAction action) {
        try {
            if (action == null || action == TouchAction.NONE) {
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
                    sendCommand(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO);
                    break;

                case AUTO_SCROLL:
                    sendCommand(MessageCode.WM_TOUCH_AUTO_SCROLL);
                    break;

                case VIEW_CLOSE:
                    sendCommand(MessageCode.WM_VIEW_CLOSE);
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
        MyApp.settings.saveViewerState(this);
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
            SystemBarUtils.showListDialog(v, R.array.viewmode_display, MyApp.settings.getViewLayout().getIndex(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // The list position is used directly as the ViewLayout index and passed on
                        // to updatePageCounter.
                        ViewLayout topValue = ViewLayout.fromIndex(position);
                        MyApp.settings.setViewLayout(topValue);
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
        return image.settings;
    }

    static MenuPanel getMenuPanelOf(actViewImage image) {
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
                                sendCommand(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO);
                                break;
                            case AUTO_SCROLL:
                                sendCommand(MessageCode.WM_TOUCH_AUTO_SCROLL);
                                break;
                            case VIEW_CLOSE:
                                sendCommand(MessageCode.WM_VIEW_CLOSE);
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
        linkMenu.hideToolbar(this);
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

            if (getControlBinder() != null) {
                getControlBinder().update();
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
                ttsController.stopTime = 0;
            }

            if (ttsController.stopTime > 0 && ttsController.stopTime <= System.currentTimeMillis()) {
                ttsController.stopTime = 0;
            }
            // The update timer is cancelled only once no stop time remains. The sleep timer below
            // then receives 0.
            if (ttsController.stopTime <= 0) {
                cancelUpdateTimer();
            }

            updateBookmarkIcon();
            MyApp.settings.updateSleepTimer(this, ttsController.stopTime);
        } catch (Exception ignored) {
        }
    }

    private void startTextSearch(final boolean searchAll) {
        try {
            // A null or empty filePath ends the search silently. A display width of 1 or less
            // reports an error instead.
            if (filePath == null || filePath.length() < 1) return;
            if (TextMeasure.displayWidth(filePath) <= 1) {
                MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.error_text);
                return;
            }
            // The search is skipped entirely when stringToChars returns null.
            if (TextBuffer.stringToChars(filePath) != null) {
                AppUtils.hideKeyboardForView(getCurrentFocus());
                resetTextSize();

                searchRunning = false;
                toggleToolbar(false);
                getSearchView().setListener(new ResultListView.ResultListListener() {
                    @Override
                    public void onItemSelected(String key, int page, int position) {
                        super.onItemSelected(key, page, position);
                        jumpToPageOf(actViewImage.this, page);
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
                            showFileName(actViewImage.this, getSourcePath(actViewImage.this));
                        } catch (Exception ignored) {
                        }
                    }
                });

                // If no task can be created, the list has already been reset and the listener
                // replaced, but nothing is posted.
                Runnable task = createTextRunnable(searchAll);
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

                        MyApp.settings.setSideShade(browserMode);
                        MyApp.settings.save(actViewImage.this);
                        if (getPageInfo(actViewImage.this) != null) {
                            getPageInfo(actViewImage.this).refresh();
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

}
