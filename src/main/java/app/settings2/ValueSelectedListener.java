package app.settings2;

import android.content.Context;
import android.widget.TextView;

import app.config.AppUtils;
import app.reader.settings.RefreshMode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.IconPickerDialog;

/**
 * Called after the user picks a value in the icon picker.
 * Updates the corresponding text view to reflect the current setting.
 */
class ValueSelectedListener extends IconPickerDialog.SelectionListener {
    final SettingsFragment2 outer;
    final Context context;
    final TextView textView;

    ValueSelectedListener(SettingsFragment2 outer, Context context, TextView textView) {
        this.outer = outer;
        this.context = context;
        this.textView = textView;
    }

    /**
     * The label is redrawn from the stored refresh mode rather than the refreshMode argument. The
     * return value comes from the base listener.
     */
    @Override
    public boolean onIconSelected(RefreshMode refreshMode) {
        // Update the text to reflect the stored setting
        AppUtils.setTextFromArray(context, textView, R.array.single_index_option, MyApp.settings.getRefreshMode().getCode());
        return super.onIconSelected(refreshMode);
    }
}
