package com.alvario.easyview.ezview;

import app.asciiart.AsciiArt;
import app.viewer.FileBrowser;
import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.Axis;
import app.config.StorageHelper;
import download.SerialTaskQueue;
import app.files.FileRecord;
import app.files.FileType;
import imaging.GlideSettings;
import imaging.ImageFilter;
import app.image.AutoCrop;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import app.image.DecodeTarget;
import render.FilterScope;
import app.reader.settings.FileOpenMode;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.viewer.option.ActionCommand;
import app.viewer.option.ColorOption;
import app.viewer.option.PageTurnMethod;
import viewoption.SplitMode;
import app.viewer.option.TouchGesture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.imageview.ZoomImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TEzViewImage extends BaseEzView {
	
	private static class FileRange {
        public int offsetX = 0;
        public int offsetY = 0;
        public int count = 0;
        public final String name;
		
		public FileRange(String name) {
			this.name = name;
        }
		
		public void setOffset(int offsetX, int offsetY) {
			this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
		
		public FileRange(String name, int offsetX, int offsetY) {
			this(name);
			setOffset(offsetX, offsetY);
        }
    }

    public static class FileData {
        public PointF anchor;
        public Axis mode = Axis.NONE;
        public float scale = 1.0f;
        public int flags = 0;
        private String text = "";
		
		static String pathOf(FileData data) {
			return data.text;
        }
		
		/**
		 * A null or empty text both count as having no text.
		 */
		public boolean hasText() {
            String current = this.text;
            return current != null && !current.isEmpty();
        }
		
		public void clearText() {
			this.text = "";
        }
		
		public Axis getMode() {
			return this.mode;
        }
		
		public String getText() {
			return this.text;
        }
		
		public void setMode(Axis mode) {
			this.mode = mode;
        }
		
		/**
		 * Setting new text always resets the mode to NONE, so the previous axis is not kept for a
		 * different file.
		 */
		public void setText(String value) {
			this.text = value;
			setMode(Axis.NONE);
        }
    }

    static class PendingRequest {
        FileData state;
        boolean consumed;
    }

    private static final PageType viewType = PageType.IMAGE;
    private final FileData currentSource = new FileData();
    private final FileData pageState = new FileData();
    private final PendingRequest pendingRequest = new PendingRequest();
    private final EzViewOptions option = new EzViewOptions();
    private final int fingerLimit = 3;
    private final SerialTaskQueue bufferA = new SerialTaskQueue();
    private final SerialTaskQueue bufferB = new SerialTaskQueue();
    public int pageIndex = 0;
    public int pageCursor = 0;
    public  int columns = 0;
    public  boolean loading2 = false;
    public  String leftPath = "";
    public  String rightPath = "";
    public  String currentPath = "";
    public  int pageIndex2 = 0;
    private  GestureDetector gestureDetector = null;
    private  float prevZoom = 0.0f;
    private  float prevZoomV = 0.0f;
    private  boolean busy = false;
    private  boolean zipReverse = false;
    private  boolean doublePage = false;
    private  int fileSide = 0;
    private  boolean dragging = false;
    private  boolean fitToScreen = true;
    private  boolean smoothZoom = true;
    private  boolean multiPage = false;
    private volatile int fileIndex = 0;
    private volatile int currentPage = 0;
    private volatile int cachedPage = 0;
    private volatile int cachedPageMax = 0;
    private Bitmap pageBitmap = null;
    private int bitmapVersion = 0;
    private  Timer autoScrollTimer = null;
    private final List loadQueue = new ArrayList<>();
    private  List pageInfoList = null;
    private final List entries = new ArrayList<>();
    private SplitMode splitMode = SplitMode.NONE;
    private SerialTaskQueue imageLoader = null;
    private boolean hasSavedFocus = false;
    private float savedZoom = 1.0f;
    private PointF savedFocusPoint = null;
    private final int cmdId = -1;

    public TEzViewImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.pageType = viewType;
        initGestures();
    }

    private String backColorFromBitmap(Bitmap bitmap, boolean notAutoMode) {
        String str = this.backColor;
        // Forced white background takes priority over every color mode.
        return !MyApp.global.isWhiteBackgroundForced(getContext()) ? switch (getBackColorMode()) {
			case AUTO_2:
			case AUTO:
				yield BitmapUtils.getDominantColorHex(bitmap, getBackColorMode() == ColorOption.AUTO_2);
			case WHITE:
				yield "#FFFFFFFF";
			case BLACK:
				yield "#FF000000";
			default:
				yield str;
        } : "#FFFFFFFF";
    }

    private String backColorFromDrawable(Drawable drawable, boolean notAutoMode) {
        String str = this.backColor;
        return !MyApp.global.isWhiteBackgroundForced(getContext()) ? switch (getBackColorMode()) {
			case AUTO_2:
			case AUTO:
				yield BitmapUtils.getDrawableColorHex(drawable, getBackColorMode() == ColorOption.AUTO_2);
			case WHITE:
				yield "#FFFFFFFF";
			case BLACK:
				yield "#FF000000";
			default:
				yield str;
        } : "#FFFFFFFF";
    }

    /**
     * Returns an empty string when the page's first path segment is not an image file.
     */
    private String getPageImagePath(int page) {
        String pageName = getPageName(page);
        FileRecord record = FileRecord.parse(pageName);
        if (record != null) {
            pageName = record.getFirstSegment();
        }
        return FileType.isImageFile(pageName) ? pageName : "";
    }

    /**
     * Returns null when the name is not found or the lookup throws.
     */
    private FileRange findEntry(String str) {
        try {
            int findPageIndex = findPageIndex(str);
            return findPageIndex < 0 ? null : (FileRange) this.entries.get(findPageIndex);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The zoom is saved only when keep-zoom is on and the view is zoomed at least 0.05 above the
     * base zoom. Smaller differences count as not zoomed.
     */
    private void saveZoomState() {
        try {
            if (hasFileAttached() && isZoomEnabled(false) && getCurrentZoom() >= getCurZoom() + 0.05f && MyApp.global.isKeepZoom()) {
                this.hasSavedFocus = true;
                this.savedFocusPoint = getScrollPosition();
                this.savedZoom = getCurrentZoom();
            } else {
                this.hasSavedFocus = false;
                this.savedFocusPoint = null;
                this.savedZoom = 1.0f;
            }
        } catch (Exception ignored) {}
        // If the scroll position came back null or an exception was swallowed above, the saved
        // state is reset so a half-saved zoom is never restored.
        if (this.savedFocusPoint == null) {
            this.hasSavedFocus = false;
            this.savedZoom = 1.0f;
        }
    }

    /**
     * Scales the size to fit inside the view while keeping its aspect ratio. A null size counts as
     * 1x1, and a non-positive width or height counts as 1, so the division never hits zero. For
     * example, 800x600 in a 400x400 view gives ratios 0.5 and 0.667, the smaller 0.5 wins, and the
     * result is 400x300.
     */
    private Point fitPointToSize(Point point, float viewWidth, float viewHeight) {
        if (point == null) {
            point = new Point(1, 1);
        }
        Point result = new Point(point);
        try {
            int width = point.x;
            int height = point.y;
            float w = width <= 0 ? 1 : width;
            float ratioW = viewWidth / w;
            float h = height > 0 ? height : 1;
            float ratioH = viewHeight / h;
            if (ratioW > ratioH) {
                ratioW = ratioH;
            }
            int newW = (int)(w * ratioW);
            int newH = (int)(h * ratioW);
            // When this preference is on, the aspect-fit result is dropped and the view size is
            // returned as is, so the image is stretched to fill the view.
            if (isPrefEnabled()) {
                newW = (int) viewWidth;
                newH = (int) viewHeight;
            }
            result.set(newW, newH);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns false when neither auto-crop nor a layout filter is on, so the caller can skip the
     * rewrite. Otherwise the filtered bitmap is saved back to the same path.
     */
    private boolean loadBitmapWithFilters(String path) {
        try {
            AutoCrop autoCrop = MyApp.global.getAutoCrop();
            if (autoCrop == AutoCrop.NONE && !getOption().layout.hasFilter()) {
                return false;
            }
            Bitmap bitmap = BitmapDecoder.decode(getContext(), path, false, 0);
            if (bitmap == null) {
                return false;
            }
            // Auto-crop runs before any ASCII-art conversion. If a filter returns null, the
            // previous bitmap is kept.
            if (autoCrop != AutoCrop.NONE) {
				Bitmap newBitmap = new ImageFilter(autoCrop, FilterScope.ALL).apply(getContext(), null, bitmap);
				if (newBitmap != null) {
					bitmap = newBitmap;
				}
            }
			Bitmap asciiBitmap = null;
			// Only the first ASCII-art option found in this order is applied, even if several are
			// set.
			if (getOption().layout.asciiArt96) {
				asciiBitmap = AsciiArt.asciiArt96(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			} else if (getOption().layout.asciiArt64) {
				asciiBitmap = AsciiArt.asciiArt64(getContext(), bitmap);

				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			} else if (getOption().layout.asciiArt128) {
				asciiBitmap = AsciiArt.asciiArt128(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
			else if (getOption().layout.asciiArt384) {
				asciiBitmap = AsciiArt.asciiArt384(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}

			else if (getOption().layout.colorAsciiArt96) {
				asciiBitmap = AsciiArt.colorAsciiArt96(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
			else if (getOption().layout.colorAsciiArt64) {
				asciiBitmap = AsciiArt.colorAsciiArt64(getContext(), bitmap);

				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}

			else if (getOption().layout.colorAsciiArt128) {
				asciiBitmap = AsciiArt.colorAsciiArt128(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
			else if (getOption().layout.colorAsciiArt384) {
				asciiBitmap = AsciiArt.colorAsciiArt384(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
            return BitmapUtils.saveBitmap(getContext(), path, bitmap, true);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void initGestures() {
        // Sets the zoom range to 0.1x to 10x. When pdfThreadOpen is set, no touch or gesture
        // listeners are installed.
        setMinZoom(0.1f);
        setMaxZoom(10.0f);
        setState(ZoomImageView.State.NONE);
        if (pdfThreadOpen) {
            return;
        }
        this.gestureDetector = new GestureDetector(getContext(), new GestureHandler());
        setOnTouchListener(new TEzViewImage.TouchHandler());
        setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            public boolean onDoubleTap(MotionEvent event) {
                TEzViewImage.this.cancelTimer();
                float f = TEzViewImage.this.getCurrentZoom();
                float base = TEzViewImage.this.getCurZoom();
                // Double taps are handled only at the base zoom. When zoomed in, false is returned
                // and the zoom view handles the tap.
                if (f == base) {
                    if (MyApp.global.getPageTurnMethod() == PageTurnMethod.USER_TOUCH) {
                        // In user-touch mode the double tap is consumed unless the single-tap
                        // action is ZOOM, in which case it is let through so zooming still works.
                        return TEzViewImage.this.resolveTouch(TouchGesture.SINGLE_TAP, event) != ActionCommand.ZOOM;
                    } else if (TEzViewImage.this.isTopEdge(event)) {
                        return true;
                    } else if (TEzViewImage.this.isBottomEdge(event)) {
                        return true;
                    } else if (TEzViewImage.this.isRightEdge(event)) {
                        return true;
                    } else {
                        return TEzViewImage.this.isLeftEdge(event);
                    }
                } else {
                    return false;
                }
            }

            public boolean onDoubleTapEvent(MotionEvent event) {
                return TEzViewImage.this.getCurrentZoom() == TEzViewImage.this.getCurZoom();
            }

            public boolean onSingleTapConfirmed(MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * These static helpers give nested handler classes access to private members.
     */
    static GestureDetector getGestureDetector(TEzViewImage image) {
        return image.gestureDetector;
    }

    static void showBitmapOnImage(TEzViewImage view, Bitmap bitmap, DecodeTarget decodeTarget, boolean immediate) {
        view.applyLoadedBitmap(bitmap, decodeTarget, immediate);
    }

    static boolean forwardFingerTouch(TEzViewImage view, MotionEvent event) {
        return view.handleFingerTouch(event);
    }

    static boolean compareBitmapPair(TEzViewImage view, Bitmap bitmap, Bitmap bitmap2, boolean refresh) {
        return view.drawPageBitmap(bitmap, bitmap2, refresh);
    }

    static boolean forwardTouchGesture(TEzViewImage view, MotionEvent event) {
        return view.onFlingGesture(event);
    }

    private synchronized void showPageAt(int page, boolean sequential) {
        try {
            showMenu();
            if (!sequential) {
                sequential = MyApp.global.isSequentialLoad();
            }
            // In two-page mode the page is rounded down to an even index so a spread always starts
            // on its left page, for example 5 becomes 4.
            if (getOption().splitMode == SplitMode.TWO_PAGE) {
                page = (page / 2) * 2;
            }
            // Clamping and the unchanged-page shortcut are skipped when page info is present, or
            // for a double-page spread with fileIndex 1.
            if ((!isDoublePageSpread() || this.fileIndex != 1) && getPageInfo_Image() == null) {
                page = getMirroredPage(page);
                // Clamps to the range 0 to fileIndex - 1. If fileIndex is 0, the page first
                // becomes -1 and is then raised to 0.
                if (page >= this.fileIndex) {
                    page = this.fileIndex - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                // Asking again for the page already shown does nothing, which avoids reloading the
                // same file.
                if (this.currentPage == page) {
                    return;
                }
            }
            // currentPage has to be set before the lookups below, because each of them reads it to
            // pick the file.
            this.currentPage = page;
            FileRecord record = FileRecord.parse(getFileName());
            if (record == null) {
                return;
            }
            String trimPath = StorageHelper.trimPath(getContext(), record.getFirstSegment());
            String parentPath = AppUtils.getParentPath(trimPath);

            // For a relative alias path, the parent folder is listed and sorted, and currentPage
            // is used as an index into that list. An index outside the list falls through to the
            // page-file lookup.
            if (StorageHelper.isRelativeAlias(getContext(), trimPath)) {
                try {
                    if (isSupportedFile(trimPath)) {
                        List files = MyApp.global.listFiles(getRootActivity(), parentPath, false);
                        if (files != null && !files.isEmpty()) {
                            List fileList = new ArrayList<FileRecord>(files);
                            FileBrowser.listDefault(fileList, FileBrowser.EntryType.FILE);
                            if (this.currentPage >= 0 && this.currentPage < fileList.size()) {
                                FileRecord file = new FileRecord((FileRecord) fileList.get(this.currentPage));
                                if (BaseEzView.isImageOrArchive(file.toString())) {
                                    file.setMinPage(this.currentPage);
                                }
                                setFileName(file.toString());
                                return;
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            String pageFileName = getPageFileName(this.currentPage);
            if (!pageFileName.isEmpty()) {
                FileRecord pageRecord = FileRecord.parse(pageFileName);
                if (pageRecord != null) {
                    if (BaseEzView.isImageOrArchive(pageRecord.toString())) {
                        pageRecord.setMinPage(this.currentPage);
                        pageRecord.setRotation(this.fileSide);
                    }
                    setFileName(pageRecord.toString());
                    return;
                }
            }
            // This is the last fallback. A false result, a null file or an unchanged file leaves
            // the current file name untouched.
            if (!FileBrowser.getProgressDialog().listEntriesWithFallback(getContext(), this.currentPage, sequential)) {
                return;
            }
            FileRecord current = FileBrowser.getProgressDialog().getCurrentFile(getContext());
            if (current == null) {
                return;
            }
            if (current.isUnchanged()) {
                return;
            }
            if (BaseEzView.isImageOrArchive(current.toString())) {
                current.setMinPage(this.currentPage);
            }
            setFileName(current.toString());
        } catch (Exception ignored) {}
    }

    static boolean forwardTouchScroll(TEzViewImage view, MotionEvent event) {
        return view.onTwoFingerDrag(event);
    }

    private SerialTaskQueue getTaskQueue(boolean forward) {
        return bufferB;
    }

    static void forwardLoadError(TEzViewImage view) {
        view.showLoadError();
    }

    private SerialTaskQueue getNextTaskQueue(boolean forward) {
        return bufferB;
    }

    /**
     * Setting both the minimum and maximum zoom to 1.0 locks the error image at its natural size.
     */
    private void showLoadError() {
        try {
            MyApp.global.setDecodeMode(1);
            setScaleType(ImageView.ScaleType.CENTER);
            setImageResource(2131231175);
            setZoom(1.0f, 0.5f, 0.5f);
            setMinZoom(1.0f);
            zoomLocked = true;
            setMaxZoom(1.0f);
            refreshImage();
        } catch (Exception ignored) {}
    }

    private void applyLoadedBitmap(Bitmap bitmap, DecodeTarget decodeTarget, boolean immediate) {
        // Any pending load is cancelled before the null check, so even a failed decode stops the
        // pending load.
        cancelPendingLoad();
        if (bitmap == null) {
            return;
        }
        try {
            setLoading(false);
            // In two-page mode the background color and the view refresh are skipped, and only the
            // bitmap is set.
            if (getOption().splitMode != SplitMode.TWO_PAGE) {
                if (getBackColorMode().name().startsWith("AUTO")) {
                    try {
                        if (getOnListener() != null) {
                            boolean darkTheme = AppUtils.isDarkTheme(getRootActivity());
                            BitmapUtils.ColorScheme scheme = BitmapUtils.getColorScheme(getContext(), bitmap, getBackColorMode(), darkTheme);
                            if (scheme != null) {
                                // Forced white overrides both the inner and outer colors that were
                                // computed from the image.
                                if (MyApp.global.isWhiteBackgroundForced(getContext())) {
                                    scheme.innerColor = scheme.outerColor = Color.parseColor("#FFFFFFFF");
                                    scheme.darkBackground = false;
                                }
                                // The inner color is stored both as the numeric value and as its
                                // hex string, so the two stay in step.
                                backColor = ArgbColor.toHex(backColorValue = scheme.innerColor, 1.0f);
                                updateBackColor();
                                getOnListener().onBackColorChanged(scheme.outerColor, scheme.innerColor, scheme.darkBackground, scheme.contrast, scheme.details);
                            } else {
                                String color = backColorFromBitmap(bitmap, getBackColorMode() != ColorOption.AUTO);
                                if (color != null && !color.isEmpty() && !color.equals(backColor)) {
                                    setBackColor(color);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
                refreshView();
            }
            MyApp.global.setDecodeMode(GlideSettings.getDecodeMode());
            setPageBitmap(bitmap);
        } catch (OutOfMemoryError | Exception ignored) {}
    }

    private void moveToAdjacentFile(boolean forward) {
        try {
            FileOpenMode openMode = MyApp.global.getFileOpenMode();
            if (!canMoveFile(forward) && openMode == FileOpenMode.NONE) {
                return;
            }
            boolean autoOpen = MyApp.global.isAutoOpenNext();
            String fileName = getFileName();
            FileRecord record = getAdjacentFile(forward);
            if (record != null) {
                // fileSide is 1 when moving backward and 0 when moving forward, and showPageAt
                // later writes it into the page record's rotation.
                if (!forward) {
                    fileSide = 1;
                } else {
                    fileSide = 0;
                }
                List<FileRecord> pageInfo = getPageInfo_Image();
                // This yields -999 whenever page info is present, in either direction, and -1 only
                // when it is null; the direction itself does not change the value.
                int targetPage = (forward || pageInfo == null) && (!forward || pageInfo == null) ? -1 : -999;
                openFileAt(record.toString(), record.getPageIndex(), targetPage);
                return;
            }
            openNextFile(fileName, forward, autoOpen, true, getSplitMode_Real() == SplitMode.TWO_PAGE);
        } catch (Exception ignored) {}
    }

    private boolean openFileData(FileData data, boolean refresh) {
        return loadFileData(data, refresh);
    }

    /**
     * NONE returns false. The TTS commands return true without doing anything here. Any other
     * command that is not matched also returns true.
     */
    private boolean runAction(ActionCommand command) {
        try {
            ActionCommand none = ActionCommand.NONE;
            if (command == none) {
                return false;
            }
            if (command != none) {
                if (command == ActionCommand.PAGE_PREV) {
                    movePage(false);
                } else if (command == ActionCommand.PAGE_NEXT) {
                    movePage(true);
                } else if (command != ActionCommand.TTS_PLAY_PAUSE && command != ActionCommand.TTS_PLAY_STOP) {
                    if (command == ActionCommand.VIEW_OPTION) {
                        sendMessage(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO);
                    } else if (command == ActionCommand.AUTO_SCROLL) {
                        sendMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
                    } else if (command == ActionCommand.VIEW_CLOSE) {
                        sendMessage(MessageCode.WM_VIEW_CLOSE);
                    }
                }
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Returns true only when the turn stays inside the current file, either by scrolling within
     * the page or by moving to another page. It returns false for a split-page reload, a move to
     * another file, or an error.
     */
    private boolean turnPage(boolean forward, boolean skipScroll, boolean animate) {
        try {
            // Scrolling inside a zoomed or tall page comes before any page change, unless the
            // caller skips it.
            if (!skipScroll && scrollWithinPage(forward)) {
                return true;
            }
            if (isSplitPageTurn(forward)) {
                setDirection(forward);
                loadFile(getFileName());
                return false;
            }
            int step;
            if (getOption().splitMode == SplitMode.TWO_PAGE) {
                if (MyApp.global.isCustomPageStep()) {
                    // A custom step below 1 is raised to 1 and stored back, so a step of 0 can
                    // never stall paging.
                    if (pageStep < 1) {
                        pageStep = 1;
                    }
                    step = pageStep;
                } else {
                    step = 2;
                }
            } else {
                step = 1;
            }
            // the first page is shown alone, so moving across it takes a single step
            if (isFirstPageSingle() && (forward && getPage() == 0 || !forward && getPage() == 1)) {
                step = 1;
            }
            int target = getPage() - step;
            if (forward) {
                target = getPage() + step;
            }
            // Stepping past either end of the page range moves to the previous or next file
            // instead of clamping the page.
            if (target < 0) {
                moveToAdjacentFile(false);
            } else {
                if (target < getPageMax()) {
                    setDirection(forward);
                    goToPage(forward, target, animate);
                    return true;
                }
                moveToAdjacentFile(true);
            }
        } catch (Exception ignored) {}
        return false;
    }

    private boolean handleFingerTouch(MotionEvent event) {
        return processFingerTouch(event, getFingerCount());
    }

    private void setPageBitmap(Bitmap bitmap) {
        setPageImage(bitmap, null);
    }

}
