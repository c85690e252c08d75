package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ColorPickerDialog;

import app.config.AppUtils;
import app.theme.ThemeStyle;
import app.viewer.option.ColorOption;

/**
 * The image viewer's background colour choice: the automatic modes, the fixed colours, or a
 * colour of the user's own. A pick is saved at once and then reported to the listener.
 */
public class ThemeColorPanel extends SettingsPanelBase {

    /** What the owner does after a pick. */
    public abstract static class Callback extends SettingsPanelBase.Callback {
        /** A mode was picked; with redraw the owner redraws the panel. */
        public abstract void onChanged(boolean redraw);

        /** A colour of the user's own was picked. */
        public abstract void onColorSelected(ColorOption colorOption, String hex);
    }

    private final Callback listener;
    private LinearLayout rows;

    public ThemeColorPanel(AppCompatActivity activity, ThemeStyle theme, ViewGroup rootView, Callback listener) {
        super(activity, false, rootView, listener);
        this.listener = listener;
    }

    /** One row per colour mode; the stored mode is the selected row. */
    @Override
    public void refresh(AppCompatActivity activity) {
        if (rootView == null) return;
        if (rows == null) {
            rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.VERTICAL);
            rootView.addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        rows.removeAllViews();
        String[] labels = AppUtils.getStringArray(activity, R.array.theme_color_options);
        ColorOption current = MyApp.prefs.getColorBackMode();
        ColorOption[] options = ColorOption.values();
        for (int i = 0; i < options.length && i < labels.length; i++) {
            final ColorOption option = options[i];
            TextView row = new TextView(activity);
            row.setText(labels[i]);
            row.setSelected(option == current);
            row.setOnClickListener(v -> onRowClick(activity, option));
            rows.addView(row);
        }
    }

    private void onRowClick(AppCompatActivity activity, ColorOption option) {
        try {
            if (option == ColorOption.USER) {
                new ColorPickerDialog(activity, MyApp.prefs.getColorBack(), "", new ColorPickerDialog.ColorDialogListener() {
                    @Override
                    public void onColorPicked(ColorPickerDialog dialog, String colorHex) {
                        MyApp.prefs.setImageBackColor(colorHex);
                        MyApp.prefs.setBackMode(ColorOption.USER);
                        MyApp.prefs.save(activity);
                        if (listener != null) listener.onColorSelected(ColorOption.USER, colorHex);
                    }
                }).showDialog();
                return;
            }
            MyApp.prefs.setBackMode(option);
            MyApp.prefs.save(activity);
            if (listener != null) listener.onChanged(true);
        } catch (Exception ignored) {
        }
    }
}
