/*
 * Records which input tool and which mouse or stylus button started the current touch. update
 * reacts only to ACTION_DOWN: it resets, then reads the tool type and button state of pointer 0.
 * Other actions leave the last values in place and still return true.
 */
package app.config;

import app.viewer.option.PointerButton;

import android.view.MotionEvent;

public final class PointerInfo
{
    /**
     * FINGER after reset and for any tool type other than finger, mouse or stylus.
     */
    public InputSource toolType;
    public PointerButton button;
    public int toolTypeCode = 0;
    public int buttonState = 0;

    public PointerInfo()
    {
    }

    public boolean update(MotionEvent event)
    {
        if ( event == null ) {
            return false;
        }
        try {
            int action = event.getAction();
            // Compared unmasked, so ACTION_POINTER_DOWN and every later action skip this block.
            if ( action == MotionEvent.ACTION_DOWN ) {

                reset();

                toolTypeCode = event.getToolType(0);
                buttonState = event.getButtonState();

                if ( toolTypeCode == MotionEvent.TOOL_TYPE_FINGER ) {
                    toolType = InputSource.FINGER;
                } else if ( toolTypeCode == MotionEvent.TOOL_TYPE_MOUSE ) {
                    toolType = InputSource.MOUSE;
                } else if ( toolTypeCode == MotionEvent.TOOL_TYPE_STYLUS ) {
                    toolType = InputSource.STYLUS;
                }

                // Fingers keep LEFT from reset. For other tools the first matching bit wins, in
                // the order primary, secondary, tertiary, forward, back, then bits 32 and 64.
                // Example: a mouse press with both secondary and tertiary set gives RIGHT.
                if ( toolType != InputSource.FINGER ) {
                    if ((buttonState & MotionEvent.BUTTON_PRIMARY) != 0) {
                        button = PointerButton.LEFT;
                    } else if ((buttonState & MotionEvent.BUTTON_SECONDARY) != 0) {
                        button = PointerButton.RIGHT;
                    } else if ((buttonState & MotionEvent.BUTTON_TERTIARY) != 0) {
                        button = PointerButton.MIDDLE;
                    } else if ((buttonState & MotionEvent.BUTTON_FORWARD) != 0) {
                        button = PointerButton.FORWARD;
                    } else if ((buttonState & MotionEvent.BUTTON_BACK) != 0) {
                        button = PointerButton.BACK;
                    } else if ((buttonState & 32) != 0) {
                        button = PointerButton.LEFT;
                    } else if ((buttonState & 64) != 0) {
                        button = PointerButton.RIGHT;
                    } else {
                        // No recognised bit, as with a stylus touching with buttonState 0, falls
                        // back to LEFT.
                        button = PointerButton.LEFT;
                    }
                }
            }
        } catch (Exception ex) {
            // false only for a null event or an exception while reading the event.
            return false;
        }
        return true;
    }

    public void reset()
    {
        toolType = InputSource.FINGER;
        button = PointerButton.LEFT;
        toolTypeCode = 0;
        buttonState = 0;
    }
}
