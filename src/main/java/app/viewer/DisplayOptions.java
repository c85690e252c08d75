package app.viewer;

/**
 * Column visibility flags for a file list. Everything is shown by default except hidden entries.
 */
public class DisplayOptions {
    public boolean showTitle = true;
    public boolean showDate  = true;
    public boolean showSize  = true;
    public boolean showType  = true;
    public boolean showPath  = true;
    public boolean showPages  = true;
    public boolean showIcon = true;
    public boolean showTags = true;
    public boolean showHidden = false;

    public DisplayOptions() {
    }
    /**
     * Bookmark lists also show hidden entries. All other flags keep their defaults.
     */
    public DisplayOptions(boolean isBookmark) {
        if (isBookmark) {
            showHidden = true;
        }
    }

    /**
     * Copies all nine flags. A null src throws NullPointerException.
     */
    public void copyFrom(DisplayOptions src) {
        this.showTitle = src.showTitle;
        this.showDate  = src.showDate;
        this.showSize  = src.showSize;
        this.showType  = src.showType;
        this.showPath  = src.showPath;
        this.showPages = src.showPages;
        this.showIcon  = src.showIcon;
        this.showTags  = src.showTags;
        this.showHidden = src.showHidden;
    }

    public boolean getShowDate() {
        return showDate;
    }
    public boolean getShowSize() {
        return showSize;
    }

    public boolean getShowType() {
        return showType;
    }
    public boolean getShowPath() {
        return showPath;
    }

    public boolean getShowIcon() {
        return showIcon;
    }

    public boolean getShowTags() {
        return showTags;
    }
    public boolean getShowPages() {
        return showPages;
    }

    public boolean getShowTitle() {
        return showTitle;
    }
}
