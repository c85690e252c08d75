/*
 * Edits reader settings held in MyApp.settings: the font size through a 0–80 seekbar and two
 * 5-step buttons, the input gesture through a list dialog, and the corner position through an icon
 * picker. Each change is saved immediately and reported to the FontSizeListener. Gesture and
 * corner changes also rerun refreshPreview, which dims and disables the background grid unless the
 * gesture is BUTTON. The Complete button only dismisses; the cancel listener reports onSave and
 * the dismiss listener reports onCancel.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.reader.settings.CornerPosition;
import app.reader.settings.InputGesture;
import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.List;

public class FontSizeDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final FontSizeListener listener;

    // ── Constructor ──────────────────────────────────────────────
    public FontSizeDialog(AppCompatActivity activity, FontSizeListener listener) {
        super (activity, R.layout.dialog_fontsize, 0, theme, true, false);
        this.listener = listener;
        refreshPreview();

        AppUtils.setChildTextFromArray(getRootView(), R.id.fontsize_background_value, R.array.background, MyApp.settings.getInputGesture().getCode());
        TextView option = getRootView().findViewById(R.id.fontsize_background_label);
        TextView value = getRootView().findViewById(R.id.fontsize_background_value);
        if(null!=option) {
            // The label and the value open the same picker, so the whole row responds to taps.
            option.setOnClickListener(view->this.onBackgroundPickClicked(view));
        }
        if(null!=value) {
            value.setOnClickListener(view->this.onBackgroundPickClicked(view));
        }

        AppUtils.setChildTextFromArray(getRootView(), R.id.fontsize_corner_value, R.array.corner, MyApp.settings.getCornerPosition().getCode());
        option = getRootView().findViewById(R.id.fontsize_corner_label);
        value = getRootView().findViewById(R.id.fontsize_corner_value);
        if(null!=option) {
            option.setOnClickListener(view->this.onCornerPickClicked(view));
        }
        if(null!=value) {
            value.setOnClickListener(view->this.onCornerPickClicked(view));
        }

        AppCompatSeekBar seekbar = getRootView().findViewById(R.id.fontsize_seekbar);
        if(seekbar!=null) {
            seekbar.setMax(80);
            // A fractional stored size is truncated for the seekbar, e.g. 17.6 shows as 17.
            seekbar.setProgress((int) MyApp.settings.getFontSize());
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    // applyFontSize calls setProgress itself, which fires this listener with
                    // fromUser false; the guard keeps that call from re-entering applyFontSize.
                    if(fromUser) {
                        try {
                            applyFontSize(progress);
                        } catch (Exception e) {}
                    }
                }
                public void onStartTrackingTouch(SeekBar seek) {}
                public void onStopTrackingTouch(SeekBar seek) {}
            });
        }
        View button = getRootView().findViewById(R.id.fontsize_smaller);
        if(null!=button) {
            // fontsize_smaller is wired to onCloseClick, which lowers the size by 5.
            button.setOnClickListener(view->FontSizeDialog.this.onCloseClick(view));
        }
        button = getRootView().findViewById(R.id.fontsize_larger);
        if(null!=button) {
            button.setOnClickListener(view->FontSizeDialog.this.increaseSize(view));
        }
        try {
            // In a light theme, every view collected under the root gets black text, overriding
            // the layout colours.
            if(MyApp.settings.isLightTheme(activity)) {
                List<View> viewList = new ArrayList<>();
                AppUtils.collectAllViews (viewList, getRootView());
                for (View rootView : viewList) {
                    AppUtils.setTextColorCompat(rootView, 0xFF000000);
                }
            }
        } catch (Exception e) {}
        setPositiveButton(R.string.complete, (DialogInterface dialog, int which) -> dismissDialog(dialog, which))
        .setOnCancelListener(dialog->this.onSaveClicked(dialog))
        .setOnDismissListener(dialog->this.onCancelClicked(dialog))
        .createDialog();
        setContentView();
    }

    private void increaseSize(View view) {
        // No bound is checked here: from 78 the request is 83, and the seekbar, whose max is 80,
        // clamps its own display.
        applyFontSize((int) MyApp.settings.getFontSize()+5);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
         dialog.dismiss ();
    }

    private void onSaveClicked(DialogInterface dialog) {
        try {
            listener.onSave();
        } catch (Exception e) { }
    }
    private void onCancelClicked(DialogInterface dialog) {
        try {
            listener.onCancel();
        } catch (Exception e) { }
    }

    private void onCornerPickClicked(View view) {
        try {
            // The picked position is used directly as the corner code, and the label is then
            // rewritten from the stored value so it shows what the setting kept.
            IconPickerDialog2 dialog = new IconPickerDialog2(getActivity(), true, new IconListDialog.SelectionCallback() {
                @Override
                public boolean onSelected(int position) {
                    try {
                        MyApp.settings.setCornerPosition(CornerPosition.fromCode(position));
                        MyApp.settings.save(getActivity());
                        AppUtils.setChildTextFromArray(getRootView(), R.id.fontsize_corner_value, R.array.corner, MyApp.settings.getCornerPosition().getCode());
                        refreshPreview();
                        if(null!=listener) listener.onColorChanged();
                    } catch (Exception e) { }
                    return true;
                }
            });
            dialog.open();
        } catch (Exception e) {}
    }

    private void onBackgroundPickClicked(View view) {
        try {
            Context context = view.getContext();
            AppUtils.showListDialog(view, R.array.background, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // The list position is used directly as the InputGesture code;
                        // refreshPreview then updates both the label and the grid state.
                        MyApp.settings.setRunType(InputGesture.fromCode(position));
                        MyApp.settings.save(context);
                        refreshPreview();
                        if(null!=listener) listener.onColorChanged();
                    } catch (Exception e) { }
                    return true;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Stores the value, saves, then reads the size back so the listener and the seekbar get what
     * the setting holds; e.g. slider 40 sets 40, saves, calls onSizeChanged(40) and sets progress
     * 40.
     */
    private void applyFontSize(int sliderValue) {
        try {
            MyApp.settings.setFontSize(sliderValue);
            MyApp.settings.save(getRootView().getContext());
            int size = (int) MyApp.settings.getFontSize();
            if(null!=listener) listener.onSizeChanged (size);
            AppCompatSeekBar seekbar = getRootView().findViewById(R.id.fontsize_seekbar);
            if(seekbar!=null) {
                seekbar.setProgress(size);
            }
        } catch (Exception e) {}
    }

    private void refreshPreview() {
        try {
            InputGesture mode = MyApp.settings.getInputGesture();
            AppUtils.setChildTextFromArray(getRootView(), R.id.fontsize_background_value, R.array.background, mode.getCode());
            View grid = getRootView().findViewById(R.id.background_grid);
            // the grid is only usable in button mode
            if(mode == InputGesture.BUTTON) {
                AppUtils.setViewAlpha(grid, 1.0f);
                AppUtils.setEnabledState  (grid, true);
            } else {
                // Any other gesture leaves the grid visible at 20% opacity but disabled.
                AppUtils.setViewAlpha(grid, 0.2f);
                AppUtils.setEnabledState  (grid, false);
            }
        } catch (Exception e) {}
    }

    private void onCloseClick(View view) {
        // Lowers the size by 5 from the truncated current value, e.g. 20 becomes 15; no lower
        // bound is checked here.
        applyFontSize((int) MyApp.settings.getFontSize()-5);
    }

    /**
     * Size and colour events must be handled; the save and cancel hooks are optional no-ops.
     */
    public static abstract class FontSizeListener {
        public abstract void onSizeChanged   (int fontSize);
        public abstract void onColorChanged  ();
        public void onSave   () {}
        public void onCancel () {}
    }
}
