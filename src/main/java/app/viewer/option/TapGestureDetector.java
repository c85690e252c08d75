/*
 * A GestureDetector subclass whose overrides all pass straight to the superclass, so it detects
 * gestures as the platform detector does. Its one addition is disableDoubleTap.
 */
package app.viewer.option;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapGestureDetector extends GestureDetector {

    public TapGestureDetector(Context context, OnGestureListener listener) {
        super(context, listener);
    }

    @Override
    public boolean isLongpressEnabled() {
        return super.isLongpressEnabled();
    }

    @Override
    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
        super.setIsLongpressEnabled(isLongpressEnabled);
    }

    @Override
    public void setContextClickListener(OnContextClickListener onContextClickListener) {
        super.setContextClickListener(onContextClickListener);
    }

    @Override
    public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
        super.setOnDoubleTapListener(onDoubleTapListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    /**
     * Passing null drops the double-tap listener, so the double-tap callbacks stop. Calling
     * setOnDoubleTapListener with a listener again restores them.
     */
    public void disableDoubleTap() {
        setOnDoubleTapListener(null);
    }

}
