/*
 * Reads a book's metadata into a BookInfo, choosing the format by the path's lower-cased
 * extension: .epub, .fb2, .fb2.zip or .pdf. EPUB and FB2 go through a pull parser with namespace
 * processing off, so element names keep their prefixes and localName strips them before matching.
 * EPUB first finds its package document through META-INF/container.xml and then reads only its
 * metadata element. FB2 reads the description and stops at the body. PDF uses PDFBox's document
 * information and page count. read adds the path and file size to whatever a format reader
 * returns, and turns any failure into null.
 */
package meta;

import android.content.Context;
import android.util.Xml;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a book's metadata: the Dublin Core entries of an EPUB's package document, the
 * description of an FB2 file (also zipped as .fb2.zip), a PDF's document information. Other files have none: read gives null.
 */
public class BookInfoReader {

    public BookInfo read(Context context, String path) {
        // A null or empty path, a missing file or a directory gives null before any reading.
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        // Lower-casing lets BOOK.EPUB match; a name ending in .fb2.zip does not end in .fb2, so
        // the two FB2 branches never overlap.
        String lower = path.toLowerCase();
        BookInfo info = null;
        try {
            if (lower.endsWith(".epub")) info = readEpub(file);
            else if (lower.endsWith(".fb2")) {
                try (InputStream in = new FileInputStream(file)) {
                    info = readFb2(in);
                }
            } else if (lower.endsWith(".fb2.zip")) {
                // Only the first entry whose name ends in .fb2 is read; a zip without one leaves
                // info null.
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry entry = firstEntryEndingWith(zip, ".fb2");
                    if (entry != null) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            info = readFb2(in);
                        }
                    }
                }
            } else if (lower.endsWith(".pdf")) info = readPdf(context, file);
        } catch (Exception e) {
            // Any I/O or parse error, such as a broken zip or malformed XML, makes the whole
            // result null rather than partly filled.
            info = null;
        }
        if (info == null) return null;
        // These two are set here for every format, so the format readers leave them empty; size is
        // the length in bytes, e.g. "1048576" for a 1 MiB file.
        info.path = path;
        info.size = String.valueOf(file.length());
        return info;
    }

    private static ZipEntry firstEntryEndingWith(ZipFile zip, String suffix) {
        java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            // The match ignores case and returns the first hit in the zip's own entry order.
            if (e.getName().toLowerCase().endsWith(suffix)) return e;
        }
        return null;
    }

    /** META-INF/container.xml names the package document; its metadata element holds the entries. */
    private BookInfo readEpub(File file) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            String opfPath = null;
            ZipEntry container = zip.getEntry("META-INF/container.xml");
            if (container != null) {
                try (InputStream in = zip.getInputStream(container)) {
                    XmlPullParser p = newParser(in);
                    // Only the first rootfile is used; its full-path attribute names the package
                    // document relative to the zip's root.
                    for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                        if (ev == XmlPullParser.START_TAG && "rootfile".equals(localName(p.getName()))) {
                            opfPath = p.getAttributeValue(null, "full-path");
                            break;
                        }
                    }
                }
            }
            // Without a container, or with one that has no rootfile, the first .opf entry is used;
            // a full-path naming no entry gives null.
            ZipEntry opf = opfPath != null ? zip.getEntry(opfPath) : firstEntryEndingWith(zip, ".opf");
            if (opf == null) return null;
            try (InputStream in = zip.getInputStream(opf)) {
                return readOpf(in);
            }
        }
    }

    private BookInfo readOpf(InputStream in) throws Exception {
        BookInfo info = new BookInfo();
        List<String> authors = new ArrayList<>();
        List<String> subjects = new ArrayList<>();
        XmlPullParser p = newParser(in);
        boolean inMetadata = false;
        // Elements before metadata are skipped: inMetadata turns on at its start tag, and the loop
        // ends at its end tag.
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String name = localName(p.getName());
                if ("metadata".equals(name)) {
                    inMetadata = true;
                } else if (inMetadata && "meta".equals(name)) {
                    String metaName = p.getAttributeValue(null, "name");
                    String property = p.getAttributeValue(null, "property");
                    // A generator meta fills creator from its content attribute, and only while
                    // creator is still empty.
                    if ("generator".equals(metaName) && info.creator.isEmpty()) {
                        info.creator = nonNull(p.getAttributeValue(null, "content"));
                    } else if ("dcterms:created".equals(property) || "dcterms:modified".equals(property) && info.created.isEmpty()) {
                        info.created = p.nextText().trim();
                    }
                } else if (inMetadata) {
                    String text;
                    switch (name) {
                        // Title and date keep their first value, while language and publisher keep
                        // their last.
                        case "title":
                            text = p.nextText().trim();
                            if (info.title.isEmpty()) info.title = text;
                            break;
                        case "creator":
                            text = p.nextText().trim();
                            // Every non-empty creator and subject is collected and joined after
                            // the loop; two creators A and B give "A, B".
                            if (!text.isEmpty()) authors.add(text);
                            break;
                        case "contributor":
                            text = p.nextText().trim();
                            // A contributor fills creator only when no earlier generator meta or
                            // contributor has.
                            if (info.creator.isEmpty()) info.creator = text;
                            break;
                        case "language":
                            info.language = p.nextText().trim();
                            break;
                        case "publisher":
                            info.publisher = p.nextText().trim();
                            break;
                        case "date":
                            text = p.nextText().trim();
                            if (info.date.isEmpty()) info.date = text;
                            break;
                        case "subject":
                            text = p.nextText().trim();
                            if (!text.isEmpty()) subjects.add(text);
                            break;
                        case "source":
                        case "identifier":
                            text = p.nextText().trim();
                            // The url keeps the first source or identifier that is an http or
                            // https address; others, such as urn:isbn values, are skipped.
                            if (info.url.isEmpty() && (text.startsWith("http://") || text.startsWith("https://"))) info.url = text;
                            break;
                        default:
                            break;
                    }
                }
            } else if (ev == XmlPullParser.END_TAG && "metadata".equals(localName(p.getName()))) {
                break;
            }
        }
        info.author = String.join(", ", authors);
        info.category = String.join(", ", subjects);
        // Without a dcterms:created or dcterms:modified value, created takes the publication date.
        if (info.created.isEmpty()) info.created = info.date;
        return info;
    }

    /** The description element: title-info (title, authors, genres, language, date), publish-info, document-info. */
    private BookInfo readFb2(InputStream in) throws Exception {
        BookInfo info = new BookInfo();
        List<String> authors = new ArrayList<>();
        List<String> genres = new ArrayList<>();
        XmlPullParser p = newParser(in);
        // Holds the last of the four section names whose start tag was seen; end tags never reset
        // it, so each field is matched against the most recent section.
        String section = "";
        // Non-null only inside an author of title-info; the name parts collect here and become one
        // author at the author end tag.
        StringBuilder person = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String name = localName(p.getName());
                switch (name) {
                    case "title-info":
                    case "src-title-info":
                    case "publish-info":
                    case "document-info":
                        section = name;
                        break;
                    case "body":
                        // Reaching body ends the read at once, so the book's text is never parsed.
                        return finishFb2(info, authors, genres);
                    case "author":
                        if ("title-info".equals(section)) person = new StringBuilder();
                        break;
                    case "first-name":
                    case "middle-name":
                    case "last-name":
                    case "nickname":
                        if (person != null) {
                            String part = p.nextText().trim();
                            // Parts join with single spaces in document order, so first-name A and
                            // last-name B give "A B"; empty parts are dropped.
                            if (!part.isEmpty()) person.append(person.length() > 0 ? " " : "").append(part);
                        }
                        break;
                    case "book-title":
                        if ("title-info".equals(section)) info.title = p.nextText().trim();
                        break;
                    case "genre":
                        if ("title-info".equals(section)) genres.add(p.nextText().trim());
                        break;
                    case "lang":
                        if ("title-info".equals(section)) info.language = p.nextText().trim();
                        break;
                    case "date":
                        // The text is read in every section, but only title-info and document-info
                        // keep it.
                        String date = p.nextText().trim();
                        if ("title-info".equals(section)) info.date = date;
                        else if ("document-info".equals(section)) info.created = date;
                        break;
                    case "publisher":
                        if ("publish-info".equals(section)) info.publisher = p.nextText().trim();
                        break;
                    case "program-used":
                        if ("document-info".equals(section)) info.creator = p.nextText().trim();
                        break;
                    case "src-url":
                        if ("document-info".equals(section)) info.url = p.nextText().trim();
                        break;
                    default:
                        break;
                }
            } else if (ev == XmlPullParser.END_TAG) {
                String name = localName(p.getName());
                if ("author".equals(name) && person != null) {
                    // An author with no named parts adds nothing.
                    if (person.length() > 0) authors.add(person.toString());
                    person = null;
                } else if ("description".equals(name)) {
                    break;
                }
            }
        }
        // A file with neither a body nor a description end tag gets here at END_DOCUMENT with
        // whatever was read.
        return finishFb2(info, authors, genres);
    }

    private static BookInfo finishFb2(BookInfo info, List<String> authors, List<String> genres) {
        info.author = String.join(", ", authors);
        info.category = String.join(", ", genres);
        return info;
    }

    private static XmlPullParser newParser(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding makes the parser detect it from the XML declaration or the stream
        // itself.
        p.setInput(in, null);
        return p;
    }

    /** The element name without its namespace prefix ("dc:title" gives "title"). */
    private static String localName(String name) {
        if (name == null) return "";
        int colon = name.indexOf(':');
        // Only the first colon splits, so "a:b:c" gives "b:c".
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
    private BookInfo readPdf(Context context, File file) throws Exception {
        // PDFBox must have its resources loaded before a document is opened, so this runs on every
        // PDF read.
        PDFBoxResourceLoader.init(context.getApplicationContext());
        try (PDDocument document = PDDocument.load(file)) {
            BookInfo info = new BookInfo();
            PDDocumentInformation pdf = document.getDocumentInformation();
            if (pdf != null) {
                info.title = orEmpty(pdf.getTitle());
                info.author = orEmpty(pdf.getAuthor());
                info.creator = orEmpty(pdf.getCreator());
                // The PDF producer field is what fills publisher here.
                info.publisher = orEmpty(pdf.getProducer());
                info.category = orEmpty(pdf.getSubject());
                if (pdf.getCreationDate() != null) {
                    // The creation date becomes year-month-day hour:minute text in the default
                    // locale, and date gets the same text.
                    info.created = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(pdf.getCreationDate().getTime());
                    info.date = info.created;
                }
            }
            // The page count is filled even when the document has no information dictionary.
            info.pageCount = String.valueOf(document.getNumberOfPages());
            return info;
        }
    }

    private static String orEmpty(String s) {
        // Unlike nonNull, this also trims the value.
        return s == null ? "" : s.trim();
    }
}
