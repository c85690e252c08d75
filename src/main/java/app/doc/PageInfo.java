package app.doc;

import app.files.FileType;

/** A page of a PDF or TIFF to render: the page node, its container file and the file it renders to. */
public class PageInfo {
    public Book page = null;
    public String sourcePath = "";
    public String name = "";
    public String pagePath = "";
    public int pageCount = 0;
    public FileType type = FileType.NONE;

    /** The rendered file is forgotten, so the page renders again. */
    public void refresh() {
        pagePath = "";
    }
}
