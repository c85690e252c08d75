/*
 * Builds the theme settings dialog. Each control is looked up by id and wired only if it is
 * present, and its state is read from the shared MyApp.config. Every change (style pick, text
 * color, the two switches) writes config and saves it at once, then notifies the ThemeListener
 * through the matching callback: onRefresh for style, onSettingsChanged for the switches, and
 * onColorSelected for color, which ColorSelectCallback fires through the package-level accessors.
 * buildDialog and setContentView run only after all wiring is done.
 */
package com.alvario.easyview.dialog;

import app.config.AppUtils;
import app.theme.ThemeStyle;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class ThemeSettingsDialog extends BaseDialog2
{
	private static final ThemeStyle theme = ThemeStyle.DARK;
	/**
	 * May be null. Every notification here is guarded, and a null listener also keeps the color
	 * picker from opening.
	 */
	private final ThemeListener listener;
/*......................................................................................................*/
	public ThemeSettingsDialog(AppCompatActivity activity, ThemeListener listener)
	{
		super(activity, R.layout.dialog_setting_style, 0, theme, true);
		this.listener = listener;
		
		TextView view = getContentView().findViewById(R.id.txt_style);
		TextView value = getContentView().findViewById(R.id.txt_style_value);
		if(view != null)
			view.setOnClickListener(this::pickTheme);
		if(value != null)
		{
			// Shows the current style's name by indexing the pickerStyles array with the style's
			// getIndex.
			AppUtils.setTextFromArray(getActivity(), getContentView().findViewById(R.id.txt_style_value), R.array.pickerStyles, MyApp.config.getThemeStyle().getIndex());
			value.setOnClickListener(this::pickTheme);
		}

		TextView label = getContentView().findViewById(R.id.txtTextColor);
		TextView text = getContentView().findViewById(R.id.txtTextValue);
        View barText = getContentView().findViewById(R.id.viewTextColor);
		if(label != null && text != null && barText != null)
		{
			try
			{
				// Color.parseColor throws on a malformed string; the catch leaves the view's
				// existing background.
				AppUtils.setBackgroundColorValue(text, Color.parseColor(getTextColor()));
			}
			catch(Exception ignored) { }
			
			// One listener is shared by the label, value and bar, so a tap on any part of the row
			// opens the picker.
			View.OnClickListener click = v -> pickTextColor(activity, text, v);
			barText.setOnClickListener(click);
			label.setOnClickListener(click);
			text.setOnClickListener(click);
		}

		SwitchCompat bar1 = getContentView().findViewById(R.id.sw1);
		if(bar1 != null)
		{
			bar1.setChecked(MyApp.config.isThemeTextOn());
			bar1.setOnClickListener(v -> onFirstToggle(bar1, v));
		}

		SwitchCompat bar2 = getContentView().findViewById(R.id.sw2);
		if(bar2 != null)
		{
			bar2.setChecked(MyApp.config.isThemeImageOn());
			bar2.setOnClickListener(v -> onSecondToggle(bar2, v));
		}

		// On a light theme the status view background is forced to white. The cast expects
		// viewStatus to be a ViewGroup, and any failure is ignored.
		if(MyApp.config.isLightTheme(activity))
		{
			try
			{
				AppUtils.setBackgroundColorValue((ViewGroup) getContentView().findViewById(R.id.viewStatus), Color.WHITE);
			}
			catch(Exception ignored) { }
		}

		buildDialog();

		setContentView();

		setCallback(new ThemedDialog.LifecycleCallback()
		{
			@Override
			public void onShown() { super.onShown(); }
		});

	}
	
	/*......................................................................................................*/
	static ThemeListener listenerOf(ThemeSettingsDialog dialog)
	{
		// Package-level accessor that lets ColorSelectCallback, a separate class, reach the
		// private listener.
		return dialog.listener;
	}
	/*......................................................................................................*/
	static String textColorOf(ThemeSettingsDialog dialog)
	{
		return dialog.getTextColor();
	}
	/*......................................................................................................*/
	private String getTextColor()
	{
		String color = MyApp.config.getTextColor();
		// A null, empty or "@TEXT_COLOR" value counts as unset and falls back to the default text
		// color.
		if(color == null || color.isEmpty() || color.equals("@TEXT_COLOR"))
			color = MyApp.config.getDefaultTextColor();
		return color;
	}
	/*......................................................................................................*/
	private void pickTextColor(final AppCompatActivity activity, TextView text, View v)
	{
		try
		{
			if(listener != null)
			{
				// The picker gets the stored color together with the "@TEXT_COLOR" string, and
				// ColorSelectCallback handles its selection.
				new ColorPickerDialog(getActivity(), MyApp.config.getTextColor(),
						"@TEXT_COLOR", new ColorSelectCallback(this, activity, text)).showDialog();
			}
		}
		catch(Exception ignored) { }
	}

    /*......................................................................................................*/
    private void onFirstToggle(SwitchCompat widget, View v)
    {
        try
        {
            // A switch has already toggled by the time its click listener runs, so isChecked is
            // the new state.
            MyApp.config.setThemeTextView(widget.isChecked());
            MyApp.config.save(getActivity());

            if(listener != null)
				listener.onSettingsChanged();
        }
        catch(Exception ignored) { }
    }

    /*......................................................................................................*/
    private void onSecondToggle(SwitchCompat widget, View v)
    {
        try
        {
			MyApp.config.setThemeImageView(widget.isChecked());
            MyApp.config.save(getActivity());

            if(listener != null)
				listener.onSettingsChanged();
        }
        catch(Exception ignored) { }
    }
	
	/*......................................................................................................*/
	public void pickTheme(View anchor)
    {
        try
        {
			AppUtils.ItemSelectListener selectListener = new AppUtils.ItemSelectListener()
			{
				@Override
				public boolean onItemSelected(int position)
				{
					try
					{
						// position indexes ThemeStyle.values() directly, so the order of the
						// pickerStyles array must match the enum order. A position past the end
						// throws, and the exception is swallowed.
						MyApp.config.setThemeStyle(ThemeStyle.values()[position]);
						MyApp.config.save(getActivity());

						AppUtils.setTextFromArray(getActivity(), getContentView().findViewById(R.id.txt_style_value), R.array.pickerStyles, MyApp.config.getThemeStyle().getIndex());

						if (listener != null)
							listener.onRefresh();
					}
					catch(Exception ignored) { }
					return true;
				}
			};
			AppUtils.showDialogList(anchor, AppUtils.getStringList(getActivity(), R.array.pickerStyles), selectListener);
		}
        catch(Exception ignored) { }
    }
	/*......................................................................................................*/
	public abstract static class ThemeListener
	{
		public abstract void onCancel();
		public abstract void onRefresh();
		public abstract void onSettingsChanged();
		public abstract void onColorSelected(String color);
	}
}
