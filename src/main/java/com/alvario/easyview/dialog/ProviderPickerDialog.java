/*
 * Builds an icon-list picker dialog from label and value lists, titled from the menu_switch_db
 * string, that reports the chosen entry through a SelectionCallback handled by IconListDialog. The
 * constructor shows the last-line text view and installs a lifecycle callback. After the dialog
 * appears, the callback resizes its window on tall screens and sets a background color that
 * depends on whether the dialog can be cancelled.
 */
package com.alvario.easyview.dialog;

import android.graphics.Point;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.config.AppUtils;

import java.util.List;

public class ProviderPickerDialog extends IconListDialog {
    public ProviderPickerDialog(AppCompatActivity activity, boolean showFullScreen, List labels, List values, SelectionCallback selectionCallback) {
        // The two values given as 0 and -1 are passed through to IconListDialog unchanged.
        super(activity, showFullScreen, 0, R.layout.view_dialog_iconlist, AppUtils.getStringRes(activity, R.string.menu_switch_db), labels, values, -1, selectionCallback);
        final TextView tvLastLine= getRootView().findViewById(R.id.textView_last_line);
        AppUtils.showView(tvLastLine);
            // The resize runs in onShown rather than in the constructor because it reads the live
            // window attributes and decor padding of the dialog that is now showing.
            this.setCallback(new ThemedDialog.LifecycleCallback() {
                @Override
                public void onShown() {
                    super.onShown();
                    try {
                        Point point = AppUtils.getDisplaySize(activity);
                        // A null display size skips all resizing, and any exception in the
                        // callback is swallowed, so the dialog keeps its default size.
                        if (point != null) {
                            // On tall screens, center the dialog at three fifths of the screen height
                            if (point.y > point.x * 1.5f) {
                                Window window = ProviderPickerDialog.this.getDialog().getDialog().getWindow();
                                WindowManager.LayoutParams lp = window.getAttributes();
                                lp.gravity = Gravity.CENTER;
                                lp.height = point.y * 3 / 5;
                                window.setAttributes(lp);
                                // The decor view's top and bottom padding is subtracted so the
                                // root view fits inside the resized window instead of overflowing
                                // it.
                                int rootPadding=(window.getDecorView().getPaddingTop()+window.getDecorView().getPaddingBottom());
                                int dialogHeight=lp.height-rootPadding;
                                try {
                                    ProviderPickerDialog.this.getRootView().getLayoutParams().height = dialogHeight;
                                }catch (Exception ignored){

                                }
                                // Cancelable dialogs get the divider color as the decor
                                // background, and non-cancelable ones get the separator color.
                                if(ProviderPickerDialog.this.isCancelable()) {
                                    window.getDecorView().setBackgroundColor(AppUtils.getColor(activity, R.color.readerModeDividerDay));
                                }
                                else {
                                    window.getDecorView().setBackgroundColor(AppUtils.getColor(activity, R.color.readerModeSeparatorDay));
                                }
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            });

    }

}
