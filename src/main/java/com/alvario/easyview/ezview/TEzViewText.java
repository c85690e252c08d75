package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import app.config.StorageHelper;
import app.files.FileType;
import app.image.AutoCrop;
import app.image.BitmapUtils;
import app.image.DecodeTarget;
import app.image.ScaleMode;
import app.reader.settings.PageType;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.option.PageDirection;
import app.viewer.option.ScrollMode;
import app.viewer.option.TapGestureDetector;
import com.alvario.easyview.MyApp;
import core.AppConfig;
import core.DocumentLauncher;
import decoder.BitmapDecoder;
import dialog.OpenDialog;
import download.SerialTaskQueue;
import imaging.DecodeOptions;
import layout.LayoutMode;
import menu.MenuBuilder;
import tts.text.DrawInfo;
import tts.text.HighlightType;
import tts.text.LineMetrics;
import tts.text.SpeechChunker;
import tts.text.TextAdapter;
import tts.text.TextItem;
import tts.text.TextPosition;
import tts.text.TextSplitMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TEzViewText extends BaseEzView {

    /**
     * Connects the generic text adapter to this view: the item count, each page's length and
     * change notices all come from the enclosing view.
     */
    private class PageAdapter extends TextAdapter {
        @Override
        protected int getItemCount() {
            return TEzViewText.this.getCount();
        }

        @Override
        protected TextItem createItem() {
            // Returns a fresh page object on every call, so items are never shared between slots.
            return new PageBitmap();
        }

        @Override
        protected int getItemLength(int index) {
            return TEzViewText.this.getPageLength(index);
        }

        @Override
        protected void notifyChanged() {
            TEzViewText.this.onPagesChanged();
        }
    }

    private static final PageType TEXT_TYPE = PageType.TEXT;
    private static final HighlightType defaultSelectMode = HighlightType.SELECT;

    private boolean autoScrolling = false;
    public boolean bitmapCacheOff = false;

    private final boolean enabledByDefault = true;
    private final long longPressMs = 200L;
    private final char dashChar = '-';
    private final boolean showRuler = true;
    private final int paddingLeft = 10;
    private final int paddingTop = 10;
    private final boolean useCache = false;
    private final int thresholdLow = 80;
    private final int thresholdMid = 96;
    private final int thresholdHigh = 130;
    private final int thresholdMin = 64;
    private boolean prepared = false;

    private final TextBuffer defaultTextBuffer = new TextBuffer();
    /**
     * Draws dashes 6 units long with 6-unit gaps, starting 1 unit into the pattern.
     */
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{6.0F, 6.0F}, 1.0F);

    private final RectF textBounds = new RectF();
    private final Paint cachePaint = new Paint();
    private final List lineList = new ArrayList<>();
    private final DrawInfo drawInfo = new DrawInfo();
    private final List lineInfoList = new ArrayList<>();
    /**
     * Holds one slot for every possible char value, 0 through 65535, so any UTF-16 code unit can
     * index it directly without a bounds check.
     */
    private final float[] charWidths = new float[65536];
    private final ViewOptions option = new ViewOptions();
    private final List bookmarks = new ArrayList<>();
    private final List pageItems = new ArrayList<>();
    private final PageAdapter pageCache = new PageAdapter();
    private final AttributeMap parseState = new AttributeMap();
    private final TextPoint selectionStart = new TextPoint();
    private final TextPoint selectionEnd = new TextPoint();
    private final char[] charPair = new char[2];
    private final LineMetrics lineMetrics = new LineMetrics();
    private final TextPosition lineTracker = new TextPosition();
    private final TextPosition bottomMargin = new TextPosition();
    private final RectF drawRect = new RectF();
    /**
     * These are sized from getWidth() and getHeight() while the object is still being constructed,
     * before any layout pass, so both start as empty rectangles.
     */
    private final Rect viewRect = new Rect(0, 0, getWidth(), getHeight());
    private final Rect clipRect = new Rect(0, 0, getWidth(), getHeight());
    private final Canvas canvas = new Canvas();
    private final AttributeMap attributeCache = new AttributeMap();
    private final Rect clipRect2 = new Rect();
    private final Rect bitmapSrc = new Rect();
    private final Rect destRect = new Rect();
    private final Rect bounds = new Rect();

    public boolean isCursorVisible = false;
    /**
     * Starts out pointing at the view's own buffer, so it is not null before any text is loaded.
     */
    public TextBuffer textBuffer = defaultTextBuffer;
    public float textScale = 1.0f;
    public String currentFile = "";
    public boolean fastMode = false;
    public String encodeName = "";
    public boolean loaded = false;
    public int cursorStart = -1;
    public int charPosition = 0;
    public int currentRow = 0;
    public int currentPage = 0;
    public int scrollOffset = -1;
    public int cursorRow = -1;
    public boolean autoScrolling2 = false;
    public boolean drawEnabled = true;
    public boolean vertical = false;
    public LayoutMode writingMode = LayoutMode.AUTO;

    protected boolean stretchText = false;
    protected int charSpacing = 0;

    private Bitmap backImage = null;
    private Bitmap decodeBitmap = null;
    private Bitmap backBuffer = null;
    private Bitmap pageBitmap = null;
    private TextSplitMode currentPage2 = null;

    public Paint textPaint = null;

    private GestureListener gestureListener = null;
    private TapGestureDetector cursorOverlay = null;
    private ScaleGestureDetector scaleDetector = null;
    private BlockListener pendingTask = null;

    private int bookmarkOffset = 0;
    private int gridGap = 0;
    private int columnWidth = 0;
    private int cellSize = 0;
    private int lineHeight = 0;
    private int colWidth = 0;

    private float ascentPx = 0.0f;
    private float descentPx = 0.0f;
    private float indentWidth = 0.0f;
    private float bottomPx = 0.0f;
    private float halfLinePx = 0.0f;
    private float baselinePx = 0.0f;

    private int columnCount = 0;
    private int columnCount2 = 0;
    private int charIndex = 0;
    private boolean autoSize = false;

    private int pendingPage2 = 0;
    private int pendingLine = 0;
    private int cursorIndex2 = 0;
    private LayoutMode autoVerticalMode = LayoutMode.AUTO;

    private float wordSpacing = 0.0f;
    private float charSpacing2 = 0.0f;

    private boolean blinking = false;
    private boolean cursorVisible = false;
    private volatile boolean animating2 = false;
    private volatile boolean redrawPending = false;
    private TextView textView = null;
    private boolean drawnAny = false;
    private boolean hitFound = false;

    private String alignment = "";
    private String fontFace = "";
    private boolean bold2 = false;
    private String fontColorHex = "";
    private String bookmark = "";
    private String highlightText = "";
    private String anchor = "";
    private int arrangeMode = 0;
    private boolean isDrawing = false;
    private int animationStep = 1;

    private Timer autoScrollTimer = null;
    private boolean autoScrolling3 = false;
    private Timer flingTimer = null;
    private int cursorIndex = -1;
    private AutoScrollTask autoScrollTask = null;
    private boolean scrollLocked = false;
    private int pendingPage = 1;

    private long lastTouchTime = 0;
    private long lastDrawTime = 0;
    private long animStartTime = 0;
    private float animFrom = -1;
    private float animTo = -1;
    private int animSteps = 0;

    private float charHeight = 0;
    private float dragY = 0.0f;
    private boolean dragging = false;
    private boolean genFuriApplied = false;

    private BitmapDecoder.Source bitmapSource = null;
    private boolean dirty = false;
    private PageTurnTask listener = null;

    private String cachedText = "";
    private String cachedTag = "";
    public boolean directDraw = false;

    private boolean decompose = false;
    private String backColorHex = "";
    private boolean fitToWidth = false;
    private float touchValue = 0.0f;
    private boolean pageMoving = false;
    private boolean autoScroll2 = false;

    private SpeechChunker pageListener = null;

    private final Object lock = new Object();
    private SerialTaskQueue animator = null;
    private final List loadedMarks = new ArrayList<>();
    private final SerialTaskQueue cursorInfo = new SerialTaskQueue();
    private int loadedPage = -1;

    public TEzViewText(Context context) {
        super(context);
        pageType = TEXT_TYPE;
        // This also sets the static default shared by every view, so constructing a text view
        // changes the default file type for all of them.
        BaseEzView.defaultFileType = fileType = FileType.TEXT;
        // Runs after the page and file type are set, so initialisation already sees this view as a
        // text view.
        initTextView();
    }

    /**
     * Static entry point that reads the view's app settings for the given first-call flag.
     */
    static ScrollMode getTextLayout(TEzViewText view, boolean isFirst) {
        return view.getAppSettings(isFirst);
    }

    private void flushCache() {
        // Clears the parse state and ignores any exception, so clearing never fails for the
        // caller.
        try {
            parseState.clear();
        } catch (Exception ignore) {
        }
    }

    /**
     * Takes the auto-crop and scale mode from the global config at the moment of the call.
     */
    private static boolean addMenuItems(Context context, List items, Point touchPosition, int viewWidth, int viewHeight) {
        return buildMenuItems(context, items, touchPosition, viewWidth, viewHeight,
                MyApp.config.getAutoCrop(), MyApp.config.getScaleMode());
    }

    // Reading direction is reversed only when the option is on and the layout runs right to left
    private boolean isReverseDirection() {
        if (!MyApp.config.isRtlSupported()) {
            return false;
        }
        // Vertical text uses the writing mode to decide direction, while horizontal text uses the
        // page direction.
        if (vertical) {
            return writingMode == LayoutMode.VERT_RTL;
        }
        return getViewDirect() == PageDirection.RIGHT_LEFT;
    }

    /**
     * Static entry point that only schedules the snap to the nearest line.
     */
    static void refreshText(TEzViewText textView) {
        textView.scheduleSnapToLine();
    }

    /**
     * Fills items with one decode options entry, then the menu entries enabled for text pages.
     * Every flag is read from the global config each time this is called.
     */
    private static boolean buildMenuItems(Context context, List items, Point touchPosition, int viewWidth, int viewHeight,
                                          AutoCrop autoCrop, ScaleMode scaleMode) {
        // Any exception ends the build early and leaves the list holding whatever was added before
        // it. The caller gets no sign of this.
        try {
            AppConfig config = MyApp.config;
            PageType type = TEXT_TYPE;
            boolean showInfo = config.isInfoMenuShown(type);
            boolean showSlideShow = MyApp.config.isSlideShowMenuShown(type);
            boolean showRefresh = MyApp.config.isRefreshMenuShown(type);
            boolean showAutoScroll = MyApp.config.isAutoScrollMenuShown(type);
            boolean showColor = MyApp.config.isColorMenuShown(type);
            boolean showInvert = MyApp.config.isInvertMenuShown(type);
            boolean showBookmark = MyApp.config.isBookmarkMenuShown(type);
            boolean showFontSize = MyApp.config.isFontSizeMenuShown(type);
            boolean showFont = MyApp.config.isFontMenuShown(type);
            boolean showLineSpacing = MyApp.config.isLineSpacingMenuShown(type);
            boolean showBrightness = MyApp.config.isBrightnessMenuShown(type);
            boolean showNegative = MyApp.config.isNegativeMenuShown(type);
            boolean showScaleDown = MyApp.config.isScaleDownMenuShown(type);
            boolean showScaleUp = MyApp.config.isScaleUpMenuShown(type);
            boolean showScaleFit = MyApp.config.isScaleFitMenuShown(type);
            boolean showScreenDown = MyApp.config.isScreenDownMenuShown(type);
            boolean showScreenUp = MyApp.config.isScreenUpMenuShown(type);
            boolean showFitVertical = MyApp.config.isFitVerticalMenuShown(type);
            boolean showFitHorizontal = MyApp.config.isFitHorizontalMenuShown(type);
            boolean showFitBoth = MyApp.config.isFitBothMenuShown(type);
            boolean showTheme = MyApp.config.isThemeMenuShown(type);
            // Refresh and slide show are exclusive: when refresh is shown, slide show is left out.
            if (showRefresh) {
                showSlideShow = false;
            }
            boolean showTopAction = MyApp.config.isTopActionShown(type);
            boolean showBottomAction = MyApp.config.isBottomActionShown(type);
            boolean showLeftAction = MyApp.config.isLeftActionShown(type);
            boolean showRightAction = MyApp.config.isRightActionShown(type);
            boolean showCenterAction = MyApp.config.isCenterActionShown(type);

            DecodeTarget target = DecodeTarget.NONE;
            Rect rect = new Rect();
            // This options entry is added before any menu entry, so it is always first in the
            // list. It is still added when every menu flag is off.
            items.add(DecodeOptions.create(target, viewWidth, viewHeight)
                    .setFilter(true)
                    .setMutable(false)
                    .setRotation(0)
                    .setSampleSize(1)
                    .setQuality(50)
                    .setCropRect(rect)
                    .setPadding(0)
                    .setAutoCrop(autoCrop)
                    .setScaleMode(scaleMode));

            // Some items are hidden when the touch position carries flag 8192
            if (BitmapUtils.hasFlag(touchPosition, 8192)) {
                showAutoScroll = false;
                showColor = false;
                showInvert = false;
                showBrightness = false;
                showNegative = false;
                showTheme = false;
            }
            if (showTheme) {
                MenuBuilder.addTheme(items);
            }
            if (showBrightness) {
                MenuBuilder.addBrightness(items);
            }
            if (showNegative) {
                MenuBuilder.addInvert(items);
            }
            if (showColor) {
                MenuBuilder.addColor(items);
            }
            if (showInvert) {
                MenuBuilder.addInvert(items);
            }
            if (showAutoScroll) {
                MenuBuilder.addAutoScroll(items);
            }
            if (showSlideShow) {
                MenuBuilder.addSlideShow(items);
            }
            if (showRefresh) {
                MenuBuilder.addRefresh(items);
            }
            if (showFont) {
                MenuBuilder.addFont(items);
            }
            if (showLineSpacing) {
                MenuBuilder.addLineSpacing(items);
            }
            if (showTopAction) {
                MenuBuilder.addTopAction(items, MyApp.config.getTopAction(type));
            }
            if (showBottomAction) {
                MenuBuilder.addBottomAction(items, MyApp.config.getBottomAction(type));
            }
            if (showLeftAction) {
                MenuBuilder.addLeftAction(items, MyApp.config.getLeftAction(type));
            }
            if (showRightAction) {
                MenuBuilder.addRightAction(items, MyApp.config.getRightAction(type));
            }
            if (showCenterAction) {
                MenuBuilder.addCenterAction(items, MyApp.config.getCenterAction(type));
            }
            if (showInfo) {
                MenuBuilder.addInfo(items);
            }
            if (showBookmark) {
                MenuBuilder.addBookmark(items);
            }
            if (showFontSize) {
                MenuBuilder.addFontSize(items);
            }
            // Only the first enabled scale or fit option is added, because the rest of the chain
            // is skipped once one matches. Reordering these branches changes which option appears.
            if (showScaleDown) {
                MenuBuilder.addScaleDown(items);
            } else if (showScaleUp) {
                MenuBuilder.addScaleUp(items);
            } else if (showScaleFit) {
                MenuBuilder.addScaleFit(items);
            } else if (showScreenDown) {
                MenuBuilder.addScreenDown(items);
            } else if (showScreenUp) {
                MenuBuilder.addScreenUp(items);
            } else if (showFitVertical) {
                MenuBuilder.addFitVertical(items);
            } else if (showFitHorizontal) {
                MenuBuilder.addFitHorizontal(items);
            } else if (showFitBoth) {
                MenuBuilder.addFitBoth(items);
            }
        } catch (Exception e) {
        }
        // The result is always false, whether or not any items were added.
        return false;
    }

    /**
     * Opens the current file either through the document launcher or directly. Any exception is
     * swallowed, so a failed open leaves the view as it was.
     */
    private void openCurrentFile(boolean restore, boolean force, boolean silent) {
        try {
            boolean autoOpen = MyApp.config.isAutoOpen();
            // A file reported as remote goes through the document launcher using the configured
            // open mode and returns early. The auto-open setting and the silent flag play no part
            // on this path.
            if (StorageHelper.isRemote(getContext(), getFileName())) {
                DocumentLauncher.getInstance().open(getRootActivity(), MyApp.config.getOpenMode(),
                        new OpenDialog.Listener() {}, getFileName(), restore, false);
                return;
            }
            // A local file is opened in place, using the auto-open setting read just above.
            openFile(getFileName(), restore, autoOpen, silent, false);
        } catch (Exception e) {
        }
    }

    /**
     * Static entry point that passes a named bitmap to the view's load handler.
     */
    static void applyBitmap(TEzViewText textView, String name, Bitmap bitmap) {
        textView.onBitmapLoaded(name, bitmap);
    }

    private boolean addContextMenu(List items, Point touchPosition) {
        // The float maximum sizes are cast to int, so fractions are dropped. For example, 1079.6
        // becomes 1079.
        return addMenuItems(getContext(), items, touchPosition, (int) getViewMaxWidth(), (int) getViewMaxHeight());
    }

    private void reload(boolean restore) {
        // The second argument is always false here; only the restore flag is passed through.
        reloadView(restore, false);
    }
}
