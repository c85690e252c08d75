/*
 * Wires a settings panel that turns a set of boolean text-page settings and the auto-crop level on
 * and off, keeping all of their state in MyApp.prefs rather than in the panel. The constructor
 * hands one listener to the base class and keeps it, then binds click and seek handlers to views
 * found under rootView, skipping any id the layout lacks. Each option has a check view and a row
 * view that both call one toggle method. That method flips a flag in prefs, saves, re-syncs every
 * view through refreshAllStates, then reports the flag read back from prefs to the listener. The
 * master check box and seek bar drive auto-crop through the same save, re-sync and notify
 * sequence, and refresh re-syncs the views when prefs change elsewhere.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.config.AppUtils;
import app.image.AutoCrop;
import app.reader.settings.PageType;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ChannelSettingsDialog;

/**
 * The panel holds no setting values of its own: every sync rereads MyApp.prefs and writes the
 * result into views found under the inherited rootView.
 */
public class EffectsPanel extends SettingsPanelBase {

    /**
     * Kept so handlers can report each saved change; it may be null, and every place in this class
     * that notifies it checks for null first.
     */
    private final ChangeListener listener;

    /**
     * bindViews runs after listener is assigned, and the handlers it installs read that field only
     * when they fire.
     */
    public EffectsPanel(AppCompatActivity context, boolean enabled, ViewGroup parent, ChangeListener listener) {
        super(context, enabled, parent, listener);
        this.listener = listener;
        bindViews(context);
    }

    @Override
    public void refresh(AppCompatActivity my) {
        // Only reads prefs and updates views; nothing is saved or reported. Exceptions from the
        // option rows are not caught here and reach the caller, unlike in the handlers.
        refreshAllStates(my, false);
    }

    private void bindViews(final AppCompatActivity my) {
        // Any exception while binding is swallowed by the catch at the end, so bindings after the
        // failing step stay unattached but the panel still opens.
        try {
            // Runs before the handlers below are attached, so the setChecked and setProgress calls
            // it makes cannot reach them on this first pass.
            syncMasterControls();

            AppCompatCheckBox sw = rootView.findViewById(R.id.buttonuse);
            if (sw != null) {
                // A check box toggles itself before its click listener runs, so isChecked in the
                // handler already holds the new state.
                sw.setOnClickListener(v -> onMasterCheckBoxClick((AppCompatCheckBox) v, v));
            }

            AppCompatSeekBar bar = rootView.findViewById(R.id.sbBg);
            if (bar != null) {
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress from syncMasterControls during a refresh arrives with
                        // fromUser false and stops here, so a re-sync never saves or notifies a
                        // second time.
                        if (!fromUser) return;
                        // A missing or finishing activity drops the change without writing prefs.
                        if (!isValid(getActivity())) {
                            return;
                        }

                        // The seek bar position is one less than the crop level.
                        AutoCrop value = AutoCrop.fromLevel(progress + 1);
                        // With the master switch off, whatever position the bar reaches, NONE is
                        // stored instead of the chosen level.
                        if (!MyApp.prefs.isAutoCropUsed()) {
                            value = AutoCrop.NONE;
                        }
                        // Each step the thumb passes through is written and saved at once, not
                        // only when the drag ends.
                        MyApp.prefs.setAutoCropType(value);
                        MyApp.prefs.save(getActivity());

                        // Listeners hear only real levels from the bar; a change to NONE is not
                        // reported here, while the master check box handler reports whatever type
                        // is stored.
                        if (value != AutoCrop.NONE && listener != null) {
                            listener.onAutoCropChanged(value);
                        }
                    }

                    // Touch start and stop do nothing, so there is no separate commit when the
                    // finger lifts.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
            }

            // From here each of the twenty options gets a handler on both its check view and its
            // row view, and the two lead to the same toggle; a missing id leaves just that view
            // unbound.
            View o1 = rootView.findViewById(R.id.option10Check);
            View o2 = rootView.findViewById(R.id.option10Row);
            if (o1 != null) o1.setOnClickListener(v -> onOption10ClickPrimary(my, v));
            if (o2 != null) o2.setOnClickListener(v -> onOption10ClickSecondary(my, v));

            View o3 = rootView.findViewById(R.id.option9Check);
            View o4 = rootView.findViewById(R.id.option9Row);
            if (o3 != null) o3.setOnClickListener(v -> onOption9ClickPrimary(my, v));
            if (o4 != null) o4.setOnClickListener(v -> onOption9ClickSecondary(my, v));

            View o5 = rootView.findViewById(R.id.option11Check);
            View o6 = rootView.findViewById(R.id.option11Row);
            if (o5 != null) o5.setOnClickListener(v -> onOption11ClickPrimary(my, v));
            if (o6 != null) o6.setOnClickListener(v -> onOption11ClickSecondary(my, v));

            View o7 = rootView.findViewById(R.id.option6Check);
            View o8 = rootView.findViewById(R.id.option6Row);
            if (o7 != null) o7.setOnClickListener(v -> onOption6ClickPrimary(my, v));
            if (o8 != null) o8.setOnClickListener(v -> onOption6ClickSecondary(my, v));

            View o9 = rootView.findViewById(R.id.option7Check);
            View o10 = rootView.findViewById(R.id.option7Row);
            if (o9 != null) o9.setOnClickListener(v -> onOption7ClickPrimary(my, v));
            if (o10 != null) o10.setOnClickListener(v -> onOption7ClickSecondary(my, v));

            View o11 = rootView.findViewById(R.id.option8Check);
            View o12 = rootView.findViewById(R.id.option8Row);
            if (o11 != null) o11.setOnClickListener(v -> onOption8ClickPrimary(my, v));
            if (o12 != null) o12.setOnClickListener(v -> onOption8ClickSecondary(my, v));

            View o13 = rootView.findViewById(R.id.option3Check);
            View o14 = rootView.findViewById(R.id.option3Row);
            if (o13 != null) o13.setOnClickListener(v -> onOption3ClickPrimary(my, v));
            if (o14 != null) o14.setOnClickListener(v -> onOption3ClickSecondary(my, v));

            View o15 = rootView.findViewById(R.id.option4Check);
            View o16 = rootView.findViewById(R.id.option4Row);
            if (o15 != null) o15.setOnClickListener(v -> onOption4ClickPrimary(my, v));
            if (o16 != null) o16.setOnClickListener(v -> onOption4ClickSecondary(my, v));

            View o17 = rootView.findViewById(R.id.option12Check);
            View o18 = rootView.findViewById(R.id.option12Row);
            if (o17 != null) o17.setOnClickListener(v -> onOption12ClickPrimary(my, v));
            if (o18 != null) o18.setOnClickListener(v -> onOption12ClickSecondary(my, v));

            View o19 = rootView.findViewById(R.id.option1Check);
            View o20 = rootView.findViewById(R.id.option1Row);
            if (o19 != null) o19.setOnClickListener(v -> onOption1ClickPrimary(my, v));
            if (o20 != null) o20.setOnClickListener(v -> onOption1ClickSecondary(my, v));

            View o21 = rootView.findViewById(R.id.option2Check);
            View o22 = rootView.findViewById(R.id.option2Row);
            if (o21 != null) o21.setOnClickListener(v -> onOption2ClickPrimary(my, v));
            if (o22 != null) o22.setOnClickListener(v -> onOption2ClickSecondary(my, v));

            View o23 = rootView.findViewById(R.id.option5Check);
            View o24 = rootView.findViewById(R.id.option5Row);
            if (o23 != null) o23.setOnClickListener(v -> onOption5ClickPrimary(my, v));
            if (o24 != null) o24.setOnClickListener(v -> onOption5ClickSecondary(my, v));

            // The eight options bound from here reach toggles that have no activity check, unlike
            // the twelve bound above.
            View o25 = rootView.findViewById(R.id.option17Check);
            View o35 = rootView.findViewById(R.id.option17Row);
            if (o25 != null) o25.setOnClickListener(v -> onOption17ClickPrimary(my, v));
            if (o35 != null) o35.setOnClickListener(v -> onOption17ClickSecondary(my, v));

            View o27 = rootView.findViewById(R.id.option15Check);
            View o37 = rootView.findViewById(R.id.option15Row);
            if (o27 != null) o27.setOnClickListener(v -> onOption15ClickPrimary(my, v));
            if (o37 != null) o37.setOnClickListener(v -> onOption15ClickSecondary(my, v));

            View o29 = rootView.findViewById(R.id.option19Check);
            View o39 = rootView.findViewById(R.id.option19Row);
            if (o29 != null) o29.setOnClickListener(v -> onOption19ClickPrimary(my, v));
            if (o39 != null) o39.setOnClickListener(v -> onOption19ClickSecondary(my, v));

            View o31 = rootView.findViewById(R.id.option13Check);
            View o41 = rootView.findViewById(R.id.option13Row);
            if (o31 != null) o31.setOnClickListener(v -> onOption13ClickPrimary(my, v));
            if (o41 != null) o41.setOnClickListener(v -> onOption13ClickSecondary(my, v));

            View o26 = rootView.findViewById(R.id.option18Check);
            View o36 = rootView.findViewById(R.id.option18Row);
            if (o26 != null) o26.setOnClickListener(v -> onOption18ClickPrimary(my, v));
            if (o36 != null) o36.setOnClickListener(v -> onOption18ClickSecondary(my, v));

            View o28 = rootView.findViewById(R.id.option16Check);
            View o38 = rootView.findViewById(R.id.option16Row);
            if (o28 != null) o28.setOnClickListener(v -> onOption16ClickPrimary(my, v));
            if (o38 != null) o38.setOnClickListener(v -> onOption16ClickSecondary(my, v));

            View o30 = rootView.findViewById(R.id.option20Check);
            View o40 = rootView.findViewById(R.id.option20Row);
            if (o30 != null) o30.setOnClickListener(v -> onOption20ClickPrimary(my, v));
            if (o40 != null) o40.setOnClickListener(v -> onOption20ClickSecondary(my, v));

            View o32 = rootView.findViewById(R.id.option14Check);
            View o42 = rootView.findViewById(R.id.option14Row);
            if (o32 != null) o32.setOnClickListener(v -> onOption14ClickPrimary(my, v));
            if (o42 != null) o42.setOnClickListener(v -> onOption14ClickSecondary(my, v));
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies auto-crop state and the text-style state from prefs into the switch, seek bar and
     * style button, writing nothing back. It runs at bind time and at the start of every
     * refreshAllStates, and catches its own exceptions so a failure here does not stop the option
     * rows from syncing.
     */
    private void syncMasterControls() {
        try {
            boolean use = MyApp.prefs.isAutoCropUsed();
            AutoCrop crop = MyApp.prefs.getAutoCropType();
            // When auto-crop is on but the stored type is NONE, the bar shows LEVEL_1's position;
            // prefs keep NONE, since this substitution is never saved.
            if (crop == AutoCrop.NONE && use) {
                crop = AutoCrop.LEVEL_1;
            }

            AppCompatCheckBox sw = rootView.findViewById(R.id.buttonuse);
            if (sw != null) {
                sw.setChecked(use);
            }

            AppCompatSeekBar bar = rootView.findViewById(R.id.sbBg);
            if (bar != null) {
                AppUtils.setEnabledState(bar, use);
                // Five positions, 0 to 4, which the seek handler maps to crop levels 1 to 5.
                bar.setMax(4);
                // Example: a level of 7 gives 6 and is clamped to 4; a level of 0 gives -1 and is
                // raised to 0 by Math.max below.
                int level = crop.getLevel() - 1;
                if (level > bar.getMax()) {
                    level = bar.getMax();
                }
                bar.setProgress(Math.max(level, 0));
            }

            View prefsButton = rootView.findViewById(R.id.buttonprefs);
            if (prefsButton != null) {
                // The button's selected state follows whether the text style is enabled. Its click
                // listener is set again on every sync, replacing the one set before.
                prefsButton.setSelected(MyApp.prefs.getTextStyle().isEnabled());
                prefsButton.setOnClickListener(v -> showHelpDialog(prefsButton, v));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the check box's new state, saves, re-syncs every view, then reports the stored crop
     * type. That report is sent even when auto-crop was just turned off or the type is NONE.
     */
    private void onMasterCheckBoxClick(AppCompatCheckBox checkBox, View v) {
        try {
            // A missing or finishing activity makes the click a no-op, even though the check box
            // has already toggled on screen.
            if (!isValid(getActivity())) {
                return;
            }

            MyApp.prefs.setAutoCropUsed(checkBox.isChecked());
            MyApp.prefs.save(getActivity());
            // The re-sync enables or disables the seek bar and may move it to LEVEL_1's position
            // without changing the stored type.
            refreshAllStates(getActivity(), true);

            // Read after the re-sync; refreshAllStates does not write prefs, so this is the type
            // that was stored before the click.
            AutoCrop value = MyApp.prefs.getAutoCropType();
            if (listener != null) {
                listener.onAutoCropChanged(value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the same selected-state rule that syncMasterControls uses for this button; passed as
     * the dialog's callback so the button matches the style after the dialog changes it.
     */
    private static void updateSelectedState(View button) {
        try {
            button.setSelected(MyApp.prefs.getTextStyle().isEnabled());
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the settings dialog for PageType.TEXT with this panel's listener. Its callback updates
     * only the source button, not the option rows or auto-crop views.
     */
    private void showHelpDialog(View source, View dialogTrigger) {
        try {
            new ChannelSettingsDialog(
                    getActivity(),
                    PageType.TEXT,
                    listener,
                    () -> updateSelectedState(source)
            ).showDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * Check view and row call the same toggle, so a tap on either flips the setting exactly once.
     */
    private void onOption10ClickPrimary(AppCompatActivity my, View v) {
        toggleInvert(my);
    }

    private void onOption10ClickSecondary(AppCompatActivity my, View v) {
        toggleInvert(my);
    }

    /**
     * Sequence shared by the option toggles: stop if the activity is gone, flip the stored flag,
     * save, re-sync every view, then report the flag read back from prefs. Because refresh comes
     * before notify, the panel already shows the new state when the listener runs.
     */
    private void toggleInvert(AppCompatActivity my) {
        // A null or finishing activity makes the tap a no-op, with nothing written or reported.
        if (!isUsable(my)) {
            return;
        }
        try {
            // Example: stored true becomes false, is saved, the option 10 check box and label are
            // cleared, and onInvertChanged receives false.
            MyApp.prefs.setTextInvert(!MyApp.prefs.isTextInvert());
            MyApp.prefs.save(my);
            // Refreshes every option and the master controls, not only the row that changed, so
            // rows whose flags change in the same step also catch up.
            refreshAllStates(my, true);

            if (listener != null) listener.onInvertChanged(MyApp.prefs.isTextInvert());
        } catch (Exception ignore) {
        }
    }

    private void onOption9ClickPrimary(AppCompatActivity my, View v) {
        toggleGray(my);
    }

    private void onOption9ClickSecondary(AppCompatActivity my, View v) {
        toggleGray(my);
    }

    private void toggleGray(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextSepia(!MyApp.prefs.isTextGray());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onGrayChanged(MyApp.prefs.isTextGray());
        } catch (Exception ignore) {
        }
    }

    private void onOption11ClickPrimary(AppCompatActivity my, View v) {
        toggleSepia(my);
    }

    private void onOption11ClickSecondary(AppCompatActivity my, View v) {
        toggleSepia(my);
    }

    private void toggleSepia(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextFlagC(!MyApp.prefs.isTextSepia());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onSepiaChanged(MyApp.prefs.isTextSepia());
        } catch (Exception ignore) {
        }
    }

    private void onOption6ClickPrimary(AppCompatActivity my, View v) {
        toggleDark(my);
    }

    private void onOption6ClickSecondary(AppCompatActivity my, View v) {
        toggleDark(my);
    }

    /**
     * Same sequence as toggleInvert for the dark-mode flag; it does not touch the separate flag
     * handled by toggleDarkMore.
     */
    private void toggleDark(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextDarkMode(!MyApp.prefs.isTextDarkMode());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onDarkChanged(MyApp.prefs.isTextDarkMode());
        } catch (Exception ignore) {
        }
    }

    private void onOption7ClickPrimary(AppCompatActivity my, View v) {
        toggleDarkMore(my);
    }

    private void onOption7ClickSecondary(AppCompatActivity my, View v) {
        toggleDarkMore(my);
    }

    /**
     * Toggled on its own: turning it on does not turn on the plain dark-mode flag, and each flag
     * has its own row in refreshAllStates.
     */
    private void toggleDarkMore(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextDarkMore(!MyApp.prefs.isTextDarkMore());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onDarkMoreChanged(MyApp.prefs.isTextDarkMore());
        } catch (Exception ignore) {
        }
    }

    private void onOption8ClickPrimary(AppCompatActivity my, View v) {
        toggleGamma(my);
    }

    private void onOption8ClickSecondary(AppCompatActivity my, View v) {
        toggleGamma(my);
    }

    private void toggleGamma(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextGamma(!MyApp.prefs.isTextGamma());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onGammaChanged(MyApp.prefs.isTextGamma());
        } catch (Exception ignore) {
        }
    }

    private void onOption3ClickPrimary(AppCompatActivity my, View v) {
        toggleBold(my);
    }

    private void onOption3ClickSecondary(AppCompatActivity my, View v) {
        toggleBold(my);
    }

    /**
     * Bold and the stronger bold flag are separate; either, both or neither can be on after any
     * sequence of taps.
     */
    private void toggleBold(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextBold(!MyApp.prefs.isTextBold());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onBoldChanged(MyApp.prefs.isTextBold());
        } catch (Exception ignore) {
        }
    }

    private void onOption4ClickPrimary(AppCompatActivity my, View v) {
        toggleBoldMore(my);
    }

    private void onOption4ClickSecondary(AppCompatActivity my, View v) {
        toggleBoldMore(my);
    }

    private void toggleBoldMore(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextBoldMore(!MyApp.prefs.isTextBoldMore());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onBoldMoreChanged(MyApp.prefs.isTextBoldMore());
        } catch (Exception ignore) {
        }
    }

    private void onOption12ClickPrimary(AppCompatActivity my, View v) {
        toggleSharp(my);
    }

    private void onOption12ClickSecondary(AppCompatActivity my, View v) {
        toggleSharp(my);
    }

    /**
     * Same sequence as toggleInvert; the sharp flag has no link in this class to the blur flags,
     * so both can be on at once.
     */
    private void toggleSharp(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextSharp(!MyApp.prefs.isTextSharp());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onSharpChanged(MyApp.prefs.isTextSharp());
        } catch (Exception ignore) {
        }
    }

    private void onOption1ClickPrimary(AppCompatActivity my, View v) {
        toggleBlur(my);
    }

    private void onOption1ClickSecondary(AppCompatActivity my, View v) {
        toggleBlur(my);
    }

    /**
     * Blur and the stronger blur flag toggle independently, like the bold pair.
     */
    private void toggleBlur(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextBlur(!MyApp.prefs.isTextBlur());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onBlurChanged(MyApp.prefs.isTextBlur());
        } catch (Exception ignore) {
        }
    }

    private void onOption2ClickPrimary(AppCompatActivity my, View v) {
        toggleBlurMore(my);
    }

    private void onOption2ClickSecondary(AppCompatActivity my, View v) {
        toggleBlurMore(my);
    }

    private void toggleBlurMore(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextBlurMore(!MyApp.prefs.isTextBlurMore());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onBlurMoreChanged(MyApp.prefs.isTextBlurMore());
        } catch (Exception ignore) {
        }
    }

    private void onOption5ClickPrimary(AppCompatActivity my, View v) {
        toggleContrast(my);
    }

    private void onOption5ClickSecondary(AppCompatActivity my, View v) {
        toggleContrast(my);
    }

    /**
     * Contrast is a single flag with no stronger variant in this panel.
     */
    private void toggleContrast(AppCompatActivity my) {
        if (!isUsable(my)) {
            return;
        }
        try {
            MyApp.prefs.setTextContrast(!MyApp.prefs.isTextContrast());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onContrastChanged(MyApp.prefs.isTextContrast());
        } catch (Exception ignore) {
        }
    }

    /**
     * The text-art toggles reached from here run even when the activity is finishing; any
     * exception inside them is caught there.
     */
    private void onOption17ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtNormal(my);
    }

    private void onOption17ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtNormal(my);
    }

    private void onOption15ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtMore(my);
    }

    private void onOption15ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtMore(my);
    }

    private void onOption19ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtUltra(my);
    }

    private void onOption19ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtUltra(my);
    }

    private void onOption13ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtLow(my);
    }

    private void onOption13ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtLow(my);
    }

    private void onOption18ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtNormalColor(my);
    }

    private void onOption18ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtNormalColor(my);
    }

    private void onOption16ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtMoreColor(my);
    }

    private void onOption16ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtMoreColor(my);
    }

    private void onOption20ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtUltraColor(my);
    }

    private void onOption20ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtUltraColor(my);
    }

    private void onOption14ClickPrimary(AppCompatActivity my, View v) {
        toggleTextArtLowColor(my);
    }

    private void onOption14ClickSecondary(AppCompatActivity my, View v) {
        toggleTextArtLowColor(my);
    }

    /**
     * Same write, save, refresh and notify order as toggleInvert, with no isUsable check before
     * the write.
     */
    private void toggleTextArtLow(AppCompatActivity my) {
        // If save or refresh throws, the catch skips the notify, but the setter above has already
        // run, so the flag and the listener can disagree until the next change.
        try {
            MyApp.prefs.setTextGrayLow(!MyApp.prefs.isTextGrayLow());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtLowChanged(MyApp.prefs.isTextGrayLow());
        } catch (Exception ignore) {
        }
    }

    /**
     * The four gray text-art flags (low, normal, high, ultra) toggle independently; none of these
     * methods clears another, so several can be on together.
     */
    private void toggleTextArtNormal(AppCompatActivity my) {
        try {
            MyApp.prefs.setTextGrayNormal(!MyApp.prefs.isTextGrayNormal());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtNormalChanged(MyApp.prefs.isTextGrayNormal());
        } catch (Exception ignore) {
        }
    }

    private void toggleTextArtMore(AppCompatActivity my) {
        try {
            MyApp.prefs.setTextGrayHigh(!MyApp.prefs.isTextGrayHigh());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtMoreChanged(MyApp.prefs.isTextGrayHigh());
        } catch (Exception ignore) {
        }
    }

    private void toggleTextArtUltra(AppCompatActivity my) {
        try {
            MyApp.prefs.setTextGrayUltra(!MyApp.prefs.isTextGrayUltra());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtUltraChanged(MyApp.prefs.isTextGrayUltra());
        } catch (Exception ignore) {
        }
    }

    /**
     * The color text-art flags toggle on their own too, with no link to the gray flag of the same
     * strength.
     */
    private void toggleTextArtNormalColor(AppCompatActivity my) {
        try {
            MyApp.prefs.setTextColorNormal(!MyApp.prefs.isTextColorNormal());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtNormalColorChanged(MyApp.prefs.isTextColorNormal());
        } catch (Exception ignore) {
        }
    }

    private void toggleTextArtLowColor(AppCompatActivity my) {
        try {
            MyApp.prefs.setTextColorLow(!MyApp.prefs.isTextColorLow());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtLowColorChanged(MyApp.prefs.isTextColorLow());
        } catch (Exception ignore) {
        }
    }

    private void toggleTextArtUltraColor(AppCompatActivity my) {
        try {
            MyApp.prefs.setTextColorUltra(!MyApp.prefs.isTextColorUltra());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtUltraColorChanged(MyApp.prefs.isTextColorUltra());
        } catch (Exception ignore) {
        }
    }

    private void toggleTextArtMoreColor(AppCompatActivity my) {
        try {
            MyApp.prefs.setTextColorHigh(!MyApp.prefs.isTextColorHigh());
            MyApp.prefs.save(my);
            refreshAllStates(my, true);

            if (listener != null) listener.onTextArtMoreColorChanged(MyApp.prefs.isTextColorHigh());
        } catch (Exception ignore) {
        }
    }

    /**
     * Adds no members; it serves only as an abstract type name over
     * SettingsPanelBase.ChangeListener.
     */
    public static abstract class AbstractChangeListener extends SettingsPanelBase.ChangeListener {
    }

    // Re-syncs the master controls and every option's check and label state with the stored settings.
    private void refreshAllStates(AppCompatActivity my, boolean animated) {
        // Master controls first, then the option rows; syncMasterControls catches its own
        // exceptions, so the rows still update if it fails.
        syncMasterControls();

        // Each option sets both its check view and its label from one getter, so after a sync the
        // two always show the same state.
        setItemChecked(R.id.option10Check, MyApp.prefs.isTextInvert());
        setItemSelected(R.id.option10Label, MyApp.prefs.isTextInvert());

        setItemChecked(R.id.option9Check, MyApp.prefs.isTextGray());
        setItemSelected(R.id.option9Label, MyApp.prefs.isTextGray());

        setItemChecked(R.id.option11Check, MyApp.prefs.isTextSepia());
        setItemSelected(R.id.option11Label, MyApp.prefs.isTextSepia());

        setItemChecked(R.id.option12Check, MyApp.prefs.isTextSharp());
        setItemSelected(R.id.option12Label, MyApp.prefs.isTextSharp());

        setItemChecked(R.id.option3Check, MyApp.prefs.isTextBold());
        setItemSelected(R.id.option3Label, MyApp.prefs.isTextBold());

        setItemChecked(R.id.option4Check, MyApp.prefs.isTextBoldMore());
        setItemSelected(R.id.option4Label, MyApp.prefs.isTextBoldMore());

        setItemChecked(R.id.option6Check, MyApp.prefs.isTextDarkMode());
        setItemSelected(R.id.option6Label, MyApp.prefs.isTextDarkMode());

        setItemChecked(R.id.option7Check, MyApp.prefs.isTextDarkMore());
        setItemSelected(R.id.option7Label, MyApp.prefs.isTextDarkMore());

        setItemChecked(R.id.option1Check, MyApp.prefs.isTextBlur());
        setItemSelected(R.id.option1Label, MyApp.prefs.isTextBlur());

        setItemChecked(R.id.option2Check, MyApp.prefs.isTextBlurMore());
        setItemSelected(R.id.option2Label, MyApp.prefs.isTextBlurMore());

        setItemChecked(R.id.option8Check, MyApp.prefs.isTextGamma());
        setItemSelected(R.id.option8Label, MyApp.prefs.isTextGamma());

        setItemChecked(R.id.option5Check, MyApp.prefs.isTextContrast());
        setItemSelected(R.id.option5Label, MyApp.prefs.isTextContrast());

        // Row order has no effect: each pair writes only its own two views, and none of the
        // getters changes prefs.
        setItemChecked(R.id.option17Check, MyApp.prefs.isTextGrayNormal());
        setItemSelected(R.id.option17Label, MyApp.prefs.isTextGrayNormal());

        setItemChecked(R.id.option15Check, MyApp.prefs.isTextGrayHigh());
        setItemSelected(R.id.option15Label, MyApp.prefs.isTextGrayHigh());

        setItemChecked(R.id.option19Check, MyApp.prefs.isTextGrayUltra());
        setItemSelected(R.id.option19Label, MyApp.prefs.isTextGrayUltra());

        setItemChecked(R.id.option13Check, MyApp.prefs.isTextGrayLow());
        setItemSelected(R.id.option13Label, MyApp.prefs.isTextGrayLow());

        setItemChecked(R.id.option18Check, MyApp.prefs.isTextColorNormal());
        setItemSelected(R.id.option18Label, MyApp.prefs.isTextColorNormal());

        setItemChecked(R.id.option16Check, MyApp.prefs.isTextColorHigh());
        setItemSelected(R.id.option16Label, MyApp.prefs.isTextColorHigh());

        setItemChecked(R.id.option20Check, MyApp.prefs.isTextColorUltra());
        setItemSelected(R.id.option20Label, MyApp.prefs.isTextColorUltra());

        setItemChecked(R.id.option14Check, MyApp.prefs.isTextColorLow());
        setItemSelected(R.id.option14Label, MyApp.prefs.isTextColorLow());
    }

    /** Whether the activity can still take a change (present and not finishing). */
    private static boolean isValid(AppCompatActivity activity) {
        // Tests null before calling isFinishing, so a null activity gives false instead of
        // throwing.
        return activity != null && !activity.isFinishing();
    }

    private static boolean isUsable(AppCompatActivity activity) {
        // Same test as isValid, under the name the option toggles use.
        return isValid(activity);
    }

    private void setItemChecked(int id, boolean checked) {
        // Only CompoundButton views such as check boxes take the state; missing ids and other
        // views are skipped. setChecked does not fire a click listener, so syncing never re-runs a
        // toggle.
        View view = rootView.findViewById(id);
        if (view instanceof android.widget.CompoundButton) ((android.widget.CompoundButton) view).setChecked(checked);
    }

    private void setItemSelected(int id, boolean selected) {
        // Any view found takes the selected state; a missing id is skipped without error.
        View view = rootView.findViewById(id);
        if (view != null) view.setSelected(selected);
    }
}
