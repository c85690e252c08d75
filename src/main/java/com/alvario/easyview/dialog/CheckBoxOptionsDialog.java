/*
 * Shows five file-type checkboxes and turns the ticked ones into an extension filter string that
 * is handed to an OptionsListener when OK is pressed. Each checkbox's change listener writes its
 * state into one of the checked fields, and onConfirmClicked reads those fields to build the
 * string, optionally save the choices through MyApp.controller, and call onConfirmed. The
 * constructor with explicit booleans starts from the caller's states and never saves them. The
 * two-argument constructor reads the controller settings into static fields the first time
 * savedSelection is still null, and saves the choices on confirm. Because savedSelection and the
 * include flags are static, every instance in the process shares them.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.files.FileExtensions;
import app.theme.ThemeStyle;
import app.config.AppUtils;

public class CheckBoxOptionsDialog extends BaseDialog2 {

	private static final ThemeStyle DEFAULT_THEME = ThemeStyle.DARK;
    /**
     * Static initial states used by the two-argument constructor. They are filled from the
     * controller only while savedSelection is null; later instances reuse whatever they hold.
     */
    public static boolean includeFirst = true;
    public static boolean includeSecond = true;
    public static boolean includeThird = true;
    public static boolean includeFourth = true;
    public static boolean includeFifth = true;
    /**
     * Static, so null doubles as the "settings not loaded yet" marker for the two-argument
     * constructor. It is set to the controller's extensions on first load and replaced by the
     * built filter on each confirm that has a callback.
     */
    private static String savedSelection = null;
    private final OptionsListener callback;
	/**
	 * When true, onConfirmClicked writes the five states back to MyApp.controller. Only the
	 * two-argument constructor sets it.
	 */
	private boolean persistChoices = false;
	/**
	 * Working states for the five boxes, kept in step by the checkbox listeners and read once on
	 * confirm.
	 */
	private boolean checkedFirst = true;
	private boolean checkedSecond = true;
	private boolean checkedThird = true;
	private boolean checkedFourth = true;
	private boolean checkedFifth = true;

	public CheckBoxOptionsDialog(
			AppCompatActivity activity,
			boolean first,
			boolean second,
            boolean third,
            boolean fourth,
            boolean fifth,
			OptionsListener callback
	) {
		// The base constructor must run first because setupCheckBoxes looks up its views through
		// getRootView.
		super(activity, R.layout.layout_dialog_view4, R.id.alertTitle, DEFAULT_THEME, true);
		this.callback = callback;
		this.persistChoices = false;
		// The five arguments become the starting checked fields and box states.
		setupCheckBoxes(activity, first, second, third, fourth, fifth);
	}

    private void setFirstChecked(CompoundButton compoundButton, boolean z) {
        this.checkedFirst = z;
    }

    private void setSecondChecked(CompoundButton compoundButton, boolean z) {
        this.checkedSecond = z;
    }

    /**
     * Runs when the dialog is cancelled, for example with Back. Any exception from the callback is
     * swallowed so the dismiss finishes.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (callback != null)
            {
                callback.onDismissed(this);
            }
        } catch (Exception ex) { }
    }

    private void setThirdChecked(CompoundButton compoundButton, boolean z) {
        this.checkedThird = z;
    }

    private void setFourthChecked(CompoundButton compoundButton, boolean z) {
        this.checkedFourth = z;
    }

    private void setFifthChecked(CompoundButton compoundButton, boolean z) {
        this.checkedFifth = z;
    }

    /**
     * Ticks every box that exists. setChecked fires each box's change listener when its state
     * changes, so the checked fields follow. A box that was hidden in setupCheckBoxes is still
     * found and ticked here.
     */
    private static void selectAll(
            CheckBox checkbox1,
            CheckBox checkbox2,
            CheckBox checkbox3,
            CheckBox checkbox4,
            CheckBox checkbox5,
            View v
    ) {
        if (checkbox1 != null)
        {
            checkbox1.setChecked(true);
        }
        if (checkbox2 != null)
        {
            checkbox2.setChecked(true);
        }
        if (checkbox3 != null)
        {
            checkbox3.setChecked(true);
        }
        if (checkbox4 != null)
        {
            checkbox4.setChecked(true);
        }
        if (checkbox5 != null)
        {
            checkbox5.setChecked(true);
        }
    }

    /**
     * Inverts each existing box. For example true, false, true, true, false becomes false, true,
     * false, false, true, and the listeners copy the new states into the checked fields.
     */
    private static void toggleAll(
            CheckBox checkbox1,
            CheckBox checkbox2,
            CheckBox checkbox3,
            CheckBox checkbox4,
            CheckBox checkbox5,
            View v
    ) {
        if (checkbox1 != null)
        {
            checkbox1.setChecked(!checkbox1.isChecked());
        }
        if (checkbox2 != null)
        {
            checkbox2.setChecked(!checkbox2.isChecked());
        }
        if (checkbox3 != null)
        {
            checkbox3.setChecked(!checkbox3.isChecked());
        }
        if (checkbox4 != null)
        {
            checkbox4.setChecked(!checkbox4.isChecked());
        }
        if (checkbox5 != null)
        {
            checkbox5.setChecked(!checkbox5.isChecked());
        }
    }

    /**
     * Only closes the dialog. The listener gets no confirm or dismiss call from this path.
     */
    private void onCloseClicked(View v) {
        try {
            this.close();
        } catch (Exception ex) { }
    }

    /**
     * With a null callback nothing is built, saved or reported, and savedSelection keeps its old
     * value.
     */
    private void onConfirmClicked(DialogInterface dialog, int which) {
        try {
            if (callback != null)
            {
                // All or none checked means no extension filter
                if (checkedFirst && checkedSecond && checkedThird && checkedFourth && checkedFifth)
                {
                    savedSelection = "";
                }
                else if (!checkedFirst && !checkedSecond && !checkedThird && !checkedFourth && !checkedFifth)
                {
                    savedSelection = "";
                }
                else {
                    // Each ticked group adds a ";" separator and then its extensions, so the
                    // result starts with ";". With only the first and fifth boxes ticked it is ";"
                    // + text/HTML extensions + ";" + PDF extensions.
                    savedSelection = "";
                    if (checkedFirst) {
                        savedSelection += ";" + FileExtensions.getTextAndHtmlExtensions();
                    }
                    if (checkedSecond) {
                        // The second group comes from getExtensionsFor(false, false, true) and not
                        // from a dedicated getter.
                        savedSelection += ";" + FileExtensions.getExtensionsFor(false, false, true);
                    }
                    if (checkedThird) {
                        savedSelection += ";" + FileExtensions.getArchiveExtensions();
                    }
                    if (checkedFourth) {
                        savedSelection += ";" + FileExtensions.getEbookAndChmExtensions();
                    }
                    if (checkedFifth) {
                        savedSelection += ";" + FileExtensions.getPdfExtensions();
                    }
                }
                // Reached with an empty string in the all-ticked and none-ticked cases. Both are
                // reported as all five true, so a confirm with nothing ticked reaches the listener
                // and the controller as "everything on".
                if (savedSelection == null || savedSelection.isEmpty())
                {
                    savedSelection = "";
                    checkedFirst = true;
                    checkedSecond = true;
                    checkedThird = true;
                    checkedFourth = true;
                    checkedFifth = true;
                }
                // Saved only for instances made by the two-argument constructor. The saved values
                // are the ones already normalised above.
                if (persistChoices)
                {
                    MyApp.controller.setFilterTextExt(checkedFirst);
                    MyApp.controller.setFilterImageExt(checkedSecond);
                    MyApp.controller.setFilterZipExt(checkedThird);
                    MyApp.controller.setEpubFilter(checkedFourth);
                    MyApp.controller.setFilterPdfExt(checkedFifth);
                }
                // The boolean that onConfirmed returns is ignored.
                callback.onConfirmed(this, savedSelection,
                        checkedFirst, checkedSecond, checkedThird, checkedFourth, checkedFifth);
            }
        } catch (Exception ex) { }
    }

    /**
     * The Cancel button reports a dismiss to the listener, the same as cancelling the dialog.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (callback != null)
            {
                callback.onDismissed(this);
            }
        } catch (Exception ex) { }
    }

	/**
	 * Syncs the checked fields, sets up each box and button that exists in the layout, and then
	 * builds the dialog. Both constructors call it last.
	 */
	public void setupCheckBoxes(
			final AppCompatActivity activity,
			boolean first,
			boolean second,
            boolean third,
            boolean fourth,
            boolean fifth
	) {
        this.checkedFirst = first;
        this.checkedSecond = second;
        this.checkedThird = third;
        this.checkedFourth = fourth;
        this.checkedFifth = fifth;
		final CheckBox zip_filter_first = getRootView().findViewById(R.id.zip_filter_first);
		if (zip_filter_first != null)
		{
            // The first and fourth boxes are hidden when isEnabledFlag is false. The second is
            // hidden when isAvailable is false. The fifth is hidden when isAvailable is false or
            // there are no PDF extensions. The third is always shown.
            if (!MyApp.controller.isEnabledFlag())
            {
                AppUtils.hideView(zip_filter_first);
            }
            // The box is set before its listener is attached, so the initial state does not run
            // the handler. The checked field was already assigned above.
            zip_filter_first.setChecked(checkedFirst);
			zip_filter_first.setOnCheckedChangeListener(this::setFirstChecked);
		}
		final CheckBox zip_filter_second = getRootView().findViewById(R.id.zip_filter_second);
		if (zip_filter_second != null)
		{
            if (!MyApp.controller.isAvailable(getActivity()))
            {
                AppUtils.hideView(zip_filter_second);
            }
			zip_filter_second.setChecked(checkedSecond);
			zip_filter_second.setOnCheckedChangeListener(this::setSecondChecked);
		}
        final CheckBox zip_filter_third = getRootView().findViewById(R.id.zip_filter_third);
        if (zip_filter_third != null)
        {
            zip_filter_third.setChecked(checkedThird);
            zip_filter_third.setOnCheckedChangeListener(this::setThirdChecked);
        }
        final CheckBox zip_filter_fourth = getRootView().findViewById(R.id.zip_filter_fourth);
        if (zip_filter_fourth != null)
        {
            if (!MyApp.controller.isEnabledFlag())
            {
                AppUtils.hideView(zip_filter_fourth);
            }
            zip_filter_fourth.setChecked(checkedFourth);
            zip_filter_fourth.setOnCheckedChangeListener(this::setFourthChecked);
        }
        final CheckBox zip_filter_fifth = getRootView().findViewById(R.id.zip_filter_fifth);
        if (zip_filter_fifth != null)
        {
            // A hidden box keeps its checked state, and that state still counts on confirm.
            if (!MyApp.controller.isAvailable(getActivity()) || FileExtensions.getPdfExtensions().isEmpty())
            {
                AppUtils.hideView(zip_filter_fifth);
            }
            zip_filter_fifth.setChecked(checkedFifth);
            zip_filter_fifth.setOnCheckedChangeListener(this::setFifthChecked);
        }
		final Button button_select_all = getRootView().findViewById(R.id.button_select_all);
		if (button_select_all != null)
		{
			// The lambdas capture the five box references as found, null included, and the helpers
			// skip null ones.
			button_select_all.setOnClickListener(v -> selectAll(zip_filter_first, zip_filter_second, zip_filter_third, zip_filter_fourth, zip_filter_fifth, v));
		}
		final Button button_toggle_all = getRootView().findViewById(R.id.button_toggle_all);
		if (button_toggle_all != null)
		{
			button_toggle_all.setOnClickListener(v -> toggleAll(zip_filter_first, zip_filter_second, zip_filter_third, zip_filter_fourth, zip_filter_fifth, v));
		}
		final Button button_add_keyword = getRootView().findViewById(R.id.button_add_keyword);
		if (button_add_keyword != null)
		{
			button_add_keyword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
                    {
                        // Opens a keyword filter dialog over the same activity. The listener only
                        // passes through to the base implementation, and its result does not
                        // change this dialog's boxes.
                        KeywordFilterDialog keywordFilterDialog = new KeywordFilterDialog(activity, new KeywordFilterDialog.ChangeListener() {
                            @Override
                            public boolean onEntriesChanged(KeywordFilterDialog keywordFilterDialog, boolean clear) {
                                return super.onEntriesChanged(keywordFilterDialog, clear);
                            }
                        });
                        keywordFilterDialog.show();
					}
					catch (Exception ex) { }
				}
			});
		}
		final Button button_add_extensions = getRootView().findViewById(R.id.button_add_extensions);
		if (button_add_extensions != null)
		{
			button_add_extensions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Opens an extension list dialog. As with the keyword dialog, the listener
						// only calls the base implementation.
						ExtensionListDialog dialog = new ExtensionListDialog(activity, new ExtensionListDialog.SelectListener() {
                            @Override
                            public boolean onResult(ExtensionListDialog dialog, boolean confirmed) {
                                return super.onResult(dialog, confirmed);
                            }
                        });
						dialog.show();
					}
					catch (Exception ex) { }
				}
			});
		}
		final ImageButton button_close = getRootView().findViewById(R.id.button_close);
		if (button_close != null)
		{
			button_close.setOnClickListener(this::onCloseClicked);
		}
		// In reader mode the two bulk-action buttons get the pressed-state panel background.
		if (MyApp.controller.isReaderMode(activity))
		{
			AppUtils.setBackgroundResTagged(button_select_all, R.drawable.panel_pressed_state);
			AppUtils.setBackgroundResTagged(button_toggle_all, R.drawable.panel_pressed_state);
		}
		// The OK, Cancel and cancel listeners are chained before createDialog, and setContentView
		// runs after it. SelectionDialog and SwitchOptionsDialog2 use the same order.
		setPositiveButton(android.R.string.ok, this::onConfirmClicked)
				.setNegativeButton(android.R.string.cancel, this::onCancelClicked)
				.setOnCancelListener(this::onDismissed).createDialog();
		setContentView();
	}

	/**
	 * Receives the result. onConfirmed gets the built filter string and the five final states.
	 * onDismissed is an optional no-op hook that runs on Cancel or when the dialog is cancelled.
	 */
	public static abstract class OptionsListener {
		public abstract boolean onConfirmed(
				CheckBoxOptionsDialog dialog1,
				String selection,
                boolean first,
                boolean second,
                boolean third,
                boolean fourth,
                boolean fifth
		);
		public void onDismissed(CheckBoxOptionsDialog dialog) {
		}
	}

	/**
	 * Builds the dialog from the remembered settings and saves the user's choices on confirm.
	 */
	public CheckBoxOptionsDialog(
			AppCompatActivity activity,
			OptionsListener callback
	) {
		super(activity, R.layout.layout_dialog_view4, R.id.alertTitle, DEFAULT_THEME, true);
		this.persistChoices = true;
		this.callback = callback;
		// Load the saved filter settings only once
		if (savedSelection == null)
		{
			this.persistChoices = true;
			// These assignments go through this but set the static fields, so every later instance
			// sees them.
			this.savedSelection = FileExtensions.getExtensions();
			this.includeFirst = MyApp.controller.isTextExtFilterEnabled();
			this.includeSecond = MyApp.controller.isImageFilterOn();
			this.includeThird = MyApp.controller.isZipFilterEnabled();
            this.includeFourth = MyApp.controller.isEpubFilterOn();
            this.includeFifth = MyApp.controller.isPdfFilterOn();
		}
		// Starts from the shared static flags. A confirm does not update these flags, but the
		// values saved through MyApp.controller feed a fresh load only while savedSelection is
		// null.
		setupCheckBoxes(
				activity,
				includeFirst,
				includeSecond,
				includeThird,
				includeFourth,
				includeFifth
		);
	}
}
