/*
 * Runs a screen that hosts a find panel inside the find list layout and keeps it tied to the
 * shared app controller through the activity lifecycle. onCreate and every onResume reload
 * settings and theme, schedule the banner setup and call initViews, which wires the close button
 * and rebinds the lazily built FindPanel with the current layout info. One Handler on the main
 * looper is created once and shared with the panel through its host callbacks. Its messages go
 * through a size-change check, then MessageDispatcher, then handleAppMessage for the remaining
 * MSG_ codes. Most steps swallow their exceptions, so one failing call does not stop the rest of a
 * lifecycle callback.
 */
package com.alvario.easyview;

import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import app.browser.FileBrowserBase;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.config.StyleHolder;
import app.config.ToastHelper;
import app.reader.settings.MessageCode;
import app.reader.settings.LogFilter;
import app.reader.settings.PageType;
import app.settings.FindPanel;
import app.viewer.AppController;
import app.viewer.BusyCounter;
import app.viewer.BannerAdManager;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;
import app.viewer.SystemBarUtils;
import app.viewer.option.ViewMode;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.recyclerview.FileListView;

import filetype.Jp2Decoder;

import download.ThreadUtil;

import java.util.Timer;
import java.util.TimerTask;

import locale.ContextHolder;

/**
 * The handler field is inherited rather than declared here; createHandler fills it in once and
 * every later caller reuses it.
 */
public class actMainFind extends BaseActivity {
    /**
     * Banner manager built in the constructor for this activity. onPause pauses it, onResume
     * resumes it and schedules its setup, and onDestroy destroys it.
     */
    private final BannerAdManager authHelper;
    protected final StyleHolder store = new StyleHolder();
    /**
     * Starting style handed to resolveStyleForSource; loadTheme overwrites it with the resolved
     * style, so each later resolve starts from the last result.
     */
    protected ThemeStyle themeMode = ThemeStyle.DARK_FULL;
    /**
     * Stays null until loadTheme succeeds and is passed to FindPanel.bindView, so a bind that runs
     * before that gets null.
     */
    protected ThemeInfo layoutInfo = null;
    /**
     * The constructor fixes these three: keepAwake true, lockEnabled false, and wakeLock null,
     * which is what applyScreenPolicy always receives.
     */
    private final boolean keepAwake;
    private final boolean lockEnabled;
    private final PowerManager.WakeLock wakeLock;
    private ViewGroup screenGroup = null;
    /**
     * False until the first onStop. onStop runs its busy reset, toast dismissal and font init only
     * from the second stop on.
     */
    private boolean wasStopped = false;
    private ViewGroup contentGroup = null;
    private FindPanel findPanel = null;
    /**
     * True from scheduling the delayed banner setup until applyAds finishes, so a resume inside
     * that 100 ms window does not schedule a second setup.
     */
    private boolean adInitPending = false;
    /**
     * Shared by all instances: onCreate adds one and onDestroy subtracts one, clamped at zero so
     * an unmatched destroy cannot leave it negative.
     */
    public static int instanceCount = 0;


    public actMainFind() {
        keepAwake = true;
        lockEnabled = false;
        wakeLock = null;
        authHelper = new BannerAdManager(this);
    }

    /**
     * Builds the panel on the first call and binds it at once; later calls return the same panel.
     * On an exception the field is returned as it stands: null if construction failed, or an
     * unbound panel if only bindView failed.
     */
    private FindPanel getFindPanel() {
        try {
            if (findPanel == null) {
                findPanel = new FindPanel(new FileBrowserBase.HostCallbacks() {

                    // Makes sure the activity handler exists before returning it, so the panel can
                    // post messages even if it asks first; returns null if that throws.
                    @Override
                    public Handler getHandler() {
                        try {
                            initHandler(actMainFind.this);
                            return handler;
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    @Override
                    public AppCompatActivity getActivity() {
                        return actMainFind.this;
                    }

                    // With showSettings false the screen always closes. With it true, it closes
                    // only when StorageHelper reports filePath as a relative alias, and otherwise
                    // stays open.
                    @Override
                    public void onPageEvent(boolean showSettings, String filePath) {
                        try {
                            if (!showSettings) {
                                finish();
                            } else {
                                if (StorageHelper.isRelativeAlias(getActivity(), filePath)) {
                                    finish();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
                findPanel.bindView(getContentGroup(), layoutInfo);
            }
            return findPanel;
        } catch (Exception ignored) {
        }
        return findPanel;
    }

    /**
     * Goes through getFindPanel, so asking for the adapter also builds the panel if needed.
     */
    private FileListView getRecycler() {
        return getFindPanel().getAdapter();
    }

    /**
     * The lookup result is cached only when it is non-null, so a call made before setContentView
     * will look again next time.
     */
    private ViewGroup getContentGroup() {
        if (contentGroup == null) {
            contentGroup = findViewById(R.id.find_list_layout);
        }
        return contentGroup;
    }

    /**
     * Bound to the main looper, so every message is handled on the UI thread whichever thread sent
     * it.
     */
    private Handler createHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), message -> {
                return handleMessage(message);
            });
        }

        return this.handler;
    }

    /**
     * shouldHide is true when the controller is flagged or the banner date check passes, and the
     * container stays visible only when it is false. When the manager still needs setting up, that
     * setup runs 100 ms later.
     */
    private void scheduleUiUpdate() {
        try {
            MyApp.appController.checkAppTest(this);
            final boolean shouldHide = (MyApp.appController.isFlagged() ||
                    MyApp.appController.checkBannerDate(this));
            if (!authHelper.shouldSkipAds() && MyApp.appController.checkBannerDate(this)) {
                authHelper.destroy();
            }
            final ViewGroup adContainer = findViewById(R.id.admob_layout);
            AppUtils.toggleGone(adContainer, !shouldHide);
            // A non-empty manager is already set up, or its setup is still pending, so repeat
            // resumes stop here and do not schedule a second init.
            if (!authHelper.isEmpty() || adInitPending) {
                return;
            }
            // Timer runs its task on its own background thread, which is why the task hands the
            // view work to the UI thread through ThreadUtil.runOnUi.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {

                // Runs on the UI thread. It clears adInitPending even when setup throws, so a
                // later resume can try again.
                private void applyAds(boolean hideValue, ViewGroup group) {
                    try {
                        getAuthHelper(actMainFind.this).setAdsHidden(hideValue);
                        getAuthHelper(actMainFind.this).addContainer(group);
                        getAuthHelper(actMainFind.this).init(actMainFind.this);
                    } catch (Exception e) {
                    }
                    adInitPending = false;
                }

                @Override
                public void run() {
                    try {
                        ThreadUtil.runOnUi(actMainFind.this, () -> applyAds(shouldHide, adContainer));
                    } catch (Exception ignored) {
                    }
                    // Cancelling after the single run ends the timer's thread; each call creates a
                    // fresh timer.
                    timer.cancel();
                }
            };
            // Set before scheduling so the guard above sees it for the whole delay.
            adInitPending = true;
            timer.schedule(timerTask, 100);
        } catch (Exception ignored) {
        }
    }

    private void applyDisplaySetting() {
        MyApp.appController.refreshScreen(this, false);
    }

    /**
     * Called from onResume, from initViews and, through initHandler, from the panel's host
     * callbacks.
     */
    private void ensureHandler() {
        try {
            if (handler == null) {
                handler = createHandler();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The close button is wired only if the content group contains it. The panel is then built if
     * it does not exist yet.
     */
    private void bindClickListeners() {
        try {
            ImageView closeView = getContentGroup().findViewById(R.id.action_close);
            if (closeView != null) {
                closeView.setOnClickListener(this::onCloseClick);
            }
        } catch (Exception ignored) {
        }

        try {
            getFindPanel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Controller defaults are initialised before the theme is resolved and applied.
     */
    private void refreshSettings() {
        try {
            MyApp.appController.initDefaults(this);
            loadTheme(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Works on a copy, which stays valid after the Looper recycles the original once dispatch
     * ends. A size change applies the main page screen policy first, then MessageDispatcher may
     * claim the code, and anything left goes to handleAppMessage. Returning false on an exception
     * leaves the message unhandled.
     */
    private boolean handleMessage(Message msg) {
        try {
            Message copy = new Message();
            copy.copyFrom(msg);
            try {
                if (copy.getData() != null) {
                    String filePath = copy.getData().getString("file");
                }
            } catch (Exception ignored) {
            }

            MessageCode code = MessageCode.fromCode(copy.what);
            if (code == MessageCode.CODE_APP_SIZE_CHANGE) {
                MyApp.appController.applyScreenPolicy(this, screenGroup, wakeLock, PageType.MAIN, false, true);
                return true;
            }

            if (MessageDispatcher.dispatchMessageCode(this, copy, code)) {
                return true;
            }

            return handleAppMessage(copy);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Codes whose name does not start with MSG_ return false. Every MSG_ code counts as handled:
     * three have their own action and the rest only re-check the window.
     */
    private boolean handleAppMessage(Message msg) {
        try {
            MessageCode code = MessageCode.fromCode(msg.what);
            if (!code.getName().startsWith("MSG_")) {
                return false;
            }

            try {
                if (msg.getData() != null) {
                    String filePath = msg.getData().getString("file");
                }
            } catch (Exception ignored) {
            }

            switch (code) {
                case MSG_HIDE:
                    ToastHelper.dismiss();
                    return true;
                case MSG_WAIT_WORK:
                    MessageDispatcher.showResourceMessage(getApplicationContext(),
                            LogFilter.SYSTEM, R.string.wait_work, true);
                    return true;
                // The list refresh and window check share one try, so a failure in the refresh
                // skips the check but the message still counts as handled.
                case MSG_FILE_NOT_FOUND:
                    try {
                        if (getRecycler() != null) {
                            getRecycler().requestRefresh();
                        }
                        MyApp.appController.checkWindow(this);
                    } catch (Exception ignored) {

                    }
                    return true;
                default:
                    MyApp.appController.checkWindow(this);
                    return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * The guard keeps a second tap during finishing from calling finish again.
     */
    private void onCloseClick(View view) {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Resolves the style from the stored style holder and the current themeMode. The result is
     * applied to find_theme_layout, and the system bars are coloured from the accent colour and
     * the style's bar colour.
     */
    private void loadTheme(boolean animate) {
        try {
            ThemeUtils.onThemeChanged(this);
            layoutInfo = BaseDialog2.resolveStyleForSource(this, store, themeMode, true);
            themeMode = layoutInfo.style;
            ViewGroup root = findViewById(R.id.find_theme_layout);
            BaseDialog2.applyStyle(this, root, layoutInfo);
            SystemBarUtils.applyBarColor(this, MyApp.appController.getAccentColor(this), layoutInfo.barColor);
        } catch (Exception ignored) {
        }
    }

    /**
     * Static accessors used by the anonymous callback and timer classes above.
     */
    static BannerAdManager getAuthHelper(actMainFind activity) {
        return activity.authHelper;
    }

    static void initHandler(actMainFind activity) {
        activity.ensureHandler();
    }

    public void onNoActionClick(View view) {
    }

    public void onMyBannerClick(View view) {
        MyApp.appController.showDebugNotice(this);
    }

    /**
     * Banners are paused only when not finishing, since onDestroy destroys them. super.onPause
     * sits in finally so Android's required super call happens even if pausing throws.
     */
    @Override
    public void onPause() {
        try {
            if (authHelper != null && !isFinishing()) {
                authHelper.pauseAll(this);
            }
        } catch (Exception ignored) {
        } finally {
            super.onPause();
        }
    }

    /**
     * Coming back from stopped, storage is initialised again and the file browser cache is
     * refreshed with the controller marked busy. Settings and theme are then reloaded, and the
     * main page screen policy is applied with its last flag false.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            StorageHelper.initialize(this, true);
            applyDisplaySetting();
            try {
                // This busy flag is cleared by a later onStop, once wasStopped is true.
                MyApp.appController.setBusy(true);
                FileBrowser.getCache().refreshCache(this);
            } catch (Exception ignored) {
            }
            MyApp.appController.onResumeHook(this);
            refreshSettings();
            MyApp.appController.initDefaults(this);
            MyApp.appController.applyScreenPolicy(this, screenGroup, wakeLock, PageType.MAIN, false, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Window settings and the library and sync checks run first, then settings, theme and handler.
     * Then the banner manager resumes and its setup is scheduled, and initViews rebinds the panel
     * last with the freshly resolved layoutInfo.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            MyApp.appController.applyWindowSettings(this, screenGroup, false);
            PendingMessageHolder.initLibrary(this);
            SyncManager.canShowDialog(this);
        } catch (Exception ignored) {
        }
        refreshSettings();
        applyDisplaySetting();
        ensureHandler();
        try {
            if (authHelper != null) {
                authHelper.resumeAll(this, true);
                scheduleUiUpdate();
            }
        } catch (Exception ignored) {
        }
        try {
            initViews();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each start marks BusyCounter busy; onStop pairs it with endBusy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BusyCounter.beginBusy();
    }

    @Override
    protected void onStop() {
        try {
            BusyCounter.endBusy();
            // On API level R and later, with keep-screen-on locked, window settings are applied
            // once more before stopping unless the activity is finishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && MyApp.appController.isKeepScreenOnLocked() && !isFinishing()) {
                MyApp.appController.applyWindowSettings(this, screenGroup, false);
            }

            // The first stop only sets wasStopped; each later stop also clears the busy flag,
            // dismisses any toast and re-initialises fonts.
            if (wasStopped) {
                MyApp.appController.setBusy(false);
                ToastHelper.dismiss();
                MyApp.appController.initFonts(this);
            }

            wasStopped = true;
        } catch (Exception ignored) {
        } finally {
            super.onStop();
        }
    }

    /**
     * Each step runs in order: the instance count drops, the panel's helper is cleared, the
     * decoder is released, banners are destroyed, and MessageDispatcher resets for ViewMode.NONE.
     * super.onDestroy runs in finally.
     */
    @Override
    public void onDestroy() {
        try {
            if (--instanceCount < 0) {
                instanceCount = 0;
            }
            getFindPanel().clearHelper();
            try {
                Jp2Decoder.release();
            } catch (Exception ignored) {
            }
            if (authHelper != null) {
                authHelper.destroy();
            }

            MessageDispatcher.resetLooperIfChanged(ViewMode.NONE);
        } catch (Exception ignored) {
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Wraps the base context with ContextHolder before the framework attaches it, so this
     * activity's resources are looked up through the wrapper.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextHolder.wrap(newBase));
    }

    /**
     * Called from onCreate and every onResume, so the panel is rebound each time with the current
     * layoutInfo before its search state is refreshed.
     */
    public void initViews() {
        bindClickListeners();
        ensureHandler();
        getFindPanel().bindView(getContentGroup(), layoutInfo);
        getFindPanel().refreshSearchState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isFinishing()) {
            return;
        }
        try {
            MyApp.appController.loadLocale(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The five app-wide setup calls share one try, so the first failure skips the rest of them.
     * applyDisplaySetting runs before setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MyApp.setup(this);
            PendingMessageHolder.initLibrary(this);
            AppController.initApp(this);
            MyApp.appController.initSettings(this);
            MyApp.appController.loadLocale(this);
        } catch (Exception ignored) {
        }
        applyDisplaySetting();
        setContentView(R.layout.main_find_layout);
        instanceCount++;
        screenGroup = findViewById(R.id.find_root_layout);
        try {
            // Keeps the display awake while the root view is visible.
            screenGroup.setKeepScreenOn(true);
            screenGroup.setSystemUiVisibility(128);
        } catch (Exception ignored) {
        }
        MyApp.appController.applyWindowSettings(this, screenGroup, false);
        refreshSettings();
        // onResume runs right after and calls this again; adInitPending stops it from scheduling a
        // second banner setup while this one waits.
        scheduleUiUpdate();
        initViews();
    }
}
