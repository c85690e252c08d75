/*
 * Zooms by scaling and panning the drawn rows rather than resizing them. Each touch goes to the
 * GestureListener's onTouch first, then to the pinch detector (only while zoom is enabled), then
 * to the gesture detector, and last to RecyclerView's own scrolling. A pinch updates the scale and
 * both offsets, but a drag while zoomed moves only offsetX, because vertical movement stays with
 * RecyclerView's scrolling. dispatchDraw applies the offsets and scale to every child it draws,
 * and clampOffsets keeps the scaled content covering the view.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The vertical page list of webtoon mode: a RecyclerView that can be pinched to zoom and panned
 * while zoomed, and that reports the touches it sees to one GestureListener.
 */
public class WebtoonRecyclerView extends RecyclerView {

    /** Touches on the list; each returns true when it used the event. */
    public abstract static class GestureListener {
        /**
         * Each default returns false, so a subclass overrides only the touches it needs.
         */
        public boolean onDown(MotionEvent ev) { return false; }

        public boolean onTouch(MotionEvent ev) { return false; }

        /**
         * Its result is dropped, because the gesture detector's long press returns nothing.
         */
        public boolean onLongPress(MotionEvent ev) { return false; }

        public boolean onSingleTapConfirmed(MotionEvent ev) { return false; }

        public boolean onSingleTapUp(MotionEvent ev) { return false; }

        public boolean onScroll(MotionEvent down, MotionEvent ev, float distX, float distY) { return false; }

        /**
         * Called after every scroll of the list with that scroll's step in pixels.
         */
        public void onScrollChanged(int dx, int dy) { }
    }

    /**
     * The zoom's upper bound; onScale keeps the lower bound at 1, so the content never gets
     * smaller than the view.
     */
    private static final float MAX_SCALE = 4f;

    private GestureListener listener;
    private boolean zoomEnabled = true;
    private boolean disableUserTouch = false;
    private float scale = 1f;
    /**
     * After clampOffsets each offset lies between the view size minus the scaled size and 0; for
     * example, width 1000 at scale 2 allows -1000 to 0.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;
    /** Set while a pinch runs and until the touch that ended it is over. */
    private boolean scaling = false;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public WebtoonRecyclerView(Context context) {
        this(context, null);
    }

    public WebtoonRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebtoonRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Set even when the pinch is refused, so handleTap still treats the touch as a
                // pinch; returning false makes the detector ignore the rest of the gesture.
                scaling = true;
                return zoomEnabled;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With scale 1, offsetX 0, focus 500 and factor 2, next is 2 and offsetX becomes
                // 500 - 500 * 2 = -500, so content point 500 still sits under x 500.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // The point under the fingers stays in place.
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * next / scale;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * next / scale;
                scale = next;
                clampOffsets();
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener != null && listener.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) listener.onLongPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener != null && listener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener != null && listener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float distX, float distY) {
                // Pans only while zoomed and not during a pinch, and moves only offsetX; the
                // listener still hears every scroll.
                if (scale > 1f && !scaling) {
                    offsetX -= distX;
                    clampOffsets();
                    invalidate();
                }
                return listener != null && listener.onScroll(down, e, distX, distY);
            }
        });
    }

    public void setOnListener(GestureListener listener) {
        this.listener = listener;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        // Turning zoom off also drops any zoom already in effect.
        if (!enabled) resetState();
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setDisableUserTouch(boolean disable) {
        disableUserTouch = disable;
    }

    public float getScale() {
        return scale;
    }

    /** True when the tap belongs to a pinch, so it is not taken as a tap on a page. */
    public boolean handleTap() {
        // Stays true after the pinch's fingers lift, until the next ACTION_DOWN clears it in
        // onTouchEvent.
        return scaling;
    }

    /** Back to no zoom. */
    public void resetState() {
        scale = 1f;
        offsetX = 0f;
        offsetY = 0f;
        scaling = false;
        invalidate();
    }

    private void clampOffsets() {
        // Before layout the width is 0, so the bound is 0 and the offsets are pinned at 0.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        offsetX = Math.min(0f, Math.max(minX, offsetX));
        offsetY = Math.min(0f, Math.max(minY, offsetY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning false here and in onTouchEvent lets child views still get touches, while the
        // list neither scrolls nor reports gestures.
        if (disableUserTouch) return false;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (disableUserTouch) return false;
        // The listener sees each touch first, but its answer does not keep the event from the
        // detectors.
        boolean used = listener != null && listener.onTouch(e);
        if (zoomEnabled) scaleDetector.onTouchEvent(e);
        used |= gestureDetector.onTouchEvent(e);
        // Cleared after the detectors have run, so a new touch starts out as a non-pinch.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) scaling = false;
        // During a pinch RecyclerView never sees the event, so the list does not scroll under the
        // fingers.
        if (scaleDetector.isInProgress()) return true;
        return super.onTouchEvent(e) || used;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (listener != null) listener.onScrollChanged(dx, dy);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The unzoomed case draws straight through without saving the canvas.
        if (scale == 1f) {
            super.dispatchDraw(canvas);
            return;
        }
        canvas.save();
        // Translating before scaling keeps the offsets in screen pixels, matching the focus
        // arithmetic in onScale.
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
