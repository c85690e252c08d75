/*
 * Edits mouse settings: a switch for mouse use and six rows, each showing the touch_options label
 * chosen for one role (left, middle, right, wheel, back, forward). Tapping a row's label or its
 * value opens a chooser listing touch_options. A pick is converted with TouchAction2.fromIndex,
 * stored in prefs and saved at once, then the value label is refreshed from the stored setting.
 * Closing reports to SettingsCallback: every dismissal calls onPositive, and a cancel calls
 * onNegative.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.viewer.option.TouchAction2;
import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.viewer.ThemeUtils;

public class SettingsDialog extends BaseDialog2 {

    /**
     * May be null; both reporting handlers check it before calling.
     */
    private final SettingsCallback callback;
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public SettingsDialog(AppCompatActivity activity, SettingsCallback callback) {
        super(activity, R.layout.settings, 0, THEME, true, true);
        this.callback = callback;

        final SwitchCompat swt = getRootView().findViewById(2131296883);
        if (swt!=null) {
            // The state is read from prefs without a context, while saving on toggle uses the
            // activity.
            boolean b = MyApp.prefs.isMouseUse();
            swt.setChecked(b);
            swt.setOnClickListener(view -> onToggleChanged(swt, activity, view));
        }

        {
            // Each value label shows the touch_options entry at the stored action's index; for
            // example, a stored index of 2 shows the third entry. The label and the value both
            // open the same chooser. Option 3 is the right button.
            AppUtils.setChildTextFromArray(this.getRootView(), R.id.lblOption3Selected, R.array.touch_options, MyApp.prefs.getRightButtonAction().index());
            TextView lblOption = getRootView().findViewById(R.id.lblOption3);
            TextView lblSelect = getRootView().findViewById(R.id.lblOption3Selected);
            if (lblOption != null) {
                lblOption.setOnClickListener(view -> showThirdChoices(view));
            }
            if (lblSelect != null) {
                lblSelect.setOnClickListener(view -> showThirdChoices(view));
            }
        }

        {
            // Option 5 is the back button.
            AppUtils.setChildTextFromArray(this.getRootView(), R.id.lblOption5Selected, R.array.touch_options, MyApp.prefs.getMouseBackButton().index());
            TextView lblOption = getRootView().findViewById(R.id.lblOption5);
            TextView lblOption5Selected = getRootView().findViewById(R.id.lblOption5Selected);
            if (lblOption != null) {
                lblOption.setOnClickListener(view -> showFifthChoices(view));
            }
            if (lblOption5Selected != null) {
                lblOption5Selected.setOnClickListener(view -> showFifthChoices(view));
            }
        }

        {
            // Option 4 is the wheel scroll mode.
            AppUtils.setChildTextFromArray(this.getRootView(), R.id.lblOption4Selected, R.array.touch_options, MyApp.prefs.getWheelScrollMode().index());
            TextView lblOption = getRootView().findViewById(R.id.lblOption4);
            TextView lblOption4Selected = getRootView().findViewById(R.id.lblOption4Selected);
            if (lblOption != null) {
                lblOption.setOnClickListener(view -> showFourthChoices(view));
            }
            if (lblOption4Selected != null) {
                lblOption4Selected.setOnClickListener(view -> showFourthChoices(view));
            }
        }

        {
            // Option 6 is the forward button.
            AppUtils.setChildTextFromArray(this.getRootView(), R.id.lblOption6Selected, R.array.touch_options, MyApp.prefs.getMouseForwardButton().index());
            TextView lblOption = getRootView().findViewById(R.id.lblOption6);
            TextView lblOption6Selected = getRootView().findViewById(R.id.lblOption6Selected);
            if (lblOption != null) {
                lblOption.setOnClickListener(view -> showSixthChoices(view));
            }
            if (lblOption6Selected != null) {
                lblOption6Selected.setOnClickListener(view -> showSixthChoices(view));
            }
        }

        {
            // Option 2 is the middle button.
            AppUtils.setChildTextFromArray(this.getRootView(), R.id.lblOption2Selected, R.array.touch_options, MyApp.prefs.getMouseMiddleButton().index());
            TextView lblOption = getRootView().findViewById(R.id.lblOption2);
            TextView lblOption2Selected = getRootView().findViewById(R.id.lblOption2Selected);
            if (lblOption != null) {
                lblOption.setOnClickListener(view -> showSecondChoices(view));
            }
            if (lblOption2Selected != null) {
                lblOption2Selected.setOnClickListener(view -> showSecondChoices(view));
            }
        }

        {
            // Option 1 is the left button.
            AppUtils.setChildTextFromArray(this.getRootView(), R.id.lblOption1Selected, R.array.touch_options, MyApp.prefs.getMouseLeftButton().index());
            TextView lblOption = getRootView().findViewById(R.id.lblOption1);
            TextView lblOption1Selected = getRootView().findViewById(R.id.lblOption1Selected);
            if (lblOption != null) {
                lblOption.setOnClickListener(view -> showFirstChoices(view));
            }
            if (lblOption1Selected != null) {
                lblOption1Selected.setOnClickListener(view -> showFirstChoices(view));
            }
        }


        // The neutral button only dismisses. Because the dismiss listener runs on every close,
        // this button also ends in onPositive, while a cancel reports onNegative through its own
        // listener.
        setNeutralButton(2131820763, (di, i) -> dismissDialog(di, i))
                .setOnCancelListener(di -> onNegative(di))
                .setOnDismissListener(di -> onPositive(di))
                .createDialog();
        setContentView();
    }

    /**
     * Each toggle is written and saved immediately; there is no separate confirm step.
     */
    private static void onToggleChanged(SwitchCompat swt, AppCompatActivity activity, View view) {
        MyApp.prefs.setMouseUse(swt.isChecked());
        MyApp.prefs.save(activity );
    }

    private static void dismissDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    private void onPositive(DialogInterface dialogInterface) {
        try{if (callback!=null) callback.onPositive();}catch (Exception ignore) {}
    }
    private void onNegative(DialogInterface dialogInterface) {
        try{if (callback!=null) callback.onNegative();}catch (Exception ignore) {}
    }

    /**
     * id is the position of the tapped item in touch_options; for example, 0 gives fromIndex(0).
     * The label is re-read from prefs after saving, so it shows what was actually stored, and only
     * then is the chooser closed.
     */
    private void setFirstOption(Context context, DialogInterface dialog, int id) {
        MyApp.prefs.setMouseButtonLeft(TouchAction2.fromIndex(id));
        MyApp.prefs.save(context );
        AppUtils.setChildTextFromArray(getRootView(), R.id.lblOption1Selected, R.array.touch_options, MyApp.prefs.getMouseLeftButton().index());
        dialog.dismiss();
    }

    /**
     * Same flow as setFirstOption, for the middle button and option 2's label.
     */
    private void setSecondOption(Context context, DialogInterface dialog, int id) {
        MyApp.prefs.setMouseButtonMiddle(TouchAction2.fromIndex(id));
        MyApp.prefs.save(context );
        AppUtils.setChildTextFromArray(getRootView(), R.id.lblOption2Selected, R.array.touch_options, MyApp.prefs.getMouseMiddleButton().index());
        dialog.dismiss();
    }

    /**
     * Same flow, for the right button and option 3's label.
     */
    private void setThirdOption(Context context, DialogInterface dialog, int id) {
        MyApp.prefs.setMouseButtonRight(TouchAction2.fromIndex(id));
        MyApp.prefs.save(context );
        AppUtils.setChildTextFromArray(getRootView(), R.id.lblOption3Selected, R.array.touch_options, MyApp.prefs.getRightButtonAction().index());
        dialog.dismiss();
    }

    /**
     * Same flow, for wheel scrolling and option 4's label.
     */
    private void setFourthOption(Context context, DialogInterface dialog, int id) {
        MyApp.prefs.setMouseWheelScroll(TouchAction2.fromIndex(id));
        MyApp.prefs.save(context );
        AppUtils.setChildTextFromArray(getRootView(), R.id.lblOption4Selected, R.array.touch_options, MyApp.prefs.getWheelScrollMode().index());
        dialog.dismiss();
    }

    /**
     * Same flow, for the back button and option 5's label.
     */
    private void setFifthOption(Context context, DialogInterface dialog, int id) {
        MyApp.prefs.setMouseBackButton(TouchAction2.fromIndex(id));
        MyApp.prefs.save(context );
        AppUtils.setChildTextFromArray(getRootView(), R.id.lblOption5Selected, R.array.touch_options, MyApp.prefs.getMouseBackButton().index());
        dialog.dismiss();
    }

    /**
     * Same flow, for the forward button and option 6's label.
     */
    private void setSixthOption(Context context, DialogInterface dialog, int id) {
        MyApp.prefs.setMouseForwardButton(TouchAction2.fromIndex(id));
        MyApp.prefs.save(context );
        AppUtils.setChildTextFromArray(getRootView(), R.id.lblOption6Selected, R.array.touch_options, MyApp.prefs.getMouseForwardButton().index());
        dialog.dismiss();
    }

    /**
     * Builds a themed chooser from the root view's context, lists touch_options and routes the
     * tapped index to setFirstOption. ThemeUtils shows it over the dialog's activity, and any
     * failure is swallowed.
     */
    private void showFirstChoices(View view) {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.touch_options, (dialog, id) -> setFirstOption(context, dialog, id));
            ThemeUtils.showDialog(getActivity(), builder );
        } catch (Exception ignore) {}
    }

    /**
     * Same chooser, routing the tap to setSecondOption.
     */
    private void showSecondChoices(View view) {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.touch_options, (dialog, id) -> setSecondOption(context, dialog, id));
            ThemeUtils.showDialog(getActivity(), builder );
        } catch (Exception ignore) {}
    }

    /**
     * Same chooser, routing the tap to setThirdOption.
     */
    private void showThirdChoices(View view) {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.touch_options, (dialog, id) -> setThirdOption(context, dialog, id));
            ThemeUtils.showDialog(getActivity(), builder );
        } catch (Exception ignore) {}
    }

    /**
     * Same chooser, routing the tap to setFourthOption.
     */
    private void showFourthChoices(View view) {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.touch_options, (dialog, id) -> setFourthOption(context, dialog, id));
            ThemeUtils.showDialog(getActivity(), builder );
        } catch (Exception ignore) {}
    }

    /**
     * Same chooser, routing the tap to setFifthOption.
     */
    private void showFifthChoices(View view) {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.touch_options, (dialog, id) -> setFifthOption(context, dialog, id));
            ThemeUtils.showDialog(getActivity(), builder );
        } catch (Exception ignore) {}
    }

    /**
     * Same chooser, routing the tap to setSixthOption.
     */
    private void showSixthChoices(View view) {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.touch_options, (dialog, id) -> setSixthOption(context, dialog, id));
            ThemeUtils.showDialog(getActivity(), builder );
        } catch (Exception ignore) {}
    }

    /**
     * Both methods have empty defaults, so callers override only the outcome they care about.
     */
    public static abstract class SettingsCallback {
        public void onNegative() {}
        public void onPositive() {}
    }
}
