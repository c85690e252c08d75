package com.alvario.easyview.ezview;

import android.content.Context;
import ruby.RubySource;
import ruby.RubyHelper;
import loader.SourceLoader;
import tts.text.TagPos;
import render.PageRenderer;
import render.PageOverlay;
import render.PageIndicator;
import chars.CharUtils;
import chars.CharMeta;
import screen.ScreenUtil;
import files.FileAccess;
import tts.text.TextReader;
import markup.TextModeCheck;
import com.bumptech.glide.request.target.Target;
import imaging.ListTransform;
import com.bumptech.glide.request.RequestOptions;
import markup.LineMark;
import com.alvario.ezlib.component.TEzCursorButton;
import option.CursorGravity;
import imaging.BitmapFilter;
import imaging.DecodeOptions;
import imaging.DecodeTarget;
import imaging.ScaleMode;
import layout.DrawContext;
import layout.LayoutTrace;
import tts.text.TextAdapter;
import tts.text.TextPage;
import render.PageEntry;
import menu.MenuBuilder;
import define.ScreenSize;
import tts.text.CharRotation;
import tts.text.DrawInfo;
import selection.TextRange;
import com.alvario.easyview.R;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.content.Intent;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.widget.TextView;
import app.config.StorageHelper;
import app.config.Axis;
import app.files.FileType;
import app.image.AutoCrop;
import app.image.CropMode;
import app.image.BitmapUtils;
import app.reader.settings.PageType;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.option.PageDirection;
import app.viewer.option.ScrollMode;
import app.viewer.option.TapGestureDetector;
import com.alvario.easyview.MyApp;
import download.SerialTaskQueue;
import layout.LayoutMode;
import tts.text.HighlightType;
import tts.text.SpeechChunker;
import tts.text.TextSplitMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import archive.ArchiveExtractor;
import app.viewer.FileBrowser;
import app.doc.ReaderSession;
import app.text2.TextDecoder;
import app.text2.TextEncoding;
import app.files.FileRecord;
import app.files.FileUtils;
import app.viewer.option.TouchGesture;
import app.viewer.option.ActionCommand;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.TapZone;
import app.viewer.option.Visibility;
import app.html.CharUtil;
import app.html.HtmlParser;
import tts.text.LineInfo;
import tts.text.TextSettings;
import app.config.AppUtils;
import app.reader.settings.FileOpenMode;
import app.reader.settings.MessageCode;
import android.app.Activity;
import android.view.MotionEvent;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import app.config.ArgbColor;
import app.config.ColorUtils;
import app.html.StyleFlag;
import tts.text.DictionaryData;
import tts.text.Replacement;
import tts.text.TtsEngine;
import app.viewer.option.ReadingDirection;
import app.config.GestureConfig;
import app.viewer.option.ScrollUnit;
import app.html.TextAlign;
import app.doc.Book;
import app.doc.BaseEpubLoader;
import textutil.TextUtils2;
import app.viewer.FeatureGate;
import android.graphics.PointF;
import android.graphics.BlendMode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import com.bumptech.glide.Glide;
import app.files.StorageEntry;
import app.viewer.option.Command;
import app.image.BitmapDecoder;
import java.util.TimerTask;
import loader.GlideLoader;
import app.reader.settings.EpubImageSize;
import android.widget.ImageView;
import app.config.ContextUtils;
import app.viewer.MessageDispatcher;
import app.html.BookFormat;
import app.pageflip.BaseCurlView;
import app.reader.settings.LogFilter;
import app.reader.settings.PageTurnEffect;
import app.text.DataBuffer;
import app.viewer.option.SelectionUnit;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import app.image.BitmapConfigs;
import com.alvario.easyview.actViewText;
import app.browser.RefreshMode;
import app.cachesize.ThumbCache;
import app.config.ErrorCodeHolder;
import app.doc.Fb2ImageLoader;
import app.files.CachePolicy;
import app.files.FileExtensions;
import app.ftp.CacheManager;
import app.viewer.option.ReaderCallback;
import app.reader.settings.MenuTab;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;
import android.util.TypedValue;
import app.viewer.option.BackgroundLayout;
import com.alvario.easyview.dialog.SwitchOptionsDialog;
import java.util.Arrays;
import app.viewer.option.ArrangeMode;
import app.viewer.option.SearchMode;
import app.viewer.option.SpacingMode;
import app.viewer.option.SplitMode;
import app.viewer.option.TextParseMode;
import java.util.Locale;
import android.os.Message;
import download.ThreadUtil;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.view.GestureDetector;
import com.alvario.easyview.imageview.ImageViewBase;
import app.viewer.option.TouchAction;
import app.html.ComputedStyle;
import app.viewer.option.GestureEvent;
import tts.text.CharType;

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
        protected TextPage createItem() {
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

        @Override
        protected int getCount() {
            return TEzViewText.this.getCount();
        }

        @Override
        protected TextPage createPage() {
            return new PageBitmap();
        }

        @Override
        protected void onPageChanged() {
            TEzViewText.this.refreshPages();
        }

        @Override
        protected int getPageOffset(int index) {
            return TEzViewText.this.getStartOffset(index);
        }
    }


    // ---- layout state and the small helpers the drawing and paging code calls ----

    /** Lines are drawn one by one (no justification across the line). */
    private boolean lineByLine = false;
    private int backgroundColor = 0xFFFFFFFF;
    private String backColorText = "";
    private boolean blindSuspended = false;
    private int scrollState = 0;
    private boolean pageAnimation = false;
    private boolean needRedraw = false;
    private float pageWidth = 0.0F;
    private boolean forceImages = false;
    private boolean forceHorizontal = false;
    private boolean skipDraw = false;
    private boolean forceRefresh = false;
    private boolean layoutSuspended = false;
    private String textFile = "";
    private final PointF dragOffset = new PointF();

    static void setForceRefresh(TEzViewText view, boolean force) {
        view.forceRefresh = force;
    }

    static boolean isReady(TEzViewText view) {
        return view.ready;
    }

    public boolean isReady() {
        return ready;
    }

    static void setRedrawPending(TEzViewText view, boolean pending) {
        view.redrawPending = pending;
    }

    static void setDrawnAny(TEzViewText view, boolean drawn) {
        view.drawnAny = drawn;
    }

    /** Line feeds the arrangement mode keeps per source line feed (0: as in the file). */
    static int getLineCount(TEzViewText view) {
        return view.getTextArrange_LineCount();
    }

    static List getLineOffsets(TEzViewText view) {
        return view.lineInfoList;
    }

    /** Lays the text out again into lines, keeping the reading position. */
    private void relayout(boolean keepPos, boolean force, boolean resizeMargin, boolean center) {
        if (layoutSuspended && !force) {
            return;
        }
        int oldRow = currentRow;
        int pos = currentRow > 0 && currentRow < lineList.size() ? getStartOffset(currentRow) : charPosition;
        lineList.clear();
        getLineCalc().prepareAndLayout(textBuffer, lineList, section);
        if (keepPos) {
            // Rows that start at the same offset (a blank row before its line) keep the row shown.
            int row = oldRow > 0 && oldRow < lineList.size() && getStartOffset(oldRow) == pos ? oldRow : getRowOfIndex(pos);
            currentRow = row < 0 ? 0 : row;
        }
        clearCache();
        invalidate();
    }

    private void relayout(boolean keepPos, boolean force, boolean resizeMargin) {
        relayout(keepPos, force, resizeMargin, false);
    }

    public void refreshAll() {
        clearCache();
        pageCache.clear();
    }

    public void redrawPage() {
        pageCache.clearPages();
        invalidate();
    }

    private void refreshPages() {
        pageCache.clearPages();
        postInvalidate();
    }

    private void onPagesChanged() {
        postInvalidate();
    }

    private int getPageLength(int index) {
        int start = getStartOffset(index);
        int next = index + 1 < getCount() ? getStartOffset(index + 1) : textBuffer.size();
        return Math.max(0, next - start);
    }

    /** The first character of a line, or the end of the text past the last line. */
    private int resolveLineOffset(int lineIndex, boolean clampLow, boolean clampHigh) {
        if (lineList == null || lineList.isEmpty()) {
            return 0;
        }
        if (lineIndex < 0) {
            return 0;
        }
        if (lineIndex >= lineList.size()) {
            return textBuffer.size();
        }
        return ((LineInfo) lineList.get(lineIndex)).start;
    }

    private int lineToPos(int line) {
        return getStartOffset(line);
    }

    private int posToLine(int pos) {
        int line = getRowOfIndex(pos);
        return line < 0 ? 0 : line;
    }

    private int lineToPage(int line) {
        int perPage = Math.max(1, getPageLine());
        return line / perPage;
    }

    private int findLineOfPos(int pos, boolean clamp, boolean exact) {
        int line = getRowOfIndex(pos);
        if (line < 0 && clamp) {
            line = 0;
        }
        return line;
    }

    /** The pixel start of a row: cursorRow is a pixel position (getDrawCache_Line). */
    private int rowToPosition(int row) {
        return rowToPixel(row);
    }

    private int positionToRow(int position, boolean clamp) {
        return findLineOfPos(position, clamp, false);
    }

    private int rowForOffset(int offset, boolean clamp, boolean exact) {
        return findLineOfPos(offset, clamp, exact);
    }

    /** The first row of the page holding row. */
    private int toPageRow(int row) {
        int perPage = Math.max(1, getPageLine());
        return row < 0 ? 0 : row - row % perPage;
    }

    private int getCursorRowFor(int row) {
        return rowToPixel(row);
    }

    private int rowToCursor(int row) {
        return rowToPixel(row);
    }

    private int getRowOffset(int row) {
        return getStartOffset(row);
    }

    /** The first row of the next (or previous) page from row. */
    private int nextPageRow(int row, boolean forward) {
        int perPage = Math.max(1, getPageLine());
        int next = forward ? row + perPage : row - perPage;
        if (next > getCount() - 1) next = getCount() - 1;
        return next < 0 ? 0 : next;
    }

    private void updateCharPosition(int row) {
        charPosition = getStartOffset(row);
    }

    private void seekToPage(int row) {
        setRow(row);
    }

    private boolean scrollToRow(int row) {
        if (row < 0 || row >= getCount()) {
            return false;
        }
        setRow(row);
        return true;
    }

    private void scrollToPosition(int row, boolean up) {
        scrollToRow(row);
    }

    public void scrollToLine(int line, boolean animate, boolean keepCursor, boolean notify) {
        scrollToRow(line);
    }

    public boolean isPagedMode() {
        return !isScrollMode();
    }

    public boolean isPageMode() {
        return isPagedMode();
    }

    /** Scrolling line by line instead of turning pages. */
    public boolean isScrollMode() {
        return scrollEnabled;
    }

    public boolean isContinuousMode() {
        return isScrollMode();
    }

    public boolean isImageMode() {
        return isImageOnly();
    }

    public boolean isImagePage() {
        return isImageOnly();
    }

    public boolean hasTags() {
        return isTagEnabled();
    }

    public boolean isStyledText() {
        return isTagEnabled();
    }

    /** The book's own colours are drawn (tagged text, the EPUB font colour setting on). */
    public boolean isColorMode() {
        return isTagEnabled() && isEpubFontColorOn();
    }

    /** The book's own text styles are drawn (tagged text, the EPUB font style setting on). */
    public boolean isSizeMode() {
        return isTagEnabled() && isEpubFontStyleOn();
    }

    public boolean isVerticalRtl() {
        return vertical && writingMode == LayoutMode.VERT_RTL;
    }

    public boolean isCompact() {
        return !vertical && columnCount > 1;
    }

    public boolean isWordWrap() {
        return getOption().rubyUse;
    }

    public boolean isLayoutSuspended() {
        return layoutSuspended;
    }

    public boolean isAttached() {
        return isAttachedToWindow();
    }

    /** Whether the character can end a line before a break. */
    private boolean isBreakChar(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u3000';
    }

    private boolean isBlankChar(char c, boolean withLineBreaks) {
        if (c == ' ' || c == '\t' || c == '\u3000') {
            return true;
        }
        return withLineBreaks && (c == '\n' || c == '\r');
    }

    /** Full-width punctuation drawn shifted rather than turned in vertical text. */
    private boolean isFullWidthSymbol(char c) {
        return c >= '\uff01' && c <= '\uff0f' || c >= '\u3008' && c <= '\u3011';
    }

    /** Half-width characters count one unit, the rest two. */
    private int charUnitCount(char c) {
        return c < 0x80 || c >= '\uff61' && c <= '\uff9f' ? 1 : 2;
    }

    private int getSpacingCount(char c) {
        return c == ' ' || c == '\u3000' ? 1 : 0;
    }

    private int combineFlags(boolean bold, boolean italic) {
        return (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
    }

    private void setTextScale(Paint paint, float scaleX) {
        paint.setTextScaleX(scaleX);
    }

    private void setTextItalic(Paint paint, boolean italic) {
        paint.setTextSkewX(italic ? -0.25F : 0.0F);
    }

    private Paint getBitmapPaint() {
        return cachePaint;
    }

    private static RuntimeException rethrowUnchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    private void postMessage(MessageCode code) {
        sendMessage(code);
    }

    private void sendViewMessage(MessageCode code, long delay) {
        sendMessageDelayed(code, delay);
    }

    private void postTask(Runnable task) {
        post(task);
    }

    private void invalidatePages() {
        pageCache.clear();
        postInvalidate();
    }

    private void invalidateBuffer() {
        pageCache.clearPages();
    }

    private void invalidateScreen() {
        postInvalidate();
    }

    private void refreshScreen() {
        postInvalidate();
    }

    private void clearLineCache() {
        lineInfoList.clear();
    }

    private void clearLayoutCache() {
        pageCache.clearPages();
    }

    private void layoutAll() {
        relayout(true, true, false, false);
    }

    private void recalcLines() {
        relayout(true, false, false, false);
    }

    private void layoutText(boolean keepPos) {
        relayout(keepPos, false, false, false);
    }

    private void layoutLines(boolean keepPos) {
        relayout(keepPos, false, false, false);
    }

    private void relayoutVertical() {
        relayout(true, true, true, false);
    }


    // ---- paging, auto-scroll and drawing steps the view's handlers call ----

    private boolean autoScrollPaused = false;
    private boolean wordMode = false;
    private boolean tempSelectMode = false;

    static int findIndexInList(TEzViewText view, List lines, int position) {
        for (int i = 0; i < lines.size(); i++) {
            if (((TextSplitMode) lines.get(i)).position == position) {
                return i;
            }
        }
        return -1;
    }

    /** Where an entry at position goes to keep the list sorted; -1 to append. */
    static int searchEntryIndex(TEzViewText view, List lines, int position) {
        for (int i = 0; i < lines.size(); i++) {
            if (((TextSplitMode) lines.get(i)).position > position) {
                return i;
            }
        }
        return -1;
    }

    /** Selecting by word instead of by character. */
    public boolean isWordModeEnabled() {
        return wordMode;
    }

    public boolean isTempSelectMode() {
        return tempSelectMode;
    }

    private boolean getMarginSplitEnabled() {
        return getMarginSplit() > 0;
    }

    private TextSplitMode getStyleAt(int pos) {
        return getLineForPosition(pos);
    }

    private float getLeftPadding(TextSplitMode style) {
        return style == null ? 0.0F : style.paddingLeft;
    }

    private float getRightPadding(TextSplitMode style) {
        return style == null ? 0.0F : style.paddingRight;
    }

    private float getIndentWidth(TextSplitMode style) {
        return style == null ? 0.0F : style.indentWidth;
    }

    /** Styled text keeps each line's own alignment. */
    /** A line keeps the book's own alignment (tagged text, the EPUB text align setting on). */
    private boolean useLineAlign() {
        return isTagEnabled() && isEpubTextAlignOn();
    }

    /** The x that centres something this wide in the (first or second) page. */
    private float getCenterX(float width, boolean secondPage) {
        float pageW = dualPage ? getWidth() / 2.0F : getWidth();
        float left = secondPage ? pageW : 0.0F;
        return left + getMarginLeft() + (pageW - getMarginLeft() - getMarginRight() - width) / 2.0F;
    }

    /** Draws the page starting at row into the back buffer (left or right half). */
    private void drawPageAt(int row, boolean secondPage) {
        if (backBuffer == null) {
            return;
        }
        Canvas canvas = new Canvas(backBuffer);
        int lines = Math.max(1, getPageLine());
        for (int i = 0; i < lines && row + i < getCount(); i++) {
            drawLine((DrawContext) null, canvas, secondPage, row + i, textPaint, false, null);
        }
    }

    private boolean isIndexPath() {
        return getFileType() == FileType.HTML || getFileType() == FileType.EPUB || getFileType() == FileType.FB2;
    }

    /** Images of a book are scrolled through with its text rather than shown one by one. */
    private boolean isImageScroll() {
        return !isImageOnly();
    }

    private boolean isAutoFitEnabled() {
        return getOption().imageFit != BackgroundLayout.CENTER;
    }

    /** A buffer holds text that can be drawn. */
    private boolean isValidFor(TextBuffer buffer) {
        return buffer != null && !buffer.isZeroLength();
    }

    private void initTextView() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cachePaint.setFilterBitmap(true);
    }

    private void reloadView(boolean restore, boolean force) {
        openFile(getFileName(), restore, MyApp.config.isAutoOpen(), false, force);
    }

    /** Opens a file at its saved place (restore) or at the start. */
    private void openFile(String name, boolean restore, boolean autoOpen, boolean silent, boolean force) {
        openFileOrRequest(restore, name, restore ? getLastPos() : 0);
    }

    /** Whether a vertical swipe turns pages (the page-move scroll setting). */
    private ScrollMode getAppSettings(boolean first) {
        return MyApp.settings.getPageMoveScroll();
    }

    /** The same file is opened again when the cursor is reset or nothing is loaded. */
    private boolean isReopenNeeded(boolean resetCursor) {
        return resetCursor || !loaded;
    }

    private int findWordBreak(TextBuffer buffer, int index) {
        return findWordBreak(buffer, index, wrapStrict);
    }

    /**
     * The break character (a blank) at or before index that the line may end on before the word holding
     * index, -1 when none; strict: a non-ASCII character, which starts the next line itself.
     */
    private int findWordBreak(TextBuffer buffer, int index, boolean strict) {
        if (buffer == null || index < 0 || index >= buffer.size()) {
            return -1;
        }
        int i = index;
        while (i >= 0 && !isBreakChar(buffer.chars[i])) {
            if (strict && buffer.chars[i] >= 0x80) {
                return i;
            }
            i--;
        }
        return i;
    }

    /** The tap zone a touch falls in: the four corners, NONE elsewhere. */
    private TapZone getTouchZone(MotionEvent event) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return TapZone.NONE;
        }
        float zoneW = w / 5.0F, zoneH = h / 5.0F;
        boolean left = event.getX() < zoneW, right = event.getX() > w - zoneW;
        boolean top = event.getY() < zoneH, bottom = event.getY() > h - zoneH;
        if (top && left) return TapZone.TOP_LEFT;
        if (top && right) return TapZone.TOP_RIGHT;
        if (bottom && left) return TapZone.BOTTOM_LEFT;
        if (bottom && right) return TapZone.BOTTOM_RIGHT;
        return TapZone.NONE;
    }

    private void setCursorVisible(boolean visible) {
        isCursorVisible = visible;
        if (!visible) {
            closeCursors();
        }
        invalidate();
    }

    /** Searches ignore blanks between the letters of the word. */
    private static boolean isIgnoreSpace() {
        return false;
    }

    private boolean hasLoadedPages() {
        return !pageItems.isEmpty();
    }

    /** How many of the lines of a page cell [offset, offset+length) lie in row and after it. */
    private int countLinesInRow(int offset, int length, int row) {
        int count = 0;
        for (int r = row; r < getCount(); r++) {
            int start = getStartOffset(r);
            if (start < offset || start >= offset + length) {
                break;
            }
            count++;
        }
        return count;
    }

    public void updatePageInfo() {
        currentPage = lineToPage(currentRow);
        notifyPageChanged();
    }

    /** An image-only page fills one half of the screen when two pages are shown. */
    private boolean isHalfPage() {
        return dualPage;
    }

    private void setZoomDoubleTap(boolean enabled) {
        MyApp.settings.setZoomDoubleTap(enabled);
    }

    private void updateScrollRange() {
        setScrollRange(getOption().topMargin, getOption().bottomMargin);
    }

    private void animateToPage(int page, boolean first, boolean second, boolean third) {
        animating = true;
        moveToPage(page, first, second, third);
    }

    private void moveToPage(int page, boolean first, boolean second, boolean third) {
        setRow(page * Math.max(1, getPageLine()));
    }

    private void saveReadPosition() {
        setLastPos(charPosition);
    }

    private void updateStatus() {
        notifyPageChanged();
    }

    private void stopDrawing() {
        renderCancelled = true;
        isDrawing = false;
    }

    private void cancelRendering() {
        renderCancelled = true;
    }

    private void applyTextStyle() {
        textPaint.setFakeBoldText(getFontBold());
        setTextItalic(textPaint, getFontItalic());
    }

    /** The spacing added under a line of this height (line space percent). */
    private float getLineSpacing(float height) {
        return height * getLineSpace() / 100.0F;
    }

    private void onAutoScroll(app.viewer.option.Command command) {
        if (command == app.viewer.option.Command.CMD_AUTO_SCROLL_STOP) {
            stopAutoScroll(true);
        }
    }

    private boolean isAutoScrollBlocked() {
        return autoScrollPaused || isSelectionActive();
    }

    public void pauseAutoScroll() {
        autoScrollPaused = true;
    }

    /** Ends the update setFontSize began (advanceRowSafely): the text is laid out again and auto-scroll restarts. */
    private void resumeAutoScroll() {
        autoScrollPaused = false;
        endUpdate();
    }

    private boolean isImageEnabled() {
        return getOption().showImages;
    }

    private float measureString(String text, boolean bold, boolean italic, boolean underline, boolean strike) {
        if (text == null || text.isEmpty()) {
            return 0.0F;
        }
        char[] chars = text.toCharArray();
        return measureChars(chars, 0, chars.length, false, false, StyleFlag.NONE, bold, italic, false);
    }

    private boolean isBackgroundEnabled() {
        return isColorMode();
    }

    /** A rule across the page for a separator tag. */
    private void drawSeparator(Canvas canvas, boolean secondPage, Paint paint) {
        if (canvas == null) {
            return;
        }
        float pageW = dualPage ? getWidth() / 2.0F : getWidth();
        float left = (secondPage ? pageW : 0.0F) + getMarginLeft();
        float y = drawInfo.y + getTextHeight() / 2.0F;
        canvas.drawLine(left, y, left + pageW - getMarginLeft() - getMarginRight(), y, paint);
    }

    /** How many characters from pos up to end are drawn in one run (up to the next tag). */
    private int getRunLength(TextBuffer buffer, int pos, int end) {
        int i = pos;
        boolean tags = isTagEnabled();
        while (i < end) {
            if (tags && i > pos && CharUtil.isMarkerStart(buffer.chars, i, buffer.size())) {
                break;
            }
            i++;
        }
        return Math.max(1, i - pos);
    }

    private String formatGloss(String gloss) {
        return gloss == null ? "" : gloss.trim();
    }

    private void updateBackColor() {
        setBackgroundColor(backColorInt);
    }

    /** Skip blank lines (page options): a row move lands on a row with text (setPageSkipBlankLine keeps it). */
    private boolean isSkipBlankLine() {
        return getOption().skipBlankLine;
    }

    /** Only the information layer is drawn (no text pages). */
    private boolean isDrawInfo() {
        return thumbEnabled;
    }

    private void recycleCachedBitmap() {
        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            pageBitmap.recycle();
        }
        pageBitmap = null;
    }

    private void recyclePrevBitmap() {
        if (decodeBitmap != null && !decodeBitmap.isRecycled()) {
            decodeBitmap.recycle();
        }
        decodeBitmap = null;
    }

    private void resetState() {
        loaded = false;
        charPosition = 0;
        currentRow = 0;
    }

    private void resetScroll() {
        scrollOffset = -1;
        scrollState = 0;
    }

    private void resetZoom() {
        textScale = 1.0F;
    }

    public void restartTimers() {
        if (isAutoScrolling()) {
            startAutoScroll();
        }
    }

    private boolean isBlindLineMode() {
        return isBlindLineActive();
    }

    private boolean isEpubFlow() {
        return getFileType() == FileType.EPUB && !isImageOnly();
    }

    /** One line less is moved per page when the overlap option is on. */
    private boolean isArrangeReplace() {
        return getOption().arrangeReplace;
    }

    /** Rows keep room over their text for glosses: ruby shown or readings generated. */
    private boolean isAnnotationShown() {
        return isRubyEnabled() || isGenFuriEnabled();
    }

    private boolean isGuideLineShown() {
        return showRuler;
    }

    private void refreshSelection() {
        invalidate();
    }

    private void refreshPosition() {
        charPosition = getStartOffset(currentRow);
    }

    private boolean isEntryAvailable() {
        return !pageItems.isEmpty();
    }

    private boolean allowRedraw() {
        return drawEnabled && !isDrawing;
    }

    private boolean isBlankPage() {
        return textBuffer == null || textBuffer.isZeroLength();
    }

    private void updateDisplayMetrics() {
        clientWidth = getWidth();
        clientHeight = getHeight();
    }

    private void updateView() {
        updateFontMetrics();
    }

    private void updateMargins() {
        updateTextBounds();
    }

    private void updateLineMetrics() {
        updateFontMetrics();
    }

    private void refreshScrollbar() {
        awakenScrollBars();
    }

    private void startLayout(String text, int width, int height) {
        relayout(true, true, true, false);
    }

    private void showHighlight(boolean redraw) {
        if (redraw) {
            redrawPage();
        }
    }

    private void refresh(boolean redraw) {
        if (redraw) {
            refreshView();
        }
    }

    /** The width of the list marker before an item line: two full-width characters. */
    private float getMarkerWidth() {
        return measureChar('\u3000', false, false, StyleFlag.FALSE, false, false, false) * 2.0F;
    }

    private float getExtraSpacing(float width) {
        return charSpacing;
    }

    private void applyBackColor() {
        updateBackColor();
        redrawPage();
    }

    private void clearBackImage() {
        releaseBackImage();
    }

    private boolean hasImageSource() {
        return getImageCount() > 0 || isEpubWithImages();
    }

    private void releaseLinks() {
        linkPath = null;
    }

    private void applyFontSize() {
        updateFontMetrics();
        redrawPage();
    }

    private void updatePageState(boolean redraw) {
        currentPage = lineToPage(currentRow);
        if (redraw) {
            invalidate();
        }
    }

    private boolean reloadPage(boolean redraw) {
        clearCache();
        if (redraw) {
            refreshView();
        }
        return true;
    }


    // ---- touch, fling and auto-scroll steps the gesture handlers call ----

    /** When a page key held down started repeating (0: no repeat). */
    private long longPressTime = 0L;
    private boolean scrolling = false;
    private int scrollRemainder = 0;
    private int scrollTop = 0;
    /** Milliseconds between two auto-scroll steps. */
    private int autoScrollDelay = 50;

    /** A scroll, fling or auto-scroll step run has ended. */
    private void finishScroll() {
        scrolling = false;
        scrollRemainder = 0;
        setState(ImageViewBase.State.NONE);
        invalidate();
    }

    /** Scrolls the text by pixels, a row at a time; false when it cannot move further. */
    private boolean scrollText(int diff) {
        int rowHeight = Math.max(1, getTextHeight());
        scrollRemainder += diff;
        int rows = scrollRemainder / rowHeight;
        if (rows == 0) {
            return true;
        }
        scrollRemainder -= rows * rowHeight;
        int max = Math.max(0, getCount() - getPageLine());
        int target = Math.max(0, Math.min(max, currentRow + rows));
        if (target == currentRow) {
            return false;
        }
        setRow(target);
        return true;
    }

    private void updateScroll() {
        invalidate();
    }

    private void postAnimation(Runnable task) {
        postOnAnimation(task);
    }

    private void cancelAutoScroll() {
        if (isAutoScrolling()) {
            stopAutoScroll(false);
        }
    }

    /** A mouse drags with its button held: the drag selects instead of scrolling. */
    private boolean isClickAndDrag() {
        return getMouse().toolType == app.config.InputSource.MOUSE && getDragState() == ImageViewBase.State.DRAG;
    }

    /** A key or button bound to this gesture in the reader's key map. */
    private boolean handleKeymap(MotionEvent event, app.config.InputSource source, app.viewer.option.PointerButton button,
                                 TouchGesture gesture, boolean scrap) {
        return onListener != null && onListener.onTouchAction(event, source, button, gesture, scrap);
    }

    private void setPrefixText(String text) {
        pageHeadText = text;
    }

    private void setSuffixText(String text) {
        pageTailText = text;
    }

    /** The touch lies inside the text area (not in the margins). */
    private boolean isTouchOnText(MotionEvent event) {
        return event.getX() >= getMarginLeft() && event.getX() <= getWidth() - getMarginRight()
                && event.getY() >= getMarginTop() && event.getY() <= getHeight() - getMarginBottom();
    }

    /** A tap on the page is tested against the links of its rows; a tap on one follows it (handleTouchHit). */
    private boolean handleRenderTap(MotionEvent event, boolean longPress) {
        if (!handleTouchHit(event, longPress)) {
            return false;
        }
        // the tap is taken, as a tap zone's is: its release is not handed on as another tap
        lastControl = GestureEvent.NONE;
        dragLocked = false;
        resetTouchState();
        touchHandled = true;
        return true;
    }

    /** The text has links (the layout met a link marker with a target), so a tap may hit one. */
    static boolean isRendering(TEzViewText view) {
        return view.redrawPending;
    }

    static boolean handleGesture(TEzViewText view, MotionEvent event) {
        return view.handleSwipe(event);
    }

    static boolean handleTouchEvent(TEzViewText view, MotionEvent event) {
        return view.handleTouchEvent(event);
    }

    /** Two or more fingers moving: handed to the reader as a swipe gesture. */
    static boolean handleTouchMove(TEzViewText view, MotionEvent event) {
        return view.onListener != null && view.onListener.onCommandGesture(event, ActionCommand.NONE);
    }

    static void setPendingTask(TEzViewText view, BlockListener task) {
        view.flingTask = task;
    }

    static boolean isArrangeReady(TEzViewText view) {
        return view.lineList != null && !view.lineList.isEmpty();
    }

    /** The height of one row, the step auto-scroll measures the screen in. */
    static int getRowHeight(TEzViewText view) {
        return Math.max(1, view.getTextHeight());
    }


    // ---- touch handler and pinch state ----

    /** A multi-finger or long-press command took the current touch. */
    private boolean commandHandled = false;
    /** 0 until a long press starts repeating its command. */
    private int longPressStage = 0;
    /** A pinch changed the font size or line spacing. */
    private boolean zoomChanged = false;

    private boolean isFullScreen() {
        return onListener != null && onListener.isFullScreen();
    }

    /** A tap waiting for its command is dropped. */
    private void clearPendingTap() {
        cancelTimer();
        tapAction = ActionCommand.NONE;
    }

    private void handleTapUp() {
        lastControl = GestureEvent.NONE;
        resetTouchState();
    }

    static void setLoadedPage(TEzViewText view, int page) {
        view.loadedPage = page;
    }

    /** A pinch changed the text's size: it is laid out again. */
    private void invalidateLayout() {
        relayout(true, true, false, false);
    }


    // ---- image loading, line styles and text export steps ----

    /** Extra height a tag asks above its line (its head style), 0 when none. */
    static float getLineHeightOf(TEzViewText view, TextSplitMode attr) {
        return attr.headStyle > 0 ? attr.headStyle : 0.0F;
    }

    /** Extra width a tag asks beside its line (its tail style), 0 when none. */
    static float getLineWidthOf(TEzViewText view, TextSplitMode attr) {
        return attr.tailStyle > 0 ? attr.tailStyle : 0.0F;
    }

    /** The spacing a tag sets between characters, 0 when it sets none. */
    static float getLineSpacingOf(TEzViewText view, TextSplitMode attr) {
        return attr.spacing > 0 ? attr.spacing : 0.0F;
    }

    /** Tells the reader that the first (or last) page is reached. */
    private void showEndMessage(boolean atEnd) {
        sendMessage(atEnd ? MessageCode.WM_MSG_FILE_LAST : MessageCode.WM_MSG_FILE_FIRST);
    }

    /** The queue of fling steps ran dry: the timer stops. */
    static void flushPending(TEzViewText view) {
        Timer timer = view.flingTimer;
        if (timer != null) {
            timer.cancel();
            view.flingTimer = null;
        }
    }

    /** A page image after the view's filters. */
    static Bitmap processBitmap(TEzViewText view, Bitmap bitmap) {
        return view.applyBitmapFilter(bitmap, true);
    }

    private Bitmap applyBitmapFilter(Bitmap bitmap, boolean isLocal) {
        if (bitmap == null) {
            return null;
        }
        List filters = new ArrayList();
        addContextMenu(filters, new Point(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap out = bitmap;
        for (Object f : filters) {
            if (f instanceof BitmapFilter) {
                Bitmap r = ((BitmapFilter) f).apply(getContext(), out);
                if (r != null) {
                    out = r;
                }
            }
        }
        return out == bitmap ? null : out;
    }

    static void setTextBitmap(TEzViewText view, String key, Bitmap bitmap) {
        view.onImageLoaded(key, bitmap);
    }


    // ---- overloads and helpers the drawing, paging and layout code calls ----

    private PageOverlay overlay;
    private PageIndicator pageIndicator;

    private int findNextLineStart(int pos) {
        return findNextLineStart(textBuffer, pos, textBuffer.size(), false);
    }

    /** A line of the list starts exactly at offset. */
    private boolean isLineStart(List lines, int offset) {
        int index = findLineIndex(lines, offset);
        return index >= 0 && ((LineInfo) lines.get(index)).start == offset;
    }

    public void scrollPage(boolean forward, boolean animate, boolean keep) {
        goPage(forward, animate);
    }

    private void postRunnable(Runnable runnable) {
        postRunnable(runnable, false);
    }

    public void requestRefresh() {
        requestRefresh(false, false, false, false);
    }

    /** Turns to page; the reader hears of the change as after an animated turn (animatePage). */
    private void goToPage(boolean forward, int page, boolean animate) {
        goToPage(page);
        sendMessageDelayed(MessageCode.WM_VIEW_CHANGE, 0L);
    }

    public void moveToPosition(int row, boolean flag, boolean redraw, boolean animate) {
        onRowSet(row, flag, redraw, animate);
    }

    public void refreshView(boolean fitToScreen, boolean autoContrast, boolean removeTemp, boolean booting) {
        refreshView();
    }

    /**
     * Where a line breaks (the char the line ends on when it is ASCII, else the char that starts the
     * next line): the word break at pos when it lies inside the line (breakOpportunity is where the
     * line starts); else, when the word after pos overflows, at pos, the line's last char, unless that
     * opens the line (-1: the line breaks where it is).
     */
    private int findBreakPosition(TextBuffer source, List layouts, int pos, int breakOpportunity, boolean overflow, int word, int startPos) {
        int wordBreak = findBreakPosition(source, pos);
        if (wordBreak > breakOpportunity) {
            return wordBreak;
        }
        return overflow && pos > breakOpportunity && pos > startPos ? pos : -1;
    }

    /**
     * Past the word at idx when it is wider than the whole text area (it cannot go on any line, so it
     * stays on this one); -1 for a word that overflows the line and goes on the next.
     */
    static int computeLineSpacing(TEzViewText view, TextBuffer source, int idx, int word, boolean tags) {
        int next = idx + word;
        float area = (view.vertical ? view.viewMaxHeight : view.viewMaxWidth) - view.getFirstLineIndent();
        return word > 0 && next <= source.size()
                && view.charsWidth(source.chars, idx, word, StyleFlag.FALSE, false, false, false) >= area ? next : -1;
    }

    /** Scrolls by whole lines (negative: back). */
    public void scrollByLines(int lines) {
        int max = Math.max(0, getCount() - getPageLine());
        scrollToRow(Math.max(0, Math.min(max, currentRow + lines)));
    }

    /** Draws the current page (and its background) onto the view's canvas. */
    private void drawText(Canvas canvas) {
        drawPage(canvas, true);
    }

    private void updateTtsColor() {
        updateTtsCursor(false);
    }

    /** Makes the buffer the view's text. */
    private void loadTextBuffer(TextBuffer buffer) {
        if (buffer != null && buffer != textBuffer) {
            buffer.copyStateTo(textBuffer);
        }
    }

    /** Loads the text of an image book's page when the book has one image or none. */
    private void loadTextFromFile(int position, boolean redraw) {
        String path = loadTextForPage(Math.max(0, position));
        if (path != null && !path.isEmpty()) {
            openFile(path, -1);
        } else if (redraw) {
            refreshView();
        }
    }

    /** A background picture from a file, bounded by size when over 0. */
    private Bitmap loadBitmap(String path, int size) {
        return BitmapDecoder.decode(getContext(), path, false, size);
    }

    static void assignBackImage(TEzViewText view, Bitmap bitmap) {
        view.backImage = bitmap;
    }

    static boolean isCommandBusy(TEzViewText view) {
        return view.isDrawing || view.rendering;
    }

    /** Every character counts one unit (a fixed-pitch font). */
    private boolean isFixedWidth() {
        return "monospace".equalsIgnoreCase(getOption().fontName);
    }

    /** The open book is a single file (not one of a list of siblings). */
    private boolean isSingleFile() {
        return FileBrowser.getProgressDialog().getPageCount() <= 1;
    }

    /** The text has chapters (sections with anchors). */
    private boolean hasChapters() {
        return !section.isEmpty();
    }


    // ---- line preparation, selection text and view state ----

    private Bitmap lastBitmap;
    private int viewMode;
    private int displayMode;

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    private void releaseImage(Bitmap bitmap) {
        recycleBitmap(bitmap);
    }

    private boolean isParagraphStart(int line) {
        return isParagraphStart(lineList, line);
    }

    /** Vertical text draws a line as one column (drawPageText takes the row). */
    private boolean drawLineAlt(DrawContext context, Canvas canvas, boolean secondPage, int line, Paint paint,
                                boolean hitTestOnly, PointF touch) {
        if (context != null) {
            context.prepare();
        }
        return drawPageText(null, canvas, secondPage, line, paint, hitTestOnly, touch);
    }

    /** The text of a laid-out row without its markers. */
    private String getSelectedText(TextSplitMode row) {
        if (row == null) {
            return "";
        }
        TextBuffer out = new TextBuffer();
        copyText(out, row.start, Math.min(row.end, textBuffer.size()) - 1);
        return out.asString();
    }

    /** The page can be drawn into its canvas. */
    private boolean isBitmapReady() {
        return drawCanvas != null;
    }

    private void showFileInfo(FileRecord item) {
        if (item != null) {
            new com.alvario.easyview.dialog.FileInfoDialog(getRootActivity(), item.toString(),
                    new com.alvario.easyview.dialog.FileInfoDialog.DismissCallback()).open();
        }
    }


    // ---- the gloss (reading) line drawn over a word ----

    /** The paint's text size while a gloss is drawn smaller; restored by restoreFont. */
    private float glossSavedSize = -1.0F;

    /** Gloss text is drawn at half the text size. */
    private void applyGlossFont() {
        if (textPaint == null) {
            return;
        }
        glossSavedSize = textPaint.getTextSize();
        textPaint.setTextSize(glossSavedSize / 2.0F);
    }

    private void restoreFont() {
        if (textPaint != null && glossSavedSize > 0.0F) {
            textPaint.setTextSize(glossSavedSize);
        }
        glossSavedSize = -1.0F;
    }

    /** Draws a gloss's characters from x at y (they have no place in the text buffer). */
    private void drawGlossText(Canvas canvas, char[] chars, int offset, int count, float x, float y, float width,
                               HighlightType highlight, Paint paint, boolean vertical, TextSplitMode style) {
        if (canvas == null || count <= 0) {
            return;
        }
        drawCharRun(canvas, chars, offset, count, x, y, width, highlight, paint, vertical, style);
    }

    /**
     * A run of length runLength from pos, cut for generated readings: the dictionary word at pos,
     * else the characters up to the next word.
     */
    private int getGlossRunLength(int pos, int runLength) {
        int limit = Math.min(pos + runLength, textBuffer.size());
        for (int i = pos; i < limit; i++) {
            if (TextDecoder.isHanjaChar(textBuffer.chars[i])) {
                int word = GlossText.lookup(glossDictionary, layoutHelper, textBuffer, i, limit, hasTags());
                if (word > 0) {
                    return i == pos ? word : i - pos;
                }
            }
        }
        return runLength;
    }

    private static final PageType TEXT_TYPE = PageType.TEXT;
    private static final HighlightType defaultSelectMode = HighlightType.SELECT;

    private boolean autoScrolling = false;
    public boolean bitmapCacheOff = false;

    private final boolean enabledByDefault = true;
    private final long longPressMs = 200L;
    private char dashChar = '-';
    private boolean showRuler = true;
    private int paddingLeft = 10;
    private int paddingTop = 10;
    private boolean useCache = false;
    private final int thresholdLow = 80;
    private final int thresholdMid = 96;
    private final int thresholdHigh = 130;
    private final int thresholdMin = 64;
    private boolean prepared = false;

    private final TextBuffer defaultTextBuffer = new TextBuffer();
    /**
     * Draws dashes 6 units long with 6-unit gaps, starting 1 unit into the pattern.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{6.0F, 6.0F}, 1.0F);

    private RectF textBounds = new RectF();
    private Paint cachePaint = new Paint();
    private List lineList = new ArrayList<>();
    private DrawInfo drawInfo = new DrawInfo();
    private List lineInfoList = new ArrayList<>();
    /**
     * Holds one slot for every possible char value, 0 through 65535, so any UTF-16 code unit can
     * index it directly without a bounds check.
     */
    private float[] charWidths = new float[65536];
    private ViewOptions option = new ViewOptions();
    private List bookmarks = new ArrayList<>();
    private List pageItems = new ArrayList<>();
    private PageAdapter pageCache = new PageAdapter();
    private AttributeMap parseState = new AttributeMap();
    private final char[] charPair = new char[2];
	private ReadTracker lineTracker = new ReadTracker();
	private CharStats charStats = new CharStats();
    private RectF drawRect = new RectF();
    /**
     * These are sized from getWidth() and getHeight() while the object is still being constructed,
     * before any layout pass, so both start as empty rectangles.
     */
    private Rect viewRect = new Rect(0, 0, getWidth(), getHeight());
    private Rect clipRect = new Rect(0, 0, getWidth(), getHeight());
    private Canvas canvas = new Canvas();
    private final AttributeMap attributeCache = new AttributeMap();
    private Rect clipRect2 = new Rect();
    private Rect bitmapSrc = new Rect();
    private Rect destRect = new Rect();
    private Rect bounds = new Rect();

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
    private BlockListener flingTask = null;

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
    private int pageLines = 0;
    private int charIndex = 0;
    private boolean dualPage = false;

    private int pendingPage2 = 0;
    public int pendingLine = 0;
    private int cursorIndex2 = 0;
    private LayoutMode autoVerticalMode = LayoutMode.AUTO;

    private float wordSpacing = 0.0f;
    private float charSpacing2 = 0.0f;

    private boolean blinking = false;
    private boolean cursorVisible = false;
    private volatile boolean pageAnimationOn = false;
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
    private boolean pixelScrollRunning = false;
    private Timer flingTimer = null;
    private int cursorIndex = -1;
    private AutoScrollTask autoScrollTask = null;
    private boolean scrollLocked = false;

    public boolean isScrollLocked() {
        return scrollLocked;
    }
    private int pendingPage = 1;

    private long pageReadTime = 0;
    private long lastPageMoveTime = 0;
    private long prevPageMoveTime = 0;
    private float charReadTimeReal = -1;
    private float charReadTimeAll = -1;
    private int blindLine = 0;

    private float charHeight = 0;
    private float dragY = 0.0f;
    private boolean dragging = false;
    private boolean genFuriApplied = false;

    private RubySource rubySource = null;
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

    private SpeechChunker speechChunker = null;

    private Object lock = new Object();
    private SerialTaskQueue animator = null;
    private final List loadedMarks = new ArrayList<>();
    private SerialTaskQueue cursorInfo = new SerialTaskQueue();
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
            app.viewer.AppController config = MyApp.config;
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

            // Some items are hidden for a picture 8192 pixels wide or high
            if (BitmapUtils.isAtLeast(touchPosition, 8192)) {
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
        textView.onImageLoaded(name, bitmap);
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
    private TextSettings canvasState;
    private char[] charBuffer = new char[2];


    /**
     * Writes the current text to i_new_path as UTF-8 lines, with blank lines reduced according to
     * the line-arrangement setting. Every path must put HtmlParser.convertTables and the text-link
     * and convert-tables settings back to their saved values, because they are shared state.
     */
    private void exportTextFile(String i_new_path, boolean ctt_archive, String new_cut, String aName) {
        MyApp.config.loadSettings();
        final app.viewer.option.Visibility old_speech = app.viewer.option.Visibility.SHOW;

        final boolean old_textlink = MyApp.config.isTextLink();
        final boolean old_convert_tables = MyApp.config.isConvertTables();

        boolean is_tags = isTagEnabled();

        boolean progress_closed = false;
        try {
            sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_NOW);
            final TextBuffer new_text;
            // With tags on, the file is opened again in export mode with text links on and table
            // conversion off. This is skipped when those two settings already hold, and the
            // on-screen buffer is used instead.
            if (is_tags && (!old_textlink || old_convert_tables)) {
                ReaderSession a_text = new ReaderSession();
                a_text.setExportMode(true);

                HtmlParser.convertTables = false;
                MyApp.config.setTextLink(true);
                MyApp.config.setConvertTables(false);

                // The settings are restored here as well as in finally, so later code never runs
                // with the temporary values.
                if (!a_text.openBook(getContext(), getFileName(), -1)) {
                    HtmlParser.convertTables = old_convert_tables;
                    MyApp.config.setTextLink(old_textlink);
                    MyApp.config.setConvertTables(old_convert_tables);
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                String text_file = a_text.getTextFilePath(getContext());

                HtmlParser.convertTables = old_convert_tables;
                MyApp.config.setTextLink(old_textlink);
                MyApp.config.setConvertTables(old_convert_tables);

                if (!FileUtils.isValidFileAge(getContext(), text_file, 0L)) {
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                // 128MB 제한
                if (FileUtils.getFileSize(getContext(), text_file) > 134217728L) {
                    FileBrowser.getLoadState().setState(-6);
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }

                String charset = encodeName;

                TextBuffer e_text = new TextBuffer();
                // An empty encoding name falls back to UTF-8.
                if (charset.isEmpty()) charset = TextEncoding.getCharsetName(TextEncoding.ttUTF8);
                //텍스트 화면과 동일한 디코딩이어야 함.

                String decode_result = TextDecoder.readTextFile(getContext(), e_text, text_file, charset);
                // An empty decode result counts as a failure, and the buffer is released before
                // returning.
                if (decode_result.isEmpty()) {
                    e_text.release();
                    sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                    return;
                }
                setTextData_Buffer(e_text);
                new_text = e_text;
            } else {
                FileBrowser.getViewInstance().prepareExport(getContext());
                new_text = this.textBuffer;
            }

            if (new_text == null) {
                sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                return;
            }
            final TextBuffer split_text = new TextBuffer();
            if (is_tags) {
                int index = 0;
                while (index < new_text.size()) {
                    // Each tag marker takes 40 chars and is dropped as a block; all other chars
                    // are copied one at a time.
                    if (is_tags && isTagAtPos(new_text, index, is_tags)) {
                        // 태그 표식 건너뜀
                        index += 40;
                        continue;
                    }
                    split_text.append(new_text.chars[index]);
                    index += 1;
                }
            } else{
                split_text.appendBuffer(new_text);
            }

            final List li = AppUtils.splitToList(split_text.asString(), '\n');
            // The split lines are separate strings, so the joined buffer can be released here.
            split_text.release();

            final int min_new_line = getTextArrange_LineCount();

            boolean create_ok = false;

            try (OutputStream os = FileUtils.openOutputStream(getContext(), i_new_path); final BufferedOutputStream os2 = new BufferedOutputStream(os)) {
                // The UTF-8 BOM is written only when there is at least one line, so an empty
                // result stays a zero-byte file.
                if (!li.isEmpty()) {
                    os2.write(TextDecoder.utf8Bom);
                }

                int new_line = 0;
                for (Iterator iterator = li.iterator(); iterator.hasNext(); ) {
                    String s = (String) iterator.next();
                    // Lines are trimmed, so a line of only spaces counts as blank. getBytes() uses
                    // the platform default, which is UTF-8 on Android and matches the BOM.
                    String line_text = s.trim();
                    boolean is_empty = line_text.isEmpty();

                    // A setting of 0 keeps every line, blank ones included, one per output line.
                    if (min_new_line == 0) {
                        //줄이기 작게   줄있는거 그대로...
                        os2.write(line_text.getBytes());
                        os2.write('\n');
                        new_line = 0;
                        continue;
                    }
                    // Blank lines are only counted here. Trailing blank lines at the end of the
                    // file are never written.
                    if (is_empty) {
                        new_line++;
                        continue;
                    }
                    // A setting of 1 drops all blank lines and ends each text line with a single
                    // newline.
                    if (min_new_line <= 1) {
                        os2.write(line_text.getBytes());
                        os2.write('\n');
                        continue;
                    }
                    // 빈 줄 수에 따라 추가할 줄바꿈 수
                    int line_count = new_line + 1;
                    int add_count = 2;
                    if (line_count < 2) line_count = 1;
                    if (line_count > 3) line_count = 3;
                    if (min_new_line <= 1) line_count = 1;
                    if (min_new_line == 2) {
                        if (line_count > 3) add_count = 3;
                    } else {
                        add_count = line_count;
                    }
                    os2.write(line_text.getBytes());
                    os2.write('\n');
                    for (int i = 1; i < add_count; i++) {
                        os2.write('\n');
                    }
                    new_line = 0;
                }

                os2.flush();
                // The close message is sent here, so finally must not send it again.
                progress_closed = true;
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
                sendMessageDelayed(MessageCode.WM_MSG_CONVERT_OK, 0);
                create_ok = true;

            } catch (Exception e) {
                // The return still runs finally, which restores the settings and closes the
                // progress display.
                sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
                return;
            }

            if (create_ok) {
                FileBrowser.getLoadState().setState(0);
                // For archive output, the exported file is put into a new zip beside it; the media
                // refresh targets the exported file when it was added, otherwise the zip.
                if (ctt_archive) {
                    try {
                        String zip_file = AppUtils.joinPath(new_cut, aName + ".zip");
                        if (ArchiveExtractor.openZipFile(zip_file, false)) {
                            if (ArchiveExtractor.addToZipFile(i_new_path)) {
                                FileUtils.refreshFile(getContext(), i_new_path);
                            } else {
                                FileUtils.refreshFile(getContext(), zip_file);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e2) {
            sendMessage(MessageCode.WM_MSG_CONVERT_ERROR);
        } finally {
            // This covers exceptions thrown between changing and restoring the settings.
            HtmlParser.convertTables = old_convert_tables;
            MyApp.config.setTextLink(old_textlink);
            MyApp.config.setConvertTables(old_convert_tables);
            if (!progress_closed) {
                sendMessageDelayed(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, 0);
            }
            // The zip under construction is closed on every exit, success or failure.
            ArchiveExtractor.closeZip();
        }

    }


    static boolean startAutoScrollOf(TEzViewText text) {
        return text.tryStartAutoScroll();
    }

    private void clearPendingRunnables() {
        try {
            loadedMarks.clear();
        } catch (Exception e) {
        }
    }

    private Bitmap identityBitmap(Bitmap e) {
        return e;
    }

    /**
     * Returns early only when no reopen is needed, new_open is false and the duplicate-open mode
     * is NONE. An adjacent file record takes priority over reopening the current file.
     */
    private void refreshTextIfNeeded(boolean reset_cursor, boolean new_open) {
        try {
            boolean is_open = false;
            FileOpenMode dup_open = MyApp.config.getDupOpenMode();
            if (isReopenNeeded(reset_cursor)) is_open = true;
            if (!is_open) is_open = new_open;
            if (!is_open && dup_open == FileOpenMode.NONE) return;

            getFileName();
            FileRecord a_record = resolveAdjacentFile(reset_cursor, false);

            if (a_record != null) {
                openFileOrRequest(false, a_record.toString(), a_record.getMinPage());
            } else {
                openCurrentFile(reset_cursor, is_open, true);
            }
        } catch (Exception e) {
            return;
        }
    }

    private void openTextPage(String new_path, int a_idx, String aTitle, String aTag, TextSplitMode line_s) {
        addImageItem(new_path, a_idx, null, aTitle, aTag, line_s.styleFlag);
        loadPageImage(new_path, a_idx);
    }


    private void applyRubyFontScale() {
        try {
            // The scale grows with the margin size, for example a size of 10 gives (10 + 10) * 0.6
            // = 12.0.
            float new_scale = (getOption().fontSize + 10.0f) * 0.60f;
            onScaleChanged(1, new_scale);
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when a_index is negative or is the last char. Scanning on from a_index, a newline
     * yields the index after it and a word break after a_index yields that break; with neither, the
     * last index of the text.
     */
    private int findNextLineStart(TextBuffer e_, int a_index, int end_index, boolean sans_image) {

        if (a_index < 0 || (a_index + 1) >= e_.size()) return -1;

        CharUtil render_type = CharUtil.NONE;
        int index = a_index;

        while (index < e_.size()) {

            if (sans_image) {
                render_type = CharUtil.typeOf(e_.chars, index, e_.size());

                if (render_type != CharUtil.NONE) {
                    // An image marker ends the search with -1 rather than being skipped.
                    if (render_type == CharUtil.IMG)
                        return -1;    //이미지는 라인처리용이 아님
                    // 태그 표식 건너뜀
                    index += 40;
                    continue;
                }
            }

            if (e_.chars[index] == '\n') {
                index++;
                return index;
            }

            int point = findWordBreak(e_, index);
            if (point > a_index) return point;

            index++;
        }

        return e_.size() - 1;
    }

    private void openTextPageNoLayout(String new_path, int a_idx, String aTitle, String aTag, TextSplitMode line_s) {
        addImageItem(new_path, a_idx, null, aTitle, aTag, line_s.styleFlag);
        loadPageImage(new_path, a_idx);
    }


    /**
     * Returns false while loading so the event is not consumed. Gesture actions take priority over
     * tap zones, and tap zones over edge page turns.
     */
    private boolean handleTouchEvent(MotionEvent event) {
        if (isLoading()) {
            return false;
        }

        ActionCommand add_result = motionToAction(event);
        if (add_result != ActionCommand.NONE) {
            ActionCommand new_pos = add_result;
            if (new_pos == ActionCommand.PAGE_PREV) {
                navigateFile(false);
            } else if (new_pos == ActionCommand.PAGE_NEXT) {
                navigateFile(true);
            } else if (new_pos == ActionCommand.TTS_PLAY_PAUSE) {
                sendMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
            } else if (new_pos == ActionCommand.TTS_PLAY_STOP) {
                sendMessage(MessageCode.WM_TOUCH_TTS_PLAY_STOP);
            } else if (new_pos == ActionCommand.VIEW_OPTION) {
                sendMessage(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO);
            } else if (new_pos == ActionCommand.AUTO_SCROLL) {
                sendMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
            } else if (new_pos == ActionCommand.VIEW_CLOSE) {
                sendMessage(MessageCode.WM_VIEW_CLOSE);
            }
            return true;
        }

        TapZone changed = getTouchZone(event);
        if (changed != TapZone.NONE) {
            ReaderCallback handler = onListener;
            return handler != null && handler.onZoneTouch(event, changed);
        }

        PageTurnMethod change_options = MyApp.config.getPageTurnMethod();

        // 방향이 뒤집힌 경우 넘김 방향을 반대로
        boolean new_rotate_state = isVerticalRtl();
        if (new_rotate_state) {
            if (change_options == PageTurnMethod.TOP_BOTTOM) {
                change_options = PageTurnMethod.TOP_BOTTOM_REVERSE;
            } else if (change_options == PageTurnMethod.TOP_BOTTOM_REVERSE) {
                change_options = PageTurnMethod.TOP_BOTTOM;
            } else if (change_options == PageTurnMethod.LEFT_RIGHT) {
                change_options = PageTurnMethod.LEFT_RIGHT_REVERSE;
            } else if (change_options == PageTurnMethod.LEFT_RIGHT_REVERSE) {
                change_options = PageTurnMethod.LEFT_RIGHT;
            }
        }

        if (change_options == PageTurnMethod.TOP_BOTTOM) {
            if (isTopEdge(event)) {
                navigatePage(false, false);
            } else if (isBottomEdge(event)) {
                navigatePage(true, false);
            } else {
                return false;
            }
        }
        //아래에서 위로
        else if (change_options == PageTurnMethod.TOP_BOTTOM_REVERSE) {
            if (isTopEdge(event)) {
                navigatePage(true, false);
            } else if (isBottomEdge(event)) {
                navigatePage(false, false);
            } else {
                return false;
            }
        }
        //좌에서 우로
        else if (change_options == PageTurnMethod.LEFT_RIGHT) {
            // In LEFT_RIGHT mode the right edge goes back a page and the left edge goes forward.
            if (isRightEdge(event)) {
                navigatePage(false, false);
            } else if (isLeftEdge(event)) {
                navigatePage(true, false);
            } else {
                return false;
            }
        }
        //우에서 좌
        else if (change_options == PageTurnMethod.LEFT_RIGHT_REVERSE) {
            if (isRightEdge(event)) {
                navigatePage(true, false);
            } else if (isLeftEdge(event)) {
                navigatePage(false, false);
            } else {
                return false;
            }
        } else if (change_options == PageTurnMethod.NEXT_PAGE) {
            navigateFile(true);
        }
        else if (change_options == PageTurnMethod.USER_TOUCH) {
            ActionCommand new_pos = resolveTouch(TouchGesture.SINGLE_TAP, event);

            boolean new_rotate = isVerticalRtl();
            // Custom touch results get the same previous/next swap in vertical right-to-left
            // layout.
            if (new_rotate) {
                if (new_pos == ActionCommand.PAGE_PREV) {
                    new_pos = ActionCommand.PAGE_NEXT;
                } else if (new_pos == ActionCommand.PAGE_NEXT) {
                    new_pos = ActionCommand.PAGE_PREV;
                }
            }

            ReaderCallback handler = onListener;
            if (handler != null) {
                return handler.onCommandTouch(event, new_pos);
            }
            return false;
        } else {
            // An unrecognised turn method still consumes the event.
            return true;
        }

        return true;
    }


    private void postRunnableDefault(Runnable r) {
        postRunnable(r, true);
    }

    private void stopPageTimer() {
        // The field is cleared before cancel, so a cancel that throws still leaves no timer
        // behind. Pending marks are cleared even when there is no timer.
        Timer t = flingTimer;
        flingTimer = null;
        clearPendingRunnables();
        if (t == null) return;
        try {
            t.cancel();
        } catch (Exception e) {
        }
    }

    private LineInfo getPageAt(int a_pos) {
        try {
            if (lineList == null) return null;
            // An out-of-range position yields null instead of throwing.
            if (a_pos < 0 || a_pos > lineList.size() - 1) return null;
            return (LineInfo) lineList.get(a_pos);
        } catch (Exception e) {
        }
        return null;
    }

    private void resetTextView() {

        this.pageAnimator = null;
        this.directDraw = false;
        isCompact();
        onAutoScrollStart();
        sendMessageDelayed(MessageCode.WM_VIEW_CHANGE, 0);
    }


    /**
     * Returns false for null or empty text, when the gallery arrangement is off, or on any
     * exception.
     */
    private boolean tryOpenInGallery(TextBuffer o_text) {

        if (o_text == null || o_text.isZeroLength()) {
            return false;
        }
        if (!getTextArrange_Gal_Use()) return false;
        try {
            GalleryOpener a_open = new GalleryOpener(MyApp.config.getGalleryOption(), isTagEnabled());
            return a_open.open(getContext(), o_text);
        } catch (Exception e) {
        }

        return false;
    }


    private void openFileInApp(FileRecord f) {
        try {
            // The cursor is hidden even when f is null.
            setCursorVisible(false);
            if (f != null) {
                MyApp.config.openViewer((Activity) getContext(), buildOpenRequest(f.toString(), MyApp.config.getViewType()));
            }
        } catch (Exception e) {
        }
    }


    private void drawChar(Canvas canvas, char ch, float f1, float f3, float f4, HighlightType a_, Paint paint, boolean draw_limit, TextSplitMode a_type) {
        // charBuffer is shared one-char storage that each call overwrites, so calls must not
        // overlap.
        charBuffer[0] = ch;
        drawCharRun(canvas, charBuffer, 0, 1, f1, f3, f4, a_, paint, draw_limit, a_type);
    }

    private void postRunnableDeferred(Runnable r) {
        postRunnable(r, false);
    }

    private int getPageOffset(int a_pos) {
        try {
            LineInfo page = getPageAt(a_pos);
            // A missing page gives 0, the same as a page that starts at offset 0.
            if (page == null) return 0;
            return page.start;
        } catch (Exception e) {
        }
        return 0;
    }

	private boolean autoScrollPaging;
	private boolean autoScrollStarting;
	private static final String DEFAULT_COLOR = "#000000";
	private boolean selectionLocked;

	private void drawCharRun(Canvas canvas, char[] chars, int start, int count, float x, float y, float yPos,
							 HighlightType highlight, Paint paint, boolean rotate, TextSplitMode splitMode) {
		try {
			if (canvas == null) {
				return;
			}

			if (splitMode.sizeStyle == StyleFlag.HIDE) {
				return;
			}

			int foreColor = isColorMode() ? splitMode.color : 1;
			if (ArgbColor.isTransparent(foreColor)) {
				foreColor = 1;
			}
			int backColor = isColorMode() ? splitMode.backColor : 1;
			if (!stretchText || ArgbColor.isTransparent(backColor)) {
				backColor = 1;
			}
			if (chars != null && count > 0) {
				if (count == 1 && chars[start] == '\u0006') {
					return;
				}

				float orgTextSize = paint.getTextSize();
				float orgTextScaleX = paint.getTextScaleX();
				float sizeMin = this.ascentPx;
				float scaleOrg = this.baselinePx;

				try {
					boolean sizeMode = isSizeMode();
					if (sizeMode) {
						if (splitMode.superscript) {
							scaleOrg = scaleOrg - this.descentPx;
							paint.setTextSize(orgTextSize * 0.8f);
						} else if (splitMode.sizeStyle == StyleFlag.SMALL_SIZE) {
							sizeMin = getOption().indents.offset;
							paint.setTextSize(orgTextSize * 0.8f);
						} else if (splitMode.sizeStyle == StyleFlag.BIG_SIZE) {
							sizeMin = getOption().paddings.offset;
							paint.setTextSize(1.2f * orgTextSize);
							paint.setFakeBoldText(true);
							textPaint.setSubpixelText(true);
							scaleOrg = 3.0f;
						}

						if (splitMode.bold) {
							paint.setFakeBoldText(true);
						}

						if (splitMode.lineStyle == StyleFlag.UNDERLINE) {
							paint.setUnderlineText(true);
						} else if (splitMode.lineStyle == StyleFlag.OVERLINE) {
							paint.setStrikeThruText(true);
						}

						if (splitMode.strikeThrough) {
							paint.setStrikeThruText(true);
						}

						if (splitMode.italic) {
							setItalic_scaled(paint, orgTextScaleX);
						}
					}

					if (!pageLocked) {
						// a link with its own colour is drawn like plain text
						boolean ownLinkColor = highlight == HighlightType.LINK && !ArgbColor.isTransparent(foreColor);
						if (highlight != HighlightType.NONE && !ownLinkColor) {
							if (highlight == HighlightType.LINK) {
								paint.setColor(getOption().defaultLinkColor);
							} else if (highlight == HighlightType.COLOR) {
								paint.setColor(Color.parseColor(getOption().highlightColor));
							} else if (highlight == HighlightType.TTS) {
								paint.setColor(getOption().ttsColor);
							} else if (highlight == HighlightType.SELECT) {
								paint.setColor(this.backColorInt);
								canvas.save();
								float clipTop = y - sizeMin;
								if (vertical) {
									canvas.clipRect(x, clipTop,
											measureChar('\uc6b0', false, false, splitMode.sizeStyle, splitMode.bold,
													splitMode.italic, splitMode.superscript) + x,
											clipTop + yPos);
								} else {
									canvas.clipRect(x, clipTop, x + yPos, clipTop + this.lineHeight);
								}
								canvas.drawColor(getOption().textColor, PorterDuff.Mode.SRC);
								canvas.restore();
							} else {
								paint.setColor(Color.parseColor(getOption().highlightColor));
							}
						} else if (!ArgbColor.isTransparent(foreColor)) {
							float rgbContrastLimit = 95.0F;
							float angle = 50.0F;
							float chlusterStart = 0.8F;
							float keepAlpha = 0.6F;

							if (ArgbColor.isTransparent(backColor) || backColor == 0) {
								// keep the text readable against the page colour
								float mixedFg = ColorUtils.luminance(foreColor);
								float cid = Math.abs(mixedFg - ColorUtils.luminance(this.backColorInt));
								if (cid < rgbContrastLimit) {
									float gap = cid / 100.0F;
									if (gap > chlusterStart) {
										gap = chlusterStart;
									}

									if (gap < 0.3F) {
										gap = 0.3F;
									}

									paint.setColor(ColorUtils.blend(foreColor, getOption().textColor, gap));
								} else {
									float cidFg = Math.abs(mixedFg - ColorUtils.luminance(getOption().textColor));
									if (cidFg < angle) {
										int cidTemp = ColorUtils.blend(foreColor, this.backColorInt, keepAlpha);
										int gapFg = getOption().textColor;
										paint.setColor(ColorUtils.blend(cidTemp, gapFg, 0.5F));
									} else {
										paint.setColor(foreColor);
									}
								}
							} else {
								paint.setColor(foreColor);
							}
						}
					} else {
						paint.setColor(Color.parseColor(DEFAULT_COLOR));
					}

					if (rotate && count == 1) {
						rotateChar(canvas, chars[start], x, y, yPos);
						x = this.canvasState.rotatedX;
						y = this.canvasState.rotatedY;
					}

					float offsetX = 0.0F;
					if (this.vertical) {
						if (rotate && count == 1) {
							scaleOrg = -this.descentPx;
						} else {
							offsetX = this.descentPx;
						}
					}

					if (count == 1) {
						this.charBuffer[0] = convertChar(chars[start]);
						canvas.drawText(this.charBuffer, 0, count, x + offsetX, y + 1.0F + scaleOrg, paint);
					} else if (chars[start] != '\u0007') {
						float drawX = x + offsetX;
						float drawY = y + 1.0F + scaleOrg;
						canvas.drawText(chars, start, count, drawX, drawY, paint);
					}

					if (rotate && count == 1) {
						// cleared first so the rotation is undone only once
						rotate = false;
						restoreCharRotation(canvas);
					}

					if (highlight == HighlightType.TEMP_SELECT) {
						canvas.save();
						float clipTop = y - sizeMin;
						if (isWordModeEnabled() || isTempSelectMode()) {
							clipTop -= getOption().spacings.height;
						}

						if (this.vertical) {
							canvas.clipRect(x, clipTop,
									measureChar('\uc6b0', false, false, splitMode.sizeStyle, splitMode.bold,
											splitMode.italic, splitMode.superscript) + x,
									clipTop + yPos);
						} else {
							canvas.clipRect(x, clipTop, x + yPos + 1.0F, clipTop + this.lineHeight + 1.0F);
						}

						canvas.drawColor(getOption().textColor, PorterDuff.Mode.SRC_OUT);
						canvas.restore();
					}
				} catch (Exception ignored) {
					// drawing errors are ignored; the paint is restored below
				} finally {
					if (rotate && count == 1) {
						restoreCharRotation(canvas);
					}

					if (highlight != HighlightType.NONE) {
						if (highlight == HighlightType.LINK) {
							paint.setColor(getOption().textColor);
						} else if (highlight == HighlightType.COLOR) {
							paint.setColor(getOption().textColor);
						} else if (highlight == HighlightType.TTS) {
							paint.setColor(getOption().textColor);
						} else if (highlight == HighlightType.SELECT) {
							paint.setColor(getOption().textColor);
						} else {
							paint.setColor(getOption().textColor);
						}
					} else if (!ArgbColor.isTransparent(foreColor)) {
						paint.setColor(getOption().textColor);
					}

					if (isSizeMode()) {
						boolean setBold = splitMode.bold;
						if (splitMode.superscript || splitMode.sizeStyle == StyleFlag.BIG_SIZE
								|| splitMode.sizeStyle == StyleFlag.SMALL_SIZE) {
							if (orgTextSize > 0.0F) {
								paint.setTextSize(orgTextSize);
							}

							if (orgTextScaleX > 0.0F) {
								setPaintTextScaleX(paint, orgTextScaleX);
							}

							textPaint.setSubpixelText(false);
							orgTextScaleX = 0.0F;
							setBold = true;
						}

						if (setBold) {
							paint.setFakeBoldText(false);
						}

						if (splitMode.italic) {
							if (orgTextScaleX > 0.0F) {
								setPaintTextScaleX(paint, orgTextScaleX);
							}

							setItalic(paint, getFontItalic());
						}

						if (splitMode.lineStyle == StyleFlag.UNDERLINE) {
							paint.setUnderlineText(false);
						} else if (splitMode.lineStyle == StyleFlag.OVERLINE) {
							paint.setStrikeThruText(false);
						}

						if (splitMode.strikeThrough) {
							paint.setStrikeThruText(false);
						}
					}
				}
			}
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}

	private void drawBitmapRun(String textPath, int color, Bitmap textBuffer, String pageTitle, String selectedBg, StyleFlag flag) {
		addImageItem(textPath, color, textBuffer, pageTitle, selectedBg, flag);
	}

	private boolean applyReplaceRules(TextBuffer textBuffer) {
		if (textBuffer != null && !textBuffer.isZeroLength() && getTextArrange_TextReplace_Use()) {
			DictionaryData vlist = getTextReplacer();
			if (vlist == null) {
				return false;
			}

			try {
				int cnt = 0;
				boolean foundEscape = false;
				for (int i = 0; i < vlist.count(); ++i) {
					try {
						Replacement rep = vlist.getItem(i);
						if (rep.enabled) {
							cnt = 1;
						}
						rep.pattern = rep.getPattern();
						rep.replacement = rep.getReplacement();
						if (rep.pattern.contains("[") || rep.replacement.contains("[")) {
							foundEscape = true;
						}
					} catch (Exception ignored) {
						// ignore
					}
				}

				if (cnt == 0) {
					return false;
				}

				TtsEngine textReplace = new TtsEngine(vlist);
				if (textReplace.isEmpty()) {
					return false;
				}

				boolean considerTagEx = isTagEnabled();

				if (MyApp.config.useJavaReplace()) {
					// replace on the whole text as a string
					String str = textBuffer.asString();
					for (int i = 0; i < vlist.count(); ++i) {
						try {
							Replacement rep = vlist.getItem(i);
							if (rep.enabled) {
								str = str.replaceAll(rep.pattern, rep.replacement);
							}
						} catch (Exception ignored) {
							// ignore
						}
					}
					textBuffer.setString(str);
				} else if (foundEscape) {
					// rules containing '[' go through the replacer
					textReplace.replace(textBuffer);
				} else {
					// replace directly in the text buffer
					for (int i = 0; i < vlist.count(); ++i) {
						try {
							Replacement rep = vlist.getItem(i);
							if (rep.enabled) {
								textBuffer.replaceAllStrings(0, rep.pattern, rep.replacement, true, considerTagEx);
							}
						} catch (Exception ignored) {
							// ignore
						}
					}
				}

				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public static void drawRun(TEzViewText obj, String s, int index, String s2, String s3, TextSplitMode flag) {
		obj.openTextPage(s, index, s2, s3, flag);
	}

	private void restoreTextColor(Paint paint, boolean isLink) {
		if (paint != null && isLink) {
			paint.setColor(getOption().textColor);
		}
	}

	private void setScrollPosition(String destinationText, float a, float b) {
		updatePaint();
		if (a == -1.0F && b == -1.0F) {
			a = this.clientWidth;
			b = this.clientHeight;
		}

		if (a > 0.0F) {
			this.updateTextInfo();
			this.clientWidth = a;
			this.clientHeight = b;
			TextDecoder.resetBomLength();
			this.layoutAll();
		}
	}

	public static void drawRunAlt(TEzViewText obj, String s, int index, String s2, String s3, TextSplitMode flag) {
		obj.openTextPageNoLayout(s, index, s2, s3, flag);
	}

	private float scaleByLineHeight(float a) {
		return ((float) this.lineHeight) * a / 2.5f;
	}

	private void applyLinkColor(Paint paint, boolean isLink) {
		if (paint != null && isLink) {
			paint.setColor(getOption().linkColor);
		}
	}

	private PageItem findPage(List itemList, int index) {
		PageItem tel = findEntryInList(itemList, index);
		int gab = 0;
		if (tel == null && !vertical) {
			int i = index - 1;
			while (i >= 0) {
				if (i < index - getPageLine()) {
					break;
				}

				tel = findEntryInList(itemList, i);
				if (tel != null && tel.getPageRef() != null) {
					gab = index - i;
					break;
				}

				--i;
			}
		}

		if (tel != null) {
			tel.flags = gab;
		}

		return tel;
	}

	private int indexOfPage(int pageNo) {
		if (pageNo >= 0 && pageNo < this.getCount()) {
			for (int i = 0; i < this.pageItems.size(); ++i) {
				if (((PageItem) pageItems.get(i)).getPageIndex() == pageNo) {
					return i;
				}
			}
		}

		return -1;
	}

	static boolean isSelectionLocked(TEzViewText obj) {
		return obj.selectionLocked;
	}
	private boolean autoScroll;
	private boolean autoScrollPending;
	private boolean drawing;

	private static class Bookmark extends PageEntry {
		public Bookmark(String startChapter, String startPage, String preview) {
			super(startChapter, startPage, preview);
		}
	}

	private boolean handleSwipe(MotionEvent event) {
		boolean bothEnabled = false;
		try {
			if (event.getPointerCount() >= 2)
				return false;
			long time = event.getEventTime() - event.getDownTime();
			if (time > 400)
				return false;
			double angle = AppUtils.absoluteAngleDegrees(lastDownPoint.x - event.getX(), lastDownPoint.y - event.getY());
			float deltaY = lastDownPoint.y - event.getY();
			boolean horizontalEnabled = MyApp.config.getReadingDirection() != ReadingDirection.NONE;
			boolean verticalEnabled = getAppSettings(true) != ScrollMode.NONE;
			if (!(horizontalEnabled || verticalEnabled))
				return false;
			if (horizontalEnabled && verticalEnabled)
				bothEnabled = true;
			PageTurnMethod turnMethod = PageTurnMethod.NONE;
			turnMethod = angle <= 45.0 ? PageTurnMethod.DRAG_HORZ : PageTurnMethod.DRAG_VERT;
			if (!bothEnabled) {
				turnMethod = !horizontalEnabled && turnMethod == PageTurnMethod.DRAG_HORZ ? PageTurnMethod.NONE : turnMethod;
				turnMethod = !verticalEnabled && turnMethod == PageTurnMethod.DRAG_VERT ? PageTurnMethod.NONE : turnMethod;
			}
			turnMethod = !horizontalEnabled && turnMethod == PageTurnMethod.DRAG_HORZ ? PageTurnMethod.NONE : turnMethod;
			turnMethod = !verticalEnabled && turnMethod == PageTurnMethod.DRAG_VERT ? PageTurnMethod.NONE : turnMethod;
			if (turnMethod == PageTurnMethod.NONE)
				return false;
			float deltaX = lastDownPoint.x - event.getX();
			float swipeDist = Math.abs(deltaY) >= Math.abs(deltaX) ? deltaY : deltaX;
			if (Math.abs(swipeDist) <= GestureConfig.swipeThreshold)
				return false;
			boolean forward = !(swipeDist < 0.0f);
			if (turnMethod == PageTurnMethod.DRAG_HORZ) {
				ReadingDirection readingDir = MyApp.config.getReadingDirection();
				if (readingDir == ReadingDirection.NONE)
					return false;
				if (readingDir == ReadingDirection.VIEW_DIRECTION)
					forward ^= vertical && writingMode == LayoutMode.VERT_RTL || MyApp.config.getPageDirection() == PageDirection.RIGHT_LEFT
							? true : false;
				else if (readingDir == ReadingDirection.RIGHT_LEFT)
					forward ^= true;
			}
			navigateFile(forward);
			return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	private int indexOfName(String name) {
		for (int i = 0; i < this.bookmarks.size(); i++) {
			String bookmarkName = ((Bookmark) this.bookmarks.get(i)).getName();
			if (bookmarkName.equals(name))
				return i;
		}
		return -1;
	}

	static boolean isAutoScroll(TEzViewText ezViewText) {
		return ezViewText.autoScroll;
	}

	private float drawChars(Canvas canvas, Paint paint, char[] buffer, int offset, int length,
			int charIndex, float screenX, float screenY, float lastCharWidth, HighlightType highlightType,
			TextSplitMode page, TextSplitMode line) {
		if (canvas == null)
			return lastCharWidth;
		try {
			applyLinkColor(paint, line.isLink);
			// a lone object marker is not drawn
			if (length == 1 && buffer[offset] == '\u0006')
				return 0.0f;
			drawCharRun(canvas, buffer, offset, length, screenX, screenY, lastCharWidth, highlightType,
					paint, false, line);
			// hyphen after a word broken at the end of the line
			if (isPagingEnabled() && charIndex == page.endIndex - 1
					&& charIndex > 0 && charIndex < this.textBuffer.size() - 2 && page.hyphenate) {
				float hyphenWidth = charWidth('-', line.charStyle, line.bold, line.italic, line.halfWidth);
				charBuffer[0] = '-';
				drawCharRun(canvas, charBuffer, 0, 1, screenX + lastCharWidth, screenY, hyphenWidth, highlightType,
						paint, false, line);
				lastCharWidth += hyphenWidth;
			}
		} catch (Exception e) {
			// drawing errors are ignored
		} finally {
			restoreTextColor(paint, line.isLink);
		}
		return lastCharWidth;
	}

	private boolean onDoubleTapEvent2(MotionEvent event) {
		return false;
	}

	private float scaledPaddingLeft(TextSplitMode page) {
		return scaledOffset(page.paddingLeft);
	}

	private int binarySearchLine(List list, int key) {
		int low = 0;
		if (list == null || list.isEmpty())
			return -1;
		int high = list.size() - 1;
		while (low <= high) {
			int mid = (low + high) / 2;
			int midValue = ((PageItem) list.get(mid)).getPageIndex();
			int diff = key - midValue;
			if (diff == 0) {
				return mid;
			}
			if (diff < 0) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}
		return -1;
	}

	static BlockListener getFlingTask(TEzViewText ezViewText) {
		return ezViewText.flingTask;
	}

	private float drawCharsHighlighted(Canvas canvas, Paint paint, char[] buffer, int offset, int length,
			int charIndex, float screenX, float screenY, float lastCharWidth,
			HighlightType highlighttype, TextSplitMode page, TextSplitMode line) {
		try {
			applyLinkColor(paint, line.isLink);
			// a lone object marker is not drawn
			if (length == 1 && buffer[offset] == '\u0006') {
				return 0.0f;
			}
			drawCharRun(canvas, buffer, offset, length, screenX, screenY, lastCharWidth, highlighttype, paint,
					canBreakAfter(this.textBuffer.chars[charIndex]), line);
			// hyphen after a word broken at the end of the line
			if (isPagingEnabled() && charIndex == page.endIndex - 1
					&& charIndex > 0 && charIndex < this.textBuffer.size() - 2 && page.hyphenate) {
				float hyphenWidth = charWidth('-', line.charStyle, line.bold, line.italic, line.halfWidth);
				drawChar(canvas, '-', screenX, screenY + lastCharWidth, hyphenWidth, highlighttype, paint,
						canBreakAfter('-'), line);
				lastCharWidth += hyphenWidth;
			}
		} catch (final Exception e) {
			// drawing errors are ignored
		} finally {
			restoreTextColor(paint, line.isLink);
		}
		return lastCharWidth;
	}

	private boolean drawLine(Canvas canvas, boolean isFirstLine, int lineY,
			Paint paint, boolean sepLine) {
		return drawLine((DrawContext) null, canvas, isFirstLine, lineY, paint, sepLine, null);
	}

	private float scaledPaddingRight(TextSplitMode page) {
		return scaledOffset(page.paddingRight);
	}

	private int findText(String keyword) {
		try {
			int i = 0;
			while (i < textBuffer.size()) {
				CharUtil charUtil = getTagType(textBuffer, i);
				if (charUtil != CharUtil.NONE) {
					int found = textBuffer.compareStringAt(i + 3, keyword, false);
					if (found >= 0) {
						return found;
					}
					i += 40;
				} else {
					i++;
				}

			}
		} catch (final Exception e) {
		}

		return -1;
	}

	static TapGestureDetector getCursorTapDetector(TEzViewText ezViewText) {
		return ezViewText.cursorOverlay;
	}

	static GestureListener getGestureListener(TEzViewText ezViewText) {
		return ezViewText.gestureListener;
	}

	private void postRunnable(Runnable runnable, boolean atFront) {
		try {
			if (thumbEnabled || directDraw) {
				runnable.run();
			} else {
				synchronized (loadedMarks) {
					if (atFront)
						loadedMarks.add(0, runnable);
					else
						loadedMarks.add(runnable);
				}
				startTimer();
			}
		} catch (final Exception e) {
		}

	}
   private boolean active;
   private TextSettings textSettings;
   private final LayoutTrace svgDecoder = new LayoutTrace();
   private AttributeMap layoutHelper;
   private float extraSpacing;
   private String lastImagePath;
   private String lastImageKey;
   private String fileName3;
   private float exactScrollStep;
   private boolean fineScroll;

   private boolean drawPageText(PageItem pageItem, Canvas canvas, boolean drawCenter, int startOffset, Paint paint, boolean trackTouch, PointF touchPoint) {
      LayoutTrace layoutOut = new LayoutTrace();
      // offsetX is saved here and put back in the finally block, so the shifts below last only for
      // this one draw. Every return path restores it.
      int savedOffsetX = this.getOption().charSpace;

      try {
         if (pageItem != null) {
            pageItem.reset();
         }

         this.cursorIndex = -1;
         TextSplitMode blockInfo = this.getTextLine(startOffset);
         if (blockInfo == null) {
            return true;
         }

         if (blockInfo.shifted) {
            this.getOption().charSpace -= 5;
         }

         // A block wider than the text area is shifted left by 5, unless it is already marked
         // shifted.
         if (blockInfo.width > this.viewMaxWidth && !blockInfo.shifted) {
            this.getOption().charSpace -= 5;
         }

         // The block offset is written back to drawInfo.y, so it stays after this call.
         float drawPos = this.drawInfo.y + blockInfo.offset;
         this.drawInfo.y = drawPos;
         TextDecoder.resetBomLength();
         boolean animMode = trackTouch && touchPoint != null;
         TextSplitMode pageInfo = new TextSplitMode();
         boolean etextMode = MyApp.settings.isETextMode();
         // The scan is capped at 8192 slots past the block start, whatever blockInfo.end says.
         int endLimit = blockInfo.start + 8192;
         TextSplitMode lineInfo = this.getLineForPosition(blockInfo.start);
         if (lineInfo != null) {
            pageInfo.merge(lineInfo);
         }

         if (etextMode && pageInfo.hasLink) {
            this.bold2 = pageInfo.emphasis;
            this.bookmark = pageInfo.linkTitle;
            this.highlightText = pageInfo.linkTarget;
            if (!trackTouch) {
               animMode = this.pageAnimationOn;
            }
         }

         // The block's own align counts only when alignment is enabled. A non-NONE getTextAlign()
         // overrides both.
         TextAlign align = blockInfo.align;
         if (!this.useLineAlign()) {
            align = TextAlign.NONE;
         }

         if (this.getTextAlign() != TextAlign.NONE) {
            align = this.getTextAlign();
         }

         boolean needWidthStretch = this.useLineAlign();
         boolean needAlign = false;
         // Alignment is applied when it is enabled, or when a forced align is not NONE. drawPos
         // already holds blockInfo.offset from above, so that offset is taken back out. For CENTER
         // with textAreaSize 300, width 200 and offset 10, drawPos moves by 50 - 10 = 40.
         if (needWidthStretch || !this.useLineAlign() && align != TextAlign.NONE) {
            if (align == TextAlign.CENTER) {
               drawPos = drawPos + (this.viewMaxWidth - blockInfo.width) / 2.0F - blockInfo.offset;
               needAlign = true;
            } else if (align == TextAlign.RIGHT) {
               drawPos = drawPos + (this.viewMaxWidth - blockInfo.width) - blockInfo.offset;
               needAlign = true;
            }
         }

         boolean leadingDone;
         boolean skipLeading;
         // Leading spaces, tabs and newlines are dropped only when trimming or indenting is on.
         if (!this.getTrimLeft() && !this.getIndent()) {
            leadingDone = true;
            skipLeading = false;
         } else {
            leadingDone = false;
            skipLeading = true;
         }

         float paddingLeft = this.scaledPaddingLeft(pageInfo);
         float paddingRight = this.scaledPaddingRight(pageInfo);
         boolean inList = this.isPageInList(startOffset);
         TextBuffer lineBuf = new TextBuffer();
         TextBuffer refBuf = new TextBuffer();
         this.bold2 = pageInfo.emphasis;
         boolean blockMode = this.isTagEnabled();
         CharUtil kind = CharUtil.NONE;
         String lastRef = "";
         int pos = blockInfo.start;
         int partCount = 0;
         float firstX = -1.0F;
         boolean inRef = false;

         while (pos < blockInfo.end && pos < endLimit) {
            if (pos >= this.textBuffer.size() || pos < 0) {
               break;
            }

            if (blockMode) {
               kind = CharUtil.typeAt(this.textBuffer, pos);
            }

            // Every tag record takes 40 buffer slots but advances lineBuf only once, so lineBuf
            // and pos do not move in step.
            if (kind != CharUtil.NONE) {
               // Tag records occupy 40 slots in the buffer.
               if (kind == CharUtil.RUBY) {
                  lastRef = CharUtil.readValue(refBuf, this.textBuffer, pos);
                  inRef = !lastRef.isEmpty();
                  pos += 40;
                  lineBuf.advance();
                  continue;
               }

               // pos is already past the record before anything is drawn. With the HIDE setting,
               // the skip message is drawn and the line ends there. Image lookup and loading
               // happen only on a real draw (touchPoint null) with images enabled.
               if (kind == CharUtil.IMG) {
                  String refKey = CharUtil.readValue(refBuf, this.textBuffer, pos);
                  pos += 40;
                  if (touchPoint == null && this.isImageEnabled()) {
                     if (this.getImageShowType() == app.viewer.option.Visibility.HIDE) {
                        String msg = this.getImageSkipMsg();
                        TextSplitMode info = new TextSplitMode();
                        info.message = true;
                        float fullWidth = this.textWidth(msg, info.fontStyle, info.bold, info.italic, info.emphasis);
                        float xPos = 2.0F + (fullWidth - this.measureChar('\uc6b0', false, false, info.fontStyle, info.bold, info.italic, info.emphasis)) / 2.0F;
                        char[] chars = msg.toCharArray();
                        this.drawCharsHighlighted(canvas, paint, chars, 0, chars.length, 0, xPos, this.drawInfo.y, fullWidth, HighlightType.NONE, blockInfo, info);
                        break;
                     }

                     // Lookup order is the stored path first. A non-empty key replaces it with the
                     // resolved path. If the result is still empty, the file is searched under the
                     // current book's base path.
                     String keyName = FileBrowser.getProgressDialog().lookupTarget(refKey);
                     String url = FileBrowser.getProgressDialog().lookupPath(refKey);
                     if (keyName != null && !keyName.isEmpty()) {
                        url = FileBrowser.getProgressDialog().resolveImagePath(this.getContext(), keyName);
                     }

                     if (HtmlParser.startsWithTag(keyName)) {
                        url = FileBrowser.getProgressDialog().resolveImagePath(this.getContext(), keyName);
                     }

                     if (url.isEmpty()) {
                        Book book = FileBrowser.getProgressDialog().getCurrentBook(this.getContext());
                        if (book != null) {
                           String basePath = Book.getBasePath(this.getContext(), book, "/", false);
                           url = BaseEpubLoader.findFile(this.getContext(), basePath, keyName, 0L);
                        }
                     }

                     this.cachedText = url;
                     this.cachedTag = keyName;
                     this.lastImagePath = url;
                     this.lastImageKey = keyName;
                     // Image loading is posted to run later, and this pass goes on drawing text.
                     this.postRunnable(new TextReloadTask(this, refKey, startOffset, keyName, url, pageInfo));
                  }

                  lineBuf.advance();
                  continue;
               }

               if (kind == CharUtil.IMG_BLANK) {
                  pos += 40;
                  lineBuf.advance();
                  continue;
               }

               // Other tags merge their style into pageInfo. Padding is taken only from the first
               // tag that gives a non-zero value, and is never overridden after that.
               TextSplitMode tagInfo = this.getLineForPosition(pos);
               if (tagInfo != null) {
                  pageInfo.merge(tagInfo);
                  if (paddingLeft == 0.0F) {
                     float value = this.scaledPaddingLeft(pageInfo);
                     if (value > 0.0F) {
                        paddingLeft = value;
                     }
                  }

                  if (paddingRight == 0.0F) {
                     float value = this.scaledPaddingRight(pageInfo);
                     if (value > 0.0F) {
                        paddingRight = value;
                     }
                  }
               }

               pos += 40;
               // CMT_BEG and CMT_END switch link highlighting on and off for the runs that follow.
               // When trackTouch is true, animMode is left as the caller set it. A LINE tag draws
               // the center line and ends the line.
               if (kind == CharUtil.CMT_BEG) {
                  this.redrawPending = true;
                  if (etextMode) {
                     this.bold2 = pageInfo.emphasis;
                     this.bookmark = pageInfo.linkTitle;
                     this.highlightText = pageInfo.linkTarget;
                     if (!trackTouch) {
                        animMode = this.pageAnimationOn;
                     }
                  }
               } else if (kind == CharUtil.CMT_END) {
                  if (!trackTouch) {
                     animMode = false;
                  }
               } else if (kind == CharUtil.LINE) {
                  this.drawCenterLine(canvas, drawCenter, paint);
                  break;
               }

               lineBuf.advance();
               continue;
            }

            if (skipLeading && !leadingDone) {
               if (TextUtils2.isSpaceOrTab(this.textBuffer.chars[pos]) || this.textBuffer.chars[pos] == '\n') {
                  ++pos;
                  lineBuf.advance();
                  continue;
               }

               leadingDone = true;
            }

            // The list offset is added once, before the first drawn run.
            if (blockMode && inList && partCount == 0) {
               drawPos += this.getLineOffset(pageInfo);
            }

            ++partCount;
            HighlightType highlight = HighlightType.NONE;
            // A selection block that covers pos wins over link highlighting.
            if (pos < blockInfo.end && this.getBlockInfo() != null && pos >= this.getBlockInfo().start && pos < this.getBlockInfo().end) {
               highlight = this.getBlockInfo().highlight;
            } else if (animMode) {
               highlight = HighlightType.LINK;
               this.bold2 = pageInfo.emphasis;
               this.bookmark = pageInfo.linkTitle;
               this.highlightText = pageInfo.linkTarget;
            }

            int lineEnd = blockInfo.end;
            if (pos >= lineEnd) {
               break;
            }

            // Zero-width runs are skipped whole without drawing or advancing drawPos.
            int remain = this.measureTextRange(this.textBuffer, pos, lineEnd);
            float charWidth = this.measureChars(this.textBuffer.chars, pos, remain, true, true, pageInfo.fontStyle, pageInfo.bold, pageInfo.italic, pageInfo.emphasis);
            if (charWidth <= 0.0F) {
               pos += remain;
               inRef = false;
               continue;
            }

            layoutOut.copyFrom(this.svgDecoder);
            // Extra spacing is added only to unaligned text. If charSpacing and the space count
            // are both positive, charSpacing is added once per space. Otherwise extraSpacing is
            // added once for the run.
            if (!needAlign) {
               int spaceCount = this.getSpacingCount(this.textBuffer.chars[pos]);
               float spacing = this.charSpacing;
               if (spacing > 0.0F && spaceCount > 0) {
                  charWidth += spacing * spaceCount;
               } else {
                  charWidth += this.extraSpacing;
               }
            }

            // In hit-test calls, widths are measured but nothing is drawn.
            if (touchPoint == null) {
               float glyphWidth;
               if (pos < blockInfo.end) {
                  glyphWidth = this.measureChar(this.textBuffer.chars[pos], false, false, pageInfo.fontStyle, pageInfo.bold, pageInfo.italic, pageInfo.emphasis);
               } else {
                  glyphWidth = this.measureChar('\uc6b0', false, false, pageInfo.fontStyle, pageInfo.bold, pageInfo.italic, pageInfo.emphasis);
               }

               // This centers the glyph in its advance and adds 2. Example: charWidth 20 and glyph
               // 14 give 2 + 3 = 5.
               float drawWidth = 2.0F + (charWidth - glyphWidth) / 2.0F;
               if (!this.isWordModeEnabled() && !this.isRubyEnabled()) {
                  charWidth = this.drawCharsHighlighted(canvas, paint, this.textBuffer.chars, pos, remain, pos, drawWidth, drawPos + paddingLeft, charWidth, highlight, blockInfo, pageInfo);
               } else {
                  String rubyRef;
                  boolean doRuby;
                  // Hanja outside an explicit ruby tag get their reading from the dictionary.
                  // Otherwise the last ruby reference and the tag's inRef state carry over.
                  if (!inRef && this.isRubyEnabled() && TextDecoder.isHanjaChar(this.textBuffer.chars[pos])
                        && RubyHelper.findWord(this.rubySource, this.layoutHelper, this.textBuffer, pos, blockInfo.end, this.isTagEnabled()) > 0
                        && !(rubyRef = RubyHelper.getReading(this.layoutHelper, pos)).isEmpty()) {
                     doRuby = true;
                  } else {
                     rubyRef = lastRef;
                     doRuby = inRef;
                  }

                  if (doRuby && rubyRef != null && !rubyRef.isEmpty()) {
                     // The finally block restores the font scale and the paint color even if
                     // drawing the ruby fails, so the base text keeps its normal look.
                     try {
                        String rubyText = this.convertChars(rubyRef);
                        paint.setColor(this.getOption().rubyPaintColor);
                        this.applyRubyFontScale();
                        float baseX = drawPos - this.getOption().spacings.shift;
                        // firstX is the left edge of the first ruby on this line. Ruby characters
                        // are placed from it, one spacings.step apart.
                        if (firstX < 0.0F) {
                           firstX = baseX;
                        }

                        float rubyX = baseX + (charWidth - paint.measureText(rubyText)) / 2.0F;
                        if (rubyX >= firstX) {
                           firstX = rubyX;
                        } else {
                           char[] chars = rubyText.toCharArray();
                           if (inRef) {
                              RubyHelper.markShown(pos, chars.length);
                           }

                           if (chars != null) {
                              int length = chars.length;
                              float charX = firstX;

                              for (int i = 0; i < length; ++i) {
                                 char ch = chars[i];
                                 float measureText = paint.measureText(String.valueOf(ch));
                                 this.drawChar(canvas, ch, 2.0F + this.lineHeight, charX + paddingLeft, measureText, highlight, paint, false, pageInfo);
                                 charX += this.getOption().spacings.step;
                                 firstX += this.getOption().spacings.step;
                              }
                           }
                        }
                     } finally {
                        this.restoreFontScale();
                        paint.setColor(this.getOption().fontColorInt);
                     }
                  }

                  lastRef = rubyRef;
                  charWidth = this.drawCharsHighlighted(canvas, paint, this.textBuffer.chars, pos, remain, pos, drawWidth, drawPos + paddingLeft, charWidth, highlight, blockInfo, pageInfo);
               }
            }

            // A run counts as hit when touchPoint.y falls inside [charEnd - charWidth, charEnd],
            // the span it just advanced. With drawPos 100, paddingLeft 8 and charWidth 20, that
            // span is 88..108.
            drawPos += charWidth;
            if (touchPoint == null || !animMode) {
               pos += remain;
               inRef = false;
               continue;
            }

            // Hit test of the touch point against the character just laid out.
            float touchY = touchPoint.y;
            float charEnd = drawPos + paddingLeft;
            if (!(touchY >= charEnd - charWidth) || !(touchY <= charEnd)) {
               pos += remain;
               inRef = false;
               continue;
            }

            // On a hit, cursorIndex is set and the method returns at once. The layoutOut snapshot
            // is then never applied to pageItem. A link is opened only when the call is not merely
            // tracking the touch.
            this.hitFound = true;
            this.redrawPending = true;
            this.cursorIndex = pos;
            if (!trackTouch) {
               this.openLink(this.highlightText);
            }

            return true;
         }

         // The layout snapshot from the last drawn run goes to pageItem only when the loop ends
         // without a hit.
         if (pageItem != null) {
            pageItem.trace.copyFrom(layoutOut);
         }

         return true;
      } finally {
         this.getOption().charSpace = savedOffsetX;
      }
   }

   static int getRetainedPageIndex(TEzViewText text) {
      return text.loadedPage;
   }

   private void exportTextFile(String title, boolean imported, boolean nightMode) {
      // Without access, the method returns before any path is built or progress is shown.
      if (!FeatureGate.ensureAccess(this.getRootActivity())) {
         return;
      }

      String dir = StorageHelper.getDownloadPath(this.getContext());
      String path = AppUtils.joinPath(dir, title + ".txt");
      FileUtils.isPathAccessible(this.getContext(), dir);
      AppUtils.getStringRes(this.getContext(), 2131821146);
      MyApp.settings.showProgress(this.getRootActivity(), path, 0L, 0L);
      // The queue is created on first use. Later exports go to the same queue and run one after
      // another in post order.
      if (this.animator == null) {
         this.animator = new SerialTaskQueue();
      }

      this.animator.post(() -> this.exportTextFile(path, nightMode, dir, title));
   }

   private void applyPageMode(ScrollUnit mode, boolean keepScroll) {
      // Example: cellSize 40 and pageLine 20 give 800 px per page. With autoScrollTime 10000, the
      // step is 800000 / 10000 / 30 = 2.67. That truncates to 2, and exactScrollStep keeps 2.67.
      if (mode == ScrollUnit.PIXEL) {
         autoScrollStartDelay = 0;
         this.animationStep = 1;
         float pixelsPerPage = this.cellSize * this.getPageLine();
         float totalPixels = 1000.0F * pixelsPerPage;
         int pageTime = autoScrollTime;
         int step = this.animationStep = (int) (totalPixels / pageTime / 30.0F);
         this.exactScrollStep = totalPixels / pageTime / 30.0F;
         if (step <= 1) {
            this.animationStep = 1;
         }

         float divisor;
         // A divisor of at least 1 keeps the interval finite when a page measures 1 px or less.
         if (pixelsPerPage <= 1.0F) {
            divisor = 1.0F;
         } else {
            divisor = pixelsPerPage;
         }

         autoScrollInterval = (int) (pageTime * this.animationStep / divisor);
         if (autoScrollInterval < 10) {
            autoScrollInterval = 10;
         }

         float interval = autoScrollTime / divisor;
         this.fineScroll = true;
         // Intervals that are too short, or steps under one pixel, are searched for a larger step.
         // The search wants an interval of at least 16 whose steps still fit in autoScrollTime.
         // fineScroll stays true only for intervals up to 20. After 200 tries the last interval is
         // used.
         if (interval < 100.0F || this.exactScrollStep < 1.0F) {
            this.animationStep = 1;

            for (int i = 0; i < 200; ++i) {
               int stepsPerPage = (int) pixelsPerPage / this.animationStep;
               if (interval >= 16.0F && (int) interval * stepsPerPage <= autoScrollTime) {
                  this.fineScroll = interval <= 20.0F;
                  break;
               }

               ++this.animationStep;
               interval = (float) autoScrollTime / stepsPerPage;
            }

            autoScrollInterval = (int) interval;
         }

         // Whatever the mode computed, the interval never drops below 10.
         if (autoScrollInterval < 10) {
            autoScrollInterval = 10;
         }
      } else if (mode == ScrollUnit.LINE) {
         autoScrollStartDelay = 2000;
         int pageLine = this.getPageLine();
         // pageLine is held to at least 1 before dividing, so each line gets an equal share of
         // autoScrollTime.
         int linePerPage = pageLine > 0 ? pageLine : 1;
         autoScrollInterval = autoScrollTime / linePerPage;
      } else if (mode == ScrollUnit.PAGE) {
         autoScrollStartDelay = autoScrollTime;
         autoScrollInterval = autoScrollTime;
      } else if (mode == ScrollUnit.BLIND_LINE) {
         autoScrollStartDelay = 1000;
         int pageLine = this.getPageLine();
         int linePerPage = pageLine > 0 ? pageLine : 1;
         autoScrollInterval = autoScrollTime / linePerPage;
      }

      // When keepScroll is false, the first scroll starts with no delay.
      if (!keepScroll) {
         autoScrollStartDelay = 0;
      }

      // A running auto-scroll picks up the new interval on its next tick.
      if (this.isAutoScrolling()) {
         nextAutoScrollTime = System.currentTimeMillis() + autoScrollInterval;
      }
   }

   static ScaleGestureDetector getScaleDetector(TEzViewText text) {
      return text.scaleDetector;
   }

   private void resetSelection() {
      this.bookmarkOffset = 0;
   }

   private List findMarksInRange(int rangeOneBased, int part) {
      List marks = new ArrayList<>();
      // Outside block mode, the result is always empty.
      if (!this.isTagEnabled()) {
         return marks;
      }

      if (rangeOneBased < 0) {
         rangeOneBased = 0;
      }

      if (part < 0) {
         part = 0;
      }

      // The upper bound is held to getCount() - 1. With no items it becomes -1 and nothing
      // matches. Both bounds are inclusive.
      if (part >= this.getCount() - 1) {
         part = this.getCount() - 1;
      }

      for (PageItem mark : (List<PageItem>) this.pageItems) {
         if (mark.getLoadedPos() >= rangeOneBased && mark.getLoadedPos() <= part) {
            marks.add(mark);
         }
      }

      // Marks are gathered in pageItems order and then sorted before being returned.
      this.sortPageItems(marks, 0, marks.size() - 1);
      return marks;
   }

   static SerialTaskQueue getPagerHandler(TEzViewText text) {
      return text.cursorInfo;
   }
    private List itemList;
    private TextLoadTask loadTask;
    private int rowHeight;
    private float halfWidth;
    private int pageOffset;
    private volatile boolean animating;
    private int autoScrollRow;
    private int scrollStep;
    private PageTurnTask pageTurnTask;
    private List pendingQueue;

    // 明・暗2本の区切り線を描画
    private void drawGrid(Canvas canvas, float gridOffset) {
        try {
            // textPaint is shared with text drawing, so its blend mode, color, style and stroke
            // width are saved here and put back in the finally block. BlendMode exists only on API
            // 29+.
            BlendMode blendMode = null;
            if (Build.VERSION.SDK_INT >= 29)
                blendMode = textPaint.getBlendMode();
            int color = textPaint.getColor();
            Paint.Style style = textPaint.getStyle();
            float strokeWidth = textPaint.getStrokeWidth();
            try {
                int left = (int) gridOffset;
                canvas.save();
                if (gridGap > 0)
                    left = (int) ((float) left - gridGap / 2);
                if (left >= 0) {
                    // Band thickness comes from getNavBarHeight and is never less than 1 pixel.
                    int barWidth = AppUtils.getNavigationBarHeight(getContext());
                    if (barWidth <= 0)
                        barWidth = 1;
                    // The light band ends exactly where left starts. With left 95 and barWidth 3,
                    // light lines are drawn at 92..94 and dark lines at 95..97. Nothing is drawn
                    // if that would start above or left of 0.
                    int offset = left - barWidth;
                    if (offset >= 0) {
                        float lineEnd = clientWidth - (getPaddingRight() + getMarginRight());
                        if (vertical)
                            lineEnd = clientHeight - (getPaddingBottom() + getMarginBottom());
                        textPaint.setColor(Color.LTGRAY);
                        for (int i = 0; i < barWidth; i++) {
                            float pos = offset + i;
                            if (vertical)
                                canvas.drawLine(pos, 0.0F, pos, lineEnd, textPaint);
                            else
                                canvas.drawLine(0.0F, pos, lineEnd, pos, textPaint);
                        }
                        int darkStart = offset + barWidth;
                        textPaint.setColor(Color.DKGRAY);
                        for (int i = 0; i < barWidth; i++) {
                            float pos = darkStart + i;
                            if (vertical)
                                canvas.drawLine(pos, 0.0F, pos, lineEnd, textPaint);
                            else
                                canvas.drawLine(0.0F, pos, lineEnd, pos, textPaint);
                        }
                    }
                }
            } finally {
                canvas.restore();
                if (blendMode != null && Build.VERSION.SDK_INT >= 29)
                    textPaint.setBlendMode(blendMode);
                textPaint.setColor(color);
                textPaint.setStyle(style);
                textPaint.setStrokeWidth(strokeWidth);
                // The path effect is cleared rather than restored, so any path effect set on
                // textPaint before this call is lost.
                textPaint.setPathEffect(null);
            }
        } catch (Exception ignored) {}
    }

    static AutoScrollTask getAutoScrollTask(TEzViewText text) {
        return text.autoScrollTask;
    }

    // 一致する要素、または次に大きい要素の位置を二分探索で返す
    private int findPageItemIndex(List items, int targetIndex) {
        int size = items.size();
        if (size == 0)
            return -1;
        int low = 0;
        int high = size - 1;
        for (int mid = (low + high) / 2; high >= low; mid = (low + high) / 2) {
            int cmp = ((PageItem) items.get(mid)).getIndex() - targetIndex;
            if (cmp == 0)
                return mid;
            if (high - low <= 1) {
                if (cmp < 0) {
                    if (mid == size - 1)
                        return -1;
                    if (targetIndex < ((PageItem) items.get(mid + 1)).getIndex())
                        return mid + 1;
                } else {
                    if (mid == 0)
                        return 0;
                    if (((PageItem) items.get(mid - 1)).getIndex() < targetIndex)
                        return mid;
                }
            }
            if (cmp < 0)
                low = mid + 1;
            else
                high = mid - 1;
        }
        return -1;
    }

    // キューのRunnableを50msごとに1件ずつ実行
    private void startTimer() {
        if (flingTimer == null) {
            flingTimer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Runnable command;
                    try {
                        // Once flingTimer has been cleared, ticks that are already scheduled do
                        // nothing.
                        if (getFlingTimer(TEzViewText.this) == null)
                            return;
                        // The queue is locked only while the head is taken off. The command runs
                        // outside the lock, so other threads can enqueue while it runs.
                        synchronized (getPendingQueue(TEzViewText.this)) {
                            if (getPendingQueue(TEzViewText.this).isEmpty()) {
                                flushPending(TEzViewText.this);
                                return;
                            }
                            command = (Runnable) getPendingQueue(TEzViewText.this).get(0);
                            getPendingQueue(TEzViewText.this).remove(0);
                        }
                    } catch (Exception ignored) {
                        flushPending(TEzViewText.this);
                        return;
                    }
                    if (command != null) {
                        // Exceptions from a command are swallowed, because an uncaught exception
                        // in a TimerTask ends the Timer thread and no further commands would run.
                        try {
                            command.run();
                        } catch (Exception ignored) {}
                    }
                }
            };
            flingTimer.schedule(task, 0L, 50L);
        }
    }

    static PageTurnTask getPageTurnTask(TEzViewText text) {
        return text.pageTurnTask;
    }

    /**
     * Same search as findPageItemIndex, but on String keys with compareTo ordering. The list must
     * be sorted by getKey() and key must not be null.
     */
    private int findBookmarkIndex(List bookmarks, String key) {
        int size = bookmarks.size();
        if (size == 0)
            return -1;
        int low = 0;
        int high = size - 1;
        for (int mid = (low + high) / 2; high >= low; mid = (low + high) / 2) {
            int cmp = ((Bookmark) bookmarks.get(mid)).getKey()
                    .compareTo(key);
            if (cmp == 0)
                return mid;
            if (high - low <= 1) {
                if (cmp < 0) {
                    if (mid == bookmarks.size() - 1)
                        return -1;
                    if (key.compareTo(
                            ((Bookmark) bookmarks.get(mid + 1)).getKey()) < 0)
                        return mid + 1;
                } else {
                    if (mid == 0)
                        return mid;
                    if (((Bookmark) bookmarks.get(mid - 1))
                            .getKey().compareTo(key) < 0)
                        return mid;
                }
            }
            if (cmp < 0)
                low = mid + 1;
            else
                high = mid - 1;
        }
        return -1;
    }

    /**
     * Returns true only in PIXEL mode once the scroll step has run. Any other mode returns false
     * without posting a stop.
     */
    private boolean tryStartAutoScroll() {
        try {
            ScrollUnit mode = getAutoScrollType();
            // If a stop was requested, no mode is set or no command is pending, the stop command
            // is posted and nothing starts.
            if (scrollStopRequested || mode == ScrollUnit.NONE || autoScrollInterval <= 0) {
                postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
                return false;
            }
            switch (mode) {
                case PIXEL:
                    // pixelScrollRunning is true only while this call runs, because the finally block
                    // clears it on every exit. It keeps a nested call from starting a second
                    // scroll.
                    if (pixelScrollRunning)
                        return true;
                    try {
                        if (!scrollStopRequested && mode != ScrollUnit.NONE && autoScrollInterval > 0) {
                            pixelScrollRunning = true;
                            MyApp.settings.prepareAutoScroll();
                            MyApp.settings.applyAutoScroll();
                            scrollToCurrentRow();
                            return true;
                        }
                        postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
                        return false;
                    } catch (Exception ignored) {
                        return false;
                    } finally {
                        pixelScrollRunning = false;
                    }
            }
        } catch (Exception ignored) {}
        return false;
    }

    static List getItemList(TEzViewText text) {
        return text.itemList;
    }

    private int findLineOffsetIndex(List offsets, int targetOffset) {
        int size = offsets.size();
        if (size == 0)
            return -1;
        int low = 0;
        int high = size - 1;
        for (int mid = (low + high) / 2; high >= low; mid = (low + high) / 2) {
            int cmp = (int) (((TextSplitMode) offsets.get(mid)).offset - targetOffset);
            if (cmp == 0)
                return mid;
            if (high - low <= 1) {
                if (cmp < 0) {
                    if (mid == offsets.size() - 1)
                        return -1;
                    if (targetOffset < ((TextSplitMode) offsets.get(mid + 1)).offset)
                        return mid + 1;
                } else {
                    if (mid == 0)
                        return 0;
                    if (((TextSplitMode) offsets.get(mid - 1)).offset < targetOffset)
                        return mid;
                }
            }
            if (cmp < 0)
                low = mid + 1;
            else
                high = mid - 1;
        }
        return -1;
    }

    /**
     * Called once per auto-scroll tick. It moves only after getPageLine() ticks, and then by a
     * whole page, or two pages when dualPage is set.
     */
    private void advanceBlindLine() {
        try {
            int endAction = MyApp.settings.getEndAction();
            blindLine++;
            if (blindLine >= getPageLine()) {
                blindLine = 0;
                int step = getPageLine();
                if (dualPage)
                    step *= 2;
                // Example: pageLine 20 with dualPage gives step 40. From row 100 with count 150,
                // 140 < 149, so the view moves to row 140.
                if (currentRow + step < getCount() - 1) {
                    currentRow += step;
                    currentPage = rowToTop(currentRow);
                    cursorRow = getCursorRowFor(currentRow);
                } else {
                    // At the end, the chapter advances if countScrollSteps allows it. Otherwise
                    // the view wraps to row 0 and auto-scroll stops.
                    if (countScrollSteps(endAction, false)) {
                        advanceChapterForAutoScroll(getContext());
                        return;
                    }
                    currentRow = currentPage = cursorRow = 0;
                    autoScrolling2 = false;
                    postCommandNow(Command.CMD_DRAW_AND_SHOW_PAGE_INFO);
                    return;
                }
            }
            postCommandNow(Command.CMD_DRAW_AND_SHOW_PAGE_INFO);
        } catch (Exception ignored) {}
    }

    static boolean getAutoScrolling3(TEzViewText text) {
        return text.pixelScrollRunning;
    }

    private float scaledOffset(float value) {
        // Returns 0 when scrolling is disabled or value is not positive. Only positive values are
        // scaled.
        if (!isScrollEnabled())
            return 0;
        if (value > 0)
            return scaleByLineHeight(value);
        return 0;
    }

    private boolean isClosingPunctuation(char ch) {
        return ch == '.' || ch == ',' || ch == 65294 || ch == 65292 || ch == 12290 || ch == 12289
                || ch == 8221 || ch == '\'' || ch == '\"' || ch == 65287 || ch == 65282
                || ch == '!' || ch == '?' || ch == 65281 || ch == 65311 || ch == ')'
                || ch == 65289 || ch == '>' || ch == 65310 || ch == '}' || ch == ']'
                || ch == 65341 || ch == 65373 || ch == 12309 || ch == 12297 || ch == 12299
                || ch == 12305 || ch == 12303 || ch == 12301;
    }

    private void nextPage() {
        try {
            int endAction = MyApp.settings.getEndAction();
            // The last row this step reaches is getCount() - 2. With count 10, a call from row 8
            // runs the end action instead.
            if (currentRow + 1 < getCount() - 1) {
                currentRow++;
                currentPage = rowToTop(currentRow);
                cursorRow = getCursorRowFor(currentRow);
                postCommandNow(Command.CMD_DRAW_AND_SHOW_PAGE_INFO);
            } else {
                if (countScrollSteps(endAction, false)) {
                    advanceChapterForAutoScroll(getContext());
                } else {
                    currentRow = currentPage = cursorRow = 0;
                    autoScrolling2 = false;
                    postCommandNow(Command.CMD_DRAW_AND_SHOW_PAGE_INFO);
                }
            }
        } catch (Exception ignored) {}
    }

    static boolean isAnimating(TEzViewText text) {
        return text.animating;
    }

    private void advancePage() {
        try {
            int endAction = MyApp.settings.getEndAction();
            // Jumps to the first row of the next page: page 3 with pageLine 25 gives row 100.
            if (getPage() + 1 < getPageMax()) {
                currentRow = getPage() + 1;
                currentRow *= getPageLine();
                currentPage = rowToTop(currentRow);
                cursorRow = getCursorRowFor(currentRow);
                postCommandNow(Command.CMD_DRAW_AND_SHOW_PAGE_INFO);
            } else {
                if (countScrollSteps(endAction, false)) {
                    advanceChapterForAutoScroll(getContext());
                } else {
                    currentRow = currentPage = cursorRow = 0;
                    autoScrolling2 = false;
                    postCommandNow(Command.CMD_DRAW_AND_SHOW_PAGE_INFO);
                }
            }
        } catch (Exception ignored) {}
    }

    static AttributeMap getParseState(TEzViewText text) {
        return text.parseState;
    }

    /**
     * Derived from lineHeight: 31 gives 15.5.
     */
    private float getHalfWidth() {
        return lineHeight / 2.0F;
    }

    private boolean isPagingEnabled() {
        // Paging applies only when drawing is enabled and the layout is horizontal.
        return drawEnabled && !vertical;
    }

    /**
     * 指定位置のページ画像を読み込む
     * @return 読み込み済み、または読み込みを開始した場合はtrue
     */
    private boolean loadPageImage(String key, int index) {
        // Returns true when the image was decoded here, when a Glide load was started, or when an
        // identical request is already in flight. So true does not mean the bitmap is set yet.
        try {
            int idx = indexOfPage(index);
            if (idx < 0)
                return false;
            PageItem item;
            // pageItems is read under its own lock because other threads share it.
            synchronized (pageItems) {
                item = (PageItem) pageItems.get(idx);
            }
            if (item == null)
                return false;
            item.touch();
            if (item.getImage().getPath() == null || item.getImage().getPath().isEmpty())
                return false;
            String displayName = item.getImage().getPath();
            String cachePath = item.getImage().getCachePath();
            StorageEntry entry = new StorageEntry(getContext(), displayName);
            // If the stored path is missing, the cached copy is tried first, then extractEntry
            // into the cache directory. An empty result at either step means failure.
            if (!entry.exists()) {
                displayName = FileBrowser.getProgressDialog().findCachedPath(getContext(), cachePath, displayName);
                if (displayName.isEmpty()) {
                    String entryName = item.getImage().getEntryName();
                    displayName = FileBrowser.getProgressDialog().extractEntry(getContext(),
                            FileBrowser.getProgressDialog().getCacheDir(), entryName);
                }
            }
            String resolvedPath = displayName;
            if (resolvedPath.isEmpty())
                return false;
            long now = System.currentTimeMillis();
            // The access time is set on the entry built from the stored path, not on the resolved
            // path.
            entry.setLastAccessed(now);
            if (resolvedPath.isEmpty())
                return false;
            drawnAny = true;
            // The synchronous decode is used when thumbnails or directDraw are on. Only directDraw
            // runs the transform list on it.
            boolean shouldDecodeLocally = thumbEnabled || directDraw;
            if (shouldDecodeLocally) {
                Bitmap bitmap = BitmapDecoder.decode(getContext(), resolvedPath, thumbEnabled, 0);
                if (bitmap == null)
                    return false;
                if (directDraw) {
                    try {
                        List transforms = new ArrayList();
                        addContextMenu(transforms, new Point(bitmap.getWidth(), bitmap.getHeight()));
                        for (int i = 0; i < transforms.size(); i++) {
                            BitmapFilter transform = (BitmapFilter) transforms.get(i);
                            Bitmap transformed = transform.apply(getContext(), bitmap);
                            // A filter that returns null leaves the previous bitmap in place, so
                            // later filters still get an input.
                            if (transformed != null)
                                bitmap = transformed;
                        }
                    } catch (Exception ignored) {}
                }
                item.getImage().setBitmap(bitmap);
                item.setBitmap(bitmap);
                if (index >= 0)
                    item.setIndex(index);
                onImageLoaded(key, bitmap);
                return true;
            }
            if (isDuplicateRequest(index, resolvedPath)) {
                return true;
            }
            List transforms = new ArrayList();
            Point imageSize = BitmapUtils.getImageSize(getContext(), resolvedPath);
            addContextMenu(transforms, imageSize);
            int viewHeight = getHeight();
            // Clamps the Glide target height: below 256 becomes 1024, above 1280 becomes 1280, and
            // 800 stays 800.
            if (viewHeight < 256)
                viewHeight = 1024;
            if (viewHeight > 1280) {
                // 上限は1280
                viewHeight = 1280;
            }
            RequestOptions options = GlideLoader.buildOptions(GlideLoader.defaultCache(false), viewHeight);
            RequestOptions finalOptions = options;
            if (!transforms.isEmpty()) {
                finalOptions = options.transform(new ListTransform(transforms));
            }
            Glide.with(this).asBitmap().load(resolvedPath).apply(finalOptions).into(new CustomTarget<Bitmap>() {
                private void applyBitmap(Bitmap loadedBitmap, PageItem item, int index, String key) {
                    try {
                        // Processing runs on a bitmap created from the loaded one, and the loaded
                        // bitmap is kept if processing returns null.
                        Bitmap processed = processBitmap(TEzViewText.this, Bitmap.createBitmap(loadedBitmap));
                        if (processed != null)
                            loadedBitmap = processed;
                        item.getImage().setBitmap(loadedBitmap);
                        item.setBitmap(loadedBitmap);
                        if (index >= 0)
                            item.setIndex(index);
                        setTextBitmap(TEzViewText.this, key, loadedBitmap);
                        TEzViewText.this.requestRefresh();
                    } catch (Exception ignored) {}
                }
                @Override
                public void onResourceReady(Bitmap resource, Transition transition) {
                    Bitmap loadedBitmap = (Bitmap) resource;
                    try {
                        synchronized (parseState) {
                            String cacheKey = buildCacheKey(index, resolvedPath);
                            // Records under parseState's lock when this index/path pair finished
                            // loading. onFailed removes the same key.
                            parseState.put(cacheKey, System.currentTimeMillis());
                        }
                    } catch (Exception ignored) {}
                    try {
                        Runnable applyBitmap = () -> applyBitmap(loadedBitmap, item, index, key);
                        // Without directDraw the bitmap is applied on the item's loader. With
                        // directDraw it is applied immediately on the callback thread.
                        if (!directDraw) {
                            item.getLoader().post(applyBitmap);
                        } else {
                            applyBitmap.run();
                        }
                    } catch (Exception ignored) {}
                }
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    try {
                        String cacheKey = buildCacheKey(index, resolvedPath);
                        synchronized (parseState) {
                            parseState.remove(cacheKey);  //  ロード済みキャッシュから削除
                        }
                    } catch (Exception ignored) {}
                }
                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            });
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void scrollToCurrentRow() {
        try {
            int endAction = MyApp.settings.getEndAction();
            // When autoScrollRow can't be reached, auto-scroll stops and either the next chapter
            // opens or the view returns to row 0.
            if (!scrollToRow(autoScrollRow)) {
                autoScrolling2 = false;
                if (countScrollSteps(endAction, false)) {
                    advanceChapterForAutoScroll(getContext());
                } else {
                    setRow(0);
                }
            }
        } catch (Exception ignored) {}
    }

    static int getAutoScrollRow(TEzViewText text) {
        return text.autoScrollRow;
    }

    /**
     * Left edge that centers content of width startX. viewMaxWidth 1000, startX 600 and marginLeft
     * 20 give 220.
     */
    private float computeCenteredX(float startX, boolean isSecondColumn) {
        float width = viewMaxWidth;
        float shift = (width - startX) / 2.0F;
        float left = getMarginLeft() + shift;
        if (dualPage) {
            // Dual page: each column is half the inner width minus the split. clientWidth 1200,
            // margins 20 and split 10 give hf 570. With startX 500, off is 35, so the left column
            // starts at 55 and the right one at 645.
            float hf = (clientWidth - getMarginLeft() - getMarginRight()) / 2.0F - getMarginSplit();
            float off = (hf - startX) / 2.0F;
            left = getMarginLeft() + off;
            if (isSecondColumn)
                left = clientWidth - hf - getMarginRight() + off;
        }
        return left;
    }

    /**
     * Returns false when links are disabled, when the target file doesn't exist, or on any
     * exception. An external handler gets the link first.
     */
    private boolean openLink(String link) {
        if (!MyApp.settings.isLinkEnabled())
            return false;
        try {
            String linkTarget;
            if (bold2)
                linkTarget = link;
            else
                linkTarget = "";
            link.toLowerCase();
            if (AppUtils.openLink(getRootActivity(), link))
                return true;
            if (getFileName().isEmpty())
                return false;
            FileRecord record = FileRecord.parse(getFileName());
            if (record == null)
                return false;
            boolean isChapterBased = MyApp.settings.useChapterLinks();
            // Chapter numbers after '#' are used only for EPUB and CHM files.
            if (fileType != FileType.EPUB && fileType != FileType.CHM)
                isChapterBased = false;
            int hashIndex = link.indexOf("#");
            int chapterIndex;
            // hashIndex must be above 0, so a link starting with '#' is handled as having no
            // fragment. A fragment that isn't a number leaves chapterIndex at -1.
            if (hashIndex > 0) {
                chapterIndex = -1;
                try {
                    chapterIndex = Integer.parseInt(TextUtils2.substringFrom(link, hashIndex + 1));
                } catch (Exception ignored) {}
                if (!isChapterBased) {
                    // anchor keeps the '#' itself, and the link passed on loses the fragment.
                    anchor = TextUtils2.substringFrom(link, hashIndex);
                    link = TextUtils2.substringSafe(link, 0, hashIndex);
                }
            } else {
                linkTarget = "";
                chapterIndex = -1;
                isChapterBased = false;
            }
            List segments = record.getSegments();
            FileBrowser.getProgressDialog().resolvePath(getContext(), segments, link);
            record.setMinPage(-1);
            record.setCurrentPage(0);
            record.setRotation(0);
            record.setFileSize(0L);
            record.setOriginalSize(0L);
            if (!new StorageEntry(getContext(), record.getFirstSegment()).exists())
                return false;
            if (isChapterBased && chapterIndex >= 0)
                record.setMinPage(chapterIndex * -1000);
            linkTarget.isEmpty();
            String fileName = record.toString();
            ReaderCallback listener = onListener;
            // The listener may take over the open. Otherwise the file opens in this view or
            // through openSpec, depending on openInCurrent.
            if (listener != null ? listener.onBookmarkSave(fileName, linkTarget, BaseEzView.openInCurrent) : false)
                return true;
            if (BaseEzView.openInCurrent)
                return openFile(fileName);
            return openSpec(fileName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The timer task reads flingTimer and the queued loads (loadedMarks) through these static accessors.
     */
    static Timer getFlingTimer(TEzViewText text) {
        return text.flingTimer;
    }

    public static int measureChars(TextBuffer buffer, int start, char[] data, boolean wordMode) {
        // entityMode is taken from isHtmlLikeFormat() at the time of the call.
        return measureCharsWith(buffer, start, data, wordMode, isHtmlLikeFormat());
    }

    static List getPendingQueue(TEzViewText text) {
        return text.loadedMarks;
    }

    /** The last match of data starting at or before start, the backward twin of measureChars. */
    public static int findBackward(TextBuffer buffer, int start, char[] data, boolean ignoreCase) {
        return TextBuffer.lastIndexOf(buffer, start, data, ignoreCase, isHtmlLikeFormat());
    }

    public static int measureCharsWith(TextBuffer buffer, int start, char[] data, boolean wordMode, boolean entityMode) {
        return TextBuffer.indexOf(buffer, start, data, wordMode, entityMode);
    }

    // ビューのサイズと合わない描画用ビットマップを解放
    private void checkBackBufferSize() {
        try {
            Bitmap bitmap = backBuffer;
            // A size mismatch recycles the buffer and leaves the field null.
            if (bitmap != null && (bitmap.getWidth() != getWidth() || backBuffer.getHeight() != getHeight())) {
                recycleBitmap(backBuffer);
                backBuffer = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Looks back over at most getPageLine() rows, never below 0, for an entry whose lines reach
     * down into row. It returns the furthest-back such row, or -1.
     */
    private int findPrecedingRow(int row) {
        try {
            if (isEpubWithImages())
                return -1;
            if (!hasLoadedPages())
                return -1;
            int bestRow = -1;
            for (int r = row; r > row - getPageLine() && r >= 0; r--) {
                PageItem item = getEntryAt(r);
                if (item == null || item.getText() == null) {
                    continue;
                }
                // Example: pageLine 5 and row 10 scan rows 10..6. An entry at 7 spanning 4 lines
                // covers 7..10, so it qualifies.
                int cellLines = countLinesInRow(item.getOffset(), item.getLength(), r);
                if (cellLines > 0 && r + cellLines - 1 >= row) {
                    if (bestRow < 0 || r < bestRow) {
                        bestRow = r;
                    }
                }
            }
            return bestRow;
        } catch (Exception ignored) {}
        return -1;
    }

    static void setLoadTask(TEzViewText text, TextLoadTask task) {
        text.loadTask = task;
    }

    /**
     * Exact-match search only: returns -1 when targetPage is absent, unlike findPageItemIndex,
     * which falls back to the next greater index. Pages must be sorted by getIndex().
     */
    private int indexOfPageItem(List pages, int targetPage) {
        if (pages == null || pages.isEmpty())
            return -1;
        int low = 0;
        int high = pages.size() - 1;
        for (int mid = (low + high) / 2; low <= high; mid = (low + high) / 2) {
            int cmp = targetPage - ((PageItem) pages.get(mid)).getIndex();
            if (cmp == 0)
                return mid;
            if (cmp < 0)
                high = mid - 1;
            else
                low = mid + 1;
        }
        return -1;
    }
    private RectF textRect = textBounds;
    private List bookmarkList;
    private List imageItems;
    private AttributeMap requestTimes;
    private CharRotation charRotation = new CharRotation();
    private Rect imageArea = new Rect();
    public int viewPos;
    public int currentLine;
    public int linePos;
    public int pendingPos;
    public boolean hasSelection;
    private Bitmap imageBitmap;
    private Bitmap nextBitmap;
    private float startX;
    private float startY;
    private int textLeft;
    private int savedX;
    private int savedY;
    private boolean updating;
    private volatile boolean fastDraw;
    private volatile boolean busy;
    private boolean imageDrawn;
    private String fileName;
    private String fileTitle;
    private boolean timerRunning;
    private Timer pageTimer;
    private long frameInterval;
    private long lastPageTime;
    private long prevPageTime;
    private int imageBitmapIndex;
    private String selectionText;
    private String selectionWord;
    private boolean imageSkipped;
    private String imageSkipMsg;
    private boolean textDirty;
    private float scaleRatio;
    private boolean cacheReady;

    /**
     * Returns true when the same request was already made within the last 200 ms.
     */
    private boolean isDuplicateRequest(int line, String tag) {
        // Any exception here, including one from makeRequestKey, reports the request as new, so
        // failures never suppress a request.
        try {
            String key = buildCacheKey(line, tag);
            long currentTimeMillis = System.currentTimeMillis();
            synchronized (requestTimes) {
                // drop entries older than 200 ms
                for (int i = this.requestTimes.size() - 1; i >= 0; i--) {
                    try {
                        if (currentTimeMillis - Long.parseLong(this.requestTimes.getValueAt(i)) > 200L) {
                            this.requestTimes.removeAt(i);
                        }
                    } catch (Exception ignore) {
                    }
                }
                // The time is only recorded when the request is let through. Calls at 0, 150 and
                // 300 ms give false, true, false: the entry from 0 is pruned at 300, and the call
                // at 150 never replaced it.
                if (currentTimeMillis - this.requestTimes.getLong(key) <= 200L) {
                    return true;
                }
                this.requestTimes.putLong(key, currentTimeMillis);
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public void releaseImages() {
        try {
            // Each item is cancelled before its bitmap is recycled. A failing item is skipped so
            // the rest are still released.
            for (PageItem item : (List<PageItem>) imageItems) {
                try {
                    item.cancel();
                    item.recycle();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
        ImageCache.close(rubySource);
    }

    static void setAnimationStep(TEzViewText text, int animationStep) {
        text.animationStep = animationStep;
    }

    public static int findCharsDefault(TextBuffer buffer, int start, char[] chars, boolean ignoreCase) {
        return findChars(buffer, start, chars, ignoreCase, isIgnoreSpace());
    }

    private CharUtil getTagType(TextBuffer buffer, int pos) {
        return tagTypeAt(buffer, pos, isTagEnabled());
    }

    private int gotoPage(int page) {
        hasSelection = false;
        selectionText = "";
        selectionWord = "";
        fastDraw = MyApp.instance.isFastDraw();
        // Compared against the requested page before it is clamped, so the direction reflects the
        // caller's intent.
        boolean toPrevious = page <= getInfo_Page();
        if (isImageOnly() && getImageCount() <= 1) {
            return -1;
        }
        if (lineList == null) {
            return -1;
        }
        // Clamps to [0, getPageMax() - 1]. If getPageMax() is 0 the page becomes -1 and then 0.
        if (page >= getPageMax()) {
            page = getPageMax() - 1;
        }
        int target = page >= 0 ? page : 0;
        prevPageTime = lastPageTime;
        // frameInterval is the time since the previous page turn, measured before lastPageTime is
        // overwritten.
        frameInterval = System.currentTimeMillis() - prevPageTime;
        lastPageTime = System.currentTimeMillis();
        // Returns the new line, or -1 when nothing moved.
        return setCurrentLine(adjustLine(target * getPageLine(), toPrevious));
    }

    private void clearBookmarkData() {
        try {
            Iterator iterator = bookmarkList.iterator();
            while (iterator.hasNext()) {
                // Only the attached data is cleared. The entries themselves stay in bookmarkList.
                Bookmark entry = (Bookmark) iterator.next();
                try {
                    entry.setData(null);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
    }

    static void setPageTurnTask(TEzViewText text, PageTurnTask task) {
        text.pageTurnTask = task;
    }

    public static int findChars(TextBuffer buffer, int start, char[] chars, boolean ignoreCase, boolean ignoreSpace) {
        return TextBuffer.indexOf(buffer, start, chars, ignoreCase, ignoreSpace);
    }

    private boolean isTagAt(TextBuffer buffer, int pos) {
        return isTagAtPos(buffer, pos, isTagEnabled());
    }

    private void recycleImageBitmap() {
        // The index is reset even when there is no bitmap. The field is cleared only if recycling
        // did not throw.
        imageBitmapIndex = -1;
        Bitmap bitmap = imageBitmap;
        if (bitmap == null) {
            return;
        }
        try {
            recycleBitmap(bitmap);
            imageBitmap = null;
        } catch (Exception ignore) {
        }
    }

    private int setCurrentLine(int line) {
        if (lineList == null) {
            return -1;
        }
        boolean imageOnly = isImageOnly();
        // With at most one image, a line number selects a sibling entry of the current item. It is
        // clamped to the parent's children and opened, and no line is set.
        if (imageOnly && getImageCount() <= 1) {
            // image-only mode: open the entry of the current item's parent instead
            Book current = FileBrowser.getInstance().getCurrentItem();
            if (current != null) {
                Book parent = current.getParent();
                if (parent != null) {
                    if (line >= parent.getChildren().size()) {
                        line = parent.getChildren().size() - 1;
                    }
                    if (line < 0) {
                        line = 0;
                    }
                    if (line >= 0 && line < parent.getChildren().size()) {
                        Book item = (Book) parent.getChildren().get(line);
                        item.open(getContext());
                        return -1;
                    }
                }
            }
        }
        if (line >= getCount()) {
            line = getCount() - 1;
        }
        if (line < 0) {
            line = 0;
        }
        if (isPagedMode()) {
            // Pages are counted by rounding up, e.g. 95 lines at 20 per page gives 5.
            // getPageLine() must be positive or this division throws. A page maximum above 1
            // overrides the count.
            int pages = (lineList.size() + getPageLine() - 1) / getPageLine();
            if (pages < 1) {
                pages = 1;
            }
            if (getPageMax() > 1) {
                pages = getPageMax();
            }
            int page = line / getPageLine();
            if (page >= pages) {
                page = pages - 1;
            }
            int firstPage = page >= 0 ? page : 0;
            line = getPageLine() * firstPage;
        }
        // linePos is refreshed even when the line is unchanged. The -1 return then tells callers
        // nothing moved.
        linePos = lineToPos(line);
        if (this.currentLine == line) {
            return -1;
        }
        this.currentLine = line;
        currentPage = lineToPage(line);
        return line;
    }

    static void setTimerRunning(TEzViewText text, boolean running) {
        text.timerRunning = running;
    }

    /**
     * Binary search for the tag whose offset equals pos.
     */
    private int findTagIndex(List list, int pos) {
        // Exact match only. The list must be sorted ascending by offset. Returns -1 when tags are
        // disabled.
        if (!isTagEnabled()) {
            return -1;
        }
        if (pos >= 0 && list != null && !list.isEmpty()) {
            int high = list.size() - 1;
            int low = 0;
            while (low <= high) {
                int mid = (low + high) / 2;
                int diff = pos - ((TagPos) list.get(mid)).offset;
                if (diff == 0) {
                    return mid;
                }
                if (diff < 0) {
                    high = mid - 1;
                    continue;
                }
                low = mid + 1;
            }
        }
        return -1;
    }

    private boolean canNotifyChange() {
        return true;
    }

    private void recycleNextBitmap() {
        Bitmap bitmap = nextBitmap;
        if (bitmap == null) {
            return;
        }
        try {
            recycleBitmap(bitmap);
            nextBitmap = null;
        } catch (Exception ignore) {
        }
    }

    static void setBusy(TEzViewText text, boolean busy) {
        text.busy = busy;
    }

    /**
     * Binary search for the line that contains pos.
     */
    /** The laid-out row that holds the char at pos. */
    public int getRowOfIndex(int pos) {
        return findLineIndex(lineList, pos);
    }

    private int findLineIndex(List list, int pos) {
        // Finds the last line whose start is at or before pos, e.g. starts 0, 50, 120 and pos 70
        // give index 1. The list must be sorted by start. Returns -1 when pos is before the first
        // line or negative.
        if (pos >= 0 && list != null && !list.isEmpty()) {
            int size = list.size();
            if (size <= 0) {
                return -1;
            }
            int high = size - 1;
            int low = 0;
            while (high >= low) {
                int mid = (low + high) / 2;
                int diff = ((LineInfo) list.get(mid)).start - pos;
                if (diff == 0) {
                    // Rows starting at the same offset (a blank row before its line): the last one.
                    while (mid + 1 < size && ((LineInfo) list.get(mid + 1)).start == pos) mid++;
                    return mid;
                }
                // Once the range is one or two entries wide, the neighbours of mid are checked
                // directly to pick the containing line.
                if (high - low <= 1) {
                    if (diff < 0) {
                        int next = mid + 1;
                        if (next < size && pos >= ((LineInfo) list.get(next)).start) {
                            return next;
                        }
                        if (pos >= ((LineInfo) list.get(mid)).start) {
                            return mid;
                        }
                        return -1;
                    }
                    if (pos >= ((LineInfo) list.get(mid)).start) {
                        return mid;
                    }
                    int prev = mid - 1;
                    if (prev >= 0 && pos >= ((LineInfo) list.get(prev)).start) {
                        return prev;
                    }
                    return -1;
                }
                if (diff < 0) {
                    low = mid + 1;
                    continue;
                }
                high = mid - 1;
            }
        }
        return -1;
    }

    private int getEpub_ImageSize() {
        EpubImageSize epubImageSize = getEpubImageSize();
        // Percent of the text area height. Any value other than SMALL or LARGE gives 60.
        return epubImageSize == EpubImageSize.SMALL ? 20 : epubImageSize == EpubImageSize.LARGE ? 90 : 60;
    }

    private float getFontBigHeight() {
        try {
            // Ascent and descent are reset first, so a failure below leaves them at 0 instead of
            // stale values.
            getOption().bigFont.ascent = 0.0F;
            getOption().bigFont.descent = 0.0F;
            float height;
            if (textPaint == null) {
                height = getLineHeight();
            } else {
                getOption().bigFont.descent = Math.abs(textPaint.descent());
                // Stored ascent is the part above the descent: |ascent| - |descent|.
                getOption().bigFont.ascent = Math.abs(textPaint.ascent()) - Math.abs(textPaint.descent());
                height = textPaint.ascent() + textPaint.descent();
                // Falls back to getLineHeight() when the sum of ascent and descent is 5 or less.
                if (height <= 5.0F) {
                    height = getLineHeight();
                }
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float top = fontMetrics.top;
                float bottom = fontMetrics.bottom;
                // One pixel is added to the full top-to-bottom font extent.
                getOption().bigFont.height = Math.abs(bottom - top) + 1.0F;
            }
            return height;
        } catch (Exception e) {
            // Any failure yields a fixed height of 3.
            return 3.0F;
        }
    }

    private String getImageSkipMsg() {
        String msg = this.imageSkipMsg;
        if (msg == null || msg.isEmpty()) {
            // Loaded on first use and cached. It is loaded again while the cached text is null or
            // empty.
            this.imageSkipMsg = AppUtils.getString(getContext(), 2131821146);
        }
        return this.imageSkipMsg;
    }

    private float getRubyTextHeight() {
        try {
            getOption().ruby.ascent = 0.0F;
            getOption().ruby.descent = 0.0F;
            float height;
            if (textPaint == null) {
                height = getLineHeight();
            } else {
                getOption().ruby.descent = Math.abs(textPaint.descent());
                getOption().ruby.ascent = Math.abs(textPaint.ascent()) - Math.abs(textPaint.descent());
                // Same derivation as getFontBigHeight, without storing a full height.
                height = textPaint.ascent() + textPaint.descent();
                if (height <= 5.0F) {
                    height = getLineHeight();
                }
            }
            return height;
        } catch (Exception e) {
            return 3.0F;
        }
    }

    private int getTextArrange_LineCount() {
        return getTextArrange_LineType().getLineCount();
    }

    /**
     * Computes column and page metrics for vertical layout.
     */
    private void updateTextInfo_Vert() {
        if (!vertical) {
            return;
        }
        try {
            updateFontMetrics();
            this.dualPage = false;
            // Example: font size 30 and 20 percent gap give a gap of 6 and a column step of 36.
            // The ruby height is added to both when ruby is shown or space is reserved for it.
            int gap = (int) (lineHeight * getOption().lineSpacePercent / 100.0F);
            lineSpacing = gap;
            columnWidth = lineHeight + gap;
            cellSize = lineHeight + gap;
            if (isRubyEnabled() || isRubyUse()) {
                columnWidth = (int) (columnWidth + getOption().ruby.height);
                cellSize = (int) (cellSize + getOption().ruby.height);
            }
            viewMaxWidth = textRect.width() - getMarginLeft() - getMarginRight();
            viewMaxHeight = textRect.height() - getOption().topMargin - getOption().bottomMargin;
            // The text area is at least two columns wide and two columns high.
            if (viewMaxWidth < columnWidth * 2) {
                viewMaxWidth = columnWidth * 2;
            }
            if (viewMaxHeight < columnWidth * 2) {
                viewMaxHeight = columnWidth * 2;
            }
            this.textLeft = (int) (textRect.left + getMarginLeft());
            if (columnWidth > 0) {
                // Half a gap is added because the last column needs no trailing gap. A width of
                // 700 with step 36 and gap 6 gives (700 + 3) / 36 = 19 columns.
                this.pageLines = (int) ((viewMaxWidth + lineSpacing / 2.0F) / cellSize);
            } else {
                this.pageLines = 1;
            }
            if (this.pageLines < 1) {
                this.pageLines = 1;
            }
            imageLine = 0;
            int epubImageSize = getEpub_ImageSize();
            int halfSize = epubImageSize / 2;
            // The image size is a percentage of the height. It is capped to the width and to all
            // columns but one, and it is never below 50.
            float imageSize = epubImageSize * viewMaxHeight / 100.0F;
            if (imageSize > viewMaxWidth) {
                imageSize = viewMaxWidth;
            }
            if (this.dualPage) {
                float half = halfSize;
                if (imageSize > viewMaxHeight * half / 100.0F) {
                    imageSize = viewMaxHeight * half / 100.0F;
                }
            }
            if (imageSize > (this.pageLines - 1) * cellSize) {
                imageSize = (this.pageLines - 1) * cellSize;
            }
            if (imageSize < 50.0F) {
                imageSize = 50.0F;
            }
            if (isImageOnly()) {
                imageLine = 1;
                this.pageLines = 1;
                charIndex = getImageCount();
            } else {
                // Rounded up to whole columns after the line space is removed. A 400 px image with
                // step 36 and no line space takes (400 + 35) / 36 = 12 columns.
                imageLine = (int) ((imageSize + cellSize - 1.0F - getLineSpace_Real()) / cellSize);
                if (imageLine < 1) {
                    imageLine = 1;
                }
                int size = lineList.size();
                // Pages round up: 100 lines in 19 columns gives 6 pages.
                charIndex = (size + this.pageLines - 1) / this.pageLines;
                if (charIndex < 1) {
                    charIndex = 1;
                }
            }
            maxScrollY = (charIndex - 1) * this.pageLines * cellSize;
            // In paged mode the scroll limit is set by lines past the first screen. maxScrollY
            // never drops below one column step.
            if (isPagedMode()) {
                int rest = lineList.size() - this.pageLines;
                maxScrollY = (rest >= 0 ? rest : 0) * cellSize;
            }
            if (maxScrollY < cellSize) {
                maxScrollY = cellSize;
            }
        } catch (Exception ignore) {
        }
    }

    static void setImageDrawn(TEzViewText text, boolean drawn) {
        text.imageDrawn = drawn;
    }

    private boolean isParagraphStart(List list, int index) {
        // Index 0 or below always counts as a paragraph start, and the list is not read.
        if (index <= 0) {
            return true;
        }
        return ((LineInfo) list.get(index)).paragraphStart;
    }

    private void restoreFontScale() {
        try {
            // The font size is passed on with 10 added. The horizontal scale percent is applied as
            // a factor, e.g. 90 gives 0.9.
            onScaleChanged(1, getOption().fontSize + 10.0F);
            setTextScaleX(getOption().scaleXPercent / 100.0F);
        } catch (Exception ignore) {
        }
    }

    static void setPageBitmap(TEzViewText text, Bitmap bitmap) {
        text.pageBitmap = bitmap;
    }

    private boolean applyPendingPosition(boolean notify, boolean keepPos, boolean redraw, boolean fromUser) {
        // Guards against re-entry. The finally block clears the flag on every exit, including the
        // early return while scrolling.
        if (updating) {
            return false;
        }
        if (!isLoading() && getCount() > 0) {
            try {
                updating = true;
                if (scrollState != 0) {
                    return false;
                }
                if (pendingPos >= 0) {
                    if (isImageOnly()) {
                        int pos = pendingPos;
                        int line = this.currentLine = pos / 40;
                        viewPos = pos;
                        if (!keepPos) {
                            viewPos = line * 40;
                        }
                        currentPage = lineToPage(posToLine(viewPos));
                        linePos = lineToPos(this.currentLine);
                        pendingPos = -1;
                    } else {
                        int line = findLineOfPos(pendingPos, true, false);
                        viewPos = lineToPos(line);
                        currentPage = lineToPage(line);
                        scrollToLine(line, false, false, false);
                        pendingPos = -1;
                    }
                }
                // Lines are laid out even when there was no pending position. The pending position
                // is cleared in every path.
                layoutLines(keepPos);
                pendingPos = -1;
                if (redraw) {
                    refreshView();
                    updatePageInfo();
                }
                // A change message is sent only when the view was redrawn and the caller asked for
                // notification.
                if (redraw && notify && canNotifyChange()) {
                    if (fromUser) {
                        sendViewMessage(MessageCode.WM_VIEW_CHANGE_FROM_USER, 0L);
                    } else {
                        sendViewMessage(MessageCode.WM_VIEW_CHANGE, 0L);
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                updating = false;
            }
        }
        return false;
    }

    private static CharUtil tagTypeAt(TextBuffer buffer, int pos, boolean tagEnabled) {
        if (tagEnabled) {
            // When tags are disabled the buffer is never read.
            return CharUtil.typeAt(buffer, pos);
        }
        return CharUtil.NONE;
    }

    private void restoreCharRotation(Canvas canvas) {
        try {
            CharRotation rotation = this.charRotation;
            // Undoes rotateChar by rotating back by the same angle about the same pivot, so both
            // must use the same charRotation state.
            canvas.rotate(-rotation.angle, rotation.pivotX, rotation.pivotY);
        } catch (Exception ignore) {
        }
    }

    static void setFileName(TEzViewText text, String fileName) {
        text.fileName = fileName;
    }

    private static boolean isTagAtPos(TextBuffer buffer, int pos, boolean tagEnabled) {
        if (tagEnabled) {
            return CharUtil.isMarkerStart(buffer.chars, pos, buffer.size());
        }
        return false;
    }

    /**
     * Copies the characters from start to end into target, skipping embedded tags.
     */
    private boolean copyText(TextBuffer target, int start, int end) {
        try {
            // The target is cleared first. On failure it may hold a partial copy, and false is
            // returned.
            target.clear();
            boolean tagEnabled = isTagEnabled();
            // end is inclusive. An embedded tag is skipped as a 40-character block without being
            // copied.
            while (start <= end) {
                if (tagEnabled) {
                    TextBuffer source = this.textBuffer;
                    if (CharUtil.isMarkerStart(source.chars, start, source.size())) {
                        start += 40;
                        continue;
                    }
                }
                target.append(this.textBuffer.chars[start]);
                start++;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rotates the canvas to draw a character in vertical layout.
     * Ideographic punctuation stays upright and is shifted instead.
     */
    private void rotateChar(Canvas canvas, char ch, float x, float y, float charWidth) {
        try {
            if (!vertical) {
                return;
            }
            CharRotation rotation = this.charRotation;
            // Rotates 90 degrees about (x, y). Callers must pair this with restoreCharRotation.
            rotation.angle = 90.0F;
            rotation.pivotX = x;
            rotation.pivotY = y;
            rotation.drawX = x;
            rotation.drawY = y;
            if (ch != '\u3002' && ch != '\u3001' && ch != '\u3003') {
                if (isFullWidthSymbol(ch)) {
                    CharRotation r = this.charRotation;
                    r.pivotX = x;
                    r.pivotY = y;
                    int size = lineHeight;
                    // With font size 40 the draw point becomes (x - 22, y - 5).
                    r.drawX = x - size * 0.8F + size * 0.25F;
                    r.drawY = y - size * 0.125F;
                } else {
                    CharRotation r = this.charRotation;
                    r.pivotX = x;
                    r.pivotY = y;
                    int size = lineHeight;
                    r.drawX = x - size * 0.8F + size * 0.25F;
                    r.drawY = y - size * 0.125F;
                }
            } else {
                // These marks stay upright and are shifted right by half and up by a quarter of
                // the font size.
                rotation.angle = 0.0F;
                rotation.pivotX = x;
                rotation.pivotY = y;
                int size = lineHeight;
                rotation.drawX = x + size * 0.5F;
                rotation.drawY = y - size * 0.25F;
            }
            CharRotation r = this.charRotation;
            canvas.rotate(r.angle, r.pivotX, r.pivotY);
        } catch (Exception ignore) {
        }
    }

    static void setFileTitle(TEzViewText text, String fileTitle) {
        text.fileTitle = fileTitle;
    }

    /**
     * Draws an inline image scaled into the area of the lines it covers.
     */
    private boolean drawImage(PageItem item, boolean clip, Canvas canvas, int x, int y, boolean rightHalf, int availableLines) {
        try {
            if (!isTagEnabled()) {
                return false;
            }
            if (item == null) {
                return false;
            }
            // Hidden images count as handled: true is returned without drawing.
            if (getImageShowType() == app.viewer.option.Visibility.HIDE) {
                return true;
            }
            if (item.getBitmap() == null) {
                return false;
            }
            if (this.dualPage && getViewDirect() == PageDirection.RIGHT_LEFT) {
                // In a right-to-left split page the halves swap, so the left half is drawn as the
                // right one.
                rightHalf ^= true;
            }
            // A right half exists only in split-page mode, so nothing is drawn otherwise.
            if (rightHalf && !this.dualPage) {
                return false;
            }
            imageDrawn = true;
            int lines = calcImageLines(item.getImageWidth(), item.getImageHeight(), availableLines);
            // With auto crop, the height is trimmed to the following lines that start at the same
            // position as the image's next line, within one page.
            if (!isImageOnly() && lines > 1 && item.getLine() + lines - 1 < lineList.size()
                    && MyApp.instance.getAutoCrop() != AutoCrop.NONE) {
                // count the following lines that start at the same position
                int start = ((LineInfo) lineList.get(item.getLine() + 1)).start;
                int index = item.getLine() + 2;
                int count = 1;
                for (; index >= 0 && index < lineList.size() - 1 && index < item.getLine() + getPageLine()
                        && start == ((LineInfo) lineList.get(index)).start && ++count < lines; index++) {}
                // If every covered line matched, one line fewer is used.
                lines = lines == count ? count - 1 : count;
            }
            imageArea.left = getMarginLeft();
            imageArea.right = (int) clientWidth - getMarginRight();
            imageArea.top = 0;
            imageArea.bottom = getTextHeight() * lines - getLineSpace_Real();
            int width = item.getBitmap().getWidth();
            int height = item.getBitmap().getHeight();
            // Zero sizes are raised to 1 to keep the scale divisions finite.
            if (width <= 0) {
                width = 1;
            }
            if (height <= 0) {
                height = 1;
            }
            boolean fitWidth;
            if (!isImageOnly() && !vertical && width >= 256) {
                MyApp.instance.getImageSplitMode();
                // Wide images in horizontal text are fitted to width when their ratio is below
                // 0.4.
                fitWidth = BitmapUtils.computeAspectRatio(width, height) < 0.4F;
            } else {
                fitWidth = false;
            }
            if (isImageOnly()) {
                imageArea.left = 0;
                imageArea.right = (int) clientWidth;
                imageArea.top = 0;
                imageArea.bottom = (int) clientHeight;
            } else {
                if (this.dualPage) {
                    if (!rightHalf) {
                        imageArea.left = getMarginLeft();
                        imageArea.right = (int) clientWidth / 2 - getMarginSplit();
                        imageArea.top = 0;
                        imageArea.bottom = getTextHeight() * lines - getLineSpace_Real();
                    } else {
                        imageArea.left = (int) clientWidth / 2 + getMarginSplit();
                        imageArea.right = (int) clientWidth - getMarginRight();
                        imageArea.top = 0;
                        imageArea.bottom = getTextHeight() * lines - getLineSpace_Real();
                    }
                }
                if (vertical) {
                    imageArea.left = 0;
                    imageArea.right = getTextWidth() * lines;
                    imageArea.top = getMarginTop();
                    imageArea.bottom = (int) clientHeight - getMarginBottom();
                }
            }
            float areaWidth = imageArea.width();
            float imageWidth = width;
            float scaleX = areaWidth / imageWidth;
            float areaHeight = imageArea.height();
            float imageHeight = height;
            float scale = areaHeight / imageHeight;
            // The smaller ratio keeps the whole image inside the area. In a 600x400 area, a
            // 1200x600 bitmap gives 0.5 against 0.67, so it is drawn 600x300 and centred 50 px
            // down.
            if (fitWidth || !(scaleX > scale)) {
                scale = scaleX;
            }
            int drawWidth = (int) (imageWidth * scale);
            int drawHeight = (int) (scale * imageHeight);
            int offsetY = (imageArea.height() - drawHeight) / 2;
            int offsetX = (imageArea.width() - drawWidth) / 2;
            if (!isImageOnly()) {
                if (item.isFitWidth() && BitmapUtils.isWide(BitmapUtils.computeAspectRatio(item.getImageWidth(), item.getImageHeight()))) {
                    if (vertical) {
                        if (writingMode == LayoutMode.VERT_RTL) {
                            offsetX = imageArea.width() - drawWidth;
                        } else {
                            offsetX = 0;
                        }
                    } else {
                        // Wide fit-width images in horizontal text are scaled to the area width
                        // and pinned to its top-left corner.
                        int bitmapWidth = item.getBitmap().getWidth();
                        int bitmapHeight = item.getBitmap().getHeight();
                        drawWidth = (int) (bitmapWidth * scaleX);
                        drawHeight = (int) (scaleX * bitmapHeight);
                        offsetY = 0;
                        offsetX = 0;
                    }
                }
                if (vertical && writingMode == LayoutMode.VERT_RTL) {
                    // In right-to-left vertical text the image spreads left, so x moves back over
                    // the extra columns.
                    x -= (lines - 1) * getTextWidth();
                }
            }
            bitmapSrc.set(0, 0, item.getBitmap().getWidth(), item.getBitmap().getHeight());
            int left = x + imageArea.left + offsetX;
            int top = y + imageArea.top + offsetY;
            int lineOffset = item.lineOffset;
            if (lineOffset > 0) {
                // A positive lineOffset moves the image up so a continuation shows its lower part.
                top -= lineOffset * getTextHeight();
            }
            destRect.set(left, top, drawWidth + left, drawHeight + top);
            if (isImageOnly() && isHalfPage()) {
                // In half-page image-only mode the image fills the left half of the view, ignoring
                // the scaling above.
                destRect.set(0, 0, (int) (clientWidth / 2.0F), (int) clientHeight);
            }
            if (clip) {
                clipRect.set(destRect);
                // The clip is clamped to the view at the top, right and bottom. The left edge is
                // left as is.
                if (clipRect.top < 0) {
                    clipRect.top = 0;
                }
                if (clipRect.right > clientWidth) {
                    clipRect.right = (int) clientWidth;
                }
                if (clipRect.bottom > clientHeight) {
                    clipRect.bottom = (int) clientHeight;
                }
                // Every save here is matched by the restore after drawing.
                canvas.save();
                canvas.clipRect(clipRect);
            }
            canvas.drawBitmap(item.getBitmap(), bitmapSrc, destRect, getBitmapPaint());
            if (clip) {
                canvas.restore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private boolean scrollEnabled = false;

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }
    private boolean textLoaded;
    public int markStart;
    public int markEnd;
    public int jumpRow;
    public boolean turnPending;
    private int lastPage;
    private float touchX;
    private float touchY;
    private boolean touchMoved;
    private boolean longPressed;
    private String highlightWord;
    private String selectedText;
    private boolean boldText;
    private boolean layoutChanged;
    private boolean autoScrollRunning;
    private boolean blinkOn;
    public boolean pageLoaded;
    private boolean firstDraw;
    private boolean headerShown;
    private boolean footerShown;

    /**
     * True when first-line indent is on and the line holding offset begins a paragraph: at buffer
     * start, right after a '\n', or right after a ruby tag that follows a '\n'. False when indent
     * is off or no line is found.
     */
    private boolean isLineStart(int offset) {
        if (!getIndent())
            return false;

        TextSplitMode line = getLineForPosition(offset);
        if (line == null)
            return false;

        if (offset == 0)
            return true;

        boolean useTags = isTagEnabled();
        int lineStart = line.start;
        // For the first line of the buffer check is -1, so only offset 0 itself counts as a line
        // start there.
        int check = lineStart - 1;
        if (check >= 0 && check > lineStart - 41) {
            if (textBuffer.chars[check] == '\n') {
                return true;
            }

            // a ruby tag may sit directly before the line start
            if (useTags && CharUtil.typeEndingAt(textBuffer.chars, check) == CharUtil.RUBY) {
                // Looks one character before a 40-character tag span ending at check, the same tag
                // width findBlankLineEnd steps over.
                int end = lineStart - 41;
                if (end >= 0 && textBuffer.chars[end] == '\n') {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the static defaultFileType, so every instance gets the same answer.
     */
    public static boolean isHtmlLikeFormat() {
        return defaultFileType == FileType.EPUB || defaultFileType == FileType.CHM
                || defaultFileType == FileType.MOBI || defaultFileType == FileType.FB2
                || defaultFileType == FileType.HTML;
    }

    // Returns the offset after the next line break if only blanks (and tags) come before it, else -1.
    private int findBlankLineEnd(TextBuffer buffer, int offset, boolean skipTags) {
        // Needs at least one character after offset, so an offset on the last character returns -1
        // even when it is '\n'.
        if (offset >= 0 && offset + 1 < buffer.size()) {
            while (offset < buffer.size()) {
                if (skipTags) {
                    CharUtil tag = CharUtil.typeOf(buffer.chars, offset, buffer.size());
                    if (tag != CharUtil.NONE) {
                        if (tag == CharUtil.IMG) {
                            return -1;
                        }
                        // Each tag is stepped over as a fixed 40-character span. An image tag
                        // counts as content and ends the search with -1.
                        offset += 40;
                        continue;
                    }
                }
                char c = buffer.chars[offset];
                offset++;
                if (c != ' ' && c != '\t') {
                    // For " \t\nX" from offset 0 the result is 3, the index of 'X'. Text with no
                    // '\n' returns -1.
                    if (c == '\n') {
                        return offset;
                    }
                    return -1;
                }
            }
            return -1;
        }
        return -1;
    }

    private boolean isScrollable() {
        // Manual scrolling is allowed only when enabled and neither locked nor auto-scrolling.
        return scrollEnabled && !isScrollLocked() && !isAutoScrolling();
    }

    private PageItem findEntryInList(List list, int pageIndex) {
        // The lookup depends on tag support being on, not only on the list contents.
        if (!isTagEnabled())
            return null;

        if (list == null || list.isEmpty()) {
            return null;
        }
        int index = binarySearchLine(list, pageIndex);
        if (index < 0) {
            return null;
        }
        return (PageItem) list.get(index);
    }

    private boolean isPageInList(int pageIndex) {
        return isLineStart(lineList, pageIndex);
    }

    // quicksort of page items by their position
    private void sortPageItems(List list, int low, int high) {
        // Sorts ascending by getPosition and is not stable. Any exception, such as a non-PageItem
        // element, is swallowed and can leave the list partly sorted.
        try {
            if (list != null && !list.isEmpty()) {
                if (low >= high) {
                    return;
                }
                // Midpoint written as low + (high - low) / 2 so a large low + high cannot overflow
                // int.
                PageItem pivot = (PageItem) list.get((high - low) / 2 + low);
                int i = low;
                int j = high;
                while (i <= j) {
                    while (((PageItem) list.get(i)).getPosition() < pivot.getPosition()) {
                        i++;
                    }
                    while (((PageItem) list.get(j)).getPosition() > pivot.getPosition()) {
                        j--;
                    }
                    // Items equal to the pivot stop both scans and get swapped, which keeps the
                    // partitions balanced when many positions are equal.
                    if (i <= j) {
                        // A self-swap is skipped, but i and j still move so the loop always ends.
                        if (i != j) {
                            PageItem tmp = (PageItem) list.get(i);
                            list.set(i, (PageItem) list.get(j));
                            list.set(j, tmp);
                        }
                        i++;
                        j--;
                    }
                }
                if (low < j) {
                    sortPageItems(list, low, j);
                }
                if (high > i) {
                    sortPageItems(list, i, high);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts whitespace width only: a tab is 4 columns, another space character 1, anything else
     * 0.
     */
    private int getCharWidth(char c) {
        if (c == '\t')
            return 4;

        return TextUtils2.isSpaceChar(c) ? 1 : 0;
    }

    private void scheduleSnapToLine() {
        try {
            // Rounds cursorRow up to a multiple of the text height, or down when pendingPage is
            // negative. With height 30 and cursorRow 70, up gives 90 (delta 20) and down gives 60
            // (delta -10). A zero height throws and the catch skips the snap.
            int snap = (cursorRow + getTextHeight() - 1) / getTextHeight() * getTextHeight();
            if (pendingPage < 0) {
                snap = cursorRow / getTextHeight() * getTextHeight();
            }

            if (cursorRow != snap && MyApp.settings.isSmoothScroll()) {
                int delta = snap - cursorRow;
                // One PageTurnTask is created and reused for later snaps.
                if (listener == null) {
                    listener = new PageTurnTask(delta);
                } else {
                    listener.startFling(delta);
                }

                postDelayed(listener, 8L);
                postInvalidateOnAnimation();
            }
        } catch (Exception e) {
        }
    }

    private PageItem getEntryAt(int index) {
        if (index < 0 || index >= getCount()) {
            return null;
        }
        index = indexOfPageItem(pageItems, index);
        if (index >= 0) {
            return (PageItem) pageItems.get(index);
        }
        return null;
    }

    private String convertChars(String text) {
        // Null or empty input gives "" rather than null.
        if (text != null && !text.isEmpty()) {
            if (!getOption().convertFullWidth && !getOption().convertHalfWidth) {
                return text;
            }
            try {
                TextBuffer source = new TextBuffer(text);
                TextBuffer result = new TextBuffer();
                for (int i = 0; i < source.size(); i++) {
                    result.append(convertChar(source.chars[i]));
                }
                // text is replaced only after the whole loop succeeds, so on an exception the
                // original string comes back.
                text = result.asString();
            } catch (Exception e) {
            }
            return text;
        }
        return "";
    }

    private boolean isSpaceOrLineBreak(char c, boolean breakOnly) {
        if (TextUtils2.isSpaceOrTab(c))
            return true;

        // CR and LF count only when breakOnly is set. Spaces and tabs always count.
        return breakOnly && (c == '\r' || c == '\n');
    }

    private String buildCacheKey(int pageIndex, String style) {
        // Page 12 with style "Bold" gives "12#bold". Lowercasing keeps case variants of one style
        // on the same key. A null style throws.
        return pageIndex + "#" + style.toLowerCase();
    }

    private int measureTextRange(TextBuffer buffer, int offset, int length) {
        int len = length;
        try {
            // A non-positive length is replaced by the buffer size.
            if (len <= 0) {
                len = buffer.size();
            }
            return measureChars(buffer.chars, offset, len);
        }
        catch (Exception e) {
            // Any failure measures as 1.
            return 1;
        }
    }

    private float scaleForZoom(float zoom) {
        // Scales only in vertical mode. Zoom 2 with offsetX 50 gives 2 * 50 / 100 + 1 = 2.0. Zero
        // zoom or horizontal mode gives 1.
        if (zoom != 0.0f && vertical) {
            return zoom * getOption().charSpace / 100.0f + 1.0f;
        } else {
            return 1.0f;
        }
    }

    private float toPercentValue(float value) {
        // Horizontal counterpart of scaleForZoom without the +1: value 10 with offsetX 50 gives 5.
        // Vertical mode gives 0.
        if (value != 0.0f && !vertical) {
            return value * getOption().charSpace / 100.0f;
        } else {
            return 0.0f;
        }
    }

    private float getLineOffset(TextSplitMode line) {
        return 0.0f;
    }

    private void onImageLoaded(String fileName, Bitmap bitmap) {
    }

    private boolean fillRectForPage(boolean left, int pageIndex, boolean drawHealth) {
        // A left page exists only in dual-page layout.
        if (left && !dualPage) {
            return false;
        }

        if (pageIndex >= getCount()) {
            return false;
        }
        drawInfo.width = textBounds.width();
        drawInfo.x = columnCount;
        drawInfo.y = ascentPx;
        drawInfo.right = textBounds.right;
        if (dualPage) {
            getViewDirect();
        }
        // The paragraph indent moves y in vertical text and x in horizontal text.
        if (drawHealth) {
            if (isLineStart(pageIndex)) {
                if (vertical) {
                    drawInfo.y += getFirstLineIndent();
                } else {
                    drawInfo.x += getFirstLineIndent();
                }
            }
        }
        return true;
    }

    /**
     * Like fillRectForPage, but also adds ruby spacing and splits the width between the two pages
     * of a dual-page spread.
     */
    private boolean fillRectForPageLeft(boolean left, int pageIndex, boolean drawHealth) {
        if (left && !dualPage) {
            return false;
        }

        if (pageIndex >= getCount()) {
            return false;
        }
        drawInfo.width = textBounds.width();
        drawInfo.x = columnCount;
        drawInfo.y = ascentPx;
        if (isWordModeEnabled() || getMarginSplitEnabled()) {
            drawInfo.y += getOption().spacings.ruby;
        }
        drawInfo.right = textBounds.right;
        if (dualPage) {
            if (!left) {
                // The right page ends at the middle of the area between the margins, less the
                // split gap.
                drawInfo.right = textBounds.left + getMarginLeft()
                        + (textBounds.width() - getMarginLeft() - getMarginRight()) / 2.0f - getMarginSplit();
            }
            if (left) {
                // With clientWidth 1000, both margins 20 and split 10: half = 960 / 2 - 10 = 470,
                // so x = 1000 - 20 - 470 = 510.
                float half = (clientWidth - getMarginLeft() - getMarginRight()) / 2.0f - getMarginSplit();
                drawInfo.x = clientWidth - getMarginRight() - half;
            }
        }
        // Keeps x from going negative when margins exceed the width.
        if (drawInfo.x < 0.0f) {
            drawInfo.x = 0.0f;
        }
        if (drawHealth) {
            if (isLineStart(pageIndex)) {
                drawInfo.x += getFirstLineIndent();
            }
        }
        return true;
    }

    private void initTouchHandlers() {
        try {
            textPaint = obtainPaint();

            // Zoom and double tap are turned off so taps reach the tap detector as single taps.
            // Pinch goes to the separate ScaleGestureDetector.
            setZoomEnabled(false);
            setZoomDoubleTap(false);
            setState(com.alvario.easyview.imageview.ImageViewBase.State.NONE);

            gestureListener = new GestureListener();

            cursorOverlay = new TapGestureDetector(getContext(), gestureListener);
            cursorOverlay.disableDoubleTap();

            scaleDetector = new ScaleGestureDetector(getContext(), new ZoomListener());
            setOnTouchListener(new TouchHandler());
        }
        catch (Exception e) {
        }
    }

    /**
     * Keeps the largest page text length seen in bookmarkOffset. Smaller pages and out-of-range
     * indexes leave it unchanged.
     */
    private void setLastPos(int index) {
        try {
            if (index < 0 || index >= getCount())
                return;

            int start = getPageOffset(index);
            int end = (start < getCount() - 1) ? getPageOffset(index + 1) : textBuffer.size();
            int len = end - start;
            if (len < bookmarkOffset)
                return;

            bookmarkOffset = len;
        }
        catch (Exception e) {
        }
    }

    private void updateRubySize() {
        try {
            float base = getOption().fontSize + 10.0f;
            float scale = 1.3000001f;
            // A margin size of 10 gives (10 + 10) * 1.3 = 26 dp.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, base * scale);
        }
        catch (Exception e) {
        }
    }

    /**
     * For an EPUB with at most one image, returns the shortcut string of the chapter at pageIndex,
     * clamped to the book's children. Every other case, errors included, gives "".
     */
    private String loadTextForPage(int pageIndex) {
        if (pageIndex < 0) {
            pageIndex = 0;
        }

        try {
            String path = getView().getFileName();
            if (path != null && !path.isEmpty() && isEpubWithImages() && getImageCount() <= 1) {
                Book book = FileBrowser.getProgressDialog().getCurrentBook();
                if (book != null) {
                    Book node = book.getRoot();
                    if (node != null) {
                        int count = node.getChildren().size();
                        if (count == 0) {
                            return "";
                        }

                        if (pageIndex >= count) {
                            pageIndex = count - 1;
                        }
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }

                        if (pageIndex >= 0 && pageIndex < count) {
                            FileRecord shortcut = FileRecord.parse(getView().getFileName());
                            if (shortcut == null) {
                                return "";
                            }

                            List segments = shortcut.getSegments();
                            Book selected = (Book) node.getChildren().get(pageIndex);
                            FileBrowser.getProgressDialog().fillSegments(getContext(), segments, selected.getPath());
                            // Min page -1 is written into the returned shortcut, not read from the
                            // chapter.
                            shortcut.setMinPage(-1);
                            return shortcut.toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    private TextSplitMode getLineForPosition(int cursorPos) {
        return getLineFromList(lineInfoList, cursorPos);
    }

    private boolean isCjkBracket(char c) {
        return c == '「' || c == '」' || c == '『' || c == '』'
                || c == '〔' || c == '〕' || c == '〈' || c == '〉'
                || c == '《' || c == '》' || c == '（' || c == '）'
                || c == '【' || c == '】' || c == '─' || c == 'ー';
    }

    /**
     * Returns a new TextSplitMode built from the entry found, or null when none is found or the
     * lookup fails.
     */
    private TextSplitMode getLineFromList(List lines, int targetPos) {
        int index = findTagLineIndex(lines, targetPos);
        if (index < 0)
            return null;

        TextSplitMode line = null;
        try {
            line = (TextSplitMode) lines.get(index);
            if (line != null)
                return new TextSplitMode(line);
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Scans back from pos - 1 to just after the nearest '\n' or '。'. Reaching index 0 gives 0. For
     * "ab\ncd" with pos 4 the result is 3. pos <= 0 or a bad index gives pos.
     */
    private int findSentenceStart(int pos) {
        for (int i = pos - 1; i >= 0; i--) {
            if (i == 0) {
                return i;
            }

            try {
                char c = textBuffer.chars[i];
                if (c == '\n') {
                    return i + 1;
                }

                if (c == '。') {
                    return i + 1;
                }
            }
            catch (Exception e) {
                return pos;
            }
        }
        return pos;
    }

    private boolean canBreakAfter(char c) {
        // Horizontal text never breaks here.
        if (!vertical)
            return false;

        if (c < 128)
            return true;

        if (c == '。' || c == '、' || c == '〃' || c == '…')
            return true;

        if (c == '「' || c == '」' || c == '『' || c == '』')
            return true;

        if (c == '（' || c == '）' || c == '〔'
                || c == '〕' || c == '〈' || c == '〉'
                || c == '《' || c == '》' || c == '【'
                || c == '】' || c == '─' || c == 'ー')
            return true;

        return c == '.' || c == ',';
    }

    /**
     * Returns the index of the last line whose start is <= targetPos, assuming lines are sorted by
     * start. For starts 0, 10, 20, target 15 gives 1 and target 25 gives 2. Gives -1 when tags are
     * off, the list is empty, or the target precedes the first line.
     */
    private int findTagLineIndex(List lines, int targetPos) {
        if (!isTagEnabled()) return -1;

        if (targetPos < 0 || lines == null || lines.isEmpty())
            return -1;

        int size = lines.size();
        if (size <= 0)
            return -1;

        int lo = 0;
        int hi = size - 1;
        while (hi >= lo) {
            int mid = (lo + hi) / 2;
            TextSplitMode line = (TextSplitMode) lines.get(mid);
            int diff = line.position - targetPos;
            if (diff == 0)
                return mid;

            // Once two or fewer entries remain, the neighbours are checked directly instead of
            // narrowing further.
            if (hi - lo <= 1) {
                if (diff < 0) {
                    if (mid + 1 < size) {
                        line = (TextSplitMode) lines.get(mid + 1);
                        if (targetPos >= line.position)
                            return mid + 1;
                    }
                    line = (TextSplitMode) lines.get(mid);
                    if (targetPos >= line.position)
                        return mid;
                    return -1;
                }
                line = (TextSplitMode) lines.get(mid);
                if (targetPos >= line.position)
                    return mid;
                if (mid - 1 >= 0) {
                    line = (TextSplitMode) lines.get(mid - 1);
                    if (targetPos >= line.position)
                        return mid - 1;
                }
                return -1;
            }
            if (diff < 0) {
                lo = mid + 1;
                continue;
            }
            hi = mid - 1;
        }
        return -1;
    }

    /**
     * Returns the index just past the next '\n' or '。' after pos, or the buffer size when the scan
     * reaches the last character. For "ab。cd" with pos 0 the result is 3.
     */
    private int findSentenceEnd(int pos) {
        try {
            if (pos == textBuffer.size() - 1) {
                pos++;
            }
            for (int i = pos + 1; i < textBuffer.size(); i++) {
                if (i == textBuffer.size() - 1) {
                    return i + 1;
                }
                char c = textBuffer.chars[i];
                if (c == '\n') {
                    return i + 1;
                }
                if (c == '。') {
                    return i + 1;
                }
            }
        } catch (Exception e) {
        }
        return pos;
    }

    public static int toFlags(boolean first, boolean second) {
        // Bit 0 is first and bit 1 is second, so (true, true) gives 3.
        return first && second ? 3 : first ? 1 : second ? 2 : 0;
    }

    public static List buildPageList(Context context, String path, int pageWidth, int pageHeight, app.reader.settings.ImageFitMode fit,
            CropMode crop) {
        ArrayList list = new ArrayList<>();
        try {
            Point point = BitmapUtils.getImageSizeTimed(context, path, 1000L);
            // An unreadable size falls back to 1x1 so pages are still added. On an exception the
            // list returned can be partial.
            addPages(context, list, point == null ? new Point(1, 1) : point, pageWidth, pageHeight, fit, crop);
        } catch (Exception e) {
        }
        return list;
    }

    private app.viewer.option.ViewMode getTextViewMode(boolean flag) {
        return MyApp.settings.getTextViewMode();
    }

    public void setTextSize(int unit, float size) {
        try {
            // Keeps the attached TextView at the same size as this view.
            super.setTextSize(unit, size);
            if (getTextView() != null) {
                getTextView().setTextSize(unit, size);
            }
        } catch (Exception e) {
        }
    }

    public void scrollPage(boolean forward) {
        scrollPage(forward, true, false);
    }

    public void moveToPosition(int position, boolean flag) {
        int row = positionToRow(position, flag);
        if (row >= 0) {
            setRow(row);
        }
    }

   public void resetLayout() {
      clearSelection();
      invalidatePages();
      clearLineCache();
      updateScrollRange();
      pageCache.clear();
      PageIndicator indicator = this.pageIndicator;
      if (indicator != null) {
         indicator.refresh();
      }
   }

    public boolean isShowStatus() {
        return getOption().showStatus;
    }

    public boolean openChapter(int index, boolean flag) {
        try {
            // A negative index opens the first chapter. False when no path resolves or opening
            // throws.
            String path = loadTextForPage(index < 0 ? 0 : index);
            if (path != null && !path.isEmpty()) {
                openFile(path, -1); return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean showPage(int page, boolean first, boolean second, boolean third) {
        if (lineList == null) {
            return false;
        }
        // Page turns animate only in page mode. Scroll mode always moves directly.
        if (pageAnimation && !isScrollMode()) {
            animateToPage(page, first, second, third);
        } else {
            moveToPage(page, first, second, third);
        }
        return true;
    }

    public void stopAutoScroll(boolean save) {
        try {
            // The timer is read once into a local, so it can still be cancelled if the field
            // changes meanwhile. The fields are cleared even when cancel throws.
            Timer timer = autoScrollTimer;
            if (timer != null) {
                timer.cancel();
                autoScrollTimer.purge();
            }
        } catch (Exception e) {
        }
        try {
            AutoScrollTask task = autoScrollTask;
            if (task != null) {
                task.stopScroll();
            }
        } catch (Exception e) {
        }
        autoScrollTimer = null;
        autoScrollRunning = false;
        autoScrollTask = null;
        // This block runs only while auto-scroll is active, so a second call does not send
        // WM_AUTO_SCROLL_STOP again.
        if (autoScrollState != ScrollUnit.NONE) {
            try {
                needRedraw = true;
                autoScrollState = ScrollUnit.NONE;
                if (!isPageMode()) {
                    // In scroll mode the cursor row is synced to the visible position before
                    // saving, so the saved position matches the screen.
                    cursorRow = getRowToPosition();
                }
                if (save) {
                    saveReadPosition();
                }
                sendMessage(MessageCode.WM_AUTO_SCROLL_STOP);
            } catch (Exception e) {
            }
        }
        // Status is updated on every call, active or not.
        updateStatus();
    }

    public void closeText() {
        try {
            // Drawing stops before the caches are cleared.
            stopDrawing();
            layoutHelper.clear();
            ImageCache.clearAll();
            new IndexTask(textBuffer, lineList, textFile).execute();
        } catch (Exception e) {
        }
    }

    protected void addImageItem(String key, int position, Bitmap bitmap, String path, String title, StyleFlag size) {
        try {
            Bookmark mark = getOrCreateCacheEntry(key, bitmap, path, title);
            // Nothing is added when no bookmark can be made.
            if (mark == null) {
                return;
            }
            PageItem item = new PageItem();
            item.setPosition(position);
            item.setBigSize(size == StyleFlag.BIG_SIZE);
            item.setPageRef(mark);
            // Insertion happens under the list lock, at the index findInsertIndex gives, and
            // appends when that index is negative.
            synchronized (pageItems) {
                int index = findPageItemIndex(pageItems, position);
                if (index >= 0) {
                    pageItems.add(index, item);
                } else {
                    pageItems.add(item);
                }
            }
        } catch (Exception e) {
        }
    }

    public void clearImageCache() {
        try {
            layoutHelper.clear();
            ImageCache.clear(rubySource);
        } catch (Exception e) {
        }
    }

    public boolean goPage(boolean forward) {
        return goPage(forward, true);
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
                textScale = getOption().fontSize / fullHeight;
            }
            baselinePx = Math.abs(ascentPx + topPx) + 2.0f;
            halfLinePx = -Math.abs(ascentPx - Math.abs(topPx)) / 2.0f - 1.0f;
            float height = fontHeight = (int) (Math.abs(Math.abs(fontMetrics.descent - fontMetrics.ascent)) + 1.0f) + (int) baselinePx;
            // The line height is the font height plus spacing derived from that height.
            lineHeight = (int) (height + getLineSpacing(height));
            // A gloss (furigana) stands on the top of the text it reads, in a band of half the text's
            // height that a row showing glosses adds over its text (the row's extra space).
            float band = isAnnotationShown() ? (Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent)) / 2.0f : 0.0f;
            getOption().extraSpace.value = band;
            getOption().ruby.lineOffset = band;
            getOption().ruby.textOffset = Math.abs(fontMetrics.ascent) - band;
        } catch (Exception e) {
        }
    }

    public boolean goPage(boolean forward, boolean animate) {
        try {
            // A pending turn and a pending jump row are cleared before every page move.
            turnPending = false;
            jumpRow = -1;
            int step;
            if (this.dualPage) {
                step = 2;
            } else {
                step = 1;
            }
            int page = getPage() - step;
            if (forward) {
                page = getPage() + step;
            }
            // Before the start, the end message shows only at row 0. Otherwise the negative page
            // goes on to goToPage.
            if (page < 0 && getRow() == 0) {
                showEndMessage(false);
                // Both end-of-book cases still return true.
                return true;
            }
            if (page >= getPageMax()) {
                showEndMessage(true);
                return true;
            }
            goToPage(forward, page, animate);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The listener hears about every call, including end-of-book returns and exceptions.
            if (speechChunker != null) {
                speechChunker.onPageTurned(forward, animate);
            }
        }
    }

    public boolean pageMove(boolean forward, boolean animate) {
        // Always animates, whatever animate says.
        return goPage(forward);
    }

	private class PageBitmap extends TextPage {
		int w = 1;
		int h = 1;
        
        @Override
        public Bitmap getBitmap()
        {
        	// An existing bitmap is returned as is. Size is computed only when a bitmap is
        	// created, so a resize has no effect while one is held.
        	if (this.bitmap != null)
        	{
        		return this.bitmap;
        	}
        	this.updateSize();
        	return super.createBitmap(tileWidth, tileHeight);
        }
        
        public void updateSize()
        {
            // Truncates clientWidth. The check below adds 1 when a fraction was dropped, so 719.5
            // gives 720 and the bitmap covers the whole width.
            this.tileWidth  = (int)clientWidth;
            this.tileHeight = 1;
            // fullSize takes the whole text height, otherwise half of it, rounded down.
            if (this.fullSize)
            {
                this.tileHeight = getTextHeight();
            }
            else
            { 
            	this.tileHeight = (getTextHeight() / 2);
            }

            if (clientWidth > this.tileWidth)
            {
                this.tileWidth += 1;
            }

            // vertical text swaps the roles of width and height
            if (vertical)
            {
                if (this.fullSize)
                {
                    this.tileWidth = getTextWidth();
                }
                else
                {
                    this.tileWidth = (getTextWidth() / 2);
                }
                // clientHeight is rounded up the same way clientWidth is above.
                this.tileHeight = (int)clientHeight;
                if (clientHeight > this.tileHeight)
                {
                    this.tileHeight += 1;
                }
            }
        }

        /**
         * Tile size starts at 1; getBitmap calls updateSize before any bitmap is created here.
         */
        int tileWidth = 1;
        int tileHeight = 1;
	}

	private TextBuffer defaultPosition = new TextBuffer();
	private TextSettings settings;
	private Rect dirtyRect;
	public boolean bold;
	private TextSplitMode currentSplit;
	private int rowCount;
	private int cursorOffset;
	private float letterSpacing;
	private volatile boolean rendering;
	private volatile boolean renderCancelled;
	private String lastFileName;
	private boolean boldTitle;
	private boolean autoTurning;
	private Timer repeatTimer;
	private boolean scrollPaused;
	private boolean pendingRedraw;

	/**
	 * Copies state field by field. The whole body sits in one try, so an exception part way leaves
	 * a partial copy and this is still returned. The lists are cleared and refilled, so they share
	 * the other view's elements.
	 */
	public TEzViewText copyFrom(TEzViewText other) {
		try {
			this.pageLocked = other.pageLocked;
			this.pdfThreadOpen = other.pdfThreadOpen;
			this.dirty = other.dirty;
			this.setDisplayMode(other.getDisplayMode());
			this.working = other.working;
			this.autoScrollState = other.autoScrollState;
			this.pageAnimator = other.pageAnimator;
			this.updateFlag = other.updateFlag;
			this.dragStartX = other.dragStartX;
			this.dragStartY = other.dragStartY;
			this.turnRatio = other.turnRatio;
			this.viewMode = other.viewMode;
			this.fileType = other.fileType;
			this.clientWidth = other.clientWidth;
			this.clientHeight = other.clientHeight;
			this.viewMaxWidth = other.viewMaxWidth;
			this.viewMaxHeight = other.viewMaxHeight;
			this.backColor = other.backColor;
			this.backColorInt = other.backColorInt;
			this.autoScrollType = other.autoScrollType;
			this.autoScrollTime = other.autoScrollTime;
			this.scrollStopRequested = other.scrollStopRequested;
			this.autoScrollInterval = other.autoScrollInterval;
			this.autoScrollStartDelay = other.autoScrollStartDelay;
			this.nextAutoScrollTime = other.nextAutoScrollTime;
			this.pageCache = other.pageCache;
			this.turboScroll = other.turboScroll;
			this.dragLocked = other.dragLocked;
			this.touchDownTime = other.touchDownTime;
			this.activeControl = other.activeControl;
			this.lastControl = other.lastControl;
			this.imageOnly = other.imageOnly;
			this.imageCount = other.imageCount;
			this.fileName = other.fileName;
			this.fileNameOld = other.fileNameOld;
			this.loading = other.loading;
			this.loadStamp = other.loadStamp;
			this.tocReady = other.tocReady;
			this.appFile = other.appFile;

			// Layout params and the text view are copied in their own try blocks, so a failure
			// there does not stop the remaining fields from being copied.
			try {
				this.setLayoutParams(other.getLayoutParams());
			} catch (Exception ignored) {
			}
			try {
				this.setTextView(other.getTextView());
			} catch (Exception ignored) {
			}
			this.textBuffer = other.defaultPosition;
			this.textBounds.set(other.textBounds);
			this.cachePaint.set(other.cachePaint);
			this.drawInfo.copyFrom(other.drawInfo);
			this.lineList.clear();
			this.lineList.addAll(other.lineList);
			this.section.clear();
			this.section.addAll(other.section);
			this.lineInfoList.clear();
			this.lineInfoList.addAll(other.lineInfoList);
			this.option.textAlign = other.option.textAlign;
			this.option.lineSpace = other.option.lineSpace;
			this.option.paraSpace = other.option.paraSpace;
			this.option.letterSpace = other.option.letterSpace;
			this.option.marginLeft = other.option.marginLeft;
			this.option.marginRight = other.option.marginRight;
			this.option.marginTop = other.option.marginTop;
			this.option.marginBottom = other.option.marginBottom;
			this.option.indentSize = other.option.indentSize;
			this.option.boldText = other.option.boldText;
			this.option.italicText = other.option.italicText;
			this.option.shadowText = other.option.shadowText;
			this.option.outlineText = other.option.outlineText;
			this.option.textColor = other.option.textColor;
			this.option.fixedLayout = other.option.fixedLayout;
			this.option.backColor = other.option.backColor;
			this.option.backImage = other.option.backImage;
			this.option.headerStyle.first = other.option.headerStyle.first;
			this.option.headerStyle.second = other.option.headerStyle.second;
			this.option.headerStyle.third = other.option.headerStyle.third;
			this.option.bodyStyle.first = other.option.bodyStyle.first;
			this.option.bodyStyle.second = other.option.bodyStyle.second;
			this.option.bodyStyle.third = other.option.bodyStyle.third;
			this.option.pagePrevLine = other.option.pagePrevLine;
			this.option.hyphenate = other.option.hyphenate;
			this.option.verticalText = other.option.verticalText;
			this.option.rubyText = other.option.rubyText;
			this.option.columnCount = other.option.columnCount;
			this.option.columnGap = other.option.columnGap;
			this.option.showPageNumber = other.option.showPageNumber;
			this.option.showClock = other.option.showClock;
			this.option.showBattery = other.option.showBattery;
			this.option.showTitle = other.option.showTitle;
			this.option.footerStyle.first = other.option.footerStyle.first;
			this.option.footerStyle.second = other.option.footerStyle.second;
			this.option.footerStyle.third = other.option.footerStyle.third;
			this.option.titleStyle.first = other.option.titleStyle.first;
			this.option.titleStyle.second = other.option.titleStyle.second;
			this.option.titleStyle.third = other.option.titleStyle.third;
			this.option.showStatusBar = other.option.showStatusBar;
			this.option.headerSize = other.option.headerSize;
			this.option.footerSize = other.option.footerSize;
			this.option.headerColor = other.option.headerColor;
			this.option.footerColor = other.option.footerColor;
			this.option.linkColor = other.option.linkColor;
			this.option.selectColor = other.option.selectColor;
			this.option.highlightColor = other.option.highlightColor;
			this.option.searchColor = other.option.searchColor;
			this.option.imageScale = other.option.imageScale;
			this.option.imageAlign = other.option.imageAlign;
			this.option.showImages = other.option.showImages;
			this.option.showTables = other.option.showTables;
			this.option.useCss = other.option.useCss;
			this.option.useReplace = other.option.useReplace;
			this.option.replaceName = other.option.replaceName;
			this.option.removeEmptyLines = other.option.removeEmptyLines;
			this.option.maxEmptyLines = other.option.maxEmptyLines;
			this.option.collapseSpaces = other.option.collapseSpaces;
			this.option.quoteStyle = other.option.quoteStyle;
			this.option.hangPunctuation = other.option.hangPunctuation;
			this.option.wordBreak = other.option.wordBreak;
			this.textScale = other.textScale;
			this.currentFile = other.currentFile;
			this.fastMode = other.fastMode;
			this.encodeName = other.encodeName;
			this.bold = other.bold;
			this.cursorStart = other.cursorStart;
			this.charPosition = other.charPosition;
			this.currentRow = other.currentRow;
			this.currentPage = other.currentPage;
			this.scrollOffset = other.scrollOffset;
			this.cursorRow = other.cursorRow;
			this.autoScrolling = other.autoScrolling;
			this.charSpacing = other.charSpacing;
			this.vertical = other.vertical;
			this.currentSplit = other.currentSplit;
			if (this.textPaint == null) {
				this.textPaint = new Paint();
			}

			if (other.textPaint != null) {
				this.textPaint.set(other.textPaint);
				this.textPaint.setColor(other.textPaint.getColor());
			}

			this.bookmarkOffset = other.bookmarkOffset;
			this.gridGap = other.gridGap;
			this.columnWidth = other.columnWidth;
			this.cellSize = other.cellSize;
			this.lineHeight = other.lineHeight;
			this.colWidth = other.colWidth;
			this.ascentPx = other.ascentPx;
			this.descentPx = other.descentPx;
			this.indentWidth = other.indentWidth;
			this.bottomPx = other.bottomPx;
			this.halfLinePx = other.halfLinePx;
			this.baselinePx = other.baselinePx;
			this.columnCount = other.columnCount;
			this.rowCount = other.rowCount;
			this.charIndex = other.charIndex;
			this.dualPage = other.dualPage;
			this.pendingPage = other.pendingPage;
			this.pendingLine = other.pendingLine;
			this.cursorOffset = other.cursorOffset;
			this.autoVerticalMode = other.autoVerticalMode;
			this.writingMode = other.writingMode;
			this.wordSpacing = other.wordSpacing;
			this.letterSpacing = other.letterSpacing;
			this.blinking = other.blinking;
			this.cursorVisible = other.cursorVisible;
			this.rendering = other.rendering;
			this.textView = other.textView;
			this.drawnAny = other.drawnAny;
			this.hitFound = other.hitFound;
			this.lastFileName = other.lastFileName;
			this.alignment = other.alignment;
			this.boldTitle = other.boldTitle;
			this.fontColorHex = other.fontColorHex;
			this.bookmark = other.bookmark;
			this.highlightText = other.highlightText;
			this.anchor = other.anchor;
			this.arrangeMode = other.arrangeMode;
			this.isDrawing = other.isDrawing;
			this.animationStep = other.animationStep;
			this.autoScrollTimer = other.autoScrollTimer;
			this.autoTurning = other.autoTurning;
			this.cursorIndex = other.cursorIndex;
			this.autoScrollTask = other.autoScrollTask;
			this.scrollPaused = other.scrollPaused;
			this.settings.copyFrom(other.settings);
			this.charHeight = other.charHeight;
			this.dragY = other.dragY;
			this.lineTracker.copyFrom(other.lineTracker);
			this.pageReadTime = other.pageReadTime;
			this.lastPageMoveTime = other.lastPageMoveTime;
			this.prevPageMoveTime = other.prevPageMoveTime;
			this.charReadTimeReal = other.charReadTimeReal;
			this.charReadTimeAll = other.charReadTimeAll;
			this.blindLine = other.blindLine;
			// The cached bitmap, handler and listener are cleared so the copy does not reuse the
			// other view's bitmap or callbacks. copyStateFrom restores the handler and listener.
			this.lastBitmap = null;
			this.selfHandler = null;
			this.onListener = null;
		} catch (Exception ignored) {
		}

		return this;
	}

	protected void animatePage(final boolean nextDir, final int rowOffset, final boolean pRlr) {
		try {
			PageTurnEffect pe = PageTurnEffect.NONE;
			// No turn effect is used while an animation is already running or the view is compact,
			// so the page changes directly.
			if (!animating && !isCompact()) {
				pe = MyApp.settings.getPageTurnEffect();
			}

			final int turboScroll = getTurboScroll();
			int turboPageNo = 0;
			if (pe == PageTurnEffect.NONE) {
				// Jump size for the no-effect path: negative when going back, and doubled when
				// dualPage is set. For example, turbo 3 going back with dualPage gives -6.
				turboPageNo = nextDir ? turboScroll : -turboScroll;
				if (dualPage) {
					turboPageNo *= 2;
				}
			}

			// A negative result means there is no row to move to, so the single-step branches
			// below leave the position unchanged.
			final int shouldSetPos = nextPageRow(currentRow, nextDir);
			final int finalSetPos = rowOffset + turboPageNo;
			initOptions();
			onBeforeRedraw(false);
			if (pe == PageTurnEffect.NONE) {
				directDraw = false;
				if (turboScroll == 0) {
					if (shouldSetPos >= 0) {
						onRowSet(shouldSetPos, true, true, pRlr);
					}
				} else {
					onPageChanged(finalSetPos, false, true, pRlr);
				}

			} else {
				directDraw = true;
				try {
					if (pageAnimator != null) {
						// directDraw is held false while the running animator is stopped and
						// released. It is set back to true before the capture below.
						directDraw = false;
						boolean run = pageAnimator.isRunning();
						pageAnimator.cancel();
						pageAnimator = null;
						// When the animator that was replaced had been running, auto-scrolling is
						// restarted after it is released.
						if (run) {
							onAutoScrollStart();
						}
					}
				} catch (Exception ignored) {
				}
				directDraw = true;
				BaseCurlView.setDefaultBackColor(getBackColor());
				// The order matters here. bitmapPrev is painted with the current page before the
				// position moves. The position is then moved and caches are reset, so bitmapNext
				// shows the new page. Both copies share bitmapCurrent's size and config.
				Bitmap bitmapCurrent = captureBitmap(true);
				final Bitmap bitmapPrev = Bitmap.createBitmap(bitmapCurrent);
				final Canvas cp = new Canvas(bitmapPrev);
				clearCanvas();
				drawTo(cp);

				if (turboScroll == 0) {
					if (shouldSetPos >= 0) {
						clearCanvas();
						updateCharPosition(shouldSetPos);
					}
				} else {
					clearCanvas();
					seekToPage(finalSetPos);
				}

				directDraw = true;
				final boolean rightLeft = this.computeDirection(nextDir, dualPage, vertical, writingMode, getViewDirect() == PageDirection.RIGHT_LEFT);
				final Bitmap bitmapNext = Bitmap.createBitmap(bitmapCurrent);
				Canvas cn = new Canvas(bitmapNext);
				clearCanvas();
				this.resetPageCaches();
				this.clearCache();
				drawPage(cn, true);
				startPageTransition(pe, rightLeft, nextDir, bitmapPrev, bitmapNext, () -> resetTextView());
				this.sendMessageDelayed(MessageCode.WM_VIEW_CHANGE, 0L);
			}
		} catch (Exception e) {
			// Any failure during the turn resets directDraw, so later draws do not stay in direct
			// mode.
			directDraw = false;
		}
	}

	public boolean checkBuffer(TextBuffer buffer) {
		int count = TextReader.countLines(buffer, 10, isTagEnabled());
		return TextReader.isTextPage(buffer, MyApp.settings.getMinTextLength(), isTagEnabled(), count);
	}

	public void updatePaint() {
		textPaint = this.obtainPaint();
		try {
			// When setting the color or size fails, the paint from obtainPaint is kept as it is.
			this.textPaint.setColor(buildTextColors().getDefaultColor());
			textPaint.setTextSize(getTextSize() * 1.0f);
		} catch (Exception ignored) {
		}
	}

	public TEzViewText copyStateFrom(TEzViewText ez) {
		try {
			this.copyFrom(ez);
			this.selfHandler = ez.selfHandler;
			this.onListener = ez.onListener;
		} catch (Exception ignored) {
		}

		return this;
	}

	public String getPageTextAt(int row, boolean isLast, boolean trimLeft) {
		TextSplitMode t = layoutRow(row, false, isLast, trimLeft);
		return this.getSelectedText(t);
	}

	/**
	 * Returns false for null or empty input, when the feature gate refuses access, and on any
	 * exception. The current text is searched first. Other chapters are scanned only when the
	 * browser is not locked and a root book exists.
	 */
	public boolean searchText(String search) {
		if (search != null && !search.isEmpty()) {
			try {
				if (FeatureGate.ensureAccess(ContextUtils.getCurrentActivity())) {
					String key = FileBrowser.getInstance().makeSearchKey(search);
					FileBrowser.getInstance().getArchive().prepareEntry(key);
					FileBrowser.getInstance().getArchive().loadEntry(key, false);
					FileBrowser.getInstance().getArchive().loadEntry(key, true);
					String mhtName = FileBrowser.getInstance().getLinkResolver().resolve(key);
					int pos = textBuffer.compareStringAt(0, mhtName, false);
					if (pos >= 0) {
						this.setPos(pos);
						return true;
					} else if (FileBrowser.getInstance().locked) {
						return false;
					} else {
						Book root = FileBrowser.getInstance().getRootBook();
						if (root == null) {
							return false;
						} else {
							Book old = FileBrowser.getInstance().getCurrentBook();
							List leafs = root.getChildren();
							TEzViewText ez = new TEzViewText(this.getContext());
							ez.copyStateFrom(this);
							// copyStateFrom leaves the scratch view's textBuffer pointing at this
							// view's defaultPosition, so it is moved to its own buffer here.
							// Without this, converting each chapter would overwrite the text this
							// view is showing.
							ez.textBuffer = ez.defaultPosition;
							ArchiveExtractor v = FileBrowser.getInstance().getArchive();
							DataBuffer bbs = new DataBuffer();
							TextBuffer bs = new TextBuffer();
							TextBuffer bt = new TextBuffer();
							HtmlParser.ImageTextTracker it = new HtmlParser.ImageTextTracker();
							// Placeholder text for images, used when a chapter is converted. It is
							// replaced by a string resource when the current page is above zero.
							String imgLine = "(Hide image)";
							if (ReaderSession.getCurrentPage() > 0) {
								imgLine = AppUtils.getStringRes(getContext(), ReaderSession.getCurrentPage());
							}

							Iterator iterator = leafs.iterator();

							while (iterator.hasNext()) {
								Book page = (Book) iterator.next();
								String path = page.getPath();
								// A "#fragment" suffix is dropped so the archive entry itself is
								// read.
								int idx = path.lastIndexOf('#');
								if (idx >= 0) {
									path = TextUtils2.substringSafe(path, 0, idx);
								}

								if (v.extractEntryTo(bbs, path)) {
									bs.setBytesLength(bbs.data, bbs.length());
									// The raw entry is checked for the key or its file name before
									// the costly conversion, so chapters that cannot match are
									// skipped.
									if (bs.compareStringAt(0, key, false) >= 0 || bs.compareStringAt(0, AppUtils.getFileName(key), false) >= 0) {
										String dir = AppUtils.trimTrailingSlash(AppUtils.getParentPath(page.getFullPath(this.getContext())));
										TextUtils2.convertWith(this.getContext(), page.getSource(), it, BookFormat.EPUB, false, bt, bs, dir, dir, imgLine);
										ez.prepareText(bt);
										ez.textBuffer.copyStateFrom(bt);
										if (!path.contains("0014")) {
											path.contains("0016");
										}

										int ret = ez.findText(mhtName);
										if (!path.contains("0014")) {
											path.contains("0016");
										}

										// On a hit, the file record is reopened with its minimum
										// page set to the offset found in that chapter.
										if (ret >= 0) {
											FileRecord fn = FileRecord.parse(this.getFileName());
											if (fn == null) {
												FileBrowser.getInstance().setCurrentBook(old);
												return false;
											}

											List info = fn.getSegments();
											if (!FileBrowser.getInstance().locked) {
												FileBrowser.getInstance().openSegments(this.getContext(), info, path);
											}

											fn.setMinPage(ret);
											this.openFromPath(fn.toString());
											return true;
										}
									} else if (!path.contains("0014")) {
										path.contains("0016");
									}
								}
							}

							// After scanning every chapter without a hit, the book that was
							// current before the search is restored.
							FileBrowser.getInstance().setCurrentBook(old);
						}
					}
				}
			} catch (Exception ignored) {
			}

		}
		return false;
	}

	public boolean displayImage() {
		// Nothing is drawn while the screen is off. When the bitmap is not ready, a redraw is
		// requested and true is returned.
		if (isScreenOff()) {
			return false;
		} else if (!this.isBitmapReady()) {
			this.invalidateSafely();
			return true;
		} else {
			boolean res = this.drawPage(this.drawCanvas, true);

			try {
				// FIT_START scales the page bitmap to fit and aligns it to the start instead of
				// centering it.
				if (this.getScaleType() != ImageView.ScaleType.FIT_START) {
					this.setScaleType(ImageView.ScaleType.FIT_START);
				}

				this.setImageBitmap(this.pageBitmap);
			} catch (Exception ignored) {
			}

			return res;
		}
	}

	public boolean copyPageText(boolean copyBook, boolean forward) {
		try {
			TextBuffer bb = new TextBuffer(40960);
			int tl = textBuffer.size();
			boolean ht = isTagEnabled();
			int st = getPageLine_Visible();
			// st starts as the larger of the visible and full page line counts. Once the top row
			// offset is added, it becomes the row just past the page.
			if (getPageLine() > st) {
				st = getPageLine();
			}

			int i;
			if ((i = getRow()) < 0) {
				i = 0;
			}

			st += i;
			int sp = rowToTop(i);
			int ep = rowToTop(st);
			// Past the last row, the copy runs to the end of the text. ep never exceeds the text
			// length.
			if (st >= getCount()) {
				ep = tl;
			}

			if (ep >= tl) {
				ep = tl;
			}

			// Move the start back to the nearest break when the first line continues a wrapped one
			if (i > 0 && !((LineInfo) this.lineList.get(i)).paragraphStart) {
				i = sp;
				// If no break is found, i drops below zero and the loop ends with sp unchanged.
				// Tag positions are stepped over rather than tested as breaks.
				while (i < tl && i >= 0) {
					if (ht && CharUtil.isMarkerEnd(textBuffer.chars, i)) {
						i -= 40;
						continue;
					}
					if (TextUtils2.isBreakChar(textBuffer.chars[i])) {
						sp = i + 1;
						break;
					}
					i--;
				}
			}

			// When the row after the page continues a wrapped line, the end moves back to just
			// after the last break, so a partial line is not copied.
			if (st < getCount() - 1 && !((LineInfo) this.lineList.get(st)).paragraphStart) {
				i = ep;
				while (i < tl && i >= 0) {
					if (ht && CharUtil.isMarkerEnd(textBuffer.chars, i)) {
						i -= 40;
						continue;
					}
					if (TextUtils2.isBreakChar(textBuffer.chars[i])) {
						ep = i + 1;
						break;
					}
					i--;
				}
			}

			i = sp;
			// Copies the characters in [sp, ep), skipping over tag starts when tags are enabled.
			while (i < ep && i < tl) {
				if (ht && CharUtil.isMarkerStart(textBuffer.chars, i, tl)) {
					i += 40;
					continue;
				}
				bb.append(textBuffer.chars[i]);
				i++;
			}

			if (bb.isZeroLength()) {
				return false;
			} else {
				StringBuilder sb = new StringBuilder();
				List lineInfos;
				// In forward mode the copied text is split again by English word without trimming.
				// Each line is trimmed and ends with a newline, and empty lines are kept as blank
				// lines.
				if (forward) {
					lineInfos = new ArrayList();
					AttributeMap attr = new AttributeMap();
					LayoutBuilder li = new LayoutBuilder(bb, lineInfos, attr);
					li.setUnit(SelectionUnit.ENG_WORD).setTrim(false).build();

					for (i = 0; i < lineInfos.size(); ++i) {
						sp = ((LineInfo) lineInfos.get(i)).start;
						ep = bb.size();
						if (i < lineInfos.size() - 1) {
							ep = ((LineInfo) lineInfos.get(i + 1)).start;
						}

						tl = ep - sp;
						if (tl <= 0) {
							sb.append('\n');
						} else {
							String s = bb.substring(sp, tl).trim();
							if (!s.isEmpty()) {
								sb.append(s);
							}

							sb.append('\n');
						}
					}
				} else {
					sb.append(bb.chars, 0, bb.size());
				}

				// The confirmation message is shown only when the clipboard copy succeeds.
				if (!AppUtils.copyToClipboard(this.getContext(), sb.toString(), false)) {
					return false;
				} else {
					MessageDispatcher.showResourceMessage(this.getContext(), LogFilter.SYSTEM, 2131821699, false);
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	public TextSplitMode getTextLine(int startRow) {
		boolean l = getTrimLeft();
		boolean r = getTrimRight();
		boolean f = getIndent();
		// When indent is on, trimming on the left is always applied.
		return this.layoutRow(startRow, true, f ? true : l, r);
	}

	public boolean isTextFixed() {
		// The layout counts as fixed once anything has been drawn, or when the fixedLayout option
		// is set.
		return this.drawnAny || getOption().fixedLayout;
	}

	public DictionaryData getTextReplacer() {
		// Returns null when text replacement is turned off. Otherwise it loads the dictionary
		// named in settings.
		if (!this.getTextArrange_TextReplace_Use()) {
			return null;
		} else {
			String name = MyApp.settings.getReplaceDictionaryName();
			DictionaryData dd = MyApp.settings.loadReplaceDictionary(this.getContext(), name);
			return dd;
		}
	}


	protected boolean adjustFontSize(float direction) {
		try {
			// EPUBs with images keep their font size, so nothing changes and false is returned.
			if (this.isEpubWithImages()) {
				return false;
			}

			// A direction below 1 shrinks and anything else grows, in 0.5 steps. For example, 14.0
			// grows to 14.5. The setting is saved and a message sent only when changeFontSize
			// actually changed the size.
			int ud = direction < 1.0f ? -1 : 1;
			float os = this.getFontSize();
			float ns = this.getFontSize() + 0.5f * ud;
			if (ns != os) {
				this.changeFontSize(ns);
				if (this.getFontSize() != os) {
					MyApp.settings.setFontSize(this.getFontSize());
					MyApp.settings.save(this.getContext());
					this.sendMessage(MessageCode.WM_VIEW_CHANGE_FONT_SIZE);
					return true;
				}
			}
		} catch (Exception ignored) {
		}

		return false;
	}
	private float scaleValue;
	private int lastIndex;
	private boolean measured;
	private int lastLength;
	private String lastText;
	private boolean pendingLayout;
	private int savedRow;
	private String lastKey;
	private boolean ready;

	/**
	 * Lays out one row as a TextSplitMode. Returns null for a bad index, a missing buffer or list,
	 * an empty row or any exception. b1 enables width measurement, b2 skips leading tags and
	 * blanks, and b3 trims trailing line breaks and blanks.
	 */
	public TextSplitMode layoutRow(int index, boolean b1, boolean b2, boolean b3) {
		int oldOffset = getOption().charSpace;
		try {
			if(b1) {
				wordSpacing = 0f;
				charSpacing2 = 0f;
			}
			if(lineList==null || textBuffer==null) {
				return null;
			}
			if(index<0 || index>=getCount() || getCount()<=0) {
				return null;
			}
			boolean flagA = isTagEnabled();
			int start = getPageOffset(index);
			int end = textBuffer.size();
			if(index<getCount()-1) {
				end = getPageOffset(index+1);
			}
			// walk back over trailing tags (40 chars each) and, if b3, trailing line breaks and blanks
			int i = end-1;
			int end2 = end;
			int minIdx = 0;
			// Tags are fixed 40-character blocks; the walk stays at or above start-40 and never
			// drops below index 40, and an IMG tag stops it.
			while(i>=0 && i>=start-40 && i>=40) {
				if(flagA && CharUtil.isMarkerEnd(textBuffer.chars, i)) {
					CharUtil type = CharUtil.typeEndingAt(textBuffer.chars, i);
					if(type==CharUtil.LINE) {
						minIdx = 1;
					}
					else if(type==CharUtil.IMG) {
						break;
					}
					i -= 40;
					end2 -= 40;
					continue;
				}
				if(!b3) {
					break;
				}
				char ch = textBuffer.chars[i];
				if(ch!='\n' && ch!='\r' && !CharMeta.isWhitespace(ch)) {
					break;
				}
				i--;
				end2--;
			}
			// include tags that close the previous row
			int startMed;
			if(flagA && index>0) {
				int prevStart = getPageOffset(index-1);
				int back = start-1;
				startMed = start;
				while(back>=0 && back>=prevStart-40 && back>=40) {
					if(!CharUtil.isMarkerEnd(textBuffer.chars, back)) {
						break;
					}
					if(CharUtil.typeEndingAt(textBuffer.chars, back)==CharUtil.LINE) {
						minIdx = 1;
					}
					back -= 40;
					startMed -= 40;
				}
			}
			else {
				startMed = start;
			}
			int tail = end2-1;
			// A negative result falls back to the tag-adjusted start; the result is never allowed
			// past the trimmed end.
			int len = textBuffer.findContentStart(start, tail, flagA);
			if(len<0) {
				len = startMed;
			}
			if(len>end2) {
				len = end2;
			}
			// Without b2 only leading CR and LF characters are skipped, not other blanks or tags.
			if(!b2) {
				int k = len;
				for(; len<end2; len++) {
					char ch = textBuffer.chars[len];
					if(ch!='\r' && ch!='\n') {
						break;
					}
					k++;
				}
				len = k;
			}
			boolean flagA2 = false;
			if(index>0) {
				try {
					// Reads the hyphenate flag of the following row; past the end of the list the
					// exception leaves it false, and it is forced off again when drawing is
					// disabled.
					flagA2 = ((LineInfo) lineList.get(index+1)).hyphenate;
				}
				catch(Exception ex) {
					flagA2 = false;
				}
			}
			if(!drawEnabled) {
				flagA2 = false;
			}
			boolean flagB = isPageInList(index);
			float indent;
			if(getIndent() && flagB) {
				indent = getFirstLineIndent();
			}
			else {
				indent = 0.0f;
			}
			if(flagB) {
				((LineInfo) lineList.get(index)).paragraphStart = flagB;
			}
			int length = end2-len;
			int limit;
			if(b3) {
				limit = end2;
				while(tail>=0 && tail>=len) {
					if(!flagA || !CharUtil.isMarkerStart(textBuffer.chars, tail, textBuffer.size())) {
						if(!isBlankChar(textBuffer.chars[tail], true)) {
							break;
						}
						tail--;
						length--;
						limit--;
					}
					else break;
				}
			}
			else {
				limit = end2;
			}
			if(b2) {
				// skip leading tags and blanks
				CharUtil type = CharUtil.NONE;
				int pos = len;
				while(pos<end2) {
					try {
						if(flagA && CharUtil.isMarkerStart(textBuffer.chars, pos, textBuffer.size())) {
							type = CharUtil.typeOf(textBuffer.chars, pos);
							if(type==CharUtil.LINE) {
								minIdx = 1;
							}
							else if(type==CharUtil.IMG) {
								break;
							}
							pos += 40;
							length -= 40;
							len += 40;
							continue;
						}
						if(isBlankChar(textBuffer.chars[pos], true)) {
							pos++;
							len++;
							length--;
							continue;
						}
					}
					catch(Exception ex) {
						break;
					}
					break;
				}
			}
			// An empty row is still laid out when a LINE tag was seen, so a row holding only a
			// line tag is not dropped.
			if(minIdx==0 && length<=0) {
				return null;
			}
			if(len+length>end2) {
				return null;
			}
			int modelIdx = index+1;
			boolean shifted;
			boolean hasPad;
			try {
				// A missing next row, or any failure reading it, counts as a paragraph end (hasPad
				// true), and that turns justification off for this row.
				LineInfo modelInfo = getPageAt(modelIdx);
				if(modelInfo==null) {
					hasPad = true;
					shifted = false;
				}
				else {
					shifted = modelInfo.shifted;
					hasPad = modelInfo.paragraphStart;
				}
			}
			catch(Exception ex1) {
				shifted = false;
				hasPad = true;
			}
			if(shifted) {
				getOption().charSpace -= 5;
			}
			TextSplitMode modelCarrier = getLineForPosition(len);
			if(modelCarrier==null) {
				modelCarrier = new TextSplitMode();
			}
			TextSplitMode finalCarrier = new TextSplitMode(modelCarrier);
			int alignStart;
			int alignLength;
			// Any alignment other than LEFT forces trailing-blank trimming for the measurement
			// below.
			if(modelCarrier.align!=TextAlign.LEFT) {
				alignStart = textBuffer.findAlignStart(startMed, end2, false, flagA);
				alignLength = textBuffer.countAlignLength(alignStart, end2, false, flagA);
				if(alignStart>=0 && alignLength>=0 && len<alignStart) {
					b3 = true;
				}
				else {
					alignStart = len;
					alignLength = length;
					b3 = true;
				}
			}
			else {
				alignStart = len;
				alignLength = length;
			}
			int firstlineindent;
			float lineWidth;
			int minIdx2;
			if(!b1) {
				firstlineindent = 0;
				lineWidth = 0.0f;
				minIdx2 = 0;
			}
			else {
				float paddingLeft = scaledPaddingLeft(modelCarrier);
				float paddingRight = scaledPaddingRight(modelCarrier);
				if(!flagB) {
					firstlineindent = 0;
				}
				else {
					firstlineindent = modelCarrier.firstIndent;
				}
				if(paddingLeft<0.0f) {
					paddingLeft = 0.0f;
				}
				// Justification only runs when trailing blanks are trimmed, the row does not end a
				// paragraph and it is not the last row.
				if(b3 && !hasPad && index<getCount()-1) {
					// measure the row and spread the free space over words and characters
					wordSpacing = 0.0f;
					charSpacing2 = 0.0f;
					int t = alignStart;
					minIdx2 = 0;
					int total = 0;
					int total2 = 0;
					float width3 = indent+0.0f;
					float width2 = width3;
					int steps = 0;
					while(t<end2) {
						if(flagA && CharUtil.isMarkerStart(textBuffer.chars, t, textBuffer.size())) {
							TextSplitMode lineInfo = getLineForPosition(t);
							if(lineInfo!=null) {
								modelCarrier.merge(lineInfo);
								if(paddingLeft==0.0f) {
									float lineInfoWidth = scaledPaddingLeft(modelCarrier);
									if(lineInfoWidth>0.0f) {
										paddingLeft = lineInfoWidth;
									}
								}
								if(paddingRight==0.0f) {
									float paddingRightAdjust = scaledPaddingRight(modelCarrier);
									if(paddingRightAdjust>0.0f) {
										paddingRight = paddingRightAdjust;
									}
								}
							}
							t += 40;
							continue;
						}
						steps++;
						int spanCount = measureTextRange(textBuffer, t, textBuffer.size());
						if(t<=limit) {
							float textWidth = charsWidth(textBuffer.chars, t, spanCount, modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
							minIdx2++;
							if(textWidth>0.0f) {
								width2 += textWidth;
								width3 += textWidth;
								int charUnits = charUnitCount(textBuffer.chars[t]);
								total2 += charUnits;
								total++;
								// A character worth more than one unit adds its width once per
								// extra unit, so width 10 with 2 units adds 20 in all.
								if(charUnits>1) {
									int extra = charUnits-1;
									float extraWidth = textWidth*extra;
									width2 += extraWidth;
									minIdx2 += extra;
									width3 += extraWidth;
								}
							}
						}
						t += spanCount;
						if(steps>=alignLength) {
							break;
						}
					}
					float padding = paddingLeft+paddingRight;
					float fullWidth = width2+padding;
					lineWidth = width3+padding;
					// Adds one hyphen width when paging is on, the row does not end a paragraph
					// and the row is hyphenated.
					if(isPagingEnabled() && !hasPad && flagA2) {
						int index2 = limit-1;
						if(index2>0 && index2<textBuffer.size()-2) {
							TextSplitMode hyphenCarrier = getLineForPosition(index2);
							if(hyphenCarrier!=null) {
								modelCarrier.merge(hyphenCarrier);
							}
							float hyphenW = charWidth('-', modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
							minIdx2++;
							fullWidth += hyphenW;
							lineWidth += hyphenW;
						}
					}
					charSpacing2 = 0.0f;
					wordSpacing = 0.0f;
					if(total2>0 && !hasPad) {
						// Spreads the leftover width over the counted units; for example, with
						// viewMaxWidth 300, fullWidth 260 and total2 20, wordSpacing is 2. It goes
						// negative when the row is wider than the view.
						wordSpacing = (viewMaxWidth-fullWidth)/total2;
					}
					if(!vertical && total>0 && !hasPad) {
						float spacedWidth = fullWidth+total2*wordSpacing;
						charSpacing2 = (viewMaxWidth-spacedWidth)/total;
					}
				}
				else {
					lineWidth = 0.0f;
					minIdx2 = 0;
				}
				// Runs when justification was skipped or counted nothing; here minIdx2 counts
				// every character of each span, not one per span.
				if(b1 && minIdx2==0) {
					if(index<getCount()-1) {
						// plain measurement without justification
						float width3 = 0.0f;
						int steps = 0;
						minIdx2 = 0;
						while(alignStart<end2) {
							if(flagA && CharUtil.isMarkerStart(textBuffer.chars, alignStart, textBuffer.size())) {
								TextSplitMode lineInfo = getLineForPosition(alignStart);
								if(lineInfo!=null) {
									modelCarrier.merge(lineInfo);
									if(paddingLeft==0.0f) {
										float lineInfoWidth = scaledPaddingLeft(modelCarrier);
										if(lineInfoWidth>0.0f) {
											paddingLeft = lineInfoWidth;
										}
									}
									if(paddingRight==0.0f) {
										float paddingRightAdjust = scaledPaddingRight(modelCarrier);
										if(paddingRightAdjust>0.0f) {
											paddingRight = paddingRightAdjust;
										}
									}
								}
								alignStart += 40;
								continue;
							}
							steps++;
							int spanCount = measureTextRange(textBuffer, alignStart, textBuffer.size());
							if(alignStart<=limit) {
								float textWidth = charsWidth(textBuffer.chars, alignStart, spanCount, modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
								minIdx2 += spanCount;
								if(textWidth>0.0f) {
									width3 += textWidth;
									int charUnits = charUnitCount(textBuffer.chars[alignStart]);
									if(charUnits>1) {
										int extra = charUnits-1;
										minIdx2 += extra;
										width3 += textWidth*extra;
									}
								}
							}
							alignStart += spanCount;
							if(steps>=alignLength) {
								break;
							}
						}
						lineWidth = width3+(paddingLeft+paddingRight);
						if(isPagingEnabled() && !hasPad && flagA2) {
							int index2 = limit-1;
							if(index2>0 && (index2<textBuffer.size()-2
									&& (CharMeta.isHyphenatable(textBuffer.chars[index2]) && CharMeta.isHyphenatable(textBuffer.chars[limit])))) {
								TextSplitMode hyphenInfo = getLineForPosition(index2);
								if(hyphenInfo!=null) {
									modelCarrier.merge(hyphenInfo);
								}
								float hyphenW = charWidth('-', modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
								minIdx2++;
								lineWidth += hyphenW;
							}
						}
					}
				}
			}
			// The trimmed end goes to end, while nextStart keeps the untrimmed boundary where the
			// next row begins.
			int endClamp = end>end2 ? end2 : end;
			float width = lineWidth<0.0f ? 0.0f : lineWidth;
			TextSplitMode carrier = new TextSplitMode(finalCarrier);
			carrier.paragraphEnd = hasPad;
			carrier.nextShifted = shifted;
			carrier.charCount = minIdx2;
			carrier.width = width;
			carrier.indentWidth = indent;
			carrier.hyphenate = flagA2;
			carrier.firstIndent = firstlineindent;
			carrier.tagStart = startMed;
			carrier.start = start;
			carrier.end = endClamp;
			carrier.nextStart = end;
			// Keeps start within 0 to size-1 and end within start to size; with an empty buffer
			// both end up at 0.
			if(start>=textBuffer.size()) {
				carrier.start = textBuffer.size()-1;
			}
			if(carrier.start<0) {
				carrier.start = 0;
			}
			if(carrier.end<carrier.start) {
				carrier.end = carrier.start;
			}
			if(carrier.end>textBuffer.size()) {
				carrier.end = textBuffer.size();
			}
			if(carrier.end<0) {
				carrier.end = 0;
			}
			return carrier;
		}
		catch(Exception ex) {
			return null;
		}
		finally {
			// Runs on every exit, including the early nulls and caught exceptions, so the 5-pixel
			// shift applied for a shifted next row never leaks past this call.
			getOption().charSpace = oldOffset;
		}
	}

	public void closeCursors() {
		try {
			getCursorStart().clear();
			getCursorEnd().clear();
		} catch (Exception e) {
			//do nothing
		}
	}
	
	/**
	 * Falls back to a lazily created paint kept in textPaint when there is no text view or the
	 * lookup fails, so callers always get a non-null paint.
	 */
	public Paint obtainPaint() {
		try {
			
			if(getTextView()==null) {
				if(textPaint==null) {
					textPaint = new Paint();
				}
				return textPaint;
			}
			return getTextView().getPaint();
		}
		catch(Exception wx) {
			//do nothing
		}
		if(textPaint==null) {
			textPaint = new Paint();
		}
		return textPaint;
	}
	
	public void setPaintTextScaleX(Paint paint, float scaleX) {
		if(paint==null) {
			return;
		}
		try {
			paint.setTextScaleX(scaleX);
			// Sets the value a second time when the read-back differs; a null paint is ignored.
			if(paint.getTextScaleX()!=scaleX) {
				paint.setTextScaleX(scaleX);
			}
		}
		catch(Exception e7) {
			//do nothing
		}
	}
	
	/**
	 * A negative scrollOffset is recomputed from the current row only when scrolling is not
	 * locked.
	 */
	public void advanceRow() {
		updateFlag++;
		if(scrollOffset < 0) {
			if(isScrollLocked()) {
				//do nothing
			}
			else {
				scrollOffset = rowToTop(getRow());
			}
		}
	}
	
	protected boolean changeLineSpace(float delta) {
		try {
			// Line space stays fixed while an EPUB with images is shown.
			if(isEpubWithImages()) {
				return false;
			}
			
			int direction = -1;
			// Any delta of 1 or more widens the line space by 10, anything smaller narrows it by
			// 10.
			if(delta >= 1.0f) {
				direction = 1;
			}
			int oldLineSpace = getLineSpace();
			setLineSpace(getLineSpace() + direction * 10);
			
			// The setting is saved and announced only when the value actually changed.
			if(getLineSpace() != oldLineSpace) {
				MyApp.config.setLineSpace(getLineSpace());
				MyApp.config.save(getContext());
				sendMessage(MessageCode.WM_VIEW_CHANGE_LINE_SPACE);
				return true;
			}
		}
		catch(Exception v4) {
			//do nothing
		}

		return false;
	}
	
	public String readAloud(int startPos) {
		String pos = "";
		// A negative start means the top of the current row.
		if(startPos<0) {
			startPos = rowToTop(currentRow);
		}
		
		updateTtsCursor(false);
		pos = getTTS().readFrom(getContext(), textBuffer, startPos);
		
		// Returns an empty string when the TTS reports an error.
		if(getTTS_error()) {
			return "";
		}
		
		getTTS().getStart();
		getTTS().getEnd();
		
		return pos;
	}
	
	public ColorStateList buildTextColors() {
		
		// The text view's own colors win; otherwise the configured font and back colors are
		// parsed, and a malformed color string throws.
		if(getTextView()!=null) {
			return getTextView().getTextColors();
		}
		
		final int[][] E = new int[][]{{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())}};
		final int[] colors = {Color.parseColor(getFontColor()),Color.parseColor(getBackColor())};
		
		return new ColorStateList(E, colors);
	}
	
	public void setFakeBold(Paint p1, boolean b2) {
		if(p1==null) {
			return;
		}
		try { p1.setFakeBoldText(b2);
		} catch(Exception e) {
			//do nothing
		}
	}
	
	protected void setFitBitmap(Bitmap bitmap) {
		if(isEpubWithImages()&&isAppFlagOn()) {
			try {
				// Scales to the client area minus padding; when resizing returns null the original
				// bitmap is shown.
				float imgWidth = clientWidth - getPaddingLeft() - getPaddingRight();
				float imgHeight = clientHeight - getPaddingTop() - getPaddingBottom();
				
				Bitmap newBitmap = BitmapUtils.resize(this.getContext(), bitmap, (int)imgWidth, (int)imgHeight);
				if(newBitmap!=null) {
					bitmap = newBitmap;
				}
				
				this.setScaleType(ImageView.ScaleType.FIT_XY);
				this.setImageBitmap(bitmap);
				
				
			}
			catch(Exception e) {
				//do nothing
			}
		}
		else {
			this.setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Like advanceRow, but also leaves scrollOffset alone for a zero-length buffer; textBuffer
	 * must not be null.
	 */
	public void advanceRowSafely() {
		updateFlag++;
		if(!textBuffer.isZeroLength() && scrollOffset < 0 && !isScrollLocked()) {
			scrollOffset = rowToTop(getRow());
		}
	}
	
	public String readRowBefore(int startPos) {
		String pos = "";
		if(startPos<0) {
			startPos = rowToTop(currentRow);
		}
		// Steps back one position so reading starts before the given point.
		startPos--;
		
		updateTtsCursor(false);
		pos = getTTS().readPrevious(getContext(), textBuffer, startPos);
		
		if(getTTS_error()) {
			return "";
		}
		
		getTTS().getStart();
		getTTS().getEnd();
		
		return pos;
	}
	
	public boolean setTypefaceStyle(Typeface font, int style) {
	    try {
	    	if (getTextView()==null) return false;
	    	getTextView().setTypeface(font, style);
	        updateFontMetrics();
	        return true;
	    }
	    catch (Exception e) {}
	    return false;
	}

	public boolean isSpecialMode() {
        return false;
    }
	
    /**
     * Auto-scroll is stopped first, so every false return leaves it stopped. Only EPUB files can
     * advance.
     */
    public boolean advanceChapterForAutoScroll(Context context) {
    	try {
    		onAutoScroll(app.viewer.option.Command.CMD_AUTO_SCROLL_STOP);
            stopAutoScrollAndNotify(false);
            if (getFileType() == FileType.EPUB) {
	        	if (!MyApp.options.isAutoScrollNextFile()) return false;		        	

	        	if (isAutoScrollBlocked()) {
	        		return false;
	        	} 
	        	else {	        				        		
	        		final app.text.KeyedList mList = getSpineList();
	        		if (mList!=null && !!!mList.isEmpty()) {
	            		final int chapterNo = getChapterNo();
	            		// The chapter number must lie in 1..size-1 of the spine list.
	            		if (chapterNo-1<0 || chapterNo>=mList.size() ) return false;
	        		}
	        		else return false;
	        	} 	        	
	            final app.files.FileRecord src= getNextFileInfo(true);
	            if (src!=null) {	            	
	            	// The next file is opened 300 ms later through a message, and auto-scroll
	            	// restarts with it.
	            	sendMessageDelayed(app.reader.settings.MessageCode.WM_FILE_OPEN_AUTO_SCROLL_START, 300L, src.toString());
	            	return true;
	            }
            }
        } catch (Exception exception) {
        }
        return false;
    }            
	
	public void setItalic(Paint paint, boolean italic) {
		if (paint==null) return;
		try {		
			if (italic) {								
				setTextStyle_Italic(paint);
			}
			else paint.setTextSkewX(0);
		}
		catch (Exception ex) {}
	}
	
    public void setItalic_scaled(Paint paint, float f) {
		if (paint==null) return;
		try {
			// already slanted
			if (paint.getTextSkewX()<0) return;
			paint.setTextSkewX(-0.2f);
			// For f = 1.0 the horizontal scale becomes 0.85.
			setPaintTextScaleX(paint, f * 0.85f);
		}
		catch (Exception ex) {}
	}
	
	@Override
	public boolean isAutoScrolling() {		
		return !!!scrollStopRequested && getAutoScrollType()!=app.viewer.option.ScrollUnit.NONE && autoScrollInterval>0 
				&& autoScrollState!=app.viewer.option.ScrollUnit.NONE;
	}
	
    public void setFontSize(float fontSize) {
		// Font size is clamped to -2..48 before anything is applied.
		if (fontSize<-2.0f) fontSize=-2.0f;
		try {
			try {
				if (fontSize>48) fontSize=48;
				
				// Rendering is cancelled and auto-scroll paused before the caches and layout are
				// reset, and the new size is stored only after that reset. The finally block
				// resumes auto-scroll even if a step throws.
				cancelRendering();    			
				pauseAutoScroll();
				clearCache();
				refreshAll();
				resetLayout2();
				advanceRowSafely();
				getOption().fontSize = fontSize;									
				updateFontMetrics();
				updateRubySize();
				updateFontStyle();
			} finally {
				resumeAutoScroll();
			}
		}
		catch (Exception ex) {}
	}
	
	public boolean openFromPath(String path) {
		final app.files.FileRecord src = app.files.FileRecord.parse(path);
		if (src==null) return false;
		return openPath(src.toString(), src.getMinPage());		
	}	
	
	private boolean autoWrap;
	
	public void updateTextBounds() {		
		textBounds.left = 0.0f;
        textBounds.top = getPaddingTop();
        textBounds.right = clientWidth;
        // Height is net of both paddings, e.g. 800 - 20 - 30 = 750.
        textBounds.bottom = (clientHeight - getPaddingTop()) - getPaddingBottom();
	}
	
	protected Bookmark getOrCreateCacheEntry(String pathName, Bitmap image, String text, String cacheName) {
        try {
        	if (fileType==FileType.EPUB) {
	        	if (!FileBrowser.getProgressDialog().caseInsensitive) {
	        		text = text.toLowerCase();
	        	}
        	}
        }
        catch (Exception ex) {}
        try {            
            synchronized (bookmarks) {
                final int idx = indexOfName(pathName);
                // An existing entry with the same path is returned as is, and the image and names
                // are ignored.
                if (idx>=0) return (Bookmark) bookmarks.get(idx);
            }
            // The display name replaces cacheName only when cacheName matches text ignoring case
            // and the lookup is non-empty.
            if (cacheName.equalsIgnoreCase(text)) {
            	final String s = FileBrowser.getProgressDialog().findDisplayName(getContext(), text);
            	if (!s.isEmpty()) cacheName = s;
            }
                    
            final Bookmark cacheInfo = new Bookmark(pathName, text, cacheName);
            if (image!=null)        cacheInfo.setBitmap(image);
            		
            // keep the list ordered by name
            synchronized (bookmarks) {
            	final int idx = findBookmarkIndex(bookmarks, pathName);
            	// A negative index appends to the end.
            	if (idx>=0) bookmarks.add(idx, cacheInfo);
            	else        bookmarks.add(cacheInfo);            	
            }
            return cacheInfo; 
        } 
        catch (Exception exception) {
            return null;
        }
    }
    private final LayoutTrace layoutTrace = new LayoutTrace();
    public String textName;
    public int textIndex;
    protected boolean drawBackground;
    private float lastX;
    private float lastY;
    private float lastWidth;
    private int lastLine;
    private int lineCount;
    private volatile boolean inLink;
    private volatile boolean inComment;
    private String lastImageFile;
    private String lastImageName;
    private boolean linkFlag;
    private String linkText;
    private String linkTarget;
    private boolean layoutDone;
    private int hitIndex;
    private int markIndex;
    private GlossText.Dictionary glossDictionary;
    private String cachedImageFile;
    private String cachedImageName;
    private String lastLink;
    private boolean imagePending;
    private boolean imageShown;

    /**
     * Draws one text line, or only measures it for hit testing when a touch point is given.
     * Returns false when the second page is not in use, the line is past the count, or preparation
     * fails. Returns true otherwise, even when the line has no info.
     */
    public boolean drawLine(DrawContext context, Canvas canvas, boolean secondPage, int line, Paint paint,
            boolean hitTestOnly, PointF touch) {
        if (secondPage && !this.dualPage) {
            return false;
        }
        if (line >= getCount()) {
            return false;
        }
        LayoutTrace trace = new LayoutTrace();
        // The font size is saved before anything can change it, because small lines lower it by 5
        // further down; the finally block puts it back on every exit, including the early returns
        // and a caught exception.
        float savedFontSize = getOption().fontSize;
        try {
            if (context != null) {
                context.prepare();
            }
            // Cleared on every call so a hit from an earlier call is never reported again.
            hitIndex = -1;
            if (vertical) {
                if (!fillRectForPage(secondPage, line, false)) {
                    return false;
                }
                return drawLineAlt(context, canvas, secondPage, line, paint, hitTestOnly, touch);
            }
            // With two pages and right-to-left direction the halves swap, so the first page is
            // drawn on the right. The alt layout branch above returns before this and sees the
            // unswapped flag.
            if (this.dualPage && getViewDirect() == PageDirection.RIGHT_LEFT) {
                secondPage ^= true;
            }
            if (!fillRectForPageLeft(secondPage, line, false)) {
                return false;
            }
            TextSplitMode lineInfo = getTextLine(line);
            if (lineInfo == null) {
                return true;
            }
            if (lineInfo.isSmall) {
                // Restored in the finally block below.
                getOption().fontSize -= 5;
            }
            TextDecoder.reset();
            CharUtil tag = CharUtil.NONE;
            // Links count as active from the start only when a touch is tested without drawing.
            boolean linkOn = touch != null && hitTestOnly;
            TextSplitMode style = new TextSplitMode();
            boolean linksEnabled = MyApp.config.isLinkEnabled();
            int first = lineInfo.start;
            // a single call handles at most this many characters of the line
            int limit = first + 8192;
            TextSplitMode firstStyle = getStyleAt(first);
            if (firstStyle != null) {
                style.copyFrom(firstStyle);
            }
            float padLeft = getLeftPadding(style);
            float padRight = getRightPadding(style);
            boolean paragraphStart = isParagraphStart(line);
            boolean indented;
            if (paragraphStart) {
                float indent = lineInfo.indent;
                drawInfo.x = drawInfo.x + indent;
                int indentType = lineInfo.indentType;
                if (indentType != 0 && indentType != -9) {
                    float indentWidth = getIndentWidth(lineInfo);
                    drawInfo.x += indentWidth;
                    indented = indentWidth != 0.0F;
                } else {
                    indented = indent != 0.0F;
                }
            } else {
                indented = false;
            }
            style.indentType = 0;
            if (drawInfo.x < getMarginLeft()) {
                drawInfo.x = getMarginLeft();
            }
            float x = drawInfo.x;
            float drawY = drawInfo.y;
            float right = drawInfo.right;
            if (lineByLine) {
                x = getMarginLeft();
                drawY = getOption().topMargin + drawY + getTextHeight() * line;
            }
            if (linksEnabled && style.isLink) {
                linkFlag = style.strike;
                linkText = style.linkText;
                linkTarget = style.linkTarget;
                if (!hitTestOnly) {
                    linkOn = pageAnimationOn;
                }
            }
            TextAlign align = !useLineAlign() ? TextAlign.NONE : lineInfo.align;
            if (getTextAlign() != TextAlign.NONE) {
                align = getTextAlign();
            }
            boolean aligned = useLineAlign() || align != TextAlign.NONE;
            // set when the line's start x is fixed by its alignment
            boolean fixedX;
            if (aligned && !lineByLine) {
                if (align == TextAlign.CENTER) {
                    x = getCenterX(lineInfo.width, secondPage);
                    if (x < 0.0F) {
                        x = 0.0F;
                    }
                    fixedX = true;
                } else if (align != TextAlign.RIGHT) {
                    fixedX = false;
                } else {
                    // Right alignment starts the line at pageWidth minus the line width. For
                    // example, pageWidth 500 and width 300 give 200. On the second of two pages
                    // with viewWidth 1000 and right margin 10, this becomes 1000 - 500 - 10 + 200
                    // = 690. A single page measures from the full view width instead. Left padding
                    // is dropped, and a negative start is clamped to 0.
                    float pageW = pageWidth;
                    float lineW = lineInfo.width;
                    float rest = pageW - lineW;
                    x = rest + 0.0F;
                    if (this.dualPage) {
                        if (secondPage) {
                            x = getWidth() - pageW - getMarginRight() + rest;
                        }
                    } else {
                        x = getWidth() - lineW - getMarginRight();
                    }
                    padLeft = 0.0F;
                    if (x < 0.0F) {
                        x = 0.0F;
                    }
                    fixedX = true;
                }
            } else {
                fixedX = false;
            }
            if (aligned) {
                TextAlign ignoredAlign = TextAlign.LEFT;
            }
            boolean skipLeading = getTrimLeft() || getIndent();
            boolean leadingDone = !skipLeading;
            TextBuffer scratch = new TextBuffer();
            linkFlag = style.strike;
            boolean tagsEnabled = hasTags();
            int pos = lineInfo.start;
            String gloss = "";
            int runCount = 0;
            boolean hasGloss = false;
            float glossX = -1.0F;
            boolean hit = false;
            while (pos < lineInfo.end && pos < limit && pos < textBuffer.size() && pos >= 0) {
                if (tagsEnabled) {
                    tag = CharUtil.typeAt(textBuffer, pos);
                }
                if (tag != CharUtil.NONE) {
                    // tags take a fixed 40 slots in the buffer
                    if (tag == CharUtil.RUBY) {
                        // A ruby tag holds its gloss for the next visible run instead of drawing
                        // anything itself.
                        gloss = CharUtil.readValue(scratch, textBuffer, pos);
                        hasGloss = !gloss.isEmpty();
                        pos += 40;
                        continue;
                    }
                    if (tag == CharUtil.IMG) {
                        String image = CharUtil.readValue(scratch, textBuffer, pos);
                        pos += 40;
                        // Images are never loaded while hit testing.
                        if (touch != null) {
                            continue;
                        }
                        // With images disabled, an image is still handled only when forced and the
                        // text has tags.
                        if (!isImageEnabled()) {
                            if (!forceImages || !hasTags()) {
                                continue;
                            }
                        }
                        if (getImageShowType() == app.viewer.option.Visibility.HIDE) {
                            // the skip message replaces the rest of the line
                            String msg = getImageSkipMsg();
                            TextSplitMode msgStyle = new TextSplitMode();
                            msgStyle.isPlaceholder = true;
                            float msgWidth = measureString(msg, msgStyle.bold, msgStyle.italic, msgStyle.underline,
                                    msgStyle.strike);
                            float msgX = getCenterX(msgWidth, secondPage);
                            HighlightType msgHighlight = HighlightType.NONE;
                            char[] label = msg.toCharArray();
                            if (!isRubyEnabled() && !isGenFuriEnabled()) {
                                drawChars(canvas, paint, label, 0, label.length, 0, msgX, drawY,
                                        msgWidth, msgHighlight, lineInfo, msgStyle);
                                break;
                            }
                            drawChars(canvas, paint, label, 0, label.length, 0, msgX,
                                    drawY + getOption().ruby.lineOffset, msgWidth, msgHighlight, lineInfo, msgStyle);
                            break;
                        }
                        String imageName = FileBrowser.getInstance().getImageName(image);
                        String imageFile = FileBrowser.getInstance().getImageFile(image);
                        // Local images resolve through the context. If no file is found, the
                        // current book's root path is searched. With no book, the name is passed
                        // on with an empty file.
                        if (HtmlParser.isLocalImage(imageName)) {
                            imageFile = FileBrowser.getInstance().resolveImageFile(getContext(), imageName);
                        }
                        if (imageFile.isEmpty()) {
                            Book book = FileBrowser.getInstance().getCurrentBook(getContext());
                            if (book != null) {
                                String root = Book.getRootPath(getContext(), book);
                                imageFile = BaseEpubLoader.findFile(getContext(), root, imageName, 0L);
                            }
                        }
                        cachedImageFile = imageFile;
                        cachedImageName = imageName;
                        lastImageFile = imageFile;
                        lastImageName = imageName;
                        // The image is loaded by a background task, so drawing this line does not
                        // wait for it.
                        postTask(new TextLoadTask(this, image, line, imageName, imageFile, style));
                        continue;
                    }
                    if (tag == CharUtil.IMG_BLANK) {
                        pos += 40;
                        continue;
                    }
                    TextSplitMode tagStyle = getStyleAt(pos);
                    pos += 40;
                    if (tagStyle != null) {
                        style.copyFrom(tagStyle);
                        if (linksEnabled && style.isLink) {
                            linkFlag = style.strike;
                            linkText = style.linkText;
                            linkTarget = style.linkTarget;
                            if (!hitTestOnly) {
                                linkOn = pageAnimationOn;
                            }
                        }
                        int color;
                        // The background tint is drawn only when backgrounds are on and the style
                        // color is neither transparent nor equal to the view background. It is
                        // XOR-drawn inside a clip, and the paint color is restored afterwards. The
                        // canvas is null during hit testing, so nothing is drawn then.
                        if (drawBackground && (isBackgroundEnabled() && !ArgbColor.isTransparent(style.color))
                                && (color = style.color) != 1 && color != backgroundColor) {
                            if (canvas != null) {
                                RectF rect = this.drawRect;
                                float left = drawInfo.x;
                                rect.set(left, 0.0F, drawInfo.right - left, canvas.getHeight() * 2);
                                canvas.save();
                                canvas.clipRect(rect);
                                int savedColor = paint.getColor();
                                int blended = ColorUtils.blend(style.color, backgroundColor, 0.5F);
                                paint.setColor(blended);
                                canvas.drawColor(blended, PorterDuff.Mode.XOR);
                                paint.setColor(savedColor);
                                canvas.restore();
                            }
                        } else {
                            // Line marks are drawn only when no background tint was drawn for this
                            // style. The mark is cleared on the style before drawing, so the same
                            // copied style does not draw it twice.
                            int markValue = style.lineMark.getValue();
                            LineMark noMark = LineMark.FALSE;
                            if (markValue > noMark.getValue() && canvas != null) {
                                LineMark mark = style.lineMark;
                                style.lineMark = noMark;
                                RectF rect = this.drawRect;
                                float left = drawInfo.x;
                                rect.set(left, 0.0F, drawInfo.right - left, canvas.getHeight() * 2);
                                canvas.save();
                                canvas.clipRect(rect);
                                int savedColor = paint.getColor();
                                paint.setColor(style.color);
                                paint.setPathEffect(dashEffect);
                                switch (mark) {
                                    case TOP: {
                                        float lineLeft = drawInfo.x;
                                        canvas.drawLine(lineLeft, 0.0F, drawInfo.right - lineLeft, 1.0F, paint);
                                        break;
                                    }
                                    case BOTTOM: {
                                        float lineLeft = drawInfo.x;
                                        float lineTop = getTextHeight() - 3;
                                        canvas.drawLine(lineLeft, lineTop, drawInfo.right - drawInfo.x,
                                                getTextHeight() + 1, paint);
                                        break;
                                    }
                                    default: {
                                        float lineLeft = drawInfo.x;
                                        float lineTop = getTextHeight() / 2.0F - 1.0F;
                                        canvas.drawLine(lineLeft, lineTop, drawInfo.right - drawInfo.x,
                                                getTextHeight() / 2.0F + 1.0F, paint);
                                        break;
                                    }
                                }
                                paint.setPathEffect(null);
                                paint.setColor(savedColor);
                                canvas.restore();
                            }
                        }
                    }
                    // A comment start turns link state on from the current style, and a comment
                    // end turns it off. A LINE tag draws a separator and ends the line.
                    if (tag == CharUtil.CMT_BEG) {
                        this.inComment = true;
                        if (linksEnabled) {
                            linkFlag = style.strike;
                            linkText = style.linkText;
                            linkTarget = style.linkTarget;
                            if (!hitTestOnly) {
                                linkOn = pageAnimationOn;
                            }
                        }
                    } else if (tag == CharUtil.CMT_END) {
                        style.isLink = false;
                        if (!hitTestOnly) {
                            linkOn = false;
                        }
                    } else if (tag == CharUtil.LINE) {
                        drawSeparator(canvas, secondPage, paint);
                        break;
                    }
                    continue;
                }
                // With trimming or indenting on, leading whitespace and newlines are dropped until
                // the first visible character.
                if (skipLeading && !leadingDone) {
                    if (TextUtils2.isWhitespaceChar(textBuffer.chars[pos]) || textBuffer.chars[pos] == '\n') {
                        pos++;
                        continue;
                    }
                    leadingDone = true;
                }
                // The paragraph indent is applied once, before the first run, unless the line info
                // already indented it.
                if (paragraphStart && runCount == 0 && !indented) {
                    if (tagsEnabled) {
                        float indentWidth = getIndentWidth(style);
                        x += indentWidth;
                        indented = indentWidth != 0.0F;
                    } else {
                        indented = true;
                    }
                }
                runCount++;
                // If the line start gave no padding, the first run's style supplies it.
                if (runCount == 1 && padLeft == 0.0F) {
                    float firstPadLeft = getLeftPadding(style);
                    if (firstPadLeft > 0.0F) {
                        padLeft = firstPadLeft;
                    }
                }
                float padRightNow;
                if (runCount == 1 && padRight == 0.0F) {
                    padRightNow = getRightPadding(style);
                    if (!(padRightNow > 0.0F)) {
                        padRightNow = padRight;
                    }
                } else {
                    padRightNow = padRight;
                }
                HighlightType highlight = HighlightType.NONE;
                // A highlighted block inside the line takes precedence over link highlighting.
                if (pos < lineInfo.end && (getBlockInfo() != null && (pos >= getBlockInfo().start
                        && pos < getBlockInfo().end))) {
                    highlight = getBlockInfo().highlight;
                } else if (linkOn) {
                    highlight = HighlightType.LINK;
                    linkFlag = style.strike;
                    linkText = style.linkText;
                    linkTarget = style.linkTarget;
                }
                int end = lineInfo.end;
                if (pos >= end) {
                    break;
                }
                int runLength = getRunLength(textBuffer, pos, end);
                // Generated readings are centred over their run: the run is the dictionary word.
                if (isGenFuriEnabled() && !hasGloss) {
                    runLength = getGlossRunLength(pos, runLength);
                }
                float runWidth = measureChars(textBuffer.chars, pos, runLength, true, true, style.sizeStyle, style.bold,
                        style.italic, style.isSmall);
                // Zero-width runs are stepped over without moving x.
                if (runWidth <= 0.0F) {
                    pos += runLength;
                    padRight = padRightNow;
                    hasGloss = false;
                    continue;
                }
                trace.copyFrom(layoutTrace);
                // Extra spacing is added only when alignment has not fixed the start. Spacing
                // characters get wordSpacing times their count; other characters get charSpacing.
                if (!fixedX) {
                    float spacing;
                    if (pos < lineInfo.end && (wordSpacing > 0.0F && getSpacingCount(textBuffer.chars[pos]) > 0)) {
                        spacing = wordSpacing * getSpacingCount(textBuffer.chars[pos]);
                    } else {
                        spacing = charSpacing;
                    }
                    runWidth += spacing;
                }
                // with a touch point the run is only measured for hit testing
                if (touch == null) {
                    if (!isRubyEnabled() && !isGenFuriEnabled()) {
                        float drawX = x + padLeft;
                        // Aligned text never starts left of the margin.
                        if (aligned && drawX < getMarginLeft()) {
                            x = getMarginLeft();
                            drawX = x + 0.0F;
                            padLeft = 0.0F;
                        }
                        runWidth = drawChars(canvas, paint, textBuffer.chars, pos, runLength, pos, drawX, drawY,
                                runWidth, highlight, lineInfo, style);
                    } else {
                        boolean showGloss;
                        String glossText;
                        // A dictionary gloss is looked up only when no ruby gloss is pending from
                        // a tag.
                        if (!hasGloss && (isGenFuriEnabled() && (TextDecoder.isHanjaChar(textBuffer.chars[pos])
                                && GlossText.lookup(glossDictionary, layoutHelper, textBuffer, pos, lineInfo.end,
                                hasTags()) > 0))
                                && !(glossText = GlossText.getGloss(layoutHelper, pos)).isEmpty()) {
                            showGloss = true;
                        } else {
                            showGloss = hasGloss;
                            glossText = gloss;
                        }
                        if (showGloss) {
                            if (glossText != null && !glossText.isEmpty()) {
                                try {
                                    String shown = formatGloss(glossText);
                                    paint.setColor(getOption().rubyColor);
                                    applyGlossFont();
                                    // glossX is the left edge where the next gloss may start,
                                    // which keeps consecutive glosses from overlapping. A gloss is
                                    // centered over its run: x 100, run width 40 and gloss width
                                    // 20 give 110. It is pulled left if it would cross the right
                                    // edge. If it still does not fit, it is skipped, but glossX
                                    // still advances by its width.
                                    if (glossX < 0.0F) {
                                        glossX = x;
                                    }
                                    if (glossX < x) {
                                        glossX = x;
                                    }
                                    float measured = paint.measureText(shown);
                                    float centerX = x + (runWidth - measured) / 2.0F;
                                    if (centerX + measured > right) {
                                        centerX = right - measured;
                                    }
                                    if (centerX >= glossX) {
                                        glossX = centerX;
                                    }
                                    float maxX = right - measured;
                                    if (glossX > maxX) {
                                        glossX = maxX;
                                    } else {
                                        char[] glossChars = shown.toCharArray();
                                        if (hasGloss) {
                                            GlossText.mark(pos, glossChars.length);
                                        }
                                        float glossY = drawY - getOption().ruby.textOffset - 1.0F;
                                        // Gloss text is drawn without bold, underline, italic or
                                        // strike, so those flags are cleared here and restored
                                        // right after.
                                        boolean savedBold = style.bold;
                                        boolean savedUnderline = style.underline;
                                        boolean savedItalic = style.italic;
                                        boolean savedStrike = style.strike;
                                        style.bold = false;
                                        style.underline = false;
                                        style.italic = false;
                                        style.strike = false;
                                        drawGlossText(canvas, glossChars, 0, glossChars.length, glossX + padLeft,
                                                glossY, runWidth, highlight, paint, false, style);
                                        style.bold = savedBold;
                                        style.underline = savedUnderline;
                                        style.italic = savedItalic;
                                        style.strike = savedStrike;
                                    }
                                    glossX += measured;
                                } finally {
                                    // Font and text color are reset even if formatting or drawing
                                    // the gloss throws, so the rest of the line is not drawn in
                                    // the gloss font.
                                    restoreFont();
                                    paint.setColor(getOption().textColor);
                                }
                            }
                            glossText = "";
                        }
                        float rubyY = drawY + getOption().ruby.lineOffset;
                        runWidth = drawChars(canvas, paint, textBuffer.chars, pos, runLength, pos, x + padLeft, rubyY,
                                runWidth, highlight, lineInfo, style);
                        // Once a gloss has been shown, this empties it so it is not drawn again
                        // over the next run.
                        gloss = glossText;
                    }
                }
                // drawChars returns the width it actually used, and x moves by that amount.
                x += runWidth;
                if (touch == null || !linkOn) {
                    pos += runLength;
                    padRight = padRightNow;
                    hasGloss = false;
                    continue;
                }
                // x has already advanced past this run, so the run covers touch x values from x +
                // padLeft - runWidth up to x + padLeft.
                float touchX = touch.x;
                float runRight = x + padLeft;
                if (!(touchX >= runRight - runWidth) || !(touchX <= runRight)) {
                    pos += runLength;
                    padRight = padRightNow;
                    hasGloss = false;
                    continue;
                }
                // The hit is recorded either way, but the link is followed only when this is not a
                // pure hit test.
                hitFound = true;
                hitIndex = pos;
                if (!hitTestOnly) {
                    openLink(linkTarget);
                }
                hit = true;
                break;
            }
            // The trace callback fires only when no hit ended the loop early.
            if (!hit && context != null) {
                if (context.getCallback() != null) {
                    context.getCallback().onTraced(trace);
                }
            }
            return true;
        } catch (Exception e) {
            // a line that fails to draw still counts as drawn
            return true;
        } finally {
            getOption().fontSize = savedFontSize;
        }
    }

	public boolean reloadTheme(boolean doScroll) {
		try {
			if(textBuffer.size() <= 0)
				return false;
			// guards against re-entry while the colors are being rebuilt
			if(cursorVisible)
				return false;
			try {
				cursorVisible = true;
				getOption().defaultHighlightPaint = Color.parseColor(ColorUtils.blendHex("#F9A825", backColor, 0.9F));
				getOption().defaultHighlightPaint = ColorUtils.blend(getOption().defaultHighlightPaint, getOption().fontColorInt, 0.9F);
				updateTextColor();
				updateBackColor();
				getOption().dimTextColor = Color.parseColor(ColorUtils.blendHex(getOption().fontColor, backColor, 0.3F));
				getOption().greenTintColor = Color.parseColor(ColorUtils.blendHex(getOption().fontColor, backColor, 0.5F));
				getOption().greenTintColor = ColorUtils.blend(Color.parseColor("#00FF00"), getOption().greenTintColor, 0.2F);
				if(ColorUtils.isDark(backColor)) {
					getOption().blueTintColor = Color.parseColor(ColorUtils.blendHex("#0000FF", backColor, 0.7F));
					getOption().blueTintColor = ColorUtils.blend(getOption().blueTintColor, getOption().fontColorInt, 0.7F);
				} else {
					getOption().blueTintColor = Color.parseColor(ColorUtils.blendHex("#0000FF", "#FFFFFF", 0.8F));
					getOption().blueTintColor = ColorUtils.blend(getOption().blueTintColor, backColorInt, 0.8F);
					getOption().blueTintColor = ColorUtils.blend(getOption().blueTintColor, getOption().fontColorInt, 0.7F);
				}
				updateTextInfo();
				if(doScroll && charPosition > 0 && getCount() > 0) {
					currentRow = rowForOffset(charPosition, true, false);
					int tmp = getRowLast();
					if(currentRow > tmp)
						currentRow = tmp;
					if(currentRow < 0)
						currentRow = 0;
					currentPage = rowToTop(currentRow);
				}
				if(thumbEnabled)
					return false;
				refreshView();
			} finally {
				cursorVisible = false;
			}
			return true;
		} catch(Exception ignored) {
			return true;
		}
	}

	public int adjustLine(int targetRow, boolean alignToTop) {
		try {
			// In page mode onRowSet puts every row back on its page's first row, so a row snapped
			// before that start would turn back to the page before.
			if(isSkipBlankLine() && !isPageMode() && targetRow >= 0 && targetRow < getCount() - 1) {
				targetRow = snapToBreak(targetRow, alignToTop);
			}
		} catch(Exception ignored) {

		}
		return targetRow;
	}

	public boolean ensureBitmapDefault() {
		return ensureBitmap((int) clientWidth, (int) clientHeight);
	}

	public boolean openPath(String filePath, int pageNum) {
		try {
			if(defaultEnabled) {
				return openFileAt(filePath, pageNum);
			} else {
				return openDocument(filePath, pageNum);
			}
		} catch(Exception ignored) {
			return false;
		}
	}

	public void releaseCursorEnd() {
		if(!autoScroll)
			return;
		try {
			if(getCursorEnd() != null)
				getCursorEnd().showHandle();
		} catch(Exception ignored) {

		}
	}

	public boolean isFlinging() {
		try {
			return flingTask != null && flingTask.flinging;
		} catch(Exception ignored) {
			return false;
		}
	}

	public void refreshView() {
		try {
			lineTracker.clear();
			if(thumbEnabled)
				return;
			Point p = getDrawCache_Line();
			int i = p.x;
			int j = p.y;
			if(isBlindLineActive()) {
				int k = getPageLine();
				int m = dualPage ? getPageLine() * 2 : k;
				j += m;
			}
			if(i < 0)
				i = 0;
			if(j >= getCount())
				j = getCount() - 1;
			if(j < 0)
				j = 0;
			drawPages(i, j);
		} catch(Exception ignored) {

		}
	}

	public boolean applyDirection(boolean base) {
		ReadingDirection mode = MyApp.instance.getReadingDirection();
		if(mode == ReadingDirection.VIEW_DIRECTION) {
			if(vertical && writingMode == LayoutMode.VERT_RTL) {
				return !base;
			} else if(MyApp.instance.getReadDirection() == PageDirection.RIGHT_LEFT) {
				return !base;
			}
		} else if(mode == ReadingDirection.RIGHT_LEFT) {
			return !base;
		}
		return base;
	}

	protected boolean ensureBitmap(int w, int h) {
		boolean created = false;
		if(!bitmapCacheOff && !isCompact()) {
			pageBitmap = null;
			drawCanvas = null;
		} else {
			if(w <= 0 || h <= 0) {
				w = (int) clientWidth;
				h = (int) clientHeight;
			}
			if(w <= 0 || h <= 0) {
				w = getWidth();
				h = getHeight();
			}
			if(w > 0 && h > 0) {
				if(pageBitmap == null || pageBitmap.getWidth() != w || pageBitmap.getHeight() != h) {
					pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					drawCanvas = new Canvas(pageBitmap);
					drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					created = true;
				} else if(drawCanvas == null && pageBitmap != null) {
					drawCanvas = new Canvas(pageBitmap);
					drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					created = true;
				}
			}
		}
		return created;
	}

	public boolean openSpec(String uri) {
		FileRecord info = FileRecord.parse(uri);
		if(null == info)
			return false;
		return openDocument(info.toString(), info.getMinPage());
	}

	public void releaseCursorStart() {
		if(!autoScroll)
			return;
		try {
			if(getCursorStart() != null)
				getCursorStart().showHandle();
		} catch(Exception ignored) {

		}
	}

	@Override
	public boolean isEpubWithImages() {
		boolean result = super.isEpubWithImages();
		if(result)
			pageLines = 1;
		return result;
	}

	public void drawPages(int currentRow, int targetRow) {
		if(isDrawInfo())
			return;
		try {
			lineTracker.clear();
			if(currentRow < 0)
				currentRow = 0;
			if(targetRow >= getCount()) {
				targetRow = getCount() - 1;
			}
			if(targetRow < 0)
				targetRow = 0;
			int pageSize = getPageLine() * 3;
			if(dualPage && !vertical) {
				pageSize += getPageLine();
			}
			if(pageSize < 50)
				pageSize = 50;
			// keep cached pages within a margin around the visible rows
			this.pageCache.setStart(currentRow - pageSize);
			this.pageCache.setEnd(pageSize + targetRow);
			int renderIndex = 0;
			for(int j = currentRow; j <= targetRow; j++) {
				int cacheIndex = j;
				if(!thumbEnabled && isBlindLineActive() && renderIndex <= this.blindLine) {
					int offset = getPageLine();
					if(dualPage) {
						offset = getPageLine() * 2;
					}
					cacheIndex = offset + currentRow + renderIndex;
				}
				renderIndex++;
				TextPage pageItem = this.pageCache.getPage(cacheIndex);

				if(pageItem != null) {
					lineTracker.add(pageItem.getLength());
					if(!pageItem.isReady()) {
						pageItem.setReady(true);
						Canvas canvas = new Canvas(pageItem.getBitmap());
						canvas.drawPaint(this.textPaint);
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						boolean drawn;
						drawn = drawLine(canvas, false, cacheIndex, textPaint, false);

						if(drawn && dualPage && !vertical) {
							drawLine(canvas, true, cacheIndex + getPageLine(), textPaint, false);
						}
					}
				}
			}
		} catch(Exception ignored) {

		}
	}

	public int rowToTop(int idx) {
		try {
			if(lineList == null)
				return 0;
			if(textBuffer.isZeroLength())
				return 0;
			if(getCount() <= 0)
				return 0;
			if(idx < 0)
				idx = currentRow;
			if(idx >= getCount())
				idx = getCount() - 1;
			if(idx < 0 || idx >= getCount() || getCount() <= 0 || idx > lineList.size() - 1)
				idx = 0;
			return getPageOffset(idx);
		} catch(Exception ignored) {
			return 0;
		}
	}

	public void reloadTypeface() {
		rubySource = SourceLoader.load(getContext(), rubySource);
	}

	public boolean openDocument(String filePath, int pageNum) {
		if(isLoading())
			return false;
		if(!BaseEzView.isTextFile(filePath)) {
			MyApp.instance.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{filePath});
			return true;
		}
		boolean ok;
		try {
			TextBuffer textBuffer = new TextBuffer();
			List lineList = new ArrayList();
			AttributeMap attrMap = new AttributeMap();
			try {
				ok = loadFile(textBuffer, lineList, attrMap, filePath, pageNum);
				if(ok) {
					openText(textBuffer, lineList, attrMap, filePath, pageNum);
				}
			} finally {
				finishOpen();
			}
		} catch(Exception e) {
			ok = false;
			sendMessage(MessageCode.MSG_SHOW);
			postCommandNow(Command.CMD_REDRAW_OPEN);
		}
		return ok;
	}

	protected boolean drawFrame(int baseRow) {
		if(!isEpubWithImages()) {
			recycleNextBitmap();
			return false;
		}
		boolean changeDirection = false;
		try {
			recycleCachedBitmap();
			if(backBuffer == null) {
				backBuffer = Bitmap.createBitmap(getWidth(), getHeight(), BitmapConfigs.getDefaultConfig());
			}
			Canvas canvas = new Canvas(backBuffer);
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			if(dualPage) {
				if(getViewDirect() == PageDirection.RIGHT_LEFT) {
					changeDirection = true;
				}
				drawPageAt(baseRow + getPageLine(), !changeDirection);
			}
			drawPageAt(baseRow, changeDirection);
		} catch(Exception e) {

		}
		return true;
	}

	public float measureChar(char ch, boolean flag1, boolean flag2, StyleFlag flags, boolean flag3, boolean flag4, boolean flag5) {
		if(ch == '\r')
			return 0.0f;
		else if(ch == '\n')
			return 0.0f;
		else if(ch == '\u0006')
			return 0.0f;
		charBuffer[0] = ch;
		return measureChars(charBuffer, 0, 1, flag1, flag2, flags, flag3, flag4, flag5);
	}

	public int getColorInt() {
		return Color.parseColor(getDisplayBackColor());
	}

	public void drawCursorLine(Canvas canvas, boolean flag, Paint paint) {
		if(canvas == null)
			return;
		try {
			int savedColor = paint.getColor();
			Paint.Style style = paint.getStyle();
			float savedStrokeWidth = paint.getStrokeWidth();
			try {
				paint.setColor(getOption().fontColorInt);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				textPaint.setPathEffect(null);
				float top = (lineHeight - 2) / 2.0f;
				float left = getMarginLeft();
				float right = clientWidth - getMarginRight();
				float thickness = 2;
				if(vertical) {
					top = getMarginTop();
					left = (lineHeight - 2) / 2.0f;
					getMarginBottom();
				} else if(dualPage) {
					float halfWidth = (clientWidth - getMarginLeft() - getMarginRight()) / 2.0f - getMarginSplit();
					if(flag) {
						left = clientWidth - getMarginRight() - halfWidth;
					}
					right = left + halfWidth;
				}
				if(top >= 0.0f) {
					textPaint.setColor(getOption().dimTextColor);
					textPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(left, top, right, top + thickness, textPaint);
				}
			} finally {
				paint.setColor(savedColor);
				paint.setStyle(style);
				paint.setStrokeWidth(savedStrokeWidth);
			}
		} catch(Exception ignored) {

		}
	}

	public int findLineStart(int idx) {
		try {
			if(lineList == null)
				return 0;
			if(textBuffer.isZeroLength())
				return 0;
			if(getCount() <= 0)
				return 0;
			if(idx < 0)
				idx = rowToTop(getRow());
			if(idx < 0 || idx >= textBuffer.size()) {
				;
			} else {
				// look back at most 50 characters for a line or sentence break
				int k = 0;
				for(int i = idx; i >= 0; i--) {
					if(k >= 50)
						break;
					char ch = textBuffer.chars[i];
					if(ch == '\n' || ch == ',' || ch == '.') {
						idx = i + 1;
						break;
					}
					k++;
				}
			}
			return idx;
		} catch(Exception ignored) {

		}
		return 0;
	}
	public boolean encodeFixed;
	private int currentPos;
	private float scaleFactor;
	private boolean scaleActive;
	private long animLastTime;
	private SerialTaskQueue taskQueue;
	private final SerialTaskQueue loadQueue = new SerialTaskQueue();

	/**
	 * Loads a file into the buffer, lays it out and positions it. Returns true only when the text
	 * or image page is ready. Returns false while another load is running, on an invalid or
	 * oversized file, on an empty decode, or on a hand-over to the image viewer.
	 */
	public boolean loadFile(TextBuffer buffer, List lines, AttributeMap attr, String filePathRaw, int pageSize) {
		if (isLoading())
			return false;

		// Pending load tasks are cancelled before any state is reset.
		loadQueue.reset();
		errorCount = -5;
		MyApp.app.releaseFile(getContext(), getFileName());

		if (pageSize <= -1000) {
			cursorStart = pageSize / -1000;
		}

		BaseEzView.defaultFileType = this.fileType = FileType.detect(filePathRaw);

		setTagEnabled(isIndexPath());

		cachedText = "";
		cachedTag = "";
		redrawPending = false;
		drawnAny = false;
		cursorStart = -1;
		charReadTimeReal = charReadTimeAll = -1;
		pageReadTime = animLastTime = prevPageMoveTime = 0;

		lineTracker.reset();
		layoutHelper.clear();
		CacheManager.clearAll();
		pageAnimationOn = MyApp.app.isPageAnimation();

		currentPage = scrollOffset = cursorRow = -1;
		autoScrolling2 = false;
		buffer.clear();
		resetState();
		stopPageTimer();
		resetPageCaches();
		resetLayout2();
		resetLayout();
		resetScroll();
		setReading(false);

		MessageDispatcher.clear();

		String filePathInit = StorageHelper.normalizePath(getContext(), filePathRaw);
		currentFile = filePathInit;
		FileRecord item = FileRecord.parse(filePathInit);

		// The pending anchor is kept here because it is cleared below but still needed for the
		// jump after layout.
		String prevAnchor = anchor;
		anchor = "";
		encodeName = "";
		encodeFixed = false;

		TextEncoding encoding;
		if (item != null) {
			encoding = item.getTextType();
		} else {
			encoding = TextEncoding.ttAuto;
		}

		try {
			setWorking(true);
			setImageOnly(false);
			resetImageCount();

			ReaderCallback callback = onListener;
			if (callback != null)
				callback.onFolderChange(filePathInit);

			FileBrowser.getLoadState().setState(-5);
			FileBrowser.getLoadState().setState(-4);

			initAppFile();

			if (item == null)
				return false;
			String fileName = item.getFirstSegment();
			if (fileName == null || fileName.isEmpty())
				return false;

			MyApp.app.runOnUi(() -> showFileInfo(item));
			postMessage(MessageCode.WM_MSG_PROGRESS_DELAY);

			FileBrowser.getLoadState().setState(-5);

			// The outgoing file's position and history are saved before the new file replaces it.
			String prevFileName = getFileNameOld();
			if (!prevFileName.isEmpty()) {
				SyncManager.addToRecent(getContext(), prevFileName);
				getAppFile().changeFile(getRootActivity(), prevFileName, filePathInit, false);

				FileRecord lastFile = FileRecord.parse(prevFileName);
				if (lastFile != null) {
					lastFile.setMinPage(getRowOffset(currentRow)).setCurrentPage(getLastPos()).setCreatedAt(System.currentTimeMillis());

					MyApp.app.updateRecentList(getContext(), lastFile.toString(), false);
					MyApp.app.getRecentList().flush();

					TabRefreshHelper.request(MenuTab.MENU_TAB_FILE, RefreshMode.INVALIDATE);
					TabRefreshHelper.request(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD);

					// A different top-level file invalidates all layout and page caches. Only the
					// first segment is compared, ignoring case.
					if (!lastFile.getFirstSegment().equalsIgnoreCase(fileName)) {
						setFileName("");
						currentRow = currentPage = 0;
						pageCache.clear();
						lineList.clear();
						textBuffer.clear();
						fastMode = false;
						flushCache();
					}
				}
			} else {
				fastMode = false;
			}

			resetSelection();
			currentRow = currentPage = 0;
			dragOffset.set(0.0F, 0.0F);
			dragStartX = dragStartY = -1.0F;
			turnRatio = 0.5F;
			resetZoom();
			getOption().useBookColor = false;
			setFileName("");

			FileBrowser.getDocument().setMaxSize(MyApp.app.getMaxFileSize());

			if (!getAppFile().openText(getRootActivity(), filePathInit, pageSize, false, false))
				return false;

			String openedPath = getAppFile().getCurrentPath();
			FileRecord openedItem = FileRecord.parse(openedPath);
			TextEncoding fileEncoding = openedItem != null ? openedItem.getTextType() : encoding;
			if (fileEncoding == TextEncoding.ttAuto) {
				fileEncoding = getAppFile().getTitleType();
			}

			cursorStart = getAppFile().lastPage;

			// When the opened file differs from the previous one, the old view is closed and its
			// file released.
			if (!ViewerFiles.isSameFile(getContext(), openedPath, getFileNameOld())) {
				if (getView() != null)
					getView().closeView();
				MyApp.app.releaseFile(getContext(), getFileNameOld());
			}

			// The record is reloaded with the path actually opened, which is used from here on.
			item.reload(getAppFile().getCurrentPath());
			item.currentPage = 0;

			setFileName(item.toString());

			boolean star = item.isStarred();
			int minPage = item.getMinPage();
			charPosition = minPage;
			textBuffer.clear();
			lineList.clear();
			pageCache.clear();

			String localPath = getAppFile().getLocalPath();

			FileType loadCheckType = FileType.detect(localPath);
			String pathEn = item.getPathEncoded(true);
			FileType compositeType = FileType.byExtension(pathEn);
			FileType pathType = FileType.byExtension(localPath);

			if (AppUtils.matchesExtension(pathEn, FileExtensions.getFb2Extensions())) {
				compositeType = FileType.FB2;
				drawnAny = true;
				getOption().keepAwake = true;
			}

			BaseEzView.defaultFileType = this.fileType = FileType.detect(pathEn);

			// Entries inside EPUB or CHM containers are treated as the container type, not by
			// their own extension.
			if (compositeType == FileType.EPUB || compositeType == FileType.CHM)
				pathType = compositeType;

			if (pathType == FileType.IMAGE || pathType == FileType.PDF || pathType == FileType.TIFF || pathType == FileType.SVG || pathType == FileType.JP2) {
				// Image documents are handed over to the image viewer
				if (FileUtils.isValidFileAge(getContext(), localPath, 0L)) {
					// The view gets a 5000 ms close guard while control passes to the image
					// viewer.
					actViewText.closeGuardUntil = System.currentTimeMillis() + 5000L;
					MyApp.app.prepareViewerSwitch();
					MyApp.app.clearViewState();
					FileBrowser.getLoadState().setState(0);
					String[] paths = {item.toString()};
					MyApp.app.postMessage(MessageCode.WM_FILE_OPEN_REQ_IMAGE, 0L, paths);
					postMessage(MessageCode.WM_VIEW_CLOSE);
					return false;
				}
				try {
					ErrorCodeHolder.setLastError(-15);
					postMessage(MessageCode.MSG_ERROR_FILE_INVALID);
				} catch (Exception e) {
				}
				actViewText.closeGuardUntil = System.currentTimeMillis() + 5000L;
				FileBrowser.getLoadState().setState(-3);
				MyApp.app.showMessage(getRootActivity(), MessageCode.MSG_ERROR);
				return false;
			}

			FileBrowser.getLoadState().setState(-3);

			if (!FileUtils.isValidFileAge(getContext(), localPath, 0L))
				return false;

			if (FileType.byExtension(localPath) == FileType.IMAGE) {
				setImageOnly(true);
				resetImageCount();
				incrementImageCount();
			}

			// Book color mode from page source
			if (!isEpubWithImages()) {
				// Page source flags are consumed: copied into the options, then cleared so the
				// next conversion starts from false.
				getOption().useBookColor = getPageSource().hasBookColor();
				getPageSource().setBookColor(false);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);
			}

			charPosition = minPage;
			FileBrowser.getLoadState().setState(0);

			// 128L * 1024 * 1024 is 134,217,728 bytes; larger files are refused.
			if (!isEpubWithImages() && FileUtils.getFileSize(getContext(), localPath) > 128L * 1024 * 1024) {
				FileBrowser.getLoadState().setState(-6);
				return false;
			}

			textBuffer.clear();

			if (!isEpubWithImages()) {
				TextDecoder.resetBomLength();

				// The file's own encoding (its record's, chosen by the user), not the one the
				// previous text was read with.
				TextEncoding tt = fileEncoding;

				getOption().encodeType = tt;
				encodeName = TextEncoding.getCharsetName(tt);

				// Inside this block tt is still ttAuto, so an EPUB record always switches to
				// UTF-8. A CHM record does the same.
				if (tt == TextEncoding.ttAuto) {
					encodeName = "";
					FileRecord record = FileBrowser.getDocument().getCurrentMeta(getContext());
					if (record != null && !record.isUnchanged()) {
						FileType tp = FileExtensions.getDocumentType(record.getPathString());
						if (tp == FileType.EPUB) {
							if (tt != TextEncoding.ttUTF8 && tt != TextEncoding.ttUNICODE)
								tt = TextEncoding.ttUTF8;
						} else if (tp == FileType.CHM) {
							if (tt != TextEncoding.ttUTF8 && tt != TextEncoding.ttUNICODE && tt != TextEncoding.ttKS)
								tt = TextEncoding.ttUTF8;
						}
					}
				}

				encodeName = TextEncoding.getCharsetName(tt);
				// When still automatic, the charset is detected from the file content. An empty
				// result aborts the load.
				if (tt == TextEncoding.ttAuto) {
					encodeName = "";
					encodeName = TextDecoder.resolveCharset(getContext(), localPath, encodeName);
				}

				if (encodeName.isEmpty()) {
					postMessage(MessageCode.MSG_ERROR_FILE_INVALID);
					return false;
				}

				setEncodeType(TextEncoding.fromCharsetName(encodeName));

				try {
					FileBrowser.getLoadState().setState(-6);
					// An empty decode leaves an empty buffer and fails the load.
					if (TextDecoder.readTextFile(getContext(), buffer, localPath, encodeName).isEmpty()) {
						buffer.clear();
						// reported as the invalid-file branch above reports it
						postMessage(MessageCode.MSG_ERROR_FILE_INVALID);
						return false;
					}
				} finally {
					// The BOM length is reset even when reading fails or returns early, so the
					// next decode does not inherit it.
					TextDecoder.resetBomLength();
				}
			}

			// A container entry counts as image-only when it starts with an image tag and holds no
			// visible character outside tags. Tag blocks are 40 chars wide and are skipped whole,
			// so the scan starts at 40, just past the first tag.
			if ((compositeType == FileType.EPUB || compositeType == FileType.CHM || compositeType == FileType.FB2) && loadCheckType != FileType.IMAGE && isTextFixed()) {
				char firstChar;
				int imageCount;

				resetImageCount();
				if (CharUtil.typeAt(buffer, 0) == CharUtil.IMG) {
					incrementImageCount();
					imageCount = 1;
					firstChar = 0;

					// Check remaining content for image blocks and visible text
					int i = 40;
					while (i < buffer.size()) {
						CharUtil firstCode = CharUtil.typeAt(buffer, i);
						if (firstCode != CharUtil.NONE) {
							i += 40;
							if (firstCode == CharUtil.IMG) {
								imageCount++;
								incrementImageCount();
							}
							continue;
						}
						if (!TextUtils2.isSpaceChar(buffer.chars[i]) && buffer.chars[i] != '\n' && buffer.chars[i] != '\t') {
							firstChar = 1;
						}
						i++;
					}
				} else {
					imageCount = 0;
					firstChar = 0;
				}
				if (firstChar == 0 && imageCount > 0) {
					setImageOnly(true);
				}
			}

			FileRecord current = FileBrowser.getDocument().getCurrentMeta(getContext());
			String docPath = current.getPathString();
			FileType docType = FileExtensions.getDocumentType(docPath);

			// An unchanged record ends the load here.
			if (current.isUnchanged())
				return false;

			FileBrowser.getLoadState().setState(0);

			boolean fontApplied = false;
			if (!isEpubWithImages()) {
				charPosition = minPage;
				if (docType != FileType.EPUB && docType != FileType.CHM && docType != FileType.PDF && docType != FileType.TIFF) {
					BookFormat mode = docType == FileType.HTML ? BookFormat.HTML : BookFormat.TEXT;
					TextBuffer tmp = new TextBuffer();

					if (FileType.isMarkup(localPath)) {
						FileBrowser.getLoadState().setState(-2);
						setTagEnabled(true);
						tmp.clear();

						FileBrowser.getDocument().getStore().clear();
						FileBrowser.getDocument().setMaxSize(MyApp.app.getMaxFileSize());

						// FB2: put the cover image at the start of the text
						if (docType == FileType.FB2 && Fb2ImageLoader.extractBinaries(getContext(), FileBrowser.getDocument().getCurrentBook(), buffer, docPath)) {
							String cover = Fb2ImageLoader.readCoverPage(getContext(), buffer);
							if (!cover.isEmpty()) {
								if (!cover.startsWith("#")) {
									cover = "#" + cover;
								}
								buffer.insertString(0, "<image xlink:href=\"" + cover + "\" />\n<BR><BR><BR><BR>\n\n");
							}
						}

						HtmlParser.ImageTextTracker offset = new HtmlParser.ImageTextTracker();
						if (TextUtils2.convertCore(getContext(), FileBrowser.getDocument(), offset, mode, FileBrowser.getDocument().readOnly, false, FileBrowser.getDocument().getStyleRules(), FileBrowser.getDocument().getStore(), tmp, buffer, "", "", "")) {
							// Fast mode is only enabled when the conversion produced no book
							// colors.
							if (!getPageSource().hasBookColor())
								fastMode = true;

							getOption().useBookColor = getPageSource().hasBookColor();
							getPageSource().setBookColor(false);
							tmp.copyStateTo(buffer);
						}
					}

					charPosition = minPage;
					// Ruby conversion runs only when book colors are not already in use.
					if (!getOption().useBookColor && isRubyUse()) {
						tmp.clear();
						if (TextUtils2.convertRuby(getContext(), FileBrowser.getDocument(), getPageSource(), tmp, buffer, getRubyType(), mode)) {
							if (!getPageSource().hasBookColor())
								fastMode = true;

							getOption().useBookColor = getPageSource().hasBookColor();
							if (getOption().useBookColor) {
								setTagEnabled(true);
							}
							getPageSource().setBookColor(false);
							tmp.copyStateTo(buffer);
						}
					}
				} else if (docType == FileType.EPUB || docType == FileType.CHM) {
					AppUtils.matchesExtension(FileBrowser.getDocument().getFontPath(), ".ttf;.otf");
					if (FileBrowser.getDocument().useCustomFont() && FileBrowser.getDocument().loaded && !FileBrowser.getDocument().getFontPath().isEmpty() && MyApp.app.useBookFont()) {
						ReaderCallback fontCallback = onListener;
						if (fontCallback != null) {
							try {
								fontCallback.onMessage(FileBrowser.getDocument().getFontPath());
							} catch (Exception e) {
							}
						}
						fontApplied = true;
					}
				}
			}

			// When no embedded font was applied, the font is reset so the previous book's font
			// does not stay active.
			if (!fontApplied) {
				ReaderCallback resetCallback = onListener;
				if (resetCallback != null) {
					try {
						resetCallback.onSaveState();
					} catch (Exception e) {
					}
				}
			}

			charPosition = minPage;
			FileBrowser.getLoadState().setState(0);

			FileRecord loaded = FileBrowser.getDocument().getCurrentMeta(getContext());
			if (loaded != null && !loaded.isUnchanged()) {
				StorageEntry entry = new StorageEntry(getContext(), loaded.getFirstSegment());
				if (entry.exists()) {
					loaded.setTitle(entry.getTitle());
				}
				// setFileNameOld makes the next load save this file as the previous one.
				loaded.setMinPage(charPosition).setCurrentPage(currentPos).setFileSize(buffer.size()).setCreatedAt(System.currentTimeMillis()).setTextType(getEncodeType()).setStarred(star);
				setFileName(loaded.toString());
				setFileNameOld(getFileName());
			}

			MyApp.app.lastFileName = getFileName();
			MyApp.app.currentFileName = getFileName();

			// A single-image document is replaced by one image tag. Its key is the 1-based page
			// number, and the page source maps that key to the file.
			if (docType == FileType.IMAGE && FileType.byExtension(localPath) == FileType.EPUB) {
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);

				TextBuffer oldImageStr = new TextBuffer();
				CharUtil.writeMarkerText(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, localPath);
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else if (docType == FileType.PDF) {
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);

				TextBuffer oldImageStr = new TextBuffer();
				CharUtil.writeMarkerText(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, localPath);
				// Setting keepAwake and then reading it back puts true into the options before the
				// page source flag is cleared again.
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else if (docType == FileType.TIFF) {
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);

				TextBuffer oldImageStr = new TextBuffer();
				CharUtil.writeMarkerText(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, localPath);
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else if (!isImageScroll() && AppUtils.matchesExtension(loaded.getInnerPath(false), FileExtensions.getImageExtensions())) {
				// Store and use full screen image cache
				String keyFilePathTag2 = loaded.getInnerPath(false);
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);
				TextBuffer oldImageStr = new TextBuffer();

				// Extract the image from the archive into the cache and show it as a full screen page
				String imagePath = AppUtils.joinPath(loaded.getPathString(), keyFilePathTag2);
				imagePath = ThumbCache.toCacheKey(getContext(), imagePath);
				imagePath = ThumbCache.toCachePath(getContext(), imagePath);

				Book b = FileBrowser.getDocument().getCurrentBook();
				if (b == null)
					return false;
				Book sXb = b.getRoot();
				if (sXb == null)
					return false;
				if (sXb.getArchive().extractEntry(getContext(), imagePath, keyFilePathTag2)) {
					CachePolicy.updateCache(getContext(), imagePath, keyFilePathTag2);
				}

				CharUtil.writeMarkerText(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, imagePath);
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else {
				FileType currentType = this.fileType;
				// Only small EPUB/CHM text entries (under 128000 chars) are scanned. A single
				// image, or disabled image scrolling, makes the page image-only.
				if ((currentType == FileType.EPUB || currentType == FileType.CHM) && AppUtils.matchesExtension(localPath, ".txt;.ezimg") && buffer.length < 128000) {
					int tagCount = HtmlParser.countImageBlocks(buffer);

					if (tagCount <= 0) {
						setImageOnly(false);
						resetImageCount();
					} else {
						if (tagCount == 1 || !isImageScroll()) {
							setImageOnly(true);
						}
						setImageCount(tagCount);
					}

					if (getImageCount() == 0) {
						setImageOnly(false);
					} else {
						setTagEnabled(true);
					}
				}
			}

			if (isIndexPath())
				setTagEnabled(true);

			if (FileBrowser.getDocument().isVertical()) {
				autoVerticalMode = FileBrowser.getDocument().getLayout();
			} else {
				autoVerticalMode = LayoutMode.HORZ;
			}

			// Loading is cleared before layout, because the buffer is final from here.
			setLoading(false);
			setTextData_Buffer(buffer);
			setGenFuri(buffer);
			getLineCalc().prepareAndLayout(buffer, lines, attr);

			// cursorStart comes from the opened file's start position and is resolved through the
			// attribute map.
			if (cursorStart != -1) {
				minPage = attr.indexOf(AppUtils.intToStr(cursorStart));
			}

			// Maps the character position to an image page. For example, a 4000-char buffer with
			// 10 images gives 400 chars per page, so position 1250 lands on page 3. The result is
			// clamped to 0..imageCount-1. The fallback of 40 matches the width of one tag block.
			if (isEpubWithImages()) {
				int valPerPage;
				if (getImageCount() > 0) {
					valPerPage = buffer.size() / getImageCount();
				} else {
					valPerPage = 40;
				}

				if (valPerPage <= 0)
					valPerPage = 40;

				int page = minPage / valPerPage;
				if (page >= getImageCount()) {
					page = getImageCount() - 1;
				}
				if (page < 0)
					page = 0;

				drawFrame(page);
			}

			// Jump to the anchor that was pending before the reload
			if (prevAnchor != null && !prevAnchor.isEmpty()) {
				AttributeMap anchorAttr = getPageSource().getAnchors();
				if (anchorAttr.size() > 0) {
					String anchorKey = anchorAttr.lookup(prevAnchor);
					if (!anchorKey.isEmpty()) {
						TextBuffer anchorKeyWithMarker = new TextBuffer();

						CharUtil.writeMarkerText(anchorKeyWithMarker, '\u00f4', anchorKey);
						// If the direct search fails, a raw scan is tried. It stops 40 chars
						// before the end, one tag width.
						int found = buffer.compareStringAt(0, anchorKeyWithMarker.asString(), false);

						if (found >= 0) {
							minPage = found;
						}

						if (found < 0) {
							int size = buffer.size();
							for (int i = 0; i < size - 40; i++) {
								if (TextUtils2.compareCharsFull(buffer.chars, i, buffer.size(), anchorKeyWithMarker.chars, anchorKeyWithMarker.size(), false) == 0) {
									minPage = i;
									break;
								}
							}
						}
						// the reader opens the text where the anchor is, not at the record's page
						setFileName(item.setMinPage(minPage).toString());
					}
				}
			}

			// Both the char position and the scroll offset start at the final resolved position.
			charPosition = minPage;
			scrollOffset = minPage;
			if (isWordModeEnabled() || isAutoScrolling()) {
				restartTimers();
			}

			FileBrowser.getLoadState().setState(0);

			return true;
		} catch (OutOfMemoryError e) {
			FileBrowser.getLoadState().setState(-2);
		} catch (Exception e) {
		}
		return false;
	}

	public float getFirstLineIndent() {
		if (getIndent())
			return getIndentSize();
		else
			return 0;
	}

	public String getDisplayBackColor() {
		// With marks shown and a black-and-white back image, the back color is shown in grayscale.
		String backColor = getBackColor();
		return hasBackImage() && getBackImageBW() ? ColorUtils.toGray(getBackColor()) : backColor;
	}

	// Get starting position of the current page
	public int getPageStartPos(int row) {
		try {
			if (lineList == null)
				return 0;

			if (textBuffer.isZeroLength()) {
				return 0;
			}

			if (getCount() <= 0)
				return 0;

			if (getPageLine() <= 1)
				return 0;

			if (row < 0)
				row = currentRow;

			if (row >= getCount())
				row = getCount() - 1;

			// Any row still out of range, including one past the line list, falls back to 0.
			if (row < 0 || row >= getCount() || getCount() <= 0 || row > lineList.size() - 1)
				row = 0;

			if (!vertical) {
				int posVal = getPositionPixel();
				// In horizontal mode, if the top row is scrolled up by at least a third of a
				// character height, the next row counts as the page start. With a char height of
				// 30, an offset of -10 moves on one row.
				if (posVal < 0 && Math.abs(posVal) >= getCharHeight() / 3.0f) {
					row++;
					if (row >= getCount()) {
						row = getCount() - 1;
					}
				}
			}

			return getPageOffset(row);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The TTS cursor is updated before the TTS state is refreshed.
	 */
	public void setReading(boolean b) {
		updateTtsCursor(b);
		getTTS().update();
	}
    private int fontHeight;
    private float topPx;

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
            if (charPosition < 0) lRecord = FileBrowser.getProgressDialog().getCurrentRecord();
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
                MyApp.app.addRecentFile(getContext(), lRecord.toString(), true, true, false);
                // The file name becomes the serialized record, and the old name is set to match it
                // so that both stay equal after opening.
                setFileName(lRecord.toString());
                setFileNameOld(getFileName());
            }
            MyApp.app.currentFileName = getFileName();
            MyApp.app.lastFileName = getFileName();
            // The last viewed file is the one opened now: a stored record of another file (its
            // read-aloud position) is dropped, else each save of the history puts it back on top.
            FileRecord opened = FileRecord.parse(getFileName()), viewed = FileRecord.parse(MyApp.app.getViewerPath(getContext()));
            if (opened != null && viewed != null && !StorageHelper.trimPath(getContext(), opened.getFirstSegment()).equalsIgnoreCase(StorageHelper.trimPath(getContext(), viewed.getFirstSegment())))
                MyApp.app.saveHistory(getContext());

            // scrollOffset is synced again because charPosition may have been replaced above.
            scrollOffset = charPosition;
            ReaderCallback listener = this.onListener;
            if (listener != null) {
                // A listener that returns true takes over the history update, so it is skipped
                // here.
                boolean overrideOpen = listener.onOpenFile(getFileName(), charPosition);
                if (!overrideOpen) {
                    MyApp.app.updateRecentList(getContext(), getFileName(), true);
                }
            } else {
                MyApp.app.updateRecentList(getContext(), getFileName(), true);
            }
            errorCount = 0;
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
            // errorCount (-5 from loadFile) is set to 0 only on the success path; finishOpen reads
            // it. If it is still nonzero here, the caller's buffer is cleared.
            if (0 != errorCount) {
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
                paint.setColor(this.getOption().fontColorInt);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                textPaint.setPathEffect(null);
                float top = getMarginTop();
                float centerX = (canvas.getWidth() - 2) / 2.0f;
                float rightMargin = getMarginTop();
                float bottomMargin = getMarginBottom();
                if (top < 0) {
                } else {
                    textPaint.setColor(this.getOption().dimTextColor);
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
        openFileOrRequest(BaseEzView.defaultEnabled, iFileName, iStartPage);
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
            autoScrollInterval = autoScrollTime / cellSize;
            autoScrollStartDelay = 0;
            blindLine = -1;
            ScrollUnit scrollMode = getAutoScrollType();
            final boolean blindMode = isBlindLineMode();
            if (blindMode && scrollMode != ScrollUnit.NONE) {
                scrollMode = ScrollUnit.BLIND_LINE;
            }
            applyPageMode(scrollMode, useBlindLine);
            // The clamp runs after applyPageMode, so whatever period that call leaves is still
            // raised to at least 10 ms.
            if (autoScrollInterval < 10) {
                autoScrollInterval = 10;
            }
            autoScrollState = getAutoScrollType();
            scrollStopRequested = false;
            pixelScrollRunning = false;
            autoScrollTarget = MyApp.app.getAutoScrollStep();
            autoScrollCounter = 0;
            nextAutoScrollTime = System.currentTimeMillis() + autoScrollStartDelay;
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
                            if (barType != ScrollUnit.NONE && autoScrollInterval > 0) {
                                // A tick that finds a command still busy is skipped rather than
                                // queued, so slow commands never pile up.
                                if (isCommandBusy(TEzViewText.this)) {
                                    return;
                                }
                                try {
                                    // The stop conditions are checked again after the busy check,
                                    // because another thread may have changed them in between.
                                    if (scrollStopRequested || barType == ScrollUnit.NONE || autoScrollInterval <= 0) {
                                        postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
                                        return;
                                    }
                                    TEzViewText.setForceRefresh(TEzViewText.this, true);
                                    MyApp.app.keepScreenOn(getRootActivity(), TEzViewText.this, null);
                                    MyApp.app.touchLastActivity();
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
                autoScrollTimer.schedule(task, autoScrollStartDelay, autoScrollInterval);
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
        // True only during auto scroll in BLIND_LINE state once blindLine is 0 or more.
        // beginAutoScroll resets blindLine to -1.
        return isAutoScrolling() ? (blindLine < 0 ? false : autoScrollState == ScrollUnit.BLIND_LINE ? true : false) : false;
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
            int startY = getPaddingTop() + getOption().topMargin;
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
            BlendMode blendMode = null;
            if (Build.VERSION.SDK_INT >= 29)
                blendMode = textPaint.getBlendMode();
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
                    int pc = pageLines;
                    if (!vertical && getTextHeight() * (pc + 1) + rectTop - getLineSpace_Real() > rectBottom)
                        rectBottom = getTextHeight() * pc + rectTop;
                }
                canvas.clipRect(rectLeft, rectTop, rectRight, rectBottom);
                // XOR blending is used only for this pass (API 29+). The finally block puts the
                // previous blend mode back, even when drawing fails.
                if (Build.VERSION.SDK_INT >= 29)
                    textPaint.setBlendMode(BlendMode.XOR);
                boolean tagEnabled = isTagEnabled();
                List list = new ArrayList();
                // The mark range is widened by a page of lines on each side, because dualPage also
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
                    if (!blindSuspended && isBlindLineActive() && lineIndex <= blindLine) {
                        // lines already revealed by the blind scroll come from the next page
                        int blindLineOffset = getPageLine();
                        if (dualPage) {
                            blindLineOffset = getPageLine() * 2;
                        }
                        trailing = blindLineOffset + leftFileIndex + lineIndex;
                    } else if (!blindSuspended && isBlindLineActive() && lineIndex == blindLine + 1) {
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
                        lineTracker.add(page.getLength());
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
                        if (tagEnabled && isImageEnabled()) {
                            PageItem item = findPage(list2, trailing);
                            if (item != null) {
                                // The "L@"/"R@" keys make sure that in horizontal mode an image
                                // spanning several lines is drawn only once per column. In
                                // vertical mode it is drawn for every line.
                                if (!list.contains("L@" + item.getSource())) {
                                    list.add("L@" + item.getSource());
                                    if (!vertical) {
                                        drawImage(item, false, canvas, columnOffset, startY, false, trailing);
                                    }
                                }
                                if (vertical) {
                                    drawImage(item, true, canvas, columnOffset, startY, false, trailing);
                                }
                            }
                            if (dualPage) {
                                PageItem rightItem = findPage(list2, getPageLine() + trailing);
                                if (rightItem != null) {
                                    if (!list.contains("R@" + rightItem.getSource())) {
                                        list.add("R@" + rightItem.getSource());
                                        if (!vertical) {
                                            drawImage(rightItem, false, canvas, columnOffset, startY, true, trailing + getPageLine());
                                        }
                                    }
                                    if (vertical) {
                                        drawImage(rightItem, true, canvas, columnOffset, startY, true, trailing + getPageLine());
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
                if (dualPage && getSplitLine()) {
                    int curColor = textPaint.getColor();
                    Paint.Style style = textPaint.getStyle();
                    float curWidth = textPaint.getStrokeWidth();
                    try {
                        // center line
                        textPaint.setColor(this.getOption().dimTextColor);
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
                if (Build.VERSION.SDK_INT >= 29)
                    textPaint.setBlendMode(blendMode);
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

    public boolean hasBackImage() {
        // a background picture is set: a built-in one or a file (backImageFile must not be null)
        return getOption().backImageRes > 0 || !getOption().backImageFile.isEmpty();
    }

    public void refreshLayout(final boolean iResizeMargin, final boolean iCenter) {
        relayout(true, false, iResizeMargin, iCenter);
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
                        int start = ((LineInfo) lineList.get(position)).start;
                        int end = ((LineInfo) lineList.get(position + 1)).start;
                        if (start < end) {
                            boolean image = isTagEnabled();
                            while (start < end) {
                                CharUtil info;
                                if (image && (info = getTagType(textBuffer, start)) != CharUtil.NONE) {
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
                        int start = ((LineInfo) lineList.get(position)).start;
                        int end = ((LineInfo) lineList.get(position + 1)).start;
                        if (start < end) {
                            boolean image = isTagEnabled();
                            while (start < end) {
                                CharUtil info;
                                if (image && (info = getTagType(textBuffer, start)) != CharUtil.NONE) {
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
        String str = getOption().rubyTextColor;
        // An empty token, or the "@TEXT_COLOR" placeholder, falls back to the background color
        // before it is blended with backColor.
        if (str == null || str.isEmpty() || str.equals("@TEXT_COLOR"))
            str = getOption().fontColor;
        getOption().rubyPaintColor = Color.parseColor(ColorUtils.blend(str, backColor, 0.7f));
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
    private CursorHandle leftCursor;
    private Rect tempRect;
    public boolean drawPending;
    private boolean rubyEnabled;
    private float zoomScale;

    /**
     * Returns a list index clamped to 0..size-1. A negative line falls back to scrollOffset, then
     * to rowToTop(-1). An empty buffer, a missing list or any exception gives 0.
     */
    public int getLineIndex(int line, boolean isPage, boolean fromLineStart) {
        try {
            if (lineList == null) {
                return 0;
            }
            if (textBuffer.isZeroLength()) {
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
        getOption().ttsHighlightPaint = Color.parseColor(ColorUtils.blendColorString(getOption().highlightColor, backColor, 0.9f));
        getOption().ttsHighlightPaint = ColorUtils.blendColor(getOption().ttsHighlightPaint, getOption().fontColorInt, 0.9f);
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
            updateFontMetrics();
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

            // In two-page mode (dualPage) the usable width is half the client width minus the
            // split margin.
            float cx = clientWidth - getMarginLeft() - getMarginRight();
            float cy = clientHeight - getMarginTop() - getMarginBottom();
            if (dualPage) {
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

            float fratio = BitmapUtils.computeAspectRatio(finalW, finalH);
            boolean isWide = BitmapUtils.isWide(fratio);
            // By precedence this reads autoFit<=0 || (autoFit<=1 && !wide && !tall). Fitting is
            // skipped for mode 0, and for mode 1 unless the image is wide or tall.
            int needFit = autoFit <= 0 || autoFit <= 1 && !isWide && !BitmapUtils.isSmallRatio(fratio) ? 0 : 1;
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
        if (!dualPage) {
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
                if (dualPage) {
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
            BlockListener temp = flingTask;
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

    public boolean isEpubFontColorOn() {
        return getOption().epubFontColor || !isTagEnabled();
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

    public boolean isEpubFontStyleOn() {
        if (!isTagEnabled()) return false;
        return getOption().epubFontStyle;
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

            int start = findSentenceStart(pos1);
            int end = findNextLineStart(pos2);

            TextBuffer buffer = new TextBuffer();
            copyText(buffer, start, end);

            // An empty first range returns false without calling the handler.
            if (buffer.size() <= 0) {
                return false;
            }

            do {
                start = findSentenceStart(start);
                end = findNextLineStart(end);
                copyText(buffer, start, end);
            } while (buffer.size() < 2048 && end < textBuffer.size() - 1);

            return onListener != null && onListener.onTextSelect(buffer.asString(), start, end);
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
            if (dualPage) {
                line = getPageLine() * 2;
            }
            pos = forward ? pos + line : pos - line;

            // When locked by the option, a move is one line short, so one line overlaps. With 20
            // lines per page, pos 40 forward gives 60, then 59.
            if (!isEpubWithImages()
                    && isArrangeReplace()) {
                if (!forward) {
                    ++pos;
                } else {
                    --pos;
                }
            }

            // lastTouchTime becomes the time since the previous page move. prevPageMoveTime holds the
            // time of that move.
            if (lastPageMoveTime > 0) {
                prevPageMoveTime = lastPageMoveTime;
                pageReadTime = System.currentTimeMillis() - prevPageMoveTime;
            }
            lastPageMoveTime = System.currentTimeMillis();

            result = adjustLine(pos, forward);
            if (result > (getPageMax() - 1) * line) {
                result = (getPageMax() - 1) * line;
            }
        } catch (Exception e) {
            return -1;
        }
        return result < 0 ? 0 : result;
    }

    public boolean isEpubImageCutOn() {
        return getOption().epubImageCut;
    }

    public void updateTouchInterval() {
        pageReadTime = System.currentTimeMillis() - prevPageMoveTime;
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        BitmapUtils.recycleBitmap(bitmap);
    }

    public boolean isEpubTextAlignOn() {
        return getOption().epubTextAlign;
    }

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
                FileBrowser.getProgressDialog().isLoaded();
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
            if (!isAnnotationShown())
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
            updateFontMetrics();
            updateTextInfo();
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
        return getOption().autoCrop;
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
            // the style picked in the view options' colours gives the page its colours
            if (getContext() instanceof Activity) return MyApp.settings.getStyleColors((Activity) getContext()).backColor;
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
        return getOption().backImageAlpha;
    }

    public boolean getBackImageBW() {
        return getOption().backImageBW;
    }

    public String getBackImageColor() {
        return getDominantColor(backImage);
    }

    public String getBackImageFile() {
        return getOption().backImageFile;
    }

    public BackgroundLayout getBackImageMode() {
        return getOption().backImageMode;
    }

    public int getBackImageRes() {
        return getOption().backImageRes;
    }

    public TextSplitMode getBlockInfo() {
        return currentPage2;
    }

    @Override
    public Canvas getCanvas() {
        return drawCanvas;
    }

    public boolean getChangeHanja() {
        return getOption().changeHanja;
    }

    public boolean getChangeJapan() {
        return getOption().changeJapan;
    }

    public float getCharHeight() {
        return lineHeight;
    }

    public int getCharSpace() {
        return getOption().charSpace;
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
        return rightCursor;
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

    public TextEncoding getEncodeType() {
        return getOption().encodeType;
    }
    private AttributeMap helper;
    protected int maxScrollY;
    private int lineSpacing;
    private int imageLine;
    private LayoutMode detectedLayoutMode;
    private boolean scaleDown;

    public EpubImageSize getEpubImageSize() {
        return getOption().epubImageSize;
    }

    public int getFileBufLen() {
        return textBuffer.size();
    }

    public boolean getFontBold() {
        return getOption().fontBold;
    }

    public String getFontColor() {
        return getOption().fontColor;
    }

    public String getFontColor_Real() {
        if (MyApp.config.isThemeColorUse()) {
            if (getContext() instanceof Activity) return MyApp.config.getStyleColors((Activity) getContext()).baseTextColor;
            if (MyApp.config.isLightTheme(getContext())) {
                String s = MyApp.config.getLightFontColor();
                return s.isEmpty() ? "#000000" : s;
            }
            String s = MyApp.config.getDarkFontColor();
            return s.isEmpty() ? "#FFFFFF" : s;
        }
        return getFontColor();
    }

    public boolean getFontItalic() {
        return getOption().fontItalic;
    }

    public int getFontScale() {
        if (getOption().widthPercent < 50)
            getOption().widthPercent = 50;
        if (getOption().widthPercent > 200)
            getOption().widthPercent = 200;
        return getOption().widthPercent;
    }

    public boolean getFontShadow() {
        return getOption().shadow;
    }

    public float getFontSize() {
        return getOption().fontSize;
    }

    public int getImageLine() {
        if (imageLine < 1)
            imageLine = 1;
        return imageLine;
    }

    public app.viewer.option.Visibility getImageShowType() {
        return getOption().epubImageShow;
    }

    public boolean getIndent() {
        return getOption().indentLevel > 0;
    }

    public float getIndentSize() {
        try {
            if (!getIndent())
                return 0;
            float wstd = viewMaxWidth;
            if (dualPage)
                wstd = wstd / 2.0f;
            wstd = wstd / 2.0f;
            float step = lineHeight / 4.0f;
            float size = 0;
            float size2 = 0;
            for (int i = 1; i <= getOption().indentLevel; i++) {
                size = step * i;
                size = size + toPercentValue(size);
                if (size > wstd)
                    return size2;
                if (size >= wstd)
                    return size;
                size2 = size;
            }
            return size2;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getInfo_Page() {
        try {
            int line = getRow();
            int pageNum = line / getPageLine();
            if (isScrollable()) {
                int tmpLine = getCount() - getPageLine();
                if (tmpLine < 0)
                    tmpLine = 0;
                if (line >= tmpLine) {
                    pageNum = getInfo_PageMax() - 1;
                }
                if (pageNum < 0)
                    pageNum = 0;
            }
            if (isEpubWithImages() && getImageCount() <= 1) {
                Book bookOpen = FileBrowser.getProgressDialog().getCurrentBook();
                if (bookOpen != null) {
                    String path = bookOpen.getPath();
                    Book parent = bookOpen.getParent();
                    if (parent != null) {
                        int idx_match = Book.indexOf(parent.getChildren(), path);
                        if (idx_match >= 0)
                            pageNum = idx_match;
                    }
                }
            }
            if (pageNum >= getInfo_PageMax())
                pageNum = getInfo_PageMax() - 1;
            if (pageNum < 0)
                pageNum = 0;
            return pageNum;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getInfo_PageMax() {
        if (charIndex < 1)
            charIndex = 1;
        int pageCount = charIndex;
        if (isEpubWithImages()) {
            pageCount = getImageCount();
        }
        if (pageCount < 1)
            pageCount = 1;
        return pageCount;
    }

    public int getLastPos() {
        return this.cursorIndex2;
    }

    public LayoutBuilder getLineCalc() {
        return new LayoutBuilder(textBuffer, lineList, section);
    }

    @Override
    public int getLineHeight() {
        try {
            if (getTextView() != null)
                return getTextView().getLineHeight();
            else
                return 1;
        } catch (Exception e) {
            return 5;
        }
    }

    public int getLineSpace() {
        return getOption().lineSpacePercent;
    }

    public int getLineSpace_Real() {
        return lineSpacing;
    }

    public String getLineText_Bookmark() {
        final int maxLen = 30;
        final int offset = rowToTop(-1);
        TextBuffer bookmarkBuf = new TextBuffer();
        boolean skipTags = isTagEnabled();
        int pos = offset;
        while (pos < offset + 240 && pos < textBuffer.size()) {
            if (skipTags && CharUtil.isMarkerStart(textBuffer.chars, pos, textBuffer.size())) {
                pos += 40;
                continue;
            }
            char ch = textBuffer.chars[pos];
            if (TextUtils2.isIgnorableChar(ch) || ch == '\n' ||
                    ch == '\t' || ch == '\u0001')
                ch = ' ';
            if (ch != '\r')
                bookmarkBuf.append(ch);

            pos += 1;
            if (bookmarkBuf.size() > maxLen)
                break;
        }
        bookmarkBuf.replaceAllStrings(0, "  ", " ", false, isTagEnabled());
        String line1 = bookmarkBuf.normalize().asString();
        String label = FileBrowser.getProgressDialog().getTitle(getContext());
        if (!label.isEmpty())
            label = bookmarkBuf.setString(label).normalize().asString();
        if (!label.isEmpty())
            line1 = String.format("%s%c%s", label, 3, line1);
        return line1;
    }

    public String getLinkText() {
        int idx1 = -1, idx2 = -1;
        if (cursorIndex < 0)
            return "";
        try {
            boolean skipTags = isTagEnabled();
            CharUtil tagId = CharUtil.NONE;
            for (idx1 = cursorIndex; idx1 >= 0; ) {
                if (idx1 <= cursorIndex - 2048) {
                    idx1 = -1;
                    break;
                }
                if (skipTags)
                    tagId = CharUtil.typeEndingAt(textBuffer.chars, idx1);
                if (tagId == CharUtil.NONE) {
                    idx1 -= 1;
                } else {
                    idx1 -= 40 - 1;
                    if (tagId == CharUtil.CMT_BEG)
                        break;
                }
            }
            if (idx1 < 0)
                return "";
            for (int pos = cursorIndex; pos < textBuffer.size(); ) {
                if (pos >= cursorIndex + 2048)
                    break;
                if (skipTags)
                    tagId = CharUtil.typeAt(textBuffer, pos);
                if (tagId == CharUtil.NONE) {
                    pos += 1;
                } else {
                    pos = pos + 40;
                    if (tagId == CharUtil.CMT_END) {
                        idx2 = pos;
                        break;
                    }
                }
            }
            if (idx2 < 0)
                return "";
            TextBuffer tab2space = new TextBuffer();
            tab2space.setRange(textBuffer.chars, idx1, idx2 - idx1);
            tab2space.normalizeMarkup(false);
            return tab2space.asString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    public int getMarginBottom() {
        if (getOption().bottomMargin < 0)
            getOption().bottomMargin = 0;
        return getOption().bottomMargin;
    }

    public int getMarginLeft() {
        if (getOption().leftMargin < 0)
            getOption().leftMargin = 0;
        return getOption().leftMargin;
    }

    public int getMarginRight() {
        if (getOption().rightMargin < 0)
            getOption().rightMargin = 0;
        if (getMarginRightSame()) {
            return getOption().leftMargin;
        } else {
            return getOption().rightMargin;
        }
    }

    public boolean getMarginRightSame() {
        return getOption().rightMarginSame;
    }

    public int getMarginSplit() {
        return getOption().splitMargin;
    }

    public int getMarginTop() {
        if (getOption().topMargin < 0)
            getOption().topMargin = 0;
        return getOption().topMargin;
    }

    @Override
    protected BaseEzView.PrevNextSource getOnFilePrevNextInfo() {
        return new BaseEzView.PrevNextSource() {
            @Override
            public boolean isAcceptable(String path, boolean c2) {
                if (!c2 || !isSingleFile()) {
                    return true;
                }
                return isEpubWithImages() && (getImageCount() != 1);
            }

            @Override
            public Book findNeighbour(Book book, boolean c2) {
                if(isSingleFile() && !c2)
                    return FileBrowser.getProgressDialog().getRootNode();
                return book;
            }

            @Override
            public Book pickEntry(ReaderSession historyList, Book book, boolean c2) {
                return book;
            }

            @Override
            public int computePageIndex(FileRecord fileRec, int idx) {
                if (fileRec != null) {
                    String decoded = fileRec.getPathEncoded(false).replace('\t', '/');
                    FileType fileType = FileType.fromPath(decoded);
                    if (fileType == FileType.IMAGE || fileType == FileType.PDF || fileType == FileType.TIFF) {
                        return -99;
                    }
                }
                return idx;
            }

            @Override
            public void copySeed(Book from, Book to) {
            }
        };
    }

    public ViewOptions getOption() {
        return this.option;
    }

    @Override
    public int getPage() {
        try {
            int line = getRow();
            int pageNum = line / getPageLine();
            if (isScrollable()) {
                int tmpLine = getCount() - getPageLine();
                if (tmpLine < 0)
                    tmpLine = 0;
                if (line >= tmpLine) {
                    pageNum = getPageMax() - 1;
                }
                if (pageNum < 0)
                    pageNum = 0;
            }
            if (pageNum >= getPageMax())
                pageNum = getPageMax() - 1;
            if (pageNum < 0)
                pageNum = 0;
            return pageNum;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getPageLine() {
        if (pageLines < 1)
            pageLines = 1;
        return pageLines;
    }

    public int getPageLine_Visible() {
        int line = -1;
        if (cellSize > 0) {
            if (!vertical) {
                line = (int) ((clientHeight - (getPaddingTop() + getOption().topMargin) - (getPaddingBottom() + getOption().bottomMargin) + 5 + cellSize) / (float) cellSize);
            } else {
                if (getOption().rightMarginSame)
                    getOption().rightMargin = getOption().leftMargin;
                line = (int) ((clientHeight - (getPaddingLeft() + getOption().leftMargin) - (getPaddingRight() + getOption().rightMargin) + 5 + columnWidth) / (float) columnWidth);
            }
        }
        if (line < 1)
            line = 1;
        return line;
    }

    @Override
    public int getPageMax() {
        if (charIndex < 1) charIndex = 1;
        return charIndex;
    }

    public int getPos_Screen() {
        return getPageStartPos(-1);
    }

    public int getPos_byFileName() {
        return getFileIndex(getFileName());
    }

    public int getPosition() {
        return cursorRow;
    }

    public int getPositionPixel() {
        return getPixelOffset(cursorRow);
    }

    public int getPositionToRow() {
        return pixelToColumn(cursorRow);
    }

    public float getReadTime_Char_All() {
        if (pageReadTime > 0 && lineTracker.totalChars > 0) {
            float result = (float) pageReadTime / (float) lineTracker.totalChars;
            if (result >= 20.0f && result <= 200.0f)
                return charReadTimeAll = result;
        }
        return charReadTimeAll;
    }

    public float getReadTime_Char_Real() {
        if (pageReadTime > 0 && lineTracker.readChars > 0) {
            float result = (float) pageReadTime / (float) lineTracker.readChars;
            if (result >= 20.0f && result <= 200.0f)
                return charReadTimeReal = result;
        }
        return charReadTimeReal;
    }

    public long getReadTime_Left_All() {
        try {
            long pos = rowToTop(-1);
            long eta = textBuffer.size() - pos;
            float avg = getReadTime_Char_All();
            if (avg > 0)
                return (long) (eta * avg);
        } catch (Exception e) {
        }
        return -1;
    }

    public long getReadTime_Left_Real() {
        try {
            long pos = rowToTop(-1);
            long eta = textBuffer.size() - pos;
            float avg = getReadTime_Char_Real();
            if (avg > 0)
                return (long) (eta * avg);
        } catch (Exception e) {
        }
        return -1;
    }

    public int getRow() {
        int pos = 0;
        try {
            if (currentRow >= lineList.size()) {
                currentRow = lineList.size() - 1;
                currentPage = rowToTop(currentRow);
            }
            if (currentRow < 0) {
                currentRow = 0;
                currentPage = rowToTop(currentRow);
            }
            pos = currentRow;
        } catch (Exception e) {
        }
        return pos;
    }

    protected int getRowLast() {
        try {
            int idxMax = getCount() - 1;
            for (int i = idxMax; i >= getCount() - getPageLine(); i--) {
                if (!getPageTextAt(i, false, true).isEmpty()) {
                    return i;
                }
            }
            return getCount() - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getRowToPosition() {
        return rowToPosition(currentRow);
    }

    public String getRubyTextColor() {
        return getOption().rubyTextColor;
    }

    public TextParseMode getRubyType() {
        return getOption().rubyType;
    }

    public boolean getSplitLine() {
        return getOption().splitLine;
    }

    public SplitMode getSplitMode() {
        return getOption().splitMode;
    }

    public SpeechChunker getTTS() {
        if (speechChunker == null)
            speechChunker = SpeechChunker.create();
        Locale locale = Locale.ENGLISH;
        try {
            if (onListener != null)
                locale = onListener.getLocale();
        } catch (Exception e) {
        }
        speechChunker.setSource(textBuffer).setSkipTags(isTagEnabled()).setLocale(locale);
        return speechChunker;
    }

    @Override
    public String getTTS_TextColor() {
        return getOption().highlightColor;
    }

    public boolean getTTS_error() {
        return getTTS().isFinished();
    }

    public TextAlign getTextAlign() {
        return getOption().textAlignment;
    }

    public SpacingMode getTextArrange_ForceLineType() {
        return getOption().forceLineType;
    }

    public boolean getTextArrange_Gal_Use() {
        return getOption().galmuriArrange;
    }

    public boolean getTextArrange_HtmlTag_Del() {
        return getOption().deleteHtmlTags;
    }

    public String getTextArrange_LangDelete() {
        return getOption().deleteLang;
    }

    public ArrangeMode getTextArrange_LineType() {
        return getOption().arrangeType;
    }

    public boolean getTextArrange_Space_Del() {
        return getOption().deleteSpaces;
    }

    public boolean getTextArrange_TextReplace_Use() {
        return getOption().arrangeReplace;
    }

    public int getTextHeight() {
        return cellSize;
    }

    @Override
    public void updateTextInfo() {
        try {
            super.updateTextInfo();
            if (getOption().layoutMode == LayoutMode.AUTO)
                writingMode = detectedLayoutMode;
            else
                writingMode = getOption().layoutMode;
            if (forceHorizontal)
                writingMode = LayoutMode.HORZ;
            if (writingMode == LayoutMode.VERT_RTL || writingMode == LayoutMode.VERT_LTR) {
                vertical = true;
            } else {
                vertical = false;
                writingMode = LayoutMode.HORZ;
            }
            if (isLayoutPending())
                return;
            if (vertical) {
                updateTextInfo_Vert();
                return;
            }
            updateFontMetrics();
            lineSpacing = (int) (lineHeight * getOption().lineSpacePercent / 100.0f);
            cellSize = lineSpacing + lineHeight;
            columnWidth = lineHeight;
            if (isAnnotationShown() || isGuideLineShown())
                cellSize = (int) (cellSize + getOption().extraSpace.value);
            viewMaxWidth = textRect.width() - getMarginLeft() - getMarginRight();
            viewMaxHeight = textRect.height() - getOption().topMargin - getOption().bottomMargin;
            if (viewMaxWidth < cellSize * 2)
                viewMaxWidth = cellSize * 2;
            if (viewMaxHeight < cellSize * 2)
                viewMaxHeight = cellSize * 2;

            // Split the page into two columns when each half still holds enough characters
            boolean wasSplit = dualPage;
            dualPage = false;
            if (getOption().splitMode != SplitMode.NONE) {
                if (getOption().splitMode == SplitMode.SPLIT
                        || getOption().splitMode == SplitMode.AUTO && ScreenUtil.isLandscape(clientWidth, clientHeight)) {
                    float halfWidth = (viewMaxWidth - getMarginSplit() * 2) / 2.0f;
                    if (halfWidth / measureChar('\uc6b0', false, false, StyleFlag.FALSE, false, false, false)
                            >= (getOption().splitMode == SplitMode.SPLIT ? 5 : 10)) {
                        dualPage = true;
                        viewMaxWidth = halfWidth;
                    }
                }
            }
            if (dualPage != wasSplit) {
                resetLayout();
                recalcLines();
                refreshPages();
            }
            textLeft = (int) (textRect.left + getMarginLeft());
            if (cellSize > 0) {
                float top = getPaddingTop() + getOption().topMargin;
                pageLines = (int) ((clientHeight - (getPaddingBottom() + getOption().bottomMargin) - top + 5.0f + lineSpacing) / cellSize);
            } else {
                pageLines = 1;
            }
            if (pageLines < 1)
                pageLines = 1;

            // Height reserved for an inline image, limited by the view size
            imageLine = 0;
            int epubImageSize = getEpub_ImageSize();
            int halfImageSize = epubImageSize / 2;
            float height = viewMaxHeight;
            float imageHeight = epubImageSize * height / 100.0f;
            if (epubImageSize >= 80) {
                if (imageHeight > viewMaxWidth * 1.5f)
                    imageHeight = viewMaxWidth * 1.5f;
            } else {
                if (imageHeight > viewMaxWidth)
                    imageHeight = viewMaxWidth;
            }
            if (dualPage) {
                if (imageHeight > height * halfImageSize / 100.0f)
                    imageHeight = height * halfImageSize / 100.0f;
            }
            if (imageHeight > (pageLines - 1) * cellSize)
                imageHeight = (pageLines - 1) * cellSize;
            if (imageHeight < 50.0f)
                imageHeight = 50.0f;
            if (isEpubWithImages()) {
                imageLine = 1;
                pageLines = 1;
                charIndex = getImageCount();
            } else {
                imageLine = (int) ((imageHeight + cellSize + 1.0f - getLineSpace_Real()) / cellSize);
                if (imageLine < 1)
                    imageLine = 1;
                charIndex = (lineList.size() + pageLines - 1) / pageLines;
                if (charIndex < 1)
                    charIndex = 1;
            }
            maxScrollY = (charIndex - 1) * pageLines * cellSize;
            if (isScrollable()) {
                int lastTop = lineList.size() - pageLines;
                maxScrollY = (lastTop >= 0 ? lastTop : 0) * cellSize;
            }
            if (maxScrollY <= cellSize)
                maxScrollY = cellSize;
        } catch (Exception e) {
        }
    }

    public SearchMode getTextProcessingType() {
        return getOption().textProcessingType;
    }

    @Override
    public float getTextSize() {
        try {
            if (getTextView() != null)
                return getTextView().getTextSize();
        } catch (Exception e) {
        }
        return 1.0f;
    }

    @Override
    public TextView getTextView() {
        if (textView == null && getRootActivity() != null)
            textView = (TextView) getRootActivity().findViewById(2131298615);
        return textView;
    }

    public int getTextWidth() {
        if (writingMode == LayoutMode.HORZ)
            return cellSize;
        return columnWidth;
    }

    public int getTouchTextPos() {
        if (cursorIndex < 0) {
            if (currentPage2 != null && currentPage2.type == HighlightType.SELECT)
                cursorIndex = currentPage2.position;
        }
        return cursorIndex;
    }

    public boolean getTrimLeft() {
        return getOption().trimLeft;
    }

    public boolean getTrimRight() {
        return getOption().trimRight;
    }

    public LayoutMode getVerticalMode() {
        return getOption().layoutMode;
    }

    public LayoutMode getVerticalMode_Real() {
        return writingMode;
    }

    public PageDirection getViewDirect() {
        return getOption().viewDirect;
    }

    public SelectionUnit getWordWrapType() {
        return getOption().breakUnit;
    }

    public void refreshAfterEdit(TextBuffer newBuf) {
        try {
            genFuriApplied = false;
            if (!isRubyUse())
                return;
            if (!isAttached())
                return;
            genFuriApplied = isValidFor(newBuf);
            if (genFuriApplied) {
                reloadTypeface();
                helper.refresh();
                PageCache.clearAll();
            }
        } catch (Exception e) {
        }
    }

    public void onRefresh() {
    }

    public String getFilePath(boolean isLocal) {
        if (!alignment.isEmpty() && alignment.startsWith("/"))
            return alignment;
        return fileName3;
    }

    public boolean isTextValid() {
        return isValidFor(textBuffer);
    }

    private boolean layoutPending;

    public boolean isLayoutPending() {
        return layoutPending;
    }
    private Rect rect1;
    private Rect rect2;
    private TextSplitMode splitMode;
    private float zoomFactor;
    private int retryCount;
    private String linkPath;
    private String bitmapPath;
    private int selectedIndex;
    private boolean scrollBusy;
    public boolean bufferMode;
    private boolean marked;
    private boolean pageChanged;

    public boolean findTextAt(MotionEvent event) {
        this.linkPath = "";
        this.bitmapPath = "";
        if (isEpubWithImages()) return false;
        try {
            boolean includeNextPage = false;
            if (dualPage) {
                includeNextPage = event.getX() >= (getWidth() / 2F);
                if (getViewDirect() == PageDirection.RIGHT_LEFT) {
                    includeNextPage = !includeNextPage;
                }
            }

            if (isImagePage()) {
                this.linkPath = this.cachedText;
                this.bitmapPath = this.cachedTag;
                return !this.linkPath.isEmpty();
            }

            Point lineRange = getDrawCache_Line();
            int startLine = lineRange.x;
            int endLine = lineRange.y;
            this.getRow();
            int drawOffsetX = this.getPaddingLeft() + this.getMarginLeft();
            int drawOffsetY = this.getPaddingTop() + this.getMarginTop();
            if (vertical) {
                drawOffsetX = drawOffsetX + getPositionPixel() + getLineSpace_Real();
                if (writingMode == LayoutMode.VERT_RTL) {
                    drawOffsetX = (int) (getWidth() - (this.getPaddingRight() + this.getMarginRight()) - this.getTextWidth()) - getPositionPixel();
                }
            } else {
                drawOffsetY = drawOffsetY + getPositionPixel() - ((currentRow - startLine) * getTextHeight());
            }
            this.findPrecedingRow(startLine);
            float lineWidth = (getWidth() - (this.getPaddingRight() + this.getMarginRight()));
            float lineHeight = (getHeight() - (this.getPaddingBottom() + getOption().marginBottom));
            float intervalWidth = getTextHeight();
            if (vertical) lineWidth = getTextWidth();
            else lineHeight = intervalWidth;

            for (int row = startLine; row <= endLine; row++) {
                float leftX = drawOffsetX;
                float rightX = vertical ? leftX + lineWidth : lineWidth;
                int hitRow = -1;
                if (vertical) {
                    if (event.getX() >= leftX && event.getX() <= rightX) {
                        hitRow = row;
                    }
                } else {
                    if (event.getY() >= drawOffsetY && event.getY() <= (drawOffsetY + lineHeight)) {
                        if (!includeNextPage) {
                            hitRow = row;
                        } else {
                            hitRow = this.getPageLine() + row;
                        }
                    }
                }

                if (hitRow >= 0) {
                    int idx = findPrecedingRow(hitRow);
                    if (idx >= 0) {
                        PageItem pageItem = getEntryAt(idx);
                        if (pageItem != null) {
                            this.linkPath = pageItem.getPageRef().getPath();
                            return !this.linkPath.isEmpty();
                        }
                    }
                }

                if (vertical) {
                    if (writingMode == LayoutMode.VERT_RTL) {
                        drawOffsetX = drawOffsetX - this.getTextWidth();
                    } else {
                        drawOffsetX = drawOffsetX + this.getTextWidth();
                    }
                } else {
                    drawOffsetY = drawOffsetY + this.getTextHeight();
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public String getTextForTts(boolean startToEnd, boolean refreshView) {
        try {
            String text = this.getWordAt(false);
            if (refreshView && splitMode != null) {
                getTTS().setStart(splitMode.start);
                getTTS().setStart(splitMode.end);
            }
            if (startToEnd) this.onBeforeRedraw(true);
            return text;
        } catch (Exception ignored) {
            return "";
        }
    }

    public boolean isTextMode(TextBuffer text) {
        return TextModeCheck.check(text);
    }

    public void redrawLayout() {
        this.relayout(true, false, true);
    }

    public void prepareText(TextBuffer text) {
        try {
            if (text.size() <= 0) return;
            if (this.getTextArrange_HtmlTag_Del()
                    && getFileType() != FileType.EPUB
                    && getFileType() != FileType.CHM
                    && getFileType() != FileType.HTML
                    && text.indexOfCharIn(0, 1024, '<', false) >= 0) {
                text.replaceAllBetweenStrings(0, "<", ">", "", false);
            }
            TextUtils2.normalizeNewlines(text, isTagEnabled());
            boolean select = !this.getTextArrange_LangDelete().isEmpty();
            String langCode = this.getTextArrange_LangDelete();
            boolean isTagEnabled = this.isTagEnabled();

            // Trim trailing whitespace, then end the text with a newline.
            for (int i = text.size() - 1; i >= 0; i--) {
                if (text.chars[i] == '\n' || text.chars[i] == ' ' || text.chars[i] == '\t') {
                    text.chars[i] = 0;
                    text.truncate(text.size() - 1);
                } else {
                    break;
                }
            }
            text.append('\n');

            if (select) {

                boolean dropKorean = !langCode.equals("ko");
                boolean dropEnglish = !langCode.equals("en");
                boolean dropJapanese = !langCode.equals("ja");
                boolean dropChinese = !langCode.equals("zh");
                boolean dropRussian = !langCode.equals("ru");

                int pos = 0;
                for (int i = 0; i < text.size(); i++) {
                    if (isTagEnabled && CharUtil.isMarkerStart(text.chars, i, text.size())) {
                        System.arraycopy(text.chars, i, text.chars, pos, 40);
                        i += 40 - 1;
                        pos += 40;
                        continue;
                    }
                    if (dropEnglish && TextUtils2.isAsciiOrFullwidthLetter(text.chars[i], false)) {

                    } else if (dropKorean && TextDecoder.isHangulChar(text.chars[i])) {

                    } else if (dropJapanese && TextDecoder.isKanaChar(text.chars[i])) {

                    } else if (dropChinese && TextDecoder.isHanjaChar(text.chars[i])) {

                    } else if (dropRussian && TextDecoder.isCyrillicChar(text.chars[i])) {

                    } else {
                        text.chars[pos++] = text.chars[i];
                    }
                }
                text.truncate(pos);
            }

            if (this.getTextArrange_Gal_Use()) {
                this.tryOpenInGallery(text);
            }

            if (this.getTextArrange_TextReplace_Use()) {
                this.applyReplaceRules(text);
            }

            if (this.getTextArrange_Space_Del()) {
                int len = text.size();
                int pos = 0;
                for (int i = 0, replace = 0; i < len; i++) {
                    if (text.chars[i] == ' ' || text.chars[i] == '\u0007') {
                        replace = 1;
                        continue;
                    }
                    if (replace == 1) {
                        text.chars[pos++] = ' ';
                        replace = 0;
                    }

                    if (isTagEnabled && CharUtil.isMarkerStart(text.chars, i, len)) {
                        if (i != pos) {
                            System.arraycopy(text.chars, i, text.chars, pos, 40);
                        }
                        i += 39;
                        pos += 40;
                    } else {
                        text.chars[pos] = text.chars[i];
                        pos += 1;
                    }
                }
                text.truncate(pos);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isEpubOrChm() {
        if (getFileType() == FileType.EPUB
                || getFileType() == FileType.CHM) {
            return this.hasChapters();
        }
        return false;
    }

    public boolean isTtsEnabledForText() {
        if (getFileType() == FileType.TEXT)
            return false;
        if (!isTagEnabled())
            return false;

        if (isTextFixed() || getOption().forceTagMode) {
            return true;
        }
        return false;
    }

    public void notifyViewChange() {
        try {
            sendMessage(MessageCode.WM_VIEW_CHANGE);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean handleMessageDefault(Message msg) {
        try {
            Command cmd = Command.fromIndex(msg.what);
            switch (cmd) {
                case CMD_REDRAW_THREAD:
                    applyPendingPosition(true, false, true, false);
                    return true;
                case CMD_REDRAW_THREAD_CALC_POS:
                    applyPendingPosition(true, true, true, false);
                    return true;
                case CMD_REDRAW_OPEN:
                    this.setLoading(false);
                    try {
                        sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                    } catch (Exception ignored) {
                    }
                    relayout(true, true, true);
                    scrollOffset = -1;
                    return true;
                case CMD_REDRAW:
                    this.setLoading(false);
                    scrollOffset = -1;
                    redrawLayout();
                    return true;
                case CMD_DRAW_AND_SHOW_PAGE_INFO:
                    scrollOffset = -1;
                    redrawLayout();
                    return true;
                case CMD_SHOW_IMAGE:
                    this.setLoading(false);
                    scrollOffset = -1;
                    redrawLayout();
                    return true;
                case CMD_AUTO_SCROLL_STOP:
                    if (isAutoScrolling()) {
                        MessageDispatcher.showResource(ContextUtils.getAppContextViaActivity(getRootActivity()), LogFilter.SYSTEM, R.string.panorama_view_drag_stop);
                    }
                    stopAutoScroll();
                    return true;
                case CMD_AUTO_SCROLL_PIXEL:
                    scrollToCurrentRow();
                    return true;
                case CMD_AUTO_SCROLL_LINE:
                    this.nextPage();
                    return true;
                case CMD_AUTO_SCROLL_PAGE:
                    this.advancePage();
                    return true;
                case CMD_AUTO_SCROLL_BLIND:
                    advanceBlindLine();
                    return true;
                default:
                    return false;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    protected boolean loadImage(int index, boolean isLocal) {
        if (!isImagePage()) {
            recycleNextBitmap();
            return false;
        }
        String fullPath;
        try {
            if (this.backBuffer == null) {
                this.backBuffer = Bitmap.createBitmap(getWidth(), getHeight(), BitmapConfigs.getDefaultConfig());
            }
            if (!isLocal) {
                try {
                    Canvas canvas = new Canvas(this.backBuffer);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } catch (Exception ignore) {
                }
            }

            if (index >= this.getImageCount()) return false;
            if (index < 0) return false;

            index = indexOfPage(index);
            if (index < 0) return false;
            PageItem pageItem = (PageItem) pageItems.get(index);
            if (pageItem == null) return false;
            if (pageItem.getPageRef() == null) return false;

            fullPath = pageItem.getPageRef().getPath();
            if (fullPath.isEmpty()) return false;

            StorageEntry file = new StorageEntry(getContext(), fullPath);
            if (!file.exists()) {
                String altPath = pageItem.getPageRef().getAltPath();
                fullPath = FileBrowser.getProgressDialog().existingFilePath(getContext(), altPath);
                if (fullPath.isEmpty()) return false;
            }

            file.setLastModified(System.currentTimeMillis());

            this.imageShown = true;

            if (!thumbEnabled && !bufferMode) {

                int imgSize = getHeight();
                if (imgSize < 256) imgSize = 1024;
                if (imgSize > 1920) imgSize = 1920;
                BaseRequestOptions options = GlideLoader.withMaxSize(GlideLoader.createOptions(false), imgSize);

                RequestBuilder request = Glide.with(this).asBitmap();
                if (request == null) return false;

                if (getImageShowType() == app.viewer.option.Visibility.HIDE) {
                    request = request.load(R.drawable.noimage);
                } else {
                    Point size = BitmapUtils.getImageSizeTimed(getContext(), fullPath, 1000L);
                    if (size == null) size = new Point(getWidth(), getHeight());
                    List filters = new ArrayList<>();
                    addContextMenu(filters, size);
                    if (!filters.isEmpty())
                        options = options.transform(new MultiTransformation(filters));
                    Bitmap thumb = loadThumbnail(fullPath, 0);
                    if (thumb != null) {
                        request = request.load(thumb);
                    } else {
                        request = request.load(fullPath);
                    }
                }
                request.apply(options)
                        .into(new CustomTarget() {
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                onBitmap((Bitmap) resource, transition);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                            }

                            public void onBitmap(Bitmap resource, Transition transition) {
                                try {
                                    final Bitmap source = resource;
                                    ThreadUtil.runOnUi(getRootActivity(), () -> applyBitmap(source, isLocal));
                                } catch (Exception ignored) {
                                }
                            }

                            private void applyBitmap(Bitmap source, boolean isLocal) {
                                try {
                                    Bitmap filtered = applyBitmapFilter(source, isLocal);
                                    if (filtered == null) filtered = source;
                                    Bitmap finalBitmap = processBitmap(TEzViewText.this, filtered);
                                    if (finalBitmap == null) finalBitmap = source;
                                    setFitBitmap(finalBitmap);
                                    sendMessageDelayed(MessageCode.WM_VIEW_CHANGE_PAGE_INFO, 0L);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                return true;
            }
        } catch (Exception ignore) {
            return true;
        }
        try {
            BitmapDecoder decoder = new BitmapDecoder();
            if (!decoder.open(getContext(), fullPath)) return false;

            Bitmap rawBitmap = decoder.decode(getContext(), 0, thumbEnabled);
            if (rawBitmap != null) {
                if (bufferMode) {
                    try {
                        List filters = new ArrayList<>();
                        addContextMenu(filters, new Point(rawBitmap.getWidth(), rawBitmap.getHeight()));
                        for (BitmapFilter filter : (List<BitmapFilter>) filters) {
                            Bitmap temp = filter.apply(getContext(), rawBitmap);
                            if (null != temp) {
                                rawBitmap = temp;
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    this.setFitBitmap(rawBitmap);
                    return true;
                }
                setImageBitmap(rawBitmap);
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public boolean handleTouchHit(MotionEvent event, boolean touchHit) {
        try {
            if (isEpubWithImages()) return false;
            if (!touchHit) if (!this.pageAnimationOn) return false;
            if (!touchHit) if (!this.redrawPending) return false;

            Point lineRange = getDrawCache_Line();
            int startLine = lineRange.x;
            int endLine = lineRange.y;
            this.getRow();
            int drawOffsetX = this.getPaddingLeft() + this.getMarginLeft();
            int drawOffsetY = this.getPaddingTop() + this.getMarginTop();
            if (this.vertical) {
                drawOffsetX = drawOffsetX + this.getPositionPixel() + getLineSpace_Real();
                if (this.writingMode == LayoutMode.VERT_RTL) {
                    drawOffsetX = (int) (getWidth() - (this.getPaddingRight() + this.getMarginRight()) - this.getTextWidth()) - this.getPositionPixel();
                }
            } else {
                drawOffsetY = drawOffsetY + this.getPositionPixel() - ((this.currentRow - startLine) * this.getTextHeight());
            }
            float lineWidth = (getWidth() - (this.getPaddingRight() + this.getMarginRight()));
            float lineHeight = (getHeight() - (this.getPaddingBottom() + getOption().marginBottom));
            PointF touchPoint = new PointF(event.getX(), event.getY());
            float intervalWidth = this.getTextHeight();
            if (this.vertical) lineWidth = this.getTextWidth();
            else lineHeight = intervalWidth;
            for (int row = startLine; row <= endLine; row++) {
                float leftX = drawOffsetX;
                float rightX = vertical ? leftX + lineWidth : lineWidth;
                if (event.getX() >= leftX && event.getX() <= rightX) {
                    if (event.getY() >= drawOffsetY && event.getY() <= (drawOffsetY + lineHeight)) {
                        hitFound = false;
                        drawLine((DrawContext) null, null, false, row, this.getPaint(), touchHit, touchPoint);
                        if (!this.hitFound && this.dualPage && !this.vertical) {
                            drawLine((DrawContext) null, null, true, row + this.getPageLine(), this.getPaint(), touchHit, touchPoint);
                        }
                        if (hitFound) {
                            refreshSelection();
                            return true;
                        }
                    }
                }
                if (this.vertical) {
                    if (this.writingMode == LayoutMode.VERT_RTL) {
                        drawOffsetX = drawOffsetX - this.getTextWidth();
                    } else {
                        drawOffsetX = drawOffsetX + this.getTextWidth();
                    }
                } else {
                    drawOffsetY = drawOffsetY + this.getTextHeight();
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public Bitmap buildBackImage(int width, int height) {
        if (backImage == null) return null;
        if (cachePaint == null) return null;

        try {
            if (!hasBackImage()) return null;
            Bitmap decodedBitmap = backImage;
            int iW = decodedBitmap.getWidth();
            int iH = decodedBitmap.getHeight();
            if (iW <= 0) iW = 1;
            if (iH <= 0) iH = 1;
            int vW = width;
            if (vW <= 0) vW = 1;
            int vH = height;
            if (vH <= 0) vH = 1;
            while (vW >= 1080 && vH >= 1080) {
                vW = vW / 2;
                vH = vH / 2;
            }
            float zoomVW = vW;
            float scale = zoomVW / iW;
            if (scale <= 0)
                scale = 0.1f;
            int sW = (int) (iW * scale), sH = (int) (iH * scale);
            if (sW <= 0) sW = 1;
            if (sH <= 0) sH = 1;
            int alpha = getOption().backImageAlpha * 255 / 100;
            if (cachePaint.getAlpha() != alpha)
                cachePaint.setAlpha(alpha);
            Bitmap d;
            Bitmap bitmapTmp = Bitmap.createBitmap(vW, vH, BitmapConfigs.getDefaultConfig());
            Canvas bitmapCanvas = new Canvas(bitmapTmp);
            bitmapCanvas.drawColor(Color.parseColor(getBackImageColor()));
            BackgroundLayout background = getBackImageMode();
            if (getBackImageRes() > 0) background = BackgroundLayout.STRETCH;
            switch (background) {
                case STRETCH://stretch
                    d = BitmapUtils.resizeTo(getContext(), decodedBitmap, vW, vH, false);
                    bitmapCanvas.drawBitmap(d, 0, 0, cachePaint);
                    break;
                case CENTER://center
                    d = BitmapUtils.resizeTo(getContext(), decodedBitmap, sW, sH, false);
                    bitmapCanvas.drawBitmap(d, (vW - d.getWidth()) / 2F, (vH - d.getHeight()) / 2F, cachePaint);
                    break;
                case TOP://top
                    d = BitmapUtils.resizeTo(getContext(), decodedBitmap, sW, sH, false);
                    bitmapCanvas.drawBitmap(d, (vW - d.getWidth()) / 2F, 0F, cachePaint);
                    break;
                case BOTTOM://bottom
                    d = BitmapUtils.resizeTo(getContext(), decodedBitmap, sW, sH, false);
                    bitmapCanvas.drawBitmap(d, (vW - d.getWidth()) / 2F, vH - d.getHeight(), cachePaint);
                    break;
                default://tiled
                    d = BitmapUtils.resizeTo(getContext(), decodedBitmap, sW, sH, false);
                    for (int y = 0; y < vH; y += d.getHeight()) {
                        for (int x = 0; x < vW; x += d.getWidth()) {
                            bitmapCanvas.drawBitmap(d, x, y, cachePaint);
                        }
                    }
                    break;
            }
            return bitmapTmp;
        } catch (Exception ignore) {
        }
        return null;
    }

    public boolean scrollByRows(int direction) {
        this.pageChanged = false;
        if (this.scrollBusy) return true;
        try {
            this.scrollBusy = true;
            this.directDraw = false;
            if (direction == 0) {
                refreshPosition();
                return false;
            }
            if (direction < 0) {
                if (this.cursorRow <= 0) return false;
            } else {
                if (this.cursorRow >= this.maxScrollY) return false;
            }
            this.pendingPage = (direction >= 0) ? 1 : -1;
            this.cursorRow += direction;
            if (this.cursorRow > this.maxScrollY)
                this.cursorRow = this.maxScrollY;
            if (this.cursorRow < 0) this.cursorRow = 0;
            int oldRow = this.currentRow;
            this.currentRow = this.pixelToColumn(this.cursorRow);
            this.currentPage = this.rowToTop(this.currentRow);
            this.directDraw = true;
            refreshView();
            if (isEntryAvailable()) {
                refreshScreen();
                displayImage();
            } else {
                refreshScreen();
                displayImage();
            }
            if (getRootHandler() != null && this.currentRow != oldRow) {
                if (allowRedraw()) {
                    this.pageChanged = true;
                    this.sendMessage(MessageCode.WM_VIEW_CHANGE_PAGE_INFO);
                }
            }
            return true;
        } catch (Exception ignored) {
        } finally {
            this.scrollBusy = false;
        }
        return false;
    }

    @Override
    public boolean drawPage(Canvas gc, boolean drawBackground) {
        if (this.textBuffer == null) {
            this.textBuffer = this.defaultPosition;
        }
        return drawPageInternal(gc, -1, drawBackground);
    }

    public boolean sendSelectedText(MotionEvent e, boolean byTap) {
        try {
            if (onListener != null && handleTouchHit(e, true)) {
                TextBuffer sentence = new TextBuffer();
                int row = this.selectedIndex;
                int ls = this.findSentenceStart(row), le = this.findNextLineStart(row);
                this.copyText(sentence, ls, le);
                if (sentence.size() <= 0) return false;
                do {
                    ls = this.findSentenceStart(ls);
                    le = this.findNextLineStart(le);
                    this.copyText(sentence, ls, le);
                } while (sentence.size() < 2048 && le < textBuffer.size() - 1);
                String selectedText = sentence.asString();
                onListener.onTextTap(e, selectedText, ls, le);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public String getDominantColor(Bitmap bitmap) {
        if (null != bitmap) {
            String argb = BitmapUtils.getDominantColorHex(bitmap, true);
            if (argb != null) {
                if (!argb.isEmpty()) {
                    this.backColor = argb;
                }
            }
        }
        return this.backColor;
    }

    public boolean isMarked() {
        return (this.marked);
    }

    public boolean isEpubFamily() {
        return this.fileType == FileType.EPUB || this.fileType == FileType.CHM || this.fileType == FileType.MOBI || this.fileType == FileType.FB2 || this.fileType == FileType.HTML;
    }

    public boolean isTextEmpty() {
        return this.textBuffer == null || this.textBuffer.isZeroLength() || getFileName().isEmpty();
    }

   /** Cached widths of single characters, indexed by the character. */
   private float[] charWidthCache = new float[65536];
   public boolean layoutReady;
   public int currentPosition;
   public int pendingPosition;
   public boolean monoWideChars;
   private TextRange highlightRange;
   private int wideCharWidth;
   private float wideCharLeft;
   private float wideCharRight;
   private float textOffset;
   private int lastHeight;
   private int scrollLine;
   private boolean wrapStrict;
   private boolean plainTextMode;

   public boolean setLayoutMode(LayoutMode layoutMode) {
      getOption().layoutMode = layoutMode;
      return true;
   }

   public boolean hasText() {
      boolean result = false;
      try {
         if (!this.loaded) {
            return false;
         }
         result = !textBuffer.isZeroLength();
      } catch (Exception e) {}
      return result;
   }

   public void loadBackImage() {
      try {
         setBackImageFile(getOption().backImageFile);
         setBackImageRes(getOption().backImageRes);
         releaseBackImage();
         RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap();
         getBackImageBW();
         int height = getHeight();
         if (height < 256) {
            height = 1024;
         }
         int maxSize = height > 1920 ? 1920 : height;
         RequestOptions options = GlideLoader.withMaxSize(GlideLoader.createOptions(false), maxSize);
         if (getOption().backImageRes > 0) {
            try {
               request = request.load(getOption().backImageRes);
            } catch (Exception e) {}
         } else {
            if (getOption().backImageFile == null || getOption().backImageFile.isEmpty()) {
               return;
            }
            try {
               Bitmap bitmap = loadBitmap(getOption().backImageFile, 0);
               if (bitmap != null) {
                  request = request.load(bitmap);
               } else {
                  request = request.load(FileAccess.resolve(getContext(), getOption().backImageFile, true));
               }
            } catch (Exception e) {}
         }
         if (request == null) {
            return;
         }
         request.apply(options).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
               onBitmapReady((Bitmap) resource, transition);
            }

            @Override
            public void onLoadFailed(Drawable drawable) {
               TEzViewText.this.redraw();
            }

            @Override
            public void onLoadCleared(Drawable drawable) {}

            public void onBitmapReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
               TEzViewText.assignBackImage(TEzViewText.this,
                     Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
               TEzViewText.this.setBackColor(TEzViewText.this.getBackImageColor());
               TEzViewText.this.redraw();
            }
         });
      } catch (Exception e) {
         releaseBackImage();
         redraw();
      }
   }

   /** The page clears its layer before it draws the text (drawPageInternal): what lies behind it, the reader's back colour and picture, shows through. */
   @Override
   public boolean isOpaque() {
      return false;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (isDrawing) {
         super.onDraw(canvas);
         return;
      }
      // The default drawing is used unless the text itself gets drawn
      boolean callSuper = true;
      try {
         isDrawing = true;
         if (!skipDraw && !isSelectionActive() && !isBlankPage()) {
            boolean drawnByOverlay = false;
            if (!isPlainTextMode()) {
               PageOverlay pageOverlay = overlay;
               drawnByOverlay = pageOverlay != null && pageOverlay.draw(canvas);
            }
            if (!drawnByOverlay && !isLoading()) {
               callSuper = false;
               drawText(canvas);
            }
         }
      } catch (Exception e) {
      } finally {
         isDrawing = false;
         if (callSuper) {
            super.onDraw(canvas);
         }
      }
   }

   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      try {
         if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            int scroll = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (scroll != 0) {
               boolean wheelAction = MyApp.config.getWheelScrollMode().name().startsWith("WHEEL_");
               if (!wheelAction) {
                  goPage(scroll < 0);
               } else {
                  PageRenderer current = onListener;
                  if (current != null) {
                     current.scroll(scroll < 0);
                  }
               }
            }
            return true;
         }
      } catch (Exception e) {}
      return super.onGenericMotionEvent(event);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   public void onSizeChanged(int w, int h, int oldw, int oldh) {
      try {
         if (FileBrowser.getInstance().locked) {
            return;
         }
         super.onSizeChanged(w, h, oldw, oldh);
         if (w > 0 && h > 0) {
            if (this.lastWidth == w && this.lastHeight == h) {
               return;
            }
            this.lastWidth = w;
            this.lastHeight = h;
            updateDisplayMetrics();
            updateView();
            loadBackImage();
            if (w != oldw || h != oldh) {
               int position = currentPosition;
               if (position > 0 && pendingPosition < 0) {
                  pendingPosition = position;
               }
               if (isSelectionActive()) {
                  clearSelection();
               }
               updateMargins();
               updateFontMetrics();
               updateLineMetrics();
               resetLayout();
               refreshScrollbar();
               boolean wasDualPage = this.dualPage;
               updateTextInfo();
               if (w != oldw || wasDualPage != this.dualPage || getCount() <= 0 || isLayoutPending() || !hasText()) {
                  startLayout("", w, h);
               }
               redraw();
            }
         }
      } catch (Exception e) {}
   }

   protected int findBreakPosition(TextBuffer buffer, int index) {
      if (isWordWrap() && index >= 0 && index < buffer.size()) {
         try {
            int wordBreak = findWordBreak(buffer, index, wrapStrict);
            if (wordBreak >= 0) {
               return wordBreak;
            }
            char c = buffer.chars[index];
            if (isBreakChar(c)) {
               int next = index + 1;
               if (next >= 0 && next < buffer.size() - 1 && (c == '.' || c == ',' || c == '\uff0e' || c == '\uff0c'
                     || c == '\u3002' || c == '\u3001') && isBreakChar(buffer.chars[next])) {
                  next = index + 2;
               }
               if (next >= 0 && next < buffer.size() - 1) {
                  int nextBreak = findWordBreak(buffer, next, wrapStrict);
                  if (nextBreak >= 0) {
                     next = nextBreak;
                  }
               }
               if (next >= 0 && next < buffer.size() - 1) {
                  int nextBreak = findWordBreak(buffer, next, wrapStrict);
                  if (nextBreak >= 0) {
                     next = nextBreak;
                  }
               }
               return next;
            }
         } catch (Exception e) {}
      }
      return -1;
   }

   public String getRangeText(TextRange range) {
      if (range == null) {
         return "";
      }
      TextBuffer buffer = this.textBuffer;
      int start = range.start;
      return buffer.substring(start, range.end - start);
   }

   public boolean usesParagraphIndent() {
      if (getOption().paragraphIndent) {
         return !isScrollMode();
      }
      return false;
   }

   public void setHighlightRange(int start, int end, HighlightType kind, boolean redraw) {
      if (start >= 0 && start <= end && end <= textBuffer.size()) {
         highlightRange = new TextRange(start, end);
         highlightRange.kind = kind;
         showHighlight(redraw);
      }
   }

   public void releaseBackImage() {
      recycleBitmap(backImage);
      backImage = null;
   }

   public boolean usesHyphenation() {
      if (getOption().hyphenation) {
         return !isScrollMode();
      }
      return false;
   }

   public void stopTts(boolean refreshView) {
      getTTS().stop();
      setBlockInfo_TTS(false);
      refresh(refreshView);
   }

   public float measureChars(char[] chars, int start, int count, boolean fixedWide, boolean addSpacing, StyleFlag sizeStyle,
         boolean bold, boolean italic, boolean small) {
      float textSize = 0.0F;
      float textScaleX = 0.0F;
      try {
         if (sizeStyle == StyleFlag.HIDE) {
            return 0.0F;
         }
         boolean isTab = true;
         if (count < 1) {
            count = 1;
         }
         // '\u0006' and '\u0007' are inline markers, '\u0007' has its own width
         if (count == 1 && chars[start] == '\u0006') {
            return 0.0F;
         }
         char c;
         boolean useCache;
         if (count <= 1) {
            c = chars[start];
            if (c == '\u0007') {
               return getMarkerWidth();
            }
            if (c == '\r') {
               return 0.0F;
            }
            if (c == '\n') {
               return 0.0F;
            }
            useCache = true;
         } else {
            c = '\0';
            useCache = this.plainTextMode;
         }
         boolean styled = isStyledText();
         if (styled && (bold || italic || small || (sizeStyle == StyleFlag.SMALL_SIZE || sizeStyle == StyleFlag.BIG_SIZE))) {
            useCache = false;
         }
         if (isStyledText()) {
            if (small || sizeStyle == StyleFlag.SMALL_SIZE) {
               textSize = textPaint.getTextSize();
               textScaleX = textPaint.getTextScaleX();
               textPaint.setTextSize(0.8F * textSize);
            } else if (sizeStyle == StyleFlag.BIG_SIZE) {
               textSize = textPaint.getTextSize();
               textScaleX = textPaint.getTextScaleX();
               textPaint.setSubpixelText(true);
               textPaint.setTextSize(1.2F * textSize);
               bold = true;
            }
            if (bold) {
               textPaint.setFakeBoldText(true);
            }
            if (italic) {
               textScaleX = textPaint.getTextScaleX();
               setTextStyle_Italic(textPaint);
            }
         }
         boolean wide = monoWideChars;
         float width;
         if (count == 1) {
            if (c == '\t') {
               c = ' ';
            } else {
               isTab = false;
            }
            if (c < '\u0100') {
               wide = false;
            }
            if (useCache) {
               width = charWidthCache[c];
            } else {
               width = 0.0F;
            }
            if (width <= 0.0F) {
               if (wide) {
                  width = wideCharWidth;
               } else {
                  try {
                     width = textPaint.measureText(String.valueOf(c));
                     if (useCache) {
                        charWidthCache[c] = width;
                     }
                  } catch (Exception e) {
                     width = 0.0F;
                  }
               }
            }
            if (fixedWide && wide) {
               if (!CharUtils.isFullWidth(c)) {
                  width = wideCharRight - wideCharLeft + 1.0F;
               }
            } else {
               if (getOption().fullWidthScale != 100 && CharUtils.isFullWidth(c)) {
                  width = width * getOption().fullWidthScale / 100.0F;
               }
            }
         } else {
            width = 0.0F;
            try {
               width = textPaint.measureText(chars, start, count);
            } catch (Exception e) {}
            if (fixedWide && wide) {
               width = wideCharRight - wideCharLeft + 1.0F;
            }
            isTab = false;
         }
         if (addSpacing) {
            width += getExtraSpacing(width);
            if (isTab) {
               width *= 4.0F;
            }
         }
         return width;
      } catch (Exception e) {
         return 0.0F;
      } finally {
         // Restore the paint changed for styled text
         if (isStyledText()) {
            if (textSize > 0.0F) {
               textPaint.setTextSize(textSize);
            }
            if (textScaleX > 0.0F) {
               setTextScale(textPaint, textScaleX);
            }
            if (bold) {
               textPaint.setFakeBoldText(getFontBold());
            }
            if (italic) {
               setTextItalic(textPaint, getFontItalic());
            }
            textPaint.setSubpixelText(false);
         }
      }
   }

   public boolean isPlainTextMode() {
      return plainTextMode;
   }

   public boolean setEncoding(TextEncoding encoding) {
      try {
         if (getEncodeType() == encoding) {
            return false;
         }
         getOption().encoding = encoding;
         FileRecord fileName = FileRecord.parse(getFileName());
         if (fileName != null) {
            fileName.setTextType(getOption().encoding);
            setFileName(fileName.toString());
            invalidatePages();
            return true;
         }
      } catch (Exception e) {}
      return false;
   }

   public char convertChar(char c) {
      if (getOption().convertFirstSetChars && TextDecoder.isHanjaChar(c)) {
         return TextDecoder.mapIdeographChar(getContext(), c);
      }
      return getOption().convertSecondSetChars && TextDecoder.isKanaChar(c) ? TextDecoder.mapKanaChar(getContext(), c) : c;
   }

   public boolean isAutoPageTurn() {
      return getOption().autoPageTurn && getOption().autoPageTurnActive;
   }

   public void setBackColor(String color) {
      PageRenderer current;
      try {
         if (backImage != null) {
            color = getBackImageColor();
         }
         if (!color.isEmpty()) {
            backColorText = color;
            backColor = color; backColorInt = Color.parseColor(color);
            applyBackColor();
            PageRenderer target = onListener;
            if (target != null) {
               int value = backColorInt;
               target.setBackgroundColors(value, value, false, false);
            }
            return;
         }
         current = onListener;
      } catch (Exception e) {
         return;
      }
      if (current != null) {
         try {
            current.clearBackground();
         } catch (Exception e) {}
      }
   }

   public void setBackImageAlpha(int alpha) {
      if (alpha < 10) {
         alpha = 10;
      }
      int value = alpha > 100 ? 100 : alpha;
      getOption().backImageAlpha = value;
      PageRenderer current = onListener;
      if (current != null) {
         try {
            int color = backColorInt;
            current.setBackgroundColors(color, color, false, false);
         } catch (Exception e) {}
      }
   }

   public void setBackImageBW(boolean blackWhite) {
      getOption().backImageBW = blackWhite;
      releaseBackImage();
   }

   public void setBackImageFile(String file) {
      getOption().backImageFile = file;
      releaseBackImage();
      if (getOption().backImageFile != null && !getOption().backImageFile.isEmpty()) {
         getOption().backImageRes = 0;
         getOption().backImageMode = MyApp.config.getBackImageMode();
      }
   }

   public void setBackImageMode(BackgroundLayout mode) {
      BackgroundLayout actualMode = getBackImageRes() > 0 ? BackgroundLayout.STRETCH : mode;
      getOption().backImageMode = actualMode;
      PageRenderer current = onListener;
      if (current != null) {
         try {
            int color = backColorInt;
            current.setBackgroundColors(color, color, false, false);
         } catch (Exception e) {}
      }
   }
	public boolean pageFlagged;
	private long pageElapsed;
	private boolean genFuriEnabled;

	public boolean isGenFuriEnabled() {
	    return genFuriEnabled;
	}
	private String pageHeadText;
	private String pageTailText;
	private boolean modified;

	public void setBackImageRes(int reso) {
		getOption().backImageRes = reso;
		clearBackImage();
		// A positive value clears the picture file and switches the background to stretch.
		if (getOption().backImageRes > 0) {
			getOption().backImageFile = "";
			getOption().backImageMode = BackgroundLayout.STRETCH;
		}
	}
	public void setBlockInfo_TTS(boolean aloud) {
		try {
			setHighlightRange(getTTS().getStart(), getTTS().getEnd(), HighlightType.TTS, aloud);
		} catch (Exception ignored) {
		}
	}
	public void setChangeHanja(boolean use) {
		if (getOption().changeHanja == use)
			return;
		// Display-only setters use the advanceRow and releaseRefreshLock pair instead.
		advanceRow();
		getOption().changeHanja = use;
		releaseRefreshLock();
	}
	public void setChangeJapan(boolean use) {
		if (getOption().changeJapan == use)
			return;
		advanceRow();
		getOption().changeJapan = use;
		releaseRefreshLock();
	}
	public void setCharSpace(int value) {
		if (value > 10)
			value = 10;
		if (value < -10)
			value = -10;
		if (getOption().charSpace == value) {
			return;
		}
		// Layout-affecting setters bracket the option change with advanceRowSafely and
		// releaseRelayoutLock. The finally keeps the pair balanced if either step throws.
		try {
			advanceRowSafely();
			getOption().charSpace = value;
		} finally {
			releaseRefreshLock();
		}
	}
	public void setCursorEnd(int position) {
		rightCursor.bind(CursorGravity.RIGHT, position);
	}
	public void setCursorStart(int position) {
		leftCursor.bind(CursorGravity.LEFT, position);
	}
	public void setEpubFontColor(boolean color) {
		if (getOption().epubFontColor == color)
			return;
		advanceRow();
		getOption().epubFontColor = color;
		releaseRefreshLock();
	}
	public void setEpubFontStyle(boolean style) {
		if (getOption().epubFontStyle == style)
			return;
		advanceRowSafely();
		getOption().epubFontStyle = style;
		releaseRefreshLock();
	}
	public void setEpubImagePageCut(boolean cut) {
		if (getOption().epubImageCut == cut)
			return;
		try {
			advanceRowSafely();
			getOption().epubImageCut = cut;
		} finally {
			releaseRefreshLock();
		}
	}
	public void setEpubImageSize(EpubImageSize size) {
		if (getOption().epubImageSize == size) {
			return;
		}
		try {
			advanceRowSafely();
			getOption().epubImageSize = size;
		} finally {
			releaseRefreshLock();
		}
	}
	public void setEpubTextAlign(boolean align) {
		if (getOption().epubTextAlign == align)
			return;
		advanceRow();
		getOption().epubTextAlign = align;
		releaseRefreshLock();
	}
	public void setFontBold(boolean fontBold) {
		getOption().fontBold = fontBold;
		updateFontStyle();
	}
	/**
	 * Empty strings are ignored. Any other value must be in a format Color.parseColor accepts,
	 * since nothing here catches its exception.
	 */
	public void setFontColor(String color) {
		if(color.isEmpty()){
			return;
		}
		getOption().fontColor = color;
		getOption().fontColorInt = Color.parseColor(getOption().fontColor);
		setTextColor(getOption().fontColorInt);
		if (textPaint != null)
			textPaint.setColor(getOption().fontColorInt);
		updateFontStyle();
	}
	public void setFontItalic(boolean fontItalic) {
		getOption().fontItalic = fontItalic;
		updateFontStyle();
	}
	public void setFontScale(int scale) {
		// Kept within 50..200 percent, applied as scaleX 0.5..2.0. Example: 150 gives 1.5.
		if (scale < 50)
			scale = 50;
		if (scale > 200)
			scale = 200;
		if (getOption().widthPercent == scale)
			return;
		advanceRowSafely();
		getOption().widthPercent = scale;
		setTextScaleX(getOption().widthPercent / 100f);
		updateFontMetrics();
		releaseRefreshLock();
	}
	public void setFontShadow(boolean shadow) {
		if (getOption().shadow == shadow)
			return;
		getOption().shadow = shadow;
		updateFontStyle();
	}
	/** The words and readings furigana generation shows over the text (the ruby dictionary). */
	public void setGlossDictionary(tts.text.DictionaryData data) {
		GlossText.Dictionary dictionary = new GlossText.Dictionary();
		if (data != null) {
			for (tts.text.Replacement item : data.getItems()) dictionary.add(item.source, item.target);
		}
		glossDictionary = dictionary;
	}
	public void setGenFuri(boolean status) {
		boolean changed = genFuriEnabled != status;
		genFuriEnabled = status;
		// Clearing genFuriApplied lets applyGenFuri run again. refreshGenFuri relies on this to
		// reapply the current setting.
		genFuriApplied = false;
		if (isGenFuriEnabled()) {
			applyGenFuri();
		} else if (changed) {
			// the rows give up the room they kept for readings
			updateFontMetrics();
			updateTextInfo();
			relayout(true, false, true);
		}
	}
	public void setImageShowType(app.viewer.option.Visibility type) {
		if (getOption().epubImageShow == type)
			return;
		getOption().epubImageShow = type;
		redrawPage();
	}
	public void setIndentSize(int size) {
		if (size < 0)
			size = 0;
		if (size > 8)
			size = 8;
		if (getOption().indentLevel == size)
			return;
		getOption().indentLevel = size;
		advanceRowSafely();
		releaseRefreshLock();
	}
	public void setLineSpace(int size) {
		// The lower limit depends on the wide line space preference: -50 when it is on, -20
		// otherwise.
		int min = (MyApp.Prefs.isWideLineSpace(getContext())) ? -50 : -20;
		if (size > 200)
			size = 200;
		if (size < min)
			size = min;
		if (getOption().lineSpacePercent == size)
			return;
		getOption().lineSpacePercent = size;
		resetTextView();
		clearCache();
		refreshAll();
		resetLayout2();
		updateFontMetrics();
		// When no images are loaded, the image count from the page source's attribute map decides.
		// Any images force the relayout path. Otherwise a refresh is enough.
		int imgcount = getImageCount();
		if ((imgcount == 0) && hasImageSource()) {
			AttributeMap toc = getPageSource().getAttributeMap();
			if (toc != null)
				imgcount = toc.getImageCount();
		}
		if (imgcount > 0) {
			try {
				advanceRowSafely();
				updateTextInfo();
				cursorRow = getRowToPosition();
			} finally {
				releaseRefreshLock();
			}
		} else {
			try {
				advanceRow();
				updateTextInfo();
				cursorRow = getRowToPosition();
			} finally {
				releaseRefreshLock();
			}
		}
	}
	public void setMarginBottom(int marginBottom) {
		if (marginBottom < 0)
			marginBottom = 0;
		if (marginBottom > 500)
			marginBottom = 500;
		if (getOption().bottomMargin == marginBottom)
			return;
		getOption().bottomMargin = marginBottom;
		// Bottom and top margins need a relayout only in vertical mode. setSpaceSize does the
		// reverse.
		if (vertical) {
			advanceRowSafely();
			releaseRefreshLock();
		} else {
			advanceRow();
			releaseRefreshLock();
		}
	}
	public void setMarginLeft(int marginLeft) {
		if (marginLeft < 0)
			marginLeft = 0;
		if (marginLeft > 500)
			marginLeft = 500;
		if (getOption().leftMargin == marginLeft)
			return;
		getOption().leftMargin = marginLeft;
		advanceRowSafely();
		releaseRefreshLock();
	}
	public void setMarginRight(int marginRight) {
		if (marginRight < 0)
			marginRight = 0;
		if (marginRight > 500)
			marginRight = 500;
		if (getOption().rightMargin == marginRight)
			return;
		getOption().rightMargin = marginRight;
		advanceRowSafely();
		releaseRefreshLock();
	}
	public void setMarginRightSame(boolean use) {
		if (getOption().rightMarginSame == use)
			return;
		getOption().rightMarginSame = use;
		advanceRowSafely();
		releaseRefreshLock();
	}
	public void setMarginSplit(int size) {
		if (size < 0)
			size = 0;
		if (size > 300)
			size = 300;
		if (getOption().splitMargin == size)
			return;
		getOption().splitMargin = size;
		// Without dualPage the value is only stored and nothing is re-laid out.
		if (dualPage) {
			advanceRowSafely();
			releaseRefreshLock();
		}
	}
	public void setMarginTop(int marginTop) {
		if (marginTop < 0)
			marginTop = 0;
		if (marginTop > 500)
			marginTop = 500;
		if (getOption().topMargin == marginTop)
			return;
		getOption().topMargin = marginTop;
		if (vertical) {
			advanceRowSafely();
			releaseRefreshLock();
		} else {
			advanceRow();
			releaseRefreshLock();
		}
	}
	public void setModified(boolean aloud) {
		modified = aloud;
	}
	/** Jumps to a page (slider, keys, back); the reader hears of the change as after a turn. */
	public void setPage(int offset) {
		jumpToRow(offset, true, false);
		sendMessageDelayed(MessageCode.WM_VIEW_CHANGE, 0L);
	}
	public void setPageLastCheck(boolean last) {
		autoScrolling = last;
	}
	public void setPagePrevLine(boolean prev) {
		if (getOption().pagePrevLine == prev)
			return;
		advanceRow();
		getOption().pagePrevLine = prev;
		releaseRefreshLock();
	}
	public void setPageSkipBlankLine(boolean blank) {
		if (getOption().skipBlankLine == blank)
			return;
		getOption().skipBlankLine = blank;
	}
	public void setPageUpDown(boolean updown) {
		try {
			scrollToPosition(this.currentRow, updown);
		} catch (Exception ignored) {
		}
	}
	public void setPos(int newPos) {
		setRow(positionToRow(newPos, true));
	}
	public void setReaderMode(boolean mode) {
		fitToWidth = mode;
	}
	public void setRow(int row) {
		moveToPosition(row, true, true, false);
	}
	public void setRubyTextColor(String rubytextcolor) {
		getOption().rubyTextColor = rubytextcolor;
		updateTextColor();
	}
	public void setRubyType(TextParseMode type) {
		if (getOption().rubyType == type)
			return;
		getOption().rubyType = type;
	}
	public void setRubyUse(boolean use) {
		if (getOption().rubyUse == use)
			return;
		getOption().rubyUse = use;
		advanceRow();
		resetTextView();
		updateFontMetrics();
		releaseRefreshLock();
	}
	public void setSpaceSize(int space) {
		if (space < 0)
			space = 0;
		if (space > 150)
			space = 150;
		if (getOption().spaceSize == space)
			return;
		getOption().spaceSize = space;
		if (vertical) {
			advanceRow();
			releaseRefreshLock();
		} else {
			advanceRowSafely();
			releaseRefreshLock();
		}
	}
	public void setSplitLine(boolean split) {
		if (getOption().splitLine == split)
			return;
		getOption().splitLine = split;
		relayout(false, false, true);
	}
	public void setSplitMode(SplitMode mode) {
		if (getOption().splitMode == mode)
			return;
		advanceRowSafely();
		dualPage = false;
		getOption().splitMode = mode;
		releaseRefreshLock();
	}
	public void setStretch(boolean stretch) {
		advanceRowSafely();
		getOption().stretch = stretch;
		releaseRefreshLock();
	}
	@Override
	public void setTTS_TextColor(String color) {
		if (color.isEmpty()) {
			return;
		}
		getOption().highlightColor = color;
		updateTtsColor();
	}
	public void setTagEnabled(boolean tag) {
		dirty = tag;
	}
	public void setTextAlign(TextAlign align) {
		if (getOption().textAlignment == align)
			return;
		try {
			clearCache();
			getOption().textAlignment = align;
		} finally {
			redrawPage();
		}
	}
	public void setTextArrange_ForceLineType(SpacingMode type) {
		if (getOption().forceLineType == type)
			return;
		getOption().forceLineType = type;
	}
	public void setTextArrange_Gal_Use(boolean use) {
		if (getOption().galmuriArrange == use)
			return;
		getOption().galmuriArrange = use;
	}
	public void setTextArrange_HtmlTag_Del(boolean use) {
		if (getOption().deleteHtmlTags == use)
			return;
		getOption().deleteHtmlTags = use;
	}
	public void setTextArrange_LangDelete(String lang) {
		if (getOption().deleteLang.equals(lang))
			return;
		getOption().deleteLang = lang;
	}
	public void setTextArrange_LineType(ArrangeMode type) {
		if (getOption().arrangeType == type)
			return;
		advanceRowSafely();
		getOption().arrangeType = type;
		releaseRefreshLock();
	}
	public void setTextArrange_Space_Del(boolean use) {
		if (getOption().deleteSpaces == use)
			return;
		getOption().deleteSpaces = use;
	}
	public void setTextArrange_TextReplace_Use(boolean use) {
		if (getOption().arrangeReplace == use) {
			return;
		}
		getOption().arrangeReplace = use;
	}
	@Override
	public void setTextColor(int argb) {
		try {
			super.setTextColor(argb);
			if (getTextView() != null) {
				getTextView().setTextColor(argb);
			}
		} catch (Exception ignored) {
		}
	}
	public void setTextData_Buffer(TextBuffer buf) {
		try {
			// Layout attributes and the filter state are reset before the new buffer is loaded.
			// Any failure is swallowed and leaves them cleared.
			layoutHelper.clear();
			FavorFilter.reset();
			loadTextBuffer(buf);
		} catch (Exception ignored) {
		}
	}
	public void setTextProcessingType(SearchMode type) {
		if (getOption().textProcessingType == type)
			return;
		advanceRowSafely();
		getOption().textProcessingType = type;
		releaseRefreshLock();
	}
	@Override
	public void setTextScaleX(float scaleX) {
		try {
			super.setTextScaleX(scaleX);
			if (getTextView() != null) {
				// The attached TextView is updated only when its scale differs.
				if (getTextView().getTextScaleX() != scaleX) {
					getTextView().setTextScaleX(scaleX);
				}
			}
		}
		catch (Exception ignored) {
		}
	}
	public void setTextStyle_Bold(Paint paint) {
		setFakeBold(paint, true);
	}
	public void setTextStyle_Italic(Paint paint) {
		if (paint == null)
			return;
		setItalic_scaled(paint, paint.getTextScaleX());
	}
	public void setTextStyle_Normal(Paint paint) {
		setFakeBold(paint, false);
	}
	public void setTextStyle_Strike(Paint paint) {
		if (paint == null) {
			return;
		}
		try {
			paint.setStrikeThruText(true);
		} catch (Exception ignored) {
		}
	}
	public void setTextStyle_Underline(Paint paint) {
		if (paint == null) {
			return;
		}
		try {
			paint.setUnderlineText(true);
		} catch (Exception ignored) {
		}
	}
	public void setTextView(TextView view) {
		textView = view;
	}
	public void setTrimLeft(boolean trim) {
		if (getOption().trimLeft == trim)
			return;
		getOption().trimLeft = trim;
		advanceRowSafely();
		releaseRefreshLock();
	}
	public void setTrimRight(boolean trim) {
		if (getOption().trimRight == trim) {
			return;
		}
		getOption().trimRight = trim;
		redrawPage();
	}
	public void setVerticalMode(LayoutMode mode) {
		if (getOption().layoutMode == mode)
			return;
		// Caches and layout are reset before the row is advanced and the mode is switched.
		refreshAll();
		resetLayout2();
		advanceRowSafely();
		getOption().layoutMode = mode;
		releaseRefreshLock();
	}
	public void setViewDirect(PageDirection dir) {
		if (getOption().pageTurn == dir)
			return;
		advanceRowSafely();
		getOption().pageTurn = dir;
		releaseRefreshLock();
	}
	public void setWordWrapNatural(boolean natural) {
		if (getOption().wordWrapNatural == natural) {
			return;
		}
		advanceRowSafely();
		getOption().wordWrapNatural = natural;
		releaseRefreshLock();
	}
	public void setWordWrapType(SelectionUnit type) {
		// The preference is read on every call. The early return needs both the break unit and
		// drawEnabled to be unchanged.
		boolean b = MyApp.Prefs.isWordWrapEnabled();
		if (getOption().breakUnit == type)
			if(drawEnabled == b) return;
		advanceRowSafely();
		drawEnabled = b;
		getOption().breakUnit = type;
		releaseRefreshLock();
	}
	public void resetLayout2() {
	}
	/**
	 * Returns the first and last row of a page starting at row. y is kept at or above x and then
	 * clamped to the row range. Example: row 5, 10 lines per page, 12 rows gives (5, 11). With no
	 * rows, y ends at 0.
	 */
	public Point pointOfRow(int row) {
		Point point = new Point();
		point.x = row;
		point.y = row + getPageLine() - 1;
		if (point.y < point.x)
			point.y = point.x;
		if (point.x < 0)
			point.x = 0;
		if (point.y >= getCount())
			point.y = getCount() - 1;
		if (point.y < 0)
			point.y = 0;
		return point;
	}
	public float charWidth(char ch, StyleFlag style, boolean antiAlias, boolean italic, boolean strike) {
		return measureChar(ch, true, true, style, antiAlias, italic, strike);
	}
	public boolean isRubyUse() {
		return getOption().rubyUse;
	}
	public void clearCaches() {
		pageItems.clear();
		bookmarks.clear();
	}
	/**
	 * Measures at most the first 1024 characters. It also refills bottomMargin with counts of
	 * those characters, which are reset on every call.
	 */
	public float textWidth(String text, StyleFlag style, boolean antiAlias, boolean italic, boolean strike) {
		try {
			float out = 0;
			charStats.reset();
			char[] t1;
			if (text == null)
				return 0;
			if (text.isEmpty())
				return 0;
			int count = text.length(); // length of string
			if (count <= 0)
				return 0;
			if (count > 1024)
				count = 1024;
			char t;
			t1 = new char[count];
			text.getChars(0, count, t1, 0);
            for (char c : t1) {
                t = c;
                // 글자 종류별 개수 집계
                charStats.scanned++;
                // CR, LF and tab count as scanned but fall in no class and are not added to total.
                // They are still measured.
                if ((t != '\r') && (t != '\n') && (t != '\t'))
                    if (TextUtils2.isSpaceChar(t) || t == '\u00A0') {
                        charStats.space++;
                        charStats.total++;
                    } else if (t < 0x0100 && !TextUtils2.isWideChar(t)) {
                        charStats.narrow++;
                        charStats.total++;
                    } else {
                        charStats.wide++;
                        charStats.total++;
                    }
                out += charWidth(c, style, antiAlias, italic, strike);
            }
			return out;
		} catch (Exception ignored) {
			// On any failure the result is the width of '\0', not 0.
			return charWidth('\0', style, antiAlias, italic, strike);
		}
	}
	public boolean isHyphenate() {
		return getOption().hyphenate;
	}
	public void updateFontStyle() {
		if (getOption().shadow) {
			// The shadow size steps with font size: floor(size / 16), at least 1. The outer value
			// is twice that plus 2. Example: size 40 gives 2 and 6, size 10 gives 1 and 4.
			float scrollMode = (int) (getFontSize() / 16f);
			if (scrollMode <= 0) {
				scrollMode = 1f;
			}
			float clipText = scrollMode * 2;
			clipText = (int) clipText + 2;
            // The shadow colour depends on whether a back image is set and whether the font
            // colour string is light.
            boolean ct = ColorUtils.isLightColor(getOption().fontColor);
            setShadowLayer(clipText, scrollMode, scrollMode,
				hasBackImage() ?
				(ct ? ColorUtils.blend(Color.BLACK, getOption().fontColorInt, 0.9f)
				: ColorUtils.blend(Color.WHITE, getOption().fontColorInt, 0.8f))
				: (ct ? ColorUtils.blend(Color.BLACK, ColorUtils.blend(ColorUtils.blend(Color.BLACK, backColorInt, 0.5f), getOption().fontColorInt, 0.5f), 0.5f) :
				ColorUtils.blend(Color.DKGRAY,
					ColorUtils.blend(Color.WHITE, ColorUtils.blend(ColorUtils.blend(Color.WHITE, backColorInt, 0.5f), getOption().fontColorInt, 0.5f), 0.5f)
					, 0.5f))
			);
		} else {
			// With shadow off, all sizes are 0 and the colour is fully transparent.
			setShadowLayer(0, 0, 0, Color.parseColor("#00000000"));
		}
		updateFontMetrics();
	}
	public void resetPageCaches() {
		refreshPages();
		pageItems.clear();
		releaseLinks();
		bookmarks.clear();
	}
	public float charsWidth(char[] chars, int index, int count, StyleFlag style, boolean antiAlias, boolean italic, boolean strike) {
		return measureChars(chars, index, count, true, true, style, antiAlias, italic, strike);
	}
	/**
	 * Clamps to -2..48. Returns true only when the size actually changed. An equal size is
	 * reapplied and reports false.
	 */
	public boolean changeFontSize(float size) {
		if (size < -2)
			size = -2;
		if (size > 48)
			size = 48;
		try {
			if (getOption().fontSize == size) {
				applyFontSize();
				return false;
			}
			setFontSize(size);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}
	@Override
	public void onPageChanged(int position, boolean drawnow, boolean redraw, boolean dontAnimate) {
		try {
			pageFlagged = false;
			pageHeadText = "";
			pageTailText = "";
			this.animating = MyApp.Prefs.isPageAnimation();
			// The direction is taken from the requested page before it is clamped. It compares
			// that page against the current page.
			boolean direction = position <= getInfo_Page();
			if (isImageMode()) {
				if (getImageCount() <= 1) {
					loadTextFromFile(position, redraw);
					return;
				}
			}
			if (lineList == null)
				return;
			if (position >= getPageMax())
				position = getPageMax() - 1;
			if (position < 0)
				position = 0;
			// pageElapsed is the time since the previous page change, not since this call.
			// lastPageTime is stamped afterwards.
			prevPageTime = lastPageTime;
			pageElapsed = System.currentTimeMillis() - prevPageTime;
			lastPageTime = System.currentTimeMillis();
			// The page number becomes a row, page times lines per page, before adjustLine applies
			// the direction.
			position = adjustLine(position * getPageLine(), direction);
			updatePageState(false);
			onRowSet(position, true, redraw, dontAnimate);
		} catch (Exception ignored) {
		}
	}
	public void releaseBlocks() {
		for(PageItem buf : (List<PageItem>) pageItems) {
			if (buf.getBlock() != null) {
				// The image reference is dropped after release so a later pass does not release it
				// again.
				releaseImage(buf.getBlock().image);
				buf.getBlock().image = null;
			}
		}
	}
	public void refreshGenFuri() {
		setGenFuri(isGenFuriEnabled());
	}
	public boolean reload() {
		return reloadPage(true);
	}
	public void clearCache() {
		pageCache.clear();
		clearLayoutCache();
	}
	public boolean isAppFlagOn() {
		return MyApp.Prefs.isAppFlag();
	}
	public void setMarginLeftRight(int left, int right) {
		// When the right margin follows the left, the right value is replaced before clamping.
		// Nothing happens only if both sides are unchanged.
		if (getMarginRightSame())
			right = left;
		if (left < 0)
			left = 0;
		if (left > 500)
			left = 500;
		if (right < 0)
			right = 0;
		if (right > 500)
			right = 500;
		if (getOption().leftMargin == left) {
			if (getOption().rightMargin == right) {
				return;
			}
		}
		getOption().leftMargin = left;
		getOption().rightMargin = right;
		advanceRowSafely();
		releaseRefreshLock();
	}
	@Override
	public boolean onRowSet(int row, boolean up, boolean force, boolean dirty) {
		try {
			if (lineList == null)
				return false;
			// With at most one image, the row indexes the sibling books under the current book's
			// parent. It is clamped to that list and the chosen book is opened instead of moving
			// within the text.
			if (isImageMode()) {
				if (getImageCount() <= 1) {
					Book item = FileBrowser.getProgressDialog().getCurrentBook();
					if (item != null) {
						Book toc = item.getParent();
						if (toc != null) {
							if (row >= toc.getChildren().size())
								row = toc.getChildren().size() - 1;
							if (row < 0)
								row = 0;
							if ((row >= 0) && (row < toc.getChildren().size())) {
								String path = Book.getPath(getContext(), (Book) toc.getChildren().get(row));
								return openDocument(path, 0);
							}
						}
					}
				}
			}
			if (row >= getCount())
				row = getCount() - 1;
			if (row < 0)
				row = 0;
			// 페이지 단위로 맞추거나 마지막 페이지 시작 행을 넘지 않게 제한
			if (isPageMode()) {
				int count1 = lineList.size();
				count1 += getPageLine() - 1;
				int count = count1 / getPageLine();
				if (count < 1)
					count = 1;
				if (getPageMax() > 1)
					count = getPageMax();
				int index = row / getPageLine();
				if (index >= count)
					index = count - 1;
				if (index < 0)
					index = 0;
				row = index * getPageLine();
			}
			else if (isContinuousMode()) {
				int count1 = lineList.size();
				count1 -= getPageLine();
				if (count1 < 0)
					count1 = 0;
				if (row > count1)
					row = count1;
			}
			// currentPage is updated even when the row is unchanged. In that case the method
			// returns false, and no refresh or cursor update happens.
			currentPage = rowToTop(row);
			if (this.currentRow == row) {
				return false;
			}
			this.currentRow = row;
			this.cursorRow = rowToCursor(row);
			if (isImageMode()) {
				// Image mode keeps a scroll offset of 40 per row, so row 3 gives 120.
				this.scrollOffset = this.currentRow * 40;
				clearCache();
				resetPageCaches();
				if (force)
					refreshLayout(true, dirty);
				return true;
			}
			if ((force) && (up))
				refreshLayout(force, dirty);
			return true;
		} catch (Exception reason) {
			return false;
		}
	}
	@Override
	public boolean isAutoScrollAllowed(int dur) {
		// Accepts values from 2000 to 3600000. The new value is stored even when auto scrolling is
		// off. True is returned only when scrolling was active and restarted.
		if (dur < 2000) {
			return false;
		}
		if (dur > 3600000) {
			return false;
		}
		if (autoScrollTime == dur) {
			return false;
		}
		autoScrollTime = dur;
		if (isAutoScrolling()) {
			beginAutoScroll(true);
			return true;
		}
		return false;
	}
	public void removeBlockInfo(boolean update) {
		try {
			TextSplitMode mode = getBlockInfo();
			if (mode == null) {
				return;
			}
			pageCache.clearRange(mode.start, mode.end, false);
			if (update) {
				updateTtsCursor(false);
				clearCache();
				redrawPage();
			}
		} catch (Exception ignored) {
		}
	}
	public String getWordAt(boolean selectWord) {
		try {
			int index = cursorIndex;
			if (index < 0) {
				return "";
			}
			// 커서 위치에서 앞뒤로 단어 경계를 찾음
			int start = index;
			for (int i = index - 1; i >= 0
					&& !TextUtils2.isWordSeparator(textBuffer.chars[i])
					&& !canBreakAfter(textBuffer.chars[i]); i--)
				start = i;
			int end;
			// The do-while always takes the cursor character itself, even when it is a separator.
			// end is inclusive.
			do {
				end = index;
				index++;
			} while (index < textBuffer.size() && index >= 0
					&& !TextUtils2.isWordSeparator(textBuffer.chars[index])
					&& !canBreakAfter(textBuffer.chars[index]));
			// setSelection gets an exclusive end, end + 1. extractClean gets a length, end - start
			// + 1.
			if (selectWord)
				setHighlightRange(start, end + 1, defaultSelectMode, true);
			return TextBuffer.extractClean(textBuffer, start, end - start + 1);
		} catch (Exception ignored) {
		}
		return "";
	}
	public boolean isTagEnabled() {
		return dirty;
	}
    private long longPressDelay;
    private int defaultWidth;
    private int defaultHeight;
    private int maxLines;
    private int maxCharsPerLine;
    private CursorHandle rightCursor;
    public String marker;
    public boolean showMarker;
    private Bitmap bitmapB;
    private TapGestureDetector tapDetector;
    private int calcedX;
    private int calcedY;
    private int calcedRow;
    private LayoutMode currentLayoutMode;
    private boolean find;
    private String mapFilename;
    private String encodingLabel;
    private int highlightRow;
    private boolean repeating;
    private String searchText;
    private String searchTag;
    public boolean searchActive;
    private boolean searchCase;
    private String statusText;
    private float fitScale;
    private boolean fitPending;
    private List queueItems;


    /**
     * Both values are clamped to 0..500, so -5 becomes 0 and 800 becomes 500. aTop is stored in
     * topMargin and aBottom in bottomMargin.
     */
    public void setScrollRange(int aTop, int aBottom) {
        if (aTop < 0) aTop = 0;
        if (aTop > 500) aTop = 500;
        if (aBottom < 0) aBottom = 0;
        if (aBottom > 500) aBottom = 500;
        // When neither stored value changes, the method returns before any relayout.
        if (getOption().topMargin == aTop && getOption().bottomMargin == aBottom)
            return;
        getOption().topMargin = aTop;
        getOption().bottomMargin = aBottom;

        // Vertical text takes a different row step and relayout path than horizontal text.
        if (vertical) {
            advanceRowSafely();
            relayoutVertical();
        } else {
            advanceRow();
            releaseRefreshLock();
        }
    }

    /**
     * The same shadow settings go to the inner TextView. Any exception is swallowed, so if the
     * base call throws, the TextView is left unchanged.
     */
    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        try {
            super.setShadowLayer(radius, dx, dy, color);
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
            AppUtils.showView(button);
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
            AppUtils.hideView(button);
        }

        /** Hides the handle and takes it out of the drag. */
        public void clear() {
            enabled = false;
            release();
        }

        /** Centres the handle on a point of the view. */
        public void moveTo(int x, int y) {
            if (button == null)
                return;
            button.centerX = x;
            button.centerY = y;
            setMargins(x - button.getWidth() / 2, y - button.getHeight() / 2);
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
        this.textRect = this.textBounds;
        this.cachePaint = new Paint();
        this.lineList = new ArrayList<>();
        this.drawInfo = new DrawInfo();
        this.lineInfoList = new ArrayList<>();
        // One width slot for every 16-bit char value, 0 to 65535.
        this.charWidths = new float[65536];
        this.option = new ViewOptions();
        this.bookmarks = new ArrayList<>();
        this.pageItems = new ArrayList<>();
        this.pageCache = new PageAdapter();
        this.parseState = new AttributeMap();
        this.leftCursor = new CursorHandle();
        this.rightCursor = new CursorHandle();
        this.charBuffer = new char[2];
        this.canvasState = new TextSettings();
        this.lineTracker = new ReadTracker();
        this.charStats = new CharStats();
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
        this.textPaint = null;
        this.gestureListener = null;
        this.tapDetector = null;
        this.scaleDetector = null;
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
        this.pageLines = 0;
        this.charIndex = 0;
        this.dualPage = false;
        this.calcedX = 0;
        this.calcedY = 0;
        this.calcedRow = 0;
        this.currentLayoutMode = LayoutMode.AUTO;
        this.wordSpacing = 0;
        this.charSpacing2 = 0;
        this.blinking = false;
        this.cursorVisible = false;
        this.pageAnimationOn = false;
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
        this.pixelScrollRunning = false;
        this.flingTimer = null;
        this.highlightRow = -1;
        this.repeating = false;
        this.pendingPage = 1;
        this.prevPageMoveTime = 0L;
        this.lastPageMoveTime = 0L;
        this.pageReadTime = 0L;
        this.charReadTimeReal = -1.0f;
        this.charReadTimeAll = -1.0f;
        this.blindLine = 0;
        this.charHeight = 0;
        this.dragY = 0;
        this.layoutDone = false;
        this.genFuriApplied = false;
        this.rubySource = null;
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
        this.speechChunker = null;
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
        this.textRect = this.textBounds;
        this.cachePaint = new Paint();
        this.lineList = new ArrayList<>();
        this.drawInfo = new DrawInfo();
        this.lineInfoList = new ArrayList<>();
        this.charWidths = new float[65536];
        this.option = new ViewOptions();
        this.bookmarks = new ArrayList<>();
        this.pageItems = new ArrayList<>();
        this.pageCache = new PageAdapter();
        this.parseState = new AttributeMap();
        this.leftCursor = new CursorHandle();
        this.rightCursor = new CursorHandle();
        this.charBuffer = new char[2];
        this.canvasState = new TextSettings();
        this.lineTracker = new ReadTracker();
        this.charStats = new CharStats();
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
        this.textPaint = null;
        this.gestureListener = null;
        this.tapDetector = null;
        this.scaleDetector = null;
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
        this.pageLines = 0;
        this.charIndex = 0;
        this.dualPage = false;
        this.calcedX = 0;
        this.calcedY = 0;
        this.calcedRow = 0;
        this.currentLayoutMode = LayoutMode.AUTO;
        this.wordSpacing = 0;
        this.charSpacing2 = 0;
        this.blinking = false;
        this.cursorVisible = false;
        this.pageAnimationOn = false;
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
        this.pixelScrollRunning = false;
        this.flingTimer = null;
        this.highlightRow = -1;
        this.repeating = false;
        this.pendingPage = 1;
        this.prevPageMoveTime = 0L;
        this.lastPageMoveTime = 0L;
        this.pageReadTime = 0L;
        this.charReadTimeReal = -1.0f;
        this.charReadTimeAll = -1.0f;
        this.blindLine = 0;
        this.charHeight = 0;
        this.dragY = 0;
        this.layoutDone = false;
        this.genFuriApplied = false;
        this.rubySource = null;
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
        this.speechChunker = null;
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

  private int charWidth;

  private int gridLineWidth;

  private int maxFlingDistance;


  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent event) {
      try {
        activeControl = lastControl = GestureEvent.DOWN;

        resetScrollState(); // stop current scrolling
        touchHandled = false;

        lastDownPoint.set(event.getX(), event.getY()); // keep down point for long-press

        eventDown.set(event.getX(), event.getY());
        eventLast.set(event.getX(), event.getY());

        tapTracker.track(eventLast, lastDownPoint);

        super.onDown(event);
        // Returning true from onDown is required for GestureDetector to deliver the scroll, fling
        // and tap callbacks that follow.
        return true;
      }
      catch (Exception e) {return false;}
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      activeControl = GestureEvent.FLING;
      setRenderState(ImageViewBase.State.DRAG);
      setState(ImageViewBase.State.DRAG);

      if (getFlingTask(TEzViewText.this) != null)
        getFlingTask(TEzViewText.this).flinging = false;

      setFingerCount(e2);
      // Only one-finger flings scroll text.
      if (getFingerCount() != 1)
        return false;

      // check bright control
      int ctlSize = getBrightControlSize();
      // Flings that end inside the brightness strip at the left edge are left to the brightness
      // control.
      if (ctlSize > 0 && MyApp.settings.useBrightControl())
        if (e2.getX() <= ctlSize)
        {
          activeControl = GestureEvent.BRIGHT_CONTROL;
          return false;
        }

      if (getTextLayout(TEzViewText.this, true) != ScrollMode.SCROLL)
        return false;

      if (isAutoScrolling())
        return false;

      // ignore fling if there is a single page only, or it is the first or last page
      boolean fling = true;
      if (isEpubWithImages() || getPageMax() <= 1)
        fling = false;

      if (fling) {
        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();
        // In VERT_RTL the X difference is negated, so a leftward swipe counts as moving toward the
        // start.
        int inc = vertical ? (writingMode == LayoutMode.VERT_RTL ? -1 : 1) : 1;

        if (vertical) { // vertical writing
          // A fling is allowed only when there is room in the swipe's direction. With 100 rows and
          // 20 lines per page, a forward fling needs a row below 80.
          if (diffX * inc > 0)
            fling = getRow() != 0;
          else
            fling = getRow() < getCount() - getPageLine();
        }
        else { // horizontal writing
          if (diffY > 0) // swipe downward
            fling = getRow() != 0;
          else // swipe upward
            fling = getRow() < getCount() - getPageLine();
        }
      }

      // When no fling is possible, the gesture is handed to handleGesture as a swipe, and no
      // scroll task is started.
      if (!fling) {
        // treat this fling as a swipe
        setState(ImageViewBase.State.FLING);
        setRenderState(ImageViewBase.State.FLING);

        lastControl = GestureEvent.FLING;
        cancelAutoScroll();
        resetTouchState();
        touchHandled = true;
        lastControl = GestureEvent.NONE;
        activeControl = GestureEvent.SWIPE;
        setRenderState(ImageViewBase.State.NONE);

        handleGesture(TEzViewText.this, e2);
        return true;
      } else if (Math.abs(velocityX) >= Math.abs(velocityY) * 2 && writingMode == LayoutMode.HORZ)
        return false;

      setState(ImageViewBase.State.FLING);
      setRenderState(ImageViewBase.State.FLING);

      lastControl = GestureEvent.FLING;
      cancelAutoScroll();
      resetTouchState();
      touchHandled = true;
      lastControl = GestureEvent.FLING;

      // The fling task is created on first use and kept for later flings.
      if (getFlingTask(TEzViewText.this) == null)
        setPendingTask(TEzViewText.this, new BlockListener());

      getFlingTask(TEzViewText.this).startFling((int)velocityX, (int)velocityY);

      postAnimation(getFlingTask(TEzViewText.this));
      postInvalidateOnAnimation();
      return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
      try {
        if (lastControl == GestureEvent.SCROLL || lastControl == GestureEvent.FLING)
          return;

        activeControl = GestureEvent.LONG_PRESS;

        setFingerCount(event);
        if (getFingerCount() != 1)
          return;

        setPrefixText("");
        setSuffixText("");

        if (getDragState() != ImageViewBase.State.NONE)
          return;

        if (onListener != null)
          if (isTouchOnText(event)) {
            String uid = getFilePath(true);
            // The text long-press callback runs only when there is a non-empty file path to pass
            // with it.
            if (!uid.isEmpty()) {
              lastControl = GestureEvent.NONE;
              dragLocked = false;
              touchHandled = true;
              resetTouchState();
              onListener.onTextLongPress(event, uid);
              return;
            }
          }

        if (onListener != null && !isClickAndDrag()) {
          if (handleKeymap(event, getMouse().toolType, getMouse().button, TouchGesture.LONG_PRESS, false)) {
            lastControl = GestureEvent.NONE;
            return;
          } else {
            ActionCommand cmd = resolveTouch(TouchGesture.LONG_PRESS, event); // run the defined action (if any)
            if (cmd != ActionCommand.NONE) {
              lastControl = GestureEvent.NONE;
              dragLocked = false;
              resetTouchState();
              touchHandled = true;

              z(cmd);

              if (onListener.onCommandLongPress(event, cmd)) {
                touchHandled = true;
                resetTouchState();
              } else
                longPressTime = 0L;

              if (longPressTime > 0) {
                resetTouchState();
                startLongPressTimer(); // set long-press timer
              }

              return;
            }
          }
        }

        if (onListener != null && !isClickAndDrag() && onListener.onLongPress(event)) {
          lastControl = GestureEvent.NONE;
          dragLocked = false;
          touchHandled = true;
          resetTouchState();
          return;
        }

        super.onLongPress(event);
      } catch (Exception e) {
        return;
      }
    }

    // page commands repeat while the finger stays down
    private void z(ActionCommand cmd) {
      if (cmd == ActionCommand.PAGE_NEXT || cmd == ActionCommand.PAGE_PREV) {
        // The timestamp marks the start of repetition; a nonzero value is what makes onLongPress
        // start the repeat timer.
        longPressTime = System.currentTimeMillis();
        tapAction = cmd;
      } else {
        longPressTime = 0L;
        tapAction = ActionCommand.NONE;
      }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrollX, float scrollY) {
      try {
        setFingerCount(e2);

        // check if the touch-swipe action is enabled
        TouchAction cmd = getTouchSwipeMode();
        if (cmd != TouchAction.NONE)
          {
            // check bright control
            int ctlSize = getBrightControlSize();
            if (ctlSize > 0 && e2.getPointerCount() == 1)
              if (e1.getX() <= ctlSize) {
                resetTouchState();
                lastControl = GestureEvent.BRIGHT_CONTROL;

                int val = handleBrightSwipe(cmd, e2, scrollX, scrollY);
                if (val != 0) {
                  // The value -99999 skips the TTS and auto-scroll adjustments, but the event is
                  // still consumed.
                  if (val != -99999)
                    if (cmd == TouchAction.TTS) {
                      if (handleTtsSwipe(val)) {
                        activeControl = GestureEvent.BRIGHT_CONTROL;
                      }
                    } else if (cmd == TouchAction.AUTO_SCROLL) {
                      if (changeAutoScrollSpeed(val))
                        activeControl = GestureEvent.BRIGHT_CONTROL;
                    }
                  return true;
                }
              }
          }

        activeControl = GestureEvent.SCROLL;

        // two or more fingers
        if (e2.getPointerCount() >= 2) {
          lastControl = GestureEvent.SWIPE;
          return handleTouchMove(TEzViewText.this, e2);
        }

          if (isClickAndDrag()) // click-and-drag is enabled
            return true;

        if (lastControl == GestureEvent.FLING) // currently scrolling
          return false;

        if (getRenderState() == ImageViewBase.State.FLING) {
          setRenderState(ImageViewBase.State.NONE);
          return true;
        }

        // ignore if not scroll layout
        if (getTextLayout(TEzViewText.this, true) != ScrollMode.SCROLL)
          return false;

        double angle = AppUtils.absoluteAngleDegrees(scrollX, scrollY);
        PageTurnMethod m = PageTurnMethod.NONE;

        // Angles from 30 through 30.1 match neither branch, so such a scroll stays NONE and is not
        // consumed.
        if (angle <= 30)
          m = PageTurnMethod.DRAG_HORZ;

        if (angle > 30.1f)
          m = PageTurnMethod.DRAG_VERT;

        if (m == PageTurnMethod.NONE)
          return false;
        else if (m == PageTurnMethod.DRAG_HORZ) {
          if (!vertical)
            return false;
        } else { // DRAG_VERT
          if (vertical)
            return false;
          // Vertical drags are folded into scrollX so that the code below handles a single axis.
          scrollX = scrollY;
        }

        if (lastControl != GestureEvent.SCROLL) {
          if (lastControl == GestureEvent.FLING) {
            resetTouchState();
            return true;
          }

          lastControl = GestureEvent.SCROLL;
        }
        else
          lastControl = GestureEvent.SCROLL;

        if (vertical && writingMode == LayoutMode.VERT_RTL)
          scrollX *= -1; // change the scroll direction

        if (isEpubWithImages())
          return false;

        // The cast drops fractions of a pixel. A move below one pixel gives 0, skips scrollText,
        // and is still reported as handled.
        int diff = (int) scrollX;
        if (diff != 0 && !scrollText(diff))
          return false;

        lastControl = GestureEvent.SCROLL;
        updateScroll();
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    // NOTE: onSingleTapConfirmed() is called after onSingleTapUp()
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
      try {
        // A tap that ends a scroll or fling is swallowed so it does not also trigger a tap action.
        if (lastControl == GestureEvent.SCROLL || lastControl == GestureEvent.FLING)
          return true;

        activeControl = GestureEvent.SINGLE_TAP_CONFIRMED;

        setFingerCount(event);
        if (getFingerCount() != 1)
          return true;

        if (isClickAndDrag())
          return true;

        return super.onSingleTapConfirmed(event);
      } catch (Exception e) {
        return false;
      }
    }

    // NOTE: onSingleTapUp() is called before onSingleTapConfirmed()
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      try {
        // As in onSingleTapConfirmed, a tap that ends a scroll or fling is consumed without
        // acting.
        if (lastControl == GestureEvent.SCROLL || lastControl == GestureEvent.FLING)
          return true;

        activeControl = GestureEvent.SINGLE_TAP_UP;

        setFingerCount(event);
        if (getFingerCount() != 1)
          return true;

        if (isClickAndDrag())
          return true;

        if (isRendering(TEzViewText.this))
          if (handleRenderTap(event, false))
            return true;

        if (event.getPointerCount() == 1) {
          tapTracker.track(eventLast, lastDownPoint);

          if (!isClickAndDrag()) {
            if (onListener != null
                    && handleKeymap(event, getMouse().toolType, getMouse().button, TouchGesture.SINGLE_TAP, false)) {
              lastControl = GestureEvent.NONE;
              return true;
            }

            if (!isClickAndDrag() && handleTouchEvent(TEzViewText.this, event)) {
              lastControl = GestureEvent.NONE;
              dragLocked = false;
              resetTouchState();
              touchHandled = true;
              return true;
            }
          }
        }

        return super.onSingleTapUp(event);
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) { return true; }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
      return true;
    }
  }

  private class BlockListener implements Runnable {
    final ImageViewBase.Scroller scroller = new ImageViewBase.Scroller(getContext());
    /**
     * This starting value is replaced by 0 in startFling before any frame runs.
     */
    int currentOffset = cursorRow;
    boolean flinging = false;
    boolean firstFrame = true;
    int lastDelta = 9999999;
    int frameCount = 0;
    int direction = 0;
    boolean running = false;

    private boolean cancelFling() {
      try {
        // stop any scroll in progress
        if (getPageTurnTask(TEzViewText.this) != null) {
          // Errors from stopFling are ignored so the listener is still cleared.
          try { getPageTurnTask(TEzViewText.this).stopFling(); } catch (Exception e) {}
          setPageTurnTask(TEzViewText.this, null);
        }
        setPageTurnTask(TEzViewText.this, null);

        if (scroller != null) {
          boolean wasFinished = scroller.isFinished();
          flinging = false;
          setState(ImageViewBase.State.NONE);
          if (!wasFinished)
            scroller.forceFinished(true);

          // True is returned only when a running fling was interrupted. Marking the control as
          // FLING then makes the next tap or scroll be ignored.
          if (!wasFinished) {
            activeControl = lastControl = GestureEvent.FLING;
            resetTouchState();
            autoScrolling2 = false;
            return true;
          }

          activeControl = lastControl = GestureEvent.NONE;
        }

        autoScrolling2 = false;
      } catch (Exception e) {}

      return false;
    }

    public boolean stopAndFinish() {
      return stopFling(true);
    }

    public boolean stopFling(boolean doRender) {
      try {
      // stop any scroll in progress
      if (cancelFling()) {
        if (doRender)
          refreshText(TEzViewText.this);

        return true;
      }

        autoScrolling2 = false;
      } catch (Exception e) {}

      return false;
    }

    public void startFling(int velocityX, int velocityY) {
      try {
      setState(ImageViewBase.State.FLING);
      flinging = true;
      firstFrame = true;

      lastDelta = 9999999;
      frameCount = 0;
      // The offset restarts at 0 so the scroller reports only distance moved since the fling
      // began, not an absolute row.
      currentOffset = 0;
      direction = 0;

      int scrollableLength = getTextHeight() * getPageLine();

      // Fling bounds are 15 pages each way from the start; with a text height of 40 and 20 lines
      // per page, that is 800 per page and a range of -12000 to 12000.
      int min = -scrollableLength * 15;
      int max = scrollableLength * 15;

      // start at currentOffset to ignore the effect of current cursorRow
      scroller.fling(currentOffset, currentOffset, velocityX, velocityY, min, max, min, max);
      } catch (Exception e) {}
    }

    public boolean isFlingDone() {
      return (scroller == null || scroller.isFinished() || getFlingTask(TEzViewText.this) == null);
    }

    @Override
    public void run() {
      // This guard stops a nested or repeated call from running while a frame is still in
      // progress; the finally block always clears it.
      if (running)
        return;

      try {
        running = true;

        if (!flinging || scroller == null
                    || getFlingTask(TEzViewText.this) == null
                    || isFlingDone()) {
          scrolling = false;
          stopAndFinish();
          finishScroll();
          return;
        }

        if (scroller.computeScrollOffset()) {
          scrolling = true;
          frameCount++;

          int currX = scroller.getCurrX();
          int currY = scroller.getCurrY();
          // Each frame uses the movement since the previous frame. Horizontal writing uses the
          // negated Y step, so a Y step of -12 scrolls by 12. Vertical writing uses the X step,
          // negated unless the mode is VERT_RTL.
          int dx = currX - currentOffset;
          int dy = currY - currentOffset;

          currentOffset = currY;
          int diff = -dy;

          if (vertical) {
            currentOffset = currX;
            diff = dx;

            if (writingMode != LayoutMode.VERT_RTL)
              diff = -dx;
          }

          // The scroller may not have moved on the first frame, so a zero step there does not end
          // the fling; on later frames it does.
          if (!firstFrame) {
            if (diff == 0) { // no more movement
              flinging = false;
              stopAndFinish();
              finishScroll();
              return;
            }
          }
          else
            firstFrame = false;

          if (diff != 0) {
            if (direction == 0)
              direction = (diff < 0) ? -1 : 1;

            lastDelta = diff; // distance for one redraw
          }

          if (diff != 0)
            if (!scrollText(diff)) {
              flinging = false;
              stopAndFinish();
              finishScroll();
              return;
            }

          // continue scrolling
          TEzViewText.this.postAnimation(this);
        }
        else {
          // exit when the finish position was reached
          flinging = false;
          stopAndFinish();
          finishScroll();
        }
      }
      catch (Exception e) {}
      finally {
        running = false;
      }
    }
  }

  private class AutoScrollTask implements Runnable {
    boolean firstFrame;
    boolean flinging = false;
    /**
     * startScroll resets this to 0, so the cursorRow value is used only if run is called without
     * it.
     */
    int offset = cursorRow;
    int maxDistance = 9999999;
    int lastDelta = 0;
    int frameCount = 0;
    boolean running = false;
    boolean stopped;

    AutoScrollTask() {
      firstFrame = true;
      stopped = false;
    }

    private void rerun() {
      run();
    }

    public boolean stopScroll() {
      try {
        boolean wasStopped = stopped;
        flinging = false;
        stopped = true;
        setState(ImageViewBase.State.NONE);

        // Only the first stop redraws the text and returns true; further calls return false.
        if (!wasStopped) {
          refreshText(TEzViewText.this);
          return true;
        }else
          autoScrolling2 = false;
      } catch (Exception e) {}

      return false;
    }

    public void startScroll(int velocityX, int velocityY) {
      try {
        setState(ImageViewBase.State.FLING);
        flinging = true;
        firstFrame = true;

        maxDistance = 9999999;
        lastDelta = 0;
        offset = 0;
        frameCount = 0;
        stopped = false;
      } catch (Exception e) {}
    }

    public boolean isScrollDone() {
      return (stopped || getAutoScrollTask(TEzViewText.this) == null);
    }

    @Override
    public void run() {
      if (running)
        return;

      try {
        running = true;

        if (!flinging || getAutoScrollTask(TEzViewText.this) == null
                || isScrollDone()) {
          scrolling = false;
          stopScroll();
          finishScroll();
          return;
        }

        scrolling = true;

        if (!firstFrame) {
          flinging = false;
          stopScroll();
          finishScroll();
          return;
        }

        if (!isArrangeReady(TEzViewText.this)) {
          flinging = false;
          stopScroll();
          finishScroll();
          return;
        }

        int charNum = (int) (getHeight() - getPaddingTop() - getPaddingBottom() - getMarginTop() - getMarginBottom()) / getRowHeight(TEzViewText.this);

        int top = scrollTop;

        // While the selection is locked, the task retries on the next animation frame instead of
        // waiting the full delay.
        if (isSelectionLocked(TEzViewText.this))
        {
          postAnimation(this);
          return;
        }

        // Each step moves the text by animationStep pixels; at the end of the text the scroll stops.
        if (!scrollText(animationStep)) {
          postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
          return;
        }

        AutoScrollTask self = this;
        // Auto-scroll steps repeat through the root handler every autoScrollInterval milliseconds (the
        // interval applyPageMode works out for the step), until stopScroll or a failed check ends them.
        getRootHandler().postDelayed(() -> self.rerun(), autoScrollInterval);
      }
      catch (Exception e) {}
      finally {
        running = false;
      }
    }
  }

    /***********************************************************************************/
    //  NESTED CLASS
    /***********************************************************************************/
    
    /**
     * Scrolls the text one line per step while the fling runs.
     */
    public class PageTurnTask implements Runnable
    {
        final ImageViewBase.Scroller scroller = new ImageViewBase.Scroller(TEzViewText.this.getContext());
        int     currentPos = 0;
        int     finalPos   = 0;
        int     startPos   = 0;
        boolean running    = false;
        int direction = 1; // 1 or -1
        int step      = 2; // how much to forward
        
        PageTurnTask(int velocityX)
        {
            this.startFling(velocityX);
        }

        public boolean stopFling()
        {
        	try
        	{
                // When already finished, only the auto-scroll flag is cleared and nothing is
                // scrolled.
                if (this.scroller == null || this.scroller.isFinished())
                {
                    TEzViewText.this.autoScrolling2 = false;
                    return false;
                }
                TEzViewText.this.lastControl = TEzViewText.this.activeControl 
                                     = GestureEvent.NONE;
                this.scroller.forceFinished(true);
                
                // The scroller is already forced finished here, so isDone reports true from now on
                // even if the view still holds this task.
                if (TEzViewText.getPageTurnTask(TEzViewText.this) == null)
                {
                    TEzViewText.this.autoScrolling2 = false;
                    return false;
                }

                if (currentPos < finalPos)
                {
                    // The remaining distance is applied in a single scroll call, signed by
                    // direction.
                    int dy = this.direction * Math.abs(finalPos - currentPos);
                    if (dy != 0)
                    {
                         TEzViewText.this.scrollByLines(dy);
                    }
                }
                return true;
        	}
        	catch (Exception e) {}
        	return false;
        }
        
        public void startFling(int velocityX)
        {
        	try
        	{    
	            this.step = 2;
	            // A positive velocity counts from 0 up to velocityX, a negative one from velocityX
	            // up to 0. Either way currentPos rises toward finalPos and direction carries the
	            // sign. For example, -6 gives startPos -6, finalPos 0 and direction -1.
	            if (velocityX >= 0)
	            {
	            	this.direction = 1;
	                this.startPos  = 0;
	                this.finalPos  = velocityX;
	                this.currentPos = 0;
	            }
	            else
	            {
	            	this.direction  = -1;
	                this.startPos   = velocityX;
	                this.finalPos   = 0;
	                this.currentPos = this.startPos;
	            }
	            // Only the scroller's finished state is read back, by isDone and stopFling; run
	            // advances currentPos on its own.
	            this.scroller.fling(0, 0, 1, 1, this.startPos, this.finalPos, this.startPos, this.finalPos);
        	}
        	catch (Exception e) {}
        }
        
        public boolean isDone()
        {
            return (this.scroller == null || this.scroller.isFinished() || TEzViewText.getPageTurnTask(TEzViewText.this) == null);
        }

        @Override
        public void run()
        {
            // Guards against a re-entrant run. The flag is cleared in finally, so an exception
            // still leaves the task runnable.
            if (this.running) // task already running
            {
                return;
            }

            try
            {
            	this.running = true;
            	if (TEzViewText.getPageTurnTask(TEzViewText.this) == null || this.isDone())
            	{
            		this.stopFling();
            		return;
            	}
                int dy = this.step;
                // Advances by step while that stays within finalPos, otherwise by 1, so the last
                // tick lands exactly on finalPos before passing it. With finalPos 5, the positions
                // 2, 4 and 5 each scroll one line, then 6 ends the fling: 3 lines in all.
                this.currentPos += (this.currentPos + dy <= this.finalPos ? dy : 1);
            	if (this.currentPos <= this.finalPos)
            	{
            		// Scrolls one line whatever the step. The position only measures how long the
            		// fling lasts.
            		TEzViewText.this.scrollByLines(this.direction); // 1 or -1
            		// Reposts itself. The chain ends only through stopFling, once the position
            		// passes finalPos, the scroller finishes or the view no longer holds a page
            		// turn task.
            		TEzViewText.this.postTask(this);
            	}
            	else
            	{
            		this.stopFling();
            	}
            }
            catch (Exception e)
            {
            }
            finally
            {
           		this.running = false;
            }
        }
    }

    /**
     * LayoutBuilder collects the formatting tokens of the text and decides
     * where lines may be broken. It stores no text itself, only positions
     * into the source buffer.
     */
    public class LayoutBuilder
    {
        private final List             lines            = new ArrayList();
        TextBuffer    source           = null;
        List          layouts      = null;
        AttributeMap  cache            = null;
        private       boolean          rebuilt          = false;
        private       boolean          pending          = false;
        private       int              lineCount        = 0;
        /**
         * Wrap type and tag flag are read once, when the builder is created. Later changes to the
         * view settings do not reach it.
         */
        private       SelectionUnit    wordWrapType     = TEzViewText.this.getWordWrapType();
        private       boolean          breakOnSpaces    = TEzViewText.this.isTagEnabled();

        public LayoutBuilder(TextBuffer text, List layouts, AttributeMap linesInfo)
        {
            setSources(text, layouts, linesInfo);
        }

        private void addToken(TextSplitMode token)
        {
        	try
        	{
                // A token at a position already held merges into that entry, so several tags at
                // one offset form a single entry.
                if (!lines.isEmpty())
                {
                    int newIndex = TEzViewText.findIndexInList(TEzViewText.this, lines, token.position);
                    if (newIndex >= 0 && newIndex < lines.size())
                    {
                        ((TextSplitMode)lines.get(newIndex)).merge(token);
                        return;
                    }
                }

                // Otherwise a new entry built from the token goes in at the index searchEntryIndex
                // gives, or at the end when that is negative. Any exception drops the token
                // silently.
                int index = TEzViewText.searchEntryIndex(TEzViewText.this, lines, token.position);
                if (index < 0)
                {
                    lines.add(new TextSplitMode(token));
                    return;
                }
                else
                {
                	lines.add(index, new TextSplitMode(token));
                	return;
                }
        	}
        	catch (Exception e) {}
        }

        private int processToken(TextBuffer source, List layouts, AttributeMap
        		linesInfo, CharUtil tag, int pos, TextSplitMode token, ComputedStyle style,
        		TextBuffer atts, int line)
        {
            // Returns how many source characters the token takes: 1 for plain text and 40 for any
            // tag marker, even when handling the tag throws.
            int len = 0;
            if (tag == CharUtil.NONE)
            {
                len += 1;
                return len;
            }
            token.tag = tag;
            
            try
            {
	            switch (tag)
	            {
	                case IMG: // embedded image found
	                	String tag_uri   = CharUtil.readValue(atts, source, pos);
	                	String long_uri  = FileBrowser.getProgressDialog().lookupPath(tag_uri);
	                	String abs_path  = FileBrowser.getProgressDialog().getCachePath(getContext(), long_uri);
	                	FileBrowser.getProgressDialog().refresh();
	
	                	// Index of the last laid-out line, or 0 when none exist yet.
	                	int lastLine = layouts.size() - 1;
	                	if (lastLine < 0)
	                	{
	                		lastLine = 0;
	                	}
	                
	                	int imgLines = getImageLine(); // predefined size returned
	                	// Lines are reserved only when images are not handled as EPUB images;
	                	// otherwise only the image entry is recorded.
	                	if (!isEpubWithImages())
	                	{    
	                		// EPUB and CHM images are extracted to the cache path when no valid
	                		// cached file exists, so their size can be read. A failed extraction
	                		// is ignored and the predefined height stays.
	                		if ((getFileType() == FileType.EPUB
	                				|| getFileType() == FileType.CHM)
	                			&&
	                		    !FileUtils.isValidFileAge(getContext(), abs_path, 0L))
	                		{
	                			try
	                			{
	                				FileBrowser.getProgressDialog().extractCurrentEntry(getContext(), long_uri, abs_path);
	                			} 
	                			catch (Exception e) {}
	                		}
	                		
	                		/* get its real size */
	                		Point size = BitmapUtils.getImageSizeTimed(getContext(), abs_path, 0L);
	                		if (size != null && size.x > 0 && size.y > 0)
	                		{
	                			imgLines = calcImageLinesForSize(size, lastLine);
	                			// One extra line is added when the image does not start the text.
	                			if (imgLines > 0 && line > 0)
	                			{
	                				imgLines ++;
	                			}
	                		}
	                	                	
	                		if (isPageMode())
	                		{
	                			// An image never reserves more than one page.
	                			if (imgLines > getPageLine())
	                			{
	                				imgLines = getPageLine();
	                			}
	                			// if image shifted into next page, skip the # of lines
	                			
	                			int start_pos = (int)(lastLine / getPageLine()) * getPageLine();
	                			// A page line count of 0 throws in the division above. The catch
	                			// below still counts the tag as 40 characters.
	                			int end_pos    = start_pos + getPageLine() - 1;
	                			int firstLine = lastLine - start_pos;
	                			
	                			if (firstLine + imgLines > getPageLine()) // image spans to next page, skip
	                			{
	                				for (int i = firstLine; i < getPageLine(); i ++) // add 1 line
	                					layouts.add(new LineInfo(pos, true));
	                			}
	                			else if (lastLine + imgLines - 1 > end_pos 
	                					 && imgLines < getPageLine()
	                					)
	                			{
	                				for (int i = lastLine; i <= end_pos; i ++) // add 1 line
	                					layouts.add(new LineInfo(pos, true));
	                			}
	                		}
	                	}
	               	
	                	// Recomputed because the padding above may have added lines, so the image
	                	// entry points at its new first line.
	                	lastLine = layouts.size() - 1;
	                	if (lastLine < 0)
	                	{
	                		lastLine = 0;
	                	}
	                
	                	// This branch returns before the common 40 is added below.
	                	len = 40;
	                	
	                	addImageItem(tag_uri, lastLine, null, 
	                               long_uri, abs_path, token.fontSize);
	                	
	                	if (!isEpubWithImages())
	                	{
	                		// Reserves imgLines + 1 blank lines, each pointing past the marker;
	                		// imgLines 3 gives 4 lines.
	                		for (int i = 0; i <= imgLines; i++)  // add blank lines to store images
	                		{
	                			layouts.add(new LineInfo(pos + len, true));
	                		}
	                	}
	                	return len;
	                case SECTION:
	                	linesInfo.addAnchor(CharUtil.readValue(atts, source, pos), pos);
	                	break;
	                case EZVIEW_TOC:
	                	// Generated anchors are numbered by the order of TOC markers in this
	                	// builder, starting at 0.
	                	linesInfo.addAnchor("{$ezview$}_" + lineCount, pos);
	                	lineCount ++;
	                	break;
	                case RESET:
	                	token.reset();
	                	// Position and tag are set after reset so the entry still sits at this
	                	// marker.
	                	token.position  = pos;
	                	token.tag = tag;
	                	addToken(token);
	                	break;
	                case FONT_BEG:
	                	token.position  = pos;
	                	token.tag  = tag;
	                	
	                	CharUtil.readValue(atts, source, pos);
	                	HtmlParser.decodeStyleFrom(style, atts);
	                	applyStyle(token, style);
	                	addToken(token);
	                	
	                    break;
	                case FONT_END:
	                	token.position  = pos;
	                
	                	CharUtil.readValue(atts, source, pos);
	                	HtmlParser.decodeStyleFrom(style, atts);
	                	applyStyle(token, style);
	                
	                	token.position  = pos;
	                	addToken(token);
	                    break;
	                case ASIDE_BEG:
	                	token.position  = pos;
	                	token.aside = true;
	                	addToken(token);
	                    break;
	                case ASIDE_END:
	                	token.position  = pos;
	                	token.aside = false;
	                	addToken(token);
	                
	                	token.position  = pos;
	                    break;
	                case CMT_BEG:
	                	String mark_id   = CharUtil.readValue(atts, source, pos);
	                	String mark_text = getPageSource().getNotes().getNoteText(mark_id);
	                	// Only a note with text opens a comment entry and asks for a redraw.
	                	if (!mark_text.isEmpty())
	                	{
		                	TEzViewText.setRedrawPending(TEzViewText.this, true);
		                	
		                	token.position  = pos;
		                	token.isLink = true;
		                	token.commentId = mark_id;
		                	token.linkTarget = mark_text;
		                	addToken(token);
	                	}
	                    break;
	                case CMT_END:
	                	token.position  = pos;
	                	token.isLink = false;
	                	// Clears id and text so later entries carry no note.
	                	token.commentId = "";
	                	token.linkTarget = "";
	                	addToken(token);
	                    break;
	                default:
	                    break;
	            }
            } 
            catch (Exception e) {} // per call
            len += 40;
            return len;
        }
        
        private void clearTokens()
        {
        	lines.clear();
        }
        
        private int breakChar(TextBuffer textBuf, List layouts, int
        		startPos, int minPos, boolean backward, int depth, int endPos)
        {
            try
            {
                int prevLineIndex = 0;
                this.rebuilt = false;
                // rebuilt reflects only the latest call. It becomes true only when a break falls
                // between two wide characters and the character after is wide too.
                if (startPos < 0)
                {
                    startPos = 0;
                }
                if (textBuf != null && layouts != null)
                {
                    // Positions before minPos or at the last character are returned unchanged,
                    // with no break searched.
                    if (startPos < minPos)
                    {
                        return startPos;
                    }
                    if (startPos < 0)
                    {
                        return startPos;
                    }
                    if (startPos >= textBuf.size() - 1)
                    {
                        return startPos;
                    }

                    boolean tagged = this.breakOnSpaces;
                    if (tagged)
                    {
                        // skip over embedded tag markers (40 chars each)
                        if (CharUtil.isMarkerEnd(textBuf.chars, startPos))
                        {
                            // At a tag end, steps back one 40-character marker.
                            startPos -= 40;
                        }
                        else if (CharUtil.isInMarker(textBuf.chars, startPos, textBuf.size()))
                        {
                            // Inside a tag, steps forward a marker at a time until outside it or
                            // at the end of the buffer.
                            do
                            {
                                startPos += 40;
                            }
                            while (startPos < textBuf.size()
                                   && CharUtil.isInMarker(textBuf.chars, startPos, textBuf.size()));
                        }
                    }

                    SelectionUnit wrapType = this.wordWrapType;
                    if (wrapType == SelectionUnit.CHAR)
                    {
                        if (TEzViewText.isReady(TEzViewText.this) && isWordChar(textBuf.chars[startPos]))
                        {
                            char cp = textBuf.chars[startPos];
                            // Only ASCII word characters that are not split characters search
                            // backward. Others break in place: shifted by one around tags, or
                            // stepped back one when backward.
                            if (cp < '\u0080' && !isSplitChar(cp))
                            {
                                if (!layouts.isEmpty())
                                {
                                    LineInfo prevLine = (LineInfo)layouts.get(layouts.size() - 1);
                                    prevLineIndex = prevLine.start;
                                }

                                int i = startPos - 1;
                                // The backward scan never passes the start of the last laid-out
                                // line.
                                while (i >= 0 && i > prevLineIndex)
                                {
                                    if (tagged && CharUtil.isMarkerEnd(textBuf.chars, i))
                                    {
                                        // Jumps over a whole tag marker rather than breaking
                                        // inside it.
                                        startPos = i - 40;
                                        i = startPos;
                                        continue;
                                    }
                                    if (!TEzViewText.isReady(TEzViewText.this) || !TextUtils2.isWideChar(textBuf.chars[i]))
                                    {
                                        return i;
                                    }
                                    if (i > 0 && i < textBuf.size() - 1)
                                    {
                                        int prev = i - 1;
                                        if (TextUtils2.isWideChar(textBuf.chars[prev]))
                                        {
                                            this.rebuilt = TextUtils2.isWideChar(textBuf.chars[i + 1]);
                                            return prev;
                                        }
                                    }
                                    i = previousChar(textBuf, endPos, i, true);
                                }
                                return startPos;
                            }

                            if (tagged)
                            {
                                if (CharUtil.isInMarker(textBuf.chars, startPos, textBuf.size()))
                                {
                                    startPos -= 1;
                                }
                                else if (CharUtil.isMarkerEnd(textBuf.chars, startPos))
                                {
                                    startPos += 1;
                                }
                                else if (backward)
                                {
                                    startPos = previousChar(textBuf, endPos, startPos, true);
                                }
                            }
                            else if (backward)
                            {
                                startPos = previousChar(textBuf, endPos, startPos, true);
                            }
                            return startPos;
                        }
                    }
                    else if (wrapType == SelectionUnit.ENG_WORD
                             ? isWordChar(textBuf.chars[startPos])
                             : wrapType == SelectionUnit.ALL_WORD)
                    {
                        // This branch is reached for ENG_WORD only when startPos holds a word
                        // character, and always for ALL_WORD.
                        int prevLine = !layouts.isEmpty()
                                       ? ((LineInfo)layouts.get(layouts.size() - 1)).start
                                       : 0;

                        CharType type = classifyChar(textBuf.chars[startPos], false);
                        int i = startPos - 1;
                        // Looks back at most 11 characters, and not past the start of the last
                        // line. It breaks where the character class changes or a quote character
                        // is kept; if neither is found, startPos is returned.
                        while (i >= 0 && i >= startPos - 11 && i > prevLine)
                        {
                            if (tagged && CharUtil.isInMarker(textBuf.chars, i, textBuf.size()))
                            {
                                i -= 40;
                                startPos = i;
                                continue;
                            }
                            if (classifyChar(textBuf.chars[i], false) != type)
                            {
                                CharType split = CharType.SPLIT;
                                return i;
                            }
                            if (TextUtils2.keepQuote(textBuf.chars[i]) != '\0')
                            {
                                return i;
                            }
                            i = previousChar(textBuf, endPos, i, true);
                        }
                    }
                }
            }
            catch (Exception e) {}
            // On any exception, the position as adjusted so far is returned.
            return startPos;
        }

        private void applyStyle(TextSplitMode token, ComputedStyle style)
        {
        	// Only fields the style sets override the token; NONE keeps the value carried from
        	// earlier tags.
        	if (style.bold != StyleFlag.NONE)
            {
                token.bold = (style.bold == StyleFlag.TRUE);
            }
            if (style.fontSize != StyleFlag.NONE)
            {
            	// TRUE maps to BIG_SIZE; any other value is used as the size itself.
            	token.fontSize = ((style.fontSize == StyleFlag.TRUE) ? StyleFlag.BIG_SIZE : style.fontSize);
            }
            if (style.italic != StyleFlag.NONE)
            {
            	token.italic = (style.italic == StyleFlag.TRUE);
            }
            if (style.decoration != StyleFlag.NONE)
            {
            	token.decoration = style.decoration;
            }
            if (style.strikeThrough != StyleFlag.NONE)
            {
            	token.strikeThrough = (style.strikeThrough == StyleFlag.TRUE);
            }
            if (style.aside != StyleFlag.NONE)
            {
            	token.aside = (style.aside == StyleFlag.TRUE);
            }
            if (style.fontStyle != StyleFlag.NONE)
            {
            	token.fontStyle = style.fontStyle;
            }
            
            // fontFace and spacing are always replaced, even when the style leaves them unset.
            token.fontFace = style.fontFace;

            if (style.comment != StyleFlag.NONE)
            {
            	token.comment = (style.comment == StyleFlag.TRUE);
            }

            // Negative margins leave the token's margins unchanged.
            if (style.marginLeft >= 0)
            {
            	token.marginLeft = style.marginLeft;
            }
            if (style.marginRight >= 0)
            {
            	token.marginRight = style.marginRight;
            }
            // A color of -9 leaves the token's color unchanged.
            if (style.color != -9)
            {
            	token.color = style.color;
            }
            
            if (style.align != TextAlign.NONE)
            {
            	token.align = style.align;
            }
            
            token.spacing = style.spacing;
            // An indentLevel of 2 leaves the token's indent unchanged.
            if (style.indentLevel != 2)
            {
            	token.indentLevel = style.indentLevel;
            }
        }

        private int previousChar(TextBuffer textBuf, int endPos, int startPos, boolean backward)
        {
            // Steps back exactly one character; the other parameters are not used.
            return startPos - 1;
        }

        // Splits the source text into lines, handling inline tags as they are met.
        private void layoutLines() {
            try {
                float indentOffset = getIndent() ? getFirstLineIndent() : 0f;
                float contentWidth = vertical ? viewMaxHeight : viewMaxWidth;
                // A width of at most 1 is raised to 1 so the fit test never compares against zero
                // or negative space.
                if (contentWidth <= 1f) contentWidth = 1f;
                float currentWidth = indentOffset + 0f;
                int length = source.size();

                TextSplitMode mCacheTagAttr = new TextSplitMode();
                ComputedStyle styleInstance = new ComputedStyle();

                TextBuffer mCacheTagValue = new TextBuffer();
                CharUtil tagType = CharUtil.NONE;
                boolean enableTags = breakOnSpaces;

                // mCacheTagAttr carries the current style across tags and starts from the option
                // wrap mode and the view background colour.
                mCacheTagAttr.wrapMode = getOption().wrapMode;
                mCacheTagAttr.backColor = backColorInt;

                // skip leading line feeds, stopping at the first tag
                int startPos = 0;
                while (true) {
                    // Only the first 2048 chars are searched; if they are all line feeds, or the
                    // text is empty, layout starts at 0.
                    if (startPos >= 2048 || startPos >= source.size()) {
                        startPos = -1;
                        break;
                    }
                    if (enableTags && CharUtil.isMarkerStart(source.chars, startPos, source.size())) break;
                    if (source.chars[startPos] != '\n') break;
                    startPos++;
                }

                if (startPos < 0) startPos = 0;

                // In this mode only image tags are laid out and text is skipped; the early return
                // still runs the finally block.
                if (isEpubWithImages()) {
                    layouts.clear();
                    if (enableTags) {
                        tagType = CharUtil.NONE;
                        int pos = startPos;
                        // only image tags are looked for here
                        while (pos < length && pos >= 0 && pos < 16384) {
                            if (!(enableTags && CharUtil.isMarkerStart(source.chars, pos, source.size()))) {
                                pos++;
                                continue;
                            }
                            tagType = CharUtil.typeOf(source.chars, pos);
                            if (tagType == CharUtil.IMG) {
                                try {
                                    TEzViewText.setDrawnAny(TEzViewText.this, true);
                                    getOption().hasImage = true;
                                    String path = CharUtil.readValue(mCacheTagValue, source, pos);
                                    String title = PageRepository.getInstance().findTitle(path);
                                    String name = PageRepository.getInstance().findTarget(path);
                                    int last = layouts.size() - 1;
                                    int index = last < 0 ? 0 : last;
                                    // An empty target means the path itself names the entry and
                                    // the findTitle result is kept; otherwise the title is
                                    // reloaded for the target.
                                    if (name.isEmpty()) {
                                        name = path;
                                    } else {
                                        title = PageRepository.getInstance().loadTitle(getContext(), name);
                                    }
                                    addImageItem(path, index, null, name, title, StyleFlag.FALSE);
                                } catch (Exception e) {
                                }
                                // The image gets its own line even when the lookup above throws.
                                addLineWithFlag(pos, true);
                            }
                            pos += 40;
                        }
                    }
                    // Guarantees at least one line when no image tag was found.
                    if (layouts.isEmpty()) {
                        addLine(startPos);
                    }
                    return;
                }

                addLine(startPos);

                mCacheTagAttr.position = startPos;
                addToken(mCacheTagAttr);

                // Leading spaces and tabs after a line feed are dropped when either trim-left or
                // indent is on.
                boolean useCustomTrimLeft = trimLines && (getTrimLeft() || getIndent());
                getTrimRight();

                // mAddLineFlag picks the line feed rule below. At 0 every line feed makes a line;
                // at 1 a line feed after words makes one line; above 1 it makes two or more. A
                // line feed on a line with no words only bumps pendingNewlines, which is spent at
                // the next line feed that follows words.
                int mAddLineFlag = TEzViewText.getLineCount(TEzViewText.this);

                int idx = startPos;
                int breakOpportunity = idx;
                float lastCharWidth = 0f;
                int wordCount = 0;
                int pendingNewlines = 0;
                float maxTrainhtimage = 0.0f;
                float maxbackcolor = 0.0f;
                boolean hasImage2 = false;
                float linspacing = 0.0f;
                boolean has_backcolor = false;

                boolean isFirstLine = true;

                mainLoop:
                while (idx < length && length > 0) {

                    char c = source.chars[idx];
                    // A carriage return is dropped so CR LF counts as a single line feed.
                    if (c == '\r') {
                        idx++;
                        continue;
                    }
                    if (c == '\n') {
                        idx++;

                        if (0 == mAddLineFlag) {
                            addLineWithFlag(idx, true);
                            breakOpportunity = idx;
                            pendingNewlines = 0;
                        } else if (wordCount == 0) {
                            pendingNewlines++;
                        } else if (mAddLineFlag <= 1) {
                            addLineWithFlag(idx, true);
                            breakOpportunity = idx;
                        } else {
                            // Above 2 the line count is pendingNewlines + 1 clamped to 1..3, e.g.
                            // two pending blank lines give 3; at exactly 2 the count is always 2.
                            int nlc = pendingNewlines + 1;
                            int lineFeeds = 2;
                            if (nlc < 2) nlc = 1;
                            if (nlc > 3) nlc = 3;
                            if (mAddLineFlag <= 1) nlc = 1;

                            if (mAddLineFlag == 2) {
                                if (nlc > 3) lineFeeds = 3;
                            } else {
                                lineFeeds = nlc;
                            }

                            for (int i = 0; i < lineFeeds; i++) {
                                addLineWithFlag(idx, true);
                                breakOpportunity = idx;
                            }
                            pendingNewlines = 0;
                        }

                        tagType = CharUtil.NONE;
                        int endPos = idx;

                        linspacing = lastCharWidth;
                        hasImage2 = false;
                        has_backcolor = false;
                        // After a line feed, tags and, when trimming, spaces and tabs at the start
                        // of the next line are consumed; a further line feed stops the scan so the
                        // main loop counts it.
                        while (true) {
                            if (idx < length) {
                                if (enableTags && CharUtil.isMarkerStart(source.chars, idx, source.size())) {
                                    tagType = CharUtil.typeOf(source.chars, idx);
                                    styleInstance.setActive(true);
                                    int consumed = processToken(source, layouts, cache, tagType, idx, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);

                                    // The head and tail extras come from the first tag on a line
                                    // that yields a positive value; later tags cannot change them
                                    // until the flags are cleared at the next line.
                                    if (false == hasImage2 && mCacheTagAttr.headStyle >= 0) {
                                        maxTrainhtimage = TEzViewText.getLineHeightOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxTrainhtimage > 0.0f) hasImage2 = true;
                                    }
                                    if (false == has_backcolor && mCacheTagAttr.tailStyle >= 0) {
                                        maxbackcolor = TEzViewText.getLineWidthOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxbackcolor > 0.0f) has_backcolor = true;
                                    }

                                    linspacing = TEzViewText.getLineSpacingOf(TEzViewText.this, mCacheTagAttr);
                                    idx += consumed;
                                    endPos += consumed;

                                    lastCharWidth = linspacing;
                                    continue;
                                }
                                if (useCustomTrimLeft && TextUtils2.isSpaceOrTab(source.chars[idx])) {
                                    idx++;
                                    endPos++;
                                    continue;
                                }
                                if (source.chars[idx] == '\n') {
                                    break;
                                }
                            }
                            idx = endPos;
                            break;
                        }

                        // After a line feed the width restarts at the first-line indent, but after
                        // a wrap it restarts at 0, so the indent only applies to lines that follow
                        // a line feed.
                        currentWidth = indentOffset;
                        wordCount = 0;

                    } else {
                        tagType = CharUtil.NONE;
                        int endPos = idx;

                        boolean atNewline;
                        // Tags before the next word are consumed first; reaching a line feed
                        // returns to the main loop without measuring anything.
                        while (true) {
                            if (idx < length) {
                                if (enableTags && CharUtil.isMarkerStart(source.chars, idx, source.size())) {
                                    tagType = CharUtil.typeOf(source.chars, idx);
                                    styleInstance.setActive(true);
                                    int consumed = processToken(source, layouts, cache, tagType, idx, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);

                                    if (false == hasImage2 && mCacheTagAttr.headStyle >= 0) {
                                        maxTrainhtimage = TEzViewText.getLineHeightOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxTrainhtimage > 0.0f) hasImage2 = true;
                                    }
                                    if (false == has_backcolor && mCacheTagAttr.tailStyle >= 0) {
                                        maxbackcolor = TEzViewText.getLineWidthOf(TEzViewText.this, mCacheTagAttr);
                                        if (maxbackcolor > 0.0f) has_backcolor = true;
                                    }
                                    linspacing = TEzViewText.getLineSpacingOf(TEzViewText.this, mCacheTagAttr);

                                    idx += consumed;
                                    endPos += consumed;

                                    lastCharWidth = linspacing;
                                    continue;
                                }
                                if (source.chars[idx] == '\n') {
                                    atNewline = true;
                                    break;
                                }
                            }
                            idx = endPos;
                            atNewline = false;
                            break;
                        }
                        if (atNewline) continue;

                        int word = measureChars(source.chars, idx, length);
                        float w = charsWidth(source.chars, idx, word, mCacheTagAttr.textStyle, mCacheTagAttr.boldFlag, mCacheTagAttr.italicFlag, mCacheTagAttr.underlineFlag);
                        // Zero-width characters are skipped one at a time and never count as a
                        // word.
                        if (w <= 0.0f) {
                            idx++;
                            continue;
                        }

                        // A word fits only while the sum stays strictly under contentWidth. E.g.
                        // currentWidth 100, linspacing 2, w 30 and no extras against 132 sums to
                        // 132, an exact fit handled below; w 31 overflows.
                        float total = currentWidth + linspacing + w + maxTrainhtimage + maxbackcolor;
                        if (total < contentWidth) {
                            wordCount++;
                            currentWidth += w;
                            idx += word;
                            continue;
                        }

                        boolean overflow;
                        // On overflow the word is not consumed and adds no width; on an exact fit
                        // it is consumed and stays on this line.
                        if (total > contentWidth) {
                            w = 0.0f;
                            overflow = true;
                        } else {
                            wordCount++;
                            idx += word;
                            overflow = false;
                        }
                        currentWidth += w;

                        boolean endsAtNewline;
                        if (!overflow) {
                            // the word fills the line exactly: take the tags that follow it
                            int tagEnd = idx;
                            while (true) {
                                if (idx < length) {
                                    if (enableTags && CharUtil.isMarkerStart(source.chars, idx, source.size())) {
                                        tagType = CharUtil.typeOf(source.chars, idx);
                                        styleInstance.setActive(true);
                                        int consumed = processToken(source, layouts, cache, tagType, idx, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);

                                        if (false == hasImage2 && mCacheTagAttr.headStyle >= 0) {
                                            maxTrainhtimage = TEzViewText.getLineHeightOf(TEzViewText.this, mCacheTagAttr);
                                            if (maxTrainhtimage > 0.0f) {
                                                // Only in this exact-fit path are the extras added
                                                // to currentWidth itself, because the word is
                                                // already counted.
                                                currentWidth += maxTrainhtimage;
                                                hasImage2 = true;
                                            }
                                        }
                                        if (false == has_backcolor && mCacheTagAttr.tailStyle >= 0) {
                                            maxbackcolor = TEzViewText.getLineWidthOf(TEzViewText.this, mCacheTagAttr);
                                            if (maxbackcolor > 0.0f) {
                                                currentWidth += maxbackcolor;
                                                has_backcolor = true;
                                            }
                                        }

                                        linspacing = TEzViewText.getLineSpacingOf(TEzViewText.this, mCacheTagAttr);
                                        idx += consumed;
                                        tagEnd += consumed;

                                        lastCharWidth = linspacing;
                                        continue;
                                    }
                                    if (source.chars[idx] == '\n') {
                                        endsAtNewline = true;
                                        break;
                                    }
                                }
                                idx = tagEnd;
                                endsAtNewline = false;
                                break;
                            }
                        } else {
                            // A non-negative result is a position to jump to; the tags between idx
                            // and it are processed so the style state is current there.
                            int next = TEzViewText.computeLineSpacing(TEzViewText.this, source, idx, word, enableTags);
                            if (next >= 0) {
                                try {
                                    if (enableTags) {
                                        int trn = idx;
                                        while (trn <= next) {
                                            tagType = CharUtil.typeAt(source, trn);
                                            if (tagType == CharUtil.NONE) {
                                                trn++;
                                                continue;
                                            }
                                            styleInstance.setActive(true);
                                            trn += processToken(source, layouts, cache, tagType, trn, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                idx = next;
                                if (idx >= length || source.chars[idx] == '\n') {
                                    // Reaching the end or a line feed here closes the line and
                                    // leaves the line feed for the main loop.
                                    addEntry(idx, isFirstLine, false, false);
                                    continue;
                                }
                            }
                            endsAtNewline = false;
                        }

                        if (endsAtNewline || idx >= length) continue;
                        char ch = source.chars[idx];
                        if (ch == '\n') continue;

                        boolean keepEntry = false;
                        // A space or tab at the wrap point ends the line right there, unless CHAR
                        // is selected, in which case a break position is searched as for other
                        // characters.
                        if (wordWrapType == SelectionUnit.CHAR || !TextUtils2.isSpaceOrTab(ch)) {
                            int breakPos = findBreakPosition(source, layouts, idx - word, breakOpportunity, overflow, word, startPos);
                            if (breakPos >= 0) {
                                keepEntry = false;
                                boolean readable = true;
                                char breakChar = 0;
                                // A breakPos outside the buffer leaves idx unchanged.
                                try {
                                    breakChar = source.chars[breakPos];
                                } catch (Exception e) {
                                    readable = false;
                                }
                                if (readable) {
                                    int newPos;
                                    // After an ASCII character the break goes just past it; any
                                    // other character starts the next line itself. A break past
                                    // idx on overflow (ASCII case) or before idx (other case) is
                                    // ignored and idx is kept.
                                    if (breakChar < '\u0080') {
                                        breakPos++;
                                        if (overflow && idx < breakPos) {
                                            newPos = idx;
                                            keepEntry = false;
                                        } else {
                                            wordCount += breakPos - idx;
                                            keepEntry = rebuilt;
                                            newPos = breakPos;
                                        }
                                    } else if (breakPos - idx < 0) {
                                        newPos = idx;
                                        keepEntry = false;
                                    } else {
                                        wordCount += breakPos - idx;
                                        keepEntry = rebuilt;
                                        newPos = breakPos;
                                    }

                                    // the line ends before the current position: replay the tags in between
                                    if (enableTags && idx != breakPos && breakPos < idx) {
                                        try {
                                            while (breakPos <= idx) {
                                                tagType = CharUtil.typeAt(source, breakPos);
                                                if (tagType != CharUtil.NONE) {
                                                    styleInstance.setActive(true);
                                                    processToken(source, layouts, cache, tagType, breakPos, mCacheTagAttr, styleInstance, mCacheTagValue, mAddLineFlag);
                                                    breakPos += 40;
                                                } else {
                                                    breakPos++;
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    idx = newPos;
                                }
                                if (idx >= length || source.chars[idx] == '\n') continue;
                            }
                        }

                        addEntry(idx, isFirstLine, false, keepEntry);
                        breakOpportunity = idx;
                        currentWidth = 0.0f;
                        pendingNewlines = 0;
                        hasImage2 = false;
                        linspacing = 0.0f;
                        has_backcolor = false;
                    }

                    isFirstLine = false;
                }

                if (idx < length - 1) {
                    addLineWithFlag(source.size(), true);
                }

            } catch (OutOfMemoryError t) {
                // layout stays as far as it got
            } catch (Exception e4) {
                // layout stays as far as it got
            } finally {
                // Runs after every exit, including the early return and swallowed errors, so the
                // cursor row and the listener see the layout as far as it got; listener errors are
                // swallowed.
                refreshAll();
                updateTextInfo();
                TEzViewText.this.cursorRow = getRowToPosition();
                ReaderCallback callback = TEzViewText.this.onListener;
                if (callback != null) {
                    try {
                        callback.onClose();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Defaults come from the view's current settings. The with methods override them
         * afterwards.
         */
        public LayoutBuilder() {
            this.lineCount = 0;
            this.wordWrapType = getWordWrapType();
            this.breakOnSpaces = isTagEnabled();
        }

        public final void addLine(int lineInfo) {
            this.addLineWithFlags(lineInfo, false, false);
        }

        public final void addLineWithFlag(int lineInfo, boolean spaced) {
            this.addLineWithFlags(lineInfo, spaced, false);
        }

        public final void addLineWithFlags(int start, boolean end, boolean space) {
            this.addEntry(start, end, space, false);
        }

        /**
         * layouts must be set through setSources before any add call.
         */
        public final void addEntry(int start, boolean end, boolean spaced, boolean u2) {
            LineInfo il = new LineInfo(start, end, spaced, u2);
            this.layouts.add(il);
        }

        /**
         * Order matters: whitespace is tested first, then letters, then digits. '.', ',', '-' and
         * '+' count as NUMBER so they group with digits. Other characters below 128 are SPEC, 128
         * to 255 are ASCII, and anything above is DBCS.
         */
        public CharType classifyChar(char c, boolean b) {
            if (this.isSplitChar(c)) {
                return CharType.SPLIT;
            } else if (TextUtils2.isAsciiOrFullwidthLetter(c, b)) {
                return CharType.ALPHA;
            } else if (TextUtils2.isDigitChar(c, b)) {
                return CharType.NUMBER;
            } else if (c != '.' && c != ',' && c != '-' && c != '+') {
                if (c < 128) {
                    return CharType.SPEC;
                } else {
                    return c <= 255 ? CharType.ASCII : CharType.DBCS;
                }
            } else {
                return CharType.NUMBER;
            }
        }

        /**
         * CR and LF count as word characters here, unlike isSplitChar.
         */
        boolean isWordChar(char c3) {
            return
                    c3 >= 'a' && c3 <= 'z' ? true
                    : c3 >= 'A' && c3 <= 'Z' ? true
                    : c3 == '\r' ? true
                    : c3 == '\n';
        }

        boolean isSplitChar(char c3) {
            return c3 == '\t' ? true : TextUtils2.isNewlineOrSpace(c3);
        }

        /**
         * Each guard below returns without touching state. Line offsets are cleared only once
         * every precondition passes.
         */
        public void layoutText() {
            if (this.source == null) {
            } else if (this.layouts == null) {
            } else if (this.cache == null) {
            } else if (isLoading()) {
            } else if (isTocReady()) {
            } else if (TEzViewText.this.getFileName().isEmpty()) {
            } else if (this.source.size() <= 0) {
            } else {
                this.pending = isLayoutPending();
                drawEnabled = MyApp.settings.isSinglePage();
                cursorRow = -1;
                autoScrolling2 = false;
                // Offsets are cleared before the client-size check, so a zero-sized view leaves
                // them empty rather than stale.
                TEzViewText.getLineOffsets(TEzViewText.this).clear();
                refreshAll();
                if (TEzViewText.this.clientWidth <= 0.0F) {
                } else if (TEzViewText.this.clientHeight <= 0.0F) {
                } else {
                    updateTextInfo();
                    // These are cleared in place. The lists are the caller's objects from
                    // setSources, so the caller sees the reset.
                    this.layouts.clear(); // 레이아웃 정보만 제거
                    this.cache.clear();
                    clearTokens();
                    this.lineCount = 0;
                    // The buffer is checked only when a forced spacing mode is set.
                    if (TEzViewText.this.getTextArrange_ForceLineType() != SpacingMode.NONE) {
                        TEzViewText.this.checkBuffer(this.source);
                    }
                    layoutLines();
                    // Offsets are cleared again because refreshAll and layoutLines run in between,
                    // before being replaced with this builder's lines.
                    TEzViewText.getLineOffsets(TEzViewText.this).clear();
                    TEzViewText.getLineOffsets(TEzViewText.this).addAll(this.lines);
                }
            }
        }

        public void prepareAndLayout(TextBuffer src, List dst, AttributeMap cache) {
            this.setSources(src, dst, cache);
            System.currentTimeMillis();
            this.layoutText();
            System.currentTimeMillis();
        }

        public void setSources(TextBuffer s, List l, AttributeMap a) {
            this.source = s;
            this.layouts = l;
            this.cache = a;
        }

        public LayoutBuilder withMultiline(boolean v) {
            this.breakOnSpaces = v;
            return this;
        }

        public LayoutBuilder withWordWrapType(SelectionUnit v) {
            this.wordWrapType = v;
            return this;
        }

        public LayoutBuilder setUnit(SelectionUnit v) {
            return withWordWrapType(v);
        }

        /** Whether leading blanks of a line may be dropped (the view's trim setting still decides). */
        private boolean trimLines = true;

        public LayoutBuilder setTrim(boolean trim) {
            this.trimLines = trim;
            return this;
        }

        /** Lays the source out into the line list. */
        public void build() {
            layoutText();
        }
    }

    private int rowOffset;
    private boolean scrollPending;
    private String currentText;
    private boolean selectionActive;

    /** Whether text is being marked (the selection handles are up). */
    public boolean isSelectionActive() {
        return selectionActive;
    }

    /** Drops the selection: no marked range, text or word. */
    public void clearSelection() {
        selectionActive = false;
        hasSelection = false;
        selectionText = "";
        selectionWord = "";
    }
    private boolean highlightActive;

    /** An image a page item draws, released with the item's blocks. */
    static final class ImageBlock {
        Bitmap image;
    }

    private class PageItem {
        protected Bookmark pageRef = null;
        protected int pageIndex = -1;
        protected boolean ready = false;
        public int flags = 0;

        public Bitmap getBitmap() {
            return this.pageRef == null ? null : this.pageRef.getBitmap();
        }

        public Bitmap loadBitmap() {
            return null;
        }

        public void onBitmapLoaded(Bitmap b) { }

        public Bookmark getPageRef() {
            return this.pageRef;
        }

        public int getPageIndex() {
            return this.pageIndex;
        }

        public SerialTaskQueue getPainter() {
            return TEzViewText.getPagerHandler(TEzViewText.this);
        }

        public int getHeight2() {
            // With no page reference the size is 1 rather than 0. A loaded bitmap's size takes
            // priority over the reference's stored height, and the same holds for width.
            return this.pageRef == null ? 1 : this.getBitmap() != null ? this.getBitmap().getHeight() : this.pageRef.height;
        }

        public boolean isReady() {
            return this.ready;
        }

        public void release() {
            this.reset();
            this.pageRef = null;
        }

        /**
         * reset keeps pageRef. Only release drops it as well.
         */
        public void reset() {
            this.pageIndex = -1;
            this.ready = false;
        }

        public void setReady(boolean b) {
            this.ready = b;
        }

        public void setPageRef(Bookmark bmk) {
            this.pageRef = bmk;
        }

        public void setPageIndex(int index) {
            this.pageIndex = index;
        }

        public int getWidth2() {
            return this.pageRef == null ? 1 : this.getBitmap() != null ? this.getBitmap().getWidth() : this.pageRef.width;
        }

        /** Lines the image is moved up by (its first line above the page). */
        public int lineOffset = 0;
        protected final ImageBlock block = new ImageBlock();

        public ImageBlock getBlock() {
            return block;
        }

        /** The row the item stands at (its page index). */
        public int getLoadedPos() {
            return this.pageIndex;
        }

        /** A big image is drawn across the text width. */
        public boolean isFitWidth() {
            return bigSize;
        }

        /** Where the last run drawn for this item was laid. */
        protected final LayoutTrace trace = new LayoutTrace();
        protected boolean bigSize = false;
        protected boolean cancelled = false;
        protected long lastUsed = 0;
        protected String text = null;
        protected int offset = 0, length = 0;

        public int getIndex() {
            return this.pageIndex;
        }

        public void setIndex(int index) {
            this.pageIndex = index;
        }

        /** The row the item stands at; the item lists are sorted by it. */
        public int getPosition() {
            return this.pageIndex;
        }

        public void setPosition(int position) {
            this.pageIndex = position;
        }

        public int getLine() {
            return this.pageIndex;
        }

        public void setBigSize(boolean big) {
            this.bigSize = big;
        }

        public Bookmark getImage() {
            return this.pageRef;
        }

        public String getSource() {
            return this.pageRef == null ? "" : this.pageRef.getName();
        }

        public void setBitmap(Bitmap bitmap) {
            if (this.pageRef != null) {
                this.pageRef.setBitmap(bitmap);
            }
        }

        public int getImageWidth() {
            return getWidth2();
        }

        public int getImageHeight() {
            return getHeight2();
        }

        /** Marks the item as just used. */
        public void touch() {
            this.lastUsed = System.currentTimeMillis();
        }

        public void cancel() {
            this.cancelled = true;
        }

        public void recycle() {
            Bitmap bitmap = getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            setBitmap(null);
        }

        /** Where a loaded bitmap is handed back: the main thread. */
        public android.os.Handler getLoader() {
            return new android.os.Handler(android.os.Looper.getMainLooper());
        }

        public String getText() {
            return this.text;
        }

        public int getOffset() {
            return this.offset;
        }

        public int getLength() {
            return this.length;
        }
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float lastScale = 1.0F;

        private boolean isZoomAllowed() {
            return MyApp.settings.isZoomHorz() || MyApp.settings.isZoomVert();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (getState() != State.ZOOM) {
                return false;
            } else if (!isZoomAllowed()) {
                setState(State.NONE);
                return false;
            } else {
                Axis gestureAxis = GestureConfig.detectAxis(detector);
                // lastScale is set only in onScaleBegin within this listener, so e is the step's
                // scale factor minus 1. A factor of 1.2 gives e = 0.2, which becomes 2000 after
                // the 10000 multiplier below.
                float e = detector.getScaleFactor() - lastScale;
                if (e == 0.0F) {
                    return false;
                } else if (Math.abs(e) < 0.15F) {
                    return false;
                } else if (gestureAxis == Axis.NONE) {
                    return false;
                } else if (gestureAxis == Axis.VERT) {
                    // Vertical pinches change line spacing. The layout is invalidated and
                    // zoomChanged is set only when changeLineSpace reports a change.
                    if (MyApp.settings.isZoomVert() && changeLineSpace(e * 10000.0F)) {
                        invalidateLayout();
                        zoomChanged = true;
                        return true;
                    } else {
                        return false;
                    }
                } else if (gestureAxis == Axis.HORZ) {
                    // Horizontal pinches change font size, with the same invalidate-on-change rule
                    // as the vertical branch.
                    if (MyApp.settings.isZoomHorz() && adjustFontSize(e * 10000.0F)) {
                        invalidateLayout();
                        zoomChanged = true;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastScale = 1.0F;
            // Returning false here makes the detector skip the rest of this gesture. The state is
            // reset so the view does not stay in ZOOM.
            if (!isZoomAllowed()) {
                setState(State.NONE);
                return false;
            } else {
                setState(State.ZOOM);
                return true;
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            if (!isZoomAllowed()) {
                setState(State.NONE);
            } else {
                // ZOOM_END is kept apart from NONE, so code reading the state can tell that a
                // pinch just finished.
                setState(State.ZOOM_END);
            }
        }
    }
	private TextSettings config2;
	public int txtCnt;

	protected class TouchHandler implements View.OnTouchListener {
		/** Fingers beyond the first of the gesture under way; read on release. */
		private FingerCount pointerMode = FingerCount.NONE;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Stays -1 while the view is working or loading, so the finally block only acts on a
			// release that was actually read.
			int action = -1;

			try {
				activeControl = GestureEvent.NONE;

				if (!isWorking() && !isLoading()) {
					action = motionEvent.getActionMasked();

					// A dragged selection cursor takes the move and the release
					if (isSelectionActive()) {
						if (action == MotionEvent.ACTION_MOVE) {
							// The start handle is checked first, so only one handle follows the
							// finger even if both are enabled.
							if (CursorHandle.isEnabled(getCursorStart())) {
								try {
									getCursorStart().moveTo((int) motionEvent.getX(), (int) motionEvent.getY());
									return true;
								} catch (Exception e) {}
							} else if (CursorHandle.isEnabled(getCursorEnd())) {
								try {
									getCursorEnd().moveTo((int) motionEvent.getX(), (int) motionEvent.getY());
									return true;
								} catch (Exception e) {}
							}
						} else if (action == MotionEvent.ACTION_UP) {
							if (CursorHandle.isEnabled(getCursorStart())) {
								CursorHandle.setEnabled(getCursorStart(), false);
								return true;
							}

							if (CursorHandle.isEnabled(getCursorEnd())) {
								CursorHandle.setEnabled(getCursorEnd(), false);
								return true;
							}
						}
					}

					if (action == MotionEvent.ACTION_POINTER_DOWN)
						pointerMode = motionEvent.getPointerCount() >= 3 ? FingerCount.THREE : FingerCount.TWO;

					if (action == MotionEvent.ACTION_DOWN) {
						if (lastControl == GestureEvent.NONE)
							lastControl = GestureEvent.DOWN;
						
						cancelTimer();
						dragLocked = true;
						markTouchTime();
						setState(State.NONE);
						moveOrigin.set(motionEvent.getX(), motionEvent.getY());
						
						if (getRetainedPageIndex(TEzViewText.this) != action && onListener != null) {
							onListener.onResumeView();
						}

						// While isFlinging() holds, a one-finger press becomes a FLING and returns
						// before the scale and tap detectors see it.
						if (isFlinging() && motionEvent.getPointerCount() == 1) {
							clearPendingTap();
							resetTouchState();
							
							scrollLocked = false;
							activeControl = lastControl = GestureEvent.FLING;
							
							return true;
						} else resetTouchState();
					}

					setLoadedPage(TEzViewText.this, action);

					if (action == MotionEvent.ACTION_UP) {
						try {
							cancelTimer();
							performClick();
							resetTouchState();
							
							if (!isFlinging()) autoScrolling2 = false;
							if (getState() == State.ZOOM_END) setState(State.NONE);
						} catch (Exception e) {}
					}
										
					if (isTouchBlocked(view))
						return true;
					
					eventLast.set(motionEvent.getX(), motionEvent.getY());
					
					// While a long press repeats page turns (longPressTime set), the event is consumed
					// here, before the detectors and the switch below.
					if (longPressTime > 0) return true;
					
					if (lastControl != GestureEvent.BRIGHT_CONTROL) {
						if (isFullScreen())
							return true;
						
						if (isFlinging())
							return true;
					}

					if (getScaleDetector(TEzViewText.this) != null) {
						getScaleDetector(TEzViewText.this).onTouchEvent(motionEvent);
						// Consuming the event during ZOOM and ZOOM_END keeps a pinch from also
						// firing taps or drags.
						if (getState() == State.ZOOM || getState() == State.ZOOM_END)
							return true;
					}

					// Multi-finger gestures are resolved only on release. THREE maps to FINGER_3,
					// and any other non-NONE mode maps to FINGER_2.
					if (pointerMode != FingerCount.NONE && action == MotionEvent.ACTION_UP) {
						TouchGesture fingerCount = TouchGesture.FINGER_2;
						if (pointerMode == FingerCount.THREE)
							fingerCount = TouchGesture.FINGER_3;
						
						final ActionCommand gestureResult = resolveTouch(fingerCount, motionEvent);
						
						dragLocked = false;
						cancelTimer();
						
						tapAction = ActionCommand.NONE;
						if (gestureResult != ActionCommand.NONE) {
							if (onListener.onCommandLongPress(motionEvent, gestureResult))
								commandHandled = true;
							pointerMode = FingerCount.NONE;
							cancelTimer();
							return true;
						}
						
						pointerMode = FingerCount.NONE;
						cancelTimer();
					}

					if (action == MotionEvent.ACTION_UP) {
						cancelTimer();
						longPressStage = 0;
						
						if (pointerMode != FingerCount.NONE) {
							cancelTimer(); 
							longPressStage = 0;
							pointerMode = FingerCount.NONE;
							return false;
						}
						
						pointerMode = FingerCount.NONE;
					}
					
					if (pointerMode != FingerCount.NONE)
						return true;

					final TapGestureDetector tapDetector = getCursorTapDetector(TEzViewText.this);
					
					if (tapDetector != null) {
						final boolean handled = tapDetector.onTouchEvent(motionEvent);
						
						if (handled && action == MotionEvent.ACTION_UP) {
							activeControl = GestureEvent.NONE;
							handleTapUp();
						}

						if (activeControl == GestureEvent.SCROLL) {
							// A scroll whose press began on the bottom pixel row releases the drag
							// lock.
							if (moveOrigin.y >= getView().getHeight() - 1)
								dragLocked = false;
							return true;
						}
						
						if (activeControl == GestureEvent.DOUBLE_TAP || activeControl == GestureEvent.DOUBLE_TAP_EVENT) {
							dragLocked = false;
							return true;
						}
						
						if (handled && isFullScreen()) {
							if (activeControl != GestureEvent.SCROLL && activeControl != GestureEvent.SINGLE_TAP_CONFIRMED) {
								dragLocked = false;
								return true;
							}
						}
					}
					
					final GestureEvent lastState = lastControl;

					// Once the lock is released, the event is consumed without reaching the
					// switch.
					if (!dragLocked)
						return true;

					switch (action) {
						case MotionEvent.ACTION_UP: 
							longPressTime = 0;
							tapTracker.track(eventLast, lastDownPoint);
							
							// A short unhandled touch counts as a single tap
							if (dragLocked && !commandHandled && tapTracker.getDistance() < 10.0f && getGestureListener(TEzViewText.this) != null) {
								getGestureListener(TEzViewText.this).onSingleTapUp(motionEvent);
								
								activeControl = lastControl = GestureEvent.NONE;
								return true;
							}
							
							if (!dragLocked) {
								activeControl = lastControl = GestureEvent.NONE;
								return true;
							}
							
							dragLocked = false;
							
							// A release with more than two pointers drops the gesture.
							if (motionEvent.getPointerCount() > 2)  {
								lastControl = GestureEvent.NONE;
								return true;
							}
							
							if (isFullScreen()) {
								lastControl = GestureEvent.NONE;
								return true;
							}
				
							if (lastState == GestureEvent.SCROLL) {
								lastControl = GestureEvent.NONE;
								refreshText(TEzViewText.this);
								return true;
							}
							
							if (lastState == GestureEvent.NONE)
								return false;
							
							dragStartX = -1;
							dragStartY = -1;

							if (getDragState() == State.DRAG) {
								setDragState(State.NONE);

								if (handleGesture(TEzViewText.this, motionEvent))
									return true;
							}
							
							setDragState(State.NONE);
							return false;
							
						case MotionEvent.ACTION_MOVE: 
							if (lastState == GestureEvent.SCROLL)
								return false;

							if (lastState == GestureEvent.NONE)
								return false;

							if (lastState != GestureEvent.DOWN)
								return false;

							if (!dragLocked)
								return false;

							break;
							
						case MotionEvent.ACTION_POINTER_DOWN:
							// Stores the span between the first two pointers, e.g. offsets of 30
							// and 40 give 50.
							float xx = (motionEvent.getX(0) - motionEvent.getX(1));
							float yy = (motionEvent.getY(0) - motionEvent.getY(1));
							
							dragStartX = (float) Math.sqrt(xx*xx + yy*yy);
							break;
							
						case MotionEvent.ACTION_POINTER_UP:
							// -1 marks that no two-finger span is being tracked.
							dragStartX = -1;
							dragStartY = -1;
							break;
					}
					
					return false;
				}
				
				// Events that arrive while working or loading are not consumed and end any drag.
				dragLocked = false;
				return false;
			} catch (Exception e) {
				return false;
			} finally {
				// Every touch-up ends with the timer and the dialog cleared
				if (action == MotionEvent.ACTION_UP) {
					try {
						cancelTimer();
						if (onListener != null) onListener.onDialogDismiss();
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * The pages a picture of size shows as on a page of pageWidth x pageHeight, as parts of the
	 * picture (Rect): FIT_CENTER shows it whole on one page; otherwise it is scaled to the page
	 * width and cut into page-high parts.
	 */
	private static void addPages(Context context, List list, Point size, int pageWidth, int pageHeight, app.reader.settings.ImageFitMode fit, CropMode crop) {
		if (fit == app.reader.settings.ImageFitMode.FIT_CENTER || pageWidth <= 0 || pageHeight <= 0 || size.x <= 0) {
			list.add(new Rect(0, 0, size.x, size.y));
			return;
		}
		int partHeight = Math.max(1, (int) ((long) pageHeight * size.x / pageWidth));
		for (int top = 0; top < size.y; top += partHeight) {
			list.add(new Rect(0, top, size.x, Math.min(size.y, top + partHeight)));
		}
	}

	/** The picture key shows at position as a page item (big pages for a selected mark). */
	private void renderImage(String key, int position, Bitmap bitmap, String path, String title, HighlightType type) {
		addImageItem(key, position, bitmap, path, title, type == HighlightType.SELECT ? StyleFlag.BIG_SIZE : StyleFlag.FALSE);
		requestRefresh();
	}

	/** The converted copy of the text is written under the title (the conversion dialog's answer). */
	static void loadTextInto(TEzViewText view, String title, boolean imported, boolean nightMode) {
		view.exportTextFile(title, imported, nightMode);
	}

	/** Opens path in the image viewer. */
	private Intent buildOpenRequest(String path, app.reader.settings.ViewType type) {
		Intent intent = new Intent(getContext(), com.alvario.easyview.actViewImage.class);
		intent.putExtra(com.alvario.easyview.actMain.EXTRA_OPEN_PATH, path);
		return intent;
	}

	public boolean isAnimating() { return animating; }

	/** A folder is open when the last folder list holds entries. */
	public boolean isFolderOpen() { return !getFolderListLast().isEmpty(); }

	public void updateReadTimes() { refreshStatus(); }

	/** Font and back colours go back to black on white. */
	public void clearColors() { setFontColor("#000000"); setBackColor("#FFFFFF"); }

	public boolean runCommand(String path) { return openSpec(path); }

	public void resetLastPage() { lastPage = -1; }

	public int rowOffsetOf(int row) { return getRowOffset(row); }

	private boolean menuOpen = false;

	public void setMenuOpen(boolean open) { menuOpen = open; }

	/** The selection menu is gone: the selection is dropped. */
	public void hideMenu() { clearSelection(true); }

	private boolean selectionAllowed = true;

	public void setSelectable(boolean selectable) { selectionAllowed = selectable; if (!selectable) clearSelection(false); }

	public void refreshState() { refreshPageState(); }

	public void showSelectionMenu() { menuOpen = selectionAllowed; redraw(); }

	/** Links inside the open book jump by section key when the book has sections. */
	public boolean isTtsAppCloseEnabled() { return getSection() != null && !getSection().isEmpty(); }

	public void followLink(String link) { openSpec(link); }

	public void clearFile() { closeText(); }

	public void setup() { prepareTouch(); }

	public void prepare() { updatePaint(); }

	public void setMargins(int left, int right) { setMarginLeft(left); setMarginRight(right); }

	public void setAutoCropType(AutoCrop crop) { getOption().autoCrop = crop; }

	public void finishLayout() { releaseRefreshLock(); }

	/** The text arrange settings (the forced line type among them) applied to buffer. */
	public void arrangeLines(TextBuffer buffer) {
		prepareText(buffer);
	}

	/** Whether a search passes over the tag markers in the text. */
	public boolean getFindOptions() {
		return isTagEnabled();
	}

	/** The first hit of pattern at or after from; -1 when none. */
	public static int findForwardInView(TextBuffer buffer, int from, char[] pattern, boolean ignoreCase, boolean skipTags) {
		for (int i = Math.max(0, from); i + pattern.length <= buffer.size(); i++) {
			if (skipTags && CharUtil.isMarkerStart(buffer.chars, i, buffer.size())) { i += 40 - 1; continue; }
			if (matchesAt(buffer, i, pattern, ignoreCase)) return i;
		}
		return -1;
	}

	/** The last hit of pattern starting at or before from; -1 when none. */
	public static int findBackwardInView(TextBuffer buffer, int from, char[] pattern, boolean ignoreCase, boolean skipTags) {
		for (int i = Math.min(from, buffer.size() - pattern.length); i >= 0; i--) {
			if (matchesAt(buffer, i, pattern, ignoreCase)) return i;
		}
		return -1;
	}

	private static boolean matchesAt(TextBuffer buffer, int at, char[] pattern, boolean ignoreCase) {
		if (pattern.length == 0) return false;
		for (int k = 0; k < pattern.length; k++) {
			char a = buffer.chars[at + k], b = pattern[k];
			if (a != b && !(ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b))) return false;
		}
		return true;
	}

	/** Sets the auto-crop the images take; true when it changed. */
	public boolean setAutoCrop(AutoCrop crop) {
		if (getOption().autoCrop == crop) return false;
		getOption().autoCrop = crop;
		return true;
	}

	/** Reads the page index of the file at path into buffer, lines and attributes; false when it cannot be read. */
	public boolean prepareText(TextBuffer buffer, List lines, AttributeMap attr, String path, int index) {
		return loadFile(buffer, lines, attr, path, index);
	}

	/** Asks the reader to open the next (or previous) file of the folder. */
	public void openNextFile(boolean next) {
		if (getNextFileInfo(next) == null) return;
		sendMessage(next ? MessageCode.WM_FILE_OPEN_NEXT : MessageCode.WM_FILE_OPEN_PREV);
	}

	public boolean isSkip() {
		return skipDraw;
	}

	/** Moves to the page a link of this book points at. */
	public void moveToLink(String link, int page) {
		openFile(link, page);
	}

	/** Lays the copied text out before it is drawn. */
	public void prepareLayout() {
		layoutAll();
	}

	/** The reader's hold on the page's callbacks; cleared when the reader closes. */
	public final PageState pageState = new PageState();

	public static final class PageState {
		public ReaderCallback callback;
	}

	/** Where the last page of the text starts. */
	public final PageIndexer pageIndexer = new PageIndexer();

	public final class PageIndexer {
		public int getLastPosition() {
			return getPageStartPos(Math.max(0, getCount() - 1));
		}
	}

	/** The view shows a preview (a list thumbnail), not the book being read. */
	public boolean preview = false;
	/** Page turns by touch and key are taken while true. */
	public boolean pagingEnabled = true;
	/** The back key may leave the reader while true (off while read-aloud starts). */
	public boolean backEnabled = true;

	/** Drops the selection and the search highlight. */
	public void reset() {
		clearSelection();
		clearHighlight();
	}

	/** The view is done with: scrolling stops and the text counts as not loaded. */
	public void finish() {
		stopAllScroll();
		loaded = false;
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** The row holding the text offset, -1 when none does. */
	public int lineOf(int pos) {
		return getRowOfIndex(pos);
	}

	public boolean hasBookmark(String fileName) {
		return MyApp.app.hasBookmark(getContext(), fileName, false);
	}

	public void refreshStatus() {
		updatePageInfo();
	}

	public void refreshPageState() {
		updatePageInfo();
	}

	/** An image of this file was skipped while loading (the reader then offers to close the note). */
	public boolean getSkipTarget(String fileName) {
		return imageSkipped && fileName != null && fileName.equals(getFileName());
	}

	/** The text offset where the page of row starts; a negative row means the row shown. */
	public int getStartIndex(int row) {
		return getPageStartPos(row);
	}

	public int getCurrentPosition(int row) {
		return offsetOf(row);
	}

	/** The text offset of row; a negative row means the row shown. */
	public int getLineOffset(int row) {
		return offsetOf(row);
	}

	public boolean isPreview() {
		return preview;
	}

	/** Pictures in the text may be zoomed (the image zoom setting); def when there are no settings. */
	public boolean isZoomImage(boolean def) {
		return MyApp.app == null ? def : MyApp.app.isImageContrast();
	}

	public void prepareTouch() {
		markTouchTime();
	}

	public boolean handleTouch(MotionEvent event, boolean fromActivity) {
		return handleTouchEvent(event);
	}

	/** The text holds more than one file of the book: a read-only session joins its pages into one document. */
	public boolean isMultiFile() {
		return FileBrowser.getProgressDialog().readOnly;
	}

	/** The text offset where page (counted in pages of the current layout) starts. */
	public int findPage(int page) {
		return offsetOf(Math.max(0, page) * Math.max(1, getPageLine()));
	}

	/** The text of row, as a label. */
	public String getTitle(int row) {
		return getPageTextAt(row, false, true).trim();
	}

	/** The text of row the edit dialog describes. */
	public String getDescription(int row) {
		return getPageTextAt(row, false, false);
	}

	public void setTtsMode(boolean on) {
		setReading(on);
	}

	/** The row holding the text offset. */
	public int positionToRow(int position, boolean clamp, boolean exact) {
		return findLineOfPos(position, clamp, exact);
	}

	/** The row holding the text offset (the reader scrolls read-aloud to it). */
	public int lineToPage(int position, boolean clamp, boolean exact) {
		return findLineOfPos(position, clamp, exact);
	}

	public int toPosition(int position, boolean clamp, boolean exact) {
		return findLineOfPos(position, clamp, exact);
	}

	/** The page holding the text offset. */
	public int indexToPage(int position) {
		return lineToPage(posToLine(position));
	}

	/** The first row of page. */
	public int pageToData(int page) {
		return Math.max(0, page) * Math.max(1, getPageLine());
	}

	/** Read-aloud goes on from the text offset. */
	public void moveTtsTo(int position) {
		getTTS().setIndex(position);
		requestRedraw();
	}

	public void prepareAutoScroll() {
		resetScrollState();
	}

	/** The time auto-scroll takes per step, in ms. */
	public void setAutoScrollSpeed(int speed) {
		autoScrollTime = speed;
	}

	public String getSelectedText(boolean trim, boolean singleLine) {
		String text = selectionText == null ? "" : selectionText;
		if (singleLine) text = text.replace('\n', ' ');
		return trim ? text.trim() : text;
	}

	public void clearSelection(boolean redraw) {
		clearSelection();
		if (redraw) requestRedraw();
	}

	public void clearHighlight() {
		highlightText = "";
		highlightWord = "";
	}

	public void setBackEnabled(boolean enabled) {
		backEnabled = enabled;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	/** Read-aloud went past a piece it skips: the highlight follows the new piece. */
	public void onTtsSkipped() {
		updateTtsCursor(false);
	}

	/** Read-aloud stepped back: the highlight follows the piece read now. */
	public void onTtsPrevious() {
		updateTtsCursor(false);
	}

	/** The key that was held is up: auto-repeat stops. */
	public void onKeyReleased() {
		keyRepeat = false;
	}

	/** The layout must be made again (the zoom changed since the text was laid out). */
	public boolean isRefreshNeeded() {
		return zoomChanged;
	}

	/** The selection menu is up (text is being marked). */
	public boolean isMenuOpen() {
		return isSelectionActive();
	}

	/** The open book is closed before another opens: the text is dropped. */
	public void closeBook() {
		stopAllScroll();
		release();
		loaded = false;
	}

	/** The Glide steps a picture gets before it is shown in a list or dialog: the automatic crop of its margins. */
	public static java.util.List buildTransformations(Context context, String path, int width, int height, app.image.AutoCrop crop, app.image.CropMode mode) {
		java.util.List list = new java.util.ArrayList();
		if (crop != null && crop != app.image.AutoCrop.NONE) list.add(new filter.ImageFilter(crop, render.FilterScope.ALL));
		return list;
	}

	/** A read-aloud start was asked for before the activity was recreated; kept in its saved state. */
	public boolean ttsStartRequested = false;
	/** A key is held down and repeating; cleared when it is released. */
	public boolean keyRepeat = false;
	/** Pages are drawn without the flicker-free double buffer when false. */
	public boolean flickerFree = false;

	/** Reads the image and style options again from the settings. */
	public void refreshOptions() {
		initOptions();
	}

	/** The text offset where a line starts; a negative line means the first line shown. */
	public int offsetOf(int line) {
		return getStartOffset(line < 0 ? getRow() : line);
	}

	/** The chapter whose table-of-contents entry is key, -1 when there is none. */
	public int findChapter(String key) {
		return getChapterIndex(key);
	}

	/** Drops the furigana generated for the text: it is made again from the ruby dictionary as it now stands. */
	public void clearFurigana() {
		setGlossDictionary(MyApp.controller.getRubyDictionary(getContext()));
		refreshGenFuri();
	}

	public boolean isFuriganaVisible() {
		return isGenFuriApplied();
	}

	public boolean isEmptyPage() {
		return isTextEmpty();
	}

	/** Reading aloud has stopped. */
	public void stopReading() {
		setReading(false);
	}

	/** Which way a left/right key turns the page, after the reading direction is applied. */
	public boolean canMove(boolean forward) {
		return applyDirection(forward);
	}

	/** Scrolls by lines (negative: back). */
	public void moveLine(int lines, boolean delayed) {
		scrollRows(lines, delayed);
	}

	/** Drops a page turn or redraw still waiting to run. */
	public void cancelPending() {
		turnPending = false;
		drawPending = false;
	}

	/** The text offset of a line, or of the current position (the row at the pixel position) for a negative line. */
	public int getBufPos(int line) {
		return getStartOffset(line < 0 ? getPositionToRow() : line);
	}

	/** Images are decoded again so the changed image effects apply to them. */
	public void reloadEffects() {
		releaseImages();
	}

	/** The text offset of a line, or of the current position for a negative line. */
	public int getTextOffset(int line) {
		return getBufPos(line);
	}

	/** Where a bookmark set now points: the offset of a line, or the current position. */
	public int getBookmarkPosition(int line) {
		return getBufPos(line);
	}

	/** Whether a page move in the given direction goes forward in the text. */
	public boolean isForwardDirection(boolean forward) {
		return applyDirection(forward);
	}

	/** The view has left its window (the reader closed). */
	public boolean isClosed() {
		return !isAttachedToWindow();
	}

	public void applyItalic() {
		setFontItalic(true);
	}

	/** The auto-scroll step time. */
	public void setAutoScrollTime(int time) {
		autoScrollTime = time;
	}

	/** The text carries markup (styled HTML-like text). */
	public boolean isHtmlMode() {
		return isStyledText();
	}

	/** Draws the page again so the current selection shows. */
	public void showSelection() {
		requestRedraw();
	}

	/** The app theme changed: the page colours are taken again. */
	public void applyTheme() {
		reloadTheme(false);
	}

	/** The pages are laid out again. */
	public void recalcPages() {
		resetPageLayout();
	}

	/** Taps on the page are taken (the tap zones are on). */
	public boolean canTouch() {
		return isEpubFontStyleOn();
	}

	/** Drawing is held while the page is locked. */
	public boolean isDrawingLocked() {
		return pageLocked;
	}

	/** Drops the read-aloud mark from the page. */
	public void clearTtsMark() {
		setBlockInfo_TTS(false);
	}

	/** The back key first drops a text selection; true when it did. */
	public boolean handleBack() {
		if (!isSelectionActive()) return false;
		clearSelection();
		return true;
	}

	/** The page commands (CMD_PAGE_PREV/NEXT, a tap on a turn zone) turn the text's pages. */
	@Override
	public boolean turnPage(boolean next, boolean animate) {
		return goPage(next, animate);
	}
}
