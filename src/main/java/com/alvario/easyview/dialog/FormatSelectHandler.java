/*
 * Applies a choice from the file-type list to a SaveFileDialog. The picked index becomes the
 * dialog's item type, and the type field is relabelled from file_type_list at that type's index.
 * Any exception is ignored, and the pick is always reported as handled.
 */
package com.alvario.easyview.dialog;

import app.config.AppUtils;

import app.files.ItemType;

import com.alvario.easyview.R;

class FormatSelectHandler extends AppUtils.ItemSelectListener {
    final SaveFileDialog dialog;


    FormatSelectHandler(SaveFileDialog saveFileDialog) {
        this.dialog = saveFileDialog;
    }

    @Override
    public boolean onItemSelected(int which) {

        try {
            dialog.setFileType(ItemType.fromIndex(which));

            AppUtils.setChildTextFromArray(dialog.getRootView(), R.id.file_types_field, R.array.file_type_list, dialog.getFileType().getIndex());
        } catch (Exception ignored) {
        }

        return true;
    }
}
