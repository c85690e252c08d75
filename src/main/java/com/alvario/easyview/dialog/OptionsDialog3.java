/*
 * Shows a dialog of switches that choose which data categories (app, text, images, history,
 * favorites, bookmarks, dictionaries, devices, device passwords) a backup should include. The
 * constructor fills a new DisplayOptions from the stored options, and each switch's click writes
 * its checked state into the matching field of that object, which is held in settings. Apply hands
 * settings to the listener's onConfirmed, while Cancel and a cancel of the dialog only report
 * onClosed. Every listener exception is swallowed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.theme.ThemeStyle;
import app.viewer.DisplayOptions;

public class OptionsDialog3 extends BaseDialog2 {
    /**
     * Shared by every toggle handler and onConfirm; it is null only until the constructor's
     * bindSettings call assigns it.
     */
    private DisplayOptions settings=null;

    private static final ThemeStyle DEFAULT_THEME= ThemeStyle.DARK;
    private final OptionsListener listener;

    /**
     * onConfirmed must be implemented, and onClosed defaults to doing nothing. onConfirm ignores
     * the boolean that onConfirmed returns.
     */
    public static abstract class OptionsListener{
        public abstract boolean onConfirmed(OptionsDialog3 dialog, DisplayOptions pref);
        public void onClosed(OptionsDialog3 dialog){
        }
    }

    public OptionsDialog3(AppCompatActivity context,OptionsListener listener) {
        super(context,R.layout.main_options3_dialog,R.id.btn_close,DEFAULT_THEME,true);
        this.listener=listener;

        // A separate object, so switch clicks change this instance and not the object that
        // getDisplayOptions returned.
        final DisplayOptions pref=new DisplayOptions();
        pref.copyFrom(MyApp.prefs.getDisplayOptions());
        bindSettings(context,pref,listener);
    }

    /**
     * Calling this again replaces settings, rebinds every toggle, and builds the dialog
     * again.
     */
    public void bindSettings(AppCompatActivity context, DisplayOptions newSettings, OptionsListener listener) {
        settings=newSettings;

        final SwitchCompat tog1 = getRootView().findViewById(R.id.toggleA);
        if (tog1 != null) {
            tog1.setChecked(settings.backupApp);
            tog1.setOnClickListener(view -> onToggleA(tog1, view));
        }

        final SwitchCompat tog2 = getRootView().findViewById(R.id.toggleB);
        // The text switch is hidden when prefs report that text backup is unavailable, but it
        // still gets the stored value and a listener if it exists.
        if(!MyApp.prefs.canBackupText()){
            AppUtils.hideView(tog2);
        }
        if (tog2 != null) {
            tog2.setChecked(settings.backupText);
            tog2.setOnClickListener(view -> onToggleB(tog2, view));
        }

        final SwitchCompat tog3 = getRootView().findViewById(R.id.toggleC);
        if(!MyApp.prefs.canBackupImage()){
            AppUtils.hideView(tog3);
        }
        if (tog3 != null) {
            tog3.setChecked(settings.backupImage);
            tog3.setOnClickListener(view -> onToggleC(tog3, view));
        }
        final SwitchCompat tog4 = getRootView().findViewById(R.id.toggleD);
        if (tog4 != null) {
            tog4.setChecked(settings.backupHistory);
            tog4.setOnClickListener(view -> onToggleD(tog4, view));
        }

        final SwitchCompat tog5 = getRootView().findViewById(R.id.toggleE);
        if (tog5 != null) {
            tog5.setChecked(settings.backupFavorites);
            tog5.setOnClickListener(view -> onToggleE(tog5, view));
        }
        final SwitchCompat tog6 = getRootView().findViewById(R.id.toggleF);
        if (tog6 != null) {
            tog6.setChecked(settings.backupBookmarks);
            tog6.setOnClickListener(view -> onToggleF(tog6, view));
        }

        final SwitchCompat tog7 = getRootView().findViewById(R.id.toggleG);
        if (tog7 != null) {
            tog7.setChecked(settings.backupDictionaries);
            tog7.setOnClickListener(view -> onToggleG(tog7, view));
        }
        final SwitchCompat tog8 = getRootView().findViewById(R.id.toggleH);
        if (tog8 != null) {
            tog8.setChecked(settings.backupDevices);
            tog8.setOnClickListener(view -> onToggleH(tog8, view));
        }
        final SwitchCompat tog9 = getRootView().findViewById(R.id.toggleI);
        if (tog9 != null) {
            tog9.setChecked(settings.backupDevicePasswords);
            tog9.setOnClickListener(view -> onToggleI(tog9, view));
        }


        // The button handlers and the cancel listener are registered before createDialog builds
        // the dialog, and the content view is attached after that.
        setPositiveButton(R.string.apply, this::onConfirm)
                .setNegativeButton(R.string.button_cancel, this::onPositiveClick)
                .setOnCancelListener(this::onDismiss)
                .createDialog();

        setContentView();

        // This view is looked up by a numeric id. If it exists, a click on it calls close() rather
        // than a listener method.
        final ImageButton btn=getRootView().findViewById(2131296508);
        if(btn!=null){
            btn.setOnClickListener(this::onCloseClicked);
        }
    }


    /**
     * CompoundButton toggles its state before click listeners run, so isChecked() here already
     * gives the new value.
     */
    private void onToggleA(SwitchCompat tog1, View clicked) {
        settings.backupApp=tog1.isChecked();
    }

    private void onToggleB(SwitchCompat tog2, View clicked) {
        settings.backupText=tog2.isChecked();
    }

    private void onToggleC(SwitchCompat tog3, View clicked) {
        settings.backupImage=tog3.isChecked();
    }

    private void onToggleD(SwitchCompat tog4, View clicked) {
        settings.backupHistory=tog4.isChecked();
    }

    private void onToggleE(SwitchCompat tog5, View clicked) {
        settings.backupFavorites=tog5.isChecked();
    }

    private void onToggleF(SwitchCompat tog6, View clicked) {
        settings.backupBookmarks=tog6.isChecked();
    }

    private void onToggleG(SwitchCompat tog7, View clicked) {
        settings.backupDictionaries=tog7.isChecked();
    }

    private void onToggleH(SwitchCompat tog8, View clicked) {
        settings.backupDevices=tog8.isChecked();
    }

    private void onToggleI(SwitchCompat tog9, View clicked) {
        settings.backupDevicePasswords=tog9.isChecked();
    }

    /**
     * Reached from the Apply button. Only this path passes the edited settings to the listener.
     */
    private void onConfirm(DialogInterface dialog, int n) {
        try{
            if(listener!=null) {
                listener.onConfirmed(this, settings);
            }
        }catch(Exception ignored){}
    }

    /**
     * Runs when the dialog is cancelled rather than closed by a button. It reports onClosed with
     * no settings.
     */
    private void onDismiss(DialogInterface dialog) {
        try{
            if(listener!=null) {
                listener.onClosed(this);
            }
        }catch(Exception ignored){}
    }

    /**
     * Wired to the Cancel (negative) button, so a cancelled edit reaches the listener only as
     * onClosed.
     */
    private void onPositiveClick(DialogInterface dialog, int n) {
        try{
            if(listener!=null) {
                listener.onClosed(this);
            }
        }catch(Exception ignored){}
    }

    private void onCloseClicked(View button) {
        close();
    }


}
