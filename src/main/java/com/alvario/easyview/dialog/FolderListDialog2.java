/*
 * Lets the user keep a list of folder paths stored one per line in the file named by the
 * folder-list setting. The constructor loads and sorts those lines into folders, wires the close
 * and add buttons, and sets up a RecyclerView whose FolderAdapter reads folders directly. Adding
 * goes through an InputDialog2 and removing through a confirmation dialog. Both rewrite the whole
 * file from folders, set changed, and notify the adapter of the one row affected. When the dialog
 * is dismissed, the FolderListener learns whether anything changed.
 */
package com.alvario.easyview.dialog;

import app.files.FileRecord;
import app.files.FileUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.config.AppUtils;
import app.config.StorageHelper;

import app.viewer.FeatureGate;
import app.viewer.ThemeUtils;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;

public class FolderListDialog2 extends BaseDialog2 {
    
    
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    
    private final FolderListener listener;
    private final String rootPath;
    
    private final int itemLayout = R.layout.recycler_folder_item;
    
    
    /**
     * Backing list for both the adapter and the stored file; it is sorted as loaded, and later
     * additions are appended at the end rather than re-sorted.
     */
    private final List<String> folders = new ArrayList<>();
    
    
    protected LinearLayoutManager layoutManager;
    private RecyclerView recyclerView = null;
    private FolderAdapter adapter = null;
    private int spanCount = 1;
    /**
     * Set by any add or removal and never cleared, so it tells the listener whether the list
     * changed at any time while this dialog was open.
     */
    private boolean changed = false;
    
    
    
    public FolderListDialog2 (AppCompatActivity a, FolderListener listener) {
        super(a, R.layout._dialog_manage_folders, R.id.dlg_main, THEME, true, true);
        
        this.listener = listener;
        
        rootPath = MyApp.settings.getFolderListPath();
        // A null result leaves the list empty.
        List<String> lines = FileUtils.readLines(a, rootPath);
        if (lines != null) {
            AppUtils.sortStrings(lines, true);
            folders.addAll(lines);
        }
        
        
        View btn = getRoot().findViewById(R.id.btn_dlg_close);
        if (btn != null)
            btn.setOnClickListener(v -> onCloseClick(v));
        
        btn = getRoot().findViewById(R.id.btn_add);
        if (btn != null)
            btn.setOnClickListener(v -> onAddClick(a, v));
        
        
        setUpRecycler(a);

        
        // The listener hears about changes before the base dismiss handling runs; its exceptions
        // are dropped so super.onDismissed still runs.
        setCallback(new ThemedDialog.LifecycleCallback() {
                @Override
                public void onDismissed() {
                    try {
                        if (listener != null)
                            listener.onFolderChanged(FolderListDialog2.this, changed);
                    }
                    catch (Exception e) {}
                    
                    super.onDismissed();
                }
        });
        
        buildDialog();
        setContentView();
    }
            
    
    
    private void addFolder(final AppCompatActivity activity) {
        try {
            InputDialog2 dlg = new
                InputDialog2(activity, DialogHost.ffFolder, "", false, new FileChooserListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        super.onCancel(dialog);
                    }
                    
                    @Override
                    public boolean onItemChosen(DialogInterface d, String path) {
                        
                        // Returns false only when access is not granted or the path does not
                        // parse; every other outcome, including a duplicate folder or an error
                        // while saving, returns true.
                        boolean success = FeatureGate.ensureAccess(activity);
                        if (!success)
                            return false;
                        
                        try {
                            FileRecord fr = FileRecord.parse(path);
                            if (fr == null)
                                return false;
                            
                            // Only the first segment of the parsed path is stored, after
                            // StorageHelper.resolvePath. It is appended only if no stored folder
                            // matches, so the index found afterwards is the last row; a match
                            // leaves the list and file untouched.
                            String folder = StorageHelper.resolvePath(activity, fr.getFirstSegment());
                            if (!containsFolder(activity, folder)) {
                                changed = true;
                                folders.add(folder);
                                FileUtils.writeLinesFile(rootPath, folders);
                                
                                int i = indexOfFolder(activity, folder);
                                if (i >= 0)
                                    adapter.notifyItemInserted(i);
                            }
                        }
                        catch (Exception e) {}
                        
                        return true;
                    }
            });
            
            // The input dialog is shown compact and without its side list.
            dlg.compact = true;
            dlg.hideSideList();
            dlg.show();
        }
        catch (Exception e) {}
    }
    
    
    
    private boolean containsFolder (Context a, String target) {
        return (indexOfFolder(a, target) >= 0);
    }
    
    /**
     * Matching ignores case and a trailing slash. The target is parsed as a FileRecord and its
     * first segment resolved, each stored folder is resolved directly, and both get a trailing
     * slash and are lower-cased. For example, stored Books/ and target books compare equal if
     * resolvePath returns them unchanged. An unparseable target or any exception gives -1.
     */
    private int indexOfFolder (Context a, String target) {
        try {
            FileRecord fr = FileRecord.parse(target);
            if (fr == null)
                return -1;
            
            String folder1 = AppUtils.withTrailingSlash(StorageHelper.resolvePath(a, fr.getFirstSegment())).toLowerCase();
            for (int i = 0; i < folders.size(); i++) {
                String folder2 = AppUtils.withTrailingSlash(StorageHelper.resolvePath(a, folders.get(i))).toLowerCase();
                if (folder2.equals(folder1))
                    return i;
            }
        }
        catch (Exception e) {}
        
        return -1;
    }
    
    
    /**
     * Reuses the layout manager declared on the RecyclerView, if any; setSpanCount creates one
     * only when none exists. Turning off clip-to-padding lets rows scroll under the list's
     * padding.
     */
    private void setUpRecycler (final AppCompatActivity a) {
        try {
            recyclerView = getRoot().findViewById(R.id.items);
            recyclerView.setBackgroundColor(AppUtils.getColor(a, R.color.dlg1_fld_list_bg));
            
            layoutManager = 
                    (LinearLayoutManager) recyclerView.getLayoutManager();

            adapter = new FolderAdapter(itemLayout);
            recyclerView.setClipToPadding(false);
            recyclerView.setAdapter(adapter);

            setSpanCount(spanCount);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e) {}
    }
    
    
    
    /**
     * Row count and content always come from the outer folders list, so every change to folders
     * must be followed by a matching notify call.
     */
    public class FolderAdapter
                extends RecyclerView.Adapter {
        
        private final int itemLayout;
        
        
        public FolderAdapter(int layout) {
            itemLayout = layout;
        }
        

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            
            private final ViewGroup container;
            private final TextView titleView;
            private final ImageView removeButton;
            
            
            public FolderViewHolder(View itemView) {
                super(itemView);
                
                container = itemView.findViewById(R.id.container);
                
                titleView = itemView.findViewById(R.id.txt_folder);
                removeButton = itemView.findViewById(R.id.btn_remove);
            }

            public ViewGroup getContainer() {
                return container;
            }

            public ImageView getRemoveButton() {
                return removeButton;
            }

            public TextView getTitleView() {
                return titleView;
            }
        }
        
        
        /**
         * index is the holder's position read when the remove button was clicked. The file is rewritten before the
         * row is removed from the view. d and i are the dialog button's callback arguments.
         */
        private void removeAt(int index, DialogInterface d, int i) {
            try {
                changed = true;
                folders.remove(index);
                FileUtils.writeLinesFile(rootPath, folders);
                
                adapter.notifyItemRemoved(index);
            }
            catch (Exception e) {}
        }

        private static void dismissDialog(DialogInterface d, int i) {
            try {
                d.dismiss();
            }
            catch (Exception e) {}
        }

        /**
         * Only the positive button removes; the negative button just dismisses the confirmation,
         * and index is passed through unchanged.
         */
        private void confirmRemove(int index, View view) {
            try {
                ThemeUtils.createThemedDialogBuilder(getActivity(), true)
                        .setMessage(MyApp.settings.getString(getActivity(), R.string.msg_confirm_remove))
                        .setPositiveButton(R.string.caption_remove,
                                (d, i) -> removeAt(index, d, i))
                        .setNegativeButton(R.string.btn_cancel,
                                (d, i) -> dismissDialog(d, i))
                        .show();
            }
            catch (Exception e) {
            }
        }
        
        
        /**
         * Returns null for an index outside the list, including RecyclerView.NO_POSITION (-1).
         */
        public String getFolder(final int index) {
            try {
                if (index >= 0 && 
                    index < folders.size())
                    return folders.get(index);
            }
            catch (Exception e) {}
            
            return null;
        }

        
        public void bindRow(final FolderViewHolder h, int position) {
            try {
                final TextView title = h.getTitleView();
                final View btnRemove = h.getRemoveButton();
                
                // A row layout without the title or remove view is left unbound.
                if (title == null || btnRemove == null)
                    return;

                // The index comes from the holder rather than the position argument, and the
                // remove click reads it again from the holder.
                final int index = h.getAdapterPosition();
                String folder = getFolder(index);
                if (folder == null) 
                    return;
                
                
                getDialog().applyBackgroundTo(getActivity(), h.getContainer());
                
                AppUtils.setText(title, StorageHelper.toDisplayPath(getActivity(), folder));
                
                // The position is read at click time, so earlier removals that shifted this row do
                // not make it remove the wrong folder.
                btnRemove.setOnClickListener(v -> confirmRemove(h.getAdapterPosition(), v));
            }
            catch (Exception e) {}
        }
        

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayout, parent, false);
            
            FolderViewHolder holder = new FolderViewHolder(itemView);
            return holder;
        }


        @Override
        public int getItemCount() {
            return folders.size();
        }

        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            FolderViewHolder holder = (FolderViewHolder) h;
            bindRow(holder, position);
        }
    }
    
    
    
    private void onAddClick(final AppCompatActivity a, View v) {
        addFolder(a);
    }

    private void onCloseClick(View v) {
        close();
    }

    /**
     * The first visible position is saved first and scrolled back to at the end, so the list keeps
     * its place. n is handed to the layout manager as its orientation, both when one is created
     * and when n differs from spanCount; the default 1 is LinearLayoutManager.VERTICAL. Does
     * nothing before setUpRecycler has found the RecyclerView.
     */
    public void setSpanCount(int n) {
        if (recyclerView == null)
            return;
        
        final RecyclerView rec = recyclerView;
        
        int offset = 0;
        if (null != rec.getLayoutManager())
            offset = ((LinearLayoutManager) rec.getLayoutManager()).findFirstVisibleItemPosition();
        
        layoutManager = 
                (LinearLayoutManager) rec.getLayoutManager();
        
        if (null == layoutManager) {
            layoutManager = 
                new Wrapper_LinearLayoutManager(rec.getContext(), n, false);
            
            rec.setLayoutManager(layoutManager);
        }
        
        if (spanCount != n) {
            spanCount = n;
            layoutManager.setOrientation(n);
        }
        
        rec.scrollToPosition(offset);
    }


    /**
     * onFolderChanged receives whether any folder was added or removed; this dialog does not use
     * its return value.
     */
    public static abstract class FolderListener {
    
        public boolean onFolderChanged(FolderListDialog2 dlg, boolean changed) {
            return false;
        }
    }
}
