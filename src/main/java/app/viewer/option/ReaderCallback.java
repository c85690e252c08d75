package app.viewer.option;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import app.config.ContextUtils;
import app.config.InputSource;

import com.alvario.easyview.ezview.BaseEzView;

import java.util.Locale;

/**
 * A base class with do-nothing defaults, so subclasses override only the hooks they need. Boolean
 * hooks return false unless overridden.
 */
public abstract class ReaderCallback implements render.PageRenderer {
    public Locale getLocale() {
        // The default is English, not the device locale.
        return Locale.ENGLISH;
    }

    public int getTextSize() {
        return 0;
    }

    public boolean isAutoScrollEnabled() {
        return false;
    }

    public boolean onTouchDown(MotionEvent e) { return false; }

    public boolean onZoneTouch(MotionEvent e, TapZone zone) {
        return false;
    }

    public boolean onCommandTouch(MotionEvent e, ActionCommand cmd) {
        return false;
    }

    public void onPauseView() {
    }

    public void onResumeView() {
    }

    public void onDialogDismiss() {}

    public boolean onBrightnessToggle(boolean b) {
        return false;
    }

    public void onPageStop() {
    }

    public int getRotation() {
        return 0;
    }

    public boolean isFullScreen() {
        return false;
    }

    public void onPageLayout(int digit, int totalDigit, boolean passwordProtected, boolean outlineAvailable) {
    }

    public void onDrawPage(int digit, int totalPage, boolean reflow, boolean keepZoom, Drawable img) {
    }

    public void onRefresh() {
    }

    public boolean onSingleTap(MotionEvent e) {
        return false;
    }

    public boolean onCommandGesture(MotionEvent e, ActionCommand cmd) {
        return false;
    }

    public boolean onTextSelect(String text, int minIndex, int maxIndex) {
        return false;
    }

    /** The book brings no font of its own, or it is off: the reader goes back to its chosen font. */
    public void onSaveState() {
    }

    /** The book brings its own font (msg is its file): the reader may switch the text to it. */
    public void onMessage(String msg) {
    }

    /**
     * Uses whichever activity ContextUtils reports as current.
     */
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return ContextUtils.getCurrentActivity();
    }

    /**
     * A release goes to onKeyUp and a press to onKeyDown; the volume-stream flag passes through
     * unchanged.
     */
    public boolean dispatchKey(boolean pressed, boolean fromVolumeControlStream) {
        if (!pressed) {
            return onKeyUp(fromVolumeControlStream);
        }
        return onKeyDown(fromVolumeControlStream);
    }

    public boolean onKeyDown(boolean fromVolumeControlStream) {
        return false;
    }

    public boolean onKeyUp(boolean fromVolumeControlStream) {
        return false;
    }

    public boolean onOpenFile(String file, int page) {
        return false;
    }
    public void onClose() {
    }

    public boolean onBookmarkSave(String file, String title, boolean syncEnabled) {
        return false;
    }

    public boolean onCommandLongPress(MotionEvent e, ActionCommand cmd) {
        return false;
    }

    public void onTitleChange(String title) {
    }

    public void onFolderChange(String path) {
    }

    /**
     * By default this supplies no bitmap, so callers get null unless it is overridden.
     */
    public Bitmap getPageBitmap(BaseEzView view, int page) {
        return null;
    }

    public boolean onTouchAction(MotionEvent e, InputSource src, PointerButton dir,
                TouchGesture touchType, boolean isScrap) {
        return false;
    }

    public boolean onLinkTap(MotionEvent e, String link) {
        return false;
    }

    public boolean onTextTap(final MotionEvent e, final String s, int s_offset, int e_offset) {
        return false;
    }

    /** Top of the content area (below the bars) in view pixels; 0 when the whole view is content. */
    public int getContentTop() {
        return 0;
    }

    /** Bottom of the content area in view pixels; 0 when the whole view is content. */
    public int getContentBottom() {
        return 0;
    }

    public boolean isTtsActive() {
        return false;
    }

    public void onFileOpened(String path) {
    }

    /** The page's background colours changed (outer, inner, dark, sampled automatically, from top and bottom). */
    public void onBackColorChanged(int outerColor, int innerColor, boolean dark, boolean fromAuto, boolean vertical) {
    }

    /** The page's background colours changed (top, bottom, sampled automatically, vertical edges). */
    public void onBackColorChanged(int topColor, int bottomColor, boolean fromAuto, boolean vertical) {
    }

    /** A page reported an info line to show. */
    public void onInfo(String info) {
    }

    /** A page reported an info line to keep. */
    public void onInfoSaved(String info) {
    }

    /** The background colours were set to fixed values: the page's background, as onPageLayout lays it. */
    public void setBackColors(int topColor, int bottomColor, boolean fromAuto, boolean vertical) {
        onPageLayout(topColor, bottomColor, fromAuto, vertical);
    }

    /** A long press on the text of a file; true when the reader took it. */
    public boolean onTextLongPress(MotionEvent e, String path) {
        return false;
    }

    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    /** The view finished with its text (the reader saves its position). */
    public void onFinish() {
    }

    /** The view dropped its file (the reader clears its file state). */
    public void onFileReset(String path) {
    }

    /** The page colours changed (the reader recolours its bars and background). */
    public void onColorChanged(int start, int end, boolean first, boolean second) {
    }

    /** The text view's wheel step (the image view calls onBrightnessToggle for it). */
    @Override
    public void scroll(boolean forward) {
        onBrightnessToggle(forward);
    }

    /** The text view's page colours (the image view calls setBackColors for them). */
    @Override
    public void setBackgroundColors(int front, int back, boolean image, boolean redraw) {
        onColorChanged(front, back, image, redraw);
    }

    @Override
    public void clearBackground() {
    }

    /** The user touched the page (the viewer keeps its page lock). */
    public void onUserInteraction() {
    }
}
