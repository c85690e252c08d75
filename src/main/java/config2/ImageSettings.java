package config2;

import android.content.Context;
import android.media.AudioManager;

import app.reader.settings.SoundEffect;

/**
 * Plays the page-turn sound chosen in the settings, so the user hears it when picking it. The
 * sounds are the system's sound effects: SOUND_1 to SOUND_6 are the key click, the four
 * navigation sounds and the standard key press; NONE plays nothing.
 */
public abstract class ImageSettings {
    private static final int[] EFFECTS = {
            AudioManager.FX_KEY_CLICK,
            AudioManager.FX_FOCUS_NAVIGATION_UP,
            AudioManager.FX_FOCUS_NAVIGATION_DOWN,
            AudioManager.FX_FOCUS_NAVIGATION_LEFT,
            AudioManager.FX_FOCUS_NAVIGATION_RIGHT,
            AudioManager.FX_KEYPRESS_STANDARD,
    };

    public static void play(Context context, SoundEffect effect) {
        if (context == null || effect == null || effect == SoundEffect.NONE) return;
        int i = effect.getIndex() - 1;
        if (i < 0 || i >= EFFECTS.length) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.playSoundEffect(EFFECTS[i], 1.0f);
    }

    /** The viewer takes its settings: the sounds its page turns play are made ready. */
    public static void apply(Context context, app.viewer.LayoutOptions settings) {
        init(context);
    }

    /** The system sound effects the page-turn sound uses are loaded for the screen. */
    public static void init(Context context) {
        if (context == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.loadSoundEffects();
    }

}
