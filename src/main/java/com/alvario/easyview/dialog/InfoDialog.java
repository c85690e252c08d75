/*
 * Shows an info dialog with a body text, a point counter and two buttons. The body comes from a
 * localized banner file when it can be read and from a string resource otherwise. One button plays
 * a rewarded ad and hands a counter refresh to it as its callback. The other starts a reset that
 * is refused while a check flag is on or while fewer than 1500 points are held. Otherwise it asks
 * for confirmation, then spends 1500 points, saves a banner date and reports success.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.ezlib.text.EzSimpleTextView;

import app.config.AppUtils;
import app.viewer.ViewerUtils;
import app.viewer.BannerAdManager;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;
import app.reader.settings.LogFilter;
import app.theme.ThemeStyle;
import app.text.TextBuffer;

import java.util.Locale;

public class InfoDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    // ── Constructor ──────────────────────────────────────────────
    public InfoDialog(AppCompatActivity activity) {
        super (activity, R.layout.dialog_info, 0, theme, true);
        getDialog().softInputVisible=false;
        updateCountText (activity);
        EzSimpleTextView textView = getRootView().findViewById(R.id.info_body);
        String body = MyApp.settings.getText(activity, R.string.help_message6);
        TextBuffer textBuf = new TextBuffer();
        // The resource text is only a fallback: a successful read replaces it with the localized
        // file contents.
        if(ViewerUtils.readLocalizedFile(activity, textBuf, "app/app_banner")) {
            String fileBody = textBuf.asString();
            body = MyApp.settings.localizeText(activity, fileBody);
        }
        if(textView!=null) {
            textView.setMultiLine(true);
            textView.setMaxLine(999);
            textView.setAllowBlank(true);
            // English-style word wrap is turned off only when the language is "ko", compared
            // without regard to case.
            textView.setWordwrap_Eng(!MyApp.settings.getLanguage().equalsIgnoreCase("ko"));
        }
        AppUtils.setText(textView, body);


        View button = getRootView().findViewById(R.id.info_link_btn);
        if(null!=button) {
            // info_link_btn plays the rewarded ad; info_rate_btn below starts the reset flow.
            button.setOnClickListener(view->this.onLinkClicked(activity, view));
            AppUtils.setText(button, MyApp.settings.getText(activity, R.string.direct_php));
        }

        button = getRootView().findViewById(R.id.info_rate_btn);
        if(null!=button) {
            button.setOnClickListener(view->this.onRateClicked(activity, view));
            AppUtils.setText(button, MyApp.settings.getText(activity, R.string.more_apps));
        }
        buildDialog();
        setContentView();
    }


    private void onLinkClicked(AppCompatActivity activity, View view) {
        watchAdForReward (activity);
    }

    private void onRateClicked(AppCompatActivity activity, View view) {
        onClearClicked(activity);
    }

    private void onResetConfirmed(AppCompatActivity activity, DialogInterface dialog, int which) {
        try {
            // A negative result from consumePoint stops here, before the date is saved or success
            // is shown.
            if(MyApp.settings.consumePoint(activity,  1500)<0) return;
            MyApp.settings.saveBannerDate2(activity);
            updateCountText (activity);
            MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, R.string.info_reset_success, true);
            MyApp.settings.showToast(activity, MyApp.settings.getText(activity, R.string.info_reset_success), 0);
            dialog.dismiss ();
        } catch (Exception e) {}
    }
    private static void dismissDialog(DialogInterface dialog, int which) {
        try {
            dialog.dismiss ();
        } catch (Exception e) {}
    }
    private static void ignoreDismiss(DialogInterface dialog) {}

    private void refresh(AppCompatActivity activity) {
        updateCountText (activity);
    }

    private void onClearClicked(AppCompatActivity activity) {
        try{
            // The flag is checked before the points, so while it is set the ad error message wins
            // even with enough points.
            if(MyApp.settings.isEnabledCheck()) {
                MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, R.string.ad_loading_error, true);
                return;
            } else if (MyApp.settings.getBannerPoint(activity) < 1500) {
                MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, R.string.info_wait_for_age, true);
                return;
            }
            androidx.appcompat.app.AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
            builder.setMessage(MyApp.settings.getText(activity, R.string.info_reset_confirm))
            .setPositiveButton(R.string.dialog_ok, (dialog, which) -> onResetConfirmed(activity, dialog, which))
            .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dismissDialog(dialog, which))
            .setOnDismissListener(dialog -> ignoreDismiss(dialog));
            ThemeUtils.showDialog(activity, builder);
        } catch (Exception e) {}
    }

    private void updateCountText(Context context) {
        try {
            TextView textView = getRootView().findViewById(R.id.info_count);
            String body = MyApp.settings.getText(context, R.string.info_elapsed);
            // The resource string is a format pattern filled with the current point count in the
            // default locale.
            String value = String.format(Locale.getDefault(), body, MyApp.settings.getBannerPoint(context));
            AppUtils.setText(textView, value);
        } catch (Exception e) {}
    }

    private void watchAdForReward(AppCompatActivity activity) {
        try {
            // refresh is handed to showRewardedAd as its callback, so the counter changes only
            // when that callback is invoked.
            BannerAdManager.showRewardedAd(activity, () -> refresh(activity));
        } catch (Exception e) {}
    }

}
