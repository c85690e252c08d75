/*
 * Dark two-option icon list dialog built from a fixed layout, a caption array and two icons, with
 * the isLocal flag passed on as 1 for true and 0 for false.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;

import com.alvario.easyview.R;

public class ChoiceDialog2 extends IconListDialog {

    private static final ThemeStyle theme = ThemeStyle.DARK;
    public ChoiceDialog2(AppCompatActivity activity, boolean isEnabled, boolean isLocal, IconListDialog.SelectionCallback listener) {
        super(activity, true, R.id.dialogMainLayout, R.layout.dialog_choice2, R.string.str_noyes2,
                R.array.str_captions1, new int[]{R.drawable.ic_check_light, R.drawable.ic_close}, isLocal ? 1 : 0, listener);
    }
}
