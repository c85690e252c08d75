package render;

/** What the text view hands its wheel steps and page colours to: its listener (ReaderCallback). */
public interface PageRenderer {
    void scroll(boolean forward);

    void setBackgroundColors(int front, int back, boolean image, boolean redraw);

    void clearBackground();
}
