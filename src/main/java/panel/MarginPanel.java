package panel;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.settings.ViewerSettingsPanel;
import app.viewer.AppController;

/**
 * The arrow keys while the margin options show: each press moves the cropped area of the page one
 * step that way (one margin grows by a step, the opposite one shrinks, neither below 0). The
 * settings are saved and the margin listener is told which margins changed.
 */
public final class MarginPanel {
    private MarginPanel() {
    }

    public static void moveUp(AppCompatActivity activity, ViewerSettingsPanel.SettingsListener listener) {
        shift(activity, listener, 0, -1);
    }

    public static void moveDown(AppCompatActivity activity, ViewerSettingsPanel.SettingsListener listener) {
        shift(activity, listener, 0, 1);
    }

    public static void moveLeft(AppCompatActivity activity, ViewerSettingsPanel.SettingsListener listener) {
        shift(activity, listener, -1, 0);
    }

    public static void moveRight(AppCompatActivity activity, ViewerSettingsPanel.SettingsListener listener) {
        shift(activity, listener, 1, 0);
    }

    private static void shift(AppCompatActivity activity, ViewerSettingsPanel.SettingsListener listener, int dx, int dy) {
        try {
            AppController settings = MyApp.settings;
            if (dy != 0) {
                settings.setCutTop(Math.max(0, settings.getCutTop() + dy));
                settings.setCutBottom(Math.max(0, settings.getCutBottom() - dy));
            }
            if (dx != 0) {
                settings.setCutLeft(Math.max(0, settings.getCutLeft() + dx));
                settings.setCutRight(Math.max(0, settings.getCutRight() - dx));
            }
            settings.save(activity);
            if (listener == null) return;
            // ViewerSettingsPanel's order: first bottom, third left, fourth right, fifth top
            if (dy != 0) {
                listener.onFifthChanged();
                listener.onFirstChanged();
            }
            if (dx != 0) {
                listener.onThirdChanged();
                listener.onFourthChanged();
            }
        } catch (Exception ignored) {
        }
    }
}
