package app.html;

import app.config.AppUtils;
import app.config.ArgbColor;
import app.config.ContextUtils;
import app.doc.Book;
import app.doc.EpubLoader;
import app.doc.ReaderSession;
import app.files.FileUtils;
import app.image.BitmapConfigs;
import app.image.BitmapDecoder;
import app.image.BitmapUtils;
import app.settings.ViewerSettingsPanel2;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.viewer.FileBrowser;
import app.viewer.option.FontFamily;
import archive.ArchiveExtractor;
import textutil.TextUtils2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 将 HTML 表格解析为行与单元格，并绘制为位图
 *
 */

public class HtmlTable {
    public static final String ROW_SEPARATOR = String.format("%c", 5);
    public static final String CELL_SEPARATOR = String.format("%c", 6);
    // HTML 标准规定的 colspan / rowspan 上限
    private static final int MAX_COLSPAN = 1000;
    private static final int MAX_ROWSPAN = 65534;
    private final Context context;
    private final ReaderSession element; //当前所在元素
    public final List rows = new ArrayList(); // 存储表格的所有行
    private final boolean visible = true; // 可见性标志
    private final int maxLineChars = AppUtils.hashString("1").length() + 2; // 最大行字符数
    private final TagTokenizer tagParser = new TagTokenizer(); // HTML标签解析器
    public Row currentRow = null; // 当前正在处理的行
    public int tableWidth = 0; // 表格宽度
    public int tableHeight = 0; // 表格高度
    public int padding = 15; // 内边距
    public int separatorThickness = 3;//分隔线的厚度 :标题栏底部,列与列间,最右侧列
    public int margin = 10; // 外边距
    public int cellPadding = 5; // 单元格内边距

    private final int defaultWidth = 300; // 默认宽度
    private int cellWidth = defaultWidth; // 单元格宽度

    private TextView textView = null; // 关联的文本视图
    private int textColor = 0xFF000000; // 文本颜色
    private int backgroundColor = 0xFFFFFFFF; // 背景颜色
    private int borderColor = 0xFFCCCCCC; // 边框颜色
    private Bitmap bitmap = null; // 位图对象，用于绘制表格
    private Paint paint = null; // 绘图画笔 ,分隔线,边框与画笔
    private ArchiveExtractor imageDownloader = null;
    private String baseUrl = "";
    private final AttributeMap imageMap = new AttributeMap();
    private final boolean imagesEnabled = true;
    private final HtmlTable self;

    /**
     * 构造函数，初始化表格
     */
    public HtmlTable(Context context, ReaderSession element) {
        self = this;
        this.context = context;
        this.element = element;
        borderColor = 0xFFCCCCCC;
        try {
            borderColor = Color.parseColor(ArgbColor.adjustColor("#B0B0B0", 0.1f));
        } catch (Exception ignored) {
        }
        imageMap.clear();
        imageDownloader = null;
        if (this.element != null) {
            copyImageEntries();
            Book book = this.element.getEpubNode();
            if (book != null)
                imageDownloader = book.getArchiveExtractor();
            try {
                baseUrl = AppUtils.trimTrailingSlash(
                        AppUtils.getParentPath(
                                this.element.getCurrentNode().getPath(context)
                        ));
            } catch (Exception ignored) {
            }
        }
    }

    //完成解析
    private void finishParse() {
    }

    // 设置关联的文本视图
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    /*显示table时 绘制图像*/
    private Bitmap loadImage(TextBuffer textBuf, int start) {
        if (imageDownloader == null) return null;
        Bitmap ret = null;
        try {
            String key = textBuf.substring(start + 1, maxLineChars - 2);
            if (imageMap.isEmpty())
                copyImageEntries();
            String relPath = imageMap.getValue(key);
            if (relPath.isEmpty())
                relPath = imageMap.findValue(key);
            if (relPath.isEmpty())
                return null;
            String epubDir = element.resolveEntryPath(context, relPath);
            String fullPath = epubDir + "_table_image_";
            if (AppUtils.getExtension(relPath).equalsIgnoreCase(".png")) {
                fullPath += ".png";
            } else {
                fullPath += ".jpg";
            }
            if (!FileUtils.isFileValid(context, fullPath) && imageDownloader.extractEntry(context, epubDir, relPath)) {
                ret = BitmapDecoder.decodeFile(context,
                        epubDir, (int) getImageHeight()
                        , false
                        , 0);
                if (ret != null) {
                    BitmapUtils.saveBitmap(context, fullPath, ret, true);
                }
            }
            if (ret == null) {
                //生成的文件可能没有释放,获取失败
                ret = BitmapDecoder.decodeFile(context,
                        fullPath, (int) (getImageHeight())
                        , false
                        , 0);
            }
            return ret;
        } catch (Exception ignored) {
            return null;
        }
    }

    private String normalizeKey(String s) {
        return AppUtils.hashString(s.toLowerCase());
    }

    // 获取关联的文本视图
    private TextView getTextView() {
        return textView;
    }

    // 将元素的图片缓存条目复制到图片映射表中
    private void copyImageEntries() {
        if (element == null) return;
        try {
            AttributeMap cacheMap = EpubLoader.loadCacheMap(context, element);
            if (cacheMap == null) return;
            for (int i = 0; i < cacheMap.size(); i++) {
                imageMap.put(cacheMap.keyAt(i), cacheMap.valueAt(i));
            }
        } catch (Exception ignored) {
        }
    }

    // 解析表格行数据
    public void parseRows(String input) {
        rows.clear();
        String[] rowStrings = input.split(ROW_SEPARATOR);
        if (rowStrings == null) return;
        for (String rowString : rowStrings) {
            Row currentRow = new Row();
            if (currentRow.parseCells(rowString))
                rows.add(currentRow);
        }
    }

    // 解析表格
    public boolean parseTable(String sourceString) {
        return parseTable(new TextBuffer(sourceString));
    }

    public boolean parseTable(TextBuffer sourceStringBuf) {
        try {
            int mergeRow = 0;
            int mergeCol = 0;
            int startPos;
            int mergeColFrom;
            int mergeRowFrom;
            int mergeIndex;
            int contentIndex;//表格记录标签间的内容
            String imgSrc, key, imgTagStr, imgTagReplace = null;
            HtmlTag currentTag;
            TextBuffer currentTextBuf = new TextBuffer();
            boolean hasImgTag;
            //临时变量
            TextBuffer textBuffer0 = new TextBuffer();
            TextBuffer textBuffer1 = new TextBuffer();
            //用于保存 表格合并的行与列 状态
            AttributeMap mergeMap = new AttributeMap();
            AttributeMap attrMap = new AttributeMap();
            sourceStringBuf.normalize();
            for (int tableIter = 0; tableIter < sourceStringBuf.size(); ) {
                if (!TagInfo.isTagStart(sourceStringBuf, tableIter)) {
                    tableIter++;
                    continue;
                }
                var tagFinder = tagParser.readTag(sourceStringBuf, tableIter);
                if (tagFinder == null) {
                    int skip = TagInfo.findTagEnd(sourceStringBuf, tableIter, 2048);
                    if (skip >= 0)
                        tableIter = skip;
                    else
                        tableIter++;
                    continue;
                }
                currentTag = tagFinder.tag;
                if (currentTag == HtmlTag.TABLE_CLOSE) {
                    break;
                }
                if (currentTag == HtmlTag.TR) {
                    startRow();
                } else if (currentTag == HtmlTag.TD || currentTag == HtmlTag.TH) {
                    //寻找闭合元素开头,确认是否为内嵌标签
                    startPos = TagInfo.findClosingTag(sourceStringBuf, (int) tableIter, -1, tagFinder);
                    if (startPos >= 0) {
                        mergeRow = getLastRowIndex();
                        mergeCol = currentRow != null ? currentRow.getCellCount() : 0;
                        int colSpan = 1;
                        int rowSpan = 1;
                        //得到单元格 开始结束标签
                        textBuffer0.clear();
                        contentIndex = TagInfo.findTagEnd(sourceStringBuf, tableIter, 2048);
                        if (contentIndex >= 0) {
                            textBuffer0.setRange(sourceStringBuf.chars,
                                    tableIter,
                                    contentIndex - tableIter);
                            for (int idx = 0; idx < textBuffer0.size(); idx++) {
                                textBuffer0.chars[idx] = TextUtils2.toLowerAscii(textBuffer0.chars[idx]);
                            }
                            HtmlParser.parseAttributes(textBuffer0, attrMap, false);
                            colSpan = Math.min(attrMap.getInt("colspan", 1), MAX_COLSPAN);
                            rowSpan = Math.min(attrMap.getInt("rowspan", 1), MAX_ROWSPAN);
                            //标记被 colspan 覆盖的单元格
                            if (colSpan > 1) {
                                for (mergeColFrom = mergeCol + 1; mergeColFrom < mergeCol + colSpan; mergeColFrom++) {
                                    mergeMap.putBoolean(mergeRow + "_" + mergeColFrom, true);
                                }

                            }
                            //标记被 rowspan 覆盖的单元格
                            if (rowSpan > 1) {
                                for (mergeRowFrom = mergeRow + 1; mergeRowFrom < mergeRow + rowSpan; mergeRowFrom++) {
                                    mergeMap.putBoolean(mergeRowFrom + "_" + mergeCol, true);
                                }
                            }
                        }
                        if (mergeMap.getBoolean(mergeRow + "_" + mergeCol, false)) {
                            addLeftCell("", false);
                        }
                        //获取单元格的内容
                        currentTextBuf.clear();
                        currentTextBuf.setRange(
                                sourceStringBuf.chars,
                                tableIter, startPos - tableIter);
                        currentTextBuf.removeChar(0, '\r', false);
                        currentTextBuf.removeChar(0, '\n', false);
                        currentTextBuf.replaceAllChars(0, (char) 7, '\n', false, true);
                        if (imageDownloader == null && element != null) {
                            Book book = element.getEpubNode();
                            if (book != null)
                                imageDownloader = book.getArchiveExtractor();
                        }
                        mergeIndex = 0;
                        hasImgTag = false;//单元格是否包含图像
                        if (imageDownloader != null) {
                            //得到图像的完整字符串 string for remove
                            textBuffer1.clear();
                            while (true) {
                                mergeIndex = currentTextBuf.extractBetweenStrings(textBuffer1, mergeIndex,
                                        "<img ", ">", true
                                );
                                if (mergeIndex < 0) break;
                                imgTagStr = textBuffer1.asString();
                                //得到 src
                                imgSrc = HtmlParser.extractSrcUrl(baseUrl, "", imgTagStr);
                                if (!imgSrc.isEmpty()) {
                                    key = normalizeKey(imgSrc);
                                    imageMap.put(key, imgSrc);
                                    imgTagReplace = "\n" + "ò" + key + "\n";
                                    currentTextBuf.replaceAllSequences(mergeIndex,
                                            textBuffer1.chars, textBuffer1.size(),
                                            imgTagReplace.toCharArray(), imgTagReplace.length(),
                                            false, false);
                                    hasImgTag = true;
                                } else {
                                    currentTextBuf.replaceAllSequences(mergeIndex,
                                            textBuffer1.chars, textBuffer1.size(),
                                            "".toCharArray(), -1,
                                            false, false);
                                }
                            }
                        }
                        currentTextBuf.replaceAllStrings(0, "<br>", "\n", true, true);
                        currentTextBuf.replaceAllStrings(0, "<br/>", "\n", true, true);
                        currentTextBuf.replaceAllStrings(0, "</div>", "\n", true, true);
                        currentTextBuf.replaceAllStrings(0, "</p>", "\n", true, true);
                        currentTextBuf.replaceAllStrings(0, "<p>", "\n", true, true);
                        currentTextBuf.replaceAllStrings(0, "<p ", "\n<p ", true, true);

                        //去除其余标签
                        currentTextBuf.replaceAllBetweenStrings(0, "<", ">", "", false);

                        currentTextBuf.replaceAllStrings(0, "\n\n", "\n", false, true);
                        currentTextBuf.replaceAllStrings(0, "\n\n", "\n", false, true);
                        currentTextBuf.normalize();

                        //添加换行符
                        String cellText = currentTextBuf.asString();
                        if (hasImgTag && cellText.length() <= maxLineChars)
                            cellText = cellText.trim() + "\n";

                        if (currentTag == HtmlTag.TH) {
                            addLeftCell(cellText, true);
                        } else {
                            addLeftCell(cellText, false);
                        }
                        tableIter = startPos;
                        continue;
                    }
                }
                //寻找匹配的标签结束位置
                mergeColFrom = TagInfo.findTagEnd(sourceStringBuf, (int) tableIter, 2048);
                if (mergeColFrom >= 0) {
                    tableIter = mergeColFrom;
                } else {
                    tableIter++;
                }
            }
            finishParse();
            return !rows.isEmpty();
        } catch (Exception ignored) {
        }
        return false;
    }


    // 布局表格，调整行和列的大小
    public void layoutTable()
    {
        //输入的列都应该相等
        int rowSize = getRowCount();
        int i, j;
        //有可能单元格的列数不等,因为row span的关系
        var newRow = 0;
        for (i = 0; i < rows.size(); i++) {
            newRow = ((Row) rows.get(i)).getCellCount();
            if (newRow < rowSize) {
                for (j = newRow; j < rowSize; j++) {
                    ((Row) rows.get(i)).addTextCell("");
                }
            }
        }
        //清除全为空白的列与行
        List rowDraw = new ArrayList();
        List columnDraw = new ArrayList();
        for (i = 0; i < rows.size(); i++) {
            rowDraw.add(0);
        }
        for (i = 0; i < rowSize; i++) {
            columnDraw.add(0);
        }
        Row currentRow;
        for (i = 0; i < rows.size(); i++) {
            try {
                currentRow = (Row) rows.get(i);
                for (j = 0; j < currentRow.getCellCount(); j++) {
                    try {
                        var currentCell = currentRow.getCell(j);
                        if ((currentCell != null) && (!currentCell.text.isEmpty())) {
                            rowDraw.set(i, 1);
                            columnDraw.set(j, 1);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        int x;
        //列数循环
        for (i = columnDraw.size() - 1; i >= 0; --i) {
            try {
                if (i >= columnDraw.size()) continue;
                if ((int) columnDraw.get(i) <= 0) {
                    columnDraw.remove(i);
                    for (x = rows.size() - 1; x >= 0; x--) {
                        try {
                            ((Row) rows.get(x)).removeCell(i);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                continue;
            }
        }
        //行数循环
        for (i = rows.size() - 1; i >= 0; --i) {
            try {
                currentRow = (Row) rows.get(i);
                if ((int) rowDraw.get(i) <= 0) {
                    rows.remove(i);
                    rowDraw.remove(i);
                }
            } catch (Exception ignored) {
            }
        }
        //得到表格列数
        rowSize = columnDraw.size();
        //计算表格尺寸
        //列数只有1
        if (columnDraw.size() <= 1) {
            cellWidth = 600;
        }
        tableWidth = padding;
        tableHeight = padding;

        float newWidth = padding;
        float newHeight= padding;
        float maxColumnHeight;
        float newRowHeight=0;
        int cellSize;
        Cell currentCell;
        for (i = 0; i < rows.size(); i++) {
            currentRow = (Row) rows.get(i);
            currentRow.columnCount = rowSize;
            cellSize = currentRow.getCellCount();//列数
            newRow = padding + (cellWidth + padding) * cellSize;
            if (newWidth < newRow)
                newWidth = newRow;
            //对于每一行来说, 找出高度最高的列, 方便绘制行背景
            maxColumnHeight = 0;
            for (j = 0; j < cellSize; j++) {
                currentCell =currentRow.getCell(j);
                if (currentCell != null) {
                    currentCell.rowIndex = i;
                    currentCell.columnIndex=j;
                    currentCell.layout(getRowHeight(j));
                    if (currentCell.height <= 0)
                        currentCell.height = currentCell.lines.size()*getLineHeight();
                    if (currentCell.height <= 0)
                        currentCell.height = getLineHeight();

                    //计算当前列的高度
                    //如果计算值大于所在行的值 保存
                    if (maxColumnHeight < currentCell.computeHeight())
                        maxColumnHeight = currentCell.computeHeight();
                }
            }
            currentRow.height = (int) maxColumnHeight;
            newRowHeight = currentRow.height;
            newHeight += newRowHeight + padding;
        }
        tableWidth = (int) newWidth;
        tableHeight = (int) newHeight;
        if (tableWidth <= 0) tableWidth = 1;
        if (tableHeight <= 0) tableHeight = 1;
    }

    // 应用字体样式到画笔对象
    public void applyTypeface(Paint paint) {
        if (paint == null) return;
        try {
            String fontName = FileBrowser.getProgressDialog().getFontPath();
            if (fontName == null) fontName = "";
            if (MyApp.config.isEpubFontOn()) {
                if (FileBrowser.getProgressDialog().useCustomFont() &&
                        (!FileBrowser.getProgressDialog().getFontPath().isEmpty())) {
                    Typeface font = ViewerSettingsPanel2.loadTypeface(fontName, true);
                    if (font != null) {
                        paint.setTypeface(font);
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        paint.setTypeface(Typeface.DEFAULT);
    }

    //开始新行
    public void startRow() {
        currentRow = new Row();
        rows.add(currentRow);
    }

    // 添加单元格
    public void addCell(String text, TextAlign align, boolean bold) {
        if (rows.isEmpty() || currentRow == null) {
            startRow();
        }
        if (currentRow == null) {
            return;
        }
        currentRow.addCell(text, align, bold);
    }

    // 添加左对齐单元格
    public void addLeftCell(String content, boolean isHeader) {
        addCell(content, TextAlign.LEFT, isHeader);
    }


    // 清空表格数据
    public void clear() {
        rows.clear();
    }

    // 渲染表格为位图
    public Bitmap render() {
        try {
            if (rows.isEmpty()) {
                bitmap = Bitmap.createBitmap(1, 1, BitmapConfigs.preferred());
                Canvas c = new Canvas(bitmap);
                c.drawColor(backgroundColor);
                return bitmap;
            }

            bitmap = createCanvasBitmap();
            if (bitmap == null)
                return null;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);
            if (rows.isEmpty()) {
                return bitmap;
            }

            int jj, i, j, length;
            //绘制横向分隔线
            drawRowBackground(canvas, 0);//第一行
            for (j = 0; j < rows.size(); j++) {
                drawRowBackground(canvas, j + 1);
            }
            length = getRowCount();
            Row currentRow;//当前行
            int currentRowSize; //当前有多少单元格
            Cell currentCell;//当前单元格
            float skipPadding = (float) padding / 2;
            for (jj = 0; jj < rows.size(); jj++) {
                currentRow = (Row) rows.get(jj);
                //当前列数
                currentRowSize = currentRow.getCellCount();
                for (i = 0; i < currentRowSize; i++) {
                    try {
                        currentCell = currentRow.getCell(i);
                        //绘制单元格文字
                        if (currentCell != null) {
                            //修正 当前单元格高度 (cell height 是适配高度,所以有可能略小于它所在行的高度)
                            float currentCellHeight = currentCell.height;
                            //当前行的高度用于修正单元格行高
                            if (currentCellHeight < currentRow.height) {
                                //行高比单元格高度更高
                                currentCell.height = currentRow.height;
                            } else {
                                //单元格高度比行高高
                                currentRow.height = currentCell.height;
                            }
                            currentCell.draw(canvas, skipPadding);
                        }
                    } catch (Exception ignored) {
                    }
                }
                //下一行单元格的y值
                skipPadding += padding + currentRow.height;
            }
            //绘制纵向分隔线
            drawRowBorder(canvas, 0);//第一列
            for (j = 0; j < length; j++) {
                drawRowBorder(canvas, j + 1);
            }
            return bitmap;
        } catch (Exception ignored) {
        }
        return null;
    }

    // 创建Canvas位图对象
    private Bitmap createCanvasBitmap() {
        if (rows.isEmpty()) {
            return null;
        }
        layoutTable();
        if (tableWidth <= 0) tableWidth = 1;
        if (tableHeight <= 0) tableHeight = 1;
        return Bitmap.createBitmap(
                tableWidth + margin * 2,
                tableHeight + margin * 2,
                BitmapConfigs.preferred()
        );
    }

    //绘制第 rowIndex 行上方的横向分隔线
    public void drawRowBackground(Canvas canvas, int rowIndex) {
        if (borderColor == 0) return;
        try {
            float left = (float) (padding - separatorThickness) / 2;
            float top = (float) (padding - separatorThickness) / 2;

            Paint paint = getPaint();
            int saveColor = paint.getColor();
            Paint.Style saveStyle = paint.getStyle();
            float saveStrokeWidth = paint.getStrokeWidth();
            PathEffect savePathEffect = paint.getPathEffect();
            try {
                paint.setColor(self.borderColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(1.0f);
                paint.setPathEffect(null);

                for (int i = 0; i < rowIndex; i++) {
                    Row row = (Row) rows.get(i);
                    top += padding + row.height;
                }
                left = left + margin;
                top = top + margin;
                //绘制更新
                {
                    //画单元格的边界
                    float width = tableWidth - padding + 1;
                    float height = separatorThickness;

                    RectF rect = new RectF(left, top, left + width, top + height);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rect, paint);
                }
            } finally {
                paint.setColor(saveColor);
                paint.setStyle(saveStyle);
                paint.setStrokeWidth(saveStrokeWidth);
                paint.setPathEffect(savePathEffect);
            }
        } catch (Exception ignored) {
        }
    }

    //绘制第 rowIndex 列左侧的纵向分隔线
    public void drawRowBorder(Canvas canvas, int rowIndex) {
        if (borderColor == 0) return;
        try {
            float left = (float) (padding - separatorThickness) / 2;
            float top = (float) (padding - separatorThickness) / 2;


            Paint paint = getPaint();
            int saveColor = paint.getColor();
            Paint.Style saveStyle = paint.getStyle();
            float saveStrokeWidth = paint.getStrokeWidth();
            PathEffect savePathEffect = paint.getPathEffect();
            try {
                paint.setColor(self.borderColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(1.0f);
                paint.setPathEffect(null);

                left += getRowTop(rowIndex);
                left += margin;
                top += margin;
                //绘制更新
                {
                    //画单元格的边界
                    float width = separatorThickness;
                    float height = tableHeight - padding + 1;
                    RectF rect = new RectF(left, top, left + width, top + height);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rect, paint);
                }
            } finally {
                paint.setColor(saveColor);
                paint.setStyle(saveStyle);
                paint.setStrokeWidth(saveStrokeWidth);
                paint.setPathEffect(savePathEffect);
            }
        } catch (Exception ignored) {
        }
    }

    // 获取列的左侧偏移
    public float getRowTop(int al) {
        if (al <= 0) return 0;
        //得到表格列数
        int tableColumn = getRowCount();
        float skipPadding = (float) (cellWidth + padding) * tableColumn;
        if (al >= tableColumn) return skipPadding;
        float ret;
        int autoWidthCount = 0;
        float dic = 0;
        float currentCol = 0;
        float autoWidth;
        for (int i = 0; i < tableColumn; i++) {
            currentCol = getColumnMaxWidth(i);
            if (currentCol == 0)
                autoWidthCount++;
            else
                dic += currentCol + padding;
        }
        if (autoWidthCount > 0)
            autoWidth = (skipPadding - dic) / (float) autoWidthCount;
        else {
            autoWidth = (float) (cellWidth + padding);
        }
        ret = 0;
        for (int i = 0; i < al; i++) {
            currentCol = getColumnMaxWidth(i);
            if (currentCol == 0)
                ret += autoWidth;
            else
                ret += currentCol + padding;
        }
        return ret;
    }

    // 获取列宽
    public float getRowHeight(int al) {
        //得到表格列数
        int tableColumn = getRowCount();
        if (tableColumn <= 1) return cellWidth + padding;
        float skipPadding = (float) (cellWidth + padding) * tableColumn;
        float ret = getColumnMaxWidth(al);
        if (ret > 0)
            return ret;
        int autoWidthCount = 0;
        float dic = 0;
        float currentCol;
        for (int i = 0; i < tableColumn; i++) {
            currentCol = getColumnMaxWidth(i);
            if (currentCol == 0)
                autoWidthCount++;
            else
                dic += currentCol + padding;
        }
        if (autoWidthCount > 0)
            return (skipPadding - dic) / (float) autoWidthCount;
        else
            return cellWidth + padding;
    }

    // 获取列的最大宽度
    public float getColumnMaxWidth(int al) {
        float ret = 0;
        Row cur;
        Cell currentCell;
        TextBuffer textBuf;
        for (int i = 0; i < rows.size(); i++) {
            cur = (Row) rows.get(i);
            if (al < 0 || al >= cur.getCellCount())
                continue;
            currentCell = cur.getCell(al);
            //如果是 过长的文本,或者不含有图像,最小宽度清零
            textBuf = new TextBuffer(currentCell.text);
            if (textBuf.size() <= 0 || textBuf.size() > maxLineChars) {
                currentCell.minWidth = 0;
            } else if (currentCell.minWidth <= 0)

                if (textBuf.chars[0] == 'ò') {
                    currentCell.minWidth = getImageHeight();
                }
            if (ret < currentCell.minWidth)
                ret = currentCell.minWidth;
        }
        return ret;
    }

    // 获取当前行中最后一个单元格的索引
    public int getCurrentRowIndex() {
        var ret = currentRow != null ? currentRow.getCellCount() - 1 : 0;
        return Math.max(ret, 0);
    }

    // 获取图片高度
    public float getImageHeight() {
        //存在图像身高为两倍行字体
        return (getLineHeight() * 2);
    }

    // 获取行高
    public int getLineHeight() {
        var textView = getTextView();
        if (textView != null) {
            return textView.getLineHeight();
        } else {
            var paint = getPaint();
            var fm = paint.getFontMetrics();
            if (fm == null) return 10;
            return (int) (fm.bottom - fm.top);
        }
    }

    // 序列化表格内容
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object object : rows) {
            try {
                sb.append(object.toString()).append(ROW_SEPARATOR);
            } catch (Exception ignored) {
            }
        }
        return sb.toString().replace('\n', '\u0007');
    }


    // 获取表格列数
    public int getRowCount() {
        int ret = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (ret < ((Row) rows.get(i)).getCellCount()) {
                ret = ((Row) rows.get(i)).getCellCount();
            }
        }
        return ret;
    }

    // 获取绘图画笔
    public Paint getPaint() {
        var textView = getTextView();
        if (textView != null) {
            return textView.getPaint();
        } else {
            if (paint == null) {
                paint = new Paint();
                var textSize = MyApp.config.getFontSize() - 2.0f;
                if (textSize < 4.0f) textSize = 4.0f;
                textSize = AppUtils.toPixels(context, TypedValue.COMPLEX_UNIT_DIP, textSize + 10);
                //屏幕更级别为3.5 75%=2.625
                var densityFromApp = context.getResources().getDisplayMetrics().density;
                if (densityFromApp > 1.875f) {
                    densityFromApp = 1.875f / densityFromApp;
                    if (densityFromApp < 0.2f) densityFromApp = 0.2f;
                    textSize *= densityFromApp;
                }
                paint.setTextSize(textSize);
                paint.setAntiAlias(true);
                applyTypeface(paint);
            }
            return paint;
        }
    }

    // 获取最后一行索引
    public int getLastRowIndex() {
        var ret = rows.size() - 1;
        return Math.max(ret, 0);
    }

    // 行类，用于存储表格的一行数据
    public class Row {
        public final List cells = new ArrayList(); // 单元格列表
        public float height = 0; // 行高
        public int columnCount = 0; // 列数

        public void addCell(Cell cell) {
            cells.add(cell);
        }

        public void addTextCell(String textCell) {
            addCell(new Cell(textCell));
        }

        public void addCell(String text, TextAlign align, boolean isHeader) {
            addCell(new Cell(text, align, isHeader));
        }

        public Cell getCell(int al) {
            if (al < 0 || al >= cells.size())
                return null;
            return (Cell) cells.get(al);

        }

        // 从字符串解析单元格
        public boolean parseCells(String sourceString) {
            cells.clear();
            String[] cellText = sourceString.split(CELL_SEPARATOR);
            Cell currentCell;
            for (String text : cellText) {
                if (text.isEmpty()) {
                    continue;
                }
                currentCell = new Cell();
                if (currentCell.parse(text)) {
                    cells.add(currentCell);
                }
            }
            for (Object object : cells) {
                if ((((Cell) object).text == null) ||
                        (((Cell) object).text.isEmpty())) {
                    continue;
                }
                //只要存在一个文本单元格就是合法行
                return !cells.isEmpty();
            }
            cells.clear();
            return !cells.isEmpty();
        }


        public void removeCell(int al) {
            if ((al < 0) || (al >= cells.size()))
                return;
            try {
                cells.remove(al);
                columnCount = cells.size();
            } catch (Exception ignored) {
            }
        }

        public int getCellCount() {
            return cells.size();
        }

        @Override
        public String toString() {
            TextBuffer ret = new TextBuffer();
            for (Object object : cells) {
                ret.appendString(object.toString()).appendString(CELL_SEPARATOR);
            }
            return ret.toString();
        }
    }
// 单元格类，用于存储单元格内容

    public class Cell {
        public final List lines = new ArrayList();//折行后的文本行
        public int columnIndex = 0;
        public int rowIndex = 0;
        public String text; // 单元格文本内容
        public TextAlign align = TextAlign.LEFT; // 水平对齐方式
        public TextAlign verticalAlign = TextAlign.TOP; // 垂直对齐方式
        public boolean bold; // 是否加粗
        private float minWidth = 0;
        private float height = 0;

        public Cell() {
        }

        /**
         * 构造函数，初始化单元格
         *
         * @param cellText  单元格内容
         * @param alignment 对齐方式
         * @param isHeading 是否为标题
         */
        public Cell(String cellText, TextAlign alignment, boolean isHeading) {
            text = cellText.replace("\t", "").trim();
            text = TextUtils2.normalizeNullTerm(text, true);
            text = text.trim();
            align = alignment;
            bold = isHeading;
            TextBuffer temp = new TextBuffer(text);
            //单元格应该只包括一个标签,因为单元格内折行已经用换行符替代了
            if ((temp.size() > 0) && (temp.size() <= maxLineChars)) {
                if ((minWidth <= 0))
                    if ((temp.chars[0] == 'ò'))
                        minWidth = getImageHeight();
            }
        }

        // 获取单元格高度
        public float computeHeight() {
            if ((height <= 0) && (getTextView() != null))
                height = (getLineHeight())+ cellPadding * 2;
            return height;
        }

        // 布局单元格
        public void layout(float filledWidth) {
            try {

                float columnWidth;
                if (filledWidth <= 0)
                    columnWidth = cellWidth - cellPadding * 2;
                else
                    columnWidth = filledWidth - cellPadding * 2;
                lines.clear();
                height = 0;
                if (text == null) return;
                if (text.isEmpty()) return;
                //预留余量
                columnWidth-= 10;
                String trimmedText = text.trim();
                List lineList = new ArrayList();
                //取得字符串中的换行符
                String[] sourceLines = trimmedText.split("\\n");
                for (int i = 0; i < sourceLines.length; i++) {
                    sourceLines[i] = sourceLines[i].trim();
                    if (sourceLines[i] == null) continue;
                    if (sourceLines[i].isEmpty()) continue;
                    lineList.add(sourceLines[i]);
                }
                Paint paint = getPaint();
                float currentLineWidth = 0;
                TextBuffer lineBuf = new TextBuffer();

                TextBuffer wordBuf = new TextBuffer();
                for (int i = 0; i < lineList.size(); i++) {
                    lineBuf.setString((String) lineList.get(i));
                    wordBuf.clear();
                    for (int j = 0; j < lineBuf.size(); ) {
                        if (lineBuf.chars[j] == 'ò') {
                            //保存之前的文本
                            if (wordBuf.size() > 0) {
                                lines.add(wordBuf.asString());
                                //行高 只能是 图片高度
                                height += getImageHeight();
                                wordBuf.clear();
                            }

                            //存入图片标识 (固定字符长度)
                            wordBuf.appendRange(lineBuf.chars, j, maxLineChars);
                            //忽略标识
                            j += maxLineChars;

                            //当前缓冲区 就是整行内容
                            lines.add(wordBuf.asString());
                            height += getImageHeight();
                            wordBuf.clear();
                            if (minWidth <= getImageHeight())
                                minWidth = (getImageHeight())+ cellPadding * 2;

                            //初始化
                            currentLineWidth = 0;
                        } else {
                            //获取字符长度
                            int writeCount = TextDecoder.measureCharUnit(
                                    lineBuf.chars, j, lineBuf.size(),
                                    true
                            );
                            if (writeCount < 1) writeCount = 1;
                            float chineseWidth = paint.measureText(lineBuf.chars, j, writeCount);
                            //是否需要换行 (加入当前行之后 大于宽度)
                            if (currentLineWidth + chineseWidth >= columnWidth) {
                                // 结束当前行
                                if (wordBuf.size() > 0) {
                                    lines.add(wordBuf.asString());
                                    height += getLineHeight();
                                    wordBuf.clear();
                                    currentLineWidth = 0;
                                }
                            }
                            wordBuf.appendRange(lineBuf.chars, j, writeCount);
                            currentLineWidth += chineseWidth;
                            //下一个字符
                            j += writeCount;
                        }
                    }
                    //添加最后一行缓冲区
                    if (wordBuf.size() > 0) {
                        lines.add(wordBuf.asString());
                        height += getLineHeight();
                        wordBuf.clear();
                        currentLineWidth = 0;
                    }
                }
                if (height > 0)
                    height += cellPadding * 2;
            } finally {
                height = computeHeight();
            }
        }

        // 绘制单元格
        public void draw(Canvas canvas, float y) {
            float startY;
            float lineOffsetTop;
            float wAlign, lineWidth;
            int i, j, wcount;
            Bitmap bmp;
            TextBuffer lineBuffer;
            float cellContentWidth;
            float textHeight;
            float imgWidth, imgHeight, scale;
            try {
                float startX = padding + getRowTop(columnIndex);
                startX += margin + cellPadding;
                y += margin + cellPadding;
                //获取特定列的宽度
                cellContentWidth = getRowHeight(columnIndex);
                startY = y;
                Paint paint = getPaint();
                //文字基线相对行顶部的偏移
                textHeight = Math.abs(paint.getFontMetrics().ascent) + (float) padding / 2 + 1;
                //加粗
                if (bold)
                    paint.setFakeBoldText(true);
                lineBuffer = new TextBuffer();
                //更新颜色
                paint.setColor(textColor);
                //一行行绘制文本
                for (i = 0; i < lines.size(); i++) {
                    lineBuffer.setString((String) lines.get(i));
                    if (align == TextAlign.CENTER)
                        wAlign = (cellContentWidth - measureLine(lineBuffer)) / 2;
                    else if (align == TextAlign.RIGHT)
                        wAlign = cellContentWidth - measureLine(lineBuffer);
                    else
                        wAlign = 0;
                    float lineX = startX + wAlign;
                    wcount = 0;
                    lineWidth = 0;
                    lineOffsetTop = 0;
                    String text = (String) lines.get(i);
                    for (j = 0; j < lineBuffer.size(); ) {
                        if (lineBuffer.chars[j] == 'ò') {
                            wAlign = 0;

                            bmp = loadImage(lineBuffer, j);
                            if (bmp != null) {
                                wAlign = getImageHeight();
                                if (wAlign < 1) wAlign = 1;
                                //缩放
                                scale = 1f;
                                try {
                                    if (bmp.getWidth() > wAlign) {
                                        scale = wAlign / bmp.getWidth();
                                    }
                                } catch (Exception ignored) {
                                }

                                imgHeight = bmp.getHeight() * scale;
                                imgWidth = bmp.getWidth() * scale;

                                float imgTop = startY + (float) padding / 2;
                                canvas.drawBitmap(bmp,
                                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                                        new RectF(lineX - (float) padding / 2, imgTop, lineX - (float) padding / 2 + imgWidth, imgTop + imgHeight),
                                        paint);
                                //设置 下一行y轴偏移
                                imgHeight = imgHeight + padding;
                                if (lineOffsetTop < imgHeight)
                                    lineOffsetTop = imgHeight;
                            }
                            //跳过图像标识
                            j += maxLineChars;
                            lineX += wAlign;
                            continue;
                        } else {
                            wcount = TextDecoder.measureCharUnit(
                                    lineBuffer.chars, j, lineBuffer.size(), true);
                            if (wcount < 1) wcount = 1;
                            try {
                                lineWidth = paint.measureText(lineBuffer.chars, j, wcount);
                                try {
                                    canvas.drawText(lineBuffer.chars, j, wcount,
                                            lineX, startY + textHeight, paint);
                                } catch (Exception ignored) {
                                }
                            } catch (Exception ignored) {
                                lineWidth = 0;
                            }
                            //更新宽度偏移
                            lineX += lineWidth;
                        }
                        //本字符有多长
                        j += wcount;
                        if (lineOffsetTop < getLineHeight())
                            lineOffsetTop = getLineHeight();
                    }
                    startY += lineOffsetTop;
                }
                //恢复
                if (bold)
                    paint.setFakeBoldText(false);
            } catch (Exception ignored) {
            }
        }

        /**
         * 测量文本宽度
         *
         * @param tb 文本内容缓冲区
         * @return 文本宽度
         */
        private float measureLine(TextBuffer tb) {
            float ret = 0;
            Paint paint = getPaint();
            int i, wcount;
            for (i = 0; i < tb.size(); ) {
                if (tb.chars[i] != 'ò') {
                    wcount = TextDecoder.measureCharUnit(tb.chars, i, tb.size(), true);
                    if (wcount < 1) wcount = 1;
                    ret += paint.measureText(tb.chars, i, wcount);
                } else {
                    ret += getImageHeight();
                    wcount = maxLineChars;
                }
                i += wcount;
            }
            return ret;
        }

        public boolean parse(String sourceString) {
            //头部的3个字符是特殊标识
            if (sourceString == null) return false;
            if (sourceString.length() < 3) return false;
            try {
                bold = (sourceString.charAt(0) != '0');
                //TextAlign 与 枚举实例的次序ID
                align = TextAlign.fromIndex(sourceString.charAt(1) - 48);
                verticalAlign = TextAlign.fromIndex(sourceString.charAt(2) - 48);
                text = TextUtils2.substringFrom(sourceString, 3).replace('\u0007', '\n');
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        public Cell(String cellText, boolean isHeading) {
            this(cellText, TextAlign.LEFT, isHeading);
        }

        public Cell(String cellText) {
            this(cellText, false);
        }

        @Override
        public String toString() {
            TextBuffer r = new TextBuffer();
            r.append(bold ? '1' : '0');
            r.append((char) (48 + align.ordinal()));
            r.append((char) (48 + verticalAlign.ordinal()));
            if (!text.isEmpty())
                r.appendString(text);
            return r.toString();
        }
    }
}
