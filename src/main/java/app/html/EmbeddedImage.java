package app.html;

/**
 * An image entry that is no file of the book but markup kept in the book's image list (a table
 * HtmlParser turned into rows: "<" followed by HtmlTable's row text); EmbeddedImageDecoder draws it.
 */
public final class EmbeddedImage {
    private EmbeddedImage() {
    }

    public static boolean isEmbedded(String entry) {
        return entry != null && !entry.isEmpty() && entry.charAt(0) == '<';
    }
}
