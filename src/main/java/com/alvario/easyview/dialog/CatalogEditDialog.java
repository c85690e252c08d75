/*
 * Edits one catalog entry held in draft. The constructor fills the form from a passed item and
 * from the saved profile for its URL, then wires the buttons. Load copies the form into draft and
 * hands it to a FeedLoader, whose CatalogLoadCallback shows the feed title and enables Save. Any
 * URL edit disables Save again, so a new entry can only be saved after a load of the URL now
 * typed. Save copies the form plus title into draft, stores it with addFavorite and closes.
 * Cancelling reports to the callback's onSaved.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import opds.DictionaryItem;
import opds.FeedLoader;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.theme.ThemeStyle;

public class CatalogEditDialog extends BaseDialog2 {

    //region SECTION: Fields
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Gets onSaved when the dialog is cancelled; canDismiss is called after the draft is stored.
     */
    private final EditCallback callback;

    /**
     * Working copy that the form writes into; it is what the loader fetches and what addFavorite
     * stores. It is package-visible so CatalogLoadCallback can set its feed title.
     */
    final DictionaryItem draft = new DictionaryItem();
    private final Protocol catalogType = Protocol.OPDS;
    private final FeedLoader loader = new FeedLoader();
    private List savedItems = null;
    /**
     * Set only when an existing item was passed in.
     */
    private boolean editing = false;
    //endregion Fields

    //region SECTION: Type
    public static abstract class EditCallback{
        /**
         * Default does nothing; it is called from onDismissed when the dialog is cancelled.
         */
        public void onSaved(){}
        /**
         * Default returns false; saveAndFinish calls it after storing the draft, and the dialog
         * closes whatever it returns.
         */
        public boolean canDismiss(){return false;}
    }
    //endregion Type

    //region SECTION: Initialization
    public CatalogEditDialog(final AppCompatActivity activity, DictionaryItem item, final EditCallback callback){
        super(activity, R.layout.vw_catalog,0, THEME, true, false);

        this.callback = callback;

        // A null item leaves draft as a fresh DictionaryItem and editing false, which is the
        // add-new case.
        if (item != null) {
            this.draft.copyFrom(item);
            editing = true;
        }

        // Falls back to an empty list, so savedItems is never null once the constructor returns.
        savedItems = MyApp.config.copyPages(activity);
        if (savedItems == null) savedItems = new ArrayList<>();

        // An exception here skips the remaining wiring, but the dialog is still created and shown
        // below.
        try{
            // get the subviews
            final EditText urlEdit = getRootView().findViewById(R.id.catalog_view_url_edit);
            final EditText titleEdit = getRootView().findViewById(R.id.catalog_view_title_edit);
            final EditText usernameEdit = getRootView().findViewById(R.id.catalog_view_username_edit);
            final EditText passwordEdit = getRootView().findViewById(R.id.catalog_view_password_edit);
            final CheckBox saveLoginCheck = getRootView().findViewById(R.id.catalog_view_save_check);
            final View statusView = getRootView().findViewById(R.id.catalog_view_status);
            final View clearButton = getRootView().findViewById(R.id.catalog_view_btn_clear);
            final View loadButton = getRootView().findViewById(R.id.catalog_view_btn_load);
            final View saveButton = getRootView().findViewById(R.id.catalog_view_btn_save);
            final View cancelButton = getRootView().findViewById(R.id.catalog_view_btn_cancel);

            // populate values
            AppUtils.setText(urlEdit, draft.getUrl());
            AppUtils.setText(statusView, "");

            AppUtils.setText(usernameEdit, draft.getUsername());
            AppUtils.setText(passwordEdit, draft.getPassword());

            // For a known URL the stored profile supplies the status text and the title field. A
            // failed lookup leaves both blank, and the title field is filled nowhere else.
            if (!draft.getUrl().isEmpty()){
                try{
                    ConnectionProfile profile = MyApp.config.findDictionaryItem(activity, draft.getUrl());
                    if (profile != null) {
                        AppUtils.setText(statusView, profile.getFeedTitle());
                        AppUtils.setText(titleEdit, profile.getTitle());
                    }
                } catch (Exception ignored){}

            }


            // The watcher is added after the URL was filled in, so populating the form does not
            // disable Save.
            if (urlEdit != null){
                urlEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Any URL change invalidates the last load: Save stays off and the status
                        // stays blank until Load succeeds again.
                        AppUtils.setEnabledState(saveButton, false);
                        AppUtils.setText(statusView,"");
                    }
                });
            }

            // An existing entry that has a URL may be saved without reloading; a new entry must be
            // loaded first.
            AppUtils.setEnabledState(saveButton, !draft.getUrl().isEmpty());

            View.OnClickListener helpListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelp(activity, v);
                }
            };
            // The clear button is wired to open the help page.
            if (clearButton != null) clearButton.setOnClickListener(helpListener);

            // The Save button and status view are passed on to CatalogLoadCallback, which turns
            // Save on or off according to the load result.
            View.OnClickListener loadListener = v -> saveAndLoad(urlEdit, usernameEdit, passwordEdit, saveLoginCheck, activity, saveButton, statusView, v);
            if (loadButton != null) loadButton.setOnClickListener(loadListener);

            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClicked(v);
                }
            };
            if (cancelButton != null) cancelButton.setOnClickListener(cancelListener);

            View.OnClickListener saveListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAndFinish(urlEdit, usernameEdit, passwordEdit, saveLoginCheck, titleEdit, activity, v);
                }
            };
            if (saveButton != null) saveButton.setOnClickListener(saveListener);

            // On dismissal both keyboard-hiding calls run before the base handling.
            this.setCallback(new ThemedDialog.LifecycleCallback() {
                @Override
                public void onDismissed() {
                    getDialog().hideSoftKeyboard(activity);
                    AppUtils.hideKeyboardForView(titleEdit);

                    super.onDismissed();
                }
            });

        }
        catch (Exception ignored){}

        // set cancel listener
        this.setCancelListener(this::onDismissed).createDialog();

        // Content is attached only after createDialog has built the dialog.
        this.setContentView();

        // Found after setContentView(); the back button closes the dialog just like Cancel.
        final ImageButton cancelUpdateButton = getRootView().findViewById(R.id.toolbar_btn_back);
        if (cancelUpdateButton != null) cancelUpdateButton.setOnClickListener(this::onBackClicked);
    }
    //endregion Initialization

    //region SECTION: Logic

    private static void showHelp(final AppCompatActivity activity,final View view){
        // A failure opening the help URL is swallowed, so the click then does nothing.
        try {AppUtils.openConfiguredUrl(activity, R.string.url_help_catalog);}
        catch (Exception ignored) {}
    }

    /**
     * Copies the four form fields into draft first, so the loader sees the URL and credentials now
     * on screen; the title is not copied here. A null field keeps draft's previous value. A
     * failure in copying or in starting the load is swallowed and leaves Save as it was.
     */
    void saveAndLoad(final EditText urlEdit,
                                     final EditText usernameEdit,
                                     final EditText passwordEdit,
                                     final CheckBox saveLoginCheck,
                                     final AppCompatActivity activity,
                                     final View saveButton,
                                     final View statusView,
                                     final View view){

        // copy the form values into the catalog item
        try {
            if (urlEdit != null) this.draft.setUrl(urlEdit.getText().toString());
            if (usernameEdit != null) this.draft.setUsername(usernameEdit.getText().toString());
            if (passwordEdit != null) this.draft.setPassword(passwordEdit.getText().toString());
            if (saveLoginCheck != null) this.draft.setSaveLogin(saveLoginCheck.isChecked());
        }
        catch (Exception ignored){}

        try{
            loader.setItem(draft);
            // The result arrives later through CatalogLoadCallback, which holds this dialog so it
            // can write draft's feed title.
            loader.load(activity, this.draft.getType(), this.draft.getUrl(), new CatalogLoadCallback(this, activity,saveButton, statusView));
        }
        catch (Exception ignored){}
    }


    private void onCancelClicked(View view){
        close();
    }

    /**
     * Repeats the field copy from saveAndLoad, adds the title, stores draft with addFavorite and
     * closes. close runs even if storing threw, so a failed save still dismisses the form.
     */
    private void saveAndFinish(final EditText urlEdit,
                                      final EditText usernameEdit,
                                      final EditText passwordEdit,
                                      final CheckBox saveLoginCheck,
                                      final EditText titleEdit,
                                      final AppCompatActivity activity,
                                      final View view){

        // copy the form values into the catalog item
        try {
            if (urlEdit != null) this.draft.setUrl(urlEdit.getText().toString());
            if (usernameEdit != null) this.draft.setUsername(usernameEdit.getText().toString());
            if (passwordEdit != null) this.draft.setPassword(passwordEdit.getText().toString());
            if (saveLoginCheck != null) this.draft.setSaveLogin(saveLoginCheck.isChecked());
        }
        catch (Exception ignored){}

        try {
            // Kept in its own try, so a missing title field leaves draft's title unchanged without
            // skipping the save.
            this.draft.setTitle(titleEdit.getText().toString());
        } catch (Exception ignored) {}

        // save the catalog
        try{
            MyApp.config.addFavorite(activity, draft);
            this.callback.canDismiss();
        }catch (Exception ignored){}

        // close the editor
        this.close();
    }

    /**
     * Registered as the cancel listener in the constructor; it forwards to callback.onSaved and
     * swallows anything the callback throws.
     */
    private void onDismissed(final DialogInterface dialog){
        try{
            callback.onSaved();
        }
        catch (Exception ignored){}
    }

    /**
     * Same effect as Cancel, except that a failure in close is swallowed.
     */
    private void onBackClicked(final View view){
        try{
            this.close();
        } catch (Exception ignored){}

    }

    //endregion Logic
}
