package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.TypedValue;

import app.viewer.option.BackgroundLayout;
import tts.text.TextSettings;
import tts.text.TextSplitMode;
import cache.TextCache;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.SwitchOptionsDialog;
import app.viewer.FileBrowser;
import decoder.PsdDecoder;
import app.reader.settings.MessageCode;
import define.ScreenSize;
import encoding.EncodeType;
import app.files.FileRecord;
import app.files.FileType;
import tts.text.HighlightType;
import app.image.AutoCrop;
import app.image.BitmapUtils;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import download.SerialTaskQueue;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.config.AppUtils;
import app.config.ColorUtils;

public class TEzViewText extends BaseEzView {
    // region 텍스트
    private final List lineList;
    private final float[] charWidths;
    // endregion

    // region 주요 객체
    private final PageAdapter pageCache;
    private final CursorHandle leftCursor;
    private final CursorHandle cursor;
    private final TextSettings canvasState;
    private final Rect viewRect;
    private final Rect clipRect;
    private final Canvas canvas;
    private final AttributeMap layoutHelper;
    private final Rect tempRect;
    // endregion

    // region 상태값
    public boolean isCursorVisible;
    public TextBuffer textBuffer;
    public boolean bold;
    public int scrollOffset;
    public int cursorRow;
    public boolean drawPending;
    public boolean vertical;
    // endregion

    private Bitmap backImage; // 배경 그림
    private Bitmap backBuffer;
    private Bitmap pageBitmap;
    private TextSplitMode currentPage2;
    private BlockListener pendingTask;
    private int lineHeight;
    private int columnCount;
    private boolean autoSize;
    private PsdDecoder listener;
    private boolean fitToWidth;
    private Timer flingTimer;
    private long lastTouchTime;
    private long lastDrawTime;
    private long animStartTime;
    private boolean rubyEnabled;
    private boolean genFuriApplied;
    private LayoutMode autoVerticalMode;
    private String cachedText;
    private String cachedTag;
    private boolean autoScrolling;
    private float zoomScale;
    private boolean isDrawing;
    private final Object lock;
    private SerialTaskQueue animator;

    /**
     * Returns a list index clamped to 0..size-1. A negative line falls back to scrollOffset, then
     * to rowToTop(-1). An empty buffer, a missing list or any exception gives 0.
     */
    public int getLineIndex(int line, boolean isPage, boolean fromLineStart) {
        try {
            if (lineList == null) {
                return 0;
            }
            if (textBuffer.isEmpty()) {
                return 0;
            }
            if (line < 0) {
                line = scrollOffset;
                if (line < 0) {
                    line = rowToTop(-1);
                }
            }

            if (line < 0) return 0;

            int start = fromLineStart ? findLineStart(line) : line;
            int r = findLineIndex(lineList, start);
            if (r >= lineList.size()) {
                r = lineList.size() - 1;
            }
            if (r < 0) r = 0;

            // 범위 체크
            if (isPage) {
                // Ceiling division. For example, 25 lines with 10 per page gives (25+9)/10 = 3
                // pages. A getPageLine() of 0 throws here and the catch returns 0.
                int totalPages = (lineList.size() + getPageLine() - 1) / getPageLine();
                if (totalPages < 1) totalPages = 1;

                // A page maximum above 1 replaces the count derived from the line list.
                if (getPageMax() > 1) {
                    totalPages = getPageMax();
                }

                int page = r / getPageLine();
                if (page >= totalPages) {
                    page = totalPages - 1;
                }
                if (page < 0) page = 0;
                // 마지막 페이지는 페이지 첫 줄로 맞춘다
                if (page >= totalPages - 1) {
                    // On the last page the index snaps to that page's first line. With 10 lines
                    // per page and 3 pages, r=27 falls on page 2 and becomes 20.
                    r = getPageLine() * page;
                }
            }

            return r;
        } catch (Exception e) {
            return 0;
        }
    }

    // Double Buffer
    public boolean isDoubleBuffered() {
        // Double buffering needs both the draw canvas and the page bitmap, and never applies to an
        // EPUB with images.
        return drawCanvas != null && pageBitmap != null && !isEpubWithImages();
    }

    public void requestRefresh(boolean fitToScreen, boolean autoContrast, boolean removeTempFileAndClearDialog, boolean isBooting) {
        refreshView(fitToScreen, autoContrast, removeTempFileAndClearDialog, isBooting);
    }

    // 색상 가공
    public void blendHighlightColor() {
        // The second blend starts from the result of the first, so both 0.9 weights compound.
        getOption().spacingAfter = Color.parseColor(ColorUtils.blendColorString(getOption().highlightColor, backColor, 0.9f));
        getOption().spacingAfter = ColorUtils.blendColor(getOption().spacingAfter, getOption().indent, 0.9f);
    }

    // 갱신 카운트가 0이 될 때만 레이아웃을 다시 잡는다
    public void endUpdate() {
        try {
            updateFlag--;
            if (updateFlag > 0) {
                return;
            } else if (updateFlag < 0) {
                updateFlag = 0;
                return;
            }

            // The steps run in order. Auto scroll stops, metrics are recomputed, then widths,
            // pages, caches and bitmaps are cleared before layoutAll. Auto scroll restarts only
            // after layout.
            stopAutoScrollAndNotify(false);
            updateMetrics();
            if (!isLayoutSuspended()) {
                clearCharWidths();
                resetPageLayout();
                clearCache();
                refreshAll();
                resetLayout2();
                recycleNextBitmap();
                layoutAll();
                onAutoScrollStart();
            }
        } catch (Exception ex) {
            // 리턴
        }
    }

    // 이미지 크기에 맞는 줄 수를 계산한다. 최소 1
    protected int calcImageLines(int width, int height, int autoFit) {
        int result;
        try {
            if (!isAutoFitEnabled()) return 1;
            if (isAutoFitEnabled() && isEpubWithImages()) {
                return 1;
            }
            // This returns 0 directly and bypasses the final clamp to at least 1.
            if (width <= 1 && height <= 1) return 0;

            // In two-page mode (autoSize) the usable width is half the client width minus the
            // split margin.
            float cx = clientWidth - getMarginLeft() - getMarginRight();
            float cy = clientHeight - getMarginTop() - getMarginBottom();
            if (autoSize) {
                cx = (clientWidth - getMarginLeft() - getMarginRight()) / 2.0f
                        - getMarginSplit();
            }

            float w = width <= 0 ? 1 : width;
            float ratio = cx / w;
            float h = height <= 0 ? 1 : height;
            float ratioY = cy / h;
            // The smaller of the two ratios is used, so the image fits both ways. With cx=1000,
            // cy=1600 and a 500x400 image, the ratios are 2 and 4, so 2 is used, giving 1000x800.
            if (ratio > ratioY) {
                ratio = ratioY;
            }
            int finalW = (int) (w * ratio);
            int finalH = (int) (ratio * h);
            if (finalW <= 0) finalW = 1;
            if (finalH <= 0) finalH = 1;

            float fratio = BitmapUtils.aspectRatio(finalW, finalH);
            boolean isWide = BitmapUtils.isWide(fratio);
            // By precedence this reads autoFit<=0 || (autoFit<=1 && !wide && !tall). Fitting is
            // skipped for mode 0, and for mode 1 unless the image is wide or tall.
            int needFit = autoFit <= 0 || autoFit <= 1 && !isWide && !BitmapUtils.isTall(fratio) ? 0 : 1;
            if (fratio < 0.4f) {
                needFit = 0;
            }

            int textHeight = getTextHeight();
            float maxCharHeight = 30.0f;
            float scale = 0.1f;
            int square;
            float auto3;
            boolean forceRatio;
            if (autoFit > 0) {
                if (width <= 130 && height <= 130) {
                    if (fratio >= 0.9f && fratio <= 1.1f) {
                        square = 1;
                    } else {
                        square = 0;
                    }
                    if (isWide) {
                        needFit = 1;
                    }
                    float est = getCharHeight();
                    if (est > 30.0f) {
                        est = 30.0f;
                    }
                    float fw = width;
                    if (fw <= est && est < 130.0f) {
                        auto3 = fw / getCharHeight() * 0.1f;
                    } else {
                        auto3 = 0.1f;
                    }
                    forceRatio = isWide;
                } else {
                    if (width <= textHeight && height <= textHeight) {
                        square = 0;
                        forceRatio = true;
                        needFit = 1;
                    } else {
                        square = 0;
                        forceRatio = false;
                    }
                    auto3 = 0.0f;
                }
            } else {
                square = 0;
                forceRatio = false;
                auto3 = 0.0f;
            }

            ScreenSize type = MyApp.settings.getImageScreenSize();
            if (type == ScreenSize.FIT_WIDTH && (getFileType() == FileType.HTML || getFileType() == FileType.FB2)) {
                type = ScreenSize.LARGE;
            }
            if (square == 0 && type == ScreenSize.FIT_WIDTH) {
                forceRatio = false;
                needFit = 0;
            }

            // 광폭 이미지는 스크린 설정을 덮어쓴다
            if (fratio < 0.4f && width < 130) {
                type = ScreenSize.LARGE;
                forceRatio = true;
            } else if (fratio < 0.4f && width >= 256) {
                type = ScreenSize.LARGE;
                forceRatio = false;
            } else if (fratio >= 0.9f && fratio <= 1.1f && width < 96 && type == ScreenSize.FIT_WIDTH) {
                type = ScreenSize.LARGE;
                forceRatio = true;
            }

            if (needFit != 0) {
                if (forceRatio) {
                    // The negated test also replaces a NaN auto3 with 0.1.
                    if (!(auto3 > 0.0f)) {
                        auto3 = 0.1f;
                    }
                } else {
                    float limit = 0.8f;
                    if (type == ScreenSize.SMALL) {
                        auto3 = 0.5f;
                    } else if (type == ScreenSize.NORMAL || type != ScreenSize.LARGE && type != ScreenSize.FIT_WIDTH) {
                        auto3 = 0.8f;
                    } else {
                        auto3 = 1.0f;
                    }

                    if (width <= 130) {
                        float est = getCharHeight();
                        if (!(est > 30.0f)) {
                            maxCharHeight = est;
                        }
                        float fw = width;
                        if (fw <= maxCharHeight && maxCharHeight < 130.0f) {
                            limit = fw / getCharHeight() * 0.1f;
                            if (limit > 0.1f) {
                                limit = 0.1f;
                            }
                            forceRatio = true;
                        } else {
                            limit = 0.1f;
                        }
                    } else if (width <= 176) {
                        limit = 0.5f;
                    } else if (width > 256) {
                        limit = auto3;
                    }
                    // limit only ever lowers auto3, except for a square image in FIT_WIDTH mode,
                    // which keeps auto3.
                    if ((square == 0 || type != ScreenSize.FIT_WIDTH) && !(limit > auto3)) {
                        auto3 = limit;
                    }
                }

                if (isWide && type != ScreenSize.LARGE && type != ScreenSize.FIT_WIDTH) {
                    // Wide images shrink a further 0.2 unless the size is LARGE or FIT_WIDTH.
                    auto3 -= 0.2f;
                }

                // The scale floor is 0.02 when the ratio is forced, otherwise 0.1, which is the
                // initial value kept when auto3 is below it.
                if (forceRatio) {
                    scale = 0.02f;
                    if (!(auto3 < 0.02f)) {
                        scale = auto3;
                    }
                } else if (!(auto3 < 0.1f)) {
                    scale = auto3;
                }

                float fw = finalW;
                // The target width is truncated to whole pixels before dividing by the image
                // width.
                float factor = (int) (cx * scale) / fw;
                float fh = finalH;
                float factorY = (int) (scale * cy) / fh;
                // In FIT_WIDTH mode the vertical flag picks the height factor. Otherwise the
                // smaller factor wins, so both sides fit.
                if (type == ScreenSize.FIT_WIDTH ? vertical : factor > factorY) {
                    factor = factorY;
                }
                int scaledW = (int) (factor * fw);
                int scaledH = (int) (factor * fh);

                // 최소 크기 보장
                int minSize = getTextHeight();
                if (minSize < 48) {
                    minSize = 48;
                }
                float minSizeDp = minSize;
                try {
                    minSize = (int) TypedValue.applyDimension(1, minSizeDp, getResources().getDisplayMetrics());
                } catch (Exception ignored) {
                }
                // Only images small on both sides are enlarged, by 2x for SMALL, 3x for NORMAL and
                // 4x for LARGE or FIT_WIDTH.
                if (scaledW < minSize && scaledH < minSize) {
                    if (type == ScreenSize.SMALL) {
                        factor *= 2.0f;
                    } else if (type != ScreenSize.NORMAL) {
                        if (type == ScreenSize.LARGE || type == ScreenSize.FIT_WIDTH) {
                            factor *= 4.0f;
                        }
                    } else {
                        factor *= 3.0f;
                    }
                }
                finalW = (int) (fw * factor);
                finalH = (int) (factor * fh);
            }

            // Image height in text rows. For example, finalH 800 with a text height of 48 gives 16
            // rows and 32 px left over.
            result = finalH / getTextHeight();
            float temp2 = finalH - getTextHeight() * result;
            if (vertical) {
                // In vertical layout the image width, less the line spacing, sets the column
                // count.
                int lineW = finalW - getLineSpace_Real();
                result = lineW / getTextHeight();
                temp2 = lineW - getTextHeight() * result;
            }
            // 하나라도 남으면 한 줄 추가
            if (temp2 > 0.0f) {
                result++;
            }

            // The count is capped by the image line limit unless the mode is FIT_WIDTH, and by the
            // page size in paged mode.
            if (type != ScreenSize.FIT_WIDTH && result > getImageLine()) {
                result = getImageLine();
            }
            if (isPagedMode() && result > getPageLine()) {
                result = getPageLine();
            }
        } catch (Exception e) {
            return 1;
        }
        return result <= 0 ? 1 : result;
    }

    @Override
    public void requestRedraw() {
        onBeforeRedraw(true);
    }

    // 2장 보기에서 버퍼의 좌/우 절반에 비트맵을 그린다
    protected Bitmap drawSplitBitmap(Bitmap bitmap, boolean isBack) {
        if (!autoSize) {
            return null;
        }
        Bitmap buffer = backBuffer;
        if (buffer == null) {
            return null;
        }
        try {
            // viewRect is shared state that this method overwrites.
            Rect rect = viewRect;
            if (isBack) {
                rect.set(buffer.getWidth() / 2, 0, backBuffer.getWidth(),
                        backBuffer.getHeight());
            } else {
                rect.set(0, 0, buffer.getWidth() / 2,
                        backBuffer.getHeight());
            }

            final Canvas c = canvas;
            // Only the target half of the back buffer is cleared, so the other page survives.
            c.setBitmap(backBuffer);
            c.save();
            c.clipRect(rect);
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.restore();

            if (isBack) {
                rect.set(getWidth() / 2, 0, getWidth(), getHeight());
            } else {
                rect.set(0, 0, getWidth() / 2, getHeight());
            }
            // 원본 이미지 영역
            final Rect rectLarge = clipRect;
            rectLarge.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // 0 오류 체크
            int w = bitmap.getWidth() <= 1 ? 1 : bitmap.getWidth();
            int h = bitmap.getHeight() <= 1 ? 1 : bitmap.getHeight();
            // Aspect fit into the half view. A 1080x1920 view gives a 540x1920 half. A 1000x1500
            // bitmap then scales by min(0.54, 1.28) = 0.54 to 540x810 and is centred vertically at
            // top+555.
            float scaleX = rect.width() / (float) w;
            float scaleY = rect.height() / (float) h;
            float scale = Math.min(scaleX, scaleY);
            // The compound assignment truncates the scaled size to int.
            w *= scale;
            h *= scale;
            rect.top += (rect.height() - h) / 2;
            rect.bottom = rect.top + h;

            // The left page is pushed to the right edge of its half and the right page stays at
            // the left edge, so both meet in the middle.
            if (!isBack) {
                rect.left += rect.width() - w;
                rect.right = rect.left + w;
            } else {
                rect.right = rect.left + w;
            }

            // In this EPUB case the image is stretched to the full half or full view, which
            // discards the aspect fit above.
            if (isEpubWithImages() && isAppFlagOn()) {
                if (autoSize) {
                    if (isBack) {
                        rect.set(getWidth() / 2, 0, getWidth(), getHeight());
                    } else {
                        rect.set(0, 0, getWidth() / 2, getHeight());
                    }
                } else {
                    rect.set(0, 0, getWidth(), getHeight());
                }
            }

            // Drawing into the shared back buffer is serialised on lock.
            synchronized (lock) {
                c.save();
                c.clipRect(rect);
                c.drawBitmap(bitmap, rectLarge, rect, getPaint());
                c.restore();
                return backBuffer;
            }
        } catch (Exception ex) {
            return backBuffer;
        }
    }

    protected int calcImageLinesForSize(Point size, int mode) {
        // A null size gives one line.
        if (size == null) return 1;
        try {
            return calcImageLines(size.x, size.y, mode);
        } catch (Exception e) {
            return 1;
        }
    }

    public boolean isBold() {
        return bold;
    }

    /**
     * Returns true only for the EPUB-with-images path, which draws the frame directly.
     */
    public boolean redraw() {
        if (isEpubWithImages()) {
            drawFrame(getRow());
            return true;
        }

        if (isDoubleBuffered()) {
            invalidateBuffer();
            displayImage();
        } else {
            invalidateScreen();
        }
        return false;
    }

    protected void postDrawImage(final String text, final int limit, final Bitmap lastBitmap, final String bitmapStyle, final String textStyle, final HighlightType highlightType) {
        TEzViewText textView = this;
        postRunnableDeferred(() -> textView.renderImage(text, limit, lastBitmap, bitmapStyle, textStyle, highlightType));
    }

    @Override
    public void onBeforeRedraw(boolean fitToScreen) {
        // Block info is removed once and the reference is cleared, so repeated calls are no-ops.
        if (currentPage2 != null) {
            removeBlockInfo(fitToScreen);
            currentPage2 = null;
        }
    }

    public boolean stopBlockFling(boolean playNextThen) {
        try {
            BlockListener temp = pendingTask;
            if (temp != null)
                return temp.stopFling(playNextThen);
        } catch (Exception ignored) {
        } finally {
            isEpubFlow();
        }
        return false;
    }

    // 변환
    public void convertFile(final String currentPath) {
        try {
            // Pending queued tasks are reset before the conversion target is built.
            SerialTaskQueue queue = animator;
            if (queue != null) queue.reset();
            FileRecord record = FileRecord.parse(currentPath);
            if (record == null) return;
            final String fileName = AppUtils.getString(getContext(), 2131820658)
                    + "_" + AppUtils.getFileName(record.buildJoinedPath(false, true, "/"));
            // Only EPUB or TEXT targets proceed. Any other type sends a conversion type error and
            // shows no dialog.
            final FileType type = FileType.fromName(fileName);
            if (type != FileType.EPUB &&
                    type != FileType.TEXT) {
                sendMessage(MessageCode.WM_MSG_CONVERT_TYPE_ERROR);
                return;
            }
            new SwitchOptionsDialog(getRootActivity(), new SwitchOptionsDialog.SwitchOptionsListener() {
                @Override
                public void onClosed(SwitchOptionsDialog dialog) {
                    super.onClosed(dialog);
                }

                @Override
                public void onConfirmed(SwitchOptionsDialog dialog, boolean x2, boolean forceDelete) {
                    try {
                        TEzViewText.loadTextInto(TEzViewText.this, fileName, x2, forceDelete);
                    } catch (Exception ignored) {
                    }
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    public int rowToPixel(int row) {
        if (row >= getCount()) {
            row = getCount() - 1;
        }
        // The row is clamped to 0..count-1 before scaling. With no lines the row becomes -1 and
        // the result is 0.
        row = (row < 0 ? 0 : row) * getTextWidth();
        return row >= 0 ? row : 0;
    }

    public boolean isSwipeEnabled() {
        return getOption().enableSwipe || !isTagEnabled();
    }

    public void resetPageBitmap() {
        pageBitmap = null;
        ensureBitmapDefault();
    }

    /**
     * Does nothing unless the text is fixed. The locked variant releases the refresh lock instead
     * of ending an update.
     */
    public void applyTextChange() {
        if (!isTextFixed()) {
            return;
        }

        if (isEpubWithImages()) {
            redraw();
        } else {
            advanceRowSafely();
            resetPageCaches();
            endUpdate();
        }
    }

    public boolean handleCurrentPageText() {
        return handlePageText(getRow());
    }

    public boolean isTapEnabled() {
        if (!isTagEnabled()) return false;
        return getOption().enableTap;
    }

    public void clearCharWidths() {
        Arrays.fill(charWidths, 0.0f);
    }

    public void applyTextChangeLocked() {
        if (!isTextFixed()) {
            return;
        }

        if (isEpubWithImages()) {
            redraw();
        } else {
            advanceRow();
            resetPageCaches();
            releaseRefreshLock();
        }
    }

    @Override
    public void finishOpen() {
        // isCursorVisible is cleared in finally even if a step throws. When it was set, TTS start
        // is posted 500 ms later. super.finishOpen always runs last.
        try {
            setWorking(false);
            flushCache();
            resetPageCaches();
            clearCache();
            setZoomEnabled(false);
            setModified(false);
            setZoom(1.0f);
            refreshGenFuri();
            stopTts(false);

            if (isCursorVisible) {
                isCursorVisible = false;
                sendMessageDelayed(MessageCode.WM_NOTI_TTS_START, 500L);
            }
        } catch (Exception ignored) {
        } finally {
            isCursorVisible = false;
        }
        super.finishOpen();
    }

    // 현재 페이지 범위의 텍스트(최소 2048자)를 모아 넘긴다
    public boolean handlePageText(int startRow) {
        try {
            int endRow = getPageLine() + startRow;
            if (endRow >= getCount()) {
                endRow = getCount() - 1;
            }
            if (endRow < startRow) {
                endRow = startRow;
            }

            int pos1 = rowToTop(startRow);
            int pos2 = rowToTop(endRow);

            int start = findLineStart2(pos1);
            int end = findNextLineStart(pos2);

            TextBuffer buffer = new TextBuffer();
            copyCharRange(buffer, start, end);

            // An empty first range returns false without calling the handler.
            if (buffer.size() <= 0) {
                return false;
            }

            do {
                start = findLineStart2(start);
                end = findNextLineStart(end);
                copyCharRange(buffer, start, end);
            } while (buffer.size() < 2048 && end < textBuffer.size() - 1);

            return textHandler.handleRange(buffer.asString(), start, end);
        } catch (Exception ignored) {
            return false;
        }
    }

    // 한 페이지 앞/뒤로 이동할 줄 위치
    public int getPageMoveLine(int pos, boolean forward) {
        int result;
        try {
            if (lineList == null) {
                return -1;
            }
            int line = getPageLine();
            // In two-page mode one move spans two pages.
            if (autoSize) {
                line = getPageLine() * 2;
            }
            pos = forward ? pos + line : pos - line;

            // When locked by the option, a move is one line short, so one line overlaps. With 20
            // lines per page, pos 40 forward gives 60, then 59.
            if (!isEpubWithImages()
                    && isLockedByOption()) {
                if (!forward) {
                    ++pos;
                } else {
                    --pos;
                }
            }

            // lastTouchTime becomes the time since the previous page move. animStartTime holds the
            // time of that move.
            if (lastDrawTime > 0) {
                animStartTime = lastDrawTime;
                lastTouchTime = System.currentTimeMillis() - animStartTime;
            }
            lastDrawTime = System.currentTimeMillis();

            result = adjustLine(pos, forward);
            if (result > (getPageMax() - 1) * line) {
                result = (getPageMax() - 1) * line;
            }
        } catch (Exception e) {
            return -1;
        }
        return result < 0 ? 0 : result;
    }

    public boolean isNightMode() {
        return getOption().nightMode;
    }

    public void updateTouchInterval() {
        lastTouchTime = System.currentTimeMillis() - animStartTime;
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        BitmapUtils.recycleBitmap(bitmap);
    }

    public boolean isZoomEnabled() {
        return getOption().enableZoom;
    }

    @Override
    public void release() {
        stopAutoScroll();
        super.release();
    }

    @Override
    public void onFileOpenRequested(String path, int pos, int flag) {
        openFile(path, pos);
    }

    public boolean isEpubProgressActive() {
        if (getView() == null) return false;
        return getFileType() == FileType.EPUB &&
                FileBrowser.getProgressDialog().isActive();
    }

    public void applyFontStyle() {
        try {
            int mode = combineFlags(getFontBold(), getFontItalic());
            setTypefaceStyle(getTextView().getTypeface(), mode);
        } catch (Exception ignored) {
        }
    }

    // jump to chapter : by id
    public int findSectionById(int id) {
        // Ids at or below -1000 encode an index as id / -1000 with integer truncation. For
        // example, -3000 gives 3 and -1999 gives 1. Any other id returns -1.
        int index;
        if (id <= -1000) {
            index = id / -1000;
        } else {
            index = -1;
        }
        if (index != -1) {
            String sid = AppUtils.toPaddedHex(index);
            return getSection().indexOf(sid);
        }
        return -1;
    }

    public boolean isRubyEnabled() {
        return rubyEnabled;
    }

    public void onTextChanged() {
        applyTextChange();
    }

    @Override
    protected void finalize() {
        try {
            stopAutoScroll();
        } catch (Exception ex) {
            // error..
        }
    }

    public void applyGenFuri() {
        try {
            // The flag is cleared first, so every early return leaves it false. Relayout happens
            // only for valid text.
            genFuriApplied = false;
            if (!isRubyUse())
                return;
            if (!isRubyEnabled())
                return;

            genFuriApplied = isTextValid();
            if (!genFuriApplied) return;

            reloadTypeface();
            layoutHelper.clear();
            TextCache.reset();
            recycleNextBitmap();
            recyclePrevBitmap();
            resetPageLayout();
            refreshAll();
            invalidateBuffer();
            updateMetrics();
            getTextInfo();
            relayout(false, false, true);
        } catch (Exception e) {
        }
    }

    public void resetPageLayout() {
        pageCache.clearPages();
        resetLayout2();
        flushCache();
    }

    // jump to chapter : by keyword
    public int findSectionByKey(String pattern) {
        // A null pattern throws here. A pattern without the "@@~" prefix gets it added before the
        // TOC lookup.
        if (!pattern.startsWith("@@~")) {
            pattern = "@@~" + pattern;
        }
        return getSection().indexOf(
                AppUtils.toPaddedHex(
                        FileBrowser.getProgressDialog().getBookInfo().getToc().findIndex(pattern)
                )
        );
    }

    public boolean isGenFuriApplied() {
        return genFuriApplied;
    }

    public void onTextChangedLocked() {
        applyTextChangeLocked();
    }

    public AutoCrop getAutoCrop() {
        if (!MyApp.settings.isAutoCropEnabled()) {
            return AutoCrop.NONE;
        }
        return getOption().emphasisStyle;
    }

    @Override
    public int getBackColorInt_Real() {
        // An unparsable colour string falls back to backColorInt.
        try {
            return Color.parseColor(getBackColor_Real());
        } catch (Exception ignored) {
        }
        return backColorInt;
    }

    // 앱 테마 설정이 우선
    @Override
    public String getBackColor_Real() {
        if (MyApp.settings.useThemeBackColor()) {
            if (MyApp.settings.isLightTheme(getContext())) {
                String res = MyApp.settings.getLightBackColor();
                if (res.isEmpty())
                    res = "#FFFFFF";
                return res;
            } else {
                String res = MyApp.settings.getDarkBackColor();
                if (res.isEmpty())
                    res = "#000000";
                return res;
            }
        }
        return backColor;
    }

    public int getBackImageAlpha() {
        return getOption().zoomPercent;
    }

    public boolean getBackImageBW() {
        return getOption().fullscreen;
    }

    public String getBackImageColor() {
        return getAverageColor(backImage);
    }

    public String getBackImageFile() {
        return getOption().fontName;
    }

    public BackgroundLayout getBackImageMode() {
        return getOption().imageFit;
    }

    public int getBackImageRes() {
        return getOption().rotation;
    }

    public TextSplitMode getBlockInfo() {
        return currentPage2;
    }

    @Override
    public Canvas getCanvas() {
        return drawCanvas;
    }

    public boolean getChangeHanja() {
        return getOption().italic;
    }

    public boolean getChangeJapan() {
        return getOption().underline;
    }

    public float getCharHeight() {
        return lineHeight;
    }

    public int getCharSpace() {
        return getOption().offsetX;
    }

    public int getCount() {
        if (lineList == null)
            return 0;
        return lineList.size();
    }

    public String getCurrentImage() {
        return cachedText;
    }

    public String getCurrentImage_ZipSrc() {
        return cachedTag;
    }

    public CursorHandle getCursorEnd() {
        return cursor;
    }

    public CursorHandle getCursorStart() {
        return leftCursor;
    }

    // 화면에 보이는 첫 줄과 마지막 줄
    public Point getDrawCache_Line() {
        // cursorRow is a pixel position. If it no longer maps to the current row, it is rebuilt
        // from the row's pixel start plus the position offset.
        int row = cursorRow;
        if (pixelToColumn(row) != getRow()) {
            row = rowToPixel(getRow()) + getPositionPixel();
        }

        Point p = new Point();
        int pixels = (int) clientHeight + row;
        // The visible extent comes from the client width in vertical layout and from the height
        // otherwise.
        if (vertical) {
            pixels = (int) clientWidth + row;
        }

        p.x = pixelToColumn(row);
        p.y = pixelToColumn(pixels - getPixelOffset(pixels));

        if (isEpubWithImages()) {
            p.x = p.y = getPage();
        }

        // End indices are clamped so that 0 <= x <= y <= count-1. An empty list gives (0,0).
        if (p.y < p.x) p.y = p.x;
        if (p.x < 0) p.x = 0;
        if (p.y >= getCount()) p.y = getCount() - 1;
        if (p.y < 0) p.y = 0;

        return p;
    }

    public EncodeType getEncodeType() {
        return getOption().ttMode;
    }
}
