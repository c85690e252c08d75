package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.textfield.TextInputEditText;

import app.config.AppUtils;
import textutil.TextUtils2;

import app.theme.ThemeStyle;

import java.util.Locale;

/**
 * {@link TextInputDialog}
 * 	Text input dialog; the result is passed to {@link TextInputListener}.
 */
public class TextInputDialog extends BaseDialog2 {

	private final static ThemeStyle DARK_THEME = ThemeStyle.DARK;

	private final TextInputListener listener;

	/**
	 * Stored in "|" form, the same form onOkClicked produces for comparison.
	 */
	public String originalText = "";
	public String currentText = "";
	private TextInputEditText inputField = null;

	public TextInputDialog(final AppCompatActivity activity, final int titleRes, String title,
			final String msg, final TextInputListener listener) {
		super(activity, R.layout.bookmark_dialog, 0, DARK_THEME, true);
		
		// backup listener for callback on close			
		this.listener = listener;
		
		// set title
		if(titleRes > 0) {
			// Only positive ids are applied; 0 or less keeps the layout's own title.
			View labelTitleName = this.getRootView().findViewById(R.id.txtDlgTitle5);
			AppUtils.setTextFromResource(labelTitleName, titleRes);
		}
		// Title is made non-null, gets "..." once and is lowercased with Locale.ROOT: "Name"
		// becomes "name...", null becomes "...".
		if(title == null) { title = ""; }
		if(!title.endsWith("...")) { title = title + "..."; }
		View etPageEdit = getRootView().findViewById(R.id.pageLabelEdit);
		AppUtils.setText(etPageEdit, title.toLowerCase(Locale.ROOT));

		// handle bookmark switch
		final SwitchCompat swtDirect = getRootView().findViewById(R.id.pageSwitchDirect);
		if(swtDirect != null) {
			swtDirect.setChecked(MyApp.app.isBookmarkAddDirect());

			// Switch changes are saved at once, independent of OK or cancel.
			swtDirect.setOnClickListener((View v) -> onSwitchChanged(swtDirect, activity, v));
		}


		// prepare content
		if(msg == null) {
			currentText = TextUtils2.pipeToNewline("");  // default
		} else {
			currentText = TextUtils2.pipeToNewline(msg);
		}
		// backup text ("|" as newlines)
		originalText = TextUtils2.newlineToPipe(currentText.trim());

		// set initial text
		inputField = getRootView().findViewById(R.id.bmEdLabel);
		if(inputField != null) {
			inputField.setText(currentText);

			// to make ime auto show in any cases
			try {
				// sets that any focus triggers select all
				inputField.setSelectAllOnFocus(true);
				// requests focus and display keyboard
				inputField.setShowSoftInputOnFocus(true);
				// Focus is requested here and again in onShown, where the keyboard is forced open
				// once focus succeeds.
				inputField.requestFocus();
			}
			catch (Exception e) {}
		}

		// create dialog
		setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> onOkClicked(dialog, which))
				.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> onCancelClicked(dialog, which))
				.setOnCancelListener((DialogInterface dialog) -> onDismissed(dialog))
				.createDialog();

		setContentView();

		// setup callback for dialog state (after dialog is showed up)
		setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onShown() {
				try {
					// display soft keyboard
					if(inputField != null) {
						inputField.setSelected(true);
						inputField.requestFocus();  // request focus is required to display keyboard

						if(inputField.requestFocus()) {
							AppUtils.showKeyboard(inputField.getContext(), inputField);  // force display ime
						}
					}
				}
				catch (Exception e) {}  // if failed, leave handling. keyboard may not displayed.
			}

			@Override
			public void onDismissed() {
				try {
					// hide soft keyboard
					if(inputField != null) {
						// clear focus, resetting focus mode
						inputField.clearFocus();
						// Focus is cleared before hiding the keyboard so the field stops holding
						// input focus.
						AppUtils.hideKeyboardForView(inputField);
					}
				}
				catch (Exception e) {}
			}
		});
	}

	private static void onSwitchChanged(SwitchCompat swtDirect, AppCompatActivity activity, View v) {
		try {
			boolean direct = swtDirect.isChecked();
			MyApp.app.setDirectBookmark(direct);
			MyApp.app.saveSettings(activity);
		}
		catch (Exception e) {}
	}

	/**
	 * Nothing is reported if the field or listener is missing.
	 */
	private void onOkClicked(DialogInterface dialog, int which) {
		try {
			if(inputField != null && listener != null) {
				// Reset first so a null Editable is reported as empty text.
				currentText = "";
				if(inputField.getText() != null) {
					// determine text input (stripped last/first newlines)
					currentText = TextUtils2.newlineToPipe(
							inputField.getText().toString().trim());  // default
				}

				// in case if nothing is changed, cancel input
				if(!currentText.isEmpty() && currentText.equals(originalText)) {
					// Unchanged non-empty text counts as cancel; empty input is still passed to
					// onTextEntered as "".
					listener.onCancelled(this);
				}
				else {
					listener.onTextEntered(this, currentText);
				}
			}
		}
		catch (Exception e) {}
	}

	private void onCancelClicked(DialogInterface dialog, int which) {
		try {
			if (listener != null) { listener.onCancelled(this); }
		}
		catch (Exception e) {}
	}

	/**
	 * Back/outside dismissal reports onCancelled, same as the cancel button.
	 */
	private void onDismissed(DialogInterface dialog) {
		try {
			if (listener != null) { listener.onCancelled(this); }
		}
		catch (Exception e) {}
	}


	/**
	 * Callback from {@link TextInputDialog}
	 */
	public static abstract class TextInputListener {

		public TextInputListener() {}

		/**
		 * Callback on text input. Its users name it onTextEntered or onInput; either override
		 * takes effect.
		 */
		public void onTextEntered(TextInputDialog dlg, String text) {
			onInput(dlg, text);
		}

		public void onInput(TextInputDialog dlg, String text) {}

		/**
		 * Callback when dialog is terminated without input.
		 */
		public void onCancelled(TextInputDialog dlg) {}
	}
}
