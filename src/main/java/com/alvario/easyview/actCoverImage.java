/*
 * Activity for picking a cover image for the file named in the "file" intent extra. It turns that
 * file's name into a search keyword, shows image search results from one of four engines in a
 * WebView, and saves one of two images as the file's thumbnail: a long-pressed web image,
 * downloaded or decoded from a base64 data URL, or an image picked in a file browser. Every save
 * writes to the thumbnail path plus ".$$$". saveImage then renames that file into place, builds
 * the thumbnail, sets saveRequested and posts WM_VIEW_CLOSE_ERROR, which closes the activity.
 * onDestroy then posts a thumbnail-update message for the file. Messages run on a lazily created
 * main-looper Handler.
 */
package com.alvario.easyview;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.config.StyleHolder;
import app.config.ToastHelper;
import app.files.FileRecord;
import app.files.FileUtils;
import filetype.Jp2Decoder;
import app.image.ThumbnailCache;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.text.TextBuffer;
import app.viewer.AppController;
import app.viewer.BannerAdManager;
import app.viewer.BookPreloader;
import app.viewer.BusyCounter;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;
import app.viewer.option.ViewMode;

import locale.ContextHolder;

import textutil.TextUtils2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.FileBrowserDialog3;
import com.google.android.gms.common.util.Base64Utils;

import download.DownloadCallback;
import download.FolderDownloader;
import download.ThreadUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Nearly every method swallows exceptions, so a failure shows up only as a false return or a step
 * that silently does nothing.
 */
public class actCoverImage extends BaseActivity {

    protected final StyleHolder styleHolder = new StyleHolder();
    /**
     * The banner manager tied to this activity: paused in onPause, resumed in onResume and
     * destroyed in onDestroy.
     */
    private final BannerAdManager dialogHelper = new BannerAdManager(this);
    /**
     * True from the moment banner setup is scheduled until its UI-thread step has run. It stops
     * updateAdLayout, which also runs on every resume, from scheduling a second setup.
     */
    private boolean adInitPending = false;

    /**
     * Starting enabled state handed to the back-press callback.
     */
    private final boolean isEnabled = true;

    /**
     * Starting style for resolveStyleForSource. setupDialog replaces it with the resolved style.
     */
    protected ThemeStyle themeMode = ThemeStyle.DARK_FULL;
    protected ThemeInfo themeInfo = null;

    private WebView webView;
    /**
     * Stays false until the first onStop has finished, so the busy and font reset in onStop runs
     * only from the second stop on.
     */
    private boolean wasStopped = false;

    /**
     * Built in onCreate from the file's name. If it ends up null or empty, the activity closes
     * before any search is loaded.
     */
    private String searchKeyword = "";
    /**
     * The "file" extra, rewritten as FileRecord's string form when it parses. It keys every
     * ThumbnailCache lookup and is sent with the update message in onDestroy.
     */
    private String filePath = "";
    /**
     * First segment of the last file selected in the browser dialog. applyFile compares against it
     * to spot a repeated selection, and it is cleared when the dialog opens, closes or is
     * cancelled, and when a confirm fails.
     */
    private String pendingName = "";

    /**
     * Comes from FileRecord.isFile. When it is false, every ThumbnailCache builder is marked
     * temporary.
     */
    private boolean isLocalFile = true;
    /**
     * Set by saveImage. onDestroy sends the thumbnail-update message only when it is true.
     */
    private boolean saveRequested = false;

    /**
     * Search prefixes chosen by searchEngine in buildSearchUrl; the URL-encoded keyword is
     * appended to the end.
     */
    private final String googleUrl = "https://www.google.com/search?udm=2&q=";
    private final String yahooUrl = "https://images.search.yahoo.com/search/images;?p=";
    private final String bingUrl = "https://www.bing.com/images/search?q=";
    private final String naverUrl = "https://search.naver.com/search.naver?ssc=tab.image.all&query=";

    /**
     * Runs the asynchronous downloads started by long-pressing an image.
     */
    private final FolderDownloader downloader = new FolderDownloader();

    /**
     * 0 selects Google, 1 Yahoo, 2 Bing and 3 Naver. Any other value also falls through to Google.
     */
    private int searchEngine = 0;

    /**
     * Called last in onCreate, and only if a keyword was found. The first search is posted to the
     * handler 100 ms later instead of being loaded inline.
     */
    public void initialize() {
        bindButtons();
        setupWebView();
        ensureHandler();
        getHandler().postDelayed(() -> reloadSearch(), 100);
    }

    /**
     * Fallback for codes that MessageDispatcher did not handle. Only codes whose name starts with
     * "MSG_" are taken. A MSG_ code not listed below just runs checkWindow and counts as handled.
     * An unknown code, or any exception, returns false.
     */
    private boolean handleAppMessage(Message msg) {
        try {
            MessageCode msgCode = MessageCode.fromCode(msg.what);
            if (!msgCode.getName().startsWith("MSG_")) return false;

            switch (msgCode) {
                case MSG_HIDE:
                    ToastHelper.dismiss();
                    return true;

                case MSG_WAIT_WORK:
                    MessageDispatcher.showResourceMessage(getApplicationContext(), LogFilter.SYSTEM, R.string.waiting_work, true);
                    return true;

                case MSG_FILE_NOT_FOUND:
                    // It has its own try so that a failing checkWindow still reports the message
                    // as handled.
                    try {
                        MyApp.controller.checkWindow(this);
                    } catch (Exception ignored) {}
                    return true;
            }

            MyApp.controller.checkWindow(this);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Creates the handler on the main looper the first time it is needed and routes every message
     * to handleMessage.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), msg -> handleMessage(msg));
        }
        return handler;
    }

    /**
     * Trims the text, turns every ASCII character that is not a letter or digit into a space while
     * keeping non-ASCII characters, and shrinks runs of spaces. For example, "My_Book-v2" becomes
     * "My Book v2". A null input throws inside the try and comes back null, which onCreate treats
     * the same as empty.
     */
    private String cleanText(String text) {
        try {
            text = text.trim();
            char[] chars = text.toCharArray();
            if (chars.length == 0) return "";

            TextBuffer buffer = new TextBuffer();
            for (char ch : chars) {
                if (ch < 0x80 && !TextUtils2.isAlphaNumeric(ch)) ch = ' ';
                buffer.append(ch);
            }
            // Two passes of replacing double spaces with one shrink longer runs that a single pass
            // would leave behind.
            buffer.replaceAllStrings(0, "  ", " ", false, false);
            buffer.replaceAllStrings(0, "  ", " ", false, false);
            buffer.normalize();

            text = buffer.asString();
        } catch (Exception ignored) {}
        return text;
    }

    /**
     * For example, searchEngine 2 with keyword "My Book" gives bingUrl followed by the encoded
     * form of "My Book".
     */
    private String buildSearchUrl(String keyword) {
        String encoded = TextUtils2.encodeUrl(keyword);

        if (searchEngine == 1) return yahooUrl + encoded;
        if (searchEngine == 2) return bingUrl + encoded;
        if (searchEngine == 3) return naverUrl + encoded;

        return googleUrl + encoded;
    }

    /**
     * Sets the banner area's visibility on every call. The banner itself is initialised only while
     * dialogHelper is empty and no setup is pending; otherwise the method returns right after the
     * visibility change.
     * Initialisation waits 100 ms on a Timer thread and then switches to the UI thread, where
     * views and the banner may be touched.
     */
    private void updateAdLayout() {
        try {
            boolean isAdEnabled = false;
            MyApp.controller.checkAppTest(this);

            if (MyApp.controller.isFlagged() || MyApp.controller.checkBannerDate(this))
                isAdEnabled = true;

            // This flag is captured as hidden below and handed to setAdsHidden on the UI thread.
            boolean isAdHidden = isAdEnabled;

            if (!dialogHelper.shouldSkipAds()) {
                if (MyApp.controller.checkBannerDate(this))
                    dialogHelper.destroy();
            }

            final ViewGroup adLayout = findViewById(R.id.mainAdLayout);
            AppUtils.toggleGone(adLayout, !isAdEnabled);
            // If a banner already exists or setup is already scheduled, only the visibility change
            // above is applied.
            if (!dialogHelper.isEmpty() || adInitPending) return;

            final boolean hidden = isAdHidden;
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                private void update(final boolean isAdHidden, final ViewGroup adLayout) {
                    try {
                        dialogHelper.setAdsHidden(isAdHidden);
                        dialogHelper.addContainer(adLayout);
                        dialogHelper.init(actCoverImage.this);
                    } catch (Exception ignored) {}
                    adInitPending = false;
                }

                @Override
                public void run() {
                    try {
                        // insTask holds the TimerTask, so the UI-thread lambda can call that
                        // task's private update method.
                        var insTask = this;
                        ThreadUtil.runOnUi(actCoverImage.this, () -> insTask.update(hidden, adLayout));
                    } catch (Exception ignored) {}
                    // The timer is cancelled after its single run so that its background thread
                    // ends.
                    timer.cancel();
                }
            };
            // The flag is raised before scheduling, so a call within the 100 ms delay returns
            // early at the check above.
            adInitPending = true;
            timer.schedule(task, 100);
        } catch (Exception ignored) {}
    }

    /**
     * Runs on create, restart and every resume, so screen settings changed elsewhere are applied
     * again.
     */
    private void refreshSettings() {
        MyApp.controller.refreshScreen(this, false);
    }

    private void ensureHandler() {
        try {
            if (handler == null) handler = getHandler();
        } catch (Exception ignored) {}
    }

    /**
     * Each button is optional, since it is wired only if the layout has it. The engine buttons set
     * searchEngine and reload the search.
     */
    private void bindButtons() {
        try {
            ImageView btnBack = findViewById(R.id.btnBack);
            if (btnBack != null) {
                AppUtils.setTooltipFromResource(btnBack, R.string.btn_close);
                btnBack.setOnClickListener(v -> onBackClick(v));
            }

            View btnEngineAll = findViewById(R.id.btnEngineAll);
            if (btnEngineAll != null) {
                AppUtils.setTooltipFromResource(btnEngineAll, R.string.tooltip_engine_all);
                btnEngineAll.setOnClickListener(v -> onAllEnginesClick(v));
            }

            View btnEngineYahoo = findViewById(R.id.btnEngineYahoo);
            if (btnEngineYahoo != null) {
                AppUtils.setTooltipFromResource(btnEngineYahoo, R.string.tooltip_engine_yahoo);
                btnEngineYahoo.setOnClickListener(v -> onYahooClick(v));
            }

            View btnEngineBing = findViewById(R.id.btnEngineBing);
            if (btnEngineBing != null) {
                AppUtils.setTooltipFromResource(btnEngineBing, R.string.tooltip_engine_bing);
                btnEngineBing.setOnClickListener(v -> onBingClick(v));
            }

            View btnEngineNaver = findViewById(R.id.btnEngineNaver);
            if (btnEngineNaver != null) {
                AppUtils.setTooltipFromResource(btnEngineNaver, R.string.tooltip_engine_naver);
                btnEngineNaver.setOnClickListener(v -> onNaverClick(v));
            }
            // The Naver button's visibility depends on whether the controller's language is "ko".
            AppUtils.toggleGone(btnEngineNaver, MyApp.controller.getLanguage().equals("ko"));

            View btnSave = findViewById(R.id.btnSave);
            if (btnSave != null) {
                AppUtils.setTooltipFromResource(btnSave, R.string.menu_file);
                btnSave.setOnClickListener(v -> onSaveClick(v));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs on create and on restart.
     */
    private void initDefaultsAndDialog() {
        try {
            MyApp.controller.initDefaults(this);
            setupDialog();
        } catch (Exception ignored) {}
    }

    private void setupWebView() {
        try {
            webView = findViewById(R.id.webView);
            webView.setWebChromeClient(new WebChromeClient());
            // Every link is loaded back into this same WebView, and returning true cancels the
            // default handling of that navigation.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    webView.loadUrl(url);
                    return true;
                }
            });
            // JavaScript and DOM storage are enabled for the search result pages.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // A long press is how a web image gets saved.
            webView.setOnLongClickListener(v -> onWebLongClick(v));
        } catch (Exception ignored) {}
    }

    private boolean handleMessage(Message msg) {
        try {
            // The steps below work on a copy of the message, not on the Message object that was
            // passed in.
            Message msgCopy = new Message();
            msgCopy.copyFrom(msg);
            MessageCode msgCode = MessageCode.fromCode(msgCopy.what);

            switch (msgCode) {
                // Size changes and close codes are handled here first, then MessageDispatcher is
                // tried, then handleAppMessage.
                case CODE_APP_SIZE_CHANGE:
                    MyApp.controller.applyScreenPolicy(this, null, null, PageType.NONE, true, true);
                    return true;
                case WM_VIEW_CLOSE:
                // WM_VIEW_CLOSE_ERROR is what onCreate and saveImage post, so finishing here is
                // how those paths close the activity.
                case WM_VIEW_CLOSE_ERROR:
                    finish();
                    return true;
            }
            if (MessageDispatcher.dispatchMessageCode(this, msgCopy, msgCode)) return true;
            return handleAppMessage(msgCopy);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Back goes one step back in the WebView's history while it can, and finishes the activity
     * otherwise.
     */
    private OnBackPressedCallback createBackCallback() {
        return new OnBackPressedCallback(isEnabled) {
            @Override
            public void handleOnBackPressed() {
                try {
                    if (webView.canGoBack()) webView.goBack();
                    else finish();
                } catch (Exception ignored) {}
            }
        };
    }

    private void onBackClick(View view) {
        // The isFinishing check keeps repeated taps from calling finish again.
        if (!isFinishing()) finish();
    }

    private void onAllEnginesClick(View view) {
        searchEngine = 0;
        reloadSearch();
    }

    private void onYahooClick(View view) {
        searchEngine = 1;
        reloadSearch();
    }

    private void onBingClick(View view) {
        searchEngine = 2;
        reloadSearch();
    }

    private void onNaverClick(View view) {
        searchEngine = 3;
        reloadSearch();
    }

    /**
     * Opens a full-screen image browser. Selecting a file applies it only when the same name
     * (ignoring case) is selected twice in a row, while confirming applies it at once. If applying
     * fails on confirm, pendingName is cleared and the base listener handles the confirm.
     */
    private void onSaveClick(View view) {
        try {
            pendingName = "";

            FileBrowserDialog3 dialog = new FileBrowserDialog3(this, DialogHost.ffImage, "", true, new FileChooserListener() {
                @Override
                public void onClose(DialogInterface dialog) {
                    pendingName = "";
                    super.onClose(dialog);
                }

                @Override
                public boolean onConfirm(DialogInterface dialog, String path) {
                    if (applyFile(dialog, path, true)) return true;
                    pendingName = "";
                    return super.onConfirm(dialog, path);
                }

                @Override
                public boolean onCancel(DialogInterface dialog, String path) {
                    pendingName = "";
                    return super.onCancel(dialog, path);
                }

                @Override
                public boolean onSelect(DialogInterface dialog, String path) {
                    return applyFile(dialog, path, false);
                }

                // For example, selecting "a.jpg" with pendingName empty only stores "a.jpg" and
                // returns false. Selecting "A.JPG" next is accepted and copies that file.
                public boolean applyFile(final DialogInterface dialog, String path, boolean sameNeed) {
                    String name;
                    try {
                        path = StorageHelper.resolvePath(getApplicationContext(), path);
                        FileRecord record = FileRecord.parse(path);
                        if (record == null) return false;

                        name = record.getFirstSegment();

                        // a plain selection is applied only when the same file is picked a second time
                        boolean accepted = sameNeed || pendingName.equalsIgnoreCase(name);
                        pendingName = name;
                        if (!accepted) return false;
                    } catch (Exception ignored) {
                        return false;
                    }
                    // The chosen file is copied to the thumbnail's ".$$$" path, which saveImage
                    // moves into place as it does a download's.
                    final String cachePath = ThumbnailCache.create(getBaseContext())
                            .forFile(filePath)
                            .setTemporary(!isLocalFile)
                            .setNoCache(true)
                            .getThumbPathUnchecked();
                    // pendingName now holds the chosen file, which is copied to the temp path that
                    // saveImage expects.
                    if (!FileUtils.copyFile(getBaseContext(), cachePath + ".$$$", pendingName)) return false;
                    if (!saveImage(cachePath)) return false;
                    try {
                        // Only the select path dismisses the dialog here.
                        if (!sameNeed) dialog.dismiss();
                    } catch (Exception ignored) {}
                    return true;
                }
            });
            // The fullScreen flag is set before show.
            dialog.fullScreen = true;
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Only image hit types can save. A data URL is tried first; anything else must start with
     * "http" and contain "://" before it is downloaded. Returning true consumes the long press as
     * soon as the download starts, before its result is known.
     */
    private boolean onWebLongClick(View view) {
        try {
            WebView webView = (WebView) view;
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result == null) return false;

            int type = result.getType();
            if (type == WebView.HitTestResult.UNKNOWN_TYPE) return false;
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                if (saveBase64Image(result.getExtra())) return true;
                if (!result.getExtra().startsWith("http")) return false;

                final String url = result.getExtra();
                if (!url.contains("://")) return false;

                final String cachePath = ThumbnailCache.create(getBaseContext())
                        .forFile(filePath)
                        .setTemporary(!isLocalFile)
                        .setNoCache(true)
                        .getThumbPathUnchecked();

                final String tempPath = cachePath + ".$$$";

                // The download writes to the temp path. On failure the partial temp file is
                // deleted, and on success saveImage moves it into place.
                downloader.downloadFile(url, tempPath, new DownloadCallback() {
                    @Override
                    public void onFailure(String err) {
                        super.onFailure(err);
                        FileUtils.deleteFile(getBaseContext(), tempPath);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        saveImage(cachePath);
                    }
                });
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Uses the current searchEngine. Called by initialize and by every engine button.
     */
    private void reloadSearch() {
        try {
            webView.clearHistory();
            String keyword = searchKeyword;
            webView.loadUrl(buildSearchUrl(keyword));
        } catch (Exception ignored) {}
    }

    /**
     * Accepts only a data URL. Within its first 100 characters it must have no "://" but must have
     * "data:image" and "base64,", and a ";" must appear within the first 50. For
     * "data:image/png;base64,..." the prefix is found at 15, so idx becomes 22 and len is the
     * total size minus 22, which is the payload's length.
     */
    private boolean saveBase64Image(final String dataURL) {
        try {
            TextBuffer base64 = new TextBuffer(dataURL);
            if (base64.indexOfString(0, 100, "://", true) >= 0) return false;
            if (base64.indexOfString(0, 100, "data:image", true) < 0) return false;
            if (base64.indexOfString(0, 50, ";", false) < 0) return false;

            final String prc = "base64,";

            int idx = base64.indexOfString(0, 100, prc, true);
            if (idx < 0) return false;

            int len = base64.size();
            idx = idx + prc.length();
            len = len - idx;

            byte[] b = Base64Utils.decode(base64.substring(idx, len));

            final String cachePath = ThumbnailCache.create(getBaseContext())
                    .forFile(filePath)
                    .setTemporary(!isLocalFile)
                    .setNoCache(true)
                    .getThumbPathUnchecked();

            final String tempPath = cachePath + ".$$$";
            // When the decoded bytes are written, the result is whatever saveImage returns.
            if (FileUtils.writeBytesFile(getBaseContext(), tempPath, b))
                return saveImage(cachePath);

            return true;
        } catch (Exception ignored) {}
        return false;
    }

    // moves the downloaded ".$$$" file into place and registers it as the thumbnail
    private boolean saveImage(String cachePath) {
        try {
            // For a path that BookPreloader reports as cached, the temp file is copied to
            // ThumbCache's path plus ".$$$", and that path is used from here on.
            if (BookPreloader.isCachedPath(this, cachePath)) {
                final String effectivePath = ThumbCache.getThumbFilePath(this, cachePath);
                FileUtils.copyFile(this, effectivePath + ".$$$", cachePath + ".$$$");
                cachePath = effectivePath;
            }
            cachePath = cachePath + ".$$$";
            // Without a valid temp file nothing is renamed and the save fails.
            if (!FileUtils.isValidFile(getBaseContext(), cachePath)) return false;
            // Strips the suffix again, so "/x/t.jpg.$$$" gives "/x/t.jpg".
            final String effectivePath = cachePath.substring(0, cachePath.length() - ".$$$".length());
            // The old file is deleted first so that the rename does not run into an existing file.
            FileUtils.deleteFile(getBaseContext(), effectivePath);
            FileUtils.renameFile(getBaseContext(), cachePath, effectivePath);

            ThumbnailCache.create(getBaseContext())
                    .forFile(filePath)
                    .setTemporary(!isLocalFile)
                    .setNoCache(true)
                    .createThumb(effectivePath);

            saveRequested = true;

            // The 100 ms delayed close goes through handleMessage, which calls finish.
            postDelayedMessage(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    public void onMyBannerClick(View view) {
        MyApp.controller.showDebugNotice(this);
    }

    private void sendAppMessage(MessageCode msgCode, String... val) {
        // Posts through MyApp.controller rather than this activity's handler; onDestroy uses it to
        // send the update message.
        MyApp.controller.postNowAt(msgCode.getCode(), val);
    }

    private void postDelayedMessage(MessageCode code, int delay, String... val) {
        // Goes through getHandler, so the handler is created if it does not exist yet.
        AppUtils.sendFileMessageDelayed(getHandler(), code.getCode(), delay, val);
    }

    private void setupDialog() {
        try {
            ThemeUtils.onThemeChanged(this);

            themeInfo = BaseDialog2.resolveStyleForSource(this, styleHolder, themeMode, true);
            // The resolved style is written back, so the next call starts from it.
            themeMode = themeInfo.style;
            if (themeInfo.useWhiteBackground) {
                AppUtils.setBackgroundColorValue(findViewById(R.id.appLayout), Color.WHITE);
                AppUtils.setBackgroundColorValue(findViewById(R.id.headLayout), Color.WHITE);
            }

            BaseDialog2.applyStyle(this, findViewById(R.id.appLayout), themeInfo);
            BaseDialog2.applyStyle(this, findViewById(R.id.headLayout), themeInfo);

            int color = MyApp.controller.getAccentColor(this);
            SystemBarUtils.applyBarColor(this, color, themeInfo.barStyle);
        } catch (Exception ignored) {}
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by ContextHolder before the activity uses it.
        super.attachBaseContext(ContextHolder.wrap(newBase));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isFinishing()) return;
        try {
            MyApp.controller.loadLocale(this);
        } catch (Exception ignored) {}
    }

    /**
     * Static count of live instances: raised in onCreate once the layout is set, lowered in
     * onDestroy and clamped at zero.
     */
    public static int openCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // App-wide setup must run before refreshSettings and the layout below.
            MyApp.init(this);
            PendingMessageHolder.initLibrary(this);
            AppController.initApp(this);
            MyApp.controller.initSettings(this);
            MyApp.controller.loadLocale(this);
            ThemeUtils.applySavedTheme(this);
        } catch (Exception ignored) {}

        refreshSettings();

        setContentView(R.layout.coverimage_main);
        openCount++;

        try {
            getOnBackPressedDispatcher().addCallback(this, createBackCallback());
        } catch (Exception ignored) {}

        try {
            filePath = getIntent().getStringExtra("file");
            // With no file, a close is posted and the method returns before the search is set up.
            if (filePath == null || filePath.isEmpty()) {
                postDelayedMessage(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
                return;
            }

            // If the record does not parse, searchKeyword stays empty and the check below closes
            // the activity.
            FileRecord record = FileRecord.parse(filePath);
            if (record != null) {
                isLocalFile = record.isFile();
                filePath = record.toString();

                String key = record.getFirstSegment();
                // A trailing slash is removed before the name is taken. Local files lose their
                // extension, while other records use getFileName.
                key = AppUtils.trimTrailingSlash(key);
                searchKeyword = key;
                if (isLocalFile) searchKeyword = AppUtils.getNameWithoutExtension(key);
                else searchKeyword = AppUtils.getFileName(key);
                searchKeyword = cleanText(searchKeyword);
            }
            if (searchKeyword == null || searchKeyword.isEmpty()) {
                postDelayedMessage(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
                return;
            }
        } catch (Exception ignored) {}

        initDefaultsAndDialog();
        updateAdLayout();
        initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with endBusy in onStop.
        BusyCounter.beginBusy();
    }

    /**
     * Re-initialises storage, marks the controller busy, re-attaches the file browser cache and
     * reapplies defaults and the theme, each time the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            StorageHelper.initialize(this, true);
            refreshSettings();
            try {
                AppController app = MyApp.controller;
                app.setBusy(true);
                FileBrowser.getCache().attach(this);
            } catch (Exception ignored) {}

            MyApp.controller.onResumeHook(this);
            initDefaultsAndDialog();
            MyApp.controller.initDefaults(this);
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            PendingMessageHolder.initLibrary(this);
            SyncManager.onActivityResume(this);
        } catch (Exception ignored) {}
        refreshSettings();
        ensureHandler();

        try {
            if (dialogHelper != null) {
                dialogHelper.resumeAll(this, true);
                // Runs on every resume. adInitPending and the emptiness check keep it from
                // scheduling a second banner setup.
                updateAdLayout();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        try {
            // Banners are paused only when the activity is not finishing. super.onPause sits in
            // finally because Android requires it to be called even if pausing throws.
            if (dialogHelper != null && !isFinishing()) dialogHelper.pauseAll(this);
        } catch (Exception ignored) {} finally {
            super.onPause();
        }
    }

    @Override
    protected void onStop() {
        try {
            BusyCounter.endBusy();
            // On the first stop only endBusy runs and the flag is set. Later stops also clear the
            // busy state, dismiss the toast and reload fonts.
            if (wasStopped) {
                AppController app = MyApp.controller;
                app.setBusy(false);
                ToastHelper.dismiss();
                app.initFonts(this);
            }
            wasStopped = true;
        } catch (Exception ignored) {} finally {
            super.onStop();
        }
    }

    @Override
    public void onDestroy() {
        try {
            openCount--;
            if (openCount < 0) openCount = 0;

            try {
                Jp2Decoder.release();
            } catch (Exception ignored) {}

            if (dialogHelper != null) dialogHelper.destroy();
            MessageDispatcher.resetLooperIfChanged(ViewMode.NONE);

            // The update message is sent only if an image was actually saved, and it carries
            // filePath.
            if (saveRequested) {
                sendAppMessage(MessageCode.CODE_FILELIST_UPDATE_THUMB_CREATE, filePath);
            }
        } catch (Exception ignored) {} finally {
            super.onDestroy();
        }
    }

    public void onNoActionClick(View view) {
    }
}
