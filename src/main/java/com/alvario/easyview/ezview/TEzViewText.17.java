package com.alvario.easyview.ezview;

import android.graphics.RectF;
import android.widget.TextView;

import app.doc.Book;
import app.doc.ReaderSession;
import app.files.FileRecord;
import app.files.FileType;
import app.html.CharUtil;
import app.html.StyleFlag;
import app.html.TextAlign;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.PageRepository;
import app.viewer.option.ArrangeMode;
import app.viewer.option.PageDirection;
import app.viewer.option.SearchMode;
import app.viewer.option.SelectionUnit;
import app.viewer.option.SpacingMode;
import app.viewer.option.SplitMode;
import app.viewer.option.TextParseMode;
import app.viewer.option.Visibility;
import cache.PageCache;
import com.alvario.easyview.MyApp;
import epub.ImageSizeMode;
import java.util.List;
import java.util.Locale;
import layout.LayoutMode;
import screen.ScreenUtil;
import textutil.TextUtils2;
import tts.text.HighlightType;
import tts.text.SpeechChunker;
import tts.text.TextEntry;
import tts.text.TextSplitMode;
import tts.text.TextStats;

public class TEzViewText extends BaseEzView {
    private final RectF textRect;
    private final List lineList;
    private final ViewOptions option;
    private final TextStats lineTracker;
    private final AttributeMap helper;
    public TextBuffer textBuffer;
    public int currentRow;
    public int currentPage;
    public int cursorRow;
    public boolean vertical;
    public LayoutMode verticalMode;
    protected int maxScrollY;
    private TextSplitMode currentPage2;
    private int cursorIndex2;
    private int lineSpacing;
    private int columnWidth;
    private int cellSize;
    private int lineHeight;
    private int textLeft;
    private int columnCount2;
    private int charIndex;
    private boolean autoSize;
    private int imageLine;
    private LayoutMode detectedLayoutMode;
    private TextView textView;
    private String fileName3;
    private String alignment;
    private int cursorIndex;
    private long lastTouchTime;
    private float animFrom;
    private float animTo;
    private boolean genFuriApplied;
    private boolean scaleDown;
    private boolean autoScroll2;
    private SpeechChunker pageListener;

    private static class Bookmark extends TextEntry {
        public Bookmark(String text, String encoding, String bookName) {
            super(text, encoding, bookName);
        }
    }

    public ImageSizeMode getEpubImageSize() {
        return getOption().epubImageSize;
    }

    public int getFileBufLen() {
        return textBuffer.size();
    }

    public boolean getFontBold() {
        return getOption().invertColors;
    }

    public String getFontColor() {
        return getOption().backgroundColor;
    }

    public String getFontColor_Real() {
        if (MyApp.config.isThemeColorUse()) {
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
        return getOption().clipText;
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
        return getOption().margins.value;
    }

    public int getImageLine() {
        if (imageLine < 1)
            imageLine = 1;
        return imageLine;
    }

    public Visibility getImageShowType() {
        return getOption().statusBarMode;
    }

    public boolean getIndent() {
        return getOption().columns > 0;
    }

    public float getIndentSize() {
        try {
            if (!getIndent())
                return 0;
            float wstd = viewMaxWidth;
            if (autoSize)
                wstd = wstd / 2.0f;
            wstd = wstd / 2.0f;
            float step = lineHeight / 4.0f;
            float size = 0;
            float size2 = 0;
            for (int i = 1; i <= getOption().columns; i++) {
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
                Book bookOpen = PageRepository.getProgressDialog().getCurrentBook();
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
        return getOption().textSize;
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
            if (skipTags && CharUtil.isTagStart(textBuffer.chars, pos, textBuffer.size())) {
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
        String label = PageRepository.getProgressDialog().getChapterTitle(getContext());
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
                    tagId = CharUtil.tagEndingAt(textBuffer.chars, idx1);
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
                    tagId = CharUtil.tagStartingAt(textBuffer, pos);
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
        if (getOption().paddingBottom < 0)
            getOption().paddingBottom = 0;
        return getOption().paddingBottom;
    }

    public int getMarginLeft() {
        if (getOption().paddingLeft < 0)
            getOption().paddingLeft = 0;
        return getOption().paddingLeft;
    }

    public int getMarginRight() {
        if (getOption().paddingTop < 0)
            getOption().paddingTop = 0;
        if (getMarginRightSame()) {
            return getOption().paddingLeft;
        } else {
            return getOption().paddingTop;
        }
    }

    public boolean getMarginRightSame() {
        return getOption().wrapText;
    }

    public int getMarginSplit() {
        return getOption().paddingCenter;
    }

    public int getMarginTop() {
        if (getOption().paddingRight < 0)
            getOption().paddingRight = 0;
        return getOption().paddingRight;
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
                    return PageRepository.getProgressDialog().getRootBook(getContext());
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
        if (columnCount2 < 1)
            columnCount2 = 1;
        return columnCount2;
    }

    public int getPageLine_Visible() {
        int line = -1;
        if (cellSize > 0) {
            if (!vertical) {
                line = (int) ((clientHeight - (getPaddingTop() + getOption().paddingRight) - (getPaddingBottom() + getOption().paddingBottom) + 5 + cellSize) / (float) cellSize);
            } else {
                if (getOption().wrapText)
                    getOption().paddingTop = getOption().paddingLeft;
                line = (int) ((clientHeight - (getPaddingLeft() + getOption().paddingLeft) - (getPaddingRight() + getOption().paddingTop) + 5 + columnWidth) / (float) columnWidth);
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
        if (lastTouchTime > 0 && lineTracker.totalChars > 0) {
            float result = (float) lastTouchTime / (float) lineTracker.totalChars;
            if (result >= 20.0f && result <= 200.0f)
                return animTo = result;
        }
        return animTo;
    }

    public float getReadTime_Char_Real() {
        if (lastTouchTime > 0 && lineTracker.readChars > 0) {
            float result = (float) lastTouchTime / (float) lineTracker.readChars;
            if (result >= 20.0f && result <= 200.0f)
                return animFrom = result;
        }
        return animFrom;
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
        return getOption().textColorToken;
    }

    public TextParseMode getRubyType() {
        return getOption().alignMode;
    }

    public boolean getSplitLine() {
        return getOption().antiAlias;
    }

    public SplitMode getSplitMode() {
        return getOption().decoration;
    }

    public SpeechChunker getTTS() {
        if (pageListener == null)
            pageListener = SpeechChunker.create();
        Locale locale = Locale.ENGLISH;
        try {
            if (onListener != null)
                locale = onListener.getLocale();
        } catch (Exception e) {
        }
        pageListener.setSource(textBuffer).setSkipTags(isTagEnabled()).setLocale(locale);
        return pageListener;
    }

    @Override
    public String getTTS_TextColor() {
        return getOption().highlightColor;
    }

    public boolean getTTS_error() {
        return getTTS().isFinished();
    }

    public TextAlign getTextAlign() {
        return getOption().highlightStyle;
    }

    public SpacingMode getTextArrange_ForceLineType() {
        return getOption().forceLineType;
    }

    public boolean getTextArrange_Gal_Use() {
        return getOption().hideStatus;
    }

    public boolean getTextArrange_HtmlTag_Del() {
        return getOption().dimBackground;
    }

    public String getTextArrange_LangDelete() {
        return getOption().customFont;
    }

    public ArrangeMode getTextArrange_LineType() {
        return getOption().frameStyle;
    }

    public boolean getTextArrange_Space_Del() {
        return getOption().useSystemFont;
    }

    public boolean getTextArrange_TextReplace_Use() {
        return getOption().keepOn;
    }

    public int getTextHeight() {
        return cellSize;
    }

    @Override
    public void getTextInfo() {
        try {
            super.getTextInfo();
            if (getOption().layoutMode == LayoutMode.AUTO)
                verticalMode = detectedLayoutMode;
            else
                verticalMode = getOption().layoutMode;
            if (forceHorizontal)
                verticalMode = LayoutMode.HORZ;
            if (verticalMode == LayoutMode.VERT_RTL || verticalMode == LayoutMode.VERT_LTR) {
                vertical = true;
            } else {
                vertical = false;
                verticalMode = LayoutMode.HORZ;
            }
            if (isLayoutPending())
                return;
            if (vertical) {
                getTextInfo_Vert();
                return;
            }
            updateFontMetrics();
            lineSpacing = (int) (lineHeight * getOption().textSize / 100.0f);
            cellSize = lineSpacing + lineHeight;
            columnWidth = lineHeight;
            if (isAnnotationShown() || isGuideLineShown())
                cellSize = (int) (cellSize + getOption().extraSpace.value);
            viewMaxWidth = textRect.width() - getMarginLeft() - getMarginRight();
            viewMaxHeight = textRect.height() - getOption().paddingRight - getOption().paddingBottom;
            if (viewMaxWidth < cellSize * 2)
                viewMaxWidth = cellSize * 2;
            if (viewMaxHeight < cellSize * 2)
                viewMaxHeight = cellSize * 2;

            // Split the page into two columns when each half still holds enough characters
            boolean wasSplit = autoSize;
            autoSize = false;
            if (getOption().decoration != SplitMode.NONE) {
                if (getOption().decoration == SplitMode.SPLIT
                        || getOption().decoration == SplitMode.AUTO && ScreenUtil.isLandscape(clientWidth, clientHeight)) {
                    float halfWidth = (viewMaxWidth - getMarginSplit() * 2) / 2.0f;
                    if (halfWidth / measureCharWidth('\uc6b0', false, false, StyleFlag.FALSE, false, false, false)
                            >= (getOption().decoration == SplitMode.SPLIT ? 5 : 10)) {
                        autoSize = true;
                        viewMaxWidth = halfWidth;
                    }
                }
            }
            if (autoSize != wasSplit) {
                resetLayout();
                recalcLines();
                refreshPages();
            }
            textLeft = (int) (textRect.left + getMarginLeft());
            if (cellSize > 0) {
                float top = getPaddingTop() + getOption().paddingRight;
                columnCount2 = (int) ((clientHeight - (getPaddingBottom() + getOption().paddingBottom) - top + 5.0f + lineSpacing) / cellSize);
            } else {
                columnCount2 = 1;
            }
            if (columnCount2 < 1)
                columnCount2 = 1;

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
            if (autoSize) {
                if (imageHeight > height * halfImageSize / 100.0f)
                    imageHeight = height * halfImageSize / 100.0f;
            }
            if (imageHeight > (columnCount2 - 1) * cellSize)
                imageHeight = (columnCount2 - 1) * cellSize;
            if (imageHeight < 50.0f)
                imageHeight = 50.0f;
            if (isEpubWithImages()) {
                imageLine = 1;
                columnCount2 = 1;
                charIndex = getImageCount();
            } else {
                imageLine = (int) ((imageHeight + cellSize + 1.0f - getLineSpace_Real()) / cellSize);
                if (imageLine < 1)
                    imageLine = 1;
                charIndex = (lineList.size() + columnCount2 - 1) / columnCount2;
                if (charIndex < 1)
                    charIndex = 1;
            }
            maxScrollY = (charIndex - 1) * columnCount2 * cellSize;
            if (isScrollable()) {
                int lastTop = lineList.size() - columnCount2;
                maxScrollY = (lastTop >= 0 ? lastTop : 0) * cellSize;
            }
            if (maxScrollY <= cellSize)
                maxScrollY = cellSize;
        } catch (Exception e) {
        }
    }

    public SearchMode getTextProcessingType() {
        return getOption().matchMode;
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
        if (verticalMode == LayoutMode.HORZ)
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
        return getOption().showNumbers;
    }

    public boolean getTrimRight() {
        return getOption().showBorder;
    }

    public LayoutMode getVerticalMode() {
        return getOption().layoutMode;
    }

    public LayoutMode getVerticalMode_Real() {
        return verticalMode;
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
}
