/*
 * Shows a pen options dialog that reads and writes the shared MyApp.prefs settings. The
 * constructor wires a switch, a help link and four gesture rows. Each row shows its current action
 * as text from the penoptions array and opens a list picker when its title or value is tapped.
 * Picking an entry maps the list index to a PenGestureAction, stores it, saves prefs immediately,
 * refreshes that row's text and closes only the picker. The listener's onConfirm runs from the
 * shown callback and onDismiss from the dismiss listener; the close button just dismisses.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.config.AppUtils;
import pen.gesture.PenGestureAction;
import app.theme.ThemeStyle;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

/*
 *  Options dialog
 */
public class OptionsDialog extends BaseDialog2 {

    // Listener for dialog actions
    public static abstract class OptionsListener {
        /**
         * Fires from the dialog's onShown callback, not from a button press.
         */
        public void onConfirm() { }
        /**
         * Fires from the dismiss listener, which Android calls whatever dismisses the dialog.
         */
        public void onDismiss() { }
    }

    // Dialog theme
    private static final ThemeStyle theme = ThemeStyle.DARK;

    // Results from dialog
    private final OptionsListener listener;

    // Sets up the option views and builds the dialog
    public OptionsDialog(AppCompatActivity activity, OptionsListener listener)
    {
        super(activity, R.layout.dlg_options, 0, theme, true, true);

        this.listener = listener;

        ///////////////////////////////////////////////////////////////////////////////////
        // Switch setting
        ///////////////////////////////////////
        {
            // Toggle switch
            SwitchCompat sw = getRootView().findViewById(R.id.switch_module);
            // Each view lookup is null-checked, so a layout without that view still builds.
            if (sw != null) {
                // Starts from the saved preference, so the switch shows the stored state when the
                // dialog opens.
                sw.setChecked(MyApp.prefs.isSpenUsed());
                // A switch toggles itself before its click listener runs, so isChecked() in the
                // handler already gives the new value.
                sw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSwitchClick(sw, activity, v);
                    }
                });
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////
        // Help link
        ///////////////////////////////////////
        {
            // Help link
            TextView b = getRootView().findViewById(R.id.panel_help);
            // A tap opens the help page whose URL is read from string resources.
            if (b != null) { b.setOnClickListener(v -> openHelp(v)); }
        }

        ///////////////////////////////////////////////////////////////////////////////////
        // Gesture 3 setting
        ///////////////////////////////////////
        {
            // The stored action's id is used as an index into penoptions, so ids must line up with
            // the array order that the picker reports as which.
            AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture3, R.array.penoptions, MyApp.prefs.getSPenButton().getId());
            // Toggle button
            TextView b = getRootView().findViewById(R.id.panel_title_gesture3);
            // Popup menu
            TextView b2 = getRootView().findViewById(R.id.panel_gesture3);
            // Title and value share one listener, so a tap on either opens the same picker.
            View.OnClickListener clickListener = v -> showOption3Dialog(v);
            if (b != null) { b.setOnClickListener(clickListener); }
            if (b2 != null) { b2.setOnClickListener(clickListener); }
        }

        ///////////////////////////////////////////////////////////////////////////////////
        // Gesture 4 setting
        ///////////////////////////////////////
        {
            AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture4, R.array.penoptions, MyApp.prefs.getSpenButton().getId());
            TextView b3 = getRootView().findViewById(R.id.panel_title_gesture4);
            TextView b4 = getRootView().findViewById(R.id.panel_gesture4);
            // Same wiring as the other gesture rows; only the picker opened differs.
            View.OnClickListener clickListener = v -> showOption4Dialog(v);
            if (b3 != null) { b3.setOnClickListener(clickListener); }
            if (b4 != null) { b4.setOnClickListener(clickListener); }
        }

        ///////////////////////////////////////////////////////////////////////////////////
        // Gesture 2 setting
        ///////////////////////////////////////
        {
            // Row text comes from getSPenAirVert(), which onOption2Selected updates through
            // setAirVertical().
            AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture2, R.array.penoptions, MyApp.prefs.getSPenAirVert().getId());
            // Toggle button
            TextView b = getRootView().findViewById(R.id.panel_title_gesture2);
            // Popup menu
            TextView b2 = getRootView().findViewById(R.id.panel_gesture2);
            View.OnClickListener clickListener = v -> showOption2Dialog(v);
            if (b != null) { b.setOnClickListener(clickListener); }
            if (b2 != null) { b2.setOnClickListener(clickListener); }
        }

        ///////////////////////////////////////////////////////////////////////////////////
        // Gesture 1 setting
        ///////////////////////////////////////
        {
            // Row text comes from getSPenAirHorz(), which onOption1Selected updates through
            // setAirHorizontal().
            AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture1, R.array.penoptions, MyApp.prefs.getSPenAirHorz().getId());
            TextView b3 = getRootView().findViewById(R.id.panel_title_gesture1);
            TextView b4 = getRootView().findViewById(R.id.panel_gesture1);
            View.OnClickListener clickListener = v -> showOption1Dialog(v);
            if (b3 != null) { b3.setOnClickListener(clickListener); }
            if (b4 != null) { b4.setOnClickListener(clickListener); }
        }

        // Close button and listener notifications
        setPositiveButton(2131820763, (dialog, which) -> onDismissClick(dialog, which))
                .setOnDismissListener(dialog -> notifyDismiss(dialog))
                .createDialog();
        // onShown passes getAlertDialog() to notifyConfirm, so the listener's onConfirm fires each
        // time the dialog appears.
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                notifyConfirm(getAlertDialog());
            }
        });

        // Show the prompt
        super.setContentView();
    }

    // Handle switch updates
    private static void onSwitchClick(SwitchCompat control, AppCompatActivity activity, View v)
    {
        // Store the switch value
        MyApp.prefs.setSpenUse(control.isChecked());
        // Save settings
        MyApp.prefs.save(activity);
    }

    // Open the help page
    private void openHelp(View v)
    {
        // The context comes from the root view and is used both to read the URL string and to open
        // it.
        AppUtils.openUrl(getRootView().getContext(), AppUtils.getStringRes(getRootView().getContext(), R.string.app_help_page_url));
    }

    // Any additional handling
    private static void onDismissClick(DialogInterface dialog, int which)
    {
        // Dismissing here also triggers the dismiss listener set in the constructor, which calls
        // notifyDismiss.
        dialog.dismiss();
    }
    /**
     * Calls the listener only when one is set; any exception it throws is caught, so the dialog
     * still shows.
     */
    private void notifyConfirm(DialogInterface dialog)
    {
        // Call listener
        try {
            if (listener != null) { listener.onConfirm(); }
        } catch (Exception ex) { }
    }
    /**
     * Calls the listener only when one is set; any exception it throws is caught, so dismissal
     * still completes.
     */
    private void notifyDismiss(DialogInterface dialog)
    {
        // Call listener
        try {
            if (listener != null) { listener.onDismiss(); }
        } catch (Exception ex) { }
    }

    // Gesture selections
    private void onOption1Selected(Context context, DialogInterface dialog, int which)
    {
        // which is the tapped entry's index in penoptions. For example, tapping the third entry
        // gives which = 2 and stores PenGestureAction.fromId(2).
        MyApp.prefs.setAirHorizontal(PenGestureAction.fromId( which ));
        // Save the update
        MyApp.prefs.save(context);
        // Update UI
        AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture1, R.array.penoptions, MyApp.prefs.getSPenAirHorz().getId());
        // Closes only the picker; the options dialog stays open on the refreshed row.
        dialog.dismiss();
    }
    /**
     * Same sequence as onOption1Selected for row 2: store, save, refresh the row text, close the
     * picker.
     */
    private void onOption2Selected(Context context, DialogInterface dialog, int which)
    {
        MyApp.prefs.setAirVertical(PenGestureAction.fromId(which));
        MyApp.prefs.save(context);
        AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture2, R.array.penoptions, MyApp.prefs.getSPenAirVert().getId());
        dialog.dismiss();
    }
    /**
     * Same sequence for row 3, stored with setSpenButton and shown from getSPenButton().
     */
    private void onOption3Selected(Context context, DialogInterface dialog, int which)
    {
        MyApp.prefs.setSpenButton(PenGestureAction.fromId(which));
        MyApp.prefs.save(context);
        AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture3, R.array.penoptions, MyApp.prefs.getSPenButton().getId());
        dialog.dismiss();
    }
    /**
     * Stores the choice with setSpenDoubleButton and saves prefs before refreshing row 4 and
     * closing the picker.
     */
    private void onOption4Selected(Context context, DialogInterface dialog, int which)
    {
        MyApp.prefs.setSpenDoubleButton(PenGestureAction.fromId(which));
        MyApp.prefs.save(context);
        AppUtils.setChildTextFromArray(getRootView(), R.id.panel_gesture4, R.array.penoptions, MyApp.prefs.getSpenButton().getId());
        dialog.dismiss();
    }
    /**
     * Builds a themed list picker over penoptions. The builder uses the root view's context, while
     * showDialog is given the activity. Any exception while building or showing is caught, so a
     * failure just shows no picker.
     */
    private void showOption1Dialog(View view)
    {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.penoptions, (dialog, which) -> { onOption1Selected(context, dialog, which); });
            ThemeUtils.showDialog(getActivity(),builder);
        }
        catch (Exception ex) { }
    }
    /**
     * Picker for row 2; a choice goes to onOption2Selected.
     */
    private void showOption2Dialog(View view)
    {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.penoptions, (dialog, which) -> { onOption2Selected(context, dialog, which); });
            ThemeUtils.showDialog(getActivity(), builder);
        }
        catch (Exception ex) { }
    }
    /**
     * Picker for row 3; a choice goes to onOption3Selected.
     */
    private void showOption3Dialog(View view)
    {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.penoptions, (dialog, which) -> { onOption3Selected(context, dialog, which); });
            ThemeUtils.showDialog(getActivity(), builder);
        }
        catch (Exception ex) { }
    }
    /**
     * Picker for row 4; a choice goes to onOption4Selected.
     */
    private void showOption4Dialog(View view)
    {
        try {
            Context context = getRootView().getContext();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
            builder.setItems(R.array.penoptions, (dialog, which) -> { onOption4Selected(context, dialog, which); });
            ThemeUtils.showDialog(getActivity(), builder);
        }
        catch (Exception ex) { }
    }

}
