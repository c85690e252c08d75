package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

/**
 * Any exception from the overridden call yields 0 instead of propagating.
 */
public abstract class SafeLayoutManager extends androidx.recyclerview.widget.j_2 {
    public SafeLayoutManager(Context context) {
        super(context);
    }

    @Override
    public int d(View view) {
        try {
            return super.d(view);
        } catch (Exception e) {
            return 0;
        }
    }
}
