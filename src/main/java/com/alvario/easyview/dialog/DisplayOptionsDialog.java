/*
 * Edits the page-title display options for one page type in a themed dialog that buffers the
 * choices in fields and saves them only when it closes. The constructor reads each option from
 * MyApp.prefs into a field, sets the matching switch, checkbox or label from it, and wires a click
 * handler that copies the widget state back into the field. On dismissal, saveSettings writes
 * every field to the prefs, saves them and then notifies the DismissCallback. The title colour is
 * kept per type: TEXT uses the text title colour key and every other type uses the image title
 * colour key.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.reader.settings.IconSize;
import app.reader.settings.PageType;
import app.reader.settings.VerticalAlign;

public class DisplayOptionsDialog extends BaseDialog2 {

    private static final app.theme.ThemeStyle THEME = app.theme.ThemeStyle.DARK;

    private String colorValue = "";
    private IconSize size = IconSize.SMALL;

    /**
     * Fixed for the life of the dialog. It selects which colour preference is read and written,
     * and it drives the visibility of the text-size row.
     */
    private final PageType type;
    private final DismissCallback callback;

    /**
     * Buffered option states, seeded from the prefs in the constructor and written back only by
     * saveSettings. shadowEnabled, outlineEnabled, boldEnabled, italicEnabled and labelEnabled
     * correspond to the title time, 24-hour time, overlay, margin and narrow-font preferences
     * respectively.
     */
    private boolean enabled = true;
    private boolean topEnabled = true;
    private boolean bottomEnabled = true;
    private boolean gridEnabled = false;
    private boolean shadowEnabled = false;
    private boolean outlineEnabled = false;
    private boolean boldEnabled = false;
    private boolean italicEnabled = false;
    private boolean labelEnabled = true;

    public DisplayOptionsDialog(AppCompatActivity host, PageType pageType, DismissCallback listener)
    {
        super(host, R.layout.show_popup_title_menu, 2131297455, THEME, true);
        callback = listener;
        type = pageType;
        PageType textType = PageType.TEXT;
        // colorValue keeps the stored string unchanged. Working out a displayable colour is left
        // to resolveTextColor.
        colorValue = (pageType == textType) ? MyApp.prefs.getTitleColorText() : MyApp.prefs.getImageTitleColor();
        enabled = MyApp.prefs.isTitleShow();

        SwitchCompat enableSwitch = getRootView().findViewById(R.id.enable_switch);
        // Each widget lookup is null-checked. If the layout lacks a widget, its field keeps the
        // value loaded from prefs and saveSettings writes that same value back.
        if (enableSwitch != null) {
            enableSwitch.setChecked(enabled);
            enableSwitch.setOnClickListener(v -> onEnabledChanged(enableSwitch, v));
        }
        topEnabled = MyApp.prefs.isTitleShown(VerticalAlign.TOP);
        SwitchCompat topSwitch = getRootView().findViewById(R.id.top_switch);
        if (topSwitch != null) {
            topSwitch.setChecked(topEnabled);
            topSwitch.setOnClickListener(v -> onTopToggled(topSwitch, v));
        }
        bottomEnabled = MyApp.prefs.isTitleShown(VerticalAlign.BOTTOM);
        SwitchCompat bottomSwitch = getRootView().findViewById(R.id.bottom_switch);
        if (bottomSwitch != null) {
            bottomSwitch.setChecked(bottomEnabled);
            bottomSwitch.setOnClickListener(v -> onBottomToggled(bottomSwitch, v));
        }
        // These buttons open a separate editor per title position straight away. That editor gets
        // no listener, so nothing in this dialog is refreshed when it closes.
        View photoBtn = getRootView().findViewById(R.id.edit_top_settings_btn);
        if (photoBtn != null) {
            photoBtn.setOnClickListener(v -> openTopEditor(host, v));
        }
        View textBtn = getRootView().findViewById(R.id.edit_bottom_settings_btn);
        if (textBtn != null) {
            textBtn.setOnClickListener(v -> openBottomEditor(host, v));
        }
        gridEnabled = MyApp.prefs.isPagePerTitle();
        CheckBox gridBox = getRootView().findViewById(R.id.percent_grid_check);
        if (gridBox != null) {
            gridBox.setChecked(gridEnabled);
            gridBox.setOnClickListener(v -> onGridToggled(gridBox, v));
        }
        shadowEnabled = MyApp.prefs.isTitleTimeUsed();
        CheckBox shadowBox = getRootView().findViewById(R.id.shadow_check);
        if (shadowBox != null) {
            shadowBox.setChecked(shadowEnabled);
            shadowBox.setOnClickListener(v -> onShadowToggled(shadowBox, v));
        }
        outlineEnabled = MyApp.prefs.isTitleTime24();
        CheckBox outlineBox = getRootView().findViewById(R.id.outline_check);
        if (outlineBox != null) {
            outlineBox.setChecked(outlineEnabled);
            outlineBox.setOnClickListener(v -> onOutlineToggled(outlineBox, v));
        }
        boldEnabled = MyApp.prefs.isTitleOverlay();
        CheckBox boldBox = getRootView().findViewById(R.id.bold_check);
        if (boldBox != null) {
            boldBox.setChecked(boldEnabled);
            boldBox.setOnClickListener(v -> onBoldToggled(boldBox, v));
        }
        italicEnabled = MyApp.prefs.isTitleMargin();
        CheckBox italicBox = getRootView().findViewById(R.id.italic_check);
        if (italicBox != null) {
            italicBox.setChecked(italicEnabled);
            italicBox.setOnClickListener(v -> onItalicToggled(italicBox, v));
        }
        labelEnabled = MyApp.prefs.isTitleFontNarrow();
        CheckBox labelBox = getRootView().findViewById(R.id.narrow_font_check);
        if (labelBox != null) {
            labelBox.setChecked(labelEnabled);
            labelBox.setOnClickListener(v -> onLabelToggled(labelBox, v));
        }
        size = MyApp.prefs.getTitleFontSize();
        TextView sizeLabel = getRootView().findViewById(R.id.text_size_label);
        TextView sizeText = getRootView().findViewById(R.id.text_size_value);
        View.OnClickListener sizeClickListener = v -> openTextSizePicker(host, sizeText, v);
        if (sizeLabel != null) {
            sizeLabel.setOnClickListener(sizeClickListener);
        }
        if (sizeText != null) {
            // Shows the array entry whose index equals the size's code, so IconSize codes must
            // line up with the entries of R.array.text_size_array2.
            AppUtils.setTextFromArray(host, sizeText, R.array.text_size_array2, size.getCode());
            sizeText.setOnClickListener(sizeClickListener);
        }
        // Row visibility follows whether the page type is TEXT or IMAGE, so any other page type
        // gets the opposite visibility.
        AppUtils.toggleGone(getRootView().findViewById(R.id.text_size_layout),
                type == textType || type == PageType.IMAGE);
        TextView colorLabel = getRootView().findViewById(R.id.font_color_label);
        TextView colorValueText = getRootView().findViewById(R.id.font_color_value);
        View colorTextView = getRootView().findViewById(R.id.color_view);
        if (colorLabel != null && colorValueText != null && colorTextView != null) {
            // Color.parseColor throws on anything that is not a colour string. The exception is
            // swallowed and the value view keeps its layout background.
            try {
                AppUtils.setBackgroundColorValue(colorValueText, Color.parseColor(resolveTextColor()));
            } catch (Exception ignored) {
            }
            // All three views open the same picker. The picker recolours colorValueText, not the
            // separate color_view.
            View.OnClickListener colorClickListener = v -> openColorPicker(colorValueText, v);
            colorTextView.setOnClickListener(colorClickListener);
            colorLabel.setOnClickListener(colorClickListener);
            colorValueText.setOnClickListener(colorClickListener);
        }
        // The card background is forced to white only in the light theme. A failure, such as the
        // view not being a ViewGroup, leaves it unchanged.
        if (MyApp.prefs.isLightTheme(host)) {
            try {
                AppUtils.setBackgroundColorGroup((ViewGroup) getRootView().findViewById(R.id.card_bg),
                                                 android.graphics.Color.WHITE);
            } catch (Exception ignored) {
            }
        }
        // The OK handler is empty because saving is tied to the dismiss listener rather than to
        // the OK button itself.
        setPositiveButton(android.R.string.ok, DisplayOptionsDialog::onDefaultClick)
                .setOnDismissListener(d -> onSaveClicked(host, d))
                .createDialog();
        setContentView();
        setCallback(new ThemedDialog.LifecycleCallback() {
            @Override
            public void onShown() {
                super.onShown();
            }
        });
    }

    private String resolveTextColor() {
        PageType textType = PageType.TEXT;
        String color = (type == textType) ? MyApp.prefs.getTitleColorText() : MyApp.prefs.getImageTitleColor();
        if (color == null || color.isEmpty() || color.equals("@TEXT_COLOR")) {
            color = (type == textType) ? MyApp.prefs.getTextColor() : "#DFDFDF";
        }
        return color;
    }

    private void onEnabledChanged(SwitchCompat toggle, View v) {
        enabled = toggle.isChecked();
    }

    private void onTopToggled(SwitchCompat toggle, View v) {
        topEnabled = toggle.isChecked();
    }

    private static void onDefaultClick(DialogInterface dialog, int which) {
    }

    private void onBottomToggled(SwitchCompat toggle, View v) {
        bottomEnabled = toggle.isChecked();
    }

    private static void openTopEditor(AppCompatActivity host, View v) {
        new OptionsDialog2(host, VerticalAlign.TOP, null).open();
    }

    private static void openBottomEditor(AppCompatActivity host, View v) {
        new OptionsDialog2(host, VerticalAlign.BOTTOM, null).open();
    }

    private void onGridToggled(CheckBox box, View v) {
        gridEnabled = box.isChecked();
    }

    private void onShadowToggled(CheckBox box, View v) {
        shadowEnabled = box.isChecked();
    }

    private void onOutlineToggled(CheckBox box, View v) {
        outlineEnabled = box.isChecked();
    }

    private void onBoldToggled(CheckBox box, View v) {
        boldEnabled = box.isChecked();
    }

    private void onItalicToggled(CheckBox box, View v) {
        italicEnabled = box.isChecked();
    }

    private void onLabelToggled(CheckBox box, View v) {
        labelEnabled = box.isChecked();
    }

    /**
     * Opens a list of R.array.text_size_array2 entries anchored to the tapped view.
     * IconSize.fromCode turns the picked index into the size, and the label is redrawn from that
     * size's code. If the conversion throws, size stays unchanged, yet true is still returned.
     */
    private void openTextSizePicker(AppCompatActivity host, TextView target, View v) {
        AppUtils.showListDialog(v, R.array.text_size_array2, new AppUtils.ItemSelectListener() {
            @Override
            public boolean onItemSelected(int index) {
                try {
                    size = IconSize.fromCode(index);
                    AppUtils.setTextFromArray(host, target, R.array.text_size_array2, size.getCode());
                } catch (Exception ignored) {
                }
                return true;
            }
        });
    }

    /**
     * Opens a colour picker seeded with the buffered colorValue rather than the resolved fallback.
     * A pick only updates colorValue and the value view; saveSettings persists it later.
     */
    private void openColorPicker(TextView target, View v) {
        try {
            PageType textType = PageType.TEXT;
            String current = colorValue;
            ColorPickerDialog picker = new ColorPickerDialog(getActivity(), current, "@TEXT_COLOR",
                    new ColorPickerDialog.ColorDialogListener() {
                        @Override
                        public void onColorPicked(ColorPickerDialog dialog, String color) {
                            colorValue = color;
                            try {
                                // A token such as "@TEXT_COLOR" fails to parse here. colorValue is
                                // already updated, and only the view's colour is left as it was.
                                AppUtils.setBackgroundColorValue(target, Color.parseColor(colorValue));
                            } catch (Exception ignored) {
                            }
                        }
                    });
            picker.showDialog();
        } catch (Exception ignored) {
        }
    }

    private void onSaveClicked(AppCompatActivity host, DialogInterface dialog) {
        saveSettings(host);
    }

    /**
     * Writes every buffered field to its preference, persists them with save(ctx) and only then
     * calls the DismissCallback. Any exception stops the remaining writes and skips both the save
     * and the callback, without any signal.
     */
    private void saveSettings(Context ctx) {
        try {
            MyApp.prefs.setTitleShown(enabled);
            MyApp.prefs.setTitleShowFor(VerticalAlign.TOP, topEnabled);
            MyApp.prefs.setTitleShowFor(VerticalAlign.BOTTOM, bottomEnabled);
            MyApp.prefs.setShowPagePercent(gridEnabled);
            MyApp.prefs.setTitleTimeUsed(shadowEnabled);
            MyApp.prefs.setTitleTime24(outlineEnabled);
            MyApp.prefs.setTitleOverlay(boldEnabled);
            MyApp.prefs.setTitleMargin(italicEnabled);
            MyApp.prefs.setNarrowTitleFont(labelEnabled);
            MyApp.prefs.setTitleFontSize(size);
            // The colour goes to the key that matches the page type, the same split used when it
            // was loaded.
            if (type == PageType.TEXT) {
                MyApp.prefs.setTitleColorText(colorValue);
            } else {
                MyApp.prefs.setImageTitleColor(colorValue);
            }
            MyApp.prefs.save(ctx);
            DismissCallback cb = callback;
            if (cb != null) {
                cb.onSaved();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Notified once after a successful save. A null callback is allowed and is simply skipped.
     */
    public abstract static class DismissCallback {
        public abstract void onSaved();
    }
}
