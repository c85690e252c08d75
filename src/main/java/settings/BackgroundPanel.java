package settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsPanelBase;
import app.viewer.option.AlphaLevel;
import app.viewer.option.BackgroundLayout;

/**
 * The reader's background panel (background image, its layout, alpha and black-and-white mode,
 * skins): each change is reported to the listener, which applies it to the open page.
 */
public class BackgroundPanel extends SettingsPanelBase {

    /** What the reader does when the background was changed in the panel. */
    public abstract static class ChangeListener extends SettingsPanelBase.Callback {
        public abstract void onBackImageModeChanged(BackgroundLayout layout);

        public abstract void onBackImageResSelected(int resourceId);

        public abstract void onBackImageAlphaChanged(AlphaLevel alpha);

        public abstract void onBackImageFileSelected(String path);

        public abstract void onBackImageBWChanged(boolean blackWhite);

        public abstract void onSkinColorChanged(boolean color);

        public abstract void onSkinSelected(String skinId, String skinPath, boolean color);

        public abstract void onBackImageCleared();
    }

    public BackgroundPanel(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, ChangeListener listener) {
        super(activity, readerMode, rootView, listener);
    }
}
