package app.config;

import android.content.Context;
import android.graphics.PointF;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * The viewers' touch thresholds, taken from the system's touch slop when a tracker is made, and a
 * tracker of how far a touch moved from the point it went down.
 */
public class GestureConfig {
    public static int touchSlop = 16;
    /** A tap that moved this far or more is no tap. */
    public static int tapSlop = 16;
    public static int dragThreshold = 16;
    public static int swipeThreshold = 100;
    public static int MIN_SWIPE_DISTANCE = 100;
    /** A contact this large (MotionEvent.getSize, 0 to 1) or larger is a palm, no tap. */
    public static float maxTouchSize = 1.0f;

    private float dx;
    private float dy;

    public GestureConfig(Context context) {
        try {
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();
            tapSlop = touchSlop;
            dragThreshold = touchSlop;
            swipeThreshold = MIN_SWIPE_DISTANCE = (int) (50 * context.getResources().getDisplayMetrics().density);
        } catch (Exception e) { }
    }

    /** Takes the current point and the point where the touch went down. */
    public void track(PointF current, PointF down) {
        if (current == null || down == null) { dx = 0; dy = 0; count = 0; return; }
        dx = current.x - down.x;
        dy = current.y - down.y;
        if (dx == 0 && dy == 0) count = 0;
        else if (getDistance() >= tapSlop) count++;
    }

    public float getDistance() {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Whether the tracked move reaches step along the axis (NONE: in any direction). */
    public boolean exceeds(Axis axis, float step) {
        if (axis == Axis.VERT) return Math.abs(dy) >= step;
        if (axis == Axis.HORZ) return Math.abs(dx) >= step;
        return getDistance() >= step;
    }

    /** Whether the tracked move runs mostly along the axis (a move of none counts as either). */
    public boolean isAxis(Axis axis) {
        if (axis == Axis.VERT) return Math.abs(dy) >= Math.abs(dx);
        if (axis == Axis.HORZ) return Math.abs(dx) >= Math.abs(dy);
        return dx == 0 && dy == 0;
    }

    /** The axis a pinch spreads along most; NONE while both spans change alike. */
    public static Axis detectAxis(ScaleGestureDetector detector) {
        float x = Math.abs(detector.getCurrentSpanX() - detector.getPreviousSpanX());
        float y = Math.abs(detector.getCurrentSpanY() - detector.getPreviousSpanY());
        if (x == y) return Axis.NONE;
        return y > x ? Axis.VERT : Axis.HORZ;
    }

    public void update(PointF current, PointF down) { track(current, down); }
    public float getMoveDistance() { return getDistance(); }
    public float distance() { return getDistance(); }

    /** Taps are no longer zone taps once a touch has moved past the tap slop this often. */
    public static final int LIMIT = 1;
    private int count;

    /** How often the tracked touch moved past the tap slop since it went down. */
    public int getCount() {
        return count;
    }
}
