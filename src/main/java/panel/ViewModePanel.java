package panel;

import android.app.Activity;

import app.settings.SettingsPage2;
import app.viewer.option.PageDirection;
import com.alvario.easyview.MyApp;

/** The image viewer's page-order switch. */
public class ViewModePanel {
    /** Stores the new page order and tells the listener the read direction changed. */
    public static void setPageDirection(Activity activity, PageDirection direction, SettingsPage2.SettingsListener listener) {
        MyApp.config.setViewRight(direction);
        MyApp.config.save(activity);
        if (listener != null) listener.onReadDirectionChanged();
    }
}
