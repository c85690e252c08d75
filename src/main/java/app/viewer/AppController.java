package app.viewer;

import android.content.Context;

import com.alvario.easyview.MyApp;

/**
 * The one settings and state object of the app, created by BaseViewer.initApp and reached
 * through MyApp's static fields.
 */
public class AppController extends BaseViewer {
    public final Context context;

    public AppController(Context context) {
        this.context = context;
        MyApp.bind(this);
    }



    // ---- main screen and file browser ----

    /** The folder the file tab shows; the tabs and the file tab keep it between opens. */
    public String currentPath = "";
    /** The folder the file tab shows in the browser pages; set when a tab opens a folder. */
    public String browserPath = "";
    public String defaultPath = "";
    public String fallbackPath = "";
    public String favoritePath = "";
    public String fileListPath = "";
    public String albumScanPath = "";
    public String clickedPath = "";
    public String clearedPath = "";
    public String pendingPath = "";
    public String pendingQuery = "";
    public String lastFolder = "";
    public String lastOpened = "";
    public String lastHistoryPath = "";
    public String lastBackupPath = "";
    public String lastExportPath = "";
    public String mainFilePath = "";
    public String savedFilePath = "";
    public String cacheKey = "";
    public int lastIndex = -1;
    public int menuPosition = -1;
    public int selectedPosition = -1;
    public app.reader.settings.ScreenState screenState = app.reader.settings.ScreenState.NONE;


    /** The item count of the file list when its scroll position was kept (0: none kept). */
    private int lastScroll = 0;
    /** The last search text of the file list. */
    private String lastQuery = "";

    public int getLastScroll() {
        return lastScroll;
    }

    public void setLastScroll(int count) {
        lastScroll = count;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void setLastQuery(String query) {
        lastQuery = query == null ? "" : query;
    }

    /** A record's title as the lists show it: trimmed, "" when it has none. */
    public String getTitleText(String title) {
        return title == null ? "" : title.trim();
    }

    // The one wait dialog of the file operations (load, copy, download, process): shown over the
    // activity that started the work, its text updated while it runs, closed when it ends.
    private static androidx.appcompat.app.AlertDialog waitDialog = null;
    private static android.widget.TextView waitText = null;
    /** The text the wait dialog shows now. */
    public String progressText = "";

    private void showWait(androidx.appcompat.app.AppCompatActivity activity, String text) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            try {
                progressText = text == null ? "" : text;
                if (waitDialog != null && waitDialog.isShowing()) {
                    if (waitText != null) waitText.setText(progressText);
                    return;
                }
                android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
                box.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
                box.setPadding(pad, pad, pad, pad);
                box.addView(new android.widget.ProgressBar(activity));
                waitText = new android.widget.TextView(activity);
                waitText.setPadding(pad, 0, 0, 0);
                waitText.setText(progressText);
                box.addView(waitText);
                waitDialog = new androidx.appcompat.app.AlertDialog.Builder(activity).setView(box).setCancelable(false).create();
                waitDialog.show();
            } catch (Exception ignored) {
            }
        });
    }

    private void closeWait(android.app.Activity activity) {
        Runnable close = () -> {
            try {
                if (waitDialog != null) waitDialog.dismiss();
            } catch (Exception ignored) {
            }
            waitDialog = null;
            waitText = null;
            progressText = "";
        };
        if (activity != null) activity.runOnUiThread(close);
        else close.run();
    }

    private String text(android.content.Context ctx, int resId) {
        return ctx == null ? "" : ctx.getString(resId);
    }

    public void showFileProgress(androidx.appcompat.app.AppCompatActivity activity) {
        showWait(activity, text(activity, com.alvario.easyview.R.string.text_loading));
    }

    public void updateFileProgress(androidx.appcompat.app.AppCompatActivity activity) {
        showWait(activity, progressText);
    }

    public void closeFileProgress(androidx.appcompat.app.AppCompatActivity activity) {
        closeWait(activity);
    }

    public void showCopyProgress(androidx.appcompat.app.AppCompatActivity activity) {
        showWait(activity, text(activity, com.alvario.easyview.R.string.wait_work));
    }

    public void updateCopyProgress(androidx.appcompat.app.AppCompatActivity activity) {
        showWait(activity, progressText);
    }

    public void closeCopyProgress(androidx.appcompat.app.AppCompatActivity activity) {
        closeWait(activity);
    }

    public void showDownloadProgress(androidx.appcompat.app.AppCompatActivity activity) {
        showWait(activity, text(activity, com.alvario.easyview.R.string.downloading));
    }

    public void updateDownloadProgress(androidx.appcompat.app.AppCompatActivity activity) {
        showWait(activity, progressText);
    }

    public void showProcessDialog(androidx.appcompat.app.AppCompatActivity activity) {
        showWait(activity, text(activity, com.alvario.easyview.R.string.waiting_work));
    }

    public void updateProcessDialog(androidx.appcompat.app.AppCompatActivity activity, String message) {
        showWait(activity, message);
    }

    public void closeProcessDialog(androidx.appcompat.app.AppCompatActivity activity) {
        closeWait(activity);
    }

    /** Sets the wait dialog's text (shown at once when the dialog is up). */
    public void setProgressText(androidx.appcompat.app.AppCompatActivity activity, String message) {
        progressText = message == null ? "" : message;
        if (waitDialog != null && waitDialog.isShowing()) showWait(activity, progressText);
    }

    public void closeWaitDialog(androidx.appcompat.app.AppCompatActivity activity) {
        closeWait(activity);
    }

    public void closeProgress(androidx.appcompat.app.AppCompatActivity activity) {
        closeWait(activity);
    }

    /** Closes the wait dialog from any thread. */
    public void hideProgress() {
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        main.post(() -> closeWait(null));
    }

    /** The program's message for a failed operation: the error text and what failed. */
    public void showMessageError(androidx.appcompat.app.AppCompatActivity activity, app.reader.settings.MessageCode code) {
        showMessageCode(activity, code, 0);
    }

    public void showErrorMessage(androidx.appcompat.app.AppCompatActivity activity, app.reader.settings.MessageCode code) {
        showMessageCode(activity, code, 0);
    }

    public void showFileNotFound(androidx.appcompat.app.AppCompatActivity activity, app.reader.settings.MessageCode code) {
        showMessageCode(activity, code, 0);
    }

    public void showConnectError(androidx.appcompat.app.AppCompatActivity activity, app.reader.settings.MessageCode code) {
        showMessageCode(activity, code, 0);
    }

    public void showError(androidx.appcompat.app.AppCompatActivity activity, app.reader.settings.MessageCode code, int error) {
        showMessageCode(activity, code, error);
    }

    /** Closes the wait dialog and shows the error text with the failed step (and its error number when not 0); a list that failed says the folder could not be listed. */
    public void showMessageCode(androidx.appcompat.app.AppCompatActivity activity, app.reader.settings.MessageCode code, int error) {
        closeWait(activity);
        if (activity == null) return;
        String msg = text(activity, com.alvario.easyview.R.string.error_text);
        if (code == app.reader.settings.MessageCode.MSG_FILE_LIST_ERROR) msg = text(activity, com.alvario.easyview.R.string.msg_file_list_error);
        else if (code != null) msg += " (" + code.name() + (error != 0 ? " " + error : "") + ")";
        showInfo(activity, msg);
    }

    /** A short message over the activity. */
    public void showInfo(androidx.appcompat.app.AppCompatActivity activity, String message) {
        if (activity == null || message == null || message.isEmpty()) return;
        activity.runOnUiThread(() -> app.config.ToastHelper.show(activity, message, false));
    }

    public void showMessage(androidx.appcompat.app.AppCompatActivity activity, app.reader.settings.MessageCode code) {
        showMessageCode(activity, code, 0);
    }

    /** Whether the file list follows the file being read (scrolls to it). */
    private boolean followEnabled = true;
    /** Whether the file tab shows its detail rows expanded. */
    private boolean listExpanded = false;
    /** Whether the list header (path bar and buttons) is shown. */
    private boolean headerVisible = true;
    /** Whether grid cells show only the picture, without their caption. */
    private boolean gridCaptionHidden = false;
    /** The name of the file an open is waiting for (with pendingPath). */
    public String pendingName = "";

    public boolean isFollowEnabled() { return followEnabled; }
    public void setFollowEnabled(boolean enabled) { followEnabled = enabled; }
    public boolean isListExpanded() { return listExpanded; }
    public void setListExpanded(boolean expanded) { listExpanded = expanded; }
    public boolean isHeaderVisible() { return headerVisible; }
    public void setHeaderVisible(boolean visible) { headerVisible = visible; }
    public boolean isGridCaptionHidden() { return gridCaptionHidden; }
    public void setGridCaptionHidden(boolean hidden) { gridCaptionHidden = hidden; }

    public void setPendingPath(String path) { pendingPath = path == null ? "" : path; }
    public void setPendingName(String name) { pendingName = name == null ? "" : name; }

    /** Drops the open that was waiting (its path and name). */
    public void cancelPendingOpen() {
        pendingPath = "";
        pendingName = "";
    }

    /** Whether the find screen matches every word of the search in any order (else the text as one piece). */
    private boolean findListMode = true;
    /** Whether the find screen shows its hint line. */
    private boolean showSearchHint = true;

    public boolean isFindListMode() { return findListMode; }
    public void setFindListMode(boolean enabled) { findListMode = enabled; }
    public boolean isShowSearchHint() { return showSearchHint; }
    public void setShowSearchHint(boolean show) { showSearchHint = show; }

    /** Whether swiping past the last tab closes the app. */
    private boolean exitOnLastPage = false;

    public boolean isExitOnLastPage() { return exitOnLastPage; }
    public void setExitOnLastPage(boolean exit) { exitOnLastPage = exit; }

    /** A cache file of the app by its name suffix (see getCachePath(Context, String)). */
    public String getCachePath(String suffix) {
        return getCachePath(context, suffix);
    }



    // ---- books ----

    /** Whether the book loaders say more about what they read (a debuggable build). */
    public boolean isVerbose() {
        return app.config.AppUtils.getDebuggable();
    }


    // ---- image viewer ----

    // Image viewer settings its screen reads; each keeps its default until a settings screen sets it.
    private boolean pageButtonEnabled = true;
    private boolean ttsControlBarEnabled = true;
    private boolean mediaKeyToggleOnly = false;
    private boolean autoPlayEnabled = true;
    private boolean sleepTimerUsed = false;
    private String ttsVoiceName = "";
    private boolean pageDirectionEnabled = true;
    private boolean ttsPanelMode = false;
    private boolean keepButtons = false;
    private boolean mediaKeysKept = true;
    private boolean autoScrollKeepScreen = true;
    private boolean exitOnSleepTimer = false;
    private boolean linkMenuPinned = false;
    private boolean webtoonZoomEnabled = true;
    private boolean autoScrollLoop = false;
    private boolean toolbarHidden = false;
    private boolean mediaKeyDisabled = false;
    private com.alvario.easyview.ezview.EzViewOptions.SizeUnit pageGapType = com.alvario.easyview.ezview.EzViewOptions.SizeUnit.PERCENT;
    private int pageGap = 0;
    private boolean aniGif = true;
    private boolean bottomBarShown = true;
    private boolean nextButtonEnabled = true;
    private boolean layoutTheme = false;
    private boolean prevNextFileSelect = false;
    private boolean ttsTimerReset = false;

    /** Page turns run without animation while this is set. */
    public boolean disablePageAnimation = false;
    /** A sign-in was asked for and has not been answered yet. */
    public boolean authPending = false;
    /** Set once a viewer has opened a file in this run. */
    public boolean appOpened = false;
    /** The text of the progress notice shown last. */
    public String noticeText = "";
    /** The screen size the viewer last laid out for; 0 x 0 until measured. */
    public final android.graphics.Point screenSize = new android.graphics.Point();
    /** System bar insets the viewer pads its bars with. */
    public int insetTop = 0;
    public int insetLeft = 0;
    public int insetRight = 0;

    public boolean isPageButtonEnabled() { return pageButtonEnabled; }
    public boolean isTtsControlBarEnabled() { return ttsControlBarEnabled; }
    public boolean isMediaKeyToggleOnly() { return mediaKeyToggleOnly; }
    public boolean isAutoPlayEnabled() { return autoPlayEnabled; }
    public boolean useSleepTimer() { return sleepTimerUsed; }
    public String getTtsVoiceName() { return ttsVoiceName; }
    public void setTtsVoiceName(String name) { ttsVoiceName = name == null ? "" : name; }
    /** The engine's own voice: an empty name. */
    public String getDefaultTtsVoiceName() { return ""; }
    public boolean isPageDirectionEnabled() { return pageDirectionEnabled; }
    public boolean isTtsPanelMode() { return ttsPanelMode; }
    public boolean isKeepButtons() { return keepButtons; }
    public boolean keepMediaKeys() { return mediaKeysKept; }
    public boolean isAutoScrollKeepScreen() { return autoScrollKeepScreen; }
    public boolean isExitOnSleepTimer() { return exitOnSleepTimer; }
    public boolean isLinkMenuPinned() { return linkMenuPinned; }
    public boolean isWebtoonZoomEnabled() { return webtoonZoomEnabled; }
    public boolean isAutoScrollLoop() { return autoScrollLoop; }
    public void setAutoScrollLoop(boolean loop) { autoScrollLoop = loop; }
    public boolean isToolbarHidden() { return toolbarHidden; }
    public void setToolbarHidden(boolean hidden) { toolbarHidden = hidden; }
    public boolean isMediaKeyDisabled() { return mediaKeyDisabled; }
    public com.alvario.easyview.ezview.EzViewOptions.SizeUnit getPageGapType() { return pageGapType; }
    public int getPageGap() { return pageGap; }
    public boolean isAniGif() { return aniGif; }
    public boolean isBottomBarShown() { return bottomBarShown; }
    public boolean isNextButtonEnabled() { return nextButtonEnabled; }
    public boolean isLayoutTheme() { return layoutTheme; }
    public boolean isPrevNextFileSelect() { return prevNextFileSelect; }
    public boolean isTtsTimerReset() { return ttsTimerReset; }
    public int getInsetTop() { return insetTop; }
    public int getInsetLeft() { return insetLeft; }
    public int getInsetRight() { return insetRight; }
    private setting.ShowMode headerMode = setting.ShowMode.NONE;
    private setting.ShowMode footerMode = setting.ShowMode.NONE;
    public setting.ShowMode getHeaderMode() { return headerMode; }
    public setting.ShowMode getFooterMode() { return footerMode; }
    /** The run type (Option.View.RunType) under the name the image viewer reads. */
    public defs.ViewOptionTrigger getViewOptionTrigger() { return defs.ViewOptionTrigger.valueOf(getRunType().name()); }
    private int savedWidth = 0;
    private int savedHeight = 0;
    /** The smaller side of the page area stored last; 0 until one is stored. */
    public int getSavedScreenSize(Context ctx) { return Math.min(savedWidth, savedHeight); }
    /** "37%": a page number as part of the page count. */
    public String formatPageLabel(int page, int total, String sign) { return formatPercent(page, total, sign); }
    /** Shows a progress notice and keeps its text. */
    public void setNotice(android.app.Activity activity, String text) {
        noticeText = text == null ? "" : text;
        if (!noticeText.isEmpty()) app.config.ToastHelper.show(activity, noticeText, false);
    }
    private String themePath = "";
    public String getThemePath(Context ctx) { return themePath; }
    public void setThemePath(String path) { themePath = path == null ? "" : path; }
    public void setSavedWidth(int width) { savedWidth = width; }
    public void setSavedHeight(int height) { savedHeight = height; }
    /** The viewer's bottom bar, the one the title bar layout sizes. */
    public android.view.View getBottomBar(android.app.Activity activity) { return activity.findViewById(com.alvario.easyview.R.id.base_viewer_find_view_by_id_054a); }
    /** Stored where getReadDirection reads it. */
    public void setReadDirection(app.viewer.option.PageDirection direction) { textPrefs().edit().putString("Read.Direction", direction.name()).apply(); }



    /**
     * Asks the user to grant a folder tree (the storage picker) through the screen's launcher;
     * the grant is kept across restarts and onGranted runs once it is given.
     */
    public void requestPathAccess(androidx.appcompat.app.AppCompatActivity activity, String path,
                                  app.config.IntentLauncher launcher, Runnable onGranted) {
        if (activity == null || launcher == null) return;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        launcher.launch(intent, result -> {
            if (result == null || result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null
                    || result.getData().getData() == null) return;
            try {
                activity.getContentResolver().takePersistableUriPermission(result.getData().getData(),
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                return;
            }
            if (onGranted != null) onGranted.run();
        });
    }

    /** In a portrait window the view spans the width; with wrap it keeps its content width. */
    public void applyPortraitLayout(android.app.Activity activity, android.view.View view, boolean wrap) {
        if (view == null || view.getLayoutParams() == null) return;
        view.getLayoutParams().width = wrap ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT : android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        view.requestLayout();
    }

    /** The file the folder list dialogs keep their folders in, one per line. */
    public String getFolderListPath() {
        return new java.io.File(context.getFilesDir(), "easyview.folder_list").getAbsolutePath();
    }

    /** In landscape a dialog panel is kept no wider than the screen is high. */
    public void adjustForLandscape(android.app.Activity activity, android.view.View panel) {
        if (activity == null || panel == null || panel.getLayoutParams() == null) return;
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (metrics.widthPixels <= metrics.heightPixels) return;
        panel.getLayoutParams().width = metrics.heightPixels;
        panel.requestLayout();
    }

    /** The logo of a remote connection's kind. */
    public int getCloudIcon(app.config.Protocol p) {
        if (p == app.config.Protocol.GDRIVE) return com.alvario.easyview.R.drawable.logo_gdrive;
        if (p == app.config.Protocol.ONEDRIVE) return com.alvario.easyview.R.drawable.logo_onedrive;
        if (p == app.config.Protocol.FTP || p == app.config.Protocol.SFTP) return com.alvario.easyview.R.drawable.logo_ftp;
        if (p == app.config.Protocol.WEBDAV) return com.alvario.easyview.R.drawable.logo_webdav;
        return com.alvario.easyview.R.drawable.logo_cloud;
    }

    /** The app's store page (its own when packageName is null). */
    public void openStorePage(android.app.Activity activity, String packageName) {
        app.config.AppUtils.openPlayStore(activity, packageName == null ? activity.getPackageName() : packageName);
    }

    public void openLink(android.app.Activity activity) {
        openStorePage(activity, null);
    }

    public void showErrorMessage(android.app.Activity activity) {
        app.config.AppUtils.showMessage(activity, com.alvario.easyview.R.string.error_text);
    }

    /** The folder the app keeps its own files in (settings, dictionaries, rule files). */
    public String getRootDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    /** A cache file of the app by its name suffix, e.g. ".text_title_list.cache". */
    public String getCachePath(Context ctx, String suffix) {
        return new java.io.File(ctx.getCacheDir(), "easyview" + suffix).getAbsolutePath();
    }


    // ---- settings screens ----

    /** True once the pass check has been passed in this run; a screen that asks again clears it. */
    public boolean passUnlocked = false;

    private static final String PASS_PREFS = "ezview.pass";
    private static final String PASS_KEY = "App.Pass.Code";

    /** The stored pass code, "" when none is set. */
    public String getPassCode(Context ctx) {
        return context.getSharedPreferences(PASS_PREFS, Context.MODE_PRIVATE).getString(PASS_KEY, "");
    }

    public void setPassCode(String pass) {
        context.getSharedPreferences(PASS_PREFS, Context.MODE_PRIVATE).edit().putString(PASS_KEY, pass).apply();
    }

    public void clearPassCode() {
        context.getSharedPreferences(PASS_PREFS, Context.MODE_PRIVATE).edit().remove(PASS_KEY).apply();
    }

    /**
     * Deletes every file under the folder and returns the bytes freed. With contentsOnly the folder
     * itself stays, so the cache it holds can be filled again at once.
     */
    public long deleteFolder(Context ctx, String folder, boolean contentsOnly) {
        if (folder == null || folder.isEmpty()) return 0;
        java.io.File dir = new java.io.File(folder);
        long bytes = deleteTree(dir);
        if (!contentsOnly) dir.delete();
        return bytes;
    }

    private static long deleteTree(java.io.File dir) {
        long bytes = 0;
        java.io.File[] files = dir.listFiles();
        if (files == null) return 0;
        for (java.io.File f : files) {
            if (f.isDirectory()) {
                bytes += deleteTree(f);
                f.delete();
            } else {
                long len = f.length();
                if (f.delete()) bytes += len;
            }
        }
        return bytes;
    }

    /** The result launcher of the screen created last; its dialogs open screens through it. */
    private app.config.IntentLauncher windowLauncher = null;

    /** Registers a result launcher for a screen while it is being created, and keeps it. */
    public app.config.IntentLauncher createLauncher(androidx.appcompat.app.AppCompatActivity activity) {
        windowLauncher = new app.config.IntentLauncher(activity);
        return windowLauncher;
    }

    public app.config.IntentLauncher getLauncher() {
        return windowLauncher;
    }

    /** The app language option (R.array.app_languages) and its chosen code. */
    public app.options.OptionEntry getAppLanguageEntry(Context ctx) {
        return new app.options.OptionEntry(ctx, com.alvario.easyview.R.array.app_languages);
    }

    /** Keeps the chosen app language and gives it to the screen at once. */
    public void setAppLanguage(android.app.Activity activity, String code) {
        getAppLanguageEntry(activity).setValue(code);
        loadLocale(activity);
    }

    /** A language code's name in that language, e.g. "ko" gives "한국어". */
    public String getLanguageName(Context ctx, String code) {
        java.util.Locale locale = java.util.Locale.forLanguageTag(code);
        String name = locale.getDisplayLanguage(locale);
        if (name.isEmpty()) return code;
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** Puts the chosen app language into the screen's resources (nothing when none was chosen). */
    public void loadLocale(android.app.Activity activity) {
        java.util.Locale chosen = locale.ContextHolder.chosenLocale(activity);
        if (chosen == null) return;
        java.util.Locale.setDefault(chosen);
        android.content.res.Resources res = activity.getResources();
        android.content.res.Configuration config = new android.content.res.Configuration(res.getConfiguration());
        config.setLocale(chosen);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** Finishes the given screen when it is an activity that is not already finishing. */
    public void finishActivity(Context ctx) {
        if (ctx instanceof android.app.Activity && !((android.app.Activity) ctx).isFinishing()) {
            ((android.app.Activity) ctx).finish();
        }
    }

    /** After a screen is launched over the caller: no transition animation. */
    public void onActivityLaunched(android.app.Activity activity) {
        if (activity != null) activity.overridePendingTransition(0, 0);
    }


    // ---- network ----

    /** A message while a download starts: shown until the next one replaces it. */
    public void showToast(Context ctx, String message, long duration) {
        app.config.ToastHelper.show(ctx, message, duration > 0);
    }

    /** A download's progress: the file's name and the share done so far. */
    public void showProgress(Context ctx, String path, long total, long done) {
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        String text = total > 0 ? name + "  " + (done * 100 / total) + "%" : name + "  " + done / 1024 + " KB";
        app.config.ToastHelper.show(ctx, text, false);
    }

    public void closeToast() {
        app.config.ToastHelper.dismiss();
    }

    /** Forgets the thumbnails kept for the OPDS catalogue with this key. */
    public void clearCache(Context ctx, String key) {
        opds.IconPaths.deleteTree(new java.io.File(opds.IconPaths.getThumbFolder(ctx, key)));
    }

    /** Removes what a deleted OPDS catalogue left in the app's storage: its books and thumbnails. */
    public void deleteDictionaryFiles(Context ctx, String url) {
        opds.IconPaths.deleteTree(new java.io.File(opds.IconPaths.getCatalogFolder(ctx, url)));
    }


    // ---- read-aloud and devices ----

    private static final String TTS_PREFS = "ezview.tts";

    private boolean ttsBool(String key, boolean def) {
        return context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    private void putTtsBool(String key, boolean value) {
        context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    private String ttsString(String key, String def) {
        return context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).getString(key, def);
    }

    private void putTtsString(String key, String value) {
        context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Read-aloud on; off, the read-aloud controller shuts it down instead of starting. */
    public boolean isTtsEnabled() { return ttsBool("TTS.Use", true); }

    /** Speaking takes the audio focus; either this or the pause-on-focus-loss setting lets it speak. */
    public boolean isTtsAudioFocusEnabled() { return ttsBool("TTS.Focus.Audio", true); }

    public boolean isTtsFocusPauseEnabled() { return ttsBool("TTS.Focus.Pause", true); }

    /** Latin words are read (else left out of a non-English reading). */
    public boolean isTtsEnglish() { return ttsBool("TTS.English", true); }

    /** Speech volume in percent, 50 to 200. */
    public int getTtsVolume() { return context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).getInt("TTS.Volume", 100); }

    public void setTtsVolume(int value) { context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).edit().putInt("TTS.Volume", value).apply(); }

    public app.reader.settings.TtsEngineType getTtsEngineType() {
        return app.reader.settings.TtsEngineType.fromIndex(context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).getInt("TTS.Engine.Type", 0));
    }

    public void setTtsEngineType(app.reader.settings.TtsEngineType type) {
        context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).edit().putInt("TTS.Engine.Type", type.getIndex()).apply();
    }

    public app.viewer.option.VerticalAlign getTtsStyle() {
        return app.viewer.option.VerticalAlign.fromIndex(context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).getInt("TTS.Style", 0));
    }

    public void setTtsStyle(app.viewer.option.VerticalAlign style) {
        context.getSharedPreferences(TTS_PREFS, Context.MODE_PRIVATE).edit().putInt("TTS.Style", style.ordinal()).apply();
    }

    public String getTtsPauseColor() { return ttsString("TTS.Pause.Color", "#F9A825"); }

    public void setTtsPauseColor(String color) { putTtsString("TTS.Pause.Color", color); }

    public boolean isTtsSwitchB() { return ttsBool("TTS.TtsSwitchB", false); }

    public void setTtsSwitchB(boolean value) { putTtsBool("TTS.TtsSwitchB", value); }

    public boolean isTtsSwitchQ() { return ttsBool("TTS.TtsSwitchQ", false); }

    public void setTtsSwitchQ(boolean value) { putTtsBool("TTS.TtsSwitchQ", value); }

    public boolean isTtsSwitchW() { return ttsBool("TTS.TtsSwitchW", false); }

    public void setTtsSwitchW(boolean value) { putTtsBool("TTS.TtsSwitchW", value); }

    public boolean isTtsSwitchX() { return ttsBool("TTS.TtsSwitchX", false); }

    public void setTtsSwitchX(boolean value) { putTtsBool("TTS.TtsSwitchX", value); }

    public boolean isTtsSwitchY() { return ttsBool("TTS.TtsSwitchY", false); }

    public void setTtsSwitchY(boolean value) { putTtsBool("TTS.TtsSwitchY", value); }

    public boolean isTtsSwitchZ() { return ttsBool("TTS.TtsSwitchZ", false); }

    public void setTtsSwitchZ(boolean value) { putTtsBool("TTS.TtsSwitchZ", value); }

    public boolean isTtsFlag() { return ttsBool("TTS.TtsFlag", false); }

    public void setTtsFlag(boolean value) { putTtsBool("TTS.TtsFlag", value); }

    public boolean isReadAloud() { return ttsBool("TTS.ReadAloud", false); }

    public void setReadAloud(boolean value) { putTtsBool("TTS.ReadAloud", value); }

    public boolean isSpeakName() { return ttsBool("TTS.SpeakName", false); }

    public void setSpeakName(boolean value) { putTtsBool("TTS.SpeakName", value); }

    public boolean isPlaybackOption() { return ttsBool("TTS.PlaybackOption", false); }

    public void setPlaybackOption(boolean value) { putTtsBool("TTS.PlaybackOption", value); }

    public boolean isUseSystemVoice() { return ttsBool("TTS.UseSystemVoice", false); }

    public void setUseSystemVoice(boolean value) { putTtsBool("TTS.UseSystemVoice", value); }

    public boolean isHanjaConfirm() { return ttsBool("TTS.HanjaConfirm", false); }

    public void setHanjaConfirm(boolean value) { putTtsBool("TTS.HanjaConfirm", value); }


    // ---- ads and gate ----

    private static final String RATING_PREFS = "ezview.rating";

    /**
     * The paid edition: the build's isPro flag or a ".pro" package, as BaseViewer.init reads them.
     * The free edition ships isPro false.
     */
    public boolean isPaidVersion() {
        return context.getResources().getBoolean(com.alvario.easyview.R.bool.isPro)
                || context.getPackageName().endsWith(".pro");
    }

    public boolean isProVersion() {
        return isPaidVersion();
    }

    /** There is no billing service in this build, so nothing is ever purchased. */
    public boolean hasPurchase(Context ctx) {
        return false;
    }

    public boolean isPaidUser() {
        return isPaidVersion() || hasPurchase(context);
    }

    /** Features tied to outside devices are for paying users. */
    public boolean hasDeviceAccess(Context ctx) {
        return isPaidUser();
    }

    public boolean hasExtraAccess(Context ctx) {
        return isPaidUser();
    }

    /** Ads are gone for paying users and in the no-ads edition (isNoAd). */
    public boolean isAdsRemoved() {
        return isPaidUser() || context.getResources().getBoolean(com.alvario.easyview.R.bool.isNoAd);
    }

    public boolean isAdsAllowed() {
        return !isAdsRemoved();
    }

    public boolean isBannerAdOff() {
        return isAdsRemoved();
    }

    public boolean isRewardAdOff() {
        return isAdsRemoved();
    }

    public boolean isFullScreenAdOff() {
        return isAdsRemoved();
    }

    public boolean isNativeAdOff() {
        return isAdsRemoved();
    }

    /** Ad places (banners in screens and dialogs) stay empty when ads are removed. */
    public boolean isAdFree() {
        return isAdsRemoved();
    }

    public boolean isAdFree(Context ctx) {
        return isAdsRemoved();
    }

    public boolean isAdEnabled() {
        return !isAdsRemoved();
    }

    public boolean isAdBlocked() {
        return !isAdsAllowed();
    }

    public boolean isAdDisabled() {
        return isBannerAdOff();
    }

    public boolean isAdHidden() {
        return isBannerAdOff();
    }

    public boolean isAdHidden(Context ctx) {
        return isBannerAdOff();
    }

    public boolean isBannerHidden(Context ctx) {
        return isBannerAdOff();
    }

    /** With ads removed a feature behind a reward ad opens without one. */
    public boolean isRewardFree() {
        return isAdsRemoved();
    }

    public boolean canShowRewardAd(Context ctx) {
        return !isRewardAdOff();
    }

    /** Counts the reward ads shown, in the rating store. */
    public void onRewardAdShown(Context ctx) {
        putLong(ctx, "app.reward.shown", getLong(ctx, "app.reward.shown") + 1);
    }

    /** A time or count kept for the rating prompt and the ads; 0 when none is stored. */
    public long getLong(Context ctx, String key) {
        Context c = (ctx != null) ? ctx : context;
        return c.getSharedPreferences(RATING_PREFS, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    public void putLong(Context ctx, String key, long value) {
        Context c = (ctx != null) ? ctx : context;
        c.getSharedPreferences(RATING_PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }



    private static final String TEXT_PREFS = "ezview.text";

    private android.content.SharedPreferences textPrefs() {
        return context.getSharedPreferences(TEXT_PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the text pages' context menu shows an entry; one setting per page type and entry. */
    private boolean isMenuShown(app.reader.settings.PageType type, String entry, boolean def) {
        return textPrefs().getBoolean(type.name() + "." + entry, def);
    }

    public boolean isSlideShowMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "SlideShow", true); }
    public boolean isRefreshMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Refresh", true); }
    public boolean isAutoScrollMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "AutoScroll", true); }
    public boolean isColorMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Color", true); }
    public boolean isInvertMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Invert", true); }
    public boolean isBookmarkMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Bookmark", true); }
    public boolean isFontSizeMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "FontSize", true); }
    public boolean isFontMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Font", true); }
    public boolean isLineSpacingMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "LineSpacing", true); }
    public boolean isBrightnessMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Brightness", true); }
    public boolean isNegativeMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Negative", true); }
    public boolean isScaleDownMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "ScaleDown", true); }
    public boolean isScaleUpMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "ScaleUp", true); }
    public boolean isScaleFitMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "ScaleFit", true); }
    public boolean isScreenDownMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "ScreenDown", true); }
    public boolean isScreenUpMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "ScreenUp", true); }
    public boolean isFitVerticalMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "FitVertical", true); }
    public boolean isFitHorizontalMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "FitHorizontal", true); }
    public boolean isFitBothMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "FitBoth", true); }
    public boolean isThemeMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Theme", true); }
    public boolean isInfoMenuShown(app.reader.settings.PageType type) { return isMenuShown(type, "Info", true); }
    public boolean isTopActionShown(app.reader.settings.PageType type) { return isMenuShown(type, "TopAction", false); }
    public app.viewer.option.ActionCommand getTopAction(app.reader.settings.PageType type) { return app.viewer.option.ActionCommand.fromName(textPrefs().getString(type.name() + ".TopAction.Command", "")); }
    public boolean isBottomActionShown(app.reader.settings.PageType type) { return isMenuShown(type, "BottomAction", false); }
    public app.viewer.option.ActionCommand getBottomAction(app.reader.settings.PageType type) { return app.viewer.option.ActionCommand.fromName(textPrefs().getString(type.name() + ".BottomAction.Command", "")); }
    public boolean isLeftActionShown(app.reader.settings.PageType type) { return isMenuShown(type, "LeftAction", false); }
    public app.viewer.option.ActionCommand getLeftAction(app.reader.settings.PageType type) { return app.viewer.option.ActionCommand.fromName(textPrefs().getString(type.name() + ".LeftAction.Command", "")); }
    public boolean isRightActionShown(app.reader.settings.PageType type) { return isMenuShown(type, "RightAction", false); }
    public app.viewer.option.ActionCommand getRightAction(app.reader.settings.PageType type) { return app.viewer.option.ActionCommand.fromName(textPrefs().getString(type.name() + ".RightAction.Command", "")); }
    public boolean isCenterActionShown(app.reader.settings.PageType type) { return isMenuShown(type, "CenterAction", false); }
    public app.viewer.option.ActionCommand getCenterAction(app.reader.settings.PageType type) { return app.viewer.option.ActionCommand.fromName(textPrefs().getString(type.name() + ".CenterAction.Command", "")); }

    public boolean isTextLink() { return textPrefs().getBoolean("Text.Link", true); }
    public void setTextLink(boolean on) { textPrefs().edit().putBoolean("Text.Link", on).apply(); }
    public boolean isConvertTables() { return textPrefs().getBoolean("Html.Table.Convert", true); }
    public void setConvertTables(boolean on) { textPrefs().edit().putBoolean("Html.Table.Convert", on).apply(); }
    public boolean isLinkEnabled() { return isTextLink(); }
    /** Off unless chosen: the reader's session writes no chapter numbers after a link's '#', so a '#id' there names an anchor. */
    public boolean useChapterLinks() { return textPrefs().getBoolean("Link.Chapter", false); }
    /** What the reader does at the end of a text: 0 stays, other values go on to the next file. */
    public int getEndAction() { return textPrefs().getInt("End.Action", 0); }
    public boolean isAutoOpen() { return textPrefs().getBoolean("Auto.Open", true); }
    public boolean isRtlSupported() { return textPrefs().getBoolean("Rtl", true); }
    public boolean useJavaReplace() { return textPrefs().getBoolean("Replace.Regex", false); }
    public boolean isETextMode() { return textPrefs().getBoolean("EText", false); }
    public boolean isFastDraw() { return textPrefs().getBoolean("Draw.Fast", false); }
    public boolean isSmoothScroll() { return textPrefs().getBoolean("Scroll.Smooth", true); }
    public int getMinTextLength() { return textPrefs().getInt("Text.MinLength", 20); }
    public String getReplaceDictionaryName() { return textPrefs().getString("Replace.Name", ""); }
    /** A pinch's line spacing: the reader's own setting (getLineSpacing reads it at the next open). */
    public void setLineSpace(int space) { setLineSpacing(space); }
    public boolean isAutoScrollNextFile() { return textPrefs().getBoolean("AutoScroll.NextFile", false); }
    public boolean isPageAnimation() { return textPrefs().getBoolean("Page.Animation", true); }
    public boolean useBookFont() { return textPrefs().getBoolean("Epub.Font", true); }
    public int getAutoScrollStep() { return textPrefs().getInt("AutoScroll.Step", 1); }
    public boolean useThemeBackColor() { return isThemeTextOn(); }
    /** The colours of the style picked in the view options' colour settings (AUTO follows the app theme): its scheme's back and text colour. */
    public app.config.StyleHolder getStyleColors(android.app.Activity activity) {
        app.config.StyleHolder colors = new app.config.StyleHolder();
        String key = com.alvario.easyview.dialog.BaseDialog.buildThemeConfig(activity, getThemeStyle(), false).colorKey;
        ThemeUtils.applyThemeByType(activity, colors, app.theme.CacheSize.fromKey(key), false);
        return colors;
    }
    public String getLightBackColor() { return textPrefs().getString("Theme.Light.BackColor", "#FFFFFFFF"); }
    public String getDarkBackColor() { return textPrefs().getString("Theme.Dark.BackColor", "#FF000000"); }
    public boolean isThemeColorUse() { return isThemeTextOn(); }
    public String getLightFontColor() { return textPrefs().getString("Theme.Light.FontColor", "#FF000000"); }
    public String getDarkFontColor() { return textPrefs().getString("Theme.Dark.FontColor", "#FFE0E0E0"); }
    public boolean isWideLineSpace(Context ctx) { return textPrefs().getBoolean("Line.Space.Wide", false); }
    public boolean isWordWrapEnabled() { return textPrefs().getBoolean("Word.Wrap", true); }
    public boolean useBrightControl() { return textPrefs().getBoolean("Bright.Control", false); }
    public boolean isSinglePage() { return textPrefs().getBoolean("Page.Single", false); }
    public boolean isHtmlReadOnly() { return textPrefs().getBoolean("Html.ReadOnly", true); }
    /** The view options' "theme for text view" / "for image view" switches (ThemeSettingsDialog). */
    public boolean isTextThemeBackground() { return isThemeTextOn(); }
    public boolean isImageThemeBackground() { return isThemeImageOn(); }
    public app.viewer.option.TtsMode getTtsSwipeMode() { return getGestureTts(); }
    public app.reader.settings.FileOpenMode getFileOpenMode() { return app.reader.settings.FileOpenMode.values()[Math.max(0, Math.min(app.reader.settings.FileOpenMode.values().length - 1, textPrefs().getInt("File.Open.Mode", 1)))]; }
    public app.reader.settings.FileOpenMode getDupOpenMode() { return app.reader.settings.FileOpenMode.values()[Math.max(0, Math.min(app.reader.settings.FileOpenMode.values().length - 1, textPrefs().getInt("File.Open.Dup", 1)))]; }
    public app.viewer.option.PageDirection getReadDirection() { return app.viewer.option.PageDirection.fromName(textPrefs().getString("Read.Direction", "LEFT_RIGHT")); }

    public imaging.ScaleMode getScaleMode() { return imaging.ScaleMode.fromName(textPrefs().getString("Image.Scale.Mode", "FIT_BOTH")); }
    public define.ScreenSize getImageScreenSize() { return define.ScreenSize.fromName(textPrefs().getString("Image.Screen.Size", "NORMAL")); }

    /** The result lists draw their highlights grey on the dark (mono) theme. */
    public boolean isMonoTheme(android.app.Activity activity) { return isBlackMode(activity); }
    public boolean isBlackMode(android.app.Activity activity) {
        Context c = activity != null ? activity : context;
        return (c.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean isOpenAtFirstPage() { return textPrefs().getBoolean("Open.FirstPage", false); }

    /** Whether image pages are split in two. */
    public app.viewer.option.SplitMode getImageSplitMode() { return app.viewer.option.SplitMode.parse(textPrefs().getString("Image.Split", "AUTO")); }

    /** The options a file is shown with: its split mode. */
    public static final class FileOptions {
        private final app.viewer.option.SplitMode splitMode;

        FileOptions(app.viewer.option.SplitMode splitMode) {
            this.splitMode = splitMode;
        }

        public app.viewer.option.SplitMode getSplitMode() {
            return splitMode;
        }
    }

    public FileOptions getFileOptions(android.app.Activity activity, String path) {
        return new FileOptions(getImageSplitMode());
    }

    /** Plays an animation resource on a view (a page turn without a curl). */
    public void startViewAnimation(android.view.View view, int animId) {
        if (view == null || animId == 0) return;
        view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animId));
    }

    /** The height the status bar takes at the top of the activity's window. */
    public int getTopInset(android.app.Activity activity) {
        try {
            android.view.WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            return insets == null ? 0 : insets.getSystemWindowInsetTop();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The largest text file the reader loads, in bytes (128 MB unless set). */
    public long getMaxFileSize() { return textPrefs().getLong("Text.MaxSize", 128L * 1024 * 1024); }

    /** The file the reader shows now, and the last one shown in a list. */
    public String currentFileName = "";
    public String lastShownPath = "";
    private int loadStatus;

    public void setLoadStatus(int status) { loadStatus = status; }

    public String loadLastFileName(Context ctx) { return textPrefs().getString("Last.File", ""); }

    /** "37%": part of total, with the given sign after it. */
    public String formatPercent(int part, int total, String sign) {
        int percent = total <= 0 ? 0 : (int) ((long) part * 100 / total);
        return percent + sign;
    }

    public String formatProgress(int part, int total, String sign) {
        return formatPercent(part, total, sign);
    }

    public void runInBackground(Runnable task) {
        new Thread(task).start();
    }

    // Text reader settings its screen reads; each keeps its default until a settings screen sets it.
    private boolean autoReadEnabled = true; // read-aloud turns the pages it reads (startTtsPlayback needs it while speaking)
    private boolean speechEnabled = true;
    private int skipAmount = 0;
    private boolean autoScrollEnabled = false;
    private boolean pendingDownload = false;
    private boolean showPercent = false;
    private boolean previewLocked = false;
    private String skinId = "";
    private String skinPath = "";
    private boolean bookmarkConfirm = false;
    private boolean viewButtonShown = true;
    private app.reader.settings.SaveMode syncMode = app.reader.settings.SaveMode.AUTO;
    private boolean touchOption = true;
    private boolean thumbnailListEnabled = true;
    private boolean showPagePercent = false;
    private boolean ttsDialogRequired = false;
    private boolean touchLocked = false;
    private boolean furiganaEnabled = false;
    private boolean linkMenuEnabled = true;
    private boolean openAllowed = true;
    private int ttsMaxLength = 300;
    private boolean autoMode = false;
    private int sectionIndex = 0;
    private boolean keyHandledBySystem = false;
    private boolean headsetPauseEnabled = true;
    private boolean ttsPaused = false;
    private app.reader.settings.ResumeMode nextResumeMode = app.reader.settings.ResumeMode.NONE;
    private app.reader.settings.ResumeMode prevResumeMode = app.reader.settings.ResumeMode.NONE;
    private boolean systemBrightnessAllowed = true;
    private boolean realBackColor = false;
    private String userFontPath = "";
    private boolean ttsStopOnCall = true;
    private String backgroundColor = "#FFFFFF";
    private int statusBarHeight = 0;
    private boolean touchEnabled = true;
    private boolean ttsBackground = true;
    private boolean ttsActive = false;
    private boolean savePosition = true;
    private boolean ttsButtonVisible = true;

    /** Time of the reader's last touch, 0 before the first. */
    public long lastTouchTime = 0L;
    /** Set once the reader has started in this run. */
    public boolean startedFlag = false;

    public boolean isAutoReadEnabled() { return autoReadEnabled; }
    public boolean isSpeechEnabled() { return speechEnabled; }
    public int getSkipAmount() { return skipAmount; }
    public boolean isAutoScrollEnabled() { return autoScrollEnabled; }
    public boolean isPendingDownload() { return pendingDownload; }
    public boolean isShowPercent() { return showPercent; }
    public boolean isPreviewLocked() { return previewLocked; }
    public String getSkinId() { return skinId; }
    public String getSkinPath() { return skinPath; }
    public boolean isBookmarkConfirm() { return bookmarkConfirm; }
    public boolean isViewButtonShown() { return viewButtonShown; }
    public app.reader.settings.SaveMode getSyncMode() { return syncMode; }
    public boolean isTouchOption() { return touchOption; }
    public boolean isThumbnailListEnabled() { return thumbnailListEnabled; }
    public boolean isShowPagePercent() { return showPagePercent; }
    public boolean isTtsDialogRequired() { return ttsDialogRequired; }
    /** The read-aloud auto-stop minutes the sleep-timer dialog saves (TTS.AutoStop). */
    public int getSleepMinutes() { return getTtsAutoStop(); }
    public boolean isTouchLocked() { return touchLocked; }
    public boolean isFuriganaEnabled() { return furiganaEnabled; }
    public boolean isLinkMenuEnabled() { return linkMenuEnabled; }
    public boolean isOpenAllowed() { return openAllowed; }
    /** Longest piece of text handed to the speech engine at once. */
    public int getMaxLength() { return ttsMaxLength; }
    public boolean isAutoMode() { return autoMode; }
    /** The section label shown last (0 or 1). */
    public int getLastIndex() { return sectionIndex; }
    public void setIndex(int index) { sectionIndex = index; }
    public boolean isKeyHandledBySystem() { return keyHandledBySystem; }
    public boolean isHeadsetPauseEnabled() { return headsetPauseEnabled; }
    public boolean isTtsPaused() { return ttsPaused; }
    public app.reader.settings.ResumeMode getNextResumeMode() { return nextResumeMode; }
    public app.reader.settings.ResumeMode getPrevResumeMode() { return prevResumeMode; }
    public boolean isSystemBrightnessAllowed() { return systemBrightnessAllowed; }
    public boolean useRealBackColor() { return realBackColor; }
    public String getUserFontPath() { return userFontPath; }
    public boolean isTtsStopOnCall() { return ttsStopOnCall; }
    public String getBackgroundColor() { return backgroundColor; }
    /** The status bar height the reader was last laid out for. */
    public int getStatusBarHeight() { return statusBarHeight; }
    public boolean isTouchEnabled() { return touchEnabled; }
    public boolean isTtsBackground() { return ttsBackground; }
    /** Read-aloud is on and speaking in the reader. */
    public boolean isTtsActive() { return ttsActive; }
    public void setTtsState(android.app.Activity activity, boolean active) { ttsActive = active; }
    public boolean isSavePosition() { return savePosition; }
    public boolean isTtsButtonVisible() { return ttsButtonVisible; }

    /** Notes the time of the reader's latest touch. */
    public void touchLastActivity() { lastTouchTime = System.currentTimeMillis(); }


    /** How a book's pages load (LoadOptions.fastMode follows it). */
    public app.option.LoadMode loadMode = app.option.LoadMode.NORMAL;
    /** The image scale option a book opens with (LoadOptions.scaleOption). */
    public int scaleOption = 0;

    /** The file the viewer opened last (FileOpener sets both). */
    public String lastOpenedFile = "";
    public String lastOpenedFile2 = "";

    public app.option.LoadMode getLoadMode() {
        return loadMode;
    }

    public int getScaleOption() {
        return scaleOption;
    }


    /** Asks for access to the folder tree of path (see requestPathAccess). */
    public void requestAccess(androidx.appcompat.app.AppCompatActivity activity, String path,
                              app.config.IntentLauncher launcher, Runnable onGranted) {
        requestPathAccess(activity, path, launcher, onGranted);
    }

    /** The permission request launcher the main screen registered; null before it did. */
    public app.config.PermissionLauncher permissionLauncher = null;

    public app.config.PermissionLauncher getPermissionLauncher() {
        return permissionLauncher;
    }

    /** The handler of the screen that handled a message last. */
    public android.os.Handler messageHandler = null;

    public void onHandlerMessage(android.os.Handler handler) {
        messageHandler = handler;
    }

    /** The thumbnail list is off when its preference switch is off. */
    public boolean isFileListDisabled(androidx.appcompat.app.AppCompatActivity activity) { return !isThumbnailListEnabled(); }

    private final java.util.Map<String, app.text.KeyedList> spineLists = new java.util.HashMap<>();
    private boolean fileOpenPending = false;
    private boolean interceptEnabled = false;
    private int lastCheckedPosition = -1;
    private int viewStyleIndex = 0;

    /** After a failed open the pending open is dropped, so the next one starts fresh. */
    public void resetReadState(Context context) { fileOpenPending = false; lastCheckedPosition = -1; }

    /** The text reader's close: saves and finishes as every viewer's close does (saveState). */
    public void saveText(Context context, String path) { saveState(context, path); }

    /** Marks the download as started; isPendingDownload answers true from then on. */
    public void startDownload(android.app.Activity activity) { pendingDownload = true; }

    public void showTitle(android.app.Activity activity, String title) { activity.setTitle(title); }

    /** The reader's text style: the given typeface; none given leaves the view's own. */
    public void applyStyle(android.widget.TextView view, android.graphics.Typeface typeface) {
        if (view != null && typeface != null) view.setTypeface(typeface);
    }

    public void storeSpine(Context context, String path, app.text.KeyedList spine) { spineLists.put(path, spine); }

    /** The chosen language is applied by recreating the screen. */
    public void changeLanguage(android.app.Activity activity) { activity.recreate(); }

    public void prepareFileOpen(Context context) { fileOpenPending = true; }

    public void resetFileOpen() { fileOpenPending = false; }

    /** True when the position differs from the one last checked; the new one is remembered. */
    public boolean isPositionChanged(Object view, int position) {
        boolean changed = position != lastCheckedPosition;
        lastCheckedPosition = position;
        return changed;
    }

    public boolean isInterceptEnabled(Context context) { return interceptEnabled; }

    /** The reader's column split, kept where the reader reads it back (getSplitType). */
    public void setSplitMode(app.viewer.option.SplitMode mode) { setSplitType(mode); }

    public app.viewer.option.ViewStyle getViewStyle() { return app.viewer.option.ViewStyle.fromIndex(viewStyleIndex); }

    public void setViewStyle(app.viewer.option.ViewStyle style) { viewStyleIndex = style.getIndex(); }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    /** Read-aloud has stopped: the viewer no longer counts it as active. */
    public void onTtsStopped(Context context) { setTtsState(null, false); }

    /** Shares the app (or the given text) through the system's share sheet. */
    public void showOptionDialog(android.app.Activity activity, String text) {
        if (activity == null) return;
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_TEXT, text != null ? text : "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(android.content.Intent.createChooser(send, null));
    }

}
