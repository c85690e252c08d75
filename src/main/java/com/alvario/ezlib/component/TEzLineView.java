package com.alvario.ezlib.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of the reading guide line set in the line settings dialogs. Each value is a percentage
 * of the view: the horizontal line's centre and length across the width, the vertical line's
 * centre and length down the height.
 */
public class TEzLineView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int horzCenter = 50;
    private int horzRatio = 100;
    private int vertCenter = 50;
    private int vertRatio = 100;

    public TEzLineView(Context context) {
        this(context, null);
    }

    public TEzLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    public void setLineColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setHorz_Center(int percent) {
        horzCenter = percent;
        invalidate();
    }

    public void setHorz_Ratio(int percent) {
        horzRatio = percent;
        invalidate();
    }

    public void setVert_Center(int percent) {
        vertCenter = percent;
        invalidate();
    }

    public void setVert_Ratio(int percent) {
        vertRatio = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float y = h * vertCenter / 100f;
        float halfLength = w * horzRatio / 200f;
        float cx = w * horzCenter / 100f;
        canvas.drawLine(cx - halfLength, y, cx + halfLength, y, paint);
        float x = w * horzCenter / 100f;
        float halfHeight = h * vertRatio / 200f;
        canvas.drawLine(x, y - halfHeight, x, y + halfHeight, paint);
    }
}
