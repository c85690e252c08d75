package tts.text;

import android.util.SparseArray;

/**
 * Keeps the drawn pages of a text by index, made on demand by the subclass and dropped when they
 * leave the window [start, end] around the rows in view or when the text they show changes.
 */
public abstract class TextAdapter {
    private final SparseArray<TextPage> pages = new SparseArray<>();
    private int start = 0;
    private int end = Integer.MAX_VALUE;

    protected abstract int getItemCount();

    protected abstract int getItemLength(int index);

    protected abstract void notifyChanged();

    protected abstract TextPage createPage();

    protected abstract void onPageChanged();

    protected abstract int getPageOffset(int index);

    protected TextPage createItem() {
        return createPage();
    }

    protected int getCount() {
        return getItemCount();
    }

    public synchronized void setStart(int start) {
        this.start = Math.max(0, start);
        trim();
    }

    public synchronized void setEnd(int end) {
        this.end = end;
        trim();
    }

    private void trim() {
        for (int i = pages.size() - 1; i >= 0; i--) {
            int index = pages.keyAt(i);
            if (index < start || index > end) {
                pages.valueAt(i).recycle();
                pages.removeAt(i);
            }
        }
    }

    /** The page at index, made when not held yet; null outside the text. */
    public synchronized TextPage getPage(int index) {
        if (index < 0 || index >= getCount()) {
            return null;
        }
        TextPage page = pages.get(index);
        if (page == null) {
            page = createItem();
            if (page == null) {
                return null;
            }
            page.setRange(getPageOffset(index), getItemLength(index));
            pages.put(index, page);
        }
        return page;
    }

    /** Drops every page and tells the owner (outside the lock: the owner may wait on its drawing, which takes it). */
    public void clear() {
        clearPages();
        notifyChanged();
    }

    public synchronized void clearPages() {
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).recycle();
        }
        pages.clear();
    }

    /** Drops the pages that show any of the text [from, to). */
    public void clearRange(int from, int to, boolean notify) {
        synchronized (this) {
            for (int i = pages.size() - 1; i >= 0; i--) {
                TextPage page = pages.valueAt(i);
                if (page.overlaps(from, to)) {
                    page.recycle();
                    pages.removeAt(i);
                }
            }
        }
        if (notify) {
            notifyChanged();
        }
    }

    /** The pages showing [from, to) are drawn again with the new highlight. */
    public synchronized void highlightRange(int from, int to, boolean preview) {
        clearRange(from, to, false);
        onPageChanged();
    }
}
