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

/**
 * Wraps one ThemedDialog. Every instance method tolerates a null dialog: it returns null or false,
 * or does nothing.
 */
public abstract class BaseDialog2 {
	private ThemedDialog dialog = null;
	
	/**
	 * Defaults customView to true.
	 */
	public BaseDialog2(AppCompatActivity activity, @LayoutRes int layoutId, @IdRes int adViewId, ThemeStyle theme, boolean notify) {
		this(activity, layoutId, adViewId, theme, notify, true);
	}

	public BaseDialog2(AppCompatActivity activity, @LayoutRes int layoutId, @IdRes int adViewId, ThemeStyle theme, boolean notify, boolean customView) {
		// Defaults removeOnDismiss to true.
		this(activity, layoutId, adViewId, theme, notify, customView, true);
	}


	public BaseDialog2(AppCompatActivity activity, @LayoutRes int layoutId, @IdRes int adViewId, ThemeStyle theme, boolean customView, boolean notify, boolean removeOnDismiss) {
		this.dialog = ThemedDialog.createWithLayout(activity, layoutId, customView)
				.setAdViewId(adViewId)
				.setDismissOnFocusLoss(notify)
				.setRemoveOnDismiss(removeOnDismiss)
				.setTheme(theme)
				.build();
 
		// The close icon is optional. Its tint follows the cancelable flag of the theme info, and
		// any failure here leaves the dialog usable without it.
		try {
			// set close events
			final ImageView close = (ImageView) getRootView2().findViewById(R.id.img_close);
			if (close != null) {
				AppUtils.applyIconTint(close, isCancelable());
				close.setOnClickListener(this::onCloseClick);
			}
		} catch (Exception e) {
		}
	}
		
	public static void attachView(AppCompatActivity activity, ViewGroup view, boolean lightTheme, boolean dialogBackground) {
		ThemedDialog.applyBackgroundToGroup(activity, view, lightTheme, dialogBackground);
	}

	public static void applyStyle(AppCompatActivity activity, ViewGroup view, @Nullable ThemeInfo ti) {
		ThemedDialog.applyThemeInfo(activity, view, ti);
	}
	
	public static void resetState() {
		ThemedDialog.dismissAll();
	}

	/**
	 * The counter is a static on ThemedDialog, shared by every dialog in the process.
	 */
	public static int getCounter() {
		return ThemedDialog.openCount;
	}

	public static void setCounter(int count) {
		ThemedDialog.openCount = count;
	}

	public static ThemeInfo resolveStyle(Context context, ThemeStyle theme, boolean dialog) {
		return ThemedDialog.resolveThemeInfo(context, theme, dialog);
	}

	public static ThemeInfo resolveStyleForSource(AppCompatActivity activity, StyleHolder viewer, ThemeStyle style, boolean dialog) {
		return ThemedDialog.applyThemeWindow(activity, viewer, style, dialog);		
	}
		
	public static boolean isDarkMode() {
		return ThemedDialog.hasOpenDialogs();	
	}	

	// Other names callers use for the statics above.
	public static void bindView(AppCompatActivity activity, ViewGroup view, boolean lightTheme, boolean dialogBackground) {
		attachView(activity, view, lightTheme, dialogBackground);
	}

	public static void applyTheme(AppCompatActivity activity, ViewGroup view, @Nullable ThemeInfo ti) {
		applyStyle(activity, view, ti);
	}

	public static void closeAll() { resetState(); }

	public static void initialize() { resetState(); }

	public static int getLimit() { return getCounter(); }

	public static void setLimit(int count) { setCounter(count); }


	/**
	 * Returns the wrapped dialog, or null when none was built.
	 */
	public ThemedDialog show4() {
		if (dialog == null) return null;
		
		dialog.setContent();
		return dialog;
	}
	
	public void dismiss2() {
		try {
			if (dialog != null) getDialog().show();
		} catch (Exception e) {
		}
	}

	// Other names callers use for dismiss2().
	public void show() { dismiss2(); }

	public void open() { dismiss2(); }

	public void display() { dismiss2(); }

	public void showDialog() { dismiss2(); }

	// The name callers use for close().
	public void dismiss() { close(); }
	
	/**
	 * Returns null when there is no wrapped dialog.
	 */
	public ThemedDialog buildDialog() {
		if (dialog == null) return null;
		
		return dialog.createDialog();
	}

	/**
	 * Dismisses first, then runs onDismissPrepared; the order is kept. Errors from either call are
	 * swallowed.
	 */
	public void close() {
		try {
			if (dialog != null) {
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
	
	public ViewGroup getRootView2() {
		if (dialog == null) return null;
		
		return dialog.getRootView();
	}

	// Other names callers use for getRootView2().
	public ViewGroup getRootView() { return getRootView2(); }

	public ViewGroup getContentView() { return getRootView2(); }

	public ViewGroup getRoot() { return getRootView2(); }

	public ViewGroup getDialogView() { return getRootView2(); }
	
	/**
	 * Returns false until both the dialog and its theme info exist.
	 */
	public boolean isDarkTheme() {
		if (dialog == null) return false;
		if (getDialog().themeInfo == null) return false;
		
		return getDialog().themeInfo.lightMode;
	}
	
	/**
	 * Returns false when there is no dialog or no theme info, so the close icon tint defaults to
	 * the non-cancelable look.
	 */
	public boolean isCancelable() {
		if (dialog == null) return false;
		if (getDialog().themeInfo == null) return false;
		
		return getDialog().themeInfo.cancelable;
	}
	

	/**
	 * These setters return the wrapped dialog for chaining, or null when there is none. A chained
	 * call then throws NullPointerException.
	 */
	public ThemedDialog setTitleRes(@StringRes int titleId) {
		if (dialog == null) return null;
		
		try {
			dialog.setIconRes(titleId);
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
	 * The callback is ignored when there is no wrapped dialog.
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

	public void setContent(AppCompatActivity activity, ViewGroup panel) {           
		if (dialog != null) getDialog().applyBackgroundTo(activity, panel);
	}
	
	private void onCloseClick(View v) {
		close();
	}
	

	/** setContent for a view handed over as a plain View (a list row's root); only a ViewGroup takes the background. */
	public void setContent(AppCompatActivity activity, View view) {
		if (view instanceof ViewGroup) setContent(activity, (ViewGroup) view);
	}
}
