/*
 * Binds the reader settings view to the shared controller. Switches and labels show the stored
 * values, and each click writes a new value, saves the controller with the activity and then tells
 * the listener which setting changed. Choices that need more than a switch open list popups or
 * dialogs. Their callbacks, including ContentCallback and ThemeCallback in this package, follow
 * the same order: store, save, relabel, notify. bindViews wires the clicks once from the
 * constructor. refresh rereads every shown value from the controller, and applyVisibility calls it
 * after it may first apply the reader background.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.DisplayOptionsDialog;
import com.alvario.easyview.dialog.ItemListDialog;
import com.alvario.easyview.dialog.OptionsDialog7;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ThemeSettingsDialog;

import app.config.AppUtils;

import app.reader.settings.PageType;
import app.reader.settings.ProgressPercent;

import app.viewer.option.SearchMode;
import app.viewer.option.SelectionUnit;

import layout.LayoutMode;

public class ReaderSettingsPanel extends SettingsPanelBase
{
    /**
     * Every listener must implement the seventeen abstract methods declared here; the hooks below
     * them default to empty bodies.
     */
    public abstract static class Listener extends Callback
    {
        public abstract void onThemeSettingsChanged();
        public abstract void onThemeRefresh();
        public abstract void onThemeColorSelected(String color);
        public abstract void onThemeCancel();
        public abstract void onTitleColorTextChanged(String text);
        public abstract void onDisplayOptionsSaved();
        public abstract void onChangeHanjaChanged();
        public abstract void onWordWrapNaturalChanged();
        public abstract void onChangeJapanChanged();
        public abstract void onTextFlickerFreeChanged();
        public abstract void onVerticalModeChanged();
        public abstract void onTextProcessingChanged();
        public abstract void onBookmarkShownChanged();
        public abstract void onTtsControlButtonChanged();
        public abstract void onAutoScrollButtonChanged();
        public abstract void onWordWrapOptionsChanged();
        public abstract void onAlphaModeChanged();

        // Further reader changes a listener can act on; the text reader handles each of them.
        public void onRefreshRequested() {
        }

        public void onTouchOptionChanged() {
        }

        public void onBarsHideRequested() {
        }

        public void onGenFuriChanged() {
        }

        public void onRubyTypeChanged() {
        }

        public void onRubyUseChanged() {
        }

        public void onLayoutOptionChanged() {
        }

        /**
         * The only defaulted hook that takes a parameter: the tag of the dialog whose state
         * changed.
         */
        public void onPageStateChanged(String dialogTag) {
        }
    }

    /**
     * Held with its Listener type so the hooks can be called directly. It may be null, and every
     * use here checks it first.
     */
    private final Listener listener;

    // Accessor used by the dialog callbacks in this package.
    static Listener getListener(ReaderSettingsPanel panel) { return panel.listener; }

    /**
     * bindViews runs last, after the base constructor has set rootView and this listener field is
     * filled, because the handlers it wires read both.
     */
    public ReaderSettingsPanel(AppCompatActivity activity, boolean support, ViewGroup view, Listener listener)
    {
        super(activity, support, view, listener);
        this.listener = listener;
        bindViews(activity);
    }

    /**
     * The click has already flipped the switch, so isChecked gives the new state. It is stored and
     * saved before the listener hears of it, so the listener reads the saved value.
     */
    private void onWordWrapNaturalClick(SwitchCompat sv, View b)
    {
        try
        {
            MyApp.controller.setWordWrapNatural(sv.isChecked());
            MyApp.controller.save(getActivity());
            if(listener != null) listener.onWordWrapNaturalChanged();
        }
        catch(Exception e) { }
    }

    /**
     * Both theme buttons share this handler. The dialog's events come back through a ThemeCallback
     * bound to this panel.
     */
    private void onDialogButtonClick(View b)
    {
        try
        {
            ThemeSettingsDialog d = new ThemeSettingsDialog(getActivity(),
                    new ThemeCallback(this));
            d.show();
        }
        catch(Exception e) { }
    }

    /**
     * Both edit labels open the same dialog, using the activity captured in bindViews rather than
     * getActivity().
     */
    private void onEditFirstClick(AppCompatActivity activity, View b) { showTextEditDialog(activity); }

    private void onEditSecondClick(AppCompatActivity activity, View b) { showTextEditDialog(activity); }

    private void onTextTypeClick(View b)
    {
        try
        {
            // The dialog's toggle events reach the listener through ContentCallback.
            ItemListDialog dlg = new ItemListDialog(getActivity(), PageType.TEXT,
                    new ContentCallback(this));
            dlg.show();
        }
        catch(Exception e)
        {
        }
    }

    private void onChangeHanjaClick(SwitchCompat sv, View b)
    {
        try
        {
            MyApp.controller.setChangeHanja(sv.isChecked());
            MyApp.controller.save(getActivity());
            if(listener != null) listener.onChangeHanjaChanged();
        }
        catch(Exception e) { }
    }

    private void onChangeJapanClick(SwitchCompat sv, View b)
    {
        try
        {
            MyApp.controller.setChangeJapanFlag(sv.isChecked());
            MyApp.controller.save(getActivity());
            if(listener != null) listener.onChangeJapanChanged();
        }
        catch(Exception e) { }
    }

    private void onBookmarkShowClick(SwitchCompat sv, View b)
    {
        MyApp.controller.setBookmarkShow(sv.isChecked());
        MyApp.controller.save(getActivity());
        try
        {
            if(listener != null) listener.onBookmarkShownChanged();
        }
        catch(Exception e) { }
    }

    private void onTextFlickerFreeClick(SwitchCompat sv, View b)
    {
        MyApp.controller.setTextFlickerFree(sv.isChecked());
        MyApp.controller.save(getActivity());
        try
        {
            if(listener != null) listener.onTextFlickerFreeChanged();
        }
        catch(Exception e) { }
    }

    private void onTtsControlButtonClick(SwitchCompat sv, View b)
    {
        MyApp.controller.setTtsControlButton(sv.isChecked());
        MyApp.controller.save(getActivity());
        if(listener != null) listener.onTtsControlButtonChanged();
    }

    private void onAutoScrollButtonClick(SwitchCompat sv, View b)
    {
        MyApp.controller.setAutoScrollButton(sv.isChecked());
        MyApp.controller.save(getActivity());
        if(listener != null) listener.onAutoScrollButtonChanged();
    }

    /**
     * Both size labels open the same alpha picker. bindViews passes the value label as title, so
     * the popup is anchored there.
     */
    private void onSizeClick(TextView title, View b)
    {
        showPicker(title);
    }

    private void onSizeValueClick(TextView title, View b)
    {
        showPicker(title);
    }

    /**
     * Picks the text processing mode: SearchMode.fromValue turns the chosen position into the
     * value that is stored.
     */
    private void showFontPicker(View anchor)
    {
        try
        {
            AppUtils.showDialogList(anchor, java.util.Arrays.asList(AppUtils.getStringArray(getActivity(), 2130903135)),
                    new AppUtils.ItemSelectListener()
            {
                @Override
                public boolean onItemSelected(int position)
                {
                    try
                    {
                        SearchMode textProcessing = SearchMode.fromValue(position);
                        MyApp.controller.setTextProcessing(textProcessing);
                        MyApp.controller.save(getActivity());
                        // The label is set from the index the controller now reports, not from the
                        // raw position, so it shows what was stored. It is the same view that
                        // opened this popup.
                        AppUtils.setTextFromArray(getActivity(),
                                ReaderSettingsPanel.this.rootView.findViewById(2131298722), 2130903135,
                                MyApp.controller.getTextProcessingType().getIndex());
                        if(listener != null) listener.onTextProcessingChanged();
                    }
                    catch(Exception e) { }
                    return true;
                }
            });
        }
        catch(Exception e) { }
    }

    private void showColorDialog(View b)
    {
        try
        {
            // Both the align label and the layout label open this dialog.
            OptionsDialog7 d = new OptionsDialog7(getActivity(),
                    new OptionsDialog7.OptionListener()
            {
                @Override
                public void onChanged(OptionsDialog7 d, SelectionUnit option,
                                      boolean changed)
                {
                    try
                    {
                        // Rebuilds the word-wrap summary before notifying, on every change event;
                        // the changed flag is not read.
                        refreshSummary(ReaderSettingsPanel.this, getActivity());
                        if(listener != null) listener.onWordWrapOptionsChanged();
                    }
                    catch(Exception e) { }
                }
            });
            d.show();
        }
        catch(Exception e) { }
    }

    private void bindViews(AppCompatActivity activity)
    {
        // All bindings share one try, so an exception stops the views after it from being wired. A
        // missing view is only skipped by its null check.
        try
        {
            TextView fontTitle = rootView.findViewById(2131298722);
            if(fontTitle != null) fontTitle.setOnClickListener(v -> showFontPicker(v));

            TextView alignTitle = rootView.findViewById(2131298862);
            if(alignTitle != null) alignTitle.setOnClickListener(v -> showColorDialog(v));

            TextView layoutTitle = rootView.findViewById(2131298863);
            if(layoutTitle != null) layoutTitle.setOnClickListener(v -> showColorDialog(v));

            SwitchCompat sv1 = rootView.findViewById(2131296983);
            if(sv1 != null)
            {
                sv1.setChecked(MyApp.controller.isWordWrapNatural());
                sv1.setOnClickListener(v -> onWordWrapNaturalClick(sv1, v));
            }

            View bt1 = rootView.findViewById(2131298770);
            View bt2 = rootView.findViewById(2131298771);
            if(bt1 != null && bt2 != null)
            {
                // Inside this block, this local click listener hides the panel's listener field.
                View.OnClickListener listener = v -> onDialogButtonClick(v);
                bt1.setOnClickListener(listener);
                bt2.setOnClickListener(listener);
            }

            TextView et1 = rootView.findViewById(2131298814);
            TextView et2 = rootView.findViewById(2131298815);
            // The popup anchors to whichever label was clicked, but showStylePicker always writes
            // its result to et2's view.
            if(et1 != null) et1.setOnClickListener(this::showStylePicker);
            if(et2 != null) et2.setOnClickListener(this::showStylePicker);

            SwitchCompat sv2 = rootView.findViewById(2131296785);
            if(sv2 != null)
            {
                sv2.setChecked(MyApp.controller.isChangeHanja());
                sv2.setOnClickListener(v -> onChangeHanjaClick(sv2, v));
            }

            SwitchCompat sv3 = rootView.findViewById(2131296786);
            if(sv3 != null)
            {
                sv3.setChecked(MyApp.controller.isChangeJapan());
                sv3.setOnClickListener(v -> onChangeJapanClick(sv3, v));
            }

            // Unlike the other switches, this one and the next are not pre-checked here; refresh
            // sets their state.
            SwitchCompat sv4 = rootView.findViewById(2131296918);
            if(sv4 != null) sv4.setOnClickListener(v -> onBookmarkShowClick(sv4, v));

            SwitchCompat sv5 = rootView.findViewById(2131296939);
            if(sv5 != null) sv5.setOnClickListener(v -> onTextFlickerFreeClick(sv5, v));

            SwitchCompat sv6 = rootView.findViewById(2131296975);
            if(sv6 != null)
            {
                sv6.setChecked(MyApp.controller.isTtsControlButton());
                sv6.setOnClickListener(v -> onTtsControlButtonClick(sv6, v));
            }

            SwitchCompat sv7 = rootView.findViewById(2131296942);
            if(sv7 != null)
            {
                sv7.setChecked(MyApp.controller.isAutoScrollButtonOn());
                sv7.setOnClickListener(v -> onAutoScrollButtonClick(sv7, v));
            }

            TextView st1 = rootView.findViewById(2131298835);
            TextView st2 = rootView.findViewById(2131298836);
            // Both labels pass st2 as the anchor, so the list opens beside the value label
            // whichever one is clicked.
            if(st1 != null) st1.setOnClickListener(v -> onSizeClick(st2, v));
            if(st2 != null) st2.setOnClickListener(v -> onSizeValueClick(st2, v));

            TextView ut1 = rootView.findViewById(2131298785);
            TextView ut2 = rootView.findViewById(2131298786);
            // The activity given to bindViews is captured here and passed on to the dialog.
            if(ut1 != null) ut1.setOnClickListener(v -> onEditFirstClick(activity, v));
            if(ut2 != null) ut2.setOnClickListener(v -> onEditSecondClick(activity, v));

            TextView textTypeHeader = rootView.findViewById(2131298763);
            if(textTypeHeader != null) textTypeHeader.setOnClickListener(v -> onTextTypeClick(v));

        }
        catch(Exception e) { }
    }

    /**
     * Package-level entry to the private summary update, called from the word-wrap dialog
     * callback.
     */
    static void refreshSummary(ReaderSettingsPanel panel, AppCompatActivity activity)
    {
        panel.updateSummary(activity);
    }

    private void updateSummary(AppCompatActivity activity)
    {
        try
        {
            // The summary starts as the array entry at the word-wrap type's index; index 2 gives
            // the array's third string.
            String summary = AppUtils.getStringAt(activity, 2130903159, MyApp.controller.getWordWrapType().getIndex());
            if(MyApp.controller.isWordWrapHyphen())
            {
                // With hyphenation on, a comma and a second string are added with no space between
                // them, giving "first,second".
                summary += "," + AppUtils.getStringRes(activity, 2131821286);
            }
            // Written to the layout label, the same view that opens the word-wrap dialog.
            AppUtils.setText(rootView.findViewById(2131298863), summary);
        }
        catch(Exception e) { }
    }

    /**
     * Any view can serve as the anchor, but the result label is always the size value label.
     */
    public void showPicker(View anchor)
    {
        try
        {
            AppUtils.showDialogList(anchor, java.util.Arrays.asList(AppUtils.getStringArray(getActivity(), 2130903058)),
                    new AppUtils.ItemSelectListener()
            {
                @Override
                public boolean onItemSelected(int position)
                {
                    try
                    {
                        // The list is in code order, as its label and the text reader's menu read it:
                        // position 0 is DEFAULT (applied as defaultPercent), position 7 is 70%.
                        ProgressPercent percent = ProgressPercent.fromCode(position);
                        MyApp.controller.setAlphaMode(percent);
                        MyApp.controller.save(getActivity());
                        // Relabels from the code the controller now returns rather than from the
                        // position, so the label shows the stored alpha.
                        AppUtils.setTextFromArray(getActivity(),
                                ReaderSettingsPanel.this.rootView.findViewById(2131298836), 2130903058,
                                MyApp.controller.getControlAlpha().getCode());
                        if(listener != null) listener.onAlphaModeChanged();
                    }
                    catch(Exception e) { }
                    return true;
                }
            });
        }
        catch(Exception e) { }
    }

    public void showTextEditDialog(AppCompatActivity activity)
    {
        try
        {
            // Captured before the dialog opens, so the save callback can tell whether the title
            // color text changed.
            final String original = MyApp.controller.getTitleColorText();
            DisplayOptionsDialog dlg = new DisplayOptionsDialog(activity, PageType.TEXT,
                    new DisplayOptionsDialog.DismissCallback()
            {
                @Override
                public void onSaved()
                {
                    try
                    {
                        if(listener != null)
                        {
                            // The comparison ignores case, so a change from "abc" to "ABC" sends
                            // no title notification. onDisplayOptionsSaved follows in either case.
                            if(!original.equalsIgnoreCase(MyApp.controller.getTitleColorText()))
                                listener.onTitleColorTextChanged(MyApp.controller.getTitleColorText());
                            listener.onDisplayOptionsSaved();
                        }
                    }
                    catch(Exception e) { }
                }
            });
            dlg.show();
        }
        catch(Exception e) { }
    }

    /**
     * Picks the layout direction: LayoutMode.fromValue turns the position into a value, which
     * setVerticalView stores.
     */
    public void showStylePicker(View anchor)
    {
        try
        {
            AppUtils.showDialogList(anchor, java.util.Arrays.asList(AppUtils.getStringArray(getActivity(), 2130903137)), new AppUtils.ItemSelectListener()
            {
                @Override
                public boolean onItemSelected(int position)
                {
                    try
                    {
                        MyApp.controller.setVerticalView(LayoutMode.fromValue(position));
                        MyApp.controller.save(getActivity());
                        // Relabels from getVerticalMode's index, read back after the store.
                        AppUtils.setTextFromArray(getActivity(),
                                ReaderSettingsPanel.this.rootView.findViewById(2131298815), 2130903137,
                                MyApp.controller.getVerticalMode().getIndex());
                        if(listener != null) listener.onVerticalModeChanged();
                    }
                    catch(Exception e) { }
                    return true;
                }
            });
        }
        catch(Exception e) { }
    }

    /**
     * Rereads all seven switch states and the four value labels from the controller. This includes
     * the two switches that bindViews leaves unchecked.
     */
    @Override
    public void refresh(AppCompatActivity activity)
    {
        // One try covers every update, so an exception leaves the updates after it showing old
        // values.
        try
        {
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(2131298722), 2130903135,
                    MyApp.controller.getTextProcessingType().getIndex());
            updateSummary(activity);
            SwitchCompat sv1 = rootView.findViewById(2131296983);
            if(sv1 != null) sv1.setChecked(MyApp.controller.isWordWrapNatural());
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(2131298815), 2130903137,
                    MyApp.controller.getVerticalMode().getIndex());
            SwitchCompat sv2 = rootView.findViewById(2131296785);
            if(sv2 != null) sv2.setChecked(MyApp.controller.isChangeHanja());
            SwitchCompat sv3 = rootView.findViewById(2131296786);
            if(sv3 != null) sv3.setChecked(MyApp.controller.isChangeJapan());
            SwitchCompat sv4 = rootView.findViewById(2131296918);
            if(sv4 != null) sv4.setChecked(MyApp.controller.isBookmarkShown());
            SwitchCompat sv5 = rootView.findViewById(2131296939);
            if(sv5 != null) sv5.setChecked(MyApp.controller.isTextFlickerFree());
            SwitchCompat sv6 = rootView.findViewById(2131296975);
            if(sv6 != null) sv6.setChecked(MyApp.controller.isTtsControlButton());
            SwitchCompat sv7 = rootView.findViewById(2131296942);
            if(sv7 != null) sv7.setChecked(MyApp.controller.isAutoScrollButtonOn());
            AppUtils.setTextFromArray(getActivity(), rootView.findViewById(2131298836), 2130903058,
                    MyApp.controller.getControlAlpha().getCode());
        }
        catch(Exception e) { }
    }

    @Override
    public void applyVisibility(AppCompatActivity activity)
    {
        // In reader mode the background is applied first. Its own try keeps a failure there from
        // skipping the refresh.
        if(MyApp.controller.isReaderMode(getActivity()))
        {
            try
            {
                BaseDialog2.applyBackground(getActivity(), rootView, true, true);
            }
            catch(Exception e) { }
        }
        refresh(activity);
    }
}
