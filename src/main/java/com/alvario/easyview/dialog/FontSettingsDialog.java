/*
 * Adjusts auto-scroll settings from a themed dialog: the delay, repeat count, unit and button
 * position, plus two switches. Each change is saved to MyApp.prefs the moment it is made and
 * reported to a SettingsListener. imageMode picks the preference family: true edits the
 * getAutoScroll* keys and false edits the getImageAutoScroll* keys, while position and the
 * alternate option are shared by both. The constructor primes each label by calling the same
 * adjust and apply helpers its buttons use, with a zero delta or the stored value. Closing reaches
 * the listener through onCancel from the cancel listener and onClose from the lifecycle callback's
 * onDismissed.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.BaseEzView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.AppUtils;
import app.reader.settings.VerticalAlign;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;
import app.viewer.option.ScrollUnit;

public class FontSettingsDialog extends BaseDialog2 {

    private static final app.theme.ThemeStyle THEME = app.theme.ThemeStyle.DARK;

    /**
     * May be null. In that case the unit button gets no click handler, and the step and toggle
     * callbacks are skipped.
     */
    private SettingsListener listener;
    /**
     * Fixed after construction. Every helper and toggle branches on it.
     */
    private boolean imageMode;
    /**
     * Delay steps in milliseconds, so 100 and 1000 appear as 0.1 and 1.0 seconds in the delay
     * label.
     */
    private final int smallStep = 100;
    private final int largeStep = 1000;
    private final int unitStep = 1;

    public FontSettingsDialog(AppCompatActivity host, int titleRes, boolean imageMode, SettingsListener listener)
    {
        super(host, R.layout.show_popup_font, 2131297455, THEME, true, false);
        this.listener = listener;
        this.imageMode = imageMode;
        AppUtils.setTextFromResource(getRootView().findViewById(R.id.title_text), titleRes);
        TextView unitButton = getRootView().findViewById(R.id.unit_button);
        if (unitButton != null) {
            // Passing the stored unit through applyColor writes it back, saves it and fills the
            // label, so building the dialog already saves here, as the zero-delta calls below also
            // do.
            if (this.imageMode) {
                applyColor(host, unitButton, MyApp.prefs.getAutoScrollType());
            } else {
                applyColor(host, unitButton, MyApp.prefs.getImageAutoScrollType());
            }
            String[] options = AppUtils.getStringArray(host, R.array.unit_type_array2);
            // Text mode offers every unit option except the last one.
            if (!imageMode && options != null) {
                try {
                    // Trimming happens only when there are more than two entries: three entries
                    // become two, while two or fewer are kept whole.
                    if (options.length > 2) {
                        String[] trimmed = new String[options.length - 1];
                        try {
                            System.arraycopy(options, 0, trimmed, 0, options.length - 1);
                        } catch (Exception ignored) {
                        }
                        options = trimmed;
                    }
                } catch (Exception ignored) {
                }
            }
            // onUnitChosen calls the listener without a null check, so the button is made
            // clickable only when a listener exists.
            if (listener != null) {
                String[] choices = options;
                unitButton.setOnClickListener(v -> showChoiceDialog(choices, host, unitButton, v));
            }
        }
        TextView unitCountText = getRootView().findViewById(R.id.unit_count_text);
        if (unitCountText != null) {
            // A zero delta leaves the delay unchanged but still saves and renders it. For example,
            // a stored 2500 shows as "2.5" followed by the seconds string.
            adjustFontSize(host, unitCountText, 0);
        }
        ImageButton largeDown = getRootView().findViewById(R.id.minus_large_button);
        if (largeDown != null) {
            // Large steps move the delay by one second and small steps by a tenth of a second, in
            // either direction.
            largeDown.setOnClickListener(v -> stepLargeDown(host, unitCountText, v));
        }
        ImageButton smallDown = getRootView().findViewById(R.id.minus_small_button);
        if (smallDown != null) {
            smallDown.setOnClickListener(v -> stepSmallDown(host, unitCountText, v));
        }
        ImageButton smallUp = getRootView().findViewById(R.id.plus_small_button);
        if (smallUp != null) {
            smallUp.setOnClickListener(v -> stepSmallUp(host, unitCountText, v));
        }
        ImageButton largeUp = getRootView().findViewById(R.id.plus_large_button);
        if (largeUp != null) {
            largeUp.setOnClickListener(v -> stepLargeUp(host, unitCountText, v));
        }
        TextView positionLabel = getRootView().findViewById(R.id.speed_hint_text);
        TextView positionText = getRootView().findViewById(R.id.position_button);
        View.OnClickListener positionClick = v -> showPositionPicker(host, positionText, v);
        if (positionLabel != null) {
            positionLabel.setOnClickListener(positionClick);
        }
        if (positionText != null) {
            positionText.setOnClickListener(positionClick);
        }
        // Filled once here from the stored alignment's index. The picker refreshes the label after
        // each change.
        AppUtils.setTextFromArray(host, positionText, R.array.bottom_position_array_2,
                MyApp.prefs.getAutoScrollPosition().getIndex());
        // The checked state and the handler branch on imageMode in the same way, so the switch
        // edits the key it displays.
        SwitchCompat imageSwitch = getRootView().findViewById(R.id.option_button1);
        if (imageSwitch != null) {
            try {
                if (!imageMode) {
                    imageSwitch.setChecked(MyApp.prefs.isImageAutoScrollButton());
                } else {
                    imageSwitch.setChecked(MyApp.prefs.isAutoScrollButtonOn());
                }
            } catch (Exception ignored) {
            }
            imageSwitch.setOnClickListener(v -> onImageToggled(imageSwitch, host, v));
        }
        SwitchCompat altSwitch = getRootView().findViewById(R.id.option_button2);
        if (altSwitch != null) {
            // A single preference shared by both modes. Its changes are saved but not reported to
            // the listener.
            altSwitch.setChecked(MyApp.prefs.isAltOption());
            altSwitch.setOnClickListener(v -> onAltToggled(altSwitch, host, v));
        }
        TextView unitMarginText = getRootView().findViewById(R.id.unit_margin_text);
        if (unitMarginText != null) {
            // Same zero-delta priming as the delay label, here applied to the repeat count.
            adjustSpacing(host, unitMarginText, 0);
        }
        ImageButton smallerButton = getRootView().findViewById(R.id.smaller_button);
        if (smallerButton != null) {
            smallerButton.setOnClickListener(v -> stepDown(host, unitMarginText, v));
        }
        ImageButton largerButton = getRootView().findViewById(R.id.larger_button);
        if (largerButton != null) {
            largerButton.setOnClickListener(v -> stepUp(host, unitMarginText, v));
        }
        View editButton = getRootView().findViewById(R.id.option_edit_button);
        if (editButton != null) {
            AppUtils.setTooltipFromResource(editButton, R.string.edit_settings);
            editButton.setOnClickListener(v -> openEditor(host, v));
        }
        try {
            // In the light theme, every descendant view gathered by collectAllViews has its text
            // forced to black.
            if (MyApp.prefs.isLightTheme(host)) {
                List<View> children = new ArrayList<>();
                AppUtils.collectAllViews(children, getRootView());
                for (View child : children) {
                    AppUtils.setTextColorCompat(child, Color.BLACK);
                }
            }
        } catch (Exception ignored) {
        }
        // Cancellation maps to onCancel, while the lifecycle callback's onDismissed maps to
        // onClose before the base handling runs.
        setCancelListener(dialog -> onDismiss(dialog)).createDialog();
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                try {
                    if (FontSettingsDialog.this.listener != null) {
                        FontSettingsDialog.this.listener.onClose();
                    }
                } catch (Exception ignored) {
                }
                super.onDismissed();
            }
        });
        setContentView();
    }

    /**
     * Shows the already trimmed options as a plain list. The chosen position is passed to
     * onUnitChosen as which.
     */
    private void showChoiceDialog(String[] options, AppCompatActivity host, TextView target, View anchor) {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(options, (dialog, which) -> onUnitChosen(host, target, dialog, which));
            ThemeUtils.showDialog(host, builder);
        } catch (Exception ignored) {
        }
    }

    /**
     * which is the list position, converted with ScrollUnit.fromValue. applyColor stores and
     * echoes it, and the listener receives the re-read stored unit rather than the raw choice. The
     * list closes even if the conversion or the callback throws.
     */
    private void onUnitChosen(AppCompatActivity host, TextView target, DialogInterface dialog, int which) {
        try {
            ScrollUnit unit = applyColor(host, target, ScrollUnit.fromValue(which));
            listener.onColorChanged(unit);
        } catch (Exception ignored) {
        }
        dialog.dismiss();
    }

    /**
     * Adds one to the repeat count and reports the stored result through onItemSelected, whose
     * default implementation ignores it.
     */
    private void stepUp(AppCompatActivity host, TextView target, View v) {
        try {
            int value = adjustSpacing(host, target, 1);
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onItemSelected(value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the fuller editor that matches the mode. When that editor reports back, this dialog's
     * listener gets onDismissed.
     */
    private void openEditor(AppCompatActivity host, View v) {
        try {
            if (imageMode) {
                new SettingsDialog2(host, true, new SettingsDialog2.SettingsListener() {
                    @Override
                    public void onShown() {
                        try {
                            if (listener != null) {
                                listener.onDismissed();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }).open();
            } else {
                new DisplaySettingsDialog(host, true, new DisplaySettingsDialog.SettingsListener() {
                    @Override
                    public void onReset() {
                        try {
                            if (listener != null) {
                                listener.onDismissed();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }).open();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on cancellation. The listener's default onCancel does nothing.
     */
    private void onDismiss(DialogInterface dialog) {
        try {
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onCancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the delay down by one second and reports the stored value through onOffsetChanged.
     * Because adjustFontSize returns 0 when it fails, the listener can receive 0 in that case.
     */
    private void stepLargeDown(AppCompatActivity host, TextView target, View v) {
        try {
            int value = adjustFontSize(host, target, -largeStep);
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onOffsetChanged(value);
            }
        } catch (Exception ignored) {
        }
    }

    private void stepSmallDown(AppCompatActivity host, TextView target, View v) {
        try {
            int value = adjustFontSize(host, target, -smallStep);
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onOffsetChanged(value);
            }
        } catch (Exception ignored) {
        }
    }

    private void stepSmallUp(AppCompatActivity host, TextView target, View v) {
        try {
            int value = adjustFontSize(host, target, smallStep);
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onOffsetChanged(value);
            }
        } catch (Exception ignored) {
        }
    }

    private void stepLargeUp(AppCompatActivity host, TextView target, View v) {
        try {
            int value = adjustFontSize(host, target, largeStep);
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onOffsetChanged(value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other rows, the position is saved from inside the list callback, and it is not
     * split by mode. The list is given the current alignment index along with the array.
     */
    private void showPositionPicker(AppCompatActivity host, TextView target, View v) {
        try {
            SystemBarUtils.showListDialog(v, R.array.bottom_position_array_2,
                    MyApp.prefs.getAutoScrollPosition().getIndex(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int index) {
                    try {
                        VerticalAlign vAlign = VerticalAlign.fromIndex(index);
                        MyApp.prefs.setAutoScrollPosition(vAlign);
                        MyApp.prefs.save(host);
                        AppUtils.setTextFromArray(host, target, R.array.bottom_position_array_2,
                                                  MyApp.prefs.getAutoScrollPosition().getIndex());
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the switch state to the key for the current mode, saves, and then reports the state
     * through onToggled.
     */
    private void onImageToggled(SwitchCompat toggle, AppCompatActivity host, View v) {
        try {
            boolean enabled = toggle.isChecked();
            if (!imageMode) {
                MyApp.prefs.setImageAutoScrollButton(enabled);
            } else {
                MyApp.prefs.setAutoScrollButton(enabled);
            }
            MyApp.prefs.save(host);
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onToggled(enabled);
            }
        } catch (Exception ignored) {
        }
    }

    private static void onAltToggled(SwitchCompat toggle, AppCompatActivity host, View v) {
        try {
            MyApp.prefs.setAltOption(toggle.isChecked());
            MyApp.prefs.save(host);
        } catch (Exception ignored) {
        }
    }

    private void stepDown(AppCompatActivity host, TextView target, View v) {
        try {
            int value = adjustSpacing(host, target, -1);
            SettingsListener callback = listener;
            if (callback != null) {
                callback.onItemSelected(value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds delta to the current mode's repeat count, saves, and renders the count with
     * BaseEzView.pageCountText. The value is re-read after being set, so the label and the return
     * value show what the prefs hold. Any failure returns 0 and may leave the label untouched.
     */
    public int adjustSpacing(Context ctx, TextView target, int delta) {
        try {
            int value;
            if (imageMode) {
                MyApp.prefs.setAutoScrollRepeat(MyApp.prefs.getAutoScrollRepeat() + delta);
                value = MyApp.prefs.getAutoScrollRepeat();
            } else {
                MyApp.prefs.setImageAutoScrollRepeat(MyApp.prefs.getImageAutoScrollRepeat() + delta);
                value = MyApp.prefs.getImageAutoScrollRepeat();
            }
            MyApp.prefs.save(ctx);
            AppUtils.setText(target, BaseEzView.pageCountText(ctx, value));
            return value;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Adds delta milliseconds to the current mode's delay, saves, and shows the delay in seconds
     * with one decimal in the default locale, followed by the seconds string: 1200 plus 100 is
     * 1300, shown as "1.3". It returns the re-read value, or 0 if anything throws.
     */
    public int adjustFontSize(Context ctx, TextView target, int delta) {
        try {
            int value;
            if (imageMode) {
                MyApp.prefs.setAutoScrollTime(MyApp.prefs.getAutoScrollTime() + delta);
                value = MyApp.prefs.getAutoScrollTime();
            } else {
                MyApp.prefs.setImageAutoScrollTime(MyApp.prefs.getImageAutoScrollTime() + delta);
                value = MyApp.prefs.getImageAutoScrollTime();
            }
            MyApp.prefs.save(ctx);
            AppUtils.setText(target, String.format(Locale.getDefault(), "%.1f", value / 1000.0f)
                    + " " + AppUtils.getStringRes(ctx, R.string.seconds));
            return value;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Stores unit as the current mode's scroll unit, re-reads it, saves, and sets the label from
     * R.array.unit_type_array2 at the unit's index. On failure it returns whatever unit holds at
     * that point, either the argument or the re-read value.
     */
    public ScrollUnit applyColor(Context ctx, TextView target, ScrollUnit unit) {
        try {
            if (imageMode) {
                MyApp.prefs.setAutoScrollType(unit);
                unit = MyApp.prefs.getAutoScrollType();
            } else {
                MyApp.prefs.setImageAutoScrollType(unit);
                unit = MyApp.prefs.getImageAutoScrollType();
            }
            MyApp.prefs.save(ctx);
            AppUtils.setTextFromArray(ctx, target, R.array.unit_type_array2, unit.getIndex());
        } catch (Exception ignored) {
        }
        return unit;
    }

    /**
     * The five abstract hooks must be implemented, while onItemSelected and onCancel are optional.
     * This dialog ignores every boolean these methods return.
     */
    public static abstract class SettingsListener {
        public abstract boolean onOffsetChanged(int value);

        public abstract boolean onColorChanged(ScrollUnit unit);

        public abstract boolean onToggled(boolean enabled);

        /**
         * Called when the nested editor opened from the edit button reports back.
         */
        public abstract void onDismissed();

        /**
         * Called from the lifecycle callback's onDismissed.
         */
        public abstract void onClose();

        public boolean onItemSelected(int index) {
            return false;
        }

        public void onCancel() {
        }
    }
}
