/*
 * Wraps one ThemedDialog, built in the constructor through its builder chain, and forwards nearly
 * every call to it, returning null or false when the dialog field is null. Subclasses configure
 * listeners and buttons, then call buildDialog() and setContentView() before show(). The setters
 * return the ThemedDialog so configuration can chain straight into createDialog(). The static
 * methods act on ThemedDialog's shared state, such as the open-dialog count and dismissing all
 * open dialogs, and several methods are plain aliases of show(), close() and getRootView().
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.config.AppUtils;
import app.config.StyleHolder;
import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

public abstract class BaseDialog2 {
	/**
	 * Assigned only in the constructor; each instance method checks it for null before forwarding.
	 */
	private ThemedDialog dialog = null;
	
	/**
	 * Defaults dismissOnFocusLoss to true.
	 */
	public BaseDialog2(AppCompatActivity activity, @LayoutRes int layoutId, @IdRes int adViewId, ThemeStyle theme, boolean tintStatusBar) {
		// Chains through the six-argument form to the full constructor, so removeOnDismiss also
		// defaults to true.
		this(activity, layoutId, adViewId, theme, tintStatusBar, true);
	}

	public BaseDialog2(AppCompatActivity activity, @LayoutRes int layoutId, @IdRes int adViewId, ThemeStyle theme, boolean tintStatusBar, boolean dismissOnFocusLoss) {
		this(activity, layoutId, adViewId, theme, tintStatusBar, dismissOnFocusLoss, true);
	}


	public BaseDialog2(AppCompatActivity activity, @LayoutRes int layoutId, @IdRes int adViewId, ThemeStyle theme, boolean tintStatusBar, boolean dismissOnFocusLoss, boolean removeOnDismiss) {
		this.dialog = ThemedDialog.createWithLayout(activity, layoutId, tintStatusBar)
				.setAdViewId(adViewId)
				.setDismissOnFocusLoss(dismissOnFocusLoss)
				.setRemoveOnDismiss(removeOnDismiss)
				.setTheme(theme)
				.build();
 
		try {
			// set close events
			final ImageView close = getRootView().findViewById(R.id.img_close);
			if (close != null) {
				// The close icon's tint follows isCancelable(), which is false when theme info is
				// missing; lookup failures are swallowed, so a layout without img_close simply
				// gets no close wiring.
				AppUtils.applyIconTint(close, isCancelable());
				close.setOnClickListener(this::onCloseClick);
			}
		} catch (Exception e) {
		}
	}
		
	public static void applyBackground(AppCompatActivity activity, ViewGroup view, boolean fullTheme, boolean transparent) {
		ThemedDialog.applyBackgroundToGroup(activity, view, fullTheme, transparent);
	}

	public static void applyStyle(AppCompatActivity activity, ViewGroup view, @Nullable ThemeInfo ti) {
		ThemedDialog.applyThemeInfo(activity, view, ti);
	}
	
	public static void closeAll() {
		ThemedDialog.dismissAll();
	}

	/**
	 * The count is a static in ThemedDialog, so it spans every dialog; setOpenCount overwrites it
	 * directly.
	 */
	public static int getOpenCount() {
		return ThemedDialog.openCount;
	}

	public static void setOpenCount(int count) {
		ThemedDialog.openCount = count;
	}

	/**
	 * Resolves theme info for a style without needing a dialog instance.
	 */
	public static ThemeInfo resolveStyle(Context context, ThemeStyle theme, boolean applyPreference) {
		return ThemedDialog.resolveThemeInfo(context, theme, applyPreference);
	}

	public static ThemeInfo resolveStyleForSource(AppCompatActivity activity, StyleHolder viewer, ThemeStyle style, boolean applyPreference) {
		return ThemedDialog.applyThemeColors(activity, viewer, style, applyPreference);		
	}
		
	public static boolean hasOpenDialogs() {
		return ThemedDialog.hasOpenDialogs();	
	}	

	// Other names callers use for the statics above.
	public static void applyTheme(AppCompatActivity activity, ViewGroup view, @Nullable ThemeInfo ti) {
		applyStyle(activity, view, ti);
	}



	/**
	 * Forwards to setContent() and returns the ThemedDialog; subclasses call it after
	 * buildDialog().
	 */
	public ThemedDialog setContentView() {
		if (dialog == null) return null;
		
		dialog.setContent();
		return dialog;
	}
	
	public void show() {
		try {
			// Any exception from showing is swallowed, so callers never learn that a show failed.
			if (dialog != null) getDialog().show();
		} catch (Exception e) {
		}
	}

	// Other names callers use for show().
	public void open() { show(); }

	public void display() { show(); }

	public void showDialog() { show(); }

	// The name callers use for close().
	public void dismiss() { close(); }
	
	/**
	 * Returns what createDialog() returns, a ThemedDialog, which is why subclasses can end a
	 * setter chain with createDialog().
	 */
	public ThemedDialog buildDialog() {
		if (dialog == null) return null;
		
		return dialog.createDialog();
	}

	public void close() {
		try {
			if (dialog != null) {
				// dismissDialog() runs before onDismissPrepared(); if dismissDialog throws, the
				// second call is skipped.
				getDialog().dismissDialog();
				getDialog().onDismissPrepared();
			}
		} catch (Exception e) { 
		}
	}

	
	public ThemedDialog getDialog() {
		return dialog;
	}
	
	public AlertDialog getAlertDialog() {
		if (dialog == null) return null;
		
		return dialog.getDialog();
	}
	
	public AppCompatActivity getActivity() {
		if (dialog == null) return null;
		
		return getDialog().getActivity();
	}

	public BaseDialog2 getSelf() { return this; }
	
	public ViewGroup getRootView() {
		if (dialog == null) return null;
		
		return dialog.getRootView();
	}

	// Other names callers use for getRootView().
	public ViewGroup getContentView() { return getRootView(); }

	public ViewGroup getRoot() { return getRootView(); }

	public ViewGroup getDialogView() { return getRootView(); }
	
	/**
	 * Reports false, the dark case, when there is no dialog or no theme info.
	 */
	public boolean isLightMode() {
		if (dialog == null) return false;
		if (getDialog().themeInfo == null) return false;
		
		return getDialog().themeInfo.lightMode;
	}
	
	public boolean isCancelable() {
		if (dialog == null) return false;
		if (getDialog().themeInfo == null) return false;
		
		return getDialog().themeInfo.cancelable;
	}
	

	/**
	 * Returns the dialog even when setTitle threw, so a chain continues either way; the setters
	 * below follow the same pattern.
	 */
	public ThemedDialog setTitleRes(@StringRes int titleId) {
		if (dialog == null) return null;
		
		try {
			dialog.setTitle(titleId);
		} catch (Exception e) {
		}
		
		return dialog;
	}
	
	public ThemedDialog setCancelListener(DialogInterface.OnCancelListener listener) {
		if (dialog == null) return null;
		
		try {
			dialog.setOnCancelListener(listener);
		} catch (Exception e) {
		}
		
		return dialog;
	}
	
	public ThemedDialog setDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog == null) return null;
		
		try {
			dialog.setOnDismissListener(listener);
		} catch (Exception e) {
		}
		
		return dialog;
	}
	
	public ThemedDialog setKeyListener(DialogInterface.OnKeyListener listener) {
		if (dialog == null) return null;
		
		try {
			dialog.setOnKeyListener(listener);
		} catch (Exception e) {
		}
		
		return dialog;
	}
	
	
	/**
	 * Unlike the setters around it this returns nothing, so it cannot start a chain.
	 */
	public void setCallback(ThemedDialog.LifecycleCallback listener) {
		if (dialog != null) getDialog().setLifecycleCallback(listener);
	}
	
	public ThemedDialog setPositiveButton(int textId, DialogInterface.OnClickListener onOk) {
		if (dialog == null) return null;
		
		try {
			dialog.setPositiveButton(textId, onOk);
		} catch (Exception e) {
		}
		
		return dialog;
	}
		
	public ThemedDialog setNeutralButton(int textId, DialogInterface.OnClickListener onOk) {
		if (dialog == null) return null;
		
		try {
			dialog.setNeutralButton(textId, onOk);
		} catch (Exception e) {
		}
		
		return dialog;
	}

	/**
	 * Nothing happens when there is no dialog.
	 */
	public void applyBackgroundTo(AppCompatActivity activity, ViewGroup panel) {           
		if (dialog != null) getDialog().applyBackgroundTo(activity, panel);
	}
	
	private void onCloseClick(View v) {
		close();
	}
	

	/** setContent for a view handed over as a plain View (a list row's root); only a ViewGroup takes the background. */
	public void applyBackgroundTo(AppCompatActivity activity, View view) {
		if (view instanceof ViewGroup) applyBackgroundTo(activity, (ViewGroup) view);
	}
}
