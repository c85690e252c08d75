package com.alvario.easyview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.ezview.PageDecoration;
import com.alvario.easyview.ezview.ResultListView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import app.config.AppUtils;
import app.config.GestureConfig;
import app.config.IntentLauncher;
import app.viewer.BluetoothMediaKeys;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import core.PageLoader;
import core.Preferences;
import app.reader.settings.ReaderState;
import core.ReceiverUtils;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;
import core.ViewState;
import download.PausableTaskQueue;
import app.files.FileRecord;
import app.files.FileType;
import app.image.BitmapConfigs;
import java.util.List;
import java.util.Locale;
import app.viewer.option.ColorOption;
import app.viewer.KeyBindings;
import app.viewer.option.ViewLayout;
import app.viewer.option.ViewMode;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.SkipState;
import app.settings.DisplaySettingsPage;
import app.settings.FileListView;
import app.settings.ScreenOptionsPanel;
import app.settings.SettingsPage2;
import app.settings.SettingsPanel2;
import app.settings.ViewerMenuPanel;
import speech.SpeechState;
import speech.TtsManager;

public class actViewImage extends BaseActivity {
    /**
     * Static, so every instance shares one value. onChoiceChanged sets it back to -1 before it
     * rebuilds the viewer.
     */
    public static int activeImageId = -1;
    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    private final boolean allowPageTurn;
    private final int viewMode;
    private final ViewMode settings;
    private final PageType pageType;
    private final boolean canTwoPage;
    private final boolean isRightToLeft;
    private final List pageList;
    private final PageLoader pageLoader;
    private final IntentLauncher leftFilter;
    private final IntentLauncher backupTask;
    private final PageDecoration pageDecoration;
    private final ViewState viewState;
    private final PausableTaskQueue primaryQueue;
    private final PausableTaskQueue secondaryQueue;
    private final PausableTaskQueue cacheQueue;
    protected int pageCount;
    protected int pageIndex;
    ViewerMenuPanel buttonMenu;
    private ViewGroup overlayLayout;
    private boolean busy;
    private WebtoonViewController webtoonAdapter;
    private long lastActionTime;
    private final boolean openedExternally;
    private final int maxPageWidth;
    private final ResultListView resultList;
    private int bgColorTop;
    private final BroadcastReceiver screenReceiver;
    private SettingsPage2.SettingsListener optionListener;
    private ScreenOptionsPanel.Listener keyMapper;
    private SettingsPanel2.Listener menuTask;
    private DisplaySettingsPage.Listener pageCallback;
    private FileListView.Callback fileInfo;
    private ViewGroup leftPane;
    private ViewGroup bottomBar2;
    private KeyBindings bookManager;
    private BluetoothMediaKeys.MediaKeyCallback keyListener;
    private int pageOffset;
    private final AutoScroller pageState;
    private ReaderState readerState;
    private final boolean restoredState;
    private SkipState bookmarkState;
    private long lastKeyTime;
    private int pendingPage;
    private boolean paused;

    private DisplaySettingsPage.Listener getToolbarListener() {
        // Built lazily once and cached. Every call returns the same listener instance.
        if (pageCallback == null) {
            pageCallback = new DisplaySettingsPage.Listener() {
                @Override
                public AppCompatActivity getHostActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onReset() {
                    actViewImage.getReaderState(actViewImage.this).loadBindings();
                }

                @Override
                public void onRefresh() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        // The mode is set before the colour. A user colour is copied only in USER
                        // mode, and the colour is applied last.
                        actViewImage.getEzViewer(actViewImage.this).setBackColorMode(MyApp.prefs.getColorBackMode());
                        if (actViewImage.getEzViewer(actViewImage.this).getBackColorMode() == ColorOption.USER) {
                            actViewImage.getEzViewer(actViewImage.this).setBackColor(MyApp.prefs.getColorBack());
                        }
                        actViewImage.getEzViewer(actViewImage.this).applyBackColor();
                    } catch (Exception ignored) {
                    }
                    // This runs outside the try, so full screen is restored even if the colour
                    // update throws.
                    actViewImage.setFullScreen(actViewImage.this, true);
                }

                @Override
                public void onAlignChanged() {
                    actViewImage.refreshAutoScroll(actViewImage.this);
                }

                @Override
                public void onPercentChanged() {
                    try {
                        actViewImage.getAlphaHelper(actViewImage.this).setTintRes(actViewImage.this.getBaseContext(), actViewImage.getEzViewer(actViewImage.this).getBackColorInt());
                        actViewImage image = actViewImage.this;
                        // The menu banner is shown only while no dialog is open.
                        actViewImage.setMenuVisible(image, actViewImage.getDialog(image) == null);
                        View v = actViewImage.this.findViewById(R.id.imgb_d_auto);
                        if (v != null) {
                            SystemBarUtils.applyIconStyle(actViewImage.getEzViewer(actViewImage.this), (ImageView) v);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onColorChanged() {
                    try {
                        // With the auto-scroll button preference off, bookmark mode is always off.
                        // Otherwise it is on only when a viewer exists and can auto-scroll.
                        if (!MyApp.prefs.getAutoScrollButton()) {
                            actViewImage.setBookmarkMode(actViewImage.this, false);
                        } else {
                            actViewImage.setBookmarkMode(actViewImage.this, actViewImage.getEzViewer(actViewImage.this) != null && actViewImage.getEzViewer(actViewImage.this).canAutoScroll());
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
                        actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFontChanged() {
                    try {
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.getEzViewer(actViewImage.this).setStretch(MyApp.prefs.isStretchView());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onImageChanged() {
                    try {
                        MyApp.prefs.applyLayout(actViewImage.this);
                        MyApp.prefs.updateTimeLabel(actViewImage.this);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onImagePathChanged(String path) {
                    try {
                        actViewImage.setFullScreen(actViewImage.this, true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSwitchChanged() {
                    try {
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.getEzViewer(actViewImage.this).setZoomDoubleTap(MyApp.prefs.isZoomDoubleTap());
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return pageCallback;
    }

    private void onPageInfoClick(View v) {
        // Sets the current page again, so the viewer re-applies its own position.
        setPageSafely(getCurrentPage());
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
        return image.handleViewerTouch(event);
    }

    static void applyControlsVisible(actViewImage image, boolean visible) {
        image.setControlsVisible(visible);
    }

    private SettingsPanel2.Listener getPageListener() {
        // Created on first use and reused afterwards.
        if (menuTask == null) {
            menuTask = new SettingsPanel2.Listener() {
                @Override
                public AppCompatActivity getHostActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onUpdate() {
                    // The order is: apply settings, reload the image, clear the notice. The file
                    // is reloaded only when a viewer exists, animation is on and nothing is
                    // loading.
                    try {
                        actViewImage.this.applyViewSettings();
                        actViewImage.reloadImage(actViewImage.this);
                        MyApp.prefs.clearNotice2();
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            return;
                        }
                        if (actViewImage.isLoading(actViewImage.this)) {
                            return;
                        }
                        actViewImage.getEzViewer(actViewImage.this).loadFile(actViewImage.getEzViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onRefresh() {
                    try {
                        actViewImage.this.applyViewSettings();
                        actViewImage.reloadImage(actViewImage.this);
                        MyApp.prefs.clearNotice2();
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            return;
                        }
                        if (actViewImage.isLoading(actViewImage.this)) {
                            return;
                        }
                        actViewImage.getEzViewer(actViewImage.this).loadFile(actViewImage.getEzViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onApply() {
                    // A missing viewer skips everything, including the reload in finally.
                    if (actViewImage.getEzViewer(actViewImage.this) == null) {
                        return;
                    }
                    try {
                        actViewImage.this.applyViewSettings();
                    } catch (Exception ignored) {
                    } finally {
                        // The finally block runs even when applyViewSettings throws, so the image,
                        // the session and the notice are still refreshed.
                        actViewImage.reloadImage(actViewImage.this);
                        actViewImage.updateSession(actViewImage.this);
                        MyApp.prefs.clearNotice2();
                    }
                }

                @Override
                public void onRetry() {
                    // Retry and sync share onRefresh's behaviour.
                    onRefresh();
                }

                @Override
                public void onSync() {
                    onRefresh();
                }

                @Override
                public void onReload() {
                    try {
                        actViewImage.this.applyViewSettings();
                        actViewImage.reloadImage(actViewImage.this);
                        MyApp.prefs.clearNotice2();
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            return;
                        }
                        if (actViewImage.isLoading(actViewImage.this)) {
                            return;
                        }
                        actViewImage.getEzViewer(actViewImage.this).loadFile(actViewImage.getEzViewer(actViewImage.this).getFileName());
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return menuTask;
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
                public AppCompatActivity getHostActivity() {
                    return actViewImage.this;
                }

                @Override
                public boolean isEnabled() {
                    if (!MyApp.prefs.isThumbnailBarEnabled()) {
                        return false;
                    }
                    if (actViewImage.isLoading(actViewImage.this)) {
                        return false;
                    }
                    // isEnabled and getCount read the same value. The bar is enabled only when it
                    // would list at least two entries, and never while loading.
                    if (actViewImage.getPageIndex(actViewImage.this) <= 1) {
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean isReversed() {
                    try {
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return false;
                        }
                        // The order is reported reversed when the viewer is not in forward order.
                        // A missing viewer or any failure reports false.
                        return !actViewImage.getEzViewer(actViewImage.this).isForwardOrder(true);
                    } catch (Exception ignored) {
                    }
                    return false;
                }

                @Override
                public Bitmap getPlaceholder() {
                    try {
                        // This is a 100x150 blank filled with the viewer's background colour. Any
                        // failure, including a missing viewer, returns null.
                        Bitmap bmp = Bitmap.createBitmap(100, 150, BitmapConfigs.getConfig());
                        new Canvas(bmp).drawColor(actViewImage.getEzViewer(actViewImage.this).getBackColorInt());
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
                    return actViewImage.getPageIndex(actViewImage.this);
                }

                @Override
                public void onPageSelected(int targetPage) {
                    try {
                        // The file name is shown and the scroll state is reset before jumping, so
                        // the jump starts from a cleared scroll position.
                        actViewImage.showFileName(actViewImage.this, actViewImage.getSourcePath(actViewImage.this));
                        actViewImage.resetScrollState(actViewImage.this);
                        actViewImage.jumpToPageOf(actViewImage.this, targetPage);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public boolean bindExtra(FileListView.ThumbnailAdapter.ThumbnailHolder holder, int pos) {
                    try {
                        // This returns true only when it wrote a percent label. Otherwise it
                        // returns false and leaves the holder as it is.
                        if (MyApp.prefs.showPagePercent()) {
                            String text = MyApp.prefs.formatPageLabel(pos, actViewImage.getRealPageNumber(actViewImage.this), "%");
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
            postMessage(MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, texts);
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
        if (!MyApp.prefs.getAutoScrollButton() || !isAutoPlaying()) {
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
            ReceiverUtils.unregister(this, screenReceiver);
            // The media key listener stays registered when the keep-media-keys preference is on.
            if (!MyApp.prefs.keepMediaKeys()) {
                BluetoothMediaKeys.unregisterKeyListener(settings);
            }
        } catch (Exception ignored) {
        }
    }

    private ScreenOptionsPanel.Listener getRotateListener() {
        // Created on first use and reused afterwards.
        if (keyMapper == null) {
            keyMapper = new ScreenOptionsPanel.Listener() {
                @Override
                public AppCompatActivity getHostActivity() {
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
                    if (actViewImage.getEzViewer(actViewImage.this) == null) {
                        return;
                    }
                    try {
                        actViewImage.getEzViewer(actViewImage.this).setViewRotateAngle(MyApp.prefs.getRotation());
                        actViewImage.updateSession(actViewImage.this);
                        MyApp.prefs.clearNotice2();
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return keyMapper;
    }

    private void confirmAction(String path, DialogInterface dialog, int which) {
        // Only the path is used. The dialog and the button index are ignored.
        FileBrowser.getCache().requestOpen(actViewImage.this, hostState, new ImageViewCallback(actViewImage.this), path);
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
                            Preferences prefs = MyApp.prefs;
                            actViewImage image = actViewImage.this;
                            prefs.updateScreenLock(image, actViewImage.getKeepScreenOn(image), actViewImage.getWakeLock(actViewImage.this), playing);
                            actViewImage.updateStatusInfo(actViewImage.this);
                            MyApp.prefs.onTimeTick(actViewImage.this);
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
                    MyApp.prefs.addEntryWithView(actViewImage.this.getApplicationContext(), actViewImage.getSourcePath(actViewImage.this), layout, MyApp.prefs.getViewRight());
                }

                private static void ignoreChoice(DialogInterface dialog, int which) {
                }

                private void applyLayoutChange(ViewLayout layout, ViewLayout newLayout, DialogInterface dialog) {
                    actViewImage.dispatchActionOf(actViewImage.this, layout, newLayout);
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return actViewImage.this;
                }

                @Override
                public void onFirstPicked() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onSecondPicked() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionTwoChanged() {
                    try {
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        // The local settings are reapplied only when setCutSpace reports true.
                        if (!actViewImage.getEzViewer(actViewImage.this).setCutSpace(MyApp.prefs.isCutSpaceEnabled())) {
                            return;
                        }
                        actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public String getCurrentKey() {
                    return actViewImage.getSourcePath(actViewImage.this);
                }

                @Override
                public void onOptionOneChanged() {
                    try {
                        if (actViewImage.isLoading(actViewImage.this)) {
                            return;
                        }
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        if (!MyApp.prefs.isViewAnimated()) {
                            actViewImage.getEzViewer(actViewImage.this).stopAnimation();
                        } else {
                            actViewImage.getEzViewer(actViewImage.this).startAnimation();
                        }
                        // The cache is cleared before the animated-GIF flag changes, and the local
                        // settings are reapplied after the message is shown.
                        actViewImage.getEzViewer(actViewImage.this).clearCache();
                        actViewImage.getEzViewer(actViewImage.this).setAniGif(MyApp.prefs.isViewAnimated());
                        if (MyApp.prefs.isViewAnimated()) {
                            MessageDispatcher.showResource(actViewImage.this.getApplicationContext(), LogFilter.ERROR, 2131821714);
                        } else {
                            MessageDispatcher.showTextWithFlag(actViewImage.this.getApplicationContext(), LogFilter.SYSTEM, "Animation is off", false);
                        }
                        actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionFourChanged() {
                    try {
                        actViewImage.this.onNoActionClick(null);
                        // While loading, only the session is updated. Otherwise the full local
                        // settings for the source path are reapplied.
                        if (actViewImage.isLoading(actViewImage.this)) {
                            actViewImage.updateSession(actViewImage.this);
                        } else {
                            actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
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
                        if (actViewImage.isLoading(actViewImage.this)) {
                            return;
                        }
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        // This option only takes effect in the two-page layout.
                        if (actViewImage.getEzViewer(actViewImage.this).getOption().pageLayout != ViewLayout.TWO_PAGE) {
                            return;
                        }
                        actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onChoiceChanged(ViewLayout layout, ViewLayout newLayout, boolean flag) {
                    try {
                        actViewImage.activeImageId = -1;
                        actViewImage.this.resetViewer();
                        // The current layout is read before any dialog opens. The deferred handler
                        // therefore dispatches from the layout in effect at that moment, not the
                        // one at dismissal.
                        ViewLayout currentLayout = actViewImage.getSplitModeFor(actViewImage.this);
                        // The dialog appears only when the flag is set and a value is already
                        // saved for this file. Otherwise the change is dispatched at once.
                        if (flag && MyApp.prefs.hasSavedValue(actViewImage.this.getApplicationContext(), actViewImage.getSourcePath(actViewImage.this))) {
                            // Ask whether the new layout is kept for this file before applying it
                            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(actViewImage.this);
                            builder.i(2131820862).r(2131822281, (dialog, which) -> saveLayoutChoice(newLayout, dialog, which)).k(2131820715, (dialog, which) -> ignoreChoice(dialog, which)).p((dialog) -> applyLayoutChange(currentLayout, newLayout, dialog));
                            ThemeUtils.showDialog(actViewImage.this.getApplicationContext(), builder);
                        } else {
                            actViewImage.dispatchActionOf(actViewImage.this, currentLayout, newLayout);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onOptionThreeChanged() {
                    try {
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.applyLocalSetting(actViewImage.this, actViewImage.getSourcePath(actViewImage.this), true);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onToggleChanged() {
                    try {
                        if (actViewImage.getEzViewer(actViewImage.this) == null) {
                            return;
                        }
                        actViewImage.getEzViewer(actViewImage.this).clearCache();
                        actViewImage.getEzViewer(actViewImage.this).setTwoPageMode(MyApp.prefs.isTwoPageMode());
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onValueApplied() {
                    try {
                        actViewImage.getEzViewer(actViewImage.this).setViewDirect(MyApp.prefs.getViewRight());
                        actViewImage.refreshViewer(actViewImage.this);
                        // While loading, the viewer is rebuilt and a webtoon refresh message is
                        // forwarded. A finished load only gets the direction change and a refresh.
                        if (actViewImage.isLoading(actViewImage.this)) {
                            actViewImage.rebuildViewer(actViewImage.this);
                            actViewImage.forwardMessage(actViewImage.this, MessageCode.WM_UPDATE_ALL_IMAGE_WEBTOON, 500, new String[0]);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
        }

        return optionListener;
    }
}
