/*
 * Tints surface-coloured backgrounds by elevation using the Material elevation-overlay theme
 * attributes. The Context constructor resolves those attributes and the screen density once;
 * overlayIfEnabled applies blendOverlay only when the feature is on and the colour matches the
 * surface, and blendOverlay takes its layer strength from elevationAlpha.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.alvario.easyview.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ColorOverlay {

    /**
     * About 2% opacity: 255 * 0.02 = 5.1, rounded to 5.
     */
    private static final int blendAlpha = (int) Math.round(255 * 0.02d);

    private final boolean enabled;
    private final int backgroundColor;
    private final int overlayColor;
    private final int surfaceColor;
    private final float displayDensity;

    public ColorOverlay(Context context) {
        // A missing colour attribute resolves to 0, and an overlay colour of 0 turns off the
        // accent layer in blendOverlay.
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ColorOverlay(boolean enabled, int backgroundColor, int overlayColor, int surfaceColor, float displayDensity) {
        this.enabled = enabled;
        this.backgroundColor = backgroundColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    private boolean matchesSurface(int color) {
        // Alpha is forced to 255 before comparing, so a translucent colour matches an opaque
        // surfaceColor when their RGB parts are equal.
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    public float elevationAlpha(float elevation) {
        if (displayDensity <= 0f || elevation <= 0f) {
            return 0f;
        }
        // Elevation is divided by density; e.g. density 2 and elevation 8 give log1p(4) ≈ 1.609,
        // times 4.5 plus 2 ≈ 9.24, so the alpha is about 0.092.
        float normalized = (float) Math.log1p(elevation / displayDensity);
        return Math.min((normalized * 4.5f + 2.0f) / 100f, 1.0f);
    }

    public int blendOverlay(int baseColor, float elevation) {
        float computedAlpha = elevationAlpha(elevation);
        // The colour is blended as opaque and its original alpha restored at the end, so a
        // translucent base does not weaken the blend.
        int opaque = ColorUtils.setAlphaComponent(baseColor, 255);
        int overlaid = MaterialColors.layer(opaque, backgroundColor, computedAlpha);
        // The faint accent layer is added only when some elevation applies and an accent colour is
        // set.
        if (computedAlpha > 0.0f && overlayColor != 0) {
            overlaid = MaterialColors.layer(overlaid, ColorUtils.setAlphaComponent(overlayColor, blendAlpha));
        }
        return ColorUtils.setAlphaComponent(overlaid, Color.alpha(baseColor));
    }

    public int overlayIfEnabled(int baseColor, float elevation) {
        if (enabled && matchesSurface(baseColor)) {
            return blendOverlay(baseColor, elevation);
        }
        return baseColor;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
