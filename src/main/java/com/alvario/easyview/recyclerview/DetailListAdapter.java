/*
 * Binds one tree node of a file list to a detail-style row. DetailItemHolder looks up the row's
 * views once, and bindItem fills the title from the node's ItemData and shows the expand icon only
 * for nodes that have children. The constructor fixes the view type this row kind reports, and
 * createViewHolder builds the matching holder, so bindView can assume the holder it receives is a
 * DetailItemHolder.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.ezlib.text.EzSimpleTextView;

import app.config.AppUtils;
import ui.filelist.ListBinder;
import app.text.TextBuffer;
import textutil.TextUtils2;
import tree.FileNode;
import tree.TreeNode;

//####################
// FILE NODE ADAPTER
//####################

public class DetailListAdapter extends FileNode
{
	//==========================================================================
	// MEMBER
	//==========================================================================
	
	private final int viewType;
	
	//==========================================================================
	// CONST
	//==========================================================================
	
	public DetailListAdapter(int specificViewType)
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
		// The cast is outside bindItem's try, so a holder built by a different adapter throws
		// ClassCastException here instead of being silently ignored.
		bindItem((DetailItemHolder) holder, position, treeNode);
	}
	
	public void bindItem(DetailItemHolder holder, int position, TreeNode treeNode)
	{
		try
		{
		    // The folder icon is picked from the expanded state only when the layout has an icon
		    // view; the leaf check further down then decides whether that icon is shown at all.
		    if(DetailItemHolder.iconOf(holder) != null)
		    {
				ListBinder.setFolderIcon(DetailItemHolder.iconOf(holder), treeNode.isExpanded());
		    }

			// The node's content must be an ItemData. Anything else throws ClassCastException,
			// which the empty catch swallows, and the recycled row keeps whatever it showed
			// before.
			String  itemText = ((ItemData)treeNode.getContent()).title;
			TextBuffer tempString = new TextBuffer(itemText);
			// normalizeNewlines works on the buffer in place and returns true only when it changed
			// something; otherwise the original title is used unchanged.
			if(TextUtils2.normalizeNewlines(tempString, true))
			{
				itemText = tempString.asString();
			}
			
			AppUtils.setText(DetailItemHolder.titleOf(holder), FileItem.toDisplayName(itemText));
			// Leaves have nothing to expand, so their icon is hidden. Visibility is set in both
			// branches because a holder can be reused for a leaf after a folder, or the reverse.
			if(treeNode.isLeaf())
			{
				AppUtils.hideView(DetailItemHolder.iconOf(holder));
			}
			else
			{
				AppUtils.showView(DetailItemHolder.iconOf(holder));
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	@Override
	public DetailItemHolder createViewHolder (View itemView)
	{
		return new DetailItemHolder(itemView);
	}
	
	//==========================================================================
	// HOLDER
	//==========================================================================

	public static class DetailItemHolder extends FileNode.NodeHolder
	{
		private final ViewGroup root;
		private final ImageView thumbnail;
		private final ImageView icon;
		private final ImageView actionIcon;
		private final EzSimpleTextView titleView;
		private final EzSimpleTextView subtitleView;
		private final TextView countView;

		public DetailItemHolder(View itemView)
		{
			super(itemView);
			// Each view is looked up once per holder; an id that is absent from the inflated
			// layout leaves its field null, and bindItem checks only the icon for null.
			this.root = (ViewGroup) itemView.findViewById(R.id.layTarget);
			this.thumbnail = (ImageView) itemView.findViewById(R.id.imgThumb);
			this.icon = (ImageView) itemView.findViewById(R.id.imgIcon);
			this.actionIcon = (ImageView) itemView.findViewById(R.id.imgAction);
			this.titleView = (EzSimpleTextView) itemView.findViewById(2131298300);
			this.subtitleView = (EzSimpleTextView) itemView.findViewById(R.id.txtSubtitle);
			this.countView = (TextView) itemView.findViewById(2131296513);
		}

		// MEMBER
		
		static ImageView iconOf(DetailItemHolder targetHolder)
		{
			return targetHolder.icon;
		}
		
		static EzSimpleTextView titleOf(DetailItemHolder targetHolder)
		{
			return targetHolder.titleView;
		}
		
		/**
		 * These two overrides give FileNode.NodeHolder the expand icon and the row container; the
		 * remaining getters expose the thumbnail, action, subtitle and count views, which bindItem
		 * never touches.
		 */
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
		
		public TextView getCountView()
		{
			return countView;
		}

		public ImageView getActionIcon()
		{
			return actionIcon;
		}

		public EzSimpleTextView getTitleView()
		{
			return titleView;
		}

		public EzSimpleTextView getSubtitleView()
		{
			return subtitleView;
		}

		public ImageView getThumbnail()
		{
			return thumbnail;
		}
	}
}
