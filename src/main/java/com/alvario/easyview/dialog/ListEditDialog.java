/*
 * Edits a list of text entries that is loaded from app settings with getRubyExcludeDict and shown
 * in a RecyclerView. Typing text and pressing save adds an entry, a long press deletes one after
 * confirmation, and reset clears the whole list after confirmation. Each of these changes writes
 * the full list back through saveRubyExclude at once and sets the modified flag. When the dialog
 * is dismissed, that flag goes to the caller's Callback. Each time the dialog is shown, the
 * adapter is refilled from the list.
 */
package com.alvario.easyview.dialog;

import tts.text.DictionaryData;
import tts.text.Replacement;

import app.text.TextBuffer;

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
import com.alvario.easyview.recyclerview.ItemAdapter;
import com.alvario.easyview.recyclerview.ItemAdapterConfig;

import app.config.AppUtils;

import app.viewer.ThemeUtils;

public class ListEditDialog extends BaseDialog2 {
    /**
     * The list loaded from settings in the constructor. Adapter rows mirror it by position, so a
     * deletion must remove the same index from both.
     */
    private final DictionaryData item;
    private final EditText editText;
    private final Callback callback;
    /**
     * Row layout handed to ItemAdapterConfig for each entry.
     */
    private final int layoutId = R.layout.item_row_detail;
    /**
     * Assigned in setupRecycler, which the constructor runs before any click or lifecycle listener
     * can fire.
     */
    private ItemAdapter adapter = null;
    /**
     * Set by every save, delete and reset, and read only on dismissal, when it is passed to
     * callback.check.
     */
    private boolean modified = false;

    /**
     * The default check returns false, and the dialog never uses the returned value.
     */
    public abstract static class Callback
    {
        public boolean check(boolean modified) {
            return false;
        }
    }

    /**
     * One theme shared by every instance and passed to the base constructor.
     */
    private static final app.theme.ThemeStyle theme = app.theme.ThemeStyle.DARK_FULL;

    public ListEditDialog(AppCompatActivity activity, boolean isCanceable, Callback callback)
    {
        super(activity, 
            R.layout.popup_list_edit,
            R.id.dialog_popup_window, theme, true, true);
        this.callback = callback;

        editText =getContentView().findViewById(R.id.editText);

        // Loaded before setupRecycler and the listeners, since the delete, save, reset and onShown
        // paths all work on this list.
        item = MyApp.settings.getRubyExcludeDict(activity);

        setupRecycler(activity);

        ImageButton closeButton = this.getContentView().findViewById(R.id.dialog_close);
        if (closeButton != null)
            closeButton.setOnClickListener(v -> onCloseClick(v));
        SwitchCompat whichSwitch = this.getContentView().findViewById(R.id.switch_enabled);
        if (whichSwitch != null)
        {
            // The switch starts from the stored setting, and each click persists the new state
            // through onSwitchChanged.
            whichSwitch.setChecked(MyApp.settings.isRubyGenerate());
            whichSwitch.setOnClickListener(v -> onSwitchChanged(whichSwitch, activity, v));
        }
        Button saveButton = this.getContentView().findViewById(R.id.save_button);
        if (saveButton != null)
            saveButton.setOnClickListener(v -> onSaveClicked(activity, v));

        // If finding the reset button throws, the exception is swallowed and reset stays
        // unavailable.
        try
        {
            ImageButton resetButton = this.getContentView().findViewById(R.id.reset_button);
            if (resetButton != null)
                resetButton.setOnClickListener(v -> onResetClicked(activity, v));
        }
        catch (Exception ex) {}

        setCallback(new ThemedDialog.LifecycleCallback()
        {
            @Override
            public void onDismissed()
            {
                // Hiding the keyboard, calling the callback and calling the base onDismissed each
                // sit in their own try, so a failure in one step does not skip the later ones.
                try
                {
                    AppUtils.hideKeyboardForView(editText);
                } catch (Exception ex)
                {
                }
                try
                {
                    if (callback != null)
                        callback.check(modified);
                } catch (Exception ex)
                {
                }
                super.onDismissed();
                try
                {
                    AppUtils.hideKeyboardForView(editText);
                }
                catch(Exception ex) {
                }
            }

            @Override
            public void onShown()
            {
                try
                {
                    Window window = getAlertDialog().getWindow();
                    if (window != null)
                    {
                        // Sizes the content to the visible display frame. For example, a visible
                        // area 1600 px tall gives a minimum height of 800 and a layout height of
                        // 1600.
                        Rect sizeRect = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(sizeRect);
                        int miniHeight = (int) (sizeRect.height() * 0.5f);
                        getContentView().setMinimumHeight(miniHeight);
                        getContentView().getLayoutParams().height = sizeRect.height();
                    }
                }
                catch (Exception ex) {}

                // Runs on every show: it clears the rows and reloads them from item between
                // beginUpdate and endUpdate, then refreshes, so the view matches the stored list.
                AppUtils.showView(adapter.getRecyclerView());
                adapter.clear();
                adapter.beginUpdate();
                adapter.setData(item, false);
                adapter.endUpdate();
                adapter.refresh();
            }
            });

        // The lifecycle callback is registered before the dialog is built and its content set.
        buildDialog();
        setContentView();
    }

    /**
     * Returns "" for null. Otherwise it applies TextBuffer.removeChar from index 0 for '=',
     * carriage return and line feed, then trims. If anything throws, the text comes back as it was
     * when the failure happened.
     */
    public static String cleanText(String text)
    {
        try
        {
            if (text == null)
                return "";
            TextBuffer buffer = new TextBuffer(text);
            buffer.removeChar(0, '=', false);
            buffer.removeChar(0, '\r', false);
            buffer.removeChar(0, '\n', false);
            text = buffer.asString();
            text = text.trim();
        }
        catch (Exception ex)
        {

        }
        return text;
    }

    private void setupRecycler(AppCompatActivity activity)
    {
        try {
            RecyclerView recyclerView = getContentView().findViewById(R.id.recycler_view);
            ItemAdapter.ItemAdapterListener listener = new ItemAdapter.ItemAdapterListener() {

                // Removes the entry at the same position from the adapter config and from item so
                // indices stay aligned, then calls onDataChanged to set modified and save the
                // list.
                private void deleteItem(int position, AppCompatActivity activity, DialogInterface dialog, int which)
                {
                    try
                    {
                        adapter.getConfig().removeItem(position);
                        item.removeAt(position);
                        modified = true;
                        onDataChanged(activity, item);
                    }
                    catch (Exception ex){}
                }
                @Override
                public boolean onItemClick(View holder, int position, Replacement repl)
                {
                    try {
                        // Copies the tapped entry's text into the edit field. Saving it afterwards
                        // adds a new entry and leaves the tapped one unchanged.
                        AppUtils.setText(editText, repl.getText());
                    }
                    catch (Exception ex) {}
                    return super.onItemClick(holder, position, repl);
                }

                @Override
                public boolean onItemLongClick(View holder, int position, Replacement repl)
                {
                    try {
                        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity)
                                .setMessage(R.string.confirm_delete_message)
                                .setPositiveButton(R.string.delete_button, (dialog, which) -> deleteItem(position, activity, dialog, which))
                                .setNegativeButton(R.string.cancel_button, (dialog, which) -> ignore(dialog, which));
                        ThemeUtils.showDialog(activity, builder);
                    }
                    catch (Exception ex) {}

                    // Returns false whether or not the confirmation dialog was shown.
                    return false;
                }

                @Override
                public boolean onItemAction(View holder, int position, Replacement repl)
                {
                    return super.onItemAction(holder, position, repl);
                }

                @Override
                public boolean onDataChanged(Context context, DictionaryData item)
                {
                    modified = true;
                    // Persists the whole list, not just the changed entry.
                    MyApp.settings.saveRubyExclude(context, item);
                    return true;
                }

                private static void ignore(DialogInterface dialog, int which) {
                }

                @Override
                public AppCompatActivity getActivity() { return activity; }
            };
            // The config takes this dialog's cancelable flag and the same listener that is passed
            // to the adapter, and row selection is turned off.
            final ItemAdapterConfig config = new ItemAdapterConfig(layoutId, this.isCancelable(), listener);
            config.setSelectable(false);
            adapter = new ItemAdapter(activity, recyclerView, config,  listener);
            AppUtils.showView(adapter.getRecyclerView());
            // The rows stay empty here and are filled in onShown.
            adapter.clear();
        }
        catch (Exception ex)
        {

        }
    }

    private static void onSwitchChanged(SwitchCompat whichSwitch, AppCompatActivity activity, View v)
    {
        // Stores the switch state in settings, then saves the settings so it lasts.
        MyApp.settings.setChangeRubyGenerate(whichSwitch.isChecked());
        MyApp.settings.saveSettings(activity);
    }

    private void onSaveClicked(AppCompatActivity activity, View v)
    {
        if (this.editText.getText() == null)
            return;
        // The text is trimmed before cleanText, and cleanText trims again after its character
        // removal.
        String newText = cleanText(this.editText.getText().toString().trim());
        // Input that is empty after cleaning adds nothing. There is no duplicate check, so saving
        // the same text twice creates two entries.
        if (newText == null || newText.isEmpty())
            return;
        Replacement repl = new Replacement(newText);
        this.modified = true;
        item.add(repl);
        // The entry goes into the list and the adapter, which asks to show it, and then the full
        // list is saved.
        adapter.addItem(repl, true);
        modified = true;
        MyApp.settings.saveRubyExclude(activity, item);
    }

    private void onResetClicked(AppCompatActivity activity, View v) {
        showResetDialog(activity);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    private void resetItem(AppCompatActivity activity, DialogInterface dialog, int which)
    {
        // Runs only from the OK button of the reset confirmation. It empties the rows and the list
        // and saves the now empty list.
        adapter.clear();
        item.clear();
        modified = true;
        MyApp.settings.saveRubyExclude(activity,item);
    }

    private void showResetDialog(AppCompatActivity activity) {
        try
        {
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.reset_dialog_message)
                    .setNegativeButton(R.string.cancel_button, (dialog, which) -> ignoreClick(dialog, which))
                    .setPositiveButton(R.string.ok_button, (dialog, which) -> this.resetItem(activity, dialog, which));
            ThemeUtils.showDialog(activity, builder);
        }
        catch (Exception ex)
        {}
    }

    private void onCloseClick(View v) {
        // Dismisses the dialog held by the base class's dialog object.
        this.getDialog().getDialog().dismiss();
    }

}
