/*
 * Robolectric tests for ImageViewBase's zoom and scroll math, using bitmaps of known size in views
 * measured at exact sizes. laidOut runs measure and layout so the view has its size before any
 * zoom is set. Scroll positions are ratios of the image, where 0.5 is the centre. The second test
 * sets the zoom before layout and checks that it still takes effect once the view has a size.
 */
package com.alvario.easyview.imageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Zoom and pan of the readers' image view: fit, zoom about a point, limits, scroll bounds. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewBaseTest {

    private ImageViewBase laidOut(int viewW, int viewH, int imageW, int imageH) {
        ImageViewBase view = new ImageViewBase(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(imageW, imageH, Bitmap.Config.ARGB_8888));
        // EXACTLY specs fix the view at viewW by viewH, and layout() is needed before the zoom and
        // scroll math has a size to work with.
        view.measure(View.MeasureSpec.makeMeasureSpec(viewW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(viewH, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, viewW, viewH);
        return view;
    }

    @Test
    public void zoomKeepsFocusAndStaysInsideBounds() {
        // An 800x800 image in a 400x400 view fits at zoom 1, so there is nothing to scroll.
        ImageViewBase view = laidOut(400, 400, 800, 800);
        // Fitted: nothing to scroll, the centre is the image centre.
        assertEquals(1f, view.getCurrentZoom(), 0.001f);
        assertFalse(view.canScrollHorizontally(1));
        PointF centre = view.getScrollPosition();
        assertEquals(0.5f, centre.x, 0.001f);
        assertEquals(0.5f, centre.y, 0.001f);

        view.setMaxZoom(4f);
        // Zooming to 2 about (0.4, 0.6) puts that point at the centre, so the view can scroll both
        // ways horizontally.
        view.setZoom(2f, 0.4f, 0.6f);
        assertEquals(2f, view.getCurrentZoom(), 0.001f);
        PointF focus = view.getScrollPosition();
        assertEquals(0.4f, focus.x, 0.001f);
        assertEquals(0.6f, focus.y, 0.001f);
        assertTrue(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));

        // A position past the edge is clamped: at zoom 2 the centre can reach 0.25 .. 0.75.
        view.setScrollRatio(1f, 0f);
        PointF edge = view.getScrollPosition();
        assertEquals(0.75f, edge.x, 0.001f);
        assertEquals(0.25f, edge.y, 0.001f);
        // x at 0.75 is the right limit and y at 0.25 is the top limit, so further scrolling right
        // or up is refused.
        assertFalse(view.canScrollHorizontally(1));
        assertFalse(view.canScrollVertically(-1));

        // Zoom is held to the limits set.
        view.setZoom(10f);
        assertEquals(4f, view.getCurrentZoom(), 0.001f);
    }

    @Test
    public void zoomAskedBeforeLayoutIsAppliedOnLayout() {
        ImageViewBase view = new ImageViewBase(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888));
        // The zoom is set before the view has a size; the asserts show it is kept and applied when
        // layout runs.
        view.setZoom(2f, 0.5f, 0.5f);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        assertEquals(2f, view.getCurrentZoom(), 0.001f);
        // The image is twice as tall as the view, so at zoom 2 its height goes past the view and
        // it can scroll down.
        assertTrue(view.canScrollVertically(1));
    }
}
