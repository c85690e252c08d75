/*
 * Builds the speech settings popup. It holds a split-mode chooser, switches for quote splitting,
 * app close, the timer button and auto start, a shortcut to the system TTS settings, and an
 * auto-stop value that can be picked from a list or stepped by 1 or 10. Each change is written to
 * MyApp.viewer and saved at once, and most are then reported to the Host passed in by the caller.
 * The constructor wires each view only if the layout has it, calls host.attach, installs the
 * lifecycle and cancel callbacks, then creates the dialog and sets its content view. fontSize
 * holds the current auto-stop value and is shared with SizeChoiceListener.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.viewer.option.PauseMark;
import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.config.IntentLauncher;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class TextSizeDialog extends BaseDialog2 {

	private static final int  minValue      = 0;
	private static final int  smallStep     = 1;
	private static final int  largeStep     = 10;

	/**
	 * Current auto-stop value; it starts from the saved setting, and changeFontSize keeps it
	 * within 0 to 120.
	 */
	int                       fontSize      = 0;

	/**
	 * Read by SizeChoiceListener; it is null when the layout lacks the view, and showSizeText
	 * returns early in that case.
	 */
	final TextView		      sizeLabel;
	private final Button          firstButton;
	private final Button          secondButton;
	/**
	 * Receives every change notification; only openInputSettings checks it for null.
	 */
	final Host                    host;

	/**
	 * Zero or less shows the first entry of the press_minutes array; a positive value shows the
	 * number, a space and the unit string, so 15 gives "15 " followed by the unit.
	 */
	static public void showSizeText(Context context,View view, int minutes){
		if (view==null) return;
		try {
			final String value    = String.valueOf(minutes);
			final String unit     = minutes <= 0 ? AppUtils.getStringAt(context,R.array.press_minutes,0)
				: value + " " + AppUtils.getStringRes(context,R.string.press_speak_unit);
			AppUtils.setText(view,unit);
		}catch (Exception e){}
	}


	/**
	 * The lambdas and the anonymous lifecycle callback call through self, because inside the
	 * anonymous class this would mean the callback.
	 */
	private final TextSizeDialog                           self = this;
	private static final ThemeStyle theme = ThemeStyle.DARK;

	public TextSizeDialog(@NonNull final AppCompatActivity activity,Host host){
		this(activity,true,host);

	}


	public TextSizeDialog(@NonNull final AppCompatActivity activity,boolean flag,Host host){
		super(activity, R.layout.dialog_settings_popup,R.id.layoutDialogRoot,theme,true,false,false);

		this.host = host;
		// Seeded from the saved auto-stop value, so stepping starts from what the label shows.
		this.fontSize = MyApp.viewer.getTtsAutoStop();

		// 閉じる
		View closeButton = getContentView().findViewById(R.id.buttonClose);
		if (closeButton != null) {
			closeButton.setOnClickListener(v -> { self.onCloseClick(v); } );
		}

		// 情報
		TextView infoButton = (TextView)getContentView().findViewById(R.id.labelInfo);
		if (infoButton != null) {
			infoButton.setOnClickListener(v -> { showInfo(activity,v); });
		}

		// 音声合成区切りモード
		final TextView modeLabel = (TextView)getContentView().findViewById(R.id.labelAuulazyMode);
		final TextView modeValue = (TextView)getContentView().findViewById(R.id.textAuulazyMode);
		if (modeLabel != null && modeValue != null) {
			// The value text comes from the saved split mode, and tapping either the label or the
			// value opens the same chooser.
			SpeechSettingsDialog.updateGenderLabel(activity,modeValue,MyApp.viewer.getTtsSplitMode());
			final View.OnClickListener listener = (v -> { showModeChooser(activity,modeValue,v); });
			modeValue.setOnClickListener(listener);
			modeLabel.setOnClickListener(listener);
		}

		// 引用符で区切る
		final SwitchCompat splitQuotButton = (SwitchCompat)getContentView().findViewById(R.id.buttonAuulazyMagic);
		if (splitQuotButton != null){
			splitQuotButton.setChecked(MyApp.viewer.isTtsQuot());
			splitQuotButton.setOnClickListener((v) -> { applyOptionD(splitQuotButton,activity,v); });
		}

		// TTS 入力メソッド設定
		final View.OnClickListener quotListener = (v) -> { self.openInputSettings(v); };
		View quotHelpButton = getContentView().findViewById(R.id.quotHelpButton);
		if (quotHelpButton != null) {
			AppUtils.setTooltipFromResource(quotHelpButton,R.string.tip_auulazy_ime);
			quotHelpButton.setOnClickListener(quotListener);
		}

		// 自動停止時間
		sizeLabel  = (TextView)getContentView().findViewById(R.id.labelAuulazySpeed);
		if (sizeLabel != null) {
			showSizeText(activity,sizeLabel,MyApp.viewer.getTtsAutoStop());
			sizeLabel.setOnClickListener(v -> { showSizeChooser(activity,v); });
		}

		// 自動停止時間の変更
		ImageButton largeDown = (ImageButton)getContentView().findViewById(R.id.buttonTextLargeDown);
		if (largeDown != null) {
			largeDown.setOnClickListener(v -> { self.stepDownLarge(activity,v); } );
		}
		ImageButton smallDown = (ImageButton)getContentView().findViewById(R.id.buttonTextSmallDown);
		if (smallDown != null) {
			smallDown.setOnClickListener(v -> { self.stepDown(activity,v); } );
		}
		ImageButton smallUp = (ImageButton)getContentView().findViewById(R.id.buttonTextSmallUp);
		if (smallUp != null) {
			smallUp.setOnClickListener(v -> { stepUp(activity,v); } );
		}
		ImageButton largeUp = (ImageButton)getContentView().findViewById(R.id.buttonTextLargeUp);
		if (largeUp != null) {
			largeUp.setOnClickListener(v -> { self.stepUpLarge(activity,v); } );
		}

		// アプリを終了する
		SwitchCompat autoCloseButton = (SwitchCompat)getContentView().findViewById(R.id.autoCloseButton);
		if (autoCloseButton != null) {
			autoCloseButton.setChecked(MyApp.viewer.isTtsAppCloseEnabled());
			autoCloseButton.setOnClickListener(v -> { applyOptionA(autoCloseButton,activity,v); });
		}
		// タイマーボタン
		SwitchCompat timerButton = (SwitchCompat)getContentView().findViewById(R.id.timerButton);
		if (timerButton != null) {
			timerButton.setChecked(MyApp.viewer.isTtsTimerButton());
			timerButton.setOnClickListener(v -> { applyOptionB(timerButton,activity,v); });
		}
		// 自動音声合成
		SwitchCompat exeOpenButton = (SwitchCompat)getContentView().findViewById(R.id.autoStartButton);
		if (exeOpenButton != null) {
			exeOpenButton.setChecked(MyApp.viewer.isTtsAutoStart());
			exeOpenButton.setOnClickListener(v -> { applyOptionC(exeOpenButton,activity,v); });
		}
		// 注意書き
		View autoNoticeButton = getContentView().findViewById(R.id.autoNoticeButton);
		if (autoNoticeButton != null) {
			AppUtils.setTooltipFromResource(autoNoticeButton,R.string.tip_auulazy_notice_hint);
			autoNoticeButton.setOnClickListener(v -> showNotice(activity,v));
		}

		firstButton = (Button)getContentView().findViewById(R.id.firstButton);
		if (firstButton != null) {
			AppUtils.setTooltipFromResource(firstButton,R.string.tip_text_zoom_out);
			firstButton.setOnClickListener(v -> { self.onFirstButtonClick(v); } );
		}

		secondButton = (Button)getContentView().findViewById(R.id.secondButton);
		if (secondButton != null) {
			AppUtils.setTooltipFromResource(secondButton,R.string.tip_text_zoom_in);
			secondButton.setOnClickListener(v -> { self.onSecondButtonClick(v); } );
		}

		// Called after every final field is assigned and before setContentView, so the host receives a
		// fully built dialog.
		host.attach(this);

		// ダイアログの表示状態を開始・停止を通知
		this.setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onShown(){
				// Host exceptions are swallowed so that super.onShown, and super.onDismissed
				// below, still run.
				try {
					self.host.onStart();
				} catch (Exception e){ }
				super.onShown();
			}
			@Override
			public void onDismissed(){
				try {
					self.host.onStop();
				} catch (Exception e){ }
				super.onDismissed();
			}

		});

		// 閉じた時に通知
		this.setCancelListener(dialog -> { self.onDismiss(dialog); } ).createDialog();
		this.setContentView();
	}

	public int getFontSize(){ return fontSize;}
	public Button getFirstButton(){ return firstButton;}

	private static void showInfo(AppCompatActivity activity,View  view){
		try {
			AppUtils.openConfiguredUrl(activity,R.string.url_ezmarket);
		} catch (Exception e){}
	}

	private void showModeChooser(AppCompatActivity activity, TextView valueLabel,View view){
		try {
			// 読み上げ区切りの選択
			AppUtils.showListDialog(view,
				R.array.split_mark_name,
				new ModeChoiceListener(this,activity,valueLabel));
		} catch (Exception e){}
	}

	private void onSettingsResult(final boolean enabled, ActivityResult result) {
		try {
			// Passes the enabled state captured before the settings screen opened; the
			// ActivityResult itself is not read.
			host.applyResult(self,enabled);
		} catch (Exception e){}
	}

	private void openInputSettings(final View view) {
		try {
			if (host == null) return;
			final IntentLauncher launcher = host.getLauncher();
			// Nothing is launched unless the host supplies a registered launcher.
			if (launcher != null && launcher.isRegistered()) {
				// Sampled before launching, so the callback reports the state as it was before the
				// settings screen opened.
				final boolean enabled = host.isEnabled();
				final IntentLauncher.ResultCallback callback = (ActivityResult result) -> { self.onSettingsResult(enabled,result); };
				Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
				// setAction replaces the action given to the constructor, so the intent carries
				// the TTS settings action.
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				launcher.launch(intent,callback);
			}
		}
		catch (Exception e){}
	}

	private static void applyOptionA(final SwitchCompat compat, AppCompatActivity activity,final View view){
		try {
			// アプリを終了する
			MyApp.viewer.setTtsAppClose(compat.isChecked());
			MyApp.viewer.save(activity);
		} catch (Exception e){ }
	}

	private void applyOptionB(final SwitchCompat compat,AppCompatActivity activity,final View view){
		try {
			MyApp.viewer.setTtsTimerButtonFlag(compat.isChecked());
			MyApp.viewer.save(activity);
			// host.setActive receives the value read back from the viewer after saving, as in
			// applyOptionC and applyOptionD.
			host.setActive(MyApp.viewer.isTtsTimerButton());
		} catch (Exception e){}
	}

	private void applyOptionC(final SwitchCompat compat, AppCompatActivity activity,final View view){
		try {
			MyApp.viewer.setTtsAutoStart(compat.isChecked());
			MyApp.viewer.save(activity);
			host.setActive(MyApp.viewer.isTtsAutoStart());
		} catch (Exception e){}
	}

	private void applyOptionD(final SwitchCompat compat,AppCompatActivity activity,final View view){
		try {
			// 引用符で区切る
			MyApp.viewer.setTtsSplitQuot(compat.isChecked());
			MyApp.viewer.save(activity);
			host.setActive(MyApp.viewer.isTtsQuot());
		} catch (Exception e){}
	}

	private static void showNotice(AppCompatActivity activity,View view){
		// Unlike showInfo, exceptions from openConfiguredUrl are not caught here.
		AppUtils.openConfiguredUrl(activity,R.string.url_ayula);
	}

	private void onCloseClick(View  view){
		try {
			this.close();
		} catch (Exception e){}
	}

	private void onFirstButtonClick(View  view){
		try{
			// The dialog closes only when the host's canHide agrees; onSecondButtonClick does the
			// same with canShow.
			if (host.canHide(this)) this.close();
		} catch (Exception e){}
	}

	private void onSecondButtonClick(View  view){
		try{
			if (host.canShow(this)) this.close();
		} catch (Exception e){}
	}

	private void onDismiss(DialogInterface  dialog){
		try{
			// Runs when the dialog is cancelled and reports it through host.onCreated.
			host.onCreated(this);
		} catch (Exception e){}
	}

	private void showSizeChooser(AppCompatActivity activity,View view){
		// 無音継続時間を選択
		AppUtils.showListDialog(view,
			R.array.press_minutes,
			new SizeChoiceListener(this,activity));
	}

	private void stepUpLarge(AppCompatActivity activity,View  view){
		changeFontSize(activity,largeStep);
	}

	private void stepUp(AppCompatActivity activity,View  view){
		changeFontSize(activity,smallStep);
	}

	private void stepDown(AppCompatActivity activity,View  view){
		changeFontSize(activity,-smallStep);
	}

	private void stepDownLarge(AppCompatActivity activity,View  view){
		changeFontSize(activity,-largeStep);
	}

	/**
	 * Adds delta, clamps to 0..120, saves, then reloads fontSize from the viewer so it matches
	 * what was stored. For example, 115 plus largeStep gives 125, clamped to 120, and 5 minus
	 * largeStep gives -5, clamped to 0.
	 */
	private void changeFontSize(Context context,int delta){
		try {
			fontSize += delta;
			if (fontSize >= 120) {
				fontSize = 120;
			}
			if (fontSize <= minValue) {	fontSize = minValue; }

			// 無音継続時間を保存
			MyApp.viewer.setTtsAutoStop(fontSize);
			MyApp.viewer.save(context);
			fontSize = MyApp.viewer.getTtsAutoStop();
			showSizeText(context,sizeLabel,MyApp.viewer.getTtsAutoStop());
			// The host gets the new value through handleKey, the same hook SizeChoiceListener
			// uses.
			host.handleKey(fontSize);
		} catch (Exception e){  }
	}

	/**
	 * Callbacks the dialog reports to. The seven abstract methods must be implemented; the other
	 * hooks do nothing by default, and handleKey returns false.
	 */
	public static abstract class Host {
		public abstract IntentLauncher getLauncher();
		public abstract void attach(final TextSizeDialog dialog);
		public abstract boolean isEnabled();
		public abstract void applyResult(final TextSizeDialog dialog,final boolean enabled);
		public abstract boolean canHide(final TextSizeDialog dialog);
		public abstract boolean canShow(final TextSizeDialog dialog);
		public abstract void setActive(final boolean active);
		public void onStart(){}
		public void onStop(){}
		public void onModeChanged(final PauseMark mode){}
		public void onCreated(final TextSizeDialog  dialog){}
		public boolean handleKey(final int keyCode) { return false; }
	}
}
