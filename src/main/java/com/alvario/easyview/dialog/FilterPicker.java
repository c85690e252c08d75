/*
 * Handles a pick from the font filter menu: it turns the menu index into a fontCache key, saves
 * it, shows its label, narrows the dialog's fonts, then posts MSG_LIST_SHOW so the list redraws.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;

import app.reader.settings.MessageCode;

    class FilterPicker extends AppUtils.ItemSelectListener {
        final TextView filter;
        final FontListDialog dialog;
        final AppCompatActivity activity;

        FilterPicker(FontListDialog fontListDialog, AppCompatActivity appCompatActivity, TextView appCompatTextView) {
            this.dialog = fontListDialog;
            this.activity = appCompatActivity;
            this.filter = appCompatTextView;
        }

        @Override
        public boolean onItemSelected(int index) {
            String family = "";
            // Index 0 is the all-fonts entry and leaves family empty, which means no filter; index
            // 2, for example, maps to fontCache.keyAt(1).
            if (index > 0) {
                family = dialog.fontCache.keyAt(index - 1);
            }
            dialog.saveFilter(activity, family);
            String label = dialog.getDisplayName(activity, family);
            AppUtils.setText(filter, label);
            dialog.applyFilter(family);
            AppUtils.sendFileMessageNow(dialog.handler, MessageCode.MSG_LIST_SHOW.getCode());
            return super.onItemSelected(index);
        }
    }
