package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;
import download.SerialTaskQueue;
import download.ThreadUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.R;
import app.config.ContextUtils;
import app.files.FileType;
import app.files.StorageEntry;
import format.TextFormatter;
import app.html.CharUtil;
import app.image.BitmapConfigs;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import imaging.BitmapFilter;
import imaging.ImageRequests;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import app.text2.TextDecoder;
import layout.LayoutMode;
import markup.TextModeCheck;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.viewer.option.BackgroundLayout;
import app.viewer.option.Command;
import app.viewer.option.PageDirection;
import app.viewer.option.Visibility;
import app.text.TextBuffer;
import tts.text.SpeechChunker;
import tts.text.TextSplitMode;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;

public class TEzViewText extends EzViewBase {

    private boolean layoutPending;
    private final TextBuffer defaultPosition;
    private final Paint cachePaint;
    private final List pageItems;
    private final ViewState viewState;
    private final Rect rect1;
    private final Rect rect2;
    public TextBuffer textBuffer;
    public float textScale;
    public int charPosition;
    public int currentRow;
    public int currentPage;
    public int scrollOffset;
    public int cursorRow;
    public boolean directDraw;
    public boolean vertical;
    public LayoutMode writingMode;
    protected int charSpacing;
    private Bitmap backImage;
    private Bitmap backBuffer;
    private TextSplitMode splitMode;
    private float zoomFactor;
    private int columnCount;
    private boolean autoSize;
    private int retryCount;
    private volatile boolean animating;
    private volatile boolean redrawPending;
    private TextView textView;
    private boolean imageShown;
    private boolean hitFound;
    private String linkPath;
    private String bitmapPath;
    private String alignment;
    private Timer flingTimer;
    private int selectedIndex;
    private boolean scrollBusy;
    private int pendingPage;
    private ImageState imageState;
    private String cachedText;
    private String cachedTag;
    public boolean bufferMode;
    private boolean marked;
    private boolean fitToWidth;
    private boolean pageChanged;
    private SpeechChunker pageListener;
    private SerialTaskQueue animator;

    public boolean findTextAt(MotionEvent event) {
        this.linkPath = "";
        this.bitmapPath = "";
        if (isEpubWithImages()) return false;
        try {
            boolean includeNextPage = false;
            if (autoSize) {
                includeNextPage = event.getX() >= (viewWidth / 2F);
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
                    drawOffsetX = (int) (viewWidth - (this.getPaddingRight() + this.getMarginRight()) - this.getTextWidth()) - getPositionPixel();
                }
            } else {
                drawOffsetY = drawOffsetY + getPositionPixel() - ((currentRow - startLine) * getTextHeight());
            }
            this.findPrecedingRow(startLine);
            float lineWidth = (viewWidth - (this.getPaddingRight() + this.getMarginRight()));
            float lineHeight = (viewHeight - (this.getPaddingBottom() + getOption().marginBottom));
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

    @Override
    public void redrawLayout() {
        this.relayout(true, false, true);
    }

    public void prepareText(TextBuffer text) {
        try {
            if (text.length() <= 0) return;
            if (this.getTextArrange_HtmlTag_Del()
                    && getFileType() != FileType.EPUB
                    && getFileType() != FileType.CHM
                    && getFileType() != FileType.HTML
                    && text.indexOf(0, 1024, '<', false) >= 0) {
                text.replaceBetween(0, "<", ">", "", false);
            }
            TextFormatter.normalize(text, isTagEnabled());
            boolean select = !this.getTextArrange_LangDelete().isEmpty();
            String langCode = this.getTextArrange_LangDelete();
            boolean isTagEnabled = this.isTagEnabled();

            // Trim trailing whitespace, then end the text with a newline.
            for (int i = text.length() - 1; i >= 0; i--) {
                if (text.chars[i] == '\n' || text.chars[i] == ' ' || text.chars[i] == '\t') {
                    text.chars[i] = 0;
                    text.count--;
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
                for (int i = 0; i < text.length(); i++) {
                    if (isTagEnabled && this.hasPendingChar(text, i)) {
                        System.arraycopy(text.chars, i, text.chars, pos, 40);
                        i += 40 - 1;
                        pos += 40;
                        continue;
                    }
                    if (dropEnglish && TextDecoder.isEnglish(text.chars[i])) {

                    } else if (dropKorean && TextDecoder.isKorean(text.chars[i])) {

                    } else if (dropJapanese && TextDecoder.isJapanese(text.chars[i])) {

                    } else if (dropChinese && TextDecoder.isChinese(text.chars[i])) {

                    } else if (dropRussian && TextDecoder.isRussian(text.chars[i])) {

                    } else {
                        text.chars[pos++] = text.chars[i];
                    }
                }
                text.count = pos;
            }

            if (this.getTextArrange_Gal_Use()) {
                this.tryOpenInGallery(text);
            }

            if (this.getTextArrange_TextReplace_Use()) {
                this.applyReplaceRules(text);
            }

            if (this.getTextArrange_Space_Del()) {
                int len = text.length();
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

                    if (isTagEnabled && CharUtil.isTagBlock(text.chars, i, len)) {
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
                text.count = pos;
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
                    redrawInThread(true, false, true, false);
                    return true;
                case CMD_REDRAW_THREAD_CALC_POS:
                    redrawInThread(true, true, true, false);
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
                    advanceRow2();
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
                this.backBuffer = Bitmap.createBitmap(getWidth(), getHeight(), BitmapConfigs.defaultConfig());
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
                fullPath = FileBrowser.getProgressDialog().listEntries(getContext(), altPath);
                if (fullPath.isEmpty()) return false;
            }

            file.setLastModified(System.currentTimeMillis());

            this.imageShown = true;

            if (!thumbEnabled && !bufferMode) {

                int imgSize = getHeight();
                if (imgSize < 256) imgSize = 1024;
                if (imgSize > 1920) imgSize = 1920;
                BaseRequestOptions options = ImageRequests.withMaxSize(ImageRequests.baseOptions(false), imgSize);

                RequestBuilder request = Glide.with(this).asBitmap();
                if (request == null) return false;

                if (getImageShowType() == Visibility.HIDE) {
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
            if (!touchHit) if (!this.animating) return false;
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
                    drawOffsetX = (int) (viewWidth - (this.getPaddingRight() + this.getMarginRight()) - this.getTextWidth()) - this.getPositionPixel();
                }
            } else {
                drawOffsetY = drawOffsetY + this.getPositionPixel() - ((this.currentRow - startLine) * this.getTextHeight());
            }
            float lineWidth = (viewWidth - (this.getPaddingRight() + this.getMarginRight()));
            float lineHeight = (viewHeight - (this.getPaddingBottom() + getOption().marginBottom));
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
                        hitTestRow(null, null, false, row, this.getPaint(), touchHit, touchPoint);
                        if (!this.hitFound && this.autoSize && !this.vertical) {
                            hitTestRow(null, null, true, row + this.getPageLine(), this.getPaint(), touchHit, touchPoint);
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
            if (!hasMarks()) return null;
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
            Bitmap bitmapTmp = Bitmap.createBitmap(vW, vH, BitmapConfigs.defaultConfig());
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
                if (this.cursorRow >= this.charSpacing) return false;
            }
            this.pendingPage = (direction >= 0) ? 1 : -1;
            this.cursorRow += direction;
            if (this.cursorRow > this.charSpacing)
                this.cursorRow = this.charSpacing;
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
            if (listener != null && handleTouchHit(e, true)) {
                TextBuffer sentence = new TextBuffer();
                int row = this.selectedIndex;
                int ls = this.findLineStart2(row), le = this.findNextLineStart(row);
                this.copyCharRange(sentence, ls, le);
                if (sentence.length() <= 0) return false;
                do {
                    ls = this.findLineStart2(ls);
                    le = this.findNextLineStart(le);
                    this.copyCharRange(sentence, ls, le);
                } while (sentence.length() < 2048 && le < textBuffer.length() - 1);
                String selectedText = sentence.getString();
                listener.onTextSelected(e, selectedText, ls, le);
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
        return this.textBuffer == null || this.textBuffer.isEmpty() || getFileName().isEmpty();
    }

}
