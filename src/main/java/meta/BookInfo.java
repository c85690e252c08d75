package meta;

/**
 * What a book says about itself (its metadata): read by BookInfoReader, cached by the book
 * preloader and shown by the file information dialog. Every value is text, "" when unknown.
 */
public class BookInfo {
    public String path = "";
    public String title = "";
    /** The writers (EPUB dc:creator, FB2 author). */
    public String author = "";
    /** Who made the file (EPUB dc:contributor or generator, FB2 program-used). */
    public String creator = "";
    /** When the file was made. */
    public String created = "";
    public String language = "";
    public String publisher = "";
    /** The publication date. */
    public String date = "";
    public String size = "";
    public String pageCount = "";
    /** The subjects or genres. */
    public String category = "";
    public String url = "";
}
