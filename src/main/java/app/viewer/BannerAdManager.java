/*
 * Places one banner AdView in whichever registered ViewGroup should show it, and keeps a single
 * shared rewarded interstitial ad with its points dialog. Containers enter through addContainer,
 * which gives each a hidden AdView child. loadBanner requests an ad; when the shared AdListener
 * reports a load, it sets loaded and calls the RefreshCallback built by init, which runs resumeAds
 * to show the banner in the first container and hide it elsewhere. Static fields (rewardedAd,
 * nextAdTime, rewardWaitMs, rewardCountdown, clickBonus) carry the rewarded flow across
 * presentRewardedAd, the load and full-screen callbacks and the dialog handlers. sdkInitialized
 * gates pauseAll, resumeAll, destroy and showNextContainer, so init or initAds has to run before
 * those act.
 */
package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.reader.settings.LogFilter;
import download.ThreadUtil;
import app.config.AppUtils;
import app.config.ContextUtils;

public class BannerAdManager {

    /**
     * The context is not stored; a new instance has no containers, no banner view, no callback and
     * loaded false until addContainer and init run.
     */
    public BannerAdManager(Context context) {
    }

    // Attaches the banner to a container and starts loading it
    private void attachBanner(Context context, ViewGroup container, boolean force) {
        // Order matters: the ad-free and null checks come first, then an empty container list
        // hides the banner instead of loading it, and the rewarded ad is preloaded before
        // shouldSkipAds can stop the banner. Any exception ends the call silently.
        try {
            if (BannerAdManager.isAdFree()) return;
            if (container == null) return;
            // Containers join the list only through addContainer, so a container passed here is
            // not loaded while nothing is registered.
            if (this.containers.isEmpty()) {
                this.refresh();
                app.config.AppUtils.hideView(this.adView);
                return;
            }
            if (MyApp.settings.isAdsRemoved()) return;
            // The rewarded ad is fetched even when the banner itself is then skipped because of
            // hiding or settings.
            BannerAdManager.loadRewardedAd(context);
            // force bypasses shouldSkipAds, including the adsHidden flag; attach, attachAll and
            // load all pass false.
            if (this.shouldSkipAds() && !force) return;
            this.currentContainer = container;
            this.loadBanner(context, container);
        } catch (Exception e) {
        }
    }

    // earliest time at which the next rewarded ad may be shown
    protected static long nextAdTime = 0L;

    /**
     * Set to 1000 after a non-forced reward while its dialog is open; onDialogDismissed runs
     * nextAction only if it is still above zero. onWatchConfirmed zeroes it before spending, so a
     * purchase attempt does not run nextAction, while a trial-ended refusal returns before zeroing
     * it.
     */
    protected static int rewardWaitMs = 0;
    /**
     * Points granted for the reward being processed: 1000, or 1500 when clickBonus is set; reset
     * to zero once addRewardPoints has used it.
     */
    protected static int rewardCountdown = 0;
    /**
     * Set to 500 when the rewarded ad is clicked and added to rewardCountdown in onRewardEarned;
     * cleared at each presentRewardedAd start and each loadRewardedAd request, so a click counts
     * only for the ad shown in between.
     */
    protected static int clickBonus = 0;

    /**
     * The single preloaded rewarded ad shared by all callers; null means none is ready. It is set
     * back to null when the ad closes, fails to show or fails to load, so loadRewardedAd requests
     * a new one.
     */
    protected static com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd rewardedAd;

    /**
     * False only when ads are allowed, not removed, and at least one of the four ad kinds is on;
     * any other combination counts as ad-free.
     */
    private static boolean isAdFree() {
        if (MyApp.settings.isBannerAdOff() && MyApp.settings.isRewardAdOff() && MyApp.settings.isFullScreenAdOff() && MyApp.settings.isNativeAdOff()) return true;
        if (!MyApp.settings.isAdsRemoved() && MyApp.settings.isAdsAllowed()) return false;
        return true;
    }

    /**
     * Returns true in every case, so the first test in shouldSkipAds does not stop it.
     */
    public static boolean isAdsEnabled() {
        return true;
    }

    // set once the Mobile Ads SDK has been initialized
    private static boolean sdkInitialized = false;

    /**
     * Managers waiting for the SDK to finish initializing. Being an instance field that init fills
     * with this object only, it holds at most this manager, removed by destroy or when
     * onSdkInitialized runs.
     */
    private final java.util.List instances = new ArrayList();

    // Helper: called from onInitializationComplete to set sdkInitialized
    private static void markInitialized(InitializationStatus status) {
        try {
            sdkInitialized = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Called when the Mobile Ads SDK initialization completes.
     * Notifies the waiting managers and clears the instances list.
     */
    private void onSdkInitialized(InitializationStatus status) {
        // Runs the callback of each waiting manager, which is resumeAds as built in init, so the
        // banner is placed once the SDK is ready.
        try {
            sdkInitialized = true;
            // move deferred callbacks to a local copy so we can safely run them
            java.util.List toNotify = new ArrayList(this.instances);
            this.instances.clear();
            for (Object manager : toNotify) {
                // The list is raw, hence the cast; only BannerAdManager instances are added to it.
                BannerAdManager bm = (BannerAdManager) manager;
                if (bm.callback != null) bm.callback.refresh(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run on the UI thread; loadRequestOnThread posts it there, and any load error is
     * swallowed here.
     */
    private void loadRequest(AdRequest adRequest) {
        try {
            this.adView.loadAd(adRequest);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the background thread started by loadBanner and hands the actual load to
     * ThreadUtil.runOnUi with the current activity.
     */
    private void loadRequestOnThread(AdRequest adRequest) {
        try {
            Activity activity = ContextUtils.getCurrentActivity();
            ThreadUtil.runOnUi(activity, () -> BannerAdManager.this.loadRequest(adRequest));
        } catch (Exception ignored) {
        }
    }

    // Helper: handle alert builder positive/negative clicks
    private static void onWatchConfirmed(AppCompatActivity activity, DialogInterface d, int which) {
        // Positive-button handler. A finished trial only shows a message and leaves the counters
        // untouched, so the dismiss listener still runs nextAction.
        try {
            if (MyApp.settings.isTrialEnded(activity)) {
                MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, R.string.trial_ended, true);
                return;
            }
            // The counters are zeroed before spending so that onDialogDismissed skips nextAction
            // whether the purchase then succeeds or not.
            BannerAdManager.rewardWaitMs = 0;
            BannerAdManager.clickBonus = 0;
            BannerAdManager.rewardCountdown = 0;
            // consumePoint takes 1000 points; a negative return means the purchase did not go
            // through, and only an error message is shown.
            long check = MyApp.settings.consumePoint(activity, 1000L);
            if (check < 0L) {
                MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, R.string.trial_buy_while_resetting, true);
                return;
            }
            // On success the banner date is saved and the purchase is announced both as a message
            // and as a notice before the dialog closes.
            MyApp.settings.saveBannerDate(activity);
            MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, R.string.trial_bought, true);
            MyApp.settings.showNotice(activity, R.string.trial_bought, null);
            d.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Negative-button handler: rewardWaitMs is still 1000 here, so the dismiss that follows runs
     * nextAction.
     */
    private static void onWatchCancelled(DialogInterface d, int which) {
        try {
            d.dismiss();
        } catch (Exception ignored) {
        }
    }

    // Helper: handle dialog dismiss event for reward flow
    private static void onDialogDismissed(Runnable nextAction, DialogInterface dialog) {
        // Worked case: a reward is earned (rewardWaitMs 1000) and the user taps cancel, so
        // nextAction runs; if the user buys instead, the counter was zeroed first and nextAction
        // does not run.
        try {
            if (BannerAdManager.rewardWaitMs > 0) {
                if (nextAction != null) nextAction.run();
            }
        } catch (Exception ignored) {
        } finally {
            // The finally block zeroes the counters even when nextAction throws, so a later
            // dismiss cannot run it a second time.
            BannerAdManager.rewardWaitMs = 0;
            BannerAdManager.clickBonus = 0;
        }
    }

    // Helper: handle onUserEarnedReward
    private static void onRewardEarned(boolean forceShow, AppCompatActivity activity, Runnable nextAction, RewardItem rewardItem) {
        // For a forced show, nextAction already ran in presentRewardedAd before the ad appeared,
        // so only the counters are reset and no points or dialog follow.
        if (forceShow) {
            BannerAdManager.rewardWaitMs = 0;
            BannerAdManager.clickBonus = 0;
            BannerAdManager.rewardCountdown = 0;
            return;
        }
        // Marks the reward dialog as pending and starts a 30-second cooldown from the moment the
        // reward is earned.
        BannerAdManager.rewardWaitMs = 1000;
        BannerAdManager.nextAdTime = System.currentTimeMillis() + 30000L;
        try {
            String messageFormat = MyApp.settings.getString(activity, R.string.trial);
            // Worked amounts: 1000 points for watching; if onAdClicked set clickBonus, it is
            // forced to 500 and the grant becomes 1500.
            BannerAdManager.rewardCountdown = 1000;
            if (BannerAdManager.clickBonus > 0) {
                BannerAdManager.clickBonus = 500;
                rewardCountdown += clickBonus;
            } else {
                BannerAdManager.clickBonus = 0;
            }
            // addRewardPoints credits the grant and returns a total that becomes the second number
            // in the message, cast to int.
            long trialMinutes = MyApp.settings.addRewardPoints(activity, BannerAdManager.rewardCountdown);
            // The grant is copied before the static counters are cleared, so the message still
            // shows 1000 or 1500.
            int displayCountdown = rewardCountdown;
            BannerAdManager.clickBonus = 0;
            BannerAdManager.rewardCountdown = 0;
            String message = String.format(Locale.getDefault(), messageFormat, displayCountdown, (int) trialMinutes);
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
            // Buy, cancel and dismiss are routed to the static handlers; the dismiss handler gets
            // nextAction and decides from rewardWaitMs whether it runs.
            builder.setMessage(message)
                    .setPositiveButton(R.string.buy, (DialogInterface dialog, int which) -> BannerAdManager.onWatchConfirmed(activity, dialog, which))
                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> BannerAdManager.onWatchCancelled(dialog, which))
                    .setOnDismissListener((DialogInterface dialog) -> BannerAdManager.onDialogDismissed(nextAction, dialog));
            ThemeUtils.showDialog(activity, builder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registered containers in registration order; resumeAds shows the banner in the first.
     * createAdView reuses the first AdView child it finds, so it adds one banner view per
     * container.
     */
    private final List containers = new ArrayList();

    /**
     * Containers displayContainer has shown, newest first; the head counts as the one on screen,
     * and showNextContainer drops it to reveal the next.
     */
    private final List pendingContainers = new ArrayList();

    /**
     * Set only when init finds a network connection, so without one MobileAds.initialize is
     * requested again on each init call.
     */
    private boolean initStarted = false;

    /**
     * The AdView last returned by createAdView in loadBanner; attachAll does nothing while it is
     * set, and destroy clears it.
     */
    private AdView adView = null;

    /**
     * Set by the shared listener's onAdLoaded and cleared only by destroy; it stays true across
     * later loads, failed ones included.
     */
    private boolean loaded = false;

    /**
     * Container most recently targeted; load uses it, and removeFrom clears it when that container
     * leaves.
     */
    private ViewGroup currentContainer = null;

    /**
     * Created once by init; its refresh runs resumeAds.
     */
    private BannerAdManager.RefreshCallback callback = null;

    /**
     * One listener shared by every AdView this manager creates; it keeps the context and container
     * from the first createAdView call, so its callbacks name that container whichever AdView
     * fires.
     */
    private AdListener adListener = null;

    /**
     * Set through setAdsHidden or hide; it makes shouldSkipAds true, and it is forced true while
     * the app is ad-free.
     */
    private boolean adsHidden = false;

    // Creates the banner for the container and requests an ad
    private void loadBanner(Context context, ViewGroup container) {
        // The rewarded ad is requested before the ad-free check, so it is fetched even when every
        // ad kind is off but ads are not removed.
        if (MyApp.settings.isAdsRemoved()) return;
        BannerAdManager.loadRewardedAd(context);
        if (isAdFree()) return;
        if (container == null) return;
        try {
            // All registered containers drop back to their non-ad children before the banner is
            // placed, so only one shows it.
            this.refresh();
            // createAdView reuses the container's AdView child or creates a hidden one; with none,
            // the method ends here and does not reach displayContainer.
            if ((this.adView = createAdView(container)) == null) return;
            // A banner from an earlier load is shown right away while the new request runs.
            if (this.loaded) {
                displayContainer(context, container);
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.adView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // With a current activity, the request goes through a new thread that posts the
                // load back to the UI; without one, it is loaded directly on the calling thread.
                if (ContextUtils.getCurrentActivity() != null) {
                    new Thread(() -> BannerAdManager.this.loadRequestOnThread(adRequest)).start();
                } else {
                    this.adView.loadAd(adRequest);
                }
            }
        } catch (Exception ignored) {
        }
        // Shows the banner now if one has loaded, or keeps the container on its other children
        // until the listener reports a load.
        displayContainer(context, container);
    }

    // Shows the loaded banner in the container, or loads one if none exists yet
    private void displayContainer(Context context, ViewGroup container) {
        // Linked with loadBanner: a missing banner view sends the call there first, and loadBanner
        // calls back here once a view exists.
        try {
            if (isAdFree()) return;
            if (this.adView == null) {
                loadBanner(context, container);
                return;
            }
            if (container == null) return;
            this.currentContainer = container;
            // Only a loaded banner on an initialized SDK is shown; the container moves to the head
            // of pendingContainers so it counts as the one on screen, and other containers are
            // left as they are.
            if (sdkInitialized && this.loaded) {
                synchronized (this.pendingContainers) {
                    this.pendingContainers.remove(container);
                    this.pendingContainers.add(0, container);
                }
                refreshContainers(container, false);
            } else {
                // Otherwise the banner view in this container stays hidden and its other children
                // are shown.
                updateChildren(container);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Non-forced variant: all limits and the cooldown apply, and points are granted after the
     * reward.
     */
    public static void showRewardedAd(AppCompatActivity activity, Runnable nextAction) {
        presentRewardedAd(activity, false, nextAction);
    }

    public static void presentRewardedAd(AppCompatActivity activity, boolean forceShow, Runnable nextAction) {
        // Checks in order: reward-free mode runs nextAction at once; the point cap, the
        // canShowRewardAd limit and the 30-second cooldown refuse with a message; then the ad
        // shows if one is loaded. forceShow skips the cap, the limit and the cooldown.
        try {
            BannerAdManager.clickBonus = 0;
            if (MyApp.settings.isRewardFree()) {
                if (nextAction != null) nextAction.run();
                return;
            }
            // Worked case: with 15000 or more banner points, a non-forced call only shows a
            // message formatted with 15000 and stops.
            if (!forceShow && MyApp.settings.getBannerPoint(activity) >= 15000L) {
                String messageFormat = MyApp.settings.getString(activity, 2131822525);
                String message = String.format(Locale.getDefault(), messageFormat, 15000);
                MessageDispatcher.showMessage(activity, LogFilter.ERROR, message, false);
                return;
            }
            // Loading is asynchronous, so an ad requested here serves a later call, not this one.
            if (rewardedAd == null) {
                BannerAdManager.loadRewardedAd(activity);
            }
            if (!forceShow) {
                if (!MyApp.settings.canShowRewardAd(activity)) {
                    MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, 2131822526, false);
                    // Debuggable builds show the refusal but continue.
                    if (!AppUtils.getDebuggable()) return;
                }
                // Worked case: an ad closed at time T sets nextAdTime to T+30000, so a non-forced
                // call at T+10000 is refused with a message.
                if (BannerAdManager.nextAdTime > 0L && System.currentTimeMillis() <= BannerAdManager.nextAdTime) {
                    MessageDispatcher.showResourceMessage(activity, LogFilter.ERROR, 2131822527, false);
                    if (!AppUtils.getDebuggable()) return;
                }
            }
            // With no ad ready, nothing is shown and nextAction is not run, forced or not.
            if (rewardedAd != null) {
                // The cooldown starts at show time too, and the dismiss callback restarts it when
                // the ad closes.
                BannerAdManager.nextAdTime = System.currentTimeMillis() + 30000L;
                OnUserEarnedRewardListener listener = rewardItem -> BannerAdManager.onRewardEarned(forceShow, activity, nextAction, rewardItem);
                // A forced show runs nextAction before the ad is displayed and clears the
                // counters; the reward listener then only clears them again.
                if (forceShow) {
                    BannerAdManager.rewardWaitMs = 0;
                    BannerAdManager.clickBonus = 0;
                    BannerAdManager.rewardCountdown = 0;
                    if (nextAction != null) nextAction.run();
                }
                rewardedAd.show(activity, listener);
            }
        } catch (Exception ignored) {
        }
    }

    // Shows the banner of the given container; optionally resets the other containers
    private void refreshContainers(ViewGroup container, boolean resetOthers) {
        // Only the target container is switched to show its AdView and hide its other children;
        // with resetOthers, every other registered container goes back to its non-ad children.
        if (container == null) return;
        if (isAdFree()) { app.config.AppUtils.hideView(container); return; }
        try {
            // Iterates over a copy so the registered list can change during the loop without
            // disturbing it.
            for (ViewGroup other : new ArrayList<ViewGroup>(this.containers)) {
                try {
                    // A container that is not registered is not touched, because the loop only
                    // reaches listed containers.
                    if (other == container) {
                        for (int i = 0; i < other.getChildCount(); i++) {
                            if (other.getChildAt(i) instanceof AdView) {
                                app.config.AppUtils.showView(other.getChildAt(i));
                            } else {
                                app.config.AppUtils.hideView(other.getChildAt(i));
                            }
                        }
                        continue;
                    }
                    if (resetOthers) {
                        this.updateChildren(other);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the banners while the containers are still listed, then forgets both lists; the AdView
     * children stay inside their containers.
     */
    private void clearAll() {
        this.refresh();
        this.containers.clear();
        this.pendingContainers.clear();
    }

    public static void loadRewardedAd(Context context) {
        try {
            // No request is made while an ad is held; a new one is fetched only after rewardedAd
            // has been cleared.
            if (rewardedAd != null) {
                return;
            }

            String adUnitId = AppUtils.getStringRes(context, R.string.adsid_video_reward);
            // Debuggable builds use the debug ad unit resource.
            if (AppUtils.getDebuggable()) {
                adUnitId = AppUtils.getStringRes(context, R.string.adsid_video_reward_debug);
            }

            // Clearing clickBonus here ties a click to the ad about to be loaded.
            BannerAdManager.clickBonus = 0;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedInterstitialAd.load(context, adUnitId, adRequest, new RewardedInterstitialAdLoadCallback() {

                @Override
                public void onAdLoaded(RewardedInterstitialAd ad) {
                    rewardedAd = ad;
                    // The full-screen callback is attached to each loaded ad as it arrives.
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            // Read in onRewardEarned, which turns any positive value into a
                            // 500-point bonus.
                            BannerAdManager.clickBonus = 500;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            // Both branches start the same 30-second cooldown from the moment the
                            // ad closes.
                            if (BannerAdManager.rewardWaitMs > 0) {
                                BannerAdManager.nextAdTime = System.currentTimeMillis() + 30000L;
                            } else {
                                BannerAdManager.nextAdTime = System.currentTimeMillis() + 30000L;
                            }
                            // Clearing the reference lets the next loadRewardedAd request a fresh
                            // ad; a shown ad is not reused.
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            // A failed show also drops the ad and starts the cooldown.
                            rewardedAd = null;
                            BannerAdManager.nextAdTime = System.currentTimeMillis() + 30000L;
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            // Reports each display to the settings, using the context given to
                            // loadRewardedAd.
                            MyApp.settings.onRewardAdShown(context);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load leaves no ad and starts the 30-second cooldown, so non-forced
                    // requests are refused until it passes.
                    rewardedAd = null;
                    BannerAdManager.nextAdTime = System.currentTimeMillis() + 30000L;
                }
            });
        } catch (Exception ignored) {
            rewardedAd = null;
        }
    }

    /**
     * Static counterpart of init: requests SDK initialization with the resolved context unless the
     * app already counts as initialized. sdkInitialized becomes true only when the SDK callback
     * runs, and no manager is notified.
     */
    public static void initAds(Context context) {
        try {
            if (MyApp.settings.isAdsRemoved()) return;
            final Context ctx = TtsController.resolveContext(context);
            if (sdkInitialized) return;

            MobileAds.initialize(ctx, (final InitializationStatus status) -> {
                markInitialized(status);
            });

            // Test device IDs are the fixed entry plus, on debuggable builds, the entries of the
            // bannerAdsIDDebug array.
            List requestConfigTestDevicesList = new ArrayList(ObjectListHelper.toList("YOUR_TEST_DEVICE_ID"));
            if (AppUtils.checkDebuggable(ctx)) {
                List tmp = AppUtils.getStringList(ctx, R.array.bannerAdsIDDebug);
                if (tmp != null && !tmp.isEmpty()) requestConfigTestDevicesList.addAll(tmp);
            }

            try {
                // If the configuration with test devices fails, a default configuration is set
                // instead.
                MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(requestConfigTestDevicesList).build());

            } catch (Exception ignored) {
                MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
            }

            // sdkInitialized is set by the initialization callback
        } catch (Exception ignored) {
        }
    }

    // Helper to create the shared AdListener once
    private AdListener createAdListener(final Context context, final ViewGroup container) {
        // Built on the first call only; later calls return the same listener and ignore their
        // arguments.
        if (this.adListener == null) {
            this.adListener = new AdListener() {

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    try {
                        // A failed load is reported to the callback's onLoadFailed, which does
                        // nothing unless overridden; loaded keeps its old value.
                        if (callback != null) callback.onLoadFailed(container);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAdLoaded() {
                    // With init's callback, the refresh runs resumeAds, which puts the banner in
                    // the first registered container; without it, the banner is shown in the
                    // captured container.
                    loaded = true;
                    try {
                        if (callback != null) {
                            callback.refresh(container);
                        } else {
                            displayContainer(context, container);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAdOpened() {
                }
            };
        }
        return this.adListener;
    }

    // Helper to create AdSize
    private AdSize createAdSize(Context context, ViewGroup container) {
        // The context must be an Activity; any other context throws a ClassCastException here, and
        // the fixed BANNER size is returned.
        try {
            Activity activity = (Activity) context;
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            float containerWidth = container.getWidth();
            // A container not yet laid out reports width 0, so the screen width is used instead.
            if (containerWidth == 0f) {
                containerWidth = widthPixels;
            }
            // Pixels become dp for the adaptive size; worked case: 1080 px at density 2.625 gives
            // 411.4, truncated to 411.
            int adWidth = (int) (containerWidth / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        } catch (Exception ignored) {
            return AdSize.BANNER;
        }
    }

    // Helper to hide the banner and show the other children of a container
    private void updateChildren(ViewGroup container) {
        // Inverse of the target step in refreshContainers: the AdView child is hidden and every
        // other child shown, so the container keeps its normal content while no banner is
        // displayed.
        if (container == null) return;
        // When the app is ad-free, the whole container is hidden instead.
        if (isAdFree()) { app.config.AppUtils.hideView(container); return; }
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof AdView) {
                    app.config.AppUtils.hideView(container.getChildAt(i));
                } else {
                    app.config.AppUtils.showView(container.getChildAt(i));
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Helper to update all containers
    private void updateAll() {
        // Walks the live list without locking; each container falls back to its non-ad children.
        try {
            for (Object containerObj : this.containers) {
                this.updateChildren((ViewGroup) containerObj);
            }
        } catch (Exception ignored) {
        }
    }

    private void attach(Context context, ViewGroup viewGroup) {
        // Non-forced attach, used by resumeAll for containers while no banner has loaded.
        this.attachBanner(context, viewGroup, false);
    }

    public boolean isEmpty() {
        return this.containers.isEmpty();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean shouldSkipAds() {
        // Unlike isAdFree, it ignores isAdsAllowed but honours adsHidden, so hide makes it true
        // while the settings still allow ads.
        if (!isAdsEnabled()) return true;
        if (MyApp.settings.isAdsRemoved()) return true;
        if (MyApp.settings.isBannerAdOff() && MyApp.settings.isRewardAdOff() && MyApp.settings.isFullScreenAdOff() && MyApp.settings.isNativeAdOff()) return true;
        return this.adsHidden;
    }

    public void pauseAll(Context context) {
        try {
            // Acts only after initialization; createAdView returns each container's AdView, adding
            // a hidden one first to a container that has none, and pause errors are skipped per
            // container.
            if (MyApp.settings.isAdsRemoved()) return;
            if (!sdkInitialized) return;
            for (Object containerObj : this.containers) {
                AdView ad = createAdView((ViewGroup) containerObj);
                if (ad == null) continue;
                try {
                    ad.pause();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void resumeAll(Context context, boolean refresh) {
        try {
            if (MyApp.settings.isAdsRemoved()) return;
            // Re-runs init when asked to refresh or when the SDK or banner is not ready, as long
            // as a context is given; callers passing null only resume or reattach.
            boolean shouldInit = !sdkInitialized || !this.loaded;
            if (context != null && (refresh || shouldInit)) init(context);
            if (!sdkInitialized) return;
            // Read once before the loop: while no banner has loaded, each container goes through
            // attach; otherwise each AdView is resumed.
            boolean loaded = this.isLoaded();
            for (Object containerObj : this.containers) {
                ViewGroup container = (ViewGroup) containerObj;
                AdView ad = createAdView(container);
                if (ad == null) continue;
                try {
                    if (!loaded) {
                        attach(container.getContext(), container);
                    } else {
                        ad.resume();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void resumeAds(Context context) {
        try {
            // This is what init's callback runs after the SDK is ready and after each banner load.
            if (MyApp.settings.isAdsRemoved()) return;
            // Without containers there is no place for a banner, so only the rewarded ad is
            // preloaded.
            if (this.containers.isEmpty()) {
                BannerAdManager.loadRewardedAd(context);
                return;
            }
            // Hidden or switched-off ads leave every container on its normal children.
            if (this.shouldSkipAds()) {
                this.updateAll();
                return;
            }
            // attachAll returns without loading once a banner view exists, so this branch starts a
            // load only before the first one.
            if (!this.isLoaded()) {
                // do a full attach if not loaded yet
                this.updateAll();
                this.attachAll(context);
                return;
            }
            ViewGroup first;
            // The list is non-empty here, checked above; the first registered container becomes
            // the target, and the rest are reset.
            synchronized (this.containers) {
                first = (ViewGroup) this.containers.get(0);
                this.currentContainer = first;
            }
            this.refreshContainers(first, true);
        } catch (Exception ignored) {
        }
    }

    public void onContainerAttached(ViewGroup container) {
        // A container coming on screen gets the banner if one is loaded and ads are not skipped,
        // otherwise its normal children; then banners are resumed without re-running init, since
        // no context is passed.
        try {
            if (MyApp.settings.isBannerAdOff()) return;
            if (container == null) return;
        } catch (Exception ignored) {
        }
        // Repeats the checks made inside the try, so either condition returns before anything
        // changes.
        if (MyApp.settings.isBannerAdOff()) return;
        if (container != null) {
            try {
                if (!this.shouldSkipAds() && this.loaded) this.refreshContainers(container, true);
                else this.updateChildren(container);
                this.resumeAll(null, false);
            } catch (Exception ignored) {
            }
        }
    }

    public void setAdsHidden(boolean hidden) {
        // An ad-free app cannot unhide: the flag stays true regardless of the argument.
        this.adsHidden = isAdFree() ? true : hidden;
    }

    public AdView addContainer(ViewGroup container) {
        // Duplicates are ignored, so a container is listed once; the returned AdView starts hidden
        // with its siblings shown. Returns null when ad-free, after hiding the whole container, or
        // on error.
        if (container == null) return null;
        if (isAdFree()) { app.config.AppUtils.hideView(container); return null; }
        try {
            synchronized (this.containers) {
                if (!this.containers.contains(container)) {
                    this.containers.add(container);
                }
            }
            AdView adViewResult = createAdView(container);
            updateChildren(container);
            return adViewResult;
        } catch (Exception ignored) {
        }
        return null;
    }

    public void destroy() {
        try {
            // Removes this manager from the waiting list first; without an initialized SDK it
            // returns next, leaving the containers, the banner view and loaded as they are.
            this.instances.remove(this);
        } catch (Exception ignored) {
        }
        try {
            if (!sdkInitialized) return;
            for (Object containerObj : this.containers) {
                ViewGroup container = (ViewGroup) containerObj;
                // For a container without an AdView child, createAdView adds a fresh one, which is
                // then destroyed here.
                AdView ad = createAdView(container);
                if (ad == null) continue;
                try {
                    ad.destroy();
                } catch (Exception ignored) {
                }
            }
            // After the views are destroyed, the lists are cleared and the state reset, so a later
            // init and load start over.
            this.clearAll();
            this.adView = null;
            this.currentContainer = null;
            this.loaded = false;
        } catch (Exception ignored) {
        }
    }

    // Helper: drops the first pending container and shows the next one
    public void showNextContainer(Context context) {
        // Needs an initialized SDK, ads that are not free and an existing banner view; otherwise
        // nothing changes.
        if (!sdkInitialized) {
            return;
        }

        if (isAdFree()) {
            return;
        }

        if (this.adView == null) {
            return;
        }

        try {
            ViewGroup nextContainer;
            synchronized (this.pendingContainers) {
                // Worked case: pending [A, B] drops A and displays B, which displayContainer keeps
                // at the head; pending [A] ends empty, and nothing is shown.
                if (this.pendingContainers.isEmpty()) return;
                this.pendingContainers.remove(0);
                if (this.pendingContainers.isEmpty()) return;
                nextContainer = (ViewGroup) this.pendingContainers.get(0);
            }
            displayContainer(context, nextContainer);
        } catch (Exception ignored) {
        }
    }

    public AdView createAdView(ViewGroup container) {
        // Returns the first AdView already in the container, so repeated calls reuse one view per
        // container; otherwise it builds one, adds it, sizes it and gives it the release or debug
        // unit ID and the shared listener.
        if (container == null) return null;
        try {
            if (isAdFree()) { app.config.AppUtils.hideView(container); return null; }
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof AdView) {
                    return (AdView) container.getChildAt(i);
                }
            }

            Context context = container.getContext();
            AdView ad = new AdView(context);
            container.addView(ad);
            // The size is taken just after addView, before layout, so the container width may
            // still be 0, and createAdSize then falls back to the screen width.
            AdSize adSize = createAdSize(context, container);
            ad.setAdSize(adSize);

            String bannerId = AppUtils.getStringRes(context, R.string.ads_banner);
            if (AppUtils.getDebuggable()) {
                bannerId = AppUtils.getStringRes(context, R.string.ads_banner_debug);
            }
            ad.setAdUnitId(bannerId);

            AdListener adListener = createAdListener(context, container);
            ad.setAdListener(adListener);
            // New views start hidden; refreshContainers reveals them after a load.
            app.config.AppUtils.hideView(ad);
            return ad;
        } catch (Exception ignored) {
        }
        return null;
    }

    public void refresh() {
        // Requests nothing despite the name; it hides the banner in every registered container.
        updateAll();
    }

    public void init(Context context) {
        // Resolves a context, builds the callback once and registers this manager. It then either
        // starts SDK initialization and returns, leaving the refresh to onSdkInitialized, or runs
        // the callback at once when the SDK already counts as initialized.
        try {
            if (MyApp.settings.isAdsRemoved()) {
                return;
            }
            final Context a = TtsController.resolveContext(context);
            if (callback == null) callback = new BannerAdManager.RefreshCallback() {

                @Override
                public void refresh(ViewGroup container) {
                    BannerAdManager.this.resumeAds(a);
                }
            };
            synchronized (this.instances) {
                if (!this.instances.contains(this)) this.instances.add(this);
            }

            // With a network connection, the flag is set immediately, before the SDK reports back,
            // so the next init call goes straight to the refresh; without one, initialization is
            // requested again next time.
            if (!sdkInitialized) {
                boolean netReady = AppUtils.isNetworkConnected(a);
                if (!this.initStarted) {
                    if (netReady) {
                        this.initStarted = true;
                        sdkInitialized = true;
                    }
                    // Completion runs onSdkInitialized on this instance, which notifies the
                    // registered managers.
                    MobileAds.initialize(a, (final InitializationStatus status) -> BannerAdManager.this.onSdkInitialized(status));

                    List requestConfigTestDevicesList = new ArrayList(ObjectLists.toList("YOUR_TEST_DEVICE_ID"));
                    if (AppUtils.checkDebuggable(a)) {
                        List tmp = AppUtils.getStringList(a, R.array.bannerAdsIDDebug);
                        if (tmp != null && !tmp.isEmpty()) requestConfigTestDevicesList.addAll(tmp);
                    }

                    try {
                        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(requestConfigTestDevicesList).build());

                    } catch (Exception ignored) {
                        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
                    }

                }

                return;
            }
            // Runs resumeAds with the resolved context.
            callback.refresh(null);
        } catch (Exception ignored) {
        }
    }

    public void attachAll(Context context) {
        try {
            // Only the first attach loads: once a banner view exists it returns, and with no
            // containers there is nothing to load.
            if (isAdFree()) return;
            if (this.adView != null) return;
            if (this.containers.isEmpty()) return;
            for (Object containerObj : this.containers) {
                // Each container goes through attachBanner; when none is skipped, a request is
                // made per container, and adView ends up as the last container's view.
                this.attachBanner(context, (ViewGroup) containerObj, false);
            }
        } catch (Exception ignored) {
        }
    }

    // The names the viewers call the banner by.

    /** The container the banner goes into next (null: none chosen). */
    public void setContainer(ViewGroup container) {
        this.currentContainer = container;
    }

    /** Loads the banner into the chosen container, or into every registered one. */
    public void load() {
        // Uses the application context; banner sizing still reads the container's own context
        // inside createAdView.
        Context context = ContextUtils.getCurrentAppContext();
        if (this.currentContainer != null) this.attachBanner(context, this.currentContainer, false);
        else this.attachAll(context);
    }

    public boolean isEnabled() {
        // True when shouldSkipAds finds ads neither switched off nor hidden.
        return !this.shouldSkipAds();
    }

    /** A viewer leaving its page: the banners pause. */
    public void close(Context context) {
        this.pauseAll(context);
    }

    public void release(Context context) {
        // The context is not used; this is the same as destroy.
        this.destroy();
    }

    /** The container no longer holds a banner and is not filled again. */
    public void removeFrom(ViewGroup container) {
        if (container == null) return;
        synchronized (this.containers) {
            // After removal, resumeAds and updateAll no longer touch this container.
            this.containers.remove(container);
        }
        synchronized (this.pendingContainers) {
            // The head stays: showNextContainer drops it as the shown one.
            int at = this.pendingContainers.indexOf(container);
            if (at > 0) this.pendingContainers.remove(at);
        }
        // Only the manager's current banner view is removed, and only when this container holds
        // it; another AdView child created for the container stays in place.
        if (this.adView != null && this.adView.getParent() == container) container.removeView(this.adView);
        if (this.currentContainer == container) this.currentContainer = null;
    }

    public void detach(ViewGroup container) {
        // Same as removeFrom.
        this.removeFrom(container);
    }

    /** The banners are hidden until shown again. */
    public void hide(Context context) {
        // The hidden flag comes first, so shouldSkipAds is true and later resumeAds calls keep the
        // banners hidden until setAdsHidden(false).
        this.setAdsHidden(true);
        this.updateAll();
    }

    /**
     * init supplies an implementation whose refresh runs resumeAds; onLoadFailed is a no-op unless
     * overridden.
     */
    public static abstract class RefreshCallback {

        // callback when load failed (optional)
        public void onLoadFailed(ViewGroup container) {
        }

        // callback when the banner is ready to be refreshed
        public abstract void refresh(ViewGroup container);
    }
}
