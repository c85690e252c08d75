package com.alvario.easyview.ezview;

import app.viewer.option.ColorOption;
import app.viewer.option.Command;
import app.viewer.option.PageDirection;
import option.SplitMode;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.image.AutoCrop;
import app.image.BitmapConfigs;
import app.image.BitmapUtils;
import app.image.DecodeTarget;
import app.doc.Book;
import app.doc.ReaderSession;
import app.pageflip.BaseCurlView;
import app.reader.settings.MessageCode;
import app.reader.settings.PageTurnEffect;
import layout.LayoutMode;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import download.SerialTaskQueue;
import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.Axis;
import app.config.StorageHelper;
import textutil.TextUtils2;
import loader.GlideLoader;
import loader.GlideSettings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TEzViewImage extends BaseEzView {
    private final FileData currentSource = new FileData();
    private final FileData pageState = new FileData();
    private final PendingRequest pendingRequest = new PendingRequest();
    private final ViewOption option = new ViewOption();
    public int columns;
    public boolean loading2;
    public String imageTitle;
    public String imageDetail;
    private boolean doublePage;
    private int fileSide;
    private volatile int currentPage;
    private volatile int imagePage;
    private Bitmap lastBitmap;
    private int targetSize;

    private SerialTaskQueue imageLoader;

    private float savedZoom;
    private final int defaultSize;

    /**
     * Returns "" when the record can't be parsed or anything throws. Callers must treat "" as
     * having no path.
     */
    public String buildJpgPath(String commandInfo, String fileData, int addPageCount) {
        try {
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return "";

            String fileDataStr = fileRecord.joinSegments("_");
            int posOfDot = fileDataStr.lastIndexOf(".");
            // The extension is cut at the last dot only when that dot isn't the first character,
            // so a name like ".x" keeps its dot.
            if (posOfDot > 0)
                fileDataStr = TextUtils2.substringSafe(fileDataStr, 0, posOfDot);
            // The page number is 1-based and zero-padded to four digits. addPageCount 0 gives
            // 0001, and 12345 gives 12346 with no truncation. A timestamp follows it.
            String saveFileName = commandInfo + String.format(Locale.getDefault(), "%s_%04d_%s%s", fileDataStr, addPageCount + 1,
                            AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss"), ".jpg");
            String savePath = StorageHelper.getDownloadPath(getContext());
            FileUtils.isPathAccessible(getContext(), savePath);
            return savePath + saveFileName;
        } catch (Exception e) {
            return "";
        }
    }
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
            // A resampled archive gets "_lv_" plus the resample level name in lower case before
            // ".zip".
            if (isResample)
                saveFileName = commandInfo + fileDataStr + "_lv_" + BitmapConfigs.getResampleLevel().name().toLowerCase() + ".zip";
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

    public int getDisplayPage() {
        int pageNum = getPage();
        if (isDoublePageSpread() && getPageMax() == 1)
            pageNum = FileBrowser.getProgressDialog().getPageIndex();
        return pageNum;
    }

    public void reloadFile(boolean useSaveZip) {
        boolean isSPI = MyApp.prefs.useSpi();
        try {
            openDocument(getFileName(), useSaveZip, isSPI, false, getSplitMode_Real() == SplitMode.TWO_PAGE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false in embedded mode or while doublePage is set. In TWO_PAGE mode both the front
     * page (pageState) and the current source must succeed, and a throw in either counts as
     * failure.
     */
    public boolean isLoadingPending() {
        if (embeddedMode) return false;
        if (doublePage) return false;

        //前ページ用。NGなら、自分用のロードは行わない
        if (getOption().splitMode == SplitMode.TWO_PAGE) {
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

    @Override
    public void saveFileNameOld() {
        super.saveFileNameOld();
        //
        currentSource.clearText();
        pageState.clearText();
    }

    /**
     * A null drawable still triggers a redraw, but nothing else changes and loading stays set.
     */
    public void onImageLoaded(Drawable drawable, DecodeTarget target, boolean is2page) {
        redrawDrawable();
        if (drawable == null) {
            return;
        }

        try {
            setLoading(false);
            // The background colour is sampled only outside TWO_PAGE and only for AUTO* modes.
            // Plain AUTO skips the edge check.
            if (getOption().splitMode != SplitMode.TWO_PAGE) {
                //背景色を取得
                if (getBackColorMode().name().startsWith("AUTO")) {
                    try {
                        if (getOnListener() != null) {
                            final boolean isPort = AppUtils.isPhoneLayout(getRootActivity());
                            boolean checkEdge = getBackColorMode() != ColorOption.AUTO;
                            //
                            BitmapUtils.ColorInfo colorInfo = BitmapUtils.extractColorsAuto(getContext(), drawable, checkEdge, isPort);
                            if (colorInfo != null) {
                                // E-ink mode overrides both sampled colours with one fixed colour
                                // and reports them as not automatic.
                                if (MyApp.prefs.isEinkMode(getContext())) {
                                    colorInfo.topColor = colorInfo.bottomColor = Color.parseColor("#FFFFFFFF");
                                    colorInfo.fromAuto = false;
                                }
                                backColor = ArgbColor.toColorString(backColorInt = colorInfo.bottomColor, 1.0f);
                                invalidateSafely();
                                //
                                getOnListener().onBackColorChanged(colorInfo.topColor, colorInfo.bottomColor, colorInfo.fromAuto, colorInfo.isVertical);
                            } else {
                                // Fallback when no colour info comes back. The colour is applied
                                // only when it is non-empty and differs from the current one.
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

            setDrawable(drawable);
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    public boolean tryShowPage(boolean forward, boolean isTouch) {
        return movePage(forward, false, isTouch);
    }

    /**
     * Forward turns consult pageState only in TWO_PAGE mode and only when not already in
     * doublePage. Backward turns always use currentSource. A forward turn outside TWO_PAGE returns
     * false.
     */
    public boolean tryLoadPage(boolean forward) {
        if (!doublePage && forward && getOption().splitMode == SplitMode.TWO_PAGE)
            return applyTouchState(pageState, true);
        else if (!forward)
            return applyTouchState(currentSource, false);
        else
            return false;
    }

    /**
     * Animated page turn. The outgoing and incoming pages are rendered to bitmaps and handed to
     * the transition. If either bitmap can't be made, or anything throws, this falls back to a
     * plain goToPage, so the page still changes.
     */
    protected void moveToPage(boolean forward, int page, boolean isTouch) {
        // The old page and side are captured first. Rendering changes currentPage and fileSide,
        // and every exit path has to put them back.
        final int oldPage = currentPage;
        final int oldPageFileNum = fileSide;
        boolean toSpread;
        boolean isD;
        PageTurnEffect noEffect;
        PageTurnEffect pageAnim;
        try {
            isD = (getOption().splitMode == SplitMode.TWO_PAGE);
            toSpread = true;
            noEffect = PageTurnEffect.NONE;
            if (!animationDisabled && !MyApp.prefs.isEinkMode(getContext()))
                pageAnim = MyApp.prefs.getPageTurnEffect();
            else
                pageAnim = noEffect;
            // When the skip-animation preference is on, a non-touch turn is treated like a touch
            // turn, which takes the plain path below.
            if (!isTouch)
                isTouch = MyApp.prefs.skipPageAnimation();
        } catch (Exception e) {
            goToPage(page, isTouch);
            return;
        }
        try {
            // The effect runs only when one is chosen, the turn isn't touch-driven and split mode
            // isn't TWO_PAGE. Everything else goes through initOptions and goToPage.
            if (pageAnim != noEffect && !isTouch && !isD) {
                getTurboScroll();
                BaseCurlView.setDefaultBackColor(getBackColor());
                try {
                    // Any running curl animation is finished before a new one begins, so two
                    // transitions never overlap.
                    if (pageAnimator != null) {
                        pageAnimator.finish();
                        pageAnimator.begin();
                    }
                } catch (Exception ignored) {
                }

                boolean useLeftAnimation = computeDirection(forward, isD, false, LayoutMode.HORZ, getViewDirect() == PageDirection.RIGHT_LEFT);
                int vSplit = MyApp.prefs.getVerticalSplit();
                // With no split, vSplit is forced to 1, so the half-step handling below is
                // skipped.
                if (getSplitMode_Real() == SplitMode.NONE)
                    vSplit = 1;
                boolean spread = false;
                if (vSplit > 1) {
                    // Going forward with a vertical split, the outgoing bitmap is drawn from the
                    // continuation half (fileSide 1).
                    if (forward) {
                        // 縦分割がある場合は、続きを使う
                        fileSide = 1;
                        spread = true;
                    } else {
                        fileSide = 0;
                    }
                }
                initOptions();
                Bitmap fromBitmap = renderPageBitmap(oldPage, spread);
                if (fromBitmap == null) {
                    // The bitmap failed, so restore the captured state before the plain jump.
                    currentPage = oldPage;
                    fileSide = oldPageFileNum;
                    goToPage(page, isTouch);
                    return;
                }
                // Restore the old page and side before showPageAt, so the move starts from the
                // state captured on entry.
                fileSide = oldPageFileNum;
                currentPage = oldPage;
                showPageAt(page, false);
                // The incoming page is normally rendered from its first half. toSpread stays true
                // only on the path that sets fileSide to 1.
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
                TEzViewImage view = this;
                // The incoming bitmap is recycled only when the transition finishes, because the
                // animation draws from it until then.
                startPageTransition(pageAnim, useLeftAnimation, forward, fromBitmap, toBitmap, () -> view.recycleBitmapOf(false, toBitmap));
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

    /**
     * Clearing the text makes hasText false, so a later showFileData on this source returns false.
     */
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
     * Resets openAttempts and reloads the back colour mode before choosing a layout. In TWO_PAGE
     * mode with an odd start, page 0 is shown alone and every other page as a spread.
     */
    public boolean loadFileData(FileData fileData, boolean b) {
        if (embeddedMode) return false;

        openAttempts = 0;
        getOption().backColorMode = MyApp.prefs.getBackColorMode();
        resetOptions();
        if (getOption().splitMode == SplitMode.TWO_PAGE) {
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
     * With a handler, only the latest request is kept: a second call before CMD_SHOW_IMAGE runs
     * overwrites the first. In that case true means the request was queued, not shown. Without a
     * handler the load runs synchronously.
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
     * When everything should open (loadZip set or the file is an image) only the current page is
     * converted. Otherwise the whole book is. For example, page 5 of 20 gives 5..6 in the first
     * case and 0..20 in the second.
     */
    public void loadPageImage(String fileData, boolean loadZip, boolean openAllImage, boolean enlarge) {
        try {
            FileRecord fileRecord = FileRecord.parse(fileData);
            if (fileRecord == null) return;
            //
            ReaderSession readerSession = new ReaderSession();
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
            // The queue is created lazily and then reused, so conversions run one after another
            // and never in parallel.
            if (imageLoader == null)
                imageLoader = new SerialTaskQueue();
            TEzViewImage view = this;
            int startPage2 = startPage;
            int endPage2 = endPage;
            imageLoader.post(() -> {
                view.convertPages(readerSession, enlarge, openAllImage, messageExtract, fileData, startPage2, endPage2);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * For multi-page content the parity of the current page decides. Otherwise the odd-start
     * preference does.
     */
    public boolean isLastPageOdd() {
        if (isMultiPage2())
            return getPage() % 2 > 0;
        else
            return MyApp.prefs.isOddPageStart();
    }

    /**
     * In a single column the layout height is pinned to the client height. With more columns the
     * view is resized to the bitmap as a two-page image. A null bitmap is ignored.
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
        clearCache();
        //
        stopAutoScroll();
        //
        cancelTimer2();
    }

    /**
     * Extraction shares the single loader queue with page conversion, so the two never run
     * concurrently.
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
            TEzViewImage view = this;
            imageLoader.post(() -> view.extractArchive(readerSession, openAllImage, messageExtract, fileData));
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs a measured view. With either dimension still 0 it returns false and clears loading2.
     */
    public boolean showFileData(FileData fileData) {
        if (embeddedMode) return false;

        if (viewWidth != 0.0f && viewHeight != 0.0f) {
            doublePage = false;
            if (fileData != null && fileData.hasText()) {
                try {
                    // Text equal to this marker draws a 20x20 bitmap filled with a solid colour
                    // and clears the title and detail, without touching storage.
                    boolean isBlank = fileData.getText().equals("_$#_blank_#$_");
                    String path = StorageHelper.resolvePath(getContext(), fileData.getText());
                    canOpenImage(path);
                    Point imageSize = BitmapUtils.getImageSize(getContext(), path);
                    List list = new ArrayList<>();
                    collectTransforms(list, false, imageSize, isFitToWidth());
                    // Decode size rule: a target under 256 becomes 1024, and the result is capped
                    // at 1920. For example 200 gives 1024, 800 stays 800 and 3000 gives 1920.
                    int size = this.targetSize;
                    if (size < 256)
                        size = 1024;
                    int maxSize = size > 1920 ? 1920 : size;
                    L0.f_2 options = GlideLoader.withMaxSize(GlideLoader.createOptions(false), maxSize);
                    if (!list.isEmpty())
                        options = (L0.f_2) options.j0(new u0.g_2(list));
                    if (isBlank) {
                        imageTitle = "";
                        imageDetail = "";
                        Bitmap bitmap = Bitmap.createBitmap(20, 20, BitmapConfigs.getConfig());
                        new Canvas(bitmap).drawColor(MyApp.prefs.getBackColorMode() == ColorOption.WHITE ? -1 : -16777216);
                        setPreviewBitmap(bitmap);
                    } else if (FileType.isArchivePath(path, true)) {
                        TEzViewImage view = this;
                        L0.f_2 finalOptions = options;
                        Runnable runnable = () -> view.loadInBackground(path, finalOptions);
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
     * The global auto-crop preference overrides the per-view option. When it is off, the result is
     * NONE.
     */
    public AutoCrop getAutoCrop() {
        if (!MyApp.prefs.isAutoCropEnabled())
            return AutoCrop.NONE;
        return getOption().autoCrop;
    }

    public ColorOption getBackColorMode() {
        return getOption().backColorMode;
    }

    public int getCutBottom() {
        return getOption().cut.bottom;
    }

    public int getCutCenter() {
        return getOption().cut.center;
    }

    public int getCutLeft() {
        return getOption().cut.left;
    }

    public int getCutRight() {
        return getOption().cut.right;
    }

    public boolean getCutSpace() {
        if (embeddedMode) return false;
        return getOption().cutSpace;
    }

    /**
     * Three units of margin when cut-space is on, otherwise 0. Embedded mode always gives 0.
     */
    public int getCutSpaceSize() {
        if (getCutSpace())
            return 3;
        return 0;
    }

    public int getCutTop() {
        return getOption().cut.top;
    }

    /**
     * PDF, TIFF, ZIP and EPUB report at least 2 files even when pageMax is lower. All other types,
     * and unparsable names, report 1.
     */
    public int getFileCount() {
        int count = 1;
        try {
            FileRecord fileRecord = FileRecord.parse(getFileName());
            if (fileRecord == null) return 1;
            FileType type = FileExtensions.typeOf(fileRecord.getLastSegment());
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

    private static class FileRange {
        public final String name;
        public int offsetX = 0, offsetY = 0;
        public int count = 0;

        public FileRange(String path) {
            this.name = path;
        }

        public void setOffset(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public FileRange(String path, int offsetX, int offsetY) {
            this(path);
            setOffset(offsetX, offsetY);
        }
    }

    static class PendingRequest {
        FileData state;
        boolean consumed;
    }
    //
    @Override
    protected BaseEzView.PrevNextSource getOnFilePrevNextInfo() {
        return new BaseEzView.PrevNextSource() {
            @Override
            public boolean isAcceptable(String path, boolean isNext) {
                return true;
            }

            @Override
            public Book pickEntry(ReaderSession readerSession, Book fintInfo, boolean isNext) {
                // In TWO_PAGE mode, non-ZIP books step to the neighbouring book and copy it into
                // the current book. The result is null when no neighbour exists.
                if (getOption().splitMode == SplitMode.TWO_PAGE) {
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

    public ViewOption getOption() {
        return option;
    }

    /**
     * Image-list pages track their own index. Otherwise the page comes from getPage_Func.
     */
    @Override
    public int getPage() {
        if (getPageInfo_Image() != null)
            return imagePage;
        return getPage_Func();
    }

    public int getPageGap() {
        return getOption().pageGap;
    }

    public ViewOption.PageGapType getPageGapType() {
        return getOption().pageGapType;
    }

    public static class FileData {
        public PointF anchor;
        public Axis mode = Axis.NONE;
        private String text = "";
        public float scale = 1f;
        public int flags = 0;

        /**
         * Null-safe: both null and "" count as no text.
         */
        public boolean hasText() {
            return text != null && !text.isEmpty();
        }

        public void clearText() {
            text = "";
        }

        public Axis getMode() {
            return mode;
        }

        public String getText() {
            return text;
        }

        public void setMode(Axis mode) {
            this.mode = mode;
        }

        /**
         * Setting new text always resets the axis mode to NONE.
         */
        public void setText(String text) {
            this.text = text;
            setMode(Axis.NONE);
        }

        static String pathOf(FileData state) {
            return state.text;
        }
    }

}
