/*
 * Keeps the state of one opened document as a tree of Book nodes under rootNode, whose current
 * pointer marks the entry being shown. openBook parses a FileRecord key into path segments and
 * walks them from the root, opening containers (ZIP, CBZ, EPUB, CHM, PDF, TIFF) and picking a
 * child at each step until it reaches a page or runs out of segments. Most queries start at
 * getCurrentNode and move up to the parent when the current node is a page inside a supported
 * container, then read that container's children, table of contents or archive entries. EPUB
 * resources are tracked in the BookContext store, whose target, path, id and order tables putEntry
 * keeps in step and clear, clearCaches and resetState empty. Background work goes through a
 * PausableTaskQueue that post and postFirst clear before adding, and its run start doubles as a
 * generation stamp; static fields hold counters and flags shared by all sessions.
 */
package app.doc;

import app.option.LoadMode;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;

import app.text.AttributeMap;
import app.text.KeyedList;
import app.text.TextBuffer;
import app.text.TsvWriter;

import app.html.BookContext;
import app.html.CssParser;
import app.html.EmbeddedImage;
import app.html.EmbeddedImageDecoder;

import app.cachesize.CacheSizer;
import app.cachesize.ThumbCache;

import app.image.ImageDecoder;

import app.image.BitmapUtils;
import app.render.OpenDocument;

import app.loader.LoadOptions;

import app.config.AppUtils;
import app.viewer.FileListCache;
import app.config.NaturalKeys;
import app.config.StorageHelper;

import archive.ArchiveExtractor;

import download.PausableTaskQueue;
import download.SerialTaskQueue;

import layout.LayoutMode;

import textutil.TextUtils2;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.widget.TextView;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

public class ReaderSession {

    /**
     * Static, so shared by every session; openBook resets this and pendingText to "" at the start
     * of each open.
     */
    public static String pendingPath  = "";
    public static String pendingText  = "";
    /**
     * Page counters and flags kept statically and changed only through the static getters and
     * setters, not by any instance method here.
     */
    private static int  currentPage   = 0;
    private static int  totalPages    = 0;
    private static boolean keepPosition = true;
    private static boolean showHints    = true;

    /**
     * Cleared at every openBook, and by clear, clearCaches and resetState.
     */
    public final AttributeMap history = new AttributeMap();
    /**
     * Holds four tables for EPUB resources: targets and paths keyed by id, ids keyed by normalized
     * path, and the order in which paths were first seen; putEntry writes all four together.
     */
    protected final BookContext store          = new BookContext();
    protected final CssParser styleRules      = new CssParser();
    /**
     * post and postFirst clear its queue before adding, and its getRunStart supplies the value
     * used by getGeneration, isCurrent and isStale.
     */
    protected final PausableTaskQueue taskRunner     = new PausableTaskQueue();
    /**
     * Both maps are emptied together by clear, clearCaches and clearLists.
     */
    private final AttributeMap tempList = new AttributeMap();
    private final AttributeMap pending  = new AttributeMap();

    /**
     * Set through setCurrentFile, which normalizes it and reapplies the font, or directly by
     * markNodeUpdated and the clearing methods; extractResourceFile resolves it as an entry of the
     * current EPUB.
     */
    public String  currentFile  = "";
    public String  lastSearch   = "";
    public String  lastLink     = "";
    /**
     * Holds only a .ttf or .otf path: setFont and loadFont store "" for any other extension, and
     * openBook and clear reset it.
     */
    public String  fontPath     = "";
    /**
     * Remembered by setFont for font paths outside the ThumbCache file folder; loadFont passes it
     * as the entry name to extract when isValidFileAge rejects fontPath.
     */
    public String  fallbackFont = "";

    public String lastFolder   = ""; public String lastArchive  = "";
    public String lastEntry    = ""; public String lastPosition = "";
    public String lastExtra    = "";
    /**
     * Taken from the record's current page on each openBook; the walk compares it with the end
     * marker when it picks a child of a container.
     */
    public int    bookIndex    = 0;
    public long   lastModified = 0L;

    /**
     * save writes the settings only while this is set and clears it afterwards; setChanged sets
     * it.
     */
    public boolean dirty      = false;
    public boolean singlePage = false;

    /**
     * When set, getPageLabel returns "" and isLastNode counts any EPUB-typed node as the last one.
     */
    public boolean readOnly   = false;
    public boolean loaded     = false;
    /**
     * Raised by setResource when an extraction failed with a password error; openBook lowers it
     * again.
     */
    public boolean busy       = false;
    /**
     * Passed to EpubLoader.normalizeCase wherever an entry path is stored or looked up, so ids,
     * paths and extraction all use the same spelling; openBook sets it back to true.
     */
    public boolean caseInsensitive = true;
    /**
     * The raw key of the last openBook call; getCurrentRecord parses it again on each call.
     */
    public String  sessionKey = "";

    protected int    pageOffset    = 0;
    /**
     * When non-empty, getDisplayName shows it in place of the current node's file path; clear
     * empties it.
     */
    protected String titleOverride = "";
    /**
     * Replaced by a fresh node in clear after the old tree is disposed, so code should reach the
     * tree through getRootNode or getCurrentNode instead of keeping a reference.
     */
    private Book rootNode = null;
    /**
     * Set by markFinished and cleared by reset and resetState.
     */
    private boolean finished = false;

    protected String defaultPath = "";
    /**
     * Returned unchanged by getRootPath and getZipPath; in this class only resetState writes it.
     */
    public String archivePath = "";
    /**
     * Filled by reopenBook from getNodeIndex and getPageCount after the open.
     */
    public int currentIndex = 0;
    public int totalCount = 0;
    private static int hideImageRes = 0;

    /**
     * isLoaderFor closes and drops it when asked about a different file type, and
     * closeActiveLoader drops it even when closing throws.
     */
    private OpenDocument activeLoader =null;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public ReaderSession(boolean single) {
        // Built through createNode so the root, like every other node, points back to this
        // session; singlePage and readOnly are set afterwards.
        rootNode = createNode(null);
        rootNode.session = this;
        singlePage = single;
        readOnly = false;
    }

    // -------------------------------------------------------------------------
    // Book tree helpers
    // -------------------------------------------------------------------------

    private Book findSibling(Book node, boolean next) {
        // Walks up from node: at each level it looks up the node's name among its parent's
        // children and returns the neighbour one step forward or back; when that index falls
        // outside the list it moves to the parent and tries the parent's neighbour. Example: with
        // siblings [a, b, c] and node c going forward, index 3 is out of range, so the result is
        // the next sibling of c's parent. Returns null at the root or on any exception.
        try {
            while (node != null) {
                String name = node.getName();
                Book parent = node.getParent();
                if (parent == null) break;
                int idx = indexOfNode(parent.getChildren(), name);
                if (idx >= 0) {
                    idx = next ? idx + 1 : idx - 1;
                    if (idx >= 0 && idx < parent.getChildren().size()) {
                        ((Book) parent.getChildren().get(idx)).setParent(parent);
                        return (Book) parent.getChildren().get(idx);
                    }
                }
                node = parent;
            }
        } catch (Exception e) { }
        return null;
    }

    public static int getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Returns extraction info for page {@code pageIdx} of the PDF or TIFF container above {@code mainBook}.
     * When {@code forward} is set, returns null if the page file already exists. Null if not applicable.
     */
    public static PageInfo buildPageInfo(Context ctx, Book mainBook, int pageIdx, boolean forward) {
        if (mainBook == null) return null;
        if (mainBook.getOwner() == null) return null;
        try {
            // The container comes from getOwner, not getParent; its children are the pages, and
            // pageIdx must lie within their count.
            Book parent = mainBook.getOwner();
            if (parent == null) return null;
            List<Book> pages = parent.getChildren();
            if (pages == null || pageIdx < 0 || pageIdx >= pages.size()) return null;
            Book pageBook = pages.get(pageIdx);
            String parentPath = Book.getFilePath(ctx, parent);
            FileType parentType = FileType.fromName(parentPath);
            // Both the empty-path exit and the wrong-type exit call ImageDecoder.reset before
            // returning null.
            if (parentPath == null || parentPath.isEmpty()) {
                ImageDecoder.reset();
                return null;
            }
            if (parentType != FileType.PDF && parentType != FileType.TIFF) {
                ImageDecoder.reset();
                return null;
            }
            String pagePath = Book.getFilePath(ctx, pageBook);
            // With forward set, an already valid page file yields null, so null here also means
            // nothing needs rendering.
            if (forward && FileUtils.isFileValid(ctx, pagePath)) return null;
            PageInfo info = new PageInfo();
            info.page = pageBook;
            info.sourcePath = parentPath;
            info.name = pageBook.getName();
            info.pagePath = pagePath;
            info.pageCount = pages.size();
            info.type = parentType;
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getTotalPages()
    {
        return totalPages;
    }

    /**
     * These six types are the containers; any other node, such as an image or a PSD, is treated as
     * a page, which is why many methods step up to the parent when this returns false.
     */
    public static boolean isSupportedFormat(FileType type) {
        return type == FileType.ZIP
                || type == FileType.CBZ
                || type == FileType.EPUB
                || type == FileType.CHM
                || type == FileType.PDF
                || type == FileType.TIFF;
    }

    public static String getNodeLabel(Context ctx, Book node) {
        return "";
    }

    public static boolean isSupportedPath(String path) {
        return isSupportedFormat(FileType.fromName(path));
    }

    public static boolean isShowHints()
    {
        return showHints;
    }

    /** Returns the live BookContext. */
    private BookContext store() { return store; }

    /**
     * Gathers the entries of a ZIP node and, recursively, of its ZIP children, each prefixed with
     * the node's tab-joined path and a tab, adding to entries only strings not already there.
     * Example: if getNodePath gives "books.zip" and the archive lists "p1.jpg", the added string
     * is "books.zip", a tab and "p1.jpg"; an entry equal to the node's own name becomes just
     * "books.zip" and a tab.
     */
    private void collectZipEntries(Context ctx, Book node, List<String> entries) {
        if (node == null) return;
        if (FileType.fromName(node.getName()) != FileType.ZIP) return;
        if (node.getArchive().getEntries() == null || node.getArchive().getEntries().isEmpty()) return;
        List<String> tmp = new ArrayList<>(node.getArchive().getEntries());
        String basePath = getNodePath(ctx, node);
        // The tab is only added after a non-empty base, so entries of a node without a path stay
        // unprefixed.
        if (!basePath.isEmpty()) basePath += "\t";
        for (int i = 0; i < tmp.size(); i++) {
            if (node.getName().equalsIgnoreCase(tmp.get(i))) {
                tmp.set(i, basePath);
            } else {
                tmp.set(i, basePath + tmp.get(i));
            }
        }
        if (entries != null) {
            for (int i = 0; i < tmp.size(); i++) {
                if (!entries.contains(tmp.get(i))) entries.add(tmp.get(i));
            }
        }
        if (tmp.isEmpty()) return;
        // If the archive has child archives, recurse into each of them.
        for (int ci = 0; ci < node.getChildren().size(); ci++) {
            Book child = (Book) node.getChildren().get(ci);
            if (child != null && FileType.fromName(child.getName()) == FileType.ZIP) {
                collectZipEntries(ctx, child, entries);
            }
        }
    }

    /** Index of {@code ln} in the entries of {@code archive}. Returns -999 on error. */
    private int indexOfEntry(ArchiveExtractor archive, String ln, boolean returnAll) {
        // -999 is returned for a null archive, a null entry list or an exception; otherwise the
        // result of AppUtils.findPathIndex is passed on as it is.
        if (archive == null) return -999;
        int index = -999;
        try {
            List<String> list = archive.getEntries();
            if (list == null) return -999;
            index = AppUtils.findPathIndex(list, ln, true, returnAll);
        } catch (Exception e) { }
        return index;
    }

    /**
     * Purges (CacheSizer.purgeFolder, forced) the cache folder that holds the node's cached file, but only when that folder sits
     * strictly below the file cache root.
     */
    public static void purgeCacheFolder(Context ctx, Book node, boolean cacheDir) {
        try {
            String parentPath = Book.getCachePath(ctx, node, cacheDir);
            if (parentPath == null || parentPath.isEmpty()) return;
            String cacheRoot = AppUtils.withTrailingSlash(ThumbCache.getFileCacheDir(ctx));
            // The folder purged is the parent of the node's cache path, not the cache path itself.
            String normalizedParent = AppUtils.withTrailingSlash(AppUtils.getParentPath(parentPath));
            if (!normalizedParent.startsWith(cacheRoot)) return;
            // The cache root itself is never purged.
            if (normalizedParent.equalsIgnoreCase(cacheRoot)) return;
            CacheSizer.purgeFolder(ctx, normalizedParent, 100L, 100L, -1L, true, 0L);
        } catch (Exception e) { }
    }

    public static void setKeepPosition(boolean value) {
        keepPosition = value;
    }

    public static void setShowHints(boolean value)
    {
        showHints = value;
    }

    public static void setCurrentPage(int value) {
        currentPage = value;
    }

    public static void setTotalPages(int value) {
        totalPages = value;
    }

    public boolean isLoaded() { return loaded; }

    /**
     * Returns the current node's title, passed through TextUtils2.substringFrom(t, 5) when it is
     * at least five characters long and starts with the "_$_" marker; no current node or any
     * exception gives "".
     */
    public String getTitle(Context ctx) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                String t = node.getTitle();
                if (t.length() >= 5 && t.startsWith("_$_")) return TextUtils2.substringFrom(t, 5);
                return t;
            }
        } catch (Exception e) { }
        return "";
    }

    // -------------------------------------------------------------------------
    // Instance methods — HTML parsing and page navigation
    // -------------------------------------------------------------------------

    /** Sibling page before {@code at}. Returns null if there is none. */
    public Book getPrevious(Book at) {
        return findSibling(at, false);
    }

    /** Returns "position/total" label of {@code at} within its container. Empty if unavailable. */
    public String getPageLabel(Book at) {
        // Read-only sessions get no label at all.
        if (readOnly) return "";
        String info = "";
        if (at == null) return info;
        try {
            // The page's own name is kept because at may move to the parent below, and the index
            // lookup still needs the page's name.
            String path = at.getName();
            // A page whose parent is missing or is not a supported container ends with "" instead
            // of a label.
            if (!isSupportedFormat(FileType.fromName(at.getName()))) {
                at = at.getParent();
                if (at == null) return info;
                if (!isSupportedFormat(FileType.fromName(at.getName()))) at = null;
            }
            if (at != null) {
                List<Book> list = at.getChildren();
                int idx = Book.indexOf(list, path);
                if (idx < 0) return "";
                // The index is made one-based: the third of ten children yields "3/10"; a name not
                // found returns "".
                idx++;
                info = idx + "/" + list.size();
            }
        } catch (Exception e) { }
        return info;
    }

    /**
     * Finds the EPUB through the owner chain, resolves entry relative to it with EpubLoader, and
     * maps the result to its cache path under the EPUB's "/"-joined node path; no EPUB or any
     * exception gives "".
     */
    public String resolveEntryPath(Context ctx, String entry) {
        try {
            Book epubNode = getEpubNode();
            if (epubNode == null) return "";
            return EpubLoader.cachePath(ctx, epubNode, EpubLoader.resolveEntryPath(ctx, epubNode, entry), Book.buildPath(ctx, epubNode, "/", false));
        } catch (Exception e) {
            return "";
        }
    }

    public PageInfo getPageInfo(Context ctx, int pageIdx, boolean forward) {
        return buildPageInfo(ctx, getCurrentNode(), pageIdx, forward);
    }

    /**
     * Steps to the container when the current node is a page; then only EPUB and PDF containers
     * yield their table of contents, and every other case, including a missing node or an
     * exception, gives an empty KeyedList.
     */
    public KeyedList getContentList(Context ctx) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }

                FileType type = FileType.fromName(node.getName());
                switch (type) {
                    case EPUB:
                        return new KeyedList(node.getToc(ctx), false);
                    case PDF:
                        return new KeyedList(node.getToc(ctx), false);
                    default:
                        break;
                }
            }
        } catch (Exception e) { }
        return new KeyedList(false);
    }

    public String getCurrentInfo(Context ctx) {
        return getNodeInfo(ctx, getCurrentNode());
    }

    /**
     * Parses the node's tab path into a FileRecord and overwrites two fields with values taken
     * from the current node rather than from node: the minimum page becomes getNodeIndex and the
     * file size becomes getPageCount. A null parse or any exception gives "".
     */
    public String getNodeInfo(Context ctx, Book node) {
        try {
            FileRecord meta = FileRecord.parse(getNodePath(ctx, node));
            if (meta == null) return "";
            meta.setMinPage(getNodeIndex());
            meta.setFileSize(getPageCount());
            return meta.toString();
        } catch (Exception e) { return ""; }
    }

    public String getCurrentName(Context ctx) {
        return getNodeFilePath(ctx, getCurrentNode());
    }

    public FileRecord getCurrentMeta(Context ctx) {
        return getNodeMeta(ctx, getCurrentNode());
    }

    public String getNodeFilePath(Context ctx, Book node) {
        String s = "";
        if (node != null) {
            try {
                s = Book.getFilePath(ctx, node);
            } catch (Exception e) { }
        }
        return s;
    }

    /**
     * Never returns null: a failed parse or an exception yields an empty FileRecord.
     */
    public FileRecord getNodeMeta(Context ctx, Book node) {
        try {
            FileRecord meta = FileRecord.parse(getNodeInfo(ctx, node));
            return meta != null ? meta : new FileRecord();
        } catch (Exception e) {
            return new FileRecord();
        }
    }

    /** Returns the display name of the current node. */
    public String getDisplayName(Context ctx) {
        return titleOverride == null || titleOverride.isEmpty() ? getNodeFilePath(ctx, getCurrentNode()) : titleOverride;
    }

    /**
     * For an EPUB container (the current node or its supported parent) it lists the names of
     * children whose title is not empty; other types, a null entry list or an exception give an
     * empty list.
     */
    public List getEpubEntries(Context ctx) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }
                if (node.getArchive().getEntries() == null) return new ArrayList<>();
                FileType type = FileType.fromName(node.getName());
                if (type == FileType.EPUB) {
                    List<String> tmp = new ArrayList<>();
                    for (int i = 0; i < node.getChildren().size(); i++) {
                        if (!((Book) node.getChildren().get(i)).getTitle().isEmpty()) tmp.add(((Book) node.getChildren().get(i)).getName());
                    }
                    return tmp;
                } else {
                    return new ArrayList<>();
                }
            }
        } catch (Exception e) { }
        return new ArrayList<>();
    }

    /** Live BookContext for this session. */
    public BookContext getStore() { return store(); }

    /**
     * Builds a list of serialized FileRecords for the current file's neighbours; cmp, when not
     * empty, filters names through AppUtils.matchesExtension.
     */
    public List listEntries(AppCompatActivity ctx, String cmp, boolean forward) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                FileType type = FileType.fromName(node.getName());
                // Only when the current node is a page does the container change: it becomes the
                // parent, or, when forward is set, the parent is CBZ, EPUB, CHM or TIFF and the
                // grandparent is a ZIP, the grandparent with type ZIP. If the parent is not
                // supported, node stays the current node while type holds the parent's type.
                if (!isSupportedFormat(type)) {
                    Book p = node.getParent();
                    if (p != null) {
                        type = FileType.fromName(p.getName());
                        if (isSupportedFormat(type)) {
                            if (forward && type != FileType.ZIP && type != FileType.PDF) {
                                Book pp = p.getParent();
                                if (pp != null) {
                                    if (FileType.fromName(pp.getName()) == FileType.ZIP) {
                                        type = FileType.ZIP;
                                        node = pp;
                                    } else node = p;
                                } else node = p;
                            } else node = p;
                        }
                    }
                }
                List<String> files = new ArrayList<>();
                Book current = getCurrentNode();
                // An unchanged node, or a TIFF container, lists the files of the device folder
                // holding the node's file instead of children in the tree.
                if (node == current || type == FileType.TIFF) {
                    if (cmp.isEmpty() || AppUtils.matchesExtension(node.getName(), cmp)) {
                        String nodeInfo = getNodeInfo(ctx, node);
                        String nodeFileName;
                        FileRecord meta = new FileRecord();
                        // The node's record supplies the file name whose parent folder is
                        // refreshed through StorageHelper and then listed; folders in the listing
                        // are skipped.
                        meta.reload(nodeInfo);
                        nodeFileName = meta.getFileName();
                        StorageHelper.refreshFolder(ctx, AppUtils.getParentPath(nodeFileName));
                        List<FileRecord> metaFiles = MyApp.settings.listFolderFiles(ctx, AppUtils.getParentPath(nodeFileName), false);
                        if (metaFiles != null) {
                            files = new ArrayList<>();
                            for (FileRecord meta1 : metaFiles) {
                                if (!meta1.isFile()) continue;
                                if (cmp.isEmpty() || AppUtils.matchesExtension(meta1.getFileName(), cmp))
                                    files.add(meta1.toString());
                            }
                        }
                    }
                } else {
                    // One writer and one record are reused for all children, which is why clearAll
                    // runs before each reload so no field of the previous child carries over.
                    TsvWriter sb = new TsvWriter();
                    FileRecord meta = new FileRecord();
                    for (int i = 0; i < node.getChildren().size(); i++) {
                        Book child = (Book) node.getChildren().get(i);
                        if (type != FileType.PDF) {
                            if (cmp.isEmpty() || AppUtils.matchesExtension(child.getName(), cmp)) {
                                meta.clearAll();
                                meta.reload(getNodeInfo(ctx, child));
                                // In this branch the type is ZIP, CBZ, EPUB or CHM, since TIFF
                                // went to the folder branch and PDF to the other branch, so only
                                // ZIP and CBZ children get their index as minimum page; EPUB and
                                // CHM keep what the reload gave.
                                if (type == FileType.PDF || type == FileType.TIFF) {
                                    meta.setMinPage(i);
                                } else if (type == FileType.IMAGE || type == FileType.ZIP || type == FileType.CBZ) {
                                    meta.setMinPage(i);
                                }
                                files.add(meta.serialize(sb));
                            }
                        } else {
                            // PDF pages are all listed whatever cmp holds, each with its child
                            // index as minimum page.
                            meta.clearAll();
                            meta.reload(getNodeInfo(ctx, child));
                            meta.setMinPage(i);
                            files.add(meta.serialize(sb));
                        }
                    }
                }
                return files;
            }
        } catch (Exception e) { }
        return new ArrayList<>();
    }

    /**
     * Like getContentList but returns the image lists of EPUB and PDF containers; other types give
     * an empty KeyedList.
     */
    public KeyedList getContentImages(Context ctx) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedPath(p.getName())) node = p;
                }
                FileType type = FileType.fromName(node.getName());
                switch (type) {
                    case EPUB: {
                        KeyedList imageList = new KeyedList(node.getImages(ctx), false);
                        for (int i = 0; i < imageList.size(); i++) {
                            imageList.set(i, imageList.get(i));
                        }
                        return imageList;
                    }
                    case PDF: {
                        KeyedList imageList = new KeyedList(node.getImages(ctx), false);
                        for (int i = 0; i < imageList.size(); i++) {
                            imageList.set(i, imageList.get(i));
                        }
                        return imageList;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) { }
        return new KeyedList(false);
    }

    /**
     * Tab-separated and not full, the same form isLastNode builds for its comparison.
     */
    public String getNodePath(Context ctx, Book node) {
        return getNodeText(ctx, node, "\t", false);
    }

    /**
     * Only an EPUB, as the current node or as the parent resolved by resolveFileType(true), gives
     * a layout other than HORZ; the layout is read from the current node itself, not from that
     * parent.
     */
    public LayoutMode getLayout()
    {
        Book node = getCurrentNode();
        if (node == null) return LayoutMode.HORZ;
        FileType type = resolveFileType(true);
        if (type == FileType.EPUB) {
            return node.layout;
        }
        return LayoutMode.HORZ;
    }

    public String getNodeText(Context ctx, Book node, String delim, boolean full) {
        String s = "";
        if (node != null) {
            try {
                s = Book.buildPath(ctx, node, delim, full);
            } catch (Exception e) { }
        }
        return s;
    }

    /**
     * Walks up the parent chain from {@code node} to find the nearest archive extractor.
     */
    public ArchiveExtractor findNearestArchive(Book node) {
        if (node == null) return null;
        try {
            while (node != null) {
                if (node.getArchive() != null) return node.getArchive();
                node = node.getParent();
            }
        } catch (Exception ex) { }
        return null;
    }

    public FileType getFileKind()
    {
        return resolveFileType(false);
    }

    public String getValidNodeText(Context ctx) {
        try {
            Book node = getValidNode(ctx);
            if (node == null) return "";
            return Book.getFilePath(ctx, node);
        } catch (Exception e) { return ""; }
    }

    /** Shared type resolution for getLayout/getFileKind. */
    public FileType resolveFileType(boolean includeEpub) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                // Example: a page under a TIFF node gives TIFF; a page under an EPUB gives EPUB
                // only with includeEpub, otherwise its own type; a page under a ZIP keeps its own
                // type, and no current node gives NONE.
                FileType type = FileType.fromName(node.getName());
                if (type != FileType.PDF && type != FileType.TIFF) {
                    Book p = node.getParent();
                    if (p != null) {
                        type = FileType.fromName(p.getName());
                        if (type == FileType.PDF || type == FileType.TIFF || (includeEpub && type == FileType.EPUB)) {
                            node = p;
                        }
                    }
                }
                return FileType.fromName(node.getName());
            }
        } catch (Exception e) { }
        return FileType.NONE;
    }

    /** Navigates to sibling page {@code pageIdx}. {@code useSorted=true} picks from the sorted list. */
    public boolean selectSiblingPage(Context ctx, int pageIdx, boolean useSorted) {
        // The index is checked against the parent's raw child list even when useSorted takes the
        // page from FileListCache.sorted, keyed by the parent's path; the chosen page becomes
        // current and openBook reopens from its record with mode -1. Returns true once the index
        // is in range, whatever openBook returns.
        try {
            Book node = getCurrentNode();
            if (node != null) {
                if (node.getParent() == null) return false;
                Book parent = node.getParent();
                if (pageIdx >= 0 && pageIdx < parent.getChildren().size()) {
                    ((Book) parent.getChildren().get(pageIdx)).setParent(parent);
                    Book page = useSorted
                            ? (Book) FileListCache.sorted(getNodePath(ctx, parent), parent.getChildren()).get(pageIdx)
                            : (Book) parent.getChildren().get(pageIdx);
                    rootNode.setCurrent(page);
                    openBook(ctx, getCurrentInfo(ctx), -1);
                    return true;
                }
            }
        } catch (Exception e) { }
        return false;
    }

    public FileType getType()
    {
        return getFileKind();
    }

    /**
     * Same as selectSiblingPage, but the list comes from getTiffNode, which for a TIFF container
     * is the node above it, so the choice is among the TIFF's siblings.
     */
    public boolean selectPage(Context ctx, int pageIndex, boolean useSorted) {
        try {
            Book tiffNode = getTiffNode(ctx);
            if (tiffNode != null) {
                if (pageIndex >= 0 && pageIndex < tiffNode.getChildren().size()) {
                    ((Book) tiffNode.getChildren().get(pageIndex)).setParent(tiffNode);
                    Book target;
                    if (useSorted) {
                        List<Book> sorted = FileListCache.sorted(getNodePath(ctx, tiffNode), tiffNode.getChildren());
                        target = sorted.get(pageIndex);
                    } else {
                        target = (Book) tiffNode.getChildren().get(pageIndex);
                    }
                    rootNode.setCurrent(target);
                    openBook(ctx, getCurrentInfo(ctx), -1);
                    return true;
                }
            }
        }
        catch (Exception e) { }
        return false;
    }

    /**
     * Like collectZipEntries but reads getSubEntries and returns this node's own prefixed list
     * rather than the merged one, or null for a non-ZIP node or one without sub-entries; recursion
     * into ZIP children happens only when this node has sub-entries.
     */
    public List collectZipArchives(Context ctx, Book node, List<String> entries) {
        if (node == null) return null;
        if (FileType.fromName(node.getName()) != FileType.ZIP) return null;
        if (node.getArchive().getSubEntries() != null && !node.getArchive().getSubEntries().isEmpty()) {
            List<String> tmp = new ArrayList<>(node.getArchive().getSubEntries());
            String basePath = getNodePath(ctx, node);
            if (!basePath.isEmpty()) basePath += "\t";
            for (int i = 0; i < tmp.size(); i++) {
                if (node.getName().equalsIgnoreCase(tmp.get(i))) {
                    tmp.set(i, basePath);
                } else {
                    tmp.set(i, basePath + tmp.get(i));
                }
            }
            if (entries != null) {
                for (int i = 0; i < tmp.size(); i++) {
                    if (!entries.contains(tmp.get(i))) entries.add(tmp.get(i));
                }
            }
            if (tmp.isEmpty()) return null;
            for (int ci = 0; ci < node.getChildren().size(); ci++) {
                Book child = (Book) node.getChildren().get(ci);
                if (child != null && FileType.fromName(child.getName()) == FileType.ZIP) {
                    collectZipArchives(ctx, child, entries);
                }
            }
            return tmp;
        }
        return null;
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Gathers the sub-entries of the root and its inner ZIPs, then rebuilds the list in the order
     * of an AttributeMap keyed by NaturalKeys.naturalKey, whose second argument says whether the
     * string parses as the record of a file.
     */
    public List listArchiveEntries(Context ctx) {
        List<String> result = new ArrayList<>();
        try {
            Book root = getRootNode();
            if (root == null) return result;
            collectZipArchives(ctx, root, result);
            AttributeMap sorter = new AttributeMap();
            for (String path : result) {
                FileRecord meta = FileRecord.parse(path);
                sorter.put(NaturalKeys.naturalKey(path, (meta != null) ? meta.isFile() : false, false), path);
            }
            result.clear();
            result.addAll(sorter.values());
        } catch (Exception e) { }
        return result;
    }

    /** Returns the index of the book named {@code ln} in {@code nodes}. */
    public int indexOfNode(List<Book> nodes, String ln) {
        // Every name lookup here goes through Book.findIndex with its third argument set.
        return Book.findIndex(nodes, ln, true);
    }

    public List listZipEntries(Context ctx) {
        List<String> result = new ArrayList<>();
        try {
            Book root = getRootNode();
            if (root == null) return result;
            collectZipEntries(ctx, root, result);
            AttributeMap sorter = new AttributeMap();
            for (String path : result) {
                FileRecord meta = FileRecord.parse(path);
                sorter.put(NaturalKeys.naturalKey(path, (meta != null) ? meta.isFile() : false, false), path);
            }
            result.clear();
            result.addAll(sorter.values());
        } catch (Exception e) { }
        return result;
    }

    /**
     * -999 when there is no EPUB ancestor, the same value indexOfEntry returns on errors.
     */
    public int findEntryIndex(String entry, boolean matchSuffix) {
        try {
            Book epubNode = getEpubNode();
            return (epubNode == null) ? -999 : indexOfEntry(epubNode.getArchive(), entry, matchSuffix);
        } catch (Exception e) { return -999; }
    }

    public OpenDocument getActiveLoader()
    {
        return activeLoader;
    }

    /**
     * Null when the name is absent or on any exception.
     */
    public Book findNode(List list, String name) {
        try {
            int idx = indexOfNode(list, name);
            if (idx < 0) return null;
            return (Book) list.get(idx);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans the targets table in index order for a key equal to name ignoring case, takes that
     * entry's value and returns what the paths table holds for it; no match gives "".
     */
    public String resolvePath(String name) {
        String id = "";
        for (int i = 0; i < store().getTargets().size(); i++) {
            if (store().getTargets().keyAt(i).equalsIgnoreCase(name)) {
                id = store().getTargets().valueAt(i);
                break;
            }
        }
        if (id.isEmpty()) return "";
        return store().getPaths().get(id);
    }

    /**
     * Unlike clear, this keeps the tree and the targets and paths tables, and only forgets ids,
     * order and the finished flag.
     */
    public void reset() {
        finished = false;
        getStore().clearIds();
        getStore().clearOrder();
    }

    /**
     * Works on the parent of the current node without the container step-up used elsewhere, and
     * accepts only ZIP and EPUB parents.
     */
    public List getImageEntries(Context ctx) {
        try {
            Book node = getParentNode(ctx);
            if (node == null) return new ArrayList<>();
            FileType type = FileType.fromName(node.getName());
            if (type != FileType.ZIP && type != FileType.EPUB) return new ArrayList<>();
            if (type == FileType.EPUB) {
                KeyedList toc = node.getToc(ctx);
                // An EPUB with a non-empty table of contents returns its entries; otherwise, as
                // for a ZIP, the archive entries that FileType.detect calls images are returned.
                if (!toc.isEmpty()) {
                    List names = new ArrayList<>();
                    for (int i = 0; i < toc.size(); i++) {
                        names.add(toc.get(i));
                    }
                    return names;
                }
            }
            if (node.getArchive() != null && !node.getArchive().getEntries().isEmpty()) {
                List<String> entries = node.getArchive().getEntries();
                List<String> images = new ArrayList<>();
                for (String entry : entries) {
                    if (FileType.detect(entry) == FileType.IMAGE) images.add(entry);
                }
                return images;
            }
            return new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public boolean isReadOnly() { return readOnly; }

    public Book getParentNode(Context ctx) {
        Book node = getCurrentNode();
        if (node == null) return null;
        return node.getParent();
    }

    public int getTargetCount() {
        return store().getTargets().size();
    }

    public boolean isAtEnd(Context ctx) {
        try {
            return isLastNode(ctx, rootNode.getCurrent());
        } catch (Exception e) {
            return false;
        }
    }

    public String getTargetAt(int index) {
        return store().getTargets().valueAt(index);
    }

    /**
     * True when node's tab path equals that of the tree's last leaf ignoring case; a root that is
     * itself an image never reports a last node.
     */
    public boolean isLastNode(Context ctx, Book node) {
        if (node == null) return false;
        try {
            Book root = getRootNode();
            if (root == null) return false;
            if (FileType.detect(root.getName()) == FileType.IMAGE) return false;
            Book last = getLastLeaf(ctx);
            if (last == null) return false;
            String path = Book.buildPath(ctx, node, "\t", false);
            String lastPath = Book.buildPath(ctx, last, "\t", false);
            FileType type = FileType.fromName(path);
            if (path.equalsIgnoreCase(lastPath)) return true;
            // The type comes from the whole tab path, and an EPUB-typed path counts as last when
            // the session is read-only, when it is its parent's only child, or when it sits at the
            // last index; with four siblings, index 3 is last.
            if (type == FileType.EPUB) {
                if (readOnly) return true;
                Book parent = node.getParent();
                if (parent == null) return false;
                List siblings = parent.getChildren();
                if (siblings != null && !siblings.isEmpty()) {
                    if (siblings.size() == 1) return true;
                    int idx = indexOfNode(siblings, node.getName());
                    if (idx < 0) return false;
                    if (idx >= siblings.size() - 1) return true;
                }
            }
        } catch (Exception e) { }
        return false;
    }

    public CssParser getStyleRules() { return styleRules; }

    public String lookupTarget(String id) {
        return store().getTargets().get(id);
    }

    public String lookupPath(String id) {
        return store().getPaths().get(id);
    }

    public boolean isStale(long generation) {
        return !isCurrent(generation);
    }

    /**
     * A caller keeps this value when it starts work and later checks isCurrent or isStale; once
     * the queue's run start changes, the saved value no longer matches.
     */
    public long getGeneration() {
        return taskRunner.getRunStart();
    }

    public boolean isCurrent(long generation) {
        return taskRunner.getRunStart() == generation;
    }

    public ArchiveExtractor getCurrentArchive() {
        return getArchiveOf(getCurrentNode());
    }

    /** Sibling page after {@code at}. Returns null if there is none. */
    public Book getNext(Book at) {
        return findSibling(at, true);
    }

    public boolean isVertical() {
        LayoutMode mode = getLayout();
        return mode == LayoutMode.VERT_RTL || mode == LayoutMode.VERT_LTR;
    }

    /**
     * Walks the owner chain through findArchiveNode and returns that node's getArchiveInfo, not
     * getArchive; null when there is no archive node or no info.
     */
    public ArchiveExtractor getArchiveOf(Book node) {
        if (node == null) return null;
        try {
            Book archiveNode = findArchiveNode(node);
            if (archiveNode != null && archiveNode.getArchiveInfo() != null) return archiveNode.getArchiveInfo();
        } catch (Exception e) { }
        return null;
    }

    /**
     * The root's current pointer, set by openBook, openChild and the page selectors; null when
     * nothing is selected.
     */
    public Book getCurrentNode() {
        Book root = rootNode;
        if (root != null && root.getCurrent() != null) return rootNode.getCurrent();
        return null;
    }

    /**
     * Synchronized, so two callers do not render on this session at once; a page file that is
     * already valid returns true without rendering.
     */
    public synchronized boolean renderPage(Context ctx, PageInfo info, int page) {
        if (info == null) return false;
        try {
            if (FileUtils.isFileValid(ctx, info.pagePath)) return true;
            FileType type = info.type;
            if (type == FileType.PDF) {
                return PdfPageRenderer.render(ctx, info.page, info.pagePath, info.sourcePath, page);
            }
            if (type == FileType.TIFF) {
                return TiffPageRenderer.render(ctx, info.page, info.pagePath, info.sourcePath, page);
            }
            // buildPageInfo fills only PDF or TIFF, but PSD and ZIP infos are handled too; the
            // page number reaches only the PDF and TIFF renderers, and any other type returns
            // false.
            if (type == FileType.PSD) {
                return PsdPageRenderer.render(ctx, info.page, info.pagePath, info.sourcePath);
            }
            if (type == FileType.ZIP) {
                return ZipPageExtractor.extract(ctx, info.page, info.pagePath, info.sourcePath, info.name);
            }
        } catch (Exception e) { }
        return false;
    }

    /**
     * The current node, or its parent when the node is a page inside a supported container; unlike
     * getArchiveNode the result may be an unsupported node.
     */
    public Book getContainerNode() {
        try {
            Book node = getCurrentNode();
            if (node == null) return null;
            if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                Book p = node.getParent();
                if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
            }
            return node;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean openPath(Context ctx, String key, int mode) {
        return openBook(ctx, key, mode);
    }

    /**
     * Clearing the queue first drops the tasks still waiting before this one is added; a null
     * runnable changes nothing.
     */
    public void post(Runnable runnable) {
        if (runnable == null) return;
        try {
            cancelTasks();
            taskRunner.post(runnable);
        } catch (Exception e) { }
    }

    public Book getRootNode() {
        return rootNode;
    }

    /**
     * Opens the document named by key; a null record or an empty file name gives false.
     */
    public synchronized boolean openBook(Context ctx, String key, int mode) {
        try {
            // All per-open state is reset before anything can fail, so a failed open leaves no
            // stale current file, history or style rules behind.
            pendingText = "";
            ArchiveExtractor.lastError = "";
            busy = false;
            sessionKey = key;
            setCurrentFile(ctx, "");
            pendingPath = "";
            loaded = false;
            caseInsensitive = true;
            fontPath = "";
            history.clear();
            styleRules.reset();
            if (rootNode == null) return false;
            // The load options are static and reread from the settings on each open.
            LoadOptions.fastMode = MyApp.settings.getLoadMode() == LoadMode.FAST;
            LoadOptions.scaleOption = MyApp.settings.getScaleOption();
            // Waiting background tasks belong to the previous tree and are dropped before it can
            // be cleared below.
            cancelTasks();
            FileRecord record = FileRecord.parse(key);
            if (record != null && !record.getFileName().isEmpty()) {
                bookIndex = record.getCurrentPage();
                lastModified = record.getModifiedAt();
                // The same root file keeps its tree unless its modification time changed; another
                // file, or a changed one, goes through clear, which replaces rootNode, so the code
                // below works on the new root.
                if (!rootNode.getName().isEmpty() && rootNode.getName().equalsIgnoreCase(record.getFileName())) {
                    if (!rootNode.getName().isEmpty() && rootNode.getName().equalsIgnoreCase(record.getFileName())) {
                        long modified = FileUtils.getLastModified(ctx, record.getFileName());
                        if (rootNode.getModified() != modified) clear();
                    }
                } else {
                    clear();
                }
                // Stored for the next open's comparison.
                rootNode.setModified(FileUtils.getLastModified(ctx, record.getFileName()));
                Book root = rootNode;
                // The root is made current first, so an open that fails on the first segment
                // leaves the root current.
                root.setCurrent(root);
                Book node = rootNode;
                // The first segment names the file itself and each later one an entry inside the
                // node reached so far; the loop rereads the size because empty segments are
                // appended while it runs.
                List<String> parts = record.getSegments();
                for (int i = 0; i < parts.size(); i++) {
                    String part = parts.get(i);
                    if (i == 0) {
                        node.setPath(ctx, part, true);
                        rootNode.setCurrent(node);
                        FileType type = FileType.fromName(node.getName());
                        if (isSupportedFormat(type)) {
                            // PDF, TIFF, EPUB and an archive that is not locked treat a failed open as a load
                            // failure; a locked archive continues with no children, to ask for its password.
                            if (!node.open(ctx) && (type == FileType.PDF || type == FileType.TIFF || type == FileType.EPUB
                                    || type == FileType.ZIP && !node.archive().hasPasswordError())) return false;
                            // A container left without children after the open returns true; a
                            // lone file segment gets an empty segment appended so the loop goes on
                            // to pick a default child.
                            if (node.getChildren().size() == 0) return true;
                            if (parts.size() <= 1) parts.add("");
                        }
                    } else {
                        // An empty segment inside a container means no entry was named, so the
                        // container is opened and a child is picked by position.
                        if (part.isEmpty()) {
                            FileType type = FileType.fromName(node.getName());
                            if (isSupportedFormat(type)) {
                                if (!node.open(ctx) && (type == FileType.PDF || type == FileType.TIFF)) return false;
                                // Example: with twelve children and the end marker in bookIndex,
                                // size becomes 11 and the last child is chosen; otherwise size 0
                                // picks the first, and an EPUB starts at its first child even with
                                // the marker.
                                int size = node.getChildren().size();
                                if (size == 0) return true;
                                // 1999999999 marks "open at the last entry"
                                if (bookIndex == 1999999999 && type != FileType.EPUB) {
                                    size--;
                                } else {
                                    size = 0;
                                }
                                if (size < 0) size = 0;
                                part = ((Book) node.getChildren().get(size)).getName();
                            }
                        }
                        // A segment that stays empty, or a child that cannot be found or opened,
                        // ends the walk with true.
                        if (part.isEmpty()) return true;
                        Book child = openChild(ctx, node, part, true);
                        if (child == null) return true;
                        rootNode.setCurrent(child);
                        // The parent pointer is set here so later upward walks from the child
                        // reach this node.
                        child.setParent(node);
                        // A child that is itself a container and was named by the last segment
                        // gets an empty segment appended, so the walk descends into it; a
                        // non-container with an image, TIFF or PDF extension ends the walk as the
                        // page to show.
                        if (isSupportedFormat(FileType.fromName(child.getName()))) {
                            if (i == parts.size() - 1) parts.add("");
                        } else if (AppUtils.matchesExtension(part, FileExtensions.getImageExtensions())
                                || AppUtils.matchesExtension(part, FileExtensions.getTiffPdfExtensions())) {
                            return true;
                        }
                        node = child;
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Normalizes the path's case, reuses its id when the ids table has one (an empty result counts
     * as none) or asks the store for a new one, then writes the entry again so its target is
     * refreshed on every call.
     */
    public String getOrCreateId(String path, String target) {
        String normalized = EpubLoader.normalizeCase(path, caseInsensitive);
        String id = store().getIds().get(normalized);
        if (id.isEmpty()) id = store().newId(normalized);
        putEntry(id, normalized, target);
        return id;
    }

    public Book getEpubNode() {
        return findEpub(getCurrentNode());
    }

    /**
     * Records name as the current file; then, when a valid file exists at the thumb-cache path for
     * the root path plus a tab and name, it tries the extraction, and a failure with a password
     * error marks the node's session busy.
     */
    public void setResource(Context ctx, Book node, String name) {
        setCurrentFile(ctx, name);
        if (node != null) {
            try {
                String path = ThumbCache.resolveArchivePath(ctx, node.getRoot().getPath() + "\t" + name, true);
                if (FileUtils.isFileValid(ctx, path) && !node.getArchive().extractEntry(ctx, path, name) && node.getArchive().hasPasswordError()) {
                    node.getSession().busy = true;
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Keeps the four store tables in step: id to target, id to normalized path, normalized path to
     * id, and the order list, which gets each normalized path once, in first-seen order.
     */
    public void putEntry(String id, String path, String target) {
        String normalized = EpubLoader.normalizeCase(path, caseInsensitive);
        store().getTargets().put(id, target);
        store().getPaths().put(id, normalized);
        store().getIds().put(normalized, id);
        if (!store().getOrder().contains(normalized)) store().getOrder().add(normalized);
    }

    /**
     * Only the current node or its supported parent is checked, unlike findEpub, which follows the
     * owner chain to any depth.
     */
    public Book getEpubBook(Context ctx) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }
                if (FileType.fromName(node.getName()) == FileType.EPUB) return node;
            }
        } catch (Exception e) { }
        return null;
    }

    /**
     * The font is reapplied on every change of current file, with whatever fontPath holds at that
     * moment.
     */
    public void setCurrentFile(Context ctx, String name) {
        currentFile = TextUtils2.normalizeNullTerm(name, false);
        FileUtils.applyFont(ctx, fontPath);
    }

    /**
     * Finds or makes the child of parent named name, makes it current on parent's root and opens
     * it when open is set; null when parent is null, the open fails or an exception occurs.
     */
    public Book openChild(Context ctx, Book parent, String name, boolean open) {
        if (parent == null) return null;
        try {
            List list = parent.getChildren();
            if (list == null) list = new ArrayList<>();
            // Lookup order: exact name through findNode, then a digits-only name as an index (an
            // empty name counts as "0"), then a match after AppUtils.normalizeName, then the first
            // child.
            Book child = findNode(list, name);
            if (child == null) {
                if (name.isEmpty()) name = "0";
                if (TextUtils2.isDigitsOnly(name)) {
                    try {
                        int index = Integer.parseInt(name);
                        if (index >= 0 && index < list.size()) child = (Book) list.get(index);
                    } catch (Exception e) { }
                }
            }
            if (child == null) {
                String normalized = AppUtils.normalizeName(name);
                // The loop does not stop at a match, so with several normalized matches the last
                // one wins.
                for (int i = 0; i < list.size(); i++) {
                    if (AppUtils.normalizeName(((Book) list.get(i)).getName()).equalsIgnoreCase(normalized)) {
                        child = (Book) list.get(i);
                    }
                }
                // A new node is created only when the list is empty; with any children the first
                // one is taken, so an unknown name among five children yields child 0.
                if (child == null && !list.isEmpty()) child = (Book) list.get(0);
                if (child == null) {
                    child = createNode(parent);
                    list.add(child);
                    child.setPath(ctx, name, open);
                }
            }
            // The parent pointer and the root's current pointer are set before the open, so they
            // stay set even when the open fails and null is returned.
            child.setParent(parent);
            parent.getRoot().setCurrent(child);
            if (open && !child.open(ctx)) return null;
            return child;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Follows getOwner, not getParent, and returns the first node on that chain whose name
     * FileType types as EPUB, or null.
     */
    public Book findEpub(Book node) {
        if (node == null) return null;
        try {
            while (node != null) {
                if (FileType.fromName(node.getName()) == FileType.EPUB) return node;
                node = node.getOwner();
            }
        } catch (Exception e) { }
        return null;
    }

    /**
     * Keeps only .ttf or .otf paths; when isValidFileAge rejects that file, it tries to extract
     * the fallbackFont entry to fontPath from the archives of the given session's current node and
     * its parents, then applies whatever fontPath now names.
     */
    public void loadFont(Context ctx, ReaderSession session, String path) {
        if (!AppUtils.matchesExtension(path, ".ttf;.otf")) path = "";
        fontPath = path;
        if (!FileUtils.isValidFileAge(ctx, path, 0L)) {
            Book node = session.getCurrentNode();
            // Try to extract the font from up to three enclosing containers.
            for (int i = 0; i < 3 && node != null && !node.getArchive().extractEntry(ctx, fontPath, fallbackFont); node = node.getParent(), i++) { }
        }
        FileUtils.applyFont(ctx, fontPath);
    }

    /**
     * Needs a loaded book, a non-empty font path and the EPUB font setting; if reading the setting
     * throws, the first two conditions alone decide.
     */
    public boolean useCustomFont() {
        boolean result = false;
        try {
            if (loaded && !getFontPath().isEmpty() && MyApp.settings.isEpubFontOn()) result = true;
            return result;
        } catch (Exception e) {
            return loaded && !getFontPath().isEmpty() ? true : result;
        }
    }

    /**
     * For a TIFF container it returns the node above it, so selectPage chooses among the TIFF's
     * siblings; other containers are returned as they are.
     */
    public Book getTiffNode(Context ctx) {
        try {
            Book node = getArchiveNode(ctx);
            if (node != null) {
                if (FileType.fromName(node.getName()) == FileType.TIFF) {
                    Book p = node.getParent();
                    if (p != null) return p;
                }
                return node;
            }
        } catch (Exception e) { }
        return null;
    }

    /**
     * A path inside the ThumbCache file folder is applied but not kept as fallbackFont, so the
     * fallback keeps the last font given from outside that folder.
     */
    public void setFont(Context ctx, String path) {
        if (!AppUtils.matchesExtension(path, ".ttf;.otf")) path = "";
        fontPath = path;
        if (!ThumbCache.isInFileDir(ctx, path)) fallbackFont = path;
        FileUtils.applyFont(ctx, fontPath);
    }

    /**
     * Maintains a path trail in list: a path inside the file cache folder is ignored, a record
     * path already present only has its stored spelling replaced, and otherwise the trail is cut
     * back to the enclosing container before path is appended.
     */
    public void updatePathList(Context ctx, List list, String path) {
        try {
            if (ctx != null && path != null && !path.isEmpty()) {
                FileType type = FileType.fromName(path);
                String cacheDir = ThumbCache.getFileCacheDir(ctx).toLowerCase();
                if (path.toLowerCase().contains(cacheDir)) return;
                FileRecord record = FileRecord.parse(path);
                if (record == null) return;
                String key = record.getPathString();
                // The comparison ignores case; on a match the entry takes the key's spelling and
                // the method returns without appending anything.
                for (int i = 0; i < list.size(); i++) {
                    if (((String) list.get(i)).equalsIgnoreCase(key)) {
                        list.set(i, key);
                        return;
                    }
                }
                // Empty strings are removed first so they cannot take part in the trimming below.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (((String) list.get(i)).isEmpty()) list.remove(i);
                }
                // Drop trailing entries back to the enclosing container.
                for (int i = list.size() - 1; i >= 0; i--) {
                    FileType entryType = FileType.fromName((String) list.get(i));
                    // Example, with names typed by extension: for the list [x.zip, p1.jpg], adding
                    // y.jpg removes p1.jpg and stops at x.zip, giving [x.zip, y.jpg]; adding z.zip
                    // removes p1.jpg and then x.zip, giving [z.zip].
                    if (type == FileType.ZIP) {
                        if (entryType == FileType.ZIP) {
                            list.remove(i);
                            break;
                        }
                    } else if (entryType == FileType.ZIP || entryType == FileType.EPUB) {
                        break;
                    }
                    list.remove(i);
                }
                // The path as given is appended, not the record's key.
                list.add(path);
            }
        } catch (Exception e) { }
    }

    /**
     * Returns the container only when it is supported, so a page whose parent is not a container
     * gives null.
     */
    public Book getArchiveNode(Context ctx) {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }
                if (isSupportedFormat(FileType.fromName(node.getName()))) return node;
            }
        } catch (Exception e) { }
        return null;
    }

    public void setFlag(boolean value) { }

    /**
     * A loader of another type is closed and dropped, so the caller gets false and can set up a
     * new one.
     */
    public boolean isLoaderFor(FileType type) {
        OpenDocument loader = activeLoader;
        if (loader == null) return false;
        if (loader.type != type) {
            closeActiveLoader();
            return false;
        }
        return true;
    }

    /**
     * Looks up id's target and path in the store; a missing path falls back to id itself, and a
     * missing target is placed in the thumb cache under node's "/" path, node name and the file
     * name. extractEntry then returns the target if it exists or was extracted, else "".
     */
    public String resolveImage(Context ctx, Book node, String id) {
        try {
            String target = lookupTarget(id);
            String entry = lookupPath(id);
            if (entry.isEmpty()) entry = id;
            if (target.isEmpty()) {
                // Embedded entries are cached under the id plus ".jpg" instead of their own name.
                String fileName = EmbeddedImage.isEmbedded(entry) ? id + ".jpg" : entry;
                target = ThumbCache.resolveArchivePath(ctx, AppUtils.joinPath(AppUtils.joinPath(Book.buildPath(ctx, node, "/", false), node.getName()), fileName), true);
            }
            return extractEntry(ctx, node, entry, target);
        } catch (Exception e) {
            return "";
        }
    }

    public void setReadOnly(boolean value) {
        readOnly = value;
    }

    /**
     * Disposes the whole tree and starts a new root, then empties every string, map and table the
     * session holds for a book; activeLoader, the static fields and the flags are left as they
     * are.
     */
    public void clear() {
        Book root = rootNode;
        if (root == null) return;
        try {
            // If dispose throws, the old root stays in place; the second block runs either way.
            root.dispose(null);
            rootNode = createNode(null);
        } catch (Exception e) { }
        try {
            titleOverride = "";
            currentFile = "";
            lastSearch = "";
            lastLink = "";
            fontPath = "";
            fallbackFont = "";
            lastFolder = "";
            lastArchive = "";
            lastEntry = "";
            lastPosition = "";
            lastExtra = "";
            history.clear();
            tempList.clear();
            pending.clear();
            store.clear();
            styleRules.reset();
        } catch (Exception e) { }
        clearCaches(null);
        clearLists();
    }

    public String extractEntry(Context ctx, Book node, String entry, String target) {
        return extractEntryWithProgress(ctx, node, entry, target, null);
    }

    public void markFinished() {
        finished = true;
    }

    /**
     * Empties the store, history, style rules and both lists without touching the tree.
     */
    public void clearCaches(Context ctx) {
        try {
            getStore().clear();
            history.clear();
            store.clear();
            styleRules.reset();
            tempList.clear();
            pending.clear();
        } catch (Exception e) { }
    }

    /**
     * An existing target returns at once; otherwise node must have an EPUB ancestor. Embedded
     * entries are decoded by EmbeddedImageDecoder, shown in view when one is given, and saved as a
     * bitmap; others are extracted from the EPUB archive. Any failure gives "".
     */
    public String extractEntryWithProgress(Context ctx, Book node, String entry, String target, TextView view) {
        try {
            String normalized = EpubLoader.normalizeCase(entry, caseInsensitive);
            if (FileUtils.isFileValid(ctx, target)) return target;
            Book epub = findEpub(node);
            if (epub == null) return "";
            if (EmbeddedImage.isEmbedded(normalized)) {
                EmbeddedImageDecoder decoder = new EmbeddedImageDecoder(ctx, this);
                decoder.setView(view);
                decoder.prepare();
                // The decoder gets the normalized name without its first character.
                decoder.decode(TextUtils2.substringFrom(normalized, 1));
                if (BitmapUtils.saveBitmap(ctx, target, decoder.getData(), true)) return target;
            } else if (epub.getArchive().extractEntry(ctx, target, normalized)) {
                return target;
            }
        } catch (Exception e) { }
        return "";
    }

    public void setActiveLoader(OpenDocument loader) {
        activeLoader = loader;
    }

    public String resolveCurrentImage(Context ctx, String id) {
        return resolveImage(ctx, getCurrentNode(), id);
    }

    public void setLinkedBook(Book book) {
        Book root = rootNode;
        if (root != null) root.linkedBook = book;
    }

    public void clearLists() {
        tempList.clear();
        pending.clear();
    }

    public String extractCurrentEntry(Context ctx, String entry, String target) {
        return extractEntry(ctx, getCurrentNode(), entry, target);
    }

    public void clearTargets() {
        store().getTargets().clear();
    }

    public List getOrder(Context ctx) {
        return getStore().getOrder();
    }

    /**
     * The reference is dropped even when close throws, so the same loader is not handed out again.
     */
    public void closeActiveLoader() {
        OpenDocument loader = activeLoader;
        if (loader != null) {
            try {
                loader.close();
            } catch (Exception e) { }
            activeLoader = null;
        }
    }

    public Book getLastLeaf(Context ctx) {
        return findLastLeaf(ctx, getRootNode());
    }

    /**
     * Counts the children of the current container; a page without a supported parent and without
     * children counts as one page, while an empty container or no current node gives 0.
     */
    public int getPageCount() {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }
                int size = node.getChildren().size();
                if (size == 0 && !isSupportedFormat(FileType.fromName(node.getName()))) size = 1;
                return size;
            }
        } catch (Exception e) { }
        return 0;
    }

    /**
     * Follows the last child down to a node without children; a null last child stops at node, and
     * an exception gives null.
     */
    public Book findLastLeaf(Context ctx, Book node) {
        if (node == null) return null;
        try {
            List children = node.getChildren();
            if (children != null && !children.isEmpty()) {
                Book last = (Book) children.get(children.size() - 1);
                if (last == null) return node;
                Book leaf = findLastLeaf(ctx, last);
                if (leaf == null) return node;
                return leaf;
            }
            return node;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike getPageCount, a current ZIP, EPUB or PDF is counted as it is, and a TIFF is replaced
     * by the node above it. Example: a page under a TIFF in a folder of five files steps to the
     * TIFF and then to the folder, giving 5; an empty ZIP, EPUB or PDF gives 0, any other empty
     * node 1.
     */
    public int getPageTotal() {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                FileType type = FileType.fromName(node.getName());
                if (type != FileType.ZIP && type != FileType.EPUB && type != FileType.PDF) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }
                FileType nodeType = FileType.fromName(node.getName());
                if (nodeType == FileType.TIFF) {
                    Book p = node.getParent();
                    if (p != null) node = p;
                }
                int size = node.getChildren().size();
                if (size == 0 && nodeType != FileType.ZIP && nodeType != FileType.EPUB && nodeType != FileType.PDF) size = 1;
                return size;
            }
        } catch (Exception e) { }
        return 0;
    }

    public Book getValidNode(Context ctx) {
        return getDocumentNode(ctx, getCurrentNode());
    }

    /**
     * Like post, but after the queue is cleared the runnable goes in through postFirst.
     */
    public void postFirst(Runnable runnable) {
        if (runnable == null) return;
        try {
            cancelTasks();
            taskRunner.postFirst(runnable);
        } catch (Exception e) { }
    }

    /**
     * Every node made here points back to this session.
     */
    public Book createNode(Book parent) {
        Book node = new Book(parent);
        node.setParent(parent);
        node.session = this;
        return node;
    }

    /**
     * Steps to the supported parent of a page, then returns the node only if FileType.isSupported
     * accepts its name, else null.
     */
    public Book getDocumentNode(Context ctx, Book node) {
        if (node != null) {
            try {
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }
                if (FileType.isSupported(node.getName())) return node;
            } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Only the waiting queue is cleared; errors from it are ignored.
     */
    public void cancelTasks() {
        SerialTaskQueue queue = taskRunner;
        if (queue != null) {
            try {
                queue.clearQueue();
            } catch (Exception e) { }
        }
    }

    public String getCurrentFile() {
        return currentFile;
    }

    public Book getArchiveBook() {
        return findArchiveNode(getCurrentNode());
    }

    /**
     * Resolves the current file as an entry of the EPUB ancestor and returns its cache path when
     * that file is valid or extraction into it succeeds; no EPUB, no current file or a failure
     * gives "".
     */
    public String extractResourceFile(Context ctx) {
        try {
            String name = getCurrentFile();
            Book epub = getEpubNode();
            if (epub == null) return "";
            if (name.isEmpty()) return "";
            String entry = EpubLoader.resolveEntryPath(ctx, epub, name);
            String path = EpubLoader.cachePath(ctx, epub, entry, Book.buildPath(ctx, epub, "/", false));
            if (!FileUtils.isFileValid(ctx, path) && !epub.getArchive().extractEntry(ctx, path, entry)) return "";
            return path;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Follows the owner chain and stops at the first node whose name FileType.fromEntryName types
     * as an archive or as ZIP; null when there is none.
     */
    public Book findArchiveNode(Book node) {
        Book found = null;
        if (node == null) return null;
        try {
            while (node != null) {
                FileType type = FileType.fromEntryName(node.getName());
                if (FileType.isArchive(type) || type == FileType.ZIP) {
                    found = node;
                    break;
                }
                node = node.getOwner();
            }
        } catch (Exception e) { }
        return found;
    }

    public String getEpubPath(Context ctx) {
        try {
            Book epub = getEpubBook(ctx);
            if (epub == null) return "";
            return Book.getFilePath(ctx, epub);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The same scan as resolvePath(String), through lookupPath.
     */
    public String findPath(Context ctx, String name) {
        AttributeMap targets = store().getTargets();
        for (int i = 0; i < targets.size(); i++) {
            if (targets.keyAt(i).equalsIgnoreCase(name)) return lookupPath(targets.valueAt(i));
        }
        return "";
    }

    public String getFontPath() {
        return fontPath;
    }

    /**
     * Index of the current node's name among its container's children; a name not found gives 0,
     * while no current node or an exception gives -1, so the fourth page of a ZIP gives 3.
     */
    public int getNodeIndex() {
        try {
            Book node = getCurrentNode();
            if (node != null) {
                String name = node.getName();
                if (!isSupportedFormat(FileType.fromName(node.getName()))) {
                    Book p = node.getParent();
                    if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
                }
                int idx = Book.indexOf(node.getChildren(), name);
                return idx < 0 ? 0 : idx;
            }
        } catch (Exception e) { }
        return -1;
    }

    /**
     * The same as openBook (callers reopen a session on another key with it); afterwards
     * currentIndex and totalCount tell where in its container the opened node stands.
     */
    public boolean reopenBook(Context ctx, String key, int mode) {
        boolean opened = openBook(ctx, key, mode);
        currentIndex = getNodeIndex();
        totalCount = getPageCount();
        return opened;
    }

    /** The archive of the current node. */
    public ArchiveExtractor getEntryCount() {
        return getCurrentArchive();
    }

    /** The record of the key the session was opened with. */
    public FileRecord getCurrentRecord() {
        return FileRecord.parse(sessionKey);
    }

    /** The local file of an image the text shows by its marker key. */
    public String resolveImagePath(Context ctx, String key) {
        return resolveCurrentImage(ctx, key);
    }

    public String getImageOfCurrent(Context ctx, String key) {
        return resolveCurrentImage(ctx, key);
    }

    /** The session's current file (an EPUB's cover image) extracted, "" when there is none. */
    public String resolveDisplayPath(Context ctx) {
        return extractResourceFile(ctx);
    }

    public Book getCurrentBook() {
        return getCurrentNode();
    }

    /** The container (EPUB, ZIP, ...) of the current node, or the node itself. */
    public Book getCurrentBook(Context ctx) {
        return getContainerNode();
    }

    /** The EPUB that holds node, else node. */
    public Book getCurrentNode(Book node) {
        Book epub = findEpub(node);
        return epub != null ? epub : node;
    }

    /** Forgets what the last parse of a book gathered. */
    public void resetState() {
        // Unlike clear, the tree, fonts, style rules and lists stay; only the finished flag, the
        // store, history and the path fields are reset.
        finished = false;
        store.clear();
        history.clear();
        currentFile = "";
        lastSearch = "";
        lastLink = "";
        lastEntry = "";
        lastPosition = "";
        defaultPath = "";
        archivePath = "";
    }

    /** Makes path (an entry of the book) the session's current file. */
    public void markNodeUpdated(Context ctx, Book book, String path) {
        currentFile = path == null ? "" : path;
    }

    public boolean isBusy() {
        return busy;
    }

    public static int getHideImageRes() {
        return hideImageRes;
    }

    public ReaderSession() {
        this(false);
    }

    /** The reading order of the current EPUB: each page's entry name to its title (the TOC's shape). */
    public KeyedList loadSpine(Context ctx) {
        // One KeyedList entry per EPUB child in child order, name mapped to title; a non-EPUB
        // container leaves it empty, and an exception keeps the entries added so far.
        KeyedList spine = new KeyedList(false);
        try {
            Book node = getCurrentNode();
            if (node != null && !isSupportedFormat(FileType.fromName(node.getName()))) {
                Book p = node.getParent();
                if (p != null && isSupportedFormat(FileType.fromName(p.getName()))) node = p;
            }
            if (node != null && FileType.fromName(node.getName()) == FileType.EPUB) {
                for (Object child : node.getChildren()) {
                    Book page = (Book) child;
                    spine.add(page.getName(), page.getTitle());
                }
            }
        } catch (Exception e) { }
        return spine;
    }

    /** A reload asked for while a book was open, and not done yet. */
    public boolean pendingReload = false;

    /** Whether the book's position is synced. */
    public boolean syncEnabled = false;

    public void setSyncEnabled(boolean enabled) { syncEnabled = enabled; }

    /** The archive the open book lies in. */
    public String getRootPath(Context ctx) { return archivePath; }

    /** The node the session has open. */
    public Book getPath() {
        return getCurrentNode();
    }

    /** A changed session is saved with the settings. */
    public void save(Context ctx) {
        // Nothing is written while dirty is clear, and dirty is cleared only after saveSettings
        // returns.
        if (!dirty) return;
        MyApp.Prefs.saveSettings(ctx);
        dirty = false;
    }

    public void setFont(String path) {
        setFont(app.config.ContextUtils.getCurrentAppContext(), path);
    }

    /** Every entry of the open archive and its inner archives. */
    public List loadFolderListAll(Context ctx) {
        return listZipEntries(ctx);
    }

    /** The sub-entries of the open archive and its inner archives. */
    public List loadFolderListLast(Context ctx) {
        return listArchiveEntries(ctx);
    }

    /**
     * The record segments name path as the entry of their book: what follows the last EPUB
     * segment (or the first segment when there is none) is replaced by path.
     */
    public void resolvePath(Context ctx, List segments, String path) {
        if (segments == null || path == null || path.isEmpty()) return;
        // Example: segments [lib.zip, a.epub, ch1.xhtml] with path "ch2.xhtml" are cut after
        // a.epub, the last EPUB segment, giving [lib.zip, a.epub, ch2.xhtml]; with no EPUB segment
        // only the first stays before path.
        int book = 0;
        for (int i = 0; i < segments.size(); i++) {
            if (FileType.fromSegment(String.valueOf(segments.get(i))) == FileType.EPUB) book = i;
        }
        while (segments.size() > book + 1) segments.remove(segments.size() - 1);
        segments.add(path);
    }

    public void fillSegments(Context ctx, List segments, String path) {
        resolvePath(ctx, segments, path);
    }

    /** The cached copy of a picture when it is on the device, else "". */
    public String findCachedPath(Context ctx, String cachePath, String name) {
        return cachePath != null && !cachePath.isEmpty() && FileUtils.isFileValid(ctx, cachePath) ? cachePath : "";
    }

    /** The folder the book's entries are extracted to. */
    public String getCacheDir() {
        Context ctx = app.config.ContextUtils.getCurrentAppContext();
        // The app context is fetched on each call; no context gives "".
        return ctx == null ? "" : new java.io.File(ctx.getCacheDir(), "book").getPath();
    }

    /** Extracts the entry of the open book into dir; its path, "" when it fails. */
    public String extractEntry(Context ctx, String dir, String entry) {
        if (entry == null || entry.isEmpty()) return "";
        // The target file takes the entry's file name under dir, and extraction goes through the
        // current node.
        return extractEntry(ctx, getCurrentNode(), entry, new java.io.File(dir, AppUtils.getFileName(entry)).getPath());
    }

    /** The title of the book's entry named name, "" when the book has none. */
    public String findDisplayName(Context ctx, String name) {
        Book book = getCurrentBook(ctx);
        if (book == null || book.getChildren() == null) return "";
        // The name is matched through Book.findIndex as in indexOfNode; a null title becomes "".
        int i = Book.findIndex(book.getChildren(), name, true);
        if (i < 0) return "";
        String title = ((Book) book.getChildren().get(i)).getTitle();
        return title == null ? "" : title;
    }

    /** path when it names a file on the device, else "". */
    public String existingFilePath(Context ctx, String path) {
        return path != null && !path.isEmpty() && FileUtils.isFileValid(ctx, path) ? path : "";
    }

    /** The open book's contents. */
    public static class BookInfo {
        private final KeyedList toc;

        BookInfo(KeyedList toc) {
            // A null table of contents is stored as an empty KeyedList, so getToc does not return
            // null.
            this.toc = toc == null ? new KeyedList(false) : toc;
        }

        public KeyedList getToc() {
            return toc;
        }
    }

    public BookInfo getBookInfo() {
        Book node = getEpubNode();
        Context ctx = app.config.ContextUtils.getCurrentAppContext();
        // A session whose current node has no EPUB ancestor gets an empty table of contents.
        return new BookInfo(node == null ? null : node.getToc(ctx));
    }

    /** An export opens the file: quietly, asking nothing. */
    public void setExportMode(boolean export) {
        // Export mode means quiet and not interactive, so the two flags are set as opposites.
        openQuietly = export;
        openInteractive = !export;
    }

    /** The text file the open book was read into. */
    public String getTextFilePath(Context ctx) {
        return getCurrentFile();
    }

    /** Where the open book's entry is put in the thumb cache. */
    public String getCachePath(Context ctx, String entry) {
        Book node = getCurrentNode();
        // No current node or an empty entry gives ""; the ids lookup below uses entry as given,
        // without the case normalization putEntry applies.
        if (node == null || entry == null || entry.isEmpty()) return "";
        // an entry the book put in the cache itself (an FB2's embedded image) is where it was put
        String target = lookupTarget(store().getIds().get(entry));
        if (!target.isEmpty()) return target;
        return ThumbCache.resolveArchivePath(ctx, AppUtils.joinPath(AppUtils.joinPath(Book.buildPath(ctx, node, "/", false), node.getName()), entry), true);
    }

    /** The cache folder of the open entry is purged again (see purgeCacheFolder). */
    public void refresh() {
        Book node = getCurrentNode();
        Context ctx = app.config.ContextUtils.getCurrentAppContext();
        // Needs both a current node and an app context; it purges the cache folder of the node's
        // cache path with cacheDir set.
        if (node != null && ctx != null) purgeCacheFolder(ctx, node, true);
    }

    /** The session's book was changed (it is written again when saved). */
    public void setChanged(boolean changed) {
        dirty = changed;
    }

    /** The archive the open book comes from. */
    public String getZipPath(Context ctx) {
        return archivePath;
    }

    /** The open EPUB's name as shown to the reader. */
    public String getEpubName(Context ctx) {
        return getDisplayName(ctx);
    }

    /** Set while the image list opens a file of the book for itself: no progress shown, no questions asked. */
    public boolean openQuietly = false;
    public boolean openInteractive = true;

    public Book getBook(AppCompatActivity activity) {
        return getCurrentBook();
    }

    public boolean openFile(AppCompatActivity activity, String path, int mode) {
        return openBook(activity, path, mode);
    }

    /** The record the session was opened with, as a path ("" when none). */
    public String getLastFilePath(AppCompatActivity activity) {
        FileRecord record = getCurrentRecord();
        return record == null ? "" : record.toString();
    }

    /** The file the session shows now, when the opened record names none that exists. */
    public String getFallbackFilePath(AppCompatActivity activity) {
        return getCurrentFile();
    }

    /** The current entry's path inside its book ("" outside a book). */
    public String getInnerPath(AppCompatActivity activity) {
        Book node = getCurrentNode();
        return node == null ? "" : getNodePath(activity, node);
    }

    public String getEntryDirectory(AppCompatActivity activity, Book book, String delim, boolean full) {
        return Book.getBasePath(activity, book, delim, full);
    }

    public int getCurrentIndex() {
        return getNodeIndex();
    }

    public FileType getFileType(boolean includeEpub) {
        return resolveFileType(includeEpub);
    }

    public List getEntryNames(AppCompatActivity activity, String extensions, boolean forward) {
        return listEntries(activity, extensions, forward);
    }

    public void setCurrentBook(Book book) {
        setLinkedBook(book);
    }

    public FileRecord getOpenedRecord(AppCompatActivity activity) {
        return getCurrentRecord();
    }

    /** The largest text (bytes) the text reader takes from this session. */
    public long maxSize = 128L * 1024 * 1024;

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }


    /** Moves to page pageIdx of the current folder or book (sorted when asked). */
    public boolean listEntriesWithFallback(Context ctx, int pageIdx, boolean useSorted) {
        return selectSiblingPage(ctx, pageIdx, useSorted);
    }

    /** The record of the entry shown now. */
    public FileRecord getCurrentFile(Context ctx) {
        return getCurrentMeta(ctx);
    }

    public FileRecord getFileRecord(Context ctx) {
        return getCurrentMeta(ctx);
    }

    public int getPageIndex() {
        return getNodeIndex();
    }

    /** Pages read so far, and all pages of the book. */
    public int getLoadedCount() {
        return getPageCount();
    }

    public int getTotalCount() {
        return getPageTotal();
    }

    public Book nextBook(Book at) {
        return getNext(at);
    }

    public Book previousBook(Book at) {
        return getPrevious(at);
    }

    /** The page shown now (the start of the pages shown). */
    public Book getStartBook(Context ctx) {
        return getCurrentNode();
    }

    /** The page index of the shown page, kept within the book's last page. */
    public int computePageIndex(int firstId, int lastId) {
        // Returns the smaller of the two ids.
        return Math.min(firstId, lastId);
    }

    /** The last page of the book (its last leaf). */
    public Book getEndBook(Context ctx) {
        return getLastLeaf(ctx);
    }

    public boolean prepareFile(AppCompatActivity activity, String path, int mode) {
        return openFile(activity, path, mode);
    }

    public String getCurrentFilePath(Context ctx) {
        FileRecord record = getCurrentRecord();
        return record == null ? "" : record.toString();
    }

    public String getFallbackFilePath(Context ctx) {
        return getCurrentFile();
    }

    public boolean changePage(Context ctx, int pageIndex, boolean split) {
        return selectPage(ctx, pageIndex, split);
    }

    /** Puts the session back on node (kept before a conversion walked the book). */
    public void setRootNodeGroup(Book node) {
        setCurrentBook(node);
    }

    public Book getBook(Context ctx) {
        return getCurrentBook(ctx);
    }

    public String getEntryPath(Context ctx, Book node) {
        return getNodePath(ctx, node);
    }

    public boolean load(Context ctx, String key, int mode) {
        return openBook(ctx, key, mode);
    }

    public String getCurrentPath(Context ctx) {
        return getCurrentFilePath(ctx);
    }

    public String getFallbackPath(Context ctx) {
        return getFallbackFilePath(ctx);
    }


    /** Set while a path is opened as it is, without the session's entry appended. */
    public boolean keepOriginalPath = false;

    /** Puts the entry in a record's path segments as the page inside the open book (in place of the page shown). */
    public void appendEntry(Context ctx, List segments, String entry) {
        resolvePath(ctx, segments, entry);
    }

    /** The folder (or container) the shown page lies in. */
    public Book getFolderBook(Context ctx) {
        return getParentNode(ctx);
    }

    /** The record naming node. */
    public FileRecord toFileRecord(Context ctx, Book node) {
        return getNodeMeta(ctx, node);
    }

    /** The folder (or container) the shown page lies in, "" when none. */
    public String getFolderPath(Context ctx) {
        Book node = getParentNode(ctx);
        // The parent of the current node as a path through Book.getPath.
        return node == null ? "" : node.getPath(ctx);
    }

    public List getImageList(Context ctx) {
        return getImageEntries(ctx);
    }
}
