package com.alvario.easyview.ezview;

import tts.text.CharTracker;
import tts.text.DrawInfo;
import tts.text.LineInfo;
import tts.text.TextPage;
import tts.text.TextSettings;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.browser.RefreshMode;
import app.config.ColorUtils;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.html.CharUtil;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.state.ViewState;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.text2.TextEncoding;
import app.viewer.option.Command;
import com.alvario.easyview.ezview.GestureListener;
import app.viewer.option.ScrollUnit;
import com.alvario.easyview.MyApp;
import app.viewer.FileBrowser;
import app.viewer.TabRefreshHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import layout.LayoutMode;
import textutil.TextUtils2;

public class TEzViewText extends TEzViewBase {

    private boolean fitToWidth;
    private final DashPathEffect dashEffect;
    private final List lineList;
    private final TextSettings textSettings;
    private final PageAdapter pageCache;
    private final AttributeMap parseState;
    private final DrawInfo drawInfo;
    private final CharTracker lineTracker;
    private final CharTracker bottomMargin;
    private final Rect clipRect;
    private final Rect bitmapSrc;
    private final Rect bounds;
    public TextBuffer textBuffer;
    public float textScale;
    public boolean bold;
    public int charPosition;
    public int currentRow;
    public int scrollOffset;
    public int cursorRow;
    public boolean autoScrolling2;
    public boolean vertical;
    public LayoutMode writingMode;
    public Paint textPaint;
    private int bookmarkOffset;
    private int cellSize;
    private int lineHeight;
    private int fontHeight;
    private float ascentPx;
    private float descentPx;
    private float topPx;
    private float bottomPx;
    private float baselinePx;
    private float halfLinePx;
    private int columnCount;
    private int columnCount2;
    private boolean autoSize;
    private boolean isDrawing;
    private Timer autoScrollTimer;
    private boolean autoScrolling3;
    private AutoScrollTask autoScrollTask;
    private int animSteps;
    private ViewState.Entry stateEntry;
    private String backColorHex;
    private boolean autoScroll;
    private boolean autoScroll2;
    private final Object lock;

    /**
     * Returns false without changing anything while a load is in progress. Any exception,
     * including running out of memory, also makes it return false.
     */
    public synchronized boolean openText(final TextBuffer iText, final List<LineInfo> iLineMap, final AttributeMap iMap, final String iAppColor, final int iStartOffset) {
        if (isLoading()) {
            return false;
        }
        FileRecord lRecord = null;
        int lStartOffset = charPosition;
        try {
            iText.copyStateTo(textBuffer);
            section.clear();
            section.load(iMap);
            lineList.clear();
            lineList.addAll(iLineMap);
            charPosition = lStartOffset;
            scrollOffset = lStartOffset;
            // cursorRow is derived from the starting offset before any saved record can move
            // charPosition.
            cursorRow = toPageRow(getStartOffset(charPosition));
            FileRecord rec = FileRecord.parse(getFileName());
            // A record parsed from the file name with a nonnegative min page overrides the start
            // position and sets the bookmark offset.
            if (rec != null && rec.getMinPage() >= 0) {
                charPosition = rec.getMinPage();
                bookmarkOffset = rec.getCurrentPage();
            }
            // The recent record is consulted only when no start position was found.
            if (charPosition < 0) lRecord = FileBrowser.getProgressDialog().getRecentRecord(getContext());
            if (lRecord != null && !lRecord.isUnchanged()) {
                StorageEntry entry = new StorageEntry(getContext(), lRecord.getFirstSegment());
                if (entry.exists()) {
                    lRecord.setLastModified(entry.lastModified());
                }
                lRecord.setMinPage(charPosition).setCurrentPage(bookmarkOffset)
                        .setFileSize(textBuffer.size())
                        .setCreatedAt(System.currentTimeMillis())
                        .setTextType(getEncodeType())
                        .setAppType(getAppFile().getTypeName());
                MyApp.app.saveFileRecord(getContext(), lRecord);
                // The file name becomes the serialized record, and the old name is set to match it
                // so that both stay equal after opening.
                setFileName(lRecord.toString());
                setFileNameOld(getFileName());
            }
            MyApp.app.currentFileName = getFileName();
            MyApp.app.lastFileName = getFileName();

            // scrollOffset is synced again because charPosition may have been replaced above.
            scrollOffset = charPosition;
            GestureListener listener = this.onListener;
            if (listener != null) {
                // A listener that returns true takes over the history update, so it is skipped
                // here.
                boolean overrideOpen = listener.onOpenFile(getFileName(), charPosition);
                if (!overrideOpen) {
                    MyApp.app.updateHistory(getContext(), getFileName(), false, false, true, true);
                }
            } else {
                MyApp.app.updateHistory(getContext(), getFileName(), false, false, true, true);
            }
            openStatus = 0;
            FileBrowser.getCache().setPageIndex(0);
            MenuTab menuTab = MenuTab.MENU_TAB_HISTORY;
            if (TabRefreshHelper.needsReload(menuTab)) {
                TabRefreshHelper.setReloadState(menuTab, RefreshMode.INVALIDATE);
            }
        } catch (OutOfMemoryError e) {
            return false;
        } catch (Exception ignored) {
            return false;
        } finally {
            // openStatus is set to 0 only on the success path. If it is still nonzero here, the
            // caller's buffer is cleared.
            if (0 != openStatus) {
                iText.clear();
            }
        }
        return true;
    }

    public void startAutoScroll() {
        beginAutoScroll(false);
    }

    public void setEncodeType(final TextEncoding iEncoding) {
        bold = TextDecoder.isUnicodeEncoding(iEncoding);
    }

    public void drawCenterLine(final Canvas canvas, final boolean isRTL, final Paint paint) {
        try {
            int curColor = paint.getColor();
            Paint.Style style = paint.getStyle();
            float curWidth = paint.getStrokeWidth();
            try {
                paint.setColor(this.getOption().indent);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                textPaint.setPathEffect(null);
                float top = getMarginTop();
                float centerX = (canvas.getWidth() - 2) / 2.0f;
                float rightMargin = getMarginTop();
                float bottomMargin = getMarginBottom();
                if (top < 0) {
                } else {
                    textPaint.setColor(this.getOption().shift);
                    textPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(centerX, 0, centerX + 2, clientHeight + 0.0f, textPaint);
                }
            } finally {
                paint.setColor(curColor);
                paint.setStyle(style);
                paint.setStrokeWidth(curWidth);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns -1 for a null or empty name, a name that does not parse, or a parse error.
     */
    public int getFileIndex(final String name) {
        if (name != null && !name.isEmpty()) {
            try {
                FileRecord file = FileRecord.parse(name);
                return null == file ? -1 : file.getMinPage();
            } catch (Exception ignored) {
                return -1;
            }
        }
        return -1;
    }

    public void openFile(final String iFileName, final int iStartPage) {
        openFileOrRequest(TEzViewBase.defaultEnabled, iFileName, iStartPage);
    }

    public void beginAutoScroll(final boolean useBlindLine) {
        try {
            stopAutoScroll();
            if (getAutoScrollType() == ScrollUnit.NONE) {
                return;
            }
            // The tick period is autoScrollTime divided by cellSize. For example, 3000 / 40 gives
            // a tick every 75 ms. A cellSize of 0 throws, and the outer catch then leaves auto
            // scroll stopped without any message.
            pendingCommand = autoScrollTime / cellSize;
            pendingArg = 0;
            animSteps = -1;
            ScrollUnit scrollMode = getAutoScrollType();
            final boolean blindMode = isBlindLineMode();
            if (blindMode && scrollMode != ScrollUnit.NONE) {
                scrollMode = ScrollUnit.BLIND_LINE;
            }
            applyPageMode(scrollMode, useBlindLine);
            // The clamp runs after applyPageMode, so whatever period that call leaves is still
            // raised to at least 10 ms.
            if (pendingCommand < 10) {
                pendingCommand = 10;
            }
            autoScrollState = getAutoScrollType();
            scrollStopRequested = false;
            autoScrolling3 = false;
            autoScrollTarget = MyApp.app.getAutoScrollStep();
            autoScrollCounter = 0;
            touchStamp = System.currentTimeMillis() + pendingArg;
            sendMessage(MessageCode.WM_AUTO_SCROLL_START);
            // Pixel mode does not use a Timer. The task is started and run directly on the calling
            // thread.
            if (scrollMode == ScrollUnit.PIXEL) {
                autoScrollTask = new AutoScrollTask();
                autoScrollTask.startScroll(0, 100000);
                autoScrollTask.run();
            } else {
                autoScrollTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The scroll type is read again on every tick, so switching it to NONE
                        // ends the scroll on the next tick through the STOP command below.
                        ScrollUnit barType = getAutoScrollType();
                        if (blindMode && barType != ScrollUnit.NONE) {
                            barType = ScrollUnit.BLIND_LINE;
                        }
                        if (!scrollStopRequested) {
                            if (barType != ScrollUnit.NONE && pendingCommand > 0) {
                                // A tick that finds a command still busy is skipped rather than
                                // queued, so slow commands never pile up.
                                if (isCommandBusy(TEzViewText.this)) {
                                    return;
                                }
                                try {
                                    // The stop conditions are checked again after the busy check,
                                    // because another thread may have changed them in between.
                                    if (scrollStopRequested || barType == ScrollUnit.NONE || pendingCommand <= 0) {
                                        postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
                                        return;
                                    }
                                    TEzViewText.setForceRefresh(TEzViewText.this, true);
                                    MyApp.app.keepScreenOn();
                                    MyApp.app.resetIdleTimer();
                                    switch (barType) {
                                        case PIXEL:
                                            postCommandNow(Command.CMD_AUTO_SCROLL_PIXEL);
                                            break;
                                        case LINE:
                                            postCommandNow(Command.CMD_AUTO_SCROLL_LINE);
                                            break;
                                        case PAGE:
                                            postCommandNow(Command.CMD_AUTO_SCROLL_PAGE);
                                            break;
                                        case BLIND_LINE:
                                            postCommandNow(Command.CMD_AUTO_SCROLL_BLIND);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception ignored) {
                                } finally {
                                    // Force refresh is held only while the command is posted, and
                                    // it is reset even if posting throws.
                                    TEzViewText.setForceRefresh(TEzViewText.this, false);
                                }
                                return;
                            }
                        }
                        postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
                    }
                };
                autoScrollTimer.schedule(task, pendingArg, pendingCommand);
            }
        } catch (Exception e) {
        }
    }

    public void notifyPageChanged() {
        onPageChanged(getPageStartPos(-1));
    }

    public boolean drawPage(Canvas canvas, int k) {
        return drawPageInternal(canvas, k, false);
    }

    public int getPixelOffset(int i1) {
        i1 = (i1 == -1) ? 0 : i1;
        // The text height must be nonzero even in vertical mode, because the row remainder is
        // computed first. For example, i1 = 45 with height 20 gives -5, and -1 is treated as 0.
        int rowOffset = i1 % getTextHeight();
        return -(vertical ? i1 % getTextWidth() : rowOffset);
    }

    public boolean isBlindLineActive() {
        // True only during auto scroll in BLIND_LINE state once animSteps is 0 or more.
        // beginAutoScroll resets animSteps to -1.
        return isAutoScrolling() ? (animSteps < 0 ? false : autoScrollState == ScrollUnit.BLIND_LINE ? true : false) : false;
    }

    public void openFileOrRequest(final boolean useOpenAt, final String fileName, final int page) {
        FileRecord record;
        try {
            record = FileRecord.parse(fileName);
            if (null == record) {
                return;
            }
            // A file that passes the age check is reopened through a request message that carries
            // the page. Otherwise it is opened directly.
            if (FileUtils.isValidFileAge(getContext(), record.getFirstSegment(), 0L)) {
                record.setMinPage(page);
                String[] args = new String[]{record.toString()};
                sendMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO, args);
            } else {
                if (useOpenAt) {
                    openFileAt(fileName, page);
                } else {
                    openDocument(fileName, page);
                }
            }
        } catch (Exception e) {
        }
    }

    public void onPageChanged(int iPage) {
    }

    public boolean drawPageInternal(Canvas canvas, int k, boolean flag) {
        if (isScreenOff()) {
            return false;
        }
        try {
            isDrawing = true;
            lineTracker.reset();
            int row = currentRow;
            Point p1;
            // A negative k draws from the cached line range. Otherwise k is clamped into
            // 0..pageMax-1, and when pageMax is 0 it ends at 0.
            if (k < 0) {
                p1 = getDrawCache_Line();
            } else {
                if (k >= getInfo_PageMax()) {
                    k = getInfo_PageMax() - 1;
                }
                if (k < 0) {
                    k = 0;
                }
                // The first row of page k is pageLine * k. For example, 30 lines per page and k =
                // 2 start at row 60.
                row = getPageLine() * k;
                p1 = pointOfRow(row);
            }
            int leftFileIndex = p1.x;
            int rightFileIndex = p1.y;
            if (k >= 0) {
                if (rightFileIndex >= getCount()) {
                    rightFileIndex = getCount() - 1;
                }
                if (k > 0) {
                    if (isTagEnabled() && rightFileIndex - getPageLine() >= 0) {
                        drawPages(leftFileIndex - getPageLine(), rightFileIndex - getPageLine());
                    }
                    canvas.drawColor(getBackColorInt());
                }
                drawPages(leftFileIndex, rightFileIndex);
            } else if (flag) {
                drawPages(leftFileIndex, rightFileIndex);
            }
            int startY = getPaddingTop() + getOption().paddingRight;
            int columnOffset;
            if (vertical) {
                columnOffset = getPaddingLeft() + getMarginLeft() + getPositionPixel();
                // Right-to-left vertical text starts at the right edge inside the padding and
                // margin, and then steps left one column per line.
                if (writingMode == LayoutMode.VERT_RTL) {
                    columnOffset = (int) ((clientWidth - (getPaddingRight() + getMarginRight()) - getTextWidth() + getLineSpace_Real())) - getPositionPixel();
                }
            } else {
                // Horizontal text is shifted up by the rows between the target row and the first
                // drawn line. For example, row 62, leftFileIndex 60 and text height 40 shift it up
                // by 80 px.
                startY = startY + getPositionPixel() - ((row - leftFileIndex) * getTextHeight());
                columnOffset = 0;
            }
            try {
                canvas.save();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                float rectLeft = getPaddingLeft() + getMarginLeft();
                float rectTop = getPaddingTop() + getMarginTop();
                float rectRight = clientWidth;
                float rectBottom = clientHeight - (getPaddingBottom() + getMarginBottom());
                // When neither auto scrolling nor a pixel offset is active, the bottom clip is cut
                // to whole rows so a partly visible last line is hidden. For example, with text
                // height 40, 10 rows, top 20 and line space 4: 40*11+20-4 = 456 > 450, so the
                // bottom becomes 420.
                if (!autoScrolling2 && getPositionPixel() == 0) {
                    int pc = columnCount2;
                    if (!vertical && getTextHeight() * (pc + 1) + rectTop - getLineSpace_Real() > rectBottom)
                        rectBottom = getTextHeight() * pc + rectTop;
                }
                canvas.clipRect(rectLeft, rectTop, rectRight, rectBottom);
                // XOR blending is used only for this pass. The finally block puts SRC back, even
                // when drawing fails.
                textPaint.setBlendMode(BlendMode.XOR);
                boolean tagEnabled = isTagEnabled();
                List list = new ArrayList();
                // The mark range is widened by a page of lines on each side, because autoSize also
                // looks up the item at trailing + pageLine.
                List list2 = findMarksInRange(leftFileIndex - 2 - getPageLine(), rightFileIndex + 3 + getPageLine());
                int lineIndex = 0;
                boolean isBlindLine = false;
                boolean markBoundary = false;
                // The loop also stops at once when leftFileIndex is negative, so a missing line
                // position draws no text. Each drawn line advances startY by one text height, or
                // moves one text width across in vertical mode.
                for (int fileIndex = leftFileIndex; (fileIndex >= 0) && (fileIndex <= rightFileIndex); fileIndex++) {
                    int trailing;
                    if (!blindSuspended && isBlindLineActive() && lineIndex <= animSteps) {
                        // lines already revealed by the blind scroll come from the next page
                        int blindLineOffset = getPageLine();
                        if (autoSize) {
                            blindLineOffset = getPageLine() * 2;
                        }
                        trailing = blindLineOffset + leftFileIndex + lineIndex;
                    } else if (!blindSuspended && isBlindLineActive() && lineIndex == animSteps + 1) {
                        // from the blind boundary on, the old page is drawn dimmed
                        trailing = fileIndex;
                        isBlindLine = true;
                        markBoundary = true;
                    } else {
                        trailing = fileIndex;
                    }
                    lineIndex++;
                    TextPage page = pageCache.getPage(trailing);
                    if (page != null) {
                        lineTracker.add(page.getCharRange());
                        if (page.getBitmap() != null) {
                            if (isBlindLine) {
                                int paintAlpha = textPaint.getAlpha();
                                textPaint.setAlpha(153);
                                canvas.drawBitmap(page.getBitmap(), columnOffset, startY, textPaint);
                                textPaint.setAlpha(paintAlpha);
                            } else {
                                canvas.drawBitmap(page.getBitmap(), columnOffset, startY, textPaint);
                            }
                        }
                        if (tagEnabled && isEpubWithImages()) {
                            PageItem item = findPage(list2, trailing);
                            if (item != null) {
                                // The "L@"/"R@" keys make sure that in horizontal mode an image
                                // spanning several lines is drawn only once per column. In
                                // vertical mode it is drawn for every line.
                                if (!list.contains("L@" + item.getSource())) {
                                    list.add("L@" + item.getSource());
                                    if (!vertical) {
                                        drawPageImage(item, false, canvas, columnOffset, startY, false, trailing);
                                    }
                                }
                                if (vertical) {
                                    drawPageImage(item, true, canvas, columnOffset, startY, false, trailing);
                                }
                            }
                            if (autoSize) {
                                PageItem rightItem = findPage(list2, getPageLine() + trailing);
                                if (rightItem != null) {
                                    if (!list.contains("R@" + rightItem.getSource())) {
                                        list.add("R@" + rightItem.getSource());
                                        if (!vertical) {
                                            drawPageImage(rightItem, false, canvas, columnOffset, startY, true, trailing + getPageLine());
                                        }
                                    }
                                    if (vertical) {
                                        drawPageImage(rightItem, true, canvas, columnOffset, startY, true, trailing + getPageLine());
                                    }
                                }
                            }
                        }
                        if (vertical) {
                            if (markBoundary) {
                                float ofst = columnOffset;
                                if (writingMode == LayoutMode.VERT_RTL) {
                                    ofst += (float) getTextWidth();
                                }
                                drawGrid(canvas, ofst);
                                markBoundary = false;
                            }
                            if (writingMode == LayoutMode.VERT_RTL) {
                                columnOffset -= getTextWidth();
                            } else {
                                columnOffset += getTextWidth();
                            }
                        } else {
                            if (markBoundary) {
                                drawGrid(canvas, startY);
                                markBoundary = false;
                            }
                            startY += getTextHeight();
                        }
                    }
                }
                if (autoSize && getSplitLine()) {
                    int curColor = textPaint.getColor();
                    Paint.Style style = textPaint.getStyle();
                    float curWidth = textPaint.getStrokeWidth();
                    try {
                        // center line
                        textPaint.setColor(this.getOption().shift);
                        textPaint.setStyle(Paint.Style.STROKE);
                        textPaint.setStrokeWidth(1);
                        textPaint.setPathEffect(dashEffect);
                        // The split line sits in the middle of the area between the margins. For
                        // example, width 1000 with margins 40 and 60 puts it at 40 + 450 = 490.
                        float x = (clientWidth - getMarginLeft() - getMarginRight()) / 2f;
                        x = getMarginLeft() + x;
                        canvas.drawLine(x, 0, x, clientHeight, textPaint);
                    } finally {
                        textPaint.setColor(curColor);
                        textPaint.setStyle(style);
                        textPaint.setStrokeWidth(curWidth);
                        textPaint.setPathEffect(null);
                    }
                }
            } finally {
                canvas.restore();
                textPaint.setBlendMode(BlendMode.SRC);
            }
        } catch (Exception e) {
            return false;
        } finally {
            isDrawing = false;
        }
        return true;
    }

    public int pixelToColumn(int iPixel) {
        // Uses integer division, so partial columns are dropped. The text width must be nonzero.
        return (int) iPixel / getTextWidth();
    }

    public boolean hasMarks() {
        // markText must not be null.
        return getOption().markCount > 0 || !getOption().markText.isEmpty();
    }

    public void refreshLayout(final boolean iResizeMargin, final boolean iCenter) {
        relayout(true, false, iResizeMargin, iCenter);
    }

    public void updateFontMetrics() {
        try {
            updatePaint();
            applyTextStyle();
            Paint.FontMetrics fontMetrics = obtainPaint().getFontMetrics();
            topPx = fontMetrics.top;
            bottomPx = fontMetrics.bottom;
            ascentPx = Math.abs(fontMetrics.ascent) + 2.0f;
            descentPx = Math.abs(fontMetrics.descent);
            float fullHeight;
            if (textPaint != null) {
                fullHeight = Math.abs(bottomPx - topPx) + 1.0f;
            } else {
                fullHeight = 0.0f;
            }
            // textScale is updated only for a positive height, so a null textPaint keeps the
            // previous scale. For example, top -30 and bottom 8 give a height of 39, and font size
            // 30 gives a scale of about 0.77.
            if (fullHeight > 0.0f) {
                textScale = getOption().font.size / fullHeight;
            }
            baselinePx = Math.abs(ascentPx + topPx) + 2.0f;
            halfLinePx = -Math.abs(ascentPx - Math.abs(topPx)) / 2.0f - 1.0f;
            float height = fontHeight = (int) (Math.abs(Math.abs(fontMetrics.descent - fontMetrics.ascent)) + 1.0f) + (int) baselinePx;
            // The line height is the font height plus spacing derived from that height.
            lineHeight = (int) (height + getLineSpacing(height));
        } catch (Exception e) {
        }
    }

    public int measureChars(char[] chars, int start, int length) {
        return TextDecoder.measureCharUnit(chars, start, length, this.isFixedWidth());
    }

    public int getStartOffset(int lineIndex) {
        return resolveLineOffset(lineIndex, false, false);
    }

    public void relayoutResizingMargin(final boolean iFirst, final boolean iSecond, final boolean iCenter) {
        relayout(iFirst, iSecond, true, iCenter);
    }

    public int snapToBreak(final int iLine, final boolean iForward) {
        try {
            if (iLine >= 0 && iLine < getCount() - 1) {
                if (!iForward && iLine > 0) {
                    for (int position = iLine - 1; position > 0 && position < getCount() - 1; position--) {
                        int start = ((LineInfo) lineList.get(position)).offset;
                        int end = ((LineInfo) lineList.get(position + 1)).offset;
                        if (start < end) {
                            boolean image = isTagEnabled();
                            while (start < end) {
                                CharUtil info;
                                if (image && (info = getCharInfo(textBuffer, start)) != CharUtil.NONE) {
                                    if (info != CharUtil.IMG) {
                                        start += 40;
                                        continue;
                                    }
                                } else {
                                    char ch = textBuffer.chars[start];
                                    if (TextUtils2.isSpaceOrTab(ch) || ch == '\r' || ch == '\n') {
                                        start++;
                                        continue;
                                    }
                                }
                                // the line holds visible content or an image
                                return position;
                            }
                        }
                    }
                    return iLine;
                }
                if (iForward && iLine < getCount() - 1) {
                    for (int position = iLine; position >= 0 && position < getCount() - 1; position++) {
                        int start = ((LineInfo) lineList.get(position)).offset;
                        int end = ((LineInfo) lineList.get(position + 1)).offset;
                        if (start < end) {
                            boolean image = isTagEnabled();
                            while (start < end) {
                                CharUtil info;
                                if (image && (info = getCharInfo(textBuffer, start)) != CharUtil.NONE) {
                                    if (info != CharUtil.IMG) {
                                        start += 40;
                                        continue;
                                    }
                                } else {
                                    char ch = textBuffer.chars[start];
                                    if (TextUtils2.isSpaceOrTab(ch) || ch == '\r' || ch == '\n') {
                                        start++;
                                        continue;
                                    }
                                }
                                return position;
                            }
                        }
                    }
                    return iLine;
                }
            }
        } catch (Exception e) {
        }
        return iLine;
    }

    public void updateTextColor() {
        String str = getOption().textColorToken;
        // An empty token, or the "@TEXT_COLOR" placeholder, falls back to the background color
        // before it is blended with backColor.
        if (str == null || str.isEmpty() || str.equals("@TEXT_COLOR"))
            str = getOption().backgroundColor;
        getOption().gap = Color.parseColor(ColorUtils.blend(str, backColor, 0.7f));
    }

    public void releaseRefreshLock() {
        try {
            // This is a nested lock count. The refresh runs only when the count reaches exactly 0.
            // An extra release resets the count to 0 without refreshing.
            int i = updateFlag - 1;
            updateFlag = i;
            if (i > 0) {
            } else if (i < 0) {
                updateFlag = 0;
            } else {
                stopAutoScrollAndNotify(false);
                clearCache();
                recycleNextBitmap();
                refreshView();
            }
        } catch (Exception e) {
        }
    }
}
