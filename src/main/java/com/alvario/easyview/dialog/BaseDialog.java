/*
 * Builds and manages a themed bottom-sheet dialog for an activity. The constructor resolves the
 * requested style into a ThemeInfo, creates the BaseBottomSheet, inflates content if the sheet has
 * none, colors it, hides the ad slot when ads are off, and wires the close button and, if asked,
 * focus-change dismissal. showDialog works only after the constructor has finished; it pushes the
 * sheet onto a static stack shared by all instances, newest first, and registers the show and
 * dismiss callbacks. On show the window is made focusable, bars are colored, the subclass hook and
 * ads run and the listener is told; on dismiss the shared open counter drops, the keyboard is
 * hidden, the stack entry, ads and listener are released, and the activity reference is cleared.
 * Static helpers map AUTO styles and the saved user theme to concrete styles and resource ids.
 */
package com.alvario.easyview.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.config.AppUtils;
import app.config.StyleHolder;

import app.viewer.BannerAdManager;
import app.viewer.MessageDispatcher;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import app.viewer.option.ViewMode;

import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import app.theme.CacheSize;

import download.ThreadUtil;

public abstract class BaseDialog  {
	/**
	 * Filled with theme colors by prepareTheme during construction, keyed by the resolved color
	 * key.
	 */
	protected final StyleHolder settings = new StyleHolder();
	public BaseBottomSheet dialog = null;
	protected AppCompatActivity activity = null;
	protected DialogListener listener = null;
	/**
	 * Shared by every instance; index 0 is the most recently shown sheet because addToStack
	 * inserts at the front. Only instances with trackedInStack add and remove entries.
	 */
	protected final static List<BaseBottomSheet> openDialogs = new ArrayList<>();
	//ライフサイクル制御フラグ
	protected boolean useStatusBarStyle =true;        //ステータスバーを設定する
	/**
	 * Overwritten from themeConfig in the constructor.
	 */
	protected boolean fullScreen = false;   // 全画面スタイル
	/**
	 * Passed to setSoftInputMode before and after showing: true asks for the keyboard always
	 * visible, false for hidden.
	 */
	protected boolean resizeOnInput = false;//IMEを表示するかどうか
	/**
	 * Set only at the end of the constructor; showDialog returns without effect while it is false.
	 */
	protected boolean initialized = false;
	protected ThemeStyle theme = ThemeStyle.DARK;
	protected ThemeInfo themeConfig = null;
	/**
	 * Id of a view that must exist in the layout for ads to be set up; forced to 0 when ads are
	 * off, which turns off every ad step.
	 */
	private int customViewId = 0;
	/**
	 * Assigned when the dialog shows; updateAdLayout and releaseAdView return early while it is
	 * null.
	 */
	private ViewGroup adContainer;
	/**
	 * Created lazily in setupAdView and reused across later shows of this instance.
	 */
	private BannerAdManager adHelper = null;
	private boolean clearFocusOnLoss = false;
	/**
	 * When false the sheet never enters openDialogs, so dismissAll, setAllCancelable and
	 * getTopDialog ignore it.
	 */
	private boolean trackedInStack = true;
	private Timer autoDismissTimer=null;
	/**
	 * Milliseconds; scheduling on show needs this to be positive and autoDismissTimer to be
	 * non-null.
	 */
	private long autoDismissDelay = 0;

	//Constructor-----------------------------------------------------
	public BaseDialog(AppCompatActivity activity, int layoutId, int customViewId, ThemeStyle theme, boolean hideSysBar) {
		// Defaults to focus-change dismissal and stack tracking.
		this(activity, layoutId, customViewId, theme, hideSysBar, true);
	}

	public BaseDialog(AppCompatActivity activity, int layoutId, int customViewId, ThemeStyle theme, boolean hideSysBar, boolean clearFocusOnLoss) {
		// Tracks the sheet in openDialogs by default.
		this(activity, layoutId, customViewId, theme, hideSysBar, clearFocusOnLoss, true);
	}

	public BaseDialog(AppCompatActivity activity, int layoutId, int customViewId, ThemeStyle theme, boolean hideSysBar, boolean clearFocusOnLoss, boolean trackInStack) {
		// Counted on creation, not on show; only onDialogDismissed lowers it, clamped at zero.
		ThemedDialog.openCount++;
		this.activity = activity;
		this.useStatusBarStyle =true;
		this.theme = theme;
		this.clearFocusOnLoss = clearFocusOnLoss;
		this.trackedInStack = trackInStack;
		this.customViewId = customViewId;
		// Ad-free or ad-disabled users get 0 here, before the hook runs, so onBeforeInit already
		// sees ads off.
		if (MyApp.prefs.isAdFree() || !MyApp.prefs.isAdEnabled())
			this.customViewId = 0;
		// Runs before the theme is built, so a subclass may change useStatusBarStyle here and so
		// decide whether the saved user theme overrides the requested one.
		onBeforeInit(); //独自にセットアップを実行

		fullScreen=false;
		// useStatusBarStyle is passed as overrideFromPref, so with the default true the saved
		// theme name replaces the requested color while the _FULL variant is kept.
		themeConfig = prepareTheme(activity,settings,this.theme,this.useStatusBarStyle);
		// The resolved style can differ from the argument: AUTO becomes a concrete style and white
		// mode forces LIGHT or LIGHT_FULL.
		this.theme = themeConfig.style;
		this.fullScreen = themeConfig.fullScreen;

		dialog = new BaseBottomSheet(activity,layoutId,themeConfig.dialogThemeRes);
		contentView =  dialog.contentView;
		// Inflates the layout here when the sheet supplied no content view; with a null parent the
		// root's layout params are not applied.
		if(contentView==null) {
			dialog.contentView = (ViewGroup) LayoutInflater.from(activity).inflate(layoutId, null);
			contentView = dialog.contentView;
		}
		applyThemeStyle(activity, contentView,  themeConfig); //コンテンツに色を適用する
		// Checks again, now including the per-activity hidden flag; hides both the shared ad
		// container and the custom view, and the zero id makes onDialogShown skip ad setup.
		if (this.customViewId == 0 || MyApp.prefs.isAdFree() || MyApp.prefs.isAdHidden(activity)) {
			AppUtils.hideView(contentView.findViewById(R.id.ad_container));
			AppUtils.hideView(contentView.findViewById(this.customViewId));
			this.customViewId=0;
		}
		// Any focus change, gained or lost, dismisses the dialog, since onFocusChanged ignores
		// hasFocus.
		if (clearFocusOnLoss) {
			// フォーカスが変わったら閉じる
			contentView.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
		}
		// Layouts without a close button are allowed.
		try {
			ImageButton closeButton = contentView.findViewById(R.id.btn_close);
			if (closeButton != null)
				closeButton.setOnClickListener(v -> onCloseButtonClick(v));
		} catch (Exception ignore) {}

		try {
			applyStatusBar(activity);
		}catch (Exception ignore){}
		initialized = true;
		// Reset here with NONE, then set up in dialog mode; onDialogDismissed resets it again with
		// dialogType.
		MessageDispatcher.resetLooperIfChanged(ViewMode.NONE);
		MessageDispatcher.init(activity, dialogType);
	}

	//実装メソッド(オーバーライド用)----------------------------------------------
	public void onBeforeInit() {   } //初期化前に実行

	/**
	 * Called from onDialogShown after bar colors are set and before ad setup and the listener's
	 * onShown.
	 */
	public void onBeforeShow() {} //表示時に実行

	/**
	 * Called on dismissal after the stack removal and before ad release; skipped when the activity
	 * is already destroyed.
	 */
	public void onAfterDismiss(){} //閉じたあとの処理

	public void dismissDialog() {
		try {
			// The keyboard is hidden while the window still holds its focused view; dismiss then
			// reaches onDialogDismissed through the listener set in showDialog.
			hideKeyboard(getActivity());
			if (dialog != null) dialog.dismiss();
		} catch (Exception ignore) {
		}
	}
	//ライフサイクルメソッド------------------------------------------------------------

	protected void setSoftInputMode(boolean resize) {

		// Only acts on the main thread; elsewhere the call does nothing. Only the keyboard
		// visibility state is set, not an adjust mode.
		if (dialog == null) return;

		try {
			if(!ThreadUtil.checkMainThread(false))return;
			Window win = dialog.getWindow();
			if (win == null) return;
			if (resize) win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			else win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Exception ignore) {
		}
	}

	private void onDialogShown(DialogInterface di) {
		try {
			// Hides the host activity's action bar while the sheet is shown; this class does not
			// show it again.
			ActionBar ab = getActivity().getSupportActionBar();
			if (ab != null) {
				ab.hide();
			}
		} catch (Exception ignore) {}
		try {
			Window win = dialog.getWindow();
			if (win != null) {
				// Clearing these flags lets the dialog window take focus and use the soft
				// keyboard, which EditText fields in the content need; the input mode is then
				// reapplied.
				win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				setSoftInputMode(resizeOnInput);
			}

		} catch (Exception ignore) {}
		try {
			// The returned flag tells whether light system bars were applied and is reused for the
			// bar colors below.
			boolean lightSys	= WindowUtils.applySystemUiFlags(getDialog().getWindow()); //システムバーの設定
			try{
				WindowUtils.adjustTopInset(getActivity(), contentView);
			}catch (Exception ignore){}
			// The decor view stays hidden from here until refreshWindowDecor below, across the
			// inset, color, hook, ad and listener steps.
			adjustDecorView();

			try {
				Window win = dialog.getWindow();//色設定
				SystemBarUtils.applyBarColorToWindow(getActivity(), win, MyApp.prefs.getBarColor(getActivity()), lightSys);
			} catch (Exception ignore) {}

			onBeforeShow();

			//adview インスタンス生成
			try {
				// The custom view acts only as a presence check; the container actually used is
				// R.id.ad_container. A nonzero id whose view is absent from the layout skips ads.
				if (customViewId > 0) {
					adContainer = contentView.findViewById(customViewId);
					if(adContainer != null) {
						adContainer = contentView.findViewById(R.id.ad_container);
						setupAdView(contentView.getContext());
						updateAdLayout();
					}
				}
			} catch (Exception ignore) {	}

			if (listener != null) listener.onShown();
			refreshWindowDecor();
			// The delay is counted from the moment the dialog is shown.
			if (autoDismissDelay > 0 && autoDismissTimer != null)autoDismissTimer.schedule(new DismissTask(BaseDialog.this), autoDismissDelay);

		} catch (Exception ignore) {}
	}

	/**
	 * Runs on every dismissal, however it was triggered. The shared counter goes down but is
	 * clamped so it never drops below zero. If the activity is destroyed, it returns before the
	 * stack removal, onAfterDismiss, ad release and listener; a finishing one skips just the listener.
	 * The finally block always clears activity, so getActivity() returns null afterwards.
	 */
	private void onDialogDismissed(DialogInterface dialog) {
		try {
			ThemedDialog.openCount--;
			if (ThemedDialog.openCount < 0) ThemedDialog.openCount = 0;
			// Clears the static full-screen flag of BaseBottomSheet whatever this sheet's theme
			// was.
			BaseBottomSheet.sFullscreen = false;
			// Runs before the finally block clears activity, since hideKeyboard also reads that
			// field.
			hideKeyboard(getActivity());
			MessageDispatcher.resetLooperIfChanged(dialogType);
			try {
				if (activity != null && activity.isDestroyed()) return;
			} catch (Exception ignore) {}
			if (trackedInStack) removeFromStack(BaseDialog.this.dialog);
			onAfterDismiss(); //他の独自処理
			releaseAdView();
			if (activity != null && activity.isFinishing()) return;
			if (listener != null)listener.onDismissed();
		} catch (Exception ignore) {
		} finally {
			activity = null;
		}
	}

	//Utils-------------------------------------------------------
	public static boolean removeFromStack(BaseBottomSheet dialog) {
		// Removes only the first entry equal to the given sheet; returns false for an empty stack
		// or an absent sheet.
		try {
			if (openDialogs.size() > 0) {
				int index = openDialogs.indexOf(dialog);
				if (index >= 0) {
					openDialogs.remove(index);
					return true;
				}
			}
		} catch (Exception ignore) {

		}
		return false;
	}

	public static void setAllCancelable(boolean cancelable) {
		try {
			// Walks a copy so the stack can change during the loop, and a failure on one sheet
			// does not stop the rest.
			List<BaseBottomSheet> copy = new ArrayList<>(openDialogs);
			for (BaseBottomSheet d : copy) {
				try {
					d.getBehavior().setHideable(cancelable);
				} catch (Exception ignore) {}
			}
		} catch (Exception ignore) {
		}
	}

	// 裏の背景
	public static void applyDecorBackground(AppCompatActivity activity, ViewGroup con,boolean lightStatus, boolean fullScreen) {

		// Full-screen forces a white window background and light default colors whatever
		// lightStatus was passed.
		if (fullScreen){
			try {
				activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"));
			} catch (Exception ignore) {}
			lightStatus = true;
		}
		ThemeUtils.applyDefaultColors(con,lightStatus);
	}

	public static void applyThemeStyle(AppCompatActivity activity, ViewGroup con, ThemeInfo style) {
		try {
			// whiteMode is also passed below as fullScreen, so in white mode the background is set
			// white and light colors are forced.
			if (style.whiteMode){
				try {
					activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"));
				} catch (Exception ignore) {}
			}
			BaseDialog.applyDecorBackground(activity, con,style.lightStatusBar, style.whiteMode);
		} catch (Exception ignore) {}
	}

	public static void addToStack(BaseBottomSheet dialog) {
		try {
			// Newest first, so getTopDialog returns the last sheet added; the same sheet added
			// twice appears twice.
			openDialogs.add(0, dialog);
		} catch (Exception ignore) {

		}
	}

	public static void dismissAll() {
		try {
			List<BaseBottomSheet> copy = new ArrayList<>(openDialogs);
			// The stack is emptied before dismissing, so removeFromStack in each dismiss callback
			// finds nothing; a failing dismiss still moves on to the next entry.
			openDialogs.clear();
			while (!copy.isEmpty()) {
				try {
					BaseBottomSheet dialog = copy.get(0);
					dialog.dismiss();
				} catch (Exception ignore) {
				}
				copy.remove(0);
			}
		} catch (Exception ignore) {}
	}

	public static ThemeStyle resolveTheme(Context context, ThemeStyle theme, boolean overrideFromPref) {

		ThemeStyle resolvedTheme = theme;
		try {
			// AUTO maps the current app theme's CacheSize to the matching style, with DARK for
			// anything unrecognised; AUTO_FULL does the same into the _FULL variants. Other styles
			// pass through.
			if (resolvedTheme == ThemeStyle.AUTO) {
				CacheSize cacheSize = CacheSize.fromTheme(context, ThemeUtils.getCurrentTheme(context));
				if (cacheSize == CacheSize.DARK) resolvedTheme = ThemeStyle.DARK;
				else if (cacheSize == CacheSize.LIGHT) resolvedTheme = ThemeStyle.LIGHT;
				else if (cacheSize == CacheSize.BLACK) resolvedTheme = ThemeStyle.BLACK;
				else if (cacheSize == CacheSize.BLUE) resolvedTheme = ThemeStyle.BLUE;
				else resolvedTheme = ThemeStyle.DARK;
			} else if (resolvedTheme == ThemeStyle.AUTO_FULL) {
				CacheSize cacheSize = CacheSize.fromTheme(context, ThemeUtils.getCurrentTheme(context));
				if (cacheSize == CacheSize.DARK) resolvedTheme = ThemeStyle.DARK_FULL;
				else if (cacheSize == CacheSize.LIGHT) resolvedTheme = ThemeStyle.LIGHT_FULL;
				else if (cacheSize == CacheSize.BLACK) resolvedTheme = ThemeStyle.BLACK_FULL;
				else if (cacheSize == CacheSize.BLUE) resolvedTheme = ThemeStyle.BLUE_FULL;
				else resolvedTheme = ThemeStyle.DARK_FULL;
			}
			// The saved name replaces the color but keeps full-screen: a resolved BLUE_FULL with a
			// saved "light" gives LIGHT_FULL. Names starting with SYSTEM, TIMED or USER fall back
			// to DARK; if valueOf finds no constant, the exception is swallowed and the earlier
			// result is returned.
			if (overrideFromPref) {
				String userTheme = MyApp.prefs.getThemeName(context).toUpperCase();
				if (userTheme.startsWith("SYSTEM") || userTheme.startsWith("TIMED") || userTheme.startsWith("USER"))userTheme = "DARK";
				resolvedTheme = resolvedTheme.name().contains("_FULL")? ThemeStyle.valueOf(userTheme + "_FULL") : ThemeStyle.valueOf(userTheme);
			}
		} catch (Exception ignore) {
		}
		return resolvedTheme;
	}

	public static ThemeInfo buildThemeConfig(Activity activity, ThemeStyle inputTheme, boolean useStatusBarStyle) {

		ThemeInfo config = new ThemeInfo();
		try {
			// Small landscape screens get the second dialog resource of each pair.
			boolean small = AppUtils.isSmallLandscape(activity);
			ThemeStyle defaultStyle = BaseDialog.resolveTheme(activity, inputTheme, useStatusBarStyle);
			// AUTO can still arrive here when resolveTheme failed before replacing it.
			if (defaultStyle == ThemeStyle.AUTO)
				defaultStyle = ThemeStyle.LIGHT;
			else if (defaultStyle == ThemeStyle.AUTO_FULL)
				defaultStyle = ThemeStyle.LIGHT_FULL;

			// Each branch sets a dialog theme, an app theme and the color key later passed to
			// CacheSize.fromKey; DIALOG shares the dark values, and _FULL branches also set
			// fullScreen. A style with no branch keeps ThemeInfo's defaults.
			if (defaultStyle == ThemeStyle.DIALOG) {
				config.dialogThemeRes = 2131886379;
				if (small) config.dialogThemeRes = 2131886380;
				config.appThemeRes = 2131886472;
				config.colorKey = "dark";
			} else if (defaultStyle == ThemeStyle.BLACK) {
				config.dialogThemeRes = 2131886379;
				if (small) config.dialogThemeRes = 2131886380;
				config.appThemeRes = 2131886472;
				config.colorKey = "black";
			} else if (defaultStyle == ThemeStyle.DARK) {
				config.dialogThemeRes = 2131886379;
				if (small) config.dialogThemeRes = 2131886380;
				config.appThemeRes = 2131886472;
				config.colorKey = "dark";
			} else if (defaultStyle == ThemeStyle.BLUE) {
				config.dialogThemeRes = 2131886373;
				if (small) config.dialogThemeRes = 2131886374;
				config.appThemeRes = 2131886469;
				config.colorKey = "blue";
			} else if (defaultStyle == ThemeStyle.SKYBLUE) {
				config.dialogThemeRes = 2131886387;
				if (small) config.dialogThemeRes = 2131886388;
				config.appThemeRes = 2131886476;
				config.colorKey = "skyblue";
			} else if (defaultStyle == ThemeStyle.CYAN) {
				config.dialogThemeRes = 2131886377;
				if (small) config.dialogThemeRes = 2131886378;
				config.appThemeRes = 2131886471;
				config.colorKey = "cyan";
			} else if (defaultStyle == ThemeStyle.BROWN) {
				config.dialogThemeRes = 2131886375;
				if (small) config.dialogThemeRes = 2131886376;
				config.appThemeRes = 2131886470;
				config.colorKey = "brown";
			} else if (defaultStyle == ThemeStyle.KHAKI) {
				config.dialogThemeRes = 2131886381;
				if (small) config.dialogThemeRes = 2131886382;
				config.appThemeRes = 2131886473;
				config.colorKey = "khaki";
			} else if (defaultStyle == ThemeStyle.OLIVE) {
				config.dialogThemeRes = 2131886385;
				if (small) config.dialogThemeRes = 2131886386;
				config.appThemeRes = 2131886475;
				config.colorKey = "olive";
			} else if (defaultStyle == ThemeStyle.LIGHT) {
				config.dialogThemeRes = 2131886383;
				if (small) config.dialogThemeRes = 2131886384;
				config.appThemeRes = 2131886474;
				config.colorKey = "light";
			} else if (defaultStyle == ThemeStyle.BLACK_FULL) {
				config.dialogThemeRes = 2131886379;
				if (small) config.dialogThemeRes = 2131886380;
				config.appThemeRes = 2131886472;
				config.colorKey = "black";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.DARK_FULL) {
				config.dialogThemeRes = 2131886379;
				if (small) config.dialogThemeRes = 2131886380;
				config.appThemeRes = 2131886472;
				config.colorKey = "dark";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.BLUE_FULL) {
				config.dialogThemeRes = 2131886373;
				if (small) config.dialogThemeRes = 2131886374;
				config.appThemeRes = 2131886469;
				config.colorKey = "blue";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.SKYBLUE_FULL) {
				config.dialogThemeRes = 2131886387;
				if (small) config.dialogThemeRes = 2131886388;
				config.appThemeRes = 2131886476;
				config.colorKey = "skyblue";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.CYAN_FULL) {
				config.dialogThemeRes = 2131886377;
				if (small) config.dialogThemeRes = 2131886378;
				config.appThemeRes = 2131886471;
				config.colorKey = "cyan";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.BROWN_FULL) {
				config.dialogThemeRes = 2131886375;
				if (small) config.dialogThemeRes = 2131886376;
				config.appThemeRes = 2131886470;
				config.colorKey = "brown";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.KHAKI_FULL) {
				config.dialogThemeRes = 2131886381;
				if (small) config.dialogThemeRes = 2131886382;
				config.appThemeRes = 2131886473;
				config.colorKey = "khaki";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.OLIVE_FULL) {
				config.dialogThemeRes = 2131886385;
				if (small) config.dialogThemeRes = 2131886386;
				config.appThemeRes = 2131886475;
				config.colorKey = "olive";
				config.fullScreen = true;
			} else if (defaultStyle == ThemeStyle.LIGHT_FULL) {
				config.dialogThemeRes = 2131886383;
				if (small) config.dialogThemeRes = 2131886384;
				config.appThemeRes = 2131886474;
				config.colorKey = "light";
				config.fullScreen = true;
			}

			// Records the chosen style; white mode below overwrites it.
			config.style = defaultStyle;
			//ステータス・ナビ
			boolean statuslight	= MyApp.prefs.isLightStatusBar(activity,defaultStyle);
			// White mode turns any color into light and keeps only full-screen: CYAN_FULL becomes
			// LIGHT_FULL with light resources, while config.fullScreen stays true from its branch.
			if (MyApp.prefs.isWhiteMode(activity)) {
				config.whiteMode = true;
				config.colorKey = "light";
				if (defaultStyle.name().endsWith("_FULL")) {
					config.style = ThemeStyle.LIGHT_FULL;
					config.dialogThemeRes = 2131886383;
					if (small) config.dialogThemeRes = 2131886384;
					config.appThemeRes = 2131886474;
				} else {
					config.style = ThemeStyle.LIGHT;
					config.dialogThemeRes = 2131886383;
					if (small)
						config.dialogThemeRes = 2131886384;
					config.appThemeRes = 2131886474;
				}
				statuslight = true;
			}
			config.lightStatusBar = statuslight;
		}catch (Exception ignore){}
		// After an exception the partly filled config is still returned.
		return config;
	}

	public static BaseBottomSheet getTopDialog() {
		try {
			// Returns null when the stack is empty.
			if (!openDialogs.isEmpty()) return openDialogs.get(0);
		} catch (Exception ignore) {

		}
		return null;
	}

	public static ThemeInfo prepareTheme(AppCompatActivity activity, StyleHolder settings, ThemeStyle inputTheme, boolean useStatusBarStyle) {
		ThemeInfo config = BaseDialog.buildThemeConfig(activity, inputTheme, useStatusBarStyle);
		try {
			String themeKey	= config.colorKey;  //色設定
			// Colors land in settings before the constructor creates the sheet.
			ThemeUtils.applyThemeColors(activity, settings, CacheSize.fromKey(themeKey), false);
		} catch (Exception ignore) {}
		return config;
	}

	private void setupAdView(Context activity) {   // AdView作成 & 追加
		try {
			if (adHelper == null)
				adHelper = new BannerAdManager(activity);
			// Combines the global disable flag with the per-activity hide flag.
			boolean hidden = MyApp.prefs.isAdDisabled() || MyApp.prefs.isAdHidden(activity);
			// When the manager is not skipping ads and this activity hides ads, destroy is called
			// before hiding is applied.
			if (!adHelper.shouldSkipAds()) {
				if (MyApp.prefs.isAdHidden(activity))
					adHelper.destroy();
			}
			adHelper.setAdsHidden(hidden);
			// Looked up again here, so ads always go into R.id.ad_container.
			adContainer = contentView.findViewById(R.id.ad_container);
			adHelper.addContainer(adContainer);
			adHelper.init(activity);

		} catch (Exception ignore) {}
	}

	private void onFocusChanged(View v, boolean hasFocus) {
		try {
			if (getDialog() != null) dismissDialog();
		} catch (Exception ignore) {}
	}

	private void onCloseButtonClick(View v) {
		try {
			dismissDialog();
		} catch (Exception ignore) {
		}
	}

	public void setDialogListener(DialogListener dialogListener) {
		this.listener = dialogListener;
	}

	// The name the viewers use for showDialog().
	public void show() {
		showDialog();
	}

	public void applyStatusBar(AppCompatActivity activity) {
		try {
			// With useStatusBarStyle false the activity's theme is left unchanged.
			if (!useStatusBarStyle)
				return;
			String key = themeConfig.colorKey;
			ThemeUtils.applyTheme(activity, CacheSize.fromKey(key));
		} catch (Exception ignore) {}
	}

	public void applyStyleFromConfig(AppCompatActivity activity, ViewGroup decor) {
		boolean light = isStatusBarLight();
		// isFullScreen reports white mode, so the decor turns white with light colors exactly when
		// white mode is on.
		boolean fullscreen = isFullScreen();
		applyDecorBackground(activity,decor,light,fullscreen);
	}

	public void setContentViewToWindow() {
		try {
			getDialog().setContentView(contentView);
		}catch (Exception ig){}
	}

	public void showDialog() {
		try {
			// Each call that gets past these checks pushes another stack entry.
			if (!initialized) return;
			if(dialog==null)return;
			if (trackedInStack) addToStack(this.dialog);
			setSoftInputMode(resizeOnInput);// IME表示状態を適用
			// White mode paints the content white before showing, on top of the constructor's
			// theme colors.
			if (MyApp.prefs.isWhiteMode(getActivity())) {
				try {
					BaseDialog2.applyBackground(getActivity(), contentView, true, true);
					AppUtils.setBackgroundColorValue(contentView,Color.parseColor("#FFFFFF"));
				} catch (Exception ignored) {}
			}
			try {
				WindowUtils.adjustTopInset(getActivity(), contentView);
			} catch (Exception ignore) {}
			// Both listeners are set before show, so the show callback finds them in place.
			dialog.setOnShowListener(d -> onDialogShown(d));
			dialog.setOnDismissListener(d -> onDialogDismissed(d));
			dialog.show();

		} catch (Exception ignore) {}
	}

	public void updateAdLayout() {
		try {
			// Needs the manager and container created during onDialogShown.
			if (getDialog() == null || adHelper == null || adContainer == null) return;
			try {
				// 広告の幅をウィンドウ幅に合わせる
				Window window = getDialog().getWindow();
				// The decor view width is 0 until the window has been laid out.
				if (window != null)adContainer.getLayoutParams().width = window.getDecorView().getWidth();
			} catch (Exception ignore) {}
			ImageView closeBtn = adContainer.findViewById(R.id.banner_close_btn);
			AdView newAdView = adHelper.createAdView(adContainer);
			// The close button is taken out by removeAllViews and added back after the new ad, so
			// it follows the ad in child order.
			adContainer.removeAllViews();
			adContainer.addView(newAdView);
			adContainer.addView(closeBtn);
			adHelper.onContainerAttached(adContainer);
		} catch (Exception ignore) {}
	}

	public void adjustDecorView() {
		try {
			if (dialog == null) return;
			Window w = dialog.getWindow();
			if (w == null) return;
			if (w.getDecorView() == null) return;
			// Hides rather than removes the decor view; refreshWindowDecor undoes it.
			AppUtils.hideView(w.getDecorView());
		} catch (Exception ignore) {
		}
	}

	public void hideKeyboard(Context context) {
		try {
			// Off the main thread only these focus steps are skipped; the EditText pass below
			// still runs.
			if(!ThreadUtil.checkMainThread(false))return;
			// 1. Activity レベルのフォーカス解除
			AppUtils.clearCurrentFocus(activity);
			// 2. ダイアログ内のフォーカスからキーボードを閉じる
			if (getDialog().getCurrentFocus() != null) {
				// Uses the given context for the service, while focus is cleared on the activity
				// field.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow( getDialog().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ignore) {
		}
		try {
			// 3. コンテンツ内の EditText ごとにキーボードを閉じる
			List<View> views = new ArrayList<>();
			// Walks the whole content tree and closes the keyboard for each EditText, including
			// fields that no longer hold focus.
			AppUtils.collectAllViews(views, contentView);
			for (View child : views) {
				if (child instanceof EditText) AppUtils.hideKeyboardForView(child);
			}
		} catch (Exception ignore) {
		}
	}

	//------------------------------------------------------------

	public void refreshWindowDecor() {
		try {
			if (dialog == null) return;
			Window w = dialog.getWindow();
			if (w == null) return;
			if (w.getDecorView() == null) return;
			AppUtils.showView(w.getDecorView());
		} catch (Exception ignore) {
		}
	}

	public void releaseAdView() {
		try {
			if (getDialog() == null || adContainer == null || adHelper == null) return;
			// Passes ads on to the next container with the content's context; returns early when
			// no ad was set up for this show.
			adHelper.showNextContainer(contentView.getContext());
		} catch (Exception ignore) {
		}
	}

	// --------------------------------------------------------------------------
	public BaseBottomSheet getCurrentDialog() {
		return getDialog();
	}

	public BaseBottomSheet getDialog() {
		return this.dialog;
	}

	/**
	 * Null after dismissal, since onDialogDismissed clears the field.
	 */
	public AppCompatActivity getActivity() {
		return activity;
	}

	public ViewGroup getContentView() {
		return contentView;
	}

	/**
	 * Passed to MessageDispatcher at creation and again at dismissal.
	 */
	protected final ViewMode dialogType = ViewMode.DIALOG;
	public ViewGroup contentView;
	public void hideSoftKeyboard() {
		hideKeyboard(getActivity());
	}

	public boolean isFullScreen() {
		// Reports white mode from the resolved theme; false when no theme has been built.
		if(themeConfig==null) return false;
		return themeConfig.whiteMode;
	}

	public boolean isStatusBarLight() {
		// False when no theme has been built.
		if(themeConfig==null) return false;
		return themeConfig.lightStatusBar;
	}


	/**
	 * Both callbacks are no-ops by default, so a subclass overrides only the one it needs.
	 */
	public abstract static class DialogListener {
		public void onDismissed() {}
		public void onShown() {}
	}

	private static class DismissTask extends TimerTask { // 遅延後にダイアログを閉じる
		@Override
		public void run() {
			// Runs on the Timer's own thread, where hideKeyboard's main-thread check skips its
			// focus steps.
			dialog.dismissDialog();
		}
		final BaseDialog dialog;
		DismissTask(BaseDialog d) {
			super();
			this.dialog = d;
		}
	}

}
