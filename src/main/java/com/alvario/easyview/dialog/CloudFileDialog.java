/*
 * Shows a dialog that lists backup settings files in a tree-backed recycler and lets the user pick
 * a sync account, upload, download, import, delete or export settings. The constructor wires
 * listeners, the recycler and the buttons, builds the account list, then creates the dialog. The
 * list is filled only when the window's onShown callback calls reloadFiles. That loads files on a
 * background thread and posts updateList back to the UI thread. selectedPath is shared state: a
 * long press writes it and the menu's upload option reads it. Results leave through
 * ResultCallback: onFileSelected for a download menu choice or a completed download, and
 * onDismissed on cancel.
 */
package com.alvario.easyview.dialog;

import tree.TreeAdapter;
import tree.TreeNode;

import app.theme.ThemeStyle;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.config.StorageHelper;

import app.files.FileRecord;
import app.files.FileUtils;
import app.files.StorageEntry;

import app.ftp.CacheManager;

import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.UploadMode;

import app.viewer.ConfigSyncManager;
import app.viewer.DisplayOptions;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ItemData;
import com.alvario.easyview.recyclerview.ZipListAdapter;

import download.ThreadUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Dialog over BaseDialog2 whose rows are FileRecords shown as tree nodes. Each node's ItemData
 * title is used as the file path everywhere below.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CloudFileDialog extends BaseDialog2 {

    // Theme passed to the base constructor for every instance.
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    // Receives long presses from the recycler. The adapter callback passes the row's adapter
    // position as both row and rowId.
    public static abstract class ItemLongClickListener {
        public abstract boolean onItemLongClick(FileListView fileListView, View view, String path, int row, long rowId);
    }

    // Lets the static nested listener hand this dialog to ResultCallback.onFileSelected as
    // outer.self.
    private final CloudFileDialog self = this;
    // Cleared to "" on every long press and set only when the pressed entry is not a directory.
    // The menu's index 0 uploads this value rather than the menu's own path.
    protected String selectedPath = "";
    // Stays null until initItemListener runs. While it is null, onLongClick returns false and no
    // menu appears.
    protected ItemLongClickListener longClickListener = null;
    // Null until initRecycler assigns it. deleteSelectedFiles checks for null, while the
    // constructor and reloadFiles rely on initRecycler having run first.
    private FileListView adapter = null;
    // Checked for null before onDismissed and before the download completion call.
    private final ResultCallback callback;

    // Safe to call repeatedly: the first call binds a FileItemMenuListener to this activity and
    // later calls keep it.
    private void initItemListener(AppCompatActivity activity) {
        // check if we set listeners already
        if (longClickListener != null) return;
        longClickListener = new FileItemMenuListener(this, activity);
    }

    // Installs the lifecycle callback only once, so a repeated call cannot queue a second reload
    // on show.
    private void initWindowLayout(AppCompatActivity activity) {
        // check if we have a listener already
        if (this.getDialog().getLifecycleCallback() != null) return;
        this.setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                try {
                    // Sizes the root view from the visible display frame. For example, a visible
                    // height of 2000 px sets a minimum height of 1000 px and a layout height of
                    // 2000 px.
                    Window w = getAlertDialog().getWindow();
                    if (w != null) {
                        Rect r = new Rect();
                        View decorView = w.getDecorView();
                        decorView.getWindowVisibleDisplayFrame(r);
                        int h = r.height();
                        getRootView().setMinimumHeight((int) (h * 0.5f));   // 50%
                        getRootView().getLayoutParams().height = h;
                    }
                } catch (Exception ignored) {}
                reloadFiles(activity);
            }
        });
    }

    // Returns true only when the path parses, its entry exists and its settings load and save. An empty
    // path, a failed parse, a missing entry or any exception returns false, and the caller then
    // keeps the row.
    private boolean importConfig(AppCompatActivity activity, String path) {
        try {
            // An empty path is rejected before parsing. A null path would throw here, and the
            // catch then returns false.
            if (path.isEmpty()) return false;
            FileRecord rec = FileRecord.parse(path);
            if (rec == null) return false;
            StorageEntry entry = new StorageEntry(activity, rec.getFileName());
            if (!entry.exists()) return false;
            // Because && short-circuits, settings are persisted only after loadSettingsFile
            // succeeds. Either call failing falls through to the warning below.
            if (MyApp.app.loadSettingsFile(activity, rec.getFileName(), true, MyApp.app.getDisplayOptions()) && MyApp.app.persistSettings(activity)) {
                MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.label_import_ok);
                return true;
            }
            // The warning appears only when load or persist returns false. An exception skips both
            // messages.
            MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.warn_import_failed);
        } catch (Exception ignored) {}
        return false;
    }
    
    // Deletes remote copies of the files the adapter returns. One success message and one reload
    // follow the whole loop.
    private void deleteSelectedFiles(AppCompatActivity activity) {
        if (adapter == null) return;
        try {
            if (adapter.getItemCount() > 0) {
                // The adapter's updateAll(true) is called before its file list is read.
                adapter.updateAll(true);
                List<FileRecord> filelist = adapter.getAllFiles();
                // With no rows or an empty list, nothing is deleted and no message appears.
                if (filelist != null && !filelist.isEmpty()) {
                    CacheManager cache = new CacheManager();
                    // Each file gets its own prepareFor call before a single-name delete. An
                    // exception on any file ends the loop and skips the message and the reload.
                    for (FileRecord fl : filelist) {
                        cache.prepareFor(activity, fl.getFileName());
                        cache.getRemoteFile().deleteFiles(activity, null, null, new String[]{fl.getFileName()});
                    }
                    MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.misc_deleted);
                    reloadFiles(activity);
                }
            }
        } catch (Exception ignored) {}
    }

    // Builds the adapter callback and then the FileListView. It needs the root view from the base
    // constructor, so it must run after super.
    private void initRecycler(AppCompatActivity activity) {
        TreeAdapter.AdapterCallback callback = new TreeAdapter.AdapterCallback() {
            @Override
            public AppCompatActivity getActivity() {
                return activity;
            }

            // Rebuilds a FileInfo on every bind, which reads the storage entry's timestamp each
            // time a row is shown.
            @Override
            public void bind(RecyclerView.ViewHolder holder2, int row, TreeNode node) {
                // parse item info
                if (holder2 == null) return;
                try {
                    ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder) holder2;
                    ItemData item = (ItemData)node.getData();
                    View itemView = holder.getRootView();
                    String path = item.title;
                    FileInfo info = new FileInfo(itemView.getContext(), path);
                    ViewGroup zoom = itemView.findViewById(R.id.zoom_controls);
                    applyBackgroundTo(activity, zoom);
                    TextView modifiedText = itemView.findViewById(R.id.text_modified);
                    TextView autotagText = itemView.findViewById(R.id.text_auto);
                    TextView othertagText = itemView.findViewById(R.id.text_other);
                    TextView extraText = itemView.findViewById(R.id.description_item);
                    AppUtils.showView(modifiedText);
                    AppUtils.showView(autotagText);
                    AppUtils.showView(othertagText);
                    // The description line stays hidden; only the modified time and the two tag
                    // lines are shown.
                    AppUtils.hideView(extraText);
                    AppUtils.setText(modifiedText, info.modified);
                    AppUtils.setText(autotagText, info.autoTag);
                    // Joins the type tag and the other tag. For example, "#X" with an empty
                    // otherTag gives "#X" after trim drops the trailing space.
                    AppUtils.setText(othertagText, (info.typeTag + " " + info.otherTag).trim());
                    ///// set toggle icon
                    if (holder.getExpandIcon() != null) {
                        // Only the expand icon toggles the node. Row taps are left to the adapter.
                        holder.getExpandIcon().setOnClickListener(v -> {
                            toggleNode(node, holder, v);
                        });
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public boolean onLongClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
                // show popup menu after item long press
                try {
                    if (longClickListener != null) {
                        // Uses the holder's current adapter position, so the row sent to the
                        // listener matches the list at press time.
                        int row = holder.getAdapterPosition();
                        ItemData item = (ItemData)node.getData();
                        longClickListener.onItemLongClick(adapter, view, item.title, row, row);
                        // Reports the press as handled only when a listener exists and no
                        // exception occurred.
                        return true;
                    }
                } catch (Exception ignored) {}
                return false;
            }

            @Override
            public void setExpanded(boolean value, RecyclerView.ViewHolder item) {
                try {
                    ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder) item;
                    View icon = holder.getExpandIcon();
                    // A rotation of 180 marks expanded and 0 marks collapsed, the same convention
                    // toggleNode uses.
                    icon.setRotation(value ? 180 : 0);
                } catch (Exception ignored) {}
            }

            // Leaf nodes are ignored. For others, the rotation is read from node.isExpanded()
            // after adapter.updateItem(node).
            private void toggleNode(TreeNode node, ZipListAdapter.ZipItemHolder holder, View clicked) {
                // Update icon rotation
                if (!node.isLeaf()) {
                    adapter.updateItem(node);
                    View icon = holder.getExpandIcon();
                    if (icon != null) {
                        float toRotation = node.isExpanded() ? 180 : 0;
                        // Sets the rotation directly, then starts an animation toward the same
                        // value.
                        icon.setRotation(toRotation);
                        icon.animate().rotation(toRotation).start();
                    }
                }
            }
        };

        RecyclerView recyclerView = getRootView().findViewById(R.id.recycler_view);
        // The recycler has a single holder type, ZipListAdapter with the item_tree layout. The
        // first constructor argument is null.
        adapter = new FileListView(null, recyclerView, Collections.singletonList(new ZipListAdapter(R.layout.item_tree)), callback);
        // Multi-select, no scrolling of its own and no search field.
        adapter.setSingleSelect(false);
        adapter.setScrollable(false);
        adapter.setSearchEnabled(false);
    }

    // Reads the switch state after the click and persists it straight away, so the choice survives
    // without any other save.
    private static void onSwitchChanged(SwitchCompat switcher, AppCompatActivity activity, View button) {
        MyApp.app.setAutoBackup(switcher.isChecked());
        MyApp.app.persistSettings(activity);
    }

    private void onAddAccountClicked(AppCompatActivity activity, View button) {
        showAddAccountDialog(activity);
    }

    // A missing profile shows an error message, while a manager that is not ready returns
    // silently. downloadFile repeats both checks.
    private void onDownloadClicked(AppCompatActivity activity, View button) {
        try {
            if (!ConfigSyncManager.isAvailable()) {
                MessageDispatcher.showResource(activity, LogFilter.ERROR, R.string.warn_profile_is_missing);
                return;
            }
            if (!ConfigSyncManager.isReady()) return;
            downloadFile(activity);
        } catch (Exception ignored) {}
    }

    private void onSyncClicked(AppCompatActivity activity, View button) {
        showSyncDialog(activity);
    }

    private void onDeleteClicked(AppCompatActivity activity, View button) {
        showDeleteConfirm(activity);
    }

    // Runs through the cancel listener set in the constructor. Exceptions thrown by the callback
    // are swallowed.
    private void onDismiss(DialogInterface dialog) {
        try {
            if (self.callback != null) self.callback.onDismissed(self);
        } catch (Exception ignored) {}
    }

    // No-op handler for the negative button of the delete confirmation.
    private static void doNothing(DialogInterface dialog, int whichButton) {
    }

    // Runs only after the user confirms the delete prompt.
    private void onDeleteConfirmed(AppCompatActivity activity, DialogInterface dialog, int whichButton) {
        deleteSelectedFiles(activity);
    }

    // Used as the transfer callback for the menu's upload option. Both overrides only delegate to
    // the base class.
    private static class DownloadCallback extends ConfigSyncManager.TransferCallback {
        @Override
        public void onSuccess(String message) {
            super.onSuccess(message);
        }
        @Override
        public void onFailure(String message) {
            super.onFailure(message);
        }
    }

    // Builds the long-press menu for one file row and dispatches the chosen item. It holds the
    // dialog and activity it was created with.
    private static class FileItemMenuListener extends ItemLongClickListener {
        final CloudFileDialog outer;
        final AppCompatActivity activity;
        FileItemMenuListener(CloudFileDialog outer, AppCompatActivity activity) {
            super();
            this.outer = outer;
            this.activity = activity;
        }
        @Override
        public boolean onItemLongClick(FileListView fileListView, View view, String path, int row, long rowId) {
            // Stays true, so the press counts as handled even for directories or after an
            // exception. Only a null list view or a failed parse return false.
            boolean ret = true;
            try {
                // Cleared first, so pressing a directory leaves no stale selection for the upload
                // option.
                outer.selectedPath = "";
                if (fileListView == null) return false;
                FileRecord rec = FileRecord.parse(path);
                if (rec == null) return false;
                StorageEntry entry = new StorageEntry(activity, rec.getFileName());
                // File or directory is decided by the storage entry for the parsed file name, not
                // by the path string.
                boolean isFile = !entry.isDirectory();
                String folder = rec.getPathString();
                if (isFile) {
                    outer.selectedPath = path;
                    // Falls back to the record's folder when the path is null or empty.
                    if (path == null || path.isEmpty()) outer.selectedPath = folder;
                    // The array order fixes the indices handled in onMenuItemSelected: 0
                    // synchronize, 1 import, 2 download.
                    String[] menu = {
                            AppUtils.getStringRes(activity, R.string.label_synchronize_to_cloud),
                            AppUtils.getStringRes(activity, R.string.label_import),
                            AppUtils.getStringRes(activity, R.string.menu_download)
                    };

                    FileInfo info = new FileInfo(view.getContext(), path);
                    // For example, a modified time "T" with autoTag "(auto)" gives "T (auto)".
                    // With an empty autoTag, trim leaves just "T".
                    String title = (info.modified + " " + info.autoTag).trim();
                    AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
                    builder.setTitle(title)
                    .setItems(menu, (dialog, index) -> onMenuItemSelected(activity, path, fileListView, row, dialog, index));
                    ThemeUtils.showDialog(activity, builder);
                }
            } catch (Exception ignored) {}
            return ret;
        }
        /**
         * No-op for the import prompt's negative button.
         */
        private static void ignore(DialogInterface dialog, int whichButton) {
        }
        /**
         * The row captured at long-press time is removed only when the import succeeds, then the
         * list is refreshed.
         */
        private void importAndRefresh(AppCompatActivity activity, String path, FileListView adapter, int row, DialogInterface dialog, int which) {
            if (outer.importConfig(activity, path)) {
                adapter.removeAt(row);
                adapter.requestRefresh();
            }
        }
        /**
         * Here, adapter is the list view passed in from the long press, not the field of the same
         * name.
         */
        private void onMenuItemSelected(AppCompatActivity activity, String path, FileListView adapter, int row, DialogInterface dialog, int index) {
            // Index 1 asks before importing. Index 0 uploads outer.selectedPath. Any other index,
            // including 2, passes the path to the result callback.
            if (index == 1) {
                // Import asks for confirmation first, because it replaces the current settings
                // through loadSettingsFile.
                ThemeUtils.showDialog(activity, ThemeUtils.createDialogBuilder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.warn_import)
                .setNegativeButton(R.string.button_no, (a, i) -> ignore(a, i))
                .setPositiveButton(R.string.button_yes, (a, i) -> importAndRefresh(activity, path, adapter, row, a, i)));
            }
            else
            if (index == 0) {
                try {
                    if (!ConfigSyncManager.isAvailable()) {
                        MessageDispatcher.showResource(activity, LogFilter.ERROR, R.string.warn_profile_is_missing);
                        return;
                    }
                    if (!ConfigSyncManager.isReady()) return;
                    // init runs before getInstance on every upload, as in the dialog's own upload
                    // and download paths.
                    ConfigSyncManager.init(activity);
                    // The upload passes no delete flag, so the local file stays after success,
                    // unlike uploadFile with delete set.
                    ConfigSyncManager.getInstance().upload(activity, null, outer.selectedPath, new DownloadCallback());
                } catch (Exception ignored) {}
            }
            else {
                // Hands the path and this dialog to the caller. Note that callback is not
                // null-checked on this path.
                outer.callback.onFileSelected(outer.self, path);
            }
        }
    }

    ///////////////////////////////////
    // Initialize class
    ///////////////////////////////////
    public CloudFileDialog(AppCompatActivity activity, Handler handler, ResultCallback callback) {
        // Builds the base dialog from the cloud-files layout and root id, with the class theme.
        super(activity, R.layout.dialog_cloud_files, R.id.layout_dialog_root, theme, true, false);
        // Stored before any listener is created, so every handler sees the caller's callback.
        this.callback = callback;

        /////////////////////////////////////////
        // Set recycler list view
        /////////////////////////////////////////
        initItemListener(activity);
        // Only registers onShown. The file list is not loaded until the dialog is actually shown.
        initWindowLayout(activity);
        // Must precede the next two lines, which dereference the adapter it creates.
        initRecycler(activity);
        String bgColor = ThemeUtils.themeColors.backgroundColor;
        // The background comes from the theme's color string, parsed with Color.parseColor.
        adapter.getRecyclerView().setBackgroundColor(Color.parseColor(bgColor));
        // Hidden until updateList shows it after the first load, so an empty or loading list is
        // not displayed.
        AppUtils.hideView(adapter.getRecyclerView());

        /////////////////////////////////////////
        // Set prompt message
        /////////////////////////////////////////
        AppUtils.setTextFromResource(getRootView().findViewById(R.id.prompt_message), R.string.prompt_bookmark);

        /////////////////////////////////////////
        // Option & close handlers
        /////////////////////////////////////////
        FileBrowser.getSession(activity);
        // The apply button opens the filter options dialog, not a file action.
        View optionsButton = getRootView().findViewById(R.id.apply_button);
        if (optionsButton != null) optionsButton.setOnClickListener(this::showFilterDialog);

        TextView title = getRootView().findViewById(R.id.title_text);
        // Title text is read through getStringSafe.
        if (title != null) AppUtils.setText(title, MyApp.app.getStringSafe(activity, R.string.title_cloud));

        ImageButton button = getRootView().findViewById(R.id.close_button);
        // The close button closes the dialog without going through the cancel listener.
        if (button != null) button.setOnClickListener(v -> onCloseClick(v));

        try {
            // Each button is wired in its own try, so a missing or mistyped view disables only
            // that button.
            SwitchCompat switchButton = getRootView().findViewById(R.id.btn_switch_sync);
            if (switchButton != null) {
                // Initial switch state comes from the stored auto-backup flag.
                switchButton.setChecked(MyApp.app.isBackupAuto());
                switchButton.setOnClickListener(v -> onSwitchChanged(switchButton, activity, v));
            }
        } catch (Exception ignored) {}

        try {
            View setupButton = getRootView().findViewById(R.id.btn_setup);
            if (setupButton != null) setupButton.setOnClickListener(v -> onAddAccountClicked(activity, v));
        } catch (Exception ignored) {}

        try {
            View downloadButton = getRootView().findViewById(R.id.btn_download);
            if (downloadButton != null) downloadButton.setOnClickListener(v -> onDownloadClicked(activity, v));
        } catch (Exception ignored) {}

        try {
            View syncButton = getRootView().findViewById(R.id.btn_sync);
            if (syncButton != null) syncButton.setOnClickListener(v -> onSyncClicked(activity, v));
        } catch (Exception ignored) {}

        try {
            View deleteButton = getRootView().findViewById(R.id.btn_delete);
            if (deleteButton != null) deleteButton.setOnClickListener(v -> onDeleteClicked(activity, v));
        } catch (Exception ignored) {}

        // setup dialog load
        loadAccounts();

        // display dialog
        setCancelListener(dialog -> onDismiss(dialog)).createDialog();
        // The cancel listener is set before createDialog, and setContentView runs last.
        setContentView();
    }

    ///////////////////////////////////////
    // Control functions
    ///////////////////////////////////////
    private void onCloseClick(View view) {
        // Closes through the base class rather than the cancel path, so onDismissed is not called
        // here.
        this.close();
    }

    // Returns silently when the manager is not ready. Unlike downloadFile, it shows no
    // missing-profile message.
    private void uploadFile(AppCompatActivity activity, String path, boolean delete) {
        try {
            if (!ConfigSyncManager.isReady()) return;
            ConfigSyncManager.init(activity);
            // A fresh anonymous callback captures path and the delete flag for each upload.
            ConfigSyncManager.getInstance().upload(activity, null, path, new ConfigSyncManager.TransferCallback() {
                @Override
                public void onSuccess(String message) {
                    super.onSuccess(message);
                    // With delete set, the local file is removed only after a successful transfer.
                    if (delete) FileUtils.deleteFile(activity, path);
                }
                @Override
                public void onFailure(String message) {
                    super.onFailure(message);
                }
            });
        } catch (Exception ignored) {}
    }

    // Downloads through the sync manager and reports the resulting file path to the caller.
    private void downloadFile(AppCompatActivity activity) {
        try {
            if (!ConfigSyncManager.isAvailable()) {
                MessageDispatcher.showResource(activity, LogFilter.ERROR, R.string.warn_profile_is_missing);
                return;
            }
            if (!ConfigSyncManager.isReady()) return;
            ConfigSyncManager.init(activity);
            ConfigSyncManager.getInstance().download(activity, null, new ConfigSyncManager.TransferCallback() {
                @Override
                public void onFailure(String message) {
                    super.onFailure(message);
                }
                @Override
                public void onComplete(String path) {
                    String filename = path;
                    if (!FileUtils.isValidFile(activity, filename)) {
                        // fall back to the default settings file next to it
                        filename = AppUtils.joinPath(AppUtils.getParentPath(path), "ezview.ezvcfg");
                    }
                    // Passes null as the dialog, unlike the menu path, which passes this dialog.
                    if (callback != null) callback.onFileSelected(null, filename);
                }
            });
        } catch (Exception ignored) {}
    }

    // Display strings for one file, used for rows and menu titles. Every field starts as "" and
    // stays "" when loading fails.
    public static class FileInfo {
        public String path = "";
        public String modified = "";
        public String autoTag = "";
        public String typeTag = "";
        public String otherTag = "";
        public FileInfo(Context context, String path) {
            load(context, path);
        }
        /**
         * Resets all five fields to "" and returns this for chaining.
         */
        public FileInfo clear() {
            this.path = "";
            this.modified = "";
            this.autoTag = "";
            this.typeTag = "";
            this.otherTag = "";
            return this;
        }
        /**
         * Returns false for a null info or any exception. Because fields are cleared first and
         * filled in order, an exception midway keeps earlier fields and leaves later ones empty.
         */
        public static boolean fillInfo(Context context, FileInfo info, String path) {
            if (info == null) return false;
            try {
                info.clear();
                FileRecord rec = new FileRecord();
                rec.reload(path);
                String file = StorageHelper.trimPath(context, rec.getFileName());
                String extension = AppUtils.getExtension(file).toLowerCase();
                // Defaults to the local label. Only an external path changes it, so the internal
                // check below gives the same result.
                String storageType = AppUtils.getStringRes(context, R.string.label_local);
                if (StorageHelper.isInternalPath(context, file)) {
                    storageType = AppUtils.getStringRes(context, R.string.label_local);
                } else
                if (StorageHelper.isExternalPath(context, file)) {
                    storageType = AppUtils.getStringRes(context, R.string.label_external);
                }
                info.path = file;
                // Prefixes the storage label with "#"; an empty label leaves typeTag empty.
                if (!storageType.isEmpty()) info.typeTag = "#" + storageType;
                // The lowercased extension is compared against ".ezvcfg_auto".
                if (extension.equals(".ezvcfg_auto")) info.autoTag = "(auto)";
                // Check if is it a settings file
                String prefix = AppUtils.getStringRes(context, R.string.label_config).toLowerCase() + "_";
                String baseName = AppUtils.getNameWithoutExtension(rec.getFileName());
                info.otherTag = baseName.toLowerCase().startsWith(prefix) ? "" : "(other)";
                // Retrieve timestamp
                StorageEntry entry = new StorageEntry(context, rec.getFileName());
                // The entry's lastModified value is formatted with the default locale's date-time
                // format.
                long time = entry.lastModified();
                Date date = new Date();
                date.setTime(time);
                info.modified = DateFormat.getDateTimeInstance().format(date);
                return true;
            } catch (Exception ignored) {}
            return false;
        }
        /**
         * Returns this whether or not filling succeeded; fillInfo's result is dropped.
         */
        public FileInfo load(Context context, String path) {
            FileInfo.fillInfo(context, this, path);
            return this;
        }
    }

    // Resets selection and edit mode on the calling thread. Each call starts a new thread, so two
    // reloads in a row each post their own updateList.
    private void reloadFiles(AppCompatActivity activity) {
        try {
            adapter.setSingleSelect(false);
            adapter.setEditMode(false);
            // load the file list in background
            new Thread(() -> loadFiles(activity)).start();
        } catch (Exception ignored) {}
    }

    // Runs on the UI thread via runOnUi and makes the recycler visible after setting the files.
    private void updateList(List<FileRecord> files) {
        try {
            adapter.setFiles(files, true, true);
            AppUtils.showView(adapter.getRecyclerView());
        } catch (Exception ignored) {}
    }

    // Runs off the UI thread. The progress message is opened first and always closed in finally,
    // even after an exception.
    private void loadFiles(AppCompatActivity activity) {
        try {
            MessageDispatcher.sendMessage(activity, this.getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY);
            List<File> fs = MyApp.app.listBackupFiles(activity);
            // A null result is treated as empty, so the shown list is cleared. The finally block
            // still closes the progress message.
            if (fs == null) fs = new ArrayList<>();
            List<FileRecord> zlist = new ArrayList<>();
            for (File f : fs) {
                // Files for which FileRecord.fromFile returns null are skipped, not shown as empty
                // rows.
                FileRecord rec = FileRecord.fromFile(f);
                if (rec == null) continue;
                zlist.add(rec);
            }
            // set list items
            ThreadUtil.runOnUi(activity, () -> updateList(zlist));
        } catch (Exception ignored) {
        } finally {
            MessageDispatcher.sendMessage(activity, this.getDialog().dialogType,MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    // Shows the chosen account's name and icon. For a non-cloud protocol it also shows the sync
    // folder; a null entry shows the no-account text with the cloud-off icon.
    public void updateHeader(ConnectionProfile entry) {
        try {
            TextView text = getRootView().findViewById(R.id.current_account_text);
            ImageView image = getRootView().findViewById(R.id.selected_imageview);
            String name = AppUtils.getStringRes(getActivity(), R.string.no_account);
            if (entry != null) {
                name = entry.getName();
                if (image != null) {
                    Protocol proto = entry.getProtocol();
                    image.setImageResource(MyApp.app.getCloudIcon(proto));
                    // Only non-cloud protocols show the URI row filled with the sync folder; cloud
                    // ones hide it.
                    boolean local = SyncManager.isNonCloud(proto);
                    if (local) {
                        AppUtils.showView(getRootView().findViewById(R.id.layout_label_uri));
                        AppUtils.setEditText((EditText) getRootView().findViewById(R.id.label_uri_text), MyApp.app.getSyncFolder());
                    } else {
                        AppUtils.hideView(getRootView().findViewById(R.id.layout_label_uri));
                    }
                } else {
                    AppUtils.hideView(getRootView().findViewById(R.id.layout_label_uri));
                }
                AppUtils.showView(image);
            } else {
                if (image != null) image.setImageResource(R.drawable.ic_cloud_off);
                AppUtils.showView(image);
                AppUtils.hideView(getRootView().findViewById(R.id.layout_label_uri));
            }
            // The name is set last, so a null entry still ends with the no-account text.
            AppUtils.setText(text, name);
        } catch (Exception ignored) {}
    }

    // Maps a picker index back to the profile list built in loadAccounts, where index 0 is the
    // no-account placeholder.
    private static class AccountSelectListener extends IconListDialog.SelectionCallback {
        final CloudFileDialog outer;
        final List<ConnectionProfile> accounts;
        AccountSelectListener(CloudFileDialog outer, List<ConnectionProfile> accounts) {
            super();
            this.outer = outer;
            this.accounts = accounts;
        }
        @Override
        public boolean onSelected(int index) {
            try {
                ConnectionProfile entry = null;
                String host = "";
                // Index 0 or any index out of range leaves host "" and entry null, which clears
                // the backup host. For example, index 2 stores the profile id of entries.get(2).
                if (index > 0 && index < accounts.size()) {
                    entry = accounts.get(index);
                    if (entry != null) host = entry.getProfileId();
                }
                MyApp.app.setBackupHost(host);
                MyApp.app.persistSettings(outer.getActivity());
                outer.updateHeader(entry);
            } catch (Exception ignored) {}
            // Returns true even after an exception.
            return true;
        }
    }

    // The accounts, entries and icons lists are parallel, built by loadAccounts with the
    // placeholder at index 0.
    private void showAccountPicker(List<String> accounts, List<ConnectionProfile> entries, List<Integer> icons, View view) {
        try {
            if (accounts == null || accounts.isEmpty()) return;
            for(int i = 0; i < accounts.size(); i++) {
                try {
                    ConnectionProfile entry = entries.get(i);
                    if (entry != null) {
                        Protocol proto = entry.getProtocol();
                        // Any protocol not listed falls back to ic_cloud_no, the same icon Dropbox
                        // gets.
                        int icon = R.drawable.ic_cloud_no;
                        if (proto == Protocol.GDRIVE) {
                            icon = R.drawable.ic_cloud_google;
                        } else if (proto == Protocol.DROPBOX) {
                            icon = R.drawable.ic_cloud_no;
                        } else if (proto == Protocol.ONEDRIVE) {
                            icon = R.drawable.ic_cloud_microsoft;
                        } else if (proto == Protocol.FTP || proto == Protocol.SFTP) {
                            icon = R.drawable.ic_cloud_comp;
                        } else if (proto == Protocol.WEBDAV) {
                            icon = R.drawable.ic_cloud_webdav;
                        }
                        // The icons list passed in is modified in place, so later openings reuse
                        // the icons already set.
                        icons.set(i, icon);
                    } else {
                        // The null placeholder entry at index 0 gets the computer icon.
                        icons.set(i, R.drawable.ic_computer);
                    }
                } catch (Exception ignored) {}
            }
            // The listener gets the same entries list, so a picker index maps directly to its
            // profile.
            IconListDialog.SelectionCallback listener = new AccountSelectListener(CloudFileDialog.this, entries);
            new ProviderPickerDialog(getActivity(), true, accounts, icons, listener).show();
        } catch (Exception ignored) {}
    }

    private void showAddAccountDialog(AppCompatActivity activity) {
        try {
            // An empty callback, so the new-account dialog's results are not observed here.
            AccountDialog.DialogCallback callback = new AccountDialog.DialogCallback() {};
            
            AccountDialog dialog = new AccountDialog(activity, null, callback);
            dialog.show();
        } catch (Exception ignored) {}
    }

    private void showDeleteConfirm(AppCompatActivity activity) {
        try {
            // Deletion happens only after the positive button is pressed.
            ThemeUtils.showDialog(activity, ThemeUtils.createDialogBuilder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.warn_delete_selected)
                .setNegativeButton(R.string.button_no, (a, i) -> doNothing(a, i))
                .setPositiveButton(R.string.button_yes, (a, i) -> onDeleteConfirmed(activity, a, i)));
        } catch (Exception ignored) {}
    }

    private void showFilterDialog(View view) {
        try {
            // On confirm the options dialog is closed first, then the reset flow starts with the
            // five chosen flags.
            new SwitchOptionsDialog3(getActivity(), new SwitchOptionsDialog3.ResultCallback() {
                @Override
                public boolean onConfirm(SwitchOptionsDialog3 dialog, boolean filtercase, boolean filtermacro, boolean fullpath, boolean parentdir, boolean goto_white) {
                    try {
                        dialog.close();
                    } catch (Exception ignored) {}
                    MyApp.app.startResetFlow(CloudFileDialog.this.getActivity(), filtercase, filtermacro, fullpath, parentdir, goto_white);
                    return true;
                }
            }).show();
        } catch (Exception ignored) {}

    }

    private void showSyncDialog(AppCompatActivity activity) {
        try {
            new OptionsDialog3(activity, new OptionsDialog3.OptionsListener() {
                @Override
                public boolean onConfirmed(OptionsDialog3 dialog, DisplayOptions options) {
                    // save current modified value
                    MyApp.app.applyConfig(options);
                    MyApp.app.persistSettings(activity);

                    UploadMode upload = MyApp.app.getConfigBackupUpload();
                    boolean ready = ConfigSyncManager.isReady();
                    // UPLOAD_ONLY with a ready manager exports with overwrite. The upload then
                    // deletes the local copy once it succeeds.
                    boolean local = ready && upload == UploadMode.UPLOAD_ONLY;
                    // Any other mode except NONE uploads lastBackupPath and keeps the local file.
                    // When the manager is not ready, the export still runs but nothing is
                    // uploaded.
                    boolean fallbackUpload = ready && upload != UploadMode.NONE;
                    boolean overwrite = local;
                    if (MyApp.app.exportSettings(activity, overwrite, false)) {
                        String path = MyApp.app.lastBackupPath;
                        // Only in the UPLOAD_ONLY case does an empty lastBackupPath fall back to
                        // lastExportPath. Otherwise an empty path skips the upload.
                        if (local && path.isEmpty()) path = MyApp.app.lastExportPath;
                        if (ready && fallbackUpload && !path.isEmpty()) {
                            uploadFile(activity, path, local);
                        }
                        // The list is reloaded only after a successful export; a failed export
                        // returns false without reloading.
                        reloadFiles(activity);
                        return true;
                    }
                    return false;
                }
            }).show();
        } catch (Exception ignored) {}
    }

    // Builds the parallel account lists with a placeholder at index 0, then binds both header
    // views to open the picker.
    public void loadAccounts() {
        try {
            // check if there are current account link
            updateHeader(MyApp.app.findEntry(MyApp.app.getConfigBackupHost()));
            // show alternate accounts
            List<ConnectionProfile> entries = new ArrayList<>();
            List<String> accounts = new ArrayList<>();
            List<Integer> icons = new ArrayList<>();
            // The null entry and the no-account label keep index 0 meaning "no account" for
            // AccountSelectListener.
            entries.add(null);
            accounts.add(AppUtils.getStringRes(getActivity(), R.string.no_account));
            icons.add(0);
            // Copies the opened entries, so sorting here does not reorder the app's own list.
            List<ConnectionProfile> alt = new ArrayList<>(MyApp.app.getOpenedFiles());
            ConnectionProfile.sortEntriesByName(alt);
            for(ConnectionProfile entry : alt) {
                // Only these six protocols are offered; entries with any other protocol are
                // skipped.
                Protocol protocol = entry.getProtocol();
                // check cloud & non-cloud
                if (protocol == Protocol.DROPBOX
                ||  protocol == Protocol.GDRIVE
                ||  protocol == Protocol.ONEDRIVE
                ||  protocol == Protocol.FTP
                ||  protocol == Protocol.SFTP
                ||  protocol == Protocol.WEBDAV) {
                    // add provider
                    entries.add(entry);
                    // display label by provider
                    String label = entry.getName();
                    // Below Android Q, labels are prefixed with the protocol's string form in
                    // brackets, e.g. "[P] Name".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        String prefix = "[" + entry.getProtocol() + "] ";
                        label = prefix + label;
                    }
                    // add label
                    accounts.add(label);
                    // storage icon
                    icons.add(0);
                }
            }

            TextView text = getRootView().findViewById(R.id.current_account_text);
            TextView button = getRootView().findViewById(R.id.button_select_account);
            // The listener captures the lists as built now. Accounts opened later appear only
            // after loadAccounts runs again.
            View.OnClickListener callback = vw -> showAccountPicker(accounts, entries, icons, vw);
            if (text != null) text.setOnClickListener(callback);
            if (button != null) button.setOnClickListener(callback);

        } catch (Exception ignored) {}
    }

    // Results sent back to the opener. onDismissed is optional and does nothing by default.
    public static abstract class ResultCallback {
        /**
         * The return value is ignored by every call in this dialog. The dialog argument may be
         * null, as on download completion.
         */
        public abstract boolean onFileSelected(CloudFileDialog dialog, String path);
        public void onDismissed(CloudFileDialog dialog) {}
    }

    ///////////////////////////////////
    // End of class
    ///////////////////////////////////
}
