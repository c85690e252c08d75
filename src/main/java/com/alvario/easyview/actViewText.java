package com.alvario.easyview;

import app.viewer.option.ViewMode;
import app.viewer.option.TouchAction2;
import app.viewer.option.AlphaLevel;
import app.viewer.option.BackgroundLayout;

import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;

import settings.TextMenuPanel;
import app.settings.DisplayStatus;
import app.settings.FileListView;
import app.settings.ReaderSettingsPanel;
import app.settings.ToolbarPanel;
import app.settings.ViewerSettingsPanel2;
import app.settings.EffectsPanel;
import app.settings.PreviewPanel;
import settings.BackgroundPanel;
import app.settings.DocumentLoader;
import app.files.FileRecord;
import app.files.FileType;

import app.image.AutoCrop;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.easyview.service.ttsService;

import app.html.HtmlParser;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import download.PausableTaskQueue;

import config.ConfigUtils;
import app.config.ActivityTracker;
import app.config.ErrorCodeHolder;
import app.config.PermissionHelper;
import app.config.IntentLauncher;

import app.viewer.KeyBindings;
import app.viewer.NavigationHistory;
import app.viewer.BluetoothMediaKeys;
import app.viewer.FeatureGate;
import app.viewer.BannerAdManager;
import app.viewer.CallStateMonitor;
import app.viewer.OneShotFlags;
import app.viewer.BookmarkManager;

import app.text.TextBuffer;
import app.text.AttributeMap;

import app.reader.settings.SkipState;
import app.reader.settings.ReaderState;
import app.reader.settings.PageType;
import app.reader.settings.MessageCode;

/*
 * Text reading screen.
 */
public class actViewText extends BaseActivity {

    public static int openCount;
    public static long lastActionTime;
    public static boolean autoStartEnabled = true;
    private static ttsService.TtsCallback ttsCallback;
    private static String defaultText = "";
    public static long lastActionTime2;
    private ViewGroup contentGroup;
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private final boolean autoScroll;
    private final boolean keepScreenOn2;
    private final List bookmarks;
    private final BannerAdManager fileInfo;
    private final IntentLauncher bookmarkListState;
    private final IntentLauncher dictionary;
    private final TtsController ttsController;
    private final int defaultFontSize;
    private final int lineCount;
    private final boolean autoScroll2;
    private final int fontSize;
    private final ResultPanel ezView;
    private final NavigationHistory dialogLauncher;
    private final int colorIndex;
    private final TextBuffer bookPosition;
    private final List bookmarks2;
    private final AttributeMap bookInfo2;
    private final String fileName;
    private final int initialPosition;
    private final OneShotFlags bookmarkStore2;
    private final PausableTaskQueue fontLoader;
    private final PausableTaskQueue bgLoader;
    private final PausableTaskQueue autoScrollTimer2;
    private final BookmarkManager animator;
    protected boolean autoPageEnabled;
    private ToolbarPanel bookInfo;
    private int toolbarMode;
    private final PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock pageWakeLock;
    private ViewGroup rootLayout;
    private int dragOffset;
    private String filePath;
    private boolean busy;
    private boolean isPaused;
    private TEzViewText textView;
    private final BroadcastReceiver screenReceiver;
    private String backgroundColor;
    private int scrollPos;
    private int lastPageMax;
    private long touchTime;
    private String searchText;
    private ReaderState currentPage;
    private boolean autoScrolling;
    private String bookTitle;
    private String bookPath;
    private PenRemoteController bookmark;
    private PenGestureListener dialogHelper;
    private TextMenuPanel.MenuListener menuListener;
    private ViewerSettingsPanel2.SettingsListener pageSettings;
    private BackgroundPanel.ChangeListener backgroundListener;
    private EffectsPanel.AbstractChangeListener colorPicker;
    private DocumentLoader.LoaderCallback fileEntry;
    private ReaderSettingsPanel.Listener bookState;
    private FileListView bookmarkStore;
    private FileListView.Callback layoutState;
    private boolean skipEnabled;
    private ViewGroup bottomBar;
    private boolean autoFlip;
    private TouchAction2 animationType;
    private int bottomInset;
    private CallStateMonitor autoScrollTimer;
    private String currentPath;
    private ImageView backImageView;
    private BluetoothMediaKeys.MediaKeyCallback bookmarkCallback;
    private PdfViewDialog dialog;
    private final PowerManager.WakeLock wakeLock;
    private boolean screenLocked;
    private PreviewPanel pageReader;
    private KeyBindings imageStore;
    private SkipState keyResult;
    private long keyDownTime;
    private boolean isBusy;
    private Timer timer;
    private boolean autoFlip2;
    private int lastKeyCode;
    private boolean keyHandled;

    public actViewText() {
        autoScroll = true;
        keepScreenOn2 = true;
        bookmarks = new ArrayList<>();
        // The activity is passed to these helpers before Android attaches its base context. Their
        // constructors must not use it as a Context yet.
        fileInfo = new BannerAdManager(this);
        bookmarkListState = new IntentLauncher(this);
        dictionary = new IntentLauncher(this);
        // viewMode has a field initializer, so Java assigns it before the constructor body runs.
        // TtsController and KeyBindings therefore receive PageType.TEXT, not null.
        ttsController = new TtsController(viewMode, createDefaultHandler(this));
        defaultFontSize = 0;
        lineCount = 700;
        autoScroll2 = true;
        fontSize = 0;
        ezView = new ResultPanel(this);
        dialogLauncher = new NavigationHistory();
        colorIndex = 0;
        bookPosition = null;
        bookmarks2 = null;
        bookInfo2 = null;
        fileName = "";
        initialPosition = -1;
        bookmarkStore2 = new OneShotFlags();
        fontLoader = new PausableTaskQueue();
        bgLoader = new PausableTaskQueue();
        autoScrollTimer2 = new PausableTaskQueue();
        animator = new BookmarkManager();
        autoPageEnabled = false;
        bookInfo = null;
        toolbarMode = 0;
        screenWakeLock = null;
        pageWakeLock = null;
        rootLayout = null;
        dragOffset = 0;
        filePath = "";
        busy = false;
        // Starts paused until the lifecycle says otherwise.
        isPaused = true;
        textView = null;
        screenReceiver = createTimeReceiver();
        // ARGB string in the form Color.parseColor accepts: fully opaque black.
        backgroundColor = "#FF000000";
        scrollPos = 0;
        lastPageMax = 0;
        touchTime = 0L;
        searchText = "";
        // Starts in the VIEW_EXIT state.
        currentPage = ReaderState.VIEW_EXIT;
        autoScrolling = false;
        bookTitle = "";
        bookPath = "";
        bookmark = null;
        dialogHelper = null;
        menuListener = null;
        pageSettings = null;
        backgroundListener = null;
        colorPicker = null;
        fileEntry = null;
        bookState = null;
        bookmarkStore = null;
        layoutState = null;
        skipEnabled = false;
        bottomBar = null;
        autoFlip = false;
        animationType = TouchAction2.NONE;
        bottomInset = 1;
        autoScrollTimer = null;
        currentPath = "";
        backImageView = null;
        bookmarkCallback = null;
        dialog = null;
        wakeLock = null;
        screenLocked = false;
        pageReader = null;
        imageStore = new KeyBindings(viewMode);
        keyResult = SkipState.NONE;
        keyDownTime = 0L;
        isBusy = false;
        timer = null;
        autoFlip2 = false;
        lastKeyCode = -1;
        keyHandled = false;
    }

    /**
     * Package-private static forwarders so other code in this package can reach these instance
     * methods. Each one only delegates, and a null activity throws NullPointerException.
     */
    static boolean accessIsReady(actViewText text) {
        return text.isReady();
    }

    static void accessHandleLink(actViewText text, String link) {
        text.handleLink(link);
    }

    /**
     * Returns false only when there is no text view. An exception from the scroll is swallowed,
     * and the call still reports true.
     */
    private boolean scrollLines(boolean forward, int lines, boolean animate) {
        try {
            if (getTextView2() == null) {
                return false;
            }
            // A zero or negative count still moves one line, and direction comes only from
            // forward. For example, forward=false with lines=0 gives an offset of -1.
            if (lines < 1) {
                lines = 1;
            }
            int offset = !forward ? -lines : lines;
            getTextView2().scrollLines(offset, false);
        } catch (Exception ex) {}
        return true;
    }

    private void openLinkDialog(String link) {
        setupLinkHandler();
        dialogLauncher.openLink(this, link);
    }

    /**
     * initHandler runs before every read of handler.
     */
    private Handler getHandler() {
        initHandler();
        return handler;
    }

    private boolean isPanelVisible() {
        return ConfigUtils.isVisible(findViewById(2131297405));
    }

    private void applySkip() {
        if (getTextView2() == null) {
            return;
        }
        try {
            getTextView2().setSkip(skipEnabled);
        } catch (Exception ex) {}
    }

    /**
     * Copies the size into settings, persists it, then notifies DisplayStatus, so listeners see
     * the saved value. Any exception, including a missing text view, silently skips the remaining
     * steps.
     */
    private void saveFontSize() {
        try {
            MyApp.settings.setFontSize(getTextView2().getFontSize());
            MyApp.settings.save(getBaseContext());
            DisplayStatus.onFontSizeChanged(this);
        } catch (Exception ex) {}
    }

    static void accessUpdateToolbar(actViewText text) {
        text.updateToolbar();
    }

    static void accessSetFullScreen(actViewText text, boolean enabled) {
        text.setFullScreen(enabled);
    }

    /**
     * Raises openCount to at least 1. Zero and negative values become 1, and larger counts are
     * kept.
     */
    private void initReader() {
        if (openCount <= 0) {
            openCount = 1;
        }
        ActivityTracker.onPausedHook(this);
    }

    // Finds the anchor whose id matches the fragment of anchorUri and returns the plain text of the note after it.
    private String extractNoteText(TextBuffer buffer, String baseName, String anchorUri) {
        try {
            ConfigUtils.getFileName(baseName).toLowerCase();
            String anchor = ConfigUtils.getFileName(anchorUri);
            // 35 is the char code of '#'. An anchor ending in "#fn3" looks for id "fn3". An anchor
            // without '#' has no fragment, and the result is empty.
            int hashPos = anchor.lastIndexOf(35);
            if (hashPos < 0) {
                return "";
            }
            String noteLinkId = anchor.substring(hashPos + 1);
            TextBuffer linkTag = new TextBuffer();
            AttributeMap attributes = new AttributeMap();
            int pos = 0;
            // Each pass moves pos past a closing "</a>", so pos strictly grows and the loop ends.
            // It also ends when no further "<a " or "</a>" exists.
            while (pos >= 0 && pos < buffer.size()) {
                int tagStart = buffer.indexOfMarkup(pos, "<a ", true);
                if (tagStart < 0) {
                    return "";
                }
                pos = buffer.indexOfMarkup(pos, "</a>", true);
                if (pos < 0) {
                    return "";
                }
                // Skips the four characters of "</a>". The parsed tag then spans from "<a "
                // through the end of its closing tag.
                pos += 4;
                linkTag.setRange(buffer.chars, tagStart, pos - tagStart);
                HtmlParser.parseAttributes(linkTag, attributes, false);
                // The id match is exact and case-sensitive.
                boolean equals = attributes.getValue("id").equals(noteLinkId);
                if (getTextView2().isHtmlMode() ? !equals : !equals) {
                    continue;
                }
                // The note ends at the first closing paragraph tag after the link. If there is
                // none, it ends at the next newline. If neither is found, the scan moves on to the
                // next link.
                int endPos = buffer.indexOfString(pos, 2048, "</p>", true);
                if (endPos < 0) {
                    endPos = buffer.indexOfCharIn(pos, 2048, '\n', false);
                }
                if (endPos >= 0) {
                    int nextLink = buffer.indexOfString(linkTag.size(), endPos - tagStart, "<a ", true);
                    // A later "<a " before that end cuts the note short, so the next note's link
                    // is not included.
                    int noteEnd = nextLink >= 0 ? nextLink : endPos;
                    TextBuffer note = new TextBuffer();
                    note.setRange(buffer.chars, tagStart, noteEnd - tagStart);
                    // Paragraph ends become blank lines and <br> becomes a newline. Triple
                    // newlines are collapsed to double, and then every remaining tag is stripped.
                    note.replaceAllStrings(0, "</p>", "\n\n", true, true);
                    note.replaceAllStrings(0, "<br>", "\n", true, true);
                    note.replaceAllStrings(0, "\n\n\n", "\n\n", true, true);
                    note.replaceAllBetweenStrings(0, "<", ">", "", false);
                    note.removeSpecialSegments();
                    return note.asString();
                }
            }
            return "";
        } catch (Exception ex) {}
        return "";
    }

    private boolean isViewVisible() {
        return ConfigUtils.isVisible(getSliderView());
    }

    // Runs the TTS or app command carried by the intent's action.
    private boolean handleIntentAction(Intent intent) {
        try {
            ErrorCodeHolder.setCode(0);
            if (intent == null) {
                return false;
            }
            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                if (action.equalsIgnoreCase("TTS_START")) {
                    startTts();
                    return true;
                }
                if (action.equalsIgnoreCase("TTS_PAUSE")) {
                    pauseTts();
                    return true;
                }
                if (action.equalsIgnoreCase("TTS_STOP")) {
                    stopTts();
                    return true;
                }
                if (action.equalsIgnoreCase("TTS_OPTION")) {
                    btnQuickMenu_TTS_OptionClick(null);
                    return true;
                }
                if (action.equalsIgnoreCase("APP_CLOSE")) {
                    showAlertMessage(MessageCode.WM_TOUCH_APP_EXIT);
                    return true;
                }
                // Page turns during TTS go through message codes rather than direct calls.
                if (action.equalsIgnoreCase("TTS_PAGE_PREV")) {
                    showAlertMessage(MessageCode.WM_VIEW_PAGE_PREV_TTS);
                    return true;
                }
                if (action.equalsIgnoreCase("TTS_PAGE_NEXT")) {
                    showAlertMessage(MessageCode.WM_VIEW_PAGE_NEXT_TTS);
                    return true;
                }
                if (action.equalsIgnoreCase("APP_OPEN")) {
                    openAppScreen();
                    return true;
                }
                if (action.equalsIgnoreCase("TTS_APP_OPEN")) {
                    openAppScreen();
                    return true;
                }
            }
        } catch (Exception ex) {}
        // Null, empty or unrecognized actions, and any exception, return false. Only a handled
        // action returns true.
        return false;
    }

    /**
     * Same order as saveFontSize: copy, persist, then notify. A failure in save means no change
     * notification is sent.
     */
    private void saveLineSpace() {
        try {
            MyApp.settings.setLineSpace(getTextView2().getLineSpace());
            MyApp.settings.save(getBaseContext());
            DisplayStatus.onLineSpaceChanged(this);
        } catch (Exception ex) {}
    }

    static void accessUpdateStatusBar(actViewText text) {
        text.updateStatusBar();
    }

    static void accessHideMenus(actViewText text) {
        text.hideMenus();
    }

    /**
     * Returns false only without a text view. Exceptions are swallowed, and the result is then
     * true.
     */
    private boolean turnPage(boolean forward, boolean animate) {
        try {
            if (getTextView2() == null) {
                return false;
            }
            getTextView2().turnPage(forward, false, animate);
        } catch (Exception ex) {}
        return true;
    }

    /**
     * Returns whether TTS is still running, read before the finally block runs. An exception
     * returns false.
     */
    private boolean endTtsSession() {
        try {
            getTextView2().clearTtsMark();
            updateTtsButtons();
            return ttsController.isRunning();
        } catch (Exception ex) {
            return false;
        } finally {
            TtsController.setFinishingFlag(ttsController, false);
            TtsController.setLoopingFlag(ttsController, false);
            try {
                updateTtsButtons();
                if (!MyApp.settings.isPreviewLocked()) {
                    PreviewPanelState();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Created once and cached. Every callback calls onResumeUi first. refreshPageView runs in
     * finally, so the page refreshes even when a step fails.
     */
    private BackgroundPanel.ChangeListener getBackgroundListener() {
        if (backgroundListener == null) {
            backgroundListener = new BackgroundPanel.ChangeListener() {

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public void onBackImageModeChanged(BackgroundLayout bglayout) {
                    try {
                        onResumeUi(actViewText.this);
                        getReaderView(actViewText.this).setBackImageMode(bglayout);
                    } catch (Exception ex) {
                    } finally {
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageResSelected(int resourceId) {
                    try {
                        onResumeUi(actViewText.this);
                        // Reset first, then alpha and black-and-white are taken from settings,
                        // then the source is set. applyBackImage must come after all setters.
                        getReaderView(actViewText.this).resetBackImage();
                        getReaderView(actViewText.this).setBackImageAlpha(MyApp.settings.getBackImageAlpha().percent());
                        getReaderView(actViewText.this).setBackImageBW(MyApp.settings.isBackImageBW());
                        getReaderView(actViewText.this).setBackImageRes(resourceId);
                        // Clearing the file leaves the chosen resource as the only image source.
                        getReaderView(actViewText.this).setBackImageFile("");
                        getReaderView(actViewText.this).applyBackImage();
                        refreshPageState(actViewText.this);
                    } catch (Exception ex) {
                    } finally {
                        getReaderView(actViewText.this).redraw();
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageAlphaChanged(AlphaLevel alphalevels) {
                    try {
                        onResumeUi(actViewText.this);
                        getReaderView(actViewText.this).setBackImageAlpha(alphalevels.percent());
                    } catch (Exception ex) {
                    } finally {
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageFileSelected(String bgImagePath) {
                    try {
                        onResumeUi(actViewText.this);
                        getReaderView(actViewText.this).resetBackImage();
                        getReaderView(actViewText.this).setBackImageAlpha(MyApp.settings.getBackImageAlpha().percent());
                        getReaderView(actViewText.this).setBackImageBW(MyApp.settings.isBackImageBW());
                        // The saved resource id is kept alongside the new file path.
                        getReaderView(actViewText.this).setBackImageRes(MyApp.settings.getBackImageRes());
                        getReaderView(actViewText.this).setBackImageFile(bgImagePath);
                        getReaderView(actViewText.this).applyBackImage();
                        refreshPageState(actViewText.this);
                    } catch (Exception ex) {
                    } finally {
                        getReaderView(actViewText.this).redraw();
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageBWChanged(boolean b_w) {
                    try {
                        onResumeUi(actViewText.this);
                        getReaderView(actViewText.this).setBackImageBW(b_w);
                        getReaderView(actViewText.this).applyBackImage();
                    } catch (Exception ex) {
                    } finally {
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onSkinColorChanged(boolean b_color) {
                    try {
                        onResumeUi(actViewText.this);
                        updateFileTitle(actViewText.this, MyApp.settings.getSkinId(), MyApp.settings.getSkinPath(), b_color);
                    } catch (Exception ex) {
                    } finally {
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onSkinSelected(String skinId, String skinPath, boolean b_color) {
                    try {
                        onResumeUi(actViewText.this);
                        updateFileTitle(actViewText.this, skinId, skinPath, true);
                    } catch (Exception ex) {
                    } finally {
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageCleared() {
                    try {
                        onResumeUi(actViewText.this);
                        // Both sources are cleared before applying, so no image remains.
                        getReaderView(actViewText.this).setBackImageFile("");
                        getReaderView(actViewText.this).setBackImageRes(0);
                        getReaderView(actViewText.this).applyBackImage();

                        View layout_main_root = actViewText.this.findViewById(2131297604);
                        if (layout_main_root != null) {
                            layout_main_root.setBackground(null);
                            // The root view falls back to the reader's back color. An unparsable
                            // color string throws IllegalArgumentException, which is caught here.
                            layout_main_root.setBackgroundColor(Color.parseColor(getReaderView(actViewText.this).getBackColor()));
                        }
                    } catch (Exception ex) {
                    } finally {
                        refreshPageView(actViewText.this);
                    }
                }

            };
        }
        return backgroundListener;
    }

    /**
     * A missing slider group counts as not shown, and so does any exception.
     */
    private boolean isSliderShown() {
        boolean shown = false;
        try {
            ViewGroup group = getSliderView();
            if (group == null) {
                return false;
            }
            shown = ConfigUtils.isVisible(group);
        } catch (Exception ex) {}
        return shown;
    }

    // Reopens the last text file when the activity was started by an intent and nothing is loaded yet.
    private boolean restoreFromIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                return false;
            }
            String action = intent.getAction();
            // An intent without an action never triggers a reopen.
            if (action != null && !action.isEmpty()) {
                if (action.equalsIgnoreCase("APP_CLOSE")) {
                    return true;
                }
                if (getTextView2() != null && !getCurrentFileName().isEmpty()) {
                    return true;
                }
                FileRecord record = FileRecord.parse(MyApp.settings.getLastFilePath(getBaseContext()));
                if (record == null) {
                    return false;
                }
                // Only files in the TEXT group are reopened here. Other types are left to other
                // screens.
                if (FileType.groupOf(record.getName()) != FileType.TEXT) {
                    return false;
                }
                // The reopen is posted as a command rather than run inline.
                postCommand(MessageCode.COMMAND_RUN_INTENT, 2000, record.getFirstSegment());
                return true;
            }
        } catch (Exception ex) {}
        return false;
    }

    static void accessUpdateBottomBar(actViewText text) {
        text.updateBottomBar();
    }

    static boolean accessIsViewVisible(actViewText text) {
        return text.isViewVisible();
    }

    private boolean scrollPage(boolean forward, boolean animate) {
        try {
            if (getTextView2() == null) {
                return false;
            }
            getTextView2().scrollPage(forward, true);
        } catch (Exception ex) {}
        return true;
    }

    /**
     * Always returns true. Users who have not paid only see the purchase notice, and the monitor
     * is not started for them.
     */
    private boolean openPremiumFeature() {
        if (!MyApp.settings.isPaidUser()) {
            showPurchaseNotice();
            return true;
        }
        CallStateMonitor.start(this, new PermissionHelper.Options());
        return true;
    }

    /**
     * Created once and cached. Every boolean effect routes to onOptionChanged, and every level
     * routes to onLevelChanged. Both reload effects and then reset the reader.
     */
    private EffectsPanel.AbstractChangeListener getMenuListener() {
        if (this.colorPicker == null) {
            this.colorPicker = new EffectsPanel.AbstractChangeListener() {

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public void onLevelChanged(int level) {
                    try {
                        getReaderView(actViewText.this).reloadEffects();
                        resetReader(actViewText.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTrimChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onFlipChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onMirrorChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onDespeckleChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onEdgeChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onEmbossChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onPosterizeChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onOptionChanged(boolean bstatus) {
                    try {
                        getReaderView(actViewText.this).reloadEffects();
                        resetReader(actViewText.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBorderChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onDitherChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onNormalizeChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onEqualizeChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onAutoContrastChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onAutoLevelChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onAutoCrop(AutoCrop crop) {
                    try {
                        // Pending actions are cleared before the device gate, so a refused gate
                        // still leaves the UI reset.
                        onNoActionClick(null);
                        if (FeatureGate.ensureDeviceAccess(actViewText.this) == false) {
                            return;
                        }
                        if (getReaderView(actViewText.this) == null) return;

                        // Cache clearing and relayout happen only when setAutoCrop reports a
                        // change. clearCache runs before relayout.
                        if (getReaderView(actViewText.this).setAutoCrop(crop)) {
                            getReaderView(actViewText.this).clearCache();
                            getReaderView(actViewText.this).relayout();
                            resetReader(actViewText.this);
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSharpnessChanged(int level) {
                    onLevelChanged(level);
                }

                @Override
                public void onGammaChanged(int level) {
                    onLevelChanged(level);
                }

                @Override
                public void onContrastChanged(int level) {
                    onLevelChanged(level);
                }

                @Override
                public void onBrightnessChanged(int level) {
                    onLevelChanged(level);
                }

                @Override
                public void onDenoiseChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onBlurChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onSharpenChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onSepiaChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onInvertChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onGrayscaleChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }
            };
        }
        return this.colorPicker;
    }

    /**
     * True only when the current path is not itself a ZIP but its second-to-last visible segment
     * is a ZIP name. An example is "a.txt" inside "x.zip". Paths with fewer than two segments,
     * unsupported first segments or parse failures give false.
     */
    private boolean isZipBook() {
        boolean zipBook = false;
        try {
            FileRecord fr = FileRecord.parse(getCurrentFileName());
            if (fr == null) {
                return false;
            }
            FileType fd = FileType.ofPath(fr.getPathEncoded(true));
            if (!FileType.isSupported(fr.getFirstSegment())) {
                return false;
            }
            FileType zipType = FileType.ZIP;
            if (fd != zipType) {
                List fNames = fr.getVisibleSegments(true, true);
                if (fNames.size() >= 2 && FileType.ofName((String) fNames.get(fNames.size() - 2)) == zipType) {
                    zipBook = true;
                }
            }
        } catch (Exception ex) {
        }
        return zipBook;
    }

    /**
     * A null runnable is ignored. An exception becomes an on-screen message instead of
     * propagating.
     */
    private void runSafely(Runnable r) {
        if (r == null) {
            return;
        }
        try {
            r.run();
        } catch (Exception ex) {
            showAlertMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    /**
     * setupLinkHandler runs before the launcher on every call, as in openLinkDialog.
     */
    private void closeDialog() {
        setupLinkHandler();
        dialogLauncher.applyTheme(this);
    }

    static void accessUpdatePageInfo(actViewText text) {
        text.updatePageInfo();
    }

    static void accessOnMenuButtonClick(actViewText text, View view) {
        text.onMenuButtonClick(view);
    }

    /**
     * Integer division: a 25-line page scrolls 12 lines. A 1-line page gives 0, which scrollLines
     * raises to 1.
     */
    private boolean scrollHalfPage(boolean forward, boolean animate) {
        try {
            if (getTextView2() == null) {
                return false;
            }
            scrollLines(forward, getTextView2().getPageLine() / 2, animate);
        } catch (Exception ex) {}
        return true;
    }
}
