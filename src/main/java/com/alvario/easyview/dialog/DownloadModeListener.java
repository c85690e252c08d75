/*
 * Applies a pick from the autosave_after list in the cloud settings dialog. Behind a pro-access
 * check it converts the row index to an ExitAction, stores and persists it, then relabels the
 * value view from the value the controller returns. Every path returns false.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;

import app.viewer.FeatureGate;

import app.reader.settings.ExitAction;

class DownloadModeListener extends AppUtils.ItemSelectListener {

    final CloudSettingsDialog owner;
    final TextView view;

    DownloadModeListener(CloudSettingsDialog owner, TextView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public boolean onItemSelected(int index) {
        try {

            if (!FeatureGate.ensureProAccess(owner.getActivity()))
                return false;

            ExitAction ti = ExitAction.fromIndex(index);
            MyApp.controller.setSyncAutoSaveMode(ti);
            MyApp.controller.persistSettings(owner.getActivity());
            // Relabels from getAutoSaveAfter rather than from index, so the view shows what the
            // controller actually kept.
            AppUtils.setTextFromArray(owner.getActivity(), view, R.array.autosave_after, MyApp.controller.getAutoSaveAfter().getIndex());
        } catch (Exception ignored) {
        }

        return false;
    }

}
