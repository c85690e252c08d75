/*
 * Tints every ImageView found at the leaves of two containers from a single color. The color
 * decides whether the icons are treated as sitting on a dark or light background, and a stored
 * percentage sets their alpha. A color arrives as an int through setTintRes or as a hex string
 * through setTintHex, and both paths end in applyAlpha, which reads the preference through
 * getAlphaFraction.
 */
package app.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.config.ColorUtils;
import app.reader.settings.ProgressPercent;
import app.viewer.SystemBarUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewAlphaHelper {


    public static abstract class ViewActions {
        public abstract void onAttach(View v);

        public abstract void onDetach(View v);

        public abstract boolean isEnabledFor(View v);

        public abstract void onShowView(View v);

        public abstract void onHideView(View v);

        public abstract void onUpdateView(View v);

        public abstract void onSelectView(View v);

        public abstract void onDeselectView(View v);

        public abstract void onFocusView(View v);

        public abstract void onBlurView(View v);

        public abstract void onResetView(View v);
    }

    protected final ViewGroup firstContainer;
    protected final ViewGroup secondContainer;
    protected final ViewActions listener;

    /**
     * init runs inside this constructor, so an override sees these fields but not the subclass's
     * own fields, which are not yet initialized.
     */
    public ViewAlphaHelper(AppCompatActivity activity, ViewGroup firstContainer, ViewGroup secondContainer, ViewActions listener) {
        this.firstContainer = firstContainer;
        this.secondContainer = secondContainer;
        this.listener = listener;
        this.init(activity);
    }

    // the value is used as the color as it is
    public static int passThrough(Context c, int color) {
        return color;
    }

    // maps the configured percentage to a fraction; DEFAULT uses defaultPercent
    public static float getAlphaFraction() {
        ProgressPercent percent = MyApp.prefs.getControlAlpha();
        // DEFAULT takes whatever defaultPercent holds at call time; that field is public and
        // mutable, so changing it shifts every DEFAULT user.
        if (percent == ProgressPercent.DEFAULT)
            percent = defaultPercent;

        float fractionWidth;
        switch (percent) {
            case PER_10: fractionWidth = 0.1f; break;
            case PER_20: fractionWidth = 0.2f; break;
            case PER_30: fractionWidth = 0.3f; break;
            case PER_40: fractionWidth = 0.4f; break;
            case PER_60: fractionWidth = 0.6f; break;
            case PER_70: fractionWidth = 0.7f; break;
            case PER_80: fractionWidth = 0.8f; break;
            case PER_90: fractionWidth = 0.9f; break;
            case PER_100: fractionWidth = 1.0f; break;
            default:
                // PER_50 has no case of its own and lands here, so PER_30 gives 0.3f while PER_50
                // gives 0.5f.
                fractionWidth = 0.5f; break;
        }
        return fractionWidth;
    }

    public static ProgressPercent defaultPercent = ProgressPercent.PER_50;

    protected void init(Context c) {
    }

    /**
     * colorRes goes through passThrough unchanged, so it must already be an ARGB color, not a
     * resource id.
     */
    public void setTintRes(Context c, int colorRes) {
        if (firstContainer == null && secondContainer == null) return;
        try {
            int color = passThrough(c, colorRes);
            applyAlpha(c, color);
        } catch (Exception ex) {
        }
    }

    /**
     * A hex string Color.parseColor cannot read throws; the catch drops it and no view changes.
     */
    public void setTintHex(Context c, String hex) {
        if (firstContainer == null && secondContainer == null) return;
        try {
            int color = Color.parseColor(hex);
            applyAlpha(c, color);
        } catch (Exception ex) {
        }
    }

    /**
     * Collects the leaves of both containers into one list, then gives each ImageView the tint,
     * alpha and auto icon; other views are left alone.
     */
    private void applyAlpha(Context c, int color) {
        if (firstContainer == null && secondContainer == null) return;
        try {

            boolean isDark = ColorUtils.isDark(color);
            float fractionWidth = ViewAlphaHelper.getAlphaFraction();

            // A dark color picks theme_auto_light_bg, and a light one picks theme_auto_dark.
            int autoIcon = isDark ? R.drawable.theme_auto_light_bg : R.drawable.theme_auto_dark;

            List<View> children = new ArrayList<View>();
            AppUtils.collectLeafViews(firstContainer, children);
            AppUtils.collectLeafViews(secondContainer, children);

            for (View child : children)
                if (child instanceof ImageView) {
                    ImageView img = (ImageView) child;
                    SystemBarUtils.applyTintAndAlpha(img, isDark, fractionWidth);
                    AppUtils.setBackgroundResTagged(img, autoIcon);
                }

        } catch (Exception e) {
        }
    }

}
