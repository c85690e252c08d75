/*
 * Lets the user view, add and remove folders from a list saved one per line in a file whose path
 * MyApp supplies. The constructor loads and sorts the saved lines, wires the close and add
 * buttons, and sets up a RecyclerView whose adapter reads the shared folders list directly. Adding
 * goes through a folder chooser and removing through a yes/no confirmation. Both set the changed
 * flag, rewrite the whole file and then notify the adapter. On dismissal the listener's onConfirm
 * receives the dialog and that flag.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;
import app.viewer.FeatureGate;
import app.viewer.ThemeUtils;
import app.files.FileRecord;
import app.files.FileUtils;
import app.config.AppUtils;
import app.config.StorageHelper;

public class FolderListDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    private final int itemLayoutRes = R.layout.zz_folder_item;

    /**
     * Path of the folder file; it is read once here and rewritten in full after each add or
     * remove.
     */
    private final String storageKey;
    /**
     * Shared by the dialog and its adapter, and its order is the display order: sorted at load,
     * with added folders appended at the end.
     */
    private final List folders = new ArrayList();
    private final FolderSelectionListener listener;

    protected LinearLayoutManager layoutManager;

    private RecyclerView recyclerView = null;
    private FolderAdapter adapter = null;

    private int columns = 1;
    /**
     * Set by any add or remove attempt and never reset, then passed to the listener on dismissal.
     */
    private boolean changed = false;

    /**
     * The dismissal callback ignores the boolean that onConfirm returns.
     */
    public static abstract class FolderSelectionListener {
        /**
         * Called when the dialog is dismissed.
         * @param folderList the dialog
         * @param changed whether the folder list was modified
         */
        public boolean onConfirm(FolderListDialog folderList, boolean changed) {
            return false;
        }
    }

    public FolderListDialog(AppCompatActivity activity, FolderSelectionListener listener) {
        super(activity, R.layout.zz_dialog_folder_list, R.id.dialog_scroller, theme, true, true);
        this.listener = listener;
        this.storageKey = MyApp.instance.getFolderListPath();

        // A null result leaves the list empty, while a non-null one is sorted before it is shown.
        List result = FileUtils.readLines(activity, storageKey);
        if (result != null) {
            AppUtils.sortStrings(result, true);
            this.folders.addAll(result);
        }

        ImageButton closeBtn = getRootView().findViewById(R.id.folderdialog_close_btn);
        if (closeBtn != null)
            closeBtn.setOnClickListener(view -> onCloseClick(view));

        Button addBtn = getRootView().findViewById(R.id.folderdialog_add_btn);
        if (addBtn != null)
            addBtn.setOnClickListener(view -> onAddClick(activity, view));

        setupRecyclerView(activity);

        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                // The listener runs before the base onDismissed, and its exceptions are swallowed
                // so the base dismissal still runs.
                try {
                    if (listener != null)
                        listener.onConfirm(FolderListDialog.this, changed);
                } catch (Exception ignored) {
                }

                super.onDismissed();
            }
        });

        buildDialog();
        setContentView();
    }

    /**
     * Takes the layout manager the RecyclerView already has; setColumnCount creates one only if it
     * is missing.
     */
    private void setupRecyclerView(AppCompatActivity activity) {
        try {
            View root = getRootView();
            recyclerView = (RecyclerView) root.findViewById(R.id.folderdialog_list);

            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            adapter = new FolderAdapter(itemLayoutRes);
            recyclerView.setClipToPadding(false);
            recyclerView.setAdapter(adapter);

            // columns already equals this value, so the call leaves orientation unchanged and only
            // ensures a layout manager and restores the scroll position.
            setColumnCount(this.columns);
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    private void onAddClick(AppCompatActivity activity, View view) {
        openFolderPicker(activity);
    }

    private void openFolderPicker(AppCompatActivity activity) {
        try {
            InputDialog2 fileList = new InputDialog2(activity, DialogHost.ffFolder,
                    "", false, new FileChooserListener() {
                @Override
                public void onDismissed(DialogInterface dialog) {
                    super.onDismissed(dialog);
                }

                @Override
                public boolean onFolderSelected(DialogInterface dialog, String path) {
                    // Returns false without touching the list when FeatureGate denies access or
                    // the path fails to parse; otherwise it returns true, even when the folder was
                    // already stored or saving threw.
                    if (!FeatureGate.ensureAccess(activity))
                        return false;

                    try {
                        FileRecord entry = FileRecord.parse(path);
                        if (entry == null)
                            return false;

                        // Only the first segment of the parsed record is kept, then resolved by
                        // StorageHelper into the stored key.
                        String folderPath = entry.getFirstSegment();

                        String key = StorageHelper.resolvePath(activity, folderPath);
                        // The match is case-insensitive because indexOfFolder lowercases both
                        // sides, so a folder that differs only in letter case is not added twice.
                        if (!containsFolder(activity, key)) {
                            changed = true;
                            folders.add(key);
                            FileUtils.writeLinesFile(storageKey, folders);

                            // The index is looked up again instead of using the last slot, and a
                            // negative result skips the insert notification.
                            int position = indexOfFolder(activity, key);
                            if (position >= 0)
                                adapter.notifyItemInserted(position);
                        }
                    } catch (Exception ignored) {
                    }

                    return true;
                }
            });

            fileList.hideSideList();
            fileList.show();
        } catch (Exception ignored) {
        }
    }

    private void onCloseClick(View view) {
        FolderListDialog.this.close();
    }

    /**
     * Returns early until the RecyclerView is set up; otherwise it makes sure a layout manager
     * exists, passes a changed count to setOrientation and scrolls back to the item that was first
     * visible.
     */
    public void setColumnCount(int columnCount) {
        if (recyclerView == null)
            return;

        // With no layout manager the position stays 0, so the list scrolls to the top.
        int topVisiblePosition = 0;
        if (recyclerView.getLayoutManager() != null)
            topVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), columnCount, false);
            recyclerView.setLayoutManager(layoutManager);
        }

        if (columns != columnCount) {
            columns = columnCount;
            layoutManager.setOrientation(columnCount);
        }

        recyclerView.scrollToPosition(topVisiblePosition);
    }

    /**
     * Returns the index of the first stored folder whose resolved,
     * AppUtils.withTrailingSlash-processed, lowercased form equals that of the path's first
     * segment. It returns -1 if none matches, the path fails to parse, or any step throws.
     */
    private int indexOfFolder(Context context, String path) {
        try {
            FileRecord entry = FileRecord.parse(path);
            if (entry == null)
                return -1;

            String targetPath = AppUtils.withTrailingSlash(StorageHelper.resolvePath(context, entry.getFirstSegment())).toLowerCase();
            for (int i = 0; i < folders.size(); i++) {
                String existingPath = AppUtils.withTrailingSlash(StorageHelper.resolvePath(context, (String) folders.get(i))).toLowerCase();
                if (existingPath.equals(targetPath))
                    return i;
            }
        } catch (Exception ignored) {
        }

        return -1;
    }

    private boolean containsFolder(Context context, String path) {
        return indexOfFolder(context, path) >= 0;
    }

    /**
     * Reads the outer folders list directly, so every change to that list must be followed by a
     * matching notify call.
     */
    public class FolderAdapter extends RecyclerView.Adapter {
        private final int layoutRes;

        public FolderAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            private final ViewGroup rowContainer;
            private final TextView nameView;
            private final ImageView iconView;

            public FolderViewHolder(View v) {
                super(v);

                rowContainer = (ViewGroup) v.findViewById(R.id.zz_folder_list_folders_row);
                nameView = (TextView) v.findViewById(R.id.zz_folder_list_folders_name);
                iconView = (ImageView) v.findViewById(R.id.zz_folder_list_folders_icon);
            }

            public ViewGroup getRowContainer() {
                return rowContainer;
            }

            public ImageView getIcon() {
                return iconView;
            }

            public TextView getNameView() {
                return nameView;
            }
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);
            return new FolderViewHolder(view);
        }

        /**
         * Out-of-range positions, including -1, yield null.
         */
        public String getFolder(int position) {
            try {
                if (position >= 0 && position < folders.size())
                    return (String) folders.get(position);
            } catch (Exception ignored) {
            }

            return null;
        }

        public void bindFolder(FolderViewHolder holder, int position) {
            try {
                TextView title = holder.getNameView();
                View icon = holder.getIcon();
                if (title == null || icon == null)
                    return;

                // The holder's adapter position is used instead of the position argument; if it is
                // out of range, getFolder returns null and the row is left unbound.
                int adapterPosition = holder.getAdapterPosition();
                String folder = getFolder(adapterPosition);
                if (folder == null)
                    return;

                getDialog().applyBackgroundTo(getActivity(), holder.getRowContainer());
                AppUtils.setText(title, StorageHelper.toDisplayPath(getActivity(), folder));

                // The delete handler reads the holder's current position when clicked.
                icon.setOnClickListener(view -> onItemDeleteClicked(holder.getAdapterPosition(), view));
            } catch (Exception ignored) {
            }
        }

        /**
         * The clicked position is captured here and used unchanged if the user confirms with yes.
         */
        private void onItemDeleteClicked(int position, View view) {
            try {
                ThemeUtils.createThemedDialogBuilder(getActivity(), true)
                        .setMessage(MyApp.instance.getText(getActivity(), R.string.confirm_remove_folder))
                        .setPositiveButton(R.string.yes, (dialog, which) -> removeFolder(position, dialog, which))
                        .setNegativeButton(R.string.no, (dialog, which) -> dismissDialog(dialog, which))
                        .show();
            } catch (Exception ignored) {
            }
        }

        /**
         * changed is set before the removal, so it stays true even when remove throws for a bad
         * position and the file write and notification are skipped.
         */
        private void removeFolder(int position, DialogInterface dialog, int which) {
            try {
                changed = true;
                folders.remove(position);
                FileUtils.writeLinesFile(storageKey, folders);
                adapter.notifyItemRemoved(position);
            } catch (Exception ignored) {
            }
        }

        /**
         * Handles the no button by only closing the confirmation.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFolder((FolderViewHolder) holder, position);
        }
    }
}
