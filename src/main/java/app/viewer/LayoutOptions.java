/*
 * Holds the viewer's page-layout, page-turn, tap, margin and auto-scroll settings with their
 * defaults as plain fields, with no logic of its own. The protected fields are reachable only
 * within app.viewer and from subclasses, while the public block at the end is open to any class.
 */
package app.viewer;

import app.reader.settings.PageTransition;
import app.reader.settings.AutoCropLevel;
import app.viewer.option.ColorOption;
import app.viewer.option.ExitPageMode;
import app.viewer.option.PageDirection;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReadingDirection;
import app.viewer.option.ScrollUnit;
import app.viewer.option.ViewLayout;
import app.image.AutoCrop;
import app.image.Clock;
import app.reader.settings.PageTurnEffect;
import app.reader.settings.ShortcutAction;

import com.alvario.easyview.ezview.EzViewOptions;

public class LayoutOptions {
    
    protected PageDirection scrollDirection = PageDirection.LEFT_RIGHT;
    protected ViewLayout textAlign = ViewLayout.AUTO;
    /**
     * Rotation and all four margins start at 0.
     */
    protected int viewRotate = 0;
    protected ColorOption backColorMode = ColorOption.BLACK;

    protected Clock imageQuality = Clock.AUTO;
    protected int cutCenter = 50;
    protected int marginLeft = 0;
    protected int marginRight = 0;
    protected int marginTop = 0;
    protected int marginBottom = 0;
    protected AutoCrop autoCropType = AutoCrop.LEVEL_1;
    protected PageTurnMethod pageMove = PageTurnMethod.TOP_BOTTOM;
    protected boolean pageMoveScroll = true;
    protected ReadingDirection viewDirection = ReadingDirection.VIEW_DIRECTION;
    protected PageTurnEffect overlayType = PageTurnEffect.NONE;
    protected boolean keepZoom = false;
    protected boolean pageMoveZoomIgnore = true;
    protected boolean fixedLayout = false;

    protected boolean twoPageSkip = false;
    protected boolean useSystemBar = true;
    /**
     * The unit for pageMoveMargin; with the defaults, that margin is 10 in PERCENT units.
     */
    protected EzViewOptions.SizeUnit pageMoveMarginType = EzViewOptions.SizeUnit.PERCENT;
    protected int pageMoveMargin = 10;

    /**
     * Left taps go back and right taps go forward by default.
     */
    protected ShortcutAction tapLeftAction = ShortcutAction.PAGE_PREV;
    protected ShortcutAction tapRightAction = ShortcutAction.PAGE_NEXT;
    protected ExitPageMode backAction = ExitPageMode.CLOSE;

    protected boolean hapticFeedback = true;

    protected boolean autoScrollButton = true;
    /**
     * 30 * 1000 evaluates to 30000.
     */
    protected int autoScrollTime = 30 * 1000;

    protected int autoScrollRepeat = 1;
    protected ScrollUnit scrollUnit = ScrollUnit.PAGE;
    protected int scrollOffset = 0;

    // read and written by BaseViewer
    public AutoCropLevel autoCropLevel = AutoCropLevel.NONE;
    /**
     * Like autoCropLevel above it, each public field starts at 0, false or a NONE or DEFAULT
     * constant.
     */
    public int orientation = 0;
    public PageTransition pageTransition = PageTransition.DEFAULT;
    public ViewLayout splitType = ViewLayout.NONE;
    public boolean ttsControlButton = false;
    public boolean twoPageMode = false;
    public boolean twoPageSizeCheck = false;
}
