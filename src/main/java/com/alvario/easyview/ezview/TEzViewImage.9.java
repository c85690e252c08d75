package com.alvario.easyview.ezview;

import android.view.MotionEvent;
import android.view.View;

import com.alvario.easyview.imageview.MultiTouchHandler;

public class TEzViewImage extends BaseEzView {
    private int stateValue;

    // A label with up to three integer values
    private static class NamedInts {
        public int first = 0;
        public int second = 0;
        public int third = 0;
        public final String name;

        public NamedInts(String name) {
            this.name = name;
        }

        public void set(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public NamedInts(String name, int first, int second) {
            this(name);
            set(first, second);
        }
    }

    private class TouchHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Starts at -1 so the finally block skips its ACTION_UP reset if reading the action
            // throws.
            int action = -1;

            try {
                action = event.getActionMasked();
                // Cleared on every event, so the checks after the gesture detector see NONE unless
                // it was set while this event was handled.
                activeControl = GestureTypes.GestureState.NONE;

                if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ){
                    try {
                        cancelTimer();
                    }catch (Exception ignore){
                    }
                }

                // While busy or loading, the event is passed on and the drag lock is released so a
                // later move does not resume an old drag.
                if( isWorking() || isLoading() ) {
                    dragLocked = false;
                    return false;
                }

                if( pdfThreadOpen ){
                    dragLocked = false;
                    return false;
                }

                if( action == MotionEvent.ACTION_DOWN ){
                    cancelTimer();
                    dragLocked = true;

                    markTouchTime();

                    lastDownPoint.set(event.getX(), event.getY());
                    eventDown.set(event.getX(), event.getY());
                    moveOrigin.set(event.getX(), event.getY());

                    if( -1 != action ) {
                        if (onListener != null) {
                            onListener.onResumeView();
                        }
                    }
                }

                if( action == MotionEvent.ACTION_UP ){
                    try {
                        cancelTimer();
                        performClick();
                    }catch (Exception ignore){
                    }
                }

                // Placed after the DOWN and UP handling, so a blocked view still cancels the
                // timer, records the down point and fires performClick.
                if( isTouchBlocked( view ) ){
                    return false;
                }



                eventLast.set(event.getX(), event.getY());

                // While a long press is active, every event is consumed unhandled; the finally
                // block clears it on ACTION_UP even after this return.
                if( longPressTime > 0L ){
                    return true;
                }

                // Lifting after a multi-finger touch resolves the gesture; THREE maps to FINGER_3
                // and any other finger count to FINGER_2.
                if( fingerMode != MultiTouchHandler.FingerCount.NONE && action == MotionEvent.ACTION_UP ) {
                    GestureTypes.GestureResult result = resolveTouch( (fingerMode == MultiTouchHandler.FingerCount.THREE ? GestureTypes.FingerGesture.FINGER_3 : GestureTypes.FingerGesture.FINGER_2 ), event );
                    dragLocked = false;
                    cancelTimer();

                    // Cleared before dispatch so an unmatched gesture leaves no stale result
                    // behind.
                    lastGestureResult = GestureTypes.GestureResult.NONE;
                    if( result != GestureTypes.GestureResult.NONE ){
                        if( onListener.onCommandLongPress( event, result) ){
                            commandHandled = true;
                        }
                        fingerMode = MultiTouchHandler.FingerCount.NONE;
                        cancelTimer();
                        return true;
                    }
                    fingerMode = MultiTouchHandler.FingerCount.NONE;
                    cancelTimer();
                }


                if( action == MotionEvent.ACTION_UP ){
                    cancelTimer();

                    pointerState = 0;
                    if( fingerMode != MultiTouchHandler.FingerCount.NONE ){
                        cancelTimer();
                        pointerState = 0;
                        fingerMode = MultiTouchHandler.FingerCount.NONE;
                        return false;
                    }else{
                        fingerMode = MultiTouchHandler.FingerCount.NONE;
                    }
                }

                // While a finger count is held, events are consumed here and never reach the
                // gesture detector.
                if( fingerMode != MultiTouchHandler.FingerCount.NONE ){
                    return true;
                }

                if( TEzViewImage.getGestureDetector(TEzViewImage.this) != null ) {
                    boolean handled = TEzViewImage.getGestureDetector(TEzViewImage.this).onTouchEvent(event);
                    if( activeControl == GestureTypes.GestureState.SCROLL){
                        // A scroll that began on the last pixel row releases the drag lock but is
                        // still consumed.
                        if( moveOrigin.y >= getView().getHeight()-1 ){
                            dragLocked = false;
                        }
                        return true;
                    }
                    if( activeControl == GestureTypes.GestureState.DOUBLE_TAP || activeControl == GestureTypes.GestureState.DOUBLE_TAP_EVENT){
                        dragLocked = false;
                        return true;
                    }

                    if( handled && consumesGesture() && (activeControl != GestureTypes.GestureState.SCROLL && activeControl != GestureTypes.GestureState.SINGLE_TAP_CONFIRMED) ) {
                        dragLocked = false;
                        return true;
                    }
                }

                // Without a drag lock from an accepted ACTION_DOWN, events are consumed and
                // ignored.
                if( dragLocked ){
                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            setFingerCount(event);

                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            if (getLastState() != MultiTouchHandler.TouchState.NONE) {

                                pointerState = 0;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            longPressTime = 0;
                            cancelTimer();
                            if( !dragLocked ){
                                return true;
                            }

                            dragLocked = false;
                            // The tap is tracked before the scroll and gesture handlers, so it is
                            // counted even when they consume the release.
                            tapTracker.track(eventLast, lastDownPoint);
                            if (TEzViewImage.forwardTouchScroll(TEzViewImage.this, event)) {
                                cancelTimer();
                                return true;
                            }
                            if (TEzViewImage.forwardTouchGesture(TEzViewImage.this, event)) {
                                cancelTimer();
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }else{
                    return true;
                }
            }catch (Exception ignore){
            }finally {
                // Reset the touch state once the finger is lifted
                if( action == MotionEvent.ACTION_UP ){
                    try {
                        lastDownPoint.set(event.getX(), event.getY());
                        eventDown.set(event.getX(), event.getY());
                        moveOrigin.set(event.getX(), event.getY());
                        longPressTime = 0;
                        dragLocked = false;
                        cancelTimer();
                        if (onListener != null) {
                            onListener.onDialogDismiss();
                        }
                    }catch ( Exception ignore ){}
                }
            }

            return false;
        }
    }
}
