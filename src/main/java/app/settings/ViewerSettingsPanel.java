/*
 * Edits five integer percentages kept in MyApp.settings: cut bottom, center, left, right and top.
 * Each has a minus and a plus button, and there is one reset button. Each click goes through a
 * one-step wrapper into an adjust method, which changes the value by one, saves, calls the
 * matching SettingsListener method and redraws the five labels through refresh. resetSettings
 * writes defaults from a fresh PageMargins the same way. The static step methods hand the text
 * reader's keyboard steps straight to ViewerSettingsPanel2.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.EzViewOptions;

import java.util.Locale;

import app.config.AppUtils;

public class ViewerSettingsPanel extends SettingsPanelBase
{
    /**
     * Kept here so the five specific callbacks can be reached. It may be null, and every call site
     * checks it.
     */
    private final SettingsListener listener;

    /**
     * The numbered callbacks match the adjust methods: first is cut bottom, second center, third
     * left, fourth right and fifth top. onReset is called by resetSettings.
     */
    public abstract static class SettingsListener extends Callback
    {
        public abstract void onFirstChanged();
        public abstract void onSecondChanged();
        public abstract void onThirdChanged();
        public abstract void onFourthChanged();
        public abstract void onFifthChanged();

        public abstract void onReset();
    }


    public ViewerSettingsPanel(AppCompatActivity activity, boolean isShowProgress, ViewGroup hostView, SettingsListener listener)
    {
        super(activity, isShowProgress, hostView, listener);
        this.listener = listener;

        // Runs after super, so rootView from the base class is already set when the buttons are
        // looked up.
        setupButtons(activity);
    }

    /**
     * Each increment or decrement wrapper fixes the step at +1 or -1 for its adjust method. The
     * click handlers below drop the View and just call these wrappers.
     */
    private void incrementFirst(AppCompatActivity activity)
    {
        adjustFirstSetting(activity, 1);
    }

    private void decrementFirst(AppCompatActivity activity)
    {
        adjustFirstSetting(activity, -1);
    }

    private void decrementSecond(AppCompatActivity activity)
    {
        adjustSecondSetting(activity, -1);
    }

    private void incrementSecond(AppCompatActivity activity)
    {
        adjustSecondSetting(activity, 1);
    }

    private void decrementThird(AppCompatActivity activity)
    {
        adjustThirdSetting(activity, -1);
    }

    private void incrementThird(AppCompatActivity activity)
    {
        adjustThirdSetting(activity, 1);
    }

    private void decrementFourth(AppCompatActivity activity)
    {
        adjustFourthSetting(activity, -1);
    }

    private void incrementFourth(AppCompatActivity activity)
    {
        adjustFourthSetting(activity, 1);
    }

    private void decrementFifth(AppCompatActivity activity)
    {
        adjustFifthSetting(activity, -1);
    }

    private void incrementFifth(AppCompatActivity activity)
    {
        adjustFifthSetting(activity, 1);
    }

    private void onResetClick(AppCompatActivity activity, View v)
    {
        resetSettings(activity);
    }

    private void onDecrementSecondClick(AppCompatActivity activity, View v)
    {
        decrementSecond(activity);
    }

    private void onIncrementFirstClick(AppCompatActivity activity, View v)
    {
        incrementFirst(activity);
    }

    private void onIncrementSecondClick(AppCompatActivity activity, View v)
    {
        incrementSecond(activity);
    }

    private void onDecrementThirdClick(AppCompatActivity activity, View v)
    {
        decrementThird(activity);
    }

    private void onIncrementThirdClick(AppCompatActivity activity, View v)
    {
        incrementThird(activity);
    }

    private void onDecrementFourthClick(AppCompatActivity activity, View v)
    {
        decrementFourth(activity);
    }

    private void onIncrementFourthClick(AppCompatActivity activity, View v)
    {
        incrementFourth(activity);
    }

    private void onDecrementFifthClick(AppCompatActivity activity, View v)
    {
        decrementFifth(activity);
    }

    private void onIncrementFifthClick(AppCompatActivity activity, View v)
    {
        incrementFifth(activity);
    }

    private void onDecrementFirstClick(AppCompatActivity activity, View v)
    {
        decrementFirst(activity);
    }

    /**
     * Adds step (±1) to the stored value with no clamping here. Any range limit is left to the
     * setter. Order: save, notify, relabel, then clearNotice. If the save throws, the later steps
     * are skipped. Example: cut bottom 5 with step -1 becomes 4, and the label shows "4%".
     */
    private void adjustFirstSetting(AppCompatActivity activity, int step)
    {
        try
        {
            MyApp.settings.setCutBottom(MyApp.settings.getCutBottom() + step);
            MyApp.settings.save(activity);

            if (listener != null) listener.onFirstChanged();
            refresh(activity);

            MyApp.settings.clearNotice();
        }
        catch (Exception e) {}
    }

    /**
     * Same save, notify, relabel and clearNotice order as adjustFirstSetting, here on the center
     * cut, reported through onSecondChanged. A center of 50 with step 1 becomes 51 and shows as
     * "51%".
     */
    private void adjustSecondSetting(AppCompatActivity activity, int step)
    {
        try
        {
            MyApp.settings.setCutCenter(MyApp.settings.getCutCenter() + step);
            MyApp.settings.save(activity);

            if (listener != null) listener.onSecondChanged();
            refresh(activity);

            MyApp.settings.clearNotice();
        }
        catch (Exception e) {}
    }

    /**
     * Left cut, reported through onThirdChanged.
     */
    private void adjustThirdSetting(AppCompatActivity activity, int step)
    {
        try
        {
            MyApp.settings.setCutLeft(MyApp.settings.getCutLeft() + step);
            MyApp.settings.save(activity);

            if (listener != null) listener.onThirdChanged();
            refresh(activity);

            MyApp.settings.clearNotice();
        }
        catch (Exception e) {}
    }

    /**
     * Right cut, reported through onFourthChanged.
     */
    private void adjustFourthSetting(AppCompatActivity activity, int step)
    {
        try
        {
            MyApp.settings.setCutRight(MyApp.settings.getCutRight() + step);
            MyApp.settings.save(activity);

            if (listener != null) listener.onFourthChanged();
            refresh(activity);

            MyApp.settings.clearNotice();
        }
        catch (Exception e) {}
    }

    /**
     * Top cut, reported through onFifthChanged.
     */
    private void adjustFifthSetting(AppCompatActivity activity, int step)
    {
        try
        {
            MyApp.settings.setCutTop(MyApp.settings.getCutTop() + step);
            MyApp.settings.save(activity);

            if (listener != null) listener.onFifthChanged();
            refresh(activity);

            MyApp.settings.clearNotice();
        }
        catch (Exception e) {}
    }

    /**
     * Each button is wired only if the layout contains it, so a layout can leave out any control.
     */
    private void setupButtons(AppCompatActivity activity)
    {
        try
        {
            View resetBtn = rootView.findViewById(R.id.reset_btn);
            if (resetBtn != null) resetBtn.setOnClickListener(v -> onResetClick(activity, v));

            // In reader mode the preview image and reset button get reader backgrounds; otherwise
            // they keep the ones the layout gives them.
            if (MyApp.settings.isReaderMode(activity) == true)
            {
                AppUtils.setBackgroundResTagged(rootView.findViewById(R.id.setting_image), R.drawable.ez_setting_preview);
                AppUtils.setBackgroundResTagged(resetBtn, R.drawable.ez_border_round);
            }

            // left_btn and second_btn both belong to the second setting, the center cut: left_btn
            // lowers it and second_btn raises it.
            View decSecond = rootView.findViewById(R.id.left_btn);
            if (decSecond != null) decSecond.setOnClickListener(v -> onDecrementSecondClick(activity, v));
            View incSecond = rootView.findViewById(R.id.second_btn);
            if (incSecond != null) incSecond.setOnClickListener(v -> onIncrementSecondClick(activity, v));

            // The third, fourth and fifth pairs use the left button for minus and the right button
            // for plus, acting on the left, right and top cuts.
            View decThird = rootView.findViewById(R.id.third_left_btn);
            if (decThird != null) decThird.setOnClickListener(v -> onDecrementThirdClick(activity, v));
            View incThird = rootView.findViewById(R.id.third_right_btn);
            if (incThird != null) incThird.setOnClickListener(v -> onIncrementThirdClick(activity, v));

            View decFourth = rootView.findViewById(R.id.fourth_left_btn);
            if (decFourth != null) decFourth.setOnClickListener(v -> onDecrementFourthClick(activity, v));
            View incFourth = rootView.findViewById(R.id.fourth_right_btn);
            if (incFourth != null) incFourth.setOnClickListener(v -> onIncrementFourthClick(activity, v));

            View decFifth = rootView.findViewById(R.id.fifth_left_btn);
            if (decFifth != null) decFifth.setOnClickListener(v -> onDecrementFifthClick(activity, v));
            View incFifth = rootView.findViewById(R.id.fifth_right_btn);
            if (incFifth != null) incFifth.setOnClickListener(v -> onIncrementFifthClick(activity, v));

            // The first pair acts on the bottom cut. Being wired last has no effect on behaviour.
            View decFirst = rootView.findViewById(R.id.first_left_btn);
            if (decFirst != null) decFirst.setOnClickListener(v -> onDecrementFirstClick(activity, v));
            View incFirst = rootView.findViewById(R.id.first_right_btn);
            if (incFirst != null) incFirst.setOnClickListener(v -> onIncrementFirstClick(activity, v));
        }
        catch (Exception e) {}
    }

    /**
     * Center takes defaultRatio after reset(). The four edges take the matching margin fields. All
     * five are written before a single save, then the usual notify, relabel and clearNotice
     * follow.
     */
    public void resetSettings(AppCompatActivity activity)
    {
        try
        {
            // A new PageMargins is built and reset() is called on it, so all five defaults come
            // from that object, not from the current settings.
            EzViewOptions.PageMargins margin = new EzViewOptions.PageMargins();
            margin.reset();
            MyApp.settings.setCutCenter(margin.defaultRatio);
            MyApp.settings.setCutLeft(margin.left);
            MyApp.settings.setCutRight(margin.right);
            MyApp.settings.setCutTop(margin.top);
            MyApp.settings.setCutBottom(margin.bottom);
            MyApp.settings.save(activity);

            if (listener != null) listener.onReset();
            refresh(activity);

            MyApp.settings.clearNotice();
        }
        catch (Exception e) {}
    }

    @Override
    public void refresh(AppCompatActivity activity)
    {
        try
        {
            View centerView = rootView.findViewById(R.id.center_number);
            if (centerView != null) AppUtils.setText(centerView, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutCenter()));

            View leftView = rootView.findViewById(R.id.left_number);
            if (leftView != null) AppUtils.setText(leftView, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutLeft()));

            View rightView = rootView.findViewById(R.id.right_number);
            if (rightView != null) AppUtils.setText(rightView, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutRight()));

            View topView = rootView.findViewById(R.id.top_number);
            if (topView != null) AppUtils.setText(topView, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutTop()));

            View bottomView = rootView.findViewById(R.id.bottom_number);
            if (bottomView != null) AppUtils.setText(bottomView, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutBottom()));
        }
        catch (Exception e) {}
    }

    // The text reader's keyboard steps: character spacing, line spacing, font size and margins,
    // each saved and reported to the viewer settings listener.

    public static void stepCharSpace(AppCompatActivity activity, int diff, ViewerSettingsPanel2.SettingsListener listener) {
        // The listener passed in is a ViewerSettingsPanel2 listener, not this class's own listener
        // field.
        ViewerSettingsPanel2.adjustCharSpace(activity, diff, listener);
    }

    public static void stepLineSpacing(AppCompatActivity activity, int diff, ViewerSettingsPanel2.SettingsListener listener) {
        ViewerSettingsPanel2.adjustLineSpacing(activity, diff, listener);
    }

    public static void stepFontSize(AppCompatActivity activity, boolean increase, ViewerSettingsPanel2.SettingsListener listener) {
        // Font size takes a direction flag rather than a diff; the size of each step is set inside
        // adjustFontSizeStep.
        ViewerSettingsPanel2.adjustFontSizeStep(activity, increase, listener);
    }

    public static void stepVerticalMargins(AppCompatActivity activity, int diff, ViewerSettingsPanel2.SettingsListener listener) {
        // Top and bottom margins move together by diff, and the next method does the same for the
        // horizontal pair.
        ViewerSettingsPanel2.adjustMarginTopAndBottom(activity, diff, listener);
    }

    public static void stepHorizontalMargins(AppCompatActivity activity, int diff, ViewerSettingsPanel2.SettingsListener listener) {
        ViewerSettingsPanel2.adjustMarginWidthAndRight(activity, diff, listener);
    }
}
