/*
 * Edits a list of text replacement entries that prefs keep separately for each BookFile preset.
 * The constructor loads the DictionaryData for the current preset, builds the RecyclerView adapter
 * and wires the buttons. When the dialog is shown, onShown sizes the root view and calls
 * applyTheme, which fills the list. Tapping a row copies its entry into the editor, long-pressing
 * offers to remove it, Save adds an entry from the editor, and the preset picker switches to
 * another preset's list. Each edit is written back through saveTitleList and sets changed, which
 * is reported to the listener when the dialog is dismissed.
 */
package com.alvario.easyview.dialog;

import tts.text.Replacement;
import tts.text.DictionaryData;

import app.text.TextBuffer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ItemAdapter;
import com.alvario.easyview.recyclerview.ItemAdapterConfig;

import app.config.AppUtils;
import app.files.FileUtils;
import app.reader.settings.BookFile;
import app.theme.ThemeStyle;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

public class TextEditDialog2 extends BaseDialog2 {
    private static final ThemeStyle DEFAULT_THEME = ThemeStyle.DARK_FULL;

    /**
     * Row layout handed to ItemAdapterConfig for each list entry.
     */
    private final int layoutId = R.layout.main_textedit2_item;
    private final OnResultListener listener;

    private final EditText editText;
    private final RadioButton radioOn;
    private final RadioButton radioOff;

    /**
     * The entries of the current preset. applyTheme replaces it, and saveText, applyChoice and
     * clearAll modify it in place.
     */
    private DictionaryData document = null;
    private ItemAdapter listAdapter = null;
    private BookFile theme;

    /**
     * Set to true by each save, removal, clear or preset selection and never reset. onDismissed
     * passes it to the listener.
     */
    private boolean changed = false;

    public static abstract class OnResultListener {
        public abstract boolean onResult(TextEditDialog2 dialog, boolean changed);
    }

    public TextEditDialog2(AppCompatActivity context, OnResultListener listener) {
        super(context, R.layout.main_textedit2_dialog, R.id.btn_close, DEFAULT_THEME, true, true);

        this.listener = listener;
        this.editText = getRootView().findViewById(R.id.text_a);
        this.theme = MyApp.prefs.getTitleListPreset();
        // Loaded from prefs under ".text_title_list" for the current preset.
        this.document = MyApp.prefs.getEasyviewSetting(context, ".text_title_list", theme, null);

        // setupList creates the adapter but clears it, so rows appear only once onShown calls
        // applyTheme.
        setupList(context);

        // Optional close button looked up by a numeric id; its click dismisses the dialog through
        // onCloseClick.
        final ImageButton btnClose = getRootView().findViewById(2131296429);
        if (btnClose != null) {
            btnClose.setOnClickListener(this::onCloseClick);
        }

        final View btnTheme = getRootView().findViewById(R.id.btn_theme);
        if (btnTheme != null) {
            // The button label is taken from the style string array at the preset's index.
            AppUtils.setTextFromArray(getActivity(), btnTheme, R.array.book_settings_pref_text_style_values, theme.getIndex());
            btnTheme.setOnClickListener(this::showThemePicker);
        }

        // radio_b (radioOff) checked means the entry is spaced. onItemClick and saveText both use
        // this mapping.
        this.radioOn = getRootView().findViewById(R.id.radio_a);
        this.radioOff = getRootView().findViewById(R.id.radio_b);


        final Button btnSave = getRootView().findViewById(R.id.btn_save);
        if (btnSave != null) {
            btnSave.setOnClickListener( view -> {
                saveText(context,view);
            });
        }
        final TextView btnN = getRootView().findViewById(R.id.btn_n);
        if (btnN != null) {
            btnN.setOnClickListener(this::insertTagN);
        }

        final TextView btnS = getRootView().findViewById(R.id.btn_s);
        if (btnS != null) {
            btnS.setOnClickListener(this::insertTagS);
        }

        final TextView btnA = getRootView().findViewById(R.id.btn_a);
        if (btnA != null) {
            btnA.setOnClickListener(this::insertTagA);
        }


        try {
            final ImageButton btnDelete = getRootView().findViewById(R.id.btn_delete);
            if(btnDelete!=null) {
                btnDelete.setOnClickListener(view -> onDeleteClicked(context, view));
            }
        }catch(Exception ignored){}


        // onDismissed hides the keyboard both before and after the listener runs. onShown sizes
        // the root view from the visible window frame.
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                try{AppUtils.hideKeyboardForView(editText);}catch(Exception ignored){}
                try {
                    if(listener!=null) {
                        listener.onResult(TextEditDialog2.this, changed);
                    }
                }catch(Exception ignored){}

                super.onDismissed();

                try{AppUtils.hideKeyboardForView(editText);}catch(Exception ignored){}
            }
            @Override
            public void onShown() {
                try{
                // With a visible frame 1600 px tall, the minimum height becomes 800 px (0.5 of the
                // frame) and the layout height becomes 1600 px.
                Window window = getAlertDialog().getWindow();
                if(window!=null) {
                    Rect screenRect = new Rect();
                    View decor = window.getDecorView();
                    decor.getWindowVisibleDisplayFrame(screenRect);
                    float size=0.5F;
                    getRootView().setMinimumHeight((int) (screenRect.height() * size));
                    View v = getRootView();
                    v.getLayoutParams().height = screenRect.height();
                }
                }catch(Exception ignored){}
                AppUtils.showView(listAdapter.getRecyclerView());
                // Reloads the document for the current preset and fills the adapter from it.
                applyTheme(theme);
            }
        });
        buildDialog();
        setContentView();
    }

    /**
     * If anything here throws, listAdapter stays null.
     */
    private void setupList(final AppCompatActivity activity) {
        try {
            RecyclerView list = getRootView().findViewById(R.id.list);

            ItemAdapter.ItemAdapterListener itemListener = new ItemAdapter.ItemAdapterListener() {
                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public boolean onItemClick(View r, int position, Replacement object) {
                    try{
                        AppUtils.setText(editText,object.getText());
                        if(object.isSpaced()){
                            radioOff.setChecked(true);
                        }else{
                            radioOn.setChecked(true);
                        }
                    }catch(Exception ignored){}
                    return super.onItemClick(r, position, object);
                }

                @Override
                public boolean onItemLongClick(View r, int position, Replacement object) {
                    try {
                        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity)

                                .setMessage(R.string.app_remove_title)
                                .setPositiveButton(R.string.button_remove, (d, n) -> applyChoice(position, activity, d, n))
                                .setNegativeButton(R.string.button_cancel, (d, n) -> ignoreChoice(d, n));

                        ThemeUtils.showDialog(activity, builder);
                    }catch(Exception ignored){}
                    return false;
                }


                @Override
                public boolean onItemAction(View r, int position, Replacement object) {
                    return super.onItemAction(r, position, object);
                }

                // Removes the same position from the adapter config and from the document. This
                // relies on the rows having been filled from the document in order by setData.
                private void applyChoice(int position, AppCompatActivity context, DialogInterface dialog, int nr) {
                    try {
                        changed = true;
                        listAdapter.getConfig().removeItem(position);
                        document.removeAt(position);
                        onDataChanged(context, document);
                    }catch(Exception ignored){}
                }

                private static void ignoreChoice(DialogInterface dialog, int nr) {
                    //ignore
                }
                @Override
                public boolean onDataChanged(Context c, DictionaryData document) {
                    changed = true;
                    MyApp.prefs.saveTitleList(c, theme, document);
                    return true;
                }

            };

            ItemAdapterConfig config = new ItemAdapterConfig(layoutId,isCancelable(), itemListener);
            config.setMultiSelect(false);
            listAdapter = new ItemAdapter(activity, list, config, itemListener);
            AppUtils.showView(listAdapter.getRecyclerView());
            listAdapter.clear();

        }catch(Exception ignored){}
    }

    /**
     * Each space becomes U+007F before sanitizing; for example, "a b" is stored as "a", U+007F,
     * "b". Text that is null, or that sanitizes to empty, is dropped and changed stays false.
     */
    private void saveText(AppCompatActivity activity, View v) {
        if (editText.getText() == null) return;

        final String newString = editText.getText().toString().replace(' ', '\u007f');
        final String cleanString = sanitizeLine(newString);

        if(cleanString==null || cleanString.isEmpty())return;

        changed = true;

        Replacement item = new Replacement(cleanString);
        try {
            // radioOff checked sets the spaced flag, matching the mapping used in onItemClick.
            boolean trim = radioOff.isChecked();
            item.spaced=trim;
        }catch(Exception ignored){}
        // The entry is keyed by its source text.
        document.put(item.getSourceText(), Replacement.toValue(item));
        // The list is rebuilt from the document so rows and entries stay in step.
        listAdapter.clear();
        listAdapter.beginUpdate();
        listAdapter.setData(document, false);
        listAdapter.endUpdate();
        listAdapter.refresh();
        // Persisted after the list refresh, under the preset that is current now.
        MyApp.prefs.saveTitleList(activity, theme,document);
    }

    private static void ignoreClick(DialogInterface dialog, int nr) {
        //ignore
    }

    private void onDeleteClicked(AppCompatActivity activity, View v) {
        showClearConfirm(activity);
    }

    /**
     * First empties the current preset's list and saves it, then removes the stored file of every
     * BookFile preset, not just the current one.
     */
    private void clearAll(AppCompatActivity activity, DialogInterface d, int n) {
        changed = true;

        listAdapter.clear();
        document.clear();
        MyApp.prefs.saveTitleList(activity,theme,document);

        BookFile list[] = BookFile.values();
        for (BookFile val : list) {
            // The file key is built from the lowercased constant name; a constant FOO gives
            // "easyview.text_title_list.foo".
            String key = "easyview.text_title_list." + val.name().toLowerCase();
            String path = MyApp.prefs.getFileLabel(activity, key);
            FileUtils.deleteFile(activity, path);
        }
    }

    /**
     * Only the confirm button runs clearAll, and Cancel does nothing.
     */
    private void showClearConfirm(AppCompatActivity activity) {
        try {
            ThemeUtils.showDialog(activity, ThemeUtils.createDialogBuilder(activity)

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.text_clear_dialog_title)
                    .setNegativeButton(R.string.button_cancel, (d, n) -> ignoreClick(d, n))
                    .setPositiveButton(R.string.text_clear_confirm, (d, n) -> clearAll(activity, d, n))
            );
        }catch(Exception ignored){}

    }

    private void insertTagN(View view) {
        insertText(editText, "[N]");
    }
    private void insertTagS(View view) {
        insertText(editText, "[S]");
    }
    private void insertTagA(View view) {
        insertText(editText, "[A]");
    }

    /**
     * getSelectionStart() returns -1 when the field has no cursor, which makes insert throw, so
     * the catch appends the tag at the end instead.
     */
    private void insertText(EditText editText, String text) {
        if (text == null || text.isEmpty()) return;

        try {
            int start = editText.getSelectionStart();
            Editable editable = editText.getText();
            editable.insert(start, text);
        } catch (Exception e) {
            editText.append(text);
        }
    }

    private void showThemePicker(View btnTheme) {
        try {
            // The list opens with the preset stored in prefs selected.
            SystemBarUtils.showListDialog(btnTheme, R.array.book_settings_pref_text_style_values, MyApp.prefs.getTitleListPreset().getIndex(), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(final int index) {
                    try {
                        // changed is set even when the same preset is picked again.
                        changed = true;
                        final BookFile newTheme = BookFile.fromIndex(index);
                        // The new preset is saved to prefs before the theme field and list change,
                        // so a later load reads the same preset.
                        MyApp.prefs.setTitleListPreset(newTheme);
                        MyApp.prefs.save(btnTheme.getContext());
                        theme = newTheme;
                        applyTheme(newTheme);
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }

    }

    /**
     * Rebuilds the list for newTheme: updates the button label, clears the rows, loads that
     * preset's document from prefs and refills the adapter. If a step throws, the steps before it
     * stay done.
     */
    private void applyTheme(final BookFile newTheme) {
        try {
            final View btnTheme = getRootView().findViewById(R.id.btn_theme);
            AppUtils.setTextFromArray(getActivity(), btnTheme, R.array.book_settings_pref_text_style_values, newTheme.getIndex());
            listAdapter.clear();
            document = MyApp.prefs.getEasyviewSetting(getActivity(), ".text_title_list", newTheme, null);
            listAdapter.beginUpdate();
            listAdapter.setData(document, false);
            listAdapter.endUpdate();
            listAdapter.refresh();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns "" for null input. If TextBuffer throws, the input comes back unchanged. Otherwise
     * '=', carriage return and line feed characters go through removeChar.
     */
    public static String sanitizeLine(String str) {
        try {
            if (str == null) return "";
            TextBuffer tb = new TextBuffer(str);
            tb.removeChar(0, '=', false);
            tb.removeChar(0, '\r', false);
            tb.removeChar(0, '\n', false);
            str = tb.asString();
        } catch (Exception ignored) {
        }
        return str;
    }

    /**
     * Dismisses the dialog that BaseDialog2 wraps.
     */
    private void onCloseClick(View v) {
        getDialog().getDialog().dismiss();
    }
}
