/*
 * Shows a dialog with two theme pickers, one for the primary and one for the secondary theme, each
 * opening a choice list of five labels. The labels list and the themes list are matched by index.
 * themeIndex maps a stored theme back to that same index, so all three must keep one order.
 * Choosing an entry saves it in MyApp.settings and applies it to the activity at once. Closing or
 * cancelling the dialog tells the ThemeListener.
 */
package com.alvario.easyview.dialog;

import app.theme.CacheSize;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;

import app.viewer.SystemBarUtils;

import app.theme.ThemeStyle;

public class ThemeDialog3 extends BaseDialog2 {
    
    
    private static final ThemeStyle THEME = ThemeStyle.DARK;
    
    private final ThemeDialog3 self = this;
    private final ThemeListener listener;
    
    
    public ThemeDialog3(AppCompatActivity a, ThemeListener listener) {
        super(a, R.layout._dialog_theme, 0, THEME, true);
        
        this.listener = listener;
        
        final List<String> labels = new ArrayList<>();
        labels.add(AppUtils.getStringRes(a, R.string.theme_bright));
        labels.add(AppUtils.getStringRes(a, R.string.theme_dark));
        labels.add(AppUtils.getStringRes(a, R.string.theme_filling));
        labels.add(AppUtils.getStringRes(a, R.string.theme_blue));
        labels.add(AppUtils.getStringRes(a, R.string.theme_brown));
 
        // Entry i is the theme for label i: picking the third label, index 2, stores
        // CacheSize.BLACK.
        final List<CacheSize> themes = new ArrayList<>();
        themes.add(CacheSize.LIGHT);
        themes.add(CacheSize.DARK);
        themes.add(CacheSize.BLACK);
        themes.add(CacheSize.BLUE);
        themes.add(CacheSize.BROWN);
        
        
        { // primary
            View vTheme = getRoot().findViewById(R.id.theme1);
            View vThemeName = getRoot().findViewById(R.id.theme1_name);
            
            // Both the swatch view and the name view open the same list; the chosen index picks
            // the theme, which is stored as primary and applied before the base listener's result
            // is returned.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemBarUtils.showChoiceDialog(v, labels, 0, new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int which) {
                            
                            CacheSize theme = themes.get(which);
                            MyApp.settings.setPrimaryTheme(theme);
                            MyApp.settings.applyTheme(a);
                            
                            return super.onItemSelected(which);
                        }
                    });
                }
            };
            
            // The name shown comes from the stored primary theme; a value themeIndex does not know
            // shows the first label.
            AppUtils.setText(vThemeName, labels.get(themeIndex(MyApp.settings.getPrimaryTheme())));
            
            if (vTheme != null)
                vTheme.setOnClickListener(onClick);
            
            if (vThemeName != null)
                vThemeName.setOnClickListener(onClick);
        }

        
        { // secondary
            // Same wiring as the primary block, but reading and storing the secondary theme.
            View vTheme = getRoot().findViewById(R.id.theme2);
            View vThemeName = getRoot().findViewById(R.id.theme2_name);
            
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemBarUtils.showChoiceDialog(v, labels, 0, new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int which) {
                            
                            CacheSize theme = themes.get(which);
                            MyApp.settings.setSecondaryTheme(theme);
                            MyApp.settings.applyTheme(a);
                            
                            return super.onItemSelected(which);
                        }
                    });
                }
            };
            
            AppUtils.setText(vThemeName, labels.get(themeIndex(MyApp.settings.getSecondaryTheme())));
            
            if (vTheme != null)
                vTheme.setOnClickListener(onClick);
            
            if (vThemeName != null)
                vThemeName.setOnClickListener(onClick);
        }
        
        
        // A cancel, such as back or an outside touch, reaches onDismissed. The close button
        // calls cancel, which on Android fires the cancel listener and then dismisses.
        setPositiveButton(R.string.btn_close,
                    (d, i) -> dismissDialog(d, i))
                .setOnCancelListener(d -> onDismissed(d))
                .createDialog();
        
        setContentView();
    }

    private static void dismissDialog(DialogInterface d, int i) {
        d.cancel();
    }

    private void onDismissed(DialogInterface d) {
        try {
            if (listener != null)
                listener.onThemeChanged(self);
        }
        catch (Exception e) {}
    }

    /**
     * Returns the label index for a theme in the order of the labels list; any other value, null
     * included, falls back to 0.
     */
    int themeIndex(CacheSize theme) {
        if (theme == CacheSize.LIGHT)
            return 0;
        else if (theme == CacheSize.DARK)
            return 1;
        else if (theme == CacheSize.BLACK)
            return 2;
        else if (theme == CacheSize.BLUE)
            return 3;
        else if (theme == CacheSize.BROWN)
            return 4;
        return 0;
    }


    /**
     * onThemeChanged runs when the dialog is cancelled, including through its close button; the
     * default does nothing.
     */
    public static abstract class ThemeListener {
    
        public void onThemeChanged(final ThemeDialog3 dlg) {}
    }
}
