/*
 * Shows a list of Replacement rules in a RecyclerView, each row holding a checkbox, a title
 * (source text) and a subtitle (target text). The adapter keeps its own DictionaryData. removeAt,
 * replaceItems and addItem change it and send the matching notify call; clearItems sends none.
 * When a PanelListener is given, bindItem wires taps on the row, title and subtitle to the
 * listener's click and long-click calls, and taps on the thumbnail to onItemSelected. It also
 * wires the checkbox to a handler that writes enabled back into the list and passes the whole list
 * to onContextAction. Positions given to the listener are read from the holder at tap time, not at
 * bind time.
 */
package com.alvario.easyview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;

import app.config.AppUtils;
import tts.text.DictionaryData;
import tts.text.Replacement;

public class CheckableListAdapter extends RecyclerView.Adapter {
	
	/**
	 * replaceItems clears and refills this same instance rather than swapping in the caller's
	 * object, so the list the rows read is always this one.
	 */
	private final DictionaryData itemList = new DictionaryData();
	public int checkedIndex = -1;
	public int firstVisible = 0;
	/**
	 * The caller sets this. addItem uses it to scroll to the last row and skips scrolling while it
	 * is null.
	 */
	public RecyclerView recyclerView = null;
    /**
     * May be null. bindItem then sets no background and no click handlers, so rows only display.
     * getHostActivity and every click handler dereference it, so they need it non-null.
     */
    protected final RecyclerPanel.PanelListener listener;
    /**
     * Passed to BaseDialog2.applyBackground for each row bound while a listener is set.
     */
    protected final boolean dialogEnabled;

    public CheckableListAdapter(boolean isDialog, RecyclerPanel.PanelListener panelListener) {
    	dialogEnabled = isDialog;
    	listener = panelListener;
    }

    /**
     * Out-of-range positions return at once; for example, with 3 items, removeAt(3) does nothing.
     * notifyItemRemoved runs only after the removal returned, so a removal that throws leaves the
     * view untouched.
     */
    public void removeAt(int position) {
    	if ((position < 0) || (position >= itemList.size())) return;
    	try {
    		itemList.removeAt(position);
    		notifyItemRemoved(position);
    	} catch (Exception e) { 
    	}
    }
    
    /**
     * No notify call is made here, so the caller must tell the RecyclerView itself that the rows
     * are gone.
     */
    public void clearItems() {
        itemList.clear();
    }
    
    /**
     * With notifyChange false no notify call is made, so the caller can send its own. An exception
     * part-way is swallowed and can leave the list cleared or only partly filled.
     */
    public void replaceItems(DictionaryData newList, boolean notifyChange) {
    	try {
    		itemList.clear();
    		itemList.addAll(newList);
    		if (notifyChange) notifyDataSetChanged();
    	} catch (Exception e) { 
    	}
    }
    
    public void refreshItem(Replacement item, boolean immediate) {
    	if (item == null) return;
    	try {
			String trigger = item.getSourceText();
            String triggerk = trigger;
            String replace = item.getTargetText();
            // A null or empty key stops here. notifyItemChanged(index) is called only when immediate is true and
            // the item was found.
            if ((triggerk == null) || triggerk.isEmpty()) return;
	        // indexOf is given both the source and the target text. Only a non-negative result
	        // counts as found.
	        int index = itemList.indexOf(triggerk, replace);
		    if ((immediate) && (index >= 0)) notifyItemChanged(index);
        } catch (Exception e) { 
    	}
    }

	@Override
    public CheckableItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row itself. Passing parent still
        // lets the layout's params apply.
        View view = inflater.inflate(R.layout.list_item_checkable, parent, false);

        return new CheckableItemHolder(view);
    }
	
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    	bindItem((CheckableItemHolder) holder, position);
    }

    public void bindItem(CheckableItemHolder holder, int position) {
    	try {
	        // Uses the holder's current adapter position, not the position argument. That value is
	        // negative while the holder has no position, and it can lie past the end after a
	        // removal, so both bounds are checked before get.
	        final int index = holder.getAdapterPosition();
	        if (index < 0) return;
	        if (index >= itemList.size()) return;
	        // The background depends on dialogEnabled and on the dialog option from settings. It
	        // is applied only with a listener, because the host activity comes from that listener.
	        if (listener != null) BaseDialog2.applyBackground(getHostActivity(), holder.getRowContainer(), dialogEnabled, MyApp.settings.getDialogOption(getHostActivity()));
            final Replacement item = itemList.get(index);
		    if (listener != null) {
		    	// 각 뷰에 클릭 리스너 적용
	            View.OnClickListener local1Click = view -> { onItemClick(holder, item, view); };
	            View.OnLongClickListener local1Long = view -> { return onItemLongClick(holder, item, view); };
		    	holder.getRowContainer().setOnClickListener(local1Click);
		    	holder.getRowContainer().setOnLongClickListener(local1Long);
		    	
		    	holder.getTitleView().setOnClickListener(local1Click);
		    	holder.getTitleView().setOnLongClickListener(local1Long);
		    	holder.getSubtitleView().setOnClickListener(local1Click);
		    	holder.getSubtitleView().setOnLongClickListener(local1Long);
		    	
		    	if (holder.getCheckBox() != null) {
			    	try {
	                	// Only a click listener is attached, so this programmatic setChecked never
	                	// reaches onCheckChanged. Only a user tap does.
	                	holder.getCheckBox().setChecked(item.enabled);
	                    View.OnClickListener inlineCheck = view -> { onCheckChanged(item, holder, view); };
		        		holder.getCheckBox().setOnClickListener(inlineCheck);
			    	} catch (Exception e) {
			    	
			    	}
		    	}
	            // A thumbnail tap goes to onInfoClick rather than to the row's click handler.
	            View.OnClickListener localInfo = view -> { onInfoClick(holder, item, view); };
	            holder.getThumbView().setOnClickListener(localInfo);
		    }
			// Runs with or without a listener, so rows with no listener still show the rule's
			// enabled state, source and target.
			AppUtils.setCheckedSafe(holder.getCheckBox(), item.enabled);
			AppUtils.setText(holder.getTitleView(), item.source);
			AppUtils.setText(holder.getSubtitleView(), item.target);
    	} catch (Exception e) {
    		// Any failure stops the bind, leaving the row only partly bound.
    		return;
    	}
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

	/**
	 * The position is read when the tap happens. It can differ from the bind-time index after
	 * inserts or removals above the row.
	 */
	private void onItemClick(CheckableItemHolder holder, Replacement item, View view) {
		listener.onItemClick(view, holder.getAdapterPosition(), item);
	}
	
	private boolean onItemLongClick(CheckableItemHolder holder, Replacement item, View view) {
		return listener.onItemLongClick(view, holder.getAdapterPosition(), item);
	}
    
    /**
     * A CheckBox toggles itself before its click listener runs, so isChecked here is the new
     * state. onContextAction receives the whole list, not only the changed rule. A failure is
     * swallowed, and the box stays toggled.
     */
    private void onCheckChanged(Replacement item, CheckableItemHolder holder, View view) {
    	try {
            item.enabled = holder.getCheckBox().isChecked();
            itemList.update(item);
			listener.onContextAction(getHostActivity(), itemList);
        } catch (Exception e) { }
    }
    
    private void onInfoClick(CheckableItemHolder holder, Replacement item, View view) {
    	try {
			listener.onItemSelected(view, holder.getAdapterPosition(), item);
        } catch (Exception e) { }
    }
    
    /**
     * Delegates to the listener, so this needs a non-null listener.
     */
    public androidx.appcompat.app.AppCompatActivity getHostActivity() {
    	return listener.getHostActivity();
    }

    /**
     * Looks up the row's five views once at creation. An id missing from the layout leaves that
     * field null, and bindItem null-checks only the checkbox.
     */
    public static class CheckableItemHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rowContainer;
        private final CheckBox checkBox;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView thumbView;

        public CheckableItemHolder(View itemView) {
        	super(itemView);
        	rowContainer = (ViewGroup) itemView.findViewById(R.id.rowContainer);
	        checkBox = (CheckBox) itemView.findViewById(R.id.selectItem);
	        titleView = (TextView) itemView.findViewById(R.id.titleView);
	        subtitleView = (TextView) itemView.findViewById(R.id.subtitleView);
	        thumbView = (ImageView) itemView.findViewById(R.id.thumbView);
	    }

        public ViewGroup getRowContainer() { return rowContainer; }
	    
	    public CheckBox getCheckBox() { return checkBox; }
	    
	    public ImageView getThumbView() {
	    	return thumbView;
	    }
	    
	    public TextView getSubtitleView() {
	    	return subtitleView;
	    }
	    
	    public TextView getTitleView() {
	    	return titleView;
	    }
	    
    }

    /** Appends the rules of items; with scrollLast the list shows its last row. */
    public void addItem(DictionaryData items, boolean scrollLast) {
        if (items == null) return;
        // Remembers the old size so only the new rows are announced. With 3 rows and 2 new rules,
        // this sends notifyItemRangeInserted(3, 2) and scrolls to position 4. With no new rules,
        // the count is 0.
        int start = itemList.size();
        for (Replacement r : items.getItems()) itemList.add(r);
        notifyItemRangeInserted(start, itemList.size() - start);
        if (scrollLast && recyclerView != null && itemList.size() > 0) recyclerView.scrollToPosition(itemList.size() - 1);
    }
}
