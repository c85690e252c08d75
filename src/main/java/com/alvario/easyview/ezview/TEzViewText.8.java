package com.alvario.easyview.ezview;

import app.doc.Book;
import app.files.FileRecord;
import app.files.FileType;
import app.html.CharUtil;
import app.html.html.ImageSize;
import app.image.BitmapUtils;
import app.image.CropMode;
import app.image.ImageFit;
import app.reader.settings.MessageCode;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.option.ScrollMode;
import app.viewer.option.TapGestureDetector;
import app.viewer.option.TextViewMode;
import cache.ImageCache;
import app.viewer.FileBrowser;
import effect.PageEffect;
import textutil.TextUtils2;
import tts.text.TextCache;
import tts.text.TextDrawInfo;
import tts.text.TextRange;
import tts.text.TextSplitMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import com.alvario.easyview.MyApp;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Text view that splits a TextBuffer into lines and pages, draws one or two pages at a time, and
 * handles touch, zoom gestures, auto-scroll and inline images.
 */
public class TEzViewText extends BaseEzView {
    private boolean scrollEnabled = false;
    private boolean textLoaded;
    private final RectF textBounds;
    private final List lineList;
    private final TextDrawInfo drawInfo;
    private final List lineInfoList;
    private final List pageItems;
    private final PageAdapter pageCache;
    private final TextCache textCache;
    private final Rect clipRect;
    private final AttributeMap layoutHelper;
    private final Rect bitmapSrc;
    public TextBuffer textBuffer;
    public int markStart;
    public int markEnd;
    public int jumpRow;
    public int cursorRow;
    public boolean turnPending;
    public boolean vertical;
    public Paint textPaint;
    private GestureListener gestureListener;
    private TapGestureDetector cursorOverlay;
    private ScaleGestureDetector scaleDetector;
    private int bookmarkOffset;
    private float ascentPx;
    private float lineGap;
    private int columnCount;
    private boolean dualPage;
    private int lastPage;
    private PageEffect pageEffect;
    private float touchX;
    private float touchY;
    private boolean touchMoved;
    private boolean longPressed;
    private volatile boolean animating;
    private volatile boolean redrawPending;
    private TextView textView;
    private boolean drawnAny;
    private boolean hitFound;
    private String highlightWord;
    private String selectedText;
    private boolean boldText;
    private String fontColorHex;
    private boolean layoutChanged;
    private int animationStep;
    private Timer autoScrollTimer;
    private boolean autoScrollRunning;
    private AutoScrollTask autoScrollTask;
    private int pendingPage;
    private long lastDrawTime;
    private float animFrom;
    private int animSteps;
    private float charHeight;
    private boolean blinkOn;
    private ImageCache.Entry bitmapSource;
    private PageTurnTask listener;
    public boolean pageLoaded;
    private boolean firstDraw;
    private boolean headerShown;
    private boolean footerShown;
    private final List loadedMarks;

    private static class Bookmark extends TextRange {
        public Bookmark(String csv, String filename, String name) {
            super(csv, filename, name);
        }
    }

    /**
     * True when first-line indent is on and the line holding offset begins a paragraph: at buffer
     * start, right after a '\n', or right after a ruby tag that follows a '\n'. False when indent
     * is off or no line is found.
     */
    private boolean isLineStart(int offset) {
        if (!getIndent())
            return false;

        TextSplitMode line = findLine(offset, false, false, false);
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
            if (useTags && CharUtil.getTagBefore(textBuffer.chars, check) == CharUtil.RUBY) {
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
                    CharUtil tag = CharUtil.getTagAt(buffer.chars, offset, buffer.size());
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
                text = result.getText();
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
            return zoom * getOption().offsetX / 100.0f + 1.0f;
        } else {
            return 1.0f;
        }
    }

    private float toPercentValue(float value) {
        // Horizontal counterpart of scaleForZoom without the +1: value 10 with offsetX 50 gives 5.
        // Vertical mode gives 0.
        if (value != 0.0f && !vertical) {
            return value * getOption().offsetX / 100.0f;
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
            float base = getOption().margins.size + 10.0f;
            float scale = 1.3000001f;
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP. A margin size of 10 gives (10 + 10) * 1.3 =
            // 26 dp.
            setTextSize(1, base * scale);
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
        int index = binarySearchLine2(lines, targetPos);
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
    private int findLineStart2(int pos) {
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
    private int binarySearchLine2(List lines, int targetPos) {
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
            int diff = line.start - targetPos;
            if (diff == 0)
                return mid;

            // Once two or fewer entries remain, the neighbours are checked directly instead of
            // narrowing further.
            if (hi - lo <= 1) {
                if (diff < 0) {
                    if (mid + 1 < size) {
                        line = (TextSplitMode) lines.get(mid + 1);
                        if (targetPos >= line.start)
                            return mid + 1;
                    }
                    line = (TextSplitMode) lines.get(mid);
                    if (targetPos >= line.start)
                        return mid;
                    return -1;
                }
                line = (TextSplitMode) lines.get(mid);
                if (targetPos >= line.start)
                    return mid;
                if (mid - 1 >= 0) {
                    line = (TextSplitMode) lines.get(mid - 1);
                    if (targetPos >= line.start)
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

    public static List buildPageList(Context context, String path, int pageWidth, int pageHeight, ImageFit fit,
            CropMode crop) {
        ArrayList list = new ArrayList<>();
        try {
            Point point = BitmapUtils.getImageSize(context, path, 1000L);
            // An unreadable size falls back to 1x1 so pages are still added. On an exception the
            // list returned can be partial.
            addPages(context, list, point == null ? new Point(1, 1) : point, pageWidth, pageHeight, fit, crop);
        } catch (Exception e) {
        }
        return list;
    }

    private TextViewMode getTextViewMode(boolean flag) {
        return MyApp.settings.getTextViewMode();
    }

    @Override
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
        resetState();
        clearText();
        clearPages();
        clearImages();
        pageCache.reset();
        updateLayout();
        clearPages();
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
                return openFile(path, -1);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void releaseImages() {
        ImageCache.close(bitmapSource);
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

    @Override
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
        if (autoScrollState != ScrollMode.NONE) {
            try {
                needRedraw = true;
                autoScrollState = ScrollMode.NONE;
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

    protected void addImageItem(String key, int position, Bitmap bitmap, String path, String title, ImageSize size) {
        try {
            Bookmark mark = createBookmark(key, bitmap, path, title);
            // Nothing is added when no bookmark can be made.
            if (mark == null) {
                return;
            }
            PageItem item = new PageItem();
            item.setPosition(position);
            item.setBigSize(size == ImageSize.BIG_SIZE);
            item.setBookmark(mark);
            // Insertion happens under the list lock, at the index findInsertIndex gives, and
            // appends when that index is negative.
            synchronized (pageItems) {
                int index = findInsertIndex(pageItems, position);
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
            ImageCache.clear(bitmapSource);
        } catch (Exception e) {
        }
    }

    public boolean goPage(boolean forward) {
        return goPage(forward, true);
    }

    public void updateFontMetrics() {
        try {
            try {
                beginUpdate();
                float rubyTextHeight = getRubyTextHeight();
                // Multiplying by 100 and dividing by 100 leaves the ruby text height unchanged as
                // the ruby spacing.
                getOption().spacings.ruby = rubyTextHeight * 100.0F / 100.0F;
                updateRubySize();
                getFontBigHeight();
            } finally {
                // endUpdate runs even if a metric call throws, so begin and end stay paired.
                endUpdate();
            }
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
            if (pageListener != null) {
                pageListener.onPageTurned(forward, animate);
            }
        }
    }

    @Override
    public boolean pageMove(boolean forward, boolean animate) {
        // Always animates, whatever animate says.
        return goPage(forward);
    }
}
