/*
 * Asks for a size as a whole number plus a unit: percent when the box is checked, pixels
 * otherwise. The starting values come from MyApp or from the caller. The dialog keeps unit and
 * value as state between checkbox clicks and OK. OK parses the field and passes unit and value to
 * onValueSet. Cancel and backing out both call onClosed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.EzViewOptions;

import app.theme.ThemeStyle;

public class SizeInputDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /**
     * Subclasses must implement onValueSet, while onClosed is optional and does nothing by
     * default.
     */
    public static abstract class SizeResultListener {
        /**
         * Called when the user confirms the input.
         *
         * @param dialog   The calling dialog.
         * @param sizeUnit The input unit.
         * @param value    The value entered.
         */
        public abstract boolean onValueSet(SizeInputDialog dialog, EzViewOptions.SizeUnit sizeUnit, int value);

        public void onClosed(SizeInputDialog dialog) {
        }
    }

    private final SizeResultListener listener;

    private EzViewOptions.SizeUnit unit = EzViewOptions.SizeUnit.PERCENT;
    /**
     * Both defaults are overwritten by every constructor, since each one runs the four-argument
     * form.
     */
    private int value = 10;

    public SizeInputDialog(AppCompatActivity activity, SizeResultListener listener) {
        this(activity, MyApp.instance.getSizeUnit(), MyApp.instance.getSizeValue(), listener);
    }

    public SizeInputDialog(AppCompatActivity activity, EzViewOptions.SizeUnit sizeUnit, int value, SizeResultListener listener) {
        super(activity, R.layout.zz_dialog_size, 0, theme, true);
        getDialog().softInputVisible = false;

        this.listener = listener;
        this.unit = sizeUnit;
        this.value = value;

        CheckBox percentBtn = getRootView().findViewById(R.id.zz_size_input_dialog_check);
        if (percentBtn != null) {
            // The box is ticked only for PERCENT, so any other unit starts unticked.
            percentBtn.setChecked((unit == EzViewOptions.SizeUnit.PERCENT) ? true : false);
            percentBtn.setOnClickListener(view -> onUnitChecked(percentBtn, view));
        }

        EditText sizeValueTbx = getRootView().findViewById(R.id.zz_size_input_dialog_value);
        if (sizeValueTbx != null) {
            sizeValueTbx.setText(String.valueOf(value));
            // The number is selected and focused so that typing replaces it at once.
            sizeValueTbx.selectAll();
            sizeValueTbx.requestFocus();
            sizeValueTbx.setShowSoftInputOnFocus(true);
        }

        // The cancel button and a cancel by back press or outside tap go to separate handlers, but
        // both end in onClosed.
        setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(sizeValueTbx, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
                .setOnCancelListener(dialog -> onDismissed(dialog))
                .createDialog();

        setContentView();
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                super.onShown();
            }
        });
    }

    /**
     * The unit is read when the box is clicked, so the last toggle before OK decides it: unchecked
     * means PIXEL.
     */
    private void onUnitChecked(CheckBox percentBtn, View view) {
        if (percentBtn.isChecked())
            unit = EzViewOptions.SizeUnit.PERCENT;
        else
            unit = EzViewOptions.SizeUnit.PIXEL;
    }

    private void onOkClicked(EditText sizeValueTbx, DialogInterface dialog, int which) {
        try {
            // Without a listener nothing is parsed or reported.
            if (listener != null) {
                if (sizeValueTbx != null) {
                    try {
                        // Empty or non-numeric text fails to parse and keeps the previous value;
                        // starting at 10 and typing abc, onValueSet still gets 10.
                        value = Integer.parseInt(sizeValueTbx.getText().toString());
                    } catch (Exception ignored) {
                    }
                }

                listener.onValueSet(SizeInputDialog.this, unit, value);
            }
        } catch (Exception ignored) {
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null)
                listener.onClosed(SizeInputDialog.this);
        } catch (Exception ignored) {
        }
    }

    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null)
                listener.onClosed(SizeInputDialog.this);
        } catch (Exception ignored) {
        }
    }
}
