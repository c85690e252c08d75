package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.reader.settings.ScreenState;
import app.theme.ThemeStyle;
import control.ListItem;

/**
 * The image viewer's slideshow controls: play (from the first page, or from the current one when
 * that box is ticked) and stop. The callback starts and stops the playback; on close it hears
 * whether playback was running, so the viewer can restart it with the settings as they now stand.
 */
public class PlaybackDialog extends BaseDialog2 {

    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public abstract static class Callback {
        public abstract ScreenState getScreenState();

        public boolean isRunning() {
            return false;
        }

        public boolean onSelect(int index) {
            return false;
        }

        public void onCreated(PlaybackDialog dialog) {
        }

        public void onChanged(boolean changed) {
        }

        public void onClose(PlaybackDialog dialog, boolean restart) {
        }

        public void onItem(ListItem item) {
        }

        public boolean onPlay(PlaybackDialog dialog) {
            return false;
        }

        public boolean onStop(PlaybackDialog dialog) {
            return false;
        }
    }

    private final Callback callback;
    private final CheckBox fromCurrent;

    public PlaybackDialog(final AppCompatActivity activity, Callback callback) {
        super(activity, R.layout.dialog_playback, 0, THEME, true);
        this.callback = callback;

        fromCurrent = getRootView().findViewById(R.id.playback_from_current);
        View play = getRootView().findViewById(R.id.playback_play);
        if (play != null) play.setOnClickListener(v -> onPlayClick(v));
        View stop = getRootView().findViewById(R.id.playback_stop);
        if (stop != null) stop.setOnClickListener(v -> onStopClick(v));

        setDismissListener(dialog -> onDismissed()).createDialog();
        setContentView();

        try {
            if (callback != null) callback.onCreated(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * 1 when playback starts from the current page, 0 when it starts from the first one.
     */
    public int getStartIndex() {
        return fromCurrent != null && fromCurrent.isChecked() ? 1 : 0;
    }

    /**
     * The viewer's screen state the playback works on, or null without a callback.
     */
    public ScreenState getSelection() {
        return callback == null ? null : callback.getScreenState();
    }

    private void onPlayClick(View v) {
        try {
            if (callback != null && callback.onPlay(this)) callback.onChanged(true);
        } catch (Exception ignored) {
        }
        close();
    }

    private void onStopClick(View v) {
        try {
            if (callback != null && callback.onStop(this)) callback.onChanged(true);
        } catch (Exception ignored) {
        }
    }

    private void onDismissed() {
        try {
            if (callback != null) callback.onClose(this, callback.isRunning());
        } catch (Exception ignored) {
        }
    }
}
