package render;

import android.graphics.Canvas;

/** A layer drawn instead of the text page (a selection or a transition); true when it drew. */
public interface PageOverlay {
    boolean draw(Canvas canvas);
}
