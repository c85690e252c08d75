/*
 * Lets the user step four cut values (left, top, right, bottom), stored on the shared
 * MyApp.settings, up and down, and shows them as raw numbers and as percentages. Every step button
 * ends in one of the adjust methods, which clamp the new value, save the settings, notify the
 * Listener, refresh the labels and then call applyChanges. The top and right adjustments also
 * exist as static methods, so code without a panel can change them; the instance wrappers add a
 * refresh. A switch toggles the cut-space option and shows or hides a dependent view. A reset
 * button sets all four values to zero.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;

import java.util.Locale;

import app.config.AppUtils;

/**
 * Handler names number the sides: First is left, Second top, Third right and Fourth bottom, as the
 * adjust methods they call show.
 */
public class SettingsPanel2 extends SettingsPanelBase {

    /**
     * A large step moves a value by 50 and a small step by stepSize / 10 = 5. With values capped
     * at 500, a large step is a tenth of the range.
     */
    private final int stepSize = 50;
    /**
     * Held here so the adjust methods can notify it. It may be null, and every use checks for
     * that.
     */
    private final Listener listener;


    public SettingsPanel2(AppCompatActivity activity, boolean isPortrait, ViewGroup container, Listener listener) {
        super(activity, isPortrait, container, listener);
        this.listener = listener;
        // Runs after super because it reads the inherited rootView. If anything inside throws, its
        // catch leaves the remaining buttons unbound.
        bindClickListeners(activity);
    }
    
    private void onResetClick(AppCompatActivity v, View viewResId) {
        resetAll(v);
    }
    
    /**
     * Stores the switch's checked state and saves it, then sets the dependent view's visibility
     * from the saved flag. Unlike the value adjustments, it fires only onToggled and does not call
     * applyChanges.
     */
    private void onSwitchClick(SwitchCompat switchView, View viewResId) {
        try {
            MyApp.settings.setCutSpace(switchView.isChecked());
            MyApp.settings.saveSettings(getActivity());
            AppUtils.toggleGone(
                rootView.findViewById(2131297642), !MyApp.settings.isCutSpaceEnabled());
            if (listener != null) listener.onToggled();
        } catch (Exception ignored) {}
    }
    
    /**
     * Each of these sixteen wrappers ignores the clicked view and forwards the activity to the
     * matching public step method.
     */
    private void onFourthDecreaseLarge(AppCompatActivity v, View viewResId) {
        decreaseFourthLarge(v);
    }
    
    private void onFourthDecreaseSmall(AppCompatActivity v, View viewResId) {
        decreaseFourthSmall(v);
    }
    
    private void onFourthIncreaseSmall(AppCompatActivity v, View viewResId) {
        increaseFourthSmall(v);
    }
    
    private void onFourthIncreaseLarge(AppCompatActivity v, View viewResId) {
        increaseFourthLarge(v);
    }
    
    private void onFirstDecreaseLarge(AppCompatActivity v, View viewResId) {
        decreaseFirstLarge(v);
    }
    
    private void onFirstDecreaseSmall(AppCompatActivity v, View viewResId) {
        decreaseFirstSmall(v);
    }
    
    private void onFirstIncreaseSmall(AppCompatActivity v, View viewResId) {
        increaseFirstSmall(v);
    }
    
    private void onFirstIncreaseLarge(AppCompatActivity v, View viewResId) {
        increaseFirstLarge(v);
    }
    
    private void onSecondDecreaseLarge(AppCompatActivity v, View viewResId) {
        decreaseSecondLarge(v);
    }
    
    private void onSecondDecreaseSmall(AppCompatActivity v, View viewResId) {
        decreaseSecondSmall(v);
    }
    
    private void onSecondIncreaseSmall(AppCompatActivity v, View viewResId) {
        increaseSecondSmall(v);
    }
    
    private void onSecondIncreaseLarge(AppCompatActivity v, View viewResId) {
        increaseSecondLarge(v);
    }
    
    private void onThirdDecreaseLarge(AppCompatActivity v, View viewResId) {
        decreaseThirdLarge(v);
    }
    
    private void onThirdDecreaseSmall(AppCompatActivity v, View viewResId) {
        decreaseThirdSmall(v);
    }
    
    private void onThirdIncreaseSmall(AppCompatActivity v, View viewResId) {
        increaseThirdSmall(v);
    }
    
    private void onThirdIncreaseLarge(AppCompatActivity v, View viewResId) {
        increaseThirdLarge(v);
    }

    // Values are clamped to the range 0..500
    private void adjustCutLeft(AppCompatActivity activity, int delta) {
        try {
            int value = MyApp.settings.getCutLeft();
            int newVal = value + delta;
            if (newVal < 0) newVal = 0;
            if (newVal > 500) newVal = 500;
            if (value == newVal) return;
            MyApp.settings.setCutLeft(newVal);
            MyApp.settings.saveSettings(activity);
            // The value is saved before the listener and refresh run, and applyChanges comes last,
            // so the new value is already stored and shown.
            if (listener != null) listener.onFirstChanged();
            refresh(activity);
            MyApp.settings.applyChanges();
        } catch (Exception ignored) {}
    }
    
    /**
     * The static method does the clamping, saving and notifying. refresh runs afterwards even when
     * that method returned early with no change.
     */
    private void adjustCutTop(AppCompatActivity activity, int delta) {
        try {
            adjustCutTopTo(activity, delta, listener);
            refresh(activity);
        } catch (Exception ignored) {}
    }

    private void adjustCutRight(AppCompatActivity activity, int delta) {
        try {
            adjustCutRightTo(activity, delta, listener);
            refresh(activity);
        } catch (Exception ignored) {}
    }

    /**
     * Follows the same steps as adjustCutLeft for the bottom value, but fires onFourthChanged.
     */
    private void adjustCutBottom(AppCompatActivity activity, int delta) {
        try {
            int value = MyApp.settings.getCutBottom();
            int newVal = value + delta;
            if (newVal < 0) newVal = 0;
            if (newVal > 500) newVal = 500;
            if (value == newVal) return;
            MyApp.settings.setCutBottom(newVal);
            MyApp.settings.saveSettings(activity);
            if (listener != null) listener.onFourthChanged();
            refresh(activity);
            MyApp.settings.applyChanges();
        } catch (Exception ignored) {}
    }

    /**
     * Static so it can be called without a panel instance. Clamping and early return work as in
     * adjustCutLeft, but nothing on screen is refreshed.
     */
    public static void adjustCutTopTo(AppCompatActivity activity, int delta, Listener listener) {
        try {
            int value = MyApp.settings.getCutTop();
            int newVal = value + delta;
            if (newVal < 0) newVal = 0;
            if (newVal > 500) newVal = 500;
            if (value == newVal) return;
            MyApp.settings.setCutTop(newVal);
            MyApp.settings.saveSettings(activity);

            // Callers without a panel may pass a null listener. Only onSecondChanged is fired
            // here, not onRefresh.
            if (listener != null) listener.onSecondChanged();

            MyApp.settings.applyChanges();
        } catch (Exception ignored) {}
    }

    /**
     * Static counterpart for the right value: it clamps to 0..500, saves, fires onThirdChanged and
     * calls applyChanges, with no refresh. If the clamped result equals the current value, none of
     * these happen.
     */
    public static void adjustCutRightTo(AppCompatActivity activity, int delta, Listener listener) {
        try {
            int value = MyApp.settings.getCutRight();
            int newVal = value + delta;
            if (newVal < 0) newVal = 0;
            if (newVal > 500) newVal = 500;
            if (value == newVal) return;
            MyApp.settings.setCutRight(newVal);
            MyApp.settings.saveSettings(activity);

            if (listener != null) listener.onThirdChanged();

            MyApp.settings.applyChanges();
        } catch (Exception ignored) {}
    }

    private void bindClickListeners(AppCompatActivity a) {
        try {
            View btnReset = rootView.findViewById(2131296557);
            if (btnReset != null) {
                // The lambda ignores the clicked view and resets through the captured activity.
                btnReset.setOnClickListener(v -> onResetClick(a, v));
            }
            // Only the light theme swaps these two backgrounds, one of them the reset button's;
            // otherwise the layout keeps its own.
            if (MyApp.settings.isLightTheme(a)) {
                AppUtils.setBackgroundResTagged(
                    rootView.findViewById(2131298802), 2131230962);
                AppUtils.setBackgroundResTagged(btnReset, 2131230961);
            }


            SwitchCompat toggleSwitch = rootView.findViewById(2131296881);
            if (toggleSwitch != null) {
                // The switch reacts to clicks, not to state changes, so this programmatic
                // setChecked does not reach onSwitchClick.
                toggleSwitch.setChecked(MyApp.settings.isCutSpaceEnabled());
                toggleSwitch.setOnClickListener(v -> onSwitchClick(toggleSwitch, v));
            }

            // Routes each step button to its handler by view id
            View.OnClickListener globalClickListener = view -> {
                int id = view.getId();
                // An id that matches none of the branches is ignored, so the listener does nothing
                // on any other view.
                if (id == 2131296550) onFirstDecreaseLarge(a, view);
                else if (id == 2131296549) onFirstDecreaseSmall(a, view);
                else if (id == 2131296551) onFirstIncreaseSmall(a, view);
                else if (id == 2131296552) onFirstIncreaseLarge(a, view);
                else if (id == 2131296554) onSecondDecreaseLarge(a, view);
                else if (id == 2131296553) onSecondDecreaseSmall(a, view);
                else if (id == 2131296555) onSecondIncreaseSmall(a, view);
                else if (id == 2131296556) onSecondIncreaseLarge(a, view);
                else if (id == 2131296559) onThirdDecreaseLarge(a, view);
                else if (id == 2131296558) onThirdDecreaseSmall(a, view);
                else if (id == 2131296560) onThirdIncreaseSmall(a, view);
                else if (id == 2131296561) onThirdIncreaseLarge(a, view);
                else if (id == 2131296565) onFourthDecreaseLarge(a, view);
                else if (id == 2131296564) onFourthDecreaseSmall(a, view);
                else if (id == 2131296566) onFourthIncreaseSmall(a, view);
                else if (id == 2131296567) onFourthIncreaseLarge(a, view);
            };

            // Holds the same sixteen ids the listener tests, in a different order. Order does not
            // matter because every view gets the same listener, and a view that is not found is
            // skipped.
            Integer[] ids = {
                    2131296554, 2131296553,
                    2131296555, 2131296556,
                    2131296559,
                    2131296558,
                    2131296560, 2131296561,
                    2131296565,
                    2131296564,
                    2131296566,
                    2131296567,
                    2131296550, 2131296549,
                    2131296551, 2131296552
            };

            for (int id : ids) {
                View view = rootView.findViewById(id);
                if (view != null) view.setOnClickListener(globalClickListener);
            }
        } catch (Exception ignored) {}
    }

    public void decreaseFirstSmall(AppCompatActivity a) {
        // Unary minus binds before division, so -stepSize / 10 is -50 / 10 = -5.
        adjustCutLeft(a, -stepSize / 10);
    }

    public void decreaseFirstLarge(AppCompatActivity a) {
        adjustCutLeft(a, -stepSize);
    }

    public void increaseFirstSmall(AppCompatActivity a) {
        adjustCutLeft(a, stepSize / 10);
    }

    public void increaseFirstLarge(AppCompatActivity a) {
        adjustCutLeft(a, stepSize);
    }

    public void decreaseSecondSmall(AppCompatActivity a) {
        this.adjustCutTop(a, -stepSize / 10);
    }

    public void decreaseSecondLarge(AppCompatActivity a) {
        this.adjustCutTop(a, -stepSize);
    }

    public void increaseSecondSmall(AppCompatActivity a) {
        this.adjustCutTop(a, stepSize / 10);
    }

    public void increaseSecondLarge(AppCompatActivity a) {
        this.adjustCutTop(a, stepSize);
    }

    /**
     * Sets all four values to zero with a single save and fires only onReset, not the per-side
     * callbacks. refresh and applyChanges then follow, as in a single adjustment.
     */
    public void resetAll(AppCompatActivity a) {
        try {
            MyApp.settings.setCutTop(0);
            MyApp.settings.setCutRight(0);
            MyApp.settings.setCutBottom(0);
            MyApp.settings.setCutLeft(0);
            MyApp.settings.saveSettings(a);

            if (listener != null) listener.onReset();

            refresh(a);
            MyApp.settings.applyChanges();

        } catch (Exception ignored) {}
    }

    public void decreaseThirdSmall(AppCompatActivity a) {
        adjustCutRight(a, -stepSize / 10);
    }

    public void decreaseThirdLarge(AppCompatActivity a) {
        adjustCutRight(a, -stepSize);
    }

    public void increaseThirdSmall(AppCompatActivity a) {
        adjustCutRight(a, stepSize / 10);
    }

    public void increaseThirdLarge(AppCompatActivity a) {
        adjustCutRight(a, stepSize);
    }

    public void decreaseFourthSmall(AppCompatActivity a) {
        adjustCutBottom(a, -stepSize / 10);
    }

    public void decreaseFourthLarge(AppCompatActivity a) {
        adjustCutBottom(a, -stepSize);
    }

    public void increaseFourthSmall(AppCompatActivity a) {
        adjustCutBottom(a, stepSize / 10);
    }

    public void increaseFourthLarge(AppCompatActivity a) {
        adjustCutBottom(a, stepSize);
    }

    @Override
    public void refresh(AppCompatActivity a) {
        try {
            TextView viewFirst = rootView.findViewById(2131298178);
            if (viewFirst != null) {
                int valFirst = MyApp.settings.getCutLeft() / 5;
                String textFirst = String.format(Locale.getDefault(), "%d%%", valFirst);
                AppUtils.setText(viewFirst, textFirst);
            }

            TextView viewSecond = rootView.findViewById(2131298181);
            if (viewSecond != null) {
                int valSecond = MyApp.settings.getCutTop() / 5;
                String textSecond = String.format(Locale.getDefault(), "%d%%", valSecond);
                AppUtils.setText(viewSecond, textSecond);
            }

            TextView viewThird = rootView.findViewById(2131298184);
            if (viewThird != null) {
                int valThird = MyApp.settings.getCutRight() / 5;
                String textThird = String.format(Locale.getDefault(), "%d%%", valThird);
                AppUtils.setText(viewThird, textThird);
            }

            TextView viewFourth = rootView.findViewById(2131298187);
            if (viewFourth != null) {
                int valFourth = MyApp.settings.getCutBottom() / 5;
                String textFourth = String.format(Locale.getDefault(), "%d%%", valFourth);
                AppUtils.setText(viewFourth, textFourth);
            }

            TextView viewPreview = rootView.findViewById(2131298175);
            if (viewPreview != null) {
                // The centre value gets a percentage label but no raw-number label, and no method
                // in this class changes it.
                int valPreview = MyApp.settings.getCutCenter() / 5;
                String textPreview = String.format(Locale.getDefault(), "%d%%", valPreview);
                AppUtils.setText(viewPreview, textPreview);
            }

            // Brings the switch and the dependent view in line with the stored cut-space flag,
            // using the same visibility rule as onSwitchClick.
            SwitchCompat toggle = rootView.findViewById(2131296881);
            if (toggle != null)
                toggle.setChecked(MyApp.settings.isCutSpaceEnabled());

            AppUtils.toggleGone(
                    rootView.findViewById(2131297642), !MyApp.settings.isCutSpaceEnabled());

            TextView vSecond = rootView.findViewById(2131298462);
            if (vSecond != null)
                AppUtils.setText(vSecond, String.valueOf(MyApp.settings.getCutTop()));

            TextView vThird = rootView.findViewById(2131298464);
            if (vThird != null)
                AppUtils.setText(vThird, String.valueOf(MyApp.settings.getCutRight()));

            TextView vFourth = rootView.findViewById(2131298468);
            if (vFourth != null)
                AppUtils.setText(vFourth, String.valueOf(MyApp.settings.getCutBottom()));

            TextView vFirst = rootView.findViewById(2131298460);
            if (vFirst != null)
                AppUtils.setText(vFirst, String.valueOf(MyApp.settings.getCutLeft()));

        } catch (Exception ignored) {}
    }

    /**
     * Callbacks fired after a value is saved: onFirstChanged through onFourthChanged for left,
     * top, right and bottom, onToggled for the switch, and onReset for resetAll.
     */
    public static abstract class Listener extends SettingsPanelBase.Callback {
        public abstract void onToggled();

        public abstract void onSecondChanged();

        public abstract void onFirstChanged(); 

        public abstract void onReset();

        public abstract void onThirdChanged(); 

        public abstract void onFourthChanged(); 

        /** A side or all sides reset: refreshed like the reset. */
        public void onRefresh() {
            onReset();
        }
    }
}
