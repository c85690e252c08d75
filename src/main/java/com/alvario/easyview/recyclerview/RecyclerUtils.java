/*
 * Static helpers that read item counts and completely visible positions from a RecyclerView and
 * scroll it a page at a time. The helpers tolerate a null view or adapter and swallow exceptions,
 * returning 0, -1 or false instead. Position lookups work only with a LinearLayoutManager or a
 * subclass of it; other managers give -1. scrollToLastVisible and scrollToIndex both go through
 * scrollToPosition, which treats the given index as the top of a page and scrolls to that page's
 * last item.
 */
package com.alvario.easyview.recyclerview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerUtils
{
	//==========================================================================
    // ITEM COUNT
    //==========================================================================

    public static int getItemCount(RecyclerView recyclerView)
    {
        if (recyclerView == null)
        {
            return 0;
        }

        int result;
        try
        {
            if (recyclerView.getAdapter() == null)
            {
                result = 0;
            }
            else
            {
                result = recyclerView.getAdapter().getItemCount();
            }
        }
        catch (Exception ex)
        {
            // A failure counts as an empty list, the same as a missing view or adapter.
            result = 0;
        }
        return result;
    }

    //==========================================================================
    // SCROLL
    //==========================================================================

    public static boolean scrollToLastVisible(RecyclerView recyclerView, boolean keepScrolling)
    {
        if (recyclerView == null)
        {
            return false;
        }
        if (recyclerView.getAdapter() == null)
        {
            return false;
        }
        if (recyclerView.getAdapter().getItemCount() <= 0)
        {
            return false;
        }

        int lastVisibleItem = getLastVisiblePosition(recyclerView);
        // A result of 0 or -1 means either no item is completely visible or the manager is not
        // linear; the method then reports that nothing was paged.
        if (lastVisibleItem <= 0)
        {
            return false;
        }

        try
        {
            // Example: with items 10 to 15 completely visible this asks for 15, and
            // scrollToPosition then targets 15 + 5 - 1 = 19, clamped to the last item, which
            // brings the next page into view.
            scrollToIndex(recyclerView, lastVisibleItem);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static boolean scrollBackOnePage(RecyclerView recyclerView, boolean keepScrolling)
    {
        if (recyclerView == null)
        {
            return false;
        }
        if (recyclerView.getAdapter() == null)
        {
            return false;
        }
        if (recyclerView.getAdapter().getItemCount() <= 0)
        {
            return false;
        }

        int firstVisibleItem = getFirstVisiblePosition(recyclerView);
        int lastVisibleItem = getLastVisiblePosition(recyclerView);
        // One item of overlap is kept. With items 10 to 15 completely visible, the distance is 4
        // and the target is 10 - 4 = 6; near the top the target is clamped to 0.
        int scrollDistance = lastVisibleItem - firstVisibleItem - 1;

        if (firstVisibleItem < 0)
        {
            return false;
        }
        if (lastVisibleItem < 0)
        {
            return false;
        }

        int targetIndex = firstVisibleItem - scrollDistance;
        if (targetIndex < 0)
        {
            targetIndex = 0;
        }

        try
        {
            recyclerView.scrollToPosition(targetIndex);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    //==========================================================================
    // VISIBLE POSITION
    //==========================================================================

    public static int getLastVisiblePosition(RecyclerView recyclerView)
    {
        if (recyclerView == null)
        {
            return -1;
        }
        try
        {
            // GridLayoutManager extends LinearLayoutManager, so grids pass this check too; a null
            // manager fails it and gives -1.
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
            {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null)
                {
                    return layoutManager.findLastCompletelyVisibleItemPosition(); // LAST
                }
            }
        }
        catch (Exception ignored)
        {
        }
        return -1;
    }

    public static int getFirstVisiblePosition(RecyclerView recyclerView)
    {
        if (recyclerView == null)
        {
            return -1;
        }
        try
        {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
            {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null)
                {
                    return layoutManager.findFirstCompletelyVisibleItemPosition(); // FIRST
                }
            }
        }
        catch (Exception ignored)
        {
        }
        return -1;
    }

    //==========================================================================
    // POSITION
    //==========================================================================

    public static void scrollToPosition(RecyclerView recyclerView, int position)
    {
        if (recyclerView == null)
        {
            return;
        }
        try
        {
            if (recyclerView.getAdapter() == null)
            {
                return;
            }
            if (position < 0)
            {
                return;
            }

            // A manager that is not a LinearLayoutManager throws ClassCastException here, and the
            // catch turns that into no scroll at all.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null)
            {
                recyclerView.scrollToPosition(position);
                return;
            }

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

            // The count is one less than the number of completely visible items, so 10 to 15 gives
            // 5. When no item is completely visible both ends are -1, and the target becomes
            // position - 1.
            int visibleCount = lastVisiblePosition - firstVisiblePosition;
            // last item of a page that begins at the requested position
            int targetPosition = position + visibleCount - 1;
            // Clamping keeps the target between 0 and count - 1, so a request near the end of the
            // list lands on the last item.
            if (targetPosition >= recyclerView.getAdapter().getItemCount())
            {
                targetPosition = recyclerView.getAdapter().getItemCount() - 1;
            }
            if (targetPosition < 0)
            {
                targetPosition = 0;
            }
            layoutManager.scrollToPosition(targetPosition);
            // RecyclerView.scrollToPosition also stops any running scroll before passing the
            // position on to the same manager.
            recyclerView.scrollToPosition(targetPosition);
        }
        catch (Exception ignored)
        {
        }
    }
    
    public static void scrollToIndex(RecyclerView recyclerView, int targetIndex)
    {
    	// The index is still treated as the start of a page, so the view scrolls past it rather
    	// than stopping at it.
    	scrollToPosition(recyclerView, targetIndex);
    }
}
