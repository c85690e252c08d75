package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import bitmap.BitmapSource;
import com.alvario.ezlib.component.TEzCursorButton;
import download.SerialTaskQueue;
import app.files.FileType;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import layout.LayoutMode;
import option.CursorGravity;
import app.viewer.option.TapGestureDetector;
import app.reader.settings.PageType;
import app.text.AttributeMap;
import app.text.TextBuffer;
import tts.DrawInfo;
import tts.PageBase;
import tts.PageState;
import tts.PagerBase;
import tts.Picker;
import tts.text.SpeechChunker;
import tts.SvgDecoder;
import tts.TextItem;
import util.ViewUtils;

public class TEzViewText extends BaseEzView {
    private static final PageType TEXT_TYPE = PageType.TEXT;
    private final boolean autoWrap;
    private final long longPressDelay;
    private final char dashChar;
    private final boolean showRuler;
    private final int paddingLeft;
    private final int paddingTop;
    private final boolean useCache;
    private final int defaultWidth;
    private final int defaultHeight;
    private final int maxLines;
    private final int maxCharsPerLine;
    private boolean measured;
    private final TextBuffer defaultPosition;
    private final DashPathEffect dashEffect;
    private final RectF textBounds;
    private final Paint cachePaint;
    private final List lineList;
    private final DrawInfo drawInfo;
    private final List lineInfoList;
    private final float[] charWidths;
    private final TextOption option;
    private final List bookmarks;
    private final List pageItems;
    private final PageAdapter pageCache;
    private final AttributeMap parseState;
    private final CursorHandle leftCursor;
    private final CursorHandle rightCursor;
    private final char[] charBuffer;
    private final Picker canvasState;
    private final SvgDecoder lineTracker;
    private final SvgDecoder bottomMargin;
    private final RectF drawRect;
    private final Rect viewRect;
    private final Rect clipRect;
    private final Canvas canvas;
    private final AttributeMap layoutHelper;
    private final Rect clipRect2;
    private final Rect bitmapSrc;
    private final Rect destRect;
    private final Rect bounds;
    public boolean modified;
    public TextBuffer textBuffer;
    public float textScale;
    public String encodeName;
    public boolean bold;
    public String marker;
    public boolean showMarker;
    public int cursorStart;
    public int charPosition;
    public int currentRow;
    public int currentPage;
    public int scrollOffset;
    public int cursorRow;
    public boolean autoScrolling2;
    public boolean drawEnabled;
    public boolean vertical;
    public LayoutMode writingMode;
    protected boolean stretchText;
    protected int charSpacing;
    private Bitmap backImage;
    private Bitmap bitmapB;
    private Bitmap backBuffer;
    private Bitmap pageBitmap;
    private PageState pageState;
    public Paint textPaint;
    private GestureListener gestureListener;
    private TapGestureDetector tapDetector;
    private ScaleGestureDetector scaleDetector;
    private WorkTask workTask;
    private int gridGap;
    private int columnWidth;
    private int cellSize;
    private int lineHeight;
    private int colWidth;
    private int bookmarkOffset;
    private float ascentPx;
    private float descentPx;
    private float indentWidth;
    private float bottomPx;
    private float halfLinePx;
    private float baselinePx;
    private int columnCount;
    private int columnCount2;
    private int charIndex;
    private boolean autoSize;
    private int calcedX;
    private int calcedY;
    private int calcedRow;
    private LayoutMode currentLayoutMode;
    private float wordSpacing;
    private float charSpacing2;
    private boolean blinking;
    private boolean cursorVisible;
    private volatile boolean animating2;
    private volatile boolean redrawPending;
    private TextView textView;
    private boolean drawnAny;
    private boolean find;
    private String alignment;
    private String cachedText;
    private boolean directDraw;
    private String cachedTag;
    private String currentFile;
    private String mapFilename;
    private String encodingLabel;
    private int arrangeMode;
    private boolean isDrawing;
    private int animationStep;
    private Timer autoScrollTimer;
    private boolean autoScrolling3;
    private Timer flingTimer;
    private int highlightRow;
    private RepeatTask repeatTask;
    private boolean repeating;
    private int pendingPage;
    private long animStartTime;
    private long lastDrawTime;
    private long lastTouchTime;
    private float animFrom;
    private float animTo;
    private int animSteps;
    private float charHeight;
    private float dragY;
    private boolean layoutDone;
    private boolean genFuriApplied;
    private BitmapSource.Entry bitmapSource;
    private boolean dirty;
    private PageTurnTask listener;
    private String searchText;
    private String searchTag;
    public boolean searchActive;
    private boolean searchCase;
    private String statusText;
    private boolean fitToWidth;
    private float fitScale;
    private boolean fitPending;
    private boolean autoScroll2;
    private SpeechChunker pageListener;
    private final Object lock;
    private SerialTaskQueue pendingQueue;
    private final List queueItems;
    private final SerialTaskQueue cursorInfo;
    private int loadedPage;

    private static class TextViewItem extends TextItem {
        public TextViewItem(String first, String second, String third) {
            super(first, second, third);
        }
    }

    /**
     * This pager takes its page count, page objects, change callback and page offsets from the
     * enclosing view.
     */
    private class PageAdapter extends PagerBase {

        @Override
        protected int getCount2() {
            return TEzViewText.this.getCount();
        }

        @Override
        protected PageBase createPage() {
            return new PageBitmap();
        }

        @Override
        protected void onPageChanged() {
            TEzViewText.this.refreshPage();
        }

        @Override
        protected int getPageOffset(int index) {
            return TEzViewText.this.getStartOffset(index);
        }
    }

    /**
     * Both values are clamped to 0..500, so -5 becomes 0 and 800 becomes 500. aTop is stored in
     * paddingRight and aBottom in paddingBottom.
     */
    public void setScrollRange(int aTop, int aBottom) {
        if (aTop < 0) aTop = 0;
        if (aTop > 500) aTop = 500;
        if (aBottom < 0) aBottom = 0;
        if (aBottom > 500) aBottom = 500;
        // When neither stored value changes, the method returns before any relayout.
        if (getOption().paddingRight == aTop && getOption().paddingBottom == aBottom)
            return;
        getOption().paddingRight = aTop;
        getOption().paddingBottom = aBottom;

        // Vertical text takes a different row step and relayout path than horizontal text.
        if (vertical) {
            advanceRowSafely();
            relayoutVertical();
        } else {
            advanceRow();
            releaseRefreshLock();
        }
    }

    private class PageBitmap extends PageBase {

        /**
         * A cached bitmap is reused as is. Otherwise the tile size is recomputed first, so a new
         * bitmap always matches the current client and text size.
         */
        @Override
        public Bitmap getBitmap() {
            if (cachedBitmap != null)
                return cachedBitmap;
            updateSize();
            return super.createBitmap(tileWidth, tileHeight);
        }

        /**
         * Tile size starts at 1; getBitmap calls updateSize before any bitmap is created here.
         */
        int tileWidth = 1;
        int tileHeight = 1;

        public void updateSize() {
            tileWidth = (int) clientWidth;
            // In whole-page mode a tile is the full text height, otherwise half of it, truncated
            // by integer division: a text height of 1001 gives 500.
            tileHeight = (wholePage ? getTextHeight() : getTextHeight() / 2);
            // The cast to int drops the fraction, so any fractional width is rounded up by one
            // pixel: a client width of 720.4 gives a 721-pixel tile.
            if (clientWidth > tileWidth) {
                tileWidth++;
            }

            // Vertical layout swaps the roles: the width comes from the text width, full or
            // halved, and the height from the client height, rounded up the same way.
            if (vertical) {
                tileWidth = (wholePage ? getTextWidth() : getTextWidth() / 2);

                tileHeight = (int) clientHeight;
                if (clientHeight > tileHeight) {
                    tileHeight++;
                }
            }
        }
    }

    /**
     * The same shadow settings go to the inner TextView. Any exception is swallowed, so if the
     * base call throws, the TextView is left unchanged.
     */
    @Override
    public void onZoom(float radius, float dx, float dy, int color) {
        try {
            super.onZoom(radius, dx, dy, color);
            if (getTextView() != null) {
                getTextView().setShadowLayer(radius, dx, dy, color);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds one draggable cursor button, looked up by id in the root activity. Every method
     * returns early or swallows the error when no button is bound.
     */
    public class CursorHandle {
        private final int invalidId;
        private int buttonId;
        private TEzCursorButton button;
        private CursorGravity gravity;
        private boolean enabled;

        /**
         * A new handle has no button, LEFT gravity and is disabled until bind is called.
         */
        public CursorHandle() {
            invalidId = -1;
            buttonId = 0;
            button = null;
            gravity = CursorGravity.LEFT;
            enabled = false;
        }

        static boolean isEnabled(CursorHandle cursorHandle) {
            return cursorHandle.enabled;
        }

        static void setEnabled(CursorHandle cursorHandle, boolean enabled) {
            cursorHandle.enabled = enabled;
        }

        private static void handleClick(View view) {
        }

        /**
         * startDragAndDrop exists from API 24. Below that the long click is still consumed (true)
         * but no drag starts. DRAG_FLAG_GLOBAL lets the drag cross window boundaries.
         */
        private boolean handleLongClick(View view) {
            if (Build.VERSION.SDK_INT >= 24) {
                view.startDragAndDrop(null, new View.DragShadowBuilder(button), null, View.DRAG_FLAG_GLOBAL);
            }
            return true;
        }

        /**
         * With no bound button this returns false. For ACTION_DRAG_STARTED that tells the
         * framework this view wants no further events for the drag.
         */
        private boolean handleDrag(View view, DragEvent dragEvent) {
            boolean instanceOf = view instanceof TEzCursorButton;
            if (button == null)
                return false;
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    // The button is moved only when the pointer position changed. It is centred on
                    // the pointer: x 300 with width 40 puts its left edge at 280.
                    if (button.centerX != dragEvent.getX() || button.centerY != dragEvent.getY()) {
                        button.centerX = dragEvent.getX();
                        button.centerY = dragEvent.getY();
                        button.setX(button.centerX - (button.getWidth() / 2.0f));
                        button.setY(button.centerY - (button.getHeight() / 2.0f));
                    }
                    break;
                // When the drag ends, the button is placed again at the last recorded centre, so
                // it stays where the last location event left it.
                case DragEvent.ACTION_DRAG_ENDED:
                    button.setX(button.centerX - (button.getWidth() / 2.0f));
                    button.setY(button.centerY - (button.getHeight() / 2.0f));
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Gravity and id are stored before the lookup, so they stay even if the lookup or the cast
         * throws. A failed lookup leaves the button null, and later calls then skip or swallow the
         * error.
         */
        public void bind(CursorGravity gravity, int buttonId) {
            this.gravity = gravity;
            this.buttonId = buttonId;
            try {
                button = (TEzCursorButton) TEzViewText.this.getRootActivity().findViewById(this.buttonId);
                attachListeners();
            } catch (Exception e) {
            }
        }

        /**
         * This does nothing unless isAutoScroll reports true for the outer view. A null button
         * raises an exception here, which is swallowed.
         */
        public void attachListeners() {
            if (!isAutoScroll(TEzViewText.this))
                return;
            try {
                button.setOnClickListener(view -> handleClick(view));
                button.setOnLongClickListener(view -> handleLongClick(view));
                button.setOnDragListener((view, dragEvent) -> handleDrag(view, dragEvent));
            } catch (Exception e) {
            }
        }

        public void showHandle() {
            if (!isAutoScroll(TEzViewText.this))
                return;
            if (button == null) {
                return;
            }
            ViewUtils.showView(button);
        }

        /**
         * If the parent layout is not a CoordinatorLayout, the cast throws and the margins stay
         * unchanged. Calling setLayoutParams again makes the new margins take effect.
         */
        public void setMargins(int left, int top) {
            if (button == null)
                return;
            try {
                CoordinatorLayout.LayoutParams layout = (CoordinatorLayout.LayoutParams) button.getLayoutParams();
                layout.leftMargin = left;
                layout.topMargin = top;
                button.setLayoutParams(layout);
            } catch (Exception e) {
            }
        }

        public void release() {
            if (button == null)
                return;
            ViewUtils.hideView(button);
        }
    }

    /**
     * Both constructors set the same fields and must be kept in step. This one also takes
     * thumbEnabled, which the XML constructor leaves at the base class value.
     */
    public TEzViewText(Context context, boolean thumbEnabled) {
        super(context);
        this.autoWrap = true;
        this.longPressDelay = 200L;
        this.dashChar = '-';
        this.showRuler = true;
        this.paddingLeft = 10;
        this.paddingTop = 10;
        this.useCache = false;
        this.defaultWidth = 80;
        this.defaultHeight = 96;
        this.maxLines = 130;
        this.maxCharsPerLine = 64;
        this.measured = false;
        this.defaultPosition = new TextBuffer();
        // Dashes are 6 px on and 6 px off, starting 1 px into the pattern.
        this.dashEffect = new DashPathEffect(new float[]{6.0f, 6.0f}, 1.0f);
        this.textBounds = new RectF();
        this.cachePaint = new Paint();
        this.lineList = new ArrayList<>();
        this.drawInfo = new DrawInfo();
        this.lineInfoList = new ArrayList<>();
        // One width slot for every 16-bit char value, 0 to 65535.
        this.charWidths = new float[65536];
        this.option = new TextOption();
        this.bookmarks = new ArrayList<>();
        this.pageItems = new ArrayList<>();
        this.pageCache = new PageAdapter();
        this.parseState = new AttributeMap();
        this.leftCursor = new CursorHandle();
        this.rightCursor = new CursorHandle();
        this.charBuffer = new char[2];
        this.canvasState = new Picker();
        this.lineTracker = new SvgDecoder();
        this.bottomMargin = new SvgDecoder();
        this.drawRect = new RectF();
        // Before layout getWidth and getHeight return 0, so both rects start empty.
        this.viewRect = new Rect(0, 0, getWidth(), getHeight());
        this.clipRect = new Rect(0, 0, getWidth(), getHeight());
        this.canvas = new Canvas();
        this.layoutHelper = new AttributeMap();
        this.clipRect2 = new Rect();
        this.bitmapSrc = new Rect();
        this.destRect = new Rect();
        this.bounds = new Rect();
        this.modified = false;
        // The text buffer starts as the same object as defaultPosition, not a copy.
        this.textBuffer = this.defaultPosition;
        this.textScale = 1.0f;
        this.encodeName = "";
        this.bold = false;
        this.marker = "";
        this.showMarker = false;
        this.cursorStart = -1;
        this.charPosition = 0;
        this.currentRow = 0;
        this.currentPage = 0;
        this.scrollOffset = -1;
        this.cursorRow = -1;
        this.autoScrolling2 = false;
        this.drawEnabled = true;
        this.vertical = false;
        this.writingMode = LayoutMode.AUTO;
        this.stretchText = false;
        this.charSpacing = 0;
        this.backImage = null;
        this.bitmapB = null;
        this.backBuffer = null;
        this.pageBitmap = null;
        this.pageState = null;
        this.textPaint = null;
        this.gestureListener = null;
        this.tapDetector = null;
        this.scaleDetector = null;
        this.workTask = null;
        this.gridGap = 0;
        this.columnWidth = 0;
        this.cellSize = 0;
        this.lineHeight = 0;
        this.colWidth = 0;
        this.bookmarkOffset = 0;
        this.ascentPx = 0;
        this.descentPx = 0;
        this.indentWidth = 0;
        this.bottomPx = 0;
        this.halfLinePx = 0;
        this.baselinePx = 0;
        this.columnCount = 0;
        this.columnCount2 = 0;
        this.charIndex = 0;
        this.autoSize = false;
        this.calcedX = 0;
        this.calcedY = 0;
        this.calcedRow = 0;
        this.currentLayoutMode = LayoutMode.AUTO;
        this.wordSpacing = 0;
        this.charSpacing2 = 0;
        this.blinking = false;
        this.cursorVisible = false;
        this.animating2 = false;
        this.redrawPending = false;
        this.textView = null;
        this.drawnAny = false;
        this.find = false;
        this.alignment = "";
        this.cachedText = "";
        this.directDraw = false;
        this.cachedTag = "";
        this.currentFile = "";
        this.mapFilename = "";
        this.encodingLabel = "";
        this.arrangeMode = 0;
        this.isDrawing = false;
        this.animationStep = 1;
        this.autoScrollTimer = null;
        this.autoScrolling3 = false;
        this.flingTimer = null;
        this.highlightRow = -1;
        this.repeatTask = null;
        this.repeating = false;
        this.pendingPage = 1;
        this.animStartTime = 0L;
        this.lastDrawTime = 0L;
        this.lastTouchTime = 0L;
        this.animFrom = -1.0f;
        this.animTo = -1.0f;
        this.animSteps = 0;
        this.charHeight = 0;
        this.dragY = 0;
        this.layoutDone = false;
        this.genFuriApplied = false;
        this.bitmapSource = null;
        this.dirty = false;
        this.listener = null;
        this.searchText = "";
        this.searchTag = "";
        this.searchActive = false;
        this.searchCase = false;
        this.statusText = "";
        this.fitToWidth = false;
        this.fitScale = 0f;
        this.fitPending = false;
        this.autoScroll2 = false;
        this.pageListener = null;
        this.lock = new Object();
        this.pendingQueue = null;
        this.queueItems = new ArrayList<>();
        this.cursorInfo = new SerialTaskQueue();
        this.loadedPage = -1;
        this.pageType = TEXT_TYPE;
        // defaultFileType is static, so creating any instance changes the default for all views.
        BaseEzView.defaultFileType = this.fileType = FileType.TEXT;
        this.thumbEnabled = thumbEnabled;
        // Touch handlers are set up last, after every field above has its starting value.
        this.initTouchHandlers();
    }

    /**
     * Used when the view is inflated from XML. It sets the same fields as the other constructor
     * but does not set thumbEnabled.
     */
    public TEzViewText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.autoWrap = true;
        this.longPressDelay = 200L;
        this.dashChar = '-';
        this.showRuler = true;
        this.paddingLeft = 10;
        this.paddingTop = 10;
        this.useCache = false;
        this.defaultWidth = 80;
        this.defaultHeight = 96;
        this.maxLines = 130;
        this.maxCharsPerLine = 64;
        this.measured = false;
        this.defaultPosition = new TextBuffer();
        this.dashEffect = new DashPathEffect(new float[]{6.0f, 6.0f}, 1.0f);
        this.textBounds = new RectF();
        this.cachePaint = new Paint();
        this.lineList = new ArrayList<>();
        this.drawInfo = new DrawInfo();
        this.lineInfoList = new ArrayList<>();
        this.charWidths = new float[65536];
        this.option = new TextOption();
        this.bookmarks = new ArrayList<>();
        this.pageItems = new ArrayList<>();
        this.pageCache = new PageAdapter();
        this.parseState = new AttributeMap();
        this.leftCursor = new CursorHandle();
        this.rightCursor = new CursorHandle();
        this.charBuffer = new char[2];
        this.canvasState = new Picker();
        this.lineTracker = new SvgDecoder();
        this.bottomMargin = new SvgDecoder();
        this.drawRect = new RectF();
        this.viewRect = new Rect(0, 0, getWidth(), getHeight());
        this.clipRect = new Rect(0, 0, getWidth(), getHeight());
        this.canvas = new Canvas();
        this.layoutHelper = new AttributeMap();
        this.clipRect2 = new Rect();
        this.bitmapSrc = new Rect();
        this.destRect = new Rect();
        this.bounds = new Rect();
        this.modified = false;
        this.textBuffer = this.defaultPosition;
        this.textScale = 1.0f;
        this.encodeName = "";
        this.bold = false;
        this.marker = "";
        this.showMarker = false;
        this.cursorStart = -1;
        this.charPosition = 0;
        this.currentRow = 0;
        this.currentPage = 0;
        this.scrollOffset = -1;
        this.cursorRow = -1;
        this.autoScrolling2 = false;
        this.drawEnabled = true;
        this.vertical = false;
        this.writingMode = LayoutMode.AUTO;
        this.stretchText = false;
        this.charSpacing = 0;
        this.backImage = null;
        this.bitmapB = null;
        this.backBuffer = null;
        this.pageBitmap = null;
        this.pageState = null;
        this.textPaint = null;
        this.gestureListener = null;
        this.tapDetector = null;
        this.scaleDetector = null;
        this.workTask = null;
        this.gridGap = 0;
        this.columnWidth = 0;
        this.cellSize = 0;
        this.lineHeight = 0;
        this.colWidth = 0;
        this.bookmarkOffset = 0;
        this.ascentPx = 0;
        this.descentPx = 0;
        this.indentWidth = 0;
        this.bottomPx = 0;
        this.halfLinePx = 0;
        this.baselinePx = 0;
        this.columnCount = 0;
        this.columnCount2 = 0;
        this.charIndex = 0;
        this.autoSize = false;
        this.calcedX = 0;
        this.calcedY = 0;
        this.calcedRow = 0;
        this.currentLayoutMode = LayoutMode.AUTO;
        this.wordSpacing = 0;
        this.charSpacing2 = 0;
        this.blinking = false;
        this.cursorVisible = false;
        this.animating2 = false;
        this.redrawPending = false;
        this.textView = null;
        this.drawnAny = false;
        this.find = false;
        this.alignment = "";
        this.cachedText = "";
        this.directDraw = false;
        this.cachedTag = "";
        this.currentFile = "";
        this.mapFilename = "";
        this.encodingLabel = "";
        this.arrangeMode = 0;
        this.isDrawing = false;
        this.animationStep = 1;
        this.autoScrollTimer = null;
        this.autoScrolling3 = false;
        this.flingTimer = null;
        this.highlightRow = -1;
        this.repeatTask = null;
        this.repeating = false;
        this.pendingPage = 1;
        this.animStartTime = 0L;
        this.lastDrawTime = 0L;
        this.lastTouchTime = 0L;
        this.animFrom = -1.0f;
        this.animTo = -1.0f;
        this.animSteps = 0;
        this.charHeight = 0;
        this.dragY = 0;
        this.layoutDone = false;
        this.genFuriApplied = false;
        this.bitmapSource = null;
        this.dirty = false;
        this.listener = null;
        this.searchText = "";
        this.searchTag = "";
        this.searchActive = false;
        this.searchCase = false;
        this.statusText = "";
        this.fitToWidth = false;
        this.fitScale = 0f;
        this.fitPending = false;
        this.autoScroll2 = false;
        this.pageListener = null;
        this.lock = new Object();
        this.pendingQueue = null;
        this.queueItems = new ArrayList<>();
        this.cursorInfo = new SerialTaskQueue();
        this.loadedPage = -1;
        this.pageType = TEXT_TYPE;
        // defaultFileType is static, so inflating this view also changes the shared default.
        BaseEzView.defaultFileType = this.fileType = FileType.TEXT;
        this.initTouchHandlers();
    }

    public void setScrollSmooth(boolean smooth) {
    }

    /**
     * Failures while reading the TTS range are ignored and leave the highlight as it was.
     */
    public void updateTtsCursor(boolean forPreview) {
        try {
            pageCache.highlightRange(getTTS().getStart(), getTTS().getEnd(), forPreview);
        } catch (Exception ignored) {
        }
    }

    /**
     * The target row is the current row plus count, which may be negative to move back.
     */
    public void scrollRows(int count, boolean delayed) {
        int startOffset = getRow();
        int targetOffset = getRow() + count;
        // Moving back past the top from a positive row stops at row 0: row 3 with count -10 goes
        // to 0. Only when already at row 0 does the target stay negative.
        if (targetOffset < 0 && startOffset > 0) {
            targetOffset = 0;
        }
        // A target outside the range never calls setRow. It triggers layoutText only when delayed
        // is true; otherwise the call does nothing.
        if (targetOffset < 0) {
            if (delayed) {
                layoutText(false);
            }
        } else if (targetOffset >= (getPageMax() - 1) * getPageLine()) {
            if (delayed) {
                layoutText(true);
            }
        } else {
            setRow(targetOffset);
        }
    }

    /**
     * The flag is cleared even when the view is not ready; the refresh runs only once isReady is
     * true.
     */
    public void setGenFuri(TextBuffer text) {
        this.genFuriApplied = false;
        if (isReady()) {
            refreshAfterEdit(text);
        }
    }

    /**
     * While animating in non-compact mode the jump goes through onPageChanged, not setPageAll, so
     * it joins the running page change.
     */
    public void jumpToRow(int aVal, boolean aIsPage2, boolean aNeedJump) {
        if (animating && !isCompact()) {
            onPageChanged(aVal, false, aIsPage2, aNeedJump);
            return;
        }
        setPageAll(aVal, false, true, aIsPage2, aNeedJump);
    }

}
