package com.alvario.easyview.ezview;

import archive.ArchiveExtractor;
import app.viewer.option.SelectionUnit;

import app.text.TextBuffer;

import app.text2.TextDecoder;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;

import app.cachesize.ThumbCache;

import app.image.BitmapConfigs;
import app.image.ThumbnailCache;

import app.doc.Book;
import app.doc.ReaderSession;

import app.html.BookFormat;
import app.html.CharUtil;
import app.html.HtmlParser;

import app.config.AppUtils;
import app.config.StorageHelper;

import textutil.TextUtils2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 텍스트 문서를 줄 단위로 나눠 배치하고 <b>Bitmap</b>에 렌더링하는 페이지네이터.
 * 폰트, 여백, 줄 간격 설정을 바탕으로 줄 시작 위치를 계산하며 썸네일 생성에 사용한다.
 *
 * <ul>
 *   <li><b>폰트 크기 및 타입</b> 설정</li>
 *   <li><b>페이지 크기</b> 및 여백 규칙</li>
 *   <li><b>줄 높이</b>, 들여쓰기, 위치 계산</li>
 *   <li>텍스트를 <b>줄 단위로 분리</b> 후 렌더링</li>
 * </ul>
 */

public class TextPaginator {
    /* --- 공통 설정 --- */
    private final boolean locked;
    private final Context context;
    private final boolean enabled = true;

    /* --- 논리적 상태 --- */
    public final TextBuffer text = new TextBuffer();
    private final List pageOffsets = new ArrayList();
    private final ViewOptions style = new ViewOptions();

    /* --- 스타일 변수 --- */
    private final float baseTextSize = 12.0F;
    private final int textIndentLevel = 1;
    protected int backgroundColor;
    protected int textColor;
    private int textX;
    private int textY;
    private int lineGap;
    private int lineHeight;
    private float sampleCharWidth;
    private float ascent;
    private float justifySpace;
    private boolean paragraphEnd;
    private boolean wrapped;
    private final float[] widthCache;
    private final Rect padding;
    private int bottomMarginPercent;
    private int topMarginPercent;
    private int leftMarginPercent;

    /* --- 레이아웃 상태 --- */
    protected int pageWidth;
    protected int pageHeight;
    protected int contentWidth;
    protected int contentHeight;
    private Paint paint;
    private Canvas canvas;
    private Bitmap bitmap;
    private int linesPerPage;
    private final Typeface typeface;

    /* --- 데이터 상태 --- */
    ReaderSession document;
    private String filePath;
    private String resolvedPath;
    private FileType sourceType;
    private FileType contentType;

    /* --- Constructors --- */

    /**
     * 지정된 컨텍스트로 페이지네이터를 초기화합니다.
     *
     * @param context 컨텍스트
     */
    public TextPaginator(Context context) {
        this.locked = false;
        // One float for every possible char value, 65536 entries, so any char indexes the cache
        // directly.
        this.widthCache = new float[Character.MAX_VALUE + 1];
        this.padding = new Rect();
        this.backgroundColor = Color.WHITE;
        this.textColor = Color.BLACK;
        this.pageWidth = 0;
        this.pageHeight = 0;
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.canvas = null;
        this.bitmap = null;
        this.typeface = Typeface.DEFAULT;
        // Margins are percentages of the page: left of the width and applied on both sides, top
        // and bottom of the height.
        this.leftMarginPercent = 4;
        this.topMarginPercent = 8;
        this.bottomMarginPercent = 4;
        this.textX = 0;
        this.textY = 0;
        this.lineGap = 0;
        this.lineHeight = 0;
        this.sampleCharWidth = 0.0F;
        this.ascent = 0.0F;
        this.linesPerPage = 0;
        this.filePath = "";
        this.resolvedPath = "";
        this.sourceType = FileType.NONE;
        // Both types start as NONE; loadFile sets contentType only when it identifies the content.
        this.contentType = sourceType;
        this.wrapped = false;
        this.justifySpace = 0.0F;
        this.paragraphEnd = false;
        this.paint = null;
        this.context = context;
        applyFontPreset(context);
    }

    /**
     * 지정된 컨텍스트로 페이지네이터를 만들고 기본 페이지 크기를 적용합니다.
     *
     * @param context 컨텍스트
     * @param pt      크기 값 (기본 크기가 적용된다)
     */
    public TextPaginator(Context context, int pt) {
        this(context);
        setDefaultSize(pt);
        applyFontPreset(context);
    }

    /* --- Public API --- */

    /**
     * 페이지네이터를 초기화 상태로 되돌립니다.
     */
    public void reset() {
        filePath = "";
        resolvedPath = "";
        sourceType = FileType.NONE;
        contentType = sourceType;
        text.clear();

        try {
            // The bitmap is cleared to the background rather than released, so the next drawPage
            // can reuse it.
            if (canvas != null && bitmap != null) {
                canvas.drawColor(backgroundColor);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * 상태를 초기화하고 캔버스와 비트맵을 해제합니다.
     */
    public void release() {
        try {
            reset();
            // With canvas and bitmap dropped, the next drawPage creates new ones.
            canvas = null;
            bitmap = null;
        } catch (Exception e1) {
        }
    }

    /**
     * 지정된 경로의 파일을 로드하고 썸네일을 만듭니다.
     *
     * @param context    컨텍스트
     * @param cache      썸네일 캐시
     * @param localPath  책 파일 경로
     * @param folderPath 텍스트를 읽어 올 경로
     * @param optimized  임시 썸네일 여부
     * @return 썸네일 경로, 실패 시 빈 문자열
     */
    public String loadBook(Context context, ThumbnailCache cache, String localPath, String folderPath, boolean optimized) {
        try {

            // reset() clears contentType and the text, so a failed load cannot reuse the previous
            // file's state. wrapped starts false, so isWrapped reflects only this call.
            reset();
            wrapped = false;

            if (localPath == null || localPath.isEmpty()) {
                return "";
            }

            FileRecord record = FileRecord.parse(StorageHelper.resolvePath(context, localPath));
            if (record == null) {
                return "";
            }

            final String fileName = record.getFileName();

            cache.setTemporary(optimized);
            String thumbPath = cache.getThumbPathUnchecked();
            String cachedPath = cache.getFolderThumbPath();
            // The early return applies only when the thumbnail path differs from the folder
            // thumbnail path and the thumbnail already exists. When the two paths are equal, the
            // thumbnail is rebuilt.
            if (!thumbPath.equalsIgnoreCase(cachedPath) && FileUtils.isValidFile(context, thumbPath)) {
                // 이미 존재하는 썸네일을 바로 반환한다.
                if (!FileUtils.isValidFile(context, cachedPath)) {
                    // 폴더 썸네일이 없으면 복사해 둔다.
                    FileUtils.hasPathAccess(context, cachedPath);
                    FileUtils.copyFile(context, cachedPath, thumbPath);
                }
                return thumbPath;
            }

            // Names recognised as ebooks skip loadFile, so their contentType and resolvedPath stay
            // as reset() left them.
            if (!FileType.isEbookName(fileName)) {
                loadFile(context, folderPath);
            }
            StorageEntry thumbFile = new StorageEntry(context, thumbPath);
            if (FileType.isEbookName(fileName) || FileType.isEbookType(getContentType())) {
                final boolean thumbExisted = thumbFile.exists();
                // wrapped becomes true if creation reports success or if the thumbnail file
                // appeared during this call.
                wrapped = cache.createThumb(getResolvedPath());
                final boolean thumbExists = thumbFile.exists();
                if (!thumbExisted && thumbExists) {
                    wrapped = true;
                }
                return thumbPath;
            }

            if (getContentType() == FileType.TEXT) {
                // 텍스트 파일은 선택 단위를 문자로 설정하고 들여쓰기 값을 1로 고정한다.
                setBreakUnit(SelectionUnit.CHAR);
                // The text indent level is 1, so the indent is a single step.
                setIndentLevel(textIndentLevel);

                // 최종 정규화 결과를 기준으로 썸네일을 생성한다.
                text.normalize();

                // 썸네일 생성을 위해 캔버스에 텍스트를 출력한다.
                drawPage();

                // 썸네일 생성 전에 파일 존재 여부를 기록하고 생성 결과를 판정한다.
                final boolean thumbExisted = thumbFile.exists();

                // saveThumb receives the bitmap that drawPage created or reused just above.
                wrapped = cache.saveThumb(bitmap, true);

                final boolean thumbExists = thumbFile.exists();
                // 파일이 없던 상태에서 생성된 경우에도 성공으로 간주한다.
                if (!thumbExisted && thumbExists) {
                    wrapped = true;
                }
                return thumbPath;
            }

            return "";

        } catch (Exception e1) {
            return "";
        }
    }

    /**
     * 지정된 경로의 파일을 로드하고 썸네일을 만듭니다.
     */
    public String loadBookFromPath(Context context, String filePath, String folderPath, boolean temporary) {

        try {

            reset();
            wrapped = false;

            if (filePath != null && !filePath.isEmpty()) {

                FileRecord parsed = FileRecord.parse(StorageHelper.resolvePath(context, filePath));
                if(parsed == null)
                    return "";

                String fileName = parsed.getFileName();
                ThumbnailCache cache = ThumbnailCache.create(context)
                        .setPath(fileName)
                        .setTemporary(temporary)
                        .setNoCache(false);

                // Only the parsed file name is passed on. loadBook resolves and parses it again,
                // and the cache is keyed by that name.
                return loadBook(context, cache, fileName, folderPath, temporary);

            }

        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * 다시 그리기가 필요할 때 호출된다. 기본 구현은 비어 있다.
     */
    public void onRepaint() {
    }

    /**
     * 페이지네이터에 설정된 컨텍스트를 반환합니다.
     *
     * @return 컨텍스트
     */
    public Context getContext() {
        return context;
    }

    /**
     * 로딩된 파일의 컨텐츠 타입을 반환합니다.
     *
     * @return 컨텐츠 타입 반환
     */
    public FileType getContentType() {
        return contentType;
    }

    /**
     * 현재 페이지네이터에 적용된 실제 데이터를 파일 경로로 반환합니다.
     *
     * @return 파일 경로
     */
    public String getResolvedPath() {
        return resolvedPath;
    }

    /**
     * 기본 스타일 값을 적용하고 폰트와 레이아웃 값을 갱신합니다.
     */
    public void applyFontPreset(Context context) {
        // Every call resets lineSpacePercent to 10, breakUnit to CHAR and indentLevel to 2, overwriting
        // earlier setIndentLevel or setBreakUnit values without notifying. It runs on every
        // setPageSize.
        this.getStyle().lineSpacePercent = 10;
        this.getStyle().breakUnit = SelectionUnit.CHAR;
        this.getStyle().indentLevel = 2;

        updateTextSize();
        setTypeface(typeface);
        updateMetrics();
    }

    /**
     * 스타일이 바뀌었을 때 호출된다. 기본 구현은 비어 있다.
     */
    public void onStyleChanged() {
    }

    /**
     * 들여쓰기 값이 설정되어 있는지 확인합니다.
     *
     * @return 설정 여부
     */
    public boolean hasIndent() {
        return this.getStyle().indentLevel > 0;
    }

    /**
     * 단락 첫 줄의 들여쓰기 폭을 픽셀 단위로 반환합니다.
     * 컨텐츠 폭의 절반을 넘지 않는 범위에서 계산한다.
     *
     * @return 들여쓰기 폭
     */
    public float getIndentWidth() {
        try {
            if (!hasIndent()) {
                return 0.0F;
            }

            // The indent grows in steps of half the "Yy" width, each step enlarged by the charSpace
            // percentage. The last step that stays below half the content width is kept. Example:
            // sampleCharWidth 20, charSpace 0, indentLevel 2, contentWidth 552 gives steps 10 then 20,
            // so the indent is 20; with indentLevel 1 it is 10.
            float cGap = contentWidth / 2.0F;
            float sc = sampleCharWidth / 2.0F;
            float gap = 0.0F;

            for (int i = 1; i <= this.getStyle().indentLevel; ++i) {
                float base = i * sc;
                float next = base + scaleByPercent(base);
                // A step that reaches half the content width is rejected, so the gap always stays
                // below contentWidth / 2. If the first step already reaches it, the gap is 0.
                if (next >= cGap) {
                    return gap;
                }
                gap = next;
            }

            return gap;
        } catch (Exception e1) {
            return 0.0F;
        }
    }

    /**
     * 텍스트 폭과 높이를 측정하여 설정합니다.
     *
     * @return 항상 5
     */
    public int measureFont() {
        try {
            // The width of "Yy" serves both as the sample character width and as the base of the
            // line height.
            sampleCharWidth = 1.0F * getPaint().measureText("Yy");
            ascent = Math.abs(getPaint().ascent());
            // Here style.lineSpacePercent is a percentage of the sample width, not the paint's size. With
            // lineSpacePercent 10 and a 20 px sample, lineGap is 2 and lineHeight is 22.
            lineGap = (int) (this.getStyle().lineSpacePercent * sampleCharWidth / 100.0F);
            lineHeight = (int) (sampleCharWidth + (float) lineGap);
            // Both paths return 5, so the result says nothing about success. After a failure, the
            // fields not yet assigned keep their earlier values.
            return 5;
        } catch (Exception e1) {
            return 5;
        }
    }

    /**
     * 지정 구간의 폭을 측정한다. 한 글자 구간은 캐시를 사용한다.
     *
     * @param text   문자열
     * @param offset 시작 위치
     * @param length 길이
     * @return 폭
     */
    private float measureRun(char[] text, int offset, int length) {
        try {
            char ch = text[offset];

            // '\r' and '\n' take no width and never reach the cache.
            if (ch == '\r') {
                return 0.0F;
            }
            if (ch == '\n') {
                return 0.0F;
            }

            // 한 글자 폭은 대표 문자 기준으로 캐시한다 (한글 음절과 한자는 각각 하나의 대표 문자를 사용).
            int key = ch;
            if (key < 0) key = ' ';
            // Tabs share the space entry. Every Hangul syllable in 0xAC00..0xD79D shares one
            // entry, and every char accepted by TextDecoder.isHanjaChar shares another. The first
            // one measured sets the width used for all of them.
            if (key == '\t') {
                key = ' ';
            } else if (key >= 0xAC00 && key <= 0xD79D) {
                key = 0xD55C;
            } else if (TextDecoder.isHanjaChar(ch)) {
                key = 0x9F9C;
            }

            // Only single-char runs use the cache; longer runs from charCodeLength are measured on
            // every call. A cached 0 counts as empty, so a character that measures 0 is measured
            // again each time.
            float run = widthCache[key];
            if (length == 1) {
                if (run <= 0.0F) {
                    run = getPaint().measureText(text, offset, length);
                    widthCache[key] = run;
                }
            } else {
                run = getPaint().measureText(text, offset, length);
            }

            return run;
        } catch (Exception e1) {
            return 0.0F;
        }
    }

    /**
     * 폭 측정 캐시를 초기화합니다.
     */
    private void clearWidthCache() {
        Arrays.fill(widthCache, 0.0F);
    }

    /**
     * 줄 시작 위치를 다시 계산합니다.
     */
    private void layoutPages() {
        try {
            // The cache is cleared before measuring, since its entries were taken with the paint's
            // earlier size and typeface.
            clearWidthCache();
            measureFont();
            updateMetrics();

            // 줄 시작 위치를 다시 계산한다.
            pageOffsets.clear();
            // Layout stops once linesPerPage + 3 offsets exist. Only the first page plus a few
            // spare starts is computed, and text past that is never scanned.
            int pos = 0;
            addPageStart(0);

            float gapLineWidth = 0.0F;
            gapLineWidth += getIndentWidth();

            float maxW = contentWidth;
            // Clamped to 1 px so that a zero or negative content width still produces lines, with
            // each visible character starting its own line.
            if (maxW <= 1.0F) {
                maxW = 1.0F;
            }

            // 텍스트를 줄 단위로 분리한다.
            while (pos < text.size() && pos >= 0 && pageOffsets.size() < linesPerPage + 3) {

                // 마크업 구간은 한 블록 단위로 건너뛴다.
                if (CharUtil.typeAt(text, pos) != CharUtil.NONE) {
                    // A position that CharUtil.typeAt reports as markup is skipped as a fixed
                    // 40-char block without being measured. This matches the 40-char steps taken
                    // when the text was loaded.
                    pos += 40;
                } else {

                    char ch = text.chars[pos];

                    if (ch == '\r') {
                        pos++;
                        continue;
                    }

                    // 줄바꿈 다음 위치에서 새 줄을 시작한다.
                    if (ch == '\n') {
                        pos++;
                        addPageStart(pos);
                        // After a newline the running width restarts at 0, without the column gap
                        // that the very first line starts with.
                        gapLineWidth = 0.0F;
                        continue;
                    }

                    int charLen = charCodeLength(text.chars, pos, text.size());
                    float charW = 1.0F * measureRun(text.chars, pos, charLen);
                    // Characters measured as zero wide, including failed measurements, advance pos
                    // without counting toward the line width.
                    if (charW <= 0.0F) {
                        pos += charLen;
                        continue;
                    }
                    gapLineWidth += charW;

                    // 현재 줄 너비가 넘치면 새 줄 시작점을 추가한다.
                    if (gapLineWidth > maxW) {
                        // The character that overflows begins the new line, so its width becomes
                        // that line's running width. If this happens at offset 0, addPageStart
                        // drops the repeated 0.
                        addPageStart(pos);
                        gapLineWidth = charW;
                        pos += charLen;
                    } else {
                        pos += charLen;
                    }

                }

            }
            // Closes the last unterminated line with an end offset, because getPageText and
            // getLineLength use the next entry as a line's end. When pos equals text.size(), this
            // entry becomes an empty final line.
            if (gapLineWidth > 0.0F && pos > 0) {
                addPageStart(pos);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * 지정된 위치를 줄 시작 오프셋으로 추가한다.
     *
     * @param offset 텍스트 시작 위치
     */
    private void addPageStart(int offset) {

        // Offsets are clamped to [0, text.size()].
        int safeOffset = offset;
        if (safeOffset < 0)
            safeOffset = 0;

        try {

            if (safeOffset > text.size())
                safeOffset = text.size();

            if (!pageOffsets.isEmpty()) {

                int lastStart = (Integer) pageOffsets.get(pageOffsets.size() - 1);
                // Only a repeat of the last offset is dropped. If the check throws, the offset is
                // added anyway.
                if (lastStart == safeOffset) {
                    return; // 중복 시작 오프셋 방지
                }

            }

            pageOffsets.add(safeOffset);

        } catch (Exception e1) {

            // 예외가 나도 시작 위치는 추가한다.
            pageOffsets.add(safeOffset);
        }

    }

    /**
     * 현재 텍스트를 비트맵에 출력한다.
     */
    private void drawPage() {

        try {

            // 비트맵 설정을 가져온다.
            Bitmap.Config bmpConfig = BitmapConfigs.getDefaultConfig();

            // 비트맵이 없으면 만들고, 크기가 다르면 다시 설정한다.
            if (bitmap == null) {
                // Bitmap.createBitmap throws for a zero width or height. The outer catch then ends
                // drawing with nothing drawn.
                bitmap = Bitmap.createBitmap(pageWidth, pageHeight, bmpConfig);
                // The canvas is dropped whenever the bitmap is created or reconfigured, so the
                // canvas made below is bound to the current bitmap.
                canvas = null;
            } else if (bitmap.getWidth() != pageWidth || bitmap.getHeight() != pageHeight) {
                bitmap.reconfigure(pageWidth, pageHeight, bmpConfig);
                canvas = null;
            }

            // 캔버스를 준비하고 배경색을 적용한다.
            if (canvas == null) {
                canvas = new Canvas(bitmap);
            }

            canvas.drawColor(backgroundColor);

            // 텍스트 페인트의 속성을 지정한다.
            Paint paint = getPaint();
            paint.setColor(textColor);
            paint.setAntiAlias(true);

            // 줄 시작 위치를 계산해 둔다.
            layoutPages();

            // 계산된 줄 기준 좌표로 텍스트를 그린다.
            int len;
            // Rows past the laid-out offsets come back empty from getPageText and draw nothing.
            for(int row = 0; row < linesPerPage; row++) {

                try{

                    // getPageText must run before the row is drawn, because it sets justifySpace
                    // for this row as a side effect.
                    String rowText = TextUtils2.stripTags(getPageText(row)).trim();

                    float horiz = getIndentWidth();
                    float beginX = textX;
                    // Rows are spaced lineHeight apart, starting from the first baseline textY.
                    float beginY = textY + lineHeight * row;

                    // 단락 시작 줄은 들여쓰기를 보정한다.
                    if(isLineStart(row)) {
                        beginX += horiz;
                    }

                    char[] buf = rowText.toCharArray();
                    int bufLen = buf.length;
                    for (int idx = 0; idx < bufLen; idx += len) {
                        len = charCodeLength(buf, idx, bufLen);
                        canvas.drawText(buf, idx, len, beginX, beginY, paint);
                        beginX += paint.measureText(buf, idx, len);
                        // The justify width is added only after a plain space.
                        if (buf[idx] == ' ') {
                            beginX += justifySpace;
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * 값에 스타일의 offsetX 퍼센트를 곱한 값을 반환한다.
     *
     * @param perc 값
     * @return 비율이 적용된 값
     */
    private float scaleByPercent(float perc) {
        if (perc == 0.0F) {
            return 0.0F;
        } else {
            // offsetX is a percentage: an input of 10 with offsetX 25 gives 2.5.
            return 1.0F * perc * this.getStyle().charSpace / 100.0F;
        }
    }

    /**
     * 페이지 크기를 기본값(600x800)으로 설정합니다.
     *
     * @param w 사용되지 않는 값
     */
    public void setDefaultSize(int w) {
        setPageSize(600, 800);
    }

    /**
     * 페이지 크기를 설정합니다. 너비가 더 크면 두 값을 바꿔 세로 방향으로 맞춘다.
     *
     * @param w 폭
     * @param h 높이
     */
    public void setPageSize(int w, int h) {
        // Landscape sizes are stored as portrait, so 800x600 becomes 600x800. Equal sides are kept
        // as given.
        if (w <= h) {
            this.pageWidth = w;
            this.pageHeight = h;
        } else {
            this.pageWidth = h;
            this.pageHeight = w;
        }

        // The preset is reapplied so the paint size follows the new content width.
        applyFontPreset(getContext());
        updateMetrics();
    }

    /**
     * 텍스트를 가공하여 페이지에 설정합니다.
     *
     * @param text 텍스트 버퍼
     */
    public void setText(TextBuffer text) {
        loadNormalizedText(text, -1);
    }

    /**
     * Copies at most maxLength chars (negative means all) into this.text, and clears pageOffsets.
     * The source buffer is modified in place. Each kept line is trimmed and ends with '\n'.
     */
    public void loadNormalizedText(TextBuffer text, int maxLength) {
        this.text.clear();
        pageOffsets.clear();

        if (text == null) {
            return;
        }

        int size = maxLength;
        if (size < 0) {
            size = text.size();
        }
        if (size > text.size()) {
            size = text.size();
        }
        if (size == 0) {
            return;
        }

        // The line-ending style is judged from the first 200 chars only. CR together with LF there
        // means the CRs are removed; CR without LF means they become LF.
        boolean containCr = text.indexOfCharIn(0, 200, '\r', false) >= 0;
        boolean containLf = text.indexOfCharIn(0, 200, '\n', false) >= 0;

        if(containCr) {
            if(containLf) {

                // 이미 LF 개행이 있는 경우
                text.removeChar(0, '\r', false);

            } else {

                // LF 개행이 없는 경우
                text.replaceAllChars(0, '\r', '\n', false, false);
            }
        }

        int writeOffset = 0;
        int readOffset = 0;

        // 마크업 구간은 40자 단위로 건너뛰며 나머지 문자를 앞으로 당긴다.
        while (readOffset < size) {

            if (CharUtil.isMarkerStart(text.chars, readOffset, size)) {
                readOffset += 40;
                continue;
            }

            // writeOffset never passes readOffset, so compacting within the same array never
            // overwrites unread chars.
            text.chars[writeOffset] = text.chars[readOffset];
            readOffset++;
            writeOffset++;

        }

        // The length is set to the compacted count, dropping skipped markup and anything past
        // size.
        text.length = writeOffset;
        TextUtils2.normalizeAll(text, true);

        text.replaceAllChars(0, '\t', ' ', false, false);
        // Tabs became spaces just above, so they take part in this double-space replacement.
        text.replaceAllStrings(0, "  ", " ", false, false);
        text.normalize();

        int bodyTotal = text.size();
        int segStart = 0;

        // Counts empty lines since the last kept line. Only one '\n' is emitted however many there
        // were, and blank lines at the very end are never emitted.
        int blankStacked = 0;

        while (segStart < bodyTotal) {

            int nlPos = text.indexOfChar(segStart, '\n', false);
            // segEnd includes the newline, and trim removes it together with surrounding spaces.
            int segEnd = (nlPos < 0) ? bodyTotal : nlPos + 1;
            String line;
            try {
                line = text.substring(segStart, segEnd - segStart).trim();
                if (line.isEmpty()) {
                    blankStacked++;
                    segStart = segEnd;
                    continue;
                }

                // 단락 사이의 빈 줄은 1개만 유지한다.
                if (blankStacked > 1)
                    blankStacked = 1;
                if (blankStacked > 0) {
                    this.text.append('\n');
                }
            } catch (Exception ignore) {
                // A segment that fails to slice is dropped, and blankStacked keeps its count.
                segStart = segEnd;
                continue;
            }

            try {
                this.text.appendString(line).append('\n');
            } catch (Exception ignore) {
            }

            blankStacked = 0;

            segStart = segEnd;
        }

        this.text.normalize();
    }

    /**
     * 문자 배열을 페이지에 반영합니다.
     *
     * @param chars 문자 배열
     */
    public void setChars(char[] chars) {
        setCharsLimit(chars, -1);
    }

    public void setCharsLimit(char[] chars, int maxLength) {
        setCharsRange(chars, 0, maxLength);
    }

    public void setCharsRange(char[] chars, int offset, int length) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.setRange(chars, offset, length);
        setText(textBuffer);
    }

    /**
     * 컨텐츠 폭에 맞춰 글자 크기를 다시 계산합니다.
     */
    public synchronized void updateTextSize() {

        // 페인트가 없으면 처리하지 않는다.
        if (getPaint() == null) {
            return;
        }

        try {

            updateMetrics();
            // Without a page size contentWidth is 0, and the paint keeps its previous text size.
            // This is the case during the one-argument constructor.
            if (contentWidth <= 0) {
                return;
            }

            // 페이지네이터에 폰트 스타일을 적용
            getPaint().setTypeface(typeface);

            // The paint size is contentWidth / 12, truncated to one decimal. Example: 552 / 12 =
            // 46.0, and 557 / 12 = 46.41 becomes 46.4. A result under 5 is replaced with 10.
            float textSize = contentWidth / baseTextSize;
            if (textSize < 5.0F) {
                textSize = 10.0F;
            }

            textSize = (int) (10.0F * textSize);
            textSize /= 10.0F;

            getPaint().setAntiAlias(true);
            getPaint().setTextSize(textSize);

        } catch (Exception e1) {
        }
    }

    /**
     * 페이지네이터 폰트 타입을 지정합니다.
     *
     * @param typeface 폰트타입
     */
    public synchronized void setTypeface(Typeface typeface) {
        if (getPaint() != null) {
            getPaint().setTypeface(typeface);
        }
    }

    /**
     * 선택 단위를 변경한다.
     *
     * @param mode 변경할 모드
     */
    public void setBreakUnit(SelectionUnit mode) {
        // No notification is sent when the unit is unchanged.
        if (this.getStyle().breakUnit == mode) {
            return;
        }

        this.getStyle().breakUnit = mode;
        onStyleChanged();
        onRepaint();
    }

    /**
     * 값을 1~50 범위로 제한해 적용하고, 바뀐 경우 변경 알림을 호출한다.
     *
     * @param columns 설정 값
     */
    public void setIndentLevel(int columns) {
        // Values are clamped to 1..50, and listeners are notified only when the stored value
        // changes.
        if (columns < 1) {
            columns = 1;
        }
        if (columns > 50) {
            columns = 50;
        }

        if (this.getStyle().indentLevel == columns) {
            return;
        }

        this.getStyle().indentLevel = columns;
        onStyleChanged();
        onRepaint();
    }

    /**
     * 지정된 경로의 문서를 열어 텍스트를 읽거나 표시할 이미지 경로를 준비합니다.
     *
     * @return 컨텐츠 타입이 정해졌는지 여부
     */
    public boolean loadFile(Context context, String filePath) {

        try {

            // 로드 상태를 초기화한다.
            ArchiveExtractor.lastError = "";
            // contentType is not cleared here; only reset() clears it. A type left from an earlier
            // load stays unless a branch below sets it.
            this.filePath = filePath;
            resolvedPath = "";

            // 파일 경로를 파싱하여 파일 정보를 생성한다.
            FileRecord record = FileRecord.parse(filePath);
            if (record == null) {
                return false;
            }

            // 문서 객체가 없으면 생성한다.
            if (document == null)
                document = new ReaderSession(true);
            if (document == null)
                return false;

            // The session object is created once and reused by later loads.
            record.setIsFile(true);
            document.setCurrentFile(context, "");

            // 문서 로드 옵션을 설정한다.
            document.readOnly = false;
            document.singlePage = true;

            // 문서 로드를 진행하고 사용할 대상을 확인한다.
            document.reset();
            if (!document.reopenBook(context, record.getFileName(), 0)) {
                return false;
            }
            String filePathThen = document.getCurrentName(context);
            FileType streamType = FileType.fromPath(filePathThen);
            sourceType = FileType.fromPathString(record.getPathString());

            String sourcePath = record.getPathEncoded(true);
            if (document.getCurrentNode() != null) {
                sourcePath = document.getCurrentNode().getPath(context);
            }

            // ISS 경로의 텍스트는 캐시 파일에서 읽어 사용한다.
            if (FileType.isIssPath(filePath) && AppUtils.matchesExtension(sourcePath, FileExtensions.getIssExtensions())) {

                // For ISS sources, the text is read from a cached ".txt" named after the current
                // entry. contentType is set to TEXT before reading, so it stays TEXT even if
                // reading fails.
                String thumbPath = ThumbCache.getThumbFilePath(context, filePathThen + ".txt");
                thumbPath = ThumbCache.getCachedPath(context, thumbPath);
                filePathThen = thumbPath;

                streamType = FileType.ISS;
                contentType = FileType.TEXT;
                resolvedPath = thumbPath;

                try (
                        FileInputStream stream = FileUtils.openInputStream(context, thumbPath)) {

                    char[] text = FileUtils.decodeStreamChars(context, thumbPath, stream, 8192);
                    if (text != null) {
                        setChars(text);
                    }

                } catch (Exception ignored) {
                }
            }

            // EPUB 경로를 감지하고 대상 데이터를 추출한다.
            if (sourceType == FileType.EPUB || streamType == FileType.EPUB) {

                String extractPath = document.resolveDisplayPath(context);
                // If the session yields an existing display path, the EPUB entry is treated as an
                // image. Otherwise the current entry path is kept.
                if (FileUtils.isValidFile(context, extractPath)) {
                    streamType = FileType.IMAGE;
                    contentType = streamType;
                    resolvedPath = extractPath;
                } else {
                    extractPath = filePathThen;
                }

                filePathThen = extractPath;
            }

            // Every later branch needs an existing file. An invalid path returns false even when
            // contentType was already set above.
            if (!FileUtils.isValidFile(context, filePathThen)) {
                return false;
            }

            // EPUB의 텍스트 항목은 이미지 참조인지 먼저 확인하고, 아니면 텍스트로 읽는다.
            if (sourceType == FileType.EPUB && streamType == FileType.TEXT && AppUtils.matchesExtension(filePathThen, ".txt")) {

                // Only text entries under 1024 bytes are probed as image references; larger ones
                // go straight to text reading.
                if (FileUtils.getFileSize(context, filePathThen) < 1024 * 1) {
                    try (
                            FileInputStream checkStream = FileUtils.openInputStream(context, filePathThen)) {

                        char[] targetChar = FileUtils.decodeStreamChars(context, filePathThen, checkStream, 1024);
                        if (targetChar != null) {
                            if (targetChar.length > 5) {

                                // Content classified as markup is treated as a reference whose
                                // name is sliced from the chars. Plain content uses its first line
                                // as the entry name.
                                CharUtil checkType = CharUtil.typeOf(targetChar, 0, -1);
                                if (checkType != CharUtil.NONE) {
                                    String exportEntry = TextBuffer.sliceToStringFlagged(targetChar, targetChar.length, 3, 36, true);
                                    // 항목이 가리키는 이미지 경로를 찾는다.
                                    String filePathNew = document.getImageOfCurrent(context, exportEntry);
                                    if (!filePathNew.isEmpty()) {
                                        streamType = FileType.IMAGE;
                                        contentType = streamType;
                                        resolvedPath = filePathNew;
                                        filePathThen = filePathNew;
                                    }
                                } else {
                                    TextBuffer textBuffer = new TextBuffer(targetChar);
                                    textBuffer.normalize();

                                    String entryName = textBuffer.asString();
                                    int posLF = textBuffer.indexOfChar(0, '\n', false);
                                    if (posLF >= 0) {
                                        entryName = textBuffer.substring(0, posLF);
                                    }

                                    if (!entryName.isEmpty()) {
                                        String filePathNew = document.resolveEntryPath(context, entryName);
                                        if (!filePathNew.isEmpty()) {
                                            boolean isValid = FileUtils.isValidFile(context, filePathNew);
                                            if (!isValid) {
                                                Book node = document.getEpubNode();
                                                // A path that is not a valid file still counts when
                                                // the EPUB node's source matches the entry.
                                                if (node != null && node.getArchive().findEntry(entryName, true) >= 0) {
                                                    isValid = true;
                                                }
                                            }

                                            if (isValid) {
                                                streamType = FileType.IMAGE;
                                                contentType = streamType;
                                                resolvedPath = filePathNew;
                                                filePathThen = filePathNew;
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    } catch (Exception ignored) {
                    }

                }

                // 이미지로 확인되지 않으면 텍스트로 읽어 들인다.
                if (streamType != FileType.IMAGE) {

                    // Reached when probing found no image, including when the probe threw.
                    try (
                            FileInputStream stream = FileUtils.openInputStream(context, filePathThen)) {

                        char[] text = FileUtils.decodeStreamChars(context, filePathThen, stream, 8192);
                        if (text == null) {
                            return false;
                        }
                        setChars(text);
                        resolvedPath = filePathThen;
                        contentType = FileType.TEXT;

                    } catch (Exception ignored) {
                    }
                }

            }

            if (contentType == FileType.NONE) {
                // resolvedPath is set here first because the HTML check below tests its extension.
                resolvedPath = filePathThen;
            }

            if (contentType == FileType.NONE && streamType == FileType.TEXT) {

                try (
                        FileInputStream stream = FileUtils.openInputStream(context, filePathThen)) {

                    char[] text = FileUtils.decodeStreamChars(context, filePathThen, stream, 8192);
                    if (text == null) {
                        return false;
                    }

                    if (AppUtils.matchesExtension(resolvedPath, FileExtensions.getHtmlExtensions(false))) {

                        TextBuffer srcBuf = new TextBuffer(text);
                        TextBuffer dstBuf = new TextBuffer();
                        document.setReadOnly(false);
                        HtmlParser.ImageTextTracker imageTracker = new HtmlParser.ImageTextTracker();
                        // HTML is converted to text through TextUtils2.convertDefault before going
                        // through setText.
                        TextUtils2.convertDefault(context, document, imageTracker, BookFormat.HTML, dstBuf, srcBuf, "", "", "");
                        setText(dstBuf);
                    } else {
                        setChars(text);
                    }

                    resolvedPath = filePathThen;
                    contentType = streamType;
                } catch (Exception ignored) {
                }
            } else if (contentType == FileType.NONE && streamType == FileType.IMAGE) {
                resolvedPath = filePathThen;
                contentType = streamType;
            }

            // True whenever any branch set a content type, including after an exception.
            return contentType != FileType.NONE;

        } catch (Exception e1) {
            return contentType != FileType.NONE;
        }
    }

    public ViewOptions getStyle() {
        return style;
    }

    public int getBottomMarginPx() {
        if (this.bottomMarginPercent <= 0) {
            return 0;
        } else {
            // Example: 8% of an 800 px height is 64. The int cast truncates any fraction.
            return (int) ((float) (pageHeight * bottomMarginPercent) / 100.0F);
        }
    }

    public int getTopMarginPx() {
        if (this.topMarginPercent <= 0) {
            return 0;
        } else {
            return (int) ((float) (pageHeight * topMarginPercent) / 100.0F);
        }
    }

    public int getLeftMarginPx() {
        if (this.leftMarginPercent <= 0) {
            return 0;
        } else {
            return (int) ((float) (pageWidth * leftMarginPercent) / 100.0F);
        }
    }


    /**
     * 지정된 줄의 텍스트를 반환합니다.
     * 단락 끝이 아닌 줄은 양끝 정렬용 공백 폭도 계산한다.
     *
     * @param pageIndex 줄 번호
     * @return 해당 줄 텍스트
     */
    public String getPageText(int pageIndex) {
        try {
            // Both values are reset on every call, including out-of-range ones, so a row without
            // text draws without extra spacing.
            paragraphEnd = false;
            justifySpace = 0.0F;
            if (pageIndex < 0 || pageIndex >= pageOffsets.size()) {
                return "";
            }

            int start = (Integer) pageOffsets.get(pageIndex);
            String result;
            // The last offset has no successor, so its line runs to the end of the text.
            if (pageIndex >= pageOffsets.size() - 1) {
                result = text.substring(start, text.size() - start).trim();
            } else {
                int startNext = (Integer) pageOffsets.get(pageIndex + 1);
                result = text.substring(start, startNext - start).trim();
            }

            int spaceCount = 0;
            float lineWidth = 0.0F;
            paragraphEnd = isParagraphEnd(pageIndex);

            char[] textChars = result.toCharArray();
            int total = textChars.length;
            for (int idx = 0; idx < total;) {
                int consumed = charCodeLength(textChars, idx, total);
                lineWidth += getPaint().measureText(textChars, idx, consumed);
                // Only single-char spaces count as stretchable gaps.
                if (consumed == 1 && textChars[idx] == ' ') {
                    spaceCount++;
                }
                idx += consumed;
            }

            if (!paragraphEnd && spaceCount > 0) {
                // The first line of a paragraph gives up the column gap that drawPage indents it
                // by.
                float gapWidth = isLineStart(pageIndex) ? getIndentWidth() : 0.0F;
                justifySpace = (contentWidth - lineWidth - gapWidth) / spaceCount;
                if (justifySpace < 0.0F) {
                    justifySpace = 0.0F;
                }
                if (justifySpace > sampleCharWidth / 2.0F) {
                    justifySpace = sampleCharWidth / 2.0F;
                }
            }

            return result;
        } catch (Exception e1) {
            return "";
        }
    }

    /**
     * 지정된 줄의 길이를 반환합니다.
     *
     * @param pageIndex 줄 번호
     * @return 길이
     */
    public int getLineLength(int pageIndex) {
        try {
            // With at most one offset, the whole text counts as a single line.
            if (pageOffsets.size() <= 1) {
                return text.size();
            }
            if ((Integer) pageOffsets.get(pageIndex) >= text.size()) {
                return 0;
            } else {
                return pageIndex >= pageOffsets.size() - 1 ? text.size() - (Integer) pageOffsets.get(pageIndex) : (Integer) pageOffsets.get(pageIndex + 1) - (Integer) pageOffsets.get(pageIndex);
            }
        } catch (Exception e1) {
            return 0;
        }
    }

    /**
     * 지정된 줄이 단락의 끝 줄인지 확인합니다.
     *
     * @param pageIndex 줄 번호
     * @return 확인 결과
     */
    public boolean isParagraphEnd(int pageIndex) {
        try {
            if (pageOffsets.size() <= 1) {
                return true;
            }
            // The last line always ends a paragraph, as does a line followed by an empty one.
            if (pageIndex >= pageOffsets.size() - 1) {
                return true;
            } else if (this.getLineLength(pageIndex + 1) == 0) {
                return true;
            }

            int start = (Integer) pageOffsets.get(pageIndex + 1);
            if (start <= 0) {
                return true;
            }
            if (start >= text.size()) {
                return true;
            }

            // Otherwise the line ends a paragraph when the next line starts right after a '\n'.
            return text.chars[start - 1] == '\n';
        } catch (Exception e1) {
        }

        // Any exception, such as an index out of range, yields false.
        return false;
    }

    /**
     * 지정된 줄이 단락의 시작 줄인지 확인합니다.
     *
     * @param pageIndex 줄 번호
     * @return 확인 결과
     */
    public boolean isLineStart(int pageIndex) {
        if (pageIndex == 0) {
            return true;
        } else {
            try {
                int start = (Integer) pageOffsets.get(pageIndex);
                if (start <= 0) {
                    return true;
                } else {
                    // A row starts a paragraph if it is row 0, starts at offset 0, or follows a
                    // '\n'. An index out of range throws and yields false.
                    return text.chars[start - 1] == '\n';
                }
            } catch (Exception e1) {
                return false;
            }
        }
    }

    /**
     * 마지막 썸네일 생성이 성공했는지 반환합니다.
     *
     * @return 확인 결과
     */
    public boolean isWrapped() {
        return wrapped;
    }

    private void updateMetrics() {
        try {
            // The left margin is subtracted twice, so the right margin mirrors it. With the
            // 600x800 default and no padding, width is 600 - 24 * 2 = 552 and height is 800 - 64 -
            // 32 = 704.
            this.contentWidth = pageWidth - getLeftMarginPx() * 2 - getPaddingLeft() - getPaddingRight();
            this.contentHeight = pageHeight - getTopMarginPx() - getBottomMarginPx() - getPaddingTop() - getPaddingBottom();
            this.textX = getLeftMarginPx() + getPaddingLeft();
            // textY is the baseline of the first row. The ascent is added so the glyph tops start
            // below the top margin.
            this.textY = getTopMarginPx() + (int) Math.abs(ascent) + getPaddingTop();
            // Until measureFont has run, lineHeight is 0 and this division throws. The catch then
            // leaves linesPerPage unchanged, while the four fields above have already been
            // updated. Example: a 704 px content height with 22 px lines gives 32 lines.
            this.linesPerPage = contentHeight / lineHeight;
        } catch (Exception e1) {
        }
    }

    /**
     * 지정 위치에서 시작하는 문자 하나의 길이를 반환한다.
     */
    public int charCodeLength(char[] text, int offset, int end) {
        return TextDecoder.measureCharUnit(text, offset, end, true);
    }

    public int getPaddingLeft() {
        return padding.left;
    }

    public int getPaddingRight() {
        return padding.right;
    }

    public int getPaddingTop() {
        return padding.top;
    }

    public int getPaddingBottom() {
        return padding.bottom;
    }

    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
        }
        return paint;
    }

}
