/*
 * When the edit dialog asks whether it may dismiss, reloads the shown list of the owning
 * ItemListDialog3, marks that dialog changed and always allows the dismissal.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

class ClearCallback extends CatalogEditDialog.EditCallback {
    private final ItemListDialog3 dialog;
    private final AppCompatActivity activity;

    ClearCallback(ItemListDialog3 dialog, AppCompatActivity activity) {
        this.dialog = dialog;
        this.activity = activity;

    }

    @Override
    public boolean canDismiss() {
        dialog.populateAdapter(activity.getApplicationContext(), dialog.getRecentAdapter());
        dialog.setChanged(true);
        return true;
    }

}
