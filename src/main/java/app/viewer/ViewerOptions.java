package app.viewer;

import app.reader.settings.PageTurnEffect;

import app.files.FileSortMode;
import app.files.TitleMode;
import app.reader.settings.BackKeyAction;
import app.reader.settings.BackgroundTheme;
import app.reader.settings.CapitalMode;
import app.reader.settings.ConfirmMode;
import app.reader.settings.ConflictPolicy;
import app.reader.settings.CornerPosition;
import app.reader.settings.FileAction;
import app.reader.settings.FileFilterType;
import app.reader.settings.FileOpenMode;
import app.reader.settings.HistoryRetention;
import app.reader.settings.IconSize;
import app.reader.settings.ImageFitMode;
import app.reader.settings.InfoDisplayMode;
import app.reader.settings.InputGesture;
import app.reader.settings.ListMode;
import app.reader.settings.MarkerStyle;
import app.reader.settings.MenuTab;
import app.reader.settings.NotchMode;
import app.reader.settings.ProgressPercent;
import app.reader.settings.ReadFilter;
import app.reader.settings.RefreshMode;
import app.reader.settings.ResetMode;
import app.reader.settings.ScanScope;
import app.reader.settings.SelectMode;
import app.reader.settings.StartupView;
import app.reader.settings.TabCloseMode;
import app.reader.settings.TargetScope;
import app.reader.settings.TextSize;
import app.reader.settings.VerticalAlign;
import app.viewer.option.ThemeMode;
import app.viewer.option.TouchAction2;
import pen.gesture.PenGestureAction;

import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.SplitMode;

/**
 * Plain holder of viewer settings and their defaults, with no behaviour. The first six flags are
 * public; the rest are visible to the package and subclasses.
 */
public class ViewerOptions {
    public boolean enableSwipe = true;
    public boolean enableZoom = true;
    public boolean enableDoubleTap = true;
    public boolean enableLongPress = true;
    public boolean enableVolumeKey = true;
    public boolean keepScreenOn = false;
    protected boolean fullscreen = false;
    protected ReadFilter pageTurnMode = ReadFilter.NONE;

    protected boolean showStatusBar= false;
    protected TitleMode titleMode = TitleMode.FILENAME;

    protected boolean showThumbnail = false;
    protected boolean useCache = false;
    /**
     * Final, so it always holds ViewerDefaults.defaultViewMode and cannot be reassigned per
     * instance.
     */
    protected final TextSize backgroundStyle =  ViewerDefaults.defaultViewMode;
    protected ImageFitMode imageFit = ImageFitMode.FIT_CENTER;
    protected ScanScope folderMode = ScanScope.SUBFOLDER;
    protected RefreshMode quality = RefreshMode.HIGH;
    protected MenuTab startMenu = MenuTab.MENU_TAB_FILE;
    protected String lastPath = "";
    protected ConfirmMode confirmMode = ConfirmMode.CONFIRM;
    protected FileOpenMode openAction = FileOpenMode.OPEN_FILE;
    protected ResetMode duplicateAction = ResetMode.KEEP;
    protected TabCloseMode exitAction = TabCloseMode.CLOSE;
    protected ConflictPolicy saveMode = ConflictPolicy.OVERWRITE;

    protected boolean autoRotate = false;

    protected boolean showToolbar = true;
    protected FileAction tapAction = FileAction.NONE;

    protected HistoryRetention scrollMode = HistoryRetention.AUTO;
    protected HistoryRetention historyKeep = HistoryRetention.DAY_3;

    protected HistoryRetention cacheKeep = HistoryRetention.KEEP;

    protected BackgroundTheme colorMode = BackgroundTheme.AUTO;
    protected MarkerStyle buttonStyle = MarkerStyle.ICON;
    protected CapitalMode shortcutType = CapitalMode.NONE;
    protected StartupView fileOpenMode = StartupView.OPEN;
    protected ListMode navMode = ListMode.DIRECT;
    protected ListLayoutType listOrientation = ListLayoutType.VERT;
    protected SplitMode gridOrientation = SplitMode.HORZ;
    protected int displayIndex = 0;
    protected FileFilterType filterType = FileFilterType.ALL;

    protected boolean showPageNumber = true;
    protected boolean showFileName = true;
    protected boolean showProgress = true;
    protected boolean showClock = true;
    protected boolean showBattery = true;
    protected boolean showPageInfo = true;
    protected boolean showTitle = true;

    protected TargetScope doubleTapAction = TargetScope.NONE;

    protected SelectMode selectMode = SelectMode.ALL;

    protected FileSortMode sortBy = FileSortMode.NAME;
    protected app.viewer.option.SortOrder viewSortBy = app.viewer.option.SortOrder.NAME;
    protected ThemeMode themeMode = ThemeMode.SYSTEM;

    protected boolean hideOnScroll = false;
    protected boolean useVolumeScroll = false;

    protected boolean useTts = false;
    protected boolean ttsAutoPlay = false;

    protected int columnCount = 1;
    protected PenGestureAction leftTapAction = PenGestureAction.PAGE_MOVE;
    protected PenGestureAction centerTapAction2 = PenGestureAction.PAGE_MOVE;
    protected PenGestureAction rightTapAction2 = PenGestureAction.PAGE_NEXT;
    protected PenGestureAction leftSwipeAction2 = PenGestureAction.PAGE_PREV;
    protected IconSize iconSize = IconSize.SMALL;
    protected PageTurnEffect effectType = PageTurnEffect.NONE;

    protected boolean hasFooter = false;

    protected boolean useCustomFont = false;
    protected boolean useSmoothScroll = true;

    protected InputGesture inputGesture = InputGesture.TOUCH;
    protected boolean showCornerInfo = false;
    protected CornerPosition cornerPosition = CornerPosition.TOP_RIGHT;
    /**
     * Defaults match progressPercent (60 and PER_60); changing one default without the other
     * leaves them out of step.
     */
    protected int progressValue = 60;
    protected ProgressPercent progressPercent = ProgressPercent.PER_60;
    protected VerticalAlign verticalAlign = VerticalAlign.BOTTOM;
    protected NotchMode notchMode = NotchMode.AUTO;
    protected InfoDisplayMode infoDisplayMode = InfoDisplayMode.FULL;
    protected boolean showInfo = true;
    protected boolean infoOverlay = false;
    protected int infoIndex = 0;
    protected long firstTime = 0L;
    protected long lastTime = 0L;
    protected boolean timeChecked = false;
    /**
     * Start at -1, outside any zero-based index.
     */
    protected int firstIndex = -1;
    protected int lastIndex = -1;
    protected boolean touchEnabled = true;
    protected boolean keyEnabled = true;
    protected boolean gestureEnabled = false;
    protected boolean tapEnabled = true;

    protected TouchAction2 volumeUpAction = TouchAction2.NONE;
    protected boolean pendingSave = false;
    protected TouchAction2 toolbarAction = TouchAction2.VIEW_OPTION;
    protected TouchAction2 ttsAction = TouchAction2.TTS_PLAY_PAUSE;
    protected TouchAction2 longPressAction = TouchAction2.NONE;
    protected TouchAction2 swipeUpAction = TouchAction2.PAGE_NEXT;
    protected TouchAction2 swipeDownAction = TouchAction2.NONE;

    protected boolean allowEdit = false;
    protected boolean allowRotate = true;
    protected boolean allowZoom = true;
    protected boolean allowPrint = false;
    protected boolean allowShare = true;
    protected boolean allowBookmark = false;
    protected boolean allowSearch = false;
    protected BackKeyAction exitConfirmType = BackKeyAction.PREV_PATH_CLOSE_CONFIRM;
    protected boolean allowExit = true;
}
