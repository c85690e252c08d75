/*
 * Shows a dark-themed dialog with a spinner listing the favorite groups loaded from MyApp, and
 * reports choices to a Listener. OK reads the spinner position, takes the group value at that
 * index and passes it to onSelect. Close and cancel both go to onCancel. When the dialog is built
 * for export, an extra neutral button passes the last selected value to onConfirm. Exceptions
 * thrown by listener calls are swallowed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import app.text.AttributeMap;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeStyle;

public class SpinnerDialog extends BaseDialog2{
    private static final ThemeStyle THEME = ThemeStyle.DARK;
    /**
     * Empty until OK has been pressed with a valid position, so an earlier neutral-button press
     * sends an empty string to onConfirm.
     */
    public String selected="";
    private final Listener listener;

    public SpinnerDialog(AppCompatActivity activity, boolean isExporter, Listener listener){
        super(activity, R.layout.view_dialog_prompt2, 0, THEME,true);
        this.listener=listener;
        final AppCompatSpinner spinnerSize = getRootView().findViewById(R.id.spinner_size);
        // The spinner shows the keys of this map, and the callbacks get its values at the same
        // index, so label order and value order must match.
        AttributeMap attributes = MyApp.instance.loadFavoriteGroups(activity, true);

        List labels = new ArrayList<>();
        for (int i = 0; i < attributes.size(); i++) {
            labels.add(attributes.keyAt(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels);
        spinnerSize.setAdapter(adapter);

        // The OK handler does nothing when no listener was given, and skips onSelect when the
        // spinner reports a negative position, meaning no item is selected.
        setPositiveButton(R.string.action_ok,
                (dialogBase, which) -> {
                    try {
                        if (listener != null) {
                            int index = spinnerSize.getSelectedItemPosition();
                            if (index < 0) return;
                            // The value is trimmed before it is stored in selected and passed on.
                            selected = attributes.getValueAt(index).trim();

                            listener.onSelect(SpinnerDialog.this, selected);
                        }
                    } catch (Exception ignored) {

                    }
                })
                .setNegativeButton(R.string.action_close,
                        (dialogBase, which) -> onCancelClick(dialogBase, which))
        ;

        // The neutral button is added only for the export case. Its resource id is used directly
        // as a number.
        if (isExporter) {
            setNeutralButton(2131820593, (dialogBase, which) -> onConfirmClick(dialogBase, which));
        }
        // Both the cancel listener and the close button end in listener.onCancel.
        setCancelListener(iDialog -> onDismiss(iDialog)).createDialog();
        setContentView();
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        try {
            if (listener != null)
                listener.onConfirm(this, selected);
        } catch (Exception ignored) {

        }
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        try {
            if (listener != null)
                listener.onCancel(this);
        } catch (Exception ignored) {

        }
    }

    private void onDismiss(DialogInterface dialog) {
        try {
            if (listener != null)
                listener.onCancel(this);
        } catch (Exception ignored) {

        }
    }


    /**
     * Each method has an empty default, so subclasses override only the events they need.
     */
    public static abstract class Listener {
        public void onConfirm(SpinnerDialog dialog, String dbname) {

        }

        public void onCancel(SpinnerDialog dialog) {

        }
        public void onSelect(SpinnerDialog dialog, String dbname) {

        }
    }

}
