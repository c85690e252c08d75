/*
 * Loads EPUB books from their zip archive. It finds the OPF package file through
 * META-INF/container.xml, reads the manifest, spine and table of contents out of the OPF text by
 * plain string search, and builds one child page per spine item. openEpubFile resets the book's
 * session, opens the archive and hands the OPF text to parseBook. parseBook calls findCoverId,
 * parseManifest, parseSpine, parseToc and buildPages in that order, and stops early when a cover
 * fallback succeeds. loadBook works on top of this: it restores or rebuilds a group of cache files
 * named by CacheFiles, then converts the source text and writes the results back. The steps share
 * state through book.session(): defaultPath holds the namespace prefix, caseInsensitive decides
 * whether paths are lower-cased, and currentFile, lastSearch, lastLink and lastEntry carry cover
 * candidates from one step to the next.
 */
package app.doc;

import android.content.Context;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.html.BookFormat;
import app.html.HtmlParser;
import app.html.BookContext;
import app.html.CharUtil;
import app.html.TagInfo;
import app.image.BitmapConfigs;
import app.image.ThumbnailCache;
import layout.LayoutMode;
import app.text.AttributeMap;
import app.text.DataBuffer;
import app.text.IndexWriter;
import app.text.KeyedList;
import app.text.TextBuffer;
import app.text2.TextEncoding;
import archive.ArchiveExtractor;
import app.viewer.FileBrowser;
import textutil.TextUtils2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static. Besides its own helpers, the class calls readEntry and getParentBook on
 * BaseEpubLoader by qualified name.
 */
public abstract class EpubLoader extends BaseEpubLoader{

    /**
     * parseToc picks one value from the TOC text it finds and dispatches on it. NAV marks a nav
     * document found through epub:type. NAVMAP marks a navMap matched without a prefix. NCX_NAVMAP
     * marks a navMap open tag that contains ':'. NONE makes parseToc return false.
     */
    public enum TocType { NONE, NAV, NAVMAP, NCX_NAVMAP }

    /** How much loadBook logs; DEBUG (on a debuggable build) and ALL also bypass the caches. */
    public enum LogLevel { NONE, DEBUG, ALL }

    /**
     * Shared by all loads. loadBook copies it into a local once at its start, so a change takes
     * effect on the next load.
     */
    public static LogLevel logLevel = LogLevel.NONE;

    /** Clears what the last conversion counted, before a book is loaded again. */
    protected static void resetBook(Context appContext, Book epubNode) {
        // With no session there are no counts to clear. loadBook repeats the same two resets after
        // its first cover fallback.
        if (epubNode.session() == null)
            return;
        epubNode.session().getStore().resetCounts();
        epubNode.session().getStore().stale = false;
    }

    /** Opens the archive of the EPUB file at filePath for node; false when it cannot be read. */
    protected static boolean openEpub(Context appContext, Book node, String filePath, String epubRef, Book epubNode) {
        // When FileRecord cannot parse the path, the raw path is opened. Otherwise only its first
        // segment is opened as the archive.
        FileRecord record = FileRecord.parse(filePath);
        String path = record == null ? filePath : (String) record.getSegments().get(0);
        return node.archive().openArchive(appContext, path);
    }

    // =====================================================================
    // Main entry point: parse a book's manifest, spine, and content
    // =====================================================================

    public static boolean parseBook(Context appContext, Book book, TextBuffer opfBuffer) {
        // The order matters. findCoverId leaves the cover id in lastEntry, and parseManifest
        // compares each item id against it. parseManifest fills manifest and tocEntries, which
        // parseSpine and parseToc then read. parseSpine sets lastLink, which the second cover
        // fallback needs.
        try {
            // The default is horizontal layout. parseSpine switches it to VERT_RTL when the spine
            // declares a right-to-left page progression.
            book.layoutMode = LayoutMode.HORZ;

            // manifest maps each HTML or image item id to its resolved archive path. spine is
            // filled by parseSpine with idref to path pairs in reading order.
            KeyedList manifest = new KeyedList(false);
            KeyedList spine = new KeyedList(false);
            book.pageLabels.clear();

            // The cover id comes from the metadata's cover meta. It is URL-decoded before
            // parseManifest compares it with item ids.
            book.session().lastEntry = findCoverId(appContext, book, opfBuffer);
            book.session().lastEntry = TextUtils2.decodeUrl(book.session().lastEntry);

            // Receives id to path pairs for NCX and nav items. parseToc reads only the first pair.
            AttributeMap tocEntries = new AttributeMap();
            if (!parseManifest(appContext, book, opfBuffer, manifest, tocEntries))
                return false;

            // parseManifest has just cleared lastLink, so loadCoverFromHtml cannot succeed here.
            // This call can only return true through loadCoverImage, which requires singlePage. In
            // that mode parsing ends with true and no spine, toc or pages are built.
            if (loadCoverFallback(appContext, book))
                return true;

            // Collects the paths of spine items marked reflowable. buildPages gives those pages
            // horizontal layout.
            AttributeMap reflowFlags = new AttributeMap();
            if (!parseSpine(appContext, book, opfBuffer, spine, manifest, reflowFlags))
                return false;

            // The result is ignored. A missing or unreadable TOC leaves toc empty, and buildPages
            // then fills it with numbered page marks.
            parseToc(appContext, book, tocEntries);

            // This second attempt runs after parseSpine may have set lastLink. loadCoverFromHtml
            // can now take the first img of one of the first few spine HTML files.
            if (loadCoverFallback(appContext, book))
                return true;

            // Returns false when the spine produced no pages.
            return buildPages(appContext, book, spine, reflowFlags);

        } catch (OutOfMemoryError | Exception e) {
            // OOM is caught alongside other errors; callers report failure
            return false;
        }
    }

    /**
     * Load the cached image index and register its entries with the session.
     * The cache file is deleted when the session is not finished yet.
     */
    public static KeyedList readCacheList(Context appContext, Book epubNode, String cacheKey) {
        // A null result is distinct from an empty list. loadBook treats any non-null result as
        // meaning the image cache does not need rebuilding.
        if (epubNode == null)
            return null;
        try {
            KeyedList cacheList = new KeyedList();
            // For an unfinished session the cache file is deleted and an empty, non-null list is
            // returned, which also stops loadBook from rebuilding.
            if (!epubNode.session().isFinished()) {
                FileUtils.deleteFile(appContext, cacheKey);
                return cacheList;
            }

            cacheList.load(appContext, cacheKey);
            boolean caseInsensitive = epubNode.session().caseInsensitive;
            for (int i = 0; i < cacheList.size(); i++) {
                // Keys have the form written by addIndexEntry: id, tab, entry name, tab, file key.
                // Splitting "<id>\tOEBPS/a.jpg\tOEBPS/a.jpg" gives parts[0] "<id>" and parts[1]
                // "OEBPS/a.jpg". The value is the cached file path.
                String[] parts = cacheList.keyAt(i).split("\t", 10);
                if (parts == null)
                    continue;
                // Each restored entry sets the finished and has-images flags, the same ones
                // parseManifest sets when it meets an image item.
                epubNode.session().markFinished();
                epubNode.session().getStore().setHasImages(true);
                String key2 = parts.length > 0 ? parts[0] : "";
                String key3 = parts.length > 1 ? parts[1] : "";
                String value = cacheList.valueAt(i);
                // Only the entry path is case-normalized. The id in parts[0] is stored as it is.
                key3 = normalizeCase(key3, caseInsensitive);
                epubNode.session().putEntry(key2, key3, value);
                epubNode.session().getOrCreateId(key3, value);
            }
            // A cache file that was read successfully gets its timestamp refreshed, as loadBook
            // does for each cache file it reuses.
            FileUtils.touchFile(appContext, cacheKey);
            return cacheList;
        } catch (Exception ignored) {
            return null;
        }
    }


    // =====================================================================
    // Parse the OPF manifest (the <manifest> element listing all files)
    // =====================================================================

    public static boolean parseManifest(Context appContext,
                                        Book book,
                                        TextBuffer buffer,
                                        KeyedList manifest,
                                        AttributeMap tocEntries) {
        try {
            // Clears everything a previous parse left in the store, the stylesheets, the history
            // and the cover candidates, so no value from an earlier book survives this parse.
            book.hasOriginal = false;
            book.session().getStore().clear();
            book.stylesheets.clear();
            book.session().history.clear();
            book.session().lastSearch = "";
            book.session().lastLink = "";

            TextBuffer tagBuffer = new TextBuffer();
            TextBuffer manifestBlock = new TextBuffer();
            // The manifest tag is tried in three forms: with defaultPath as prefix, without a
            // prefix, then with "opf:". With defaultPath "opf:" the first form is "<opf:manifest"
            // ... "</opf:manifest>". hasNamespace records whether a prefixed form matched, and
            // item tags are first tried the same way.
            String tagOpen = openTag("manifest", book.session().defaultPath, true);
            String tagClose = closeTag("manifest", book.session().defaultPath, true);
            boolean hasNamespace;

            if (buffer.extractBetweenStrings(manifestBlock, 0, tagOpen, tagClose, true) >= 0) {
                hasNamespace = true;
            } else if (buffer.extractBetweenStrings(manifestBlock, 0, openTag("manifest", book.session().defaultPath, false), closeTag("manifest", book.session().defaultPath, false), true) >= 0) {
                hasNamespace = false;
            } else if (buffer.extractBetweenStrings(manifestBlock, 0, openTag("manifest", "opf:", true), closeTag("manifest", "opf:", true), true) >= 0) {
                book.session().defaultPath = "opf:";
                hasNamespace = true;
            } else {
                return false;
            }

            // The archive of the session's current node is the one checked for entry existence
            // below.
            Book currentFile = book.session().getCurrentNode(book);
            if (currentFile == null)
                return false;

            ArchiveExtractor archive = currentFile.archive();
            AttributeMap attrs = new AttributeMap();
            // The item tag is tried in the manifest's form, then in the opposite form, then with
            // "opf:". The last form is adopted as defaultPath only when it is present. Otherwise
            // itemTag stays "<opf:item", the loop finds nothing, attrs stays empty and the method
            // returns false.
            String itemTag = openTag("item", book.session().defaultPath, hasNamespace);
            if (manifestBlock.indexOfStringFrom(0, itemTag, true) < 0) {
                itemTag = openTag("item", book.session().defaultPath, !hasNamespace);
                if (manifestBlock.indexOfStringFrom(0, itemTag, true) < 0) {
                    itemTag = openTag("item", "opf:", true);
                    if (manifestBlock.indexOfStringFrom(0, itemTag, true) >= 0)
                        book.session().defaultPath = "opf:";
                }
            }

            int matchCount = 0;
            int pos = 0;
            // The loop stops at the first missing or empty extraction. pos moves to the item's
            // start plus the extracted length, so the next search starts after the current item.
            while (manifestBlock.extractBetweenStrings(tagBuffer, pos, itemTag, ">", true) >= 0 && tagBuffer.size() > 0) {
                pos = manifestBlock.indexOfStringFrom(pos, itemTag, true) + tagBuffer.size();
                if (!HtmlParser.parseAttributes(tagBuffer, attrs, false))
                    continue;

                String id = attrs.get("id");
                String mediaType = attrs.get("media-type");
                // An item needs both an id and a media-type to be considered. Items missing either
                // are skipped without a failure.
                if (id == null || mediaType == null)
                    continue;
                // An item whose media type starts with "orig" only sets hasOriginal. It never
                // enters the manifest list or the TOC candidates.
                if (mediaType.startsWith("orig")) {
                    book.hasOriginal = true;
                    continue;
                }

                // The href is URL-decoded before resolution, so the result can be compared with
                // archive entry names.
                String href = TextUtils2.decodeUrl(attrs.get("href"));
                if (href.isEmpty() || id.isEmpty() || mediaType.isEmpty())
                    continue;

                // Relative hrefs are resolved against archivePath, the OPF folder that
                // openEpubFile or findOpfPath stores.
                String resolved = HtmlParser.resolveRelativeUrl(book.session().archivePath, "", href);
                // With caseInsensitive set, paths are stored lower-cased. Every lookup against these
                // paths applies the same rule.
                if (book.session().caseInsensitive)
                    resolved = resolved.toLowerCase();

                // Items whose entry size is negative in the archive are dropped. As a result, the
                // manifest lists only entries the archive reports.
                if (archive.getEntrySize(resolved) < 0L)
                    continue;

                // Each CSS path is added once, in manifest order.
                if (mediaType.equalsIgnoreCase("text/css") && !book.stylesheets.contains(resolved))
                    book.stylesheets.add(resolved);

                // The metadata cover takes effect only when no current file is chosen yet, the
                // item id equals lastEntry ignoring case, and the path has an image or PDF
                // extension. It then becomes both the current file and the last position.
                if (!book.session().lastEntry.isEmpty() && book.session().getCurrentFile().isEmpty() && book.session().lastEntry.equalsIgnoreCase(id) && AppUtils.matchesExtension(resolved, FileExtensions.getImageAndPdfExtensions(false))) {
                    book.session().lastPosition = resolved;
                    book.session().currentFile = resolved;
                    book.session().markNodeUpdated(appContext, book, resolved);
                }

                // An item with the cover-image property becomes the current file when none is set.
                // Otherwise it goes into lastSearch as a backup candidate and replaces any earlier
                // one.
                String entry = attrs.get("properties");
                if (entry.equalsIgnoreCase("cover-image") && AppUtils.matchesExtension(resolved, FileExtensions.getImageAndPdfExtensions(false))) {
                    if (book.session().getCurrentFile().isEmpty()) {
                        book.session().currentFile = resolved;
                        book.session().markNodeUpdated(appContext, book, resolved);
                    } else {
                        book.session().lastSearch = resolved;
                        book.session().markNodeUpdated(appContext, book, resolved);
                    }
                }

                // NCX items (media type containing "dtbncx") and nav items only become TOC
                // candidates. They never enter the manifest list, so they can never become pages.
                if (mediaType.contains("dtbncx") || entry.equalsIgnoreCase("nav")) {
                    tocEntries.put(id, resolved);
                    continue;
                }

                // An item counts as an image by media type or by detected file type. The first
                // time a path is seen, it is added to the store's image list and given an id.
                if (mediaType.toLowerCase().contains("image") || FileType.detect(resolved) == FileType.IMAGE) {
                    book.session().markFinished();
                    book.session().getStore().setHasImages(true);
                    if (!book.session().getStore().getImages().contains(resolved)) {
                        book.session().getStore().getImages().add(resolved);
                        book.session().getOrCreateId(resolved, resolved);
                    }
                }

                // Only HTML-like and image items enter the manifest list. Spine references to any
                // other type therefore resolve to nothing in parseSpine. While matchCount is 1 to
                // 4, the first image among these items can fill an empty lastSearch.
                if (mediaType.toLowerCase().contains("htm") || mediaType.toLowerCase().contains("image")) {
                    manifest.addEntry(id, resolved);
                    matchCount++;
                    if (matchCount < 5 && book.session().lastSearch.isEmpty() && mediaType.toLowerCase().contains("image") && AppUtils.matchesExtension(resolved, FileExtensions.getImageAndPdfExtensions(false)))
                        book.session().lastSearch = resolved;
                }
            }

            // An empty attrs means no item tag yielded attributes. The manifest is then treated as
            // unreadable.
            if (attrs.size() == 0)
                return false;
            // With no NCX or nav item, "toc.ncx" is assumed. parseToc extracts that name as it is,
            // without resolving it against archivePath.
            if (tocEntries.size() == 0)
                tocEntries.put("toc", "toc.ncx");
            return true;

        } catch (Exception e) {
            return false;
        }
    }


    // =====================================================================
    // Find the id of the cover image in the OPF metadata
    // =====================================================================

    protected static String findCoverId(Context appContext, Book book, TextBuffer buffer) {
        String result = "";
        try {
            // The metadata tag goes through the same forms as the manifest: prefixed with
            // defaultPath, unprefixed, then "opf:". Finding the "opf:" form switches defaultPath
            // for all later steps. Finding none returns an empty id.
            String metadataOpen = openTag("metadata", book.session().defaultPath, true);
            String metadataClose = closeTag("metadata", book.session().defaultPath, true);
            TextBuffer metadataBlock = new TextBuffer();
            boolean hasNamespace;

            if (buffer.extractBetweenStrings(metadataBlock, 0, metadataOpen, metadataClose, true) >= 0) {
                hasNamespace = true;
            } else {
                String plainOpen = openTag("metadata", book.session().defaultPath, false);
                String plainClose = closeTag("metadata", book.session().defaultPath, false);
                if (buffer.extractBetweenStrings(metadataBlock, 0, plainOpen, plainClose, true) >= 0) {
                    hasNamespace = false;
                } else {
                    if (buffer.extractBetweenStrings(metadataBlock, 0, plainOpen, plainClose, true) < 0) {
                        if (buffer.extractBetweenStrings(metadataBlock, 0, openTag("metadata", "opf:", true), closeTag("metadata", "opf:", true), true) < 0)
                            return "";
                        book.session().defaultPath = "opf:";
                    }
                    hasNamespace = true;
                }
            }

            AttributeMap attrs = new AttributeMap();
            TextBuffer tagBuffer = new TextBuffer();
            openTag("meta", book.session().defaultPath, hasNamespace);
            int pos = 0;
            while (true) {
                // Each meta tag is cut from its open tag to the next "<", so the cut includes the
                // tag's closing ">". When the current form is not found from pos, the "opf:" form
                // is tried and adopted.
                if (metadataBlock.extractBetweenStrings(tagBuffer, pos, openTag("meta", book.session().defaultPath, hasNamespace), "<", true) < 0) {
                    if (metadataBlock.extractBetweenStrings(tagBuffer, pos, openTag("meta", "opf:", true), "<", true) < 0)
                        break;
                    book.session().defaultPath = "opf:";
                }
                if (tagBuffer.size() <= 0)
                    break;
                pos += tagBuffer.size();
                if (!HtmlParser.parseAttributes(tagBuffer, attrs, false))
                    continue;
                String name = attrs.get("name");
                String content = attrs.get("content");
                // The content of <meta name="cover" content="x"/> is the manifest id of the cover.
                // Storing "x" in lastEntry lets parseManifest match it against item ids, and the
                // scan stops at the first such meta.
                if (name != null && content != null && name.equalsIgnoreCase("cover")) {
                    book.session().lastEntry = content;
                    break;
                }
            }
            // With no cover meta, whatever lastEntry held before is returned. openEpubFile clears
            // it first, so on that path the result is "".
            return book.session().lastEntry;
        } catch (Exception ignored) {
        }
        return result;
    }

    // =====================================================================
    // Parse the OPF spine (the <spine> element defining reading order)
    // =====================================================================

    public static boolean parseSpine(Context appContext, Book book, TextBuffer buffer, KeyedList spineList, KeyedList manifest, AttributeMap reflowEntries) {
        try {
            // The outputs are cleared first. A false return therefore leaves them empty or partly
            // filled, never holding values from an earlier call.
            spineList.clear();
            book.pageLabels.clear();
            if (reflowEntries != null)
                reflowEntries.clear();

            AttributeMap attrs = new AttributeMap();
            TextBuffer attrBuffer = new TextBuffer();
            TextBuffer spineSection = new TextBuffer();
            String spineOpen = openTag("spine", book.session().defaultPath, true);
            boolean hasNamespace;

            // The spine tag is tried with defaultPath as prefix, without a prefix, then with
            // "opf:". spineOpen keeps the form that matched, because the right-to-left check below
            // extracts the open tag with it.
            if (buffer.extractBetweenStrings(spineSection, 0, spineOpen, closeTag("spine", book.session().defaultPath, true), true) >= 0) {
                hasNamespace = true;
            } else {
                spineOpen = openTag("spine", book.session().defaultPath, false);
                if (buffer.extractBetweenStrings(spineSection, 0, spineOpen, closeTag("spine", book.session().defaultPath, false), true) >= 0) {
                    hasNamespace = false;
                } else {
                    spineOpen = openTag("spine", "opf:", true);
                    if (buffer.extractBetweenStrings(spineSection, 0, spineOpen, closeTag("spine", "opf:", true), true) < 0)
                        return false;
                    book.session().defaultPath = "opf:";
                    hasNamespace = true;
                }
            }
            // A spine tag with nothing between its open and close tags counts as a failure.
            if (spineSection.size() <= 0)
                return false;
            // remove the spine from the OPF text
            buffer.replaceSequenceAll(0, spineSection.toCharArray(), null, false, false);

            // The two strings are looked for independently anywhere in the spine open tag. <spine
            // page-progression-direction="rtl"> sets VERT_RTL for both the book layout and the
            // page layout.
            if (spineSection.extractBetweenStrings(attrBuffer, 0, spineOpen, ">", true) >= 0 && attrBuffer.indexOfStringFrom(0, "page-progression-direction", true) >= 0 && attrBuffer.indexOfStringFrom(0, "rtl", true) >= 0) {
                book.layoutMode = LayoutMode.VERT_RTL;
                book.pageLayoutMode = book.layoutMode;
            }

            TextBuffer itemref = new TextBuffer();
            // The itemref tag is tried in the spine's form, then in the opposite form, then with
            // "opf:". Unlike in parseManifest, the "opf:" form is not written back to defaultPath.
            String itemrefOpen = openTag("itemref", book.session().defaultPath, hasNamespace);
            if (spineSection.indexOfStringFrom(0, itemrefOpen, true) < 0) {
                itemrefOpen = openTag("itemref", book.session().defaultPath, !hasNamespace);
                if (spineSection.indexOfStringFrom(0, itemrefOpen, true) < 0)
                    itemrefOpen = openTag("itemref", "opf:", true);
            }

            String prevFile = "";
            int pos = 0;
            int chapterCount = 0;
            // The scan ends at the first itemref that cannot be extracted or extracts empty.
            while (spineSection.size() > 0 && spineSection.extractBetweenStrings(itemref, pos, itemrefOpen, ">", true) >= 0 && itemref.size() > 0) {
                pos += itemref.size();
                if (!HtmlParser.parseAttributes(itemref, attrs, false))
                    continue;

                String idref = attrs.get("idref");
                if (idref == null || idref.isEmpty())
                    continue;

                // An idref is looked up in the manifest list. Ids of NCX, nav, CSS or missing
                // items find no path and are skipped.
                String resolved = manifest.valueOf(idref);
                if (resolved == null || resolved.isEmpty())
                    continue;
                String cleaned = TextUtils2.decodeUrl(resolved).trim();
                // Only a repeat of the immediately preceding file is skipped. The same file
                // appearing again later stays in the spine.
                if (!prevFile.isEmpty() && prevFile.equals(cleaned))
                    continue;

                boolean inSpine = true;
                // A new idref is stored only when the session's findEntryIndex finds its path. An
                // idref already in spineList is counted again but not stored a second time.
                if (spineList.indexOfKey(idref) < 0) {
                    if (book.session().findEntryIndex(cleaned, false) == -1)
                        inSpine = false;
                    else
                        spineList.put(idref, cleaned);
                }
                if (inSpine) {
                    // Only the first four counted items, chapterCount 1 to 4, can fill lastLink
                    // with the first HTML path and lastSearch with the first path matching
                    // getExtensionsFor(false, false, false). loadCoverFromHtml and the cover
                    // fallbacks read these two fields.
                    chapterCount++;
                    if (chapterCount < 5) {
                        if (book.session().lastLink.isEmpty() && AppUtils.matchesExtension(cleaned, FileExtensions.getHtmlExtensions(false)))
                            book.session().lastLink = cleaned;
                        if (book.session().lastSearch.isEmpty() && AppUtils.matchesExtension(cleaned, FileExtensions.getExtensionsFor(false, false, false)))
                            book.session().lastSearch = cleaned;
                    }
                    // The value 1 only marks presence. buildPages checks the path with hasAttr.
                    if (attrs.get("properties").contains("reflowable") && reflowEntries != null)
                        reflowEntries.putInt(cleaned, 1);
                }
                // prevFile moves on even for items the session did not find, so the duplicate
                // check always compares with the previous itemref's path.
                prevFile = cleaned;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // =====================================================================
    // Parse the table of contents (nav document or NCX navMap)
    // =====================================================================

    public static boolean parseToc(Context appContext, Book book, AttributeMap tocEntries) {
        try {
            // toc is cleared before any check. A false return leaves it empty, and buildPages then
            // adds numbered page marks.
            book.toc.clear();
            String tocFile = "";
            // Only the first candidate is used. With both an NCX and a nav item listed, manifest
            // order decides which one is read.
            if (tocEntries.size() > 0)
                tocFile = tocEntries.valueAt(0);
            if (tocFile.isEmpty())
                return true;

            DataBuffer tocData = new DataBuffer();
            // tocFile is already a resolved archive path, or the literal "toc.ncx" default from
            // parseManifest.
            book.archive().extractEntryTo(tocData, tocFile);
            if (tocData.length() <= 0)
                return false;

            TextBuffer buffer = new TextBuffer(tocData.data, tocData.length());
            // Backslashes become forward slashes, so hrefs resolve like archive paths.
            buffer.replaceAllStrings(0, "\\", "/", false, false);

            TocType tocType = TocType.NONE;
            TextBuffer navBock = new TextBuffer();
            // epub:type is searched for only within the first 2000 characters. Finding it there
            // marks the document as a nav document.
            int navPos = buffer.indexOfString(0, 2000, "epub:type", true);
            if (navPos > 0) {
                tocType = TocType.NAV;
                // Takes the first <nav ...>...</nav> block, which may be a landmarks or page-list
                // nav rather than the contents.
                buffer.extractBetweenStrings(navBock, 0, "<nav ", "</nav>", true);
                // When "toc" is not found within 30 chars from the block's own "epub:type" in the
                // first <nav> block, that block is cut from the buffer and the next <nav> block is
                // taken instead.
                int blockTypePos = navBock.indexOfStringFrom(0, "epub:type", true);
                if (navBock.size() > 0 && navBock.indexOfString(Math.max(blockTypePos, 0), 30, "toc", true) < 0) {
                    buffer.replaceChars(0, navBock.chars, navBock.size(), null, 0, false, false);
                    buffer.extractBetweenStrings(navBock, 0, "<nav ", "</nav>", true);
                }
            }

            // Without a nav document, the navMap is looked for with defaultPath as prefix, then
            // without a prefix. focalTag keeps the form last tried.
            if (tocType == TocType.NONE) {
                navBock.clear();
                String focalTag = openTag("navMap", book.session().defaultPath, true);
                if (buffer.extractBetweenStrings(navBock, 0, focalTag, closeTag("navMap", book.session().defaultPath, true), true) < 0) {
                    focalTag = openTag("navMap", book.session().defaultPath, false);
                    buffer.extractBetweenStrings(navBock, 0, focalTag, closeTag("navMap", book.session().defaultPath, false), true);
                }
                if (navBock.size() > 0) {
                    tocType = TocType.NAVMAP;
                    // The plain form "<navMap" has no ':', so NCX_NAVMAP means the prefixed form
                    // matched. With defaultPath "ncx:" the tag "<ncx:navMap" gives NCX_NAVMAP.
                    // With an empty defaultPath both forms are "<navMap" and the type is NAVMAP.
                    if (focalTag.indexOf(':') > 0)
                        tocType = TocType.NCX_NAVMAP;
                }
            }

            if (tocType == TocType.NONE)
                return false;

            // TOC hrefs are relative to the TOC file's own folder. A TOC at the archive root falls
            // back to the OPF folder.
            String tocDir = AppUtils.getParentPath(tocFile);
            if (tocDir == null || tocDir.isEmpty())
                tocDir = book.session().archivePath;

            boolean result;
            // NAVMAP and NCX_NAVMAP run the same parser. They differ only in whether the prefixed
            // tag forms are tried first.
            switch (tocType) {
                case NCX_NAVMAP:
                    result = parseNcxNavMap(appContext, book, tocDir, navBock);
                    break;
                case NAVMAP:
                    result = parseNavMap(appContext, book, tocDir, navBock);
                    break;
                case NAV:
                    result = parseNavList(appContext, book, tocDir, navBock);
                    break;
                default:
                    result = true;
                    break;
            }
            return result;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Holds the open and close tags of parseNavPoints as char arrays with their lengths, built
     * once, so the scan loop compares characters at every position without converting strings
     * again.
     */
    protected static class TagPair {
        final char[] openTag;
        final int openLength;
        final char[] closeTag;
        final int closeLength;

        public TagPair(String openStr, String closeStr) {
            openTag = openStr.toCharArray();
            openLength = openTag.length;
            closeTag = closeStr.toCharArray();
            closeLength = closeTag.length;
        }
    }


    // =====================================================================
    // Parse a nav.xhtml-style table of contents (<ol> / <li> / <a> elements)
    // =====================================================================

    public static boolean parseNavList(Context appContext, Book book, String archiveDir, TextBuffer navBlock) {
        try {
            book.toc.clear();
            boolean caseInsensitive = book.session().caseInsensitive;

            TextBuffer anchorBuffer = new TextBuffer();
            TextBuffer liBuffer = new TextBuffer();
            List<Integer> navPositions = new ArrayList<>();

            // depth counts open <ol tags minus closing ones. An item in the outer list has depth 1
            // and gets level marker "_$_00". An item one list deeper has depth 2 and gets "_$_01".
            int depth = 0;
            for (int i = 0; i < navBlock.size(); i++) {
                if (navBlock.chars[i] != '<')
                    continue;

                if (i + 3 < navBlock.size() && navBlock.compareStringAt(i, "<ol", 3, true) == 0)
                    depth++;
                if (i + 4 < navBlock.size() && navBlock.compareStringAt(i, "</ol>", 4, true) == 0)
                    depth--;

                // navPositions works as a stack: each <li pushes at index 0 and each </li> pops
                // it. It is only checked for emptiness.
                if (i + 3 < navBlock.size() && navBlock.compareStringAt(i, "<li", 3, true) == 0) {
                    navPositions.add(0, i);
                    // The cut runs to the first </li> after this <li. For an item holding a nested
                    // list, that is the inner item's end, but the first <a in the cut is still the
                    // outer item's own link.
                    navBlock.extractBetweenStrings(liBuffer, i, "<li", "</li>", true);

                    // List items without a link, such as plain headings, are skipped. Their </li>
                    // is still counted below.
                    if (liBuffer.extractBetweenStrings(anchorBuffer, 0, "<a", "</a>", true) < 0)
                        continue;
                    int hrefIndex = anchorBuffer.indexOfStringFrom(0, "href", true);
                    if (hrefIndex < 0)
                        continue;

                    // The href value must be in double quotes. A link without a quoted value ends
                    // the whole parse with false, and the entries added so far stay in toc.
                    if (anchorBuffer.extractBetweenStrings(liBuffer, hrefIndex, "\"", "\"", false) < 0)
                        return false;
                    liBuffer.size();
                    liBuffer.removeChar(0, '"', false);
                    // hrefPath keeps the fragment, while label is built from the same buffer after
                    // stripFragment. "ch1.xhtml#s2" gives hrefPath ending "ch1.xhtml#s2" and label
                    // ending "ch1.xhtml".
                    String hrefPath = TextUtils2.decodeUrl(liBuffer.asString()).trim();
                    if (caseInsensitive)
                        hrefPath = HtmlParser.resolveUrl(archiveDir, "", hrefPath).toLowerCase();
                    else
                        hrefPath = HtmlParser.resolveUrl(archiveDir, "", hrefPath);

                    stripFragment(liBuffer);
                    String label = TextUtils2.decodeUrl(liBuffer.asString()).trim();
                    if (caseInsensitive)
                        label = HtmlParser.resolveUrl(archiveDir, "", label).toLowerCase();
                    else
                        label = HtmlParser.resolveUrl(archiveDir, "", label);

                    // Handle anchor hash path
                    String anchorTarget = label;
                    // A fragment is replaced by a numeric id from the store's name index. An
                    // anchor name already in the index reuses its id, and a new one takes nextId.
                    // The toc key becomes "path#id", and the same name index is written to the
                    // section cache by loadBook.
                    int hashIndex = hrefPath.indexOf('#');
                    if (hashIndex > 0) {
                        String anchorKey = TextUtils2.substringFrom(hrefPath, hashIndex + 1);
                        String id = book.session().getStore().getNameIndex().get(anchorKey);
                        if (id.isEmpty()) {
                            id = String.valueOf(book.session().getStore().nextId());
                            book.session().getStore().getNameIndex().put(anchorKey, id);
                        }
                        anchorTarget = label + "#" + id;
                    }

                    // Clean up the link's inner text and add to toc
                    liBuffer.assignFrom(anchorBuffer);
                    liBuffer.replaceAllBetweenStrings(0, "<", ">", "", false);
                    String cleanLabel = liBuffer.asString();
                    String[] lines = cleanLabel.split("\\n");
                    liBuffer.clear();
                    for (String line : lines) {
                        String trimmed = line.trim();
                        if (trimmed.isEmpty()) continue;
                        if (liBuffer.size() == 0)
                            liBuffer.appendString(trimmed);
                        else
                            liBuffer.append(' ').appendString(trimmed);
                    }
                    liBuffer.replaceAllStrings(0, "  ", " ", false, false);
                    liBuffer.normalize();
                    cleanLabel = liBuffer.asString();
                    // An entry needs both a title and a path. Its value starts with the two-digit
                    // level marker, capped at 99.
                    if (!cleanLabel.isEmpty() && !label.isEmpty())
                        book.toc.put(anchorTarget, formatAnchorSuffix(depth - 1, 99) + cleanLabel);
                }

                // A </li> with no open <li left on the stack ends the parse with true.
                if (i + 5 < navBlock.size() && navBlock.compareStringAt(i, "</li>", 5, true) == 0) {
                    if (navPositions.isEmpty())
                        return true;
                    navPositions.remove(0);
                }
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }


    // =====================================================================
    // Parse a navMap-style table of contents (<navPoint> / <text> / <content> elements)
    // =====================================================================

    public static boolean parseNavMap(Context appContext, Book book, String archiveDir, TextBuffer navBlock) {
        return parseNavPoints(appContext, book, archiveDir, navBlock, TocType.NAVMAP);
    }

    public static boolean parseNcxNavMap(Context appContext, Book book, String archiveDir, TextBuffer navBlock) {
        return parseNavPoints(appContext, book, archiveDir, navBlock, TocType.NCX_NAVMAP);
    }

    /**
     * The fragment is cut only when the last path segment does not itself start with "#".
     * "Text/ch1.xhtml#p3" becomes "Text/ch1.xhtml", while "#p3" is left as it is.
     */
    public static void stripFragment(TextBuffer text) {
        String cleaned = AppUtils.trimTrailingSlash(text.asString());
        String fileName = AppUtils.getFileName(cleaned);
        if (fileName.startsWith("#"))
            return;
        int hashIndex = text.indexOfStringFrom(0, "#", false);
        if (hashIndex >= 0)
            text.truncate(hashIndex);
    }

    /**
     * Does nothing unless the session is readOnly, the mode in which loadBook joins all pages into
     * one document.
     */
    public static void registerAnchors(Context appContext, Book book) {
        if (appContext == null)
            return;
        if (book == null)
            return;
        try {
            if (!book.session().readOnly)
                return;
            Book epubNode = Book.findParentOfType(book, FileType.EPUB);
            if (epubNode == null)
                return;

            boolean caseInsensitive = book.session().caseInsensitive;
            KeyedList contentEntries = epubNode.getLoadedList(appContext);
            // This is the label buildPages inserts at the top of toc for a first spine item
            // without a title. Entries carrying it are left alone.
            String firstLabel = AppUtils.getStringRes(appContext, ReaderSession.getTotalPages());
            for (int i = 0; i < contentEntries.size(); i++) {
                String key = contentEntries.keyAt(i);
                String value = contentEntries.valueAt(i);
                if (key.indexOf('#') >= 0)
                    continue;
                if (value.equals(firstLabel))
                    continue;
                // The "@@~" plus path key is the id loadBook writes into each page's section
                // marker when joining pages. Giving it a numeric id here lets the entry's value
                // point to "path#id". Keys that already have an id are left unchanged.
                String sectionKey = "@@~" + key;
                if (book.session().getStore().getNameIndex().get(sectionKey).isEmpty()) {
                    String id = String.valueOf(book.session().getStore().nextId());
                    book.session().getStore().getNameIndex().put(sectionKey, id);
                    contentEntries.setValueAt(i, key + "#" + id);
                }
            }
        } catch (Exception ignored) {
        }
    }


    // =====================================================================
    // Lower-case a path when the archive is case-insensitive (tags are kept)
    // =====================================================================

    public static String normalizeCase(String key, boolean caseInsensitive) {
        // Keys that start with a tag are returned unchanged. Otherwise the key is lower-cased only
        // when caseInsensitive is true.
        if (HtmlParser.startsWithTag(key))
            return key;
        return caseInsensitive ? key.toLowerCase() : key;
    }


    // =====================================================================
    // Path of the image-list cache file for the session's EPUB
    // =====================================================================

    public static String getImageListText(Context appContext, ReaderSession readerState) {
        // Returns "" when there is no session, no EPUB node or an exception. Otherwise it returns
        // the path from readImageList.
        if (readerState == null)
            return "";
        try {
            Book epubBook = readerState.getEpubNode();
            if (epubBook == null)
                return "";
            return readImageList(appContext, epubBook);
        } catch (Exception ignored) {
            return "";
        }
    }


    // =====================================================================
    // Path of the image-list cache file next to the book
    // =====================================================================

    public static String readImageList(Context appContext, Book epubNode) {
        try {
            // The path is built from the root book when there is one, so nested nodes share the
            // root's list.
            Book topNode = epubNode.getRootBook() != null ? epubNode.getRootBook() : epubNode;
            String bookPath = Book.getBookPath(appContext, topNode);
            String parentPath = AppUtils.getParentPath(bookPath);
            // The file name is fixed, so all books in the same folder share one list file. A book
            // path ending in "Books/a.epub" gives "Books/epub_image.cache_info_img_list.txt".
            String infoFile = "epub_image" + ".cache_info_img_list.txt";
            return AppUtils.joinPath(parentPath, infoFile);
        } catch (Exception ignored) {
            return "";
        }
    }


    // =====================================================================
    // Helper: extract the namespace prefix used on the manifest tag
    // =====================================================================

    private static String extractManifest(TextBuffer opfBuf) {
        try {
            // Only the first 4096 characters are searched. "<opf:manifest>" at position 0 gives
            // manifestEnd 5 and openStart 1, and the result is the 4 characters "opf:". For
            // "<manifest>", openStart equals manifestEnd and the result is "", meaning no prefix.
            int manifestEnd = opfBuf.indexOfString(0, 4096, "manifest>", true);
            if (manifestEnd <= 0)
                return "";
            int manifestStart = opfBuf.lastIndexOfChar(manifestEnd, '<', false);
            if (manifestStart < 0)
                return "";
            int openStart = manifestStart + 1;
            if (openStart >= manifestEnd)
                return "";
            return opfBuf.substring(openStart, manifestEnd - openStart);
        } catch (Exception ignored) {
            return "";
        }
    }

    // =====================================================================
    // Tag helpers: build namespace-prefixed open/close tag strings
    // =====================================================================

    protected static String openTag(String tagName, String controlPrefix, boolean hasPrefix) {
        // The result has no closing ">", so a tag with attributes still matches. It also matches
        // any longer tag name that starts the same way. openTag("item", "opf:", true) gives
        // "<opf:item". A false flag or an empty prefix gives "<item".
        return (hasPrefix && controlPrefix != null && !controlPrefix.isEmpty())
                ? "<" + controlPrefix + tagName
                : "<" + tagName;
    }

    /**
     * closeTag("spine", "opf:", true) gives "</opf:spine>".
     */
    protected static String closeTag(String tagName, String controlPrefix, boolean hasPrefix) {
        return (hasPrefix && controlPrefix != null && !controlPrefix.isEmpty())
                ? "</" + controlPrefix + tagName + ">"
                : "</" + tagName + ">";
    }

    // =====================================================================
    // Get path to a cached image
    // =====================================================================

    public static String getCachedImagePath(Context appContext, Book epubNode, String source, String outputDir) {
        try {
            // A source that starts with a tag has no archive entry. It is named by its hash plus
            // ".jpg". Any other source is first resolved as an archive path.
            if (HtmlParser.startsWithTag(source)) {
                source = AppUtils.hashString(source) + ".jpg";
            } else {
                source = resolveEntryPath(appContext, epubNode, source);
            }
            return cachePath(appContext, epubNode, source, outputDir);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String anchorSuffix(int level) {
        return formatAnchorSuffix(level, 99);
    }

    public static String formatAnchorSuffix(int level, int maxLevel) {
        // The level is clamped to the range 0 to maxLevel when maxLevel is positive, then written
        // with two digits. Level -1 gives "_$_00", 5 gives "_$_05", and 150 with maxLevel 99 gives
        // "_$_99".
        if (maxLevel > 0 && level > maxLevel)
            level = maxLevel;
        if (level < 0)
            level = 0;
        return "_$_" + String.format(Locale.getDefault(), "%02d", level);
    }

    /**
     * Resolve a (potentially relative) file path within the EPUB archive.
     * Returns the resolved path in the archive's case sensitivity mode,
     * or the original filePath when there is no book or it is a tag.
     */
    public static String resolveEntryPath(Context appContext, Book epubNode, String filePath) {

        if (epubNode == null)
            return filePath;

        if (HtmlParser.startsWithTag(filePath))
            return filePath;

        try {
            // The path is lower-cased before resolution and URL-decoded after it. parseManifest
            // decodes before resolving.
            filePath = normalizeCase(filePath, epubNode.session().caseInsensitive);
            filePath = HtmlParser.resolveRelativeUrl(epubNode.session().archivePath, "", filePath);
            return TextUtils2.decodeUrl(filePath);
        } catch (Exception ignored) {
            return filePath;
        }
    }


    /**
     * When caseInsensitive is false, the pass with false is tried on the whole list before the pass with
     * true. The result is -1 when neither pass matches.
     */
    public static int indexOfMatch(List<String> list, String value, boolean caseInsensitive) {
        // With caseInsensitive true, only the second loop runs.
        if (!caseInsensitive) {
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils2.equalsNullable(value, list.get(i), false))
                    return i;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils2.equalsNullable(value, list.get(i), true))
                return i;
        }
        return -1;
    }

    private static void cacheImagesInBackground(Book epubNode, List<String> images, String imageExts, boolean caseInsensitive, Context appContext, Book node, String imageDir) {
        try {
            // The generation is read once before the loop. A later load that makes the session
            // stale stops this task at the next image.
            long startTime = epubNode.session().getGeneration();
            for (String image : images) {
                if (!AppUtils.matchesExtension(image, imageExts))
                    continue;
                if (!HtmlParser.startsWithTag(image)) {
                    image = normalizeCase(image, caseInsensitive);
                    String cachePath = cachePath(appContext, node, image, imageDir);
                    // Staleness is checked before each extraction, so at most the work already
                    // started finishes after a newer load begins.
                    if (epubNode.session().isStale(startTime))
                        return;
                    // Images whose cached file is still valid are not extracted again.
                    if (!FileUtils.isValidFileAge(appContext, cachePath, 0L))
                        node.archive().extractEntry(appContext, cachePath, image);
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Load the hash-to-entry map of the session's EPUB.
     * When the cache is not loaded, it is rebuilt from the archive entries and saved.
     */

    public static AttributeMap loadCacheMap(Context appContext, ReaderSession readerState) {
        if (readerState == null)
            return null;
        try {
            // The file read here is the same path loadBook writes its hash map to.
            String fileEntry = getImageListText(appContext, readerState);
            if (fileEntry.isEmpty())
                return null;
            AttributeMap contentMap = new AttributeMap();
            contentMap.load(appContext, fileEntry);
            // The map is rebuilt with a hash for every archive entry, and saved, only when no
            // existing file was loaded.
            if (!contentMap.isLoaded()) {
                try {
                    if (readerState.getEpubNode() != null) {
                        ArchiveExtractor epubExtractor = readerState.getEpubNode().getArchive();
                        if (epubExtractor != null) {
                            if (!epubExtractor.isValid()) {
                                epubExtractor.openCurrent(appContext);
                            }
                            List<String> contentFiles = epubExtractor.getEntries();
                            boolean caseInsensitive = readerState.caseInsensitive;
                            // This rebuild hashes every archive entry, while the map loadBook
                            // saves to the same file holds only image entries.
                            for (String name : contentFiles) {
                                name = normalizeCase(name, caseInsensitive);
                                String hash = AppUtils.hashString(name);
                                contentMap.put(hash, name);
                            }
                            contentMap.save(appContext, fileEntry);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // The timestamp is refreshed whether the map was loaded, rebuilt or left empty.
            FileUtils.touchFile(appContext, fileEntry);
            return contentMap;
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Ensure an EPUB node is loaded and ready. The archive is reset when it
     * belongs to another file, and the EPUB is re-opened when it has no pages yet.
     * Returns false when the node is not an EPUB or cannot be opened.
     */

    public static boolean ensureEpubLoaded(Context appContext, Book epubNode) {
        if (epubNode == null)
            return false;
        try {
            if (FileType.typeOf(epubNode.getPath()) == FileType.EPUB) {
                try {
                    // The archive belongs to this node only when its label equals the node key
                    // ignoring case. Otherwise session, archive and pages are all reset.
                    if (epubNode.archive().label == null || epubNode.archive().label.isEmpty() || !epubNode.archive().label.equalsIgnoreCase(epubNode.getKey(appContext))) {
                        epubNode.session().resetState();
                        epubNode.archive().reset();
                        epubNode.getPages().clear();
                    }
                } catch (Exception ignored) {
                }
                // Case sensitivity is taken from the archive before any path is compared.
                epubNode.session().caseInsensitive = epubNode.archive().isCaseInsensitive();
                // More than one page counts as already loaded. A book with zero or one page is
                // reopened on every call.
                if (epubNode.getPages().size() > 1)
                    return true;
                try {
                    epubNode.session().resetState();
                    String fileEntry = Book.getBookPath(appContext, epubNode);
                    if (!openEpubFile(appContext, epubNode, fileEntry)) {
                        epubNode.session().resetState();
                        epubNode.archive().reset();
                        epubNode.getPages().clear();
                        return false;
                    }
                } catch (Exception ignored) {
                }
                // Setting the label to the node key lets the next call skip reopening.
                epubNode.archive().label = epubNode.getKey(appContext);
                return true;
            }
            // A node whose path is not an EPUB gets its session reset and returns false.
            epubNode.session().resetState();
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Load an EPUB book: opens the archive if needed, restores or rebuilds
     * the text, image, font, ruby, comment and section caches, and converts the content.
     *
     * @param appContext        Android context
     * @param epubNode          the book to load
     * @param momentaryFilePath base name of the cache files
     * @param epubContents      entry path of the EPUB
     * @param epubRef           entry read as source text when no cached source exists
     */

    public static boolean loadBook(Context appContext, Book epubNode, String momentaryFilePath, String epubContents, String epubRef) {
        if (epubNode == null)
            return false;
        // Counts and style rules are cleared before any step can fail, so a failed load leaves no
        // rules from an earlier book.
        resetBook(appContext, epubNode);
        epubNode.session().getStyleRules().clear();
        epubNode.session().getStyleRules().path = "";
        epubNode.session().getStyleRules().text = "";
        epubNode.session().getStyleRules().found = false;

        CacheFiles cache;
        Book imageNode;
        DataBuffer entryData;
        TextBuffer manifestText;
        TextBuffer cacheText;
        String imagePathPrefix;
        boolean needManifestUpdate;
        boolean needContentUpdate;
        boolean needTimestampRead;
        boolean needTimestampParse;
        boolean hasCurrentItem;
        boolean caseInsensitive;
        List<Book> imageList;
        try {
            // readOnly, the whole-book mode, comes from preferences, but singlePage always turns
            // it off.
            if (MyApp.prefs.isEpubContentsAll())
                epubNode.session().readOnly = true;
            if (epubNode.session().singlePage)
                epubNode.session().readOnly = false;
            LogLevel level = logLevel;
            // && binds tighter than ||, so ALL always enables debug mode while DEBUG does so only
            // on a debuggable build.
            boolean debugMode = level == LogLevel.ALL || level == LogLevel.DEBUG && AppUtils.checkDebuggable(appContext);

            // All cache paths derive from momentaryFilePath.
            cache = CacheFiles.create(appContext, epubNode, momentaryFilePath);
            imageNode = epubNode.session().getCurrentNode(epubNode);
            if (imageNode == null)
                return false;
            cache.imageList = readImageList(appContext, epubNode);
            if (FileType.typeOf(imageNode.getPath()) != FileType.EPUB)
                return false;

            FileUtils.touchFile(appContext, cache.baseName);
            FileUtils.touchFile(appContext, cache.imageInfoFile);
            FileUtils.touchFile(appContext, cache.imageList);
            FileUtils.touchFile(appContext, cache.commentInfoFile);
            FileUtils.touchFile(appContext, cache.rubyInfoFile);
            FileUtils.touchFile(appContext, cache.sectionInfoFile);
            FileUtils.touchFile(appContext, cache.fontInfoFile);
            FileUtils.touchFile(appContext, cache.epubSourceFile);

            try {
                // A non-empty resolved target on a node with a Kindle-family extension forces
                // debugMode, which turns off cache reuse below. With no target, epubContents
                // itself is opened.
                String redirectTarget = Book.resolveName(appContext, imageNode, epubContents);
                if (redirectTarget != null && !redirectTarget.isEmpty()) {
                    if (AppUtils.matchesExtension(imageNode.getPath(), ";.mobi;.azw;.azw3;.azw4;"))
                        debugMode = true;
                } else {
                    redirectTarget = epubContents;
                }

                // The archive is reopened and the OPF reparsed only when its label does not match
                // the node key. Exceptions in this block are ignored, and loading continues.
                if (imageNode.archive().label == null || imageNode.archive().label.isEmpty() || !imageNode.archive().label.equalsIgnoreCase(imageNode.getKey(appContext))) {
                    imageNode.archive().reset();
                    if (!openEpub(appContext, imageNode, redirectTarget, epubRef, epubNode))
                        return false;
                    if (!openEpubFile(appContext, imageNode, redirectTarget))
                        return false;
                }
            } catch (Exception ignored) {
            }

            // With no items yet, findOpfPath sets archivePath without parsing the OPF.
            if (epubNode.items.isEmpty())
                findOpfPath(appContext, epubNode.session().getEpubNode(), "");

            // imagePathPrefix is the directory under which cachePath places extracted images.
            imagePathPrefix = Book.getDirPath(appContext, imageNode, "/", false);

            // In singlePage mode a cover load ends here, before any cache is read.
            if (loadCoverFallback(appContext, epubNode))
                return true;

            entryData = new DataBuffer();
            manifestText = new TextBuffer();
            cacheText = new TextBuffer();
            manifestText.reserve(2 * 1024 * 1024);
            cacheText.reserve(2 * 1024 * 1024);

            epubNode.session().getStore().resetCounts();
            epubNode.session().getStore().stale = false;

            if (loadCoverFallback(appContext, epubNode))
                return true;

            // The caches are reused only as a group. allCacheValid stands for the converted text,
            // needManifestUpdate being true means the source cache is valid, and needImageUpdate
            // is true only when both the image index and the image list are valid.
            boolean allCacheValid = FileUtils.isFileValid(appContext, cache.baseName);
            needManifestUpdate = FileUtils.isFileValid(appContext, cache.epubSourceFile);
            FileUtils.isFileValid(appContext, cache.fontInfoFile);
            boolean needImageUpdate = FileUtils.isFileValid(appContext, cache.imageInfoFile);
            if (needImageUpdate) {
                if (!FileUtils.isFileValid(appContext, cache.imageList)) {
                    needImageUpdate = false;
                }
            }
            if (debugMode) {
                allCacheValid = needManifestUpdate = needImageUpdate = false;
            }
            // One missing cache clears all three flags, so a partial cache is never mixed with
            // fresh data.
            if (!allCacheValid || !needManifestUpdate || !needImageUpdate) {
                allCacheValid = needManifestUpdate = needImageUpdate = false;
            }
            epubNode.session().loaded = false;
            // loaded becomes true only when the cached stylesheet list yields a font.
            if (allCacheValid) {
                if (loadCachedStylesheets(appContext, imageNode, cache.fontInfoFile)) {
                    epubNode.session().loaded = true;
                    FileUtils.touchFile(appContext, cache.fontInfoFile);
                } else {
                    epubNode.session().loaded = false;
                }
            }
            if (allCacheValid) {
                FileUtils.touchFile(appContext, cache.baseName);
            }

            // Image cache data of an unfinished session is never treated as valid.
            if (!epubNode.session().isFinished()) {
                needImageUpdate = false;
            }

            // Only one rebuild path is chosen. readOnly rebuilds by joining all pages into one
            // document (needTimestampRead), while other modes convert the OPF-referenced source
            // (needContentUpdate).
            if (epubNode.session().readOnly) {
                needTimestampRead = !allCacheValid;
                needContentUpdate = false;
            } else {
                needContentUpdate = !allCacheValid;
                needTimestampRead = false;
            }
            // needTimestampParse asks for an image cache rebuild. Any image entry found in the
            // archive below clears it again.
            needTimestampParse = !needImageUpdate;

            if (!epubNode.session().isFinished())
                needTimestampParse = false;

            // Ruby texts are reloaded from their cache when it is valid. stale is set when that
            // load fails.
            if (FileUtils.isValidFileAge(appContext, cache.rubyInfoFile, 0L)) {
                FileUtils.touchFile(appContext, cache.rubyInfoFile);
                epubNode.session().getStore().getRubyTexts().clear();
                epubNode.session().getStore().stale = false;
                epubNode.session().getStore().getRubyTexts().load(appContext, cache.rubyInfoFile);
                if (!epubNode.session().getStore().getRubyTexts().isLoaded())
                    epubNode.session().getStore().stale = true;
                epubNode.session().getStore().getRubyTexts();
            }

            // Running before the check below, this writes a name index that is not yet loaded to
            // the section file and then reads it back from that file.
            try {
                if (!epubNode.session().getStore().getNameIndex().isLoaded()) {
                    epubNode.session().getStore().getNameIndex().save(appContext, cache.sectionInfoFile);
                }
            } catch (Exception ignored) {
            }

            if (FileUtils.isValidFileAge(appContext, cache.sectionInfoFile, 0L)) {
                FileUtils.touchFile(appContext, cache.sectionInfoFile);
                epubNode.session().getStore().getNameIndex().clear();
                epubNode.session().getStore().getNameIndex().load(appContext, cache.sectionInfoFile);
            }

            if (FileUtils.isValidFileAge(appContext, cache.commentInfoFile, 0L)) {
                FileUtils.touchFile(appContext, cache.commentInfoFile);
                epubNode.session().getStore().getLinks().clear();
                epubNode.session().getStore().getLinks().load(appContext, cache.commentInfoFile);
            }

            // Reading the converted text turns off both rebuild paths. A failed read picks the
            // path again by readOnly.
            if (allCacheValid) {
                if (FileUtils.readTextInto(appContext, cacheText, cache.baseName)) {
                    FileUtils.touchFile(appContext, cache.baseName);
                    needTimestampRead = false;
                    needContentUpdate = false;
                } else {
                    needTimestampRead = epubNode.session().readOnly;
                    needContentUpdate = !needTimestampRead;
                }
            }

            // A failed read of the source cache clears needManifestUpdate, so the source is
            // extracted from the archive below.
            if (needManifestUpdate) {
                if (FileUtils.readTextInto(appContext, manifestText, cache.epubSourceFile)) {
                    FileUtils.touchFile(appContext, cache.epubSourceFile);
                } else {
                    needManifestUpdate = false;
                }
            }

            caseInsensitive = epubNode.session().caseInsensitive;
            // imageList holds the node's pages, which the joined-document path walks in spine
            // order.
            imageList = imageNode.getPages();
            registerAnchors(appContext, imageNode);
            epubNode.session().getStore().clearRubyTexts();

            // An already chosen current file, such as an OPF cover, stops the cover guess below
            // from replacing it.
            hasCurrentItem = !epubNode.session().getCurrentFile().isEmpty();
        } catch (Exception ignored) {
            return false;
        }

        String imageExtensions;
        try {
            imageExtensions = FileExtensions.getImageAndPdfExtensions(false);
        } catch (Exception ignored) {
            return false;
        }

        IndexWriter indexWriter;
        List<String> allEntries;
        String contentFolder;
        try {
            indexWriter = new IndexWriter();
            allEntries = imageNode.archive().getEntries();
            AttributeMap hashMap = new AttributeMap();
            String firstContentFile = "";
            String coverFile = "";
            // Every image entry of the archive is indexed with its id and cache path and put into
            // the hash map by hashString. With no current file, the first image and the first
            // image whose file name contains "cover" are remembered.
            for (String entry : allEntries) {
                if (!AppUtils.matchesExtension(entry, imageExtensions))
                    continue;
                String imagePath = normalizeCase(entry, caseInsensitive);
                String cachedFilePath = cachePath(appContext, imageNode, imagePath, imagePathPrefix);
                addIndexEntry(appContext, indexWriter, imagePath, epubNode.session().getOrCreateId(imagePath, cachedFilePath), imagePath, cachedFilePath);
                hashMap.put(AppUtils.hashString(imagePath), imagePath);
                if (!hasCurrentItem && firstContentFile.isEmpty())
                    firstContentFile = imagePath;
                if (!hasCurrentItem && coverFile.isEmpty() && AppUtils.getFileName(imagePath).toLowerCase().contains("cover"))
                    coverFile = imagePath;
                needTimestampParse = false;
            }
            // The hash map overwrites the folder-level list read by loadCacheMap.
            hashMap.save(appContext, cache.imageList);

            // Without a cached source, and outside readOnly, the source text is read from epubRef,
            // and conversion is forced.
            if (!needManifestUpdate && !epubNode.session().readOnly && manifestText.size() <= 0) {
                if (imageNode.archive().extractEntryTo(entryData, epubRef))
                    manifestText.setBytesLength(entryData.data, entryData.length());
                needContentUpdate = true;
            }

            // A file name containing "cover" is preferred over the first image. The chosen entry
            // becomes the current node and is extracted unless its cached file is still valid.
            if (!hasCurrentItem) {
                if (!coverFile.isEmpty()) {
                    epubNode.session().markNodeUpdated(appContext, epubNode, coverFile);
                    String cachedFilePath = cachePath(appContext, imageNode, coverFile, imagePathPrefix);
                    if (!FileUtils.isValidFileAge(appContext, cachedFilePath, 0L))
                        imageNode.archive().extractEntry(appContext, cachedFilePath, coverFile);
                } else if (!firstContentFile.isEmpty()) {
                    epubNode.session().markNodeUpdated(appContext, epubNode, firstContentFile);
                    String cachedFilePath = cachePath(appContext, imageNode, firstContentFile, imagePathPrefix);
                    if (!FileUtils.isValidFileAge(appContext, cachedFilePath, 0L))
                        imageNode.archive().extractEntry(appContext, cachedFilePath, firstContentFile);
                }
            }

            // readCacheList returns null only with no node or on an exception. Any other result,
            // including the empty list of an unfinished session, sets rebuildImageCache to false.
            boolean rebuildImageCache = readCacheList(appContext, imageNode, cache.imageInfoFile) != null ? false : needTimestampParse;
            // contentFolder starts as the folder of the node key. The joined-document path
            // replaces it with the folder of the first page.
            contentFolder = AppUtils.trimTrailingSlash(AppUtils.getParentPath(epubNode.getKey(appContext)));
            if (needTimestampRead || rebuildImageCache) {
                // When only rebuildImageCache is set, this block changes nothing but blockSize.
                manifestText.blockSize = 1024000;
                if (needTimestampRead) {
                    manifestText.clear();
                    manifestText.reserve(manifestText.blockSize = (int) 4096000L);
                    manifestText.clear();
                }
                if (needTimestampRead) {
                    // join all pages into one document
                    String chapterFile = "";
                    // chapterFile is set from the first page only, so every pass assigns the same
                    // folder to contentFolder.
                    int written = 0;
                    for (int i = 0; i < imageList.size(); i++) {
                        Book page = imageList.get(i);
                        if (chapterFile.isEmpty())
                            chapterFile = page.getPath();
                        String chapterFolder = AppUtils.trimTrailingSlash(AppUtils.getParentPath(chapterFile));
                        if (!chapterFolder.isEmpty())
                            contentFolder = chapterFolder;
                        FileType pageType = FileType.detect(page.getPath());
                        if (pageType == FileType.IMAGE) {
                            String pagePath = page.getPath();
                            if (pagePath != null && !pagePath.isEmpty()) {
                                // An image page becomes a single IMG tag pointing at its path.
                                manifestText.appendString("<IMG SRC='" + pagePath + "'>");
                                written++;
                            }
                        }
                        if (pageType == FileType.TEXT || pageType == FileType.HTML) {
                            entryData.clear();
                            if (imageNode.archive().extractEntryTo(entryData, page.getPath())) {
                                String pagePath = page.getPath();
                                // A text or HTML page without '#' in its path gets a section
                                // marker "@@~path", lower-cased in case-insensitive archives, and
                                // three newlines before it after the first written item.
                                // registerAnchors numbers these same keys. The page text follows
                                // the marker, then three more newlines.
                                if (pagePath.indexOf('#') < 0) {
                                    if (written > 0)
                                        manifestText.append('\n').append('\n').append('\n');
                                    if (imageNode.session().caseInsensitive)
                                        pagePath = pagePath.toLowerCase();
                                    String sectionId = "@@~" + pagePath;
                                    manifestText.appendString("<section id=\"" + sectionId + "\"></section><BR>\n");
                                    written++;
                                }
                                if (entryData.length() > 0) {
                                    manifestText.appendString(entryData.getText());
                                    manifestText.append('\n').append('\n').append('\n');
                                }
                            }
                        }
                    }
                }
            }

            // The source cache is written whenever it was not read from cache, even when the text
            // is empty.
            if (!needManifestUpdate)
                FileUtils.writeTextFile(appContext, cache.epubSourceFile, manifestText.toString());
            // A rebuild with no source text fails the load.
            if ((needContentUpdate || needTimestampRead) && manifestText.size() <= 0)
                return false;
            if (needTimestampRead)
                cacheText.clear();
            // A cached or converted text shorter than 4096 characters is discarded, so conversion
            // runs again. A 3000-character cached text is therefore never reused.
            if (cacheText.size() < 4096)
                cacheText.clear();
            if (cacheText.size() > 0)
                return true;
        } catch (Exception ignored) {
            return false;
        }

        try {
            epubNode.session().getStore().getLinks().clear();
            epubNode.session().getStore().getRubyTexts().clear();
            epubNode.session().getStore().stale = false;
            // Stylesheets are found from <link> tags in the source text, or from the archive's CSS
            // entries in readOnly mode.
            loadStylesheets(appContext, imageNode, manifestText, cache.fontInfoFile);

            // Extraction of every image runs as a task on the session. The entry list is copied
            // and each value is held in an effectively final local for the lambda.
            if (!epubNode.session().singlePage && !epubNode.session().getStore().getImages().isEmpty() && epubNode.session().isFinished()) {
                try {
                    List<String> images = new ArrayList<>(allEntries);
                    ReaderSession session = epubNode.session();
                    String imageExts = imageExtensions;
                    boolean caseSens = caseInsensitive;
                    Book node = imageNode;
                    String imageDir = imagePathPrefix;
                    session.post(() -> cacheImagesInBackground(epubNode, images, imageExts, caseSens, appContext, node, imageDir));
                } catch (Exception ignored) {
                }
            }

            epubNode.session().getStore().getLinks().clear();
            epubNode.session().getStore().getRubyTexts().clear();
            epubNode.session().getStore().stale = false;
            // "(Hide image)" is used when no resource id is set.
            String hideImageLabel = ReaderSession.getHideImageRes() > 0 ? AppUtils.getStringRes(appContext, ReaderSession.getHideImageRes()) : "(Hide image)";
            HtmlParser.ImageTextTracker imageStats = new HtmlParser.ImageTextTracker();
            boolean fontLoaded = epubNode.session().loaded;
            // cacheText receives the converted output and manifestText is the source. Image
            // archives skip conversion.
            if (!FileType.isImageArchive(FileType.typeOf(epubNode.getPath())))
                TextUtils2.convertWith(appContext, epubNode.session(), imageStats, BookFormat.EPUB, false, cacheText, manifestText, contentFolder, contentFolder, hideImageLabel);
            // The loaded flag is saved before the conversion and restored after it.
            epubNode.session().loaded = fontLoaded;
            // The dialog flag is only changed when the dialog is not busy.
            if (!FileBrowser.getProgressDialog().isBusy())
                FileBrowser.getProgressDialog().setFlag(epubNode.session().loaded && MyApp.prefs.isVerbose());
            cacheText.normalize();

            // For an image-only book the output is rebuilt from its IMG tags alone, one per line.
            if (imageStats.isImageOnly()) {
                // keep only the image tags
                imageStats.getImageCount();
                manifestText.assignFrom(cacheText);
                cacheText.clear();
                int pos = 0;
                while (pos < manifestText.size()) {
                    // A recognized tag is LENGTH characters long and is skipped whole. Any other
                    // character advances the scan by one.
                    CharUtil tag = CharUtil.typeAt(manifestText, pos);
                    if (tag != CharUtil.NONE) {
                        if (tag == CharUtil.IMG) {
                            cacheText.appendRange(manifestText.chars, pos, CharUtil.LENGTH);
                            cacheText.append('\n');
                        }
                        pos += CharUtil.LENGTH;
                        continue;
                    }
                    pos++;
                }
            }
            if (imageStats.getImageCount() > 0)
                epubNode.session().getStore().setHasImages(true);

            // Entries in the store order that start with a tag have no archive path. They are
            // added to the index here under their tag text.
            if (epubNode.session().getStore().hasImages()) {
                List<String> taggedEntries = new ArrayList<>();
                for (int i = 0; i < epubNode.session().getStore().getOrder().size(); i++) {
                    String entry = epubNode.session().getStore().getOrder().get(i);
                    if (HtmlParser.startsWithTag(entry))
                        taggedEntries.add(entry);
                }
                for (String entry : taggedEntries) {
                    String cachedFilePath = cachePath(appContext, imageNode, entry, imagePathPrefix);
                    addIndexEntry(appContext, indexWriter, entry, epubNode.session().getOrCreateId(entry, cachedFilePath), entry, cachedFilePath);
                }
            }

            epubNode.session().getStore().getRubyTexts().save(appContext, cache.rubyInfoFile);
            epubNode.session().getStore().getLinks().save(appContext, cache.commentInfoFile);
            // An empty output is written as one newline. On the next load it is under 4096
            // characters, so conversion runs again.
            if (cacheText.size() <= 0)
                cacheText.append('\n');
            if (cacheText.size() > 0)
                FileUtils.writeTextFile(appContext, cache.baseName, cacheText.toString());

            try {
                BookContext store = epubNode.session().getStore();
                // Images the conversion registered in the image map are added to the index with
                // their case-normalized names.
                for (int i = 0; i < store.getImageMap().size(); i++) {
                    String imageKey = store.getImageMap().keyAt(i);
                    String imageName = normalizeCase(store.getImageNames().get(imageKey), caseInsensitive);
                    addIndexEntry(appContext, indexWriter, imageName, imageKey, imageName, store.getImageMap().get(imageKey));
                }
            } catch (Exception ignored) {
            }

            try {
                // readCacheList reads this index back on the next load.
                indexWriter.save(appContext, cache.imageInfoFile);
            } catch (Exception ignored) {
            }

            try {
                if (!epubNode.session().getStore().getNameIndex().isLoaded()) {
                    epubNode.session().getStore().getNameIndex().save(appContext, cache.sectionInfoFile);
                }
            } catch (Exception ignored) {
            }

            // Creates the font cache file when loadStylesheets left none.
            File fontFile = new File(cache.fontInfoFile);
            if (!fontFile.exists())
                fontFile.createNewFile();
        } catch (Exception ignored) {
        }
        // The load counts as successful even when this final block threw.
        return true;
    }

    // =====================================================================
    // Resolve an entry name within the currently open EPUB session.
    // Tries the direct path first, then each folder of the archive.
    // =====================================================================

    private static String resolveInEpub(Context appContext, Book epubNode, String entryName, DataBuffer buf) {
        try {
            buf.clear();
            epubNode.archive().clearStatus();
            // A non-empty status after extraction is returned in place of the requested path.
            if (epubNode.archive().extractEntryTo(buf, entryName)) {
                String status = epubNode.archive().getStatus();
                return status.isEmpty() ? entryName : status;
            }
            // When the direct path fails, the name is tried inside each folder the archive lists,
            // in list order.
            List<String> parentDir = epubNode.archive().getFolderList();
            if (!parentDir.isEmpty()) {
                for (String dir : parentDir) {
                    String tryPath = AppUtils.joinPath(dir, entryName);
                    buf.clear();
                    epubNode.archive().clearStatus();
                    if (epubNode.archive().extractEntryTo(buf, tryPath)) {
                        String status = epubNode.archive().getStatus();
                        return status.isEmpty() ? tryPath : status;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // "" means the entry was not found under any tried path.
        return "";
    }


    /**
     * Attempt to extract and cache a font file chosen from the EPUB.
     * Returns true on success.
     */

    public static boolean cacheFont(Context appContext, Book epubNode, String fontFilePath) {
        if (epubNode == null)
            return false;
        try {
            // A font already in the app's file directory only has to be fresh. Nothing is
            // extracted.
            if (ThumbCache.isInFileDir(appContext, fontFilePath))
                return FileUtils.isValidFileAge(appContext, fontFilePath, 0L);
            Book parentEpub = epubNode.session().getEpubNode();
            if (parentEpub == null)
                return false;
            parentEpub.session().fallbackFont = fontFilePath;
            // The cache id joins the book key and font path with "_$_/_$_". applyCustomFont builds
            // the same id, so both share cached font files.
            String fontId = parentEpub.getKey(appContext) + "_$_/_$_" + fontFilePath;
            String cachedFontFile = ThumbCache.getCachedPath(appContext, ThumbCache.getThumbFilePath(appContext, fontId));
            if (FileUtils.isValidFileAge(appContext, cachedFontFile, 0L)) {
                parentEpub.session().setFont(appContext, cachedFontFile);
                return true;
            }
            // The font is extracted only when no valid cached copy exists.
            if (parentEpub.archive().extractEntry(appContext, cachedFontFile, fontFilePath)) {
                parentEpub.session().setFont(appContext, cachedFontFile);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean cacheCurrentFont(Context appContext, String fontPath) {
        // Uses the node the progress dialog reports as current.
        Book currentEpub = FileBrowser.getProgressDialog().getCurrentNode();
        return cacheFont(appContext, currentEpub, fontPath);
    }


    protected static boolean loadCoverImage(Context appContext, Book book) {
        String cachePath;
        ThumbnailCache thumbCache;
        try {
            // Runs first so that, with no current file, a cover candidate can be chosen before the
            // checks below.
            loadStylesheetsFallback(appContext, book);

            // Outside singlePage mode no cover is loaded here. parseBook and loadBook rely on this
            // to continue their full load.
            if (!book.session().singlePage)
                return false;
            String coverFile = book.session().getCurrentFile();
            if (coverFile.isEmpty())
                return false;
            coverFile = resolveEntryPath(appContext, book, coverFile);
            FileType topFileType = FileType.detect(book.getPath());
            // Zip, CBZ and EPUB books hold the entry themselves. Any other node reads it from its
            // parent book.
            Book targetBook = (topFileType == FileType.ZIP || topFileType == FileType.CBZ || topFileType == FileType.EPUB)
                    ? book : book.getParentBook();
            if (targetBook == null)
                return false;
            cachePath = cachePath(appContext, targetBook, coverFile, Book.getDirPath(appContext, targetBook, "/", false));
            String displayPath = book.session().getCurrentMeta(appContext).getPathString();
            thumbCache = ThumbnailCache.create(appContext).forFile(displayPath);
            // An existing fresh thumbnail ends the call without extracting anything.
            if (FileUtils.isValidFileAge(appContext, thumbCache.getThumbPathUnchecked(), 0L))
                return true;
            if (!targetBook.archive().extractEntry(appContext, cachePath, coverFile))
                return false;
        } catch (Exception ignored) {
            return false;
        }
        try {
            // A failed thumbnail creation still returns true, because the image was extracted.
            thumbCache.createThumb(cachePath);
        } catch (Exception ignored) {
        }
        return true;
    }

    public static boolean parseNavPoints(Context appContext, Book book, String archiveDir, TextBuffer navBlock, TocType tocType) {
        try {
            book.toc.clear();
            boolean caseInsensitive = book.session().caseInsensitive;
            String navPointOpen, navPointClose, navLabelOpen, navLabelClose;
            String textOpen, textClose, contentOpen, contentClose;

            // The tag forms are tried in this order: defaultPath prefix as tocType suggests, the
            // opposite, "opf:", then no prefix. Each form is tested by looking for the content tag
            // in the first 4096 characters. The unprefixed form is kept even when it is not found
            // either.
            boolean useNcxNs = tocType == TocType.NCX_NAVMAP;
            navPointOpen = openTag("navPoint", book.session().defaultPath, useNcxNs);
            navPointClose = closeTag("navPoint", book.session().defaultPath, useNcxNs);
            navLabelOpen = openTag("navLabel", book.session().defaultPath, useNcxNs);
            navLabelClose = closeTag("navLabel", book.session().defaultPath, useNcxNs);
            textOpen = openTag("text", book.session().defaultPath, useNcxNs);
            textClose = closeTag("text", book.session().defaultPath, useNcxNs);
            contentOpen = openTag("content", book.session().defaultPath, useNcxNs);
            contentClose = closeTag("content", book.session().defaultPath, useNcxNs);

            if (navBlock.indexOfString(0, 4096, contentOpen, true) < 0) {
                useNcxNs = !useNcxNs;
                navPointOpen = openTag("navPoint", book.session().defaultPath, useNcxNs);
                navPointClose = closeTag("navPoint", book.session().defaultPath, useNcxNs);
                navLabelOpen = openTag("navLabel", book.session().defaultPath, useNcxNs);
                navLabelClose = closeTag("navLabel", book.session().defaultPath, useNcxNs);
                textOpen = openTag("text", book.session().defaultPath, useNcxNs);
                textClose = closeTag("text", book.session().defaultPath, useNcxNs);
                contentOpen = openTag("content", book.session().defaultPath, useNcxNs);
                contentClose = closeTag("content", book.session().defaultPath, useNcxNs);
                if (navBlock.indexOfString(0, 4096, contentOpen, true) < 0) {
                    useNcxNs = true;
                    navPointOpen = openTag("navPoint", "opf:", useNcxNs);
                    navPointClose = closeTag("navPoint", "opf:", useNcxNs);
                    navLabelOpen = openTag("navLabel", "opf:", useNcxNs);
                    navLabelClose = closeTag("navLabel", "opf:", useNcxNs);
                    textOpen = openTag("text", "opf:", useNcxNs);
                    textClose = closeTag("text", "opf:", useNcxNs);
                    contentOpen = openTag("content", "opf:", useNcxNs);
                    contentClose = closeTag("content", "opf:", useNcxNs);
                    if (navBlock.indexOfString(0, 4096, contentOpen, true) < 0) {
                        useNcxNs = false;
                        navPointOpen = openTag("navPoint", "", useNcxNs);
                        navPointClose = closeTag("navPoint", "", useNcxNs);
                        navLabelOpen = openTag("navLabel", "", useNcxNs);
                        navLabelClose = closeTag("navLabel", "", useNcxNs);
                        textOpen = openTag("text", "", useNcxNs);
                        textClose = closeTag("text", "", useNcxNs);
                        contentOpen = openTag("content", "", useNcxNs);
                        contentClose = closeTag("content", "", useNcxNs);
                    }
                }
            }

            // The compare length of each pair is the tag length without ">", so tags with
            // attributes still match.
            TagPair navPointTag = new TagPair(navPointOpen, navPointClose);
            TagPair navLabelTag = new TagPair(navLabelOpen, navLabelClose);
            TagPair textTag = new TagPair(textOpen, textClose);
            TagPair contentTag = new TagPair(contentOpen, contentClose);

            char[] gtChar = ">".toCharArray();
            TextBuffer navPointBuffer = new TextBuffer();
            TextBuffer tempBuf = new TextBuffer();

            String label = "";
            int pos = 0;
            int chapterIndex = 0;
            // The scan walks character by character. navPoint tags advance by one and only change
            // chapterIndex, the nesting depth. navLabel and content tags are consumed whole.
            while (pos < navBlock.size()) {

                if (pos + navPointTag.openLength < navBlock.size() &&
                        navBlock.compareCharsAt(pos, navPointTag.openTag, navPointTag.openLength, true) == 0) {
                    pos++;
                    chapterIndex++;
                } else if (pos + navPointTag.closeLength < navBlock.size() &&
                        navBlock.compareCharsAt(pos, navPointTag.closeTag, navPointTag.closeLength, true) == 0) {
                    pos++;
                    chapterIndex--;
                } else if (pos + navLabelTag.openLength < navBlock.size() &&
                        navBlock.compareCharsAt(pos, navLabelTag.openTag, navLabelTag.openLength, true) == 0) {
                    // A navLabel without its closing tag ends the parse with true, keeping the
                    // entries found so far.
                    if (navBlock.extractBetweenChars(navPointBuffer, pos, navLabelTag.openTag, navLabelTag.closeTag, true) < 0)
                        return true;
                    pos += navPointBuffer.size();
                    // The title is the text element's content with tags removed, carriage returns
                    // dropped and newlines turned into spaces.
                    if (navPointBuffer.extractBetweenChars(tempBuf, 0, textTag.openTag, textTag.closeTag, true) >= 0) {
                        tempBuf.replaceAllBetweenStrings(0, "<", ">", "", false);
                        tempBuf.removeChar(0, '\r', false);
                        tempBuf.replaceAllChars(0, '\n', ' ', false, false);
                        tempBuf.replaceAllStrings(0, "  ", " ", false, false);
                        tempBuf.normalize();
                        label = tempBuf.asString();
                        // A top-level navPoint has chapterIndex 1 and gets "_$_00". Its child gets
                        // "_$_01".
                        if (!label.isEmpty())
                            label = anchorSuffix(chapterIndex - 1) + label;
                    } else {
                        label = "";
                    }
                } else if (pos + contentTag.openLength < navBlock.size() &&
                        navBlock.compareCharsAt(pos, contentTag.openTag, contentTag.openLength, true) == 0) {

                    // The content tag is cut up to its first ">".
                    if (navBlock.extractBetweenChars(navPointBuffer, pos, contentTag.openTag, gtChar, true) < 0)
                        return true;
                    pos += navPointBuffer.size();

                    // The first double-quoted value in the tag is taken as the target. A content
                    // tag with no quoted value ends the parse with false.
                    if (navPointBuffer.extractBetweenStrings(tempBuf, 0, "\"", "\"", false) < 0)
                        return false;
                    tempBuf.replaceAllStrings(0, "\"", "", false, false);
                    String contentPath = TextUtils2.decodeUrl(tempBuf.asString()).trim();
                    if (caseInsensitive)
                        contentPath = HtmlParser.resolveUrl(archiveDir, "", contentPath).toLowerCase();
                    else
                        contentPath = HtmlParser.resolveUrl(archiveDir, "", contentPath);

                    stripFragment(tempBuf);
                    String key = TextUtils2.decodeUrl(tempBuf.asString()).trim();
                    if (caseInsensitive)
                        key = HtmlParser.resolveUrl(archiveDir, "", key).toLowerCase();
                    else
                        key = HtmlParser.resolveUrl(archiveDir, "", key);
                    String anchoredKey = key;
                    int contentIndex = contentPath.indexOf('#');
                    // A fragment maps to a numeric id through the store's name index, as in
                    // parseNavList. A new name takes nextId, and the key becomes "path#id".
                    if (contentIndex > 0) {
                        String anchorName = TextUtils2.substringFrom(contentPath, contentIndex + 1);
                        String existingAnchorId = book.session().getStore().getNameIndex().get(anchorName);
                        String anchorId = existingAnchorId;
                        if (anchorId.isEmpty()) {
                            anchorId = String.valueOf(book.session().getStore().nextId());
                            book.session().getStore().getNameIndex().put(anchorName, anchorId);
                        }
                        anchoredKey = key + "#" + anchorId;
                    }
                    // label keeps the last navLabel's title until the next navLabel replaces it.
                    if (!label.isEmpty() && !key.isEmpty())
                        book.toc.put(anchoredKey, label);

                } else {
                    pos++;
                }
            }
            return true;

        } catch (Exception ignored) {
        }
        return false;
    }

    protected static boolean loadStylesheetsFallback(Context appContext, Book book) {
        try {
            // Runs only while no current file is chosen.
            if (!book.session().getCurrentFile().isEmpty())
                return false;
            // The first img of an early spine HTML file wins over the manifest candidate in
            // lastSearch.
            if (loadCoverFromHtml(appContext, book))
                return true;
            if (book.session().lastSearch.isEmpty())
                return false;
            book.session().markNodeUpdated(appContext, book, book.session().lastSearch);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected static boolean loadCoverFromHtml(Context appContext, Book book) {
        try {
            if (!book.session().getCurrentFile().isEmpty())
                return false;
            if (book.session().lastLink.isEmpty())
                return false;
            String linkHref = book.session().lastLink;
            // Only a text or HTML page can supply a cover.
            if (FileType.detect(linkHref) != FileType.TEXT && FileType.detect(linkHref) != FileType.HTML)
                return false;
            Book parentBook = BaseEpubLoader.getParentBook(appContext, book);
            if (parentBook != null && parentBook.archive() != null) {
                String entryName = resolveEntryPath(appContext, parentBook, linkHref);
                long htmlSize = parentBook.archive().getEntrySize(entryName);
                // Only pages of 1 to 16384 bytes are read, so long chapters are never scanned for
                // an image.
                if (htmlSize > 0L && htmlSize <= 16384L) {
                    TextBuffer htmlBuffer = new TextBuffer();
                    TextBuffer imgBuffer = new TextBuffer();
                    if (!BaseEpubLoader.readEntry(appContext, parentBook, htmlBuffer, entryName))
                        return false;
                    // Only the first "<img " tag of the page is used.
                    if (htmlBuffer.extractBetweenStrings(imgBuffer, 0, "<img ", ">", true) < 0)
                        return false;
                    if (imgBuffer.size() <= 0)
                        return false;
                    AttributeMap attrs = new AttributeMap();
                    if (!HtmlParser.parseAttributes(imgBuffer, attrs, false))
                        return false;
                    String srcValue = attrs.get("src");
                    if (srcValue.isEmpty())
                        return false;
                    // src is resolved against the HTML file's folder. It is stored in lastSearch,
                    // and that entry becomes the current node.
                    srcValue = HtmlParser.resolveRelativeUrl(AppUtils.getParentPath(entryName), "", srcValue);
                    book.session().lastSearch = srcValue;
                    book.session().markNodeUpdated(appContext, book, srcValue);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    public static boolean addIndexEntry(Context appContext, IndexWriter indexWriter, String fileKey, String imagePath, String entryName, String fileContent) {
        if (indexWriter == null)
            return false;
        try {
            // normalizeCase with false never lower-cases, so entryName is stored as given.
            entryName = normalizeCase(entryName, false);
            String indexKey = imagePath;
            indexKey += "\t" + entryName;
            indexKey += "\t" + fileKey;
            // The key is imagePath, entryName and fileKey joined by tabs. ("<id>", "a.jpg",
            // "a.jpg") gives "<id>\ta.jpg\ta.jpg", which readCacheList splits back apart.
            indexWriter.add(indexKey, fileContent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean buildPages(Context appContext, Book epubNode, KeyedList spineList, AttributeMap reflowEntries) {
        boolean empty;
        try {
            boolean caseInsensitive = epubNode.session().caseInsensitive;

            // A book without a TOC gets numbered page marks, so toc is never empty when pages
            // exist.
            if (epubNode.toc.isEmpty())
                addPageMarks(appContext, epubNode, spineList);

            if (epubNode.hasOriginal && !epubNode.toc.isEmpty() && epubNode.toc.size() > 3) {
                KeyedList renamedStartPages = new KeyedList(true);
                List<String> pageKeys = spineList.keys();
                List<String> pagePaths = spineList.values();

                for (int i = 0; i < epubNode.toc.size(); i++) {
                    try {
                        String planFile = epubNode.toc.keyAt(i);
                        if (caseInsensitive)
                            planFile = planFile.toLowerCase();
                        int matchIdx = indexOfMatch(pagePaths, planFile, caseInsensitive);
                        if (matchIdx >= 0)
                            renamedStartPages.put(pageKeys.get(matchIdx), planFile);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Each text, HTML or image spine item gets "_$_00" plus the localized page word and
            // its number. Only these types are counted, so the third such item gets number 3 even
            // after skipped types.
            String pageLabel = AppUtils.getStringRes(appContext, R.string.global_page);
            int pageIndex = 0;
            for (int i = 0; i < spineList.size(); i++) {
                String filteredName = spineList.valueAt(i);
                FileType fileType = FileType.detect(filteredName);

                if (fileType == FileType.TEXT || fileType == FileType.HTML || fileType == FileType.IMAGE) {
                    pageIndex++;
                    String pageValue = anchorSuffix(0) + pageLabel + " " + pageIndex;
                    epubNode.pageLabels.put(filteredName, pageValue);
                }

                // A page's text is the TOC title stored under its exact path, with &nbsp; and
                // newlines turned into spaces. Keys with "#id" never match, so only file-level
                // entries give text.
                String htmlText = epubNode.toc.valueOf(filteredName);
                htmlText = htmlText.replace("&nbsp;", " ").replace("\n", " ").replace("  ", " ").trim();

                // The first spine item gets the "total pages" label at the top of toc when it
                // has no TOC label of its own.
                if (i == 0 && htmlText.isEmpty() && ReaderSession.getTotalPages() > 0) {
                    epubNode.toc.insertAt(0, filteredName, AppUtils.getStringRes(appContext, ReaderSession.getTotalPages()));
                }

                // Each spine item becomes a child Book that shares the EPUB's archive path and
                // layout.
                Book page = new Book(epubNode);
                page.parent = epubNode;
                page.archivePath = epubNode.archivePath;
                page.load(appContext, filteredName, false);
                // The navigation owner is set to each new page in turn, so it ends on the last
                // page.
                epubNode.getNavigation().owner = page;
                page.text = htmlText;
                page.layoutMode = epubNode.layoutMode;
                page.pageLayoutMode = epubNode.layoutMode;

                // Items marked reflowable keep the book layout but get horizontal page layout.
                if (reflowEntries != null && reflowEntries.hasAttr(filteredName)) {
                    page.pageLayoutMode = LayoutMode.HORZ;
                }

                epubNode.getPages().add(page);
            }
            empty = epubNode.getPages().isEmpty();

        } catch (Exception e) {
            return false;
        }
        // An empty page list makes the build fail.
        return !empty;
    }

    protected static boolean loadCoverFallback(Context appContext, Book book) {
        try {
            // The order of attempts: a singlePage cover image, the first image of an early HTML
            // page, then the manifest candidate in lastSearch.
            if (loadCoverImage(appContext, book))
                return true;
            if (loadCoverFromHtml(appContext, book))
                return true;
            // The lastSearch candidate is used only when no current file was set by the attempts
            // above.
            if (!book.session().getCurrentFile().isEmpty() || book.session().lastSearch.isEmpty())
                return false;
            book.session().markNodeUpdated(appContext, book, book.session().lastSearch);
            if (loadCoverImage(appContext, book))
                return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean addPageMarks(Context appContext, Book book, KeyedList spineList) {
        try {
            // An existing TOC is kept. Marks are only a substitute for a missing one.
            if (!book.toc.isEmpty())
                return true;
            boolean caseInsensitive = book.session().caseInsensitive;
            int processed = 0;
            for (int i = 0; i < spineList.size(); i++) {
                String filteredName = spineList.valueAt(i);
                if (caseInsensitive)
                    filteredName = filteredName.toLowerCase();
                String fileExt = FileExtensions.getTextAndHtmlExtensions();
                if (AppUtils.matchesExtension(filteredName, fileExt)) {
                    // Marks are "# 1", "# 2" and so on for text and HTML items only, without a
                    // level marker. Keys are lower-cased in case-insensitive archives.
                    String pageValue = "# " + ++processed;
                    book.toc.put(filteredName, pageValue);
                }
            }
            return !book.toc.isEmpty();

        } catch (Exception e) {
            return false;
        }
    }

    protected static void loadStylesheets(Context appContext, Book book, TextBuffer buffer, String cssCachePath) {
        if (book == null)
            return;
        try {
            book.session().getStyleRules().clear();
            if (book.session().singlePage)
                return;
            book.session().setFlag(MyApp.prefs.isVerbose());
            // A valid cached stylesheet list with a font ends the search before any scan.
            if (loadCachedStylesheets(appContext, book, cssCachePath))
                return;

            List<String> stylesheetPaths = new ArrayList<>();
            if (!book.session().readOnly) {
                String styleHref;
                TextBuffer cssLinkBuffer = new TextBuffer();
                AttributeMap attrs = new AttributeMap();
                // Each <link search covers at most 4096 characters from scanPos, and the tag end
                // must lie within 2048 characters.
                int scanLen = buffer.size();
                if (scanLen > 4096) scanLen = 4096;

                int scanPos = 0;
                while (scanPos < buffer.size()) {
                    int tagStart = buffer.indexOfString(scanPos, scanLen, "<link", true);
                    if (tagStart < 0)
                        break;
                    scanPos = TagInfo.findTagEnd(buffer, tagStart, 2048);
                    if (scanPos < 0)
                        break;
                    cssLinkBuffer.setRange(buffer.chars, tagStart, scanPos - tagStart);
                    HtmlParser.parseAttributes(cssLinkBuffer, attrs, false);
                    styleHref = attrs.get("href");
                    if (styleHref.isEmpty())
                        styleHref = attrs.get("xlink:href");
                    // Only the file name of the href is kept, so "../Styles/a.css" is stored as
                    // "a.css".
                    styleHref = AppUtils.getFileName(styleHref.trim());
                    if (!stylesheetPaths.contains(styleHref))
                        stylesheetPaths.add(styleHref);
                }
            } else {
                // In readOnly mode every CSS entry of the archive is used, with its full path.
                List<String> allEntries = book.archive().getEntries();
                for (String entryName : allEntries) {
                    if (!AppUtils.matchesExtension(entryName, ".css"))
                        continue;
                    if (!stylesheetPaths.contains(entryName))
                        stylesheetPaths.add(entryName);
                }
            }

            // The placeholder keeps the written list non-empty, so loadCachedStylesheets accepts
            // it on the next load instead of scanning again.
            if (stylesheetPaths.isEmpty())
                stylesheetPaths.add("__temp__");
            boolean fontLoaded = applyCustomFont(appContext, book, stylesheetPaths);
            if (fontLoaded) {
                FileUtils.writeLinesFile(cssCachePath, stylesheetPaths);
                return;
            }
            FileUtils.writeLinesFile(cssCachePath, stylesheetPaths);
            // A fallback font is chosen only when no font was applied and none is set.
            if (!book.session().loaded && book.session().getFontPath().isEmpty())
                chooseFallbackFont(appContext, book);

        } catch (Exception ignored) {
        }
    }


    // =====================================================================
    // Load cached stylesheet list and apply any custom font
    // =====================================================================

    protected static boolean loadCachedStylesheets(Context appContext, Book book, String cssCachePath) {
        if (book == null)
            return false;
        try {
            book.session().getStyleRules().clear();
            if (book.session().singlePage)
                return false;
            // A missing or empty list returns false, and loadStylesheets then scans again.
            List<String> cssList = FileUtils.readLinesTrimmed(appContext, cssCachePath, TextEncoding.ttUTF8, true);
            if (cssList == null)
                return false;
            if (cssList.isEmpty())
                return false;
            FileUtils.touchFile(appContext, cssCachePath);
            // The cache file's timestamp is refreshed before the list is applied.
            return applyCustomFont(appContext, book, cssList);

        } catch (Exception e) {
            return false;
        }
    }


    // =====================================================================
    // Apply the font declared by the EPUB's stylesheets
    // =====================================================================

    protected static boolean applyCustomFont(Context appContext, Book book, List<String> stylesheetPaths) {
        if (book == null)
            return false;
        if (stylesheetPaths == null)
            return false;
        try {
            book.session().getStyleRules().clear();
            if (book.session().singlePage)
                return false;
            // An empty list counts as done, with no font applied.
            if (stylesheetPaths.isEmpty())
                return true;

            DataBuffer cssData = new DataBuffer();
            TextBuffer cssBuffer = new TextBuffer();
            for (String cssPath : stylesheetPaths) {
                if (book.archive().extractEntryTo(cssData, cssPath)) {
                    String folderPath = AppUtils.getParentPath(cssPath);
                    String fileName = AppUtils.getFileName(cssPath).toLowerCase();
                    cssBuffer.setBytesLength(cssData.data, cssData.length());
                    // Each extracted stylesheet is parsed into the session's style rules under its
                    // lower-cased file name.
                    book.session().getStyleRules().load(appContext, book.session(), fileName, cssBuffer);

                    // The first stylesheet that declares a font ends the scan. Its path is
                    // resolved against the stylesheet's folder in the book.
                    if (!book.session().getStyleRules().path.isEmpty()) {
                        String fontPath = HtmlParser.resolveRelativeUrl(folderPath, "", book.session().getStyleRules().path);
                        book.session().getStyleRules().path = fontPath;
                        book.session().setFont(appContext, book.session().getStyleRules().path);
                        book.session().loaded = true;

                        String fontPath2 = book.session().getStyleRules().path;
                        if (!fontPath2.isEmpty()) {
                            book.session().fallbackFont = fontPath2;
                            Book topNode = book.session().getEpubNode();
                            // The cache id matches the one cacheFont builds, so the two share
                            // cached font files.
                            String fontId = topNode.getKey(appContext) + "_$_/_$_" + fontPath2;
                            String cachedFontPath = ThumbCache.getCachedPath(appContext, ThumbCache.getThumbFilePath(appContext, fontId));
                            if (FileUtils.isValidFileAge(appContext, cachedFontPath, 0L)) {
                                book.session().setFont(appContext, cachedFontPath);
                            } else if (book.archive().extractEntry(appContext, cachedFontPath, fontPath2)) {
                                book.session().setFont(appContext, cachedFontPath);
                            }
                            book.session().loaded = true;
                            FileUtils.touchFile(appContext, cachedFontPath);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    // =====================================================================
    // Choose the best font file to use for EPUB text display
    // =====================================================================

    protected static void chooseFallbackFont(Context appContext, Book book) {
        try {
            // The font is cleared first, so a failed choice leaves no font from an earlier book.
            book.session().loaded = false;
            book.session().setFont(appContext, "");
            if (book.session().singlePage)
                return;

            List<String> entries = book.archive().getEntries();
            List<FontInfo> fontFiles = new ArrayList<>();

            if (entries == null)
                return;

            for (int i = 0; i < entries.size(); i++) {
                String entryPath = entries.get(i);
                // Candidates are .ttf and .otf entries of at least 1024 bytes.
                if (!AppUtils.matchesExtension(entryPath, ".ttf;.otf"))
                    continue;
                long fontSize = book.archive().getEntrySize(entryPath);
                if (fontSize < 1024L)
                    continue;
                FontInfo fontInfo = new FontInfo();
                fontInfo.path = entryPath;
                fontInfo.fileName = AppUtils.getBaseName(entryPath).toLowerCase();
                fontInfo.size = fontSize;
                fontFiles.add(fontInfo);
            }

            String fontPath = "";
            boolean preferBatang = true;

            // A font whose file name matches the one named by the style rules is preferred.
            if (!book.session().getStyleRules().path.isEmpty()) {
                String bookFontName = AppUtils.getFileName(book.session().getStyleRules().path);
                for (FontInfo candidate : fontFiles) {
                    if (AppUtils.getFileName(candidate.path).equalsIgnoreCase(bookFontName)) {
                        fontPath = candidate.path;
                        break;
                    }
                }
            }
            // The first pick skips bold fonts. When that finds nothing, the second allows them.
            if (fontPath.isEmpty())
                fontPath = pickFontFile(appContext, fontFiles, preferBatang);
            if (fontPath.isEmpty()) {
                preferBatang = !preferBatang;
                fontPath = pickFontFile(appContext, fontFiles, preferBatang);
            }
            // As a last resort the first candidate in archive order is used.
            if (fontPath.isEmpty() && !fontFiles.isEmpty()) {
                try {
                    fontPath = fontFiles.get(0).path;
                } catch (Exception ignored) {
                }
            }

            if (!fontPath.isEmpty()) {
                // A font that cannot be cached clears both the style rule path and the session
                // font.
                if (!cacheFont(appContext, book, fontPath)) {
                    book.session().getStyleRules().path = "";
                    book.session().setFont(appContext, "");
                }
            } else {
                book.session().getStyleRules().path = "";
                book.session().setFont(appContext, "");
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Helper class for font file selection metadata.
     */
    public static class FontInfo {
        public String path;
        /**
         * Lower-cased file name without folder or extension, matched by pickFontFile.
         */
        public String fileName;
        public long size;
    }

    public static String cachePath(Context appContext, Book node, String filePath, String imageDir) {
        return cachePathForEntry(appContext, node, filePath, imageDir, true);
    }

    public static String cachePathForEntry(Context appContext, Book node, String filePath, String imageDir, boolean includeExtension) {
        if (node == null)
            return "";
        try {
            String safePath;
            // Case-sensitive sessions prefix the lower-cased path with a hash of the original, so
            // "A.jpg" and "a.jpg" get separate cache files. Case-insensitive sessions, or nodes
            // without a session, use the lower-cased path alone.
            if (node.session() != null && !node.session().caseInsensitive)
                safePath = AppUtils.hashString(filePath) + "/" + filePath.toLowerCase();
            else
                safePath = filePath.toLowerCase();
            return cacheFileFor(appContext, node.getKey(appContext), safePath, imageDir, includeExtension);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String cacheFileFor(Context appContext, String bookKey, String entryPath, String imageDir, boolean includeExtension) {
        try {
            // The cache name is built from the image directory joined with the entry path.
            String cacheName = ThumbCache.buildCachePath(appContext, AppUtils.joinPath(imageDir, normalizeCase(entryPath, false)), false);
            if (includeExtension) {
                String entryExt = AppUtils.getExtension(cacheName);
                if (entryExt.isEmpty()) entryExt = ".jpg";
                // The suffix is "_", the lower-cased bitmap config name, then the entry's
                // extension, or ".jpg" when it has none. "a.png" gives "a.png_<config>.png", so a
                // different bitmap config yields a different cache file.
                cacheName += "_" + BitmapConfigs.preferred().name().toLowerCase();
                cacheName += entryExt;
            }
            return ThumbCache.resolveArchivePath(appContext, cacheName, false);
        } catch (Exception ignored) {
            return "";
        }
    }

    protected static String pickFontFile(Context appContext, List<FontInfo> fontFiles, boolean preferBatang) {
        try {
            String largest = "";
            String serif = "";
            String batang = "";
            String dotum = "";
            String kopub = "";
            String sans = "";
            long maxSize = 0L;

            // With preferBatang true every pass skips names containing "bold". The first pass
            // keeps the largest candidate by size.
            for (FontInfo candidate : fontFiles) {
                if (preferBatang) {
                    if (candidate.fileName.contains("bold"))
                        continue;
                }
                // The size comparison is strict, so among equal sizes the earliest candidate
                // stays.
                if (candidate.size > maxSize) {
                    largest = candidate.path;
                    maxSize = candidate.size;
                }
            }

            for (FontInfo candidate : fontFiles) {
                if (preferBatang) {
                    if (candidate.fileName.contains("bold"))
                        continue;
                }
                if (candidate.fileName.contains("serif")) {
                    serif = candidate.path;
                    break;
                }
            }

            for (FontInfo candidate : fontFiles) {
                if (preferBatang) {
                    if (candidate.fileName.contains("bold"))
                        continue;
                }
                if (candidate.fileName.contains("sans")) {
                    sans = candidate.path;
                    break;
                }
            }

            for (FontInfo candidate : fontFiles) {
                if (preferBatang) {
                    if (candidate.fileName.contains("bold"))
                        continue;
                }
                if (candidate.fileName.contains("kopub")) {
                    kopub = candidate.path;
                    break;
                }
            }

            for (FontInfo candidate : fontFiles) {
                if (preferBatang) {
                    if (candidate.fileName.contains("bold"))
                        continue;
                }
                if (candidate.fileName.contains("batang")) {
                    batang = candidate.path;
                    break;
                }
            }

            for (FontInfo candidate : fontFiles) {
                if (preferBatang) {
                    if (candidate.fileName.contains("bold"))
                        continue;
                }
                if (candidate.fileName.contains("dotum")) {
                    dotum = candidate.path;
                    break;
                }
            }

            // priority: batang, kopub, dotum, serif, sans, largest
            if (kopub.contains("batang")) batang = kopub;
            // Each empty slot inherits from the one before it, so the result is the first
            // non-empty of batang, kopub, dotum, serif, sans and finally the largest. A kopub path
            // containing "batang" fills the batang slot. With "myserif.ttf" and "dotum.ttf", dotum
            // wins.
            if (!batang.isEmpty()) kopub = batang;
            if (!kopub.isEmpty()) dotum = kopub;
            if (!dotum.isEmpty()) serif = dotum;
            if (!serif.isEmpty()) sans = serif;
            return !sans.isEmpty() ? sans : largest;

        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Open an EPUB file, resolve the OPF path from META-INF/container.xml,
     * and parse the OPF into the book.
     */

    public static boolean openEpubFile(Context appContext, Book book, String filePath) {
        if (book == null)
            return false;
        boolean parsed;
        try {
            // Every field set by an earlier parse is cleared and the archive closed, so no state
            // of a previous book remains.
            book.session().caseInsensitive = false;
            book.session().currentFile = "";
            book.session().lastSearch = "";
            book.session().getStore().clear();
            book.toc.clear();
            book.session().lastEntry = "";
            book.session().lastPosition = "";
            book.stylesheets.clear();
            book.session().history.clear();
            book.session().getStyleRules().clear();
            book.session().getStore().resetAll();
            book.archive().releaseHandler();
            book.archive().closeArchive();
            book.getPages().clear();

            // Only the first segment of the record is opened.
            FileRecord record = FileRecord.parse(filePath);
            if (record == null)
                return false;
            filePath = (String) record.getSegments().get(0);
            // Kindle-family names are resolved to another file through resolveName, and that
            // result becomes the archive label. Only a path ending in .epub goes on.
            if (AppUtils.matchesExtension(filePath, ";.mobi;;.mobi;.azw;.azw3;.azw4;")) {
                filePath = Book.resolveName(appContext, book, filePath);
                book.archive().label = filePath;
            }
            if (!AppUtils.matchesExtension(filePath, ".epub"))
                return false;

            // pendingPath is set to a message when opening fails.
            if (!book.archive().openArchive(appContext, filePath)) {
                ReaderSession.pendingPath = "invalid file";
                book.archive().reset();
                return false;
            }

            // Case sensitivity is taken from the archive before container.xml and the OPF are
            // read.
            book.session().caseInsensitive = book.archive().isCaseInsensitive();

            DataBuffer entryData = new DataBuffer();
            // container.xml is looked for at the root first, then inside each folder of the
            // archive.
            String containerPath = resolveInEpub(appContext, book, "META-INF/container.xml", entryData);
            if (containerPath.isEmpty())
                return false;

            // parentDir is derived from the folder holding container.xml. When it is not empty, it
            // is joined in front of the OPF path below.
            String parentDir = AppUtils.trimTrailingSlash(AppUtils.getParentDirectory(AppUtils.getParentPath(AppUtils.joinPath("/", containerPath))));
            if (parentDir.startsWith("/"))
                parentDir = parentDir.substring(1);

            TextBuffer containerBuffer = new TextBuffer(entryData.data, entryData.length());
            TextBuffer rootFileBuf = new TextBuffer();
            // The rootfiles wrapper tags are removed first, because "<rootfile" is also a prefix
            // of "<rootfiles" and would match it.
            containerBuffer.replaceAllBetweenStrings(0, "<rootfiles", ">", "", true);
            containerBuffer.replaceAllBetweenStrings(0, "</rootfiles", ">", "", true);

            if (containerBuffer.extractBetweenStrings(rootFileBuf, 0, "<rootfile", ">", true) < 0)
                return false;

            AttributeMap attrs = new AttributeMap();
            // Only the first rootfile is used.
            HtmlParser.parseAttributes(rootFileBuf, attrs, false);

            String opfName = TextUtils2.decodeUrl(attrs.get("full-path"));
            if (opfName.isEmpty())
                return false;

            String subDirPath = AppUtils.getParentPath(opfName);
            if (!parentDir.isEmpty()) {
                subDirPath = AppUtils.joinPath(parentDir, subDirPath);
                opfName = AppUtils.joinPath(parentDir, opfName);
            }

            // archivePath becomes the OPF folder, which parseManifest uses to resolve every href.
            book.session().archivePath = AppUtils.trimTrailingSlash(subDirPath);
            book.session().lastFolder = book.session().archivePath;
            if (!book.archive().extractEntryTo(entryData, opfName))
                return false;

            containerBuffer.setBytesLength(entryData.data, entryData.length());
            containerBuffer.replaceAllStrings(0, "\\", "/", false, false);
            // defaultPath is set from the manifest tag before parsing, so parseBook tries that
            // prefix first.
            book.session().defaultPath = extractManifest(containerBuffer);
            parsed = parseBook(appContext, book, containerBuffer);

        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
        if (!parsed)
            return false;
        return parsed;
    }

    public static String findOpfPath(Context appContext, Book epubNode, String filePath) {
        if (epubNode == null)
            return "";
        try {
            DataBuffer buf = new DataBuffer();
            // The archive is opened only when it is not already valid. The session is not reset,
            // and the OPF is not parsed.
            if (!epubNode.archive().isValid() && !epubNode.archive().openArchive(appContext, filePath))
                return "";
            epubNode.session().caseInsensitive = epubNode.archive().isCaseInsensitive();

            // container.xml is located the same way as in openEpubFile.
            String containerXmlPath = resolveInEpub(appContext, epubNode, "META-INF/container.xml", buf);
            if (containerXmlPath.isEmpty())
                return "";

            String parentDir = AppUtils.trimTrailingSlash(AppUtils.getParentDirectory(AppUtils.getParentPath(AppUtils.joinPath("/", containerXmlPath))));
            if (parentDir.startsWith("/"))
                parentDir = parentDir.substring(1);

            TextBuffer bufText = new TextBuffer(buf.data, buf.length());
            TextBuffer rootTagBuffer = new TextBuffer();
            TextBuffer attrBuf = rootTagBuffer;
            // The space after "<rootfile" keeps the search from matching "<rootfiles".
            if (bufText.extractBetweenStrings(rootTagBuffer, 0, "<rootfile ", ">", true) < 0)
                return "";
            AttributeMap attrs = new AttributeMap();

            HtmlParser.parseAttributes(attrBuf, attrs, false);

            String opfPath = TextUtils2.decodeUrl(attrs.get("full-path"));
            if (opfPath.isEmpty())
                return "";

            // The stored folder includes parentDir, while the returned path is full-path exactly
            // as container.xml gives it.
            String opfDir = AppUtils.joinPath(parentDir, AppUtils.getParentPath(opfPath));
            if (opfDir.startsWith("/"))
                opfDir = opfDir.substring(1);
            epubNode.session().archivePath = AppUtils.trimTrailingSlash(opfDir);
            epubNode.session().lastFolder = epubNode.session().archivePath;
            return opfPath;

        } catch (Exception ignored) {
            return "";
        }
    }


    /**
     * Cache file names for a single book node.
     */
    public static class CacheFiles {
        /**
         * suffix is always "" after init. baseName is the raw key, while every other name is
         * passed through ThumbCache.getCachedPath.
         */
        String suffix = "";
        String fontInfoFile = "";
        String imageInfoFile = "";
        String baseName = "";
        String epubSourceFile = "";
        String imageList = "";
        String rubyInfoFile = "";
        String commentInfoFile = "";
        String sectionInfoFile = "";

        public static CacheFiles create(Context appContext, Book node, String eBaseName) {
            CacheFiles files = new CacheFiles();
            files.init(appContext, node, eBaseName);
            return files;
        }

        /**
         * Initialize all cache file names for this book node.
         */
        public void init(Context appContext, Book node, String imageKey) {
            // All names come from imageKey plus a fixed ending.
            suffix = "";
            baseName = imageKey;

            // The image list is the folder-level file from readImageList, not one per book.
            imageList = readImageList(appContext, node);
            fontInfoFile = imageKey + suffix + ".cache_info_font.txt";
            imageInfoFile = imageKey + suffix + ".cache_info_img.txt";
            epubSourceFile = imageKey + suffix + ".cache_epub_src.txt";
            rubyInfoFile = imageKey + suffix + ".cache_info_ruby.txt";
            commentInfoFile = imageKey + suffix + ".cache_info_cmt.txt";
            sectionInfoFile = imageKey + suffix + ".cache_info_section.txt";

            // Only the derived names are mapped into the cache location. baseName keeps the path
            // it was given.
            fontInfoFile = ThumbCache.getCachedPath(appContext, fontInfoFile);
            imageInfoFile = ThumbCache.getCachedPath(appContext, imageInfoFile);
            epubSourceFile = ThumbCache.getCachedPath(appContext, epubSourceFile);
            rubyInfoFile = ThumbCache.getCachedPath(appContext, rubyInfoFile);
            commentInfoFile = ThumbCache.getCachedPath(appContext, commentInfoFile);
            sectionInfoFile = ThumbCache.getCachedPath(appContext, sectionInfoFile);
        }
    }
}
