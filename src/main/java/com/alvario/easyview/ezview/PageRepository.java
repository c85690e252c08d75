package com.alvario.easyview.ezview;

import android.content.Context;

import app.config.ContextUtils;
import app.viewer.FileBrowser;

/** The open book's image markers as the text layout reads them: the entry each names and its title. */
public final class PageRepository {
    private static final PageRepository instance = new PageRepository();

    public static PageRepository getInstance() {
        return instance;
    }

    /** The title of the book entry an image marker names, "" when the book has none. */
    public String findTitle(String id) {
        return loadTitle(ContextUtils.getCurrentAppContext(), findTarget(id));
    }

    /** The book entry an image marker names, "" when it names none. */
    public String findTarget(String id) {
        return FileBrowser.getDocument().lookupPath(id);
    }

    public String loadTitle(Context context, String entry) {
        return FileBrowser.getDocument().findDisplayName(context, entry);
    }
}
