/*
 * Shows brightness controls in a GravityDialog: an auto-brightness switch, a swipe switch, an
 * apply-to-all switch and a 0–100 seek bar. Each control writes to MyApp.controller for
 * PageType.TEXT, refreshes the settings and, where brightness changes, applies it to the screen.
 * configure calls the base setup, binds the controls, makes a tap on the options group close the
 * dialog, and then styles the icon background for the reader mode or theme. Moving the seek bar by
 * hand turns auto-brightness off and updates the auto switch to match.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.reader.settings.PageType;
import app.settings.DisplayStatus;
import app.theme.ThemeStyle;
import app.config.AppUtils;

public class SwitchSettingsDialog extends GravityDialog {

	/**
	 * Assigned in configure from the layout. Either may stay null if the layout lacks the view.
	 */
	public ViewGroup optionsGroup = null;
	public ViewGroup iconGroup = null;
	/**
	 * Static and shared by all instances. Each construction sets it to 10.
	 */
	public static int maxProgress;

    private static void dismissSelf(View v) {
    }

    /**
     * Dismisses the underlying alert dialog if one exists, then closes through the base class.
     */
    private void onDismissClicked(View v) {
		try {
			if (getAlertDialog() != null) {
				getAlertDialog().dismiss();
			}
            this.close();
        }
		catch (Exception ex) { }
	}

	public SwitchSettingsDialog(
			AppCompatActivity activity,
			GravityDialog.DialogCallbacks callback
	) {
		super(activity, R.layout.layout_settings_dialog, callback);
		maxProgress = 10;
		initialize(activity);
	}

    /**
     * Order matters: store the flag, refresh settings, apply the brightness, then refresh the
     * status controls so they show the new mode.
     */
    private static void onTextEnabledChanged(AppCompatActivity activity, SwitchCompat btnBrightAuto, View v) {
        MyApp.controller.setBrightnessAuto(activity, PageType.TEXT, btnBrightAuto.isChecked());
        MyApp.controller.refreshSettings(activity);
        MyApp.controller.applyScreenBrightness(activity, PageType.TEXT);
        DisplayStatus.refreshControls(activity, null, null, null);
    }

    private static void onHighlightToggled(SwitchCompat btnBrightSwipe, AppCompatActivity activity, View v) {
        MyApp.controller.setBrightSwipe(btnBrightSwipe.isChecked());
        MyApp.controller.refreshSettings(activity);
    }

    /**
     * Stores whether the brightness applies to all page types, then reapplies the text-page
     * brightness.
     */
    private static void onBrightAllToggled(AppCompatActivity activity, SwitchCompat btnBrightAll, View v) {
        MyApp.controller.setBrightnessApplyAll(activity, PageType.TEXT, btnBrightAll.isChecked());
        MyApp.controller.refreshSettings(activity);
        MyApp.controller.applyScreenBrightness(activity, PageType.TEXT);
    }

	@Override
	public void configure(AppCompatActivity activity, String message) {
		try {
			// The base setup runs first, so the root view exists before the switches are looked
			// up.
			super.configure(activity, message);
			bindSwitches(activity);
			final View.OnClickListener onClickListener2 = v -> SwitchSettingsDialog.dismissSelf(v);
			final View.OnClickListener buttonListener = v -> this.onDismissClicked(v);
			optionsGroup = (ViewGroup) getRootView().findViewById(R.id.ViewGroup01);
			if (optionsGroup != null)
			{
				optionsGroup.setOnClickListener(buttonListener);
			}
			iconGroup = (ViewGroup) getRootView().findViewById(R.id.settings_icon);
			if (iconGroup != null)
			{
				iconGroup.setOnClickListener(onClickListener2);
			}
		}
		catch (Exception ex) { }
		// A separate try block, so the styling still runs if wiring failed above. In that case
		// optionsGroup may be null.
		try {
			if (MyApp.controller.isLightReader(activity))
			{
				// Every view under the options group gets black text, and image views are also
				// tinted, for the light reader.
				List itemList = new ArrayList();
				AppUtils.collectAllViews(itemList, optionsGroup);
				Iterator iterator = itemList.iterator();
				Object item;
				while (iterator.hasNext())
				{
					item = iterator.next();
					if (item instanceof ImageView)
					{
						AppUtils.applyIconTint((ImageView) item, true);
					}
					AppUtils.setTextColorCompat((View) item, Color.BLACK);
				}
				// The options group is made fully opaque, and the root and group backgrounds get
				// the colour value 0.
				AppUtils.setViewAlpha(optionsGroup, 1.0f);
				AppUtils.setBackgroundColorValue(getRootView(), 0);
				AppUtils.setBackgroundColorValue(optionsGroup, 0);
				AppUtils.setBackgroundResTagged(iconGroup, R.drawable.read_settings_invert);
			}
			else if (getDialog().theme == ThemeStyle.BLUE || getDialog().theme == ThemeStyle.BLUE_FULL)
			{
				AppUtils.setBackgroundResTagged(iconGroup, R.drawable.read_settings_blue);
			}
			else if (getDialog().theme == ThemeStyle.BROWN || getDialog().theme == ThemeStyle.BROWN_FULL)
			{
				AppUtils.setBackgroundResTagged(iconGroup, R.drawable.read_settings_brown);
			}
		}
		catch (Exception ex) { }
	}

    /**
     * Each control is optional. The auto switch is also captured by the seek bar listener so it
     * can be re-synced.
     */
    protected void bindSwitches(AppCompatActivity activity) {
        try {
            final SwitchCompat btnBrightAuto = getRootView().findViewById(R.id.btn_bright_auto);
            final SwitchCompat btnBrightSwipe = getRootView().findViewById(R.id.btn_bright_swipe);
            final SwitchCompat btnBrightAll = getRootView().findViewById(R.id.btn_bright_all);
            final AppCompatSeekBar tbgBrightness = getRootView().findViewById(R.id.tbgBrightness);
            if (btnBrightAuto != null)
            {
                btnBrightAuto.setChecked(MyApp.controller.isBrightnessAuto());
                btnBrightAuto.setOnClickListener(v -> SwitchSettingsDialog.onTextEnabledChanged(activity, btnBrightAuto, v));
            }
            if (btnBrightSwipe != null)
            {
                btnBrightSwipe.setChecked(MyApp.controller.isBrightSwipe());
                btnBrightSwipe.setOnClickListener(v -> SwitchSettingsDialog.onHighlightToggled(btnBrightSwipe, activity, v));
            }
            if (btnBrightAll != null)
            {
                btnBrightAll.setChecked(MyApp.controller.isBrightAllApplied());
                btnBrightAll.setOnClickListener(v -> SwitchSettingsDialog.onBrightAllToggled(activity, btnBrightAll, v));
            }
            if (tbgBrightness != null) {
                // With a maximum of 100, the progress is the brightness value passed to
                // setBrightness. setProgress clamps a stored value outside 0–100.
                tbgBrightness.setMax(100);
                tbgBrightness.setProgress(MyApp.controller.getScreenBright(activity));
                tbgBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The setProgress call above also reaches this listener with fromUser
                        // false, so the initial fill changes no settings.
                        if (fromUser)
                        {
                            try {
                                // Manual brightness turns automatic brightness off
                                MyApp.controller.setBrightnessAuto(activity, PageType.TEXT, false);
                                MyApp.controller.setBrightness(activity, PageType.TEXT, progress);
                                MyApp.controller.refreshSettings(activity);
                                MyApp.controller.applyScreenBrightness(activity, PageType.TEXT);
                                DisplayStatus.refreshControls(activity, null, null, null);
                                // Reads the flag back from the controller so the switch shows the
                                // auto mode that the drag just turned off.
                                if (btnBrightAuto != null)
                                {
                                    btnBrightAuto.setChecked(MyApp.controller.isBrightnessAuto());
                                }
                            }
                            catch (Exception ex) { }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
        }
        catch (Exception ex) { }
    }
}
