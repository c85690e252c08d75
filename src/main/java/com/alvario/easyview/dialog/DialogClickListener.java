/*
 * Holds the views of a catalog edit form and forwards each click to CatalogEditDialog.saveAndLoad,
 * together with the clicked view.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogClickListener implements View.OnClickListener {
    public final CatalogEditDialog dialog;
    public final EditText key;
    public final EditText directory;
    public final EditText subtitle;
    public final CheckBox checkBox;
    public final AppCompatActivity activity;
    public final View more1;
    public final View mode1;

    public DialogClickListener(CatalogEditDialog dialog, EditText key, EditText directory, EditText subtitle, CheckBox checkBox, AppCompatActivity activity, View more1, View mode1) {
        this.dialog = dialog;
        this.key = key;
        this.directory = directory;
        this.subtitle = subtitle;
        this.checkBox = checkBox;
        this.activity = activity;
        this.more1 = more1;
        this.mode1 = mode1;
    }

    @Override
    public final void onClick(View v) {
        // The fields are final and set once, so every click passes the same form views; only v
        // differs between calls.
        dialog.saveAndLoad(this.key, this.directory, this.subtitle, this.checkBox, this.activity, this.more1, this.mode1, v);
    }
}
