package com.alvario.easyview.ezview;

import option.BackColorMode;
import app.viewer.option.PageDirection;
import app.viewer.option.ReaderCallback;
import app.viewer.option.ViewLayout;
import app.files.FileRecord;
import app.doc.Book;
import app.reader.settings.PageType;
import app.image.AutoCrop;
import image.AutoCropColor;
import app.image.BitmapConfigs;
import app.image.BitmapUtils;
import app.image.DecodeTarget;
import app.config.AppUtils;
import app.config.Axis;
import app.config.FileListCache;
import app.config.StorageHelper;
import app.viewer.FileBrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import filter.GlideSettings;
import filter.ImageFilter;
import filter.MirrorFilter;
import filter.RotateFilter;
import effect.EffectFilters;

public class TEzViewImage extends BaseEzView {

    private Bitmap pageBitmap;

    private static final PageType viewType = PageType.IMAGE;

    private static class FileRange {

        public final String name;
        public int offsetX = 0;
        public int offsetY = 0;
        public int count = 0;

        public FileRange(String str) {
            this.name = str;
        }

        public FileRange(String str, int a, int b) {
            this(str);
            setOffset(a, b);
        }

        public void setOffset(int a, int b) {
            this.offsetX = a;
            this.offsetY = b;
        }

    }

    public static class FileData {

        public PointF anchor;
        public Axis mode = Axis.NONE;
        public float scale = 1.f;
        public int flags = 0;
        private String text = "";

        public boolean hasText() {
            return (text != null && !text.isEmpty());
        }

        public void clearText() {
            text = "";
        }

        public Axis getMode() {
            return mode;
        }

        static String pathOf(FileData f) {
            return f.text;
        }

        public String getText() {
            return text;
        }

        public void setMode(Axis mode) {
            this.mode = mode;
        }

        /**
         * Setting new text always resets the scroll mode to NONE.
         */
        public void setText(String path) {
            this.text = path;
            setMode(Axis.NONE);
        }

    }

    private ViewLayout splitMode;
    private boolean doublePage;

    private float prevZoom, prevZoomV;


    private int fileSide;

    public boolean loading2;

    private final FileData currentSource = new FileData();
    private final FileData pageState = new FileData();

    private volatile int fileIndex;
    private volatile int cachedPage, cachedPageMax;


    public String getPageName(int page, boolean skipThread) {
        try {
            // On the second file of a double-page spread, the file's own name is returned instead
            // of a page entry.
            if (isDoublePageSpread() && fileIndex == 1) {
                return getFileName();
            }
            List<FileRecord> records = getPageInfo_Image();
            if ((records == null || records.isEmpty()) == false) {
                // The page is clamped into the list. With 7 records, page 9 reads record 6 and
                // page -2 reads record 0.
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
            String name = getPageFileName(page);
            if (!name.isEmpty()) {
                FileRecord fn1 = FileRecord.parse(name);
                if (fn1 != null) {
                    fn1.setMinPage(page);
                    fn1.setRotation(fileSide);
                    return fn1.toString();
                }
            }

            // The last fallback reads the current book's children. In this path, skipThread also
            // prepares the chosen child.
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

    public FileRecord getPageInfo(int page) {
        List<FileRecord> records = getPageInfo_Image();
        if (records != null && records.size() > page) {
            FileRecord d1 = records.get(page);
            return d1;
        }
        return null;
    }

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
                // While shuffling, the requested page only has to pass the range check. The page
                // that is returned is picked at random from the reordered list.
                if (MyApp.settings.isShuffle()) {
                    records = FileListCache.reorder(AppUtils.toKey(fn0.getFirstSegment()), records);
                }
                if (MyApp.settings.isShuffle()) {
                    page = new Random().nextInt(records.size());
                }
                cachedPageMax = records.size();
                // This cache is the only place that sets cachedPageMax, so getPageCount returns
                // whatever the last successful call here stored.
                cachedPage = page;
                return ((FileRecord) records.get(page)).toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    public synchronized boolean openPageAt(String fileName, int page, int offset) {
        // Refuses while a load is in progress. The error count and cache position are reset only
        // when the load call did not throw.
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

    @Override
    public boolean turnPage(boolean next, boolean nil) {
        // The turn runs later on the page thread, so true only means the request was queued.
        getThread_Page().post(() -> doTurnPage(next, nil));
        return true;
    }

    public void resetSplitMode() {
        splitMode = ViewLayout.NONE;
    }

    public void onViewReset() {

    }

    public void recycleBitmap() {
        try {
            BitmapUtils.recycle(pageBitmap);
            pageBitmap = null;
        } catch (Exception e) {
        }
    }

    public void setBackColor(String color, boolean redraw) {
        try {
            // An empty colour falls back to white or black depending on the white-background
            // setting.
            if (color.isEmpty()) {
                if (MyApp.settings.useWhiteBack(getContext())) {
                    color = "#FFFFFFFF";
                } else {
                    color = "#FF000000";
                }
            }
            backColorText = color;
            // The BLACK, WHITE and USER modes override the colour that was passed in. An empty
            // user colour falls back the same way as above.
            if (getBackColorMode() == BackColorMode.BLACK) {
                backColorText = "#FF000000";
            } else if (getBackColorMode() == BackColorMode.WHITE) {
                backColorText = "#FFFFFFFF";
            } else if (getBackColorMode() == BackColorMode.USER) {
                backColorText = MyApp.settings.getUserBackColor();
                if (backColorText.isEmpty()) {
                    backColorText = "#FF000000";
                    if (MyApp.settings.useWhiteBack(getContext())) {
                        backColorText = "#FFFFFFFF";
                    }
                }
            }
            // Color.parseColor throws on a string it cannot read. The catch below then skips the
            // redraw and the listener call.
            backColorValue = Color.parseColor(backColorText);
            if (redraw) {
                refreshView();
            }
            ReaderCallback listener = onListener;
            if (listener != null) {
                int value = backColorValue;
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

    public boolean adjustForDirection(boolean forward) {
        // Right-to-left reading inverts the meaning of forward.
        return (MyApp.settings.getViewRight() == PageDirection.RIGHT_LEFT) ? !forward : forward;
    }


    public int getPageCount(boolean skipThread) {
        if (getPageInfo_Image() != null) {
            // With an image list present, this is the size seen by the last successful
            // getPageFileName call, not a fresh count. It is 0 until such a call has run.
            return cachedPageMax;
        }
        return getZipPageCount(skipThread);
    }

    public boolean addPageFromFile(String source) {
        // A second page can be added only in TWO_PAGE layout, and only while the double-page split
        // is off.
        if (this.getOption().layout != ViewLayout.TWO_PAGE) {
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
        pageState.setText(fn0.getFirstSegment());
        this.applyTouchState(pageState, true);
        return true;
    }

    public boolean addBlankPage() {
        if (this.getOption().layout != ViewLayout.TWO_PAGE) {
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

    public int getMirroredPage(int page) {
        if (!getZipReverse()) {
            return page;
        }
        // With reverse order on, pages swap within pairs: 0 and 1 swap, 4 and 5 swap. Negative
        // pages give -1.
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

    public int getZipPageCount(boolean skipThread) {
        // skipThread gives the number loaded so far; otherwise the total count is used.
        return (skipThread) ? FileBrowser.getProgressDialog().getLoadedCount() : FileBrowser.getProgressDialog().getTotalCount();
    }

    public boolean setReverseOrder(boolean reverse) {
        getOption().reverseOrder = reverse;
        // Both setters clear loading2 and report false while the document thread is open.
        loading2 = false;
        return pdfThreadOpen ? false : true;
    }

    public boolean setAutoCrop(AutoCrop autoCrop) {
        getOption().autoCrop = autoCrop;
        loading2 = false;
        return pdfThreadOpen ? false : true;
    }

    public void setPendingPage(String page, boolean useSecondary) {
        // useSecondary selects the second page's state instead of the current source.
        if (useSecondary) {
            pageState.setText(page);
        } else {
            currentSource.setText(page);
        }
    }

    @Override
    public boolean showMenu() {
        try {
            // Queued page and other work is dropped before the menu opens.
            getThread_Page().clear();
            getThread_Etc().clear();
            return super.showMenu();
        } catch (Exception e) {
        }
        return false;
    }

    public boolean scrollByStep(boolean forward) {
        try {
            // When stretching is on and the zoom has changed, the scroll mode is reset and the
            // caller is left to handle the step.
            if (MyApp.settings.isStretchView() && getCurrentZoom() != getCurZoom()) {
                currentSource.setMode(Axis.NONE);
                return false;
            }
            if (getCurrentZoom() != getCurZoom() && scrollPage(forward)) {
                return true;
            }
            PointF offs = getScrollPosition();
            if (offs == null) {
                return false;
            }
            if (canScrollVertically(-1) || canScrollVertically(+1)) {
                currentSource.setMode(Axis.VERT);
                float scale = (prevZoomV > 0) ? prevZoomV : 1.f;
                // Forced to 1 so the step size stays positive when the view has not been measured
                // yet.
                if (viewMaxHeight <= 0) {
                    viewMaxHeight = 1.f;
                }
                float fy = viewMaxHeight;
                float ofs = offs.y;
                // One step is the view height minus 30 px of overlap, passed through the page gap
                // and divided by the zoom. The scroll ratio is then clamped to the range 0..1.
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
                // Positions are compared at 1/1000 precision. For example 0.5004 and 0.5009 both
                // become 500, so a shift that small counts as no movement and the caller moves on
                // to a page turn.
                int a1 = (int) (offs2.y * 1000);
                int b1 = (int) (offs.y * 1000);
                if (a1 != b1) {
                    return true;
                }
            } else if (canScrollHorizontally(-1) || canScrollHorizontally(+1)) {
                currentSource.setMode(Axis.HORZ);
                boolean toward = forward;
                if (getOption().direction == PageDirection.RIGHT_LEFT) {
                    toward = !forward;
                }
                // In split-scroll mode a step jumps straight to the far edge (ratio 1 or 0)
                // instead of moving by the view width.
                if (GlideSettings.currentTarget() == DecodeTarget.SPLIT_SCROLL) {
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
                // Returns before moving if the view is already at the edge in the chosen
                // direction.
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
            // Reached only when nothing scrolled. In horizontal mode the anchor is set to the left
            // (0) or right (1) edge from the raw forward flag; in every other mode the anchor is
            // cleared.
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

    public void resetBitmap() {
        updateFlag = 0;
        try {
            // The view is redrawn only if a bitmap was actually released.
            if (pageBitmap != null) {
                recycleBitmap();
                refreshView();
            }
        } catch (Exception e) {
        }
    }

    public Bitmap renderPageBitmap(int erp, boolean isGif) {
        // Returns null when the view has no size yet, when there is no listener, or when the
        // listener gives no bitmap.
        if (pdfThreadOpen) {
            return null;
        }
        if (viewMaxWidth == 0 || viewMaxHeight == 0) {
            return null;
        }
        // For right-to-left reading the reverse flag given to buildViewOps is flipped.
        if (this.getOption().direction == PageDirection.RIGHT_LEFT) {
            isGif = !isGif;
        }
        Bitmap result = null;
        ReaderCallback listener = onListener;
        if (listener != null) {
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
                // A filter that returns null leaves the previous bitmap in place.
                if (buff != null) {
                    result = buff;
                }
            }
            if (result == null || result.getWidth() < 1 || result.getHeight() < 1) {
                return null;
            }
            vw = (int) clientWidth;
            vh = (int) clientHeight;
            // The image is fitted inside the client area using the smaller ratio and centred. For
            // example, a 2000x1500 image in a 1080x1920 area gives ratios 0.54 and 1.28. The image
            // is scaled by 0.54 to 1080x810 and drawn at dx=0, dy=555.
            float f_zoomW = clientWidth / result.getWidth();
            float f_zoomH = clientHeight / result.getHeight();
            float f_zoom = (f_zoomW > f_zoomH) ? f_zoomH : f_zoomW;
            Bitmap dst = BitmapUtils.resize(this.getContext(), result, (int) (result.getWidth() * f_zoom), (int) (result.getHeight() * f_zoom));
            int dx = (vw - dst.getWidth()) / 2;
            int dy = (vh - dst.getHeight()) / 2;
            Bitmap backup = Bitmap.createBitmap((int) clientWidth, (int) clientHeight, BitmapConfigs.defaultConfig());
            Canvas canvas = new Canvas(backup);
            // SRC mode replaces every pixel with the background colour, alpha included, before the
            // page is drawn on top.
            canvas.drawColor(getBackColorInt(), PorterDuff.Mode.SRC);
            canvas.drawBitmap(dst, dx, dy, getPaint());
            return backup;
        } catch (Exception e) {
        }
        return null;
    }

    public boolean buildViewOps(List ops, boolean reverse, Point srcSize, boolean advMode) {
        try {
            // Java's % keeps the sign, so -90 stays -90 and 450 becomes 90.
            getOption().rotation = getOption().rotation % 360;
            float rotation = (float) getOption().rotation;
            boolean invertColors = MyApp.settings.isInverted(viewType);
            boolean grayscale = MyApp.settings.isGrayEnabled(viewType);
            boolean sepia = MyApp.settings.isSepiaEnabled(viewType);
            boolean edged = MyApp.settings.isSharpEnabled(viewType);
            boolean boldText = MyApp.settings.toggleBold(viewType);
            boolean boldBold = MyApp.settings.isBoldMore(viewType);
            boolean invertDark = MyApp.settings.isDarkMode(viewType);
            boolean invertDarkBold = MyApp.settings.isDarkMore(viewType);
            boolean filterGamma = MyApp.settings.isGammaEnabled(viewType);
            boolean filterContrast = MyApp.settings.isContrastEnabled(viewType);
            boolean useBlur = MyApp.settings.isBlur(viewType);
            boolean blurExt = MyApp.settings.isBlurMore(viewType);
            boolean grayNormal = MyApp.settings.isGrayNormal(viewType);
            boolean grayHigh = MyApp.settings.isGrayHigh(viewType);
            boolean grayUltra = MyApp.settings.updateGrayUltra(viewType);
            boolean grayLow = MyApp.settings.isGrayLow(viewType);
            boolean colorNormal = MyApp.settings.updateColorNormal(viewType);
            boolean colorHigh = MyApp.settings.isColorHigh(viewType);
            boolean colorUltra = MyApp.settings.updateColorUltra(viewType);
            boolean colorLow = MyApp.settings.isColorLow(viewType);
            boolean useMoire = MyApp.settings.isImageMoire(viewType);
            // Sepia takes precedence over grayscale; the two are never both applied.
            if (sepia) {
                grayscale = false;
            }
            boolean ib1 = MyApp.settings.setBrightEffect(viewType);
            boolean ib2 = MyApp.settings.updateSaturationEffect(viewType);
            boolean ib3 = MyApp.settings.isColorContrast(viewType);
            boolean ib4 = MyApp.settings.updateHueFlag(viewType);
            boolean ib5 = MyApp.settings.updateSharpEffect(viewType);


            if (pdfThreadOpen) {
                if (useMoire && srcSize != null) {
                    try {
                        // The limit is 2048*2048 = 4,194,304 pixels. A 2480x3508 page, at about
                        // 8.7 million pixels, gets no moiré removal.
                        if (srcSize.x * srcSize.y > (2048 * 2048)) {
                            useMoire = false;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            DecodeTarget orient = DecodeTarget.NONE;
            ViewLayout split = getSplitMode();
            boolean rightToLeft = MyApp.settings.getViewRight() == PageDirection.RIGHT_LEFT;

            if (split == ViewLayout.AUTO) {
                orient = DecodeTarget.AUTO;
            } else if (split == ViewLayout.SPLIT) {
                orient = DecodeTarget.SPLIT;
            } else if (split == ViewLayout.FIT_WIDTH) {
                orient = DecodeTarget.FIT_WIDTH;
            } else if (split == ViewLayout.FIT_HEIGHT) {
                orient = DecodeTarget.FIT_HEIGHT;
            } else if (split == ViewLayout.TWO_PAGE) {
                orient = DecodeTarget.NONE;
                advMode = false;
            } else if (split == ViewLayout.AUTO_ROTATE_LEFT) {
                orient = DecodeTarget.AUTO_ROTATE_LEFT;
            } else if (split == ViewLayout.AUTO_ROTATE_RIGHT) {
                orient = DecodeTarget.AUTO_ROTATE_RIGHT;
            } else if (split == ViewLayout.AUTO_TWO_PAGE) {
                orient = DecodeTarget.AUTO;
            }

            this.resetOptions();

            if (this.getOption().layout == ViewLayout.TWO_PAGE) {
                advMode = false;
                orient = DecodeTarget.NONE;
            }

            // The double-page flag follows advMode only on the non-reversed pass. It is always
            // cleared when the view is not fit-to-width or when the layout is TWO_PAGE.
            if (reverse == false) {
                doublePage = advMode;
            }
            if (isFitToWidth() == false) {
                doublePage = false;
            }
            if (getOption().layout == ViewLayout.TWO_PAGE) {
                doublePage = false;
                advMode = false;
            }
            int c1 = this.getCutCenter();
            Rect rect = getOption().cutMargin.toRect();
            AutoCrop au = getAutoCrop();
            AutoCropColor aut2 = MyApp.settings.getAutoCropTypeValue();
            if (this.getOption().layout == ViewLayout.TWO_PAGE) {
                au = AutoCrop.NONE;
            }
            // In this mode the top and bottom margins are dropped, the cut centre is fixed at 50,
            // and rotation and advMode are switched off.
            if (pdfThreadOpen) {
                rect.top = 0;
                rect.bottom = 0;
                c1 = 50;
                rotation = 0f;
                advMode = false;
            }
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
                if (orient == DecodeTarget.AUTO_ROTATE_LEFT || orient == DecodeTarget.AUTO_ROTATE_RIGHT) {

                } else {
                    orient = DecodeTarget.NONE;
                }
                // In this mode the step runs without right-to-left order, without a side and
                // without auto-crop. Only the auto-rotate targets keep their orientation; every
                // other target becomes NONE.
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
            if (rotation != 0) {
                if (orient == DecodeTarget.AUTO_ROTATE_LEFT || orient == DecodeTarget.AUTO_ROTATE_RIGHT) {
                    ops.add(new RotateFilter(rotation));
                } else {
                    // The rotation is put at the front of the list, so it runs before the decode
                    // and split step; only the auto-rotate targets get it after that step.
                    ops.add(0, new RotateFilter(rotation));
                }
            }

            // the heavier filters are skipped for very large images
            int limitSize = 1024 * 8;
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
                EffectFilters.filterFilterBoldText(ops);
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
                EffectFilters.filterColorMatrix(ops, MyApp.settings.getEffectAlpha(viewType));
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

            // At most one of these gray or color modes is applied. The first enabled one in this
            // order wins.
            if (grayNormal) {
                EffectFilters.filterGrayscaleJava(ops);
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
                // Mirroring is added last, so it acts on the fully filtered image.
                boolean wH = MyApp.settings.isMirrorHorzEnabled();
                boolean wV = MyApp.settings.isMirrorVertEnabled();
                if (wH || wV) {
                    ops.add(new MirrorFilter(wH, wV));
                }
            }
            // Returns advMode after the layout, TWO_PAGE and document-mode overrides above.
            // Returns false if anything throws.
            return advMode;
        } catch (Exception e) {
        }
        return false;
    }

}
