/*
 * Builds a dark-themed dialog that cannot be cancelled, around a sample-text layout. In reader
 * mode the card turns white, its text turns black and the text shadows are removed. One sample
 * text is replaced by its localized form, and tapping the card shares the feedback title text
 * through AppUtils. The constructor calls applyTextStyle, which styles the views before building
 * the dialog and attaching the layout.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;

import app.theme.ThemeStyle;

public class ShadowStyleDialog extends BaseDialog2 {

    private static final ThemeStyle theme = ThemeStyle.DARK;

    public ShadowStyleDialog(final AppCompatActivity activity) {
        // applyTextStyle builds the dialog.
        super(activity, R.layout.dlg_shadow, 0, theme, false);

        applyTextStyle(activity);
    }

    /**
     * Any error while sharing is swallowed, so a tap that fails does nothing.
     */
    private static void onShadowClick(final AppCompatActivity activity, final View v) {
        try {
            AppUtils.shareText(activity, MyApp.controller.getString(activity, R.string.title_feedback));

        } catch (Exception ignore) {
        }
    }

    public void applyTextStyle(final AppCompatActivity activity) {

        try {
            TextView t;
            // The user cannot dismiss the dialog with back or an outside tap.
            getDialog().setCancelable(false);

            if (MyApp.controller.isReaderMode(activity)) {
                AppUtils.setBackgroundColorValue(getRootView().findViewById(R.id.cv), Color.WHITE);
                AppUtils.setTextColorCompat(getRootView().findViewById(R.id.zzt_20), Color.BLACK);
                AppUtils.setTextColorCompat(getRootView().findViewById(R.id.zzt_40), Color.BLACK);
                AppUtils.setTextColorCompat(getRootView().findViewById(R.id.bokeh_demo), Color.BLACK);
                t = (TextView) getRootView().findViewById(R.id.zzt_20);
                if (t != null) {
                    // A zero radius with a transparent colour removes the shadow, which would blur
                    // black text on the white card.
                    t.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
                }

                t = (TextView) getRootView().findViewById(R.id.zzt_40);
                if (t != null) {
                    t.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
                }
            }

            t = (TextView) getRootView().findViewById(R.id.zzt_40);
            String text = t.getText().toString();
            // Rewrites the label with the controller's localized form of its layout text.
            AppUtils.setText(t, MyApp.controller.localizeText(activity, text));

            View.OnClickListener ls = v -> onShadowClick(activity, v);

            View v = getRootView().findViewById(R.id.cv);
            if (v != null) {
                v.setOnClickListener(ls);
            }

            // Building comes after all view setup, so the dialog is shown with the styled views.
            buildDialog();
            setContentView();

        } catch (final Exception ignore) {
        }
    }
}
