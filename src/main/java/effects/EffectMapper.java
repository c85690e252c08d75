package effects;

import android.widget.SeekBar;

/**
 * One colour-effect channel (brightness, saturation, contrast, hue, sharpness): the stored level
 * range, the seek bar that shows it, and the filter value a level stands for (linear).
 */
public class EffectMapper {
    public final int minLevel;
    public final int maxLevel;
    public final float minValue;
    public final float maxValue;

    public EffectMapper() {
        this(0, 100, 0f, 1f);
    }

    public EffectMapper(int minLevel, int maxLevel, float minValue, float maxValue) {
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** A stored level brought into the channel's range. */
    public int clampLevel(int level) {
        return Math.max(minLevel, Math.min(maxLevel, level));
    }

    /** The filter value of a level. */
    public float toValue(int level) {
        return minValue + (clampLevel(level) - minLevel) * (maxValue - minValue) / (maxLevel - minLevel);
    }

    /** The level of a filter value (rounded to the nearest level). */
    public int toLevel(float value) {
        return clampLevel(minLevel + Math.round((value - minValue) * (maxLevel - minLevel) / (maxValue - minValue)));
    }

    /** The filter value at a seek bar position (0 is the lowest level). */
    public float fromProgress(int progress) {
        return toValue(minLevel + progress);
    }

    /** Sets the bar's range to the channel's and puts it at the level; a null bar is left alone. */
    public void bindSeekBar(SeekBar seekBar, int level) {
        if (seekBar == null) return;
        seekBar.setMax(maxLevel - minLevel);
        seekBar.setProgress(clampLevel(level) - minLevel);
    }
}
