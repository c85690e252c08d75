/*
 * Collects a name, a folder, an item type, a sort order and four display flags, and hands them to
 * a SaveListener. The constructor seeds every option from the listener's getters and wires each
 * view so user edits update the matching field immediately. Callers may then set saveMode,
 * overwriteEnabled and deleteEnabled, and must call build. build shows or hides sections and
 * chooses how the dialog ends: OK and Cancel buttons without saveMode, or a dismiss listener with
 * it. Saving reads the current name from the text field and calls onSaveRequested, or
 * onSaveAndClose after an overwrite was accepted.
 */
package com.alvario.easyview.dialog;

import app.config.AppUtils;

import app.files.ItemType;
import app.files.SortOrder;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.List;

import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

/**
 * Save dialog implementation using [BaseDialog2].
 */
public class SaveFileDialog extends BaseDialog2 {

    private static final app.theme.ThemeStyle DEFAULT_THEME = app.theme.ThemeStyle.DARK;

    /**
     * The getters supply starting values that the constructor reads once. The two save callbacks
     * receive the final values, with the file name taken from the text field at save time.
     * onCancel and onConfirm do nothing unless overridden.
     */
    public abstract static class SaveListener {

        public abstract boolean onSaveRequested(SaveFileDialog dialog, boolean overwrite, ItemType fileType, SortOrder sortMode, boolean ascending, boolean showFolders, boolean showHidden, boolean showSize, boolean showDate, String fileName, String folderPath);

        public abstract boolean onSaveAndClose(SaveFileDialog dialog, boolean overwrite, ItemType fileType, SortOrder sortMode, boolean ascending, boolean showFolders, boolean showHidden, boolean showSize, boolean showDate, String fileName, String folderPath);

        public void onCancel(SaveFileDialog dialog) {
        }

        public void onConfirm(SaveFileDialog dialog) {
        }

        /**
         * Called after the clear button has already emptied the name field.
         */
        public abstract boolean clearName(SaveFileDialog dialog);
        public abstract SortOrder getSortMode();
        public abstract ItemType getFileTypeValue();
        public abstract boolean getSaveMode();
        public abstract boolean getAscending();
        public abstract boolean getShowFolders();
        public abstract boolean getShowHidden();
        public abstract boolean getShowSize();
        public abstract boolean getShowDate();
        public abstract String getFileName();
        public abstract String getFolderPath();
    }

    private final SaveListener listener;

    /**
     * Apart from overwrite, these starting values are replaced in the constructor with the
     * listener's values before any view reads them.
     */
    private SortOrder sortMode = SortOrder.NAME;
    private ItemType fileType = ItemType.FILE;
    /**
     * Besides its starting value, ascending is set to true by the confirm button and to false by
     * the reset button. In save mode it is the value passed on as the ascending argument.
     */
    private boolean ascending = false;
    /**
     * Set only by the overwrite confirmation. When true, save calls onSaveAndClose instead of
     * onSaveRequested.
     */
    private boolean overwrite = false;
    private boolean showFolders = true;
    private boolean showHidden = false;
    private boolean showSize = false;
    private boolean showDate = false;

    private boolean saveMode = false;
    /**
     * These three flags reach the layout only in build, so their setters must be called before it.
     */
    private boolean overwriteEnabled = false;
    private boolean deleteEnabled = false;
    /**
     * Caches the name field's content; getName and setName refresh it from the field.
     */
    private String fileName = "";
    private String folderPath = "";

    public SaveFileDialog(AppCompatActivity context, SaveListener listener) {

        super(context, R.layout.dialog_save_file, R.id.dialog_save_file_title, DEFAULT_THEME, true);
        getDialog().softInputVisible=false;

        this.listener = listener;

        // The listener must not be null. Each getter is called unconditionally, so a null listener
        // throws before any view is set up.
        this.sortMode = listener.getSortMode();
        this.fileType = listener.getFileTypeValue();
        this.saveMode = listener.getSaveMode();
        this.ascending = listener.getAscending();
        this.showFolders = listener.getShowFolders();
        this.showHidden = listener.getShowHidden();
        this.showSize = listener.getShowSize();
        this.showDate = listener.getShowDate();
        this.fileName = listener.getFileName();
        this.folderPath = listener.getFolderPath();


        EditText filenameText = getRootView().findViewById(R.id.save_file_name);
        if (filenameText != null) {
            filenameText.setText(fileName);
            filenameText.selectAll();
            filenameText.requestFocus();
            filenameText.setShowSoftInputOnFocus(true);

        }

        View view_clear = getRootView().findViewById(R.id.clear_text);
        if (view_clear != null) {
            // The clear handler receives the field captured here; if the layout lacks the field,
            // that handler does nothing.
            view_clear.setOnClickListener(v_clear -> clearName(filenameText, v_clear));
        }
        View view_option = getRootView().findViewById(R.id.filename_options);
        if (view_option != null) {
            view_option.setOnClickListener(v_option -> showNameDialog(filenameText, context, v_option));
        }

        // Initialize sort mode selection
        List<String> list = AppUtils.getStringList(context, R.array.sort_mode_options);

        RadioGroup radioGroup = getRootView().findViewById(R.id.sort_mode_group);
        int[] radioIds = {R.id.sort_mode_option_0, R.id.sort_mode_option_1, R.id.sort_mode_option_2, R.id.sort_mode_option_3, R.id.sort_mode_option_4};
        // The loop stops at the shorter of the label list and radioIds, so at most five buttons
        // are labelled and shown. Example: with three labels only options 0 to 2 are touched, and
        // with a sortMode index of 1 the second one is checked.
        for (int i = 0; i < list.size() && i < radioIds.length; i++) {

            RadioButton button = getRootView().findViewById(radioIds[i]);
            if (button != null) {
                button.setText(list.get(i));
                AppUtils.showView(button);

                if (i == sortMode.getIndex()) {
                    button.setChecked(true);
                }
            }
        }
        // Registered after the initial setChecked calls, so choosing the starting selection does
        // not run onFormatChecked.
        radioGroup.setOnCheckedChangeListener((radioGroup1, checkedId) -> onFormatChecked(radioIds, radioGroup1, checkedId));


        View typeLabel = getRootView().findViewById(R.id.file_types_label);
        View typeField = getRootView().findViewById(R.id.file_types_field);
        View.OnClickListener typeClick = v -> showFormatPicker(v);
        if (typeLabel != null) {
            typeLabel.setOnClickListener(typeClick);
        }
        if (typeField != null) {
            // The field shows the label at fileType's index in file_type_list. The label view and
            // the field open the same picker.
            AppUtils.setChildTextFromArray(getRootView(), R.id.file_types_field, R.array.file_type_list, fileType.getIndex());
            typeField.setOnClickListener(typeClick);
        }

        // Each checkbox starts from its field and writes back on click, so the field matches the
        // box after every click.
        CheckBox checkBoxHidden = getRootView().findViewById(R.id.cb_hidden);
        if (checkBoxHidden != null) {
            checkBoxHidden.setChecked(showHidden);
            checkBoxHidden.setOnClickListener(v -> onHiddenChanged(checkBoxHidden, v));
        }

        CheckBox checkBoxFolders = getRootView().findViewById(R.id.cb_folders);
        if (checkBoxFolders != null) {
            checkBoxFolders.setChecked(showFolders);
            checkBoxFolders.setOnClickListener(v -> onFoldersChanged(checkBoxFolders, v));
        }

        CheckBox checkBoxSize = getRootView().findViewById(R.id.cb_size);
        if (checkBoxSize != null) {
            checkBoxSize.setChecked(showSize);
            checkBoxSize.setOnClickListener(v -> onSizeChanged(checkBoxSize, v));
        }

        CheckBox checkBoxDate = getRootView().findViewById(R.id.cb_date);
        if (checkBoxDate != null) {
            checkBoxDate.setChecked(showDate);
            checkBoxDate.setOnClickListener(v -> onDateChanged(checkBoxDate, v));
        }

        // The close, confirm and reset buttons all end in close. Confirm and reset first set
        // ascending to true or false, and save mode later passes that value to save.
        ImageButton buttonClose = getRootView().findViewById(R.id.btn_close);
        if (buttonClose != null) {
            buttonClose.setOnClickListener(v -> refresh(v));
        }

        Button buttonConfirm = getRootView().findViewById(R.id.btn_confirm);
        if (buttonConfirm != null) {
            buttonConfirm.setOnClickListener(v -> onConfirmClicked(v));
        }

        Button buttonReset = getRootView().findViewById(R.id.btn_reset);
        if (buttonReset != null) {
            buttonReset.setOnClickListener(v -> onResetClicked(v));
        }

        // Stays hidden until build applies deleteEnabled.
        View buttonDelete = getRootView().findViewById(R.id.save_dialog_overwrite);
        if (buttonDelete != null) {
            AppUtils.hideView(buttonDelete);
            // Clicking asks for overwrite confirmation rather than acting directly.
            buttonDelete.setOnClickListener(v -> showOverwriteConfirm(v));

        }

        try {
            // Any exception while styling is swallowed, so the constructor still reaches
            // setContentView.
            if (MyApp.config.isGrayDialogStyle(context)) {
                AppUtils.setBackgroundResTagged(view_clear, R.drawable.my_color_control_normal);
                AppUtils.setBackgroundResTagged(view_option, R.drawable.my_color_control_normal);
            }

        } catch (Exception ignored) {
        }
        setContentView();
        final EditText finalFilenameText = filenameText;
        // When the dialog is dismissed, the soft keyboard is hidden for the name field; failures
        // are ignored.
        getDialog().setLifecycleCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                try {

                    AppUtils.hideKeyboardForView(finalFilenameText);
                } catch (Exception ignored) {
                }
            }

        });
    }

    /**
     * These package-visible accessors let FormatSelectHandler and SaveSubmitHandler read and
     * change this dialog's state from their callbacks.
     */
    ItemType getFileType() {
        return fileType;
    }

    SaveListener getListener() {
        return listener;
    }

    void setFileType(ItemType type) {
        fileType = type;
    }

    void setFolderPath(String path) {
        folderPath = path;
    }


    /**
     * Applies saveMode, overwriteEnabled and deleteEnabled to the layout and then builds
     * the dialog. Any exception is swallowed and the dialog is returned as it stands.
     */
    public SaveFileDialog build() {

        try {


            
            // The flags are read only here, so visibility reflects their values at this call.
            // layout_files always receives false.
            ViewGroup layout_paths = getRootView().findViewById(R.id.layout_paths);
            AppUtils.toggleGone(layout_paths, saveMode);
            ViewGroup layout_files = getRootView().findViewById(R.id.layout_files);
            AppUtils.toggleGone(layout_files, false);
            AppUtils.toggleGone(getRootView().findViewById(R.id.filename_options), overwriteEnabled);
            AppUtils.toggleGone(getRootView().findViewById(R.id.layout_save_buttons), saveMode);
            AppUtils.toggleGone(getRootView().findViewById(R.id.save_dialog_overwrite), deleteEnabled);

            // Cancelling, for example with the back key, reports onCancel in both modes.
            AlertDialog.Builder builder = getDialog().getBuilder()
                    .setOnCancelListener(dialog -> onCancelled(dialog));

            // Without saveMode, OK saves with ascending false and Cancel calls onCancel. With
            // saveMode, the dismiss listener saves using the current ascending value.
            if (!saveMode) {

                builder.setPositiveButton(android.R.string.ok, (dialog,id) -> onOkClicked(dialog,id))
                        .setNegativeButton(android.R.string.cancel, (dialog,id) -> onCancelClicked(dialog,id));
            } else {
                setDismissListener((dialog) -> onSaveConfirmed(dialog));
            }
            buildDialog();
            setContentView();

        } catch (Exception ignored) {
        }

        return this;
    }

    private void onOkClicked(DialogInterface dialog, int id) {
        save(false);
    }

    private void onCancelClicked(DialogInterface dialog, int id) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This handles the dialog's cancel event, while onCancelClicked handles the Cancel button;
     * both have the same effect.
     */
    private void onCancelled(DialogInterface dialog) {

        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {
        }

    }

    private void onSaveConfirmed(DialogInterface dialog) {
        save(ascending);
    }

    /**
     * The parameter, not the field, becomes the ascending argument. Example: OK calls save(false),
     * so the listener receives false even if the field is true. getName is read at call time, so
     * typed text is included. close runs only if the listener call does not throw.
     */
    private void save(boolean save) {

        try {
            if (listener != null) {

                if (overwrite)
                    listener.onSaveAndClose(SaveFileDialog.this, overwrite, fileType, sortMode, save, showFolders, showHidden, showSize, showDate, getName(), folderPath);
                else
                    listener.onSaveRequested(SaveFileDialog.this, overwrite, fileType, sortMode, save, showFolders, showHidden, showSize, showDate, getName(), folderPath);


            }
            close();
        } catch (Exception ignored) {
        }
    }


    /**
     * Reads the field each time and caches the text in fileName. If the field is missing, the
     * cached name is returned; on any exception, an empty string.
     */
    public String getName() {

        try {
            EditText filenameText = getRootView().findViewById(R.id.save_file_name);

            if (filenameText != null)
                fileName = filenameText.getText().toString();

            return fileName;

        } catch (Exception e) {
            return "";
        }

    }

    /**
     * The cache is refreshed from the field after setText, so fileName matches the field's
     * content. If the field is missing, nothing changes.
     */
    public void setName(String name) {
        try {
            EditText filenameText = getRootView().findViewById(R.id.save_file_name);

            if (filenameText != null) {

                filenameText.setText(name);
                fileName = filenameText.getText().toString();
            }
        } catch (Exception ignored) {
        }


    }





    /**
     * The field is emptied before the listener is told, so clearName sees an empty field.
     */
    private void clearName(EditText filenameText, View view_clear) {
        if (filenameText != null)
            try {

                filenameText.setText("");
                if (listener != null)
                    listener.clearName(SaveFileDialog.this);

            } catch (Exception ignored) {
            }

    }

    /**
     * Hides the keyboard before opening the options dialog. That dialog's confirmation goes to
     * SaveSubmitHandler, which stores the chosen folder in this dialog.
     */
    private void showNameDialog(EditText filenameText, AppCompatActivity context, View v_option) {

        try {
            AppUtils.hideKeyboardForView(filenameText);

            final CheckBoxOptionsDialog fileNameDialog = new CheckBoxOptionsDialog(context, new SaveSubmitHandler(this));

            fileNameDialog.show();


        } catch (Exception ignored) {
        }

    }




    /**
     * Clears ascending before closing; onConfirmClicked sets it to true instead.
     */
    private void onResetClicked(View view) {
        ascending = false;
        close();
    }

    /**
     * The question is built with its own builder from ThemeUtils, separate from this dialog's
     * builder. Both answers set overwrite and then close this dialog.
     */
    private void showOverwriteConfirm(View v_overwrite) {
        try {
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivity())
                    .setMessage(R.string.dialog_save_overwrite_question_text)
                    .setPositiveButton(R.string.yes, (dialog, id) -> onOverwriteConfirmed(dialog, id))

                    .setNegativeButton(R.string.no, (dialog, id) -> onOverwriteRejected(dialog, id));

            ThemeUtils.showDialog(getActivity(), builder);

        } catch (Exception ignored) {
        }

    }

    /**
     * overwrite is set before close, so any save that follows calls onSaveAndClose.
     */
    private void onOverwriteConfirmed(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
            overwrite = true;
            close();
        } catch (Exception ignored) {
        }

    }

    private void onOverwriteRejected(DialogInterface dialog, int which) {

        try {
            dialog.dismiss();
            overwrite = false;
            close();
        } catch (Exception ignored) {
        }

    }





    /**
     * The checked button's position in radioIds becomes the sort order. Example: checking
     * sort_mode_option_3 gives SortOrder.fromIndex(3); an id not in the array leaves sortMode
     * unchanged.
     */
    private void onFormatChecked(int[] radioIds, RadioGroup radioGroup, int checkedId) {

        try {
            for (int i = 0; i < radioIds.length; i++) {

                if (checkedId == radioIds[i]) {

                    sortMode = SortOrder.fromIndex(i);
                    break;
                }
            }

        } catch (Exception ignored) {
        }

    }

    /**
     * The picker opens with the current type preselected, and FormatSelectHandler applies the
     * choice.
     */
    private void showFormatPicker(View v) {
        try {
            SystemBarUtils.showListDialog(v, R.array.file_type_list, fileType.getIndex(), new FormatSelectHandler(this));
        } catch (Exception ignored) {
        }
    }

    private void onHiddenChanged(CheckBox checkBox, View v) {
        showHidden = checkBox.isChecked();
    }

    private void onFoldersChanged(CheckBox checkBox, View view) {
        showFolders = checkBox.isChecked();
    }

    private void onSizeChanged(CheckBox checkBox, View view) {
        showSize = checkBox.isChecked();
    }

    private void onDateChanged(CheckBox checkBox, View view) {
        showDate = checkBox.isChecked();
    }

    /**
     * Sets ascending to true before closing; in save mode that value becomes the ascending
     * argument of save.
     */
    private void onConfirmClicked(View view) {
        ascending = true;
        close();
    }

    private void refresh(View view) {

        try {
            close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Takes effect only when build runs afterwards.
     */
    public SaveFileDialog setOverwriteEnabled(boolean enable) {
        overwriteEnabled = enable;

        return this;
    }

    /**
     * Only stores the flag. build reads it to choose which sections show and how the dialog ends.
     */
    public SaveFileDialog setSaveMode(boolean mode) {

        saveMode = mode;
        return this;

    }

    /**
     * Decides whether build shows the overwrite button.
     */
    public SaveFileDialog setDeleteEnabled(boolean enable) {
        deleteEnabled = enable;

        return this;
    }


}
