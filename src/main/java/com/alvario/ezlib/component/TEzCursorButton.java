package com.alvario.ezlib.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** A selection handle the user drags; it keeps the point it is centred on. */
public class TEzCursorButton extends AppCompatImageView {
    public float centerX;
    public float centerY;

    public TEzCursorButton(Context context) {
        super(context);
    }

    public TEzCursorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TEzCursorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
