/*
 * Shows a list of path strings as rows. Each row is parsed into a FileRecord, whose first segment
 * becomes the displayed title, and is coloured from the current theme. The items list is public
 * and is filled directly by its owner, which must then notify the adapter. Clicks and long clicks
 * on a row's text area go to the two ItemClickListener fields, together with the adapter position
 * and the item's string.
 */
package com.alvario.easyview.recyclerview;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.config.ColorUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.viewer.ThemeUtils;

public class TextListAdapter extends RecyclerView.Adapter
{
	//==========================================================================
	// VARIABLE
	//==========================================================================
	
	public final List items = new ArrayList<>();
	public ItemClickListener clickListener;
	/**
	 * longClickListener has no setter here; it is assigned directly, and its return value decides
	 * whether a long press is consumed.
	 */
	public ItemClickListener longClickListener;

	//==========================================================================
	// CONST
	//==========================================================================

	public TextListAdapter()
	{
		items.clear();
	}

	//==========================================================================
	// INTERFACE : ViewHolder
	//==========================================================================

	@Override
	public TextItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Every view type inflates the same row layout; attachToRoot is false because RecyclerView
		// adds the row itself.
		View view = inflater.inflate(R.layout.listitem_text, parent, false);
		TextItemHolder holder = new TextItemHolder(view);
		return holder;
	}

	//==========================================================================
	// INTERFACE : Adapter
	//==========================================================================

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindItem((TextItemHolder) holder, position);
	}

	public void bindItem(TextItemHolder holder, int position)
	{
		ViewGroup containerView = holder.getContainer();
		ViewGroup txtContainer = holder.getClickArea();
		TextView titleView = holder.getTitleView();
		TextView subtitleView = holder.getSubtitleView();
		
		// A row whose layout lacks any of the four views is left unbound without any error.
		if (containerView == null)
		{
			return;
		}
		if (txtContainer == null)
		{
			return;
		}
		if (titleView == null)
		{
			return;
		}
		if (subtitleView == null)
		{
			return;
		}
		
		try
		{
			// A holder that is not attached to the adapter reports -1, which leaves the row
			// unbound.
			int pos = holder.getAdapterPosition();
			if(pos < 0 || pos >= items.size())
			{
				return;
			}

			// Items must be strings; when FileRecord.parse returns null, the row keeps its
			// previous content.
			FileRecord fileItem = FileRecord.parse((String) items.get(position));
			if(fileItem == null)
			{
				return;
			}

			ThemeUtils.applyColorToEachView(containerView.getContext(), R.drawable.comp_listitem_item, false, titleView);

			String firstSegment = fileItem.getFirstSegment();
			String displayPath = StorageHelper.toDisplayPath(containerView.getContext(), firstSegment);
			// The title is the file name AppUtils takes from the display form of the first
			// segment, with trailing slashes trimmed before and after; an empty name leaves the
			// title view as it was.
			String title = AppUtils.getFileName(AppUtils.trimTrailingSlash(displayPath));
			if(!title.isEmpty())
			{
				AppUtils.setText(titleView, AppUtils.trimTrailingSlash(title));
			}

			// The subtitle is shown only when the list holds two or more items.
			if (getItemCount() <= 1)
			{
				AppUtils.hideView(subtitleView);
			}
			else
			{
				AppUtils.showView(subtitleView);
			}
			
			String menuTextColor = ThemeUtils.themeColors.textColor;
			String menuBackColor = ThemeUtils.themeColors.backColor;
			
			int backColor = 0;
			int textColor = 0;
			
			try
			{
				// In dark theme both theme colours go through toNightColor; if that step throws,
				// the day colours are used.
				if(MyApp.settings.isDarkTheme())
				{
					menuBackColor = ColorUtils.toNightColor(menuBackColor);
					menuTextColor = ColorUtils.toNightColor(menuTextColor);
				}			
			}
			catch(Exception ex)
			{
			}
			// A colour string that Color.parseColor rejects throws into the outer catch, which
			// clears the row's title and background.
			backColor = Color.parseColor(menuBackColor);
			textColor = Color.parseColor(menuTextColor);
			
			containerView.setBackgroundColor(backColor);
			titleView.setTextColor(textColor);
			subtitleView.setTextColor(textColor);
		}
		catch (Exception ex)
		{
			Log.e("TextListAdapter", "Failed to bind item at position " + position, ex);
			titleView.setText("");
			containerView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	//==========================================================================
	// CLICK LISTENER
	//==========================================================================

	public void setClickListener(ItemClickListener itemClickListener)
	{
		this.clickListener = itemClickListener;
	}

	public String getItem(int id)
	{
		// Out-of-range ids, including -1 from a holder that is no longer bound, give an empty
		// string instead of throwing.
		if (id < 0 || id >= items.size())
		{
			return "";
		}
		return (String) items.get(id);
	}

	//==========================================================================
	// OBJECT : TextItemHolder
	//==========================================================================

	public class TextItemHolder extends RecyclerView.ViewHolder
	{
		private final ViewGroup container;
		private final ViewGroup clickArea;
		private final TextView titleView;
		private final TextView subtitleView;

		public TextItemHolder(View itemView)
		{
			super(itemView);
			// The holder is an inner class so its handlers read the adapter's current listener
			// fields. The listeners are attached once, to the text area rather than to the whole
			// row.
			this.container = (ViewGroup) itemView.findViewById(2131297392);
			this.clickArea = (ViewGroup) itemView.findViewById(R.id.txtContainer);
			this.titleView = (TextView) itemView.findViewById(2131298604);
			this.subtitleView = (TextView) itemView.findViewById(2131298606);

			clickArea.setOnClickListener(this::onItemClick);
			clickArea.setOnLongClickListener(this::onItemLongClick);
		}

		private void onItemClick(View itemView)
		{
			if (clickListener == null)
			{
				return;
			}
			
			// The position is read at tap time, so it reflects any moves since binding; for a
			// holder being removed it is -1, and the item passed on is then an empty string.
			int itemPos = getAdapterPosition();
			clickListener.onItemClick(itemView, itemPos, getItem(itemPos));
		}

		private boolean onItemLongClick(View itemView)
		{
			if (longClickListener == null)
			{
				return false;
			}
			
			int itemPos = getAdapterPosition();
			// Returning the listener's result lets it consume the long press, in which case
			// Android does not also deliver a normal click.
			return longClickListener.onItemClick(itemView, itemPos, getItem(itemPos));
		}

		public ViewGroup getContainer()
		{
			return container;
		}

		public ViewGroup getClickArea()
		{
			return clickArea;
		}

		public TextView getSubtitleView()
		{
			return subtitleView;
		}

		public TextView getTitleView()
		{
			return titleView;
		}
	}
}
