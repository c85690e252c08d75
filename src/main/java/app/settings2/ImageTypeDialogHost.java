/*
 * Content listener for the image page-type list dialog; it keeps the fragment and overrides
 * nothing.
 */
package app.settings2;

import com.alvario.easyview.dialog.ItemListDialog;

    class ImageTypeDialogHost extends ItemListDialog.ContentListener {
        final ImageSettingsFragment outer;

        ImageTypeDialogHost(ImageSettingsFragment outer) {
            super();
            this.outer = outer;
        }

    }
