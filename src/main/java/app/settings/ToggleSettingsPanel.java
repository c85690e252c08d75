/*
 * Binds a settings panel's image-page display options to the shared MyApp.controller store and
 * keeps the panel's views in step with it. Tapping an option's control or its label runs one
 * toggle method, which flips that option's flag for PageType.IMAGE, saves the store, redraws the
 * panel and then reports the re-read value to the ChangeListener. A master checkbox and a seek bar
 * set whether auto-crop is on and at what level. refreshToggles re-reads every flag into each
 * option's control and hotspot, and after a user change it warns when more than one text-art
 * rendering is on. Constructing the panel binds all listeners once, and refresh re-syncs the views
 * whenever the host asks.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ChannelSettingsDialog;

import app.config.AppUtils;

import app.viewer.MessageDispatcher;

import app.image.AutoCrop;

import app.reader.settings.LogFilter;
import app.reader.settings.PageType;

/**
 * Holds no view state of its own: every checked or selected flag it draws is read back from
 * MyApp.controller, so the store stays the single source of truth.
 */
public class ToggleSettingsPanel extends SettingsPanelBase {
    /**
     * Callback listener for receiving setting change events.
     */
    public abstract static class SettingsCallbackBase extends ChangeListener {
    }

    /**
     * May be null. Each use copies it to a local and checks it before calling, and it is also
     * handed to the channel dialog so changes made there reach the same receiver.
     */
    private final ChangeListener listener;

    /**
     * rootView, used throughout, comes from the base class, so the views can be looked up as soon
     * as the super call returns.
     */
    public ToggleSettingsPanel(AppCompatActivity ctx, boolean bAlwaysVisible, ViewGroup containerId, SettingsPanelBase.ChangeListener l) {
        super(ctx, bAlwaysVisible, containerId, l);
        this.listener = l;

        // Binding syncs only the auto-crop controls and the preview link. The option controls get
        // their checked state on the first refresh or toggle, not here.
        bindViews(ctx);
    }

    /**
     * Each option has a control and a label that are bound to separate handlers calling the same
     * toggle, so a tap on either flips the setting exactly once.
     */
    private void onClickOptionNButton(AppCompatActivity context, View v) {
        toggleDark(context);
    }

    private void onClickOptionNLabel(AppCompatActivity context, View v) {
        toggleDark(context);
    }

    private void onClickOptionOButton(AppCompatActivity context, View v) {
        toggleDarkMore(context);
    }

    private void onClickOptionOLabel(AppCompatActivity context, View v) {
        toggleDarkMore(context);
    }

    private void onClickOptionPButton(AppCompatActivity context, View v) {
        toggleGamma(context);
    }

    private void onClickOptionPLabel(AppCompatActivity context, View v) {
        toggleGamma(context);
    }

    private void onClickOptionKButton(AppCompatActivity context, View v) {
        toggleBold(context);
    }

    private void onClickOptionKLabel(AppCompatActivity context, View v) {
        toggleBold(context);
    }

    private void onClickOptionLButton(AppCompatActivity context, View v) {
        toggleBoldMore(context);
    }

    private void onClickOptionLLabel(AppCompatActivity context, View v) {
        toggleBoldMore(context);
    }

    private void onClickOptionTButton(AppCompatActivity context, View v) {
        toggleSharp(context);
    }

    private void onClickOptionTLabel(AppCompatActivity context, View v) {
        toggleSharp(context);
    }

    private void onClickOptionIButton(AppCompatActivity context, View v) {
        toggleBlur(context);
    }

    private void onClickOptionILabel(AppCompatActivity context, View v) {
        toggleBlur(context);
    }

    private void onClickOptionJButton(AppCompatActivity context, View v) {
        toggleBlurMore(context);
    }

    private void onClickOptionJLabel(AppCompatActivity context, View v) {
        toggleBlurMore(context);
    }

    private void onClickOptionMButton(AppCompatActivity context, View v) {
        toggleContrast(context);
    }

    private void onClickOptionMLabel(AppCompatActivity context, View v) {
        toggleContrast(context);
    }

    private void onClickOptionYButton(AppCompatActivity context, View v) {
        toggleTextArtNormal(context);
    }

    private void onClickOptionYLabel(AppCompatActivity context, View v) {
        toggleTextArtNormal(context);
    }

    private void onClickOptionWButton(AppCompatActivity context, View v) {
        toggleTextArtMore(context);
    }

    private void onClickOptionWLabel(AppCompatActivity context, View v) {
        toggleTextArtMore(context);
    }

    private void onClickOptionA6Button(AppCompatActivity context, View v) {
        toggleTextArtUltra(context);
    }

    private void onClickOptionA6Label(AppCompatActivity context, View v) {
        toggleTextArtUltra(context);
    }

    private void onClickOptionB6Button(AppCompatActivity context, View v) {
        toggleTextArtUltraColor(context);
    }

    private void onClickOptionB6Label(AppCompatActivity context, View v) {
        toggleTextArtUltraColor(context);
    }

    private void onClickOptionUButton(AppCompatActivity context, View v) {
        toggleTextArtLow(context);
    }

    private void onClickOptionULabel(AppCompatActivity context, View v) {
        toggleTextArtLow(context);
    }

    private void onClickOptionZButton(AppCompatActivity context, View v) {
        toggleTextArtNormalColor(context);
    }

    private void onClickOptionZLabel(AppCompatActivity context, View v) {
        toggleTextArtNormalColor(context);
    }

    private void onClickOptionXButton(AppCompatActivity context, View v) {
        toggleTextArtMoreColor(context);
    }

    private void onClickOptionXLabel(AppCompatActivity context, View v) {
        toggleTextArtMoreColor(context);
    }

    private void onClickOptionVButton(AppCompatActivity context, View v) {
        toggleTextArtLowColor(context);
    }

    private void onClickOptionVLabel(AppCompatActivity context, View v) {
        toggleTextArtLowColor(context);
    }

    private void onClickOptionRButton(AppCompatActivity context, View v) {
        toggleInvert(context);
    }

    private void onClickOptionRLabel(AppCompatActivity context, View v) {
        toggleInvert(context);
    }

    private void onClickOptionQButton(AppCompatActivity context, View v) {
        toggleGray(context);
    }

    private void onClickOptionQLabel(AppCompatActivity context, View v) {
        toggleGray(context);
    }

    private void onClickOptionSButton(AppCompatActivity context, View v) {
        toggleSepia(context);
    }

    private void onClickOptionSLabel(AppCompatActivity context, View v) {
        toggleSepia(context);
    }

    /**
     * The checkbox has already switched state when its click listener runs, so isChecked() is the
     * value the user just chose. That value is saved first and the controls are redrawn after, so
     * the seek bar's enabled state follows the new setting.
     */
    private void onMasterCheckClick(AppCompatCheckBox chk, View v) {
        try {
            // A null or finishing activity leaves the stored setting untouched.
            if (!canChangeAutoCrop(getActivity())) {
                return;
            }

            // Only the on/off flag changes here. The stored level stays as it was, so turning
            // auto-crop back on restores the last level.
            MyApp.controller.setAutoCropEnabled(chk.isChecked());
            MyApp.controller.save(getActivity());

            refreshToggles(getActivity(), true);

            // The listener receives the stored level rather than the checkbox state. If no level
            // was ever stored it receives AutoCrop.NONE even while auto-crop is switched on.
            AutoCrop auto = getImageAutoCrop();
            ChangeListener l = this.listener;
            if (l != null) {
                l.onAutoCropChanged(auto);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every toggle follows the same order: read the current flag, store its negation, save, redraw
     * the whole panel with the conflict warning allowed, and then notify. Any exception ends the
     * sequence where it occurs, so the listener is not told about a change that failed part way.
     */
    private void toggleBlur(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isBlur(PageType.IMAGE);
            MyApp.controller.setBlur(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                // The value is re-read from the store rather than passed as !cur, so the listener
                // hears what the controller actually kept. Example: cur false, setBlur(true), and
                // onBlurChanged then receives isBlur = true.
                l.onBlurChanged(MyApp.controller.isBlur(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This flag is separate from the plain blur flag, and the two can be on together; nothing here
     * clears the other one.
     */
    private void toggleBlurMore(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isBlurMore(PageType.IMAGE);
            MyApp.controller.setBlurMore(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onBlurMoreChanged(MyApp.controller.isBlurMore(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same read, negate, save, redraw, notify sequence, applied to the dark flag through
     * setDarkMode.
     */
    private void toggleDark(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isDark(PageType.IMAGE);
            MyApp.controller.setDarkMode(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onDarkChanged(MyApp.controller.isDark(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The setter is setDarkMoreFlag while the getter is isDarkMore; both act on the same flag, as
     * the read-back after saving shows.
     */
    private void toggleDarkMore(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isDarkMore(PageType.IMAGE);
            MyApp.controller.setDarkMoreFlag(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onDarkMoreChanged(MyApp.controller.isDarkMore(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleGamma(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isGamma(PageType.IMAGE);
            MyApp.controller.setGammaMode(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onGammaChanged(MyApp.controller.isGamma(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Of all the toggles, only bold, bold-more, sharp and invert check canToggleOption. When the
     * activity is null or finishing, the flag is not touched at all.
     */
    private void toggleBold(AppCompatActivity context) {
        try {
            if (!canToggleOption(context)) {
                return;
            }

            boolean cur = MyApp.controller.isBold(PageType.IMAGE);
            MyApp.controller.setBoldText(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onBoldChanged(MyApp.controller.isBold(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Like toggleBold, this refuses to change anything for a null or finishing activity.
     */
    private void toggleBoldMore(AppCompatActivity context) {
        try {
            if (!canToggleOption(context)) {
                return;
            }

            boolean cur = MyApp.controller.isBoldMore(PageType.IMAGE);
            MyApp.controller.setBoldMore(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onBoldMoreChanged(MyApp.controller.isBoldMore(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the contrast flag through isContrastEnabled and writes it through setContrast; the
     * same getter feeds the redraw and the listener.
     */
    private void toggleContrast(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isContrastEnabled(PageType.IMAGE);
            MyApp.controller.setContrast(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onContrastChanged(MyApp.controller.isContrastEnabled(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gray is one flag among several that can be on at once. Turning it on does not clear sepia or
     * any text-art mode.
     */
    private void toggleGray(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isGrayEnabled(PageType.IMAGE);
            MyApp.controller.setGrayMode(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onGrayChanged(MyApp.controller.isGrayEnabled(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Here the activity check sits outside the try. That check only tests for null and
     * isFinishing, so moving it inside would not change the result.
     */
    private void toggleInvert(AppCompatActivity context) {
        if (!canToggleOption(context)) {
            return;
        }

        try {
            boolean cur = MyApp.controller.isInverted(PageType.IMAGE);
            MyApp.controller.setInvert(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onInvertChanged(MyApp.controller.isInverted(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sepia follows the unguarded pattern, so a finishing activity still gets the change saved.
     */
    private void toggleSepia(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isSepiaEnabled(PageType.IMAGE);
            MyApp.controller.setSepia(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onSepiaChanged(MyApp.controller.isSepiaEnabled(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Guarded like bold: no change for a null or finishing activity.
     */
    private void toggleSharp(AppCompatActivity context) {
        try {
            if (!canToggleOption(context)) {
                return;
            }

            boolean cur = MyApp.controller.isSharpEnabled(PageType.IMAGE);
            MyApp.controller.setSharp(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onSharpChanged(MyApp.controller.isSharpEnabled(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The eight text-art toggles (gray or colour at low, more, normal and ultra) switch only their
     * own flag. Turning one on leaves the others as they are, and the redraw that follows raises
     * the conflict warning when two or more end up on.
     */
    private void toggleTextArtLow(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isGrayLow(PageType.IMAGE);
            MyApp.controller.setGrayLow(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtLowChanged(MyApp.controller.isGrayLow(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This is the colour counterpart of toggleTextArtLow, kept in a separate flag.
     */
    private void toggleTextArtLowColor(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isColorLow(PageType.IMAGE);
            MyApp.controller.setColorLow(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtLowColorChanged(MyApp.controller.isColorLow(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleTextArtMore(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isGrayHigh(PageType.IMAGE);
            MyApp.controller.setGrayHigh(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtMoreChanged(MyApp.controller.isGrayHigh(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Note the asymmetric pair: it reads isColorHigh and writes setHighColor.
     */
    private void toggleTextArtMoreColor(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isColorHigh(PageType.IMAGE);
            MyApp.controller.setHighColor(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtMoreColorChanged(MyApp.controller.isColorHigh(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gray normal text-art is bound to the setting_y control and label.
     */
    private void toggleTextArtNormal(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isGrayNormal(PageType.IMAGE);
            MyApp.controller.setGrayNormal(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtNormalChanged(MyApp.controller.isGrayNormal(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleTextArtNormalColor(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isColorNormal(PageType.IMAGE);
            MyApp.controller.setColorNormal(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtNormalColorChanged(MyApp.controller.isColorNormal(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleTextArtUltra(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isGrayUltra(PageType.IMAGE);
            MyApp.controller.setGrayUltra(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtUltraChanged(MyApp.controller.isGrayUltra(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Colour ultra is read with isColorUltra and written with setUltraColor; it is bound to the
     * setting_b6 views.
     */
    private void toggleTextArtUltraColor(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isColorUltra(PageType.IMAGE);
            MyApp.controller.setUltraColor(PageType.IMAGE, !cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onTextArtUltraColorChanged(MyApp.controller.isColorUltra(PageType.IMAGE));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An outside refresh passes false, so redrawing never raises the conflict warning. Only a
     * change the user makes through a toggle or the master checkbox can do that.
     */
    @Override
    public void refresh(AppCompatActivity ctx) {
        refreshToggles(ctx, false);
    }

    /**
     * Static so it can serve as the channel dialog's completion callback. It marks the preview
     * link as selected when any colour channel effect is on for images.
     */
    private static void refreshSelected(View view) {
        try {
            view.setSelected(isChannelEnabled());
        } catch (Exception ignored) {
        }
    }

    /**
     * The dialog gets the same listener as the toggles, and its callback re-marks the preview link
     * once the dialog reports back.
     */
    private void showImagePreview(View v, View clicked) {
        try {
            new ChannelSettingsDialog(getActivity(), PageType.IMAGE, listener, () -> refreshSelected(v)).showDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * syncControls runs before the seek bar listener is attached, so setting the initial progress
     * cannot trigger a store write. Any exception stops binding for every control after the point
     * where it was thrown.
     */
    private void bindViews(AppCompatActivity context) {
        try {
            syncControls();

            // The cast expects the layout's setting_auto view to be an AppCompatCheckBox. A
            // missing view is skipped, but a view of another type throws and the outer catch ends
            // binding.
            AppCompatCheckBox masterAutoCheck = (AppCompatCheckBox) rootView.findViewById(R.id.setting_auto);
            if (masterAutoCheck != null) {
                masterAutoCheck.setOnClickListener(v -> onMasterCheckClick(masterAutoCheck, v));
            }

            // Only the progress callback does any work; start and stop of tracking are ignored.
            AppCompatSeekBar autoSeek = (AppCompatSeekBar) rootView.findViewById(R.id.setting_auto_seek);
            if (autoSeek != null) {
                autoSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Progress set by code, as syncControls does on every redraw, arrives with
                        // fromUser false and is ignored. Without this check, every refresh would
                        // write the level back to the store.
                        if (!fromUser) {
                            return;
                        }

                        if (!canChangeAutoCrop(getActivity())) {
                            return;
                        }

                        // Bar positions 0 to 4 become levels 1 to 5. Example: progress 2 gives
                        // AutoCrop.fromLevel(3).
                        AutoCrop p = AutoCrop.fromLevel(progress + 1);
                        // While the master switch is off, any movement of the bar stores NONE
                        // instead of the chosen level.
                        if (!MyApp.controller.isAutoCropEnabled()) {
                            p = AutoCrop.NONE;
                        }

                        MyApp.controller.setImageAutoCropType(p);
                        MyApp.controller.save(getActivity());
                        ChangeListener l = listener;
                        // A NONE level is saved but never announced, so the listener hears only
                        // real levels.
                        if (p != AutoCrop.NONE && l != null) {
                            l.onAutoCropChanged(p);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
            }

            // The handler, not the local variable name, decides which setting changes: setting_r
            // and setting_r_label both flip invert. Either view may be absent from the layout and
            // is then skipped.
            View crop = rootView.findViewById(R.id.setting_r);
            View cropLabel = rootView.findViewById(R.id.setting_r_label);
            if (crop != null) {
                crop.setOnClickListener(v -> onClickOptionRButton(context, v));
            }
            if (cropLabel != null) {
                cropLabel.setOnClickListener(v -> onClickOptionRLabel(context, v));
            }

            // setting_q and its label flip the gray flag.
            View grey = rootView.findViewById(R.id.setting_q);
            View greyLabel = rootView.findViewById(R.id.setting_q_label);
            if (grey != null) {
                grey.setOnClickListener(v -> onClickOptionQButton(context, v));
            }
            if (greyLabel != null) {
                greyLabel.setOnClickListener(v -> onClickOptionQLabel(context, v));
            }

            // setting_s and its label flip sepia.
            View discardSmall = rootView.findViewById(R.id.setting_s);
            View discardSmallLabel = rootView.findViewById(R.id.setting_s_label);
            if (discardSmall != null) {
                discardSmall.setOnClickListener(v -> onClickOptionSButton(context, v));
            }
            if (discardSmallLabel != null) {
                discardSmallLabel.setOnClickListener(v -> onClickOptionSLabel(context, v));
            }

            // setting_n and its label flip dark.
            View alwaysAutoCrop = rootView.findViewById(R.id.setting_n);
            View alwaysAutoCropLabel = rootView.findViewById(R.id.setting_n_label);
            if (alwaysAutoCrop != null) {
                alwaysAutoCrop.setOnClickListener(v -> onClickOptionNButton(context, v));
            }
            if (alwaysAutoCropLabel != null) {
                alwaysAutoCropLabel.setOnClickListener(v -> onClickOptionNLabel(context, v));
            }

            // setting_o and its label flip dark-more.
            View autoSplit = rootView.findViewById(R.id.setting_o);
            View autoSplitLabel = rootView.findViewById(R.id.setting_o_label);
            if (autoSplit != null) {
                autoSplit.setOnClickListener(v -> onClickOptionOButton(context, v));
            }
            if (autoSplitLabel != null) {
                autoSplitLabel.setOnClickListener(v -> onClickOptionOLabel(context, v));
            }

            // setting_p and its label flip gamma.
            View splitLeftRight = rootView.findViewById(R.id.setting_p);
            View splitLeftRightLabel = rootView.findViewById(R.id.setting_p_label);
            if (splitLeftRight != null) {
                splitLeftRight.setOnClickListener(v -> onClickOptionPButton(context, v));
            }
            if (splitLeftRightLabel != null) {
                splitLeftRightLabel.setOnClickListener(v -> onClickOptionPLabel(context, v));
            }

            // setting_k and its label flip bold, a toggle guarded by the activity check.
            View kindle = rootView.findViewById(R.id.setting_k);
            View kindleLabel = rootView.findViewById(R.id.setting_k_label);
            if (kindle != null) {
                kindle.setOnClickListener(v -> onClickOptionKButton(context, v));
            }
            if (kindleLabel != null) {
                kindleLabel.setOnClickListener(v -> onClickOptionKLabel(context, v));
            }

            // setting_l and its label flip bold-more, which is also guarded.
            View oneColumn = rootView.findViewById(R.id.setting_l);
            View oneColumnLabel = rootView.findViewById(R.id.setting_l_label);
            if (oneColumn != null) {
                oneColumn.setOnClickListener(v -> onClickOptionLButton(context, v));
            }
            if (oneColumnLabel != null) {
                oneColumnLabel.setOnClickListener(v -> onClickOptionLLabel(context, v));
            }

            // setting_t and its label flip sharp, which is also guarded.
            View singleColumn = rootView.findViewById(R.id.setting_t);
            View singleColumnLabel = rootView.findViewById(R.id.setting_t_label);
            if (singleColumn != null) {
                singleColumn.setOnClickListener(v -> onClickOptionTButton(context, v));
            }
            if (singleColumnLabel != null) {
                singleColumnLabel.setOnClickListener(v -> onClickOptionTLabel(context, v));
            }

            // setting_i and its label flip blur.
            View darkMode = rootView.findViewById(R.id.setting_i);
            View darkModeLabel = rootView.findViewById(R.id.setting_i_label);
            if (darkMode != null) {
                darkMode.setOnClickListener(v -> onClickOptionIButton(context, v));
            }
            if (darkModeLabel != null) {
                darkModeLabel.setOnClickListener(v -> onClickOptionILabel(context, v));
            }

            // setting_j and its label flip blur-more.
            View darkModeForceDark = rootView.findViewById(R.id.setting_j);
            View darkModeForceDarkLabel = rootView.findViewById(R.id.setting_j_label);
            if (darkModeForceDark != null) {
                darkModeForceDark.setOnClickListener(v -> onClickOptionJButton(context, v));
            }
            if (darkModeForceDarkLabel != null) {
                darkModeForceDarkLabel.setOnClickListener(v -> onClickOptionJLabel(context, v));
            }

            // setting_m and its label flip contrast.
            View mDeviceLimit = rootView.findViewById(R.id.setting_m);
            View mDeviceLimitLabel = rootView.findViewById(R.id.setting_m_label);
            if (mDeviceLimit != null) {
                mDeviceLimit.setOnClickListener(v -> onClickOptionMButton(context, v));
            }
            if (mDeviceLimitLabel != null) {
                mDeviceLimitLabel.setOnClickListener(v -> onClickOptionMLabel(context, v));
            }

            // setting_y and its label flip gray normal text-art.
            View autoContrastAndLevels = rootView.findViewById(R.id.setting_y);
            View autoContrastAndLevelsLabel = rootView.findViewById(R.id.setting_y_label);
            if (autoContrastAndLevels != null) {
                autoContrastAndLevels.setOnClickListener(v -> onClickOptionYButton(context, v));
            }
            if (autoContrastAndLevelsLabel != null) {
                autoContrastAndLevelsLabel.setOnClickListener(v -> onClickOptionYLabel(context, v));
            }

            // setting_w and its label flip gray more text-art through isGrayHigh.
            View hDPI = rootView.findViewById(R.id.setting_w);
            View hDPILabel = rootView.findViewById(R.id.setting_w_label);
            if (hDPI != null) {
                hDPI.setOnClickListener(v -> onClickOptionWButton(context, v));
            }
            if (hDPILabel != null) {
                hDPILabel.setOnClickListener(v -> onClickOptionWLabel(context, v));
            }

            // setting_a6 and its label flip gray ultra text-art.
            View errorLogging = rootView.findViewById(R.id.setting_a6);
            View errorLoggingLabel = rootView.findViewById(R.id.setting_a6_label);
            if (errorLogging != null) {
                errorLogging.setOnClickListener(v -> onClickOptionA6Button(context, v));
            }
            if (errorLoggingLabel != null) {
                errorLoggingLabel.setOnClickListener(v -> onClickOptionA6Label(context, v));
            }

            // setting_u and its label flip gray low text-art.
            View contrastBoost = rootView.findViewById(R.id.setting_u);
            View contrastBoostLabel = rootView.findViewById(R.id.setting_u_label);
            if (contrastBoost != null) {
                contrastBoost.setOnClickListener(v -> onClickOptionUButton(context, v));
            }
            if (contrastBoostLabel != null) {
                contrastBoostLabel.setOnClickListener(v -> onClickOptionULabel(context, v));
            }

            // setting_z and its label flip colour normal text-art.
            View isZoom = rootView.findViewById(R.id.setting_z);
            View isZoomLabel = rootView.findViewById(R.id.setting_z_label);
            if (isZoom != null) {
                isZoom.setOnClickListener(v -> onClickOptionZButton(context, v));
            }
            if (isZoomLabel != null) {
                isZoomLabel.setOnClickListener(v -> onClickOptionZLabel(context, v));
            }

            // setting_x and its label flip colour more text-art.
            View smartKindleLandscapeSplit = rootView.findViewById(R.id.setting_x);
            View smartKindleLandscapeSplitLabel = rootView.findViewById(R.id.setting_x_label);
            if (smartKindleLandscapeSplit != null) {
                smartKindleLandscapeSplit.setOnClickListener(v -> onClickOptionXButton(context, v));
            }
            if (smartKindleLandscapeSplitLabel != null) {
                smartKindleLandscapeSplitLabel.setOnClickListener(v -> onClickOptionXLabel(context, v));
            }

            // setting_b6 and its label flip colour ultra text-art.
            View storeMouseClickOffset = rootView.findViewById(R.id.setting_b6);
            View storeMouseClickOffsetLabel = rootView.findViewById(R.id.setting_b6_label);
            if (storeMouseClickOffset != null) {
                storeMouseClickOffset.setOnClickListener(v -> onClickOptionB6Button(context, v));
            }
            if (storeMouseClickOffsetLabel != null) {
                storeMouseClickOffsetLabel.setOnClickListener(v -> onClickOptionB6Label(context, v));
            }

            // setting_v and its label flip colour low text-art, the last of the eight text-art
            // options.
            View preferencesImage = rootView.findViewById(R.id.setting_v);
            View preferencesImageLabel = rootView.findViewById(R.id.setting_v_label);
            if (preferencesImage != null) {
                preferencesImage.setOnClickListener(v -> onClickOptionVButton(context, v));
            }
            if (preferencesImageLabel != null) {
                preferencesImageLabel.setOnClickListener(v -> onClickOptionVLabel(context, v));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every option is drawn twice from the same getter: on its control, through setOptionChecked,
     * and on its hotspot view with the _hotspot id. A new option needs both ids here as well as a
     * binding in bindViews. Unlike bindViews, this has no try, so an exception thrown here reaches
     * the caller's catch.
     */
    private void refreshToggles(AppCompatActivity context, boolean bShowAdvancedOptionsWarning) {
        // Auto-crop controls are re-synced first, so a master checkbox change also updates the
        // seek bar's enabled state and position in the same pass.
        syncControls();

        setOptionChecked(R.id.setting_r, MyApp.controller.isInverted(PageType.IMAGE));
        setOptionIndicator(R.id.setting_r_hotspot, MyApp.controller.isInverted(PageType.IMAGE));

        setOptionChecked(R.id.setting_q, MyApp.controller.isGrayEnabled(PageType.IMAGE));
        setOptionIndicator(R.id.setting_q_hotspot, MyApp.controller.isGrayEnabled(PageType.IMAGE));

        setOptionChecked(R.id.setting_s, MyApp.controller.isSepiaEnabled(PageType.IMAGE));
        setOptionIndicator(R.id.setting_s_hotspot, MyApp.controller.isSepiaEnabled(PageType.IMAGE));

        setOptionChecked(R.id.setting_t, MyApp.controller.isSharpEnabled(PageType.IMAGE));
        setOptionIndicator(R.id.setting_t_hotspot, MyApp.controller.isSharpEnabled(PageType.IMAGE));

        setOptionChecked(R.id.setting_k, MyApp.controller.isBold(PageType.IMAGE));
        setOptionIndicator(R.id.setting_k_hotspot, MyApp.controller.isBold(PageType.IMAGE));

        setOptionChecked(R.id.setting_l, MyApp.controller.isBoldMore(PageType.IMAGE));
        setOptionIndicator(R.id.setting_l_hotspot, MyApp.controller.isBoldMore(PageType.IMAGE));

        setOptionChecked(R.id.setting_n, MyApp.controller.isDark(PageType.IMAGE));
        setOptionIndicator(R.id.setting_n_hotspot, MyApp.controller.isDark(PageType.IMAGE));

        setOptionChecked(R.id.setting_o, MyApp.controller.isDarkMore(PageType.IMAGE));
        setOptionIndicator(R.id.setting_o_hotspot, MyApp.controller.isDarkMore(PageType.IMAGE));

        setOptionChecked(R.id.setting_i, MyApp.controller.isBlur(PageType.IMAGE));
        setOptionIndicator(R.id.setting_i_hotspot, MyApp.controller.isBlur(PageType.IMAGE));

        setOptionChecked(R.id.setting_j, MyApp.controller.isBlurMore(PageType.IMAGE));
        setOptionIndicator(R.id.setting_j_hotspot, MyApp.controller.isBlurMore(PageType.IMAGE));

        setOptionChecked(R.id.setting_p, MyApp.controller.isGamma(PageType.IMAGE));
        setOptionIndicator(R.id.setting_p_hotspot, MyApp.controller.isGamma(PageType.IMAGE));

        setOptionChecked(R.id.setting_m, MyApp.controller.isContrastEnabled(PageType.IMAGE));
        setOptionIndicator(R.id.setting_m_hotspot, MyApp.controller.isContrastEnabled(PageType.IMAGE));

        setOptionChecked(R.id.setting_y, MyApp.controller.isGrayNormal(PageType.IMAGE));
        setOptionIndicator(R.id.setting_y_hotspot, MyApp.controller.isGrayNormal(PageType.IMAGE));

        setOptionChecked(R.id.setting_w, MyApp.controller.isGrayHigh(PageType.IMAGE));
        setOptionIndicator(R.id.setting_w_hotspot, MyApp.controller.isGrayHigh(PageType.IMAGE));

        setOptionChecked(R.id.setting_a6, MyApp.controller.isGrayUltra(PageType.IMAGE));
        setOptionIndicator(R.id.setting_a6_hotspot, MyApp.controller.isGrayUltra(PageType.IMAGE));

        setOptionChecked(R.id.setting_u, MyApp.controller.isGrayLow(PageType.IMAGE));
        setOptionIndicator(R.id.setting_u_hotspot, MyApp.controller.isGrayLow(PageType.IMAGE));

        setOptionChecked(R.id.setting_z, MyApp.controller.isColorNormal(PageType.IMAGE));
        setOptionIndicator(R.id.setting_z_hotspot, MyApp.controller.isColorNormal(PageType.IMAGE));

        setOptionChecked(R.id.setting_x, MyApp.controller.isColorHigh(PageType.IMAGE));
        setOptionIndicator(R.id.setting_x_hotspot, MyApp.controller.isColorHigh(PageType.IMAGE));

        setOptionChecked(R.id.setting_b6, MyApp.controller.isColorUltra(PageType.IMAGE));
        setOptionIndicator(R.id.setting_b6_hotspot, MyApp.controller.isColorUltra(PageType.IMAGE));

        setOptionChecked(R.id.setting_v, MyApp.controller.isColorLow(PageType.IMAGE));
        setOptionIndicator(R.id.setting_v_hotspot, MyApp.controller.isColorLow(PageType.IMAGE));

        // The warning needs three things: a user-made change, a non-null activity, and more than
        // one text-art mode on. Example: gray low on, then colour high toggled on, gives a count
        // of 2 and the message appears; toggling one of them off again shows nothing.
        if (context != null && bShowAdvancedOptionsWarning && hasOptionConflict()) {
            // The message is shown at LogFilter.ERROR and is looked up by its numeric string
            // resource id through the application context.
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, 2131821706);
        }
    }

    /**
     * Writes stored state into the views only; nothing here saves to the store. Its progress
     * update reaches the seek bar listener with fromUser false.
     */
    private void syncControls() {
        try {
            boolean enabled = MyApp.controller.isAutoCropEnabled();
            AutoCrop autoCrop = getImageAutoCrop();
            // A switched-on auto-crop with no stored level is drawn at the lowest level, while the
            // store still holds NONE. Example: enabled true and NONE stored, so the bar shows
            // position 0.
            if (autoCrop == AutoCrop.NONE && enabled) {
                autoCrop = AutoCrop.LEVEL_1;
            }

            AppCompatCheckBox masterAutoCheck = (AppCompatCheckBox) rootView.findViewById(R.id.setting_auto);
            if (masterAutoCheck != null) {
                masterAutoCheck.setChecked(enabled);
            }

            AppCompatSeekBar autoSeek = (AppCompatSeekBar) rootView.findViewById(R.id.setting_auto_seek);
            if (autoSeek != null) {
                AppUtils.setEnabledState(autoSeek, enabled);
                // A maximum of 4 gives five positions, 0 to 4, matching levels 1 to 5 through the
                // same level minus 1 offset the progress handler adds back.
                autoSeek.setMax(5 - 1);
                // Any level outside 1 to 5 is clamped onto the bar. A level of 7 gives 6, clamped
                // to 4; a level of 0 gives -1, clamped to 0.
                int progress = autoCrop.getLevel() - 1;
                if (progress > autoSeek.getMax()) {
                    progress = autoSeek.getMax();
                }
                if (progress < 0) {
                    progress = 0;
                }
                autoSeek.setProgress(progress);
            }

            View previewLink = rootView.findViewById(R.id.text_channel_preview);
            if (previewLink != null) {
                previewLink.setSelected(isChannelEnabled());
                // The click listener is set again on every sync, replacing the previous one, so
                // repeated refreshes do not stack dialogs.
                previewLink.setOnClickListener(v -> showImagePreview(previewLink, v));
            }
        } catch (Exception ignored) {
        }
    }

    /** The image viewer's stored auto-crop level (the key setImageAutoCropType writes). */
    private static AutoCrop getImageAutoCrop() {
        return AutoCrop.fromName(MyApp.controller.getImageAutoCropLevel().name());
    }

    /** Whether one of the colour channel effects the channel dialog sets is on for images. */
    private static boolean isChannelEnabled() {
        // The checks stop at the first effect that is on. The five getters listed here are the
        // whole test for the preview link's selected state.
        return MyApp.controller.isColorBright(PageType.IMAGE)
                || MyApp.controller.isSaturationEffect(PageType.IMAGE)
                || MyApp.controller.isColorContrast(PageType.IMAGE)
                || MyApp.controller.isHueEffect(PageType.IMAGE)
                || MyApp.controller.isSharpEffect(PageType.IMAGE);
    }

    /**
     * The text-art renderings (low, more, normal, ultra; gray or colour) each replace the whole
     * picture, so only one of them can be shown: two or more on at once is a conflict.
     */
    private static boolean hasOptionConflict() {
        boolean[] on = {
                MyApp.controller.isGrayLow(PageType.IMAGE), MyApp.controller.isColorLow(PageType.IMAGE),
                MyApp.controller.isGrayHigh(PageType.IMAGE), MyApp.controller.isColorHigh(PageType.IMAGE),
                MyApp.controller.isGrayNormal(PageType.IMAGE), MyApp.controller.isColorNormal(PageType.IMAGE),
                MyApp.controller.isGrayUltra(PageType.IMAGE), MyApp.controller.isColorUltra(PageType.IMAGE)};
        // Example: only colour normal on gives a count of 1 and false; gray low plus gray ultra
        // gives 2 and true; all off gives 0 and false.
        int count = 0;
        for (boolean b : on) if (b) count++;
        return count > 1;
    }

    /** A change is made only for a screen that is still shown. */
    private static boolean canToggleOption(AppCompatActivity context) {
        return context != null && !context.isFinishing();
    }

    /**
     * Both the master checkbox and the seek bar use this. A null or finishing activity blocks
     * auto-crop changes, the same rule as the guarded toggles.
     */
    private static boolean canChangeAutoCrop(AppCompatActivity context) {
        return canToggleOption(context);
    }

    /** The option's control shows the value as its checked state (selected when not checkable). */
    private void setOptionChecked(int id, boolean value) {
        View v = rootView.findViewById(id);
        // A Checkable such as a checkbox or switch shows the value through its checked state; any
        // other view uses the selected state instead.
        if (v instanceof Checkable) ((Checkable) v).setChecked(value);
        else if (v != null) v.setSelected(value);
    }

    /** The option's hotspot shows the value as its selected state. */
    private void setOptionIndicator(int id, boolean value) {
        View v = rootView.findViewById(id);
        if (v != null) v.setSelected(value);
    }
}
