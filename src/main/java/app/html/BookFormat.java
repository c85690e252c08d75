package app.html;

/** What a converted text came from: it decides how HtmlParser treats line ends and tables. */
public enum BookFormat {
    TEXT, HTML, EPUB
}
