package app.doc;

import android.content.Context;

import app.config.AppUtils;
import app.files.FileType;
import app.cachesize.ThumbCache;
import app.text.AttributeMap;
import app.text.KeyedList;
import archive.ArchiveExtractor;
import layout.LayoutMode;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of an opened document tree (ReaderSession): the file the user opened, an entry in it
 * (a page of an EPUB, an image of a ZIP, ...) or a page the loaders build. Its name is the path
 * part it stands for: the file path for the root, the entry name below. The owner is the node a
 * page was made for, the parent the node it hangs under. Containers hold their archive and their
 * children; an EPUB also its table of contents (toc: page path to label), page labels and
 * stylesheets.
 */
public class Book {
    public ReaderSession session = null;
    public Book parent = null;
    public Book linkedBook = null;
    public String text = "";
    public String archivePath = "";
    public String extra = "";
    public int code = 0;
    public int lineOffset = 0;
    public boolean hasOriginal = false;
    public LayoutMode layout = LayoutMode.HORZ;
    public LayoutMode layoutMode = LayoutMode.HORZ;
    public LayoutMode pageLayoutMode = LayoutMode.HORZ;
    public final KeyedList toc = new KeyedList(false);
    public final AttributeMap pageLabels = new AttributeMap();
    public final List<String> stylesheets = new ArrayList<>();
    public final List<Book> items = new ArrayList<>();

    private final Book owner;
    private final List<Book> children = new ArrayList<>();
    private final Navigation navigation = new Navigation();
    private final Content content = new Content();
    private String name = "";
    private String title = "";
    private String source = "";
    private long modified = 0L;
    private Book current = null;
    private ArchiveExtractor archive = null;

    public Book(Book owner) {
        this.owner = owner;
    }

    // ---- tree ----

    public ReaderSession session() {
        for (Book node = this; node != null; node = node.owner != null ? node.owner : node.parent) {
            if (node.session != null) {
                return node.session;
            }
        }
        return null;
    }

    public ReaderSession getSession() {
        return session();
    }

    public Book getOwner() {
        return owner;
    }

    public Book getParent() {
        return parent;
    }

    public void setParent(Book parent) {
        this.parent = parent;
    }

    public Book getParentBook() {
        return parent != null ? parent : owner;
    }

    public Book getRoot() {
        Book node = this;
        while (node.getParentBook() != null) {
            node = node.getParentBook();
        }
        return node;
    }

    public Book getRootBook() {
        return getRoot();
    }

    public List<Book> getChildren() {
        return children;
    }

    /** The pages a loader built (an EPUB's spine, an FB2's images) are its children. */
    public List<Book> getPages() {
        return children;
    }

    public List<Book> getItems() {
        return children;
    }

    /** The child after (next) or before the child named name; null at either end or when absent. */
    public Book childOf(String name, boolean next) {
        int index = findIndex(children, name, true);
        if (index < 0) {
            return null;
        }
        index += next ? 1 : -1;
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    /** The child standing for entry (its name), or null. */
    public Book findEntry(String entry) {
        int index = findIndex(children, entry, true);
        return index < 0 ? null : children.get(index);
    }

    /** The FileRecord key of node: its path parts tab-separated. */
    public String toUri(Context ctx, Book node) {
        return buildPath(ctx, node, "\t", false);
    }

    public Book getCurrent() {
        return current;
    }

    public void setCurrent(Book current) {
        this.current = current;
    }

    public Navigation getNavigation() {
        return navigation;
    }

    public Content getContent() {
        return content;
    }

    /** Disposes the children and the archive; owner is the node that asks (null: the session). */
    public void dispose(Book owner) {
        for (Book child : children) {
            child.dispose(this);
        }
        children.clear();
        items.clear();
        toc.clear();
        pageLabels.clear();
        stylesheets.clear();
        content.clear();
        current = null;
        if (archive != null) {
            archive.closeArchive();
            archive = null;
        }
    }

    /** Drops what a loader built, keeping the node's name. */
    public void reset() {
        content.clear();
        for (Book child : children) {
            child.dispose(this);
        }
        children.clear();
        toc.clear();
        pageLabels.clear();
    }

    // ---- name and path ----

    public String getName() {
        return name;
    }

    public String getPath() {
        return name;
    }

    /** The local file of the node (see getFilePath). */
    public String getPath(Context ctx) {
        return getFilePath(ctx, this);
    }

    public String getFullPath(Context ctx) {
        return getFilePath(ctx, this);
    }

    /** The node's path in its container: the file path of the root, the entry name of a page. */
    public String getKey(Context ctx) {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /** Names the node; with open, the node is opened at once (see open). */
    public boolean setPath(Context ctx, String name, boolean open) {
        this.name = name == null ? "" : name;
        if (title.isEmpty()) {
            title = AppUtils.getFileName(this.name);
        }
        return !open || open(ctx);
    }

    public boolean load(Context ctx, String name, boolean open) {
        return setPath(ctx, name, open);
    }

    public boolean loadPage(Context ctx, String name, boolean open) {
        return setPath(ctx, name, open);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source == null ? "" : source;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setLayout(LayoutMode layout) {
        this.layout = layout;
        this.layoutMode = layout;
    }

    /** The table of contents of an EPUB: page path (with #anchor) to label. */
    public KeyedList getToc(Context ctx) {
        return toc;
    }

    public KeyedList getLoadedList(Context ctx) {
        return toc;
    }

    /** The book's image entries, in the order the manifest lists them. */
    public KeyedList getImages(Context ctx) {
        KeyedList list = new KeyedList(false);
        ReaderSession session = session();
        if (session != null) {
            for (String image : session.getStore().getImages()) {
                list.put(image, image);
            }
        }
        return list;
    }

    // ---- archive ----

    /** The archive of this node's file, made on first use. */
    public ArchiveExtractor archive() {
        if (archive == null) {
            archive = new ArchiveExtractor(true);
        }
        return archive;
    }

    /** The archive that holds this node: its own for a container, else that of the node it is in. */
    public ArchiveExtractor getArchive() {
        for (Book node = this; node != null; node = node.getParentBook()) {
            if (node.archive != null || isContainer(node.getName())) {
                return node.archive();
            }
        }
        return archive();
    }

    public ArchiveExtractor getArchiveExtractor() {
        return getArchive();
    }

    public ArchiveExtractor getArchiveInfo() {
        return archive;
    }

    private static boolean isContainer(String name) {
        FileType type = FileType.fromName(name);
        return type == FileType.EPUB || type == FileType.ZIP;
    }

    /**
     * Reads the node's children: an EPUB's pages and table of contents (EpubLoader), an FB2's
     * images (Fb2ImageLoader), an ISS file's text (IssTextLoader), a PDF's or TIFF's pages (each
     * drawn into its image file when opened), a ZIP's entries. Other files have nothing to read and
     * count as open.
     */
    public boolean open(Context ctx) {
        try {
            FileType type = FileType.fromName(name);
            // An entry of an archive (a page, or the tar of a .tar.gz) is put in its cache file
            // first; a refused extraction (a password, a broken archive) leaves it unopened.
            Book holder = getParentBook();
            if (holder != null && FileType.fromName(holder.getName()) == FileType.ZIP
                    && !new java.io.File(getFilePath(ctx, this)).isFile()
                    && !holder.getArchive().extractEntry(ctx, getFilePath(ctx, this), name)) {
                return false;
            }
            if (isDocumentPage(this)) {
                // a page of a PDF or TIFF is drawn into its image file (ReaderSession.renderPage)
                int page = holder.getChildren().indexOf(this);
                return session() != null && session().renderPage(ctx, ReaderSession.buildPageInfo(ctx, this, page, false), page);
            }
            if (type == FileType.EPUB) {
                return EpubLoader.ensureEpubLoaded(ctx, this);
            }
            if (isEpubPage(this)) {
                String text = getFilePath(ctx, this);
                return EpubLoader.loadBook(ctx, this, text, getBookPath(ctx, this), name);
            }
            if (type == FileType.FB2) {
                return Fb2ImageLoader.loadChildPages(ctx, this);
            }
            if (type == FileType.ISS) {
                return IssTextLoader.loadIssText(ctx, this);
            }
            if (type == FileType.PDF || type == FileType.TIFF) {
                // one child per page, named by its index as an FB2's are; ReaderSession renders each on demand
                if (children.isEmpty()) {
                    app.image.Picker tiff = new app.image.Picker();
                    int count = type == FileType.PDF ? app.image.PdfSupport.countPages(ctx, getFilePath(ctx, this))
                            : tiff.setSource(ctx, getFilePath(ctx, this)) ? tiff.getPageCount() : 0;
                    for (int i = 0; i < count; i++) {
                        Book child = new Book(this);
                        child.setParent(this);
                        child.setPath(ctx, String.valueOf(i), false);
                        children.add(child);
                    }
                }
                return !children.isEmpty();
            }
            if (type == FileType.ZIP) {
                if (!archive().isValid() && !archive().openArchive(ctx, getFilePath(ctx, this))) {
                    return false;
                }
                if (children.isEmpty()) {
                    for (Object entry : archive().getEntries()) {
                        Book child = new Book(this);
                        child.setParent(this);
                        child.setPath(ctx, String.valueOf(entry), false);
                        children.add(child);
                    }
                }
                // an archive that lists no entry (cut short before its first) has nothing to show
                return !children.isEmpty();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // ---- static path helpers ----

    /**
     * The local file that holds the node's data: the opened file itself for the root, the text an
     * EPUB page converts to (its cache file + ".txt"), else the cache file an entry is extracted to.
     */
    public static String getFilePath(Context ctx, Book node) {
        if (node == null) {
            return "";
        }
        if (node.getParentBook() == null) {
            return node.getName();
        }
        if (isEpubPage(node)) {
            return getCacheFile(ctx, node) + ".txt";
        }
        if (isDocumentPage(node)) {
            return getCacheFile(ctx, node) + ".jpg";
        }
        return getCacheFile(ctx, node);
    }

    private static boolean isEpubPage(Book node) {
        Book container = node.getParentBook();
        return container != null && FileType.fromName(container.getName()) == FileType.EPUB;
    }

    /** A page of a PDF or TIFF: its image file is drawn from the document. */
    private static boolean isDocumentPage(Book node) {
        Book container = node.getParentBook();
        FileType type = container == null ? FileType.NONE : FileType.fromName(container.getName());
        return type == FileType.PDF || type == FileType.TIFF;
    }

    /** The file the node's tree was opened from (the root's name). */
    public static String getBookPath(Context ctx, Book node) {
        return node == null ? "" : node.getRoot().getName();
    }

    /** The node's path parts from the root joined by delim ("\t" gives its FileRecord key). */
    public static String buildPath(Context ctx, Book node, String delim, boolean full) {
        if (node == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (Book at = node; at != null; at = at.getParentBook()) {
            if (!at.getName().isEmpty()) {
                parts.add(0, at.getName());
            }
        }
        return String.join(delim, parts);
    }

    public static String getDirPath(Context ctx, Book node, String delim, boolean full) {
        return buildPath(ctx, node, delim, full);
    }

    public static String getBasePath(Context ctx, Book node, String delim, boolean full) {
        return buildPath(ctx, node, delim, full);
    }

    public static String getRootPath(Context ctx, Book node, String delim, boolean full) {
        return buildPath(ctx, node == null ? null : node.getRoot(), delim, full);
    }

    public static String getRootPath(Context ctx, Book node) {
        return getBookPath(ctx, node);
    }

    public static String getPath(Context ctx, Book node) {
        return getFilePath(ctx, node);
    }

    public static String getDisplayName(Context ctx, Book node) {
        if (node == null) {
            return "";
        }
        return node.getTitle().isEmpty() ? AppUtils.getFileName(node.getName()) : node.getTitle();
    }

    /** The local file that holds the node's data: the file itself for the root, else its cache file. */
    public static String resolveBaseName(Context ctx, Book node) {
        if (node == null) {
            return "";
        }
        if (node.getParentBook() == null) {
            return node.getName();
        }
        return getCacheFile(ctx, node);
    }

    public static String resolveSource(Context ctx, Book node) {
        if (node == null) {
            return "";
        }
        return node.getSource().isEmpty() ? buildPath(ctx, node, "\t", false) : node.getSource();
    }

    /** A converted name (e.g. of a MOBI) when one exists next to path, else path. */
    public static String resolveName(Context ctx, Book node, String path) {
        return path == null ? "" : path;
    }

    /** Where an entry of the node is extracted to, in the app's cache. */
    public static String getCacheFile(Context ctx, Book node) {
        if (node == null) {
            return "";
        }
        String key = buildPath(ctx, node, "\t", false);
        return AppUtils.joinPath(ThumbCache.getFileCacheDir(ctx), Integer.toHexString(key.hashCode()) + "_" + AppUtils.getFileName(node.getName()));
    }

    public static String getCachePath(Context ctx, Book node, boolean cacheDir) {
        String file = getCacheFile(ctx, node);
        return cacheDir ? AppUtils.getParentPath(file) : file;
    }

    public static String getExtractPath(Context ctx, Book node) {
        return getCacheFile(ctx, node);
    }

    /** The nearest node up the owner chain (itself first) of the given type; null. */
    public static Book findParentOfType(Book node, FileType type) {
        for (Book at = node; at != null; at = at.getOwner() != null ? at.getOwner() : at.getParent()) {
            if (FileType.fromName(at.getName()) == type) {
                return at;
            }
        }
        return null;
    }

    /** Index of the node named name in list (exact name), -1. */
    public static int indexOf(List list, String name) {
        return findIndex(list, name, false);
    }

    public static int indexOfName(List list, String name) {
        return findIndex(list, name, true);
    }

    public static int findIndex(List list, String name, boolean ignoreCase) {
        if (list == null || name == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            String itemName = item instanceof Book ? ((Book) item).getName() : String.valueOf(item);
            if (ignoreCase ? itemName.equalsIgnoreCase(name) : itemName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Who of the book's pages navigation moves along. */
    public static class Navigation {
        public Book owner = null;
    }

    /** What a loader read from a single file (FB2 images, JP2 pages): pages, images and links. */
    public class Content {
        public int pageCount = 0;
        private FileType format = FileType.NONE;
        private long timestamp = 0L;
        private final Links links = new Links();
        private final AttributeMap images = new AttributeMap();
        private app.image.Jp2Support jp2Support = null;

        /** The JPEG 2000 decoder kept for the book's JP2 pages, null until one is loaded. */
        public app.image.Jp2Support getJp2Support() {
            return jp2Support;
        }

        public void setJp2Support(app.image.Jp2Support jp2Support) {
            this.jp2Support = jp2Support;
        }

        public void clear() {
            pageCount = 0;
            images.clear();
            links.clear();
        }

        public int getPageCount() {
            return pageCount;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        public void setFormat(FileType format) {
            this.format = format;
        }

        public FileType getFormat() {
            return format;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public Links getLinks() {
            return links;
        }

        /** An image of the file: link is its key, href how the text names it, file where it is. */
        public void putImage(String link, String href, String file) {
            images.put(href, file);
            links.put(link, href);
            pageCount = images.size();
            ReaderSession session = session();
            if (session != null) {
                session.getOrCreateId(href, file);
            }
        }

        public String getImageFile(String href) {
            return images.get(href);
        }

        public String getImageHref(int index) {
            return images.keyAt(index);
        }
    }

    /** The links of a file by key; resolveLink gives the key a reference is known by. */
    public static class Links {
        private final AttributeMap map = new AttributeMap();
        private boolean changed = false;

        public String resolveLink(String href) {
            for (int i = 0; i < map.size(); i++) {
                if (map.valueAt(i).equals(href)) {
                    return map.keyAt(i);
                }
            }
            return String.valueOf(map.size() + 1);
        }

        public void put(String key, String href) {
            map.put(key, href);
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }

        public boolean isChanged() {
            return changed;
        }

        public void clear() {
            map.clear();
            changed = false;
        }
    }


    /** Opens the page ahead of its turn, so it shows at once. */
    public boolean prepare(Context ctx) {
        return open(ctx);
    }

    public String getPathString() {
        return getPath();
    }

    /** Takes over other's name, source, text and layout (the neighbour a two-page turn moves to). */
    public void copyFrom(Book other) {
        if (other == null || other == this) return;
        name = other.name;
        title = other.title;
        source = other.source;
        modified = other.modified;
        text = other.text;
        archivePath = other.archivePath;
        extra = other.extra;
        code = other.code;
        layout = other.layout;
        layoutMode = other.layoutMode;
        pageLayoutMode = other.pageLayoutMode;
    }

    /** The page's place among its parent's pages (0 for a book without a parent). */
    public int getFirstId() {
        Book p = getParent();
        return p == null ? 0 : Math.max(0, p.getChildren().indexOf(this));
    }

    public int getLastId() {
        return getFirstId();
    }

    /** The book's pages (its entries). */
    public List<Book> getEntries() {
        return getChildren();
    }
}
