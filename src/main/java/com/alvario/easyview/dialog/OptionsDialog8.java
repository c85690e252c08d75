/*
 * Shows a settings panel whose three switches are loaded from the shared MyApp.config and written
 * straight back to it. Each switch click stores the new checked state and calls saveSettings at
 * once, so nothing waits for the panel to close. Tapping the config path label or its value hands
 * off to the config's path picker. The single positive button only dismisses the dialog, and the
 * cancel and dismiss hooks forward to the optional listener.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class OptionsDialog8 extends BaseDialog2 {

    private static final app.theme.ThemeStyle DEFAULT_THEME = app.theme.ThemeStyle.DARK;

    private final OptionsListener listener;


    public OptionsDialog8(final AppCompatActivity context, OptionsListener listener) {

        super(context, R.layout.dialog_options, 0, DEFAULT_THEME, true, true);


        this.listener = listener;
        // The path text is written once here and changes later only through the picker in
        // onPathClicked.
        MyApp.config.showConfigPath(context, getRootView().findViewById(R.id.settings_config_path));

        TextView configPathLabelView = getRootView().findViewById(R.id.settings_config_path_label);

        TextView configPathValueView = getRootView().findViewById(R.id.settings_config_path);
        if (configPathLabelView != null)
            configPathLabelView.setOnClickListener(v -> onPathClicked(v));

        if (configPathValueView != null)
            configPathValueView.setOnClickListener(v -> onPathClicked(v));

        // Each switch is optional in the layout. When present, its starting state comes from
        // config, so the switch and the stored value agree when the panel opens.
        SwitchCompat switch_menu_items = getRootView().findViewById(R.id.settings_menu_items);
        if (switch_menu_items != null) {
            switch_menu_items.setChecked(MyApp.config.isMenuItemsEnabled());
            switch_menu_items.setOnClickListener(v -> onCompactToggled(switch_menu_items, context, v));
        }

        SwitchCompat switch_sort_ascending = getRootView().findViewById(R.id.settings_sort_ascending);
        if (switch_sort_ascending != null) {
            switch_sort_ascending.setChecked(MyApp.config.isSortAscending());
            switch_sort_ascending.setOnClickListener(v -> onSortToggled(switch_sort_ascending, context, v));
        }

        SwitchCompat switch_prefer_recent = getRootView().findViewById(R.id.settings_prefer_recent);
        if (switch_prefer_recent != null) {
            switch_prefer_recent.setChecked(MyApp.config.isPreferRecent());
            switch_prefer_recent.setOnClickListener(v -> onShowToggled(switch_prefer_recent, context, v));
        }

        setPositiveButton(R.string.dialog_back, (dialog,id) -> onDismissClicked(dialog,id))
                .setOnCancelListener(dialog -> onSettingsApplied(dialog))
                .setOnDismissListener(dialog -> onSettingsCancelled(dialog))

                .createDialog();
        setContentView();

    }

    /**
     * Both callbacks do nothing by default, so a subclass overrides only the ones it needs; a null
     * listener is also allowed.
     */
    public abstract static class OptionsListener {
        public void onApply() {
        }


        public void onCancel() {
        }
    }


    /**
     * CompoundButton toggles before the click listener runs, so isChecked already gives the state
     * the user just chose.
     */
    private static void onCompactToggled(SwitchCompat switchMenuItems, AppCompatActivity context, View v) {
        MyApp.config.setMenuItemsEnabled(switchMenuItems.isChecked());
        MyApp.config.saveSettings(context);

    }


    private static void onSortToggled(SwitchCompat switchMenuItems, AppCompatActivity context, View v) {
        MyApp.config.setSortAscending(switchMenuItems.isChecked());
        MyApp.config.saveSettings(context);

    }

    private static void onShowToggled(SwitchCompat switchMenuItems, AppCompatActivity context, View v) {
        MyApp.config.setPreferRecent(switchMenuItems.isChecked());
        MyApp.config.saveSettings(context);

    }


    private static void onDismissClicked(DialogInterface dialog, int id) {
        dialog.dismiss();

    }


    /**
     * Exceptions thrown by the listener are swallowed so a failing callback cannot break dialog
     * teardown.
     */
    private void onSettingsApplied(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onApply();
            }
        } catch (Exception ignored) {
        }

    }

    private void onSettingsCancelled(DialogInterface dialog) {

        try {
            if (listener != null) {
                listener.onCancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Either path view leads here, and the view argument is not used. The path view is looked up
     * again from the root so the picker can update it, and any exception is ignored.
     */
    private void onPathClicked(View view) {

    try {
        MyApp.config.pickConfigPath(getRootView().getContext(), getRootView().findViewById(R.id.settings_config_path), null);

            }
        catch (Exception ignored){}
    }


}
