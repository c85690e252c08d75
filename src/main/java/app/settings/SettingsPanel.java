/*
 * Builds a settings panel whose switches and chooser buttons read from and write to the shared
 * MyApp.settings object. initViews wires each view once at construction: switches get their stored
 * state and a click handler, and each caption and button pair shares one chooser. Handlers store
 * the new value on MyApp.settings and save it with the activity. Choosers then relabel their
 * button from the stored value, and most switches notify the optional SettingsListener. refresh,
 * also reached through applyVisibility, re-reads every value so the views match the settings.
 * Nearly all steps sit in try blocks that drop exceptions without any report.
 */
package app.settings;

import app.config.AppUtils;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReadingDirection;
import app.viewer.option.ScrollMode;
import app.viewer.option.TouchGesture;
import app.reader.settings.PageType;
import app.reader.settings.PageTurnEffect;
import app.reader.settings.SoundEffect;
import config2.ImageSettings;
import app.viewer.SystemBarUtils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.IconChoiceDialog;
import com.alvario.easyview.dialog.IconStyleDialog;
import com.alvario.easyview.dialog.LineSettingsDialog;
import com.alvario.easyview.dialog.IconListDialog;

import java.util.List;

public class SettingsPanel extends SettingsPanelBase {
    /**
     * Optional callback. Each handler that uses it checks for null first, so a null listener only
     * skips notifications.
     */
    private final SettingsListener listener;

    public SettingsPanel(AppCompatActivity activity,
                         boolean condition,
                         ViewGroup container,
                         SettingsListener listener) {
        super(activity, condition, container, listener);

        this.listener = listener;

        // The listener is handed to the base class as well as kept here. initViews runs last, so
        // it starts only after the base constructor has finished.
        initViews(activity);
    }

    /**
     * Static entry point that the touch-mode dialog's callback uses to rerun updateTouchPanel on
     * the outer panel.
     */
    static void refreshTouchPanel(SettingsPanel panel) {
        panel.updateTouchPanel();
    }

    /**
     * Stores the compass switch state, saves it and reports through onCompassChanged. If storing
     * or saving throws, the exception is dropped and the listener is not called, but the switch
     * keeps its new visual state.
     */
    private void onCompassToggled(SwitchCompat switchView, View anchor) {
        try {
            boolean state = switchView.isChecked();
            MyApp.settings.setCompassEnabled(state);
            MyApp.settings.save(getActivity());
            SettingsListener cb = this.listener;
            if (cb != null) {
                cb.onCompassChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same sequence as the compass handler, for the GPS flag, reporting through onGpsChanged.
     */
    private void onGpsToggled(SwitchCompat switchView, View anchor) {
        try {
            boolean state = switchView.isChecked();
            MyApp.settings.setGpsEnabled(state);
            MyApp.settings.save(getActivity());
            SettingsListener cb = this.listener;
            if (cb != null) {
                cb.onGpsChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores and saves the altitude flag. The listener is told through onMapChanged, as there is
     * no dedicated altitude callback.
     */
    private void onAltitudeToggled(SwitchCompat switchView, View anchor) {
        try {
            boolean state = switchView.isChecked();
            MyApp.settings.setAltitudeEnabled(state);
            MyApp.settings.save(getActivity());
            SettingsListener cb = this.listener;
            if (cb != null) {
                cb.onMapChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same store, save and notify sequence, for the speed flag, reporting through onSpeedChanged.
     */
    private void onSpeedToggled(SwitchCompat switchView, View anchor) {
        try {
            boolean state = switchView.isChecked();
            MyApp.settings.setSpeedEnabled(state);
            MyApp.settings.save(getActivity());
            SettingsListener cb = this.listener;
            if (cb != null) {
                cb.onSpeedChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Here the store and save run outside the try, so an exception from them propagates to the
     * click dispatch instead of being dropped. Only the listener call, onTouchModeChanged, is
     * guarded.
     */
    private void onNightToggled(SwitchCompat switchView, View anchor) {
        boolean state = switchView.isChecked();
        MyApp.settings.setNightEnabled(state);
        MyApp.settings.save(getActivity());
        try {
            SettingsListener cb = this.listener;
            if (cb != null) {
                cb.onTouchModeChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same store, save and notify sequence, for the units flag, reporting through onUnitsChanged.
     */
    private void onUnitsToggled(SwitchCompat switchView, View anchor) {
        try {
            boolean state = switchView.isChecked();
            MyApp.settings.setUnitsEnabled(state);
            MyApp.settings.save(getActivity());
            SettingsListener cb = this.listener;
            if (cb != null) {
                cb.onUnitsChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores and saves the sound flag without notifying the listener.
     */
    private void onSoundToggled(SwitchCompat switchView, View anchor) {
        try {
            boolean state = switchView.isChecked();
            MyApp.settings.setSoundEnabled(state);
            MyApp.settings.save(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Stores the vibrate flag through setPageVibrate and saves it. No listener callback follows.
     */
    private void onVibrateToggled(SwitchCompat switchView, View anchor) {
        try {
            boolean state = switchView.isChecked();
            MyApp.settings.setPageVibrate(state);
            MyApp.settings.save(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Opens an icon dialog preselected at the current reading direction's index, using the base
     * class's readerMode. The picked index is mapped back with ReadingDirection.fromIndex, stored
     * through setScrollDirection and saved, and then the display button is relabeled.
     */
    private void showDisplayChooser(View anchor) {
        try {
            new IconChoiceDialog(getActivity(), readerMode, MyApp.settings.getReadingDirection().index(),
                    new IconListDialog.SelectionCallback() {
                        @Override
                        public boolean onSelected(int index) {
                            try {
                                ReadingDirection selected = ReadingDirection.fromIndex(index);
                                MyApp.settings.setScrollDirection(selected);
                                MyApp.settings.save(getActivity());
                                // The label is read back from getReadingDirection after saving,
                                // not taken from the tapped index, so it shows what the settings
                                // now report.
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                                        R.id.settings_panel_display_button),
                                        R.array.menu_reading_direction,
                                        MyApp.settings.getReadingDirection().index());
                            } catch (Exception e) {
                            }
                            // Returns true even when the update threw, unlike the list choosers
                            // below, which return false on an exception.
                            return true;
                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the scroll-mode list anchored at the tapped view, preselected at the current mode's
     * index. The tapped row goes through ScrollMode.fromIndex, so the order of
     * settings_scroll_mode must match those indices.
     */
    private void showLayoutChooser(View anchor) {
        try {
            SystemBarUtils.showListDialog(anchor, R.array.settings_scroll_mode,
                    MyApp.settings.getPageMoveScroll().index(), new AppUtils.ItemSelectListener() {

                        @Override
                        public boolean onItemSelected(int index) {
                            try {
                                ScrollMode selected = ScrollMode.fromIndex(index);
                                MyApp.settings.setPageMoveScrollMode(selected);
                                MyApp.settings.save(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                                        R.id.settings_panel_layout_button),
                                        R.array.settings_scroll_mode,
                                        MyApp.settings.getPageMoveScroll().index());
                                // Reached only when the store, save and relabel all succeeded. An
                                // exception in any of them returns false instead.
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Positions in settings_units_mode go through PageTurnEffect.fromIndex, and the preselection
     * uses getIndex. The array order must match the PageTurnEffect indices.
     */
    private void showUnitChooser(View anchor) {
        try {
            SystemBarUtils.showListDialog(anchor, R.array.settings_units_mode,
                    MyApp.settings.getFileAnimation().getCode(), new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int index) {
                            try {
                                PageTurnEffect selected = PageTurnEffect.fromIndex(index);
                                // The selection is stored through setAniEffect. Both the
                                // preselection and the relabel read getFileAnimation().getCode()
                                // back from the settings.
                                MyApp.settings.setAniEffect(selected);
                                MyApp.settings.save(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                                        R.id.settings_panel_units_button),
                                        R.array.settings_units_mode,
                                        MyApp.settings.getFileAnimation().getCode());
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Stores a PageTurnEffect through setPageAnimation. The row is converted with fromCode rather
     * than fromIndex, and the list is preselected by getCode, so row positions in
     * settings_speed_limit_mode must equal the effect codes. Example: tapping the third row passes
     * 2 to fromCode, and the button is then relabeled from the stored effect's code.
     */
    private void showSpeedChooser(View anchor) {
        try {
            SystemBarUtils.showListDialog(anchor, R.array.settings_speed_limit_mode,
                    MyApp.settings.getPageTurnEffect().getCode(), new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int position) {
                            try {
                                PageTurnEffect effect = PageTurnEffect.fromCode(position);
                                MyApp.settings.setPageAnimation(effect);
                                MyApp.settings.save(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                                        R.id.settings_panel_speed_limit_button),
                                        R.array.settings_speed_limit_mode,
                                        MyApp.settings.getPageTurnEffect().getCode());
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Preselects by the current sound effect's index and maps the tapped row with
     * SoundEffect.fromIndex, so the array order must follow those indices.
     */
    private void showSoundChooser(View anchor) {
        try {
            SystemBarUtils.showListDialog(anchor, R.array.settings_sound_signals,
                    MyApp.settings.getSoundEffect().getIndex(), new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int position) {
                            try {
                                SoundEffect effect = SoundEffect.fromIndex(position);
                                MyApp.settings.setPageSound(effect);
                                MyApp.settings.save(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                                        R.id.settings_panel_sound_button),
                                        R.array.settings_sound_signals,
                                        MyApp.settings.getSoundEffect().getIndex());
                                // Plays the chosen effect as the last step, after it is saved and
                                // labeled. If playback throws, the method returns false even
                                // though the new effect is already stored.
                                ImageSettings.play(getActivity(), effect);
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Wires every control once. Each lookup is null-checked, so views absent from the layout are
     * skipped. The whole method shares one try, so an exception such as a failed cast stops the
     * wiring of every view after it.
     */
    private void initViews(AppCompatActivity activity) {
        try {
            // Touch Mode Panel
            TextView touchModeBtn = (TextView) rootView.findViewById(R.id.settings_mode_button);
            TextView touchTypeBtn = (TextView) rootView.findViewById(R.id.settings_type_button);
            if (touchModeBtn != null) {
                // Both touch buttons open the same mode dialog, with the tapped view passed along
                // as the anchor.
                touchModeBtn.setOnClickListener(this::showTouchModeDialog);
            }
            if (touchTypeBtn != null) {
                touchTypeBtn.setOnClickListener(this::showTouchModeDialog);
            }

            // Help Panel
            TextView helpBtn1 = (TextView) rootView.findViewById(R.id.settings_help_button1);
            TextView helpBtn2 = (TextView) rootView.findViewById(R.id.settings_help_button2);
            if (helpBtn1 != null) {
                // Both help buttons, and both info buttons below, share one handler each, so
                // either view of a pair behaves the same.
                helpBtn1.setOnClickListener(this::openHelp);
            }
            if (helpBtn2 != null) {
                helpBtn2.setOnClickListener(this::openHelp);
            }

            // Info Panel
            TextView infoBtn1 = (TextView) rootView.findViewById(R.id.settings_info_button1);
            TextView infoBtn2 = (TextView) rootView.findViewById(R.id.settings_info_button2);
            if (infoBtn1 != null) {
                infoBtn1.setOnClickListener(this::showInfoDialog);
            }
            if (infoBtn2 != null) {
                infoBtn2.setOnClickListener(this::showInfoDialog);
            }

            // Layout Panel
            TextView layoutBtn = (TextView) rootView.findViewById(R.id.settings_panel_layout_caption);
            TextView layoutButton = (TextView) rootView.findViewById(R.id.settings_panel_layout_button);
            if (layoutBtn != null) {
                // Caption and button both open the chooser, so a tap on either works, and the
                // tapped view becomes the list's anchor.
                layoutBtn.setOnClickListener((v) -> showLayoutChooser(v));
            }
            if (layoutButton != null) {
                layoutButton.setOnClickListener((v) -> showLayoutChooser(v));
            }

            // Display Panel
            TextView caption6 = (TextView) rootView.findViewById(R.id.settings_panel_display_caption);
            TextView button6 = (TextView) rootView.findViewById(R.id.settings_panel_display_button);
            if (caption6 != null) {
                caption6.setOnClickListener((v) -> showDisplayChooser(v));
            }
            if (button6 != null) {
                button6.setOnClickListener((v) -> showDisplayChooser(v));
            }

            // Compass
            SwitchCompat compassSwitch = (SwitchCompat) rootView.findViewById(R.id.compass_manage);
            if (compassSwitch != null) {
                // Each switch gets its stored value before its handler is attached. The handler is
                // a click listener, which setChecked does not fire, so this initial setting causes
                // no save.
                compassSwitch.setChecked(MyApp.settings.isCompassEnabled());
                compassSwitch.setOnClickListener((v) -> onCompassToggled(compassSwitch, v));
            }

            // GPS
            SwitchCompat gpsSwitch = (SwitchCompat) rootView.findViewById(R.id.gps_manage);
            if (gpsSwitch != null) {
                gpsSwitch.setChecked(MyApp.settings.isGpsEnabled());
                gpsSwitch.setOnClickListener((v) -> onGpsToggled(gpsSwitch, v));
            }

            // Altitude
            SwitchCompat altitudeSwitch = (SwitchCompat) rootView.findViewById(R.id.altitude_manage);
            if (altitudeSwitch != null) {
                altitudeSwitch.setChecked(MyApp.settings.isAltitudeEnabled());
                altitudeSwitch.setOnClickListener((v) -> onAltitudeToggled(altitudeSwitch, v));
            }

            // Speed
            SwitchCompat speedSwitch = (SwitchCompat) rootView.findViewById(R.id.speed_manage);
            if (speedSwitch != null) {
                speedSwitch.setChecked(MyApp.settings.isSpeedEnabled());
                speedSwitch.setOnClickListener((v) -> onSpeedToggled(speedSwitch, v));
            }

            // Night
            SwitchCompat nightSwitch = (SwitchCompat) rootView.findViewById(R.id.night_manage);
            if (nightSwitch != null) {
                // Only the click handler is attached here. This switch's checked state is set by
                // refresh.
                nightSwitch.setOnClickListener((v) -> onNightToggled(nightSwitch, v));
            }

            // Units
            SwitchCompat unitsSwitch = (SwitchCompat) rootView.findViewById(R.id.units_manage);
            if (unitsSwitch != null) {
                unitsSwitch.setChecked(MyApp.settings.isUnitsEnabled());
                unitsSwitch.setOnClickListener((v) -> onUnitsToggled(unitsSwitch, v));
            }

            // Sound
            SwitchCompat soundSwitch = (SwitchCompat) rootView.findViewById(R.id.sound_manage);
            if (soundSwitch != null) {
                soundSwitch.setChecked(MyApp.settings.isSoundEnabled());
                soundSwitch.setOnClickListener((v) -> onSoundToggled(soundSwitch, v));
            }

            // Units Menu
            TextView speedCaption = (TextView) rootView.findViewById(R.id.settings_panel_units_caption);
            TextView speedButton = (TextView) rootView.findViewById(R.id.settings_panel_units_button);
            if (speedCaption != null) {
                speedCaption.setOnClickListener((v) -> showUnitChooser(v));
            }
            if (speedButton != null) {
                speedButton.setOnClickListener((v) -> showUnitChooser(v));
            }

            // Speed Menu
            TextView limitCaption = (TextView) rootView.findViewById(R.id.settings_panel_speed_limit_caption);
            TextView limitButton = (TextView) rootView.findViewById(R.id.settings_panel_speed_limit_button);
            if (limitCaption != null) {
                limitCaption.setOnClickListener((v) -> showSpeedChooser(v));
            }
            if (limitButton != null) {
                limitButton.setOnClickListener((v) -> showSpeedChooser(v));
            }

            // Sound Menu
            TextView soundCaption = (TextView) rootView.findViewById(R.id.settings_panel_sound_caption);
            TextView soundButton = (TextView) rootView.findViewById(R.id.settings_panel_sound_button);
            if (soundCaption != null) {
                soundCaption.setOnClickListener((v) -> showSoundChooser(v));
            }
            if (soundButton != null) {
                soundButton.setOnClickListener((v) -> showSoundChooser(v));
            }

            // Vibrate
            SwitchCompat vibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.vibrate_manage);
            if (vibrateSwitch != null) {
                // The vibrate switch reads isVibrate, the getter that pairs with setPageVibrate in
                // its handler.
                vibrateSwitch.setChecked(MyApp.settings.isVibrate());
                vibrateSwitch.setOnClickListener((v) -> onVibrateToggled(vibrateSwitch, v));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Relabels the touch type button from the current PageTurnMethod's code. It then sets the
     * touch panel to full opacity and enabled for USER_TOUCH, and for any other method dims it to
     * 0.2 alpha and disables it.
     */
    private void updateTouchPanel() {
        try {
            PageTurnMethod type = MyApp.settings.getPageTurnMethod();

            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.settings_type_button),
                    R.array.menu_touch_gestures, type.getCode());

            View touchPanel = rootView.findViewById(R.id.settings_panel_touch);

            // The touch panel is only usable when the user-defined touch method is selected
            if (type == PageTurnMethod.USER_TOUCH) {
                AppUtils.setViewAlpha(touchPanel, 1.0f);
                AppUtils.setEnabledState(touchPanel, true);

                List<View> children = AppUtils.getAllChildViews(touchPanel);

                // Every descendant from getAllChildViews is set one by one, because in Android a
                // view's enabled state does not pass down to its children.
                for (View child : children) {
                    AppUtils.setEnabledState(child, true);
                }
            } else {
                AppUtils.setViewAlpha(touchPanel, 0.2f);
                AppUtils.setEnabledState(touchPanel, false);

                List<View> children = AppUtils.getAllChildViews(touchPanel);

                for (View child : children) {
                    AppUtils.setEnabledState(child, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows an icon dialog preselected at the current PageTurnMethod. The chosen index is
     * converted with fromCode, stored, saved and the touch panel refreshed before USER_TOUCH opens
     * gesture settings, so the panel already reflects the new method by then.
     */
    public void showTouchModeDialog(View anchor) {
        try {
            new IconStyleDialog(getActivity(), readerMode, MyApp.settings.getPageTurnMethod(),
                    new IconListDialog.SelectionCallback() {
                        @Override
                        public boolean onSelected(int index) {
                            try {
                                PageTurnMethod type = PageTurnMethod.fromCode(index);

                                MyApp.settings.setPageMoveMode(type);
                                MyApp.settings.save(getActivity());

                                refreshTouchPanel(SettingsPanel.this);

                                if (type == PageTurnMethod.USER_TOUCH) {
                                    // Choosing the user-defined method leads straight into gesture
                                    // configuration. Any exception from it is caught by the
                                    // surrounding try.
                                    openHelp(anchor);
                                }
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Opens gesture settings for text pages, starting at the single-tap gesture. It has no try of
     * its own, so when wired directly to a button its exceptions reach the click dispatch.
     */
    public void openHelp(View anchor) {
        MyApp.settings.openGestureSettings(getActivity(), readerMode, PageType.TEXT,
                TouchGesture.SINGLE_TAP);
    }

    /**
     * Shows a LineSettingsDialog whose dismiss handler runs the base behaviour and then closes the
     * dialog.
     */
    public void showInfoDialog(View anchor) {
        try {
            new LineSettingsDialog(getActivity(),
                    new LineSettingsDialog.DismissListener() {
                        @Override
                        public void onDismissed(LineSettingsDialog dialog) {
                            super.onDismissed(dialog);
                            dialog.close();
                        }
                    }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads every value from MyApp.settings into the labels and switches, including the night
     * switch that initViews leaves unset. setChecked does not fire the click handlers, so nothing
     * is saved again. One try covers all the steps, so a failure part-way leaves every later view
     * stale.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
        try {
            updateTouchPanel();

            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                    R.id.settings_panel_layout_button), R.array.settings_scroll_mode,
                    MyApp.settings.getPageMoveScroll().index());
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                    R.id.settings_panel_display_button), R.array.menu_reading_direction,
                    MyApp.settings.getReadingDirection().index());

            SwitchCompat compass = (SwitchCompat) rootView.findViewById(
                    R.id.compass_manage);
            if (compass != null) {
                compass.setChecked(MyApp.settings.isCompassEnabled());
            }

            SwitchCompat gps = (SwitchCompat) rootView.findViewById(R.id.gps_manage);
            if (gps != null) {
                gps.setChecked(MyApp.settings.isGpsEnabled());
            }

            SwitchCompat altitude = (SwitchCompat) rootView.findViewById(
                    R.id.altitude_manage);
            if (altitude != null) {
                altitude.setChecked(MyApp.settings.isAltitudeEnabled());
            }

            SwitchCompat speed = (SwitchCompat) rootView.findViewById(R.id.speed_manage);
            if (speed != null) {
                speed.setChecked(MyApp.settings.isSpeedEnabled());
            }

            SwitchCompat night = (SwitchCompat) rootView.findViewById(R.id.night_manage);
            if (night != null) {
                night.setChecked(MyApp.settings.isNightEnabled());
            }

            SwitchCompat units = (SwitchCompat) rootView.findViewById(R.id.units_manage);
            if (units != null) {
                units.setChecked(MyApp.settings.isUnitsEnabled());
            }

            SwitchCompat sound = (SwitchCompat) rootView.findViewById(R.id.sound_manage);
            if (sound != null) {
                sound.setChecked(MyApp.settings.isSoundEnabled());
            }

            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                    R.id.settings_panel_units_button), R.array.settings_units_mode,
                    MyApp.settings.getFileAnimation().getCode());

            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                            R.id.settings_panel_speed_limit_button),
                    R.array.settings_speed_limit_mode,
                    MyApp.settings.getPageTurnEffect().getCode());

            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(
                            R.id.settings_panel_sound_button),
                    R.array.settings_sound_signals,
                    MyApp.settings.getSoundEffect().getIndex());

            SwitchCompat vibrate = (SwitchCompat) rootView.findViewById(R.id.vibrate_manage);
            if (vibrate != null) {
                vibrate.setChecked(MyApp.settings.isVibrate());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A visibility change only triggers a full refresh.
     */
    @Override
    public void applyVisibility(AppCompatActivity activity) {
        refresh(activity);
    }

    /**
     * Base class for listeners, with empty defaults so that a subclass overrides only the
     * callbacks it needs. The compass, GPS, speed and units switches call their matching method,
     * while the altitude switch calls onMapChanged and the night switch calls onTouchModeChanged.
     */
    abstract public static class SettingsListener extends Callback {

        public void onTouchModeChanged() {
        }

        public void onMapChanged() {
        }

        public void onSpeedChanged() {
        }

        public void onLayoutChanged() {
        }

        public void onCompassChanged() {
        }

        public void onUnitsChanged() {
        }

        public void onGpsChanged() {
        }
    }
}
