package app.files;

import java.util.Locale;

/**
 * The kind of a file, told from the extension of its name or path. NONE is a folder, a name
 * without a known extension, or an empty name.
 */
public enum FileType {
    NONE,
    TEXT,
    HTML,
    EPUB,
    FB2,
    MOBI,
    CHM,
    ISS,
    PDF,
    IMAGE,
    WEBP,
    AVIF,
    TIFF,
    PSD,
    SVG,
    JP2,
    ZIP,
    CBZ,
    FONT;

    public int getIndex() {
        return ordinal();
    }

    public int getCode() {
        return ordinal();
    }

    /** The lower-case extension after the last dot of the last path segment, or "". */
    public static String extensionOf(String name) {
        if (name == null) return "";
        String n = name.trim();
        while (n.endsWith("/")) n = n.substring(0, n.length() - 1);
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        int tab = n.lastIndexOf('\t');
        if (tab >= 0) n = n.substring(tab + 1);
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The kind for an extension given without its dot. */
    public static FileType forExtension(String ext) {
        switch (ext == null ? "" : ext.toLowerCase(Locale.ROOT)) {
            case "txt": case "text": case "log": case "ini": case "csv": case "md": case "json": case "xml":
            case "smi": case "srt": case "java": case "c": case "cpp": case "h": case "js": case "css": case "nfo":
                return TEXT;
            case "htm": case "html": case "xhtml": case "mht":
                return HTML;
            case "epub":
                return EPUB;
            case "fb2":
                return FB2;
            case "mobi": case "azw": case "azw3":
                return MOBI;
            case "chm":
                return CHM;
            case "iss":
                return ISS;
            case "pdf":
                return PDF;
            case "jpg": case "jpeg": case "jpe": case "png": case "gif": case "bmp": case "heic": case "heif": case "ico":
                return IMAGE;
            case "webp":
                return WEBP;
            case "avif":
                return AVIF;
            case "tif": case "tiff":
                return TIFF;
            case "psd":
                return PSD;
            case "svg":
                return SVG;
            case "jp2": case "j2k": case "jpf": case "jpx":
                return JP2;
            case "zip": case "cbz": case "rar": case "cbr": case "7z": case "cb7": case "tar": case "cbt": case "gz": case "tgz": case "bz2": case "xz":
                return ZIP;
            case "ttf": case "otf": case "ttc":
                return FONT;
            default:
                return NONE;
        }
    }

    /** The kind of a file name or path. */
    public static FileType fromName(String name) {
        return forExtension(extensionOf(name));
    }

    public static FileType fromPath(String path) { return fromName(path); }
    public static FileType detect(String path) { return fromName(path); }
    public static FileType fromExtension(String name) { return fromName(name); }
    public static FileType byExtension(String name) { return fromName(name); }
    public static FileType of(String name) { return fromName(name); }
    public static FileType typeOf(String name) { return fromName(name); }
    public static FileType ofName(String name) { return fromName(name); }
    public static FileType ofPath(String name) { return fromName(name); }
    public static FileType typeOfPath(String name) { return fromName(name); }
    /** A file's kind with every single-picture format as IMAGE (fromPathString): the file list shows such a file as its own thumbnail. */
    public static FileType fromFile(String name) { return fromPathString(name); }
    public static FileType fromFileName(String name) { return fromName(name); }
    public static FileType fromFilePath(String name) { return fromName(name); }
    /** The kind as the viewers group files: every picture format but TIFF (its own, multi-page) is IMAGE, a comic ZIP is ZIP. */
    public static FileType fromPathString(String name) {
        FileType t = fromName(name);
        if (t != TIFF && isImage(t)) return IMAGE;
        return t == CBZ ? ZIP : t;
    }
    public static FileType fromString(String name) { return fromName(name); }
    public static FileType fromEntryName(String name) { return fromName(name); }
    public static FileType fromSegment(String segment) { return fromName(segment); }
    public static FileType fromSegments(String segments) { return fromName(segments); }
    public static FileType fromValue(String value) { return fromName(value); }
    public static FileType resolveType(String name) { return fromName(name); }

    /** Picture files of every format the viewer decodes. */
    public static boolean isImage(FileType t) {
        return t == IMAGE || t == WEBP || t == AVIF || t == TIFF || t == PSD || t == SVG || t == JP2;
    }

    public static boolean isImage(String name) { return isImage(fromName(name)); }
    public static boolean isImageType(FileType t) { return isImage(t); }
    public static boolean isImageFile(String name) { return isImage(fromName(name)); }
    public static boolean isImagePath(String name) { return isImage(fromName(name)); }

    public static boolean isArchive(FileType t) { return t == ZIP || t == CBZ; }
    public static boolean isArchive(String name) { return isArchive(fromName(name)); }
    public static boolean isArchiveName(String name) { return isArchive(fromName(name)); }
    public static boolean isArchivePath(String name) { return isArchive(fromName(name)); }

    /** Archives and paged documents, which the image viewer pages through. */
    public static boolean isImageArchive(FileType t) { return isArchive(t) || t == PDF; }

    /** Kinds that hold other files: archives and EPUB. */
    public static boolean isContainer(FileType t) { return isArchive(t) || t == EPUB; }

    public static boolean isEbookType(FileType t) { return t == EPUB || t == FB2 || t == MOBI || t == CHM; }
    public static boolean isEbookName(String name) { return isEbookType(fromName(name)); }

    public static boolean isMarkup(FileType t) { return t == HTML || t == EPUB || t == FB2 || t == CHM; }
    public static boolean isMarkup(String name) { return isMarkup(fromName(name)); }

    /** Kinds the text reader opens. */
    public static boolean isDocument(FileType t) { return t == TEXT || t == ISS || isMarkup(t) || t == MOBI; }
    public static boolean isDocument(String name) { return isDocument(fromName(name)); }

    public static boolean isTextFile(String name) { FileType t = fromName(name); return t == TEXT || t == ISS; }
    public static boolean isPlainText(String name) { return fromName(name) == TEXT; }
    /** A plain text file; a reader's file record ("path\tpage\t...") is judged by its path. */
    public static boolean isEditable(String name) { FileRecord record = FileRecord.parse(name); return fromName(record != null ? record.getFirstSegment() : name) == TEXT; }
    public static boolean isIssPath(String name) { return fromName(name) == ISS; }
    public static boolean isAnimated(String name) { FileType t = fromName(name); return t == WEBP || "gif".equals(extensionOf(name)); }

    /** Kinds one of the viewers opens. */
    public static boolean isSupported(FileType t) { return t != NONE && t != FONT; }
    public static boolean isSupported(String name) { return isSupported(fromName(name)); }

    /** A path that names no local file: a remote address ("scheme://") or a storage alias ("#..."). */
    public static boolean isVirtual(String path) {
        return path != null && (path.contains("://") || path.startsWith("#"));
    }

    /**
     * Whether the app draws the file's picture itself (PDF, TIFF, PSD, SVG, WebP, AVIF), and with
     * books also EPUB covers; other files show their own image or an icon.
     */
    public static boolean isRenderable(String name, boolean books) {
        FileType t = fromName(name);
        return t == PDF || t == TIFF || t == PSD || t == SVG || t == JP2 || t == WEBP || t == AVIF || (books && t == EPUB);
    }

    public static boolean isSkippedType(String name) { return fromName(name) != FONT; }

    /** The group a file belongs to: every kind the text viewer reads counts as TEXT, the rest as their own kind. */
    public static FileType groupOf(String name) {
        FileType t = fromName(name);
        return isDocument(t) || t == EPUB || t == FB2 || t == CHM ? TEXT : t;
    }

    /** An entry of a book read as one of its chapters: a text or markup document. */
    public static boolean isChapter(FileType t) { return isDocument(t); }


    /** Whether the name ends in an extension the app knows. */
    public static boolean isValidPath(String path) {
        return fromName(path) != NONE;
    }

    public static boolean isArchivePath(String name, boolean withBooks) { return isArchive(fromName(name)) || (withBooks && fromName(name) == CBZ); }

    public static boolean isImage(String name, boolean strict) { return isImage(fromName(name), strict); }
    /** Whether the image viewer shows files of type t. */
    public static boolean isViewable(FileType t) { return isImage(t) || t == PDF; }

    /** Whether the app's image decoders can read the file (a picture type, WebP, AVIF, TIFF, PSD, SVG, JP2). */
    public static boolean isDecodable(String name) {
        return isImage(fromName(name));
    }

    /** The kind of a file told from its name (the container a page path names). */
    public static FileType detectKind(String name) { return fromName(name); }
    public static FileType detectSubtype(String name) { return fromName(name); }

    /** Whether t is a picture type (with images) or a document type (with documents). */
    public static boolean matchesKind(FileType t, boolean images, boolean documents) {
        return (images && isImage(t)) || (documents && isDocument(t));
    }

    /** Whether the file is drawn by the app's own decoders rather than the image loader. */
    public static boolean needsDecoder(String name, boolean books) { return isRenderable(name, books); }

    /** Whether pages of a file of type t are unpacked to the cache ahead: archives, and with documents PDF, TIFF and EPUB. */
    public static boolean isCacheable(FileType t, boolean archives, boolean documents) {
        return (archives && (t == ZIP || t == CBZ)) || (documents && (t == PDF || t == TIFF || t == EPUB));
    }

    /** A download not finished yet (".part", ".crdownload", ".download"), which cannot be opened. */
    public static boolean isPending(String name) {
        String ext = extensionOf(name);
        return ext.equals("part") || ext.equals("crdownload") || ext.equals("download");
    }

    /** An Android package (".apk"), whose icon stands for it. */
    public static boolean isApk(String name) {
        return "apk".equals(extensionOf(name));
    }

    /** strict: a plain image only; otherwise an image archive or PDF counts as well. */
    public static boolean isImage(FileType t, boolean strict) {
        return isImage(t) || !strict && isImageArchive(t);
    }

    /** Files whose pages carry text the image viewer can search: PDF. */
    public static boolean supportsTextFind(String name) { return fromName(name) == PDF; }

    public static boolean isPlainText(FileType t) { return t == TEXT; }
}
