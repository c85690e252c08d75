package com.alvario.easyview.dialog;

import tree.TreeAdapter;
import tree.TreeNode;

import app.files.FileRecord;
import app.files.StorageEntry;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.reader.settings.MenuTab;
import app.theme.ThemeStyle;
import ui.filelist.ListBinder;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ItemData;
import com.alvario.easyview.recyclerview.ZipListAdapter;

/**
 * Abstract base class for dialogs embedding a RecyclerView for
 * tree-based file or item listing.
 * <p>
 * Provides common functionality for item selection, expand/collapse
 * of tree nodes and an expand/collapse toggle button.
 * </p>
 */
public abstract class BaseListDialog extends BaseDialog {

    /** Listener for item click events; may be null. */
    protected ItemClickListener itemListener = null;

    /** File list adapter managing the RecyclerView content. */
    protected com.alvario.easyview.recyclerview.FileListView adapter = null;

    /** Callback for selection events; may be null. */
    protected SelectionListener selectionListener;

    /** Whether the expand/collapse button should be shown. */
    protected boolean showTopButton;

    /** Current expansion state of the list. */
    protected boolean expanded;

    /** Layout resource ID used for each list item. */
    protected int itemLayoutRes;

    /** Menu tab mode passed to the adapter. */
    protected int layoutColumns;

    /** Path of the most recently selected item. */
    protected String selectedPath = "";

    /** When true, item-click events are suppressed temporarily. */
    protected boolean suppressClicks = false;

    /**
     * Creates and configures the list dialog with the given parameters.
     *
     * @param activity          the host activity
     * @param layoutRes         the layout resource for the dialog
     * @param itemLayoutRes     the layout resource for each list item
     * @param layoutColumns     the menu tab mode
     * @param titleRes          the title string resource
     * @param theme             the theme style for the dialog
     * @param showTopButton     whether the expand/collapse button is visible
     * @param expanded          the initial expansion state
     * @param selectionListener the callback listener (may be null)
     */
    public BaseListDialog(
            AppCompatActivity activity,
            int layoutRes,
            final int itemLayoutRes,
            int layoutColumns,
            int titleRes,
            ThemeStyle theme,
            final boolean showTopButton,
            final boolean expanded,
            final SelectionListener selectionListener
    ) {
        super(activity, layoutRes, 2131297455, theme, true, true);

        // Stored before the adapter is built; callbacks read suppressClicks and itemListener when
        // a click happens, not at construction.
        this.selectionListener = selectionListener;
        this.showTopButton = showTopButton;
        this.expanded = expanded;
        this.itemLayoutRes = itemLayoutRes;
        this.layoutColumns = layoutColumns;

        // Set the title
        AppUtils.setTextFromResource(
                (TextView) contentView.findViewById(R.id.dialog_title),
                titleRes);

        // Configure the RecyclerView
        RecyclerView recyclerView =
                (RecyclerView) contentView.findViewById(R.id.recycler_view);

        // The callbacks below read the adapter field when they run, so they use this instance once
        // the assignment is done.
        adapter = new com.alvario.easyview.recyclerview.FileListView(
                layoutColumns,
                null,
                recyclerView,
                java.util.Collections.singletonList(new ZipListAdapter(itemLayoutRes)),
                new TreeAdapter.AdapterCallback() {

                    @Override
                    public void onBind(
                            RecyclerView.ViewHolder h,
                            final int position,
                            final TreeNode item) {

                        if (h == null) return;

                        try {
                            // The cast assumes the single ZipListAdapter supplies ZipItemHolder
                            // rows; any other holder throws and the row is left unbound.
                            ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder) h;

                            ItemData ItemData = (ItemData) item.getItem();

                            final FileRecord entry = new FileRecord(ItemData.source);

                            // Binds click events to the Expand, Image, and Text elements
                            try {
                                if (holder.getExpandIcon() != null)
                                    holder.getExpandIcon().setOnClickListener((v) ->
                                            onExpandClick(item, holder, v));
                                // The overlay is hidden before bindListItem runs. onRowClick
                                // ignores clicks while it is hidden, so a row stays inert unless
                                // binding makes the overlay visible again.
                                AppUtils.hideView(holder.getOverlayImage());
                            } catch (Exception e) {
                                // Ignore
                            }

                            // Binds click events for row navigation
                            View.OnClickListener clickListener = (v) ->
                                    onRowClick(holder, layoutColumns, entry, position, v);
                            if (holder.getOverlayImage() != null)
                                holder.getOverlayImage().setOnClickListener(clickListener);
                            if (holder.getStatusText() != null)
                                holder.getStatusText().setOnClickListener(clickListener);
                            if (holder.getExtraText() != null)
                                holder.getExtraText().setOnClickListener(clickListener);

                            // An editable node shows its row's thumbnail or folder icon.
                            boolean colorMode = item.isEditable();
                            ListBinder.bindListItem(entry.toString(), activity,
                                    true, holder, adapter, position, colorMode, entry, "");

                            // Apply icon tint in dark theme
                            try {
                                if (MyApp.settings.isDarkTheme(activity)) {
                                    AppUtils.applyIconTint(holder.getIconImage(), true);
                                    AppUtils.applyIconTint(holder.getBadgeImage(), true);
                                    AppUtils.applyIconTint(holder.getExpandIcon(), true);
                                    AppUtils.applyIconTint(holder.getOverlayImage(), true);
                                }
                            } catch (Exception e) {
                                // Ignore
                            }

                            // Hidden after binding, so these stay hidden whatever bindListItem
                            // set.
                            AppUtils.hideView(holder.getStatusText());
                            AppUtils.hideView(holder.getCheckArea());
                        } catch (Exception e) {
                            // Ignore
                        }
                    }

                    private void onExpandClick(TreeNode item, ZipListAdapter.ZipItemHolder holder,
                                               View v) {
                        if (item.hasChildren()) {
                            adapter.refreshNode(item);
                            View icon = holder.getExpandIcon();
                            // 180 degrees for expanded and 0 otherwise, the same values
                            // onExpandChanged uses.
                            float target = item.isExpanded() ? 180 : 0;
                            icon.setRotation(target);
                            icon.animate().rotation(target).start();
                        }
                    }

                    private void onRowClick(
                            ZipListAdapter.ZipItemHolder holder,
                            int layoutColumns,
                            final FileRecord parsedFile,
                            int position, View v) {
                        try {
                            // Checked first, so a temporary suppression blocks every row click
                            // whatever its other state.
                            if (suppressClicks) return;
                            if (!AppUtils.isVisible(holder.getOverlayImage())) return;

                            // Rows in the find tab never report clicks.
                            if (layoutColumns == MenuTab.MENU_TAB_FIND.getValue()) return;

                            // The adapter position is passed as both index and position.
                            if (BaseListDialog.this.itemListener != null)
                                BaseListDialog.this.itemListener.onItemClick(
                                        adapter, v, parsedFile.toString(), position, position);
                        } catch (Exception e) {
                            // Ignore
                        }
                    }

                    // A tap on a row's body is handed on as onRowClick hands on a tap on its
                    // overlay or texts, so a file row's own list (the bookmark menu) opens.
                    @Override
                    public boolean onItemClick(View view, TreeNode item, RecyclerView.ViewHolder h) {
                        try {
                            if (suppressClicks || BaseListDialog.this.itemListener == null) return false;
                            if (layoutColumns == MenuTab.MENU_TAB_FIND.getValue()) return false;
                            FileRecord entry = ((ItemData) item.getItem()).source;
                            int position = h.getAdapterPosition();
                            return BaseListDialog.this.itemListener.onItemClick(adapter, view, entry.toString(), position, position);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, TreeNode item,
                                                   RecyclerView.ViewHolder h) {
                        try {
                            ItemData ItemData = (ItemData) item.getItem();
                            FileRecord entry = ItemData.source;
                            if (entry == null) return false;

                            // Cleared before the selection attempt, so it is empty even when the
                            // selection fails.
                            MyApp.settings.selectedPath = "";
                            return selectItem(adapter, entry);
                        } catch (Exception e) {
                            // Any failure reports the long press as not consumed.
                            return false;
                        }
                    }

                    @Override
                    public void onExpandChanged(boolean isExpanded, RecyclerView.ViewHolder h) {
                        ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder) h;
                        holder.getExpandIcon().setRotation(isExpanded ? 180 : 0);
                    }

                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }

                });

        adapter.setMode(layoutColumns);

        // Hide auxiliary views by default
        AppUtils.hideView(contentView.findViewById(R.id.fab_menu));
        // Both buttons start hidden and are shown below only when their condition holds.
        AppUtils.hideView(contentView.findViewById(R.id.close_arrow));

        // Configure the expand/collapse button
        ImageButton expandButton = (ImageButton)
                contentView.findViewById(R.id.fab_menu);

        if (expandButton != null) {
            try {
                if (this.showTopButton)
                    AppUtils.showView(expandButton);

                // The icon is set even when the button stays hidden, so it matches expanded if the
                // button is shown later.
                updateExpandIcon(activity);

                expandButton.setOnClickListener((v) -> onExpandClicked(activity, v));
            } catch (Exception e) {
                // Ignore
            }
        }

        // Configure the close button
        ImageButton closeButton = (ImageButton)
                contentView.findViewById(R.id.close_arrow);

        if (closeButton != null) {
            // The close button appears only in full screen.
            if (fullScreen)
                AppUtils.showView(closeButton);
            else
                AppUtils.hideView(closeButton);

            closeButton.setOnClickListener((v) -> onCloseButtonClick(v));
        }

        // Register cancel callback
        dialog.setOnCancelListener((dialog) -> onDismissed(dialog));
    }

    /** Closes the dialog. */
    private void onCloseButtonClick(View v) {
        try {
            dismissDialog();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Selects the item described by the given entry.
     * <p>
     * Only regular files are selected; the full path is used for the
     * file and history tabs when enabled in the settings. The selection
     * listener decides whether the dialog closes.
     * </p>
     *
     * @param adapter the adapter managing the list
     * @param entry   the file record to select
     * @return true if the item was selected successfully
     */
    private boolean selectItem(com.alvario.easyview.recyclerview.FileListView adapter,
                               FileRecord entry) {
        try {
            // Reset first, so it stays empty for a null entry, a directory or an exception. It
            // keeps the path when the listener declines.
            selectedPath = "";

            // Verify the entry is valid
            if (entry == null) return false;

            // Check that it is a file
            StorageEntry fileSource =
                    new StorageEntry(getActivity(), entry.getFirstSegment());
            // Directories are never selected; for them the method falls through to false.
            boolean isRegularFile = !fileSource.isDirectory();

            String path = entry.toString();

            if (isRegularFile) {
                // Resolve the full path for file menus
                if ((adapter != null) && ((adapter.getMode() == MenuTab.MENU_TAB_FILE.getValue() ||
                        adapter.getMode() == MenuTab.MENU_TAB_HISTORY.getValue())) &&
                        MyApp.settings.isShowFilePath()) {
                    path = entry.getPathString();
                }

                selectedPath = path;

                // Callback for selection events
                if (selectionListener != null && selectionListener.onItemSelected(path)) {
                    dismissDialog();
                    return true;
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        return false;
    }

    /** Handles expand/collapse button click. */
    private void onExpandClicked(AppCompatActivity activity, View v) {
        try {
            // Flipped before the adapter call; the icon is then refreshed from the new value.
            expanded = !expanded;

            adapter.setExpanded(expanded);

            updateExpandIcon(activity);

        } catch (Exception e) {
            // Ignore
        }
    }

    /** Handles dialog cancellation. */
    private void onDismissed(DialogInterface dialog) {
        // Cancellation reports onClosed only; no path is passed.
        try {
            if (this.selectionListener != null)
                this.selectionListener.onClosed();
        } catch (Exception e) {
            // Ignore
        }
    }

    /** Updates the expand/collapse icon to reflect the current state. */
    protected void updateExpandIcon(AppCompatActivity activity) {
        try {
            ListBinder.setIconById(activity, R.id.fab_menu, this.expanded);
        } catch (Exception e) {
            // Ignore
        }
    }

    // -----------------------------------------------------------------------
    // Inner classes
    // -----------------------------------------------------------------------

    /**
     * Callback interface for item click events on this dialog's list.
     */
    public abstract static class ItemClickListener {
        /** Called when a list item is clicked. */
        public abstract boolean onItemClick(com.alvario.easyview.recyclerview.FileListView adapter,
                                            View view, String path, int index, long position);
    }

    /**
     * Callback interface for item selection and dialog closure events.
     */
    public abstract static class SelectionListener {
        /** Called when an item is selected. Return true to close the dialog. */
        public abstract boolean onItemSelected(String path);

        /** Called when the dialog is closed. */
        public void onClosed() {
        }
    }

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    /**
     * Convenience constructor using the default dialog and item layouts.
     *
     * @param activity          the host activity
     * @param layoutColumns     the menu tab mode
     * @param titleRes          the title string resource
     * @param theme             the theme style for the dialog
     * @param showTopButton     whether the expand/collapse button is visible
     * @param expanded          the initial expansion state
     * @param selectionListener the callback listener (may be null)
     */
    public BaseListDialog(
            AppCompatActivity activity,
            int layoutColumns,
            int titleRes,
            ThemeStyle theme,
            boolean showTopButton,
            boolean expanded,
            final SelectionListener selectionListener) {
        // Uses dialog_tree for the dialog and row_dialog for each row.
        this(
                activity,
                R.layout.dialog_tree,
                R.layout.row_dialog,
                layoutColumns,
                titleRes,
                theme,
                showTopButton,
                expanded,
                selectionListener
        );
    }
}
