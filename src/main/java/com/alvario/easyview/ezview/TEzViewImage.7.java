package com.alvario.easyview.ezview;

import app.doc.Book;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.image.BitmapUtils;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.viewer.option.ColorOption;
import app.viewer.option.Command;
import app.viewer.option.PageDirection;
import viewer.SplitMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.MotionEvent;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;

import download.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.Axis;
import app.config.ContextUtils;
import app.config.StorageHelper;

/**
 * View for single image files: the page position comes from the image's index among the files in
 * its folder, and the per-file option holds the split, cut, gap and effect settings.
 */
public class TEzViewImage extends BaseEzView {
    private static final PageType viewType = PageType.IMAGE;

    private final FileData currentSource = new FileData();
    private final PendingRequest pendingRequest = new PendingRequest();

    public boolean loading2;
    public String currentPath;

    private float savedZoom;
    private boolean busy;
    private boolean zipReverse;
    private boolean doublePage;
    private int fileSide;
    private boolean dragging;
    private boolean fitToScreen;
    private boolean multiPage;

    /** 현재 페이지 */
    private volatile int currentPage;
    private volatile int cachedPage;
    /** 현재 페이지 포함한 전체 페이지수 */
    private volatile int cachedPageMax;

    private Bitmap pageBitmap;
    private int bitmapVersion;
    private List pageInfoList;
    private final List entries;

    private SplitMode splitMode;
    /** 이전 배률 */
    private float prevZoom;

    private static class FileRange {
        public int offsetX = 0;
        public int offsetY = 0;
        public int count = 0;
        public final String name;
        public FileRange(String name) {
            this.name = name;
        }
        public void setOffset(int startX, int startY) {
            this.offsetX = startX;
            this.offsetY = startY;
        }
        public FileRange(String name, int startX, int startY) {
            this(name);
            setOffset(startX, startY);
        }
    }

    public static class FileData {
        public PointF anchor;
        public Axis mode = Axis.NONE;
        public float scale = 1.0f;
        public int flags = 0;
        private String text = "";

        static String pathOf(FileData d) { return d.text; }
        public boolean hasText() { return text != null && !text.isEmpty(); }
        public void clearText() { text = ""; }
        public Axis getMode() { return mode; }
        public String getText() { return text; }
        public void setMode(Axis axis) {
            this.mode = axis;
        }
        /**
         * Any new path drops the previous axis mode, so anchor-related state set by setMode does
         * not carry over to another file.
         */
        public void setText(String text) {
            this.text = text;
            setMode(Axis.NONE);
        }
    }

    static class PendingRequest {
        FileData state;
        boolean consumed;
    }

    /**
     * Lazily builds the sibling-file list and returns it only when the current file is found in
     * it. The folder is scanned only while pageInfoList is null, so a cached empty list skips
     * later scans. Every path that does not reach the success return, including exceptions, fills
     * cachedPage and cachedPageMax from getPage_Func and getPageMax_Func in the finally block.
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

            if (pageInfoList == null) {
                String folder = AppUtils.getParentPath(filePath);

                // Unsupported files and empty folders cache an empty list rather than null, so the
                // scan is not repeated on every page query.
                if (!isSupportedFile(filePath)) {
                    pageInfoList = new ArrayList<>();
                    return null;
                }

                List scanned = MyApp.config.listFolderFiles(getRootActivity(), folder, false);
                if (scanned == null || scanned.isEmpty()) {
                    pageInfoList = new ArrayList<>();
                    return null;
                }

                // Sorts a copy, so the list returned by listFolderFiles is not reordered in place.
                ArrayList mutable = new ArrayList<>(scanned);
                FileBrowser.listDefault(mutable, FileBrowser.EntryType.FILE);

                this.pageInfoList = mutable;
            }

            List list = this.pageInfoList;
            if (list == null || list.isEmpty()) {
                return null;
            }

            int idx = AppUtils.findEntryIndex(this.pageInfoList, filePath, true, true);
            if (idx < 0) {
                return null;
            }

            // The page is the file's index in the sorted list, and the max is the list size. For
            // example, the third of 10 images gives cachedPage 2 and cachedPageMax 10.
            cachedPage = idx;
            cachedPageMax = this.pageInfoList.size();
            // Cleared only here, so the finally block's fallback does not overwrite the values
            // just set.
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
     * Tries sources in order: the folder index, then currentPage when the view is not multi-page,
     * then an index computed between the start and end books. A negative index becomes 0, and any
     * failure falls back to currentPage.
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
     * In multi-page mode the user's choice wins over the per-file option.
     */
    public SplitMode getSplitMode() {
        if (isMultiPage2()) {
            return splitMode;
        } else {
            return MyApp.config.getFileOption(getContext(), getFileName()).getSplitMode();
        }
    }

    public SplitMode getSplitMode_Real() {
        if (isMultiPage2()) {
            return getUserSplitMode();
        } else {
            return getOption().splitMode;
        }
    }

    public int getSplitPage() {
        return fileSide;
    }

    public boolean getTwoPageMode() {
        return dragging;
    }

    public SplitMode getUserSplitMode() {
        return splitMode;
    }

    public PageDirection getViewDirect() {
        return MyApp.config.getFileOption(getContext(), getFileName()).getViewDirect();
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

    /**
     * Always returns false. An unresolvable file clears the source path, and no load is attempted.
     */
    @Override
    public boolean openFileMain(String file) {
        String filePath = resolveFile(file);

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

    public void redrawCurrent() {
        Drawable drawable = getDrawable();
        applyDrawable(drawable);
    }

    /**
     * Skipped while an update batch is open, so only the outer endBatch triggers a redraw. While
     * busy is set, the reload or resize is skipped. Outside the pdf thread, that case and a failed
     * or unscheduled resize reopen the file by name. busy is always cleared afterwards, even if
     * reloading throws.
     */
    @Override
    public void onAutoScrollStart() {
        // 갱신 묶음 중에는 다시 그리지 않는다.
        if (updateCount == 0) {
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
     * Null drawables are ignored. In fit-to-width mode, two-page split leaves the drawable as is,
     * and otherwise an animated drawable is started.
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
            if (getOption().splitMode == SplitMode.TWO_PAGE) {
                return;
            }
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * True for any value other than NONE, null included.
     */
    public boolean isMultiPage2() {
        return this.splitMode != SplitMode.NONE;
    }

    public void redrawDrawable() {
        Drawable drawable = getDrawable();
        replaceDrawable(drawable);
    }

    /**
     * Any exception, or an unknown command, reports the message as unhandled.
     */
    @Override
    protected boolean handleMessageDefault(Message msg) {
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

                // An empty path stops here, after the source path has already been cleared.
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

                // The notification is posted to the etc thread instead of running inline in the
                // handler.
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

                // WM_AUTO_SCROLL_STOP is sent even when no scroll was running or stopping it
                // failed.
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
     * Resets the double-page and fit flags before any early return. Returns "" when the file can't
     * be prepared, its path can't be parsed, or it is not an image (unless isEpubWithImages). The
     * progress close message is always sent, including on those early returns and on exceptions.
     */
    public String resolveFile(String file) {
        doublePage = false;
        fitToScreen = true;
        String filePath;
        try {
            if (!FileBrowser.getProgressDialog().prepareFile(getRootActivity(), file, -1)) {
                return "";
            }

            String currentFile = FileBrowser.getProgressDialog().getCurrentFilePath(getContext());
            FileRecord record = FileRecord.parse(currentFile);
            if (record != null) {
                String first = StorageHelper.resolvePath(getContext(), record.getPathString());
                // A stale or missing first path is replaced by the fallback path before the record
                // is parsed again.
                if (!FileUtils.isValidFileAge(getContext(), first, 0L)) {
                    currentFile = FileBrowser.getProgressDialog().getFallbackFilePath(getContext());
                }
            }

            FileRecord resolved = FileRecord.parse(currentFile);
            if (resolved == null) {
                return "";
            }

            filePath = resolved.getPathString();
            if (!isEpubWithImages() && FileType.fromPath(filePath) != FileType.IMAGE) {
                return "";
            }

            // Error count and cached page index are reset only once a usable image path is found.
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
        boolean applied = MyApp.config.isPageAnimationEnabled();
        applyAnimation(applied, isReload);
    }

    public void replaceDrawable(Drawable drawable) {
        stopDrawable(getDrawable());
        stopDrawable(drawable);
    }

    /**
     * Base and active split mode are set together, then resetOptions may replace the active one
     * for AUTO_TWO_PAGE.
     */
    public void applySplitMode(SplitMode mode) {
        getOption().baseSplitMode = mode;
        getOption().splitMode = getOption().baseSplitMode;
        getOption().splitIndex = 0;
        resetOptions();
    }

    public void updatePosition(int page, int splitPage, boolean force) {
    }

    /** 갱신 카운트 증가 */
    public void beginUpdate() {
        // Must be paired with endBatch, and while the count is above 0, onAutoScrollStart does
        // nothing.
        updateCount++;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Outside the pdf thread, an active page animation draws the frame by itself, and the
            // normal draw is skipped.
            if (pdfThreadOpen == false && pageAnimator != null) {
                if (pageAnimator.draw(canvas)) {
                    return;
                }
            }
            super.onDraw(canvas);
        } catch (Exception e) {
        }
    }

    /**
     * Vertical wheel only, and upward (negative) values map to true. A scroll event is consumed
     * even when its value is 0.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        try {
            if ((event.getAction() == MotionEvent.ACTION_SCROLL)) {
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

    /**
     * While the zoom panel is visible, nothing runs, not even super, so the stored client size
     * stays at its old value. Zero sizes and unchanged sizes also return early.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        if (ZoomPanel.isPanelVisible()) {
            return; // ← 패널 떠 있으면 레이아웃 재계산 금지
        }

        super.onSizeChanged(width, height, oldW, oldH);

        if (width <= 0 || height <= 0) {
            return;
        }

        if ((clientWidth == (float) width) && (clientHeight == (float) height)) {
            return;
        }

        recycleBitmap();

        // 뷰 크기를 먼저 갱신한다.
        this.clientWidth = (float) width;
        this.clientHeight = (float) height;
        this.viewMaxWidth = this.clientWidth;
        this.viewMaxHeight = this.clientHeight;

        // The view height is capped at 1920, and heights under 200 also become 1920. For example,
        // 1080 gives 1080, 2400 gives 1920 and 150 gives 1920.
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

        // The bitmap is dropped again only when no load is in progress, so an image being loaded
        // is not discarded mid-way.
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
     * Shrinks a length by the page gap, with a negative gap treated as 0 and the result never
     * below 0. With PERCENT, 1000 and a gap of 5 give 950. Otherwise, 1000 and a gap of 30 give
     * 970. A gap of 120 PERCENT gives 0.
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
     * AUTO_TWO_PAGE is resolved by screen shape: TWO_PAGE unless height dominates, else AUTO. A
     * non-positive size leaves AUTO_TWO_PAGE stored unresolved. splitIndex is always reset to 0.
     */
    public void computeSplitMode(int width, int height) {
        try {
            SplitMode splitMode = getSplitMode();

            getOption().splitMode = splitMode;
            getOption().splitIndex = 0;
            if (splitMode == SplitMode.AUTO_TWO_PAGE) {
                int screenWidth = width;
                int screenHeight = height;
                if (screenWidth <= 0 || screenHeight <= 0) {
                    return;
                }

                if (!BitmapUtils.isHeightDominant(screenWidth, screenHeight)) {
                    getOption().splitMode = SplitMode.TWO_PAGE;
                } else {
                    getOption().splitMode = SplitMode.AUTO;
                }
            }
        } catch (Exception e) {

        }
    }

    public void setBackColor(String color) {
        setBackColor3(color, true);
    }

    public void setBackColorMode(ColorOption mode) {
        getOption().backColorMode = mode;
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
        if (getOption().margins.center == cut) {
            return;
        }

        // 범위를 벗어나면 무시
        if ((cut < 10) || (cut > 90)) return;
        beginUpdate();
        loading2 = false;
        getOption().margins.center = cut;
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
        getOption().thumbSize = posi;
    }

    public void setPageGapType(EzViewOptions.SizeUnit row) {
        getOption().marginUnit = row;
    }

    public void setShuffle(boolean shuffle) {
        MyApp.config.setShuffle(shuffle);
        // The setting is saved right away, before the option changes.
        MyApp.config.save(getContext());
        getOption().fitToWidth = shuffle;
    }

    /**
     * The webtoon UI check and the busy flag apply only when a file is open. busy makes the next
     * onAutoScrollStart skip the reload or resize.
     */
    public void setSplitMode(SplitMode splitMode) {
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
        getOption().fitToHeight = stretch;

        endBatch();
    }

    public void setTwoPageMode(boolean twoPage) {
        beginUpdate();
        dragging = twoPage;
        endBatch();
    }

    /**
     * Only TWO_PAGE or NONE can be set here.
     */
    public void setUserSplitMode(boolean twoPage) {
        splitMode = twoPage ? SplitMode.TWO_PAGE : SplitMode.NONE;
    }

    public void setViewDirect(PageDirection direct) {
        beginUpdate();
        getOption().viewDirect = direct;
        // A new direction restarts from split side 0.
        fileSide = 0;
        endBatch();
    }

    public void setViewEffect_Blur(boolean blur) {
        beginUpdate();
        getOption().effect.blur = blur;
        endBatch();
    }

    public void setViewEffect_BlurMore(boolean blurmore) {
        beginUpdate();
        getOption().effect.blurMore = blurmore;
        endBatch();
    }

    /** 진하게 */
    public void setViewEffect_Bold(boolean bold) {
        beginUpdate();
        getOption().effect.bold = bold;
        endBatch();
    }

    /** 더 진하게 */
    public void setViewEffect_BoldMore(boolean boldMore) {
        beginUpdate();
        getOption().effect.boldMore = boldMore;
        endBatch();
    }

    public void setViewEffect_Color_Bright(boolean bright) {
        beginUpdate();
        getOption().effect.colorBright = bright;
        endBatch();
    }

    public void setViewEffect_Color_Contrast(boolean contrast) {
        beginUpdate();
        getOption().effect.colorContrast = contrast;
        endBatch();
    }

    public void setViewEffect_Color_Hue(boolean hue) {
        beginUpdate();
        getOption().effect.colorHue = hue;
        endBatch();
    }

    public void setViewEffect_Color_Saturation(boolean saturation) {
        beginUpdate();
        getOption().effect.colorSaturation = saturation;
        endBatch();
    }

    public void setViewEffect_Contrast(boolean contrast) {
        beginUpdate();
        getOption().effect.contrast = contrast;
        endBatch();
    }

    /** 어둡게 */
    public void setViewEffect_Dark(boolean dark) {
        beginUpdate();
        getOption().effect.dark = dark;
        endBatch();
    }

    /** 더 어둡게 */
    public void setViewEffect_DarkMore(boolean darkMore) {
        beginUpdate();
        getOption().effect.darkMore = darkMore;
        endBatch();
    }

    public void setViewEffect_Gamma(boolean gamma) {
        beginUpdate();
        getOption().effect.gamma = gamma;
        endBatch();
    }

    /** 흑백 */
    public void setViewEffect_Gray(boolean gray) {
        beginUpdate();
        getOption().effect.gray = gray;
        endBatch();
    }

    /** 색상반전 */
    public void setViewEffect_Invert(boolean invert) {
        beginUpdate();
        getOption().effect.invert = invert;
        endBatch();
    }

    /** 적갈색(고전영화) */
    public void setViewEffect_Sepia(boolean sepia) {
        beginUpdate();
        getOption().effect.sepia = sepia;
        endBatch();
    }

    /** 날카로움 */
    public void setViewEffect_Sharp(boolean sharp) {
        beginUpdate();
        getOption().effect.sharp = sharp;
        endBatch();
    }

    public void setViewEffect_TextArtLow(boolean textArt) {
        beginUpdate();
        getOption().effect.textArtLow = textArt;
        endBatch();
    }
}
