/*
 * Shows the image-viewing settings screen and keeps its rows in step with the shared controller in
 * MyApp. onReady looks up each view, fills switches and labels from the controller's current
 * values and attaches click listeners. A switch or list choice is written to the controller and
 * saved at once, after which the affected label is rebuilt. The other rows open gesture settings
 * or a dialog, and each dialog is given a small host object that keeps this fragment and reaches
 * the activity through the fragment's host.
 */
package app.settings2;

import app.viewer.option.ExitPageMode;
import app.viewer.option.TouchGesture;

import app.browser.FileBrowserBase;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.DisplaySettingsDialog;
import com.alvario.easyview.dialog.DictionaryDialog;
import com.alvario.easyview.dialog.ItemListDialog;

import app.config.AppUtils;

import app.viewer.ThemeUtils;

import app.reader.settings.PageType;

public class ImageSettingsFragment extends BaseFragment {
    /**
     * Used when the platform recreates the fragment: the same layout, the host from the activity
     * it is attached to.
     */
    public ImageSettingsFragment() {
        this(null);
    }

    /**
     * Picks the image layout.
     */
    public ImageSettingsFragment(FileBrowserBase.HostCallbacks cb) {
        super(cb);
        // Assigned after super(cb) returns, so the base constructor itself still sees the default
        // layoutId; every later callback sees the image layout.
        layoutId = R.layout.fragment_settings_image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getTitleRes() {
        return 2131822375;
    }

    @Override
    public void onReady() {
        super.onReady();
        // Every binding sits in this one try, so an exception at any step skips all the bindings
        // after it without a message; a view that is merely absent is handled by the null checks
        // instead.
        try {
            // Fetched once and captured by the help link and the switch handlers, which use it
            // later on click.
            final Context ctx = safeContext();

            // Help
            TextView v = (TextView) getRootView().findViewById(R.id.text_settings_help);
            if (v != null) {
                v.setOnClickListener(p1 -> ImageSettingsFragment.openHelp(ctx, p1));
            }

            // Editor menu
            v = (TextView) getRootView().findViewById(R.id.text_show_menu);
            if (v != null) {
                v.setOnClickListener(this::showEditorDialog);
            }

            // Image type display
            ViewGroup group = (ViewGroup) getRootView().findViewById(R.id.layout_display_settings);
            ViewGroup group3 = (ViewGroup) getRootView().findViewById(R.id.layout_display_detail);
            ImageView arrow = (ImageView) getRootView().findViewById(R.id.image_expand_display);

            if (group != null) {
                // Puts the arrow into its starting state for the detail group before any click can
                // toggle it.
                AppUtils.rotateArrow(group3, arrow, false);
                group.setOnClickListener(p1 -> ImageSettingsFragment.onToggleGroup(group3, arrow, p1));
            }

            Button butt = (Button) getRootView().findViewById(R.id.button_image_settings);
            if (butt != null)
                butt.setOnClickListener(this::onImageSettingsClick);

            Button butt5 = (Button) getRootView().findViewById(R.id.button_image_long_press);
            if (butt5 != null)
                butt5.setOnClickListener(this::onImageLongPressClick);

            Button butt3 = (Button) getRootView().findViewById(R.id.button_image_finger2);
            if (butt3 != null)
                butt3.setOnClickListener(this::onImageFinger2Click);

            Button butt4 = (Button) getRootView().findViewById(R.id.button_image_finger3);
            if (butt4 != null)
                butt4.setOnClickListener(this::onImageFinger3Click);

            // Only the single-tap and long-press buttons get black text and the yellow background
            // in a light theme; the two- and three-finger buttons keep the layout's look.
            if (MyApp.controller.isLightTheme(ctx)) {
                AppUtils.setTextColorCompat(butt, Color.BLACK);
                AppUtils.setTextColorCompat(butt5, Color.BLACK);
                AppUtils.setBackgroundResTagged(butt, R.drawable.button_yellow);
                AppUtils.setBackgroundResTagged(butt5, R.drawable.button_yellow);
            }

            // Default image type
            v = (TextView) getRootView().findViewById(R.id.text_page_type_image);
            if (v != null) {
                v.setOnClickListener(this::showImageTypeDialog);
            }

            // Image picker
            v = (TextView) getRootView().findViewById(R.id.text_image_display);
            if (v != null) {
                v.setOnClickListener(this::showPickerDialog);
            }

            // The current scale name is written before the click targets are bound; both the row
            // title and the value text open the same list.
            updateOption(R.id.text_image_scale, MyApp.controller.getImageScaleIndex());
            v = (TextView) getRootView().findViewById(R.id.textview_image_scale);
            TextView t = (TextView) getRootView().findViewById(R.id.text_image_scale);
            if (v != null) {
                v.setOnClickListener(this::showListDialog);
            }
            if (t != null) {
                t.setOnClickListener(this::showListDialog);
            }

            // Show indicator
            SwitchCompat sw = (SwitchCompat) getRootView().findViewById(R.id.switch_image_indicator);
            // The switch is set from the controller before a listener exists, and setChecked never
            // fires an OnClickListener, so this initial state is not written back.
            if (sw != null) {
                sw.setChecked(MyApp.controller.isImageIndicatorShown());
                // CompoundButton toggles itself before calling its click listener, so
                // sw.isChecked() inside the handler is already the new value.
                sw.setOnClickListener(p1 -> {
                    onImageIndicatorToggled(sw, ctx, p1);
                });
            }

            // Exit page mode
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_exit_option_image, R.array.exit_options, MyApp.controller.getImageBackKey().index());
            v = (TextView) getRootView().findViewById(R.id.text_exit_image);
            t = (TextView) getRootView().findViewById(R.id.text_exit_option_image);
            if (v != null) {
                v.setOnClickListener(this::showOptionsMenu);
            }
            if (t != null) {
                t.setOnClickListener(this::showOptionsMenu);
            }

            // Unzip cache
            SwitchCompat sw1 = (SwitchCompat) getRootView().findViewById(R.id.switch_unzip_cache);
            // Same pattern as the indicator switch: initial state from the controller, new state
            // read on click.
            if (sw1 != null) {
                sw1.setChecked(MyApp.controller.isUnzipCache());
                sw1.setOnClickListener(p1 -> {
                    onUnzipCacheToggled(sw1, ctx, p1);
                });
            }

            // Show Image header
            SwitchCompat sw2 = (SwitchCompat) getRootView().findViewById(R.id.switch_image_header);
            if (sw2 != null) {
                sw2.setChecked(MyApp.controller.isImageHeaderShown());
                sw2.setOnClickListener(p1 -> {
                    onImageHeaderToggled(sw2, ctx, p1);
                });
            }

        } catch (Exception e) {}
    }

    private static void onToggleGroup(ViewGroup group, ImageView arrow, View v) {
        AppUtils.toggleExpandArrow(group, arrow);
    }

    /**
     * The four gesture handlers differ only in the TouchGesture passed; each opens gesture
     * settings for PageType.IMAGE in the current activity.
     */
    private void onImageSettingsClick(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.IMAGE, TouchGesture.SINGLE_TAP);
    }

    private void onImageFinger2Click(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.IMAGE, TouchGesture.FINGER_2);
    }

    private void onImageFinger3Click(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.IMAGE, TouchGesture.FINGER_3);
    }

    private void onImageLongPressClick(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.IMAGE, TouchGesture.LONG_PRESS);
    }

    /**
     * Each switch handler writes the value to the controller and then calls saveSettings right
     * away, so every toggle is saved on its own.
     */
    private static void onImageIndicatorToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setImageIndicatorShown(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onImageHeaderToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setImageHeaderShown(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onUnzipCacheToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setUnzipCache(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void openHelp(Context ctx, View view) {
        AppUtils.openConfiguredUrl(ctx, R.string.image_setting_help_url);
    }

    /**
     * Reloads the scale names from the controller on every call and passes them with the index to
     * setOptionText; any exception leaves the label as it was.
     */
    public void updateOption(int resid, int index) {
        try {
            String[] array = MyApp.controller.getScaleNames(getAppCompatActivity());

            setOptionText(resid, array, index);

        } catch (Exception e) {}
    }

    public void setOptionText(int resid, String[] array, int index) {
        // A null array or a missing view returns early without touching any label.
        if (array == null) return;
        try {
            TextView tv = (TextView) getRootView().findViewById(resid);
            if (tv == null) return;

            // Clamps the index into the array: with four names, 7 becomes 3 and -2 becomes 0. An
            // empty array turns any index into -1 and then 0, the read of array[0] throws, and the
            // catch leaves the text unchanged.
            if (index >= array.length) index = array.length - 1;
            AppUtils.setText(tv, array[index = index < 0 ? 0: index]);

        } catch (Exception e) {}
    }

    /**
     * Reads the scale names freshly and passes that same array on, so the row label is looked up
     * in the very list the user saw.
     */
    private void showListDialog(View v) {
        try {
            final Context ctx = safeContext();
            final String[] array = MyApp.controller.getScaleNames(getAppCompatActivity());
            AlertDialog.Builder b = ThemeUtils.createDialogBuilder(ctx);
            // index is the tapped row of array, so it is always in range by the time it reaches
            // onPickListOption.
            b.setItems(array, (d, index) -> {
                onPickListOption(ctx, array, d, index);
            });
            ThemeUtils.showDialog(getAppCompatActivity(), b);
        } catch (Exception e) {}
    }

    /**
     * Stores and saves the choice before updating the label, then closes the dialog.
     */
    private void onPickListOption(Context ctx, String[] array, DialogInterface dialog, int which) {
        MyApp.controller.setImageScaleIndex(which);
        MyApp.controller.saveSettings(ctx);
        setOptionText(R.id.text_image_scale, array, which);
        dialog.dismiss();
    }

    /**
     * Items come straight from the exit_options resource, so a row's position is the value given
     * to ExitPageMode.fromIndex.
     */
    private void showOptionsMenu(View v) {
        try {
            final Context ctx = safeContext();
            AlertDialog.Builder b = ThemeUtils.createDialogBuilder(ctx);
            b.setItems(R.array.exit_options, (d, which)-> {
                onPickOption(ctx, d, which);
            });
            ThemeUtils.showDialog(getAppCompatActivity(), b);

        } catch (Exception e) {}
    }

    private void onPickOption(Context ctx, DialogInterface dialog, int which) {
        MyApp.controller.setBackKey(ExitPageMode.fromIndex(which));
        MyApp.controller.saveSettings(ctx);

        // The label is rebuilt from getImageBackKey() after the save rather than from which, so it
        // shows what the controller reports back.
        AppUtils.setChildTextFromArray(getRootView(), R.id.text_exit_option_image, R.array.exit_options, MyApp.controller.getImageBackKey().index());
        dialog.dismiss();
    }

    private void showPickerDialog(View v) {
        try {
            // The picker is given an ImagePickerDialogHost that keeps this fragment.
            DisplaySettingsDialog d = new DisplaySettingsDialog(getAppCompatActivity(),
                new ImagePickerDialogHost(this));
            d.show();
        } catch (Exception e) {}
    }

    private void showImageTypeDialog(View v) {
        try {
            // Opens the page-type list for PageType.IMAGE with a content host that keeps this
            // fragment.
            ItemListDialog d = new ItemListDialog(getAppCompatActivity(), PageType.IMAGE,
                new ImageTypeDialogHost(this));
            d.show();
        } catch (Exception e) {}
    }

    private void showEditorDialog(View v) {
        try {
            // The shared static flag is set before the dialog is built; nothing in this class sets
            // it back.
            BaseBottomSheet.sFullscreen = true;
            DictionaryDialog d = new DictionaryDialog(getAppCompatActivity(), true, new ImageDialogHost(this));
            d.showDialog();

        } catch (Exception e) {}
    }
}
