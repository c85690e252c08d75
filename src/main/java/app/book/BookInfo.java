package app.book;

/** What a book file says about itself (EPUB package metadata, PDF document information). */
public class BookInfo {
    public String path = "";
    public String title = "";
    public String author = "";
    public String creator = "";
    public String created = "";
    public String language = "";
    public String publisher = "";
    public String date = "";
    public String size = "";
    public String pageCount = "";
    public String category = "";
    public String url = "";
}
