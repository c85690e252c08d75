/*
 * Edits the replacement entries stored for the selected preset. An edit box with plain and spaced
 * radio buttons creates entries, and a RecyclerView lists the existing ones. Entries live in a
 * DictionaryData loaded for currentFont and are saved through MyApp.app.saveGalmuriText after each
 * add, delete or reset. Picking another preset saves it as the default and reloads the list
 * through refreshFont. Each such edit sets changed, which is passed to ResultCallback when the
 * dialog is dismissed, and the tag buttons insert [N], [S] or a language marker at the cursor.
 */
package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.ItemAdapter;
import com.alvario.easyview.recyclerview.ItemAdapterConfig;

import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import tts.text.DictionaryData;
import tts.text.Replacement;

import app.files.FileUtils;

import app.reader.settings.BookFile;

import app.theme.ThemeStyle;

import app.config.AppUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TextInputDialog2 extends BaseDialog2 {
	/**
	 * Receives whether anything changed while the dialog was open; the return value is not used
	 * here.
	 */
	public abstract static class ResultCallback {
		public abstract boolean onResult(TextInputDialog2 dialog, boolean bChanged);
	}

	private final int listLayoutId;
	private final EditText editText;
	private final RadioButton radioPlain;
	private final RadioButton radioSpaced;
	private final ResultCallback callback;
	/**
	 * Entries for currentFont; replaced by refreshFont and edited in place by add, delete and
	 * reset.
	 */
	private DictionaryData fontSettings;
	private BookFile currentFont;
	private ItemAdapter adapter;
	/**
	 * Set by any add, delete, reset or preset change, never cleared, and reported on dismissal.
	 */
	private boolean changed;
	private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

	public TextInputDialog2(AppCompatActivity activity, ResultCallback callback) {
		super(activity, 2131493058, 2131297455, theme, true, true);
		this.listLayoutId = 2131493208;
		this.fontSettings = null;
		this.adapter = null;
		this.changed = false;
		this.callback = callback;
		this.editText = (EditText) this.getRootView().findViewById(2131297085);
		this.currentFont = MyApp.app.getGalmuriPreset();
		// Loaded here once, and again in onShown through refreshFont, which clears the adapter
		// first.
		this.fontSettings = MyApp.app.loadDictionaryPlain(activity, this.currentFont);
		this.setupList(activity);
		ImageButton btnClose = this.getRootView().findViewById(2131296429);
		if (btnClose != null) {
			btnClose.setOnClickListener(v -> this.onCloseClick(v));
		}
		View fontBtn = this.getRootView().findViewById(2131298614);
		if (fontBtn != null) {
			AppUtils.setTextFromArray(this.getActivity(), fontBtn, 2130903105, this.currentFont.getIndex());
			fontBtn.setOnClickListener(v -> this.onFontClick(v));
		}
		this.radioPlain = (RadioButton) this.getRootView().findViewById(2131297896);
		this.radioSpaced = (RadioButton) this.getRootView().findViewById(2131297898);
		Button btnOk = this.getRootView().findViewById(2131296521);
		if (btnOk != null) {
			btnOk.setOnClickListener(v -> this.onConfirm(activity, v));
		}
		TextView tagN = this.getRootView().findViewById(2131298355);
		if (tagN != null) {
			tagN.setOnClickListener(v -> this.insertNameTag(v));
		}
		TextView tagS = this.getRootView().findViewById(2131298356);
		if (tagS != null) {
			tagS.setOnClickListener(v -> this.insertStyleTag(v));
		}
		TextView tagL = this.getRootView().findViewById(2131298354);
		if (tagL != null) {
			tagL.setOnClickListener(v -> this.onLanguageClick(v));
		}
		try {
			ImageButton btnReset = this.getRootView().findViewById(2131296459);
			if (btnReset != null) {
				btnReset.setOnClickListener(v -> this.onResetClick(activity, v));
			}
		} catch (Exception ex) {
			;
		}
		this.setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
                try {
                    // The keyboard is hidden and the result reported before super.onDismissed; a
                    // failing callback is caught, so that call still happens.
                    AppUtils.hideKeyboardForView(TextInputDialog2.this.editText);
                    if (callback != null) {
                        callback.onResult(TextInputDialog2.this, TextInputDialog2.this.changed);
                    }
                } catch (Exception e2) {
                    ;
                }
                super.onDismissed();
            }

			@Override
			public void onShown() {
				try {
					Window window = TextInputDialog2.this.getAlertDialog().getWindow();
					if (window != null) {
						Rect visibleFrame = new Rect();
						window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
						// Minimum height is half the visible frame, for example 900 for an
						// 1800-pixel frame, while the layout height is set to the full frame
						// height.
						TextInputDialog2.this.getRootView().setMinimumHeight((int) (visibleFrame.height() * 0.5f));
						TextInputDialog2.this.getRootView().getLayoutParams().height = visibleFrame.height();
					}
				} catch (Exception ex2) {
					;
				}
				// Each time the dialog is shown, the list is made visible and refilled for
				// currentFont.
				AppUtils.showView(adapter.getRecyclerView());
                refreshFont(currentFont);
			}
		});
		this.buildDialog();
        this.setContentView();
	}

	/**
	 * Inserts at the cursor; a selection start of -1 makes insert throw, and the text is then
	 * appended instead. Null or empty strings are ignored.
	 */
	private void insertText(EditText et, String str) {
		if (str == null || str.isEmpty()) {
			return;
		}
		try {
			int start = et.getSelectionStart();
			et.getText().insert(start, str);
		} catch (Exception ex) {
			et.append(str);
		}
	}

	/**
	 * Builds display labels from five language codes; a pick inserts the marker at the same
	 * position, for example [K] for ko.
	 */
	private void showLanguagePicker(View anchor, EditText et) {
		try {
			final List<LanguageOption> langs = new ArrayList<>();
			langs.add(new LanguageOption("[A]", "en"));
			langs.add(new LanguageOption("[K]", "ko"));
			langs.add(new LanguageOption("[J]", "ja"));
			langs.add(new LanguageOption("[Z]", "zh"));
			langs.add(new LanguageOption("[R]", "ru"));
			List<String> arr = new ArrayList<>();
			for (LanguageOption lang : langs) {
				arr.add(AppUtils.getLanguageLabel(et.getContext(), lang.code, 0));
			}
			AppUtils.ItemSelectListener langListener = new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int pos) {
					try {
						insertText(editText, langs.get(pos).label);
					} catch (Exception ex2) {
						;
					}
					return true;
				}
			};
			AppUtils.showDialogList(anchor, arr, langListener);
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Wires the list adapter: a click loads an entry's text and spacing into the editor, a long
	 * click asks before deleting it, and onDataChanged saves the dictionary.
	 */
	private void setupList(AppCompatActivity activity) {
		try {
			RecyclerView rv = this.getRootView().findViewById(2131297710);
			ItemAdapter.ItemAdapterListener listener = new ItemAdapter.ItemAdapterListener() {
				// Removes the entry at the given position after the user confirmed it
				private void confirmSelection(int pos, AppCompatActivity act, DialogInterface dialog, int which) {
					try {
						changed = true;
						// The entry is removed at pos from both the adapter and the dictionary,
						// which keeps the visible list and the stored data aligned only while both
						// hold the same order.
						adapter.getConfig().removeItem(pos);
						fontSettings.removeAt(pos);
						onDataChanged(act, fontSettings);
					} catch (Exception ex) {
						;
					}
				}

				@Override
				public boolean onItemClick(View v, int pos, Replacement item) {
					try {
						AppUtils.setText(editText, item.getText());
						if (item.isSpaced()) {
							radioSpaced.setChecked(true);
						} else {
							radioPlain.setChecked(true);
						}
					} catch (Exception ex) {
						;
					}
                    return super.onItemClick(v, pos, item);
				}

                @Override
                public boolean onItemLongClick(View v, int pos, Replacement item) {
                    try {
						ThemeUtils.showDialog(
								activity, ThemeUtils.createDialogBuilder(activity)
										.setMessage(2131820801)
										.setPositiveButton(2131820796, (dialog, which) -> confirmSelection(pos, activity, dialog, which))
										.setNegativeButton(2131820715, (dialog, which) -> onNoopClick(dialog, which))
						);
			        } catch (Exception ex) {
                    }
					return false;
                }

                @Override
                public boolean onItemAction(View v, int pos, Replacement item) {
                    return super.onItemAction(v, pos, item);
                }

				@Override
				public boolean onDataChanged(Context context, DictionaryData data) {
					changed = true;
					MyApp.app.saveGalmuriText(context, currentFont, data);
					return true;
				}

				@Override
				public AppCompatActivity getActivity() {
                    return activity;
                }
			};
			ItemAdapterConfig itemConfig = new ItemAdapterConfig(2131493208, this.isCancelable(), listener);
			itemConfig.setEditable(true);
			this.adapter = new ItemAdapter(activity, rv, itemConfig, listener);
			AppUtils.showView(this.adapter.getRecyclerView());
			// The adapter starts empty; entries are filled in by refreshFont when the dialog is
			// shown.
			this.adapter.clear();
		} catch (Exception ex) {
			;
		}
	}

	private void onConfirm(AppCompatActivity activity, View v) {
		if (this.editText.getText() == null) {
            return;
        }
		String str = this.editText.getText().toString();
		// spaces are stored as the DEL character
		str = str.replace(' ', '\u007f');
		// If normalizing leaves nothing, no entry is added; otherwise the entry is stored under
		// its source text, added to the adapter, and the whole dictionary is saved for
		// currentFont.
		str = Replacement.normalize(str);
        if (str == null || str.isEmpty()) {
			return;
		}
		this.changed = true;
		Replacement item = new Replacement(str);
		try {
			// If radioSpaced could not be read, the entry keeps Replacement's default spaced
			// value.
			item.spaced = this.radioSpaced.isChecked();
		} catch (Exception ex) {
			;
		}
		this.fontSettings.put(item.getSourceText(), Replacement.toValue(item));
		this.adapter.addItem(item, true);
		MyApp.app.saveGalmuriText(activity, this.currentFont, this.fontSettings);
	}

	private void insertNameTag(View v) {
        this.insertText(this.editText, "[N]");
    }
	private void insertStyleTag(View v) {
        this.insertText(this.editText, "[S]");
    }
	private void onLanguageClick(View v) {
        this.showLanguagePicker(v, this.editText);
    }
	private void onResetClick(AppCompatActivity activity, View v) {
		this.confirmReset(activity);
    }

	/**
	 * Runs from the confirm dialog's positive button. It clears the adapter and the dictionary and
	 * saves the empty dictionary for the current preset. It then deletes a file for every BookFile
	 * value, named ".text_galmuri." followed by the lowercased constant name.
	 */
	private void resetFonts(final AppCompatActivity activity, DialogInterface dialog, int which) {
        this.changed = true;
        this.adapter.clear();
        this.fontSettings.clear();
        MyApp.app.saveGalmuriText(activity, this.currentFont, this.fontSettings);
        for (BookFile font : BookFile.values()) {
            FileUtils.deleteFile(activity, MyApp.app.getFileLabel(activity, ".text_galmuri." + font.name().toLowerCase()));
        }
    }

	private static void onNoopClick(DialogInterface dlg, int which) {
    }

	/**
	 * Always returns false; the reset itself happens later, in the positive button handler.
	 */
	private boolean confirmReset(final AppCompatActivity activity) {
		try {
			ThemeUtils.showDialog(activity, ThemeUtils.createDialogBuilder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(2131820798)
					.setNegativeButton(2131820715, (dlg, which) -> onNoopClick(dlg, which))
					.setPositiveButton(2131820720, (dlg, which) -> resetFonts(activity, dlg, which)));
		} catch (Exception ex) {
			;
		}
		return false;
	}

	private void onFontClick(View anchor) {
		try {
			// The list opens with the saved preset marked. A pick saves it as the default, makes
			// it currentFont, reloads the list and sets changed.
			SystemBarUtils.showListDialog(anchor, 2130903105, MyApp.app.getGalmuriPreset().getIndex(), new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int pos) {
					try {
						changed = true;
						BookFile selected = BookFile.fromValue(pos);
						MyApp.app.setGalmuriPreset(selected);
						MyApp.app.save(anchor.getContext());
						currentFont = selected;
						refreshFont(selected);
					} catch (Exception ex2) {
						;
					}
					return true;
				}
			});
		} catch (Exception ex) {
			;
		}
	}

    /**
     * Updates the preset label, then reloads the dictionary for font and refills the adapter
     * between beginUpdate and endUpdate; clearing first keeps old entries out of the new list.
     */
    private void refreshFont(BookFile font) {
        try {
            AppUtils.setTextFromArray(this.getActivity(), this.getRootView().findViewById(2131298614), 2130903105, font.getIndex());
            this.adapter.clear();
            this.fontSettings = MyApp.app.loadDictionaryPlain(this.getActivity(), font);
            this.adapter.beginUpdate();
            this.adapter.setData(this.fontSettings, true);
            this.adapter.endUpdate();
        }
        catch (Exception e) {
            ;
        }
    }

	private void onCloseClick(View v) {
        this.close();
    }

	/**
	 * Pairs the marker inserted into the text with the language code used for its display label.
	 */
	private class LanguageOption {
		public final String label;
		public final String code;

		public LanguageOption(String label, String code) {
			this.label = label;
			this.code = code;
		}
	}
}
