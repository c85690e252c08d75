/*
 * Builds a dark-themed OK/cancel dialog from confirm_dialog. The title is hidden when null or
 * empty, and the text is shown in the given typeface or the default. The button handlers only
 * record the choice and dismiss. The result is reported once, from the dismiss callback:
 * onConfirmed if OK set the flag, otherwise onCancelled.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.config.AppUtils;

import app.theme.ThemeStyle;

/**
 * {@link ConfirmDialog}
 *
 * 	Confirmation dialog with OK and cancel buttons.
 */
public class ConfirmDialog extends BaseDialog2 {

	private final static ThemeStyle DARK_THEME = ThemeStyle.DARK;

	/**
	 * Set only by the OK handler and read when the dialog is dismissed.
	 */
	private boolean confirmed = false;
	private final ConfirmListener listener;

	public ConfirmDialog(final AppCompatActivity activity,
							String title, String text, final Typeface typeface,
						   	final ConfirmListener listener) {
		super(activity, R.layout.confirm_dialog, R.id.dlgConfirmBody, DARK_THEME, true);
		
		// listener for events
		this.listener = listener;

		// set title, if not null
		TextView txtTitle =  getRootView().findViewById(R.id.txtDlgTitle5);
		if(title == null || title.isEmpty()) {
			AppUtils.hideView(txtTitle);
		}
		else {
			AppUtils.setText(txtTitle, title);
			AppUtils.showView(txtTitle);
		}

		// set text
		if(text == null) text = "";

		// update dialog data
		TextView txtContent = getRootView().findViewById(R.id.txtDlgContent5);
		txtContent.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
		AppUtils.setText(txtContent, text);

		// create dialog
		setPositiveButton(R.string.btn_ok, (DialogInterface dialog, int which) -> onConfirmClicked(dialog, which))
				.setNegativeButton(R.string.btn_cancel, (DialogInterface dialog, int which) -> onCancelClicked(dialog, which))
				.createDialog();

		setContentView();
		
		// report result when the dialog is dismissed
		setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
				
				try {
					// A listener exception is swallowed; a null listener also ends here, so
					// nothing is reported.
					if (isConfirmed()) { listener.onConfirmed(ConfirmDialog.this); }
					else { listener.onCancelled(ConfirmDialog.this); }
				}
				catch (Exception e) {}
			}
		});

	}

	private boolean isConfirmed() {
		return confirmed;
	}

	private void onConfirmClicked(DialogInterface dialog, int which) {
		try {
			// The flag must be set before dismiss, because dismissing triggers onDismissed, which
			// reads it.
			confirmed = true;

			dialog.dismiss();
		}
		catch (Exception e) {}
	}

	/**
	 * Needs no instance state: confirmed stays false, so the dismissal reports onCancelled.
	 */
	private static void onCancelClicked(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Callback from {@link ConfirmDialog}
	 */
	public static abstract class ConfirmListener {
		
		public ConfirmListener() { }

		/**
		 * Callback on selecting OK button.
		 */
		public abstract void onConfirmed(ConfirmDialog dlg);

		/**
		 * Callback when the dialog is closed without confirming.
		 */
		public void onCancelled(ConfirmDialog dlg) { }
	}

}
