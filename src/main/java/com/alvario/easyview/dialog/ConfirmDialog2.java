package com.alvario.easyview.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

/**
 * Confirm dialog based on BaseDialog2.
 * Notifies the listener when confirmed, or when dismissed without confirming.
 */
public class ConfirmDialog2  extends BaseDialog2 {

    private static final app.theme.ThemeStyle DEFAULT_THEME = app.theme.ThemeStyle.DARK;

    private final ConfirmListener listener;

    private boolean confirmed = false;


    /**
     * The listener may be null. The dialog is built and shown from within the constructor.
     */
    public ConfirmDialog2(final AppCompatActivity context, ConfirmListener listener) {

        super(context, R.layout.dialog_confirm, 0, DEFAULT_THEME, true);


        getDialog().softInputVisible=false;
        this.listener = listener;


        // The button labelled dialog_confirm_ok is registered as the positive button and is the
        // one that confirms. The negative button runs no action of its own.
        setPositiveButton(R.string.dialog_confirm_ok, (dialog,id) -> onOkClicked(dialog,id))
                .setNegativeButton(R.string.no, (dialog,id) -> onCancelClicked(dialog,id))
                .createDialog();
        setContentView();
        getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {

                // confirmed is set only by the confirming button, so every other way out reports
                // onDismissed. After a confirm, onDismissed is skipped.
                if (!confirmed && listener != null) {
                    listener.onDismissed();
                }
                super.onDismissed();
            }

        });

    }

    public static abstract class ConfirmListener {
        public abstract void onConfirmed();

        public abstract void onDismissed();
    }


    private void onOkClicked(DialogInterface dialog, int id) {

        confirmed = true;
        if (listener != null) {
            listener.onConfirmed();
        }
    }

    private static void onCancelClicked(DialogInterface dialog, int id) {
    }



}
