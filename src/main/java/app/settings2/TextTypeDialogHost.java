/*
 * Content listener for the text page-type list dialog; it keeps the fragment and overrides
 * nothing.
 */
package app.settings2;

import com.alvario.easyview.dialog.ItemListDialog;

    class TextTypeDialogHost extends ItemListDialog.ContentListener {
        final TextSettingsFragment outer;

        TextTypeDialogHost(TextSettingsFragment outer) {
            super();
            this.outer = outer;
        }

    }
