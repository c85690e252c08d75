/*
 * Callbacks for pen gestures: moves carry the press state and a delta, presses carry nothing.
 */
package pen.gesture;

public abstract class PenGestureListener {
    public abstract void onHorizontalMove(boolean isPress, float deltaX);

    public abstract void onVerticalMove(boolean isPress, float deltaY);

    public abstract void onShortPress();

    public abstract void onLongPress();
}
