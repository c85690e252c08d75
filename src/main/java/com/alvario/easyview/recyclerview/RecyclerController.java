/*
 * Drives a RecyclerView that shows text items through a TextListAdapter in a linear layout. The
 * constructor attaches the adapter and turns off item animation, then calls setOrientation, which
 * is what actually installs the layout manager. setItems replaces the adapter's list and redraws
 * every row. setListener stores the click listener both here and on the adapter, which is where
 * taps are delivered.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecyclerController
{
	//==========================================================================
	// MEMBER
	//==========================================================================
	
	public ItemClickListener listener;
	
	protected final TextListAdapter adapter;
	protected final RecyclerView recyclerView;

	/**
	 * The orientation handed to the layout manager; it starts as
	 * horizontal.
	 */
	private int orientation = LinearLayoutManager.HORIZONTAL;
	protected RecyclerView.LayoutManager layoutManager;

	//==========================================================================
	// CONST
	//==========================================================================

	public RecyclerController (Context context, RecyclerView recyclerView, TextListAdapter adapter)
	{
		// The manager is only built here; it is attached to the view by the setOrientation call at
		// the end of the constructor.
		layoutManager = new Wrapper_LinearLayoutManager(context, orientation, false);
		this.adapter = adapter;
		this.recyclerView = recyclerView;
		this.recyclerView.setAdapter(adapter);
		try
		{
			// Without an item animator, data changes redraw rows at once with no change animation;
			// any failure while doing this is ignored.
			this.recyclerView.setAnimation(null);
			this.recyclerView.setItemAnimator(null);
		}
		catch (Exception e)
		{
		}
		setOrientation(orientation);
	}

	//==========================================================================
	// UI
	//==========================================================================

	public void refresh()
	{
		if (adapter == null)
		{
			return;
		}
		adapter.notifyDataSetChanged();
	}

	//==========================================================================
	// DATA
	//==========================================================================

	public void setItems(List items)
	{
		if (adapter == null)
		{
			return;
		}
		// Scrolling is stopped first so a running fling is halted before the rows it moves over
		// are replaced.
		stopScroll();
		// The adapter's own list is refilled rather than swapped, because the adapter's items
		// field is final. A null argument makes addAll throw after clear has already emptied the
		// list.
		adapter.items.clear();
		adapter.items.addAll(items);
		refresh();
	}

	//==========================================================================
	// LISTENER
	//==========================================================================

	public void setListener(ItemClickListener listener)
	{
		this.listener = listener;
		if (adapter != null)
		{
			adapter.setClickListener(listener);
		}
	}

	//==========================================================================
	// LAYOUT
	//==========================================================================

	public void setOrientation(int newOrientation)
	{
		if (recyclerView == null)
		{
			return;
		}
		// The first visible position is read from the manager that is currently attached and
		// scrolled back to after the switch; before any manager is attached it is 0.
		int pos = 0;
		if (recyclerView.getLayoutManager() != null)
			pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		if (layoutManager == null)
			layoutManager = new Wrapper_LinearLayoutManager (recyclerView.getContext());
		orientation = newOrientation;
		((LinearLayoutManager) layoutManager).setOrientation(orientation);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.scrollToPosition(pos);
	}

	//==========================================================================
	// SCROLL
	//==========================================================================

	public void stopScroll()
	{
		if (recyclerView == null)
		{
			return;
		}
		try
		{
			recyclerView.stopScroll();
			recyclerView.stopNestedScroll();
		}
		catch (Exception e)
		{
		}
	}

	/** A tap on a row of the text list: the row, its position and its path. */
	public interface ItemTapListener {
		boolean onItemTap(View view, int position, String path);
	}

	public void setOnItemTapListener(ItemTapListener tapListener) {
		// Adapts a tap listener to the adapter's three-argument click listener by casting the item
		// to String, which matches TextListAdapter.getItem returning the path string. Passing null
		// clears the listener.
		setListener(tapListener == null ? null : (view, position, item) -> tapListener.onItemTap(view, position, (String) item));
	}

	/** The tap listener of the breadcrumb bar (see setOnItemTapListener). */
	public void setListener2(ItemTapListener tapListener) {
		setOnItemTapListener(tapListener);
	}
}
