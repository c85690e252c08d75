package com.alvario.easyview.ezview;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.imageview.ImageViewBase;
import app.asciiart.AsciiArt;
import app.viewer.FileBrowser;
import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.Axis;
import app.config.StorageHelper;
import download.SerialTaskQueue;
import app.files.FileRecord;
import app.files.FileType;
import app.image.AutoCrop;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import render.FilterScope;
import app.reader.settings.FileOpenMode;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.viewer.option.ActionCommand;
import app.viewer.option.ColorOption;
import app.viewer.option.PageTurnMethod;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import app.viewer.option.TapZone;
import app.files.FileExtensions;
import app.files.FileUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import app.doc.Book;
import app.doc.ReaderSession;
import java.util.Collections;
import java.util.Comparator;
import app.config.GestureConfig;
import app.image.Clock;
import app.image.ImageDecoder;
import loader.GlideLoader;
import app.cachesize.ThumbCache;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;
import app.files.StorageEntry;
import app.image.BitmapConfigs;
import app.image.MemoryCheck;
import app.reader.settings.PriorityLevel;
import archive.ArchiveExtractor;
import download.ThreadUtil;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import com.bumptech.glide.RequestBuilder;
import com.alvario.easyview.R;
import java.util.Locale;
import app.viewer.option.ReadingDirection;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.dialog.ExportOptionsDialog;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;
import app.text.TextBuffer;
import app.text2.TextEncoding;
import app.html.CharUtil;
import app.viewer.option.ReaderCallback;
import image.AutoCropColor;
import app.viewer.FileListCache;
import java.util.Random;
import filter.GlideSettings;
import filter.ImageFilter;
import filter.MirrorFilter;
import filter.RotateFilter;
import effect.EffectFilters;
import app.viewer.option.Command;
import app.pageflip.BaseCurlView;
import app.reader.settings.PageTurnEffect;
import layout.LayoutMode;
import app.viewer.FeatureGate;
import textutil.TextUtils2;
import app.reader.settings.LogFilter;
import android.os.Message;
import app.config.ContextUtils;
import app.viewer.option.GestureEvent;
import app.viewer.option.TouchAction;
import android.view.View;

public class TEzViewImage extends BaseEzView {

    /**
     * The IMAGE page type; the constructor copies it into pageType, and buildViewOps passes it to
     * every per-type settings lookup (invert, gray, sepia, blur and the rest).
     */
    private static final PageType viewType = PageType.IMAGE;
    /**
     * Path of the page shown alone or on the first side of a spread. loadShownPages, tryLoadPage,
     * openPageAt and CMD_SHOW_IMAGE_TOON load from it, and scrollByStep stores the axis and edge
     * anchor of its last scroll step in it.
     */
    private final FileData currentSource = new FileData();
    /**
     * Path of the second page of a two-page spread, or the blank-page marker. addPageFromFile,
     * addBlankPage and loadShownPages load from it, and loadFile clears it whenever the segments
     * of the opened record differ from the old ones.
     */
    private final FileData pageState = new FileData();
    /**
     * Holds the latest request from requestShowImage until the CMD_SHOW_IMAGE_OK message loads it;
     * a newer request overwrites an older one that has not run yet.
     */
    private final PendingRequest pendingRequest = new PendingRequest();
    private final EzViewOptions option = new EzViewOptions();
    private final int fingerLimit = 3;
    /**
     * bufferA receives page turns (turnPage posts doTurnPage to it) and bufferB receives
     * background decodes and notifyImageShown. showMenu clears both queues and loadFile resets
     * both before a move.
     */
    private final SerialTaskQueue bufferA = new SerialTaskQueue();
    private final SerialTaskQueue bufferB = new SerialTaskQueue();
    public int pageIndex = 0;
    public int pageCursor = 0;
    public  int columns = 0;
    public  boolean loading2 = false;
    /**
     * leftPath and rightPath name the file the Glide callbacks last drew on each side.
     * applyImageSize uses them as the key when it caches a page size, and a blank page or a failed
     * drawable load sets both back to empty.
     */
    public  String leftPath = "";
    public  String rightPath = "";
    /**
     * The page file that loadFile extracted or resolved for the open record, or "" before a file
     * is open.
     */
    public  String currentPath = "";
    /**
     * Starts as the page passed to loadFile, is replaced by the record's minimum page, and then by
     * the page the progress dialog reports after opening; the reopened record takes it through
     * setMinPage.
     */
    public  int pageIndex2 = 0;
    private  GestureDetector gestureDetector = null;
    /**
     * Width (prevZoom) and height (prevZoomV) of the page after applyImage scaled it for a fit
     * layout. scrollByStep divides a screen step by them to get a scroll ratio, and a value of 0
     * counts as 1.
     */
    private  float prevZoom = 0.0f;
    private  float prevZoomV = 0.0f;
    /**
     * Set by setSplitMode and setViewRotateAngle inside a batch. When endBatch then calls
     * onAutoScrollStart, a set flag skips the quick re-layout and reopens the file;
     * onAutoScrollStart clears it in its finally block.
     */
    private  boolean busy = false;
    private  boolean zipReverse = false;
    /**
     * Set by buildViewOps from advMode when a page is laid out as a rotated or cropped double
     * page. While it is set, showPage, showSpread, addPageFromFile, addBlankPage and
     * loadShownPages refuse to load a second page, and isBusy reports it.
     */
    private  boolean doublePage = false;
    /**
     * The part of a split page that is shown, counted from 0. setRotation stores it in the record,
     * so it travels with the file name, and moveSplitSide steps it through the split count.
     */
    private  int fileSide = 0;
    /**
     * When set, drawPageBitmap centres each page inside its half of the spread; when clear, the
     * two pages are pushed together at the middle.
     */
    private  boolean twoPageMode = false;
    private  boolean fitToScreen = true;
    private  boolean smoothZoom = true;
    /**
     * True when the opened path has a TIFF extension; saveImage and getPage_Real take their
     * multi-page branches on it.
     */
    private  boolean multiPage = false;
    /**
     * Page count that the progress dialog reported after loadFile; showPageAt and onPageChanged
     * clamp the requested page to it.
     */
    private volatile int listedPageCount = 0;
    private volatile int currentPage = 0;
    /**
     * cachedPage and cachedPageMax mirror the position and size of the folder page list when
     * getPageInfo_Image finds one, and fall back to currentPage and the archive count otherwise.
     * getPageCount returns cachedPageMax while a folder list exists.
     */
    private volatile int cachedPage = 0;
    private volatile int cachedPageMax = 0;
    /**
     * Canvas of a two-page spread. createBitmapBuffer allocates it or reuses it when the size
     * matches, drawPageBitmap paints each half into it, and recycleBitmap frees it on size changes
     * and when a drawable replaces it.
     */
    private Bitmap pageBitmap = null;
    /**
     * View height capped to the range 200..1920; a height above 1920 becomes 1920, and a height
     * below 200 also becomes 1920 (for example 2400 -> 1920, 150 -> 1920, 1080 -> 1080).
     */
    private int bitmapVersion = 0;
    private  Timer autoScrollTimer = null;
    /**
     * Pending loads. cancelPendingLoad, clearPendingList, resetState and showSpread empty it
     * before new work starts.
     */
    private final List loadQueue = new ArrayList<>();
    /**
     * Image files in the folder of the open file, built on the first getPageInfo_Image call. null
     * means not built yet, and an empty list means the file is not a folder image, so the folder
     * lookup is skipped until loadFile sets the field back to null.
     */
    private  List pageInfoList = null;
    /**
     * FileRange records of known page sizes, kept sorted by name so that indexOfEntry can
     * binary-search them; putEntry adds or updates records and clearPages empties the list.
     */
    private final List entries = new ArrayList<>();
    /**
     * Layout the user picked; NONE means none was picked, and getSplitMode then reads the layout
     * from the file's bookmark.
     */
    private ViewLayout splitMode = ViewLayout.NONE;
    /**
     * Created on first use by loadPageImage or loadFileBitmap, so conversions run one after
     * another on their own queue.
     */
    private SerialTaskQueue imageLoader = null;
    /**
     * Zoom and focus point that saveZoomState keeps from the previous page; restoreZoom reapplies
     * them after a new image is laid out.
     */
    private boolean hasSavedFocus = false;
    private float savedZoom = 1.0f;
    private PointF savedFocusPoint = null;
    private final int cmdId = -1;
	/**
	 * Page count written into the reopened record as its file size by loadFile.
	 */
	private volatile int recordPageCount;

    public String imageTitle;
    public String imageDetail;
    /**
     * Index of the open file within its folder list; getPage returns it while a folder list
     * exists.
     */
    private volatile int imagePage;
    /**
     * Requested load size for showFileData; values below 256 become 1024 and values above 1920 are
     * capped at 1920.
     */
    private int targetSize;
    private int stateValue;

    /**
     * pageType is set before initGestures, which always sets the zoom range and only installs its
     * listeners outside PDF threads.
     */
    public TEzViewImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.pageType = viewType;
        initGestures();
    }

    /**
     * Chooses the background colour string to use for a decoded bitmap.
     */
    private String backColorFromBitmap(Bitmap bitmap, boolean notAutoMode) {
        String str = this.backColor;
        // A forced white background wins over every mode. AUTO and AUTO_2 sample the bitmap
        // (AUTO_2 passes true to getDominantColorHex), WHITE and BLACK return fixed opaque
        // colours, and any other mode keeps the colour already in backColor.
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

    /**
     * Drawable counterpart of backColorFromBitmap, used by onImageLoaded when no colour scheme
     * could be extracted; the mode handling is the same.
     */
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
     * Resolves a page index to an image path, or "" when the page is not an image. showSpread
     * treats "" as a missing page and draws the blank marker in its place.
     */
    private String getPageImagePath(int page) {
        String pageName = getPageName(page);
        // A page name may carry extra segments; only the first segment, the file itself, is tested
        // and returned.
        FileRecord record = FileRecord.parse(pageName);
        if (record != null) {
            pageName = record.getFirstSegment();
        }
        return FileType.isImageFile(pageName) ? pageName : "";
    }

    /**
     * Looks up the cached size record for a path; returns null when the path is not in the sorted
     * entries or when the lookup throws.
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
     * Keeps the present zoom and scroll position only when a file is open, zoom is enabled,
     * keep-zoom is on and the page is zoomed at least 0.05 above the base zoom; with a base of
     * 1.0, a zoom of 1.2 is kept and 1.03 is not.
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
        // Runs after the try, so a thrown call or a null scroll position also leaves the state
        // cleared rather than half-set.
        if (this.savedFocusPoint == null) {
            this.hasSavedFocus = false;
            this.savedZoom = 1.0f;
        }
    }

    /**
     * Scales a page size to fit inside a box while keeping its aspect ratio; a null point counts
     * as 1x1.
     */
    private Point fitPointToSize(Point point, float viewWidth, float viewHeight) {
        if (point == null) {
            point = new Point(1, 1);
        }
        Point result = new Point(point);
        try {
            int width = point.x;
            int height = point.y;
            // A zero or negative side counts as 1 so that the ratios never divide by zero.
            float w = width <= 0 ? 1 : width;
            float ratioW = viewWidth / w;
            float h = height > 0 ? height : 1;
            float ratioH = viewHeight / h;
            // The smaller ratio wins so the whole page fits. Example: 1000x2000 in a 540x1920 box
            // gives ratios 0.54 and 0.96, so the result is 540x1080.
            if (ratioW > ratioH) {
                ratioW = ratioH;
            }
            int newW = (int)(w * ratioW);
            int newH = (int)(h * ratioW);
            // With the image preference on, the page is stretched to fill the box, matching the
            // FIT_XY scale that applyImage picks under the same setting.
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
     * Rewrites an extracted page file in place with auto-crop and text-art effects applied, and
     * returns whether the file was saved.
     */
    private boolean loadBitmapWithFilters(String path) {
        try {
            AutoCrop autoCrop = MyApp.global.getAutoCrop();
            // Nothing to apply means the file is left untouched and false is returned.
            if (autoCrop == AutoCrop.NONE && !getOption().effects.hasFilter()) {
                return false;
            }
            Bitmap bitmap = BitmapDecoder.decode(getContext(), path, false, 0);
            if (bitmap == null) {
                return false;
            }
            // A null crop result keeps the uncropped bitmap, so a failed crop still lets the
            // effects below run.
            if (autoCrop != AutoCrop.NONE) {
				Bitmap newBitmap = new ImageFilter(autoCrop, FilterScope.ALL).apply(getContext(), null, bitmap);
				if (newBitmap != null) {
					bitmap = newBitmap;
				}
            }
			Bitmap asciiBitmap = null;
			// Only one text-art effect applies; the first flag that is set wins, in the order
			// grayNormal, grayLow, grayHigh, grayUltra, colorNormal, colorLow, colorHigh,
			// colorUltra.
			if (getOption().effects.grayNormal) {
				asciiBitmap = AsciiArt.asciiArt96(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			} else if (getOption().effects.grayLow) {
				asciiBitmap = AsciiArt.asciiArt64(getContext(), bitmap);

				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			} else if (getOption().effects.grayHigh) {
				asciiBitmap = AsciiArt.asciiArt128(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
			else if (getOption().effects.grayUltra) {
				asciiBitmap = AsciiArt.asciiArt384(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}

			else if (getOption().effects.colorNormal) {
				asciiBitmap = AsciiArt.colorAsciiArt96(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
			else if (getOption().effects.colorLow) {
				asciiBitmap = AsciiArt.colorAsciiArt64(getContext(), bitmap);

				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}

			else if (getOption().effects.colorHigh) {
				asciiBitmap = AsciiArt.colorAsciiArt128(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
			else if (getOption().effects.colorUltra) {
				asciiBitmap = AsciiArt.colorAsciiArt384(getContext(), bitmap);
				if (asciiBitmap != null) {
					bitmap = asciiBitmap;
				}
			}
            // The bitmap overwrites the file at path; prepareCachedPage calls this after writing
            // its JPEG and ignores the result.
            return BitmapUtils.saveBitmap(getContext(), path, bitmap, true);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Sets the zoom limits and installs the gesture detector, touch listener and double-tap
     * listener; under a PDF thread only the zoom setup runs.
     */
    private void initGestures() {
        setMinZoom(0.1f);
        setMaxZoom(10.0f);
        setState(ImageViewBase.State.NONE);
        if (pdfThreadOpen) {
            return;
        }
        this.gestureDetector = new GestureDetector(getContext(), new GestureHandler());
        setOnTouchListener(new TEzViewImage.TouchHandler());
        // The double-tap listener acts only when the page sits at its base zoom; a zoomed page
        // returns false from onDoubleTap.
        setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            public boolean onDoubleTap(MotionEvent event) {
                TEzViewImage.this.cancelTimer();
                float f = TEzViewImage.this.getCurrentZoom();
                float base = TEzViewImage.this.getCurZoom();
                if (f == base) {
                    // With user-defined touches, the double tap is reported as handled unless the
                    // single-tap action at that point is ZOOM.
                    if (MyApp.global.getPageTurnMethod() == PageTurnMethod.USER_TOUCH) {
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
     * Static forwarders let the inner GestureHandler and TouchHandler, and the Glide callbacks,
     * reach private members of the view.
     */
    static GestureDetector getGestureDetector(TEzViewImage image) {
        return image.gestureDetector;
    }

    static void showBitmapOnImage(TEzViewImage view, Bitmap bitmap, ViewLayout decodeTarget, boolean immediate) {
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

    /**
     * Moves the view to a page by updating the file name, without drawing anything; moveToPage
     * calls it between rendering the old page and rendering the new one.
     */
    private synchronized void showPageAt(int page, boolean sequential) {
        try {
            showMenu();
            // A false argument still becomes true when sequential loading is set globally.
            if (!sequential) {
                sequential = MyApp.global.isSequentialLoad();
            }
            // In a two-page spread the page is rounded down to an even index, so 5 becomes 4.
            if (getOption().splitMode == ViewLayout.TWO_PAGE) {
                page = (page / 2) * 2;
            }
            // Without a folder list the page is mirrored for reversed zip order, clamped to
            // 0..listedPageCount-1, and an unchanged page stops here.
            if ((!isDoublePageSpread() || this.listedPageCount != 1) && getPageInfo_Image() == null) {
                page = getMirroredPage(page);
                if (page >= this.listedPageCount) {
                    page = this.listedPageCount - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                if (this.currentPage == page) {
                    return;
                }
            }
            this.currentPage = page;
            FileRecord record = FileRecord.parse(getFileName());
            if (record == null) {
                return;
            }
            // The first segment is trimmed against the storage roots; its parent folder is listed
            // when the path is a relative alias.
            String trimPath = StorageHelper.trimPath(getContext(), record.getFirstSegment());
            String parentPath = AppUtils.getParentPath(trimPath);

            // For an aliased folder of supported images, the page index picks a file from the
            // sorted folder listing; an index outside the listing falls through to the next
            // source.
            if (StorageHelper.isRelativeAlias(getContext(), trimPath)) {
                try {
                    if (isSupportedFile(trimPath)) {
                        List files = MyApp.global.listFiles(getRootActivity(), parentPath, false);
                        if (files != null && !files.isEmpty()) {
                            List fileList = new ArrayList<FileRecord>(files);
                            FileBrowser.listDefault(fileList, FileBrowser.EntryType.FILE);
                            // currentPage is used as the index, so page 3 picks the fourth file of
                            // the sorted listing.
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
            // Next source is the folder page list; the record gets the page and the current side,
            // so a split page keeps its half.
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
            // Last source is the progress dialog's list. A failed listing, a missing file or an
            // unchanged record leaves the file name as it was.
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

    /**
     * Single-page background decodes are posted here, and the queue returned is bufferB whatever
     * forward is.
     */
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
     * Shows a fixed error drawable at its natural size and pins the zoom to 1.0; zoomLocked
     * records that the image is held at that size.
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

    /**
     * Shows a decoded bitmap as the page and, outside a spread, updates the background colour from
     * it first.
     */
    private void applyLoadedBitmap(Bitmap bitmap, ViewLayout decodeTarget, boolean immediate) {
        // Pending loads are dropped before the null check, so even a null bitmap cancels them.
        cancelPendingLoad();
        if (bitmap == null) {
            return;
        }
        try {
            setLoading(false);
            // Spread halves skip the colour pass; drawPageBitmap picks their background itself.
            if (getOption().splitMode != ViewLayout.TWO_PAGE) {
                if (getBackColorMode().name().startsWith("AUTO")) {
                    try {
                        if (getOnListener() != null) {
                            boolean darkTheme = MyApp.settings.isDarkTheme(getRootActivity());
                            BitmapUtils.ColorScheme scheme = BitmapUtils.getColorScheme(getContext(), bitmap, getBackColorMode(), darkTheme);
                            if (scheme != null) {
                                // When a white background is forced, the scheme's colours are
                                // overwritten with opaque white and it is marked not dark before
                                // it reaches the listener.
                                if (MyApp.global.isWhiteBackgroundForced(getContext())) {
                                    scheme.innerColor = scheme.outerColor = Color.parseColor("#FFFFFFFF");
                                    scheme.darkBackground = false;
                                }
                                // The inner colour becomes both backColorInt and the hex
                                // backColor, and the listener gets the outer and inner colours
                                // with the dark flag, contrast and details.
                                backColor = ArgbColor.toHex(backColorInt = scheme.innerColor, 1.0f);
                                updateBackColor();
                                getOnListener().onBackColorChanged(scheme.outerColor, scheme.innerColor, scheme.darkBackground, scheme.contrast, scheme.details);
                            } else {
                                // Without a scheme the plain colour sample is used, and it is
                                // applied only when it differs from the current backColor.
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
            // The decode mode chosen by GlideSettings is recorded before setPageBitmap lays the
            // page out through applyImage.
            MyApp.global.setDecodeMode(GlideSettings.getDecodeMode());
            setPageBitmap(bitmap);
        } catch (OutOfMemoryError | Exception ignored) {}
    }

    /**
     * Opens the next or previous file once paging runs past the first or last page of this one.
     */
    private void moveToAdjacentFile(boolean forward) {
        try {
            FileOpenMode openMode = MyApp.global.getFileOpenMode();
            // Stops only when no adjacent file exists and the open mode is NONE; with another
            // mode, openNextFile still gets its chance.
            if (!canMoveFile(forward) && openMode == FileOpenMode.NONE) {
                return;
            }
            boolean autoOpen = MyApp.global.isAutoOpenNext();
            String fileName = getFileName();
            FileRecord record = getAdjacentFile(forward);
            if (record != null) {
                // Going backward opens the previous file on side 1 and going forward opens the
                // next file on side 0, so a split page is entered from the side next to the
                // current file.
                if (!forward) {
                    fileSide = 1;
                } else {
                    fileSide = 0;
                }
                List<FileRecord> pageInfo = getPageInfo_Image();
                // The condition reduces to pageInfo == null whatever the direction, so targetPage
                // is -1 when the file has no folder page list and -999 when it has one.
                int targetPage = (forward || pageInfo == null) && (!forward || pageInfo == null) ? -1 : -999;
                openFileAt(record.toString(), record.getMinPage(), targetPage);
                return;
            }
            // No adjacent record: openNextFile moves on only when auto-open-next is set.
            openNextFile(fileName, forward, autoOpen, true, getSplitMode_Real() == ViewLayout.TWO_PAGE);
        } catch (Exception ignored) {}
    }

    private boolean openFileData(FileData data, boolean refresh) {
        return loadFileData(data, refresh);
    }

    /**
     * Runs a resolved touch command. It returns false for NONE and true for any other command,
     * including commands it does nothing with.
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
     * Turns one step in three stages: scroll inside the page, then move to the other side of a
     * split page, then change page or file. It returns true only when a scroll or a page move
     * inside this file happened.
     */
    private boolean turnPage(boolean forward, boolean skipScroll, boolean animate) {
        try {
            // scrollWithinPage runs scrollByStep, which returns true while the page can still
            // scroll one screen in that direction; skipScroll bypasses it.
            if (!skipScroll && scrollWithinPage(forward)) {
                return true;
            }
            // moveSplitSide has already stored the new side in the file name, so loadFile reopens
            // the same page showing the other half.
            if (isSplitPageTurn(forward)) {
                setDirection(forward);
                loadFile(getFileName());
                return false;
            }
            int step;
            // In a spread one turn moves two pages, or pageStep pages when a custom step is set;
            // pageStep is raised to at least 1 first.
            if (getOption().splitMode == ViewLayout.TWO_PAGE) {
                if (MyApp.global.isCustomPageStep()) {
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
            // Example: page 4 of 10 in a spread moving forward gives 6; page 9 of 10 in single
            // mode moving forward gives 10, which is not below getPageMax, so the next file opens.
            int target = getPage() - step;
            if (forward) {
                target = getPage() + step;
            }
            // Paging back past page 0 opens the previous file.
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

    /**
     * Hands a tap to handleTouch together with the finger count that setFingerCount recorded.
     */
    private boolean handleFingerTouch(MotionEvent event) {
        return processFingerTouch(event, getFingerCount());
    }

    private void setPageBitmap(Bitmap bitmap) {
        setPageImage(bitmap, null);
    }
	/** Drops the queued page work, so no load made with the old effects follows a change. */
	public void cancelEffectTask() {
		getThread_Page().clearQueue();
	}
	private SerialTaskQueue getThread_Page() {
		return bufferA;
	}
	private SerialTaskQueue getThread_Etc() {
		return bufferB;
	}
	/**
	 * Right-to-left handling needs both the reverse-on-right-left setting and a RIGHT_LEFT
	 * direction in the file's bookmark.
	 */
	private boolean isRightToLeft() {
		return (MyApp.config.isReverseOnRightLeft() && getViewDirect() == PageDirection.RIGHT_LEFT);
	}
	private int findPageIndex(String path) {
		return indexOfEntry(path);
	}
	/**
	 * Image extensions without PDF and TIFF mark a file as part of a browsable image folder.
	 */
	private boolean isSupportedFile(String path) {
		return AppUtils.matchesExtension(path, FileExtensions.getImageNoPdfNoTiff());
	}
	private void setDrawable(Drawable drawable) {
		applyImage(null, drawable);
	}
	
	
	/**
	 * Turns a tap into a page move according to the configured turn method and returns whether the
	 * tap was used.
	 */
	private boolean handleTouch(MotionEvent event, int touchCount) {
		try {
			if (pdfThreadOpen) {
				return false;
			}
			// The command and tap-zone checks below run only for one-finger taps; multi-finger
			// taps go straight to the turn method.
			if (touchCount > 1) {
			} else {
				if (event.getPointerCount() != 1) {
					return false;
				}
				// A command bound to the tap point runs first; runAction returns true for any
				// command except NONE.
				final ActionCommand action = motionToAction(event);
				if (handleAction(action)) {
					return true;
				}
				// On a zoomed page, taps turn pages only when touch-while-zoomed is enabled.
				if (getCurrentZoom() != getCurZoom()) {
					if (!MyApp.config.isZoomTouchEnabled()) {
						return false;
					}
				}
				// A tap in a configured zone goes to the listener, which decides whether it is
				// consumed.
				TapZone tapZone = getTouchZone(event);
				if (tapZone != TapZone.NONE) {
					if (onListener != null) {
						return onListener.onZoneTouch(event, tapZone);
					} else {
						return false;
					}
				}
			}
			PageTurnMethod turnMethod = MyApp.config.getPageTurnMethod();
			// Right-to-left reading swaps each turn method with its reverse, so the tap zones
			// mirror.
			if (isRightToLeft()) {
				if (turnMethod == PageTurnMethod.TOP_BOTTOM) {
					turnMethod = PageTurnMethod.TOP_BOTTOM_REVERSE;
				} else if (turnMethod == PageTurnMethod.TOP_BOTTOM_REVERSE) {
					turnMethod = PageTurnMethod.TOP_BOTTOM;
				} else if (turnMethod == PageTurnMethod.LEFT_RIGHT) {
					turnMethod = PageTurnMethod.LEFT_RIGHT_REVERSE;
				} else if (turnMethod == PageTurnMethod.LEFT_RIGHT_REVERSE) {
					turnMethod = PageTurnMethod.LEFT_RIGHT;
				}
			}
			// Two fingers force the page change; navigatePage receives this as its second
			// argument.
			final boolean isForceChange = (touchCount == 2);
			if (turnMethod == PageTurnMethod.TOP_BOTTOM) {
				// A tap counts only when the finger moved less than tapSlop; longer moves are
				// drags and are not consumed.
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					if (isTouchTop(event)) {
						this.navigatePage(false, isForceChange);
					} else if (isTouchBottom(event)) {
						this.navigatePage(true, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.TOP_BOTTOM_REVERSE) {
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					if (isTouchTop(event)) {
						this.navigatePage(true, isForceChange);
					} else if (isTouchBottom(event)) {
						this.navigatePage(false, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.LEFT_RIGHT) {
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					// Under LEFT_RIGHT a tap on the right half goes back and a tap on the left
					// half goes forward; LEFT_RIGHT_REVERSE swaps the two.
					if (isTouchRight(event)) {
						this.navigatePage(false, isForceChange);
					} else if (isTouchLeft(event)) {
						this.navigatePage(true, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.LEFT_RIGHT_REVERSE) {
				if (tapTracker.getMoveDistance() < GestureConfig.tapSlop) {
					if (isTouchRight(event)) {
						this.navigatePage(true, isForceChange);
					} else if (isTouchLeft(event)) {
						this.navigatePage(false, isForceChange);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (turnMethod == PageTurnMethod.NEXT_PAGE) {
				if (touchCount >= 2) {
					return false;
				}
				this.navigateFile(true);
			} else if (turnMethod == PageTurnMethod.USER_TOUCH) {
				if (touchCount >= 2) {
					return false;
				}
				// Under USER_TOUCH, the single-tap binding resolves the action, and page-previous
				// and page-next swap when reading right to left.
				ActionCommand action = resolveTouch(TouchGesture.SINGLE_TAP, event);
				if (isRightToLeft()) {
					if (action == ActionCommand.PAGE_PREV) {
						action = ActionCommand.PAGE_NEXT;
					} else if (action == ActionCommand.PAGE_NEXT) {
						action = ActionCommand.PAGE_PREV;
					}
				}
				if (onListener != null) {
					return onListener.onCommandTouch(event, action);
				} else {
					return false;
				}
			}
		} catch (Exception e) {
		}
		// Reached after a handled tap, after an exception, and for turn methods not listed above,
		// so those cases report the touch as consumed.
		return true;
	}

	/**
	 * Renders one document page into a JPEG under the download folder and returns its path, or ""
	 * on any failure. The Clock argument sets the decode quality.
	 */
	private String prepareCachedPage(ReaderSession session, String cacheDir, String sourcePath, int pageId, Clock deadline) {
		if (session == null || sourcePath == null) {
			return "";
		}
		try {
			FileRecord record = FileRecord.parse(sourcePath);
			if (record == null) {
				return "";
			}
			// Kind and subtype come from the path without its time part, before the record is
			// pointed at the page.
			String sourcePathNoTime = record.getPathString();
			FileType sourceKind = FileType.detectKind(sourcePathNoTime);
			FileType sourceSubtype = FileType.detectSubtype(sourcePathNoTime);
			// The record is aimed at pageId both as its minimum page and as its last segment, and
			// its first segment is resolved to a real path before the book reopens there.
			record.setMinPage(pageId);
			record.replaceLastSegment(String.valueOf(pageId));
			record.setSegment(0, StorageHelper.resolvePath(getContext(), record.getSegment(0)));
			if (session.reopenBook(getContext(), record.toString(), pageId) == false) {
				return "";
			}
			// The session's current name is preferred; when it is not a valid file, its display
			// name is tried next.
			String resultPath = session.getCurrentName(getContext());
			if (FileUtils.isValidFileAge(getContext(), resultPath, 0L) == false) {
				resultPath = session.getDisplayName(getContext());
			}
			// For matching kinds and text sources, a missing result is replaced by copying the
			// source into the thumbnail cache.
			if (FileType.matchesKind(sourceKind, true, true) || sourceKind == FileType.TEXT) {
				if (FileUtils.isValidFileAge(getContext(), resultPath, 0L) == false) {
					resultPath = ThumbCache.getThumbFilePath(getContext(), cacheDir + sourcePathNoTime);
					FileUtils.copyFile(getContext(), resultPath, sourcePathNoTime);
				}
			}
			if (FileUtils.isValidFileAge(getContext(), resultPath, 0L) == false) {
				return "";
			}
			// The output name is built from the open file name and pageId, so page 0 gets the
			// counter 0001.
			String outPath = buildJpgPath(cacheDir, getFileName(), pageId);
			// SVG, JP2 and plain image pages are decoded and re-encoded; any other page file is
			// copied as it is. On failure both the intermediate and the output are deleted.
			if (sourceSubtype == FileType.SVG || sourceSubtype == FileType.JP2 || sourceSubtype == FileType.IMAGE) {
				BitmapDecoder decoder = new BitmapDecoder();
				decoder.setSource(getContext(), resultPath);
				if (decoder.decodeTo(getContext(), outPath, 0, deadline) == false) {
					FileUtils.deleteFile(getContext(), resultPath);
					FileUtils.deleteFile(getContext(), outPath);
					return "";
				}
			} else {
				if (FileUtils.copyFile(getContext(), outPath, resultPath) == false) {
					FileUtils.deleteFile(getContext(), resultPath);
					FileUtils.deleteFile(getContext(), outPath);
					return "";
				}
			}
			// The intermediate file is always deleted once the JPEG exists.
			FileUtils.deleteFile(getContext(), resultPath);
			// Filters are applied to the JPEG in place; their result does not change the returned
			// path.
			loadBitmapWithFilters(outPath);
			return outPath;
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Writes a text file holding the preview path of a document's first page and returns the text
	 * file's path, or "" on failure.
	 */
	private String makeThumbnail(ReaderSession session, String cacheDir, String sourcePath) {
		if (session != null && sourcePath != null) {
			try {
				FileRecord record = FileRecord.parse(sourcePath);
				if (record == null) {
					return "";
				} else {
					// The record is pointed at page 0 before the book is reopened there.
					record.setMinPage(0);
					record.replaceLastSegment(String.valueOf(0));
					record.setSegment(0, StorageHelper.resolvePath(getContext(), record.getSegment(0)));
					if (!session.reopenBook(getContext(), record.toString(), 0)) {
						return "";
					} else {
						// The preview comes from the session's TIFF node; a missing node or an
						// invalid file returns "".
						Book book = session.getTiffNode(getContext());
						if (book == null) {
							return "";
						} else {
							String bookPath = Book.getFilePath(getContext(), book);
							if (!FileUtils.isValidFileAge(getContext(), bookPath, 0L)) {
								return "";
							} else {
								// The text file is named after the open file with a .txt
								// extension, and its content is the preview path.
								String outPath = buildTxtPath(cacheDir, getFileName());
								String previewPath = ImageDecoder.getPreviewPath(getContext(), bookPath);
								return previewPath != null && !previewPath.isEmpty() && FileUtils.writeTextToPath(getContext(), outPath, previewPath) ? outPath : "";
							}
						}
					}
				}
			} catch (Exception e) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Lays a bitmap or drawable out in the view: it picks the scale type, the base zoom and the
	 * zoom limits for the current layout, then restores the saved zoom.
	 */
	private void applyImage(Bitmap bitmap, Drawable drawable) {
		try {
			try {
				// Animations of the drawable currently shown are stopped before it is replaced.
				redrawDrawable();

				int decodeFlag = 0;
				// With neither image there is nothing to measure, so the error image is shown
				// instead.
				if (bitmap == null && drawable == null) {
					showPlaceholderImage();
					return;
				}

				// For a drawable, a bitmap is taken only to measure it: the first frame of a GIF
				// or WebP, or the bitmap of a BitmapDrawable. The drawable itself is what gets
				// shown.
				if (drawable != null) {
					decodeFlag = 0;
					bitmap = null;
					try {
						// The frame count is kept in decodeFlag, which later decides whether
						// doublePage is cleared.
						if (drawable instanceof GifDrawable) {
							bitmap = ((GifDrawable) drawable).getFirstFrame();
							decodeFlag = ((GifDrawable) drawable).getFrameCount();
						}
					} catch (Exception ignored) {
					}
					try {
						if (bitmap == null) {
							if (drawable instanceof WebpDrawable) {
								bitmap = ((WebpDrawable) drawable).getFirstFrame();
								decodeFlag = ((WebpDrawable) drawable).getFrameCount();
							}
						}
					} catch (Exception ignored) {
					}
					try {
						if (bitmap == null) {
							if (drawable instanceof BitmapDrawable) {
								bitmap = ((BitmapDrawable) drawable).getBitmap();
							}
						}
					} catch (Exception ignored) {
					}
					if (bitmap == null) {
						showPlaceholderImage();
						return;
					}
					// A still image (one frame, or a plain bitmap where the count stays 0) clears
					// doublePage; animated images keep it.
					if (decodeFlag <= 1) {
						doublePage = false;
						redrawDrawable();
					}
					// In fit-width mode applyDrawable starts the animation; otherwise it stops it.
					applyDrawable(drawable);

				}

				// FIT_CENTER is the default; the fit layouts below may switch to FIT_START or
				// FIT_XY.
				ImageView.ScaleType scale = ImageView.ScaleType.FIT_CENTER;
				ViewLayout target = GlideSettings.currentTarget();
				// Under a PDF thread the page size is reported from the measured bitmap before the
				// layout.
				if (pdfThreadOpen) {
					try {
						setPageSize(bitmap.getWidth(), bitmap.getHeight(), false);
					} catch (Exception ignored) {
					}
				}
				int width = bitmap.getWidth();          //이미지 크기
				int height = bitmap.getHeight();
				getCurrentZoom();
				// Fit-width, fit-height and split-scroll layouts compute their own scale from the
				// display size; every other layout uses the plain centred fit in the last branch.
				if (target == ViewLayout.FIT_WIDTH || target == ViewLayout.FIT_HEIGHT || target == ViewLayout.SPLIT_SCROLL) {
					int screenWidth = MyApp.config.getScreenWidth();
					int screenHeight = MyApp.config.getScreenHeight();
					// The real display size replaces the configured screen size when it is known.
					Point displaySize = AppUtils.getDisplaySize(this.getRootActivity());
					if (displaySize != null && displaySize.x > 0 && displaySize.y > 0) {
						screenWidth = displaySize.x;
						screenHeight = displaySize.y;
					}

					// Fit-width uses 98 percent of the screen width and the others use 99.9
					// percent of the height. Example: screen 1080 wide, image 800 wide, fit-width
					// gives 1080*0.98/800, about 1.323.
					if (screenWidth > 0) {
						// 화면 크기 대비 이미지 배율
						float canvasWidth = ((float) screenWidth * 980.0F / (float) width) / 1000.0F;
						float canvasHeight = ((float) screenHeight * 999.0F / (float) height) / 1000.0F;
						if (target != ViewLayout.FIT_WIDTH)
							canvasWidth = canvasHeight;

						float normalZoom = 2.0F;
						if (target == ViewLayout.SPLIT_SCROLL) {
							//분할 스크롤은 2배 배율
							canvasWidth = 2.0F;
						}

						// With a factor of 1.323 and an 800x3000 image, prevZoom is about 1058 and
						// prevZoomV about 3969; scrollByStep later uses these as the page size.
						this.prevZoom = (float) width * canvasWidth;
						this.prevZoomV = (float) height * canvasWidth;
						if (!pdfThreadOpen) {
							// (int)((prevZoomV + 5) / viewHeight) is at least 1 once the scaled
							// page plus 5 reaches the view height; the page then starts at the top
							// (FIT_START) instead of being centred. 3974 over a 2340 view gives 1.
							if (target == ViewLayout.FIT_WIDTH) {
								int mod = (int) ((prevZoomV + 5.0F) / (float) getViewMaxHeight());
								if (mod * getViewMaxHeight() >= getViewMaxHeight())
									scale = ImageView.ScaleType.FIT_START;
								normalZoom = 1.0F;
							} else {
								// Fit-height tests the scaled width the same way; split-scroll
								// goes back to FIT_CENTER and keeps a normal zoom of 2, and
								// fit-height uses 1.
								int mod = (int) ((prevZoom + 5.0F) / (float) getViewMaxWidth());
								if (mod * getViewMaxWidth() >= getViewMaxWidth())
									scale = ImageView.ScaleType.FIT_START;
								if (target == ViewLayout.SPLIT_SCROLL)
									scale = ImageView.ScaleType.FIT_CENTER;
								else
									normalZoom = 1.0F;
							}
							// The image preference stretches the page to the whole view, over any
							// choice above.
							if (isPrefEnabled())
								scale = ImageView.ScaleType.FIT_XY;
						} else
							normalZoom = 1f;

						// normalZoom becomes the base zoom that double taps and the zoom checks
						// compare against.
						this.setNormalZoom(normalZoom);
						if (getScaleType() != scale)
							setScaleType(scale);
						try {
							if (drawable != null)
								setImageDrawable(drawable);
							else
								setImageBitmap(bitmap);
						} catch (Exception ignored) {

						}
						imageReady = true;

						// Fit-width and the other layouts open at zoom 1 centred; split-scroll
						// opens at normalZoom, so it starts at twice the fitted size.
						if (!pdfThreadOpen && target == ViewLayout.FIT_WIDTH) {
							this.setZoom(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom
						} else if (target == ViewLayout.SPLIT_SCROLL) {
							this.setZoom(normalZoom, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom
						} else {

							this.setZoom(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom
						}

						// The minimum zoom equals the base zoom, so a split-scroll page cannot
						// zoom out below 2; the maximum is ten times the base.
						this.setMinZoom(normalZoom);
						if (fitToScreen) {
							this.setMaxZoom(normalZoom * 10.0F);
						} else {
							this.setMaxZoom(normalZoom * 10.0F);
						}

						// Right-to-left reading starts fit-height and split-scroll pages at their
						// right edge.
						if ((target == ViewLayout.FIT_HEIGHT || target == ViewLayout.SPLIT_SCROLL)
								&& getOption().direction == PageDirection.RIGHT_LEFT) {
							this.setScrollRatio(1.0F, 0.0F);
						}
						// Split-scroll does not report the fit to the config; the other fit
						// layouts do.
						if (target != ViewLayout.SPLIT_SCROLL)
							MyApp.config.onImageFitted();
						// Runs last so that the saved zoom or the reading-direction alignment
						// overrides the fresh zoom set above.
						restoreZoom();
					} else {
						// Zero screen width: the page is laid out at zoom 1 with limits of 1..10.
						if (!pdfThreadOpen && isPrefEnabled()) {
							scale = ImageView.ScaleType.FIT_XY;
						}

						this.setNormalZoom(1.0F);
						if (getScaleType() != scale)
							setScaleType(scale);
						try {
							if (drawable != null)
								setImageDrawable(drawable);
							else
								setImageBitmap(bitmap);
						} catch (Exception ignored) {

						}
						imageReady = true;

						this.setZoom(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom

						this.setMinZoom(1.0F);
						if (fitToScreen) {
							this.setMaxZoom(10.0F);
						} else {
							this.setMaxZoom(10.0F);
						}
						restoreZoom();
					}
				} else {

					// Other layouts let the view's FIT_CENTER scaling fit the page, with zoom 1
					// and limits of 1..10.
					if (!pdfThreadOpen) {
						if (isPrefEnabled()) {
							scale = ImageView.ScaleType.FIT_XY;
						}
					}

					//화면 비율에 자동으로 맞춤 - 이미지뷰의 기본 행동
					if (getScaleType() != scale)
						setScaleType(scale);
					try {
						if (drawable != null)
							setImageDrawable(drawable);
						else
							setImageBitmap(bitmap);
					} catch (Exception ignored) {

					}
					imageReady = true;

					this.setZoom(1.0F, 0.5F, 0.5F);// -> PointF(0.5f, 0.5f) 화면 중앙 zoom

					this.setMinZoom(1.0f);
					if (fitToScreen) {
						this.setMaxZoom(10.0F);
					} else {
						this.setMaxZoom(10.0F);
					}

					restoreZoom();
				}
			} finally {
				// Runs whether the layout returned early or not, so the listener hears about every
				// layout attempt.
				onViewReset();
				refreshView();
			}
		} catch (Exception e) {
			// Any exception in the layout replaces the page with the error image.
			showPlaceholderImage();
		}
	}
	
	/**
	 * Loads a path through Glide, with firstBitmap shown while loading, and shows the result
	 * through applyLoadedBitmap.
	 */
	private void loadBitmapToView(final RequestOptions requestOptions, final String path, final Bitmap firstBitmap, final boolean isTarget) {
		try {
			// The resource id passed to loadPlaceholder is a fixed drawable given to GlideLoader
			// along with the path and the first bitmap.
			GlideLoader.loadPlaceholder(getContext(), path, firstBitmap, 2131231174).apply(requestOptions).into(new CustomTarget() {
				@Override
				public void onResourceReady(Object resource, Transition transition) {
					showLoaded((Bitmap) resource, transition);
				}
				@Override
				public void onLoadFailed(Drawable errorDrawable) {
					// A failed load shows the error image through resetImageView.
					super.onLoadFailed(errorDrawable);
					resetImageView(TEzViewImage.this);
				}
				@Override
				public void onLoadStarted(Drawable placeholder) {
					super.onLoadStarted(placeholder);
				}
				@Override
				public void onLoadCleared(Drawable placeholder) {
				}
				public void showLoaded(Bitmap resource, Transition transition) {
					try {
						sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
					} catch (Exception ignored) {
					}

					try {
						// isTarget selects the side: false records the path as leftPath, true as
						// rightPath.
						if (!isTarget) {
							leftPath = path;
						} else {
							rightPath = path;
						}
						showBitmapOnImage(TEzViewImage.this, resource, GlideSettings.currentTarget(), isTarget);
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Glide load for the preview: the result is shown with setPreviewBitmap instead of the page
	 * layout.
	 */
	private void loadIntoView(final RequestOptions requestOptions, final String filePath, final Bitmap currentBitmap) {
		try {
			GlideLoader.loadPlaceholder(getRootActivity(), filePath, currentBitmap, 2131231174).apply(requestOptions).into(new CustomTarget() {
				@Override
				public void onResourceReady(Object resource, Transition transition) {
					showLoaded((Bitmap) resource, transition);
				}
				@Override
				public void onLoadFailed(Drawable errorDrawable) {
					super.onLoadFailed(errorDrawable);
					try {
						// On failure, Glide's error drawable is shown directly, the progress
						// dialog is closed when it is open, and loading2 is cleared.
						loading2 = false;
						viewSelf.setImageDrawable(errorDrawable);
						if (MyApp.config.isProgressShowing()) {
							sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
						}
					} catch (Exception ignored) {
					}
				}
				@Override
				public void onLoadCleared(Drawable placeholder) {
				}
				public void showLoaded(Bitmap resource, Transition transition) {
					try {
						if (MyApp.config.isProgressShowing()) {
							sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
						}
					} catch (Exception ignored) {
					}
					try {
						leftPath = filePath;
						FileUtils.touchFile(getContext(), filePath);
						// The page size is cached under leftPath, which was set just before, so a
						// later spread layout can skip measuring it.
						applyImageSize(resource.getWidth(), resource.getHeight(), false);
						setPreviewBitmap(resource);
					} catch (Exception ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Loads one half of a spread and paints it into currentBitmap; it returns true once the load
	 * is queued and false for an empty path or a thrown error.
	 */
	private boolean loadPageFromPath(Bitmap currentBitmap, final String filePath, final boolean isRight) {

		try {
			if (filePath == null || filePath.isEmpty()) {
				return false;
			}
			final String realPath = StorageHelper.resolvePath(getContext(), filePath);
			// currentBitmap must not be null: its size feeds the filter list, and a null bitmap
			// makes this throw, so false is returned.
			Point size = new Point(currentBitmap.getWidth(), currentBitmap.getHeight());
			List userOptions = new ArrayList<>();
			// The filters are built for the left side and without the double-page mode, so a
			// spread half is never rotated or cropped as a double page.
			buildViewOps(userOptions, false, size, false);
			BaseRequestOptions builder = GlideLoader.createBuilder(false);
			BaseRequestOptions options = builder;
			if (!userOptions.isEmpty())
				options = (RequestOptions) options.transform(new MultiTransformation(userOptions));

			final Bitmap firstBitmap = currentBitmap;
			// The Glide load goes to the resolved path; the original path is only checked for
			// emptiness.
			GlideLoader.loadFile(getRootActivity(), realPath).apply(options).into(new CustomTarget() {
				@Override
				public void onResourceReady(Object resource, Transition transition) {
					showLoaded((Bitmap) resource, transition);
				}
				@Override
				public void onLoadFailed(Drawable errorDrawable) {
					super.onLoadFailed(errorDrawable);
				}
				@Override
				public void onLoadCleared(Drawable placeholder) {
				}
				public void showLoaded(Bitmap bitmap, Transition transition) {
					try {
						if (MyApp.config.isProgressShowing()) {
							sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
						}
					} catch (Exception ignored) {
					}
					try {
						// The resolved path is recorded for its side and touched before the half
						// is drawn.
						if (isRight)
							rightPath = realPath;
						else
							leftPath = realPath;
						FileUtils.touchFile(getContext(), realPath);
						// drawPageBitmap paints the half into the shared spread canvas and shows
						// that canvas; with openAttempts at 1 it shows the page alone instead.
						compareBitmapPair(TEzViewImage.this, firstBitmap, bitmap, isRight);
					} catch (Exception ignored) {
					}
				}
			});
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Keeps entries ordered by name, which indexOfEntry's binary search relies on.
	 */
	private void sortEntries() {
		try {
			Comparator<FileRange> comparator = (first, second) -> compareByName(first, second);
			// List.sort needs API 24 (N); older devices use Collections.sort with the same
			// comparator.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				entries.sort(comparator);
			} else {
				Collections.sort(entries, comparator);
			}
		} catch (Exception ignored) {
		}
	}
	/**
	 * Binary search of entries by the resolved first segment; returns -1 for an empty list, an
	 * unparsable path or no match.
	 */
	private int indexOfEntry(final String path) {
		if (entries.isEmpty()) {
			return -1;
		}
		final FileRecord record = FileRecord.parse(path);
		if (record == null) {
			return -1;
		}
		// The key is resolved the same way as putEntry resolves names, so a lookup matches what
		// was stored.
		final String name = StorageHelper.resolvePath(getContext(), record.getFirstSegment());
		int high = entries.size() - 1;
		int low = 0;
		// 이름순으로 정렬된 목록에서 이진 탐색
		while (low <= high) {
			int mid = (low + high) / 2;
			// compareTo is case-sensitive, matching sortEntries. Example: searching b.jpg in
			// [a.jpg, b.jpg, c.jpg] tests mid 1 first and returns 1.
			int cmp = name.compareTo(((FileRange) entries.get(mid)).name);
			if (cmp == 0) {
				return mid;
			}
			if (cmp < 0) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}
		return -1;
	}
	/**
	 * Records or updates the size of a page image and returns its entry, or null when the path
	 * cannot be parsed.
	 */
	private FileRange putEntry(final String path, final int x, final int y) {
		try {
			final FileRecord record = FileRecord.parse(path);
			if (record == null) {
				return null;
			}
			final String newPath = StorageHelper.resolvePath(getContext(), record.getFirstSegment());
			// A path from a different folder than the first entry clears the pending load queue
			// before the entry is added.
			if (!entries.isEmpty()) {
				final FileRange fr = (FileRange) entries.get(0);
				if (!AppUtils.getParentPath(newPath).equalsIgnoreCase(AppUtils.getParentPath(fr.name))) {
					this.clearPendingList();
				}
			}
			// A known path only gets its size updated; a new one is appended and the list sorted
			// again.
			FileRange item = findFileEntry(path);
			if (item == null) {
				item = new FileRange(newPath, x, y);
				entries.add(item);
				this.sortEntries();
			} else {
				item.setOffset(x, y);
			}
			return item;
		} catch (final Exception ex) {
			return null;
		}
	}

    /**
     * 還原儲存的縮放比與位置.
     */
    private void restoreZoom() {
        // The zoom is read before any setZoom, so the alignment keeps the zoom applyImage just
        // set. The focus arguments are ratios, so (1,0) is the top-right and (0,0) the top-left.
        float zoom = getCurrentZoom();
        if (hasSavedFocus && savedFocusPoint != null) {
            // 還原儲存的縮放比與位置.
            setZoom(savedZoom, savedFocusPoint.x, savedFocusPoint.y);
        } else {
            // 以目前縮放比, 依閱讀方向對齊.
            if (getOption().direction == PageDirection.RIGHT_LEFT) {
                setZoom(zoom, 1, 0);
            } else {
                setZoom(zoom, 0, 0);
            }
        }
    }

    /**
     * 轉存單一檔案, 可選擇加入zip.
     *
     * @param pdf 檔案結構.
     * @param zip zip壓縮.
     * @param book 檔案路徑.
     * @param pdf_password 檔案密碼.
     */
    private void convertPair(ReaderSession pdf, boolean zip, String book, String pdf_password) {
        // The progress dialog opens at the start; bShowed then makes sure it is closed exactly
        // once, either after success or in the finally block.
        boolean bShowed = false;
        // 儲存當前節點.
        Book curNode = pdf.getCurrentNode();
        MyApp.settings.getImageQuality();
        try {
            // 正在轉檔...
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_NOW);

            String _path;
            if (zip) {
                // 開啟zip.
                _path = buildZipPath(book, pdf_password, false);
                FileUtils.deleteFile(getContext(), _path);
                if (ArchiveExtractor.openZipFile(_path, false) == false) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
            }

            String path;

            // The third argument is used as the name prefix of the output and the fourth as the
            // file to read; an empty result counts as a failure.
            path = makeThumbnail(pdf, book, pdf_password);
            if (path.isEmpty()) {
                sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                return;
            }

            if (zip) {
                // 加入zip.
                if (!ArchiveExtractor.addToZipFile(path)) {
                    FileUtils.deleteFile(getContext(), path);
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
                // 刪除快取檔案.
                FileUtils.deleteFile(getContext(), path);
            }

            // On success the progress close and the conversion result are both posted with no
            // delay.
            bShowed = true;
            sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            sendMessageDelayed(MessageCode.WM_MSG_CONVERT_OK, 0);
        } catch (Exception e) {
            sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
        } finally {
            // 還原當前節點到原本的位置.
            if (curNode != null)
                pdf.setRootNodeGroup(curNode);
            if (bShowed == false) {
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            }
        }
    }

    /**
     * 逐頁轉存檔案, 可選擇加入zip.
     *
     * @param pdf 檔案結構.
     * @param b2x2 使用超高轉檔品質.
     * @param b2x4 轉檔時壓縮.
     * @param pdf_path 檔案路徑
     * @param pdf_password 檔案密碼.
     * @param nPageFrom 起始頁.
     * @param nPageTo 結束頁 (不含).
     */
    private void convertPages(ReaderSession pdf, boolean b2x2, boolean b2x4, String pdf_path, String pdf_password,
                              int nPageFrom, int nPageTo) {
        // 儲存當前節點.
        Book curNode = pdf.getCurrentNode();
        // Pages are converted from nPageFrom up to, but not including, nPageTo; each page becomes
        // a JPEG and, with b2x4, is moved into the zip.
        Clock quality_level = MyApp.settings.getImageQuality();
        boolean bShowed = false;
        try {
            String path;

            // b2x2 forces ULTRA. AUTO becomes MID, and without b2x2 anything above MID is lowered
            // to MID; for example HIGH becomes MID unless b2x2 is set.
            if (b2x2) quality_level = Clock.ULTRA;
            if (quality_level == Clock.AUTO) quality_level = Clock.MID;
            // 未要求超高品質時, 最高為中等品質.
            if (b2x2 == false) {
                if (quality_level.index() > Clock.MID.index())
                    quality_level = Clock.MID;
            }

            // 正在轉檔...
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_NOW);
            String _path;
            // With b2x4 an old zip of the same name is deleted before a new one is opened; a
            // failed open ends the conversion with an error.
            if (b2x4) {
                // 開啟zip.
                _path = buildZipPath(pdf_path, pdf_password, true);
                FileUtils.deleteFile(getContext(), _path);
                if (ArchiveExtractor.openZipFile(_path, false) == false) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
            }

            // One failed page ends the whole conversion with an error; pages already added stay in
            // the zip.
            for (int i = nPageFrom, pageOfZip = 0; i < nPageTo; i++) {

                // A local counter, not the currentPage field, that numbers converted pages from 1
                // for the progress message.
                final int currentPage = ++pageOfZip;
                // Same argument order as convertPair: prefix, then file; the quality level travels
                // as the Clock argument.
                path = prepareCachedPage(pdf, pdf_path, pdf_password, i, quality_level);
                if (path.isEmpty()) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                if (b2x4) {
                    // 加入zip.
                    if (ArchiveExtractor.addToZipFile(path) == false) {
                        FileUtils.deleteFile(getContext(), path);
                        sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                        return;
                    }
                    // 刪除快取檔案.
                    FileUtils.deleteFile(getContext(), path);
                }

                // The progress text shows the localized converting message with the running page
                // counter.
                MyApp.option.progressMessage = String.format(Locale.getDefault(), "%s (%d/%d)",
                        AppUtils.getStringRes(getContext(), R.string.dialog_message_converting), currentPage, nPageTo);
                sendMessage(MessageCode.WM_MSG_PROGRESS_SHOW);
            }

            bShowed = true;
            sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            sendMessageDelayed(MessageCode.WM_MSG_CONVERT_OK, 0);
        } catch (Exception e) {
            sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
        } finally {
            // 還原當前節點到原本的位置.
            if (curNode != null)
                pdf.setRootNodeGroup(curNode);
            if (bShowed == false) {
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            }
        }
    }

    /**
     * Both pending values take autoScrollTime; with reset false autoScrollStartDelay is set back to 0.
     */
    private void resetAutoPlay(boolean reset) {
        // Both the start delay and the interval take the current autoScrollTime before reset
        // decides the delay.
        autoScrollStartDelay = autoScrollTime;
        autoScrollInterval = autoScrollTime;
        if (reset == false) {
            autoScrollStartDelay = 0;
        }

        /*
         * 更新上次執行動作時間.
         */
        if (isAutoPlayOn()) {
            // Only a running auto-scroll gets a new due time, measured from now.
            nextAutoScrollTime = System.currentTimeMillis() + autoScrollInterval;
        }
    }

    /**
     * 取消計時器.
     */
    private void cancelAutoScrollTimer() {
        // The timer is dropped after cancelling, so a later call finds null and does nothing.
        try {
            if (autoScrollTimer != null)
                autoScrollTimer.cancel();
            autoScrollTimer = null;
        } catch (Exception e) {
        }
    }

    /**
     * 設定要開啟的檔案.
     *
     * @param index - the page.
     */
    private void openFileAt(int index, boolean first) {
        // Opens the file the progress dialog lists at the given index; first is passed on to
        // listEntriesWithFallback.
        try {
            // 送出開啟檔案需要的紀錄.
            if (FileBrowser.getProgressDialog().listEntriesWithFallback(getContext(), index, first) == false) {
                // 找不到檔案.
                return;
            }

            FileRecord fileData = FileBrowser.getProgressDialog().getCurrentFile(getContext());
            // An unchanged record is not reopened; otherwise the page is set and the name recorded
            // before the open.
            if (fileData != null && fileData.isUnchanged() == false) {
                fileData.setMinPage(index);
                setFileName(fileData.toString());
                // When ThreadUtil.checkMainThread(false) is false, openFileInternal opens the
                // file; otherwise openPath does.
                if (!ThreadUtil.checkMainThread(false)) {
                    openFileInternal(fileData.toString(), index, -1);
                } else {
                    openPath(fileData.toString(), index, -1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 顯示前後頁面 (_showPage).
     *
     * @param next 向前或向後.
     * @return {@code true} 已經嘗試開啟, false 未開啟.
     */
    private boolean showPage(FileData file, boolean next) {
        // Loads one page, or the second page of a spread when next is true. It returns true once a
        // load was started and false when nothing was tried.
        boolean blank_page = false;

        // Under a PDF thread the page goes through showFileData instead.
        if (pdfThreadOpen) {
            return loadFile(file);
        }

        // 尚未初始化.
        if (viewMaxWidth == 0 || viewMaxHeight == 0)
            return false;

        if (next == false) {
            doublePage = false;
        }

        if (file == null || file.hasText() == false)
            return false;
        // When a double page already covers both halves, there is no separate second page to load.
        if (doublePage && next)
            return false;

        try {
            openAttempts = 0;
            redrawDrawable();

            if (next == false) {
                doublePage = false;
            }

            // The blank marker draws a plain page instead of loading a file.
            blank_page = file.getText().equals("_$#_blank_#$_");

            String fileName = StorageHelper.resolvePath(getContext(), file.getText());
            // Image-bearing EPUBs take their path from the page index instead: the current page,
            // or the next one for a second page.
            if (isEpubWithImages())
                fileName = getSafeImagePath(next ? getPage() + 1 : getPage());

            List imageTrans = new ArrayList();

            Point imageSize = BitmapUtils.getImageSize(getContext(), fileName);
            boolean fitToWidth = isFitToWidth();
            // Cropping is considered only for archives in fit-width mode; buildViewOps then
            // decides from advMode whether the page is laid out as a double page.
            boolean crop = !FileType.isArchive(fileName) ? false : fitToWidth;

            // 建立影像轉換清單.
            boolean rotate = buildViewOps(imageTrans, next, imageSize, crop);

            // 僅在非空白頁, 符合寬度且為壓縮檔時保留.
            if (blank_page || !isFitToWidth() || !FileType.isArchive(fileName)) {
                rotate = false;
                crop = false;
            } else {
                crop = rotate;
            }

            // GIFs are never cropped and WebP files are never rotated, whatever buildViewOps
            // returned.
            if (AppUtils.hasExtension(fileName, ".gif")) {
                crop = false;
            }

            if (AppUtils.hasExtension(fileName, ".webp")) {
                rotate = false;
            }

            // doublePage follows rotate. A rotated page also needs its file to exist and clears
            // smoothZoom, and switches the split mode off so the two layouts do not combine.
            doublePage = rotate;
            if (rotate) {
                StorageEntry fi = new StorageEntry(getContext(), fileName);
                if (fi.exists() == false) rotate = false;

                if (smoothZoom) smoothZoom = false;

                if (rotate) getOption().splitMode = ViewLayout.NONE;
            }

            // A page that MemoryCheck says would not fit in memory drops the double-page layout.
            if (rotate && !MemoryCheck.fitsInMemory(getRootActivity(), fileName)) {
                doublePage = false;
                rotate = false;
            }

            // The thumbnail request differs when a rotation or crop applies; the filter list is
            // then added as a MultiTransformation.
            RequestOptions thumbnailRequest = GlideLoader.defaultThumb(rotate || crop);

            // 套用影像轉換.
            if (!imageTrans.isEmpty()) {
                thumbnailRequest = (RequestOptions) thumbnailRequest.transform(new MultiTransformation(imageTrans));
            }
            // A cropped page also gets the filters as a WebP drawable transformation, so animated
            // WebP frames are transformed too.
            if (crop && !imageTrans.isEmpty()) {
                thumbnailRequest = (RequestOptions) thumbnailRequest.optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new MultiTransformation(imageTrans)));
            }

            // Without a crop or rotation, the page is drawn as a bitmap through applyLoadedBitmap;
            // with one, it goes through the drawable path further down.
            if (crop == false && rotate == false) {
                if (blank_page) {
                    leftPath = "";
                    rightPath = "";

                    // The blank page is a 20x20 bitmap in white for the WHITE mode and black for
                    // every other mode, which the layout scales to the view.
                    final int IMG_SIZE = 20;
                    final Bitmap bitmap = Bitmap.createBitmap(IMG_SIZE, IMG_SIZE, BitmapConfigs.getDefaultConfig());
                    final Canvas canvas = new Canvas(bitmap);
                    final int colorBg = getBackColorMode() == ColorOption.WHITE ? Color.WHITE : Color.BLACK;
                    canvas.drawColor(colorBg);
                    applyLoadedBitmap(bitmap, ViewLayout.NONE, next);
                } else {
                    // Files Glide can read load directly; files that need the app's decoder are
                    // decoded on bufferB first, with the progress dialog shown.
                    if (!FileType.needsDecoder(fileName, true)) {
                        loadBitmapToView(thumbnailRequest, fileName, null, next);
                    } else {
                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY);
                        final RequestOptions __glide_request = thumbnailRequest;
                        final String __glide_text = fileName;
                        getDisplayBuffer(next).post(() -> decodeAndShow(__glide_text, __glide_request, next));
                    }
                }
            } else {
                // Drawable load: Glide shows its empty placeholder while loading and the not-found
                // image on error.
                final String glide_path = fileName;
                ((RequestBuilder) GlideLoader.load(getRootActivity(), fileName, R.drawable.bg_empty_novel)
                        .error(R.drawable.bg_imgnotfound))
                        .apply(thumbnailRequest)
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                resetImageView(TEzViewImage.this);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
                            }

                            // Returning false lets Glide deliver the drawable to the target below.
                            public boolean handleReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(new CustomTarget() {
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                showDrawable((Drawable) resource, transition);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                // do nothing.
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);

                                leftPath = "";
                                rightPath = "";
                                try {
                                    if (MyApp.option.useLoadingProgress())
                                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                                } catch (Exception ex) {
                                }
                                resetImageView(TEzViewImage.this);
                            }

                            public void showDrawable(Drawable drawable, Transition transition) {
                                try {
                                    if (MyApp.option.useLoadingProgress())
                                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                                } catch (Exception ex) {
                                }
                                try {
                                    // A drawable load fills only leftPath; rightPath is cleared
                                    // because the page has no second half.
                                    leftPath = glide_path;
                                    rightPath = "";
                                    onImageLoaded(drawable, GlideSettings.defaultSettings(), next);
                                } catch (Exception ex) {
                                }
                            }
                        });
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Runs on bufferB: decodes the file with the app's decoder and shows it through Glide with the
     * decoded bitmap as the placeholder.
     */
    private void decodeAndShow(String fileName, RequestOptions glide, boolean gotoNext) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapDecoder.decode(getContext(), fileName, false, 0);
        } catch (Exception e) {
        } finally {
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        }

        // Glide still loads the file when decoding failed; the placeholder is then simply null.
        loadBitmapToView(glide, fileName, bitmap, gotoNext);
    }

    /**
     * 顯示單頁或雙頁圖片.
     *
     * @param nextAction 向前或向後.
     * @return {@code true} 已經嘗試開啟, false 未開啟.
     */
    private boolean showSpread(FileData file, boolean nextAction) {
        // Lays out a two-page spread: it chooses the left and right pages, sizes the shared
        // canvas, and starts a load for each half or for one page alone.
        if (pdfThreadOpen)
            return false;

        openAttempts = 0;

        // 尚未初始化.
        if (viewMaxWidth == 0 || viewMaxHeight == 0)
            return false;

        if (nextAction == false) {
            doublePage = false;
        }

        // no files...
        if (file == null || file.hasText() == false)
            return false;
        // 已經是雙頁了.
        if (doublePage && nextAction)
            return false;

        try {
            // Both task queues and the pending list are reset, and auto-scroll is stopped, before
            // the new spread starts.
            getWorkBuffer(false).reset();
            getWorkBuffer(true).reset();
            loadQueue.clear();
            cancelAutoScrollTimer();

            // With spreads starting on even pages and page 5 shown, left is 4 and right 5. With an
            // odd start, left becomes 5 and right 6; page 0 is then shown alone by showPage,
            // because loadFileData routes it there.
            boolean hasFront = isLastPageOdd();

            // 雙頁時左頁從偶數頁開始.
            int leftIndex = ((getPage() / 2) * 2);
            int rightIndex;

            int pageCount = getPageMax();
            if (pageCount < 1) pageCount = 1;
            if (hasFront)
                leftIndex++;
            rightIndex = leftIndex + 1;

            // 以目前頁面為左頁.
            if (MyApp.option.isSmartSpread()) {
                // Smart spread pairs the current page with the next one, without rounding to a
                // pair boundary.
                leftIndex = getPage();
                pageCount = getPageMax();
                if (pageCount < 1) pageCount = 1;
                rightIndex = leftIndex + 1;
            }

            // 最後一頁.
            if (rightIndex < 0 || rightIndex >= pageCount) rightIndex = -1;
            // Under an odd start, leftIndex can only be 0 with smart spread; the first page then
            // stands alone.
            if (hasFront) {
                if (leftIndex == 0) rightIndex = -1;
            }

            String pathOfLeft = (leftIndex >= 0) ? getPagePath(leftIndex) : "";
            String pathOfRight = (rightIndex >= 0) ? getPagePath(rightIndex) : "";

            // Missing pages become the blank marker, which later gets a 1x1 size record instead of
            // being measured.
            boolean leftBlank = pathOfLeft.isEmpty();
            boolean rightBlank = pathOfRight.isEmpty();
            if (leftBlank) pathOfLeft = "_$#_blank_#$_";
            if (rightBlank) pathOfRight = "_$#_blank_#$_";

            FileData leftFile = new FileData();
            leftFile.setMode(Axis.NONE);
            leftFile.setText(pathOfLeft);
            FileData rightFile = new FileData();
            rightFile.setMode(Axis.NONE);
            rightFile.setText(pathOfRight);

            // Right-to-left reading flips nextAction, which swaps the side each page is drawn on.
            if (getViewDirect() == PageDirection.RIGHT_LEFT) {
                nextAction = !nextAction;
            }

            Point leftSize;
            Point rightSize;

            // Known sizes come from the sorted entries; unknown ones are measured from the file
            // and cached with putEntry. An unmeasurable page counts as 1x1.
            FileRange leftEntry = leftBlank
                    ? new FileRange("_$#_blank_#$_", 1, 1)
                    : findFileEntry(FileData.pathOf(leftFile));
            FileRange rightEntry = rightBlank
                    ? new FileRange("_$#_blank_#$_", 1, 1)
                    : findFileEntry(FileData.pathOf(rightFile));

            if (leftEntry != null) {
                leftSize = new Point(leftEntry.offsetX, leftEntry.offsetY);
            } else {
                leftSize = BitmapUtils.getImageSize(getContext(), FileData.pathOf(leftFile));
                if (leftSize == null) leftSize = new Point(1, 1);
                putEntry(FileData.pathOf(leftFile), leftSize.x, leftSize.y);
            }
            if (rightEntry != null) {
                rightSize = new Point(rightEntry.offsetX, rightEntry.offsetY);
            } else {
                rightSize = BitmapUtils.getImageSize(getContext(), FileData.pathOf(rightFile));
                if (rightSize == null) rightSize = new Point(1, 1);
                putEntry(FileData.pathOf(rightFile), rightSize.x, rightSize.y);
            }

            // set page size.
            try {
                // Sizing the canvas also clears it to transparent, so nothing from the previous
                // spread shows through while the new halves load.
                Bitmap _bitmap = createBitmapBuffer(leftSize, rightSize);
                if (_bitmap == null) _bitmap = pageBitmap;

                final Canvas canvas = new Canvas(_bitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } catch (Exception _ignored) {
            }

            // Smart spread compares page shapes; when nextAction is set, the two sizes swap before
            // the tests.
            if (MyApp.option.isSmartSpread()) {
                openAttempts = 0;
                if (nextAction) {
                    Point swap = leftSize;
                    leftSize = rightSize;
                    rightSize = swap;
                }

                final float RATIO_BALANCE;

                // The threshold passed to BitmapUtils.isSuitableRatio is 0.85 for any spread level
                // other than NORMAL and 0.75 for NORMAL.
                if (MyApp.option.getSpreadLevel() != PriorityLevel.NORMAL) {
                    RATIO_BALANCE = 0.85F;
                } else {
                    RATIO_BALANCE = 0.75F;
                }

                // 任一頁空白或比例不合時只顯示單頁.
                if ((leftBlank || rightBlank)
                        || BitmapUtils.isSuitableRatio(leftSize, RATIO_BALANCE)
                        || BitmapUtils.isSuitableRatio(rightSize, RATIO_BALANCE)
                        || rightIndex < 0) {
                    // openAttempts of 1 tells drawPageBitmap to show the page as a full page
                    // instead of as a half; the non-blank page is the one loaded.
                    openAttempts = 1;
                    if (!leftBlank) {
                        loadPageFromPath(pageBitmap, FileData.pathOf(leftFile), nextAction);
                    } else {
                        loadPageFromPath(pageBitmap, FileData.pathOf(rightFile), !nextAction);
                    }
                } else {
                    // openAttempts of 2 makes each callback paint its half into the shared canvas.
                    // The left page's side is nextAction and the right page gets the opposite.
                    openAttempts = 2;
                    loadPageFromPath(pageBitmap, FileData.pathOf(leftFile), nextAction);
                    loadPageFromPath(pageBitmap, FileData.pathOf(rightFile), !nextAction);
                }
            } else {
                openAttempts = 2;

                loadPageFromPath(pageBitmap, FileData.pathOf(leftFile), nextAction);
                loadPageFromPath(pageBitmap, FileData.pathOf(rightFile), !nextAction);
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Forwards to tryShowPage.
     */
    private void relayout(boolean restore, boolean skip) {
        tryShowPage(restore, skip);
    }

	/**
	 * Name order used by sortEntries; indexOfEntry's search relies on it.
	 */
	private static int compareByName(FileRange a, FileRange b) {
		return a.name.compareTo(b.name);
	}

	/**
	 * Returns a bitmap sized to hold two pages side by side, reusing pageBitmap when its size
	 * already matches.
	 */
	private Bitmap createBitmapBuffer(Point loadSize, Point index2Size) {
		Bitmap image;
		float w;
		float h;
		if (loadSize == null) {
			loadSize = new Point(1, 1);
		}
		if (index2Size == null) {
			index2Size = new Point(1, 1);
		}

		// Each page is fitted into half the screen width and the full height. Example: screen
		// 1080x1920 with pages of 800x1200 and 1000x1000 gives 540x810 and 540x540.
		Point size1 = fitPointToSize(loadSize, getScreenWidth() / 2f, getScreenHeight());
		Point size2 = fitPointToSize(index2Size, getScreenWidth() / 2f, getScreenHeight());

		// The taller fitted page sets the height and the full screen width sets the width, so the
		// example above needs 1080x810.
		h = Math.max(size1.y, size2.y);
		if (h < 1) h = 1;
		w = getScreenWidth();
		// With the image preference on, the canvas covers the whole screen, matching the stretched
		// halves that drawPageBitmap draws.
		if (this.isPrefEnabled()) {
			w = getScreenWidth();
			h = getScreenHeight();
		}
		BitmapConfigs bitmaps = new BitmapConfigs();
		// The size is then limited to the maximum side allowed for the configured image quality.
		BitmapConfigs.Size result = bitmaps.fitSize((int) w, (int) h, bitmaps.getMaxSide(MyApp.settings.getImageQuality()));
		if (result != null) {
			w = result.width;
			h = result.height;
		}
		int width = (int) w;
		int height = (int) h;

		// A canvas of the same size is reused; a different size allocates a new ARGB_8888 bitmap
		// and makes it pageBitmap.
		image = pageBitmap;
		if (image == null || image.getWidth() != width || pageBitmap.getHeight() != height) {
			try {
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				if (image != null) pageBitmap = image;
			} catch (OutOfMemoryError | Exception ignored) {}
		}
		// When allocation fails and no canvas exists, the size is halved until both sides drop to
		// 256 or below. Example: 3000x2000 fails, then 1500x1000, 750x500, and at 375x250 the loop
		// gives up and returns null.
		if (pageBitmap == null) {
			// retry at half size until the allocation succeeds or the size gets too small
			while (pageBitmap == null) {
				try {
					width /= 2;
					height /= 2;
					if (width > 256 && height > 256) {
						image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						if (image != null) pageBitmap = image;
						continue;
					}
					return image;
				} catch (OutOfMemoryError | Exception ignored) {
				}
			}
			return image;
		}
		return image;
	}

	/**
	 * Opens a document for export: PDF, TIFF and ZIP files first ask for options in a dialog, and
	 * other types go straight to openDocument.
	 */
	public void openArchiveFile(String path) {
		try {
			if (imageLoader != null) imageLoader.reset();
			FileRecord fileRecord = FileRecord.parse(path);
			if (fileRecord == null) return;

			FileType fileType = FileType.fromName(fileRecord.getHashPath());
			// The dialog's choices reach openDocument in the order image, text, encrypt, all;
			// openDocument passes them on to loadDocument.
			if (fileType == FileType.PDF
					|| fileType == FileType.TIFF
					|| fileType == FileType.ZIP) {

				ExportOptionsDialog dlg = new ExportOptionsDialog(getRootActivity(), fileType, new ExportOptionsDialog.ExportListener() {
					@Override
					public void onConfirmed(ExportOptionsDialog dialog, boolean exportImage, boolean exportText, boolean exportAll, boolean encrypt) {

						try {
							TEzViewImage.this.openDocument(path, exportImage, exportText, encrypt, exportAll);
						} catch (Exception ignored) {}
					}
				});
				dlg.show();

			} else {
				openDocument(path, false, true, false, false);
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Stops an animated drawable; other drawables are left alone.
	 */
	private void stopAnimation(Drawable drawable) {
		if (drawable == null) return;
		try {
			if (drawable instanceof Animatable) {
				((Animatable) drawable).stop();
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Steps to the other side of a split page within the same page; returns true when the side
	 * changed and false when the page itself must change.
	 */
	private boolean moveSplitSide(boolean forward) {
		try {
			FileRecord fileRecord = FileRecord.parse(getFileName());
			if (fileRecord == null) return false;
			int splitCount = MyApp.core.getSplitCount();
			// Without a real split mode, or with a double page, the page has one side.
			if (getSplitMode_Real() == ViewLayout.NONE || doublePage) splitCount = 1;
			// A page the layout step left whole (AUTO on a portrait page) has one side.
			if (GlideSettings.currentTarget() == ViewLayout.NONE) splitCount = 1;
			if (splitCount > 1) {
				// Going back from side 1 or more steps down. From side 0 the side is set to 1 so
				// that the previous page opens on its second half, and false is returned.
				if (!forward) {
					if (fileSide > 0) {
						fileSide = fileSide - 1;
						fileRecord.setRotation(fileSide);
						setFileName(fileRecord.toString());
						return true;
					}
					fileSide = 1;
				} else {
					// Going forward steps up until the last side; then the side goes back to 0 for
					// the next page. With 2 sides: side 0 -> 1 returns true, and side 1 returns
					// false and sets side 0.
					if (fileSide < splitCount - 1) {
						fileSide = fileSide + 1;
						fileRecord.setRotation(fileSide);
						setFileName(fileRecord.toString());
						return true;
					}
					fileSide = 0;
				}
			}
		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Opens a file at a page and side: it resets the per-file state, opens the file through
	 * getAppFile, reads the page position back and records the reopened name. A load in progress
	 * makes it return false.
	 */
	public boolean loadFile(String path, int pageIndex, int rotation) {
		if (isLoading()) return false;

		// The error count starts at -5, and the detected file type is stored both here and in the
		// shared lastFileType.
		errorCount = -5;
		BaseEzView.lastFileType = defaultFileType = FileType.detect(path);
		multiPage = false;
		pageInfoList = null;
		currentPath = "";
		doublePage = false;
		fitToScreen = true;
		MyApp.core.setStatusBarHeight(1);
		MessageDispatcher.hideMessage();

		// Queued page and background work for the old file is reset before anything else runs.
		getThread_Page().reset();
		getThread_Etc().reset();

		// The zoom is saved before the old file is cleared, so restoreZoom can carry it to the new
		// page.
		saveZoomState();
		int oldSide = fileSide;
		FileRecord fileRecord = FileRecord.parse(StorageHelper.resolvePath(getContext(), path));
		if (fileRecord == null || fileRecord.getSegmentCount() <= 0) {
			return false;
		}


		// Page -1 with open-folder-first reopens the record by its path alone, at page 0.
		if (pageIndex == -1 && MyApp.core.isOpenFolderFirst()) {
			fileRecord = FileRecord.parse(fileRecord.getPathString());
			if (fileRecord == null || fileRecord.getSegmentCount() <= 0) return false;
			pageIndex = 0;
		}
		String fileName = fileRecord.getFirstSegment();
		// A path with no file name shows an error and closes the viewer.
		if (AppUtils.getFileName(fileName).isEmpty()) {
			actViewImage.lastTimestamp = System.currentTimeMillis() + 5000;
			FileBrowser.getCache().setErrorCode(-3);
			MyApp.core.showMessageNow(getRootActivity(), MessageCode.MSG_ERROR);
			sendMessage(MessageCode.WM_VIEW_CLOSE);
			return false;
		}
		pageIndex2 = pageIndex;
		// A rotation of 0 or more sets the requested side; negative values such as -1 and -999
		// leave the side as it was.
		if (rotation >= 0) {
			fileSide = rotation;
		}

		String oldFilePath = getFileNameOld();

		// The previously open file is added to the recent list and handed over to getAppFile
		// before the switch.
		if (!oldFilePath.isEmpty()) {
			SyncManager.addRecent(getContext(), oldFilePath);
			getAppFile().changeFile(getRootActivity(), oldFilePath, path, false);
		}

		FileRecord fileRecordOld = FileRecord.parse(getFileNameOld());
		// A different path resets the side, the zoom and the user split mode; different segments
		// also clear both page sources.
		if (fileRecordOld == null
				|| !fileRecord.getPathString().equalsIgnoreCase(fileRecordOld.getPathString())) {
			fileSide = 0;
			resetZoom();
			resetSplitMode();
		}
		if (fileRecordOld == null
				|| !fileRecord.getSegments().toString().equalsIgnoreCase(fileRecordOld.getSegments().toString())) {
			currentSource.clearText();
			pageState.clearText();
			MyApp.core.setStatusBarHeight(1);
			resetZoom();
			resetSplitMode();
		}

		String filePathString = fileRecord.getFirstSegment();
		if (filePathString == null || filePathString.isEmpty()) return false;

		// oldRotation2 holds the side after those resets, so a new path starts at side 0 unless
		// rotation is -999, which later restores the side from before the call.
		int oldRotation2 = fileSide;
		try {
			// The view is marked working and its page list and name are cleared before the open,
			// so touch and reentry checks see a loading view.
			setWorking(true);
			redrawDrawable();
			FileBrowser.getCache().setErrorCode(-5);
			recordPageCount = 0;
			currentPage = 0;
			clearPages();
			setFileName("");
			pageState.clearText();
			if (onListener != null) onListener.onFolderChange(path);
			initAppFile();
			FileRecord openedRecord = fileRecord;
			MyApp.core.runOnUi(() -> this.openExternal(openedRecord));
			sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY);

			try {
				// getAppFile opens the path with the page, the spread flag and the odd-start flag;
				// a false result ends the load. An exception here is ignored and the load carries
				// on.
				boolean success = getAppFile().open(
						getRootActivity(), path, pageIndex, (getOption().splitMode == ViewLayout.TWO_PAGE), isLastPageOdd());
				if (!success) return false;
			} catch (Exception ignored) {}

			// When EzViewHelper rejects the open, the view is reset and the old file closed.
			if (!EzViewHelper.canOpenFile(getRootActivity(), path, getFileNameOld())) {
				if (getView() != null) getView().resetView();
				MyApp.core.closeFile(getRootActivity(), getFileNameOld());
			}

			// The record is refreshed with the entry that was opened, and a TIFF extension marks
			// the file as multi-page.
			fileRecord.reload(getAppFile().getEntryInfo());
			setFileName(fileRecord.toString());
			this.multiPage = AppUtils.matchesExtension(fileRecord.buildJoinedPath(true, true, "/"), FileExtensions.getTiffExtensions());
			this.pageIndex2 = fileRecord.getMinPage();

			String extractedPath = getAppFile().getSecondaryPath();
			FileType type = FileType.fromName(extractedPath);
			// A non-image extracted entry is checked further: a missing file is an error, and any
			// file longer than 11 bytes is handed to the text viewer when that is allowed, or
			// reported with code -13.
			if (!FileType.isImageType(type)) {

				try {
					sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
				} catch (Exception ignored2) {}

				StorageEntry file = new StorageEntry(getContext(), extractedPath);
				if (!file.exists()) {
					actViewImage.lastTimestamp = System.currentTimeMillis() + 5000;
					FileBrowser.getCache().setErrorCode(-3);
					MyApp.core.showMessageNow(getRootActivity(), MessageCode.MSG_ERROR);
					sendMessage(MessageCode.WM_VIEW_CLOSE);
					return false;
				}

				long size = file.length();
				if (size > 11) {
					actViewImage.lastTimestamp = System.currentTimeMillis() + 5000;
					if (MyApp.core.canOpenAsText()) {
						MyApp.core.cancelLoading();
						MyApp.core.clearViewerCache();
						FileBrowser.getCache().setErrorCode(0);
						MyApp.core.postAt(MessageCode.WM_FILE_OPEN_REQ_TEXT.getCode(), 0L, new String[]{fileRecord.toString()});
					} else {
						FileBrowser.getCache().setErrorCode(-13);
						MyApp.core.showMessageNow(getRootActivity(), MessageCode.MSG_ERROR);
					}
					sendMessage(MessageCode.WM_VIEW_CLOSE);
					return false;
				}

				// Short .txt or .ezimg entries are scanned: line breaks are skipped, each image
				// marker counts as an image and advances 40 characters, and any other character
				// clears the image-only flag.
				if (AppUtils.matchesExtension(extractedPath, ".txt;.ezimg")) {
					TextBuffer text = new TextBuffer();
					FileUtils.readTextIntoLimited(getContext(), text, extractedPath, TextEncoding.ttAuto, 134217728);
					setImageOnly(true);
					clearImages();
					for (int i = 0; i < text.length; ) {
						char c = text.chars[i];
						if (c == '\r' || c == '\n') {
							i++;
							continue;
						}
						if (CharUtil.typeAt(text, i) != CharUtil.IMG) {
							setImageOnly(false);
							break;
						}
						i += 40;
						addImage();
					}
					if (getImageCount() == 0) setImageOnly(false);
				}
			}
			// Page index and count come back from the progress dialog after the open and replace
			// the requested page.
			currentPage = FileBrowser.getProgressDialog().getPageIndex();
			recordPageCount = listedPageCount = FileBrowser.getProgressDialog().getPageCount();
			pageIndex2 = currentPage;
			// Any rotation above -999 restores the side kept in oldRotation2; -999 restores the
			// side from before the call.
			if (rotation > -999) {
				fileSide = oldRotation2;
			} else {
				fileSide = oldSide;
			}
			currentSource.setText(extractedPath);
			currentPath = extractedPath;
			FileBrowser.getCache().setErrorCode(0);
			setLoading(false);
			FileRecord newCurrent = FileBrowser.getProgressDialog().getFileRecord(getContext());

			// The reopened record takes the page, page count, side, open time and starred flag.
			// With a folder list, the folder index and folder size are used as page and count
			// instead.
			if (newCurrent != null && !newCurrent.isUnchanged()) {
				newCurrent
						.setMinPage(pageIndex2)
						.setFileSize(recordPageCount)
						.setRotation(fileSide)
						.setCreatedAt(System.currentTimeMillis())
						.setStarred(getAppFile().isStarred());
				MyApp.core.needsPassword(getRootActivity(), newCurrent);
				if (getPageInfo_Image() != null) newCurrent.setMinPage(getPage()).setFileSize(getPageMax());
				setFileName(newCurrent.toString());
				setFileNameOld(getFileName());
			}
			MyApp.core.lastFileName = getFileName();
			MyApp.core.resumeFileName = getFileName();
			// When the listener does not accept the open, the core opens the file name itself.
			if (onListener != null) {
				if (!onListener.onOpenFile(getFileName(), getDisplayPage())) {
					MyApp.core.openFile(getContext(), getFileName(), false, true, true, true);
				}
			} else {
				MyApp.core.openFile(getContext(), getFileName(), false, true, true, true);
			}
			TabRefreshHelper.requestHistoryAndFileReload();
			getPageInfo_Image();
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}


	private void clearPendingList() {
		loadQueue.clear();
	}

	/**
	 * Shows a ready bitmap for the current page on one side, then reloads the page file through
	 * Glide with filters unless a fit-width or spread layout covers it.
	 */
	private void loadPageFile(boolean isRight, Bitmap buffer) {
		cachedImage = null;
		int pageNum = currentPage;

		String imagePath = getPageName(pageNum);
		FileRecord fileRecord = FileRecord.parse(imagePath);
		if (fileRecord != null) imagePath = fileRecord.getFirstSegment();

		if (!isRight) {
			leftPath = imagePath;
		} else {
			rightPath = imagePath;
		}
		// Fit-width here applies only to animated images; for any other file the flag is cleared.
		boolean isFitToWidth = isFitToWidth();

		if (!FileType.isAnimated(imagePath)) isFitToWidth = false;

		// The ready bitmap is shown first, so something is on screen while the filtered load runs.
		applyLoadedBitmap(buffer, GlideSettings.currentTarget(), isRight);

		if (isFitToWidth == true || getOption().splitMode == ViewLayout.TWO_PAGE) {
			//If fitToWidth or two-page mode, skip.
		} else {
			try {
				List list = new ArrayList();
				Point draw_size = BitmapUtils.getImageSize(getContext(), imagePath);
				buildViewOps(list, isRight, draw_size, isFitToWidth);
				RequestOptions goptions = GlideLoader.createOptions(false);
				if (!list.isEmpty()) {
					goptions = goptions.transform(new MultiTransformation(list));
				}
				loadBitmapToView(goptions, imagePath, null, isRight);
			} catch (Exception ignored) {}
		}
		// An animated image in fit-width mode moves to the current page instead of reloading.
		if (isFitToWidth) goToPage(this.currentPage, false);
	}

	private void openExternal(FileRecord fileRecord) {
		if (fileRecord == null) return;
		try {
			MyApp.core.updateFileNameLabel((Activity) getContext(), formatTitle(fileRecord.toString(), MyApp.core.getTitleMode()));
		} catch (Exception ignored) {}
	}

	/**
	 * Runs on bufferB: building the folder list there keeps the folder scan off the UI thread, and
	 * CMD_SHOW_IMAGE_OK then loads the pending request.
	 */
	private void notifyImageShown() {
		getPageInfo_Image();
		postCommandNow(Command.CMD_SHOW_IMAGE_OK);
	}

	/**
	 * Decodes the file with the app's decoder first and gives the result to loadIntoView as the
	 * placeholder.
	 */
	private void loadThumbnail(String path, RequestOptions goptions) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapDecoder.decode(getContext(), path, false, 0);
		} catch (Exception ignored) {}
		loadIntoView(goptions, path, bitmap);
	}

	/**
	 * Paints one loaded half into the shared spread canvas and shows the canvas; with a single
	 * page pending it shows the page on its own.
	 */
	private boolean drawPageBitmap(Bitmap canvas, Bitmap buffer, boolean isRight) {
		if (buffer == null) return false;
		try {
			// A 1x1 or smaller result is treated as empty and not drawn.
			if (buffer.getWidth() <= 1
					&& buffer.getHeight() <= 1) {
				return false;
			}
			// openAttempts of 1 or less (a single page in showSpread) shows the bitmap full size,
			// returning true.
			if (openAttempts <= 1) {
				applyLoadedBitmap(buffer, GlideSettings.currentTarget(), isRight);
				return true;
			}
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();
			float imageWidth = buffer.getWidth();
			float imageHeight = buffer.getHeight();
			if (imageWidth <= 0) imageWidth = 1;
			if (imageHeight <= 0) imageHeight = 1;

			// The half is fitted into half the canvas width. Example: canvas 1080x810 and a page
			// of 800x1200 gives ratios 0.675 and 0.675, so 540x810.
			float halfScreenWidth = canvasWidth / 2f;
			float resizeRatio = halfScreenWidth / imageWidth;
			float heightRatio = canvasHeight / imageHeight;
			if (resizeRatio > heightRatio) resizeRatio = heightRatio;
			float outputWidth = (int) (imageWidth * resizeRatio);
			float outputHeight = (int) (imageHeight * resizeRatio);
			// With the image preference on, the half fills its whole area, matching the stretched
			// canvas.
			if (this.isPrefEnabled()) {
				outputWidth = halfScreenWidth;
				outputHeight = canvasHeight;
			}

			// The background colour is taken from the left half, or from any half when spreads
			// start on an odd page.
			boolean reverseMode = (isRight == false);
			if (isLastPageOdd()) reverseMode = true;

			if (reverseMode) {
				String bgColor = backColorFromBitmap(buffer, getBackColorMode() == ColorOption.AUTO_2);
				if (bgColor != null && !bgColor.isEmpty()) {
					if (!bgColor.equals(backColor)) {
						setBackColor3(bgColor, false);
					}
				}
			}

			Rect destRect;
			if (isRight) {
				int half_width = ((int) canvasWidth) / 2;
				destRect = new Rect(half_width, 0, (int) canvasWidth, (int) canvasHeight);
			} else {
				destRect = new Rect(0, 0, ((int) canvasWidth) / 2, (int) canvasHeight);
			}
			float cx = destRect.left + (destRect.width() - outputWidth) / 2f; //centering
			float cy = destRect.top + (destRect.height() - outputHeight) / 2f; //centering
			// Outside two-page mode, the left page is pushed to the right edge of its half and the
			// right page to the left edge, so the pages meet at the middle.
			if (!getTwoPageMode()) {
				if (!isRight) {
					cx = destRect.left + destRect.width() - outputWidth; //align to the right edge
				} else {
					cx = destRect.left; //align to the left edge
				}
			}
			float left = cx;
			float top = cy;
			android.graphics.Rect srcRect = new android.graphics.Rect(0, 0, buffer.getWidth(), buffer.getHeight());
			android.graphics.Rect dstRect = new android.graphics.Rect((int) left, (int) top, (int) (left + outputWidth), (int) (top + outputHeight));

			// Drawing is clipped to this half and the half is cleared first, so the other half
			// already in the canvas stays as it is.
			Canvas canvas2 = new Canvas(canvas);
			canvas2.save();
			canvas2.clipRect(destRect);
			canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas2.drawBitmap(buffer, srcRect, dstRect, getPaint());
			canvas2.restore();
			// The whole canvas is shown after each half, so the spread appears in two steps as the
			// halves arrive.
			applyBitmap(canvas);
		} catch (Exception ignored) {
		}
		// Returns false after drawing a spread half; only the single-page path returns true.
		return false;
	}

	/**
	 * Turns a quick one-finger swipe into a page turn, letting the view scroll first when it still
	 * can.
	 */
	private boolean onFlingGesture(MotionEvent e2) {
		try {
			if (getFingerCount() > 1) return false;
			// A swipe must last 400 ms or less, and neither a pinch nor a pan may be running.
			if (e2.getEventTime() - e2.getDownTime() > 400L) return false;
			if (isScaling() || isPanning()) return false;

			// A zoomed page turns only when page-turn-while-zoomed is enabled.
			if ((this.getCurrentZoom() != getCurZoom()) && !MyApp.core.isPageTurnWhenZoomed()) {
				return false;
			}
			cursorStart.set(lastDownPoint);
			// An angle of 45 degrees or less counts as horizontal and more as vertical; a
			// direction that is switched off ends the check.
			double angle = AppUtils.angle(cursorStart.x - e2.getX(), cursorStart.y - e2.getY());

			float distance = cursorStart.y - e2.getY();
			boolean canTurnHorz = MyApp.core.getHorzPageTurn() != ReadingDirection.NONE;
			boolean canTurnVert = MyApp.core.isVertPageTurn() == true;
			if (!canTurnHorz && !canTurnVert) return false;
			PageTurnMethod scrollType = PageTurnMethod.NONE;
			if (angle <= 45.0) {
				scrollType = PageTurnMethod.DRAG_HORZ;
			} else {
				scrollType = PageTurnMethod.DRAG_VERT;
			}
			if (!canTurnHorz && scrollType == PageTurnMethod.DRAG_HORZ) scrollType = PageTurnMethod.NONE;
			if (!canTurnVert && scrollType == PageTurnMethod.DRAG_VERT) scrollType = PageTurnMethod.NONE;
			if (!canTurnHorz && scrollType == PageTurnMethod.DRAG_HORZ) scrollType = PageTurnMethod.NONE;
			if (!canTurnVert && scrollType == PageTurnMethod.DRAG_VERT) scrollType = PageTurnMethod.NONE;
			if (scrollType == PageTurnMethod.NONE) return false;

			float distance_h = cursorStart.x - e2.getX();
			// The longer axis gives the swipe distance, which must reach MIN_SWIPE_DISTANCE.
			if (Math.abs(distance) < Math.abs(distance_h)) distance = distance_h;
			int distance_limit = GestureConfig.MIN_SWIPE_DISTANCE;
			if (Math.abs(distance) < distance_limit) return false;

			// For horizontal swipes the configured direction decides which way is forward;
			// VIEW_DIRECTION follows the book's page direction.
			boolean isViewRight = false;
			if (scrollType == PageTurnMethod.DRAG_HORZ) {
				ReadingDirection dir = MyApp.core.getHorzPageTurn();
				if (dir == ReadingDirection.NONE) return false;
				if (dir == ReadingDirection.VIEW_DIRECTION) {
					isViewRight = (MyApp.core.getPageDirection() == PageDirection.RIGHT_LEFT);
				} else {
					isViewRight = dir == ReadingDirection.RIGHT_LEFT;
				}
			}

			// Example, left to right reading: swiping from right to left gives a positive
			// distance, so isViewRight goes from false to true and the page turns forward; the
			// opposite swipe turns back.
			int action;
			if (distance < 0) {
				action = -1;
			} else {
				isViewRight = !isViewRight;
				action = 1;
			}
			// Scrolling and flinging stop before the turn. A view that can still scroll toward the
			// swipe keeps the gesture and does not turn.
			stopScrolling();
			abortFling();

			// let the view scroll first; turn the page only when it cannot scroll further
			if (scrollType == PageTurnMethod.DRAG_HORZ) {
				if (canScrollHorizontally(action)) return true;
			} else if (canScrollVertically(action)) {
				return true;
			}

			// Turns through movePage, which still scrolls inside the page before it changes page.
			turnPage(isViewRight);
			return true;

		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Turns the page on a two-finger drag; returns true for any two-finger drag while the view is
	 * idle, turned or not.
	 */
	private boolean onTwoFingerDrag(android.view.MotionEvent e3) {
		try {
			if (getFingerCount() != 2) return false;
			if (getLastState() != ImageViewBase.State.NONE) return false;
		} catch (Exception ignored) {
			return false;
		}
		try {
			double angle = AppUtils.angle(cursorStart.x - e3.getX(0), cursorStart.y - e3.getY(0));
			float distance = cursorStart.y - e3.getY(0);
			PageTurnMethod scrollType2 = PageTurnMethod.NONE;
			// Drags at 30 degrees or less are horizontal and use the x distance; steeper drags use
			// the y distance.
			if (angle <= 30.0) {
				scrollType2 = PageTurnMethod.DRAG_HORZ;
			}
			if (angle > 30.1f) {
				scrollType2 = PageTurnMethod.DRAG_VERT;
			}

			if (scrollType2 == PageTurnMethod.DRAG_HORZ) distance = cursorStart.x - e3.getX(0);
			int distance_limit = GestureConfig.MIN_SWIPE_DISTANCE;
			// A drag shorter than MIN_SWIPE_DISTANCE is still consumed, so it neither turns nor
			// reaches other handlers.
			if (Math.abs(distance) < distance_limit) return true;

			boolean isForward = distance > 0 ? true : false;
			// A horizontal drag toward the left moves forward; right-to-left books flip that.
			if (scrollType2 == PageTurnMethod.DRAG_HORZ && MyApp.core.getPageDirection() == PageDirection.RIGHT_LEFT) isForward = !isForward;
			stopScrolling();
			turnPage(isForward);
			stopScrolling();
		} catch (Exception ignored) {}
		return true;
	}


    /**
     * Returns the record string of a page, or "" when none can be found. skipThread makes the
     * page's book prepare itself before its name is returned.
     */
    public String getPageName(int page, boolean skipThread) {
        try {
            // With a one-page double spread the file name itself is the page.
            if (isDoublePageSpread() && listedPageCount == 1) {
                return getFileName();
            }
            List<FileRecord> records = getPageInfo_Image();
            if ((records == null || records.isEmpty()) == false) {
                // With a folder list, out-of-range pages are clamped: with 5 files, page 7 gives
                // the fifth file and -2 the first.
                if (page >= records.size()) {
                    page = records.size() - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                FileRecord d1 = records.get(page);
                return d1.toString();
            }
            FileRecord fn0;
            fn0 = FileRecord.parse(getFileName());
            if (fn0 == null) {
                return "";
            }
            String path;
            path = fn0.getFirstSegment();
            path = StorageHelper.trimPath(getContext(), path);
            StorageHelper.isRelativeAlias(getContext(), path);
            // Without a folder list this source is empty, so the name comes from the progress
            // dialog's current book, whose children are the pages.
            String name = getPageFileName(page);
            if (!name.isEmpty()) {
                FileRecord fn1 = FileRecord.parse(name);
                if (fn1 != null) {
                    fn1.setMinPage(page);
                    fn1.setRotation(fileSide);
                    return fn1.toString();
                }
            }

            Book book = FileBrowser.getProgressDialog().getCurrentBook();
            if (book != null) {
                List<Book> array = book.getChildren();
                if (page >= 0 && page < array.size()) {
                    Book book2 = array.get(page);
                    String res = Book.getDisplayName(getContext(), book2);
                    if (skipThread) {
                        book2.prepare(getContext());
                    }
                    return res;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the folder-list record of a page, or null without a list or beyond its end.
     */
    public FileRecord getPageInfo(int page) {
        List<FileRecord> records = getPageInfo_Image();
        if (records != null && records.size() > page) {
            FileRecord d1 = records.get(page);
            return d1;
        }
        return null;
    }

    /**
     * Returns the folder-list record string of a page and caches its position and the list size;
     * returns "" without a folder list or for a page out of range.
     */
    public String getPageFileName(int page) {
        try {
            List records = getPageInfo_Image();
            if (records == null) {
                return "";
            }
            FileRecord fn0 = FileRecord.parse(getFileName());
            if (fn0 == null) {
                return "";
            }
            if (page >= 0 && page < records.size()) {
                // With shuffle on, the list is reordered by a key from the folder and a random
                // page is picked, so the requested page only has to be in range.
                if (MyApp.settings.isShuffle()) {
                    records = FileListCache.reorder(AppUtils.toKey(fn0.getFirstSegment()), records);
                }
                if (MyApp.settings.isShuffle()) {
                    page = new Random().nextInt(records.size());
                }
                cachedPageMax = records.size();
                cachedPage = page;
                return ((FileRecord) records.get(page)).toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Shows the page held in currentSource; the arguments are not read. Outside PDF threads the
     * load is queued through requestShowImage.
     */
    public synchronized boolean openPageAt(String fileName, int page, int offset) {
        if (isLoading()) {
            return false;
        }
        try {
            if (pdfThreadOpen) {
                loadFileData(currentSource, false);
            } else {
                requestShowImage(currentSource, false);
            }
            errorCount = 0;
            FileBrowser.getCache().setPosition(0);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Queues the turn on the page queue and returns true at once; the animated turn runs later
     * through doTurnPage.
     */
    @Override
    public boolean turnPage(boolean next, boolean nil) {
        getThread_Page().post(() -> doTurnPage(next, nil));
        return true;
    }

    public void resetSplitMode() {
        splitMode = ViewLayout.NONE;
    }

    public void onViewReset() {

    }

    /**
     * Frees the spread canvas; the next spread allocates a new one.
     */
    public void recycleBitmap() {
        try {
            BitmapUtils.recycle(pageBitmap);
            pageBitmap = null;
        } catch (Exception e) {
        }
    }

    /**
     * Sets the background colour, with the BLACK, WHITE and USER modes overriding the colour
     * passed in, and tells the listener.
     */
    public void setBackColor(String color, boolean redraw) {
        try {
            // An empty colour becomes white or black according to the white-background setting.
            if (color.isEmpty()) {
                if (MyApp.settings.useWhiteBack(getContext())) {
                    color = "#FFFFFFFF";
                } else {
                    color = "#FF000000";
                }
            }
            backColor = color;
            // USER mode takes the stored user colour and falls back to black, or white with the
            // white-background setting, when that is empty.
            if (getBackColorMode() == ColorOption.BLACK) {
                backColor = "#FF000000";
            } else if (getBackColorMode() == ColorOption.WHITE) {
                backColor = "#FFFFFFFF";
            } else if (getBackColorMode() == ColorOption.USER) {
                backColor = MyApp.settings.getUserBackColor();
                if (backColor.isEmpty()) {
                    backColor = "#FF000000";
                    if (MyApp.settings.useWhiteBack(getContext())) {
                        backColor = "#FFFFFFFF";
                    }
                }
            }
            backColorInt = Color.parseColor(backColor);
            if (redraw) {
                refreshView();
            }
            // The listener receives the same colour as both its outer and inner background.
            ReaderCallback listener = onListener;
            if (listener != null) {
                int value = backColorInt;
                listener.setBackColors(value, value, false, false);
            }
        } catch (Exception e) {
        }
    }

    public String getPageName(int page) {
        return getPageName(page, true);
    }

    public void goToPageSmooth(int page, boolean jump, boolean move) {
        setPageAll(page, jump, true, false, false);
    }

    public void goToPage(int pageIndex, boolean nil) {
        goToPageSmooth(pageIndex, nil, true);
    }

    /**
     * Right-to-left reading flips the direction.
     */
    public boolean adjustForDirection(boolean forward) {
        return (MyApp.settings.getViewRight() == PageDirection.RIGHT_LEFT) ? !forward : forward;
    }


    /**
     * With a folder list, the page count is the number of folder files; otherwise it is the
     * archive's page count.
     */
    public int getPageCount(boolean skipThread) {
        if (getPageInfo_Image() != null) {
            return cachedPageMax;
        }
        return getZipPageCount(skipThread);
    }

    /**
     * Loads the second page of a spread from a file; only in two-page mode and when no double page
     * already fills the view.
     */
    public boolean addPageFromFile(String source) {
        if (this.getOption().splitMode != ViewLayout.TWO_PAGE) {
            return false;
        }
        if (doublePage) {
            return false;
        }
        FileRecord fn0;
        fn0 = FileRecord.parse(source);
        if (fn0 == null) {
            return false;
        }
        // The path goes into pageState, the second-page source, and loads there.
        pageState.setText(fn0.getFirstSegment());
        this.applyTouchState(pageState, true);
        return true;
    }

    /**
     * Same as addPageFromFile but with the blank marker, which showPage draws as a plain page.
     */
    public boolean addBlankPage() {
        if (this.getOption().splitMode != ViewLayout.TWO_PAGE) {
            return false;
        }
        if (doublePage) {
            return false;
        }
        // marker text that stands for an empty page beside the current one
        pageState.setText("_$#_blank_#$_");
        this.applyTouchState(pageState, true);
        return true;
    }

    /**
     * With reversed zip order on, each page trades places with its partner: 0 -> 1, 1 -> 0, 4 ->
     * 5. Negative pages give -1, and with the order off the page is returned as is.
     */
    public int getMirroredPage(int page) {
        if (!getZipReverse()) {
            return page;
        }
        if (page < 0) {
            return -1;
        }
        // swap each page with the other page of its pair
        if (page % 2 == 0) {
            return page + 1;
        } else {
            return page - 1;
        }
    }

    /**
     * skipThread picks the count loaded so far; otherwise it is the total count.
     */
    public int getZipPageCount(boolean skipThread) {
        return (skipThread) ? FileBrowser.getProgressDialog().getLoadedCount() : FileBrowser.getProgressDialog().getTotalCount();
    }

    /**
     * Returns false under a PDF thread; the flag is stored either way.
     */
    public boolean setReverseOrder(boolean reverse) {
        getOption().reverseOrder = reverse;
        loading2 = false;
        return pdfThreadOpen ? false : true;
    }

    /**
     * The crop level is stored inside a batch, so endBatch redraws the page once with it.
     */
    public boolean setAutoCrop(AutoCrop autoCrop) {
        beginUpdate();
        getOption().autoCrop = autoCrop;
        loading2 = false;
        endBatch();
        return pdfThreadOpen ? false : true;
    }

    /**
     * useSecondary picks the second-page source (pageState) over the main one.
     */
    public void setPendingPage(String page, boolean useSecondary) {
        if (useSecondary) {
            pageState.setText(page);
        } else {
            currentSource.setText(page);
        }
    }

    /**
     * Opening the menu clears both task queues first, so queued loads do not land behind it.
     */
    @Override
    public boolean showMenu() {
        try {
            getThread_Page().clearQueue();
            getThread_Etc().clearQueue();
            return super.showMenu();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Scrolls a long page by about one screen toward forward or back; returns true when the
     * position changed, and false so that turnPage moves on to the next page.
     */
    public boolean scrollByStep(boolean forward) {
        try {
            // A stretched, zoomed page does not scroll by steps.
            if (MyApp.settings.isStretchView() && getCurrentZoom() != getCurZoom()) {
                currentSource.setMode(Axis.NONE);
                return false;
            }
            // A zoomed page scrolls through scrollPage in the book's direction.
            if (getCurrentZoom() != getCurZoom() && scrollPage(forward)) {
                return true;
            }
            PointF offs = getScrollPosition();
            if (offs == null) {
                return false;
            }
            // Vertically the step is the view height minus 30 and minus the page gap, divided by
            // the scaled page height. Example: view 2000, no gap, page 6000 tall gives about
            // 0.328; from 0.9 forward that is 1.228, clamped to 1.
            if (canScrollVertically(-1) || canScrollVertically(+1)) {
                currentSource.setMode(Axis.VERT);
                float scale = (prevZoomV > 0) ? prevZoomV : 1.f;
                if (viewMaxHeight <= 0) {
                    viewMaxHeight = 1.f;
                }
                float fy = viewMaxHeight;
                float ofs = offs.y;
                float viewSize = applyPageGap(fy - 30) / scale;
                if (forward == false) {
                    ofs = ofs - viewSize;
                } else {
                    ofs = ofs + viewSize;
                }
                if (ofs < 0) {
                    ofs = 0;
                }
                if (ofs > 1.f) {
                    ofs = 1.f;
                }
                setScrollRatio(0f, ofs);
                PointF offs2 = getScrollPosition();
                if (offs2 == null) {
                    return false;
                }
                // The positions are compared in thousandths, so a move smaller than 0.001 of the
                // page counts as no move.
                int a1 = (int) (offs2.y * 1000);
                int b1 = (int) (offs.y * 1000);
                if (a1 != b1) {
                    return true;
                }
            } else if (canScrollHorizontally(-1) || canScrollHorizontally(+1)) {
                currentSource.setMode(Axis.HORZ);
                boolean toward = forward;
                // Horizontal scrolling follows the reading direction: right-to-left pages scroll
                // left when moving forward.
                if (getOption().direction == PageDirection.RIGHT_LEFT) {
                    toward = !forward;
                }
                // A split-scroll page has two halves; a step jumps to the right or left edge when
                // there is room to scroll that way.
                if (GlideSettings.currentTarget() == ViewLayout.SPLIT_SCROLL) {
                    if (toward) {
                        if (this.canScrollHorizontally(+1)) {
                            setScrollRatio(1.f, 0.f);
                            return true;
                        }
                    } else {
                        if (this.canScrollHorizontally(-1)) {
                            setScrollRatio(0.f, 0.f);
                            return true;
                        }
                    }
                    return false;
                }
                // A horizontal step is the view width less the page gap, over the scaled page
                // width; nothing moves when the page cannot scroll that way.
                float scale = (prevZoom > 0) ? prevZoom : 1.f;
                if (viewMaxWidth <= 0) {
                    viewMaxWidth = 1.f;
                }
                float fx = viewMaxWidth;
                float ofs = offs.x;
                float viewSize = applyPageGap(fx) / scale;
                if (toward == false) {
                    ofs = ofs - viewSize;
                } else {
                    ofs = ofs + viewSize;
                }
                if (ofs < 0) {
                    ofs = 0;
                }
                if (ofs > 1.f) {
                    ofs = 1.f;
                }
                boolean prev = canScrollHorizontally(-1);
                boolean moved = (toward) ? (canScrollHorizontally(+1)) : prev;
                if (moved == false) {
                    return false;
                }
                setScrollRatio(ofs, 0f);
                PointF offs2 = getScrollPosition();
                if (offs2 == null) {
                    return false;
                }

                int a1 = (int) (offs2.x * 1000);
                int b1 = (int) (offs.x * 1000);
                if (a1 != b1) {
                    return true;
                }
            }
            // After a horizontal page runs out, the anchor remembers which edge was reached: x 0
            // going back and x 1 going forward. Other axes drop the anchor.
            if (currentSource.mode == Axis.HORZ) {
                if (currentSource.anchor == null) {
                    currentSource.anchor = new PointF();
                }
                if (forward == false) {
                    currentSource.anchor.x = 0f;
                } else {
                    currentSource.anchor.x = 1f;
                }
            } else {
                currentSource.anchor = null;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * updateFlag returns to 0, so any open beginUpdate batch no longer holds back redraws; the
     * spread canvas is then freed.
     */
    public void resetBitmap() {
        updateFlag = 0;
        try {
            if (pageBitmap != null) {
                recycleBitmap();
                refreshView();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders one page into a bitmap the size of the view, for the page-turn animation; returns
     * null when there is no listener, no view size, or under a PDF thread.
     */
    public Bitmap renderPageBitmap(int erp, boolean isGif) {
        if (pdfThreadOpen) {
            return null;
        }
        if (viewMaxWidth == 0 || viewMaxHeight == 0) {
            return null;
        }
        // Right-to-left books flip isGif before it reaches buildViewOps as its reverse argument.
        if (this.getOption().direction == PageDirection.RIGHT_LEFT) {
            isGif = !isGif;
        }
        Bitmap result = null;
        ReaderCallback listener = onListener;
        if (listener != null) {
            // The listener supplies the raw bitmap of page erp; the filters are then applied to it
            // one by one, keeping the last non-null result.
            result = listener.getPageBitmap(this, erp);
        } else {
            return null;
        }
        if (result == null) {
            return null;
        }
        try {
            final int vw, vh;
            redrawDrawable();
            List<ImageFilter> array = new ArrayList<ImageFilter>();
            buildViewOps(array, isGif, null, false);
            for (ImageFilter a : array) {
                Bitmap buff = a.apply(getContext(), result);
                if (buff != null) {
                    result = buff;
                }
            }
            if (result == null || result.getWidth() < 1 || result.getHeight() < 1) {
                return null;
            }
            vw = (int) clientWidth;
            vh = (int) clientHeight;
            // The page is fitted into the client area with its aspect ratio kept and centred.
            // Example: client 1080x1920 and page 1600x1200 gives 0.675, 1080x810, and a top offset
            // of 555.
            float f_zoomW = clientWidth / result.getWidth();
            float f_zoomH = clientHeight / result.getHeight();
            float f_zoom = (f_zoomW > f_zoomH) ? f_zoomH : f_zoomW;
            Bitmap dst = BitmapUtils.resize(this.getContext(), result, (int) (result.getWidth() * f_zoom), (int) (result.getHeight() * f_zoom));
            int dx = (vw - dst.getWidth()) / 2;
            int dy = (vh - dst.getHeight()) / 2;
            Bitmap backup = Bitmap.createBitmap((int) clientWidth, (int) clientHeight, BitmapConfigs.getDefaultConfig());
            Canvas canvas = new Canvas(backup);
            // The background colour is drawn with SRC mode, replacing every pixel, before the page
            // goes on top.
            canvas.drawColor(getBackColorInt(), PorterDuff.Mode.SRC);
            canvas.drawBitmap(dst, dx, dy, getPaint());
            return backup;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fills ops with the layout, rotation and effect transformations for a page, and returns
     * advMode: true when the page is laid out as a double page.
     */
    public boolean buildViewOps(List ops, boolean reverse, Point srcSize, boolean advMode) {
        try {
            // The angle is reduced modulo 360 and written back, so 450 becomes 90.
            getOption().rotateAngle = getOption().rotateAngle % 360;
            float rotation = (float) getOption().rotateAngle;
            boolean invertColors = MyApp.settings.isInverted(viewType);
            boolean grayscale = MyApp.settings.isGrayEnabled(viewType);
            boolean sepia = MyApp.settings.isSepiaEnabled(viewType);
            boolean edged = MyApp.settings.isSharpEnabled(viewType);
            boolean boldText = MyApp.settings.isBold(viewType);
            boolean boldBold = MyApp.settings.isBoldMore(viewType);
            boolean invertDark = MyApp.settings.isDarkMode(viewType);
            boolean invertDarkBold = MyApp.settings.isDarkMore(viewType);
            boolean filterGamma = MyApp.settings.isGammaEnabled(viewType);
            boolean filterContrast = MyApp.settings.isContrastEnabled(viewType);
            boolean useBlur = MyApp.settings.isBlur(viewType);
            boolean blurExt = MyApp.settings.isBlurMore(viewType);
            boolean grayNormal = MyApp.settings.isGrayNormal(viewType);
            boolean grayHigh = MyApp.settings.isGrayHigh(viewType);
            boolean grayUltra = MyApp.settings.isGrayUltra(viewType);
            boolean grayLow = MyApp.settings.isGrayLow(viewType);
            boolean colorNormal = MyApp.settings.isColorNormal(viewType);
            boolean colorHigh = MyApp.settings.isColorHigh(viewType);
            boolean colorUltra = MyApp.settings.isColorUltra(viewType);
            boolean colorLow = MyApp.settings.isColorLow(viewType);
            boolean useMoire = MyApp.settings.isImageMoire(viewType);
            // Sepia replaces grayscale; the two never apply together.
            if (sepia) {
                grayscale = false;
            }
            boolean ib1 = MyApp.settings.isColorBright(viewType);
            boolean ib2 = MyApp.settings.isSaturationEffect(viewType);
            boolean ib3 = MyApp.settings.isColorContrast(viewType);
            boolean ib4 = MyApp.settings.isHueEffect(viewType);
            boolean ib5 = MyApp.settings.isSharpEffect(viewType);


            // Under a PDF thread, moire removal is skipped for pages larger than 2048x2048 pixels.
            if (pdfThreadOpen) {
                if (useMoire && srcSize != null) {
                    try {
                        if (srcSize.x * srcSize.y > (2048 * 2048)) {
                            useMoire = false;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // The split mode picks the layout: TWO_PAGE lays each half out plainly with no double
            // page, and AUTO_TWO_PAGE uses AUTO per page.
            ViewLayout orient = ViewLayout.NONE;
            ViewLayout split = getSplitMode();
            boolean rightToLeft = MyApp.settings.getViewRight() == PageDirection.RIGHT_LEFT;

            if (split == ViewLayout.AUTO) {
                orient = ViewLayout.AUTO;
            } else if (split == ViewLayout.SPLIT) {
                orient = ViewLayout.SPLIT;
            } else if (split == ViewLayout.FIT_WIDTH) {
                orient = ViewLayout.FIT_WIDTH;
            } else if (split == ViewLayout.FIT_HEIGHT) {
                orient = ViewLayout.FIT_HEIGHT;
            } else if (split == ViewLayout.TWO_PAGE) {
                orient = ViewLayout.NONE;
                advMode = false;
            } else if (split == ViewLayout.AUTO_ROTATE_LEFT) {
                orient = ViewLayout.AUTO_ROTATE_LEFT;
            } else if (split == ViewLayout.AUTO_ROTATE_RIGHT) {
                orient = ViewLayout.AUTO_ROTATE_RIGHT;
            } else if (split == ViewLayout.AUTO_TWO_PAGE) {
                orient = ViewLayout.AUTO;
            }

            // resetOptions recomputes option.splitMode from the screen size before the spread
            // tests below read it.
            this.resetOptions();

            if (this.getOption().splitMode == ViewLayout.TWO_PAGE) {
                advMode = false;
                orient = ViewLayout.NONE;
            }

            // doublePage follows advMode only for the first side; it is cleared outside fit-width
            // mode and in a spread.
            if (reverse == false) {
                doublePage = advMode;
            }
            if (isFitToWidth() == false) {
                doublePage = false;
            }
            if (getOption().splitMode == ViewLayout.TWO_PAGE) {
                doublePage = false;
                advMode = false;
            }
            int c1 = this.getCutCenter();
            Rect rect = getOption().margins.toRect();
            AutoCrop au = getAutoCrop();
            AutoCropColor aut2 = MyApp.settings.getAutoCropTypeValue();
            // Auto-crop is off inside a spread.
            if (this.getOption().splitMode == ViewLayout.TWO_PAGE) {
                au = AutoCrop.NONE;
            }
            // PDF pages keep no top or bottom margin, cut at the centre value 50, are not rotated
            // and never form a double page.
            if (pdfThreadOpen) {
                rect.top = 0;
                rect.bottom = 0;
                c1 = 50;
                rotation = 0f;
                advMode = false;
            }
            // The normal layout step gets the side, the reading direction, the margins and the
            // crop settings, so GlideSettings cuts out the shown part.
            if (advMode == false) {
                ops.add(GlideSettings.create(orient, (int) this.getViewMaxWidth(), (int) this.getViewMaxHeight())
                    .setRightToLeft(rightToLeft)
                    .setSide(fileSide)
                    .setFileCount(this.getFileCount())
                    .setCutCenter(c1)
                    .setMargin(rect)
                    .setCutSpace(this.getCutSpaceSize())
                    .setAutoCrop(au)
                    .setCropColor(aut2));
            } else {
                // A double page keeps only the auto-rotate layouts. It uses side 0, left-to-right
                // order and no crop, because the whole spread stays one image.
                if (orient == ViewLayout.AUTO_ROTATE_LEFT || orient == ViewLayout.AUTO_ROTATE_RIGHT) {

                } else {
                    orient = ViewLayout.NONE;
                }
                ops.add(GlideSettings.create(orient, (int) this.getViewMaxWidth(), (int) this.getViewMaxHeight())
                    .setRightToLeft(false)
                    .setSide(0)
                    .setFileCount(this.getFileCount())
                    .setCutCenter(c1)
                    .setMargin(rect)
                    .setCutSpace(this.getCutSpaceSize())
                    .setAutoCrop(AutoCrop.NONE)
                    .setCropColor(AutoCropColor.ALL));
            }
            // Rotation runs before the layout step (index 0) except with the auto-rotate layouts,
            // where it is added after.
            if (rotation != 0) {
                if (orient == ViewLayout.AUTO_ROTATE_LEFT || orient == ViewLayout.AUTO_ROTATE_RIGHT) {
                    ops.add(new RotateFilter(rotation));
                } else {
                    ops.add(0, new RotateFilter(rotation));
                }
            }

            // the heavier filters are skipped for very large images
            int limitSize = 1024 * 8;
            // Pages of at least 8192 (per BitmapUtils.isAtLeast) skip blur, bold, sharpen and
            // moire removal.
            if (BitmapUtils.isAtLeast(srcSize, (limitSize))) {
                useBlur = false;
                edged = false;
                boldBold = false;
                blurExt = false;
                boldText = false;
                useMoire = false;
            }
            if (useBlur) {
                EffectFilters.applyBlur(ops);
            }
            if (blurExt) {
                EffectFilters.addBlurMore(ops);
            }
            if (boldText) {
                EffectFilters.filterBoldText(ops);
            }
            if (boldBold) {
                EffectFilters.addBlurMore(ops);
            }
            if (edged) {
                EffectFilters.sharp(ops);
            }
            if (grayscale) {
                EffectFilters.filterGrayscale(ops);
            }
            if (sepia) {
                EffectFilters.filterSepia(ops);
            }
            if (filterGamma) {
                EffectFilters.filterGammaBoost(ops);
            }
            if (filterContrast) {
                EffectFilters.filterContrast(ops);
            }

            if (ib1) {
                EffectFilters.filterBrightness(ops, MyApp.settings.getBrightValue(viewType));
            }
            if (ib2) {
                EffectFilters.filterSaturation(ops, MyApp.settings.getEffectSaturation(viewType));
            }
            if (ib3) {
                EffectFilters.filterColorContrast(ops, MyApp.settings.getContrastFloat(viewType));
            }
            if (ib4) {
                EffectFilters.filterHue(ops, MyApp.settings.getHueLevelFloat(viewType));
            }
            if (ib5) {
                EffectFilters.filterSharpness(ops, MyApp.settings.getEffectAlpha(viewType));
            }

            if (invertColors) {
                EffectFilters.filterInvert(ops);
            }
            if (invertDark) {
                EffectFilters.addLocalContrast(ops);
            }
            if (invertDarkBold) {
                EffectFilters.filterUnsharp(ops);
            }
            if (useMoire) {
                EffectFilters.removeMoire(ops);
            }

            // Only one of the gray or colour reduction filters applies; the first set flag wins,
            // in the order written.
            if (grayNormal) {
                EffectFilters.filterGrayscaleMean(ops);
            } else if (grayHigh) {
                EffectFilters.filterGrayscaleNTSC(ops);
            } else if (grayUltra) {
                EffectFilters.filterThreshold(ops);
            } else if (grayLow) {
                EffectFilters.addGrayscale(ops);
            } else if (colorNormal) {
                EffectFilters.filterClip(ops);
            } else if (colorHigh) {
                EffectFilters.filterColorClamp(ops);
            } else if (colorUltra) {
                EffectFilters.filterToneClamp(ops);
            } else if (colorLow) {
                EffectFilters.filterSoftClamp(ops);
            }

            {
                // Mirroring is always added last, after every effect.
                boolean wH = MyApp.settings.isMirrorHorzEnabled();
                boolean wV = MyApp.settings.isMirrorVertEnabled();
                if (wH || wV) {
                    ops.add(new MirrorFilter(wH, wV));
                }
            }
            return advMode;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a JPEG path in the download folder: prefix, the record's segments joined by "_"
     * without the extension, the page number plus 1 in four digits, then a yyyyMMdd_HHmmss
     * timestamp. Page 0 gives 0001.
     */
    public String buildJpgPath(String commandInfo, String fileData, int addPageCount) {
        try {
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return "";

            String fileDataStr = fileRecord.joinSegments("_");
            int posOfDot = fileDataStr.lastIndexOf(".");
            if (posOfDot > 0)
                fileDataStr = TextUtils2.substringSafe(fileDataStr, 0, posOfDot);
            String saveFileName = commandInfo + String.format(Locale.getDefault(), "%s_%04d_%s%s", fileDataStr, addPageCount + 1,
                            AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss"), ".jpg");
            String savePath = StorageHelper.getDownloadPath(getContext());
            FileUtils.isPathAccessible(getContext(), savePath);
            return savePath + saveFileName;
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Multi-page files jump to the spine page; other files move to the page.
     */
    public void saveImage(int addPageCount, boolean loadZip, boolean openAllImage) {
        try {
            if (isMultiPage()) {
                saveCurrentPage(addPageCount, loadZip, openAllImage);
            } else {
                goToPageSmooth(addPageCount, loadZip, openAllImage);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same naming as buildJpgPath with a .txt extension and no page number or timestamp.
     */
    public String buildTxtPath(String commandInfo, String fileData) {
        try {
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return "";

            String fileDataStr = fileRecord.joinSegments("_");
            int posOfDot = fileDataStr.lastIndexOf(".");
            if (posOfDot > 0)
                fileDataStr = TextUtils2.substringSafe(fileDataStr, 0, posOfDot);
            String saveFileName = commandInfo + String.format(Locale.getDefault(), "%s.txt", fileDataStr);
            String savePath = StorageHelper.getDownloadPath(getContext());
            FileUtils.isPathAccessible(getContext(), savePath);
            return savePath + saveFileName;
        } catch (Exception e) {
            return "";
        }
    }

    public void saveCurrentPage(int addPageCount, boolean loadZip, boolean openAllImage) {
        goToSpinePage(addPageCount, loadZip);
    }

    /**
     * A resampled zip gets "_lv_" and the image quality name in lower case before .zip.
     */
    public String buildZipPath(String commandInfo, String fileData, boolean isResample) {
        try {
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return "";

            String fileDataStr = fileRecord.joinSegments("_");
            int posOfDot = fileDataStr.lastIndexOf(".");
            if (posOfDot > 0)
                fileDataStr = TextUtils2.substringSafe(fileDataStr, 0, posOfDot);
            //
            String saveFileName = commandInfo + fileDataStr + ".zip";
            if (isResample)
                saveFileName = commandInfo + fileDataStr + "_lv_" + MyApp.settings.getImageQuality().name().toLowerCase() + ".zip";
            String savePath = StorageHelper.getDownloadPath(getContext());
            FileUtils.isPathAccessible(getContext(), savePath);
            return savePath + saveFileName;
        } catch (Exception e) {
            return "";
        }
    }

    public void setPageSize(int w, int h, boolean is2PageImage) {
        applyImageSize(w, h, is2PageImage);
    }

    public boolean canOpenImage(String fileData) {
        return false;
    }

    /**
     * A one-page double spread reports the progress dialog's page instead.
     */
    public int getDisplayPage() {
        int pageNum = getPage();
        if (isDoublePageSpread() && getPageMax() == 1)
            pageNum = FileBrowser.getProgressDialog().getPageIndex();
        return pageNum;
    }

    /**
     * Reopens the open file for export, with the SPI preference and the spread flag as options.
     */
    public void reloadFile(boolean useSaveZip) {
        boolean isSPI = MyApp.prefs.useSpi();
        try {
            openDocument(getFileName(), useSaveZip, isSPI, false, getSplitMode_Real() == ViewLayout.TWO_PAGE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the pages currently shown again, for example after a resize; returns false in embedded
     * mode or with a double page.
     */
    public boolean loadShownPages() {
        if (embeddedMode) return false;
        if (doublePage) return false;

        //前ページ用。NGなら、自分用のロードは行わない
        if (getOption().splitMode == ViewLayout.TWO_PAGE) {
            // In a spread the second page loads first, then the first; both loads run, and the
            // result is true only when both succeed.
            boolean e1 = false;
            try {
                e1 = applyTouchState(pageState, true);
            } catch (Exception ignored) {
            }
            boolean e2 = false;
            try {
                e2 = applyTouchState(currentSource, false);
            } catch (Exception ignored) {
            }
            return e1 && e2;
        } else {
            return applyTouchState(currentSource, false);
        }
    }

    /**
     * The page sources are cleared after the base class records the old name.
     */
    @Override
    public void saveFileNameOld() {
        super.saveFileNameOld();
        //
        currentSource.clearText();
        pageState.clearText();
    }

    /**
     * Shows a loaded drawable: it updates the background from it, frees the spread canvas outside
     * a spread, and lays the drawable out through applyImage.
     */
    public void onImageLoaded(Drawable drawable, ViewLayout target, boolean is2page) {
        redrawDrawable();
        if (drawable == null) {
            return;
        }

        try {
            setLoading(false);
            if (getOption().splitMode != ViewLayout.TWO_PAGE) {
                //背景色を取得
                if (getBackColorMode().name().startsWith("AUTO")) {
                    try {
                        if (getOnListener() != null) {
                            final boolean isPort = AppUtils.isPhoneLayout(getRootActivity());
                            boolean checkEdge = getBackColorMode() != ColorOption.AUTO;
                            //
                            BitmapUtils.ColorInfo colorInfo = BitmapUtils.extractColorsAuto(getContext(), drawable, checkEdge, isPort);
                            if (colorInfo != null) {
                                // In e-ink mode both colours become white and the result is marked
                                // not automatic.
                                if (MyApp.prefs.isEinkMode(getContext())) {
                                    colorInfo.topColor = colorInfo.bottomColor = Color.parseColor("#FFFFFFFF");
                                    colorInfo.fromAuto = false;
                                }
                                // The bottom colour becomes the page background before the
                                // listener hears the full set.
                                backColor = ArgbColor.toColorString(backColorInt = colorInfo.bottomColor, 1.0f);
                                invalidateSafely();
                                //
                                getOnListener().onBackColorChanged(colorInfo.topColor, colorInfo.bottomColor, colorInfo.fromAuto, colorInfo.isVertical);
                            } else {
                                String backColorStr = backColorFromDrawable(drawable, getBackColorMode() != ColorOption.AUTO);
                                if (backColorStr != null && !backColorStr.isEmpty() && !backColorStr.equals(backColor)) {
                                    setBackColor(backColorStr);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                //
                recycleBitmap();
            }
            //
            MyApp.prefs.setImageCacheState(GlideSettings.current());

            // setDrawable passes the drawable to applyImage with no bitmap.
            setDrawable(drawable);
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    public boolean tryShowPage(boolean forward, boolean isTouch) {
        return movePage(forward, false, isTouch);
    }

    /**
     * Forward in a spread loads the second page; backward reloads the first. Every other case
     * returns false.
     */
    public boolean tryLoadPage(boolean forward) {
        if (!doublePage && forward && getOption().splitMode == ViewLayout.TWO_PAGE)
            return applyTouchState(pageState, true);
        else if (!forward)
            return applyTouchState(currentSource, false);
        else
            return false;
    }

    /**
     * Moves to a page, with a page-turn animation when one is set; otherwise, and whenever a
     * render fails, it jumps there through goToPage.
     */
    protected void moveToPage(boolean forward, int page, boolean isTouch) {
        final int oldPage = currentPage;
        final int oldPageFileNum = fileSide;
        boolean toSpread;
        boolean isD;
        PageTurnEffect noEffect;
        PageTurnEffect pageAnim;
        try {
            isD = (getOption().splitMode == ViewLayout.TWO_PAGE);
            toSpread = true;
            noEffect = PageTurnEffect.NONE;
            if (!animationDisabled && !MyApp.prefs.isEinkMode(getContext()))
                pageAnim = MyApp.prefs.getPageTurnEffect();
            else
                pageAnim = noEffect;
            // A touch turn may also skip the animation through the skip-page-animation setting.
            if (!isTouch)
                isTouch = MyApp.prefs.skipPageAnimation();
        } catch (Exception e) {
            goToPage(page, isTouch);
            return;
        }
        try {
            // Animation runs only with an effect set, outside a touch-skipped turn, and outside
            // spreads.
            if (pageAnim != noEffect && !isTouch && !isD) {
                getTurboScroll();
                BaseCurlView.setDefaultBackColor(getBackColor());
                try {
                    // A running animation is finished before a new one begins.
                    if (pageAnimator != null) {
                        pageAnimator.finish();
                        pageAnimator.begin();
                    }
                } catch (Exception ignored) {
                }

                // A vertical split renders the outgoing page from its second part when moving
                // forward.
                boolean useLeftAnimation = computeDirection(forward, isD, false, LayoutMode.HORZ, getViewDirect() == PageDirection.RIGHT_LEFT);
                int vSplit = MyApp.prefs.getVerticalSplit();
                if (getSplitMode_Real() == ViewLayout.NONE)
                    vSplit = 1;
                boolean spread = false;
                if (vSplit > 1) {
                    if (forward) {
                        // 縦分割がある場合は、続きを使う
                        fileSide = 1;
                        spread = true;
                    } else {
                        fileSide = 0;
                    }
                }
                initOptions();
                // The outgoing page is rendered while the page and side still hold their old
                // values; both are put back before the move.
                Bitmap fromBitmap = renderPageBitmap(oldPage, spread);
                if (fromBitmap == null) {
                    currentPage = oldPage;
                    fileSide = oldPageFileNum;
                    goToPage(page, isTouch);
                    return;
                }
                fileSide = oldPageFileNum;
                currentPage = oldPage;
                // The page changes here, between the two renders.
                showPageAt(page, false);
                // Moving back onto a split page starts on its second part.
                if (vSplit > 1 && spread) {
                    if (!forward) {
                        fileSide = 1;
                    } else {
                        fileSide = 0;
                        toSpread = false;
                    }
                } else {
                    toSpread = false;
                }
                Bitmap toBitmap = renderPageBitmap(page, toSpread);
                if (toBitmap == null) {
                    fileSide = oldPageFileNum;
                    currentPage = oldPage;
                    goToPage(page, isTouch);
                    return;
                }
                //アニメーション
                // The incoming bitmap is recycled only when the transition finishes, because the
                // animation draws from it until then.
                startPageTransition(pageAnim, useLeftAnimation, forward, fromBitmap, toBitmap, () -> this.recycleBitmapOf(false, toBitmap));
                // The view-change message follows the start of the animation.
                sendMessageDelayed(MessageCode.WM_VIEW_CHANGE, 0L);
                return;
            }
            initOptions();
            goToPage(page, isTouch);
            return;
        } catch (Exception ignored) {
        }
        goToPage(page, isTouch);
    }

    @Override
    protected void onPageError() {
        FileData fd = getFileData();
        if (fd != null) fd.clearText();
    }

    public boolean isFitToWidth() {
        return MyApp.prefs.isFitToWidth();
    }

    public boolean isBusy() {
        return doublePage;
    }

    /**
     * Lays the current page out: in two-page mode page 0 with an odd start is shown alone and
     * every other page as a spread; otherwise one page.
     */
    public boolean loadFileData(FileData fileData, boolean b) {
        if (embeddedMode) return false;

        openAttempts = 0;
        // The background mode and split mode are refreshed before the layout is chosen.
        getOption().pageColor = MyApp.prefs.getBackColorMode();
        resetOptions();
        if (getOption().splitMode == ViewLayout.TWO_PAGE) {
            if (isLastPageOdd() && getPage() == 0)
                return showPage(fileData, b);
            else
                return showSpread(fileData, b);
        } else {
            return showPage(fileData, b);
        }
    }

    @Override
    public void onFileOpenRequested(String fileData, int value, int a) {
        try {
            if (embeddedMode) {
                openFileMain(fileData);
                return;
            }
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return;
            //
            StorageEntry fi = new StorageEntry(getContext(), fileRecord.getFirstSegment());
            if (!fi.exists()) {
                fileRecord.setMinPage(value);
                if (a >= 0)
                    fileRecord.setRotation(a);
                String[] modes = {fileRecord.toString()};
                sendMessage(MessageCode.WM_FILE_OPEN_REQ_IMAGE, modes);
            } else
                openDirect(fileData, value, a);
        } catch (Exception ignored) {
        }
    }

    /**
     * Access must be granted through FeatureGate first; loadZip then picks the archive extraction
     * over page conversion.
     */
    public void loadDocument(String fileData, boolean loadZip, boolean openAllImage, boolean enlarge, boolean reducePageView) {
        try {
            if (!FeatureGate.ensureAccess(getRootActivity()))
                return;

            if (loadZip)
                loadFileBitmap(fileData, openAllImage, enlarge, reducePageView);
            else {
                loadPageImage(fileData, openAllImage, enlarge, reducePageView);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isDoublePageSpread() {
        return false;
    }

    /**
     * With a handler the request is queued and true is returned at once; without one the page
     * loads right away.
     */
    public boolean requestShowImage(FileData fileData, boolean b) {
        if (getSelfHandler() != null) {
            pendingRequest.state = fileData;
            pendingRequest.consumed = b;
            postCommandNow(Command.CMD_SHOW_IMAGE);
            return true;
        } else {
            final boolean result = loadFileData(fileData, b);
            return result;
        }
    }

    /**
     * Converts pages to images on imageLoader: plain images, or loadZip, convert just the current
     * page, and other files convert every page from 0.
     */
    public void loadPageImage(String fileData, boolean loadZip, boolean openAllImage, boolean enlarge) {
        try {
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return;
            //
            ReaderSession readerSession = new ReaderSession();
            // The output prefix is a string resource followed by "_".
            String messageExtract = AppUtils.getStringRes(getContext(), 2131820658) + "_";
            //
            boolean openAllFiles = loadZip;
            if (FileType.fromPath(fileRecord.getHashPath()) == FileType.IMAGE)
                openAllFiles = true;
            int endPage = getPageMax();
            int startPage = getPage();
            if (openAllFiles)
                endPage = startPage + 1;
            else
                startPage = 0;
            //
            MyApp.prefs.workPath = AppUtils.getStringRes(getContext(), 2131821666);
            if (imageLoader == null)
                imageLoader = new SerialTaskQueue();
            int startPage2 = startPage;
            int endPage2 = endPage;
            imageLoader.post(() -> {
                this.convertPages(readerSession, enlarge, openAllImage, messageExtract, fileData, startPage2, endPage2);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * With a user split mode, odd is the parity of the current page, so page 3 counts as odd;
     * otherwise the odd-page-start setting decides.
     */
    public boolean isLastPageOdd() {
        if (hasUserSplitMode())
            return getPage() % 2 > 0;
        else
            return MyApp.prefs.isOddPageStart();
    }

    /**
     * Shows a bitmap as a preview. With one column the view height is fixed to the client height;
     * with several columns its size is recorded as a second page.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        //
        try {
            try {
                if (columns <= 1) {
                    if (getLayoutParams().height != (int) clientHeight) {
                        getLayoutParams().height = (int) clientHeight;
                    }
                } else
                    setPageSize((int) (float) bitmap.getWidth(), (int) (float) bitmap.getHeight(), true);
            } catch (Exception ignored) {
            }
            // Preview bitmaps are always centred to fit.
            if (getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            setImageBitmap(bitmap);
        } catch (Exception ignored) {
        }
    }
    //
    @Override
    protected void finalize() {
        // Cache, auto-scroll and timer are released when the view is finalized.
        clearCache();
        //
        stopAutoScroll();
        //
        cancelAutoScrollTimer();
    }

    /**
     * Queues archive extraction on imageLoader, which creates the queue on first use.
     */
    public void loadFileBitmap(String fileData, boolean loadZip, boolean openAllImage, boolean enlarge) {
        try {
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return;
            //
            ReaderSession readerSession = new ReaderSession();
            String messageExtract = AppUtils.getStringRes(getContext(), 2131820658) + "_";
            FileType.fromPath(fileRecord.getHashPath());
            //
            MyApp.prefs.workPath = AppUtils.getStringRes(getContext(), 2131821666);
            if (imageLoader == null)
                imageLoader = new SerialTaskQueue();
            imageLoader.post(() -> this.extractArchive(readerSession, openAllImage, messageExtract, fileData));
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the page named by fileData for a view that has a size; returns false when there is no
     * size, no path, or an error.
     */
    public boolean showFileData(FileData fileData) {
        if (embeddedMode) return false;

        if (viewWidth != 0.0f && viewHeight != 0.0f) {
            doublePage = false;
            if (fileData != null && fileData.hasText()) {
                try {
                    boolean isBlank = fileData.getText().equals("_$#_blank_#$_");
                    String path = StorageHelper.resolvePath(getContext(), fileData.getText());
                    canOpenImage(path);
                    Point imageSize = BitmapUtils.getImageSize(getContext(), path);
                    List list = new ArrayList<>();
                    collectTransforms(list, false, imageSize, isFitToWidth());
                    // A requested size below 256 becomes 1024 and anything above 1920 becomes
                    // 1920: 100 -> 1024, 800 -> 800, 3000 -> 1920.
                    int size = this.targetSize;
                    if (size < 256)
                        size = 1024;
                    int maxSize = size > 1920 ? 1920 : size;
                    RequestOptions options = GlideLoader.withMaxSize(GlideLoader.createOptions(false), maxSize);
                    if (!list.isEmpty())
                        options = (RequestOptions) options.transform(new MultiTransformation(list));
                    // The blank marker is a 20x20 white or black bitmap shown as the preview.
                    if (isBlank) {
                        imageTitle = "";
                        imageDetail = "";
                        Bitmap bitmap = Bitmap.createBitmap(20, 20, BitmapConfigs.getDefaultConfig());
                        new Canvas(bitmap).drawColor(MyApp.prefs.getBackColorMode() == ColorOption.WHITE ? Color.WHITE : Color.BLACK);
                        setPreviewBitmap(bitmap);
                    } else if (FileType.isArchivePath(path, true)) {
                        RequestOptions finalOptions = options;
                        Runnable runnable = () -> this.loadInBackground(path, finalOptions);
                        getTaskQueue(false).post(runnable);
                    } else {
                        loadWithGlide(options, path, null);
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            loading2 = false;
            return false;
        }
        loading2 = false;
        return false;
    }

    /**
     * Auto-crop counts only when the global setting allows it.
     */
    public AutoCrop getAutoCrop() {
        if (!MyApp.prefs.isAutoCropEnabled())
            return AutoCrop.NONE;
        return getOption().autoCrop;
    }

    public ColorOption getBackColorMode() {
        return getOption().pageColor;
    }

    public int getCutBottom() {
        return getOption().margins.bottom;
    }

    public int getCutCenter() {
        return getOption().margins.defaultRatio;
    }

    public int getCutLeft() {
        return getOption().margins.left;
    }

    public int getCutRight() {
        return getOption().margins.right;
    }

    public boolean getCutSpace() {
        if (embeddedMode) return false;
        return getOption().cutSpace;
    }

    /**
     * A set cut-space flag cuts 3; otherwise 0.
     */
    public int getCutSpaceSize() {
        if (getCutSpace())
            return 3;
        return 0;
    }

    public int getCutTop() {
        return getOption().margins.top;
    }

    /**
     * PDF, TIFF, ZIP and EPUB files report their page count, at least 2, so a one-page PDF counts
     * 2; any other file counts 1.
     */
    public int getFileCount() {
        int count = 1;
        try {
            FileRecord fileRecord = FileRecord.parse(getFileName());
            if (fileRecord == null) return 1;
            FileType type = FileType.typeOf(fileRecord.getLastSegment());
            if (type == FileType.PDF || type == FileType.TIFF || type == FileType.ZIP || type == FileType.EPUB) {
                count = getPageMax();
                if (count < 2)
                    count = 2;
            }
        } catch (Exception ignored) {
        }
        return count;
    }

    public FileData getFileData() {
        return currentSource;
    }

    public FileRecord getFileInfo_ImageList() {
        return getPageInfoAt(imagePage);
    }
    //
    @Override
    protected BaseEzView.PrevNextSource getOnFilePrevNextInfo() {
        // In two-page mode non-zip books step to the next or previous book through the progress
        // dialog, and the current book takes its data.
        return new BaseEzView.PrevNextSource() {
            @Override
            public boolean isAcceptable(String path, boolean isNext) {
                return true;
            }

            @Override
            public Book pickEntry(ReaderSession readerSession, Book fintInfo, boolean isNext) {
                if (getOption().splitMode == ViewLayout.TWO_PAGE) {
                    if (FileType.fromPath(fintInfo.getPathString()) != FileType.ZIP) {
                        if (isNext)
                            fintInfo = FileBrowser.getProgressDialog().nextBook(fintInfo);
                        else
                            fintInfo = FileBrowser.getProgressDialog().previousBook(fintInfo);
                        if (fintInfo == null) return null;
                        if (FileBrowser.getProgressDialog().getCurrentBook() != null)
                            FileBrowser.getProgressDialog().getCurrentBook().copyFrom(fintInfo);
                    }
                }
                return fintInfo;
            }

            @Override
            public int computePageIndex(FileRecord record2, int page) {
                return page;
            }

            @Override
            public Book findNeighbour(Book rootInfo, boolean isNext) {
                return rootInfo;
            }

            @Override
            public void copySeed(Book rootInfo, Book mainInfo) {
                if (rootInfo != null)
                    rootInfo.copyFrom(mainInfo);
            }
        };
    }

    public EzViewOptions getOption() {
        return option;
    }

    @Override
    public int getPage() {
        // With a folder list the page is the file's place in the folder; otherwise it is
        // currentPage.
        if (getPageInfo_Image() != null)
            return imagePage;
        return getPage_Func();
    }

    public int getPageGap() {
        return getOption().pageGap;
    }

    public EzViewOptions.SizeUnit getPageGapType() {
        return getOption().pageGapUnit;
    }

    /**
     * Builds the folder page list once per file and finds the open file in it. It returns null
     * when the file is not a folder image or not listed; the finally block then puts the archive
     * position back into the cached counters.
     */
    @Override
    protected List<FileRecord> getPageInfo_Image() {
        // 목록에서 위치를 찾지 못하면 기본 페이지 정보로 되돌린다.
        boolean useFallback = true;
        try {
            FileRecord record = FileRecord.parse(getFileName());
            if (record == null) {
                return null;
            }

            String path = record.getFirstSegment();
            String filePath = StorageHelper.trimPath(getRootActivity(), path);

            // The list is built only while pageInfoList is null; an unsupported file or an empty
            // folder stores an empty list, so later calls return null without listing again.
            if (pageInfoList == null) {
                String folder = AppUtils.getParentPath(filePath);

                if (!isSupportedFile(filePath)) {
                    pageInfoList = new ArrayList<>();
                    return null;
                }

                List scanned = MyApp.config.listFolderFiles(getRootActivity(), folder, false);
                if (scanned == null || scanned.isEmpty()) {
                    pageInfoList = new ArrayList<>();
                    return null;
                }

                ArrayList mutable = new ArrayList<>(scanned);
                FileBrowser.listDefault(mutable, FileBrowser.EntryType.FILE);

                this.pageInfoList = mutable;
            }

            List list = this.pageInfoList;
            if (list == null || list.isEmpty()) {
                return null;
            }

            // A file that is not found in the list makes the method return null, and the fallback
            // in the finally block runs.
            int idx = AppUtils.findEntryIndex(this.pageInfoList, filePath, true, true);
            if (idx < 0) {
                return null;
            }

            cachedPage = idx;
            // The image page getPage reports is this file's place in the folder.
            imagePage = idx;
            cachedPageMax = this.pageInfoList.size();
            useFallback = false;
            return this.pageInfoList;
        } catch (Exception e) {
            return null;
        } finally {
            if (useFallback) {
                try {
                    cachedPage = getPage_Func();
                    cachedPageMax = getPageMax_Func();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public int getPageMax_Inner() {
        return getPageCount(false);
    }

    public int getPageMax_Real() {
        return getPageCount(true);
    }

    public int getPageMax_Func() {
        return getZipPageCount(false);
    }

    @Override
    public int getPageMax() {
        return getPageCount(false);
    }

    public int getPage_Inner() {
        List pages = getPageInfo_Image();
        if (pages == null) {
            return getPage_Func();
        }
        return cachedPage;
    }

    public int getPage_Func() {
        return currentPage;
    }

    /**
     * Multi-page files compute their page from the first and last ids of the progress dialog's
     * start and end books; a negative result becomes 0.
     */
    public int getPage_Real() {
        List pages = getPageInfo_Image();
        if (pages != null) {
            return cachedPage;
        }

        if (isMultiPage() == false) {
            return getPage_Func();
        }

        try {
            Book after = FileBrowser.getProgressDialog().getStartBook(getContext());
            Book before = FileBrowser.getProgressDialog().getEndBook(getContext());
            if (after == null || before == null) {
                return getPage_Func();
            }

            int page = FileBrowser.getProgressDialog().computePageIndex(
                    after.getFirstId(), before.getLastId());
            if (page < 0) {
                page = 0;
            }
            return page;
        } catch (Exception e) {
        }
        return getPage_Func();
    }

    /**
     * The user's layout wins; otherwise the layout saved with the file's bookmark is used.
     */
    public ViewLayout getSplitMode() {
        if (hasUserSplitMode()) {
            return splitMode;
        } else {
            return MyApp.config.findBookmark(getContext(), getFileName()).getFilter();
        }
    }

    /**
     * The user's layout, or the one derived from the screen in option.splitMode.
     */
    public ViewLayout getSplitMode_Real() {
        if (hasUserSplitMode()) {
            return getUserSplitMode();
        } else {
            return getOption().splitMode;
        }
    }

    public int getSplitPage() {
        return fileSide;
    }

    public boolean getTwoPageMode() {
        return twoPageMode;
    }

    public ViewLayout getUserSplitMode() {
        return splitMode;
    }

    public PageDirection getViewDirect() {
        return MyApp.config.findBookmark(getContext(), getFileName()).getAlign();
    }

    public boolean getViewEffect_Blur() {
        return MyApp.config.isViewEffectBlur();
    }

    public boolean getViewEffect_BlurMore() {
        return MyApp.config.isViewEffectBlurMore();
    }

    public boolean getViewEffect_Bold() {
        return MyApp.config.isViewEffectBold();
    }

    public boolean getViewEffect_BoldMore() {
        return MyApp.config.isViewEffectBoldMore();
    }

    public boolean getViewEffect_Contrast() {
        return MyApp.config.isViewEffectContrast();
    }

    public boolean getViewEffect_Dark() {
        return MyApp.config.isViewEffectDark();
    }

    public boolean getViewEffect_DarkMore() {
        return MyApp.config.isViewEffectDarkMore();
    }

    public boolean getViewEffect_Gamma() {
        return MyApp.config.isViewEffectGamma();
    }

    public boolean getViewEffect_Gray() {
        return MyApp.config.isViewEffectGray();
    }

    public boolean getViewEffect_Invert() {
        return MyApp.config.isViewEffectInvert();
    }

    public boolean getViewEffect_Sepia() {
        return MyApp.config.isViewEffectSepia();
    }

    public boolean getViewEffect_Sharp() {
        return MyApp.config.isViewEffectSharp();
    }

    public boolean getViewEffect_TextArtLow() {
        return MyApp.config.isViewEffectTextArtLow();
    }

    public boolean getViewEffect_TextArtLow_Color() {
        return MyApp.config.isViewEffectTextArtLowColor();
    }

    public boolean getViewEffect_TextArtMore() {
        return MyApp.config.isViewEffectTextArtMore();
    }

    public boolean getViewEffect_TextArtMore_Color() {
        return MyApp.config.isViewEffectTextArtMoreColor();
    }

    public boolean getViewEffect_TextArtNormal() {
        return MyApp.config.isViewEffectTextArtNormal();
    }

    public boolean getViewEffect_TextArtNormal_Color() {
        return MyApp.config.isViewEffectTextArtNormalColor();
    }

    public boolean getViewEffect_TextArtUltra() {
        return MyApp.config.isViewEffectTextArtUltra();
    }

    public boolean getViewEffect_TextArtUltra_Color() {
        return MyApp.config.isViewEffectTextArtUltraColor();
    }

    public boolean getViewEffect_Toon() {
        return MyApp.config.isViewEffectToon();
    }

    public boolean getZipReverse() {
        return zipReverse;
    }

    public boolean isPrefEnabled() {
        return MyApp.config.isImagePrefEnabled();
    }

    @Override
    public boolean openFileMain(String file) {
        String filePath = resolveFile(file);

        // A resolved file becomes the main page source and is loaded; the method returns false
        // either way.
        if (!filePath.isEmpty()) {
            setFileName(file);
            canOpenImage(filePath);
            currentSource.setText(filePath);
            loadFile(currentSource);
        } else {
            currentSource.clearText();
        }

        return false;
    }

    public boolean isMultiPage() {
        return multiPage;
    }

    /**
     * Reapplies the shown drawable, which starts or stops its animation for the current fit mode.
     */
    public void redrawCurrent() {
        Drawable drawable = getDrawable();
        applyDrawable(drawable);
    }

    @Override
    public void onAutoScrollStart() {
        // 갱신 묶음 중에는 다시 그리지 않는다.
        if (updateFlag == 0) {
            // A PDF page redraws its drawable; any other page is laid out again when the main
            // source names a valid file, and reopened by name when that fails or busy is set.
            try {
                if (pdfThreadOpen) {
                    if (!busy) {
                        FileData data = currentSource;
                        if (data != null && !data.getText().isEmpty()
                                && FileUtils.isValidFileAge(getContext(), currentSource.getText(), 0L)) {
                            reloadImage();
                        }
                    }
                } else {
                    FileData data;
                    boolean shown;
                    if (!busy && (data = currentSource) != null && !data.getText().isEmpty()
                            && FileUtils.isValidFileAge(getContext(), currentSource.getText(), 0L)) {
                        shown = scheduleResize();
                    } else {
                        shown = false;
                    }
                    if (!shown) {
                        reopenFile(getFileName());
                    }
                }
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Outside fit-width mode animations are stopped; in fit-width mode an animated drawable is
     * started, except in a spread.
     */
    public void applyDrawable(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        try {
            if (!isFitToWidth()) {
                replaceDrawable(drawable);
                return;
            }
            if (getOption().splitMode == ViewLayout.TWO_PAGE) {
                return;
            }
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } catch (Exception e) {
        }
    }

    public boolean hasUserSplitMode() {
        return this.splitMode != ViewLayout.NONE;
    }

    /**
     * replaceDrawable stops the shown drawable's animation.
     */
    public void redrawDrawable() {
        Drawable drawable = getDrawable();
        replaceDrawable(drawable);
    }

    @Override
    protected boolean handleMessageDefault(Message msg) {
        // The path comes from the message's "file" extra; the other extras are read without being
        // used.
        String path = "";
        try {
            if (msg.getData() != null) {
                path = msg.getData().getString("file", "");
                msg.getData().getInt("pos", -1);
                msg.getData().getInt("split_page", -1);
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            switch (Command.fromIndex(msg.what)) {
                case CMD_REDRAW: {
                    setLoading(false);
                    try {
                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                    } catch (Exception e) {
                        // ignore
                    }

                    onAutoScrollStart();
                    return true;
                }

                // Loads the path from the message into the main page source; an empty path does
                // nothing.
                case CMD_SHOW_IMAGE_TOON: {
                    FileData data = currentSource;
                    if (data == null) {
                        return true;
                    }
                    data.setText(path);
                    if (!currentSource.hasText()) {
                        return true;
                    }
                    loadFile(currentSource);
                    return true;
                }

                // Posts notifyImageShown to bufferB, which builds the folder list there and then
                // sends CMD_SHOW_IMAGE_OK.
                case CMD_SHOW_IMAGE: {
                    PendingRequest request = pendingRequest;
                    if (request != null) {
                        try {
                            getThread_Etc().post(() -> notifyImageShown());
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    return true;
                }

                // Loads the page kept by requestShowImage.
                case CMD_SHOW_IMAGE_OK: {
                    PendingRequest request = pendingRequest;
                    if (request != null) {
                        try {
                            loadFileData(request.state, request.consumed);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    return true;
                }

                // A running auto-scroll shows a stop notice and stops; the stop is reported in
                // either case.
                case CMD_AUTO_SCROLL_STOP:
                    try {
                        if (isAutoScrolling()) {
                            MessageDispatcher.showResource(
                                    ContextUtils.getAppContextViaActivity(getRootActivity()),
                                    LogFilter.SYSTEM, R.string.system_stop);
                            stopAutoScroll();
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    sendMessage(MessageCode.WM_AUTO_SCROLL_STOP);
                    return true;

                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prepares a file through the progress dialog and returns the image path to show, or "" when
     * it is not an image; the progress dialog closes in any case.
     */
    public String resolveFile(String file) {
        doublePage = false;
        fitToScreen = true;
        String filePath;
        try {
            if (!FileBrowser.getProgressDialog().prepareFile(getRootActivity(), file, -1)) {
                return "";
            }

            // When the current file is not a valid file, the progress dialog's fallback path is
            // used.
            String currentFile = FileBrowser.getProgressDialog().getCurrentFilePath(getContext());
            FileRecord record = FileRecord.parse(currentFile);
            if (record != null) {
                String first = StorageHelper.resolvePath(getContext(), record.getPathString());
                if (!FileUtils.isValidFileAge(getContext(), first, 0L)) {
                    currentFile = FileBrowser.getProgressDialog().getFallbackFilePath(getContext());
                }
            }

            FileRecord resolved = FileRecord.parse(currentFile);
            if (resolved == null) {
                return "";
            }

            filePath = resolved.getPathString();
            // Only images pass, apart from EPUBs with images.
            if (!isEpubWithImages() && FileType.fromPath(filePath) != FileType.IMAGE) {
                return "";
            }

            errorCount = 0;
            FileBrowser.getCache().setPageIndex(0);
        } finally {
            try {
                sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
            } catch (Exception e2) {
            }
        }
        return filePath;
    }

    public void applyDefaultMode(boolean isReload) {
        // With page animation disabled the effect is NONE.
        boolean applied = MyApp.config.isPageAnimationEnabled();
        applyAnimation(applied ? MyApp.config.getPageAnimation() : PageTurnEffect.NONE, isReload);
    }

    public void replaceDrawable(Drawable drawable) {
        stopDrawable(getDrawable());
        stopDrawable(drawable);
    }

    /**
     * Both the requested and the active split mode take the new value, and the layout is
     * recomputed.
     */
    public void applySplitMode(ViewLayout mode) {
        getOption().requestedSplitMode = mode;
        getOption().splitMode = getOption().requestedSplitMode;
        getOption().splitIndex = 0;
        resetOptions();
    }

    public void updatePosition(int page, int splitPage, boolean force) {
    }

    /** 갱신 카운트 증가 */
    public void beginUpdate() {
        updateFlag++;
    }

    /**
     * While a page-turn animation draws a frame, the page itself is not drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (pdfThreadOpen == false && pageAnimator != null) {
                if (pageAnimator.draw(canvas)) {
                    return;
                }
            }
            super.onDraw(canvas);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        try {
            if ((event.getAction() == MotionEvent.ACTION_SCROLL)) {
                // A negative vertical wheel value (wheel turned down) moves forward. Wheel actions
                // whose name starts with WHEEL_ go to the brightness toggle, and all others change
                // file.
                int value = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (value != 0) {
                    if (MyApp.config.getWheelAction().name().startsWith("WHEEL_") == false) {
                        navigateFile(value < 0 ? true : false);
                    } else {
                        if (onListener != null) {
                            onListener.onBrightnessToggle(value < 0 ? true : false);
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        // While the zoom panel is shown, the size change is ignored completely.
        if (ZoomPanel.isPanelVisible()) {
            return; // ← 패널 떠 있으면 레이아웃 재계산 금지
        }

        super.onSizeChanged(width, height, oldW, oldH);

        if (width <= 0 || height <= 0) {
            return;
        }

        // An unchanged size leaves everything as it is; a new size frees the spread canvas and
        // stores the size first.
        if ((clientWidth == (float) width) && (clientHeight == (float) height)) {
            return;
        }

        recycleBitmap();

        // 뷰 크기를 먼저 갱신한다.
        this.clientWidth = (float) width;
        this.clientHeight = (float) height;
        this.viewMaxWidth = this.clientWidth;
        this.viewMaxHeight = this.clientHeight;

        this.bitmapVersion = height;
        if (this.bitmapVersion > 1920) {
            this.bitmapVersion = 1920;
        }
        if (this.bitmapVersion < 200) {
            this.bitmapVersion = 1920;
        }
        if (pdfThreadOpen) {
            return;
        }

        // A view that is not loading drops the double-page state, and the shown pages are laid out
        // again for the new size.
        if (!isLoading()) {
            recycleBitmap();
            doublePage = false;
        }

        scheduleResize();
    }

    @Override
    public boolean performClick() {
        // 예외가 발생해도 false 반환
        try {
            return super.performClick();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shortens a length by the page gap, as a percent or in pixels, never below 0: 10 percent of
     * 1000 leaves 900, 30 pixels leaves 970, and a negative gap counts as 0.
     */
    public float applyPageGap(float length) {
        float gap = (float) this.getPageGap();
        if (gap < 0.0F) {
            gap = 0.0F;
        }

        float result;
        if (this.getPageGapType() == EzViewOptions.SizeUnit.PERCENT) {
            result = length * (100.0F - gap) / 100.0F;
        } else {
            result = length - gap;
        }

        if (result < 0.0F) {
            result = 0.0F;
        }

        return result;
    }

    public void resetOptions() {
        try {
            computeSplitMode(getScreenWidth(), getScreenHeight());
        } catch (Exception e) {
        }
    }

    /**
     * AUTO_TWO_PAGE becomes a spread unless BitmapUtils.isHeightDominant reports the size as tall,
     * in which case it becomes AUTO. A zero size leaves AUTO_TWO_PAGE in place.
     */
    public void computeSplitMode(int width, int height) {
        try {
            ViewLayout splitMode = getSplitMode();

            getOption().splitMode = splitMode;
            getOption().splitIndex = 0;
            if (splitMode == ViewLayout.AUTO_TWO_PAGE) {
                int screenWidth = width;
                int screenHeight = height;
                if (screenWidth <= 0 || screenHeight <= 0) {
                    return;
                }

                if (!BitmapUtils.isHeightDominant(screenWidth, screenHeight)) {
                    getOption().splitMode = ViewLayout.TWO_PAGE;
                } else {
                    getOption().splitMode = ViewLayout.AUTO;
                }
            }
        } catch (Exception e) {

        }
    }

    public void setBackColor(String color) {
        setBackColor3(color, true);
    }

    public void setBackColorMode(ColorOption mode) {
        // The colour is set again so the mode's override takes effect at once.
        getOption().pageColor = mode;
        // 배경색 재적용
        setBackColor(backColor);
    }

    /**
     * 바텀컷
     */
    public void setCutBottom(int cut) {
        // 현재 값과 동일하면 아무 작업도 하지 않음
        if (getOption().margins.bottom == cut) {
            return;
        }

        // 범위를 벗어나면 무시
        if ((cut < 0) || (getOption().margins.top + cut > 90)) return;
        beginUpdate();
        loading2 = false;
        getOption().margins.bottom = cut;
        endBatch();
    }

    /**
     * 가운데컷
     */
    public void setCutCenter(int cut) {
        // 현재 값과 동일하면 아무 작업도 하지 않음
        if (getOption().margins.defaultRatio == cut) {
            return;
        }

        // 범위를 벗어나면 무시
        if ((cut < 10) || (cut > 90)) return;
        beginUpdate();
        loading2 = false;
        getOption().margins.defaultRatio = cut;
        endBatch();
    }

    /**
     * 왼쪽컷
     */
    public void setCutLeft(int cut) {
        // 현재 값과 동일하면 아무 작업도 하지 않음
        if (getOption().margins.left == cut) {
            return;
        }

        // 범위를 벗어나면 무시
        if ((cut < 0) || (cut + getOption().margins.right > 90)) return;
        beginUpdate();
        loading2 = false;
        getOption().margins.left = cut;
        endBatch();
    }

    /**
     * 오른쪽컷
     */
    public void setCutRight(int cut) {
        // 현재 값과 동일하면 아무 작업도 하지 않음
        if (getOption().margins.right == cut) {
            return;
        }

        // 범위를 벗어나면 무시
        if ((cut < 0) || (cut + getOption().margins.left > 90)) return;

        beginUpdate();
        loading2 = false;
        getOption().margins.right = cut;
        endBatch();
    }

    /**
     * 위쪽컷
     */
    public void setCutTop(int cut) {
        // 현재 값과 동일하면 아무 작업도 하지 않음
        if (getOption().margins.top == cut) {
            return;
        }

        // 범위를 벗어나면 무시
        if ((cut < 0) || (cut + getOption().margins.bottom > 90)) return;
        beginUpdate();
        loading2 = false;
        getOption().margins.top = cut;
        endBatch();
    }

    public void setPageGap(int posi) {
        getOption().pageGap = posi;
    }

    public void setPageGapType(EzViewOptions.SizeUnit row) {
        getOption().pageGapUnit = row;
    }

    public void setShuffle(boolean shuffle) {
        MyApp.config.setShuffle(shuffle);
        MyApp.config.save(getContext());
        // The shuffle choice is also written to option.fitToWidth.
        getOption().fitToWidth = shuffle;
    }

    /**
     * busy makes the batch end with the file reopened for the new layout.
     */
    public void setSplitMode(ViewLayout splitMode) {
        applySplitMode(splitMode);
        ThreadUtil.resetMainThreadFlag();
        if (getFileName() != null && !getFileName().isEmpty()) {
            ThreadUtil.uiCheckEnabled = getOption().splitMode.isWebtoon();
            beginUpdate();
            busy = true;
            endBatch();
        }
    }

    public void setStretch(boolean stretch) {
        beginUpdate();
        getOption().stretch = stretch;

        endBatch();
    }

    public void setTwoPageMode(boolean twoPage) {
        beginUpdate();
        twoPageMode = twoPage;
        endBatch();
    }

    public void setUserSplitMode(boolean twoPage) {
        splitMode = twoPage ? ViewLayout.TWO_PAGE : ViewLayout.NONE;
    }

    public void setViewDirect(PageDirection direct) {
        beginUpdate();
        // A new direction starts again at side 0.
        getOption().direction = direct;
        fileSide = 0;
        endBatch();
    }

    public void setViewEffect_Blur(boolean blur) {
        beginUpdate();
        getOption().effects.blur = blur;
        endBatch();
    }

    public void setViewEffect_BlurMore(boolean blurmore) {
        beginUpdate();
        getOption().effects.blurMore = blurmore;
        endBatch();
    }

    /** 진하게 */
    public void setViewEffect_Bold(boolean bold) {
        beginUpdate();
        getOption().effects.bold = bold;
        endBatch();
    }

    /** 더 진하게 */
    public void setViewEffect_BoldMore(boolean boldMore) {
        beginUpdate();
        getOption().effects.boldMore = boldMore;
        endBatch();
    }

    public void setViewEffect_Color_Bright(boolean bright) {
        beginUpdate();
        getOption().effects.colorBright = bright;
        endBatch();
    }

    public void setViewEffect_Color_Contrast(boolean contrast) {
        beginUpdate();
        getOption().effects.colorContrast = contrast;
        endBatch();
    }

    public void setViewEffect_Color_Hue(boolean hue) {
        beginUpdate();
        getOption().effects.hue = hue;
        endBatch();
    }

    public void setViewEffect_Color_Saturation(boolean saturation) {
        beginUpdate();
        getOption().effects.saturation = saturation;
        endBatch();
    }

    public void setViewEffect_Contrast(boolean contrast) {
        beginUpdate();
        getOption().effects.contrast = contrast;
        endBatch();
    }

    /** 어둡게 */
    public void setViewEffect_Dark(boolean dark) {
        beginUpdate();
        getOption().effects.dark = dark;
        endBatch();
    }

    /** 더 어둡게 */
    public void setViewEffect_DarkMore(boolean darkMore) {
        beginUpdate();
        getOption().effects.darkMore = darkMore;
        endBatch();
    }

    public void setViewEffect_Gamma(boolean gamma) {
        beginUpdate();
        getOption().effects.gamma = gamma;
        endBatch();
    }

    /** 흑백 */
    public void setViewEffect_Gray(boolean gray) {
        beginUpdate();
        getOption().effects.gray = gray;
        endBatch();
    }

    /** 색상반전 */
    public void setViewEffect_Invert(boolean invert) {
        beginUpdate();
        getOption().effects.invert = invert;
        endBatch();
    }

    /** 적갈색(고전영화) */
    public void setViewEffect_Sepia(boolean sepia) {
        beginUpdate();
        getOption().effects.sepia = sepia;
        endBatch();
    }

    /** 날카로움 */
    public void setViewEffect_Sharp(boolean sharp) {
        beginUpdate();
        getOption().effects.sharp = sharp;
        endBatch();
    }

    public void setViewEffect_TextArtLow(boolean textArt) {
        beginUpdate();
        getOption().effects.grayLow = textArt;
        endBatch();
    }

    public void setViewEffect_TextArtLow_Color(boolean bColor) {
        beginUpdate();
        getOption().effects.colorLow = bColor;
        endBatch();
    }

    public void setViewEffect_TextArtMore(boolean b) {
        beginUpdate();
        getOption().effects.grayHigh = b;
        endBatch();
    }

    public void setViewEffect_TextArtMore_Color(boolean bColor) {
        beginUpdate();
        getOption().effects.colorHigh = bColor;
        endBatch();
    }

    public void setViewEffect_TextArtNormal(boolean b) {
        beginUpdate();
        getOption().effects.grayNormal = b;
        endBatch();
    }

    public void setViewEffect_TextArtNormal_Color(boolean bColor) {
        beginUpdate();
        getOption().effects.colorNormal = bColor;
        endBatch();
    }

    public void setViewEffect_TextArtUltra(boolean b) {
        beginUpdate();
        getOption().effects.grayUltra = b;
        endBatch();
    }

    public void setViewEffect_TextArtUltra_Color(boolean bColor) {
        beginUpdate();
        getOption().effects.colorUltra = bColor;
        endBatch();
    }

    public void setViewEffect_Toon(boolean b) {
        beginUpdate();
        getOption().effects.toon = b;
        endBatch();
    }

    /**
     * Java's % keeps the sign, so 450 becomes 90 and -90 stays -90. Without an open file the angle
     * is only stored.
     */
    public void setViewRotateAngle(int a) {
        getOption().rotateAngle = a % 360;
        if (getFileName() == null || getFileName().isEmpty())
            return;
        beginUpdate();
        {
            loading2 = false;
            busy = true;
        }
        endBatch();
    }

    public void setZipReverse(boolean b) {
        beginUpdate();
        zipReverse = b;
        endBatch();
    }

    @Override
    public Bitmap captureBitmap(boolean bReset) {
        // bReset captures the view drawn over its background colour; otherwise a blank bitmap of
        // at least 1x1 is returned.
        int w = getWidth();
        int h = getHeight();
        if (bReset) {
            Bitmap bmp = BitmapUtils.captureView(TEzViewImage.this, Color.parseColor(getBackColor()));
            if (h < 1)
                return null;
            return Bitmap.createBitmap(bmp, 0, 0, w, h);
        }
        if (w < 1)
            w = 1;
        if (h < 1)
            h = 1;
        return Bitmap.createBitmap(w, h, BitmapConfigs.getDefaultConfig());
    }

    /**
     * Resets the page zoom and the cached counters; the next getPageInfo_Image refills them.
     */
    public void resetZoom() {
        if (currentSource != null)
            currentSource.scale = 1;
        cachedPage = 0;
        cachedPageMax = 0;
    }

    public void clearCache() {
    }

    public boolean scrollPage(boolean direction) {
        return super.scrollByDirection(direction, getViewDirect());
    }

    /**
     * Opens the given page. A folder page opens its file, a page inside an archive goes through
     * openFileAt, and files that are not images go to the general open request.
     */
    @Override
    public void onPageChanged(int page, boolean m_ViewTwoPage, boolean oldPageUpdate, boolean m_bChangeTocPage) {
        try {
            showMenu();
            if (!m_ViewTwoPage)
                m_ViewTwoPage = MyApp.core.isViewTwoPage();
            if (page < 0) page = 0;
            ViewLayout splitMode = getOption().splitMode;
            splitMode = ViewLayout.NONE;
            // Without a folder list the page is mirrored and clamped to listedPageCount; an
            // unchanged page stops here.
            if ((!isDoublePageSpread() || listedPageCount != 1) && getPageInfo_Image() == null) {
                if ((page = getMirroredPage(page)) >= listedPageCount)
                    page = listedPageCount - 1;
                if (page < 0) page = 0;
                if (currentPage == page)
                    return;
            }
            FileRecord pathInfo = FileRecord.parse(getFileName());
            if (null == pathInfo)
                return;
            final String path = StorageHelper.trimPath(getContext(), pathInfo.getFirstSegment());
            final String parent = AppUtils.getParentPath(path);
            // An aliased image folder opens the file at that index through a message instead of
            // directly.
            if (StorageHelper.isRelativeAlias(getContext(), path)) {
                try {
                    if (isSupportedFile(path)) {
                        List children = MyApp.core.listFolder(getRootActivity(), parent, false);
                        if (children != null && !children.isEmpty()) {
                            List names = new ArrayList(children);
                            FileBrowser.listDefault(names, FileBrowser.EntryType.FILE);
                            if (page >= 0 && page < names.size()) {
                                FileRecord record = new FileRecord((FileRecord) names.get(page));
                                String spec = record.toString();
                                if (BaseEzView.isImageOrArchive(spec)) {
                                    record.setMinPage(page);
                                    sendMessage(MessageCode.CODE_FILE_OPEN_REQ_AUTO, new String[]{record.toString()});
                                } else {
                                    MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{record.toString()});
                                }
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // A folder page opens with side -999, so loadFile keeps the side in force.
            final String fileName = getPageFileName(page);
            if (!fileName.isEmpty()) {
                FileRecord pathNewInfo = FileRecord.parse(fileName);
                if (null != pathNewInfo) {
                    if (BaseEzView.isImageOrArchive(pathNewInfo.toString())) {
                        pathNewInfo.setMinPage(page);
                        pathNewInfo.setRotation(fileSide);
                        setFileName(pathNewInfo.toString());
                        openPath(pathNewInfo.toString(), page, -999);
                    } else {
                        MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{fileName});
                    }
                    return;
                }
            }
            final int openPageIndex = page;
            final boolean viewTwoPage = m_ViewTwoPage;
            Runnable openPage = () -> openFileAt(openPageIndex, viewTwoPage);
            openPage.run();
        } catch (Exception ex) {
        }
    }

    public void refreshView() {
        try {
            if (onListener != null) {
                onListener.onPauseView();
            } else {
                sendMessage(MessageCode.WM_VIEW_CHANGE);
            }
        } catch (Exception ee) {
        }
    }

    @Override
    protected void onTocPage(int page, boolean m_ViewTwoPage) {
        try {
            isMultiPage();
            showMenu();
            if (!m_ViewTwoPage)
                m_ViewTwoPage = MyApp.core.isViewTwoPage();
            {
                ViewLayout splitMode = getOption().splitMode;
                if (splitMode == ViewLayout.TWO_PAGE) {
                    if (!isLastPageOdd()) {
                        page = (page / 2 * 2);
                    } else {
                        if (page > 0)
                            page = (page / 2 * 2) + 1;
                    }
                }
            }
            // The clamp uses the real page count, and the page is compared with getPage_Real.
            int pageMax = getPageMax_Real();
            if ((!isDoublePageSpread() || pageMax != 1) && getPageInfo_Image() == null) {
                if ((page = getMirroredPage(page)) >= pageMax)
                    page = pageMax - 1;
                if (page < 0) page = 0;
                if (getPage_Real() == page)
                    return;
            }
            currentPage = page;
            FileRecord pathInfo = FileRecord.parse(getFileName());
            if (null == pathInfo)
                return;
            final String path = StorageHelper.trimPath(getContext(), pathInfo.getFirstSegment());
            final String parent = AppUtils.getParentPath(path);
            if (StorageHelper.isRelativeAlias(getContext(), path)) {
                try {
                    if (isSupportedFile(path)) {
                        List children = MyApp.core.listFolder(getRootActivity(), parent, false);
                        if (children != null && !children.isEmpty()) {
                            List names = new ArrayList(children);
                            FileBrowser.listDefault(names, FileBrowser.EntryType.FILE);
                            if (currentPage >= 0 && currentPage < names.size()) {
                                FileRecord record = new FileRecord((FileRecord) names.get(currentPage));
                                String spec = record.toString();
                                if (BaseEzView.isImageOrArchive(spec)) {
                                    record.setMinPage(currentPage);
                                    sendMessage(MessageCode.CODE_FILE_OPEN_REQ_AUTO, new String[]{record.toString()});
                                } else {
                                    MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{record.toString()});
                                }
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            final String fileName = getPageFileName(currentPage);
            if (!fileName.isEmpty()) {
                FileRecord pathNewInfo = FileRecord.parse(fileName);
                if (null != pathNewInfo) {
                    // A folder page opens as a new file, so the page within it is reset to 0.
                    currentPage = 0;
                    int newPage = currentPage;
                    if (BaseEzView.isImageOrArchive(pathNewInfo.toString())) {
                        pathNewInfo.setMinPage(currentPage);
                        pathNewInfo.setRotation(fileSide);
                        setFileName(pathNewInfo.toString());
                        openPath(pathNewInfo.toString(), newPage, -999);
                    } else {
                        MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{pathNewInfo.toString()});
                    }
                    return;
                }
            }
            // Other pages move through the progress dialog and reopen the new record.
            if (!FileBrowser.getProgressDialog().changePage(getContext(), currentPage, m_ViewTwoPage))
                return;
            pathInfo = FileBrowser.getProgressDialog().getCurrentFile(getContext());
            if (pathInfo == null || pathInfo.isUnchanged())
                return;
            int newPage = currentPage;
            if (BaseEzView.isImageOrArchive(pathInfo.toString())) {
                pathInfo.setMinPage(currentPage);
                setFileName(pathInfo.toString());
                openPath(pathInfo.toString(), newPage, -1);
            } else {
                MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{pathInfo.toString()});
            }
        } catch (Exception ex) {
        }
    }

    public boolean hasPrevFile(String path) {
        FileRecord pathInfo = FileRecord.parse(path);
        if (null == pathInfo)
            return false;
        // The page and side come from the record itself.
        return openDirect(pathInfo.toString(), pathInfo.getMinPage(), pathInfo.getRotation());
    }

    @Override
    public boolean isAutoScrollAllowed(int minSec) {
        if (minSec < 100)
            return false;
        if (minSec > 600000)
            return false;
        if (autoScrollTime == minSec)
            return false;
        autoScrollTime = minSec;
        resetAutoPlay(false);
        return true;
    }

    public boolean openDirect(final String fileName, int page, int select) {
        try {
            openAttempts = 0;
            // In default mode the main-thread check may route the open through openFileInternal
            // instead.
            if (defaultEnabled) {
                if (ThreadUtil.checkMainThread(false)) {
                    return openFileInternal(fileName, page, select);
                }
            }
            return openPath(fileName, page, select);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Closes one batch; only the call that brings the count to 0 redraws, so two beginUpdate calls
     * followed by two endBatch calls redraw once. A count below 0 is set back to 0 without a
     * redraw.
     */
    public void endBatch() {
        try {
            if (--updateFlag > 0)
                return;
            if (updateFlag < 0) {
                updateFlag = 0;
                return;
            }
            stopAutoScrollAndNotify(false);
            onAutoScrollStart();
        } catch (Exception ee) {
        }
    }

    /**
     * Opens a path at a page and side; refused while working or loading. Paths that are not images
     * or archives go to the general open request and return true.
     */
    public boolean openPath(String path, int page, int select) {
        if (isWorking())
            return false;
        if (isLoading())
            return false;
        if (!BaseEzView.isImageOrArchive(path)) {
            MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{path});
            return true;
        }
        openAttempts = 0;
        if (pdfThreadOpen) {
            return openFile(path);
        } else {
            try {
                if (!isLoading()) {
                    boolean result;
                    try {
                        // A successful load shows the page at once; finishOpen runs whether or not
                        // loading threw.
                        result = loadFile(path, page, select);
                        if (result)
                            openPageAt(path, page, select);
                    } finally {
                        finishOpen();
                    }
                    return result;
                }
            } catch (Exception ex) {
                sendMessage(MessageCode.MSG_SHOW);
            }
        }
        return false;
    }

    public void setBackColorMode(int mode) {
        setBackColorMode(ColorOption.fromIndex(mode));
    }

    public void setAniGif(boolean b) {
    }
	
	/**
	 * A page file name with its measured width and height (offsetX and offsetY), as kept in
	 * entries.
	 */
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

    /**
     * A page source: its path text, the axis of its last scroll step, the edge reached
     * horizontally, and the zoom scale that resetZoom and consumeTouchOption reset.
     */
    public static class FileData {
        public PointF anchor;
        public Axis mode = Axis.NONE;
        public float scale = 1.0f;
        public int flags = 0;
        private String text = "";
		
		static String pathOf(FileData data) {
			return data.text;
        }
		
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
		 * Setting a new path also resets the scroll axis.
		 */
		public void setText(String value) {
			this.text = value;
			setMode(Axis.NONE);
        }
    }

    /**
     * The page source and flag that requestShowImage leaves for CMD_SHOW_IMAGE_OK.
     */
    static class PendingRequest {
        FileData state;
        boolean consumed;
    }

    /**
     * Gesture callbacks record which one ran last in activeControl, which TouchHandler reads to
     * decide whether the event is consumed.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            cancelTimer();
            if (pdfThreadOpen)
                return false;
            activeControl = GestureEvent.DOUBLE_TAP;
            dragLocked = false;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            cancelTimer();
            activeControl = GestureEvent.SINGLE_TAP_CONFIRMED;
            if (isLoading() || isWorking())
                return false;
            if (pdfThreadOpen)
                return false;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;
            if (onListener != null && handleTouchEvent(e, getMouse().toolType, getMouse().button, TouchGesture.SINGLE_TAP, false)) {
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            cancelTimer();
            if (pdfThreadOpen)
                return false;
            activeControl = GestureEvent.DOUBLE_TAP_EVENT;
            dragLocked = false;
            if (isLoading() || isWorking())
                return true;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;
            if (onListener != null) {
                ActionCommand control = resolveTouch(TouchGesture.DOUBLE_TAP, e);
                return onListener.onCommandGesture(e, control);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            cancelTimer();
            activeControl = GestureEvent.SINGLE_TAP_UP;
            if (isLoading() || isWorking())
                return false;
            if (pdfThreadOpen)
                return false;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;
            tapTracker.update(eventLast, lastDownPoint);
            if (getState() == ImageViewBase.State.DRAG && supportsImageMode()
                    && tapTracker.distance() >= GestureConfig.dragThreshold) {
                dragLocked = false;
                stopScroll();
                touchConsumed = true;
                return true;
            }
            if (onListener != null && handleTouchEvent(e, getMouse().toolType, getMouse().button, TouchGesture.SINGLE_TAP, true)) {
                return true;
            }
            if (!isPageAnimating() && forwardFingerTouch(TEzViewImage.this, e)) {
                dragLocked = false;
                stopScroll();
                touchConsumed = true;
                return true;
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            activeControl = GestureEvent.DOWN;
            resetScrollState();
            stopFling();
            touchConsumed = false;
            lastDownPoint.set(e.getX(), e.getY());
            eventDown.set(e.getX(), e.getY());
            eventLast.set(e.getX(), e.getY());
            tapTracker.update(eventLast, lastDownPoint);
            if (pdfThreadOpen)
                return false;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (pdfThreadOpen)
                return false;
            activeControl = GestureEvent.SCROLL;
            setFingerCount(e2);
            TouchAction mode = getTouchSwipeMode();
            if (mode != TouchAction.NONE) {
                int top_size = getBrightControlSize();
                // A one-finger scroll starting within getBrightControlSize of the left edge
                // adjusts brightness, TTS or auto-scroll speed instead of scrolling; a result of
                // -99999 ends handling there.
                if (top_size > 0 && e2.getPointerCount() == 1 && e1.getX() <= top_size) {
                    stopScroll();
                    lastControl = GestureEvent.BRIGHT_CONTROL;
                    int ret = handleBrightSwipe(mode, e2, distanceX, distanceY);
                    if (ret != 0) {
                        if (ret == -99999)
                            return true;
                        if (mode == TouchAction.TTS && handleTtsSwipe(ret)) {
                            activeControl = GestureEvent.BRIGHT_CONTROL;
                            return true;
                        }
                        if (mode == TouchAction.AUTO_SCROLL && changeAutoScrollSpeed(ret)) {
                            activeControl = GestureEvent.BRIGHT_CONTROL;
                        }
                        return true;
                    }
                }
            }
            if (e2.getPointerCount() >= 2)
                return false;
            if (isPageAnimating())
                return true;
            // A scroll that follows a fling is not passed on.
            if (lastControl == GestureEvent.FLING) {
                return false;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            try {
                cancelTimer();
                activeControl = GestureEvent.LONG_PRESS;
                if (isLoading() || isWorking())
                    return;
                if (pdfThreadOpen)
                    return;
                setFingerCount(e);
                if (getFingerCount() != 1)
                    return;
                if (edgeState != ImageViewBase.EdgeState.NONE)
                    return;
                if (onListener != null && handleTouchEvent(e, getMouse().toolType, getMouse().button, TouchGesture.LONG_PRESS, false)) {
                    return;
                }
                if (getCurrentZoom() == getCurZoom()) {
                    if (onListener != null) {
                        ActionCommand control = resolveTouch(TouchGesture.LONG_PRESS, e);
                        dragLocked = false;
                        // A long press bound to page next or previous starts a repeating turn
                        // timer; other commands clear the repeat.
                        if (control != ActionCommand.PAGE_NEXT && control != ActionCommand.PAGE_PREV) {
                            longPressStart = 0;
                            tapAction = ActionCommand.NONE;
                        } else {
                            longPressStart = System.currentTimeMillis();
                            tapAction = control;
                        }
                        if (onListener.onCommandLongPress(e, control)) {
                            touchConsumed = true;
                        } else {
                            longPressStart = 0;
                        }
                        // The timer starts only when the listener accepted the command.
                        if (longPressStart > 0) {
                            startLongPressTimer();
                        }
                        return;
                    }
                }
                super.onLongPress(e);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            activeControl = GestureEvent.SHOW_PRESS;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return;
            super.onShowPress(e);
        }
    }

    /**
     * A path with a page and an option value; set leaves flags unchanged.
     */
    private static class OpenRequest {
        public int page = 0;
        public int option = 0;
        public int flags = 0;
        public final String path;

        public OpenRequest(String path) {
            this.path = path;
        }

        public void set(int page, int option) {
            this.page = page;
            this.option = option;
        }

        public OpenRequest(String path, int page, int option) {
            this(path);
            set(page, option);
        }
    }

    // A label with up to three integer values
    private static class NamedInts {
        public int first = 0;
        public int second = 0;
        public int third = 0;
        public final String name;

        public NamedInts(String name) {
            this.name = name;
        }

        /**
         * set leaves third unchanged.
         */
        public void set(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public NamedInts(String name, int first, int second) {
            this(name);
            set(first, second);
        }
    }

    /**
     * Touch entry point: it handles multi-finger commands on release, passes events to the gesture
     * detector, and on release tries the two-finger drag and then the fling turn.
     */
    private class TouchHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int action = -1;

            try {
                action = event.getActionMasked();
                activeControl = GestureEvent.NONE;

                if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ){
                    try {
                        cancelTimer();
                    }catch (Exception ignore){
                    }
                }

                // Loading, working and PDF threads take no touches; dragLocked is cleared so no
                // drag survives.
                if( isWorking() || isLoading() ) {
                    dragLocked = false;
                    return false;
                }

                if( pdfThreadOpen ){
                    dragLocked = false;
                    return false;
                }

                // A finger down arms dragLocked and records the start points; the listener's view
                // resumes.
                if( action == MotionEvent.ACTION_DOWN ){
                    cancelTimer();
                    dragLocked = true;

                    markTouchTime();

                    lastDownPoint.set(event.getX(), event.getY());
                    eventDown.set(event.getX(), event.getY());
                    moveOrigin.set(event.getX(), event.getY());

                    if( -1 != action ) {
                        if (onListener != null) {
                            onListener.onResumeView();
                        }
                    }
                }

                if( action == MotionEvent.ACTION_UP ){
                    try {
                        cancelTimer();
                        performClick();
                    }catch (Exception ignore){
                    }
                }

                // A blocked view passes the event on untouched.
                if( isTouchBlocked( view ) ){
                    return false;
                }



                eventLast.set(event.getX(), event.getY());

                // A running long-press repeat keeps every event.
                if( longPressStart > 0L ){
                    return true;
                }

                // Releasing a two- or three-finger gesture runs its bound command, and a handled
                // command consumes the release.
                if( fingerMode != ImageViewBase.FingerCount.NONE && action == MotionEvent.ACTION_UP ) {
                    ActionCommand result = resolveTouch( (fingerMode == ImageViewBase.FingerCount.THREE ? TouchGesture.FINGER_3 : TouchGesture.FINGER_2 ), event );
                    dragLocked = false;
                    cancelTimer();

                    lastGestureResult = ActionCommand.NONE;
                    if( result != ActionCommand.NONE ){
                        if( onListener.onCommandLongPress( event, result) ){
                            commandHandled = true;
                        }
                        fingerMode = ImageViewBase.FingerCount.NONE;
                        cancelTimer();
                        return true;
                    }
                    fingerMode = ImageViewBase.FingerCount.NONE;
                    cancelTimer();
                }


                if( action == MotionEvent.ACTION_UP ){
                    cancelTimer();

                    pointerState = 0;
                    if( fingerMode != ImageViewBase.FingerCount.NONE ){
                        cancelTimer();
                        pointerState = 0;
                        fingerMode = ImageViewBase.FingerCount.NONE;
                        return false;
                    }else{
                        fingerMode = ImageViewBase.FingerCount.NONE;
                    }
                }

                if( fingerMode != ImageViewBase.FingerCount.NONE ){
                    return true;
                }

                // Scroll and double-tap events are consumed once the detector has seen them; other
                // events are consumed only when a gesture callback set touchConsumed.
                if( TEzViewImage.getGestureDetector(TEzViewImage.this) != null ) {
                    boolean handled = TEzViewImage.getGestureDetector(TEzViewImage.this).onTouchEvent(event);
                    if( activeControl == GestureEvent.SCROLL){
                        if( moveOrigin.y >= getView().getHeight()-1 ){
                            dragLocked = false;
                        }
                        return true;
                    }
                    if( activeControl == GestureEvent.DOUBLE_TAP || activeControl == GestureEvent.DOUBLE_TAP_EVENT){
                        dragLocked = false;
                        return true;
                    }

                    if( handled && consumesGesture() && (activeControl != GestureEvent.SCROLL && activeControl != GestureEvent.SINGLE_TAP_CONFIRMED) ) {
                        dragLocked = false;
                        return true;
                    }
                }

                // Without dragLocked the event is consumed here; with it, a release checks the
                // two-finger drag first and then the fling.
                if( dragLocked ){
                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            setFingerCount(event);

                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            if (getLastState() != ImageViewBase.State.NONE) {

                                pointerState = 0;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            longPressStart = 0;
                            cancelTimer();
                            if( !dragLocked ){
                                return true;
                            }

                            dragLocked = false;
                            // The tap tracker takes the final distance before the turn checks run.
                            tapTracker.track(eventLast, lastDownPoint);
                            if (TEzViewImage.forwardTouchScroll(TEzViewImage.this, event)) {
                                cancelTimer();
                                return true;
                            }
                            if (TEzViewImage.forwardTouchGesture(TEzViewImage.this, event)) {
                                cancelTimer();
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }else{
                    return true;
                }
            }catch (Exception ignore){
            }finally {
                // Reset the touch state once the finger is lifted
                if( action == MotionEvent.ACTION_UP ){
                    try {
                        lastDownPoint.set(event.getX(), event.getY());
                        eventDown.set(event.getX(), event.getY());
                        moveOrigin.set(event.getX(), event.getY());
                        longPressStart = 0;
                        dragLocked = false;
                        cancelTimer();
                        if (onListener != null) {
                            onListener.onDialogDismiss();
                        }
                    }catch ( Exception ignore ){}
                }
            }

            // Events not consumed above reach the view's default handling.
            return false;
        }
    }


    /** Set while the viewer shows another view's page inside it; such a view loads nothing itself. */
    private boolean embeddedMode = false;
    /** Set while the error image is shown at its natural size. */
    private boolean zoomLocked = false;
    /** Pages one turn moves in a two-page spread when a custom step is set. */
    private int pageStep = 2;
    /** Set once a page has been drawn in the view. */
    private boolean imageReady = false;
    /** Set while page-turn animations are off for this view. */
    private boolean animationDisabled = false;
    /** The page last drawn, dropped when a new page is loaded. */
    private Bitmap cachedImage = null;
    /** The direction of the turn in progress (true: forward). */
    private boolean turningForward = true;
    /** Where the finger went down for the gesture in progress. */
    private final PointF cursorStart = new PointF();
    // Touch state shared by the gesture and touch handlers.
    private boolean touchConsumed = false;
    /**
     * Start time of a long-press page repeat; while non-zero, TouchHandler keeps every event, and
     * a release resets it to 0.
     */
    private long longPressStart = 0L;
    private int pointerState = 0;
    private ActionCommand lastGestureResult = ActionCommand.NONE;
    private boolean commandHandled = false;

    private boolean hasFileAttached() { return hasFilePath(); }
    private boolean isZoomEnabled(boolean ignored) { return isZoomable(); }
    private void refreshImage() { postInvalidate(); }
    private void cancelPendingLoad() { loadQueue.clear(); }
    private void updateBackColor() { requestRedraw(); }
    private boolean canMoveFile(boolean forward) { return hasAdjacentFile(forward); }
    private FileRecord getAdjacentFile(boolean forward) { return findAdjacentFile(forward); }
    /** Moves to the next or previous file when the settings open it on their own. */
    private void openNextFile(String fileName, boolean forward, boolean autoOpen, boolean notify, boolean twoPage) { if (autoOpen) navigateFile(forward); }
    /**
     * A one-argument move still scrolls inside the page first and animates the turn.
     */
    private boolean movePage(boolean forward) { return turnPage(forward, false, true); }
    private boolean movePage(boolean forward, boolean skipScroll, boolean animate) { return turnPage(forward, skipScroll, animate); }
    private boolean scrollWithinPage(boolean forward) { return scrollByStep(forward); }
    private boolean isSplitPageTurn(boolean forward) { return moveSplitSide(forward); }
    private void setDirection(boolean forward) { turningForward = forward; }
    /** The first page stands alone in a two-page spread when the spreads start on an odd page (as loadFileData and showSpread lay them out). */
    private boolean isFirstPageSingle() { return getOption().splitMode == ViewLayout.TWO_PAGE && isLastPageOdd(); }
    private void goToPage(boolean forward, int page, boolean animate) { setDirection(forward); goToPageSmooth(page, false, animate); }
    private boolean processFingerTouch(MotionEvent event, int fingers) { return handleTouch(event, fingers); }
    private void setPageImage(Bitmap bitmap, Drawable drawable) { applyImage(bitmap, drawable); }
    private boolean handleAction(ActionCommand action) { return runAction(action); }
    private TapZone getTouchZone(MotionEvent event) { return getTapZone(event); }
    /** Shows the error image in place of a page that could not be drawn. */
    private void showPlaceholderImage() { showLoadError(); }
    private FileRange findFileEntry(String path) { return findEntry(path); }
    private boolean isAutoPlayOn() { return isAutoScrolling(); }
    private SerialTaskQueue getDisplayBuffer(boolean next) { return getTaskQueue(next); }
    /**
     * second selects bufferB; otherwise bufferA.
     */
    private SerialTaskQueue getWorkBuffer(boolean second) { return second ? bufferB : bufferA; }
    private String getPagePath(int page) { return getPageImagePath(page); }
    private boolean openDocument(String path, boolean exportImage, boolean exportText, boolean encrypt, boolean exportAll) { loadDocument(path, exportImage, exportText, encrypt, exportAll); return true; }
    private void clearPages() { entries.clear(); }
    private void clearImages() { resetImageCount(); }
    private void addImage() { incrementImageCount(); }
    private void stopDrawable(Drawable drawable) { stopAnimation(drawable); }
    private FileRecord getPageInfoAt(int page) { return getPageInfo(page); }
    private boolean applyTouchState(FileData data, boolean refresh) { return loadFileData(data, refresh); }
    private void applyBitmap(Bitmap bitmap) { setPageBitmap(bitmap); }
    private void setBackColor3(String color, boolean redraw) { setBackColor(color, redraw); }
    /**
     * The queued turn runs with scrolling and animation, the same as a tap turn.
     */
    private void doTurnPage(boolean next, boolean nil) { turnPage(next, false, true); }
    private void reloadImage() { redrawCurrent(); }
    /** Opens the file by name again (its page and side kept), so the page is drawn with the options now set. */
    private void reopenFile(String path) { openPath(path, getPage(), fileSide); }
    /** Lays the current page out again for the view's size; false when there is nothing to lay out. */
    private boolean scheduleResize() { return loadShownPages(); }
    private void collectTransforms(List list, boolean isRight, Point size, boolean fitWidth) { buildViewOps(list, isRight, size, fitWidth); }
    private void loadWithGlide(RequestOptions options, String path, Bitmap first) { loadBitmapToView(options, path, first, false); }
    private boolean consumesGesture() { return touchConsumed; }
    /** Opens path again at the page and side now set and shows it (after a side turn or a changed option). */
    public boolean loadFile(String path) { return openPath(path, getPage(), fileSide); }
    /** Decodes and shows the page file the data names, sized for the view (loadFileData lays pages out and comes here for each). */
    private boolean loadFile(FileData file) { return showFileData(file); }
    private boolean openFileAt(String path, int page, int targetPage) { return openFileAt(path, page); }
    /** A page that failed to load shows the error image. */
    private static void resetImageView(TEzViewImage view) { forwardLoadError(view); }
    /** Records the size of the page shown on the left (or the only page) for the spread layout. */
    private void applyImageSize(int width, int height, boolean twoPage) { putEntry(twoPage ? rightPath : leftPath, width, height); }
    /** The title shown for a file: the whole path, the file name, or the folder with the name. */
    private String formatTitle(String path, app.files.TitleMode mode) {
        // Example: a record whose file is /a/b/c.jpg gives c.jpg for FILENAME, b/c.jpg for FOLDER,
        // and the whole path for any other mode.
        FileRecord record = FileRecord.parse(path);
        String full = record == null ? path : record.getFirstSegment();
        if (mode == app.files.TitleMode.FILENAME) return AppUtils.getFileName(full);
        if (mode == app.files.TitleMode.FOLDER) return AppUtils.getFileName(AppUtils.getParentPath(full)) + "/" + AppUtils.getFileName(full);
        return full;
    }
    private boolean turnPage(boolean forward) { return movePage(forward); }
    /**
     * The spread canvas is spared unless force is set; any other bitmap, such as the animation's
     * target page, is recycled.
     */
    private void recycleBitmapOf(boolean force, Bitmap bitmap) { if (force || bitmap != pageBitmap) BitmapUtils.recycleBitmap(bitmap); }
    private void extractArchive(ReaderSession session, boolean openAll, String message, String fileData) { convertPair(session, openAll, message, fileData); }
    private void loadInBackground(String path, RequestOptions options) { decodeAndShow(path, options, false); }
    private boolean supportsImageMode() { return isImageOrArchive(getFileName()); }
    private void stopScroll() { stopScrolling(); }
    private void stopFling() { abortFling(); }
    /**
     * An animation counts as running only while the animator reports it.
     */
    private boolean isPageAnimating() { return pageAnimator != null && pageAnimator.isRunning(); }

    // ---- what the webtoon list sets on its page views ----

    /** The list position the view is bound to (-1 when unbound). */
    public int boundPosition = -1;
    /** Set when the view has to be laid out again for its cell. */
    public boolean needsLayout = false;

    /** Names the file the view shows (its page image is loaded into it by the list). */
    public void setCurrentFile(String path, boolean reload) {
        // A null path counts as empty.
        currentPath = path == null ? "" : path;
        setFileName(currentPath);
        if (reload) redrawCurrent();
    }
    /** Takes the options just set (the layout derived from them starts over). */
    public void applyOptions() { resetOptions(); }
    public boolean buildTransforms(List ops, boolean reverse, Point size, boolean advMode) { return buildViewOps(ops, reverse, size, advMode); }
    /** Drops queued page work and pending loads. */
    public void resetState() { cancelEffectTask(); loadQueue.clear(); }
    /** Switches every page effect off (the list sets the ones in force after). */
    public void resetEffects() {
        setViewEffect_Invert(false); setViewEffect_Gray(false); setViewEffect_Sepia(false); setViewEffect_Sharp(false);
        setViewEffect_Bold(false); setViewEffect_BoldMore(false); setViewEffect_Dark(false); setViewEffect_DarkMore(false);
        setViewEffect_Gamma(false); setViewEffect_Blur(false); setViewEffect_BlurMore(false); setViewEffect_Contrast(false);
        setViewEffect_Toon(false);
    }
    public void setBitmap(Bitmap bitmap) { setPageBitmap(bitmap); }
    /** The auto-crop level of the page. */
    public void setCutOption(AutoCrop crop) { setAutoCrop(crop); }
    /** How the page fits its cell: fit the width for CENTER_CROP, the whole page otherwise. */
    public void setDisplayOption(app.reader.settings.ImageFitMode mode) { getOption().fitToWidth = mode == app.reader.settings.ImageFitMode.CENTER_CROP; }

    /** The user turned the two-page spread on (setUserSplitMode sets it). */
    public boolean isUserSplitMode() {
        return getUserSplitMode() == ViewLayout.TWO_PAGE;
    }

    public void stopPlayback() {
        stopAutoScroll();
    }

    public void release() {
        recycleBitmap();
    }

    public void resetPageBuffer() {
        resetBitmap();
    }

    public void refreshOptions() {
        redrawCurrent();
    }

    public void updateAllImages(boolean redraw) {
        if (redraw) redrawCurrent();
        else refreshView();
    }

    /** Pages run left to right (not the right-to-left reading direction). */
    public boolean isForwardOrder(boolean check) {
        return getViewDirect() != PageDirection.RIGHT_LEFT;
    }

    /** Shows the page again with the back colour just set. */
    public void applyBackColor() {
        redrawCurrent();
    }

    public void stopReading() {
        stopAllScroll();
    }

    private boolean darkImage = false;
    private int autoScrollSpeed = 0;
    private boolean zoomDoubleTap = true;
    private boolean ttsMode = false;

    /** A zoomed page takes the touch: it goes back to its full size. */
    public boolean consumeTouchOption() {
        // Resets the zoom and reapplies the drawable; returns false when the page is already at
        // scale 1.
        if (currentSource != null && currentSource.scale != 1) {
            resetZoom();
            redrawCurrent();
            return true;
        }
        return false;
    }

    public void closeFile() {
        closeView();
    }

    /** The viewer's dark-mode setting for image pages, as last applied. */
    public void setImageOption(boolean dark) {
        darkImage = dark;
    }

    /** The auto scroll interval (ms) the viewer applied last. */
    public void setAutoScrollSpeed(int speed) {
        autoScrollSpeed = speed;
    }

    public void setZoomDoubleTap(boolean enabled) {
        zoomDoubleTap = enabled;
    }

    /** The text of a page (PDF pages carry text); "" when the page has none. */
    public String getPageText(int page, boolean prev) {
        return "";
    }

    public void resetPlayer() {
        stopPlayback();
    }

    /** The viewer is closing: its activity is finishing. */
    public boolean isClosing() {
        // A view without an activity also counts as closing.
        return getRootActivity() == null || getRootActivity().isFinishing();
    }

    /** A new screen size (dp) lays the spread out again. */
    public void onScreenSizeChanged(int widthDp, int heightDp) {
        // Sizes in dp are converted to pixels before the split is worked out; 400x800 dp at a
        // density of 2.75 gives 1100x2200.
        float density = getResources().getDisplayMetrics().density;
        computeSplitMode(Math.round(widthDp * density), Math.round(heightDp * density));
    }

    /** Two pages show side by side. */
    public boolean isSplitView() {
        return getSplitMode_Real() == ViewLayout.TWO_PAGE;
    }

    /** The user fixed the spread, so the automatic layout leaves it alone. */
    public boolean isSplitLocked() {
        return isUserSplitMode();
    }

    /** Read-aloud mode: the page follows the reading. */
    public void setTtsMode(boolean on) {
        ttsMode = on;
    }

    private boolean released;

    /** The archive, folder and image of the file loaded last ("" where it has none). */
    public String archivePath = "";
    public String folderPath = "";
    public String imagePath = "";

    /** True once the view left its window: nothing is loaded into it any more. */
    public boolean isReleased() {
        return released;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        released = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        released = true;
        super.onDetachedFromWindow();
    }

    /** Marks the view loading before a posted load of the path runs; no path, no load. */
    public boolean prepareLoad(String path, int page, int side) {
        // The path is recorded and loading marked only for a non-empty path.
        if (path == null || path.isEmpty()) return false;
        imagePath = path;
        setLoading(true);
        return true;
    }

    /** Returns true when the cut-space setting of this view changed. */
    public boolean setCutSpace(boolean on) {
        // Returns false without a change when the value is already set.
        if (getOption().cutSpace == on) return false;
        getOption().cutSpace = on;
        return true;
    }

    /** Stops the animated image shown now. */
    public void stopAnimation() {
        stopAnimation(getDrawable());
    }

    /** Starts the animated image shown now again. */
    public void startAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
    }

    /** Drops what is drawn over the page and redraws it. */
    public void clearOverlay() {
        invalidate();
    }

    /** Lays the page out again for a changed screen. */
    public void reloadLayout() {
        requestLayout();
        invalidate();
    }

    /** Auto-scroll at the last page starts over when a repeat count is set. */
    public boolean shouldRepeat(int repeat, boolean force) {
        // A forced repeat or any positive count repeats.
        return force || repeat > 0;
    }

    /** Opens the file as the second page of a spread. */
    public void openTwoPageFile(String path) {
        setTwoPageMode(true);
        loadFile(path);
    }

    /** Shows a spread with a blank second page. */
    public void openTwoPageBlank() {
        setTwoPageMode(true);
        invalidate();
    }

    /** Auto-scroll needs a page shown and no load running. */
    public boolean canAutoScroll() {
        return getDrawable() != null && !isBusy();
    }

    /** Moves to the page; without animation the turn is as by touch (no page-turn effect). */
    public void moveToPage(int page, boolean isTouch, boolean animate) {
        // The same page or a later one counts as forward: from page 3, pages 3 and 7 are forward
        // and page 2 is backward.
        moveToPage(page >= getPage(), page, isTouch || !animate);
    }
}
