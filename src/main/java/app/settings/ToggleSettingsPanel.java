package app.settings;

import android.view.View;
import android.view.ViewGroup;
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
 * Settings panel of on/off options plus an auto-crop checkbox and level seek bar. Every change is
 * written to MyApp.controller, saved at once, redrawn, and then reported to the listener.
 */
public class ToggleSettingsPanel extends SettingsPanelBase {
    /**
     * Callback listener for receiving setting change events.
     */
    public abstract static class SettingsCallbackBase extends ChangeListener {
    }

    /**
     * May be null. Every notification path checks it before calling it, so the panel also works
     * without a listener.
     */
    private final ChangeListener listener;

    /**
     * bindViews reads the inherited rootView, so it runs after the base constructor.
     */
    public ToggleSettingsPanel(AppCompatActivity ctx, boolean bAlwaysVisible, ViewGroup containerId, SettingsPanelBase.ChangeListener l) {
        super(ctx, bAlwaysVisible, containerId, l);
        this.listener = l;

        // Binding also syncs the controls, so the panel shows the stored settings as soon as it is
        // built.
        bindViews(ctx);
    }

    /**
     * Each option has a button and a label, and both call the same toggle method. A tap on either
     * flips the setting exactly once.
     */
    private void onClickOptionNButton(AppCompatActivity context, View v) {
        toggleOptionN(context);
    }

    private void onClickOptionNLabel(AppCompatActivity context, View v) {
        toggleOptionN(context);
    }

    private void onClickOptionOButton(AppCompatActivity context, View v) {
        toggleOptionO(context);
    }

    private void onClickOptionOLabel(AppCompatActivity context, View v) {
        toggleOptionO(context);
    }

    private void onClickOptionPButton(AppCompatActivity context, View v) {
        toggleOptionP(context);
    }

    private void onClickOptionPLabel(AppCompatActivity context, View v) {
        toggleOptionP(context);
    }

    private void onClickOptionKButton(AppCompatActivity context, View v) {
        toggleOptionK(context);
    }

    private void onClickOptionKLabel(AppCompatActivity context, View v) {
        toggleOptionK(context);
    }

    private void onClickOptionLButton(AppCompatActivity context, View v) {
        toggleOptionL(context);
    }

    private void onClickOptionLLabel(AppCompatActivity context, View v) {
        toggleOptionL(context);
    }

    private void onClickOptionTButton(AppCompatActivity context, View v) {
        toggleOptionT(context);
    }

    private void onClickOptionTLabel(AppCompatActivity context, View v) {
        toggleOptionT(context);
    }

    private void onClickOptionIButton(AppCompatActivity context, View v) {
        toggleOptionI(context);
    }

    private void onClickOptionILabel(AppCompatActivity context, View v) {
        toggleOptionI(context);
    }

    private void onClickOptionJButton(AppCompatActivity context, View v) {
        toggleOptionJ(context);
    }

    private void onClickOptionJLabel(AppCompatActivity context, View v) {
        toggleOptionJ(context);
    }

    private void onClickOptionMButton(AppCompatActivity context, View v) {
        toggleOptionM(context);
    }

    private void onClickOptionMLabel(AppCompatActivity context, View v) {
        toggleOptionM(context);
    }

    private void onClickOptionYButton(AppCompatActivity context, View v) {
        toggleOptionY(context);
    }

    private void onClickOptionYLabel(AppCompatActivity context, View v) {
        toggleOptionY(context);
    }

    private void onClickOptionWButton(AppCompatActivity context, View v) {
        toggleOptionW(context);
    }

    private void onClickOptionWLabel(AppCompatActivity context, View v) {
        toggleOptionW(context);
    }

    private void onClickOptionA6Button(AppCompatActivity context, View v) {
        toggleOptionA6(context);
    }

    private void onClickOptionA6Label(AppCompatActivity context, View v) {
        toggleOptionA6(context);
    }

    private void onClickOptionB6Button(AppCompatActivity context, View v) {
        toggleOptionB6(context);
    }

    private void onClickOptionB6Label(AppCompatActivity context, View v) {
        toggleOptionB6(context);
    }

    private void onClickOptionUButton(AppCompatActivity context, View v) {
        toggleOptionU(context);
    }

    private void onClickOptionULabel(AppCompatActivity context, View v) {
        toggleOptionU(context);
    }

    private void onClickOptionZButton(AppCompatActivity context, View v) {
        toggleOptionZ(context);
    }

    private void onClickOptionZLabel(AppCompatActivity context, View v) {
        toggleOptionZ(context);
    }

    private void onClickOptionXButton(AppCompatActivity context, View v) {
        toggleOptionX(context);
    }

    private void onClickOptionXLabel(AppCompatActivity context, View v) {
        toggleOptionX(context);
    }

    private void onClickOptionVButton(AppCompatActivity context, View v) {
        toggleOptionV(context);
    }

    private void onClickOptionVLabel(AppCompatActivity context, View v) {
        toggleOptionV(context);
    }

    private void onClickOptionRButton(AppCompatActivity context, View v) {
        toggleOptionR(context);
    }

    private void onClickOptionRLabel(AppCompatActivity context, View v) {
        toggleOptionR(context);
    }

    private void onClickOptionQButton(AppCompatActivity context, View v) {
        toggleOptionQ(context);
    }

    private void onClickOptionQLabel(AppCompatActivity context, View v) {
        toggleOptionQ(context);
    }

    private void onClickOptionSButton(AppCompatActivity context, View v) {
        toggleOptionS(context);
    }

    private void onClickOptionSLabel(AppCompatActivity context, View v) {
        toggleOptionS(context);
    }

    /**
     * The master auto-crop checkbox. The checkbox has already flipped its own state when this
     * runs, so isChecked() is the value the user chose.
     */
    private void onMasterCheckClick(AppCompatCheckBox chk, View v) {
        try {
            // Checked before anything is written. When it refuses, no setting is saved and the
            // listener is not called.
            if (!canChangeAutoCrop(getActivity())) {
                return;
            }

            // Only the enabled flag changes here. The stored level is left as it is, so turning
            // auto-crop back on keeps the old level.
            MyApp.controller.setAutoCropEnabled(chk.isChecked());
            MyApp.controller.save(getActivity());

            // Passing true lets a resulting option conflict show its message. The sync inside also
            // enables or disables the seek bar to match.
            refreshToggles(getActivity(), true);

            // The listener gets whatever level is stored, which may be NONE. The seek bar path
            // never reports NONE.
            AutoCrop auto = MyApp.controller.getAutoCrop();
            ChangeListener l = this.listener;
            if (l != null) {
                l.onAutoCropChanged(auto);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every toggle follows the same order: read, flip, save, redraw, notify. The redraw comes
     * before the notify so the panel already shows the new state when the listener runs. If any
     * step throws, the later steps are skipped and nothing is reported.
     */
    private void toggleOptionI(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionI();
            MyApp.controller.setOptionI(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                // The value is read back from the controller rather than passed as !cur, so the
                // listener sees what the controller actually holds.
                l.onOptionIChanged(MyApp.controller.isOptionI());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionJ(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionJ();
            MyApp.controller.setOptionJ(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionJChanged(MyApp.controller.isOptionJ());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionN(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionN();
            MyApp.controller.setOptionN(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionNChanged(MyApp.controller.isOptionN());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionO(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionO();
            MyApp.controller.setOptionO(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionOChanged(MyApp.controller.isOptionO());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionP(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionP();
            MyApp.controller.setOptionP(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionPChanged(MyApp.controller.isOptionP());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionK(AppCompatActivity context) {
        try {
            // K, L, T and R are the only toggles gated by canToggleOption. When it refuses, the
            // setting, the saved state and the panel stay unchanged.
            if (!canToggleOption(context)) {
                return;
            }

            boolean cur = MyApp.controller.isOptionK();
            MyApp.controller.setOptionK(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionKChanged(MyApp.controller.isOptionK());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionL(AppCompatActivity context) {
        try {
            if (!canToggleOption(context)) {
                return;
            }

            boolean cur = MyApp.controller.isOptionL();
            MyApp.controller.setOptionL(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionLChanged(MyApp.controller.isOptionL());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionM(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionM();
            MyApp.controller.setOptionM(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionMChanged(MyApp.controller.isOptionM());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionQ(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionQ();
            MyApp.controller.setOptionQ(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionQChanged(MyApp.controller.isOptionQ());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionR(AppCompatActivity context) {
        // Unlike K, L and T, this guard is outside the try. An exception from canToggleOption
        // reaches the click handler instead of being swallowed.
        if (!canToggleOption(context)) {
            return;
        }

        try {
            boolean cur = MyApp.controller.isOptionR();
            MyApp.controller.setOptionR(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionRChanged(MyApp.controller.isOptionR());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionS(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionS();
            MyApp.controller.setOptionS(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionSChanged(MyApp.controller.isOptionS());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionT(AppCompatActivity context) {
        try {
            if (!canToggleOption(context)) {
                return;
            }

            boolean cur = MyApp.controller.isOptionT();
            MyApp.controller.setOptionT(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionTChanged(MyApp.controller.isOptionT());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionU(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionU();
            MyApp.controller.setOptionU(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionUChanged(MyApp.controller.isOptionU());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionV(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionV();
            MyApp.controller.setOptionV(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionVChanged(MyApp.controller.isOptionV());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionW(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionW();
            MyApp.controller.setOptionW(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionWChanged(MyApp.controller.isOptionW());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionX(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionX();
            MyApp.controller.setOptionX(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionXChanged(MyApp.controller.isOptionX());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionY(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionY();
            MyApp.controller.setOptionY(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionYChanged(MyApp.controller.isOptionY());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionZ(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionZ();
            MyApp.controller.setOptionZ(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionZChanged(MyApp.controller.isOptionZ());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionA6(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionA6();
            MyApp.controller.setOptionA6(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionA6Changed(MyApp.controller.isOptionA6());
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleOptionB6(AppCompatActivity context) {
        try {
            boolean cur = MyApp.controller.isOptionB6();
            MyApp.controller.setOptionB6(!cur);
            MyApp.controller.save(context);
            refreshToggles(context, true);
            ChangeListener l = this.listener;
            if (l != null) {
                l.onOptionB6Changed(MyApp.controller.isOptionB6());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void refresh(AppCompatActivity ctx) {
        // A passive redraw passes false, so refreshing the panel never shows the conflict message.
        // Only user toggles do.
        refreshToggles(ctx, false);
    }

    /**
     * Static and used as the dialog callback. It only updates the selected state of the preview
     * link from the image channel. Exceptions are swallowed so a failed lookup leaves the view as
     * it was.
     */
    private static void refreshSelected(View view) {
        try {
            view.setSelected(MyApp.controller.getImageChannel().isEnabled());
        } catch (Exception ignored) {
        }
    }

    private void showImagePreview(View v, View clicked) {
        try {
            // The same listener is passed to the dialog, so changes made there reach the same
            // receiver as changes made in this panel. On return the preview link is reselected
            // from the current channel state.
            new ChannelSettingsDialog(getActivity(), PageType.IMAGE, listener, () -> refreshSelected(v)).showDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * Wires every control in rootView. The whole body is one try, so an exception stops the
     * binding of every control after the failing one.
     */
    private void bindViews(AppCompatActivity context) {
        try {
            // Runs before the seek bar listener is attached. Its setProgress call therefore fires
            // no listener and saves nothing.
            syncControls();

            AppCompatCheckBox masterAutoCheck = (AppCompatCheckBox) rootView.findViewById(R.id.setting_auto);
            if (masterAutoCheck != null) {
                masterAutoCheck.setOnClickListener(v -> onMasterCheckClick(masterAutoCheck, v));
            }

            AppCompatSeekBar autoSeek = (AppCompatSeekBar) rootView.findViewById(R.id.setting_auto_seek);
            if (autoSeek != null) {
                // The seek bar only changes the auto-crop level. The enabled flag is owned by the
                // master checkbox.
                autoSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from syncControls arrive with fromUser
                        // false. Without this check every redraw would save and notify.
                        if (!fromUser) {
                            return;
                        }

                        if (!canChangeAutoCrop(getActivity())) {
                            return;
                        }

                        // Progress is zero-based and levels start at 1. Progress 0 gives level 1,
                        // and progress 4, the maximum set in syncControls, gives level 5.
                        AutoCrop p = AutoCrop.fromLevel(progress + 1);
                        // While auto-crop is disabled, any drag stores NONE instead of the chosen
                        // level.
                        if (!MyApp.controller.isAutoCropEnabled()) {
                            p = AutoCrop.NONE;
                        }

                        MyApp.controller.setAutoCrop(p);
                        MyApp.controller.save(getActivity());
                        ChangeListener l = listener;
                        // NONE is saved but not reported, so a drag while disabled changes the
                        // stored value without telling the listener.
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

            View crop = rootView.findViewById(R.id.setting_r);
            View cropLabel = rootView.findViewById(R.id.setting_r_label);
            // Each view is optional. Ids missing from the inflated layout are skipped, and the
            // other options are still bound.
            if (crop != null) {
                crop.setOnClickListener(v -> onClickOptionRButton(context, v));
            }
            if (cropLabel != null) {
                cropLabel.setOnClickListener(v -> onClickOptionRLabel(context, v));
            }

            View grey = rootView.findViewById(R.id.setting_q);
            View greyLabel = rootView.findViewById(R.id.setting_q_label);
            if (grey != null) {
                grey.setOnClickListener(v -> onClickOptionQButton(context, v));
            }
            if (greyLabel != null) {
                greyLabel.setOnClickListener(v -> onClickOptionQLabel(context, v));
            }

            View discardSmall = rootView.findViewById(R.id.setting_s);
            View discardSmallLabel = rootView.findViewById(R.id.setting_s_label);
            if (discardSmall != null) {
                discardSmall.setOnClickListener(v -> onClickOptionSButton(context, v));
            }
            if (discardSmallLabel != null) {
                discardSmallLabel.setOnClickListener(v -> onClickOptionSLabel(context, v));
            }

            View alwaysAutoCrop = rootView.findViewById(R.id.setting_n);
            View alwaysAutoCropLabel = rootView.findViewById(R.id.setting_n_label);
            if (alwaysAutoCrop != null) {
                alwaysAutoCrop.setOnClickListener(v -> onClickOptionNButton(context, v));
            }
            if (alwaysAutoCropLabel != null) {
                alwaysAutoCropLabel.setOnClickListener(v -> onClickOptionNLabel(context, v));
            }

            View autoSplit = rootView.findViewById(R.id.setting_o);
            View autoSplitLabel = rootView.findViewById(R.id.setting_o_label);
            if (autoSplit != null) {
                autoSplit.setOnClickListener(v -> onClickOptionOButton(context, v));
            }
            if (autoSplitLabel != null) {
                autoSplitLabel.setOnClickListener(v -> onClickOptionOLabel(context, v));
            }

            View splitLeftRight = rootView.findViewById(R.id.setting_p);
            View splitLeftRightLabel = rootView.findViewById(R.id.setting_p_label);
            if (splitLeftRight != null) {
                splitLeftRight.setOnClickListener(v -> onClickOptionPButton(context, v));
            }
            if (splitLeftRightLabel != null) {
                splitLeftRightLabel.setOnClickListener(v -> onClickOptionPLabel(context, v));
            }

            View kindle = rootView.findViewById(R.id.setting_k);
            View kindleLabel = rootView.findViewById(R.id.setting_k_label);
            if (kindle != null) {
                kindle.setOnClickListener(v -> onClickOptionKButton(context, v));
            }
            if (kindleLabel != null) {
                kindleLabel.setOnClickListener(v -> onClickOptionKLabel(context, v));
            }

            View oneColumn = rootView.findViewById(R.id.setting_l);
            View oneColumnLabel = rootView.findViewById(R.id.setting_l_label);
            if (oneColumn != null) {
                oneColumn.setOnClickListener(v -> onClickOptionLButton(context, v));
            }
            if (oneColumnLabel != null) {
                oneColumnLabel.setOnClickListener(v -> onClickOptionLLabel(context, v));
            }

            View singleColumn = rootView.findViewById(R.id.setting_t);
            View singleColumnLabel = rootView.findViewById(R.id.setting_t_label);
            if (singleColumn != null) {
                singleColumn.setOnClickListener(v -> onClickOptionTButton(context, v));
            }
            if (singleColumnLabel != null) {
                singleColumnLabel.setOnClickListener(v -> onClickOptionTLabel(context, v));
            }

            View darkMode = rootView.findViewById(R.id.setting_i);
            View darkModeLabel = rootView.findViewById(R.id.setting_i_label);
            if (darkMode != null) {
                darkMode.setOnClickListener(v -> onClickOptionIButton(context, v));
            }
            if (darkModeLabel != null) {
                darkModeLabel.setOnClickListener(v -> onClickOptionILabel(context, v));
            }

            View darkModeForceDark = rootView.findViewById(R.id.setting_j);
            View darkModeForceDarkLabel = rootView.findViewById(R.id.setting_j_label);
            if (darkModeForceDark != null) {
                darkModeForceDark.setOnClickListener(v -> onClickOptionJButton(context, v));
            }
            if (darkModeForceDarkLabel != null) {
                darkModeForceDarkLabel.setOnClickListener(v -> onClickOptionJLabel(context, v));
            }

            View mDeviceLimit = rootView.findViewById(R.id.setting_m);
            View mDeviceLimitLabel = rootView.findViewById(R.id.setting_m_label);
            if (mDeviceLimit != null) {
                mDeviceLimit.setOnClickListener(v -> onClickOptionMButton(context, v));
            }
            if (mDeviceLimitLabel != null) {
                mDeviceLimitLabel.setOnClickListener(v -> onClickOptionMLabel(context, v));
            }

            View autoContrastAndLevels = rootView.findViewById(R.id.setting_y);
            View autoContrastAndLevelsLabel = rootView.findViewById(R.id.setting_y_label);
            if (autoContrastAndLevels != null) {
                autoContrastAndLevels.setOnClickListener(v -> onClickOptionYButton(context, v));
            }
            if (autoContrastAndLevelsLabel != null) {
                autoContrastAndLevelsLabel.setOnClickListener(v -> onClickOptionYLabel(context, v));
            }

            View hDPI = rootView.findViewById(R.id.setting_w);
            View hDPILabel = rootView.findViewById(R.id.setting_w_label);
            if (hDPI != null) {
                hDPI.setOnClickListener(v -> onClickOptionWButton(context, v));
            }
            if (hDPILabel != null) {
                hDPILabel.setOnClickListener(v -> onClickOptionWLabel(context, v));
            }

            View errorLogging = rootView.findViewById(R.id.setting_a6);
            View errorLoggingLabel = rootView.findViewById(R.id.setting_a6_label);
            if (errorLogging != null) {
                errorLogging.setOnClickListener(v -> onClickOptionA6Button(context, v));
            }
            if (errorLoggingLabel != null) {
                errorLoggingLabel.setOnClickListener(v -> onClickOptionA6Label(context, v));
            }

            View contrastBoost = rootView.findViewById(R.id.setting_u);
            View contrastBoostLabel = rootView.findViewById(R.id.setting_u_label);
            if (contrastBoost != null) {
                contrastBoost.setOnClickListener(v -> onClickOptionUButton(context, v));
            }
            if (contrastBoostLabel != null) {
                contrastBoostLabel.setOnClickListener(v -> onClickOptionULabel(context, v));
            }

            View isZoom = rootView.findViewById(R.id.setting_z);
            View isZoomLabel = rootView.findViewById(R.id.setting_z_label);
            if (isZoom != null) {
                isZoom.setOnClickListener(v -> onClickOptionZButton(context, v));
            }
            if (isZoomLabel != null) {
                isZoomLabel.setOnClickListener(v -> onClickOptionZLabel(context, v));
            }

            View smartKindleLandscapeSplit = rootView.findViewById(R.id.setting_x);
            View smartKindleLandscapeSplitLabel = rootView.findViewById(R.id.setting_x_label);
            if (smartKindleLandscapeSplit != null) {
                smartKindleLandscapeSplit.setOnClickListener(v -> onClickOptionXButton(context, v));
            }
            if (smartKindleLandscapeSplitLabel != null) {
                smartKindleLandscapeSplitLabel.setOnClickListener(v -> onClickOptionXLabel(context, v));
            }

            View storeMouseClickOffset = rootView.findViewById(R.id.setting_b6);
            View storeMouseClickOffsetLabel = rootView.findViewById(R.id.setting_b6_label);
            if (storeMouseClickOffset != null) {
                storeMouseClickOffset.setOnClickListener(v -> onClickOptionB6Button(context, v));
            }
            if (storeMouseClickOffsetLabel != null) {
                storeMouseClickOffsetLabel.setOnClickListener(v -> onClickOptionB6Label(context, v));
            }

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
     * Redraws every option from the controller. The flag decides whether an option conflict is
     * reported to the user.
     */
    private void refreshToggles(AppCompatActivity context, boolean bShowAdvancedOptionsWarning) {
        // Syncs the auto-crop checkbox, the seek bar and the preview link before the option
        // toggles are redrawn.
        syncControls();

        // Each option shows its value twice: as the checked state of its control and as its
        // hotspot indicator. Both are set from the same getter so they cannot disagree.
        setOptionChecked(R.id.setting_r, MyApp.controller.isOptionR());
        setOptionIndicator(R.id.setting_r_hotspot, MyApp.controller.isOptionR());

        setOptionChecked(R.id.setting_q, MyApp.controller.isOptionQ());
        setOptionIndicator(R.id.setting_q_hotspot, MyApp.controller.isOptionQ());

        setOptionChecked(R.id.setting_s, MyApp.controller.isOptionS());
        setOptionIndicator(R.id.setting_s_hotspot, MyApp.controller.isOptionS());

        setOptionChecked(R.id.setting_t, MyApp.controller.isOptionT());
        setOptionIndicator(R.id.setting_t_hotspot, MyApp.controller.isOptionT());

        setOptionChecked(R.id.setting_k, MyApp.controller.isOptionK());
        setOptionIndicator(R.id.setting_k_hotspot, MyApp.controller.isOptionK());

        setOptionChecked(R.id.setting_l, MyApp.controller.isOptionL());
        setOptionIndicator(R.id.setting_l_hotspot, MyApp.controller.isOptionL());

        setOptionChecked(R.id.setting_n, MyApp.controller.isOptionN());
        setOptionIndicator(R.id.setting_n_hotspot, MyApp.controller.isOptionN());

        setOptionChecked(R.id.setting_o, MyApp.controller.isOptionO());
        setOptionIndicator(R.id.setting_o_hotspot, MyApp.controller.isOptionO());

        setOptionChecked(R.id.setting_i, MyApp.controller.isOptionI());
        setOptionIndicator(R.id.setting_i_hotspot, MyApp.controller.isOptionI());

        setOptionChecked(R.id.setting_j, MyApp.controller.isOptionJ());
        setOptionIndicator(R.id.setting_j_hotspot, MyApp.controller.isOptionJ());

        setOptionChecked(R.id.setting_p, MyApp.controller.isOptionP());
        setOptionIndicator(R.id.setting_p_hotspot, MyApp.controller.isOptionP());

        setOptionChecked(R.id.setting_m, MyApp.controller.isOptionM());
        setOptionIndicator(R.id.setting_m_hotspot, MyApp.controller.isOptionM());

        setOptionChecked(R.id.setting_y, MyApp.controller.isOptionY());
        setOptionIndicator(R.id.setting_y_hotspot, MyApp.controller.isOptionY());

        setOptionChecked(R.id.setting_w, MyApp.controller.isOptionW());
        setOptionIndicator(R.id.setting_w_hotspot, MyApp.controller.isOptionW());

        setOptionChecked(R.id.setting_a6, MyApp.controller.isOptionA6());
        setOptionIndicator(R.id.setting_a6_hotspot, MyApp.controller.isOptionA6());

        setOptionChecked(R.id.setting_u, MyApp.controller.isOptionU());
        setOptionIndicator(R.id.setting_u_hotspot, MyApp.controller.isOptionU());

        setOptionChecked(R.id.setting_z, MyApp.controller.isOptionZ());
        setOptionIndicator(R.id.setting_z_hotspot, MyApp.controller.isOptionZ());

        setOptionChecked(R.id.setting_x, MyApp.controller.isOptionX());
        setOptionIndicator(R.id.setting_x_hotspot, MyApp.controller.isOptionX());

        setOptionChecked(R.id.setting_b6, MyApp.controller.isOptionB6());
        setOptionIndicator(R.id.setting_b6_hotspot, MyApp.controller.isOptionB6());

        setOptionChecked(R.id.setting_v, MyApp.controller.isOptionV());
        setOptionIndicator(R.id.setting_v_hotspot, MyApp.controller.isOptionV());

        // The message is shown only for user-triggered changes, and only when a context is
        // available. The application context is used for it rather than the activity.
        if (context != null && bShowAdvancedOptionsWarning && MyApp.controller.hasOptionConflict()) {
            MessageDispatcher.showResource(context.getApplicationContext(), LogFilter.ERROR, 2131821706);
        }
    }

    /**
     * Pushes the stored auto-crop state into the checkbox and seek bar, and refreshes the preview
     * link. Exceptions are swallowed, so a missing controller value leaves the controls as they
     * were.
     */
    private void syncControls() {
        try {
            boolean enabled = MyApp.controller.isAutoCropEnabled();
            AutoCrop autoCrop = MyApp.controller.getAutoCrop();
            // NONE while enabled is shown as level 1. This affects only the display. The stored
            // value is not changed here.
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
                // A max of 4 gives five positions, 0 to 4, which map to levels 1 to 5.
                autoSeek.setMax(5 - 1);
                // For example, LEVEL_1 gives progress 0.
                int progress = autoCrop.getLevel() - 1;
                // The clamp keeps any level outside 1..5 in range. This covers NONE while
                // disabled, which keeps its own level and is pinned to 0 or 4.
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
                previewLink.setSelected(MyApp.controller.getImageChannel().isEnabled());
                // Each sync replaces the previous click listener, so repeated refreshes leave one
                // handler, not several.
                previewLink.setOnClickListener(v -> showImagePreview(previewLink, v));
            }
        } catch (Exception ignored) {
        }
    }
}
