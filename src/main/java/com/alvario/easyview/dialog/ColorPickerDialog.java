/*
 * A modal color picker built on an AlertDialog. The live color is the hsv array plus the alpha
 * int. Touches on the hue strip, the saturation/value square and the optional alpha strip write
 * straight into that state. The RGB seek bars, the three channel fields (hex or decimal) and the
 * six-digit hex field go through the ArgbColor model instead, and reloadColorFromModel copies the
 * model back into hsv and alpha. The fromInput, seekEnabled and hexFieldActive flags stop the text
 * watchers and seek bar listeners from feeding each other in loops. Markers are placed once after
 * the first layout, and the result reaches the caller through ColorDialogListener.
 */
package com.alvario.easyview.dialog;

import app.text.TextBuffer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.config.ArgbColor;
import textutil.TextUtils2;

import java.util.Locale;

public class ColorPickerDialog {
    private final AlertDialog dialog;
    /**
     * Hue in degrees, then saturation and value in 0..1; together with alpha this is what
     * getColor() turns into an ARGB int.
     */
    final float[] hsv = new float[3];
    /**
     * When false, the alpha views are hidden, no alpha touch listener is attached, and colors
     * reloaded from the model are forced opaque.
     */
    private final boolean alphaEnabled;
    /**
     * Lets the anonymous listeners pass the enclosing instance to the static accessors below.
     */
    final ColorPickerDialog self = this;

    /**
     * Alpha channel, 0..255; getColor() shifts it into the top byte.
     */
    int alpha;
    final View hueStrip, initialColorView, newColorView, alphaGradientView;
    final ImageView hueMarker, alphaMarker, alphaStrip, squareMarker;
    final TEzColorDialogSquare colorSquare;
    final ViewGroup layoutContainer;
    final EditText redInput;
    final EditText greenInput;
    final EditText blueInput;
    final EditText hexInput;
    final androidx.appcompat.widget.AppCompatSeekBar redSeekBar, greenSeekBar, blueSeekBar;
    final CheckBox hexCheckBox;

    /**
     * Set only at the end of the constructor; showDialog shows nothing until it is true.
     */
    private boolean pendingShow = false;
    private final ColorDialogListener listener;

    /**
     * Set by onChannelTextChanged before it moves a seek bar from code, so the seek listener
     * applies the new progress as if the user had dragged. Every onProgressChanged clears it again
     * at its end.
     */
    private boolean fromInput = false;
    /**
     * True shows channels as two hex digits, false as decimal 0..255; loaded from and saved to
     * MyApp.settings.
     */
    private boolean hexMode = true;
    /**
     * Cleared by refreshInputs while it rewrites the channel fields, so the watchers fired by that
     * rewrite do not move the seek bars.
     */
    private boolean seekEnabled = true;
    /**
     * The seek listeners clear this while they write the hex field, so onHexTextChanged does not
     * parse that text back into the model.
     */
    private boolean hexFieldActive = true;
    /**
     * Reused by every filterDigits call, which resets it with setString each time.
     */
    private final TextBuffer scanner = new TextBuffer();
    /**
     * RGB model shared by the seek bars and text fields; it is kept in step with hsv and alpha in
     * both directions.
     */
    final ArgbColor colorModel = new ArgbColor();

    // 不允许透明
    public ColorPickerDialog(final AppCompatActivity context, final String initialColor, final String specialColor,
                             final ColorDialogListener listener) {
        // false表示没透明度
        this(context, initialColor, specialColor, false, listener);
    }

    // 允许透明
    public ColorPickerDialog(final AppCompatActivity context,
                             final String initialColor,
                             final String specialColor,
                             final boolean alphaEnabled,
                             final ColorDialogListener listener) {
        this.alphaEnabled = alphaEnabled;
        this.listener = listener;

        colorModel.withAlpha = false;
        // An empty or unparsable initial string leaves 0 here, which is transparent black; parse
        // errors are swallowed.
        int alphaColor = 0;
        if (!initialColor.isEmpty()) {
            try {
                alphaColor = Color.parseColor(initialColor);
            } catch (Exception ignore) {
            }
        }

        // Forcing the top byte makes the fallback 0 become opaque black 0xFF000000, and strips any
        // alpha from an #AARRGGBB input.
        if (!alphaEnabled) {
            alphaColor |= 0xFF000000;
        }

        // From here on hsv and alpha are the live color; every view below is seeded from them.
        Color.colorToHSV(alphaColor, hsv);
        alpha = Color.alpha(alphaColor);


        // 显示模式
        hexMode = MyApp.settings.isHexColorMode();

        final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.color_dialog, null);
        hueStrip = dialogLayout.findViewById(R.id.color_dialog_hueBar);
        colorSquare = (TEzColorDialogSquare) dialogLayout.findViewById(R.id.color_dialog_colorSquare);
        hueMarker = (ImageView) dialogLayout.findViewById(R.id.color_dialog_hueCursor);
        initialColorView = dialogLayout.findViewById(R.id.old_color_panel);
        newColorView = dialogLayout.findViewById(R.id.new_color_panel);
        squareMarker = (ImageView) dialogLayout.findViewById(R.id.color_dialog_colorCursor);
        layoutContainer = (ViewGroup) dialogLayout.findViewById(R.id.layout_container);
        alphaGradientView = dialogLayout.findViewById(R.id.alpha_background);
        alphaMarker = (ImageView) dialogLayout.findViewById(R.id.alpha_cursor);
        alphaStrip = (ImageView) dialogLayout.findViewById(R.id.alpha_strip);
        redSeekBar = (AppCompatSeekBar) dialogLayout.findViewById(R.id.red_seekbar);
        greenSeekBar = (AppCompatSeekBar) dialogLayout.findViewById(R.id.green_seekbar);
        blueSeekBar = (AppCompatSeekBar) dialogLayout.findViewById(R.id.blue_seekbar);
        redInput = (EditText) dialogLayout.findViewById(R.id.red_edit);
        greenInput = (EditText) dialogLayout.findViewById(R.id.green_edit);
        blueInput = (EditText) dialogLayout.findViewById(R.id.blue_edit);
        hexInput = (EditText) dialogLayout.findViewById(R.id.text_hex_edit);

        hexCheckBox = (CheckBox) dialogLayout.findViewById(R.id.cbHex);
        hexCheckBox.setChecked(hexMode);

        alphaGradientView.setVisibility(alphaEnabled ? View.VISIBLE : View.GONE);
        alphaMarker.setVisibility(alphaEnabled ? View.VISIBLE : View.GONE);
        alphaStrip.setVisibility(alphaEnabled ? View.VISIBLE : View.GONE);

        // The square is drawn for the starting hue, and both preview panels begin with the same
        // color.
        colorSquare.setHue(getHue());
        initialColorView.setBackgroundColor(alphaColor);
        newColorView.setBackgroundColor(alphaColor);

        // These setProgress calls run before any seek listener is attached, so they move the bars
        // without any side effects.
        colorModel.setColor(getColor());
        redSeekBar.setProgress(colorModel.red);
        greenSeekBar.setProgress(colorModel.green);
        blueSeekBar.setProgress(colorModel.blue);

        updateHexText(colorModel.getHex());
        refreshInputs();

        // dismissOnFocusLost ignores the hasFocus argument, so any call of this listener closes
        // the dialog.
        dialogLayout.setOnFocusChangeListener((view, hasFocus) -> dismissOnFocusLost(view, hasFocus));

        // A text input type is needed because a number keyboard would block the letters A-F.
        hexInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onHexTextChanged(editable);
            }
        });

        // Reading the checkbox, saving the setting and reformatting the fields all happen in
        // onHexModeChanged.
        hexCheckBox.setOnClickListener(view -> onHexModeChanged(context, view));

        // Each channel field hands its edits to onChannelTextChanged together with the seek bar of
        // the same channel.
        redInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onChannelTextChanged(redSeekBar, editable);
            }
        });

        greenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onChannelTextChanged(greenSeekBar, editable);
            }
        });

        blueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onChannelTextChanged(blueSeekBar, editable);
            }
        });

        // 处理拖动条触摸，可以从来源不同的输入框中触发

        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The model is first resynced from hsv and alpha. For a drag, or a change driven by a
            // channel field, the red channel is replaced, and hsv, alpha, the preview and the hex
            // field are recomputed from it. For example, progress 200 on #102030 gives #C82030.
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                colorModel.setColor(colorOf(self));

                if (fromUser || isFromInput(self)) {
                    colorModel.red = progress;
                    final int color = colorModel.getColor();

                    Color.colorToHSV(color, hsv);
                    alpha = Color.alpha(color);
                    newColorView.setBackgroundColor(color);

                    // Clearing the flag around updateHexText keeps onHexTextChanged from reparsing
                    // the text and calling refreshInputs in the middle of a drag.
                    setHexFieldActive(self, false);
                    // 映射到其它选项
                    updateHexText(colorModel.getHex());
                    setHexFieldActive(self, true);
                }

                // When a channel field drove the change, its text is left alone so the user's
                // typing is not overwritten. Otherwise the field is rewritten and the markers are
                // moved.
                if (!isFromInput(self)) {
                    setChannelText(redInput, colorModel.red);
                    reloadColorFromModel();
                    self.clearAllFocus();
                }
                // Reset on every call so that a later setProgress from code is not mistaken for
                // text input.
                setFromInput(self, false);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // A drag starts by taking focus away from any edit field.
                AppUtils.clearCurrentFocus(seekBar.getContext());
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Works the same way as the red listener, but for the green channel and its field.
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                colorModel.setColor(colorOf(self));

                if (fromUser || isFromInput(self)) {
                    colorModel.green = progress;
                    final int color = colorModel.getColor();

                    Color.colorToHSV(color, hsv);
                    alpha = Color.alpha(color);
                    newColorView.setBackgroundColor(color);

                    setHexFieldActive(self, false);
                    // 映射到其它选项
                    updateHexText(colorModel.getHex());
                    setHexFieldActive(self, true);
                }

                if (!isFromInput(self)) {
                    setChannelText(greenInput, colorModel.green);
                    reloadColorFromModel();
                    self.clearAllFocus();
                }
                setFromInput(self, false);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                AppUtils.clearCurrentFocus(seekBar.getContext());
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Works the same way as the red listener, but for the blue channel and its field.
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                colorModel.setColor(colorOf(self));

                if (fromUser || isFromInput(self)) {
                    colorModel.blue = progress;
                    final int color = colorModel.getColor();

                    Color.colorToHSV(color, hsv);
                    alpha = Color.alpha(color);
                    newColorView.setBackgroundColor(color);

                    setHexFieldActive(self, false);
                    // 映射到其它选项
                    updateHexText(colorModel.getHex());
                    setHexFieldActive(self, true);
                }

                if (!isFromInput(self)) {
                    setChannelText(blueInput, colorModel.blue);
                    reloadColorFromModel();
                    self.clearAllFocus();
                }
                setFromInput(self, false);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                AppUtils.clearCurrentFocus(seekBar.getContext());
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        // 处理触摸事件
        hueStrip.setOnTouchListener((v, event) -> onHueTouch(v, event));

        // The alpha strip reacts to touches only when alpha editing is enabled.
        if (alphaEnabled) {
            alphaStrip.setOnTouchListener((v, event) -> onAlphaTouch(v, event));
        }

        colorSquare.setOnTouchListener((v, event) -> onSquareTouch(v, event));

        int themeId;
        int textColor;
        // The theme and the text color follow the light/dark setting, and the text color is pushed
        // to every child view of the layout.
        if (MyApp.settings.isLightTheme(context)) {
            themeId = R.style.Theme_MaterialComponents_Light_DarkActionBar;
            textColor = Color.BLACK;
        } else {
            themeId = R.style.Theme_MaterialComponents;
            textColor = Color.WHITE;
        }

        for (View view : AppUtils.getAllChildViews(dialogLayout)) {
            AppUtils.setTextColorCompat(view, textColor);
        }

        // Positive, negative and cancel all go to the listener; the positive button reports
        // getColor() as a string.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClick(dialog, which))
                .setOnCancelListener(dialog -> onCancelled(dialog));

        // The neutral button exists only when a special color string was supplied.
        if (!specialColor.isEmpty()) {
            builder.setNeutralButton(R.string.text_special,
                    (dialog, which) -> onNeutralClick(specialColor, dialog, which));
        }

        dialog = builder.create();
        dialog.setView(dialogLayout, 0, 0, 0, 0);

        // 布局完成后定位各光标
        dialogLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Markers need measured sizes, which are zero before the first layout. The listener
            // removes itself after one pass, so later layouts leave marker positions to the touch
            // and reload paths.
            @Override
            public void onGlobalLayout() {
                positionHueMarker();
                if (isAlphaEnabled(self)) {
                    positionAlphaMarker();
                }
                positionSquareMarker();
                if (isAlphaEnabled(self)) {
                    updateGradientOf(self);
                }
                dialogLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Only now can showDialog actually show the dialog.
        pendingShow = true;
    }

    private void dismissOnFocusLost(View view, boolean hasFocus) {
        try {
            self.getDialog().dismiss();
        } catch (final Exception ignore) {
        }
    }

    /**
     * The choice is saved to settings first. refreshInputs then rewrites the channel text in the
     * new base and switches the field input types.
     */
    private void onHexModeChanged(AppCompatActivity activity, final View v) {
        hexMode = hexCheckBox.isChecked();
        MyApp.settings.setHexMode(hexMode);
        MyApp.settings.save(activity);

        refreshInputs();
        clearAllFocus();
    }


    /**
     * Only DOWN, MOVE and UP are handled; any other action returns false, so it is not consumed.
     * The y position maps to a hue from 360 at the top to near 0 at the bottom.
     */
    private boolean onHueTouch(View view, MotionEvent event) {
        try {
            if (event.getAction() != MotionEvent.ACTION_MOVE
                    && event.getAction() != MotionEvent.ACTION_DOWN
                    && event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                AppUtils.clearCurrentFocus(view.getContext());
                clearAllFocus();
            }
        } catch (final Exception ignore) {
            return false;
        }
        try {
            float y = event.getY();
            if (y < 0.f) {
                y = 0.f;
            }
            if (y > hueStrip.getMeasuredHeight()) {
                y = hueStrip.getMeasuredHeight() - 0.001f; // to avoid jumping the cursor from bottom to top.
            }
            // Example: with height 300 and y 75, hue is 360 - 1.2 * 75 = 270. At y 0 the result is
            // 360, which is folded to 0 just below.
            float hue = 360.f - 360.f / hueStrip.getMeasuredHeight() * y;

            if (hue == 360.f) {
                hue = 0.f;
            }

            setHue(hue);

            // update view
            colorSquare.setHue(getHue());
            positionHueMarker();
            newColorView.setBackgroundColor(getColor());
            updateAlphaGradient();

            // These setProgress calls fire the seek listeners with fromUser false and fromInput
            // false. Those listeners then rewrite the channel fields and reload the markers.
            colorModel.setColor(getColor());
            updateHexText(colorModel.getHex());
            redSeekBar.setProgress(colorModel.red);
            greenSeekBar.setProgress(colorModel.green);
            blueSeekBar.setProgress(colorModel.blue);
        } catch (final Exception ignore) {
        }
        return true;
    }


    /**
     * The top of the strip is alpha 255 and the bottom is 0. Example: with height 200 and y 50,
     * alpha is round(255 - 1.275 * 50) = round(191.25) = 191.
     */
    private boolean onAlphaTouch(View view, MotionEvent event) {
        try {
            if (event.getAction() != MotionEvent.ACTION_MOVE
                    && event.getAction() != MotionEvent.ACTION_DOWN
                    && event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                AppUtils.clearCurrentFocus(view.getContext());
                clearAllFocus();
            }
        } catch (final Exception ignore) {
            return false;
        }
        try {
            float y = event.getY();
            if (y < 0.f) {
                y = 0.f;
            }
            if (y > alphaStrip.getMeasuredHeight()) {
                y = alphaStrip.getMeasuredHeight() - 0.001f; // to avoid jumping the cursor from bottom to top.
            }

            setAlpha(Math.round(255.f - 255.f / alphaStrip.getMeasuredHeight() * y));

        } catch (final Exception ignore) {

        }
        try {
            positionAlphaMarker();

            // 计算最终颜色
            int color_value_hex = (getColor() & 0x00FFFFFF);
            int alpha_value = ((int) getAlpha() << 24);

            int newcolor = color_value_hex | alpha_value;
            newColorView.setBackgroundColor(newcolor);
            colorModel.setColor(newcolor);

            redSeekBar.setProgress(colorModel.red);
            greenSeekBar.setProgress(colorModel.green);
            blueSeekBar.setProgress(colorModel.blue);
        } catch (final Exception ignore) {
        }
        return true;
    }


    /**
     * CANCEL is consumed without any change. Unlike the hue strip, x and y are clamped to the full
     * size, so saturation and value can reach exactly 0 and 1.
     */
    private boolean onSquareTouch(View view, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                return true;
            } else if (event.getAction() != MotionEvent.ACTION_MOVE
                    && event.getAction() != MotionEvent.ACTION_DOWN
                    && event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                AppUtils.clearCurrentFocus(view.getContext());
                clearAllFocus();
            }
        } catch (final Exception ignore) {
            return false;
        }
        try {
            float x = event.getX();
            float y = event.getY();

            if (x < 0.f) {
                x = 0.f;
            }
            if (x > colorSquare.getMeasuredWidth()) {
                x = colorSquare.getMeasuredWidth();
            }

            if (y < 0.f) {
                y = 0.f;
            }
            if (y > colorSquare.getMeasuredHeight()) {
                y = colorSquare.getMeasuredHeight();
            }

            // Saturation runs 0..1 from left to right and value 1..0 from top to bottom. Example:
            // a 200 by 200 square touched at (50, 150) gives S 0.25 and V 0.25.
            setSaturation(1.f / colorSquare.getMeasuredWidth() * x);
            setValue(1.f - (1.f / colorSquare.getMeasuredHeight() * y));

            // update view
            positionSquareMarker();
            newColorView.setBackgroundColor(getColor());

            colorModel.setColor(getColor());
            updateHexText(colorModel.getHex());
            redSeekBar.setProgress(colorModel.red);
            greenSeekBar.setProgress(colorModel.green);
            blueSeekBar.setProgress(colorModel.blue);
        } catch (final Exception ignore) {
        }
        return true;
    }

    /**
     * The dialog closes by itself after this, as AlertDialog buttons do; the caller gets
     * ArgbColor.format of the current color.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onColorPicked(self,
                    ArgbColor.format(getColor(), false));
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCancel(self);
        }
    }

    /**
     * Called when the dialog is closed by back or by touching outside; reported the same way as
     * the cancel button.
     */
    private void onCancelled(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancel(self);
        }
    }

    /**
     * The special string is parsed into the model first. If parsing throws, the callback is
     * skipped; otherwise the listener gets the string exactly as it was passed in.
     */
    private void onNeutralClick(final String colorString, DialogInterface dialog, int which) {
        if (listener != null) {
            try {
                colorModel.parse(colorString);
                listener.onColorPicked(self, colorString);
                dialog.dismiss();
            } catch (final Exception ignore) {

            }
        }
    }


    /**
     * None of these setters clamp their input; the touch handlers clamp before calling them.
     */
    private void setAlpha(final int alpha) {
        this.alpha = alpha;
    }

    private void setHue(final float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(final float saturation) {
        hsv[1] = saturation;
    }

    private void setValue(final float value) {
        hsv[2] = value;
    }

    /**
     * Runs from the current HSV color at the top, which is opaque because HSVToColor sets alpha to
     * 255, down to fully transparent at the bottom.
     */
    private void updateAlphaGradient() {
        // 顶部为当前颜色，底部完全透明
        try {
            final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    Color.HSVToColor(hsv), 0x00000000});
            alphaGradientView.setBackground(gradient);
        } catch (Exception ignore) {
        }
    }

    // ---------- 供内部类使用的访问方法 ----------
    static boolean isFromInput(ColorPickerDialog mDialog) {
        return mDialog.fromInput;
    }

    static boolean isAlphaEnabled(ColorPickerDialog mDialog) {
        return mDialog.alphaEnabled;
    }

    static void setHexFieldActive(ColorPickerDialog mDialog, boolean v) {
        mDialog.hexFieldActive = v;
    }

    static void setFromInput(ColorPickerDialog mDialog, boolean v) {
        mDialog.fromInput = v;
    }

    static int colorOf(ColorPickerDialog mDialog) {
        return mDialog.getColor();
    }

    static void updateGradientOf(ColorPickerDialog mDialog) {
        mDialog.updateAlphaGradient();
    }

    // ---------- Getters ----------
    private float getAlpha() {
        return alpha;
    }

    /**
     * Example: alpha 128 with hsv (0, 1, 1) gives 0x80FF0000.
     */
    private int getColor() {
        int alpha_value = ((int) getAlpha() << 24);
        int color_value_hex = (Color.HSVToColor(hsv) & 0x00FFFFFF);

        return color_value_hex | alpha_value;
    }


    private float getHue() {
        return hsv[0];
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getValue() {
        return hsv[2];
    }


    /**
     * Alpha 255 puts the marker at the top and 0 at the bottom. Example: with height 200 and alpha
     * 191, alphaY is 149.8 and y is 50.2. The marker is centered on that y and on the strip's left
     * edge, with the container padding subtracted.
     */
    protected void positionAlphaMarker() {
        try {
            int stripHeight = alphaStrip.getMeasuredHeight();

            float alphaY = getAlpha() * stripHeight / 255.f;
            float y = stripHeight - alphaY;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) alphaMarker
                    .getLayoutParams();
            lp.leftMargin = (int) (alphaStrip.getLeft() - Math.floor(alphaMarker
                    .getMeasuredWidth() / 2.f) - layoutContainer.getPaddingLeft());
            lp.topMargin = (int) (alphaStrip.getTop() + y - Math
                    .floor(alphaMarker.getMeasuredHeight() / 2.f)
                    - layoutContainer.getPaddingTop());

            alphaMarker.setLayoutParams(lp);
        } catch (Exception ignore) {

        }
    }

    /**
     * This mirrors onHueTouch: with height 300, hue 270 gives y 75. Hue 0 gives y equal to the
     * height, which is folded to the top so the marker matches the hue 360 position.
     */
    protected void positionHueMarker() {
        try {
            float y = hueStrip.getMeasuredHeight() - getHue() * hueStrip.getMeasuredHeight() / 360.f;
            if (y == hueStrip.getMeasuredHeight()) {
                y = 0.f;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hueMarker.getLayoutParams();

            layoutParams.leftMargin = (int) (hueStrip.getLeft() - Math.floor(hueMarker
                    .getMeasuredWidth() / 2.f) - layoutContainer.getPaddingLeft());

            layoutParams.topMargin = (int) (hueStrip.getTop() + y - Math
                    .floor(hueMarker.getMeasuredHeight() / 2.f)
                    - layoutContainer.getPaddingTop());
            hueMarker.setLayoutParams(layoutParams);
        } catch (Exception ignore) {

        }
    }

    /**
     * Saturation scales across the width and 1 - value scales down the height, then the marker is
     * centered on that point.
     */
    protected void positionSquareMarker() {
        try {
            float x = getSaturation() * colorSquare.getMeasuredWidth();
            float y = (1.f - getValue()) * colorSquare.getMeasuredHeight();

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) squareMarker
                    .getLayoutParams();
            lp.leftMargin = (int) (colorSquare.getLeft() + x - Math.floor(squareMarker
                    .getMeasuredWidth() / 2.f) - layoutContainer.getPaddingLeft());
            lp.topMargin = (int) (colorSquare.getTop() + y - Math
                    .floor(squareMarker.getMeasuredHeight() / 2.f)
                    - layoutContainer.getPaddingTop());

            squareMarker.setLayoutParams(lp);
        } catch (Exception ignore) {

        }
    }

    /**
     * Any change to a channel field lands here. Characters that are not digits, or not hex digits
     * in hex mode, are dropped. Only the last maxLen characters are kept: decimal "1234" becomes
     * "234". Rewriting the editable fires this watcher again, and that second pass sees clean
     * text.
     */
    protected void onChannelTextChanged(final androidx.appcompat.widget.AppCompatSeekBar seekBar, final Editable editable) {
        try {

            final String raw = editable.toString();
            String f = filterDigits(raw, hexMode);
            final int maxLen = hexMode ? 2 : 3;

            if (!raw.equals(f) || f.length() > maxLen) {
                // Implement "keep the last characters" policy when exceeding max length
                if (f.length() > maxLen) {
                    f = f.substring(f.length() - maxLen);
                }
                editable.clear();
                editable.append(f);
            }

            // An empty field or an out-of-range value parses to -1 or above 255 and stops here, so
            // the color does not change. Decimal "300" is one such case.
            final int value = parseChannel(f, hexMode);
            if (value < 0 || value > 255) return;

            // fromInput makes the seek listener apply this value without rewriting the field the
            // user is typing in. seekEnabled is false during refreshInputs, and then the bar is
            // left where it is.
            fromInput = true;
            if (seekEnabled) {
                seekEnabled = false;
                seekBar.setProgress(value);
                seekEnabled = true;
            }
            reloadColorFromModel();
        } catch (final Exception ignore) {
            fromInput = false;
        }
    }

    /**
     * filterDigits uppercases the text, so typing "#ff8800" gives "FF8800"; the raw text differs,
     * so the field is rewritten. The field is rewritten only when exactly six digits remain, which
     * leaves partial input as typed.
     */
    protected void onHexTextChanged(Editable editable) {
        try {
            final String raw = editable.toString();
            String f = filterDigits(raw, true);
            final int maxHex = 6;
            if (!raw.equals(f) || f.length() > maxHex) {
                if (f.length() > maxHex) {
                    f = f.substring(f.length() - maxHex);
                }
                if (f.length() == 6) {
                    editable.clear();
                    editable.append(f);
                }
            }
            // Parsing waits for six digits and is skipped while a seek listener is writing the
            // field. After parsing, the markers are reloaded and every field is reformatted.
            if (hexFieldActive && f.length() == 6) {
                colorModel.parse("#" + f);
                reloadColorFromModel();
                refreshInputs();
            }
        } catch (final Exception ignore) {
            fromInput = false;
        }
    }

    /**
     * An out-of-range channel leaves the field text unchanged.
     */
    protected void setChannelText(final android.widget.TextView tv, final int channel) {
        if (channel < 0 || channel > 255) return;
        AppUtils.setText(tv, toChannelText(channel));
    }

    /**
     * The hex string is normalized through a fresh model. If parsing fails, the filtered digits
     * are shown as they are; null is shown as an empty string.
     */
    protected void updateHexText(final String hex) {
        final String raw = hex == null ? "" : hex;
        final String f = filterDigits(raw, true);
        final ArgbColor model = new ArgbColor();
        String shown = f;
        try {
            model.parse("#" + f);
            shown = model.getHex();
            shown = filterDigits(shown, true);
        } catch (final Exception ignore) {
        }
        AppUtils.setTextIfChanged(hexInput, shown, true);
    }

    /**
     * Showing fails quietly; nothing is shown unless the constructor finished.
     */
    public void showDialog() {
        try {
            if (pendingShow) {
                dialog.show();
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * seekEnabled is false while the channel fields are rewritten, so the watchers those writes
     * fire do not move the seek bars. The finally block restores it even on an exception.
     */
    protected void refreshInputs() {

        try {
            seekEnabled = false;
            setChannelText(redInput, colorModel.red);
            setChannelText(greenInput, colorModel.green);
            setChannelText(blueInput, colorModel.blue);

            // 设置输入类型
            if (hexMode) {
                redInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                greenInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                blueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                redInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                greenInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                blueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            updateHexText(colorModel.getHex());
        } catch (Exception ignore) {

        } finally {
            seekEnabled = true;
        }
    }

    /**
     * The model is copied into hsv and alpha, forced opaque when alpha is disabled. Only the
     * square hue and the hue and square markers are refreshed; the preview and the alpha marker
     * are not.
     */
    protected void reloadColorFromModel() {
        try {
            int color = colorModel.getColor();
            if (!alphaEnabled) color |= 0xFF000000;
            Color.colorToHSV(color, hsv);
            alpha = Color.alpha(color);
            colorSquare.setHue(getHue());
            positionHueMarker();
            positionSquareMarker();
        } catch (Exception ignore) {

        }
    }

    protected void clearAllFocus() {
        try {
            hexInput.clearFocus();

            redInput.clearFocus();
            greenInput.clearFocus();
            blueInput.clearFocus();
        } catch (final Exception ignore) {
        }
    }

    /**
     * Each character is uppercased. Digits 0-9 are always kept, and A-F only when hex is true.
     * Examples: hex "a1-g" gives "A1", decimal "a12" gives "12".
     */
    protected String filterDigits(final String in, final boolean hex) {
        scanner.setString(in);
        final StringBuilder sb = new StringBuilder();
        for (int i=0;i<scanner.length;i++) {
            char c = Character.toUpperCase(scanner.chars[i]);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            } else if (hex && c >= 'A' && c <= 'F') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    protected String toChannelText(final int channel) {
        return formatChannel(channel, hexMode);
    }

    /**
     * Hex is two uppercase digits (10 gives "0A") and decimal is plain (10 gives "10"). Values
     * outside 0..255 give an empty string.
     */
    protected String formatChannel(final int channel, final boolean hex) {
        if (channel < 0 || channel > 255) return "";
        try {
            return hex ? String.format(Locale.getDefault(), "%02X", channel)
                    : String.valueOf(channel);
        } catch (final Exception ignore) {
            return "";
        }
    }


    /**
     * onColorPicked must be implemented; onCancel is optional and does nothing by default.
     */
    public abstract static class ColorDialogListener {

        /**
         * invoked when the dialog is closed and the selected was picked.
         *
         */
        public abstract void onColorPicked(ColorPickerDialog dialog, final String colorHex);

        public void onCancel(ColorPickerDialog dialog) {

        }
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Any failure returns -1. An empty decimal string makes parseInt throw, so it also returns -1,
     * which callers treat as out of range.
     */
    protected int parseChannel(final String text, final boolean hex) {
        try {
            final String f = filterDigits(text, hex);
            if (hex) return TextUtils2.parseHex(f);
            return Integer.parseInt(f);
        } catch (final Exception ignore) {
            return -1;
        }
    }

}
