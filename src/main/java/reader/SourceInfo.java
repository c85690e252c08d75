package reader;

import app.viewer.option.ViewLayout;

/** A file or source key with the view layout the viewer opens it in. */
public class SourceInfo {
    private final String key;
    private final ViewLayout option;

    public SourceInfo(String key, ViewLayout option) {
        this.key = key;
        this.option = option;
    }

    public ViewLayout getOption() {
        return option;
    }
}
