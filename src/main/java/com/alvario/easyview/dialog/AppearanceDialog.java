/*
 * Shows a dialog of reader display settings. The constructor builds the whole dialog: it fills
 * each row with the stored value and attaches click handlers. Those handlers open list pickers, a
 * five-checkbox dialog, three switches, a help link and a close button. Every handler writes the
 * choice to MyApp.settings and saves it with the activity at once; list pickers then re-read the
 * stored value to refresh their row text. On dismissal the dialog asks BookPreloader to refresh
 * its mode and then calls the optional DismissListener. Handler exceptions are caught and dropped,
 * so one failing setting does not escape its handler.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.reader.settings.ImageFitMode;
import app.reader.settings.InfoDisplayMode;
import app.reader.settings.ScanScope;
import app.reader.settings.SortOrder;
import app.reader.settings.TextSize;
import app.theme.ThemeStyle;
import app.viewer.BookPreloader;
import app.viewer.FeatureGate;

public class AppearanceDialog extends BaseDialog2 {
	/**
	 * Theme passed to the base dialog for every instance of this class.
	 */
	private static final ThemeStyle DIALOG_THEME = ThemeStyle.DARK;

	private final DismissListener dismissListener;

	public AppearanceDialog(AppCompatActivity appCompatActivity, DismissListener dismissListener) {
		super(appCompatActivity, R.layout.dialog_appearance, 0, DIALOG_THEME, true);
		getDialog().softInputVisible = false;
		this.dismissListener = dismissListener;
		// Rows are filled and wired before the dialog is created and its content set.
		bindViews(appCompatActivity);
		// The positive button's listener does nothing; it only supplies the button labelled with
		// R.string.close.
		setPositiveButton(R.string.close, (dialogInterface, i) -> ignoreClick(dialogInterface, i)).createDialog();
		// Preloader refresh and the listener call share one try block, so a failure in either
		// still lets super.onDismissed run.
		setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
				try {
					BookPreloader.refreshMode();
					// The listener is optional. When it is present, the boolean that canDismiss
					// returns is not used here.
					if (AppearanceDialog.this.dismissListener != null) {
						AppearanceDialog.this.dismissListener.canDismiss(AppearanceDialog.this);
					}
				} catch (Exception ignored) {
				}
				super.onDismissed();
			}
		});
		setContentView();
	}

	private static void ignoreClick(DialogInterface dialogInterface, int i) {
	}

	/**
	 * The selected position i is turned into a mode with fromCode and stored. The label is then
	 * redrawn from the stored mode's getCode(), not from i, so the text shows what settings
	 * actually hold. Example: picking position 2 stores fromCode(2), and the label shows the array
	 * entry at that mode's code.
	 */
	private void showFirstChoice(final TextView textView, final AppCompatActivity appCompatActivity, View view) {
		AppUtils.showListDialog(textView, R.array.arrayInfoDisplayModes, new AppUtils.ItemSelectListener() {
			@Override
			public boolean onItemSelected(int i) {
				try {
					MyApp.settings.setIconType(InfoDisplayMode.fromCode(i));
					MyApp.settings.save(appCompatActivity);
					AppUtils.setTextFromArray(appCompatActivity, textView, R.array.arrayInfoDisplayModes, MyApp.settings.getInfoDisplayMode().getCode());
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	/**
	 * Opens the help address held in the R.string.help_url_appearance resource; any failure to
	 * open it is dropped.
	 */
	private static void openHelp(AppCompatActivity appCompatActivity, View view) {
		try {
			AppUtils.openConfiguredUrl(appCompatActivity, R.string.help_url_appearance);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Closes through the base dialog, so the dismissal callback set in the constructor still runs.
	 */
	private void dismissDialog(View view) {
		try {
			close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The checkbox dialog starts from the five current flags. On confirm, nothing is stored unless
	 * FeatureGate.ensureAccess returns true. The confirm handler returns true whether or not the
	 * flags were stored, and the text argument is not used.
	 */
	private void showFeatureDialog(final AppCompatActivity appCompatActivity, View view) {
		try {
			new CheckBoxOptionsDialog(appCompatActivity, MyApp.settings.isFirstFeatureEnabled(), MyApp.settings.isSecondFeatureEnabled(), MyApp.settings.isThirdFeatureEnabled(), MyApp.settings.isFourthFeatureEnabled(), MyApp.settings.isFifthFeatureEnabled(), new CheckBoxOptionsDialog.OptionsListener() {
				@Override
				public boolean onConfirmed(CheckBoxOptionsDialog checkBoxOptionsDialog, String text, boolean firstChecked, boolean secondChecked, boolean thirdChecked, boolean fourthChecked, boolean fifthChecked) {
					// The options are only stored when access to them is granted
					if (!FeatureGate.ensureAccess(appCompatActivity)) {
						return true;
					}
					// All five flags are set before the single save, so they are persisted
					// together.
					MyApp.settings.setFirstFeatureEnabled(firstChecked);
					MyApp.settings.setSecondFeatureEnabled(secondChecked);
					MyApp.settings.setThirdFeatureEnabled(thirdChecked);
					MyApp.settings.setFourthFeatureEnabled(fourthChecked);
					MyApp.settings.setFifthFeatureEnabled(fifthChecked);
					MyApp.settings.save(appCompatActivity);
					return true;
				}
			}).show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same flow as the info-mode picker, but over R.array.arrayFontSizes and TextSize codes.
	 */
	private void showSecondChoice(final TextView textView, final AppCompatActivity appCompatActivity, View view) {
		AppUtils.showListDialog(textView, R.array.arrayFontSizes, new AppUtils.ItemSelectListener() {
			@Override
			public boolean onItemSelected(int i) {
				try {
					// The size is written through saveDefaultState, and the label below reads it
					// back through loadDefaultState.
					MyApp.settings.saveDefaultState(TextSize.fromCode(i));
					MyApp.settings.save(appCompatActivity);
					AppUtils.setTextFromArray(appCompatActivity, textView, R.array.arrayFontSizes, MyApp.settings.loadDefaultState().getCode());
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	/**
	 * Image fit mode maps by position index: fromIndex on selection, getIndex for the label.
	 */
	private void showThirdChoice(final TextView textView, final AppCompatActivity appCompatActivity, View view) {
		AppUtils.showListDialog(textView, R.array.arrayImageSizes, new AppUtils.ItemSelectListener() {
			@Override
			public boolean onItemSelected(int i) {
				try {
					MyApp.settings.setImageFitMode(ImageFitMode.fromIndex(i));
					MyApp.settings.save(appCompatActivity);
					AppUtils.setTextFromArray(appCompatActivity, textView, R.array.arrayImageSizes, MyApp.settings.getImageFitMode().getIndex());
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	/**
	 * A switch toggles its own state before its click listener runs, so isChecked here is already
	 * the new value, and that value is what gets saved.
	 */
	private static void toggleFirst(SwitchCompat switchCompat, AppCompatActivity appCompatActivity, View view) {
		try {
			MyApp.settings.setFirstSwitchOn(switchCompat.isChecked());
			MyApp.settings.save(appCompatActivity);
		} catch (Exception ignored) {
		}
	}

	private static void toggleSecond(SwitchCompat switchCompat, AppCompatActivity appCompatActivity, View view) {
		try {
			MyApp.settings.setSecondSwitchOn(switchCompat.isChecked());
			MyApp.settings.save(appCompatActivity);
		} catch (Exception ignored) {
		}
	}

	private static void toggleThird(SwitchCompat switchCompat, AppCompatActivity appCompatActivity, View view) {
		try {
			MyApp.settings.setThirdSwitchOn(switchCompat.isChecked());
			MyApp.settings.save(appCompatActivity);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sort order picker. It follows the same store, save and redraw steps over R.array.arraySorts
	 * using SortOrder codes.
	 */
	private void showFourthChoice(final TextView textView, final AppCompatActivity appCompatActivity, View view) {
		AppUtils.showListDialog(textView, R.array.arraySorts, new AppUtils.ItemSelectListener() {
			@Override
			public boolean onItemSelected(int i) {
				try {
					MyApp.settings.setListSortOrder(SortOrder.fromCode(i));
					MyApp.settings.save(appCompatActivity);
					AppUtils.setTextFromArray(appCompatActivity, textView, R.array.arraySorts, MyApp.settings.getListSortOrder().getCode());
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	/**
	 * The choice is stored through setFolderIcon, but the label reads getIconFolderMode; both use
	 * ScanScope positions from R.array.arrayDirectory.
	 */
	private void showFifthChoice(final TextView textView, final AppCompatActivity appCompatActivity, View view) {
		AppUtils.showListDialog(textView, R.array.arrayDirectory, new AppUtils.ItemSelectListener() {
			@Override
			public boolean onItemSelected(int i) {
				try {
					MyApp.settings.setFolderIcon(ScanScope.fromIndex(i));
					MyApp.settings.save(appCompatActivity);
					AppUtils.setTextFromArray(appCompatActivity, textView, R.array.arrayDirectory, MyApp.settings.getIconFolderMode().getIndex());
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	/**
	 * Each row pairs a left label and a desc value view, and one shared listener is attached to
	 * both so tapping either opens the same picker. Row ids are not in order: the fourth row uses
	 * left7/desc7 and the fifth uses left6/desc6. The entire binding sits in one try block, so an
	 * exception in an early row leaves every later row unwired.
	 */
	public void bindViews(final AppCompatActivity appCompatActivity) {
		try {
			final TextView firstLabel = getRootView().findViewById(R.id.left1);
			final TextView firstValue = getRootView().findViewById(R.id.desc1);
			AppUtils.setTextFromArray(appCompatActivity, firstValue, R.array.arrayInfoDisplayModes, MyApp.settings.getInfoDisplayMode().getCode());
			View.OnClickListener firstChoiceListener = new View.OnClickListener() {
				public final void onClick(View view) {
					AppearanceDialog.this.showFirstChoice(firstValue, appCompatActivity, view);
				}
			};
			// A view missing from the layout is skipped rather than wired.
			if (firstLabel != null) {
				firstLabel.setOnClickListener(firstChoiceListener);
			}
			if (firstValue != null) {
				firstValue.setOnClickListener(firstChoiceListener);
			}
			// The feature row gets no value text. Its state lives only in the checkbox dialog it
			// opens.
			final View.OnClickListener featureListener = new View.OnClickListener() {
				public final void onClick(View view) {
					AppearanceDialog.this.showFeatureDialog(appCompatActivity, view);
				}
			};
			TextView featureLabel = getRootView().findViewById(R.id.left2);
			if (featureLabel != null) {
				featureLabel.setOnClickListener(featureListener);
			}
			TextView featureValue = getRootView().findViewById(R.id.desc2);
			if (featureValue != null) {
				featureValue.setOnClickListener(featureListener);
			}
			final TextView secondLabel = getRootView().findViewById(R.id.left3);
			final TextView secondValue = getRootView().findViewById(R.id.desc3);
			AppUtils.setTextFromArray(appCompatActivity, secondValue, R.array.arrayFontSizes, MyApp.settings.loadDefaultState().getCode());
			View.OnClickListener secondChoiceListener = new View.OnClickListener() {
				public final void onClick(View view) {
					AppearanceDialog.this.showSecondChoice(secondValue, appCompatActivity, view);
				}
			};
			if (secondLabel != null) {
				secondLabel.setOnClickListener(secondChoiceListener);
			}
			if (secondValue != null) {
				secondValue.setOnClickListener(secondChoiceListener);
			}
			final TextView thirdLabel = getRootView().findViewById(R.id.left4);
			final TextView thirdValue = getRootView().findViewById(R.id.desc4);
			AppUtils.setTextFromArray(appCompatActivity, thirdValue, R.array.arrayImageSizes, MyApp.settings.getImageFitMode().getIndex());
			View.OnClickListener thirdChoiceListener = new View.OnClickListener() {
				public final void onClick(View view) {
					AppearanceDialog.this.showThirdChoice(thirdValue, appCompatActivity, view);
				}
			};
			if (thirdLabel != null) {
				thirdLabel.setOnClickListener(thirdChoiceListener);
			}
			if (thirdValue != null) {
				thirdValue.setOnClickListener(thirdChoiceListener);
			}
			// Each of the three switches is seeded from settings and then saves its new state on
			// every click.
			final SwitchCompat firstSwitch = getRootView().findViewById(R.id.toggle1);
			if (firstSwitch != null) {
				// setChecked does not fire the click listener, so seeding the initial state causes
				// no save.
				firstSwitch.setChecked(MyApp.settings.isFirstSwitchOn());
				firstSwitch.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View view) {
						AppearanceDialog.toggleFirst(firstSwitch, appCompatActivity, view);
					}
				});
			}
			final SwitchCompat secondSwitch = getRootView().findViewById(R.id.toggle2);
			if (secondSwitch != null) {
				secondSwitch.setChecked(MyApp.settings.isSecondSwitchOn());
				secondSwitch.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View view) {
						AppearanceDialog.toggleSecond(secondSwitch, appCompatActivity, view);
					}
				});
			}
			final SwitchCompat thirdSwitch = getRootView().findViewById(R.id.toggle3);
			if (thirdSwitch != null) {
				thirdSwitch.setChecked(MyApp.settings.isThirdSwitchOn());
				thirdSwitch.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View view) {
						AppearanceDialog.toggleThird(thirdSwitch, appCompatActivity, view);
					}
				});
			}
			final TextView fourthLabel = getRootView().findViewById(R.id.left7);
			final TextView fourthValue = getRootView().findViewById(R.id.desc7);
			AppUtils.setTextFromArray(appCompatActivity, fourthValue, R.array.arraySorts, MyApp.settings.getListSortOrder().getCode());
			View.OnClickListener fourthChoiceListener = new View.OnClickListener() {
				public final void onClick(View view) {
					AppearanceDialog.this.showFourthChoice(fourthValue, appCompatActivity, view);
				}
			};
			if (fourthLabel != null) {
				fourthLabel.setOnClickListener(fourthChoiceListener);
			}
			if (fourthValue != null) {
				fourthValue.setOnClickListener(fourthChoiceListener);
			}
			final TextView fifthLabel = getRootView().findViewById(R.id.left6);
			final TextView fifthValue = getRootView().findViewById(R.id.desc6);
			AppUtils.setTextFromArray(appCompatActivity, fifthValue, R.array.arrayDirectory, MyApp.settings.getIconFolderMode().getIndex());
			View.OnClickListener fifthChoiceListener = new View.OnClickListener() {
				public final void onClick(View view) {
					AppearanceDialog.this.showFifthChoice(fifthValue, appCompatActivity, view);
				}
			};
			if (fifthLabel != null) {
				fifthLabel.setOnClickListener(fifthChoiceListener);
			}
			if (fifthValue != null) {
				fifthValue.setOnClickListener(fifthChoiceListener);
			}
			// Optional help button; it is wired only when the layout contains it.
			final Button helpButton = getRootView().findViewById(R.id.help1);
			if (helpButton != null) {
				helpButton.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View view) {
						AppearanceDialog.openHelp(appCompatActivity, view);
					}
				});
			}
			// In-layout close button that calls dismissDialog, separate from the dialog's positive
			// button.
			final Button closeButton = getRootView().findViewById(R.id.close1);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View view) {
						AppearanceDialog.this.dismissDialog(view);
					}
				});
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Callback for dismissal. Callers pass a subclass that overrides canDismiss; the default
	 * returns false and does nothing else.
	 */
	public static class DismissListener {
		public boolean canDismiss(AppearanceDialog appearanceDialog) {
			return false;
		}
	}
}
