package com.alvario.easyview.ezview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text reader's status line: shows a short message, is emptied when a new text is loaded and
 * redrawn when the page changed.
 */
public class StatusView extends AppCompatTextView {

    public StatusView(Context context) {
        super(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatusMessage(String message) {
        setText(message == null ? "" : message);
    }

    /** Drops the shown message. */
    public void reset() {
        setText("");
    }

    public void refresh() {
        invalidate();
    }
}
