package app.book;

import android.content.Context;
import android.util.Xml;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a book file's own metadata: an EPUB's package document (dc:title, dc:creator ...) or a
 * PDF's document information. Other files, and files that cannot be read, give null.
 */
public class BookInfoReader {

    public BookInfo read(Context context, String path) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        String name = file.getName().toLowerCase(Locale.ROOT);
        try {
            BookInfo info = null;
            if (name.endsWith(".epub")) info = readEpub(file);
            else if (name.endsWith(".pdf")) info = readPdf(context, file);
            if (info != null) {
                info.path = path;
                info.size = String.valueOf(file.length());
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private BookInfo readEpub(File file) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            String opfPath = findPackagePath(zip);
            if (opfPath == null) return null;
            ZipEntry opf = zip.getEntry(opfPath);
            if (opf == null) return null;
            BookInfo info = new BookInfo();
            try (InputStream in = zip.getInputStream(opf)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.END_TAG && localName(parser.getName()).equals("metadata")) break;
                    if (event != XmlPullParser.START_TAG) continue;
                    String tag = parser.getName();
                    if (!tag.startsWith("dc:")) continue;
                    String value;
                    try {
                        value = parser.nextText().trim();
                    } catch (Exception e) {
                        continue;
                    }
                    switch (localName(tag)) {
                        case "title": if (info.title.isEmpty()) info.title = value; break;
                        case "creator":
                            if (info.author.isEmpty()) info.author = value;
                            if (info.creator.isEmpty()) info.creator = value;
                            break;
                        case "language": if (info.language.isEmpty()) info.language = value; break;
                        case "publisher": if (info.publisher.isEmpty()) info.publisher = value; break;
                        case "date":
                            if (info.date.isEmpty()) info.date = value;
                            if (info.created.isEmpty()) info.created = value;
                            break;
                        case "subject": if (info.category.isEmpty()) info.category = value; break;
                        default: break;
                    }
                }
            }
            return info;
        }
    }

    /** The package document named by META-INF/container.xml. */
    private static String findPackagePath(ZipFile zip) throws Exception {
        ZipEntry container = zip.getEntry("META-INF/container.xml");
        if (container == null) return null;
        try (InputStream in = zip.getInputStream(container)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && localName(parser.getName()).equals("rootfile")) {
                    String fullPath = parser.getAttributeValue(null, "full-path");
                    if (fullPath != null && !fullPath.isEmpty()) return fullPath;
                }
            }
        }
        return null;
    }

    private static String localName(String tag) {
        int colon = tag.indexOf(':');
        return colon >= 0 ? tag.substring(colon + 1) : tag;
    }

    private BookInfo readPdf(Context context, File file) throws Exception {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        try (PDDocument document = PDDocument.load(file)) {
            BookInfo info = new BookInfo();
            PDDocumentInformation pdf = document.getDocumentInformation();
            if (pdf != null) {
                info.title = orEmpty(pdf.getTitle());
                info.author = orEmpty(pdf.getAuthor());
                info.creator = orEmpty(pdf.getCreator());
                info.publisher = orEmpty(pdf.getProducer());
                info.category = orEmpty(pdf.getSubject());
                if (pdf.getCreationDate() != null) {
                    info.created = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(pdf.getCreationDate().getTime());
                    info.date = info.created;
                }
            }
            info.pageCount = String.valueOf(document.getNumberOfPages());
            return info;
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
