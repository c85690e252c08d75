/*
 * Handles a pick from ThemeDialog4's theme list. The index is turned into a Theme, applied to the
 * dialog at once and saved as the black-screen setting.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.config.AppUtils;

class ThemeChoiceListener extends AppUtils.ItemSelectListener{

    final ThemeDialog4 dialog;
    final AppCompatActivity activity;

    ThemeChoiceListener(ThemeDialog4 dialog, AppCompatActivity activity) {
        super();
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public boolean onItemSelected(int index){
        try{
            ThemeDialog4.Theme theme = ThemeDialog4.Theme.fromValue(index);
            this.dialog.applyTheme(theme);
            MyApp.config.setBlackScreenTheme(theme == ThemeDialog4.Theme.BLACK);
            MyApp.config.save(this.activity);
        }
        catch (Exception ignored){}
        // The base listener's result is returned even if applying or saving threw.
        return super.onItemSelected(index);
    }
}
