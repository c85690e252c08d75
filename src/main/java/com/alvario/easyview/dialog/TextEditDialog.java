/*
 * Shows a single-field text editor, optionally styled after a TEzViewText, and reports the outcome
 * to a TextEditListener. Two flags drive the result: textChanged, which each edit sets to
 * allowSave, and confirmed, which only the confirm button sets. The confirm button reports through
 * confirm() and the cancel button through cancel(); both then close. Any other dismissal either
 * prompts about pending changes or, with no changes and no confirm, reports cancel. confirm()
 * itself reports onCancel when nothing changed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.theme.ThemeStyle;
import app.viewer.ThemeUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewText;
import com.google.android.material.textfield.TextInputEditText;

/*
 * Simple text editing dialog for handling changes
 */
public class TextEditDialog extends BaseDialog2 {

    // Listener for dialog actions
    public static abstract class TextEditListener {
        /**
         * Called only from confirm() when textChanged is true, so changed is always true here.
         */
        public abstract boolean onConfirm(TextEditDialog dlg, String text, boolean changed);
        public void onCancel(TextEditDialog dlg) { }
    }
    // Dialog theme
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    // Results from dialog
    private final TextEditListener callback;

    // Input text
    private final TextInputEditText input;
    /**
     * Stays false while allowSave is false, because the watcher stores allowSave itself rather
     * than true.
     */
    private boolean textChanged = false;
    /**
     * Set only by the confirm button, so a later dismissal does not report cancel as well.
     */
    private boolean confirmed = false;

    // Constructors
    public TextEditDialog(AppCompatActivity activity, TEzViewText target, String title, String initialText, boolean allowSave, TextEditListener listener)
    {
        super(activity, R.layout.dlg_simple_edittext, 2131297455, theme, true, false);

        // Where to send results
        callback = listener;

        // Amend the default views
        // Dialog title
        TextView tv = getRootView().findViewById(R.id.text_title);
        // title must not be null, since isEmpty() would throw here; an empty title hides the title
        // view.
        if (tv != null && !title.isEmpty()) {
            AppUtils.showView(tv); AppUtils.setText(tv, title);
        } else {
            AppUtils.hideView(tv);
        }
        // Edit-text view
        input = (TextInputEditText)getRootView().findViewById(R.id.input_text);
        // Styling stops at the first failing step, such as an unparsable colour string; that step
        // and the later ones are skipped.
        if (target != null) {
            try {
                // Apply the target styling to the edit-text box
                input.setTypeface(target.getPaint().getTypeface());
                input.setTextColor(Color.parseColor(target.getFontColor_Real()));
                input.setBackgroundColor(Color.parseColor(target.getBackColor_Real()));
                // Text size in pixels
                input.getPaint().setTextSize(target.getPaint().getTextSize());
            } catch (Exception e) { }
        }
        // Set before the watcher is added, so the initial text does not mark the dialog as
        // changed.
        input.setText(initialText);
        // Watch for changes
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // If confirm is controlled by changes, handle here
                setTextChanged(allowSave);
            }
            // Only afterTextChanged does any work; these two are required by TextWatcher.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { };
            public void onTextChanged(CharSequence s, int start, int before, int count) { };
        });

        // Returning false leaves the touch to the edit text's normal handling, such as cursor
        // placement and selection.
        input.setOnTouchListener((v, ev) -> {
            onEditTouch(v, ev);
            return false;
        });
        // Button actions
        this.textChanged = false;
        View cancelButton = getRootView().findViewById(R.id.ez_cancel);
        if (cancelButton != null) { cancelButton.setOnClickListener(v -> onCancelButtonClick(v)); }
        View button = getRootView().findViewById(R.id.ez_confirm);
        AppUtils.toggleGone(button, allowSave);
        if (button != null) { button.setOnClickListener(v -> onConfirmButtonClick(v)); }

        // When dismissing the dialog
        setCallback(new ThemedDialog.LifecycleCallback() {
            // Both buttons clear textChanged before close(), so if closing leads here they skip
            // the discard prompt.
            @Override
            public void onDismissed() {
                // Auto hide keyboard
                try { AppUtils.hideKeyboardForView(getInput()); } catch (Exception e) { }
                // If changes have been made
                if (TextEditDialog.this.textChanged) {
                    // Note: no-change doesn't check if the original text was different
                    try {
                        // Prompt user to take action on changes only when dismissed
                        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
                        // The first action routes to cancel(), which drops the edited text; the
                        // second routes to confirm(), which reports it.
                        builder.setMessage(R.string.title_discard_changes)
                                .setPositiveButton(AppUtils.getStringRes(activity, R.string.title_discard_action), (dialog, which) -> { this.onCancelClicked(dialog, which); })
                                .setNegativeButton(AppUtils.getStringRes(activity, 2131820763), (dialog, which) -> { this.onConfirmClicked(dialog, which); });
                        // Any failure building or showing the prompt is caught, and then no result
                        // is reported for the edits.
                        ThemeUtils.showDialog(activity, builder);
                    } catch (Exception ex) { }
                } else if (!TextEditDialog.this.confirmed) {
                    // Auto call cancel if no changes
                    TextEditDialog.this.cancel();
                }
                // Base dismissal handling runs after whichever branch was taken.
                super.onDismissed();
            }
            // textChanged is still true when the prompt is answered, so confirm() sends the edited
            // text through onConfirm.
            private void onConfirmClicked(DialogInterface dialog, int which) {
                TextEditDialog.this.confirm();
            }
            private void onCancelClicked(DialogInterface dialog, int which) {
                TextEditDialog.this.cancel();
            }
            @Override
            public void onShown() {
                super.onShown();
                // Set color of selection handle (API 29+)
                if (!TextEditDialog.this.isLightMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The text select handle getters exist only from API 29, hence the version
                    // check; the handles are tinted only in dark mode.
                    try {
                        int theme_color = AppUtils.getColor(activity, R.color.yellow_900);
                        AppUtils.setDrawableTint(getInput().getTextSelectHandle(), theme_color);
                        AppUtils.setDrawableTint(getInput().getTextSelectHandleLeft(), theme_color);
                        AppUtils.setDrawableTint(getInput().getTextSelectHandleRight(), theme_color);
                    } catch (Exception ex) { }
                }
            }
        });

        // Build the dialog
        buildDialog();

        // Show the prompt
        super.setContentView();
    }

    // Handle input actions
    private static boolean onEditTouch(View v, MotionEvent event)
    {
        // Disable scrolling underneath the view
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // Masking removes the pointer-index bits before the action is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {  // Act on the up click
            case MotionEvent.ACTION_UP:
                // Between down and up the parent may not intercept, so it does not scroll while
                // the field is touched; lifting the finger lets it intercept again.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
      return false;
    }

    // Button clicks
    private void onCancelButtonClick(View view) {
        // Cleared first so that the dismiss callback, if reached, takes the no-change path.
        this.textChanged = false;
        cancel();
        close();
    }
    private void onConfirmButtonClick(View view) {
        // confirm() runs while textChanged still holds the edit state, and it picks onConfirm or
        // onCancel before the flag is cleared for the dismiss callback.
        confirm(); this.textChanged = false;
        this.confirmed = true;
        close();
    }
    private void cancel()
    {
        try {
            if (callback != null) {
                callback.onCancel(this);
            }
        } catch (Exception ex) { }
    }
    private void confirm()
    {
        try {
            if (callback != null) {
                // For example, opening the dialog and pressing confirm without typing leaves
                // textChanged false, so onCancel is called instead of onConfirm. Edits made with
                // allowSave false also end here.
                if (!this.textChanged) {
                    callback.onCancel(this);
                } else {
                    // Falls back to an empty string if the editable is null or reading it throws.
                    String s = ""; try { s = (input.getText() != null) ? input.getText().toString() : "";  } catch (Exception e) {}
                    callback.onConfirm(this, s, this.textChanged);
                }
            }
        } catch (Exception ex) { }
    }

    // Getters / setters
    private void setTextChanged(boolean newstate) { this.textChanged = newstate; }
    private TextInputEditText getInput() { return this.input;};
}
