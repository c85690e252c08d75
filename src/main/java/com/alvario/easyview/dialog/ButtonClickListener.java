/*
 * Holds everything one grid button's click needs: owning dialog, page type, tap zone, activity,
 * slot grid, row, column and button. On click it forwards all of them, plus the clicked view, to
 * ButtonGridDialog.handleClick, so each button carries fixed coordinates in its own listener.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.viewer.option.TapZone;
import app.reader.settings.PageType;

public final class ButtonClickListener implements View.OnClickListener {
    public final ButtonGridDialog owner;
    public final PageType config;
    public final TapZone data;
    public final AppCompatActivity activity;
    public final ButtonGridDialog.ButtonSlot[][] buttons;
    public final int row;
    public final int column;
    public final Button button;

    /**
     * All fields are final and set once here, so a listener always reports the row and column it
     * was created for.
     */
    public ButtonClickListener(ButtonGridDialog dialog, PageType type, TapZone zone, AppCompatActivity ctx, ButtonGridDialog.ButtonSlot[][] grid, int rowIndex, int colIndex, Button buttonRef) {
        this.owner = dialog;
        this.config = type;
        this.data = zone;
        this.activity = ctx;
        this.buttons = grid;
        this.row = rowIndex;
        this.column = colIndex;
        this.button = buttonRef;
    }

    @Override 
    public final void onClick(View view) {
        ButtonGridDialog.handleClick(this.owner, this.config, this.data, this.activity, this.buttons, this.row, this.column, this.button, view);
    }
}
