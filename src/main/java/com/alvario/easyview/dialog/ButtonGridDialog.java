/*
 * Shows a two-by-two grid of buttons, one per tap zone, each labelled with the action currently
 * assigned to that zone for the given page type. The constructor gets each zone's action through
 * MyApp.app, labels the button and attaches a click listener. A click opens a list picker
 * (ButtonItemPicker) that stores a new action and relabels the same button through refreshButton.
 * The ButtonSlot array is passed by reference to each picker, so a picker writes its choice back
 * into the slot it was built for. The apply button calls the ConfirmListener and then closes the
 * dialog.
 */
package com.alvario.easyview.dialog;

import app.viewer.option.ActionCommand;
import app.viewer.option.TapZone;

import app.reader.settings.PageType;

import app.theme.ThemeStyle;

import app.config.AppUtils;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

public class ButtonGridDialog extends BaseDialog2 {
	/**
	 * Callback base class with an empty default, so callers override it only when they need to
	 * react to the apply button.
	 */
	public abstract static class ConfirmListener {
		public void onConfirm(ButtonGridDialog dlg) {
		}
	}

	/**
	 * Pairs a button's view id with the action it currently shows; style is set by the constructor
	 * and overwritten by ButtonItemPicker after a new choice.
	 */
	static class ButtonSlot {
		final int buttonId;
		ActionCommand style;

		ButtonSlot(int buttonId) {
			this.buttonId = buttonId;
		}
	}

	private final ConfirmListener listener;
	private static final ThemeStyle theme = ThemeStyle.DARK;

	public ButtonGridDialog(AppCompatActivity activity, boolean isPortrait, PageType pageType, ConfirmListener listener) {
		super(activity, 2131493080, 2131297455, theme, true, true);
		this.listener = listener;
		// The array is indexed [y][x], and that order must match the getTapZone(x, y) argument
		// order used below.
		final ButtonSlot[][] grid = {{new ButtonSlot(2131296747), new ButtonSlot(2131296753)}, {new ButtonSlot(2131296745), new ButtonSlot(2131296751)}};
		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < 2; ++x) {
				Button btn = this.getRootView().findViewById(grid[y][x].buttonId);
				// Buttons missing from the inflated layout are skipped, and their slot's style
				// stays null.
				if (btn != null) {
					TapZone zone = MyApp.app.getTapZone(x, y);
					grid[y][x].style = MyApp.app.getTapAction(pageType, zone);
					ButtonGridDialog.this.setButtonLabel(btn, grid[y][x].style);
					btn.setEnabled(true);
					// The listener receives y, x and the button itself, so the picker it opens
					// updates exactly this slot and relabels exactly this button.
					btn.setOnClickListener(new ButtonClickListener(this, pageType, zone, activity, grid, y, x, btn));
				}
			}
		}
		Button applyBtn = this.getRootView().findViewById(2131296588);
		if (applyBtn != null) {
			applyBtn.setOnClickListener(v -> this.onConfirmClick(v));
		}
		// Dark-theme colours are passed as ARGB ints, and any failure is caught so that styling
		// cannot stop the dialog from being built.
		if (MyApp.app.isDarkTheme(activity)) {
			try {
				AppUtils.setTextColorCompat(applyBtn, -1);
				AppUtils.setBackgroundColorValue((ViewGroup) this.getRootView().findViewById(2131297336), -3355444);
			} catch (Exception ex) {
				;
			}
		}
		this.buildDialog();
		this.setContentView();
		this.getAlertDialog().setOnShowListener(dlg -> {
			this.resizeOnShow(activity, dlg);
		});
		// Makes the root view and its inner container at least a square whose side is the shorter
		// side of the visible frame; for a 1080 by 1920 frame, size is 1080.
		this.setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onShown() {
			    try {
                    Window window = getAlertDialog().getWindow();
                    if (window != null) {
                        Rect visibleFrame = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                        int w = visibleFrame.width();
                        int h = visibleFrame.height();
                        int size = w > h ? h : w;
                        getRootView().setMinimumWidth(size);
                        getRootView().setMinimumHeight(size);
                        ViewGroup contents = getRootView().findViewById(2131297337);
                        if (contents != null) {
                            contents.setMinimumWidth(size);
                            contents.setMinimumHeight(size);
                        }
                    }
                } catch (Exception w) {
			    }
			}
		});
	}

	/**
	 * Static entry point for a grid button click; it forwards to the instance so that the private
	 * showItemPicker builds the picker.
	 */
	public static void handleClick(ButtonGridDialog dlg, PageType pageType, TapZone zone, AppCompatActivity activity, ButtonSlot[][] grid, int y, int x, Button btn, View v) {
		dlg.showItemPicker(pageType, zone, activity, grid, y, x, btn, v);
    }

	/**
	 * Lets ButtonItemPicker relabel a button, since setButtonLabel is private.
	 */
	static void refreshButton(ButtonGridDialog dlg, Button button, ActionCommand action) {
		dlg.setButtonLabel(button, action);
	}

	/**
	 * Uses the same array resource as setButtonLabel, so a list position and the index used for
	 * labels address the same entry.
	 */
	private void showItemPicker(PageType pageType, TapZone zone, AppCompatActivity activity, ButtonSlot[][] grid, int y, int x, Button btn, View v) {
		final ButtonItemPicker listener = new ButtonItemPicker(this, pageType, zone, activity, grid, y, x, btn);
		AppUtils.showListDialog(v, 2130903145, listener);
	}

	/**
	 * close runs in finally, so the dialog closes even if the listener throws.
	 */
	private void onConfirmClick(View v) {
		try {
			if (this.listener != null) {
				this.listener.onConfirm(this);
			}
		} catch (Exception ex) {
			;
		} finally {
			this.close();
		}
	}

	/**
	 * Runs from the show listener and sizes to the shorter visible side like onShown, but sets
	 * only the minimum height and the decor height; a sizing failure is caught so that the
	 * dark-theme step still runs.
	 */
	private void resizeOnShow(AppCompatActivity activity, DialogInterface dlg) {
		try {
			Window window = this.getAlertDialog().getWindow();
			Rect visibleFrame = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			int w = visibleFrame.width();
			int h = visibleFrame.height();
			int size = w > h ? h : w;
			this.getRootView().setMinimumHeight(size);
			window.getDecorView().getLayoutParams().height = size;
		} catch (Exception ex) {
			;
		}
		if (MyApp.app.isDarkTheme(activity)) {
			try {
				ViewGroup root = (ViewGroup) this.getAlertDialog().getWindow().getDecorView().getRootView();
				applyBackgroundTo(activity, root);
			} catch (Exception ex) {
				;
			}
		}
	}

	/**
	 * Reads the label at the action's index and moves a parenthesised suffix onto its own line, so
	 * "Next page (scroll)" shows as "Next page" above "(scroll)". A null action or a missing entry
	 * throws, and the button text is then left unchanged.
	 */
	private void setButtonLabel(Button button, ActionCommand actionCommand) {
		try {
			String label = AppUtils.getStringAt(button.getContext(), 2130903145, actionCommand.getIndex()).replace(" (", "\n(");
			AppUtils.setText(button, label);
		} catch (Exception ex) {
		}
	}
}
