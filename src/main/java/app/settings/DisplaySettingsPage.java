/*
 * Builds the display-settings panel: it finds rows in the base panel's rootView and wires click
 * handlers that open pickers and dialogs or flip switches. Each choice is written into
 * MyApp.prefs, saved, and then reported to the Listener. Data moves one way from a control into
 * prefs, then back from prefs to the screen. refresh and applyThemeStyle redraw labels, icons and
 * switches from the stored values rather than from the control that was touched. The constructor
 * binds the views once, and applyVisibility and the dialog callbacks call refresh to keep the page
 * in step.
 */
package app.settings;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.DisplayOptionsDialog;
import com.alvario.easyview.dialog.ItemListDialog;
import com.alvario.easyview.dialog.TaskDialog2;

import app.config.AppUtils;
import app.image.Clock;
import app.viewer.option.ColorOption;
import app.reader.settings.PageType;
import app.reader.settings.ProgressPercent;

import java.util.List;

public class DisplaySettingsPage extends SettingsPanelBase {

    /**
     * Set by showTaskDialog before that dialog is shown, and read back inside the dialog's own
     * callbacks to refresh it; it holds the last dialog opened and stays null until the first one.
     */
    TaskDialog2 dialog = null;
    /**
     * Kept here as well as handed to the base class so the handlers can call the Listener's own
     * methods; every use checks it for null first.
     */
    private final Listener listener;


    /**
     * Callbacks the page fires after a change; for the switch and picker handlers the new value is
     * already saved to MyApp.prefs when the call arrives, so a handler can read it from there.
     */
    public static abstract class Listener extends SettingsPanelBase.Callback {
        public abstract void onRefresh();

        public abstract void onAutoThemeChanged();

        public abstract void onPercentChanged();

        public abstract void onColorChanged();

        public abstract void onAlignChanged();

        public abstract void onSizeChanged();

        public abstract void onFontChanged();

        public abstract void onImageChanged();

        public abstract void onImagePathChanged(String value);

        public abstract void onSwitchChanged();

        /** The panel's values were reset to their defaults. */
        public void onReset() {
        }
    }

    /**
     * bindViews runs last, after super and after the listener field is set, because its lookups go
     * through rootView and the handlers it attaches read listener.
     */
    public DisplaySettingsPage(AppCompatActivity activity, boolean noScroll, ViewGroup panelContainer, Listener listener) {
        super(activity, noScroll, panelContainer, listener);
        this.listener = listener;
        bindViews(activity);
    }


    /**
     * The first, second and third row handlers all lead to the same theme-color task dialog.
     */
    private void onFirstRowClick(AppCompatActivity activity, View v) {
        showTaskDialog(activity);
    }

    private void onSecondRowClick(AppCompatActivity activity, View v) {
        showTaskDialog(activity);
    }

    private void onPercentRowClick(TextView t, View v) {
        showPercentPicker(t);
    }

    /**
     * Both image rows open the same image options dialog.
     */
    private void onImageRowClick(AppCompatActivity activity, View v) {
        showImageDialog(activity);
    }

    private void onImageRowAltClick(AppCompatActivity activity, View v) {
        showImageDialog(activity);
    }

    /**
     * Opens the image item list for PageType.IMAGE; checking an item sends onImageChanged before
     * the dialog's own toggle handling runs, and unchecking sends nothing. Any failure building or
     * showing the dialog is swallowed, so the tap does nothing.
     */
    private void onImageDialogClick(View v) {
        try {
            ItemListDialog itemDialog = new ItemListDialog(getActivity(), PageType.IMAGE,
                    new ItemListDialog.ContentListener() {
                        @Override
                        public boolean onToggled(boolean checked) {
                            if (checked)
                                if (DisplaySettingsPage.this.listener != null)
                                    DisplaySettingsPage.this.listener.onImageChanged();
                            // The base result is returned unchanged, so this override only adds
                            // the notification.
                            return super.onToggled(checked);
                        }
                    }
            );
            itemDialog.show();
        } catch (Exception ee) {

        }
    }

    private void onThirdRowClick(AppCompatActivity activity, View v) {
        showTaskDialog(activity);
    }

    /**
     * Each switch handler stores the switch's new state and saves prefs at once; this one sends no
     * listener call, so the change is seen only where prefs are read later.
     */
    private void onSingleTapToggled(SwitchCompat s, View v) {
        MyApp.prefs.setSingleTapFunction(s.isChecked());
        MyApp.prefs.save(getActivity());
    }

    /**
     * The stretch flag is reported through onFontChanged, and refresh sets this switch back from
     * isStretchView.
     */
    private void onImageStretchToggled(SwitchCompat s, View v) {
        MyApp.prefs.setImageViewStretch(s.isChecked());
        MyApp.prefs.save(getActivity());
        try {
            if (listener != null)
                listener.onFontChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Zoom on double tap is reported through onSwitchChanged; a listener exception is caught, and
     * the value is already saved by then.
     */
    private void onZoomDoubleTapToggled(SwitchCompat s, View v) {
        MyApp.prefs.setZoomDoubleTap(s.isChecked());
        MyApp.prefs.save(getActivity());

        try {
            if (listener != null)
                listener.onSwitchChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Reported through onAutoThemeChanged; the catch keeps a failing listener from reaching the
     * click dispatch.
     */
    private void onThemeAutoExposureToggled(SwitchCompat s, View v) {
        MyApp.prefs.setThemeAutoExposure(s.isChecked());
        MyApp.prefs.save(getActivity());
        try {
            if (listener != null)
                listener.onAutoThemeChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike the other toggles, the listener call here is not in a try block, so an exception from
     * onAlignChanged leaves this click handler; the value is already saved by then.
     */
    private void onAlignLengthToggled(SwitchCompat s, View v) {
        MyApp.prefs.setDisplayAlignLength( s.isChecked() );
        MyApp.prefs.save( getActivity() );
        if (listener != null)
            listener.onAlignChanged();

    }

    /**
     * The auto-scroll button flag is reported through onColorChanged, and refresh reads it back
     * from isImageAutoScrollButton into the same switch.
     */
    private void onAutoScrollButtonToggled(SwitchCompat s, View v) {
        MyApp.prefs.setImageAutoScrollButton(s.isChecked());
        MyApp.prefs.save(getActivity());

        try {
            if (listener != null)
                listener.onColorChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * The label handler opens the picker anchored at the value view tv11 passed in from bindViews,
     * not at the label that was tapped.
     */
    private void onPercentLabelClick(TextView t, View v) {
        showPercentPicker(t);
    }

    /**
     * Redraws the theme row from getColorBackMode. Each AUTO mode shows a preset icon and a text
     * label on a clear background, while a manual color hides the text and paints the label with
     * the stored color. White text is set first, before the branch is chosen.
     */
    private void applyThemeStyle() {
        try {
            View icon = rootView.findViewById(R.id.check_icon);
            TextView colorName = (TextView) rootView.findViewById(R.id.color_name1);
            AppUtils.setTextColorCompat(colorName, Color.WHITE);
            ColorOption optAuto;

            optAuto = MyApp.prefs.getColorBackMode();
            // AUTO gets the theme_auto icon; AUTO_2 to AUTO_4 share theme_auto_light and differ
            // only in their label string.
            if (optAuto == ColorOption.AUTO) {
                AppUtils.setBackgroundResTagged(icon, R.drawable.theme_auto);
                AppUtils.setTextFromResource(colorName,R.string.auto);
                AppUtils.setBackgroundColorValue(colorName, Color.TRANSPARENT);

            } else if (optAuto == ColorOption.AUTO_2) {
                AppUtils.setBackgroundResTagged(icon, R.drawable.theme_auto_light);
                AppUtils.setTextFromResource(colorName,R.string.auto_2);
                AppUtils.setBackgroundColorValue(colorName, Color.TRANSPARENT);

            } else if (optAuto == ColorOption.AUTO_3) {
                AppUtils.setBackgroundResTagged(icon, R.drawable.theme_auto_light);
                AppUtils.setTextFromResource(colorName,R.string.auto_3);
                AppUtils.setBackgroundColorValue(colorName, Color.TRANSPARENT);

            } else if (optAuto == ColorOption.AUTO_4) {
                AppUtils.setBackgroundResTagged(icon, R.drawable.theme_auto_light);
                AppUtils.setTextFromResource(colorName,R.string.auto_4);
                AppUtils.setBackgroundColorValue(colorName, Color.TRANSPARENT);

            } else {
                // manual color: show the stored color as the label background
                AppUtils.setBackgroundResTagged(icon, R.drawable.theme_manual);
                String hex;

                hex = MyApp.prefs.getColorBack();
                // An empty stored color falls back to white, so the label never gets an empty
                // string to parse.
                if (hex.isEmpty()) hex = "#FFFFFF";
                AppUtils.setText(colorName, "");
                // "#FF0000" paints the label red, but Color.parseColor throws on text it cannot
                // read, such as "FF0000" without the '#'. The catch below then leaves the label
                // with its text cleared and its old background.
                AppUtils.setBackgroundColorValue(colorName, Color.parseColor(hex));

            }
        } catch (Exception ex) { }
    }

    /**
     * Looks up each row in rootView and attaches click handlers; every lookup is null-checked, so
     * a layout without a row simply skips it. All of it sits in one try, so an exception part way
     * through leaves the later rows without handlers.
     */
    private void bindViews(AppCompatActivity activity) {
        try {
            TextView tv2 = rootView.findViewById(R.id.tv_theme_color_title2);
            View row1b = rootView.findViewById(R.id.row1_check_theme);
            TextView row1c = rootView.findViewById(R.id.color_name1);

            // Draws the theme row once at bind time, before any click can happen; the other
            // controls are filled in by refresh.
            applyThemeStyle();

            // row 1
            if (row1c != null) row1c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFirstRowClick(activity,v);
                }
            });

            // row 2
            if (tv2 != null) tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSecondRowClick(activity,v);
                }
            });

            // row 3
            if (row1b != null) row1b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThirdRowClick(activity,v);
                }
            });

            // row 4
            View row4a = rootView.findViewById(R.id.tv_darkbg_theme_size);
            // Both size rows open the same picker, anchored at whichever row was tapped.
            View row4b = rootView.findViewById(R.id.tv_lightbg_theme_size);            if (row4a != null) row4a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSizePicker(v);
                }
            });
            if (row4b != null) row4b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSizePicker(v);
                }
            });

            // row 5
            SwitchCompat s5a = rootView.findViewById(R.id.single_tap_funnc_switch);
            if (s5a != null) s5a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSingleTapToggled(s5a, v);
                }
            });

            // row 6
            SwitchCompat s6a = rootView.findViewById(R.id.single_swipe_font_switch);
            if (  s6a != null) s6a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageStretchToggled(s6a, v);
                }
            });

            // row 7
            SwitchCompat s7b = rootView.findViewById(R.id.switch_icon_color);
            if (  s7b != null) s7b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onZoomDoubleTapToggled(s7b, v);
                }
            });

            // row 8
            SwitchCompat s8a = rootView.findViewById(R.id.theme_auto_exposure_switch);
            if (  s8a != null) s8a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThemeAutoExposureToggled(s8a, v);
                }
            });

            // row 9
            SwitchCompat s9a = rootView.findViewById(R.id.switch_disply_align_legth);
            if (s9a != null) {
                // Only this switch is set from prefs while binding; refresh does not touch it, so
                // it shows this initial state plus the user's own clicks.
                s9a.setChecked( MyApp.prefs.isDisplayAlignLength() );
                s9a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAlignLengthToggled(s9a, v);
                    }
                });
            }
            // row 10
            SwitchCompat s10a = rootView.findViewById(R.id.switch_img_invert_color);
            if (  s10a != null) s10a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAutoScrollButtonToggled(s10a, v);
                }
            });

            // row 11
            TextView tvLabel = rootView.findViewById(R.id.tv_page_scroll);
            TextView tv11 = rootView.findViewById(R.id.tv_view_scroll);
            // The label and the value both open the percent picker; tv11 is passed from the label
            // handler without its own null check.
            if (tvLabel != null) tvLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPercentLabelClick(tv11,v);
                }
            });
            if (tv11 != null) tv11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPercentRowClick(tv11,v);
                }
            });

            // row 12
            TextView tv12a = rootView.findViewById(R.id.tv_view_darkbg_theme_image);
            TextView tv12b = rootView.findViewById(R.id.tv_view_lightbg_theme_image);
            if (tv12a != null) tv12a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageRowClick(activity,v);
                }
            });
            if (tv12b != null) tv12b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageRowAltClick(activity,v);
                }
            });

            // row 13
            TextView tv13 = rootView.findViewById(R.id.tv_selected_image);
            if (  tv13 != null) tv13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This row opens the item list dialog rather than the image options dialog
                    // used by row 12.
                    onImageDialogClick(v);
                }
            });

        } catch (Exception ee) {
        }
    }



    /**
     * Opens the theme-color task dialog for the base class's readerMode and keeps it in the dialog
     * field. Both callbacks redraw this page from prefs first, then tell the listener, then
     * refresh the dialog: onChanged does that last step only when its flag is true, while
     * onColorSelected always does it.
     */
    public void showTaskDialog( AppCompatActivity activity ) {
        try {
            dialog = new TaskDialog2(activity, readerMode, new ThemeColorPanel.Callback() {
                @Override
                public void onChanged(boolean n) {
                    try {
                        // refresh reruns applyThemeStyle, so the theme row shows the new mode or
                        // color.
                        refresh(DisplaySettingsPage.this.getActivity());
                        if ( listener != null )
                            listener.onRefresh();
                        if (n)
                            dialog.refresh();
                    } catch (Exception ee) {
                    }
                }

                @Override
                public void onColorSelected(ColorOption colorOption, String hex) {
                    try {
                        refresh(DisplaySettingsPage.this.getActivity());
                        if ( listener != null )
                            listener.onRefresh();
                        dialog.refresh();
                    } catch (Exception ee) {
                    }
                }
            });

            dialog.show();
        } catch (Exception ex) { }
    }

    /**
     * The list is in code order, as the label reads it: index i stores fromCode(i), so index 0 is
     * DEFAULT (applied as defaultPercent) and index 3 is code 3.
     */
    public void showPercentPicker(View anchor) {
        try {
            // Item labels come from R.array.scroll_percent, and the tapped position is taken as
            // the ProgressPercent code.
            List<String> items = AppUtils.getStringList(getActivity(), R.array.scroll_percent);

            AppUtils.showDialogList(anchor,
                    items,
                    new AppUtils.ItemSelectListener() {

                        @Override
                        public boolean onItemSelected(int i) {
                            try {
                                // The label below is rebuilt from the value read back out of
                                // prefs, not from i, so it shows what was actually stored.
                                ProgressPercent percent = ProgressPercent.fromCode(i);

                                MyApp.prefs.setAlphaMode( percent );
                                MyApp.prefs.save( getActivity() );

                                AppUtils.setTextFromArray(getActivity(),
                                        rootView.findViewById(R.id.tv_view_scroll),
                                        R.array.scroll_percent,
                                        MyApp.prefs.getControlAlpha().getCode() );

                                if ( listener != null )
                                    listener.onPercentChanged();
                            } catch (Exception ee) { }

                            // true is returned even after a caught failure, since the catch sits
                            // inside.
                            return true;
                        }
                    });

        } catch (Exception ee) { }
    }

    /**
     * Unlike the other show methods, this one has no outer try, so a failure in
     * AppUtils.showListDialog reaches the caller. A chosen position i becomes a Clock through
     * fromIndex and is stored as the image quality.
     */
    public void showSizePicker(View anchor) {

        AppUtils.showListDialog( anchor,
                R.array.sizes,
                new AppUtils.ItemSelectListener() {
                    @Override
                    public boolean onItemSelected(int i) {

                        try {
                            MyApp.prefs.setImageQuality( Clock.fromIndex(i) );
                            MyApp.prefs.save(getActivity());

                            // Only the light-background size label is rewritten here; the refresh
                            // call right after writes it again and redraws the rest of the page.
                            AppUtils.setTextFromArray(getActivity(),
                                    rootView.findViewById(R.id.tv_lightbg_theme_size),
                                    R.array.sizes,
                                    MyApp.prefs.getImageQuality().getIndex()
                            );
                            refresh(getActivity());
                            if ( listener != null )
                                listener.onSizeChanged();

                        } catch (Exception ee) { }
                        return true;
                    }
                }
        );

    }

    /**
     * The path is read before the dialog opens so onSaved can tell whether it changed.
     */
    public void showImageDialog( AppCompatActivity activity ) {
        try {
            String oldPath = MyApp.prefs.getBackImagePath();

            DisplayOptionsDialog d = new DisplayOptionsDialog(activity, PageType.IMAGE,
                    new DisplayOptionsDialog.DismissCallback() {
                        @Override
                        public void onSaved() {
                            try {
                                if (listener != null) {
                                    // Compared ignoring case, so a path that differs only in
                                    // letter case counts as unchanged and sends no path event;
                                    // onImageChanged follows either way, after the path event.
                                    if (!oldPath.equalsIgnoreCase(MyApp.prefs.getBackImagePath()))
                                        listener.onImagePathChanged(MyApp.prefs.getBackImagePath());

                                    listener.onImageChanged();
                                }
                            } catch (Exception eee) {
                            }
                        }
                    } );
            d.show();
        } catch (Exception ee) {
        }
    }

    /**
     * Pushes the stored values back into the page: the theme row, the size, percent, align and
     * anchor labels from their arrays, and six switches. One try covers it all, so a failing step
     * skips the rest.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
        try {
            applyThemeStyle();

            // Array entries are picked by position (getIndex for quality, getCode for the enums),
            // so each array's order must match those numbers.
            AppUtils.setTextFromArray(getActivity(),
                    rootView.findViewById(R.id.tv_lightbg_theme_size),
                    R.array.sizes,
                    MyApp.prefs.getImageQuality().getIndex()
            );

            AppUtils.setTextFromArray(getActivity(),
                    rootView.findViewById(R.id.tv_view_scroll),
                    R.array.scroll_percent,
                    MyApp.prefs.getControlAlpha().getCode()
            );

            AppUtils.setTextFromArray(getActivity(),
                    rootView.findViewById(R.id.tv_align),
                    R.array.lrtb_align,
                    MyApp.prefs.getAlign().getCode()
            );

            // Align and anchor share the lrtb_align array, each indexed by its own code.
            AppUtils.setTextFromArray(getActivity(),
                    rootView.findViewById(R.id.tv_anchor),
                    R.array.lrtb_align,
                    MyApp.prefs.getAnchor().getCode()
            );

            SwitchCompat switch1 = rootView.findViewById(R.id.single_tap_funnc_switch);
            if (switch1 != null)
                switch1.setChecked( MyApp.prefs.isSingleTapFunction() );

            SwitchCompat s7b = rootView.findViewById(R.id.single_swipe_font_switch);
            if (s7b != null)
                s7b.setChecked(MyApp.prefs.isStretchView());

            SwitchCompat switch2 = rootView.findViewById(R.id.switch_icon_color);
            if (switch2 != null)
                switch2.setChecked(MyApp.prefs.isZoomDoubleTap());

            SwitchCompat s7c = rootView.findViewById(R.id.switch_auto_theme_color);
            if (s7c != null)
                s7c.setChecked(MyApp.prefs.isAutoThemeColor());

            SwitchCompat switch3 = rootView.findViewById(R.id.switch_img_invert_color);
            if (switch3 != null)
                switch3.setChecked(MyApp.prefs.isImageAutoScrollButton());

            SwitchCompat switch4 = rootView.findViewById(R.id.theme_auto_exposure_switch);
            if ( switch4 != null )
                switch4.setChecked( MyApp.prefs.isThemeAutoExposure() );

        } catch (Exception ee) { }
    }

    /**
     * The light background is applied only for the light theme; otherwise the page keeps its
     * layout background. refresh runs in both cases, outside this try, since it has its own.
     */
    @Override
    public void applyVisibility(AppCompatActivity activity) {
        if ( MyApp.prefs.isLightTheme( getActivity() ) ) {
            try {
                BaseDialog2.applyBackground( getActivity(), rootView, true, true);
            } catch (Exception ee) {
            }
        }
        refresh(activity);
    }



}
