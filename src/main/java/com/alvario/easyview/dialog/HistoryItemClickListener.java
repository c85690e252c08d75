/*
 * Handles a tap on a history row. It parses the tapped path and checks whether its first segment
 * is a directory. For a non-directory entry, it stores the path in the dialog and opens a two-item
 * popup (delete, clear). HistoryMenuListener maps the chosen item back through a parallel list of
 * MenuIds.
 */
package com.alvario.easyview.dialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;

import java.util.ArrayList;
import java.util.List;

import app.reader.settings.MenuId;
import app.files.FileRecord;
import app.files.StorageEntry;
import app.config.AppUtils;

class HistoryItemClickListener extends BaseListDialog.ItemClickListener {
    final HistoryDialog dialog;
    final AppCompatActivity activity;

    HistoryItemClickListener(HistoryDialog dialog2, AppCompatActivity activity2) {
        super();
        this.dialog = dialog2;
        this.activity = activity2;
    }

    @Override
    public boolean onItemClick(FileListView fileList, View view, String path, int index, long time) {
        try {
            // Cleared first, so a directory tap or a failure never leaves an earlier row's path
            // selected.
            this.dialog.selectedPath = "";
            // Returns false only when there is no list or the path does not parse. Every other
            // path, including a caught exception, returns true.
            if (fileList == null) return false;
            FileRecord rec = FileRecord.parse(path);
            if (rec == null) return false;
            String name = rec.getFirstSegment();
            // Only the first segment is checked. If it is a directory, no popup is shown.
            StorageEntry entry = new StorageEntry(this.activity, name);
            boolean isFile = !entry.isDirectory();
            String rel = rec.getPathString();
            if (isFile) {
                String tmp = path;
                this.dialog.selectedPath = tmp;
                // When the tapped path is null or empty, the record's own path string is used
                // instead.
                if (tmp == null || this.dialog.selectedPath.isEmpty()) {
                    this.dialog.selectedPath = rel;
                }

                // The two lists are parallel: label i belongs to menuIds.get(i). Delete sits at
                // index 0 and clear at index 1.
                List labels = new ArrayList();
                List menuIds = new ArrayList();
                menuIds.add(MenuId.MENU_ID_HISTORY_DEL);
                labels.add(AppUtils.getStringRes(this.dialog.getActivity(), R.string.history_delete));
                menuIds.add(MenuId.MENU_ID_HISTORY_CLEAR);
                labels.add(AppUtils.getStringRes(this.dialog.getActivity(), R.string.history_clear));

                AppUtils.showDialogList(view, labels, new HistoryMenuListener(this, menuIds));
            }
        } catch (Exception e) {
        }
        return true;
    }
}
