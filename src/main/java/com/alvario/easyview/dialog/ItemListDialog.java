package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.viewer.option.ActionCommand;
import app.reader.settings.LogFilter;
import app.reader.settings.PageType;
import app.theme.ThemeStyle;
import app.viewer.KeyBindings;
import app.viewer.KeyBindings.KeyBinding;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

// Dialog for managing a list of key bindings
public class ItemListDialog extends BaseDialog2 {

    // Listener for dialog response
    public static abstract class ContentListener {
        public boolean onToggled(boolean changed) {return false;}
    }

    // Dialog theme
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    // Key storage
    private final KeyBindings itemStore;
    /**
     * Holds KeyBinding entries sorted by key; adapter positions index straight into this list.
     */
    private final List items = new ArrayList();
    /**
     * Set by any successful add, edit or remove, and reported once when the dialog is dismissed.
     */
    private boolean changed = false;

    // Callback function
    private final ItemListDialog.ContentListener listener;

    // Views
    private RecyclerView recyclerView = null;
    private ItemListDialog.ItemAdapter adapter = null;
    private TabLayout tabLayout = null;

    // Current view content type
    private PageType contentType = PageType.TEXT;

    // Constructors
    public ItemListDialog(AppCompatActivity activity, PageType contentType, ItemListDialog.ContentListener listener) {
        super(activity, R.layout.dlg_item_list, 2131297455, theme,  true, true, false);
        getDialog().setWrapContent(false);
        // Save listener
        this.listener = listener;
        // Save the default view
		try { this.contentType = contentType; } catch (Exception e) { }
        // Load initial set of key bindings
        itemStore = new KeyBindings(contentType); reloadItems(false);
        // Setup default views, for header and list presentation
        setupViews(activity);
        // Set default tab
        int tab = (this.contentType == PageType.IMAGE) ? 1 : 0;
        try {
            TabLayout.Tab tabs = this.tabLayout.getTabAt(tab);
            if (tabs != null) tabs.select();
        } catch (Exception e) { }
        // Report whether anything was changed when dismissed
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onDismissed() {
                // The listener hears false when nothing was saved; its exceptions are swallowed so
                // dismissal still completes.
                try { if (listener != null) listener.onToggled(changed); } catch (Exception e) { }
                super.onDismissed();
            }
        });
        // Build the dialog
        buildDialog();
        // Show the prompt
        setContentView();
    }

    // Setup subviews
    private void setupViews(AppCompatActivity activity)
    {
        try {
            // Setup the custom add view
            View button = getRootView().findViewById(R.id.item_add);
            if (button != null) {
                button.setOnClickListener(v -> onAddClick(activity, v));
                // Tint the icon based on theme
                if (!isLightMode()) AppUtils.setImageTint( ((ImageView)button), androidx.core.content.ContextCompat.getColor(activity, R.color.color_dark) );
              }
            // Tab rows
            this.tabLayout = (TabLayout)getRootView().findViewById(R.id.tab_layout);
            this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) { }
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    PageType type = (tab.getPosition()==0) ? PageType.TEXT : PageType.IMAGE;
                    // Update display type
                    contentType = type;
                    // Refresh display based on type
                    reloadItems();
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) { }
            });
            // List-view
            recyclerView = (RecyclerView) getRootView().findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                // Setup the recycler view
                adapter = new ItemListDialog.ItemAdapter();
                recyclerView.setAdapter(adapter);
                // Turn off layout transitions
                try { recyclerView.setAnimation(null); recyclerView.setItemAnimator(null); } catch (Exception ex) { }
                // Enforce vertical / linear-layout
                try { setupLayoutManager(recyclerView, LinearLayoutManager.VERTICAL); } catch (Exception ex) { }
            }
        } catch (Exception ex) {  }
    }

    // When the add button is clicked
    private void onAddClick(AppCompatActivity activity, View view)
    {
        showAddDialog(activity);
    }

    // List adapter for the key bindings
    public class ItemAdapter extends RecyclerView.Adapter {
        // Number of items in list
        @Override
        public int getItemCount() { return items.size(); }
        // How an item is displayed
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { bindItem((ItemViewHolder)holder, position); }
        // Create Viewholder

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_word, parent, false);
            return new ItemViewHolder(view);
        }
        public void bindItem(ItemViewHolder holder, int position) {
            try {
                // The row is read when the item is bound; the click handlers read the holder's
                // position again when clicked, so they act on the current position.
                int row = holder.getAdapterPosition();
                // Out-of-range rows are left unbound instead of throwing.
                if (row >= 0 && row < items.size()) {
                    getDialog().applyBackgroundTo(getActivity(), ((ItemViewHolder)holder).getActionsContainer());

                    // Use position to get the KeyBinding
                    KeyBinding item = (KeyBinding)items.get(row);

                    // Display the key code
                    AppUtils.setText(((ItemViewHolder)holder).getTitleView(), "" + item.keyCode);
                    // Set the key-description
                    AppUtils.setText(((ItemViewHolder)holder).getSubtitleView(), item.label);

                    // Set the command description
                    AppUtils.setTextFromArray(getActivity(), holder.getValueView(), R.array.key_commands, item.action.getIndex());

                    // Add event handling
                    View.OnClickListener handler = v -> { int pos = holder.getAdapterPosition(); if (pos >= 0) onEditClick(pos, item, v); };

                    // Edit if clicked on subviews
                    ((ItemViewHolder)holder).getTitleView().setOnClickListener( handler );
                    ((ItemViewHolder)holder).getSubtitleView().setOnClickListener( handler );
                    ((ItemViewHolder)holder).getValueView().setOnClickListener( handler );
                    // Toggle delete icon
                    AppUtils.toggleGone(holder.getDivider(), !item.locked);
                    // Delete when the delete icon is clicked
                    ((ItemViewHolder)holder).getDivider().setOnClickListener( v -> { int pos = holder.getAdapterPosition(); if (pos >= 0) onRemoveClick(pos, item, v); } );
                }
            }
            catch (Exception ex) { }
        }
        // When an edit link is triggered
        private void onEditClick(int position, KeyBinding item, View view) { showEditDialog(getActivity(), position, item); }
        // When a delete link is triggered
        private void onRemoveClick(int position, KeyBinding item, View view) { showRemoveDialog(getActivity(), position, item); }
        // Setup viewholder
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView, subtitleView, valueView;
            private final View divider;
            private final ViewGroup actionsContainer;
            public ItemViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.item_title1);
                subtitleView = (TextView) view.findViewById(R.id.item_title2);
                valueView = (TextView) view.findViewById(R.id.item_value);
                divider = (View) view.findViewById(R.id.item_menu);
                // For holding any extended actions
                actionsContainer = (ViewGroup) view.findViewById(R.id.item_actions_container);
            }
            public TextView getValueView() {
                return valueView;
            }
            public ViewGroup getActionsContainer() {
                return actionsContainer;
            }
            public View getDivider() {
                return divider;
            }
            public TextView getTitleView() {
                return titleView;
            }
            public TextView getSubtitleView() {
                return subtitleView;
            }
        }
    }

    // When a delete item is confirmed
    private void onRemoveConfirmed(int position, DialogInterface d, int which)
    {
        try {
            // Remove key from list
            if (KeyBindings.removeBinding(items, position)) {
                // Mark as changed
                this.changed = true;
                // Save the updated list
                KeyBindings.saveBindings(contentType, items);
                // Remove the item from view
                notifyItemRemovedAt( position );
            }
        }
        catch (Exception ex) { }
    }
    private static void onRemoveCancelled(DialogInterface dialog, int which)
    {
    }

    // Key add dialog
    private void showAddDialog(Context context)
    {
        try {
            // Open the key edit dialog for a new binding
            KeyEditDialog dialog = new KeyEditDialog(getActivity(), contentType, new KeyEditDialog.ResultListener() {
                @Override
                public void onResult(KeyEditDialog dlg, int keyCode, String keyLabel, ActionCommand action) {
                    // Add to list
                    if (KeyBindings.addBindingToList(items, keyCode, action, keyLabel)) {
                        // Update changed flag
                        changed = true;
                        // Immediately save settings
                        KeyBindings.saveBindings(contentType, items);

                        // The row is looked up by key code after adding, not assumed; a negative
                        // index skips the refresh.
                        int row = KeyBindings.indexOfKey(items, keyCode);
                        // Update the view at the new position
                        if (row >= 0) {
                            notifyItemChangedAt(row);
                        }
                     } else {
                       // Failed to add item
                       return;
                    }
                    // Pass to parent
                    super.onResult(dlg, keyCode, keyLabel, action);
                }
            });
            // Show the dialog
            dialog.show();
         } catch (Exception ex) { }
    }

    // Delete prompt
    private void showRemoveDialog(Context context, int position, KeyBinding item)
    {
        try {
            if (item != null && item.locked == false) {
                String title = AppUtils.getStringAt(context, R.array.key_commands, item.action.getIndex());
                // For key code 24 labelled "Vol up" the message starts "24 ː Vol up", then the
                // command name, a blank line and the hint.
                String msg = item.keyCode + " \u02D0 " + item.label + "\n" + title + "\n\n" + AppUtils.getStringRes(context, R.string.msg_key_remove_hint);
                AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
                builder.setMessage(msg)
                        .setPositiveButton(R.string.menu_remove, (dialog, which) -> { onRemoveConfirmed(position, dialog, which); } )
                        .setNegativeButton(R.string.menu_cancel, (dialog, which) -> { onRemoveCancelled(dialog, which); } )
                        ;
                // Use shared theme utilities to show the dialog
                ThemeUtils.showDialog(context, builder);
            } else {
                // Missing or locked item
                MessageDispatcher.showResourceMessage(context, LogFilter.ERROR, R.string.msg_key_item_locked, false);
            }
        }
        catch(Exception e) { }
    }

    // Key edit dialog
    private void showEditDialog(Context context, int position, KeyBinding item)
    {

        // Send to add if requested
        if (item == null || item.keyCode <= 0) { showAddDialog(context); return; }

        try {
            // Open the key edit dialog for the existing binding
            KeyEditDialog dialog = new KeyEditDialog(getActivity(), contentType, item, new KeyEditDialog.ResultListener() {
                @Override
                public void onResult(KeyEditDialog dlg, int keyCode, String keyLabel, ActionCommand action) {
                    // Update in list
                    if (KeyBindings.updateBinding(items, position, keyCode, action, keyLabel)) {
                        // Update changed flag
                        changed = true;
                        // Immediately save settings
                        KeyBindings.saveBindings(contentType, items);
                        // Refresh the edited row
                        notifyItemInsertedAt( position );
                    }  else {
                        // Failed to update item
                        return;
                    }
                    // Pass to parent
                    super.onResult(dlg, keyCode, keyLabel, action);
                }
            });
            // Show the dialog
            dialog.show();
         } catch (Exception ex) { }
    }

    // Setup the layout manager for the list view
    private void setupLayoutManager(ViewGroup container, int scroll_direction) {
        try {
            // An existing manager is reused; a manager of another type throws here and the layout
            // is left unchanged.
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (manager == null) {
                // Created with the requested direction and no reverse layout.
                manager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), scroll_direction, false /* reverse layout */);
            }
            manager.setOrientation(scroll_direction);
            recyclerView.setLayoutManager(manager);
        } catch (Exception ex) { }
    }

    // Update view
    private void reloadItems() { reloadItems(true); }

    // Reload key bindings
    private void reloadItems(boolean notify)
    {
        // If loading throws, the list keeps its previous contents because clearing comes after the
        // load.
        try {
            // Load key bindings for key type
            itemStore.loadBindingsFrom(contentType);

            // Cleared and refilled in place because the adapter holds this same list object.
            items.clear();
            items.addAll(itemStore.getBindings());
            // Sort by key
            KeyBindings.sortList(items);

            if (notify) notifyDataChanged();
        } catch (Exception ex) { }
    }

    // Wrapper functions
    private void notifyDataChanged() {
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception ex) { }
    }
    /**
     * These wrappers do nothing while the adapter is null and swallow adapter errors.
     */
    private void notifyItemInsertedAt(int position)
    {
        try {
            if (adapter != null) adapter.notifyItemChanged(position);
        } catch (Exception ex) { }
    }
    private void notifyItemChangedAt(int position)
    {
        try {
            if (adapter != null) adapter.notifyItemInserted(position);
        } catch (Exception ex) { }
    }
    private void notifyItemRemovedAt(int position)
    {
        try {
            if (adapter != null) adapter.notifyItemRemoved(position);
        } catch (Exception ex) { }
    }
}
