/*
 * Shows the text-reading settings screen and keeps its rows in step with the shared controller in
 * MyApp. onReady looks up each view, fills switches and labels from the controller and attaches
 * click listeners. Switch and list changes are written to the controller and saved straight away,
 * after which the affected label is rebuilt. The other rows open gesture settings or one of
 * several dialogs, each handed a small host object that keeps this fragment and reaches the
 * activity through the fragment's host.
 */
package app.settings2;

import app.viewer.option.ExitPageMode;
import app.viewer.option.TouchGesture;

import app.browser.FileBrowserBase;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ActionDialog2;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.ItemListDialog;
import com.alvario.easyview.dialog.KeywordFilterDialog;
import com.alvario.easyview.dialog.SettingsDialog2;
import com.alvario.easyview.dialog.SpeechSettingsDialog;
import com.alvario.easyview.dialog.ThemeDialog2;

import app.config.AppUtils;

import app.viewer.SystemBarUtils;

import app.reader.settings.PageType;

public class TextSettingsFragment extends BaseFragment {
    /**
     * Used when the platform recreates the fragment: the same layout, the host from the activity
     * it is attached to.
     */
    public TextSettingsFragment() {
        this(null);
    }

    /**
     * Picks the text layout.
     */
    public TextSettingsFragment(FileBrowserBase.HostCallbacks cb) {
        super(cb);
        // Set after super(cb) returns, so the base constructor still sees the default layoutId
        // while every later callback sees the text layout.
        layoutId = R.layout.fragment_settings_text;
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
        return 2131822381;
    }

    @Override
    public void onReady() {
        super.onReady();
        // All bindings share this one try: an exception at any step skips every binding after it
        // without a message, while absent views are covered by the null checks.
        try {
            // Fetched once and captured by the help link and the switch handlers, which run later
            // on click.
            final Context ctx = safeContext();
            // Help
            TextView v = (TextView) getRootView().findViewById(R.id.text_settings_help);
            if (v != null) {
                v.setOnClickListener(p1 -> TextSettingsFragment.openHelp(ctx, p1));
            }

            // Show font dialog
            v = (TextView) getRootView().findViewById(R.id.text_font_setup);
            if (v != null) {
                v.setOnClickListener(this::showFontDialog);
            }

            // Text type display
            ViewGroup g = (ViewGroup) getRootView().findViewById(R.id.layout_text_settings);
            ViewGroup g3 = (ViewGroup) getRootView().findViewById(R.id.layout_text_detail);
            ImageView arrow = (ImageView) getRootView().findViewById(R.id.image_expand_text);

            if (g != null) {
                // Sets the arrow's starting state for the detail group before a click can toggle
                // it.
                AppUtils.rotateArrow(g3, arrow, false);
                g.setOnClickListener(p1 ->  TextSettingsFragment.onToggleGroup(g3, arrow, p1));
            }

            Button butt = (Button) getRootView().findViewById(R.id.button_add_text);
            if (butt != null)
                butt.setOnClickListener(this::onAddText);

            Button butt5 = (Button) getRootView().findViewById(R.id.button_text_long_press);
            if (butt5 != null)
                butt5.setOnClickListener(this::onTextLongPressClick);

            Button butt3 = (Button) getRootView().findViewById(R.id.button_text_finger2);
            if (butt3 != null)
                butt3.setOnClickListener(this::onTextFinger2Click);

            Button butt4 = (Button) getRootView().findViewById(R.id.button_text_finger3);
            if (butt4 != null)
                butt4.setOnClickListener(this::onTextFinger3Click);

            // Only the add-text (single-tap) and long-press buttons get black text and the yellow
            // background in a light theme; the finger buttons stay as laid out.
            if (MyApp.controller.isLightTheme(ctx)) {
                AppUtils.setTextColorCompat(butt, Color.BLACK);
                AppUtils.setTextColorCompat(butt5, Color.BLACK);

                AppUtils.setBackgroundResTagged(butt, R.drawable.button_yellow);
                AppUtils.setBackgroundResTagged(butt5, R.drawable.button_yellow);
            }

            // Default text type
            v = (TextView) getRootView().findViewById(R.id.text_default_text_type);
            if (v != null) {
                v.setOnClickListener(this::showTextTypeDialog);
            }

            // View setting
            v = (TextView) getRootView().findViewById(R.id.text_reading_options);
            if (v != null) {
                v.setOnClickListener(this::showTextOptionsDialog);
            }

            // Show text settings panel
            v = (TextView) getRootView().findViewById(R.id.text_letter_font);
            if (v != null) {
                v.setOnClickListener(this::showSheet);
            }

            // Theme colors
            v = (TextView) getRootView().findViewById(R.id.text_theme_setup);
            if (v != null) {
                v.setOnClickListener(this::showThemeDialog);
            }

            // Show alpha box
            v = (TextView) getRootView().findViewById(R.id.text_letter_alpha);
            TextView t = (TextView) getRootView().findViewById(R.id.text_text_letter_alpha);
            // Both the row title and its value text open the same alpha dialog.
            if (v != null) {
                v.setOnClickListener(this::showAlphaDialog);
            }
            if (t != null) {
                t.setOnClickListener(this::showAlphaDialog);
            }

            // Shows the current text scale name before binding; the row title and the value text
            // both open the font picker.
            updateOption(R.id.text_text_font, MyApp.controller.getTextScaleIndex());
            v = (TextView) getRootView().findViewById(R.id.textview_text_font);
            t = (TextView) getRootView().findViewById(R.id.text_text_font);
            if (v != null) {
                v.setOnClickListener(this::showFontPicker);
            }
            if (t != null) {
                t.setOnClickListener(this::showFontPicker);
            }

            // Talk link
            SwitchCompat sw = (SwitchCompat) getRootView().findViewById(R.id.switch_talk_link);
            // Set from the controller before any listener exists; setChecked never fires an
            // OnClickListener, so nothing is written back here.
            if (sw != null) {
                sw.setChecked(MyApp.controller.isTalkLink());
                // CompoundButton has already toggled when the click listener runs, so the handler
                // reads the new value from isChecked().
                sw.setOnClickListener(p1 -> {
                    onTalkLinkToggled(sw, ctx, p1);
                });
            }

            // Sentence delimiter
            SwitchCompat sw1 = (SwitchCompat) getRootView().findViewById(R.id.switch_sentence_delimiter);
            // The remaining switches follow the same pattern: initial state from the controller,
            // new state read on click.
            if (sw1 != null) {
                sw1.setChecked(MyApp.controller.isSentenceDelimiter());
                sw1.setOnClickListener(p1 -> {
                    onSentenceDelimiterToggled(sw1, ctx, p1);
                });
            }

            // Newline delimiter
            SwitchCompat sw2 = (SwitchCompat) getRootView().findViewById(R.id.switch_newline_delimit);
            if (sw2 != null) {
                sw2.setChecked(MyApp.controller.isNewlineDelimiter());
                sw2.setOnClickListener(p1 -> {
                    onNewlineDelimiterToggled(sw2, ctx, p1);
                });
            }

            // Exit page mode
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_text_color, R.array.exit_options, MyApp.controller.getTextBackKey().index());
            v = (TextView) getRootView().findViewById(R.id.text_pick_colors);
            t = (TextView) getRootView().findViewById(R.id.text_text_color);
            if (v != null) {
                v.setOnClickListener(this::showColorPicker);
            }
            if (t != null) {
                t.setOnClickListener(this::showColorPicker);
            }

            // Show text header
            SwitchCompat sw3 = (SwitchCompat) getRootView().findViewById(R.id.switch_show_text_header);
            if (sw3 != null) {
                sw3.setChecked(MyApp.controller.isTextHeaderShown());
                sw3.setOnClickListener(p1 -> {
                    onTextHeaderToggled(sw3, ctx, p1);
                });
            }

            // Text page note
            SwitchCompat sw4 = (SwitchCompat) getRootView().findViewById(R.id.switch_text_page_note);
            if (sw4 != null) {
                sw4.setChecked(MyApp.controller.isTextPageNote());
                sw4.setOnClickListener(p1 -> {
                    onTextPageNoteToggled(sw4, ctx, p1);
                });
            }

        } catch (Exception e) {}
    }

    private static void onToggleGroup(ViewGroup group, ImageView arrow, View v) {
        AppUtils.toggleExpandArrow(group, arrow);
    }

    /**
     * With the three handlers below it opens gesture settings for PageType.TEXT; the four differ
     * only in the TouchGesture passed.
     */
    private void onAddText(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.TEXT, TouchGesture.SINGLE_TAP);
    }

    private void onTextFinger2Click(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.TEXT, TouchGesture.FINGER_2);
    }

    private void onTextFinger3Click(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.TEXT, TouchGesture.FINGER_3);
    }

    private void onTextLongPressClick(View view) {
        MyApp.controller.openGestureSettings(getAppCompatActivity(), true, PageType.TEXT, TouchGesture.LONG_PRESS);
    }

    /**
     * Each switch handler stores the new value and calls saveSettings at once, so every toggle is
     * saved by itself.
     */
    private static void onTextHeaderToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setTextHeaderShown(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onTextPageNoteToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setTextPageNote(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onTalkLinkToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setTalkLink(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onSentenceDelimiterToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setSentenceDelimiter(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onNewlineDelimiterToggled(SwitchCompat sw, Context ctx, View v) {
        MyApp.controller.setNewlineDelimiter(sw.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    /**
     * Hands the help URL resource to AppUtils, which opens it with the given context.
     */
    private static void openHelp(Context ctx, View view) {
        AppUtils.openConfiguredUrl(ctx, R.string.image_setting_help_url);
    }

    /**
     * Reloads the scale names on every call and passes them with the index to setOptionText; any
     * exception leaves the label untouched.
     */
    private void updateOption(int resid, int index) {
        try {
            String[] array = MyApp.controller.getScaleNames(getAppCompatActivity());

            setOptionText(resid, array, index);

        } catch (Exception e) {}
    }

    private void setOptionText(int resid, String[] array, int index) {
        // A null array or a missing view ends the method without changing any label.
        if (array == null) return;
        try {
            TextView tv = (TextView) getRootView().findViewById(resid);
            if (tv == null) return;

            // Clamps the index: with three names, 5 becomes 2 and -1 becomes 0. An empty array
            // gives -1 and then 0, array[0] throws, and the catch leaves the text unchanged.
            if (index >= array.length) index = array.length - 1;
            AppUtils.setText(tv, array[index = index < 0 ? 0 : index]);

        } catch (Exception e) {}
    }

    private void showFontPicker(View v) {
        try {
            final Context ctx = safeContext();
            // Read once; the anonymous listener captures this array, so the label is looked up in
            // the list that was actually shown.
            String[] array = MyApp.controller.getScaleNames(getAppCompatActivity());
            SystemBarUtils.showChoiceDialogFromArray(v, array, -1, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {
                    // The index is stored and saved before the label is updated; a failure at any
                    // step is swallowed and the method still returns true.
                    try {
                        MyApp.controller.setTextScaleIndex(which);
                        MyApp.controller.saveSettings(ctx);
                        TextSettingsFragment.this.setOptionText(R.id.text_text_font, array, which);
                    } catch (Exception e) {}
                    return true;
                }
            });
        } catch (Exception e) {}
    }

    private void showAlphaDialog(View vv) {
        try {
            // The anonymous ChangeListener overrides nothing, so the dialog gets only that
            // listener type's own defaults.
            KeywordFilterDialog d = new KeywordFilterDialog(getAppCompatActivity(), new KeywordFilterDialog.ChangeListener() {});
            d.show();

        } catch (Exception e) {}
    }

    private void showColorPicker(View v) {
        try {
            final Context ctx = safeContext();
            // Rows come from exit_options, so which maps directly onto ExitPageMode.fromIndex.
            SystemBarUtils.showListDialog(v, R.array.exit_options, -1, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {

                    try {
                        MyApp.controller.setKeyBackValue(ExitPageMode.fromIndex(which));
                        MyApp.controller.saveSettings(ctx);

                        // The label is rebuilt from getTextBackKey() after the save rather than
                        // from which, so it shows what the controller reports back.
                        AppUtils.setChildTextFromArray(getRootView(), R.id.text_text_color, R.array.exit_options, MyApp.controller.getTextBackKey().index());
                    } catch (Exception e) {}

                    return true;
                }
            });

        } catch (Exception e) {}
    }

    private void showSheet(View v) {
        try {
            // Opens SettingsDialog2 with a TextListenerHost bound to this fragment.
            SettingsDialog2 d = new SettingsDialog2(getAppCompatActivity(), new TextListenerHost(this));
            d.show();

        } catch (Exception e) {}
    }

    private void showThemeDialog(View v) {
        try {
            // The shared static flag is set before the dialog is built and is never set back in
            // this class.
            BaseBottomSheet.sFullscreen = true;
            // ServiceCallbackHost gives the theme dialog its activity and posts a completion
            // message when its onLoadFinished is called.
            ThemeDialog2 d = new ThemeDialog2(getAppCompatActivity(), true, new ServiceCallbackHost(this));
            d.showDialog();

        } catch (Exception e) {}
    }

    private void showTextOptionsDialog(View v) {
        try {
            // BottomSheetHost answers the dialog's getTtsChecker through this fragment's host.
            SpeechSettingsDialog d = new SpeechSettingsDialog(getAppCompatActivity(), true,
                new BottomSheetHost(this));
            d.show();
        } catch (Exception e) {}
    }

    private void showTextTypeDialog(View v) {
        try {
            // Opens the page-type list for PageType.TEXT with a content host that keeps this
            // fragment.
            ItemListDialog d = new ItemListDialog(getAppCompatActivity(), PageType.TEXT,
                new TextTypeDialogHost(this));
            d.show();
        } catch (Exception e) {}
    }

    private void showFontDialog(View v) {
        try {
            // Sets the shared fullscreen flag before ActionDialog2 is built; TextDialogHost
            // supplies the activity through this fragment's host.
            BaseBottomSheet.sFullscreen = true;
            ActionDialog2 d = new ActionDialog2(getAppCompatActivity(), true, new TextDialogHost(this));
            d.showDialog();

        } catch (Exception e) {}
    }
}
