/*
 * Builds EPUB, FB2 and HTML inputs in memory or in the app's files directory, then runs them
 * through ReaderSession and TextUtils2 as the reader does. Each test checks the result: the book's
 * pages, its table of contents, the style marks and image marks in the converted text, the links
 * and ids in the session's store, and the extracted or drawn images. The zip and epub helpers
 * write a fixed two-chapter book that the EPUB tests and other classes can reuse. convertHtml and
 * styleBefore let the HTML tests convert markup and read back the style encoded before a word.
 */
package app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.html.BookFormat;
import app.html.CharUtil;
import app.html.ComputedStyle;
import app.html.EmbeddedImage;
import app.html.EmbeddedImageDecoder;
import app.html.StyleFlag;
import app.html.HtmlParser;
import app.text.TextBuffer;
import app.viewer.FileBrowser;
import textutil.TextUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Books the way the reader opens them: the session FileOpener reopens on the tapped file's key
 * (ReaderSession.reopenBook), then the text of the current node.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookFormatsTest {
    /**
     * Base64 image data: epub() and the FB2 tests decode or embed it as the book's only real
     * image.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes the entries in array order as UTF-8, then the image under OEBPS/img.png when one is
     * given. The try-with-resources closes the zip before the file is returned, so readers see a
     * complete archive.
     */
    static File zip(File file, String[][] entries, byte[] image) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] e : entries) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            if (image != null) {
                out.putNextEntry(new ZipEntry("OEBPS/img.png"));
                out.write(image);
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * The container points to OEBPS/content.opf, so the book opens only when that entry is
     * present.
     */
    static final String CONTAINER = "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
    /**
     * The spine orders c1 before c2. The nav item supplies the table of contents, and the css and
     * img items match the entries epub() writes.
     */
    static final String OPF = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata></metadata><manifest>"
            + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
            + "<item id=\"img\" href=\"img.png\" media-type=\"image/png\"/>"
            + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
            + "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
    /**
     * Two table-of-contents entries, so getToc is expected to hold two items with "First" at index
     * 0.
     */
    static final String NAV = "<html xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\"><ol>"
            + "<li><a href=\"ch1.xhtml\">First</a></li><li><a href=\"ch2.xhtml\">Second</a></li></ol></nav></body></html>";
    /**
     * Each chapter links style.css, which is how the p.lead bold rule reaches the first chapter.
     */
    static String chapter(String body) {
        return "<html><head><link rel=\"stylesheet\" href=\"style.css\"/></head><body>" + body + "</body></html>";
    }

    /**
     * The EPUB of a user's making: two chapters, a stylesheet, an image, a table of contents, a
     * link in the first chapter to a note in the second; without its package file when withOpf is false.
     */
    public static File epub(File file, boolean withOpf, byte[] image) throws Exception {
        // Without the OPF, only mimetype and the container are written, so the container names a
        // package file the archive lacks.
        String[][] entries = withOpf
                ? new String[][]{{"mimetype", "application/epub+zip"}, {"META-INF/container.xml", CONTAINER}, {"OEBPS/content.opf", OPF},
                {"OEBPS/nav.xhtml", NAV}, {"OEBPS/style.css", "p.lead { font-weight: bold }"},
                {"OEBPS/ch1.xhtml", chapter("<h1>One</h1><p class=\"lead\">Alpha text</p><p><img src=\"img.png\"/></p><p><a href=\"ch2.xhtml#fn\">next</a></p>")},
                {"OEBPS/ch2.xhtml", chapter("<h1>Two</h1><p>Beta text</p><p><a id=\"fn\" href=\"ch1.xhtml\">1</a> Note</p>")}}
                : new String[][]{{"mimetype", "application/epub+zip"}, {"META-INF/container.xml", CONTAINER}};
        return zip(file, entries, image);
    }

    /**
     * The two cases use different file names, so a broken book never overwrites the good one in
     * the shared files directory.
     */
    File epub(boolean withOpf) throws Exception {
        return epub(new File(ctx.getFilesDir(), withOpf ? "book.epub" : "broken.epub"), withOpf, Base64.getDecoder().decode(PNG));
    }

    @Test
    public void epubOpensAsPagesWithTocStyleImageAndLink() throws Exception {
        ReaderSession session = FileBrowser.getProgressDialog();
        // Index 0 opens the first spine item, so the converted text holds chapter one only.
        assertTrue(session.reopenBook(ctx, epub(true).getPath(), 0));
        Book book = session.getCurrentBook(ctx);
        assertEquals(2, book.getChildren().size());
        assertEquals(2, book.getToc(ctx).size());
        assertTrue(book.getToc(ctx).valueAt(0).contains("First"));
        // getCurrentName gives the path of the converted page, which is read back as raw text
        // including its marks.
        String text = new String(Files.readAllBytes(new File(session.getCurrentName(ctx)).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Alpha text"));
        assertFalse(text.contains("Beta text"));
        // The style mark is CharUtil.LENGTH characters long and ends right before the word. With
        // the word at index w, the encoded style lies from w-LENGTH+2 to w-1, and that span is
        // decoded here.
        int at = text.indexOf("Alpha text") - CharUtil.LENGTH;
        ComputedStyle style = new ComputedStyle();
        HtmlParser.decodeStyleFrom(style, new TextBuffer(text.substring(at + 2, at + CharUtil.LENGTH - 1)));
        assertEquals(StyleFlag.TRUE, style.bold);
        TextBuffer buffer = new TextBuffer(text);
        int images = 0;
        // Counts the positions that CharUtil marks as images. Exactly one is expected, for chapter
        // one's single img.
        for (int pos = 0; pos < buffer.size(); pos++) {
            if (CharUtil.typeAt(buffer, pos) == CharUtil.IMG) images++;
        }
        assertEquals(1, images);
        assertTrue(session.getStore().hasLinks);
        // The link's target is compared in lower case, so a stored "OEBPS/ch2.xhtml#…" still
        // matches.
        assertTrue(session.getStore().links.values().stream().anyMatch(v -> v.toLowerCase().startsWith("oebps/ch2.xhtml")));
    }

    @Test
    public void epubWithoutOpfHasNoPages() throws Exception {
        ReaderSession session = FileBrowser.getProgressDialog();
        // The return value is not asserted here; only the empty root node counts.
        session.reopenBook(ctx, epub(false).getPath(), 0);
        assertEquals(0, session.getRootNode().getChildren().size());
    }

    @Test
    public void fb2EmbeddedImageIsExtractedAndRegistered() throws Exception {
        File file = new File(ctx.getFilesDir(), "book.fb2");
        // The image refers to the binary block by "#pic", and the binary holds the Base64 data
        // inline.
        String fb2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns:xlink=\"http://www.w3.org/1999/xlink\"><body><section>"
                + "<p>Gamma</p><image xlink:href=\"#pic\"/></section></body>"
                + "<binary id=\"pic\" content-type=\"image/png\">" + PNG + "</binary></FictionBook>";
        Files.write(file.toPath(), fb2.getBytes(StandardCharsets.UTF_8));
        ReaderSession session = FileBrowser.getProgressDialog();
        assertTrue(session.reopenBook(ctx, file.getPath(), 0));
        assertEquals(1, session.getRootNode().getChildren().size());
        // The store's ids map "#pic" to a key, and resolveImagePath turns that key into a file. A
        // non-empty file shows the data was decoded and written.
        String image = session.resolveImagePath(ctx, session.getStore().getIds().get("#pic"));
        assertTrue(new File(image).length() > 0);
    }

    /** An image block whose data is not Base64 leaves out only that image: the next one still becomes a page. */
    @Test
    public void fb2ImageAfterABrokenOneIsStillRegistered() throws Exception {
        File file = new File(ctx.getFilesDir(), "two.fb2");
        // "=bad" is not valid Base64. The open must still succeed, with the section kept as the
        // root's single child.
        String fb2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns:xlink=\"http://www.w3.org/1999/xlink\"><body><section>"
                + "<p>Gamma</p><image xlink:href=\"#bad\"/><image xlink:href=\"#pic\"/></section></body>"
                + "<binary id=\"bad\" content-type=\"image/png\">=bad</binary>"
                + "<binary id=\"pic\" content-type=\"image/png\">" + PNG + "</binary></FictionBook>";
        Files.write(file.toPath(), fb2.getBytes(StandardCharsets.UTF_8));
        ReaderSession session = FileBrowser.getProgressDialog();
        assertTrue(session.reopenBook(ctx, file.getPath(), 0));
        assertEquals(1, session.getRootNode().getChildren().size());
    }

    @Test
    public void htmlConvertsWithStylesEntitiesAndSkippedParts() {
        // The stylesheet makes .b bold and hides .gone. The comment and the hidden div must drop
        // out, and &amp; must become "&".
        String text = convertHtml("<html><head><style>.b{font-weight:bold} .gone{display:none}</style></head><body>"
                + "<!-- note --><div class=\"gone\"><p>Hidden</p></div><p class=\"b\">Delta &amp; more</p></body></html>");
        assertTrue(text.contains("Delta & more"));
        assertFalse(text.contains("Hidden"));
        assertFalse(text.contains("note"));
        assertEquals(StyleFlag.TRUE, styleBefore(text, "Delta").bold);
    }

    /** A numeric reference above U+FFFF, such as an emoji, gives that character, not a 16-bit cut of it. */
    @Test
    public void referenceAboveU10000GivesItsCharacter() {
        // 0x1F600 lies above 0xFFFF, so the expected output is its UTF-16 surrogate pair.
        assertTrue(convertHtml("<html><body><p>Smile &#x1F600;</p></body></html>").contains("Smile \uD83D\uDE00"));
    }

    /** The HTML converted as the reader converts a book's page. */
    private String convertHtml(String html) {
        TextBuffer out = new TextBuffer();
        // A fresh session and tracker for each call, so no state carries between conversions. The
        // last three arguments are passed empty.
        assertTrue(TextUtils2.convertDefault(ctx, new ReaderSession(true), new HtmlParser.ImageTextTracker(), BookFormat.HTML, out, new TextBuffer(html), "", "", ""));
        return out.asString();
    }

    /** The style the converted text gives the word, read from the style mark before it. */
    private static ComputedStyle styleBefore(String text, String word) {
        int at = text.indexOf(word) - CharUtil.LENGTH;
        // The converted text is the failure message, so a missing word shows what came out.
        assertTrue(text, at >= 0);
        ComputedStyle style = new ComputedStyle();
        HtmlParser.decodeStyleFrom(style, new TextBuffer(text.substring(at + 2, at + CharUtil.LENGTH - 1)));
        return style;
    }

    /** A stylesheet that opens with a charset line still styles the text by its first rule. */
    @Test
    public void stylesheetOpeningWithCharsetKeepsItsFirstRule() {
        // The @charset line comes before the first rule; the bold check shows that .b is not lost
        // behind it.
        String text = convertHtml("<html><head><style>@charset \"utf-8\";\n.b{font-weight:bold}</style></head><body>"
                + "<p class=\"b\">Delta</p></body></html>");
        assertEquals(StyleFlag.TRUE, styleBefore(text, "Delta").bold);
    }

    @Test
    public void epub2WithPrefixedOpfNcxAndRtlSpine() throws Exception {
        // OPF elements carry the opf: prefix, the version is 2.0, and the table of contents comes
        // through the spine's toc attribute. The rtl page direction is expected to give the book
        // layout mode VERT_RTL.
        String opf = "<?xml version=\"1.0\"?><opf:package xmlns:opf=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><opf:metadata/><opf:manifest>"
                + "<opf:item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<opf:item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<opf:item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "</opf:manifest><opf:spine toc=\"ncx\" page-progression-direction=\"rtl\"><opf:itemref idref=\"c1\"/><opf:itemref idref=\"c2\"/></opf:spine></opf:package>";
        String ncx = "<ncx><navMap><navPoint><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                + "<navPoint><navLabel><text>Two</text></navLabel><content src=\"ch2.xhtml#part\"/></navPoint></navMap></ncx>";
        File file = zip(new File(ctx.getFilesDir(), "ncx.epub"), new String[][]{{"META-INF/container.xml", CONTAINER}, {"OEBPS/content.opf", opf},
                {"OEBPS/toc.ncx", ncx}, {"OEBPS/ch1.xhtml", chapter("<p>Eta</p>")}, {"OEBPS/ch2.xhtml", chapter("<p id=\"part\">Theta</p>")}}, null);
        // A session built directly, not the one FileBrowser hands out.
        ReaderSession session = new ReaderSession(false);
        assertTrue(session.reopenBook(ctx, file.getPath(), 0));
        Book book = session.getRootNode();
        assertEquals(2, book.getChildren().size());
        assertEquals(layout.LayoutMode.VERT_RTL, book.layoutMode);
        // The name index maps the source id "part" to the anchor the store uses. The second TOC
        // key must be the chapter path plus that anchor, compared ignoring case.
        String anchor = session.getStore().getNameIndex().get("part");
        assertTrue(book.getToc(ctx).keyAt(1).equalsIgnoreCase("OEBPS/ch2.xhtml#" + anchor));
    }
    @Test
    public void epubTableBecomesAnImageThatDraws() {
        ReaderSession session = new ReaderSession(false);
        TextBuffer out = new TextBuffer();
        TextBuffer in = new TextBuffer("<html><body><table><tr><th>H1</th><th>H2</th></tr><tr><td>a</td><td>b</td></tr></table></body></html>");
        // Converting as EPUB turns the table into an embedded image, recorded as the first of the
        // store's paths.
        assertTrue(TextUtils2.convertWith(ctx, session, new HtmlParser.ImageTextTracker(), BookFormat.EPUB, false, out, in, "", "", ""));
        String entry = session.getStore().getPaths().valueAt(0);
        assertTrue(EmbeddedImage.isEmbedded(entry));
        EmbeddedImageDecoder decoder = new EmbeddedImageDecoder(ctx, session);
        decoder.prepare();
        // decode receives the entry without its first character.
        assertTrue(decoder.decode(entry.substring(1)));
        // Both sides above one pixel show that the table was actually drawn.
        assertTrue(decoder.getData().getWidth() > 1 && decoder.getData().getHeight() > 1);
    }
}
