package app.dialog;

import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/** Builds the app's alert dialogs with their window size and background. */
public class DecodeMode {
    private DecodeMode() {
    }

    /**
     * The dialog of builder, its window given the colour resource as background (0 keeps the
     * theme's) and the width and height in pixels (0 or less wraps the content).
     */
    public static AlertDialog createDialog(AlertDialog.Builder builder, int width, int height, int colorResId) {
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            if (colorResId != 0) window.setBackgroundDrawableResource(colorResId);
            if (width > 0 || height > 0) {
                window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                        height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        return dialog;
    }
}
