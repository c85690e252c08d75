/*
 * Sets up IconListDialog for choosing a cover-fit mode by supplying a title, a label array and
 * four drawables in a fixed order. The applyImmediately flag, the selected index and the callback
 * are passed through unchanged.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class IconChoiceDialog extends IconListDialog {

    public IconChoiceDialog(AppCompatActivity activity, boolean applyImmediately, int selectedIndex, IconListDialog.SelectionCallback callback) {
        super(activity,
                applyImmediately,
                R.id.dialog_rootView,
                R.string.title_choose_cover_fit,
                R.array.cover_fit_array,
                new int[]{
                        R.drawable.round_cover_fit6,
                        R.drawable.round_cover_fit1,
                        R.drawable.round_cover_fit2,
                        R.drawable.round_cover_fit7
                },
                selectedIndex,
                callback);
    }
}
