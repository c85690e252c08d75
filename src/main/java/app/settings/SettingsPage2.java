/*
 * Wires the views of one settings panel to handlers that change reader options on the shared
 * MyApp.controller. Each handler writes one value, persists it with saveSettings, then notifies
 * the SettingsListener so the host can react. refresh reads the controller and the ViewerSetting
 * stored under the listener's current key back into the value labels, the save button's selected
 * state and the switches. Pickers and dialogs funnel through the same write-save-notify order and
 * then call refresh or applyVisibility to redraw. Every handler catches and drops its own
 * exceptions, so a failed step ends that handler silently.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.config.AppUtils;
import app.reader.settings.LogFilter;
import app.reader.settings.PriorityLevel;
import app.reader.settings.SpeedLevel;
import app.reader.settings.ViewerSetting;
import app.viewer.FeatureGate;
import app.viewer.MessageDispatcher;
import app.viewer.SystemBarUtils;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ChoiceDialog2;
import com.alvario.easyview.dialog.DictionaryDialog;
import com.alvario.easyview.dialog.IconListDialog;

public class SettingsPage2 extends SettingsPanelBase {

	/**
	 * Callback contract for the host of this panel; the non-abstract methods at the end map extra
	 * events onto the abstract ones, so a host only implements the abstract set.
	 */
	public static abstract class SettingsListener extends SettingsPanelBase.Callback {

		public abstract void onOptionOneChanged();

		public abstract void onOptionTwoChanged();

		public abstract void onOptionThreeChanged();

		public abstract void onChoiceChanged(ViewLayout prev, ViewLayout next, boolean isUserSelection);

		public abstract void onOptionFourChanged();

		public abstract void onOptionFiveChanged();

		public abstract void onValueApplied();

		// supplies the key used for options referenced by this panel
		public abstract String getCurrentKey();

		public abstract void onFirstPicked();

		public abstract void onSecondPicked();

		public abstract void onClosed();

		public abstract void onToggleChanged();

		/** A new view type is a layout choice: the webtoon type lays pages out as a strip, the image type as its own pages. */
		public void changeViewType(app.reader.settings.ViewType current, app.reader.settings.ViewType next, boolean apply) {
			// Example: a webtoon current type and an image next type become
			// onChoiceChanged(WEBTOON, AUTO, apply); two image types give AUTO to AUTO.
			onChoiceChanged(current.isWebtoon() ? ViewLayout.WEBTOON : ViewLayout.AUTO, next.isWebtoon() ? ViewLayout.WEBTOON : ViewLayout.AUTO, apply);
		}

		/** The auto-scroll setting changed: saved like option four. */
		public void onAutoScrollChanged() {
			onOptionFourChanged();
		}

		/** The page order changed: applied as a new value. */
		public void onReadDirectionChanged() {
			onValueApplied();
		}

		/** The local settings are applied again. */
		public void refresh() {
			onOptionThreeChanged();
		}
	}

	/**
	 * Kept separately from the base callback so the panel can reach the SettingsListener methods;
	 * the lambdas and ActivityBridge read it when they run.
	 */
	private final SettingsListener listener;

	public SettingsPage2( AppCompatActivity activity, boolean isReaderMode, ViewGroup settings, SettingsListener li) {
		super(activity, isReaderMode, settings, li);
		listener = li;
		// Binding runs after listener is assigned, though the click handlers only read it once
		// they fire.
		bindViews(activity);
	}

	/**
	 * Undoes applyCurrent: drops the stored entry for the current key and deselects the save
	 * button, so refresh later also shows it unselected because hasKeyValue no longer matches.
	 */
	private void resetToSystem( final AppCompatActivity activity, final TextView ap, final View view) {
		try {
			String key = listener.getCurrentKey();
			MyApp.controller.removeFavoriteFile(activity, key);
			this.setViewSelected(activity, ap, false);

			ViewLayout ove = MyApp.controller.getViewLayout();

			// The controller's current layout goes in as both old and new value with
			// isUserSelection false, so the host re-applies the layout without treating it as a
			// user change.
			listener.onChoiceChanged(ove, ove, false);

			MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.system_factory_reset);
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * The first of the switch handlers that share one order: read the switch, set the controller
	 * value, save, then notify the listener. This one notifies onOptionOneChanged.
	 */
	private void onAnimationToggled(final SwitchCompat view, final AppCompatActivity activity, final View v) {
		try {
			boolean isOn = view.isChecked();
			// The switch has already flipped when the click listener runs, so isChecked is the new
			// value.
			MyApp.controller.setAniOn(isOn);
			MyApp.controller.saveSettings(activity);

			if (listener != null)
				listener.onOptionOneChanged();

			if (MyApp.controller.isViewAnimated())
				MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.error_no_resource);

		} catch (Exception ex) {
			// ignore
		}
	}

	private void onCutSpaceToggled(final SwitchCompat view, final AppCompatActivity activity, final View v) {
		try {
			boolean isOn = view.isChecked();
			MyApp.controller.setCutSpace(isOn);
			MyApp.controller.saveSettings(activity);

			if (listener != null)
				listener.onOptionTwoChanged();

			if (MyApp.controller.isViewAnimated())
				MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.error_resource_data);

		} catch (Exception ex) {
			// ignore
		}
	}

	private void onSplitScrollToggled(final SwitchCompat view, final AppCompatActivity activity, final View v) {
		try {
			boolean isOn = view.isChecked();
			MyApp.controller.setSplitScroll(isOn);
			MyApp.controller.saveSettings(activity);

			if (listener != null)
				listener.onOptionThreeChanged();

			if (MyApp.controller.isViewAnimated())
				MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.ERROR, R.string.error_resource_data);

		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Unlike the other switch handlers, the set and save steps run outside the try block; only the
	 * listener notification has its failures swallowed.
	 */
	private void onImageShownToggled(final SwitchCompat view, final View v) {
		boolean isOn = view.isChecked();
		MyApp.controller.setImageShown(isOn);
		MyApp.controller.saveSettings(getActivity());

		try {
			if (listener != null)
				listener.onOptionFourChanged();
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Both two-page switches, this one and the size-check one below, report through
	 * onOptionFiveChanged, so the host cannot tell which of them changed.
	 */
	private void onSplitTwoPageSkipToggled(final SwitchCompat view, final AppCompatActivity activity, final View v) {
		try {
			boolean isOn = view.isChecked();
			MyApp.controller.setSplitTwoPageSkip(isOn);
			MyApp.controller.saveSettings(activity);

			if (listener != null)
				listener.onOptionFiveChanged();


		} catch (Exception ex) {
			// ignore
		}
	}

	private void onSplitTwoPageSizeCheckToggled(final SwitchCompat view, final AppCompatActivity activity, final View v) {

		try {
			boolean isOn = view.isChecked();
			MyApp.controller.setSplitTwoPageSizeCheck(isOn);
			MyApp.controller.saveSettings(activity);

			if (listener != null)
				listener.onOptionFiveChanged();

		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * The static fullscreen flag is set before the dialog is built, so it is shared state seen by
	 * any bottom sheet created afterwards. The ActivityBridge routes the dialog's callbacks back
	 * to this panel's listener.
	 */
	private void openDialog(final AppCompatActivity activity, final View v) {
		try {

			BaseBottomSheet.sFullscreen = true;
			DictionaryDialog dialog = new DictionaryDialog(activity, false, new ActivityBridge(this));
			dialog.show();

		} catch (Exception ex) {
			// ignore
		}
	}

	private void setViewSelected(final AppCompatActivity activity, final View view, final boolean selected) {
		try {
			view.setSelected(selected);
		} catch (Exception ex) {
		}
	}

	/**
	 * Each view is looked up by id and wired only when present, so a layout without some ids still
	 * binds the rest. Because the whole method is one try block, an exception stops binding every
	 * view after it.
	 */
	private void bindViews(final AppCompatActivity activity) {
		try {

			// Each label and its value view share one handler, so tapping either opens the same
			// picker.
			TextView ap = rootView.findViewById(R.id.view_type2);
			if (ap != null)
				ap.setOnClickListener(this::showThemePicker);

			ap = rootView.findViewById(R.id.view_type2_value);
			if (ap != null)
				ap.setOnClickListener(this::showThemePicker);

			// Declared final so the reset lambda below can capture it and deselect this save
			// button.
			final TextView adjustView = rootView.findViewById(R.id.btn_adjust_value);
			if (adjustView != null)
				adjustView.setOnClickListener(v -> applyCurrent(activity, adjustView, v));

			// the reset action clears the selection of the save button
			ap = rootView.findViewById(R.id.btn_adjust_reset);
			if (ap != null)
				ap.setOnClickListener(v -> resetToSystem(activity, adjustView, v));

			ap = rootView.findViewById(R.id.light_value);
			if (ap != null)
				ap.setOnClickListener(this::showColorPicker);

			ap = rootView.findViewById(R.id.light_value2);
			if (ap != null)
				ap.setOnClickListener(this::showColorPicker);

			final TextView ap1 = rootView.findViewById(R.id.btn_adjust_smooth_type_value);
			final TextView ap2 = rootView.findViewById(R.id.btn_adjust_smooth_value);

			if (ap1 != null)
				ap1.setOnClickListener(this::showSecondPicker);
			if (ap2 != null)
				ap2.setOnClickListener(this::showSecondPicker);

			final TextView ap3 = rootView.findViewById(R.id.btn_adjust_type_value);
			final TextView ap4 = rootView.findViewById(R.id.btn_adjust_type_adjust_value);

			if (ap3 != null)
				ap3.setOnClickListener(this::showFirstPicker);
			if (ap4 != null)
				ap4.setOnClickListener(this::showFirstPicker);

			final SwitchCompat cView = rootView.findViewById(R.id.btn_option_one_switch);
			if (cView != null)
				cView.setOnClickListener(v -> this.onAnimationToggled(cView, activity, v));

			final SwitchCompat cView2 = rootView.findViewById(R.id.btn_option_two_switch);
			if (cView2 != null)
				cView2.setOnClickListener(v -> this.onCutSpaceToggled(cView2, activity, v));

			final SwitchCompat cView3 = rootView.findViewById(R.id.btn_option_three_switch);
			if (cView3 != null)
				cView3.setOnClickListener(v -> this.onSplitScrollToggled(cView3, activity, v));

			final SwitchCompat cView4 = rootView.findViewById(R.id.btn_option_four_switch);
			if (cView4 != null)
				cView4.setOnClickListener(v -> this.onImageShownToggled(cView4, v));

			final SwitchCompat cView5 = rootView.findViewById(R.id.btn_option_five_switch);
			if (cView5 != null)
				cView5.setOnClickListener(v -> this.onSplitTwoPageSkipToggled(cView5, activity, v));

			final SwitchCompat cView6 = rootView.findViewById(R.id.btn_option_six_switch);
			if (cView6 != null)
				cView6.setOnClickListener(v -> this.onSplitTwoPageSizeCheckToggled(cView6, activity, v));

			ap = rootView.findViewById(R.id.reader_mode_value);
			if (ap != null)
				ap.setOnClickListener(this::showToggleDialog);

			ap = rootView.findViewById(R.id.reader_mode_value2);
			if (ap != null)

				ap.setOnClickListener(this::showToggleDialog);

			final TextView dictView = rootView.findViewById(R.id.dictionary_value);
			final TextView dictView2 = rootView.findViewById(R.id.dictionary_value2);

			View.OnClickListener open = v -> openDialog(activity, v);

			if (dictView != null)
				dictView.setOnClickListener(open);
			if (dictView2 != null)
				dictView2.setOnClickListener(open);

		} catch (Exception ex) {
		}
	}

	/**
	 * prev is read before setSplitType so the listener receives both the old and the new layout.
	 * Example: the current layout is AUTO and index maps to WEBTOON, giving onChoiceChanged(AUTO,
	 * WEBTOON, isUser). applyVisibility then runs refresh to redraw the labels.
	 */
	private void applyChoice(final int index, final boolean isUser) {
		try {
			ViewLayout prev = MyApp.controller.getViewLayout();
			ViewLayout next = ViewLayout.fromIndex(index);

			MyApp.controller.setSplitType(next);
			MyApp.controller.saveSettings(getActivity());

			if (MyApp.controller.isViewAnimated())
				MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.ERROR, R.string.error_no_resource);

			if (listener != null)
				listener.onChoiceChanged(prev, next, isUser);

			applyVisibility(getActivity());

		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Static so a caller without a panel can store the page direction; listener may be null, in
	 * which case only the save happens.
	 */
	public static void saveChoice(final AppCompatActivity activity, final PageDirection value, final SettingsPage2.SettingsListener listener) {

		try {
			MyApp.controller.setImageViewRight(value);
			MyApp.controller.saveSettings(activity);

			if (listener != null)
				listener.onValueApplied();

		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Storing only proceeds when FeatureGate.ensureAccess returns true; otherwise nothing is saved
	 * and the button state is left alone.
	 */
	private void applyCurrent( final AppCompatActivity activity, final TextView ap, final View v) {

		try {

			if (FeatureGate.ensureAccess(activity)) {

				String key = listener.getCurrentKey();

				// Stores the controller's current layout and page direction under the current key;
				// refresh marks the button selected while hasKeyValue finds this key.
				MyApp.controller.addEntryWithView(activity, key, MyApp.controller.getViewLayout(), MyApp.controller.getViewRight());

				this.setViewSelected(activity, ap, true);
				MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.system_save_color_value);
			}
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Both pickers use the same string array: this one turns the chosen index into a
	 * PriorityLevel, while showSecondPicker turns it into a SpeedLevel.
	 */
	public void showFirstPicker( final View anchor) {

		AppUtils.showListDialog(anchor, R.array.adjust_size_style_array, new AppUtils.ItemSelectListener() {
			@Override
			public boolean onItemSelected(int index) {

				try {

					MyApp.controller.setImageRotateLevel(PriorityLevel.fromIndex(index));
					MyApp.controller.saveSettings(getActivity());
					// The label is set from the value read back from the controller, not from the
					// raw index, and refresh then writes it again along with every other view.
					AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.btn_adjust_type_adjust_value),
							R.array.adjust_size_style_array, MyApp.controller.getImageRotate().getIndex());


					refresh(getActivity());


					if (listener != null)
						listener.onFirstPicked();


				} catch (Exception ex) {

				}

				// true is returned even when the update threw, because the catch block falls
				// through to this return.
				return true;
			}
		});
	}

	public void showSecondPicker( final View anchor) {

		AppUtils.showListDialog(anchor, R.array.adjust_size_style_array, new AppUtils.ItemSelectListener() {
			@Override
			public boolean onItemSelected(int index) {

				try {

					MyApp.controller.setSplitLevel(SpeedLevel.fromIndex(index));
					MyApp.controller.saveSettings(getActivity());
					AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.btn_adjust_smooth_value),
							R.array.adjust_size_style_array, MyApp.controller.getSplitLevel().getIndex());
					refresh(getActivity());

					if (listener != null)
						listener.onSecondPicked();


				} catch (Exception ex) {

				}

				return true;
			}
		});
	}

	public void showColorPicker( final View anchor) {
		try {

			// The list opens with the controller's current page direction preselected; the chosen
			// index goes through PageDirection.fromValue before it is saved.
			SystemBarUtils.showListDialog(anchor, R.array.viewer_bar_theme_entries2, MyApp.controller.getViewRight().getIndex(), new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int index) {

					try {
						PageDirection value = PageDirection.fromValue(index);
						updateSelection(value);

						return true;

					} catch (Exception ex) {

					}
					// Reached only when fromValue or updateSelection throws.
					return false;
				}
			});

		} catch (Exception ex) {
		}
	}

	public void showThemePicker(final View anchor) {
		try {
			// The preselected row is the controller's current layout index; applyChoice gets
			// isUser true because this path starts with a tap.
			SystemBarUtils.showListDialog(anchor, R.array.split_type_array, MyApp.controller.getViewLayout().index(), new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int index) {

					try {

						applyChoice(index, true);


						return true;

					} catch (Exception ex) {

					}
					return false;
				}
			});

		} catch (Exception ex) {
		}
	}

	/**
	 * 리더.보기 모드 설정 선택
	 */
	public void showToggleDialog(final View anchor) {
		// The dialog gets the panel's reader mode flag and the current two-page state to preselect
		// a choice.
		try {

			new ChoiceDialog2(getActivity(), readerMode, MyApp.controller.isTwoPageMode(), new IconListDialog.SelectionCallback() {
				@Override
				public boolean onSelected(int which) {

					try {

						// Choice 0 selects single-page mode and any other index selects two-page
						// mode; refresh shows this as label index 1 or 0 through isTwoPageMode.
						MyApp.controller.setSplitTwoPageMode(0 != which);
						MyApp.controller.saveSettings(getActivity());
						refresh(getActivity());

						if (listener != null)
							listener.onToggleChanged();

					} catch (Exception ex) {
					}
					return true;
				}
			}).show();

		} catch (Exception ex) {
		}
	}

	/**
	 * Saves and notifies first, then rewrites only the direction label from the controller rather
	 * than running a full refresh.
	 */
	public void updateSelection(final PageDirection value) {
		try {
			saveChoice(getActivity(), value, listener);
			AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.light_value2),
					R.array.viewer_bar_theme_entries2, MyApp.controller.getViewRight().getIndex());

		} catch (Exception ex) {
			// ignore
		}
	}

	@Override
	public void refresh(final AppCompatActivity activity) {
		try {


			final String k = listener.getCurrentKey();
			// When no setting is found for the key and null is returned, getFilter throws and the
			// catch ends refresh before any view is updated.
			ViewerSetting msave = MyApp.controller.findBookmark(activity, k);

			// The layout and direction labels come from the stored setting for the key, while the
			// mode, level and switch views read the controller directly.
			ViewLayout ove = msave.getFilter();
			PageDirection value = msave.getAlign();

			AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.view_type2_value), R.array.split_type_array, ove.index());

			AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.light_value2), R.array.viewer_bar_theme_entries2, value.getIndex());

			AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.reader_mode_value2),
					R.array.page_mode_array, MyApp.controller.isTwoPageMode() ? 1 : 0);

			AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.btn_adjust_smooth_value),
					R.array.adjust_size_style_array, MyApp.controller.getSplitLevel().getIndex());

			AppUtils.setTextFromArray(getActivity(), rootView.findViewById(R.id.btn_adjust_type_adjust_value),
					R.array.adjust_size_style_array, MyApp.controller.getImageRotate().getIndex());

			final TextView ap = rootView.findViewById(R.id.btn_adjust_value);
			if (ap != null)
				setViewSelected(activity, ap, MyApp.controller.hasKeyValue(activity, listener.getCurrentKey()));


			SwitchCompat cView = rootView.findViewById(R.id.btn_option_one_switch);
			if (cView != null)
				cView.setChecked(MyApp.controller.isViewAnimated());

			cView = rootView.findViewById(R.id.btn_option_two_switch);
			if (cView != null)
				cView.setChecked(MyApp.controller.isCutSpaceEnabled());

			cView = rootView.findViewById(R.id.btn_option_three_switch);
			if (cView != null)
				cView.setChecked(MyApp.controller.isSplitScroll());

			cView = rootView.findViewById(R.id.btn_option_four_switch);
			if (cView != null)
				cView.setChecked(MyApp.controller.isImageShown());

			cView = rootView.findViewById(R.id.btn_option_five_switch);
			if (cView != null)
				cView.setChecked(MyApp.controller.isSplitTwoPageSkip());

			cView = rootView.findViewById(R.id.btn_option_six_switch);
			if (cView != null)
				cView.setChecked(MyApp.controller.isTwoPageSizeCheck());

		} catch (Exception ex) {
		}
	}

	@Override
	public void applyVisibility( final AppCompatActivity activity) {

		// The background is applied only in reader mode, while refresh below always runs because
		// it sits outside that branch.
		if (MyApp.controller.isReaderMode(getActivity())) {

			try {
				BaseDialog2.applyBackground(getActivity(), rootView, true, true);
			} catch (Exception ex) {
			}

		}

		refresh(activity);
	}

	/**
	 * Adapts this panel to the SettingsPage.SettingsListener type the dictionary dialog expects,
	 * forwarding to the outer panel's listener.
	 */
	static class ActivityBridge extends SettingsPage.SettingsListener {

		private final SettingsPage2 outer;

		ActivityBridge(final SettingsPage2 outer) {
			this.outer = outer;

		}

		@Override
		public AppCompatActivity getActivity() {
			// Reads outer.listener without a null check, unlike onFirstChanged below.
			return outer.listener.getActivity();
		}

		@Override
		public void onFirstChanged() {
			// The dialog's first-changed event is reported to the host as onClosed.
			try {

				if (outer.listener != null)
					outer.listener.onClosed();

			} catch (Exception ex) {
			}
		}

	}

}
