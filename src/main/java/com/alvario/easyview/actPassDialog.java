/*
 * Shows the passcode entry screen. onCreate prepares locale, layout, wake lock and window, then
 * themes the screen. Theming styles keypad buttons and input spots by resource name, binds the
 * keypad to PassCodeManager's state, and restores the entered digits saved under cur_pass_input.
 * The back key reports failure to PassCodeManager.callback. onStart and onStop wrap the visible
 * period in a BusyCounter begin/end pair.
 */
package com.alvario.easyview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import locale.ContextHolder;

import java.util.List;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.config.StyleHolder;
import app.config.ToastHelper;

import app.viewer.AppController;
import app.viewer.BusyCounter;
import app.viewer.PassCodeManager;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import app.reader.settings.PageType;

/**
 * {@link actPassDialog}
 * 	Passcode entry screen.
 */

public class actPassDialog extends BaseActivity {

	public static boolean keyHandled;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApp.attach(this);
		AppController.initSettings(this);

		MyApp.app.loadLocale(this);
		MyApp.app.prepareActivity(this);

		// The layout must be set before applyTheme, which looks up roomPass and its children.
		setContentView(R.layout.pass_view);

		MyApp.app.applyWakeLockPolicy(this, null, null, PageType.NONE);

		MyApp.app.applyWindowSettings(this, null, true);

		// process theme
		applyTheme(savedInstanceState);

		// The default result is RESULT_CANCELED; nothing in this class changes it.
		setResult(Activity.RESULT_CANCELED);

	}


	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Paired with endBusy in onStop, so each start/stop cycle stays balanced.
		BusyCounter.beginBusy();

		try {
			StorageHelper.ensureInitialized(this);
			MyApp.app.initDefaults(this);
		}
		catch (Exception e) {}  // skip if failed
	}

	
	@Override
	protected void onStop() {
		// Balances beginBusy from onStart; it sits outside the try, so a failing cleanup cannot
		// skip it.
		BusyCounter.endBusy();

		try {
			// cancel toast
			ToastHelper.cancel();
			MyApp.app.initFonts(this);
		} catch (Exception e) {
			// skip if failed
		}
		finally {
			// Runs in finally, so super.onStop is reached even if toast cancel or font init
			// throws.
			super.onStop ();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onSaveInstanceState(Bundle saveInstanceState) {
		// backup input text
		saveInstanceState.putString("cur_pass_input", PassCodeManager.joinEntered());

		// The digits are stored before super saves; applyTheme reads the same key back on
		// recreation.
		super.onSaveInstanceState(saveInstanceState);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(isFinishing()) { return; }  // no focus handling if closing activity
		try {
			MyApp.app.applyWakeLockPolicy(this, null, null, PageType.NONE);
			if (hasFocus) { SystemBarUtils.applyBarColor(this, MyApp.app.getAccentColor(this), true); }
		} catch (Exception e) {}
	}


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHolder.wrap(newBase));
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports onFailed to the registered callback, if any, but still passes the key to super,
		// so normal back handling continues.
		if (keyCode == KeyEvent.KEYCODE_BACK && PassCodeManager.callback != null) {
			PassCodeManager.callback.onFailed();
		}
		return super.onKeyDown(keyCode, event);
	}


	private void applyTheme(Bundle savedInstanceState) {
		// Runs here as well because onCreate calls applyTheme before onStart's own initDefaults
		// call.
		MyApp.app.initDefaults(this);
		SystemBarUtils.applyBarColor(this, MyApp.app.getAccentColor(this), true);
		// Any failure in styling, binding or restoring is swallowed, leaving the screen partly
		// themed.
		try {
			ViewGroup rootView = findViewById(R.id.roomPass);
			StyleHolder theme = new StyleHolder();
			ThemeUtils.applyThemeByName(this, theme, MyApp.app.getThemeLabel(this), true);
			List<View> children = AppUtils.getAllChildViews(rootView);
			boolean isLightReader = ThemeUtils.isLightReader(this);

			// process color and background
			int foretextColor = Color.parseColor(theme.colorHex);
			// Input spots use box_4 under a light reader theme and box_2 otherwise.
			int bk1Resource = (isLightReader ?  R.drawable.pass_view_box_4 : R.drawable.pass_view_box_2);
			for (View child2 : children) {

				// Views are sorted by resource entry name prefix: btnNum_ marks keys, txtPass
				// marks input spots, and each child gets the theme text color.
				String ref = AppUtils.getResourceName(child2);

				// handle keypad
				if (ref.startsWith("btnNum_")) {
					AppUtils.setBackgroundResTagged(child2, R.drawable.pass_view_box_3);
				}
				// handle input spots
				else if (ref.startsWith("txtPass")) {
					AppUtils.setBackgroundResTagged(child2, bk1Resource);
				}

				// update all text color
				AppUtils.setTextColorCompat(child2, foretextColor);
			}

			// bind keypad (pass)
			PassCodeManager.bindKeypad(this, rootView, PassCodeManager.getState());

			// restore take-in text
			if(savedInstanceState != null) { PassCodeManager.setEnteredText(savedInstanceState.getString("cur_pass_input", "")); PassCodeManager.updateDots(rootView); }
		}
		catch (Exception e) {}
	}


}
