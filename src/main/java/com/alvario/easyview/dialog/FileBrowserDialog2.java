/*
 * Shows a dialog listing a tree of items in a FileListView, preselects and scrolls to a given
 * path, and hands a chosen item back through a SelectListener. The constructor stores the listener
 * and then calls setUp. setUp fills the title, wires the close and hidden buttons, and builds a
 * TreeAdapter.AdapterCallback that labels rows, turns expand arrows and handles long clicks. It
 * then loads the items and creates the dialog. The listController field is shared by that
 * callback, the button handlers and hasItems, and is only assigned partway through setUp. A long
 * click the listener accepts closes the dialog, and a cancel is reported to the listener's
 * onSelected.
 */
package com.alvario.easyview.dialog;

import tree.TreeAdapter;
import tree.TreeNode;

import app.files.FileRecord;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.IconListAdapter;
import com.alvario.easyview.recyclerview.ItemData;

import app.theme.ThemeStyle;

import textutil.TextUtils2;

import ui.filelist.ListBinder;

import java.util.Collections;
import java.util.List;

public class FileBrowserDialog2 extends BaseDialog2 {
    
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    /**
     * Lets the anonymous callback in setUp pass the dialog itself to the listener, since this
     * inside that callback refers to the callback.
     */
    private final FileBrowserDialog2 self = this;
    private final SelectListener listener;
    private FileListView listController = null;
    private boolean showHidden = true;
    
    
    /**
     * The listener is stored before setUp runs, because setUp builds callbacks that read it.
     */
    public FileBrowserDialog2(AppCompatActivity a, int caption_res,
                              List items, 
                              String currentPath, SelectListener listener) {
        super(a, R.layout._dialog_file_browser, R.id.dlg_main, THEME, true);
        
        this.listener = listener;
        setUp(a, caption_res, items, currentPath);
    }

    private void onCloseClick(View v) {
        try {
            close();
        } catch (Exception e) {
        }
    }

    /**
     * When the flag turns on, the tree is collapsed; when it turns off, the adapter is only
     * invalidated so rows are rebound. Failures are swallowed.
     */
    private void onToggleHidden(AppCompatActivity a, View v) {
        try {
            showHidden = !showHidden;
            updateHiddenIcon(a, showHidden);
            
            if (showHidden)
                listController.collapse();
            else
                listController.invalidateAdapter();
        } catch (Exception e) {
        }
    }

    /**
     * Registered as the cancel listener in setUp, so the listener's onSelected runs when the
     * dialog is cancelled; exceptions from the listener are dropped.
     */
    private void onDismissed(DialogInterface d) {
        try {
            if (listener != null)
                listener.onSelected(self);
        } catch (Exception e) {
        }
    }


    /**
     * Sets the btn_hidden icon from the showHidden field.
     */
    private void updateHiddenIcon(final AppCompatActivity a, boolean show) {
        try {
            ListBinder.setIconById(a, R.id.btn_hidden, showHidden);
        } catch (Exception e) {
        }
    }

    /**
     * False when setUp has not yet created the list controller, when it holds no rows, or when
     * asking it throws.
     */
    public boolean hasItems() {
        try {
            return (listController != null
                    && listController.getItemCount() > 0);
        }
        catch (Exception e) {}
        return false;
    }
    
    public void setUp(final AppCompatActivity a, int caption_res, 
                      List items, 
                      String currentPath) {
        
        if (caption_res <= 0)
            caption_res = R.string.caption_choose_folder;
        
        TextView txtTitle = getRoot().findViewById(R.id.title);
        if (txtTitle != null)
            AppUtils.setTextFromResource(txtTitle, caption_res);
        
        View btnClose = getRoot().findViewById(R.id.btn_close);
        if (btnClose != null)
            btnClose.setOnClickListener(v -> onCloseClick(v));

        
        TreeAdapter.AdapterCallback cb = new TreeAdapter.AdapterCallback() {
            
            // Leaf rows have no expand state, so an arrow click on them does nothing. For other
            // rows updateItem runs first and isExpanded is read afterwards, so the arrow ends at
            // 180 degrees for an expanded row and 0 for a collapsed one.
            private void rotateIcon(TreeNode item,
                                    final IconListAdapter.IconItemHolder h,
                                    View v) {
                if (item.isLeaf())
                    return;
                
                listController.updateItem(item);
                View icon = h.getArrow();
                if (icon != null) {
                    float target = (item.isExpanded() ? 180 : 0);
                    icon.setRotation(target);
                    icon.animate().rotation(target).start();                    
                }
            }
            
            
            @Override
            public AppCompatActivity getActivity() {
                return a;
            }

            
            @Override
            public void bind(RecyclerView.ViewHolder h, int position, 
                             TreeNode item) {
                
                // A null holder is skipped; any other holder is taken as an IconItemHolder, and a
                // failed cast or label step leaves the row as it was.
                if (h == null)
                    return;
                
                try {
                    final IconListAdapter.IconItemHolder iconHolder = (IconListAdapter.IconItemHolder) h;

                    try {
                        FileBrowserDialog2.this.getDialog().applyBackgroundTo(getActivity(), iconHolder.getContainer());
                    }
                    catch (Exception e2) {}

                    
                    // Rows with a file path show the name AppUtils.getFileName takes from it. Rows
                    // without one show their title relative to the parent: with parent title A and
                    // item title A\tB\tC, the prefix A\t is cut, leaving B\tC, shown as B/C. A row
                    // without a parent, or whose title lacks the prefix, gets no new label.
                    if (!item.filePath.isEmpty())
                    {
                        String uri = item.filePath;
                        uri = AppUtils.getFileName(uri);
                        
                        AppUtils.setText(iconHolder.getLabel(), uri);
                    }                    
                    else {
                        TreeNode parent = item.getParent();
                        if (parent != null) {
                            String parentPrefix = ((ItemData) parent.getData()).title + "\t";
                            String text = ((ItemData) item.getData()).title;
                            
                            // show only the part below the parent, nested levels separated by '/'
                            if (text.startsWith(parentPrefix)) {
                                text = TextUtils2.substringFrom(text, parentPrefix.length());
                                text = text.replace("\t", "/").trim();

                                AppUtils.setText(iconHolder.getLabel(), text);
                            }
                        }
                    }
                    
                    if (iconHolder.getArrow() != null) {
                        // The click listener is replaced on every bind, so a recycled holder acts
                        // on the item it currently shows.
                        iconHolder.getArrow().setOnClickListener(v -> rotateIcon(item, iconHolder, v));
                    }
                }
                catch (Exception e) {}
            }
            
            
            @Override
            public boolean onItemLongClick(View v, TreeNode item, RecyclerView.ViewHolder h) {
                
                // Without a listener the long click is not consumed. A title that parses as a
                // FileRecord is passed on in its string form with its minimum page set to -6;
                // otherwise the raw title is passed. Only when the listener returns true is the
                // dialog closed and the click consumed.
                try {
                    if (listener == null)
                        return false;
                    
                    ItemData data = (ItemData) item.getData();
                    FileRecord fr = FileRecord.parse(data.title);
                    String s = data.title;
                    if (fr != null) {
                        fr.setMinPage(-6);
                        s = fr.toString();
                    }
                    
                    if (listener.onItemChosen(self, s)) {
                        FileBrowserDialog2.this.close();
                        return true;
                    }
                }
                catch (Exception e) {}

                return false;
            }
            
            @Override
            public void setArrowRotation(boolean opened, RecyclerView.ViewHolder h) {
                // Sets the arrow without animation; a holder of another type or one without an
                // arrow is ignored.
                try {
                    ((IconListAdapter.IconItemHolder) h).getArrow()
                            .setRotation(opened ? 180 : 0);
                }
                catch (Exception e) {}
            }
        };
        
        
        RecyclerView rec = getRoot().findViewById(R.id.rec_items);
        // listController must exist before the hidden button is wired and the items are loaded,
        // since both use it; its only adapter shows view_icon_item rows.
        listController = new 
                FileListView(null, rec,
                    Collections.singletonList(new IconListAdapter(R.layout.view_icon_item)),
                    cb);

        View btnHidden = getRoot().findViewById(R.id.btn_hidden);
        if (btnHidden != null) {
            try {
                updateHiddenIcon(a, showHidden);
                btnHidden.setOnClickListener(view -> onToggleHidden(a, view));                
            }
            catch (Exception e) {}
        }
                
        listController.setSingleSelect(true);
        listController.setScrollable(false);
        listController.setSearchEnabled(false);
        
        // Loading, collapsing and clearing the selection happen before selectPath, so any
        // selection afterwards comes from selectPath for currentPath, and the list scrolls to it.
        listController.addAll(items, true);
        listController.collapse();
        listController.setSelectedIndex(-1);
        
        listController.selectPath(currentPath);
        
        listController.scrollTo(listController.getSelectedIndex());
        listController.requestUpdate();
        
        // ensure visible after dialog shown.
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                if (
                    listController.getSelectedIndex() >= 0
                    ) {
                    try {
                        if (listController != null)
                            listController.scrollTo(listController.getSelectedIndex());
                    }
                    catch (Exception ignored) {}
                }
            }
        });
        
        
        setCancelListener(d -> onDismissed(d))
            .createDialog();
        
        setContentView();
    }
    
    
    
    /**
     * onItemChosen gets the long-clicked item's text and returns whether the dialog should close;
     * onSelected is optional and runs on cancel.
     */
    public static abstract class SelectListener {
        
        public void onSelected(FileBrowserDialog2 dlg) {}
        
        public abstract boolean onItemChosen(FileBrowserDialog2 dlg, String s);
    }
    
}
