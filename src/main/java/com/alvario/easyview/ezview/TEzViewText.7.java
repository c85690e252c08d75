package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.config.AppUtils;
import app.doc.Book;
import app.html.TagType;
import app.image.AutoCrop;
import app.image.BitmapUtils;
import app.reader.settings.EpubImageSize;
import app.reader.settings.MessageCode;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.option.PageDirection;
import app.viewer.option.Visibility;
import com.alvario.easyview.MyApp;
import app.viewer.FileBrowser;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import layout.LayoutMode;
import tts.text.CharRotation;
import tts.text.LineInfo;
import tts.text.LinkEntry;
import tts.text.TagPos;

public class TEzViewText extends BaseEzView {
    private final RectF textRect;
    private final List lineList;
    private final List bookmarkList;
    private final List imageItems;
    private final AttributeMap requestTimes;
    private final CharRotation charRotation;
    private final Rect imageArea;
    private final Rect bitmapSrc;
    private final Rect destRect;
    private final Rect clipRect;
    public TextBuffer textBuffer;
    public float textScale;
    public int viewPos;
    public int currentLine;
    public int linePos;
    public int pendingPos;
    public int currentPage;
    public boolean hasSelection;
    public boolean vertical;
    public LayoutMode writingMode;
    protected int maxScroll;
    private Bitmap pageBitmap;
    private Bitmap imageBitmap;
    private Bitmap nextBitmap;
    public Paint textPaint;
    private int lineGap;
    private int columnStep;
    private int columnWidth;
    private int fontSize;
    private float startX;
    private float startY;
    private int textLeft;
    private int columnCount;
    private int pageCount;
    private boolean splitPage;
    private int savedX;
    private int savedY;
    private int imageLines;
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
    private PageTurnTask pageTurnTask;
    private String selectionText;
    private String selectionWord;
    private boolean imageSkipped;
    private String imageSkipMsg;
    private boolean textDirty;
    private float scaleRatio;
    private boolean useCache;
    private boolean cacheReady;
    private final Object lock;
    private int animationStep;

    /**
     * bookmark link
     */
    private static class Bookmark extends LinkEntry {
        public Bookmark(String title, String path, String info) {
            super(title, path, info);
        }
    }

    /**
     * Returns true when the same request was already made within the last 200 ms.
     */
    private boolean isDuplicateRequest(int line, String tag) {
        // Any exception here, including one from makeRequestKey, reports the request as new, so
        // failures never suppress a request.
        try {
            String key = makeRequestKey(line, tag);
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

    private void releaseImages() {
        try {
            // Each item is cancelled before its bitmap is recycled. A failing item is skipped so
            // the rest are still released.
            for (ImageItem item : (List<ImageItem>) imageItems) {
                try {
                    item.cancel();
                    item.recycle();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
    }

    static void setAnimationStep(TEzViewText text, int animationStep) {
        text.animationStep = animationStep;
    }

    public static int findCharsDefault(TextBuffer buffer, int start, char[] chars, boolean ignoreCase) {
        return findChars(buffer, start, chars, ignoreCase, isIgnoreSpace());
    }

    private TagType getTagType(TextBuffer buffer, int pos) {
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
                LinkEntry entry = (Bookmark) iterator.next();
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
        return TextBuffer.find(buffer, start, chars, ignoreCase, ignoreSpace);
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
                        Book.open(getContext(), item);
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
    private void getTextInfo_Vert() {
        if (!vertical) {
            return;
        }
        try {
            updateFontMetrics();
            this.splitPage = false;
            // Example: font size 30 and 20 percent gap give a gap of 6 and a column step of 36.
            // The ruby height is added to both when ruby is shown or space is reserved for it.
            int gap = (int) (fontSize * getOption().lineGapPercent / 100.0F);
            lineGap = gap;
            columnWidth = fontSize + gap;
            columnStep = fontSize + gap;
            if (isRubyShown() || isRubySpaceReserved()) {
                columnWidth = (int) (columnWidth + getOption().ruby.height);
                columnStep = (int) (columnStep + getOption().ruby.height);
            }
            textAreaWidth = textRect.width() - getMarginLeft() - getMarginRight();
            textAreaHeight = textRect.height() - getOption().topMargin - getOption().bottomMargin;
            // The text area is at least two columns wide and two columns high.
            if (textAreaWidth < columnWidth * 2) {
                textAreaWidth = columnWidth * 2;
            }
            if (textAreaHeight < columnWidth * 2) {
                textAreaHeight = columnWidth * 2;
            }
            this.textLeft = (int) (textRect.left + getMarginLeft());
            if (columnWidth > 0) {
                // Half a gap is added because the last column needs no trailing gap. A width of
                // 700 with step 36 and gap 6 gives (700 + 3) / 36 = 19 columns.
                this.columnCount = (int) ((textAreaWidth + lineGap / 2.0F) / columnStep);
            } else {
                this.columnCount = 1;
            }
            if (this.columnCount < 1) {
                this.columnCount = 1;
            }
            imageLines = 0;
            int epubImageSize = getEpub_ImageSize();
            int halfSize = epubImageSize / 2;
            // The image size is a percentage of the height. It is capped to the width and to all
            // columns but one, and it is never below 50.
            float imageSize = epubImageSize * textAreaHeight / 100.0F;
            if (imageSize > textAreaWidth) {
                imageSize = textAreaWidth;
            }
            if (this.splitPage) {
                float half = halfSize;
                if (imageSize > textAreaHeight * half / 100.0F) {
                    imageSize = textAreaHeight * half / 100.0F;
                }
            }
            if (imageSize > (this.columnCount - 1) * columnStep) {
                imageSize = (this.columnCount - 1) * columnStep;
            }
            if (imageSize < 50.0F) {
                imageSize = 50.0F;
            }
            if (isImageOnly()) {
                imageLines = 1;
                this.columnCount = 1;
                pageCount = getImageCount();
            } else {
                // Rounded up to whole columns after the line space is removed. A 400 px image with
                // step 36 and no line space takes (400 + 35) / 36 = 12 columns.
                imageLines = (int) ((imageSize + columnStep - 1.0F - getLineSpace_Real()) / columnStep);
                if (imageLines < 1) {
                    imageLines = 1;
                }
                int size = lineList.size();
                // Pages round up: 100 lines in 19 columns gives 6 pages.
                pageCount = (size + this.columnCount - 1) / this.columnCount;
                if (pageCount < 1) {
                    pageCount = 1;
                }
            }
            maxScroll = (pageCount - 1) * this.columnCount * columnStep;
            // In paged mode the scroll limit is set by lines past the first screen. maxScroll
            // never drops below one column step.
            if (isPagedMode()) {
                int rest = lineList.size() - this.columnCount;
                maxScroll = (rest >= 0 ? rest : 0) * columnStep;
            }
            if (maxScroll < columnStep) {
                maxScroll = columnStep;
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
        return ((LineInfo) list.get(index)).newParagraph;
    }

    private void applyFontScale2() {
        try {
            // The font size is passed on with 10 added. The horizontal scale percent is applied as
            // a factor, e.g. 90 gives 0.9.
            onScaleChanged(1, getOption().font.size + 10.0F);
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

    private static TagType tagTypeAt(TextBuffer buffer, int pos, boolean tagEnabled) {
        if (tagEnabled) {
            // When tags are disabled the buffer is never read.
            return TagType.of(buffer, pos);
        }
        return TagType.NONE;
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
            return TagType.isEmbedded(buffer.chars, pos, buffer.length());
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
                    if (TagType.isEmbedded(source.chars, start, source.length())) {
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
                    int size = fontSize;
                    // With font size 40 the draw point becomes (x - 22, y - 5).
                    r.drawX = x - size * 0.8F + size * 0.25F;
                    r.drawY = y - size * 0.125F;
                } else {
                    CharRotation r = this.charRotation;
                    r.pivotX = x;
                    r.pivotY = y;
                    int size = fontSize;
                    r.drawX = x - size * 0.8F + size * 0.25F;
                    r.drawY = y - size * 0.125F;
                }
            } else {
                // These marks stay upright and are shifted right by half and up by a quarter of
                // the font size.
                rotation.angle = 0.0F;
                rotation.pivotX = x;
                rotation.pivotY = y;
                int size = fontSize;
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
    private boolean drawImage(ImageItem item, boolean clip, Canvas canvas, int x, int y, boolean rightHalf, int availableLines) {
        try {
            if (!isTagEnabled()) {
                return false;
            }
            if (item == null) {
                return false;
            }
            // Hidden images count as handled: true is returned without drawing.
            if (getImageShowType() == Visibility.HIDE) {
                return true;
            }
            if (item.getBitmap() == null) {
                return false;
            }
            if (this.splitPage && getViewDirect() == PageDirection.RIGHT_LEFT) {
                // In a right-to-left split page the halves swap, so the left half is drawn as the
                // right one.
                rightHalf ^= true;
            }
            // A right half exists only in split-page mode, so nothing is drawn otherwise.
            if (rightHalf && !this.splitPage) {
                return false;
            }
            imageDrawn = true;
            int lines = getImageLineCount(item.getImageWidth(), item.getImageHeight(), availableLines);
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
                fitWidth = BitmapUtils.getAspectRatio(width, height) < 0.4F;
            } else {
                fitWidth = false;
            }
            if (isImageOnly()) {
                imageArea.left = 0;
                imageArea.right = (int) clientWidth;
                imageArea.top = 0;
                imageArea.bottom = (int) clientHeight;
            } else {
                if (this.splitPage) {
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
                if (item.isFitWidth() && BitmapUtils.isWideRatio(BitmapUtils.getAspectRatio(item.getImageWidth(), item.getImageHeight()))) {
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
}
