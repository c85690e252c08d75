package core;

import android.view.View;

/** Loads pages into the view it targets; a null target loads into none. */
public class PageLoader {
    private View target;

    public void setTarget(View target) {
        this.target = target;
    }
}
