/*
 * Builds an about panel from its layout, localizes the title and share texts, and wires the
 * feedback, rating, share and close actions, each of which calls AppUtils or RatingPrompt with the
 * owning activity. The constructor registers a lifecycle callback before buildDialog() and
 * setContentView(). Through that callback, colours are applied on each show, and dismissal
 * schedules a rating-prompt cancel before running the optional completion. show() resets the
 * rating-prompt state before handing over to the base class.
 */
package com.alvario.easyview.dialog;

import app.text.TextBuffer;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.config.AppUtils;
import app.viewer.ViewerUtils;
import app.viewer.RatingPrompt;
import app.viewer.ThemeUtils;
import app.theme.ThemeStyle;

/**
 * About dialog showing the app title, share text and feedback, rating and share actions
 */
public class AboutAppDialog extends BaseDialog2 {

	private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;
	private final Runnable completion;
	
	/**
	 * Builds and wires the dialog; show() shows it. The completion may be null; it runs only
	 * from the dismiss callback.
	 */
	public AboutAppDialog(final AppCompatActivity activity, final Runnable completion)  {
		// Ad view id 0 and no status-bar tint; the five-argument base constructor also sets
		// dismiss on focus loss and remove on dismiss to true.
		super(activity, R.layout.dialog_about_app, 0, THEME, false);
		getDialog().softInputVisible = false;
		this.completion = completion;
		
		final View close = ((ImageButton) getRootView().findViewById(R.id.btn_close));
		if (close != null) {
			close.setOnClickListener(this::onCloseClick);
		}
		
		// set title text
		
		TextView txtTitle = getRootView().findViewById(R.id.txt_name);
		// The text the layout already holds is what localizeText receives, so changing the layout
		// string changes what gets localized.
		String value = txtTitle.getText().toString();
		AppUtils.setText(txtTitle, MyApp.settings.localizeText(activity, value));

		// set share text, read from the asset when available

		TextView txtShare = getRootView().findViewById(R.id.txt_share_name);
		value = txtShare.getText().toString();
		
		TextBuffer tb = new TextBuffer();
		// When the localized asset cannot be read, value keeps the layout text and that is
		// localized instead.
		if (ViewerUtils.readLocalizedFile(activity, tb, "app/app_share")) value = tb.asString();
		AppUtils.setText(txtShare, MyApp.settings.localizeText(activity, value));
				
		// feedback	
		
		final View feedback = (TextView) getRootView().findViewById(R.id.txt_opinion);
		if (feedback != null) {
			feedback.setOnClickListener(v -> this.onFeedbackClick(activity, v));
		}
		
		// rating

		final View rating = (TextView) getRootView().findViewById(R.id.txt_rating);
		if (rating != null) {
			rating.setOnClickListener(v -> onRatingClick(activity, v));
			// The click handler stays attached, but the row is hidden when prompts are disabled
			// globally or rating is already done or suppressed.
			if (RatingPrompt.disabled || MyApp.settings.isRatingDone() || MyApp.settings.isRatingSuppressed()) { 
				AppUtils.hideView(rating);
			}	
		}
		
		// app share
		
		final View shares = (TextView) getRootView().findViewById(R.id.txt_share);
		if (shares != null) {
			shares.setOnClickListener(v -> this.onShareClick(activity, v));
		}		

		// dismiss and show callbacks

		setCallback(new ThemedDialog.LifecycleCallback() {
			@Override public void onDismissed() {
				try {
					// Everything sits in one try, so if scheduleCancel throws, the completion does
					// not run.
					super.onDismissed();
					
					RatingPrompt.scheduleCancel(activity);
					if (completion != null) completion.run();					
				} catch (Exception e) {
				}
			}				
			@Override public void onShown() {
				super.onShown();				
				// Colours are reapplied on every show, reading the dialog's themeInfo at that
				// moment.
				AboutAppDialog.this.applyTheme();
			}
		});		
			
		buildDialog();
		setContentView();				
	}
	
	/**
	 * Static so the rating row can open the rating dialog without an about instance; nothing is
	 * shown when RatingPrompt.disabled is set.
	 */
	public static void showRatingDialog(final AppCompatActivity activity) {
		try {
			if (RatingPrompt.disabled) return; 

			new InfoDialog(activity).show();					
		} catch (Exception e) {
		}
	}

	private void sendFeedback(final AppCompatActivity activity) {
		try {
			// Shares the localized feedback title text, then schedules the share prompt;
			// scheduleShare is skipped if sharing throws.
			AppUtils.shareText(activity, MyApp.settings.getString(activity, R.string.title_feedback));
			RatingPrompt.scheduleShare(activity);
		} catch (Exception e) {
		}
	}	

	private void shareApp(final AppCompatActivity activity) {
		try {
			// A positive resource id names a URL string to open; zero or less falls back to the
			// Play Store page for this package. The review prompt is scheduled only if opening did
			// not throw; otherwise the error message is shown.
			int sid = ViewerUtils.getBuildStatusRes(activity);
			if (sid > 0) {
				AppUtils.openUrl(activity, MyApp.settings.getString(activity, sid));	
			} else {
				AppUtils.openPlayStore(activity, activity.getPackageName());
			}
			RatingPrompt.scheduleReview(activity);
		} catch (Exception e) {
			MyApp.settings.showErrorMessage(activity);
		}
	}
		
	private void onFeedbackClick(AppCompatActivity activity, View arg1) {
		sendFeedback(activity);
	}
	
	private static void onRatingClick(AppCompatActivity activity, View arg1) {
		AboutAppDialog.showRatingDialog(activity);
	}
	
	private void onShareClick(AppCompatActivity activity, View arg1) {
		shareApp(activity);
	}
	
	private void applyTheme() {
		try {			
			ViewGroup container = getRootView().findViewById(R.id.layout2);
			final View feedback = (TextView) getRootView().findViewById(R.id.txt_opinion);
			final View rating = (TextView) getRootView().findViewById(R.id.txt_rating);
			final View shares = (TextView) getRootView().findViewById(R.id.txt_share);
			TextView txtTitle = getRootView().findViewById(R.id.txt_name);
			TextView txtShare = getRootView().findViewById(R.id.txt_share_name);

			// Light mode paints the root and layout2 white and gives the three action rows the nav
			// item drawable; dark mode changes only text colours, leaving backgrounds as the
			// layout and theme set them.
			if (getDialog().themeInfo.lightMode) {
				AppUtils.setBackgroundColorValue(getRootView(), Color.WHITE);
				AppUtils.setBackgroundColorValue(container, Color.WHITE);
				AppUtils.setBackgroundResTagged(feedback, R.drawable.nav_item_background);
				AppUtils.setBackgroundResTagged(rating, R.drawable.nav_item_background);
				AppUtils.setBackgroundResTagged(shares, R.drawable.nav_item_background);

				AppUtils.applyTextShadow(txtTitle, 0, 0, 0, 0xffffffff);
				AppUtils.applyTextShadow(txtShare, 0, 0, 0, 0xffffffff);

				ThemeUtils.applyColorsRecursive(getRootView(), true, Color.BLACK, 0xff444444);
								
			} else {
				ThemeUtils.applyColorsRecursive(getRootView(), false, Color.WHITE, 0xffcccccc);
			}	
		} catch (Exception e) {
		}
	}
	
	@Override
	public void show() {		
		// The reset comes before super.show() so each showing starts from a fresh rating-prompt
		// state.
		RatingPrompt.resetState();
		super.show();
	}
	
	private void onCloseClick(View v) {
		close();
	}
}
