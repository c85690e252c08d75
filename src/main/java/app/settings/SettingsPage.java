/*
 * Builds a settings panel whose switches, labels and picker dialogs read and write the shared
 * MyApp.settings store. The constructor attaches click handlers to whichever controls exist in
 * rootView. Each handler writes one setting and calls applySettings. It may then re-read the
 * stored value into a label or call one of the optional listener's four hooks. Pickers are
 * preselected from the stored value. refresh copies stored values back into labels and some
 * switches. applyVisibility swaps icons for a light theme and then calls refresh.
 */
package app.settings;

import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReadingDirection;
import app.viewer.option.TouchGesture;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.IconChoiceDialog;
import com.alvario.easyview.dialog.IconListDialog;
import com.alvario.easyview.dialog.IconStyleDialog;
import com.alvario.easyview.dialog.LineSettingsDialog;
import com.alvario.easyview.dialog.SizeInputDialog;
import com.alvario.easyview.ezview.EzViewOptions;

import java.util.List;
import java.util.Locale;

import app.config.AppUtils;

import app.viewer.SystemBarUtils;

import app.reader.settings.PageTurnEffect;
import app.reader.settings.PageType;
import app.reader.settings.SoundEffect;

import config2.ImageSettings;

/**
 * Relies on rootView, readerMode and getActivity() from SettingsPanelBase. Labels are looked up in
 * rootView each time they are updated instead of being kept in fields.
 */
public class SettingsPage extends SettingsPanelBase {

    /**
     * Hooks with empty bodies, so a caller overrides only the ones it needs. Which hook fires
     * depends on the control: the second switch calls onFourthChanged, the fourth switch and the
     * size dialog call onSecondChanged, the fifth switch calls onThirdChanged, and the sixth
     * switch calls onFirstChanged.
     */
    public abstract static class SettingsListener extends SettingsPanelBase.Callback {
        public void onFirstChanged() {}
        public void onSecondChanged() {}
        public void onThirdChanged() {}
        public void onFourthChanged() {}
    }

    /**
     * The same object handed to the base constructor. It may be null, so every place that calls a
     * hook checks it first.
     */
    private final SettingsListener listener;

    public SettingsPage(AppCompatActivity activity, boolean isLongClick, ViewGroup parentView, SettingsListener listener) {
        // bindViews runs inside the constructor, so rootView and getActivity() must already be
        // usable once the base constructor returns.
        super(activity, isLongClick, parentView, listener);
        this.listener = listener;
        bindViews(activity);
    }

    /**
     * Copies the switch's new checked state into the store and applies it. The method is static,
     * so it cannot reach the listener and fires no hook. Any exception is caught and dropped.
     */
    private static void toggleFirstSetting(SwitchCompat swt, AppCompatActivity activity, View v) {
        try {
            MyApp.settings.setFirstOption(swt.isChecked());
            MyApp.settings.applySettings(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Saves and applies the state, then fires onFourthChanged. All three steps share one try, so a
     * store failure skips the hook.
     */
    private void toggleSecondSetting(SwitchCompat swt, View v) {
        try {
            MyApp.settings.setSecondOption(swt.isChecked());
            MyApp.settings.applySettings(getActivity());
            if (listener != null) {
                listener.onFourthChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the first and second switches, this has no try block, so an exception from the store
     * reaches the click listener that called it.
     */
    private static void toggleThirdSetting(SwitchCompat swt, AppCompatActivity activity, View v) {
        MyApp.settings.setThirdOption(swt.isChecked());
        MyApp.settings.applySettings(activity);
    }

    /**
     * Saves, applies, then fires onSecondChanged. There is no try block, so a store failure
     * propagates and the hook is never reached.
     */
    private void toggleFourthSetting(SwitchCompat swt, AppCompatActivity activity, View v) {
        MyApp.settings.setFourthOption(swt.isChecked());
        MyApp.settings.applySettings(activity);
        if (listener != null) {
            listener.onSecondChanged();
        }
    }

    /**
     * Same shape as the fourth switch, but fires onThirdChanged.
     */
    private void toggleFifthSetting(SwitchCompat swt, AppCompatActivity activity, View v) {
        MyApp.settings.setFifthOption(swt.isChecked());
        MyApp.settings.applySettings(activity);
        if (listener != null) {
            listener.onThirdChanged();
        }
    }

    /**
     * Only the hook call is guarded. A failure while saving or applying propagates, while an
     * exception thrown by the listener's onFirstChanged is dropped.
     */
    private void toggleSixthSetting(SwitchCompat swt, View v) {
        MyApp.settings.setSixthOption(swt.isChecked());
        MyApp.settings.applySettings(getActivity());
        try {
            if (listener != null) {
                listener.onFirstChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as the first switch, but uses the base class's activity instead of a passed
     * one.
     */
    private void toggleSeventhSetting(SwitchCompat swt, View v) {
        try {
            MyApp.settings.setSeventhOption(swt.isChecked());
            MyApp.settings.applySettings(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Opens a numeric size dialog that can be launched from any of four size views.
     */
    private void showSizeDialog(View v) {
        try {
            SizeInputDialog dSize = new SizeInputDialog(getActivity(),
                    new SizeInputDialog.SizeResultListener() {
                        @Override
                        public boolean onValueSet(SizeInputDialog dialog, EzViewOptions.SizeUnit unit, int newValue) {
                            try {
                                // The unit is stored before the value, then both are applied
                                // together. The label is rebuilt from the store, so it reflects
                                // what was saved rather than the raw dialog input.
                                MyApp.settings.setPageMoveMarginType(unit);
                                MyApp.settings.setPageMoveMargin(newValue);
                                MyApp.settings.applySettings(getActivity());
                                refreshLabel(SettingsPage.this);
                                if (getListener(SettingsPage.this) != null) {
                                    getListener(SettingsPage.this).onSecondChanged();
                                }
                            } catch (Exception e) {
                            }
                            // Returns true even when saving failed, because the catch above does
                            // not change the result.
                            return true;
                        }
                    });
            dSize.show();
        } catch (Exception e) {
        }
    }

    private void showThemeDialog(View v) {
        try {
            // The dialog preselects the stored reading direction's index; a choice is saved and the
            // label is then re-read from the store, so it shows what was saved.
            IconChoiceDialog dTheme = new IconChoiceDialog(getActivity(), readerMode,
                    MyApp.settings.getScrollMode().index(),
                    new IconListDialog.SelectionCallback() {
                        @Override
                        public boolean onSelected(int number) {
                            try {
                                // The chosen list position is mapped back with fromIndex, which
                                // matches the index() used to preselect the dialog.
                                ReadingDirection mode = ReadingDirection.fromIndex(number);
                                MyApp.settings.setScrollHorz(mode);
                                MyApp.settings.applySettings(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.theme2_v), R.array.reading_modes, MyApp.settings.getScrollMode().index());
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    });
            dTheme.show();
        } catch (Exception e) {
        }
    }

    /**
     * Offers page-turn methods preselected with the stored method. The chosen number is decoded
     * with fromCode.
     */
    private void showModeDialog(View v) {
        try {
            IconStyleDialog dMode = new IconStyleDialog(getActivity(), readerMode,
                    MyApp.settings.getPageTurnMethod(),
                    new IconListDialog.SelectionCallback() {
                        @Override
                        public boolean onSelected(int number) {
                            try {
                                PageTurnMethod method = PageTurnMethod.fromCode(number);
                                MyApp.settings.setPageMoveMode(method);
                                MyApp.settings.applySettings(getActivity());
                                // Re-reads the stored method so the mode label and the enabled or
                                // dimmed group match the new choice before anything else happens.
                                updateLayoutState();
                                // Picking USER_TOUCH immediately opens the single-tap gesture
                                // settings for image pages, passing along the view that opened
                                // this dialog.
                                if (method == PageTurnMethod.USER_TOUCH) {
                                    triggerImageClick(SettingsPage.this, v);
                                }
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    });
            dMode.show();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the store's gesture screen for image pages and single taps under the current
     * readerMode. Nothing is saved or relabelled here.
     */
    private void openImageViewer(View v) {
        MyApp.settings.openGestureSettings(getActivity(), readerMode,
                PageType.IMAGE, TouchGesture.SINGLE_TAP);
    }

    /**
     * This shows the anim_types list, preselected at the current PageTurnEffect index.
     */
    private void showColorPicker(View v) {
        try {
            SystemBarUtils.showListDialog(v, R.array.anim_types,
                    MyApp.settings.getFileAnimation().getCode(),
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int position) {
                            try {
                                // The list position becomes the effect through fromIndex. The
                                // label below is then set from the stored effect's getCode(), used
                                // as a position in anim_types.
                                PageTurnEffect type = PageTurnEffect.fromIndex(position);
                                MyApp.settings.setAniEffect(type);
                                MyApp.settings.applySettings(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.animation_v), R.array.anim_types, MyApp.settings.getFileAnimation().getCode());
                            } catch (Exception e) {
                                // Any failure while saving or relabelling returns false; the
                                // normal path returns true.
                                return false;
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as the animation list, but for image page effects in page_effects. Here the
     * preselection and the decoding both use codes (getCode and fromCode), so a list position is
     * taken to be the effect's code.
     */
    private void showFontPicker(View v) {
        try {
            SystemBarUtils.showListDialog(v, R.array.page_effects,
                    MyApp.settings.getImagePageAnimation().getCode(),
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int position) {
                            try {
                                PageTurnEffect effect = PageTurnEffect.fromCode(position);
                                MyApp.settings.setImagePageAnimation(effect);
                                MyApp.settings.applySettings(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.page_v), R.array.page_effects, MyApp.settings.getImagePageAnimation().getCode());
                            } catch (Exception e) {
                                return false;
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Preselects by getIndex, decodes the pick with fromIndex, saves and applies it, updates
     * sound_v, then plays the chosen sound as a preview.
     */
    private void showLanguagePicker(View v) {
        try {
            SystemBarUtils.showListDialog(v, R.array.sound_effects,
                    MyApp.settings.getSoundEffect().getIndex(),
                    new AppUtils.ItemSelectListener() {
                        @Override
                        public boolean onItemSelected(int position) {
                            try {
                                SoundEffect code = SoundEffect.fromIndex(position);
                                MyApp.settings.setPageSound(code);
                                MyApp.settings.applySettings(getActivity());
                                AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.sound_v), R.array.sound_effects, MyApp.settings.getSoundEffect().getIndex());
                                // Playback comes last. If it throws, the choice is already saved
                                // and shown, yet false is returned.
                                ImageSettings.play(getActivity(), code);
                            } catch (Exception e) {
                                return false;
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Attaches listeners to each control present in the layout. Every lookup is null-checked, so a
     * layout may leave any of them out. Everything runs in one try, so an exception partway
     * through leaves the later controls without listeners.
     */
    private void bindViews(AppCompatActivity activity) {
        try {
            // Page turn method
            TextView modeV = rootView.findViewById(R.id.mode_v);
            TextView modeV2 = rootView.findViewById(R.id.mode2_v);
            if (modeV != null) {
                // Both mode views open the same dialog. The label text itself is filled in by
                // updateLayoutState, not here.
                modeV.setOnClickListener(v -> showModeDialog(v));
            }
            if (modeV2 != null) {
                modeV2.setOnClickListener(v -> showModeDialog(v));
            }

            // Image Viewer — tap text or icon
            TextView imageV = rootView.findViewById(R.id.image_v);
            TextView iconImageV = rootView.findViewById(R.id.icon_image2);
            if (imageV != null) {
                imageV.setOnClickListener(v -> openImageViewer(v));
            }
            if (iconImageV != null) {
                iconImageV.setOnClickListener(v -> openImageViewer(v));
            }

            // Line settings
            TextView wordsV = rootView.findViewById(R.id.words_v);
            TextView wordsV2 = rootView.findViewById(R.id.words2_v);
            if (wordsV != null) {
                wordsV.setOnClickListener(this::showLineSettings);
            }
            if (wordsV2 != null) {
                wordsV2.setOnClickListener(this::showLineSettings);
            }

            // Size
            TextView sizeV = rootView.findViewById(R.id.size_v);
            // All four size views open the same dialog, but only size2_v receives the formatted
            // value in updateSizeLabel.
            TextView sizeV2 = rootView.findViewById(R.id.size2_v);
            TextView sizeV3 = rootView.findViewById(R.id.size3_v);
            TextView sizeV4 = rootView.findViewById(R.id.size4_v);

            if (sizeV != null) {
                sizeV.setOnClickListener(v -> showSizeDialog(v));
            }
            if (sizeV2 != null) {
                sizeV2.setOnClickListener(v -> showSizeDialog(v));
            }
            if (sizeV3 != null) {
                sizeV3.setOnClickListener(v -> showSizeDialog(v));
            }
            if (sizeV4 != null) {
                sizeV4.setOnClickListener(v -> showSizeDialog(v));
            }

            // Toggle (MyApp.settings.setFirstOption)
            SwitchCompat swt1 = rootView.findViewById(R.id.swt1);
            if (swt1 != null) {
                // Each switch is set from the store before its listener is attached. setChecked
                // does not fire an OnClickListener, so this initial state is not written back or
                // applied.
                swt1.setChecked(MyApp.settings.getFirstOption());
                swt1.setOnClickListener(v -> toggleFirstSetting(swt1, activity, v));
            }

            // Reading direction
            TextView themeV = rootView.findViewById(R.id.theme_v);
            TextView themeV2 = rootView.findViewById(R.id.theme2_v);
            if (themeV != null) {
                themeV.setOnClickListener(v -> showThemeDialog(v));
            }
            if (themeV2 != null) {
                themeV2.setOnClickListener(v -> showThemeDialog(v));
            }

            // Toggle (MyApp.settings.setSecondOption)
            SwitchCompat swt2 = rootView.findViewById(R.id.swt2);
            if (swt2 != null) {
                swt2.setChecked(MyApp.settings.getSecondOption());
                swt2.setOnClickListener(v -> toggleSecondSetting(swt2, v));
            }

            // Toggle (MyApp.settings.setThirdOption)
            SwitchCompat swt3 = rootView.findViewById(R.id.swt3);
            if (swt3 != null) {
                swt3.setChecked(MyApp.settings.getThirdOption());
                swt3.setOnClickListener(v -> toggleThirdSetting(swt3, activity, v));
            }

            //Swt4 - Toggle (MyApp.settings.setFourthOption)
            SwitchCompat swt4 = rootView.findViewById(R.id.swt4);
            if (swt4 != null) {
                swt4.setChecked(MyApp.settings.getFourthOption());
                swt4.setOnClickListener(v -> toggleFourthSetting(swt4, activity, v));
            }

            //Toggle (MyApp.settings.setFifthOption)
            SwitchCompat swt5 = rootView.findViewById(R.id.swt5);
            if (swt5 != null) {
                swt5.setChecked(MyApp.settings.getFifthOption());
                swt5.setOnClickListener(v -> toggleFifthSetting(swt5, activity, v));
            }

            //Swt6 - Toggle (MyApp.settings.setSixthOption)
            SwitchCompat swt6 = rootView.findViewById(R.id.swt6);
            // The sixth switch is not preset here. Its checked state is set only in refresh.
            if (swt6 != null) {
                swt6.setOnClickListener(v -> toggleSixthSetting(swt6, v));
            }

            // Animation type
            TextView animT1 = rootView.findViewById(R.id.animation_t);
            TextView animT2 = rootView.findViewById(R.id.animation_v);
            // The title and value views of each list setting open the same picker.
            if (animT1 != null) {
                animT1.setOnClickListener(v -> showColorPicker(v));
            }
            if (animT2 != null) {
                animT2.setOnClickListener(v -> showColorPicker(v));
            }

            // Page effect
            TextView pageT1 = rootView.findViewById(R.id.page_t);
            TextView pageT2 = rootView.findViewById(R.id.page_v);
            if (pageT1 != null) {
                pageT1.setOnClickListener(v -> showFontPicker(v));
            }
            if (pageT2 != null) {
                pageT2.setOnClickListener(v -> showFontPicker(v));
            }

            //Sound Effect
            TextView soundT1 = rootView.findViewById(R.id.sound_t);
            TextView soundT2 = rootView.findViewById(R.id.sound_v);
            if (soundT1 != null) {
                soundT1.setOnClickListener(v -> showLanguagePicker(v));
            }
            if (soundT2 != null) {
                soundT2.setOnClickListener(v -> showLanguagePicker(v));
            }

            //Toggle (MyApp.settings.setSeventhOption)
            SwitchCompat swt7 = rootView.findViewById(R.id.swt7);
            if (swt7 != null) {
                swt7.setChecked(MyApp.settings.getSeventhOption());
                swt7.setOnClickListener(v -> toggleSeventhSetting(swt7, v));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates the page turn method label and the transparency and enabled state
     * of the layout based on whether the manual "User Touch" mode is active.
     */
    private void updateLayoutState() {
        try {
            PageTurnMethod method = MyApp.settings.getPageTurnMethod();
            // The label is the page_touch_modes entry at the method's code, so codes double as
            // array positions.
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.mode2_v), R.array.page_touch_modes, method.getCode());
            View grView = rootView.findViewById(R.id.gr1_view);
            if (method == PageTurnMethod.USER_TOUCH) {
                // Fully opaque, container and all sub-elements enabled
                AppUtils.setViewAlpha(grView, 1.f);
                AppUtils.setEnabledState(grView, true);
                // The container and each view returned by getAllChildViews get their own call, so
                // the enabled state reaches nested controls as well as the group itself. The list
                // is cast unchecked to List<View>.
                for (View v : (List<View>) AppUtils.getAllChildViews(grView)) {
                    AppUtils.setEnabledState(v, true);
                }
            } else {
                // Dimmed, container and all sub-elements disabled
                AppUtils.setViewAlpha(grView, 0.2f);
                AppUtils.setEnabledState(grView, false);
                for (View v : (List<View>) AppUtils.getAllChildViews(grView)) {
                    AppUtils.setEnabledState(v, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads current size settings from MyApp.settings and pushes the formatted string
     * (e.g., "(50 %)" or "(1200 px)") to the size label.
     */
    private void updateSizeLabel() {
        try {
            // Get unit from settings to append the correct suffix
            String text = String.format(java.util.Locale.getDefault(),
                    "(%d %s)",
                    MyApp.settings.getPageMoveMargin(),
                    MyApp.settings.getPageMoveMarginType() == EzViewOptions.SizeUnit.PERCENT ? "%" : "px");

            // Formatting uses the default locale, so %d follows that locale's digits. Any unit
            // other than PERCENT is shown as px; for example, 30 with a non-percent unit gives
            // "(30 px)". Only size2_v is written.
            TextView viewerSizeT = rootView.findViewById(R.id.size2_v);
            AppUtils.setText(viewerSizeT, text);
        } catch (Exception e) {
        }
    }

    /**
     * Public, and used as a method reference for both words views. Nothing is written to the store
     * or to a label here. On dismiss, the default handling runs first and then the dialog is
     * closed.
     */
    public void showLineSettings(View v) {
        try {
            LineSettingsDialog dLine = new LineSettingsDialog(getActivity(),
                    new LineSettingsDialog.DismissListener() {
                        @Override
                        public void onDismissed(LineSettingsDialog dialog) {
                            super.onDismissed(dialog);
                            dialog.close();
                        }
                    });
            dLine.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void refresh(AppCompatActivity activity) {
        // Copies displayed values back from the store in order: layout state and size label first,
        // then switches 1, 6 and 7, then the reading, animation, page and sound labels. Switches 2
        // to 5 keep whatever bindViews or later clicks gave them. Everything shares one try, so a
        // failure skips the remaining updates.
        try {
            updateLayoutState();
            updateSizeLabel();

            //Toggle (MyApp.settings.setFirstOption)
            SwitchCompat swt1 = rootView.findViewById(R.id.swt1);
            if (swt1 != null) {
                swt1.setChecked(MyApp.settings.getFirstOption());
            }

            // Reading direction
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.theme2_v), R.array.reading_modes, MyApp.settings.getScrollMode().index());

            //Swt6 - Toggle (MyApp.settings.setSixthOption)
            SwitchCompat swt6 = rootView.findViewById(R.id.swt6);
            if (swt6 != null) {
                swt6.setChecked(MyApp.settings.getSixthOption());
            }

            //Animation type
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.animation_v), R.array.anim_types, MyApp.settings.getFileAnimation().getCode());

            // Page effect
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.page_v), R.array.page_effects, MyApp.settings.getImagePageAnimation().getCode());

            //Sound effect
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.sound_v), R.array.sound_effects, MyApp.settings.getSoundEffect().getIndex());

            //Toggle (MyApp.settings.setSeventhOption) — restore switch state
            SwitchCompat swt7 = rootView.findViewById(R.id.swt7);
            if (swt7 != null) {
                swt7.setChecked(MyApp.settings.getSeventhOption());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void applyVisibility(AppCompatActivity activity) {
        // The theme check is outside any try, so a failure there propagates before refresh runs.
        // The icon swaps are guarded, and refresh runs whenever the check returns.
        boolean isLightMode = MyApp.settings.isLightTheme(getActivity());
        if (isLightMode) {
            try {
                TextView text1 = rootView.findViewById(R.id.icon_image2);
                // The same open-in-new drawable goes onto three views: one opens the gesture
                // screen, one opens line settings, and one opens the size dialog.
                AppUtils.setBackgroundResTagged(text1, R.drawable.ic_open_in_new_24px);
                text1 = rootView.findViewById(R.id.words2_v);
                AppUtils.setBackgroundResTagged(text1, R.drawable.ic_open_in_new_24px);
                text1 = rootView.findViewById(R.id.size3_v);
                AppUtils.setBackgroundResTagged(text1, R.drawable.ic_open_in_new_24px);
            } catch (Exception e) {
            }
        }
        refresh(activity);
    }

    // Static helpers used by the anonymous callbacks
    private static SettingsListener getListener(SettingsPage page) {
        // Gives the anonymous size callback the listener, which may be null; the caller checks
        // before firing onSecondChanged.
        return page.listener;
    }

    private static void triggerImageClick(SettingsPage page, View v) {
        // Called after USER_TOUCH is picked, with the view that opened the mode dialog.
        page.openImageViewer(v);
    }

    private static void refreshLabel(SettingsPage page) {
        // Rebuilds size2_v after the size dialog stores a new unit and value.
        page.updateSizeLabel();
    }
}
