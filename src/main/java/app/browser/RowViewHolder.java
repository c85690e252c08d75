/*
 * RecyclerView holder that only wraps its item view. bind does nothing with its arguments.
 */
package app.browser;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/***
 * ViewHolder for tab list items.
 */
public class RowViewHolder extends RecyclerView.ViewHolder
{
    public RowViewHolder(View itemView)
    {
        super(itemView);
    }

    public void bind(int sortMode, FileBrowserBase holderContext)
    {
    }
}
