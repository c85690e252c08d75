/*
 * Shows a dialog listing text labels, each with an optional icon, and reports the row the user
 * taps. Every public constructor resolves its title and labels from resources or takes them as
 * given, converts an int[] of icon ids to a list, and ends in the full constructor. That
 * constructor fills the label and icon lists, binds a RecyclerView to the inner adapter and builds
 * the dialog. The adapter draws one row per label and marks the row at selectedIndex; on a tap it
 * records the new index, rebinds all rows, calls onSelected and closes the dialog, while a cancel
 * reaches the callback as onCancelled.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeStyle;
import app.config.AppUtils;

public class IconListDialog extends BaseDialog2 {

	/**
	 * onSelected gets the tapped row's index; onCancelled, empty unless overridden, runs when the
	 * dialog is cancelled.
	 */
	public abstract static class SelectionCallback {

		public         void    onCancelled(IconListDialog dlg) {}
		public abstract boolean onSelected (int selectedIndex);
	}

	/**
	 * Passed to the base class as the theme of every instance.
	 */
	private static final ThemeStyle THEME = ThemeStyle.DARK;

	/**
	 * Same object as this; notifyDismissed reads the callback through it.
	 */
	private final IconListDialog self  = this;

	/**
	 * Layout inflated for each row; the holder looks up iconView, title_textview and
	 * iconItemContainer in it.
	 */
	private       int            itemLayoutId ;
	/**
	 * Row texts: its size is the row count, and each entry is cast to String when bound.
	 */
	private final List           labels       = new ArrayList();
	/**
	 * Icon resource ids by row; it may be shorter than labels or empty, and a row without a
	 * positive id shows no image.
	 */
	private final List<Integer>  values       = new ArrayList<>();
	/**
	 * May be null; every use checks it first.
	 */
	private final SelectionCallback callback ;

	/**
	 * Row index drawn as selected; it starts as the constructor's selectedValue and is overwritten
	 * by each tap, and a value outside the rows, such as -1, marks no row.
	 */
	private       int               selectedIndex;

	private RecyclerView recyclerView  = null;
	private IconAdapter  adapter       = null;

	/**
	 * True when the title equals the DefaultIndicator string; each icon is then drawn wider and
	 * taller.
	 */
	private boolean matchesDefault = false;

	/**
	 * Icon width from the row layout, read on the first bind and then kept, so widening does not
	 * compound on recycled rows.
	 */
	private int iconSize = 0;


    //--------------------------------------------------------------------------------------
    // Definition of the list support
    //--------------------------------------------------------------------------------------
    public class IconAdapter extends RecyclerView.Adapter {

        /**
         * Holds the three views of one row, looked up once at creation; the container may be null
         * and is checked before use.
         */
        public class IconViewHolder extends RecyclerView.ViewHolder {

            private final ImageView iconView      ;
            private final TextView  titleView     ;
            private final ViewGroup container     ;

            public IconViewHolder(@NonNull View view) {

                super(view);
                this.iconView  = (ImageView) view.findViewById(R.id.iconView);
                this.titleView = (TextView ) view.findViewById(R.id.title_textview);
                this.container = (ViewGroup) view.findViewById(R.id.iconItemContainer);
            }

            public ViewGroup getContainer() { return this.container; }
            public ImageView getIconView () { return this.iconView ; }
            public TextView  getTitleView() { return this.titleView;}
        }


        // Inflate item layout and create the holder; no data bind in this method
	    @NonNull
        @Override
        public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // attachToRoot is false because the RecyclerView adds the row view itself.
            final View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            return new IconViewHolder(view);
        }

        // Binds the label and icon of one item
        public void bindItem(@NonNull IconViewHolder holder, final int position) {

	    	try {

				// The holder's current position is used rather than the position argument, and it
				// is checked against labels, so a holder at -1 or past the end binds nothing.
				final int adapterPosition = holder.getAdapterPosition();

				if(adapterPosition >= 0 && adapterPosition < labels.size()) {

	            	// The theme background is applied to the row container before its selected
	            	// state is set.
	            	getDialog().applyBackgroundTo(getActivity(), holder.getContainer());

	            	// Mark the item which is currently selected
	    	    	if(holder.getContainer() != null) {

	                	// Only the row equal to selectedIndex is marked and every other bound row
	                	// is cleared, which matters because holders are reused.
	                	try { holder.getContainer().setSelected(selectedIndex == adapterPosition); } catch(Exception e) { }
	                }

	            	int iconRes;
	                // Rows past the end of values get -1, which the image step below treats as no
	                // icon.
	                if   (adapterPosition >= 0 && adapterPosition < values.size()) iconRes = values.get(adapterPosition);
	                else                                                           iconRes = -1;

	                // The listener is set again on each bind and reads the holder's position at
	                // click time.
	                holder.itemView.setOnClickListener(view -> {

		            	try {

			                selectedIndex = holder.getAdapterPosition();

					    	if(holder.getContainer() != null) {

					    	// Set clicked button as selected
		                	try { holder.getContainer().setSelected(true); } catch(Exception e) { }
		                }

		            	final int lastIndex = selectedIndex;

		            	// Rebinding all rows moves the mark: with row 2 marked and row 5 tapped,
		            	// the rebind clears row 2 and marks row 5.
		            	adapter.notifyDataSetChanged();
		                if(callback != null) callback.onSelected(lastIndex);

		            } catch(Exception e) {
		            }

	                	// Outside the try, so the dialog closes after every tap, whatever
	                	// onSelected returns or throws.
	                	close();

	                });

	                // Captured once: with a 40 px layout width, iconSize stays 40 and later binds
	                // reuse it.
	                if(iconSize <= 0) iconSize = holder.getIconView().getLayoutParams().width;

					// With iconSize 40, the icon becomes 120 px wide and 48 px tall; both come
					// from iconSize rather than the current width, so rebinding gives the same
					// size.
					if(matchesDefault) {
						holder.getIconView().getLayoutParams().width  = (int)(iconSize * 3.0f);
                		holder.getIconView().getLayoutParams().height = (int)(iconSize * 1.2f);
					}

	                // Only positive ids are loaded; 0 or -1 clears the image, so a recycled row
	                // does not keep an earlier icon.
	                if   (iconRes > 0) holder.getIconView().setImageResource(iconRes);
	                else               holder.getIconView().setImageBitmap(null);
	                // Icon visibility follows whether any icon list was given, not whether this
	                // row has an icon.
	                AppUtils.toggleGone(holder.getIconView(), !values.isEmpty());

	                AppUtils.setText(holder.getTitleView(), (String) labels.get(adapterPosition));
	            }
	    	} catch(Exception e) {
	    	}
        }

        @Override
        public int getItemCount() {
		    // One row per label, whatever the size of values.
		    return labels.size();
        }

	    @Override
	    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

			// Every holder comes from onCreateViewHolder, so this cast holds.
			bindItem((IconViewHolder)holder, position);
		}
    }


    //+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public IconListDialog(AppCompatActivity activity                                ,
	                      boolean           modeDialog                              ,
						  int               dialogFlags                             ,
	                      String            dialogTitle                             ,
	                      List              labels               ,
	                      int[]             values               ,
	                      int               selectedValue        ,
						  SelectionCallback callback
	) {

		// Uses the default simple icon item layout; all overloads end at the full constructor,
		// which builds the dialog.
		this(activity                                        ,
		     modeDialog                                      ,
			 dialogFlags                                     ,
			 R.layout.list_item_simple_icon                  ,
			 dialogTitle                                     ,
			 labels                               ,
			 values                               ,
			 selectedValue                        ,
			 callback
		);
	}

	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public IconListDialog(AppCompatActivity activity                                ,
		                  boolean           modeDialog                              ,
						  int               dialogFlags                             ,
		                  int               dialogTitleRes                          ,
		                  int               listRes                           ,
		                  int[]             values                                  ,
		                  int               selectedValue                           ,
						  SelectionCallback callback
	) {

		// Title and labels are read from resources, then the default row layout is passed on.
		this(activity                                        ,
		     modeDialog                                      ,
			 dialogFlags                                     ,
			 R.layout.list_item_simple_icon                  ,
			 AppUtils.getStringRes(activity, dialogTitleRes),
			 AppUtils.getStringList(activity, listRes),
			 values                                          ,
			 selectedValue                                   ,
			 callback
		);
	}

	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public IconListDialog(AppCompatActivity activity                                ,
		                  boolean           modeDialog                              ,
						  int               dialogFlags                             ,
		                  int               itemLayoutRes                           ,
		                  int               dialogTitleRes                          ,
		                  int               listRes                           ,
		                  int[]             values                                  ,
		                  int               selectedValue                           ,
						  SelectionCallback callback
	) {

		// Same as the resource form above, but with a row layout chosen by the caller.
		this(activity                                        ,
		     modeDialog                                      ,
			 dialogFlags                                     ,
			 itemLayoutRes                                   ,
			 AppUtils.getStringRes(activity, dialogTitleRes),
			 AppUtils.getStringList(activity, listRes),
			 values                                          ,
			 selectedValue                                   ,
			 callback
		);
	}

	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public IconListDialog(AppCompatActivity activity                                ,
		                  boolean           modeDialog                              ,
						  int               dialogFlags                             ,
		                  int               dialogTitleRes                          ,
		                  List              labels                                  ,
		                  int[]             values                                  ,
		                  int               selectedValue                           ,
						  SelectionCallback callback
	) {

		// Only the title comes from resources; the labels list is used as given.
		this(activity                                        ,
		     modeDialog                                      ,
			 dialogFlags                                     ,
			 AppUtils.getStringRes(activity, dialogTitleRes),
			 labels                                          ,
			 values                                          ,
			 selectedValue                                   ,
			 callback
		);
	}

	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public IconListDialog(AppCompatActivity activity           ,
	    			          boolean           modeDialog         ,
						  int               dialogFlags        ,
	    			          int               itemLayoutRes      ,
	    			          String            dialogTitleRes     ,
	    			          List              labels   ,
	    			          int[]             values             ,
	    			          int               selectedValue      ,
						  SelectionCallback callback) {

		  // The int[] of icon ids becomes a list; null stays null, which leaves the icon list
		  // empty.
		  this(activity,
			   modeDialog,
			   dialogFlags,
	           itemLayoutRes,
			   dialogTitleRes,
			   labels,
			   toIntegerList(values),
			   selectedValue,
			   callback);
	}

	/**
	 * Boxes each id in order, e.g. {3, 7} becomes [3, 7]; null returns null rather than an empty
	 * list.
	 */
	private static List<Integer> toIntegerList(int[] values) {

		if(values == null) return null;

		List<Integer> list = new ArrayList<>();

		for(int value : values) { list.add(Integer.valueOf(value)); }

		return list;
	}

	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public IconListDialog(AppCompatActivity activity           ,
	                      boolean           modeDialog         ,
						  int               dialogFlags        ,
	                      int               itemLayoutRes      ,
	                      String            dialogTitleRes     ,
	                      List              labels   ,
	                      List<Integer>     values             ,
	                      int               selectedValue      ,
						  SelectionCallback callback
	) {

		// Supplies the pick-list dialog layout; the full constructor looks up dialogTitle,
		// menuItemCommand and itemRecyclerView in it.
		this(activity                              ,
		     modeDialog                            ,
			 dialogFlags                           ,
			 R.layout.activity_dialog_pick_context_list,
			 itemLayoutRes                         ,
			 dialogTitleRes                        ,
			 labels                     ,
			 values                                ,
			 selectedValue                         ,
			 callback);
	}

	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public IconListDialog(AppCompatActivity activity           ,
	                      boolean           modeDialog         ,
	                      int               dialogFlags        ,
						  int               layoutRes          ,
	                      int               itemLayoutRes      ,
	                      String            dialogTitleRes     ,
	                      List              labels   ,
	                      List<Integer>     values             ,
	                      int               selectedValue      ,
						  SelectionCallback callback
	) {

		super(activity                       ,
			  layoutRes                      ,
		      dialogFlags                    ,
			  IconListDialog.THEME           ,
			  modeDialog);

		this.itemLayoutId  = itemLayoutRes ;
		this.callback      = callback      ;

		// Taken as a row index: it is compared with adapter positions, so 0 marks the first row.
		this.selectedIndex = selectedValue ;

		// Stays false for a null or empty title.
		if(dialogTitleRes != null && !dialogTitleRes.isEmpty()) this.matchesDefault = dialogTitleRes.equals(AppUtils.getStringRes(activity, R.string.DefaultIndicator));

		// 只有在提供對話窗標題時才顯示
		TextView title = getRootView().findViewById(R.id.dialogTitle);
		if(dialogTitleRes != null && !dialogTitleRes.isEmpty()) {

			AppUtils.setText    (title, dialogTitleRes);
			AppUtils.showView(title);

		} else {

            AppUtils.hideView(title);
		}

		// The command view is hidden whatever the arguments.
		AppUtils.hideView(getRootView().findViewById(R.id.menuItemCommand));

		// 設定對話窗上的項目
		this.labels.addAll(labels);

		// Set the icon list when supplied
		if(values != null) this.values.addAll(values);

		// Labels and icons are copied before the adapter exists, so the first bind already sees
		// them.
		this.recyclerView = (RecyclerView) getRootView().findViewById(R.id.itemRecyclerView);
		// Without a RecyclerView in the layout, construction stops here: no adapter, no cancel
		// listener, the dialog is never created and no content view is set.
		if(this.recyclerView == null) return;

		this.adapter  = new IconAdapter();
		this.recyclerView.setAdapter(adapter);

		try {
	    	// With animations off, notifyDataSetChanged after a tap redraws the rows without
	    	// transitions.
	    	this.recyclerView.setAnimation(null);         // Don't animate when list is reloaded
	    	this.recyclerView.setItemAnimator  (null);     // Don't animate when list is reloaded
		} catch(Exception e) {
		}

		// VERTICAL is passed in the gridCount parameter, which setupLayoutManager uses as the
		// orientation.
		setupLayoutManager(recyclerView, LinearLayoutManager.VERTICAL);

		final IconListDialog dialog  = this;
		// The cancel listener is registered before createDialog, and the content view is set last.
		setCancelListener(obj -> dialog.notifyDismissed(obj)).createDialog();
		setContentView();
	}

    private void notifyDismissed(DialogInterface dialogInterface) {

    	try {
    		final IconListDialog dialog  = this.self;
    		// Reports a cancel as onCancelled; any exception from the callback is dropped.
    		if(dialog.callback != null) dialog.callback.onCancelled(dialog);

    	} catch(Exception e) {
    	}
    }

	private void setupLayoutManager(@NonNull ViewGroup parent, int gridCount) {

		try {

			// A layout manager already on the view is reused; if it is not a LinearLayoutManager
			// the cast throws and the catch leaves it unchanged.
			LinearLayoutManager mLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
			if(mLayoutManager == null) mLayoutManager = new Wrapper_LinearLayoutManager(this.recyclerView.getContext(), gridCount, false);

			// The orientation is set even on a reused manager, so the given value wins over the
			// layout's.
			mLayoutManager.setOrientation(gridCount);
			this.recyclerView.setLayoutManager(mLayoutManager);

		} catch(Exception e) {
		}
	}

} // End of class IconListDialog
