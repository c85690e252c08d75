/*
 * Shows a dark-themed OK/No/Cancel confirmation with an optional checkbox and reports the user's
 * choice, plus the checkbox state, to a ChoiceListener. Ticking the box opens a second dialog with
 * an explanation, and that dialog's cancel button clears the tick again. The checkbox is hidden
 * when the settings say so, and also when the current tab is not the history tab.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.reader.settings.MenuTab;
import app.theme.ThemeStyle;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class CheckConfirmDialog extends BaseDialog2 {

    /**
     * Callback for the three outcomes; only accept and decline must be implemented, because the
     * cancel hook does nothing by default.
     */
    public static abstract class ChoiceListener {

        public abstract void onAccepted(CheckConfirmDialog dialog, boolean checked);
        public abstract void onDeclined(CheckConfirmDialog dialog, boolean checked);

        public void onCancelled(CheckConfirmDialog dialog) {
            // Do nothing
        }
    }

    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final ChoiceListener listener;

    /**
     * The checkbox is looked up first so the button lambdas below can capture it; it may be null,
     * and the accept and decline handlers then report false.
     */
    public CheckConfirmDialog(AppCompatActivity activity, ChoiceListener listener) {
        super(activity, R.layout.dialog_checknoshow, 0, theme, true);
        this.listener = listener;
        CheckBox checkBox = getRootView().findViewById(R.id.checkBox);
        if (checkBox != null) {
            checkBox.setOnClickListener(
                    v -> onCheckClicked(checkBox, activity, v));
            if (MyApp.settings.isNoShowCheckHidden())
                AppUtils.hideView(checkBox);
        }
        //  Show the checkBox only on the history tab
        if (TabRefreshHelper.getCurrentTabType() != MenuTab.MENU_TAB_HISTORY)
            AppUtils.hideView(checkBox);
        // OK reports accept, No reports decline and Cancel reports cancel; cancelling the dialog
        // in other ways also goes through the cancel listener and so ends in onCancelled.
        setPositiveButton(R.string.caption_ok, (di, id) -> onAcceptButton(checkBox, di, id))
                .setNegativeButton(R.string.caption_no,  (di, id) -> onDeclineButton(checkBox, di, id))
                .setNeutralButton(R.string.caption_cancel,(di, id) -> onNeutralButton(di, id))
                .setOnCancelListener(dialogInterface -> onCancel(dialogInterface))
                .createDialog();
        setContentView();
    }


    private static void dismissDialog(DialogInterface di, int id) {
        try {
            di.dismiss();
        } catch (Exception e) {}
    }

    /**
     * Cancel path of the explanation dialog: it undoes the tick the user just made, so backing out
     * of the explanation leaves the option off.
     */
    private static void uncheckAndDismiss(CheckBox checkBox, DialogInterface di, int id) {
        try {
            checkBox.setChecked(false);
            di.dismiss();
        } catch (Exception e) {}
    }

    /**
     * Only a click that leaves the box ticked shows the explanation; unticking shows nothing.
     */
    private static void onCheckClicked(CheckBox checkBox, AppCompatActivity activity, View view) {
        try {
            if (checkBox.isChecked()) {
                ThemeUtils.showDialog(activity,
                        ThemeUtils.createDialogBuilder(activity)
                        .setMessage(R.string.str_checknoshow_info)
                        .setPositiveButton(R.string.caption_dismiss, (di, id) -> dismissDialog(di, id))
                        .setNegativeButton(R.string.caption_cancel, (dialog, id) -> uncheckAndDismiss(checkBox, dialog, id)));
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the checkbox at click time, so the listener sees its final state; dismiss sits outside
     * the try, so the dialog still closes when the listener throws.
     */
    private void onAcceptButton(CheckBox checkBox, DialogInterface di, int id) {
        try {
            boolean checked = checkBox != null ? checkBox.isChecked() : false;
            listener.onAccepted(this, checked);
        }
        catch (Exception e) {}
        di.dismiss();
    }

    private void onDeclineButton(CheckBox checkBox, DialogInterface dialog, int id) {
        try {
            boolean checked = checkBox != null ? checkBox.isChecked() : false;
            listener.onDeclined(this, checked);
        } catch (Exception e) {}
    }

    /**
     * The neutral button and a cancel of the dialog both end in onCancelled, so a listener cannot
     * tell them apart.
     */
    private void onNeutralButton(DialogInterface di, int id) {
        try {
            if (listener != null)
                listener.onCancelled(this);
        } catch (Exception e) {}
    }

    private void onCancel(DialogInterface dialogInterface) {
        try {
            if (listener != null)
                listener.onCancelled(this);
        } catch (Exception e) {}
    }
}
