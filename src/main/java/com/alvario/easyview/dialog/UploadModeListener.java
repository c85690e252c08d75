/*
 * Applies a pick from the autosave_interval list. After the pro-access check it stores
 * TimerInterval.fromIndex(index) as the sync autosave interval and persists settings. It then
 * relabels the view from the stored interval.
 */
package com.alvario.easyview.dialog;

import android.util.Log;
import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;

import app.viewer.FeatureGate;

import app.reader.settings.TimerInterval;

class UploadModeListener extends AppUtils.ItemSelectListener {

    final CloudSettingsDialog owner;
    final TextView view;

    UploadModeListener(CloudSettingsDialog owner, TextView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public boolean onItemSelected(int index) {
        try {

            if (!FeatureGate.ensureProAccess(owner.getActivity()))
                return false;

            TimerInterval ti = TimerInterval.fromIndex(index);
            MyApp.controller.setSyncAutoSave(ti);
            MyApp.controller.persistSettings(owner.getActivity());
            AppUtils.setTextFromArray(owner.getActivity(), view, R.array.autosave_interval, MyApp.controller.getSyncAutoSave().getIndex());
        } catch (Exception e) {
            // Unlike the other picker listeners, a failure here is logged before false is
            // returned.
            Log.e("UploadModeListener", "Failed to apply autosave interval", e);
        }

        // Every path returns false, as in the other picker listeners.
        return false;
    }

}
