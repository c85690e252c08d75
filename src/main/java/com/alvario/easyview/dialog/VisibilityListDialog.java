/*
 * Shows connection profiles in two lists, one for profiles whose verify-SSL flag is set and one
 * for the rest, and lets the user move, sort, reorder and remove them. The dialog keeps a master
 * list, items, and each ItemListAdapter holds its own copy filtered by that flag. When no list is
 * passed in, the first onShown loads profiles from MyApp.controller on a background thread and
 * hands them to both adapters on the UI thread. Toggling, removing, swiping or dragging writes the
 * show list followed by the hide list through MyApp.controller.exportEntries. Dismissal merges
 * both lists into the master list and passes them to the callback's onSave.
 */
package com.alvario.easyview.dialog;

import app.theme.ThemeStyle;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.files.FileUtils;
import app.image.BitmapUtils;
import app.image.ThumbnailCache;
import app.reader.settings.MessageCode;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ItemActionListener;
import com.alvario.easyview.recyclerview.ItemMoveRecyclerView;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import download.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class  VisibilityListDialog extends BaseDialog2 {


    /**
     * Mode of an adapter: SHOW holds profiles whose verify-SSL flag is true, HIDE those whose flag
     * is false.
     */
    public enum ItemState {
    	SHOW,
    	HIDE,
    }
    
	private static final ThemeStyle theme = ThemeStyle.DARK_FULL;
	
	
	/** Callback interface for result. */
	public static abstract class VisibilityListCallback {

		/**
		 * Receives the show list followed by the hide list on dismissal; the returned boolean is
		 * not read here.
		 */
		public boolean onSave(List<ConnectionProfile> records) { return false; }
		/**
		 * Called from the cancel listener through onDialogDismissed.
		 */
		public void onFinished() {}
	}
	
	
	private final VisibilityListCallback callback;
	
	
	/**
	 * Reassigned by setupRecycler, so after setupViews it refers to the hide list's layout
	 * manager.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Master list: filled from the constructor argument or by the background load, filtered into
	 * the adapters by applyItemsTo, and rebuilt from both adapters in onDismissed.
	 */
	private final List<ConnectionProfile> items = new ArrayList<>();
	
	
	private ItemListAdapter showAdapter = null;
	private ItemListAdapter hideAdapter = null;
	
	
	/**
	 * Passed to setupRecycler, which also uses it as the layout orientation.
	 */
	private int  columns = 1;
	/**
	 * Only ever -1 here, so no row is drawn as selected.
	 */
	private int  selectedIndex = -1;
	
	
	/**
	 * True once items holds data, either from the constructor or from the first background load,
	 * so later shows only reapply the items.
	 */
	private boolean       loaded = false;
	
	
	private void onCloseButton(View view)
	{
		try {
	    	close();
	    } catch ( Exception e ) {}
	}
	
	private void sortItems(View view)
	{
		try {
			
			//- Sort items by name
			ArrayList<ConnectionProfile> items = new ArrayList<>(showAdapter.takeItems());
			// The copy made above matters: replaceItems clears its own list before copying from
			// the argument, so handing back the live list from takeItems would empty the adapter.
			ConnectionProfile.sortEntriesByName(items);
			showAdapter.replaceItems(items, true);
			
			items = new ArrayList<>(hideAdapter.takeItems());
			ConnectionProfile.sortEntriesByName(items);
			hideAdapter.replaceItems(items, true);
			
		} catch ( Exception e ) {}
	}
	
	
	/**
	 * Called when dialog is dismissed.
	 * Notifies caller to refresh their display.
	 */
	private void onDialogDismissed(DialogInterface dialog)
	{
		try {
			// Fires on cancel only; the hand-off to onSave happens in onDismissed.
			if (callback!=null) {
				callback.onFinished();
			}
		} catch ( Exception e ) {}
	}
	
	
    /**
     * saveItems
	 */
    private void saveItems(Context context)
    {
    	try {
    		//- Combine show and hidden items into one list
    		List<ConnectionProfile> items = new ArrayList<>();
    		// takeItems first rewrites each profile's flag to match its list, then the show list
    		// is stored ahead of the hide list.
    		items.addAll( showAdapter.takeItems() );
    		items.addAll( hideAdapter.takeItems() );
    		
    		//- Persist the combined list
    		MyApp.controller.exportEntries( context, items );
    		
    	} catch ( Exception e ) {}
    }
	
    /**
     * applyItemsTo
	 */
    private void applyItemsTo(AppCompatActivity activity, ItemListAdapter adapter)
    {
    	try {

    		//- Hide any delayed progress dialog and discard pending messages 
    		MessageDispatcher.sendMessage( activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE );

    		//- Any items to update?
			if ( adapter==null ) return;
			// An adapter without a recycler view is left untouched.
			if ( adapter.recyclerView==null ) return;
			
			//- All items of an adapter share its state
			boolean isEnabled = (adapter.getMode()==ItemState.SHOW) ? true : false; 

    		//- Create new list with filtered ConnectionProfile instances
			if ( items==null ) {
				//- Clear list
				adapter.clearItems();
				
			}else {
				// Keeps the master order and picks the profiles whose flag matches the adapter's
				// mode; e.g. with A(true), B(false), C(true) the SHOW adapter gets A and C, the
				// HIDE adapter gets B.
				List<ConnectionProfile> list = new ArrayList<>();
				
				//- Add items based on show/hide mode
				for (ConnectionProfile item : items) {

					if ( item.isVerifySsl()==isEnabled ) {
						list.add(item);
					}
				}
	
				//- Update recycler view
				adapter.replaceItems( list, true );
			}
			
    	} catch ( Exception e ) {}
    }
	
	
	public void setupViews(AppCompatActivity activity) {
		
		//- Close button
		android.widget.ImageButton closeBtn	= getRootView().findViewById( R.id.button_close );
		if ( closeBtn!=null ) {
			 closeBtn.setOnClickListener( v -> onCloseButton(v) );
		}
		
		//- Sort button
		View sortBtn = getRootView().findViewById( R.id.button_sort );
		if ( sortBtn!=null ) {
			 sortBtn.setOnClickListener( v -> sortItems(v) );
		}
		
		
		// opened_list1 feeds the show adapter and opened_list2 the hide adapter.
		ItemMoveRecyclerView showRecyclerView = getRootView().findViewById(R.id.opened_list1);
		ItemMoveRecyclerView hideRecyclerView = getRootView().findViewById(R.id.opened_list2);

		//- RecyclerView
		layoutManager = (LinearLayoutManager) showRecyclerView.getLayoutManager();
		
		// Create adapters, passing RecyclerView references
		showAdapter = new ItemListAdapter(showRecyclerView, ItemState.SHOW, R.layout.list_item_connection);
		hideAdapter = new ItemListAdapter(hideRecyclerView, ItemState.HIDE, R.layout.list_item_connection);
		
		//- Show
		showRecyclerView.setClipToPadding( false );
		showRecyclerView.setAdapter( showAdapter );
		// Only the show list gets the adapter as its item action listener; the hide list has no
		// such registration here.
		showRecyclerView.setItemActionListener(showAdapter, true);
		setupRecycler( showRecyclerView, columns );

		//- Hide
		hideRecyclerView.setClipToPadding( false );
		hideRecyclerView.setAdapter( hideAdapter );
		setupRecycler( hideRecyclerView, columns );
		
		
		//- now listen for events
		setCallback(new ThemedDialog.LifecycleCallback() {
            
			/**
			 * Reload items in background and then apply all items to both adapters.
			 */
		    private void reloadItems(AppCompatActivity activity)
			{
		    	try {
			    	// Runs on the worker thread started in onShown; the master list is replaced
			    	// wholesale before the UI thread filters it.
			    	items.clear();
			    	items.addAll( MyApp.controller.getConnectionProfiles() );
		    		
			    	//- Apply on the UI thread.
			    	ThreadUtil.runOnUi( activity, () -> applyItems( activity ) );

				} catch ( Exception e ) {
				} finally {
					
					//- Hide any delayed progress dialog and discard pending messages 
					MessageDispatcher.sendMessage( activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE );
				}
		    }
			
			/**
			 * Apply the prepared (or loaded) items to both adapters.
			 */
		    private void applyItems(AppCompatActivity activity)
			{
		    	try {
		    		// Both adapters filter the same master list, so together they hold each
		    		// profile once.
		    		applyItemsTo( activity, showAdapter );
		    		applyItemsTo( activity, hideAdapter );
					
				} catch ( Exception e ) {}
			}
			
            @Override
            public void onShown()
            {
            	setContentView();
            	
                // Set list background
            	try {
	                // The dark list background applies only when the dialog is cancelable.
	                if( isCancelable() ) {
	                	AppUtils.setBackgroundResTagged( getRootView().findViewById( R.id.opened_list ), R.color.list_background_dark );
	                }
            	} catch ( Exception e ) { }
            	
            	
            	//----------------------------------------
            	
            	try {
	                if( !loaded ) {
	                	// Set before the thread starts, so a second onShown during loading does
	                	// not start another load.
	                	loaded = true;
	                	
						//- Display progress after short delay
	                    MessageDispatcher.sendDelayedMessage( activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY, 300 );
	                	
	                    //- Load records in background.
		                new Thread( () -> reloadItems( activity ) ).start();
		                
	                }else {
	                	// Data already present, passed in or loaded earlier, is refiltered at once
	                	// with no background load.
	                	applyItems( activity );
	                }
            	} catch ( Exception e ) { }
            }
            
            @Override
            public void onDismissed()
            {
            	setContentView();
            	
            	try {
					
    				//- Hide any delayed progress dialog and discard pending messages 
					MessageDispatcher.sendMessage( activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE );
                    
		    		// Rebuilt from takeItems, which stamps each profile's flag from its list, so
		    		// the master list and the flags match the lists as the user left them.
		    		List<ConnectionProfile> items = new ArrayList<>();
		    		items.addAll( showAdapter.takeItems() );
		    		items.addAll( hideAdapter.takeItems() );
		    		
                    //- Keep the master list in step with both lists for the next show
                    VisibilityListDialog.this.items.clear();
                    VisibilityListDialog.this.items.addAll( items );
                    
                    //- Hand the combined list to the caller
                    callback.onSave( items );
            		 
            	} catch ( Exception e ) { }
            	
            }
		});
		
		
		//- On dialog closing...
		setCancelListener(dialog -> onDialogDismissed(dialog)).createDialog();
		
		setContentView();
	}

	/**
	 * Reuses the view's layout manager or creates one, records columns and keeps the scroll
	 * position across the change.
	 */
	public void setupRecycler(RecyclerView recyclerView, int columns)
	{
		if ( recyclerView==null ) {
			return;
		}
		
		//- Remember position
		int firstPos = 0;
		
		if ( recyclerView.getLayoutManager()!=null ) {
			 // Remembers the first visible row so the position survives the layout manager update.
			 firstPos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		}

		//- Get layout manager
		layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		if ( layoutManager==null ) {
			 // Created only when the view has no layout manager yet.
			 layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), columns, false);
			 recyclerView.setLayoutManager(layoutManager);
		}
		
		this.columns = columns;
		// columns is passed as the orientation; with the default of 1 this equals
		// LinearLayoutManager.VERTICAL.
		this.layoutManager.setOrientation(columns);
		
		//- Restore position...
		recyclerView.scrollToPosition(firstPos);
	}
	
	
	/**
	 * Constructor
	 *
	 * @param activity  Host activity
	 * @param callback  Callback for dialog results
	 */
	public VisibilityListDialog(AppCompatActivity activity, VisibilityListCallback callback)
	{
		// Without a list the dialog loads the profiles itself on first show.
		this( activity, null, callback );
	}
	
	/**
	 * Constructor
	 *
	 * @param activity  Host activity
	 * @param files 	List of items to display
	 * @param callback  Callback for dialog results
	 */
	public VisibilityListDialog(AppCompatActivity activity, List<ConnectionProfile> files, VisibilityListCallback callback) {
		
		super( activity, R.layout.dlg_visibility,
			   R.id.dialog_layout, theme, true, false, false );
		
		this.callback = callback;

		// Use provided files as initial list.
		// If no files provided, items list remains empty and will be loaded in onShown()
		if ( files != null ) {
			// A supplied list counts as loaded, so onShown skips the background load and only
			// filters it into the adapters.
			this.loaded = true;
			this.items.addAll( files );
		} else {
			this.loaded = false;
		}
		
		this.selectedIndex = -1;
		
		// Views and adapters are built here, before the dialog is shown.
		setupViews(activity);
	}
	
	
	/**
	 * Adapter for one list of items (shown or hidden).
	 */
    public class ItemListAdapter extends RecyclerView.Adapter implements ItemActionListener {
        
    	/**
    	 * This adapter's own list; it is reordered and changed on its own until onDismissed merges
    	 * both lists into the master list.
    	 */
    	private final List<ConnectionProfile> items = new ArrayList<>();
        private final RecyclerView recyclerView;
        private final ItemState mode;
        private final int itemLayoutId;
        
        
        public class ItemViewHolder extends RecyclerView.ViewHolder {
        	
        	private final ViewGroup container;
        	private final ImageView icon;
        	private final AppCompatCheckedTextView checkBox;
        	private final ImageView actionButton;
        	private final TextView titleView;
        	private final TextView subtitleView;
        	
        	public ItemViewHolder(View v)
        	{
        		super( v );
        		
        		container = v.findViewById(R.id.container);
        		icon = v.findViewById(R.id.icon);
        		checkBox = v.findViewById(R.id.btn_check);
		 		actionButton = v.findViewById(R.id.btn_action);
		 		titleView	 = v.findViewById(R.id.title);
		 		subtitleView = v.findViewById(R.id.subtitle);
        	}
        	
        	public ViewGroup getContainer() {
				return container;
			}
        	
        	public ImageView getActionButton() {
				return this.actionButton;
			}
        	
        	public AppCompatCheckedTextView getCheckBox() {
				return this.checkBox;
			}
        	
        	public ImageView getIcon() {
				return this.icon;
			}
        	
        	public TextView getSubtitle() {
				return this.subtitleView;
			}
        	
        	public TextView getTitleView() {
				return this.titleView;
			}
        }
        
        
        /**
         * Constructs the adapter.
         * 
         * @param recyclerView The recycler view to be used.
         * @param mode 
         * @param itemLayoutId 
         */
        public ItemListAdapter(RecyclerView recyclerView, ItemState mode, int itemLayoutId) {
            this.recyclerView = recyclerView;
            this.mode = mode;
            this.itemLayoutId = itemLayoutId;
        }
        
        /**
         * Flips the checkbox, copies the new state into the profile's flag, moves the profile to
         * the matching list and saves both lists; e.g. unchecking a row in the show list removes
         * it there and appends it to the hide list.
         */
        private void toggleChecked(AppCompatCheckedTextView checkBox, ConnectionProfile item, Context context, View view)
        {
            try {
            	    checkBox.setChecked( !checkBox.isChecked() );
                
            	boolean isChecked = checkBox.isChecked();
                    item.setVerifySsl( isChecked );
                
                //- Move item to the other list
                if ( isChecked ) {
	                // addItem ignores a profile whose id already exists in the target list, so
	                // repeated toggles do not create duplicates.
	                showAdapter.addItem(  item, true );
	                hideAdapter.removeItem(item, true );

                } else {
	                showAdapter.removeItem(item, true );
	                hideAdapter.addItem(  item, true );
                }
                
        		// Saves right away, so the new state is persisted even if the dialog is later
        		// cancelled.
        		saveItems( context );
        		
            } catch ( Exception e ) {}
        }
        
        private void confirmRemove(Context context, ConnectionProfile item, View view)
        {
            try {
            	// Asks for confirmation with the profile name in brackets above the message; only
            	// the Remove button changes anything.
            	AlertDialog.Builder builder = ThemeUtils.createDialogBuilder( context );
			       				   builder
	            								.setMessage("[" + item.getName() + "]\n" + AppUtils.getStringRes( context, R.string.remove_server_confirm ))
	            								.setPositiveButton(R.string.remove, (dialog, which) -> removeAndSave(item, context, dialog, which))
	            								.setNegativeButton(R.string.cancel, (dialog, which) -> ignoreClick(dialog, which));
            	ThemeUtils.showDialog( context, builder );
        		
            } catch ( Exception e ) {}
        }
        
        private static void ignoreClick(DialogInterface dialog, int which) {	/* ignore click */ }
        
        private void removeAndSave(ConnectionProfile item, Context context, DialogInterface dialog, int which) {
            // Removes the profile from the adapter that owns this row, then saves both lists.
            removeItem(item, true);
            saveItems(context);
        }
        
        
        //============================================================================================
        
    	/**
    	 * addItem
    	 * @param item
    	 */
        public void addItem(ConnectionProfile item, boolean isInserted) {
        	
			// A null profile is ignored.
			if ( item==null ) return;
			
        	//- Avoid duplicates.
			int idx = indexOfPath( item.getProfileId() );
			// Identity is the profile id, looked up through MyApp.controller.findItemIndex, so two
			// profiles with the same id cannot share one list.
			if ( idx>=0 ) return;
			
			items.add( item );
			
			if ( isInserted ) {
	            // New items are always appended, so the insert is reported at the last index.
	            notifyItemInserted( items.size() - 1 );
			}
        }
        
        public void clearItems() {
					 
			// Skips the full refresh when the list is already empty.
			if ( !items.isEmpty() ) {
				 items.clear();
				 
				 notifyDataSetChanged();
			}
        }
        
    	/**
    	 * getItem
    	 * 
    	 * @param position
    	 */
    	public ConnectionProfile getItem(int position) {
    		try {
				  // Returns null for negative or past-the-end positions instead of throwing.
				  if (position < 0) return null;
				
				  if (position < items.size()) {
					  return items.get( position );
				  }
    		} catch ( Exception e ) {}
    			
			return null;
    	}
    	
    	/**
    	 * Returns this adapter's live list, not a copy, after stamping each profile's verify-SSL
    	 * flag with this adapter's mode: true for SHOW, false for HIDE.
    	 */
    	public List<ConnectionProfile>takeItems() {
				
			//- Must update the item state (SHOW/HIDE)
			boolean isEnable = (getMode() == ItemState.SHOW ? true : false);
			
			for (ConnectionProfile item : items) {
				item.setVerifySsl( isEnable );
			}
			
			return items;
		}
    	
    	public ItemState getMode() {
			return mode;
		}
    	
    	public int indexOfPath(String path) {
			
        	// The id is trimmed before lookup, so ids differing only by surrounding whitespace
        	// match.
        	path  = path.trim();
        	
        	return MyApp.controller.findItemIndex( items, path );
		}
    	
        /**
         * bindItem
		 */
        public void bindItem(ItemViewHolder holder, int position) {
        	try {
            	
        		ImageView icon = holder.getIcon();
				AppCompatCheckedTextView checkBox = holder.getCheckBox();
				ImageView actionButton = holder.getActionButton();
				TextView title = holder.getTitleView();
				TextView subtitle = holder.getSubtitle();
				
        		// Rows missing the icon, title or subtitle view are left unbound.
        		if ( icon==null || title==null || subtitle==null ) {
        			 return;
        		}
        		
       			ConnectionProfile item = getItem(position);
       			if ( item==null ) return;
       			
       			//--------------------------------------------------------------------------
       			
   				//- Apply 'dialog' content to layout.
       			applyBackgroundTo( getActivity(), holder.getContainer() );
       			
       			holder.getContainer().setSelected( (position==selectedIndex ? true : false) );
       			Context context = holder.getContainer().getContext();
       			
       			//- Set title and subtitle
       			AppUtils.setText( title,    item.getPrefixedName() );
       			AppUtils.setText( subtitle, item.getDisplayName() );
       			
       			//--------------------------------------------------------------------------
       			

       			//- Load 'app' icon ?
       			Protocol protocol = item.getProtocol();
				iconBlock: {
					if ( protocol==Protocol.APP ) {
						
						//*- Try to load stored app icon from file (not older than 24 hrs)
						String thumbFile = item.getHost() + "_app_icon.bmp";
						ThumbnailCache thumbs = ThumbnailCache.create( context ).forFile( thumbFile ).setTemporary( false );
						String path = thumbs.getThumbPathUnchecked();
									
						try {
							// A cached icon younger than a day is shown from disk; e.g. one
							// written 25 hours ago fails this check and is read again from the
							// installed app.
							if ( FileUtils.isValidFileAge( context, path, 86400000L ) ) {	// 60 * 60 * 24 * 1000
								 icon.setImageURI( Uri.fromFile( new File(path) ) );
								 // Leaves the labelled block, so the cached icon is not
								 // overwritten by a fresh load.
								 break iconBlock;
							}
						} catch ( Exception ignored ) {}
						
						//- Load icon from the installed app and store it for next time
						try {
							Drawable d = AppUtils.getAppIcon( context, item.getHost() );
							Bitmap bmp = BitmapUtils.drawableToBitmap( d );
							if ( bmp!=null ) {
								 // Caches the icon for the next bind; the drawable is shown even
								 // when conversion to a bitmap gave null.
								 thumbs.saveThumb( bmp, false );
							}
							icon.setImageDrawable( d );
							
						} catch ( Exception ignored ) {}
						
					}else {
						//- Must set to default icon on reuse
						icon.setImageResource( MyApp.controller.getCloudIcon( protocol ) );
						
						//- Tint icon for night mode
						AppUtils.applyIconTint( icon, ThemeUtils.isLightReader(context) );
					}
				}
       			
       			//--------------------------------------------------------------------------
       			
       			checkBox.setChecked( item.isVerifySsl() );
       			
       			// Listeners are set on every bind because views are recycled; each one captures
       			// this row's profile.
       			checkBox.setOnClickListener( view -> toggleChecked( checkBox, item, context, view ) );
       			
       			actionButton.setOnClickListener( view -> confirmRemove( context, item, view ) );
        			
        	} catch ( Exception e ) {}
        } 
        
        @Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        	
			View view = LayoutInflater.from( parent.getContext() )
				.inflate( itemLayoutId, parent, false );
			
			return new ItemViewHolder( view );
		}
        
    	/**
    	 * removeItem
    	 * 
    	 * @param item
    	 */
    	public void removeItem(ConnectionProfile item, boolean isDeleted) {
        	
        	try {
				if ( item==null ) return;
				
				//- Find item index
				int idx = indexOfPath( item.getProfileId() );
				// A profile not found in this list is ignored.
				if ( idx<0 ) return;
				
				items.remove( idx );
				
				if ( isDeleted ) {
		        	notifyItemRemoved(idx);	// Remove entry from display.
				}
				
        	} catch ( Exception ignored ) {}
    	}
    	
    	/**
    	 * Copies the argument into this list after clearing it, so the argument must not be this
    	 * adapter's own list.
    	 */
    	public void replaceItems(List<ConnectionProfile> items, boolean isReplaced)
    	{
    		this.items.clear();
    		this.items.addAll(items);
			
			if( isReplaced ) {
				notifyDataSetChanged();
			}
    	}
    	
    	//============================================================================================
        
        /**
         * Called when item is successfully removed via swipe.
         * Removes item from list and saves the list.
         * @param position The position of the removed item
         */
        @Override
        public void onItemRemoved(int position)
        {
            try {
            	// A swipe removes by position and then saves both lists, so the removed profile is
            	// dropped from the saved data.
            	items.remove( position );
            	
                // Remove entry from display.
            	notifyItemRemoved( position );
            	
                saveItems( getActivity() );
                
            } catch ( Exception e ) {}
        }
        
        /**
         * Called when item is successfully moved via drag.
         * Moves item in list and saves the list.
         * @param fromPosition The original position
         * @param toPosition The new position
         */
        @Override
        public void onItemMoved(int fromPosition, int toPosition)
        {
            try {
				// Moves by adjacent swaps; e.g. from 1 to 3 swaps (1,2) then (2,3), so the dragged
				// item lands at 3 and the two items it passed shift up by one.
				if ( fromPosition < toPosition ) {
	                for ( int i = fromPosition; i < toPosition; i++ ) {
	                	Collections.swap( items, i, i + 1 );
	                }
	                		
		        } else {
	                for ( int i = fromPosition; i > toPosition; i-- ) {
	                	Collections.swap( items, i, i - 1 );
	                }
		        }
		
	            notifyItemMoved( fromPosition, toPosition );
	            
                // Each move is saved at once with the new order.
                saveItems( getActivity() );
                
            } catch ( Exception e ) {}
        }
        
        
		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Every holder comes from onCreateViewHolder, so the cast holds.
			bindItem((ItemViewHolder)holder, position);
		}

	}

}
