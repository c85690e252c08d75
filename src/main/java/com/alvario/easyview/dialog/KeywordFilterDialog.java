/*
 * Edits a persisted list of text file extensions. The user can type an entry, tap one to edit it,
 * remove one, or clear all after confirming. Entries are lowercased, stripped of leading dots,
 * kept sorted without duplicates, and each change marks the dialog dirty and is written to
 * preferences. On dismissal the keyboard is hidden, a dirty list is passed to
 * FileExtensions.addCustomExtensions, and the ChangeListener learns whether anything changed. The
 * dialog and its EntryAdapter share the dirty flag and the entries list.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.files.FileExtensions;
import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.List;

public class KeywordFilterDialog extends BaseDialog2 {

    static private final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    private final ChangeListener listener;
    private final EditText editText;
    /**
     * Loaded from preferences and edited in place by the adapter, which reads its size and
     * contents directly, so every change must be followed by a notify call.
     */
    private final List entries;
    private final int itemLayout = R.layout.listitem_string;
    private final int selectedIndex = -1;
    private RecyclerView recyclerView = null;
    private EntryAdapter adapter = null;
    protected LinearLayoutManager layoutManager;
    private int orientation = LinearLayoutManager.VERTICAL;
    /**
     * Set by any add, remove or clear and never reset; decides whether applyFilter writes
     * preferences and whether dismissal registers the extensions.
     */
    private boolean dirty = false;

    public KeywordFilterDialog(final AppCompatActivity activity, final ChangeListener listener) {
        super(activity, R.layout.dlg_keywordfiltersettings, R.id.apply, THEME, true,  true);
        this.listener = listener;
        editText = getRootView().findViewById(R.id.outtrkr_q);
        entries = MyApp.prefs.getTextExtensions(activity);
        ImageButton hide;
        Button ok;
        ImageButton clear;
        hide = getRootView().findViewById(R.id.file_manager_close);
        if (hide != null) {
            hide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCloseClick(v);
                }
            });
        }
        // Enter in the field adds its text as an entry, the same as the OK button.
        if (editText != null) {
            editText.setOnKeyListener(new EditText.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return onEditorKey(activity, v, keyCode, event);
                }
            });
        }
        ok = getRootView().findViewById(R.id.ok_button);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onSearchClick(activity, v);
                }
            });
        }
        try {
            clear = getRootView().findViewById(R.id.file_manager_close3);
            if (clear != null) {
                clear.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClearClick(activity, v);
                    }
                });
            }
        } catch (Exception ignored) { }
        // The adapter must exist before any input handler runs, since applyFilter and the clear
        // confirmation both use it.
        setupRecyclerView(activity);
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                try {
                    AppUtils.hideKeyboardForView(editText);
                    // Registers the custom extensions only when the list changed, then reports
                    // dirty to the listener either way.
                    if (dirty) {
                        FileExtensions.addCustomExtensions(entries);
                    }
                    if (listener != null) {
                        listener.onEntriesChanged(KeywordFilterDialog.this, dirty);
                    }
                } catch (Exception ignored) { }
                // Runs the base callback even if the work above threw.
                super.onDismissed();
            }
            @Override
            public void onShown() {
                try {
                    Window w = getAlertDialog().getWindow();
                    if (w != null) {
                        Rect rect = new Rect();
                        Window window = w;
                        window.getDecorView().getWindowVisibleDisplayFrame(rect);
                        // The minimum height is half the visible frame and the layout height is
                        // the full frame; a 1600-pixel-high frame gives a minimum of 800 and a
                        // height of 1600.
                        getRootView().setMinimumHeight((int) ((float) rect.height() * 0.5F));
                        getRootView().getLayoutParams().height = rect.height();
                    }
                } catch (Exception ignored) { }
                // The list is shown only after the window has been sized.
                AppUtils.showView(recyclerView);
            }
        });
        buildDialog();
        setContentView();
    }

    /**
     * Lowercases and trims the typed text before addEntry, so " .TXT " becomes ".txt" here and
     * "txt" after addEntry drops the dot. Preferences are written whenever dirty is set, including
     * after earlier changes even when this entry was a duplicate. A null field or adapter ends in
     * the caught exception and does nothing.
     */
    private void applyFilter(AppCompatActivity activity) {
        try {
            if (editText.getText()!=null) {
                final String text = editText.getText().toString().toLowerCase().trim();
                adapter.addEntry(text, true);
                if (dirty) {
                    MyApp.prefs.setFileExtText(activity, entries);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * If the list view is missing, the first call on it throws and the remaining steps are
     * skipped, leaving adapter null.
     */
    private void setupRecyclerView(AppCompatActivity activity) {
        try {
            recyclerView = getRootView().findViewById(R.id.outtrkr_rv);
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            adapter = new EntryAdapter(itemLayout);
            recyclerView.setClipToPadding(false);
            recyclerView.setAdapter(adapter);
            setOrientation(orientation);
        } catch (Exception ignored) {
        }
    }

    /**
     * Consumes every Enter key event whatever its action, so one press can call applyFilter more
     * than once; addEntry drops the repeat as a duplicate. Other keys pass through.
     */
    private boolean onEditorKey(AppCompatActivity activity, View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            applyFilter(activity);
            return true;
        }
        return false;
    }

    private void onSearchClick(AppCompatActivity activity, View v) {
        applyFilter(activity);
    }

    private void onClearClick(AppCompatActivity activity, View v) {
        showClearDialog(activity);
    }

    /**
     * Cancelling the confirmation changes nothing.
     */
    private static void onCancelClick(DialogInterface dialog, int which) {
    }

    /**
     * Clears in place so the adapter, which reads this same list, shows an empty list after the
     * full refresh; dirty makes dismissal report the change.
     */
    private void onConfirmClear(AppCompatActivity activity, DialogInterface dialog, int which) {
        dirty = true;
        entries.clear();
        MyApp.prefs.setFileExtText(activity, entries);
        adapter.notifyDataSetChanged();
    }

    private void showClearDialog(AppCompatActivity activity) {
        try {
            ThemeUtils.showDialog(activity, ThemeUtils.createDialogBuilder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.are_you_sure)
                    .setNegativeButton(R.string.cancel, KeywordFilterDialog::onCancelClick)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onConfirmClear(activity, dialog, which))
            );
        } catch (Exception ignored) { }
    }

    private void onCloseClick(View v) {
        close();
    }

    /**
     * Reads the anchor from the current layout manager before any change. Creates a
     * Wrapper_LinearLayoutManager only when none is set. setOrientation runs only when type differs from the
     * stored orientation. Does nothing when the list view is missing.
     */
    public void setOrientation(int type) {
        if (recyclerView == null) {
            return;
        }
        // keep the current scroll position across layout manager changes
        int anchor;
        if (recyclerView.getLayoutManager() != null) {
            anchor = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        } else {
            anchor = 0;
        }
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), type, false);
            recyclerView.setLayoutManager(layoutManager);
        }
        // orientation starts as VERTICAL, so the first call from setupRecyclerView with VERTICAL
        // skips this; a newly created manager already got type in its constructor.
        if (orientation != type) {
            orientation = type;
            layoutManager.setOrientation(type);
        }
        recyclerView.scrollToPosition(anchor);
    }

    /**
     * The default returns false, and the dialog ignores the return value.
     */
    public static abstract class ChangeListener {
        public boolean onEntriesChanged(KeywordFilterDialog dialog, boolean dirty) { return false; }
    }

    public class EntryAdapter extends RecyclerView.Adapter {

        private final int itemLayout;

        public EntryAdapter(int itemLayout) {
            this.itemLayout = itemLayout;
        }

        public class EntryHolder extends RecyclerView.ViewHolder {
            private final TextView label;
            private final ImageView deleteButton;
            private final ViewGroup container;

            public EntryHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.linearlayout_row);
                label = itemView.findViewById(R.id.inookmrk_ul_lb);
                deleteButton = itemView.findViewById(R.id.inookmrk_ul_lb2);
            }

            public ViewGroup getContainer() {
                return container;
            }

            public TextView getLabel() {
                return label;
            }

            public ImageView getDeleteButton() {
                return deleteButton;
            }
        }

        /**
         * index is the holder's position at click time; as an int it selects List.remove(int), not
         * remove(Object). dirty is set before the removal, so it stays set even if the removal
         * throws and the remaining steps are skipped.
         */
        private void onRemoveClick(int index, View v) {
            try {
                dirty = true;
                entries.remove(index);
                MyApp.prefs.setFileExtText(getActivity(), entries);
                adapter.notifyItemRemoved(index);
            } catch (Exception ignored) { }
        }

        /**
         * Puts the tapped entry's text into the input field for editing; the entry itself stays in
         * the list.
         */
        private void onItemClick(String str, View view) {
            try {
                editText.setText(str);
            } catch (Exception ignored) { }
        }

        /**
         * Strips leading dots, then rejects empty and duplicate strings: "..md" becomes "md", and
         * "." becomes empty and is dropped. The caller lowercases; this method does not. The new
         * entry's index is looked up after the sort, so adding md to doc and txt notifies an
         * insert at 1.
         */
        public void addEntry(String str, final boolean updateUI) {
            if (str == null || str.isEmpty()) return;
            {
                try {
                    // drop leading dots
                    while (str.startsWith(".")) {
                        str = str.substring(1);
                    }
                } catch (Exception ignored) { }
                try {
                    if (str.isEmpty()) {
                        return;
                    }
                    if (entries.contains(str)) {
                        return;
                    }
                    dirty = true;
                    entries.add(str);
                    AppUtils.sortStrings(entries, true);
                    if (updateUI) {
                        int pos = entries.indexOf(str);
                        adapter.notifyItemInserted(pos);
                    }
                } catch (Exception ignored) { }
            }
        }

        /**
         * Returns null for any index outside the list, including -1 from an unbound holder.
         */
        public String getEntry(int index) {
            try {
                if (index >= 0 && index < entries.size()) {
                    return (String) entries.get(index);
                }
            } catch (Exception ignored) { }
            return null;
        }

        /**
         * Returns early when the row lacks a label or delete view, or when the position has no
         * entry.
         */
        public void bindItem(final EntryHolder holder, int position) {
            try {
                View label = holder.getLabel();
                View delbtn = holder.getDeleteButton();
                if ((label == null) || (delbtn == null)) { return; }
                // The index comes from holder.getAdapterPosition(), not the position argument; the
                // delete handler reads it again when clicked.
                final int i = holder.getAdapterPosition();
                final String str = getEntry(i);
                if (str == null) { return; }
                KeywordFilterDialog.this.getDialog().applyBackgroundTo(getActivity(), holder.getContainer());
                // getEntry returns null for -1, so i is at least 0 here and no row is ever marked
                // selected.
                holder.getContainer().setSelected(i == -1);
                AppUtils.setText(label, str);
                delbtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Earlier removals shift the later rows, so the bind-time index could
                        // point at the wrong entry.
                        onRemoveClick(holder.getAdapterPosition(), v);
                    }
                });
                label.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Uses the string captured at bind time.
                        onItemClick(str, v);
                    }
                });
            } catch (Exception ignored) { }
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(itemLayout, parent, false);
            return new EntryHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindItem((EntryHolder) holder, position);
        }

        }

}
