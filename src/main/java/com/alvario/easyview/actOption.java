/*
 * Runs the settings screen: a fragment container shows one settings page at a time over the main
 * page, alongside close and home-page links. Pages are built lazily and share one HostCallbacks
 * whose handler is this activity's main-looper handler. They are switched through showPage, either
 * from layout clicks or from WM_OPTION_PAGE_ messages routed by handleMessage. Back and close
 * first remove the sub-page being shown and restore the main title, and finish only when no
 * sub-page is shown. Lifecycle methods keep the banner manager, BusyCounter, the static isOpen
 * flag and BaseBottomSheet.sFullscreen in step with the screen, and a start out of idle can
 * trigger a pass check.
 */
package com.alvario.easyview;

import app.browser.FileBrowserBase;
import app.config.AppUtils;
import app.config.IntentLauncher;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.settings2.BaseFragment;
import app.settings2.CacheSettingsFragment;
import app.settings2.ImageSettingsFragment;
import app.settings2.MainSettingsFragment;
import app.settings2.SettingsFragment;
import app.settings2.SettingsFragment2;
import app.settings2.TextSettingsFragment;
import app.viewer.AppController;
import app.viewer.BannerAdManager;
import app.viewer.BookPreloader;
import app.viewer.BusyCounter;
import app.viewer.ConfigSyncManager;
import app.viewer.PassCodeManager;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import locale.ContextHolder;

import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.CloudSettingsDialog;

import java.util.List;

/**
 * The handler field comes from the superclass; initHandler fills it in once.
 */
public class actOption extends BaseActivity {
    /**
     * Static, so it is shared by all instances: onCreate sets it and onDestroy clears it.
     */
    public static boolean isOpen = false;
    private final boolean isEnabled = true;
    /**
     * Page type for every applyScreenPolicy call here; brightness in onRestart and onResume uses
     * PageType.MAIN instead.
     */
    private final PageType screenType = PageType.OPTION;
    private final BannerAdManager authHelper;
    /**
     * Created in the constructor and handed to PassCodeManager when a fingerprint check is
     * requested.
     */
    private final IntentLauncher passCodeLauncher;
    private ViewGroup rootGroup = null;
    /**
     * Each page is built on first use and kept, so later visits show the same instance.
     */
    private MainSettingsFragment mainPage = null;
    private SettingsFragment2 appPage = null;
    private SettingsFragment appActionPage = null;
    private TextSettingsFragment textPage = null;
    private ImageSettingsFragment imagePage = null;
    private CacheSettingsFragment networkPage = null;
    /**
     * Sub-page shown over the main page, or null when only the main page is showing; close and
     * back act on it.
     */
    private BaseFragment currentPage = null;
    /**
     * False for the first onResume, which follows onCreate's own banner setup. onResume sets it in
     * finally, so every later resume refreshes the banner.
     */
    private boolean needsRefresh = false;
    /**
     * Built once by getCallbacks and shared by every page.
     */
    private FileBrowserBase.HostCallbacks callbacks = null;

    public actOption() {
        authHelper = new BannerAdManager(this);
        passCodeLauncher = new IntentLauncher(this);
    }

    /**
     * Bound to the main looper, so messages are handled on the UI thread. sendMessage and
     * sendMessageDelayed post through this field.
     */
    private void initHandler() {
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper(), msg -> handleMessage(msg));
        }
    }

    /**
     * Works on a copy of the message, which stays valid after the Looper recycles the original.
     * Unknown codes and exceptions return false, so the message counts as unhandled.
     */
    private boolean handleMessage(Message msg) {
        try {
            Message msgCopy = new Message();
            msgCopy.copyFrom(msg);
            MessageCode messageCode = MessageCode.fromCode(msgCopy.what);
            switch (messageCode) {
                case CODE_APP_SIZE_CHANGE:
                    MyApp.appController.applyScreenPolicy(this, rootGroup, null, screenType, false, true);
                    return true;
                // Sent by onStart when the app leaves idle with the always-check setting on.
                case WM_AUTH_FINGER_REQ:
                    PassCodeManager.startCheck(this, handler, passCodeLauncher, rootGroup);
                    return true;
                // Posted 50 ms after onCreate: it fills the version text, opens the main page and
                // applies the theme. The inner try means a failure opening the main page does not
                // skip the theme.
                case WM_OPTION_CREATE_START:
                    try {
                        updateTitle();
                        try {
                            layout_MainClick(null);
                        } catch (Exception ignored) {
                        }
                        applyTheme();
                    } catch (Exception ignored) {
                    }
                    return true;
                // Posted 200 ms after a resume that finds the theme changed; open dialogs are
                // dismissed before the theme is reapplied.
                case WM_OPTION_CHANGE_THEME:
                    try {
                        MyApp.appController.initDelegate(this);
                        BaseDialog.dismissAll();
                        applyTheme();
                    } catch (Exception ignored) {
                    }
                    return true;
                // A passed check shows the root view; a failed one goes through requestExit.
                case WM_PASS_CHECK_OK:
                    AppUtils.showView(rootGroup);
                    return true;
                case WM_PASS_CHECK_ERROR:
                    requestExit();
                    return true;
                case WM_OPTION_CHANGE_LANG:
                    MyApp.appController.loadLocale(this);
                    return true;
                // Requests access to the external SD volume root through the controller's shared
                // launcher.
                case WM_OPTION_PAGE_PERM_SD:
                    MyApp.appController.requestPathAccess(this, StorageHelper.getVolumeRootPath(this, "#EXT_SD"), MyApp.appController.getLauncher(), null);
                    return true;
                // Page messages reuse the click handlers with a null view, so a message and a tap
                // behave the same.
                case WM_OPTION_PAGE_MAIN:
                    layout_MainClick(null);
                    return true;
                case WM_OPTION_PAGE_APP:
                    layout_AppClick(null);
                    return true;
                case WM_OPTION_PAGE_APP_ACTION:
                    layout_AppActionClick(null);
                    return true;
                case WM_OPTION_PAGE_TEXT:
                    layout_TextViewClick(null);
                    return true;
                case WM_OPTION_PAGE_IMAGE:
                    layout_ImageViewClick(null);
                    return true;
                case WM_OPTION_PAGE_NETWORK:
                    layout_NetworkClick(null);
                    return true;
                default:
                    return false;
            }
        }
        catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The saved theme is applied first, so the window background and bar colour come from the
     * resulting theme colours. Inside the settings container, name views get the darkener colour
     * and data views the darkerer colour. The close icon tint follows whether the reader theme is
     * light.
     */
    private void applyTheme() {
        ThemeUtils.applySavedTheme(this);
        ThemeUtils.onThemeChanged(this);
        SystemBarUtils.applyBarColor(this, MyApp.appController.getAccentColor(this), true);
        try {
            getWindow().setBackgroundDrawableResource(ThemeUtils.themeColors.themeColorRes);
        } catch (Exception ignored) {
        }
        try {
            AppUtils.applyIconTint(this.findViewById(R.id.setting_close), ThemeUtils.isLightReader(this));
            View view = this.findViewById(R.id.settings_container);
            List<View> allViews = AppUtils.getAllChildViews(view);
            View []nameViews = ThemeUtils.filterNameViews(allViews);
            View []dataViews = ThemeUtils.filterDataViews(allViews);
            ThemeUtils.setBackgroundColors(this, R.color.darkener, nameViews);
            ThemeUtils.setBackgroundColors(this, R.color.darkerer, dataViews);

            // The back-page icon is set here and again on every resume.
            View go_page = this.findViewById(R.id.go_page_btn);
            if(go_page != null){
                AppUtils.setImageRes((ImageView)go_page, R.drawable.ic_backpage);
            }
        }
        catch (Exception ignore){}
    }

    /**
     * The version view shows the app_version string, a space, then the version name. Nothing
     * changes if the view is missing.
     */
    private void updateTitle() {
        try {
            String target = "";
            String versionName = AppUtils.getVersionName(this);
            TextView appVersion = this.findViewById(R.id.APP_version);
            if(appVersion != null){
                target = MyApp.appController.getStringSafe(this, R.string.app_version);
                target = target + " " + versionName;
                AppUtils.setText(appVersion, target);
            }
        }
        catch (Exception ignore){}
    }

    /**
     * The resource id comes from the page's getTitleRes. If the title view is missing, the call
     * is silently skipped.
     */
    private void setPageTitle(int resourceId){
        try{
            TextView textView = this.findViewById(R.id.setting_name);
            textView.setText(resourceId);
        }
        catch (Exception ignore){}
    }

    /**
     * When a main handler exists, exit is handed to it by sending WM_APP_EXIT right away, and this
     * activity is not finished here. Otherwise the controller finishes this activity.
     */
    private void requestExit() {
        if (MyApp.appController.getMainHandler() != null) {
            AppUtils.sendFileMessageNow(MyApp.appController.getMainHandler(), MessageCode.WM_APP_EXIT.getCode());
            return;
        }

        MyApp.appController.finishActivity(this);
    }

    /**
     * The container is hidden when reading is locked or the banner date check passes, and shown
     * otherwise. Setup runs immediately and is skipped whenever the manager is not empty.
     */
    private void setupAuthState() {
        try {
            MyApp.appController.checkAppTest(this);
            final boolean shouldHide = (MyApp.appController.isReadLocked() ||
                    MyApp.appController.checkBannerDate(this));

            if (!authHelper.shouldSkipAds() && MyApp.appController.checkBannerDate(this)) {
                authHelper.destroy();
            }

            final ViewGroup adContainer = findViewById(R.id.admob_option_layout);
            AppUtils.toggleGone(adContainer, !shouldHide);
            if (!authHelper.isEmpty()) {
                return;
            }

            authHelper.setAdsHidden(shouldHide);
            authHelper.addContainer(adContainer);
            authHelper.init(this);

        } catch (Exception ignored) {
        }
    }

    /**
     * One instance per activity, created on first request and passed to every page constructor.
     */
    public FileBrowserBase.HostCallbacks getCallbacks() {
        if(this.callbacks == null){
            this.callbacks = new FileBrowserBase.HostCallbacks() {
                @Override
                public Handler getHandler() {
                    if(actOption.this.handler == null){
                        actOption.initHandlerFor(actOption.this);
                    }
                    return actOption.this.handler;
                }

                @Override
                public IntentLauncher getSelectionInfo() {
                    return MyApp.appController.getLauncher();
                }

                @Override
                public AppCompatActivity getActivity() {
                    return actOption.this;
                }
            };
        }
        return this.callbacks;
    }

    /**
     * Each page click builds its page once and shows it through showPage. Errors are swallowed,
     * leaving the current page in place.
     */
    public void layout_AppActionClick(View view) {
        try {
            if(appActionPage == null){
                appActionPage = new SettingsFragment(getCallbacks());
            }
            showPage(appActionPage);
        }
        catch (Exception ignore){}
    }

    public void layout_AppClick(View view) {
        try {
            if(appPage == null){
                appPage = new SettingsFragment2(getCallbacks());
            }
            showPage(appPage);
        }
        catch (Exception ignore){}
    }

    public void layout_ImageViewClick(View view) {
        try {
            if(imagePage == null){
                imagePage = new ImageSettingsFragment(getCallbacks());
            }
            showPage(imagePage);
        }
        catch (Exception ignore){}
    }

    /**
     * The main page is added once and then stays attached beneath sub-pages. If it is already
     * added, any sub-page shown over it is closed; otherwise it is shown through showPage.
     */
    public void layout_MainClick(View view) {
        try{
            if(mainPage == null) {
                mainPage = new MainSettingsFragment(getCallbacks());
            }
            // Example: main page added and text page shown, so currentPage is the text page and
            // onOptionCloseClick removes it and restores the main title.
            if(mainPage.isAdded()){
                if(currentPage != null){
                    onOptionCloseClick(null);
                }
            }
            else{
                showPage(mainPage);
            }
        }
        catch (Exception ignore){}
        // Clearing currentPage makes back or close finish the activity instead of hiding the main
        // page. It also means the next showPage does not remove the main page.
        currentPage = null;
    }

    public void layout_NetworkClick(View view) {
        try {
            if(networkPage == null){
                networkPage = new CacheSettingsFragment(getCallbacks());
            }
            showPage(networkPage);
        }
        catch (Exception ignore){}
    }

    public void layout_TextViewClick(View view) {
        try {
            if(textPage == null){
                textPage = new TextSettingsFragment(getCallbacks());
            }
            showPage(textPage);
        }
        catch (Exception ignore){}
    }

    /**
     * A null page is ignored. The previous page is removed before the new one is added, and the
     * title is set before the commit.
     */
    public void showPage(BaseFragment fragment) {
        if ( fragment == null){
            return;
        }
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // When currentPage is null, as after layout_MainClick, nothing is removed, so the main
            // page stays and the new page is added over it.
            if(currentPage != null){
                transaction.remove(currentPage);
            }
            currentPage = fragment;
            transaction.add(R.id.fragment_container, fragment);
            int titleIdRes = fragment.getTitleRes();
            setPageTitle(titleIdRes);
            // commit schedules the transaction to run later on the main thread, so the page
            // appears after this method returns.
            transaction.commit();
        }
        catch (Exception ignore){}
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextHolder.wrap(newBase));
    }

    /**
     * Each result is offered to SyncManager, ConfigSyncManager and CloudSettingsDialog in that
     * order, stopping at the first that claims it. Unclaimed results, and ones whose handling
     * threw, reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (SyncManager.handleActivityResult(this, requestCode, resultCode, data)) {
                return;
            }
            if (ConfigSyncManager.onActivityResult(this, requestCode, resultCode, data)) {
                return;
            }
            if (CloudSettingsDialog.handleActivityResult(this, requestCode, resultCode, data)) {
                return;
            }
        } catch (Exception ignored) {
        }

        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reloads the locale on every configuration change, even while finishing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        try {
            MyApp.appController.loadLocale(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Global setup and settings come first, then the layout and root view, then screen and window
     * policy. After that come the handler, banner setup, controller registration, launcher and
     * preload, and the header click listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            isOpen = true;
            MyApp.setup(this);
            try {
                PendingMessageHolder.initLibrary(this);
                AppController.initApp(this);
                MyApp.appController.initSettings(this);
                MyApp.appController.loadLocale(this);
                MyApp.appController.applyKeepScreenOn(this);
                // Bottom sheets are flagged fullscreen while this screen is in front. onPause and
                // onDestroy clear the flag and onResume sets it again.
                BaseBottomSheet.sFullscreen = true;
            }
            catch (Exception ignore){}
            setContentView(R.layout.main_option_layout);
            rootGroup = this.findViewById(R.id.settings_container);

            MyApp.appController.applyScreenPolicy(this, rootGroup, null, this.screenType, false, true);
            MyApp.appController.applyWindowSettings(this, rootGroup, true);
            MyApp.appController.refreshScreen(this, false);
            initHandler();
            setupAuthState();
            MyApp.appController.setPageViewer(this);
            MyApp.appController.createLauncher(this);
            BookPreloader.prepare();
            View view = this.findViewById(R.id.setting_close);
            if(view != null){
                view.setOnClickListener(this::onOptionCloseClick);
            }
            view = this.findViewById(R.id.go_page_btn);
            if(view != null){
                // The back-page button, app link, version text and home link all open the same
                // external page.
                view.setOnClickListener(this::onGoHomePageClick);
            }
            view = this.findViewById(R.id.APP_link);
            if(view != null){
                view.setOnClickListener(this::onGoHomePageClick);
            }
            view = this.findViewById(R.id.APP_version);
            if(view != null){
                view.setOnClickListener(this::onGoHomePageClick);
            }
            view = this.findViewById(R.id.setting_home_link);
            if(view != null){
                view.setOnClickListener(this::onGoHomePageClick);
            }
            // Posted to the handler, so the title, main page and theme are set up 50 ms later,
            // after onCreate returns.
            sendMessageDelayed(MessageCode.WM_OPTION_CREATE_START, 50);
        }
        catch (Exception ignore){}
    }

    @Override
    public void onDestroy(){
        // isOpen clears before any cleanup, and each step has its own try so one failure does not
        // skip the others.
        isOpen = false;
        try {
            try {
                authHelper.destroy();
            }
            catch (Exception ignore){}
            try {
                PendingMessageHolder.takePendingMessage();
            }
            catch (Exception ignore){}
            try {
                MyApp.appController.releaseHandlers();
                ThemeUtils.applyPendingOptions();
            }
            catch (Exception ignore){}
        }
        finally {
            // Always runs, so the fullscreen flag is cleared and super.onDestroy called even if
            // cleanup throws.
            BaseBottomSheet.sFullscreen = false;
            super.onDestroy();
        }
    }

    public void onGoHomePageClick(View view) {
        // Opens the EXTERNAL_LINK string resource as a URL.
        String external_link = AppUtils.getStringRes(this, R.string.EXTERNAL_LINK);
        AppUtils.openUrl(this, external_link);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it closes a shown sub-page, or otherwise finishes the activity.
        // Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onOptionCloseClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: text page shown, so it is removed, currentPage is cleared and the main title is
     * restored, or settings_title if the main page was never built, and the activity stays open. A
     * second press finds currentPage null and finishes.
     */
    public void onOptionCloseClick(View view) {
        if(currentPage != null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(currentPage);
            transaction.commit();
            currentPage = null;
            int titleIdRes;
            if(mainPage == null){
                titleIdRes = R.string.settings_title;
            }
            else{
                titleIdRes = mainPage.getTitleRes();
            }
            setPageTitle(titleIdRes);
            return;
        }
        // With no sub-page shown the activity finishes, unless it is already finishing.
        if(currentPage == null || currentPage instanceof MainSettingsFragment){
            if(!this.isFinishing()){
                this.finish();
            }
        }
    }

    @Override
    public void onPause() {
        try {
            // Banners are paused only when not finishing, since onDestroy destroys them.
            if (!isFinishing()) {
                authHelper.pauseAll(this);
            }
        } catch (Exception ignored) {
        }
        finally {
            BaseBottomSheet.sFullscreen = false;
            super.onPause();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        try {
            // Returning from stopped re-runs the resume hook, main page brightness and defaults.
            MyApp.appController.onResumeHook(this);
            MyApp.appController.applyScreenBrightness(this, PageType.MAIN);
            MyApp.appController.initDefaults(this);
        }
        catch (Exception ignore){}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MyApp.appController.applyWindowSettings(this, rootGroup, true);
            try {
                PendingMessageHolder.initLibrary(this);
                SyncManager.resumeSession(this);
                ConfigSyncManager.onResume(this);
            } catch (Exception ignored) {
            }

            // Skipped on the first resume, since onCreate already set up the banner.
            if (needsRefresh) {
                try {
                    authHelper.resumeAll(this, false);
                    setupAuthState();
                } catch (Exception ignored) {
                }
            }

            try {
                View view = this.findViewById(R.id.go_page_btn);
                if (view != null) {
                    AppUtils.setImageRes((ImageView)view, R.drawable.ic_backpage);
                }
            }
            catch (Exception ignore){}
            MyApp.appController.applyScreenBrightness(this, PageType.MAIN);
        } catch (Exception ignored) {
        } finally {
            // Runs even if a step above throws: needsRefresh turns true for every later resume,
            // the fullscreen flag is set, and a changed theme schedules WM_OPTION_CHANGE_THEME 200
            // ms later.
            needsRefresh = true;
            BaseBottomSheet.sFullscreen = true;
            if(ThemeUtils.isThemeChanged(this, MyApp.appController.appliedTheme)){
                sendMessageDelayed(MessageCode.WM_OPTION_CHANGE_THEME, 200);
            }
        }
    }

    @Override
    protected void onStart() {
        try {
            // wasIdle is read before super.onStart and beginBusy, and isIdle after, so the check
            // fires only when this start is what moves BusyCounter out of idle. It then clears
            // passUnlocked and sends WM_AUTH_FINGER_REQ right away.
            boolean wasIdle = BusyCounter.isIdle();
            super.onStart();
            BusyCounter.beginBusy();
            boolean isIdle = BusyCounter.isIdle();
            // Ask for the pass check again when the app comes back from the background
            if(wasIdle && !isIdle && MyApp.appController.isAppPassCheckAlways()){
                MyApp.appController.passUnlocked = false;
                sendMessage(MessageCode.WM_AUTH_FINGER_REQ);
            }
        }
        catch (Exception ignore){}
    }

    @Override
    public void onStop() {
        // endBusy runs first and outside the try, so the busy count drops even if the toast or
        // font calls throw.
        BusyCounter.endBusy();
        try {
            ToastHelper.dismiss();
            MyApp.appController.initFonts(this);
        }
        catch (Exception ignore){}
        finally {
            super.onStop();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        try {
            // Every user interaction is reported to the controller through touchLastActivity.
            MyApp.appController.touchLastActivity();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Nothing runs while finishing. Otherwise the screen policy is applied on every focus
        // change, and bar colours only when focus is gained.
        if (isFinishing()) {
            return;
        }
        try {
            MyApp.appController.applyScreenPolicy(this, rootGroup, null, screenType, false, true);
            if (hasFocus) {
                SystemBarUtils.applyBarColor(this, MyApp.appController.getAccentColor(this), true);
            }
        } catch (Exception ignored) {
        }
    }

    public void sendMessage(final MessageCode code) {
        // Posts through this activity's handler right away; onCreate creates the handler before
        // anything here sends.
        AppUtils.sendFileMessageNow(handler, code.getCode());
    }

    public void sendMessageDelayed(final MessageCode code, int delay) {
        // Same as sendMessage but delayed; used for the page-start and theme-change messages.
        AppUtils.sendFileMessageDelayed(handler, code.getCode(), delay);
    }

    /**
     * Static entry used by the callbacks' getHandler to create the handler.
     */
    static void initHandlerFor(actOption optionActivity) {
        optionActivity.initHandler();
    }
}
