/*
 * Holds the file-list, viewer, input, thumbnail and display settings with their defaults as plain
 * fields, with no logic of its own. The input toggles at the top and the thumbnail flags at the
 * end are public. Most list and display options are protected, and so reachable only from
 * app.viewer and subclasses. The block from lastSavedTime on is public, and most of its fields
 * start at false, 0 or a DEFAULT, NONE or NORMAL constant.
 */
package app.viewer;

import app.viewer.option.NameSource;

import com.alvario.easyview.recyclerview.ListSplit;
import app.reader.settings.StartupMode;
import app.reader.settings.PageDirection;
import app.reader.settings.NextFileMode;
import app.reader.settings.IconScale;
import app.reader.settings.HistoryDbMode;
import app.reader.settings.FileNextMode;
import app.reader.settings.DownloadMode;
import app.reader.settings.ButtonPosition;
import app.reader.settings.PageTurnEffect;

import app.files.SortOrder;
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
import app.theme.CacheSize;
import app.viewer.option.TouchAction2;
import pen.gesture.PenGestureAction;

import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.SplitMode;

public class ViewerOptions {
    /**
     * The five input toggles start on, while keepScreenOn starts off.
     */
    public boolean enableSwipe = true;
    public boolean enableZoom = true;
    public boolean enableDoubleTap = true;
    public boolean enableLongPress = true;
    public boolean enableVolumeKey = true;
    public boolean keepScreenOn = false;
    protected boolean historyAutoDelete = false;
    protected ReadFilter pageTurnMode = ReadFilter.NONE;

    protected boolean checkChangedOnOpen= false;
    protected TitleMode searchType = TitleMode.FILENAME;

    protected boolean showThumbnail = false;
    protected boolean useCache = false;
    /**
     * Final, so each instance keeps the ViewerDefaults.defaultViewMode value read when it is
     * built, and no code can reassign it.
     */
    protected final TextSize backgroundStyle =  ViewerDefaults.defaultViewMode;
    protected ImageFitMode imageFit = ImageFitMode.FIT_CENTER;
    protected ScanScope folderMode = ScanScope.SUBFOLDER;
    protected RefreshMode quality = RefreshMode.HIGH;
    protected MenuTab startMenu = MenuTab.MENU_TAB_FILE;
    /**
     * Starts as an empty string rather than null.
     */
    protected String lastPath = "";
    protected ConfirmMode startup = ConfirmMode.CONFIRM;
    protected FileOpenMode openAction = FileOpenMode.OPEN_FILE;
    protected ResetMode duplicateAction = ResetMode.KEEP;
    protected TabCloseMode exitAction = TabCloseMode.CLOSE;
    protected ConflictPolicy saveMode = ConflictPolicy.OVERWRITE;

    protected boolean autoRotate = false;

    protected boolean showToolbar = true;
    protected FileAction tapAction = FileAction.NONE;

    /**
     * The three retention settings have different defaults: cacheTime AUTO, historyKeep DAY_3 and
     * cacheKeep KEEP.
     */
    protected HistoryRetention cacheTime = HistoryRetention.AUTO;
    protected HistoryRetention historyKeep = HistoryRetention.DAY_3;

    protected HistoryRetention cacheKeep = HistoryRetention.KEEP;

    protected BackgroundTheme naviBarColor = BackgroundTheme.AUTO;
    protected MarkerStyle buttonStyle = MarkerStyle.ICON;
    protected CapitalMode fileNameType = CapitalMode.NONE;
    protected StartupView fileOpenMode = StartupView.OPEN;
    protected ListMode quickPathMode = ListMode.DIRECT;
    /**
     * The list and the grid start with different orientations, VERT and HORZ.
     */
    protected ListLayoutType listOrientation = ListLayoutType.VERT;
    protected SplitMode gridOrientation = SplitMode.HORZ;
    protected int displayIndex = 0;
    protected InfoDisplayMode filterType = InfoDisplayMode.ALL;

    /**
     * Each of these seven display flags starts true.
     */
    protected boolean showPageNumber = true;
    protected boolean showFileName = true;
    protected boolean highlightDone = true;
    protected boolean showClock = true;
    protected boolean showBattery = true;
    protected boolean showPageInfo = true;
    protected boolean listProgressShown = true;

    protected TargetScope tileThumbOnly = TargetScope.NONE;

    protected SelectMode listToolbar = SelectMode.ALL;

    protected SortOrder sortBy = SortOrder.NAME;
    protected NameSource viewSortBy = NameSource.NAME;
    protected CacheSize themeMode = CacheSize.SYSTEM;

    protected boolean titlePagePercent = false;
    protected boolean titleTimeShown = false;

    protected boolean useTts = false;
    protected boolean ttsAutoPlay = false;

    protected int columnCount = 1;
    /**
     * The vertical air action and the centre tap both start at PAGE_MOVE, the right tap at
     * PAGE_NEXT and the left swipe at PAGE_PREV.
     */
    protected PenGestureAction spenAirVert = PenGestureAction.PAGE_MOVE;
    protected PenGestureAction centerTapAction2 = PenGestureAction.PAGE_MOVE;
    protected PenGestureAction rightTapAction2 = PenGestureAction.PAGE_NEXT;
    protected PenGestureAction leftSwipeAction2 = PenGestureAction.PAGE_PREV;
    protected IconSize iconSize = IconSize.SMALL;
    protected PageTurnEffect fileAnimation = PageTurnEffect.NONE;

    protected boolean mouseEnabled = false;

    protected boolean touchSoundMute = false;
    protected boolean useSmoothScroll = true;

    protected InputGesture runType = InputGesture.TOUCH;
    protected boolean showCornerInfo = false;
    protected CornerPosition optionButtonPosition = CornerPosition.TOP_RIGHT;
    /**
     * Starts at 60, the same figure as controlAlpha's PER_60 default.
     */
    protected int progressValue = 60;
    protected ProgressPercent controlAlpha = ProgressPercent.PER_60;
    protected VerticalAlign barPosition = VerticalAlign.BOTTOM;
    protected NotchMode notchMode = NotchMode.AUTO;
    protected InfoDisplayMode infoDisplayMode = InfoDisplayMode.FULL;
    protected boolean showInfo = true;
    protected boolean infoOverlay = false;
    protected int infoIndex = 0;
    /**
     * Both times start at 0L with timeChecked false. The first and last indexes start at -1, which
     * lies outside any zero-based index.
     */
    protected long firstTime = 0L;
    protected long lastTime = 0L;
    protected boolean timeChecked = false;
    protected int firstIndex = -1;
    protected int lastIndex = -1;
    protected boolean touchEnabled = true;
    protected boolean keyEnabled = true;
    protected boolean gestureEnabled = false;
    protected boolean tapEnabled = true;

    /**
     * Of the mouse bindings, only right, middle and forward have actions by default (VIEW_OPTION,
     * TTS_PLAY_PAUSE and PAGE_NEXT); left, wheel and back are NONE.
     */
    protected TouchAction2 mouseLeftAction = TouchAction2.NONE;
    protected boolean pendingSave = false;
    protected TouchAction2 mouseRightAction = TouchAction2.VIEW_OPTION;
    protected TouchAction2 mouseMiddleAction = TouchAction2.TTS_PLAY_PAUSE;
    protected TouchAction2 mouseWheelScroll = TouchAction2.NONE;
    protected TouchAction2 mouseForwardAction = TouchAction2.PAGE_NEXT;
    protected TouchAction2 mouseBackAction = TouchAction2.NONE;

    /**
     * Rotate, share, exit and Bluetooth detection start on, while edit, print, bookmark and search
     * start off.
     */
    protected boolean allowEdit = false;
    protected boolean allowRotate = true;
    protected boolean btDetect = true;
    protected boolean allowPrint = false;
    protected boolean allowShare = true;
    protected boolean allowBookmark = false;
    protected boolean allowSearch = false;
    protected BackKeyAction exitConfirmType = BackKeyAction.PREV_PATH_CLOSE_CONFIRM;
    protected boolean allowExit = true;

    // read and written by BaseViewer
    public long lastSavedTime = 0L;
    /**
     * Starts at HIGH, like the protected quality field.
     */
    public RefreshMode appMode = RefreshMode.HIGH;
    public boolean autoBrightness = false;
    public boolean bluetoothEnabled = false;
    public boolean btKeep = false;
    public boolean btPlayDisabled = false;
    public boolean btWait = false;
    public boolean pageMovePercent = false;
    public boolean brightSwipe = false;
    public boolean deviceShown = false;
    public boolean downloadOnWifi = false;
    public boolean hasSavedBrightness = false;
    public boolean highlightOld = false;
    public boolean keepHistory = false;
    public boolean listOnWifi = false;
    public boolean needsRestart = false;
    public boolean playToggleEnabled = false;
    public boolean readDateShown = false;
    public boolean resumeButtonDisabled = false;
    public boolean searchPath = false;
    public boolean searchZip = false;
    public boolean showDevice = false;
    public boolean showPreview = false;
    public boolean showReadDate = false;
    public boolean titleMargin = false;
    public boolean titleOverlay = false;
    public boolean popupMode = false;
    public boolean listGesture = false;
    public boolean volumeKeyEnabled = false;
    public ButtonPosition buttonPosition = ButtonPosition.DEFAULT;
    /**
     * Like cacheKeep, this retention setting starts at KEEP.
     */
    public HistoryRetention cacheDownTime = HistoryRetention.KEEP;
    public PenGestureAction spenAirHorz = PenGestureAction.NONE;
    public PenGestureAction spenButtonDouble = PenGestureAction.NONE;
    public PenGestureAction spenButton = PenGestureAction.NONE;
    public NotchMode displayMode = NotchMode.NORMAL;
    public NotchMode fullScreen = NotchMode.NORMAL;
    public DownloadMode downloadMode = DownloadMode.DEFAULT;
    public int fileInfoType = 0;
    public int optionButtonAlpha = 0;
    public int pageOffset = 0;
    public int screenBright = 0;
    public int systemBrightness = 0;
    public int timeoutSec = 0;
    public FileNextMode fileNextMode = FileNextMode.DEFAULT;
    public MarkerStyle folderIconType = MarkerStyle.NONE;
    public HistoryDbMode historyDbMode = HistoryDbMode.DEFAULT;
    public IconScale iconScale = IconScale.DEFAULT;
    public long lastOpenedTime = 0L;
    public long lastTouchTime = 0L;
    public long refreshUntil = 0L;
    public long screenOffMinutes = 0L;
    /**
     * One of the few fields in this block that starts at AUTO.
     */
    public PageDirection screenOrientation = PageDirection.AUTO;
    public ListSplit listSplit = ListSplit.DEFAULT;
    public NextFileMode nextFile = NextFileMode.DEFAULT;
    /**
     * Starts at 0f, with hasSavedBrightness false.
     */
    public float savedBrightness = 0f;
    public StartupMode startupMode = StartupMode.DEFAULT;
    public IconSize titleFontSize = IconSize.SMALL;
    public StartupView zipOpenMode = StartupView.OPEN;

    /** Whether the file tab shows thumbnails of ZIPs, EPUBs, PDFs, images and other files. */
    public boolean thumbZip = true;
    /**
     * Like thumbZip, each of these starts true.
     */
    public boolean thumbEpub = true;
    public boolean thumbPdf = true;
    public boolean thumbImage = true;
    public boolean thumbOther = true;
    /** Whether thumbnails are dimmed in the dark themes. */
    public boolean dimThumbs = false;
}
