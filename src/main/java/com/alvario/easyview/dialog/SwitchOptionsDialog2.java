/*
 * Shows three gesture switches: brightness swipe, gesture list, and gesture close-app. Each switch
 * writes its value to MyApp.controller and then calls refreshSettings. The gesture-list and
 * close-app options cannot both be on. Turning either one on clears the other in the controller
 * and in its switch. This rule is also applied once, before the switches read their values, so the
 * dialog opens in a consistent state. Dismissal is reported through an optional DismissListener.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class SwitchOptionsDialog2 extends BaseDialog2 {

    private static final ThemeStyle DEFAULT_THEME = ThemeStyle.DARK;
    private final DismissListener callback;

    public SwitchOptionsDialog2(AppCompatActivity activity, boolean isFullScreen, DismissListener callback) {
        super(activity, R.layout.layout_dialog_view12, 0, DEFAULT_THEME, true);
        // The soft keyboard is marked as not shown for this dialog, which has no text input.
        getDialog().softInputVisible = false;
        this.callback = callback;
        final SwitchCompat btnBrightSwipe = getRootView().findViewById(R.id.btn_gesture_bright_swipe);
        if (btnBrightSwipe != null)
        {
            btnBrightSwipe.setChecked(MyApp.controller.isBrightSwipe());
            btnBrightSwipe.setOnClickListener(v -> onHighlightToggled(btnBrightSwipe, activity, v));
        }
        // Runs before the switches are read, so the close-app switch already shows false when
        // gesture list was on.
        if (MyApp.controller.isGestureListEnabled())
        {
            MyApp.controller.setGestureListAppClose(false);
        }
        final SwitchCompat btnGestureList = getRootView().findViewById(R.id.btn_gesture_list);
        final SwitchCompat btnGestureAppClose = getRootView().findViewById(R.id.btn_gesture_appclose);
        if (btnGestureList != null)
        {
            btnGestureList.setChecked(MyApp.controller.isGestureListEnabled());
            btnGestureList.setOnClickListener(v -> onFirstToggled(btnGestureList, btnGestureAppClose, activity, v));
        }
        if (btnGestureAppClose != null)
        {
            btnGestureAppClose.setChecked(MyApp.controller.isGestureAppClose());
            btnGestureAppClose.setOnClickListener(v -> onSecondToggled(btnGestureAppClose, btnGestureList, activity, v));
        }
        // The only button is labelled cancel and just dismisses. Settings have already been saved
        // by each toggle.
        setPositiveButton(R.string.cancel, SwitchOptionsDialog2::onDismissClicked)
                .setOnCancelListener(this::onDialogDismissed)
                .createDialog();
        setContentView();
        // Set after setContentView. onShown only defers to the base class.
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                super.onShown();
            }
        });
    }

    private static void onHighlightToggled(SwitchCompat btnBrightSwipe, AppCompatActivity activity, View v) {
        MyApp.controller.setBrightSwipe(btnBrightSwipe.isChecked());
        MyApp.controller.refreshSettings(activity);
    }

    // The two gesture options exclude each other
    private static void onFirstToggled(SwitchCompat btnGestureList, SwitchCompat btnGestureAppClose, AppCompatActivity activity, View v) {
        // The controller value is read back after the write, so the other option is cleared only
        // when gesture list actually ended up on. Turning gesture list off leaves close-app
        // unchanged. Example: with close-app on, turning gesture list on sets close-app false and
        // unchecks its switch.
        MyApp.controller.setGestureList(btnGestureList.isChecked());
        if (MyApp.controller.isGestureListEnabled())
        {
            MyApp.controller.setGestureListAppClose(false);
            if (btnGestureAppClose != null)
            {
                btnGestureAppClose.setChecked(false);
            }
        }
        MyApp.controller.refreshSettings(activity);
    }

    private static void onSecondToggled(SwitchCompat btnGestureAppClose, SwitchCompat btnGestureList, AppCompatActivity activity, View v) {
        // Mirror of onFirstToggled. Turning close-app on turns gesture list off in the controller
        // and in its switch, if the switch exists.
        MyApp.controller.setGestureListAppClose(btnGestureAppClose.isChecked());
        if (MyApp.controller.isGestureAppClose())
        {
            MyApp.controller.setGestureList(false);
            if (btnGestureList != null)
            {
                btnGestureList.setChecked(false);
            }
        }
        MyApp.controller.refreshSettings(activity);
    }

    private static void onDismissClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Calls the optional listener when the dialog is cancelled. Its exceptions are swallowed.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        try {
            if (callback != null)
            {
                callback.onDismissed();
            }
        }
        catch (Exception ex) { }
    }

    /**
     * Override onDismissed to react to the dialog being cancelled. By default it does nothing.
     */
    public static abstract class DismissListener {
        public void onDismissed() { }
    }
}
