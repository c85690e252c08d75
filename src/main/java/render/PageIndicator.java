package render;

/** A view that shows where in the text the page is; told when the layout changes. */
public interface PageIndicator {
    void refresh();
}
