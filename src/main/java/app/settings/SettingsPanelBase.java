package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.image.AutoCrop;

/**
 * Base of the settings panels: the activity that shows the panel, the panel's flag handed on to
 * the dialogs it opens, the view group its controls are looked up in, and the listener it reports
 * to.
 */
public abstract class SettingsPanelBase {

    /** Base of every panel's listener. */
    public abstract static class Callback {
        /** The activity the listener acts for; none unless the listener names one. */
        public AppCompatActivity getActivity() {
            return null;
        }
    }

    /** Listener of the panels that report single setting changes. */
    public abstract static class ChangeListener extends Callback {
        /** The auto-crop level after a panel changed it. */
        public void onAutoCropChanged(AutoCrop mode) {
        }

        /** One image effect switched on or off (the value read back after the change). */
        public void onBlurChanged(boolean enabled) {
        }

        public void onBlurMoreChanged(boolean enabled) {
        }

        public void onBoldChanged(boolean enabled) {
        }

        public void onBoldMoreChanged(boolean enabled) {
        }

        public void onContrastChanged(boolean enabled) {
        }

        public void onDarkChanged(boolean enabled) {
        }

        public void onDarkMoreChanged(boolean enabled) {
        }

        public void onGammaChanged(boolean enabled) {
        }

        public void onGrayChanged(boolean enabled) {
        }

        public void onInvertChanged(boolean enabled) {
        }

        public void onSepiaChanged(boolean enabled) {
        }

        public void onSharpChanged(boolean enabled) {
        }

        public void onTextArtLowChanged(boolean enabled) {
        }

        public void onTextArtLowColorChanged(boolean enabled) {
        }

        public void onTextArtMoreChanged(boolean enabled) {
        }

        public void onTextArtMoreColorChanged(boolean enabled) {
        }

        public void onTextArtNormalChanged(boolean enabled) {
        }

        public void onTextArtNormalColorChanged(boolean enabled) {
        }

        public void onTextArtUltraChanged(boolean enabled) {
        }

        public void onTextArtUltraColorChanged(boolean enabled) {
        }

        // ---- added for imageengine ----
        /** A level of the channel dialog changed; every channel reports here unless a listener takes it apart. */
        public void onLevelChanged(int level) {
        }

        public void onBrightnessChanged(int level) { onLevelChanged(level); }
        public void onSaturationChanged(int level) { onLevelChanged(level); }
        public void onContrastChanged(int level) { onLevelChanged(level); }
        public void onHueChanged(int level) { onLevelChanged(level); }
        public void onSharpnessChanged(int level) { onLevelChanged(level); }

        // ---- added for imageview3 ----
        /** The colour levels all apply as one level change. */
        public void onColorChanged(int value) { onLevelChanged(value); }
        public void onColorBrightChanged(int value) { onColorChanged(value); }
        public void onColorSaturationChanged(int value) { onColorChanged(value); }
        public void onColorContrastChanged(int value) { onColorChanged(value); }
        public void onColorHueChanged(int value) { onColorChanged(value); }
    }

    private final AppCompatActivity activity;
    protected final boolean readerMode;
    protected final ViewGroup rootView;
    protected final Callback callback;

    public SettingsPanelBase(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, Callback callback) {
        this.activity = activity;
        this.readerMode = readerMode;
        this.rootView = rootView;
        this.callback = callback;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /** Shows the stored settings again in the panel's controls. */
    public void refresh(AppCompatActivity activity) {
    }

    /** Shows or hides the panel's rows for the activity the panel is shown in. */
    public void applyVisibility(AppCompatActivity activity) {
    }
}
