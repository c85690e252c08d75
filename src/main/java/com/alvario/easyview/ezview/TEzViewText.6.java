package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alvario.easyview.MyApp;
import core.AppUtils;
import app.viewer.FileBrowser;
import app.files.FileRecord;
import app.files.FileType;
import app.files.StorageEntry;
import app.viewer.option.Command;
import com.alvario.easyview.ezview.GestureListener;
import app.viewer.option.ScrollUnit;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import layout.KeyedEntry;
import tts.text.TextSplitMode;
import options.ImageOptions;
import options.LoadOptions;
import render.BitmapFilter;
import render.GlideLoader;
import target.ImageTarget;
import app.text.AttributeMap;
import app.text.TextBuffer;
import textutil.TextUtils2;
import app.option.ListTransform;
import transition.LoadTransition;

public class TEzViewText extends BaseEzView {
    private final List itemList;
    private final List pageItems;
    private final AttributeMap parseState;
    private final Rect bounds;
    public float textScale;
    public int currentRow;
    public int currentPage;
    public int cursorRow;
    public boolean autoScrolling2;
    public boolean drawEnabled;
    public boolean vertical;
    private Bitmap backBuffer;
    public Paint textPaint;
    private LoadTask loadTask;
    private int cellSize;
    private int gridGap;
    private int columnWidth;
    private int rowHeight;
    private int lineHeight;
    private int lineGap;
    private float ascentPx;
    private float descentPx;
    private float charHeight;
    private float halfWidth;
    private int pageOffset;
    private boolean dualPage;
    private boolean fitToWidth;
    private volatile boolean animating;
    private volatile boolean redrawPending;
    private TextView textView;
    private boolean drawnAny;
    private boolean bold2;
    private String anchor;
    private int autoScrollRow;
    private boolean autoScrolling3;
    private Timer flingTimer;
    private int scrollStep;
    private PageTurnTask pageTurnTask;
    private int animSteps;
    private float indentWidth;
    private float bottomPx;
    private boolean autoSize;
    private boolean dirty;
    private boolean blinking;
    private AutoScrollTask autoScrollTask;
    private String cachedText;
    private String cachedTag;
    public boolean directDraw;
    private boolean autoScroll2;
    private boolean genFuriApplied;
    private final List pendingQueue;

    private static class Bookmark extends KeyedEntry {
        public Bookmark(String fileName, String extension, String title) {
            super(fileName, extension, title);
        }
    }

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
                    int barWidth = AppUtils.getNavBarHeight(getContext());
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
            if (scrollStopRequested || mode == ScrollUnit.NONE || pendingCommand <= 0) {
                postCommandNow(Command.CMD_AUTO_SCROLL_STOP);
                return false;
            }
            switch (mode) {
                case PIXEL:
                    // autoScrolling3 is true only while this call runs, because the finally block
                    // clears it on every exit. It keeps a nested call from starting a second
                    // scroll.
                    if (autoScrolling3)
                        return true;
                    try {
                        if (!scrollStopRequested && mode != ScrollUnit.NONE && pendingCommand > 0) {
                            autoScrolling3 = true;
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
                        autoScrolling3 = false;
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
            int cmp = ((TextSplitMode) offsets.get(mid)).offset - targetOffset;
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
    private void advanceRow2() {
        try {
            int endAction = MyApp.settings.getEndAction();
            animSteps++;
            if (animSteps >= getPageLine()) {
                animSteps = 0;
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
        return text.autoScrolling3;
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
                onImageReady(key, bitmap);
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
            ImageOptions options = GlideLoader.buildOptions(GlideLoader.defaultCache(false), viewHeight);
            ImageOptions finalOptions = options;
            if (!transforms.isEmpty()) {
                finalOptions = (LoadOptions) options.transform(new ListTransform(transforms));
            }
            Glide.with(this).asBitmap().load(resolvedPath).apply(finalOptions).into(new ImageTarget() {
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
                public void onReady(Object resource, LoadTransition transition) {
                    Bitmap loadedBitmap = (Bitmap) resource;
                    try {
                        synchronized (parseState) {
                            String cacheKey = makeCacheKeyFor(TEzViewText.this, index, resolvedPath);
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
                public void onFailed(Drawable errorDrawable) {
                    super.onFailed(errorDrawable);
                    try {
                        String cacheKey = makeCacheKeyFor(TEzViewText.this, index, resolvedPath);
                        synchronized (parseState) {
                            parseState.remove(cacheKey);  //  ロード済みキャッシュから削除
                        }
                    } catch (Exception ignored) {}
                }
                @Override
                public void onCleared(Drawable drawable) {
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
            if (config.AppUtils.openLink(getRootActivity(), link))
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
            GestureListener listener = onListener;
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
     * The timer task reads flingTimer and pendingQueue through these static accessors.
     */
    static Timer getFlingTimer(TEzViewText text) {
        return text.flingTimer;
    }

    public static int measureChars(TextBuffer buffer, int start, char[] data, boolean wordMode) {
        // entityMode is taken from isHtmlLikeFormat() at the time of the call.
        return measureCharsWith(buffer, start, data, wordMode, isHtmlLikeFormat());
    }

    static List getPendingQueue(TEzViewText text) {
        return text.pendingQueue;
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

    static void setLoadTask(TEzViewText text, LoadTask task) {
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
}
