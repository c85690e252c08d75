/*
 * Checks that the image viewer, opened through ImageFolderTest's helpers with a webtoon layout
 * chosen beforehand, shows a folder's images in one RecyclerView strip. Each test writes three
 * PNGs of one size into a temporary folder, opens the first, and finds the strip by searching the
 * window's view tree. The root view is measured and laid out again by hand before child sizes or
 * scroll limits are read, so the assertions see current geometry.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.recyclerview.ImagePageAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import app.viewer.option.ViewLayout;

/** With the webtoon layout chosen, an image opens as one vertical strip of its folder's images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebtoonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MainLooperRestore looper = new MainLooperRestore();

    @Test
    public void folderOpensAsOneStrip() throws Exception {
        // Pages are 20 wide by 60 tall, so a page shown at full strip width should be three times
        // as tall as it is wide.
        File first = ImageFolderTest.png(tmp.getRoot(), "p1.png", 20, 60, Color.RED);
        ImageFolderTest.png(tmp.getRoot(), "p2.png", 20, 60, Color.GREEN);
        ImageFolderTest.png(tmp.getRoot(), "p3.png", 20, 60, Color.BLUE);

        // The layout choice is handed to open as a callback rather than set here.
        actViewImage viewer = ImageFolderTest.open(first, () -> MyApp.settings.setSplitType(ViewLayout.WEBTOON));
        RecyclerView strip = findStrip(viewer.getWindow().getDecorView());
        assertNotNull(strip);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // One adapter item for each of the three PNGs in the folder.
        assertEquals(3, strip.getAdapter().getItemCount());

        // Each page shows at the strip's width less the margins, its height scaled with it, so the strip scrolls down to the next page.
        ImageFolderTest.await(() -> { relayout(strip); return strip.getChildCount() > 0 && mainImage(strip, 0).getHeight() > 100; });
        View page = mainImage(strip, 0);
        int shown = strip.getWidth() - MyApp.app.getMarginLeft() - MyApp.app.getMarginRight();
        // For example, a 1000-pixel strip with 10-pixel margins on each side gives shown = 980 and
        // an expected height of 2940. The delta of 3 allows for rounding when the image is scaled.
        assertEquals(shown * 3, page.getHeight(), 3);
        assertTrue(strip.canScrollVertically(1));
        // Scrolling 10 pixels past the first page's height takes it fully off screen, so item 1
        // becomes the first visible one.
        strip.scrollBy(0, page.getHeight() + 10);
        relayout(strip);
        assertEquals(1, ((LinearLayoutManager) strip.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /** Right to left (the sideways strip reversed, the last page at its left end): from there paging forward has nowhere to go, paging back moves on. */
    @Test
    public void reversedStripPagesFromItsLeftEnd() throws Exception {
        // Wide pages (60 by 20) suit the sideways strip.
        File first = ImageFolderTest.png(tmp.getRoot(), "p1.png", 60, 20, Color.RED);
        ImageFolderTest.png(tmp.getRoot(), "p2.png", 60, 20, Color.GREEN);
        ImageFolderTest.png(tmp.getRoot(), "p3.png", 60, 20, Color.BLUE);
        actViewImage viewer = ImageFolderTest.open(first, () -> {
            MyApp.settings.setSplitType(ViewLayout.WEBTOON_HORZ);
            MyApp.settings.setViewRight(app.viewer.option.PageDirection.RIGHT_LEFT);
        });
        RecyclerView strip = findStrip(viewer.getWindow().getDecorView());
        // Keeps returning to position 0 and laying out until the strip cannot scroll further left,
        // that is, until it rests at its left end.
        ImageFolderTest.await(() -> { strip.scrollToPosition(0); relayout(strip); return strip.getChildCount() > 0 && !strip.canScrollHorizontally(-1); });
        assertFalse(actViewImage.getPageAdapter(viewer).scrollPage(true));
        assertTrue(actViewImage.getPageAdapter(viewer).scrollPage(false));
    }

    /**
     * Measures the root exactly at its current size and lays it out at its current bounds, so the
     * strip places children after a scroll without waiting for a frame.
     */
    private static void relayout(RecyclerView strip) {
        View root = strip.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    private static View mainImage(RecyclerView strip, int child) {
        return ((ImagePageAdapter.PageViewHolder) strip.getChildViewHolder(strip.getChildAt(child))).getMainImage();
    }

    /**
     * Depth-first in child order: returns the first RecyclerView met, or null if the tree has
     * none.
     */
    private static RecyclerView findStrip(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findStrip(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
