/*
 * Shows a dialog for one note value, with a favourite switch, an edit button and a remove button.
 * The constructor sorts the input into three states (null, empty, text), and these decide the
 * title and whether the buttons are shown. Results go out through ResultCallback: onToggled for
 * the switch, onApply for the remove button, onUpdate for an edit, and onClosed on dismissal. The
 * edit button opens EditTextDialog, and this dialog is dismissed after that one reports back.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import textutil.TextUtils2;
import app.theme.ThemeStyle;
import app.config.AppUtils;

public class NoteDialog extends BaseDialog2 {

    private final ResultCallback callback;
    public String note = "";
    public String newNote = "";
    /**
     * 0 means a null note, 1 an empty note, and 2 a note with text; the value comes after
     * normalize.
     */
    private int state = 0;
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public NoteDialog(AppCompatActivity activity, String note, ResultCallback callback) {
        super(activity, R.layout.note_switch, 0, THEME, true);
        this.callback = callback;
        // normalize turns the placeholder texts prefs uses for null and "" back into null and "",
        // so a placeholder counts as no note.
        final String text = normalize(note);
        if (text==null) {
            this.state = 0;
        } else if (text.isEmpty()) {
            this.state = 1;
        } else {
            this.state = 2;
        }
        // The kept note is trimmed; for example, " a " becomes "a", while the switch keeps using
        // the untrimmed text.
        String trimmed = (text != null) ? text.trim() : "";
        this.note = trimmed;

        String t = null;
        // The title becomes "[" + note + "] " followed by the manage_file string, only for notes
        // with visible text.
        if (!trimmed.isEmpty() && state > 1) {
            t = "[" + trimmed + "] " + AppUtils.getStringRes(activity, R.string.manage_file);
            AppUtils.setText(getRootView().findViewById(R.id.lblTitle), t);
        }

        final SwitchCompat swt = getRootView().findViewById(R.id.switchEnlarge);
        if (swt!=null) {
            // the switch state is keyed by the normalized, untrimmed text
            boolean b = MyApp.prefs.isFavorite(activity, text);
            swt.setChecked(b);
            swt.setOnClickListener(view -> onSwitchClicked(swt, activity, text, view));
        }

        View btn= getRootView().findViewById(R.id.btnEdit);
        if (btn!=null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Editing starts from the trimmed note.
                        new EditTextDialog(activity, NoteDialog.this.note, new EditTextDialog.EditTextCallback() {
                            @Override
                            public void onCancelled(EditTextDialog dialog) {
                                super.onCancelled(dialog);
                                try{callback.onClosed(NoteDialog.this);}catch (Exception ignore) {}
                                getAlertDialog().dismiss();
                            }

                            @Override
                            public void onTextChanged(EditTextDialog dialog, String oldText, String newText) {
                                super.onTextChanged(dialog, oldText, newText);
                                // newNote keeps the edited text for callers that read the field.
                                // onUpdate gets the trimmed old note and the new text.
                                newNote = newText;
                                try{callback.onUpdate(NoteDialog.this, NoteDialog.this.note, newNote);}catch (Exception ignore) {}
                                getAlertDialog().dismiss();
                            }
                        }).show();
                    }catch (Exception ignore) {}
                }
            });
        }

        // Despite its name, this holds the remove button. Its click is reported as onApply.
        final View btnEdit= getRootView().findViewById(R.id.btnRemove);
        if (btnEdit!=null) {
            btnEdit.setOnClickListener(view -> onEditClicked(view));
        }

        // Edit and remove are hidden for null, empty or whitespace-only notes. For example, "  "
        // is state 2, but it trims to empty and so is hidden.
        if (trimmed.isEmpty() || state<=1) {
            AppUtils.hideView(btn);
            AppUtils.hideView(btnEdit);
        }

        // Every dismissal, including those triggered by the buttons above, reaches
        // callback.onClosed.
        setDismissListener(di -> onDismissed(di)).createDialog();
        // After showing, the window width is fixed to settings_dialog_width and its height wraps
        // the content. The root view's width is set to match.
        this.setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                super.onShown();
                try {
                    Window window = getAlertDialog().getWindow();
                    Rect displayRect = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(displayRect);
                    int w = AppUtils.getDimensionPixel(activity, R.dimen.settings_dialog_width);
                    window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                    getRootView().getLayoutParams().width = w;
                } catch (Exception ignore) {}
            }
        });
        setContentView();
    }


    // =========================
// Core logic
// =========================
    private String normalize(String note) {
        // Null and empty input come back unchanged. Otherwise the note is compared, through
        // equalsNullable with flag true, to the texts prefs gives for null and for "". A match
        // returns that null or "", and anything else returns the note itself.
        if (note == null || note.isEmpty()) return note;
        String A = null;
        String B = "";

        String a = MyApp.prefs.getNoteText(A);
        String b = MyApp.prefs.getNoteText(B);

        if (TextUtils2.equalsNullable(note, a, true)) return A;
        if (TextUtils2.equalsNullable(note, b, true))   return B;
        return note;
    }

    private void onSwitchClicked(SwitchCompat swt, AppCompatActivity activity, String text, View view) {
        try {
            final boolean checked = swt.isChecked();
            // Stores the switch state under the same text isFavorite read, so reading and writing
            // use one key, then notifies the callback.
            MyApp.prefs.setNoteSwitchOn(activity, text, checked);
            callback.onToggled(NoteDialog.this);
        }catch (Exception ignore) {}
    }
    private void onEditClicked(View view) {
        // Reports the trimmed note as applied, then dismisses, which also triggers onClosed
        // through the dismiss listener.
        try{callback.onApply(this, note);}catch (Exception ignore) {}
        getAlertDialog().dismiss();
    }
    private void onDismissed(DialogInterface dialogInterface) {
        try{callback.onClosed(this);}catch (Exception ignore) {}
    }

    /**
     * Every callback has an empty default, so callers override only the events they need.
     */
    public static abstract class ResultCallback {
        public void onToggled(NoteDialog dialog) {}
        public void onApply(NoteDialog dialog, String note) {}
        public void onUpdate(NoteDialog dialog, String oldText, String newText) {}
        public void onClosed(NoteDialog dialog) {}
    }
}
