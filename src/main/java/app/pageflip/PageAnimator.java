package app.pageflip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alvario.easyview.ezview.BaseEzView;

import app.reader.settings.PageTurnEffect;

/**
 * One page turn of a viewer: slides from the page shown to the next one, frame by frame on the
 * view's animation clock. While it runs, the view's onDraw hands the canvas to draw().
 */
public class PageAnimator {
    private final PageTurnEffect effect;
    private final BaseCurlView curl;
    private boolean running;

    public PageAnimator(PageTurnEffect effect, Activity activity, BaseEzView view, Bitmap fromBitmap, Bitmap toBitmap, boolean fade) {
        this.effect = effect;
        this.curl = new SlideTransitionView(activity, view, fromBitmap, toBitmap, fade);
    }

    public PageTurnEffect getEffect() {
        return effect;
    }

    /** Starts the turn; forward slides to the left. onDone runs when the new page is fully in. */
    public void start(boolean forward, boolean reverse, Runnable onDone) {
        running = true;
        curl.startTransition(forward, reverse, () -> {
            running = false;
            curl.release();
            curl.getView().postInvalidate();
            if (onDone != null) onDone.run();
        });
    }

    public boolean isRunning() {
        return running;
    }

    /** Draws the turn's frame; false once it is over, so the view draws its own page. */
    public boolean draw(Canvas canvas) {
        return curl.isReady() && curl.drawFrame(canvas);
    }

    /** Stops the turn where it is; onDone is not run. */
    public void cancel() {
        running = false;
        curl.stopAnimation();
        curl.release();
    }

    /** Ends a running turn at once (a new one is about to start). */
    public void finish() {
        if (running) cancel();
    }

    /** Makes the animator ready for the next turn. */
    public void begin() {
        running = false;
    }
}
