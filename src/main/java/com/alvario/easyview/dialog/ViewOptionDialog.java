/*
 * Builds a bottom sheet of reader view options made of six panels, each bound to a sub-layout of
 * the content view with its own listener, three of those sub-layouts serving as tabs. All six
 * panels are refreshed once in the constructor and again on every show. On show, the listener
 * attaches the tab layout, registers the tab views the first time, restores the last chosen tab
 * from a static field shared by all instances, switches backgrounds to white and text to black
 * under the light theme, and wires the close, font and color buttons, the last two posting
 * messages through MyApp.app. Dismissal notifies MyApp.app with the activity.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppUtils;
import app.reader.settings.MessageCode;
import app.settings.DocumentLoader;
import app.settings.EffectsPanel;
import app.settings.SettingsPager;
import settings.BackgroundPanel;
import app.settings.ReaderSettingsPanel;
import app.settings.ViewerSettingsPanel2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import app.viewer.TabSelector;

import java.util.List;

/**
 * View option dialog.
 */
public class ViewOptionDialog extends BottomSheetDialog {
    /**
     * Belongs to one dialog; its registered tabs persist across shows, which is why onShown adds
     * them only while it has none.
     */
    private final TabSelector tabController = new TabSelector();
    /**
     * Static so the tab chosen in one instance is reselected when any later instance is shown; -1
     * until a tab is selected.
     */
    private static int selectedTab = -1;

    /**
     * Constructor.
     *
     * @param act source activity.
     * @param callback callback invoked when the close button is clicked.
     */
    public ViewOptionDialog(AppCompatActivity act, boolean darkTheme, BottomSheetDialog.ActionCallback callback,
                            SettingsPager.Listener extraListener,
                            ViewerSettingsPanel2.SettingsListener listener,
                            BackgroundPanel.ChangeListener listener2,
                            EffectsPanel.AbstractChangeListener listener3,
                            DocumentLoader.LoaderCallback callback2,
                            ReaderSettingsPanel.Listener listener4
    ) {
        super(act, R.layout.dialog_view_option, true);

        // Activity
        final AppCompatActivity activity = act;

        // Panels
        final SettingsPager extraPanel = new SettingsPager(act, darkTheme, (ViewGroup)this.contentView.findViewById(R.id.viewoption_extra_layout), extraListener);
        // Each panel fills the sub-layout found by id in contentView, so these lookups depend on
        // the base constructor having inflated dialog_view_option.
        final ViewerSettingsPanel2 viewerPanel = new ViewerSettingsPanel2(act, darkTheme, (ViewGroup)this.contentView.findViewById(R.id.viewoption_viewer_layout), listener);
        final BackgroundPanel optionsPanel = new BackgroundPanel(act, darkTheme, (ViewGroup)this.contentView.findViewById(R.id.viewoption_options_layout), listener2);
        final EffectsPanel effectsPanel = new EffectsPanel(act, darkTheme, (ViewGroup)this.contentView.findViewById(R.id.viewoption_effects_layout), listener3);
        final DocumentLoader documentLoader = new DocumentLoader(act, darkTheme, (ViewGroup)this.contentView.findViewById(R.id.viewoption_step_2_layout), callback2);
        final ReaderSettingsPanel readerPanel = new ReaderSettingsPanel(act, darkTheme, (ViewGroup)this.contentView.findViewById(R.id.viewoption_reader_layout), listener4);

        // Runs before the dialog listener is set.
        setupSheet(act);

        // Event listener
        BaseDialog.DialogListener listener5 = new BaseDialog.DialogListener() {

            @Override
            public void onShown() {
                // Configure tabs.
                tabController.attachTabLayout((TabLayout) contentView.findViewById(R.id.dialog_tabs));
                // Registers the three tab views only once per dialog instance, so repeated shows
                // do not add duplicates.
                if (tabController.hasNoTabs()) {
                    tabController.addView((ViewGroup) contentView.findViewById(R.id.viewoption_extra_layout));
                    tabController.addView((ViewGroup) contentView.findViewById(R.id.viewoption_options_layout_inner));
                    tabController.addView((ViewGroup) contentView.findViewById(R.id.viewoption_step_2_layout_inner));
                    // Records each selection in the static field so the next show, or the next
                    // dialog, starts on the same tab.
                    tabController.listener = new TabSelector.TabListener() {
                        @Override
                        public void onTabSelected(int index) {
                            selectedTab = index;
                        }
                    };
                }

                // Tab selector
                tabController.selectTabDeferred(act, selectedTab);

                // Apply light theme colors.
                try {

                    // Light-theme styling runs on every show; any exception stops the remaining
                    // styling but is ignored.
                    if (MyApp.app.isLightTheme(act)) {
                        BaseDialog2.applyBackground(act, (ViewGroup) contentView.findViewById(R.id.viewoption_scrollview_container), true, true);
                        AppUtils.setViewAlpha(contentView.findViewById(R.id.viewoption_scrollview_container), 1.0f);
                        AppUtils.setBackgroundColorValue(contentView.findViewById(R.id.viewoption_scrollview_container), Color.parseColor("#FFFFFF"));

                        final View okButton = contentView.findViewById(R.id.button1);
                        AppUtils.setTextColorCompat(okButton, Color.BLACK);
                        AppUtils.setBackgroundResTagged(okButton, R.drawable.shape_picker_button);

                        AppUtils.setBackgroundColorValue(contentView.findViewById(R.id.scrollview_tab_container), Color.parseColor("#FFFFFF"));

                        // The cast assumes every registered tab view is a ViewGroup; each gets a
                        // white background, and its tab label and button are styled.
                        for(ViewGroup v1 : (List<ViewGroup>) tabController.getTabViews()){
                            AppUtils.setBackgroundColorValue(v1, Color.parseColor("#FFFFFF"));

                            // Tab
                            if (v1 != contentView.findViewById(R.id.viewoption_main_layout)) {
                                // The main layout is excluded from applyBackground but still
                                // receives the white color above.
                                BaseDialog2.applyBackground(act, v1, true, true);
                            }
                            final View buttonAdd = v1.findViewById(R.id.tabButtonLabel);
                            AppUtils.setTextColorCompat(buttonAdd, Color.BLACK);
                            final View tInsideContainer = (View)v1.findViewById(R.id.tabButton);
                            AppUtils.setBackgroundResTagged(tInsideContainer, R.drawable.shape_picker_button);
                        }
                    }

                } catch (Exception ex) {
                }

                // Close
                try {
                    // The close button forwards to the action callback passed to the constructor.
                    final TextView okButton = (TextView) contentView.findViewById(R.id.button1);
                    if (okButton != null) {
                        okButton.setOnClickListener(v -> invokeCallback(callback, v));
                    }
                } catch (Exception ex) {
                }

                // Edit text font
                try {
                    // Font buttons are wired only when the edit layout exists; both the button and
                    // its icon post the same message.
                    if (contentView.findViewById(R.id.viewoption_edit_layout) != null) {
                        final View v1 = contentView.findViewById(R.id.tabButton_7);
                        final View v2 = contentView.findViewById(R.id.tabIcon_7);
                        if (v1 != null) {
                            v1.setOnClickListener(v -> openFontOption(v));
                        }
                        if (v2 != null) {
                            v2.setOnClickListener(v -> openFontOptionSecondary(v));
                        }
                    }
                } catch (Exception ex) {
                }

                // Edit text color
                try {
                    // Same pattern as the font buttons, posting the text-color message instead.
                    if (contentView.findViewById(R.id.viewoption_edit_layout) != null) {
                        final View v1 = contentView.findViewById(R.id.tabButton_5);
                        final View v2 = contentView.findViewById(R.id.tabIcon_5);
                        if (v1 != null) {
                            v1.setOnClickListener(v -> openColorOption(v));
                        }
                        if (v2 != null) {
                            v2.setOnClickListener(v -> openColorOptionSecondary(v));
                        }
                    }
                } catch (Exception ex) {
                }

                // Apply options.
                try {
                    // Refreshing again on each show makes the panels reflect settings changed
                    // after construction; a failure in one panel skips the panels after it.
                    extraPanel.refresh(act);
                    viewerPanel.refresh(act);
                    optionsPanel.refresh(act);
                    effectsPanel.refresh(act);
                    documentLoader.refresh(act);
                    readerPanel.refresh(act);
                } catch (Exception ex) {
                }
            }

            // Actions.
            private static void invokeCallback(BottomSheetDialog.ActionCallback a_, View v) {
                // A null callback means the button does nothing, and exceptions from the callback
                // are swallowed.
                if (a_ != null) {
                    try {
                        a_.onAction();
                    } catch (Exception ex) {
                    }
                }
            }

            // text font.
            private void openFontOption(View v) {
                // Posts the font message with 0 as its argument; the secondary handler below posts
                // the same message.
                MyApp.app.postMessage(MessageCode.WM_VIEW_OPTION_TEXT_FONT, 0);
            }
            private void openFontOptionSecondary(View v) {
                MyApp.app.postMessage(MessageCode.WM_VIEW_OPTION_TEXT_FONT, 0);
            }

            // text color.
            private void openColorOption(View v) {
                // Posts the color message with 0; the secondary handler is identical.
                MyApp.app.postMessage(MessageCode.WM_VIEW_OPTION_TEXT_COLOR, 0);
            }
            private void openColorOptionSecondary(View v) {
                MyApp.app.postMessage(MessageCode.WM_VIEW_OPTION_TEXT_COLOR, 0);
            }

            @Override
            public void onDismissed() {
                // The base behaviour runs first, then the application is told with the activity
                // captured in the constructor.
                super.onDismissed();
                MyApp.app.onDialogDismissed(activity);
            }
        };
        // Installed in the constructor so it is in place before the sheet is first shown.
        setDialogListener(listener5);

        // Bind option
        try {
            // Initial binding of the panels from current settings, done before the sheet is shown.
            extraPanel.refresh(act);
            viewerPanel.refresh(act);
            optionsPanel.refresh(act);
            effectsPanel.refresh(act);
            documentLoader.refresh(act);
            readerPanel.refresh(act);
        } catch (Exception ex) {
        }
    }
}
