/*
 * LinearLayoutManager base whose getPosition turns any exception into position 0.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

public abstract class SafeLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {
    public SafeLayoutManager(Context context) {
        super(context);
    }

    @Override
    public int getPosition(View view) {
        try {
            return super.getPosition(view);
        } catch (Exception e) {
            // Callers cannot tell this fallback from a real first item.
            return 0;
        }
    }
}
