package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

/**
 * Choice dialog.
 * <p>
 * Displays a set of icon items and reports the choice through a
 * {@link SelectionCallback}.
 * </p>
 */
public class ChoiceDialog extends IconListDialog {

    /** Theme style constant for this dialog. */
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /**
     * Creates and displays the dialog with icon options.
     *
     * @param activity        the host activity
     * @param showAnchor      unused
     * @param selectionResult the callback invoked when an item is selected
     */
    public ChoiceDialog(
            AppCompatActivity activity,
            boolean showAnchor,
            SelectionCallback selectionResult) {
        // The three icons pair with select_header_list entries by position. The stored choice-mode
        // index selects the initial item, so the list order must follow those indices.
        super(
                activity,
                true,
                0,
                R.string.menu_select,
                R.array.select_header_list,
                new int[]{2131230848, 2131230846, 2131230847},
                MyApp.settings.getFileListToolbar().getIndex(),
                selectionResult);
    }
}
