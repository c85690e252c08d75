/*
 * Keeps one Matrix that maps the drawable onto the view: fitImageToView resets it to the centred,
 * aspect-preserving fit, and each zoom, drag and fling step post-multiplies it before fixTrans
 * pulls it back in bounds. normalizedScale is the zoom relative to that fit, so the displayed
 * image size is fitWidth or fitHeight times it. Touch events pass through BaseTouchListener, which
 * feeds the tap, scale and fling detectors, pans on drag, applies the matrix, then hands the event
 * to the user's listener. Zoom requests made before layout or before a drawable is set are parked
 * and replayed from setImageDrawable or onSizeChanged.
 */
package com.alvario.easyview.imageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import app.reader.settings.PageType;
import app.viewer.option.ActionCommand;
import app.viewer.option.TouchGesture;

import app.config.PointerInfo;

/**
 * Image view the readers draw on: the drawable is fitted into the view (zoom 1), then zoomed
 * between a minimum and a maximum by pinch or by code, panned by drag and fling, and kept inside
 * the view. Touch runs through the view's own listener first; a listener set with
 * setOnTouchListener gets each event after it.
 */
public class ImageViewBase extends AppCompatImageView {

    /** What the current touch is doing. */
    public enum State {
        /**
         * No gesture in progress; a down switches to DRAG while zoom is enabled.
         */
        NONE,
        /**
         * Set on each down while zoom is enabled; moves pan the image only in this state.
         */
        DRAG,
        ZOOM,
        /**
         * Set when a pinch ends; it holds until the final up, so the fingers left after a pinch do
         * not start a pan.
         */
        ZOOM_END,
        /**
         * Set while a Fling runnable moves the image; a new down, stopScrolling or the fling's end
         * returns to NONE.
         */
        FLING,
        /**
         * Counted as scaling by isScaling.
         */
        ANIMATE_ZOOM
    }

    /** Fingers held beyond the first in a multi-finger gesture. */
    public enum FingerCount {
        /**
         * Stays NONE until setFingerCount sees two or more fingers in the same touch.
         */
        NONE,
        TWO,
        THREE
    }

    /** Edge the image is being pulled against during a drag. */
    public enum EdgeState {
        /**
         * Reset at the start of each drag step and on up or cancel; dragBy sets another value only
         * when the image already sits at that edge.
         */
        NONE,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /** Told after every change of zoom or position. */
    public interface ZoomListener {
        /**
         * Called after each pinch step, each setScrollRatio, each fling frame and each touch
         * event, moved or not.
         */
        void onMove();
    }

    /** Fling and page-scroll motion over an OverScroller. */
    public static class Scroller {
        /**
         * This wrapper only delegates; the view's own fling runs through Fling, which keeps its
         * own OverScroller.
         */
        private final OverScroller scroller;

        public Scroller(Context context) {
            scroller = new OverScroller(context);
        }

        public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }

        public boolean isFinished() {
            return scroller.isFinished();
        }

        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }

        public int getCurrX() {
            return scroller.getCurrX();
        }

        public int getCurrY() {
            return scroller.getCurrY();
        }
    }

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, shared by all methods; each one reads the matrix into it
     * afresh before use.
     */
    private final float[] values = new float[9];
    /**
     * Pointer position at the previous drag event; each move pans by the difference.
     */
    private final PointF last = new PointF();
    private final PointerInfo mouse = new PointerInfo();
    /**
     * Zoom relative to the fitted size: 1 is fitted, 2 shows the image twice as wide and high.
     * Only scaleImage keeps it within minScale and maxScale; fitImageToView sets it back to 1.
     */
    private float normalizedScale = 1f;
    private float minScale = 1f;
    private float maxScale = 3f;
    /**
     * Only stored and returned here.
     */
    private float normalZoom = 1f;
    private boolean zoomEnabled = true;
    /**
     * True once the current drag moved by a non-zero step; isPanning uses it to tell a pan from a
     * press.
     */
    private boolean moved = false;
    private int fingerCount = 0;
    protected State touchState = State.NONE;
    /** Kind of page the view shows; set by each reader. */
    protected PageType pageType = PageType.IMAGE;
    /** Set when a long-press command took the current touch. */
    protected boolean touchHandled = false;
    protected AppCompatActivity rootActivity;
    /** When the current press began, 0 while none is timed. */
    protected long pressTime = 0L;
    /** Lines or pages one scroll step moves. */
    protected int scrollStep = 1;
    /**
     * Written after the user listener has run, so during that call it still holds the previous
     * event's state.
     */
    private State lastState = State.NONE;
    /**
     * renderState and dragState are only stored and returned here.
     */
    private State renderState = State.NONE;
    private State dragState = State.NONE;
    protected EdgeState edgeState = EdgeState.NONE;
    protected int viewWidth;
    protected int viewHeight;
    /** Size of the drawable as fitted at zoom 1. */
    private float fitWidth;
    private float fitHeight;
    /**
     * Scale, focusX and focusY of a setZoom call that came too early; null once applied.
     */
    private float[] pendingZoom;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector flingDetector;
    private Fling fling;
    /**
     * The listener given to setOnTouchListener; it runs after this view's own handling and its
     * result is returned for the event.
     */
    private OnTouchListener userTouchListener;
    /**
     * Null until setOnDoubleTapListener; each call there replaces the detector.
     */
    private GestureDetector tapDetector;
    protected FingerCount fingerMode = FingerCount.NONE;
    private ZoomListener zoomListener;

    public ImageViewBase(Context context) {
        super(context);
        init(context);
    }

    public ImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling starts only from a drag with zoom enabled; a running fling is stopped
                // first so its runnable quits at its next frame. The return value is not used by
                // BaseTouchListener.
                if (touchState == State.DRAG && zoomEnabled) {
                    stopScrolling();
                    fling = new Fling((int) velocityX, (int) velocityY);
                    setState(State.FLING);
                    postOnAnimation(fling);
                }
                return false;
            }
        });
        // The matrix scale type makes the view draw with the matrix given to setImageMatrix.
        super.setScaleType(ScaleType.MATRIX);
        // Goes to the superclass because setOnTouchListener is overridden to store only the user's
        // listener; this keeps BaseTouchListener installed.
        super.setOnTouchListener(new BaseTouchListener());
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    /** Taps and double taps of every touch, zoomed or not, go to the listener. */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
        tapDetector.setOnDoubleTapListener(listener);
    }

    public void setOnTouchImageViewListener(ZoomListener listener) {
        zoomListener = listener;
    }

    // ---- state ----

    public State getState() {
        return touchState;
    }

    public void setState(State state) {
        this.touchState = state;
    }

    /** The state the previous touch event left. */
    public State getLastState() {
        return lastState;
    }

    public State getRenderState() {
        return renderState;
    }

    public void setRenderState(State state) {
        renderState = state;
    }

    public State getDragState() {
        return dragState;
    }

    public void setDragState(State state) {
        dragState = state;
    }

    public void resetTouchState() {
        setState(State.NONE);
        edgeState = EdgeState.NONE;
        moved = false;
    }

    public AppCompatActivity getRootActivity() {
        return rootActivity;
    }

    public void setRootActivity(AppCompatActivity activity) {
        rootActivity = activity;
    }

    /**
     * Hook for a reader to act on a tap resolved to a command; true when it consumed the tap.
     */
    protected boolean handleTapAction(MotionEvent event, ActionCommand action) {
        return false;
    }

    /** The command a gesture maps to; the plain view maps none. */
    protected ActionCommand resolveTouch(TouchGesture gesture, MotionEvent event) {
        return ActionCommand.NONE;
    }

    public boolean isZoomable() {
        return zoomEnabled;
    }

    /** Stops timing the current press. */
    protected void cancelTimer() {
        pressTime = 0L;
    }

    /** Drops what the current touch was doing, so its remaining events start nothing. */
    protected void cancelPendingGesture() {
        stopScrolling();
        resetTouchState();
    }

    public PointerInfo getMouse() {
        return mouse;
    }

    public int getFingerCount() {
        return fingerCount;
    }

    public void setFingerCount(MotionEvent event) {
        if (event == null) return;
        // The fingers of this event, the lifted one included (a tap's release counts one).
        fingerCount = event.getPointerCount();
        // The most fingers of the touch so far; the viewer resets it once it handled the touch.
        if (fingerCount >= 3) fingerMode = FingerCount.THREE;
        else if (fingerCount == 2 && fingerMode == FingerCount.NONE) fingerMode = FingerCount.TWO;
    }

    public boolean isScaling() {
        return touchState == State.ZOOM || touchState == State.ANIMATE_ZOOM;
    }

    public boolean isPanning() {
        return touchState == State.DRAG && moved;
    }

    public boolean isTouchTop(MotionEvent event) {
        // Thirds of the view: with a height of 900, y below 300 is top and y above 600 is bottom;
        // the middle third is neither.
        return event.getY() < getHeight() / 3f;
    }

    public boolean isTouchBottom(MotionEvent event) {
        return event.getY() > getHeight() * 2f / 3f;
    }

    public boolean isTouchLeft(MotionEvent event) {
        return event.getX() < getWidth() / 3f;
    }

    public boolean isTouchRight(MotionEvent event) {
        return event.getX() > getWidth() * 2f / 3f;
    }

    // ---- zoom ----

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public float getCurrentZoom() {
        return normalizedScale;
    }

    /** The zoom the view rests at, against which getCurrentZoom tells a zoomed-in view. */
    public float getCurZoom() {
        return normalZoom;
    }

    public void setNormalZoom(float zoom) {
        normalZoom = zoom;
    }

    public void setMinZoom(float min) {
        minScale = min;
    }

    public void setMaxZoom(float max) {
        maxScale = max;
    }

    public void setZoom(float scale) {
        setZoom(scale, 0.5f, 0.5f);
    }

    /**
     * Zooms to scale (1 = fitted) with the view centred on focusX, focusY, fractions of the image
     * width and height. Before the view is laid out the request waits for onSizeChanged.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        // Without a size or a drawable the fit cannot be computed, so the request is parked.
        if (viewWidth == 0 || viewHeight == 0 || getDrawable() == null) {
            pendingZoom = new float[]{scale, focusX, focusY};
            return;
        }
        pendingZoom = null;
        // Refitting resets the zoom to 1, so scale / normalizedScale equals scale; scaleImage then
        // clamps it to minScale..maxScale around the view centre.
        fitImageToView();
        scaleImage(scale / normalizedScale, viewWidth / 2f, viewHeight / 2f);
        // Example: view 1000 wide, fitWidth 1000, scale 2 and focusX 0.5 give an image 2000 wide
        // and a translation of 500 − 1000 = −500, which is in bounds.
        setScrollRatio(focusX, focusY);
    }

    /** Centre of the view as fractions of the image width and height. */
    public PointF getScrollPosition() {
        Drawable drawable = getDrawable();
        if (drawable == null) return null;
        matrix.getValues(values);
        // Mirrors setScrollRatio; null when there is no drawable or no fitted size yet.
        float imageWidth = fitWidth * normalizedScale, imageHeight = fitHeight * normalizedScale;
        if (imageWidth <= 0 || imageHeight <= 0) return null;
        // Example: translation −500, view 1000, image 2000 give (500 + 500) / 2000 = 0.5.
        float x = (viewWidth / 2f - values[Matrix.MTRANS_X]) / imageWidth;
        float y = (viewHeight / 2f - values[Matrix.MTRANS_Y]) / imageHeight;
        return new PointF(x, y);
    }

    /** Moves the image so the view centres on x, y (fractions of the image), kept in bounds. */
    public void setScrollRatio(float x, float y) {
        if (getDrawable() == null) return;
        matrix.getValues(values);
        float imageWidth = fitWidth * normalizedScale, imageHeight = fitHeight * normalizedScale;
        values[Matrix.MTRANS_X] = viewWidth / 2f - x * imageWidth;
        values[Matrix.MTRANS_Y] = viewHeight / 2f - y * imageHeight;
        matrix.setValues(values);
        // Bounds win over the request: x = 0 asks for a translation of viewWidth / 2, which
        // fixTrans pulls back to 0, so the left edge is shown rather than centred.
        fixTrans();
        setImageMatrix(matrix);
        notifyMove();
    }

    public void stopScrolling() {
        if (fling != null) {
            fling.cancel();
            fling = null;
        }
        // Only the fling state is cleared, so a drag or zoom in progress keeps its state.
        if (touchState == State.FLING) setState(State.NONE);
    }

    public void abortFling() {
        // Only finishes the scroller; the Fling stays set, and its next frame sees it finished and
        // leaves FLING.
        if (fling != null) fling.scroller.forceFinished(true);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float imageWidth = fitWidth * normalizedScale;
        // An image narrower than the view cannot scroll. A 1-pixel slack counts a near-edge image
        // as at the edge: view 1000, image 2000, translation −999.5 give 999.5 + 1000 + 1 ≥ 2000,
        // so no further scroll right.
        if (imageWidth < viewWidth) return false;
        // A negative direction asks about the left edge, reached once the translation is −1 or
        // more.
        if (x >= -1 && direction < 0) return false;
        return !(Math.abs(x) + viewWidth + 1 >= imageWidth && direction > 0);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        matrix.getValues(values);
        float y = values[Matrix.MTRANS_Y];
        float imageHeight = fitHeight * normalizedScale;
        if (imageHeight < viewHeight) return false;
        if (y >= -1 && direction < 0) return false;
        return !(Math.abs(y) + viewHeight + 1 >= imageHeight && direction > 0);
    }

    // ---- layout ----

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable gets a fresh fit at zoom 1; a parked zoom is then applied.
        refit();
        if (pendingZoom != null) setZoom(pendingZoom[0], pendingZoom[1], pendingZoom[2]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes are stored before refit, which needs them.
        viewWidth = w;
        viewHeight = h;
        refit();
        if (pendingZoom != null) setZoom(pendingZoom[0], pendingZoom[1], pendingZoom[2]);
    }

    private void refit() {
        if (viewWidth == 0 || viewHeight == 0) return;
        fitImageToView();
    }

    /** Back to zoom 1: the drawable fitted and centred in the view. */
    private void fitImageToView() {
        Drawable drawable = getDrawable();
        // With no drawable, or one reporting no intrinsic size, the matrix becomes identity and
        // fitWidth and fitHeight keep their earlier values.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            matrix.reset();
            setImageMatrix(matrix);
            return;
        }
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        // The fit keeps the aspect ratio: view 1080×1920 and drawable 2000×1000 give scale 0.54, a
        // 1080×540 fit and a vertical offset of 690 to centre it.
        float scale = Math.min(viewWidth / dw, viewHeight / dh);
        fitWidth = dw * scale;
        fitHeight = dh * scale;
        normalizedScale = 1f;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - fitWidth) / 2f, (viewHeight - fitHeight) / 2f);
        setImageMatrix(matrix);
    }

    private void scaleImage(float factor, float focusX, float focusY) {
        float origScale = normalizedScale;
        normalizedScale *= factor;
        // When the result passes a bound, factor is recomputed so the matrix lands on the bound
        // exactly: at 2.5 with max 3, a factor of 1.5 would give 3.75, so it becomes 3 / 2.5 =
        // 1.2.
        if (normalizedScale > maxScale) {
            normalizedScale = maxScale;
            factor = maxScale / origScale;
        } else if (normalizedScale < minScale) {
            normalizedScale = minScale;
            factor = minScale / origScale;
        }
        // scaleImage does not call notifyMove; its callers tell the listener themselves.
        matrix.postScale(factor, factor, focusX, focusY);
        fixTrans();
        setImageMatrix(matrix);
    }

    /** Keeps the image inside the view; a side smaller than the view is centred. */
    private void fixTrans() {
        matrix.getValues(values);
        float imageWidth = fitWidth * normalizedScale, imageHeight = fitHeight * normalizedScale;
        float dx = fixDelta(values[Matrix.MTRANS_X], viewWidth, imageWidth);
        float dy = fixDelta(values[Matrix.MTRANS_Y], viewHeight, imageHeight);
        if (dx != 0 || dy != 0) matrix.postTranslate(dx, dy);
    }

    private static float fixDelta(float trans, float viewSize, float contentSize) {
        // A side no larger than the view is centred: view 1000, content 600, translation 100 give
        // (400 / 2) − 100 = 100, moving it to 200.
        if (contentSize <= viewSize) return (viewSize - contentSize) / 2f - trans;
        // A larger side keeps its translation between viewSize − contentSize and 0, so no gap
        // opens at either edge.
        float min = viewSize - contentSize;
        if (trans < min) return min - trans;
        if (trans > 0) return -trans;
        return 0;
    }

    private void notifyMove() {
        if (zoomListener != null) zoomListener.onMove();
    }

    // ---- touch ----

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!zoomEnabled) return false;
            setState(State.ZOOM);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            notifyMove();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            setState(State.ZOOM_END);
        }
    }

    private class BaseTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pointer info and finger count are updated for each event before any gesture
            // handling, so the user listener sees them current.
            mouse.update(event);
            setFingerCount(event);
            // Taps reach the tap detector even when zoom is disabled.
            if (tapDetector != null) tapDetector.onTouchEvent(event);
            if (zoomEnabled) {
                // The detectors run first, so a pinch that begins on this event sets ZOOM and
                // skips the drag handling, and the up that ends in a fling leaves FLING in place
                // instead of being reset.
                scaleDetector.onTouchEvent(event);
                flingDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());
                // During ZOOM or ZOOM_END pointer moves do not pan.
                if (touchState == State.NONE || touchState == State.DRAG || touchState == State.FLING) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            touchHandled = false;
                            last.set(curr);
                            // A down cancels a running fling (cancel sets NONE) before the state
                            // becomes DRAG.
                            if (fling != null) fling.cancel();
                            moved = false;
                            setState(State.DRAG);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (touchState == State.DRAG) {
                                float dx = curr.x - last.x, dy = curr.y - last.y;
                                if (dx != 0 || dy != 0) moved = true;
                                dragBy(dx, dy);
                                last.set(curr.x, curr.y);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        // Lifting any finger ends the drag; panning resumes only with a new down.
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (touchState == State.DRAG) setState(State.NONE);
                            edgeState = EdgeState.NONE;
                            break;
                        default:
                            break;
                    }
                } else if (touchState == State.ZOOM_END && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    setState(State.NONE);
                }
                // dragBy only changes the matrix; it is pushed to the view here once per event.
                setImageMatrix(matrix);
            }
            // Without a user listener the event counts as handled.
            boolean handled = userTouchListener == null || userTouchListener.onTouch(v, event);
            lastState = touchState;
            // The zoom listener is told on each event, whether or not the image moved.
            notifyMove();
            return handled;
        }
    }

    /**
     * Subclasses calling dragBy must call setImageMatrix afterwards themselves.
     */
    protected void dragBy(float dx, float dy) {
        matrix.getValues(values);
        float imageWidth = fitWidth * normalizedScale, imageHeight = fitHeight * normalizedScale;
        // Panning is dropped on an axis where the image fits the view.
        if (imageWidth <= viewWidth) dx = 0;
        if (imageHeight <= viewHeight) dy = 0;
        float tx = values[Matrix.MTRANS_X], ty = values[Matrix.MTRANS_Y];
        edgeState = EdgeState.NONE;
        // Only one edge is recorded, horizontal before vertical: dragging right (dx > 0) while the
        // left edge already sits at the view's left (tx ≥ 0) gives LEFT.
        if (dx > 0 && tx >= 0 && imageWidth > viewWidth) edgeState = EdgeState.LEFT;
        else if (dx < 0 && tx <= viewWidth - imageWidth && imageWidth > viewWidth) edgeState = EdgeState.RIGHT;
        else if (dy > 0 && ty >= 0 && imageHeight > viewHeight) edgeState = EdgeState.TOP;
        else if (dy < 0 && ty <= viewHeight - imageHeight && imageHeight > viewHeight) edgeState = EdgeState.BOTTOM;
        matrix.postTranslate(dx, dy);
        // fixTrans clamps any overshoot of this step.
        fixTrans();
    }

    /** Carries a fling on until the scroller stops or the image reaches its bounds. */
    private class Fling implements Runnable {
        final OverScroller scroller;
        int currX, currY;

        Fling(int velocityX, int velocityY) {
            scroller = new OverScroller(getContext());
            matrix.getValues(values);
            int startX = (int) values[Matrix.MTRANS_X], startY = (int) values[Matrix.MTRANS_Y];
            float imageWidth = fitWidth * normalizedScale, imageHeight = fitHeight * normalizedScale;
            int minX, maxX, minY, maxY;
            // On an axis where the image is larger the translation may run from view size − image
            // size to 0; otherwise min and max equal the start, so that axis does not move.
            if (imageWidth > viewWidth) {
                minX = viewWidth - (int) imageWidth;
                maxX = 0;
            } else {
                minX = maxX = startX;
            }
            if (imageHeight > viewHeight) {
                minY = viewHeight - (int) imageHeight;
                maxY = 0;
            } else {
                minY = maxY = startY;
            }
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            currX = startX;
            currY = startY;
        }

        void cancel() {
            setState(State.NONE);
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            // At the end only a FLING state is cleared; a drag or zoom begun meanwhile is left
            // alone.
            if (scroller.isFinished() || !scroller.computeScrollOffset()) {
                if (touchState == State.FLING) setState(State.NONE);
                return;
            }
            int newX = scroller.getCurrX(), newY = scroller.getCurrY();
            // Applies the step since the last frame rather than an absolute position, so other
            // changes made to the matrix during the fling are kept.
            matrix.postTranslate(newX - currX, newY - currY);
            currX = newX;
            currY = newY;
            fixTrans();
            setImageMatrix(matrix);
            notifyMove();
            // Runs again on the next animation frame until the scroller finishes.
            postOnAnimation(this);
        }
    }
}
