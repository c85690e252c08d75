/*
 * Binds one grid cell's button to the gesture dialog. The constructor captures everything the
 * owner needs, and each click forwards that context plus the clicked view to
 * GestureActionDialog.showActionPopup, so the dialog keeps no per-cell listener state of its own.
 */
package com.alvario.easyview.dialog;

import app.reader.settings.PageType;
import app.viewer.option.TouchGesture;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public final class ButtonClickHandler implements View.OnClickListener
{
    public final GestureActionDialog owner;
    public final PageType config;
    public final TouchGesture holder;
    /**
     * index and row are passed unchanged to showActionPopup, which decides what cell they select.
     */
    public final int index;
    public final int row;
    public final AppCompatActivity dialog;
    public final GestureActionDialog.ButtonHolder[][] cells;
    public final Button button;

    public ButtonClickHandler(GestureActionDialog owner, PageType config, TouchGesture holder,
                       int index, int row, AppCompatActivity dialog,
                       GestureActionDialog.ButtonHolder[][] cells, Button button) {
        this.owner = owner;
        this.config = config;
        this.holder = holder;
        this.index = index;
        this.row = row;
        this.dialog = dialog;
        this.cells = cells;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        owner.showActionPopup(config, holder, index, row, dialog, cells, button, v);
    }
}
