/*
 * Applies a pick from the autosave_type list. After the pro-access check it stores
 * SaveMode.fromIndex(index) as the sync type and persists settings. It then relabels the value
 * view from the stored type, so the label shows what the controller kept. Every path returns
 * false.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;

import app.viewer.FeatureGate;

import app.reader.settings.SaveMode;

class SyncModeListener extends AppUtils.ItemSelectListener {

    final CloudSettingsDialog owner;
    final TextView view;

    SyncModeListener(CloudSettingsDialog owner, TextView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public boolean onItemSelected(int index) {
        try {

            if (!FeatureGate.ensureProAccess(owner.getActivity()))
                return false;

            SaveMode ti = SaveMode.fromIndex(index);
            MyApp.controller.setSyncType(ti);
            MyApp.controller.persistSettings(owner.getActivity());
            AppUtils.setTextFromArray(owner.getActivity(), view, R.array.autosave_type, MyApp.controller.getSyncType().getIndex());
        } catch (Exception ignored) {
        }

        return false;
    }

}
