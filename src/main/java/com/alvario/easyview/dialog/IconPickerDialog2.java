/*
 * Opens the icon list dialog for the option button, with four drawables for the entries of the
 * icon string array, and marks the saved position's code as selected.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class IconPickerDialog2 extends IconListDialog {

    public IconPickerDialog2(AppCompatActivity activity, boolean useCheck, SelectionCallback ls) {
        super(activity, true, R.id.relative, R.string.icon, R.array.zz_entries_icons,
                new int[]{R.drawable.zz_ico_none, R.drawable.zz_text, R.drawable.zz_ico_code, R.drawable.zz_ico_dot}, MyApp.controller.getOptionButtonPosition().getCode(), ls);
    }

}
