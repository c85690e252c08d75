package com.alvario.easyview;

import app.viewer.option.ViewMode;
import viewer.SplitMode;

import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;

import phone.CallEventListener;

import panel.MenuPanel;
import app.settings.ListPanel;
import app.settings.ReaderSettingsPanel;
import app.settings.ToolbarPanel;
import panel.ViewerSettingsPanel;
import app.settings.EffectsPanel;
import app.settings.PreviewPanel;

import app.files.FileRecord;
import app.files.FileType;

import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import com.alvario.easyview.dialog.PanelStyler;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.TEzViewText;

import java.util.ArrayList;
import java.util.List;

import work.TaskQueue;
import work.TaskRunner;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.FileListCache;
import app.config.IntentLauncher;
import app.config.StorageHelper;

import app.reader.settings.ContentType;
import types.DocumentType;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.MenuId;
import app.reader.settings.MessageCode;
import types.MessageType;
import app.reader.settings.NotchMode;
import types.OpenCallback;
import app.reader.settings.ReaderState;
import app.reader.settings.ShortcutAction;

import app.text.TextBuffer;

import speech.TtsManager;

import app.viewer.AppController;
import app.viewer.BluetoothMediaKeys;
import app.viewer.BookmarkManager;
import app.viewer.CallStateMonitor;
import app.viewer.FileBrowser;
import core.IconUtils;
import app.viewer.KeyBindings;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import core.PlaybackService;
import app.viewer.ThemeUtils;
import core.ViewerSession;

/**
 * Activity for the text viewer. The package-level static helpers (setX(host, value) and xOf(host))
 * let other code in the package read or change this instance's private fields and call its private
 * methods.
 */
public class actViewText extends BaseActivity {
    /**
     * Shared by every instance. When a link opens as an image, it is set to the current time plus
     * 5000 ms; a link opened at 1000000 stores 1005000.
     */
    public static long imageOpenTime;

    /**
     * Static, so it outlives any single activity; onFinishCleanup resets it to "".
     */
    private static String lastText = "";
    private final ViewMode viewMode = ViewMode.TEXT;
    private final DocumentType documentType = DocumentType.TEXT;
    private final boolean compactMode;
    private final boolean extendedMode;
    private final List entryList;
    private final ViewerSession viewerSession;
    private final IntentLauncher primaryLauncher;
    private final IntentLauncher secondaryLauncher;
    private final TtsController tts;
    private final int baseSize;
    private final int stepSize;
    private final NavigationHistory linkHistory;
    private final List itemList;
    private final int gapSize;
    private final TaskQueue taskQueue;
    private final BookmarkManager bookmarkManager;
    protected boolean running;
    private ToolbarPanel toolbarPanel;
    private int mode;
    private int scrollPos;
    private String searchText;
    private boolean pending;
    private String bookTitle;
    private String bookPath;
    private PenRemoteController penRemote;
    private PenGestureListener penListener;
    private ViewerSettingsPanel.Listener viewerSettingsListener;
    private EffectsPanel.Listener effectsListener;
    private ReaderSettingsPanel.Listener readerSettingsListener;
    private CallStateMonitor callMonitor;
    private String pendingPath;
    private ImageView overlayImage;
    private BluetoothMediaKeys.MediaKeyCallback mediaKeyCallback;
    private PdfViewDialog viewDialog;
    private final PowerManager.WakeLock wakeLock;
    private boolean wasPaused;
    private PreviewPanel previewPanel;
    private KeyBindings keyBindings;
    private boolean ttsActive;
    private int retryCount;

    /**
     * Shows a two-item sync list next to the anchor and always reports true, even when building or
     * showing the list throws.
     */
    private boolean showSyncMenu(View anchor) {
        try {
            List<String> titles = new ArrayList<>();
            final List<MenuId> menuIds = new ArrayList<>();
            // Titles and ids are added in pairs and in the same order. The selected index is
            // looked up in menuIds, so both lists must stay aligned.
            menuIds.add(MenuId.MENU_ID_SYNC_DOWN);
            titles.add(AppUtils.getStringRes(this, 2131822638));
            menuIds.add(MenuId.MENU_ID_SYNC_UPLOAD);
            titles.add(AppUtils.getStringRes(this, 2131822642));
            AppUtils.showDialogList(anchor, titles, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int which) {
                    try {
                        // An index outside menuIds throws here, the exception is swallowed, and
                        // the selection is still reported as handled.
                        MenuId selected = menuIds.get(which);
                        switch (selected) {
                            case MENU_ID_SYNC_DOWN:
                                actViewText.syncDownloadOf(actViewText.this);
                                break;
                            case MENU_ID_SYNC_UPLOAD:
                                actViewText.syncUploadOf(actViewText.this);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ignore) {
                    }
                    return true;
                }
            });
        } catch (Exception ignore) {
        }

        // Returned even when the dialog could not be shown.
        return true;
    }


    private void setNoneLayoutMode() {
        applySplitMode(SplitMode.NONE);
    }

    static void setScrollPos(actViewText host, int value) {
        host.scrollPos = value;
    }

    static Handler handlerOf(actViewText host) {
        return host.getViewHandler();
    }

    static void setAutoScrollOf(actViewText host, boolean value) {
        host.setAutoScroll(value);
    }

    /**
     * Keeps the call monitor in line with the setting. When stop-on-call is off, any existing
     * monitor is released; when it is on, a monitor is created only if none exists yet.
     */
    private void initCallMonitor()
    {
        try {
            if (!MyApp.app.isTtsStopOnCall()) {
                releaseCallMonitor();
                return;
            }
            // Returning here keeps a second listener from being registered on repeated calls.
            if (callMonitor != null) return;

            callMonitor = CallStateMonitor.start(
                    actViewText.this,
                    documentType,
                    new CallEventListener()
                    {
                        @Override
                        public void onCallIdle(String number)
                        {
                            try {
                                // Each guard returns early, and the finally block still clears the
                                // pause flag on those paths.
                                if (ttsOf(actViewText.this) == null) {
                                    return;
                                }
                                if (ttsOf(actViewText.this).getCallback(actViewText.this.getBaseContext()) == null) {
                                    return;
                                }
                                if (!ttsOf(actViewText.this).isPlaying()) {
                                    return;
                                }
                                // Speech is resumed only when the ringing handler set this flag,
                                // which means it paused speech itself.
                                if (CallStateMonitor.pausedByCall == false) {
                                    return;
                                }
                                // Cleared before the resume is posted, so a second idle event
                                // cannot post another resume.
                                CallStateMonitor.pausedByCall = false;
                                // resume speech that was paused by the call
                                postTtsCommand(actViewText.this, MessageCode.TTS_SPEAK_RESUME, new String[0]);
                            } catch (Exception e) {
                            } finally {
                                // Runs on every path, including the early returns and exceptions,
                                // so a pause flag never carries over into the next call.
                                CallStateMonitor.pausedByCall = false;
                            }
                        }

                        @Override
                        public void onCallRinging(String number)
                        {
                            try {
                                // pause speech while a call is active
                                CallStateMonitor.pausedByCall = false;
                                // The flag was just cleared. It ends up true only if all the
                                // checks below pass and a pause is actually posted, and that is
                                // the only case in which onCallIdle resumes.
                                if (ttsOf(actViewText.this) == null) {
                                    return;
                                }
                                if (ttsOf(actViewText.this).getCallback(actViewText.this.getBaseContext()) == null) {
                                    return;
                                }
                                if (!ttsOf(actViewText.this).isPlaying()) {
                                    return;
                                }
                                // Speech must be both playing and actually speaking; otherwise no
                                // pause is posted and the flag stays false.
                                if (ttsOf(actViewText.this).isSpeaking() == false) {
                                    return;
                                }
                                CallStateMonitor.pausedByCall = true;
                                postTtsCommand(actViewText.this, MessageCode.TTS_SPEAK_PAUSE, new String[0]);
                            } catch (Exception e) {
                            }
                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    private void startSession() {
        try {
            getSearchPanel().show(this);
        } catch (Exception ignore) {
        }
    }

    /**
     * Styles the search layout. The sidebar is shown only on a non-phone layout with full-notch
     * mode. The light theme gets a white option menu with black text and tinted icons, and a dark
     * theme gets tinted text views. Any other theme leaves the option menu as it is.
     */
    private void applyTheme() {
        try {
            ViewGroup rootView = getSearchLayout();
            if (rootView == null) return;

            View sidebar = rootView.findViewById(2131297975);
            if (AppUtils.isPhoneLayout(getBaseContext())) {
                AppUtils.hideView(sidebar);
            } else if (MyApp.app.getNotchMode(this) == NotchMode.FULL_NOTCH) {
                AppUtils.showView(sidebar);
            } else {
                AppUtils.hideView(sidebar);
            }
            ViewGroup optionMenu = (ViewGroup) rootView.findViewById(2131297414);
            // Returning here also skips focusing the search field and attaching its key listener
            // below.
            if (optionMenu == null) return;

            if (MyApp.app.isLightTheme(getBaseContext())) {
                AppUtils.setViewAlpha(rootView, 1.0f);
                PanelStyler.apply(this, rootView, true, true);
                AppUtils.setBackgroundColorValue(optionMenu, 0xFFFFFFFF);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131298715), 2131230963);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296710), 2131230963);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296708), 2131230963);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296709), 2131230963);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296711), 2131230963);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296712), 2131230963);
                List<View> children = new ArrayList<>();
                AppUtils.collectAllViews(children, optionMenu);
                for (View child : children) {
                    AppUtils.setTextColorCompat(child, 0xFF000000);
                    if (child instanceof ImageView) {
                        AppUtils.applyIconTint((ImageView) child, true);
                    }
                }
            } else if (MyApp.app.getDisplayTheme(this).isDark()) {
                AppUtils.setViewAlpha(rootView, 1.0f);
                PanelStyler.apply(this, rootView, true, true);
                ThemeUtils.tintTextViews(this, optionMenu);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131298715), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296710), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296708), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296709), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296711), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296712), 2131230957);
            }
            EditText editText = (EditText) findViewById(2131297084);
            if (editText != null) {
                try {
                    // A failed focus request is ignored, so the key listener is still attached.
                    editText.requestFocus();
                } catch (Exception ignore) {
                }
                editText.setOnKeyListener((v, keyCode, event) -> onFindKeyPressed(v, keyCode, event));
            }
        } catch (Exception e) {}
    }

    private void setSplitLayout() {
        applySplitMode(SplitMode.SPLIT);
    }

    static void setBookPath(actViewText host, String value) {
        host.bookPath = value;
    }

    static String buildLinkTextOf(actViewText host, TextBuffer buffer, String path, String resolvedName) {
        return host.buildLinkText(buffer, path, resolvedName);
    }

    static void startPlaybackOf(actViewText host) {
        host.startPlayback();
    }

    /**
     * Every icon under the parent is disabled first. The preview button is then re-enabled only if
     * page preview is on, and the seek bar, page text and page button get their handlers.
     */
    private void bindControls(ViewGroup parent) {
        try {
            List<View> children = AppUtils.getAllChildViews(parent);
            for (View child : children) {
                if (child instanceof ImageView) {
                    setIconVisible((ImageView) child, false);
                }
            }
            ImageButton preview = (ImageButton) parent.findViewById(2131296659);
            if (preview != null) {
                preview.setOnClickListener(actViewText.this::onPagePreviewClick);
                setIconVisible(preview, MyApp.app.isPagePreview());
            }
            AppUtils.setTooltipFromResource(preview, 2131822438);
            AppCompatSeekBar seekBar = getToolbarHolder().findSeekBar(parent);
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // Only user drags move the page. Progress set from code arrives with
                            // fromUser false and is ignored, so updating the bar never moves the
                            // page again.
                            if (fromUser && textViewOf(actViewText.this) != null) {
                                textViewOf(actViewText.this).setPage(progress);
                                updatePageInfo(actViewText.this, progress);
                            }
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Start and stop test the same condition, so a preview shown at touch
                        // start is hidden at touch end as long as the page count and setting are
                        // unchanged.
                        if (pageCountOf(actViewText.this) > 2 && MyApp.app.isPageLinkMove()) {
                            showLinkPreview(actViewText.this, filePathOf(actViewText.this));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (pageCountOf(actViewText.this) > 2 && MyApp.app.isPageLinkMove()) {
                            hideLinkPreview(actViewText.this);
                        }
                    }
                });
                seekBar.setOnClickListener(actViewText.this::onSeekBarClick);
            }
            TextView pageText = (TextView) parent.findViewById(2131298595);
            if (pageText != null) {
                AppUtils.setTooltipFromResource(pageText, 2131822437);
                pageText.setOnClickListener(actViewText.this::onPageInfoClick);
            }
            Button add = (Button) parent.findViewById(2131296658);
            if (add != null) {
                AppUtils.setTooltipFromResource(add, 2131822749);
                add.setOnClickListener(actViewText.this::onPageButtonClick);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * False when the search panel is missing or throws, not only when it has no next match.
     */
    private boolean canSeekForward() {
        try {
            return getSearchPanel().hasNext();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The flicker setting is copied before the layout is invalidated and rebuilt, so the rebuild
     * uses the current value. refreshPage runs only when refresh is true.
     */
    private void refreshReader(boolean refresh) {
        try {
            getTextView().flickerFree = MyApp.app.isFlickerFree();
            getTextView().invalidateLayout();
            getTextView().resetLayout();
            getTextView().updateView();

            if (refresh) {
                getTextView().refreshPage();
            }
        } catch (Exception ignore) {
        }
    }

    private void toggleTouchReverse(View view) {
        try {
            AppController controller = MyApp.app;
            // Flips the stored value and saves it at once, so the change survives even if the
            // activity is killed right after.
            controller.setTouchReverse(!controller.isTouchReverse());
            MyApp.app.save(this.getBaseContext());
            MessageDispatcher.showMessage(
                    this.getBaseContext(),
                    MessageType.SYSTEM,
                    2131821830,
                    false
            );
        } catch (Exception ignore) {
        }
    }

    private void updateStatusBar() {
        try {
            String theme_name = MyApp.app.loadThemeName(this.getBaseContext());
            MyApp.app.setThemeName(theme_name);
            // Status and navigation bars are restyled here only when the main activity is not
            // active.
            if (!ActivityTracker.isMainActive())
            {
                ThemeUtils.applyStatusBar(this);
                ThemeUtils.applyNavigationBar(this);
            }
        } catch (Exception ignore) {
        }
    }

    static void setBookTitle(actViewText host, String value) {
        host.bookTitle = value;
    }

    static ReaderSettingsPanel.Listener readerSettingsListenerOf(actViewText host) {
        return host.getReaderSettingsListener();
    }

    static void stopUpdateTimerOf(actViewText host) {
        host.stopUpdateTimer();
    }

    private void clearGroup(ViewGroup parent) {
    }

    private boolean canSeekBackward() {
        try {
            return getSearchPanel().hasPrevious();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Installs the navigation listener only once. The link buttons are bound in the same step, so
     * repeat calls rebind nothing.
     */
    private void setupLinkHandler() {
        try {
            if (linkHistory.getListener() == null)
            {
                bindLinkButtons();
                linkHistory.setListener(new NavigationHistory.NavigationListener() {
                    @Override
                    public String currentItem() {
                        return filePathOf(actViewText.this);
                    }

                    @Override
                    public void navigateTo(String path) {
                        try {
                            // With no text view there is nothing to reposition, so the whole file
                            // is reloaded instead.
                            if (textViewOf(actViewText.this) == null) {
                                reloadFile(actViewText.this);
                                return;
                            }
                            try {
                                FileRecord filePath = FileRecord.parse(filePathOf(actViewText.this));
                                FileRecord filePath2 = FileRecord.parse(path);
                                // Both paths are compared in encoded form, ignoring case. When
                                // they match, only the position moves and the file is not
                                // reopened. A parse failure, or any exception here, falls through
                                // to openPath.
                                if (filePath != null && filePath2 != null) {
                                    String encoded2 = filePath.getPathEncodedWith(true, false);
                                    if (filePath2.getPathEncodedWith(true, false).equalsIgnoreCase(encoded2)) {
                                        textViewOf(actViewText.this).setPos(filePath2.getPosition());
                                        return;
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                            textViewOf(actViewText.this).openPath(path);
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The text handler is set and the menu hidden before the empty-link check, so both happen even
     * for a null or empty link. Speech is stopped before another file is opened.
     */
    private void openLink(final String link, ContentType type) {
        try {
            MyApp.app.setTextHandler(getViewHandler());
        } catch (Exception ignore) {
        }
        setMenuVisible(false);
        if (link == null || link.isEmpty()) return;

        final String resolvedLink = StorageHelper.resolvePath(getBaseContext(), link);

        try {
            if (tts.isPlaying()) {
                sendTtsAction(MessageCode.TTS_SPEAK_STOP);
            }

            MyApp.app.openFile(
                    this,
                    resolvedLink,
                    type,
                    taskQueue,
                    new OpenCallback() {
                        @Override
                        public void onError(String message) {
                            // Errors with a null or empty message are not shown.
                            if (message == null || message.isEmpty()) return;
                            MessageDispatcher.showText(actViewText.this.getApplicationContext(), MessageType.ERROR, message);
                        }

                        @Override
                        public void onOpen(ContentType openedType) {
                            // Images go to the image viewer and text reopens in a text viewer. Any
                            // other type opens in select mode with OPEN_TEXT_SELECT.
                            if (openedType == ContentType.IMAGE) {
                                actViewText.imageOpenTime = System.currentTimeMillis() + 5000L;
                                MyApp.app.openImage(actViewText.this, resolvedLink, null);
                            } else if (openedType == ContentType.TEXT) {
                                AppController controller = MyApp.app;
                                actViewText obj = actViewText.this;
                                controller.openText(obj, handlerOf(obj), resolvedLink, null);
                            } else {
                                openWithAction(actViewText.this, ReaderState.OPEN_TEXT_SELECT, resolvedLink);
                            }
                        }
                    }
            );
        } catch (java.lang.NullPointerException e) {
            // Handled the same way as the general case below: only a non-empty message is shown.
            try {
                if (e.getMessage() == null || e.getMessage().isEmpty()) return;
                MessageDispatcher.showText(getBaseContext(), MessageType.ERROR, e.getMessage());
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
            try {
                if (e.getMessage() == null || e.getMessage().isEmpty()) return;
                MessageDispatcher.showText(getBaseContext(), MessageType.ERROR, e.getMessage());
            } catch (Exception ignore) {
            }
        }
    }

    private void clearOverlays() {
    }

    static void setSearchText(actViewText host, String value) {
        host.searchText = value;
    }

    static ViewerSettingsPanel.Listener viewerSettingsListenerOf(actViewText host) {
        return host.getViewerSettingsListener();
    }

    static void syncDownloadOf(actViewText host) {
        host.syncDownload();
    }

    private void setIconVisible(ImageView icon, boolean visible)
    {
        IconUtils.setEnabled(icon, visible);
    }

    private void resetSessionPause() {
        try {
            getSearchPanel().close();
        } catch (Exception ignore) {
        }
    }

    private void bindLinkButtons() {
        try {
            View prev = linkHistory.getPrevButton(this);
            if (prev != null) {
                prev.setOnClickListener(actViewText.this::onGoLinkPrev);
            }
            View next = linkHistory.getNextButton(this);
            if (next != null) {
                next.setOnClickListener(actViewText.this::onGoLinkNext);
            }
            View option = linkHistory.getOptionButton(this);
            if (option != null) {
                option.setOnClickListener(actViewText.this::onOptionLinkMenu);
            }
            View close = linkHistory.getHideButton(this);
            if (close != null) {
                close.setOnClickListener(actViewText.this::onHideLinkMenu);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs only while the activity is finishing. Release steps, session close and text-view
     * teardown are in separate try blocks, so a failure in one block does not skip the others.
     * Inside the first block, however, an exception skips every release step after it.
     */
    private void onFinishCleanup() {
        if (!isFinishing()) return;

        try {
            ActivityTracker.remove(this);

            try {
                MyApp.app.releaseHandlers();
                MyApp.app.removeViewer(documentType);
                if (this.isFinishing()) {
                    TaskRunner.reset();
                }
                releaseWakeLock();
                stopPenRemote();
                releaseReceivers();
                searchText = "";
                lastText = "";
                PlaybackService.reset();
                PlaybackService.stop(PlaybackService.from(this));
                // Speech is stopped here, well before its callback is cleared further down.
                tts.stopSpeaking();
                TtsManager.shutdown();
                MyApp.app.clearTtsTemp(getBaseContext());
                MyApp.app.clearTtsPosition(getBaseContext());
                saveViewType();
                releaseCallMonitor();
                stopUpdateTimer();
                tts.clearCallback();
                FileListCache.clear();
                FileBrowser.getInstance().flush();
                IntentLauncher launcher = primaryLauncher;
                if (launcher != null)
                {
                    launcher.unregister();
                }
            } catch (Exception ignore) {
            }

            try {
                viewerSession.close();
            } catch (Exception ignore) {
            }

            MyApp.app.setLastFile(getFilePath());

            if (getTextView() != null) {
                getTextView().invalidateLayout();
                getTextView().reset();
                getTextView().release();
                getTextView().pageState.callback = null;
                getTextView().finish();
                getTextView().hide();
            }
            // Posted last, after the viewer has been removed and the text view torn down.
            MyApp.app.postMessage(MessageCode.CODE_UPDATE_NAVI_BAR.getCode(), new String[0]);

        } catch (Exception ignore) {
        }
    }

    /**
     * When offsetOf(-1) gives a negative value, scrollToPosition returns without changing
     * anything.
     */
    private void scrollToStart() {
        try {
            scrollToPosition(getTextView().offsetOf(-1));
        } catch (Exception ignore) {
        }
    }

    static void setTtsActive(actViewText host, boolean value) {
        host.ttsActive = value;
    }

    static MenuPanel.Listener menuPanelListenerOf(actViewText host) {
        return host.getMenuPanelListener();
    }

    static void syncUploadOf(actViewText host) {
        host.syncUpload();
    }

    /**
     * Passes the text view's colors with the theme override enabled. When theme text is on, the
     * real colors from the text view replace them.
     */
    private void applyColors()
    {
        applyFontAndBackColor
        (
                getTextView().getFontColor(),
                getTextView().getBackColor()
        );
    }

    private void resumeSession() {
        try {
            getSearchPanel().reset();
        } catch (Exception ignore) {
        }
    }

    /**
     * Refreshes playback when the service is already running and starts it otherwise; never both.
     */
    private void checkDownloadState() {
        try {
            if (PlaybackService.isRunning()) {
                refreshPlayback();
                return;
            }
            PlaybackService.start(PlaybackService.intentFor(this));
        } catch (Exception ignore) {
        }
    }

    private void showPageInfo(boolean show) {
        try {
            bookmarkManager.setIndicatorVisible(this, show);
        } catch (Exception ignore) {
        }
    }

    static void setRetryCount(actViewText host, int value) {
        host.retryCount = value;
    }

    static TextView titleViewOf(actViewText host) {
        return host.getTitleView();
    }

    static boolean checkSyncOf(actViewText host) {
        return host.checkSync();
    }

    private void applyFontAndBackColor
    (
            String fontColor,
            String backColor
    )
    {
        applyColorsIfNeeded(fontColor, backColor, true);
    }

    private void setPageFromSeek(int page) {
        goToPage(page);
    }

    private void onResumeSetup() {
        MyApp.app.applyLayout(this);
        restartTimers();
        initButtons(true);
    }

    // shows the bookmark indicator when a bookmark lies on the page holding this offset
    private void scrollToPosition(int pos) {
        // Negative offsets are ignored and the indicator keeps its current state.
        if (pos < 0) {
            return;
        }
        try {
            int line = getTextView().lineOf(pos);
            int endLine = getTextView().getPageLine() + line;
            int start = 0;
            // A negative line is clamped to 0 for the start offset only; endLine is still computed
            // from the raw value.
            int startLine = line < 0 ? 0 : line;
            int startOffset = getTextView().offsetOf(startLine);
            int end = getTextView().offsetOf(endLine);
            if (endLine >= getTextView().getCount()) {
                end = getTextView().getFileBufLen();
            }
            // A document of at most one page checks the whole buffer from offset 0. Otherwise the
            // range starts at the start line's offset.
            if (getTextView().getInfo_PageMax() <= 1) {
                end = getTextView().getFileBufLen();
            } else {
                start = startOffset;
            }

            BookmarkManager manager = bookmarkManager;
            manager.setIndicatorVisible(this, manager.hasBookmarkIn(start, end));
        } catch (Exception ignore) {
        }
    }

    static String filePathOf(actViewText host) {
        return host.getFilePath();
    }

    static TEzViewText textViewOf(actViewText host) {
        return host.getTextView();
    }

    static void refreshStatusOf(actViewText host) {
        host.refreshStatus();
    }

    private void applyColorsIfNeeded
    (
            String fontColor,
            String backColor,
            boolean useThemeOverride
    )
    {
        // With useThemeOverride set and theme text on, the arguments are replaced by the text
        // view's real colors.
        if (useThemeOverride && MyApp.app.isThemeTextOn())
        {
            fontColor = getTextView().getFontColor_Real();
            backColor = getTextView().getBackColor_Real();
        }
        applyColorTheme(fontColor, backColor);
    }

    private ToolbarPanel getToolbarHolder()
    {
        // initToolbar runs on every call, before the field is returned.
        initToolbar();
        return toolbarPanel;
    }

    /**
     * When the pen setting is off, any running remote is stopped. Otherwise the controller and
     * listener are created once and reused, and start runs on every call.
     */
    private void initSwipeDetector() {
        try {
            if (!MyApp.app.isSpenEnabled())
            {
                stopPenRemote();
                return;
            }
            if (penRemote == null) {
                penRemote = new PenRemoteController();
            }
            if (penListener == null) {
                penListener = new PenGestureListener() {
                    @Override
                    public void onHorizontalMove(boolean isFirst, float dx) {
                        // A positive dx counts as the forward direction; zero or negative counts
                        // as the reverse. The vertical move uses dy the same way.
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSpenAirHorizontal(), isFirst, (dx > 0f));
                    }

                    @Override
                    public void onVerticalMove(boolean isFirst, float dy) {
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSpenAirVertical(), isFirst, (dy > 0f));
                    }

                    @Override
                    public void onShortPress() {
                        // Button presses always pass true for both flags. The short and long press
                        // differ only in which configured action they run.
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSpenButtonClick(), true, true);
                    }

                    @Override
                    public void onLongPress() {
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSpenButtonLongClick(), true, true);
                    }

                };
            }
            penRemote.start(this, penListener);
        } catch (Exception ignore) {
        }
    }

    /**
     * Both the prev and next setters also restyle the view 2131297123, so it is restyled whenever
     * either button changes.
     */
    private void setPrevButtonState(boolean visible) {
        ImageView prev = (ImageView) findViewById(2131297124);
        AppUtils.toggleGone(prev, visible);
        IconUtils.applyStyle(getTextView(), prev);
        IconUtils.applyStyle(getTextView(), (ImageView) findViewById(2131297123));
    }

    static int pageCountOf(actViewText host) {
        return host.getPageCount();
    }

    static ViewGroup toolbarViewOf(actViewText host) {
        return host.getToolbarView();
    }

    static String getLastText() {
        return lastText;
    }

    private void updateToolbarIcons() {
        try {
            ViewGroup rootView = getToolbarView();
            if (getTextView() != null) {
                ImageButton icon = (ImageButton) rootView.findViewById(2131296414);
                if (icon != null)
                {
                    // Shown only when the current file has a bookmark; skipped entirely without a
                    // text view.
                    AppUtils.toggleGone(icon, getTextView().hasBookmark(getFilePath()));
                }
            }
            ImageView chapterIcon = (ImageView) rootView.findViewById(2131296484);
            ImageView highlightIcon = (ImageView) rootView.findViewById(2131296488);
            // Chapter and highlight icons appear only for text files. The highlight icon is shown,
            // and marked selected, only while there is a selection.
            if (getTextView() != null && FileType.isTextFile(getFilePath())) {
                boolean hasSelection = getTextView().hasSelection();
                AppUtils.showView(chapterIcon);
                AppUtils.toggleGone(highlightIcon, hasSelection);
                if (hasSelection)
                {
                    ListPanel.applyState(highlightIcon, ListPanel.ItemState.SELECTED, true);
                }
            } else {
                AppUtils.hideView(chapterIcon);
                AppUtils.hideView(highlightIcon);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Created on first use and reused afterwards, so every caller gets the same callback instance.
     */
    private BluetoothMediaKeys.MediaKeyCallback getMediaKeyListener()
    {
        if (mediaKeyCallback == null)
        {
            mediaKeyCallback = new BluetoothMediaKeys.MediaKeyCallback() {

                @Override
                public void onKeyUp(boolean isUpdating) {
                    // The base handling runs first; the status is refreshed only when a text view
                    // exists.
                    super.onKeyUp(isUpdating);

                    if (textViewOf(actViewText.this) != null)
                    {
                        textViewOf(actViewText.this).refreshStatus();
                    }
                }


                // 次へ
                @Override
                public boolean onNext(boolean doubleTap) {
                    ShortcutAction s = MyApp.app.getMediaNextAction();
                    runMediaKeyAction(actViewText.this, s, MediaKeyAction.NEXT, doubleTap);
                    return true;
                }

                @Override
                public boolean onPauseKey(boolean doubleTap) {
                    // Play and pause read the same configured action and differ only in the
                    // MediaKeyAction they pass.
                    ShortcutAction s = MyApp.app.getMediaPlayAction();
                    runMediaKeyAction(actViewText.this, s, MediaKeyAction.PAUSE, doubleTap);
                    return true;
                }

                @Override
                public boolean onPlayKey(boolean doubleTap) {
                    ShortcutAction s = MyApp.app.getMediaPlayAction();
                    runMediaKeyAction(actViewText.this, s, MediaKeyAction.PLAY, doubleTap);
                    return true;
                }

                @Override
                public boolean onPrevious(boolean doubleTap) {
                    ShortcutAction s = MyApp.app.getMediaPrevAction();
                    runMediaKeyAction(actViewText.this, s, MediaKeyAction.PREV, doubleTap);
                    return true;
                }
                @Override
                public boolean onVolumeDown(boolean doubleTap) {
                    // The volume handlers return false, while every other key handler here returns
                    // true.
                    return false;
                }
                @Override
                public boolean onVolumeUp(boolean doubleTap) {
                    return false;
                }
            };
        }
        return mediaKeyCallback;
    }

    /**
     * Binds the playback service from this activity with the playback callback; failures are
     * ignored.
     */
    private void saveProgress() {
        try {
            PlaybackService.bind(PlaybackService.from(this), getPlaybackCallback());
        } catch (Exception ignore) {
        }
    }

    private void setNextButtonState(boolean visible) {
        ImageView next = (ImageView) findViewById(2131297125);
        AppUtils.toggleGone(next, visible);

        IconUtils.applyStyle(getTextView(), next);
        IconUtils.applyStyle(getTextView(), (ImageView) findViewById(2131297123));
    }

    static boolean movePageOf(actViewText host, boolean forward, int step, boolean largeStep) {
        return host.movePage(forward, step, largeStep);
    }

    static boolean openSectionOf(actViewText host, String path) {
        return host.openSection(path);
    }

}
