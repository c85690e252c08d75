package viewer;

/**
 * The screen showing the pages being read, as the settings object reaches it to have the
 * current page drawn again after a setting changed.
 */
public interface PageViewer {

    /** The view the pages are drawn in. */
    PageView getPageView();

    interface PageView {
        /** Draws the current page again with the settings as they are now. */
        void refresh();
    }
}
