/*
 * Opens the base sheet dialog on the IMAGE page type, with the flag set to true, and passes the
 * change listener through to it.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsPanelBase;
import app.reader.settings.PageType;

import androidx.appcompat.app.AppCompatActivity;

public class ImagePickerDialog extends BaseSheetDialog {

    public ImagePickerDialog(AppCompatActivity activity, boolean allowVideo, SettingsPanelBase.ChangeListener listener) {
        super(activity, PageType.IMAGE, true, listener);
    }

}
