/*
 * Shows one row that opens a list for choosing the home list type kept in MyApp. Tapping the row
 * or its item view opens that list, anchored at the tapped view. A choice stores the type,
 * notifies the app, refreshes the item's text, calls onSelected and closes the dialog. Dismissal
 * calls onCancelled, and on each show the window is sized to a fixed width.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;
import app.viewer.SystemBarUtils;
import app.reader.settings.HomeListType;
import app.config.AppUtils;

public class ItemPickerDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    private final ItemPickerListener listener;

    public static abstract class ItemPickerListener {
        public void onSelected(ItemPickerDialog dialog) {
        }

        public void onCancelled(ItemPickerDialog dialog) {
        }
    }

    public ItemPickerDialog(AppCompatActivity activity, ItemPickerListener listener) {
        super(activity, R.layout.zz_dialog_item_picker, 0, theme, true);
        this.listener = listener;

        View rowView = getRootView().findViewById(R.id.zz_dialog_item_picker_row);
        View itemView = getRootView().findViewById(R.id.zz_dialog_item_picker_item);
        // One handler serves both views: the tapped view anchors the list, and itemView is always
        // the one whose text gets refreshed.
        View.OnClickListener clickedListener = view -> showPicker(activity, itemView, view);
        if (rowView != null)
            rowView.setOnClickListener(clickedListener);

        if (itemView != null) {
            itemView.setOnClickListener(clickedListener);
            // The text is the picker-array entry at the current type's code, so the code doubles
            // as the array index.
            AppUtils.setTextFromArray(activity, itemView, R.array.zz_settings_item_picker, MyApp.instance.getHomeListType().getCode());
        }

        setDismissListener(dialog -> onDismissed(dialog))
                .createDialog();

        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                super.onShown();

                try {
                    Window window = getAlertDialog().getWindow();

                    Rect rect = new Rect();
                    View decorView = window.getDecorView();
                    decorView.getWindowVisibleDisplayFrame(rect);

                    // The window takes the standard_item_picker_width dimension with wrap-content
                    // height, and the root view's layout width is set to the same pixels so the
                    // content matches the window.
                    int width = AppUtils.getDimensionPixel(activity, R.dimen.standard_item_picker_width);
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                    View rootView = getRootView();
                    rootView.getLayoutParams().width = width;
                } catch (Exception ignored) {
                }
            }
        });

        setContentView();
    }

    private void showPicker(AppCompatActivity activity, View itemView, View anchorView) {
        try {
            SystemBarUtils.showListDialog(anchorView, R.array.zz_settings_item_picker, MyApp.instance.getHomeListType().getCode(),
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int itemIndex) {
                            try {
                                // The list index is turned into a HomeListType with fromCode, and
                                // the text is then refreshed from the stored type, not from
                                // itemIndex directly.
                                HomeListType type = HomeListType.fromCode(itemIndex);
                                MyApp.instance.setHomeListType(type);

                                MyApp.instance.notifyHomeListChanged(activity);

                                AppUtils.setTextFromArray(activity, itemView, R.array.zz_settings_item_picker, MyApp.instance.getHomeListType().getCode());
                                listener.onSelected(ItemPickerDialog.this);
                                close();
                            } catch (Exception ignored) {
                            }

                            // true is returned even when a step above threw, because the exception
                            // is swallowed first.
                            return true;
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on every dismissal, and an exception from the listener is swallowed.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            listener.onCancelled(this);
        } catch (Exception ignored) {
        }
    }
}
