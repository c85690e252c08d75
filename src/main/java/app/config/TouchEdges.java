package app.config;

import android.view.MotionEvent;

import com.alvario.easyview.MyApp;

/**
 * Helper methods to determine if a touch event occurs inside one of the
 * edge zones of the reader configured by the user. All measurements are
 * based on the visible width or height and expressed as a percentage.
 */
public abstract class TouchEdges {

    /**
     * Return {@code true} if the touch happened in the left zone using the
     * default edge ratio.
     */
    public static boolean isLeftEdge(MotionEvent event, float visibleWidth) {

       return isLeftEdgeRatio(event, visibleWidth, 0.40f);
    }

    /**
     * Same as {@link #isLeftEdge(MotionEvent,float)} but with an explicit
     * edge ratio.
     */
    public static boolean isLeftEdgeRatio(MotionEvent event, float visibleWidth, float edgeRatio) {
       return horizontalZoneOfEvent(event, visibleWidth, edgeRatio)==0;
    }

    /**
     * Return {@code true} if the touch happened in the right zone using the
     * default edge ratio.
     */
    public static boolean isRightEdge(MotionEvent event, float visibleWidth) {
       return isRightEdgeRatio(event, visibleWidth, 0.40f);
    }

    /**
     * Same as {@link #isRightEdge(MotionEvent,float)} but with an explicit
     * edge ratio.
     */
    public static boolean isRightEdgeRatio(MotionEvent event, float visibleWidth, float edgeRatio) {
       return horizontalZoneOfEvent(event, visibleWidth, edgeRatio)==2;
    }

    public static boolean isTopEdge(MotionEvent event, float visibleHeight) {
		return isTopEdgeRatio(event, visibleHeight, 0.40f);
    }

    /** Top zone detector with an explicit edge ratio. */
    public static boolean isTopEdgeRatio(MotionEvent event, float visibleHeight, float edgeRatio) {
       return verticalZoneOfEvent(event, visibleHeight, edgeRatio) == 0;
    }

    public static boolean isBottomEdge(MotionEvent event, float visibleHeight) {
       return isBottomEdgeRatio(event, visibleHeight,0.40f);
    }

    /** Bottom zone detector with an explicit edge ratio. */
    public static boolean isBottomEdgeRatio(MotionEvent event, float visibleHeight, float edgeRatio) {
        return verticalZoneOfEvent(event, visibleHeight, edgeRatio) == 2;
    }

    /** Determine horizontal zone (0 left, 1 center, 2 right) for a coordinate. */
    public static int horizontalZoneOfX(float x, float visibleWidth, float edgeRatio) {
        // edgeRatio does not affect the result, because both percentages come from settings.
        // Example: width 1000, centre 60% and left 50% give sides of 400 px, so the left zone is x
        // < 200, the right zone is x > 800, and everything between, bounds included, is the
        // centre.
        try {
            int screenPercent = MyApp.settings.getTouchHorzCenter();
            int columnPercent = MyApp.settings.getTouchHorzRatio();
            // The cast applies before the division, so the product is truncated and then
            // integer-divided by 100.
            int visiblePx = (int) (visibleWidth * screenPercent) / 100;
            int sidesPx = (int) (visibleWidth - visiblePx);
            int edgePx = (int) (sidesPx * columnPercent / 100);
            int start = edgePx;
            int end = (int) (visibleWidth - (sidesPx - edgePx));
            if (x < start) return 0;
            else if (x > end) return 2;
            else return 1;
        } catch (Exception f) {
            // Any failure, such as settings being null, counts as the centre zone.
            return 1;
        }
    }

    /** Convenience wrapper using default edge ratio. */
    public static int horizontalZoneAt(MotionEvent event, float visibleWidth) {
        return horizontalZoneOfEvent(event, visibleWidth, 0.40f);
    }

    public static int horizontalZoneOfEvent(MotionEvent event, float visibleWidth, float edgeRatio) {
        return horizontalZoneOfX(event.getX(), visibleWidth, edgeRatio);
    }

    /** Determine vertical zone (0 top, 1 center, 2 bottom) for a coordinate. */
    public static int verticalZoneOfY(float y, float visibleHeight, float edgeRatio) {
        // Same layout as horizontalZoneOfX using the top percentage. Height 2000, centre 50% and
        // top 20% give sides of 1000, so the top zone is y < 200 and the bottom zone is y > 1200.
        try {
            int screenPercent = MyApp.settings.getTouchVertCenter();
            int rowPercent = MyApp.settings.getTouchVertRatio();
            int visibleH = (int) (visibleHeight * screenPercent) / 100;
            int sidesH = (int) (visibleHeight - visibleH);
            int edgeH = (int) (sidesH * rowPercent / 100);
            int topStart = edgeH;
            int bottomStart = (int) (visibleHeight - (sidesH - edgeH));
            if (y < topStart) return 0;
            else if (y > bottomStart) return 2;
            else return 1;
        } catch (Exception f) {
            return 1;
        }
    }

    /** Convenience wrapper using default edge ratio. */
    public static int verticalZoneAt(MotionEvent event, float visibleHeight) {
        return verticalZoneOfEvent(event, visibleHeight, 0.40f);
    }

    public static int verticalZoneOfEvent(MotionEvent event, float visibleHeight, float edgeRatio) {
        return verticalZoneOfY(event.getY(), visibleHeight, edgeRatio);
    }

    public static boolean inLeftEdge(MotionEvent event, int width) { return isLeftEdge(event, width); }

    public static boolean inRightEdge(MotionEvent event, int width) { return isRightEdge(event, width); }

    public static boolean inTopEdge(MotionEvent event, int height) { return isTopEdge(event, height); }

    public static boolean inBottomEdge(MotionEvent event, int height) { return isBottomEdge(event, height); }
}
