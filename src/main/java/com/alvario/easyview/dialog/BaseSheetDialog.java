package com.alvario.easyview.dialog;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.config.AppUtils;
import app.settings.EffectsPanel;
import app.settings.SettingsPanelBase;
import app.settings.ToggleSettingsPanel;

import app.reader.settings.PageType;

/**
 * {@link BaseSheetDialog}
 * 	Settings panel shown in a bottom sheet dialog.
 */

public abstract class BaseSheetDialog extends BottomSheetDialog {

	// creates sheet layout with caller activity
	public BaseSheetDialog(final AppCompatActivity activity, final PageType type, final boolean absBr, final SettingsPanelBase.ChangeListener listener) {
		super (activity, R.layout.settings_menu_sheet, true);
		// Set right after the base constructor, before the panel is built.
		mode = 20;

		SettingsPanelBase panel;
		// Only TEXT pages get EffectsPanel; every other type, null included, gets
		// ToggleSettingsPanel.
		if(type == PageType.TEXT) {
			panel = new EffectsPanel(
					activity,
					absBr,
					getContentView(), 
					listener
			);
		}
		else {
			// else use toggle type
			panel = new ToggleSettingsPanel(
					activity,
					absBr,
					getContentView(),
					listener
			);
		}

		setupSheet(activity);

		// adjust size of view (bottom sheet mode)
		setDialogListener(new BaseDialog.DialogListener() {  // runs after the dialog is shown
			@Override
			public void onShown() {
				try {
					// Width is applied only after the dialog is shown, then the panel is refreshed
					// again.
					applySheetWidth(activity);
					// refresh panel
					panel.refresh(activity);
				}
				catch (Exception e) {}
			}
		});

		// First refresh happens before the dialog is shown.
		try { panel.refresh(activity); }
		catch (Exception e) {}
    }

	// update bottom sheet state (width and height)
	protected void applySheetWidth(final AppCompatActivity activity) {
		// get width
		try {
			// Width is the smallest of the default drawer width, display width and visible frame:
			// 600, 480 and 460 px give 460.
			int drawerWidth = AppUtils.getDimensionPixel(activity, R.dimen.drawer_width_def);

			// adjust width to fit inside screen (if too long)
			try {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				if (drawerWidth > displayMetrics.widthPixels) {
					drawerWidth = displayMetrics.widthPixels;
				}
			} catch (Exception e) {}
			// Each clamp has its own try, so one failing still leaves the other applied.
			try {
				final Rect rect = new Rect();
				getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				if (drawerWidth > rect.width()) {
					drawerWidth = rect.width();
				}
			}
			catch (Exception e) {}

			// apply layout width
			getDialog().getWindow().setLayout(drawerWidth, LayoutParams.WRAP_CONTENT);

			// get layout parameters
			final LayoutParams params1 = getDialog().getWindow().getDecorView().getLayoutParams();
			final View content = getContentView();
			final LayoutParams params2 = content == null ? null : content.getLayoutParams();

			// adjust layout behavior
			final BottomSheetBehavior<?> b = BottomSheetBehavior.from(getDialog().getWindow().getDecorView());
			b.setMaxWidth(drawerWidth);  // set width
			b.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
		catch (Exception e) {}
	}

}
