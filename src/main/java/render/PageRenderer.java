package render;

/** Something that draws the pages in place of the view itself (a page-curl surface). */
public interface PageRenderer {
    void scroll(boolean forward);

    void setBackgroundColors(int front, int back, boolean image, boolean redraw);

    void clearBackground();
}
