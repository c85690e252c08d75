/*
 * Shows a dialog with close, rating and settings buttons, then restyles the whole view tree each
 * time it appears. The constructor wires each button only if the layout holds it and hides the
 * rating button when rating is suppressed, done or disabled. It then registers a lifecycle
 * callback before building the dialog and setting its content. On dismissal the callback schedules
 * a share prompt and then runs the optional onDismiss action. On show it applies a light or dark
 * styling pass chosen by the dialog's theme.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeStyle;
import app.viewer.ViewerUtils;
import app.viewer.RatingPrompt;
import app.viewer.ThemeUtils;
import app.config.AppUtils;

public class BoxStyleDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    public BoxStyleDialog(AppCompatActivity activity) {
        this(activity, null);
    }

    public BoxStyleDialog(AppCompatActivity activity, Runnable onDismiss) {
        super(activity, R.layout.zz_dialog_use_box, 0, theme, false);
        // Soft input is turned off for this dialog because it has no text fields to type in.
        getDialog().softInputVisible = false;

        ImageButton closeBtn = getRootView().findViewById(R.id.box_dialog_close_btn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(view -> onCloseClick(view));
        }

        TextView openBtn = getRootView().findViewById(R.id.box_dialog_open_btn);
        if (openBtn != null) {
            openBtn.setOnClickListener(view -> onSaveClicked(activity, view));
            // The button is hidden if any one of the three flags holds, so it shows only when
            // rating is neither suppressed nor done and RatingPrompt is enabled.
            if (MyApp.instance.isRatingSuppressed() || MyApp.instance.isRatingDone() || RatingPrompt.disabled)
                AppUtils.hideView(openBtn);
        }

        TextView settingsBtn = getRootView().findViewById(R.id.box_dialog_settings_btn);
        if (settingsBtn != null)
            settingsBtn.setOnClickListener(view -> onSettingsClicked(activity, view));

        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                super.onDismissed();
                // The share prompt is scheduled before onDismiss runs, and an exception from
                // onDismiss is swallowed so it cannot escape the dismissal.
                RatingPrompt.scheduleShare(activity);

                try {
                    if (onDismiss != null)
                        onDismiss.run();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onShown() {
                super.onShown();
                // Styling runs after the base onShown on every show, so the views are restyled
                // each time the dialog appears.
                applyBoxStyles(activity);
            }
        });

        buildDialog();
        setContentView();
    }

    /**
     * Restyles every view under the root according to whether the dialog's theme is light; any
     * exception ends the pass silently, which can leave views partly styled.
     */
    private void applyBoxStyles(AppCompatActivity activity) {
        try {
            ViewGroup panelContainer = getRootView().findViewById(R.id.box_dialog_panel);

            if (getDialog().theme.light) {
                // Light style: white backgrounds, black text, box shapes chosen by the view's id suffix
                AppUtils.setBackgroundColorValue(getRootView(), Color.WHITE);
                AppUtils.setBackgroundColorValue(panelContainer, Color.WHITE);

                List<View> children = new ArrayList<>();
                AppUtils.collectAllViews(children, getRootView());

                // Default colors are applied to the whole list first, so the text shadow, text
                // color and backgrounds set in the loop below override them.
                ThemeUtils.applyDefaultColorsToList(children, true);

                for (View child : children) {
                    String name = AppUtils.getResourceName(child);
                    if (child instanceof TextView) {
                        AppUtils.applyTextShadow((TextView) child, 0f, 0f, 0f, Color.WHITE);
                        AppUtils.setTextColorCompat(child, Color.BLACK);
                    }

                    // Suffixes are tested in order and only the first match applies; for example,
                    // a view whose name ends in _box_black gets shape_black_box plus a uniform
                    // padding of 2, and a name matching none keeps its background.
                    if (name.endsWith("_box_title"))
                        AppUtils.setBackgroundResTagged(child, R.drawable.shape_use_box);
                    else if (name.endsWith("_box_item"))
                        AppUtils.setBackgroundResTagged(child, R.drawable.shape_default_box);
                    else if (name.endsWith("_box_button"))
                        AppUtils.setBackgroundResTagged(child, R.drawable.shape_use_box_black);
                    else if (name.endsWith("_box_black")) {
                        AppUtils.setBackgroundResTagged(child, R.drawable.shape_black_box);
                        AppUtils.setUniformPadding(child, 2);
                    }
                }

                // Outside a full theme the settings button gets the full-button shape after the
                // loop, replacing any background the suffix rules gave it.
                if (!getDialog().isFullTheme()) {
                    TextView settingsBtn = getRootView().findViewById(R.id.box_dialog_settings_btn);
                    AppUtils.setBackgroundResTagged(settingsBtn, R.drawable.shape_button_full);
                }
            } else {
                List<View> children = new ArrayList<>();
                AppUtils.collectAllViews(children, getRootView());

                for (View child : children) {
                    String name = AppUtils.getResourceName(child);
                    // The dark pass only recolors text: names ending in _data turn light gray, and
                    // names ending in _name, like every other view, turn white.
                    if (name.endsWith("_name"))
                        AppUtils.setTextColorCompat(child, Color.WHITE);
                    else if (name.endsWith("_data"))
                        AppUtils.setTextColorCompat(child, Color.LTGRAY);
                    else
                        AppUtils.setTextColorCompat(child, Color.WHITE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void onSettingsClicked(AppCompatActivity activity, View view) {
        launchSettings(activity);
    }

    /**
     * The open button leads here and shows the rating dialog.
     */
    private static void onSaveClicked(AppCompatActivity activity, View view) {
        AboutAppDialog.showRatingDialog(activity);
    }

    /**
     * Opens the URL resource that ViewerUtils returns for the activity's mode, or the store page
     * when that id is zero or negative; any failure is ignored.
     */
    private void launchSettings(AppCompatActivity activity) {
        try {
            int resId = ViewerUtils.getModeRes(activity);
            if (resId > 0)
                AppUtils.openConfiguredUrl(activity, resId);
            else {
                MyApp.instance.openStorePage(activity, null);
            }
        } catch (Exception ignored) {
        }
    }

    private void onCloseClick(View view) {
        close();
    }
}
