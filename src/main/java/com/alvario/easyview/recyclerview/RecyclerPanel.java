/*
 * Wraps a RecyclerView and a CheckableListAdapter in a vertical list panel that can batch changes.
 * beginUpdate and endUpdate keep a nesting depth. While the depth is above zero,
 * notifyDataChangedDeferred only records that a refresh is pending and invalidateView does
 * nothing. The outermost endUpdate then does a single notifyDataSetChanged, or an invalidate when
 * nothing is pending. Item changes stop any scroll and then go to the adapter.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tts.text.Replacement;
import tts.text.DictionaryData;

public class RecyclerPanel
{
	//==========================================================================
	// MEMBER
	//==========================================================================
	
	protected final RecyclerPanel self = this;

    //==========================================================================
	// LISTENER
	//==========================================================================

	protected final PanelListener listener;

	protected LinearLayoutManager layoutManager;
	private int orientation = LinearLayoutManager.VERTICAL;

	//==========================================================================
	// COMPONENT
	//==========================================================================

	protected final CheckableListAdapter adapter;
	protected final RecyclerView recyclerView;
	private int suspendDepth = 0;
	private boolean pendingRefresh = false;

	//==========================================================================
	// INTERFACE
	//==========================================================================

	public static abstract class PanelListener
	{
		public abstract androidx.appcompat.app.AppCompatActivity getHostActivity();

		public abstract boolean onItemSelected(View itemView, int selectedIndex, Replacement itemData);

		public abstract boolean onContextAction(Context context, DictionaryData tagFsItem);

		/**
		 * Click and long-click default to false, so a listener needs to implement only the three
		 * abstract methods.
		 */
		public boolean onItemClick(View itemView, int itemIndex, Replacement itemData)
		{
			return false;
		}

		public boolean onItemLongClick(View itemView, int itemIndex, Replacement itemData)
		{
			return false;
		}
	}

	//==========================================================================
	// CONST
	//==========================================================================
	
	public RecyclerPanel(Context context, RecyclerView targetView, CheckableListAdapter adapter, PanelListener listener)
	{
		// The setOrientation call at the end of the constructor overwrites this field with the
		// manager already attached to the view, or with a new one if none is attached.
		layoutManager = new Wrapper_LinearLayoutManager(context, orientation, false);
		this.listener = listener;

		this.adapter = adapter;
		this.adapter.recyclerView = targetView;
		this.recyclerView = targetView;

		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, and
		// clipToPadding false lets rows draw into the padding area while scrolling.
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setClipToPadding(false);
		this.recyclerView.setAdapter(adapter);

		try
		{
			this.recyclerView.setAnimation(null);
			this.recyclerView.setItemAnimator(null);
		}
		catch (Exception ignored)
		{
		}
		
		// onInit runs after the adapter is attached but before the layout manager is installed, so
		// an override sees the view before it has any layout.
		onInit();
		setOrientation(orientation);
	}

	public void onInit()
	{
	}

	//==========================================================================
	// UI
	//==========================================================================

	public CheckableListAdapter getAdapter()
	{
		return adapter;
	}

	public RecyclerView getRecyclerView()
	{
		return recyclerView;
	}

	public void invalidateView()
	{
		// Invalidation is skipped inside a beginUpdate/endUpdate batch; endUpdate calls this again
		// once the depth is back at zero and no refresh is pending.
		if (suspendDepth != 0)
			return;
		if (getRecyclerView() == null)
			return;
		try
		{
			getRecyclerView().invalidate();
		}
		catch (Exception ignored)
		{
		}
	}
	
	//==========================================================================
	// CONTROL
	//==========================================================================

	public void notifyDataChangedDeferred()
	{
		if (adapter == null)
		{
			return;
		}

		try
		{
			// Inside a batch only the flag is set, so several calls collapse into one
			// notifyDataSetChanged when the outermost endUpdate runs.
			if (suspendDepth > 0)
			{
				pendingRefresh = true;
			}
			else
			{
				adapter.notifyDataSetChanged();
			}
		}
		catch (Exception ignored)
		{
		}
	}

	//==========================================================================
	// ITEMS
	//==========================================================================

	public void addItem(DictionaryData item)
	{
		addItemAnimated(item, true);
	}

	public void addItemAnimated(DictionaryData item, boolean scrollLast)
	{
		if (adapter == null)
		{
			return;
		}

		try
		{
			stopScroll();
			// scrollLast goes to the adapter unchanged; addItem always passes true.
			adapter.addItem(item, scrollLast);
		}
		catch (Exception ignored)
		{
		}
	}

	public void updateItem(Replacement item, boolean scrollToItem)
    {
		if (adapter == null)
		{
			return;
		}

		if(item == null)
		{
			return;
		}

		try
		{
			adapter.refreshItem(item, scrollToItem);
		}
		catch (Exception ignored)
		{
		}
	}

	public void beginUpdate()
    {
		suspendDepth++;
	}

	public void reload()
    {
		if (adapter == null)
		{
			return;
		}
		stopScroll();
		// The cleared list is announced through the deferred path, so inside a batch the empty
		// list is shown only when the outermost endUpdate runs.
		adapter.clearItems();
		notifyDataChangedDeferred();
	}

	public void endUpdate()
    {
		// Example: after beginUpdate twice and one notifyDataChangedDeferred, the first endUpdate
		// leaves depth 1, clears the flag and calls notifyDataChangedDeferred, which sets it
		// again. The second endUpdate reaches 0 and notifies once. An unmatched endUpdate clamps
		// the depth back to 0 and flushes a pending refresh, but does not invalidate.
		suspendDepth--;
		if (suspendDepth < 0)
		{
			suspendDepth = 0;
			if (pendingRefresh)
			{
				pendingRefresh = false;
				notifyDataChangedDeferred();
			}
			return;
		}
		if (pendingRefresh)
		{
			pendingRefresh = false;
			notifyDataChangedDeferred();
		}
		else
		{
			invalidateView();
		}
	}

	//==========================================================================
	// LAYOUT
	//==========================================================================
	
	public void setOrientation(int scroll_pos)
	{
        if (recyclerView == null)
        {
            return;
        }
        int pos = 0;
        // The value passed as scroll_pos becomes the orientation. The first visible item is read
        // before the change and scrolled back to afterwards, and the manager reused is the one
        // already attached to the view, or a new one when the view has none.
        if (recyclerView.getLayoutManager() != null)
            pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null)
            layoutManager = new Wrapper_LinearLayoutManager (recyclerView.getContext());

        orientation = scroll_pos;
		layoutManager.setOrientation(orientation);
		recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(pos);
	}
	
	public void stopScroll()
	{
		if(recyclerView == null)
		{
			return;
		}
		try
		{
            recyclerView.stopScroll();
			recyclerView.stopNestedScroll();
		}
		catch(Exception ignored)
		{
		}
	}
}
