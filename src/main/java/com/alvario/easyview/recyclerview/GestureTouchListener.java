/*
 * Turns two- and three-finger taps on a RecyclerView into callbacks, chosen by finger count and by
 * which half of the list the last finger point lies in. onInterceptTouchEvent sees every event
 * until it returns true, which happens once a second finger is down. From then on RecyclerView
 * routes the gesture's events to onTouchEvent. That method acts on the first finger lift and
 * compares startPoint and currentPoint as onInterceptTouchEvent last recorded them. Both methods
 * share the two points and maxPointerCount. Settings are re-read from MyApp.settings on each
 * event, and any exception is swallowed.
 */
package com.alvario.easyview.recyclerview;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;

import app.config.ContextUtils;
import app.config.GestureConfig;

public class GestureTouchListener implements RecyclerView.OnItemTouchListener {
    protected final GestureCallback listener;
    protected final GestureConfig helper;
    /**
     * (-1, -1) holds until the first ACTION_DOWN sets a real start point.
     */
    protected final PointF startPoint = new PointF(-1.0f, -1.0f);
    protected final PointF currentPoint = new PointF(-1.0f, -1.0f);

    /**
     * Largest number of pointers seen in the current gesture; reset on ACTION_DOWN, and by
     * onTouchEvent on a later finger lift.
     */
    private int maxPointerCount = 0;

    private boolean isGestureEnabled() {
        // Either setting keeps the listener active; onTouchEvent then checks them separately to
        // pick a callback.
        return MyApp.settings.isGestureListEnabled() || MyApp.settings.isThreeFingerActionEnabled();
    }


    abstract public static class GestureCallback {
        public abstract void onSwipeUp();

        public abstract void onSwipeDown();

        public abstract void onTwoFingerSwipeUp();

        public abstract void onTwoFingerSwipeDown();

        /**
         * Empty by default, so only subclasses that use the three-finger action need to override
         * it.
         */
        public void onMultiFingerGesture(int pointerCount, boolean isLowerHalf) {
        }
    }

    public GestureTouchListener(@NonNull GestureCallback listener) {
        this.listener = listener;
        this.helper = new GestureConfig(ContextUtils.getCurrentAppContext());
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
        try {
            // With both settings off, events are still intercepted once two fingers are down, but
            // nothing is dispatched.
            if (!isGestureEnabled()) return;

            final int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_POINTER_UP) {
                if (maxPointerCount < event.getPointerCount()) maxPointerCount = event.getPointerCount();
                // The pointer count on ACTION_POINTER_UP still includes the lifting finger. For a
                // two-finger tap the first lift sees 2 == max 2 and is checked. For three fingers
                // the first lift sees 3 == 3, and the second lift sees 2 != 3, so max drops to 0.
                if (maxPointerCount == event.getPointerCount()) {
                    if (maxPointerCount == 2 || maxPointerCount == 3) {
                        // Distances are truncated to whole pixels before the slop test.
                        int distance_h = (int) Math.abs(startPoint.x - currentPoint.x);
                        int distance_v = (int) Math.abs(startPoint.y - currentPoint.y);

                        // Passes only when both axes stayed within touchSlop, so movement along
                        // either axis cancels the tap.
                        if (distance_h <= GestureConfig.touchSlop && distance_v <= GestureConfig.touchSlop) {
                            // Moving the start to this point makes any later check in the same
                            // gesture measure from here.
                            startPoint.x = currentPoint.x;
                            startPoint.y = currentPoint.y;
                            // Example: with a list 800 px tall, a last point at y = 500 is past
                            // 400, so it counts as the lower half and two fingers call
                            // onTwoFingerSwipeDown.
                            boolean isLowerHalf = currentPoint.y > rv.getHeight() / 2.0f;

                            // With list gestures on, three fingers go to onSwipeUp or onSwipeDown,
                            // so onMultiFingerGesture is reached only when list gestures are off
                            // and the three-finger action is on.
                            if (MyApp.settings.isGestureListEnabled()) {
                                if (maxPointerCount == 2) {
                                    if (!isLowerHalf) {
                                        if (listener != null) listener.onTwoFingerSwipeUp();
                                    } else {
                                        if (listener != null) listener.onTwoFingerSwipeDown();
                                    }
                                } else {
                                    if (!isLowerHalf) {
                                        if (listener != null) listener.onSwipeUp();
                                    } else {
                                        if (listener != null) listener.onSwipeDown();
                                    }
                                }
                            }
                            else if (maxPointerCount == 3 && MyApp.settings.isThreeFingerActionEnabled()) {
                                if (listener != null) {
                                    listener.onMultiFingerGesture(maxPointerCount, isLowerHalf);
                                }
                            }
                        }
                    }
                }
                else maxPointerCount = 0;
            }
        } catch (Exception ignord) {}
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
        try {
            int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture starts from zero fingers and from a start point at the first
                    // touch.
                    maxPointerCount = 0;
                    startPoint.set(event.getX(), event.getY());
                    currentPoint.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (maxPointerCount < event.getPointerCount()) maxPointerCount = event.getPointerCount();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (maxPointerCount < event.getPointerCount()) maxPointerCount = event.getPointerCount();
                    // The lift point becomes currentPoint; the GestureConfig instance gets both
                    // points only on the lift whose count equals the maximum.
                    currentPoint.set(event.getX(), event.getY());
                    if (maxPointerCount == event.getPointerCount()) {
                        helper.track(currentPoint, startPoint);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentPoint.set(event.getX(), event.getY());
                    break;
            }

            // Single-finger touches return false, so normal scrolling and item clicks keep
            // working.
            return maxPointerCount >= 2;

        } catch (Exception ignord) {}

        // Reached only when an exception was thrown above; the gesture is then not intercepted.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Not implemented
    }
}
