package tts.text;

import android.graphics.Bitmap;

/**
 * One cached page (or half page) of laid-out text drawn into a bitmap, with the span of the text
 * it shows.
 */
public abstract class TextPage {
    protected Bitmap bitmap;
    /** A whole text height per page; otherwise half of it. */
    protected boolean fullSize = true;
    protected int offset, length;
    private boolean ready;

    /** The page's text is drawn into its bitmap. */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    protected Bitmap createBitmap(int width, int height) {
        bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    public void setRange(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    /** How many characters of the text the page shows. */
    public int getLength() {
        return length;
    }

    public boolean overlaps(int start, int end) {
        return offset < end && start < offset + length;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
