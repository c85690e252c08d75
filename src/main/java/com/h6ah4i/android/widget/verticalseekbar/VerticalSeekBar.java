package com.h6ah4i.android.widget.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar laid out and dragged vertically, its minimum at the bottom: the plain SeekBar turned
 * a quarter, with width and height swapped.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    /**
     * A drag sets the progress from the touch height and reports it as the user's (fromUser
     * true), between the start and stop tracking calls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN && changeListener != null) changeListener.onStartTrackingTouch(this);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height > 0) {
            float fromBottom = getHeight() - getPaddingBottom() - event.getY();
            int progress = Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / height)));
            if (progress != getProgress()) {
                setProgress(progress);
                if (changeListener != null) changeListener.onProgressChanged(this, progress, true);
            }
        }
        if (action == MotionEvent.ACTION_UP && changeListener != null) changeListener.onStopTrackingTouch(this);
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
