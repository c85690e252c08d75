/*
 * Lets the user view, add, overwrite and remove name/value pairs of the dictionary returned by
 * getRubyDictionary, shown as rows of a RecyclerPanel. Each edit path (save button, per-row delete
 * from the confirm menu, clear-all confirm) changes the one shared entry object, sets the changed
 * flag and persists the whole dictionary through saveRubyName straight away. Long-pressing a row
 * copies its pair into the two text fields for re-editing. On dismissal the keyboard is hidden and
 * changed is handed to the ResultListener, so the caller learns whether anything was modified
 * while the dialog was open.
 */
package com.alvario.easyview.dialog;

import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.text.TextBuffer;
import app.viewer.ThemeUtils;
import tts.text.DictionaryData;
import tts.text.Replacement;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.CheckableListAdapter;
import com.alvario.easyview.recyclerview.RecyclerPanel;

public class EditItemDialog extends BaseDialog2 {
	public EditItemDialog(AppCompatActivity activity, boolean sureBtn, final ResultListener resultListener2) {
		super(activity, R.layout.dialog_edit_items, R.id.list_2, DIALOG_STYLE, true, true);

		resultListener = resultListener2;
		this.nameEdit = this.getRootView().findViewById(R.id.edit_1);
		this.valueEdit = this.getRootView().findViewById(R.id.edit_2);
		// entry is the single dictionary instance that every later edit mutates and that
		// saveRubyName persists; onShown fills the list from it.
		this.entry = MyApp.settings.getRubyDictionary(activity);
		// bindRecycler creates the adapter that onShown later reloads and fills, so it runs before
		// the lifecycle callback is installed.
		bindRecycler(activity);

		//closeButton
		final ImageButton closeButton = this.getRootView().findViewById(R.id.button_22);
		if (closeButton != null) {
			closeButton.setOnClickListener(v -> onCloseClick(v));
		}

		//checkbox
		final SwitchCompat checkBox = this.getRootView().findViewById(R.id.check_4);
		if (checkBox != null) {
			// The switch starts from the stored isChangeRuby flag; each click writes the new state
			// and saves settings at once, independent of the dictionary.
			checkBox.setChecked(MyApp.settings.isChangeRuby());
			checkBox.setOnClickListener(v -> onSwitchChanged(checkBox, activity, v));
		}

		//saveButton
		final Button button1 = this.getRootView().findViewById(R.id.button_5);
		if (button1 != null) {
			button1.setOnClickListener(v -> onSaveClick(activity, v));
		}

		//deleteButton
		try {
			final ImageButton button = this.getRootView().findViewById(R.id.button_2);
			if (button != null) {
				button.setOnClickListener(v -> onDeleteClick(activity, v));
			}
		} catch(Exception ignored) {
		}

		//callback
		this.setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
				try {
					//キーボードを閉じる(訳) Close Keyboard
					AppUtils.hideKeyboardForView(nameEdit);
					AppUtils.hideKeyboardForView(valueEdit);

					//結果
					if (null != resultListener) {
						// changed is true if any save, row deletion or clear-all happened while
						// the dialog was open, otherwise false.
						resultListener.onResult(changed);
					}
				} catch(Exception ignored) {
				}
				// Keyboard hiding and the listener call sit inside the try, so super.onDismissed
				// still runs if either throws.
				super.onDismissed();
			}

			@Override
			public void onShown() {
				try {
					final Window window = getAlertDialog().getWindow();
					if (null != window) {
						//サイズを決定する
						final Rect frame = new Rect();
						window.getDecorView().getWindowVisibleDisplayFrame(frame);

						// Minimum height is half the visible frame and the layout height is the
						// full frame; for a 1600 px frame that gives 800 px minimum and 1600 px
						// height.
						getRootView().setMinimumHeight((int)((float)frame.height() * 0.50f));
						getRootView().getLayoutParams().height = frame.height();
					}
				} catch(Exception ignored) {
				}

				AppUtils.showView(adapter.getRecyclerView());

				// The list is reloaded and entry is then added inside a begin/end update pair, so
				// the deferred change notice belongs to that batch.
				adapter.reload();

				adapter.beginUpdate();
				adapter.addItemAnimated(entry, false);
				adapter.notifyDataChangedDeferred();
				adapter.endUpdate();
			}
		});

		//build
		this.buildDialog();
		this.setContentView();
	}

	private static final ThemeStyle DIALOG_STYLE = ThemeStyle.DARK_FULL;

	/**
	 * Creates the panel listener and adapter; any exception is swallowed, leaving adapter as it
	 * was.
	 */
	private void bindRecycler(AppCompatActivity activity) {
		try {
			//RecyclerView
			final RecyclerView listView = (RecyclerView)(this.getRootView().findViewById(R.id.list_7));

			final RecyclerPanel.PanelListener listener2 = new RecyclerPanel.PanelListener() {
				@Override
				public AppCompatActivity getHostActivity() {
					return activity;
				}

				@Override
				public boolean onItemClick(View view2, int position, Replacement item) {
					return super.onItemClick(view2, position, item);
				}

				@Override
				public boolean onItemLongClick(View view2, int position, Replacement item) {
					try {
						//設定
						AppUtils.setText(nameEdit, item.getSourceText());
						AppUtils.setText(valueEdit, item.getTargetText());
					} catch(Exception ignored) {
					}
					return super.onItemLongClick(view2, position, item);
				}

				@Override
				public boolean onItemSelected(View view, final int position, final Replacement item) {
					try {
						final AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
						builder.setMessage(R.string.title_menu_sheet);
						builder.setPositiveButton(R.string.action_delete, (dialog, which) -> deleteEntry(position, item, activity, dialog, which));
						builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
						});
						ThemeUtils.showDialog(activity, builder);
					} catch(Exception ignored) {
					}
					return false;
				}

				// The row is removed from the visible adapter first, then its key from entry, and
				// onContextAction persists the result.
				private void deleteEntry(int position, Replacement item, AppCompatActivity rootActivity, DialogInterface dialog, int id) {
					try {
						adapter.getAdapter().removeAt(position);
						entry.remove(item.source);
						changed = true;
						onContextAction(rootActivity, entry);
					} catch(Exception ignored) {
					}
				}

				@Override
				public boolean onContextAction(Context activity, DictionaryData entry) {
					//更新された
					changed = true;

					// The whole dictionary is saved on every call, not just the changed pair.
					MyApp.settings.saveRubyName(activity, entry);
					return true;
				}
			};

			final CheckableListAdapter adapter2 = new CheckableListAdapter(this.isCancelable(), listener2);
			this.adapter = new RecyclerPanel(activity, listView, adapter2, listener2);
			AppUtils.showView(adapter.getRecyclerView());

			adapter.reload();
		} catch(Exception ignored) {
		}
	}

	private static void onSwitchChanged(SwitchCompat checkBox, AppCompatActivity rootActivity, View view) {
		MyApp.settings.setChangeRubyFlag(checkBox.isChecked());
		MyApp.settings.save(rootActivity);
	}

	/**
	 * Both texts are trimmed and stripped of line breaks. An empty value becomes U+3000
	 * (ideographic space), while an empty name aborts without saving. Example: name "abc\n" and
	 * value "" store the pair "abc" to U+3000.
	 */
	private void onSaveClick(final AppCompatActivity rootActivity, View view) {
		//入力値
		if (null == this.nameEdit.getText()) {
			return;
		}

		if (null == this.valueEdit.getText()) {
			return;
		}
		final String nameText = this.nameEdit.getText().toString().trim();
		final String valueText = this.valueEdit.getText().toString().trim();

		//改行コードを取り除く
		final String name = trimText(nameText);
		String value = trimText(valueText);

		//値が入力されてない場合
		if (value.isEmpty()) {
			//置換文字
			value = String.valueOf('\u3000');
		}

		// Nothing is stored or persisted when the name is null or empty after trimming.
		if (null == name) {
			return;
		} else if (name.isEmpty()) {
			return;
		}

		//追加する
		entry.put(name, value);
		changed = true;

		MyApp.settings.saveRubyName(rootActivity, entry);

		//更新する
		adapter.updateItem(new Replacement(name, value), true);
	}

	private void onDeleteClick(final AppCompatActivity activity, View view) {
		this.showDeleteConfirm(activity);
	}

	/**
	 * Returns "" for null. Otherwise it asks TextBuffer to remove '\r' and then '\n' from index 0
	 * and trims the result. If TextBuffer throws, text is never reassigned, so the input comes
	 * back unchanged.
	 */
	public static String trimText(String text) {
		try {
			if (null == text) {
				return "";
			}

			final TextBuffer buffer = new TextBuffer(text);
			buffer.removeChar(0, '\r', false);
			buffer.removeChar(0, '\n', false);
			text = buffer.asString().trim();
		} catch(Exception ignored) {
		}
		return text;
	}

	private static void onCancelClick(DialogInterface dialog, int id) {
	}

	/**
	 * Clear-all reloads the panel, empties entry, marks changed and persists the now empty
	 * dictionary.
	 */
	private void onConfirmDelete(AppCompatActivity rootActivity, DialogInterface dialog, int id) {
		adapter.reload();
		entry.clear();
		changed = true;

		MyApp.settings.saveRubyName(rootActivity, entry);
	}

	/**
	 * Returns false on every path; errors while building the confirm dialog are swallowed.
	 */
	private boolean showDeleteConfirm(AppCompatActivity activity) {
		try {
			final AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.action_clear_all);
			builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> onCancelClick(dialog, which));
			builder.setPositiveButton(R.string.action_ok, (dialog, which) -> onConfirmDelete(activity, dialog, which));
			ThemeUtils.showDialog(activity, builder);
		} catch(Exception ignored) {
		}
		return false;
	}

	/**
	 * The default onResult ignores the flag and returns false; this dialog does not read the
	 * return value.
	 */
	public static abstract class ResultListener {
		//変更があったかを受け取る
		public boolean onResult(boolean changed) {
			return false;
		}
	}

	/**
	 * Dismissing triggers the lifecycle onDismissed, which reports changed to the listener.
	 */
	private void onCloseClick(final View view) {
		this.getAlertDialog().dismiss();
	}

	private RecyclerPanel adapter = null;

	private final ResultListener resultListener;
	private final EditText nameEdit;
	private final EditText valueEdit;

	private final DictionaryData entry;
	/**
	 * Edit paths set this to true and nothing resets it while the dialog is open.
	 */
	private boolean changed = false;
}
