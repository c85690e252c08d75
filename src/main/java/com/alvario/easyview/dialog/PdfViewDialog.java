package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

/**
 * The viewers' quick menu, pinned to the top or bottom edge like every GravityDialog: read aloud
 * (start, options, pause, previous, next, back to the read position, controls), auto scroll and
 * its options, and the view options. A tap on an item hands it to the callbacks and closes the
 * menu. The text viewer passes GravityDialog.DialogCallbacks, the image viewer a QuickMenu.Listener.
 */
public class PdfViewDialog extends GravityDialog {

    private ImageView iconOne;
    private ImageView iconTwo;
    private ImageView iconSeven;

    public PdfViewDialog(AppCompatActivity activity, GravityDialog.DialogCallbacks callbacks) {
        super(activity, R.layout.dialog_quick_menu, callbacks);
        bindItems();
    }

    /**
     * The image viewer's form: the open file's name heads the menu.
     */
    public PdfViewDialog(AppCompatActivity activity, String fileName, QuickMenu.Listener listener) {
        this(activity, QuickMenu.toCallbacks(listener));
        try {
            TextView title = getRootView().findViewById(R.id.quick_menu_title);
            if (title != null) title.setText(fileName);
        } catch (Exception ignored) {
        }
    }

    private void bindItems() {
        try {
            iconOne = getRootView().findViewById(R.id.quick_menu_tts);
            iconTwo = getRootView().findViewById(R.id.quick_menu_tts_pause);
            iconSeven = getRootView().findViewById(R.id.quick_menu_autoscroll);
            bind(iconOne, v -> listener.onViewBound(v));
            bind(R.id.quick_menu_tts_option, v -> listener.onViewUpdated(v));
            bind(iconTwo, v -> listener.onViewReset(v));
            bind(R.id.quick_menu_tts_prev, v -> listener.onViewHidden(v));
            bind(R.id.quick_menu_tts_next, v -> listener.onViewShown(v));
            bind(R.id.quick_menu_tts_restore, v -> listener.onViewFocused(v));
            bind(R.id.quick_menu_tts_control, v -> listener.onViewCleared(v));
            bind(iconSeven, v -> listener.onViewAttached(v));
            bind(R.id.quick_menu_autoscroll_option, v -> listener.onViewDetached(v));
            bind(R.id.quick_menu_option, v -> listener.onItemSelected(v));
        } catch (Exception ignored) {
        }
    }

    private void bind(int id, View.OnClickListener action) {
        bind(getRootView().findViewById(id), action);
    }

    private void bind(View item, View.OnClickListener action) {
        if (item == null) return;
        item.setOnClickListener(v -> onItemClick(action, v));
    }

    private void onItemClick(View.OnClickListener action, View v) {
        try {
            if (listener != null) action.onClick(v);
        } catch (Exception ignored) {
        }
        close();
    }

    public void showMenu() {
        show();
    }

    public ImageView getIconOne() {
        return iconOne;
    }

    public ImageView getIconTwo() {
        return iconTwo;
    }

    public ImageView getIconSeven() {
        return iconSeven;
    }
}
