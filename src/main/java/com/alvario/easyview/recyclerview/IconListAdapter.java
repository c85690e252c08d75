/*
 * Binds a tree node to a compact icon row that holds only a container, an expand icon and a label.
 * It follows the same steps as the detail adapter: the constructor fixes the view type,
 * createViewHolder builds an IconItemHolder, and bindItem writes the node's ItemData title into
 * the label and shows the icon only for nodes with children.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import app.config.AppUtils;
import ui.filelist.ListBinder;
import app.text.TextBuffer;
import textutil.TextUtils2;
import tree.FileNode;
import tree.TreeNode;

//####################
// FILE NODE ADAPTER
//####################

public class IconListAdapter extends FileNode
{
	//==========================================================================
	// MEMBER
	//==========================================================================
	
	private final int viewType;
	
	//==========================================================================
	// CONST
	//==========================================================================
	
	public IconListAdapter(int specificViewType)
	{
		viewType = specificViewType;
	}
	
	@Override
	public int getViewType()
	{
		return this.viewType;
	}
	
	//==========================================================================
	// PUBLIC METHOD
	//==========================================================================

	@Override
	public void bindView(RecyclerView.ViewHolder holder, int position, TreeNode treeNode) 
	{
		// The cast happens before bindItem's try, so a holder of another type throws
		// ClassCastException here rather than being swallowed.
		bindItem((IconItemHolder) holder, position, treeNode);
	}
	
	public void bindItem(IconItemHolder holder, int position, TreeNode treeNode)
	{
		try
		{
		    if(IconItemHolder.iconOf(holder) != null)
		    {
				// The icon image follows the expanded state whenever the view exists, even for
				// leaves, which are then hidden a few steps later.
				ListBinder.setFolderIcon(IconItemHolder.iconOf(holder), treeNode.isExpanded());
		    }

			// A node whose content is not an ItemData throws here; the empty catch then leaves the
			// label showing the text of whatever row used this holder before.
			String  itemText = ((ItemData)treeNode.getContent()).title;
			TextBuffer tempString = new TextBuffer(itemText);
			// The buffer is normalised in place, and the result replaces the title only when the
			// call reports a change.
			if(TextUtils2.normalizeNewlines(tempString, true))
			{
				itemText = tempString.asString();
			}
			
			AppUtils.setText(IconItemHolder.labelOf(holder), FileItem.toDisplayName(itemText));
			// Both branches set visibility because holders are recycled between leaf and non-leaf
			// nodes.
			if(treeNode.isLeaf())
			{
				AppUtils.hideView(IconItemHolder.iconOf(holder));
			}
			else
			{
				AppUtils.showView(IconItemHolder.iconOf(holder));
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	@Override
	public IconItemHolder createViewHolder (View itemView)
	{
		return new IconItemHolder(itemView);
	}
	
	//==========================================================================
	// HOLDER
	//==========================================================================

	public static class IconItemHolder extends FileNode.NodeHolder
	{
		private final ViewGroup root;
		private final ImageView icon;
		private final TextView label;

		public IconItemHolder(View itemView)
		{
			super(itemView);
			// All three views are looked up once; if the layout lacks one, its field stays null
			// and labelOf or iconOf return null.
			this.root = (ViewGroup) itemView.findViewById(R.id.layTarget);
			this.icon = (ImageView) itemView.findViewById(R.id.imgIcon);
			this.label = (TextView) itemView.findViewById(2131298866);
		}

		// MEMBER
		
		static ImageView iconOf(IconItemHolder targetHolder)
		{
			return targetHolder.icon;
		}
		
		static TextView labelOf(IconItemHolder targetHolder)
		{
			return targetHolder.label;
		}
		
		@Override
		public ImageView getIconView()
		{
			return icon;
		}

		@Override
		public ViewGroup getContainerView()
		{
			return root;
		}

		// UI ACCESSOR
		
		public TextView getLabel()
		{
			return label;
		}

		// The names the dialogs use: the arrow is the expand icon, the layout the row's container.
		public ImageView getArrow() { return icon; }
		public ImageView getArrowView() { return icon; }
		public ViewGroup getContainer() { return root; }
		public ViewGroup getItemLayout() { return root; }
		public TextView getTitleView() { return label; }
	}
}
