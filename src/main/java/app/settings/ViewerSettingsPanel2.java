/*
 * Builds a reader-settings panel whose buttons and switches edit the shared MyApp.config, save it,
 * and redraw the shown values through refresh. Each change is also reported to a SettingsListener
 * so the viewer can lay the text out again. Font changes go through createTypeface and
 * applyFontAndNotify. These may put the font embedded in an open EPUB in place of the chosen one,
 * and they send the listener a "key#style#shadow[#path]" spec together with a Typeface. Steps that
 * touch the font pass through confirmOrRun, which can show a dialog first when an EPUB font is
 * active. Static helpers carry the same adjustments for callers that have no panel instance.
 */
package app.settings;

import app.viewer.option.FontFamily;

import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.dialog.FontListDialog;
import com.alvario.easyview.dialog.FontPickerDialog;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.ezview.TEzViewText;

import app.doc.EpubLoader;

import textutil.TextUtils2;

import java.io.File;

import app.config.AppUtils;

import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.ThemeUtils;

/**
 * Panel whose handlers all share one listener; static members can be called with any
 * SettingsListener, or with null to only update and save the config.
 */
public class ViewerSettingsPanel2 extends SettingsPanelBase {
	/**
	 * bindViews searches rootView from the base class, so it has to run after super and after
	 * listener is set, because the lambdas it installs read listener when clicked.
	 */
	public ViewerSettingsPanel2(AppCompatActivity a, boolean vert, ViewGroup g, SettingsListener l) {
		super(a, vert, g, l);
		floatStepSmall = 0.1f;
		floatStepLarge = 0.5f;
		intStepLarge = 50;

		listener = l ;
		bindViews(a);
	}

	/**
	 * Three separate try blocks mean a failing lookup or cast in one group skips only the rest of
	 * that group. Every view is null-checked, so a layout that lacks a control simply leaves it
	 * unbound.
	 */
	private void bindViews(final AppCompatActivity a) {
		try {
			{
				// Unit switches start from the saved state here; refresh sets them again later,
				// while the bold, shadow and italic switches get their state only from refresh.
				SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.top_chk_e);
				if(chk != null) {
					chk.setChecked(MyApp.config.isFontUnitType());
					// The handler reads chk.isChecked() after the click has already flipped it, so
					// it stores the new state.
					chk.setOnClickListener(v -> onFontUnitToggled(chk, v));
				}
			} {
				View but = rootView.findViewById(R.id.font_LHRec_T1_1);
				if(but != null) {
					but.setOnClickListener(v -> onFontSizeDownLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.font_LHRec_T1_2);
				if(but != null) {
					but.setOnClickListener(v -> onFontSizeDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.font_LHRec_T1_4);
				if(but != null) {
					but.setOnClickListener(v -> onFontSizeUp(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.font_LHRec_T1_5);
				if(but != null) {
					but.setOnClickListener(v -> onFontSizeUpLarge(a, v));
				}
			}
		} catch(Exception ex) {}

		try {
			{
				// Line-spacing unit switch; its state decides whether getIntStep returns a small
				// step of 1 or 5.
				SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.ppon_btn_d);
				if(chk != null) {
					chk.setChecked(MyApp.config.getLineSpaceUnitType());
					chk.setOnClickListener(v -> onLineSpaceUnitToggled(chk, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T1_1);
				if(but != null) {
					but.setOnClickListener(v -> onLineSpacingDownLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T1_2);
				if(but != null) {
					but.setOnClickListener(v -> onLineSpacingDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T1_4);
				if(but != null) {
					but.setOnClickListener(v -> onLineSpacingUp(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T1_5);
				if(but != null) {
					but.setOnClickListener(v -> onLineSpacingUpLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T2_1);
				if(but != null) {
					but.setOnClickListener(v -> onCharSpaceDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T2_3);
				if(but != null) {
					but.setOnClickListener(v -> onCharSpaceUp(a, v));
				}
			} {
				// Margin-mode switch; its handler also shows or hides the separate right-margin
				// row.
				SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.top_chk_f);
				if(chk != null) {
					chk.setChecked(MyApp.config.isMarginWidthSame());
					chk.setOnClickListener(v -> onOptionFToggled(chk, v));
				}
			}

			{
				View but = rootView.findViewById(R.id.popup_R2_T1_1);
				if(but != null) {
					but.setOnClickListener(v -> onMarginWidthDownLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R2_T1_2);
				if(but != null) {
					but.setOnClickListener(v -> onMarginWidthDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R2_T1_4);
				if(but != null) {
					but.setOnClickListener(v -> onMarginWidthUp(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R2_T1_5);
				if(but != null) {
					but.setOnClickListener(v -> onMarginWidthUpLarge(a, v));
				}
			}

			{
				View but = rootView.findViewById(R.id.popup_R2_T3_1);
				if(but != null) {
					but.setOnClickListener(v -> onMarginRightDownLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R2_T3_2);
				if(but != null) {
					but.setOnClickListener(v -> onMarginRightDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R2_T3_4);
				if(but != null) {
					but.setOnClickListener(v -> onMarginRightUp(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R2_T3_5);
				if(but != null) {
					but.setOnClickListener(v -> onMarginRightUpLarge(a, v));
				}
			}

			{
				View but = rootView.findViewById(R.id.popup_R1_T3_1);
				if(but != null) {
					but.setOnClickListener(v -> onMarginTopDownLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T3_2);
				if(but != null) {
					but.setOnClickListener(v -> onMarginTopDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T3_4);
				if(but != null) {
					but.setOnClickListener(v -> onMarginTopUp(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T3_5);
				if(but != null) {
					but.setOnClickListener(v -> onMarginTopUpLarge(a, v));
				}
			}

			{
				View but = rootView.findViewById(R.id.popup_R1_T4_1);
				if(but != null) {
					but.setOnClickListener(v -> onMarginBottomDownLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T4_2);
				if(but != null) {
					but.setOnClickListener(v -> onMarginBottomDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T4_4);
				if(but != null) {
					but.setOnClickListener(v -> onMarginBottomUp(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T4_5);
				if(but != null) {
					but.setOnClickListener(v -> onMarginBottomUpLarge(a, v));
				}
			}

			{
				View but = rootView.findViewById(R.id.popup_R1_T5_1);
				if(but != null) {
					but.setOnClickListener(v -> onTextOffsetDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T5_3);
				if(but != null) {
					but.setOnClickListener(v -> onTextOffsetUp(a, v));
				}
			}

			{
				View but = rootView.findViewById(R.id.popup_R1_T6_1);
				if(but != null) {
					but.setOnClickListener(v -> onTextIndentDownLarge(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T6_2);
				if(but != null) {
					but.setOnClickListener(v -> onTextIndentDown(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T6_4);
				if(but != null) {
					but.setOnClickListener(v -> onTextIndentUp(a, v));
				}
			} {
				View but = rootView.findViewById(R.id.popup_R1_T6_5);
				if(but != null) {
					but.setOnClickListener(v -> onTextIndentUpLarge(a, v));
				}
			}
		} catch(Exception ex) {}

		try {
			{
				SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.popup_R2_T2_chk_a);
				if(chk != null) {
					chk.setOnClickListener(v -> onFontBoldToggled(chk, a, v));
				}
			} {
				SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.popup_R2_T2_chk_b);
				if(chk != null) {
					chk.setOnClickListener(v -> onFontShadowToggled(chk, a, v));
				}
			} {
				SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.popup_R2_T2_chk_c);
				if(chk != null) {
					chk.setOnClickListener(v -> onFontItalicToggled(chk, a, v));
				}
			} {
				// The six radio buttons map to the FontFamily values in the same order that
				// refresh uses to pick the checked one.
				RadioButton but = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_1) ;
				if(but != null) {
					but.setOnClickListener(v -> selectSystemFont(a, v));
				}
			} {
				RadioButton but = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_2) ;
				if(but != null) {
					but.setOnClickListener(v -> selectSerifFont(a, v));
				}
			} {
				RadioButton but = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_3) ;
				if(but != null) {
					but.setOnClickListener(v -> selectSansSerifFont(a, v));
				}
			} {
				RadioButton but = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_4) ;
				if(but != null) {
					but.setOnClickListener(v -> selectMonospaceFont(a, v));
				}
			} {
				RadioButton but = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_5) ;
				if(but != null) {
					// The bundled-font choice depends on whether the configured language is "ko";
					// toggleGone decides its visibility from that comparison.
					AppUtils.toggleGone(but, MyApp.config.getLanguage().equalsIgnoreCase("ko")) ;
					but.setOnClickListener(v -> selectBundledFont(a, v));
				}
			} {
				RadioButton but = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_6) ;
				if(but != null) {
					but.setOnClickListener(v -> onChooseFont(a, v));
				}
			} {
				// Tapping the font name label opens the font list dialog without a follow-up
				// action.
				TextView but = (TextView) rootView.findViewById(R.id.popup_R2_T2_text_name);
				if(but != null) {
					but.setOnClickListener(v -> onResetFont(a, v));
				}
			}
		} catch(Exception ex) {}
	}

	/**
	 * Opens the font picker and clears actViewText.autoStartEnabled while it is up. The flag is
	 * set back to true only when a chosen path parses or when building the dialog throws.
	 */
	private void showFontPicker(final AppCompatActivity a) {
		try {
			actViewText.autoStartEnabled = false;
			FontPickerDialog apd = new FontPickerDialog(getActivity(), readerMode,
					new FontPickerDialog.FontPickerListener() {

						@Override
						public boolean onFontChosen(final FontPickerDialog dlg, final String path) {
							try {
								FileRecord record = FileRecord.parse(path);
								if(record == null)
									return false ;
								actViewText.autoStartEnabled = true;
								// The record's first segment becomes the user font path, applied
								// through confirmOrRun so that an active EPUB font can prompt
								// first.
								confirmOrRun(a, () -> applyFontFromRecord(a, record));
							} catch (Exception ex) {
							}
							return false;
						}
						private void applyFontFromRecord(final AppCompatActivity a, final FileRecord record) {
							setFontPathAndApply(a, record.getFirstSegment()) ;
						}

						@Override
						public boolean onDownload(final FontPickerDialog dlg, final Runnable once) {
							applyFontThenRun(a, once) ;
							return true;
						}
					});
			apd.showDialog();
		} catch (Exception ex) {
			actViewText.autoStartEnabled = true;
		}
	}

	private void selectSystemFont(final AppCompatActivity a, final View view) {
		applyFontFamily(a, FontFamily.SYSTEM);
	}

	private void selectSerifFont(final AppCompatActivity a, final View view) {
		applyFontFamily(a, FontFamily.SERIF);
	}

	private void selectSansSerifFont(final AppCompatActivity a, final View view) {
		applyFontFamily(a, FontFamily.SANS_SERIF);
	}

	private void selectMonospaceFont(final AppCompatActivity a, final View view) {
		applyFontFamily(a, FontFamily.MONOSPACE);
	}

	private void selectBundledFont(final AppCompatActivity a, final View view) {
		applyFontFamily(a, FontFamily.FONT_3);
	}

	/**
	 * The family is saved before confirmOrRun, so the config already holds the new choice even
	 * while the confirmation dialog is open; the typeface is rebuilt only when the runnable runs.
	 */
	private void applyFontFamily(final AppCompatActivity a, final FontFamily name) {
		try {
			MyApp.config.setFontName(name);
			MyApp.config.save(a);

			Runnable run = new Runnable() {
				public void run() {
					onFontChanged(a);
				}
			};
			confirmOrRun(a, run);
		} catch (Exception ex) {
		}
	}

	private void onChooseFont(final AppCompatActivity a, final View view) {
		showFontPicker(a);
	}

	private void onResetFont(final AppCompatActivity a, final View view) {
		applyFontNoCallback(a);
	}

	private void onFontChanged(final AppCompatActivity a) {
		reapplyFontSettings(a);
	}

	/**
	 * Font-size step in points of config value. With the unit switch on, the steps are 0.1 and
	 * 0.5, otherwise 0.5 and 1. Callers negate the result to decrease.
	 */
	private float getFloatStep(boolean bigger) {
		if(MyApp.config.isFontUnitType()) {
			return bigger ? 0.5f : 0.1f ;
		} else {
			return bigger ? 1 : 0.5f ;
		}
	}

	/**
	 * The large step is 10 in both modes; the small step is 1 with the line-space unit switch on
	 * and 5 with it off.
	 */
	public static int getIntStep(boolean bigger) {
		if(MyApp.config.getLineSpaceUnitType()) {
			return bigger ? 10 : 1  ;
		} else {
			return bigger ? 10 : 5  ;
		}
	}

	private void onFontSizeDownLarge(final AppCompatActivity a, final View view) {
		decreaseFontSizeLarge(a) ;
	}
	private void onFontSizeDown(final AppCompatActivity a, final View view) {
		decreaseFontSize(a) ;
		
	}

	private void onMarginRightDownLarge(final AppCompatActivity a, final View view) {
		decreaseMarginRightLarge(a) ;
	}

	private void onMarginRightDown(final AppCompatActivity a, final View view) {
		decreaseMarginRight(a) ;
	}
	private void onFontSizeUp(final AppCompatActivity a, final View view) {
		increaseFontSize(a) ;
		
	}

	private void onFontSizeUpLarge(final AppCompatActivity a, final View view) {
		increaseFontSizeLarge(a) ;
	}

	private void onMarginWidthDownLarge(final AppCompatActivity a, final View view) {
		decreaseMarginWidthLarge(a) ;
	}

	private void onMarginWidthDown(final AppCompatActivity a, final View view) {
		decreaseMarginWidth(a) ;
	}

	private void onMarginWidthUp(final AppCompatActivity a, final View view) {
		increaseMarginWidth(a) ;
	}

	private void onMarginWidthUpLarge(final AppCompatActivity a, final View view) {
		increaseMarginWidthLarge(a) ;
	}
	private void onMarginRightUp(final AppCompatActivity a, final View view) {
		increaseMarginRight(a) ;
	}
	

	private void onMarginRightUpLarge(final AppCompatActivity a, final View view) {
		increaseMarginRightLarge(a) ;
	}
	private void onMarginTopDownLarge(final AppCompatActivity a, final View view) {
		decreaseMarginTopLarge(a);
	}

	private void onMarginTopDown(final AppCompatActivity a, final View view) {
		decreaseMarginTop(a);
	}

	private void onMarginTopUp(final AppCompatActivity a, final View view) {
		increaseMarginTop(a);
	}

	private void onMarginTopUpLarge(final AppCompatActivity a, final View view) {
		increaseMarginTopLarge(a);
	}

	private void onMarginBottomDownLarge(final AppCompatActivity a, final View view) {
		decreaseMarginBottomLarge(a) ;
	}

	private void onMarginBottomDown(final AppCompatActivity a, final View view) {
		decreaseMarginBottom(a);
	}

	private void onMarginBottomUp(final AppCompatActivity a, final View view) {
		increaseMarginBottom(a);
	}

	private void onMarginBottomUpLarge(final AppCompatActivity a, final View view) {
		increaseMarginBottomLarge(a) ;
	}

	private void onTextOffsetDown(final AppCompatActivity a, final View view) {
		decreaseTextOffset(a) ;
	}

	private void onTextOffsetUp(final AppCompatActivity a, final View view) {
		increaseTextOffset(a) ;
	}

	private void onTextIndentDownLarge(final AppCompatActivity a, final View view) {
		decreaseTextIndentLarge(a) ;
	}

	private void onTextIndentDown(final AppCompatActivity a, final View view) {
		decreaseTextIndent(a) ;
	}

	private void onTextIndentUp(final AppCompatActivity a, final View view) {
		increaseTextIndent(a) ;
	}

	private void onTextIndentUpLarge(final AppCompatActivity a, final View view) {
		increaseTextIndentLarge(a) ;
	}
	
	private void onLineSpacingDownLarge(final AppCompatActivity a, final View view) {
		decreaseLineSpacingLarge(a) ;
	}

	private void onLineSpacingDown(final AppCompatActivity a, final View view) {
		decreaseLineSpacing(a);
	}

	private void onLineSpacingUp(final AppCompatActivity a, final View view) {
		increaseLineSpacing(a);
	}

	private void onLineSpacingUpLarge(final AppCompatActivity a, final View view) {
		increaseLineSpacingLarge(a) ;
	}
	private void onCharSpaceDown(final AppCompatActivity a, final View view) {
		decreaseCharSpace(a);
	}

	private void onCharSpaceUp(final AppCompatActivity a, final View view) {
		increaseCharSpace(a);
	}
	
	/**
	 * Only the step size of later presses changes, so no listener is notified and nothing is
	 * refreshed.
	 */
	private void onFontUnitToggled(final SwitchCompat chk, final View view) {
		try {
			MyApp.config.setFontUnitType(chk.isChecked());
			MyApp.config.save(getActivity());
		} catch (Exception ex) {
		}
	}

	private void onLineSpaceUnitToggled(final SwitchCompat chk, final View view) {
		try {
			MyApp.config.setLineSpaceUnitType(chk.isChecked());
			MyApp.config.save(getActivity());
		} catch (Exception ex) {
		}
	}

	/**
	 * Saves before toggling the right-margin row so that the visibility follows the stored value.
	 * onMarginModeChanged lets the viewer switch between one shared width and separate left and
	 * right margins.
	 */
	private void onOptionFToggled(final SwitchCompat chk, final View view) {
		try {
			MyApp.config.setMarginWidthSame(chk.isChecked());
			MyApp.config.save(getActivity());
			AppUtils.toggleGone(rootView.findViewById(R.id.top_lay_mgj), !MyApp.config.isMarginWidthSame());

			if(listener != null)
				listener.onMarginModeChanged() ;
		} catch (Exception ex) {
		}
	}

	/**
	 * Bold, shadow and italic all feed the style and shadow parts of the spec, so each toggle
	 * rebuilds the whole font through reapplyFontSettings.
	 */
	private void onFontBoldToggled(final SwitchCompat chk, final AppCompatActivity a, final View view) {
		try {
			MyApp.config.setFontBold(chk.isChecked()) ;
			MyApp.config.save(a) ;
			confirmOrRun(a, () -> reapplyFontSettings(a));
		} catch (Exception ex) {
		}
	}

	private void onFontShadowToggled(final SwitchCompat chk, final AppCompatActivity a, final View view) {
		try {
			MyApp.config.setFontShadow(chk.isChecked()) ;
			MyApp.config.save(a) ;
			confirmOrRun(a, () -> reapplyFontSettings(a));
		} catch (Exception ex) {
		}
	}

	private void onFontItalicToggled(final SwitchCompat chk, final AppCompatActivity a, final View view) {
		try {
			MyApp.config.setFontItalic(chk.isChecked()) ;
			MyApp.config.save(a) ;
			confirmOrRun(a, () -> reapplyFontSettings(a));
		} catch (Exception ex) {
		}
	}

	/**
	 * Passes hasAlternative as true, so a path that cannot be loaded yields null and the caller
	 * can pick its own fallback.
	 */
	public static Typeface loadUserTypeface(final String path) {
		return loadTypeface(path, true);
	}
	/**
	 * Returns null for an empty path, a missing file or a file Typeface cannot read, unless
	 * hasAlternative is false, in which case the default typeface is used instead. A null path
	 * throws at isEmpty and lands in the outer catch, so it returns null even with hasAlternative
	 * false.
	 */
	public static Typeface loadTypeface(final String path, boolean hasAlternative) {
		try {
			Typeface typeface = null;
			if (!path.isEmpty()) {
				File file = new File(path);
				if (file.exists()) {
					try {
						typeface = Typeface.createFromFile(file);
					} catch (Exception ex) {
					}
				}
			}

			if(!hasAlternative && typeface == null) {
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			}

			return typeface ;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Passes no path, so FONT_USER resolves to null here; refresh only asks for the built-in
	 * families.
	 */
	private Typeface resolveTypeface(final AppCompatActivity a, final FontFamily name) {
		return createTypeface(a, name, null);
	}

	/**
	 * Maps a family to a Typeface. SYSTEM and any unlisted value fall to the default face, FONT_3
	 * loads the bundled asset, and FONT_USER loads the given file. Returns null for FONT_USER
	 * without a path, for a null name (the switch throws), or when loading fails.
	 */
	public static Typeface createTypeface(final AppCompatActivity a, final FontFamily name, final String path) {
		try {
			Typeface typeface = null;
			switch (name) {
			case SERIF:
				typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
				break;
			case SANS_SERIF:
				typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
				break;
			case MONOSPACE:
				typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
				break;
			case FONT_3:
				typeface = Typeface.createFromAsset(a.getAssets(), "font/ridibatang.otf");
				break;
			case FONT_USER:
				if (path != null && !path.isEmpty()) {
					typeface = loadUserTypeface(path);
				}
				break;
			default:
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				break;
			}
			return typeface;
		} catch (Exception ex) {
		}
		return null;
	}

	// Returns true when the font embedded in the open EPUB was used instead of the requested one.
	public static boolean applyFontAndNotify(final AppCompatActivity a, final FontFamily name, final String path, final SettingsListener payload) {
		// res stays false unless the EPUB branch substitutes its font. nameT and pathT are working
		// copies, so the caller's arguments never change.
		boolean res = false;
		FontFamily nameT = name;
		// Normalising null to "" lets the later isEmpty checks run without a null test.
		String pathT = path == null ? "" : path;
		try {
			boolean needDefault = false;
			{
				if(MyApp.config.isEpubFontOn() && FileBrowser.getProgressDialog().loaded && !FileBrowser.getProgressDialog().getFontPath().isEmpty()) {
					// The validity check runs on the path passed in. Only after it passes is that
					// path replaced by the embedded font's path. If the check fails, the
					// open book's font path is cleared.
					if(FileUtils.isValidFile(a, pathT) || EpubLoader.cacheCurrentFont(a, pathT)) {
						// From here on, the font is treated as a user font whose file is the
						// book's embedded font, whatever family was asked for.
						nameT = FontFamily.FONT_USER ;
						pathT = FileBrowser.getProgressDialog().getFontPath() ;
						needDefault = true;
						res = true;
						FileBrowser.getProgressDialog().setFont(a, pathT) ;
					} else {
						// Clearing the book's font path means the EPUB condition on the next call
						// is false until a font is set again.
						FileBrowser.getProgressDialog().setFont(a, "") ;
					}
				}
			}
			
			// A user font with no file cannot be built, so the saved family is used instead. If
			// that is also FONT_USER, SYSTEM is used. Example: a saved SERIF with an empty path
			// gives SERIF.
			if (nameT == FontFamily.FONT_USER && pathT.isEmpty()) {
				nameT = MyApp.config.getFontName();
				if (nameT == FontFamily.FONT_USER) {
					nameT = FontFamily.SYSTEM;
				}
			}

			String nameStS = nameT.key();
			// Uses the platform bit values, so bold gives 1, italic gives 2 and both give 3.
			int style = (MyApp.config.isFontBold() ? android.graphics.Typeface.BOLD : 0) | (MyApp.config.isFontItalic() ? android.graphics.Typeface.ITALIC : 0);

			// name#style#shadow, plus #path for a user font
			String fontPath = nameStS + "#" + style + "#" + (MyApp.config.isFontShadow() ? 1 : 0);
			// Example: a bold italic user font with shadow at /f.ttf gives key + "#3#1#/f.ttf"; a
			// non-user family stops after the shadow digit.
			if (nameT == FontFamily.FONT_USER) {
				fontPath += "#" + pathT;
			}
			Typeface typeface = createTypeface(a, nameT, pathT);

			// Nothing is reported when the typeface could not be built, but res is still returned.
			// loadFont runs only when the EPUB font was substituted, and before the listener hears
			// of it.
			if(payload != null && typeface != null) {
				if(needDefault)
					FileBrowser.getProgressDialog().loadFont(a, FileBrowser.getProgressDialog(), pathT);
				payload.onFontSpecChanged(fontPath);
				payload.onTypefaceChanged(typeface, style);
			}
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * With an EPUB font active and loaded, the listener can be notified twice. The first call uses
	 * the book's font as FONT_USER, and the second uses the saved family with that same path,
	 * which the EPUB check in applyFontAndNotify can substitute again.
	 */
	public static void applyCurrentFont(final AppCompatActivity a, final SettingsListener payload) {
		try {
			FontFamily name = MyApp.config.getFontName();
			// Starts from the saved user font file; it is replaced only when the book's font is in
			// use.
			String path = MyApp.config.getUserFontName();
			if(MyApp.config.isEpubFontOn() && FileBrowser.getProgressDialog().loaded && !FileBrowser.getProgressDialog().getFontPath().isEmpty()) {
				path = FileBrowser.getProgressDialog().getFontPath() ;
				applyFontAndNotify(a, FontFamily.FONT_USER, path, payload);
			}
			
			applyFontAndNotify(a, name, path, payload);
		} catch (Exception ex) {
		}
	}

	/**
	 * The path is put into the config before the gate check. A non-empty path then needs
	 * FeatureGate.ensureAccess. When access is refused, this method neither saves the config nor
	 * switches the family nor reapplies the font. An empty path keeps the current family but still
	 * saves and reapplies.
	 */
	public static void setUserFontPath(final AppCompatActivity a, final String path, final SettingsListener payload) {
		MyApp.config.setUserFontName(path);
		if (path == null || path.isEmpty() || FeatureGate.ensureAccess(a)) {
			String current = MyApp.config.getUserFontName();
			if (current != null && !current.isEmpty())
				MyApp.config.setFontName(FontFamily.FONT_USER);
			MyApp.config.save(a);
			applyCurrentFont(a, payload);
		}
	}

	/**
	 * Adds diff without clamping or rounding, unlike changeFontSize, then saves and reports.
	 */
	public static void adjustFontSize(final AppCompatActivity a, final float diff, final SettingsListener payload) {
		try {
			MyApp.config.setFontSize(MyApp.config.getFontSize() + diff);
			MyApp.config.save(a);
			if(payload != null) payload.onFontSizeChanged();
		} catch (Exception ex) {
		}
	}
	/**
	 * Uses a fixed 0.5 step whatever the unit switch says.
	 */
	public static void adjustFontSizeStep(final AppCompatActivity base, final boolean increase, final SettingsListener payload) {
		float diff = increase ? 0.5f : -0.5f ;
		try {
			adjustFontSize(base, diff, payload);
		} catch (Exception ex) {
		}
	}
	/**
	 * Clamps to -50..200, or to -20..200 on small screens. Example: 190 plus 20 is stored as 200.
	 * It saves and notifies even when clamping leaves the value as it was.
	 */
	public static void adjustLineSpacing(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			final int MIN = !AppUtils.isSmallScreen() ? -50 : -20 ;
			final int MAX = 200 ;
			int linehm = MyApp.config.getLineSpacing() + diff ;
			if(linehm > MAX)
				linehm = MAX ;
			if(linehm < MIN)
				linehm = MIN ;
			MyApp.config.setLineSpacing(linehm);
			MyApp.config.save(a);
			
			if(payload != null) payload.onLineSpacingChanged() ;
		} catch(Exception ex) {}
	}
	/**
	 * No clamping, so repeated presses can move the spacing without bound.
	 */
	public static void adjustCharSpace(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			MyApp.config.setCharSpace(MyApp.config.getCharSpace() + diff);
			MyApp.config.save(a);
			
			if(payload != null) payload.onCharSpaceChanged() ;
		} catch(Exception ex) {}
	}
	/**
	 * Clamps to 0..500 and returns early when the clamped value equals the stored one, so there is
	 * no save and no notification. Example: 480 plus 50 becomes 500, and a further press at 500
	 * does nothing.
	 */
	public static void adjustMarginBottom(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			int res = MyApp.config.getMarginBottom() + diff ;
			if(res < 0) res = 0 ;
			if(res > 500) res = 500 ;
			if(MyApp.config.getMarginBottom() == res)
				return ;
			MyApp.config.setMarginBottom(res);
			MyApp.config.save(a);

			if(payload != null) payload.onMarginBottomChanged() ;
		} catch(Exception ex) {}
	}
	/**
	 * Same 0..500 clamp and no-change early return as the bottom margin; this is the left or
	 * shared margin, depending on the margin mode.
	 */
	public static void adjustMarginWidth(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			int res = MyApp.config.getMarginWidth() + diff ;
			if(res < 0) res = 0 ;
			if(res > 500) res = 500 ;
			if(MyApp.config.getMarginWidth() == res)
				return ;

			MyApp.config.setMarginWidth(res);
			MyApp.config.save(a);

			if(payload != null) payload.onMarginWidthChanged() ;
		} catch(Exception ex) {}
	}
	/**
	 * Right margin, used when the margin mode keeps separate left and right values; same clamp and
	 * early return.
	 */
	public static void adjustMarginRight(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			int res = MyApp.config.getMarginRight() + diff ;
			if(res < 0) res = 0 ;
			if(res > 500) res = 500 ;
			if(MyApp.config.getMarginRight() == res)
				return ;

			MyApp.config.setMarginRight(res);
			MyApp.config.save(a);

			if(payload != null) payload.onMarginRightChanged() ;
		} catch(Exception ex) {}
	}
	/**
	 * Same 0..500 clamp and no-change early return as the other single-margin helpers.
	 */
	public static void adjustMarginTop(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			int res = MyApp.config.getMarginTop() + diff ;
			if(res < 0) res = 0 ;
			if(res > 500) res = 500 ;
			if(MyApp.config.getMarginTop() == res)
				return ;

			MyApp.config.setMarginTop(res);
			MyApp.config.save(a);

			if(payload != null) payload.onMarginTopChanged() ;
		} catch(Exception ex) {}
	}

	/**
	 * Moves both vertical margins by diff without clamping, saves once and sends one combined
	 * notification.
	 */
	public static void adjustMarginTopAndBottom(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			{
				int res = MyApp.config.getMarginTop() + diff ;
				MyApp.config.setMarginTop(res);
			}
			{
				int res = MyApp.config.getMarginBottom() + diff ;
				MyApp.config.setMarginBottom(res);
			}
			MyApp.config.save(a);

			if(payload != null) payload.onVerticalMarginsChanged() ;
		} catch(Exception ex) {}
	}
	/**
	 * Moves the width and right margins together without the 0..500 clamp, with one save and one
	 * combined notification.
	 */
	public static void adjustMarginWidthAndRight(final AppCompatActivity a, final int diff, final SettingsListener payload) {
		try {
			{
				int res = MyApp.config.getMarginWidth() + diff ;
				MyApp.config.setMarginWidth(res);
			}
			{
				int res = MyApp.config.getMarginRight() + diff ;
				MyApp.config.setMarginRight(res);
			}
			MyApp.config.save(a);

			if(payload != null) payload.onHorizontalMarginsChanged() ;
		} catch(Exception ex) {}
	}

	/**
	 * Callbacks the viewer implements to react to each kind of change. onFontSpecChanged receives
	 * the spec string built by applyFontAndNotify, and onTypefaceChanged receives the typeface
	 * with its bold and italic bits.
	 */
	public static abstract class SettingsListener extends SettingsPanelBase.Callback {
		public abstract void onTextOffsetChanged() ;

		public abstract void onFontSizeChanged() ;
		public abstract void onLineSpacingChanged() ;
		public abstract void onMarginBottomChanged() ;
		public abstract void onMarginWidthChanged() ;
		public abstract void onHorizontalMarginsChanged() ;
		public abstract void onMarginRightChanged() ;
		public abstract void onMarginModeChanged() ;
		public abstract void onMarginTopChanged() ;
		public abstract void onVerticalMarginsChanged() ;
		public abstract void onTextIndentChanged() ;

		public abstract void onCharSpaceChanged() ;
		public abstract void onFontSpecChanged(String path) ;
		public abstract void onTypefaceChanged(Typeface customTypeface, int customStyle) ;
	}

	private final float floatStepSmall;
	private final float floatStepLarge;
	private final int intStepLarge;
	/**
	 * Handed to every static helper these instance methods call, and notified directly by
	 * changeTextOffset, changeFontSize and changeTextIndent.
	 */
	private final SettingsListener listener;

	/**
	 * refresh runs after the adjustment so the label shows the new percentage.
	 */
	public void changeCharSpace(final AppCompatActivity a, final int diff) {
		try {
			adjustCharSpace(a, diff, listener);
			refresh(a);
		} catch (Exception ex) {
		}
	}
	public void increaseCharSpace(final AppCompatActivity a) {
		changeCharSpace(a, 1);
	}
	public void decreaseCharSpace(final AppCompatActivity a) {
		changeCharSpace(a, -1);
	}
	/**
	 * Text offset moves in steps of 5 with no clamp.
	 */
	public void decreaseTextOffset(final AppCompatActivity a) {
		changeTextOffset(a, -5);
	}
	public void increaseTextOffset(final AppCompatActivity a) {
		changeTextOffset(a, 5);
	}
	/**
	 * Step sizes come from getFloatStep, so the font-unit switch decides how far one press moves.
	 */
	public void decreaseFontSizeLarge(final AppCompatActivity a) {
		changeFontSize(a, -getFloatStep(true));
	}
	public void decreaseFontSize(final AppCompatActivity a) {
		changeFontSize(a, -getFloatStep(false));
	}
	public void increaseFontSize(final AppCompatActivity a) {
		changeFontSize(a, getFloatStep(false));
	}
	public void increaseFontSizeLarge(final AppCompatActivity a) {
		changeFontSize(a, getFloatStep(true));
	}
	/**
	 * Margin buttons move by 5, or by 50 for the large variants, and the static helper clamps the
	 * result to 0..500.
	 */
	public void decreaseMarginWidthLarge(final AppCompatActivity a) {
		changeMarginWidth(a, -50);
	}
	public void decreaseMarginWidth(final AppCompatActivity a) {
		changeMarginWidth(a, -5);
	}
	public void increaseMarginWidth(final AppCompatActivity a) {
		changeMarginWidth(a, 5);
	}
	public void increaseMarginWidthLarge(final AppCompatActivity a) {
		changeMarginWidth(a, 50);
	}
	public void decreaseMarginRightLarge(final AppCompatActivity a) {
		changeMarginRight(a, -50);
	}
	public void decreaseMarginRight(final AppCompatActivity a) {
		changeMarginRight(a, -5);
	}
	public void increaseMarginRight(final AppCompatActivity a) {
		changeMarginRight(a, 5);
	}
	public void increaseMarginRightLarge(final AppCompatActivity a) {
		changeMarginRight(a, 50);
	}
	public void decreaseMarginTop(final AppCompatActivity a) {
		changeMarginTop(a, -5);
	}
	public void decreaseMarginTopLarge(final AppCompatActivity a) {
		changeMarginTop(a, -50);
	}
	public void increaseMarginTop(final AppCompatActivity a) {
		changeMarginTop(a, 5);
	}
	public void increaseMarginTopLarge(final AppCompatActivity a) {
		changeMarginTop(a, 50);
	}
	public void decreaseMarginBottom(final AppCompatActivity a) {
		changeMarginBottom(a, -5);
	}
	public void increaseMarginBottom(final AppCompatActivity a) {
		changeMarginBottom(a, 5);
	}
	public void decreaseMarginBottomLarge(final AppCompatActivity a) {
		changeMarginBottom(a, -50);
	}
	public void increaseMarginBottomLarge(final AppCompatActivity a) {
		changeMarginBottom(a, 50);
	}
	/**
	 * Indent moves by 5 or 50 with no clamp.
	 */
	public void decreaseTextIndent(final AppCompatActivity a) {
		changeTextIndent(a, -5);
	}
	public void decreaseTextIndentLarge(final AppCompatActivity a) {
		changeTextIndent(a, -50);
	}
	public void increaseTextIndent(final AppCompatActivity a) {
		changeTextIndent(a, 5);
	}
	public void increaseTextIndentLarge(final AppCompatActivity a) {
		changeTextIndent(a, 50);
	}
	
	/**
	 * Line-spacing steps come from getIntStep, so the line-space unit switch sets the small step.
	 */
	public void decreaseLineSpacingLarge(final AppCompatActivity a) {
		changeLineSpacing(a, -getIntStep(true));
	}
	public void decreaseLineSpacing(final AppCompatActivity a) {
		changeLineSpacing(a, -getIntStep(false));
	}
	public void increaseLineSpacing(final AppCompatActivity a) {
		changeLineSpacing(a, getIntStep(false));
	}
	public void increaseLineSpacingLarge(final AppCompatActivity a) {
		changeLineSpacing(a, getIntStep(true));
	}
	
	/**
	 * Opens the font list dialog with autoStartEnabled cleared, and runs onDone only when the
	 * dialog reports a change. The flag is restored here only when building or showing the dialog
	 * throws.
	 */
	public static void showConfirmThenRun(final AppCompatActivity a, final boolean isBonus, final Runnable onDone) {
		try {
			actViewText.autoStartEnabled = false;
			FontListDialog dlg = new FontListDialog(a, isBonus, new FontListDialog.Callback() {
				@Override
				public boolean onChanged(FontListDialog source, boolean changed) {
					try {
						// Returning true reports the change as handled; an unchanged result
						// returns false without running onDone.
						if (changed) {
							try {
								if(onDone != null)
									onDone.run();
							} catch(Exception ex) {}
							return true;
						}
					} catch(Exception ex) {}
					return false;
				}
			});
			dlg.showDialog();
		} catch (Exception ex) {
			actViewText.autoStartEnabled = true;
		}
	}

	// With an EPUB font active, asks first; the change is applied once the dialog is dismissed.
	public void confirmOrRun(final AppCompatActivity a, final Runnable runT) {
		// A null runnable means there is nothing to apply, so no dialog is shown.
		if(runT == null)
			return ;
		
		try {
			// The prompt applies only when EPUB fonts are enabled and the current default file
			// type is EPUB; otherwise the change applies at once.
			final boolean flg = MyApp.config.isEpubFontOn() && BaseEzView.getDefaultFileType() == FileType.EPUB ;
			if(!flg) {
				runT.run();
				return ;
			}

			if(FileBrowser.getProgressDialog().loaded) {
				
				AlertDialog.Builder ad = ThemeUtils.createDialogBuilder(a);
				ad.setMessage(R.string.titleTemp)
						.setPositiveButton(R.string.yes, (DialogInterface dlg, int v) -> {
							try {
								MyApp.config.setEpubFontConfirm(false);
								MyApp.config.save(a);
							} catch (Exception ex) {
							}
						})
						.setNegativeButton(R.string.no, (DialogInterface dlg, int v) -> {
						})
						.setOnDismissListener((dlg) -> {
							try {
								runT.run();
							} catch (Exception ex) {
							}
						});
				ThemeUtils.showDialog(a, ad);
				
			} else {
				// A book that is not loaded yet has no embedded font to conflict with, so the
				// change runs without asking.
				runT.run();
			}
		} catch(Exception ex) {}
	}

	@Override
	public void refresh(final AppCompatActivity a) {
		try { // 1) Font size
			SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.top_chk_e);
			if(chk != null)
				chk.setChecked(MyApp.config.isFontUnitType());
			chk = (SwitchCompat)rootView.findViewById(R.id.ppon_btn_d);
			if(chk != null)
				chk.setChecked(MyApp.config.getLineSpaceUnitType());

			{
				TextView tv = (TextView)rootView.findViewById(R.id.popup_top_text_font_size);
				if(tv != null) {
					float VALUE = MyApp.config.getFontSize() ;
					String TEXT = String.valueOf(VALUE) ;
					// Removes a trailing ".0" and marks positive values with "+". Example: 2.0
					// gives "2.0" and then "+2", -1.0 gives "-1", 1.5 gives "+1.5", and 0.0 gives
					// "0" with no sign.
					int pos = TEXT.indexOf(".0") ;
					if(pos > 0)
						TEXT = TextUtils2.substringSafe(TEXT, 0, pos) ;
					if(VALUE > 0)
						TEXT = "+" + TEXT ;
					AppUtils.setText(tv, TEXT);
				}
			}
		} catch (Exception ex) {
		}
		try { // 2) Space - Line, Margin
			{
				TextView tv = (TextView)rootView.findViewById(R.id.popup_R2_T1_value);
				if(tv != null)
					AppUtils.setText(tv, MyApp.config.getLineSpacing() +  "%");
			}
			{
				SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.top_chk_f);
				if(chk != null)
					chk.setChecked(MyApp.config.isMarginWidthSame());
				// Keeps the right-margin row in step with the margin mode, in the same way as
				// onOptionFToggled.
				AppUtils.toggleGone(rootView.findViewById(R.id.top_lay_mgj), !MyApp.config.isMarginWidthSame());

				{
					TextView tv = (TextView)rootView.findViewById(R.id.left_text_margin_width);
					if(tv != null)
						AppUtils.setText(tv, String.valueOf(MyApp.config.getMarginWidth()));
				}
				{
					TextView tv = (TextView)rootView.findViewById(R.id.left_text_margin_width_right);
					if(tv != null)
						AppUtils.setText(tv, String.valueOf(MyApp.config.getMarginRight()));
				}
				{
					TextView tv = (TextView)rootView.findViewById(R.id.top_text_margin_top);
					if(tv != null)
						AppUtils.setText(tv, String.valueOf(MyApp.config.getMarginTop()));
				}
				{
					TextView tv = (TextView)rootView.findViewById(R.id.top_text_margin_bottom);
					if(tv != null)
						AppUtils.setText(tv, String.valueOf(MyApp.config.getMarginBottom()));
				}
			}
			
			{
				TextView tv = (TextView)rootView.findViewById(R.id.popup_R2_T3_value);
				if(tv != null)
					AppUtils.setText(tv, MyApp.config.getCharSpace() +  "%");
			}
			{
				TextView tv = (TextView)rootView.findViewById(R.id.popup_R1_T5_hange);
				if(tv != null)
					AppUtils.setText(tv, MyApp.config.getTextOffset() + "%");
			}
			{
				TextView tv = (TextView)rootView.findViewById(R.id.popup_R1_T6_value);
				if(tv != null)
					AppUtils.setText(tv, MyApp.config.getIndentSize() + "%");
			}
		} catch (Exception ex) {
		}
		try { // 3) Font
			SwitchCompat chk = (SwitchCompat)rootView.findViewById(R.id.popup_R2_T2_chk_a);
			if(chk != null)
				chk.setChecked(MyApp.config.isFontBold());
			chk = (SwitchCompat)rootView.findViewById(R.id.popup_R2_T2_chk_b);
			if(chk != null)
				chk.setChecked(MyApp.config.isFontShadow());
			chk = (SwitchCompat)rootView.findViewById(R.id.popup_R2_T2_chk_c);
			if(chk != null)
				chk.setChecked(MyApp.config.isFontItalic());

			{
				RadioButton but1 = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_1);
				RadioButton but2 = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_2);
				RadioButton but3 = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_3);
				RadioButton but4 = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_4);
				RadioButton but5 = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_5);
				RadioButton but6 = (RadioButton) rootView.findViewById(R.id.font_RBS_popup_T1_6);
				FontFamily name = MyApp.config.getFontName();
				// Starts on the first button, so a family not listed in the switch leaves the
				// system choice checked.
				RadioButton current = but1 ;
				switch (name) {
					case SYSTEM:
						current = but1;
						break;
					case SERIF:
						current = but2;
						break;
					case SANS_SERIF:
						current = but3;
						break;
					case MONOSPACE:
						current = but4;
						break;
					case FONT_3:
						current = but5;
						break;
					case FONT_USER:
						current = but6 ;
						break;
				}
				if(current != null)
					current.setChecked(true) ;

				// Each radio button is drawn in its own face, in a separate try so one failure
				// leaves the others styled.
				Typeface typeface = null;
				try {
					typeface = resolveTypeface(a, FontFamily.SYSTEM);
					if(but1 != null && typeface != null)
						but1.setTypeface(typeface, Typeface.NORMAL);
				} catch (Exception e2) {
				}

				try {
					typeface = resolveTypeface(a, FontFamily.SERIF);
					if(but2 != null && typeface != null)
						but2.setTypeface(typeface, Typeface.NORMAL);
				} catch (Exception e3) {
				}

				try {
					typeface = resolveTypeface(a, FontFamily.SANS_SERIF);
					if(but3 != null && typeface != null)
						but3.setTypeface(typeface, Typeface.NORMAL);
				} catch (Exception e4) {
				}

				try {
					typeface = resolveTypeface(a, FontFamily.MONOSPACE);
					if(but4 != null && typeface != null)
						but4.setTypeface(typeface, Typeface.NORMAL);
				} catch (Exception e5) {
				}

				// The bundled asset is loaded outside the inner tries, so a failure here ends in
				// the outer catch; it is the last step, so nothing is skipped.
				typeface = Typeface.createFromAsset(a.getAssets(), "font/ridibatang.otf");
				if(but5 != null && typeface != null)
					but5.setTypeface(typeface, Typeface.NORMAL);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void applyVisibility(final AppCompatActivity a) {
		try {
			refresh(a) ;
		} catch (Exception ex) {
		}
	}

	/**
	 * No clamp; refresh comes before the listener so the label already shows the new value when
	 * the viewer reacts.
	 */
	public void changeTextOffset(final AppCompatActivity a, final int diff) {
		try {
			MyApp.config.setTextOffset(MyApp.config.getTextOffset() + diff);
			MyApp.config.save(a);
			refresh(a) ;

			if(listener != null) listener.onTextOffsetChanged() ;
		} catch(Exception ex) {}
	}
	public void changeFontSize(final AppCompatActivity a, final float diff) {
		try {
			float res = MyApp.config.getFontSize() ;
			float add = diff ;
			res = res + add ;
			// Rounds down to one decimal, and the added 0.01 absorbs float error. Example: 0.29999
			// times 10 plus 0.01 is about 3.01, which floors to 3 and gives 0.3. For -0.40000004
			// the result is -3.99, which floors to -4 and gives -0.4.
			res = (float)Math.floor(res * 10 + 0.01f) / 10f ;
			MyApp.config.setFontSize(res);
			MyApp.config.save(a);
			refresh(a) ;

			if(listener != null) listener.onFontSizeChanged() ;
		} catch(Exception ex) {}
	}
	/**
	 * This adjusts the margin width through adjustMarginWidth.
	 * refreshValues runs even when the clamp left the value unchanged.
	 */
	public void changeMarginWidth(final AppCompatActivity a, final int diff) {
		try {
			// The listener hears of the change only when the clamped value differs; see
			// adjustMarginWidth.
			adjustMarginWidth(a, diff, listener);
			refresh(a) ;
		} catch(Exception ex) {}
	}

	public void changeMarginRight(final AppCompatActivity a, final int diff) {
		try {
			adjustMarginRight(a, diff, listener);
			refresh(a) ;
		} catch(Exception ex) {}
	}
	
	public void changeMarginTop(final AppCompatActivity a, final int diff) {
		try {
			adjustMarginTop(a, diff, listener);
			refresh(a) ;
		} catch(Exception ex) {}
	}
	public void changeMarginBottom(final AppCompatActivity a, final int diff) {
		try {
			adjustMarginBottom(a, diff, listener);
			refresh(a) ;
		} catch(Exception ex) {}
	}
	public void changeTextIndent(final AppCompatActivity a, final int diff) {
		try {
			MyApp.config.setIndentSize(MyApp.config.getIndentSize() + diff);
			MyApp.config.save(a);
			refresh(a) ;

			if(listener != null) listener.onTextIndentChanged() ;
		} catch(Exception ex) {}

	}

	public void changeLineSpacing(final AppCompatActivity a, final int diff) {
		try {
			// Clamping and notification happen in adjustLineSpacing; this only adds the label
			// update.
			adjustLineSpacing(a, diff, listener);
			refresh(a) ;
		} catch(Exception ex) {}
	}

	public void applyFontNoCallback(final AppCompatActivity a) {
		applyFontThenRun(a, null);
	}

	public void applyFontThenRun(final AppCompatActivity a, final Runnable after) {
		// readerMode is passed as the dialog's isBonus flag.
		showConfirmThenRun(a, readerMode, after);
	}

	public void reapplyFontSettings(final AppCompatActivity a) {
		// Rebuilds the typeface from the saved settings and reports it to this panel's listener.
		applyCurrentFont(a, listener);
	}

	public void setFontPathAndApply(final AppCompatActivity a, final String path) {
		// Subject to the same access gate as setUserFontPath, so the font may not change even
		// though the config holds the path.
		setUserFontPath(a, path, listener);
	}

	/** The saved font settings are applied to the listener again (the book's own font only where it is on and loaded). */
	public static void saveStateTo(androidx.appcompat.app.AppCompatActivity activity, SettingsListener listener) {
		applyCurrentFont(activity, listener);
	}

	/** After the page settings changed, the current font is applied again and the listener told. */
	public static void applyPageSettings(final AppCompatActivity a, final SettingsListener payload) {
		applyCurrentFont(a, payload);
	}

}
