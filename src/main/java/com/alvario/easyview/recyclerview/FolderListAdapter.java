/*
 * Binds folder rows of the file tree. This FileNode type's bindView takes a TreeNode whose content
 * is a FileItem. It normalises that item's path, turns it into a label with FileItem.toDisplayName
 * and shows the label. The folder icon comes from the node's icon type. createViewHolder supplies
 * the FolderItemHolder that bindView casts to, so the two must stay paired. Leaf nodes hide the
 * icon, and other nodes show it.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.text.TextBuffer;
import com.alvario.easyview.R;
import textutil.TextUtils2;
import tree.FileNode;
import tree.TreeNode;
import ui.filelist.ListBinder;

public class FolderListAdapter extends FileNode {
	
	/**
	 * Fixed at construction and returned by getViewType.
	 */
	private final int viewType;
	
	public FolderListAdapter(int viewType) {
		super();
		this.viewType = viewType;
	}
	
	@Override
	public int getViewType() {
		return viewType;
	}

	@Override
	public void bindView(RecyclerView.ViewHolder h, int position, TreeNode file) {
		FolderItemHolder holder = (FolderItemHolder) h;
		bindItem(holder, position, file);
	}

	@Override
	public FolderItemHolder createViewHolder(View view) {
		return new FolderItemHolder(view);
	}

	public void bindItem(FolderItemHolder holder, int position, TreeNode file) {
	    if (holder.getIconView() != null)
	    	ListBinder.setFolderIcon(holder.getIconView(), file.getIconType());
	    // The node's content must be a FileItem. Any other type throws ClassCastException here,
	    // and nothing in this method catches it.
	    String filePath = ((FileItem)(file.getContent())).path;
        TextBuffer buffer = new TextBuffer(filePath);
        // The path goes through a TextBuffer. When normalizeNewlines returns true, the buffer's
        // text replaces it; otherwise the original string is kept.
        if (TextUtils2.normalizeNewlines(buffer, true)) {
          filePath = buffer.asString();
        }
        // toDisplayName returns an empty string on any failure, so a bad path shows an empty label
        // instead of throwing.
        String displayName = FileItem.toDisplayName(filePath);
	    AppUtils.setText(holder.nameView, displayName);
	    if (file.isLeaf()) {
	    	AppUtils.hideView(holder.getIconView());
	    } else {
		    AppUtils.showView(holder.getIconView());
	    }
	}

	//==========================  FolderItemHolder  =========================================//
	
	public static class FolderItemHolder extends FileNode.NodeHolder {
		private final ViewGroup containerView;
		private final ImageView iconView;
		private final TextView nameView;
		private final TextView subView;
		
		@Override
		public ImageView getIconView() {
			return iconView;
		}

		@Override
		public ViewGroup getContainerView() {
			return containerView;
		}
		
		public FolderItemHolder(View itemView) {
			super(itemView);
			containerView = (ViewGroup) itemView.findViewById(R.id.folderRowItem);
			iconView = (ImageView) itemView.findViewById(R.id.folderImage);
			nameView = (TextView) itemView.findViewById(R.id.folderText);
			TextView tmpSubView = null;
			// The sub-text view is looked up in its own try, so a failed lookup or cast leaves
			// subView null without stopping the constructor. Callers of getSubView must allow
			// null.
			try { tmpSubView = (TextView) itemView.findViewById(R.id.folderSubText); } catch (Exception e) {}
			subView = tmpSubView;
		}
		
        // The names the dialogs use: the arrow is the expand icon, the layout the row's container.
        public ImageView getArrowView() { return iconView; }
        public ViewGroup getItemLayout() { return containerView; }
        public TextView getTitleView() { return nameView; }

        public TextView getSubView() {
			return subView;
		}
	}
	
}
