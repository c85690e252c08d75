/*
 * Builds a bottom sheet in one of two forms. The first constructor hosts a SettingsPage2 in the
 * sheet's content view and refreshes it at construction and again each time the sheet is shown.
 * The second fills in an OPDS entry's title and summary and hands the entry to an ActionCallback
 * when its download button is pressed. Exceptions during setup and refresh are swallowed, so a
 * failed step leaves the sheet partly filled rather than stopping it.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import android.view.View;

import app.config.AppUtils;
import app.settings.SettingsPage2;
import download.FolderDownloader;
import opds.DictionaryItem;
import opds.FeedEntry;

public class ActionDialog extends BottomSheetDialog {
    public ActionDialog(AppCompatActivity activity, boolean hasPorpagation, SettingsPage2.SettingsListener listener) {
        super(activity, R.layout.dialog_settings, true);
        mode = 20;
        // contentView is read right after super(...), so the base constructor must already have
        // inflated dialog_settings.
        SettingsPage2 page = new SettingsPage2(activity, hasPorpagation, contentView, listener);
        setupSheet(activity);
        // The refresh on each show picks up settings changed after the sheet was built.
        setDialogListener(new BaseDialog.DialogListener() {
            @Override public void onShown() {
                try {
                    page.refresh(activity);
                } catch (Exception e) { }
            }
        });
        try {
            page.refresh(activity);
        } catch (Exception e) { }
    }

    /** What the OPDS entry sheet does: its button hands the entry on (a download that then opens). */
    public abstract static class ActionCallback {
        /** A downloader with the catalogue's login. */
        public FolderDownloader getDownloader() {
            return null;
        }

        /** True closes the sheet. */
        public boolean onAction(FeedEntry entry) {
            return true;
        }
    }

    /** The sheet of one entry of an OPDS catalogue: its title and summary, and the download button. */
    public ActionDialog(AppCompatActivity activity, DictionaryItem session, FeedEntry entry, ActionCallback callback) {
        super(activity, R.layout.dialog_opds_entry, true);
        setupSheet(activity);
        try {
            AppUtils.setText(contentView.findViewById(R.id.opds_entry_title), entry.title);
            // An empty summary falls back to content; both must be non-null, or the exception
            // skips the rest of this block.
            String summary = !entry.summary.isEmpty() ? entry.summary : entry.content;
            AppUtils.setText(contentView.findViewById(R.id.opds_entry_summary), entry.authorNames.isEmpty() ? summary : entry.authorNames + "\n" + summary);
            View download = contentView.findViewById(R.id.opds_entry_download);
            // The button is hidden when fileUrl is empty, so only entries with a file offer a
            // download.
            AppUtils.toggleGone(download, !entry.fileUrl.isEmpty());
            download.setOnClickListener(v -> {
                try {
                    // With no callback the sheet always closes; otherwise it closes only when
                    // onAction returns true.
                    if (callback == null || callback.onAction(entry)) dismissDialog();
                } catch (Exception e) { }
            });
        } catch (Exception e) { }
    }
}
