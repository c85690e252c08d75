package app.viewer;

/**
 * The reading state the viewers and the settings object share: the one repository of the book
 * being read.
 */
public class PageRepository {

    /** Where the book being read stands, as the last saved read position left it. */
    public static class State {
        /** The first character (text) or page (images) shown. */
        public int minPage;
        /** The length of the text, or the number of pages. */
        public long fileSize;
    }

    private static final PageRepository instance = new PageRepository();
    private static final State state = new State();

    public static PageRepository getInstance() {
        return instance;
    }

    public static State getState() {
        return state;
    }
}
