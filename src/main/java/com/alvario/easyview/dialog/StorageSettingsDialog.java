/*
 * Builds a storage settings dialog that reads and writes the startup tab and the startup folder
 * through MyApp.controller, saving after every change. The constructor renders the current tab
 * label, fills the folder label, wires the clicks, then builds the dialog with a single Close
 * button. A click on the tab opens a single-choice list whose pick is stored, saved, redrawn and
 * dismissed. Folder clicks open a folder chooser whose result is trimmed and stored, and the clear
 * button stores an empty path. Cancelling the dialog calls the callback's onApply, while
 * dismissing it calls onCancel.
 */
package com.alvario.easyview.dialog;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.reader.settings.MenuTab;
import app.viewer.ThemeUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for configuring storage settings.
 * 
 * Displays options including startup menu tab selection, default folder selection
 * and clear folder action.
 * 
 * Uses MyApp.controller for centralized settings access.
 */
public class StorageSettingsDialog extends BaseDialog2 {

	
	/**
	 * Dark theme passed to the base dialog constructor for every instance.
	 */
	private static final ThemeStyle theme = ThemeStyle.DARK;
    
	/** Callback interface for dialog events */
    public static abstract class StorageDialogCallback {
        /**
         * Both hooks are empty by default, so a subclass overrides only the events it needs.
         */
        public void onApply() {}
        public void onCancel()  {}
    }
    
    /**
     * May be null; each use checks for null first.
     */
    private final StorageDialogCallback callback;
    
    
    //==========================================================================
    // Helper methods
    

    /**
     * onPositive
	 */
    private void onPositive(DialogInterface dialog) {
        // Wired to the cancel listener, so back press or an outside touch lands here; anything the
        // callback throws is swallowed, so cancelling cannot crash the dialog.
        try {
            if ( callback != null ) callback.onApply();
        } catch ( Exception e ) {}
    }
    
    /**
     * onNegative
	 */
    private void onNegative(DialogInterface dialog) {
        // Wired to the dismiss listener, which Android also fires after a cancel, so a cancelled
        // dialog reports onApply and then onCancel, while the Close button reports only onCancel.
        try {
            if ( callback != null ) {
                callback.onCancel();
            }
        } catch ( Exception e ) {}
    }
    
    
    /**
     * Close button handler; dismissing here triggers the dismiss listener and with it onNegative.
     */
    private static void closeDialog(DialogInterface dialog, int which) {
    	dialog.dismiss();
    }
    
    
    //==========================================================================
    // Startup tab selection
    //==========================================================================
    
    /**
     * setupOptions
	 */
    private void setupOptions(int viewId, MenuTab type) {
        // Renders the current startup tab as text in the view with the given id and toggles the
        // start panel; called from the constructor and again after each choice.
        try {
            Context context = getRootView().getContext();
            
            // The four labels must keep the same order as the MenuTab indexes, since
            // type.getIndex() picks from this list; e.g. index 2 shows the catalogs label.
            List<String> items = new ArrayList<>();
            items.add( AppUtils.getStringRes( context, R.string.openedFiles ) );
            items.add( AppUtils.getStringRes( context, R.string.bookmark_name ) );
            items.add( AppUtils.getStringRes( context, R.string.catalogs ) );
            items.add( AppUtils.getStringRes( context, R.string.history ) );
            
            AppUtils.setTextFromList(getRootView().getContext(), getRootView().findViewById(viewId), items, type.getIndex());
            
            // Show/hide main panel based on selected type
            ViewGroup panelStart = getRootView().findViewById(R.id.panelStart);
            // The start panel only matters for the file tab, so any other tab hides it.
            if ( type == MenuTab.MENU_TAB_FILE ) {
            	AppUtils.showView( panelStart );
            } else {
            	AppUtils.hideView( panelStart );
            }
            
        } catch ( Exception e ) {}
    }
    
    /**
     * applyChoice
	 */
    private void applyChoice(Context context,
			DialogInterface dialog, int which ) {
    	// which is the clicked row, 0 to 3, mapped straight to a MenuTab; picking the history row
    	// stores the tab with index 3. Saving at once persists it even if the settings dialog is
    	// later cancelled.
    	MyApp.controller.setStartupType( MenuTab.fromIndex(which) );
    	MyApp.controller.save(context);
        
    	// Redraw UI to update selection
        setupOptions(R.id.cbox_default_start_type, MyApp.controller.getStartupType());
        
        // Must close 'select list'.
        dialog.dismiss();
	}

	private void showOptionsMenu(View view) {
		try {
			Context context = getRootView().getContext();
			
			// Same labels in the same order as setupOptions, so the checked row and the stored
			// index agree.
			String arrMenuItems[] = new String[4];
			arrMenuItems[0] = AppUtils.getStringRes(context, R.string.openedFiles );
			arrMenuItems[1] = AppUtils.getStringRes(context, R.string.bookmark_name );
			arrMenuItems[2] = AppUtils.getStringRes(context, R.string.catalogs );
			arrMenuItems[3] = AppUtils.getStringRes(context, R.string.history );
	
			// The current tab index pre-checks its row, and each click goes to applyChoice, which
			// closes this list because single-choice clicks do not dismiss an AlertDialog.
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilder( context );
			builder
				.setTitle(AppUtils.getStringRes(context, R.string.startup_menu_tab))
				.setSingleChoiceItems(arrMenuItems,
					MyApp.controller.getStartupType().getIndex(),
					(dialog, which) -> applyChoice(context, dialog, which));
			ThemeUtils.showDialog(getActivity(), builder);
			
		} catch ( Exception e ) {}
	}
	
	
	//==========================================================================
	// Folder selection
	//==========================================================================
	
	
	/**
	 * chooseFolder
	 * 
	 * @param view
	 */
	private void chooseFolder(View view) {
		
		// Opens a folder chooser started at the stored startup path, shortened by
		// StorageHelper.trimPath to the same form it is stored in.
		try {
			Context context = getRootView().getContext();
			String homePath = MyApp.controller.getStartupPath(context);
			homePath = StorageHelper.trimPath(context, homePath);
			
			new InputDialog2(
				getActivity(),
				DialogHost.ffFolder,
				homePath, true,
				new FileChooserListener() {
					@Override
					public boolean onFileSelected(DialogInterface dialog, String path) {
						try {
							// A path FileRecord cannot parse returns false, so the chooser is told
							// the selection failed and nothing is stored.
							FileRecord fr = FileRecord.parse(path);
							if (fr == null) { return false; }
							
							// Forces directory form before turning the record back into a string,
							// so the stored value names a folder.
							fr.setDirectory(true);
							MyApp.controller.setStartupPath(context, StorageHelper.trimPath(context, fr.toString()));
							MyApp.controller.save(context);
							// Refreshes the label from the saved value rather than from the raw
							// chooser path.
							updateFolderLabel();
							
							return true;
							
						} catch (Exception ex) {
							return false;
						}
					}
				})
			.show();
			
		} catch ( Exception e ) {}
		
	}
	
	
	private void clearFolder(View view) {
    	try {
			Context context = getRootView().getContext();
			// Storing an empty path clears the folder setting; it is saved at once and the label
			// is refreshed.
			MyApp.controller.setStartupPath(context, "");
			MyApp.controller.save(context);
			
			updateFolderLabel();
			
    	} catch ( Exception e ) {}
	}
	
	
	/**
	 * Updates the folder path display label
	 */
	private void updateFolderLabel() {
		try {
			Context context = getRootView().getContext();
			String path = MyApp.controller.getStartupPath(context);
			// Stays empty when the stored path cannot be parsed, so the label is blanked rather
			// than left stale.
			String displayString = "";
			
			FileRecord fr = FileRecord.parse(path);
			if ( fr != null ) {
				// Only the first segment of the parsed record is shown, converted to its display
				// form.
				displayString = fr.getFirstSegment();
				displayString = StorageHelper.toDisplayPath(context, displayString);
			}
			
			AppUtils.setText(getRootView().findViewById(R.id.folder_path), displayString);
			
		} catch ( Exception e ) {}
	}
	
	
	
	//==========================================================================
	// Dialog initialization
	//==========================================================================
	
     
    /**
     * StorageSettingsDialog
	 */
    public StorageSettingsDialog(AppCompatActivity activity, StorageDialogCallback callback) {
        super(activity, R.layout.dlg_storage, 0, theme, true, true);

        this.callback = callback;
        
        // Initialize UI with current settings
        setupOptions(R.id.cbox_default_start_type, MyApp.controller.getStartupType());
		
        // wire click events
		TextView ctlCmbStartType;
		// Both the label and the combo text open the same tab menu; each lookup is null-checked,
		// so a layout lacking one of them still works.
		ctlCmbStartType = getRootView().findViewById(R.id.label_default_start_type);
		if (ctlCmbStartType != null) {
			ctlCmbStartType.setOnClickListener(v -> showOptionsMenu(v));
		}
		
		ctlCmbStartType = getRootView().findViewById(R.id.cbox_default_start_type);
		if (ctlCmbStartType != null) {
			ctlCmbStartType.setOnClickListener(v -> showOptionsMenu(v));
		}
		
        // Update folder label
        updateFolderLabel();
        
        // wire click events
        TextView ctl;
        TextView changeIcon;
        TextView clearIcon;
		
        // The change button, the path label itself and the change icon all open the folder
        // chooser.
        ctl = getRootView().findViewById(R.id.btn_change_folder);
        if ( ctl != null ) {
        	ctl.setOnClickListener(v -> chooseFolder(v));
        }
        
        ctl = getRootView().findViewById(R.id.folder_path);
        if ( ctl != null ) {
        	ctl.setOnClickListener(v -> chooseFolder(v));
        }
        
        changeIcon = getRootView().findViewById(R.id.icon_change_folder);
        if ( changeIcon != null ) {
        	changeIcon.setOnClickListener(v -> chooseFolder(v));
        }
        
        clearIcon = getRootView().findViewById(R.id.btn_clear_folder);
        if ( clearIcon != null ) {
            clearIcon.setOnClickListener(v -> clearFolder(v));
        }
        
        // Reader Mode: black text and button background on both folder buttons
        if ( MyApp.controller.isReaderMode( activity ) ) {
			AppUtils.setTextColorCompat( changeIcon, Color.BLACK );
			AppUtils.setTextColorCompat( clearIcon, Color.BLACK );
			AppUtils.setBackgroundResTagged( changeIcon, R.drawable.button_ripple_yellow );
			AppUtils.setBackgroundResTagged( clearIcon,  R.drawable.button_ripple_yellow );
        }
        
        //-------------------------------------------------------
        
        // Show dialog with 'Close' button
        setPositiveButton(R.string.close, (dialog, which) -> closeDialog(dialog, which))
			.setOnCancelListener(dialog -> onPositive(dialog))
			.setOnDismissListener(dialog -> onNegative(dialog))
			.createDialog();
        
        setContentView();
    }
    
}
