/*
 * Builds the settings screen by wiring rows of an already-inflated layout to the shared
 * MyApp.settings object. After the base fragment is ready, onReady finds each row's label and
 * value views, fills the value from a string array indexed by a stored setting, and gives the row
 * one click listener. Each listener opens a picker; its callback writes the choice into
 * MyApp.settings, usually saves it, rewrites that row's value label, and for some rows applies the
 * change at once (bar colour, orientation, app restart). Nearly every step sits in a catch-all
 * handler, so failures are silent and a dialog may simply not appear.
 */
package app.settings2;

import app.browser.FileBrowserBase;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ChoiceDialog;
import com.alvario.easyview.dialog.IconListDialog;
import com.alvario.easyview.dialog.ChoiceDialog4;
import com.alvario.easyview.dialog.IconPickerDialog;
import com.alvario.easyview.dialog.IconPickerDialog3;
import com.alvario.easyview.dialog.SelectionDialog;
import com.alvario.easyview.dialog.SettingsSwitchDialog;
import com.alvario.easyview.dialog.SwitchDialog;

import java.util.List;

import app.config.AppUtils;

import app.viewer.MessageDispatcher;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import app.reader.settings.BackgroundTheme;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.NotchMode;
import app.reader.settings.PageDirection;
import app.reader.settings.PageType;
import app.reader.settings.SleepTimer;

import app.options.OptionEntry;
import app.theme.CacheSize;

/**
 * The fragment's only behaviour is the row wiring in onReady; the constructors fix the layout and
 * the overrides at the end delegate to BaseFragment.
 */
public class SettingsFragment2 extends BaseFragment {
    /**
     * Used when the platform recreates the fragment: the same layout, the host from the activity
     * it is attached to.
     */
    public SettingsFragment2() {
        // Passes a null host to the main constructor, so the layout id is still set there.
        this(null);
    }

    /**
     * Hands the host callbacks to BaseFragment and records the layout id in the inherited layoutId
     * field, the only place this class sets it.
     */
    public SettingsFragment2(FileBrowserBase.HostCallbacks hostCallbacks) {
        super(hostCallbacks);
        this.layoutId = R.layout.settings2_fragment;
    }

    @Override
    public int getTitleRes() {
        // Title shown for this screen by whatever host reads getTitleRes.
        return R.string.settings_title;
    }

    /**
     * getRootView() and safeContext() are used throughout, so this runs after super.onReady().
     */
    @Override
    public void onReady() {
        super.onReady();
        // One try covers the whole body: an exception while wiring any row skips every row after
        // it, while rows wired before it keep working.
        try {
            // Captured once and reused by callbacks that run much later, such as the switch and
            // notch handlers' save calls. The language, font, background and theme dialogs call
            // safeContext() again at click time instead.
            final Context safeContext = safeContext();
            TextView textView2 = getRootView().findViewById(R.id.option);
            final TextView textView = getRootView().findViewById(R.id.option_value);

            // The refresh mode's code selects the entry of single_index_option shown as the
            // current value.
            AppUtils.setTextFromArray(safeContext, textView, R.array.single_index_option, MyApp.settings.getRefreshMode().getCode());
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A new picker is built on every click. ValueSelectedListener gets this
                        // same textView, so after a pick it re-reads the stored refresh mode and
                        // rewrites the label from the same array.
                        IconPickerDialog iconPickerDialog = new IconPickerDialog(getAppCompatActivity(),
                                true, new ValueSelectedListener(SettingsFragment2.this, safeContext, textView));
                        iconPickerDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            };
            // Label and value share one listener, so tapping either opens the same picker.
            // findViewById returns null when the layout lacks an id, hence the null checks before
            // each binding.
            if (textView2 != null)
                textView2.setOnClickListener(onClickListener);
            if (textView != null)
                textView.setOnClickListener(onClickListener);

            // Used only to build the initial display name; the dialog re-reads the stored language
            // through getAppLanguageEntry on every click.
            final OptionEntry appLanguage = new OptionEntry(safeContext, R.array.app_languages);
            String languageDisplayName = MyApp.settings.getLanguageName(safeContext, appLanguage.getValue());
            // The view with id icon is bound to the language row along with its label and value.
            final TextView languageTextView = getRootView().findViewById(R.id.icon);
            final TextView languageValueTextView = getRootView().findViewById(R.id.language_value);
            TextView languageLabelTextView = getRootView().findViewById(R.id.language_label);


            AppUtils.setText(languageValueTextView, languageDisplayName);
            // onClick
            View.OnClickListener languageClickListener = new View.OnClickListener() {
                // Reads the stored language fresh on each click, so the preselected item reflects
                // changes made since onReady. It returns without showing anything when the context
                // or entry cannot be obtained, the entry or its value is null, or app_languages
                // has no items.
                private void ShowLanguageSelectionDialog() {
                    final Context context;
                    final OptionEntry currentLanguage;
                    try {
                        context = safeContext();
                        currentLanguage = MyApp.settings.getAppLanguageEntry(context);
                    } catch (Exception ignored) {
                        return;
                    }
                    if (currentLanguage == null)
                        return;
                    try {

                        String language = null;
                        try {
                            language = currentLanguage.getValue();
                        } catch (Exception ignored) {
                        }
                        if (language == null)
                            return;


                        // languages holds the codes from app_languages and displayNames the
                        // localized names at the same positions, so a dialog position which maps
                        // straight back to languages.get(which).
                        final List<String> languages = AppUtils.
                                getStringList(context, R.array.app_languages);

                        if (languages.isEmpty())
                            return;

                        // currentIndex stays 0 when no code matches, so the first language is then
                        // preselected. The match ignores case, and with duplicate codes the last
                        // matching position wins because the loop keeps overwriting it.
                        int currentIndex = 0;
                        final String[] displayNames = new String[languages.size()];

                        for (int i = 0; i < languages.size(); i++) {
                            displayNames[i] = MyApp.settings.getLanguageName(context, languages.get(i));
                            if (languages.get(i).equalsIgnoreCase(language))
                                currentIndex = i;
                        }

                        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
                        builder.setTitle(AppUtils.getStringRes(context, R.string.app_language))
                                .setSingleChoiceItems(displayNames, currentIndex, (dialog, which) -> {
                                    try {
                                        // Ensure valid selection
                                        if (displayNames.length <= which)
                                            return;

                                        // which is bounded by displayNames.length, which equals
                                        // languages.size(), so this lookup stays in range.
                                        String selectedLanguageCode = languages.get(which);
                                        MyApp.settings.setAppLanguage(getAppCompatActivity(), selectedLanguageCode); // Persist selection

                                        // Update UI with localized display name
                                        String localizedDisplayName = MyApp.settings.getLanguageName(context, selectedLanguageCode);
                                        AppUtils.setText((TextView) getRootView().findViewById(R.id.language_value), localizedDisplayName);

                                        MyApp.settings.setAppLanguage(getAppCompatActivity(), selectedLanguageCode);

                                        // Restart app to apply language change
                                        ThemeUtils.restartActivity(getAppCompatActivity(), PageType.OPTION);
                                    } catch (Exception ignored) {
                                    } finally {
                                        // In finally so the dialog closes even when persisting or
                                        // restarting throws.
                                        dialog.dismiss();
                                    }
                                });

                        // Show dialog
                        ThemeUtils.showDialog(getAppCompatActivity(), builder);
                    } catch (Exception ignored) {
                    }

                }

                @Override
                public void onClick(View view) {
                    ShowLanguageSelectionDialog();
                }
            };
            // All three language views share one listener, so any of them opens the same dialog.
            if (languageTextView != null)
                languageTextView.setOnClickListener(languageClickListener);

            if (languageValueTextView != null)
                languageValueTextView.setOnClickListener(languageClickListener);

            if (languageLabelTextView != null)
                languageLabelTextView.setOnClickListener(languageClickListener);

            // The cache row's position in cache_sizes comes from loadTheme(...).getIndex().
            int cache_size = MyApp.settings.loadTheme(safeContext).getIndex();
            AppUtils.setChildTextFromArray(getRootView(), R.id.cache_value, R.array.cache_sizes, cache_size);

            // The cast requires cache_label to be a TextView; otherwise a ClassCastException
            // reaches the outer catch and the remaining rows are skipped. Later rows use the same
            // cast pattern.
            View cacheLabelView = (TextView) getRootView().findViewById(R.id.cache_label);
            TextView cacheTextView = getRootView().findViewById(R.id.cache_value);
            View.OnClickListener cacheClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        IconPickerDialog3 iconPickerDialog = new IconPickerDialog3(getAppCompatActivity(),
                                true, new IconPickerDialog3.PickerListener() {

                            @Override
                            public boolean isSelectable(CacheSize cacheSize) {
                                try {
                                    // Shadows the outer cache_size and reloads with the activity
                                    // rather than the captured context.
                                    int cache_size = MyApp.settings.loadTheme(getAppCompatActivity()).getIndex();

                                    AppUtils.setChildTextFromArray(getRootView(), R.id.cache_value,
                                            R.array.cache_sizes, cache_size);
                                } catch (Exception ignored) {
                                }
                                // Selectability itself is left entirely to the base listener's
                                // answer.
                                return super.isSelectable(cacheSize);
                            }
                        });


                        iconPickerDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            };
            if (cacheLabelView != null)
                cacheLabelView.setOnClickListener(cacheClickListener);
            if (cacheTextView != null)
                cacheTextView.setOnClickListener(cacheClickListener);

            SwitchCompat highContrastSwitch = getRootView().findViewById(R.id.switch_high_contrast);
            if (highContrastSwitch != null) {
                // setChecked runs before the listener is attached, and an OnClickListener is not
                // fired by setChecked anyway, so initialising the switch never triggers a save.
                highContrastSwitch.setChecked(MyApp.settings.isHighContrast());
                highContrastSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // By the time onClick runs the switch has already toggled, so isChecked is
                        // the new value, stored and saved at once.
                        MyApp.settings.setHighContrast(highContrastSwitch.isChecked());
                        MyApp.settings.save(safeContext);
                    }
                });
            }


            // The text_size value comes from single_index_option_1 at the page direction's index.
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_size,
                    R.array.single_index_option_1, MyApp.settings.getPageDirection().getIndex());
            // onClick
            View.OnClickListener clickListener = new View.OnClickListener() {
                // Titled font_size, but it reads and writes the page direction setting.
                // selectedIndex is a one-element array so the anonymous listener can assign to it.
                private void ShowFontSelectionDialog() {
                    try {
                        final Context context = safeContext();
                        final int[] selectedIndex = {MyApp.settings.getPageDirection().getIndex()};

                        AlertDialog.Builder dialogBuilder = ThemeUtils.createDialogBuilder(context);
                        dialogBuilder.setTitle(AppUtils.getStringRes(context, R.string.font_size))
                                .setSingleChoiceItems(R.array.single_index_option_1, selectedIndex[0], new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Every tap persists immediately and closes the dialog, so
                                        // there is no cancel-after-pick path.
                                        selectedIndex[0] = which;

                                        // Persist selected index
                                        MyApp.settings.setImageViewRight(app.viewer.option.PageDirection.fromValue(selectedIndex[0]));

                                        // Saved before the label is re-read, so the label shows
                                        // the stored value, then the page is refreshed with
                                        // PageType.NONE.
                                        MyApp.settings.save(context);

                                        // Refresh displayed value
                                        AppUtils.setChildTextFromArray(getRootView(), R.id.text_size,
                                                R.array.single_index_option_1, MyApp.settings.getPageDirection().getIndex());

                                        // Refresh the page
                                        MyApp.settings.refreshPage(getAppCompatActivity(), PageType.NONE);

                                        // Dismiss dialog
                                        dialog.dismiss();
                                    }
                                });

                        // Show dialog
                        ThemeUtils.showDialog(getAppCompatActivity(), dialogBuilder);
                    } catch (Exception ignored) {
                    }
                }

                // Trigger selection dialog
                @Override
                public void onClick(View view) {
                    // Opens a fresh dialog on each click, so the preselected position is read from
                    // settings at that moment.
                    ShowFontSelectionDialog();
                }
            };

            // The option, value and summary views of this row share one listener.
            View text_size_option = (TextView) getRootView().findViewById(R.id.text_size_option);
            TextView text_size = getRootView().findViewById(R.id.text_size);
            View text_size_summary = (TextView) getRootView().findViewById(R.id.text_size_summary);

            if (text_size_option != null)
                text_size_option.setOnClickListener(clickListener);

            if (text_size != null)
                text_size.setOnClickListener(clickListener);

            if (text_size_summary != null)
                text_size_summary.setOnClickListener(clickListener);

            // Notch mode settings
            View view_notch2 = (TextView) getRootView().findViewById(R.id.view_notch_text);
            TextView notchValueTextView = getRootView().findViewById(R.id.notch_value);
            // The notch value is shown from notch_mode_options at the stored NotchMode's index.
            AppUtils.setChildTextFromArray(getRootView(), R.id.notch_value, R.array.notch_mode_options, MyApp.settings.getNotchMode().getIndex());
            View.OnClickListener notchModeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Show dialog to select notch mode
                        ChoiceDialog4 dialog = new ChoiceDialog4(getAppCompatActivity(),
                                true, new ChoiceDialog4.SelectionListener() {

                            // Below API 28, a mode at or above FULL_NOTCH's index is mapped to its
                            // non-notch counterpart before storing. For example, on API 27,
                            // FULL_NOTCH is stored as FULL and FULL_NOTCH_HIDE as FULL_HIDE, with
                            // an error-level notice either way. On API 28 and up the choice is
                            // stored unchanged.
                            @Override
                            public boolean onItemChosen(NotchMode selectedMode) {
                                try {
                                    // Notch modes are not supported below Android 9
                                    if (selectedMode.getIndex() >= NotchMode.FULL_NOTCH.getIndex() &&
                                            Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                                        // Convert unsupported mode to supported alternative
                                        if (selectedMode == NotchMode.FULL_NOTCH) {
                                            selectedMode = NotchMode.FULL;
                                        } else if (selectedMode == NotchMode.FULL_NOTCH_HIDE) {
                                            selectedMode = NotchMode.FULL_HIDE;
                                        }

                                        // Notify user about automatic fallback
                                        MessageDispatcher.showResource(
                                                getAppCompatActivity().getApplicationContext(),
                                                LogFilter.ERROR,
                                                R.string.notch_options_android_8_not_supported);
                                    }

                                    // Apply selected notch mode
                                    MyApp.settings.setFullScreenMode(getAppCompatActivity(), selectedMode);
                                    // Saves with the context captured in onReady. The label is
                                    // re-read afterwards, so it shows the possibly substituted
                                    // mode rather than the one tapped, before the host gets
                                    // CODE_APP_SIZE_CHANGE.
                                    MyApp.settings.save(safeContext);

                                    // Refresh the UI text label
                                    AppUtils.setChildTextFromArray(getRootView(), R.id.notch_value,
                                            R.array.notch_mode_options,
                                            MyApp.settings.getNotchMode().getIndex());

                                    // Notify the host of the size change
                                    postMessage(MessageCode.CODE_APP_SIZE_CHANGE);
                                } catch (Exception ignored) {
                                }

                                // Returns false for every choice, including after a caught
                                // exception; what the dialog does with that result is up to
                                // ChoiceDialog4.
                                return false;
                            }

                            @Override
                            public boolean onSwitchChanged(boolean isToggled) {
                                // Delegates the switch toggle unchanged to the base listener.
                                return super.onSwitchChanged(isToggled);
                            }
                        });
                        dialog.show();

                    } catch (Exception ignored) {
                    }

                }
            };
            // Bind click to text views
            if (view_notch2 != null)
                view_notch2.setOnClickListener(notchModeClickListener);
            // Label and value views of the notch row share one listener.
            if (notchValueTextView != null)
                notchValueTextView.setOnClickListener(notchModeClickListener);

            SwitchCompat transparentNavBarSwitch = getRootView().findViewById(R.id.switch_transparent_navigation_bar);
            if (transparentNavBarSwitch != null) {
                // Same pattern as the high-contrast switch: initialised before the listener is
                // attached, then the toggled state is saved on each click.
                transparentNavBarSwitch.setChecked(MyApp.settings.isTransparentNavigationBar());
                transparentNavBarSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MyApp.settings.setTransparentNavigationBar(transparentNavBarSwitch.isChecked());
                        MyApp.settings.save(safeContext);
                    }
                });
            }

            // option_log is hidden below API 26 and, separately, in non-debug builds. It stays
            // visible only in a debug build on API 26 or later, since nothing here shows it again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                AppUtils.hideView(getRootView().findViewById(R.id.option_log));
            }


            if (!AppUtils.isDebugVersion()) {
                AppUtils.hideView(getRootView().findViewById(R.id.option_log));
            }


            View screenSettingLabel = (TextView) getRootView().findViewById(R.id.screen_setting_label);
            TextView screenSettingValue = getRootView().findViewById(R.id.screen_setting_value);
            // The stored screen orientation is an int used directly as the position in
            // screen_setting_options.
            AppUtils.setChildTextFromArray(getRootView(), R.id.screen_setting_value,
                    R.array.screen_setting_options, MyApp.settings.getScreenOrientation());
            View.OnClickListener screenSettingClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        SelectionDialog dialog = new SelectionDialog(getAppCompatActivity(),
                                true, new SelectionDialog.SelectionListener() {

                            // On API 30 and later an error-level notice appears before the value
                            // is stored, but the value is still stored. It is then saved and
                            // applied to the activity at once via applyOrientation, and the label
                            // is re-read from settings.
                            @Override
                            public boolean onSelect(int value) {
                                try {
                                    // Warn the user on Android 11 and later
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        MessageDispatcher.showResource(
                                                getAppCompatActivity().getApplicationContext(),
                                                LogFilter.ERROR,
                                                R.string.screen_setting_android_11_notice);
                                    }

                                    MyApp.settings.setScreenOrientation(value);
                                    MyApp.settings.save(safeContext);
                                    MyApp.settings.applyOrientation(getAppCompatActivity(), null, null);

                                    AppUtils.setChildTextFromArray(getRootView(), R.id.screen_setting_value,
                                            R.array.screen_setting_options, MyApp.settings.getScreenOrientation());
                                } catch (Exception ignored) {
                                }
                                // Returns false whether or not storing succeeded.
                                return false;
                            }
                        });
                        dialog.show();
                    } catch (Exception ignored) {
                    }
                }
            };
            if (screenSettingLabel != null)
                screenSettingLabel.setOnClickListener(screenSettingClickListener);
            if (screenSettingValue != null)
                screenSettingValue.setOnClickListener(screenSettingClickListener);


            // The background row's position in array_backgrounds is the stored navigation bar
            // colour's code.
            AppUtils.setChildTextFromArray(getRootView(), R.id.background,
                    R.array.array_backgrounds, MyApp.settings.getNaviBarColor().getCode());
            // onClick
            View.OnClickListener white_page_listener = new View.OnClickListener() {
                // The dialog has no title. A tap converts the position to a BackgroundTheme by
                // code, saves it, recolours the system bars at once via SystemBarUtils, and
                // re-reads the label before dismissing.
                private void Function() {
                    try {
                        final Context context = safeContext();
                        final int[] current_select = {MyApp.settings.getNaviBarColor().getCode()};
                        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(context);
                        builder
                                .setSingleChoiceItems(R.array.array_backgrounds, current_select[0],
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                current_select[0] = which;

                                                MyApp.settings.setNaviBarColor(BackgroundTheme.fromCode(current_select[0]));

                                                MyApp.settings.save(context);

                                                // Bar colour is computed from settings after the
                                                // save, with a fresh safeContext(), so the bars
                                                // reflect the new choice immediately.
                                                SystemBarUtils.applyBarColor(getAppCompatActivity(),
                                                        MyApp.settings.getBarColor(safeContext()), true);

                                                AppUtils.setChildTextFromArray(getRootView(), R.id.background,
                                                        R.array.array_backgrounds, MyApp.settings.getNaviBarColor().getCode());

                                                dialog.dismiss();
                                            }
                                        });

                        ThemeUtils.showDialog(getAppCompatActivity(), builder);

                    } catch (Exception ignored) {
                    }

                }

                @Override
                public void onClick(View view) {
                    Function();
                }
            };
            View background_option = (TextView) getRootView().findViewById(R.id.background_option);
            if (background_option != null)
                background_option.setOnClickListener(white_page_listener);
            TextView background = getRootView().findViewById(R.id.background);
            if (background != null)
                background.setOnClickListener(white_page_listener);

            {
                // Initialize TextView to show current theme
                AppUtils.setChildTextFromArray(getRootView(), R.id.theme, R.array.themes, MyApp.settings.getMsgLevel().getCode());

                // Theme selection logic
                View.OnClickListener themeSelectionListener = new View.OnClickListener() {
                    // The row labelled from the themes array is backed by the message level
                    // setting. The stored LogFilter code is the preselected position, and a tapped
                    // position is turned back into a LogFilter with fromCode.
                    private void showThemeDialog() {
                        try {
                            final Context context = safeContext();

                            // Get current theme value (persisted)
                            int selectedTheme = MyApp.settings.getMsgLevel().getCode();

                            // Build dialog with listed options
                            AlertDialog.Builder dialogBuilder = ThemeUtils.createDialogBuilder(context);

                            dialogBuilder.setSingleChoiceItems(R.array.themes, selectedTheme, (dialogInterface, selectedIndex) -> {
                                // Persist selected theme
                                MyApp.settings.setMsgLevel(LogFilter.fromCode(selectedIndex));

                                // Saved before the label is rebuilt, so the label reflects the
                                // stored level rather than the raw tapped position.
                                MyApp.settings.save(context);

                                // Update displayed theme name
                                AppUtils.setChildTextFromArray(getRootView(), R.id.theme, R.array.themes, (MyApp.settings.getMsgLevel().getCode()));
                                // Dismissal is not in a finally block, so an exception in the
                                // steps above leaves the dialog open.
                                dialogInterface.dismiss();
                            });

                            // Show dialog
                            ThemeUtils.showDialog(getAppCompatActivity(), dialogBuilder);

                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        showThemeDialog();
                    }
                };


                // Both theme views share one listener; either opens the dialog.
                TextView theme = ((TextView) getRootView().findViewById(R.id.theme));
                if (theme != null)
                    theme.setOnClickListener(themeSelectionListener);

                TextView theme_option = ((TextView) getRootView().findViewById(R.id.theme_option));
                if (theme_option != null)
                    theme_option.setOnClickListener(themeSelectionListener);

            }// end of theme initialization

            // The orientation row shows screen_orientation at the stored orientation's index.
            AppUtils.setChildTextFromArray(getRootView(), R.id.screen_orientation,
                    R.array.screen_orientation, MyApp.settings.getOrientation().getIndex());
            // onClick
            View.OnClickListener screenOrientationDialogListener = new View.OnClickListener() {
                private void Function() {
                    try {

                        // The callback returns true for every selection and neither writes
                        // settings nor refreshes the screen_orientation label. Any effect of a
                        // pick comes from ChoiceDialog itself.
                        ChoiceDialog dialog = new ChoiceDialog(getAppCompatActivity(), true, new IconListDialog.SelectionCallback() {
                            @Override
                            public boolean onSelected(int selectedIndex) {
                                return true;
                            }
                        });
                        dialog.show();

                    } catch (Exception ignored) {
                    }

                }

                @Override
                public void onClick(View view) {
                    Function();
                }
            };
            View screen_orientation_option = (TextView) getRootView().findViewById(R.id.screen_orientation_option);
            // Option and value views of the orientation row share one listener.
            if (screen_orientation_option != null)
                screen_orientation_option.setOnClickListener(screenOrientationDialogListener);
            TextView screen_orientation = getRootView().findViewById(R.id.screen_orientation);
            if (screen_orientation != null)
                screen_orientation.setOnClickListener(screenOrientationDialogListener);


            View clk_system_brightness = (TextView) getRootView().findViewById(R.id.brightness);
            if (clk_system_brightness != null) {
                // Opens a new SettingsSwitchDialog per click with an empty callback, so every
                // callback method keeps the base class behaviour.
                clk_system_brightness.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            SettingsSwitchDialog settingsSwitchDialog =
                                    new SettingsSwitchDialog(getAppCompatActivity(), true,
                                            new SettingsSwitchDialog.SettingsCallback() {

                                            });
                            settingsSwitchDialog.show();
                        } catch (Exception ignored) {
                        }

                    }
                });
            }

            View clk_system_brightness_1 = (TextView) getRootView().findViewById(R.id.brightness_1);
            if (clk_system_brightness_1 != null) {
                // Same dialog and empty callback as the brightness view above, bound to a second
                // view id.
                clk_system_brightness_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            SettingsSwitchDialog settingsSwitchDialog =
                                    new SettingsSwitchDialog(getAppCompatActivity(), true,
                                            new SettingsSwitchDialog.SettingsCallback() {

                                            });
                            settingsSwitchDialog.show();
                        } catch (Exception ignored) {
                        }

                    }
                });
            }

            View clk_orientation_option = (TextView) getRootView().findViewById(R.id.orientation_option);
            if (clk_orientation_option != null) {
                // A new SwitchDialog per click with an empty listener, so behaviour comes entirely
                // from SwitchDialog and the base listener.
                clk_orientation_option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            SwitchDialog dialog = new SwitchDialog(getAppCompatActivity(), true,
                                    new SwitchDialog.SwitchListener() {

                                    });

                            dialog.show();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            View orientationOption = (TextView) getRootView().findViewById(R.id.orientation);
            if (orientationOption != null) {
                // Same as orientation_option above, bound to the orientation view.
                orientationOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            SwitchDialog dialog = new SwitchDialog(getAppCompatActivity(), true,
                                    new SwitchDialog.SwitchListener() {

                                    });

                            dialog.show();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }


            // The sleep timer row shows sleep_timer at the stored close mode's code.
            AppUtils.setChildTextFromArray(getRootView(), R.id.value,
                    R.array.sleep_timer, MyApp.settings.getAppCloseMode().getCode());
            // onClick
            View.OnClickListener valueDialogListener = new View.OnClickListener() {
                // Passes the tapped view to showListDialog. A pick converts the position with
                // SleepTimer.fromCode, stores and saves it using the activity as context, and
                // re-reads the label from settings.
                private void Function(View view) {
                    try {
                        AppUtils.showListDialog(view, R.array.sleep_timer, new AppUtils.ItemSelectListener() {
                            @Override
                            public boolean onItemSelected(int index) {
                                try {
                                    SleepTimer timer = SleepTimer.fromCode(index);
                                    MyApp.settings.setAppCloseMode(timer);
                                    MyApp.settings.save(getAppCompatActivity());
                                    AppUtils.setChildTextFromArray
                                            (getRootView(), R.id.value,
                                                    R.array.sleep_timer, MyApp.settings.getAppCloseMode().getCode());


                                } catch (Exception ignored) {
                                }
                                // Returns false for every pick, including after a caught
                                // exception.
                                return false;
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onClick(View v) {
                    Function(v);
                }
            };

            TextView value_label = getRootView().findViewById(R.id.value_label);

            // Label and value views of the sleep timer row share one listener.
            if (value_label != null)
                value_label.setOnClickListener(valueDialogListener);

            TextView value = getRootView().findViewById(R.id.value);
            if (value != null)
                value.setOnClickListener(valueDialogListener);

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Delegates unchanged; all setup happens in onReady.
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The view comes from BaseFragment, which has layoutId available from the constructor;
        // this class adds nothing before or after.
        return super.onCreateView(inflater, group, bundle);
    }

}
