package com.alvario.easyview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.ClickDirection;
import app.config.ColorUtils;
import app.config.DisplayHelper;
import app.config.GestureConfig;
import app.config.InputSource;
import app.config.ScreenUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.StorageEntry;
import app.image.ImageDecoder;
import app.settings.SettingsPanel2;
import app.settings.ToggleSettingsPanel;
import app.settings.ViewerMenuPanel;
import app.settings.ViewerSettingsPanel;
import app.viewer.option.ActionCommand;
import app.viewer.option.NavigationState;
import app.viewer.option.ReaderCallback;
import app.viewer.option.TapZone;
import app.viewer.option.TouchGesture;
import browser.OpenTask;
import core.AppSettings;
import app.viewer.BannerAdManager;
import app.viewer.BookmarkManager;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.viewer.ThemeUtils;
import download.PausableTaskQueue;
import download.ThreadUtil;
import render.RenderOptions;
import app.reader.settings.ContentType;
import setting.DisplayOption;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.NotchMode;
import app.reader.settings.VerticalAlign;
import textutil.TextUtils2;
import com.alvario.easyview.dialog.ActionDialog;
import com.alvario.easyview.dialog.DialogTheme;
import com.alvario.easyview.ezview.PageItem;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ViewStateStore;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

public class actViewImage extends BaseActivity {
    private ViewGroup rootLayout;
    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    private final boolean primaryFlag;
    private final int viewMode;
    private final NavigationState viewerNav;
    private final DisplayOption displayOption;
    private final boolean allowPageTurn;
    private final boolean secondaryFlag;
    private final List pageList;
    private final BannerAdManager pageLoader;
    private final DisplayHelper displayHelper;
    private final PageNavigator bookState;
    private final List bookmarkList;
    private final PausableTaskQueue optionQueue;
    private final PausableTaskQueue viewQueue;
    private final NavigationHistory navigationHistory;
    private final BookmarkManager bookmarkManager;
    protected WebtoonRecyclerView webtoonView;
    protected int currentPage;
    protected int pageCount;
    protected int pageIndex;
    protected volatile boolean isLoading;
    ViewerMenuPanel buttonMenu;
    private final PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock wakeLock;
    private ViewGroup overlayLayout;
    private boolean busy;
    private int lastIndex;
    private TEzViewImage imageView;
    private WebtoonViewController webtoonAdapter;
    private int lastSplitPage;
    private boolean hoverActive;
    private String currentPath;
    private int bgColorTop;
    private int bgColorBottom;
    private int pendingPage;
    private boolean menuShown;
    private boolean isDeferred;
    private Timer autoScrollTimer;
    private ToggleSettingsPanel.SettingsCallbackBase bookmarkPanel;
    private SettingsPanel2.Listener menuTask;
    private ViewerSettingsPanel.SettingsListener menuListener;
    private boolean created;
    private TEzViewImage cachedView;
    private boolean hasStarted;
    private boolean pendingRefresh;

    /**
     * Playback is reset before any check, so even a null, empty or unparseable path stops it. A
     * path counts as an image if its container is an image or an archive, or if its entry name is
     * an image. Non-image files go to the text viewer.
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
            if (!FileType.isImage(containerType) && !FileType.isArchive(containerType)
                    && !FileType.isImage(FileType.fromName(record.getEntryName()))) {
                isImage = false;
            } else {
                isImage = true;
            }
            if (isImage && toonMode) {
                // Images are opened in the webtoon view while it is active.
                if (prevNext) {
                    sendStatusMessage(MessageCode.WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT, path);
                } else {
                    sendStatusMessage(MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, path);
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
                String titleColor = MyApp.settings.getTitleColor();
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
            getCurrentView().movePrevPage();
        }
    }

    private void hideOverlay() {
        try {
            getImageWindow().hide();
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
    private void nextPageView() {
        if (getCurrentView() != null) {
            getCurrentView().moveNextPage();
        }
    }

    private void setOverlayIndex(int visibility) {
        try {
            getImageWindow().setVisibility(visibility);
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
                            boolean useTheme = MyApp.settings.useThemeBackground();
                            int black = -16777216;
                            if (useTheme) {
                                topColor = Color.parseColor(MyApp.settings.isLightTheme(actViewImage.this.getBaseContext())
                                        ? ArgbColor.toHex(-1, false) : ArgbColor.toHex(-16777216, false));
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
                                        int topBlend = ColorUtils.isDark(topColor) ? -1 : -16777216;
                                        int bottomBlend = ColorUtils.isDark(bottomColor) ? -1 : black;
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
                            int barColor = MyApp.settings.isInfoBarAt(VerticalAlign.BOTTOM) ? bottomColor : topColor;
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
                    public boolean onTapZone(MotionEvent event, TapZone zone) {
                        try {
                            if (zone == TapZone.NONE) {
                                return false;
                            }
                            ActionCommand command = MyApp.settings.getTouchAction(actViewImage.getEzViewer(actViewImage.this).getViewType(), zone);
                            return actViewImage.this.handleTouchAction(event, command, true);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void onShow() {
                        super.onShow();
                        ScreenUtils.applyFullScreen(getActivity());
                    }

                    @Override
                    public void onHide() {}

                    @Override
                    public boolean onAction(MotionEvent event, ActionCommand command) {
                        return actViewImage.this.handleTouchAction(event, command, false);
                    }

                    @Override
                    public void onUserInteraction() {
                        actViewImage.setPageLock(actViewImage.this, true);
                    }

                    // If the view is absent, the lookup throws and the default limit is used.
                    @Override
                    public int getTopLimit() {
                        try {
                            return actViewImage.this.findViewById(2131297658).getTop();
                        } catch (Exception e) {
                            return super.getTopLimit();
                        }
                    }

                    // The same fallback to the default applies as for the top limit.
                    @Override
                    public int getBottomLimit() {
                        try {
                            return actViewImage.this.findViewById(2131297659).getBottom();
                        } catch (Exception e) {
                            return super.getBottomLimit();
                        }
                    }

                    @Override
                    public void onBackColors(int topColor, int bottomColor, boolean blendEdges, boolean horizontal) {
                        try {
                            applyBackColors(topColor, bottomColor, blendEdges, horizontal);
                        } catch (Exception e) {}
                    }

                    // Passing a drawable forces a left-to-right gradient. The drawable is skipped
                    // when the theme background is on, so theme colours win. Otherwise it replaces
                    // the gradient that applyBackColors just set.
                    @Override
                    public void onBackDrawable(int topColor, int bottomColor, boolean blendEdges, boolean horizontal, Drawable drawable) {
                        boolean gradientHorizontal = drawable != null || horizontal;
                        try {
                            applyBackColors(topColor, bottomColor, blendEdges, gradientHorizontal);
                            if (MyApp.settings.useThemeBackground()) {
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
                    public boolean onOpenRequest(String path, int page) {
                        actViewImage.openPageOf(actViewImage.this, FileRecord.parse(path), page);
                        return true;
                    }

                    // Only single-pointer touches are handled. Multi-touch is left to the view.
                    @Override
                    public boolean onSingleTouch(MotionEvent event, ActionCommand command) {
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
                    public void onFileChanged(String path) {
                        MyApp.settings.saveCurrentFile(actViewImage.this, path);
                        MyApp.settings.currentFile = path;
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
                                        if (actViewImage.getNavigator(actViewImage.this) != null) {
                                            actViewImage.getNavigator(actViewImage.this).setPosition(actViewImage.getPageIndex(actViewImage.this));
                                        }
                                    } catch (Exception e) {}
                                    actViewImage.sendStatusMessage(actViewImage.this, MessageCode.CODE_UPDATE_SEEK_BAR, new String[0]);
                                } catch (Exception e) {}
                            }
                        }
                        actViewImage.showPageText(actViewImage.this, path);
                        actViewImage.refreshView2(actViewImage.this);
                        actViewImage.resetScrollState(actViewImage.this);
                        actViewImage.this.onPauseHook();
                        actViewImage image = actViewImage.this;
                        actViewImage.updatePageInfo(image, actViewImage.getRealPageFor(image), path);
                    }

                    @Override
                    public void onFileLoaded(String path) {
                        MyApp.settings.saveCurrentFile(actViewImage.this, path);
                        // The page info and screen lock refresh is posted to the UI thread.
                        ThreadUtil.runOnUi(actViewImage.this, () -> refreshPageViews());
                    }

                    // A bitmap is decoded only when the page path resolves to a real path of an
                    // image type. Every other case returns null.
                    @Override
                    public Bitmap getPageBitmap(PageItem page, int index) {
                        String path = actViewImage.getEzViewer(actViewImage.this).getPagePath(index);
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
                    public boolean onTouchZone(MotionEvent event, InputSource source, ClickDirection direction, TouchGesture gesture, boolean allowed) {
                        actViewImage image = actViewImage.this;
                        return image.handleTouchZone(actViewImage.getEzViewer(image), event, source, direction, gesture, allowed);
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
                getCurrentView().setViewRotateAngle(MyApp.settings.getViewRotateAngle());
                applyViewSettings();
                getCurrentView().setViewEffect_Invert(MyApp.settings.isViewEffectInvert());
                getCurrentView().setViewEffect_Gray(MyApp.settings.isViewEffectGray());
                getCurrentView().setViewEffect_Sepia(MyApp.settings.isViewEffectSepia());
                getCurrentView().setViewEffect_Sharp(MyApp.settings.isViewEffectSharp());
                getCurrentView().setViewEffect_Bold(MyApp.settings.isViewEffectBold());
                getCurrentView().setViewEffect_BoldMore(MyApp.settings.isViewEffectBoldMore());
                getCurrentView().setViewEffect_Dark(MyApp.settings.isViewEffectDark());
                getCurrentView().setViewEffect_DarkMore(MyApp.settings.isViewEffectDarkMore());
                getCurrentView().setViewEffect_Gamma(MyApp.settings.isViewEffectGamma());
                getCurrentView().setViewEffect_Blur(MyApp.settings.isViewEffectBlur());
                getCurrentView().setViewEffect_BlurMore(MyApp.settings.isViewEffectBlurMore());
                getCurrentView().setViewEffect_Toon(MyApp.settings.isViewEffectToon());
                getCurrentView().setViewEffect_TextArtNormal(MyApp.settings.isViewEffectTextArtNormal());
                getCurrentView().setViewEffect_TextArtMore(MyApp.settings.isViewEffectTextArtMore());
                getCurrentView().setViewEffect_TextArtUltra(MyApp.settings.isViewEffectTextArtUltra());
                getCurrentView().setViewEffect_TextArtLow(MyApp.settings.isViewEffectTextArtLow());
                getCurrentView().setViewEffect_TextArtNormal_Color(MyApp.settings.isViewEffectTextArtNormalColor());
                getCurrentView().setViewEffect_TextArtMore_Color(MyApp.settings.isViewEffectTextArtMoreColor());
                getCurrentView().setViewEffect_TextArtUltra_Color(MyApp.settings.isViewEffectTextArtUltraColor());
                getCurrentView().setViewEffect_TextArtLow_Color(MyApp.settings.isViewEffectTextArtLowColor());
                getCurrentView().setViewEffect_Color_Bright(MyApp.settings.getColorBright(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Color_Saturation(MyApp.settings.getColorSaturation(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Color_Contrast(MyApp.settings.getColorContrast(getCurrentView().getViewType()));
                getCurrentView().setViewEffect_Color_Hue(MyApp.settings.getColorHue(getCurrentView().getViewType()));
                getCurrentView().setCutCenter(MyApp.settings.getCutCenter());
                getCurrentView().setCutLeft(MyApp.settings.getCutLeft());
                getCurrentView().setCutRight(MyApp.settings.getCutRight());
                getCurrentView().setCutTop(MyApp.settings.getCutTop());
                getCurrentView().setCutBottom(MyApp.settings.getCutBottom());
                getCurrentView().setCutOption(MyApp.settings.getCutOption());
                getCurrentView().setImageOption(MyApp.settings.getImageOption());
                getCurrentView().setViewDirect(MyApp.settings.getViewDirect());
                getCurrentView().setTwoPageMode(MyApp.settings.getTwoPageMode());
                getCurrentView().setSplitMode(MyApp.settings.getSplitMode());
                getCurrentView().setAutoScrollType(MyApp.settings.getAutoScrollType());
                getCurrentView().setAutoScrollSpeed(MyApp.settings.getAutoScrollSpeed());
                getCurrentView().setZoomDoubleTap(MyApp.settings.getZoomDoubleTap());
            } finally {
                getCurrentView().endUpdate();
                getCurrentView().redraw();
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
            AppSettings settings = MyApp.settings;
            settings.setSavedWidth(settings.screenSize.x);
            AppSettings heightSettings = MyApp.settings;
            heightSettings.setSavedHeight(heightSettings.screenSize.y);
            if (MyApp.settings.isBottomBarShown()) {
                View view = MyApp.settings.getBottomBar(this);
                if (view != null) {
                    AppSettings barSettings = MyApp.settings;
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
            AppSettings settings = MyApp.settings;
            settings.setTextTouchReverse(!settings.isTouchReverse());
            MyApp.settings.save(this);
            MessageDispatcher.showResourceMessage(getApplicationContext(), LogFilter.SYSTEM, 2131821830, false);
        } catch (Exception e) {}
    }

    private void saveViewerState() {
        try {
            ViewStateStore.save(getViewerKey());
        } catch (Exception e) {}
    }

    /**
     * Static accessor for the pending-refresh flag.
     */
    static void setPendingRefresh(actViewImage image, boolean pending) {
        image.pendingRefresh = pending;
    }

    static void updateLayoutOf(actViewImage image) {
        image.updateLayout();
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
            return fileName == null || fileName.isEmpty() ? getCurrentView().getAppFile().getPath() : fileName;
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
                DialogTheme.apply(this, group, true, true);
                AppUtils.setBackgroundColor(panel, -1);
                AppUtils.setBackgroundResource(panel.findViewById(2131298715), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296710), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296708), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296709), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296711), 2131230963);
                AppUtils.setBackgroundResource(panel.findViewById(2131296712), 2131230963);
                List<View> views = new ArrayList<>();
                AppUtils.collectViews(views, panel);
                for (View child : views) {
                    AppUtils.setTextColor(child, -16777216);
                    if (child instanceof ImageView) {
                        AppUtils.setDarkIcon((ImageView) child, true);
                    }
                }
            } else if (MyApp.settings.getThemeStyle(this).isColored()) {
                AppUtils.setAlpha(group, 1.0F);
                DialogTheme.apply(this, group, true, true);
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
}
