/*
 * Edits one key binding: a numeric key code, a text label and an action type picked from a list.
 * Three constructors feed the main one, either from an existing binding, as a new blank binding,
 * or from explicit values. The OK handler only copies the field values into keyValue and text. The
 * dismissal callback then reports onResult when keyValue is positive and onClosed otherwise.
 * Cancel leaves those fields unchanged, so an existing binding still reports onResult with its old
 * values and any newly picked type.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.viewer.option.ActionCommand;
import app.reader.settings.PageType;
import app.viewer.KeyBindings;
import app.viewer.SystemBarUtils;

import com.alvario.easyview.R;
import com.alvario.ezlib.component.TEzKeyEdit;

public class KeyEditDialog extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK;

	public static abstract class ResultListener {

		public void onResult(KeyEditDialog dialog, int keyCode, String keyText, ActionCommand keyAction) {
		}

		public void onClosed(KeyEditDialog dialog) {
		}

	}

	// bindings
	private final PageType keyKind;
	private final ResultListener listener;

	private final EditText textEdit;
	private final TextView keyTypeLabel;
	private final TEzKeyEdit keyEdit;
	private EditText focusedEdit = null;

	private boolean hasKey = false;
	private boolean allowEdit = false;
	private int keyValue = 0;
	private ActionCommand keyType = ActionCommand.NONE;
	private String text = "";

	/**
	 * singular binding
	 */
	public KeyEditDialog(final AppCompatActivity activity, final PageType kind, final boolean allowEdit, final int keyCode, final ActionCommand keyAction, String keyText, final ResultListener listener) {
		// The dialog's softInputVisible flag is cleared straight after the base constructor
		// creates it.
		super(activity, R.layout.dialog_viewer_keyline, 0, THEME, true, false, false);
		getDialog().softInputVisible = false;

		// bindings
		this.listener = listener;
		this.keyKind = kind;

		// params / init
		this.allowEdit = allowEdit;
		this.keyValue = keyCode;
		this.keyType = keyAction;
		// keyText must not be null; it is trimmed once here and shown in the text field.
		this.text = keyText.trim();

		// A positive code marks an existing binding: it sets the edit title and locks the key
		// field, and onConfirmClick keeps the code without reading that field.
		hasKey = (keyValue > 0);

		// title
		final TextView title = getRootView().findViewById(R.id.viewer37_title);
		if (hasKey)
			AppUtils.setTextFromResource(title, R.string.control_title_editkey);
		else
			AppUtils.setTextFromResource(title, R.string.control_title_newkey);

		// input-fields / type-label
		keyEdit = getRootView().findViewById(R.id.viewer37_inp_key);
		textEdit = getRootView().findViewById(R.id.viewer37_inp_text);
		keyTypeLabel = getRootView().findViewById(R.id.viewer37_txv_type);

		// setup initial entry / label
		AppUtils.setText(keyEdit, "" + keyValue);
		AppUtils.setText(textEdit, text);
		AppUtils.setTextFromArray(activity, keyTypeLabel, R.array.controls_keytypes, keyType.getIndex());

		// disable/enable input-fields
		if (hasKey) AppUtils.setEnabledState(keyEdit, false);
		// When allowEdit is true, which the binding constructor takes from binding.locked, the
		// label field is disabled.
		if (this.allowEdit) AppUtils.setEnabledState(textEdit, false);

		// keyType-label / fieldevents
		textEdit.setOnFocusChangeListener((view, hasFocus) -> onTextFocus(view, hasFocus));
		keyTypeLabel.setOnClickListener(view -> pickKeyType(view));
		keyEdit.setOnFocusChangeListener((view, hasFocus) -> onKeyFocus(view, hasFocus));
		// Any key pressed in the key field replaces its text with that key's numeric code and is
		// consumed; the catch branch tries the same setText again before returning false.
		keyEdit.setOnListener(new TEzKeyEdit.KeyListener() {

			@Override
			public boolean onKeyInput(int keyCode, KeyEvent event) {
				try {
					keyEdit.setText("" + keyCode);
					return true;
				} catch (Exception e) {
					keyEdit.setText("" + keyCode);
				}
				return false;
			}

		});

		// dialogs-buttons
		setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmClick(dialog, which))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClick(dialog, which))
				.setOnCancelListener(dialog -> onDismiss(dialog))
				.createDialog();

		// show dialog
		setContentView();

		// callbacks
		setCallback(new ThemedDialog.LifecycleCallback() {

			// The callback is set after the dialog has been created and its content set; it
			// reports through onResult or onClosed, and one of them runs on each dismissal.
			@Override
			public void onDismissed() {
				// close cleanup
				try {
					AppUtils.hideKeyboardForView(focusedEdit);
				} catch (Exception e) {
				}

				// user-callback
				try {
					if (listener != null) {
						// For example, a new binding where the user types 24 and presses OK
						// reports onResult with 24; cancelling it leaves keyValue at 0 and reports
						// onClosed.
						if (keyValue <= 0)
							listener.onClosed(KeyEditDialog.this);
						else
							listener.onResult(KeyEditDialog.this, keyValue, text, keyType);
					}
				} catch (Exception e) {
				}
			}

		});

	}


	/**
	 * init binding
	 */
	public KeyEditDialog(final AppCompatActivity activity, final PageType kind, final KeyBindings.KeyBinding binding, final ResultListener listener) {
		// The binding's locked flag becomes allowEdit, which disables the label field.
		this(activity, kind, binding.locked, binding.keyCode, binding.action, binding.label, listener);
	}


	/**
	 * new binding
	 */
	public KeyEditDialog(final AppCompatActivity activity, final PageType kind, final ResultListener listener) {
		// Code 0 makes hasKey false, so the key field stays editable and the title reads as a new
		// key.
		this(activity, kind, false, 0, ActionCommand.NONE, "", listener);
	}


	/**
	 * focusedEdit remembers the last field to gain focus so that onDismissed hides the keyboard
	 * for it; it stays null if neither field was focused.
	 */
	private void onTextFocus(View view, final boolean hasFocus) {
		if (hasFocus) focusedEdit = textEdit;
	}


	private void onKeyFocus(View view, final boolean hasFocus) {
		if (hasFocus) focusedEdit = keyEdit;
	}


	/**
	 * A blank key field parses as 0. Non-numeric text makes parseInt throw before text is
	 * assigned, so both keyValue and text keep their earlier values.
	 */
	private void onConfirmClick(DialogInterface dialog, int which) {
		// set default / updated values
		try {
			// key-value
			String s_keyval = "" + keyValue;
			if (!hasKey)
				s_keyval = AppUtils.getTextValue(keyEdit).trim();

			// action-text
			final String s_action = AppUtils.getTextValue(textEdit).trim();

			keyValue = Integer.parseInt(s_keyval.isEmpty() ? "0" : s_keyval);
			text = s_action;
		} catch (Exception e) {
		}
	}


	private static void onCancelClick(DialogInterface dialog, int which) {
	}


	private static void onDismiss(DialogInterface dialog) {
	}


	/**
	 * The list opens with no preselected row (-1). The picked type is stored and shown at once,
	 * not on OK, so it survives a cancel.
	 */
	private void pickKeyType(final View view) {
		try {
			SystemBarUtils.showListDialog(view, R.array.controls_keytypes, -1, new AppUtils.ItemSelectListener() {

				@Override
				public boolean onItemSelected(int position) {
					try {
						// display selected type to icon label
						keyType = ActionCommand.fromValue(position);
						AppUtils.setTextFromArray(getActivity(), keyTypeLabel, R.array.controls_keytypes, keyType.getIndex());
					} catch (Exception e) {
					}
					return super.onItemSelected(position);
				}

			});
		} catch (Exception e) {
		}
	}

}
