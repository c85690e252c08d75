/*
 * Base for dialogs pinned to an edge. The constructor takes the edge from the configured dialog
 * alignment, sets the shared static dialogSizeLevel, then calls initialize. configure makes a tap
 * on the root view close the dialog and sets the window gravity. It builds the dialog and installs
 * a lifecycle callback that reports dismissal as onClosing. After showing, the callback lets the
 * panel wrap its content, clears the backgrounds, reapplies gravity and reports onClosed. In
 * landscape the content panel is adjusted through the config.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.reader.settings.VerticalAlign;
import app.theme.ThemeStyle;
import app.viewer.SystemBarUtils;

/**
 * Base for dialogs pinned to the top or bottom edge. The constructor runs configure(), which
 * builds the dialog, so a subclass is built once super() returns.
 */
public abstract class GravityDialog extends BaseDialog2 {
    //region SECTION: Type
    public static class DialogCallbacks{
        /**
         * All callbacks are no-op defaults, so subclasses override only what they need; within
         * this class only onClosing and onClosed are called.
         */
        public void onViewAttached(final View view) {}
        public void onViewDetached(final View view){}
        public void onViewBound(View v){}
        public void onViewUpdated(View v){}
        public void onViewCleared(View v){}
        public void onViewShown(View v){}
        public void onViewHidden(View v){}
        public void onViewFocused(View v){}
        public void onViewReset(View view) {}
        public void onClosing(){}
        public void onClosed(){}
        public void onItemSelected(View v){}
    }
    //endregion SECTION: Type

    //region SECTION: Fields
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    protected DialogCallbacks listener;

    //endregion SECTION: Fields

    //region SECTION: properties

    public static int dialogSizeLevel = 0;

    // #001A1A1A, fully transparent dark
    public final String shadowColor = "#001A1A1A";

    // #FF900090, opaque purple
    public final String accentColor = "#FF900090";

    /**
     * Read by configure before building and again on show; the constructor sets it from the config
     * before initialize runs.
     */
    protected int gravity = Gravity.BOTTOM;
    //endregion properties

    //region SECTION: constructor and class initialization
    public GravityDialog(AppCompatActivity activity, int layoutResId, DialogCallbacks listener) {
        super(activity, layoutResId, 0, THEME, true, true,  true);
        this.listener = listener;
        // Static, so every new GravityDialog resets it to 10 for all instances.
        dialogSizeLevel = 10;
        if (MyApp.config.getDialogAlign() == VerticalAlign.BOTTOM) gravity = Gravity.BOTTOM;
        else gravity = Gravity.TOP;

        // Runs from inside the constructor, so an override of initialize or configure in a
        // subclass runs before that subclass's own field initializers are applied.
        initialize(activity);
    }

    /**
     * Closes through the base class and also dismisses the alert dialog if there is one.
     */
    private void dismissSelf(View v){
        try {
            close();
            if (getAlertDialog() != null) getAlertDialog().dismiss();
        }
        catch (Exception ignored) {}
    }

    public void configure(AppCompatActivity activity, String borderColor){
        try{
            // A tap on the root view closes the dialog.
            getRootView().setOnClickListener(this::dismissSelf);

            // Guarded on its own so a failure here does not skip building; onShown applies the
            // gravity again.
            try { getAlertDialog().getWindow().setGravity(gravity); } catch (Exception ignored) {}

            buildDialog();
            setContentView();

            setCallback(new ThemedDialog.LifecycleCallback() {

                @Override
                public void onDismissed() {
                    super.onDismissed();
                    try{ if(listener != null) listener.onClosing(); } catch (Exception ignored) {}
                }

                @Override
                public void onShown()
                {
                    // let the panel wrap its content
                    try { getRootView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT; } catch (Exception ignored){}

                    // Between hideDecorView and showDecorView, the three backgrounds become
                    // transparent and the gravity is set both directly and through WindowUtils.
                    try {
                        Window window = getAlertDialog().getWindow();
                        getDialog().hideDecorView();

                        // transparent backgrounds
                        try {
                            AppUtils.setBackgroundColorValue(getRootView(), Color.TRANSPARENT);
                            AppUtils.setBackgroundColorValue(window.getDecorView(), Color.TRANSPARENT);
                            AppUtils.setBackgroundColorValue(getRootView().findViewById(R.id.dialog_panel) , Color.TRANSPARENT);
                        } catch (Exception ignored){}
                        try { window.setGravity(gravity); } catch (Exception ignored) {}
                        WindowUtils.setGravity(window, gravity);

                        getDialog().showDecorView();
                        // Reports onClosed to the listener once the dialog has been shown.
                        try{ if(listener != null) listener.onClosed(); } catch (Exception ignored) {}
                    }
                    catch (Exception ignored){}

                }
            });

            // adjust for landscape
            if (AppUtils.isLandscape(activity)) {
                // Only the dialog_content panel is passed to adjustForLandscape.
                View dialogPanel = getRootView().findViewById(R.id.dialog_content);
                MyApp.config.adjustForLandscape(activity, dialogPanel);
            }

        }
        catch (Exception ignored) {}
    }

    public void initialize(AppCompatActivity activity){
        configure(activity, this.accentColor);
    }

    /**
     * Applies tint with a 0.6 alpha to the image through SystemBarUtils, according to dimmed.
     */
    public void setImageDimmed(ImageView imageButton, boolean dimmed){
        // dim the button image
        SystemBarUtils.applyTintAndAlpha(imageButton, dimmed, 0.6f);
    }
    //endregion SECTION: constructor and class initialization
}
