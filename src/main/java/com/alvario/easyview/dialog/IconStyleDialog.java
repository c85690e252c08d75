/*
 * Shows an icon list for choosing the paging method: six paging-style drawables with captions from
 * a string array, titled paging_method. It hands IconListDialog the current PageTurnMethod code
 * and the callback.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;
import app.viewer.option.PageTurnMethod;

public class IconStyleDialog extends IconListDialog {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    public IconStyleDialog(AppCompatActivity activity, boolean compact, PageTurnMethod pageTurn, IconListDialog.SelectionCallback callback) {
        // The drawables go in order from style 1 to style 6, alongside the caption array and
        // pageTurn's code.
        super(activity, true, R.id.dialog_scroller, R.string.paging_method,
                R.array.zz_settings_item_captions2,
                new int[]{R.drawable.zz_settings_paging_style_1, R.drawable.zz_settings_paging_style_2, R.drawable.zz_settings_paging_style_3, R.drawable.zz_settings_paging_style_4, R.drawable.zz_settings_paging_style_5, R.drawable.zz_settings_paging_style_6}, pageTurn.getCode(), callback);
    }
}
