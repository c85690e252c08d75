/*
 * Holds one entry of the file lists as a chain of path segments (segment 0 is the file or folder;
 * later segments name entries inside it) plus reading position and metadata, and converts it to
 * and from one text line. toString runs encode to write the segments, each followed by a tab, then
 * character 1, then twenty tab-ended fields in a fixed order; parse and parseInto split that line
 * and read the same order back. fromFile and fromEntry build records from java.io.File or
 * DocumentFile. The path helpers copy the segments, drop empty ones and cut trailing inner
 * segments by the FileType of the last one or two before joining. Many setters return the record
 * for chaining and clear the unchanged flag, and the time and page setters keep createdAt no later
 * than modifiedAt and currentPage no lower than minPage.
 */
package app.files;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.cachesize.ThumbCache;
import androidx.documentfile.provider.DocumentFile;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.image.ThumbOptions;
import app.text.TsvWriter;
import app.text2.TextEncoding;
import textutil.TextUtils2;

/**
 * 文件记录：保存路径段及阅读相关属性，可与制表符分隔的字符串互相转换。
 */
public class FileRecord {

    /**
     * Carácter marcador (0x05)
     */
    public static final String MARK_CHAR = String.format("%c", 5);

    /**
     * Carácter separador de cabeceira (0x01)
     */
    private static final String HEADER_SEP = String.format("%c", 0x01);

    /**
     * Carácter separador de tabulador
     */
    private static final String TAB_SEP = String.format("%c", '\t');

    /**
     * Raw list of String path segments; setSegment and getSegment accept indexes 0 to 24 and pad
     * the list with "" entries, which getSegments later prunes in place. Segment 0 is the file or
     * folder; each later one names something inside the segment before it.
     */
    private final List segments = new ArrayList<>();
    /**
     * Raised to minPage by setCurrentPage and setMinPage; writing this public field directly skips
     * that clamp.
     */
    public int currentPage = 0;
    /**
     * createdAt and modifiedAt are written into the encoded line; setCreatedAt and setModifiedAt
     * keep createdAt no later than modifiedAt.
     */
    public long createdAt = 0L;
    public long modifiedAt = 0L;
    /**
     * Not written by encode, so a parsed record starts at 0 here; getAccessedAt fills it lazily
     * from createdAt or the current time.
     */
    public long accessedAt = 0L;
    /**
     * Grows by each forward step of modifiedAt in setModifiedAt; not part of the encoded line, so
     * it is rebuilt only by the setModifiedAt calls made while parsing.
     */
    public long accumulatedTime = 0L;
    /**
     * Lower bound for currentPage and the first field after the character-1 separator;
     * parseMinPage maps an empty field to -1.
     */
    public int minPage = -1;

    /**
     * Stored as given, including 0 or negative values, while originalSize below keeps only
     * positive values.
     */
    private long fileSize = 0L;
    private long originalSize = 0L;
    /**
     * Kept only for files; setEzfsKey and getEzfsKeyOrEmpty blank it for directories, and
     * resolveEzfsKey returns it only when it starts with "ezfs_".
     */
    private String ezfsKey = "";
    /**
     * Any negative rotation collapses to -1 in setRotation.
     */
    private int rotation = 0;
    /**
     * Starts at construction time, so a new record that never gets setLastModified encodes the
     * moment it was built.
     */
    private long lastModified = System.currentTimeMillis();
    /**
     * Held in the form TextUtils2.newlineToPipe gives (see setTitle and setAuthor) so it fits on
     * one tab-separated line; getTitle and getAuthor convert back with pipeToNewline.
     */
    private String title = "";
    private String author = "";
    private boolean directory = false;
    private boolean enabled = true;
    private String description = "";
    private String subtitle = "";
    private String language = "";
    /**
     * Encoded as its ordinal; setTextTypeCode maps an out-of-range ordinal back to ttAuto.
     */
    private TextEncoding textType = TextEncoding.ttAuto;
    private boolean starred = false;
    /**
     * setRating turns any negative value into 0.
     */
    private int rating = 0;
    private String remark = "";
    /**
     * Reset to 0 by parseInto; not part of the encoded line.
     */
    public int errorCount = 0;

    /**
     * Scratch value outside the encoded line; setSegment, clearAll and clearExtra blank it, and
     * copyFrom does not carry it over.
     */
    private String extra = "";
    /**
     * True after a fresh construction or a parseInto that rejects its input; the setters that call
     * unchanged = false and a successful parseInto make it false.
     */
    private boolean unchanged = true;

    // =======================文件和文件夹从java.io.File或StorageEntry获取信息的一系列函数=======================

    /**
     * 由存储条目创建文件记录
     */
    public static FileRecord fromEntry(Context context, DocumentFile entry, boolean isFile) {
        // The lookups below sit in nested catches: a failing lastModified leaves both values 0, a
        // failing length leaves only size 0, and neither aborts the record.
        if (entry == null) return null;
        long lastModified = 0; // 文件最后修改时间
        long size = 0; // 文件大小，单位为字节
        try {
            lastModified = entry.lastModified();
            // 取修改时间失败时不再读取大小
            try {
                size = entry.length();
            } catch (Exception ignored) { }
        } catch (Exception ignored) { }
        try {
            String name = entry.getName();
            // Only files are filtered: ".nomedia" in any letter case and names ending exactly in
            // ".db" yield null, while folders with such names pass, and a null name skips the
            // filter.
            if (isFile && name != null) {
                if (name.equalsIgnoreCase(".nomedia")) return null;
                if (name.endsWith(".db")) return null;
            }

            FileRecord fileRecord = new FileRecord();
            // The URI is mapped through StorageHelper.getMediaRwPath to form segment 0. All three
            // times start at the entry's last-modified time, and both size fields get the same
            // value. Any exception gives null.
            fileRecord.setSegment(0, StorageHelper.getMediaRwPath(context, entry.getUri()))
                    .setFileSize(size)
                    .setOriginalSize(size)
                    .setDirectory(!isFile)
                    .setLastModified(lastModified)
                    .setCreatedAt(lastModified)
                    .setModifiedAt(lastModified);
            return fileRecord;
        } catch (Exception ignored) {
        }
        return null;
    }

    public static FileRecord fromSource(Context context, StorageEntry entry) {
        // useDocument picks the DocumentFile route, which maps the URI through StorageHelper;
        // otherwise the java.io.File route stores the absolute path.
        if (entry == null) return null;
        try {
            return entry.useDocument ? fromEntry(context, entry.document, entry.isFile()) : fromFileChecked(entry.file, entry.isFile());
        } catch (Exception ignored) {
        }
        return null;
    }

    public static FileRecord fromFile(File file) {
        if (file == null) return null;
        try {
            // File.isFile returns false for a path that does not exist, so such a path becomes a
            // directory record; fromFileChecked lets the caller state the kind instead.
            return fromFileChecked(file, file.isFile());
        } catch (Exception ignored) {
        }
        return null;
    }

    public static FileRecord fromFileChecked(File file, boolean isFile) {
        if (file == null) return null;
        long lastModified = 0; // 文件最后修改时间
        long size = 0; // 文件大小，单位为字节
        try {
            // java.io.File returns 0 from lastModified and length when the file is missing, so a
            // missing file still yields a record with zero time and size.
            lastModified = file.lastModified();
            // 取修改时间失败时不再读取大小
            try {
                size = file.length();
            } catch (Exception ignored) { }
        } catch (Exception ignored) { }
        try {
            String name = file.getName();
            // Same name filter as fromEntry: ".nomedia" case-insensitively and a case-sensitive
            // ".db" suffix drop a file, never a folder.
            if (isFile) {
                if (name.equalsIgnoreCase(".nomedia")) return null;
                if (name.endsWith(".db")) return null;
            }

            FileRecord fileRecord = new FileRecord();
            // The absolute path becomes segment 0; setSegment cuts it at the first tab or
            // character 1 so it cannot break the encoded line.
            fileRecord.setSegment(0, file.getAbsolutePath())
                    .setFileSize(size)
                    .setOriginalSize(size)
                    .setDirectory(!isFile)
                    .setLastModified(lastModified)
                    .setCreatedAt(lastModified)
                    .setModifiedAt(lastModified);
            return fileRecord;
        } catch (Exception ignored) {
        }
        return null;
    }

    // =======================编码解码相关函数=======================

    public static String lastName(List firstSegments, boolean isFile, boolean originalName, boolean removePdf) {
        try {
            // 复制数组以避免修改原数据
            List copy = new ArrayList<>(firstSegments);

            // 逆向遍历处理段落
            try {
                // Walking from the end matters: after segment i is removed, segment i-1 is tested
                // next against i-2, so each segment that follows a TIFF, SVG, JP2 (or, with
                // removePdf, PDF) segment is removed and the container itself remains.
                for (int i = copy.size() - 1; i >= 0; i--) {
                    if (((String)copy.get(i)).isEmpty()) {
                        copy.remove(i);
                        continue;
                    }

                    // Example: with segment 0 typed PDF by FileType.fromSegment and segments
                    // ["…/a.pdf", "3"], removePdf true removes "3" and the result is "…/a.pdf";
                    // with removePdf false the result is "3".
                    if (i > 0) {
                        FileType ftType = FileType.fromSegment((String) copy.get(i - 1));
                        if (ftType == FileType.TIFF || ftType == FileType.SVG || ftType == FileType.JP2 || (removePdf && ftType == FileType.PDF)) {
                            copy.remove(i);
                        }
                    }
                }
            } catch (Exception ignored) { }

            // 处理空数组情况
            if (copy.isEmpty()) {
                // A list that held only empty strings, or none, names nothing, so the caller gets
                // "" rather than an index error.
                return "";
            }

            String result = (String) copy.get(copy.size() - 1);

            // With originalName set a folder name loses its trailing slash through formatName; a
            // file name, or any name when the flag is off, comes back as stored.
            if (result != null && !result.isEmpty()) {
                if (originalName) {
                    result = formatName(result, isFile);
                }
            }

            return result;

        } catch (Exception ignored) { }
        // Any failure, including a non-String element in the list, gives "".
        return ""; // 异常处理
    }

    /**
     * 将FileRecord序列化为字符串形式
     */
    private static String serializeWith(TsvWriter writer, FileRecord record) {
        // A null record encodes as "" instead of throwing; the getters passed below return raw
        // fields, so title and author go out in their stored newlineToPipe form.
        try {
            if (record == null) return "";
            // accessedAt and accumulatedTime are passed in but encode never writes them, so those
            // two values do not survive a toString and parse round trip.
            return encode(writer,
                    record.getSegments(), record.getMinPage(), record.getFileSize(), record.getOriginalSize(),
                    record.getCurrentPage(), record.getRotation(), record.getLastModified(),
                    record.createdAt, record.modifiedAt, record.accessedAt, record.accumulatedTime,
                    record.isDirectory(), record.title, record.author, record.description,
                    record.subtitle, record.language, record.ezfsKey, record.isEnabled(), record.getTextType(),
                    record.isStarred(), record.getRating(), record.getRemark()
            );
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * 解析记录字符串，按需移除内部层级后用分隔符连接各段。
     * relativeBuild 为 true 时结果不含第一段，否则第一段只取文件名。
     */
    public static String buildPath(String rawPath, boolean relativeBuild, boolean removeDeepFormats, String delimiter) {
        // The string is parsed into a new record, so only what the encoded form carries is used,
        // and a string that parseInto rejects gives "".
        try {
            FileRecord record = FileRecord.parse(rawPath);
            if (record == null) return "";

            List builderSegments = new ArrayList<>(record.getSegments());
            try {
                // Empty segments are dropped first so the size checks below count only real
                // segments.
                for (int g = builderSegments.size() - 1; g >= 0; g--) {
                    if (((String) builderSegments.get(g)).isEmpty()) {
                        builderSegments.remove(g);
                    }
                }
            } catch (Exception ignored) { }

            // Four trailing cuts run in order, each needing at least two segments: an entry after
            // an EPUB, a last IMAGE segment, an IMAGE after a ZIP, then a page after PDF, TIFF,
            // SVG or JP2; as the second cut already drops any last IMAGE segment, the third
            // applies only when the first two cuts have exposed a new ZIP and IMAGE pair.
            if (removeDeepFormats) {
                boolean flag;

                if (builderSegments.size() >= 2) {
                    try {
                        // Example: ["…/b.epub", "ch1.html"] with b.epub typed EPUB loses
                        // "ch1.html" here.
                        flag = (FileType.fromSegment((String) builderSegments.get((builderSegments.size()) - 2)) == FileType.EPUB);
                        if (flag) {
                            builderSegments.remove((builderSegments.size()) - 1);
                        }
                    } catch (Exception ignored) { }
                }
                if (builderSegments.size() >= 2) {
                    try {
                        flag = (FileType.fromSegment((String) builderSegments.get((builderSegments.size()) - 1)) == FileType.IMAGE);
                        if (flag) {
                            builderSegments.remove((builderSegments.size()) - 1);
                        }
                    } catch (Exception ignored) { }
                }
                if (builderSegments.size() >= 2) {
                    try {
                        FileType secondLastFt = FileType.fromSegment(((String) builderSegments.get(builderSegments.size() - 2)));
                        FileType lastFt = FileType.fromSegment(((String) builderSegments.get(builderSegments.size() - 1)));
                        flag = (secondLastFt == FileType.ZIP && lastFt == FileType.IMAGE);
                        if (flag) {
                            builderSegments.remove((builderSegments.size()) - 1);
                        }
                    } catch (Exception ignored) { }
                }
                if (builderSegments.size() >= 2) {
                    try {
                        // Runs after the cuts above, so a chain such as PDF then page then image
                        // first loses the image and then the page.
                        FileType ft2 = FileType.fromSegment((String) builderSegments.get((builderSegments.size()) - 2));
                        if (ft2 == FileType.PDF || ft2 == FileType.TIFF || ft2 == FileType.SVG
                                || ft2 == FileType.JP2) {
                            builderSegments.remove((builderSegments.size()) - 1);
                        }
                    } catch (Exception ignored) { }
                }
            }

            if (builderSegments.isEmpty()) return "";
            // The first remaining segment is the base file; an empty one returns "" without
            // building anything.
            StringBuilder merged = new StringBuilder((String) builderSegments.get(0));
            if (merged.length() == 0) return merged.toString();

            StringBuilder sbFinalPath;
            // Relative output starts empty and gains the delimiter before each later segment, so
            // its first character is a delimiter that the trim below removes.
            if (relativeBuild) {
                sbFinalPath = new StringBuilder();
            } else {
                sbFinalPath = new StringBuilder(AppUtils.getFileName(merged.toString()));
            }
            // Stops at the first empty segment; later segments are appended whole, unlike
            // joinWithHash, which keeps only each segment's file name.
            for (int q = 1; q < builderSegments.size(); q++) {
                if (((String) builderSegments.get(q)).isEmpty()) break;
                sbFinalPath.append(delimiter).append((String) builderSegments.get(q));
            }

            // builderSubstringFrom(…, 1) drops exactly one character. Example with "/":
            // ["/s/a.zip", "d/x.txt", "y"] gives "/d/x.txt/y", then "d/x.txt/y"; with
            // relativeBuild false it gives "a.zip/d/x.txt/y".
            if (relativeBuild && (sbFinalPath.length() > 0)) {
                sbFinalPath = new StringBuilder(TextUtils2.builderSubstringFrom(sbFinalPath, 1));
            }
            return sbFinalPath.toString();
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * 将书籍信息编码为字符串。
     *
     * @param tw            输出字符串的输出流
     * @param segments      书籍的路径段
     * @param fileSize      文件大小
     * @param originalSize  原始文件大小
     * @param currentPage   当前页数
     * @param lastModified  最后修改时间
     */
    private static String encode(TsvWriter tw, List segments, long paramCount, long fileSize,
                                 long originalSize, long currentPage, long paramPageType,
                                 long lastModified, long paramTime, long paramType,
                                 long paramEnabled, long paramRating, boolean paramFlag,
                                 String paramScript, String paramPath, String paramPosition,
                                 String paramDate, String paramPinyin, String paramStyle,
                                 boolean paramColor, TextEncoding textType, boolean paramSort, int paramTag, String paramExt) {
        try {
            TsvWriter oTsvWriter;
            // A caller-supplied writer is reused and cleared first, so anything it held is
            // discarded; with null a fresh writer is made.
            if (tw == null) {
                oTsvWriter = new TsvWriter();
            } else {
                oTsvWriter = tw;
            }
            oTsvWriter.clear();
            // paramTime is createdAt and paramType is modifiedAt; they are fixed only in these
            // locals, the record stays as it is. Example: both 0 gives createdAt = now T and
            // modifiedAt raised to T; createdAt 100 and modifiedAt 50 writes modifiedAt 100.
            if (paramTime <= 0L) {
                paramTime = System.currentTimeMillis();
            }
            if (paramType < paramTime) {
                paramType = paramTime;
            }
            if (paramType <= 0L) {
                paramType = System.currentTimeMillis();
            }

            // Each segment is followed by a tab, so the segment part ends in a tab before
            // character 1; the first blank segment (after trim) ends the list and drops everything
            // after it.
            for (int i = 0; i < segments.size(); i++) {
                if (((String) segments.get(i)).trim().isEmpty()) { // 如果URI每一段内容为空则跳出
                    break;
                }
                oTsvWriter.appendString((String) segments.get(i)).append('\t');
            }
            // Field order after character 1: minPage, fileSize, lastModified, title, currentPage,
            // rotation, directory, originalSize, subtitle, enabled, language, createdAt,
            // description, author, textType ordinal, ezfsKey, starred, modifiedAt, rating, remark,
            // each ended by a tab; parseInto reads indexes 0 to 19 in this same order.
            oTsvWriter
                    .append('\001')
                    .appendLong(paramCount)
                    .append('\t')
                    .appendLong(fileSize)
                    .append('\t')
                    .appendLong(lastModified)
                    .append('\t')
                    .appendString(paramScript)
                    .append('\t')
                    .appendLong(currentPage)
                    .append('\t')
                    .appendLong(paramPageType)
                    .append('\t')
                    .appendBoolean(paramFlag)
                    .append('\t')
                    .appendLong(originalSize)
                    .append('\t')
                    .appendString(paramDate)
                    .append('\t')
                    .appendBoolean(paramColor)
                    .append('\t')
                    .appendString(paramPinyin)
                    .append('\t')
                    .appendLong(paramTime)
                    .append('\t')
                    .appendString(paramPosition)
                    .append('\t')
                    .appendString(paramPath)
                    .append('\t')
                    .appendInt(textType.ordinal())
                    .append('\t')
                    .appendString(paramStyle)
                    .append('\t')
                    .appendBoolean(paramSort)
                    .append('\t')
                    .appendLong(paramType)
                    .append('\t')
                    .appendInt(paramTag)
                    .append('\t')
                    .appendString(paramExt)
                    .append('\t')
            ;
            // Any exception, for example a null segments list or textType, yields "".
            return oTsvWriter.toString();
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * 获取目标1和目标2是否是同一本书
     *
     * @param paramObject1 目标1
     * @param paramObject2 目标2
     * @return true-同一本书 false-不是同一本书
     */
    public static boolean isSameBook(FileRecord paramObject1, FileRecord paramObject2) {
        try {
            if (paramObject1 == null || paramObject2 == null) return false;
            // Both sides use joinWithTab(false, false, true): full first path, no image cuts, but
            // the last segment dropped when the one before it is PDF, TIFF, SVG, JP2, CBZ or EPUB,
            // so two pages of one PDF compare as the same book.
            String str1 = paramObject1.joinWithTab(false, false, true);
            String str2 = paramObject2.joinWithTab(false, false, true);
            boolean bool = str1.equalsIgnoreCase(str2);
            // EPUB和CHM路径相同时再比较名称
            if (bool && AppUtils.matchesExtension(str1, ".epub;.chm") && AppUtils.matchesExtension(str2, ".epub;.chm")) {
                String str3;
                String str4;

                str3 = paramObject1.getName();
                if (str3 == null) str3 = "";
                str4 = paramObject2.getName();
                if (str4 == null) str4 = "";
                // Reached only when the joined paths match ignoring case and both end in .epub or
                // .chm; the two getName results, which keep the entry inside an EPUB, must then
                // also match ignoring case.
                bool = str3.equalsIgnoreCase(str4);
            }
            return bool;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * 该函数用于解析一个字符串，并将其转换为FileRecord对象。
     */
    public static FileRecord parse(String paramString) {
        try {
            // null or "" returns null without building a record; otherwise the record is returned
            // only when parseInto accepts the text.
            if (paramString != null && !paramString.isEmpty()) {
                FileRecord oFileRecord = new FileRecord();
                if (FileRecord.parseInto(oFileRecord, paramString)) {
                    return oFileRecord;
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * 该函数用于将FileRecord对象中的特定元素移除。
     */
    public static FileRecord trimFormats(FileRecord rec) {
        try {
            // Works on the live list from getSegments, so rec itself is changed and returned; same
            // backward rule as lastName with PDF always counted. A null rec makes the call throw
            // inside the try and comes back as null.
            List trimSegments = rec.getSegments();
            for (int u = trimSegments.size() - 1; u >= 0; u--) {
                if (((String) trimSegments.get(u)).isEmpty()) {
                    trimSegments.remove(u);
                    continue;
                }
                if (u > 0) {
                    FileType tmpFt = FileType.fromSegment((String) trimSegments.get(u - 1));
                    if (tmpFt == FileType.TIFF || tmpFt == FileType.SVG || tmpFt == FileType.JP2
                            || tmpFt == FileType.PDF) {
                        trimSegments.remove(u);
                    }
                }
            }
        } catch (Exception ignored) { }
        return rec;
    }

    /**
     * 该函数用于解析一个字符串，并将解析后的数据放入FileRecord对象中。
     */
    public static boolean parseInto(FileRecord target, String raw) {
        try {
            // unchanged is set true and errorCount reset before any check, so even a rejected
            // string leaves the target marked unchanged and its segments cleared.
            if (target == null) return false;
            target.unchanged = true;
            target.errorCount = 0;
            // clearAll empties only segments and extra; every other field keeps its earlier value
            // unless the string carries that column, which matters for reload on a used record.
            target.clearAll();
            if (raw == null || raw.isEmpty()) return false;

            TsvWriter oTsvWriter = new TsvWriter();

            // Split at character 1 with limit 25 keeps empty pieces; the encoded form has one such
            // character, giving a segment part and a field part.
            List oStrArray = splitFields(raw, 1, 25);
            if (oStrArray.isEmpty()) return false;

            // The segment part ends in a tab, so the split yields a trailing "" that the loop
            // skips; at most 25 pieces fit the 25-index range setSegment accepts.
            List oStrArray2 = splitFields((String) oStrArray.get(0), 9, 25);
            if (oStrArray2.isEmpty()) return false;
            // Empty pieces are skipped but the index cc is kept, so a gap leaves a "" slot that
            // getSegments later prunes.
            for (int cc = 0; (cc < oStrArray2.size()) && (cc < 25); ++cc) {
                if (oStrArray2.get(cc) == null) continue;
                if (((String) oStrArray2.get(cc)).isEmpty()) continue;
                target.setSegment(cc, (String) oStrArray2.get(cc));
            }

            if (target.getSegments().isEmpty()) return false;
            // A first segment that starts with "_$" and is shorter than 10 characters makes the
            // whole string invalid.
            if (((String) target.getSegments().get(0)).startsWith("_$") && ((String) target.getSegments().get(0)).length() < 10)
                return false;

            // From here on the text counts as a record, and a string with only segments and no
            // character 1 is accepted with the other fields left as they were.
            target.unchanged = false;

            if (oStrArray.size() <= 1) return true;

            oStrArray2 = splitFields((String) oStrArray.get(1), 9, 25);
            if (oStrArray2.isEmpty()) return true;

            // Index 0 is minPage, parsed first so that currentPage at index 4 is clamped against
            // the new lower bound; an empty field gives -1.
            target.parseMinPage((String) oStrArray2.get(0));

            if (oStrArray2.size() > 1) target.parseFileSize((String) oStrArray2.get(1)); // 文件大小
            if (oStrArray2.size() > 2) target.parseLastModified((String) oStrArray2.get(2)); // 最后编辑日期

            if (oStrArray2.size() > 3) target.setTitle((String) oStrArray2.get(3)); // 标题
            // Example: minPage 0 read from index 0 and "-3" here gives currentPage 0; with minPage
            // -1 and an empty field it gives -1.
            if (oStrArray2.size() > 4) target.parseCurrentPage((String) oStrArray2.get(4)); // 当前页码
            if (oStrArray2.size() > 5) target.parseRotation((String) oStrArray2.get(5));
            if (oStrArray2.size() > 6) target.setDirectoryFlag((String) oStrArray2.get(6)); // 是否目录
            if (oStrArray2.size() > 7) target.parseOriginalSize((String) oStrArray2.get(7)); // 原始大小
            if (oStrArray2.size() > 8) target.setSubtitle((String) oStrArray2.get(8));

            if (oStrArray2.size() > 9) target.parseEnabled((String) oStrArray2.get(9));
            if (oStrArray2.size() > 10) target.setLanguage((String) oStrArray2.get(10));
            // createdAt at index 11 runs before modifiedAt at index 17: setCreatedAt(1000) on a
            // record with modifiedAt 0 raises modifiedAt to 1000, then setModifiedAt(1500) adds
            // 500 to accumulatedTime.
            if (oStrArray2.size() > 11) target.parseCreatedAt((String) oStrArray2.get(11));
            if (oStrArray2.size() > 12) target.setDescription((String) oStrArray2.get(12));
            if (oStrArray2.size() > 13) target.setAuthor((String) oStrArray2.get(13));
            if (oStrArray2.size() > 14) target.parseTextType((String) oStrArray2.get(14));
            if (oStrArray2.size() > 15) target.setEzfsKey((String) oStrArray2.get(15));
            if (oStrArray2.size() > 16) target.parseStarred((String) oStrArray2.get(16));
            if (oStrArray2.size() > 17) target.parseModifiedAt((String) oStrArray2.get(17));
            if (oStrArray2.size() > 18) target.parseRating((String) oStrArray2.get(18));
            if (oStrArray2.size() > 19) target.setRemark((String) oStrArray2.get(19));

            // Columns beyond index 19 are ignored, and a shorter line leaves the remaining fields
            // untouched.
            return true;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * 该函数用于构建缩略图路径，以打开和显示对应的缩略图。
     */
    public static String buildThumbPath(Context context, StringBuilder path, String fileName, long eztext, int i, boolean random, boolean useInfo) {
        try {
            // Only with random set are the path's inner markers inspected; each marker match is
            // cancelled when AppUtils.getParentPath of the prefix through the marker names an
            // existing directory on disk.
            if (random) {
                // ".pdf/" is searched in the lower-cased text, so the match ignores case; poX + 5
                // keeps the marker with its slash in the prefix.
                int poX = path.toString().toLowerCase().lastIndexOf(".pdf/");
                if (poX >= 0) {
                    String poName = AppUtils.getParentPath(TextUtils2.builderSubstring(path, 0, poX + 5));
                    File tmpFile1 = new File(poName);
                    if (tmpFile1.isDirectory()) poX = -1;
                }
                if (poX < 0) {
                    // ".tiff/" is looked for only when ".tif/" is absent altogether, and the PDF
                    // match, if kept, skips both.
                    poX = path.toString().toLowerCase().lastIndexOf(".tif/");
                    if (poX >= 0) {
                        String poName = AppUtils.getParentPath(TextUtils2.builderSubstring(path, 0, poX + 5));
                        File tmpFile1 = new File(poName);
                        if (tmpFile1.isDirectory()) poX = -1;
                    } else {
                        poX = path.toString().toLowerCase().lastIndexOf(".tiff/");
                        if (poX >= 0) {
                            String poName = AppUtils.getParentPath(TextUtils2.builderSubstring(path, 0, poX + 6));
                            File tmpFile1 = new File(poName);
                            if (tmpFile1.isDirectory()) {
                                poX = -1;
                            }
                        }
                    }
                }

                if (poX < 0) {
                    // Same pattern for spreadsheets: ".xlsx/" is looked for only when ".xls/" does
                    // not occur, and only while no earlier marker is still kept.
                    poX = path.toString().toLowerCase().lastIndexOf(".xls/");
                    if (poX >= 0) {
                        String poName = AppUtils.getParentPath(TextUtils2.builderSubstring(path, 0, poX + 5));
                        File tmpFile1 = new File(poName);
                        if (tmpFile1.isDirectory()) {
                            poX = -1;
                        }
                    } else {
                        poX = path.toString().toLowerCase().lastIndexOf(".xlsx/");
                        if (poX >= 0) {
                            String poName = AppUtils.getParentPath(TextUtils2.builderSubstring(path, 0, poX + 6));
                            File tmpFile1 = new File(poName);
                            if (tmpFile1.isDirectory()) {
                                poX = -1;
                            }
                        }
                    }
                }

                // SVG
                if (poX < 0 && (FileType.fromPath(path.toString()) == FileType.SVG)) {
                    // An SVG or JP2 path with no kept marker gets poX = 1 and i = 1, forcing the
                    // image suffix and the cache route below; position 1 counts as very early, so
                    // a later ".epub/" marker still wins the comparison.
                    poX = 1;
                    i = 1;
                }

                // JP2
                if (poX < 0 && (FileType.fromPath(path.toString()) == FileType.JP2)) {
                    poX = 1;
                    i = 1;
                }

                // An EPUB marker is tracked separately so the two kinds can be compared by
                // position.
                int epubX = path.toString().toLowerCase().lastIndexOf(".epub/");
                if (epubX >= 0) {
                    String epubName = AppUtils.getParentPath(TextUtils2.builderSubstring(path, 0, epubX + 6));
                    File tmpFile1 = new File(epubName);
                    if (tmpFile1.isDirectory()) epubX = -1;
                }

                // 按较后出现的层级决定追加 .jpg 或 .txt
                if (poX >= epubX) {
                    // The marker that occurs later in the path decides: a kept page marker adds
                    // ".jpg" unless the path already ends in it, a later EPUB marker adds ".txt";
                    // with neither kept nothing is added. Example: "/d/a.epub/b.pdf/3" gets
                    // ".jpg".
                    if (poX >= 0) {
                        if (!AppUtils.getExtension(path.toString()).equalsIgnoreCase(".jpg")) {
                            path.append(".jpg");
                        }
                    }
                } else {
                    if (epubX >= 0) {
                        if (!AppUtils.getExtension(path.toString()).equalsIgnoreCase(".txt")) {
                            path.append(".txt");
                        }
                    }
                }
            }
            AppUtils.matchesExtension(fileName, FileExtensions.getPdfOnly());
            // When fileName carries an image extension from getImageNoPdfNoTiff and the path does
            // not, the file name's extension is appended; the caller's StringBuilder is changed in
            // place by this and the steps above.
            if (AppUtils.matchesExtension(fileName, FileExtensions.getImageNoPdfNoTiff())) {
                if (!(AppUtils.matchesExtension(path.toString(), FileExtensions.getImageNoPdfNoTiff()))) {
                    // 原路径没有正确的后缀
                    path.append(AppUtils.getExtension(fileName));
                }
            }

            // The cache path is built only when both i is non-zero and random is set; otherwise
            // the working path itself is returned.
            if (i != 0 && random) {
                String tmpOName = path.toString();
                if (useInfo) {
                    // With useInfo the cache key uses the same folder and the file name prefixed
                    // with "ez_thumb_"; eztext is passed to ThumbCache.getThumbFilePathWithTime
                    // with the key.
                    tmpOName = ThumbCache.getThumbFilePathWithTime(context, AppUtils.withTrailingSlash(AppUtils.getParentPath(tmpOName)) + "ez_thumb_" + AppUtils.getFileName(tmpOName), eztext);
                }
                else {
                    tmpOName = ThumbCache.getThumbFilePathWithTime(context, tmpOName, eztext);
                }

                // An image-typed key gets "_", the lower-cased ThumbOptions mode name and its own
                // extension again. Example: "x.jpg" becomes "x.jpg_" + mode + ".jpg".
                if (FileType.fromFile(tmpOName) == FileType.IMAGE) {
                    tmpOName += ("_" + (new ThumbOptions()).getMode().name().toLowerCase() + AppUtils.getExtension(tmpOName));
                }
                // The non-cache route and any exception both end at the final return, which
                // replaces every '?' with '_'.
                return ThumbCache.getCachedPath(context, tmpOName);
            }
        } catch (Exception ignored) { }
        // 对文件名中的?进行转换
        return path.toString().replace('?', '_');
    }

    /**
     * 该函数用于将FileRecord对象中的每个元素用#连接起来。
     */
    public static String joinWithHash(String paramPath) {
        // Works on a freshly parsed copy, so this record is never changed; text that parse rejects
        // gives "".
        try {
            FileRecord oFileRecord = FileRecord.parse(paramPath);
            if (oFileRecord == null) return "";

            List allSegments = new ArrayList<>(oFileRecord.getSegments());
            try {
                // remove empty
                for (int w = allSegments.size() - 1; w >= 0; w--) {
                    if (((String) allSegments.get(w)).isEmpty()) {
                        allSegments.remove(w);
                    }
                }
            } catch (Exception ignored) { }

            boolean bExtractBook;

            // 如果最后一层是一个图片文件样式的文件，则移除
            if (allSegments.size() >= 2) {
                // Unlike buildPath, the image cut runs first here, then the container cut, then
                // the ZIP and image cut.
                try {
                    bExtractBook = (FileType.fromSegment((String) allSegments.get((allSegments.size()) - 1)) == FileType.IMAGE);
                    if (bExtractBook) {
                        allSegments.remove((allSegments.size()) - 1);
                    }
                } catch (Exception ignored) { }
            }

            // 如果倒数第二层是需要解压处理的文件，则移除最后一层
            if (allSegments.size() >= 2) {
                try {
                    // The container list here includes EPUB, so an entry after a PDF, TIFF, SVG,
                    // JP2 or EPUB segment is dropped in this one step.
                    FileType oExtractFileType = FileType.fromSegment((String) allSegments.get((allSegments.size()) - 2));
                    bExtractBook = (oExtractFileType == FileType.PDF ||
                            oExtractFileType == FileType.TIFF ||
                            oExtractFileType == FileType.SVG ||
                            oExtractFileType == FileType.JP2 ||
                            oExtractFileType == FileType.EPUB);
                    if (bExtractBook) {
                        allSegments.remove((allSegments.size()) - 1);
                    }
                } catch (Exception ignored) { }
            }

            // 如果最后两层是zip和图片，则移除图片
            if (allSegments.size() >= 2) {
                try {
                    FileType oSecondExtractFileType = FileType.fromSegment((String) allSegments.get((allSegments.size()) - 2));
                    if (oSecondExtractFileType == FileType.ZIP) {
                        FileType oLastExtractFileType = FileType.fromSegment((String) allSegments.get((allSegments.size()) - 1));
                        bExtractBook = (oLastExtractFileType == FileType.IMAGE);
                        if (bExtractBook) {
                            allSegments.remove((allSegments.size()) - 1);
                        }
                    }
                } catch (Exception ignored) { }
            }

            if (allSegments.isEmpty()) return "";

            // An empty first segment returns "" without any joining.
            StringBuilder oPathBuilder = new StringBuilder((String) allSegments.get(0));
            if (oPathBuilder.length() == 0) return oPathBuilder.toString();

            // Each segment, the first included, is reduced to its file name before joining.
            // Example: ["/s/a.zip", "in/b.epub", "c.html"] with b.epub typed EPUB loses "c.html"
            // and gives "a.zip#b.epub".
            StringBuilder sbFinalPath = new StringBuilder(AppUtils.getFileName(oPathBuilder.toString()));
            for (int q = 1; q < allSegments.size(); q++) {
                sbFinalPath.append("#").append(AppUtils.getFileName((String) allSegments.get(q)));
            }

            return sbFinalPath.toString();
        } catch (Exception ignored) { }
        return "";
    }

    public static FileRecord fromEntryAuto(Context context, DocumentFile entry) {
        if (entry == null) return null;
        // The DocumentFile's own isFile decides whether the name filter applies and whether the
        // record is a directory.
        try { return fromEntry(context, entry, entry.isFile()); } catch (Exception ignored) { }
        return null;
    }

    public FileRecord setSubtitle(String text) {
        // null becomes "" and other text is trimmed; this setter leaves unchanged as it is.
        try { subtitle = (text == null ? "" : text.trim()); } catch (Exception ignored) { }
        return this;
    }

    public String getPathString() {
        // Same as getPathEncoded(true): tab-joined segments with image levels and the entries
        // after PDF, TIFF, SVG, JP2, CBZ and EPUB segments removed.
        return getPathEncoded(true);
    }

    public FileRecord replaceLastSegment(String n) {
        // Works on a pruned copy so the live list can be cleared and rebuilt; with no segments the
        // record ends up holding only n.
        try {
            List oldSegments = new ArrayList<>(getSegments());
            try {
                for (int g = oldSegments.size() - 1; g >= 0; g--) {
                    if (((String) oldSegments.get(g)).isEmpty()) {
                        oldSegments.remove(g);
                    }
                }
            } catch (Exception ignored) { }
            segments.clear();
            // Only the last non-empty segment is replaced; n is added as given, with none of
            // setSegment's tab or character-1 cutting.
            if (oldSegments.size() > 0) oldSegments.remove(oldSegments.size() - 1);
            oldSegments.add(n);
            segments.addAll(oldSegments);
        } catch (Exception ignored) { }
        return this;
    }

    public FileRecord setLanguage(String v) {
        try { language = (v == null ? "" : v.trim()); } catch (Exception ignored) { }
        return this;
    }

    public FileRecord setDirectoryFlag(String v) {
        // Only the exact text "1" marks a directory; "true", "0", null or anything else gives a
        // file.
        try { directory = (v != null && v.equals("1")); } catch (Exception ignored) { }
        return this;
    }

    public String getName() {
        // Last non-empty segment with entries after PDF, TIFF, SVG and JP2 segments removed; a
        // folder name keeps any trailing slash because originalName is false.
        return getNameFormatted(false);
    }

    public FileRecord setDirectory(boolean v) {
        try { directory = v; } catch (Exception ignored) { }
        return this;
    }

    public FileRecord setDescription(String v) {
        try { description = (v == null ? "" : v.trim()); } catch (Exception ignored) { }
        return this;
    }

    public String getNameFormatted(boolean originalName) {
        return getNameWithOptions(originalName, true);
    }

    public FileRecord setCurrentPage(int n) {
        // The clamp uses minPage at call time, so setMinPage afterwards clamps again; the record
        // is marked changed even if the value is the same.
        currentPage = n;
        if (currentPage < minPage) {
            currentPage = minPage;
        }
        unchanged = false;
        return this;
    }

    public String getNameWithOptions(boolean originalName, boolean removePdf) {
        // isFile is the inverse of directory, so formatName trims a trailing slash only for
        // directory records.
        return lastName(getSegments(), isFile(), originalName, removePdf);
    }

    public FileRecord parseCurrentPage(String v) {
        try {
            // An empty or null field means -1, which setCurrentPage then raises to minPage;
            // non-numeric text is ignored and leaves the page as it was.
            if (v == null || v.isEmpty()) v = "-1";
            setCurrentPage(Integer.parseInt(v));
        } catch (Exception ignored) { }
        return this;
    }

    public String getLanguage() {
        String v = "";
        try {
            // A null field is repaired to "" on read; the value is stored trimmed by setLanguage
            // anyway.
            if (language == null) language = "";
            v = language.trim();
        } catch (Exception ignored) { }
        return v;
    }

    public FileRecord setTitle(String v) {
        // Trims, then converts newlines with TextUtils2.newlineToPipe so the title stays on one
        // line of the encoded form; unchanged is not cleared here.
        try { title = (v == null ? "" : v.trim()); title = TextUtils2.newlineToPipe(title); } catch (Exception ignored) { }
        return this;
    }

    /**
     * 去掉第一段后，用"/"连接其余各段（新的第一段只取文件名）。
     */
    public String getParentPath() {
        // Works on a copy so this record keeps its first segment; joinSegmentsBy("/", true, false)
        // also drops the last segment after a PDF, TIFF, SVG, JP2 or CBZ. Example: ["/s/a.zip",
        // "dir/b.pdf", "4"] gives "b.pdf".
        FileRecord oFileRecord = new FileRecord();
        oFileRecord.copyFrom(this);
        if (!oFileRecord.getSegments().isEmpty()) {
            oFileRecord.getSegments().remove(0);
        }
        return oFileRecord.joinSegmentsBy("/", true, false);
    }

    public FileRecord setModifiedAt(long n) {
        // A negative value means keep the current time, or the current clock when there is none.
        if (n < 0) {
            n = modifiedAt;
            if (n == 0) {
                n = System.currentTimeMillis();
            }
        }
        // Only forward moves count. Example: modifiedAt 1000 set to 1500 adds 500 to
        // accumulatedTime; set back to 800 adds nothing.
        if (n - modifiedAt > 0) {
            accumulatedTime += n - modifiedAt;
        }
        modifiedAt = n;
        // A missing createdAt takes the new time, and a modifiedAt earlier than createdAt pulls
        // createdAt down to it; setCreatedAt instead pushes modifiedAt up.
        if (createdAt <= 0) createdAt = n;
        if (modifiedAt < createdAt) createdAt = modifiedAt;
        unchanged = false;
        return this;
    }

    public List getSegments() {
        try {
            // remove empty
            for (int g = segments.size() - 1; g >= 0; g--) {
                // Pruning happens in place on every call, so indexes seen before a call can shift
                // after it; a non-String element stops the loop through the catch.
                if (((String) segments.get(g)).isEmpty()) {
                    segments.remove(g);
                }
            }
        } catch (Exception ignored) { }
        // The live list is returned, not a copy: trimFormats, getParentPath on its copy and
        // buildBasePath change records by removing from it.
        return segments;
    }

    public FileRecord parseModifiedAt(String v) {
        try {
            // An empty field becomes 0, which setModifiedAt stores as is (only negative values
            // mean "now").
            if (v == null || v.isEmpty()) v = "0";
            setModifiedAt(Long.parseLong(v));
        } catch (Exception ignored) { }
        return this;
    }

    public FileRecord parseEnabled(String v) {
        // Only "1" enables; any other text, including "true", disables the record.
        try { enabled = (v != null && v.equals("1")); } catch (Exception ignored) { }
        return this;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public FileRecord setEnabled(boolean v) {
        try { enabled = v; } catch (Exception ignored) { }
        return this;
    }

    public String getTitle() {
        // Reverses setTitle's newline conversion; a null title gives "" through the catch.
        try { return TextUtils2.pipeToNewline(title).trim(); } catch (Exception ignored) { }
        return "";
    }

    public FileRecord setMinPage(int n) {
        // Raises currentPage when it is below the new bound but never lowers it.
        minPage = n;
        if (currentPage < minPage) currentPage = minPage;
        unchanged = false;
        return this;
    }

    public FileRecord parseMinPage(String v) {
        try {
            // Empty or null becomes -1; non-numeric text leaves minPage as it was.
            if (v == null || v.isEmpty()) v = "-1";
            setMinPage(Integer.parseInt(v));
        } catch (Exception ignored) { }
        return this;
    }

    public long getModifiedAt() {
        // Fills a missing time from createdAt, then from the clock, and stores the result, so a
        // getter call can change the record without clearing unchanged.
        if (modifiedAt <= 0) modifiedAt = createdAt;
        if (modifiedAt <= 0) modifiedAt = System.currentTimeMillis();
        return modifiedAt;
    }

    public FileRecord parseStarred(String v) {
        // Only "1" sets the star flag.
        try { starred = (v != null && v.equals("1")); } catch (Exception ignored) { }
        return this;
    }

    /**
     * 返回第一段路径（去掉末尾斜杠）。
     */
    public String getFileName() {
        return getFileName(false);
    }

    public FileRecord setStarred(boolean v) {
        try { starred = v; } catch (Exception ignored) { }
        return this;
    }

    public String getFileName(boolean path) {
        try {
            // getSegment(0) pads the list with empty entries when it is short; getSegments removes
            // them again later.
            String fName = getSegment(0);
            if (fName == null) fName = "";
            fName = AppUtils.trimTrailingSlash(fName);
            // With path true only AppUtils.getFileName of segment 0 is kept, otherwise the whole
            // first segment; trailing slashes are trimmed in both cases.
            return AppUtils.trimTrailingSlash(path ? AppUtils.getFileName(fName) : fName);
        } catch (Exception ignored) { }
        return "";
    }

    public FileRecord setEzfsKey(String k) {
        // null or "" is ignored, so this setter cannot blank the key; a directory always ends with
        // "" through the line below.
        if (k == null || k.isEmpty()) {
            // 不更新新值
        }
        else {
            ezfsKey = k;
            if (isDirectory()) ezfsKey = "";
            unchanged = false;
        }
        return this;
    }

    /**
     * 该函数主要用于获取文件记录中各个路径的顺序，并将这些路径通过"#"连接起来组成一个完整的路径字符串。
     */
    public String getHashPath() {
        // Goes through buildPath on the encoded form: first segment as its file name, later
        // segments whole and joined by "#", after the removeDeepFormats cuts.
        return joinSegments("#");
    }

    public FileRecord setOriginalSize(long v) {
        // Zero and negative sizes are ignored, yet the record is still marked changed.
        if (v > 0) originalSize = v;
        unchanged = false;
        return this;
    }

    public String joinSegments(String delimeter) {
        // The record is encoded with toString and parsed again, so only what the encoded form
        // carries reaches the result.
        return buildPath(this.toString(), false, true, delimeter);
    }

    /**
     * 该函数用于将给定的字符串参数转换为数值，并将其设置为文件记录的原始大小。
     */
    public FileRecord parseOriginalSize(String v) {
        try {
            // Empty means 0, which setOriginalSize ignores; non-numeric text is swallowed.
            if (v == null || v.isEmpty()) v = "0";
            setOriginalSize(Long.parseLong(v));
        } catch (Exception ignored) { }
        return this;
    }

    public FileRecord setFileSize(long v) {
        // Stored as given, negative values included.
        fileSize = v;
        unchanged = false;
        return this;
    }

    public String buildJoinedPath(boolean name, boolean trimFormat, String delimeter) {
        // name is passed as buildPath's relativeBuild: true leaves out the first segment, false
        // keeps only its file name.
        return buildPath(this.toString(), name, trimFormat, delimeter);
    }

    public FileRecord parseFileSize(String v) {
        try {
            // Empty means 0; non-numeric text leaves the size as it was.
            if (v == null || v.isEmpty()) v = "0";
            setFileSize(Long.parseLong(v));
        } catch (Exception ignored) { }
        return this;
    }

    public int getMinPage() {
        return minPage;
    }

    public void setExtra(String v) {
        // Stores null as given; getExtra then returns null.
        extra = v;
    }

    public long getAccessedAt() {
        // Same lazy fill as getModifiedAt: createdAt first, then the clock, stored back into the
        // field.
        if (accessedAt <= 0) accessedAt = createdAt;
        if (accessedAt <= 0) accessedAt = System.currentTimeMillis();
        return accessedAt;
    }

    public FileRecord setRotation(int n) {
        rotation = n;
        // Example: -90 becomes -1; 0, 90 and larger values are kept.
        if (n < 0) rotation = -1;
        unchanged = false;
        return this;
    }

    public String getEzfsKey() {
        // resolveEzfsKey does not use its context, so passing null is enough.
        return resolveEzfsKey(null);
    }

    public FileRecord parseRotation(String v) {
        try {
            // Empty means -1, the value any negative rotation collapses to.
            if (v == null || v.isEmpty()) v = "-1";
            setRotation(Integer.parseInt(v));
        } catch (Exception ignored) { }
        return this;
    }

    /**
     * 仅当不是目录且以"ezfs_"开头时返回该键，否则返回空串。
     */
    public String resolveEzfsKey(Context context) {
        try {
            // A null key is repaired to "" before testing.
            if (ezfsKey == null) ezfsKey = "";
            String k = ezfsKey;
            String result = "";
            // The returned result stays "" for directories and for keys without the "ezfs_"
            // prefix; only a file's key with that prefix comes back.
            if (isDirectory()) setEzfsKey("");
            else if (!k.startsWith("ezfs_")) {
                setEzfsKey("");
            }
            else {
                result = k;
            }
            return result;

        } catch (Exception ignored) { }
        return ezfsKey;
    }

    public FileRecord setAuthor(String v) {
        // Trims, then applies TextUtils2.newlineToPipe like setTitle; getAuthor reverses it.
        try { author = (v == null ? "" : v.trim()); author = TextUtils2.newlineToPipe(author); } catch (Exception ignored) { }
        return this;
    }

    public String getEzfsKeyOrEmpty() {
        // Unlike resolveEzfsKey, this writes "" directly, and it returns a file's key without
        // checking the prefix.
        if (isDirectory()) {
            ezfsKey = "";
        }
        return ezfsKey;
    }

    public FileRecord reload(String s) {
        // Fields the string leaves out keep their current values, because parseInto clears only
        // segments and extra.
        try { parseInto(this, s); } catch (Exception ignored) { }
        return this;
    }

    /**
     * 获取文件的原始大小
     */
    public long getOriginalSize() {
        return this.originalSize;
    }

    public String serialize(TsvWriter tw) {
        // Encodes into the given writer, which is cleared first; null makes encode create its own.
        try { return serializeWith(tw, this); } catch (Exception ignored) { }
        return "";
    }

    public void clearAll() {
        // Other fields are left untouched; parseInto relies on this before refilling them.
        segments.clear();
        extra = "";
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String serializeDefault() {
        // Despite the name, only the segments are written, without the character-1 field part.
        return serializeSegments(null);
    }

    public void clearSegments() {
        segments.clear();
    }

    public String getExtra() {
        return this.extra;
    }

    public String serializeSegments(TsvWriter tw) {
        try {
            // A caller-supplied writer is reused and cleared first.
            TsvWriter oTsvWriter = tw;
            if (oTsvWriter == null) {
                oTsvWriter = new TsvWriter();
            }
            oTsvWriter.clear();
            // Segments are tab-separated with no trailing tab, and the first blank segment ends
            // the output. Example: ["a", "b", ""] gives "a\tb".
            for (int i = 0; i < segments.size(); i++) {
                if (((String) segments.get(i)).trim().isEmpty()) { // 如果URI每一段内容为空则跳出
                    break;
                }
                if (i == 0) {
                    oTsvWriter.appendString((String) segments.get(i));
                }
                else {
                    oTsvWriter.append('\t').appendString((String) segments.get(i));
                }
            }
            return oTsvWriter.toString();
        } catch (Exception ignored) { }
        return "";
    }

    public void clearExtra() {
        extra = "";
    }

    /**
     * 从另一记录复制各字段，段列表复制为新的内容。
     * @param obj 被拷贝的对象
     * @return 当前对象
     */
    public FileRecord copyFrom(FileRecord obj) {
        try {
            // If obj is null the segments are already cleared when the null access throws, so the
            // record ends up with no segments and its other fields unchanged.
            this.segments.clear();
            // The String elements are shared, but the list itself stays this record's own.
            this.segments.addAll(obj.segments);
            this.unchanged = obj.unchanged;
            this.minPage = obj.minPage;
            this.currentPage = obj.currentPage;
            this.fileSize = obj.fileSize;
            this.originalSize = obj.originalSize;
            this.ezfsKey = obj.ezfsKey;
            this.rotation = obj.rotation;
            this.createdAt = obj.createdAt;
            this.modifiedAt = obj.modifiedAt;
            this.accessedAt = obj.accessedAt;
            this.accumulatedTime = obj.accumulatedTime;
            this.lastModified = obj.lastModified;
            this.title = obj.title;
            this.author = obj.author;
            this.directory = obj.directory;
            this.enabled = obj.enabled;
            this.description = obj.description;
            this.subtitle = obj.subtitle;
            this.language = obj.language;
            this.textType = obj.textType;
            this.starred = obj.starred;
            this.rating = obj.rating;
            this.remark = obj.remark;
        } catch (Exception ignored) { }

        return this;
    }

    /**
     * Applies the static trimFormats to this record's live segment list.
     */
    public void trimFormats() { trimFormats(this); }

    /**
     * 该函数用于设置FileRecord对象中的段落信息。
     */
    public FileRecord setSegments(List newValue) {
        try {
            // Empty strings are skipped, so the stored list has no gaps; a null list or element
            // stops the copy at that point through the catch.
            segments.clear();
            for (int i = 0; i < newValue.size(); i++) {
                if (((String) newValue.get(i)).isEmpty()) { // 跳过空段
                    continue;
                }
                segments.add((String) newValue.get(i));
            }
        } catch (Exception ignored) { }
        return this;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public String getSegment(int n) {
        try {
            // Indexes outside 0 to 24 give "" without touching the list.
            if (n < 0 || n >= 25) return "";
            // 段数不足时补空段
            while (segments.size() <= n + 1) {
                // Pads so the list holds at least n + 2 entries. Example: an empty list read at 0
                // gains two "" entries and returns "".
                segments.add("");
            }
            return (String) this.segments.get(n);
        } catch (Exception ignored) { }
        return "";
    }

    public String getAuthor() {
        try { return TextUtils2.pipeToNewline(author).trim(); } catch (Exception ignored) { }
        return "";
    }

    public long getCreatedAt() {
        // Lifts a modifiedAt earlier than createdAt, so reading createdAt can change modifiedAt.
        if (modifiedAt < createdAt) {
            modifiedAt = createdAt;
        }
        return this.createdAt;
    }

    public boolean isUnchanged() {
        return unchanged;
    }

    public String getRemark() {
        try { return remark.trim(); } catch (Exception ignored) { }
        return "";
    }

    public boolean isFile() {
        return !this.directory;
    }

    public int getRating() {
        return this.rating;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    /**
     * 该函数接收一个整数参数ix，将各段用制表符连接后再接上该参数，返回这个字符串。
     */
    public String encodeWithIndex(int ix) {
        try {
            // Uses the pruned live list, so empty segments are skipped; each segment is followed
            // by a tab and the number ends the text. Example: ["a", "b"] with 3 gives "a\tb\t3".
            StringBuilder oPathBuilder = new StringBuilder();
            // The first is the base path
            for (String sPath : (List<String>) getSegments()) {
                oPathBuilder.append(sPath).append('\t');
            }
            oPathBuilder.append(ix);
            return oPathBuilder.toString();
        } catch (Exception ignored) { }
        return "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPathKey() {
        // Unlike getHashPath, joinWithHash reduces every segment to its file name and also cuts an
        // entry after an EPUB.
        return joinWithHash(this.toString());
    }

    public boolean isStarred() {
        return this.starred;
    }

    /**
     * 设置指定位置的段；第一段截去制表符之后的内容，各段截去\001之后的内容。
     */
    public FileRecord setSegment(int newIndex, String newValue) {
        try {
            // Out-of-range indexes and null values are ignored and leave the record as it was.
            if (newIndex < 0 || newIndex >= 25) return this;
            if (newValue == null) return this;

            int i;
            // Only segment 0 is cut at a tab, because in the encoded form a tab there would start
            // a new segment.
            if (newIndex == 0 && !newValue.isEmpty()) {
                if ((i = newValue.indexOf('\t')) >= 0) {
                    newValue = TextUtils2.substringSafe(newValue, 0, i);
                }
            }

            if (!newValue.isEmpty()) {
                // Every segment is cut at character 1, the separator between segments and fields.
                // Example: "a" + (char) 1 + "b" is stored as "a".
                if ((i = newValue.indexOf('\001')) >= 0) {
                    newValue = TextUtils2.substringSafe(newValue, 0, i);
                }
            }

            // Any segment change invalidates the scratch extra value.
            extra = "";

            // Pads so the list holds at least newIndex + 2 entries before setting; unchanged is
            // not cleared by segment changes.
            while (segments.size() <= newIndex + 1) {
                segments.add("");
            }

            segments.set(newIndex, newValue);

        } catch (Exception ignored) { }
        return this;
    }

    public TextEncoding getTextType() {
        return this.textType;
    }

    public FileRecord setCreatedAt(long n) {
        if (n < 0) {
            // A negative value means keep the current createdAt, or the clock when it is 0.
            n = createdAt;
            if (n == 0) {
                n = System.currentTimeMillis();
            }
        }
        createdAt = n;
        unchanged = false;
        // Pushing modifiedAt up here does not add to accumulatedTime, which only setModifiedAt
        // grows.
        if (modifiedAt < createdAt) modifiedAt = createdAt;
        return this;
    }

    public String getFirstSegment() {
        return getSegment(0);
    }

    public FileRecord parseCreatedAt(String v) {
        try {
            if (v == null || v.isEmpty()) v = "0";
            setCreatedAt(Long.parseLong(v));
        } catch (Exception ignored) { }
        return this;
    }

    /**
     * 用制表符连接各段，removeFormats 决定是否移除内部层级。
     */
    public String getPathEncoded(boolean removeFormats) {
        // Passes removeFormats both as the image and ZIP cut and as the EPUB entry cut; the first
        // segment stays a full path.
        return getPathEncodedWith(false, removeFormats);
    }

    public FileRecord setTextTypeCode(int n) {
        // Example: an ordinal equal to the number of TextEncoding values, or -1, falls back to
        // ttAuto.
        try { textType = n >= 0 && n < TextEncoding.values().length ? TextEncoding.values()[n] : TextEncoding.ttAuto; } catch (Exception ignored) { }
        return this;
    }

    /**
     * 用制表符连接各段；pathOnly 为 true 时第一段只取文件名，removeExt 决定是否移除内部层级。
     */
    public String getPathEncodedWith(boolean pathOnly, boolean removeExt) {
        // pathOnly reduces only the first segment to its file name; later segments are kept whole.
        return joinWithTab(pathOnly, removeExt, removeExt);
    }

    public FileRecord setTextType(TextEncoding n) {
        try { textType = n; } catch (Exception ignored) { }
        return this;
    }

    /**
     * 该函数用于获取文件记录中各个路径的顺序，并将这些路径通过"\t"连接起来组成一个完整的路径字符串。
     */
    public String joinWithTab(boolean fileNameOnly, boolean everything, boolean basePart) {
        // everything drives the image and ZIP or CBZ cuts and basePart the EPUB cut inside
        // getVisibleSegments.
        return joinSegmentsWithFlags(TAB_SEP, fileNameOnly, everything, basePart);
    }

    public FileRecord parseTextType(String v) {
        try {
            if (v == null || v.isEmpty()) v = "0";
            int n = 0;
            // Non-numeric text becomes 0, which setTextTypeCode takes as the first TextEncoding
            // value.
            try { n = Integer.parseInt(v); } catch (Exception ignored) { }
            setTextTypeCode(n);
        } catch (Exception ignored) { }
        return this;
    }

    public FileRecord setRemark(String v) {
        try { remark = (v == null ? "" : v.trim()); } catch (Exception ignored) { }
        return this;
    }

    /**
     * 用给定分隔符连接各段。
     * fileNameOnly - 为 true 时第一段只取文件名
     * basePart - 同时决定是否移除图片层级和 EPUB 内部层级
     */
    public String joinSegmentsBy(String paramString, boolean fileNameOnly, boolean basePart) {
        // A single flag drives both trimming options of joinSegmentsWithFlags.
        return joinSegmentsWithFlags(paramString, fileNameOnly, basePart, basePart);
    }

    public FileRecord setRating(int n) {
        rating = n;
        // Negative ratings become 0, so the stored range starts at 0.
        if (n < 0) rating = 0;
        unchanged = false;
        return this;
    }

    public String joinSegmentsWithFlags(String paramString, boolean fileNameOnly, boolean removeSegments, boolean removeParentPath) {
        try {
            // getVisibleSegments works on a copy, so joining never changes the record.
            List oSegments = getVisibleSegments(removeSegments, removeParentPath);
            if (oSegments.isEmpty()) return "";
            StringBuilder oPathBuilder = new StringBuilder((String) oSegments.get(0));
            if (oPathBuilder.length() == 0) return oPathBuilder.toString();
            // Only the first segment is shortened; later segments are joined whole.
            if (fileNameOnly) {
                oPathBuilder = new StringBuilder(AppUtils.getFileName(oPathBuilder.toString()));
            }
            for (int q = 1; q < oSegments.size(); q++) {
                // Stops at the first empty segment, although getVisibleSegments has already
                // removed empty ones.
                if (((String) oSegments.get(q)).isEmpty()) break;
                oPathBuilder.append(paramString).append((String) oSegments.get(q));
            }
            return oPathBuilder.toString();
        } catch (Exception ignored) { }
        return "";
    }

    public FileRecord parseRating(String v) {
        try {
            if (v == null || v.isEmpty()) v = "0";
            setRating(Integer.parseInt(v));
        } catch (Exception ignored) { }
        return this;
    }

    @Override
    public String toString() {
        // The full encoded line, used by parse, buildPath, joinWithHash and buildBasePath as their
        // input.
        return serialize(null);
    }

    public long getLastModified() {
        return lastModified;
    }

    public FileRecord setIsFile(boolean v) {
        // The inverse of setDirectory: true marks a file.
        return setDirectory(!v);
    }

    public String getSubtitle() {
        try { return subtitle.trim(); } catch (Exception ignored) { }
        return "";
    }

    public FileRecord setLastModified(long n) {
        // Stored as given with no clamping; the record is marked changed.
        lastModified = n;
        unchanged = false;
        return this;
    }

    /**
     * Empty or null becomes 0; non-numeric text leaves the time as it was.
     */
    public FileRecord parseLastModified(String v) {
        try {
            if (v == null || v.isEmpty()) v = "0";
            setLastModified(Long.parseLong(v));
        } catch (Exception ignored) { }
        return this;
    }

    /**
     * 复制构造函数，将另一个FileRecord对象的属性值复制到当前对象中。
     */
    public FileRecord(FileRecord paramObject) {
        // The defaults are set before copyFrom so fields it does not copy, such as extra and
        // errorCount, start empty; a null argument leaves a record with no segments.
        this.unchanged = true;
        this.starred = false;
        this.rating = 0;
        this.remark = "";
        this.errorCount = 0;
        this.extra = "";
        copyFrom(paramObject);
    }

    public FileRecord() {
        this.unchanged = true;
        this.starred = false;
        this.rating = 0;
        this.remark = "";
        this.errorCount = 0;
        this.extra = "";
    }

    public List getVisibleSegments(boolean removeDeepZipImages, boolean removeEpubSegments) {
        // Works on a copy of the pruned list, so the record is never changed by this call.
        List oSegments = new ArrayList<>(getSegments());
        try {
            for (int g = oSegments.size() - 1; g >= 0; g--) {
                if (((String) oSegments.get(g)).isEmpty()) {
                    oSegments.remove(g);
                }
            }
        } catch (Exception ignored) { }

        try {
            if (oSegments.size() >= 2) {
                FileType oFileType;
                try {
                    // The entry after a PDF, TIFF, SVG, JP2 or CBZ segment is always cut; the
                    // entry after an EPUB only when removeEpubSegments is set.
                    oFileType = FileType.fromSegment((String) oSegments.get((oSegments.size()) - 2));
                    if ((oFileType == FileType.PDF) ||
                        (oFileType == FileType.TIFF) ||
                        (oFileType == FileType.SVG) ||
                        (oFileType == FileType.JP2) ||
                        (oFileType == FileType.CBZ) ||
                        (removeEpubSegments && oFileType == FileType.EPUB)) {
                        oSegments.remove((oSegments.size()) - 1);
                    }
                } catch (Exception ignored) { }
            }
            // First a last IMAGE segment goes; then, still needing two segments, the entry after a
            // CBZ goes, or an IMAGE after a ZIP. Example: ["…/a.zip", "x.png"] loses "x.png" in
            // the first step already.
            if (removeDeepZipImages) {
                if (oSegments.size() >= 2) {
                    FileType oLastFileType;
                    try {
                        oLastFileType = FileType.fromSegment((String) oSegments.get((oSegments.size()) - 1));
                        if (oLastFileType == FileType.IMAGE) {
                            oSegments.remove((oSegments.size()) - 1);
                        }
                    } catch (Exception ignored) { }
                }
                if (oSegments.size() >= 2) {
                    // No inner catch here: a failure ends the trimming through the outer catch and
                    // returns the list as cut so far.
                    FileType oSecondLastFileType = FileType.fromSegment((String) oSegments.get((oSegments.size()) - 2));
                    if (oSecondLastFileType == FileType.CBZ) {
                        oSegments.remove((oSegments.size()) - 1);
                    } else if (oSecondLastFileType == FileType.ZIP) {
                        FileType oLastFileType = FileType.fromSegment((String) oSegments.get((oSegments.size()) - 1));
                        if (oLastFileType == FileType.IMAGE) {
                            oSegments.remove((oSegments.size()) - 1);
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        return oSegments;
    }

    /** Splits at the character with this code, keeping empty pieces, into at most limit pieces. */
    private static List splitFields(String text, int code, int limit) {
        List out = new ArrayList<>();
        if (text == null) return out;
        // Pattern.quote makes the character literal for split; a positive limit keeps trailing
        // empty pieces, and null text gives an empty list.
        for (String piece : text.split(java.util.regex.Pattern.quote(String.valueOf((char) code)), limit)) out.add(piece);
        return out;
    }

    /** A folder's name loses its trailing slash; a file's stays as it is. */
    private static String formatName(String name, boolean isFile) {
        return isFile ? name : AppUtils.trimTrailingSlash(name);
    }

    public static FileRecord fromPath(String path) {
        // null, "" or rejected text gives null, as in parse.
        return parse(path);
    }

    /** The file or folder the record stands for: its first segment. */
    public String getPath() {
        return getFirstSegment();
    }

    public String toPathString(String delimiter, boolean fileNameOnly, boolean basePart) {
        return joinSegmentsBy(delimiter, fileNameOnly, basePart);
    }

    public List getPathParts() {
        return getSegments();
    }

    public boolean isFolder() {
        return isDirectory();
    }

    /** An archive or book whose entries the record can point into. */
    public boolean isContainer() {
        // The type comes from segment 0 alone, whatever the later segments hold.
        return FileType.isContainer(FileType.fromPath(getPath()));
    }

    public String getFileKey() {
        return getEzfsKey();
    }

    public FileRecord setFileKey(String key) {
        return setEzfsKey(key);
    }

    public int getPageNumber() {
        return getCurrentPage();
    }

    /** The page marker written first in the encoded form (-1 none, -6 the archive's root list). */
    public FileRecord setPageIndex(int index) {
        return setMinPage(index);
    }

    public String getInnerPath(boolean removeFormats) {
        // removeFormats is not consulted; the result is always getParentPath's.
        return getParentPath();
    }

    public String getLastName() {
        return getName();
    }

    public String getEntryName() {
        return getName();
    }

    /** A folder record: its thumbnails are named from its own path. */
    public boolean isVirtual() {
        return isDirectory();
    }

    public String getExtension() {
        return AppUtils.getExtension(getPath());
    }

    public String getName(boolean originalName) {
        return getNameFormatted(originalName);
    }

    /** The file's own path (the first segment without a trailing slash). */
    public String getFilePath() {
        return getFileName();
    }

    /** A short-lived tag kept with the record (its extra field), such as a cached display name. */
    public String getTag() {
        return getExtra();
    }

    public void setTag(String tag) {
        setExtra(tag);
    }

    /** The joined path of all segments; removeFormats drops the inner levels as getPathEncoded does. */
    public String getPath(boolean removeFormats) {
        return getPathEncoded(removeFormats);
    }

    /** Whether the book was read to the end: the record's star flag marks it, so it is stored with the record. */
    public boolean isReadDone() {
        return isStarred();
    }

    public FileRecord setReadDone(boolean done) {
        return setStarred(done);
    }

    /** An entry inside an archive or book: the record has more than its file's segment. */
    public boolean isEntry() {
        // Counts pruned segments, so padding entries never make a plain file count as an entry.
        return getSegments().size() > 1;
    }

    /** The file's extension, lower-cased when lower is set. */
    public String getExtension(boolean lower) {
        String ext = getExtension();
        // Locale.ROOT keeps the lowering independent of the device language; a null extension
        // passes through.
        return lower && ext != null ? ext.toLowerCase(java.util.Locale.ROOT) : ext;
    }

    /** A record that may not be changed from the lists: one that was disabled. */
    public boolean isLocked() {
        return !isEnabled();
    }

    /** Whether the list shows the record selected; not stored with the record. */
    private boolean selected = false;

    public FileRecord setSelected(boolean value) {
        selected = value;
        return this;
    }

    /** The chapter of the book the record's entry is (0 outside a book); not part of the encoded form. */
    private int chapterNo = 0;

    public FileRecord setChapterNo(int chapter) {
        chapterNo = chapter;
        return this;
    }

    public int getChapterNo() {
        return chapterNo;
    }

    /**
     * The record string of the book or file this record's entry lies in: with dropBookEntry the
     * entry inside an EPUB is dropped, without keepImage a trailing picture entry, without
     * keepPageEntry the page entry of a PDF/TIFF/SVG/JP2.
     */
    public String buildBasePath(boolean keepImage, boolean keepPageEntry, boolean dropBookEntry) {
        // Parsing the encoded form gives a separate record, so the removals below change only that
        // copy, never this record.
        FileRecord base = FileRecord.parse(toString());
        if (base == null) return "";
        // The live list of the copy: removing from it shapes what base.toString writes.
        List list = base.getSegments();
        if (dropBookEntry && list.size() >= 2 && FileType.fromSegment((String) list.get(list.size() - 2)) == FileType.EPUB) {
            list.remove(list.size() - 1);
        }
        if (!keepImage && list.size() >= 2 && FileType.fromSegment((String) list.get(list.size() - 1)) == FileType.IMAGE) {
            list.remove(list.size() - 1);
        }
        if (!keepPageEntry && list.size() >= 2) {
            FileType t = FileType.fromSegment((String) list.get(list.size() - 2));
            if (t == FileType.PDF || t == FileType.TIFF || t == FileType.SVG || t == FileType.JP2) list.remove(list.size() - 1);
        }
        // Returns the full encoded line, fields included, not just a path.
        return base.toString();
    }

    /** The kind of file the record was read as (FileOpener.getTypeName); not part of the encoded form. */
    private String appType = "";

    public FileRecord setAppType(String type) {
        appType = type == null ? "" : type;
        return this;
    }

    /** The file that holds this entry (the archive or the file itself): the first segment. */
    public String getContainerPath() {
        return getFirstSegment();
    }

    /** The last path segment (the entry inside the innermost container), "" when there is none. */
    public String getLastSegment() {
        // getSegments prunes first, so the element read from segments is the last non-empty one.
        return getSegments().isEmpty() ? "" : (String) segments.get(segments.size() - 1);
    }

    /** A record that names nothing (no segment, or an empty first one). */
    public boolean isEmpty() {
        // getSegment(0) can pad the list with empty entries; getSegments prunes them later.
        return segments.isEmpty() || getSegment(0).isEmpty();
    }

    /** The page marker an open starts from (-6 opens the archive's root list). */
    public FileRecord setOpenMode(int mode) {
        return setPageIndex(mode);
    }

    public FileRecord setPage(int page) {
        return setCurrentPage(page);
    }

    private int pageCount = 0;

    /** The page count the viewer had when it wrote the record. */
    public FileRecord setPageCount(int count) {
        // Kept only in memory: encode does not write it and copyFrom does not copy it.
        pageCount = count;
        return this;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPage() {
        return getCurrentPage();
    }

    public boolean isPdf() {
        // Checks segment 0 only, so an entry inside a ZIP whose later segment is a PDF does not
        // count.
        return FileType.fromName(getPath()) == FileType.PDF;
    }

    public long getSize() {
        return getFileSize();
    }

    /** The record's path segments (the file, then the entries inside it). */
    public List getEntries() {
        // Returns the live list without pruning, so padding "" entries left by getSegment or
        // setSegment can appear here.
        return segments;
    }

    /** Sets the segment at index (0: the file or folder itself). */
    public FileRecord insertPath(int index, String path) {
        return setSegment(index, path);
    }

    /** Makes the record name only this path. */
    public FileRecord setPath(String path) {
        // Clearing first makes the path the only segment; a null path stores "" so the record then
        // counts as empty.
        clearSegments();
        return setSegment(0, path == null ? "" : path);
    }

    public FileRecord setFolder(boolean folder) {
        return setDirectory(folder);
    }

    /** The record's folder: its joined path (see joinSegmentsBy), without the file name when it is a file. */
    public String getFolder(String delimiter, boolean fileNameOnly, boolean basePart) {
        String joined = joinSegmentsBy(delimiter, fileNameOnly, basePart);
        // For a file the last part of the joined text is cut with AppUtils.getParentPath; a
        // folder's joined text is returned whole.
        return isFile() ? AppUtils.getParentPath(joined) : joined;
    }

    /** The record text as stored. */
    public String getRawPath() {
        return toString();
    }
}
