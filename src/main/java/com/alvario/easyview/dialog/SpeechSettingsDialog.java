/*
 * Builds a settings screen for text-to-speech. The constructor looks up each control in the
 * layout, fills it from the shared MyApp.controller settings and wires a click or seek handler.
 * Each handler writes the new value to the controller, calls save, redraws its label and then
 * tells the SettingsListener given by the caller. List choices go through small picker listener
 * classes that call back into this dialog for its listener, language lists and static label
 * helpers. A TextToSpeech instance is created at construction to list engine languages, and it is
 * shut down when the dialog is dismissed.
 */
package com.alvario.easyview.dialog;

import app.text.AttributeMap;

import app.viewer.option.HanjaMode;
import app.viewer.option.PauseMark;
import app.viewer.option.VerticalAlign;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.IntentLauncher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.viewer.FeatureGate;
import app.viewer.SystemBarUtils;

import speech.TtsManager;

import textutil.TextUtils2;

import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SpeechSettingsDialog extends BaseDialog2
{

	/**
	 * The caller's callbacks, which may be null. showSpeedChooser, showPitchChooser,
	 * showGenderChooser, showMethodPicker, showTtsStyleChooser, showColorChooser and
	 * showReadLanguagePicker return when it is null, so their picker listeners call it without a
	 * check.
	 */
	private final SettingsListener listener;
	/**
	 * The same object as this; it is passed to the listener as the dialog argument in
	 * onTtsSettingsResult and onDialogDismissed.
	 */
	private final SpeechSettingsDialog self = this;

	/**
	 * After loadLanguageLists has run, this list is parallel to languageLabels: entry i is the
	 * code for label i, and index 0 is normally the blank entry. While the lists are being built,
	 * it briefly holds the engine codes found.
	 */
	private final List languageCodes = new ArrayList<>();  // "en", "ko" 등의 언어 코드
	/**
	 * Codes from the tts_languages array with a blank first entry added; null until the first
	 * load.
	 */
	private List languageNames = null;
	/**
	 * Display strings for the language picker. Null means the lists must be built again; onTtsInit
	 * sets it so.
	 */
	private String[] languageLabels = null;
	/**
	 * Code of the chosen voice language. Empty means the controller's stored language is taken on
	 * the next load.
	 */
	private String selectedLanguage = "";

	private static final ThemeStyle DEFAULT_THEME = ThemeStyle.DARK_FULL;

	public SpeechSettingsDialog(AppCompatActivity activity, boolean selectTtsEngine, SettingsListener listener)
	{
		super(activity, R.layout.dialog_speech_settings, R.id.speechSettingsRoot, DEFAULT_THEME, true, false);
		this.listener = listener;

		try
		{
			// TextToSpeech starts up asynchronously and then calls onTtsInit. If creating it
			// throws, tts stays null and the language list comes from the resource array alone.
			tts = new TextToSpeech(activity, (int status) -> 
			{
				onTtsInit(status);
			});
		}
		catch (Exception e)
		{

		}

		// Every control is looked up by id and may be missing from the layout, so each block below
		// is guarded by a null check and skipped when its views are absent.
		View closeButton = getRootView().findViewById(R.id.closeButton);
		if (closeButton != null)
			closeButton.setOnClickListener((View view) -> 
			{
				onCloseClicked(view);
			});
		TextView download = getRootView().findViewById(R.id.tvDownload);
		if (download != null)
			download.setOnClickListener((View view) -> 
			{
				openTtsSettings(activity, view);
			});

		View trLabel = (TextView) getRootView().findViewById(R.id.tvAbout);
		View reg1Label = (TextView) getRootView().findViewById(R.id.tvFreeVoice);
		View regLabel = (TextView) getRootView().findViewById(R.id.tvAdvTitle);
		View reg1View = getRootView().findViewById(R.id.registerFreeVoice);
		View regView = getRootView().findViewById(R.id.register);
		// Both register panels start hidden. A click on any of the three labels flips each panel
		// through toggleViewsVisibility.
		AppUtils.hideView(reg1View);
		AppUtils.hideView(regView);

		View.OnClickListener toggleRegView = (View view) -> 
		{
			toggleViewsVisibility(reg1View, regView, view);
		};
		if (trLabel != null)
			trLabel.setOnClickListener(toggleRegView);
		if (reg1Label != null)
			reg1Label.setOnClickListener(toggleRegView);
		if (regLabel != null)
			regLabel.setOnClickListener(toggleRegView);

		final TextView tvResetSpeed = getRootView().findViewById(R.id.tvSpeed);
		final AppCompatSeekBar sbSpeed = getRootView().findViewById(R.id.seekBarSpeed);

		if (tvResetSpeed != null)
		{
			AppUtils.setTooltipFromResource(tvResetSpeed, R.string.reset);
			tvResetSpeed.setOnClickListener((View view) -> 
			{
				resetRate(activity, tvResetSpeed, sbSpeed, view);
			});
		}

		if (sbSpeed != null)
		{
			// 45 steps with value = progress * 10 + 50 (see setSpeedStep) give speeds from 50 at
			// progress 0 to 500 at progress 45.
			sbSpeed.setMax(45);
			int speedPercent = MyApp.controller.getTtsSpeed();
			updateSpeedLabel(tvResetSpeed, null, speedPercent);


			// The inverse mapping uses integer division: 100 gives step 5, 155 gives 10, 35 gives
			// -1, which is clamped to 0. Off-grid values round down on the bar, but the label
			// shows the stored value.
			int step = ((speedPercent - 50) / 10);
			if (step < 0)
				step = 0;

			sbSpeed.setProgress(step);

			sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{

				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{

				}

				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean arg2)
				{
					// Only user drags are applied here. setProgress calls from the reset and +/-
					// handlers arrive with fromUser false, and those handlers apply the value
					// themselves, so it is saved once.
					if (!arg2)
						return;

					try
					{
						setSpeedStep(activity, tvResetSpeed, progress);
					}
					catch (Exception e)
					{
					}
				}
			});
		}

		View tvSpeedDec = getRootView().findViewById(R.id.tvSpeedDec);
		View tvSpeedInc = getRootView().findViewById(R.id.tvSpeedInc);
		// The +/- buttons are wired only with the bar, since they read and move its progress.
		if (tvSpeedDec != null && sbSpeed != null)
			tvSpeedDec.setOnClickListener((View view) -> 
			{
				decreaseSpeed(sbSpeed, activity, tvResetSpeed, view);
			});

		if (tvSpeedInc != null && sbSpeed != null)
			tvSpeedInc.setOnClickListener((View view) -> 
			{
				increaseSpeed(sbSpeed, activity, tvResetSpeed, view);
			});

		final TextView tvReset = getRootView().findViewById(R.id.tvVolume);
		final AppCompatSeekBar sbVolume = getRootView().findViewById(R.id.seekBarVolume);

		if (tvReset != null)
		{
			AppUtils.setTooltipFromResource(tvReset, R.string.reset);
			tvReset.setOnClickListener((View view) -> 
			{
				resetVolume(activity, tvReset, sbVolume, view);
			});
		}
		if (sbVolume != null)
		{
			// 15 steps with the same progress * 10 + 50 mapping give volumes from 50 to 200.
			sbVolume.setMax(15);
			int volumePercent = MyApp.controller.getTtsVolume();
			// For example, a stored 100 gives step 5; values under 60 give 0 after the clamp.
			int step = ((volumePercent - 50) / 10);
			if (step < 0)
				step = 0;

			sbVolume.setProgress(step);
			updateVolumeLabel(tvReset, null, volumePercent);

			sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{

				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{

				}

				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean arg2)
				{
					if (!arg2)
						return;

					try
					{
						setVolumeStep(activity, tvReset, progress);
					}
					catch (Exception e)
					{
					}
				}
			});
		}

		View tvVolDec = getRootView().findViewById(R.id.tvVolDec);
		View tvVolInc = getRootView().findViewById(R.id.tvVolInc);
		if (tvVolDec != null && sbVolume != null)
			tvVolDec.setOnClickListener((View view) -> 
			{
				decreaseVolume(sbVolume, activity, tvReset, view);
			});

		if (tvVolInc != null && sbVolume != null)
			tvVolInc.setOnClickListener((View view) -> 
			{
				increaseVolume(sbVolume, activity, tvReset, view);
			});

		final TextView tvRateText = getRootView().findViewById(R.id.rateText);
		final TextView tvRate = getRootView().findViewById(R.id.rate);
		if (tvRateText != null && tvRate != null)
		{

			// The rate label shows the controller's stored rate; clicking either view opens the
			// speed_list chooser.
			updateRateLabel(activity, tvRate, MyApp.controller.getTtsRate());
			View.OnClickListener myListener = (View view) -> 
			{
				showSpeedChooser(activity, tvRate, view);
			};
			tvRate.setOnClickListener(myListener);
			tvRateText.setOnClickListener(myListener);
		}

		final TextView tvPitchText = getRootView().findViewById(R.id.pitchText);
		final TextView tvPitch = getRootView().findViewById(R.id.pitch);
		if (tvPitchText != null && tvPitch != null)
		{
			updatePitchLabel(activity, tvPitch, MyApp.controller.getTtsPitch());
			View.OnClickListener myListener = (View view) -> 
			{
				showPitchChooser(activity, tvPitch, view);
			};
			tvPitch.setOnClickListener(myListener);
			tvPitchText.setOnClickListener(myListener);
		}


		final TextView tvGenderText = getRootView().findViewById(R.id.genderText);
		final TextView tvGender = getRootView().findViewById(R.id.gender);
		if (tvGenderText != null && tvGender != null)
		{
			updateGenderLabel(activity, tvGender, MyApp.controller.getTtsSplitMode());

			View.OnClickListener myListener = (View view) -> 
			{
				showGenderChooser(activity, tvGender, view);
			};

			tvGender.setOnClickListener(myListener);
			tvGenderText.setOnClickListener(myListener);
		}


		// Each switch starts from its stored flag. Its click handler runs after the toggle, so
		// isChecked already holds the new state to store and save.
		final SwitchCompat bm = getRootView().findViewById(R.id.switchB);
		if (bm != null)
		{
			bm.setChecked(MyApp.controller.isTtsSwitchB());
			bm.setOnClickListener((View view) -> 
			{
				onSwitchBmChanged(bm, activity, view);
			});
		}


		final SwitchCompat ttsDefault = getRootView().findViewById(R.id.switchDefault);
		if (ttsDefault != null)
		{
			// Turning this switch on can be refused by FeatureGate; see onSwitchUseSystemVoice.
			ttsDefault.setChecked(MyApp.controller.isUseSystemVoice());
			ttsDefault.setOnClickListener((View view) -> 
			{
				onSwitchDefaultChanged(activity, view);
			});
		}

		final SwitchCompat p = getRootView().findViewById(R.id.switchP);
		if (p != null)
		{
			p.setChecked(MyApp.controller.isTtsFlag());
			p.setOnClickListener((View view) -> 
			{
				onSwitchPChanged(p, activity, view);
			});
		}

		final SwitchCompat q = getRootView().findViewById(R.id.switchQ);
		if (q != null)
		{
			q.setChecked(MyApp.controller.isTtsSwitchQ());
			q.setOnClickListener((View view) -> 
			{
				onSwitchQChanged(q, activity, view);
			});
		}

		final SwitchCompat r = getRootView().findViewById(R.id.switchR);
		if (r != null)
		{
			r.setChecked(MyApp.controller.isReadAloud());
			r.setOnClickListener((View view) -> 
			{
				onSwitchRChanged(r, activity, view);
			});
		}

		View p2Text = (TextView) getRootView().findViewById(R.id.tvTtsEngine);
		final TextView tvP2Choice = getRootView().findViewById(R.id.p2Choice);

		View.OnClickListener tvP2Listener = (View view) -> 
		{
			showTtsEnginePicker(activity, tvP2Choice, view);
		};

		if (p2Text != null)
		{
			p2Text.setOnClickListener(tvP2Listener);
		}
		if (tvP2Choice != null)
		{
			tvP2Choice.setOnClickListener(tvP2Listener);
		}

		// Shows the tts_engines entry at the stored engine type's index.
		AppUtils.setTextFromArray(activity, tvP2Choice, R.array.tts_engines, MyApp.controller.getTtsEngineType().getIndex());

		final SwitchCompat t = getRootView().findViewById(R.id.switchT);
		if (t != null)
		{
			t.setChecked(MyApp.controller.isSpeakName());
			t.setOnClickListener((View view) -> 
			{
				onSwitchTChanged(t, activity, view);
			});
		}

		final SwitchCompat v = getRootView().findViewById(R.id.switchV);
		if (v != null)
		{
			v.setChecked(MyApp.controller.isPlaybackOption());
			v.setOnClickListener((View view) -> 
			{
				onSwitchVChanged(v, activity, view);
			});
		}

		final SwitchCompat w = getRootView().findViewById(R.id.switchW);
		if (w != null)
		{
			w.setChecked(MyApp.controller.isTtsSwitchW());
			w.setOnClickListener((View view) -> 
			{
				onSwitchWChanged(w, activity, view);
			});
		}

		final SwitchCompat x = getRootView().findViewById(R.id.switchX);
		if (x != null)
		{
			x.setChecked(MyApp.controller.isTtsSwitchX());
			x.setOnClickListener((View view) -> 
			{
				onSwitchXChanged(x, activity, view);
			});
		}
		final SwitchCompat y = getRootView().findViewById(R.id.switchY);
		if (y != null)
		{
			y.setChecked(MyApp.controller.isTtsSwitchY());
			y.setOnClickListener((View view) -> 
			{
				onSwitchYChanged(y, activity, view);
			});
		}

		final SwitchCompat z = getRootView().findViewById(R.id.switchZ);
		if (z != null)
		{
			z.setChecked(MyApp.controller.isTtsSwitchZ());
			z.setOnClickListener((View view) -> 
			{
				onSwitchZChanged(z, activity, view);
			});
		}



		View payText = (TextView) getRootView().findViewById(R.id.payText);
		final TextView tvMethodChoice = getRootView().findViewById(R.id.payMethodChoice);
		View.OnClickListener myListener = (View view) -> 
		{
			showVoicePicker(activity, tvMethodChoice, view);
		};

		if (payText != null)
		{
			payText.setOnClickListener(myListener);
		}

		if (tvMethodChoice != null)
			tvMethodChoice.setOnClickListener(myListener);

		// Shows the voice_list entry at the stored gesture mode's index.
		AppUtils.setTextFromArray(activity, tvMethodChoice, R.array.voice_list, MyApp.controller.getGestureTts().getIndex());

		final TextView tvLanguageText = getRootView().findViewById(R.id.tttLanguageText);
		final TextView tvLanguageChoice = getRootView().findViewById(R.id.tttLanguageChoice);

		if (tvLanguageText != null && tvLanguageChoice != null)
		{
			// Drawn before the engine has started, so only resource languages are known. onTtsInit
			// draws it again once engine languages can be read.
			updateLanguageLabel(activity, tvLanguageChoice);

			View.OnClickListener tvLanguageListener = (View view) -> 
			{
				showLanguagePicker(activity, tvLanguageChoice, view);
			};

			tvLanguageText.setOnClickListener(tvLanguageListener);
			tvLanguageChoice.setOnClickListener(tvLanguageListener);
		}



		final TextView tvHanjaText = getRootView().findViewById(R.id.hanjaText2);
		final TextView tvHanjaChoice = getRootView().findViewById(R.id.hanjaChoice2);

		if (tvHanjaText != null && tvHanjaChoice != null)
		{
			// Shows the hanja_list entry at the stored mode's index.
			AppUtils.setTextFromArray(activity, tvHanjaChoice, R.array.hanja_list, MyApp.controller.getTtsSpecIgnore().index());

			View.OnClickListener tvHanjaListener = (View view) -> 
			{
				showMethodPicker(activity, tvHanjaChoice, view);
			};

			tvHanjaText.setOnClickListener(tvHanjaListener);
			tvHanjaChoice.setOnClickListener(tvHanjaListener);
		}


		final SwitchCompat hanjaConfirm3Switch = getRootView().findViewById(R.id.switchD1);
		if (hanjaConfirm3Switch != null)
		{
			hanjaConfirm3Switch.setChecked(MyApp.controller.isHanjaConfirm());
			hanjaConfirm3Switch.setOnClickListener((View view) -> 
			{
				onSwitchD1Changed(hanjaConfirm3Switch, activity, view);
			});
		}
		final TextView tvLanguagePicker = getRootView().findViewById(R.id.langPicker);
		final TextView tvLanguageInput = getRootView().findViewById(R.id.langInput);

		if (tvLanguagePicker != null && tvLanguageInput != null)
		{
			// Shows the voice_default string when no read languages are stored and the disabled
			// string otherwise (see getOptionalLabel).
			String language = getOptionalLabel(activity, MyApp.controller.getTtsLangRead());

			AppUtils.setText(tvLanguageInput, language);

			View.OnClickListener tvLanguagePickerListener = (View view) -> 
			{
				showReadLanguagePicker(activity, tvLanguageInput, view);
			};

			tvLanguagePicker.setOnClickListener(tvLanguagePickerListener);
			tvLanguageInput.setOnClickListener(tvLanguagePickerListener);
		}

		final TextView tvEngineText = getRootView().findViewById(R.id.tvEngineText);
		final TextView tvEngineChoice = getRootView().findViewById(R.id.tvEngineChoice);

		if (tvEngineText != null && tvEngineChoice != null)
		{
			AppUtils.setTextFromArray(activity, tvEngineChoice, R.array.tts_style, MyApp.controller.getTtsStyle().index());

			View.OnClickListener tvEngineListener = (View view) -> 
			{
				showTtsStyleChooser(activity, tvEngineChoice, view);
			};

			tvEngineChoice.setOnClickListener(tvEngineListener);
			tvEngineText.setOnClickListener(tvEngineListener);
		}

		final TextView tvPauseText = getRootView().findViewById(R.id.tvPauseText);
		final TextView tvButtonPauseColorChooser = getRootView().findViewById(R.id.tvPauseColor);
		final TextView tvButtonPause = getRootView().findViewById(R.id.tvPause);
		if (tvPauseText != null && tvButtonPauseColorChooser != null && tvButtonPause != null)
		{
			try
			{
				// A stored string that Color.parseColor rejects throws IllegalArgumentException.
				// It is swallowed, and the swatch keeps its layout background.
				AppUtils.setBackgroundColorValue(tvButtonPauseColorChooser, Color.parseColor(MyApp.controller.getTtsPauseColor()));
			}
			catch (Exception e)
			{
			}

			View.OnClickListener tvEngineListener = (View view) -> 
			{
				showColorChooser(activity, tvButtonPauseColorChooser, view);
			};

			tvPauseText.setOnClickListener(tvEngineListener);
			tvButtonPause.setOnClickListener(tvEngineListener);
			tvButtonPauseColorChooser.setOnClickListener(tvEngineListener);
		}
		
		View cleanCacheButton = getRootView().findViewById(R.id.clean);
		if (cleanCacheButton != null)
		{
			AppUtils.setTooltipFromResource(cleanCacheButton, R.string.tts_language_download);
			cleanCacheButton.setOnClickListener((View view) -> 
			{
				showTtsDownloadDialog(activity, view);
			});
		}

		View menuButton2 = getRootView().findViewById(R.id.menuShare);
		if (menuButton2 != null)
		{
			AppUtils.setTooltipFromResource(menuButton2, R.string.tts_download);
			menuButton2.setOnClickListener((View view) -> 
			{
				showVoiceDataDialog(activity, view);
			});
		}

		View.OnClickListener talkBack = (View view) -> 
		{
			launchTtsSettings(view);
		};

		View downloadTtsEngineButton = getRootView().findViewById(R.id.menuFind2);
		if (downloadTtsEngineButton != null)
		{
			AppUtils.setTooltipFromResource(downloadTtsEngineButton, R.string.talk_back_settings);
			downloadTtsEngineButton.setOnClickListener(talkBack);
		}

		// Both hooks call the listener inside their own try blocks, so a failing callback cannot
		// stop the super call that follows.
		setCallback(new ThemedDialog.LifecycleCallback()
		{

			@Override
			public void onDismissed()
			{
				try
				{
					if (listener != null)
						listener.onDialogShown();
				}
				catch (Exception e)
				{
				}

				super.onDismissed();
			}

			@Override
			public void onShown()
			{
				try
				{
					if (listener != null)
						listener.onDialogHidden();
				}
				catch (Exception e)
				{
				}

				super.onShown();
			}
		});

		// The dismiss listener is set before setContentView(), so a dismiss right after showing is still
		// reported.
		setDismissListener((DialogInterface dialog) -> 
		{
			onDialogDismissed(dialog);
		}).createDialog();
		setContentView();
	}

	/**
	 * Field initializers run before the constructor body, so this null does not overwrite the
	 * engine created in the constructor.
	 */
	private TextToSpeech tts = null;

	/**
	 * Before init the engine lists no languages, so the lists built until then are dropped and
	 * built again for the label now and for the picker.
	 */
	private void onTtsInit(int status)
	{
		if (status != TextToSpeech.SUCCESS)
			return;
		languageLabels = null;
		// The constructor's local reference to the label is out of scope here, so the view is
		// found again by id.
		updateLanguageLabel(getActivity(), getRootView().findViewById(R.id.tttLanguageChoice));
	}

	/**
	 * Package-private accessors for the picker listener classes in this package.
	 */
	SettingsListener getListener()
	{
		return listener;
	}

	List getLanguageCodes()
	{
		return languageCodes;
	}

	String getSelectedLanguage()
	{
		return selectedLanguage;
	}

	void setSelectedLanguage(String language)
	{
		selectedLanguage = language;
	}

	private void onCloseClicked(View view)
	{
		try
		{
			close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns without a dialog when there is no listener, because SpeedPickListener calls it
	 * unchecked. v is the label to update; v5 is the clicked anchor for the list.
	 */
	private void showSpeedChooser(AppCompatActivity activity, TextView v, View v5)
	{
		try
		{
			if (listener == null)
				return;

			AppUtils.showListDialog(v5, R.array.speed_list, new SpeedPickListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same listener guard as showSpeedChooser, for PitchPickListener.
	 */
	private void showPitchChooser(AppCompatActivity activity, TextView v, View v5)
	{
		try
		{
			if (listener == null)
				return;

			AppUtils.showListDialog(v5, R.array.pitch_list, new PitchPickListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same listener guard, for GenderPickListener.
	 */
	private void showGenderChooser(AppCompatActivity activity, TextView v, View v5)
	{
		try
		{
			if (listener == null)
				return;

			AppUtils.showListDialog(v5, R.array.gender_list, new GenderPickListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	private static void onSwitchBmChanged(SwitchCompat bm, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setTtsSwitchB(bm.isChecked());
			MyApp.controller.save(activity);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The clicked view is ignored; onSwitchUseSystemVoice reads the switch again by id.
	 */
	private void onSwitchDefaultChanged(AppCompatActivity activity, View view)
	{
		onSwitchUseSystemVoice(activity);
	}

	/**
	 * The listener receives the value read back from the controller after saving, not the switch
	 * state.
	 */
	private void onSwitchPChanged(SwitchCompat p, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setTtsFlag(p.isChecked());
			MyApp.controller.save(activity);

			if (listener != null)
				listener.onFlagChanged(this, MyApp.controller.isTtsFlag());
		}
		catch (Exception e)
		{
		}
	}

	private static void onSwitchQChanged(SwitchCompat q, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setTtsSwitchQ(q.isChecked());
			MyApp.controller.save(activity);
		}
		catch (Exception e)
		{
		}
	}

	private void onSwitchRChanged(SwitchCompat r, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setReadAloud(r.isChecked());
			MyApp.controller.save(activity);

			// The listener gets null as its dialog argument.
			listener.onReadAloudChanged(null, MyApp.controller.isReadAloud());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Opens the list with the stored engine's index preselected. There is no listener guard,
	 * because TtsEnginePickListener never calls the listener.
	 */
	private void showTtsEnginePicker(AppCompatActivity activity, TextView v, View v8)
	{
		try
		{
			SystemBarUtils.showListDialog(v8, R.array.tts_engines, MyApp.controller.getTtsEngineType().getIndex(), new TtsEnginePickListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	private void onSwitchTChanged(SwitchCompat t, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setSpeakName(t.isChecked());
			MyApp.controller.save(activity);

			if (listener != null)
				listener.onSpeakNameChanged(this, MyApp.controller.isSpeakName());
		}
		catch (Exception e)
		{
		}
	}

	private static void openTtsSettings(AppCompatActivity activity, View view)
	{
		try
		{
			// Opens the address held in the licence_url string resource.
			AppUtils.openConfiguredUrl(activity, R.string.licence_url);
		}
		catch (Exception e)
		{
		}
	}

	private void onSwitchVChanged(SwitchCompat v, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setPlaybackOption(v.isChecked());
			MyApp.controller.save(activity);
			if (listener != null)
				listener.onPlaybackOptionChanged(this, MyApp.controller.isPlaybackOption());
		}
		catch (Exception e)
		{
		}
	}

	private void onSwitchWChanged(SwitchCompat w, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setTtsSwitchW(w.isChecked());
			MyApp.controller.save(activity);
			if (listener != null)
				listener.onPlaybackOptionChanged(this, MyApp.controller.isPlaybackOption());
		}
		catch (Exception e)
		{
		}
	}

	private static void onSwitchXChanged(SwitchCompat x, AppCompatActivity activity, View view)
	{
		try
		{
			// Turning X off leaves the playback option unchanged. Neither change is reported to
			// the listener, and the V switch on screen is not redrawn.
			MyApp.controller.setTtsSwitchX(x.isChecked());
			// turning this on also turns on the playback option
			if (MyApp.controller.isTtsSwitchX())
				MyApp.controller.setPlaybackOption(true);
			MyApp.controller.save(activity);
		}
		catch (Exception e)
		{
		}
	}

	private static void onSwitchYChanged(SwitchCompat y, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setTtsSwitchY(y.isChecked());
			MyApp.controller.save(activity);
		}
		catch (Exception e)
		{
		}
	}

	private static void onSwitchZChanged(SwitchCompat z, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setTtsSwitchZ(z.isChecked());
			MyApp.controller.save(activity);
		}
		catch (Exception e)
		{
		}
	}

	private void showVoicePicker(AppCompatActivity activity, TextView v, View v7)
	{
		try
		{
			// Preselects the stored gesture mode; VoicePickListener does not use the listener, so
			// none is required.
			SystemBarUtils.showListDialog(v7, R.array.voice_list, MyApp.controller.getGestureTts().getIndex(), new VoicePickListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	private void showLanguagePicker(AppCompatActivity activity, TextView v, View v9)
	{
		try
		{
			// Builds the lists if needed, then shows languageLabels. LanguageIndexListener reads
			// the chosen index back from languageCodes, which works only because the two lists are
			// kept parallel.
			loadLanguageLists(activity);
			ensureDefaultLanguage();

			AppUtils.showStringDialog(v, languageLabels, new LanguageIndexListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	private void showMethodPicker(AppCompatActivity activity, TextView v, View v10)
	{
		try
		{
			if (listener == null)
				return;

			// Listener guard as in showSpeedChooser, for SpeechMethodPickListener.
			AppUtils.showListDialog(v10, R.array.hanja_list, new SpeechMethodPickListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	private static void onSwitchD1Changed(SwitchCompat hanjaConfirm3Switch, AppCompatActivity activity, View view)
	{
		try
		{
			MyApp.controller.setHanjaConfirm(hanjaConfirm3Switch.isChecked());
			MyApp.controller.save(activity);
		}
		catch (Exception e)
		{
		}
	}

	private void showReadLanguagePicker(AppCompatActivity activity, TextView v, View v11)
	{
		try
		{
			if (listener == null)
				return;
			// Opened only with a listener, which LanguageChoiceListener calls after saving.
			CheckboxListDialog dialog = new CheckboxListDialog(activity, new LanguageChoiceListener(this, activity, v));
			dialog.open();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Each panel flips on its own state, so if one is visible and the other gone, a click swaps
	 * them instead of showing both. From the initial hidden state they move together.
	 */
	private static void toggleViewsVisibility(View reg1View, View regView, View view)
	{
		AppUtils.toggleGone(reg1View, !AppUtils.isVisible(reg1View));
		AppUtils.toggleGone(regView, !AppUtils.isVisible(regView));
	}

	private void showTtsStyleChooser(AppCompatActivity activity, TextView v, View v12)
	{
		try
		{
			if (listener == null)
				return;
			AppUtils.showListDialog(v12, R.array.tts_style, new VoiceStyleListener(this, activity, v));
		}
		catch (Exception e)
		{
		}
	}

	private void showColorChooser(AppCompatActivity activity, TextView v, View v13)
	{
		try
		{
			if (listener == null)
				return;
			// Starts from the stored color, with "#F9A825" also handed to the picker; the listener
			// guard lets ColorPickListener call it unchecked.
			ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), MyApp.controller.getTtsPauseColor(), "#F9A825", new ColorPickListener(this, activity, v));
			dialog.showDialog();
		}
		catch (Exception e)
		{
		}
	}

	private void showTtsDownloadDialog(AppCompatActivity activity, View v)
	{
		try
		{
			// The filter dialog takes this dialog's full-screen setting.
			TtsFilterDialog sf = new TtsFilterDialog(activity, getDialog().fullScreen, new ConfirmListener(this));
			sf.open();
		}
		catch (Exception e)
		{
		}
	}

	private void showVoiceDataDialog(AppCompatActivity activity, View v)
	{
		try
		{
			// While an image is being viewed, DisplaySettingsDialog opens; otherwise
			// SettingsDialog2 opens. Both reapply the listener's defaults through their listeners:
			// DownloadDoneListener on reset, FallbackDoneListener when shown.
			if (ActivityTracker.isViewingImage())
			{
				DisplaySettingsDialog sf = new DisplaySettingsDialog(activity, getDialog().fullScreen, new DownloadDoneListener(this));
				sf.open();
			}
			else
			{
				SettingsDialog2 sf = new SettingsDialog2(activity, getDialog().fullScreen, new FallbackDoneListener(this));
				sf.open();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The activity result is not inspected; only the flag captured at launch time is reported.
	 */
	private void onTtsSettingsResult(boolean flag, ActivityResult result)
	{
		try
		{
			listener.onAutoOptionChanged(self, flag);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Does nothing unless there is a listener with a registered IntentLauncher. canOpenTtsSettings
	 * is read before launching and captured by the callback, so the reported value is the one from
	 * launch time.
	 */
	private void launchTtsSettings(View v14)
	{
		try
		{
			if (listener == null)
				return;
			IntentLauncher ttsChecker = listener.getTtsChecker();
			if (ttsChecker == null || !ttsChecker.isRegistered())
				return;


			boolean flag = listener.canOpenTtsSettings();

			IntentLauncher.ResultCallback callback = (ActivityResult result) -> 
			{
				onTtsSettingsResult(flag, result);
			};

			Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
			// setAction replaces the action given to the constructor, so the
			// com.android.settings.TTS_SETTINGS screen is launched.
			intent.setAction("com.android.settings.TTS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ttsChecker.launch(intent, callback);
		}
		catch (Exception e)
		{
		}
	}

	private void onDialogDismissed(DialogInterface dialog)
	{
		try
		{
			// Tells the listener, then shuts down the engine created in the constructor; both
			// share one try, so an exception from the listener skips the shutdown.
			if (listener != null)
				listener.onDialogDismissedBy(self);
			if (tts != null)
				tts.shutdown();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stores speed 100, shows it as 1.0 with the seconds string and moves the bar to (100 - 50) /
	 * 10 = 5. The seek listener ignores this non-user change, so the value is saved only here.
	 */
	private void resetRate(AppCompatActivity activity, TextView tvResetSpeed, AppCompatSeekBar sbSpeed, View view)
	{
		try
		{
			MyApp.controller.setTtsSpeed(100);

			MyApp.controller.save(activity);

			updateSpeedLabel(tvResetSpeed, null, 100);

			sbSpeed.setProgress((100 - 50) / 10);

			if (listener != null)
				listener.onSpeedValueChanged(100);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stops at step 0. Otherwise it moves the bar and applies the step directly; for example, step
	 * 5 becomes 4, which stores 90.
	 */
	private void decreaseSpeed(AppCompatSeekBar sbSpeed, AppCompatActivity activity, TextView tvResetSpeed, View view)
	{
		try
		{
			int progress = sbSpeed.getProgress();
			--progress;
			if (progress < 0)
				return;

			sbSpeed.setProgress(progress);

			setSpeedStep(activity, tvResetSpeed, progress);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stops past getMax, 45 for speed; from step 45 it would reach 46 and return unchanged.
	 */
	private void increaseSpeed(AppCompatSeekBar sbSpeed, AppCompatActivity activity, TextView tvResetSpeed, View view)
	{
		try
		{
			int progress = sbSpeed.getProgress();
			++progress;
			if (progress > sbSpeed.getMax())
				return;

			sbSpeed.setProgress(progress);

			setSpeedStep(activity, tvResetSpeed, progress);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same reset as resetRate, for volume: it stores 100 and sets bar step 5.
	 */
	private void resetVolume(AppCompatActivity activity, TextView tvReset, AppCompatSeekBar sbVolume, View view)
	{
		try
		{
			MyApp.controller.setTtsVolume(100);

			MyApp.controller.save(activity);

			updateVolumeLabel(tvReset, null, 100);

			sbVolume.setProgress((100 - 50) / 10);

			if (listener != null)
				listener.onVolumeChanged(100);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The pre-decrement sits in the test, so from step 0 it reaches -1 and returns with nothing
	 * changed.
	 */
	private void decreaseVolume(AppCompatSeekBar sbVolume, AppCompatActivity activity, TextView tvReset, View view)
	{
		try
		{
			int progress = sbVolume.getProgress();
			if (--progress < 0)
				return;

			sbVolume.setProgress(progress);
			setVolumeStep(activity, tvReset, progress);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Capped at getMax, 15 for volume, giving at most 200.
	 */
	private void increaseVolume(AppCompatSeekBar sbVolume, AppCompatActivity activity, TextView tvReset, View view)
	{
		try
		{
			int progress = sbVolume.getProgress();
			if (++progress > sbVolume.getMax())
				return;

			sbVolume.setProgress(progress);
			setVolumeStep(activity, tvReset, progress);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Turning the switch on requires FeatureGate.ensureAccess. If access is refused, the switch is
	 * set back off and false is stored. Turning it off is stored without the gate, and the value
	 * is saved either way.
	 */
	private void onSwitchUseSystemVoice(AppCompatActivity activity)
	{
		try
		{
			final SwitchCompat switch0 = getRootView().findViewById(R.id.switchDefault);
			if (switch0.isChecked() && !FeatureGate.ensureAccess(getActivity()))
			{
				switch0.setChecked(false);
				MyApp.controller.setUseSystemVoice(false);
			}
			else
			{
				MyApp.controller.setUseSystemVoice(switch0.isChecked());
			}

			MyApp.controller.save(activity);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * value goes only to TtsManager.setMaxLength; the text comes from the controller's stored
	 * rate. A rate of 0 or less shows speed_list entry 0; otherwise, for example, 250 shows
	 * "250ms".
	 */
	public static void updateRateLabel(Context context, View v, int value)
	{
		if (v == null)
			return;
		try
		{
			TtsManager.setMaxLength(value);

			String text = AppUtils.getStringAt(context, R.array.speed_list, 0);
			int value2 = MyApp.controller.getTtsRate();
			if (value2 > 0)
			{
				text = value2 + "ms";
			}

			AppUtils.setText(v, text);
		}
		catch (Exception e)
		{

		}
	}

	// seek bar steps are 10% apart, starting at 50%
	private void setVolumeStep(Context activity, TextView tvReset, int progress)
	{
		// Label, controller and listener all get the same value; for example, progress 15 gives
		// 200.
		int value = progress * 10 + 50;
		try
		{
			updateVolumeLabel(tvReset, null, value);

			MyApp.controller.setTtsVolume(value);

			MyApp.controller.save(activity);

			if (listener != null)
				listener.onVolumeChanged(value);
		}
		catch (Exception e)
		{

		}
	}

	private void setSpeedStep(Context activity, TextView tvResetSpeed, int progress)
	{
		// Same mapping as setVolumeStep: progress 10 gives 150, which updateSpeedLabel shows as
		// 1.5.
		int value = progress * 10 + 50;
		try
		{
			updateSpeedLabel(tvResetSpeed, null, value);

			MyApp.controller.setTtsSpeed(value);

			MyApp.controller.save(activity);

			if (listener != null)
				listener.onSpeedValueChanged(value);
		}
		catch (Exception e)
		{
		}
	}

	public static void updateVolumeLabel(TextView tvReset, AppCompatSeekBar sbVolume, int volumePercent)
	{
		try
		{
			// The label is the bare number, for example 150 shows "150".
			AppUtils.setText(tvReset, String.valueOf(volumePercent));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shows the percentage divided by 100 with one decimal in the default locale, followed by the
	 * seconds string: 150 gives 1.5 and 500 gives 5.0, with a comma in locales that use one. A
	 * null view throws inside the try, and nothing is shown.
	 */
	public static void updateSpeedLabel(TextView tvResetSpeed, AppCompatSeekBar sbSpeed, int speedPercent)
	{
		try
		{
			String speedText = AppUtils.getStringRes(tvResetSpeed.getContext(), R.string.seconds);
			AppUtils.setText(tvResetSpeed, (String.format(Locale.getDefault(), "%.1f", ((float) speedPercent) / 100)) + speedText);
		}
		catch (Exception e)
		{

		}
	}

	public static void updatePitchLabel(Context context, View v, int value)
	{
		if (v == null)
			return;
		try
		{
			// value is also handed to TtsManager.setVolume before the label is chosen.
			TtsManager.setVolume(value);

			String text = "Auto";
			// Scans at most 20 entries and stops at the first null or empty one. An entry whose
			// digits fail to parse counts as 0, so value 0 matches the first such entry. With no
			// match, the label keeps "Auto".
			for (int i = 0; i < 20; i++)
			{
				String temp = AppUtils.getStringAt(context, R.array.pitch_list, i);
				if (temp == null || temp.isEmpty())
					break;

				int value2 = 0;
				try
				{
					value2 = Integer.parseInt(TextUtils2.digitsOnly(temp));
				}
				catch (Exception e)
				{

				}
				if (value == value2)
				{
					text = temp;
					break;
				}
			}
			// text is either "Auto" or a non-empty entry, so this check always passes.
			if (!text.isEmpty())
			{
				AppUtils.setText(v, text);
			}

		}
		catch (Exception e)
		{

		}
	}

	public static void updateGenderLabel(Context context, View v, PauseMark mode)
	{
		if (v == null)
			return;
		try
		{
			// A null mode throws here; the exception is swallowed and the label is left as it was.
			int index = mode.getIndex();

			String text = AppUtils.getStringAt(context, R.array.gender_list, index);
			AppUtils.setText(v, text);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Callbacks that the dialog and its pickers call after a change is stored. Only getTtsChecker
	 * must be implemented; the others do nothing or return false by default. No caller in this
	 * package reads the boolean results of the on... callbacks.
	 */
	public abstract static class SettingsListener
	{
		public void onAutoOptionChanged(SpeechSettingsDialog speechDialog, boolean value)
		{

		}

		public void onDialogDismissedBy(SpeechSettingsDialog speechDialog)
		{

		}

		/**
		 * Read once when the TTS settings screen is launched, and passed back through
		 * onAutoOptionChanged.
		 */
		public boolean canOpenTtsSettings()
		{
			return false;
		}

		/**
		 * Must return a registered launcher, or the TTS settings button does nothing.
		 */
		public abstract IntentLauncher getTtsChecker();

		public void onDialogHidden()
		{
		}

		public void onDialogShown()
		{
		}

        /**
         * The default pushes two stored flags into TtsManager. DownloadDoneListener and
         * FallbackDoneListener call it.
         */
        public void applyDefaults()
        {
			TtsManager.setAvailable(MyApp.controller.isBtPlayDisabled());
			TtsManager.setPaused(MyApp.controller.isResumeButtonDisabled());
        }

		public boolean onPlaybackOptionChanged(SpeechSettingsDialog speechDialog, boolean value)
		{
			return false;
		}

		public boolean onSpeedChanged(SpeechSettingsDialog speechDialog, TextView tvResetSpeed, int speedPercent)
		{
			return false;
		}

		public boolean onRateChanged(SpeechSettingsDialog speechSettingsDialog, TextView v, int rate)
		{
			return false;
		}

		public void onVoiceNameChanged(String name)
		{

		}

		public boolean onSpeakNameChanged(SpeechSettingsDialog speechDialog, boolean value)
		{
			return false;
		}

		public boolean onReadAloudChanged(SpeechSettingsDialog speechDialog, boolean value)
		{
			return false;
		}

		public boolean onVolumeChanged(int volumePercent)
		{
			return false;
		}


		public boolean onStyleChanged(VerticalAlign value)
		{
			return false;
		}

		public boolean onSpeedValueChanged(int speedPercent)
		{
			return false;
		}

		public boolean onFlagChanged(SpeechSettingsDialog speechDialog, boolean value)
		{
			return false;
		}

		public boolean onLanguageChanged(String language)
		{
			return false;
		}

		public boolean onSpeechMethodChanged(HanjaMode myValue)
		{
			return false;
		}

		public boolean onColorChanged(String color)
		{
			return false;
		}

		public void onModeChanged(PauseMark myValue)
		{

		}

	}

	public static String getDefaultLanguageLabel(Context context, String lang)
	{
		return getLanguageLabel(context, lang, R.string.voice_default);
	}

	public static String getLanguageLabel(Context context, String lang, int defaultStringId)
	{

		// Falls back to defaultStringId, as decided by AppUtils.getLanguageLabel.
		String label = AppUtils.getLanguageLabel(context, lang, defaultStringId);
		// Only "en" gets the "... etc" suffix. A null lang throws NullPointerException here, since
		// nothing catches it.
		if (lang.equals("en"))
			label += "... etc";
		return label;
	}

	/**
	 * The argument's text is never shown: an empty value gives the voice_default string and
	 * anything else gives the disabled string. A null argument throws.
	 */
	public static String getOptionalLabel(Context context, String label)
	{
		if (label.isEmpty())
			return AppUtils.getStringRes(context, R.string.voice_default);

		return AppUtils.getStringRes(context, R.string.disabled);
	}

	/**
	 * Used both for resource codes and for engine codes when building the picker labels.
	 */
	public static String getLanguageDisplayName(Context context, String langCode)
	{
		return AppUtils.getLanguageLabel(context, langCode, R.string.unspecified);
	}

	/**
	 * Returns "" for an empty list, and a null list throws. Each code is trimmed and lowercased,
	 * and codes that trim to empty are skipped without leaving stray commas: ["FR", " "] gives
	 * "fr".
	 */
	public static String joinLanguageCodes(List codes)
	{
		if (codes.isEmpty())
			return "";

		// Sorting runs on the raw strings, before trimming and lowercasing, so the output order
		// follows the untrimmed values.
		AppUtils.sortStrings(codes, true);

		StringBuilder result = new StringBuilder();

		final int size = codes.size();
		for (int i = 0; i < size; i++)
		{
			String code = (String) codes.get(i);
			code = code.trim().toLowerCase();
			if (code.isEmpty())
				continue;
			if (result.length() == 0)
				result.append(code);
			else
			{
				result.append(",");
				result.append(code);
			}
		}

		return result.toString();
	}

	/**
	 * Returns a new list, empty for null or empty input. If anything throws, whatever has been
	 * collected so far is returned.
	 */
	public static List parseLanguageCodes(String input)
	{
		final List languages = new ArrayList<>();
		if (input == null || input.isEmpty())
			return languages;

		try
		{
			// Spaces are removed and ",," pairs are collapsed before splitting, for example "EN,
			// ko,,ja" becomes "EN,ko,ja" and then "en,ko,ja". Any empty pieces still left are
			// removed in the loop below.
			String trimmed = input.replace(" ", "");
			trimmed = trimmed.replace(",,", ",");
			List temp = AppUtils.splitToList(trimmed.toLowerCase(), ',');

			languages.addAll(temp);
			temp.clear();

			// Walks backwards so that removing index i never shifts an entry not yet visited.
			for (int i = languages.size() - 1; i >= 0; i--)
			{
				String lang = (String) languages.get(i);
				lang = lang.trim().toLowerCase();
				if (lang.isEmpty())
				{
					languages.remove(i);
					continue;
				}
				languages.set(i, lang);
			}
			AppUtils.sortStrings(languages, false);
		}
		catch (Exception e)
		{
		}

		return languages;
	}

	/**
	 * Fills only an empty choice; a chosen code is kept even if the controller's language differs.
	 */
	public void ensureDefaultLanguage()
	{
		try
		{
			if (selectedLanguage == null || selectedLanguage.isEmpty())
				selectedLanguage = MyApp.controller.getTtsLanguage();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Once both lists exist it returns at once, until onTtsInit drops them. Without an engine it
	 * returns before building labels, so a later call tries again.
	 */
	public void loadLanguageLists(Context context)
	{

		try
		{
			if (languageNames != null && languageLabels != null)
				return;

			// Index 0 is made a blank entry: it is added when the array is missing or starts with
			// a non-empty code, so an empty selection maps to the unspecified label. An empty
			// array gets no blank entry.
			languageNames = AppUtils.getStringList(context, R.array.tts_languages);
			if (languageNames == null)
			{
				languageNames = new ArrayList<>();
				languageNames.add("");
			}
			else
			{
				if (!languageNames.isEmpty() && !((String) languageNames.get(0)).isEmpty())
				{
					languageNames.add(0, "");
				}
			}

			// Without an engine, loading stops here with languageLabels still null, so the next
			// call starts over.
			if (tts == null)
			{
				return;
			}

			Set ttsLangs = null;
			try
			{
				ttsLangs = tts.getAvailableLanguages();
			}
			catch (Exception e)
			{

			}

			if (ttsLangs != null)
			{
				for (Locale loc : (Set<Locale>) ttsLangs)
				{
					try
					{
						int result = tts.isLanguageAvailable(loc);
						// Keeps a locale only when the engine reports country-level support or
						// better (LANG_COUNTRY_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE).
						// Language-only support, missing data and unsupported results are skipped.
						if (result < TextToSpeech.LANG_COUNTRY_AVAILABLE)
							continue;

						String lang = loc.getLanguage();
						// Takes only codes of one or two letters, so three-letter codes are
						// dropped. Codes already in the resource list or already collected are
						// skipped, so each code is kept once.
						if (lang.isEmpty() || lang.length() > 2 || languageNames.contains(lang) || languageCodes.contains(lang))
							continue;

						languageCodes.add(lang);
					}
					catch (Exception e)
					{
						continue;
					}
				}
			}


			// With nothing to show, returns and leaves languageLabels null.
			if (languageNames.size() <= 0 && languageCodes.size() <= 0)
				return;

			// Pairs each engine code with its display name. languageCodes must be read here,
			// before it is cleared below.
			AttributeMap am = new AttributeMap();
			for (int i = 0; i < languageCodes.size(); i++)
			{
				am.put(getLanguageDisplayName(context, (String) languageCodes.get(i)), (String) languageCodes.get(i));
			}


			languageLabels = new String[languageNames.size() + am.size()];

			try
			{
				// Refilled as the parallel code list: resource codes first, then engine codes in
				// the map's order. For example, resources ["", "en"] and engine "ko" give codes
				// ["", "en", "ko"] next to their three labels.
				languageCodes.clear();
			}
			catch (Exception e)
			{

			}

			for (int i = 0; i < languageNames.size(); i++)
			{
				languageLabels[i] = getLanguageDisplayName(context, (String) languageNames.get(i));
				languageCodes.add((String) languageNames.get(i));
			}


			for (int i = 0; i < am.size(); i++)
			{
				languageLabels[languageNames.size() + i] = am.keyAt(i);
				languageCodes.add(am.valueAt(i));
			}

			if (selectedLanguage == null || selectedLanguage.isEmpty())
				selectedLanguage = MyApp.controller.getTtsLanguage();

			ensureDefaultLanguage();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds the lists if needed. If they cannot be built, the lookup below fails inside the try
	 * and the label is left as it was.
	 */
	public void updateLanguageLabel(Context context, TextView v)
	{
		try
		{
			loadLanguageLists(context);

			// Unknown codes fall to index 0, and an empty selection matches the blank entry there;
			// both show the unspecified string. For example, "ko" at index 3 shows
			// languageLabels[3].
			int index = languageCodes.indexOf(selectedLanguage);

			if (index < 0)
				index = 0;

			String voiceLanguage = (String) languageCodes.get(index);

			String label = index <= 0 ? AppUtils.getStringRes(context, R.string.unspecified) : languageLabels[index];

			AppUtils.setText(v, label);
		}
		catch (Exception e)
		{
		}
	}
}
