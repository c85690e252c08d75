package app.viewer;

import autocrop.AutoCropLevel;
import autocrop.AutoCropType;

import app.theme.CacheSize;

import download.CachePathType;

import effects.BrightnessMapper;
import effects.EffectMapper;

import app.files.CachePolicy;
import files.FileChecker;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.ItemType;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.ListLayout;
import com.alvario.easyview.recyclerview.ListSplit;
import java.util.ArrayList;
import java.util.List;
import app.reader.settings.AnimationType;
import options.AppVariant;
import options.ButtonAction;
import options.ButtonPosition;
import app.reader.settings.ConfirmMode;
import options.ControlAlpha;
import options.DownloadLimit;
import options.DownloadMode;
import options.FileCountMode;
import options.FolderIconType;
import options.FullScreenMode;
import app.reader.settings.HistoryRetention;
import app.reader.settings.HistoryScope;
import options.MessageLevel;
import options.NextFileMode;
import app.reader.settings.PriorityLevel;
import app.reader.settings.RefreshMode;
import options.ReplacePreset;
import app.reader.settings.ResumeMode;
import options.ShortcutType;
import options.TitlePosition;
import options.ViewType;
import shortcut.KeyMap;
import app.text2.TextDecoder;
import textutil.TextUtils2;
import threads.ThreadUtils;
import app.config.AppUtils;
import util.PathUtils;
import util.Timing;
import viewer.PageViewer;
import app.viewer.option.AlphaLevel;
import viewmodes.PageMoveMode;
import viewmodes.TextProcessing;
import app.viewer.option.ViewLayout;

abstract class BaseViewer implements ViewerDefaults {

    private final ImageSettings imageSettings;

    public CacheSize dataHolder;

    protected long startAt;
    private PageViewer currentFile;
    private long lastBack;

    private long viewDelay;
    private long viewTime;
    private long viewLater;
    private long cutTime;

    public long cacheLimit;

    private boolean loading;
    private boolean settingsChanged;
    private boolean autoSaveFlag;
    private boolean fetchFlag;
    private boolean autoScrollFlag;

    public final BrightnessMapper brightnessMapper;
    public final EffectMapper effectMapper;


    public void startDisplay(Activity activity, View anchor, PowerManager.WakeLock wakeLock) {
        try {
            Timing.markTimestamp();
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            // 중지
            if (lastBack > 0 && System.currentTimeMillis() - lastBack < 1000) {
                return;
            }

            if (!isActivityAlive(activity)) {
                return;
            }

            startAt = 0L;
            try {
                // If the activity started finishing during the sync, the saved time is reset to 0,
                // so the +10 s stamp below is never written for a closing screen.
                SyncState.markSyncTime();

                if (activity.isFinishing()) {
                    AppOptions options = getOptions();
                    options.lastSavedTime = 0L;
                    return;
                }
            } catch (Exception e) {
            }

            lastBack = System.currentTimeMillis();
            AppOptions options = getOptions();
            // Puts the saved time 10 seconds ahead of now.
            options.lastSavedTime = System.currentTimeMillis() + 10000L;

            int level = getEffectiveTimeoutLevel();
            long autoSleep = getAutoSleepMillis();

            // A timeout level of 0 releases the wake lock and applies the window settings without
            // keep-awake; any other level holds the lock.
            if (level == 0) {
                releaseWakeLock(wakeLock);
                applyWindowSettings(activity, anchor, false);
            } else {
                // Uses the auto-sleep time when it is over one minute; otherwise the lock is held
                // for one hour. For example, a 30 s auto-sleep gives a 3,600,000 ms lock.
                long wakeTime = autoSleep > 1000 * 60 ? autoSleep : 1000 * 60 * 60;
                acquireWakeLock(wakeLock, wakeTime);
                applyWindowSettings(activity, anchor, true);
            }

        } catch (Exception e) {
        }
    }

    public void checkAppTest(Context context) {
        if (isEnabledCheck()) {
            return;
        }

        try {
            String value = AppUtils.getStringRes(context, R.string.app_test);
            AppVariant test = AppVariant.fromName(value);

            if (test == AppVariant.APP_TEST_GKO ||
                    test == AppVariant.APP_TEST_GKO_N) {

                // The file check runs only once. Later calls only re-run initHud, and only if the
                // first check found the file.
                if (fetchFlag) {
                    if (autoScrollFlag) {
                        initHud();
                    }
                    return;
                }

                fetchFlag = true;
                autoScrollFlag = false;

                String rootPath = PathUtils.getInternalRootPath(context);
                rootPath = AppUtils.joinPath(rootPath, AppUtils.getStringRes(context, R.string.id_aapb));
                rootPath = PathUtils.resolvePath(context, rootPath);

                if (FileChecker.isValidFile(context, rootPath)) {
                    autoScrollFlag = true;
                    initHud();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sizes the bottom inset bar and returns the height applied, in pixels. It returns 0, with the
     * bar hidden, whenever the activity is null, the window fits system windows, the OS is below
     * P, or an exception occurs.
     */
    public int updateBottomBarHeight(
            Activity activity,
            View layout,
            View barView,
            boolean fullscreen,
            boolean applyRoundInset) {

        if (activity == null) {
            return 0;
        }

        try {
            if (AppUtils.getFitsSystemWindows2(activity)) {
                AppUtils.hideView(barView);
                return 0;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                AppUtils.hideView(barView);
                return 0;
            }

            if (Build.VERSION.SDK_INT >= 99999) {
                AppUtils.hideView(barView);
                return 0;
            }

            int bottomPadding = AppUtils.getNavigationBarHeight(activity);
            FullScreenMode mode = getEffectiveFullScreen(activity, fullscreen);

            // In NORMAL mode the navigation-bar padding is kept only on API 35 or later.
            if (mode == FullScreenMode.NORMAL) {
                if (!isApi35OrLater()) {
                    bottomPadding = 0;
                }

            } else {

                if (!AppUtils.isPortraitWindowTall(activity)) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // R 미만에서는 ShortEdges Cutout이 있을 때만 패딩 적용
                        if (!AppUtils.usesShortEdgesCutout(activity)) {
                            bottomPadding = 0;
                        }
                    }

                    if (fullscreen && mode.isHidden()) {
                        bottomPadding = 0;
                    }
                }

                // When not in fullscreen, a hidden mode always drops the padding, whatever the
                // window shape.
                if (!fullscreen && mode.isHidden()) {
                    bottomPadding = 0;
                }
            }

            // Below API 35, the padding is cleared for a visible or enabled mode unless a rounded
            // inset was asked for, the title is shown at the bottom, and the mode is notched.
            if ((!mode.isHidden() || mode.isEnabled())) {
                if (!applyRoundInset || !isTitleShow() || !isTitleShown(TitlePosition.BOTTOM) ||
                        (!isApi35OrLater() && !mode.isNotched())) {
                    if (!isApi35OrLater()) {
                        bottomPadding = 0;
                    }
                }
            }

            if (layout != null) {
                // -2 is WRAP_CONTENT, so the container resizes around the new bar height.
                layout.getLayoutParams().height = -2;
            }

            if (barView != null) {
                barView.getLayoutParams().height = bottomPadding;
            }

            // The bar is shown only when the final padding is positive.
            AppUtils.toggleGone(barView, bottomPadding > 0);
            return bottomPadding;
        } catch (Exception e) {
        }

        return 0;
    }


    public PageViewer getPageViewer() {
        return currentFile;
    }


    public String getBookmarkFileName() {
        return getEasyviewFile(".bmk");
    }


    public boolean isOpdsButtonEnabled() {
        return getNavigator().getBoolean(
                "App",
                "File.List.Button.OPDS",
                true
        );
    }


    public AutoCropLevel getAutoCropType2() {
        // Re-reads the stored level on every call. The cached value is used as the default, so a
        // missing key keeps the current level.
        getImageSettings().autoCropLevel = AutoCropLevel.fromName(
                getNavigator().getString(
                        "ImageView",
                        "Cut.AutoCrop.Type",
                        getImageSettings().autoCropLevel.name()
                )
        );

        // When auto crop is off, the level is always NONE. When it is on, a stored NONE is raised
        // to LEVEL_1, so an enabled crop never reports NONE.
        if (!isAutoCropEnabled()) {
            getImageSettings().autoCropLevel = AutoCropLevel.NONE;
        } else if (getImageSettings().autoCropLevel == AutoCropLevel.NONE) {
            getImageSettings().autoCropLevel = AutoCropLevel.LEVEL_1;
        }

        return getImageSettings().autoCropLevel;
    }


    public boolean isImageEnabled2() {
        return isBoldMore(ViewType.IMAGE);
    }


    public boolean isPageLinkMove() {
        return getNavigator().getBoolean(
                "App",
                "Page.Move.Link",
                true
        );
    }


    public ButtonAction getPlayPauseButton() {
        getTextSettings().playPauseButton = ButtonAction.fromName(
                getNavigator().getString(
                        "TextView",
                        "BT.button.play_pause",
                        getTextSettings().playPauseButton.name()
                )
        );
        return getTextSettings().playPauseButton;
    }


    public boolean isPageLastFill() {
        return getNavigator().getBoolean(
                "TextView",
                "Page.Last.Fill",
                false
        );
    }


    public TextProcessing getTextProcessingType() {
        getTextSettings().textProcessing = TextProcessing.fromName(
                getNavigator().getString(
                        "TextView",
                        "Text.Processing.Type",
                        getTextSettings().textProcessing.name()
                )
        );

        // Side effect: the FAST mode switches the shared TextDecoder to prefer single-byte
        // decoding, for every caller.
        TextDecoder.preferSingleByte =
                (getTextSettings().textProcessing == TextProcessing.FAST);

        return getTextSettings().textProcessing;
    }


    public boolean isThumbImageEnabled() {
        return readFlag("File.Icon.Thumb.image");
    }


    public boolean setBrightEffect(ViewType target) {
        // When not busy, it returns false without reading or updating the cached style flag.
        if (!isBusy()) {
            return false;
        }

        // This is an assignment: the stored value is cached into the style and also returned.
        return getStyleFor(target).brightEffect = getNavigator().getBoolean(
                getViewName(target),
                "View.Effect.Color.Bright",
                false
        );
    }


    public boolean isColorLow(ViewType target) {
        getStyleFor(target).colorLow = getTextArtEnabled(
                target,
                "Color",
                "Low",
                getStyleFor(target).colorLow
        );

        return getStyleFor(target).colorLow;
    }


    public boolean isCapitalMode() {
        boolean capital = (getOptions().shortcutType == ShortcutType.CAPITAL);
        // Side effect: sets the shared KeyMap.decodeNames flag to match the shortcut type.
        KeyMap.decodeNames = capital;
        return capital;
    }

    public void postToMainThread(Runnable task) {
        if (getTextHandler() == null || task == null) {
            return;
        }

        try {
            // On the main thread the task runs at once and in line; otherwise it is queued on the
            // text handler. A null handler or task does nothing.
            if (ThreadUtils.checkMainThread(false)) {
                task.run();
                return;
            }
            getTextHandler().post(task);
        } catch (Exception e) {
        }
    }


    public void setTopMenuFile(boolean enabled) {
        getNavigator().putBoolean(
                "App",
                "Menu.File.Top",
                enabled
        );
    }

    public void setAppCacheDownPath(CachePathType loadType) {
        getNavigator().putString(
                "App",
                "App.Cache.Down.Path",
                loadType.name()
        );
    }

    public void setFolderIconType(FolderIconType text) {
        getOptions().folderIconType = text;
        getNavigator().putString(
                "App",
                "Folder.Icon.Type",
                getOptions().folderIconType.name()
        );
    }

    public void setScreenOrientation(int orientation) {
        getImageSettings().orientation = orientation;
        getNavigator().putInt(
                "ImageView",
                "Screen.Orientation",
                getImageSettings().orientation
        );
    }

    public void setNextFile(NextFileMode openMode) {
        getOptions().nextFile = openMode;
        getNavigator().putString(
                "App",
                "File.Next",
                getOptions().nextFile.name()
        );
    }

    /**
     * Clamps the count to 0..20, for example 25 becomes 20 and -3 becomes 0. Nothing is written
     * when the value is unchanged.
     */
    public void setPageLineCount(int arrange) {
        if (arrange < 0) {
            arrange = 0;
        }
        if (arrange > 20) {
            arrange = 20;
        }

        if (getTextSettings().pageLineCount == arrange) {
            return;
        }

        getTextSettings().pageLineCount = arrange;

        getNavigator().putInt(
                "TextView",
                "BT.button.page.line",
                getTextSettings().pageLineCount
        );
    }

    public void setPageLastFill(boolean type) {
        getNavigator().putBoolean(
                "TextView",
                "Page.Last.Fill",
                type
        );
    }

    public void setArrangeReplacePreset(ReplacePreset type) {
        getNavigator().putString(
                "App",
                "Change.Arrange.Replace.preset",
                type.name()
        );
    }

    public void setPdfThumb(boolean value) {
        setBooleanOption("File.Icon.Thumb.pdf", value);
    }

    public void setAlphaMode(ControlAlpha value) {
        getOptions().controlAlpha = value;
        getNavigator().putString(
                "App",
                "View.Control.Alpha",
                getOptions().controlAlpha.name()
        );
    }

    public void initDelegate(Context context) {
        dataHolder = MyApp.instance.getCacheSize(context);
    }

    // Removes the stored entries of the named preferences file.
    public boolean clearPreferences(Context context, String name) {
        if (context == null) {
            return false;
        }

        try {
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);

            if (preferences == null) {
                return false;
            }

            SharedPreferences.Editor editor = preferences.edit();

            if (editor == null) {
                return false;
            }

            editor.remove("file");
            editor.remove("pos");
            editor.remove("date");
            editor.clear();
            editor.apply();

            return true;
        } catch (Exception e) {
            // 에러 발생
        }

        return false;
    }

    /**
     * Sets the status-bar spacer height. A null header is allowed only when shortcut is true.
     */
    public void updateTopPadding(
            Activity activity,
            View header,
            View appbar,
            boolean shortcut) {
        if (activity == null) {
            return;
        }

        if (!shortcut && header == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                AppUtils.hideView(appbar);
                return;
            }

            int android = Build.VERSION.SDK_INT;
            // Only API 35 and later get a top spacer; on earlier versions the appbar is hidden.
            if (android <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                AppUtils.hideView(appbar);
                return;
            }

            int applyTop = AppUtils.getStatusBarHeight(activity);
            FullScreenMode fullscreen = getEffectiveFullScreen(activity, false);

            // Notched fullscreen and wide windows get no top spacer.
            if (fullscreen.isNotched()) {
                applyTop = 0;
            }

            if (AppUtils.isWideWindow(activity)) {
                applyTop = 0;
            }

            if (header != null) {
                ViewGroup.LayoutParams params = header.getLayoutParams();
                // -2 is WRAP_CONTENT.
                params.height = -2;
            }

            if (appbar != null) {
                ViewGroup.LayoutParams params = appbar.getLayoutParams();
                params.height = applyTop;
            }

            AppUtils.toggleGone(appbar, applyTop > 0);
        } catch (Exception e) {
        }
    }

    public boolean isCompatMode() {
        return getNavigator().getBoolean(
                "App",
                "App.Compat.Mode",
                true
        );
    }


    public String getFavoriteSuffix() {
        return getEasyviewFile(".fav");
    }

    public boolean isShowUnsupported() {
        // The static flag in FileExtensions is overwritten with the stored value. Its current
        // value only serves as the default when the key is missing.
        FileExtensions.restricted = getNavigator().getBoolean(
                "App",
                "File.List.Show.Unsupport",
                FileExtensions.restricted
        );

        return FileExtensions.restricted;
    }


    /**
     * Reads the same key as getAutoCropType2 but parses it as AutoCropType, defaulting to ALL.
     */
    public AutoCropType getAutoCropTypeValue() {
        return AutoCropType.fromName(
                getNavigator().getString(
                        "ImageView",
                        "Cut.AutoCrop.Type",
                        AutoCropType.ALL.name()
                )
        );
    }


    public boolean isImageGrayFlag() {
        return isGrayEffect(ViewType.IMAGE);
    }


    public DownloadLimit getNetworkDownLimit() {
        return DownloadLimit.fromName(
                getNavigator().getString(
                        "App",
                        "Network.Down.Limit",
                        getOptions().downloadMode.name()
                )
        );
    }


    public ButtonAction getPrevButton() {
        getTextSettings().prevButton = ButtonAction.fromName(
                getNavigator().getString(
                        "TextView",
                        "BT.button.prev",
                        getTextSettings().prevButton.name()
                )
        );
        return getTextSettings().prevButton;
    }


    public PageMoveMode getPageMove() {
        getTextSettings().pageMove = PageMoveMode.fromName(
                getNavigator().getString(
                        "TextView",
                        "Page.Move",
                        getTextSettings().pageMove.name()
                )
        );
        return getTextSettings().pageMove;
    }


    public ReplacePreset getArrangePreset() {
        return ReplacePreset.fromName(
                getNavigator().getString(
                        "App",
                        "Change.Arrange.Replace.preset",
                        ReplacePreset.DEFAULT.name()
                )
        );
    }


    public boolean isPdfThumbEnabled() {
        return readFlag("File.Icon.Thumb.pdf");
    }


    public int getBrightLevel(ViewType target) {
        int level = getNavigator().getInt(
                getViewName(target),
                "View.Effect.Color.Bright.Level",
                0
        );

        // Stored levels outside the mapper's range are clamped before use.
        return brightnessMapper.clampLevel(level);
    }


    public boolean isGrayHigh(ViewType target) {
        getStyleFor(target).grayHigh = getTextArtEnabled(
                target,
                "Gray",
                "High",
                getStyleFor(target).grayHigh
        );

        return getStyleFor(target).grayHigh;
    }


    public boolean isFullScreenNotch(Activity activity) {

        FullScreenMode mode = getDisplayCutout(activity);

        // True only for the two hidden fullscreen modes.
        if (mode == FullScreenMode.FULL_HIDE || mode == FullScreenMode.FULL_NOTCH_HIDE) {
            return true;
        }

        return false;
    }


    public void setMenuUi(HistoryScope alarmMode) {
        getNavigator().putString(
                "App",
                "App.Menu.UI",
                alarmMode.name()
        );
    }

    public void setCacheDownTime(HistoryRetention loadExpiry) {
        getOptions().cacheDownTime = loadExpiry;
        getNavigator().putString(
                "App",
                "App.Cache.Down.Time",
                getOptions().cacheDownTime.name()
        );

        // The new expiry is pushed to CachePolicy at once, in milliseconds, not only persisted.
        CachePolicy.applyExpiry(getCacheDownMillis());
    }

    public void setFolderSort(ItemType sort) {
        getNavigator().putString(
                "App",
                "File.Sort.Folder",
                sort.name()
        );
    }

    public void setShuffle(boolean value) {
        getNavigator().putBoolean(
                "ImageView",
                "View.Shuffle",
                value
        );
    }

    public void setStartup(ConfirmMode startup) {
        getOptions().startup = startup;
        getNavigator().putString(
                "App",
                "File.Startup",
                getOptions().startup.name()
        );
    }

    public void setPlayPauseButton(ButtonAction page) {
        getTextSettings().playPauseButton = page;
        getNavigator().putString(
                "TextView",
                "BT.button.play_pause",
                getTextSettings().playPauseButton.name()
        );
    }

    public void setPageMove(PageMoveMode pageMove) {
        getTextSettings().pageMove = pageMove;

        getNavigator().putString(
                "TextView",
                "Page.Move",
                getTextSettings().pageMove.name()
        );
    }

    public void setArrangeReplaceRegex(boolean enabled) {
        getNavigator().putBoolean(
                "App",
                "Change.Arrange.Replace.regex",
                enabled
        );
    }

    public void setTextThumb(boolean value) {
        setBooleanOption("File.Icon.Thumb.text", value);
    }

    public void setAniEffect(AnimationType type) {
        getOptions().fileAnimation = type;
        getNavigator().putString(
                "App",
                "File.Ani",
                getOptions().fileAnimation.name()
        );
    }

    // 포인트 사용
    public long consumePoint(Context context, long num) {

        // Any amount under 1000 is charged as 1500. For example, num = 500 deducts 1500 points.
        if (num < 1000) {
            num = 1500;
        }

        try {
            if (isEnabledCheck()) {
                return -1;
            }

            if (num == 0) {
                return -1;
            }

            if (context == null) {
                return -1;
            }

            SharedPreferences preferences = context.getSharedPreferences(
                    "ezview.banner.user.reward",
                    Context.MODE_PRIVATE);
            if (preferences == null) {
                return -1;
            }

            // The balance is kept under "point" in its own preferences file. If the balance is
            // short, an error message is shown and nothing is deducted.
            long userPoint = preferences.getLong("point", 0);
            if (userPoint < num) {
                // 잔여 포인트 부족
                MessageView.showResource(context, MessageLevel.ERROR, R.string.point_remain_lack);
                return -1;
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return 0;
            }

            userPoint -= num;

            editor.putLong("point", userPoint);
            editor.apply();

            // Returns the remaining balance. -1 means the charge was refused or failed, and 0
            // means no editor was available.
            return userPoint;
        } catch (Exception e) {
        }

        return -1;
    }

    // 리스트 시트거꾸로
    public List reverseList(Context context, List src, boolean alarm) {
        PendingMessageHolder.initLibrary(context);

        if (!alarm) {
            return new ArrayList(src);
        }

        List dst = new ArrayList();

        for (int i = src.size() - 1; i >= 0; --i) {
            dst.add(src.get(i));
        }

        return dst;
    }

    public boolean isMenuFileTop() {
        return getNavigator().getBoolean(
                "App",
                "Menu.File.Top",
                true
        );
    }


    public String getFavCateSuffix() {
        return getEasyviewFile(".fav_cate");
    }


    public ListSplit getSplitMode() {

        getOptions().listSplit = ListSplit.fromName(
                getNavigator().getString(
                        "App",
                        "File.List.Split",
                        getOptions().listSplit.name()
                )
        );

        return getOptions().listSplit;
    }


    public boolean isAutoCropEnabled() {
        if (!isReady()) {
            return false;
        }

        return getNavigator().getBoolean(
                "ImageView",
                "Cut.AutoCrop.Use",
                false
        );
    }


    public boolean isImageHigh() {
        return isHighEffect(ViewType.IMAGE);
    }


    public boolean isNetworkProgressBar() {
        return getNavigator().getBoolean(
                "App",
                "Network.Down.ProgressBar",
                false
        );
    }


    public String getBackColor() {
        // Without a custom back color, the default becomes opaque black. A stored "Color.Back"
        // value still overrides it.
        if (!isBackColorCustom()) {
            getTextSettings().backColor = "#FF000000";
        }

        getTextSettings().backColor = getNavigator().getString(
                "TextView",
                "Color.Back",
                getTextSettings().backColor
        );

        return getTextSettings().backColor;
    }


    public boolean isPagePrevLine() {
        getTextSettings().prevLine = getNavigator().getBoolean(
                "TextView",
                "Page.PrevLine",
                getTextSettings().prevLine
        );

        return getTextSettings().prevLine;
    }


    public boolean isArrangeRegex() {
        return getNavigator().getBoolean(
                "App",
                "Change.Arrange.Replace.regex",
                false
        );
    }


    public boolean isTextThumbEnabled() {
        return readFlag("File.Icon.Thumb.text");
    }


    public float getBrightValue(ViewType target) {
        return brightnessMapper.toValue(getBrightLevel(target));
    }


    public boolean isColorHigh(ViewType target) {
        getStyleFor(target).colorHigh = getTextArtEnabled(
                target,
                "Color",
                "High",
                getStyleFor(target).colorHigh
        );

        return getStyleFor(target).colorHigh;
    }


    public void setAppMode(RefreshMode type) {
        try {
            getOptions().appMode = type;

            getNavigator().putString(
                    "App",
                    "App.Mode",
                    getOptions().appMode.name()
            );

            // Stores a yyyyMMddHHmmss stamp next to the mode on every change. Failures are
            // ignored, so the mode may be written without the stamp.
            getNavigator().putString(
                    "App",
                    "App.Mode.Date",
                    AppUtils.formatDate(0, "yyyyMMddHHmmss")
            );
        } catch (Exception e) {
        }
    }

    public void setFinishOpenNext(ResumeMode openNextFile) {
        getNavigator().putString(
                "App",
                "File.Finish.OpenNext",
                openNextFile.name());
    }

    // 전체화면 및 네비게이션 표시/숨김 적용
    public void applyFullScreen(Activity activity, FullScreenMode screenType, boolean devicePadding) {
        screenType = resolveFullScreen(activity, screenType);

        boolean navigationBar = true;
        boolean statusBar = false;

        // FULL and FULL_HIDE always drop the device padding, and the two HIDE modes also set the
        // status-bar flag. FULL_NOTCH and FULL_NOTCH_HIDE keep the requested padding. Every other
        // mode clears the navigation-bar flag and the padding.
        if (screenType == FullScreenMode.FULL) {
            devicePadding = false;
        } else if (screenType == FullScreenMode.FULL_HIDE) {
            devicePadding = false;
            statusBar = true;
        } else if (screenType == FullScreenMode.FULL_NOTCH) {
            // keeps the requested padding
        } else if (screenType == FullScreenMode.FULL_NOTCH_HIDE) {
            statusBar = true;
        } else {
            navigationBar = false;
            devicePadding = false;
        }

        AppUtils.applyWindowMode(activity, navigationBar, statusBar, devicePadding);
    }

    public void setSplitType(ViewLayout pdfSplit) {
        getImageSettings().splitType = pdfSplit;

        getNavigator().putString(
                "ImageView",
                "Split.Type",
                getImageSettings().splitType.name()
        );
    }

    public void setTheme(String theme) {
        // A null or empty name falls back to "system".
        if (theme == null || theme.isEmpty()) {
            theme = "system";
        }

        ThemeUtils.applyThemeName(theme);

        try {
            // Any theme other than light switches the app mode to HIGH before the name is stored.
            if (!ThemeUtils.getThemeName().equalsIgnoreCase("light")) {
                setAppMode(RefreshMode.HIGH);
            }
        } catch (Exception e) {
        }

        setThemeName(theme);
    }


    public void setPrevButton(ButtonAction page) {
        getTextSettings().prevButton = page;

        getNavigator().putString(
                "TextView",
                "BT.button.prev",
                getTextSettings().prevButton.name()
        );
    }


    public void setPrevLine(boolean isPrevLine) {
        getTextSettings().prevLine = isPrevLine;

        getNavigator().putBoolean(
                "TextView",
                "Page.PrevLine",
                getTextSettings().prevLine
        );
    }


    public void setArrangeReplace(boolean alarm) {
        getNavigator().putBoolean(
                "App",
                "Change.Arrange.Replace",
                alarm
        );
    }

    public void setZipThumb(boolean enabled) {
        setBooleanOption("File.Icon.Thumb.zip", enabled);
    }

    public void setFileInfoType(int mode) {
        getOptions().fileInfoType = mode;
        getNavigator().putInt(
                "App",
                "View.File.Info.Type",
                getOptions().fileInfoType
        );
    }


    /**
     * Keeps the records whose remark equals the text, in the original order, or in reverse order
     * when alarm is set. Every element must be a FileRecord, or the cast throws. The result is
     * always a new list.
     */
    public List filterList(Context context, List src, String text, boolean alarm) {
        PendingMessageHolder.initLibrary(context);

        List dst = new ArrayList<>();

        if (!alarm) {
            int size = src.size();
            for (int i = 0; i < size; i++) {
                FileRecord vo = (FileRecord) src.get(i);

                if (!TextUtils2.equalsNullable(vo.getRemark(), text, false)) {
                    continue;
                }

                dst.add(vo);
            }
        } else {
            for (int i = src.size() - 1; i >= 0; --i) {
                FileRecord vo = (FileRecord) src.get(i);

                if (!TextUtils2.equalsNullable(vo.getRemark(), text, false)) {
                    continue;
                }

                dst.add(vo);
            }
        }

        return dst;
    }


    public HistoryScope getAppMenuUi() {
        return HistoryScope.fromName(
                getNavigator().getString(
                        "App",
                        "App.Menu.UI",
                        HistoryScope.ALL.name()
                )
        );
    }

    public String getFavCateConfigSuffix() {
        return getEasyviewFile(".fav_cate.config");
    }


    public FileCountMode getRecyclerLayout(ListLayout type) {
        // Only GRID uses the grid count mode; every other layout, including null, uses the list
        // mode.
        if (type == ListLayout.GRID) {
            return getFileCountGridMode();
        }

        return getFileCountListMode();
    }


    public PriorityLevel getImageRotate() {
        return PriorityLevel.fromName(
                getNavigator().getString(
                        "ImageView",
                        "Image.Rotate.Level",
                        PriorityLevel.NORMAL.name()
                )
        );
    }


    public boolean isImageSharp() {
        return isSharpEffect(ViewType.IMAGE);
    }


    public DownloadMode getNetworkDownAll() {
        getOptions().downloadMode = DownloadMode.fromName(
                getNavigator().getString(
                        "App",
                        "Network.Down.All",
                        getOptions().downloadMode.name()
                )
        );

        return getOptions().downloadMode;
    }


    public AlphaLevel getBackImageAlpha() {
        getTextSettings().backImageAlpha = AlphaLevel.parse(
                getNavigator().getString(
                        "TextView",
                        "Color.Back.Image.Alpha",
                        getTextSettings().backImageAlpha.name()
                )
        );

        return getTextSettings().backImageAlpha;
    }


    public boolean isPageMovePreview() {
        return getNavigator().getBoolean(
                "TextView",
                "Page.Move.Preview",
                false
        );
    }


    public boolean isArrangeReplace() {
        // Reports false whenever not busy, whatever is stored.
        if (!isBusy()) {
            return false;
        }

        return getNavigator().getBoolean(
                "App",
                "Change.Arrange.Replace",
                false
        );
    }


    public boolean isZipThumbEnabled() {
        return readFlag("File.Icon.Thumb.zip");
    }


    public boolean isColorContrast(ViewType target) {
        // When not busy, it returns false, and the style flag keeps its previous value.
        if (!isBusy()) {
            return false;
        }

        return getStyleFor(target).colorContrast = getNavigator().getBoolean(
                getViewName(target),
                "View.Effect.Color.Contrast",
                false
        );
    }


    public boolean isGrayNormal(ViewType target) {
        getStyleFor(target).grayNormal = getTextArtEnabled(
                target,
                "Gray",
                "Normal",
                getStyleFor(target).grayNormal
        );

        return getStyleFor(target).grayNormal;
    }


    public boolean isLoading() {
        // Reports busy while either a load or an auto-save is in progress.
        return loading || autoSaveFlag;
    }


    public String getDictionaryName(Context context) {
        return getEntryStore().loadLastFile(context);
    }


    public void setMsgLevel(MessageLevel priority) {
        getNavigator().putString(
                "App",
                "App.Msg.Level",
                priority.name()
        );
    }

    public void setFinishReadDone(ResumeMode file) {
        getNavigator().putString(
                "App",
                "File.Finish.ReadDone",
                file.name());
    }

    public void setFullScreenMode(Context context, FullScreenMode value) {
        getOptions().fullScreen = value;
        getNavigator().putString(
                "App",
                "FullScreen",
                getOptions().fullScreen.name()
        );
    }

    public void setSplitScroll(boolean splitMode) {
        getNavigator().putBoolean(
                "ImageView",
                "Split.Scroll",
                splitMode
        );
    }

    public void setOptionButtonPosition(ButtonPosition position) {
        getOptions().buttonPosition = position;

        getNavigator().putString(
                "App",
                "Option.Button.Position",
                getOptions().buttonPosition.name()
        );
    }

    public void setBackColor(String color) {
        // An empty color is ignored and keeps the current value.
        if (color.isEmpty()) {
            return;
        }

        getTextSettings().backColor = color;

        getNavigator().putString(
                "TextView",
                "Color.Back",
                getTextSettings().backColor
        );
    }

    public void setPageMovePreview(boolean ignoreLastChar) {
        getNavigator().putBoolean(
                "TextView",
                "Page.Move.Preview",
                ignoreLastChar
        );
    }

    public void setTitleListPreset(ReplacePreset type) {
        getNavigator().putString(
                "App",
                "View.TitleList.preset",
                type.name()
        );
    }

    public void setTitleColor(String color) {
        // A null or empty color is stored as the "@TEXT_COLOR" token.
        if (color == null || color.isEmpty()) {
            color = "@TEXT_COLOR";
        }

        getNavigator().putString(
                "ImageView",
                "View.Title.Color",
                color
        );
    }


    public boolean openText(TEzViewText view, int jumpTime) {
        if (view == null) {
            return false;
        }

        try {
            // Returns false when the view is null, the file name does not parse, or saving throws.
            FileRecord path = FileRecord.parse(view.getFileName());

            if (path == null) {
                return false;
            }

            return saveReadPosition(view, path, jumpTime);
        } catch (Exception e) {
        }

        return false;
    }

    public void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        AppUtils.releaseWakeLock(wakeLock);
    }

    public long getCacheDuration(HistoryRetention expiry) {
        if (expiry == HistoryRetention.KEEP) {
            // -1 means the entries are kept with no expiry.
            return -1;
        }

        if (expiry == HistoryRetention.AUTO) {
            return 1000 * 60 * 60 * 8;
        }

        if (expiry == HistoryRetention.DAY) {
            return 1000 * 60 * 60 * 24;
        }

        if (expiry == HistoryRetention.DAY_3) {
            return 1000 * 60 * 60 * 24 * 3;
        }

        if (expiry == HistoryRetention.WEEK) {
            return 1000 * 60 * 60 * 24 * 7;
        }

        if (expiry == HistoryRetention.WEEK_2) {
            return 1000 * 60 * 60 * 24 * 14;
        }

        if (expiry == HistoryRetention.MONTH) {
            // From here on the cast to long is needed: 1000 * 60 * 60 * 24 * 30 is 2,592,000,000,
            // which is past the int maximum of 2,147,483,647. The shorter spans above still fit in
            // int; for example, 14 days is 1,209,600,000.
            return (long) 1000 * 60 * 60 * 24 * 30;
        }

        if (expiry == HistoryRetention.MONTH_2) {
            return (long) 1000 * 60 * 60 * 24 * 60;
        }

        if (expiry == HistoryRetention.MONTH_3) {
            return (long) 1000 * 60 * 60 * 24 * 90;
        }

        if (expiry == HistoryRetention.MONTH_6) {
            return (long) 1000 * 60 * 60 * 24 * 180;
        }

        // Any other value, including null, falls back to 2 days, which is 172,800,000 ms.
        return 1000 * 60 * 60 * 24 * 2;
    }

}
