/*
 * Decides when to ask for an app rating and shows either the in-app review flow or the app's own
 * dialog. The decision rests on three deadlines stored through MyApp's long storage under
 * app.cancel, app.review and app.share. The prompt is due once the cancel deadline has passed and
 * neither of the other two deadlines still lies ahead. The schedule methods set each deadline to
 * the current time plus a delay and a random extra, computed once per process and then reused.
 * When no prompt is shown, the caller's onDone runs at once; when one is shown, onDone is handed
 * to MyApp.
 */
package app.viewer;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.Random;

import app.build.AppMode;
import app.config.AppUtils;
import androidx.appcompat.app.AppCompatActivity;

public abstract class RatingPrompt {

	/**
	 * When true, shouldPrompt says no before any other check, even in debuggable builds.
	 */
	public static boolean disabled = false;
	/**
	 * Cached offsets in milliseconds, where 0 means not yet computed.
	 */
	private static long cancelTime = 0;
	private static long shareTime = 0;
	private static long reviewTime = 0;
	private static long cancelDelay = 3 * 24 * 60 * 60 * 1000L; // 3 ngay
	private static long shareDelay = 14 * 24 * 60 * 60 * 1000L; // 14 ngay
	private static long reviewDelay = 35 * 24 * 60 * 60 * 1000L; // 35 ngay

	private static long loadTimestamp(Context context, String key) {
		return MyApp.instance.getLong(context, key);
	}

	protected static void saveTimestamp(Context context, String key, long timestamp) {
		try {
			MyApp.instance.putLong(context, key, timestamp);
		} catch (Exception ignored) {
		}
	}

	private static boolean shouldPrompt(Context context) {
		try {
			// Builds that are not the paid version set the shorter delays on every call, but these
			// change only offsets that have not been cached yet.
			if (MyApp.instance.isPaidVersion() == false) {
				cancelDelay = 155520000L; // 1.8 ngay
				shareDelay = 725760000L; // 8.4 ngay
				reviewDelay = 1814400000L; // 21 ngay
			}
			if (disabled == true) return false;
			// Debuggable builds skip the done, suppressed and deadline checks.
			if (AppUtils.checkDebuggable(context) == true) return true;
			if (MyApp.instance.isRatingDone() == true) return false;
			if (MyApp.instance.isRatingSuppressed() == true) return false;
			return isPromptDue(context);
		} catch (Exception e) {
			return false;
		}
	}

	private static long computeCancelTime() {
		if (cancelTime <= 0) {
			// For example, the 3-day delay plus one half-day gives 259200000 + 43200000 =
			// 302400000 ms.
			long extra = new Random().nextInt(3) * 12 * 60 * 60 * 1000L; // 0, 12 hoac 24 tieng
			cancelTime = cancelDelay + extra;
		}
		return cancelTime;
	}

	private static long computeReviewTime() {
		if (reviewTime <= 0) {
			// Adds 0 to 13 whole days; for example, the 21-day delay plus 5 days gives a 26-day
			// offset.
			long extra = new Random().nextInt(14) * 24 * 60 * 60 * 1000L;
			reviewTime = reviewDelay + extra;
		}
		return reviewTime;
	}

	private static long computeShareTime() {
		if (shareTime <= 0) {
			// Adds 0 to 6 whole days.
			long extra = new Random().nextInt(7) * 24 * 60 * 60 * 1000L;
			shareTime = shareDelay + extra;
		}
		return shareTime;
	}

	public static boolean isPromptDue(Context context) {
		if (MyApp.instance.isRatingDone() == true) return false;
		long firstLaunch = loadTimestamp(context, "app.review");
		// A review or share deadline that still lies ahead blocks the prompt, and a stored value
		// of 0 or less counts as unset.
		if (firstLaunch > 0 && System.currentTimeMillis() < firstLaunch) return false;
		firstLaunch = loadTimestamp(context, "app.share");
		if (firstLaunch > 0 && System.currentTimeMillis() < firstLaunch) return false;
		firstLaunch = loadTimestamp(context, "app.cancel");
		// The cancel deadline has no such guard, so a value of 0 or less counts as already passed.
		if (System.currentTimeMillis() > firstLaunch) return true;
		return false;
	}

	public static void resetState() {
	}

	public static void scheduleCancel(Context context) {
		try {
			computeCancelTime();
			// The deadline is stored as an absolute time: the current time plus the cached offset.
			saveTimestamp(context, "app.cancel", System.currentTimeMillis() + cancelTime);
		} catch (Exception ignored) {
		}
	}

	public static void scheduleReview(Context context) {
		try {
			computeReviewTime();
			saveTimestamp(context, "app.review", System.currentTimeMillis() + reviewTime);
		} catch (Exception ignored) {
		}
	}

	public static void scheduleShare(Context context) {
		try {
			computeShareTime();
			saveTimestamp(context, "app.share", System.currentTimeMillis() + shareTime);
		} catch (Exception ignored) {
		}
	}

	public static boolean showRatingPrompt(AppCompatActivity activity, Runnable onDone) {
		// Installs reported as AAB get the review flow and all others get the app's own dialog;
		// both paths check the same conditions first.
		if (MyApp.instance.getInstallType(activity) == AppMode.AAB) return showRatingDialogAab(activity, onDone);
		return showRatingDialog(activity, onDone);
	}

	public static boolean showRatingDialog(AppCompatActivity activity, Runnable onDone) {
		try {
			if (MyApp.instance.isRatingDone() == true) {
				if (onDone != null) onDone.run();
				return false;
			}

			if (shouldPrompt(activity) == false) {
				if (onDone != null) onDone.run();
				return false;
			}

			// Returns true once the dialog has been handed to MyApp, which receives onDone.
			MyApp.instance.showRatingDialog(activity, onDone);
			return true;
		} catch (Exception e) {
			// On any exception, including one thrown by onDone, the activity is finished and false
			// is returned.
			MyApp.instance.finishActivity(activity);
			return false;
		}
	}

	public static boolean showRatingDialogAab(AppCompatActivity activity, Runnable onDone) {
		try {
			if (MyApp.instance.isRatingDone() == true) {
				if (onDone != null) onDone.run();
				return false;
			}

			if (shouldPrompt(activity) == false) {
				if (onDone != null) onDone.run();
				return false;
			}

			MyApp.instance.showReviewFlow(activity, onDone);
			return true;
		} catch (Exception e) {
			MyApp.instance.finishActivity(activity);
			return false;
		}
	}
}
