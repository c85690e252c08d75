/*
 * Shows a dialog that lists the visible items from MyApp.app.copyPages, with buttons to add an
 * entry or open an import dialog, and a long-press menu per row to edit, download, hide or delete
 * it. The constructor stores the callback and filter, closes the cache databases, then setupViews
 * wires the buttons, adapter and lifecycle callback, creates the dialog and sets its content.
 * refreshItemsFor fills the list on every show and again after an add, a confirmed import, an
 * edit, a hide or a delete, wrapping each load between a delayed progress message and a close
 * message. selectedIndex, found by name from the filter, drives both the initial scroll and the
 * row highlight. Cancelling the dialog calls the callback's onConfirm.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import loader.GlideLoader;

import app.config.AppUtils;
import app.files.FileUtils;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import app.viewer.CacheManager;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;

import opds.DictionaryItem;
import opds.FeedEntry;
import opds.OpdsClient;

import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists dictionary items with add, import, edit, download, hide and delete actions.
 */
public class ItemListDialog2 extends BaseDialog2 {
    /**
     * Passed to the base constructor so the dialog is built with this style.
     */
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    /**
     * May be null; onDismiss checks it before use.
     */
    private final ItemListCallback callback;

    /**
     * Taken from the RecyclerView in setupViews, then replaced by setColumnCount when the view has
     * no manager.
     */
    protected LinearLayoutManager layoutManager;
    private ItemAdapter adapter = null;
    private RecyclerView recyclerView = null;
    /**
     * Starts at 1 and changes only in setColumnCount; its value goes to the manager constructor
     * and setOrientation.
     */
    private int columnCount = 1;
    /**
     * Stays -1 while the filter is empty, so no row's adapter position equals it and no row is
     * drawn selected.
     */
    private int selectedIndex = -1;
    /**
     * Read with isEmpty in refreshItemsFor, so it must not be null; the two-argument constructor
     * passes an empty string.
     */
    private String filter = "";

    // Called when the dialog is cancelled.
    public static abstract class ItemListCallback {
        /**
         * The default does nothing; subclasses override it to react when the cancel listener
         * fires.
         */
        public void onConfirm() {}
    }

    /**
     * An empty filter means refreshItemsFor never looks up a selected row.
     */
    public ItemListDialog2(AppCompatActivity act, ItemListCallback callback) {
        this(act, "", callback);
    }

    public ItemListDialog2(AppCompatActivity act, final String filter, ItemListCallback callback) {
        super(act, R.layout.dialog_opds_list, R.id.dialog_top_layout, THEME, true, false, false);

        // Set before the views are wired; onShown and onDismissed also hide the keyboard
        // explicitly.
        getDialog().softInputVisible = false;

        // Prepare.
        this.callback = callback;
        this.filter = filter;
        // Reset so no row is highlighted until refreshItemsFor finds the filter's match.
        this.selectedIndex = -1;

        // Clear databases.
        CacheManager.closeDatabases();

        // Setup.
        setupViews(act);
    }

    /**
     * Order matters: listeners and the adapter are attached first, then the lifecycle and cancel
     * callbacks, and only then createDialog and setContentView.
     */
    public void setupViews(final AppCompatActivity act) {
        // Each button is optional; a layout without one simply gets no listener.
        final ImageButton btn = getRootView().findViewById(R.id.close_button);
        if (btn != null) {
            btn.setOnClickListener(v -> onCloseClick(v));
        }

        View btn1 = getRootView().findViewById(R.id.button_add);
        if (btn1 != null) {
            btn1.setOnClickListener(v -> onAddClick(act, v));
        }

        View btn2 = getRootView().findViewById(R.id.button_import);
        if (btn2 != null) {
            btn2.setOnClickListener(v -> onImportClick(act, v));
        }

        // Unlike the buttons, the RecyclerView is not null-checked, so the layout must contain it.
        recyclerView = getRootView().findViewById(R.id.list_recycler_view);
        // Null when the layout declares no manager; the cast requires a LinearLayoutManager
        // otherwise.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        adapter = new ItemAdapter(R.layout.item_layout_opds_website);
        recyclerView.setClipToPadding(false);
        recyclerView.setAdapter(adapter);

        // With the field already at 1, this call only installs a layout manager if none exists. setOrientation
        // is skipped because the count has not changed.
        setColumnCount(columnCount);

        // onShown runs on every show, so the list is reloaded each time and picks up changes made
        // elsewhere.
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                getDialog().hideSoftKeyboard(act);

                try {
                    // The header background is only applied to cancelable dialogs; any failure
                    // here is ignored so the list still loads.
                    if (isCancelable()) {
                        AppUtils.setBackgroundResTagged(getRootView().findViewById(R.id.dialog_button_layout), R.drawable.shape_picker_header);
                    }
                } catch (Exception ex) {
                }

                refreshItemsFor(act);
            }

            @Override
            public void onDismissed() {
                getDialog().hideSoftKeyboard(act);
            }
        });

        // The cancel listener is installed before createDialog so cancelling routes to onDismiss
        // and then callback.onConfirm.
        setCancelListener((dialog) -> onDismiss(dialog)).createDialog();

        setContentView();
    }

    /**
     * Keeps the first visible row in view while the manager is created or reoriented; before
     * setupViews assigns the RecyclerView it does nothing.
     */
    public void setColumnCount(int columnCount) {
        if (recyclerView == null) {
            return;
        }
        // The index is read before any manager is created or changed and passed back to scrollToPosition at the
        // end. It stays 0 when there was no manager.
        int index = 0;
        if (recyclerView.getLayoutManager() != null) {
            index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (this.layoutManager == null) {
            // A new manager is built with the argument, not the field, so its count matches the
            // request even though the field is only updated below.
            this.layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), columnCount,false);
            recyclerView.setLayoutManager(this.layoutManager);
        }

        // setOrientation is called only on a real change, so repeating the same count does nothing beyond scrollToPosition.
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            // Example: field 1, call with 2, so the field becomes 2 and setOrientation(2) runs; a
            // second call with 2 skips this block.
            this.layoutManager.setOrientation(columnCount);
        }

        recyclerView.scrollToPosition(index);
    }

    /**
     * Closes the dialog.
     */
    private void onCloseClick(View v) {
        // Any failure while closing is swallowed.
        try {
            this.close();
        } catch (Exception ex) {
        }
    }

    private void onAddClick(final AppCompatActivity activity, View v) {
        try {
            // A null item is passed here, whereas the edit menu passes the row's item.
            CatalogEditDialog dialog = new CatalogEditDialog(activity, null, new CatalogEditDialog.EditCallback() {
                @Override
                public boolean canDismiss() {
                    // The list reloads when the edit dialog asks whether it may close, and
                    // returning true lets it close.
                    refreshItemsFor(activity);
                    return true;
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    private void onImportClick(final AppCompatActivity activity, View v) {
        try {
            ItemListDialog3 dialog = new ItemListDialog3(activity, new ItemListDialog3.ChangeListener() {
                @Override
                public boolean onToggle(boolean extensionId) {
                    // The list reloads only when the import dialog reports true.
                    if (extensionId) {
                        refreshItemsFor(activity);
                    }
                    return true;
                }
            });
            dialog.show();
        } catch (Exception ex) {
        }
    }

    private void onDismiss(DialogInterface dlg) {
        try {
            // Callback.
            if (callback != null) {
                // Exceptions from the callback are swallowed so the dismissal itself is not
                // interrupted.
                callback.onConfirm();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the raw list from MyApp.app.copyPages unchanged; refreshItemsFor casts each element
     * to DictionaryItem.
     */
    private List loadItems(Context context) {
        List score = MyApp.app.copyPages(context);
        return score;
    }

    private void refreshItemsFor(final AppCompatActivity act) {
        try {
            // The progress message is sent with a delay of 500; the finally block sends the close
            // message on every path, including the early return and exceptions.
            MessageDispatcher.sendDelayedMessage(act.getApplicationContext(), getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY, 500);

            List file_list = this.loadItems(act);
            // A null list empties the adapter but leaves selectedIndex as it was.
            if (file_list == null) {
                adapter.clearItems();
                return;
            }

            // Exclude hidden.
            List file_list_filtered = new ArrayList();
            for (Object d : file_list) {
                // An element that is not a DictionaryItem throws here, the exception is swallowed
                // and the adapter keeps its previous rows.
                if (((DictionaryItem)d).isVisible()) {
                    file_list_filtered.add(d);
                }
            }

            // Highlighted index.
            if (!filter.isEmpty()) {
                // The match is looked up in the visible list, after hidden items are removed.
                selectedIndex = MyApp.app.indexOfItemByName(file_list_filtered, filter);
            }

            // Passing true makes the adapter call notifyDataSetChanged.
            adapter.setItems(file_list_filtered, true);
            // Scrolls to the filter's match, or to the value left from a previous load.
            recyclerView.scrollToPosition(selectedIndex);
        } catch (Exception ex) {
        } finally {
            MessageDispatcher.sendMessage(act.getApplicationContext(), getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    // -------------------------------------------------------------------------------
    // Adapter
    // -------------------------------------------------------------------------------

    public class ItemAdapter extends RecyclerView.Adapter {
        /**
         * Every row is inflated from this single layout.
         */
        private final int layoutRes;
        /**
         * setItems copies the element references into this list, so later changes to the caller's
         * list do not alter the rows.
         */
        private final List items = new ArrayList();

        public ItemAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        // Opens the clicked item.
        private void onItemClick(DictionaryItem item, View v) {
            try {
                FileBrowserDialog dialog = new FileBrowserDialog(ItemListDialog2.this.getActivity(), item, new FileBrowserDialog.DismissCallback() {});
                dialog.show();
            } catch (Exception ex) {
            }
        }

        /**
         * Notifies only when something was actually removed, so clearing an empty list triggers no
         * redraw.
         */
        public void clearItems() {
            if (!items.isEmpty()) {
                items.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns null for any out-of-range index, such as -1 when a holder has no adapter
         * position, which makes bindItemView return early.
         */
        public DictionaryItem getItem(int index) {
            try {
                if (index >= 0 && index < items.size()) {
                    return (DictionaryItem) items.get(index);
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int personal) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);
            return new ItemViewHolder(v);
        }

        /**
         * With update false the caller must notify the adapter itself.
         */
        public void setItems(List list, boolean update) {
            this.items.clear();
            this.items.addAll(list);
            if (update) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            // Safe only because onCreateViewHolder always returns an ItemViewHolder.
            bindItemView((ItemViewHolder)holder1, position);
        }

        // Bind.
        public void bindItemView(final ItemViewHolder holder, final int pos) {
            // Binds icon, title, summary, highlight, click and long-click for one row; any
            // exception is swallowed and leaves the row partly bound.
            try {
                // Lookup, highlight and the later download refresh all use holder.getAdapterPosition(), not the pos
                // argument.
                final int holderPos = holder.getAdapterPosition();

                // Cache references to the ImageView and TextViews
                final ImageView imageLogo = holder.getIconView();
                final TextView name = holder.getTitleView();
                final TextView desc = holder.getSubtitleView();
                // Rows whose layout lacks any of these views are left unbound; the container is
                // not checked.
                if (imageLogo == null || name == null || desc == null) {
                    return;
                }

                // Item object.
                final DictionaryItem item = getItem(holderPos);
                if (item == null) {
                    return;
                }

                // Set content.
                applyBackgroundTo(ItemListDialog2.this.getActivity(), holder.getContainerView());

                // item selection.
                holder.getContainerView().setSelected(holderPos == selectedIndex);

                // Set icon
                final Context context = holder.getContainerView().getContext();
                // The logo path comes from the item's URL and id; if no valid file exists there,
                // the default icon is shown instead of starting a load.
                String logo_path = OpdsClient.getLogoPath(context, item.getUrl(), item.getId());
                if (FileUtils.isValidFile(context, logo_path)) {
                    var options_logo = GlideLoader.getOptions(false);
                    // The default icon also serves as Glide's fallback for this request.
                    var request_logo = GlideLoader.load(context, logo_path, R.drawable.icon_opds);
                    request_logo.apply(options_logo).into(imageLogo);
                } else {
                    AppUtils.setImageRes(imageLogo, R.drawable.icon_opds);
                }

                AppUtils.setText(name, item.getTitle());
                AppUtils.setText(desc, item.getSummary());

                // On click.
                holder.getContainerView().setOnClickListener(v -> onItemClick(item, v));

                // Context menu.
                holder.getContainerView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            // Build.
                            final List <String> item_list = new ArrayList <String>();
                            item_list.add(AppUtils.getStringRes(context, R.string.set_dictionary_manage_edit));
                            item_list.add(AppUtils.getStringRes(context, R.string.set_dictionary_manage_download));
                            item_list.add(AppUtils.getStringRes(context, R.string.set_dictionary_manage_hide));
                            item_list.add(AppUtils.getStringRes(context, R.string.set_dictionary_manage_delete));

                            // Show dialog.
                            AppUtils.showDialogList(holder.getContainerView(), item_list, new AppUtils.ItemSelectListener() {
                                @Override
                                public boolean onItemSelected(int index) {
                                    try {
                                        if (index == 0) {
                                            // Edit
                                            CatalogEditDialog dialog = new CatalogEditDialog(getActivity(), item, new CatalogEditDialog.EditCallback() {
                                                @Override
                                                public boolean canDismiss() {
                                                    // Reloads the list, then leaves the dismiss decision
                                                    // to the base callback.
                                                    refreshItemsFor(ItemListDialog2.this.getActivity());
                                                    return super.canDismiss();
                                                }
                                            });
                                            dialog.show();
                                        } else if (index == 1) {
                                            // Download
                                            OpdsClient opds = new OpdsClient();
                                            // On success the feed's icon becomes the item's link,
                                            // the item is saved through addFavorite, its cached
                                            // data is purged and only this row is redrawn; errors
                                            // are ignored.
                                            opds.loadFeed(context, item.getUrl(), item.getId(), new OpdsClient.LoadCallback() {
                                                @Override
                                                public void onResult(FeedEntry root) {
                                                    item.setLink(root.icon);
                                                    MyApp.app.addFavorite(context, item);
                                                    CacheManager.purge(context, item.getUrl());
                                                    // Uses the position captured when the row was bound,
                                                    // which may differ if the list changed since.
                                                    adapter.notifyItemChanged(holderPos);
                                                    MessageDispatcher.showResourceMessage(context, LogFilter.SYSTEM, R.string.view_page_preview, false);
                                                }
                                                @Override
                                                public void onError(String error_string) {
                                                }
                                            });
                                        } else if (index == 2) {
                                            // Hide
                                            item.setVisible(false);
                                            MyApp.app.addFavorite(context, item);

                                            // Update list.
                                            refreshItemsFor(ItemListDialog2.this.getActivity());
                                        } else if (index == 3) {
                                            // Delete
                                            AlertDialog.Builder dlg = ThemeUtils.createDialogBuilder(context);
                                            // Deletion happens only after this confirmation; the
                                            // message shows the title in brackets above the
                                            // resource text.
                                            dlg.setMessage("[" + item.getTitle() + "]\n" + AppUtils.getStringRes(context, R.string.set_dictionary_manage_delete_message));
                                            dlg.setPositiveButton(R.string.button_ok, (dialog, which) -> applyMenuChoice(context, item, dialog, which));
                                            dlg.setNegativeButton(R.string.button_no, (dialog, which) -> ignoreMenuChoice(dialog, which));
                                            ThemeUtils.showDialog(context, dlg);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // Returning true for every index, including unknown ones,
                                    // signals the selection was handled.
                                    return true;
                                }
                                // Removes the item by key, deletes its files and cached data by
                                // URL, then reloads the list so the row disappears.
                                private void applyMenuChoice(final Context context, DictionaryItem item, DialogInterface dlg, int which) {
                                    MyApp.app.removeFavorite(context, item.getKey());
                                    MyApp.app.deleteDictionaryFiles(context, item.getUrl());
                                    CacheManager.purge(context, item.getUrl());

                                    // Update list.
                                    refreshItemsFor(ItemListDialog2.this.getActivity());
                                }
                                // Declining the confirmation changes nothing.
                                private void ignoreMenuChoice(DialogInterface dlg, int which) {
                                }
                            });
                        } catch (Exception ex) {
                        }
                        // Consumes the long press so a click does not follow.
                        return true;
                    }
                });
            } catch (Exception ex) {
            }
        }

        // ViewHolder class
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * These fields are null when the row layout lacks the matching id; bindItemView checks
             * the icon and text views.
             */
            private final ImageView iconView;
            private final TextView titleView;
            private final TextView subtitleView;

            private final ViewGroup container;

            // Provide references to the views for each data item
            public ItemViewHolder(View v) {
                super(v);

                // Click handlers, selection and background are all applied to this container
                // rather than the root view.
                container = (ViewGroup) v.findViewById(R.id.layout_container);
                iconView = (ImageView) v.findViewById(R.id.item_icon);
                titleView = (TextView) v.findViewById(R.id.item_title);
                subtitleView = (TextView) v.findViewById(R.id.item_summary);
            }

            public ViewGroup getContainerView() {
                return container;
            }

            public ImageView getIconView() {
                return iconView;
            }

            public TextView getTitleView() {
                return titleView;
            }

            public TextView getSubtitleView() {
                return subtitleView;
            }
        }
    }
}
