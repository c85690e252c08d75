package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import app.config.AppUtils;
import app.image.AutoCrop;
import app.viewer.SystemBarUtils;

/**
 * Base of the settings panels: the activity that shows the panel, the panel's flag handed on to
 * the dialogs it opens, the view group its controls are looked up in, and the listener it reports
 * to.
 */
public abstract class SettingsPanelBase {

    /** Base of every panel's listener. */
    public abstract static class Callback {
        /** The activity the listener acts for; none unless the listener names one. */
        public AppCompatActivity getActivity() {
            return null;
        }
    }

    /** Listener of the panels that report single setting changes. */
    public abstract static class ChangeListener extends Callback {
        /** The auto-crop level after a panel changed it. */
        public void onAutoCropChanged(AutoCrop mode) {
        }

        /** One image effect switched on or off (the value read back after the change). */
        public void onBlurChanged(boolean enabled) {
        }

        public void onBlurMoreChanged(boolean enabled) {
        }

        public void onBoldChanged(boolean enabled) {
        }

        public void onBoldMoreChanged(boolean enabled) {
        }

        public void onContrastChanged(boolean enabled) {
        }

        public void onDarkChanged(boolean enabled) {
        }

        public void onDarkMoreChanged(boolean enabled) {
        }

        public void onGammaChanged(boolean enabled) {
        }

        public void onGrayChanged(boolean enabled) {
        }

        public void onInvertChanged(boolean enabled) {
        }

        public void onSepiaChanged(boolean enabled) {
        }

        public void onSharpChanged(boolean enabled) {
        }

        public void onTextArtLowChanged(boolean enabled) {
        }

        public void onTextArtLowColorChanged(boolean enabled) {
        }

        public void onTextArtMoreChanged(boolean enabled) {
        }

        public void onTextArtMoreColorChanged(boolean enabled) {
        }

        public void onTextArtNormalChanged(boolean enabled) {
        }

        public void onTextArtNormalColorChanged(boolean enabled) {
        }

        public void onTextArtUltraChanged(boolean enabled) {
        }

        public void onTextArtUltraColorChanged(boolean enabled) {
        }

        /** A level of the channel dialog changed; every channel reports here unless a listener takes it apart. */
        public void onLevelChanged(int level) {
        }

        public void onBrightnessChanged(int level) { onLevelChanged(level); }
        public void onSaturationChanged(int level) { onLevelChanged(level); }
        public void onContrastChanged(int level) { onLevelChanged(level); }
        public void onHueChanged(int level) { onLevelChanged(level); }
        public void onSharpnessChanged(int level) { onLevelChanged(level); }

        /** The colour levels all apply as one level change. */
        public void onColorChanged(int value) { onLevelChanged(value); }
        public void onColorBrightChanged(int value) { onColorChanged(value); }
        public void onColorSaturationChanged(int value) { onColorChanged(value); }
        public void onColorContrastChanged(int value) { onColorChanged(value); }
        public void onColorHueChanged(int value) { onColorChanged(value); }
    }

    private final AppCompatActivity activity;
    protected final boolean readerMode;
    protected final ViewGroup rootView;
    protected final Callback callback;
    /** Each row bound through bindSwitch/bindChoice shows its stored value again. */
    private final List<Runnable> shows = new ArrayList<>();

    public SettingsPanelBase(AppCompatActivity activity, boolean readerMode, ViewGroup rootView, Callback callback) {
        this.activity = activity;
        this.readerMode = readerMode;
        this.rootView = rootView;
        this.callback = callback;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /** Shows the stored settings again in the panel's controls. */
    public void refresh(AppCompatActivity activity) {
        for (Runnable show : shows) {
            try {
                show.run();
            } catch (Exception ex) {
            }
        }
    }

    /** A setting written, saved, then the listener told; the rows show the stored values again. */
    protected void changed(Runnable write, Runnable tell) {
        try {
            write.run();
            MyApp.controller.save(getActivity());
            if (callback != null) tell.run();
        } catch (Exception ex) {
        }
        refresh(getActivity());
    }

    /** A switch row: its state is the stored flag; a tap writes the new state. */
    protected void bindSwitch(int id, BooleanSupplier value, Consumer<Boolean> write, Runnable tell) {
        final SwitchCompat chk = rootView.findViewById(id);
        if (chk == null) return;
        shows.add(() -> chk.setChecked(value.getAsBoolean()));
        chk.setOnClickListener(v -> changed(() -> write.accept(chk.isChecked()), tell));
    }

    /** A choice row (the value's parent): a tap lists the choices with the current one marked. */
    protected void bindChoice(int valueId, List<String> names, IntSupplier current, IntConsumer choose) {
        final TextView value = rootView.findViewById(valueId);
        if (value == null) return;
        shows.add(() -> {
            int i = current.getAsInt();
            AppUtils.setText(value, i >= 0 && i < names.size() ? names.get(i) : "");
        });
        View row = (View) value.getParent();
        row.setOnClickListener(v -> {
            try {
                SystemBarUtils.showChoiceDialog(v, names, current.getAsInt(), new AppUtils.ItemSelectListener() {
                    @Override
                    public boolean onItemSelected(int index) {
                        try {
                            if (index >= 0 && index < names.size()) choose.accept(index);
                        } catch (Exception ex) {
                        }
                        refresh(getActivity());
                        return true;
                    }
                });
            } catch (Exception ex) {
            }
        });
    }

    /** A row that asks the listener for one action. */
    protected void bindAction(int id, Runnable tell) {
        View row = rootView.findViewById(id);
        if (row != null) row.setOnClickListener(v -> {
            try {
                if (callback != null) tell.run();
            } catch (Exception ex) {
            }
        });
    }

    /** Shows or hides the panel's rows for the activity the panel is shown in. */
    public void applyVisibility(AppCompatActivity activity) {
    }
}
