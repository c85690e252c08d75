/*
 * Edits the text-to-speech replacement dictionary of the current preset. filterList is the working
 * copy, loaded from MyApp.config for currentTheme. Every edit (add, import, delete, clear) changes
 * filterList, mirrors the change into the RecyclerPanel list and saves the whole dictionary back
 * under currentTheme. Picking another preset reloads both the list and filterList. The two
 * EditTexts track which one last had focus so the prefix buttons insert tags there. Importing runs
 * through InputDialog2 and TtsFilterInputListener and comes back into importFromFile.
 */
package com.alvario.easyview.dialog;

import tts.text.DictionaryData;
import tts.text.Replacement;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.reader.settings.BookFile;
import app.text.TextBuffer;
import core.PopupLists;
import app.viewer.ThemeUtils;
import chooser.DialogHost;
import app.theme.ThemeStyle;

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

import java.util.ArrayList;
import java.util.List;

public class TtsFilterDialog extends BaseDialog2
{
	private static final ThemeStyle style = ThemeStyle.DARK_FULL;
	//! Events
	private final FilterListener listener;
	//! Variables
	private boolean tagEnabled = false;
	/**
	 * Working copy of the current preset's dictionary. applyStyle replaces it, and it is saved
	 * whole after each edit.
	 */
	private DictionaryData filterList = null;
	/**
	 * Field that receives prefix tags. It starts as the source field and follows focus changes.
	 */
	private EditText focusedField;
	private final EditText sourceField;
	private final EditText targetField;
	/**
	 * Wraps the list view and its CheckableListAdapter; it is null until setupList succeeds.
	 */
	private RecyclerPanel adapter = null;
	/**
	 * Set to true by every edit, delete, import, clear and preset change.
	 */
	private boolean modified = false;
	/**
	 * Currently selected TTS preset. Dictionaries are loaded and saved per preset.
	 */
	private BookFile currentTheme;
/*......................................................................................................*/
	public TtsFilterDialog(final AppCompatActivity activity, boolean autoDismiss, FilterListener listener)
	{
		super(activity, R.layout.dialog_text_filter, R.id.lyt_frame, style, true, true);

		this.listener = listener;
		this.sourceField = getContentView().findViewById(R.id.ed1);
		this.targetField = getContentView().findViewById(R.id.ed2);

		focusedField = sourceField;

		currentTheme = MyApp.config.getTtsPreset();
		// Loaded before the list is built, because the list's callbacks read and modify
		// filterList.
		filterList = MyApp.config.loadTtsDictionaryFor(activity, currentTheme);

		setupList(activity);
		
		AppUtils.showView(getContentView().findViewById(R.id.lyt_body));

		View imgClose = getContentView().findViewById(R.id.imgCancel);
		if(imgClose != null)
			imgClose.setOnClickListener(this::onCloseClick);
		
		View btnStyle = getContentView().findViewById(R.id.btn_Theme);
		if(btnStyle != null)
		{
			// The button label is the preset name taken from pickerFilterStyles at the preset's
			// index.
			AppUtils.setTextFromArray(getActivity(), btnStyle, R.array.pickerFilterStyles, currentTheme.getIndex());
			btnStyle.setOnClickListener(this::pickStyle);
		}

		SwitchCompat sw0 = getContentView().findViewById(R.id.swTts0);
		if(sw0 != null)
		{
			sw0.setChecked(MyApp.config.isTtsUsed());
			sw0.setOnClickListener(v -> onFirstSwitch(sw0, activity, v));
		}

		SwitchCompat sw1 = getContentView().findViewById(R.id.swTts1);
		if(sw1 != null)
		{
			sw1.setChecked(MyApp.config.isTtsPreRun());
			sw1.setOnClickListener(v -> onSecondSwitch(sw1, activity, v));
		}

		SwitchCompat sw2 = getContentView().findViewById(R.id.swTts2);
		if(sw2 != null)
		{
			sw2.setChecked(MyApp.config.isTtsRegex());
			sw2.setOnClickListener(v -> onThirdSwitch(sw2, activity, v));
		}

		View imgHelp = getContentView().findViewById(R.id.imgHelp);
		if(imgHelp != null)
			imgHelp.setOnClickListener(v-> showHelp(activity, v));

		View imgSetting = getContentView().findViewById(R.id.btnSetting);
		if(imgSetting != null)
			imgSetting.setOnClickListener(v-> showInputDialog(activity, v));

		Button button = getContentView().findViewById(R.id.btnAdd);
		if(button != null)
			button.setOnClickListener(v -> addEntry(activity, v));

		sourceField.setOnFocusChangeListener(this::onSourceFocus);
		targetField.setOnFocusChangeListener(this::onTargetFocus);

		View view1 = getContentView().findViewById(R.id.txtPrefixN);
		if(view1 != null)
			view1.setOnClickListener(this::onPrefixN);

		View view2 = getContentView().findViewById(R.id.txtPrefixS);
		if(view2 != null)
			view2.setOnClickListener(this::onPrefixS);

		View view3 = getContentView().findViewById(R.id.txtPrefixA);
		if(view3 != null)
			view3.setOnClickListener(this::onPrefixA);

		try
		{
			ImageButton canel2 = getContentView().findViewById(R.id.imgDeleteAll);
			if(canel2 != null)
				canel2.setOnClickListener(v-> onDeleteClick(activity, v));
		}
		catch(Exception ignored) { }

		setCallback(new ThemedDialog.LifecycleCallback()
		{
			@Override
			public void onDismissed()
			{
				try
				{
					// On dismiss, the keyboard is hidden for both fields, then the listener is
					// told the dialog is closing.
					AppUtils.hideKeyboardForView(sourceField);
					AppUtils.hideKeyboardForView(targetField);

					if(listener != null)
						listener.canClose(TtsFilterDialog.this);
				}
				catch(Exception ignored) { }

				super.onDismissed();
			}
			@Override
			public void onShown()
			{
				try
				{
					Window window = TtsFilterDialog.this.getAlertDialog().getWindow();

					if(window != null)
					{
						Rect out = new Rect();
						window.getDecorView().getWindowVisibleDisplayFrame(out);

						// Sizes the content to the visible window frame: at least half its height,
						// laid out at full height. With a 1600-pixel frame, the minimum height
						// becomes 800 and the layout height 1600.
						getContentView().setMinimumHeight((int) (out.height() * 0.5f));
						getContentView().getLayoutParams().height = out.height();
					}
				}
				catch(Exception ignored) { }

				AppUtils.showView(adapter.getRecyclerView());
				// The current preset is reapplied on every show, which reloads the list from
				// stored data.
				applyStyle(currentTheme);
			}
		});

		buildDialog();

		setContentView();
	}
/*......................................................................................................*/
	static void importFilters(TtsFilterDialog dialog, AppCompatActivity activity, String filePath)
	{
		// Package-level entry point that lets TtsFilterInputListener start the private import.
		dialog.importFromFile(activity, filePath);
	}
/*......................................................................................................*/
	private void pickStyle(View anchor)
	{
		try
		{
			// The popup marks the stored preset. Choosing position p stores BookFile.fromIndex(p),
			// saves config and reloads the list for that preset.
			PopupLists.showArrayPopup(anchor, R.array.pickerFilterStyles, MyApp.config.getTtsPreset().getIndex(),
					new AppUtils.ItemSelectListener()
			{
				@Override
				public boolean onItemSelected(int position)
				{
					try
					{
						// currentTheme is updated before applyStyle, so later saves go to the
						// newly selected preset.
						modified = true;

						BookFile style = BookFile.fromIndex(position);
						MyApp.config.setTtsPreset(style);
						MyApp.config.save(anchor.getContext());
						currentTheme = style;

						applyStyle(style);
					}
					catch(Exception ignored) { }
					return true;
				}
			});
		}
		catch(Exception ignored) { }
	}

	/*......................................................................................................*/
	private void applyStyle(BookFile style)
	{
		try
		{
			AppUtils.setTextFromArray(getActivity(), getContentView().findViewById(R.id.btn_Theme), R.array.pickerFilterStyles, style.getIndex());
			// The list is reloaded, then filterList is replaced by the preset's stored dictionary
			// and added to the list, keeping the two in step.
			adapter.reload();

			filterList = MyApp.config.loadTtsDictionaryFor(getActivity(), style);
			adapter.addItem(filterList);
		}
		catch(Exception ignored) { }
	}

	/*......................................................................................................*/
	public static String cleanLine(String line)
	{
		try
		{
			// Null returns an empty string, so callers can test isEmpty without a null check.
			if(line == null)
				return "";

			TextBuffer buffer = new TextBuffer(line);
			// Carriage returns and line feeds are removed through TextBuffer before trimming. If
			// TextBuffer throws, the original line is returned untrimmed.
			buffer.removeChar(0, '\r', false);
			buffer.removeChar(0,'\n', false);
			line = buffer.asString().trim();
		}
		catch(Exception ignored) { }

		return line;
	}
/*......................................................................................................*/
	private void insertText(EditText textBox, String text)
	{
		if(text == null || text.isEmpty())
			return;

		try
		{
			// Inserts at the cursor. If that fails, for example because the selection start is -1
			// when the field has no cursor, the text is appended at the end instead.
			textBox.getText().insert(textBox.getSelectionStart(), text);
		}
		catch(Exception e1)
		{
			textBox.append(text);
		}
	}

	/*......................................................................................................*/
	private void importFromFile(AppCompatActivity activity, String filePath)
	{
		try
		{
			// The path is resolved to a file record; a path that cannot be parsed ends the import
			// without any change.
			FileRecord record = FileRecord.parse(StorageHelper.resolvePath(activity, filePath));
			if(record == null)
				return;

			String fileName = record.getFileName();

			DictionaryData fileList;

			// .ttsfilter and .replacement files are read through loadDictionaryFile; anything else
			// is read through loadReplaceDictionary.
			boolean poundSupport = isFilterFile(fileName);

			if(poundSupport)
				fileList = MyApp.config.loadDictionaryFile(activity, fileName);
			else
				fileList = MyApp.config.loadReplaceDictionary(activity, fileName);

			if(fileList == null || fileList.isEmpty())
				return;

			for(int i=0; i < fileList.size(); i++)
			{
				String source = fileList.get(i).source;
				String target = fileList.get(i).target;

				source = cleanLine(source);
				target = cleanLine(target);

				// An empty target becomes a single ideographic space (U+3000); addEntry applies
				// the same rule.
				if(target.isEmpty())
					target = String.valueOf('\u3000');

				// Entries whose source is empty after cleaning are skipped.
				if(source == null || source.isEmpty())
					continue;

				modified = true;

				filterList.put(source, target);

				adapter.updateItem(new Replacement(source, target), false);
			}

			// The whole dictionary is saved once after the loop, and the list refresh is deferred
			// until then.
			MyApp.config.saveTtsDictionary(activity, currentTheme, filterList);

			adapter.notifyDataChangedDeferred();
		}
		catch(Exception ignored) { }
	}
	/*......................................................................................................*/
	private void setupList(final AppCompatActivity activity)
	{
		try
		{
			RecyclerView recyclerView = getContentView().findViewById(R.id.recycler_TTS);

			RecyclerPanel.PanelListener panelListener = new RecyclerPanel.PanelListener()
			{
				// Removes the row from the adapter and the key from filterList, then saves through
				// onContextAction so the stored dictionary matches.
				private void removeItem(int position, Replacement item, final AppCompatActivity activity,
										final DialogInterface dialog, int which)
				{
					try
					{
						adapter.getAdapter().removeAt(position);
						// filterList is keyed by source text, so removal uses item.source.
						filterList.remove(item.source);
						modified = true;
						onContextAction(activity, filterList);
					}
					catch(Exception ignored) { }
				}

				@Override
				public AppCompatActivity getHostActivity() { return activity; }

				@Override
				public boolean onItemLongClick(View view, int position, Replacement item)
				{
					try
					{
						// A long press loads the entry's source and target into the edit fields
						// before the default long-click handling runs.
						AppUtils.setText(sourceField, item.getSourceText());
						AppUtils.setText(targetField, item.getTargetText());
					}
					catch(Exception ignored) { }

					return super.onItemLongClick(view, position, item);
				}

				@Override
				public boolean onItemSelected(View view, int position, Replacement item)
				{
					try
					{
						// A tap asks for confirmation. Only the delete button removes the entry;
						// the other button does nothing.
						AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);

						builder.setMessage(2131820801)
							.setPositiveButton(R.string.app_delete, (dialog, which) -> removeItem(position, item, activity, dialog, which))
							.setNegativeButton(R.string.app_ok, (dialog, which) -> noOp(dialog, which));

						ThemeUtils.showDialog(activity, builder);
					}
					catch(Exception ignored) { }
					return false;
				}

				@Override
				public boolean onItemClick(View view, int position, Replacement item)
				{
					return super.onItemClick(view, position, item);
				}

				@Override
				public boolean onContextAction(Context context, DictionaryData dictionary)
				{
					modified = true;
					MyApp.config.saveTtsDictionary(context, currentTheme, dictionary);
					return true;
				}
			};

			CheckableListAdapter adapter1 = new CheckableListAdapter(isCancelable(), panelListener);

			// The same panel listener is given to both the adapter and the RecyclerPanel, so row
			// events from either reach the same handlers.
			adapter = new RecyclerPanel(activity, recyclerView, adapter1, panelListener);
			AppUtils.showView(adapter.getRecyclerView());
			adapter.reload();
		}
		catch(Exception ignored) { }
	}

	/*......................................................................................................*/

	private boolean isFilterFile(String fileName)
	{
		// Matches either extension in the semicolon-separated list.
		return AppUtils.matchesExtension(fileName, ".ttsfilter;.replacement");
	}
	/*......................................................................................................*/
	private static void onFirstSwitch(SwitchCompat widget, AppCompatActivity activity, View v)
	{
		// Each switch writes its checked state to config and saves at once. These switches do not
		// notify the listener.
		MyApp.config.setTtsDicUse(widget.isChecked());
		MyApp.config.save(activity);
	}
	/*......................................................................................................*/
	private static void onSecondSwitch(SwitchCompat widget, AppCompatActivity activity, View v)
	{
		MyApp.config.setTtsPreRun(widget.isChecked());
		MyApp.config.save(activity);
	}
	/*......................................................................................................*/
	private static void onThirdSwitch(SwitchCompat widget, AppCompatActivity activity, View v)
	{
		MyApp.config.setTtsRegex(widget.isChecked());
		MyApp.config.save(activity);
	}
	/*......................................................................................................*/
	private static void showHelp(AppCompatActivity activity, View v)
	{
		AppUtils.openConfiguredUrl(activity, R.string.dictionary_url);
	}
	/*......................................................................................................*/
	private void showInputDialog(AppCompatActivity activity, View v)
	{
		// Opens a file input dialog of the TTS-filter type with an empty starting value; its
		// listener hands the chosen path back to importFromFile.
		InputDialog2 dialog = new InputDialog2(activity,
				DialogHost.ffTTSFilter, "",
				true,
				new TtsFilterInputListener(this, activity));

		dialog.show();
	}
	/*......................................................................................................*/
	private void addEntry(AppCompatActivity activity, View v)
	{
		// Both fields must return text objects. After trimming and cleaning, an empty source
		// aborts without any change.
		if(sourceField.getText() == null)
			return;
		if(targetField.getText() == null)
			return;

		String source = sourceField.getText().toString().trim();
		String target = targetField.getText().toString().trim();

		source = cleanLine(source);
		target = cleanLine(target);

		if(target.isEmpty())
			target = String.valueOf('\u3000');

		if(source == null || source.isEmpty())
			return;

		modified = true;

		filterList.put(source, target);

		adapter.updateItem(new Replacement(source, target), true);

		MyApp.config.saveTtsDictionary(activity, currentTheme, filterList);

		adapter.notifyDataChangedDeferred();
	}

	/*......................................................................................................*/
	private void onCloseClick(View v)
	{
		getAlertDialog().dismiss();
	}


	/*......................................................................................................*/
	private void onSourceFocus(View v, boolean hasFocus)
	{
		// Focus in the source field turns tagEnabled off, so prefix buttons insert the plain tag;
		// focus in the target field turns it on, so they offer numbered variants.
		if(hasFocus)
		{
			focusedField = sourceField;
			tagEnabled = false;
		}
	}
	/*......................................................................................................*/
	private void onTargetFocus(View v, boolean hasFocus)
	{
		if(hasFocus)
		{
			focusedField = targetField;
			tagEnabled = true;
		}
	}
	/*......................................................................................................*/
	private void onDeleteClick(AppCompatActivity activity, View v)
	{
		showConfirmDialog(activity);
	}
	/*......................................................................................................*/
	private static void noOp(final DialogInterface dialog, int which) { }
	/*......................................................................................................*/
	private void clearAllEntries(AppCompatActivity activity, DialogInterface dialog, int which)
	{
		// Clears the list view and filterList, then saves the empty dictionary for the current
		// preset. It is reached only through the confirmation's Yes button.
		adapter.reload();
		filterList.clear();
		modified = true;

		MyApp.config.saveTtsDictionary(activity, currentTheme, filterList);
	}
	/*......................................................................................................*/
	private void onPrefixA(View v)
	{
		showPrefixMenu(v, R.string.tts_filter_all_message, "A");
	}

	/*......................................................................................................*/
	private void onPrefixN(View v)
	{
		showPrefixMenu(v, R.string.tts_filter_narration_message, "N");
	}

	/*......................................................................................................*/
	private void onPrefixS(View v)
	{
		showPrefixMenu(v, R.string.tts_filter_speech_message, "S");
	}

	/*......................................................................................................*/
	private void showPrefixMenu(View v, int titleRes, String prefix)
	{
		// With the target field focused, a popup offers the plain tag and variants 1 and 2;
		// otherwise the plain tag is inserted directly. For prefix "S", the first option inserts
		// "[S]", the second "[S1]" and the third "[S2]".
		if(tagEnabled)
		{
			try
			{
				String opt = AppUtils.getStringRes(getActivity(), titleRes);

				List<String> options = new ArrayList<>();
				options.add(opt);

				options.add(opt + " 1");
				options.add(opt + " 2");

				PopupLists.showListPopup(v, options, -1,
						new AppUtils.ItemSelectListener()
				{
					@Override
					public boolean onItemSelected(int position)
					{
						try
						{
							if(position == 1)
								insertText(focusedField, "[" + prefix + "1]");
							else if(position == 2)
								insertText(focusedField, "[" + prefix + "2]");
							else
								insertText(focusedField, "[" + prefix + "]");
						}
						catch(Exception ignored) { }
						return true;
					}
				});
			}
			catch(Exception ignored) { }
		}
		else
			insertText(focusedField, "[" + prefix + "]");

	}

	/*......................................................................................................*/
	private void showConfirmDialog(final AppCompatActivity activity)
	{
		try
		{
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);

			// Confirmation for clearing all entries: Yes clears them, and the other button does
			// nothing.
			builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(2131820798)
				.setNegativeButton(R.string.app_ok, (dialog, which) -> noOp(dialog, which))
				.setPositiveButton(R.string.app_yes, (dialog, which) -> clearAllEntries(activity, dialog, which));

			ThemeUtils.showDialog(activity, builder);
		}
		catch(Exception ignored) { }
	}
	/*......................................................................................................*/
	public abstract static class FilterListener
	{
		/**
		 * Called when the dialog is dismissed; the default implementation returns false.
		 */
		public boolean canClose(TtsFilterDialog tag)
		{
			return false;
		}
	}
/*......................................................................................................*/
}
