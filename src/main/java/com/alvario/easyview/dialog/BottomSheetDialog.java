/*
 * Base for sheets whose window, once shown, is pinned to the bottom edge or, in fullscreen mode,
 * has its dim reset. setupSheet() installs the show listener and then has the dialog size the
 * sheet to the activity. At show time the decor is adjusted, the window placed, the listener
 * notified and the decor refreshed. Every construction sets the shared static mode to 10.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public abstract class BottomSheetDialog extends BaseDialog {
	protected static final ThemeStyle THEME = ThemeStyle.DARK;
	/**
	 * Static, so one value is shared by every sheet and any code reading it.
	 */
	public static int mode = 0;	
	
	public abstract static class ActionCallback {
		public abstract void onAction();
	}
	
	public BottomSheetDialog(final AppCompatActivity activity,final @LayoutRes int layoutId, boolean async) {
		this(activity, THEME, layoutId, true);
	}
			
	public BottomSheetDialog(final AppCompatActivity activity, ThemeStyle theme, final @LayoutRes int layoutId, boolean transparent) {
		super(activity, layoutId, R.id.adView, theme, true, true);
		
		mode = 10;
	}
	
	private void onShow(DialogInterface dialogInterface) {
		try {
			Window window = dialog.getWindow();
			adjustDecorView();
			
			// The fullscreen flag is read when the sheet shows, not when it is built.
			if (BaseBottomSheet.sFullscreen) {
				WindowUtils.resetDim(window);
				
			} else {
				WindowUtils.setWindowGravity(window, Gravity.BOTTOM);				
			}
			
			if (listener != null) listener.onShown();
			refreshWindowDecor();
		} catch (Exception e) {
		}	
	}

	public void installShowListener(AppCompatActivity activity, String color) {
		try {			
	         dialog.setOnShowListener(this::onShow);
 		} catch ( Exception e) {
		}
		
	}
	
	public void installShowListener(AppCompatActivity activity) {
		installShowListener(activity, "#F91A1A1A");
	}

	/**
	 * Run by every sheet once its panel is built: places the window when shown and sizes the
	 * sheet to the activity.
	 */
	public void setupSheet(AppCompatActivity activity) {
		installShowListener(activity);
		try {
			if (dialog != null) dialog.setupBottomSheet(activity);
		} catch (Exception e) {
		}
	}

	
}
