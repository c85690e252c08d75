/*
 * Draws a saturation/value square for the hue set by setHue by multiplying two gradients: a
 * vertical white-to-black one and a horizontal white-to-hue one.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation/value square of ColorPickerDialog for one hue: white to the full hue from left
 * to right, darkening to black from top to bottom.
 */
public class TEzColorDialogSquare extends View {

    private final Paint paint = new Paint();
    /**
     * Saturation and value stay 1, so HSVToColor gives the pure hue; setHue changes only index 0
     * (degrees, as Color.HSVToColor takes) and asks for a redraw.
     */
    private final float[] hsv = {0f, 1f, 1f};

    public TEzColorDialogSquare(Context context) {
        super(context);
    }

    public TEzColorDialogSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (w <= 0 || h <= 0) return;
        // Shaders are rebuilt on each draw because they depend on the current size. Under MULTIPLY
        // the top-right pixel is white × hue = hue, the top-left is white, and the bottom row is
        // black × anything = black.
        Shader value = new LinearGradient(0f, 0f, 0f, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader hue = new LinearGradient(0f, 0f, w, 0f, Color.WHITE, Color.HSVToColor(hsv), Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, hue, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0f, 0f, w, h, paint);
    }
}
