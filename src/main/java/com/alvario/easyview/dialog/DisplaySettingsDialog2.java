/*
 * Builds a bottom-sheet settings dialog from six settings panels, each bound to its own container
 * in one inflated layout and given its own listener. Construction creates and refreshes the
 * panels. The work that needs the sheet on screen runs in a listener on each show: attaching the
 * tab layout, adding tab pages once, restoring the last tab, restyling for a light theme, wiring
 * the close, font and color buttons, and refreshing the panels again. The last selected tab is
 * held in a static field, so a later instance opens on the tab an earlier one left selected, and
 * dismissal is reported to the application object.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.DisplaySettingsPage;
import app.settings.ScreenOptionsPanel;
import app.settings.SettingsPage2;
import app.settings.SettingsPanel2;
import app.settings.ToggleSettingsPanel;
import app.settings.ViewerSettingsPanel;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import app.viewer.TabSelector;
import app.reader.settings.MessageCode;
import app.config.AppUtils;

public class DisplaySettingsDialog2 extends BottomSheetDialog {

	/**
	 * Owned per instance; tab pages are added to it only on the first show, guarded by hasNoTabs.
	 */
	private final TabSelector tabHelper = new TabSelector();
	// Last selected tab, shared by every instance of the dialog
	private static int          selectedTab = -1;

	//+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	public DisplaySettingsDialog2(final AppCompatActivity activity  ,
								  boolean dialogMode                ,
	    						  final BottomSheetDialog.ActionCallback callback   ,
	    						  final SettingsPage2.SettingsListener page2Parm        ,
	    						  final ScreenOptionsPanel.Listener screenParm  ,
	                              final ToggleSettingsPanel.SettingsCallbackBase togParm,
	    						  final ViewerSettingsPanel.SettingsListener vwParm     ,
	    						  final SettingsPanel2.Listener settParm ,
	    		                  final DisplaySettingsPage.Listener disParm
	) {

        // The base class inflates this layout; contentView, searched by every findViewById below,
        // is read only after this call.
        super(activity, R.layout.layout_bottom_sheet_settings, true);

        // Bind the tab parts
        final SettingsPage2       dispPage  = new SettingsPage2 (activity, dialogMode, (ViewGroup) contentView.findViewById(R.id.bottomSheetPanelDisplay  ), page2Parm);
        // Every panel gets the same activity and dialogMode; these local references are captured
        // by the show listener, which refreshes them again on each show.
        final ScreenOptionsPanel  screenPnl = new ScreenOptionsPanel(activity, dialogMode, (ViewGroup) contentView.findViewById(R.id.bottomSheetPanelScreens), screenParm);
        final ToggleSettingsPanel togPnl    = new ToggleSettingsPanel   (activity, dialogMode, (ViewGroup) contentView.findViewById(R.id.bottomSheetPanelToggle ), togParm);
        final ViewerSettingsPanel vwrPnl    = new ViewerSettingsPanel(activity, dialogMode, (ViewGroup) contentView.findViewById(R.id.bottomSheetPanelView   ), vwParm);
        final SettingsPanel2      systPnl   = new SettingsPanel2  (activity, dialogMode, (ViewGroup) contentView.findViewById(R.id.bottomSheetPanelSystem ), settParm);
        final DisplaySettingsPage customPnl = new DisplaySettingsPage(activity, dialogMode, (ViewGroup) contentView.findViewById(R.id.bottomSheetPanelDefine), disParm);

        applyStatusBar(activity);

        final BaseDialog.DialogListener dialogListener = new BaseDialog.DialogListener() {

			@Override
			public void onDismissed() {
				super.onDismissed();
	    		// The base handling runs first, then the application object is told that this
	    		// activity's dialog is gone.
	    		MyApp.instance.onDialogDismissed(activity);
			}

			@Override
			public void onShown() {

	        	// Runs on every show, so the tab layout is attached again each time the sheet
	        	// appears.
	        	getTabHelper().attachTabLayout((TabLayout)DisplaySettingsDialog2.this.contentView.findViewById(R.id.tabLayout));

	        	// Only the first show fills the selector: the display panel and the toggle page
	        	// become the two tabs while the define and system pages are hidden, so a later
	        	// show adds no duplicate tabs.
	        	if(getTabHelper().hasNoTabs()) {
	        		getTabHelper().addView((ViewGroup) DisplaySettingsDialog2.this.contentView.findViewById(R.id.bottomSheetPanelDisplay   ));
	        		AppUtils.hideView(DisplaySettingsDialog2.this.contentView.findViewById(R.id.bottomSheetPageDefine));
	        		AppUtils.hideView(DisplaySettingsDialog2.this.contentView.findViewById(R.id.bottomSheetPageSystem));
	        		getTabHelper().addView((ViewGroup) DisplaySettingsDialog2.this.contentView.findViewById(R.id.bottomSheetPageToggle));
	        		// Each selection is written to the static field, which outlives this instance,
	        		// so the next dialog reopens on the same tab.
	        		getTabHelper().listener = new TabSelector.TabListener() {
	        			@Override
	        			public void onTabSelected(int index) { DisplaySettingsDialog2.setSelectedTab(index); }
					};
	        	}
				// The stored index is -1 until a tab has been selected in some instance of this
				// dialog.
				getTabHelper().selectTabDeferred(activity, DisplaySettingsDialog2.getSelectedTab());

	        	// Each step below has its own try block, so a failure while restyling does not
	        	// stop the buttons from being wired or the panels from being refreshed.
	        	try {

					// Only a light theme restyles the sheet; otherwise the colors stay as the
					// layout defines them.
					if(MyApp.instance.isLightTheme(activity)) {

						BaseDialog2.applyBackground(activity                                         ,
											   (ViewGroup)DisplaySettingsDialog2.this.contentView.findViewById(R.id.layoutBottomSheet),
											   true                                             ,
											   true
						                      );

						// Alpha is forced to 1.0 so the white background set next is drawn fully
						// opaque.
						AppUtils.setViewAlpha(DisplaySettingsDialog2.this.contentView.findViewById(R.id.layoutBottomSheet), 1.0f);

						// The background color of the entire bottom sheet layout (white)
						AppUtils.setBackgroundColorValue (DisplaySettingsDialog2.this.contentView.findViewById(R.id.layoutBottomSheet)        ,
						                                                                   Color.parseColor("#FFFFFF"));

						// The close button gets black text and its own background
						AppUtils.setTextColorCompat   (DisplaySettingsDialog2.this.contentView.findViewById(R.id.btn_close  )                 ,
															Color.BLACK  );
						AppUtils.setBackgroundResTagged (DisplaySettingsDialog2.this.contentView.findViewById(R.id.btn_close  )      ,
									 							   R.drawable.btn_bottom_sheet_rectangular);

						// The panel app bar has explicit background color
						AppUtils.setBackgroundColorValue (DisplaySettingsDialog2.this.contentView.findViewById(R.id.app_bar_panel)            ,
						                                                                   Color.parseColor("#FFFFFF"));

						// Every tab page gets the same colors
						for(ViewGroup tabVew : getTabHelper().getTabViews()) {

							// Background of the tab page
							AppUtils.setBackgroundColorValue (tabVew,
									                                  Color.parseColor("#FFFFFF")  );

							// The tab's text label
							AppUtils.setTextColorCompat   (tabVew.findViewById(R.id.tabs_icon_label)                     ,
																Color.BLACK  );
							// The button back behind each tab label gets the same rectangular
							// drawable as the close button.
							AppUtils.setBackgroundResTagged (tabVew.findViewById(R.id.tabs_icon_button_back)            ,
										                               R.drawable.btn_bottom_sheet_rectangular);
						}
					}
	        	} catch(Exception e) {
	        	}

	            try {

	            	final TextView btn_close = (TextView)DisplaySettingsDialog2.this.contentView.findViewById(R.id.btn_close);
	            	if(btn_close != null) {

	            		btn_close.setOnClickListener(clicked -> {

	            			try {
	            				// The close button only forwards to the caller's callback and does
	            				// not itself dismiss the sheet; anything the callback throws is
	            				// dropped.
	            				if (callback != null) callback.onAction();
	            			} catch (Exception ignored) {}

	            		});

	                }

	            } catch(Exception e) {
	            }

	            try {

	            	// The font buttons are wired only when the layout holds panelSystem, and each
	            	// button is null-checked on its own.
	            	if(DisplaySettingsDialog2.this.contentView.findViewById(R.id.panelSystem) != null) {

		            	View fontMainChoose = DisplaySettingsDialog2.this.contentView.findViewById(R.id.btn_font_choose_main);
		            	View fontSubChoose  = DisplaySettingsDialog2.this.contentView.findViewById(R.id.btn_font_choose_sub);
		                if(fontMainChoose != null) fontMainChoose.setOnClickListener(clicked -> {
								// Main and sub buttons send the same message code with an empty
								// argument array.
								MyApp.instance.sendMessage(MessageCode.WM_VIEW_OPTION_TEXT_FONT.getCode(), new String[0]);
		                });

		                if(fontSubChoose != null) fontSubChoose.setOnClickListener(clicked -> {
								MyApp.instance.sendMessage(MessageCode.WM_VIEW_OPTION_TEXT_FONT.getCode(), new String[0]);
		                });

	            	}

	            } catch(Exception e) {
	            }

	            try {

	            	// Same guard as the font buttons; both color buttons send the text color
	            	// message with no arguments.
	            	if(DisplaySettingsDialog2.this.contentView.findViewById(R.id.panelSystem) != null) {

		            	View colorMainChoose = DisplaySettingsDialog2.this.contentView.findViewById(R.id.btn_color_main_choose);
		            	View colorSubChoose  = DisplaySettingsDialog2.this.contentView.findViewById(R.id.btn_color_sub_choose);
		                if(colorMainChoose   != null) colorMainChoose.setOnClickListener(clicked -> {
								MyApp.instance.sendMessage(MessageCode.WM_VIEW_OPTION_TEXT_COLOR.getCode(), new String[0]);
		                });

		                if(colorSubChoose != null) colorSubChoose.setOnClickListener(clicked -> {
								MyApp.instance.sendMessage(MessageCode.WM_VIEW_OPTION_TEXT_COLOR.getCode(), new String[0]);
		                });

	            	}

	            } catch(Exception e) {
	            }

	        	// Refresh every page once the dialog is shown
	        	try {
	        		// Refreshing again on every show makes a sheet that is shown again reflect
	        		// current values; customPnl only has its visibility applied.
	        		dispPage .refresh(activity);
	        		screenPnl.refresh(activity);
	        		togPnl   .refresh(activity);
	        		vwrPnl   .refresh(activity);
	        		systPnl  .refresh(activity);
	        		customPnl.applyVisibility(activity);
	        	} catch(Exception e) {
	        	}

			}
        };

        // 設定 Dialog 對應的監聽器
        setDialogListener(dialogListener);

    	// Filled once at construction so the panels carry values before the first show; an
    	// exception here is dropped, and the show listener refreshes again.
    	try {
    		dispPage .refresh(activity);
    		screenPnl.refresh(activity);
    		togPnl   .refresh(activity);
    		vwrPnl   .refresh(activity);
    		systPnl  .refresh(activity);
    		customPnl.applyVisibility(activity);
    	} catch(Exception e) {
    	}

	}

    //+------------------------------------------------------------
	//|
	//+------------------------------------------------------------
	private           TabSelector getTabHelper    ()          { return this.tabHelper;         }
	/**
	 * Static accessors for the tab index shared by all instances; the tab listener writes it and
	 * each show reads it.
	 */
	private static int            getSelectedTab  ()          { return selectedTab;            }
	private static void           setSelectedTab  (int index) { selectedTab = index;           }

}
